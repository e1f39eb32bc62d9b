/*
 * Dialog that takes an email address and sends a forgot-password request for it through the remote
 * interface. The Send button and the Enter key both call send, which shows a progress dialog until
 * the request completes. On completion the progress dialog is closed, and this dialog closes too
 * only when the result is true, so the user can retry after a failure.
 */
package com.cisco.android.reference.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.helper.CenteredProgressDialog;

public class ForgotPasswordFragment extends DialogFragment
{
    private EditText _email;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Keeps the instance, and the dialog it shows, across rotation.
        setRetainInstance(true);
 
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        View ret          = inflater.inflate(R.layout.forgot_password, container, false);

        _email             = (EditText) ret.findViewById(R.id.email);
        _email.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) 
            {
                boolean ret = false;
                
                // Reacting only to the key-down event makes one Enter press send once; returning
                // true consumes the key so it doesn't reach the text field.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    send();
                    ret = true;
                }
                
                return ret;
            }
        });

        Button sendButton = (Button) ret.findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) 
            {
                send();
            }
        }); 
        
       
        return ret;
    }
    
    private void send()
    {
        // Shown before the request starts and closed in the completion callback.
        final CenteredProgressDialog progressDialog = CenteredProgressDialog.show(getActivity());
        RemoteInterface.getDefaultInterface().forgotPasswordWithEmail(getActivity(),
                                                                      _email.getText().toString(),
                                                                      new RemoteInterface.CompletionHandler<Boolean>()
        {
            @Override
            public void onCompletion(Boolean result)
            {
                // Nothing is done once the fragment has no activity.
                if (getActivity() != null)
                {
                    // A false result leaves the dialog open with the typed email so the user can
                    // try again; the progress dialog closes either way.
                    if (result)
                    {
                        dismiss();
                    }
                    
                    try {
                       progressDialog.dismiss();
                    } catch (Exception e) {
                       // Dismiss failures are printed so the callback still completes.
                       e.printStackTrace();
                    }
                }
            }
        });
    }
}
