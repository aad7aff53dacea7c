/*
 * Keeps an SKU's raw JSON and its product id.
 */
package com.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String mSku;
	String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		// optString gives "" when productId is absent, and invalid JSON throws JSONException.
		mSku = new JSONObject(mJson).optString("productId");
	}
}
