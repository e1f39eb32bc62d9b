/*
 * Represents one offer, filled either from JSON or through its setters, and turns its IDs into a
 * credentials XML string. populateWithJSONObject needs every scalar key and treats only the
 * entitlements block as optional. As a result, getCustomData carries component and entitlement IDs
 * only when that block was present or the setters were called.
 */
package com.cisco.android.reference.model;

import com.cisco.android.reference.data.RemoteInterface;

import org.json.JSONException;
import org.json.JSONObject;

// Offer is a model unit that represents an offer for a corresponding product.
public class Offer extends ModelObject {
     private String _assetUrl;
     private String _format;
     private boolean _isEntitled;
     private float _price;
     private String _productId;
     private String _sku;
     private String _title;
     private String _componentId;
     private String _entitlementId;
     private String _ads;

     /**
      * Reset to false by every populateWithJSONObject call, so a channel-play flag set earlier
      * must be set again after repopulating.
      */
     public boolean _isChannelPlay = false;
     
     public String getAssetUrl() {
          return _assetUrl;
     }

     public String getFormat() {
          return _format;
     }

     public boolean isEntitled() {
          return _isEntitled;
     }

     public float getPrice() {
          return _price;
     }
     
     public String getProductId() {
          return _productId;
     }
     
     public String getSku() {
          return _sku;
     }
     
     public String getTitle() {
          return _title;
     }
     
     public String getAds() {
    	 return _ads;
     }
     
     public void setAssetUrl(String assetUrl) {
         this._assetUrl = assetUrl;
     }
     
     public void setFormat(String format) {
    	 this._format = format;
     }
     
    public void setIsEntitled(boolean _isEntitled) {
		this._isEntitled = _isEntitled;
	} 

    public String getEntitlementId() {
    	return _entitlementId;
    }
     
    public void setPrice(float price) {
         this._price = price;
    }
    
    public void setProductId(String productId) {
         this._productId = productId;
    }
    
    public void setSku(String sku) {
         this._sku = sku;
    }
    
    public void setTitle(String title) {
         this._title = title;
    }
    
    public void setAds(String ads) {
    	this._ads = ads;
    }
    
    public void setEntitlementId(String entitlementId) {
    	this._entitlementId = entitlementId;
    }
    
    public void setComponentId(String componentId) {
    	this._componentId = componentId;
    }
    
    public void setIsChannelPlay(boolean isChannelPlay) {
    	this._isChannelPlay = isChannelPlay;
    }
    
    public boolean isChannelPlay() {
    	return this._isChannelPlay;
    }
    
    // Populate with a JSON object
    public void populateWithJSONObject(JSONObject offer) throws JSONException {
         this._isChannelPlay = false;
         
         // Each of these getString, getBoolean and getDouble calls throws JSONException when its
         // key is absent, aborting the parse with the earlier fields already overwritten.
         _assetUrl = offer.getString("asset_url");
         _format = offer.getString("format");
         _isEntitled = offer.getBoolean("isEntitled");
         // The double is narrowed to float, so a price such as 4.99 is kept as the nearest float
         // value, not exactly.
         _price = (float)offer.getDouble("price");
         _productId = offer.getString("productId");
         _sku = offer.getString("sku");
         _ads = offer.getString("ads");
         _title = offer.getString("title");
         
         JSONObject entitlementJSON = offer.optJSONObject("entitlements");
         // Without an entitlements object, both IDs keep their prior values (null on a new offer);
         // with one, missing inner keys become empty strings.
         if (entitlementJSON != null) {
      	      this._entitlementId = entitlementJSON.optString("entitlementId");
              this._componentId = entitlementJSON.optString("component_uuid");
         }
    }
    
    // Builds the credentials XML sent as custom data with the license request
    public String getCustomData() {
    	String res = "<em:credentials xmlns:em='http://opencase.extend.com/em'><em:credential em:name='COMPONENT_ID'>";
    	
    	// Values are concatenated as they are, and Java renders a null field as the text null:
    	// componentId c1 with no entitlement gives c1 under COMPONENT_ID and null under
    	// ENTITLEMENT_ID.
    	res += this._componentId;
    	res += "</em:credential><em:credential em:name='ENTITLEMENT_ID'>";
    	res += this._entitlementId;	
    	res += "</em:credential><em:credential em:name='ACCOUNT_ID'>";
    	// The account ID is fetched from the default RemoteInterface at call time, not stored on
    	// the offer.
    	res += RemoteInterface.getDefaultInterface().getAccountId(); 
    	res += "</em:credential><em:credential em:name='PRODUCT_ID'>";
    	res += this._productId;
    	res += "</em:credential></em:credentials>";
    	
    	return res;
    }
}
