package com.quanetix.android.search;

/**
 * SearchResult is a class for storing Search result information.
 * 
 */
public class SearchResult implements Comparable {
	private int docid, wordCount, catcode;
	private double rank = 0;
	private int[] matchinfo;
	private String snippet = null, title = null;

	/**
	 * Constructor for search result, used to hold details about a specific search. The details are stored so the search does not have to be
	 * re run to retrieve the data.
	 * 
	 * @param docid
	 * @param matchinfo
	 * @param snippet
	 * @param title
	 */
	public SearchResult(int catcode, int docid, int[] matchinfo, String snippet, String title, int wordCount) {
		this.docid = docid;
		this.matchinfo = matchinfo;
		this.snippet = snippet.replaceAll("  *", " ");
		this.title = title;
		this.wordCount = wordCount;
		this.catcode = catcode;
	}

	public int[] getMatchinfo() {
		return matchinfo;
	}

	public void setMatchinfo(int[] matchinfo) {
		this.matchinfo = matchinfo;
	}

	public int getDocid() {
		return docid;
	}

	public void setDocid(int docid) {
		this.docid = docid;
	}

	/**
	 * Get the ranking for the request search. A higher number means more accurate.
	 * 
	 * @return
	 */
	public double getRank() {
		return rank;
	}

	public void setRank(double rank) {
		if (Double.isNaN(rank))
			this.rank = 0;
		else
			this.rank = rank;
	}

	public int getWordCount() {
		return wordCount;
	}

	public void setWordCount(int wordCount) {
		this.wordCount = wordCount;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCatCode(int code) {
		this.catcode = code;
	}

	public int getCatCode() {
		return catcode;
	}

	public String toString() {
		String ret = "";
		ret += " docid: " + docid;
		ret += " matchinfo: ";
		for (int i = 0; i < matchinfo.length; i++)
			ret += matchinfo[i] + ",";
		ret += " snippet: " + snippet;
		ret += " title: " + title;
		ret += " Rank: " + rank;
		return ret;
	}

	public int compareTo(Object o) {
		// note descending order
		int retval = 0;

		if (rank < ((SearchResult) o).getRank())
			retval = 1;
		else if (rank > ((SearchResult) o).getRank())
			retval = -1;
		else
			retval = 0;

		return retval;
	}
}
