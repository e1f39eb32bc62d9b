/*
 * Dialog that buys one offer with either a purchase PIN or a card number. The Enter key in either
 * field and both buttons lead to submit. submit shows a progress dialog and sends the offer and
 * both field texts to purchaseOffer. On success the caller's CompletionHandler runs and the dialog
 * closes. The offer and handler are set only by the two-argument constructor; the no-argument one
 * leaves both null.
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
import com.cisco.android.reference.model.Offer;

public class PurchaseFragment extends DialogFragment {

    /**
     * Callback run after a successful purchase, just before this dialog is dismissed.
     */
    public interface CompletionHandler {
        public void onComplete();
    }

    private EditText _ccNumber;

    private CompletionHandler _handler;

    private Offer _offer;

    private EditText _purchasePIN;

    public PurchaseFragment() {
    }

    /**
     * Offer and handler are kept only in fields, not in a Bundle; setRetainInstance in onCreate
     * keeps them when the activity is recreated.
     */
    public PurchaseFragment(Offer offer, CompletionHandler handler) {
        _offer = offer;
        _handler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View ret = inflater.inflate(R.layout.purchase, container, false);

        _purchasePIN = (EditText) ret.findViewById(R.id.purchase_pin);

        _purchasePIN.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter submits without the non-empty check the buttons apply, so pressing Enter
                // in an empty field still sends a purchase request.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        _ccNumber = (EditText) ret.findViewById(R.id.cc_number);

        _ccNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        Button pinButton = (Button) ret.findViewById(R.id.pin_button);

        pinButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each button checks only its own field before submitting; purchaseOffer receives
                // both texts either way, so an empty card number is sent with a PIN purchase.
                if (_purchasePIN.length() > 0)
                    submit();
                else
                    Toast.makeText(getActivity(), R.string.enter_purchase_pin, Toast.LENGTH_SHORT).show();
            }
        });

        Button ccButton = (Button) ret.findViewById(R.id.cc_button);

        ccButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (_ccNumber.length() > 0)
                    submit();
                else
                    Toast.makeText(getActivity(), R.string.enter_cc_number, Toast.LENGTH_SHORT).show();
            }
        });

        return ret;
    }

    /**
     * The progress dialog is shown before the request. On completion, and only while attached:
     * success runs the handler and then dismisses this dialog, and failure leaves it open so the
     * user can try again. The progress dialog is closed only while this fragment's view exists;
     * exceptions from closing it are printed.
     */
    private void submit() {
        final CenteredProgressDialog progressDialog = CenteredProgressDialog.show(getActivity());

        RemoteInterface.getDefaultInterface().purchaseOffer(getActivity(), _offer, _purchasePIN.getText().toString(),
                _ccNumber.getText().toString(), new RemoteInterface.CompletionHandler<Boolean>() {
                    @Override
                    public void onCompletion(Boolean success) {
                        FragmentActivity activity = getActivity();

                        if (activity != null) {
                            if (success) {
                                _handler.onComplete();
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
