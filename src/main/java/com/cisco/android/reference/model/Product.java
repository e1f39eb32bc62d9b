/*
 * Parses one catalog product and owns the structured pieces under it: genres, buy, rent and
 * subscription offers, seasons and a star rating. Each piece is built by handing a nested JSON
 * object to that type's own populateWithJSONObject. Scalar fields are optional and become empty
 * strings when absent, while nested blocks are parsed only when their key is present and not null,
 * so their getters otherwise return null. The entitlement methods scan the parsed offer lists, and
 * subclasses such as Entitlement and Episode call this parse first and then adjust the protected
 * fields.
 */
package com.cisco.android.reference.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Product holds the data for a product, movie or series, that is on the service.
public class Product extends ModelObject {
	/**
	 * Protected so subclasses can read and rewrite them after calling
	 * super.populateWithJSONObject, as Entitlement does with _sku and _parentSku.
	 */
	protected String _assetUrl;
	/**
	 * The three offer lists are created together in the offers block of populateWithJSONObject:
	 * buy first, then rent, then sub.
	 */
	protected ArrayList<Offer> _buyOffers;
	protected String _description;
	protected String _directors;
	protected String _distributor;
	protected ArrayList<Genre> _genres;
	protected String _imageUrl;
	protected String _length;
	protected String _longDesc;
	protected String _longTitle;
	protected String _mediumDesc;
	protected String _mediumTitle;
	protected String _name;
	protected String _offerType;
	protected String _parentalRating;
	protected String _promoImageUrl;
	protected String _promoLandingImageUrl;
	protected String _provider;
	protected String _releaseDate;
	protected ArrayList<Offer> _rentOffers;
	protected ArrayList<Offer> _subOffers;
	protected ArrayList<Season> _seasons;
	protected String _season;
	protected String _shortDesc;
	/**
	 * Filled from short_description, a different key from the short_desc behind _shortDesc, so the
	 * two are stored separately.
	 */
	protected String _shortDescription;
	protected String _shortTitle;
	protected String _sku;
	protected String _stars;
	protected String _studio;
	protected String _trailerUrl;
	protected String _videoContentType;
	protected String _writers;
	protected String _parentSku;
	protected StarRating _starRating;
	protected String _vodType;
	
	public String getVODType(){
	    return _vodType;
	}
	
	public String getAssetUrl() {
		return this._assetUrl;
	}
	
	public String getDescription() {
		return this._description;
	}
	
	public String getDirectors() {
		return this._directors;
	}
	
	public String getDistributor() {
		return this._distributor;
	}
	
	public String getImageUrl() {
		return this._imageUrl;
	}
	
	public String getLength() {
		return this._length;
	}
	
	public String getLongDesc() {
		return this._longDesc;
	}
	
	public String getLongTitle() {
		return this._longTitle;
	}
	
	public String getMediumDesc() {
		return this._mediumDesc;
	}
	
	public String getMediumTitle() {
		return this._mediumTitle;
	}
	
	public String getName() {
		return this._name;
	}
	
	public String getOfferType() {
		return this._offerType;
	}
	
	public String getParentalRating() {
		return this._parentalRating;
	}
	
	public String getPromoImageUrl() {
		return this._promoImageUrl;
	}
	
	public String getPromoLandingImageUrl() {
		return this._promoLandingImageUrl;
	}
	
	public String getProvider() {
		return this._provider;
	}
	
	public String getReleaseDate() {
		return this._releaseDate;
	}
	
	public String getSeason() {
		return this._season;
	}
	
	public String getShortDesc() {
		return this._shortDesc;
	}
	
	public String getShortDescription() {
		return this._shortDescription;
	}
	
	public String getShortTitle() {
		return this._shortTitle;
	}
	
	public String getSku() {
		return this._sku;
	}
	
	public String getStars() {
		return this._stars;
	}
	
	public String getStudio() {
		return this._studio;
	}
	
	public String getTrailerUrl() {
		return this._trailerUrl;
	}
	
	public String getVideoContentType() {
		return this._videoContentType;
	}
	
	public String getWriters() {
		return this._writers;
	}
	
	// These return arrays of structured objects
	public ArrayList<Genre> getGenres() {
		// Null when the key has never been present; a later parse without the key leaves an
		// earlier list in place, since the blocks are skipped rather than cleared.
		return this._genres;
	}
	
	public ArrayList<Offer> getBuyOffers() {
		return this._buyOffers;
	}
	
	public ArrayList<Offer> getRentOffers() {
		return this._rentOffers;
	}
	
	public ArrayList<Offer> getSubOffers() {
		return this._subOffers;
	}
	
	public ArrayList<Season> getSeasons() {
		return this._seasons;
	}
	
	public StarRating getStarRating() {
		return this._starRating;
	}
	
	public String getParentSku() {
		return this._parentSku;
	}
	
	// Is this product entitled?
	public boolean isEntitled() {
 	    // The null test on _buyOffers stands for all three lists, since populateWithJSONObject
 	    // builds them in the same block; the lists are searched buy, then rent, then subscription.
 	    if (this._buyOffers != null) {	
    	  for (Offer offer : this._buyOffers) {
     		if (offer.isEntitled()) {
    			return true;
    		}
    	  }
    	  for (Offer offer : this._rentOffers) {
     		if (offer.isEntitled()) {
    			return true;
    		}
 	      }
    	  for (Offer offer : this._subOffers) {
     		if (offer.isEntitled()) {
    			return true;
    		}
    	  }
 	    }
 	    // Also false when the product came without an offers block, or when no offer in any list
 	    // is entitled.
 	    return false;
	}
	
	// Gets the offer that was entitled
	public Offer getEntitledOffer() {
 	    // Same scan order as isEntitled, so this returns non-null exactly when isEntitled is true.
 	    // With no buy offer entitled but rent offer 1 and sub offer 0 both entitled, the rent
 	    // offer is returned.
 	    if (this._buyOffers != null) {	
    	  for (Offer offer : this._buyOffers) {
     		if (offer.isEntitled()) {
    			return offer;
    		}
    	  }
    	  for (Offer offer : this._rentOffers) {
     		if (offer.isEntitled()) {
    			return offer;
    		}
 	      }
    	  for (Offer offer : this._subOffers) {
     		if (offer.isEntitled()) {
    			return offer;
    		}
    	  }
 	    }
 	    return null;
	}
	
 	// Populate with a JSON object
    public void populateWithJSONObject(JSONObject JSONProduct) throws JSONException {
	  		// Each optString here yields an empty string for a missing key, so these scalar fields
	  		// are never null after a parse.
	  		this._assetUrl = JSONProduct.optString("asset_url");
	  		this._description = JSONProduct.optString("description");
	  		this._directors =JSONProduct.optString("directors");
	  		this._distributor = JSONProduct.optString("distributor");
	  		this._imageUrl = JSONProduct.optString("image_url");
	  		this._length = JSONProduct.optString("length");
	  		this._longDesc = JSONProduct.optString("long_desc");
	  		this._longTitle = JSONProduct.optString("long_title");
	  		this._mediumDesc = JSONProduct.optString("medium_desc");
	  		this._mediumTitle = JSONProduct.optString("medium_title");
	  		this._name = JSONProduct.optString("name");
	  		this._offerType = JSONProduct.optString("offer_type");
	  		this._parentalRating = JSONProduct.optString("parental_rating");
	  		this._promoImageUrl = JSONProduct.optString("promo_image_url");
	  		this._promoLandingImageUrl = JSONProduct.optString("promo_landing_image_url");
	  		this._provider = JSONProduct.optString("provider");
	  		this._releaseDate = JSONProduct.optString("release_date");
	  		this._season = JSONProduct.optString("season");
	  		this._shortDesc = JSONProduct.optString("short_desc");
	  		this._shortDescription = JSONProduct.optString("short_description");
	  		this._shortTitle = JSONProduct.optString("short_title");
	  		this._sku = JSONProduct.optString("sku");
	  		this._stars = JSONProduct.optString("stars");
	  		this._studio = JSONProduct.optString("studio");
	  		this._trailerUrl = JSONProduct.optString("trailer_url");
	  		this._videoContentType = JSONProduct.optString("video_content_type");
	  		this._writers = JSONProduct.optString("writers");
	  		this._parentSku = JSONProduct.optString("parent_sku");
            // Read from the camel-case key vodType, unlike the snake_case keys used for the other
            // fields.
            this._vodType = JSONProduct.optString("vodType");
	  		  		
	  		// Fall back to the parent sku when the product has no sku of its own.
	  		if ((this._sku == null || this._sku.length() == 0 ) && this._parentSku != null && this._parentSku.length() > 0) {
	  			// With sku absent and parent_sku "P", the result is "P"; sku "A" is kept even when
	  			// parent_sku is set.
	  			this._sku = this._parentSku;
	  		}
	  		
			// If the product has genres, add it to the array
	         if (!JSONProduct.isNull("genre")) {
	              // Genre requires both name and genreId, so one incomplete genre entry throws and
	              // ends the whole product parse; Category's product loop skips such a product.
	              JSONArray jgenres = JSONProduct.getJSONArray("genre");
	              this._genres = new ArrayList<Genre>(jgenres.length());
	              for (int x=0; x < jgenres.length(); x++) {
	                   JSONObject jgenre = jgenres.getJSONObject(x);
	                   Genre genre = new Genre();
	                   genre.populateWithJSONObject(jgenre);
	                   this._genres.add(genre);
	              }
	         }
		         
	         // If the product has offers, add them to the product object arrays
	         if (!JSONProduct.isNull("offers")) {
		         // Once offers is present, its object must hold all three arrays, buyOffer,
		         // rentOffer and subOffer. A missing one throws JSONException after the earlier
		         // lists in this block were already replaced.
		         JSONArray buyOffers = JSONProduct.getJSONObject("offers").getJSONArray("buyOffer");
		         this._buyOffers = new ArrayList<Offer>(buyOffers.length());
		         for (int x=0; x < buyOffers.length(); x++) {
		              // Each element must be a JSON object; getJSONObject throws for anything
		              // else.
		              JSONObject jOffer = (JSONObject)buyOffers.getJSONObject(x);
		              Offer offer = new Offer();
		              // Offer parsing needs every scalar offer key, so a single incomplete offer
		              // also aborts this product's parse.
		              offer.populateWithJSONObject(jOffer);
		              this._buyOffers.add(offer);
		         }
		         
		         JSONArray rentOffers = JSONProduct.getJSONObject("offers").getJSONArray("rentOffer");
		         this._rentOffers = new ArrayList<Offer>(rentOffers.length());
		         for (int x=0; x < rentOffers.length(); x++) {
		              JSONObject jOffer = (JSONObject)rentOffers.getJSONObject(x);
		              Offer offer = new Offer();
		              offer.populateWithJSONObject(jOffer);
		              this._rentOffers.add(offer);
		         }
		         
		         JSONArray subOffers = JSONProduct.getJSONObject("offers").getJSONArray("subOffer");
		         this._subOffers = new ArrayList<Offer>(subOffers.length());
		         for (int x=0; x < subOffers.length(); x++) {
		              JSONObject jOffer = (JSONObject)subOffers.getJSONObject(x);
		              Offer offer = new Offer();
		              offer.populateWithJSONObject(jOffer);
		              this._subOffers.add(offer);
		         }
	         }
         
	         // If the product has seasons, add them to the seasons array
	         if (!JSONProduct.isNull("seasons")) {
	              // Each season is built by Season's own parse; as with the other blocks, an
	              // absent key leaves _seasons untouched.
	              JSONArray jseasons = JSONProduct.getJSONArray("seasons");
	              this._seasons = new ArrayList<Season>(jseasons.length());
	              for (int x=0; x < jseasons.length(); x++) {
	                   JSONObject jseason = jseasons.getJSONObject(x);
	                   Season season = new Season();
	                   season.populateWithJSONObject(jseason);
	                   this._seasons.add(season);
	              }
	         }
	         
	         // If the product has star ratings, populate the star rating
	         if (!JSONProduct.isNull("star_ratings")) {
	        	 JSONObject starRatings = JSONProduct.getJSONObject("star_ratings");
	        	 // A fresh StarRating replaces any earlier one only when star_ratings is present.
	        	 this._starRating = new StarRating();
	        	 this._starRating.populateWithJSONObject(starRatings);
	         }
	}
}
