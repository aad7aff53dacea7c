/*
 * Runs a Cocos2d-x JavaScript front end, an SNES emulator surface, a top banner ad and an
 * interstitial ad inside one activity, and exposes public methods that the scripts reach through
 * JSNative. onCreate stores the activity in the static instance field. It then builds the emulator
 * view over the content frame, then the ads, then the download handler and file scanner. Most
 * public methods post their work to the UI thread with runOnUiThread, while results go back to the
 * scripts on the GL thread through callJS or JSNative. Playback state lives in isGamePaused and in
 * the emulator view's visibility, and isGamePlaying combines the two. Focus changes, sound toggles
 * and explicit resumes only restart a game that is showing and not paused by the scripts.
 */
package classic.snesemu.games;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.androidemu.Emulator;
import com.androidemu.EmulatorView;
import com.billing.GameBilling;
import com.valranex.download.DownloadHandler;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import emulator.arcadegameclassic.snes.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import snes.emulator.FileScaner;

@SuppressLint("SdCardPath")
public class GameActivity extends Cocos2dxActivity implements SurfaceHolder.Callback  {
 
	/**
	 * Scaling modes that resizeScreen cycles through; emulatorSize indexes this array, so it has
	 * to stay between 0 and length minus 1.
	 */
	private  static final int SCREEN_SCALE_SIZE [] = {2, 3};
	private AdView mAdView;
	static final String TEST_DEVICE = "";
	static final String BANNER = "YOUR_BANNER_PLACEMENT_ID";
	static final String INTERSTITIAL  = "YOUR_INTERSTITIAL_PLACEMENT_ID";
	private InterstitialAd mInterstitial;
	private static final String deviceTest1 = TEST_DEVICE;
	/**
	 * Set in onCreate and read by JSNative's static entry points, so a bridge call made before
	 * onCreate would see null.
	 */
	public static GameActivity instance ;
	public static final String TAG_GAME = "SNES";
	/**
	 * True while an interstitial load is in flight, so repeated show requests from visibleAds do
	 * not start a second load; it is cleared when the ad is shown or fails.
	 */
	private boolean isPageLoading;
	/**
	 * Wanted banner visibility; the banner's onAdLoaded reapplies it, so a banner the scripts hid
	 * before its load finished stays hidden.
	 */
	private boolean isBanerShow;
	/**
	 * Set to true only by doPauseEmulator(1); cleared by loadROM or by doPauseEmulator with any
	 * other value.
	 */
	private boolean isGamePaused;
	static {
	    // Loads the native Cocos2d-x JS library once, when the class is initialized, before any
	    // instance exists.
	    System.loadLibrary("cocos2djs");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		instance  = this;
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The emulator view is added to the content frame before initAdMob adds the banner, so
        // bringToFront can lift the banner above it; visibleAds(1,false) then hides the banner
        // until the scripts ask for it.
        initEmulatorView();
        initAdMob();
        visibleAds(1,false);
        DownloadHandler.instance().init();
        Log.i(TAG_GAME, "onCreate");
        fScaner = new FileScaner();
        
	}
	

	/**
	 * Creates the banner, pinned top-centre over the content frame, and the interstitial, and
	 * wires their listeners to the scripts. An interstitial load reports onAdPageLoaded, and both
	 * error and dismissal report onAdPageClosed, so the scripts get a close signal whether or not
	 * the ad ran.
	 */
	protected void initAdMob() {
		FrameLayout parent = findViewById(android.R.id.content);
		  AdSettings.addTestDevice(deviceTest1);
		mAdView = new AdView(this, BANNER, AdSize.BANNER_HEIGHT_50);
		FrameLayout.LayoutParams fl_params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.CENTER);

		mAdView.setLayoutParams(fl_params);

		parent.addView(mAdView);

		// Raises the banner above the views added before it, including the emulator view.
		mAdView.bringToFront();
		
		// Set an AdListener on the AdView to respond to ad loaded, error, or click events.
		mAdView.setAdListener(new AdListener() {
		  @Override
		  public void onAdClicked(Ad ad) {
			  Log.i(TAG_GAME, "Ad Banne Clicked");
		  }

		  @Override
		  public void onAdLoaded(Ad ad) {
			  Log.i(TAG_GAME, "Ad Loaded");
			  // Visibility is applied on the UI thread and follows isBanerShow, not simply the
			  // fact that an ad arrived.
			  GameActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					  mAdView.setVisibility(isBanerShow ? View.VISIBLE : View.INVISIBLE);
					  Log.i(TAG_GAME, "Show banner");
				}
			});
		  }

		  @Override
		  public void onError(Ad ad, AdError error) {
			  Log.i(TAG_GAME, "Ad Banner Error "+error.getErrorMessage());
		  }

		  @Override
		  public void onLoggingImpression(Ad ad) {
			  Log.i(TAG_GAME, "Ad Banner Logging Impression");
		  }
		});
		isBanerShow = false;
		mInterstitial = new InterstitialAd(this, INTERSTITIAL);
		mInterstitial.setAdListener(new InterstitialAdListener() {
		  @Override
		  public void onAdClicked(Ad ad) {
			  Log.i(TAG_GAME, "Ad Clicked");
		  }

		  @Override
		  public void onAdLoaded(Ad ad) {
			  Log.i(TAG_GAME, "Ad Loaded");
			  JSNative.onAdPageLoaded();

		  }

		  @Override
		  public void onError(Ad ad, AdError error) {
			  Log.i(TAG_GAME, "Ad Error "+error.getErrorMessage());
			  // Clearing the flag lets the next visibleAds(2,true) start a fresh load.
			  isPageLoading = false;
			  JSNative.onAdPageClosed();
		  }

		  @Override
		  public void onLoggingImpression(Ad ad) {
			  Log.i(TAG_GAME, "Ad Logging Impression");
		  }

		  @Override
		  public void onInterstitialDismissed(Ad ad) {
			  Log.i(TAG_GAME, "Ad Dissmissed");
			  JSNative.onAdPageClosed();
		  }

		  @Override
		  public void onInterstitialDisplayed(Ad ad) {
			  Log.i(TAG_GAME, "Ad Displayed");
		  }
		});
		
		Log.i(TAG_GAME, "ID "+mAdView.getPlacementId()+"|"+mInterstitial.getPlacementId());
	}
	 public String getKeyApp(){
		return  getPackageName();
	}
	public String getIAPBaseCode(){
		return getResources().getString(R.string.google_iap_basecode);
	}
	 /**
	  * Type 1 is the banner: true loads a new ad and shows the view, false only hides it. Type 2
	  * is the interstitial and acts only on true. A loaded ad is shown and onAdPageState(true) is
	  * sent; otherwise a load starts unless one is pending, and onAdPageState(false) is sent at
	  * once. Any other type, or type 2 with false, does nothing.
	  */
	 public void visibleAds(final int type,final boolean visible){
		 
		 Log.i(TAG_GAME, "visibleAds "+type+"/"+visible);
		 
		 this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				 switch (type) {
					case 1:
					 
						 isBanerShow = visible;
						 if(visible)
							 mAdView.loadAd();
						  mAdView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
						break;

					case 2:
						 
						 if(visible){
								if(mInterstitial.isAdLoaded()){
									isPageLoading = false;
									mInterstitial.show();
									JSNative.onAdPageState(true);
								}
								else{
									if(!isPageLoading){
										isPageLoading = true;
										mInterstitial.loadAd();
									}
									JSNative.onAdPageState(false);
								}
							}
						break;
				}
			}
		});
	  
	}
	 public void openURL(final String url){
		   this.runOnUiThread(new Runnable() {

		         
			@Override
			public void run() {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				GameActivity.this.startActivity(i);
			}
		    });
	 }
	  /**
	   * Tries the store app's market scheme first; if no activity handles it, it falls back to the
	   * web store page through openURL, which posts a second UI-thread task.
	   */
	  public void openInStore() {
	        this.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                Uri uri = Uri.parse("market://details?id=" + getPackageName());
	                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	                // These flags keep the store screen out of the history stack once the user
	                // leaves it and let it start in its own task.
	                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
	                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	                try {
	                    GameActivity.this.startActivity(goToMarket);
	                }
	                catch (ActivityNotFoundException e) {
	                    String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
	                    openURL(url);
	                }
	            }
	        });
	    }
	  public void scanFolder(final String folder){
		   this.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	FileScaner.instance().loadFile(folder);
	            }
	        });
	   }
	  
	  /// Emulator
	  private int emulatorSize = 0;
	  private Emulator emulator = null;
	  private EmulatorView emulatorView = null; 
	  
	  /**
	   * Creates the emulator and a full-screen EmulatorView, and registers this activity as its
	   * SurfaceHolder callback so the emulator receives the drawing surface. The view stays hidden
	   * until loadROM succeeds.
	   */
	  protected void initEmulatorView(){
		  Log.i(TAG_GAME, "Init Emulator View ");
		  emulator = Emulator.createInstance(getApplicationContext(), "snes_comp");
		  emulatorView = new EmulatorView( this );
		  emulatorView.getHolder().addCallback( this );
		  emulatorView.requestFocus();
		  emulatorView.setVisibility(View.INVISIBLE);
		  // loadROM later switches to mode 2, and resizeScreen cycles from there.
		  emulatorView.setScalingMode(3);
		  FrameLayout parent = findViewById(android.R.id.content);
			ViewGroup.LayoutParams view_params = new  ViewGroup.LayoutParams( ViewGroup.
				    LayoutParams.FILL_PARENT,
				    ViewGroup.LayoutParams.FILL_PARENT);
			emulatorView.setLayoutParams(view_params);
		    parent.addView(emulatorView);
		    
		    emulator.setOption("soundEnabled", true);
		    emulator.setOption("enableSRAM", true);
		    emulator.setOption("apuEnabled", true);
		    
		    
	}
	  /**
	   * Passes the script's value straight to setKeyStates on the calling thread; it is ignored
	   * until the emulator exists.
	   */
	  public void emulatorAction(int id){
		  if (emulator != null) {
			  emulator.setKeyStates(id);
		   }
	 }
	 
	 @Override
	protected void onDestroy() {
	    super.onDestroy();
	    GameBilling.instance().onDestroy();
        
	}
	 @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GameBilling.instance().onActivityResult(requestCode, resultCode, data);
	}
	 @Override
	protected void onResume() {
		 super.onResume();
	 }
	 @Override
		protected void onPause() {
		 super.onPause();
		 if (emulator != null) {
			 emulator.pause();
		  }
	 }
	 
	 @Override
		public void onWindowFocusChanged(boolean hasFocus) {
	    	super.onWindowFocusChanged( hasFocus );
	    	if ( emulator != null ) {
		    	// Regaining focus sets the key state to 0 before any resume, then resumes only a
		    	// game that isGamePlaying reports as open and unpaused.
		    	if ( hasFocus ) {
		    		emulator.setKeyStates(0);
		    		if ( isGamePlaying() )
		    			emulator.resume();
		    	}
		    	else {
		    		emulator.pause();
		    	}
	    	}
	    }
	 public FileScaner fScaner =null;
	 /**
	  * Puts the Cocos2d-x GL surface on top so script drawing stays above the game. Then, on the
	  * UI thread, it pauses, hides the view and loads the ROM; loadROM shows the view again only
	  * on success.
	  */
	 public void openGame(final String game){
		 Log.i(TAG_GAME, "Activity Open Game "+game);
		 mGLSurfaceView.setZOrderOnTop(true);
		 if(emulator !=null && emulatorView !=null)
	    	 this.runOnUiThread(new Runnable() {
	    					@Override
	    					public void run() {
	    						 emulator.pause();
	    						 emulatorView.setVisibility(View.INVISIBLE);
	    						 loadROM(game);
	    					}
		    		 	});
	     
	 }
	 
	 /**
	  * Reverses openGame's z-order and hides the paused view; the ROM stays loaded, unlike in
	  * resetGame.
	  */
	 public void closeGame(){
		 mGLSurfaceView.setZOrderOnTop(false);
		 if(emulator !=null && emulatorView !=null)
	    	 this.runOnUiThread(new Runnable() {
	    					@Override
	    					public void run() {
	    						 emulator.pause();
	    						 emulatorView.setVisibility(View.INVISIBLE);
	    						
	    					}
		    		 	});
	     
	 }
	 /**
	  * Unloads the current ROM, then hands the id and url back to DownloadHandler to open the game
	  * again.
	  */
	 public void resetGame(final String id,final String url){
		 if(emulator !=null)
	    	 this.runOnUiThread(new Runnable() {
	    					@Override
	    					public void run() {
	    						emulator.unloadROM();
	    						DownloadHandler.instance().openGame(id,url);
	    					}
		    		 	});
	 }
	  
	 /**
	  * The SD variants resolve the slot file with FileScaner.getPathSave, and saveGame and
	  * loadGame use DownloadHandler.getGameSlotPath; both kinds read or write emulator state on
	  * the UI thread.
	  */
	 public void saveGameSD(final String id ,final  String slot){
	    		this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						emulator.saveState(FileScaner.getPathSave(id, slot));
					}
				});
	    }
	    public void loadGameSD(final String id ,final  String slot){
	    		this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							emulator.loadState(FileScaner.getPathSave(id, slot));
						}
					});
	    }
	 public void saveGame(final String id ,final  String slot){
	    	this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {					
					emulator.saveState(DownloadHandler.instance().getGameSlotPath(id,slot));
				}
			});
	    }
	    public void loadGame(final String id ,final  String slot){
	        this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {	
					 emulator.loadState(DownloadHandler.instance().getGameSlotPath(id, slot));
				}
			});
	       
	    }
	    
	    /**
	     * Deletes the slot file if it exists; a missing file is a no-op.
	     */
	    public void deleteSlot(final String id ,final  String slot){
	        this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {					
					String fileName = DownloadHandler.instance().getGameSlotPath(id,slot);
				    	 File file = new File(fileName);
				      	if(file.exists())
				      		file.delete();
				}
			});
	    }
	     
	  public void deleteSlotSD(final String id ,final  String slot){
	        this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {					
					String fileName = FileScaner.getPathSave(id , slot);
					 	File file = new File(fileName);
				      	if(file.exists())
				      		file.delete();
				}
			});
	    }
	    /**
	     * Runs on the caller's thread, unlike the posted save and delete tasks, so a check made
	     * right after saveGame can run before the file is written.
	     */
	    public boolean checkGameSlotAvailable(final String id ,final  String slot){
	    
	    	File file = new File(DownloadHandler.instance().getGameSlotPath(id,slot));
	    	return file.exists();
	    }
	    public boolean checkGameSlotAvailableSD(final String id ,final  String slot){
	    	File file = new File(FileScaner.getPathSave(id , slot));
	    	return file.exists();
	    }
	    public void enableSound(final int sound){
	    	this.runOnUiThread(new Runnable() {
				@Override
				public void run() {					
					// The pause followed by a conditional resume leaves a hidden or script-paused
					// game paused after the option changes.
					if(emulator !=null)
					{
						emulator.setOption("soundEnabled", sound == 1 ? true : false);
						emulator.pause();
						if(isGamePlaying())
							emulator.resume();
					}
					
				}
			});
	    	
	    }
	    /**
	     * Cycles emulatorSize: starting from 0, the first call gives index 1 (mode 3), and the
	     * next wraps to 0 (mode 2). The video size is sent again before the mode so scaling uses
	     * the current dimensions.
	     */
	    public void resizeScreen(){
	    	this.runOnUiThread(new Runnable() {
				@Override
				public void run() {					
					emulatorSize++;
					if(emulatorSize >= SCREEN_SCALE_SIZE.length)
						emulatorSize = 0;
					emulatorView.setActualSize(emulator.getVideoWidth(), emulator.getVideoHeight());
					emulatorView.setScalingMode(SCREEN_SCALE_SIZE[emulatorSize]);
				}
			});
	    	
	    }
	    /**
	     * 1 pauses, and any other value clears the flag and asks to resume. resumeEmulator does
	     * nothing without window focus; in that case onWindowFocusChanged resumes later through
	     * isGamePlaying.
	     */
	    public void doPauseEmulator(final int pause){
	    	 this.runOnUiThread(new Runnable() {
				@Override
				public void run() {					
					isGamePaused = pause == 1;
					if(pause == 1)
						pauseEmulator();
					else
						resumeEmulator();
				}
			});
	    }

		/**
		 * Unloads any previous ROM before loading. On success it shows and sizes the view, sets
		 * mode 2, clears the pause flag and resumes. On failure the view stays hidden and nothing
		 * is reported to the scripts.
		 */
		private void loadROM(String rom) {
			if (emulator != null) {
				 Log.i(TAG_GAME, "Load Game "+rom);
				 emulator.unloadROM();
				if (emulator.loadROM(rom)){
					 Log.i(TAG_GAME, "Load room success ");
					emulatorView.setVisibility(View.VISIBLE);
					emulatorView.setActualSize(emulator.getVideoWidth(), emulator.getVideoHeight());
					 emulatorView.setScalingMode(2);
					isGamePaused = false;
					emulator.resume();
				}
			}
		}
		private void pauseEmulator() {
			if (emulator != null) {
				 emulator.pause();
			}
		}
		private void resumeEmulator() {
			if (emulator != null && this.hasWindowFocus()) {
				emulator.resume();
			}
		}
		// A loaded game that is showing and not paused by the scripts.
		private boolean isGamePlaying() {
			return !isGamePaused && emulatorView.getVisibility() == View.VISIBLE;
		}
	  
	    
	    /**
	     * Builds the text func("encoded obj"); and evaluates it on the GL thread, where the script
	     * engine runs. URL-encoding means quotes in obj cannot end the literal early, for example
	     * a "b" becomes a+%22b%22, so scripts must decode the value.
	     */
	    public void callJS(final String func,final  String obj){
	    	  runOnGLThread(new Runnable() {
	    		  
	    	   @Override
	    	   public void run() {
	    	    try {
	    	     String params = URLEncoder.encode(obj, "UTF-8");
	    	     String callback = (func + "(\"" + params + "\");");

	    	     Cocos2dxJavascriptJavaBridge.evalString(callback);
	    	    } catch (UnsupportedEncodingException e) {
	    	     e.printStackTrace();
	    	    }
	    	   }
	    	  });
	    	 }
	   

		@Override
		public void surfaceCreated( SurfaceHolder holder ) {
		    	// The emulator draws into this holder; surfaceDestroyed hands it null.
		    	emulator.setSurface(holder);
		}
		@Override
		public void surfaceDestroyed( SurfaceHolder holder ) {
			emulator.setSurface(null);
		}
		@Override
		public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
		    // Centres the native video in the surface. For a 1080x720 surface and 256x224 video,
		    // left = (1080-256)/2 = 412 and top = (720-224)/2 = 248, giving right 668 and bottom
		    // 472. Odd differences truncate, and video larger than the surface gives negative
		    // offsets.
		    int w = emulator.getVideoWidth();
		    int h = emulator.getVideoHeight();
			//Setup X
			surfaceRegion.left = (width - w)/2;
			//Setup Y
			surfaceRegion.top = (height - h)/2;
			surfaceRegion.right = surfaceRegion.left + w;
			surfaceRegion.bottom = surfaceRegion.top + h;
			
			emulator.setSurfaceRegion( surfaceRegion.left, surfaceRegion.top, w, h);
		}
		/**
		 * Reused across surfaceChanged calls; only left and top are passed on, together with the
		 * video size.
		 */
		private Rect surfaceRegion = new Rect();
}
