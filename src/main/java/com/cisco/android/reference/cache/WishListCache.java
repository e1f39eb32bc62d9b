/*
 * Keeps a process-wide map of wish-listed products keyed by SKU, so screens can test membership
 * without a network call. The map is a static field, so every caller shares the same entries
 * whatever instance it holds. getWishListCache fetches the list through RemoteInterface and
 * refills the map in its callback. addToCache, removeFromCache and clearCache keep it in step with
 * local edits, and isInWishList answers lookups.
 */
package com.cisco.android.reference.cache;

import android.util.Log;

import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.model.Product;
import com.cisco.android.reference.model.WishListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WishListCache {

    private static WishListCache _wishListCache;

    /**
     * Keyed by product SKU; a second put with the same SKU replaces the earlier product.
     */
    private static HashMap<String, Product> _wishListItems;

     /**
      * Logs a line for the null or empty state, then one line per cached SKU tagged with the
      * caller's label.
      */
     protected void logCache(String key){

        
        if(null == _wishListItems)
        {
            
            Log.d("#CACHE#", "cache is null " + key );
            
        }
        else if (_wishListItems.size() <= 0)
        {
            
            Log.d("#CACHE#", "cache is empty " + key);
            
        }
 
        Iterator iter = _wishListItems.entrySet().iterator();
         
         while(iter.hasNext()){
             
             Map.Entry pairs = (Map.Entry) iter.next();

             Log.d("#CACHE#","called by " + key + " " + pairs.getKey().toString());
             
         }
    }
    
    protected WishListCache() {
       
    }
    
    static {
        
        // Created once at class load, before any instance exists, with an initial capacity of 10.
        _wishListCache = null;
        _wishListItems = new HashMap<String, Product>(10);
    }
    
    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static WishListCache getInstance()
    {
        
        if(null == _wishListCache)
        {
            
            _wishListCache = new WishListCache();
            
        }
        
        return _wishListCache;
    }
    
    public void getWishListCache()
    {
        
        
        // The fetch is asynchronous: this method returns before the cache is rebuilt, and the map
        // changes only when onCompletion runs.
        RemoteInterface.getDefaultInterface().getWishList(new RemoteInterface.CompletionHandler<ArrayList<WishListItem>>() {
            
            @Override
            public void onCompletion(ArrayList<WishListItem> items) {
               
              
        buildCacheFromArray(items);
                logCache("getWishList");
                
            }
            
        });

    }
    
    /**
     * A null list leaves the cache untouched; a non-null list, even an empty one, clears the old
     * entries first, so the map ends up holding exactly the given items.
     */
    public void buildCacheFromArray(ArrayList<WishListItem> items)
    {

        
        if(null != items)
        {
            
            // create wish list cache if does not exists
            if (null == _wishListItems)
            {
                
                _wishListItems = new HashMap<String, Product>(10);
                
            }
                else if (_wishListItems.size() > 0)
                {
                    // clear existing cache 
                    _wishListItems.clear();
                    
                }
            
            // add items to the wish list cache

            Iterator<WishListItem> iter = items.iterator();
            
            Product product;
            
            while(iter.hasNext()){
                
                // This assignment compiles only because WishListItem is a Product type, which is
                // what makes getSku available for the key.
                product = iter.next();

                // add the wish list item to the wish list cache
                _wishListItems.put(product.getSku(), product);
                
               
            }
            
            logCache("build wish list");
            
        }
        else
        {
            // no wish list items to add to the cache
            return;
        }
        
    }
    
    public boolean isInWishList(String sku)
    {
        boolean result = false;
        
        // An absent or empty map gives false without a lookup.
        if (null != _wishListItems && _wishListItems.size() > 0)
        {
            
                logCache("isInWishList looking for " + sku);

                // check the wish list cache to check if the product is in the wish list 
                Product item = _wishListItems.get(sku);

                    result = (null == item) ? false : true;

            
        }
        else 
        {
            logCache("isInWishList returning looking for " + sku);
        }
        
        
        return result;
    }
    
    /**
     * Creates the map if needed, then adds or replaces the entry for the product's SKU; a null
     * product is ignored.
     */
    public void addToCache(Product product)
    {
        
        if(null != product)
        {
            // create wish list cache if does not exists
            if (null == _wishListItems)
            {
                _wishListItems = new HashMap<String, Product>(10);

            }
            _wishListItems.put(product.getSku(),product);
            
            logCache("addToCache");
            
        }
        
    }
    
    /**
     * Matching is by SKU alone, so any product object with the same SKU removes the entry; an
     * unknown SKU changes nothing.
     */
    public void removeFromCache(Product product)
    {

        if(null != product &&
           null != _wishListItems &&
           _wishListItems.size() > 0 )
        {
            // delete item from wish list cache
            _wishListItems.remove(product.getSku());
            
            logCache("removeFromCache");
            
        }
    }
    
    /**
     * Empties the shared map in place and, unlike the other mutators, writes no log line.
     */
    public void clearCache()
    {
        
        if (null != _wishListItems &&
            _wishListItems.size() > 0)
        {
            // clear all items from wish list
            
            _wishListItems.clear();
            
        }
        
    }
    
}
