/*
 * Downloads a GGUF model into a file over public HTTPS. It resumes from the file's current length
 * with a Range request and follows up to five redirects, checking each one again with https().
 * Every chunk passes through a 2 GiB cap and a check of the four-byte GGUF header. hash() then
 * re-reads the finished file, repeats those checks and returns its SHA-256 as hex. Control is
 * consulted throughout: check() can abort by throwing, connection() receives each open connection
 * and then null, and progress() reports the byte count.
 */
package cn.alsabex.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ModelTransfer {
	/**
	 * 2 × 1024³ = 2,147,483,648 bytes.
	 */
	static final long MAX_BYTES = 2L * 1024L * 1024L * 1024L;
	interface Control {
		void check() throws IOException; void connection(HttpURLConnection connection); void progress(long downloaded, long total);
	}
	static final class Cancelled extends IOException { Cancelled(){super("Cancelled");} }
	private ModelTransfer() {}

	static URL https(String value) throws IOException {
		URL url = new URL(value); String host = url.getHost().toLowerCase(Locale.ROOT);
		if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getUserInfo() != null
				|| (url.getPort() != -1 && url.getPort() != 443) || host.isEmpty() || host.equals("localhost")
				|| host.endsWith(".localhost") || host.endsWith(".local") || host.indexOf(':') >= 0
				|| host.matches("[0-9.]+")) throw new IOException("Only public HTTPS model URLs are allowed");
		return url;
	}

	/**
	 * Accepts only an exact "bytes start-(total-1)/total" header. With start 1000 and total 5000,
	 * only "bytes 1000-4999/5000" passes. Numbers too long for a long return false instead of
	 * throwing.
	 */
	static boolean range(String value, long start, long total) {
		if (value == null) return false;
		Matcher match = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matcher(value);
		try { return match.matches() && Long.parseLong(match.group(1)) == start
				&& Long.parseLong(match.group(2)) == total - 1L && Long.parseLong(match.group(3)) == total; }
		catch (NumberFormatException invalid) { return false; }
	}

	static void download(String location, File destination, long size, Control control) throws IOException {
		// The minimum of 4 bytes is the length of the GGUF header.
		if (size < 4L || size > MAX_BYTES) throw new IOException("Model size outside limit");
		long offset = destination.exists() ? destination.length() : 0L;
		// A file longer than the expected size cannot be resumed, so it is emptied and the
		// download restarts from zero.
		if (offset > size) { truncate(destination); offset = 0L; }
		// A file that is already complete returns before any URL check or network access.
		if (offset == size) return; URL url = https(location);
		for (int redirects = 0; ; ++redirects) {
			HttpURLConnection connection = null;
			boolean redirected = false;
			try {
				control.check();
				connection = (HttpURLConnection)url.openConnection();
				control.connection(connection);
				connection.setConnectTimeout(20_000); connection.setReadTimeout(20_000);
				// Redirects are handled manually so each Location is checked by https(). Identity
				// encoding keeps transferred byte counts equal to file bytes.
				connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept-Encoding", "identity");
				if (offset > 0L) connection.setRequestProperty("Range", "bytes=" + offset + "-");
				int code = connection.getResponseCode();
				if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
					if (redirects >= 5) throw new IOException("Too many model redirects");
					String next = connection.getHeaderField("Location"); if (next == null) throw new IOException("Missing redirect destination");
					// A relative Location is resolved against the current URL.
					url = https(new URL(url, next).toString());
					// The next attempt registers its own connection with the control.
					connection.disconnect(); redirected = true; continue;
				}
				if (code == 416 && offset == size) return;
				// A 200 response means the server ignored Range and is sending the whole file.
				// Setting offset to 0 also makes the output stream below truncate the file instead
				// of appending to it.
				if (code == HttpURLConnection.HTTP_OK) offset = 0L;
				else if (code != HttpURLConnection.HTTP_PARTIAL || !range(connection.getHeaderField("Content-Range"), offset, size))
					throw new IOException("Invalid model HTTP response/range: " + code);
				String encoding = connection.getHeaderField("Content-Encoding");
				if (encoding != null && !encoding.equalsIgnoreCase("identity")) throw new IOException("Unexpected model encoding");
				long expectedLength = connection.getContentLengthLong();
				// A length of -1 means the server did not state one and is allowed. Otherwise it
				// must equal the remaining bytes; for example, size 5000 with offset 1000 requires
				// 4000.
				if (expectedLength >= 0L && expectedLength != size - offset) throw new IOException("Model HTTP size mismatch");
				try (InputStream input = connection.getInputStream();
						FileOutputStream output = new FileOutputStream(destination, offset > 0L)) {
					// If the stream ends early, the file is left shorter than size. hash() rejects
					// such a file, and a later download() resumes from its length.
					offset = copy(input, output, offset, size, control); output.getFD().sync();
				}
				return;
			} finally { if (!redirected) { if (connection != null) connection.disconnect(); control.connection(null); } }
		}
	}

	static long copy(InputStream input, FileOutputStream output, long offset, long size, Control control) throws IOException {
		byte[] buffer = new byte[64 * 1024]; int read;
		while ((read = input.read(buffer)) != -1) {
			// Comparing against size - read avoids overflow in offset + read. With size 5000 and
			// offset 4990, a 20-byte read gives 4990 > 4980 and throws.
			control.check(); if (read == 0) continue; if (offset > size - read) throw new IOException("Model exceeds allowed size");
			// Checks the header before the chunk is written, so a chunk that starts wrong is never
			// appended to the file.
			checkMagic(buffer, read, offset); output.write(buffer, 0, read); offset += read; control.progress(offset, size);
		}
		control.check(); return offset;
	}

	static String hash(File file, long expected, Control control) throws IOException {
		// Validates the length before reading, so a truncated or oversized file fails without
		// being hashed.
		if (file.length() != expected || expected > MAX_BYTES || expected < 4L) throw new IOException("Model byte count mismatch");
		try { MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[64 * 1024];
			try (InputStream input = new FileInputStream(file)) {
				long total = 0L; int read;
				while ((read = input.read(buffer)) != -1) { control.check(); checkMagic(buffer, read, total);
					if (total > expected - read) throw new IOException("Model grew during verification"); digest.update(buffer, 0, read);
					total += read; control.progress(total, expected); }
				if (total != expected) throw new IOException("Model changed during verification");
			}
			// Produces 64 lowercase hex characters, two for each of the 32 digest bytes.
			StringBuilder output = new StringBuilder(64); for (byte b : digest.digest()) output.append(String.format(Locale.ROOT, "%02x", b & 0xff));
			return output.toString();
		} catch (NoSuchAlgorithmException error) { throw new IOException(error); }
	}

	/**
	 * total is the file offset where the buffer starts, so only file positions 0 to 3 are
	 * compared. With total 2 and read 10, buffer[0] must be 'U' and buffer[1] 'F'. Once total
	 * reaches 4 the loop does nothing.
	 */
	private static void checkMagic(byte[] buffer, int read, long total) throws IOException {
		byte[] magic = {'G','G','U','F'};
		for (int index = 0; index < read && index + total < 4L; ++index)
			if (buffer[index] != magic[(int)total + index]) throw new IOException("Not a GGUF model; strict catalog imports only");
	}

	/**
	 * Opening the stream without append empties the file, and sync forces that to storage.
	 */
	static void truncate(File file) throws IOException { try (FileOutputStream output = new FileOutputStream(file)) { output.getFD().sync(); } }
}
