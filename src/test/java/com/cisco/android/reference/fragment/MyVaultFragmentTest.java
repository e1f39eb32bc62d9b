/*
 * Robolectric tests drive the My Vault tab and the separate wish list screen against a local
 * backend started for each test. Purchases are set up by marking offers paid on the backend before
 * the activity starts. Wish-list and favourite-channel entries are added through the app's remote
 * interface after sign-in, so the tab finds them on its first request. Helpers open the tab, wait
 * for a given row count, pick spinner entries and wait for a product details fragment with a given
 * title. The tests check ordering, paging, removal, navigation and what signing out clears.
 */
package com.cisco.android.reference.fragment;

import static com.cisco.android.megacable.AppTestSupport.signIn;
import static com.cisco.android.megacable.AppTestSupport.startBackend;
import static com.cisco.android.megacable.AppTestSupport.startMainActivity;
import static com.cisco.android.megacable.AppTestSupport.waitFor;
import static com.cisco.android.megacable.AppTestSupport.waitForRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.AppTestSupport;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.model.Product;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MyVaultFragmentTest {

    /**
     * Created for each test in start and released in stop.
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

    private static MyVaultFragment openVault(AndroidReferenceSolutionActivity activity) {
        // Navigation index 3 is taken to be the vault, which is found by its "myvault" tag. The
        // fragment may still be loading when it is returned.
        activity.getActionBar().setSelectedNavigationItem(3);
        return (MyVaultFragment) activity.getSupportFragmentManager().findFragmentByTag("myvault");
    }

    /** Waits for the list to show the given number of rows, and returns their item names. */
    private static List<String> rows(final MyVaultFragment vault, final int count) {
        final View progress = vault.getView().findViewById(R.id.progress_bar);
        // Waits for exactly count items with the progress bar gone and rows laid out. A count the
        // list never reaches keeps the wait going.
        waitFor(() -> vault.getListAdapter() != null && vault.getListAdapter().getCount() == count
                && progress.getVisibility() == View.GONE && vault.getListView().getChildCount() > 0);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            names.add(((Product) vault.getListAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Picks a spinner entry; the spinner tells its listener on the next layout, as on a device. */
    private static void select(MyVaultFragment vault, int spinner, int position) {
        ((Spinner) vault.getView().findViewById(spinner)).setSelection(position, false);
    }

    /** Adds to the account's wish list (or favourite channels) as a star elsewhere in the app does. */
    private static void addToWishList(boolean channel, String sku) {
        // done[0] marks that the call finished, and done[1] keeps its result. The array lets the
        // anonymous handler write them.
        final boolean[] done = new boolean[2];
        RemoteInterface.getDefaultInterface().addToWishList(channel, sku,
                new RemoteInterface.MessageCompletionHandler<Boolean, String>() {
                    @Override
                    public void onCompletion(Boolean ok, String message) {
                        done[0] = true;
                        done[1] = ok;
                    }
                });
        waitFor(() -> done[0]);
        // The test fails at once if the backend refused the addition.
        assertTrue(done[1]);
    }

    @Test
    public void signedOutVaultAsksToSignIn() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        openVault(activity);
        // Opening the vault while signed out brings up the "signin" dialog.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("signin") != null);
    }

    @Test
    public void rentalsAreListedNewestFirstOrByNameAndOpenTheirDetails() {
        // MOV-1001 is marked after MOV-1002, so in the default newest-first order its film, The
        // Long Harbour, comes first.
        backend.markPaid(AppTestSupport.USERNAME, "MOV-1002-RENT");
        backend.markPaid(AppTestSupport.USERNAME, "MOV-1001-RENT");
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        MyVaultFragment vault = openVault(activity);
        assertEquals("[The Long Harbour, Red Signal]", rows(vault, 2).toString());
        assertEquals("The Long Harbour", ((TextView) vault.getListView().getChildAt(0).findViewById(R.id.title)).getText().toString());

        // Sort entry 1 orders by name. The wait is needed because the spinner's listener runs only
        // on the next layout.
        select(vault, R.id.sort_spinner, 1);
        waitFor(() -> "Red Signal".equals(((Product) vault.getListAdapter().getItem(0)).getName()));
        assertEquals("[Red Signal, The Long Harbour]", rows(vault, 2).toString());

        ListView list = vault.getListView();
        // Tapping the first row opens the details of the film now on top.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitForDetails(activity, "Red Signal");
    }

    private static void waitForDetails(AndroidReferenceSolutionActivity activity, String title) {
        waitFor(() -> {
            // Only a details fragment in the main container, with a view and the expected title,
            // ends the wait.
            Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return top instanceof ProductDetailsFragment && top.getView() != null
                    && title.equals(((TextView) top.getView().findViewById(R.id.title)).getText().toString());
        });
    }

    /** Opens the vault on eleven rentals: the first page of ten and a row that loads the next page. */
    private MyVaultFragment openElevenRentals() {
        // Eleven paid offers of mixed kinds. The first page holds ten of them, and the adapter
        // adds a loading row, giving a count of 11.
        String[] offers = {"MOV-1001-RENT", "MOV-1002-BUY", "MOV-1003-BUY", "MOV-1004-BUY", "MOV-1005-BUY", "MOV-1006-BUY",
            "MOV-1007-BUY", "MOV-1008-BUY", "MOV-1009-RENT", "MOV-1010-RENT", "TV-2001-SUB"};
        for (String offer : offers) {
            backend.markPaid(AppTestSupport.USERNAME, offer);
        }
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        MyVaultFragment vault = openVault(activity);
        final View progress = vault.getView().findViewById(R.id.progress_bar);
        // Rows are not waited for here. Callers work with the adapter or bind rows themselves.
        waitFor(() -> vault.getListAdapter() != null && vault.getListAdapter().getCount() == 11 && progress.getVisibility() == View.GONE);
        return vault;
    }

    @Test
    public void rentalsComeInPagesOfTen() {
        MyVaultFragment vault = openElevenRentals();
        ListAdapter firstPage = vault.getListAdapter();

        // Selecting position 10 binds the loading row, which asks for the next page. A new adapter
        // then replaces the first one.
        vault.getListView().setSelection(10);
        waitFor(() -> vault.getListAdapter() != firstPage);
        assertNotSame(firstPage, vault.getListAdapter());
        // Still 11 items after the second page arrives. MOV-1001 was marked first, so it is the
        // oldest and lands last.
        assertEquals(11, vault.getListAdapter().getCount());
        assertEquals("The Long Harbour", ((Product) vault.getListAdapter().getItem(10)).getName());
    }

    @Test
    public void loadingRowOpensNothingAndAsksForItsPageOnce() {
        MyVaultFragment vault = openElevenRentals();
        ListView list = vault.getListView();
        // Clicking the loading row passes no view and must open nothing.
        list.performItemClick(null, 10, 10);
        // bound, then bound again by a relayout before the page arrives
        vault.getListAdapter().getView(10, null, list);
        vault.getListAdapter().getView(10, null, list);
        waitForRequests();
        // Exactly one extra item, so the second page was added once, not twice.
        assertEquals(11, vault.getListAdapter().getCount());
        assertEquals("The Long Harbour", ((Product) vault.getListAdapter().getItem(10)).getName());
    }

    @Test
    public void wishListShownAfterAFullPageOfChannelsAsksForNoMorePages() {
        // PAGE_SIZE is a shared static. The finally block restores it so other tests keep the
        // normal size.
        int pageSize = RemoteInterface.PAGE_SIZE;
        RemoteInterface.PAGE_SIZE = 7;
        try {
            AndroidReferenceSolutionActivity activity = startMainActivity();
            signIn(activity);
            // Seven channels fill one page of seven exactly.
            for (int channel = 5001; channel <= 5007; channel++) {
                addToWishList(true, "" + channel);
            }
            addToWishList(false, "MOV-1003");
            MyVaultFragment vault = openVault(activity);
            // more channels than the screen shows: the row that would ask for the next page is not bound
            select(vault, R.id.type_spinner, 2);
            rows(vault, 7);
            select(vault, R.id.type_spinner, 1);
            rows(vault, 1);
            // After all pending requests finish, the wish list adapter is unchanged. No page
            // request from the channel list replaced it.
            ListAdapter shown = vault.getListAdapter();
            waitForRequests();
            assertSame(shown, vault.getListAdapter());
        } finally {
            RemoteInterface.PAGE_SIZE = pageSize;
        }
    }

    @Test
    public void wishListedEpisodeOpensItsShow() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        // An episode SKU is wish-listed. Its row shows the episode name, while tapping it opens
        // the show.
        addToWishList(false, "TV-2001-S1E1");
        MyVaultFragment vault = openVault(activity);
        select(vault, R.id.type_spinner, 1);
        assertEquals("[Arrival]", rows(vault, 1).toString());

        vault.getListView().getChildAt(0).performClick();
        waitForDetails(activity, "Station Nine");
        // Opening the details detaches the vault fragment.
        assertTrue(vault.isDetached());
    }

    @Test
    public void favouriteChannelIsRemovedOrOpensLiveTv() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        // Channels 5001 and 5002 appear as NEWS24 and SPORTS1.
        addToWishList(true, "5001");
        addToWishList(true, "5002");
        MyVaultFragment vault = openVault(activity);
        select(vault, R.id.type_spinner, 2);
        assertEquals("[NEWS24, SPORTS1]", rows(vault, 2).toString());

        // Removal shows the removed toast and reloads the list, leaving only SPORTS1.
        vault.getListView().getChildAt(0).findViewById(R.id.remove_button).performClick();
        waitFor(() -> activity.getString(R.string.has_been_removed_from_your_wishlist).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[SPORTS1]", rows(vault, 1).toString());

        // Tapping a channel row switches to the Live TV tab and hides the vault.
        vault.getListView().getChildAt(0).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("livetv") != null
                && activity.getSupportFragmentManager().findFragmentByTag("livetv").isVisible());
        assertFalse(vault.isVisible());
    }

    /** Opens the vault's wish list on the account's one wish-listed film. */
    private static MyVaultFragment openVaultWishList(AndroidReferenceSolutionActivity activity) {
        // Signing in comes first, because the wish list belongs to the account.
        signIn(activity);
        addToWishList(false, "MOV-1003");
        MyVaultFragment vault = openVault(activity);
        select(vault, R.id.type_spinner, 1);
        rows(vault, 1);
        return vault;
    }

    @Test
    public void removingWhatIsNoLongerOnTheWishListSaysItFailed() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        MyVaultFragment vault = openVaultWishList(activity);
        // meanwhile removed elsewhere
        final boolean[] done = new boolean[1];
        // The film is removed directly, so the row the vault still shows is out of date.
        RemoteInterface.getDefaultInterface().removeFromWishList(false, "MOV-1003",
                new RemoteInterface.MessageCompletionHandler<Boolean, String>() {
                    @Override
                    public void onCompletion(Boolean ok, String message) {
                        done[0] = true;
                    }
                });
        waitFor(() -> done[0]);

        // Removing the out-of-date row must fail and show the failure toast.
        vault.getListView().getChildAt(0).findViewById(R.id.remove_button).performClick();
        waitFor(() -> activity.getString(R.string.failed_to_remove_product_from_wishlist).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the first row's remove button, and the fragment is gone before the answer comes. */
    private static void removeAndLeave(AndroidReferenceSolutionActivity activity, ListFragment fragment) {
        // The remove request is sent, and the fragment is removed before it is answered.
        // waitForRequests then delivers the answer to a fragment with no activity.
        fragment.getListView().getChildAt(0).findViewById(R.id.remove_button).performClick();
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        waitForRequests();
        assertEquals(null, fragment.getActivity());
    }

    @Test
    public void removalAnsweredAfterTheVaultIsGoneEndsQuietly() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        removeAndLeave(activity, openVaultWishList(activity));
    }

    /** Opens the wish list screen on the account's one wish-listed film. */
    private static ListFragment openWishList(AndroidReferenceSolutionActivity activity) {
        signIn(activity);
        addToWishList(false, "MOV-1003");
        // The wish list screen is opened through the activity's handler, called with a null view.
        activity.myWishListClicked(null);
        ListFragment wishList = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("mywishlist");
        // One row is expected, the single wish-listed film.
        waitFor(() -> wishList.getListAdapter() != null && wishList.getListView().getChildCount() == 1);
        return wishList;
    }

    @Test
    public void removalAnsweredAfterTheWishListIsGoneEndsQuietly() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        removeAndLeave(activity, openWishList(activity));
    }

    @Test
    public void wishListLeftForDetailsIsClearedBySigningOut() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        ListFragment wishList = openWishList(activity);
        wishList.getListView().getChildAt(0).performClick();
        waitForDetails(activity, "Orbit of Glass");

        // Called while signed in, this signs out, as the following wait confirms.
        activity.signInClicked(null);
        waitFor(() -> !RemoteInterface.getDefaultInterface().isLoggedIn());
        // Popping back returns to the wish list, whose adapter signing out has cleared.
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> wishList.isVisible());
        assertEquals(null, wishList.getListAdapter());
    }

    @Test
    public void signingOutClearsTheVaultAndShowsOnDemand() {
        backend.markPaid(AppTestSupport.USERNAME, "MOV-1001-RENT");
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        MyVaultFragment vault = openVault(activity);
        rows(vault, 1);

        activity.signInClicked(null);
        // Signing out clears the vault's adapter and makes the "vod" tab visible.
        waitFor(() -> vault.getListAdapter() == null && activity.getSupportFragmentManager().findFragmentByTag("vod").isVisible());
        assertFalse(RemoteInterface.getDefaultInterface().isLoggedIn());
    }
}
