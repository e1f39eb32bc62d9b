/*
 * Shows a product's seasons in a spinner and the chosen season's episodes in a list where one
 * expanded row at a time reveals watch, own, rent and subscribe buttons. Picking a season sets
 * _season and _selectedSeason, expands its last episode and installs a fresh
 * EpisodeDetailsArrayAdapter. Row taps change _selectedRow and redraw through
 * notifyDataSetChanged, so getView recomputes which buttons each row shows from the product,
 * season and episode entitlements. Purchase buttons go through PurchaseClickListener, which opens
 * a PurchaseFragment or a SignInFragment. A listener registered with ProductDetailsFragment calls
 * doProductUpdate to rebuild the list after product data changes.
 */
package com.cisco.android.reference.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.helper.CenteredProgressDialog;
import com.cisco.android.reference.helper.FavouriteButton;
import com.cisco.android.reference.helper.SelectorAdapter;
import com.cisco.android.reference.model.Episode;
import com.cisco.android.reference.model.Offer;
import com.cisco.android.reference.model.Product;
import com.cisco.android.reference.model.Season;
import com.cisco.android.reference.playback.PlayerManager;

import java.util.ArrayList;
import java.util.Arrays;

public class EpisodeDetailsFragment extends ListFragment
{
    /**
     * Reassigned on every getView; the watch button's click reads it to refuse playback while
     * other audio is playing.
     */
    private AudioManager manager;
    private Product _product;
    private Season _season;
    /**
     * Static, so every instance of this fragment shares it; it holds the expanded row's position
     * in the current season's list, and -1 means no row is expanded.
     */
    private static int _selectedRow;    
    /**
     * Spinner position of the season being listed, also static; -1 until a season is chosen, which
     * makes updateListAdapter do nothing.
     */
    private static int _selectedSeason;
    private FavouriteButton _seasonFavouriteButton;
    /**
     * Set while product details reload after a purchase, so onDestroyView can close it if the view
     * goes away before the reload finishes.
     */
    private CenteredProgressDialog _progressDialog;

    /**
     * The product arrives through the constructor, and setRetainInstance(true) keeps this
     * instance, and so _product, across configuration changes. Both static selections are reset,
     * so a new fragment starts with no season or row chosen.
     */
    public EpisodeDetailsFragment(Product product)
    {
        setRetainInstance(true);
        
        _product = product;
        _selectedRow = -1;
        _selectedSeason = -1;
        
        ProductDetailsFragment.setEpisodeListener(new ProductDetailsFragment.EpisodeDetailsFragmentListener()
        {

            @Override
            public void onProductUpdated()
            {
                doProductUpdate();
            }
        });       
    }
   
    @Override
    public void onDestroyView() {
      // Any exception from dismiss is swallowed so that super.onDestroyView still runs.
      if (_progressDialog != null) {
         try {
            _progressDialog.dismiss();
         } catch (Exception e) {
             
         }
      }
      
      super.onDestroyView();
   }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        View ret = inflater.inflate(R.layout.episode_details_main, container, false);
        Spinner spinner = (Spinner) ret.findViewById(R.id.season_spinner);
        _seasonFavouriteButton = (FavouriteButton) ret.findViewById(R.id.season_favourite_button);
        
        ArrayList<CharSequence> seasonNames = new ArrayList<CharSequence>(_product.getSeasons().size());
        // Spinner labels are the localized season string plus each season's number, e.g. "Season
        // 3"; i keeps label order equal to getSeasons order, so spinner position pos maps to
        // getSeasons().get(pos).
        String[] seasons = new String[_product.getSeasons().size()];
        
        int i = 0;
        for (Season season : _product.getSeasons())
        {
            seasons[i] = getActivity().getResources().getString(R.string.season) + " " + season.getSeason();
            seasonNames.add(season.getName());
            i++;
        }

        SelectorAdapter<CharSequence> adapter = new SelectorAdapter<CharSequence>(getActivity(),R.layout.spinner_item);
        adapter.addAll(seasons);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
        // Each season choice replaces the list adapter, so the list always shows only the chosen
        // season's episodes.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int pos, long id)
            {
                if (_product != null &&
                    _product.getSeasons() != null)
                {
                    // Guards pos against a seasons list that is shorter than the spinner's items.
                    if (_product.getSeasons().size() > pos)
                    {
                        _season = _product.getSeasons().get(pos);
                        
                        if (_season != null)
                        {
                            _seasonFavouriteButton.setProduct(_season, false, true);
                            _selectedSeason = pos;
                            // A new season expands its last episode by default; a season with 10
                            // episodes gives _selectedRow 9.
                            _selectedRow = _season.getEpisodes().size() - 1;
                            EpisodeDetailsArrayAdapter adapter = new EpisodeDetailsArrayAdapter(_season.getEpisodes());
                            setListAdapter(adapter);
                        }
                    }
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        // Starts on the last season; the spinner's resulting onItemSelected call fills the list
        // and sets the selections.
        spinner.setSelection(_product.getSeasons().size()-1);
        
        return ret;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Tapping the expanded row collapses it and tapping any other row expands that one, so at
        // most one row is expanded at a time.
        if (position == _selectedRow)
        {
            _selectedRow = -1;
        }
        else
        {
            _selectedRow = position;
        }
        
        // Redrawing makes getView recompute button visibility for every visible row.
        ArrayAdapter adapter = (ArrayAdapter)getListAdapter();
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Rebuilds the adapter from the current _product for the remembered season, so refreshed
     * episode data is shown; _selectedRow is left unchanged. It does nothing when no season was
     * chosen or the index is now out of range.
     */
    private void updateListAdapter()
    {
        if (_selectedSeason > -1 &&
            _product != null &&
            _product.getSeasons()!= null)
        {
            if (_product.getSeasons().size() > _selectedSeason)
            {
                _season = _product.getSeasons().get(_selectedSeason);
                if (_season!= null)
                {       
                    EpisodeDetailsArrayAdapter adapter = new EpisodeDetailsArrayAdapter(_season.getEpisodes());
                    setListAdapter(adapter);
                }   
            }
        }
    }
    
    /**
     * The row layout and text view id satisfy ArrayAdapter, but getView inflates and fills every
     * row field itself.
     */
    private class EpisodeDetailsArrayAdapter extends ArrayAdapter<Episode>
    {
        public EpisodeDetailsArrayAdapter(ArrayList<Episode> episodes) {
            super(EpisodeDetailsFragment.this.getActivity(), R.layout.episode_details_cell, R.id.category_title, episodes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            manager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // Reuses a recycled row when one is given, so every field and visibility below must be
            // set on each call.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.episode_details_cell, null);
            }            
            
            View rowContainer = rowView.findViewById(R.id.row);
                  
            int minHeight = (int)getResources().getDimension(R.dimen.episode_cell_height);
            
            // A tap on the row view sets it as the expanded row; unlike onListItemClick, this
            // never collapses it.
            rowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) 
                {
                    _selectedRow = position;
                    ArrayAdapter adapter = (ArrayAdapter)getListAdapter();
                    adapter.notifyDataSetChanged();
                }
            });
            
            Episode episode = getItem(position);
            
            if (episode != null)
            {       
               TextView messageView = (TextView) rowView.findViewById(R.id.message);
               
                TextView numberView = (TextView) rowView.findViewById(R.id.number);
                // Numbers are 1-based from the list position: position 0 shows "#1".
                numberView.setText("#"+String.valueOf(position+1));
                
                TextView titleView = (TextView) rowView.findViewById(R.id.title);
                titleView.setText(episode.getName());

                TextView descriptionView = (TextView) rowView.findViewById(R.id.description);
                descriptionView.setText(episode.getMediumDesc());

                Button watchButton = (Button) rowView.findViewById(R.id.watch_button);
                Button ownButton = (Button) rowView.findViewById(R.id.own_button);
                Button rentButton = (Button) rowView.findViewById(R.id.rent_button);
                Button subscribeButton = (Button) rowView.findViewById(R.id.subscribe_button);
                FavouriteButton favButton = (FavouriteButton) rowView.findViewById(R.id.episode_cell_favourite_button);
                favButton.setProduct(episode,false,true);
                
                // Only the expanded row shows action buttons; any one of product, season or
                // episode entitlement counts.
                if (_selectedRow == position)
                {
                    //the product, season or episode is entitled so let them watch it
                    if (_product != null && _product.isEntitled() || 
                        _season != null && _season.isEntitled() || 
                        episode != null && episode.isEntitled()
                        ) 
                    {
                        
                        // Watch Now shows for entitled content but is hidden again when URLUtil
                        // rejects the episode's asset URL, and all three purchase buttons are
                        // hidden.
                        watchButton.setVisibility(View.VISIBLE);
                        watchButton.setText(getResources().getString(R.string.watch_now));
                        
                        if (!URLUtil.isValidUrl(episode.getAssetUrl())) {
                            watchButton.setVisibility(View.GONE);
                        }
                        ownButton.setVisibility(View.GONE);
                        rentButton.setVisibility(View.GONE);
                        subscribeButton.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Without entitlement the watch button reads as sign in, and each purchase
                        // button appears only when its offer list is non-empty.
                        watchButton.setVisibility(View.VISIBLE);
                        watchButton.setText(getResources().getString(R.string.sign_in));
                        setPurchaseButton(ownButton, episode.getBuyOffers());
                        setPurchaseButton(rentButton, episode.getRentOffers());
                        setPurchaseButton(subscribeButton, episode.getSubOffers());
                    }
                    
                    // A new listener is attached on each bind, so it captures this row's position.
                    watchButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                        	// While other audio is active a toast is shown and nothing else
                        	// happens.
                        	if (manager.isMusicActive()){
                            	Toast.makeText(getActivity(), "Por favor, detener el reproductor otra corriendo", Toast.LENGTH_LONG).show();
                            }else if (RemoteInterface.getDefaultInterface().isLoggedIn()){
                            
                        	// The session check is asynchronous; when it reports invalid, nothing
                        	// happens.
                        	RemoteInterface.getDefaultInterface().verifySessionId(new RemoteInterface.CompletionHandler<Boolean>() {
                                @Override
                                public void onCompletion(Boolean isValid) {

                                	if (isValid) {
                                		// if the user has entitlements, then the watch button
                                		// acts as a play button
                		                        Episode episode = getItem(position);
                		                        // The episode is the tapped row's, even when the row
                		                        // was collapsed or another tapped before the check
                		                        // returned. It plays only if the episode itself is
                		                        // entitled, even when Watch Now appeared because of
                		                        // product or season entitlement. Where nothing is
                		                        // entitled (the button says sign in), it opens the
                		                        // checkout of the episode's first offer, as the row's
                		                        // own, rent or subscribe button does.
                		                        if (episode.isEntitled()) {
                		                            // Plays the offer the episode reports as entitled.
                		                            PlayerManager.playContent(EpisodeDetailsFragment.this.getActivity(),
                		                                                      episode.getEntitledOffer());
                		                        } else if (!_product.isEntitled() && !_season.isEntitled()) {
                		                            // Buy, rent and subscription offers are tried in
                		                            // that order and only the first non-empty list is
                		                            // used; with no buy offers and two rent offers, the
                		                            // first rent offer's checkout opens.
                		                            for (ArrayList<Offer> offers : Arrays.asList(episode.getBuyOffers(), episode.getRentOffers(), episode.getSubOffers())) {
                		                                if (offers != null && !offers.isEmpty()) {
                		                                    new PurchaseClickListener(offers.get(0)).onClick(view);
                		                                    break;
                		                                }
                		                            }
                		                        }
                                	}
                                }
                        	});
                        }else{
                                // not logged in, so the watch button acts as a sign in button
                                Episode episode = _season.getEpisodes().get(_selectedRow);
                                // When logged out, the host activity's sign-in flow runs; the cast
                                // requires the host to be AndroidReferenceSolutionActivity, and
                                // nothing happens if the fragment has no activity.
                                if (episode != null) {
                                    AndroidReferenceSolutionActivity activity = (AndroidReferenceSolutionActivity) getActivity();
                                    if (activity != null) {
                                        activity.signInClicked(null);
                                    }
                                }
                        }
                        }
                        
                    });
                }
                else
                {
                    // Collapsed rows hide all four buttons, which also clears visibility left over
                    // from a recycled row's earlier binding.
                    watchButton.setVisibility(View.GONE);
                    ownButton.setVisibility(View.GONE);
                    rentButton.setVisibility(View.GONE);
                    subscribeButton.setVisibility(View.GONE);
                }
            }
            return rowView;
        }
    }
    
    /**
     * Shows the button when there is such an offer, opening its checkout.
     */
    private void setPurchaseButton(Button button, ArrayList<Offer> offers)
    {
        // Only the first offer in the list is used, so a list with three rent offers opens
        // checkout for the first one.
        if (offers != null && !offers.isEmpty())
        {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new PurchaseClickListener(offers.get(0)));
        }
        else
        {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Opens checkout for one offer, or sign-in when the user is logged out.
     */
    private class PurchaseClickListener implements View.OnClickListener
    {
        private Offer _offer;
        
        public PurchaseClickListener(Offer offer)
        {
            _offer = offer;
        }
        
        @Override
        public void onClick(View view)
        {          
            FragmentManager manager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            DialogFragment newFragment;
            
            // A successful purchase reloads the product's details, so rows can switch to their
            // entitled state.
            if (RemoteInterface.getDefaultInterface().isLoggedIn() == true) {
                newFragment = new PurchaseFragment(_offer, new PurchaseFragment.CompletionHandler() {

                    @Override
                    public void onComplete() {
                    	// Stored in the field as well so onDestroyView can dismiss it if the view
                    	// is torn down before the reload returns.
                    	final CenteredProgressDialog progressDialog = CenteredProgressDialog.show(getActivity());
                        _progressDialog = progressDialog;
                        RemoteInterface.getDefaultInterface().getProductDetailsForProduct(_product, new RemoteInterface.CompletionHandler<Product>() {
                            @Override
                            public void onCompletion(Product product) {
                            	// The UI work is skipped once the fragment has no activity; the
                            	// rows are redrawn with the existing adapter.
                            	if (getActivity() != null) {
    								ArrayAdapter adapter = (ArrayAdapter)getListAdapter();
    								adapter.notifyDataSetChanged();	
                            	
                                    try {
                                    	progressDialog.dismiss();
                                    	_progressDialog = null;
                                    } catch (Exception e) {
                                       // Any dismiss failure is printed, not rethrown, so the
                                       // callback finishes.
                                       e.printStackTrace();
                                    }
                            	}
                            }
                        });
                    }
                });
            }
            else {
                newFragment = new SignInFragment();
            }

            // smaller than large screens show the fragment inline, larger ones as a dialog
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {            
                // On screens smaller than large, the fragment is added inline and put on the back
                // stack, so Back removes it.
                transaction.add(R.id.fragment_container, newFragment, "purchase");
                transaction.addToBackStack(null);
                transaction.commit();
            }
            else {
                // Large and extra-large screens show the same fragment as a dialog.
                newFragment.show(transaction, "purchase");
            }
        }
    }
    
    
    /**
     * Acts only while the fragment is visible and attached; it rebuilds the adapter for the
     * selected season, then redraws the list.
     */
    public void doProductUpdate()
    {
        if (isVisible() &&
            isAdded() &&
            !isDetached())
        {
            updateListAdapter();
        
            if (getActivity() != null)
            {
                ListView view = getListView();
                
                if (view != null)
                {
                    // The cast holds because only EpisodeDetailsArrayAdapter instances are set as
                    // this list's adapter.
                    EpisodeDetailsArrayAdapter adapter = (EpisodeDetailsArrayAdapter)view.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }        
                }
            }        
        }
    }
}
