package com.cisco.android.megacable;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
