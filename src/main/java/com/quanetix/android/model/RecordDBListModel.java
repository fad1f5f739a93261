package com.quanetix.android.model;

import android.app.Activity;

import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordDB;

/**
 * Record list mirrored to a RecordDB: additions, removals and clears are written through to the
 * database.
 */
public class RecordDBListModel extends RecordListModel {
	private RecordDB db = null;
	
	public RecordDBListModel(Activity activity, RecordDB db) {
		super(activity);
		this.db = db;
		setRecs(db);
	}

    @Override
	public boolean addRecord(Record newRec) {
    	// Set viewed time to current time. When added later to db,
    	// this value will be used as the timestamp.
    	newRec.setTime(System.currentTimeMillis());
		// When the superclass rejects the record, the record is treated as already present, so
		// only its stored time is refreshed.
		boolean added = super.addRecord(newRec);
		
		// add newRec to RecordDB for persistent database.
		if (added) {			
			db.addRecord(newRec);
		} else if (!added && newRec != null) {
			// Update record time - record was viewed again.
			db.updateRecordTime(newRec, newRec.getTime());
		}
		
		return added;
	}
    
    public void rotateHistory() {
    	db.rotateHistory();
    }
    
	@Override
	public boolean remove(Record r) {
		// The database and tag rows are only touched when the in-memory removal succeeded.
		boolean removed = super.remove(r);
		
		if (removed) {
			db.removeRecord(r);
			db.removeRecFromAllTags(RecordDB.getRecParamsForTagTable(r, null));
		}
		
		return removed;
	}
	
	@Override
	public void removeAll() {
		super.removeAll();
		db.removeAll();
	}
	
	public boolean containsRecord(Record r) {
		// Checks the database by record id rather than the in-memory list.
		return db.containsRecId(r.id);
	}
	
	// Reloads the records from the database.
	public void refreshFromDB() {
		setRecs(db);
	}
}
