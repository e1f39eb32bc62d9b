/*
 * Hosts the main screen, which swaps content fragments (on demand, live TV, vault, wish list,
 * settings, search, sign-in, product details) in one container. On API 11+ action bar tabs drive
 * the swaps; otherwise a top bar fragment does. onCreate reads a VIEW intent's sku, sessionid and
 * view parameters, sets the session on the shared RemoteInterface, may log in with stored
 * credentials, builds the tabs and picks the first screen; launchPendingProductDetails later opens
 * the product named by that intent. Static fields such as _currentFragment, _intent, weblaunch and
 * the tab flags outlive recreation and are shared by all instances. The activity observes
 * RemoteInterface and refreshes the sign-in menu title on every notification until onDestroy
 * unregisters it.
 */
package com.cisco.android.megacable;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.android.reference.data.DefaultRemoteInterfaceDelegate;
import com.cisco.android.reference.data.ImageDownloader;
import com.cisco.android.reference.data.LocationFinder;
import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.fragment.LiveTVFragment;
import com.cisco.android.reference.fragment.MyVaultFragment;
import com.cisco.android.reference.fragment.MyWishListFragment;
import com.cisco.android.reference.fragment.ProductDetailsFragment;
import com.cisco.android.reference.fragment.SearchFragment;
import com.cisco.android.reference.fragment.SettingsFragment;
import com.cisco.android.reference.fragment.SignInFragment;
import com.cisco.android.reference.fragment.TopBarFragment;
import com.cisco.android.reference.fragment.VODFragment;
import com.cisco.android.reference.helper.CenteredProgressDialog;
import com.cisco.android.reference.helper.CustomDialog;
import com.cisco.android.reference.helper.Encryption;
import com.cisco.android.reference.model.Category;
import com.cisco.android.reference.model.Product;
import com.cisco.android.reference.model.Version;

import java.lang.reflect.Field;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidReferenceSolutionActivity extends FragmentActivity implements Observer
{

	/**
	 * Keys in the activity's private preferences: read at startup for auto-login, with
	 * LOGGED_IN_KEY written false after a successful logout.
	 */
	public static final String LOGGED_IN_KEY = "logged_in";
	public static final String USERNAME_KEY = "username";
	public static final String PASSWORD_KEY = "password";
	/**
	 * Passed as the seed to Encryption.decrypt together with the stored password.
	 */
	public static final String CRYPT_SEED = "CRYPT_SEED_PLACEHOLDER";

	/**
	 * Checked on every user interaction; while true, outstanding toasts are cancelled through
	 * RemoteInterface.
	 */
	public static boolean _toastsOutstanding = false;
	/**
	 * Launch intent kept between onCreate and launchPendingProductDetails; set to null once
	 * consumed, or at once when its action is not VIEW.
	 */
	private static Intent _intent;
	/**
	 * Blocks signInClicked from opening a second sign-in; cleared by the back key or
	 * setSignInProgress(false).
	 */
	private static boolean _signInInProgress = false;
	/**
	 * Most recent instance, returned by getContext; assigned only on the onCreate path that does
	 * not finish.
	 */
	private static AndroidReferenceSolutionActivity _singleton;
	private TopBarFragment _topBarFragment;
	private MenuItem _signInMenuItem;

	// tab visibility settings
	private static boolean _showOnDemand = true;
	/**
	 * These flags decide which action bar tabs are added and what the top bar shows. With the
	 * defaults the tab order is On Demand 0, FVOD 1, Live TV 2, My Vault 3, Settings 4, and
	 * vodClicked and liveTVClicked select indices 0 and 2.
	 */
	private static boolean _showLiveTV = true;
	private static boolean _showFVOD = true;
	private static boolean _showTVOD = false;
	private static boolean _showMyVault = true;
	private static boolean _showMyWishlist = false;
	/**
	 * Honoured only by the top bar; the action bar Settings tab is added regardless of this flag.
	 */
	private static boolean _showSettingsScreen = true;

	public static boolean _signInForGEO = false;
	
	public static final Integer ALERT_DIALOG = 0;
	public static final Integer ALERT_DIALOG_CLOSE_APP_ONOK = 1;
	public static String ALERT_MESSAGE = "Unknown";
	public static String ALERT_BUTTON = "Ok";
	public static String ALERT_TITLE = " ";

	/**
	 * 0 until a web launch has been routed to its first screen, then 1. It is reset to 0 on back
	 * navigation and on a fresh VIEW launch, and onCreate reads the sku and routes by view only
	 * while it is 0.
	 */
	private static int weblaunch = 0;
	/**
	 * True only for a VIEW launch with no saved state, so a recreated activity does not read the
	 * sku again.
	 */
	private static boolean product_launch = false;


	/**
	 * The flag makes pending callbacks in launchPendingProductDetails do nothing; removing the
	 * observer stops the shared RemoteInterface from notifying this finished instance.
	 */
	protected void onDestroy()
	{
		activityDestroyed = true;
		RemoteInterface.getDefaultInterface().deleteObserver(this);
		super.onDestroy();
	}

	/**
	 * Below API 11, forgetting the current fragment when the user leaves makes the next onCreate
	 * route to a first screen instead of reattaching the old one.
	 */
	protected void onUserLeaveHint()
	{
		if(Build.VERSION.SDK_INT < 11)
			_currentFragment = null;
	}

	public void onUserInteraction()
	{
		if(_toastsOutstanding)
			RemoteInterface.cancelOutstandingToasts();
		super.onUserInteraction();
	}

	/**
	 * For ALERT_DIALOG_CLOSE_APP_ONOK no dialog is built: sign-in is opened instead and null
	 * returned. Other ids fall through to the default handling.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		if(id == ALERT_DIALOG_CLOSE_APP_ONOK) 
		{
			_signInForGEO=true;
			signInClicked(null);
		}
		else
		{
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
	}

	public static Context getContext()
	{
		return _singleton;
	}

	public static void setSignInProgress(boolean mode)
	{
		_signInInProgress = mode;
	}

	/**
	 * Diagonal in inches, from pixel size divided by physical dpi. Example: 720×1280 at 320 dpi on
	 * both axes gives 2.25² + 4.0² = 21.06, square root about 4.59, so onCreate picks
	 * "smartphone"; anything above 6.0 gives "tablet".
	 */
	double getScreenInches()
	{
		double myscrinches = 0;
		String model = Build.ID;
		Log.d("hai",model);
		Display display = getWindowManager().getDefaultDisplay();

		int RealWidth = display.getWidth();
		int RealHeight = display.getHeight();
		Log.d("hai",""+RealWidth);
		Log.d("hai",""+RealHeight);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// An int divided by the float dpi is float division, so fractional inches are kept.
		double x = Math.pow(RealWidth/metrics.xdpi,2);
		double y = Math.pow(RealHeight/metrics.ydpi,2);

		myscrinches = Math.sqrt(x+y);        
		Log.d("hai","Screen inches : " + myscrinches);
		return myscrinches;

	}

	/**
	 * Only URIs longer than 16 characters that contain the checked marker text but no "//"
	 * anywhere are changed. For those, "//" is inserted after the first 14 characters (indices
	 * 0–13 kept, then "//", then the rest from index 14), so the hierarchical form lets
	 * getQueryParameter read the query; all other URIs are returned unchanged.
	 */
	private Uri addBackSlash(Uri inuri) {

		String inuristr, outuristr;
		Uri  outuri;

		outuri = inuri;
		inuristr = inuri.toString();

		if(inuristr != null && inuristr.length() > 16 && inuristr.contains("megacableplay")) 
		{
			if(!inuristr.contains("//")){
				outuristr = inuristr.substring(0, 14) + "//" + inuristr.substring(14);
				outuri = Uri.parse(outuristr);
			}
		}

		return outuri;
	}

	/**
	 * Second stage of a VIEW launch, using _intent and SkuId captured in onCreate. It tries the
	 * URI's session, checks the app version, validates the session through getAccountId, then
	 * opens ProductDetailsFragment for a non-empty sku. Every exception is swallowed, and it does
	 * nothing once _intent is null.
	 */
	public void launchPendingProductDetails()
	{    
		try
		{
			if(_intent != null)
				if(_intent.getAction().compareToIgnoreCase("android.intent.action.VIEW") == 0)
				{
					Uri uri = _intent.getData();

					uri = addBackSlash(uri);


					// Saved so the old session can be put back if the URI's session turns out to
					// be invalid.
					final String previousSessionID = RemoteInterface.getDefaultInterface().getSessionId();

					// Captures SkuId now; the field is cleared later, and the callback uses this
					// copy.
					final String sku = SkuId;
					final String sessionid = uri.getQueryParameter("sessionid");
					final AndroidReferenceSolutionActivity activity = this;


					if(sessionid!=null)
					{
						// Set before the version check so the later getAccountId call validates
						// the URI's session.
						RemoteInterface.getDefaultInterface().setSessionId(sessionid);
					}

					RemoteInterface.getDefaultInterface().getCurrentVersion(new RemoteInterface.CompletionHandler<Version>() {
						@Override
						public void onCompletion(Version version) {
							// A null version counts as outdated. Both dialog buttons finish the
							// activity, and the second also opens the store listing.
							if(version == null || RemoteInterface.FVERSION < version.getVersion() ){

								CustomDialog.showTwoButton(activity, activity.getString(R.string.upgrade_message), activity.getString(R.string.cancel),  activity.getString(R.string.ok), new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										activity.finish();
									}
								}, new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										activity.finish();

										String url = "market://details?id=com.cisco.android.megacable";
										Intent inn = new Intent(Intent.ACTION_VIEW);
										inn.setData(Uri.parse(url));
										startActivity(inn);

									}
								});
							}
							else
							{
								RemoteInterface.getDefaultInterface().getAccountId(new RemoteInterface.LoginCompletionHandler<Boolean,String,Number>() {
									@Override
									public void onCompletion(Boolean t, String x, Number c) {

										// The callback can arrive after onDestroy; this check
										// keeps fragment work off a destroyed activity.
										if(!activity.activityDestroyed){
											try{
												// On a valid account the URI's session is kept.
												// Otherwise the previous session is restored, which
												// may be null.
												if(t)
												{
													if(sessionid!=null)
													{
														RemoteInterface.getDefaultInterface().setSessionId(sessionid);
													}
												}
												else
												{
													RemoteInterface.getDefaultInterface().setSessionId(previousSessionID);
												}
												activity.updateSignInText();

												if(sku != null && !sku.isEmpty()){

													Log.d("sku",sku);
						
													// The product carries only its sku, populated from a
													// one-field JSON object; JSON errors are printed and
													// ignored.
													Product product = new Product();
													JSONObject obj = new JSONObject();
													try {
														obj.put("sku", sku);
													} catch (JSONException e1) {
														e1.printStackTrace();
													}
													try {
														product.populateWithJSONObject(obj);
													} catch (JSONException e) {
														e.printStackTrace();
													}
													_launchedFromOutsideSource = true;
						
													FragmentTransaction tr=getSupportFragmentManager().beginTransaction();
													Fragment f = new ProductDetailsFragment(product);
						
													tr.add(R.id.fragment_container, f);
													tr.addToBackStack(null);
						
													// commitAllowingStateLoss because this network
													// callback can run after onSaveInstanceState, where
													// a plain commit throws IllegalStateException.
													tr.commitAllowingStateLoss();
						
													// Clearing both makes the launch one-shot, so later
													// calls do nothing.
													SkuId = null;
													_intent = null;
												}
												else
												{
													_intent = null;
												}
											}catch(Exception e){

											}
										}
									}
								});
							}
						}
					});

				}
		}catch(Exception e){

		}
	}

	/**
	 * Set in onDestroy and read by asynchronous callbacks before they touch fragments.
	 */
	public boolean activityDestroyed = false;

	/**
	 * Reset to false in every onCreate and set true when product details are opened from an
	 * intent.
	 */
	public boolean _launchedFromOutsideSource = false;

	
	private String Session_Id;
	/**
	 * Filled only on a fresh VIEW launch while weblaunch is 0; cleared once product details are
	 * shown.
	 */
	private String SkuId;
	private String viewid;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Device type is sent to RemoteInterface before any request is made, using the 6-inch
		// threshold from getScreenInches.
		double mysinches = getScreenInches();
		if(mysinches > 6.0){
			RemoteInterface.getDefaultInterface().setDeviceType("tablet");
		}else {
			RemoteInterface.getDefaultInterface().setDeviceType("smartphone");
		}

		// Any non-VIEW intent, such as a normal launcher start, is set to null so
		// launchPendingProductDetails does nothing.
		_intent = this.getIntent();
		boolean isValidWebLaunch = false;
		_launchedFromOutsideSource = false;

		try{
			if(_intent != null)
				if(_intent.getAction().compareToIgnoreCase("android.intent.action.VIEW") == 0)
				{
					isValidWebLaunch = true;
					_currentFragment = null;
					product_launch = false;

					// No saved state means a fresh link launch, so routing state restarts. On
					// recreation, product_launch stays false and the sku is not reread.
					if(savedInstanceState == null){
						weblaunch = 0;
						product_launch = true;
					}

					Uri uri = _intent.getData();

					uri = addBackSlash(uri);

					if(weblaunch == 0 && product_launch) {
						SkuId = uri.getQueryParameter("sku");
					}

					String sessionid = uri.getQueryParameter("sessionid");
					Session_Id = sessionid;
					// view chooses the first screen further down; "EPG" means Live TV.
					viewid = uri.getQueryParameter("view");		
					
					if(sessionid!=null)
					{
						RemoteInterface.getDefaultInterface().setSessionId(sessionid);
					}
				}else
					_intent=null;
		}catch(Exception e){

		}

		// A non-root instance that was not started by a VIEW link closes immediately. Everything
		// below is skipped, including assigning _singleton and registering as an observer.
		if(!isTaskRoot()&& !isValidWebLaunch)
			finish();
		else
		{
			// After every back-stack change, _currentFragment follows what is in the container.
			// While swapFragment pops with _bHideNextFragment set, the fragment uncovered by that
			// pop is hidden at once, and the flag is cleared first so one hide happens per pop.
			getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
			{
				public void onBackStackChanged()
				{
					_currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
					if(_bHideNextFragment)
					{
						_bHideNextFragment = false;
						hideFragment(_currentFragment);
					}
				}
			});

			RemoteInterface.getDefaultInterface().shownError = false;
			RemoteInterface.getDefaultInterface().errorAck = false;

			// The size and long-screen checks below only log; layout choice is left to resources.
			final int screenSize = this.getResources().getConfiguration().screenLayout &          
					Configuration.SCREENLAYOUT_SIZE_MASK; 

			switch(screenSize) {        
			case Configuration.SCREENLAYOUT_SIZE_LARGE:            

				Log.d("Info","Screen size is Large");

				break;        
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:            

				Log.d("Info","Screen size is Normal");

				break;        
			case Configuration.SCREENLAYOUT_SIZE_SMALL:            

				Log.d("Info","Screen size is Small");

				break;        
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:   

				Log.d("Info","Screen size is xLarge");

				break;        
			}     
			if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_YES) == Configuration.SCREENLAYOUT_LONG_YES) {

				Log.d("Info","Screen size is Long");

			}

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int screenHeightInPixels = metrics.heightPixels;
			int screenWidthInPixels = metrics.widthPixels;
			int screenDensity = metrics.densityDpi;
			float scaleFactor = metrics.density;
			float scaledFactor = metrics.scaledDensity;
			float x_dpi = metrics.xdpi;
			float y_dpi = metrics.ydpi;

			Log.d("Info","Screen W x H pixels: "+screenWidthInPixels+" x "+screenHeightInPixels);
			Log.d("Info","Screen X x Y dpi: "+x_dpi+" x "+y_dpi);
			Log.d("Info","density = "+scaleFactor +"  scaledDensity = "+scaledFactor +"  densityDpi = "+screenDensity);


			try {
				super.setTheme(R.style.MegaCableTheme);

			} catch (Exception e) {
				e.printStackTrace();
			}
			_singleton = this;

			LocationFinder.getLocation(this);

			RemoteInterface rf = RemoteInterface.getDefaultInterface();

			// Delegate bound to this instance; onResume installs a fresh one each time.
			rf.setDelegate(new DefaultRemoteInterfaceDelegate(this));

			//Trying to get the FVOD category id on App launch
			rf.getFVODCategory(new RemoteInterface.CompletionHandler<Category>() {
				@Override
				public void onCompletion(Category t) {
				}
			});


			//Trying to get the TVOD category id on App launch
			rf.getTVODCategory(new RemoteInterface.CompletionHandler<Category>() {
				@Override
				public void onCompletion(Category t) {
				}
			});


			String username = null;
			String password = null;

			// Auto-login path, used only when the shared interface is not already logged in.
			if(!rf.isLoggedIn())
			{
				username = getPreferences(MODE_PRIVATE).getString(USERNAME_KEY, null);
				try {
					Encryption encryption = new Encryption();
					// Any exception from decryption leaves password null, which skips auto-login.
					password = encryption.decrypt(CRYPT_SEED, getPreferences(MODE_PRIVATE).getString(PASSWORD_KEY, null));
				} catch (Exception e) {
					password = null;
				}

				boolean isLoggedIn = getPreferences(MODE_PRIVATE).getBoolean(LOGGED_IN_KEY, false);
				// Needs all three stored values and no web launch, since a web launch brings its
				// own session in the URI.
				if(username != null && password != null && isLoggedIn && !isValidWebLaunch)
				{
					
					final CenteredProgressDialog progressDialog = CenteredProgressDialog.show(this);
				
					rf.loginWithUsername(this, username, password, new RemoteInterface.LoginCompletionHandler<Boolean, String, Number>()
					{
						@Override
						public void onCompletion(Boolean t, String messaget, Number code) {
							
							try
							{
								// Dismissal is guarded and its exceptions printed, because the
								// login can complete after the dialog's window is gone.
								if(progressDialog.getWindow()!=null && progressDialog.getWindow().getWindowManager() != null)
								{
									progressDialog.dismiss();
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							 
							if (t == false) {
								if (messaget != null && messaget.length() > 0) {
									// A failure with a message and code -100 shows the same
									// two-button prompt as the version check, with the server
									// message. Other failures show nothing here.
									if (code.intValue() == -100) {
										final AndroidReferenceSolutionActivity activity = AndroidReferenceSolutionActivity.this;
										CustomDialog.showTwoButton(activity, messaget, activity.getString(R.string.cancel), activity.getString(R.string.ok), new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												activity.finish();
											}
										}, new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												activity.finish();

												String url = "market://details?id=com.cisco.android.megacable";
												Intent inn = new Intent(Intent.ACTION_VIEW);
												inn.setData(Uri.parse(url));
												startActivity(inn);

											}
										});

									}
								}
							}

						}
						
						
					});
				}

			}



			// Below API 11 there is no action bar, so no automatic swap happens and the count is
			// 0. On 11+, adding the first tab in tab mode selects it and fires onTabSelected, so a
			// count of 1 swallows that swap.
			if(Build.VERSION.SDK_INT < 11)
			{
				_ignoreSwapCount = 0;
				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
				this.setContentView(R.layout.main);
			}
			else
			{
				_ignoreSwapCount = 1;
				this.setContentView(R.layout.main);

				ActionBar bar = getActionBar();

				try
				{
					bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
					bar.setHomeButtonEnabled(true);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				bar.setDisplayShowTitleEnabled(false);

				// Opaque dark-grey gradient, top to bottom, used as the action bar background.
				int colors[] = {0xFF475153,0xFF32373B};
				GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
				ColorDrawable color = new ColorDrawable(Color.parseColor("#181818"));
				bar.setBackgroundDrawable(gradient);
				bar.setTitle(".");
				bar.setTitle("");

				bar.setDisplayShowTitleEnabled(true);
				bar.setDisplayShowTitleEnabled(false);

				ActionBar.Tab tab = bar.newTab()
						.setIcon(R.drawable.vod_icon)
						.setText(R.string.vod)
						.setTabListener(new ActionBar.TabListener()
						{
							@Override
							public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
							{
								vodClicked(null);
							}

							@Override
							public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
							{
							}

							@Override
							public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
							{
							}
						});
				// The On Demand tab is always built but only added when its flag is set.
				if(_showOnDemand)
				{
					bar.addTab(tab);
				}


				if(_showFVOD){
					tab = bar.newTab()
							.setIcon(R.drawable.vod_icon)
							.setText(R.string.fvod)
							.setTabListener(new ActionBar.TabListener()
							{
								@Override
								public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
								{
									fvodClicked(null);
								}

								@Override
								public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
								{
								}

								@Override
								public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
								{
								}
							});
					bar.addTab(tab);

				}

				if(_showTVOD){
					tab = bar.newTab()
							.setIcon(R.drawable.vod_icon)
							.setText(R.string.tvod)
							.setTabListener(new ActionBar.TabListener()
							{
								@Override
								public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
								{
									tvodClicked(null);
								}

								@Override
								public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
								{
								}

								@Override
								public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
								{
								}
							});
					bar.addTab(tab);
				}

				if(_showLiveTV){
					tab = bar.newTab()
							.setIcon(R.drawable.livetv_icon)
							.setText(R.string.livetv)
							.setTabListener(new ActionBar.TabListener()
							{
								@Override
								public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
								{
									liveTVClicked(null);
								}

								@Override
								public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
								{
								}

								@Override
								public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
								{
								}
							});
					bar.addTab(tab);
				}

				if(_showMyVault){
					tab = bar.newTab()
							.setIcon(R.drawable.myvault_icon2)
							.setText(R.string.myvault)
							.setTabListener(new ActionBar.TabListener()
							{
								@Override
								public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
								{
									myVaultClicked(null);
								}

								@Override
								public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
								{
								}

								@Override
								public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
								{
								}
							});
					bar.addTab(tab);
				}

				if(_showMyWishlist){
					tab = bar.newTab()
							.setIcon(R.drawable.myvault_icon2)
							.setText(R.string.mywishlist)
							.setTabListener(new ActionBar.TabListener()
							{
								@Override
								public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
								{
									myWishListClicked(null);
								}

								@Override
								public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
								{
								}

								@Override
								public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft)
								{
								}
							});
					bar.addTab(tab);
				}

				tab = bar.newTab()
						.setIcon(R.drawable.settings_icon)
						.setText(R.string.settings)
						.setTabListener(new ActionBar.TabListener()
						{
							@Override
							public void onTabSelected(ActionBar.Tab tab,
									android.app.FragmentTransaction ft)
							{
								settingsClicked(null);
							}

							@Override
							public void onTabUnselected(ActionBar.Tab tab,
									android.app.FragmentTransaction ft)
							{
							}

							@Override
							public void onTabReselected(ActionBar.Tab tab,
									android.app.FragmentTransaction ft)
							{
							}
						});
				bar.addTab(tab);

				// Selecting a saved non-zero tab fires onTabSelected again, so the count is raised
				// to swallow that swap too. Example: tabState 2 gives a count of 2, one used by
				// the first-tab add and one by this selection.
				if(savedInstanceState != null)
				{
					if(savedInstanceState.getInt("tabState") > 0)
					{
						_ignoreSwapCount++;
						bar.setSelectedNavigationItem(savedInstanceState.getInt("tabState"));
					}
				}
			}

			FragmentManager fm = getSupportFragmentManager();
			// Only some layouts contain the top bar. When it is absent, navigation goes through
			// the action bar alone.
			_topBarFragment = (TopBarFragment)fm.findFragmentById(R.id.top_bar_fragment);
			if(_topBarFragment != null)
			{
				_topBarFragment.setTabVisibility(TopBarFragment.State.VOD, _showOnDemand);
				_topBarFragment.setTabVisibility(TopBarFragment.State.LiveTV, _showLiveTV);
				_topBarFragment.setTabVisibility(TopBarFragment.State.FVOD, _showFVOD);
				_topBarFragment.setTabVisibility(TopBarFragment.State.TVOD, _showTVOD);
				_topBarFragment.setTabVisibility(TopBarFragment.State.MyVault, _showMyVault);
				_topBarFragment.setTabVisibility(TopBarFragment.State.MyWishList, _showMyWishlist);
				_topBarFragment.setTabVisibility(TopBarFragment.State.Settings, _showSettingsScreen);
			}
			updateSignInText();
			// Because _currentFragment is static, a fragment can survive from an earlier instance;
			// null means a first screen must be chosen.
			if(_currentFragment == null)
			{
				if(!isValidWebLaunch)
				{
					vodClicked(null);		
				}
				else
				{  /*redirecting to respective view (livetv/guide/vod) if 'view' url is having in the Product link*/
					// view=EPG (any case) opens Live TV and drops the intent so no product page
					// follows; any other value opens On Demand. weblaunch becomes 1 so later
					// creations skip this routing.
					if(viewid != null && weblaunch == 0){ 
						weblaunch = 1;
						if(viewid.equalsIgnoreCase("EPG"))
						{
							_intent=null;
							liveTVClicked(null);
						}
						else
						{
							vodClicked(null);
						}
					}else{
						// A link with a sku but no view still marks the launch as routed before
						// showing On Demand.
						if(viewid==null && SkuId!=null && weblaunch == 0){
							weblaunch = 1;
						}
						vodClicked(null);
					}
				}
			}
			else
			{
				// Reattaches the surviving fragment instead of creating a new first screen.
				FragmentTransaction ft = fm.beginTransaction();
				ft.attach(_currentFragment);
				ft.commit();
			}

			// Registered last; onDestroy removes it.
			RemoteInterface.getDefaultInterface().addObserver(this);
		}
	}

	@Override
	protected void onResume()
	{
		// If a session exists it is verified: a rejected one is set to null. The menu title is
		// then refreshed either way.
		RemoteInterface.getDefaultInterface().setDelegate(new DefaultRemoteInterfaceDelegate(this));
		if(RemoteInterface.getDefaultInterface().getSessionId() != null && RemoteInterface.getDefaultInterface().getSessionId().length() > 0)
		{
			final AndroidReferenceSolutionActivity activity = this;
			RemoteInterface.getDefaultInterface().getAccountId(new RemoteInterface.LoginCompletionHandler<Boolean,String,Number>() {
				@Override
				public void onCompletion(Boolean t, String x, Number c) {
					if(!t)
					{
						RemoteInterface.getDefaultInterface().setSessionId(null);
					}
					activity.updateSignInText();
				}
			});

		}
		super.onResume();
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs)
	{
		return super.onCreateView(name, context, attrs);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
		// Saved after super so onCreate can restore the selected tab; position 0 is never restored
		// because it is the default.
		if(Build.VERSION.SDK_INT >= 11)
		{
			outState.putInt("tabState", this.getActionBar().getSelectedTab().getPosition());
		}
	}

	/**
	 * Writes the static field, so the value is shared with every instance and with the back-stack
	 * listener.
	 */
	public void setCurrentFragment(Fragment fragment)
	{
		_currentFragment = fragment;
	}

	/**
	 * Fragment currently shown in the container. Navigation methods detach it before showing
	 * another, and the back-stack listener reassigns it.
	 */
	private static Fragment _currentFragment = null;
	/**
	 * True only during each popBackStackImmediate in swapFragment.
	 */
	private boolean _bHideNextFragment = false;
	/**
	 * Number of upcoming swapFragment calls to ignore; each ignored call decrements it.
	 */
	private int _ignoreSwapCount;
	

	private class SearchViewExt extends SearchView {

		private AutoCompleteTextView mQueryTextView;

		public SearchViewExt(Context context) {
			super(context);
			mQueryTextView.setBackgroundColor(Color.WHITE);
		}

		public SearchViewExt(Context context, AttributeSet attrs) {
			super(context, attrs);
			mQueryTextView.setBackgroundColor(Color.WHITE);
		}

	}

	/**
	 * Depth-first walk of the view tree. Within a group it stops at the first
	 * AutoCompleteTextView, recolours its background and text, and points its cursor at
	 * R.drawable.cursor.
	 */
	private void changeViewColor(ViewGroup viewGroup) {

		View view;

		for(int i = 0; i < viewGroup.getChildCount(); i++){

			view = viewGroup.getChildAt(i);
			if(view instanceof AutoCompleteTextView){

				view.setBackgroundColor(getResources().getColor(R.color.color3)); //search field box background			
				((AutoCompleteTextView) view).setTextColor(Color.BLACK); //search field text color
				try {
					// Reflection on TextView's private cursor-drawable field. If the field is
					// missing or inaccessible, the exception is ignored and the default cursor
					// stays.
					Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
					mCursorDrawableRes.setAccessible(true);
					mCursorDrawableRes.set(view, R.drawable.cursor);
				}catch (Exception ignored) {}

				break;

			}else if(view instanceof ViewGroup){
				changeViewColor((ViewGroup) view);                
			}
		}        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		// The search action view is set up only on API 11+; older devices reach search through
		// searchClicked.
		if(Build.VERSION.SDK_INT >= 11){

			MenuItem item = menu.findItem(R.id.menu_search);
			final SearchView searchView = (SearchView)item.getActionView();

			// for changing the search view cursor colour
			searchView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

				@Override
				public void onLayoutChange(View arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {
					// Runs on every layout pass of the search view, so the styling is reapplied
					// each time.
					changeViewColor(searchView);
				}
			});

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

				@Override
				public boolean onQueryTextSubmit(String query) {

					// Submission goes through the same searchWithTerm path as the older search
					// bar, then the keyboard is hidden; true marks the submit as handled.
					searchWithTerm(query);
					
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					   imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}

			});
		}

		// Kept so updateSignInText can retitle it. It is null until the menu exists, which is why
		// updateSignInText checks for null.
		_signInMenuItem = menu.findItem(R.id.sign_in); 
		updateSignInText();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home pops one back-stack entry and turns off the up arrow when that entry was the last.
		// With an empty stack it selects the first tab. Every item reports handled.
		switch (item.getItemId())
		{
		case R.id.sign_in:
			signInClicked(null);
			break;
		case android.R.id.home:

			FragmentManager fm = getSupportFragmentManager();
			if(fm.getBackStackEntryCount() > 0)
			{

				if(fm.getBackStackEntryCount() == 1)
				{
					getActionBar().setDisplayHomeAsUpEnabled(false);
				}
				fm.popBackStack();
			}
			else
			{
				getActionBar().setSelectedNavigationItem(0);
			}
			break;
		}

		return true;
	}

	/**
	 * Observer callback from RemoteInterface; any notification just refreshes the sign-in title.
	 */
	@Override
	public void update(Observable obj, Object arg)
	{
		Log.d("#observer#","arg = " + arg);
		updateSignInText();
	}

	/**
	 * Sets the menu title from the current login state; a no-op before the menu is created.
	 */
	private void updateSignInText()
	{
		if(RemoteInterface.getDefaultInterface().isLoggedIn())
		{
			if(_signInMenuItem != null)
				_signInMenuItem.setTitle(R.string.logout);
		}
		else
		{
			if(_signInMenuItem != null)
				_signInMenuItem.setTitle(R.string.sign_in_sign_up);
		}

	}

	/**
	 * With the top bar, only its state changes. Otherwise action bar tab 0 is selected, matching
	 * the default tab order.
	 */
	public void vodClicked(View view)
	{
		if(_topBarFragment != null)
		{
			_topBarFragment.setState(TopBarFragment.State.VOD);
		}
		else
		{
			if(getActionBar() != null)
				getActionBar().setSelectedNavigationItem(0);
		}
		swapFragment(VODFragment.class, "vod");
	}

	public void fvodClicked(View view)
	{
		if(_topBarFragment != null)
		{
			_topBarFragment.setState(TopBarFragment.State.FVOD);
		}
		// "vod", "fvod" and "tvod" are separate VODFragment instances, each cached under its own
		// tag.
		swapFragment(VODFragment.class, "fvod");
	}

	public void tvodClicked(View view)
	{
		if(_topBarFragment != null)
		{
			_topBarFragment.setState(TopBarFragment.State.TVOD);
		}
		swapFragment(VODFragment.class, "tvod");
	}

	public void liveTVClicked(View view)
	{
		if(_topBarFragment != null)
		{
			_topBarFragment.setState(TopBarFragment.State.LiveTV);
		}
		else
		{
			// Index 2 is Live TV only under the default tab flags; changing the flags shifts it.
			if(getActionBar() != null)
				getActionBar().setSelectedNavigationItem(2);
		}
		swapFragment(LiveTVFragment.class, "livetv");
	}

	public void myVaultClicked(View view)
	{
		if(_topBarFragment != null)
		{
			_topBarFragment.setState(TopBarFragment.State.MyVault);
		}
		swapFragment(MyVaultFragment.class, "myvault");
	}

	public void myWishListClicked(View view)
	{
		if(_topBarFragment != null)
		{
			_topBarFragment.setState(TopBarFragment.State.MyWishList);
		}
		swapFragment(MyWishListFragment.class, "mywishlist");
	}

	/**
	 * With the top bar, settings is pushed as a back-stack entry, detaching the current fragment,
	 * instead of going through swapFragment. Without it, the normal swap clears the back stack.
	 */
	public void settingsClicked(View view)
	{
		if(_topBarFragment != null) {
			_topBarFragment.setState(TopBarFragment.State.Settings);
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();

			if(_currentFragment != null)
			{
				transaction.detach(_currentFragment);
			}
			_currentFragment = manager.findFragmentByTag("settings");
			if(_currentFragment == null)
			{
				_currentFragment = new SettingsFragment();
				transaction.add(R.id.fragment_container, _currentFragment, "settings");
				transaction.addToBackStack(null);
				transaction.commit();
			}
			else
			{
				transaction.attach(_currentFragment);
				transaction.commit();
			}
		} else {
			swapFragment(SettingsFragment.class, "settings");
		}
	}

	public void setIsSearching(boolean isSearching)
	{
		if(_topBarFragment != null)
		{
			_topBarFragment.setIsSearching(isSearching);
		}
	}

	/**
	 * Opens an empty search, then wires the first child of search_bar so an Enter key-down runs
	 * the search and hides the keyboard. It then focuses that field and shows the keyboard.
	 */
	public void searchClicked(View view)
	{
		if(_topBarFragment != null)
		{
			_topBarFragment.setIsSearching(true);
		}

		searchWithTerm(null);
		FrameLayout layout = (FrameLayout)this.findViewById(R.id.search_bar);
		if(layout != null)
		{
			final TextView textView = (TextView)layout.getChildAt(0);
			textView.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (((event.getAction() == KeyEvent.ACTION_DOWN) &&  (keyCode == KeyEvent.KEYCODE_ENTER))) {
						searchWithTerm(textView.getText().toString());  
						
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						   imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
						return true;
					}
					return false;
				}
			});
			textView.requestFocus();
			InputMethodManager imgr = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imgr.showSoftInput(textView, 0);
		}
	}

	/**
	 * A non-search current fragment is detached and one fragment tagged "search" is reused. A new
	 * one is created, with a back-stack entry, when none exists or the cached one is hidden or
	 * detached. A non-null term is then passed to it through setSearchTerm.
	 */
	public void searchWithTerm(String term)
	{
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		if(_currentFragment != null && !(_currentFragment instanceof SearchFragment))
		{
			transaction.detach(_currentFragment);
		}

		_currentFragment = manager.findFragmentByTag("search");
		if(_currentFragment == null)
		{
			_currentFragment = new SearchFragment(term);
			transaction.add(R.id.fragment_container, _currentFragment, "search");
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else
		{
			// A cached search fragment that is not on screen is replaced, not reattached, so it
			// starts from the new term. Exceptions are logged only.
			if(!_currentFragment.isVisible() || _currentFragment.isDetached())
			{

				try {
					transaction.remove(_currentFragment);
					_currentFragment = new SearchFragment(term);
					transaction.add(R.id.fragment_container, _currentFragment, "search");
					transaction.show(_currentFragment);
					transaction.addToBackStack(null);
					transaction.commit();
				} catch (Exception e) {

					if(e != null)
						Log.d("exception", e.getMessage());
				}

			}
			else {
				Log.d("#SEARCH#","no match");
			}
			if(term != null)
			{
				Log.d("#SEARCH#","term was null");
				((SearchFragment)_currentFragment).setSearchTerm(term);
			}
			else {
				Log.d("#SEARCH#","term was null");
			}
		}

	}

	/**
	 * Commits asynchronously; any exception is logged and the fragment keeps its state.
	 */
	private void hideFragment(Fragment fragment) {

		try {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.hide(fragment); 
			transaction.commit();
		}catch(Exception e){
			Log.d("exception","exception");
		}
	}

	private void showFragment(Fragment fragment) {

		try {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.show(fragment); 
			transaction.commit();
		}catch(Exception e){
			Log.d("exception","exception");
		}
	}

	/**
	 * Performs the tab swap. It hides the container and current fragment, pops the whole back
	 * stack, detaches the current fragment, then attaches the one cached under the tag or creates
	 * it. Calls are skipped while _ignoreSwapCount is positive.
	 */
	private void swapFragment(Class<? extends Fragment> fragmentClass, String tag)
	{
		if(_ignoreSwapCount <= 0)
		{
			FragmentManager manager = getSupportFragmentManager();
			FrameLayout layout = (FrameLayout)this.findViewById(R.id.fragment_container);
			if(layout != null) {
				layout.setVisibility(View.INVISIBLE);
			}

			Fragment f = manager.findFragmentById(R.id.fragment_container);
			if(f != null) {
				hideFragment(f);
			}

			// Each immediate pop runs the back-stack listener, and with the flag set the uncovered
			// fragment is hidden. Example: 3 entries means 3 pops and 3 hides.
			for(int i = manager.getBackStackEntryCount(); i > 0; i--)
			{
				_bHideNextFragment = true;
				manager.popBackStackImmediate();
				_bHideNextFragment = false;
			}

			FragmentTransaction transaction = manager.beginTransaction();

			if(_currentFragment != null && !_currentFragment.isDetached())
			{
				transaction.detach(_currentFragment);
			}

			_currentFragment = manager.findFragmentByTag(tag);
			if(_currentFragment == null)
			{
				try {
					// newInstance needs a public no-arg constructor. On failure the exception is
					// ignored, nothing is added, and _currentFragment stays null.
					_currentFragment = fragmentClass.newInstance();
					transaction.add(R.id.fragment_container, _currentFragment, tag);
					transaction.show(_currentFragment);
				} catch (Exception e) {
				}
			}
			else
			{
				transaction.attach(_currentFragment);
				transaction.show(_currentFragment);
			}

			transaction.commit();
			// Runs the commit synchronously so the container is made visible only after the new
			// fragment is in place.
			manager.executePendingTransactions();

			if(layout != null)
				layout.setVisibility(View.VISIBLE);

			if(Build.VERSION.SDK_INT >= 11) {
				getActionBar().setDisplayHomeAsUpEnabled(false);
			}
		}
		else
		{
			_ignoreSwapCount--;
		}
	}

	/**
	 * Works as a toggle. When logged in it logs out, clearing LOGGED_IN_KEY on success or toasting
	 * on failure. Otherwise it shows SignInFragment and sets the in-progress flag.
	 */
	public void signInClicked(View view)
	{
			 
		if(!_signInInProgress)
		{
			final RemoteInterface ri = RemoteInterface.getDefaultInterface();
			if(ri.isLoggedIn())
			{
				
				final CenteredProgressDialog progressDialog = CenteredProgressDialog.show(this);
				
				ri.logout(new RemoteInterface.CompletionHandler<Boolean>() {
					@Override
					public void onCompletion(Boolean t) {
						if(t)
						{
							SharedPreferences.Editor prefs = getPreferences(MODE_PRIVATE).edit();
							prefs.putBoolean(LOGGED_IN_KEY, false);
							prefs.commit();
						}
						else
						{
							Toast.makeText(AndroidReferenceSolutionActivity.this, R.string.logout_failed, Toast.LENGTH_SHORT).show();
						}
						
						try
						{
							progressDialog.dismiss();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			else
			{

				_signInInProgress = true;
				FragmentManager fm = getSupportFragmentManager();
				Fragment fragment = fm.findFragmentByTag("signin");

				try {
					if (fragment == null) {
						FragmentTransaction ft = fm.beginTransaction();
						DialogFragment signInFragment = new SignInFragment();

						// Size values rise small 1, normal 2, large 3, xlarge 4, so large and
						// xlarge (3, 4) get a dialog while normal (2) gets the container with a
						// back-stack entry.
						boolean useDialog = (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
						if (useDialog) {
							signInFragment.show(ft, "signin");
						} else {
							ft.add(R.id.fragment_container, signInFragment, "signin");
							ft.addToBackStack(null);
							ft.commit();
						}
					} else {
						// An existing sign-in fragment is removed and added again in the same
						// transaction, so a single instance is shown.
						FragmentTransaction ft = fm.beginTransaction();
						ft.remove(fragment);
						ft.addToBackStack(null);

						boolean useDialog = (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
						if (useDialog) {
							((DialogFragment) fragment).show(ft, "signin");
						} else {
							ft.add(R.id.fragment_container, fragment, "signin");

							ft.commit();
						}
					}
				}catch(Exception e){

				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key ends the in-progress state so the next sign-in request can open.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			setSignInProgress(false);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onSearchRequested()
	{
		// Opens in-app search; returning false means the system search is not started.
		searchClicked(null);
		return false;
	}

	@Override
	public void onBackPressed()
	{      
		if(_topBarFragment != null)
			_topBarFragment.setIsSearching(false);

		FragmentManager manager = getSupportFragmentManager();

		if(manager.getBackStackEntryCount() > 0)
		{
			if(Build.VERSION.SDK_INT >= 11)
			{
				if(manager.getBackStackEntryCount() == 1)
				{
					getActionBar().setDisplayHomeAsUpEnabled(false);
				}
			}
			// Cleared here; the back-stack listener sets it again once the pop completes.
			_currentFragment = null;
			AndroidReferenceSolutionActivity.this.weblaunch = 0;
			super.onBackPressed();
		}
		else
		{

			// With an empty back stack, back asks for confirmation before finishing.
			Resources r = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(r.getString(R.string.exit))
			.setCancelable(false)
			.setPositiveButton(r.getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					_currentFragment = null;

					// weblaunch stays 1 while a sku is still pending.
					if (SkuId == null) {
						AndroidReferenceSolutionActivity.this.weblaunch = 0;
					}
					finish();

				}
			})
			.setNegativeButton(r.getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onLowMemory() {

		// Frees memory by dropping images cached by ImageDownloader.
		ImageDownloader.clearCache();
	}

}
