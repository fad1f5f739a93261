package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A content title whose records are journal issues (see ContentCategory.getJournals and
 * model.JournalListModel); its pages of more journals open in WebActivity.
 */
public class JournalCategory extends ContentCategory {

	public JournalCategory(String name, int version, int catCode, int resid) {
		super(name, version, catCode, resid);
	}

	public JournalCategory(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<JournalCategory> CREATOR = new Parcelable.Creator<JournalCategory>() {
		public JournalCategory createFromParcel(Parcel in) {
			return new JournalCategory(in);
		}

		public JournalCategory[] newArray(int size) {
			return new JournalCategory[size];
		}
	};
}
