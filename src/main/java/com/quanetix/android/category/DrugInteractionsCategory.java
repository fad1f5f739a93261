/*
 * A content category subclass that adds only its own constructors and a parcel creator, so objects
 * rebuilt from a Parcel keep this type.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class DrugInteractionsCategory extends ContentCategory {
	public static final int CATCODE = 602;
	
	/**
	 * Uses the protected no-argument superclass constructor, so catCode starts at 0 and the
	 * context is not used.
	 */
	public DrugInteractionsCategory(Context context){
		super();
	}
	
	public DrugInteractionsCategory(String catName, int version, int catCode, int resid) {
		super(catName, version, catCode, resid);
	}
	
	public DrugInteractionsCategory(Parcel in){
		super(in);
	}
	
	public static final Parcelable.Creator<ContentCategory> CREATOR = new Parcelable.Creator<ContentCategory>() {
		public ContentCategory createFromParcel(Parcel in) {
			return new DrugInteractionsCategory(in);
		}

		@Override
		public ContentCategory[] newArray(int size) {
			return new DrugInteractionsCategory[size];
		}		
	};	
}
