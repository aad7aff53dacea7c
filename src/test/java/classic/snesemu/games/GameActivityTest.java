/*
 * Drives GameActivity through the JSNative bridge and the activity controller. Results are checked
 * in the stub emulator's and view's logs, in the content view's direct children, and in the
 * shadows of the activity and application. Each test starts from the activity launched by AppTest.
 * Most log checks use endsWith, so they pin only the latest entries and their order.
 */
package classic.snesemu.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.androidemu.EmulatorView;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.valranex.download.DownloadHandler;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSurfaceView;

public class GameActivityTest extends AppTest {
	/**
	 * A fresh temporary folder per test holds the ROMs passed to the SD calls; JUnit deletes it
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder sd = new TemporaryFolder();

	/**
	 * Finds only direct children of the content view and returns the first one of the type; if
	 * there is none, the test fails.
	 */
	private View view(Class<?> type) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (type.isInstance(content.getChildAt(i))) {
				return content.getChildAt(i);
			}
		}
		throw new AssertionError(type + " is not in the content view");
	}

	@Test
	public void startHidesTheGameAndBannerAndFollowsTheHost() throws Exception {
		assertEquals(View.INVISIBLE, view(EmulatorView.class).getVisibility());
		assertEquals(View.INVISIBLE, view(AdView.class).getVisibility());
		assertTrue(new File("/data/data/emulator.arcadegameclassic.snes/download/").isDirectory());
		JSNative.openGame("b", "roms/blank.smc");
		controller.pause();
		// Pausing the activity pauses the emulator.
		assertTrue(log("Emulator").endsWith("pause\n"));
		controller.windowFocusChanged(true);
		// When focus returns, the keys are cleared before the game resumes.
		assertTrue(log("Emulator").endsWith("setKeyStates 0\nresume\n"));
		JSNative.pauseEmulator(1);
		controller.windowFocusChanged(false).windowFocusChanged(true);
		JSNative.enableSound(1);
		JSNative.pauseEmulator(0);
		JSNative.closeGame();
		controller.windowFocusChanged(false).windowFocusChanged(true);
		// The trace runs as follows. pauseEmulator(1) pauses and losing focus pauses again.
		// Regaining focus only clears keys, with no resume while the script holds the pause.
		// enableSound logs the option, then a pause, and pauseEmulator(0) resumes. closeGame
		// pauses. With the game closed, focus lost then regained again gives no resume.
		assertTrue(log("Emulator").endsWith("pause\npause\nsetKeyStates 0\nsetOption soundEnabled=true\npause\nresume\npause\npause\nsetKeyStates 0\n"));
		JSNative.initIAP("a");
		settle();
		controller.stop().destroy();
		// initIAP bound the billing service, so destroying the activity must leave exactly that
		// one connection unbound.
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void adsShowTheBannerAndTheInterstitial() throws Exception {
		JSNative.doAds("1", true);
		// The banner stub posts onAdLoaded to the main looper, so settle must run before the
		// banner shows.
		settle();
		assertEquals(View.VISIBLE, view(AdView.class).getVisibility());
		JSNative.doAds("1", false);
		assertEquals(View.INVISIBLE, view(AdView.class).getVisibility());
		JSNative.doAds("2", true);
		settle();
		JSNative.doAds("2", true);
		settle();
		// The first "2" reports state 0 and, once loaded, onAdPageLoaded. The second shows the
		// loaded ad: state 1, then closed, because the stub reports displayed and dismissed at
		// once. The banner sends the scripts nothing.
		assertEquals("JNI.onAdPageState(\"0\");\nJNI.onAdPageLoaded();\nJNI.onAdPageState(\"1\");\nJNI.onAdPageClosed();\n", scripts());
		// noFill is static, so it is reset two calls later; otherwise it would carry into other
		// tests.
		InterstitialAd.noFill = true;
		JSNative.doAds("2", true);
		settle();
		InterstitialAd.noFill = false;
		JSNative.doAds("2", true);
		settle();
		// Without a fill the request reports state 0 and then closed. Once noFill is cleared, the
		// next request loads again.
		assertTrue(scripts().endsWith("JNI.onAdPageState(\"0\");\nJNI.onAdPageClosed();\nJNI.onAdPageState(\"0\");\nJNI.onAdPageLoaded();\n"));
	}

	@Test
	public void storeOpensTheMarketElseItsWebPage() {
		JSNative.openInStore();
		assertEquals("market://details?id=emulator.arcadegameclassic.snes", shadowOf(activity).getNextStartedActivity().getDataString());
		// From here startActivity throws when nothing resolves the intent, so the market link
		// fails and the web page, which the added browser resolves, opens instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=emulator.arcadegameclassic.snes"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
		JSNative.openInStore();
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void deviceInfoIsThisDevicesAndPackages() {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		assertEquals("device-1", JSNative.getDeviceId());
		assertEquals("GooglePlay", JSNative.getSourceDownload());
		assertEquals(Build.VERSION.RELEASE, JSNative.getOSVersion());
		assertEquals("emulator.arcadegameclassic.snes", JSNative.getAppKey());
		assertEquals("1", JSNative.getVersionShort());
		assertEquals("1.0", JSNative.getBuildVersion());
		assertEquals("Robolectric", JSNative.getModel());
		ShadowBuild.setManufacturer("lg electronics");
		ShadowBuild.setModel("Nexus 5");
		// Each word of the manufacturer is capitalised and joined to the model with no space: "lg
		// electronics" with "Nexus 5" gives "Lg ElectronicsNexus 5".
		assertEquals("Lg ElectronicsNexus 5", JSNative.getModel());
	}

	@Test
	public void controlsReachTheEmulatorAndItsView() throws Exception {
		JSNative.gamePadPress(5);
		JSNative.pauseEmulator(1);
		JSNative.pauseEmulator(0);
		JSNative.enableSound(0);
		// A gamepad press reaches the emulator as its key state, and turning sound off logs the
		// option, then a pause.
		assertTrue(log("Emulator").endsWith("setKeyStates 5\npause\nresume\nsetOption soundEnabled=false\npause\n"));
		JSNative.resizeGame();
		JSNative.resizeGame();
		// resizeGame toggles scaling: the first call sets mode 3 and the emulator's 256x224 video
		// size, the second returns to mode 2.
		assertTrue(log("EmulatorView").endsWith("setScalingMode 3\nsetActualSize 256x224\nsetScalingMode 2\n"));
		JSNative.openGame("b", "roms/blank.smc");
		JSNative.closeGame();
		assertEquals(View.INVISIBLE, view(EmulatorView.class).getVisibility());
		JSNative.resetGame("b", "roms/blank.smc");
		// resetGame unloads b's stored ROM and shows the game view again after closeGame hid it.
		assertTrue(log("Emulator").contains("unloadROM " + DownloadHandler.instance().getGamePath("b")));
		assertEquals(View.VISIBLE, view(EmulatorView.class).getVisibility());
	}

	@Test
	public void surfaceGivesTheEmulatorTheHolderAndACentredRegion() {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((EmulatorView) view(EmulatorView.class)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGB_565, 800, 600);
			callback.surfaceDestroyed(holder);
		}
		// The 256x224 video is centred on the 800x600 surface: x = (800-256)/2 = 272, y =
		// (600-224)/2 = 188. Destroying the surface clears it.
		assertTrue(log("Emulator").endsWith("setSurface " + holder + "\nsetSurfaceRegion 272,188 256x224\nsetSurface null\n"));
	}

	@Test
	public void sdGameLoadsTheDecodedPath() throws Exception {
		String rom = sd.newFile("a+b.smc").getPath();
		// The path is given with "+" written as "_._._._", and the emulator must get it decoded
		// back to a+b.smc.
		JSNative.openGameSD("g", rom.replace("+", "_._._._"));
		assertTrue(log("Emulator").endsWith("loadROM " + rom + " loaded\nresume\n"));
		assertEquals(View.VISIBLE, view(EmulatorView.class).getVisibility());
	}

	@Test
	public void saveSlotsAreWrittenReadAndDeletedInStorage() {
		String rom = DownloadHandler.instance().getGamePath("b");
		JSNative.openGame("b", "roms/blank.smc");
		JSNative.saveGame("b", "1");
		assertEquals(1, JSNative.isSlotAvailable("b", "1"));
		JSNative.loadGame("b", "1");
		// The stub's saveState writes the loaded ROM's path into the slot file, so this log shows
		// that slot 1 of b was saved as <storage>b_1.bin while b's ROM was loaded.
		assertTrue(log("Emulator").endsWith("loadState " + DownloadHandler.instance().getFolderStorage() + "b_1.bin: " + rom + "\n"));
		JSNative.deleteSlot("b", "1");
		assertEquals(0, JSNative.isSlotAvailable("b", "1"));
	}

	@Test
	public void sdSaveSlotsLieBesideTheRom() throws Exception {
		String rom = sd.newFile("g.smc").getPath();
		JSNative.openGameSD("g", rom);
		JSNative.saveGameSD(rom, "1");
		assertEquals(1, JSNative.isSlotAvailableSD(rom, "1"));
		JSNative.loadGameSD(rom, "1");
		// SD slots go beside the ROM, named <rom name>_<slot>.ilu.
		assertTrue(log("Emulator").endsWith("loadState " + sd.getRoot() + "/g_1.ilu: " + rom + "\n"));
		JSNative.deleteSlotSD(rom, "1");
		assertEquals(0, JSNative.isSlotAvailableSD(rom, "1"));
	}
}
