/*
 * Holds static helpers and process-wide settings used across the agent's internals. The volatile
 * fields are shared state: DRMAgentImpl writes the HTTP hooks, the read timeout and itself into
 * them. Other code reads them at the moment it acts, so a change affects only later requests and
 * clients. Logging goes through java.util.logging under the drmagent logger tree, with every level
 * passing through logAt. The rest are standalone utilities for building an HTTP client, freeing a
 * response, buffering up to a cap, deleting file trees, parsing headers, hashing and checking
 * arguments.
 */
package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * State and helpers shared by the agent's internals: offline mode, the application's HTTP hooks,
 * logging, the HTTP client and small stream, file and digest helpers.
 */
public final class AgentUtils {

    /** When set, nothing is fetched from the network. */
    public static volatile boolean offlineMode;

    /** The application's HTTP hooks, from the agent configuration; may be null. */
    public static volatile HTTPConnectionHelper listener;

    /** The same hooks, for the rewriting of segment URLs. */
    public static volatile HTTPConnectionHelper urlRewriter;

    /** The agent in use; set by the agent. */
    public static volatile DRMAgentImpl agent;

    /**
     * In seconds; it is multiplied by 1000 when a client is built, so only clients created after a
     * change use the new value.
     */
    public static volatile int connectTimeoutSeconds = 30;

    /**
     * In seconds; DRMAgentImpl sets it from the configured data timeout and never below 1.
     */
    public static volatile int readTimeoutSeconds = 30;

    private AgentUtils() {
    }

    public static void log(String tag, String msg) {
        logAt(Level.INFO, tag, msg, null);
    }

    public static void logDebug(String tag, String fmt, Object... args) {
        logAt(Level.FINE, tag, fmt, args);
    }

    public static void logInfo(String tag, String fmt, Object... args) {
        logAt(Level.INFO, tag, fmt, args);
    }

    public static void logWarning(String tag, String fmt, Object... args) {
        logAt(Level.WARNING, tag, fmt, args);
    }

    public static void logError(String tag, String fmt, Object... args) {
        logAt(Level.SEVERE, tag, fmt, args);
    }

    public static void debug(String tag, String fmt, Object... args) {
        logAt(Level.FINE, tag, fmt, args);
    }

    public static void info(String tag, String fmt, Object... args) {
        logAt(Level.INFO, tag, fmt, args);
    }

    public static void warn(String tag, String fmt, Object... args) {
        logAt(Level.WARNING, tag, fmt, args);
    }

    /**
     * This checks the parent logger drmagent, while logAt uses drmagent plus the tag, so a child
     * logger with its own level can give a different answer.
     */
    public static boolean isDebugEnabled() {
        return Logger.getLogger("drmagent").isLoggable(Level.FINE);
    }

    /**
     * Formats only when arguments are given, since messages built by concatenation may hold a
     * '%'; a trailing Throwable among the arguments is logged as the cause.
     */
    private static void logAt(Level level, String tag, String fmt, Object[] args) {
        // Each tag gets its own logger as a child of drmagent, so levels can be set per tag.
        Logger logger = Logger.getLogger("drmagent." + tag);
        // Returns before any formatting, so a disabled level never runs String.format.
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable cause = null;
        // Example: logDebug(t, "got %d", 5, ex) takes ex as the cause and formats with [5] alone,
        // giving "got 5".
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            cause = (Throwable) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        String msg = fmt;
        if (args != null && args.length > 0) {
            try {
                // If the pattern does not fit the arguments, such as "%d" given a string, the raw
                // pattern is logged followed by the argument list, instead of throwing.
                msg = String.format(fmt, args);
            } catch (IllegalFormatException e) {
                msg = fmt + " " + Arrays.toString(args);
            }
        }
        logger.log(level, msg, cause);
    }

    /**
     * @return a client that may be shared by threads; it does not follow redirects, so that the
     *         caller sees and records them
     */
    public static HttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        // The timeouts are read at this moment; the default of 30 gives 30000 ms for both connect
        // and read.
        HttpConnectionParams.setConnectionTimeout(params, connectTimeoutSeconds * 1000);
        HttpConnectionParams.setSoTimeout(params, readTimeoutSeconds * 1000);
        // With redirects off, a 3xx response comes back to the caller as it is.
        HttpClientParams.setRedirecting(params, false);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The thread-safe connection manager lets many threads run requests on this one client.
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }

    /**
     * Closes the body stream and consumes what is left of the response, which frees the
     * connection; failures are ignored.
     */
    public static void release(HttpRequestBase request, HttpResponse response, InputStream in) {
        // Closing the stream first and then consuming the entity returns the connection to the
        // manager for reuse.
        try {
            if (in != null) {
                in.close();
            }
            if (response != null && response.getEntity() != null) {
                EntityUtils.consume(response.getEntity());
            }
        } catch (IOException e) {
            // If either step fails, the request is aborted, which drops the connection instead.
            if (request != null) {
                request.abort();
            }
        }
    }

    public static void closeQuietly(HttpRequestBase request, HttpResponse response, InputStream in) {
        release(request, response, in);
    }

    /**
     * @return the User-Agent of the agent's requests: the platform's, as the HTTP stack sends it
     */
    public static String getUserAgent() {
        // Falls back to Java/ followed by the running Java version when http.agent is not set.
        String agent = System.getProperty("http.agent");
        return agent != null ? agent : "Java/" + System.getProperty("java.version");
    }

    /**
     * A byte buffer that refuses to grow past its limit.
     */
    public static class LimitedOutputStream extends ByteArrayOutputStream {

        /**
         * The maximum total number of bytes the buffer may hold; it is also the initial capacity,
         * so the buffer never needs to grow while under the cap.
         */
        private final int limit;

        public LimitedOutputStream(int limit) {
            super(limit);
            this.limit = limit;
        }

        @Override
        public synchronized void write(int b) {
            check(1);
            super.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            check(len);
            super.write(b, off, len);
        }

        /**
         * Throws before anything is written, so a rejected write leaves the buffer unchanged.
         * Example: with limit 4 and 3 bytes held, a 2-byte write gives 5 > 4 and fails, while a
         * 1-byte write fills the buffer exactly.
         */
        private void check(int len) {
            if (count + len > limit) {
                throw new IllegalStateException("More than " + limit + " byte(s) written");
            }
        }
    }

    public static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or an unreadable directory, which then goes
        // straight to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children are deleted first because a directory can only be deleted when it is empty;
        // anything that still cannot be removed is left to be deleted when the JVM exits.
        if (!file.delete() && file.exists()) {
            file.deleteOnExit();
        }
    }

    /**
     * @param rawHeaders header lines "Name: value", separated by line breaks; may be null
     * @return the {name, value} pairs in order
     */
    public static List<String[]> getHeaders(String rawHeaders) {
        List<String[]> headers = new ArrayList<String[]>();
        if (rawHeaders != null) {
            // Splits on LF or CRLF. A line without a colon, or starting with one, is skipped, and
            // only the first colon splits, so "a: b:c" gives {"a", "b:c"}.
            for (String line : rawHeaders.split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
                }
            }
        }
        return headers;
    }

    /**
     * @return the SHA-1 digest of the data in lower-case hex (40 characters)
     */
    public static String digest(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking after the shift undoes sign extension: byte 0xAB is -85, and (-85 >> 4)
                // & 0xF is 0xA, so the pair prints as "ab".
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected; if it happens, it
            // is rethrown as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @throws IllegalArgumentException if the value is null
     */
    public static void checkNotNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    /**
     * @return the first DRMAgentException in the cause chain of t, t included, or null
     */
    public static Throwable findCause(Throwable t) {
        // Follows getCause, stopping at null or at a Throwable that names itself as its own cause.
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (c instanceof DRMAgentException) {
                return c;
            }
        }
        return null;
    }

    /**
     * The same check as {@link #checkNotNull}, under the name the download manager calls.
     */
    public static void checkParameter(String name, Object value) {
        checkNotNull(name, value);
    }
}
