/*
 * Pushes local note changes to a notes web API and applies the server's reply to the local notes
 * database. syncUnthreaded builds an ordered list of (command, id) pairs: an "unnote" pair for
 * each deletion recorded since the last sync, then a "note" pair for each note changed since then.
 * syncNotes adds fixed request parameters, posts everything and parses the JSON reply; when the
 * status is 1 it applies the server's removals and then its additions and updates. After a
 * successful run the stored sync time moves forward and the deletion records already sent are
 * dropped. sync runs the same work on a new thread and signals a Handler when it finishes.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesDeletedDB;
import com.quanetix.android.utility.PropsLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncNotes {

    // The base URL plus the API suffix gives the URL that the notes API is posted to
	private static final String TAG = "SyncNotes";
	/**
	 * Time of the last successful sync, in milliseconds; zero means no sync has succeeded yet,
	 * which makes the next request an initial one.
	 */
	private LastNotesSyncTime lastNotesSyncTime = null;
    private static final String CMD_NOTE = "note";
    private static final String CMD_UNNOTE = "unnote";
    private static final String API_NOTES = "notesapi";
    /**
     * Single shared object, created lazily by getSyncNotes and dropped by resetInstance.
     */
    private static SyncNotes instance = null;
	private String baseUrl = null;
	private String clientID;
	private Context context = null;
	private NotesDB notesDB;
	private NotesDeletedDB notesDeletedDB;
	private static final String DEFAULT_BASE_URL_APPEND = "apis";
	private Handler citationTitleHandler = null;
	private SimpleDateFormat dateFormat = null;
	
	
	public SyncNotes(Context context) {
		this.context = context;
		notesDB = new NotesDB(context);
		notesDeletedDB = NotesDeletedDB.getNotesDeletedDB(context);
		lastNotesSyncTime = LastNotesSyncTime.getLastNotesSyncTime(context);
		// Computed once, so later property changes only reach the shared object after
		// resetInstance makes the next getSyncNotes build a new one.
		this.baseUrl = PropsLoader.getProperties(context).getBaseUrl(context) + DEFAULT_BASE_URL_APPEND;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));		
		
		// Starts as an empty string so that an encoding failure leaves an empty client id rather
		// than null; the device id is URL-encoded as UTF-8.
		clientID = "";
		try {
			clientID = URLEncoder.encode(UBActivity.getDeviceID(context),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.i(TAG, e.getMessage());
		}
	}
	
	/**
	 * The context from the first call is kept for the life of the instance; contexts passed later
	 * are ignored.
	 */
	public static SyncNotes getSyncNotes(Context context) {
		if (SyncNotes.instance == null)
			SyncNotes.instance = new SyncNotes(context);
		return instance;
	}

	/**
	 * When the customer key is missing or empty the network work is skipped, but postThreadHandler
	 * still receives message 0, so callers are notified in both cases.
	 */
	public void sync(final Handler postThreadHandler, final boolean forceInitial) {
		new Thread(new Runnable() {
			public void run() {		
				String customerKey = PropsLoader.getProperties(context).getCustomerKey();
				if (customerKey!=null && customerKey.length()>0) {
					SyncNotes.this.syncUnthreaded(new SyncStatus(), forceInitial, customerKey);
				}
				if (postThreadHandler != null) 
					postThreadHandler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	/**
	 * Synchronized, so runs started from sync and from SyncService on the same shared instance
	 * execute one after another. Sends a request as initial when no sync has succeeded yet (time
	 * 0) or when forceInitial is set.
	 */
	public synchronized void syncUnthreaded(SyncStatus syncStatus, boolean forceInitial, String customerKey) {
		HashMap<String,String> postParameters = new HashMap<String,String>();
		ArrayList<String[]> items = new ArrayList<String[]>();
		syncStatus.setText(context.getString(R.string.notes_sync_msg_1));
		long time = 0, currenttime;
		time = lastNotesSyncTime.getLastSync();
		boolean initial = (time == 0 || forceInitial);
		// Taken before the database queries and the post, so a change made while the request is in
		// flight has a later time and is picked up again in the next round.
		currenttime = System.currentTimeMillis();
		// start by sending anything marked as deleted
		ArrayList<String> deleted = notesDeletedDB.getRecordsAfterDate(time);			
		// Each deletion record becomes an ("unnote", id) pair, and all of them go ahead of the
		// note pairs.
		for (int i=0; i<deleted.size(); i++) 
			items.add(new String[]{CMD_UNNOTE,deleted.get(i)});
		// then everything modified since the last sync
		Vector<Note> noteList = new Vector<Note>();
		noteList = notesDB.getNotesByDate(context, time);
		// Each note changed since the last sync becomes a ("note", id) pair.
		for(Note n : noteList) {
			items.add(new String[]{CMD_NOTE,n.getID()});
		}
		// Deleted records sent are cleared and the sync time moved forward only when the server
		// reports status 1; after any failure the same records are picked up again next time.
		if (syncNotes(postParameters, items, initial, customerKey) == 1) {
			notesDeletedDB.removeRecordsBeforeDate(currenttime);
			lastNotesSyncTime.setLastSync(currenttime);
			Log.i(TAG, "Synced Notes Success");
			syncStatus.setText(context.getString(R.string.notes_sync_msg_2));
		} else {
			Log.i(TAG, "Synced Notes FAILURE!!!");
		}
	}
	
	/**
	 * Returns the server's status, or 0 when the reply is empty, has no status, cannot be parsed,
	 * or the host is unknown. The caller's map is filled in place.
	 */
	public int syncNotes(HashMap<String,String> postParameters, ArrayList<String[]> items, boolean initial, String customerKey) {
		postParameters.put("cmd",API_NOTES);
		postParameters.put("clid",clientID);
		postParameters.put("ck",customerKey);
		postParameters.put("subcmd","sync");
        postParameters.put("v","2");
		// The "initial" key is added only when true; otherwise it is absent rather than "false".
		if (initial) 
			postParameters.put("initial","true");
		Log.i(TAG, "syncNotess base url: " + baseUrl);
		Log.i(TAG, "syncNotes parameters:");
		Set<String> keys = postParameters.keySet();
		for(String key : keys) {
			Log.i(TAG, " " + key + " = " + postParameters.get(key));
		}
		for(String[] item : items) {
			Log.i(TAG, " " + item[0] + " = " + item[1]);
		}
		int result = 0;
		Log.i(TAG, "syncNotes URL: " + baseUrl);
		String notesJSON;
		try {
			ArrayList<String[]> pairs = new ArrayList<String[]>();
			// A list of pairs is used rather than the map because the same key ("note" or
			// "unnote") repeats once per item. The fixed parameters come first in HashMap order,
			// followed by the items in list order.
			for(String key : keys) pairs.add(new String[]{key, postParameters.get(key)});
			pairs.addAll(items);
			notesJSON = HttpConnectivity.httpPost(baseUrl, pairs);
			Log.i(TAG, "syncNotes JSON: " + notesJSON);
			// An empty reply leaves result at 0, so the caller keeps the old sync time.
			if (!notesJSON.equals("")) {
				JSONObject response = new JSONObject(notesJSON);
				if (response.has("status"))
					result = response.getInt("status");
				if(result == 1) {
					// Removals are applied before additions and updates, and only when the status
					// is 1 and notes_sync is present and not null.
					if(response.has("notes_sync") && !response.isNull("notes_sync")) {
						JSONObject sync = response.getJSONObject("notes_sync");
						this.unnotes(sync);
						this.notes(sync);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse error can occur after some server notes have already been applied. Resetting
			// to 0 still stops the caller from advancing the sync time.
			result = 0;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * The "note" field may be a single object or an array, so it is normalised into an array. Any
	 * other type leaves the array empty and nothing is removed. A note that fails to parse is
	 * logged and skipped, not treated as fatal.
	 */
	private void unnotes(JSONObject sync) throws JSONException {
		if(sync.has("unnotes")) {
			JSONObject unNote = sync.getJSONObject("unnotes");
			JSONArray unNotes = new JSONArray();
			Object noteObj = unNote.get("note");
			if(noteObj instanceof JSONObject) {
				JSONObject obj = (JSONObject)noteObj;
				unNotes.put(obj);
			}
			else if(noteObj instanceof JSONArray) {
				unNotes = (JSONArray)noteObj;
			}
			JSONTokener tok = new JSONTokener(unNote.toString());
			for(int i=0; i<unNotes.length(); i++) {
				JSONObject obj = unNotes.getJSONObject(i);
				Note serverNote = null;
				try {
					serverNote = Note.toNote(obj);
				} catch (ParseException e1) {
					Log.i(TAG, "Notes: " + e1.getMessage());
				}
				if(serverNote != null) {
					notesDB.removeServerNote(serverNote);
				}
			}
		}
	}
	/**
	 * Uses the same single-object-or-array normalisation as unnotes. A server note is added when
	 * the local database does not hold it, and otherwise updated. "type" is read before parsing,
	 * so a note without it throws JSONException; that stops the remaining notes and makes
	 * syncNotes return 0.
	 */
	private void notes(JSONObject sync) throws JSONException {
		if(sync.has("notes")) {
			JSONObject note = sync.getJSONObject("notes");
			JSONArray notes = new JSONArray();
			Object noteObj = note.get("note");
			if(noteObj instanceof JSONObject) {
				JSONObject obj = (JSONObject)noteObj;
				notes.put(obj);
			}
			else if(noteObj instanceof JSONArray) {
				notes = (JSONArray)noteObj;
			}
			for(int i=0; i<notes.length(); i++) {
				JSONObject obj = notes.getJSONObject(i);
				final String type = obj.getString("type");
				Note serverNote = null;
				try {
					serverNote = Note.toNote(obj);
				} catch (ParseException e1) {
					Log.i(TAG, "Error with server note: " + e1.getMessage());
				}
				if(serverNote != null) {
					if (!notesDB.containsNote(serverNote)) {
						notesDB.addNote(serverNote, true);
						// Only for these three types, the title of a newly added note is set from
						// its citation code, using the note's code and database id after addNote.
						if (type.equals("MLU") || type.equals("MLC") || type.equals("MLS")) {
							notesDB.updateNoteTitleForCitation(serverNote.getCode(), serverNote.getDBID());
						}
					} else {
						notesDB.updateServerNote(serverNote);
					}
				}
			}
		}
	}
	

	/**
	 * The next getSyncNotes then builds a fresh instance, which re-reads the base URL, the device
	 * id and the database handles.
	 */
	public static void resetInstance() {
        SyncNotes.instance = null;
	}
}
