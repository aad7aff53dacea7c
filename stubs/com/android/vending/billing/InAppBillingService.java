/*
 * Stand-in for the Play Store's in-app billing service (a billing service, not rebuilt): it answers
 * unpaid. Every product asked about has a details entry, nothing is owned, a purchase is refused as
 * the user's cancel and a consume is answered "not owned". Only a test's own call may set
 * purchaseScreen, the purchase screen it then hands out. It logs each call under "InAppBillingService".
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
	private static final String TAG = "InAppBillingService";
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_ITEM_NOT_OWNED = 8;
	public PendingIntent purchaseScreen;

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		Log.i(TAG, "isBillingSupported " + apiVersion + " " + packageName + " " + type);
		return RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				// Play's details also carry price, title and description; here only productId and
				// type.
				details.add(new JSONObject().put("productId", sku).put("type", type).toString());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Log.i(TAG, "getSkuDetails " + details);
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Log.i(TAG, "getBuyIntent " + sku + (purchaseScreen == null ? ": canceled" : ": purchase screen"));
		if (purchaseScreen == null) {
			return response(RESULT_USER_CANCELED);
		}
		Bundle bundle = response(RESULT_OK);
		bundle.putParcelable("BUY_INTENT", purchaseScreen);
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Log.i(TAG, "getPurchases " + type + ": none");
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		Log.i(TAG, "consumePurchase " + purchaseToken + ": not owned");
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
