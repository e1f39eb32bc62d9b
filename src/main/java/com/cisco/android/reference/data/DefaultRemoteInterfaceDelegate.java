/*
 * Builds request URLs for the remote API from three base addresses fixed in the constructor. The
 * constructor reads each base from the calling activity's preferences, falling back to a
 * per-environment default picked by the server field. Every getter then appends a fixed endpoint
 * path to one base. Account, purchase, entitlement and wish list endpoints use the secure base.
 * Catalog, search, reporting and version endpoints use the plain base, and regions, channels and
 * schedules use the EPG base. Most returned strings end in '?' or '&' so further query parameters
 * can be appended directly.
 */
package com.cisco.android.reference.data;

import android.app.Activity;
import android.content.SharedPreferences;

import com.cisco.android.megacable.R;

/**
 * The default RemoteInterfaceDelegate 
 *
 */
public class DefaultRemoteInterfaceDelegate implements RemoteInterfaceDelegate {

    // EPG api url
    private String _EPG_URL;

    // base url for api calls
    private String _VOD_URL;
    /**
     * Base for the account, purchase, entitlement and wish list endpoints.
     */
    private String _VOD_URL_SSL;
    
    /**
     * Picks the fallback environment: 0, 1, 2 and 3 each choose a different set of default
     * addresses, and any other value leaves all three bases empty. Field initializers run before
     * the constructor body, so the constructor sees the value set here.
     */
    private Integer server = 0;
    
    public DefaultRemoteInterfaceDelegate(Activity callerActivity) {

        String vod_url = "";
        String vod_url_ssl = "";
        String epg_url = "";
        
        // Mode 0 is Context.MODE_PRIVATE, so these are the activity's own preferences. Each lookup
        // below uses the same key, the vod_url string resource. Once a value is stored under that
        // key, the plain and secure bases both equal it, and the EPG base is that value plus the
        // REST suffix.
        SharedPreferences preferences= callerActivity.getPreferences(0);

        // These are separate ifs rather than else-ifs, but because the tested values differ, at
        // most one branch runs.
        if (server == 0)
        {
        // getString returns the stored value when the key exists and the given default only when
        // it does not.
        vod_url = preferences.getString(callerActivity.getResources().getString(R.string.vod_url),
                "http://prod.vodservice.example/RefSolnIntegration/");

        // pre-authentication
        vod_url_ssl = preferences.getString(callerActivity.getResources().getString(R.string.vod_url),
                "https://prod.vodservice.example/RefSolnIntegration/");

        // EPG API location
        epg_url = preferences.getString(callerActivity.getResources().getString(R.string.vod_url),
                "http://prod.vodservice.example/RefSolnIntegration/") + "sm/resource/rest/";
        }
            
            if (server == 1)
            {
            vod_url = preferences.getString(callerActivity.getResources().getString(R.string.vod_url),
                    "http://qa.vodservice.example/RefSolnIntegration/");
            
            // pre-authentication
            vod_url_ssl = preferences.getString(callerActivity.getResources().getString(R.string.vod_url),
                    "http://qa.vodservice.example/RefSolnIntegration/");
            
            // EPG API location
            epg_url = preferences.getString(callerActivity.getResources().getString(R.string.vod_url),
                    "http://qa.vodservice.example/RefSolnIntegration/") + "sm/resource/rest/";
            }
            
            
            if (server == 2)
            {
            vod_url = preferences.getString(callerActivity.getResources().getString(R.string.vod_url),
                    "http://dev.vodservice.example/RefSolnIntegration/");
            
            // pre-authentication
            vod_url_ssl = preferences.getString(callerActivity.getResources().getString(R.string.vod_url),
                    "http://dev.vodservice.example/RefSolnIntegration/");
            
            // EPG API location
            epg_url = preferences.getString(callerActivity.getResources().getString(R.string.vod_url),
                    "http://dev.vodservice.example/RefSolnIntegration/") + "sm/resource/rest/";
            }

            
            if (server == 3)
            {
            // staging server
            vod_url = preferences.getString(callerActivity.getResources().getString(R.string.vod_url),
                    "http://preprod.vodservice.example/RefSolnIntegration/");
            
            // pre-authentication
            vod_url_ssl = preferences.getString(callerActivity.getResources().getString(R.string.vod_url),
                    "http://preprod.vodservice.example/RefSolnIntegration/");
            
            // EPG API location
            epg_url = preferences.getString(callerActivity.getResources().getString(R.string.vod_url),
                    "http://preprod.vodservice.example/RefSolnIntegration/") + "sm/resource/rest/";
            }
        
        // No shown method changes these fields, so every getter reflects the preferences and
        // environment as they were at construction.
        _EPG_URL = epg_url;
        _VOD_URL = vod_url;
        _VOD_URL_SSL = vod_url_ssl;

    }

    @Override
    public String getLoginLocation() {
        // Example: with nothing stored and server 0, this returns the secure production default
        // followed by customerapi/account/login?.
        return _VOD_URL_SSL + "customerapi/account/login?";
    }

    @Override
    public String getRegisterLocation() {
        return _VOD_URL_SSL + "customerapi/account/register?";
    }

    @Override
    public String getForgotPasswordLocation() {
        return _VOD_URL_SSL + "customerapi/account/forgotPassword?";
    }

    @Override
    public String getVODCategoryLocation() {
        // The VOD, FVOD and TVOD getters differ only in the name value passed to the same category
        // lookup.
        return _VOD_URL + "catalogapi/category/getCategoryDetailsByName?name=vod&";
    }

    @Override
    public String getFVODCategoryLocation() {
        return _VOD_URL + "catalogapi/category/getCategoryDetailsByName?name=FVOD&";
    }

    @Override
    public String getTVODCategoryLocation() {
        return _VOD_URL + "catalogapi/category/getCategoryDetailsByName?name=TVOD&";
    }

    @Override
    public String getCategoriesAndProductsLocation() {
        return _VOD_URL + "catalogapi/category/getCategoryDetailsWithProducts?";
    }

    @Override
    public String getProductsLocation() {
        return _VOD_URL + "productapi/product/getAllProducts?";
    }

    @Override
    public String getProductDetailsLocation() {
        // Fixes the stream type to HLS; further parameters follow the trailing '&'.
        return _VOD_URL + "productapi/product/getProductDetails?video_stream_type=HLS&";
    }

    @Override
    public String getPurchaseLocation() {
        return _VOD_URL_SSL + "productapi/product/purchase?";
    }

    @Override
    public String getEntitlementsLocation() {
        // Entitlements go through the secure base, like purchase and purchase history.
        return _VOD_URL_SSL + "productapi/product/getAllEntitlements?";
    }

    @Override
    public String getSearchProductsLocation() {
        return _VOD_URL + "catalogsearchapi/result/search?";
    }

    @Override
    public String getGenresLocation() {
        return _VOD_URL + "catalogapi/category/getAllGenre?";
    }

    @Override
    public String getLikeProductsLocation() {
        return _VOD_URL + "productapi/product/getLikeMoreProducts?";
    }

    @Override
    public String getWishListLocation() {
        return _VOD_URL_SSL + "productapi/product/getWishlist?";
    }

    @Override
    public String getLogoutLocation() { 
        return _VOD_URL_SSL + "customerapi/account/logout?";
    }

    @Override 
    public String getAccountInfoLocation() { 
        return _VOD_URL_SSL + "customerapi/account/getUserAccountInfo?";
    }

    @Override
    public String getUpdateAccountInfoLocation() {
        return _VOD_URL_SSL + "customerapi/account/updateProfile?";
    }

    @Override
    public String getForgotPINLocation() {
        return _VOD_URL_SSL + "customerapi/account/forgotPin?";
    }

    @Override
    public String getPurchaseHistoryLocation() {
        return _VOD_URL_SSL + "customerapi/account/getPurchaseHistory?";
    }

    @Override
    public String getRegionsLocation() {
        // EPG endpoints choose their response format through formatCode: jsonDefault here and for
        // channels, jsonSchedules for schedules.
        return _EPG_URL + "regions?formatCode=jsonDefault&";
    }

    @Override 
    public String getChannelsLocation() {
        // Fixes the channel query to include expired channels, exclude future ones and send ios as
        // the client type.
        return _EPG_URL + "channels?formatCode=jsonDefault&includeExpired=true&includeFuture=false&clientType=ios&";
    }

    @Override
    public String getSchedulesLocation() {
        return _EPG_URL + "schedules?formatCode=jsonSchedules&";
    }

    @Override
    public String getAddWishListLocation() {
        // The add and remove wish list paths fix the locale to pt_BR; the '&' straight after '?'
        // adds an empty parameter before it.
        return _VOD_URL_SSL + "productapi/product/addWishlist?&locale=pt_BR&";
    }

    @Override
    public String getRemoveWishListLocation() {
        return _VOD_URL_SSL + "productapi/product/removeWishlist?&locale=pt_BR&";
    }

    @Override
    public String getAddChannelToWishlistLocation() {
        // Favourite-channel endpoints are separate from the product wish list ones, and all of
        // them use the secure base.
        return _VOD_URL_SSL + "productapi/product/addEPGFavouriteChannel?";
    }

    @Override
    public String getRemoveChannelFromWishlistLocation() {
        return _VOD_URL_SSL + "productapi/product/removeEPGFavouriteChannel?";
    }

    @Override
    public String getEPGWishlistLocation() {
        return _VOD_URL_SSL + "productapi/product/getAllEPGFavouriteChannel?";
    }

    @Override
    public String getReportingAPILocation() {
        // Reporting uses the plain base, not the secure one.
        return _VOD_URL + "reportingapi/report/watch?";
    }

    @Override
	public String getEPGClientFavourites() {
		// Uses the same secure base as the other favourite-channel endpoints.
		return _VOD_URL_SSL + "productapi/product/getUserFavouriteChannelDetails?";
	}
    
    @Override
    public String getProductPermissionsLocation() {
        return _VOD_URL_SSL + "productapi/product/permissions?";
    }
    
    @Override
    public String getVersionLocation() {
        // This string ends with the deviceType value rather than '?' or '&', so anything appended
        // must start with its own separator.
        return _VOD_URL + "deviceapi/device?deviceType=android";
    }
}
