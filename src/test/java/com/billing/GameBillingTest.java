/*
 * Checks GameBilling's answers to the scripts against AppTest's billing service. That service
 * reports every product, owns nothing, refuses purchases unless purchaseScreen is set and answers
 * consumes with not owned. Answers are read back as decoded script calls.
 */
package com.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import classic.snesemu.games.AppTest;
import classic.snesemu.games.JSNative;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class GameBillingTest extends AppTest {
	@Before
	public void newBilling() {
		// Clears the singleton so no test inherits the billing instance of an earlier one.
		GameBilling._inst = null;
	}

	@Test
	public void productsCarryADetailsEntryEach() throws Exception {
		JSNative.initIAP("");
		settle();
		// With an empty product list the scripts receive nothing.
		assertEquals("", scripts());
		JSNative.initIAP("a,b");
		settle();
		// A second onOpenBilling sends a second details message. It holds both products keyed by
		// id, each value a JSON string.
		GameBilling.instance().onOpenBilling();
		settle();
		List<String> details = calls("JNI.onResponseProductDetails");
		assertEquals(2, details.size());
		JSONObject products = new JSONObject(details.get(1));
		assertEquals("a", new JSONObject(products.getString("a")).getString("productId"));
		assertEquals("b", new JSONObject(products.getString("b")).getString("productId"));
	}

	@Test
	public void buyIsAnsweredUnpaid() throws Exception {
		JSNative.buyItem("a");
		settle();
		// A buy before initIAP sends the scripts nothing.
		assertEquals("", scripts());
		JSNative.initIAP("a");
		settle();
		JSNative.buyItem("a");
		settle();
		assertEquals(List.of("{\"result\":3}"), calls("JNI.onPurchaseSuccess"));
	}

	@Test
	public void purchaseScreenCancelledOrBadlySignedIsRefused() throws Exception {
		// With a screen set, getBuyIntent returns it, so buyItem starts it for a result instead of
		// being answered at once.
		store.purchaseScreen = PendingIntent.getActivity(activity, 0, new Intent("purchase"), PendingIntent.FLAG_IMMUTABLE);
		JSNative.initIAP("a");
		settle();
		JSNative.buyItem("a");
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		activity.onActivityResult(GameBilling.IAP_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		JSNative.buyItem("a");
		activity.onActivityResult(GameBilling.IAP_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"a\",\"purchaseToken\":\"t\"}").putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		// One refusal comes per screen result, in the order the results were given.
		assertEquals(List.of("{\"result\":4}", "{\"result\":3}"), calls("JNI.onPurchaseSuccess"));
	}

	@Test
	public void consumeSendsTheTokenToTheStore() throws Exception {
		JSNative.initIAP("a");
		settle();
		JSNative.consumeItem("{\"productId\":\"a\",\"purchaseToken\":\"t1\"}", "sig");
		JSNative.buyItem("a");
		settle();
		assertEquals(List.of("{\"result\":2}"), calls("JNI.onPurchaseSuccess"));
		// The consumed record's purchaseToken reaches the store and the queue is emptied
		// afterwards.
		assertTrue(log("InAppBillingService").contains("consumePurchase t1"));
		assertTrue(GameBilling.instance().queueConsume.isEmpty());
		JSNative.consumeItem("not json", "sig");
		// A record that is not JSON is logged under PlatformUtils and leaves nothing queued.
		assertTrue(log("PlatformUtils").startsWith("ConsumeJS error"));
		assertTrue(GameBilling.instance().queueConsume.isEmpty());
	}
}
