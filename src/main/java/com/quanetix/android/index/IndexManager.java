/*
 * Collects the tabs of a category, each an IndexNode with its Index, and chains after them the
 * tabs of a merged category named by a "MIR" resource. read resets all state, loads the merged
 * manager recursively, and then fills its own tabs from the category's SQLite database when there
 * is one, or from Palm data when there is not. Tab numbers past the manager's own count are passed
 * to the merged manager with that count subtracted. getSearchableIndex builds a single Index on
 * its own without this tab state.
 */
package com.quanetix.android.index;

import android.content.Context;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SQLiteRec;

import java.util.Vector;

public class IndexManager {
	private Vector<IndexNode> indexNodes = new Vector<IndexNode>();
	private IndexManager merge = null;
	private int numberOfNodes = 0;
	private Vector<Index> indexes = new Vector<Index>();
	
	public IndexManager() {
	}
	
	public boolean read(Context context, String catname, boolean isInteractionsCat, String creatorId) {
		// Clearing first lets one manager be read again for another category.
		indexes.clear();
		indexNodes.clear();
		merge = null;

		ResourceDB rdb = ResourceDB.getResourceDB(context);
		ResourceRec rm = rdb.getResourceByExtra(context, catname, "MIR");
		if (rm != null) {
			// The blob holds the name of another category; the merged manager is dropped when its
			// read fails.
			String mergeName = rm.getBlobAsString();
			mergeName=mergeName.trim();
			merge = new IndexManager();
			if (!merge.read(context, mergeName, isInteractionsCat, creatorId)) {
				merge = null;
			}
		}
		int catcode = CategoriesDB.getCategoriesDB(context).getCatCode(catname);
		SQLiteRec srec = SQLiteDB.getRecByCatcode(catcode, context.getString(R.string.base_data_dir), creatorId);
		if (srec != null) {
			String dbname = srec.getDBName();
			String path = UBActivity.getDataDir(context.getString(R.string.base_data_dir), creatorId) + dbname;
			if (isInteractionsCat) {
				// SQLiteIndex fills both vectors and returns the tab count used for range checks.
				numberOfNodes = SQLiteIndex.getInteractionTabs(path, catcode, indexNodes, indexes);
			} else {
				numberOfNodes = SQLiteIndex.getTabs(path, catcode, indexNodes, indexes);
			}
		} else {
			numberOfNodes = PalmIndex.getTabs(context, catname, catcode, indexNodes, indexes);
			// Only the Palm path can report failure; the SQLite path returns true even with zero
			// tabs.
			if (numberOfNodes == 0) return false;
		}
		return true;
	}

	public static Index getSearchableIndex(Context ctx, String catName, int catCode, int indexnum, String creatorId) {
		Index index = null;
		boolean interactions = false;
		
		ResourceDB rdb = ResourceDB.getResourceDB(ctx);
		ResourceRec intRR = rdb.getResourceByExtra(ctx, catName, "INT");
		// An "INT" resource matters only when there is no SQLite record: then no Palm index is
		// built and null is returned.
		if (intRR != null) {
			interactions = true;
		}

		String baseDataDir = ctx.getString(R.string.base_data_dir);
		SQLiteRec srec = SQLiteDB.getRecByCatcode(catCode, baseDataDir, creatorId);
		if (srec != null) {
			String dbname = srec.getDBName();
			String path = UBActivity.getDataDir(baseDataDir, creatorId) + dbname;
			index = new SQLiteIndex(path, catCode);
		} else {
			if (!interactions) {
				PalmIndex i = new PalmIndex(ctx, catName, catCode, indexnum);
				if (i.isOK()) index = i;
			}
		}	
		return index;
	}


	public Index getIndex(int indexNumber) {
		Index pi = null;
		// With three own tabs and two merged ones, index 4 maps to merge.getIndex(1) and index 5
		// returns null.
		if (indexNumber >= 0 && indexNumber < numberOfNodes) {
			pi = indexes.elementAt(indexNumber);
		} else if (merge != null && indexNumber >= numberOfNodes && indexNumber < numberOfNodes + merge.getNumberOfTabs()) {
			pi = merge.getIndex(indexNumber - numberOfNodes);
		}
		return pi;
	}

	public int getNumberOfTabs() {
		return merge == null ? numberOfNodes : merge.getNumberOfTabs() + numberOfNodes;
	}

	public IndexNode getIndexNode(int i) {
		// Out-of-range positions get an empty IndexNode rather than null, unlike getIndex.
		return (i >= 0 && i < numberOfNodes) ? indexNodes.elementAt(i) :
			(merge != null && i >= numberOfNodes && i < numberOfNodes + merge.getNumberOfTabs()) ?
				merge.getIndexNode(i-numberOfNodes) : new IndexNode("");
	}

	/**
	 * Counts only this manager's own indexes, so it can be less than getNumberOfTabs when a merge
	 * is present.
	 */
	public int getSize() {
		return indexes.size();
	}
	
}
