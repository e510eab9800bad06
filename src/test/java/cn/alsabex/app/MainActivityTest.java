/*
 * Drives MainActivity end to end through its "Android" bridge under Robolectric, answering the
 * document picker with in-memory files and checking the scripts the activity evaluates on its
 * WebView. await is the shared wait: it steps the main looper and returns the first new script
 * containing every wanted part. One test walks the steps in order: books, dictionary lookups,
 * model status, cloud translation and explanation against a local CloudAiStandIn server, then
 * voice and speech. Later steps rely on earlier ones, such as the saved settings and the memory
 * info.
 */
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
		// Holds every distinct script seen so far; it both skips repeats and becomes the failure
		// report.
		StringBuilder seen = new StringBuilder();
		// Waits up to 20 seconds in all, sleeping 20 ms whenever the looper has nothing to run.
		for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) { Thread.sleep(20); continue; }
			shadowOf(Looper.getMainLooper()).runOneTask();
			String last = shadowOf((android.webkit.WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getLastEvaluatedJavascript();
			// A script already contained in the log is skipped, so each await needs a script that
			// has not been seen before.
			if (last == null || seen.indexOf(last) >= 0) continue; seen.append(last).append('\n');
			boolean all = true; for (String part : parts) all &= last.contains(part);
			if (all) return last;
		}
		throw new AssertionError("Page was not sent " + String.join(", ", parts) + "; it got:\n" + seen);
	}
	static MainActivity.Bridge bridge(MainActivity activity) {
		// The cast works because the test shares the activity's package, so it can call bridge
		// methods directly.
		return (MainActivity.Bridge) shadowOf((android.webkit.WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getJavascriptInterface("Android");
	}
	static void answerPicker(MainActivity activity, String name, byte[] data) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The URI ends in the file name, so openBook's fallback name carries the .txt or .epub
		// extension that chooses the parser.
		Uri uri = Uri.parse("content://cn.alsabex.app.test/" + name);
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test public void jobsThroughTheBridge() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get(); MainActivity.Bridge bridge = bridge(activity);
		// Idling runs the queued pick on the main looper, so the started picker intent exists
		// before answerPicker reads it.
		bridge.openBook(); shadowOf(Looper.getMainLooper()).idle();
		// Two "Chapter N" headings should give two chapters, so the "book" message must list
		// Chapter 2.
		answerPicker(activity, "story.txt", "Chapter 1\nIt was a dark night.\nChapter 2\nMorning came.".getBytes(StandardCharsets.UTF_8));
		await(activity, "\"book\"", "Chapter 2");
		bridge.chapter(1); await(activity, "Morning came");
		java.io.ByteArrayOutputStream epub = new java.io.ByteArrayOutputStream();
		// Builds the smallest EPUB the test needs: a mimetype, a container pointing to the OPF,
		// and an OPF with a title and one spine item.
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(epub)) {
			String[][] files = {{"mimetype", "application/epub+zip"},
				{"META-INF/container.xml", "<?xml version=\"1.0\"?><container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" version=\"1.0\"><rootfiles><rootfile full-path=\"OEBPS/book.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
				{"OEBPS/book.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Sea Tales</dc:title></metadata><manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>"},
				{"OEBPS/c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>The Harbour</title></head><body><h1>The Harbour</h1><p>Ships waited for the tide.</p></body></html>"}};
			for (String[] file : files) { zip.putNextEntry(new java.util.zip.ZipEntry(file[0])); zip.write(file[1].getBytes(StandardCharsets.UTF_8)); zip.closeEntry(); }
		}
		bridge.openBook(); shadowOf(Looper.getMainLooper()).idle();
		answerPicker(activity, "sea.epub", epub.toByteArray()); await(activity, "\"chapter\"", "Ships waited for the tide");
		bridge.openBook(); shadowOf(Looper.getMainLooper()).idle();
		// Bytes that are not a zip must come back as a "book" error rather than a crash.
		answerPicker(activity, "broken.epub", "not a zip".getBytes(StandardCharsets.UTF_8)); await(activity, "\"book\"", "error");
		// An inflected form is expected to match by "form" and to carry the expected Chinese
		// gloss.
		bridge.lookup("ran"); await(activity, "\"matchedBy\":\"form\"", "跑");
		bridge.lookup("zzzq"); await(activity, "No entry");
		// The status must report an available engine and list the expected model id.
		bridge.modelStatus(); await(activity, "\"engineAvailable\":true", "qwen3-0.6b-q8");
		// Settings are still at the default local source here, and empty text must still produce
		// an error for t1.
		bridge.translate("t1", "", "{}"); await(activity, "\"t1\"", "error");
		HttpServer server = CloudAiStandIn.start(0);
		try {
			// Switches both jobs to cloud and points the endpoint at the server's bound port on
			// loopback.
			bridge.saveSettings("{\"translationSource\":\"cloud\",\"lookupSource\":\"cloud\",\"cloudEndpoint\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions\"}");
			bridge.translate("t2", "Good morning", "{}"); await(activity, "\"t2\"", "Good morning", "cloud");
			bridge.explain("e1", "run", "{\"sentence\":\"I run daily.\"}"); await(activity, "\"e1\"", "usage");
			// With the endpoint cleared, submitAI refuses t3 before any network call.
			bridge.saveSettings("{\"cloudEndpoint\":\"\"}"); bridge.translate("t3", "Hi", "{}"); await(activity, "\"t3\"", "endpoint");
		} finally { server.stop(0); }
		// Sets 4 GiB available of 8 GiB total before enabling a voice.
		android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo(); memory.availMem = 4L << 30; memory.totalMem = 8L << 30;
		shadowOf((android.app.ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		bridge.enableVoice("aishell3-zh"); await(activity, "voiceStatus", "\"state\":\"ready\"");
		// Chinese text is spoken with the pack enabled above and must report completion as "Done:
		// s1".
		bridge.speak("s1", "你好，世界。", "zh"); await(activity, "Done: s1");
		// Destroying the activity exercises onDestroy's cleanup after all the jobs above.
		controller.destroy();
		assertTrue(activity.isDestroyed());
	}
}
