/*
 * Static helpers that inflate a custom layout into an AlertDialog, wire its buttons, show it and
 * return the visible dialog. Four overloads end in show(Context, String, boolean): show(Context,
 * int), show(Context, int, boolean), show(Context, String) and showWithFinal. That method puts the
 * text in the body view and can finish the calling activity after the dialog is dismissed. The
 * helpers keep no state and do not use the constructor.
 */
package com.cisco.android.reference.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cisco.android.megacable.R;

public class CustomDialog extends AlertDialog
{

    public CustomDialog(Context context)
    {
        super(context);
    }

    public static AlertDialog show(final Context context, int titleRes)
    {
        // Passing fin as false means a click only closes the dialog.
        return show(context, titleRes, false);
    }    
    
    public static AlertDialog showWithFinal(final Context context, final String title, final boolean fin)
    {
        return show(context,  title, fin);
    }    
        
    public static AlertDialog show(final Context context, int titleRes, final boolean fin)
    {
        // The string is resolved here, so titleRes must be a valid string resource id, or
        // getString throws.
        return show(context, context.getString(titleRes), fin);
    }
    
    public static AlertDialog show(final Context context, final String title)
    {
        return show(context, title, false);        
    }

    public static AlertDialog show(final Context context, String title, String body)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's layout params are dropped and setView
        // supplies the dialog as the parent.
        View layout = inflater.inflate(R.layout.alert_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(body);

        TextView caption = (TextView) layout.findViewById(R.id.title);
        caption.setText(title);
        // Only this overload makes the title and divider visible. The single-string variant leaves
        // them as the layout sets them.
        caption.setVisibility(View.VISIBLE);

        View line = layout.findViewById(R.id.line);
        line.setVisibility(View.VISIBLE);

        builder.setView(layout);

        // The dialog is created before the click listener is set, so the anonymous listener can
        // capture this final reference and dismiss it.
        final AlertDialog dialog = builder.create();

        Button button1 = (Button) layout.findViewById(R.id.button);
        button1.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }

        });

        // Shown here, so callers receive a dialog that is already on screen.
        dialog.show();
        return dialog;
    }
    
    public static AlertDialog show(final Context context, final String title, final boolean fin)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alert_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView text = (TextView) layout.findViewById(R.id.text);
        // The title argument goes into the body view R.id.text, not R.id.title.
        text.setText(title);
        builder.setView(layout);

        final AlertDialog dialog = builder.create();

        Button button1 = (Button) layout.findViewById(R.id.button);
        button1.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // With fin set to true, context must be an Activity, or the cast throws when the
                // button is clicked, after the dialog has closed.
                if(fin)
                {
                	((Activity)context).finish();
                }
            }

        });

        dialog.show();
        return dialog;
    }

    /**
     * Uses the two-button layout. Either listener may be null, and then that button only dismisses
     * the dialog.
     */
    public static AlertDialog showTwoButton(final Context context, final String title, String buttonOne, String buttonTwo, final View.OnClickListener button1Listener, final View.OnClickListener button2Listener)
    {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.alert_dialog_two_button, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(title);
        builder.setView(layout);

        final AlertDialog dialog = builder.create();

        Button button1 = (Button) layout.findViewById(R.id.button1);
        button1.setText(buttonOne);
        button1.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (button1Listener != null)
                {
                    // The caller's listener runs before dismiss, so it sees the dialog still
                    // showing.
                    button1Listener.onClick(v);
                }
                dialog.dismiss();
            }

        });

        Button button2 = (Button) layout.findViewById(R.id.button2);
        button2.setText(buttonTwo);
        button2.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (button2Listener != null)
                {
                    button2Listener.onClick(v);
                }
                dialog.dismiss();
            }

        });

        dialog.show();
        return dialog;
    }
}
