/*
 * Keeps the signed-in user's wish list in static state: a SKU map for membership checks and the
 * combined item list from two server calls. The single instance listens to RemoteInterface,
 * syncing on login and clearing on logout, and every change is broadcast through a
 * WishListCacheState so views such as FavouriteButton can redraw.
 */
package com.cisco.android.reference.helper;

import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.model.WishListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class WishListCache implements Observer
{
	public enum WishListState
    {
        IN_PROGRESS,
        SYNCHED,
        CLEARED,
    };
    
    /**
     * Creating this instance registers it with RemoteInterface, which is what ties login changes
     * to syncs.
     */
    private static WishListCache mWishListCache = new WishListCache();
    static WishListCacheState mWishListCacheState = new WishListCacheState();
    /**
     * Used as a set: each SKU maps to itself, so duplicates collapse to one entry.
     */
    static Map<String, String> mWishListItems = new HashMap<String, String>();
    static WishListState mState = WishListState.CLEARED;
    static ArrayList<WishListItem> mWishList;
    
    public WishListCache()
    {
        RemoteInterface.getDefaultInterface().addObserver(this);
    }
    
    public static WishListCache getWishListCache()
    {
        return mWishListCache;
    }
    
    public static WishListState getState()
    {
        return mState;
    }
    
    public static ArrayList<WishListItem> getWishList()
    {
        return mWishList;
    }
    
    public static void addObserver(Observer o)
    {
        mWishListCacheState.addObserver(o);
    }
    
    public static void deleteObserver(Observer o)
    {
        mWishListCacheState.deleteObserver(o);
    }
    
    /**
     * Local only; callers update the server first, then this signals SYNCHED so observers redraw.
     */
    public static void addToWishListCache(String sku)
    {
        mWishListItems.put(sku, sku);
        mWishListCacheState.signalObservers(WishListState.SYNCHED);
    }

    public static void removeFromWishListCache(String sku)
    {
        mWishListItems.remove(sku);
        mWishListCacheState.signalObservers(WishListState.SYNCHED);
    }
    
    public static boolean isInWishList(String sku)
    {
        // Plain key lookup; the empty check only short-circuits to false.
        return !mWishListItems.isEmpty() ? mWishListItems.containsKey(sku) : false;
    }

    @Override
    public void update(Observable observable, Object data)
    {
        if (observable instanceof RemoteInterface)
        {
            RemoteInterface rmt = (RemoteInterface) observable;

            // Any RemoteInterface notification is treated as a login change; logged out empties
            // both collections and signals CLEARED.
            if (rmt.isLoggedIn())
            {
                synchWishList();
            }
            else
            {
                mWishListItems.clear();
                
                if (mWishList != null)
                {
                    mWishList.clear();
                }
                
                mWishListCacheState.signalObservers(WishListState.CLEARED);
                mState = WishListState.CLEARED;
            }
        }
    }
    
    public static void synchWishList()
    {
        // A call while a sync is already running is ignored, so overlapping calls yield one
        // request pair.
        if (mState != WishListState.IN_PROGRESS)
        {
            mState = WishListState.IN_PROGRESS;
            
            RemoteInterface.getDefaultInterface().getWishList(new RemoteInterface.CompletionHandler<ArrayList<WishListItem>>() {

                @Override
                public void onCompletion(ArrayList<WishListItem> wishListItems) {
                    mWishListItems.clear();
                    
                    // Empties the old list object in place before replacing it, so a caller still
                    // holding the list from getWishList sees it empty.
                    if (mWishList != null)
                    {
                        mWishList.clear();
                    }
                    
                    mWishList = wishListItems;
                    
                    if (wishListItems != null)
                    {
                        for (WishListItem wishListItem : wishListItems)
                        {
                            mWishListItems.put(wishListItem.getSku(), wishListItem.getSku());
                        }
                    }
                
                    // The EPG list is fetched only after the main one arrives, and its items are
                    // appended so one list holds both.
                    RemoteInterface.getDefaultInterface().getEPGWishList(new RemoteInterface.CompletionHandler<ArrayList<WishListItem>>() {

                        @Override
                        public void onCompletion(ArrayList<WishListItem> wishListItems) {

                        	if (wishListItems != null)
                        	{
                        		if (mWishList != null)
                        		{
                        			mWishList.addAll(wishListItems);
                        		}
                                else
                                {
                                    mWishList = wishListItems;
                                }
                        		
        						for (WishListItem wishListItem : wishListItems)
        						{
        		                    mWishListItems.put(wishListItem.getSku(), wishListItem.getSku());
        						}
                        	}
                        	
                            // Observers run while mState is still IN_PROGRESS, so a synchWishList
                            // call made from their callbacks is skipped.
                            mWishListCacheState.signalObservers(WishListState.SYNCHED);
                            mState = WishListState.SYNCHED;
                        }                	
                		
                	});                	
                }
            });
        }
    }
}
