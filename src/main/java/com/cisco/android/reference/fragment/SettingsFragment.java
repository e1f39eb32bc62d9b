/*
 * Shows a two-tab settings screen. The account tab lets the user edit name, email, password,
 * parental PIN and purchase PIN. The purchase history tab lists entitlements one page at a time.
 * The fragment observes the shared RemoteInterface: update gets a Boolean login state, then either
 * shows the view and reloads the current tab, or hides it, drops the cached data and asks the
 * activity to sign in. Account data and purchases load through completion handlers that call
 * setAccountInfo or setPurchaseHistory again, so the second pass draws the cached data. Several
 * fields are static, so the purchase cache, sort order, paging state and last tab outlast any one
 * fragment instance.
 */
package com.cisco.android.reference.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.ImageDownloader;
import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.helper.CenteredProgressDialog;
import com.cisco.android.reference.helper.SelectorAdapter;
import com.cisco.android.reference.model.AccountInfo;
import com.cisco.android.reference.model.Entitlement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

/**
 * Implements Observer so RemoteInterface can report login changes; update casts the notification
 * argument to Boolean.
 */
public class SettingsFragment extends Fragment implements Observer {

    /**
     * Cached account details. Null means not fetched yet, so setAccountInfo requests them; update
     * clears it on logout so the next login fetches again.
     */
    private AccountInfo _accountInfo;
    private EditText _email;
    private EditText _firstName;
    private EditText _lastName;
    private EditText _currentPassword;

    private EditText _newPassword;
    private EditText _confirmNewPassword;

    private EditText _newParentalPin;
    private EditText _confirmNewParentalPin;

    private EditText _currentPurchasePin;
    private EditText _newPurchasePin;
    private EditText _confirmNewPurchasePin;
    private EditText _currentParentalPin;
    private TextView _accountMessageText;



    private View _accountInfoView;
    private TabHost _tabHost;
    private ProgressBar _progressBar;
    /**
     * Set from the sort spinner and passed to every getPurchaseHistory call; being static, the
     * chosen order survives a new fragment instance.
     */
    private static boolean _sortPurchaseHistoryByName = false;
    /**
     * Shared purchase cache. Null means the first page must be fetched; non-null means the list is
     * drawn as is. Later pages are appended to this same list, and setting it to null (sort
     * change, logout) forces a fresh first-page load.
     */
    private static List<Entitlement> _purchases;
    private static boolean _isPurchaseHistoryFirstRun = true;
    private static ListView _purchasesListView;
    /**
     * Makes the spinner listener ignore its first selection callback, so attaching the listener
     * does not throw away the cached purchases. Nothing here sets it back to true, so only the
     * first callback in the process is skipped.
     */
    private static boolean _isFirstLoad = true;
    /**
     * Static, so showEntryMessage runs at most once per process, not once per fragment instance.
     */
    private static boolean _hasShownEntryMessage = false;
    /**
     * Root view of the latest layout, kept so update can show or hide the whole screen on login
     * changes.
     */
    private static View _view = null;
    /**
     * Tag of the last viewed tab, "account" or "purchase_history"; onCreateView restores it and
     * onResume checks it.
     */
    private static String _tabTag;
    /**
     * Index of the next page to request, with -1 meaning no more pages. Example: a full first page
     * sets it to 1; a later full page at offset 1 raises it to 2; a short page sets it to -1.
     */
    private static int _pageOffset = 0; // 0, to start with
    private boolean _pageRequested = false; // a next page is on its way

    private TextView _firstNameText;
    private TextView _lastNameText;
    private TextView _emailText;

    private EditText _vodUrl;
    private EditText _epgUrl;

    /**
     * Called only from onCreateView, behind the _hasShownEntryMessage guard; its body is empty
     * here.
     */
    public void showEntryMessage() {
    }

    /**
     * Sends an ACTION_VIEW intent for the parsed URI so the system picks a handler such as a
     * browser; startActivity throws ActivityNotFoundException if nothing can handle it.
     */
    private void goToUrl(String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    /**
     * Builds the tabs, binds every field, attaches the listeners and registers with
     * RemoteInterface. The observer is added before the login check, so a later login notification
     * reaches update and makes the hidden view visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // prevents the fragment from being reallocated when the orientation changes
        this.setRetainInstance(true);
        // Checked and set before the call, so the hook runs once even if the view is created many
        // times.
        if (!_hasShownEntryMessage) {
            _hasShownEntryMessage = true;
            showEntryMessage();
        }
        View ret = inflater.inflate(R.layout.settings_main, container, false);
        // Stored in a static field so update can change the visibility of the current layout.
        _view = ret;
        _tabHost = (TabHost) ret.findViewById(android.R.id.tabhost);
        // setup() must run before addTab when the TabHost comes from a layout rather than a
        // TabActivity.
        _tabHost.setup();

        Resources r = getResources ();
        // The tag strings must match the ones compared in onTabChanged and onResume. The add order
        // makes "account" index 0 and "purchase_history" index 1, which update relies on.
        _tabHost.addTab(_tabHost.newTabSpec("account").setIndicator
                (r.getString(R.string.account)).setContent(R.id.account_tab));
        _tabHost.addTab(_tabHost.newTabSpec("purchase_history").setIndicator
                (r.getString(R.string.purchase_history)).setContent(R.id.purchase_history_tab));

        _currentParentalPin = (EditText) ret.findViewById(R.id.current_parental_pin);

        _accountMessageText = (TextView) ret.findViewById(R.id.account_screen_message);
        String text = r.getString(R.string.account_screen_message);
        // The underline spans the whole text, from 0 to its length, so the message reads as a
        // tappable link.
        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(new UnderlineSpan(),0,spanString.length(),0);
        _accountMessageText.setText(spanString);
        _accountMessageText.setTextColor(r.getColor(R.color.blue_button_bottom));

        if (_accountMessageText != null) {
            _accountMessageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gets the target address from a string resource and opens it through goToUrl.
                    String megaCableLink = getActivity().getResources().getString(R.string.megacable_link);
                    goToUrl(megaCableLink);
                }
            });
        }

        // Obtain stored Tab i.e. the tab last viewed
        if (_tabTag != null && _tabTag.length() > 0) {
            // The tab is restored before the change listener is attached, so no onTabChanged fires
            // and no data loads from this line; onResume loads purchase history if that tab is
            // shown.
            _tabHost.setCurrentTabByTag(_tabTag);
        }
        // Each tab switch records the new tag and loads that tab's data, from cache if present or
        // from the server if not.
        _tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Obtain the newly selected tab and remember it.
                _tabTag = _tabHost.getCurrentTabTag();
                if (tabId.equals("account")) {

                    // Bring the soft keyboard back when the account tab is displayed
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // Shows the keyboard for the current parental PIN field, which is on the
                        // account tab.
                        imm.showSoftInput(_currentParentalPin, 0);
                    }

                    setAccountInfo();
                } else if (tabId.equals("purchase_history")) {
                    // Hide the keyboard when the history tab is displayed
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // Hides the keyboard using the window token of an account-tab field, since
                        // the history tab has no text input.
                        imm.hideSoftInputFromWindow(_currentParentalPin.getWindowToken(), 0);
                    }
                    setPurchaseHistory();
                }
            }
        });

        // Obtain stored Tab i.e. the tab last viewed (for storing)
        _tabTag = _tabHost.getCurrentTabTag();

        // Registers for login changes. If no user is logged in, the layout stays invisible and the
        // activity opens sign-in; update makes it visible after a login.
        RemoteInterface.getDefaultInterface().addObserver(this);
        if (RemoteInterface.getDefaultInterface().isLoggedIn() == false) {
            ret.setVisibility(View.INVISIBLE);
            ((AndroidReferenceSolutionActivity) getActivity()).signInClicked(null);
        }

        _progressBar = (ProgressBar) ret.findViewById(R.id.progress_bar);

        // The account tab stays as laid out until setAccountInfo fills it and sets it visible.
        _accountInfoView = ret.findViewById(R.id.account_tab);
        _firstName = (EditText) ret.findViewById(R.id.firstname);
        _lastName = (EditText) ret.findViewById(R.id.lastname);
        _email = (EditText) ret.findViewById(R.id.email);
        _currentPassword = (EditText) ret.findViewById(R.id.current_password);
        _newPassword = (EditText) ret.findViewById(R.id.new_password);
        _confirmNewPassword = (EditText) ret.findViewById(R.id.confirm_new_password);

        _newParentalPin = (EditText) ret.findViewById(R.id.new_parental_pin);
        _confirmNewParentalPin = (EditText) ret.findViewById(R.id.confirm_new_parental_pin);

        _currentPurchasePin = (EditText) ret.findViewById(R.id.current_purchase_pin);
        _newPurchasePin = (EditText) ret.findViewById(R.id.new_purchase_pin);
        _confirmNewPurchasePin = (EditText) ret.findViewById(R.id.confirm_new_purchase_pin);

        // Called only after the account fields and progress bar are bound, since both branches of
        // setAccountInfo write to them.
        setAccountInfo();

        // spinner setup
        final Spinner spinner = (Spinner) ret.findViewById(R.id.sort_spinner);
        // The spinner shows the labels from sort_type_array; the listener maps the selected
        // position to the same index in sort_types_array_mapping, so the two arrays must line up.
        SelectorAdapter<CharSequence> adapter = new SelectorAdapter<CharSequence>(getActivity(),
                R.layout.spinner_item);
        String[] types = getResources().getStringArray(R.array.sort_type_array);
        adapter.addAll(types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The listener is attached in a posted Runnable, after the spinner's initial setup;
        // _isFirstLoad then absorbs the first selection callback.
        spinner.post(new Runnable() {
            public void run() {
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int selectionIndex, long id) {
                        if (_isFirstLoad) {
                            _isFirstLoad = false;
                        } else {
                            // Clearing the cache makes setPurchaseHistory fetch page 0 again in
                            // the new order; that fetch's handler also resets _pageOffset.
                            _purchases = null;
                            String[] types = SettingsFragment.this.getResources().getStringArray(R.array.sort_types_array_mapping);
                            // Only the mapping value "name" sorts by name. Any other value at that
                            // index sends false.
                            if (types[selectionIndex].equals("name")) {
                                _sortPurchaseHistoryByName = true;
                            } else {
                                _sortPurchaseHistoryByName = false;
                            }
                            setPurchaseHistory();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });

        // Place the Parental Pin Controls in the screen:
        View parentalPinView = ret.findViewById(R.id.parental_pin);
        // The parental PIN controls are made visible in code rather than left to the layout's
        // setting.
        parentalPinView.setVisibility(View.VISIBLE);

        Button saveButton = (Button) ret.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the parental pair and the purchase pair must match. Two empty fields count
                // as matching, so an unchanged purchase PIN passes here.
                if (!(_newParentalPin.getText().toString().equals(_confirmNewParentalPin.getText().toString())) ||
                        !(_newPurchasePin.getText().toString().equals(_confirmNewPurchasePin.getText().toString()))) {
                    Toast.makeText(getActivity(), R.string.pins_dont_match, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Only the parental PIN length is checked, and both fields must be exactly 4
                    // characters. An empty new parental PIN fails here, so every save must include
                    // one; the purchase PIN has no length rule.
                    if (_newParentalPin != null && _confirmNewParentalPin != null
                            && (_newParentalPin.length() != 4 || _confirmNewParentalPin.length() != 4)) {
                        Toast.makeText(getActivity(), R.string.pin_mustbe_4_digits, Toast.LENGTH_LONG).show();
                    }else{
                        // The progress dialog stays up until the handler runs. The request sends
                        // all fields at once; the current values are always included, while the
                        // new password and purchase PIN may be null.
                        final CenteredProgressDialog dialog = CenteredProgressDialog.show(getActivity());

                        //make call to api to save new pins
                        RemoteInterface.getDefaultInterface().updateAccountInfo(
                                _email.getText().toString(), _firstName.getText().toString(), _lastName.getText().toString(),
                                // an empty new password or purchase PIN is sent as null: unchanged
                                _currentPassword.getText().toString(), _newPassword.length() > 0 ? _newPassword.getText().toString() : null,
                                _currentParentalPin.getText().toString(), _newParentalPin.getText().toString(),
                                _currentPurchasePin.getText().toString(), _newPurchasePin.length() > 0 ? _newPurchasePin.getText().toString() : null,
                                new RemoteInterface.SettingsCompletionHandler<Boolean, String>() {
                                    @Override
                                    public void onCompletion(Boolean result, String msg) {
                                        // Toasts need the activity, so nothing is shown or
                                        // dismissed once the fragment is detached.
                                        if (getActivity() != null) {
                                            if (result) {
                                                // A server message is shown only if it is non-empty
                                                // and not the literal text "null"; otherwise the
                                                // generic success string is used.
                                                if (msg != null && msg.length() > 0 && msg.equalsIgnoreCase("null") == false) {
                                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(getActivity(),
                                                            getActivity().getResources().getString(R.string.parental_pin_updated),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                // Any false result shows the same failure string,
                                                // whatever message came back.
                                                Toast.makeText(getActivity(),
                                                        getActivity().getResources().getString(R.string.failed_to_update_pin),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                            dialog.dismiss();
                                        }
                                    }
                                }
                        );
                    }
                }
            }
        });

        Button forgotPinButton = (Button) ret.findViewById(R.id.forgot_pin_button);
        forgotPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a progress dialog that is dismissed only when the forgot-PIN reply arrives
                // while the fragment is attached.
                final CenteredProgressDialog dialog = CenteredProgressDialog.show(getActivity());
                RemoteInterface.getDefaultInterface().forgotParentPIN(getActivity(),
                        new RemoteInterface.MessageCompletionHandler<Boolean, String>() {
                            @Override
                            public void onCompletion(Boolean result, String msg) {
                                if (getActivity() != null) {
                                    // The server's message is shown as is, for success and failure
                                    // alike.
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                }
                            }
                        }
                );
            }
        });

        // Kept in a static field; setPurchaseHistory looks the list up again in the current view
        // before setting its adapter.
        _purchasesListView = (ListView) ret.findViewById(R.id.purchase_history_listview);


        _firstNameText = (TextView) ret.findViewById(R.id.firstnametext);
        _lastNameText = (TextView) ret.findViewById(R.id.lastnametext);
        _emailText = (TextView) ret.findViewById(R.id.emailtext);

        // Each label is built as resource text, a space and the value from RemoteInterface, so a
        // label "Email:" with user name U becomes "Email: U". If anything throws, the labels keep
        // their layout text.
        if (RemoteInterface.getDefaultInterface().isLoggedIn()) {
            try {
                    String firstNameTxt = "";
                    String lastNameTxt = "";
                    String emailTxt = "";

                    // When the fragment is detached, the three labels are set to empty strings
                    // instead.
                    if (getActivity() != null) {

                        firstNameTxt = getActivity().getResources().getString(R.string.first_name_text);
                        lastNameTxt = getActivity().getResources().getString(R.string.last_name_text);
                        emailTxt = getActivity().getResources().getString(R.string.email_text);

                        firstNameTxt = firstNameTxt + " ";
                        lastNameTxt = lastNameTxt + " ";
                        emailTxt = emailTxt + " ";

                        // Append values
                        firstNameTxt = firstNameTxt + RemoteInterface.getDefaultInterface().getFirstName();
                        lastNameTxt = lastNameTxt + RemoteInterface.getDefaultInterface().getLastName();
                        emailTxt = emailTxt + RemoteInterface.getDefaultInterface().getUserName();
                    }

                _firstNameText.setText(firstNameTxt);
                _lastNameText.setText(lastNameTxt);
                _emailText.setText(emailTxt);

            } catch (Exception e1) {
            }
        }
        return ret;
    }

    /**
     * Restoring the tab in onCreateView fires no tab-change callback, so the purchase history is
     * loaded here whenever that tab is current.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (_tabHost != null) {
            // remember the current tab
            _tabTag = _tabHost.getCurrentTabTag();
            if (_tabTag.equals("purchase_history")) {
                try {
                    // keep the keyboard hidden on the purchase history tab
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                } catch (Exception e) {

                }
                setPurchaseHistory();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // onCreateView adds this fragment again when its view is made again
        RemoteInterface.getDefaultInterface().deleteObserver(this);
        // Removing the observer before the view is destroyed keeps update from writing to views of
        // a layout that is gone.
        super.onDestroyView();
    }

    /**
     * Works in two passes. With cached data it fills the fields and shows the tab. Otherwise, if a
     * user is logged in, it shows the progress bar and fetches, and the handler caches the result
     * and calls this method again, which then takes the first branch. A null reply returns before
     * touching any view.
     */
    private void setAccountInfo() {
        if (_accountInfo != null) {
            _firstName.setText(_accountInfo.getFirstName());
            _lastName.setText(_accountInfo.getLastName());
            _email.setText(_accountInfo.getEmail());
            _accountInfoView.setVisibility(View.VISIBLE);
        } else if (RemoteInterface.getDefaultInterface().isLoggedIn()) {
            _progressBar.setVisibility(View.VISIBLE);
            RemoteInterface.getDefaultInterface().getAccountInfo(new RemoteInterface.CompletionHandler<AccountInfo>() {
                public void onCompletion(AccountInfo accountInfo) {
                    if (accountInfo != null) {
                        _accountInfo = accountInfo;
                    } else {
                        return;
                    }
                    if (getActivity() != null) {
                        setAccountInfo();
                        // Hidden only after the fields are filled, and only while the fragment is
                        // attached.
                        _progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void setPurchaseHistory() {
        /* Show the cached purchases, or fetch the first page when there are none */
        if (_purchases != null) {

            // getView() is null once the view is destroyed; then nothing is drawn but the cache is
            // kept for next time.
            View ret = this.getView();
            if (ret != null) {

                _purchasesListView = (ListView) ret.findViewById(R.id.purchase_history_listview);
                // A new adapter wraps the shared _purchases list on every call, so pages appended
                // to that list appear after notifyDataSetChanged. Rows are built in the overridden
                // getView.
                _purchasesListView.setAdapter(new ArrayAdapter<Entitlement>(getActivity(), R.id.title, _purchases) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        Log.d("#request#", "row " + position);
                        View rowView = convertView;
                        LayoutInflater inflater = (LayoutInflater) getContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Recycled rows are reused; a new purchase_cell is inflated only when the
                        // list has none to give.
                        if (rowView == null) {
                            rowView = inflater.inflate(R.layout.purchase_cell, null);
                        }
                        if (_purchases != null) {
                            Entitlement entitlement = _purchases.get(position);
                            ImageView image = (ImageView) rowView
                                    .findViewById(R.id.image);
                            ImageDownloader.download(entitlement.getProductImageUrl(), image);

                            TextView title = (TextView) rowView
                                    .findViewById(R.id.title);
                            title.setText(entitlement.getProductTitle());
                            TextView number = (TextView) rowView
                                    .findViewById(R.id.order_number);
                            String orderNumber =  getActivity().getResources().getString(R.string.order_number);
                            number.setText(orderNumber + " " + entitlement.getOrderNumber());
                            TextView date = (TextView) rowView
                                    .findViewById(R.id.order_date);
                            // Format the date that's passed in.
                            Date fDate = null;
                            // The order date is parsed as UTC and then formatted in the device's
                            // default zone with the same pattern. Example: 23:30:00 UTC shows as
                            // 01:30:00 on the next day on a device at UTC+2.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String strdate = entitlement.getOrderDate();
                            try {
                                fDate = simpleDateFormat.parse(strdate);
                            } catch (ParseException e) {
                                // After a ParseException fDate stays null, so the row shows the
                                // N/A label.
                                e.printStackTrace();
                            }
                            simpleDateFormat.setTimeZone(TimeZone.getDefault());

                            if (fDate != null) {
                                date.setText("Fecha de renta : " + simpleDateFormat.format(fDate));
                            } else {
                                date.setText("Fecha de renta : N/A");
                            }

                            TextView total = (TextView) rowView
                                    .findViewById(R.id.order_total);
                            total.setText("Total del orden : " + entitlement.getOrderTotal());

                            // Load the next page when the last row is shown, unless it is on its way
                            if (_pageOffset > 0 && position == getCount() - 1 && !_pageRequested) {
                                // Set before the request so more getView calls for the last row
                                // while scrolling don't send the same page again. The condition
                                // _pageOffset > 0 rules out both -1 (no more pages) and 0 (first
                                // page not loaded yet).
                                _pageRequested = true;
                                final ArrayAdapter purchaseAdapter = this;
                                // Asks for PAGE_SIZE items starting at _pageOffset times
                                // PAGE_SIZE. Example: with _pageOffset 2 and a PAGE_SIZE of 20,
                                // the request starts at item 40.
                                RemoteInterface.getDefaultInterface().getPurchaseHistory(_sortPurchaseHistoryByName,
                                        _pageOffset * RemoteInterface.PAGE_SIZE,
                                        RemoteInterface.PAGE_SIZE,
                                        new RemoteInterface.CompletionHandler<ArrayList<Entitlement>>() {
                                            @Override
                                            public void onCompletion(ArrayList<Entitlement> purchases) {
                                                _pageRequested = false;
                                                _progressBar.setVisibility(View.GONE);
                                                if (purchases != null &&
                                                        purchases.size() > 0) {
                                                    // A page shorter than PAGE_SIZE is the last one, so
                                                    // paging stops; a full page moves the offset on by
                                                    // one.
                                                    if (purchases.size() < RemoteInterface.PAGE_SIZE) {
                                                        _pageOffset = -1;
                                                    } else {
                                                        _pageOffset++;
                                                        Log.d("#request#", "pageOffset++ " + _pageOffset);
                                                    }
                                                    // Appended to the list the adapter wraps; skipped if
                                                    // the cache was cleared meanwhile by a sort change
                                                    // or logout.
                                                    if (_purchases != null) {
                                                        _purchases.addAll(purchases);
                                                    }
                                                    if (getActivity() != null) {
                                                        purchaseAdapter.notifyDataSetChanged();
                                                    }
                                                } else {
                                                    // No more data: stop paging.
                                                    _pageOffset = -1;
                                                }
                                            }
                                        });
                            }
                        }
                        return rowView;
                    }
                });

            }

        } else {
            // No cache, so page 0 is fetched; the progress bar shows until the reply arrives.
            _progressBar.setVisibility(View.VISIBLE);

            RemoteInterface.getDefaultInterface().getPurchaseHistory(_sortPurchaseHistoryByName, 0, RemoteInterface.PAGE_SIZE,
                    new RemoteInterface.CompletionHandler<ArrayList<Entitlement>>() {

                        @Override
                        public void onCompletion(ArrayList<Entitlement> purchases) {
                            _progressBar.setVisibility(View.GONE);
                            if (purchases != null &&
                                    purchases.size() > 0) {
                                // A full first page sets the offset to 1 so the last-row check can
                                // request the next page; a shorter one means everything fit, so
                                // paging stops at -1.
                                if (purchases.size() >= RemoteInterface.PAGE_SIZE) {
                                    _pageOffset = 1;
                                } else {
                                    _pageOffset = -1;
                                }
                                _purchases = purchases;
                                if (getActivity() != null) {
                                    // Runs this method again, now with a cache, to build the
                                    // adapter; skipped if the fragment was detached meanwhile.
                                    setPurchaseHistory();
                                }
                            } else {
                                // After an empty or null reply _purchases stays null, so the next
                                // call tries the first page again.
                                _pageOffset = -1;
                            }

                        }
                    });
        }
    }

    /*
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    public void update(Observable obs, Object obj) {

        /* logged in */
        if ((Boolean) obj == true) {
            // The argument is cast to Boolean, where true means logged in. The shared view becomes
            // visible, and the current tab index (0 account, 1 purchase history, as added in
            // onCreateView) picks which data to load.
            if (_view != null) {
                _view.setVisibility(View.VISIBLE);
            }
            if (_tabHost.getCurrentTab() == 0) // account info
            {
                setAccountInfo();
            } else if (_tabHost.getCurrentTab() == 1) /* purchase history */ {
                setPurchaseHistory();
            }

            try {
                    // Rebuilds the name and email labels as in onCreateView, now with the values
                    // of the user who just logged in.
                    String firstNameTxt = "";
                    String lastNameTxt = "";
                    String emailTxt = "";

                    if (getActivity() != null) {

                        firstNameTxt = getActivity().getResources().getString(R.string.first_name_text);
                        lastNameTxt = getActivity().getResources().getString(R.string.last_name_text);
                        emailTxt = getActivity().getResources().getString(R.string.email_text);

                        firstNameTxt = firstNameTxt + " ";
                        lastNameTxt = lastNameTxt + " ";
                        emailTxt = emailTxt + " ";

                    // Append values
                        firstNameTxt = firstNameTxt + RemoteInterface.getDefaultInterface().getFirstName();
                        lastNameTxt = lastNameTxt + RemoteInterface.getDefaultInterface().getLastName();
                        emailTxt = emailTxt + RemoteInterface.getDefaultInterface().getUserName();
                    }

                _firstNameText.setText(firstNameTxt);
                _lastNameText.setText(lastNameTxt);
                _emailText.setText(emailTxt);

            } catch (Exception e1) {
            }

        } else {
            // Logout path: the screen is hidden and both caches are cleared, so the next login
            // fetches fresh account data and a fresh first page.
            if (_view != null) {
                _view.setVisibility(View.INVISIBLE);
            }
            _accountInfo = null;
            _purchases = null;
            if (getActivity() != null) {
                ((AndroidReferenceSolutionActivity) getActivity()).signInClicked(null);
                // The progress bar is hidden only while attached, since the activity cast and
                // sign-in call above need an activity.
                _progressBar.setVisibility(View.GONE);
            }
        }
    }
}
