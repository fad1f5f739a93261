/*
 * Keeps a browser-like history over the inherited record list, with curSelectedItem as the cursor.
 * Adding a record drops every entry after the cursor and moves the cursor to the end, and moveBack
 * and moveForward step it.
 */
package com.quanetix.android.model;

import android.app.Activity;

import com.quanetix.android.record.Record;

public class RecentListModel extends RecordListModel {

	public RecentListModel(Activity activity) {
		super(activity);
	}
	
	@Override
	public boolean addRecord(Record newRec) {
		// Example: with 5 records and the cursor at 2, positions 3 and 4 are removed before the
		// new record is appended.
		while (curSelectedItem < getCount() - 1) {
			removeAt(curSelectedItem + 1);
		}
		
		boolean added = super.addRecord(newRec);
		// The cursor moves to the last entry even when the parent does not add the record.
		curSelectedItem = getCount() - 1;
		return added;
	}
	
	public boolean canGoBack() {
		return curSelectedItem > 0;
	}
	
	// Does nothing if it cannot go back.
	public Record moveBack() {
		Record rec = (Record) getItem(curSelectedItem - 1);
		if (rec != null) {
			curSelectedItem--;
		}
		return rec;
	}
	
	public boolean canGoForward() {
		return curSelectedItem < getCount() - 1;
	}
	
	// Does nothing if it cannot go forward.
	public Record moveForward() {
		Record rec = (Record) getItem(curSelectedItem + 1);
		if (rec != null) {
			curSelectedItem++;
		}
		return rec;
	}
	
	public void setPosition(int position) {
		// -1 is accepted and puts the cursor before the first entry.
		if (position >= - 1 && position < getCount()) {
			curSelectedItem = position;
		}
	}
	
	public int getCurPosition() {
		return curSelectedItem;
	}
}
