package com.quanetix.android.notes;

import android.content.Context;

import com.quanetix.android.R;

/**
 * A choice of the notes filter list: all notes, the notes of one highlight colour, the blue notes
 * of one screen name, or the user's own blue notes.
 */
public class NoteFilter {
	public enum Type { ALL, COLOR, SCREENNAME, MY_BLUE_NOTES }

	public static final String MY_BLUE_NOTES = "My Blue Notes";

	private Type type;
	private String title;
	private String value;

	/**
	 * @param value colour name (Note.Color) for COLOR, screen name for SCREENNAME
	 */
	public NoteFilter(Type type, String title, String value) {
		this.type = type;
		this.title = title;
		this.value = value;
	}

	public Type getType() { return type; }

	public String getTitle() { return title; }

	public String getValue() { return value; }

	/**
	 * Background colour of the filter button for the chosen filter.
	 */
	public static int getFilterButtonColor(NoteFilter noteFilter, Context context) {
		int resId = android.R.color.darker_gray;
		if (noteFilter.getType() == Type.COLOR) {
			switch (Note.Color.valueOf(noteFilter.getValue())) {
				case pink: resId = R.color.notes_pink; break;
				case green: resId = R.color.notes_green; break;
				case yellow: resId = R.color.notes_yellow; break;
				case blue: resId = R.color.notes_blue; break;
			}
		} else if (noteFilter.getType() == Type.SCREENNAME || noteFilter.getType() == Type.MY_BLUE_NOTES) {
			resId = R.color.notes_individual_blue;
		}
		return context.getResources().getColor(resId);
	}
}
