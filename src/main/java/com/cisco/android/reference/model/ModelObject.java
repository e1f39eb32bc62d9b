package com.cisco.android.reference.model;

import org.json.JSONException;
import org.json.JSONObject;

// ModelObject is a base class that defines how data returned from backend server is used
//   to populate model objects. The other classes derive from this class to enforce
//   consistency among the model objects.
abstract class ModelObject {
     /**
      * Fills fields from one JSON object. Throws JSONException when a key read with a get method
      * is absent or has the wrong type.
      */
     public abstract void populateWithJSONObject(JSONObject json) throws JSONException;
}
