/*
 * Stub content server: favorites (with tags) and notes sync, POST <base>apis with cmd=favapi or
 * cmd=notesapi. Each customer key's favorites and notes are kept in memory; a request's
 * unfav/unnote and fav/note fields (repeated, one per item) are applied in that order and the
 * reply lists all the key holds and all it had removed.
 */
package com.quanetix.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

class SavablesRoutes {

	/** What the server holds for one customer key. */
	static class Account {
		/** item key ("FTD-101-5", "MLU-364-123", "MLS-364-...") -> favorite */
		final Map<String, JSONObject> favorites = new LinkedHashMap<>();
		/** item key -> unfavorite, for items removed and not favored again */
		final Map<String, JSONObject> unfavorites = new LinkedHashMap<>();
		/** note place ("catcode^code^startLocation^length") -> note */
		final Map<String, JSONObject> notes = new LinkedHashMap<>();
		final Map<String, JSONObject> unnotes = new LinkedHashMap<>();
	}

	static void install(StubServer server) {
		try {
			addResources(server.data);
		} catch (Exception e) {
			throw new IllegalStateException("stubs/data/savables", e);
		}
		Map<String, Account> accounts = new LinkedHashMap<>();
		server.route("/apis", request -> {
			if (!request.path.equals("/apis") && !request.path.equals("/apis/"))
				return StubServer.Reply.status(404);
			String cmd = request.param("cmd");
			if (!cmd.equals("favapi") && !cmd.equals("notesapi"))
				return StubServer.Reply.status(404);
			String ck = request.param("ck");
			if (!knownKey(server, ck) || !request.param("subcmd").equals("sync"))
				return StubServer.Reply.json(new JSONObject().put("status", 0));
			Account account;
			synchronized (accounts) {
				account = accounts.computeIfAbsent(ck.trim().toLowerCase(), k -> new Account());
			}
			synchronized (account) {
				return StubServer.Reply.json(cmd.equals("favapi") ? favorites(server, account, request) : notes(account, request));
			}
		});
	}

	/** The notes resources of stubs/data/savables/resources.properties, for the sample account. */
	static void addResources(SampleData data) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(data.dir, "savables/resources.properties"))) {
			p.load(in);
		}
		for (String type : new String[]{"NTS", "MBN"}) {
			SampleData.Resource r = new SampleData.Resource();
			r.id = Integer.parseInt(p.getProperty(type + ".id"));
			r.type = type;
			r.extra = p.getProperty(type + ".extra");
			r.blob = new byte[0];
			data.resources.add(r);
		}
	}

	/** Only the server's accounts (stubs/data/sync/accounts.json, or registered) sync. */
	static boolean knownKey(StubServer server, String ck) {
		return server.data.account(ck) != null;
	}

	// ------------------------------ favorites ------------------------------

	/**
	 * Tumbler: TYPE-catCode-key|yyyy-MM-dd HH:mm:ss|title|tag,tag (the title may hold "|", so the
	 * date is the second field and the tags the last).
	 */
	static JSONObject favorites(StubServer server, Account account, StubServer.Request request) throws Exception {
		for (String tumbler : request.params("unfav")) {
			String[] f = split(tumbler.replace('^', '&'));
			if (f == null)
				continue;
			account.favorites.remove(f[0]);
			account.unfavorites.put(f[0], unfavorite(f[0]));
		}
		for (String tumbler : request.params("fav")) {
			String[] f = split(tumbler);
			if (f == null)
				continue;
			JSONObject fav = favorite(server, f);
			if (fav == null)
				continue;
			account.unfavorites.remove(f[0]);
			account.favorites.put(f[0], fav);
		}
		JSONObject sync = new JSONObject();
		sync.put("unfavorites", new JSONObject().put("favorite", new JSONArray(account.unfavorites.values())));
		sync.put("favorites", new JSONObject().put("favorite", new JSONArray(account.favorites.values())));
		return new JSONObject().put("status", 1).put("favorites_sync", sync);
	}

	/** [key, date, title, tags] or null if the tumbler is malformed. */
	static String[] split(String tumbler) {
		int first = tumbler.indexOf('|');
		int last = tumbler.lastIndexOf('|');
		if (first < 0 || last == first)
			return null;
		int second = tumbler.indexOf('|', first + 1);
		String key = tumbler.substring(0, first);
		if (key.split("-", 3).length < 3)
			return null;
		return new String[]{key, tumbler.substring(first + 1, second), tumbler.substring(second + 1, last), tumbler.substring(last + 1)};
	}

	static JSONObject unfavorite(String key) throws Exception {
		String[] k = key.split("-", 3);
		JSONObject o = new JSONObject().put("type", k[0]);
		if (k[0].equals("FTD"))
			o.put("code", Integer.parseInt(k[2])).put("catcode", Integer.parseInt(k[1]));
		else if (k[0].equals("MLU"))
			o.put("code", Integer.parseInt(k[2]));
		else
			o.put("id", key);
		return o;
	}

	static JSONObject favorite(StubServer server, String[] f) throws Exception {
		String[] k = f[0].split("-", 3);
		JSONObject o = new JSONObject().put("type", k[0]);
		if (k[0].equals("FTD")) {
			String catname = null;
			for (SampleData.Title t : server.data.titles)
				if (String.valueOf(t.code).equals(k[1]))
					catname = t.name;
			if (catname == null)
				return null;	// no such title
			o.put("code", Integer.parseInt(k[2])).put("title", f[2]).put("catname", catname).put("date", f[1]);
		} else if (k[0].equals("MLU")) {
			o.put("code", Integer.parseInt(k[2])).put("title", f[2]).put("date", f[1]);
		} else if (k[0].equals("MLS") || k[0].equals("MLC")) {
			o.put("querymobile", k[2]).put("title", f[2]).put("id", f[0]);
		} else {
			return null;
		}
		if (f[3].length() > 0)
			o.put("tags", new JSONObject().put("tag", new JSONArray(f[3].split(","))));
		return o;
	}

	// ------------------------------ notes ------------------------------

	/**
	 * Note id: TYPE^catcode^code^startLocation^length^color^text|yyyy-MM-dd HH:mm:ss. A note is
	 * known by its place (catcode, code, startLocation, length).
	 */
	static JSONObject notes(Account account, StubServer.Request request) throws Exception {
		if (!request.param("v").equals("2"))
			return new JSONObject().put("status", 0);
		for (String id : request.params("unnote")) {
			JSONObject n = note(id);
			if (n == null)
				continue;
			account.notes.remove(place(n));
			account.unnotes.put(place(n), n);
		}
		for (String id : request.params("note")) {
			JSONObject n = note(id);
			if (n == null)
				continue;
			account.unnotes.remove(place(n));
			account.notes.put(place(n), n);
		}
		JSONObject sync = new JSONObject();
		sync.put("unnotes", new JSONObject().put("note", new JSONArray(account.unnotes.values())));
		sync.put("notes", new JSONObject().put("note", new JSONArray(account.notes.values())));
		return new JSONObject().put("status", 1).put("notes_sync", sync);
	}

	static JSONObject note(String id) throws Exception {
		int bar = id.lastIndexOf('|');
		if (bar < 0)
			return null;
		String[] f = id.substring(0, bar).split("\\^", 7);
		if (f.length < 7)
			return null;
		return new JSONObject().put("type", f[0]).put("catcode", Integer.parseInt(f[1])).put("code", Integer.parseInt(f[2]))
				.put("startLocation", f[3]).put("length", Integer.parseInt(f[4])).put("highlightColor", f[5])
				.put("note", f[6]).put("date", id.substring(bar + 1));
	}

	static String place(JSONObject n) throws Exception {
		return n.getInt("catcode") + "^" + n.getInt("code") + "^" + n.getString("startLocation") + "^" + n.getInt("length");
	}
}
