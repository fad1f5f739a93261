/*
 * Models one action offered by the in-app purchase flow: a purchase, a catalog entry, or a message
 * with a link. It is built either from a server JSON record plus a price from Google, or directly
 * from strings. It is also a Parcelable, so it can travel between Android components. From the
 * inventory type it works out googleType, "inapp" or "subs", and it adds customer and sandbox
 * parameters to HTTP URLs.
 */
package com.quanetix.android.billing;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppAction implements Parcelable {
	public enum InAppActionType {none, purchase, message, catalog}
	public enum InAppInventoryType {INAPP, INAPPSUB, INAPPEDITION, INAPPGROUPABLE, INAPPBUNDLE, INAPPADDON}
	
	private InAppInventoryType inAppInvType = InAppInventoryType.INAPP;
	private InAppActionType type = InAppActionType.none;
	private String title = null, productId = null, price = null, buyButtonText = null, messageStr = null, url = null;
	private String googleType = "inapp"; // "inapp" or "subs"
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. The type is restored by
	 * ordinal, so reordering InAppActionType breaks parcels.
	 */
	public InAppAction(Parcel source) {
		type = InAppActionType.values()[source.readInt()];
		title = source.readString();
		productId = source.readString();
		price = source.readString();
		buyButtonText = source.readString();
		messageStr = source.readString();
		url = source.readString();
		googleType = source.readString();
	}
	public InAppAction(String messageStr, String url) {
		type = InAppActionType.message;
		this.messageStr = messageStr;
		this.url = url;
	}
	public InAppAction(String title, String productId, String price, String buyButtonText) {
		type = InAppActionType.purchase;
		this.title = title;
		this.productId = productId;
		this.price = price;
		this.buyButtonText = buyButtonText;
	}
	
	/**
	 * "type" defaults to "catalog" and "inv_type" defaults to "subs". "iap" (case-sensitive) makes
	 * a purchase, "catalog" in any case makes a catalog entry, and any other value makes a
	 * message. getString throws JSONException when a required key such as "title", "url" or
	 * "message" is missing.
	 */
	public InAppAction(JSONObject jo, String productId, String priceFromGoogle, String custKey, boolean sandbox) throws JSONException {
		String typeStr = "catalog";
    	if(jo.has("type")) typeStr = jo.getString("type");
    	String invType = "subs";
    	
    	if(jo.has("inv_type")) invType = jo.getString("inv_type");
    	
    	
    	if(typeStr.equals("iap")) {
    		type = InAppActionType.purchase;
    		// Names that are not enum constants fall back to INAPP; the default "subs" is one of
    		// them.
    		try {inAppInvType = InAppInventoryType.valueOf(invType);}catch(Exception e) {inAppInvType = InAppInventoryType.INAPP;}
    		title = jo.getString("title");
    		
    		// The subscription, groupable and add-on inventory types are sold as Google "subs";
    		// the rest keep "inapp".
    		if(inAppInvType == InAppInventoryType.INAPPSUB || inAppInvType == InAppInventoryType.INAPPGROUPABLE || inAppInvType == InAppInventoryType.INAPPADDON) googleType = "subs";
    		
    		this.productId = productId;
    		price = priceFromGoogle;
    		buyButtonText = title;
    	}else if(typeStr.equalsIgnoreCase("catalog")) {
    		type = InAppActionType.catalog;
    		// Catalog entries also accept names that merely contain a type. For example,
    		// "monthly_INAPPGROUPABLE" fails valueOf and then matches INAPPGROUPABLE.
    		try {inAppInvType = InAppInventoryType.valueOf(invType);}catch(Exception e) {
    			
    			if(invType.contains(InAppInventoryType.INAPPSUB.name())) inAppInvType = InAppInventoryType.INAPPSUB;
    			else if(invType.contains(InAppInventoryType.INAPPGROUPABLE.name())) inAppInvType = InAppInventoryType.INAPPGROUPABLE;
    			else if(invType.contains(InAppInventoryType.INAPPADDON.name())) inAppInvType = InAppInventoryType.INAPPADDON;
    			else inAppInvType = InAppInventoryType.INAPP;
    		}
    		
    		if(inAppInvType == InAppInventoryType.INAPPSUB || inAppInvType == InAppInventoryType.INAPPGROUPABLE || inAppInvType == InAppInventoryType.INAPPADDON) googleType = "subs";
    		
    		title = jo.getString("title");
    		this.productId = productId;
    		
    		url = jo.getString("url");
    		buyButtonText = title;
    		price = priceFromGoogle;
    		
    		
    	}else {
    		type = InAppActionType.message;
    		messageStr = jo.getString("message");
    		url = jo.getString("url");
    	}
    	
    	if(url != null && url.startsWith("http")) {
    		if(!url.contains("ck=")) url += "&ck=" + custKey;
    		if(!url.contains("sb=") && sandbox) url += "&sb=t";
    	}
	}
	
	/**
	 * Catalog entries show their title. Other titles containing "buy" in any case become the
	 * buy_for string plus the price, so "Buy now" with price "$4.99" shows buy_for followed by "
	 * $4.99". Anything else shows the title.
	 */
	public void setBuyButtonText(Activity activity) {
		if(type == InAppActionType.catalog) buyButtonText = title;
		else if(title!=null &&title.toLowerCase().contains("buy")) buyButtonText = activity.getString(R.string.buy_for) + " " + price; 
		else buyButtonText = title;
	}
	
	/**
	 * @return the type
	 */
	public InAppActionType getType() {
		return type;
	}
	
	public InAppInventoryType getInAppInvType() { 
		return inAppInvType;
	}
	
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @return the productId
	 */
	public String getProductId() {
		return productId;
	}
	/**
	 * @param productId the productId to set
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}
	/**
	 * @return the price
	 */
	public String getPrice() {
		return price;
	}
	/**
	 * Appends params as given, with no separator added.
	 */
	public void appendToUrl(String params) {
		url += params;
	}
	
	/**
	 * The label set by the constructors or by setBuyButtonText.
	 */
	public String getDisplayText() {
		return buyButtonText;
	}
	/**
	 * @return the messageStr
	 */
	public String getMessage() {
		return messageStr;
	}
	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(InAppActionType type) {
		this.type = type;
	}
	/**
	 * Android uses this to rebuild instances from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<InAppAction> CREATOR = new Parcelable.Creator<InAppAction>() {
		@Override
		public InAppAction createFromParcel(Parcel source) {
			return new InAppAction(source);
		}

		@Override
		public InAppAction[] newArray(int size) {
			return new InAppAction[size];
		}
	};

	@Override
	public int describeContents() {
		return this.hashCode();
	}

	
	/**
	 * @return the googleType
	 */
	public String getGoogleType() {
		return googleType;
	}
	/**
	 * @param googleType the googleType to set
	 */
	public void setGoogleType(String googleType) {
		this.googleType = googleType;
	}
	/**
	 * Writes the type ordinal and then seven strings; the Parcel constructor must read them in
	 * this same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type.ordinal());
		dest.writeString(title);
		dest.writeString(productId);
		dest.writeString(price);
		dest.writeString(buyButtonText);
		dest.writeString(messageStr);
		dest.writeString(url);
		dest.writeString(googleType);
	}
	
	@Override
	public String toString() {
		String ret;
		// Purchase and catalog entries print their pricing fields joined by "|", messages print
		// their text and URL, and none falls back to Object.toString.
		switch(type) {
		default:
			ret = super.toString();
			break;
		case purchase:
		case catalog:
			ret = type.name() + "|" + title + "|" + productId + "|" + price + "|" + buyButtonText + "|" + googleType;
			break;
		case message:
			ret = type.name() + "|" + messageStr + "|" + url + "|" + googleType;
			break;
		}
		return ret;
	}
	
	/**
	 * Only "INAPP" (in any case) maps to "inapp"; every other type, such as "INAPPSUB", maps to
	 * "subs".
	 */
	public static String getInvTypeFromUBType(String UBType) {
		String invType = "subs";
		if(UBType.equalsIgnoreCase(InAppInventoryType.INAPP.name())) invType = "inapp";
		return invType;
	}
}
