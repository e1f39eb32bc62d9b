/*
 * Extends Product with wish-list data read from JSON: two star-rating counts from a nested object
 * and three string attributes. The copy constructor assigns each listed field from the source
 * item, and setSkuToParentSku lets a non-empty parent SKU replace the item's own SKU.
 */
package com.cisco.android.reference.model;

import org.json.JSONException;
import org.json.JSONObject;

public class WishListItem extends Product
{
	@SuppressWarnings("unused")
	private static final String TAG = "Entitlement";
	@SuppressWarnings("unused")
	private int _average;
	@SuppressWarnings("unused")
	private int _persons;
	
	@SuppressWarnings("unused")
	private String _attribute_set;
	@SuppressWarnings("unused")
	private String _entity_id;
	@SuppressWarnings("unused")
	private String _url_key;
	
	public WishListItem() {
		super();
	}
	
	/**
	 * Copy constructor; copies all fields of the given item.
	 * 
	 * @param item
	 */
	public WishListItem(WishListItem item)
	{
		super();
		// Plain assignment copies references, so object-valued fields such as _seasons and
		// _starRating end up shared with item rather than cloned; a null item throws
		// NullPointerException here.
		_average = item._average;
		_persons = item._persons;
		_attribute_set = item._attribute_set;
		_entity_id = item._entity_id;
		_url_key =  item._url_key;
		_assetUrl = item._assetUrl;
		_description = item._description;
		_directors = item._directors;
		_distributor = item._distributor;
		_imageUrl = item._imageUrl;
		_length = item._length;
		_longDesc = item._longDesc;
		_longTitle = item._longTitle;
		_mediumDesc = item._mediumDesc;
		_mediumTitle = item._mediumTitle;
		_name = item._name;
		_offerType = item._offerType;
		_parentalRating = item._parentalRating;
		_promoImageUrl = item._promoImageUrl;
		_promoLandingImageUrl = item._promoLandingImageUrl;
		_provider = item._provider;
		_releaseDate = item._releaseDate;
		_season = item._season;
		_shortDesc = item._shortDesc;
		_shortDescription = item._shortDescription;
		_shortTitle = item._shortTitle;
		_sku = item._sku;
		_stars = item._stars;
		_studio = item._studio;
		_trailerUrl = item._trailerUrl;
		_videoContentType = item._videoContentType;
		_writers = item._writers;
		_parentSku = item._parentSku; 
		_genres = item._genres; 
		_buyOffers = item._buyOffers; 
		_rentOffers = item._rentOffers; 
		_subOffers = item._subOffers; 
		_seasons = item._seasons;
		_starRating = item._starRating; 
		
	}
	
	@SuppressWarnings("unused")
	public int getAverage() {
		return _average;
	}

	@SuppressWarnings("unused")
	public int getPersons() {
		return _persons;
	}
	
	@SuppressWarnings("unused")
	public String getAttribute_set() {
		return _attribute_set;
	}

	@SuppressWarnings("unused")
	public String getEntity_id() {
		return _entity_id;
	}

	@SuppressWarnings("unused")
	public String getUrl_key() {
		return _url_key;
	}

	/**
	 * Replaces the SKU with the parent SKU when a parent SKU is set.
	 */
	public void setSkuToParentSku()
	{
		// A null or empty parent SKU leaves _sku unchanged; for example, _parentSku "" keeps the
		// item's own SKU.
		if (_parentSku != null && _parentSku.length() > 0)
		{
			_sku = _parentSku;
		}
	}
	
	@Override
	public void populateWithJSONObject(JSONObject jobj) throws JSONException 
	{
		super.populateWithJSONObject(jobj);
		
		// optJSONObject returns null when "star_ratings" is absent or not an object; the counts
		// then keep their earlier values, 0 on a new item.
		JSONObject jstars = jobj.optJSONObject("star_ratings");
		if (jstars != null)
		{
			// optInt gives 0 for a missing or non-numeric value, so an unrated item reads as
			// average 0 from 0 persons.
			_average = jstars.optInt("average");
			_persons = jstars.optInt("persons");
		}
		
		// Missing keys become empty strings here, not null or an exception.
		_attribute_set = jobj.optString("attribute_set");
		_entity_id = jobj.optString("entity_id");
		_url_key = jobj.optString("url_key");
	}

}
