/*
 * Sends the app's HTTP requests and reports each outcome on the main thread. request and
 * requestByMethod wrap their arguments in an HttpRequest for the cached pool; execute builds the
 * target with resolveUrl and encode, sends headers and any Post body, decodes the response with
 * its Content-Type charset, and posts onSuccess for 2xx or onFailed for other statuses and for
 * thrown IOExceptions or RuntimeExceptions.
 */
package com.norvarel.framework.http.napi;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.norvarel.framework.core.utils.NameValueUtils.NameValuePair;
import com.norvarel.framework.http.napi.handler.HttpCallbackHandler;
import com.norvarel.platform.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All HTTP of the app. Requests run on background threads with HttpURLConnection; the answer is
 * posted to the main thread, the body as a String.
 * <p>
 * The server address is one setting: when the system property {@code norvarel.server} is set
 * (e.g. {@code http://127.0.0.1:8080}), {@link #resolveUrl(String)} puts it in place of the
 * scheme, host and port of every URL; otherwise URLs are used as given.
 */
public class HttpManager {

    public static final String SERVER_PROPERTY = "norvarel.server";

    private static final String TAG = "HttpManager";
    /**
     * Both limits are 15 s; hitting either throws a SocketTimeoutException, which execute reports
     * through onFailed.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;
    private static final String UTF_8 = "UTF-8";

    private static final HttpManager INSTANCE = new HttpManager();

    private final ExecutorService executor;

    private HttpManager() {
        // A cached pool starts a new thread when every existing one is busy, so requests never
        // wait behind each other; as daemons the threads don't keep the VM alive.
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "http-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static HttpManager get() {
        return INSTANCE;
    }

    /**
     * Replaces scheme, host and port of the URL with the system property {@code norvarel.server}
     * when it is set, e.g. "https://host.example/v1/a?b=1" gives "http://127.0.0.1:8080/v1/a?b=1";
     * returns the URL unchanged when the property is not set or the URL has no scheme.
     */
    public static String resolveUrl(String url) {
        // The property is read on every call, so setting or clearing it affects the next request
        // without a restart.
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server) || url == null) {
            return url;
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        int authorityStart = schemeEnd + 3;
        int authorityEnd = url.length();
        for (int i = authorityStart; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                authorityEnd = i;
                break;
            }
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + url.substring(authorityEnd);
    }

    /**
     * GET of the url with the params added to its query.
     */
    public void request(String url, Map<String, String> params, String tag, HttpCallbackHandler handler) {
        List<NameValuePair> pairs = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                pairs.add(new NameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        enqueue(new HttpRequest(Method.Get, url, null, pairs, tag), handler);
    }

    /**
     * A request with the given method: for Get the params go into the query, for Post into a
     * form-encoded body. headers may be null.
     */
    public void requestByMethod(Method method, String url, Map<String, String> headers, List<NameValuePair> params,
                                HttpCallbackHandler handler) {
        enqueue(new HttpRequest(method, url, headers, params, null), handler);
    }

    private void enqueue(final HttpRequest request, final HttpCallbackHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execute(request, handler);
            }
        });
    }

    private void execute(final HttpRequest request, final HttpCallbackHandler handler) {
        HttpURLConnection connection = null;
        try {
            // The same encoded string serves as the Get query or the Post body; an empty list
            // gives "" and nothing is appended.
            String query = encode(request.params);
            String target = resolveUrl(request.url);
            if (request.method == Method.Get && query.length() > 0) {
                // Appends to an existing query: "/a?b=1" with c=2 becomes "/a?b=1&c=2", while "/a"
                // becomes "/a?c=2".
                target = target + (target.contains("?") ? "&" : "?") + query;
            }
            Logger.debug(TAG, request.method + " " + target + (request.tag == null ? "" : " [" + request.tag + "]"));
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod(request.method.name().toUpperCase(Locale.US));
            // Headers must be set before getOutputStream or getResponseCode connects, after which
            // setRequestProperty throws IllegalStateException.
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.method == Method.Post) {
                byte[] body = query.getBytes(UTF_8);
                connection.setDoOutput(true);
                // Set after the caller's headers, so this Content-Type replaces any the caller
                // gave for a Post.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The length must be known before the stream opens; the body then goes out with a
                // Content-Length instead of being buffered by the connection.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            // Sends the request if it has not gone yet and blocks until the status line arrives.
            final int statusCode = connection.getResponseCode();
            // From 400 up getInputStream throws, so the body comes from the error stream, which
            // may be null when there is none.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            final String body = in == null ? "" : read(in, charset(connection.getContentType()));
            // Only 2xx succeeds; a 304 or any other non-2xx status reaching this point goes to
            // onFailed.
            if (statusCode >= 200 && statusCode < 300) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onSuccess(request, statusCode, body);
                    }
                });
            } else {
                // The message is e.g. "HTTP 404 Not Found"; the body is attached only to the
                // IOException's message.
                final String message = "HTTP " + statusCode + " " + connection.getResponseMessage();
                postFailure(request, handler, message, new IOException(message + ": " + body));
            }
        } catch (IOException | RuntimeException e) {
            // Logs the URL as given, before resolveUrl and the query were applied; a malformed
            // target URL also lands here as a MalformedURLException.
            Logger.error(TAG, request.method + " " + request.url + " failed: " + e);
            postFailure(request, handler, e.toString(), e);
        } finally {
            if (connection != null) {
                // Runs on every path, success, HTTP failure or exception, so no connection stays
                // open.
                connection.disconnect();
            }
        }
    }

    private void postFailure(final HttpRequest request, final HttpCallbackHandler handler, final String message,
                             final Throwable throwable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onFailed(request, message, throwable);
            }
        });
    }

    private static String encode(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        // E.g. [a="x y", b=null] gives "a=x+y&b=": URLEncoder turns spaces into '+' and a null
        // value leaves the name with an empty value.
        for (NameValuePair pair : params) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(pair.getName(), UTF_8)).append('=');
            if (pair.getValue() != null) {
                builder.append(URLEncoder.encode(pair.getValue(), UTF_8));
            }
        }
        return builder.toString();
    }

    private static Charset charset(String contentType) {
        if (contentType != null) {
            // For "text/html; Charset=\"ISO-8859-1\"" the trimmed part matches case-insensitively
            // and the quotes are stripped before the lookup.
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase(Locale.US).startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring("charset=".length()).replace("\"", ""));
                    } catch (RuntimeException ignored) {
                        // an unknown charset name falls back to UTF-8
                    }
                }
            }
        }
        return Charset.forName(UTF_8);
    }

    private static String read(InputStream in, Charset charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding the collected bytes at once keeps a multi-byte character split across two 8
            // KB reads intact.
            return new String(out.toByteArray(), charset);
        } finally {
            in.close();
        }
    }
}
