package com.cisco.android.megacable;

import static com.cisco.android.megacable.AppTestSupport.setStatic;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;

import org.robolectric.Robolectric;

import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.fragment.SettingsFragment;
import com.cisco.android.reference.helper.WishListCache;
import com.cisco.android.reference.helper.WishListCacheState;

import java.util.HashMap;

/**
 * Starts the main activity as a fresh process would, also forgetting the sign-in, deep-link and
 * settings state an earlier test left in statics; optionally from a deep link.
 */
public final class MainActivityStarter {

    private MainActivityStarter() {
    }

    public static AndroidReferenceSolutionActivity start() {
        return start(null);
    }

    /** Starts from the VIEW intent of the given megacableplay link, or as a launcher start when null. */
    public static AndroidReferenceSolutionActivity start(String link) {
        setStatic(AndroidReferenceSolutionActivity.class, "_currentFragment", null);
        setStatic(AndroidReferenceSolutionActivity.class, "_signInInProgress", false);
        setStatic(AndroidReferenceSolutionActivity.class, "weblaunch", 0);
        setStatic(SettingsFragment.class, "_purchases", null);
        setStatic(SettingsFragment.class, "_pageOffset", 0);
        setStatic(SettingsFragment.class, "_sortPurchaseHistoryByName", false);
        setStatic(SettingsFragment.class, "_isFirstLoad", true);
        setStatic(SettingsFragment.class, "_tabTag", null);
        setStatic(RemoteInterface.class, "_defaultInterface", newInstance(RemoteInterface.class));
        setStatic(WishListCache.class, "mWishListCacheState", newInstance(WishListCacheState.class));
        setStatic(WishListCache.class, "mWishListItems", new HashMap<String, String>());
        setStatic(WishListCache.class, "mState", WishListCache.WishListState.CLEARED);
        setStatic(WishListCache.class, "mWishListCache", new WishListCache());
        Intent intent = link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(AndroidReferenceSolutionActivity.class, intent).setup().get();
    }

    /** The Sign in / Logout item of the options menu the activity made and keeps. */
    public static MenuItem signInItem(AndroidReferenceSolutionActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            java.lang.reflect.Field f = AndroidReferenceSolutionActivity.class.getDeclaredField("_signInMenuItem");
            f.setAccessible(true);
            return (MenuItem) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object newInstance(Class<?> type) {
        try {
            java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
