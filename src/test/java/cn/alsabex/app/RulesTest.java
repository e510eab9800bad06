/*
 * Checks the rules that need no activity, one area per test: TXT and EPUB parsing, dictionary
 * match kinds, request options and explanation JSON checks, download range and address checks, and
 * the voice lexicon. Each test builds its own inputs and calls the static helpers or small objects
 * directly.
 */
package cn.alsabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test public void bookParserRejectsBinaryAndSplitsChapters() throws Exception {
		// Two "Chapter N" headings must give exactly two chapters.
		assertEquals(2, BookParser.parseTxt("Chapter 1\nA.\nChapter 2\nB.".getBytes(StandardCharsets.UTF_8), "a.txt").chapters.size());
		// Input containing a zero byte must be refused with an IOException whose message mentions
		// "Binary".
		try { BookParser.parseTxt(new byte[]{1, 0, 2}, "x.txt"); fail(); } catch (java.io.IOException expected) { assertTrue(expected.getMessage().contains("Binary")); }
		// Any exception is accepted for a non-zip EPUB.
		try { BookParser.parseEpub(new java.io.ByteArrayInputStream("not a zip".getBytes(StandardCharsets.UTF_8)), "x.epub"); fail(); } catch (Exception expected) {}
	}
	@Test public void dictionaryMatchKinds() {
		OfflineDictionary dictionary = new OfflineDictionary(RuntimeEnvironment.getApplication());
		// The three lookups show three kinds of match: the word itself, a "lookup" match and a
		// "heuristic" match.
		assertEquals("exact", dictionary.lookup("run").optString("matchedBy"));
		assertEquals("lookup", dictionary.lookup("london").optString("matchedBy"));
		assertEquals("heuristic", dictionary.lookup("carries").optString("matchedBy"));
		assertTrue(dictionary.lookup("colour").optString("translation").contains("颜色"));
		assertTrue(dictionary.lookup("children").optString("translation").contains("孩子"));
		assertTrue(dictionary.relatedPhrases("run").toString().contains("run out"));
		// A blank query returns null rather than an entry.
		assertEquals(null, dictionary.lookup("  "));
		assertFalse(OfflineDictionary.safeCaseFallback("us", "US"));
		dictionary.close();
	}
	@Test public void requestOptionsAndLookupValidation() throws Exception {
		// A "poetic" style from the settings is expected to come back as "faithful", while the
		// context's sentence is kept.
		JSONObject options = LocalModelManager.requestOptions("{\"sentence\":\"I run.\"}", new JSONObject().put("translationStyle", "poetic"));
		assertEquals("faithful", options.getString("translationStyle"));
		assertEquals("I run.", options.getString("sentence"));
		// A non-string style in the context must throw JSONException, even with null style
		// options.
		try { LocalModelManager.requestOptions("{\"translationStyle\":3}", null); fail(); } catch (org.json.JSONException expected) {}
		assertTrue(LocalModelManager.validateLookup("{\"translation\":\"跑\",\"usage\":\"u\",\"phrases\":[]}").contains("跑"));
		// Rejected in turn: a top-level array, an object without phrases, and an object with a
		// duplicate key.
		for (String bad : new String[]{"[1]", "{\"translation\":\"a\",\"usage\":\"u\"}", "{\"translation\":\"a\",\"translation\":\"b\",\"usage\":\"u\",\"phrases\":[]}"})
			try { LocalModelManager.validateLookup(bad); fail(bad); } catch (org.json.JSONException expected) {}
	}
	@Test public void transferRules() throws Exception {
		// The range must end at total minus one: 1000-4999/5000 passes and 1000-4998/5000 fails.
		assertTrue(ModelTransfer.range("bytes 1000-4999/5000", 1000, 5000));
		assertFalse(ModelTransfer.range("bytes 1000-4998/5000", 1000, 5000));
		// Plain http, a loopback address, localhost and a non-default port are each refused.
		for (String bad : new String[]{"http://example.org/a", "https://127.0.0.1/a", "https://localhost/a", "https://example.org:8443/a"})
			try { ModelTransfer.https(bad); fail(bad); } catch (java.io.IOException expected) {}
	}
	@Test public void voiceLexiconRefusesUnknownWords() throws Exception {
		java.io.File folder = java.nio.file.Files.createTempDirectory("lexicon").toFile();
		java.nio.file.Files.writeString(new java.io.File(folder, "tokens.txt").toPath(), "h 0\ni 1\n");
		// The lexicon's "bad" spells itself with token x, which tokens.txt does not list.
		java.nio.file.Files.writeString(new java.io.File(folder, "lexicon.txt").toPath(), "hi h i\nbad x\n");
		VoiceLexicon lexicon = new VoiceLexicon(folder, false);
		assertEquals("Hi!", lexicon.prepare("Hi!"));
		// Curly quotes are expected to become straight apostrophes, with the other characters
		// kept.
		assertEquals("'Hi' ' hi", lexicon.prepare("\u2018Hi\u2019 \u2019 hi"));
		// A word whose token is missing and a Chinese character must each throw IOException.
		for (String bad : new String[]{"bad", "hi 你"}) try { lexicon.prepare(bad); fail(bad); } catch (java.io.IOException expected) {}
	}
}
