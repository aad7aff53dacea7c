/*
 * Stand-in for the Facebook Audience Network SDK (an ad service, not served): a full-screen ad; loadAd fills unless a
 * test sets noFill, and reports onAdLoaded, or onError, on the main thread; show reports displayed, then dismissed.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {
	private static final String TAG = "InterstitialAd";
	private final String placementId;
	private InterstitialAdListener listener;
	private boolean loaded;
	public static boolean noFill;

	public InterstitialAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public String getPlacementId() {
		return placementId;
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	public void loadAd() {
		Log.i(TAG, "loadAd " + placementId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (noFill) {
					listener.onError(InterstitialAd.this, new AdError());
					return;
				}
				loaded = true;
				listener.onAdLoaded(InterstitialAd.this);
			}
		});
	}

	/**
	 * Dismissed at once here; the SDK waits for the user to close it.
	 */
	public void show() {
		Log.i(TAG, "show " + placementId);
		loaded = false;
		listener.onInterstitialDisplayed(this);
		listener.onInterstitialDismissed(this);
	}
}
