/*
 * Runs a keyword search through RemoteInterface, filtered by a content type picked in a spinner,
 * and lists the results with paging that never ends until a short page comes back. onCreateView
 * wires the spinner and may start the first search. search() fetches page one and, on the UI
 * thread, builds a fresh _products list and a SearchArrayAdapter over it. The adapter's getView
 * then fetches further pages into that same list. _shouldKeepPaging, _pageOffset and the static
 * _searchRunning flag are shared by these paths, and setViews turns them into which of list,
 * progress bar or empty text is visible.
 */
package com.cisco.android.reference.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.ImageDownloader;
import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.helper.SelectorAdapter;
import com.cisco.android.reference.model.Product;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchFragment extends ListFragment {

	/**
	 * Value sent as the video_content_type filter; it comes from types_array_mapping, and "all" in
	 * any letter case sends no filter.
	 */
	private String _contentType = "movie";

	private String _searchTerm;
	private ArrayList<Product> _products;	
	/**
	 * While true the adapter shows one extra loading row and setViews never shows the empty text;
	 * it is reset to true on each new search and cleared by the first short or null page.
	 */
	private boolean _shouldKeepPaging = true;
	/**
	 * Number of pages already loaded; the next page is requested at _pageOffset times PAGE_SIZE.
	 */
	private int _pageOffset;
	private View _progressBar;
	private TextView _noResultsView;

	/**
	 * Static, so a recreated view for the same term does not send the request again.
	 */
	private static String _lastSearch;
	private boolean _firstRun = true;
	/**
	 * Static, so it blocks a first-page search in any SearchFragment while one is in flight.
	 */
	private static boolean _searchRunning = false;

	SearchArrayAdapter _adapter;

	public SearchFragment() {
	}
	
	public SearchFragment(String keyword) {				
		_searchTerm = keyword;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("#SEARCH#","setting search is running to false on create");		
		_searchRunning = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		// Retaining the instance keeps _products and _searchTerm across configuration changes,
		// which lets onResume rebuild the adapter without a new request.
		this.setRetainInstance(true);

		View ret = inflater.inflate(R.layout.search_main, container, false);

		_progressBar = ret.findViewById(R.id.progress_bar);
		_noResultsView = (TextView)ret.findViewById(R.id.empty_text);

		_progressBar.setVisibility(View.INVISIBLE);

		final Spinner spinner = (Spinner) ret.findViewById(R.id.type_spinner);

		SelectorAdapter<CharSequence> adapter = new SelectorAdapter<CharSequence>(getActivity(), R.layout.spinner_item);
		String[] types = getResources().getStringArray(R.array.types_array);
		adapter.addAll(types);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// The listener is attached from a posted runnable, after the spinner has its adapter; a
		// callback with an unchanged type only clears _firstRun or hides the progress bar.
		spinner.post(new Runnable() {
			public void run() {
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view, int pos,	long id) 
					{
						String[] types = getResources().getStringArray(R.array.types_array_mapping);

						// The selected position indexes types_array_mapping, which must stay
						// parallel to the display array types_array.
						String newType = types[pos];

						if( newType.equals(_contentType) || _searchTerm == null)
						{
							Log.d("#SEARCH#","search was the same");
							//first time running, we don't have to search
							//since it was searched in creation
							if (!_firstRun)
							{								
								Log.d("#SEARCH#","not the first run");
								
								_progressBar.setVisibility(View.INVISIBLE);
							} 						
							else 
							{
								Log.d("#SEARCH#","first run");
								_firstRun = false;
							}
						}
						else if(_searchTerm != null)
						{
							Log.d("#SEARCH#","inside drop down sending search");

							_contentType = newType;
							search();
						}

					}
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
			}
		});

		// Strings are compared by reference here, so only a term object different from the last
		// one starts a search.
		if (_lastSearch != _searchTerm && _searchTerm != null)
		{
			_lastSearch = _searchTerm;

			if (_progressBar != null && _noResultsView != null)
			{
				Log.d("#SEARCH#","showing progress");
				_noResultsView.setVisibility(View.GONE);
			}

			search();			
		} 

		return ret;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// backward compatibility
		if ( Build.VERSION.SDK_INT > 11 ) 
		{
			ActionBar ab = getActivity().getActionBar();
			ab.setDisplayHomeAsUpEnabled(true);		
		} 
		else 
		{
			AndroidReferenceSolutionActivity aRSA = (AndroidReferenceSolutionActivity) getActivity();
			if (aRSA != null)
			{
				aRSA.searchClicked(null);
				aRSA.setIsSearching(true);
			}
		}

		// After a retained restart the list still exists, so it is rebound to a new adapter before
		// the views are set.
		if (_products != null)
		{
			_adapter = new SearchArrayAdapter(_products);
			setListAdapter(_adapter);
		}
		setViews();
	}

	@Override
	public void onHiddenChanged(boolean hidden) 
	{
		super.onHiddenChanged(hidden);
	}

	@Override	
	public void onSaveInstanceState(Bundle outState)
	{        	
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		super.onStart();		        	
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}        

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (Build.VERSION.SDK_INT <= 11)
		{
			AndroidReferenceSolutionActivity aRSA = (AndroidReferenceSolutionActivity) getActivity();
			if (aRSA != null)
			{
				aRSA.setIsSearching(false);
			}
		} 
	}

	private void setViews()
	{
		Log.d("#SEARCH#","setting views 1");
		
		// No more pages and nothing found shows the empty text; any list, even while paging, shows
		// the list. With a null list that is still paging, nothing changes.
		if (!_shouldKeepPaging && ( _products == null || _products.size() == 0))
		{
			Log.d("#SEARCH#","setting views 2");
			_noResultsView.setVisibility(View.VISIBLE);
			getListView().setVisibility(View.INVISIBLE);
			_progressBar.setVisibility(View.GONE);
		}
		else if (_products != null)
		{
			Log.d("#SEARCH#","setting views 3");
			getListView().setVisibility(View.VISIBLE);
			_progressBar.setVisibility(View.GONE);
			_noResultsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignored while another search is running: the term is stored but the old results stay until a
	 * later search.
	 */
	public void setSearchTerm(String keyword)
	{
		_searchTerm = keyword;
		search();
	}

	private void search()
	{	
		if (_searchRunning)
		{
			Log.d("#SEARCH#","returning because search is running " + this.toString());
			return;
		}

		// The flag is set before the request, so a second call from the spinner or setSearchTerm
		// returns at once instead of queueing.
		_searchRunning = true;

		Log.d("#SEARCH#","SearchFragment 1 thread = " + Thread.currentThread().getId());

		HashMap<String, String> filters = new HashMap<String, String>(1);

		if(! _contentType.equalsIgnoreCase("all"))
		{
			filters.put("video_content_type", _contentType);
		}		

		_shouldKeepPaging = true;
		// The first page is requested at offset 0, so the adapter's next request starts at one
		// page in.
		_pageOffset = 1;
		if (_progressBar != null)
		{
			_progressBar.setVisibility(View.VISIBLE);
		}

		Log.d("#SEARCH#","SearchFragment #SENDING SEARCH#");
		
		RemoteInterface.getDefaultInterface().searchProductsWithKeyword(_searchTerm, filters, RemoteInterface.PAGE_SIZE, 0, new RemoteInterface.CompletionHandler<ArrayList<Product>>() {

			@Override
			public void onCompletion(final ArrayList<Product> products) 
			{
				// Cleared on the callback thread too, so a detached fragment that returns below
				// does not block every later search.
				_searchRunning = false;

				Log.d("#SEARCH#","Search returned " + this.toString());

				// the fragment may have been detached while the search was running
				Activity parentActivity = SearchFragment.this.getActivity();
				if (parentActivity == null)
				{
					return;
				}

				parentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						Log.d("#SEARCH#","runnable running " + this.toString());

						// A page shorter than PAGE_SIZE minus one ends paging; if PAGE_SIZE were
						// 20, a page of 18 stops it while 19 keeps it.
						if (products == null || products.size() < RemoteInterface.PAGE_SIZE-1)
						{
							_shouldKeepPaging = false;
						} 
						// A new list replaces the old results; the adapter built below holds this
						// same list, so the addAll after it shows up in the adapter.
						_products = new ArrayList<Product>();


						// The view may be gone by the time the runnable runs; then only the flag
						// is cleared.
						if (SearchFragment.this.getActivity() != null && SearchFragment.this.getView() != null)
						{
							if (_products != null)
							{

								try
								{
									_adapter = new SearchArrayAdapter(_products);
									_products.addAll(products);
									setListAdapter(_adapter);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}


							}
							else
							{
								Log.d("#SEARCH#","products where null");
								_progressBar.setVisibility(View.VISIBLE);
								_noResultsView.setVisibility(View.GONE);
							}

							setViews();
						}
						else
						{
							Log.d("#SEARCH#","view is null");
						}

						Log.d("#SEARCH#","Setting search running to false " + this.toString());
						_searchRunning = false;
					}
				});
			}
		});  
	}

	private class SearchArrayAdapter extends ArrayAdapter<Product>
	{
		public SearchArrayAdapter(ArrayList<Product> products) 
		{
			super(getActivity(), R.layout.search_cell, R.id.category_title, products);
		}

		@Override
		public int getCount()
		{
			// The extra row has no item, so getItem throws for it and getView draws it as a
			// progress row.
			return _shouldKeepPaging ? super.getCount() + 1 : super.getCount();
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) 
		{
			View rowView = convertView;

			try
			{
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if (rowView == null) {
					rowView = inflater.inflate(R.layout.search_cell, null);
				}

				View textLayout = rowView.findViewById(R.id.text_layout);
				View progressBar = rowView.findViewById(R.id.progress_bar);

				try {

				Product product =  getItem(position);
				
				// Drawing the last real product row starts the next page. For example, with 20
				// products and paging on, getCount() is 21 and the fetch fires at position 19.
				// The list is disabled while a page is on its way, so a row drawn again asks no more.
				if (_shouldKeepPaging && position == getCount()-2 && parent.isEnabled())
					{
						HashMap<String, String> filters = new HashMap<String, String>(1);


						if(! _contentType.equalsIgnoreCase("all"))
						{
							filters.put("video_content_type", _contentType);
						}

						// Disabling the list stops a redraw of the same row from sending a second
						// request for the same page.
						parent.setEnabled(false);

						// Uses the current _searchTerm and _contentType, so a page appended after
						// the user changes type comes from the new query.
						RemoteInterface.getDefaultInterface().searchProductsWithKeyword(_searchTerm, filters, RemoteInterface.PAGE_SIZE, _pageOffset * RemoteInterface.PAGE_SIZE, new RemoteInterface.CompletionHandler<ArrayList<Product>>() {

							@Override
							public void onCompletion(final ArrayList<Product> products) {

								// Counted even for a null page, though paging then stops.
								_pageOffset++;

								if (products == null || products.size() < RemoteInterface.PAGE_SIZE-1)
								{
									_shouldKeepPaging = false;
								}

								if (products != null)
								{
									Activity parentActivity = getActivity();
									if (parentActivity != null)
									{
										parentActivity.runOnUiThread(new Runnable() {

											@Override
											public void run() {

												// Appends to the list the adapter holds, so
												// notifyDataSetChanged shows the new rows and, once
												// paging stops, drops the loading row.
												_products.addAll(products);
												SearchArrayAdapter.this.notifyDataSetChanged();
												parent.setEnabled(true);

											}
										});
									}
								}
								else
								{
									// With no page, paging is already off, so this refresh removes
									// the loading row and the list is enabled again.
									notifyDataSetChanged();
									parent.setEnabled(true);
								}
							}
						});
					}
				
				
					textLayout.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					
					// A null product leaves the recycled row's old contents in place.
					if (product != null)
					{
						ImageView imageView = ((ImageView)rowView.findViewById(R.id.image));

						ImageDownloader.download(product.getImageUrl(),imageView );

						TextView title = (TextView) rowView.findViewById(R.id.title);
						title.setText(product.getName());

						TextView length = (TextView)rowView.findViewById(R.id.length);
						// The length line is written only when the product has at least one genre,
						// and names just the first.
						if (product.getGenres() != null && product.getGenres().size() > 0)
							length.setText(product.getLength() + " " + getResources().getString(R.string.min) + " - " + product.getGenres().get(0).getName());

						TextView rated = (TextView)rowView.findViewById(R.id.rated);
						rated.setText(product.getParentalRating());

						TextView typeTV = (TextView)rowView.findViewById(R.id.type);
						// Any content type other than "tvshow" is labelled as a movie.
						if (product.getVideoContentType().equals("tvshow"))
							typeTV.setText(getResources().getString(R.string.tvshow));
						else
							typeTV.setText(getResources().getString(R.string.movie));
					}

				}
				catch (IndexOutOfBoundsException e)
				{	
					// Reached for the loading row past the end of _products: the text is hidden
					// and the row's spinner shown.
					textLayout.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
				}

				if (rowView != null)
					rowView.setBackgroundColor(Color.parseColor("#002A50"));

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return rowView;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions past the loaded list belong to the loading row, so clicks on it do nothing.
		if (_products.size() > position)
			try
		{
			AndroidReferenceSolutionActivity aRSA = (AndroidReferenceSolutionActivity) getActivity();

			if (aRSA != null)
			{
				FragmentManager fragmentManager = aRSA.getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				Fragment fragment = new ProductDetailsFragment(_products.get(position));
				aRSA.setCurrentFragment(fragment);
				// This fragment is detached, not removed, and the transaction goes on the back
				// stack, so going back reattaches it with its results.
				transaction.detach(this);
				transaction.add(R.id.fragment_container, fragment,"product_details");
				transaction.addToBackStack(null);
				transaction.commit();
			}
		}
		catch (Exception e)
		{
			Log.d("#EXCEPTION#",e.getMessage());
		}
	}

}
