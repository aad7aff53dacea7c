/*
 * Provides static entry points for the Cocos2d-x JavaScript bridge. Calls from the scripts are
 * forwarded to GameActivity.instance, GameBilling or DownloadHandler. Callbacks are built as JNI.*
 * script calls and evaluated on the GL thread, with string payloads URL-encoded first. Each method
 * that touches GameActivity.instance needs onCreate to have run. The device and version getters
 * return a fixed default when the lookup throws.
 */
package classic.snesemu.games;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.billing.GameBilling;
import com.billing.Purchase;
import com.valranex.download.DownloadHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class JSNative {

	/**
	 * type is parsed as an int, so a non-numeric string throws NumberFormatException back to the
	 * caller; 1 means banner and 2 means interstitial, as in visibleAds.
	 */
	public static void doAds(String type,boolean visible) {
		GameActivity.instance.visibleAds(Integer.parseInt(type), visible);
	}

	public static void initIAP(String items){
		GameBilling.instance().initBilling(items);
	}
	public static void buyItem(String item){
		GameBilling.instance().onPurchaseItem(item);
	}
	/**
	 * Wraps data and signature in an "inapp" Purchase; any exception from building or consuming it
	 * is logged and swallowed, so the script call returns normally.
	 */
	public static void consumeItem(String data,String signature){
		try {
			   Log.i("PlatformUtil", "consume"+"\n"
			    + " - data : " + data + "\n"
			    + " - signature : " + signature);
			   
			   Purchase p = new Purchase("inapp", data, signature); 
			   GameBilling.instance().onConsumeItem(p);
			   
			   
			   
			  } catch (Exception e) {
			   Log.i("PlatformUtils", "ConsumeJS error " + e.getMessage());
			  }
	}
	public static void openInStore(){
		GameActivity.instance.openInStore();
	}
	
	
	
	public static String getSourceDownload(){
		return "GooglePlay";
	}
	public static String getDeviceId() {
	    String ret = "Android_Unknow";
	    try
	    {
	        // Stays "Android_Unknow" if the lookup throws.
	        ret = Settings.Secure.getString(GameActivity.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
	    } catch (Exception ignore) {
	    }
	    return ret;
	}
	public static String getOSVersion() {
		  String s = "1.0";
		  try {
		   s = Build.VERSION.RELEASE;
		  } catch (Exception ignore) {
		  }
		  return s;
	}
	
	public static String getAppKey() {
		  String s = "snes";
		  try {
		   s = GameActivity.instance.getPackageName();
		  } catch (Exception ignore) {
		  }
		  return s;
		 }
	/**
	 * Avoids repeating the manufacturer: model "acme x1" with manufacturer "acme" gives "Acme X1",
	 * while manufacturer "acme" with model "X1" gives "AcmeX1", with no space. startsWith is
	 * case-sensitive.
	 */
	public static String getModel() {
		  String s = "ANDROID";
		  try {
		   String manufacturer = Build.MANUFACTURER;
		   String model = Build.MODEL;
		   if (model.startsWith(manufacturer)) {
		    s = capitalize(model);
		   } else {
		    s = capitalize(manufacturer) + model;
		   }
		  } catch (Exception ignore) {
		  }
		  return s;
		 }
	/**
	 * Upper-cases the first letter of each whitespace-separated word and keeps the rest. A
	 * non-letter keeps the flag set until a letter appears, so "1st gen" becomes "1St Gen". Null
	 * or empty input is returned as is.
	 */
	private static String capitalize(String str) {
		  if (TextUtils.isEmpty(str)) {
		   return str;
		  }
		  char[] arr = str.toCharArray();
		  boolean capitalizeNext = true;
		  String phrase = "";
		  for (char c : arr) {
		   if (capitalizeNext && Character.isLetter(c)) {
		    phrase += Character.toUpperCase(c);
		    capitalizeNext = false;
		    continue;
		   } else if (Character.isWhitespace(c)) {
		    capitalizeNext = true;
		   }
		   phrase += c;
		  }
		  return phrase;
		 }
	public static String getVersionShort() {
	    String ret="0";
	    try
	    {
	        PackageInfo pInfo = GameActivity.instance.getPackageManager().getPackageInfo(GameActivity.instance.getPackageName(), 0);
	        // Uses versionCode, while getBuildVersion uses versionName; each falls back to its
	        // default string on failure.
	        ret = "" + pInfo.versionCode;
	    } catch (Exception ignore ) {
	    }
	    return ret;
	}
	public static String getBuildVersion() {
	    String ret="0.0";
	    try
	    {
	        PackageInfo pInfo = GameActivity.instance.getPackageManager().getPackageInfo(GameActivity.instance.getPackageName(), 0);
	        ret = ""+pInfo.versionName;
	    } catch (Exception ignore ) {
	    }
	    return ret;
	}
	
	public static void scanFile(String sd){
		GameActivity.instance.scanFolder(sd);
	}
	
	/**
	 * Uses the same encode-then-evaluate pattern as callJS, with a fixed
	 * JNI.onResponseProductDetails target.
	 */
	public static void onResponseProductDetails(final String obj){
		  GameActivity.instance.runOnGLThread(new Runnable() {

		         
		   @Override
		   public void run() {
		    try {
		     String params = URLEncoder.encode(obj, "UTF-8");
		     String callback = ("JNI.onResponseProductDetails(\"" + params + "\");");

		     Cocos2dxJavascriptJavaBridge.evalString(callback);
		    } catch (UnsupportedEncodingException e) {
		     e.printStackTrace();
		    }
		   }
		  });
		 }
	
	 public static void onPurchaseSuccess(final String obj){
		  GameActivity.instance.runOnGLThread(new Runnable() {

		          
		   @Override
		   public void run() {
		    try {
		     String params = URLEncoder.encode(obj, "UTF-8");
		     String callback = ("JNI.onPurchaseSuccess(\"" + params + "\");");

		     Cocos2dxJavascriptJavaBridge.evalString(callback);
		    } catch (UnsupportedEncodingException e) {
		     e.printStackTrace();
		    }
		   }
		  });
	}
	 
	 public static void onListRom(final String data){
		  GameActivity.instance.runOnGLThread(new Runnable() {

		          
		   @Override
		   public void run() {
		    try {
		     String params = URLEncoder.encode(data, "UTF-8");
		     String callback = ("JNI.onListRom(\"" + params + "\");");
		     // Logs the whole encoded callback, including the ROM list data.
		     Log.i(GameActivity.TAG_GAME, "Response Roms : "+callback);
		     Cocos2dxJavascriptJavaBridge.evalString(callback);
		    } catch (UnsupportedEncodingException e) {
		     e.printStackTrace();
		    }
		   }
		  });
		 }
	 public static void onAdPageState(final boolean isOpen){
		  GameActivity.instance.runOnGLThread(new Runnable() {
		          
		   @Override
		   public void run() {
		    try {
		     // The flag is sent as the string "1" or "0"; no encoding is needed.
		     String callback = "JNI.onAdPageState(\""+ (isOpen ? 1 : 0)+"\");";
		     Cocos2dxJavascriptJavaBridge.evalString(callback);
		    } catch (Exception e) {
		     e.printStackTrace();
		    }
		   }
		  });
	}
	 public static void onAdPageLoaded(){
		  GameActivity.instance.runOnGLThread(new Runnable() {
		          
		   @Override
		   public void run() {
		    try {
		     String callback = "JNI.onAdPageLoaded();";
		     Cocos2dxJavascriptJavaBridge.evalString(callback);
		    } catch (Exception e) {
		     e.printStackTrace();
		    }
		   }
		  });
	}
	 public static void onAdPageClosed(){
		 // The no-argument Handler binds to the calling thread's Looper, so this has to be called
		 // on a thread that has one. The close callback reaches the GL thread only after 500 ms.
		 final Handler handler = new Handler();
			final Runnable runnable = new Runnable() {	
				@Override
				public void run() {
					GameActivity.instance.runOnGLThread(new Runnable() {
				          
			 				   @Override
			 				   public void run() {
			 				    try {
			 				     String callback = "JNI.onAdPageClosed();";
			 				     Cocos2dxJavascriptJavaBridge.evalString(callback);
			 				    } catch (Exception e) {
			 				     e.printStackTrace();
			 				    }
			 				   }
		  });
			}};
			handler.postDelayed(runnable, 500);
	}
	
	 public static void setupDownloaderCallback(String startCB,String progressCB,String successCB,String failCB){
		 
		 DownloadHandler.instance().setCallback(startCB, progressCB, successCB, failCB);
	 }
	 
	 /**
	  * These four setters have empty bodies; the ids are ignored, and the placement ids come from
	  * GameActivity's constants.
	  */
	 public static void setBannerID(String id){
		 }
		 public static void setInterstitialID(String id){
		 }
		 public static void setBannerIDX(String id){
		 }
		 public static void setInterstitialIDX(String id){
		 }
		 public static void pauseEmulator(int pause){
		 	GameActivity.instance.doPauseEmulator(pause);
		 }
		 public static void closeGame(){
		 	GameActivity.instance.closeGame();
		 }
		 public static void resetGame(String id,String url){
		 	GameActivity.instance.resetGame(id,url);
		 }
		 public static void enableSound(int enable){
		 	GameActivity.instance.enableSound(enable);
		 }
		 /**
		  * Runs setKeyStates on the bridge's calling thread rather than posting to the UI thread.
		  */
		 public static void gamePadPress(int id){
			 GameActivity.instance.emulatorAction(id); 
		 }
		 public static void resizeGame(){
			 	GameActivity.instance.resizeScreen();
		 }
		 ///// Manager Save Game 
		 public static int isSlotAvailable(String id,String slot){
		 	// Converts the boolean to 1 or 0 for the scripts; the check runs synchronously.
		 	return GameActivity.instance.checkGameSlotAvailable(id,slot) ? 1 : 0;
		 }
		  public static int isSlotAvailableSD(String id,String slot){
			 	return GameActivity.instance.checkGameSlotAvailableSD(id,slot) ? 1 : 0;
			 }
		 public static String getSlotImage(String id,String slot){
		 	// Returns an empty string for every slot.
		 	return "";
		 }
		 public static void openGame(String id,String url){
		     // Goes through DownloadHandler rather than GameActivity.openGame, taking an id and
		     // url instead of a ROM path.
		     DownloadHandler.instance().openGame(id, url);
		 }
		 public static void saveGame(String id,String slot){
		 	GameActivity.instance.saveGame(id, slot);
		 }
		 public static void loadGame(String id,String slot){
		 	GameActivity.instance.loadGame(id, slot);
		 }
		 
		 public static void openGameSD(String id,String url){
			    DownloadHandler.instance().openGameSD(id, url);
		     }
			 public static void saveGameSD(String id,String slot){
			 	GameActivity.instance.saveGameSD(id, slot);
			 }
			 public static void loadGameSD(String id,String slot){
			 	GameActivity.instance.loadGameSD(id, slot);
			 }
		 public static void deleteSlot(String id,String slot){
		 	GameActivity.instance.deleteSlot(id, slot);
		 }
		 public static void deleteSlotSD(String id,String slot){
			 	GameActivity.instance.deleteSlotSD(id, slot);
			 }
}
