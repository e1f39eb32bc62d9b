/*
 * Tests the product details screen against a backend started fresh for every test. Each test
 * starts the main activity, optionally signs in, opens a product through openFromOnDemand, and
 * then presses the screen's buttons. It checks the next fragment, the started intent, or the
 * backend's state. Some tests change the backend's data by reflection before the activity starts,
 * so the app loads the changed data. wishList reads the backend over HTTP with the app's current
 * session id.
 */
package com.cisco.android.reference.fragment;

import static com.cisco.android.megacable.AppTestSupport.USERNAME;
import static com.cisco.android.megacable.AppTestSupport.signIn;
import static com.cisco.android.megacable.AppTestSupport.startBackend;
import static com.cisco.android.megacable.AppTestSupport.startMainActivity;
import static com.cisco.android.megacable.AppTestSupport.waitFor;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.backendData;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.detailsTitle;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.openFromOnDemand;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.playerUrl;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.shows;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.AppTestSupport;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.RemoteInterface;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsFragmentTest {

    private BackendServer backend;

    @Before
    public void start() {
        backend = startBackend();
    }

    @After
    public void stop() {
        AppTestSupport.stopBackend(backend);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsMoreLikeThisAndToolboxLinkAndWatchSignedOutOpensSignIn() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        // openFromOnDemand waits for the details request, so title and directors are already
        // filled when they are read here.
        final View screen = openFromOnDemand(activity, "MOV-1001", false).getView();
        assertEquals("The Long Harbour", text(screen, R.id.title));
        assertEquals("Directors: Ana Ruiz", text(screen, R.id.directors));
        final ViewGroup moreLike = (ViewGroup) screen.findViewById(R.id.more_like_container);
        // The more-like-this row fills separately from the details, so its children are awaited
        // before one is clicked.
        waitFor(() -> moreLike.getChildCount() > 0);

        ((ViewGroup) moreLike.getChildAt(0)).getChildAt(0).performClick();
        // Clicking the first child of the first entry opens another product's details.
        // detailsTitle then requires a ProductDetailsFragment on top whose title differs from the
        // first one.
        String other = detailsTitle(activity);
        assertFalse(other, other.equals("The Long Harbour"));

        activity.onBackPressed();
        // Back must return the same View instance, not a rebuilt one, because the following clicks
        // go through the screen variable.
        assertTrue(top(activity).getView() == screen);
        screen.findViewById(R.id.toolbox_button).performClick();
        // The toolbox button is expected to start an ACTION_VIEW intent whose data is the link
        // string from resources.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.toolbox_link), browser.getDataString());

        // Signed out, watch opens the fragment tagged signin rather than starting the player.
        screen.findViewById(R.id.watch_button).performClick();
        assertTrue(shows(activity, "signin"));
    }

    @Test
    public void watchSignedInWithoutEntitlementPlaysTheTrailer() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        final View screen = openFromOnDemand(activity, "MOV-1002", false).getView();

        screen.findViewById(R.id.watch_button).performClick();
        // Signed in without a paid offer for the product, watch plays the trailer URL instead of
        // the feature.
        assertTrue(playerUrl(activity).endsWith("/media/mov-1002-trailer.m3u8"));
    }

    @Test
    public void entitledProductRatedAboveTheAccountsLimitIsBlocked() throws Exception {
        // The account's JSON is changed in place before the activity starts, then the rental is
        // marked paid. The product is therefore entitled but rated above the account's limit.
        backendData(backend, "accounts").get(USERNAME).put("maxRating", "PG");
        assertTrue(backend.markPaid(USERNAME, "MOV-1001-RENT"));
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        final View screen = openFromOnDemand(activity, "MOV-1001", false).getView();
        // The message appears only after the entitlement and rating answers arrive; once it shows,
        // the watch button must be gone.
        waitFor(() -> screen.findViewById(R.id.message).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.parental_blocking_message), text(screen, R.id.message));
        assertEquals(View.GONE, screen.findViewById(R.id.watch_button).getVisibility());
    }

    @Test
    public void tvShowListsSeasonsAndEpisodesAndPlaysAnEpisodeTrailer() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        final View screen = openFromOnDemand(activity, "TV-2001", true).getView();
        final Spinner seasons = (Spinner) screen.findViewById(R.id.season_spinner);
        // The screen opens on a season other than position 0, since selecting 0 later changes the
        // shown episode from one title to another.
        waitFor(() -> seasons.getAdapter() != null && seasons.getAdapter().getCount() == 2
                && text(screen, R.id.episode_title).equals("Homecoming"));

        seasons.setSelection(0);
        waitFor(() -> text(screen, R.id.episode_title).equals("Blackout"));
        ListView episodes = (ListView) screen.findViewById(R.id.episode_list);
        // Picking an episode row updates the title at once, which is why the next assertion does
        // not wait.
        episodes.performItemClick(null, 0, 0);
        assertEquals("Arrival", text(screen, R.id.episode_title));

        screen.findViewById(R.id.episode_watch_button).performClick();
        // Signed out, the episode's watch button still starts the player, with that episode's
        // trailer.
        assertTrue(playerUrl(activity).endsWith("/media/tv-2001-s1e1-trailer.m3u8"));

        screen.findViewById(R.id.episode_details_button).performClick();
        // The details button pushes an EpisodeDetailsFragment onto the container.
        assertTrue(top(activity) instanceof EpisodeDetailsFragment);
    }

    @Test
    public void starAddsTheProductToTheWishListAndRemovesIt() throws Exception {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        final View screen = openFromOnDemand(activity, "MOV-1003", false).getView();
        final View star = screen.findViewById(R.id.favourite_button);
        // The star is usable only once it is visible and enabled. Each later wait also needs it
        // enabled again, so the second click is never made while the first request is still
        // running.
        waitFor(() -> star.getVisibility() == View.VISIBLE && star.isEnabled());

        star.performClick();
        waitFor(() -> wishList().contains("MOV-1003") && star.isEnabled());
        star.performClick();
        waitFor(() -> !wishList().contains("MOV-1003") && star.isEnabled());
    }

    @Test
    public void starTappedSignedOutOpensSignInAndAddsOnceSignedIn() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        final View star = openFromOnDemand(activity, "MOV-1005", false).getView().findViewById(R.id.favourite_button);
        // Signed out, the star opens sign-in. After signing in, the pending add reaches the
        // backend without another click.
        star.performClick();
        assertTrue(shows(activity, "signin"));

        signIn(activity);
        waitFor(() -> wishList().contains("MOV-1005"));
    }

    /** Watch plays the episode shown when it was tapped, though another is picked before the session check returns. */
    @Test
    public void episodeWatchSignedInPlaysTheEpisodeShownWhenTapped() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        final View screen = openFromOnDemand(activity, "TV-2001", true).getView();
        waitFor(() -> text(screen, R.id.episode_title).equals("Homecoming"));
        // Watch is tapped while the shown episode is the opening one, and row 0 is picked before
        // the session check answers. The expected URL is the trailer of the episode that was shown
        // at the tap, not of row 0.
        screen.findViewById(R.id.episode_watch_button).performClick();
        ((ListView) screen.findViewById(R.id.episode_list)).performItemClick(null, 0, 0);
        assertTrue(playerUrl(activity).endsWith("/media/tv-2001-s2e3-trailer.m3u8"));
    }

    /** A season without episodes, the one shown first, lists none; the show's other season lists its own. */
    @Test
    public void seasonWithoutEpisodesShowsAnEmptyList() throws Exception {
        // The data is changed before the activity starts. The season at index 1 is the one shown
        // first, and its episodes become an empty array.
        backendData(backend, "items").get("TV-2001").getJSONArray("seasons").getJSONObject(1).put("episodes", new JSONArray());
        AndroidReferenceSolutionActivity activity = startMainActivity();
        final View screen = openFromOnDemand(activity, "TV-2001", true).getView();
        final Spinner seasons = (Spinner) screen.findViewById(R.id.season_spinner);
        final ListView episodes = (ListView) screen.findViewById(R.id.episode_list);
        waitFor(() -> seasons.getAdapter() != null && episodes.getAdapter() != null);
        // An empty season yields an adapter with zero rows and hides the episode watch button.
        assertEquals(0, episodes.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.episode_watch_button).getVisibility());

        seasons.setSelection(0);
        // The other season is unchanged and still lists its 3 episodes.
        waitFor(() -> episodes.getAdapter().getCount() == 3 && text(screen, R.id.episode_title).equals("Blackout"));
    }

    /** Details that the system made again without their product (no-argument constructor) start empty. */
    @Test
    public void detailsWithoutAProductStartEmpty() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        // A ProductDetailsFragment made with the no-argument constructor has no product. The check
        // is that it still attaches and builds a view.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, new ProductDetailsFragment(), "restored").commit();
        assertTrue(shows(activity, "restored"));
    }

    /** The signed-in user's wish list as the backend holds it. */
    private String wishList() {
        try {
            // The session id is the one the app obtained when signing in, so the request reads the
            // signed-in user's list.
            URL url = new URL(backend.getBaseUrl() + "productapi/product/getWishlist?sessionId="
                    + RemoteInterface.getDefaultInterface().getSessionId());
            try (InputStream in = url.openStream()) {
                // The "\\A" delimiter makes next() return the whole body as one token. Callers
                // only test whether the sku appears anywhere in it.
                return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
