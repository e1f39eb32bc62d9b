package com.obmelia.drmagent.v2.internal.nativeplayer;

/**
 * Settings of the agent's playback: each key has a default, so a read never yields null.
 */
public final class NativeSettings {

    public enum Key {
        /** Boolean: whether segments are fetched ahead into the cache while playing. */
        DOWNLOAD_AND_PLAY(Boolean.FALSE);

        final Object defaultValue;

        Key(Object defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    private NativeSettings() {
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

    public static Object get(SmoothSettings key) {
        return key.defaultValue;
    }

    public static Object get(CacheSettings.DownloadSettings key) {
        return key.defaultValue;
    }
}
