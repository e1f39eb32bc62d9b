/*
 * Shows the details page for one catalogue product: text fields, a cover image, favourite buttons,
 * a "more like this" strip and, for TV shows, a season spinner with an episode list. onCreateView
 * finds and wires the views. Each details fetch is started by onStart, by update() or by a
 * finished purchase, and for logged-in non-tvshow content a playback permission check runs
 * alongside it. Both callbacks are asynchronous and share the flags m_isGettingProductDetails,
 * m_isCheckingPermissions and m_hasPlaybackPermission. refreshView draws the current m_product and
 * picks the watch, buy, rent and subscribe buttons, while the permission result is held back,
 * re-polling every 1.5 seconds, until the details fetch has cleared its flag.
 */
package com.cisco.android.reference.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.ImageDownloader;
import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.helper.CenteredProgressDialog;
import com.cisco.android.reference.helper.FavouriteButton;
import com.cisco.android.reference.helper.SelectorAdapter;
import com.cisco.android.reference.model.Episode;
import com.cisco.android.reference.model.Genre;
import com.cisco.android.reference.model.Offer;
import com.cisco.android.reference.model.PlaybackPermission;
import com.cisco.android.reference.model.Product;
import com.cisco.android.reference.model.Season;
import com.cisco.android.reference.playback.PlayerManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Registered as an Observer of RemoteInterface by the product constructor, so update() runs
 * whenever that interface notifies its observers.
 */
public class ProductDetailsFragment extends Fragment implements Observer
{
	/**
	 * One static listener shared by every instance; update() calls it after each details fetch it
	 * starts, and a null value means nobody is told.
	 */
	public static EpisodeDetailsFragmentListener m_episodeDetailsFragmentListener = null;

	// Local Values
	private Product m_product;
	/**
	 * Stays null when the fragment has no product, and refreshView then does nothing at all.
	 */
	private View m_view;
	private LinearLayout m_moreLikeView;
	/**
	 * Survives view re-creation because the instance is retained; a non-null list is redrawn by
	 * onCreateView instead of being fetched again.
	 */
	private ArrayList<Product> m_moreLikeProducts;
	/**
	 * Visible for TV shows until refreshView sees the seasons have loaded, then hidden.
	 */
	private View m_progressBar;
	/**
	 * For TV shows refreshView rebinds this and the own, rent and subscribe fields to the
	 * episode_* views, so later calls act on the episode panel instead.
	 */
	private Button m_watchButton;
	private Button m_subscribeButton;
	private Button m_rentButton;
	private Button m_ownButton;
	private Button m_toolBoxButton;
	/**
	 * True while a permission request is outstanding; refreshView keeps the watch button hidden
	 * for an entitled product while this is set.
	 */
	private boolean m_isCheckingPermissions;
	/**
	 * Reset to false when a check starts and set to true when no check is needed;
	 * setCheckPlaybackPermission reads the stored result after a delay.
	 */
	private boolean m_hasPlaybackPermission;
	/**
	 * True from the start of a details request until its callback runs; a permission result that
	 * arrives in between is deferred until this clears.
	 */
	private boolean m_isGettingProductDetails;
	/**
	 * Holds whichever progress dialog was opened last, so onDestroyView can dismiss one still
	 * showing.
	 */
	private CenteredProgressDialog m_progressDialog;

	private FavouriteButton m_favouriteButton;
	/**
	 * Season picked in the spinner; setEpisodeButtons and the episode click handlers read it, so
	 * it must be set before they run.
	 */
	private Season m_season;
	private Spinner m_seasonSpinner;
	private Button m_episodeDetailsButton;
	private FavouriteButton m_seasonFavouriteButton;
	/**
	 * Index of the highlighted episode within m_season; the list adapter paints that row
	 * transparent and the others color1c, and it is -1 for a season without episodes.
	 */
	private int m_currentEpisodeIndex;
	private FavouriteButton m_episodeFavouriteButton;
	
	/**
	 * Fetched in onCreateView; the watch button checks isMusicActive on it before playing
	 * anything.
	 */
	private AudioManager manager;

	/**
	 * The callback carries no data, so the receiver has to read the product again itself.
	 */
	public interface EpisodeDetailsFragmentListener
	{
		public void onProductUpdated();
	}

	public static void setEpisodeListener(EpisodeDetailsFragmentListener episodeDetailsFragmentListener)
	{
		m_episodeDetailsFragmentListener = episodeDetailsFragmentListener;
	}

	/**
	 * dismiss sits in a try because the dialog may already be gone with its window; any exception
	 * is swallowed so teardown still reaches super.
	 */
	@Override
	public void onDestroyView()
	{
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
			}
		}
		super.onDestroyView();
	}

	/**
	 * Leaves m_product null, so onCreateView returns an unbound layout and onStart returns at
	 * once.
	 */
	public ProductDetailsFragment()
	{
	}
	
	/**
	 * Only this constructor registers with RemoteInterface, so an instance made with the
	 * no-argument constructor never receives update(). onDestroy unregisters it.
	 */
	public ProductDetailsFragment(final Product product)
	{
		RemoteInterface.getDefaultInterface().addObserver(this);
		m_product = product;
	}

	@Override
	public void onDestroy()
	{
		RemoteInterface.getDefaultInterface().deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// An instance the system made again through the no-argument constructor has no product,
		// and onCreateView gave it an empty view.
		if (m_product == null)
		{
			return;
		}

		// Kept in a final local so the callback dismisses the dialog it opened even if
		// m_progressDialog has been replaced since.
		final CenteredProgressDialog progressDialog = CenteredProgressDialog.show(getActivity());
		m_progressDialog = progressDialog;

		// Go get the details
		m_isGettingProductDetails = true;

		// Logged-in, non-tvshow content needs a server permission check; anything else is treated
		// as permitted. Example: a movie while logged out gives checking false, permission true,
		// and the watch button shows at once.
		if (RemoteInterface.getDefaultInterface().isLoggedIn() && !m_product.getVideoContentType().contentEquals("tvshow"))
		{
			m_isCheckingPermissions = true;
			m_hasPlaybackPermission = false;
		}
		else
		{
			m_isCheckingPermissions = false;
			m_hasPlaybackPermission = true;
		}

		if (m_isCheckingPermissions && m_product != null)
		{
			// m_watchButton is the button the permission result will show or hide.
			checkPlaybackPermission(m_product.getSku(), m_watchButton, "");
		}
		else if (m_watchButton != null)
		{
			m_watchButton.setVisibility(View.VISIBLE);
		}

		// The flag is cleared before the visibility test, so a pending permission poll can finish
		// even when the fragment is no longer visible.
		RemoteInterface.getDefaultInterface().getProductDetailsForProduct(m_product, new RemoteInterface.CompletionHandler<Product>()
		{
			@Override
			public void onCompletion(final Product product)
			{
				// We have the details now
				m_isGettingProductDetails = false;

				try
				{
					progressDialog.dismiss();
					m_progressDialog = null;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// A result that arrives while the fragment is hidden or detached is dropped
				// without replacing m_product; a null result keeps the old product but still
				// redraws.
				if (isVisible() && isAdded() && !isDetached())
				{	
					if (product != null)
					{
						m_product = product;
					}
					
					if(getActivity() != null)
					{
						refreshView(true);
					}
				}
			}
		});
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// Retaining the instance keeps m_product and m_moreLikeProducts through a configuration
		// change, so rotation rebuilds the view but not these fields.
		setRetainInstance(true);
		manager = (AudioManager) getActivity().getSystemService( Context.AUDIO_SERVICE );

		// Inflate the layout
		final View ret = inflater.inflate(R.layout.product_details_main, container, false);

		// Without a product the inflated layout is returned unbound and every view field stays
		// null.
		if (m_product != null)
		{
			// Hold on to it
			m_view = ret;

			// Find all the buttons
			m_favouriteButton = (FavouriteButton)ret.findViewById(R.id.favourite_button);
			m_episodeFavouriteButton = (FavouriteButton)ret.findViewById(R.id.episode_favourite_button);
			m_seasonFavouriteButton = (FavouriteButton)ret.findViewById(R.id.season_favourite_button);
			m_watchButton = (Button)ret.findViewById(R.id.watch_button);
			m_ownButton = (Button)ret.findViewById(R.id.own_button);
			m_rentButton = (Button)ret.findViewById(R.id.rent_button);
			m_subscribeButton = (Button)ret.findViewById(R.id.subscribe_button);
			m_toolBoxButton = (Button)ret.findViewById(R.id.toolbox_button);

			// The link comes from a string resource and opens outside the app through goToUrl.
			m_toolBoxButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String toolBoxLink = getActivity().getResources().getString(R.string.toolbox_link);
					goToUrl(toolBoxLink);
				}
			});
			
			// Hide Watch Button
			m_watchButton.setVisibility(View.GONE);

			// Refuse to start playback while other audio is playing
			m_watchButton.setOnClickListener(new View.OnClickListener() {
				
				
				@Override
				public void onClick(View view) {
					
					// With other audio active only a toast appears and playback is not attempted.
					if(manager.isMusicActive()){
						
						Toast.makeText(getActivity(), "Por favor, detener el reproductor otra corriendo", Toast.LENGTH_LONG).show();
						
					}else{
						
						// When logged in, playback waits on a session check and nothing happens if
						// it reports invalid; an entitled product plays its entitled offer,
						// anything else plays its trailer URL.
						if (RemoteInterface.getDefaultInterface().isLoggedIn())
						{
							// We are logged in so get a session ID
							RemoteInterface.getDefaultInterface().verifySessionId(new RemoteInterface.CompletionHandler<Boolean>()
							{
								@Override
								public void onCompletion(final Boolean valid)
								{
									if (valid)
									{
										// We have a valid Session ID so go play the content
										if (m_product.isEntitled())
										{
											// Play the entitled offer
											PlayerManager.playContent(getActivity(), m_product.getEntitledOffer());
										}
										else
										{
											// play trailer
											PlayerManager.playContent(getActivity(), m_product.getTrailerUrl());
										}	
									}
								}
							});
						}
						else
						{
							// Show the sign in view
							final AndroidReferenceSolutionActivity activity = (AndroidReferenceSolutionActivity)getActivity();
							// The cast requires the host activity to be
							// AndroidReferenceSolutionActivity; its signInClicked shows the
							// sign-in view.
							if (activity != null)
							{
								activity.signInClicked(null);
							}
						}
					}
				}	
			});

			// Handle the progress bar for Tabs
			m_progressBar = ret.findViewById(R.id.progress_bar);
			// TV shows keep the bar visible until refreshView finds their seasons.
			if (m_product.getVideoContentType().equals("tvshow"))
			{
				m_progressBar.setVisibility(View.VISIBLE);
			}
			else
			{
				m_progressBar.setVisibility(View.GONE);
			}

			// Get anything we have like this
			m_moreLikeView = (LinearLayout)ret.findViewById(R.id.more_like_container);
			if (m_moreLikeView != null)
			{
				// In landscape a TV show hides the more-like and episode panes; refreshView shows
				// episode_details again once the season spinner is filled.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && m_product.getVideoContentType().equals("tvshow"))
				{
					final View moreLike = ret.findViewById(R.id.more_like);
					moreLike.setVisibility(View.GONE);
					final View episodeDetails = ret.findViewById(R.id.episode_details);
					episodeDetails.setVisibility(View.GONE);

					m_progressBar.setVisibility(View.VISIBLE);
				}

				// The cached list is reused after re-creation; otherwise it is fetched, and a
				// result arriving while the fragment is not visible is not cached, so the next
				// view fetches again.
				if (m_moreLikeProducts != null)
				{
					updateMoreLike();
				}
				else
				{
					// Load the more like categories
					RemoteInterface.getDefaultInterface().getProductsLikeProduct(m_product, new RemoteInterface.CompletionHandler<ArrayList<Product>>()
					{
						@Override
						public void onCompletion(final ArrayList<Product> products)
						{
							if (isVisible() && isAdded() && !isDetached())
							{

								m_moreLikeProducts = products;
								if(getActivity() != null)
								{
									updateMoreLike();	
								}
							}
						}
					});
				}
			}

			// Update
			refreshView(false);
		}

		return ret;
	}
	
	/**
	 * Sends an ACTION_VIEW intent for the parsed URI and leaves it to whichever activity handles
	 * it.
	 */
	private void goToUrl(String url)
	{
		Uri uriUrl = Uri.parse(url);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);
	}

	// True if the product, any of its seasons or any of their episodes is entitled
	private boolean isProductEntitled(final Product product)
	{
		// Starts as true so every early return reports entitled; each path that finds nothing sets
		// false. Example: an unentitled product whose second season holds one entitled episode
		// returns true from the inner loop, while an empty season list returns false after
		// logging.
		boolean entitled = true;
		if (product != null)
		{
			if (product.isEntitled())
			{
				return entitled;
			}

			if (product.getSeasons() != null && product.getSeasons().size() > 0)
			{
				for (int i = 0; i < product.getSeasons().size(); i++)
				{
					final Season season = product.getSeasons().get(i);
					if (season != null)
					{
						if (season.isEntitled())
						{
							return entitled;
						}

						if (season.getEpisodes() != null && season.getEpisodes().size() > 0)
						{
							for (int j = 0; j < season.getEpisodes().size(); j++)
							{
								final Episode episode = season.getEpisodes().get(j);
								if (episode != null && episode.isEntitled())
								{
									return entitled;
								}
							}
						}
					}
				}

				entitled = false;
			}
			else
			{
				if (product.getSeasons() == null)
				{
					Log.d("#ENTITLED#","no seasons available");
				}
				else if (product.getSeasons().size() <= 0)
				{
					Log.d("#ENTITLED#","season size == 0");
				}
				entitled = false;
			}
		}
		else
		{
			entitled = false;
		}

		return entitled;
	}

	/**
	 * Asks the server for the sku's permission. A null permission or a detached activity leaves
	 * every flag as it was, so m_isCheckingPermissions stays true in that case.
	 */
	private void checkPlaybackPermission(final String sku, final Button button, final String buttonString)
	{

		// Check the playback permissions
		RemoteInterface.getDefaultInterface().getProductPermissions(sku, new RemoteInterface.CompletionHandler<PlaybackPermission>()
		{
			@Override
			public void onCompletion(final PlaybackPermission permission)
			{
				//Display blocked message
				TextView message = (TextView) m_view.findViewById(R.id.message);

				// The message view was looked up before this test, so m_view must already be set
				// when the callback runs.
				if (permission != null && getActivity() != null)
				{
					m_hasPlaybackPermission = permission.hasPlaybackPermission();

					// Once the details are in, the decision is made here; otherwise it is deferred
					// to setCheckPlaybackPermission, which reads the stored
					// m_hasPlaybackPermission.
					if (!m_isGettingProductDetails)
					{
						boolean entitledAndValid = false;

						// The watch button needs both an entitled product and an asset URL that
						// URLUtil accepts. Example: entitled with an empty asset URL hides the
						// button and shows the message.
						if (m_product.isEntitled() && (URLUtil.isValidUrl(m_product.getAssetUrl())))
							entitledAndValid = true;

						// Check if we had permission and are properly entitled with a valid URL to see it
						if (permission.hasPlaybackPermission() && entitledAndValid)
						{
							// We have it so show watch now

							m_watchButton.setText(getResources().getString(R.string.watch_now));
							button.setVisibility(View.VISIBLE);
							if(message != null)
								message.setVisibility(View.GONE);
						}
						else
						{

							// The parental blocking text is only written when permission is
							// denied; otherwise the message is shown with whatever text it already
							// holds.
							button.setVisibility(View.GONE);
							if(message != null)
							{
								if(!m_hasPlaybackPermission)
								{
									String blocked = getActivity().getResources().getString(R.string.parental_blocking_message);
									message.setText(blocked);
								}
								message.setVisibility(View.VISIBLE);
							}
						}
						// Clearing this lets later refreshView calls show the watch button for an
						// entitled product.
						m_isCheckingPermissions = false;
					}
					else
					{
						// The Handler is built on the callback's thread and runs the retry there
						// after 1.5 seconds.
						final Handler handler = new Handler();
						final Runnable runnable = new Runnable()
						{
							@Override
							public void run()
							{
								setCheckPlaybackPermission();
							}
						};

						handler.postDelayed(runnable, 1500);

					}
				}
			}
		});
	}

	/**
	 * Repeats the permission decision once the details fetch is done, always on m_watchButton, and
	 * polls every 1.5 seconds until then; it stops without retrying once the activity or view is
	 * gone.
	 */
	private void setCheckPlaybackPermission()
	{
		if (getActivity() != null && m_view != null)
		{
			// Check if we are still getting the details
			if (m_isGettingProductDetails)
			{
				// Wait another 1.5 seconds and check again
				final Handler handler = new Handler();
				final Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
						setCheckPlaybackPermission();
					}
				};

				handler.postDelayed(runnable, 1500);
			}
			else
			{
				//Display blocked message
				TextView message = (TextView) m_view.findViewById(R.id.message);

				boolean entitledAndValid = false;
				if (m_product.isEntitled() && (URLUtil.isValidUrl(m_product.getAssetUrl())))
					entitledAndValid = true;

				// Check if we had permission and are properly entitled with a valid URL to see it
				if (m_hasPlaybackPermission && entitledAndValid)
				{
					// We have it so show watch now

					m_watchButton.setText(getResources().getString(R.string.watch_now));
					m_watchButton.setVisibility(View.VISIBLE);
					if (message != null)
						message.setVisibility(View.GONE);
				}
				else
				{
					if (m_watchButton != null)
						m_watchButton.setVisibility(View.GONE);

					//parental message block
					if (message != null)
					{
						if (!m_hasPlaybackPermission)
						{
							String blocked = getActivity().getResources().getString(R.string.parental_blocking_message);
							message.setText(blocked);
						}
						message.setVisibility(View.VISIBLE);
					}
				}

				m_isCheckingPermissions = false;
			}
		}
	}

	/**
	 * sendMsg is true only after a details fetch; it decides whether the not-entitled message may
	 * appear, and onCreateView passes false so it does not show before details arrive.
	 */
	private void refreshView(boolean sendMsg)
	{
		if (m_view != null)
		{
			ImageView image;
			TextView title;
			TextView directors;
			TextView writers;
			TextView stars;
			TextView genres;
			TextView runtime;
			TextView rating;
			TextView synopsis;

			if (m_product != null && !m_product.getVideoContentType().contentEquals("tvshow"))
			{
				m_favouriteButton.setProduct(m_product, false, true);
			}

			 // Update the Buttons
			if (m_watchButton != null)
			{
				// An entitled product with a valid asset URL shows the button only when no
				// permission check is pending, an entitled one with an invalid URL stays hidden,
				// and an unentitled one always shows it.
				m_watchButton.setVisibility(View.GONE);

				if (m_product.isEntitled())
				{
					if (URLUtil.isValidUrl(m_product.getAssetUrl()))
					{
						if (!m_isCheckingPermissions)
						{
							m_watchButton.setVisibility(View.VISIBLE);
						}
					}
				}
				else
				{
					m_watchButton.setVisibility(View.VISIBLE);

				}
			}

			// Download the image
			image = (ImageView)m_view.findViewById(R.id.product_image);
			// ImageDownloader fills product_image from the product's image URL.
			ImageDownloader.download(m_product.getImageUrl(), image);

			// Update the text fields
			title = (TextView)m_view.findViewById(R.id.title);
			String titleStr = m_product.getName();
			// A literal "null" title gives an empty title rather than the not-available text.
			if (titleStr != null && !titleStr.equals("null"))
			{
				title.setText(scrubForNA(m_product.getName()));
			}
			else
			{
				title.setText("");
			}

			directors = (TextView)m_view.findViewById(R.id.directors);
			directors.setText(getActivity().getResources().getString(R.string.directors) + ": " + scrubForNA(m_product.getDirectors()));

			writers = (TextView)m_view.findViewById(R.id.writers);
			writers.setText(getActivity().getResources().getString(R.string.writers) + ": " + scrubForNA(m_product.getWriters()));

			stars = (TextView)m_view.findViewById(R.id.stars);
			stars.setText(getActivity().getResources().getString(R.string.stars) + ": " + scrubForNA(m_product.getStars()));

			// Each genre name is followed by ", " and the last two characters are cut. Example:
			// Drama and Comedy give "<label>: Drama, Comedy"; an empty non-null list cuts the
			// label's own ": ".
			if (m_product.getGenres() != null)
			{
				genres = (TextView)m_view.findViewById(R.id.genres);
				String genresText = getActivity().getResources().getString(R.string.genres) + ": ";
				for (Genre genre : m_product.getGenres())
				{
				    genresText += genre.getName() + ", ";
				}
				genresText = genresText.substring(0, genresText.length() - 2);
				genres.setText(genresText);
			}

			runtime = (TextView)m_view.findViewById(R.id.runtime);
			// The minutes unit is appended even when the length falls back to the not-available
			// text.
			runtime.setText(getActivity().getResources().getString(R.string.runtime) + ": " + scrubForNA(m_product.getLength()) + " " + getResources().getString(R.string.min));

			rating = (TextView)m_view.findViewById(R.id.rating);
			rating.setText(getActivity().getResources().getString(R.string.rated) + ": " + scrubForNA(m_product.getParentalRating()));

			synopsis = (TextView)m_view.findViewById(R.id.synopsis);
			synopsis.setText(scrubForNA(m_product.getLongDesc()));

			// For TV shows the message is first hidden, then shown only when nothing in the
			// product, its seasons or their episodes is entitled, the user is logged in and
			// sendMsg is true.
			if (m_product.getVideoContentType().contentEquals("tvshow"))
			{
				// Reset
				if (m_view != null)
				{
					TextView message = (TextView)m_view.findViewById(R.id.message);
					if (message != null)
						message.setVisibility(View.GONE);
				}
				
				if (!isProductEntitled(m_product) && m_view != null)
				{
					if (RemoteInterface.getDefaultInterface().isLoggedIn() && sendMsg)
					{
						TextView message = (TextView)m_view.findViewById(R.id.message);
						if (message != null)
							message.setVisibility(View.VISIBLE);
					}
				}

				// Find all the TV buttons
				m_episodeDetailsButton = (Button)m_view.findViewById(R.id.episode_details_button);
				if (m_episodeDetailsButton != null)
				{
					m_episodeDetailsButton.setVisibility(View.VISIBLE);
				}
				
				// Hides the VOD watch button before the field is rebound to the episode panel's
				// button; from here the four button fields point at episode views.
				if (m_watchButton != null)
					m_watchButton.setVisibility(View.GONE);
				m_watchButton = (Button)m_view.findViewById(R.id.episode_watch_button);
				m_ownButton = (Button)m_view.findViewById(R.id.episode_own_button);
				m_rentButton = (Button)m_view.findViewById(R.id.episode_rent_button);
				m_subscribeButton = (Button)m_view.findViewById(R.id.episode_subscribe_button);

				// Null seasons mean the details have not loaded yet, so the progress bar stays and
				// no spinner is filled.
				if (m_product.getSeasons() != null)
				{
					if (m_progressBar != null)
					{
						m_progressBar.setVisibility(View.GONE);
					}

					// Update the Buttons
					m_episodeDetailsButton = (Button)m_view.findViewById(R.id.episode_details_button);
					if (m_episodeDetailsButton != null)
					{
						m_episodeDetailsButton.setVisibility(View.VISIBLE);
						m_episodeDetailsButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(final View view)
							{
								final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
								// Opens the episode details on top of this fragment in
								// fragment_container; the back stack entry lets Back return here.
								final Fragment fragment = new EpisodeDetailsFragment(m_product);
								transaction.add(R.id.fragment_container, fragment);
								transaction.addToBackStack(null);
								transaction.commit();
							}
						});
					}

					// Get the season controls
					m_seasonSpinner = (Spinner)m_view.findViewById(R.id.season_spinner);
					if (m_seasonSpinner != null)
					{
						m_view.findViewById(R.id.episode_details).setVisibility(View.VISIBLE);

						// Replace with the spinner layout
						final SelectorAdapter<CharSequence> adapter = new SelectorAdapter<CharSequence>(getActivity(), R.layout.spinner_item);
						for (Season season : m_product.getSeasons())
						{
							adapter.add(season.getName());
						}
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						m_seasonSpinner.setAdapter(adapter);
						m_seasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
						{
							public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id)
							{
								// Rebuilds the whole episode panel for the chosen season and
								// selects its last episode.
								m_season = m_product.getSeasons().get(pos);
								m_seasonFavouriteButton.setProduct(m_season, false, true);
								// Opens on the last episode of the season, e.g. 10 episodes gives
								// index 9. A season without episodes gives -1: it shows an empty
								// list and no episode's details or buttons.
								m_currentEpisodeIndex = m_season.getEpisodes().size() - 1;
								if (m_currentEpisodeIndex < 0)
								{
									((ListView)m_view.findViewById(R.id.episode_list)).setAdapter(new EpisodeDetailsArrayAdapter(m_season.getEpisodes()));
									for (int viewId : new int[] {R.id.episode_title, R.id.episode_favourite_button, R.id.episode_description, R.id.episode_duration, R.id.episode_rating, R.id.episode_watch_button, R.id.episode_own_button, R.id.episode_rent_button, R.id.episode_subscribe_button})
									{
										m_view.findViewById(viewId).setVisibility(View.GONE);
									}
									return;
								}
								final Episode episode = m_season.getEpisodes().get(m_currentEpisodeIndex);

								final ListView episodesList = (ListView)m_view.findViewById(R.id.episode_list);
								episodesList.setAdapter(new EpisodeDetailsArrayAdapter(m_season.getEpisodes()));
								// Scrolls the list to the highlighted episode, which the adapter
								// paints differently.
								episodesList.setSelection(m_currentEpisodeIndex);

								final TextView episodeTitleView = (TextView)m_view.findViewById(R.id.episode_title);
								episodeTitleView.setText(scrubForNA(episode.getName()));
								episodeTitleView.setVisibility(View.VISIBLE);

								final TextView episodeDescriptionView = (TextView)m_view.findViewById(R.id.episode_description);
								episodeDescriptionView.setText(scrubForNA(episode.getMediumDesc()));
								episodeDescriptionView.setVisibility(View.VISIBLE);

								if(getActivity() != null)
								{
									// Add the duration and rating if available
									TextView durationTextView = (TextView)m_view.findViewById(R.id.episode_duration);
									if (durationTextView != null)
									{
										durationTextView.setVisibility(View.VISIBLE);
										// Duration and rating are appended raw, without
										// scrubForNA.
										durationTextView.setText(getActivity().getResources().getString(R.string.duration) + ": " + episode.getLength());
									}

									TextView episodeRatingView = (TextView)m_view.findViewById(R.id.episode_rating);
									if (episodeRatingView != null)
									{
										episodeRatingView.setVisibility(View.VISIBLE);
										episodeRatingView.setText(getActivity().getResources().getString( R.string.rating_string  ) + ": " + episode.getParentalRating());
									}
								}
								// Rewires the watch and purchase buttons for this episode;
								// m_season has just been set, which it needs.
								setEpisodeButtons(episode);

								// Handle episode selection
								episodesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
								{
									public void onItemClick(AdapterView<?> parent, View view, int position, long id)
									{
										// Storing the index before notifyDataSetChanged lets
										// getView move the highlight to the tapped row.
										m_currentEpisodeIndex = position;
										final Episode episode = m_season.getEpisodes().get(position);

										final ArrayAdapter<Episode> adapter = (ArrayAdapter<Episode>)episodesList.getAdapter();
										adapter.notifyDataSetChanged();

										final TextView episodeTitleView = (TextView)m_view.findViewById(R.id.episode_title);
										episodeTitleView.setText(scrubForNA(episode.getName()));
										episodeTitleView.setVisibility(View.VISIBLE);

										final TextView episodeDescriptionView = (TextView)m_view.findViewById(R.id.episode_description);
										episodeDescriptionView.setText(scrubForNA(episode.getMediumDesc()));
										episodeDescriptionView.setVisibility(View.VISIBLE);

										setEpisodeButtons(episode);
									}
								});
							}

							public void onNothingSelected(final AdapterView<?> parent)
							{
							}
						});

						// Selecting the last season triggers onItemSelected, which fills the
						// episode panel. Example: three seasons select position 2.
						m_seasonSpinner.setSelection(m_product.getSeasons().size() - 1);
					}
				}
			}
			else
			{
				if (m_product != null && !m_product.getVideoContentType().contentEquals("tvshow"))
				{
					m_favouriteButton.setProduct(m_product, false, true);
				}
				
				// Reset
				if (m_view != null)
				{
					TextView message = (TextView)m_view.findViewById(R.id.message);
					if (message != null)
						message.setVisibility(View.GONE);
				}
				
				// Find all the Episode Buttons
				m_episodeDetailsButton = (Button)m_view.findViewById(R.id.episode_details_button);
				if (m_episodeDetailsButton != null)
					m_episodeDetailsButton.setVisibility(View.GONE);	

				// Find all the VOD buttons
				if (m_product.isEntitled())
				{
					// This button will be updated by permissions check
					if (!m_isCheckingPermissions)
					{
						// Only reached for an entitled product with no check pending; the purchase
						// buttons are hidden and a fresh permission check then decides the watch
						// button again.
						m_watchButton.setText(getResources().getString(
								R.string.watch_now));
						m_ownButton.setVisibility(View.GONE);
						m_rentButton.setVisibility(View.GONE);
						m_subscribeButton.setVisibility(View.GONE);
						// Check the playback permissions if it is not a TV show
						if (!m_product.getVideoContentType().contentEquals("tvshow"))
						{
							checkPlaybackPermission(m_product.getSku(),
									m_watchButton, "");
						}
					}

				}
				else
				{
					// For an unentitled product the message shows only when logged in and sendMsg
					// is true.
					if (m_view != null && RemoteInterface.getDefaultInterface().isLoggedIn() && sendMsg)
					{
						TextView message = (TextView)m_view.findViewById(R.id.message);
						if (message != null)
							message.setVisibility(View.VISIBLE);
					}

					// The label ends as the sign_in string, since that is set last;
					// setPurchaseButtons then shows buy, rent and subscribe from the product's
					// offers.
					m_watchButton.setText(getResources().getString(R.string.watch_trailer));
					m_watchButton.setText(getResources().getString(R.string.sign_in));
					setPurchaseButtons(m_product);
				}
			}
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onResume()
	{
		super.onResume();

		// Enable the back button
		if (Build.VERSION.SDK_INT > 11)
		{
			// Only on API levels above 11; getActionBar needs API 11.
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Runs the same start sequence as onStart without a progress dialog. The fetched product is
	 * not assigned to m_product here, so refreshView redraws what m_product already holds.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		if(getActivity() != null)
		{
			// Go get the details
			m_isGettingProductDetails = true;

			if (RemoteInterface.getDefaultInterface().isLoggedIn() && !m_product.getVideoContentType().contentEquals("tvshow"))
			{
				m_isCheckingPermissions = true;
				m_hasPlaybackPermission = false;
			}
			else
			{
				m_isCheckingPermissions = false;
				m_hasPlaybackPermission = true;
			}

			if (m_isCheckingPermissions && m_product != null)
			{
				checkPlaybackPermission(m_product.getSku(), m_watchButton, "");
			}
			else if (m_watchButton != null)
			{
				m_watchButton.setVisibility(View.VISIBLE);
			}

			RemoteInterface.getDefaultInterface().getProductDetailsForProduct(m_product, new RemoteInterface.CompletionHandler<Product>()
			{
				@Override
				public void onCompletion(final Product product)
				{
					// We have the details now
					m_isGettingProductDetails = false;

					// The static listener is told before the visibility test, so it fires even
					// when this fragment is hidden.
					if (m_episodeDetailsFragmentListener != null)
					{
						m_episodeDetailsFragmentListener.onProductUpdated();
					}

					if (isVisible() && isAdded() && !isDetached())
					{	
						if(getActivity() != null)
						{
							refreshView(true);
						}		
					}

				}
			});
		}

	}

	/**
	 * Adds one vod_category_image frame per product to the strip; its first child holds the image,
	 * and a tap opens that product's details on top with a back stack entry.
	 */
	private void updateMoreLike()
	{
		if (m_moreLikeProducts != null)
		{
			for (final Product product : m_moreLikeProducts)
			{
				final FrameLayout frame = (FrameLayout)(((LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vod_category_image, null));
				m_moreLikeView.addView(frame);

				final String path = product.getImageUrl();
				final ImageView imageView = (ImageView)frame.getChildAt(0);
				ImageDownloader.download(path, imageView);
				imageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						final Fragment fragment = new ProductDetailsFragment(product);
						transaction.add(R.id.fragment_container, fragment);
						transaction.addToBackStack(null);
						transaction.commit();
					}
				});
			}
		}
	}

	/**
	 * Entitlement at product, season or episode level gives Watch now, hidden when the episode's
	 * asset URL is invalid, with the purchase buttons hidden. Otherwise the label is sign_in, it
	 * is hidden without a valid trailer URL, and the episode's offers drive the purchase buttons.
	 * Example: unentitled product, entitled season, episode with a valid asset URL shows Watch
	 * now.
	 */
	private void setEpisodeButtons(final Episode episode)
	{

		// Set the episode favourite button
		m_episodeFavouriteButton.setProduct(episode, false, true);

		// Checking over the product/season/episode hierarchy of entitlements/trailer availability
		m_watchButton.setVisibility(View.VISIBLE);
		if (m_product.isEntitled() || m_season.isEntitled() || episode.isEntitled())
		{
			m_watchButton.setText(getResources().getString(R.string.watch_now));
			if (!URLUtil.isValidUrl(episode.getAssetUrl()))
			{
				m_watchButton.setVisibility(View.GONE);
			}
			m_ownButton.setVisibility(View.GONE);
			m_rentButton.setVisibility(View.GONE);
			m_subscribeButton.setVisibility(View.GONE);
		}
		else
		{
			m_watchButton.setText(getResources().getString(R.string.sign_in));
			if (!URLUtil.isValidUrl(episode.getTrailerUrl()))
			{
				m_watchButton.setVisibility(View.GONE);
			}
			setPurchaseButtons(episode);
		}

		// Play the episode
		m_watchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The listener is replaced on each call, so the logged-in path captures this
				// episode; it plays the entitled offer only when the episode itself is entitled,
				// so an episode entitled only through its season plays its trailer.
				if (RemoteInterface.getDefaultInterface().isLoggedIn())
				{
					// We are logged in so get a session ID
					RemoteInterface.getDefaultInterface().verifySessionId(new RemoteInterface.CompletionHandler<Boolean>()
					{
						@Override
						public void onCompletion(final Boolean valid)
						{
							if (valid)
							{
								// We have a valid Session ID so go play the content: the episode
								// shown when Watch was tapped, even if another was picked since
								if (episode.isEntitled())
								{
									PlayerManager.playContent(getActivity(), episode.getEntitledOffer());
								}
								else
								{
									PlayerManager.playContent(getActivity(), episode.getTrailerUrl());
								}

							}
						}
					});
				}
				else
				{
					// If an episode exists, play its trailer
					final Episode episode = m_season.getEpisodes().get(m_currentEpisodeIndex);
					// The logged-out path reads m_currentEpisodeIndex at tap time, so it plays the
					// trailer of the row highlighted now.
					if (episode != null)
					{
						PlayerManager.playContent(getActivity(), episode.getTrailerUrl());
					}
				}
			}
		});

	}

	/**
	 * Null, empty or "null" in any case becomes the not_available resource, or a fixed fallback
	 * text when detached. Example: "NULL" gives the not-available text, while "N/A" passes through
	 * unchanged.
	 */
	public String scrubForNA(String inputString)
	{
		if (inputString == null || inputString.length() <= 0 || inputString.compareToIgnoreCase("null") == 0 )
		{
			if (getActivity() != null)
				inputString = getActivity().getResources().getString( R.string.not_available );
			else
				inputString = "No disponible";
		}
		return inputString;
	}

	/**
	 * Buy, rent and subscribe each show when the product has such an offer, and open its checkout.
	 */
	private void setPurchaseButtons(Product product)
	{
		setPurchaseButton(m_ownButton, product.getBuyOffers());
		setPurchaseButton(m_rentButton, product.getRentOffers());
		setPurchaseButton(m_subscribeButton, product.getSubOffers());
	}

	private void setPurchaseButton(Button button, ArrayList<Offer> offers)
	{
		if (offers != null && !offers.isEmpty())
		{
			button.setVisibility(View.VISIBLE);
			// Only the first offer is used. Example: three rent offers make the rent button open
			// checkout for the first.
			button.setOnClickListener(new PurchaseClickListener(offers.get(0)));
		}
		else
		{
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens checkout for one offer when logged in and sign-in otherwise. On completion it repeats
	 * the onStart sequence, but only while the fragment is visible; its dialog is dismissed only
	 * if the fragment is still visible when details arrive, otherwise onDestroyView dismisses it.
	 */
	private class PurchaseClickListener implements View.OnClickListener
	{
		private Offer _offer;

		public PurchaseClickListener(final Offer offer)
		{
			_offer = offer;
		}

		@Override
		public void onClick(final View view)
		{
			final FragmentManager manager = getActivity().getSupportFragmentManager();
			final FragmentTransaction transaction = manager.beginTransaction();

			// Screens smaller than large add the fragment to fragment_container with a back stack
			// entry, while large screens show it as a dialog; both use the tag "purchase".
			DialogFragment newFragment;
			if (RemoteInterface.getDefaultInterface().isLoggedIn())
			{
				// We are logged in so show the check out view
				newFragment = new PurchaseFragment(_offer, new PurchaseFragment.CompletionHandler()
				{
					@Override
					public void onComplete()
					{
						if (isVisible())
						{
							final CenteredProgressDialog progressDialog = CenteredProgressDialog.show(getActivity());
							m_progressDialog = progressDialog;

							// Go get the details
							m_isGettingProductDetails = true;

							if (RemoteInterface.getDefaultInterface().isLoggedIn() && !m_product.getVideoContentType().contentEquals("tvshow"))
							{
								m_isCheckingPermissions = true;
								m_hasPlaybackPermission = false;
							}
							else
							{
								m_isCheckingPermissions = false;
								m_hasPlaybackPermission = true;
							}

							if (m_isCheckingPermissions && m_product != null)
							{
								checkPlaybackPermission(m_product.getSku(), m_watchButton, "");
							}
							else if (m_watchButton != null)
							{
								m_watchButton.setVisibility(View.VISIBLE);
							}

							RemoteInterface.getDefaultInterface().getProductDetailsForProduct(m_product, new RemoteInterface.CompletionHandler<Product>()
							{
								@Override
								public void onCompletion(final Product product)
								{
									// We have the details now
									m_isGettingProductDetails = false;

									if (isVisible() && isAdded() && !isDetached() && getActivity() != null)
									{
										refreshView(true);

										try
										{
											progressDialog.dismiss();
											m_progressDialog = null;
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								}
							});
						}
					}
				});
			}
			else
			{
				// Show the sign in view
				newFragment = new SignInFragment();
			}

			// Check the screen size
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE)
			{
				// Use a new fragment
				transaction.add(R.id.fragment_container, newFragment, "purchase");
				transaction.addToBackStack(null);
				transaction.commit();
			}
			else
			{
				// Use a dialog
				newFragment.show(transaction, "purchase");
			}
		}
	}

	/**
	 * Rows come from episode_details_cell and are numbered from position, so position 0 shows
	 * "#1".
	 */
	private class EpisodeDetailsArrayAdapter extends ArrayAdapter<Episode>
	{
		public EpisodeDetailsArrayAdapter(final ArrayList<Episode> episodes)
		{
			super(getActivity(), R.layout.episode_details_cell, R.id.category_title, episodes);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			View rowView = convertView;

			// Reuse or create the row as necessary
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			// A recycled row is reused. The background is set on every call because a recycled row
			// keeps its last colour.
			if (rowView == null)
			{
				rowView = inflater.inflate(R.layout.episode_details_cell, null);
			}

			if (position == m_currentEpisodeIndex)
			{
				rowView.setBackgroundColor(Color.TRANSPARENT);
			}
			else
			{
				rowView.setBackgroundColor(getResources().getColor(R.color.color1c));
			}

			// Set the details
			final Episode episode = getItem(position);
			if (episode != null)
			{
				TextView number = (TextView)rowView.findViewById(R.id.number);
				number.setText("#" + String.valueOf(position + 1));

				TextView title = (TextView)rowView.findViewById(R.id.title);
				title.setText(scrubForNA(episode.getName()));

				TextView description = (TextView)rowView.findViewById(R.id.description);
				description.setText(scrubForNA(episode.getMediumDesc()));
			}

			return rowView;
		}
	}
}
