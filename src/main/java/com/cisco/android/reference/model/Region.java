/*
 * Holds a region's name and key strings, filled from JSON by populateWithJSONObject; both getters
 * return null until that call runs.
 */
package com.cisco.android.reference.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Region extends ModelObject
{
	private String _name;
	private String _regionPk;
				
	/**
	 * @return the _name
	 */
	public String getName() {
		return _name;
	}
	
	/**
	 * @return the _regionPk
	 */
	public String getRegionPk() {
		return _regionPk;
	}
	
	@Override
	public void populateWithJSONObject(JSONObject jobj) throws JSONException {
		// optString does not throw for a missing key; it stores an empty string instead.
		_name  = jobj.optString("name");
		_regionPk = jobj.optString("regionPk");	
	}

}
