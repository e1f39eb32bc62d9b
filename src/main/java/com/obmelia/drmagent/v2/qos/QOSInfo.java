/*
 * Records per-fragment download statistics. A MediaFragment collects one DownloadedDataFragment
 * for each download of its data, with size, HTTP status and timings. CipherProxyOutputStream fills
 * these in when a segment stream ends.
 */
package com.obmelia.drmagent.v2.qos;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Quality-of-service records of a content: what was fetched for each media fragment, and how fast.
 */
public class QOSInfo {

    /**
     * One media fragment (a segment) as played or cached, with the downloads it took.
     */
    public static class MediaFragment {

        /** Whether the fragment was fetched to be cached rather than played. */
        public boolean mForCache;

        /** In bits per second; -1 if unknown. */
        public int mBitrate;

        /**
         * The fragment's sequence number, also passed as the index of each download recorded for
         * it.
         */
        public long mIndex;

        /** In milliseconds. */
        public long mDuration;

        /**
         * Appended to only through the synchronized adder; this class offers no getter for it.
         */
        private final List<DownloadedDataFragment> downloads = new ArrayList<DownloadedDataFragment>();

        public synchronized void addDownloadedDataFragment(DownloadedDataFragment fragment) {
            downloads.add(fragment);
        }
    }

    /**
     * One download of data for a fragment.
     */
    public static class DownloadedDataFragment {

        public final String mContentType;

        /** In bytes. */
        public final int mContentLength;

        /** In milliseconds, from request to the last byte. */
        public final long mDuration;

        /**
         * For downloads recorded by the proxy stream, 200 for a whole resource and 206 for a byte
         * range.
         */
        public final int mHttpStatus;

        public final long mIndex;

        /** In milliseconds. */
        public long mDurationUntilData;

        /** In milliseconds. */
        public long mDurationInIO;

        /** In milliseconds since the epoch. */
        public long mStartTime;

        /** In milliseconds since the epoch. */
        public long mEndTime;

        /**
         * Set after construction through setURL; this class offers no getter for it.
         */
        private URL url;

        public DownloadedDataFragment(String contentType, int contentLength, long durationMs, int httpStatus,
                long index) {
            this.mContentType = contentType;
            this.mContentLength = contentLength;
            this.mDuration = durationMs;
            this.mHttpStatus = httpStatus;
            this.mIndex = index;
        }

        public void setURL(URL url) {
            this.url = url;
        }
    }
}
