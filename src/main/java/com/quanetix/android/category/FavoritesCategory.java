/*
 * A home-list row whose name is the favorites string UBActivity supplies; it adds no fields, so it
 * parcels through Category's name, version and resid alone.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.UBActivity;

/**
 * Home list row that opens the Favorites tab of FavoritesActivity.
 */
public class FavoritesCategory extends Category {

	public FavoritesCategory(Context context) {
		// Only the name is set here, so version and resid keep Category's defaults of 0.
		setName(UBActivity.getFavoritesString(context));
	}

	@Override
	public boolean getIsClickable() {
		return true;
	}

	// For parcelable
	public FavoritesCategory(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<FavoritesCategory> CREATOR
	= new Parcelable.Creator<FavoritesCategory>() {
		public FavoritesCategory createFromParcel(Parcel in) {
			return new FavoritesCategory(in);
		}

		public FavoritesCategory[] newArray(int size) {
			return new FavoritesCategory[size];
		}
	};
}
