package com.cisco.android.reference.model;

import org.json.JSONException;
import org.json.JSONObject;

// Genre is a simple model object that describes one genre (eg. "action", "comedy", "drama", etc.).
public class Genre extends ModelObject {
     private String _name;
     private String _genreId;
     
     public String getGenreId() {
          return this._genreId;
     }
     
     public String getName() {
          return this._name;
     }
     
	 // Populate with a JSON object
     public void populateWithJSONObject(JSONObject data) throws JSONException {
          // Both keys are required. A missing genreId throws after the name has already been set.
          this._name = data.getString("name");
          this._genreId = data.getString("genreId");
     }
}
