/*
 * Client for a JSON-over-HTTP content service. Each public method builds a GET URL from a location
 * the delegate supplies, runs the request in an AsyncTask and hands the parsed model objects to a
 * completion callback, or null or false on any failure. Every request goes through
 * sendHTTPRequest, which appends the device or fixed geolocation and the current session id, then
 * parses the body as a JSON array or object. Session state (session id, account id, names, last
 * server message and code) lives on the one shared instance and is written from background
 * threads, while Observable notifications about login state go out from onPostExecute. A delegate
 * must be set first, or a call only logs and never invokes its callback; the session-bound calls
 * return data only after a login has succeeded.
 */
package com.cisco.android.reference.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.helper.CustomDialog;
import com.cisco.android.reference.helper.TimeProfiler;
import com.cisco.android.reference.model.AccountInfo;
import com.cisco.android.reference.model.Category;
import com.cisco.android.reference.model.Channel;
import com.cisco.android.reference.model.Entitlement;
import com.cisco.android.reference.model.Genre;
import com.cisco.android.reference.model.Offer;
import com.cisco.android.reference.model.PlaybackPermission;
import com.cisco.android.reference.model.Product;
import com.cisco.android.reference.model.Region;
import com.cisco.android.reference.model.Version;
import com.cisco.android.reference.model.WishListItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Observable so screens can watch login state. Observers receive a Boolean login outcome,
 * and only when setChanged ran earlier in the same flow, because Observable drops a
 * notifyObservers call otherwise.
 */
public class RemoteInterface extends Observable {
	
	/**
	 * Numeric and string forms of the client version; the string form is what login sends as the
	 * version parameter.
	 */
	public final static double FVERSION = 1.1;
	public final static String VERSION = "1.1";
	public static final String TAG = "RemoteInterface";
	
	// Accounts that use a hardcoded location instead of the device location. None is built in:
	// they are empty until set, and while a name is empty no login matches it.
	public static String _backdooruser = "";
	public static String _backdoorpass = "";
	public static String _testuser = "";
	public static String _testpass = "";
	
	/**
	 * Set on every login from the account checks below. When true, sendHTTPRequest ignores the
	 * device location and sends fixed coordinates on every request.
	 */
	public static boolean _useHardcodedGEO = false;
	
	/**
	 * The toast that makeLongToastMessage shows again and again. cancelOutstandingToasts cancels
	 * it and sets it to null, which makes any runnables still queued do nothing.
	 */
	public static Toast _toast = null;
	/**
	 * Entity ids of the TVOD, VOD and FVOD categories, filled in by the matching get*Category
	 * calls. Search uses the VOD and FVOD ids, and the wish list uses the TVOD id to exclude that
	 * category.
	 */
	public static String _tvodEntityId = "";
	public static String _vodEntityId = "";
	public static String _fvodEntityId = "";
	
	/**
	 * Used as the limit by the short getProductsWithFilters overload.
	 */
	public static int PAGE_SIZE = 10;
	
	/**
	 * Keys of the response envelope: data carries the payload, status the success flag, code a
	 * numeric code and message text for the user.
	 */
	private static final String RESPONSE_DATA_KEY = "data";
	private static final String RESPONSE_CODE_KEY = "code";
	private static final String RESPONSE_STATUS_KEY = "status";
	private static final String RESPONSE_MESSAGE_KEY = "message";
	
	/**
	 * Created eagerly and returned by getDefaultInterface. All session state lives on this object,
	 * so screens share one login by using it.
	 */
	private static RemoteInterface _defaultInterface = new RemoteInterface();
	
	/**
	 * Built once, on the first request, then shared by every client created after it. The manager
	 * is the thread-safe kind because several AsyncTasks can send requests at the same time.
	 */
	private static ClientConnectionManager ccm = null;
	private static HttpParams params = null;
	
	/**
	 * Set once a location prompt or sign-in dialog has been shown; after that, sendHTTPRequest
	 * shows no more location prompts. Once errorAck is true, a later 400 response finishes the
	 * activity.
	 */
	public static boolean shownError = false;
	public static boolean errorAck = false;
	/**
	 * Toast state for makeLongToastMessage. Setting _userInteraction to true stops the shows still
	 * scheduled; _handler is created on the thread of the first call.
	 */
	public static boolean _userInteraction = false;
	public static Handler _handler = null;
	
	// message received from servers
	private String _message = null;
	
	// Code received from servers
	private Number _code = 0;
	
	/**
	 * Every request URL starts with a location from this delegate. Most methods append name=value
	 * directly after it.
	 */
	private RemoteInterfaceDelegate _delegate = null;
	/**
	 * Session id taken from the login or register response; null means logged out. sendHTTPRequest
	 * sends it, or an empty value, with every request.
	 */
	private String _sessionId = null;
	/**
	 * Account number and names cached by getAccountId. _accountId is cleared whenever an account
	 * lookup fails.
	 */
	private String _accountId = null;
	private String _firstname = null;
	private String _lastname = null;
	private String _username = null;
	private String _loginMessage = null;
	/**
	 * Login name exactly as typed, stored before the login request goes out. reportingAPIWatch
	 * later sends it as username, and logout does not clear it.
	 */
	private String _userId = null;
	/**
	 * Sent by reportingAPIWatch. Until setDeviceType is called it is null, and string
	 * concatenation then puts the text null into the URL.
	 */
	private String _deviceType = null;
	// Holds the pending login that refreshes the session; a new login or a logout cancels it
	private Handler _reloginHandler = null;
	
	
	/**
	 * Callback for login-style calls: the outcome, the user-facing message and the server code,
	 * which is 0 when the response had none.
	 */
	public static interface LoginCompletionHandler<T, X, C> {
        void onCompletion(T result, X message, C code);
    }
	
	/**
	 * Callback for settings updates: the outcome and the server message.
	 */
	public static interface SettingsCompletionHandler<T, X> {
        void onCompletion(T result, X message);
    }
	
	/**
	 * Callback carrying a result and the message the server sent, or the last stored message.
	 */
	public static interface MessageCompletionHandler<T, X> {
        void onCompletion(T result, X message);
    }
	
	/**
	 * Single-value callback. It runs from onPostExecute on the UI thread, or directly on the
	 * caller's thread when a session-bound call finds no session. It receives null or false when
	 * the request or parsing failed.
	 */
	public static interface CompletionHandler<T> {
		void onCompletion(T result);		
	}

	public String getFirstName() {
		return _firstname;
	}

	/**
	 * Checks the stored session by fetching account info. The handler gets the result before any
	 * state changes. On failure the session and account ids are cleared, and observers are told
	 * false only if a session had been set, so an already logged-out user causes no second notice.
	 */
	public void verifySessionId(final CompletionHandler<Boolean> handler) {
		getAccountId(new LoginCompletionHandler<Boolean, String, Number>(){

			@Override
		
			public void onCompletion(Boolean aResult, String x, Number y) {
				
				handler.onCompletion(aResult);
				
				if (!aResult) {
					// Captured before the clear below, because after it _sessionId is always null.
					boolean notify = false;
					if (_sessionId != null) {
						notify = true;
					}
					
					_sessionId = null;
					_accountId = null;
					
					if (notify) {
						setChanged();
						notifyObservers(aResult);
					}
				}
			}
        	
		});
	}
	public String getLastName() {
		return _lastname;
	}

	public String getUserName() {
		return _username;
	}

	public void setDeviceType(String deviceType) {
		_deviceType = deviceType;
	}

	public static RemoteInterface getDefaultInterface() {
		return _defaultInterface;
	}

	
	/**
	 * Sets the session without notifying observers; the next request sends it.
	 */
	public void setSessionId(String sessionId) {
		_sessionId = sessionId;		
	}
	
	public void setDelegate(RemoteInterfaceDelegate delegate) {
		_delegate = delegate;
	}
	
	/**
	 * Only checks that a session id is held locally. Use verifySessionId to confirm it with the
	 * server.
	 */
	public boolean isLoggedIn() {
		return _sessionId != null;
	}
	
	public String getAccountId() {
		return _accountId;
	}

	public String getSessionId() {
		return _sessionId;
	}
	
	/**
	 * Logs in through two chained requests: the login call returns the session id, then
	 * getAccountId loads the account. The handler and the observers get one outcome, after both
	 * steps, with the message and code of the last step that ran. On success, a new login with the
	 * same credentials is queued for an hour later.
	 */
	public void loginWithUsername(final Context context, final String username, final String password, final LoginCompletionHandler<Boolean, String, Number> handler) {	

		// Without a delegate there is no URL, so the call ends here and the handler is never
		// called.
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
	
		// Set the global userId so the user id can be passed
		_userId = username;
		
		String requestString = _delegate.getLoginLocation();	
		
		String passwdquery = null;
		// The password goes through URLEncoder, which writes a space as +, while the username goes
		// through Uri.encode, which writes it as %20. For example, "a b" becomes a+b as a password
		// and a%20b as a username.
		try {
			passwdquery = URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		// With a location ending in ? and user user1, the URL reads
		// ...?username=user1&password=...&version=1.1&deviceType=android. sendHTTPRequest then
		// adds the location and sessionId parameters.
		requestString += "username=" + Uri.encode(username) + "&password=" + passwdquery
				+ "&version=" + VERSION
				+ "&deviceType=android";
		
		// Hack to allow the hardcoded GEO location
		 if (_backdooruser.length() > 0 && username.compareTo(_backdooruser) == 0
		  && password.compareTo(_backdoorpass) == 0) {
		 	_useHardcodedGEO = true;
		 } else {
		 	_useHardcodedGEO = false;
		 }
		 // The test account is checked only when the first account did not match, so either match
		 // leaves the flag true. Every login resets the flag, so a later login with another
		 // account sends the device location again.
		 if (!_useHardcodedGEO) {
		 	if (_testuser.length() > 0 && username.compareTo(_testuser) == 0
			  && password.compareTo(_testpass) == 0) {
		 		_useHardcodedGEO = true;
		 	} else {
		     	_useHardcodedGEO = false;
		 	}
		 }
		
		// Runs the login request off the UI thread, passing the finished URL as the task
		// parameter.
		new AsyncTask<String, Void, Boolean>() {  

			@Override
			protected Boolean doInBackground(String... params) {
		    	String requestString = params[0];
				
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString, "Login");
		    		// Null comes back when the location check stopped the request, or when sending
		    		// or parsing threw. Any text already in _message becomes the login message,
		    		// but only while an activity is available.
		    		if (jo == null) {
		    			Activity activity = ((Activity) AndroidReferenceSolutionActivity.getContext());
		    			if (activity != null) {
		    				if (_message != null) {
		    					_loginMessage = _message;
		    				}
		    			}
		    			// setChanged here lets the notifyObservers(false) in onPostExecute reach
		    			// observers. The status-false path further down does not call it, so
		    			// observers are not told about that failure.
		    			_sessionId = null;
		    			setChanged();
		    			return false;
		    		}
		    		
		    		// The message key must be present: getString throws when it is missing, and
		    		// the catch then ends the login with no session. The code falls back to 0
		    		// through optInt.
		    		_message = jo.getString(RESPONSE_MESSAGE_KEY);
		    		_code = jo.optInt(RESPONSE_CODE_KEY);
		    		
		    		Boolean ok = jo.getBoolean(RESPONSE_STATUS_KEY);
			    	if(ok) {		    		
			    		// On success, data holds the session id as a plain string.
			    		_sessionId = jo.getString(RESPONSE_DATA_KEY);
			    		setChanged();
			    		return true;
			    	}
		    	} catch(JSONException e) {}
		    	_sessionId = null;
		    	return false;
			}
		    
		    // Runs on the UI thread. A non-empty server message replaces the login message;
		    // otherwise the earlier login message stays.
		    protected void onPostExecute(Boolean result) {
		    	if (_message != null && _message.length() > 0) {
		    		_loginMessage = _message;
		    	}
		    	
		    	// A failed login ends here without the account lookup. The LoginRender end matches
		    	// the Login name that sendHTTPRequest was given.
		    	if (!result) {
		    		notifyObservers(result);
		    		handler.onCompletion(result, _loginMessage, _code);
		    		TimeProfiler.end("LoginRender");
		    		return;
		    	}		    	
		    	
		    	// Second step: the account lookup decides the final outcome, so a session whose
		    	// account cannot be loaded is dropped.
		    	getAccountId(new LoginCompletionHandler<Boolean, String, Number>() {
					
					@Override
					public void onCompletion(final Boolean aResult, String x, Number y) {
							if (!aResult) {
								_sessionId = null;
								_accountId = null;
							} else {
								// Log in again after one hour to refresh the session
								if (_reloginHandler != null) _reloginHandler.removeCallbacksAndMessages(null);
								// The old handler's callbacks are removed on the line above before
								// this one replaces it, so repeated logins leave only one relogin
								// pending.
								_reloginHandler = new Handler();
								// The delay is 60 × 60 × 1000 = 3,600,000 ms.
								_reloginHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										// The relogin reuses the captured credentials and ignores
										// its own result. When it succeeds it schedules the next
										// one, so the refresh repeats every hour as long as logins
										// keep succeeding.
										loginWithUsername(context, username, password,
												new LoginCompletionHandler<Boolean, String, Number>() {

													@Override
													public void onCompletion(
															Boolean result, String x, Number y) {

													}

												});
									}
								}, 3600000L);
							}
					
					        // The setChanged from the login task is still pending at this point,
					        // so observers receive this result whether it is true or false.
					        notifyObservers(aResult);
							handler.onCompletion(aResult, x, y);
							TimeProfiler.end("LoginRender");
					}
		    	});
		    }
		}.execute(requestString);
		
	}
	
	/**
	 * Fetches account info with the current session and caches the account number and names. The
	 * handler is always called, with false after any failure, the cached login message and the
	 * last code. The request is sent even when no session is held.
	 */
	public void getAccountId(final LoginCompletionHandler<Boolean, String, Number> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		String url = _delegate.getAccountInfoLocation();
		
		new AsyncTask<String, Void, Boolean>() {  

			@Override
			protected Boolean doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString);
		    		// A null response makes this line throw; the catch turns that into false and
		    		// _accountId is cleared. The code from this response replaces the one stored
		    		// at login.
		    		_code = jo.optInt(RESPONSE_CODE_KEY);
		    		Boolean ok = jo.getBoolean(RESPONSE_STATUS_KEY);
			    	if(ok) {
			    		// All four fields must be in data. A missing one throws: names read before
			    		// it stay set, while _accountId is cleared below.
			    		_accountId = jo.getJSONObject(RESPONSE_DATA_KEY).getString("mcAccountNumber");
			    		_firstname = jo.getJSONObject(RESPONSE_DATA_KEY).getString("firstname");
			    		_lastname = jo.getJSONObject(RESPONSE_DATA_KEY).getString("lastname");
			    		_username = jo.getJSONObject(RESPONSE_DATA_KEY).getString("username");
			    		// optString gives an empty string when message is absent, and that empty
			    		// string then replaces the login message.
			    		_loginMessage = jo.optString(RESPONSE_MESSAGE_KEY);
			    		return true;
			    	}
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    	}
		    	_accountId = null;
		    	return false;
			}
		    
		    protected void onPostExecute(Boolean result) {

		    	handler.onCompletion(result, _loginMessage, _code);
		    }
		}.execute(url);
		
	}
	
	/**
	 * Registers an account. On success the returned data is stored as the session id, so the user
	 * counts as logged in without a login call. No account lookup follows, so the account id and
	 * names stay unset. Every field is Uri-encoded.
	 */
	public void registerWithEmail(final Context context, final String email, final String password, final String firstName, final String lastName, final String parentalPin, final String purchasePin, final  CompletionHandler<Boolean> handler ) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		String url = _delegate.getRegisterLocation();
		
		url += "email=" + Uri.encode(email) + "&password=" + Uri.encode(password) + "&firstname=" + Uri.encode(firstName)
				+ "&lastname=" + Uri.encode(lastName) + "&parentalpin=" + Uri.encode(parentalPin) + "&purchasepin=" + Uri.encode(purchasePin);
				
		new AsyncTask<String, Void, Boolean>() {  
			// This task-local _message hides the class field, so messages from this request never
			// overwrite the shared one. The same holds in the other tasks that declare their own
			// _message.
			private String _message = null;
			@Override
			protected Boolean doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString);
		    		_message = jo.getString(RESPONSE_MESSAGE_KEY);
		    		Boolean ok = jo.getBoolean(RESPONSE_STATUS_KEY);
			    	if(ok) {
			    		_sessionId = jo.getString(RESPONSE_DATA_KEY);
			    		setChanged();
			    		return true;
			    	}
		    	
		    	} catch(Exception e) {
		    	}
		    	// Any failure, including the exception a null response causes, clears the session,
		    	// so a failed registration also logs out a user who had a session.
		    	_sessionId = null;
		    	return false;
			}
		    
		    protected void onPostExecute(Boolean result) {
		    	if (_message != null && _message.length() > 0) {
		    		Toast.makeText(context, _message, Toast.LENGTH_LONG).show();
		    	}
		    	// Observers are notified only on success, because setChanged runs only there.
		    	notifyObservers(result);
		    	handler.onCompletion(result);
		    }
		}.execute(url);
		
	}
	
	/**
	 * Sends the Uri-encoded email to the forgot-password location and passes only the status to
	 * the handler. Any server message, on success or failure, is shown as a long toast.
	 */
	public void forgotPasswordWithEmail(final Context context, final String email, final  CompletionHandler<Boolean> handler ) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		String url = _delegate.getForgotPasswordLocation();
		
		url += "email=" + Uri.encode(email);
				
		new AsyncTask<String, Void, Boolean>() {  
			private String _message = null;
			
			@Override
			protected Boolean doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString);
		    		_message = jo.getString(RESPONSE_MESSAGE_KEY);
		    		Boolean ok = jo.getBoolean(RESPONSE_STATUS_KEY);
			    	if(ok) {
			    		return true;
			    	} else {
			    		return false;
			    	}
		    	
		    	} catch(Exception e) {
		    	}
		    	return false;
			}
		    
		    protected void onPostExecute(Boolean result) {
		    	if (_message != null && _message.length() > 0) {
		    		Toast.makeText(context, _message, Toast.LENGTH_LONG).show();
		    	}
		    	handler.onCompletion(result);
		    }
		}.execute(url);
		
	}
	
	/**
	 * Sends fixed pinType and guid parameters; the session id added by sendHTTPRequest is the only
	 * per-user value. The server message is shown as a toast and also passed to the handler with
	 * the status.
	 */
	public void forgotParentPIN(final Context context, final MessageCompletionHandler<Boolean, String> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		String url = _delegate.getForgotPINLocation();
		
		url += "pinType=parental&guid=00000000-0000-0000-0000-000000000000";
				
		new AsyncTask<String, Void, Boolean>() {  
			private String _message = null;
			
			@Override
			protected Boolean doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString);
		    		_message = jo.getString(RESPONSE_MESSAGE_KEY);
		    		Boolean ok = jo.getBoolean(RESPONSE_STATUS_KEY);
			    	if(ok) {
			    		return true;
			    	} else {
			    		return false;
			    	}
		    	
		    	} catch(Exception e) {
		    	}
		    	return false;
			}
		    
		    protected void onPostExecute(Boolean result) {
		    	if (_message != null && _message.length() > 0) {
		    		Toast.makeText(context, _message, Toast.LENGTH_LONG).show();
		    	}
		    	handler.onCompletion(result, _message);
		    }
		}.execute(url);
		
	}
	
	/**
	 * Loads the FVOD category and stores its entity id for later searches. On any failure the
	 * handler gets null and the stored id stays as it was. Timing uses the GetVODCategory names,
	 * the same ones getVODCategory uses.
	 */
	public void getFVODCategory(final CompletionHandler<Category> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		String url = _delegate.getFVODCategoryLocation();
		
		new AsyncTask<String, Void, Category>() {  
			@Override
			protected Category doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	Category category = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString, "GetVODCategory");
		    		category = new Category();
		    		category.populateWithJSONObject(jo.getJSONObject(RESPONSE_DATA_KEY));
		    		_fvodEntityId = category.getEntityID();
		    		
		    	} catch(Exception e) {
		    		category = null;
		    	}
		    	    	
		    	return category;
			}
		    
		    protected void onPostExecute(Category result) {
		    	handler.onCompletion(result);
		    	TimeProfiler.end("GetVODCategoryRender");
		    }
		}.execute(url);
	}
	
	/**
	 * Same flow for the TVOD category. Its entity id is what getWishList excludes when filterTVOD
	 * is set.
	 */
	public void getTVODCategory(final CompletionHandler<Category> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		String url = _delegate.getTVODCategoryLocation();
		
		new AsyncTask<String, Void, Category>() {
			@Override
			protected Category doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	Category category = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString, "GetTVODCategory");
		    		category = new Category();
		    		category.populateWithJSONObject(jo.getJSONObject(RESPONSE_DATA_KEY));
		    		_tvodEntityId = category.getEntityID();
		    	} catch(Exception e) {
		    		category = null;
		    	}
		    	    	
		    	return category;
			}
		    
		    protected void onPostExecute(Category result) {
		    	handler.onCompletion(result);
		    	TimeProfiler.end("GetTVODCategoryRender");
		    }
		}.execute(url);
	}
	
	/**
	 * Same flow for the VOD category. Its id and the FVOD id form the category filter of
	 * searchProductsWithKeyword, so both calls must finish before a search can filter by them.
	 */
	public void getVODCategory(final CompletionHandler<Category> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		String url = _delegate.getVODCategoryLocation();
		
		new AsyncTask<String, Void, Category>() {
			
			@Override
			protected Category doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	Category category = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString, "GetVODCategory");
		    		category = new Category();
		    		category.populateWithJSONObject(jo.getJSONObject(RESPONSE_DATA_KEY));
		    		_vodEntityId = category.getEntityID();
		    	} catch(Exception e) {
		    		category = null;
		    	}
		    	    	
		    	return category;
			}
		    
		    protected void onPostExecute(Category result) {
		    	handler.onCompletion(result);
		    	TimeProfiler.end("GetVODCategoryRender");
		    }
		}.execute(url);
	}
	
	/**
	 * Loads one category with its products. A null categoryId returns without calling the handler.
	 * The id goes into the URL unencoded, followed by the encoded filters.
	 */
	public void getCategoryAndProductsFromId(final String categoryId, final Map<String, String> filters, final CompletionHandler<Category> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		if(categoryId == null) {
			return;
		}
		
		String url = _delegate.getCategoriesAndProductsLocation();
		url += "categoryId="+categoryId;
		url += filtersToString(filters);
		
		new AsyncTask<String, Void, Category>() {
			
			@Override
			protected Category doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	Category category = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString, "GetCategoryAndProducts");
		    		
		    		category = new Category();
		    		category.populateWithJSONObject(jo.getJSONObject(RESPONSE_DATA_KEY));
		    		
		    		
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		category = null;
		    	}
		    	    	
		    	return category;
			}
		    
		    protected void onPostExecute(Category result) {
		    	handler.onCompletion(result);
		    	TimeProfiler.end("GetCategoryAndProductsRender");
		    }
		}.execute(url);
	}
	
	/**
	 * First page only: limit PAGE_SIZE, offset 0.
	 */
	public void getProductsWithFilters(final Map<String, String> filters, final CompletionHandler<ArrayList<Product>> handler) {
		getProductsWithFilters(filters, PAGE_SIZE, 0, handler);
	}
	
	/**
	 * Fetches one page of products. The handler gets them in server order, an empty list when data
	 * is an empty array, or null on any failure. For example, limit 10 and offset 20 add
	 * limit=10&offset=20, the third page of ten.
	 */
	public void getProductsWithFilters(final Map<String, String> filters, int limit, int offset, final CompletionHandler<ArrayList<Product>> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		String url = _delegate.getProductsLocation();
		url += "limit=" + String.valueOf(limit) + "&offset=" + String.valueOf(offset);		
		url += filtersToString(filters);
		
		
		new AsyncTask<String, Void, ArrayList<Product>>() {

			@Override
			protected ArrayList<Product> doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	ArrayList<Product> result = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString, "GetProducts");
		    		
		    		// data must be an array. A missing key or a null response throws, so the
		    		// handler gets null rather than a partial list.
		    		JSONArray ja = jo.getJSONArray(RESPONSE_DATA_KEY);
		    		result = new ArrayList<Product>(ja.length());
		    		for(int i=0; i<ja.length();++i) {
		    			JSONObject prodJSON = ja.getJSONObject(i);
		    			Product product = new Product();
		    			product.populateWithJSONObject(prodJSON);
		    			result.add(product);
		    		}
		    		
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		result = null;
		    	}
		    	
		    	return result;
			}
		    
		    protected void onPostExecute(ArrayList<Product> result) {
		    	handler.onCompletion(result);
		    	TimeProfiler.end("GetProductsRender");
		    }
		}.execute(url);
	}
	
    /*
     * Used to get products using series filters for product
     */
	public void getProductsWithSeriesFilters(final Map<String, String> filters, int limit, int offset, final CompletionHandler<ArrayList<Product>> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		// Same URL and parsing as getProductsWithFilters; any series filtering comes only from the
		// entries in filters.
		String url = _delegate.getProductsLocation();
		url += "limit=" + String.valueOf(limit) + "&offset=" + String.valueOf(offset);
		url += filtersToString(filters);
		
		new AsyncTask<String, Void, ArrayList<Product>>() {

			@Override
			protected ArrayList<Product> doInBackground(String... params) {
		    	String requestString = params[0];
		    	ArrayList<Product> result = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString, "GetProducts");
		    		
		    		JSONArray ja = jo.getJSONArray(RESPONSE_DATA_KEY);
		    		result = new ArrayList<Product>(ja.length());
		    		for(int i=0; i<ja.length();++i) {
		    			JSONObject prodJSON = ja.getJSONObject(i);
		    			Product product = new Product();
		    			product.populateWithJSONObject(prodJSON);
		    			result.add(product);	    			
		    		}
		    	} catch(Exception e) {

		    		e.printStackTrace();
		    		result = null;
		    	}		    	    	
		    	
		    	return result;
			}
		    
		    @Override
		    protected void onPostExecute(ArrayList<Product> result) {
		    	handler.onCompletion(result);
		    	TimeProfiler.end("GetProductsRender");
		    }
		}.execute(url);
	}
	
	/**
	 * Fetches the playback permission for a SKU, which is sent unencoded; the handler gets null on
	 * failure. Unlike most methods, nothing is logged when the delegate is missing.
	 */
	public void getProductPermissions(String sku, final CompletionHandler<PlaybackPermission> handler) {
		if(_delegate == null) {
			return;
		}
		
		String url = _delegate.getProductPermissionsLocation();
		url += "sku=" + sku;		
		
		new AsyncTask<String, Void, PlaybackPermission>() {

			@Override
			protected PlaybackPermission doInBackground(String... params) {
				String requestString = params[0];
								
				PlaybackPermission pp = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString, "GetProductDetails");
		    		pp = new PlaybackPermission();
		    		
		    		pp.populateWithJSONObject(jo.getJSONObject(RESPONSE_DATA_KEY));
		    	} catch(Exception e) {
		    		pp = null;
		    	}
		    	
		    	return pp;
			}
			
			protected void onPostExecute(PlaybackPermission result) {
				handler.onCompletion(result);
			}
		}.execute(url);
	}
	/**
	 * Fetches the record at the version location and parses its data into a Version; the handler
	 * gets null on failure.
	 */
	public void getCurrentVersion(final CompletionHandler<Version> handler) {
		if(_delegate == null) {
			return;
		}
		
		String url = _delegate.getVersionLocation();
		
		new AsyncTask<String, Void, Version>() {
			
			@Override
			protected Version doInBackground(String... params) {
				
				Version ver = null;
		    	try {
		    		String requestString = params[0];
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString, "GetProductDetails");
		    		ver = new Version();
		    		
		    		ver.populateWithJSONObject(jo.getJSONObject(RESPONSE_DATA_KEY));
		    	} catch(Exception e) {
		    		ver = null;
			    }
		    	return ver;
			}
			
			protected void onPostExecute(Version result) {
				handler.onCompletion(result);
			}
		}.execute(url);
	}
	
	
	/**
	 * Fills the given Product in place on the background thread and passes that same object to the
	 * handler. Callers that hold it see the new fields. On failure the handler gets null.
	 */
	public void getProductDetailsForProduct(final Product product, final CompletionHandler<Product> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		String url = _delegate.getProductDetailsLocation();
		url += "sku=" + product.getSku();
		
		new AsyncTask<String, Void, Product>() {

			@Override
			protected Product doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	Product result = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString, "GetProductDetails");		    		 
		    		
		    		product.populateWithJSONObject(jo.getJSONObject(RESPONSE_DATA_KEY));	    		
		    		
		    		Log.d("#observer#", "notifying from get product");
		    		result = product;
		    	} catch(Exception e) {
		    	}
		    	
		    	return result;
			}
		    
			protected void onPostExecute(Product result) {
		    	handler.onCompletion(result);
		    	TimeProfiler.end("GetProductDetailsRender");
		    }
		}.execute(url);
	}
	
	/**
	 * Buys an offer using the purchase PIN and payment details. The handler gets true only when
	 * status is true, and any server message is shown as a long toast.
	 */
	public void purchaseOffer(final Context context, final Offer offer, final String purchasePIN, final String ccNumber, final  CompletionHandler<Boolean> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		String url = _delegate.getPurchaseLocation();
		
		// sku, productId and the PIN are appended as they are, without encoding.
		url += "sku=" + offer.getSku()+"&productId="+offer.getProductId()+"&pin="+purchasePIN;
		
		// Only the payment part is encoded. Keeping :, & and = literal leaves &paymentInformation=
		// as a real parameter while braces, quotes and commas are escaped; for ccNumber 1234 the
		// value begins %7B%22type%22:%22account%22%2C.
		url += Uri.encode("&" +
				"paymentInformation={\"type\":\"account\",\"creditDetails\":\""+ccNumber+"\"}", ":&=");
		
		new AsyncTask<String, Void, Boolean>() {  
			private String _message = null;
			
			@Override
			protected Boolean doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString, "PurchaseDetails");
		    		_message = jo.getString(RESPONSE_MESSAGE_KEY);
		    		Boolean ok = jo.getBoolean(RESPONSE_STATUS_KEY);
			    	if(ok) {
			    		return true;
			    	}
		    	} catch(Exception e) {
		    	}
		    	return false;
			}
		    
		    protected void onPostExecute(Boolean result) {
		    	if (_message != null && _message.length() > 0) {
		    		Toast.makeText(context, _message, Toast.LENGTH_LONG).show();
		    	}
		    	handler.onCompletion(result);
		    	TimeProfiler.end("PurchaseRender");
		    }
		}.execute(url);			
	}
	
	/**
	 * First page: offset 0, limit 10, no filters, no sort. Here offset comes before limit, the
	 * reverse of the product calls.
	 */
	public void getEntitlements(CompletionHandler<ArrayList<Entitlement>> handler) {
		getEntitlementsWithFilters(null, 0, 10, null, handler);
	}
	
	/**
	 * Lists the user's entitlements. Without a session the handler gets null at once and no
	 * request is sent. Passing -1 for offset or limit leaves that parameter out, and a null or
	 * empty sortby adds no sort.
	 */
	public void getEntitlementsWithFilters(Map<String, String> filters, int offset, int limit, String sortby, final CompletionHandler<ArrayList<Entitlement>> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		if(_sessionId == null) {
			handler.onCompletion(null);
			return;
		}
		
		String url = _delegate.getEntitlementsLocation();
		
		// filtersToString output starts with &, so the filters follow the location directly.
		if (filters != null)
			url += filtersToString(filters);
		
		if (offset != -1)
			url += "&offset="+offset;
		 
		if (limit != -1)
			url += "&limit="+limit;
		
		if (sortby != null && sortby.length() > 0)
			url += "&sort="+sortby;
		
		new AsyncTask<String, Void, ArrayList<Entitlement>>() {

			@Override
			protected ArrayList<Entitlement> doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	ArrayList<Entitlement> result = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString, "GetEntitlements");
		    		
		    		JSONArray ja = jo.getJSONArray(RESPONSE_DATA_KEY);
		    		result = new ArrayList<Entitlement>(ja.length());
		    		for(int i=0; i<ja.length();++i) {
		    			JSONObject entJSON = ja.getJSONObject(i);
		    			Entitlement entitlement = new Entitlement();
		    			entitlement.populateWithJSONObject(entJSON);
		    			result.add(entitlement);	    			
		    		}
		    	} catch(Exception e) {
		    		result = null;
		    	}
		    	    	
		    	return result;
			}
		    
			protected void onPostExecute(ArrayList<Entitlement> result) {
		    	handler.onCompletion(result);
		    	TimeProfiler.end("GetEntitlementsRender");
		    }
		}.execute(url);
	}
	
	/**
	 * Searches products by keyword, always limited to the VOD and FVOD categories. filters must be
	 * a non-null, writable map: the categoryId entry is added to it and is still there after the
	 * call.
	 */
	public void searchProductsWithKeyword(String keyword, Map<String, String> filters, int limit, int offset, final CompletionHandler<ArrayList<Product>> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		// Only spaces are escaped in the keyword; other reserved characters go into the URL as
		// they are. For example, "star wars" becomes star%20wars.
		keyword = keyword.replaceAll(" ", "%20");
		
		// The placeholder is written first as a normal string filter and swapped below for the
		// real array, because filtersToString would quote any value that has no bracket.
		filters.put("categoryId", "categoryIdFilterValue");
		
		// For example, ids A1 and B2 give ["A1","B2"].
		String categoryIdFilterValue = "[\""+_vodEntityId+"\",\""+_fvodEntityId+"\"]";		
		
		String url = _delegate.getSearchProductsLocation();
		url += "q=" + keyword;		
		url += "&limit="+limit;
		url += "&offset="+offset;
		// filtersToString quotes the placeholder, which encodes to %22categoryIdFilterValue%22.
		// The replace below finds exactly that text and puts in the encoded array, e.g.
		// %5B%22A1%22%2C%22B2%22%5D, so the server sees an array instead of a string.
		url += filtersToString(filters);
				
		// unfortunately that "[" , "]", "\"" get encoded if we encode all filters, so we do this:
		url = url.replace("%22categoryIdFilterValue%22", Uri.encode(categoryIdFilterValue, ":&="));

		// This task returns the raw JSON, and parsing happens in onPostExecute on the UI thread,
		// unlike the other list calls.
		new AsyncTask<String, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	JSONObject search = null;
		    	try {		    		
		    		search = (JSONObject)sendHTTPRequest(requestString, "Search");
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		search = null;
		    	}
		    	
		    	return search;
			}
		    
			protected void onPostExecute(JSONObject result) {
				
				// A failed request gives the handler null. Exceptions from the handler are caught
				// and logged, so the SearchRender timing still ends.
				if (result == null) {
					try {
						handler.onCompletion(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					TimeProfiler.end("SearchRender");
					return;
				}
				
				JSONArray ja = null;
				ArrayList<Product> products = null;
				
				try {
					ja = result.getJSONArray(RESPONSE_DATA_KEY);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// A product that fails to parse is skipped, so the list can be shorter than data.
				// When data is missing, the handler gets null.
				if (ja != null) {
					products = new ArrayList<Product>(ja.length());
		    		for(int i=0; i<ja.length();++i) {
		    			try {
			    			JSONObject prodJSON = ja.getJSONObject(i);
			    			Product product = new Product();
			    			product.populateWithJSONObject(prodJSON);
			    			products.add(product);
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}
		    		}
				}

				try {
					handler.onCompletion(products);
				} catch (Exception e) {
					e.printStackTrace();
				}

		    	TimeProfiler.end("SearchRender");
		    }
		}.execute(url);
	}
	
	/**
	 * Genres sit one level deeper than the other lists, under data.genre; the handler gets null on
	 * failure. No session is checked first.
	 */
	public void getGenres(CompletionHandler<ArrayList<Genre>> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		String url = _delegate.getGenresLocation();
		
		new AsyncTask<String, Void, ArrayList<Genre>>() {

			@Override
			protected ArrayList<Genre> doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	ArrayList<Genre> result = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString);
		    		
		    		JSONArray ja = jo.getJSONObject(RESPONSE_DATA_KEY).getJSONArray("genre");
		    		result = new ArrayList<Genre>(ja.length());
		    		for(int i=0; i<ja.length();++i) {
		    			JSONObject genreJSON = ja.getJSONObject(i);
		    			Genre genre = new Genre();
		    			genre.populateWithJSONObject(genreJSON);
		    			result.add(genre);	    			
		    		}
		    	} catch(Exception e) {
		    		result = null;
		    	}
		    	    	
		    	return result;
			}
		    
			protected void onPostExecute(ArrayList<Genre> result) {
		    	handler.onCompletion(result);
		    }
		}.execute(url);
	}

	/**
	 * Fetches products related to the given one by its SKU; the handler gets null on failure.
	 */
	public void getProductsLikeProduct(Product product, CompletionHandler<ArrayList<Product>> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		String url = _delegate.getLikeProductsLocation();
		url += "sku=" + product.getSku();
		
		new AsyncTask<String, Void, ArrayList<Product>>() {
			
			@Override
			protected ArrayList<Product> doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	ArrayList<Product> result = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString, "GetProductsLikeProduct");		    			    		
		    		
		    		JSONArray ja = jo.getJSONArray(RESPONSE_DATA_KEY);
		    		result = new ArrayList<Product>(ja.length());
		    		for(int i=0; i<ja.length();++i) {
		    			JSONObject prodJSON = ja.getJSONObject(i);
		    			Product p = new Product();
		    			p.populateWithJSONObject(prodJSON);
		    			result.add(p);	    			
		    		}
		    	} catch(Exception e) {
		    		result = null;
		    	}
		    	    	
		    	return result;
			}
		    
			protected void onPostExecute(ArrayList<Product> result) {
		    	handler.onCompletion(result);
		    	TimeProfiler.end("GetProductsLikeProductRender");
		    }
		}.execute(url);
	}

	/**
	 * Logs out on the server; with no session it reports true at once without a request. On
	 * success the session is cleared, the pending relogin is cancelled and observers get false. On
	 * failure the session stays and observers are not notified, because setChanged did not run.
	 */
	public void logout(final CompletionHandler<Boolean> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		if(_sessionId == null) {
			handler.onCompletion(true);
			return;
		}
		
		String url = _delegate.getLogoutLocation();		
		
		new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString);
		    		Boolean ok = jo.getBoolean(RESPONSE_STATUS_KEY);
			    	if(ok) {		    		
			    		_sessionId = null;
			    		setChanged();
			    		return true;
			    	}
		    	} catch(Exception e) {}
		    	
		    	return false;
			}
		    protected void onPostExecute(Boolean result) {
		    	if (result && _reloginHandler != null) _reloginHandler.removeCallbacksAndMessages(null);
		    	// The negation turns logout success into the logged-in value false that login
		    	// observers expect.
		    	notifyObservers(!result);
		    	handler.onCompletion(result);
		    }
		}.execute(url);
		
	}

	/**
	 * Loads the full AccountInfo from the same location getAccountId uses, but leaves the cached
	 * fields alone. Requires a session.
	 */
	public void getAccountInfo(final CompletionHandler<AccountInfo> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		if(_sessionId == null) {
			handler.onCompletion(null);
			return;
		}
		
		String url = _delegate.getAccountInfoLocation();
		
		new AsyncTask<String, Void, AccountInfo>() {

			@Override
			protected AccountInfo doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	AccountInfo ainfo = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString);		    		
		    		
		    		ainfo = new AccountInfo();
		    		ainfo.populateWithJSONObject(jo.getJSONObject(RESPONSE_DATA_KEY));
		    		
		    	} catch(Exception e) {
		    		ainfo = null;
		    	}
		    
		    	return ainfo;
			}
		    
		    protected void onPostExecute(AccountInfo result) {
		    	handler.onCompletion(result);
		    }
		}.execute(url);
	}
	
	/**
	 * Updates profile fields. Email and names are always sent; each old and new password or PIN
	 * pair is sent only when its new value is non-null. The handler gets the status and the server
	 * message.
	 */
	public void updateAccountInfo(final String email, final String firstName, final String lastName, final String oldPassword,
			final String newPassword, final String oldParentalPin, final String newParentalPin, 
			final String oldPurchasePin, final String newPurchasePin, final SettingsCompletionHandler<Boolean, String> handler) {
		
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		// Without a session no request is sent. The handler gets false and a sign-in prompt from
		// the app resources, or the built-in text when no activity is available.
		if(_sessionId == null) {
			Activity activity = ((Activity) AndroidReferenceSolutionActivity.getContext());
			String msg = "Favor de iniciar sesi\u00ef\u00bf\u00bdn";
			if (activity != null) {
				msg = activity.getResources().getString(R.string.please_sign_in);
			}

			handler.onCompletion(false, msg);
			return;
		}
				
		String url = _delegate.getUpdateAccountInfoLocation();
				
		url += "&email="+Uri.encode(email)+"&firstname="+Uri.encode(firstName)+"&lastname="+Uri.encode(lastName);
		
		if (newPassword != null)
			url += "&old_password="+Uri.encode(oldPassword)+"&password="+Uri.encode(newPassword);
		if (newParentalPin != null)
			url += "&old_parentalpin="+Uri.encode(oldParentalPin)+"&parentalpin="+Uri.encode(newParentalPin);
		if (newPurchasePin != null)
			url += "&old_purchasepin="+Uri.encode(oldPurchasePin)+"&purchasepin="+Uri.encode(newPurchasePin);
		
		// Uri.encode has already turned spaces in the values into %20, so this replace changes
		// only spaces in the location text.
		url = url.replace(" ", "%20");
		
		new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString);
		    		// optString gives an empty string when message is missing. This writes the
		    		// class-wide _message, which other calls also read.
		    		_message = jo.optString(RESPONSE_MESSAGE_KEY);
						    		
			    	Boolean ok = jo.getBoolean(RESPONSE_STATUS_KEY);
			    	if(ok) {		    		
			    		return true;
			    	}
		    	} catch(Exception e) {}
		    	
		    	return false;
			}
		    
			protected void onPostExecute(Boolean result) {
		    	handler.onCompletion(result, _message);
		    }
		}.execute(url);
	}

	/**
	 * Lists past purchases as entitlements, sorted by name when byName is set. Offset and limit
	 * are always sent, so -1 has no special meaning here, unlike in getEntitlementsWithFilters.
	 */
	public void getPurchaseHistory(boolean byName, int offset, int limit, final CompletionHandler<ArrayList<Entitlement>> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		if(_sessionId == null) {
			handler.onCompletion(null);
			return;
		}
		
		String url = _delegate.getPurchaseHistoryLocation();
				
		if (byName)
			url += "&sort=name";
		
		url += "&offset="+offset;
		url += "&limit="+limit;
		
		new AsyncTask<String, Void, ArrayList<Entitlement>>() {

			@Override
			protected ArrayList<Entitlement> doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	ArrayList<Entitlement> result = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString);
		    		
		    		JSONArray ja = jo.getJSONArray(RESPONSE_DATA_KEY);
		    		result = new ArrayList<Entitlement>(ja.length());
		    		for(int i=0; i<ja.length();++i) {
		    			JSONObject entJSON = ja.getJSONObject(i);
		    			Entitlement entitlement = new Entitlement();
		    			entitlement.populateWithJSONObject(entJSON);
		    			result.add(entitlement);	    			
		    		}
		    	} catch(Exception e) {
		    		result = null;
		    	}
		    	    	
		    	return result;
			}
		    
			protected void onPostExecute(ArrayList<Entitlement> result) {
		    	handler.onCompletion(result);
		    }
		}.execute(url);
	}

	/**
	 * The regions endpoint answers with a bare JSON array, not the envelope, so the response is
	 * cast to JSONArray. An object response fails the cast and gives null.
	 */
	public void getRegions(final CompletionHandler<ArrayList<Region>> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}

		String url = _delegate.getRegionsLocation();
		
		new AsyncTask<String, Void, ArrayList<Region>>() {

			@Override
			protected ArrayList<Region> doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	ArrayList<Region> result = null;
		    	try {
		    		JSONArray ja = (JSONArray)sendHTTPRequest(requestString, "GetRegions");
		    		
		    		result = new ArrayList<Region>(ja.length());
		    		for(int i=0; i<ja.length();++i) {
		    			JSONObject regionJSON = ja.getJSONObject(i);
		    			Region region = new Region();
		    			region.populateWithJSONObject(regionJSON);
		    			result.add(region);	    			
		    		}
		    	} catch(Exception e) {
		    		result = null;
		    	}
		    	    	
		    	return result;
			}
		    
			protected void onPostExecute(ArrayList<Region> result) {
		    	handler.onCompletion(result);
		    	TimeProfiler.end("GetRegionsRender");
		    }
		}.execute(url);
	}
	
	/**
	 * Forwards with start 0 and count 24.
	 */
	public void getChannelsForRegion(Region region, final CompletionHandler<ArrayList<Channel>> handler) {
		getChannelsForRegion(region, 0, 24, handler);
	}
		
	/**
	 * Loads a region's channels. The response has channels and an optional entitlement object at
	 * the top level, not under data. The entitlement and product UUIDs are copied onto every
	 * channel, or empty strings when the entitlement is absent.
	 */
	public void getChannelsForRegion(Region region, int start, int count, final CompletionHandler<ArrayList<Channel>> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		String url = _delegate.getChannelsLocation();
		url += "regionId="+String.valueOf(region.getRegionPk());
				
		new AsyncTask<String, Void, ArrayList<Channel>>() {

			@Override
			protected ArrayList<Channel> doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	ArrayList<Channel> result = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString, "GetChannels");
		    		
		    		JSONArray ja = jo.getJSONArray("channels");
		    		
		    		JSONObject jentitlement = jo.optJSONObject("entitlement");
		    		
		    		String livetventitlementid = "";
		    		String livetvproductid = "";
		    		if (jentitlement != null) {
		    			livetventitlementid = jentitlement.optString("entitlementUuid");
		    			livetvproductid = jentitlement.optString("productUuid");
		    		}
		    		
		    		result = new ArrayList<Channel>(ja.length());
		    		for(int i=0; i<ja.length();++i) {
		    			JSONObject channelJSON = ja.getJSONObject(i);
		    			Channel channel = new Channel();
		    			channel.populateWithJSONObject(channelJSON);
		    			channel.setEntitlementID(livetventitlementid);
		    			channel.setProductID(livetvproductid);
		    			result.add(channel);	    			
		    		}
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		result = null;
		    	}
		    	    	
		    	return result;
			}		    
			protected void onPostExecute(ArrayList<Channel> result) {
		    	handler.onCompletion(result);
		    	TimeProfiler.end("GetChannelsRender");
		    }
		}.execute(url);
	}
	
	/**
	 * Loads schedules for the given channels over a time window, adds each schedule's events to
	 * the matching Channel in the caller's list and returns that same list. A null region or
	 * channels returns without calling the handler; startTime and endTime must be non-null.
	 */
	public void getProgramsForRegion(Region region, ArrayList<Channel> channels, Date startTime, Date endTime, final CompletionHandler<ArrayList<Channel>> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}

		if(region == null || channels == null) {
			return;
		}
		
		// calculate duration in minutes
		int duration = (int)(endTime.getTime() - startTime.getTime()) / (60 * 1000);
		

		// The duration just computed turns 10:00 to 12:00 into 7,200,000 ms / 60,000 = 120
		// minutes. The int cast applies to the millisecond difference before dividing, so the
		// window must stay under about 24.8 days. The start is formatted in UTC with the fraction
		// always written as .000Z.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'");
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		String startTimeString = dateFormatter.format(startTime.getTime());
		String url = _delegate.getSchedulesLocation();
		// Channel keys are joined with a trailing semicolon, unencoded; channels 5 and 7 give
		// filters=seid:equals:[5;7;].
		url += "regionId="+String.valueOf(region.getRegionPk())+"&duration="+String.valueOf(duration)+"&startTime="+startTimeString+"&filters=seid:equals:[";
		
		for(Channel channel : channels) {
			url += channel.getChannelPk()+";";
		}
		url += "]";
		
		new AsyncTask<String, Void, ArrayList<Channel>>() {

			@Override
			protected ArrayList<Channel> doInBackground(String... params) {
		    	
		    	try {
		    		// The schedules endpoint returns a bare array. Each entry's channel.channelId
		    		// is compared with the channel keys, and the first match takes the events
		    		// before the loop breaks. Channels with no schedule keep the programs they
		    		// had.
		    		JSONArray ja = (JSONArray)sendHTTPRequest(params[0], "GetPrograms");
		    		
		    		for(int i=0; i<ja.length();++i) {
		    			JSONObject scheduleJSON = ja.getJSONObject(i);
		    			for(Channel channel : channels) {
		    				if(channel.getChannelPk().equals(scheduleJSON.getJSONObject("channel").getString("channelId"))) {
		    					channel.addProgramsWithJSONArray(scheduleJSON.getJSONArray("events"));
		    					break;
		    				}
		    			}
		    		}
		    		return channels;
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    	}
		    	    	
		    	return null;
			}
		    
			protected void onPostExecute(ArrayList<Channel> result) {
		    	handler.onCompletion(result);
		    	TimeProfiler.end("GetProgramsRender");
		    }
		}.execute(url);
	}
	
	/**
	 * Sends a request without any TimeProfiler timing.
	 */
	private Object sendHTTPRequest(String requestString) {
		return sendHTTPRequest(requestString, null);
	}
	
	// WishList operations
	public void getWishList(CompletionHandler<ArrayList<WishListItem>> handler) {
		// Fetches the whole list in one page: offset 0, limit 30000, no sort, TVOD not excluded.
		getWishList(0, 30000, null, false, handler);
	}	
	
	/**
	 * Fetches the wish list page by page; requires a session. Passing -1 for offset or limit
	 * leaves that parameter out.
	 */
	public void getWishList(int offset, int limit, String sortby, boolean filterTVOD, final CompletionHandler<ArrayList<WishListItem>> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		if(_sessionId == null) {
			handler.onCompletion(null);
			return;
		}
		
		String url = _delegate.getWishListLocation();

		if(offset != -1) {
			url += "&offset="+offset;
		}
		if(limit != -1) {
			url += "&limit="+limit;
		}
		
		// Chooses one of four filter shapes: sort, order and ctExclude; order and ctExclude; sort
		// and order; or no filters. The TVOD id goes inside the brackets without quotes; sortby
		// name with filterTVOD gives filters={"sort":"name","order":"asc","ctExclude":[id]} before
		// encoding.
		if (filterTVOD && sortby != null && sortby.length() > 0) {
			url += Uri.encode("&filters={\"sort\":\"" + sortby 
					+ "\",\"order\":\"asc\",\"ctExclude\":[" +_tvodEntityId + "]}", ":&=");
		} else if (filterTVOD && (sortby == null || sortby.length() == 0)) {
			url += Uri.encode("&filters={\"order\":\"asc\",\"ctExclude\":[" +_tvodEntityId + "]}", ":&=");
		} else if (!filterTVOD && sortby != null && sortby.length() > 0) {
			url += Uri.encode("&filters={\"sort\":\"" + sortby 
					+ "\",\"order\":\"asc\"}", ":&=");
		}
		
		new AsyncTask<String, Void, ArrayList<WishListItem>>() {

			@Override
			protected ArrayList<WishListItem> doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	ArrayList<WishListItem> result = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString);
		    		JSONArray ja = null;
		    		
		    		// A null response leaves ja null, so the next line throws and the handler gets
		    		// null.
		    		if (jo != null) {
		    			ja = jo.getJSONArray(RESPONSE_DATA_KEY);
		    		}
		    		
		    		result = new ArrayList<WishListItem>(ja.length());
		    		for(int i=0; i<ja.length();++i) {
		    			JSONObject wishlistJSON = ja.getJSONObject(i);
		    			WishListItem wishListItem = new WishListItem();
		    			wishListItem.populateWithJSONObject(wishlistJSON);
		    			result.add(wishListItem);	    			
		    		}
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		result = null;
		    	}
		    	    	
		    	return result;
			}
		    
			protected void onPostExecute(ArrayList<WishListItem> result) {
		    	handler.onCompletion(result);
		    }
		}.execute(url);
	}
	
	/**
	 * Fetches the EPG wish list from its own location with no paging or sort; requires a session.
	 */
	public void getEPGWishList(CompletionHandler<ArrayList<WishListItem>> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		if(_sessionId == null) {
			handler.onCompletion(null);
			return;
		}
		
		String url = _delegate.getEPGWishlistLocation();
		
		new AsyncTask<String, Void, ArrayList<WishListItem>>() {

			@Override
			protected ArrayList<WishListItem> doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	ArrayList<WishListItem> result = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString);
		    		JSONArray ja = jo.getJSONArray(RESPONSE_DATA_KEY);
		    		
		    		result = new ArrayList<WishListItem>(ja.length());
		    		for(int i=0; i<ja.length();++i) {
		    			JSONObject wishlistJSON = ja.getJSONObject(i);
		    			WishListItem wishListItem = new WishListItem();
		    			wishListItem.populateWithJSONObject(wishlistJSON);
		    			result.add(wishListItem);	    			
		    		}
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		result = null;
		    	}
		    	    	
		    	return result;
			}
		    
			protected void onPostExecute(ArrayList<WishListItem> result) {
		    	handler.onCompletion(result);
		    }
		}.execute(url);
	}
	
	/**
	 * Same parsing as the wish list. Passing -1 for offset or limit leaves that parameter out, and
	 * sortby is appended unencoded.
	 */
	public void getEPGClientFavourites(int offset, int limit, String sortby, final CompletionHandler<ArrayList<WishListItem>> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}
		
		if(_sessionId == null) {
			handler.onCompletion(null);
			return;
		}
		
		String url = _delegate.getEPGClientFavourites();

		if(offset != -1) {
			url += "&offset="+offset;
		}
		if(limit != -1) {
			url += "&limit="+limit;
		}
		
		if (sortby != null && sortby.length() > 0)
			url += "&sort="+sortby;
		
		new AsyncTask<String, Void, ArrayList<WishListItem>>() {

			@Override
			protected ArrayList<WishListItem> doInBackground(String... params) {
		    	String requestString = params[0];
		    	 
		    	ArrayList<WishListItem> result = null;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(requestString);
		    		JSONArray ja = jo.getJSONArray(RESPONSE_DATA_KEY);
		    		
		    		result = new ArrayList<WishListItem>(ja.length());
		    		for(int i=0; i<ja.length();++i) {
		    			JSONObject wishlistJSON = ja.getJSONObject(i);
		    			WishListItem wishListItem = new WishListItem();
		    			wishListItem.populateWithJSONObject(wishlistJSON);
		    			result.add(wishListItem);	    			
		    		}
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		result = null;
		    	}
		    	    	
		    	return result;
			}
		    
			protected void onPostExecute(ArrayList<WishListItem> result) {
		    	handler.onCompletion(result);
		    }
		}.execute(url);
	}

	
	/**
	 * Adds a product, or a channel when isChannel is set, to the wish list by SKU. Only a failure
	 * message goes into the shared _message; on success it is left as it was, so the handler
	 * receives whatever message an earlier call stored.
	 */
	public void addToWishList(boolean isChannel, String sku, final MessageCompletionHandler<Boolean, String> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}

		String url;
		if (isChannel) {
			url = _delegate.getAddChannelToWishlistLocation();
			url += "sku="+ sku;
		} else {
			url = _delegate.getAddWishListLocation();
			url += "sku="+ sku;
		}
		
		new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				Boolean ok = false;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(params[0], "addToWishList");
		    		
					if (jo != null) {
						ok = jo.getBoolean(RESPONSE_STATUS_KEY);
						
						if (ok) {
							String message = jo.optString(RESPONSE_MESSAGE_KEY);
						} else {
							String message = jo.optString(RESPONSE_MESSAGE_KEY);
							_message = message;
						}
					}
		    	} catch(JSONException e) { 
		    		e.printStackTrace();
		    		ok = false;
		    	}
		    	   	
		    	return ok;
			}
		    
			protected void onPostExecute(Boolean result) {
				handler.onCompletion(result, _message);
				TimeProfiler.end("addToWishListRenderer");
			}
		}.execute(url);
	}
	
	/**
	 * Removes a product, or a channel when isChannel is set, by SKU, with the same message
	 * handling as addToWishList.
	 */
	public void removeFromWishList(boolean isChannel, String sku, final MessageCompletionHandler<Boolean, String> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}

		String url;
		if (isChannel) {
			url = _delegate.getRemoveChannelFromWishlistLocation();
			url += "sku="+ sku;
		} else {
			url = _delegate.getRemoveWishListLocation();
			url += "sku="+ sku;
		}
		
		new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				Boolean ok = false;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(params[0], "removeToWishList");
									
					if (jo != null) {
						ok = jo.getBoolean(RESPONSE_STATUS_KEY);
						

						if (ok) {
							String message = jo.optString(RESPONSE_MESSAGE_KEY);
							
						} else {
							String message = jo.optString(RESPONSE_MESSAGE_KEY);
							_message = message;
						}
					}
		    	} catch(JSONException e) {
		    		e.printStackTrace();
		    		ok = false;
		    	}
		    	
		    	return ok;
			}
		    
			protected void onPostExecute(Boolean result) {
				handler.onCompletion(result, _message);
				TimeProfiler.end("removeToWishListRenderer");
			}
		}.execute(url);
	}

	/**
	 * Reports a watched asset. It sends the SKU, the entitlement id, the fixed device_id value,
	 * _deviceType and the login name from the last loginWithUsername. sku and entitlementId are
	 * not encoded, and message handling matches addToWishList.
	 */
	public void reportingAPIWatch(String sku, String entitlementId, final MessageCompletionHandler<Boolean, String> handler) {
		if(_delegate == null) {
			Log.d(TAG, "_delegate is null");
			return;
		}

		String deviceId = "android_id";
		
		String url = _delegate.getReportingAPILocation();
		url += "asset_id=" + sku + "&entitlement_id=" + entitlementId + "&device_id=" + deviceId + "&device_type=" + _deviceType + "&username=" + Uri.encode(_userId);
		
		new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				Boolean ok = false;
		    	try {
		    		JSONObject jo = (JSONObject)sendHTTPRequest(params[0], "reportingAPIWatch");
									
					if (jo != null) {
						ok = jo.getBoolean(RESPONSE_STATUS_KEY);

						if (ok) {
							String message = jo.optString(RESPONSE_MESSAGE_KEY);
							
							
						} else {
							String message = jo.optString(RESPONSE_MESSAGE_KEY);
							_message = message;
						}
					}
		    	} catch(JSONException e) {
		    		e.printStackTrace();
		    		ok = false;
		    	}
		    	
		    	return ok;
			}
		    
			protected void onPostExecute(Boolean result) {
				handler.onCompletion(result, _message);
				TimeProfiler.end("addToWishListRenderer");
			}
		}.execute(url);
	}
	
	/**
	 * Reads from the activity AndroidReferenceSolutionActivity holds. A null activity throws here,
	 * because only the provider query sits inside the try. A failing query counts as disabled.
	 */
	public boolean isNetworkLocationEnabled() {
		Activity activity = ((Activity) AndroidReferenceSolutionActivity.getContext());
		
		boolean networkLocationEnabled = false;
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		try {
			networkLocationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			
		}
		
		return networkLocationEnabled;
	}

	/**
	 * True when the device lists a GPS provider at all, whether or not it is enabled.
	 */
	public boolean hasGPSDevice(Context context) {
	    final LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	    if (mgr == null)
	      return false;
	    final List<String> providers = mgr.getAllProviders();
	    if (providers == null)
	      return false;
	    return providers.contains(LocationManager.GPS_PROVIDER);
	}
	
	/**
	 * Returns true when the device has no GPS provider, so missing hardware never blocks a
	 * request; only when GPS exists does its enabled state count. For example, a device without
	 * GPS and with network location off makes sendHTTPRequest ask for Wi-Fi.
	 */
	public boolean isGPSLocationEnabled() {
		Activity activity = ((Activity) AndroidReferenceSolutionActivity.getContext());
		
		boolean gpsLocationEnabled = true;
		if(!hasGPSDevice(activity)) {
			// NO GPS:
		} else {
			// GPS:
			gpsLocationEnabled = false;
			LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			try {
				gpsLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception e) {
				Log.d("#provider",e.getMessage());
			}
		}
		return gpsLocationEnabled;
	}
	
	/**
	 * True when either provider is enabled; false when no activity is available or both providers
	 * are off.
	 */
	private boolean isLocationServiceAvailable() {
		boolean isOn = false;
		
		Activity activity = ((Activity) AndroidReferenceSolutionActivity.getContext());
		
		if (activity != null) {
			boolean gpsLocationEnabled = false;
			boolean networkLocationEnabled = false;
			LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			
			try {
				gpsLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception e) {
				
			}
			
			try {
				networkLocationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) {
				
			}
			
			if (gpsLocationEnabled || networkLocationEnabled)
				isOn = true;			
		}
		return isOn;
	}
	
	/**
	 * The shared request path: appends location and session parameters, sends a GET on the calling
	 * background thread and returns the body as a JSONArray if possible, otherwise a JSONObject.
	 * Returns null when the location check stops the request or anything throws. A functionName
	 * starts <name>Data timing and then <name>Render, which the caller's onPostExecute ends.
	 */
	private Object sendHTTPRequest(String requestString, String functionName) {		
		Activity activity = ((Activity) AndroidReferenceSolutionActivity.getContext());
	
		Location loc = LocationFinder.getLastKnownLocation();
		
		// A known device location is added unless the fixed coordinates are in use.
		if (loc != null) {
			if (!_useHardcodedGEO) {
				requestString += "&GeoLocationLatitude="+String.valueOf(loc.getLatitude());
				requestString +="&GeoLocationLongitude="+String.valueOf(loc.getLongitude());
			}
		} else {
			// The location service could be turned off while the user is using the application,
			// so the user is given the option to enable the disabled providers again.
			if (!shownError) {
				// With no location and no prompt shown yet, a disabled provider shows a prompt and
				// the request returns null; the text depends on which provider is off. When both
				// providers are on but there is no fix yet, or a prompt was already shown, the
				// request goes on.
				if (!isNetworkLocationEnabled() && !isGPSLocationEnabled()) {
					shownError = true;
					// both are disabled
					showLocationDisabledAlertToUser(getResourceString(R.string.enable_gps_or_wifi));
					return null;
				} else if (!isGPSLocationEnabled() && isNetworkLocationEnabled()) {
					shownError = true;
					showLocationDisabledAlertToUser(getResourceString(R.string.enable_gps));
					return null;
				} else if (isGPSLocationEnabled() && !isNetworkLocationEnabled()) {
					shownError = true;
					showLocationDisabledAlertToUser(getResourceString(R.string.enable_wifi));
					return null;
				}
			}
		}
		
		// A separator is ensured before each append. With a location known,
		// ...&GeoLocationLongitude=-20.25 becomes ...&GeoLocationLongitude=-20.25&sessionId=abc.
		if(!requestString.endsWith("&")) {
			requestString += "&";
		}
		
		// Use back door location
		if (_useHardcodedGEO) {
			requestString += "&GeoLocationLatitude=32.53&GeoLocationLongitude=-117.02";
		} else if (loc == null) {
			// Without a fix the location parameters are still sent, with empty values.
			requestString += "GeoLocationLatitude=&GeoLocationLongitude=";
		}
		
		if(!requestString.endsWith("&")) {
			requestString += "&";
		}
		
		// sessionId is always sent, with an empty value when logged out.
		requestString += "sessionId=";
		if(_sessionId != null) {
			requestString += _sessionId;
		}

		DefaultHttpClient httpclient = null;
		
		try {
			// The scheme registry maps http to port 80 and https to port 443, using the default
			// SSL socket factory.
			if(ccm == null) {
		        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		        
		       params = new BasicHttpParams();
		       HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		       HttpProtocolParams.setContentCharset(params, "UTF-8");
		       
		       SchemeRegistry registry = new SchemeRegistry();
		       registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		       registry.register(new Scheme("https", sf, 443));
		       
		       ccm = new ThreadSafeClientConnManager(params, registry);
	        }
			httpclient = new DefaultHttpClient(ccm, params);
		} catch(Exception e) {
			// When setting up the shared manager throws, this request uses a plain default client
			// instead.
			httpclient = new DefaultHttpClient();
		}
		HttpClientParams.setRedirecting(httpclient.getParams(), true);
		HttpGet httpget = new HttpGet(requestString);    
		
		try {
			if(functionName != null) {
				TimeProfiler.begin(functionName+"Data");
			}
		    HttpResponse response = httpclient.execute(httpget); //HTTP request
		    int status = response.getStatusLine().getStatusCode(); //get HTTP status
		   	// A 400 status is handled as a location refusal. The message goes into _message and
		   	// the sign-in dialog shows once; after errorAck is set, another 400 finishes the
		   	// activity. The body is still read and parsed below.
		   	if (status == 400) { // request rejected for the current location
		   		String strMsg = "Lo sentimos Este servicio no esta disponible fuera del territorio Mexicano. Si estas en Mexico y no puedes ver el contenido por favor comparte tu ubicacion en Ajustes/Privacidad/Localizacion, asegurate de tener encendida la opcion de Localizacion y busca en el listado la aplicacion de StreamTV para encenderla.";

		   		if (activity != null) {
		   			strMsg = activity.getResources().getString(R.string.invalid_location);
		   		} 
		   		
		   		_message = strMsg;
		   		
		   		if (!shownError) {
			   		showSignInDialog(strMsg);
			   	} else {
			   		if (errorAck) {
			   			activity.finish();
			   		}
			   	}
		   		
		   	}
		   	if(functionName != null) {
		   		TimeProfiler.end(functionName+"Data");
		   		TimeProfiler.begin(functionName+"Render");
		   	}
		    	// The whole body is read line by line into one string, each line followed by a
		    	// newline, before parsing.
		    	InputStream instream = response.getEntity().getContent(); //get HTTP content
		
		        //parse JSON from stream input
		        BufferedReader rd = new BufferedReader(new InputStreamReader(instream), 2048); 
		        String tempLine;
		        StringBuilder sb = new StringBuilder();
		        while ((tempLine = rd.readLine()) != null) {
		          sb.append(tempLine).append("\n");
		        }
		        rd.close();
		        
		        JSONArray ja = null;
		        JSONObject jo = null;
		        // Parsed as an array first. If that fails it must parse as an object, or the
		        // exception reaches the outer catch and null is returned. Callers cast the result
		        // to the type they expect.
		        try {
		        	ja = new JSONArray(sb.toString());
		        } catch (JSONException e) {
		        	jo = new JSONObject(sb.toString());
		        }
		        
		        if (ja != null)
		        	return ja;
		        else 
		        	return jo;
		} catch(Exception e) { 
			
		}

		return null; //something went wrong
	}
	
	
	/**
	 * Shows text as a centred long toast iterations times, 3500 ms apart; with 3, shows are queued
	 * at 0, 3500 and 7000 ms. Each queued run checks _userInteraction and _toast when it fires, so
	 * setting the flag or calling cancelOutstandingToasts stops the rest. The handler is created
	 * on the caller's thread, so call this on the UI thread.
	 */
	public static void makeLongToastMessage(final String text, final int iterations) {
		// Cancelling first means a new message replaces any toast that is still repeating.
		cancelOutstandingToasts();
		
		if (_handler == null) {
			_handler = new Handler();
		}
		
		_userInteraction = false;
		
		final Activity activity = (Activity)AndroidReferenceSolutionActivity.getContext();
		_toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
		
		for (int i = 0; i < iterations; i++) {
			if (!_userInteraction) {
				if (_toast != null) {				
					_toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					_toast.setDuration(Toast.LENGTH_LONG);

					// Marks toasts as pending on the activity; cancelOutstandingToasts clears the
					// mark.
					AndroidReferenceSolutionActivity._toastsOutstanding = true;

					 _handler.postDelayed(new Runnable() {
					    @Override
					    public void run() {
					        if (!_userInteraction) {
					        	if (_toast != null) {
					        		_toast.show();
					        		Log.d("#toast#","showing message");
					        	}
					        }
					    }
					}, i * 3500);
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Cancels the current toast and clears both the reference the queued runs check and the
	 * activity's pending flag.
	 */
	public static void cancelOutstandingToasts() {
		if (_toast != null) {
			_toast.cancel();
		}
		_toast = null;
		AndroidReferenceSolutionActivity._toastsOutstanding = false;
	}
	
	/**
	 * Shows message in a CustomDialog on the UI thread and marks an error as shown.
	 */
	private void showMessage(final String message) {
		final Activity activity = (Activity)AndroidReferenceSolutionActivity.getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				shownError = true;
				CustomDialog.show(AndroidReferenceSolutionActivity.getContext(), "", message);
			}
		});
	}
	
	/**
	 * Shows the message only once: shownError blocks repeats, and errorAck is reset so the
	 * close-app path waits for a new acknowledgement. On the UI thread it sets the activity's
	 * alert text, title and button, opens the dialog that closes the app on OK, and also shows a
	 * CustomDialog with the same text.
	 */
	private void showSignInDialog(final String message) {
		final Activity activity = (Activity)AndroidReferenceSolutionActivity.getContext();
			if (!shownError) {
				shownError = true;
				errorAck = false;
				
			activity.runOnUiThread(new Runnable() {
				public void run() {
					AndroidReferenceSolutionActivity.ALERT_MESSAGE = message;
					AndroidReferenceSolutionActivity.ALERT_TITLE = "StreamTV";
					AndroidReferenceSolutionActivity.ALERT_BUTTON = "Ok";
					activity.showDialog(AndroidReferenceSolutionActivity.ALERT_DIALOG_CLOSE_APP_ONOK);
				
					shownError = true;
					CustomDialog.show(AndroidReferenceSolutionActivity.getContext(), "", message);
				}
			});
		}
	}
	
	/**
	 * A prompt that cannot be dismissed by back, shown on the UI thread. The positive button opens
	 * the system location settings and finishes the current activity; the negative one only closes
	 * the dialog. The request that caused it has already returned null.
	 */
	public void showLocationDisabledAlertToUser(final String msg){
		final AndroidReferenceSolutionActivity activity = (AndroidReferenceSolutionActivity) AndroidReferenceSolutionActivity.getContext();
		
		activity.runOnUiThread(new Runnable() {
			public void run() {

        		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        		alertDialogBuilder.setMessage(msg)
			        .setCancelable(false)
			        .setPositiveButton(R.string.enable_locationservice,
					        new DialogInterface.OnClickListener() {
					        	public void onClick(DialogInterface dialog,int id) {
					            	Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					            	AndroidReferenceSolutionActivity.getContext().startActivity(callGPSSettingIntent);
					            	((Activity) AndroidReferenceSolutionActivity.getContext()).finish();
					        	}
					        });
        		alertDialogBuilder.setNegativeButton(R.string.cancel,
					        new DialogInterface.OnClickListener() {
					        	public void onClick(DialogInterface dialog,int id) {
					            	dialog.cancel();
					        	}
					        });
 
				// create alert dialog
				AlertDialog alert = alertDialogBuilder.create();
 
				// show it
				alert.show();	
			}
		});
		
    }
	
	/**
	 * Turns filters into one &filters={...} JSON parameter: values containing [ are written raw as
	 * arrays, other values are quoted. For example, genre=Drama and ids=[1,2] give
	 * &filters={"genre":"Drama","ids":[1,2]} in map order, then encoded with :, & and = kept
	 * literal. Null or empty gives an empty string, and a null value throws.
	 */
	private static String filtersToString(Map<String, String> filters) {
		if (filters == null || filters.isEmpty())
			return "";
		String ret = "&filters={";
		for(Map.Entry<String, String> entry : filters.entrySet()) {
			if(entry.getValue().contains("[")) {
				ret += "\""+entry.getKey()+"\":"+entry.getValue()+",";
			} else {
				ret += "\""+entry.getKey()+"\":\""+entry.getValue()+"\",";
			}
		}
		// drop the trailing separator
		ret = ret.substring(0, ret.length()-1);

		return Uri.encode(ret+"}", ":&=");
	}
	
	/**
	 * Text from the current activity's resources, or an empty string when no activity is
	 * available.
	 */
	private String getResourceString(int id) {
		Activity activity = ((Activity) AndroidReferenceSolutionActivity.getContext());
		
		if (activity == null)
			return "";
		else
			return activity.getResources().getString(id);
	}
}
