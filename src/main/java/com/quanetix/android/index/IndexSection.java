package com.quanetix.android.index;

/**
 * A run of an alphabetical index list that starts with the same letter: the letter and the
 * position of its first entry (see Index.getSectionData).
 */
public class IndexSection {
	public String name;
	public int position;

	public IndexSection(String name, int position) {
		this.name = name;
		this.position = position;
	}

	public String toString() {
		return name;
	}
}
