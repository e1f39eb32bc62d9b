/*
 * Declares a delegate contract of string getters, one for each kind of remote request: login and
 * account, registration and recovery, reporting, version, catalogue, channels and EPG, wish lists,
 * purchases and entitlements, regions and schedules. No method takes arguments, so each answer
 * depends only on the implementor.
 */
package com.cisco.android.reference.data;

/**
 *	A delegate implementor provides the locations to query for the following types of data.
 */

public interface RemoteInterfaceDelegate
{
	String getLoginLocation();
	String getAccountInfoLocation();
	String getUpdateAccountInfoLocation();
	
	String getRegisterLocation();
	String getForgotPINLocation();
	String getForgotPasswordLocation();
	String getReportingAPILocation();
	
	String getVersionLocation();
	
	String getCategoriesAndProductsLocation();
	
	String getChannelsLocation();		
	String getGenresLocation();
	String getProductsLocation();
	String getSearchProductsLocation();
	String getEPGClientFavourites();
	/**
	 * Adding, removing and listing wish-list entries each get their own location, and so do the
	 * channel wish-list calls further down.
	 */
	String getAddWishListLocation();
	String getRemoveWishListLocation();
	String getWishListLocation();	
	
	String getPurchaseLocation();
	String getProductDetailsLocation();
	
	String getEntitlementsLocation();
	String getPurchaseHistoryLocation();
	String getProductPermissionsLocation();
	String getLikeProductsLocation();
	String getEPGWishlistLocation();
	String getRemoveChannelFromWishlistLocation();
	
	String getRegionsLocation();
	String getSchedulesLocation();
	
	String getTVODCategoryLocation();
	String getFVODCategoryLocation();
	String getVODCategoryLocation();
	
	String getAddChannelToWishlistLocation();

	String getLogoutLocation();
}
