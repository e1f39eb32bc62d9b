/*
 * Tests the Settings tab against a fresh backend and main activity per test. openSettings selects
 * the tab and returns the view of the fragment tagged settings. openSignedIn also waits until the
 * account's first name is shown. save fills the three PIN fields, clears old toasts, clicks save
 * and waits for a new toast. The tests cover signing in from Settings, PIN and password changes,
 * the forgotten-PIN request, and the purchase history's paging and sorting.
 */
package com.cisco.android.reference.fragment;

import static com.cisco.android.megacable.AppTestSupport.PASSWORD;
import static com.cisco.android.megacable.AppTestSupport.USERNAME;
import static com.cisco.android.megacable.AppTestSupport.signIn;
import static com.cisco.android.megacable.AppTestSupport.startBackend;
import static com.cisco.android.megacable.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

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
public class SettingsFragmentTest {

    private BackendServer backend;
    private AndroidReferenceSolutionActivity activity;

    @Before
    public void start() {
        backend = startBackend();
        activity = AppTestSupport.startMainActivity();
    }

    @After
    public void stop() {
        AppTestSupport.stopBackend(backend);
    }

    /** Selects the Settings tab and returns its view. */
    private View openSettings() {
        // Navigation item 4 is the Settings tab. Idling the main looper lets the tab switch and
        // its fragment transaction run before the lookup.
        activity.getActionBar().setSelectedNavigationItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("settings").getView();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens Settings signed in, once the account is shown. */
    private View openSignedIn() {
        signIn(activity);
        final View screen = openSettings();
        // The first name appears only after the account request returns, so it marks the form as
        // filled.
        waitFor(() -> "Demo".equals(text(screen, R.id.firstname)));
        return screen;
    }

    private static void save(View screen, String current, String pin, String confirmation) {
        ((EditText) screen.findViewById(R.id.current_parental_pin)).setText(current);
        ((EditText) screen.findViewById(R.id.new_parental_pin)).setText(pin);
        ((EditText) screen.findViewById(R.id.confirm_new_parental_pin)).setText(confirmation);
        // Without the reset, the wait below could be satisfied at once by a toast from an earlier
        // save.
        ShadowToast.reset();
        screen.findViewById(R.id.save_button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void signedOutAsksToSignInThenShowsTheAccount() {
        final View screen = openSettings();
        final View account = screen.findViewById(R.id.account_tab);
        // Signed out, the account tab is not shown and a sign-in fragment has been added.
        assertFalse(account.isShown());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("signin"));

        signIn(activity);
        waitFor(() -> account.isShown() && "Demo".equals(text(screen, R.id.firstname)));
        assertEquals("User", text(screen, R.id.lastname));
        assertEquals(USERNAME, text(screen, R.id.email));
    }

    @Test
    public void savingOnlyANewParentalPinIsAccepted() {
        // The password fields stay empty, so only the PIN change is sent, and the profile update
        // is accepted.
        save(openSignedIn(), "1234", "4321", "4321");
        assertEquals("Your profile was updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewPasswordWithAmpersandAndPlusSignsInAsTyped() {
        View screen = openSignedIn();
        ((EditText) screen.findViewById(R.id.current_password)).setText(PASSWORD);
        ((EditText) screen.findViewById(R.id.new_password)).setText("n3w&pass+1");
        ((EditText) screen.findViewById(R.id.confirm_new_password)).setText("n3w&pass+1");
        save(screen, "1234", "4321", "4321");
        assertEquals("Your profile was updated", ShadowToast.getTextOfLatestToast());
        // Signing in with the new password succeeds only if the ampersand and plus were stored as
        // typed.
        signIn(activity, USERNAME, "n3w&pass+1");
    }

    @Test
    public void saveRefusesPinsThatDifferOrAreNotFourDigits() {
        View screen = openSignedIn();
        // A confirmation that differs and a PIN shorter than four digits produce different
        // messages. Each call to save clears the toast first, so each assertion reads its own
        // message.
        save(screen, "1234", "4321", "4322");
        assertEquals("PINs do not match", ShadowToast.getTextOfLatestToast());
        save(screen, "1234", "12", "12");
        assertEquals("The PIN must be 4 digits", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPinAnswersWithTheServersMessage() {
        openSignedIn().findViewById(R.id.forgot_pin_button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your parental PIN reminder was sent to " + USERNAME, ShadowToast.getTextOfLatestToast());
    }

    private static String title(ListView list, int row) {
        // Building the row through getView also performs the adapter's paging check when the row
        // is the last one.
        return text(list.getAdapter().getView(row, null, list), R.id.title);
    }

    @Test
    public void purchaseHistoryPagesAndSortsByName() throws Exception {
        // Eleven paid offers fill one page of 10 with one left over, so the second page adds
        // exactly one row.
        String[] offers = {"MOV-1001-BUY", "MOV-1002-BUY", "MOV-1003-BUY", "MOV-1004-BUY", "MOV-1005-BUY",
            "MOV-1006-BUY", "MOV-1007-BUY", "MOV-1008-BUY", "MOV-1009-RENT", "MOV-1010-RENT", "TV-2001-SUB"};
        for (String offer : offers) {
            assertTrue(backend.markPaid(USERNAME, offer));
        }
        View screen = openSignedIn();
        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag("purchase_history");
        final ListView list = (ListView) screen.findViewById(R.id.purchase_history_listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // The default order puts the title checked here first; sort option 1 later puts a
        // different title first.
        assertTrue(title(list, 0).startsWith("Station Nine"));

        title(list, 9);
        title(list, 9); // the last row drawn again before its page has come
        // The repeated draw of row 9 must still end at 11 after every request has finished,
        // proving the page was fetched once.
        waitFor(() -> list.getAdapter().getCount() == 11);
        AppTestSupport.waitForRequests();
        assertEquals(11, list.getAdapter().getCount());

        ((Spinner) screen.findViewById(R.id.sort_spinner)).setSelection(1);
        waitFor(() -> title(list, 0).startsWith("Deep Currents"));
    }
}
