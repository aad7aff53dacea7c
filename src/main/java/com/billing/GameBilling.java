/*
 * Connects the game's JavaScript side to Google Play in-app billing through one shared instance
 * that owns an IabHelper. initBilling collects product ids and starts setup on the UI thread. A
 * successful setup queries inventory, which sends product details and owned purchases to JSNative
 * as JSON. Purchase outcomes go through the same onPurchaseSuccess channel with a result code, and
 * consumes run one at a time through queueConsume.
 */
package com.billing;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import classic.snesemu.games.GameActivity;
import classic.snesemu.games.JSNative;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameBilling implements IabHelper.QueryInventoryFinishedListener,IabHelper.OnIabPurchaseFinishedListener,IabHelper.OnConsumeFinishedListener,IabHelper.OnIabSetupFinishedListener{
	static GameBilling _inst;
	final static String TAG = "GoogleBilling";
	IabHelper mHelper;
	boolean hasInit = false;
	String iapBaseCode;
	/**
	 * Pending consumes; the item at index 0 is the one in flight, and a non-empty queue blocks new
	 * purchases.
	 */
	List<Purchase> queueConsume;
	/**
	 * Every initBilling call appends to this list, so repeated calls can hold duplicates.
	 */
	List<String> productIds;
	final static int IAP_REQUEST_CODE = 261114;
	final static String CLIENT_REQUEST_PURCHASE = "iap_purchase_state";
	final static String IAP_PRODUCT_DETAILS = "iap_products_detail";
	/**
	 * Values of the result key sent to JSNative.onPurchaseSuccess; a user cancel is sent as the
	 * literal 4.
	 */
	static final int RESULT_PURCHASE_SUCCESS = 1;
	static final int RESULT_PURCHASE_WAITING = 2;
	static final int RESULT_PURCHASE_ERROR = 3;
	
	public static GameBilling instance(){
		if(_inst==null){
			_inst = new GameBilling();
		}
		return _inst;
	}
	/**
	 * Reads the billing key from GameActivity.instance, so the activity must exist before the
	 * first instance() call.
	 */
	public GameBilling(){
		hasInit = false;
		this.queueConsume = new ArrayList<Purchase>();
		this.productIds = new ArrayList<String>();
		iapBaseCode = GameActivity.instance.getIAPBaseCode();
	}
	
	public void initBilling(String pIds){
		Log.i(TAG, "Request Product Info "+pIds);
		if(pIds.equalsIgnoreCase("")){
			return;
		}
		
		// The -1 limit keeps trailing empty pieces, which the loop then skips: "a,,b," gives a,
		// "", b, "" and adds only a and b.
		String[] array = pIds.split(",", -1);
		for(int i=0;i<array.length;i++){
			if(!array[i].equalsIgnoreCase("")){
				productIds.add(array[i]);
			}
		}
		
		// hasInit stays false until onIabSetupFinished reports success.
		GameActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
            	try {
					mHelper = new IabHelper(GameActivity.instance,iapBaseCode);
					mHelper.enableDebugLogging(true);
					mHelper.startSetup(GameBilling.instance());
					hasInit = false;
				} catch (Exception e) {
					Log.i(TAG, "initBilling error "+e.getMessage());
				}
            }
        });
	}
	
	public void onDestroy(){
		try {
			if (mHelper!=null){
				mHelper.dispose();
				mHelper = null;
				Log.d(TAG, "IAP destroy");
			}
		} catch (Exception e) {
			Log.i(TAG, "Destroy Billing Error "+e.getMessage());
		}
	}
	
	@Override
	public void onIabSetupFinished(IabResult result) {
		// A failed or missing result, or a helper cleared by onDestroy, leaves billing
		// uninitialised.
		if (mHelper==null|| result==null || !result.isSuccess()){
			hasInit = false;
		} else{
			hasInit = true;
			
			try {
				mHelper.queryInventoryAsync(this);
			} catch (Exception e) {
				Log.i(TAG, "queryInventoryAsync error "+e.getMessage());
			}
		}
	}


	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		// Failures use the same call as successes, so JavaScript must read result: 3 for an error,
		// 4 when the response is IABHELPER_USER_CANCELLED.
		if (mHelper==null|| !result.isSuccess()){
			int error = RESULT_PURCHASE_ERROR;
			// -1005: purchase cancelled by the user
			if(result.getResponse()==IabHelper.IABHELPER_USER_CANCELLED){
				error  = 4;
			}
			
			JSONObject obj = new JSONObject();
			try {
				obj.put("result", error);
				JSNative.onPurchaseSuccess(obj.toString());
			} catch (Exception ex) {
				
			}
		} else{
			// notify the game that the purchase succeeded
			Log.i("GoogleBilling", "Purchase "+info.getOriginalJson()+" \n ##Sig: "+info.getSignature()+"\n ## OrderId : "+info.getOrderId()+"\n ## Payload : "+info.getDeveloperPayload());
			this.callbackPurchaseSuccess(info);
		}
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		// Removes the finished purchase by identity, scanning backwards so removals don't shift
		// indices still to be visited; the IabResult is not checked, so the purchase leaves the
		// queue even if the consume failed.
		int n = queueConsume.size();
		for(int k= n -1;k>=0;k--){
			if(queueConsume.get(k)==purchase){
				queueConsume.remove(k);
			}
		}
		
		// Starts the next queued consume; once the queue is empty, purchases are allowed again.
		if(queueConsume.size()>0){
			final Purchase p= queueConsume.get(0);
			GameActivity.instance.runOnUiThread(new Runnable() {
	            public void run() {
	            	try {
	    				mHelper.consumeAsync(p, GameBilling.instance());
	    			} catch (Exception e) {
	    				Log.i(TAG, "consume item "+p.getSku()+" error "+e.getMessage());
	    			}
	            }
	        });
			
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (mHelper==null|| result==null|| inv==null || !result.isSuccess()){
			// billing not ready or query failed: nothing to report
		} else{
			try {
				// Looks up details for the collected ids as in-app items; only an OK response
				// sends them to the game.
				int response = mHelper.querySkuDetails("inapp", inv, productIds);
				if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
					this.callbackProductsDetail(inv);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			//callback purchase waiting
			List<Purchase> p= inv.getAllPurchases();
			if(p.size()>0){
				this.callbackPurchaseWaitSuccess(inv.getAllPurchases());
			}
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if ( mHelper != null) 
				mHelper.handleActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
		}
	}

	public void onPurchaseItem(final String id){
		// Before setup succeeds, no purchase flow starts and no result message is sent.
		if(!hasInit){
			this.initBilling("");
			return;
		}
		
		// While consumes are pending, the game gets 2 (waiting) and no purchase flow starts.
		if(queueConsume.size()>0){
			JSONObject obj = new JSONObject();
			try {
				obj.put("result", RESULT_PURCHASE_WAITING);
				JSNative.onPurchaseSuccess(obj.toString());
			} catch (Exception e) {
				
			}
			return;
		}
		
		
		GameActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
            	try {
					// The outcome arrives later in onIabPurchaseFinished.
					mHelper.launchPurchaseFlow(GameActivity.instance, id, IAP_REQUEST_CODE, GameBilling.instance(),"");
				} catch (Exception e) {
					Log.e(TAG, "purchase item error "+id);
				}
            }
        });
		
	}
	
	public void onOpenBilling(){
		GameActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
            	if(!hasInit){
            		GameBilling.this.initBilling("");
            	} else{
					try {
						mHelper.queryInventoryAsync(GameBilling.instance());
					} catch (Exception e) {
						Log.i(TAG, "queryInventoryAsync error "+e.getMessage());
					}
				}
            }
        });
	}
	
	public void onConsumeItem(final Purchase p){
		// Later items only wait here; onConsumeFinished starts each one when the earlier ones
		// finish.
		queueConsume.add(p);
		if(queueConsume.size()>1){
			Log.i(TAG, "Queue consume "+p.getSku());
		} else{
			GameActivity.instance.runOnUiThread(new Runnable() {
	            public void run() {
	            	try {
	    				mHelper.consumeAsync(p, GameBilling.instance());
	    			} catch (Exception e) {
	    				Log.i(TAG, "consumeAsync "+p.getSku()+" error "+e.getMessage());
	    			}
	            }
	        });
		}
	}
	
	public void callbackPurchaseSuccess(Purchase p) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("result", RESULT_PURCHASE_SUCCESS);
			obj.put("num", 1);
			obj.put("productId0", p.getSku());
			obj.put("data0", p.getOriginalJson());
			obj.put("signature0", p.getSignature());
			
			JSNative.onPurchaseSuccess(obj.toString());
		} catch (Exception e) {
			Log.e(TAG, "generate purchase response error " + e.toString());
		}
	}
	
	public void callbackPurchaseWaitSuccess(List<Purchase> list) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("result", RESULT_PURCHASE_SUCCESS);
			obj.put("num", list.size());
			
			// Keys carry the list index, matching the single-item form: two purchases give num 2
			// with productId0 to signature0 and productId1 to signature1.
			for(int i = 0; i  < list.size();i++){
				obj.put("productId"+i, list.get(i).getSku());
				obj.put("data"+i, list.get(i).getOriginalJson());
				obj.put("signature"+i, list.get(i).getSignature());
			}
			
			JSNative.onPurchaseSuccess(obj.toString());
		} catch (Exception e) {
			Log.e(TAG, "callbackPurchaseWaitSuccess " + e.toString());
		}
	}
	
	public void callbackProductsDetail(Inventory inv) {
		try {
			JSONObject obj = new JSONObject();
			// Maps each product id to its raw detail JSON; any exception in the loop drops the
			// whole message and only logs it.
			for(int i = 0; i < productIds.size(); i++) {
				SkuDetails sku = inv.getSkuDetails(productIds.get(i));
				obj.put(productIds.get(i), sku.mJson);
			}
			JSNative.onResponseProductDetails(obj.toString());
		} catch (Exception e) {
			Log.e(TAG, "callbackProductsDetail " + e.toString());
		}
	}
}
