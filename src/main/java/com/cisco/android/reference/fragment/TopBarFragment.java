/*
 * Keeps a row of section buttons and a search bar in step with a current section and a searching
 * flag. Both the section and the flag are static, so they outlive any one instance and are
 * restored when onCreateView rebuilds the view, while per-instance show flags record which buttons
 * setTabVisibility hid. setState selects exactly one button and then shows either the allowed
 * buttons or only the search bar. The view fields are assigned in onCreateView, so
 * setTabVisibility, setState and setIsSearching must not run before it.
 */
package com.cisco.android.reference.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cisco.android.megacable.R;

public class TopBarFragment extends Fragment
{
	public enum State
	{
		VOD, FVOD, TVOD, LiveTV, MyVault, MyWishList, Settings
	}

	private View _vodButton, _liveTVButton, _myVaultButton, _myWishListButton,
			_FVODButton, _TVODButton, _searchBar, _settingsButton;
	/**
	 * Shared by all instances; VOD is the starting section.
	 */
	private static TopBarFragment.State _state = State.VOD;
	private static boolean _isSearching = false;
	/**
	 * Which buttons may be shown when not searching; written by setTabVisibility and read by
	 * setState.
	 */
	private boolean _showOnDemand = true, _showLiveTV = true, _showFVOD = true,
			_showTVOD = true, _showMyVault = true, _showMyWishlist = true,
			_showSettings = true;

	/**
	 * Changes one button's visibility at once and records the choice so later setState calls keep
	 * it; hiding uses GONE so the button takes no space.
	 */
	public void setTabVisibility (TopBarFragment.State state,
			boolean showState)
	{
		int toShow = showState ? View.VISIBLE : View.GONE;

		switch (state)
		{
			case VOD:
				_vodButton.setVisibility(toShow);
				_showOnDemand = showState;
				break;

			case FVOD:
				_FVODButton.setVisibility(toShow);
				_showFVOD = showState;
				break;

			case TVOD:
				_TVODButton.setVisibility(toShow);
				_showTVOD = showState;
				break;

			case LiveTV:
				_liveTVButton.setVisibility(toShow);
				_showLiveTV = showState;
				break;

			case MyVault:
				_myVaultButton.setVisibility(toShow);
				_showMyVault = showState;
				break;

			case MyWishList:
				_myWishListButton.setVisibility(toShow);
				_showMyWishlist = showState;
				break;

			case Settings:
				_settingsButton.setVisibility(toShow);
				_showSettings = showState;
				break;

			default:
				break;
		}
	}

	public void setState (TopBarFragment.State state)
	{
		// A non-null state means a section was chosen, which ends searching; null reapplies the
		// stored section, which setIsSearching and onCreateView rely on.
		if (state != null)
		{
			// If setting the state explicitly, cancel the isSearching state
			_isSearching = false;
		}
		else
		{
			state = _state;
		}

		_state = state;

		// Every button is deselected first so exactly one ends up selected, e.g. moving from VOD
		// to LiveTV leaves only the LiveTV button selected.
		_vodButton.setSelected(false);
		_liveTVButton.setSelected(false);
		_myVaultButton.setSelected(false);
		_myWishListButton.setSelected(false);
		_FVODButton.setSelected(false);
		_TVODButton.setSelected(false);
		_settingsButton.setSelected(false);

		switch (_state)
		{
			case VOD:
				_vodButton.setSelected(true);
				break;

			case FVOD:
				_FVODButton.setSelected(true);
				break;

			case TVOD:
				_TVODButton.setSelected(true);
				break;

			case LiveTV:
				_liveTVButton.setSelected(true);
				break;

			case MyVault:
				_myVaultButton.setSelected(true);
				break;

			case MyWishList:
				_myWishListButton.setSelected(true);
				break;

			case Settings:
				_settingsButton.setSelected(true);
				break;

			default:
				break;
		}
		
		// Leaving search re-shows only the buttons whose show flag is true; a button hidden by
		// setTabVisibility(state, false) stays GONE.
		if (!_isSearching)
		{
			_searchBar.setVisibility(View.GONE);
			if (_showOnDemand)
			{
				_vodButton.setVisibility(View.VISIBLE);
			}
			if (_showLiveTV)
			{
				_liveTVButton.setVisibility(View.VISIBLE);
			}
			if (_showMyVault)
			{
				_myVaultButton.setVisibility(View.VISIBLE);
			}
			if (_showMyWishlist)
			{
				_myWishListButton.setVisibility(View.VISIBLE);
			}
			if (_showFVOD)
			{
				_FVODButton.setVisibility(View.VISIBLE);
			}
			if (_showTVOD)
			{
				_TVODButton.setVisibility(View.VISIBLE);
			}
			if (_showSettings)
			{
				_settingsButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			_searchBar.setVisibility(View.VISIBLE);
			_vodButton.setVisibility(View.GONE);
			_liveTVButton.setVisibility(View.GONE);
			_myVaultButton.setVisibility(View.GONE);
			_myWishListButton.setVisibility(View.GONE);
			_FVODButton.setVisibility(View.GONE);
			_TVODButton.setVisibility(View.GONE);
			_settingsButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the flag, then reapplies the current section through setState(null), switching
	 * between buttons and search bar without changing the selection.
	 */
	public void setIsSearching (boolean isSearching)
	{
		_isSearching = isSearching;

		setState(null);
	}

	/**
	 * Called to create the content view for this Fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		this.setRetainInstance(true);

		View ret = inflater.inflate(R.layout.top_bar, container, false);

		_vodButton = ret.findViewById(R.id.vod_button);
		_liveTVButton = ret.findViewById(R.id.livetv_button);
		_myVaultButton = ret.findViewById(R.id.myvault_button);
		_myWishListButton = ret.findViewById(R.id.mywishlist_button);
		_FVODButton = ret.findViewById(R.id.fvod_button);
		_TVODButton = ret.findViewById(R.id.tvod_button);
		_searchBar = ret.findViewById(R.id.search_bar);
		_settingsButton = ret.findViewById(R.id.settings_button);

		// The static state survives view recreation, so the new view is restored to searching or
		// to the saved section; passing null keeps searching on, whereas passing _state would end
		// it.
		if (TopBarFragment._isSearching)
		{
			this.setState(null);
		}
		else
		{
			this.setState(TopBarFragment._state);
		}

		return (ret);
	}
}
