/*
 * Tests renting and buying from the details screen against a fresh backend per test. details opens
 * a product through openFromOnDemand. purchaseScreen checks that the fragment tagged purchase is a
 * PurchaseFragment and returns its view. The rent test shows the whole path: the PIN is refused
 * while the backend has no payment, the payment is then marked directly, and the reopened product
 * plays the feature and reports the offer id.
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.AppTestSupport;
import com.cisco.android.megacable.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFragmentTest {

    private BackendServer backend;

    @Before
    public void start() {
        backend = startBackend();
    }

    @After
    public void stop() {
        AppTestSupport.stopBackend(backend);
    }

    private static View details(AndroidReferenceSolutionActivity activity, String sku) {
        return openFromOnDemand(activity, sku, false).getView();
    }

    /**
     * The tag purchase can also hold a SignInFragment when signed out, so the instanceof check is
     * what proves the purchase form itself is shown.
     */
    private static View purchaseScreen(AndroidReferenceSolutionActivity activity) {
        assertTrue(shows(activity, "purchase"));
        Fragment purchase = activity.getSupportFragmentManager().findFragmentByTag("purchase");
        assertTrue(purchase instanceof PurchaseFragment);
        return purchase.getView();
    }

    @Test
    public void rentIsAnsweredUnpaidThenOncePaidWatchPlaysTheOffer() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        View screen = details(activity, "MOV-1001");

        screen.findViewById(R.id.rent_button).performClick();
        View purchase = purchaseScreen(activity);
        ((EditText) purchase.findViewById(R.id.purchase_pin)).setText("0000");
        // The backend has no payment recorded yet, so the request is answered unpaid. The app
        // shows a toast and keeps the purchase screen.
        purchase.findViewById(R.id.pin_button).performClick();
        waitFor(() -> "Payment could not be taken".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows(activity, "purchase"));

        // The payment is recorded only after the refusal. The two back presses leave the purchase
        // and details screens, so opening the product again fetches its state after the payment.
        assertTrue(backend.markPaid(USERNAME, "MOV-1001-RENT"));
        activity.onBackPressed();
        activity.onBackPressed();
        final Button watch = (Button) details(activity, "MOV-1001").findViewById(R.id.watch_button);
        // The watch button must show and read "Watch now" once the paid offer is known, instead of
        // offering the trailer.
        waitFor(() -> watch.getVisibility() == View.VISIBLE && watch.getText().toString().equals("Watch now"));
        watch.performClick();
        assertTrue(playerUrl(activity).endsWith("/media/mov-1001.m3u8"));
        // The watch report arrives asynchronously. Its asset_id is the rental offer's id, not the
        // product's sku.
        waitFor(() -> backend.getWatchReports().size() == 1);
        assertEquals("MOV-1001-RENT", backend.getWatchReports().get(0).get("asset_id"));
    }

    @Test
    public void buySignedOutOpensSignIn() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        details(activity, "MOV-1004").findViewById(R.id.own_button).performClick();
        // The click only commits the transaction; running pending transactions makes the fragment
        // findable by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("purchase") instanceof SignInFragment);
    }

    @Test
    public void emptyPinAsksForItWithoutPaying() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        details(activity, "MOV-1004").findViewById(R.id.own_button).performClick();
        // With the PIN field left empty, the app asks for the PIN with a toast instead of sending
        // a payment.
        purchaseScreen(activity).findViewById(R.id.pin_button).performClick();
        assertEquals("Enter your purchase PIN", ShadowToast.getTextOfLatestToast());
    }
}
