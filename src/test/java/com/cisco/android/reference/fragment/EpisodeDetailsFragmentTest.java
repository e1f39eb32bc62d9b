/*
 * Tests the episode list opened from a show's On Demand details: choosing a season, expanding a
 * row to show its buttons, and what Watch and Own do depending on sign-in and on what the account
 * has paid for. Each test gets a fresh backend, and may mark an offer as paid for the demo account
 * before the list loads. The season 1 list of show TV-2001 is reached through seasonOne, which
 * also checks the initial expanded row.
 */
package com.cisco.android.reference.fragment;

import static com.cisco.android.megacable.AppTestSupport.USERNAME;
import static com.cisco.android.megacable.AppTestSupport.signIn;
import static com.cisco.android.megacable.AppTestSupport.startBackend;
import static com.cisco.android.megacable.AppTestSupport.startMainActivity;
import static com.cisco.android.megacable.AppTestSupport.waitFor;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.openFromOnDemand;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.playerUrl;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.shows;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.AppTestSupport;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.model.Episode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EpisodeDetailsFragmentTest {

    /**
     * A new server for each test, started in start() and stopped in stop().
     */
    private BackendServer backend;

    @Before
    public void start() {
        backend = startBackend();
    }

    @After
    public void stop() {
        AppTestSupport.stopBackend(backend);
    }

    /** Opens the show's episode list from its details and picks season 1. */
    private static ListView seasonOne(AndroidReferenceSolutionActivity activity, String sku) {
        // The details' season spinner having an adapter is taken as a sign that the details
        // finished loading, so the episode button leads to a loaded show.
        View details = openFromOnDemand(activity, sku, true).getView();
        final Spinner detailsSeasons = (Spinner) details.findViewById(R.id.season_spinner);
        waitFor(() -> detailsSeasons.getAdapter() != null);
        details.findViewById(R.id.episode_details_button).performClick();
        EpisodeDetailsFragment episodes = (EpisodeDetailsFragment) top(activity);
        final ListView list = episodes.getListView();
        // The list first opens with three episodes, the third named "Homecoming"; waiting for that
        // name ensures the adapter holds that season before rows are checked.
        waitFor(() -> list.getChildCount() == 3 && "Homecoming".equals(((Episode) list.getAdapter().getItem(2)).getName()));
        // On first load only the third row is expanded, so only its watch button is visible.
        assertEquals(View.VISIBLE, button(list, 2, R.id.watch_button).getVisibility());
        assertEquals(View.GONE, button(list, 0, R.id.watch_button).getVisibility());

        ((Spinner) episodes.getView().findViewById(R.id.season_spinner)).setSelection(0);
        // Waits for the season 1 content by the first episode's name, since the row count alone is
        // also 3 before the switch.
        waitFor(() -> "Arrival".equals(((Episode) list.getAdapter().getItem(0)).getName()) && list.getChildCount() == 3);
        // Expanding row 0 is what makes its watch button appear; the next wait covers the posted
        // relayout.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> button(list, 0, R.id.watch_button).getVisibility() == View.VISIBLE);
        return list;
    }

    private static Button button(ListView list, int row, int id) {
        // getChildAt counts only on-screen rows, so the adapter position is turned into a child
        // index by subtracting the first visible position.
        return (Button) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(id);
    }

    @Test
    public void seasonsAndRowsExpandAndWatchSignedOutOpensSignIn() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        ListView list = seasonOne(activity, "TV-2001");
        assertEquals("Sign in", button(list, 0, R.id.watch_button).getText().toString());
        // Expanding row 0 collapsed row 2, so only one row is open at a time.
        assertEquals(View.GONE, button(list, 2, R.id.watch_button).getVisibility());

        button(list, 0, R.id.watch_button).performClick();
        // Watch when signed out shows the fragment tagged "signin".
        assertTrue(shows(activity, "signin"));
    }

    @Test
    public void buyOpensCheckoutAndAPaidEpisodePlaysItsOffer() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        // Gives the demo account the episode's buy offer on the backend before the list loads; a
        // false result means the offer was not found.
        assertTrue(backend.markPaid(USERNAME, "TV-2001-S1E1-BUY"));
        final ListView list = seasonOne(activity, "TV-2001");

        Button watch = button(list, 0, R.id.watch_button);
        assertEquals("Watch now", watch.getText().toString());
        watch.performClick();
        // A paid episode plays its own media: the player URL ends with that episode's playlist
        // path.
        assertTrue(playerUrl(activity).endsWith("/media/tv-2001-s1e1.m3u8"));

        list.performItemClick(list.getChildAt(1), 1, 1);
        waitFor(() -> button(list, 1, R.id.own_button).getVisibility() == View.VISIBLE);
        // The Own button of an episode that is not paid opens checkout, tagged "purchase".
        button(list, 1, R.id.own_button).performClick();
        assertTrue(shows(activity, "purchase"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("purchase") instanceof PurchaseFragment);
    }

    /**
     * Watch plays the tapped episode though its row collapses before the session check returns;
     * an episode that nothing entitles opens its checkout from the button that says sign in.
     */
    @Test
    public void watchSignedInPlaysTheTappedEpisodeOrOpensTheCheckout() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        assertTrue(backend.markPaid(USERNAME, "TV-2001-S1E1-BUY"));
        final ListView list = seasonOne(activity, "TV-2001");
        button(list, 0, R.id.watch_button).performClick();
        // Collapses the row right after Watch, before the session check answers. The player must
        // still get the episode that was tapped.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(playerUrl(activity).endsWith("/media/tv-2001-s1e1.m3u8"));

        list.performItemClick(list.getChildAt(1), 1, 1);
        waitFor(() -> button(list, 1, R.id.watch_button).getVisibility() == View.VISIBLE);
        // Even when signed in, an episode nothing entitles shows "Sign in" on its Watch button,
        // and the click leads to checkout.
        assertEquals("Sign in", button(list, 1, R.id.watch_button).getText().toString());
        button(list, 1, R.id.watch_button).performClick();
        waitFor(() -> shows(activity, "purchase"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("purchase") instanceof PurchaseFragment);
    }
}
