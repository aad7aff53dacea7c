/*
 * Collects SKU details keyed by product id and a list of verified purchases, which the billing
 * helper fills in during queries.
 */
package com.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	List<Purchase> mPurchases = new ArrayList<Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		// Returns null for a SKU that was never added.
		return mSkuMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		// This is the live list, not a copy.
		return mPurchases;
	}

	void addSkuDetails(SkuDetails d) {
		// A second entry with the same product id replaces the first.
		mSkuMap.put(d.mSku, d);
	}

	void addPurchase(Purchase p) {
		mPurchases.add(p);
	}
}
