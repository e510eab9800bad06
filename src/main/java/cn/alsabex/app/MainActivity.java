/*
 * The start: a WebView that shows assets/index.html and a JavaScript bridge, "Android", through
 * which the page reaches every job: books through BookParser, the offline dictionary, local models,
 * translation and word explanation (local or cloud, as the settings say), settings and reading
 * aloud. Results, errors and manager status go back to the page as receive(type, json) calls.
 */
package cn.alsabex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the managers, executor and cloud-connection map from onCreate until onDestroy. Bridge
 * methods run on the thread that calls them, which in a real WebView is not the main thread, so
 * picker and UI work is moved with runOnUiThread and slow work with the executor.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes round-trip through startActivityForResult: pick narrows the type to zip files
     * only for PICK_VOICE, and onActivityResult routes the chosen file by this code.
     */
    static final int PICK_BOOK = 1, PICK_MODEL = 2, PICK_VOICE = 3;
    /**
     * One budget for the whole cloud request, queue time included; submitAI turns it into an
     * absolute deadline and callCloud derives its timeouts from the time left.
     */
    private static final long CLOUD_TIMEOUT = 60_000L;
    private WebView web;
    private LocalModelManager models;
    private OfflineDictionary dictionary;
    private OfflineVoiceManager voices;
    private TextToSpeech system;
    private SharedPreferences settings;
    /**
     * Replaced by openBook on an executor thread and read by chapter on bridge calls; chapter
     * copies it to a local before use.
     */
    private BookParser.Book book;
    /**
     * A cached pool creates threads on demand, so book parsing, dictionary lookups, license reads
     * and several cloud calls can run at once; shutdownNow in onDestroy interrupts whatever is
     * still running.
     */
    private final ExecutorService work = Executors.newCachedThreadPool();
    /**
     * Maps each request id to a holder for its live connection. submitAI adds the entry before
     * queuing the call, so cancel(id) can find it even before a connection exists; the holder is
     * then still empty and disconnecting it does nothing.
     */
    private final Map<String, AtomicReference<HttpURLConnection>> cloud = new ConcurrentHashMap<>();

    /**
     * Settings are opened before the managers, and the bridge is added before loadUrl, so the page
     * can see "Android" from its first load.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        // Manager status listeners go through send; a status sent before web is assigned below is
        // dropped by the null check in send.
        models = new LocalModelManager(this, status -> send("modelStatus", status));
        dictionary = new OfflineDictionary(this);
        voices = new OfflineVoiceManager(this, status -> send("voiceStatus", status));
        system = new TextToSpeech(this, status -> {});
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "Android");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Open cloud connections are cut first, so threads blocked on network reads fail and finish;
     * then the pool is interrupted and each manager and the system voice are released.
     */
    @Override protected void onDestroy() {
        for (AtomicReference<HttpURLConnection> connection : cloud.values()) disconnect(connection);
        work.shutdownNow(); models.close(); dictionary.close(); voices.close(); system.shutdown();
        super.onDestroy();
    }

    /** Every message reaches the page as its own task on the main thread, in the order sent. */
    void send(String type, Object data) {
        // Strings are JSON-quoted, and any other object is inserted through String.valueOf, which
        // gives a JSON literal for JSONObject and JSONArray; for example send("speech", "Done:
        // s1") produces receive("speech","Done: s1"), and null data gives receive("speech",null).
        String script = "receive(" + JSONObject.quote(type) + "," + (data instanceof String ? JSONObject.quote((String) data) : String.valueOf(data)) + ")";
        // The hop to the UI thread and then web.post queues each script as its own task, so one
        // message is evaluated per task.
        runOnUiThread(() -> { if (web != null) web.post(() -> web.evaluateJavascript(script, null)); });
    }
    private void error(String type, String id, Object error) {
        // A Throwable gives its message, or its simple class name when the message is null, so a
        // bare NullPointerException is reported as "NullPointerException"; any other value is
        // turned into text with String.valueOf.
        String text = error instanceof Throwable ? (((Throwable) error).getMessage() == null ? error.getClass().getSimpleName() : ((Throwable) error).getMessage()) : String.valueOf(error);
        // JSONObject.put declares a checked JSONException, so failures to build the error message
        // are swallowed and the page receives nothing.
        try { send(type, new JSONObject().put("id", id).put("error", text)); } catch (Exception ignored) {}
    }
    /**
     * Opens the system document chooser for openable files; the request code chosen here comes
     * back in onActivityResult.
     */
    private void pick(int request) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(request == PICK_VOICE ? "application/zip" : "*/*"), request);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled pick, a missing intent or an intent without data all become one "picker"
        // error with an empty id.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) { error("picker", "", "No file was chosen."); return; }
        // Model and voice files go to their managers as they are; books are read on the executor
        // because reading and parsing can take a long time.
        if (request == PICK_MODEL) models.importModel(uri);
        else if (request == PICK_VOICE) voices.importPack(uri);
        else if (request == PICK_BOOK) work.execute(() -> openBook(uri));
    }

    private void openBook(Uri uri) {
        try {
            // The last path segment is the fallback name; a display name from the provider
            // replaces it, and a failing query is ignored so that only the read below can fail.
            String name = uri.getLastPathSegment();
            try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
            } catch (RuntimeException ignored) {}
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("Cannot open the chosen book");
                // The name's extension picks the parser, ignoring case, so "Sea.EPUB" goes to
                // parseEpub; a null name or any other extension is read as TXT.
                if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".epub")) book = BookParser.parseEpub(input, name);
                else {
                    ByteArrayOutputStream data = new ByteArrayOutputStream(); byte[] buffer = new byte[65536]; int read;
                    // The size check runs before each write, so up to one 64 KiB chunk past 50 MB
                    // (52,428,800 bytes) can be buffered before the next read fails.
                    while ((read = input.read(buffer)) != -1) { if (data.size() > 50 * 1024 * 1024) throw new IOException("TXT exceeds 50 MB limit"); data.write(buffer, 0, read); }
                    book = BookParser.parseTxt(data.toByteArray(), name);
                }
            }
            // The field was just set, so the title list and the first chapter come from the book
            // just parsed; the page gets "book" with the titles, then chapter 0.
            JSONArray titles = new JSONArray(); for (BookParser.Chapter chapter : book.chapters) titles.put(chapter.title);
            send("book", new JSONObject().put("title", book.title).put("chapters", titles));
            chapter(0);
        } catch (Exception exception) { error("book", "", exception); }
    }
    private void chapter(int index) throws Exception {
        // Copied to a local so that the range check and the read below see the same book even if
        // openBook replaces it meanwhile.
        BookParser.Book current = book;
        // Out-of-range or no book is reported to the page rather than thrown; with two chapters,
        // index 2 gives this error.
        if (current == null || index < 0 || index >= current.chapters.size()) { error("chapter", "", "No such chapter; open a book first."); return; }
        BookParser.Chapter chapter = current.chapters.get(index);
        send("chapter", new JSONObject().put("index", index).put("count", current.chapters.size()).put("title", chapter.title).put("text", chapter.text));
    }

    private JSONObject styleOptions() throws Exception {
        // Unset preferences default to the "faithful" style and an empty custom style.
        return new JSONObject().put("translationStyle", settings.getString("translationStyle", "faithful")).put("translationCustomStyle", settings.getString("translationCustomStyle", ""));
    }
    /** Translation (lookup false) or word explanation through the source that the settings choose. */
    private void ai(String id, String text, String context, boolean lookup) {
        String type = lookup ? "explanation" : "translation";
        try {
            // The source is read on every call and defaults to "local"; any value other than cloud
            // or local, such as "off", gives the turned-off error.
            String source = settings.getString(lookup ? "lookupSource" : "translationSource", "local");
            // Merges the page's context JSON with the style settings; malformed context throws
            // here and becomes an error of this call's type.
            JSONObject options = LocalModelManager.requestOptions(context, styleOptions());
            // Used only by the local path; an empty error string is taken as success. The cloud
            // path reports its own result from submitAI.
            LocalModelManager.Result done = (answer, error) -> { if (error.isEmpty()) { try { send(type, new JSONObject().put("id", id).put("source", source).put("text", answer)); } catch (Exception ignored) {} } else error(type, id, error); };
            if ("cloud".equals(source)) submitAI(id, text, lookup, options);
            else if ("local".equals(source)) { if (lookup) models.lookup(id, text, options, done); else models.translate(id, text, options, done); }
            else error(type, id, (lookup ? "Word explanation" : "Translation") + " is turned off in the settings.");
        } catch (Exception exception) { error(type, id, exception); }
    }

    /**
     * Empty text and a missing endpoint are rejected on the calling thread before any network work
     * starts.
     */
    private void submitAI(String id, String text, boolean lookup, JSONObject options) throws Exception {
        String type = lookup ? "explanation" : "translation";
        if (text == null || text.trim().isEmpty()) { error(type, id, "Nothing to send: the text is empty."); return; }
        // An empty model name is still sent in the body.
        String endpoint = settings.getString("cloudEndpoint", "").trim(), model = settings.getString("cloudModel", "").trim();
        if (endpoint.isEmpty()) { error(type, id, "Set the cloud AI endpoint in the settings first."); return; }
        AtomicReference<HttpURLConnection> connection = new AtomicReference<>();
        // Registered before the task is queued, so cancel(id) can reach this request while it
        // waits for a thread.
        cloud.put(id, connection);
        JSONObject body = new JSONObject().put("model", model);
        // The deadline is fixed now, so time spent waiting for a pool thread counts against the 60
        // s.
        CloudCall call = new CloudCall(this, System.currentTimeMillis() + CLOUD_TIMEOUT, lookup, body, endpoint, settings.getString("cloudKey", ""), options, text, connection, id);
        work.execute(() -> {
            try { send(type, new JSONObject().put("id", id).put("source", "cloud").put("text", call.call())); }
            catch (Exception exception) { error(type, id, exception); }
            finally { cloud.remove(id, connection); }
        });
    }

    /** The cloud call: one chat-style POST whose answer is the translation or the checked explanation JSON. */
    String callCloud(long deadline, boolean lookup, JSONObject body, String endpoint, String key, JSONObject options, String text, AtomicReference<HttpURLConnection> connection, String id) throws Exception {
        // Explanation asks for a fixed JSON shape and adds the sentence only when the context gave
        // one; translation names the chosen style and appends the custom style only when it is not
        // empty.
        String instruction = lookup
                ? "Explain the English word for a Chinese reader. Answer only with a JSON object {\"word\",\"translation\",\"usage\",\"phrases\":[{\"phrase\",\"translation\"}]}, at most two phrases." + (options.optString("sentence").isEmpty() ? "" : " The word appears in: " + options.optString("sentence"))
                : "Translate the text into Chinese in a " + options.optString("translationStyle") + " style." + (options.optString("translationCustomStyle").isEmpty() ? "" : " " + options.optString("translationCustomStyle")) + " Answer only with the translation.";
        // Adds a system message holding the instruction and a user message holding the text; this
        // changes the JSONObject passed in.
        body.put("messages", new JSONArray().put(new JSONObject().put("role", "system").put("content", instruction)).put(new JSONObject().put("role", "user").put("content", text)));
        HttpURLConnection http = (HttpURLConnection) new URL(endpoint).openConnection();
        // Published before any blocking I/O, so cancel or onDestroy can disconnect it and make the
        // pending write or read fail.
        connection.set(http);
        try {
            // The time left becomes both timeouts, with a floor of 1 ms because a timeout of 0
            // means wait without limit; after the deadline the request gets 1 ms instead of no
            // limit.
            int timeout = (int) Math.max(1, deadline - System.currentTimeMillis());
            http.setConnectTimeout(timeout); http.setReadTimeout(timeout); http.setDoOutput(true); http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8"); http.setRequestProperty("X-Request-Id", id);
            if (!key.isEmpty()) http.setRequestProperty("Authorization", "Bearer " + key);
            try (OutputStream output = http.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int code = http.getResponseCode();
            // For codes of 400 or more the body comes from the error stream, which can be null;
            // the answer is then empty.
            InputStream input = code >= 400 ? http.getErrorStream() : http.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The cap is checked before each write, so up to 1 MiB plus one 8 KiB chunk can be
            // held before the call fails.
            if (input != null) try (InputStream in = input) { byte[] buffer = new byte[8192]; int read; while ((read = in.read(buffer)) != -1) { if (data.size() > 1 << 20) throw new IOException("Cloud AI answer too large"); data.write(buffer, 0, read); } }
            String answer = data.toString("UTF-8");
            // Any code other than 200, including other 2xx codes, fails with the status and at
            // most 200 characters of the body.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("Cloud AI HTTP " + code + (answer.isEmpty() ? "" : ": " + LocalModelManager.bounded(answer, 200)));
            // A late answer is refused even when the server replied successfully.
            if (System.currentTimeMillis() > deadline) throw new IOException("Cloud AI timed out");
            // The chat-completions shape choices[0].message.content is required; a missing field
            // throws JSONException.
            String content = new JSONObject(answer).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content").trim();
            if (content.isEmpty()) throw new IOException("Cloud AI returned no text");
            // Explanations must pass validateLookup, which the tests show throws JSONException for
            // wrong shapes, so a malformed answer becomes an error rather than a result.
            return lookup ? LocalModelManager.validateLookup(content) : content;
        } finally { http.disconnect(); }
    }
    /**
     * The holder is empty until callCloud opens a connection, so it can do nothing here.
     */
    private static void disconnect(AtomicReference<HttpURLConnection> connection) { HttpURLConnection http = connection.get(); if (http != null) http.disconnect(); }

    private void speak(String id, String text, String language) {
        // A local voice is used when the voice manager wants one for this language; on failure the
        // page gets the error marked with a note, and the system voice reads the text when
        // fallback is allowed.
        if (voices.wantsLocal(language)) voices.speak(id, text, language, 1f, (tag, error) -> {
            if (error.isEmpty()) send("speech", "Done: " + tag);
            else if (voices.fallbackAllowed()) { error("speech", tag, error + " (the system voice reads instead)"); systemSpeak(tag, text, language); }
            else error("speech", tag, error);
        });
        else systemSpeak(id, text, language);
    }
    private void systemSpeak(String id, String text, String language) {
        // Only a language beginning with "zh", in any case, selects Chinese; any other value, null
        // included, selects English.
        system.setLanguage(language != null && language.toLowerCase(Locale.ROOT).startsWith("zh") ? Locale.CHINESE : Locale.ENGLISH);
        // QUEUE_FLUSH drops anything still queued, and SUCCESS means the text was queued, so
        // "System voice" is sent before reading finishes.
        if (system.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.SUCCESS) send("speech", "System voice: " + id); else error("speech", id, "The system voice could not speak.");
    }

    /** What the page calls; each call returns at once and answers through receive(). */
    final class Bridge {
        /**
         * Starting the picker is moved to the UI thread because bridge calls come on another
         * thread.
         */
        @JavascriptInterface public void openBook() { runOnUiThread(() -> pick(PICK_BOOK)); }
        /**
         * Runs on the calling thread, and failures become "chapter" errors with an empty id.
         */
        @JavascriptInterface public void chapter(int index) { try { MainActivity.this.chapter(index); } catch (Exception exception) { error("chapter", "", exception); } }
        @JavascriptInterface public void lookup(String word) {
            // A null entry becomes a "dictionary" message with the query and an error, whose
            // wording depends on whether the word was blank; a found entry is sent with its
            // related phrases added to it.
            work.execute(() -> { try { JSONObject entry = dictionary.lookup(word);
                send("dictionary", entry == null ? new JSONObject().put("query", word).put("error", word == null || word.trim().isEmpty() ? "Type a word to look up." : "No entry for \"" + word.trim() + "\" in the offline dictionary.")
                        : entry.put("phrases", dictionary.relatedPhrases(word))); } catch (Exception exception) { error("dictionary", "", exception); } });
        }
        /**
         * Read on the executor, and failures come back as "dictionaryInfo" errors.
         */
        @JavascriptInterface public void dictionaryInfo() { work.execute(() -> { try { send("dictionaryInfo", dictionary.info()); } catch (Exception exception) { error("dictionaryInfo", "", exception); } }); }
        /**
         * Answered at once, without the executor.
         */
        @JavascriptInterface public void modelStatus() { send("modelStatus", models.status()); }
        @JavascriptInterface public void downloadModel(String id) { models.download(id); }
        @JavascriptInterface public void importModel() { runOnUiThread(() -> pick(PICK_MODEL)); }
        @JavascriptInterface public void activateModel(String id) { models.activate(id); }
        @JavascriptInterface public void removeModel(String id) { models.remove(id); }
        @JavascriptInterface public void enableModel(boolean enabled) { models.setEnabled(enabled); }
        @JavascriptInterface public void cancelModel() { models.cancelWork(); }
        @JavascriptInterface public void translate(String id, String text, String context) { ai(id, text, context, false); }
        @JavascriptInterface public void explain(String id, String word, String context) { ai(id, word, context, true); }
        /**
         * Cancels both paths, since the same id may be a local or a cloud job; cutting a cloud
         * connection makes callCloud fail, and the page gets an error for that id.
         */
        @JavascriptInterface public void cancel(String id) { models.cancel(id); AtomicReference<HttpURLConnection> connection = cloud.get(id); if (connection != null) disconnect(connection); }
        @JavascriptInterface public void settings() {
            JSONObject values = new JSONObject();
            // Unset sources default to "local", the style defaults to "faithful", and every other
            // key defaults to an empty string.
            try { for (String key : new String[]{"translationSource", "lookupSource", "translationStyle", "translationCustomStyle", "cloudEndpoint", "cloudKey", "cloudModel"}) values.put(key, settings.getString(key, key.endsWith("Source") ? "local" : key.equals("translationStyle") ? "faithful" : "")); } catch (Exception ignored) {}
            send("settings", values);
        }
        @JavascriptInterface public void saveSettings(String json) {
            try { JSONObject values = new JSONObject(json); SharedPreferences.Editor editor = settings.edit();
                // Only local, cloud and off are accepted; a bad value throws before apply, so
                // nothing from that call is saved, and keys missing from the JSON keep their
                // stored values.
                for (String key : new String[]{"translationSource", "lookupSource"}) if (values.has(key)) { String value = values.getString(key); if (!value.matches("local|cloud|off")) throw new IOException(key + " must be local, cloud or off"); editor.putString(key, value); }
                // The style is stored only after LocalModelManager.translationStyle has passed it.
                if (values.has("translationStyle")) editor.putString("translationStyle", LocalModelManager.translationStyle(values.getString("translationStyle")));
                // The custom style is cut to at most 400 characters.
                if (values.has("translationCustomStyle")) editor.putString("translationCustomStyle", LocalModelManager.bounded(values.getString("translationCustomStyle"), 400));
                // Cloud values are trimmed, so {"cloudEndpoint":""} clears the endpoint and later
                // cloud calls fail with the endpoint error.
                for (String key : new String[]{"cloudEndpoint", "cloudKey", "cloudModel"}) if (values.has(key)) editor.putString(key, values.getString(key).trim());
                // The saved values are sent back at once through settings().
                editor.apply(); settings();
            } catch (Exception exception) { error("settings", "", exception); }
        }
        @JavascriptInterface public void voiceStatus() { send("voiceStatus", voices.status()); }
        @JavascriptInterface public void enableVoice(String pack) { voices.activateEmbedded(pack); }
        @JavascriptInterface public void downloadVoice(String pack) { voices.download(pack); }
        @JavascriptInterface public void importVoice() { runOnUiThread(() -> pick(PICK_VOICE)); }
        @JavascriptInterface public void selectVoice(String language, String voice) { voices.select(language, voice); }
        /**
         * A preview reports "Done" or an error, with no fall back to the system voice.
         */
        @JavascriptInterface public void previewVoice(String voice) { voices.preview(voice, (tag, error) -> { if (error.isEmpty()) send("speech", "Done: " + tag); else error("speech", tag, error); }); }
        @JavascriptInterface public void speak(String id, String text, String language) { MainActivity.this.speak(id, text, language); }
        /**
         * Both players are stopped, since either may be reading.
         */
        @JavascriptInterface public void stopSpeaking() { voices.stop(); system.stop(); }
        @JavascriptInterface public void removeVoice(String pack) { voices.remove(pack); }
        @JavascriptInterface public void cancelVoice() { voices.cancelWork(); }
        /**
         * The license is read on the executor and sent as "voiceLicense", or as an error with an
         * empty id.
         */
        @JavascriptInterface public void voiceLicense(String pack) { work.execute(() -> { try { send("voiceLicense", voices.license(pack)); } catch (Exception exception) { error("voiceLicense", "", exception); } }); }
        @JavascriptInterface public void voiceFallback(boolean allowed) { voices.setFallback(allowed); }
    }
}
