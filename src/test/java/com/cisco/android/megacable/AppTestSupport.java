package com.cisco.android.megacable;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app's main activity for a test, and waits for what its background calls bring.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Starts the backend replacement on 127.0.0.1 and points the app's base URL setting (the main
     * activity's preference under R.string.vod_url) at it.
     */
    public static BackendServer startBackend() {
        try {
            BackendServer backend = new BackendServer(0);
            backend.start();
            android.app.Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("AndroidReferenceSolutionActivity", 0).edit()
                    .putString(app.getString(R.string.vod_url), backend.getBaseUrl()).commit();
            return backend;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the main activity as a fresh process would: the activity's static fragment of an
     * earlier test is forgotten first.
     */
    public static AndroidReferenceSolutionActivity startMainActivity() {
        setStatic(AndroidReferenceSolutionActivity.class, "_currentFragment", null);
        return Robolectric.buildActivity(AndroidReferenceSolutionActivity.class).setup().get();
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
