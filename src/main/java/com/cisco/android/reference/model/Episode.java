package com.cisco.android.reference.model;

import org.json.JSONException;
import org.json.JSONObject;

// Episode holds the data for a episode, which is of course derived from a Product.
public class Episode extends Product {
    private String _id;
    
    public String getId() {
    	 return this._id;
    }
    
 	// Populate with a JSON object
     public void populateWithJSONObject(JSONObject JSONProduct) throws JSONException {
    	 super.populateWithJSONObject(JSONProduct);
    	 // The id is required. A missing id throws after all Product fields have been set.
    	 this._id = JSONProduct.getString("id");
     }
}
