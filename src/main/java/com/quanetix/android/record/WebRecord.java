package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;

import com.quanetix.android.category.ContentCategory;

/**
 * A record shown by loading its web address (getUrl(), an http URL) into the record view rather
 * than HTML made on the device.
 */
public abstract class WebRecord extends Record {

	public WebRecord(int id, ContentCategory cat, String title, long time) {
		super(id, cat, title, time);
	}

	public WebRecord(Parcel source) {
		super(source);
	}

	/** Nothing to make on the device: the view loads getUrl(). */
	@Override
	public LoadResult processHTML(Context context) {
		loadResult = LoadResult.load_success;
		return loadResult;
	}

	@Override
	public String getHTML() {
		return null;
	}

	@Override
	public void writeHTML(Context context) {
	}

	/** A journal issue and its articles share the id; their URLs tell them apart. */
	@Override
	public boolean isSameAs(Record rec) {
		return super.isSameAs(rec) && getUrl().equals(rec.getUrl());
	}

	@Override
	public int getCatCode() {
		return category != null ? category.getCatCode() : -1;
	}
}
