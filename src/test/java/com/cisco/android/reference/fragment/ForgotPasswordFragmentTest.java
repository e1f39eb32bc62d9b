/*
 * Tests the forgot-password form against the local backend: a known address gets the server's
 * message as a toast and the form closes, while an unknown one gets the error as a toast and the
 * form stays open. Before each test, the form is added on top of the main activity by hand.
 */
package com.cisco.android.reference.fragment;

import static com.cisco.android.megacable.AppTestSupport.USERNAME;
import static com.cisco.android.megacable.AppTestSupport.startBackend;
import static com.cisco.android.megacable.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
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
public class ForgotPasswordFragmentTest {

    private BackendServer backend;
    /**
     * The form under test, added in start() and checked through isAdded() after sending.
     */
    private ForgotPasswordFragment forgot;

    @Before
    public void start() {
        backend = startBackend();
        AndroidReferenceSolutionActivity activity = AppTestSupport.startMainActivity();
        forgot = new ForgotPasswordFragment();
        // Added with a back-stack entry under the tag "forgot_password", so that closing the form
        // can pop it; without the entry, a close by popping would do nothing.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, forgot, "forgot_password").addToBackStack(null).commit();
        // Running the looper completes the commit, so getView() returns the form's view before
        // send() uses it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        AppTestSupport.stopBackend(backend);
    }

    private void send(String email) {
        View form = forgot.getView();
        ((EditText) form.findViewById(R.id.email)).setText(email);
        // The click starts a backend request; what follows depends on its answer, so each test
        // waits before checking.
        form.findViewById(R.id.send).performClick();
    }

    @Test
    public void sendAnswersWithTheServersMessageAndCloses() {
        send(USERNAME);
        // The form closing marks the answer's arrival; the toast text shown with it is then
        // checked.
        waitFor(() -> !forgot.isAdded());
        assertEquals("Password reset instructions were sent to " + USERNAME, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownAddressKeepsTheFormOpen() {
        send("nobody@example.com");
        // Here the form stays, so the wait is for any toast instead; none has been shown earlier
        // in this test.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No account found for nobody@example.com", ShadowToast.getTextOfLatestToast());
        assertTrue(forgot.isAdded());
    }
}
