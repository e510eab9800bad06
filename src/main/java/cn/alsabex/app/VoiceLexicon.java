/*
 * Builds a set of lexicon words whose every pronunciation token appears in tokens.txt. prepare()
 * then splits text into runs of ASCII letters, digits and apostrophes and checks each run against
 * that set, with or without the quotes around it. Any other character that is neither whitespace
 * nor listed punctuation must itself be a lexicon entry, and only in Chinese mode. The first gap
 * throws instead of being skipped. If every word passes, the text is returned with curly single
 * quotes straightened.
 */
package cn.alsabex.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Checks text against an offline voice's lexicon; unknown words are rejected instead of being skipped. */
final class VoiceLexicon {
	private final Set<String> words = new HashSet<>();
	private final boolean chinese;
	private final boolean numberRules;

	VoiceLexicon(File directory, boolean chinese) throws IOException {
		this.chinese = chinese; numberRules = chinese && new File(directory, "number.fst").isFile();
		File tokens = new File(directory, "tokens.txt"); File lexicon = new File(directory, "lexicon.txt");
		// A missing file has length 0, so it passes these caps; opening it below then throws
		// FileNotFoundException.
		if (tokens.length() > 1_048_576L || lexicon.length() > 16_777_216L) throw new IOException("发音词表过大");
		Set<String> tokenSet = new HashSet<>(); try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(tokens), StandardCharsets.UTF_8))) { String line;
			// The token is the text before the last space, so "a 12" yields "a". Lines without a
			// space are ignored.
			while ((line = reader.readLine()) != null) { int split = line.lastIndexOf(' '); if (split >= 0) tokenSet.add(line.substring(0, split)); } }
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(lexicon), StandardCharsets.UTF_8))) {
			String line; int lines = 0; while ((line = reader.readLine()) != null) {
				if (++lines > 500_000 || line.length() > 16_384) throw new IOException("发音词表超出限制");
				// Needs a word plus at least one token. For example, "hi h i" is kept only if both
				// "h" and "i" are tokens.
				String[] parts = line.trim().split("\\s+"); boolean ok = parts.length > 1;
				for (int index = 1; ok && index < parts.length; ++index) ok = tokenSet.contains(parts[index]);
				if (ok) words.add(parts[0].toLowerCase(Locale.ROOT));
			} }
		if (words.isEmpty()) throw new IOException("发音词表没有可用条目");
	}

	String prepare(String text) throws IOException {
		// Straightening curly quotes lets "don’t" match a lexicon entry spelled "don't".
		String value = text.replace('\u2019', '\'').replace('\u2018', '\'');
		StringBuilder word = new StringBuilder();
		for (int index = 0; index < value.length();) {
			int code = value.codePointAt(index); index += Character.charCount(code);
			boolean latin = (code >= 'A' && code <= 'Z') || (code >= 'a' && code <= 'z') || (code >= '0' && code <= '9') || code == '\'';
			if (latin) { word.appendCodePoint(code); continue; }
			// Any character outside a run ends the current word, which is checked before the
			// character itself.
			check(word); word.setLength(0);
			// In non-Chinese mode every symbol outside the whitespace and punctuation allowance
			// throws.
			if (!Character.isWhitespace(code) && ".,;!?:-\"()[]{}，。；！？：、”“…—".indexOf(code) < 0) {
				String symbol = new String(Character.toChars(code)).toLowerCase(Locale.ROOT);
				if (!chinese || !words.contains(symbol)) throw new IOException("此离线声音暂不支持部分文字或符号，请切换系统声音。不会静默跳过。");
			}
		}
		// Checks the word still pending when the text ends inside a run.
		check(word); return value;
	}

	private void check(StringBuilder buffer) throws IOException {
		if (buffer.length() == 0) return; String word = buffer.toString().toLowerCase(Locale.ROOT);
		// Quotation marks around a word join its run, so a run is also checked without them; a
		// run of quotes alone is punctuation.
		String bare = word.replaceAll("^'+|'+$", ""); if (bare.isEmpty()) return;
		// A digits-only word is accepted only when number.fst exists in Chinese mode.
		if (words.contains(word) || words.contains(bare) || (numberRules && bare.matches("[0-9]+"))) return;
		String shown = word.length() > 40 ? word.substring(0, 40) + "…" : word;
		throw new IOException("离线声音词表未收录：" + shown + "。请切换系统声音；未跳过生词播放。");
	}
}
