/*
 * Dialog that collects the details for a new account, checks them locally and calls
 * registerWithEmail. The Enter key in the parental PIN field and the register button both run
 * register. Local checks stop at the first failure with a toast. A successful registration
 * dismisses the dialog, and a failed one leaves it open with the fields filled in. The purchase
 * PIN field is hidden, but its text is still sent.
 */
package com.cisco.android.reference.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.helper.CenteredProgressDialog;

import java.util.regex.Pattern;

/**
 * A fragment for registering a user.
 */
public class RegisterFragment extends DialogFragment {
    /**
     * Input views bound in onCreateView; register reads all of them, so it only works after the
     * view is created.
     */
    private EditText _confirmPassword;

    private EditText _email;

    private EditText _firstName;

    private EditText _lastName;

    private EditText _parentalPIN;

    private EditText _password;

    private EditText _purchasePIN;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across activity recreation; the typed values live in the EditText
        // views, not in fields.
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View ret = inflater.inflate(R.layout.register, container, false);

        _email = (EditText) ret.findViewById(R.id.email);
        _firstName = (EditText) ret.findViewById(R.id.first_name);
        _lastName = (EditText) ret.findViewById(R.id.last_name);
        _password = (EditText) ret.findViewById(R.id.password);
        _confirmPassword = (EditText) ret.findViewById(R.id.confirm_password);

        _purchasePIN = (EditText) ret.findViewById(R.id.purchase_pin);
        _parentalPIN = (EditText) ret.findViewById(R.id.parental_pin);

        // INVISIBLE hides the purchase PIN but keeps its space in the layout; it is the only view
        // checked for null here.
        if (_purchasePIN != null) {
            _purchasePIN.setVisibility(View.INVISIBLE);
        }

        _parentalPIN.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    register();
                    return true;
                }

                return false;
            }
        });

        Button registerButton = (Button) ret.findViewById(R.id.register_button);

        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                register();
            }
        });

        return ret;
    }

    private void register() {

        Pattern emailPattern = Pattern
                .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

        // Checks run in order: empty fields, email format, then password match. The first failure
        // shows a toast and stops. The six shown fields must be non-empty; the purchase PIN hidden
        // above can't be typed in, so it is not required.
        if (_email.getText().length() == 0 || _firstName.getText().length() == 0 || _lastName.getText().length() == 0
                || _password.getText().length() == 0 || _confirmPassword.getText().length() == 0

                || _parentalPIN.getText().length() == 0) {
            Toast.makeText(getActivity(), R.string.fill_in_fields, Toast.LENGTH_SHORT).show();
        } else if (!emailPattern.matcher(_email.getText().toString()).matches()) {
            Toast.makeText(getActivity(), R.string.enter_valid_email, Toast.LENGTH_SHORT).show();
        } else if (!_password.getText().toString().equals(_confirmPassword.getText().toString())) {
            Toast.makeText(getActivity(), R.string.password_mismatch, Toast.LENGTH_SHORT).show();
        } else {

            // show progress dialog
            final CenteredProgressDialog progressDialog = CenteredProgressDialog.show(getActivity());

            // Arguments go in the order email, password, first name, last name, parental PIN,
            // purchase PIN. On completion, while attached, success dismisses the dialog; the
            // progress dialog is closed only while the view exists, and exceptions from closing it
            // are printed.
            RemoteInterface.getDefaultInterface().registerWithEmail(getActivity(), _email.getText().toString(),
                    _password.getText().toString(), _firstName.getText().toString(), _lastName.getText().toString(),
                    _parentalPIN.getText().toString(), _purchasePIN.getText().toString(),
                    new RemoteInterface.CompletionHandler<Boolean>() {
                        @Override
                        public void onCompletion(Boolean success) {
                            FragmentActivity activity = getActivity();

                            if (activity != null) {
                                if (success) {
                                    dismiss();
                                }


                                if (getView() != null) {
                                    try {
                                        progressDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
        }
    }

}
