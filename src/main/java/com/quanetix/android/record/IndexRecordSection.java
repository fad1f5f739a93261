/*
 * Holds one section of a record (title, page as text, heading level) and can also act as the
 * holder whose child list keeps all the record's sections in order. Parcel writing and reading are
 * recursive, so a holder and its sections travel together in one parcel.
 */
package com.quanetix.android.record;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One section of a record (title, page number as text, heading level) and, for the record's
 * holder object, the list of all its sections in page order.
 */
public class IndexRecordSection implements Parcelable {

	public String title = "";
	public String page = "";
	public int level = 0;
	/**
	 * Stays null until add, initSections or getSections first runs; the parcel keeps null and
	 * empty apart.
	 */
	private ArrayList<IndexRecordSection> sections = null;

	public IndexRecordSection() {
	}

	public IndexRecordSection(String title, String page) {
		this.title = title;
		this.page = page;
	}

	public IndexRecordSection(String title, String page, int level) {
		this(title, page);
		this.level = level;
	}

	public IndexRecordSection(Parcel in) {
		title = in.readString();
		page = in.readString();
		level = in.readInt();
		// A count of -1 means the list was null and leaves it null, while 0 gives an empty list.
		int n = in.readInt();
		if (n >= 0) {
			sections = new ArrayList<IndexRecordSection>(n);
			for (int i = 0; i < n; i++)
				sections.add(new IndexRecordSection(in));
		}
	}

	public void initSections() {
		sections = new ArrayList<IndexRecordSection>();
	}

	public void add(IndexRecordSection s) {
		if (sections == null)
			initSections();
		sections.add(s);
	}

	public IndexRecordSection getSection(int i) {
		// i must be in 0 to getNumSections()-1, and the list must already exist.
		return sections.get(i);
	}

	public int getNumSections() {
		return sections == null ? 0 : sections.size();
	}

	/** The sections as a list, e.g. for SectionsIndexAdapter. */
	public ArrayList<IndexRecordSection> getSections() {
		// Returns the live list, so adding to it changes this object.
		if (sections == null)
			initSections();
		return sections;
	}

	@Override
	public String toString() {
		return title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(page);
		dest.writeInt(level);
		// For example, a holder with two leaf sections writes its own fields, then 2, then each
		// section's title, page, level and -1.
		if (sections == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(sections.size());
			for (IndexRecordSection s : sections)
				s.writeToParcel(dest, flags);
		}
	}

	public static final Parcelable.Creator<IndexRecordSection> CREATOR = new Parcelable.Creator<IndexRecordSection>() {
		public IndexRecordSection createFromParcel(Parcel in) {
			return new IndexRecordSection(in);
		}

		public IndexRecordSection[] newArray(int size) {
			return new IndexRecordSection[size];
		}
	};
}
