/*
 * The start: runs MainActivity under Robolectric and plays its page. Each typed line is a bridge
 * call and its arguments, split on " | " (for example "lookup | ran" or
 * "translate | t1 | Good morning | {}"); "pick | FILE" answers the open document picker with that
 * file. Every message that the activity sends to its page is printed. It starts the cloud AI
 * stand-in on a free loopback port and prints its endpoint for the settings.
 */
package cn.alsabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs as a Robolectric test so the activity gets an Android environment, and uses the same
 * AudioTrackStandIn shadow as MainActivityTest.
 */
@RunWith(RobolectricTestRunner.class) @org.robolectric.annotation.Config(shadows = AudioTrackStandIn.class)
public class ReaderConsole {
	/**
	 * The whole console is this one test method, which blocks on standard input and returns only
	 * when input ends.
	 */
	@Test public void run() throws Exception {
		HttpServer cloud = CloudAiStandIn.start(0);
		// availMem is set to the JVM's heap ceiling and totalMem to 8L << 30, which is
		// 8,589,934,592 bytes.
		android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo(); memory.availMem = Runtime.getRuntime().maxMemory(); memory.totalMem = 8L << 30;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// The memory info is installed after setup(), so only queries made from here on see it.
		shadowOf((android.app.ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// MainActivity passes its WebView to setContentView, so it is the first child of the
		// content view.
		WebView web = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The bridge is kept as a plain Object and reached only by reflection, so any public
		// bridge method can be called by name.
		Object bridge = shadowOf(web).getJavascriptInterface("Android");
		// Prints a complete saveSettings line whose endpoint carries the port the server actually
		// bound, ready to be pasted as input.
		System.out.println("Cloud AI stand-in: saveSettings | {\"cloudEndpoint\":\"http://127.0.0.1:" + cloud.getAddress().getPort() + "/v1/chat/completions\",\"translationSource\":\"cloud\",\"lookupSource\":\"cloud\"}");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String last = null;
		// The loop starts with an empty line, so the first pass calls nothing and only drains and
		// prints the messages sent while the activity started up.
		for (String line = ""; line != null; line = input.readLine()) {
			// Only the exact three-character separator " | " splits, so "lookup|ran" stays one
			// part and is looked up as a call named "lookup|ran".
			String[] parts = line.trim().split(" \\| ");
			try {
				if (parts[0].equals("pick")) {
					// This answers the most recent document request the activity started; it is
					// null when no picker is waiting.
					ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
					if (request == null) { System.out.println("No picker is open."); continue; }
					File file = new File(parts[1]); Uri uri = Uri.parse("content://cn.alsabex.app.console/" + file.getName());
					shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
					shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
				} else if (!parts[0].isEmpty()) {
					// Methods are matched on name and argument count only; if several match, the
					// last one returned by getMethods wins.
					Method method = null; for (Method each : bridge.getClass().getMethods()) if (each.getName().equals(parts[0]) && each.getParameterCount() == parts.length - 1) method = each;
					if (method == null) { System.out.println("No bridge call " + parts[0] + " with " + (parts.length - 1) + " arguments."); continue; }
					Object[] arguments = new Object[parts.length - 1];
					for (int index = 0; index < arguments.length; index++) { Class<?> type = method.getParameterTypes()[index];
						// Arguments become int or boolean when the parameter asks for it and stay
						// strings otherwise, so "chapter | 1" calls chapter(1), and a non-number
						// throws NumberFormatException, which is printed below.
						arguments[index] = type == int.class ? Integer.valueOf(parts[index + 1]) : type == boolean.class ? Boolean.valueOf(parts[index + 1]) : parts[index + 1]; }
					// An exception thrown inside the bridge method reaches the catch wrapped in an
					// InvocationTargetException.
					method.invoke(bridge, arguments);
				}
			} catch (Exception error) { System.out.println("Error: " + error); }
			// Runs main-looper tasks until 3 seconds pass without a new script, and each new
			// script restarts that window, so a slow cloud answer is still shown as long as each
			// reply comes within 3 seconds of the previous one.
			for (long quiet = System.currentTimeMillis() + 3000; System.currentTimeMillis() < quiet; ) {
				if (shadowOf(Looper.getMainLooper()).isIdle()) { Thread.sleep(20); continue; }
				shadowOf(Looper.getMainLooper()).runOneTask();
				String script = shadowOf(web).getLastEvaluatedJavascript();
				// Only the latest evaluated script is visible, and one identical to the previous
				// script is not printed again.
				if (script != null && !script.equals(last)) { System.out.println(script); last = script; quiet = System.currentTimeMillis() + 3000; }
			}
			System.out.println("> ");
		}
		// The activity is destroyed before the server stops, so any cloud connections still open
		// are cut by onDestroy first.
		controller.destroy(); cloud.stop(0);
	}
}
