/*
 * Shows a spinner in a dialog styled by R.style.NewDialog. The static show builds the dialog, adds
 * a ProgressBar sized to its content, displays it and returns it so the caller can dismiss it when
 * the work ends.
 */
package com.cisco.android.reference.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cisco.android.megacable.R;

public class CenteredProgressDialog extends Dialog {

    /**
     * Display a simple centered progress dialog.
     * 
     * @param context Calling application context
     * @return The progress dialog for dismissing
     */
    public static CenteredProgressDialog show( Context context ) {
        final CenteredProgressDialog dialog = new CenteredProgressDialog( context );
        // The Back key cannot close it, so the caller must keep the returned dialog and dismiss
        // it.
        dialog.setCancelable( false );
        dialog.addContentView( new ProgressBar( context ), new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        dialog.show();
        return dialog;
    }

    public CenteredProgressDialog( Context context ) {
        super( context, R.style.NewDialog );
    }
}
