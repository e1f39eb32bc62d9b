/*
 * Robolectric tests for the on-demand storefront fragments, tagged "vod" and "fvod", run against a
 * local backend. Several tests first rewrite the backend's data through OnDemandTestSupport
 * helpers before the activity starts. Each test starts the main activity and uses rows() to wait
 * until the category list is filled and visible. It then works the featured flipper, the
 * plus_toggle that folds the featured panel away, the grid_toggle that switches between grid and
 * list, and the type and genre spinners, checking row counts, SKUs and the details title. The
 * paging tests check that each genre page is requested once, without repeats, with the type filter
 * kept, and that loaded pages survive a rebuild and a saved-state call.
 */
package com.cisco.android.reference.fragment;

import static com.cisco.android.megacable.AppTestSupport.startBackend;
import static com.cisco.android.megacable.AppTestSupport.startMainActivity;
import static com.cisco.android.megacable.AppTestSupport.waitFor;
import static com.cisco.android.megacable.AppTestSupport.waitForRequests;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.backendData;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.backendField;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.detailsTitle;
import static com.cisco.android.reference.fragment.OnDemandTestSupport.skus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Instrumentation;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.AppTestSupport;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.model.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VODFragmentTest {

    /**
     * A new backend per test, so data edits made through backendData or backendField affect only
     * that test.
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

    /**
     * Looks up the fragment by tag and takes its category list. It then blocks until the list has
     * an adapter with at least one item and is visible, since every count the callers read depends
     * on the first load having finished.
     */
    private static ListView rows(AndroidReferenceSolutionActivity activity, String tag) {
        final ListView rows = (ListView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView()
                .findViewById(R.id.category_list_view);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0 && rows.getVisibility() == View.VISIBLE);
        return rows;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void onDemandScreenFillsFromTheBackendAndATileOpensItsProduct() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        final ViewFlipper featured = (ViewFlipper) activity.findViewById(R.id.featured_flipper);
        final Spinner genres = (Spinner) activity.findViewById(R.id.genre_spinner);
        final ListView rows = rows(activity, "vod");
        // The featured flipper and the genre spinner fill from separate responses, so they are
        // awaited apart from the list.
        waitFor(() -> featured.getChildCount() > 0 && genres.getAdapter() != null && genres.getAdapter().getCount() > 1);

        // the Movies category lists six rows and leaves its other slots ""
        assertEquals(6, rows.getAdapter().getCount());
        assertEquals(0, featured.getChildCount() % 4);
        assertEquals(7, genres.getAdapter().getCount());

        // with the featured panel folded away the grid has room; a tile opens its product
        activity.findViewById(R.id.plus_toggle).performClick();
        waitFor(() -> rows.getChildCount() > 0);
        // The first row's carousel layout holds the tiles; clicking the first child of the first
        // tile opens that tile's product.
        ViewGroup tiles = (ViewGroup) rows.getChildAt(0).findViewById(R.id.category_carousel_layout);
        ((ViewGroup) tiles.getChildAt(0)).getChildAt(0).performClick();
        // In grid mode an adapter item is a List<Product> for a whole row, so the first tile's
        // product is element 0 of item 0.
        Product first = ((List<Product>) rows.getAdapter().getItem(0)).get(0);
        assertEquals(first.getName(), detailsTitle(activity));
    }

    @Test
    public void featuredCarouselFlingsToTheNextProductWhichOpens() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        final ViewFlipper featured = (ViewFlipper) activity.findViewById(R.id.featured_flipper);
        waitFor(() -> featured.getChildCount() > 0);
        assertEquals("The Long Harbour", ((TextView) activity.findViewById(R.id.featured_title)).getText().toString());

        // A swipe at mid-height from x=250 through 150 to 50 over 40 ms (down, move, up) is
        // treated by the flipper as a fling to the next child, so the displayed child moves from 0
        // to 1.
        float y = featured.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        featured.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
        featured.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, y, 0));
        featured.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, y, 0));
        waitFor(() -> featured.getDisplayedChild() == 1);

        // The featured button opens the product now displayed, the second featured title rather
        // than the first.
        activity.findViewById(R.id.featured_button).performClick();
        assertEquals("Orbit of Glass", detailsTitle(activity));
    }

    @Test
    public void listModeRowOpensItsProduct() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        ListView rows = rows(activity, "vod");
        // In list mode each adapter entry stands for a single product, so the count becomes 15
        // rather than a handful of grid rows.
        activity.findViewById(R.id.grid_toggle).performClick();

        ListAdapter list = rows.getAdapter();
        assertEquals(15, list.getCount());
        int position = skus(list).indexOf("MOV-1004");
        // The row view is passed as null; the position doubles as the item id.
        rows.performItemClick(null, position, position);
        assertEquals("Laughing Matters", detailsTitle(activity));
    }

    @Test
    public void typeAndGenreFiltersReloadAndPageTheList() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        final ListView rows = rows(activity, "vod");
        final Spinner type = (Spinner) activity.findViewById(R.id.type_spinner);
        final Spinner genre = (Spinner) activity.findViewById(R.id.genre_spinner);
        waitFor(() -> genre.getAdapter() != null && genre.getAdapter().getCount() > 1);

        // The second type entry narrows the list to 4 rows; waitFor covers the reload this
        // triggers.
        type.setSelection(1);
        waitFor(() -> rows.getAdapter().getCount() == 4 && rows.getVisibility() == View.VISIBLE);

        // The type goes back to the first entry before the genre is chosen, so the genre result is
        // not also narrowed by type.
        type.setSelection(0);
        // the featured panel folds away, giving the list the room to draw its rows
        activity.findViewById(R.id.plus_toggle).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.featured_view).getVisibility());
        genre.setSelection(2); // Comedy
        // one row of the genre's movies, then the loading row until the next page comes back empty
        waitFor(() -> rows.getAdapter().getCount() == 1 && rows.getVisibility() == View.VISIBLE);
        // The single row holds the genre's two movies, in this order.
        assertEquals(Arrays.asList("MOV-1004", "MOV-1007"), skus((List<?>) rows.getAdapter().getItem(0)));
    }

    /** List mode pages a genre by the first page's size and filters: each movie once, no TV show. */
    @Test
    @SuppressWarnings("unchecked")
    public void listModeGenrePagesOnWithoutRepeatsAndKeepsTheTypeFilter() throws Exception {
        // Gives 15 Action movies, enough for a first page of 12 and a second page.
        List<JSONObject> products = fifteenActionMovies();
        // The TV show is given the genre array ["1"], so only the type filter can keep it out of
        // the genre's pages.
        JSONObject show = backendData(backend, "items").get("TV-2002").put("genre", new JSONArray().put("1"));
        products.remove(show);
        products.add(show); // last, where a page without the type filter meets it

        AndroidReferenceSolutionActivity activity = startMainActivity();
        final ListView rows = rows(activity, "vod");
        final Spinner genre = (Spinner) activity.findViewById(R.id.genre_spinner);
        waitFor(() -> genre.getAdapter() != null && genre.getAdapter().getCount() > 1);
        // Folds the featured panel, then switches to list mode, so each product is its own list
        // entry.
        activity.findViewById(R.id.plus_toggle).performClick();
        activity.findViewById(R.id.grid_toggle).performClick();
        genre.setSelection(1); // Action
        // The first page gives 12 product entries; the 13th is the loading row.
        waitFor(() -> rows.getAdapter().getCount() == 13 && rows.getVisibility() == View.VISIBLE); // 12 and the loading row
        // Selecting the loading row brings it into view, which asks for the next page.
        rows.setSelection(12);
        // Waits until entry 14 exists and is non-null, so the 15th product has arrived rather than
        // a loading placeholder.
        waitFor(() -> rows.getAdapter().getCount() >= 15 && rows.getAdapter().getItem(14) != null);

        List<String> skus = skus(rows.getAdapter());
        // Fifteen distinct SKUs and fifteen entries in all mean no movie appears twice across
        // pages, and the missing TV-2002 shows that later pages kept the type filter.
        assertEquals(15, new HashSet<String>(skus).size());
        assertEquals(15, skus.size());
        assertFalse(skus.contains("TV-2002"));
    }

    /** Adds 13 copies of an Action movie to the backend, 15 Action movies in all; returns its product list. */
    @SuppressWarnings("unchecked")
    private List<JSONObject> fifteenActionMovies() throws Exception {
        // backendField returns the backend's own collections, so adding to them changes what the
        // backend serves from then on.
        List<JSONObject> products = (List<JSONObject>) backendField(backend, "products");
        Map<String, Set<String>> categoriesOf = (Map<String, Set<String>>) backendField(backend, "categoriesOfSku");
        for (int i = 1; i <= 13; i++) {
            // Copying through a JSON string round trip makes each ACT-i an object separate from
            // MOV-1002, so setting its sku leaves the original alone.
            JSONObject copy = new JSONObject(backendData(backend, "items").get("MOV-1002").toString()).put("sku", "ACT-" + i);
            products.add(copy);
            backendData(backend, "items").put("ACT-" + i, copy);
            // Each copy shares MOV-1002's category set, so it falls into the same categories.
            categoriesOf.put("ACT-" + i, categoriesOf.get("MOV-1002"));
        }
        return products;
    }

    /**
     * Genre pages in the grid: the last row bound twice asks for its page once, and rebuilds (list,
     * then grid) or a saved state keep the pages loaded and the end of paging.
     */
    @Test
    public void genreGridPagesOnceAndKeepsItsPagesThroughRebuildAndSavedState() throws Exception {
        fifteenActionMovies();
        AndroidReferenceSolutionActivity activity = startMainActivity();
        final ListView rows = rows(activity, "vod");
        final Spinner genre = (Spinner) activity.findViewById(R.id.genre_spinner);
        waitFor(() -> genre.getAdapter() != null && genre.getAdapter().getCount() > 1);
        genre.setSelection(1); // Action
        // In the grid the first page of 12 fills 2 rows of 6, and the 3rd entry is the loading
        // row.
        waitFor(() -> rows.getAdapter().getCount() == 3 && rows.getVisibility() == View.VISIBLE); // 2 rows of 6 and the loading row
        // Binding the last product row twice must request the next page only once. After
        // waitForRequests, 3 entries means one page arrived (6, 6 and 3) and paging has ended,
        // with no loading row left.
        rows.getAdapter().getView(1, null, rows);
        rows.getAdapter().getView(1, null, rows);
        waitForRequests();
        assertEquals(3, rows.getAdapter().getCount()); // 6, 6 and 3

        // List mode is rebuilt from the pages already loaded, so all 15 distinct SKUs are present
        // without a new request.
        activity.findViewById(R.id.grid_toggle).performClick(); // the list, rebuilt from the pages loaded
        assertEquals(15, new HashSet<String>(skus(rows.getAdapter())).size());
        activity.findViewById(R.id.grid_toggle).performClick(); // the grid again
        // A save-state pass on a fresh Bundle must not reset paging: after any requests settle,
        // the grid still shows the same 3 rows.
        new Instrumentation().callActivityOnSaveInstanceState(activity, new Bundle());
        waitForRequests();
        assertEquals(3, rows.getAdapter().getCount());
    }

    /** A category request that fails ends the spinner and shows the (empty) list. */
    @Test
    public void failedCategoryRequestEndsTheSpinner() throws Exception {
        // Removing category "12" from the backend makes the category request fail.
        backendData(backend, "categories").remove("12");
        AndroidReferenceSolutionActivity activity = startMainActivity();
        final View vod = activity.getSupportFragmentManager().findFragmentByTag("vod").getView();
        // Even after the failure the progress bar must be gone and the (empty) list visible, not
        // left spinning.
        waitFor(() -> vod.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && vod.findViewById(R.id.category_list_view).getVisibility() == View.VISIBLE);
    }

    /** A row category whose data stops after four promo categories still shows. */
    @Test
    public void rowCategoryListingFewerThanTenStillShows() throws Exception {
        // Category "12" keeps promo_category_1 to promo_category_4 once entries 5 to 10 are
        // removed, so 4 rows show.
        JSONObject movies = backendData(backend, "categories").get("12");
        for (int i = 5; i <= 10; i++) {
            movies.remove("promo_category_" + i);
        }
        AndroidReferenceSolutionActivity activity = startMainActivity();
        assertEquals(4, rows(activity, "vod").getAdapter().getCount());
    }

    @Test
    public void freeTabShowsItsOwnStorefront() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        // Navigation item 1 switches to the free tab, whose fragment is tagged "fvod".
        activity.getActionBar().setSelectedNavigationItem(1);
        ListView rows = rows(activity, "fvod");
        assertEquals(3, rows.getAdapter().getCount());
        View fvod = activity.getSupportFragmentManager().findFragmentByTag("fvod").getView();
        // The free storefront hides its type spinner as INVISIBLE, not GONE, so it still takes up
        // its space.
        assertEquals(View.INVISIBLE, fvod.findViewById(R.id.type_spinner).getVisibility());
    }
}
