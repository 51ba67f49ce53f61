/*
 * Wraps a set of preconfigured HTTP clients for API calls and verified file downloads. The
 * constructor builds one base client and derives the long-poll, short-timeout and streaming
 * clients from copies of its settings, so they all inherit the base options. sendRequest puts the
 * path after the server setting, adds bearer and custom headers, posts a body when one is given,
 * and returns the decoded response text, throwing HttpStatusException on an unsuccessful status. downloadFile resumes
 * into a sibling .part file, hashes it with SHA-256 and renames it into place only when the digest
 * matches.
 */
package unnamed;

import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.ByteString;

public final class ApiClient {
    /**
     * Its invoke() gives the server origin (the server setting) at the start of every sendRequest.
     */
    public final BoxTaskDispatcher clientConfig;
    public final OkHttpClient httpClient;
    public final OkHttpClient longPollClient;
    public final OkHttpClient shortTimeoutClient;
    public final MediaType jsonType;
    public final MediaType jpegType;
    public final MediaType textType;
    public final OkHttpClient webSocketClient;

    public ApiClient(BoxTaskDispatcher dispatcher) {
        this.clientConfig = dispatcher;
        // Base settings: connect timeout 15 s, read timeout 30 s, and retry on connection failure
        // switched on. Every other client below starts from a copy of these settings via
        // httpClient.newBuilder().
        OkHttpClient.Builder timeouts = new OkHttpClient.Builder();
        timeouts.connectTimeout(15L, TimeUnit.SECONDS);
        timeouts.readTimeout(30L, TimeUnit.SECONDS);
        timeouts.retryOnConnectionFailure(true);
        this.httpClient = timeouts.build();
        // Copy of the base settings with only the read timeout raised to 60; downloadFile uses this client.
        OkHttpClient.Builder longPoll = this.httpClient.newBuilder();
        longPoll.readTimeout(60L, TimeUnit.SECONDS);
        this.longPollClient = longPoll.build();
        // Copy with the connect and read timeouts lowered to 4 and 6; everything else matches the base client.
        OkHttpClient.Builder shortTimeouts = this.httpClient.newBuilder();
        shortTimeouts.connectTimeout(4L, TimeUnit.SECONDS);
        shortTimeouts.readTimeout(6L, TimeUnit.SECONDS);
        this.shortTimeoutClient = shortTimeouts.build();
        // Media types are parsed once here so request bodies can reuse them.
        this.jsonType = MediaType.get("application/json");
        this.jpegType = MediaType.get("image/jpeg");
        this.textType = MediaType.get("text/plain; charset=utf-8");
        // Shares the base settings except the read timeout, set to 0 (none), and a 30 s ping interval.
        OkHttpClient.Builder streaming = this.httpClient.newBuilder();
        streaming.readTimeout(0L, TimeUnit.SECONDS);
        streaming.pingInterval(30L, TimeUnit.SECONDS);
        this.webSocketClient = streaming.build();
    }

    // Default-argument bridge: bit 8 selects the default client, bit 16 the empty header map.
    public static String sendRequest(ApiClient client, String path, String token, RequestBody requestBody, OkHttpClient httpClient,
            Map headers, int defaults) {
        try {
            if ((defaults & 8) != 0) {
                httpClient = client.httpClient;
            }
            if ((defaults & 16) != 0) {
                headers = Collections.emptyMap();
            }
            // The caller's path is appended directly after the server origin, so "/boxes" gives the
            // origin plus "/boxes"; the path must carry its own leading slash.
            Request.Builder builder = new Request.Builder();
            String origin = (String) client.clientConfig.invoke();
            builder.url(joinUrl(origin, path));
            // A null token sends no Authorization header; otherwise the header value is "Bearer "
            // followed by the token.
            if (token != null) {
                builder.header("Authorization", "Bearer ".concat(token));
            }
            // Each map entry is added through builder.header after the Authorization header; keys and
            // values are cast to String, so a non-String entry throws ClassCastException.
            for (Map.Entry header : (Set<Map.Entry>) headers.entrySet()) {
                builder.header((String) header.getKey(), (String) header.getValue());
            }
            // Only a non-null body switches the method to POST; without one the builder's default
            // method is used.
            if (requestBody != null) {
                builder.method("POST", requestBody);
            }
            Request request = builder.build();
            // Executes synchronously on the chosen client; the response must be closed on every
            // path, which the two exits below handle.
            Response response = httpClient.newCall(request).execute();
            String text;
            try {
                ResponseBody responseBody = response.body();
                BufferedSource source = responseBody.source();
                try {
                    MediaType contentType = responseBody.contentType();
                    Charset charset;
                    // Decodes with the charset declared in the Content-Type, falling back to UTF-8
                    // when the header is missing or names no charset.
                    if (contentType == null || (charset = contentType.charset()) == null) {
                        charset = StandardCharsets.UTF_8;
                    }
                    // The whole body is read into a string before the status is checked, so an
                    // error response is still consumed and its source closed.
                    text = source.readString(charsetAfterBom(source, charset));
                } catch (Throwable failure) {
                    // On a read failure the source is closed, and any close failure is added to the
                    // original failure as a suppressed one before the original is
                    // rethrown.
                    if (source != null) {
                        try {
                            source.close();
                        } catch (Throwable suppressed) {
                            failure.addSuppressed(suppressed);
                        }
                    }
                    throw failure;
                }
                source.close();
                // A non-success status becomes HttpStatusException with the status code and a message such as
                // "/boxes: HTTP 404"; the text already read is discarded.
                if (!response.isSuccessful()) {
                    throw new HttpStatusException(response.code(), path + ": HTTP " + response.code());
                }
            } catch (Throwable failure) {
                closeFinally(response, failure);
                throw failure;
            }
            response.close();
            return text;
        } catch (Throwable thrown) {
            // Checked exceptions leave unchanged through sneakyThrow, so callers see the original
            // type even though none is declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Downloads url into file, resuming from a leftover .part file. progress.report receives the byte
     * count at the start, at most once every 250 ms while reading, and at the end. Throws
     * IOException when the SHA-256 of the finished .part does not equal expectedSha256, compared
     * ignoring case.
     */
    public final void downloadFile(String url, File file, String expectedSha256, ok progress) {
        try {
            // Bytes land in the .part file and reach the final name only after verification; a
            // .part left by an earlier run is the resume point.
            File partFile = new File(file.getPath() + ".part");
            long received = 0;
            long existing = 0;
            if (partFile.isFile()) {
                existing = partFile.length();
            }
            Request.Builder builder = new Request.Builder();
            // A server path ("/media/…") is read from the server origin.
            builder.url(url.startsWith("/") ? joinUrl((String) clientConfig.invoke(), url) : url);
            // Asks only for the remaining bytes, e.g. 1000 bytes already on disk gives "Range:
            // bytes=1000-".
            if (existing > 0) {
                builder.header("Range", "bytes=" + existing + "-");
            }
            OkHttpClient client = this.longPollClient;
            Request request = builder.build();
            Response response = client.newCall(request).execute();
            try {
                int code = response.code();
                // 206 means the range was honoured: the stream appends and counting starts at the
                // existing size. Any other success code rewrites the .part from zero, because
                // append is false.
                boolean partial = code == 206;
                // 416 skips the transfer entirely; every other status must be a success, or the
                // download stops with HttpStatusException.
                if (code != 416) {
                    if (!response.isSuccessful()) {
                        throw new HttpStatusException(code, "download HTTP " + code);
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(partFile, partial);
                    if (partial) {
                        received = existing;
                    }
                    try {
                        long nanoTime = System.nanoTime();
                        progress.report(received);
                        // 64 KiB copy buffer; the body stream is drained until read returns -1.
                        byte[] buffer = new byte[65536];
                        InputStream inputStream = response.body().byteStream();
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                            received += read;
                            long now = System.nanoTime();
                            // Throttles progress callbacks to one per 250,000,000 ns (250 ms),
                            // plus the final call after the loop.
                            if (now - nanoTime > 250000000) {
                                progress.report(received);
                                nanoTime = now;
                            }
                        }
                        progress.report(received);
                        fileOutputStream.flush();
                        // Flushes and fsyncs the .part so the data is durable before it is hashed
                        // and renamed.
                        fileOutputStream.getFD().sync();
                    } catch (Throwable failure) {
                        closeFinally(fileOutputStream, failure);
                        throw failure;
                    }
                    fileOutputStream.close();
                } else {
                    // The range is already complete on disk: only make sure it is flushed.
                    FileOutputStream completeStream = new FileOutputStream(partFile, true);
                    try {
                        completeStream.getFD().sync();
                    } catch (Throwable failure) {
                        closeFinally(completeStream, failure);
                        throw failure;
                    }
                    completeStream.close();
                }
            } catch (Throwable failure) {
                closeFinally(response, failure);
                throw failure;
            }
            response.close();
            // Hashes the whole .part from disk, not just the bytes received in this run, so a
            // resumed prefix is verified too.
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            FileInputStream hashStream = new FileInputStream(partFile);
            try {
                byte[] hashBuffer = new byte[65536];
                while (true) {
                    int read = hashStream.read(hashBuffer);
                    if (read < 0) {
                        break;
                    }
                    instance.update(hashBuffer, 0, read);
                }
            } catch (Throwable failure) {
                closeFinally(hashStream, failure);
                throw failure;
            }
            hashStream.close();
            byte[] digest = instance.digest();
            // Builds a hex string of two characters per byte, 64 characters for SHA-256; Formatter
            // prints a Byte as unsigned, so -1 becomes ff.
            StringBuilder sb = new StringBuilder();
            sb.append((CharSequence) "");
            int count = 0;
            for (byte b : digest) {
                count++;
                if (count > 1) {
                    sb.append((CharSequence) "");
                }
                sb.append((CharSequence) String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
            }
            sb.append((CharSequence) "");
            String actualSha256 = sb.toString();
            // A mismatch deletes the .part, so the next attempt starts from zero instead of
            // resuming from bad data.
            if (!actualSha256.equalsIgnoreCase(expectedSha256)) {
                partFile.delete();
                throw new IOException("sha256 mismatch for " + file.getName() + ": got " + actualSha256);
            }
            // After a successful rename the parent directory is fsynced so the new name is durable
            // too; any failure there is ignored because the file is already in place.
            if (partFile.renameTo(file)) {
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    try {
                        FileDescriptor descriptor = Os.open(parentFile.getPath(), OsConstants.O_RDONLY, 0);
                        try {
                            Os.fsync(descriptor);
                        } finally {
                            Os.close(descriptor);
                        }
                        return;
                    } catch (Throwable ignored) {
                    }
                }
                return;
            }
            // Reached only when renameTo fails; the verified .part is left where it is.
            throw new IOException("cannot move " + partFile.getName());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** The server origin with path after it, with one slash between them. */
    static String joinUrl(String origin, String path) {
        if (origin.endsWith("/") && path.startsWith("/")) {
            return origin.substring(0, origin.length() - 1) + path;
        }
        return origin + path;
    }

    private static final ByteString BOM_UTF_8 = ByteString.decodeHex("efbbbf");
    private static final ByteString BOM_UTF_16BE = ByteString.decodeHex("feff");
    private static final ByteString BOM_UTF_16LE = ByteString.decodeHex("fffe");
    private static final ByteString BOM_UTF_32BE = ByteString.decodeHex("0000feff");
    private static final ByteString BOM_UTF_32LE = ByteString.decodeHex("fffe0000");

    /**
     * The charset a byte-order mark at the start of source names, skipping the mark; otherwise
     * fallback, and nothing is consumed.
     */
    static Charset charsetAfterBom(BufferedSource source, Charset fallback) throws IOException {
        if (source.rangeEquals(0, BOM_UTF_8)) {
            source.skip(BOM_UTF_8.size());
            return StandardCharsets.UTF_8;
        }
        // The UTF-32LE mark begins with the UTF-16LE one, so it is tried first.
        if (source.rangeEquals(0, BOM_UTF_32LE)) {
            source.skip(BOM_UTF_32LE.size());
            return Charset.forName("UTF-32LE");
        }
        if (source.rangeEquals(0, BOM_UTF_32BE)) {
            source.skip(BOM_UTF_32BE.size());
            return Charset.forName("UTF-32BE");
        }
        if (source.rangeEquals(0, BOM_UTF_16BE)) {
            source.skip(BOM_UTF_16BE.size());
            return StandardCharsets.UTF_16BE;
        }
        if (source.rangeEquals(0, BOM_UTF_16LE)) {
            source.skip(BOM_UTF_16LE.size());
            return StandardCharsets.UTF_16LE;
        }
        return fallback;
    }

    /** Closes c after failure, adding any close failure to failure as a suppressed one. */
    private static void closeFinally(AutoCloseable c, Throwable failure) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable closeFailure) {
            failure.addSuppressed(closeFailure);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
