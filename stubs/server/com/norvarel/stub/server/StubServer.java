// Stands in for the app's servers (the game server and every other host the app calls: login,
// switches, push, log server) in tests and the start command. The app reaches them only through
// HttpManager.resolveUrl, which puts the system property norvarel.server in place of scheme, host
// and port; start() sets that property to this server's base URL. Each area adds its routes in its
// own class in stubs/server with route(path, handler).
package com.norvarel.stub.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on 127.0.0.1 at an ephemeral port. Each request is logged (method, path,
 * query, body) and answered by the handler routed to its exact path; a path with no route gets 404.
 */
public final class StubServer {

    /** The system property HttpManager.resolveUrl reads. */
    public static final String SERVER_PROPERTY = "norvarel.server";

    /** Answers one request. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** A request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        /** The raw (still encoded) query, or "" when there is none. */
        public final String query;
        public final String body;
        public final Map<String, List<String>> headers;

        Request(String method, String path, String query, String body, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        /**
         * The decoded value of a parameter from the query, else from a form-encoded body; null when
         * absent.
         */
        public String param(String name) {
            String value = decodeForm(query).get(name);
            return value != null ? value : decodeForm(body).get(name);
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** Writes a streamed answer's body while the connection stays open. */
    public interface Stream {
        void write(OutputStream out) throws IOException;
    }

    /** An answer: status, content type and body text (UTF-8) or the bytes of a download, or a stream written as it comes. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final String body;
        public final byte[] bytes;
        public final Stream stream;

        public Response(int status, String contentType, String body) {
            this(status, contentType, body, body.getBytes(StandardCharsets.UTF_8), null);
        }

        public Response(int status, String contentType, byte[] bytes) {
            this(status, contentType, "", bytes, null);
        }

        private Response(int status, String contentType, String body, byte[] bytes, Stream stream) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.bytes = bytes;
            this.stream = stream;
        }
    }

    private static final Gson GSON = new Gson();

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final List<Request> log = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    /** A JSON answer with status 200: a String is sent as it is, any other object through Gson. */
    public static Response json(Object body) {
        return json(200, body);
    }

    public static Response json(int status, Object body) {
        String text = body instanceof String ? (String) body : GSON.toJson(body);
        return new Response(status, "application/json; charset=utf-8", text);
    }

    /** A 200 answer whose body the stream writes (chunked) until it returns; then the connection closes. */
    public static Response stream(String contentType, Stream stream) {
        return new Response(200, contentType, "", new byte[0], stream);
    }

    /**
     * Answers requests to exactly this path (e.g. "/v1/getFlags") with the handler; a later route
     * for the same path replaces the earlier one.
     */
    public StubServer route(String path, Handler handler) {
        routes.put(path, handler);
        return this;
    }

    private String previousAddress;

    /** Binds 127.0.0.1 on a free port, starts, and sets norvarel.server to {@link #baseUrl()}. */
    public synchronized StubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        previousAddress = System.getProperty(SERVER_PROPERTY);
        System.setProperty(SERVER_PROPERTY, baseUrl);
        return this;
    }

    /** Stops the server and puts back the norvarel.server it found, if it still points here. */
    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        server = null;
        if (baseUrl.equals(System.getProperty(SERVER_PROPERTY))) {
            if (previousAddress == null) {
                System.clearProperty(SERVER_PROPERTY);
            } else {
                System.setProperty(SERVER_PROPERTY, previousAddress);
            }
        }
    }

    /** "http://127.0.0.1:PORT", without a trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    /** Every request received so far, in order of arrival. */
    public List<Request> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The requests received for this path, in order of arrival. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests()) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * Waits up to timeoutMillis for a request to the path and returns the first one received, or
     * null when none came in time.
     */
    public Request awaitRequest(String path, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (log) {
            while (true) {
                for (Request request : log) {
                    if (request.path.equals(path)) {
                        return request;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                log.wait(left);
            }
        }
    }

    public void clearRequests() {
        synchronized (log) {
            log.clear();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request;
        try {
            String query = exchange.getRequestURI().getRawQuery();
            request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    query == null ? "" : query, readBody(exchange.getRequestBody()),
                    Collections.unmodifiableMap(new HashMap<>(exchange.getRequestHeaders())));
        } catch (IOException e) {
            exchange.close();
            throw e;
        }
        synchronized (log) {
            log.add(request);
            log.notifyAll();
        }
        Response response;
        Handler handler = routes.get(request.path);
        if (handler == null) {
            Map<String, Object> error = new HashMap<>();
            error.put("code", 404);
            error.put("message", "no stub route for " + request.path);
            response = json(404, error);
        } else {
            try {
                response = handler.handle(request);
            } catch (Exception e) {
                Map<String, Object> error = new HashMap<>();
                error.put("code", 500);
                error.put("message", e.toString());
                response = json(500, error);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        if (response.stream != null) {
            exchange.sendResponseHeaders(response.status, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                response.stream.write(out);
            }
            return;
        }
        byte[] bytes = response.bytes;
        exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> decodeForm(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                values.putIfAbsent(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // a body that is not form-encoded has no parameters
            }
        }
        return values;
    }
}
