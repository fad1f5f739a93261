/*
 * Checks SyncFavorites against the stub server in both directions: changes made in FavoritesDB are
 * sent on a sync, and changes another client of the account posted are applied locally. held reads
 * what the server keeps by syncing as a client named other. codes and local turn results into
 * sorted strings so that order does not matter. The tests call syncUnthreaded directly, and
 * SavablesEnv.drain runs the syncs that database changes start on their own, including any left at
 * tearDown.
 */
package com.quanetix.android.savables;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncStatus;
import com.quanetix.android.testing.Device;
import com.quanetix.stubs.StubServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request SyncFavorites builds for several changes, and what it takes back from the server. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesSyncTest {
	private String KEY;
	private Context c;

	/** A record as read (loaded), as the record screen favorites it. */
	private Record rec(int id) {
		// Ids from 1000 to 1999 belong to title 101 and others to 201: 1002 / 1000 = 1 gives 101,
		// and 2004 / 1000 = 2 gives 201.
		Record r = Record.createRecord(c, id + "-0-0", CategoriesDB.getCategoriesDB(c).getCategory(c, id / 1000 == 1 ? 101 : 201), null);
		// getTitle loads the record, as the record screen has done before a user can favorite it.
		r.getTitle(c);
		return r;
	}

	private static String codes(JSONArray favs) throws Exception {
		TreeSet<String> s = new TreeSet<String>();
		// Each entry becomes type plus code, such as FTD1001, and the TreeSet sorts them and folds
		// duplicates.
		for (int i = 0; i < favs.length(); i++)
			s.add(favs.getJSONObject(i).getString("type") + favs.getJSONObject(i).getInt("code"));
		return s.toString();
	}

	private JSONObject held() throws Exception {
		return SavablesEnv.post("cmd", "favapi", "ck", KEY, "clid", "other", "subcmd", "sync").getJSONObject("favorites_sync");
	}

	private String local() {
		TreeSet<Integer> s = new TreeSet<Integer>();
		for (Record r : new FavoritesDB(c).getAllRecords(c, null))
			s.add(r.getId());
		return s.toString();
	}

	@After
	public void tearDown() throws Exception {
		SavablesEnv.drain(c);
	}

	@Test
	public void sendsEveryChangeAndTakesTheOtherDevicesFavorites() throws Exception {
		c = RuntimeEnvironment.getApplication();
		KEY = SavablesEnv.install(c);
		// changes made while the server is refusing the syncs pile up
		StubServer.Route apis = Device.stub().routeAt("/apis");
		// Every /apis call now gets status 0, so none of the syncs below get the changes onto the
		// server and they stay pending.
		Device.stub().route("/apis", r -> StubServer.Reply.json(new JSONObject().put("status", 0)));
		FavoritesDB fdb = new FavoritesDB(c);
		fdb.addRecord(rec(1001));
		fdb.addRecord(rec(1002));
		fdb.addRecord(rec(1003));
		fdb.addTagsToDB(new String[]{"FTD", "101", "1001"}, new ArrayList<String>(Arrays.asList("cardio", "acute")));
		fdb.removeRecord(rec(1002));
		SavablesEnv.drain(c);	// the syncs the changes started
		SyncFavorites.getSyncFavorites(c).syncUnthreaded(new SyncStatus(), KEY, false);
		Device.stub().route("/apis", apis);
		// Nothing reached the server while the route refused.
		assertEquals("[]", codes(held().getJSONObject("favorites").getJSONArray("favorite")));

		SyncFavorites.getSyncFavorites(c).syncUnthreaded(new SyncStatus(), KEY, false);
		JSONObject held = held();
		// One sync sends the whole backlog: the two kept favorites, plus 1002 as an unfavorite,
		// which is not lost by having been added and then removed.
		assertEquals("[FTD1001, FTD1003]", codes(held.getJSONObject("favorites").getJSONArray("favorite")));
		assertEquals("[FTD1002]", codes(held.getJSONObject("unfavorites").getJSONArray("favorite")));
		JSONArray favs = held.getJSONObject("favorites").getJSONArray("favorite");
		// Server order is not assumed, so the entry for 1001 is picked by its code.
		JSONObject tagged = favs.getJSONObject(favs.getJSONObject(0).getInt("code") == 1001 ? 0 : 1);
		// The tags come back sorted even though they were added as cardio, then acute.
		assertEquals("[\"acute\",\"cardio\"]", tagged.getJSONObject("tags").getJSONArray("tag").toString());
		assertEquals("Cardiology Essentials", tagged.getString("catname"));

		// another device of the account removes one and adds a Palm-style record, tagged
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String now = f.format(new Date());
		// Each value joins the record key (type-title-id), a UTC time, the record's name and its
		// tags with |.
		SavablesEnv.post("cmd", "favapi", "ck", KEY, "clid", "other", "subcmd", "sync",
				"unfav", "FTD-101-1003|" + now + "|Atrial Fibrillation|",
				"fav", "FTD-201-2004|" + now + "|Other topic|reading");
		SyncFavorites.getSyncFavorites(c).syncUnthreaded(new SyncStatus(), KEY, false);
		// 1003 went on the other client and 2004 arrived from it, carrying its tag.
		assertEquals("[1001, 2004]", local());
		assertEquals(Arrays.asList("2004"), fdb.getRecsForTag("reading", new ArrayList<String>(Arrays.asList("FTD"))));
	}

	@Test
	public void aFavoriteRemovedDuringASyncIsSentAfterIt() throws Exception {
		c = RuntimeEnvironment.getApplication();
		KEY = SavablesEnv.install(c);
		FavoritesDB fdb = new FavoritesDB(c);
		fdb.addRecord(rec(1001));
		SavablesEnv.drain(c);
		// The removal runs while the sync's request is in flight, after that sync has gathered
		// what to send.
		SavablesEnv.duringTheNextRequest(() -> fdb.removeRecord(rec(1001)));
		SyncFavorites.getSyncFavorites(c).syncUnthreaded(new SyncStatus(), KEY, false);
		SavablesEnv.drain(c);	// the sync the removal started
		SyncFavorites.getSyncFavorites(c).syncUnthreaded(new SyncStatus(), KEY, false);
		// The removal made during the first sync is still sent by a later one.
		assertEquals("[FTD1001]", codes(held().getJSONObject("unfavorites").getJSONArray("favorite")));
	}
}
