/*
 * Observable that sets its changed flag before notifying, since notifyObservers sends nothing
 * otherwise.
 */
package com.cisco.android.reference.helper;

import java.util.Observable;

public class WishListCacheState extends Observable
{
    public void signalObservers(WishListCache.WishListState state)
    {
        setChanged();
        notifyObservers(state);
    }
}
