package com.obmelia.drmagent.v2.internal.nativeplayer.proxy;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.internal.AgentUtils;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.nativeplayer.MediaUrlMapper;
import com.obmelia.drmagent.v2.internal.nativeplayer.SegmentMapping;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The HTTP server on 127.0.0.1 from which a separate player reads one content: the root playlist
 * and the playlists it names, rewritten by the player helper, and the segments, served by the
 * registered request handler. A request's byte range is honoured for segments; a segment the
 * handler gives no stream for is answered with an error.
 */
public class ProxyClass {

    private static final String TAG = "ProxyClass";
    private static final String PLAYLIST_TYPE = "application/vnd.apple.mpegurl";
    /**
     * Matches only one absolute range such as bytes=100-199 or bytes=100-; suffix forms like
     * bytes=-500 and range lists do not match, so the whole segment is served.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final String strippedUrl;
    private final URL remoteUrl;
    private final UUID uuid;
    private final boolean downloadAndPlay;
    /**
     * Fixed at construction; getLocalUrl points at it, and answer treats it apart from mapped
     * names.
     */
    private final String rootName;
    private final SegmentMapping mapping = new SegmentMapping();
    /**
     * Volatile because it is set on the caller's thread and read on every request thread.
     */
    private volatile AbstractRequestHandler handler;
    private ServerSocket serverSocket;

    /**
     * @param maxSegmentsCacheSize unused: the proxy keeps no segments
     * @param keyLifetime unused: keys are the native core's
     */
    public ProxyClass(String strippedUrl, URL remoteUrl, UUID uuid, int maxSegmentsCacheSize, int keyLifetime,
            boolean downloadAndPlay) {
        this.strippedUrl = strippedUrl;
        this.remoteUrl = remoteUrl;
        this.uuid = uuid;
        this.downloadAndPlay = downloadAndPlay;
        this.rootName = MediaUrlMapper.createUniqueName(remoteUrl.toString(), "m3u8");
    }

    public void addRequestHandler(AbstractRequestHandler handler) {
        this.handler = handler;
    }

    /**
     * Starts listening on a free port of 127.0.0.1.
     */
    public synchronized void start() throws IOException {
        // start runs once: after stop the closed socket stays assigned, so a later start returns
        // at once.
        if (serverSocket != null) {
            return;
        }
        // Port 0 lets the system choose a free port, which getLocalUrl then reports.
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The loop tests this local socket, so stop closing it ends the loop.
        final ServerSocket listening = serverSocket;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket socket = listening.accept();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "Proxy " + uuid);
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // An accept that fails because stop closed the socket is expected and not
                        // logged.
                        if (!listening.isClosed()) {
                            AgentUtils.warn(TAG, "Accept failed: " + e.getMessage(), e);
                        }
                    }
                }
            }
        }, "Proxy listener " + uuid);
        acceptor.setDaemon(true);
        acceptor.start();
        AgentUtils.info(TAG, "Serving " + strippedUrl + " at " + getLocalUrl()
                + (downloadAndPlay ? " (download and play)" : ""));
    }

    /**
     * @return the local URL of the root playlist, or null before start
     */
    public synchronized String getLocalUrl() {
        return serverSocket == null ? null : "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + rootName;
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                AgentUtils.warn(TAG, "Close failed: " + e.getMessage());
            }
        }
    }

    private void serve(Socket socket) {
        try {
            // A client that sends nothing for longer than the agent's read timeout raises an
            // IOException, which ends the request.
            socket.setSoTimeout(AgentUtils.readTimeoutSeconds * 1000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            String range = null;
            // Headers are read up to the blank line, and only Range is kept; if it repeats, the
            // last one wins.
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                if (line.regionMatches(true, 0, "Range:", 0, 6)) {
                    range = line.substring(6).trim();
                }
            }
            String[] parts = requestLine.split(" ");
            boolean head = parts[0].equals("HEAD");
            // split always returns at least one element, so parts[0] exists; the length check
            // guards the path. HEAD is answered like GET but without a body.
            if (parts.length < 2 || !(head || parts[0].equals("GET"))) {
                answerError(out, "405 Method Not Allowed");
                return;
            }
            // The query and fragment are dropped and only the last path segment is used, so
            // /a/x.ts and /x.ts resolve to the same name.
            String path = parts[1].split("[?#]", 2)[0];
            answer(path.substring(path.lastIndexOf('/') + 1), range, head, out);
            // Output is buffered, so it must be flushed before the finally block closes the
            // socket.
            out.flush();
        } catch (IOException e) {
            AgentUtils.debug(TAG, "Request ended: " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    private void answer(String name, String range, boolean head, OutputStream out) throws IOException {
        AbstractRequestHandler h = handler;
        // The root name is never looked up, so its request reaches rewritePlaylist with a null
        // entry.
        SegmentMapping.Entry entry = name.equals(rootName) ? null : mapping.get(name);
        if (h == null || (entry == null && !name.equals(rootName))) {
            answerError(out, "404 Not Found");
            return;
        }
        if (entry == null || entry.isVariant) {
            byte[] playlist;
            try {
                playlist = h.player.rewritePlaylist(entry);
            } catch (Exception e) {
                AgentUtils.warn(TAG, "Playlist " + name + " failed: " + e.getMessage(), e);
                // A DRM failure is also reported to the native core, with the URL of the playlist
                // that failed.
                if (e instanceof DRMAgentException) {
                    DRMAgentNativeBridge.nativeErrorCallback(((DRMAgentException) e).getDRMError(),
                            entry == null ? remoteUrl : new URL(entry.url));
                }
                answerError(out, "502 Bad Gateway");
                return;
            }
            // For HEAD the Content-Length still gives the playlist size, but no body is written.
            send(out, "200 OK", PLAYLIST_TYPE, playlist.length, null, head ? null : new ByteArrayInputStream(playlist));
            return;
        }

        ProxyMessages.Reply reply = new ProxyMessages.Reply();
        long total = -1;
        // A segment that is itself a byte range of its remote resource: total becomes its length,
        // and the fetch is limited to that range even without a Range header.
        if (entry.rangeLength > 0) {
            reply.rangeStart = entry.rangeOffset;
            reply.rangeLength = entry.rangeLength;
            total = entry.rangeLength;
        }
        Matcher m = range == null ? null : RANGE.matcher(range);
        long first = -1;
        long last = -1;
        // An open-ended request like bytes=100- is honoured only when the segment length is known;
        // otherwise the whole segment is sent with 200.
        if (m != null && m.matches() && (total > 0 || !m.group(2).isEmpty())) {
            first = Long.parseLong(m.group(1));
            // Example: entry offset 5000 and length 1000 with bytes=100- gives first 100 and last
            // 999, a remote start of 5100 and length 900, and Content-Range bytes 100-999/1000.
            last = m.group(2).isEmpty() ? total - 1 : Long.parseLong(m.group(2));
            if (total > 0) {
                last = Math.min(last, total - 1);
            }
            reply.rangeStart = (total > 0 ? entry.rangeOffset : 0) + first;
            reply.rangeLength = last - first + 1;
        }
        try {
            h.handleMediaSegment(entry, reply);
        } catch (DRMAgentException e) {
            AgentUtils.warn(TAG, "Segment " + name + " failed: " + e.getMessage());
        }
        if (reply.inputStream == null) {
            answerError(out, "502 Bad Gateway");
            return;
        }
        try {
            String status = "200 OK";
            String contentRange = null;
            if (first >= 0) {
                status = "206 Partial Content";
                contentRange = "bytes " + first + "-" + last + "/" + (total > 0 ? String.valueOf(total) : "*");
            }
            // The handler's content type wins over the entry's. A responseLength of -1 leaves out
            // Content-Length, and the closed connection marks the end of the body.
            send(out, status, reply.contentType != null ? reply.contentType : entry.contentType, reply.responseLength,
                    contentRange, head ? null : reply.inputStream);
        } finally {
            // Closed even when writing fails; for CipherProxyOutputStream, this also records its
            // audit.
            reply.inputStream.close();
        }
    }

    private static void send(OutputStream out, String status, String contentType, long length, String contentRange,
            InputStream body) throws IOException {
        StringBuilder headers = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        if (contentType != null) {
            headers.append("Content-Type: ").append(contentType).append("\r\n");
        }
        if (length >= 0) {
            headers.append("Content-Length: ").append(length).append("\r\n");
        }
        if (contentRange != null) {
            headers.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        // Every reply closes the connection, so each socket carries exactly one request.
        headers.append("Connection: close\r\n\r\n");
        out.write(headers.toString().getBytes("ISO-8859-1"));
        if (body != null) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = body.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static void answerError(OutputStream out, String status) throws IOException {
        // Errors carry Content-Length 0 and no body.
        send(out, status, null, 0, null, null);
    }

    /**
     * Reads bytes up to LF, drops every CR and decodes as ISO-8859-1. It returns null only at end
     * of stream with nothing read, so a blank line gives an empty string.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }
}
