package ru.cymevo.network;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.cymevo.parser.ErrorParser;
import ru.cymevo.parser.IParser;
import ru.cymevo.utils.GlobalContext;

/**
 * Runs one HTTP request and parses its answer. execute never returns null and never throws: a
 * failure gives rc != 0 with error set (-1 no connection, -2 an HTTP error status, -4 a body the
 * parser could not read).
 * When the system property ru.cymevo.server names a server base such as http://127.0.0.1:8080,
 * the scheme and host of every URL are replaced by it.
 */
public final class HttpClient {

    public static final String SERVER_PROPERTY = "ru.cymevo.server";

    private static final int DEFAULT_TIMEOUT = 20000;

    /**
     * Sets the method and headers in addHeaders and writes the payload in writeBody.
     */
    public interface RequestBody {
        void addHeaders(HttpURLConnection urlConnection) throws IOException;

        void writeBody(HttpURLConnection urlConnection, OutputStream out_put) throws IOException;
    }

    public static class Result {
        public int rc = -1;
        public Object parseData;
        public int currentPage;
        public boolean currentPageParsed;
        public int totalCount;
        public int httpResultCode = -1;
        public String httpResultData;
        public ErrorParser.Result errorResult;
        public Throwable error;

        /**
         * The status of the error body when it has one, else the HTTP status.
         */
        public int getStatus() {
            return errorResult != null && errorResult.status != 0 ? errorResult.status : httpResultCode;
        }
    }

    private HttpClient() {
    }

    public static Result execute(String url, RequestBody body, IParser parser) {
        return execute(url, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, false, false, body, parser);
    }

    public static Result execute(String url, int timeout, boolean sendIdentity, IParser parser) {
        return execute(url, timeout, timeout, false, sendIdentity, null, parser);
    }

    public static Result execute(String url, int timeout, RequestBody body, IParser parser) {
        return execute(url, timeout, timeout, false, false, body, parser);
    }

    public static Result execute(String url, int connectTimeout, int readTimeout, RequestBody body, IParser parser) {
        return execute(url, connectTimeout, readTimeout, false, false, body, parser);
    }

    public static Result execute(String url, int timeout, boolean sendIdentity, RequestBody body, IParser parser) {
        return execute(url, timeout, timeout, false, sendIdentity, body, parser);
    }

    /**
     * With sendIdentity the signed-in user's id and token go in the headers, as
     * NameValueRequestBody writes them.
     */
    public static Result execute(String url, int connectTimeout, int readTimeout, boolean useCaches,
                                 boolean sendIdentity, RequestBody body, IParser parser) {
        final Result result = new Result();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setUseCaches(useCaches);
            if (sendIdentity && null != GlobalContext.getUserToken()) {
                new NameValueRequestBody(null, null, GlobalContext.getUserId(), GlobalContext.getUserToken()).addHeaders(conn);
            }
            if (null != body) {
                body.addHeaders(conn);
                final LazyOutputStream out = new LazyOutputStream(conn);
                body.writeBody(conn, out);
                out.close();
            }

            result.httpResultCode = conn.getResponseCode();
            final String page = conn.getHeaderField("X-Pagination-Current-Page");
            if (null != page) {
                result.currentPage = Integer.parseInt(page.trim());
                result.currentPageParsed = true;
            }
            final String total = conn.getHeaderField("X-Pagination-Total-Count");
            if (null != total) {
                result.totalCount = Integer.parseInt(total.trim());
            }

            final boolean ok = result.httpResultCode >= 200 && result.httpResultCode < 300;
            final byte[] data = readAll(ok ? conn.getInputStream() : conn.getErrorStream());
            result.httpResultData = new String(data, "UTF-8");
            if (!ok) {
                result.errorResult = parseError(result.httpResultData);
                result.rc = -2;
                result.error = new IOException("HTTP " + result.httpResultCode
                        + (null != result.errorResult && null != result.errorResult.message ? ": " + result.errorResult.message : ""));
                return result;
            }
            try {
                if (0 != result.httpResultData.trim().length() && null != parser) {
                    result.parseData = parser.supportStream()
                            ? parser.parse(new ByteArrayInputStream(data))
                            : parser.parse(result.httpResultData);
                }
                result.rc = 0;
            } catch (Throwable e) {
                result.rc = -4;
                result.error = e;
            }
        } catch (HttpRetryException e) {
            // an error status to a streamed body (401 with the JDK's connection)
            result.rc = -2;
            result.httpResultCode = e.responseCode();
            result.error = e;
        } catch (Throwable e) {
            result.rc = -1;
            result.error = e;
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
        return result;
    }

    public static void setFixedLengthStreamingMode(HttpURLConnection conn, int length) {
        try {
            conn.setFixedLengthStreamingMode(length);
        } catch (IllegalStateException e) {
            // already connected: the body is sent without a fixed length
        }
    }

    private static String resolve(String url) {
        final String base = System.getProperty(SERVER_PROPERTY);
        final int host = url.indexOf("://");
        if (null == base || 0 == base.length() || host < 0) {
            return url;
        }
        final int path = url.indexOf('/', host + 3);
        return path < 0 ? base : base + url.substring(path);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (null == in) {
            return out.toByteArray();
        }
        try {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * The error object, or the one under "response" where the body wraps it; null when the body
     * is no JSON object.
     */
    private static ErrorParser.Result parseError(String text) {
        try {
            final JSONObject json = new JSONObject(text);
            final JSONObject inner = json.optJSONObject("response");
            return (ErrorParser.Result) new ErrorParser().parse((null != inner ? inner : json).toString());
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Opens the connection's output only on the first write, so a body may still set the fixed
     * length first, and a body that writes nothing (a GET or DELETE) never opens it.
     */
    private static final class LazyOutputStream extends OutputStream {
        private final HttpURLConnection conn;
        private OutputStream target;
        private boolean closed;

        LazyOutputStream(HttpURLConnection conn) {
            this.conn = conn;
        }

        private OutputStream target() throws IOException {
            if (null == target) {
                target = conn.getOutputStream();
            }
            return target;
        }

        @Override
        public void write(int b) throws IOException {
            target().write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            target().write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            if (null != target) {
                target.flush();
            }
        }

        @Override
        public void close() throws IOException {
            if (null != target && !closed) {
                closed = true;
                target.close();
            }
        }
    }
}
