/*
 * Scans one folder for plain files whose names contain ".zip", ".smc" or ".bin" and sends their
 * folder-prefixed paths to JSNative.onListRom as a JSON array string. A lazily created shared
 * instance keeps the last scanned folder, which getPath uses for slot files, so loadFile should
 * run first.
 */
package snes.emulator;

import android.util.Log;

import classic.snesemu.games.JSNative;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FileScaner   {

	private static FileScaner _instance = null;
	private List<String> filters = new ArrayList<String>();
	private String curFolder = "";
	private List<String> listFile;
	
	public FileScaner() {	
		filters.add(".zip");
		filters.add(".smc");
		filters.add(".bin");		
	}
	
	
	public static FileScaner  instance()
	{
		if (_instance==null)
			_instance = new FileScaner();
		return _instance;
	}
	
	
	public void loadFile (String folder)
	{
		curFolder = folder;
		File fl = new File(curFolder);
		File[] files = fl.listFiles();
		// listFiles gives null for a missing or unreadable folder; an empty array then yields an
		// empty list.
		if (files==null) files = new File[0];
		listFile = new ArrayList<String>(files.length);
        for (File file : files) 
        {
        	String fullName = file.getName();
			if (!file.isDirectory()) 
			{
				listFile.add(fullName);
			}
		}	
        responseNative();
	}
	
	
	
	public boolean checkAvailable(String name)
	{
		for (int i = 0; i < filters.size(); i++) {
			
			// A substring test, so "game.zip.txt" also passes.
			if (name.indexOf(filters.get(i))>-1)return true;			
			
		}
		
		return false;
	}
	
	public void responseNative() 
	{ 
		try {
			JSONArray roms			= new JSONArray();

			for (int i = 0; i < listFile.size(); i++) 
			{
				if (checkAvailable(listFile.get(i)))
					roms.put(curFolder+"/"+encodeStr(listFile.get(i)));
				
			}
			 
			JSNative.onListRom(roms.toString());
		} catch (Exception e) {
			Log.i("SNES", "Native Error : " + e.getMessage());
		}
	}
	
	
	
	public static String encodeStr(String path)
	{
		String npath = path.replaceAll("\\+", "_._._._");
		Log.i("SNES", "encodeStr : "  + path + " -> " + npath);
		return npath;
	}
	
	public static String decodeStr(String path)
	{
		// Spaces are restored before the marker turns back into "+", so "a_._._._b" becomes "a+b".
		return path.replaceAll("\\+", " ").replaceAll("_._._._", "\\+");
	}
	
	
	public static String getPathSave(String path, String slot)
	{
		String save = decodeStr(path);
		// "/r/game.smc" with slot "1" gives "/r/game_1.ilu"; a path without a dot makes substring
		// throw.
		save = save.substring(0, save.lastIndexOf("."));
		save = save + "_" + slot + ".ilu";
		Log.i("SNES", "SavePath : " + save);
		return save;
	}
	
	
	public static String getPath(String path, String slot)
	{
		String save = FileScaner.instance().curFolder+ "/" +path+ "_" + slot + ".ilu";
		Log.i("SNES", "Save|Load File : " + save);
		return save;
	}
}
