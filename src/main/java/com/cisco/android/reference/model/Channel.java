/*
 * Holds one channel's identity, stream URLs and guide programs parsed from server JSON.
 * populateWithJSONObject copies the scalar fields and passes the image URL to
 * ImageDownloader.download. Programs arrive separately through addProgramsWithJSONArray, which can
 * be called repeatedly to grow one list kept in start-date order. Entitlement and product IDs are
 * never read from the JSON; they come only through their setters, and isEntitled judges the
 * entitlement ID alone.
 */
package com.cisco.android.reference.model;

import com.cisco.android.reference.data.ImageDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Channel is a model that represents a channel along with its program guide.
public class Channel extends ModelObject {
     private String _channelPk;
     private String _channelNumber;
     private String _imageUrl;
     private String _stationCode;
     private String _trailerUrl;
     private String _url;
     private String _externalId;
     private String _urlHls;
     private String _cuuidHls;
     private String _entitlementID = null;
     private String _productID = null;
     private String _rawJSON = null;
     
     /**
      * Null until the first addProgramsWithJSONArray call; clearPrograms empties it but keeps the
      * same list instance.
      */
     private ArrayList<Program> _programs;
    
     // Is this channel entitled?
     public boolean isEntitled() {
    	 // An ID counts only when it is non-null, non-empty and not the text null in any letter
    	 // case: "NULL" and "" give false, "abc" gives true.
    	 return getEntitlementID() != null && getEntitlementID().length() > 0 && !getEntitlementID().equalsIgnoreCase("null");
     }
     
     // Set the channel entitlement ID
     public void setEntitlementID(String value) {
    	 this._entitlementID = value;
     }
     
     // Set the channel's product ID
     public void setProductID(String value) {
    	 this._productID = value;
     }
     
     public String getcuuidHls() {
    	 return _cuuidHls;
     }
     
     public String geturlHls(){
    	 return _urlHls;
     }
     
     public String getEntitlementID() {
    	 return _entitlementID;
     }
     
     public String getProductID() {
    	 return _productID;
     }
     
     public String getChannelPk() {
          return this._channelPk;
     }
     
     public String getChannelNumber() {
          return this._channelNumber;
     }
     
     public String getImageUrl() {
          return this._imageUrl;
     }
     
     public String getStationCode() {
          return this._stationCode;
     }
     
     public String getTrailerUrl() {
          return this._trailerUrl;
     }
     
     public String getUrl() {
          return this._url;
     }
     
     public ArrayList<Program> getPrograms() {
          return this._programs;
     }
     
     public String getExternalId() {
          return this._externalId;
     }
  
     public void clearPrograms() {
          if (this._programs != null) {
               this._programs.clear();
          }
     }

	 // Populate with a JSONObject
     public void populateWithJSONObject(JSONObject data) throws JSONException {
          this._rawJSON = data.toString();
          // optString turns every absent key into an empty string, so after this call these
          // getters return "" rather than null for missing fields.
          this._channelPk = data.optString("channelPk");
          this._channelNumber = data.optString("channelNumber");
          
          this._imageUrl = data.optString("imageUrl");
          ImageDownloader.download(this._imageUrl, null);
          
          this._stationCode = data.optString("stationCode");
          this._trailerUrl = data.optString("trailerUrl");
          this._url = data.optString("url");
          this._externalId = data.optString("externalId");
          
          this._urlHls = data.optString("urlHls");
          this._cuuidHls = data.optString("cuuidHls");
     }
     
     // Add programs with a JSON array, keeping the list sorted by start date
     public void addProgramsWithJSONArray(JSONArray data) throws JSONException {
         // The list is created only once, sized for the first batch; later batches are appended to
         // it rather than replacing it.
         if (this._programs == null) {
              this._programs = new ArrayList<Program>(data.length());
         }
         
         for (int x=0; x < data.length(); x++) {
              Program program = new Program();
              JSONObject JSONEvent = data.getJSONObject(x);
              program.populateWithJSONObject(JSONEvent);
              // If an element is not an object or a program fails to parse, the JSONException
              // leaves the earlier programs of this batch appended but unsorted.
              _programs.add(program);
         }
         // The whole list is sorted, so programs from separate batches merge into one ascending
         // timeline; Collections.sort is stable, so equal start dates keep their insertion order.
         Collections.sort(this._programs, new Comparator<Program>() {
    		 public int compare(Program programA, Program programB) {
				 return programA.getStartDate().compareTo(programB.getStartDate());
    		 }
		 });
    }
}
