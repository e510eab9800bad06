/*
 * Downloads a voice file over HTTP into a local file with resume support, computes its SHA-256 as
 * lowercase hex, and resolves relative paths under a root directory. The caller's Control is
 * called before each connection and after each buffer so it can cancel by throwing from check().
 * It receives the live connection, is given null when download ends, and gets the running byte
 * count. Both download and hash take the same expected size, which must lie between 1 and
 * MAX_FILE.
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

final class VoiceTransfer {
    /**
     * The cap is 512 MiB. It is the upper bound of the size range checked in both download and
     * hash.
     */
    static final long MAX_FILE = 512L * 1024L * 1024L;

    interface Control {
        void check() throws IOException;
        void connection(HttpURLConnection connection);
        void progress(long downloaded);
    }

    private VoiceTransfer() {}

    static void download(String address, File target, long expectedSize,
            Control control) throws IOException {
        if (expectedSize < 1 || expectedSize > MAX_FILE) {
            throw new IOException("语音文件大小不受支持");
        }
        // Bytes already on disk are kept as a prefix to resume from. A file longer than expected
        // cannot be such a prefix, so it is emptied instead.
        long length = target.isFile() ? target.length() : 0L;
        if (length > expectedSize) {
            truncate(target);
            length = 0L;
        }
        // A complete file returns before any connection is opened, so control.connection(null) is
        // not called on this path.
        if (length == expectedSize) {
            return;
        }

        URL current = ModelTransfer.https(address);
        HttpURLConnection connection = null;
        int redirects = 0;
        try {
            while (true) {
                control.check();
                connection = (HttpURLConnection) current.openConnection();
                control.connection(connection);
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(20_000);
                // Redirects are followed by hand so that every Location goes through
                // ModelTransfer.https and is counted.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent", "AlsaBex/0.4.0");
                if (length > 0L) {
                    // With expected 1000 and 400 bytes on disk, this sends "bytes=400-".
                    connection.setRequestProperty("Range", "bytes=" + length + "-");
                }
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 ||
                        status == 307 || status == 308) {
                    // The post-increment allows five redirects; the sixth throws because the
                    // counter is already 5.
                    if (redirects++ >= 5) {
                        throw new IOException("语音下载重定向过多");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("语音下载缺少跳转地址");
                    }
                    // A relative Location is resolved against the URL that returned it.
                    current = ModelTransfer.https(new URL(current, location).toString());
                    connection.disconnect();
                    continue;
                }
                // A 200 response means the server ignored Range. Resetting length also makes the
                // output below open without append.
                if (status == HttpURLConnection.HTTP_OK) {
                    // Full response: the partial file is overwritten from the start.
                    length = 0L;
                } else if (status != HttpURLConnection.HTTP_PARTIAL ||
                        !ModelTransfer.range(connection.getHeaderField("Content-Range"),
                                length, expectedSize)) {
                    throw new IOException("语音下载响应或续传范围不正确：" + status);
                }

                String encoding = connection.getHeaderField("Content-Encoding");
                if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                    throw new IOException("语音文件传输编码不受支持");
                }
                // A length of -1 means the server gave none, and that is accepted. Otherwise it
                // must equal the remaining bytes, for example 1000 - 400 = 600.
                long declared = connection.getContentLengthLong();
                if (declared >= 0L && declared != expectedSize - length) {
                    throw new IOException("语音文件长度不匹配");
                }
                try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(target, length > 0L)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        control.check();
                        if (read == 0) {
                            continue;
                        }
                        // The test is written as a subtraction so that length + read cannot
                        // overflow. It rejects a chunk before any byte past expectedSize is
                        // written.
                        if (length > expectedSize - read) {
                            throw new IOException("语音文件超过目录限制");
                        }
                        output.write(buffer, 0, read);
                        length += read;
                        control.progress(length);
                    }
                    // A short stream leaves the partial file in place, so a later call resumes
                    // with a Range request.
                    if (length != expectedSize) {
                        throw new IOException("语音下载中断，可重新操作续传");
                    }
                    output.getFD().sync();
                    return;
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // The connection is cleared in finally, so the caller is told on success, failure and
            // cancellation alike.
            control.connection(null);
        }
    }

    /**
     * Returns 64 lowercase hex characters. The size is checked before reading and again after, so
     * a file that grows or shrinks while it is read throws.
     */
    static String hash(File file, long expectedSize, Control control) throws IOException {
        if (expectedSize < 1 || expectedSize > MAX_FILE ||
                file.length() != expectedSize) {
            throw new IOException("语音文件大小校验失败");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            long total = 0L;
            try (InputStream input = new FileInputStream(file)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    control.check();
                    if (total > expectedSize - read) {
                        throw new IOException("语音文件发生变化");
                    }
                    digest.update(buffer, 0, read);
                    total += read;
                }
            }
            control.check();
            if (total != expectedSize) {
                throw new IOException("语音文件长度变化");
            }
            StringBuilder text = new StringBuilder(64);
            for (byte value : digest.digest()) {
                // Masking with 0xff prints negative bytes as two unsigned hex digits.
                text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    /**
     * Opening without append cuts the file to zero length, and sync makes that lasting on disk.
     */
    static void truncate(File file) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.getFD().sync();
        }
    }

    static File child(File root, String relative) throws IOException {
        if (relative == null || relative.isEmpty() || relative.length() > 160 ||
                relative.startsWith("/") || relative.contains("\\") ||
                relative.contains(":")) {
            throw new IOException("语音文件路径无效");
        }
        // The -1 limit keeps trailing empty parts, so "a/" and "a//b" are rejected by the isEmpty
        // check.
        for (String part : relative.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..") ||
                    !part.matches("[A-Za-z0-9._-]+")) {
                throw new IOException("语音文件路径不受支持");
            }
        }
        // The resolved path must stay inside the root directory.
        File result = new File(root, relative).getCanonicalFile();
        // The separator is appended so that a sibling such as "/rootX" does not pass as inside
        // "/root".
        String prefix = root.getCanonicalPath() + File.separator;
        if (!result.getPath().startsWith(prefix)) {
            throw new IOException("语音文件不能越过私有目录");
        }
        return result;
    }
}
