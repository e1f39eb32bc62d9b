package com.obmelia.drmagent.v2.internal;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTP origin on 127.0.0.1 for tests: serves the bodies put into it (honouring a Range unless
 * told not to, chunked if asked, holding a GET while the test asks), answers "/status/NNN" with that status and
 * "/redirect?to=PATH" with a 302 ("/redirect" alone with a 302 to itself).
 */
public class LocalOrigin {

    public final Map<String, String[]> files = new ConcurrentHashMap<String, String[]>();
    public final AtomicInteger gets = new AtomicInteger();
    public volatile boolean ignoreRange;
    /** Whether bodies are sent chunked, with no Content-Length. */
    public volatile boolean chunked;
    /** GETs by path. */
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
    /** A GET of a path held here is answered once its latch opens. */
    public final Map<String, CountDownLatch> holds = new ConcurrentHashMap<String, CountDownLatch>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public LocalOrigin() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    /** Serves body under path with the given content type, or none if it is null. */
    public void put(String path, String contentType, String body) {
        files.put(path, new String[] {contentType, body});
    }

    public URL url(String path) throws IOException {
        return new URL("http", "127.0.0.1", server.getAddress().getPort(), path);
    }

    public void stop() {
        for (CountDownLatch hold : holds.values()) {
            hold.countDown();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (path.startsWith("/status/")) {
            exchange.sendResponseHeaders(Integer.parseInt(path.substring(8)), -1);
        } else if (path.equals("/redirect")) {
            String query = exchange.getRequestURI().getQuery();
            exchange.getResponseHeaders().set("Location", url(query == null ? path : query.substring(3)).toString());
            exchange.sendResponseHeaders(302, -1);
        } else if (!files.containsKey(path)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            if (!head) {
                gets.incrementAndGet();
                hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
                CountDownLatch hold = holds.get(path);
                if (hold != null) {
                    try {
                        hold.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            String[] file = files.get(path);
            byte[] body = file[1].getBytes("UTF-8");
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
            if (m != null && m.matches() && !ignoreRange) {
                int start = Integer.parseInt(m.group(1));
                int end = Math.min(Integer.parseInt(m.group(2)), body.length - 1);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                byte[] part = new byte[end - start + 1];
                System.arraycopy(body, start, part, 0, part.length);
                body = part;
                status = 206;
            }
            if (file[0] != null) {
                exchange.getResponseHeaders().set("Content-Type", file[0]);
            }
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, chunked ? 0 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
            }
        }
        exchange.close();
    }

    /** A TS segment: packets starting with the sync byte, clear (scrambling bits 00). */
    public static String segment(char id) {
        StringBuilder ts = new StringBuilder();
        for (int p = 0; p < 3; p++) {
            ts.append("G\u0001\u0000\u0010");
            for (int i = 4; i < 188; i++) {
                ts.append((char) ('a' + (id + i + p) % 26));
            }
        }
        return ts.toString();
    }

    // A player's side: requests to the origin or the agent's proxy, and what a playlist names.

    public static Object[] get(URL url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        return new Object[] {status, body.toByteArray()};
    }

    public static String text(URL url) throws Exception {
        Object[] reply = get(url);
        assertEquals(url.toString(), 200, reply[0]);
        return new String((byte[]) reply[1], "UTF-8");
    }

    /** @return the names a playlist refers to: URI lines and URI attributes */
    public static List<String> names(String playlist) {
        List<String> names = new ArrayList<String>();
        for (String line : playlist.split("\n")) {
            if (line.contains("URI=\"")) {
                names.add(line.split("URI=\"")[1].split("\"")[0]);
            } else if (!line.startsWith("#") && !line.isEmpty()) {
                names.add(line);
            }
        }
        return names;
    }
}
