package com.quanetix.android.notes;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * NotesActivity's content: the list of a record's notes, each with edit and delete buttons.
 */
public class NotesListView extends LinearLayout {

	private ListView notesLV;
	private NotesListAdapter nla;

	public NotesListView(Activity activity, Context context, NotesListAdapter nla) {
		super(context);
		this.nla = nla;
		setOrientation(VERTICAL);
		notesLV = new ListView(context);
		notesLV.setAdapter(nla);
		addView(notesLV, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Lays the rows out again after the list changed (a note was deleted or edited).
	 */
	public void setColumns() {
		nla.notifyDataSetChanged();
		notesLV.invalidateViews();
		requestLayout();
	}
}
