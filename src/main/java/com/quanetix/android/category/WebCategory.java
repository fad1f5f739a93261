package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

/**
 * A category backed by an ICL resource whose extra string is "name^url", like the FCD one of
 * GraspCategory; every "%id%" in the URL becomes the customer key.
 */
public class WebCategory extends Category {
	private int resId = -1;
	private String url = null;

	public WebCategory(Context context, int resId, String customerKey) {
		this.resId = resId;
		ResourceRec rr = ResourceDB.getResourceDB(context).getResourceByID(context, resId);
		String extra = rr == null ? "" : rr.getExtra();
		int caretLoc = extra.indexOf('^');
		setName(caretLoc == -1 ? extra : extra.substring(0, caretLoc));
		if (caretLoc != -1)
			url = extra.substring(caretLoc + 1).replace("%id%", customerKey);
	}

	public int getResId() {
		return resId;
	}

	public String getUrl() {
		return url;
	}

	// For parcelable
	public WebCategory(Parcel in) {
		super(in);
		resId = in.readInt();
		url = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(resId);
		dest.writeString(url);
	}

	public static final Parcelable.Creator<WebCategory> CREATOR = new Parcelable.Creator<WebCategory>() {
		public WebCategory createFromParcel(Parcel in) {
			return new WebCategory(in);
		}

		public WebCategory[] newArray(int size) {
			return new WebCategory[size];
		}
	};
}
