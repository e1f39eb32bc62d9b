/*
 * Reads a star rating's average and person count from JSON and keeps both as strings.
 */
package com.cisco.android.reference.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StarRating extends ModelObject
{
	private String _average;
	private String _persons;
				
	/**
	 * @return the _average
	 */
	public String getAverage() {
		return _average;
	}
	
	/**
	 * @return the _persons
	 */
	public String getPersons() {
		return _persons;
	}
	
	@Override
	public void populateWithJSONObject(JSONObject jobj) throws JSONException {

		// getString throws JSONException when either key is missing, so both "average" and
		// "persons" are required.
		_average  = jobj.getString("average");
		_persons = jobj.getString("persons");
	
	}

}
