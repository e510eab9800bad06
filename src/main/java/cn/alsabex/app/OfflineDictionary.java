/*
 * Looks up English headwords in a read-only SQLite database shipped as an app asset, installed
 * once into no-backup storage after its SHA-256 matches the manifest. A lookup opens or installs
 * the database, then tries exact headwords, normalized spellings, a guarded case-insensitive key,
 * inflected forms and finally suffix-stripping guesses. The hit is copied, merged with the entries
 * it is a form or alternative of, and tagged with match metadata and related multi-word phrases.
 * The database, cached manifest and lazily built phrase index are per-instance state behind
 * synchronized public methods, while a static lock serializes file installation across instances;
 * close() drops the index and database, and the next lookup reopens.
 */
package cn.alsabex.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local lookup backed by a verified SQLite asset installed in private no-backup storage.
 */
public final class OfflineDictionary implements AutoCloseable {
  /**
   * Every asset name is resolved under this directory, both the database and the manifest, license
   * and notice texts.
   */
  private static final String ASSET_DIR = "dictionary/";

  /**
   * Cap for the license and notice texts in info(); the manifest uses its own smaller 256 KiB
   * limit.
   */
  private static final int MAX_TEXT_BYTES = 2 * 1024 * 1024;
  /**
   * Bounds both a single entry's payload string in parseEntry and the running serialized length of
   * a phrases array in collectPhrases.
   */
  private static final int MAX_PAYLOAD_CHARS = 2 * 1024 * 1024;
  /**
   * Cap on visited headwords during relation resolution, the main entry included, so at most five
   * related entries are merged; it also limits how many resolved entries become phrase anchors.
   */
  private static final int MAX_RESOLVED_ENTRIES = 6;
  /**
   * 100 MiB ceiling enforced while copying the asset, on file length before hashing and again
   * while hashing.
   */
  private static final long MAX_DATABASE_BYTES = 100L * 1024L * 1024L;
  /**
   * Limits on the phrase index: distinct token keys, total stored word links, and rows read from
   * the entries table.
   */
  private static final int MAX_PHRASE_KEYS = 30000;
  private static final int MAX_PHRASE_LINKS = 120000;
  private static final int MAX_PHRASE_ROWS = 30000;
  /**
   * Maximum phrases kept per token in the index and considered per lookup result.
   */
  private static final int MAX_PHRASES = 6;
  /** Runs of letters, marks and digits, optionally joined by apostrophes or hyphens. */
  private static final Pattern PHRASE_TOKEN =
      Pattern.compile("[\\p{L}\\p{M}\\p{N}]+(?:['-][\\p{L}\\p{M}\\p{N}]+)*");
  /** Stable preference: shorter phrase, then lexical order. */
  private static final Comparator<String> PHRASE_ORDER =
      (left, right) -> {
        // Length in UTF-16 chars first, so "ice age" (7) sorts before "ice cream" (9); equal
        // lengths fall back to String.compareTo.
        int byLength = Integer.compare(left.length(), right.length());
        return byLength == 0 ? left.compareTo(right) : byLength;
      };
  /**
   * Static so two instances sharing one application never write or rename the installed file at
   * once; the instance monitor alone would not cover that.
   */
  private static final Object INSTALL_LOCK = new Object();

  private final Context context;
  private SQLiteDatabase database;
  private JSONObject manifest;
  private Map<String, List<String>> phraseIndex;

  public OfflineDictionary(Context context) {
    if (context == null) throw new IllegalArgumentException("Dictionary context is required");
    Context applicationContext = context.getApplicationContext();
    // getApplicationContext can return null for some contexts, in which case the given context is
    // kept.
    this.context = applicationContext != null ? applicationContext : context;
  }

  /**
   * Returns null for no match or unusable input; any database, JSON or install error surfaces as
   * IllegalStateException built by failure().
   */
  public synchronized JSONObject lookup(String rawInput) {
    if (rawInput == null) return null;
    String query = trimUnicode(rawInput);
    // Whitespace-only input trims to empty and is rejected before storage is touched.
    if (query.isEmpty() || query.length() > 256) return null;
    try {
      // Opening is lazy, so the first call may copy and hash the whole asset.
      ensureOpen();
      Match match = findEntry(query);
      // An existing headword wins over a forms-table hit for the same query.
      if (match == null) match = findForm(query);
      if (match == null) {
        // Guesses exist only for plain lowercase ASCII words; the first guess that hits wins, e.g.
        // "carries" finds "carry", and matchedWord then records the guess.
        for (String candidate : heuristicCandidates(query)) {
          Match candidateMatch = findEntry(candidate);
          if (candidateMatch == null) candidateMatch = findForm(candidate);
          if (candidateMatch != null) {
            match = new Match(candidateMatch.entry, "heuristic", candidate);
            break;
          }
        }
      }
      if (match == null) return null;

      // Works on a copy so merging related senses leaves the matched entry untouched.
      JSONObject result = copy(match.entry);
      Set<String> visited = new HashSet<>();
      // Seeding visited with the main headword stops a cycle back to it and counts it toward
      // MAX_RESOLVED_ENTRIES.
      visited.add(result.getString("word"));
      resolveRelations(result, visited);
      result.put("query", query);
      result.put("matchedBy", match.kind);
      result.put("matchedWord", match.matchedWord);
      // The index exists only after relatedPhrases has built it; lookup itself never builds it, so
      // earlier results carry no phrases key.
      if (phraseIndex != null) {
        result.put("phrases", collectPhrases(query, result));
      }
      return result;
    } catch (Exception exception) {
      throw failure("lookup failed", exception);
    }
  }

  /**
   * Multi-word headwords sharing a token with the query or its resolved headwords.
   */
  public synchronized JSONArray relatedPhrases(String rawInput) {
    // Always returns an array, never null.
    if (rawInput == null) return new JSONArray();
    String query = trimUnicode(rawInput);
    if (query.isEmpty() || rawInput.length() > 256) return new JSONArray();
    // Reuses the lookup's phrases when present; the nested call re-enters this instance's monitor,
    // which synchronized allows.
    JSONObject entry = lookup(query);
    if (entry != null && entry.optJSONArray("phrases") != null) {
      return entry.optJSONArray("phrases");
    }
    try {
      ensureOpen();
      // With no matched entry the only anchor is the query's own key.
      return collectPhrases(trimUnicode(rawInput), entry);
    } catch (Exception exception) {
      throw failure("related phrases failed", exception);
    }
  }

  private JSONArray collectPhrases(String query, JSONObject mainEntry) throws Exception {
    ensurePhraseIndex();
    // The set drops duplicate anchors, e.g. query "Run" and headword "run" share the key "run".
    LinkedHashSet<String> anchors = new LinkedHashSet<>();
    anchors.add(lookupKey(query));
    if (mainEntry != null) {
      anchors.add(lookupKey(mainEntry.getString("word")));
      JSONArray resolved = mainEntry.optJSONArray("resolvedEntries");
      if (resolved != null) {
        for (int index = 0; index < resolved.length() && index < MAX_RESOLVED_ENTRIES; index += 1) {
          anchors.add(lookupKey(resolved.getJSONObject(index).getString("word")));
        }
      }
    }

    // Phrases reached from several anchors are merged before sorting.
    Set<String> candidates = new HashSet<>();
    for (String anchor : anchors) {
      List<String> linked = phraseIndex.get(anchor);
      if (linked != null) candidates.addAll(linked);
    }
    List<String> ordered = new ArrayList<>(candidates);
    // Sorting makes the output order independent of HashSet iteration.
    Collections.sort(ordered, PHRASE_ORDER);

    JSONArray result = new JSONArray();
    int payloadChars = 2; // surrounding JSON array
    int accepted = 0;
    for (String phrase : ordered) {
      if (accepted++ >= MAX_PHRASES) break;
      // Each phrase is re-read through exactEntry so it passes the same payload validation; a
      // missing row is skipped.
      JSONObject entry = exactEntry(phrase);
      if (entry == null) continue;
      JSONObject item = new JSONObject();
      item.put("phrase", entry.getString("word"));
      for (String field : new String[] {
          "translation", "source", "sourceType", "sourceUrl", "historyUrl",
          "license", "licenseUrl", "dataVersion"}) {
        // getString throws on an absent field, which fails the whole call rather than dropping
        // that phrase.
        item.put(field, entry.getString(field));
      }
      // Counts the comma between array elements, so payloadChars equals the exact serialized
      // length: two brackets plus items plus separators.
      int separator = result.length() == 0 ? 0 : 1;
      int itemChars = item.toString().length() + separator;
      // An item that would overflow is skipped, though later smaller items may still fit.
      if (payloadChars + itemChars <= MAX_PAYLOAD_CHARS) {
        result.put(item);
        payloadChars += itemChars;
      }
    }
    return result;
  }

  /**
   * Builds once a bounded map from each token to the shortest multi-word headwords
   * containing it.
   */
  private void ensurePhraseIndex() {
    // Built at most once per open database; close() clears it so a reinstalled file is reindexed.
    if (phraseIndex != null) return;
    Map<String, List<String>> index = new HashMap<>();
    int links = 0;
    // Only rows whose lookup contains an ASCII space, read in binary headword order and capped at
    // MAX_PHRASE_ROWS, so every build sees the same rows.
    try (Cursor cursor = database.rawQuery(
        "SELECT word, lookup FROM entries WHERE instr(lookup, ' ') > 0 "
        + "ORDER BY word COLLATE BINARY LIMIT " + MAX_PHRASE_ROWS,
        null)) {
      while (cursor.moveToNext()) {
        String word = cursor.getString(0);
        String lookup = cursor.getString(1);
        // Null or oversized rows are skipped rather than failing the build.
        if (word == null || lookup == null
            || word.length() > 256 || lookup.length() > 256) continue;
        for (String token : phraseTokens(lookup)) {
          List<String> linked = index.get(token);
          if (linked == null) {
            // Once either cap is reached no new tokens are added, but existing tokens can still
            // gain or swap phrases.
            if (index.size() >= MAX_PHRASE_KEYS || links >= MAX_PHRASE_LINKS) continue;
            linked = new ArrayList<>();
            index.put(token, linked);
          }
          if (linked.contains(word)) continue;
          // A full list swaps out its last, worst phrase only when the new word sorts strictly
          // before it; e.g. a 9-char phrase evicts a 12-char last element, and the link count
          // stays the same.
          if (linked.size() >= MAX_PHRASES) {
            if (PHRASE_ORDER.compare(word, linked.get(linked.size() - 1)) >= 0) continue;
            linked.set(linked.size() - 1, word);
          } else {
            if (links >= MAX_PHRASE_LINKS) continue;
            linked.add(word);
            links += 1;
          }
          // Re-sorting after each change keeps the worst phrase last, which the eviction check
          // relies on.
          Collections.sort(linked, PHRASE_ORDER);
        }
      }
    }
    // Published only after the cursor is fully read; an exception leaves phraseIndex null, so the
    // next call rebuilds.
    phraseIndex = index;
  }

  /**
   * Tokens come from the lookup key, so they are lowercase and NFKC-folded; "Mother-in-law's
   * house" yields "mother-in-law's" and "house".
   */
  static Set<String> phraseTokens(String value) {
    // Keeps first-seen order and drops repeats, so "bye bye" yields one token.
    LinkedHashSet<String> tokens = new LinkedHashSet<>();
    Matcher matcher = PHRASE_TOKEN.matcher(lookupKey(value));
    while (matcher.find()) tokens.add(matcher.group());
    return tokens;
  }

  /**
   * Returns a fresh copy of the manifest plus the license and notice texts, without opening the
   * database.
   */
  public synchronized JSONObject info() {
    try {
      JSONObject result = copy(loadManifest());
      result.put("licenseText", readAssetText("CC-BY-SA-4.0.txt", MAX_TEXT_BYTES));
      result.put("noticeText", readAssetText("NOTICE.txt", MAX_TEXT_BYTES));
      return result;
    } catch (Exception exception) {
      throw failure("could not load attribution", exception);
    }
  }

  @Override
  public synchronized void close() {
    // Cleared first because the index was built from this database's rows.
    phraseIndex = null;
    if (database != null) {
      try {
        database.close();
      } finally {
        // Nulled even if close throws, so ensureOpen reopens next time.
        database = null;
      }
    }
  }

  /**
   * Validates once and caches; a failed validation caches nothing, so each later call retries
   * reading the asset.
   */
  private JSONObject loadManifest() throws Exception {
    if (manifest != null) return manifest;
    JSONObject result = new JSONObject(readAssetText("manifest.json", 256 * 1024));
    if (result.getInt("schemaVersion") != 1) {
      throw new IOException("Unsupported dictionary schemaVersion: "
          + result.opt("schemaVersion"));
    }
    // The database asset name is fixed; copyAssetDatabase opens exactly this name.
    if (!"wiktionary-en-zh.sqlite".equals(result.getString("databaseFile"))) {
      throw new IOException("Unexpected dictionary databaseFile");
    }
    String hash = result.getString("databaseSha256");
    // Case-insensitive hex; ensureOpen lowercases it and verifyHash compares ignoring case.
    if (!hash.matches("(?i)[0-9a-f]{64}")) {
      throw new IOException("Invalid dictionary SHA-256 manifest");
    }
    if (result.getString("dictionaryVersion").trim().isEmpty()) {
      throw new IOException("Missing dictionaryVersion");
    }
    manifest = result;
    return manifest;
  }

  /**
   * Reuses an open handle; otherwise verifies an existing install, or copies the asset to a temp
   * file, verifies that, and renames it into place.
   */
  private void ensureOpen() throws Exception {
    if (database != null && database.isOpen()) return;
    JSONObject dictionaryManifest = loadManifest();
    // The hash becomes part of the file name, so a manifest with a new hash installs beside, not
    // over, an older file.
    String expectedHash = dictionaryManifest.getString("databaseSha256").toLowerCase(Locale.ROOT);
    synchronized (INSTALL_LOCK) {
      File directory = new File(context.getNoBackupFilesDir(), "offline-dictionary");
      if (!directory.isDirectory() && !directory.mkdirs()) {
        throw new IOException("Cannot create private offline dictionary directory");
      }
      File installed = new File(directory, "wiktionary-v1-" + expectedHash + ".sqlite");
      Exception cachedFailure = null;
      // An existing file is re-hashed on every open, a full read that catches corruption before
      // use.
      if (installed.isFile()) {
        try {
          verifyHash(installed, expectedHash);
          database = openAndCheck(installed);
          return;
        } catch (Exception exception) {
          // Kept to attach as a suppressed exception if the reinstall also fails.
          cachedFailure = exception;
          // Resets the database field and phrase index before reinstalling.
          close();
        }
      }

      // Created in the target directory so the later rename stays on one filesystem and can be
      // atomic.
      File temporary = File.createTempFile("wiktionary-", ".tmp", directory);
      try {
        copyAssetDatabase(temporary, dictionaryManifest.getString("databaseFile"));
        verifyHash(temporary, expectedHash);
        // All integrity and schema checks run on the temp copy before anything is replaced.
        SQLiteDatabase verified = openAndCheck(temporary);
        verified.close();
        // Closes any handle on the old file before it is overwritten.
        close();
        try {
          // REPLACE_EXISTING overwrites a corrupt install, and ATOMIC_MOVE means the final path
          // holds either the old file or the complete new one.
          Files.move(
              temporary.toPath(), installed.toPath(),
              StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
          // There is no in-place fallback; installation fails instead.
          throw new IOException(
              "Private dictionary filesystem cannot atomically install data", exception);
        }
        // Reopened at its final path, which re-runs the integrity and schema checks.
        database = openAndCheck(installed);
      } catch (Exception exception) {
        if (cachedFailure != null) exception.addSuppressed(cachedFailure);
        throw exception;
      } finally {
        // After a successful move the temp path no longer exists, so this only cleans up after
        // failures.
        if (temporary.exists() && !temporary.delete()) temporary.deleteOnExit();
      }
    }
  }

  /**
   * Read-only with no localized collators; quick_check stops at one error row, and each LIMIT 0
   * query throws if a required table or column is missing.
   */
  private SQLiteDatabase openAndCheck(File path) throws Exception {
    SQLiteDatabase opened = SQLiteDatabase.openDatabase(
        path.getAbsolutePath(), null,
        SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    try {
      try (Cursor cursor = opened.rawQuery("PRAGMA quick_check(1)", null)) {
        if (!cursor.moveToFirst() || !"ok".equalsIgnoreCase(cursor.getString(0))) {
          throw new IOException("Dictionary SQLite quick_check failed");
        }
      }
      try (Cursor cursor = opened.rawQuery(
          "SELECT word, lookup, payload FROM entries LIMIT 0", null)) {
        // getCount forces the query to execute so a schema error surfaces here.
        cursor.getCount();
      }
      try (Cursor cursor = opened.rawQuery("SELECT form, word, kind FROM forms LIMIT 0", null)) {
        cursor.getCount();
      }
      try (Cursor cursor = opened.rawQuery("SELECT key, value FROM metadata LIMIT 0", null)) {
        cursor.getCount();
      }
      return opened;
    } catch (Exception exception) {
      // Closes the handle on any failure and rethrows the original exception.
      opened.close();
      throw exception;
    }
  }

  /**
   * Streams in 64 KiB chunks and aborts before writing a chunk that would pass the cap;
   * ensureOpen's finally deletes the partial temp file.
   */
  private void copyAssetDatabase(File destination, String assetName) throws Exception {
    try (InputStream input = context.getAssets().open(ASSET_DIR + assetName);
        FileOutputStream output = new FileOutputStream(destination)) {
      byte[] buffer = new byte[65536];
      long total = 0;
      int read;
      while ((read = input.read(buffer)) != -1) {
        total += read;
        if (total > MAX_DATABASE_BYTES) {
          throw new IOException("Dictionary asset exceeds " + (MAX_DATABASE_BYTES / 1048576L) + " MiB limit");
        }
        output.write(buffer, 0, read);
      }
      if (total == 0) throw new IOException("Dictionary database asset is empty");
      // Flushed to disk before the atomic rename so the renamed file holds the full content.
      output.getFD().sync();
    }
  }

  /**
   * Length is checked up front, then bytes are counted again while reading in case the file grows
   * meanwhile.
   */
  private static void verifyHash(File path, String expectedHash) throws Exception {
    if (path.length() <= 0 || path.length() > MAX_DATABASE_BYTES) {
      throw new IOException("Invalid private dictionary database size");
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(path)) {
      byte[] buffer = new byte[65536];
      long total = 0;
      int read;
      while ((read = input.read(buffer)) != -1) {
        total += read;
        if (total > MAX_DATABASE_BYTES) {
          throw new IOException("Dictionary database exceeds size limit");
        }
        digest.update(buffer, 0, read);
      }
    }
    StringBuilder actual = new StringBuilder(64);
    for (byte value : digest.digest()) {
      // Two lowercase hex digits per byte, high nibble first; a byte 0x3C appends "3c".
      actual.append(Character.forDigit((value >>> 4) & 15, 16));
      actual.append(Character.forDigit(value & 15, 16));
    }
    if (!expectedHash.equalsIgnoreCase(actual.toString())) {
      throw new IOException("Dictionary SHA-256 mismatch");
    }
  }

  /**
   * Checks before each write, so an asset of exactly limitBytes passes and one byte more fails;
   * the bytes are decoded as UTF-8 once fully read.
   */
  private String readAssetText(String name, int limitBytes) throws IOException {
    try (InputStream input = context.getAssets().open(ASSET_DIR + name);
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (output.size() + read > limitBytes) {
          throw new IOException("Dictionary asset too large: " + name);
        }
        output.write(buffer, 0, read);
      }
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Tries a binary-exact headword, then the NFKC and quote-folded spelling, then the lowercase key
   * both as a headword and via the lookup column, with safeCaseFallback blocking acronym hits.
   */
  private Match findEntry(String query) throws Exception {
    JSONObject exact = exactEntry(query);
    if (exact != null) return new Match(exact, "exact", exact.getString("word"));
    // NFKC compatibility forms and typographic quotes are folded; case stays significant.
    String normalized = normalizeSpelling(query);
    // Skips a repeat query when normalization changes nothing.
    if (!normalized.equals(query)) {
      exact = exactEntry(normalized);
      if (exact != null) return new Match(exact, "lookup", exact.getString("word"));
    }
    // Case-insensitive fallback through the precomputed lowercase lookup key.
    String key = lookupKey(query);
    exact = exactEntry(key);
    // The key itself may be a headword, e.g. "Apple" finds "apple".
    if (exact != null && safeCaseFallback(normalized, exact.getString("word"))) {
      return new Match(exact, "lookup", exact.getString("word"));
    }
    // Several headwords can share one key, such as "US" and "us"; binary order makes the choice
    // deterministic and the guard skips disallowed ones.
    try (Cursor cursor = database.rawQuery(
        "SELECT word, payload FROM entries WHERE lookup = ? "
        + "ORDER BY word COLLATE BINARY LIMIT 64",
        new String[] {key})) {
      while (cursor.moveToNext()) {
        String word = cursor.getString(0);
        if (!safeCaseFallback(normalized, word)) continue;
        return new Match(parseEntry(word, cursor.getString(1)), "lookup", word);
      }
    }
    return null;
  }

  /**
   * Binary collation makes the match case-sensitive; only the first row is used.
   */
  private JSONObject exactEntry(String query) throws Exception {
    try (Cursor cursor = database.rawQuery(
        "SELECT word, payload FROM entries WHERE word = ? COLLATE BINARY",
        new String[] {query})) {
      return cursor.moveToFirst() ? parseEntry(cursor.getString(0), cursor.getString(1)) : null;
    }
  }

  /**
   * Rejects a payload whose word differs from the row's headword, or whose translation, senses or
   * sourceType have the wrong shape; the thrown IOException fails the whole lookup.
   */
  private static JSONObject parseEntry(String word, String payload) throws Exception {
    if (payload == null || payload.length() > MAX_PAYLOAD_CHARS) {
      throw new IOException("Invalid dictionary payload size for " + word);
    }
    JSONObject result = new JSONObject(payload);
    if (!word.equals(result.getString("word"))) {
      throw new IOException("Dictionary payload/headword mismatch");
    }
    if (!(result.opt("translation") instanceof String)
        || !(result.opt("senses") instanceof JSONArray)
        || !"wiktionary".equals(result.getString("sourceType"))) {
      throw new IOException("Invalid dictionary entry fields for " + word);
    }
    return result;
  }

  /**
   * Forms are matched by lookup key, and matchedWord reports the normalized query rather than the
   * base headword.
   */
  private Match findForm(String query) throws Exception {
    // Forms are keyed by lookup key; the case guard compares against the normalized spelling.
    String normalized = normalizeSpelling(query);
    try (Cursor cursor = database.rawQuery(
        "SELECT word FROM forms WHERE form = ? ORDER BY word COLLATE BINARY LIMIT 64",
        new String[] {lookupKey(query)})) {
      while (cursor.moveToNext()) {
        String base = cursor.getString(0);
        // Same acronym guard as findEntry, applied to each candidate base word.
        if (!safeCaseFallback(normalized, base)) continue;
        JSONObject entry = exactEntry(base);
        // A form pointing at a missing headword is skipped and the next base tried.
        if (entry != null) return new Match(entry, "form", normalized);
      }
    }
    return null;
  }

  /**
   * Rejects only one pairing: an all-lowercase query against an all-caps headword of two or more
   * chars; "us" to "US" is refused, "Us" to "US" and "a" to "A" are allowed.
   */
  static boolean safeCaseFallback(String query, String headword) {
    boolean queryLowercase = query.equals(query.toLowerCase(Locale.ROOT));
    // The lowercase inequality excludes headwords without cased letters, so "42" never counts as
    // uppercase.
    boolean headwordUppercase = headword.length() > 1
        && !headword.equals(headword.toLowerCase(Locale.ROOT))
        && headword.equals(headword.toUpperCase(Locale.ROOT));
    return !queryLowercase || !headwordUppercase;
  }

  /**
   * Entries with their own meaning are left alone; otherwise formOf and altOf targets are resolved
   * depth-first and their translation lines and senses appended to this entry.
   */
  private void resolveRelations(JSONObject result, Set<String> visited) throws Exception {
    if (visited.size() >= MAX_RESOLVED_ENTRIES || hasLexicalSense(result)) return;
    LinkedHashSet<String> relatedWords = new LinkedHashSet<>();
    addRelations(relatedWords, result.optJSONArray("formOf"));
    addRelations(relatedWords, result.optJSONArray("altOf"));
    JSONArray resolved = new JSONArray();
    JSONArray senses = result.getJSONArray("senses");
    StringBuilder translation = new StringBuilder(result.optString("translation", ""));
    for (String word : relatedWords) {
      // Bounds the total number of entries resolved across the whole recursion.
      if (visited.size() >= MAX_RESOLVED_ENTRIES) break;
      // visited is shared across the recursion, so each headword is merged at most once in the
      // whole tree.
      if (!visited.add(word)) continue;
      JSONObject related = exactEntry(word);
      if (related == null) continue;
      // Resolved before copying so nested relations already appear inside the copy.
      resolveRelations(related, visited);
      resolved.put(copy(related));
      String line = related.optString("translation", "").trim();
      if (!line.isEmpty()) {
        if (translation.length() > 0) translation.append('\n');
        // Each appended line is the related headword, a separator, then its translation, lines
        // joined by newlines.
        translation.append(related.getString("word")).append("\uff1a").append(line);
      }
      JSONArray relatedSenses = related.getJSONArray("senses");
      for (int index = 0; index < relatedSenses.length(); index += 1) {
        JSONObject sense = copy(relatedSenses.getJSONObject(index));
        sense.put("resolvedFrom", related.getString("word"));
        // Appended in place to this entry's senses; at the top level that is lookup's copy.
        senses.put(sense);
      }
    }
    // The translation is replaced only when at least one related entry was merged.
    if (resolved.length() > 0) {
      result.put("translation", translation.toString());
      result.put("resolvedEntries", resolved);
    }
  }

  /**
   * Blank names are dropped; the caller's LinkedHashSet drops duplicates and keeps order.
   */
  private static void addRelations(Set<String> words, JSONArray values) throws JSONException {
    if (values == null) return;
    for (int index = 0; index < values.length(); index += 1) {
      String word = values.getString(index).trim();
      if (!word.isEmpty()) words.add(word);
    }
  }

  /**
   * True when the entry has no formOf or altOf, or when any untagged sense has a non-empty gloss
   * matching neither pattern below; "a small feline" counts, "plural of cat" does not.
   */
  private static boolean hasLexicalSense(JSONObject result) throws JSONException {
    JSONArray formOf = result.optJSONArray("formOf");
    JSONArray altOf = result.optJSONArray("altOf");
    if ((formOf == null || formOf.length() == 0) && (altOf == null || altOf.length() == 0)) {
      return true;
    }
    JSONArray senses = result.getJSONArray("senses");
    for (int senseIndex = 0; senseIndex < senses.length(); senseIndex += 1) {
      JSONObject sense = senses.getJSONObject(senseIndex);
      boolean declaredRelation = false;
      JSONArray tags = sense.optJSONArray("tags");
      if (tags != null) {
        for (int tagIndex = 0; tagIndex < tags.length(); tagIndex += 1) {
          String tag = tags.getString(tagIndex).toLowerCase(Locale.ROOT);
          if (tag.equals("form-of") || tag.equals("alt-of") || tag.equals("inflection-of")) {
            declaredRelation = true;
          }
        }
      }
      // Senses tagged as form, alternative or inflection never count as their own meaning.
      if (declaredRelation) continue;
      JSONArray glosses = sense.optJSONArray("glosses");
      if (glosses == null) continue;
      for (int glossIndex = 0; glossIndex < glosses.length(); glossIndex += 1) {
        String gloss = glosses.getString(glossIndex).trim();
        if (gloss.isEmpty()) continue;
        String lowerGloss = gloss.toLowerCase(Locale.ROOT);
        // Word boundaries stop partial matches: "past tense of run" matches, "offshoot" does not.
        if (!lowerGloss.matches(".*\\b(form|inflection|participle|tense|plural|spelling|variant) of\\b.*")
            && !gloss.matches(".*[\u7684\u4e4b].*(\u5f62\u5f0f|\u8b8a\u9ad4|\u53d8\u4f53|\u62fc\u5beb|\u62fc\u5199|\u904e\u53bb|\u8fc7\u53bb|\u5206\u8a5e|\u5206\u8bcd|\u8907\u6578|\u590d\u6570).*")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * NFKC folds fullwidth/compatibility forms and typographic apostrophes become ASCII;
   * case stays significant.
   */
  static String normalizeSpelling(String value) {
    // Compatibility forms fold here, e.g. fullwidth letters become their ASCII equivalents.
    String normalized = Normalizer.normalize(value, Normalizer.Form.NFKC);
    // Only U+2018 and U+2019 are mapped; trimmed again because NFKC can turn compatibility
    // characters into ordinary spaces.
    return trimUnicode(normalized.replace('\u2019', '\'').replace('\u2018', '\''));
  }

  static String lookupKey(String value) {
    // Root locale keeps lowercasing independent of the device locale, as with the Turkish dotted
    // I.
    return normalizeSpelling(value).toLowerCase(Locale.ROOT);
  }

  /**
   * Steps by code point from both ends, so surrogate pairs are never split.
   */
  private static String trimUnicode(String value) {
    int start = 0;
    int end = value.length();
    while (start < end && isSpace(value.codePointAt(start))) {
      start += Character.charCount(value.codePointAt(start));
    }
    while (end > start && isSpace(value.codePointBefore(end))) {
      end -= Character.charCount(value.codePointBefore(end));
    }
    return value.substring(start, end);
  }

  private static boolean isSpace(int codePoint) {
    // Both tests together: isWhitespace misses no-break spaces and isSpaceChar misses tabs and
    // newlines.
    return Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint);
  }

  /** Base-form guesses for plain lowercase English words: irregular forms and suffix stripping. */
  static List<String> heuristicCandidates(String input) {
    String value = lookupKey(input);
    LinkedHashSet<String> result = new LinkedHashSet<>();
    // Guesses only when the input is already lowercase after normalization and is 3 to 64 ASCII
    // letters; "Running" gets none.
    if (!normalizeSpelling(input).equals(value) || !value.matches("[a-z]{3,64}")) return new ArrayList<>();
    String[][] irregular = {
      {"went", "go"}, {"gone", "go"}, {"given", "give"}, {"gave", "give"},
      {"was", "be"}, {"were", "be"}, {"been", "be"}, {"am", "be"}, {"are", "be"},
      {"has", "have"}, {"had", "have"}, {"did", "do"}, {"done", "do"},
      {"took", "take"}, {"taken", "take"}, {"made", "make"}, {"came", "come"},
      {"saw", "see"}, {"seen", "see"}, {"knew", "know"}, {"known", "know"},
      {"wrote", "write"}, {"written", "write"}, {"ate", "eat"}, {"eaten", "eat"},
      {"ran", "run"}, {"bought", "buy"}, {"brought", "bring"}, {"thought", "think"},
      {"children", "child"}, {"men", "man"}, {"women", "woman"}, {"feet", "foot"},
      {"teeth", "tooth"}, {"mice", "mouse"}, {"geese", "goose"}
    };
    for (String[] entry : irregular) if (entry[0].equals(value)) result.add(entry[1]);
    // "carries" becomes "carry" and "tried" becomes "try"; the length floor leaves "ties" and
    // "died" alone.
    if (value.endsWith("ies") && value.length() > 4) {
      result.add(value.substring(0, value.length() - 3) + "y");
    }
    if (value.endsWith("ied") && value.length() > 4) {
      result.add(value.substring(0, value.length() - 3) + "y");
    }
    // Requires length over five, so "bring" is not stripped to "br".
    if (value.endsWith("ing") && value.length() > 5) {
      addStemCandidates(result, value.substring(0, value.length() - 3));
    }
    if (value.endsWith("ed") && value.length() > 4) {
      addStemCandidates(result, value.substring(0, value.length() - 2));
    }
    // Drops "es" only after sibilant stems, e.g. "boxes" to "box", "watches" to "watch".
    if (value.endsWith("es") && value.length() > 4) {
      String stem = value.substring(0, value.length() - 2);
      if (stem.endsWith("s") || stem.endsWith("x") || stem.endsWith("z")
          || stem.endsWith("ch") || stem.endsWith("sh")) {
        result.add(stem);
      }
    }
    // Excludes "ss", "us" and "is" endings such as "class", "bus" and "this".
    if (value.endsWith("s") && value.length() > 3 && !value.endsWith("ss")
        && !value.endsWith("us") && !value.endsWith("is")) {
      result.add(value.substring(0, value.length() - 1));
    }
    // A guess equal to the input would only repeat lookups that already failed.
    result.remove(value);
    return new ArrayList<>(result);
  }

  /**
   * "running" gives stem "runn", a doubled consonant, so "run" then "runn"; "making" gives "mak",
   * a consonant-vowel-consonant ending, so "make" then "mak"; "dancing" gives "dance" then "danc".
   */
  private static void addStemCandidates(Set<String> result, String stem) {
    boolean doubled = stem.length() >= 3 && stem.charAt(stem.length() - 1)
        == stem.charAt(stem.length() - 2)
        && "bdgmnprt".indexOf(stem.charAt(stem.length() - 1)) >= 0;
    if (doubled) result.add(stem.substring(0, stem.length() - 1));
    boolean shortVerb = stem.length() >= 3 && "aeiou".indexOf(stem.charAt(stem.length() - 2)) >= 0
        && "aeiou".indexOf(stem.charAt(stem.length() - 3)) < 0
        && "bcdfgklmnprstvz".indexOf(stem.charAt(stem.length() - 1)) >= 0;
    if (!doubled && (shortVerb || stem.endsWith("nc") || stem.endsWith("rg"))) {
      result.add(stem + "e");
    }
    result.add(stem);
  }

  /**
   * Round-trips through JSON text, so nested objects and arrays are not shared with the source.
   */
  private static JSONObject copy(JSONObject value) throws JSONException {
    return new JSONObject(value.toString());
  }

  /**
   * Uses the cause's message, or its simple class name when there is none, and keeps the cause
   * attached.
   */
  private static IllegalStateException failure(String message, Exception exception) {
    return new IllegalStateException(
        "Offline dictionary " + message + ": "
            + (exception.getMessage() == null ? exception.getClass().getSimpleName()
            : exception.getMessage()),
        exception);
  }

  /**
   * Records which strategy found the entry: "exact", "lookup", "form" or "heuristic", along with
   * the word reported as matchedWord.
   */
  private static final class Match {
    final JSONObject entry;
    final String kind;
    final String matchedWord;

    Match(JSONObject entry, String kind, String matchedWord) {
      this.entry = entry;
      this.kind = kind;
      this.matchedWord = matchedWord;
    }
  }
}
