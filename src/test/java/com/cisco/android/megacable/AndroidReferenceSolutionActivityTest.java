/*
 * Drives the app's main activity under Robolectric against a local backend, started before each
 * test and stopped after it. The tests cover tab navigation, sign-in and logout, back and up
 * handling, and deep links that open a product or a view. shown idles the main looper before
 * reading the fragment container, so fragment transactions queued by an action have run; work on
 * background threads is awaited with AppTestSupport.waitFor. The default RemoteInterface and its
 * session are shared by every activity a test starts.
 */
package com.cisco.android.megacable;

import static com.cisco.android.megacable.AppTestSupport.signIn;
import static com.cisco.android.megacable.AppTestSupport.startBackend;
import static com.cisco.android.megacable.AppTestSupport.waitFor;
import static com.cisco.android.megacable.AppTestSupport.signInItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.fragment.LiveTVFragment;
import com.cisco.android.reference.fragment.MyVaultFragment;
import com.cisco.android.reference.fragment.ProductDetailsFragment;
import com.cisco.android.reference.fragment.SettingsFragment;
import com.cisco.android.reference.fragment.SignInFragment;
import com.cisco.android.reference.fragment.VODFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidReferenceSolutionActivityTest {

    private BackendServer backend;

    @Before
    public void start() {
        backend = startBackend();
    }

    @After
    public void stop() {
        AppTestSupport.stopBackend(backend);
    }

    /**
     * Idling first matters: fragment commits are posted to the main looper, so without it the
     * previous screen would still be found.
     */
    private static Fragment shown(AndroidReferenceSolutionActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void startsOnTheOnDemandScreenWithItsTabs() {
        AndroidReferenceSolutionActivity activity = AppTestSupport.startMainActivity();

        ActionBar bar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.append(bar.getTabAt(i).getText()).append('|');
        }
        // Each title is followed by a bar, so the expected string ends with one too.
        assertEquals("On Demand|Free|Live TV|My Vault|Settings|", tabs.toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VODFragment);
    }

    @Test
    public void eachTabShowsItsScreen() {
        AndroidReferenceSolutionActivity activity = AppTestSupport.startMainActivity();
        signIn(activity);
        // The loop selects tab (i + 1) mod 5, visiting tabs 1 to 4 and ending on tab 0. The tags
        // and screens are listed in that order, and tab 1, Free, reuses VODFragment under its own
        // tag.
        String[] tags = {"fvod", "livetv", "myvault", "settings", "vod"};
        Class<?>[] screens = {VODFragment.class, LiveTVFragment.class, MyVaultFragment.class, SettingsFragment.class,
                VODFragment.class};
        for (int i = 0; i < tags.length; i++) {
            activity.getActionBar().setSelectedNavigationItem((i + 1) % tags.length);
            Fragment f = shown(activity);
            assertTrue(tags[i], screens[i].isInstance(f));
            assertEquals(tags[i], f.getTag());
        }
    }

    @Test
    public void signInItemOpensSignInAndLogsOutWhenSignedIn() {
        AndroidReferenceSolutionActivity activity = AppTestSupport.startMainActivity();
        assertEquals("Sign in", signInItem(activity).getTitle().toString());
        activity.onOptionsItemSelected(signInItem(activity));
        assertTrue(shown(activity) instanceof SignInFragment);
        // Back leaves the sign-in screen before the signed-in part starts.
        activity.onBackPressed();

        // The preference is set to true and the wait reads it with true as the default, so the
        // wait ends only when the logout writes false.
        activity.getPreferences(0).edit().putBoolean(AndroidReferenceSolutionActivity.LOGGED_IN_KEY, true).commit();
        signIn(activity);
        signIn(activity); // each sign-in sets the session to be refreshed an hour later
        assertEquals("Log out", signInItem(activity).getTitle().toString());
        activity.onOptionsItemSelected(signInItem(activity));
        // the session ends on the background thread, the preference in the callback on the main one
        waitFor(() -> !activity.getPreferences(0).getBoolean(AndroidReferenceSolutionActivity.LOGGED_IN_KEY, true));
        assertFalse(RemoteInterface.getDefaultInterface().isLoggedIn());
        assertEquals("Sign in", signInItem(activity).getTitle().toString());

        // Advancing an hour runs the refresh the sign-ins scheduled, and waitForRequests lets its
        // backend calls finish, so the assertion can see whether it signed the user back in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        AppTestSupport.waitForRequests();
        assertFalse("signed in again after the logout", RemoteInterface.getDefaultInterface().isLoggedIn());
    }

    @Test
    public void backPopsTheScreenThenAsksBeforeClosing() {
        AndroidReferenceSolutionActivity activity = AppTestSupport.startMainActivity();
        // The view argument is not needed to open the sign-in screen.
        activity.signInClicked(null);
        assertTrue(shown(activity) instanceof SignInFragment);

        activity.onBackPressed();
        assertTrue(shown(activity) instanceof VODFragment);
        assertFalse(activity.isFinishing());

        // With the back stack empty, back does not finish at once but shows a confirm dialog; the
        // positive button finishes the activity once the looper runs.
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit the application?", ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upPopsTheScreenElseGoesToTheFirstTab() {
        AndroidReferenceSolutionActivity activity = AppTestSupport.startMainActivity();
        activity.getActionBar().setSelectedNavigationItem(2);
        activity.signInClicked(null);
        assertTrue(shown(activity) instanceof SignInFragment);

        // Up pops one screen while the back stack has one; with it empty, up selects tab 0.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(shown(activity) instanceof LiveTVFragment);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(shown(activity) instanceof VODFragment);
        assertEquals(0, activity.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void productLinkOpensTheProductWithTheLinkedSession() {
        signIn(AppTestSupport.startMainActivity());
        String session = RemoteInterface.getDefaultInterface().getSessionId();

        // A second activity opened by the link carries the session from the first sign-in, and the
        // session must stay the same afterwards.
        final AndroidReferenceSolutionActivity activity =
                AppTestSupport.startMainActivity("megacableplay:?sku=MOV-1001&sessionid=" + session);
        // The default screen shows first; the product screen replaces it after loading, so the
        // test waits for it.
        assertTrue(shown(activity) instanceof VODFragment);
        waitFor(() -> shown(activity) instanceof ProductDetailsFragment);
        FragmentManager fm = activity.getSupportFragmentManager();
        // The product screen is pushed, so the back stack holds exactly one entry.
        assertEquals(1, fm.getBackStackEntryCount());
        assertEquals(session, RemoteInterface.getDefaultInterface().getSessionId());
        final TextView title = (TextView) shown(activity).getView().findViewById(R.id.title);
        // The title is also filled in asynchronously, so it is waited for.
        waitFor(() -> "The Long Harbour".equals(title.getText().toString()));
    }

    @Test
    public void productLinkWithAnUnknownSessionOpensTheProductSignedOut() {
        // An unknown session id does not stop the link: the product still opens, and the user
        // stays signed out.
        final AndroidReferenceSolutionActivity activity =
                AppTestSupport.startMainActivity("megacableplay:?sku=MOV-1001&sessionid=expired");
        waitFor(() -> shown(activity) instanceof ProductDetailsFragment);
        assertFalse(RemoteInterface.getDefaultInterface().isLoggedIn());
        assertEquals("Sign in", signInItem(activity).getTitle().toString());
    }

    @Test
    public void aTabChosenOverTwoScreensEmptiesTheBackStack() {
        final AndroidReferenceSolutionActivity activity =
                AppTestSupport.startMainActivity("megacableplay:?sku=MOV-1001&sessionid=expired");
        waitFor(() -> shown(activity) instanceof ProductDetailsFragment);
        activity.signInClicked(null);
        assertTrue(shown(activity) instanceof SignInFragment);
        FragmentManager fm = activity.getSupportFragmentManager();
        // The product screen and the sign-in screen each add one back-stack entry.
        assertEquals(2, fm.getBackStackEntryCount());

        // Choosing a tab empties the whole back stack rather than popping one entry.
        activity.getActionBar().setSelectedNavigationItem(2);
        assertTrue(shown(activity) instanceof LiveTVFragment);
        assertEquals(0, fm.getBackStackEntryCount());
    }

    @Test
    public void linkViewEpgShowsLiveTvAndAnyOtherViewOnDemand() {
        // Only view=EPG opens Live TV; any other view value falls back to On Demand.
        assertTrue(shown(AppTestSupport.startMainActivity("megacableplay:?view=EPG")) instanceof LiveTVFragment);
        assertTrue(shown(AppTestSupport.startMainActivity("megacableplay:?view=guide")) instanceof VODFragment);
    }
}
