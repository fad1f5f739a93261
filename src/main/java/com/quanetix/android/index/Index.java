/*
 * Contract for a category index, covering searching entries, reading them by position and code,
 * walking a hierarchy through sub-indexes and parents, and running drug interactions over a set of
 * entries. IndexManager obtains its implementations from SQLiteIndex and PalmIndex and hands them
 * out by tab number. Implementations also keep a current position and current item for browsing.
 */
package com.quanetix.android.index;

import android.content.Context;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.resource.DrugInteraction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public interface Index {

	public boolean isAlphabetical();

	public int findEntries(Context ctx, ArrayList<ArrayList<IndexEntry>> vc, String word, int max, boolean sub);

	public HashMap<Integer, ExamProg> getExamProgMap(Context context, ContentCategory cat, boolean stringifyBlobs);

	public IndexEntry glimpse(String glimpse);

	public Index getSubIndex(IndexEntry ie, int type);

	public int getCurPosition();

	public void setCurPosition(int position);

	public int getCurrent();

	public int getSize();

	public String getName();

	public int getCatCode();

	public String getImageName();

	public boolean hasParent();

	public Index getParent();

	public boolean isInteraction();

	public IndexEntry getItem(Context ctx, ContentCategory cat, int current);

	public Vector<DrugInteraction> runInteractions(HashSet<IndexEntry> ies);

	public String getSectionData(ArrayList<IndexSection> sections);

	public int findEntry(String searchString);

	public IndexEntry getEntryFromCode(int entryCode);
}
