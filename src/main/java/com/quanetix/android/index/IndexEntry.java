/*
 * Holds one index row: a display name that leads either to a content page (id, page, toc, anchor)
 * or to a sub-index (file, offset, type). It also carries flags used to show interaction headers
 * and tree levels. An entry is built either from a packed four-byte record or from explicit field
 * values. Entries sort by the string key from toComp, and getUrl turns the page location into an
 * "id-toc-page#anchor" link.
 */
package com.quanetix.android.index;

import com.quanetix.android.utility.PalmHelper;

public class IndexEntry implements Comparable<IndexEntry> {
	/**
	 * These are bit masks tested against the first byte of a packed record: PAGELINK is the low
	 * bit, and INDEXLINK (-128) is the sign bit.
	 */
	public static byte PAGELINK = 1;
	public static byte INDEXLINK = -128;
	public static byte INDEX_NONALPHA = 64;
	public static byte INDEX_INTERACTION = 32;
	public static byte INDEX_TREE = 16;
	
	private String name;
	private int id;
	private int page = 0;
	private boolean subindex;
	private byte type;
	private int offset;
	private int file;
	private boolean isalpha = false;
	private int level = 0;
	
	public IndexEntry(String name) {
		this.name = name;
	}

	/**
	 * Reads four bytes from iStart, so indb must hold at least iStart + 4 bytes. PAGELINK is
	 * tested first, so a byte with both bits set is decoded as a page link.
	 */
	public IndexEntry(byte [] indb, int iStart, String name, int catCode) {
		catcode = catCode;
		this.name = name;
		if ((indb[iStart] & PAGELINK) != 0) {
			// The high seven bits give the page. For example, first byte 0x07 gives 0x06 >> 1 = 3,
			// and the other three bytes give the id.
			page = indb[iStart] & 0xFE;
			page >>= 1;
			id = PalmHelper.getInt((byte)0, indb[iStart +1], indb[iStart + 2], indb[iStart + 3]);
			subindex = false;
		} else if ((indb[iStart] & INDEXLINK) != 0) {
			// type keeps the whole flag byte. file comes from a Java byte, so values above 127
			// come out negative.
			type = indb[iStart];
			subindex = true;
			file = indb[iStart + 1];
			offset = PalmHelper.getShort(indb[iStart + 2], indb[iStart + 3]);
		} else {
			page = 0;
			// With neither bit set, all four bytes make up the id and page is 0.
			id = PalmHelper.getInt(indb[iStart], indb[iStart +1], indb[iStart + 2], indb[iStart + 3]);
			subindex = false;
		}
	}

	public IndexEntry(String name, int id, int page, int catCode, boolean subindex, boolean isalpha, String imgName, String parentName, String anchor, int catindType) {
		this.isalpha = isalpha;
		this.subindex = subindex;
		this.name = name;
		this.id = id;
		this.page = page;
		this.catcode = catCode;
		this.imgName = imgName;
		this.parentName = parentName;
		this.anchor = anchor;
		this.catindType = catindType;
	}
	
	public IndexEntry(String name, int id, int page, int catCode, String imgName) {
		// The short form has no sub-index, is not alphabetical, has no parent or anchor, and uses
		// catindType 1.
		this(name, id, page, catCode, false, false, imgName, null, null, 1);
	}

	public boolean isAlpha() {
		return isalpha;
	}
	
	public String toString() {
		return name;
	}

	public String getInfo() {
		// A leading "+" marks a sub-index entry in this debug text.
		String temp = (subindex ?  "+" : "") + name;
		if (!subindex) {
			temp += " code:" + id + " page:" + page;
		} else {
			temp += " offset:" + offset + " file:" + file;
		}
		return temp;
	}

	public String getName() {
		return name;
	}
	
	public boolean isSubindex() {
		return subindex;
	}

	public int getId() {
		return id;
	}

	public void setLevel(int l) {
		level = l;
	}
	
	public int getLevel() {
		return level;
	}
	
	public byte getType() {
		return type;
	}

	public int getOffset() {
		return offset;
	}

	public int getFile() {
		return file;
	}
	
	public void setName(String namein) {
		name = namein;
	}

	private boolean expanded = false;
	
	void setExpanded(boolean ex) {
		expanded = ex;
	}
	
	public int getToc() {
		return toc;
	}

	public int getPage() {
		return page;
	}

	public boolean isExpanded() {
		return expanded;
	}

	private int toc = 0;
	/**
	 * Stays -1 until setIndexPosition is called.
	 */
	private int indexPosition = -1;
	private boolean isSignificanceHeader = false;
	private boolean isSelectedDrugsHeader = false;
	private boolean isInteractionsHeader = false;
	private boolean isInteraction = false;
	private int catcode = 0;
	
	public void setIndexPosition(int indexPosition) {
		this.indexPosition = indexPosition;
	}

	public int getIndexPosition() {
		return indexPosition;
	}

	public void setIsSignificanceHeader(boolean isHeader) {
		isSignificanceHeader = isHeader;
	}
	
	public void setIsSelectedDrugsHeader(boolean isSelectedDrugsHeader) {
		this.isSelectedDrugsHeader = isSelectedDrugsHeader;
	}

	public void setIsIntearctionsHeader(boolean isInteractionsHeader) {
		this.isInteractionsHeader = isInteractionsHeader;
	}
	
	public boolean getIsSignificanceHeader() {
		return isSignificanceHeader;
	}

	public boolean getIsSelectedDrugsHeader() {
		return isSelectedDrugsHeader;
	}
	
	public boolean getIsInteractionsHeader() {
		return isInteractionsHeader;
	}
	
	public void setIsInteraction(boolean isInteraction) {
		this.isInteraction = isInteraction;
	}
	
	public boolean getIsInteraction() {
		return isInteraction;
	}
	
	public String toComp() {
		// The key compares as text, not as numbers. Name "Aspirin", catcode 5, id 12 and page 3
		// give "aspirin   5 123", because id and page are joined as strings.
		String temp = name.toLowerCase();
		temp += "   " + catcode;
		if (!subindex)
			temp += " " + id + page;
		else
			temp += " " + offset + file;
		return temp;
	}
	
	public String getUrl() {
		int toc = getToc();
		String anchor = getAnchor();
		// The local toc hides the field; -1 becomes 0. For id 42, toc -1, page 2 and anchor "s1",
		// the URL is "42-0-2#s1".
		if (toc == -1) toc = 0;
		return anchor != null ? getId() + "-" + toc + "-" + getPage() + "#" + anchor : getId() + "-" + toc + "-" + getPage();
	}

	public int compareTo(IndexEntry in) {
		return toComp().compareTo(in.toComp());
	}

	public int getCatCode() {
		return catcode;
	}

	private String imgName = null;
	private String parentName = null;
	private String anchor = null;
	private String searchString = null;
	
	public boolean hasImageName() {
		return imgName != null && imgName.length() > 0;
	}

	public String getImageName() {
		// Without an image name, the entry id as text serves as the image name.
		return !hasImageName() ? "" + getId() : imgName;
	}

	public String getParentName() {
		return parentName;
	}

	public String getAnchor() {
		return anchor;
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	private int catindType = 1;

	public int getCatindType() {
		return catindType;
	}
	
}
