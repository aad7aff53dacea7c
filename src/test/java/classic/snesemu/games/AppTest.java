package classic.snesemu.games;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.valranex.download.DownloadHandler;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

// The app as the host starts it, for the tests and for Console.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Static so a test can set the stub's purchaseScreen before the app asks for a buy intent.
	 */
	public static InAppBillingService store;
	public ActivityController<GameActivity> controller;
	public GameActivity activity;

	// The host creates GameActivity, with the Play billing stand-in as the device's billing service.
	public static ActivityController<GameActivity> launch() {
		// A new store at each launch, so a purchaseScreen set by one test does not reach the next.
		store = new InAppBillingService();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Binding to Play's billing intent now hands the app this in-process store.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
		// The app follows window focus, so it is given focus as a device would.
		return Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true);
	}

	// Runs what the app posted to the main looper, from its background work too, until that settles.
	public static void settle() throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		do {
			looper.runToEndOfTasks();
			// The sleep lets background threads post their work. The loop ends only once no task
			// is left scheduled.
			Thread.sleep(200);
		} while (!looper.getNextScheduledTaskTime().isZero());
	}

	public static void awaitDownloads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("DownloadManagerPro")) {
				// Only threads alive at this snapshot are joined; a download started later is not
				// awaited.
				thread.join();
			}
		}
	}

	public static String log(String tag) {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	// What the game's scripts received.
	public static String scripts() {
		return log("Cocos2dxJS");
	}

	// The decoded argument of each call of that function that the scripts received.
	public static List<String> calls(String function) throws Exception {
		List<String> arguments = new ArrayList<String>();
		for (String script : scripts().split("\n")) {
			if (script.startsWith(function + "(\"")) {
				// Cuts `name("` in front and `");` behind. For `f("m");` the argument is "m", then
				// URL-decoded.
				arguments.add(URLDecoder.decode(script.substring(function.length() + 2, script.length() - 3), "UTF-8"));
			}
		}
		return arguments;
	}

	@Before
	public void setUp() {
		controller = launch();
		activity = controller.get();
	}

	@After
	public void removeStorage() {
		File storage = new File(DownloadHandler.instance().getFolderStorage());
		for (File file : storage.listFiles()) {
			file.delete();
		}
		storage.delete();
	}
}
