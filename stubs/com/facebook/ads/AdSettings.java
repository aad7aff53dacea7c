/*
 * Stand-in for the Facebook Audience Network SDK (an ad service, not served): its settings.
 */
package com.facebook.ads;

import android.util.Log;

public class AdSettings {
	public static void addTestDevice(String device) {
		Log.i("AdSettings", "addTestDevice " + device);
	}
}
