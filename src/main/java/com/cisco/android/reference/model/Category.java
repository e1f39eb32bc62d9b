/*
 * Turns one category response object into a name, an optional entity ID, up to ten promo category
 * strings and a list of Product models. The name is required, so a missing name throws before any
 * other field is touched, while everything after it is tolerant. Promo categories are read in
 * order until one fails, and the product list is rebuilt on every call, skipping entries that
 * cannot be parsed. After a call returns normally, getProducts is never null, though it may be
 * empty.
 */
package com.cisco.android.reference.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Category is a model that represents a category storefront page. After a successful populateWithJSONObject,
//   it will contain a set of products returned from the server.
public class Category extends ModelObject {
     private String _entity_id;
     private String _name;
     private ArrayList<Product> _products;
     /**
      * Slots are filled only in order: if slot 3 fails, slots 3 to 10 keep their earlier values
      * (null on a fresh object), even when later keys exist.
      */
     private String _promoCategory1;
     private String _promoCategory2;
     private String _promoCategory3;
     private String _promoCategory4;
     private String _promoCategory5;
     private String _promoCategory6;
     private String _promoCategory7;
     private String _promoCategory8;
     private String _promoCategory9;
     private String _promoCategory10;

     public String getEntityID() {
          return this._entity_id;
     }
     
     public String getName() {
          return this._name;
     }
     
     public String getPromoCategory1() {
          return this._promoCategory1;
     }
     
     public String getPromoCategory2() {
          return this._promoCategory2;
     }
     
     public String getPromoCategory3() {
          return this._promoCategory3;
     }
     
     public String getPromoCategory4() {
          return this._promoCategory4;
     }
     
     public String getPromoCategory5() {
          return this._promoCategory5;
     }
     
     public String getPromoCategory6() {
          return this._promoCategory6;
     }
     
     public String getPromoCategory7() {
          return this._promoCategory7;
     }
     
     public String getPromoCategory8() {
          return this._promoCategory8;
     }
     
     public String getPromoCategory9() {
          return this._promoCategory9;
     }
     
     public String getPromoCategory10() {
          return this._promoCategory10;
     }

     public ArrayList<Product> getProducts() {
          return this._products;
     }
	
     // Populate with a JSON object
     public void populateWithJSONObject(JSONObject data) throws JSONException {
          this._name = data.getString("name");
          // optString gives an empty string rather than null when entity_id is absent.
          this._entity_id = data.optString("entity_id");
          
          // Promo categories are optional; stop at the first missing one
          try{
    	      // Any exception ends the sequence, not only a missing key; with keys 1, 2 and 4
    	      // present, slots 1 and 2 are set and key 4 is never read.
    	      this._promoCategory1 = data.getString("promo_category_1");
    	      this._promoCategory2 = data.getString("promo_category_2");
    	      this._promoCategory3 = data.getString("promo_category_3");
    	      this._promoCategory4 = data.getString("promo_category_4");
    	      this._promoCategory5 = data.getString("promo_category_5");
    	      this._promoCategory6 = data.getString("promo_category_6");
    	      this._promoCategory7 = data.getString("promo_category_7");
    	      this._promoCategory8 = data.getString("promo_category_8");
    	      this._promoCategory9 = data.getString("promo_category_9");
    	      this._promoCategory10 = data.getString("promo_category_10");
          }catch(Exception e){
        	  
          }
          
          // Populate the products list from products.data[]
          if (!data.isNull("products")) {
               // isNull is true both for an absent key and for an explicit JSON null. A present
               // products value must be an object holding a data array, otherwise the
               // JSONException thrown here escapes the method.
               JSONArray products = data.getJSONObject("products").getJSONArray("data");
               this._products = new ArrayList<Product>(products.length());
               for (int x = 0; x < products.length(); x++) {
            	   // A failing entry is dropped without being added, so the list can be shorter
            	   // than the array: five entries with the second unparseable give four products
            	   // in their original order.
            	   try{
                	   JSONObject JSONProduct = products.getJSONObject(x);
                	   Product product = new Product();
                	   product.populateWithJSONObject(JSONProduct);
                	   this._products.add(product);
            	   }catch(Exception e){
            		   //Sometimes we are trying to get a null value. Ignore errors here.
            	   }
               }
          }
          else {
               this._products = new ArrayList<Product>();
          }
     }
}
