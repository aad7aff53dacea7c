package classic.snesemu.games;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

// The start: launches the app, then makes the game scripts' calls read from standard input, one a line,
// e.g. "openGame mario http://127.0.0.1:8000/mario.smc", and the host's, e.g. "host.windowFocusChanged false".
// The app's log goes to standard output.
public class Console extends AppTest {
	@Override
	public void setUp() {
		// Set before the launch so the app's start-up log is printed too.
		ShadowLog.stream = System.out;
		super.setUp();
	}

	@Override
	public void removeStorage() {
	}

	@Test
	public void run() throws Exception {
		settle();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] words = line.trim().split("\\s+");
			// "host." words act on the activity controller; all others are static JSNative
			// methods, invoked with no target.
			Object host = words[0].startsWith("host.") ? controller : null;
			// Every overload with the name is invoked, each with its own parse of the words.
			for (Method method : (host == null ? JSNative.class : controller.getClass()).getMethods()) {
				if (!method.getName().equals(words[0].replace("host.", ""))) {
					continue;
				}
				Class<?>[] types = method.getParameterTypes();
				Object[] args = new Object[types.length];
				try {
					for (int i = 0; i < types.length; i++) {
						// Only int and boolean are parsed; a boolean is false unless the word is
						// "true". A missing word throws and is printed.
						args[i] = types[i] == int.class ? Integer.valueOf(words[i + 1]) : types[i] == boolean.class ? Boolean.valueOf(words[i + 1]) : words[i + 1];
					}
					Object result = method.invoke(host, args);
					if (method.getReturnType() != void.class && host == null) {
						System.out.println(words[0] + ": " + result);
					}
				} catch (Exception e) {
					System.out.println(words[0] + ": " + e);
				}
			}
			settle();
		}
		// Waits for downloads so input ending does not end the run mid-download.
		awaitDownloads();
	}
}
