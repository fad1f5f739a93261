/*
 * Merges two stores of viewed items into one list of FavMedRecord wrappers ordered by
 * compareDateTo: entries from MedlineDB, read only when MedlineCategory reports it enabled, and
 * records from HistoryDB. Every add, remove, clear or rotate is written to the matching store
 * first, and then refresh rebuilds the whole list from both stores.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HistoryMedlineDB {	
	/**
	 * Fixed at construction; when false, MedlineDB is never touched and an item with a savable is
	 * handled through its record, if it has one.
	 */
	private boolean 					hasMDB = false;
	private ArrayList<FavMedRecord> 	list;
	private Context 					context;
	private HistoryDB 					hdb;
	public HistoryMedlineDB(Context c) {
		context = c;
		MedlineCategory mc = new MedlineCategory(c);
		if (mc.getMedlineEnabled())
			hasMDB = true;
		hdb = new HistoryDB(c);
		refresh();
	}
	/**
	 * Makes a new list instead of clearing the old one, so a list returned earlier by getList
	 * keeps its old contents.
	 */
	private void refresh(){
		list = new ArrayList<FavMedRecord>();
		if (hasMDB){
			ArrayList<MedlineDBSavable> savables = new ArrayList<MedlineDBSavable>();
			MedlineDB.getDB(context).getSavables(savables, false, null, null);
			for (int i=0;i<savables.size();i++)
				list.add(new FavMedRecord(context, savables.get(i)));
		}
		ArrayList<Record> r = hdb.getAllRecords(context,null);
		Log.i("jjj","HistoryMedlineDB refresh() - number of saved records: "+r.size());
		for (int i=0;i<r.size();i++)
			list.add(new FavMedRecord(context, r.get(i)));
		Comparator<FavMedRecord > comp = new Comparator<FavMedRecord>(){
			public int compare(FavMedRecord f1, FavMedRecord f2) {
				return f1.compareDateTo(f2);
			}
		};
		Collections.sort(list, comp);
	}
	public int size(){return list.size();}
	public ArrayList<FavMedRecord > getList(){return list;}
	public void addRec(FavMedRecord fmr){
		Record r = fmr.getRecord();
		MedlineDBSavable m = fmr.getMedlineSavable();
		// The item goes to MedlineDB only if it has a savable and that store is enabled; otherwise
		// its record goes to HistoryDB, and an item with neither changes nothing.
		if (m != null && hasMDB)
			MedlineDB.getDB(context).saveSavable(m, false,null,false);
		else if (r != null)
			hdb.addRecord(r);
		refresh();
	}
	public void removeRec(FavMedRecord fmr){
		Record r = fmr.getRecord();
		MedlineDBSavable m = fmr.getMedlineSavable();
		if (m != null && hasMDB)
			MedlineDB.getDB(context).deleteSavable(m.getSavableType(), m.getKeyString(),false);
		else if (r != null)
			hdb.removeRecord(r);
		refresh();
	}
	public void removeAll(){
		if(hasMDB)
			MedlineDB.getDB(context).deleteAllRecents();
		hdb.removeAll();
		refresh();
	}
	public boolean contains(Context context, FavMedRecord fmr){
		boolean result = false;
		Record r = fmr.getRecord();
		MedlineDBSavable m = fmr.getMedlineSavable();
		if (m != null && hasMDB)
			result = MedlineDB.getDB(context).hasSavable(m.getKeyString(), m.getSavableType(), false);
		else if (r != null)
			result = hdb.containsRecId(r.id);
		return result;
	}
	public void rotateHistory(){
		if (hasMDB)
			MedlineDB.getDB(context).rotateHistory();
		hdb.rotateHistory();
		refresh();
	}
}
