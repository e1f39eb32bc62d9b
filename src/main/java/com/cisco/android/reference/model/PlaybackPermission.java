package com.cisco.android.reference.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// PlaybackPermission is a model object that describes whether this entitlement has playback permissions
//   that encompass the requested mediaURL.
public class PlaybackPermission extends ModelObject {
	private boolean _hasPlaybackPermission = false;
	ArrayList<String> _permissions;
	
	// Populate with a JSON object
    public void populateWithJSONObject(JSONObject JSONPlaybackPermissions) throws JSONException {
    	// Reset first, so repopulating with a list that lacks "playback" clears an earlier grant.
    	this._hasPlaybackPermission = false;

        // The array is required. A missing one throws with the flag already false.
        JSONArray permissions = JSONPlaybackPermissions.getJSONArray("permissions");
        this._permissions = new ArrayList<String>(permissions.length());
        for (int x=0; x < permissions.length(); x++) {
        	String permission = permissions.getString(x);
        	this._permissions.add(permission);
        	// The match ignores case, so "Playback" also grants. Every entry is kept in
        	// _permissions either way.
        	if (permission.equalsIgnoreCase("playback")) {
        		this._hasPlaybackPermission = true;
        	}
        }
    }
	
    public boolean hasPlaybackPermission() {
    	return this._hasPlaybackPermission;
    }
}
