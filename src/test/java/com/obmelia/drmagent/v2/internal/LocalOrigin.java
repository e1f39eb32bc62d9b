package com.obmelia.drmagent.v2.internal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTP origin on 127.0.0.1 for tests: serves the bodies put into it (honouring a Range unless
 * told not to), answers "/status/NNN" with that status and "/redirect?to=PATH" with a 302.
 */
public class LocalOrigin {

    public final Map<String, String[]> files = new ConcurrentHashMap<String, String[]>();
    public final AtomicInteger gets = new AtomicInteger();
    public volatile boolean ignoreRange;
    private final HttpServer server;

    public LocalOrigin() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves body under path with the given content type. */
    public void put(String path, String contentType, String body) {
        files.put(path, new String[] {contentType, body});
    }

    public URL url(String path) throws IOException {
        return new URL("http", "127.0.0.1", server.getAddress().getPort(), path);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        boolean head = "HEAD".equals(x.getRequestMethod());
        if (path.startsWith("/status/")) {
            x.sendResponseHeaders(Integer.parseInt(path.substring(8)), -1);
        } else if (path.equals("/redirect")) {
            x.getResponseHeaders().set("Location", url(x.getRequestURI().getQuery().substring(3)).toString());
            x.sendResponseHeaders(302, -1);
        } else if (!files.containsKey(path)) {
            x.sendResponseHeaders(404, -1);
        } else {
            if (!head) {
                gets.incrementAndGet();
            }
            String[] file = files.get(path);
            byte[] body = file[1].getBytes("UTF-8");
            int status = 200;
            String range = x.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
            if (m != null && m.matches() && !ignoreRange) {
                int start = Integer.parseInt(m.group(1));
                int end = Math.min(Integer.parseInt(m.group(2)), body.length - 1);
                x.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                byte[] part = new byte[end - start + 1];
                System.arraycopy(body, start, part, 0, part.length);
                body = part;
                status = 206;
            }
            x.getResponseHeaders().set("Content-Type", file[0]);
            if (head) {
                x.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                x.sendResponseHeaders(status, -1);
            } else {
                x.sendResponseHeaders(status, body.length);
                OutputStream out = x.getResponseBody();
                out.write(body);
            }
        }
        x.close();
    }
}
