/*
 * Helpers that tests use to run the app against a local backend, reset the app's static state
 * between tests, and drive the main looper until background work has answered. A test calls
 * startBackend first, then startMainActivity, which points the activity at that backend through a
 * shared preference and clears the statics an earlier test left behind. signIn and waitForRequests
 * block by turning the main looper until a condition holds. stopBackend must come last, so that
 * requests still running answer before the server goes away.
 */
package com.cisco.android.megacable;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.fragment.LiveTVFragment;
import com.cisco.android.reference.fragment.SettingsFragment;
import com.cisco.android.reference.fragment.VODFragment;
import com.cisco.android.reference.helper.WishListCache;
import com.cisco.android.reference.helper.WishListCacheState;

import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app's main activity for a test, and waits for what its background calls bring.
 */
public final class AppTestSupport {

    /** The backend's demo account (stubs/backend/catalogue.json). */
    public static final String USERNAME = "demo@example.com";
    /**
     * Password for USERNAME; signIn() with no account arguments sends this pair.
     */
    public static final String PASSWORD = "demo1234";

    private AppTestSupport() {
    }

    /**
     * Starts the backend replacement on 127.0.0.1 and points the app's base URL setting (the main
     * activity's preference under R.string.vod_url) at it. Clears the main activity's static
     * sign-in flag, which a sign-in screen opened by an earlier test leaves set.
     */
    public static BackendServer startBackend() {
        try {
            // The test owns this server and hands it back to the caller, who must pass it to
            // stopBackend.
            BackendServer backend = new BackendServer(0);
            backend.start();
            android.app.Application app = RuntimeEnvironment.getApplication();
            // commit() writes synchronously, so the URL is stored before the activity created
            // afterwards reads it; the file name must match the one the activity reads.
            app.getSharedPreferences("AndroidReferenceSolutionActivity", 0).edit()
                    .putString(app.getString(R.string.vod_url), backend.getBaseUrl()).commit();
            AndroidReferenceSolutionActivity.setSignInProgress(false);
            return backend;
        } catch (java.io.IOException e) {
            // IOException becomes an AssertionError, so callers need no throws clause and the test
            // fails at this point.
            throw new AssertionError(e);
        }
    }

    /**
     * Lets every request that the test started answer on the test's own screens, so that none
     * lands in a later test, then stops the backend and clears the sign-in flag a sign-in screen
     * opened here leaves set.
     */
    public static void stopBackend(BackendServer backend) {
        // The wait comes before stop(), so a request still in flight reaches a live server instead
        // of failing into the next test.
        waitForRequests();
        backend.stop();
        AndroidReferenceSolutionActivity.setSignInProgress(false);
    }

    /**
     * Waits until every request started so far has answered on the main thread. The requests run
     * one at a time on AsyncTask's serial executor, which holds the running one until it has posted
     * its answer: the pool alone looks idle while it hands one request's thread on to the next.
     */
    public static void waitForRequests() {
        // The cast gives access to getActiveCount() and getQueue(), which plain Executor lacks.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All four conditions must hold together: no serial task held, no pool thread busy,
        // nothing queued and no pending main-looper message. Any one alone can be true while an
        // answer is still on its way.
        waitFor(() -> !serialTaskRunning() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static boolean serialTaskRunning() {
        try {
            // Reads the serial executor's private mActive field by reflection, since AsyncTask
            // exposes no way to ask whether a task is being handed on.
            Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            // Reads the field while holding the executor's own monitor, so the check does not race
            // the executor switching from one task to the next.
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                return active.get(AsyncTask.SERIAL_EXECUTOR) != null;
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the main activity as a fresh process would: the sign-in, deep-link, settings and
     * wish-list state that an earlier test left in statics is forgotten first.
     */
    public static AndroidReferenceSolutionActivity startMainActivity() {
        return startMainActivity(null);
    }

    /** Starts from the VIEW intent of the given megacableplay link, or as a launcher start when null. */
    public static AndroidReferenceSolutionActivity startMainActivity(String link) {
        // Each static is reset before buildActivity, because the activity and its fragments read
        // these in onCreate; a missing or renamed field fails here with an AssertionError.
        setStatic(AndroidReferenceSolutionActivity.class, "_currentFragment", null);
        setStatic(AndroidReferenceSolutionActivity.class, "_signInInProgress", false);
        setStatic(AndroidReferenceSolutionActivity.class, "weblaunch", 0);
        setStatic(SettingsFragment.class, "_purchases", null);
        setStatic(SettingsFragment.class, "_pageOffset", 0);
        setStatic(SettingsFragment.class, "_sortPurchaseHistoryByName", false);
        setStatic(SettingsFragment.class, "_isFirstLoad", true);
        setStatic(SettingsFragment.class, "_tabTag", null);
        setStatic(VODFragment.class, "_isViewToggled", false);
        setStatic(LiveTVFragment.class, "_isFirstRun", true);
        for (String name : new String[] {"_launchPlaybackOnLogin", "_programShowingBeforeRotation"}) {
            setStatic(LiveTVFragment.class, name, false);
        }
        for (String name : new String[] {"_selectedChannel", "_channelToPlayOnLogin", "_selectedProgram", "_selectedView"}) {
            setStatic(LiveTVFragment.class, name, null);
        }
        // A new RemoteInterface, built through its no-argument constructor even though that
        // constructor is private, so no session from an earlier sign-in carries over.
        setStatic(RemoteInterface.class, "_defaultInterface", newInstance(RemoteInterface.class));
        setStatic(WishListCache.class, "mWishListCacheState", newInstance(WishListCacheState.class));
        setStatic(WishListCache.class, "mWishListItems", new HashMap<String, String>());
        setStatic(WishListCache.class, "mState", WishListCache.WishListState.CLEARED);
        setStatic(WishListCache.class, "mWishListCache", new WishListCache());
        // A null intent lets Robolectric build the activity with its default launch intent.
        Intent intent = link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() takes the activity through create, start, resume and becoming visible before
        // returning it.
        return Robolectric.buildActivity(AndroidReferenceSolutionActivity.class, intent).setup().get();
    }

    /** The Sign in / Logout item of the options menu the activity made and keeps. */
    public static MenuItem signInItem(AndroidReferenceSolutionActivity activity) {
        // Runs pending main-thread work first, so a menu whose creation was posted exists before
        // the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            java.lang.reflect.Field f = AndroidReferenceSolutionActivity.class.getDeclaredField("_signInMenuItem");
            f.setAccessible(true);
            return (MenuItem) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs the backend's demo account in, as the sign-in screen does, and waits for it. */
    public static void signIn(AndroidReferenceSolutionActivity activity) {
        signIn(activity, USERNAME, PASSWORD);
    }

    /** Signs the given account in, as the sign-in screen does, and waits for it. */
    public static void signIn(AndroidReferenceSolutionActivity activity, String username, String password) {
        // An array because the anonymous handler cannot assign to a local: done[0] says the
        // handler ran, done[1] holds its result.
        final boolean[] done = new boolean[2];
        RemoteInterface.getDefaultInterface().loginWithUsername(activity, username, password,
                new RemoteInterface.LoginCompletionHandler<Boolean, String, Number>() {
                    @Override
                    public void onCompletion(Boolean ok, String message, Number code) {
                        done[0] = true;
                        done[1] = ok;
                    }
                });
        // waitFor turns the main looper, which is where this handler is expected to run; without
        // that, done[0] never changes.
        waitFor(() -> done[0]);
        if (!done[1]) {
            throw new AssertionError("sign-in failed");
        }
    }

    /**
     * Uses getDeclaredConstructor with setAccessible, so it also works for classes whose
     * no-argument constructor is private.
     */
    private static Object newInstance(Class<?> type) {
        try {
            java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Passing null as the target of set() only works for a static field; a wrong name ends the
     * test with an AssertionError.
     */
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
        // The deadline is wall-clock time, because background threads run in real time while the
        // looper runs on Robolectric's fake clock.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each pass moves the fake clock ahead by 100 ms, so delayed posts run as well as
            // posts that are already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is tested before the deadline, so a condition that becomes true on the
            // last pass still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short real sleep gives background threads time to post their results before
                // the next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
