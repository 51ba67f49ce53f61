/*
 * Wraps a set of preconfigured HTTP clients for API calls and verified file downloads. The
 * constructor builds one base client and derives the long-poll, short-timeout and streaming
 * clients from copies of its settings, so they all inherit the base options. sendRequest puts the
 * path after a fixed API origin, adds bearer and custom headers, posts a body when one is given,
 * and returns the decoded response text, throwing fn on a non-success status. downloadFile resumes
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
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public final class ApiClient {
    /**
     * Its execute() is called at the start of every sendRequest, before the request is built.
     */
    public final BoxTaskDispatcher clientConfig;
    public final bx httpClient;
    public final bx longPollClient;
    public final bx shortTimeoutClient;
    public final qu jsonType;
    public final qu jpegType;
    public final qu textType;
    public final bx webSocketClient;

    public ApiClient(BoxTaskDispatcher dispatcher) {
        this.clientConfig = dispatcher;
        // Base settings: w is 15 and x is 30, both built by oc0.b with the label timeout, and f is
        // switched on. Every other client below starts from a copy of these settings via
        // httpClient.a().
        ax timeouts = new ax();
        timeouts.w = oc0.b(15L, "timeout");
        timeouts.x = oc0.b(30L, "timeout");
        timeouts.f = true;
        this.httpClient = new bx(timeouts);
        // Copy of the base settings with only x raised to 60; downloadFile uses this client.
        ax longPoll = this.httpClient.a();
        longPoll.x = oc0.b(60L, "timeout");
        this.longPollClient = new bx(longPoll);
        // Copy with w and x lowered to 4 and 6; everything else matches the base client.
        ax shortTimeouts = this.httpClient.a();
        shortTimeouts.w = oc0.b(4L, "timeout");
        shortTimeouts.x = oc0.b(6L, "timeout");
        this.shortTimeoutClient = new bx(shortTimeouts);
        // Media types are parsed once here so request bodies can reuse them.
        this.jsonType = r90.q("application/json");
        this.jpegType = r90.q("image/jpeg");
        this.textType = r90.q("text/plain; charset=utf-8");
        // Shares the base settings except x, set to 0, and z, set to 30 with the label interval.
        ax streaming = this.httpClient.a();
        streaming.x = oc0.b(0L, "timeout");
        streaming.z = oc0.b(30L, "interval");
        this.webSocketClient = new bx(streaming);
    }

    // Default-argument bridge: bit 8 selects the default client, bit 16 the empty header map.
    public static String sendRequest(ApiClient client, String path, String token, u10 requestBody, bx httpClient,
            Map headers, int defaults) {
        try {
            if ((defaults & 8) != 0) {
                httpClient = client.httpClient;
            }
            if ((defaults & 16) != 0) {
                headers = ig.e;
            }
            // The caller's path is appended directly after the fixed origin, so "/boxes" gives the
            // origin plus "/boxes"; the path must carry its own leading slash.
            t10 builder = new t10(0);
            client.clientConfig.execute();
            builder.g("https://v2.api.example" + path);
            // A null token sends no Authorization header; otherwise the header value is "Bearer "
            // followed by the token.
            if (token != null) {
                builder.c("Authorization", "Bearer ".concat(token));
            }
            // Each map entry is added through builder.c after the Authorization header; keys and
            // values are cast to String, so a non-String entry throws ClassCastException.
            for (Map.Entry header : (Set<Map.Entry>) headers.entrySet()) {
                builder.c((String) header.getKey(), (String) header.getValue());
            }
            // Only a non-null body switches the method to POST; without one the builder's default
            // method is used.
            if (requestBody != null) {
                builder.f("POST", requestBody);
            }
            s1 request = new s1(builder);
            // Executes synchronously on the chosen client; the response must be closed on every
            // path, which the two exits below handle.
            w10 response = new i00(httpClient, request, false).e();
            String text;
            try {
                y10 responseBody = response.k;
                r7 source = responseBody.G();
                try {
                    qu contentType = responseBody.g();
                    Charset charset;
                    // Decodes with the charset declared in the Content-Type, falling back to UTF-8
                    // when the header is missing or names no charset.
                    if (contentType == null || (charset = qu.a(contentType)) == null) {
                        charset = Encodings.UTF_8;
                    }
                    // The whole body is read into a string before the status is checked, so an
                    // error response is still consumed and its source closed.
                    text = source.R(oc0.f(source, charset));
                } catch (Throwable failure) {
                    // On a read failure the source is closed, and any close failure is handed to
                    // Comparisons.a together with the original failure before the original is
                    // rethrown.
                    if (source != null) {
                        try {
                            source.close();
                        } catch (Throwable suppressed) {
                            Comparisons.a(failure, suppressed);
                        }
                    }
                    throw failure;
                }
                source.close();
                // A non-success status becomes fn carrying the status code and a message such as
                // "/boxes: HTTP 404"; the text already read is discarded.
                if (!response.t) {
                    throw new fn(response.h, path + ": HTTP " + response.h);
                }
            } catch (Throwable failure) {
                Comparisons.k(response, failure);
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
     * Downloads url into file, resuming from a leftover .part file. progress.a receives the byte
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
            t10 builder = new t10(0);
            builder.g(url);
            // Asks only for the remaining bytes, e.g. 1000 bytes already on disk gives "Range:
            // bytes=1000-".
            if (existing > 0) {
                builder.c("Range", "bytes=" + existing + "-");
            }
            bx client = this.longPollClient;
            s1 request = new s1(builder);
            w10 response = new i00(client, request, false).e();
            try {
                int code = response.h;
                // 206 means the range was honoured: the stream appends and counting starts at the
                // existing size. Any other success code rewrites the .part from zero, because
                // append is false.
                boolean partial = code == 206;
                // 416 skips the transfer entirely; every other status must be a success, or the
                // download stops with fn.
                if (code != 416) {
                    if (!response.t) {
                        throw new fn(code, "download HTTP " + code);
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(partFile, partial);
                    if (partial) {
                        received = existing;
                    }
                    try {
                        long nanoTime = System.nanoTime();
                        progress.a(received);
                        // 64 KiB copy buffer; the body stream is drained until read returns -1.
                        byte[] buffer = new byte[65536];
                        InputStream inputStream = response.k.G().S();
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                            received += (long) read;
                            long now = System.nanoTime();
                            // Throttles progress callbacks to one per 250,000,000 ns (250 ms),
                            // plus the final call after the loop.
                            if (now - nanoTime > 250000000) {
                                progress.a(received);
                                nanoTime = now;
                            }
                        }
                        progress.a(received);
                        fileOutputStream.flush();
                        // Flushes and fsyncs the .part so the data is durable before it is hashed
                        // and renamed.
                        fileOutputStream.getFD().sync();
                    } catch (Throwable failure) {
                        Comparisons.k(fileOutputStream, failure);
                        throw failure;
                    }
                    fileOutputStream.close();
                } else {
                    // The range is already complete on disk: only make sure it is flushed.
                    FileOutputStream completeStream = new FileOutputStream(partFile, true);
                    try {
                        completeStream.getFD().sync();
                    } catch (Throwable failure) {
                        Comparisons.k(completeStream, failure);
                        throw failure;
                    }
                    completeStream.close();
                }
            } catch (Throwable failure) {
                Comparisons.k(response, failure);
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
                Comparisons.k(hashStream, failure);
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
            kf.g(partFile.getName(), "cannot move ");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
