/*
 * Tests the search screen against a fresh backend per test. search builds the activity's options
 * menu into a throwaway menu, submits a term through its SearchView, and waits for the
 * SearchFragment on top to hide its progress bar. The tests then check results by sku, the type
 * filter, and paging. Paging relies on a trailing loading row that requests the next page when
 * drawn, and that page must be requested only once.
 */
package com.cisco.android.reference.fragment;

import static com.cisco.android.megacable.AppTestSupport.startBackend;
import static com.cisco.android.megacable.AppTestSupport.startMainActivity;
import static com.cisco.android.megacable.AppTestSupport.waitFor;
import static com.cisco.android.megacable.AppTestSupport.waitForRequests;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.detailsTitle;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.skus;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.top;
import static org.junit.Assert.assertEquals;

import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.AppTestSupport;
import com.cisco.android.megacable.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    private BackendServer backend;

    @Before
    public void start() {
        backend = startBackend();
    }

    @After
    public void stop() {
        AppTestSupport.stopBackend(backend);
    }

    /** Submits a term in the action bar's search box once On Demand has loaded, and returns the search screen. */
    private static SearchFragment search(AndroidReferenceSolutionActivity activity, String term) {
        final ListView rows = (ListView) activity.findViewById(R.id.category_list_view);
        // The catalogue must have loaded first; the rows list also serves as the anchor view for
        // the PopupMenu.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        // the activity's own options menu, built into a menu of the test's
        Menu menu = new PopupMenu(activity, rows).getMenu();
        // Inflating the activity's own menu into the test's menu gives a real search item whose
        // action view is a SearchView.
        activity.onCreateOptionsMenu(menu);
        SearchView box = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Passing true submits the query, which puts a SearchFragment on top.
        box.setQuery(term, true);
        final SearchFragment search = (SearchFragment) top(activity);
        waitFor(() -> search.getView().findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        return search;
    }

    @Test
    public void searchListsMatchingMoviesAndOpensOne() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        ListView results = search(activity, "night").getListView();
        // Results keep the server's order, so position 1 is the second sku listed here.
        assertEquals(Arrays.asList("MOV-1002", "MOV-1007"), skus(results.getAdapter()));

        results.performItemClick(null, 1, 1);
        assertEquals("Night Shift Heroes", detailsTitle(activity));
    }

    @Test
    public void typeFilterSearchesAgainAndTheListPagesOn() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        SearchFragment search = search(activity, "a");
        final ListView results = search.getListView();
        // With the default type filter the term "a" gives 8 rows, fewer than a page, so no loading
        // row is added.
        assertEquals(8, results.getAdapter().getCount());

        ((Spinner) search.getView().findViewById(R.id.type_spinner)).setSelection(2); // All
        // a full page of ten, then the loading row that fetches the next page once scrolled to
        waitFor(() -> results.getAdapter().getCount() == 11);
        // Selecting position 10 brings the loading row into view, which fetches the next page; the
        // count then grows to 12.
        results.setSelection(10);
        waitFor(() -> results.getAdapter().getCount() == 12);
    }

    /** The last result row drawn again before its page returns asks for that page once. */
    @Test
    public void resultRowDrawnTwiceAsksForItsPageOnce() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        SearchFragment search = search(activity, "a");
        final ListView results = search.getListView();
        ((Spinner) search.getView().findViewById(R.id.type_spinner)).setSelection(2); // All
        waitFor(() -> results.getAdapter().getCount() == 11);
        // Drawing row 9 twice before its page arrives must ask for the next page only once. After
        // all requests finish, exactly 12 rows show the page was added once.
        results.getAdapter().getView(9, null, results);
        results.getAdapter().getView(9, null, results);
        waitForRequests();
        assertEquals(12, results.getAdapter().getCount());
    }

    @Test
    public void searchWithoutResultsSaysSo() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        // A term with no matches shows the empty text once the progress bar is hidden.
        SearchFragment search = search(activity, "zzz");
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.empty_text).getVisibility());
    }
}
