/*
 * Shows a sign-in dialog that fills the email and password fields from the activity's private
 * preferences, decrypting the saved password with a shared key, and signs in through the default
 * RemoteInterface when the button or Enter is pressed. While its view exists the activity's static
 * sign-in-progress flag is true; view teardown, dismissal, cancel and a successful login clear it.
 * On success the dialog dismisses itself, pops the back stack on screens smaller than large, and
 * saves the username, a logged_in flag and the re-encrypted password. On failure it shows a
 * message dialog, or for code -100 a two-button dialog that finishes the activity.
 */
package com.cisco.android.reference.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.helper.CenteredProgressDialog;
import com.cisco.android.reference.helper.CustomDialog;
import com.cisco.android.reference.helper.Encryption;

public class SignInFragment extends DialogFragment
{
	/**
	 * Key passed to Encryption both when decrypting the saved password in onCreateView and when
	 * encrypting it after a successful login; the two sides must use the same value or the saved
	 * password cannot be read back.
	 */
	private static final String	PASSWORD_SHARED_KEY = AndroidReferenceSolutionActivity.CRYPT_SEED;
	
	/**
	 * Assigned in onCreateView, so signIn and the login callback read these fields only after the
	 * view has been built.
	 */
	private TextView	_username;
	private TextView	_password;
	
	/**
	 * Set true just before the deliberate dismiss after a successful login, so onDestroyView
	 * leaves that dismiss alone instead of suppressing it.
	 */
	private boolean		_dismissCalled = false;
	
	/**
	 * Called when the fragment is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Cleared on creation so a new instance starts with no pending deliberate dismiss.
		_dismissCalled = false;
		
		super.onCreate(savedInstanceState);
		
		// Retaining the instance keeps the fragment, its fields and the in-flight login callback
		// across configuration changes; onDestroyView checks this flag.
		this.setRetainInstance(true);

		// Title-less dialog with the platform dialog theme; setStyle has to run before the dialog
		// is created, which is why it sits in onCreate.
		int style = STYLE_NO_TITLE, theme = android.R.style.Theme_Dialog;
		this.setStyle(style, theme);
	}
	
	/**
	 * Hands the URL to whatever activity handles ACTION_VIEW for it, normally a browser.
	 */
	private void goToUrl (String url)
	{
	    Uri uriUrl = Uri.parse(url);
	    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
	    startActivity(launchBrowser);
	}
	
	/**
	 * Keeps a retained dialog from being dismissed when its view is destroyed.
	 */
	@Override
	public void onDestroyView()
	{
		// Clearing the dismiss message keeps the retained dialog from dismissing the fragment when
		// only its view is torn down, as on rotation; after the login dismiss (_dismissCalled
		// true) the message is left in place.
		if ((this.getDialog() != null) && this.getRetainInstance() && !_dismissCalled)
		{
			this.getDialog().setDismissMessage(null);
		}
		
		// Every view teardown clears the static progress flag; onCreateView sets it again when the
		// view is rebuilt.
		AndroidReferenceSolutionActivity.setSignInProgress(false);
	      super.onDestroyView();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		AndroidReferenceSolutionActivity.setSignInProgress(false);
	      super.onDismiss(dialog);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		AndroidReferenceSolutionActivity.setSignInProgress(false);
	      super.onDismiss(dialog);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView (final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View ret = inflater.inflate(R.layout.signin, container, false);
		
		// Marks sign-in as in progress for the activity for as long as this view exists.
		AndroidReferenceSolutionActivity.setSignInProgress(true);
		
		if (ret != null)
		{
			final AndroidReferenceSolutionActivity activity = (AndroidReferenceSolutionActivity)this.getActivity();
			// Forwards every touch on the dialog to the activity's onUserInteraction and returns
			// false so the event is not consumed.
			ret.setOnTouchListener(new View.OnTouchListener () {
				public boolean onTouch(View v, MotionEvent event) {
		        	if (activity != null) {
		        		activity.onUserInteraction();
		        	}
					return false;
				}
			});
			setHasOptionsMenu(true);
		}

		Button signInButton = (Button) ret.findViewById(R.id.sign_in_button);
		signInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				signIn();
			}
		});
		
		Button forgotPasswordButton = (Button) ret.findViewById(R.id.forgot_password_button);
		forgotPasswordButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				goToUrl(getResources().getString(R.string.forgot_password_website));
			}
		});
		
		Button registerButton = (Button) ret.findViewById(R.id.register_button);
		registerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				goToUrl(getResources().getString(R.string.register_website));
			}
		});		
		
		// Fills the fields from the same private preferences the success path writes; a missing
		// key gives empty text.
		SharedPreferences prefs = this.getActivity().getPreferences(Context.MODE_PRIVATE);

		_username = (EditText) ret.findViewById(R.id.email);
		_username.setText(prefs.getString("username", ""));
		
		_password = (EditText) ret.findViewById(R.id.password);
		// Any failure to decrypt the saved password is swallowed, leaving the password field as
		// inflated.
		try
		{
			_password.setText(new Encryption().decrypt(PASSWORD_SHARED_KEY, prefs.getString("password", "")));
		}
		catch (Exception e)
		{
			// ignore
		}
		
		// Enter in the password field submits; acting only on ACTION_DOWN keeps the key-up of the
		// same press from submitting a second time, and returning true consumes it.
		_password.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey (View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
		        {
		            if (keyCode == KeyEvent.KEYCODE_ENTER)
		            {
		            	signIn();
		            	return true;
		            }
		        }
				return false;
			}
		});
		
		return ret;
	}
	
	/**
	 * Get credentials from fields, set in Remote Data Interface, and try to sign in.
	 */
	private void signIn()
	{
		// Shown before the request; the callback dismisses it, but only while this fragment still
		// has a view.
		final CenteredProgressDialog progressDialog = CenteredProgressDialog.show(getActivity());
		
		// Sends the current field text; the handler receives success, a message and a numeric
		// code, and returns at once if the fragment is no longer attached to an activity.
		RemoteInterface.getDefaultInterface().loginWithUsername(this.getActivity(), _username.getText().toString(), _password.getText().toString(),
				new RemoteInterface.LoginCompletionHandler<Boolean, String, Number>()
				{
					public void onCompletion (Boolean success, String message, final Number code)
					{
						FragmentActivity activity = getActivity();
						if(activity==null) return;
						if (success)
						{
							AndroidReferenceSolutionActivity.setSignInProgress(false);
							
							if ((SignInFragment.this.getView() != null) && (progressDialog != null))
							{
								try
								{
									progressDialog.dismiss();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							
							// Set before dismiss so onDestroyView does not clear the dialog's
							// dismiss message for this deliberate close.
							SignInFragment.this._dismissCalled = true;
							SignInFragment.this.dismiss();
							try
							{
								// On screens below the large size class the top back-stack entry
								// is popped as well; any exception from this is ignored.
								if ((SignInFragment.this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE)
								{
									SignInFragment.this.getActivity().getSupportFragmentManager().popBackStack();
								}
							}
							catch (Exception e)
							{
								
							}
							
				            // Credentials are saved only after a successful login; the password is
				            // stored encrypted with the same key used to read it, and if
				            // encryption throws the previously saved password is removed rather
				            // than kept.
				            SharedPreferences prefs = SignInFragment.this.getActivity().getPreferences(Context.MODE_PRIVATE);
				            SharedPreferences.Editor editor = prefs.edit();
				            editor.putString("username", SignInFragment.this._username.getText().toString());
				            editor.putBoolean("logged_in", true);
				            
			            	try
			                {
			                	Encryption enc = new Encryption();
			                    String enc_string = enc.encrypt(PASSWORD_SHARED_KEY, SignInFragment.this._password.getText().toString());
			                    editor.putString("password", enc_string);
			                }
			                catch (Exception e)
			                {
			                	editor.remove("password");
			                }
			            	
				            // commit writes synchronously, so the values are stored before the
				            // callback returns.
				            editor.commit();
						}
						else if (message != null && message.length() > 0) {
						    	// A failure with a null or empty message shows nothing; code -100
						    	// gets a Cancel/OK dialog whose buttons both finish the activity,
						    	// OK also opening the market details page for the app's package,
						    	// while any other code gets a plain message dialog.
						    	if(code.intValue()!=-100){
									CustomDialog.show(
											AndroidReferenceSolutionActivity.getContext(),
											"",
											message);
								} else {
									CustomDialog.showTwoButton(getActivity(), 
											message, 
											getString(R.string.cancel), 
											getString(R.string.ok), 
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													getActivity().finish();
												}
											},
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													getActivity().finish();
													
													final String appPackageName = "com.cisco.android.megacable";
												    String url = "market://details?id=" + appPackageName;
												    Intent intent = new Intent(Intent.ACTION_VIEW);
												    intent.setData(Uri.parse(url));
												    startActivity(intent);
												}
											});
								}
						    }
						
						// Reached on both paths; on success the dialog may already have been
						// dismissed above, and the same catch covers a second dismiss.
						if (SignInFragment.this.getView() != null)
						{
							try
							{
								progressDialog.dismiss();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				});
	}
	
	/**
	 * Opens ForgotPasswordFragment only if none is tagged forgot_password: below the large size
	 * class it is added to fragment_container on the back stack after popping the top entry,
	 * otherwise it is shown as a dialog; this dialog is then dismissed.
	 */
	private void forgotPassword()
	{
		FragmentManager fm = this.getActivity().getSupportFragmentManager();
	    Fragment prev = fm.findFragmentByTag("forgot_password");

        if (prev == null)
        {
	        FragmentTransaction ft = fm.beginTransaction();
	
	        DialogFragment newFragment = new ForgotPasswordFragment();

	        if ((SignInFragment.this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE)
			{
	        	fm.popBackStack();
	        	ft.add(R.id.fragment_container, newFragment, "forgot_password");
	  			ft.addToBackStack(null);
	  			ft.commit();
			}
			else
			{
				newFragment.show(ft, "forgot_password");
				this.dismiss();		        
		    }
        }
        this.dismiss();
	}
	
	/**
	 * Same flow as forgotPassword, for RegisterFragment under the tag register.
	 */
	private void register()
	{
		FragmentManager fm = this.getActivity().getSupportFragmentManager();
	    Fragment prev = fm.findFragmentByTag("register");

        if (prev == null)
        {
	        FragmentTransaction ft = fm.beginTransaction();
	
	        DialogFragment newFragment = new RegisterFragment();

	        if ((SignInFragment.this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE)
			{
	        	fm.popBackStack();
	        	ft.add(R.id.fragment_container, newFragment, "register");
	  			ft.addToBackStack(null);
	  			ft.commit();
			}
			else
			{
				newFragment.show(ft, "register");
				this.dismiss();		        
		    }
        }
        this.dismiss();
	}
}
