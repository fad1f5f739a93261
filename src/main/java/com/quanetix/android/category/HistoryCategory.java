/*
 * A home-list row named from the history string resource; it keeps no state of its own, so
 * parcelling goes through Category's three fields only.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

/**
 * Home list row that opens the Recent tab of FavoritesActivity.
 */
public class HistoryCategory extends Category {

	public HistoryCategory(Context context) {
		// The text is read once, at construction, so a parcelled copy carries that string rather
		// than reading the resource again.
		setName(context.getString(R.string.history));
	}

	@Override
	public boolean getIsClickable() {
		return true;
	}

	// For parcelable
	public HistoryCategory(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<HistoryCategory> CREATOR
	= new Parcelable.Creator<HistoryCategory>() {
		public HistoryCategory createFromParcel(Parcel in) {
			return new HistoryCategory(in);
		}

		public HistoryCategory[] newArray(int size) {
			return new HistoryCategory[size];
		}
	};
}
