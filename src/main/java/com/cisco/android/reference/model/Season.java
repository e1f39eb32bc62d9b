/*
 * Adds a season's episode list to Product parsing, turning each "episodes" element into a
 * populated Episode in array order.
 */
package com.cisco.android.reference.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Season extends Product
{
	private ArrayList<Episode> _episodes;
	
	/**
	 * @return the _episodes
	 */
	public ArrayList<Episode> getEpisodes() {
		return _episodes;
	}
	
	@Override
	public void populateWithJSONObject(JSONObject jobj) throws JSONException 
	{
		super.populateWithJSONObject(jobj);
		
		// getJSONArray throws JSONException when "episodes" is missing or not an array, so a
		// season without it fails to parse.
		JSONArray ja = jobj.getJSONArray("episodes");
		_episodes = new ArrayList<Episode>(ja.length());
		for(int i = 0; i < ja.length(); i++)
		{
			JSONObject jo = ja.getJSONObject(i);
			Episode episode = new Episode();
			episode.populateWithJSONObject(jo);
			_episodes.add(episode);
		}
	
	}
	
}
