/*
 * Stand-in for the native SNES emulator core (not served): it emulates nothing, logs what it is
 * asked under "Emulator", loads a ROM that can be read and keeps the loaded ROM's path as its state file.
 */
package com.androidemu;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Emulator {
	private static final String TAG = "Emulator";
	private String rom;

	public static Emulator createInstance(Context context, String engine) {
		Log.i(TAG, "createInstance " + engine);
		return new Emulator();
	}

	public void setOption(String name, boolean value) {
		Log.i(TAG, "setOption " + name + "=" + value);
	}

	public void setKeyStates(int states) {
		Log.i(TAG, "setKeyStates " + states);
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public boolean loadROM(String file) {
		rom = new File(file).canRead() ? file : null;
		Log.i(TAG, "loadROM " + file + (rom == null ? " failed" : " loaded"));
		return rom != null;
	}

	public void unloadROM() {
		Log.i(TAG, "unloadROM " + rom);
		rom = null;
	}

	public int getVideoWidth() {
		return 256;
	}

	public int getVideoHeight() {
		return 224;
	}

	public boolean saveState(String file) {
		try {
			Files.write(Paths.get(file), String.valueOf(rom).getBytes());
			Log.i(TAG, "saveState " + file);
			return true;
		} catch (IOException e) {
			Log.i(TAG, "saveState " + file + " failed: " + e);
			return false;
		}
	}

	public boolean loadState(String file) {
		try {
			Log.i(TAG, "loadState " + file + ": " + new String(Files.readAllBytes(Paths.get(file))));
			return true;
		} catch (IOException e) {
			Log.i(TAG, "loadState " + file + " failed: " + e);
			return false;
		}
	}

	public void setSurface(SurfaceHolder holder) {
		Log.i(TAG, "setSurface " + holder);
	}

	public void setSurfaceRegion(int x, int y, int width, int height) {
		Log.i(TAG, "setSurfaceRegion " + x + "," + y + " " + width + "x" + height);
	}
}
