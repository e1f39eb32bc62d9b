/*
 * Drives the main activity's On Demand screens under Robolectric. It waits until the container's
 * top fragment has a view, opens a product from the category list, and waits for that product's
 * details request to finish. It also reads the intent that started the player, and reads the
 * backend's store by reflection. openFromOnDemand builds on top and skus, detailsTitle builds on
 * top, and backendData casts what backendField reads. Every wait goes through waitFor, so callers
 * must already have a started activity and a running backend.
 */
package com.cisco.android.reference.fragment;

import static com.cisco.android.megacable.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.model.Product;
import com.cisco.android.reference.playback.Constants;
import com.cisco.android.reference.playback.PlayMediaNexPlayerActivity;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** Finds On Demand screens and their products for the tests of this package. */
final class OnDemandTestSupport {

    private OnDemandTestSupport() {
    }

    /** The fragment shown last in the activity's container, once it has its view. */
    static Fragment top(final AndroidReferenceSolutionActivity activity) {
        // A fragment can be found in the manager before its view is created, so the wait needs
        // both conditions. The result is looked up again after the wait with the same call the
        // lambda used.
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return f != null && f.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The title of the product details screen on top. */
    static String detailsTitle(AndroidReferenceSolutionActivity activity) {
        Fragment f = top(activity);
        // Throwing AssertionError with the fragment's description makes a wrong screen fail the
        // test with a readable message instead of a ClassCastException on the next line.
        if (!(f instanceof ProductDetailsFragment)) {
            throw new AssertionError("on top: " + f);
        }
        return ((TextView) f.getView().findViewById(R.id.title)).getText().toString();
    }

    /**
     * Opens a product from the On Demand list (list mode; TV shows when tvShows) and returns its
     * screen once the server's details came (its progress dialog closes).
     */
    static ProductDetailsFragment openFromOnDemand(AndroidReferenceSolutionActivity activity, String sku, boolean tvShows) {
        final ListView rows = (ListView) activity.findViewById(R.id.category_list_view);
        // Rows that exist and are visible mean the catalogue has loaded, so clicking or switching
        // modes before this point would act on an empty list.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0 && rows.getVisibility() == View.VISIBLE);
        // Position 1 of the type spinner selects TV shows; exactly 4 rows is the signal that the
        // TV-show list has replaced the movie list.
        if (tvShows) {
            ((android.widget.Spinner) activity.findViewById(R.id.type_spinner)).setSelection(1);
            waitFor(() -> rows.getAdapter().getCount() == 4 && rows.getVisibility() == View.VISIBLE);
        }
        // When the first item is not a Product, the grid toggle switches to list mode. skus casts
        // every item to Product and would throw otherwise.
        if (!(rows.getAdapter().getItem(0) instanceof Product)) {
            activity.findViewById(R.id.grid_toggle).performClick();
        }
        // The sku must be among the rows. indexOf gives -1 for an unknown sku, and the click then
        // goes to that position.
        int position = skus(rows.getAdapter()).indexOf(sku);
        rows.performItemClick(null, position, position);
        ProductDetailsFragment details = (ProductDetailsFragment) top(activity);
        // The dialog is taken right after the click, so it is the progress dialog of the details
        // request. Once it stops showing, the server's answer has been applied to the returned
        // screen.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        return details;
    }

    /** The URL the player screen was last started with, waiting for it to start. */
    static String playerUrl(final AndroidReferenceSolutionActivity activity) {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the shadow's queue, so each start is read
        // once. The one-element array lets the lambda pass the intent out.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        if (!PlayMediaNexPlayerActivity.class.getName().equals(started[0].getComponent().getClassName())) {
            throw new AssertionError("started: " + started[0]);
        }
        return started[0].getStringExtra(Constants.CUSTOM_URL);
    }

    /** Whether the fragment with this tag is in the activity's container, once transactions ran. */
    static boolean shows(AndroidReferenceSolutionActivity activity, String tag) {
        // Committed transactions run asynchronously; running them now lets a navigation caused by
        // a click just before be seen by findFragmentByTag.
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isAdded() && f.getView() != null;
    }

    /** One of the backend's data maps (by sku or id), for a test that needs data the catalogue lacks. */
    @SuppressWarnings("unchecked")
    static Map<String, JSONObject> backendData(BackendServer backend, String name) {
        return (Map<String, JSONObject>) backendField(backend, name);
    }

    /** Any of the backend store's fields, such as its product list. */
    static Object backendField(BackendServer backend, String name) {
        try {
            // The private field "store" is read from BackendServer, then the named field is read
            // from whatever class the store has. A missing field on either step is rethrown as
            // AssertionError so the test fails instead of passing silently.
            Field store = BackendServer.class.getDeclaredField("store");
            store.setAccessible(true);
            Object s = store.get(backend);
            Field data = s.getClass().getDeclaredField(name);
            data.setAccessible(true);
            return data.get(s);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Copies the adapter's items in order so both overloads share one conversion. Every item must
     * be a Product.
     */
    static List<String> skus(ListAdapter adapter) {
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return skus(items);
    }

    /**
     * Keeps the input order, so a result can be compared directly with an expected list of skus.
     */
    static List<String> skus(List<?> products) {
        List<String> skus = new ArrayList<String>();
        for (Object p : products) {
            skus.add(((Product) p).getSku());
        }
        return skus;
    }
}
