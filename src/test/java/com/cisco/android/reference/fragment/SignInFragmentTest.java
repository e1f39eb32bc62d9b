/*
 * Robolectric tests that drive the sign-in fragment against a local backend, which is started
 * before each test and stopped after it. Each test opens the fragment through the activity's
 * sign-in action, fills in the credentials and presses the button. It then polls with waitFor
 * until the asynchronous outcome shows up in the default RemoteInterface, the fragment manager,
 * the activity's preferences or the latest alert dialog. The tests cover three cases: an accepted
 * sign-in that is stored and repeated on the next start, a refused sign-in that shows the server's
 * message, and the two buttons that open websites.
 */
package com.cisco.android.reference.fragment;

import static com.cisco.android.megacable.AppTestSupport.PASSWORD;
import static com.cisco.android.megacable.AppTestSupport.USERNAME;
import static com.cisco.android.megacable.AppTestSupport.startBackend;
import static com.cisco.android.megacable.AppTestSupport.waitFor;
import static com.cisco.android.megacable.AppTestSupport.signInItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.AppTestSupport;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.RemoteInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SignInFragmentTest {

    /**
     * Both fields are replaced in start() for every test, so no backend or activity carries over
     * from one test to the next.
     */
    private BackendServer backend;
    private AndroidReferenceSolutionActivity activity;

    @Before
    public void start() {
        // The backend comes up before the activity is created, so anything the activity requests
        // as it starts finds the backend running.
        backend = startBackend();
        activity = AppTestSupport.startMainActivity();
    }

    @After
    public void stop() {
        // Only the backend is stopped here; the activity field is simply replaced by the next
        // test's start().
        AppTestSupport.stopBackend(backend);
    }

    private View openSignIn() {
        // The click handler is called directly with a null view. Idling the main looper then runs
        // the pending fragment transaction; without that, the "signin" lookup would return null
        // and getView() would throw.
        activity.signInClicked(null);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("signin").getView();
    }

    /**
     * Fills both fields and clicks, then returns at once; the sign-in is still in flight, so
     * callers must waitFor its outcome.
     */
    private static void type(View screen, String username, String password) {
        ((EditText) screen.findViewById(R.id.email)).setText(username);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void signInKeepsTheAccountAndTheNextStartSignsInByItself() {
        type(openSignIn(), USERNAME, PASSWORD);
        final FragmentManager fm = activity.getSupportFragmentManager();
        // Both conditions are awaited because the login flag and the fragment's removal each
        // happen only after the backend answers, and either may land first.
        waitFor(() -> RemoteInterface.getDefaultInterface().isLoggedIn() && fm.findFragmentByTag("signin") == null);
        // Once signed in, the sign-in menu item's title switches to "Log out".
        assertEquals("Log out", signInItem(activity).getTitle().toString());
        // The account is kept in the activity's private preferences: the typed username, with
        // logged_in set to true.
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals(USERNAME, prefs.getString("username", null));
        assertTrue(prefs.getBoolean("logged_in", false));

        AppTestSupport.startMainActivity(); // a new RemoteInterface, signed out, as in a new process
        // This passes only if the freshly started activity signs in again by itself from the
        // stored preferences.
        waitFor(() -> RemoteInterface.getDefaultInterface().isLoggedIn());
    }

    @Test
    public void aRefusedSignInShowsTheServersMessage() {
        type(openSignIn(), USERNAME, "wrong");
        // Polls until the latest alert dialog contains a text view, meaning the error dialog has
        // been built from the server's reply.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text) != null);
        TextView message = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text);
        assertEquals("Invalid username or password", message.getText().toString());
        // A refused sign-in leaves the user signed out and keeps the sign-in fragment on screen.
        assertFalse(RemoteInterface.getDefaultInterface().isLoggedIn());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("signin"));
    }

    @Test
    public void registerAndForgotPasswordOpenTheirWebsites() {
        View screen = openSignIn();
        screen.findViewById(R.id.register_button).performClick();
        // getNextStartedActivity consumes the intent it returns, so the later call yields the
        // forgot-password intent rather than this one again.
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals(activity.getString(R.string.register_website), register.getDataString());

        screen.findViewById(R.id.forgot_password_button).performClick();
        Intent forgot = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals(activity.getString(R.string.forgot_password_website), forgot.getDataString());
    }
}
