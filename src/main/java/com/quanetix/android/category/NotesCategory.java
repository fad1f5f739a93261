/*
 * A home-list row named from the notes title resource; with no fields of its own it writes and
 * reads only what Category parcels.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

/**
 * Home list row that opens the Notes tab of FavoritesActivity.
 */
public class NotesCategory extends Category {

	public NotesCategory(Context context) {
		setName(context.getString(R.string.notes_category_title));
	}

	@Override
	public boolean getIsClickable() {
		return true;
	}

	// For parcelable
	public NotesCategory(Parcel in) {
		super(in);
	}

	/**
	 * Android rebuilds the row from a Parcel through this CREATOR, which the Parcelable contract
	 * requires of each implementing class.
	 */
	public static final Parcelable.Creator<NotesCategory> CREATOR
	= new Parcelable.Creator<NotesCategory>() {
		public NotesCategory createFromParcel(Parcel in) {
			return new NotesCategory(in);
		}

		public NotesCategory[] newArray(int size) {
			return new NotesCategory[size];
		}
	};
}
