/*
 * Holds a suggested word, a rank that addRank raises by each amount passed and that starts at 0,
 * and a clickable flag that starts true.
 */
package com.quanetix.android.search;

/**
 * 
 * a storage class for suggested words
 */
public class SuggestedWord implements Comparable {

	private String word = null;
	private int rank = 0;

	private boolean clickable = true;

	public SuggestedWord(String word) {
		this.word = word;
		clickable = true;
		rank = 0;
	}

	public String getWord() {
		return word;
	}

	public void addRank(int newRank) {
		this.rank += newRank;
	}

	public int getRank() {
		return rank;
	}

	/**
	 * Orders by descending rank, so a word ranked 5 sorts before one ranked 2; equal ranks give 0.
	 */
	public int compareTo(Object object) {
		SuggestedWord sw = (SuggestedWord) object;
		int retval = 0;

		if (this.getRank() > sw.getRank()) {
			retval = -1;
		}
		if (this.getRank() < sw.getRank()) {
			retval = 1;
		}
		return retval;
	}

	public void setClickable(boolean isClickable) {
		this.clickable = isClickable;
	}

	public boolean isClickable() {
		return this.clickable;
	}
}
