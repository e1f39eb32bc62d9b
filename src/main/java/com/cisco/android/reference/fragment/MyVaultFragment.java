/*
 * Shows the signed-in user's rentals or one of two favourites lists (wishlist assets or channel
 * favourites), chosen from a type spinner, with a second spinner for name or date order on
 * rentals. Choosing a type, changing the sort, signing in (through update) or removing a favourite
 * reloads the current list from its first page of RemoteInterface.PAGE_SIZE items. While the last
 * page received was full, binding the last row asks for the page at offset _pageOffset *
 * PAGE_SIZE; the callback appends it to the shared list, rebuilds the adapter and restores the
 * scroll position. _isGettingPage keeps one page request in flight at a time. The paging flags are
 * static, so every instance of this fragment shares them.
 */
package com.cisco.android.reference.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.ImageDownloader;
import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.helper.SelectorAdapter;
import com.cisco.android.reference.helper.WishListCache;
import com.cisco.android.reference.model.Entitlement;
import com.cisco.android.reference.model.Product;
import com.cisco.android.reference.model.WishListItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so RemoteInterface can report sign-in changes through update; it registers
 * in onCreateView and unregisters in onDestroy.
 */
public class MyVaultFragment extends ListFragment implements Observer {

	/**
	 * Shown over the hidden list while a first page loads, and hidden again by the load callbacks
	 * or on sign-out.
	 */
	private View _progressBar;

	private TextView _emptyText;

	/**
	 * The rentals shown; the adapter wraps this same list, so later pages added here show up after
	 * the adapter is rebuilt. It is null after a type change or sign-out until the next load
	 * returns.
	 */
	private ArrayList<Entitlement> _entitlements;

	/**
	 * Holds the rows of both favourites types; which kind it holds follows _vaultType at load
	 * time.
	 */
	private ArrayList<WishListItem> _wishListItems;

	/**
	 * Label of the last type loaded; onCreateView sets it empty so the first selection always
	 * differs and starts a load.
	 */
	private String _contentType;
	/**
	 * Static, so the last view created owns it; it is shown only for rentals.
	 */
	private static Spinner _sortTypeSpinner;

	/**
	 * These values must match the order of types_array_vault, because the type listener stores the
	 * chosen position directly in _vaultType.
	 */
	public static final Integer VAULT_TYPE_RENTALS = 0;
	public static final Integer VAULT_TYPE_WISHLIST_ASSETS = 1;
	public static final Integer VAULT_TYPE_WISHLIST_CHANNELS = 2;
	
	private Integer _vaultType = VAULT_TYPE_RENTALS;
	private Integer _rentalIndex = 0;
	/**
	 * The sort spinner position that means date order; any other position sorts by name.
	 */
	private Integer _dateIndex = 0;
	private Integer _wishlistIndex = 1;

	/**
	 * True while the last rentals page was full, which adds the loading row; cleared once a page
	 * shorter than PAGE_SIZE or a null result arrives.
	 */
	private static boolean _shouldKeepPaging = true;
	private static boolean _shouldKeepPagingEPG; // for epg paging
	private static boolean _shouldKeepPagingWishlist = false; // for wishlist
																// paging

	private static boolean _isGettingEntitlements = false;
	/**
	 * With _isGettingEntitlements, these record which list kind is loading; they are reset when
	 * the view is created or destroyed.
	 */
	private static boolean _isGettingWishList = false;
	private static boolean _isGettingEPG = false;
	private static boolean _loginOutstanding = false;

	/**
	 * Pages already received for the current list; it is set to 1 when the first page (offset 0)
	 * is requested. If PAGE_SIZE were 20, the next requests would use offsets 20, 40 and so on.
	 */
	private int _pageOffset;
	// Set while a next page has been asked for and has not arrived, so binding the last row again
	// does not ask for the same page twice.
	private boolean _isGettingPage = false;

	/**
	 * True sends "purchaseDate" for rentals and "date" for the wishlist; channel favourites always
	 * sort by "name".
	 */
	private boolean _sortByDate = true;

	private static boolean _isFirstSortSelect = false;
	
	/**
	 * The type spinner, disabled while a first page is in flight so the type cannot change under
	 * the request.
	 */
	private Spinner _spinner = null;

	private static boolean _isGettingProductDetails = false;
	private static boolean _isCheckingPermissions = false;
	
	/**
	 * Read by the paging callbacks to keep the first visible row after the adapter is replaced.
	 */
	private ListView _listView;
	
	public boolean isRentals(){ return _vaultType == VAULT_TYPE_RENTALS; }
	public boolean isChannels(){ return _vaultType == VAULT_TYPE_WISHLIST_CHANNELS; }
	
	private static boolean _hasPlaybackPermission = false; // Assume no playback permission

	/**
	 * Both favourites types share the no_favourites message; only rentals use no_entitlements.
	 */
	private void setEmptyTextMessage() {
		if (isRentals()) {
			if (_emptyText != null)
				_emptyText.setText(getActivity().getResources().getString(
						R.string.no_entitlements));
		}
		else {
			if (_emptyText != null)
				_emptyText.setText(getActivity().getResources().getString(
						R.string.no_favourites));
		}
	}

	/**
	 * setRetainInstance(true) keeps this instance and its lists across activity re-creation, so
	 * only the views are rebuilt here.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View ret = inflater.inflate(R.layout.myvault_main, container, false);

		setRetainInstance(true);

		RemoteInterface.getDefaultInterface().addObserver(this);
		_contentType = "";
		_isFirstSortSelect = true;
		_progressBar = ret.findViewById(R.id.progress_bar);
		_emptyText = (TextView) ret.findViewById(R.id.empty_text);

		setEmptyTextMessage();

		// The empty text stays hidden until a load completes with no rows.
		_emptyText.setVisibility(View.GONE);

		// These flags are static and may be left set by an earlier view, so they start clear.
		_isGettingEntitlements = false;
		_isGettingWishList = false;
		_isGettingEPG = false;

		final Spinner sortTypeSpinner;
		sortTypeSpinner = (Spinner) ret.findViewById(R.id.sort_spinner);
		_sortTypeSpinner = sortTypeSpinner;

		final Spinner spinner = (Spinner) ret.findViewById(R.id.type_spinner);
		_spinner = spinner;
		// Filled from types_array_vault; a position chosen here becomes _vaultType directly.
		SelectorAdapter<CharSequence> adapter = new SelectorAdapter<CharSequence>(
				getActivity(), R.layout.spinner_item);
		String[] types = getResources().getStringArray(R.array.types_array_vault);
		adapter.addAll(types);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// Android reports the initial selection once the spinner is laid out, and this listener
		// then runs the first load for position 0.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {

				String[] types = getResources().getStringArray(
						R.array.types_array_vault);

				String newType = types[pos];
				
				// The position is used as the vault type, so it relies on the array order matching
				// the VAULT_TYPE constants.
				_vaultType = pos;

				// Drops the previous type's rows before loading so a click cannot index a list of
				// the other kind.
				_entitlements = null;
				_wishListItems = null;

				if (getActivity() != null) {
					setListAdapter(null);

				}

				// Posted to the UI thread queue so the sign-in prompt opens after this selection
				// handling returns; the progress bar is hidden because no load starts while signed
				// out.
				spinner.post(new Runnable() {
					@Override
					public void run() {
						if (!RemoteInterface.getDefaultInterface().isLoggedIn()) {
							_progressBar.setVisibility(View.GONE);
							((AndroidReferenceSolutionActivity) getActivity())
									.signInClicked(null);
						}
					}
				});

				// A load starts only when the label differs from the last loaded one.
				if (!newType.equals(_contentType)) {
					_contentType = newType;

					// While signed out nothing is fetched; update() loads the current type after
					// sign-in.
					if (RemoteInterface.getDefaultInterface().isLoggedIn()) {
						Log.d("#VAULT#", "getting the wishlist at start");
						if (isRentals()) {
							if (_emptyText != null)
								_emptyText
										.setText(getActivity()
												.getResources()
												.getString(
														R.string.no_entitlements));
							// The sort spinner applies only to rentals, so it is hidden and
							// disabled for both favourites types.
							if (_sortTypeSpinner != null) {
								_sortTypeSpinner.setEnabled(true);
								_sortTypeSpinner.setVisibility(View.VISIBLE);
							}
							getProducts();
						} else {
							if (_emptyText != null)
								_emptyText.setText(getActivity()
										.getResources().getString(
												R.string.no_favourites));
							if (_sortTypeSpinner != null) {
								_sortTypeSpinner.setEnabled(false);
								_sortTypeSpinner.setVisibility(View.INVISIBLE);
							}
							getWishlist();
						}

					} else {
						getActivity();
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Sort choices come from sort_type_array; position _dateIndex means date order.
		SelectorAdapter<CharSequence> sortadapter = new SelectorAdapter<CharSequence>(
				getActivity(), R.layout.spinner_item);
		String[] sorttypes = getResources().getStringArray(R.array.sort_type_array);
		sortadapter.addAll(sorttypes);
		sortadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortTypeSpinner.setAdapter(sortadapter);

		// The sort listener is attached in a posted runnable, so it is set after onCreateView
		// returns rather than while the view is built.
		sortTypeSpinner.post(new Runnable() {
			@Override
			public void run() {
				sortTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {

						String[] types = getResources().getStringArray(
								R.array.types_array_mapping);

						String newType = types[pos];

						// For example position 0 sets date order and position 1 sets name order.
						if (pos == _dateIndex) {
							_sortByDate = true;
						} else {
							_sortByDate = false;
						}

						// A sort change reloads the current list from its first page with the new
						// order; while signed out it only records the choice.
						if (RemoteInterface.getDefaultInterface().isLoggedIn()) {
							if (isRentals())
								getProducts();
							else
								getWishlist();
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
		});

		_listView = (ListView) ret.findViewById(android.R.id.list);

		return ret;
	}

	/**
	 * Lists survive here because the instance is retained; only the static load flags are cleared.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		_isGettingEntitlements = false;
		_isGettingWishList = false;
		_isGettingEPG = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with addObserver in onCreateView so no notifications reach this fragment after it
		// is destroyed.
		RemoteInterface.getDefaultInterface().deleteObserver(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * obj must be a non-null Boolean, since it is unboxed. True (signed in) reloads the current
	 * type; false clears both lists and the adapter and, if this fragment is visible, sends the
	 * activity to VOD.
	 */
	public void update(Observable obs, Object obj) {
		_loginOutstanding = false;
		if ((Boolean) obj) {
			if (isRentals()) {
				getProducts();
			} else {
				getWishlist();
			}
		} else {
			_entitlements = null;
			_wishListItems = null;
			if (getActivity() != null) {
				setListAdapter(null);

				if (getActivity() != null
						&& isVisible())
					((AndroidReferenceSolutionActivity) getActivity())
							.vodClicked(null);

				_progressBar.setVisibility(View.GONE);
				_emptyText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts a fresh rentals list: marks rentals as loading, locks the type spinner, shows the
	 * progress bar and resets paging before asking for the first page.
	 */
	private void getProducts() {
		_isGettingEntitlements = true;
		_isGettingWishList = false;
		_isGettingEPG = false;
		
		if (_spinner!=null)
			_spinner.setEnabled(false);

		if (getView() != null) {
			setEmptyTextMessage();
			getListView().setVisibility(View.INVISIBLE);
			_progressBar.setVisibility(View.VISIBLE);
			_emptyText.setVisibility(View.GONE);
		}

		// Paging restarts so the loading row reappears; _pageOffset is 1 because the request below
		// covers offset 0, making the next page start at PAGE_SIZE.
		_shouldKeepPaging = true;
		_pageOffset = 1;
		_isGettingPage = false;

		String sort;
		if (!_sortByDate) {
			sort = "name";
		} else {
			sort = "purchaseDate";
		}
		
		// Asks for rentals from offset 0 with PAGE_SIZE items in the chosen sort order; the
		// callback fills the list.
		RemoteInterface
				.getDefaultInterface()
				.getEntitlementsWithFilters(
						null,
						0,
						RemoteInterface.PAGE_SIZE,
						sort,
						new RemoteInterface.CompletionHandler<ArrayList<Entitlement>>() {

							@Override
							public void onCompletion(
									ArrayList<Entitlement> entitlements) {
								
								if (_spinner!=null)
									_spinner.setEnabled(true);
								
								// A null or empty result shows the empty message; the list itself
								// is only replaced when the result is non-null.
								if (getActivity() != null
										&& (entitlements == null || entitlements
												.size() <= 0)) {
									_emptyText.setVisibility(View.VISIBLE);
								}
								// A short page means nothing more to fetch: if PAGE_SIZE were 20
								// and 13 came back, the adapter shows 13 rows and no loading row.
								if (entitlements == null
										|| entitlements.size() < RemoteInterface.PAGE_SIZE) {
									_isGettingEntitlements = false;
									_shouldKeepPaging = false;
								}

								// The reply can arrive after the fragment has left its activity;
								// in that case the list and views are left alone.
								if (getActivity() != null) {

									if (entitlements != null) {
										// The adapter wraps this very list, which the paging
										// callback later extends with addAll.
										_entitlements = entitlements;
										setListAdapter(new MyVaultArrayAdapter(
												_entitlements));
									}

									if (getView() != null) {
										getListView().setVisibility(View.VISIBLE);
										_progressBar.setVisibility(View.GONE);
									}
								}
							}
						});
	}

	/**
	 * Loads the first page of either favourites type, picking the wishlist or channel request from
	 * _vaultType, and sets up that type's paging flag.
	 */
	private void getWishlist() {

		if (getView() != null) {
			setEmptyTextMessage();
			getListView().setVisibility(View.INVISIBLE);
			_progressBar.setVisibility(View.VISIBLE);
			_emptyText.setVisibility(View.GONE);
		}

		String sort;
		if (!_sortByDate) {
			sort = "name";
		} else {
			sort = "date";
		}

		// Wishlist assets use getWishList with the chosen sort; channel favourites use
		// getEPGClientFavourites, in the else branch.
		if (!isChannels()) {
			_shouldKeepPagingWishlist = true;
			_shouldKeepPagingEPG = false;
			_isGettingWishList = true;
			_isGettingEntitlements = false;
			_isGettingEPG = false;
			
			if (_spinner!=null)
				_spinner.setEnabled(false);
			
			_pageOffset = 1;
			_isGettingPage = false;
			RemoteInterface
					.getDefaultInterface()
					.getWishList(
							0,
							RemoteInterface.PAGE_SIZE,
							sort,
							true,
							new RemoteInterface.CompletionHandler<ArrayList<WishListItem>>() {

								@Override
								public void onCompletion(
										ArrayList<WishListItem> wishListItems) {

									if (_spinner!=null)
										_spinner.setEnabled(true);
									
									// An empty or null result shows the empty message and ends the
									// load.
									if (getActivity() != null
											&& (wishListItems == null || wishListItems
													.size() <= 0)) {
										_emptyText.setVisibility(View.VISIBLE);
										_isGettingWishList = false;
									}
									
									// Only a full page keeps the wishlist paging flag set, which
									// makes binding the last row fetch more.
									if (wishListItems == null
											|| wishListItems.size() < RemoteInterface.PAGE_SIZE) {
										_isGettingWishList = false;
										_shouldKeepPagingWishlist = false;
									} else
										_shouldKeepPagingWishlist = true;
									
									// A non-null reply builds the adapter over _wishListItems and
									// reveals the list with 5-pixel dividers.
									if (getActivity() != null
											&& wishListItems != null) {
										
										_wishListItems = wishListItems;
										setListAdapter(new MyWishlistArrayAdapter(
												_wishListItems));
										
										if (getView() != null) {
											_progressBar
													.setVisibility(View.GONE);

											ListView listView = getListView();
											if (listView != null) {
												listView.setVisibility(View.VISIBLE);
												listView.setDividerHeight(5);
											}
										}

									} else {
										// Without an activity or a result, the list is emptied and
										// the progress bar hidden.
										_wishListItems = null;
										setListAdapter(null);
										_progressBar.setVisibility(View.GONE);
									}
								}
							});
		} else {
			// Channel favourites branch: the same steps, using the EPG paging flag.
			_isGettingEPG = true;
			_isGettingEntitlements = false;
			_isGettingWishList = false;
			_shouldKeepPagingEPG = true;
			_shouldKeepPagingWishlist = false;

			if (_spinner!=null)
				_spinner.setEnabled(false);
			
			_pageOffset = 1;
			_isGettingPage = false;
			
			// Channels always sort by name, whatever the sort spinner holds.
			sort = "name";
			
			RemoteInterface
					.getDefaultInterface()
					.getEPGClientFavourites(
							0,
							RemoteInterface.PAGE_SIZE,
							sort,
							new RemoteInterface.CompletionHandler<ArrayList<WishListItem>>() {

								@Override
								public void onCompletion(
										ArrayList<WishListItem> wishListItems) {

									if (_spinner!=null)
										_spinner.setEnabled(true);
									
									// Same rules as the wishlist callback, applied to the EPG
									// flags.
									if (getActivity() != null
											&& (wishListItems == null || wishListItems
													.size() <= 0)) {
										_emptyText.setVisibility(View.VISIBLE);
										_isGettingEPG = false;
									}
									
									if (wishListItems == null
											|| wishListItems.size() < RemoteInterface.PAGE_SIZE) {
										_isGettingEPG = false;
										_shouldKeepPagingEPG = false;
									} else
										_shouldKeepPagingEPG = true;
									
									// Only a non-null reply with the fragment still in its
									// activity replaces the channel list; otherwise it is cleared.
									if (getActivity() != null
											&& wishListItems != null) {
										_wishListItems = wishListItems;
										setListAdapter(new MyWishlistArrayAdapter(
												_wishListItems));
										
										if (getView() != null) {
											_progressBar
													.setVisibility(View.GONE);

											ListView listView = getListView();
											if (listView != null) {
												listView.setVisibility(View.VISIBLE);
												listView.setDividerHeight(5);
											}
										}

									} else {
										_wishListItems = null;
										setListAdapter(null);
										_progressBar.setVisibility(View.GONE);
									}
								}
							});
		}
	}

	/**
	 * Rentals open details over this list; wishlist items open details with this fragment
	 * detached; channels switch the activity to live TV.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		if (isRentals()) {
			// The loading row after the last entitlement opens nothing.
			if (position >= _entitlements.size())
				return;
			FragmentTransaction transaction = getActivity()
					.getSupportFragmentManager().beginTransaction();
			// The details fragment is built from the entitlement at this row and added over the
			// list on the back stack.
			Fragment fragment = new ProductDetailsFragment(
					_entitlements.get(position));

			transaction.add(R.id.fragment_container, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else if (!isChannels()) {
			// The size check skips positions past the end of the list.
			if (_wishListItems.size() > position) {
				FragmentTransaction transaction = getActivity()
						.getSupportFragmentManager().beginTransaction();
				// The details fragment gets a new WishListItem built from this row's entry, and
				// setSkuToParentSku is applied to that new object, not to the entry in
				// _wishListItems.
				WishListItem copyItem = new WishListItem(
						_wishListItems.get(position));
				copyItem.setSkuToParentSku();
				ProductDetailsFragment fragment = new ProductDetailsFragment(
						copyItem);
				AndroidReferenceSolutionActivity mainActivity = (AndroidReferenceSolutionActivity) getActivity();
				// Detaching hides this list while details show; popping the back stack reverses
				// the transaction and re-attaches it.
				transaction.detach(this);
				transaction.add(R.id.fragment_container, fragment,
						"product_details_fragment");
				transaction.addToBackStack(null);
				transaction.commit();
			}
		}
		else 
		{ // is Channels
			if (getActivity() != null) {
					((AndroidReferenceSolutionActivity) getActivity()).liveTVClicked (null);
			}
		}
	}

	/**
	 * Rows for rentals, plus one trailing loading row while more pages may exist; binding that row
	 * fetches the next page.
	 */
	private class MyVaultArrayAdapter extends ArrayAdapter<Entitlement> {

		public MyVaultArrayAdapter(ArrayList<Entitlement> entitlements) {
			super(getActivity(), R.layout.myvault_cell,
					R.id.category_title, entitlements);
		}

		@Override
		public int getCount() {
			// For example 20 entitlements with paging still on gives 21 rows, and row 20 is the
			// loading row.
			return _shouldKeepPaging ? super.getCount() + 1 : super.getCount(); 
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;

			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.myvault_cell, null);
			}

			// Recycled rows may still show a spinner, so it starts hidden and is shown only for
			// the loading row.
			ProgressBar progress = (ProgressBar) rowView
					.findViewById(R.id.progress_bar);
			progress.setVisibility(View.GONE);
			Entitlement entitlement = null;
			
			if (_shouldKeepPaging) {

				@SuppressWarnings("unused")
				int i = getCount() - 1;

				// Every position below the last maps to an entitlement; the last is the loading
				// row and leaves entitlement null.
				if (position < getCount() - 1) {
					entitlement = getItem(position);
				} else {
					Log.d("position", "position " + position + " count "
							+ getCount());
					// The first bind of the loading row requests the next page; _isGettingPage
					// blocks repeat requests until the callback clears it.
					if (position == getCount() - 1 && _shouldKeepPaging && !_isGettingPage) {
						_isGettingPage = true;
						String sort;
						if (!_sortByDate) {
							sort = "name";
						} else {
							sort = "purchaseDate";
						}

						// With _pageOffset 1 this asks for items PAGE_SIZE to 2 * PAGE_SIZE - 1 in
						// the current sort order.
						RemoteInterface
								.getDefaultInterface()
								.getEntitlementsWithFilters(
										null,
										_pageOffset * RemoteInterface.PAGE_SIZE,
										RemoteInterface.PAGE_SIZE,
										sort,
										new RemoteInterface.CompletionHandler<ArrayList<Entitlement>>() {

											@Override
											public void onCompletion(
													ArrayList<Entitlement> entitlements) {

												// The page counts as received whatever it holds, and
												// the guard is released for the next request.
												_pageOffset++;
												_isGettingPage = false;

												if (entitlements == null
														|| entitlements.size() < RemoteInterface.PAGE_SIZE) {
													_isGettingEntitlements = false;
													_shouldKeepPaging = false;
												}

												if (getActivity() != null
														&& entitlements != null) {

													// Replacing the adapter moves the list back to the
													// top, so the first visible row is saved here and
													// restored below.
													int index = _listView
															.getFirstVisiblePosition();
													// A page that arrives after a switch away from
													// rentals is not added, since the list now shows
													// another type.
													if (_entitlements != null
															&& isRentals()) {
														_entitlements
																.addAll(entitlements);
														setListAdapter(new MyVaultArrayAdapter(
																_entitlements));
														notifyDataSetChanged();
														_listView
																.setSelection(index);
													}
												}
											}
										});
					}
				}			
			} else {
				// With paging over, every position maps directly to an entitlement.
				_isGettingEntitlements = false;
				if (position < getCount()) {
					entitlement = getItem(position);
				}
			}

			if (entitlement != null) {

				ImageView imageView = (ImageView) rowView
						.findViewById(R.id.image);
				ImageDownloader.download(entitlement.getImageUrl(), imageView);

				TextView textView = (TextView) rowView.findViewById(R.id.title);
				textView.setText(entitlement.getName());

				TextView descriptionView = (TextView) rowView
						.findViewById(R.id.description);
				descriptionView.setText(entitlement.getShortDescription());

				TextView dateRentedView = (TextView) rowView
						.findViewById(R.id.date_rented);
				String dateRented = getActivity().getResources().getString(R.string.rental_date)+": ";
				// Purchase and expiry dates are read in the ISO-like pattern and shown as a short
				// date and as a date with time.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				DateFormat readableDate = new SimpleDateFormat("MMM dd, yyyy");
				DateFormat readableDateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm");
				String date = "";
				try {
					date = readableDate
							.format(df.parse(entitlement.getPurchaseDate()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				dateRentedView.setText(dateRented + date);

				String dateExpires = getActivity().getResources().getString(R.string.expiry_date)+": ";
				TextView dateExpiresView = (TextView) rowView
						.findViewById(R.id.date_expires);
				try {
					date = readableDateTime.format(df.parse(entitlement
							.getExpiryDate()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				dateExpiresView.setText(dateExpires + date);

				// The line shows the length, then " - " and the genres joined by ", ": length "1h
				// 45m" with Drama and Comedy gives "1h 45m - Drama, Comedy".
				String genreEntry = "";
				TextView genreView = (TextView) rowView.findViewById(R.id.length);

				if (entitlement.getGenres() != null
						&& entitlement.getGenres().size() > 0) {
					genreEntry = entitlement.getLength();
					for (int j = 0; j < entitlement.getGenres().size(); j++) {
						if (j == 0) {
							genreEntry += " - ";
						} else {
							genreEntry += ", ";
						}
						genreEntry += entitlement.getGenres().get(j).getName();
					}

					genreView.setText(genreEntry);
				}

				else {
					genreView.setText(entitlement.getLength());
				}

				TextView ratedTextView = (TextView) rowView
						.findViewById(R.id.rated);

				// A row without a rating, or a layout without the rated view, leaves that field
				// unchanged.
				if (ratedTextView != null
						&& entitlement.getParentalRating() != null) {
					ratedTextView.setText(entitlement.getParentalRating());

				}

			} else {
				progress.setVisibility(View.VISIBLE);
			}

			if (rowView != null)
				rowView.setBackgroundColor(Color.parseColor("#002A50"));

			return rowView;
		}
	}

	/**
	 * Rows for both favourites types; unlike the rentals adapter it adds no extra row, so the last
	 * real item is shown and binding it fetches the next page.
	 */
	private class MyWishlistArrayAdapter extends ArrayAdapter<WishListItem> {

		/**
		 * null, "null" and "n/a" in any case become an empty string, so placeholder text is not
		 * shown.
		 */
		private String normalizeString(String strInput) {
			String strOutput;
			if (strInput == null
					|| strInput.equalsIgnoreCase("null")
					|| strInput.equalsIgnoreCase("n/a"))
				strOutput = "";
			else
				strOutput = strInput;
			return strOutput;
		}

		/**
		 * super receives the _wishListItems field; every call in this file passes that same field,
		 * so the adapter and the field hold one list.
		 */
		public MyWishlistArrayAdapter(ArrayList<WishListItem> wishListItems) {
			super(getActivity(), R.layout.myvault_cell, R.id.category_title,
					_wishListItems);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View rowView = convertView;

			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.wishlist_product_list_item,
						null);
			}

			ProgressBar progress = (ProgressBar) rowView
					.findViewById(R.id.progress_bar);
			progress.setVisibility(View.GONE);
			
			WishListItem wishListItem = null;

			// Either paging flag being set means the last row should fetch more.
			if (_shouldKeepPagingWishlist || _shouldKeepPagingEPG) {

				@SuppressWarnings("unused")
				int i = getCount() - 1;

				if (position < getCount() - 1) {
					wishListItem = getItem(position);
				} else {
					Log.d("position", "position " + position + " count "
							+ getCount());
					// The last row shows its own item and, unless a page is already pending,
					// requests the next page for the current type.
					if (position == getCount() - 1) {
						if (_shouldKeepPagingWishlist || _shouldKeepPagingEPG) {

							wishListItem = getItem(position);

							// Get events - EPG or VOD
							String sort;
							if (!_sortByDate) {
								sort = "name";
							} else {
								sort = "date";
							}

							// Wishlist assets page through getWishList; the else branch pages
							// channel favourites by name.
							if (!_isGettingPage && !isChannels()) {
								_isGettingPage = true;
								RemoteInterface
										.getDefaultInterface()
										.getWishList(
												_pageOffset
														* RemoteInterface.PAGE_SIZE,
												RemoteInterface.PAGE_SIZE,
												sort,
												true,
												new RemoteInterface.CompletionHandler<ArrayList<WishListItem>>() {

													@Override
													public void onCompletion(
															ArrayList<WishListItem> wishListItems) {

														_pageOffset++;
														_isGettingPage = false;

														if (wishListItems == null
																|| wishListItems
																		.size() < RemoteInterface.PAGE_SIZE) {
															_isGettingWishList = false;
															_shouldKeepPagingWishlist = false;
														}

														if (getActivity() != null
																&& wishListItems != null) {

															int index = _listView
																	.getFirstVisiblePosition();
															// The page is appended only if the screen still
															// shows wishlist assets.
															if (_wishListItems != null
																	&& !isRentals()
																	&& !isChannels()) {
																_wishListItems
																		.addAll(wishListItems);
																setListAdapter(new MyWishlistArrayAdapter(
																		_wishListItems));
																notifyDataSetChanged();

																_listView
																		.setSelection(index);
															}
														}
													}
												});
							} else if (!_isGettingPage) {
								_isGettingPage = true;
								sort = "name";
								RemoteInterface
										.getDefaultInterface()
										.getEPGClientFavourites(
												_pageOffset
														* RemoteInterface.PAGE_SIZE,
												RemoteInterface.PAGE_SIZE,
												sort,
												new RemoteInterface.CompletionHandler<ArrayList<WishListItem>>() {

													@Override
													public void onCompletion(
															ArrayList<WishListItem> wishListItems) {

														_pageOffset++;
														_isGettingPage = false;

														if (wishListItems == null
																|| wishListItems
																		.size() < RemoteInterface.PAGE_SIZE) {
															_isGettingEPG = false;
															_shouldKeepPagingEPG = false;
														}

														// The page is appended only if the screen still
														// shows channel favourites.
														if (getActivity() != null
																&& wishListItems != null
																&& isChannels()) {

															int index = _listView
																	.getFirstVisiblePosition();

															if (_wishListItems != null) {
																_wishListItems
																		.addAll(wishListItems);
																setListAdapter(new MyWishlistArrayAdapter(
																		_wishListItems));
																notifyDataSetChanged();

																_listView
																		.setSelection(index);
															}
														}
													}
												});
							}
						}
					}
				}
			} else {
				// With no paging left, every position maps directly to an item.
				_isGettingWishList = false;
				_isGettingEPG = false;
				if (position < getCount()) {
					wishListItem = getItem(position);
				}
			}

			// Opens the product details, or live TV for channels
			rowView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Uses the position captured when the row was bound; positions past the list
					// end do nothing.
					if (_wishListItems.size() > position && !isChannels()) {
						FragmentTransaction transaction = getActivity()
								.getSupportFragmentManager().beginTransaction();
						WishListItem copyItem = new WishListItem(
								_wishListItems.get(position));
						copyItem.setSkuToParentSku();
						ProductDetailsFragment fragment = new ProductDetailsFragment(
								copyItem);
						AndroidReferenceSolutionActivity mainActivity = (AndroidReferenceSolutionActivity) getActivity();
						transaction.detach(MyVaultFragment.this);
						transaction.add(R.id.fragment_container, fragment,
								"product_details_fragment");
						transaction.addToBackStack(null);
						transaction.commit();
					} else if (isChannels()) { // is Channels
						if (getActivity() != null) {
							((AndroidReferenceSolutionActivity) getActivity()).liveTVClicked (null);
						}
					}
					
				}
			});

			if (wishListItem != null) {
				
				// Final copy so the remove button's listener can use this row's item.
				final WishListItem wishListItemFinal = wishListItem;
				
				ImageView headerImage = (ImageView) rowView
						.findViewById(R.id.show_details_image);

				ImageView imageView = (ImageView) rowView.findViewById(R.id.image_divider);
				
				TextView title = (TextView) rowView.findViewById(R.id.product_title);
				TextView duration = (TextView) rowView.findViewById(R.id.product_duration);
				TextView genre = (TextView) rowView
						.findViewById(R.id.product_genre);
				TextView description = (TextView) rowView.findViewById(R.id.product_description);
				TextView rated = (TextView) rowView
						.findViewById(R.id.rated);
				TextView videoContentType = (TextView) rowView
						.findViewById(R.id.video_content_type);
				
				Button buttonRemove = (Button) rowView.findViewById(R.id.remove_button);

				// Clearing text incase old data is still in fields;
				genre.setText("");
				// Recycled rows keep old text, so every field is blanked before the new item's
				// values are written.
				title.setText("");
				duration.setText("");
				description.setText("");
				videoContentType.setText("");
				rated.setText("");

				// Each bind gives the button a listener tied to the item now shown in the row.
				buttonRemove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (wishListItemFinal != null)
							doRemoveFromFavourites(wishListItemFinal);
					}
				});
				
				if (rated != null) {
					rated.setText(wishListItem.getParentalRating());
				}

				ImageDownloader.download(wishListItem.getImageUrl(), headerImage);

				if (description != null) {
					description.setText(normalizeString(wishListItem.getShortDescription()));
				}

				title.setText(wishListItem.getName());
				
				String concatString = null;
				String txt = wishListItem.getVideoContentType();

				// Only non-channel items get a label: "tvshow" in any case gives the tvshow
				// string, any other value gives movie.
				if (txt != null) {

					if (!isChannels()) {
						txt = txt.toLowerCase();
						if (txt.compareToIgnoreCase("tvshow") == 0)
							concatString = getResources().getString(
									R.string.tvshow);
						else
							concatString = getResources()
									.getString(R.string.movie); 
					}
				}

				// A separator is added when a length follows, so the label reads like "Movie | "
				// before the duration.
				if (concatString != null
						&& wishListItem.getLength() != null
						&& wishListItem.getLength().length() > 0) {
					concatString += " | ";
				}

				videoContentType.setText(normalizeString(concatString));

				if (concatString == null) {

					duration.setText(normalizeString(wishListItem.getLength()));
				} else {

					duration.setText(normalizeString(wishListItem.getLength()));
				}

				// Genres are joined with "," and no space, each normalized: Drama, null, Comedy
				// gives "Drama,,Comedy".
				String genreEntry = new String("");

				if (wishListItem.getGenres() != null
						&& wishListItem.getGenres().size() > 0) {

					for (int j = 0; j < wishListItem.getGenres().size(); j++) {

						if (j == 0) {
							genreEntry = normalizeString(wishListItem.getGenres()
									.get(j).getName());
						} else {
							genreEntry += ","
									+ normalizeString(wishListItem.getGenres().get(j)
											.getName());
						}
					}
					genre.setText(genreEntry);
				}
			} else {
				progress.setVisibility(View.VISIBLE);
			}
			return rowView;
		}
	}

	/**
	 * Asks the server to remove the product by SKU, flagging whether it is a channel favourite. On
	 * success it shows a toast, drops the SKU from WishListCache and reloads the current
	 * favourites list; on failure it only shows a toast.
	 */
	private void doRemoveFromFavourites(Product product) {

		if (product != null) {
			
			RemoteInterface
					.getDefaultInterface()
					.removeFromWishList(isChannels(), product.getSku(),
							new RemoteInterface.MessageCompletionHandler<Boolean, String>() {

								@Override
								public void onCompletion(Boolean status,
										String message) {
									Toast t;
									if (status) {

										// The toast is left out once the fragment has left its
										// activity; the cache and the list are still updated.
										if (getActivity() != null) {
											t = Toast.makeText(
													getActivity(),
													getActivity()
															.getResources()
															.getString(
																	R.string.has_been_removed_from_your_wishlist),
													Toast.LENGTH_LONG);

											t.show();
										}

										WishListCache
												.removeFromWishListCache(product
														.getSku());

										// The reload resets paging and fetches the first page
										// again, so the removed row disappears.
										getWishlist(); // refresh the wish list
										
									} else if (getActivity() != null) {
										t = Toast.makeText(
												getActivity(),
												getActivity()
														.getResources()
														.getString(
																R.string.failed_to_remove_product_from_wishlist),
												Toast.LENGTH_LONG);
										t.show();
									}

								}

							});
		}

	}

}
