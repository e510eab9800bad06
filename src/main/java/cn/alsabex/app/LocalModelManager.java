package cn.alsabex.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class LocalModelManager implements AutoCloseable {
    public interface Listener { void changed(JSONObject status); }
    public interface Result { void done(String translation, String error); }
    private static final long MARGIN = 64L * 1024 * 1024;
    private static final Map<String, Pinned> PINNED = new HashMap<>();
    private static final class Pinned {
        final String family; final long bytes; final String sha;
        Pinned(String family, long bytes, String sha) { this.family = family; this.bytes = bytes; this.sha = sha; }
    }
    static {
        // Only these exact id/family/size/hash combinations are accepted from the catalog.
        PINNED.put("qwen3-0.6b-q8", new Pinned("qwen3", 639446688L, "9465e63a22add5354d9bb4b99e90117043c7124007664907259bd16d043bb031"));
        PINNED.put("qwen3-1.7b-q8", new Pinned("qwen3", 1834426016L, "061b54daade076b5d3362dac252678d17da8c68f07560be70818cace6590cb1a"));
        PINNED.put("hy-mt15-1.8b-q4", new Pinned("hunyuan-dense", 1133080512L, "4383ac0c3c8e476de98ff979c2a3f069f8c4fb385e7860cf2d28da896cc477c7"));
        PINNED.put("hy-mt15-7b-q4", new Pinned("hunyuan-7b", 4624649312L, "fc87637e4dd29547811a28170770c2ac17725fb7690b7c4aafa4f463c3e77568"));
    }
    static boolean pinned(String id, String family, long bytes, String sha) {
        Pinned p = PINNED.get(id);
        return p != null && p.family.equals(family) && p.bytes == bytes && p.sha.equals(sha);
    }
    private final Context context;
    private final Listener listener;
    private final SharedPreferences prefs;
    private final File root;
    private final Object lock = new Object();
    private final Object engineLock = new Object();
    private final LinkedHashMap<String, Model> models = new LinkedHashMap<>();
    private final ConcurrentHashMap<String, Request> requests = new ConcurrentHashMap<>();
    private final ExecutorService transfers = Executors.newSingleThreadExecutor(r -> new Thread(r, "local-model-files"));
    private final ThreadPoolExecutor inference = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(8), r -> new Thread(r, "local-model-inference"), new ThreadPoolExecutor.AbortPolicy());
    private volatile Work work;
    private volatile Model selected;
    private volatile boolean ready;
    private volatile boolean enabled;
    private volatile boolean demand;
    private volatile boolean closed;
    private final AtomicBoolean removalQueued = new AtomicBoolean();
    private volatile long epoch;
    private volatile Request activeRequest;
    private String state = "idle";
    private String message = "Choose a supported model; downloads require consent.";
    private String operationId = "";
    private long downloaded;
    private long total;
    private long lastProgress;
    private int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
    private int contextTokens = 1024;
    private String catalogError = "";

    public LocalModelManager(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        prefs = this.context.getSharedPreferences("local-models-v1", Context.MODE_PRIVATE);
        root = new File(this.context.getNoBackupFilesDir(), "local-models");
        try {
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create private model folder");
            try (InputStream source = this.context.getAssets().open("models/catalog.json")) {
                ByteArrayOutputStream data = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int count;
                while ((count = source.read(buffer)) != -1) {
                    if (data.size() + count > 48 * 1024) throw new IOException("Catalog too large");
                    data.write(buffer, 0, count);
                }
                JSONObject catalog = new JSONObject(data.toString("UTF-8")); if (catalog.getInt("schemaVersion") != 1) throw new IOException("Unsupported model catalog version");
                JSONArray values = catalog.getJSONArray("models");
                for (int index = 0; index < values.length(); index++) {
                    Model model = new Model(values.getJSONObject(index));
                    if (models.put(model.id, model) != null) throw new IOException("Duplicate catalog entry");
                    File file = file(model); model.installed = file.isFile() && file.length() == model.bytes;
                }
            }
        } catch (Exception exception) { catalogError = detail(exception); state = "error"; message = catalogError; models.clear(); }
        transfers.execute(() -> {
            try {
                Files.deleteIfExists(child("import.part").toPath());
                for (Model model : models.values()) { File stale = part(model); if (stale.exists() && stale.length() > model.bytes) Files.deleteIfExists(stale.toPath()); }
            } catch (IOException exception) { update("error", "Private model staging cleanup failed: " + detail(exception)); }
        });
        String id = prefs.getString("selected", ""); demand = prefs.getBoolean("demand", prefs.getBoolean("enabled", false)); selected = models.get(id);
        if (selected != null && !selected.installed) { state = "error"; message = "已选择的模型文件在私有目录中缺失或不完整；请重新导入同一固定版本以恢复，不会删除其他数据。"; }
        if (shouldRestoreSelected(id, selected != null)) activate(id, true);
    }
    static boolean shouldRestoreSelected(String id, boolean exists) { return exists && id != null && !id.isEmpty(); }
    static boolean restoreEnabled(boolean userDisabled, boolean demand, boolean restoring) {
        // A startup restore only re-enables the model when it was requested before.
        return !userDisabled && (!restoring || demand);
    }
    private File child(String name) throws IOException {
        File file = new File(root, name).getCanonicalFile();
        if (!file.getParentFile().equals(root.getCanonicalFile()) || !name.matches("[a-zA-Z0-9._-]+")) throw new IOException("Unsafe private model path");
        return file;
    }
    private File file(Model model) throws IOException { return child(model.sha + ".gguf"); }
    private File part(Model model) throws IOException { return child(model.id + ".part"); }
    private static String detail(Throwable error) { if (error instanceof OutOfMemoryError) return "Not enough memory for local model; use a smaller model or close other apps."; String text = error.getMessage(); return text == null || text.isEmpty() ? error.getClass().getSimpleName() : text; }
    private long[] memory() { ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo(); ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); if (manager != null) manager.getMemoryInfo(info); return new long[]{info.totalMem, info.availMem}; }
    private boolean engineAvailable() { try { return android.os.Process.is64Bit() && LocalLlm.available(); } catch (LinkageError unsupported) { return false; } }
    private String engineError() {
        if (!android.os.Process.is64Bit()) return "Local models require a supported 64-bit native engine/ABI.";
        try { return LocalLlm.available() ? "" : LocalLlm.availabilityError(); } catch (LinkageError unsupported) { return detail(unsupported); }
    }

    public JSONObject status() {
        JSONObject status = new JSONObject(); long[] memory = memory();
        synchronized (lock) {
            try {
                status.put("engineAvailable", engineAvailable()); status.put("engineError", engineError()); status.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown");
                status.put("totalRamBytes", memory[0]); status.put("availableRamBytes", memory[1]); status.put("freeDiskBytes", root.getUsableSpace());
                String recommended = "";
                for (Model model : models.values()) if (memory[1] >= model.minRam && (recommended.isEmpty() || model.bytes < models.get(recommended).bytes)) recommended = model.id;
                status.put("recommendedId", recommended); status.put("state", state); Model current = selected; Model active = models.get(operationId); if (active == null) active = current;
                status.put("modelId", active == null ? "" : active.id); status.put("modelName", active == null ? "" : active.name); status.put("selectedId", current == null ? "" : current.id);
                status.put("downloadedBytes", downloaded); status.put("totalBytes", total); status.put("message", message); status.put("ready", ready); status.put("busy", work != null); status.put("enabled", enabled && ready);
                status.put("threads", threads); status.put("contextTokens", contextTokens);
                JSONArray values = new JSONArray(); for (Model model : models.values()) { JSONObject value = new JSONObject(model.metadata.toString()); value.put("downloaded", model.installed); value.put("selected", model == current); values.put(value); }
                status.put("models", values); status.put("strictCatalog", true);
            } catch (JSONException ignored) {}
        }
        return status;
    }
    private void emit() { synchronized (lock) { if (!closed && listener != null) try { listener.changed(status()); } catch (RuntimeException ignored) {} } }
    private void update(String nextState, String text) { synchronized (lock) { state = nextState; message = text; } emit(); }
    private Model model(String id) { return models.get(id); }

    private void start(String id, String nextState, Task task) {
        Work next;
        synchronized (lock) {
            if (closed) return;
            if (work != null) { message = "Another model operation is running; cancel it first."; next = null; }
            else { next = new Work(); work = next; operationId = id == null ? "" : id; state = nextState; message = "Preparing local model"; downloaded = 0; total = 0; }
        }
        emit(); if (next == null) return; final Work current = next;
        try { transfers.execute(() -> { try { current.check(); task.run(current); } catch (Throwable error) {
                boolean cancelled = current.cancelled.get() || error instanceof ModelTransfer.Cancelled;
                update(cancelled ? "cancelled" : "error", cancelled ? "Model operation cancelled; partial download can resume." : detail(error));
            } finally { synchronized (lock) { if (work == current) work = null; } emit(); } }); }
        catch (RejectedExecutionException refused) { synchronized (lock) { if (work == current) work = null; } }
    }

    private interface Task { void run(Work work) throws Exception; }
    private final class Work implements ModelTransfer.Control {
        final AtomicBoolean cancelled = new AtomicBoolean(); volatile HttpURLConnection connection;
        public void check() throws IOException { if (closed || cancelled.get() || Thread.currentThread().isInterrupted()) throw new ModelTransfer.Cancelled(); }
        public void progress(long bytes, long expected) { long now = SystemClock.elapsedRealtime(); synchronized (lock) { downloaded = bytes; total = expected; if (now - lastProgress < 250) return; lastProgress = now; } emit(); }
        public void connection(HttpURLConnection value) { connection = value; if (cancelled.get() && value != null) value.disconnect(); }
        void cancel() { cancelled.set(true); HttpURLConnection active = connection; if (active != null) active.disconnect(); }
    }
    private void resources(Model model, long additionalDiskBytes) throws IOException {
        if (model == null) throw new IOException("Unknown model; only the strict pinned model catalog is supported.");
        if (!engineAvailable()) throw new IOException(engineError()); long[] memory = memory();
        if ((additionalDiskBytes != 0 || model != selected || !ready) && memory[1] < model.minRam) throw new IOException("Insufficient available RAM for " + model.name + ". Close other apps or choose a smaller model.");
        if (additionalDiskBytes > 0 && root.getUsableSpace() < additionalDiskBytes + MARGIN) throw new IOException("Not enough private disk space for model plus safety margin.");
    }

    public void download(String id) { start(id, "downloading", work -> {
        Model model = model(id); if (model == null) { resources(null, 0); return; } File partial = part(model);
        long consumed = partial.exists() ? partial.length() : 0; resources(model, Math.max(0, model.bytes - Math.min(consumed, model.bytes)));
        if (consumed > model.bytes) ModelTransfer.truncate(partial); IOException last = null; boolean finished = false;
        for (String url : model.urls) { work.check(); update("downloading", "Downloading " + model.name + "; model bytes only, never book text."); try { ModelTransfer.download(url, partial, model.bytes, work); finished = true; break; } catch (IOException error) { last = error; work.check(); } }
        if (!finished) throw last; verify(model, partial, work); install(model, partial, work); testAndSelect(model, work, false);
    }); }

    public void importModel(Uri uri) { start("", "verifying", work -> {
        if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())) throw new IOException("Choose a model using the Android document picker (content URI).");
        File staging = child("import.part"); try {
            if (!engineAvailable()) throw new IOException(engineError()); long maximumBytes = 0; for (Model model : models.values()) maximumBytes = Math.max(maximumBytes, model.bytes); if (maximumBytes == 0) throw new IOException("No supported catalog models available");
            Model lowestCandidate = null;
            for (Model current : models.values()) if (lowestCandidate == null || current.minRam < lowestCandidate.minRam) lowestCandidate = current;
            resources(lowestCandidate, 0);
            // The provider-reported size is only a pre-check; the copied bytes are matched and hashed afterwards.
            long advertised = -1;
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) advertised = cursor.getLong(0);
            } catch (RuntimeException ignored) {}
            if (advertised > maximumBytes) throw new IOException("Selected model exceeds the strict catalog size limit");
            if (advertised >= 0) {
                Model sizeCandidate = null; for (Model current : models.values()) if (current.bytes == advertised) sizeCandidate = current;
                if (sizeCandidate == null) throw new IOException("Unsupported custom GGUF: size does not match the strict pinned model catalog.");
                resources(sizeCandidate, advertised);
            }
            if (root.getUsableSpace() < MARGIN + 64 * 1024) throw new IOException("Insufficient private disk space");
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("Cannot open selected model");
                try (FileOutputStream output = new FileOutputStream(staging)) {
                    ModelTransfer.copy(input, output, 0, maximumBytes, new ModelTransfer.Control() { public void check() throws IOException { work.check(); if (root.getUsableSpace() < MARGIN) throw new IOException("Private disk is full"); } public void progress(long bytes, long expected) { work.progress(bytes, expected); } public void connection(HttpURLConnection value) {} });
                    output.getFD().sync();
                }
            }
            Model matched = null; for (Model current : models.values()) if (staging.length() == current.bytes) { matched = current; break; } if (matched == null) throw new IOException("Unsupported custom GGUF: imports must exactly match a strict pinned catalog model.");
            synchronized (lock) { operationId = matched.id; } resources(matched, 0); verify(matched, staging, work); install(matched, staging, work); testAndSelect(matched, work, false);
        } finally { Files.deleteIfExists(staging.toPath()); }
    }); }

    private void verify(Model model, File file, Work work) throws IOException {
        work.check(); update("verifying", "Checking exact GGUF byte count and pinned SHA-256 for " + model.name);
        try { if (!ModelTransfer.hash(file, model.bytes, work).equals(model.sha)) throw new IOException("Pinned SHA-256 mismatch; this is not the supported catalog model."); }
        catch (IOException error) { if (!work.cancelled.get() && !closed && !file.equals(file(model))) Files.deleteIfExists(file.toPath()); throw error; }
        work.check();
    }
    private void install(Model model, File source, Work work) throws IOException {
        work.check(); File target = file(model);
        if (target.exists()) { try { verify(model, target, work); Files.deleteIfExists(source.toPath()); model.installed = true; return; }
            catch (IOException existingInvalid) { work.check(); if (model == selected && ready) throw new IOException("Selected model changed on disk; refusing replacement while loaded"); } }
        work.check(); // Replace an invalid existing file.
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); model.installed = true;
    }
    public void activate(String id) { activate(id, false); }
    private void activate(String id, boolean restore) { start(id, "verifying", work -> { Model model = model(id); if (model == null) throw new IOException("Unknown model; only the strict pinned model catalog is supported."); if (!model.installed || !file(model).isFile()) throw new IOException("Download or import this pinned model completely before activation."); resources(model, 0); verify(model, file(model), work); testAndSelect(model, work, restore); }); }
    private void invalidate() { synchronized (lock) { epoch++; for (Request request : requests.values()) request.cancelled = true; requests.clear(); inference.getQueue().clear(); try { LocalLlm.cancel(); } catch (LinkageError ignored) {} } }

    private void testAndSelect(Model candidate, Work work, boolean startup) throws Exception {
        resources(candidate, 0); work.check(); invalidate(); update("testing", "正在离线运行本机自检（不代表翻译质量评分）。"); synchronized (engineLock) {
            work.check(); Model previous = selected; int previousThreads = threads; int previousContext = contextTokens;
            // Devices with at least 3 GiB of available RAM get the larger context.
            long[] memory = memory(); int testContext = memory[1] >= 3L * 1024 * 1024 * 1024 ? 2048 : 1024;
            boolean wasReady = ready; boolean wasEnabled = enabled; synchronized (lock) { ready = false; enabled = false; } emit();
            try { LocalLlm.unload(); String probe = LocalLlm.generate(file(candidate).getAbsolutePath(), candidate.family, "Hello.", threads, testContext); work.check();
                if (probe == null || probe.trim().isEmpty()) throw new IOException("Local engine self-test returned no text."); synchronized (lock) { work.check(); selected = candidate; ready = true; contextTokens = testContext; enabled = restoreEnabled(prefs.getBoolean("userDisabled", false), prefs.getBoolean("enabled", false) || demand, startup); prefs.edit().putString("selected", candidate.id).remove("selectedWord").putBoolean("enabled", enabled).apply(); state = "ready"; message = enabled ? "本地模型已校验，可离线使用。" : "模型已校验并保留；当前翻译来源不使用本机模型。"; downloaded = candidate.bytes; total = candidate.bytes; }
            } catch (Throwable error) { try { LocalLlm.unload(); } catch (Throwable ignored) {}
                synchronized (lock) { selected = previous; ready = wasReady && !closed; enabled = wasEnabled && !closed && !prefs.getBoolean("userDisabled", false); threads = previousThreads; contextTokens = previousContext; }
                if (error instanceof Exception) throw (Exception) error; if (error instanceof Error) throw (Error) error; }
        } emit();
    }

    public void remove(String id) {
        if (closed) return; if (model(id) == null) { update("error", "Unknown catalog model; nothing was removed."); return; }
        if (work != null) {
            synchronized (lock) { if (!id.equals(operationId)) { message = "Another model operation is running; cancel or finish it before removing a different model."; emit(); return; } }
            if (!removalQueued.compareAndSet(false, true)) return; cancelWork();
            try { transfers.execute(() -> { removalQueued.set(false); if (!closed) remove(id); }); } catch (RejectedExecutionException ignored) { removalQueued.set(false); } return;
        }
        start(id, "verifying", work -> { Model model = model(id); if (model == null) throw new IOException("Unknown catalog model"); boolean removingSelected = model == selected; if (removingSelected) invalidate();
            synchronized (engineLock) { work.check(); if (removingSelected) { LocalLlm.unload(); synchronized (lock) { selected = null; ready = false; enabled = false; prefs.edit().remove("selected").remove("selectedWord").putBoolean("enabled", false).apply(); } }
                Files.deleteIfExists(file(model).toPath()); Files.deleteIfExists(part(model).toPath()); model.installed = false; }
            update(ready ? "ready" : "idle", "Model removed from private storage; your source document was not changed."); });
    }
    public void setEnabled(boolean value) { if (closed) return; if (!value) { synchronized (lock) { demand = false; enabled = false; prefs.edit().putBoolean("userDisabled", true).putBoolean("enabled", false).putBoolean("demand", false).apply(); } invalidate(); try { inference.execute(() -> { synchronized (engineLock) { if (!enabled) try { LocalLlm.unload(); } catch (Throwable ignored) {} } }); } catch (RejectedExecutionException ignored) {} }
        else { synchronized (lock) { demand = true; prefs.edit().putBoolean("userDisabled", false).putBoolean("demand", true).putBoolean("enabled", ready).apply(); enabled = ready && !prefs.getBoolean("userDisabled", false); if (!ready) message = "模型文件已保留；本机自检完成后才会启用，无需重新下载。"; } } emit(); }

    static String bounded(String value, int limit) { if (value == null) return ""; int end = Math.min(value.length(), limit); if (end > 0 && Character.isHighSurrogate(value.charAt(end - 1))) end--; return value.substring(0, end); }
    static String translationStyle(String requested) { return "concise".equals(requested) || "literary".equals(requested) || "literal".equals(requested) ? requested : "faithful"; }

    static JSONObject requestOptions(String context, JSONObject options) throws JSONException {
        if (context != null && !context.trim().isEmpty() && context.length() > 16384) throw new JSONException("Request context too large");
        JSONObject raw = context == null || context.trim().isEmpty() ? new JSONObject() : new JSONObject(context);
        JSONObject result = new JSONObject();
        for (String key : new String[]{"translationStyle", "translationCustomStyle"}) { Object value = raw.has(key) ? raw.opt(key) : options == null ? null : options.opt(key); if (value != null && value != JSONObject.NULL && !(value instanceof String)) throw new JSONException("Invalid style option");
            result.put(key, key.equals("translationStyle") ? translationStyle(value instanceof String ? (String) value : "") : bounded(value instanceof String ? (String) value : "", 400)); }
        Object sentence = raw.opt("sentence"); if (sentence != null && sentence != JSONObject.NULL && !(sentence instanceof String)) throw new JSONException("Invalid sentence context"); result.put("sentence", bounded(sentence instanceof String ? (String) sentence : "", 400)); return result;
    }

    public void translate(String id, String text, Result callback) { translate(id, text, new JSONObject(), callback); }
    public void translate(String id, String text, JSONObject options, Result callback) { enqueue(id, text, "translate", options, callback); }
    public void lookup(String id, String word, JSONObject options, Result callback) { enqueue(id, word, "lookup", options, callback); }

    private static String field(JSONObject object, String name, int limit, boolean required) throws JSONException {
        Object value = object.opt(name); if (value == null && !required) return ""; if (!(value instanceof String) || value.toString().length() > limit || (required && ((String) value).trim().isEmpty())) throw new JSONException("Invalid AI lookup field: " + name);
        String text = ((String) value).trim();
        for (int index = 0; index < text.length(); index++) {
            char code = text.charAt(index);
            if (Character.isHighSurrogate(code)) {
                if (index + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(index + 1))) throw new JSONException("Invalid AI Unicode");
                index++;
            } else if (Character.isLowSurrogate(code)) throw new JSONException("Invalid AI Unicode");
        }
        if (text.indexOf('\u0000') >= 0 || text.contains("<|") || text.contains("<think") || text.contains("```")) throw new JSONException("Invalid AI lookup markup");
        return text;
    }
    static String validateLookup(String text) throws JSONException {
        if (text == null || text.length() > 4096) throw new JSONException("AI lookup output too large"); String trimmed = text.trim(); if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) throw new JSONException("AI lookup must be a plain JSON object"); new StrictJson(text).check(); JSONTokener tokener = new JSONTokener(trimmed); Object value = tokener.nextValue(); if (!(value instanceof JSONObject) || tokener.nextClean() != '\0') throw new JSONException("Invalid AI lookup JSON"); JSONObject object = (JSONObject) value;
        JSONObject checked = new JSONObject(); checked.put("translation", field(object, "translation", 160, true)); checked.put("usage", field(object, "usage", 240, true)); Object phrasesValue = object.opt("phrases"); if (!(phrasesValue instanceof JSONArray)) throw new JSONException("AI lookup phrases must be an array"); JSONArray phrases = (JSONArray) phrasesValue; JSONArray phraseValues = new JSONArray(); if (phrases.length() > 2) throw new JSONException("AI lookup has too many phrases");
        for (int index = 0; index < phrases.length(); index++) { JSONObject phrase = phrases.optJSONObject(index); if (phrase == null) throw new JSONException("Invalid AI lookup phrase"); phraseValues.put(new JSONObject().put("phrase", field(phrase, "phrase", 100, true)).put("translation", field(phrase, "translation", 160, true))); }
        checked.put("phrases", phraseValues);
        if (object.has("example") || object.has("exampleTranslation")) { checked.put("example", field(object, "example", 200, true)); checked.put("exampleTranslation", field(object, "exampleTranslation", 200, true)); }
        for (String key : new String[]{"word", "lemma", "phonetic"}) if (object.has(key)) checked.put(key, field(object, key, 100, false));
        return checked.toString();
    }
    private static final class StrictJson {
        final String text; int at;
        StrictJson(String text) { this.text = text; }
        void bad() throws JSONException { throw new JSONException("Invalid strict AI JSON"); }
        void whitespace() { while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++; }
        char peek() { whitespace(); return at < text.length() ? text.charAt(at) : 0; }
        void expect(char value) throws JSONException { if (peek() != value) bad(); at++; }
        String string() throws JSONException {
            whitespace(); int start = at; expect('"'); boolean closed = false;
            while (at < text.length()) { char value = text.charAt(at++); if (value == '"') { closed = true; break; } if (value < 0x20) bad();
                if (value == '\\') { if (at >= text.length()) bad(); char escape = text.charAt(at++); if (escape == 'u') for (int index = 0; index < 4; index++) { if (at >= text.length() || Character.digit(text.charAt(at++), 16) < 0) bad(); } else if ("\"\\/bfnrt".indexOf(escape) < 0) bad(); } }
            if (!closed) bad(); return (String) new JSONTokener(text.substring(start, at)).nextValue();
        }
        void value(int depth) throws JSONException {
            if (depth > 8) bad(); char value = peek();
            if (value == '"') string();
            else if (value == '{') { at++; HashSet<String> names = new HashSet<>(); if (peek() == '}') { at++; return; } while (true) { if (peek() != '"') bad(); if (!names.add(string())) bad(); expect(':'); value(depth + 1); value = peek(); if (value == '}') { at++; return; } expect(','); } }
            else if (value == '[') { at++; if (peek() == ']') { at++; return; } while (true) { value(depth + 1); value = peek(); if (value == ']') { at++; return; } expect(','); } }
            else { int start = at; while (at < text.length() && ",]} \t\r\n".indexOf(text.charAt(at)) < 0) at++; String literal = text.substring(start, at); if (!literal.equals("true") && !literal.equals("false") && !literal.equals("null") && !literal.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) bad(); }
        }
        void check() throws JSONException { value(0); whitespace(); if (at != text.length()) bad(); }
    }
    private void enqueue(String id, String text, String task, JSONObject options, Result callback) {
        int limit = "lookup".equals(task) ? 100 : 16000;
        if (callback == null || closed) return; if (id == null || id.isEmpty() || id.length() > 128 || text == null || text.trim().isEmpty() || text.length() > limit) { result(callback, "", "Local task requires a valid id and 1–" + limit + " Java characters."); return; }
        Request request; synchronized (lock) { if (!ready || !enabled || work != null) { result(callback, "", "Local model is not enabled and ready, or a model operation is running."); return; }
            request = new Request(id, text, task, options == null ? new JSONObject() : options, callback, epoch); if (requests.putIfAbsent(id, request) != null) { result(callback, "", "Duplicate local request id."); return; } }
        try { inference.execute(() -> runRequest(request)); } catch (RejectedExecutionException full) { requests.remove(id, request); result(callback, "", "Local translation queue is full; try again later."); }
    }
    private boolean valid(Request request) { return !closed && !request.cancelled && request.epoch == epoch && ready && enabled; }
    private void runRequest(Request request) {
        String translation = ""; String error = "";
        try {
            synchronized (engineLock) {
                Model activeModel = selected;
                // Hunyuan-family models only serve translation, not word lookup.
                if (activeModel != null && "lookup".equals(request.task) && activeModel.family.startsWith("hunyuan")) {
                    throw new IOException("当前本机模型是翻译专用（HY-MT），不支持单词语境释义。请在设置中换用 Qwen 模型，或把单词语境 AI 明确设为云端/关闭。");
                }
                StringBuilder output = new StringBuilder();
                for (int start = 0; start < request.text.length();) {
                    if (!valid(request)) return; int chunkLimit = contextTokens <= 1024 ? 600 : 1000;
                    int end = Math.min(start + chunkLimit, request.text.length());
                    int convenientEnd = -1;
                    if (end < request.text.length()) {
                        // Prefer to cut after a sentence end, then after whitespace, within the last 100 chars.
                        int floor = Math.max(start + 1, end - 100);
                        for (int index = end; index >= floor; index--) {
                            char previous = request.text.charAt(index - 1);
                            if ((previous == '.' || previous == '!' || previous == '?') && Character.isWhitespace(request.text.charAt(index))) { convenientEnd = index; break; }
                        }
                        if (convenientEnd < 0) for (int index = end; index >= floor; index--) if (Character.isWhitespace(request.text.charAt(index - 1))) { convenientEnd = index; break; }
                        if (convenientEnd > start) end = convenientEnd;
                        if (Character.isHighSurrogate(request.text.charAt(end - 1))) end--;
                    }
                    // A lookup is always sent as one piece.
                    if ("lookup".equals(request.task)) end = request.text.length();
                    String piece = request.text.substring(start, end);
                    long token; synchronized (lock) { if (!valid(request)) return; token = LocalLlm.cancellationToken(); activeRequest = request; }
                    String part = LocalLlm.generateTask(file(activeModel).getAbsolutePath(), activeModel.family, request.task, piece, request.sentence, request.style, request.customStyle, threads, contextTokens, token);
                    if ("lookup".equals(request.task)) part = validateLookup(part);
                    if (!valid(request)) return; if (part == null || part.trim().isEmpty()) throw new IOException("本机模型没有返回文本，未使用任何截断译文。"); if (output.length() > 0) output.append('\n'); output.append(part); start = end;
                } translation = output.toString(); }
        } catch (Throwable throwable) { error = detail(throwable); }
        finally { synchronized (lock) { if (activeRequest == request) activeRequest = null; if (valid(request)) result(request.cb, translation, error); requests.remove(request.id, request); } }
    }
    private void result(Result callback, String translation, String error) { synchronized (lock) { if (!closed) try { callback.done(translation, error); } catch (RuntimeException ignored) {} } }

    public void cancel(String id) { if (id == null) return; synchronized (lock) { Request request = requests.get(id); if (request == null) return; request.cancelled = true; if (activeRequest == request) try { LocalLlm.cancel(); } catch (LinkageError ignored) {} } }
    public void cancelWork() { Work current = work; if (current == null) return; current.cancel(); synchronized (lock) { if (work == current && "testing".equals(state)) try { LocalLlm.cancel(); } catch (LinkageError ignored) {} } }
    @Override public void close() { synchronized (lock) { if (closed) return; closed = true; enabled = false; epoch++; for (Request request : requests.values()) request.cancelled = true; }
        cancelWork(); try { LocalLlm.cancel(); } catch (LinkageError ignored) {}
        transfers.shutdownNow(); inference.getQueue().clear(); requests.clear(); try { inference.execute(() -> { synchronized (engineLock) { try { LocalLlm.unload(); } catch (Throwable ignored) {} } }); } catch (RejectedExecutionException ignored) {} inference.shutdown();
    }

    private static final class Request { final String id; final String text; final String task; final String sentence; final String style; final String customStyle; final Result cb; final long epoch; volatile boolean cancelled;
        Request(String id, String text, String task, JSONObject options, Result cb, long epoch) { this.id = id; this.text = text; this.task = task; this.cb = cb; this.epoch = epoch; sentence = bounded(options.optString("sentence"), 400); style = translationStyle(options.optString("translationStyle")); customStyle = bounded(options.optString("translationCustomStyle"), 400); } }
    private static final class Model { final JSONObject metadata; final String id; final String name; final String family; final String sha; final long bytes; final long minRam; final List<String> urls = new ArrayList<>(); volatile boolean installed;
        Model(JSONObject value) throws Exception { metadata = new JSONObject(value.toString()); id = value.getString("id"); name = value.getString("name"); family = value.getString("family");
            sha = value.getString("sha256").toLowerCase(Locale.ROOT); bytes = value.getLong("bytes"); minRam = value.getLong("minAvailableRamBytes");
            if (!pinned(id, family, bytes, sha)) throw new IOException("Unsupported model: strict pinned catalog only"); JSONArray values = value.getJSONArray("urls");
            for (int index = 0; index < values.length(); index++) urls.add(ModelTransfer.https(values.getString(index)).toString());
            if (urls.isEmpty() || minRam < 1024L * 1024 * 1024) throw new IOException("Invalid catalog resources"); }
    }
}
