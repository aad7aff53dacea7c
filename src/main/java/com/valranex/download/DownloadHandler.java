/*
 * Gets game ROM files into app storage and opens them in GameActivity, reporting to JavaScript
 * callbacks named by setCallback. openGame opens a stored file, downloads through
 * DownloadManagerPro when the source contains http, or else copies the file from the app's assets.
 * Download tasks are kept in downloads by token so that the manager's listener callbacks can map a
 * task back to its game id. init must run before any download, since it creates the manager.
 */
package com.valranex.download;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.util.Log;

import classic.snesemu.games.GameActivity;

import com.valranex.download.core.DownloadManagerPro;
import com.valranex.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import snes.emulator.FileScaner;

public class DownloadHandler implements DownloadManagerListener{
	private DownloadManagerPro dm = null;
	private static DownloadHandler _inst;
	/**
	 * Set by init; every game, slot and image path is built on it.
	 */
	private String folderStorage = "";
	private String startCB = "";
	private String progressCB = "";
	private String successCB = "";
	private String failCB = "";
	/**
	 * Maps a download token to its game; entries are added before a download starts and removed on
	 * completion or on a failed start.
	 */
	private Map<Long,DownloadState> downloads;
	private static final int MAX_FILE_DOWNLOAD = 10;
	
	public static DownloadHandler instance(){
		if(_inst==null){
			_inst = new DownloadHandler();
		}
		return _inst;
	}
	
	public DownloadHandler(){
		downloads = new HashMap<Long,DownloadState>();
	}
	
	@SuppressLint("SdCardPath")
	public void init()
	{
		folderStorage = "/data/data/"+GameActivity.instance.getPackageName()+"/download/";
		dm = new DownloadManagerPro(GameActivity.instance.getApplicationContext());
		dm.init(folderStorage, MAX_FILE_DOWNLOAD, this);
	}
	
	/**
	 * Names of the JavaScript functions that callJS invokes for start, progress, success and
	 * failure.
	 */
	public void setCallback(String sCB,String pCB,String cCB,String fCB){
		startCB = sCB;
		progressCB = pCB;
		successCB = cCB;
		failCB = fCB;
	}
	
	public void openGame(String id, String url){
		Log.i("GBE", "Open Game "+id+" | "+url);
		// A stored file wins over the url, so a game already present is not fetched or copied
		// again.
		if(isGameExists(id)){
			GameActivity.instance.openGame(this.getGamePath(id));
		} else if(isGameDownload(url)){
			downloadFile(id,url);
		} else{
			this.moveFile(id, url);
		}
	}
	
	public void openGameSD(String id, String url){
		Log.i("GBE", "Open Game SD "+id+" | "+url);
		GameActivity.instance.openGame(FileScaner.decodeStr(url));
	}
	
	public void downloadFile(String id, String url){
		Log.i("NES", "DownloadFile "+id+" : "+url);
		// The int token is widened to long because listener callbacks pass task ids as long; the
		// state is registered before startDownload so that early callbacks can find it.
		int token = dm.addTask(id, url, true, true);
		DownloadState nState = new DownloadState(id, url);
		downloads.put((long) token,nState);
		try {
			dm.startDownload(token);
			Log.i("NES", "StartDownload "+token+" | "+nState.toString());
		} catch (IOException e) {
			e.printStackTrace();
			// A failed start unregisters the task and reports the id to failCB.
			downloads.remove((long) token);
			this.failDownloadCB(id);
		}
	}
	
	public void moveFile(String id, String url){
		Log.i("NES", "MoveFile "+id+" : "+url);
		try {
			AssetManager aMgr = GameActivity.instance.getAssets();
			// The url is used as an asset path here; a false result or an exception ends at
			// failCB.
			boolean res = copyAsset(aMgr, url, this.getGamePath(id));
			if(res){
				GameActivity.instance.openGame(this.getGamePath(id));
				return;
			}
		} catch (Exception e) {}
		
		this.failDownloadCB(id);
	}
	
	public String getFolderStorage(){
		return folderStorage;
	}
	
	public String getGamePath(String id){
		return folderStorage+id+".smc";
	}
	
	/**
	 * Example: id mario with slot 1 gives <folder>mario_1.bin, and the image path gives
	 * mario_1.png.
	 */
	public String getGameSlotPath(String id,String slot){
		return folderStorage+id+"_"+slot+".bin";
	}
	
	public String getGameImageSlotPath(String id,String slot){
		return folderStorage+id+"_"+slot+".png";
	}
	
	private boolean isGameExists(String id){
		File file = new File(this.getGamePath(id));
		return file.exists();
	}
	
	private boolean isGameDownload(String url){	
		// True when http appears anywhere in the string, so https urls count, and so would an
		// asset path containing that text.
		return !(url.indexOf("http")<0);
	}
	
	public void startDownloadCB(String id){
		GameActivity.instance.callJS(startCB, id);
	}
	
	public void progressDownloadCB(String id, double percent){
		try {
			JSONObject obj = new JSONObject();
			obj.put("id", id);
			// Progress reaches JavaScript as JSON, for example {"id":"mario","per":42.5}.
			obj.put("per", percent);
			GameActivity.instance.callJS(progressCB, obj.toString());
		} catch (Exception e) {
			
		}
	}
	
	public void successDownloadCB(String id,String url){
		GameActivity.instance.callJS(successCB, id);
	}
	
	public void failDownloadCB(String id){
		GameActivity.instance.callJS(failCB, id);
	}
	
	private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
		Log.i("NES", "Copy assest "+fromAssetPath+" -> "+toPath);
		try {
			InputStream in = assetManager.open(fromAssetPath);
			// The target file is created first; any exception during the open or the copy returns
			// false.
			new File(toPath).createNewFile();
			OutputStream out = new FileOutputStream(toPath);
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	private boolean copyAssetDirect(File file) { 
		if (file.exists()) { 
			return true; 
		} 

		InputStream in = null; 
		OutputStream out = null; 

		try { 
			in = GameActivity.instance.getAssets().open(file.getName()); 
			out = new FileOutputStream(file); 

			byte[] buf = new byte[8192]; 
			int len; 

			while ((len = in.read(buf)) > 0) { 
				out.write(buf, 0, len); 
			} 
			return true; 
		} catch (Exception e) { 
			e.printStackTrace(); 
			return false; 
		} finally { 
			try { if (out != null) out.close(); } catch (IOException e) {} 
			try { if (in != null) in.close(); } catch (IOException e) {} 
		} 
	} 
	
	@Override
	public void OnDownloadStarted(long taskId) {
		Log.i("NES", "OnDownloadStarted "+taskId+" vs "+downloads.toString());
		// Assumes downloadFile registered the task; the state supplies the game id for the start
		// callback.
		DownloadState nState = downloads.get(taskId);
		this.startDownloadCB(nState.id);
	}

	@Override
	public void OnDownloadPaused(long taskId) {
		Log.i("NES", "OnDownloadPaused "+taskId);
	}

	@Override
	public void onDownloadProcess(long taskId, double percent,
			long downloadedLength) {
		Log.i("NES", "onDownloadProcess "+taskId+" : "+percent+" : "+downloadedLength);
		DownloadState nState = downloads.get(taskId);
		// Stores the latest percent in the state before forwarding it.
		nState.per = percent;
		this.progressDownloadCB(nState.id, percent);
	}

	@Override
	public void OnDownloadFinished(long taskId) {
		Log.i("NES", "OnDownloadFinished "+taskId);
	}

	@Override
	public void OnDownloadRebuildStart(long taskId) {
		Log.i("NES", "OnDownloadRebuildStart "+taskId);
	}

	@Override
	public void OnDownloadRebuildFinished(long taskId) {
		Log.i("NES", "OnDownloadRebuildFinished "+taskId);
	}

	@Override
	public void OnDownloadCompleted(long taskId) {
		Log.i("NES", "OnDownloadCompleted "+taskId);
		DownloadState nState = downloads.get(taskId);
		// Success is reported before the entry is removed, since the id and url come from that
		// entry.
		this.successDownloadCB(nState.id,nState.url);
		downloads.remove(taskId);
	}

	@Override
	public void connectionLost(long taskId) {
		Log.i("NES", "connectionLost "+taskId);
	}
}
