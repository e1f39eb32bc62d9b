/*
 * Holds a user's first name, last name and e-mail address, all filled from one JSON object by
 * populateWithJSONObject.
 */
package com.cisco.android.reference.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account of the signed-in user, from the data of getUserAccountInfo.
 */
public class AccountInfo extends ModelObject
{
	private String _firstName;
	private String _lastName;
	private String _email;

	public String getFirstName() {
		return _firstName;
	}

	public String getLastName() {
		return _lastName;
	}

	public String getEmail() {
		return _email;
	}

	@Override
	public void populateWithJSONObject(JSONObject jobj) throws JSONException {
		// optString gives an empty string, not null, for a missing key. The getters therefore
		// return empty text for absent fields, and the e-mail falls back to the user name and then
		// to empty text.
		_firstName = jobj.optString("firstname");
		_lastName = jobj.optString("lastname");
		// the user name is the account's e-mail address when no separate one is given
		_email = jobj.optString("email", jobj.optString("username"));
	}
}
