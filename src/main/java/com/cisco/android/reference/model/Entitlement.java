/*
 * Extends Product with purchase and order details for something the user holds, and lets a
 * non-empty parent SKU take over the SKU.
 */
package com.cisco.android.reference.model;

import com.cisco.android.reference.data.ImageDownloader;

import org.json.JSONException;
import org.json.JSONObject;

// Entitlement is a product the user holds, with its purchase and order details.
public class Entitlement extends Product {
	private String _expiryDate;
	private String _purchaseDate;
	private String _productTitle;
	private String _productImageUrl;
	private String _orderNumber;
	private String _orderDate;
	private String _orderTotal;
		
	public String getExpiryDate() {
		return this._expiryDate;
	}
		
	public String getPurchaseDate() {
		return this._purchaseDate;
	}
	
	public String getProductTitle() {
		return this._productTitle;
	}
	
	public String getProductImageUrl() {
		return this._productImageUrl;
	}
	
	public String getOrderNumber() {
		return this._orderNumber;
	}
	
	public String getOrderDate() {
		return this._orderDate;
	}
	
	public String getOrderTotal() {
		return this._orderTotal;
	}
	
	// Populate with a JSON object
    public void populateWithJSONObject(JSONObject JSONProduct) throws JSONException {
    	super.populateWithJSONObject(JSONProduct);
    	// Product falls back to the parent only when sku is empty, but this override always
    	// prefers it: sku "A" with parent_sku "P" ends as "P".
    	if (this._parentSku != null && this._parentSku.length() > 0) {
    		this._sku = this._parentSku;
    	}

    	// optString never returns null, so after the first call _purchaseDate is at least "".
    	// Later calls on the same object refresh only the Product fields and leave these purchase
    	// and order values as first read.
    	if (this._purchaseDate == null) {
    		this._expiryDate = JSONProduct.optString("expiry_date");
    		this._purchaseDate = JSONProduct.optString("purchase_date");
    		this._productTitle = JSONProduct.optString("product_title");
    		this._productImageUrl = JSONProduct.optString("product_image");
    		ImageDownloader.download(this._productImageUrl, null);

    		this._orderNumber = JSONProduct.optString("order_number");
    		this._orderDate = JSONProduct.optString("order_date");
    		this._orderTotal = JSONProduct.optString("order_total");
    	}
    }
}
