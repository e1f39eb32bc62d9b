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
}
