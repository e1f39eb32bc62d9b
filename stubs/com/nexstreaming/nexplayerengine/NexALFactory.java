/*
 * Stand-in for the NexPlayer SDK's audio/video layer factory (device codecs and renderers that
 * can't be had here): it only records that it was set up.
 */
package com.nexstreaming.nexplayerengine;

import android.content.Context;

public class NexALFactory {

    public boolean init(Context context, String model, String userAgent, int logLevel, int colorDepth) {
        return true;
    }

    public void release() {
    }
}
