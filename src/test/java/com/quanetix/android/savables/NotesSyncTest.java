/*
 * Checks SyncNotes against the stub server in both directions: notes added, edited and removed in
 * NotesDB reach the server on a sync, and notes another client posted or removed are applied
 * locally. held syncs as a client named other to read what the server keeps under notes or
 * unnotes. Each test signs in afresh and stores the key in the static KEY that held uses.
 */
package com.quanetix.android.savables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request SyncNotes builds for several changes, and what it takes back from the server. */
@RunWith(RobolectricTestRunner.class)
public class NotesSyncTest {
	private static String KEY;

	private static Note note(int code, String text, Note.Color color, String body) {
		// Every note is FTD in title 101, the fourth argument is the text's length, and the server
		// reports the text back as startLocation.
		return new Note(Note.Type.FTD, 101, code, text.length(), text, color, 0, body, "Topic " + code, "");
	}

	private static JSONArray held(String what) throws Exception {
		JSONObject sync = SavablesEnv.post("cmd", "notesapi", "ck", KEY, "clid", "other", "subcmd", "sync", "v", "2")
				.getJSONObject("notes_sync");
		return sync.getJSONObject(what).getJSONArray("note");
	}

	private static String texts(ArrayList<Note> notes) {
		StringBuilder sb = new StringBuilder();
		for (Note n : notes)
			sb.append(n.getNote()).append(';');
		return sb.toString();
	}

	@Test
	public void sendsEveryChangeAndTakesTheOtherDevicesNotes() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		KEY = SavablesEnv.signIn(c);
		NotesDB db = new NotesDB(c);
		Note a = note(5, "Aspirin lowers", Note.Color.pink, "first");
		Note b = note(5, "fever and pain", Note.Color.green, "second");
		Note d = note(6, "Dosage", Note.Color.yellow, "third");
		db.addNote(a);
		db.addNote(b);
		db.addNote(d);
		// Database ids are set on insert and grow with each note added.
		assertTrue(a.getDBID() > 0 && b.getDBID() > a.getDBID());
		SyncNotes sn = SyncNotes.getSyncNotes(c);
		sn.syncUnthreaded(new SyncStatus(), false, KEY);
		assertEquals("all three notes reached the server", 3, held("notes").length());

		b.setNote("second, edited");
		db.updateNote(b);
		db.removeNote(d);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The note value joins type, title, code, text, length, color and body with ^, then a UTC
		// time after |. Contraindications has 17 letters, matching the length field. unnote names
		// note a by its id string.
		SavablesEnv.post("cmd", "notesapi", "ck", KEY, "clid", "other", "subcmd", "sync", "v", "2",
				"note", "FTD^101^7^Contraindications^17^blue^from the tablet|" + f.format(new Date()),
				"unnote", a.getID(true));
		sn.syncUnthreaded(new SyncStatus(), false, KEY);

		JSONArray notes = held("notes");
		// b, edited, and the tablet's note remain: a was removed by the other client and d was
		// removed here.
		assertEquals(2, notes.length());
		assertEquals("second, edited", notes.getJSONObject(0).getString("note"));
		// Unnotes list a first, since it was posted before this sync, then d, which this sync
		// sent.
		assertEquals("Dosage", held("unnotes").getJSONObject(1).getString("startLocation"));
		// getNote returns the body, so the local notes read as their bodies.
		assertEquals("second, edited;from the tablet;", texts(db.getAllNotes(c, false)));
		assertNull("removed on the other device", db.getNoteById(c, a.getDBID()));
		assertEquals(Note.Color.blue, db.getNotesListByCode(c, 7).get(0).getColor());
	}

	@Test
	public void aNoteRemovedDuringASyncIsSentAfterIt() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		KEY = SavablesEnv.signIn(c);
		NotesDB db = new NotesDB(c);
		Note a = note(5, "Aspirin lowers", Note.Color.pink, "first");
		db.addNote(a);
		SyncNotes sn = SyncNotes.getSyncNotes(c);
		sn.syncUnthreaded(new SyncStatus(), false, KEY);
		// The removal lands during the second sync's request, and the third sync sends it.
		SavablesEnv.duringTheNextRequest(() -> db.removeNote(a));
		sn.syncUnthreaded(new SyncStatus(), false, KEY);
		sn.syncUnthreaded(new SyncStatus(), false, KEY);
		assertEquals("Aspirin lowers", held("unnotes").getJSONObject(0).getString("startLocation"));
	}
}
