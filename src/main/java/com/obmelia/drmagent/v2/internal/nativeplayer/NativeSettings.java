/*
 * Gives each setting a fixed default stored on its enum constant and reads it back through
 * overloaded get methods, one for each enum. No value is ever stored besides these defaults, so
 * get always returns the constant's default, and has is true exactly when that default is not
 * null.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

/**
 * Settings of the agent's playback: each key that is read unchecked has a default, so its read
 * never yields null; the others are first checked with has().
 */
public final class NativeSettings {

    public enum Key {
        /** Boolean: whether segments are fetched ahead into the cache while playing. */
        DOWNLOAD_AND_PLAY(Boolean.FALSE),
        /** Integer: how many chunks of a live playlist the agent's player keeps; unset. */
        MAX_PLAYLIST_CHUNKS(null),
        /** Integer: the media, in ms, the agent's player buffers before it starts. */
        BUFFER_MIN_SIZE(1000),
        /** Integer: the media, in ms, the agent's player buffers before it goes on after a stall. */
        BUFFER_MAX_SIZE(5000);

        /**
         * The integer defaults are autoboxed from the literals, so callers cast the Object to
         * Integer or Boolean according to the key's doc comment.
         */
        final Object defaultValue;

        Key(Object defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    /**
     * The keys of the agent's own player.
     */
    public static final class Keys {

        /**
         * These are aliases of the Key constants, so code can write Keys.Buffer.MIN_SIZE, and they
         * are the same enum objects.
         */
        public static final Key MAX_PLAYLIST_CHUNKS = Key.MAX_PLAYLIST_CHUNKS;

        public static final class Buffer {

            public static final Key MIN_SIZE = Key.BUFFER_MIN_SIZE;

            public static final Key MAX_SIZE = Key.BUFFER_MAX_SIZE;

            private Buffer() {
            }
        }

        private Keys() {
        }
    }

    private NativeSettings() {
    }

    public static boolean has(Key key) {
        // This is false for MAX_PLAYLIST_CHUNKS, so that key must be checked before get, because
        // unboxing its null would throw.
        return key.defaultValue != null;
    }

    public static Object get(Key key) {
        return key.defaultValue;
    }

    public enum SmoothSettings {
        /** Integer: the bitrate a Smooth Streaming download asks for; 0 lets the selector choose. */
        SELECTED_BITRATE(0);

        final Object defaultValue;

        SmoothSettings(Object defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    public static final class CacheSettings {

        private CacheSettings() {
        }

        public enum DownloadSettings {
            /** Integer: how many segments of a download are fetched at once. */
            CONCURRENCY(2),
            /** Integer: how many failures in a row end a download. */
            MAX_RETRIES(5),
            /** Boolean: whether cached segments are fetched again. */
            FORCE_RECACHE(Boolean.FALSE);

            final Object defaultValue;

            DownloadSettings(Object defaultValue) {
                this.defaultValue = defaultValue;
            }
        }
    }

    /**
     * Like get(Key), these overloads return the default, and overload resolution picks one by the
     * enum type of the argument.
     */
    public static Object get(SmoothSettings key) {
        return key.defaultValue;
    }

    public static Object get(CacheSettings.DownloadSettings key) {
        return key.defaultValue;
    }
}
