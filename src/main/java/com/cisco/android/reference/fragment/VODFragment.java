/*
 * Shows a video catalog browse screen: a swipeable featured strip over rows of products, grouped
 * by promo category or, once a genre is picked, a paged flat result. The fragment tag picks the
 * root category fetched from the shared RemoteInterface; its promo category 1 fills the strip and
 * promo category 2 the rows. Completion handlers store replies in fields, and setUpFeaturedView
 * and reloadListView rebuild the views from them, so both can rerun after onPause tears the views
 * down. The fragment observes RemoteInterface and refetches when notified; the type and genre
 * spinners switch between modes.
 */
package com.cisco.android.reference.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.ImageDownloader;
import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.data.RemoteInterface.CompletionHandler;
import com.cisco.android.reference.helper.PageControl;
import com.cisco.android.reference.helper.SelectorAdapter;
import com.cisco.android.reference.model.Category;
import com.cisco.android.reference.model.Genre;
import com.cisco.android.reference.model.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class VODFragment extends Fragment implements Observer {
	/**
	 * Shared by every instance: the session id of the last request issued by
	 * reloadDataWithCategoryId, checked there to skip a repeated reload within the same session.
	 */
	private static String _lastSessionId; 
	/**
	 * Products per grid row. It is static and rewritten by onResume from the screen width, so a
	 * change reaches every instance. PAGE_LIMIT is computed once at class initialization from the
	 * starting value 6 and does not follow it.
	 */
	public static int PRODUCTS_PER_ROW = 6;
	/**
	 * Page size rounded up to the next full row of 6, adding a whole row when it is already a
	 * multiple. Example: a PAGE_SIZE of 20 gives 20 + 6 - 2 = 24; a PAGE_SIZE of 24 gives 24 + 6 -
	 * 0 = 30.
	 */
	public static final int PAGE_LIMIT = RemoteInterface.PAGE_SIZE + PRODUCTS_PER_ROW - RemoteInterface.PAGE_SIZE % PRODUCTS_PER_ROW;

	/**
	 * Derives orientation from the default display's current width and height rather than from the
	 * configuration. Equal sides give square, a narrower width gives portrait, and anything else
	 * gives landscape.
	 */
	public int getScreenOrientation()
	{
	    Display getOrient = getActivity().getWindowManager().getDefaultDisplay();
	    int orientation = Configuration.ORIENTATION_UNDEFINED;
	    if(getOrient.getWidth()==getOrient.getHeight()){
	        orientation = Configuration.ORIENTATION_SQUARE;
	    } else{ 
	        if(getOrient.getWidth() < getOrient.getHeight()){
	            orientation = Configuration.ORIENTATION_PORTRAIT;
	        }else { 
	             orientation = Configuration.ORIENTATION_LANDSCAPE;
	        }
	    }
	    return orientation;
	}
	
	
	private static boolean _bRanonce = false;
	
	/**
	 * Static, so the plus toggle's collapsed state of the featured strip carries over to every
	 * instance and to views rebuilt after a pause; setUpFeaturedView applies it last.
	 */
	private static boolean _isViewToggled = false;

	/**
	 * _categories holds the category-mode rows and is only replaced once every child reply is in.
	 * _products holds the genre-mode results and grows page by page.
	 */
	private ArrayList<Category> _categories;
	private ArrayList<Product> _products;

	private ArrayList<Genre> _genres;
	private Spinner _genreSpinner;
	private Spinner _typeSpinner;

	private ListView _categoryListView;
	/**
	 * True shows one horizontal row of products per entry (GridArrayAdapter); false shows one
	 * product per row (ListArrayAdapter). The grid toggle flips it.
	 */
	private boolean _isGrid = true;

	private View _progressBar;
	private View _view;
	/**
	 * Saved in onSaveInstanceState and read back in onCreate, so a recreated view keeps the
	 * loading look. reloadListView only reveals the list while this is false.
	 */
	private boolean _progressBarShowing = false;
	/**
	 * _shouldKeepPaging, _pageOffset and _pageRequested drive genre paging. They record whether
	 * another page may exist, how many pages have been received, and whether a page request is in
	 * flight.
	 */
	private boolean _shouldKeepPaging;
	private int _pageOffset;
	private boolean _pageRequested;

	private TextView _featuredTitle;
	private TextView _featuredSubtitle;

	private View _featuredView;
	private ViewFlipper _featuredViewFlipper;

	private PageControl _pageControl;
	private ToggleButton _plusToggle;
	private TextView _featuredProductTitle;

	/**
	 * _vodCategory is the tag's root category; its promo categories 1, 2 and 3 and its entity id
	 * feed the featured strip, the rows and the genre filters. _featuredCategory holds the strip's
	 * products.
	 */
	private Category _vodCategory;
	private Category _featuredCategory;

	private TextView _noResultsMessage;

	/**
	 * The category id and genre of the last reload. reloadListView reads _currentGenre to choose
	 * between category rows and genre results, and both adapters read it to decide whether to add
	 * a loading row.
	 */
	private String _currentCategory;

	private String _currentGenre;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the progress flag is restored here; the data itself survives configuration changes
		// through the retained instance below.
		if (savedInstanceState != null) {
			_progressBarShowing = savedInstanceState.getBoolean("_progressBarShowing");
		}
		// A retained fragment keeps its fields across configuration changes, so the new view
		// reuses the fetched categories, products and genres instead of requesting them again.
		setRetainInstance(true);
		
		Log.d("#startVOD#", "onCreate startVOD"+this.toString());
		// Requests start here, before any view exists. The completion handlers only store data
		// until onCreateView or a later rebuild shows it.
		startVOD();
	}

	/**
	 * Needs _view, so it does nothing before onCreateView. Genres are fetched once and cached in
	 * _genres. The spinner stays invisible until they arrive, and a null reply leaves it hidden.
	 */
	private void loadGenres() {
		if (_view != null) {
			_genreSpinner = (Spinner)_view.findViewById(R.id.genre_spinner);
			if (_genres == null) {
				_genreSpinner.setVisibility(View.INVISIBLE);
				RemoteInterface.getDefaultInterface().getGenres(new CompletionHandler<ArrayList<Genre>>() {
					@Override
					public void onCompletion(ArrayList<Genre> data) {
						if (data != null) {
							_genres = data;
							setGenresSpinner();
							_genreSpinner.setVisibility(View.VISIBLE);
						}
					}
				});
			} else {
				setGenresSpinner();
			}
		}
	}
	
    /**
     * Registers for RemoteInterface notifications, then picks the root category by the tag vod,
     * fvod or tvod, compared without case. The three branches differ only in the fetch call, and a
     * null root sends nothing further. Any exception, such as one from a null tag, is swallowed
     * after the observer is already registered, so a later update() call retries while no root is
     * stored.
     */
    private void startVOD(){
    	try {
    		Log.d("#startVOD#", "inside before call to server"+this.toString());

    		final RemoteInterface ri = RemoteInterface.getDefaultInterface();
			ri.addObserver(VODFragment.this);

    		if(getTag().compareToIgnoreCase("vod")==0)
    		{
    			ri.getVODCategory(new RemoteInterface.CompletionHandler<Category>() {
    				public void onCompletion(Category category) {
    					Log.d("#startVOD#", "return from server"+this.toString());

    					if (category != null) {
    						_vodCategory = category;
    						// The featured and row requests run independently, and whichever
    						// completes first updates its own part of the screen.
    						ri.getCategoryAndProductsFromId(_vodCategory.getPromoCategory1(), null, new RemoteInterface.CompletionHandler<Category>() {
    							public void onCompletion(Category category) {
    								_featuredCategory = category;
    								try {
    									setUpFeaturedView();
    								} catch (Exception e) {
    									e.printStackTrace();
    								}
    							}
    						});
    						try {
    							// A null genre selects category mode in reloadDataWithCategoryId.
    							// Passing forceUpdate false lets a repeat with the same ids and
    							// session be skipped.
    							reloadDataWithCategoryId(_vodCategory.getPromoCategory2(), null, false);
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
    					}
    				}
    			});
    		}
    		
    		if(getTag().compareToIgnoreCase("fvod")==0)
    		{
    			ri.getFVODCategory(new CompletionHandler<Category>() {
    				public void onCompletion(Category category) {
    					if (category != null) {
    						_vodCategory = category;
    						ri.getCategoryAndProductsFromId(_vodCategory.getPromoCategory1(), null, new CompletionHandler<Category>() {
    							public void onCompletion(Category category) {
    								_featuredCategory = category;
    								try {
    									setUpFeaturedView();
    								} catch (Exception e) {
    									e.printStackTrace();
    								}
    							}
    						});
    						try {
    							reloadDataWithCategoryId(_vodCategory.getPromoCategory2(), null, false);
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
    					}
    				}
    			});
    		}

    		if(getTag().compareToIgnoreCase("tvod")==0)
    		{
    			ri.getTVODCategory(new CompletionHandler<Category>() {
    				public void onCompletion(Category category) {
    					if (category != null) {
    						_vodCategory = category;
    						ri.getCategoryAndProductsFromId(_vodCategory.getPromoCategory1(), null, new CompletionHandler<Category>() {
    							public void onCompletion(Category category) {
    								_featuredCategory = category;
    								try {
    									setUpFeaturedView();
    								} catch (Exception e) {
    									e.printStackTrace();
    								}
    							}
    						});
    						try {
    							reloadDataWithCategoryId(_vodCategory.getPromoCategory2(), null, false);
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
    					}
    				}
    			});
    		}
    	} catch (Exception e) {
    	}
    }
    

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("_progressBarShowing", _progressBarShowing);
	}
	
	/**
	 * Rebuilds the view tree and rebinds every widget field, then fills it from whatever data the
	 * retained instance already holds. A recreated view therefore shows existing results without
	 * new requests.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.vod_main, container, false);
		_view = rootView;
		_progressBar = rootView.findViewById(R.id.progress_bar);
		_featuredView = rootView.findViewById(R.id.featured_view);
		_featuredTitle = (TextView)rootView.findViewById(R.id.featured_title);
		_featuredSubtitle = (TextView)rootView.findViewById(R.id.featured_subtitle);
		_featuredViewFlipper = (ViewFlipper)rootView.findViewById(R.id.featured_flipper);
		_categoryListView = (ListView)rootView.findViewById(R.id.category_list_view);
		_pageControl = (PageControl)rootView.findViewById(R.id.page_control);
		_featuredProductTitle = (TextView)rootView.findViewById(R.id.featured_product_title);
		_noResultsMessage = (TextView)rootView.findViewById(R.id.no_results_message);

		_plusToggle = (ToggleButton)rootView.findViewById(R.id.plus_toggle);
		// When checked, the plus toggle collapses the featured strip. With no featured products
		// there is nothing to collapse, so the toggle is pushed back to unchecked.
		_plusToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_featuredCategory != null && _featuredCategory.getProducts() != null && _featuredCategory.getProducts().size() > 0) {
					if (!_plusToggle.isChecked()) {
						_isViewToggled = false;
						_featuredView.setVisibility(View.VISIBLE);
					} else {
						_isViewToggled = true;
						_featuredView.setVisibility(View.GONE);
					}
				} else {
					_plusToggle.setChecked(false);
				}
			}
		});
		ToggleButton gridToggle = (ToggleButton)rootView.findViewById(R.id.grid_toggle);
		// Checked means list mode, so the toggle is synced when a retained _isGrid is false.
		if (!_isGrid) {
			gridToggle.setChecked(true);
		}
		if (gridToggle != null) {
			gridToggle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switching layout only rebuilds the adapter from data already loaded; nothing
					// is fetched.
					_isGrid = !_isGrid;
					reloadListView();
				}
			});
		}

		setUpFeaturedView();
		reloadListView();
		
		// spinners
		loadGenres();

		try {
			_typeSpinner = (Spinner)rootView.findViewById(R.id.type_spinner);
			SelectorAdapter<CharSequence> typeAdapter = new SelectorAdapter<CharSequence>(getActivity(), R.layout.spinner_item);
			final String[] types = getResources().getStringArray(R.array.types_array_vod);
			typeAdapter.addAll(types);
			typeAdapter.setDropDownViewResource(R.layout.megacable_dropdownitem);
			_typeSpinner.setAdapter(typeAdapter);
			_typeSpinner.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());
			
			// The selector is hidden but still set, so its first entry, position 0, keeps steering
			// genreFilters and the spinner listener on these screens.
			if(getTag().compareToIgnoreCase("tvod")==0 || getTag().compareToIgnoreCase("fvod")==0)
				_typeSpinner.setVisibility(View.INVISIBLE);
					
		} catch (Exception e) {
			if(e!=null)
				e.printStackTrace();
		}

		Button featuredButton = (Button)rootView.findViewById(R.id.featured_button);
		featuredButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_featuredCategory != null && _featuredCategory.getProducts() != null && _featuredCategory.getProducts().size() > 0) {
					try {
						// Opens the product shown in the flipper. The modulo maps the child index
						// into the product list; for example, child 7 with 5 products opens
						// product 2.
						Product product = _featuredCategory.getProducts().get(_featuredViewFlipper.getDisplayedChild() % _featuredCategory.getProducts().size());
						pushDetailsForProduct(product);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// Restores the loading look after recreation. The list stays hidden until a reply clears
		// _progressBarShowing and reloadListView reveals it.
		if (_progressBarShowing) {
			if (_progressBar != null) {
				_progressBar.setVisibility(View.VISIBLE);
			}
			if (_categoryListView != null) {
				_categoryListView.setVisibility(View.INVISIBLE);
			}
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters from RemoteInterface. A retained instance outlives view recreation, so this
		// happens only when the fragment itself is destroyed.
		RemoteInterface.getDefaultInterface().deleteObserver(this);
	}

	@Override
	public void onPause() {
		// Drops the flipper's images, listeners and animations and the list adapter while in the
		// background. onResume rebuilds both from the stored data, which is why setUpFeaturedView
		// and reloadListView must be able to run repeatedly.
		super.onPause();
		
		if (_featuredViewFlipper != null) {
			_featuredViewFlipper.stopFlipping();
			_featuredViewFlipper.removeAllViews();
			_featuredViewFlipper.setOnTouchListener(null);
			_featuredViewFlipper.setInAnimation(null);
			_featuredViewFlipper.setOutAnimation(null);
		}
		
		if (_categoryListView != null) {
			_categoryListView.setOnItemClickListener(null);
			_categoryListView.setAdapter(null);
		}
		
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sets the grid row width. In landscape it is as many images of image_width as fit across
		// the display, by integer division; a 1280 px display with 200 px images gives 6.
		// Portrait, a non-positive image width or any exception fall back to 6. It is set before
		// the rebuild below so the new rows use it.
		try{
			Display display = getActivity().getWindowManager().getDefaultDisplay(); 
			int width = display.getWidth();
			int image_width = getActivity().getResources().getDimensionPixelSize(R.dimen.image_width);
			if(image_width>0)
			{
				if(getScreenOrientation()==Configuration.ORIENTATION_LANDSCAPE)
				PRODUCTS_PER_ROW = width/image_width;
				else
				PRODUCTS_PER_ROW = 6;
			}
			else
			{
				PRODUCTS_PER_ROW = 6;
			}
		}
		catch(Exception ex){
			PRODUCTS_PER_ROW = 6;
		}
		
		setUpFeaturedView();
		reloadListView();
		
        // After 1.5 s, asks the activity to open any product details it has pending. The fragment
        // may be detached by then, which launchDetails checks.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
             @Override
             public void run() {
     			launchDetails();
             }
        },1500);
	}

	private void launchDetails() {
        // getActivity() returns null once the fragment is detached, so the pending launch is
        // skipped in that case.
        AndroidReferenceSolutionActivity ref = (AndroidReferenceSolutionActivity)getActivity();
        if (ref != null) {
            ref.launchPendingProductDetails();
        }
		
	}

	private void pushDetailsForProduct(Product product) {
		// Adds, rather than replaces, a details fragment over the container and records it on the
		// back stack, so Back removes it and shows this screen again.
		FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment fragment = new ProductDetailsFragment(product);
		fragTransaction.add(R.id.fragment_container, fragment);
		fragTransaction.addToBackStack(null);
		fragTransaction.commit();
	}

	private void setUpFeaturedView() {
		// Reschedules itself every 250 ms for as long as the fragment is added but not visible,
		// with no retry limit. Once detached or destroyed it stops; onResume calls it again.
		if (!isVisible()) {
			if (!isAdded()) {
				return;
			}
			// retry once the fragment is visible
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setUpFeaturedView();
				}
			}, 250);
		} else {
			// Precondition: a stored featured category has a non-null product list, since size()
			// is called on it.
			if (getActivity() != null && _featuredCategory != null && _featuredCategory.getProducts().size() > 0) {
				if (_featuredProductTitle != null) {
					_featuredProductTitle.setText(_featuredCategory.getName());
				}

				// Sets the default direction, where the new image slides in from the right and the
				// old one slides out left. showNext on a leftward fling uses this pair.
				_featuredViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
				_featuredViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left));
				
				_pageControl.setCount(_featuredCategory.getProducts().size());

				// Appends one image view per featured product in product order, so flipper child i
				// matches product i and the page control count equals the product count.
				for (Product product : _featuredCategory.getProducts()) {
					ImageView imageView = new ImageView(getActivity());
					imageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					imageView.setScaleType(ScaleType.FIT_CENTER);

					ImageDownloader.download(product.getPromoImageUrl(), imageView, 4);
					_featuredViewFlipper.addView(imageView);
				}
				// Called directly to fill the title and subtitle for the child shown now, before
				// any animation has run.
				new FeaturedAnimationListener().onAnimationStart(null);

				// From here on, the listener keeps the text and page dots in step with every
				// transition.
				_featuredViewFlipper.getInAnimation().setAnimationListener(new FeaturedAnimationListener());
				_featuredViewFlipper.setOnTouchListener(new OnTouchListener() {
					GestureDetector _gestureDetector = new GestureDetector(getActivity(), new SimpleOnGestureListener() {
						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
							// Only mostly horizontal flings turn the page. A positive velocityX, a
							// fling to the right, goes back with mirrored animations, and
							// FeaturedAnimationListener.onAnimationEnd later restores the default
							// pair. A fling to the left goes forward.
							if (Math.abs(velocityX) > Math.abs(velocityY)) {//if left/right sliding
								if (velocityX > 0) {
									_featuredViewFlipper.setInAnimation(getActivity(), android.R.anim.slide_in_left);
									_featuredViewFlipper.getInAnimation().setAnimationListener(new FeaturedAnimationListener());
									_featuredViewFlipper.setOutAnimation(getActivity(), android.R.anim.slide_out_right);
									_featuredViewFlipper.showPrevious();
								} else {
									_featuredViewFlipper.showNext();
								}
							}
							return true;
						}
					});

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						_gestureDetector.onTouchEvent(event);
						// Returning true for every event keeps each whole gesture coming to this
						// listener, so the detector can see complete flings.
						return true;
					}
				});

				_featuredView.setVisibility(View.VISIBLE);
			} else {
				// With no activity or no featured products the strip is hidden. An empty featured
				// category also clears whatever the flipper still holds from an earlier fill.
				_featuredView.setVisibility(View.GONE);
				
				if (_featuredCategory != null && _featuredCategory.getProducts().size() <= 0 && _featuredViewFlipper != null) {
					_featuredViewFlipper.stopFlipping();
					_featuredViewFlipper.removeAllViews();
					_featuredViewFlipper.setOnTouchListener(null);
					_featuredViewFlipper.setInAnimation(null);
					_featuredViewFlipper.setOutAnimation(null);
				}
			}
			
			// The toggle state is applied after both branches above, so it sets the strip's final
			// visibility.
			if (_isViewToggled) {
				_plusToggle.setChecked(true);
				_featuredView.setVisibility(View.GONE);
			} else {
				_plusToggle.setChecked(false);
				_featuredView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Entry 0 is the placeholder genre label, so spinner position p maps to _genres.get(p - 1), as
	 * SpinnerOnItemSelectedListener expects.
	 */
	private void setGenresSpinner() {
		if (getActivity() != null) {
			SelectorAdapter<CharSequence> genreAdapter = new SelectorAdapter<CharSequence>(getActivity(), R.layout.spinner_item);
			genreAdapter.add(getResources().getText(R.string.genre));
			for (Genre genre : _genres) {
				genreAdapter.add(genre.getName());
			}
			_genreSpinner.setAdapter(genreAdapter);
			_genreSpinner.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());
		}
	}

	/**
	 * Loads the rows below the featured strip. With a null genre, categoryId names a parent whose
	 * promo categories become titled rows. With a genre, the first page of filtered products is
	 * fetched and categoryId is only recorded. The progress bar shows until a reply arrives.
	 */
	private void reloadDataWithCategoryId(String categoryId, String genre, boolean forceUpdate) {
		if (_view != null) {
			_noResultsMessage = (TextView)_view.findViewById(R.id.no_results_message);
			if (_noResultsMessage != null) {
				_noResultsMessage.setVisibility(View.GONE);
			}
		}

		// Skips the request when the genre, category id and session id are the same objects as
		// last time, an activity is attached and forceUpdate is false. The list is then left as it
		// is.
		if(getActivity() != null && _currentGenre==genre&&_currentCategory==categoryId&&_lastSessionId==RemoteInterface.getDefaultInterface().getSessionId() && (!forceUpdate || !(getActivity() != null)))
		{
			Log.d("#http#", "returning without refreshing "+_currentGenre);
			return;
		}
		
		_currentGenre=genre;
		_currentCategory = categoryId;

		_categoryListView.setVisibility(View.INVISIBLE);
		_progressBar.setVisibility(View.VISIBLE);
		_progressBarShowing = true;
		
		// Stored before the reply, so a second call in the same session with the same arguments is
		// skipped even while the first is still loading.
		_lastSessionId = RemoteInterface.getDefaultInterface().getSessionId();
		
		final RemoteInterface ri = RemoteInterface.getDefaultInterface();
		if (genre == null) {
			ri.getCategoryAndProductsFromId(categoryId, null, new CompletionHandler<Category>() {
				public void onCompletion(Category category) {
					// Capacity 10, one slot for each of the promo category getters read below.
					final ArrayList<String> categoryIds = new ArrayList<String>(10);
					// Collection stops at the first getter that throws. A null category therefore
					// produces no child requests at all, and the list reloads with no categories.
					try {
						categoryIds.add(category.getPromoCategory1());
						categoryIds.add(category.getPromoCategory2());
						categoryIds.add(category.getPromoCategory3());
						categoryIds.add(category.getPromoCategory4());
						categoryIds.add(category.getPromoCategory5());
						categoryIds.add(category.getPromoCategory6());
						categoryIds.add(category.getPromoCategory7());
						categoryIds.add(category.getPromoCategory8());
						categoryIds.add(category.getPromoCategory9());
						categoryIds.add(category.getPromoCategory10());
					} catch (Exception e) {
					}
					// a category lists fewer than ten promo categories: the ones it lacks are
					// null and get no reply, so they are not waited for
					categoryIds.removeAll(Collections.singleton((String) null));
					// With no child ids, an empty result is shown at once: the loop below sends no
					// request, so no reply would end the loading state.
					if (categoryIds.isEmpty() && _categoryListView != null) {
						_categories = new ArrayList<Category>();
						_progressBarShowing = false;
						reloadListView();
					}
					Log.d("#request#", "reloadListView creating new array");
					// Filled in reply order, not promo order. Each reply either adds a non-empty
					// category here or removes one id from categoryIds, so the sizes meet exactly
					// when every reply is in. Example: three ids answered non-empty, empty,
					// non-empty give 1 of 3, then 1 of 2, then 2 of 2, and the list reloads with
					// two categories.
					final ArrayList<Category> categoriesLocal = new ArrayList<Category>(categoryIds.size());
					for (String categoryId : categoryIds) {
						Log.d("#request#", "reloadListView before sending getCategoryAndProducts");
						ri.getCategoryAndProductsFromId(categoryId, null, new CompletionHandler<Category>() {
							public void onCompletion(Category category) {
								Log.d("#request#", "reloadListView onCompletion getCategoryAndProducts");
								if (category != null && category.getProducts().size() != 0) {
									categoriesLocal.add(category);
								} else {
									categoryIds.remove(0);
								}
								if (categoriesLocal.size() == categoryIds.size()) {
									if (_categoryListView != null) {
										_categories = categoriesLocal;
										_progressBarShowing = false;
										reloadListView();
									}
								}
							}
						});
					}
				}
			});
		} else {
			// Genre mode restarts paging from the first page. The adapters request later pages as
			// the last real row is bound.
			_shouldKeepPaging = true;
			_pageOffset = 0;

			ri.getProductsWithFilters(genreFilters(genre), PAGE_LIMIT, 0, new CompletionHandler<ArrayList<Product>>() {
				@Override
				public void onCompletion(ArrayList<Product> products) {
					if (products != null) {
						_pageOffset++;
						// A page shorter than PAGE_LIMIT - 1 ends paging. With a PAGE_LIMIT of 24,
						// 22 products end it, while 23 or 24 keep the loading row.
						if (products.size() < PAGE_LIMIT - 1) {
							_shouldKeepPaging = false; // last page reached
						}

						// Replaces the whole result, so pages from an earlier genre are dropped.
						_products = products;
						_progressBarShowing = false;
						reloadListView();
					} else {
						// a failed request shows an empty list, not a spinner that never ends
						_shouldKeepPaging = false;
						_products = new ArrayList<Product>();
						_progressBarShowing = false;
						reloadListView();
					}
				}
			});
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (_vodCategory != null) {
			Log.d("#http#", "_vodCategory!=null firing off getCategoryAndProductsFromId");
			RemoteInterface.getDefaultInterface().getCategoryAndProductsFromId(_vodCategory.getPromoCategory1(), null, new CompletionHandler<Category>() {
				public void onCompletion(Category category) {
					_featuredCategory = category;
					try {
						setUpFeaturedView();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			try {
				// forceUpdate true bypasses the same-session skip. The null genre means any
				// selected genre results are replaced by category rows.
				reloadDataWithCategoryId(_vodCategory.getPromoCategory2(), null, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (_genres == null) {
				loadGenres();
			}
		}
		else
		{
			Log.d("#startVOD#", "before loadGenres startVOD in update"+this.toString());

	    	startVOD();
			loadGenres();
		}
	}

	/**
	 * Builds an adapter for one of four cases, grid or list and category or genre mode, from
	 * _categories and _products, and sets it on the list. Nothing happens without an activity or
	 * before _categories is set, in genre mode too. The list is only revealed while no request is
	 * loading.
	 */
	private void reloadListView() {
		if (_view != null) {
			_noResultsMessage = (TextView)_view.findViewById(R.id.no_results_message);
			if (_noResultsMessage != null) {
				_noResultsMessage.setVisibility(View.GONE);
			}
		}
		Log.d("#request#", "reloadListView");

		ArrayAdapter<?> adapter = null;
		if (getActivity() != null && _categories != null) {
			if (_isGrid) {
				if (_currentGenre == null) {
					// Category grid: one row per category holding all its products, titled in
					// GridArrayAdapter by the matching _categories entry.
					ArrayList<List<Product>> lists = new ArrayList<List<Product>>(_categories.size());
					Log.d("#request#", "reloadListView categoriesize="+_categories.size());
					for (Category category : _categories) {
						lists.add(category.getProducts());
					}
	
					// An empty category list shows the no-results message. The adapter is still
					// set, so the old rows disappear.
					if (lists == null || lists.size() <= 0) {
						if (_view != null) {
							_noResultsMessage = (TextView)_view.findViewById(R.id.no_results_message);
							if (_noResultsMessage != null) {
								_noResultsMessage.setVisibility(View.VISIBLE);
							}
						}
					}
					adapter = new GridArrayAdapter(lists);
				} else {
					int products_per_row = PRODUCTS_PER_ROW;
					// A rebuild keeps the paging state: the pages loaded so far are in _products.

					if (_products != null) {
						// Splits _products into rows of products_per_row. Example: 25 products at
						// 6 per row give 5 rows, the last holding 1. The rows are copies, as later
						// pages are appended to _products.
						ArrayList<List<Product>> lists = new ArrayList<List<Product>>(_products.size() / products_per_row);
						for (int i = 0; i < _products.size(); i += products_per_row) {
							int rhs = i + products_per_row;
							if (rhs > _products.size()) {
								rhs = _products.size();
							}
							lists.add(new ArrayList<Product>(_products.subList(i, rhs)));
						}
						if (lists == null || lists.size() <= 0) {
							if (_view != null) {
								_noResultsMessage = (TextView)_view.findViewById(R.id.no_results_message);
								if (_noResultsMessage != null) {
									_noResultsMessage.setVisibility(View.VISIBLE);
								}
							}
						}
						adapter = new GridArrayAdapter(lists);
						((GridArrayAdapter)adapter).setShowTitle(false);
						// Grid cells handle their own clicks, so no row-level click listener is
						// kept.
						_categoryListView.setOnItemClickListener(null);
					}
				}
			} else {
				if (_currentGenre == null) {
					// Category list: all categories' products are flattened in order, and
					// ListArrayAdapter titles the first product of each category.
					ArrayList<Product> products = new ArrayList<Product>();
					for (Category category : _categories) {
						products.addAll(category.getProducts());
					}
					adapter = new ListArrayAdapter(products);
				} else {
					if (_products == null || _products.size() <= 0) {
						if (_view != null) {
							_noResultsMessage = (TextView)_view.findViewById(R.id.no_results_message);
							if (_noResultsMessage != null) {
								_noResultsMessage.setVisibility(View.VISIBLE);
							}
						}
					}
					// Titles are hidden, since genre results have no category grouping.
					adapter = new ListArrayAdapter(_products);
					((ListArrayAdapter)adapter).setShowTitle(false);
				}
				// In either list case, a tapped row opens the details of the product at its
				// position.
				_categoryListView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						pushDetailsForProduct((Product)parent.getAdapter().getItem(position));
					}
				});
			}
			// When genre grid mode has no products yet the adapter is null, which empties the
			// list.
			_categoryListView.setAdapter(adapter);

			// While a request is loading, the bar and the hidden list stay as they are; the
			// reply's own reload reveals the list.
			if (!_progressBarShowing) {
				_progressBar.setVisibility(View.GONE);
				_categoryListView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The filters of a genre's pages, the first and the later ones alike. Type position 0 filters
	 * movies within the VOD entity. Other positions filter TV shows across the entity and promo
	 * category 3, sent as a bracketed pair.
	 */
	private Map<String, String> genreFilters(String genre) {
		Map<String, String> filters = new HashMap<String, String>(3);
		filters.put("genre", genre);
		// The root's entity id, not the category id passed to reloadDataWithCategoryId, scopes the
		// filter.
		String newCategory = _vodCategory.getEntityID();
		if(_typeSpinner.getSelectedItemPosition()==0)
		{
			filters.put("categoryId", newCategory);
			filters.put("video_content_type", "movie");
		}
		else
		{
			// Example: an entity id A and a promo category 3 of B give categoryId [A,B].
			filters.put("categoryId", "["+newCategory+","+_vodCategory.getPromoCategory3()+"]");
			filters.put("video_content_type", "tvshow");
		}
		return filters;
	}

	/**
	 * Shows one product per row. In category mode a heading sits over each category's first
	 * product, and while genre paging continues a loading row trails the list.
	 */
	private class ListArrayAdapter extends ArrayAdapter<Product> {
		private boolean _showTitle = true;

		public ListArrayAdapter(ArrayList<Product> products) {
			super(getActivity(), R.layout.myvault_cell, R.id.category_title, products);
		}

		public void setShowTitle(boolean showTitle) {
			_showTitle = showTitle;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// The extra position is the loading row. getItem fails there, and getView shows a
			// progress indicator instead.
			if (_currentGenre != null && _shouldKeepPaging) {
				return super.getCount() + 1;
			}
			return super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// This method builds every row itself, so rows come from vod_cell rather than from the
			// layout passed to the constructor.
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (row == null) {
				row = inflater.inflate(R.layout.vod_cell, null);
			}

			// common settings for error, progress, and regular views
			TextView title = (TextView)row.findViewById(R.id.category_title);
			// The heading and divider start hidden on every bind, so a recycled row does not keep
			// an earlier heading. Only the first product of a category turns them back on.
			title.setVisibility(View.GONE);
			View categoryDivider = row.findViewById(R.id.category_divider);
			categoryDivider.setVisibility(View.GONE);
			View textLayout = row.findViewById(R.id.text_layout);
			View progress = row.findViewById(R.id.progress_bar);
			textLayout.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			try {
				// Throws IndexOutOfBoundsException for the loading row and jumps to the catch that
				// shows the spinner, so the paging check below never runs for that row.
				final Product product = getItem(position);
				if (_currentGenre != null && _shouldKeepPaging) {
					Log.d("#startVOD", "in list view shouldkeep paging");
					// Requests the next page when the last real row is bound, one position before
					// the loading row. Results are appended to _products, the list this adapter
					// was built on, by the same PAGE_LIMIT and filters as the first page. A row
					// bound again before the page returns sends no second request.
					if (position == getCount() - 2 && !_pageRequested) {
						_pageRequested = true;
						RemoteInterface.getDefaultInterface().getProductsWithFilters(genreFilters(_currentGenre), PAGE_LIMIT, PAGE_LIMIT * _pageOffset, new CompletionHandler<ArrayList<Product>>() {
							@Override
							public void onCompletion(ArrayList<Product> products) {
								_pageRequested = false;
								_pageOffset++;
								if (products == null || products.size() < PAGE_LIMIT - 1) {
									_shouldKeepPaging = false; // last page reached
								}
								if (products != null) {
									_products.addAll(products);
									notifyDataSetChanged();
								}
							}
						});
					}
				}
				if (product != null) {
					if (_showTitle) {
						// Walks the categories summing product counts and shows a heading when the
						// position equals a category's starting index. Example: categories of 4
						// and 3 products start at positions 0 and 4.
						int count = 0;
						for (Category category : _categories) {
							if (count == position) {
								title.setVisibility(View.VISIBLE);
								title.setText(category.getName());
								categoryDivider.setVisibility(View.VISIBLE);
								break;
							}
							count += category.getProducts().size();
						}
					}

					String imagePath = product.getImageUrl();
					ImageView imageView = (ImageView)row.findViewById(R.id.image);
					ImageDownloader.download(imagePath, imageView);

					TextView description = (TextView)row.findViewById(R.id.description);
					description.setText(product.getShortDescription());

					TextView productTitle = (TextView)row.findViewById(R.id.title);
					productTitle.setText(product.getName());
					
					if (product.getGenres()!=null) {
						TextView genres = (TextView)row.findViewById(R.id.genre);
						if (genres != null) {
							String genreText = "";
							for (Genre genre : product.getGenres()) {
								// Joins the genre names with a comma and space; Drama and Comedy
								// give "Drama, Comedy" after the trim below.
								genreText += genre.getName() + ", ";
							}
							// strip the trailing separator
							if (genreText.length() >= 2) {
								genreText = genreText.substring(0, genreText.length() - 2);
							}
							genres.setText(genreText);
						}
					}
					
					TextView length = (TextView)row.findViewById(R.id.length);
					// Shows the length with the localized minutes unit, followed by the parental
					// rating after a bar when one is set.
					String lengthText = product.getLength() + " " + getResources().getString(R.string.min);
					if(product.getParentalRating()!=null ){
						lengthText += " | " + product.getParentalRating();
					}
					length.setText(lengthText);
				}
			} catch (IndexOutOfBoundsException e) {
				// Only the loading row, whose position is past the data, reaches here. Its text is
				// hidden and the progress indicator shown.
				textLayout.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			}
			return row;
		}
	}

	/**
	 * Each item is one horizontal row of products: a whole category in category mode, or a slice
	 * of PRODUCTS_PER_ROW genre results. It adds the same trailing loading row as
	 * ListArrayAdapter.
	 */
	private class GridArrayAdapter extends ArrayAdapter<List<Product>> {
		private boolean _showTitle = true;

		public GridArrayAdapter(ArrayList<List<Product>> lists) {
			super(getActivity(), R.layout.myvault_cell, R.id.category_title, lists);
		}

		public void setShowTitle(boolean showTitle) {
			_showTitle = showTitle;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			if (_currentGenre != null && _shouldKeepPaging) {
				return super.getCount() + 1;
			}
			return super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (row == null) {
				row = inflater.inflate(R.layout.vod_category, null);
			}


			View textLayout = row.findViewById(R.id.text_layout);
			View progress = row.findViewById(R.id.progress_bar);

			try {
				// For the loading row this throws, and the catch below shows the progress
				// indicator.
				final List<Product> products = getItem(position);
				if (_currentGenre != null && _shouldKeepPaging) {
					Log.d("#startVOD", "in grid view shouldkeep paging");
					// Same trigger and paging as the list adapter. The new products
					// are appended to _products, and split into rows of PRODUCTS_PER_ROW that
					// are added as rows to this adapter.
					if (position == getCount() - 2 && !_pageRequested) {
						_pageRequested = true;
						RemoteInterface.getDefaultInterface().getProductsWithFilters(genreFilters(_currentGenre), PAGE_LIMIT, PAGE_LIMIT * _pageOffset, new CompletionHandler<ArrayList<Product>>() {
							@Override
							public void onCompletion(ArrayList<Product> products) {
								_pageRequested = false;
								_pageOffset++;
								if (products == null || products.size() < PAGE_LIMIT - 1) {
									_shouldKeepPaging = false; // last page reached
								}
								if (products != null) {
									_products.addAll(products);
									int products_per_row = PRODUCTS_PER_ROW;
									// Splits only the new page into rows, so the previous page's
									// short last row is not topped up. Example: 14 products at 6
									// per row add rows of 6, 6 and 2.
									for (int i = 0; i < products.size(); i += products_per_row) {
										int rhs = i + products_per_row;
										if (rhs > products.size()) {
											rhs = products.size();
										}
										
										GridArrayAdapter.this.add(products.subList(i, rhs));
									}
									GridArrayAdapter.this.notifyDataSetChanged();
								}
							}
						});
					}
				}

				// Reset on every real row, since a recycled view may have been the loading row.
				textLayout.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);

				if (products != null) {
					TextView title = (TextView)row.findViewById(R.id.category_title);
					View separator = row.findViewById(R.id.separator_line);
					if (_showTitle) {
						title.setVisibility(View.VISIBLE);
						// In category mode the row position indexes _categories, in the order the
						// rows were built.
						title.setText(_categories.get(position).getName());
						separator.setVisibility(View.VISIBLE);
					} else {
						title.setVisibility(View.GONE);
						separator.setVisibility(View.GONE);
					}

					LinearLayout categoryLayout = (LinearLayout)row.findViewById(R.id.category_carousel_layout);
					// Cells are reused: an existing child at index i is rebound and missing ones
					// are inflated. Each click listener captures its own product.
					for (int i = 0; i < products.size(); i++) {
						FrameLayout layout = (FrameLayout)categoryLayout.getChildAt(i);
						if (layout == null) {
							layout = (FrameLayout)inflater.inflate(R.layout.vod_category_image, null);
							categoryLayout.addView(layout);
						}
						final Product product = products.get(i);
						String imagePath = product.getImageUrl();
						ImageView imageView = (ImageView)layout.getChildAt(0);
						ImageDownloader.download(imagePath, imageView);
						imageView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								pushDetailsForProduct(product);
							}
						});
					}
					// Removes leftover cells from a longer recycled row. Example: a recycled row
					// of 6 cells bound to 2 products removes 4 cells starting at index 2.
					categoryLayout.removeViews(products.size(), categoryLayout.getChildCount() - products.size());
					return row;
				}
			} catch (IndexOutOfBoundsException e) {
				textLayout.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			}
			return row;
		}
	}

	/**
	 * Keeps the featured title, subtitle and page dots in step with the flipper, and reinstalls
	 * the default slide direction after each transition.
	 */
	private class FeaturedAnimationListener implements AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
			// Reads the displayed child when a transition starts, and the modulo maps it into the
			// product list.
			if (_featuredCategory != null && _featuredCategory.getProducts().size() > 0) {
				try {
					Product product = _featuredCategory.getProducts().get(_featuredViewFlipper.getDisplayedChild() % _featuredCategory.getProducts().size());
					_featuredTitle.setText(product.getShortTitle());
					if (_featuredSubtitle != null) {
						_featuredSubtitle.setText(product.getShortDesc());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (_featuredCategory != null && _featuredCategory.getProducts().size() > 0) {
				try {
					_pageControl.setIndex(_featuredViewFlipper.getDisplayedChild() % _featuredCategory.getProducts().size());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Restores the right-to-left pair after a rightward fling swapped it. The listener
				// is reattached because the new in-animation object has none.
				_featuredViewFlipper.setInAnimation(getActivity(), R.anim.slide_in_right);
				_featuredViewFlipper.getInAnimation().setAnimationListener(this);
				_featuredViewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_left);
			}
		}
	}
	
	/**
	 * Shared by the type and genre spinners: any selection reads both and reloads. Selections are
	 * ignored until a root category is known.
	 */
	private class SpinnerOnItemSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if (_vodCategory != null) {
				int typeSelectedPos = _typeSpinner.getSelectedItemPosition();
				
				String id_genre = null;
				if (_genres != null) {
					int selectedPosition = _genreSpinner.getSelectedItemPosition();
					// Position 0 is the placeholder and leaves a null genre, which means category
					// mode. Position 3 selects _genres.get(2).
					if (selectedPosition > 0) {
						Genre g = _genres.get(selectedPosition - 1);
						id_genre = g.getGenreId();
					}
				}
				
				// Type 0 loads promo category 2 and any other type loads promo category 3. In
				// genre mode this id is only recorded, since genreFilters builds the scope itself.
				if(typeSelectedPos==0)
					reloadDataWithCategoryId(_vodCategory.getPromoCategory2(), id_genre, false);
				else
					reloadDataWithCategoryId(_vodCategory.getPromoCategory3(), id_genre, false);				
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
