/*
 * Stand-in for the native emulator core's view (not served): a plain SurfaceView that logs its
 * scaling mode and the video's actual size under "EmulatorView".
 */
package com.androidemu;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

public class EmulatorView extends SurfaceView {
	private static final String TAG = "EmulatorView";

	public EmulatorView(Context context) {
		super(context);
	}

	public void setScalingMode(int mode) {
		Log.i(TAG, "setScalingMode " + mode);
	}

	public void setActualSize(int width, int height) {
		Log.i(TAG, "setActualSize " + width + "x" + height);
	}
}
