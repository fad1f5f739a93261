/*
 * Holds a feed record as a string-keyed map, filled either from a JSON object through init or from
 * a Parcel. The parcel format is a fixed run of nine values: id and type as ints, name and
 * description as strings, updated count as an int, then last retrieved, journal code and the two
 * colors as strings. The Parcel constructor reads them in the same order writeToParcel writes
 * them. The typed getters return -1 or null when a key is missing or holds another type.
 */
package com.quanetix.android.medline;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ForuFeed implements Parcelable {
	public static final String FIELD_ID = "id";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_DESCRIPTION = "description";
	public static final String FIELD_UPDATED_COUNT = "updatedcount";
	public static final String FIELD_LAST_RETRIEVED = "last_retrieved";
	public static final String FIELD_JRNL_CODE = "jrnlcode";
	public static final String FIELD_JRNL_COLOR = "jrnlcolor";
	public static final String FIELD_JRNL_TEXT_COLOR = "jrnltextcolor";

	/**
	 * After init only the keys found in the JSON are present. An instance built from a Parcel has
	 * all nine keys, though some string values may be null.
	 */
	private HashMap<String, Object> fields = new HashMap<String, Object>();

	public ForuFeed() {
	}

	/**
	 * The read order must exactly match the write order in writeToParcel, or values land under the
	 * wrong keys.
	 */
	protected ForuFeed(Parcel in) {
		fields.put(FIELD_ID, in.readInt());
		fields.put(FIELD_TYPE, in.readInt());
		fields.put(FIELD_NAME, in.readString());
		fields.put(FIELD_DESCRIPTION, in.readString());
		fields.put(FIELD_UPDATED_COUNT, in.readInt());
		fields.put(FIELD_LAST_RETRIEVED, in.readString());
		fields.put(FIELD_JRNL_CODE, in.readString());
		fields.put(FIELD_JRNL_COLOR, in.readString());
		fields.put(FIELD_JRNL_TEXT_COLOR, in.readString());

	}

	/**
	 * Each key is copied only if the JSON has it. A JSONException, for example a non-numeric "id",
	 * stops the copy at that key: keys already copied are kept and the rest are skipped. The log
	 * includes the id only if it was read before the failure.
	 */
	protected void init(JSONObject jo) {
		try {
			if (jo.has(FIELD_ID)) fields.put(FIELD_ID, jo.getInt(FIELD_ID));
			if (jo.has(FIELD_TYPE)) fields.put(FIELD_TYPE, jo.getInt(FIELD_TYPE));
			if (jo.has(FIELD_NAME)) fields.put(FIELD_NAME, jo.getString(FIELD_NAME));
			if (jo.has(FIELD_DESCRIPTION)) fields.put(FIELD_DESCRIPTION, jo.getString(FIELD_DESCRIPTION));
			if (jo.has(FIELD_UPDATED_COUNT)) fields.put(FIELD_UPDATED_COUNT, jo.getInt(FIELD_UPDATED_COUNT));
			if (jo.has(FIELD_LAST_RETRIEVED)) fields.put(FIELD_LAST_RETRIEVED, jo.getString(FIELD_LAST_RETRIEVED));
			if (jo.has(FIELD_JRNL_CODE)) fields.put(FIELD_JRNL_CODE, jo.getString(FIELD_JRNL_CODE));
			if (jo.has(FIELD_JRNL_COLOR)) fields.put(FIELD_JRNL_COLOR, jo.getString(FIELD_JRNL_COLOR));
			if (jo.has(FIELD_JRNL_TEXT_COLOR)) fields.put(FIELD_JRNL_TEXT_COLOR, jo.getString(FIELD_JRNL_TEXT_COLOR));

		} catch (JSONException e) {
			if (fields.containsKey(FIELD_ID)) Log.e("jjj", "ForuFeed(JSONObject): could not create ForuFeed id: " + fields.get(FIELD_ID));
			else Log.e("jjj", "ForuFeed(JSONObject): could not create ForuFeed, id unavailable");
		}

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// An id, type or updated count that was never set, such as when the JSON lacked it, is
		// written as -1, as getInt returns.
		dest.writeInt(getInt(FIELD_ID));
		dest.writeInt(getInt(FIELD_TYPE));
		// A missing string is written as null, and readString gives null back on the other side.
		dest.writeString((String) fields.get(FIELD_NAME));
		dest.writeString((String) fields.get(FIELD_DESCRIPTION));
		dest.writeInt(getInt(FIELD_UPDATED_COUNT));
		dest.writeString((String) fields.get(FIELD_LAST_RETRIEVED));
		dest.writeString((String) fields.get(FIELD_JRNL_CODE));
		dest.writeString((String) fields.get(FIELD_JRNL_COLOR));
		dest.writeString((String) fields.get(FIELD_JRNL_TEXT_COLOR));

	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ForuFeed> CREATOR = new Parcelable.Creator<ForuFeed>() {
		public ForuFeed createFromParcel(Parcel in) {
			return new ForuFeed(in);
		}

		public ForuFeed[] newArray(int size) {
			return new ForuFeed[size];
		}
	};

	/**
	 * Gets the int key value from the fields map
	 */
	public int getInt(String field) {
		// Defaults to -1. A key that holds a String, such as a numeric value stored as text, also
		// yields -1.
		int val = -1;
		if (fields.containsKey(field)) {
			Object o = fields.get(field);
			if (o instanceof Integer) val = (Integer) o;
		}

		return val;
	}

	/**
	 * Only replaces a key that is already present. For a key that was never loaded, setInt has no
	 * effect and getInt still returns -1.
	 */
	public void setInt(String field, int value) {
		if (fields.containsKey(field)) {
			fields.put(field, value);
		}
	}

	/**
	 * Gets the String key value from the fields map
	 */
	public String getString(String field) {
		// Returns null when the key is absent or its value is not a String.
		String val = null;
		if (fields.containsKey(field)) {
			Object o = fields.get(field);
			if (o instanceof String) val = (String) o;
		}

		return val;
	}
}
