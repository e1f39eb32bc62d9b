/*
 * Holds one numeric version read from the JSON "version" key.
 */
package com.cisco.android.reference.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Version extends ModelObject
{
	private double _version;
	
	@Override
	public void populateWithJSONObject(JSONObject jobj) throws JSONException 
	{
		// optDouble gives NaN when the key is missing or not numeric.
		_version = jobj.optDouble("version");
	}

	public double getVersion()
	{
		return _version;
	}
}
