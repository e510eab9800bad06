/*
 * Turns a plain-text file or an EPUB archive into a Book made of titled Chapter pieces. Text input
 * is decoded by its byte-order mark, or else by strict UTF-8 with a GB18030 fallback. It is
 * rejected if it looks binary, then cut into chapters at lines that match HEADING. EPUB input is
 * unzipped into an in-memory map under entry-count and size caps; container.xml names the package
 * document, whose manifest and spine choose the XHTML/HTML files that html() reduces to
 * paragraphs. Both paths end in addChapters, and all XML is parsed through xml(), which refuses
 * DTD and entity declarations.
 */
package cn.alsabex.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** Security-hardened TXT/EPUB-only parser. */
public final class BookParser {
    /**
     * Checked before an entry's data is read, so the 5001st entry fails at once; directory entries
     * count too.
     */
    private static final int ENTRY_COUNT_LIMIT = 5_000;
    /**
     * 8,388,608 bytes of uncompressed data per entry, checked against the declared size and again
     * against the bytes actually read.
     */
    private static final int ENTRY_LIMIT = 8 * 1024 * 1024;
    /**
     * Sum of uncompressed bytes over all entries (52,428,800), kept in a long so it cannot
     * overflow.
     */
    private static final int TOTAL_LIMIT = 50 * 1024 * 1024;
    /**
     * Upper bound in chars for one Chapter's text; addChapters cuts at or before it, preferring a
     * paragraph break in the second half.
     */
    private static final int CHAPTER_SIZE = 30_000;
    /**
     * Matched against whole trimmed lines of at most 100 chars: Chinese ordinal headings such as
     * 第十二章 with any trailing text, "Chapter 12", "Part IV" or "book iii" optionally followed by
     * more words, or one of the fixed preface/epilogue words standing alone.
     */
    private static final Pattern HEADING = Pattern.compile("^(?:第[零〇一二三四五六七八九十百千万两0-9]+[章节卷部篇回].*|(?:chapter|part|book)\\s+[0-9ivxlcdm]+(?:\\b.*)?|序章|序言|前言|楔子|后记|尾声)$", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the body between '&' and ';': '#' with decimal or x-prefixed hex digits, or a
     * letter followed by at least one letter or digit, so one-letter names never match.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#(?:[xX][0-9a-fA-F]+|[0-9]+)|[a-zA-Z][a-zA-Z0-9]+);");
    /**
     * Built once at class load and only read afterwards, by entities().
     */
    private static final Map<String, String> ENTITIES = entityMap();

    /**
     * Text holds paragraphs joined by blank lines; a title may carry a " (n)" suffix added by
     * addChapters.
     */
    public static class Chapter { public String title, text; }
    /**
     * Neither parse method returns a book whose list is empty; both throw instead.
     */
    public static class Book { public String title; public List<Chapter> chapters = new ArrayList<>(); }

    private BookParser() { }

    /**
     * fileName only supplies the title. Decoding failures surface as CharacterCodingException,
     * which is an IOException.
     */
    public static Book parseTxt(byte[] data, String fileName) throws Exception {
        if (data == null || data.length == 0) throw new IOException("Empty TXT book");
        if (data.length > 50 * 1024 * 1024) throw new IOException("TXT exceeds 50 MB limit");
        String text = decodeText(data);
        // Counts control characters other than line breaks, tab and form feed; a NUL char fails
        // immediately.
        int controls = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == 0) throw new IOException("Binary data is not a TXT book");
            if (Character.isISOControl(ch) && ch != '\n' && ch != '\r' && ch != '\t' && ch != '\f') controls++;
        }
        // Allows at most one stray control char per 100 chars by integer division: 250 chars allow
        // 2, and text shorter than 100 chars allows none.
        if (controls > Math.max(0, text.length() / 100)) throw new IOException("Binary data is not a TXT book");
        // CRLF is replaced first so it becomes one break rather than two; form feeds also count as
        // line breaks.
        text = text.replace("\r\n", "\n").replace('\r', '\n').replace('\f', '\n');
        Book book = new Book(); book.title = baseTitle(fileName);
        // Text before the first heading is collected under the book title.
        String chapterTitle = book.title; StringBuilder content = new StringBuilder();
        // Limit -1 keeps trailing empty strings, which the empty-line check below drops anyway.
        for (String rawLine : text.split("\n", -1)) {
            String line = rawLine.trim();
            // A heading flushes what has been gathered under the previous title and then, falling
            // through, becomes the first paragraph of its own chapter. A heading on the first line
            // flushes empty content, which adds nothing.
            if (line.length() <= 100 && HEADING.matcher(line).matches()) {
                addChapters(book, chapterTitle, content.toString()); content.setLength(0); chapterTitle = line;
            }
            // Each non-empty source line becomes its own paragraph, separated from the last by a
            // blank line.
            if (!line.isEmpty()) { if (content.length() > 0) content.append("\n\n"); content.append(line); }
        }
        // Flushes the last chapter, which the loop never does.
        addChapters(book, chapterTitle, content.toString());
        if (book.chapters.isEmpty()) throw new IOException("Empty TXT book");
        return book;
    }

    /**
     * Reads the whole archive before looking at any XML; closing the zip stream also closes input.
     * Spine order gives chapter order.
     */
    public static Book parseEpub(InputStream input, String fileName) throws Exception {
        if (input == null) throw new IOException("Missing EPUB input");
        // Keys are zipPath-normalized names, so lookups must use normalized paths as produced by
        // resolve.
        Map<String, byte[]> entries = new HashMap<>();
        int count = 0; long total = 0;
        try (ZipInputStream zip = new ZipInputStream(input)) {
            ZipEntry entry; byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                count++;
                if (count > ENTRY_COUNT_LIMIT) throw new IOException("EPUB exceeds 5000 ZIP entries");
                // The name is normalized and checked before any of its data is read.
                String name = zipPath(entry.getName());
                // getSize is -1 when the size is unknown, which passes here; the read loop
                // enforces the limit on real bytes.
                if (entry.getSize() > ENTRY_LIMIT) throw new IOException("EPUB entry exceeds 8 MB limit");
                ByteArrayOutputStream out = new ByteArrayOutputStream(); int read;
                while ((read = zip.read(buffer)) != -1) {
                    // Both limits are tested before the chunk is written, so the buffer never
                    // holds more than ENTRY_LIMIT bytes.
                    total += read;
                    if (out.size() + (long) read > ENTRY_LIMIT) throw new IOException("EPUB entry exceeds 8 MB limit");
                    if (total > TOTAL_LIMIT) throw new IOException("EPUB exceeds 50 MB uncompressed limit");
                    out.write(buffer, 0, read);
                }
                // Directory entries are drained but not stored. Names that normalize alike, such
                // as "a/b" and "./a//b", count as duplicates and abort.
                if (!entry.isDirectory() && entries.put(name, out.toByteArray()) != null) throw new IOException("Duplicate EPUB path: " + name);
                zip.closeEntry();
            }
        }
        // Only the first rootfile found, in any namespace, is used.
        Document container = xml(required(entries, "META-INF/container.xml")); NodeList roots = container.getElementsByTagNameNS("*", "rootfile");
        if (roots.getLength() == 0) throw new IOException("EPUB container has no package rootfile");
        // Base "" resolves full-path from the archive root; resolve also drops any fragment and
        // percent-decodes.
        String opfPath = resolve("", ((Element) roots.item(0)).getAttribute("full-path"));
        Document packageDocument = xml(required(entries, opfPath));
        Book book = new Book(); book.title = baseTitle(fileName);
        // Uses the first element named title in any namespace; a blank one keeps the file-name
        // title.
        NodeList titleNodes = packageDocument.getElementsByTagNameNS("*", "title");
        if (titleNodes.getLength() > 0 && !titleNodes.item(0).getTextContent().trim().isEmpty()) book.title = titleNodes.item(0).getTextContent().trim();

        Map<String, Element> manifest = new LinkedHashMap<>(); NodeList items = packageDocument.getElementsByTagNameNS("*", "item");
        for (int i = 0; i < items.getLength(); i++) {
            Element e = (Element) items.item(i); String id = e.getAttribute("id");
            // An empty or repeated id aborts the parse.
            if (id.isEmpty() || manifest.put(id, e) != null) throw new IOException("Invalid/duplicate EPUB manifest ID");
            // The result is discarded; only the thrown IOException matters, and it aborts the
            // whole book even for items the spine never uses.
            resolve(opfPath, e.getAttribute("href")); // validates the path.
        }
        NodeList refs = packageDocument.getElementsByTagNameNS("*", "itemref");
        // Runs before any chapter is decoded, so a rejected encryption descriptor yields no
        // partial book.
        validateEncryption(entries, opfPath, manifest, refs);
        for (int i = 0; i < refs.getLength(); i++) {
            // A missing idref gives "", which is never a manifest key because empty ids were
            // rejected above.
            Element referenced = manifest.get(((Element) refs.item(i)).getAttribute("idref"));
            if (referenced == null) throw new IOException("EPUB spine references missing manifest item");
            String mediaType = referenced.getAttribute("media-type");
            // A non-HTML spine item aborts the whole book instead of being skipped.
            if (!mediaType.equals("application/xhtml+xml") && !mediaType.equals("text/html")) throw new IOException("Unsupported EPUB spine media type: " + mediaType);
            String chapterPath = resolve(opfPath, referenced.getAttribute("href"));
            HtmlText chapter = html(decodeXmlText(required(entries, chapterPath)));
            // Title order: first h1/h2 of the chapter, then the manifest item's title attribute,
            // then the file base name, e.g. "Text/ch01.xhtml" gives "ch01".
            String title = chapter.title.isEmpty() ? referenced.getAttribute("title").trim() : chapter.title;
            if (title.isEmpty()) title = baseTitle(chapterPath);
            // Spine items with no text add no chapter.
            addChapters(book, title, chapter.text);
        }
        if (book.chapters.isEmpty()) throw new IOException("EPUB has no readable spine content");
        return book;
    }

    /**
     * Without encryption.xml there is nothing to check. Otherwise every EncryptedData must use one
     * of two font-embedding algorithm identifiers and must point at an existing manifest font that
     * the spine does not reference, or the book is refused.
     */
    private static void validateEncryption(Map<String, byte[]> entries, String opfPath,
                                           Map<String, Element> manifest, NodeList spineRefs) throws Exception {
        byte[] encryption = entries.get("META-INF/encryption.xml");
        if (encryption == null) return;
        // Only elements in the XML Encryption namespace count, so a descriptor with none of them
        // is refused.
        NodeList data = xml(encryption).getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedData");
        if (data.getLength() == 0) throw new IOException("Invalid EPUB encryption descriptor");
        for (int i = 0; i < data.getLength(); i++) {
            Element item = (Element) data.item(i);
            NodeList methods = item.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod");
            NodeList refs = item.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "CipherReference");
            // Exactly one method and one cipher reference per entry.
            if (methods.getLength() != 1 || refs.getLength() != 1) throw new IOException("Unsupported EPUB encryption descriptor");
            String algorithm = ((Element) methods.item(0)).getAttribute("Algorithm");
            if (!algorithm.equals("http://www.idpf.org/2008/embedding") && !algorithm.equals("http://ns.adobe.com/pdf/enc#RC")) {
                throw new IOException("Encrypted/DRM EPUB is not supported");
            }
            // The URI is resolved from the archive root, not from the OPF directory.
            String target = resolve("", ((Element) refs.item(0)).getAttribute("URI"));
            String lower = target.toLowerCase(Locale.ROOT);
            boolean fontPath = lower.endsWith(".otf") || lower.endsWith(".ttf") || lower.endsWith(".woff")
                    || lower.endsWith(".woff2") || lower.endsWith(".ttc") || lower.endsWith(".otc");
            boolean manifestedFont = false;
            // Every manifest item whose href resolves to the target must have a font media type,
            // and a non-font match throws at once. With no matching item manifestedFont stays
            // false and the check below fails.
            for (Element manifestItem : manifest.values()) {
                if (!resolve(opfPath, manifestItem.getAttribute("href")).equals(target)) continue;
                String mediaType = manifestItem.getAttribute("media-type").toLowerCase(Locale.ROOT);
                manifestedFont = mediaType.equals("font/otf") || mediaType.equals("font/ttf")
                        || mediaType.equals("font/woff") || mediaType.equals("font/woff2")
                        || mediaType.equals("font/collection") || mediaType.equals("font/opentype")
                        || mediaType.equals("application/vnd.ms-opentype") || mediaType.equals("application/font-sfnt")
                        || mediaType.equals("application/font-woff") || mediaType.equals("application/x-font-ttf")
                        || mediaType.equals("application/x-font-opentype");
                if (!manifestedFont) throw new IOException("EPUB obfuscation target is not a font");
            }
            // Requires a font extension, a font manifest entry and an actual archive entry at that
            // path.
            if (!fontPath || !manifestedFont || !entries.containsKey(target)) {
                throw new IOException("EPUB obfuscation target must be an existing manifest font");
            }
            for (int ref = 0; ref < spineRefs.getLength(); ref++) {
                Element referenced = manifest.get(((Element) spineRefs.item(ref)).getAttribute("idref"));
                if (referenced != null && resolve(opfPath, referenced.getAttribute("href")).equals(target)) {
                    throw new IOException("Encrypted EPUB spine content is not supported");
                }
            }
        }
    }

    /**
     * BOM order: EF BB BF gives UTF-8, FF FE gives UTF-16LE, FE FF gives UTF-16BE, and BOM bytes
     * are skipped. Without a BOM, bytes that are not valid UTF-8 are retried as GB18030; if that
     * also fails the exception propagates.
     */
    private static String decodeText(byte[] data) throws Exception {
        if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf) return strict(data, 3, "UTF-8");
        if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe) return strict(data, 2, "UTF-16LE");
        if (data.length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff) return strict(data, 2, "UTF-16BE");
        try { return strict(data, 0, "UTF-8"); } catch (CharacterCodingException ignored) { return strict(data, 0, "GB18030"); }
    }

    /**
     * REPORT makes bad input throw instead of inserting replacement chars, which is what lets
     * decodeText's fallback trigger. An unknown charset name throws an unchecked exception from
     * Charset.forName.
     */
    private static String strict(byte[] data, int off, String charset) throws CharacterCodingException {
        return Charset.forName(charset).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data, off, data.length - off)).toString();
    }

    /**
     * A leading FF or FE byte hands over to decodeText, which still runs its UTF-8/GB18030 tries
     * if the mark is incomplete.
     */
    private static String decodeXmlText(byte[] data) throws Exception {
        if (data.length >= 2 && ((data[0] & 0xff) == 0xff || (data[0] & 0xff) == 0xfe)) return decodeText(data);
        // Without a BOM, UTF-16 is recognized from '<' paired with a zero byte: 00 3C as
        // big-endian, 3C 00 as little-endian.
        if (data.length >= 4 && data[0] == 0 && data[1] == '<') return strict(data, 0, "UTF-16BE");
        if (data.length >= 4 && data[0] == '<' && data[1] == 0) return strict(data, 0, "UTF-16LE");
        // Up to 256 bytes are read as ASCII only to find the encoding pseudo-attribute of the XML
        // declaration.
        String prefix = new String(data, 0, Math.min(data.length, 256), Charset.forName("US-ASCII"));
        Matcher m = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE).matcher(prefix);
        int off = 0;
        if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf) off = 3;
        // A declared encoding decodes from byte 0 using the name as written.
        if (m.find()) return strict(data, 0, m.group(1));
        // Default is UTF-8, skipping a UTF-8 BOM if present.
        return strict(data, off, "UTF-8");
    }

    private static Document xml(byte[] data) throws Exception {
        String xml = decodeXmlText(data);
        // Case-insensitive substring test, so the text anywhere, even in a comment or paragraph,
        // refuses the document.
        if (xml.toUpperCase(Locale.ROOT).contains("<!DOCTYPE") || xml.toUpperCase(Locale.ROOT).contains("<!ENTITY")) {
            throw new IOException("XML DTD/entities are forbidden");
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance(); f.setNamespaceAware(true);
        // feature() ignores parsers that reject a setting, so the string check above and the
        // resolver below still apply then.
        feature(f, "http://apache.org/xml/features/disallow-doctype-decl", true);
        feature(f, "http://xml.org/sax/features/external-general-entities", false);
        feature(f, "http://xml.org/sax/features/external-parameter-entities", false);
        feature(f, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try { f.setXIncludeAware(false); } catch (UnsupportedOperationException ignored) { }
        f.setExpandEntityReferences(false);
        DocumentBuilder b = f.newDocumentBuilder();
        // Any external entity lookup throws rather than loading anything.
        b.setEntityResolver((pub, sys) -> { throw new SAXException("External XML entities forbidden"); });
        // DefaultHandler ignores recoverable errors; rethrowing makes both error kinds end the
        // parse.
        b.setErrorHandler(new DefaultHandler() { @Override public void error(SAXParseException e) throws SAXException { throw e; }
            @Override public void fatalError(SAXParseException e) throws SAXException { throw e; } });
        // Parsing a character stream means the encoding chosen by decodeXmlText is the one used.
        return b.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Unsupported or unrecognized features are skipped silently.
     */
    private static void feature(DocumentBuilderFactory f, String name, boolean value) {
        try { f.setFeature(name, value); } catch (Exception ignored) { }
    }

    /**
     * The path must be in normalized form; a missing entry throws with the path in the message.
     */
    private static byte[] required(Map<String, byte[]> entries, String path) throws IOException {
        byte[] data = entries.get(path); if (data == null) throw new IOException("Missing EPUB entry: " + path); return data;
    }

    /**
     * Rejects absolute names, backslashes, colons, control chars and any ".." segment, and drops
     * empty and "." segments: "OEBPS//./text/c1.xhtml" becomes "OEBPS/text/c1.xhtml", while
     * "a/../b" throws.
     */
    private static String zipPath(String raw) throws IOException {
        if (raw == null || raw.isEmpty() || raw.startsWith("/") || raw.indexOf('\\') >= 0 || raw.indexOf(':') >= 0) throw new IOException("Unsafe ZIP path");
        for (int i = 0; i < raw.length(); i++) if (Character.isISOControl(raw.charAt(i))) throw new IOException("Unsafe ZIP path");
        StringBuilder result = new StringBuilder();
        for (String segment : raw.split("/")) {
            if (segment.equals("..")) throw new IOException("ZIP traversal path rejected");
            if (segment.isEmpty() || segment.equals(".")) continue;
            if (result.length() > 0) result.append('/'); result.append(segment);
        }
        if (result.length() == 0) throw new IOException("Empty ZIP path");
        return result.toString();
    }

    /**
     * Resolves ref against baseFile's directory. Example: base "OEBPS/content.opf", ref
     * "../Text/c%201.xhtml#p3" loses "#p3", decodes to "../Text/c 1.xhtml", starts from [OEBPS],
     * pops it, and returns "Text/c 1.xhtml"; one more ".." would throw.
     */
    private static String resolve(String baseFile, String ref) throws IOException {
        int hash = ref.indexOf('#'); if (hash >= 0) ref = ref.substring(0, hash);
        String decoded;
        // '+' is escaped first because URLDecoder would turn it into a space. Malformed %
        // sequences throw and are wrapped.
        try { decoded = URLDecoder.decode(ref.replace("+", "%2B"), "UTF-8"); }
        catch (Exception error) { throw new IOException("Invalid encoded EPUB path", error); }
        // Checks run after decoding, so encoded forms such as %5C are caught too. A ref that was
        // only a fragment becomes empty and is refused.
        if (decoded.isEmpty() || decoded.startsWith("/") || decoded.indexOf('\\') >= 0 || decoded.indexOf(':') >= 0 || decoded.indexOf('?') >= 0) throw new IOException("Unsafe EPUB reference");
        for (int i = 0; i < decoded.length(); i++) if (Character.isISOControl(decoded.charAt(i))) throw new IOException("Unsafe EPUB reference");
        Deque<String> parts = new ArrayDeque<>(); int slash = baseFile.lastIndexOf('/');
        // A base with no '/' (such as "") contributes no segments.
        if (slash >= 0) for (String s : baseFile.substring(0, slash).split("/")) parts.addLast(s);
        for (String segment : decoded.split("/")) {
            if (segment.isEmpty() || segment.equals(".")) continue;
            if (segment.equals("..")) { if (parts.isEmpty()) throw new IOException("EPUB path escapes archive root"); parts.removeLast(); }
            else parts.addLast(segment);
        }
        // E.g. "a/.." from the root leaves nothing.
        if (parts.isEmpty()) throw new IOException("Empty EPUB reference");
        StringBuilder out = new StringBuilder(); for (String s : parts) { if (out.length() > 0) out.append('/'); out.append(s); }
        return out.toString();
    }

    /**
     * "C:\\books\\My Novel.txt" gives "My Novel". Since dot must be above 0, a name like ".txt"
     * keeps its dot; null or blank gives "Untitled".
     */
    private static String baseTitle(String name) {
        if (name == null || name.trim().isEmpty()) return "Untitled";
        name = name.replace('\\', '/'); int idx = name.lastIndexOf('/'); if (idx >= 0) name = name.substring(idx + 1);
        int dot = name.lastIndexOf('.'); if (dot > 0) name = name.substring(0, dot); return name.trim().isEmpty() ? "Untitled" : name.trim();
    }

    /**
     * Empty or blank text adds nothing. The first piece keeps title; later ones get " (2)", " (3)"
     * and so on.
     */
    private static void addChapters(Book book, String title, String text) {
        String clean = text.trim(); int start = 0, ordinal = 0;
        while (start < clean.length()) {
            int end = Math.min(clean.length(), start + CHAPTER_SIZE);
            // Example: from start 0 the limit is 30000. A blank line at 20000 (past 15000) cuts
            // there; one only at 10000 forces a hard cut at 30000, moved back one char if that
            // would split a surrogate pair.
            if (end < clean.length()) { int split = clean.lastIndexOf("\n\n", end); if (split > start + CHAPTER_SIZE / 2) end = split; else if (Character.isHighSurrogate(clean.charAt(end - 1))) end--; }
            String chunk = clean.substring(start, end).trim();
            if (!chunk.isEmpty()) { Chapter chapter = new Chapter(); chapter.title = title + (ordinal == 0 ? "" : " (" + (ordinal + 1) + ")");
                chapter.text = chunk; book.chapters.add(chapter); ordinal++; }
            // Skipping whitespace starts the next piece on text; end always exceeds start, so the
            // loop advances.
            start = end; while (start < clean.length() && Character.isWhitespace(clean.charAt(start))) start++;
        }
    }

    /**
     * title stays "" unless an h1/h2 heading was found.
     */
    private static final class HtmlText { String title = ""; String text; }

    /**
     * Scans the markup by hand rather than parsing it as XML, so malformed chapters still yield
     * text. Comments and declarations are skipped, and script, style and head contents are
     * dropped. Text runs are entity-decoded, and block tags add paragraph breaks that the final
     * pass collapses.
     */
    private static HtmlText html(String source) throws IOException {
        // No DTD/entity declarations are accepted; named entities below are a defined safe subset.
        if (source.toUpperCase(Locale.ROOT).contains("<!ENTITY")) throw new IOException("HTML entity declarations are forbidden");
        HtmlText out = new HtmlText(); StringBuilder buffer = new StringBuilder(); StringBuilder title = new StringBuilder();
        // hiddenTag is the element whose content is being skipped; titleTag records whether h1 or
        // h2 opened the title.
        boolean inTitle = false; String hiddenTag = ""; String titleTag = "";
        for (int i = 0; i < source.length();) {
            if (!hiddenTag.isEmpty()) {
                // Skips to the first matching close tag, ignoring nesting; with no close, the rest
                // of the document is dropped.
                int close = hiddenClose(source, i, hiddenTag); if (close < 0) break;
                // close + 2 is just past "</"; the scan resumes after the '>'.
                int end = tagEnd(source, close + 2); if (end < 0) break; i = end + 1; hiddenTag = ""; continue;
            }
            // An unterminated comment ends the scan.
            if (source.startsWith("<!--", i)) { i = source.indexOf("-->", i + 4); if (i < 0) break; i += 3; continue; }
            char ch = source.charAt(i);
            if (ch == '<') {
                // A '<' with no closing '>' ends the scan.
                int end = tagEnd(source, i + 1); if (end < 0) { if (hiddenTag.isEmpty()) buffer.append(' '); break; }
                String raw = source.substring(i + 1, end).trim(); String tag = raw.toLowerCase(Locale.ROOT); i = end + 1;
                // Covers DOCTYPE, CDATA openers and processing instructions.
                if (tag.startsWith("!") || tag.startsWith("?")) continue;
                boolean closing = tag.startsWith("/");
                boolean selfClosing = tag.endsWith("/");
                if (closing) tag = tag.substring(1).trim();
                // Name is the leading run of letters, digits, ':' and '-'; the prefix is then
                // dropped, so "xhtml:p" becomes "p".
                int n = 0; while (n < tag.length() && (Character.isLetterOrDigit(tag.charAt(n)) || tag.charAt(n) == ':' || tag.charAt(n) == '-')) n++;
                String name = tag.substring(0, n); int colon = name.indexOf(':'); if (colon >= 0) name = name.substring(colon + 1);
                // "<script/>" has no content, so nothing is hidden.
                if (!closing && (name.equals("script") || name.equals("style") || name.equals("head"))) {
                    if (selfClosing) continue;
                    hiddenTag = name; continue;
                }
                // Once a title is set, later headings are ignored for it. The close must match the
                // opening name, so "<h1>…</h2>" keeps collecting.
                if ((name.equals("h1") || name.equals("h2")) && out.title.isEmpty()) {
                    if (!closing && !inTitle) { title.setLength(0); inTitle = true; titleTag = name; }
                    else if (closing && name.equals(titleTag)) { out.title = clean(title.toString()); inTitle = false; }
                }
                // Both opening and closing block tags add a break; repeated breaks merge in the
                // final pass.
                if (isBlock(name)) buffer.append("\n\n");
            } else {
                int end = source.indexOf('<', i); if (end < 0) end = source.length();
                // Heading text goes into both the title and the body.
                if (hiddenTag.isEmpty()) { String text = entities(source.substring(i, end)); buffer.append(text); if (inTitle) title.append(text); }
                i = end;
            }
        }
        // A document ending inside an open title heading still uses what was gathered.
        if (out.title.isEmpty() && inTitle) out.title = clean(title.toString());
        // Splits on a newline, optional whitespace and another newline; inside each piece clean()
        // turns any remaining newlines into single spaces.
        StringBuilder result = new StringBuilder(); for (String s : buffer.toString().split("\\n\\s*\\n")) {
            String cleaned = clean(s); if (!cleaned.isEmpty()) { if (result.length() > 0) result.append("\n\n"); result.append(cleaned); } }
        out.text = result.toString(); return out;
    }

    /**
     * Returns the index of the first "</" whose name, after the last colon, equals name ignoring
     * case and is followed by '>' or whitespace: "</SCRIPT >" matches script, but "</scripts>"
     * does not. A name at the very end of input fails.
     */
    private static int hiddenClose(String source, int from, String name) {
        for (int i; (i = source.indexOf("</", from)) >= 0; from = i + 2) {
            int j = i + 2, start = j; while (j < source.length()) { char c = source.charAt(j); if (c == ':') start = j + 1; else if (!Character.isLetterOrDigit(c) && c != '-') break; j++; }
            if (j < source.length() && j - start == name.length() && source.regionMatches(true, start, name, 0, name.length())
                    && (source.charAt(j) == '>' || Character.isWhitespace(source.charAt(j)))) return i;
        } return -1;
    }

    /**
     * Returns the first '>' outside single or double quotes, so '>' inside an attribute value does
     * not end the tag; -1 if none.
     */
    private static int tagEnd(String source, int from) {
        char quote = 0; while (from < source.length()) { char c = source.charAt(from); if (quote != 0) { if (c == quote) quote = 0; }
            else if (c == '\'' || c == '"') quote = c; else if (c == '>') return from; from++; } return -1;
    }

    /**
     * Closing tags pass here too, since html() strips the '/' before the lookup.
     */
    private static boolean isBlock(String name) {
        return name.equals("p") || name.equals("div") || name.equals("br") || name.equals("li") || name.equals("section") || name.equals("article")
                || name.equals("blockquote") || name.equals("tr") || name.equals("hr") || name.equals("h1") || name.equals("h2")
                || name.equals("h3") || name.equals("h4") || name.equals("h5") || name.equals("h6");
    }

    /**
     * Turns no-break spaces into spaces, then collapses each run of whitespace and zero-width
     * spaces to one space.
     */
    private static String clean(String value) { return value.replace('\u00a0', ' ').replaceAll("[\\s\\u200b]+", " ").trim(); }

    /**
     * The first list is in code-point order: entry i maps to char 0xA0 + i, so nbsp is U+00A0 and
     * iexcl is U+00A1. Inserting or removing a name shifts every later mapping.
     */
    private static Map<String, String> entityMap() {
        Map<String, String> m = new HashMap<>(); String[] numeric = "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml".split(" ");
        for (int i = 0; i < numeric.length; i++) m.put(numeric[i], String.valueOf((char) (0xa0 + i)));
        // Paired with v by index, so both arrays must keep the same length and order.
        String names = "amp lt gt quot apos mdash ndash hellip lsquo rsquo ldquo rdquo bull euro trade ensp emsp thinsp lsaquo rsaquo";
        String[] n = names.split(" "); String[] v = {"&", "<", ">", "\"", "'", "—", "–", "…", "‘", "’", "“", "”", "•", "€", "™", " ", " ", " ", "‹", "›"};
        for (int i = 0; i < n.length; i++) m.put(n[i], v[i]); return m;
    }

    /**
     * Decimal and hex references become their code point and known names come from ENTITIES.
     * Unknown names and numbers that fail to parse or are out of range are kept as written.
     */
    private static String entities(String source) {
        // NUL and surrogate code points are left as written instead of being expanded.
        Matcher matcher = ENTITY.matcher(source);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String body = matcher.group(1);
            String replacement = null;
            if (body.startsWith("#")) {
                try {
                    // A number too large for int throws NumberFormatException, an
                    // IllegalArgumentException, and stays as written; isValidCodePoint rejects
                    // values above 0x10FFFF.
                    int codePoint = body.length() > 2 && (body.charAt(1) == 'x' || body.charAt(1) == 'X')
                            ? Integer.parseInt(body.substring(2), 16)
                            : Integer.parseInt(body.substring(1));
                    if (Character.isValidCodePoint(codePoint) && codePoint != 0
                            && (codePoint < Character.MIN_SURROGATE || codePoint > Character.MAX_SURROGATE)) {
                        replacement = new String(Character.toChars(codePoint));
                    }
                } catch (IllegalArgumentException ignored) { }
            } else {
                replacement = ENTITIES.get(body);
            }
            if (replacement == null) replacement = matcher.group();
            // quoteReplacement keeps '$' and '\' literal, e.g. "&#36;" yields "$" rather than a
            // group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
