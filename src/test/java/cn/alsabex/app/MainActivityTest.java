package cn.alsabex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class) @org.robolectric.annotation.Config(shadows = AudioTrackStandIn.class)
public class MainActivityTest {
	/** Runs the main looper until the page has been sent a message that contains every part. */
	static String await(MainActivity activity, String... parts) throws Exception {
		StringBuilder seen = new StringBuilder();
		for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) { Thread.sleep(20); continue; }
			shadowOf(Looper.getMainLooper()).runOneTask();
			String last = shadowOf((android.webkit.WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getLastEvaluatedJavascript();
			if (last == null || seen.indexOf(last) >= 0) continue; seen.append(last).append('\n');
			boolean all = true; for (String part : parts) all &= last.contains(part);
			if (all) return last;
		}
		throw new AssertionError("Page was not sent " + String.join(", ", parts) + "; it got:\n" + seen);
	}
	static MainActivity.Bridge bridge(MainActivity activity) {
		return (MainActivity.Bridge) shadowOf((android.webkit.WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getJavascriptInterface("Android");
	}
	static void answerPicker(MainActivity activity, String name, byte[] data) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Uri uri = Uri.parse("content://cn.alsabex.app.test/" + name);
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test public void jobsThroughTheBridge() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get(); MainActivity.Bridge bridge = bridge(activity);
		bridge.openBook(); shadowOf(Looper.getMainLooper()).idle();
		answerPicker(activity, "story.txt", "Chapter 1\nIt was a dark night.\nChapter 2\nMorning came.".getBytes(StandardCharsets.UTF_8));
		await(activity, "\"book\"", "Chapter 2");
		bridge.chapter(1); await(activity, "Morning came");
		bridge.lookup("ran"); await(activity, "\"matchedBy\":\"form\"", "跑");
		bridge.lookup("zzzq"); await(activity, "No entry");
		bridge.modelStatus(); await(activity, "\"engineAvailable\":true", "qwen3-0.6b-q8");
		bridge.translate("t1", "", "{}"); await(activity, "\"t1\"", "error");
		HttpServer server = CloudAiStandIn.start(0);
		try {
			bridge.saveSettings("{\"translationSource\":\"cloud\",\"lookupSource\":\"cloud\",\"cloudEndpoint\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions\"}");
			bridge.translate("t2", "Good morning", "{}"); await(activity, "\"t2\"", "Good morning", "cloud");
			bridge.explain("e1", "run", "{\"sentence\":\"I run daily.\"}"); await(activity, "\"e1\"", "usage");
			bridge.saveSettings("{\"cloudEndpoint\":\"\"}"); bridge.translate("t3", "Hi", "{}"); await(activity, "\"t3\"", "endpoint");
		} finally { server.stop(0); }
		android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo(); memory.availMem = 4L << 30; memory.totalMem = 8L << 30;
		shadowOf((android.app.ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		bridge.enableVoice("aishell3-zh"); await(activity, "voiceStatus", "\"state\":\"ready\"");
		bridge.speak("s1", "你好，世界。", "zh"); await(activity, "Done: s1");
		controller.destroy();
		assertTrue(activity.isDestroyed());
	}
}
