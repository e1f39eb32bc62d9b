/*
 * Stands in for the app's remote HTTP JSON backend, the catalogue, live-TV guide and account server
 * that data/RemoteInterface and DefaultRemoteInterfaceDelegate call (which can't be had): a small
 * local server on 127.0.0.1 that answers the same GET endpoints from the data BackendStore holds,
 * and serves the placeholder images and tiny HLS playlists its URLs point at.
 */
package backend;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class BackendServer {

    private static final String BASE = "/RefSolnIntegration/";
    private static final String EPG = "sm/resource/rest/";

    private final BackendStore store;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();

    /** A server on 127.0.0.1:port (0 = any free port) over the data of backend/catalogue.json. */
    public BackendServer(int port) throws IOException {
        store = new BackendStore();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    send(exchange, 500, "application/json", "{\"status\":false,\"message\":\"Server error\"}".getBytes("UTF-8"));
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base the app's vod_url setting takes, e.g. http://127.0.0.1:8080/RefSolnIntegration/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + BASE;
    }

    /**
     * Marks an offer (by offer sku, or the live-TV pack's sku) paid for an account, as a payment
     * would: the user is then entitled to it. Only tests call this; no endpoint does. False when the
     * account or the offer is unknown.
     */
    public boolean markPaid(String username, String offerSku) {
        try {
            return store.markPaid(username, offerSku);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The watch reports received so far, each with asset_id, entitlement_id, device_id, device_type, username, account. */
    public List<Map<String, String>> getWatchReports() {
        return store.getWatchReports();
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getRawPath();
        int images = path.lastIndexOf("/images/");
        int media = path.lastIndexOf("/media/");
        if (images >= 0) {
            byte[] png = image(path.substring(images + 8));
            send(exchange, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
            return;
        }
        if (media >= 0 && path.endsWith(".m3u8")) {
            String name = path.substring(media + 7, path.length() - 5);
            String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXTINF:10.0,\n" + name + "-0.ts\n" + (name.startsWith("live-") ? "" : "#EXT-X-ENDLIST\n");
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.getBytes("UTF-8"));
            return;
        }
        int base = path.indexOf(BASE);
        String endpoint = base >= 0 ? path.substring(base + BASE.length()) : path.substring(1);
        if (endpoint.startsWith(EPG)) {
            endpoint = endpoint.substring(EPG.length());
        }
        Object reply = store.handle(endpoint, query(exchange.getRequestURI().getRawQuery()));
        if (reply == null) {
            send(exchange, 404, "application/json", BackendStore.fail("Unknown endpoint " + endpoint).toString().getBytes("UTF-8"));
            return;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        // on a copy, so that the store's own objects keep their relative URLs
        reply = reply instanceof JSONArray ? new JSONArray(reply.toString()) : new JSONObject(reply.toString());
        absolute(reply, "http://" + (host != null ? host : "127.0.0.1:" + getPort()));
        send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes("UTF-8"));
    }

    private synchronized byte[] image(String name) throws IOException {
        if (!name.matches("[a-z0-9-]+\\.png")) {
            return null;
        }
        if (!images.containsKey(name)) {
            images.put(name, BackendStore.readResource("images/" + name));
        }
        return images.get(name);
    }

    /** Turns the data's relative URLs ("/images/x.png") into URLs on this server. */
    private static void absolute(Object node, String prefix) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject jo = (JSONObject) node;
            for (Iterator<String> keys = jo.keys(); keys.hasNext();) {
                String k = keys.next();
                Object v = jo.get(k);
                String lower = k.toLowerCase();
                if (v instanceof String && ((String) v).startsWith("/") && (lower.contains("url") || lower.contains("image"))) {
                    jo.put(k, prefix + v);
                } else {
                    absolute(v, prefix);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray ja = (JSONArray) node;
            for (int i = 0; i < ja.length(); i++) {
                absolute(ja.get(i), prefix);
            }
        }
    }

    /** The query parameters, first value of each; the app sends some values raw and some encoded. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException e) {
                // a raw "%" not followed by hex: keep the value as sent
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            if (key.length() > 0 && !q.containsKey(key)) {
                q.put(key, value);
            }
        }
        return q;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Runs the backend by hand: java backend.BackendServer [port], default 8080. */
    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println(server.getBaseUrl());
    }
}
