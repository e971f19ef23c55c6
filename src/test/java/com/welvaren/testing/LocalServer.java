/*
 * Runs a JDK HttpServer on a free loopback port, records every request it gets, and answers each
 * one from a per-path table that tests fill with `answer()`. A test points the SDK at `url(path)`,
 * triggers the SDK call, then inspects `requests` or `last()`. The SDK's network work finishes on
 * other threads. `await` therefore keeps draining the Robolectric main looper until a condition
 * set by those threads holds.
 */
package com.welvaren.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** An HTTP server on 127.0.0.1 standing in for the servers the SDK talks to. */
public class LocalServer implements AutoCloseable {

    /**
     * A snapshot of one request, with its body decoded as UTF-8.
     */
    public static class Request {
        public String method;
        public String uri;
        public Headers headers;
        public String body;
    }

    /**
     * Handler threads append while the test thread reads, hence a copy-on-write list.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Keyed by URI path without query; each value is `{Integer status, String body}`.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LocalServer() throws Exception {
        // Port 0 lets the OS choose a free port; `url()` reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.uri = exchange.getRequestURI().toString();
            request.headers = exchange.getRequestHeaders();
            request.body = read(exchange.getRequestBody());
            requests.add(request);
            // The lookup ignores the query string; an unknown path answers 404 with an empty body.
            Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, ""});
            byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // HttpExchange takes -1 to mean no body; for example, "" is sent with -1 and
            // `{"code":0,"data":{}}` with 21.
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length == 0 ? -1 : bytes.length);
            // Closing the response stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** Each request to path gets this status and body (default 404, empty). */
    public LocalServer answer(String path, int code, String body) {
        // Replaces any earlier answer for the path, so a test can switch a response between calls.
        answers.put(path, new Object[]{code, body});
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public Request last() {
        // Throws an IndexOutOfBoundsException when no request has arrived yet.
        return requests.get(requests.size() - 1);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(BooleanSupplier condition) {
        // The deadline is fixed once; the condition is checked before each idle.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs the tasks queued on the main looper, so callbacks the SDK posts there can fire;
            // the sleep gives background threads time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
