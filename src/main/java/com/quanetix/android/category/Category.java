package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Anything the category lists show: a title, Medline, Favorites, a deck or web page. Subclasses
 * write their own fields after the ones written here and read them back in the same order.
 */
public abstract class Category implements Parcelable {
	public enum LoadResult {not_loaded, load_success, load_failure}

	protected String name;
	protected int version = 0;
	protected int resid = 0;
	/**
	 * Not parcelled: a copy loads itself again on first use.
	 */
	protected LoadResult loadResult = LoadResult.not_loaded;

	protected Category() {
	}

	protected Category(String name, int version, int resid) {
		this.name = name;
		this.version = version;
		this.resid = resid;
	}

	protected Category(Parcel in) {
		name = in.readString();
		version = in.readInt();
		resid = in.readInt();
	}

	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	public boolean getIsClickable() {
		return true;
	}

	public String toString() {
		return name;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(version);
		dest.writeInt(resid);
	}
}
