/*
 * Wraps the stream of one segment download, counting the bytes the player reads and, once, turning
 * that count and the Audit's timings into a QoS DownloadedDataFragment on the content. It is built
 * around either an HttpClient entity or an HttpURLConnection. setSource must be called before any
 * read, since every read, available and close delegates to that source. The audit runs at end of
 * stream or on close, whichever comes first, and close also drains the entity or disconnects the
 * connection.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.proxy;

import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * The stream of a segment from its origin to the player. Clear content passes through as it is;
 * decryption of protected content belongs to the native core. When the stream ends or is closed,
 * what was read is recorded in the content's QoS audit, and the connection is released.
 */
public class CipherProxyOutputStream extends InputStream {

    /**
     * What is known of one segment download.
     */
    public static class Audit {

        public QOSInfo.MediaFragment mediaFragment;

        public long rangeStart = -1;

        /**
         * A positive rangeLength makes the audit record the download as 206 rather than 200.
         */
        public long rangeLength = -1;

        /** In milliseconds since the epoch. */
        public long requestTime;

        /**
         * Milliseconds since the epoch when the response arrived; it splits the audited time into
         * time until data and time in IO.
         */
        public long responseTime;

        public String contentType;

        /** -1 if unknown. */
        public int contentLength;

        public URL url;
    }

    private final HttpEntity entity;
    private final HttpURLConnection connection;
    private final DRMContentImpl content;
    private final Audit audit;
    /**
     * Must be set through setSource before the first read, available or close.
     */
    private InputStream source;
    /**
     * Bytes handed to the reader so far; reported, cast to int, as the fragment's content length.
     */
    private long read;
    /**
     * Guards audit, so reaching the end and then closing records one fragment only.
     */
    private boolean audited;

    public CipherProxyOutputStream(HttpEntity entity, DRMContentImpl content, Audit audit) {
        this(entity, null, content, audit);
    }

    public CipherProxyOutputStream(HttpURLConnection connection, DRMContentImpl content, Audit audit) {
        this(null, connection, content, audit);
    }

    private CipherProxyOutputStream(HttpEntity entity, HttpURLConnection connection, DRMContentImpl content,
            Audit audit) {
        this.entity = entity;
        this.connection = connection;
        this.content = content;
        this.audit = audit;
    }

    public void setSource(InputStream source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        int b = source.read();
        if (b < 0) {
            audit();
        } else {
            read++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = source.read(b, off, len);
        if (n < 0) {
            audit();
        } else {
            read += n;
        }
        return n;
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        // The finally block disconnects and audits even when closing the source or consuming the
        // entity throws.
        try {
            source.close();
            if (entity != null) {
                EntityUtils.consume(entity);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            audit();
        }
    }

    private synchronized void audit() {
        if (audited) {
            return;
        }
        audited = true;
        long end = System.currentTimeMillis();
        // Example: 120000 bytes read, request at 1000, response at 1200, end at 1700 gives a
        // fragment of 120000 bytes lasting 700 ms, with 200 ms until data and 500 ms in IO.
        QOSInfo.DownloadedDataFragment fragment = new QOSInfo.DownloadedDataFragment(audit.contentType, (int) read,
                end - audit.requestTime, audit.rangeLength > 0 ? HttpURLConnection.HTTP_PARTIAL
                        : HttpURLConnection.HTTP_OK, audit.mediaFragment.mIndex);
        fragment.mStartTime = audit.requestTime;
        fragment.mEndTime = end;
        fragment.mDurationUntilData = audit.responseTime - audit.requestTime;
        fragment.mDurationInIO = end - audit.responseTime;
        fragment.setURL(audit.url);
        audit.mediaFragment.addDownloadedDataFragment(fragment);
        audit.mediaFragment.mDuration = end - audit.requestTime;
        // Without a content, the download is kept only on the media fragment.
        if (content != null) {
            content.addMediaFragment(audit.mediaFragment);
        }
    }
}
