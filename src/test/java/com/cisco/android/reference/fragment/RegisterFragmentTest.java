/*
 * Tests the register form. Each test adds a fresh RegisterFragment to the main activity's
 * container, with a back-stack entry, against a backend started for that test. fillIn types every
 * visible field and presses register. The tests then check the toast, whether the fragment was
 * removed, and whether RemoteInterface's default instance is signed in.
 */
package com.cisco.android.reference.fragment;

import static com.cisco.android.megacable.AppTestSupport.signIn;
import static com.cisco.android.megacable.AppTestSupport.startBackend;
import static com.cisco.android.megacable.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.AppTestSupport;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.RemoteInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {

    private BackendServer backend;
    private AndroidReferenceSolutionActivity activity;
    private RegisterFragment register;
    private View form;

    @Before
    public void start() {
        backend = startBackend();
        activity = AppTestSupport.startMainActivity();
        register = new RegisterFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, register, "register").addToBackStack(null).commit();
        // Idling the main looper runs the committed transaction, so the fragment's view exists
        // when form is read on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        form = register.getView();
    }

    @After
    public void stop() {
        AppTestSupport.stopBackend(backend);
    }

    /** Fills the form as shown: the purchase PIN field is hidden and stays empty. */
    private void fillIn(String email, String password, String confirmation) {
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.first_name)).setText("Nina");
        ((EditText) form.findViewById(R.id.last_name)).setText("Viewer");
        ((EditText) form.findViewById(R.id.password)).setText(password);
        ((EditText) form.findViewById(R.id.confirm_password)).setText(confirmation);
        ((EditText) form.findViewById(R.id.parental_pin)).setText("4321");
        // Only one click is made; everything after it, including any server call, is awaited by
        // the individual tests.
        form.findViewById(R.id.register_button).performClick();
    }

    @Test
    public void registerCreatesTheAccountAndSignsIn() {
        // The purchase PIN field must be present but invisible, which is why fillIn never types
        // into it.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.purchase_pin).getVisibility());
        fillIn("new.viewer@example.com", "secret99", "secret99");
        // A successful registration removes the fragment, so its leaving marks the end of the
        // request.
        waitFor(() -> !register.isAdded());
        assertEquals("Your account was created", ShadowToast.getTextOfLatestToast());
        assertTrue(RemoteInterface.getDefaultInterface().isLoggedIn());
    }

    /** The account is stored as typed, so that the same email and password sign it in again. */
    @Test
    public void anEmailAndPasswordWithPlusAndAmpersandSignInAsTyped() {
        fillIn("nina+tv@example.com", "p&ss+99", "p&ss+99");
        waitFor(() -> !register.isAdded());
        assertEquals("Your account was created", ShadowToast.getTextOfLatestToast());
        // Signing in with the same email and password succeeds only if the plus and ampersand
        // reached the server unchanged.
        signIn(activity, "nina+tv@example.com", "p&ss+99");
    }

    @Test
    public void passwordsThatDifferAreRefusedBeforeSending() {
        fillIn("new.viewer@example.com", "secret99", "secret98");
        // Idling runs any posted work, so a request sent by mistake would have had its chance
        // before the checks. The form stays and nobody is signed in.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        assertTrue(register.isAdded());
        assertFalse(RemoteInterface.getDefaultInterface().isLoggedIn());
    }
}
