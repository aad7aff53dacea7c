/*
 * Stand-in for the Cocos2d-x JavaScript bridge (not served): there is no script engine, so each
 * script handed to it is logged under "Cocos2dxJS"; that is what the game's scripts would receive.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
	public static void evalString(String value) {
		Log.i("Cocos2dxJS", value);
	}
}
