/*
 * Stand-in for the app's servers, used by tests and the start example. One small HTTP server
 * (the JDK's com.sun.net.httpserver) answers every host the app's code names
 * (api.service.example, api.townhub.example, api.cityservice.example, push.service.example,
 * api.pushservice.example, api.tracker.example): the app's HttpClient setting replaces scheme and
 * host by this server's base, and no two hosts share a (method, path), so Router routes by path
 * alone. State lives in memory (Store), seeded from the class-path resource /stubserver/seed.json.
 *
 *   StubServer server = StubServer.start(0);   // a free port on 127.0.0.1
 *   server.getBaseUrl();                        // "http://127.0.0.1:<port>"
 *   server.getLog();                            // e.g. "phone code for +79001234567: 1234"
 *   server.stop();
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StubServer {

    static final Charset UTF8 = Charset.forName("UTF-8");

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private Router router;

    private StubServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port) with a fresh copy of the seed. */
    public static StubServer start(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        final StubServer stub = new StubServer(http, executor);
        stub.router = new Router(new Store(stub.getBaseUrl()), stub);
        http.createContext("/", exchange -> stub.handle(exchange));
        http.setExecutor(executor);
        http.start();
        stub.log("stub server listening on " + stub.getBaseUrl());
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Offers a new version of the app at A/applications/version, as a release would. */
    public void release(String versionNumber, String versionName) {
        router.release(versionNumber, versionName);
    }

    /** The lines logged so far (each also printed to System.out). */
    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    /** Runs the server until killed; the optional argument is the port (default 8080). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void log(String line) {
        log.add(line);
        System.out.println("[stub] " + line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Resp resp;
        try {
            Req req = new Req(exchange.getRequestMethod().toUpperCase(Locale.ROOT),
                    exchange.getRequestURI().getPath(),
                    FormData.parseQuery(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders(), readAll(exchange.getRequestBody()));
            resp = router.dispatch(req);
        } catch (HttpError e) {
            resp = Resp.error(e.status, e.body);
        } catch (Exception e) {
            log("error " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + e);
            resp = Resp.error(500, new com.google.gson.JsonPrimitive(String.valueOf(e)));
        }
        try {
            Headers h = exchange.getResponseHeaders();
            for (Map.Entry<String, String> e : resp.headers.entrySet()) {
                h.set(e.getKey(), e.getValue());
            }
            if (resp.body == null) {
                exchange.sendResponseHeaders(resp.status, -1);
            } else {
                h.set("Content-Type", resp.contentType);
                exchange.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
                if (resp.body.length != 0) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(resp.body);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------

    /** One request as the router sees it. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;
        private FormData form;

        Req(String method, String path, Map<String, String> query, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        /** First header whose name ends with suffix (case-insensitive), e.g. "-User-Id". */
        String headerBySuffix(String suffix) {
            String s = suffix.toLowerCase(Locale.ROOT);
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().toLowerCase(Locale.ROOT).endsWith(s)
                        && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        FormData form() {
            if (form == null) {
                form = FormData.parse(header("Content-Type"), body);
            }
            return form;
        }

        /** The body as JSON; 400 when it is not JSON. */
        JsonElement json() {
            try {
                String text = new String(body, UTF8).trim();
                if (text.length() == 0) {
                    throw new HttpError(400, "Пустое тело запроса.");
                }
                return JsonParser.parseString(text);
            } catch (RuntimeException e) {
                if (e instanceof HttpError) {
                    throw e;
                }
                throw new HttpError(400, "Тело запроса не является JSON: " + e.getMessage());
            }
        }
    }

    /** One response. A null body sends no body (e.g. 204). */
    static final class Resp {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Resp json(int status, JsonElement json) {
            return new Resp(status, "application/json; charset=UTF-8", json.toString().getBytes(UTF8));
        }

        static Resp json(JsonElement json) {
            return json(200, json);
        }

        static Resp empty(int status) {
            return new Resp(status, null, null);
        }

        /** {"name","message","code":0,"status","type"}; message is a string or an object. */
        static Resp error(int status, JsonElement message) {
            JsonObject o = new JsonObject();
            o.addProperty("name", statusName(status));
            o.add("message", message);
            o.addProperty("code", 0);
            o.addProperty("status", status);
            o.addProperty("type", statusType(status));
            return json(status, o);
        }

        Resp header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Thrown by handlers; becomes an error body with this status. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;
        final JsonElement body;

        HttpError(int status, String message) {
            this(status, new com.google.gson.JsonPrimitive(message));
        }

        HttpError(int status, JsonElement body) {
            super(status + " " + body);
            this.status = status;
            this.body = body;
        }
    }

    static String statusName(int status) {
        switch (status) {
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 422: return "Data Validation Failed.";
            default: return status >= 500 ? "Internal Server Error" : "Error";
        }
    }

    static String statusType(int status) {
        switch (status) {
            case 400: return "yii\\web\\BadRequestHttpException";
            case 401: return "yii\\web\\UnauthorizedHttpException";
            case 403: return "yii\\web\\ForbiddenHttpException";
            case 404: return "yii\\web\\NotFoundHttpException";
            case 405: return "yii\\web\\MethodNotAllowedHttpException";
            case 409: return "yii\\web\\ConflictHttpException";
            case 422: return "yii\\base\\UserException";
            default: return status >= 500 ? "yii\\base\\ErrorException" : "yii\\web\\HttpException";
        }
    }
}
