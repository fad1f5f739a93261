/*
 * Stub content server: the sync area's routes — registration (register/gks), sign-in (login/ub,
 * apis/appinit, the apis/account-signin form, which MedlineRoutes' account-signin-api answers,
 * apis/jop), the profile (cogniq/profile), resources (cogniq/res), SQL-style titles (syncdb/list,
 * syncdb/get), Palm-style titles (cogniq/cat), keysum, account info, statistics
 * (cogniq/update/srs), push registration and cogniq/keep. Every reply is computed from the request
 * and SampleData; unknown, expired or revoked keys and unsubscribed titles are refused.
 */
package com.quanetix.stubs;

import com.quanetix.stubs.StubServer.Reply;
import com.quanetix.stubs.StubServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SyncRoutes {
	/** The registration key's padding text and IV (the client's protocol constants). */
	static final String KEY_PAD = "Northwind Health develops next-generation knowledge management systems for healthcare. The "
			+ "company's handheld and Web-based technology platform and information architecture services provide the infrastructure"
			+ " and tools to deploy advanced systems for acquiring, managing, and sharing knowledge.";
	static final String IV = "catinhat";

	static void install(StubServer server) {
		SampleData data = server.data;
		server.route("/register/gks", r -> register(data, r));
		server.route("/login/ub", r -> login(data, r));
		server.route("/cogniq/profile", r -> profile(data, r));
		server.route("/cogniq/res", r -> resources(data, r));
		server.route("/cogniq/cat", r -> palmFile(data, r));
		server.route("/cogniq/keep", r -> status(data.account(r.param("id")) != null));
		server.route("/cogniq/update/srs", r -> stats(data, r));
		server.route("/syncdb/list", r -> sqlList(data, r));
		server.route("/syncdb/get", r -> sqlFile(data, r));
		server.route("/apis/keysum", r -> {
			SampleData.Account a = active(data, r.param("ck"));
			return a == null ? Reply.status(403) : Reply.text(keysum(data, a));
		});
		server.route("/apis/accountinfo2", r -> accountInfo(data, r));
		server.route("/apis/pushreg", r -> {
			SampleData.Account a = data.account(r.param("ck"));
			if (a == null || r.param("token").isEmpty())
				return status(false);
			data.pushTokens.put(a.customerKey, r.param("token"));
			return status(true);
		});
		server.route("/apis/appinit", r -> appInit(server, r));
		server.route("/apis/account-signin", r -> Reply.html(signInForm(r.param("pid"))));
		server.route("/apis/jop", r -> Reply.json(new JSONObject().put("status", "0")
				.put("message", "Preview keys are not available for this app.")));
	}

	static Reply status(boolean ok) throws Exception {
		return Reply.json(new JSONObject().put("status", ok ? 1 : 0));
	}

	/** The account of a key whose subscription is in force, else null. */
	static SampleData.Account active(SampleData data, String key) {
		SampleData.Account a = data.account(key);
		return a != null && "active".equals(a.status) ? a : null;
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	static String md5(byte[] bytes) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** Changes whenever a subscribed title or a served resource changes version. */
	static String keysum(SampleData data, SampleData.Account a) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (SampleData.Title t : data.titlesOf(a))
			sb.append('t').append(t.code).append(':').append(t.version).append(';');
		for (SampleData.Resource r : data.resourcesOf(a))
			sb.append('r').append(r.id).append(':').append(r.version).append(';');
		return md5(sb.toString()).substring(0, 16);
	}

	// --- registration ---------------------------------------------------------------------------

	/** Blowfish-CBC (IV "catinhat") of text + NUL, zero-filled to 200 bytes, key iuid+ivid padded to 56. */
	static byte[] encryptReply(String iuid, String ivid, String text) throws Exception {
		String k = iuid + ivid;
		k = k.length() >= 56 ? k.substring(0, 56) : k + KEY_PAD.substring(0, 56 - k.length());
		byte[] plain = new byte[200];
		byte[] t = text.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, plain, 0, Math.min(t.length, 199));
		Cipher c = Cipher.getInstance("Blowfish/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k.getBytes(StandardCharsets.UTF_8), "Blowfish"),
				new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
		return c.doFinal(plain);
	}

	static Reply register(SampleData data, Request r) throws Exception {
		String iuid = r.param("iuid"), ivid = r.param("ivid"), email = r.param("email");
		List<Integer> titles = data.inventories.get(ivid);
		String text = "";
		if (titles != null && !iuid.isEmpty()) {
			String token = "r" + md5(iuid + "|" + ivid + "|" + email).substring(0, 10);
			String itid = r.param("itid");
			if (itid.isEmpty()) {
				text = token;
			}
			else if (itid.equals(token)) {
				String key = "q" + md5("ck|" + iuid + "|" + ivid + "|" + email).substring(0, 9);
				synchronized (data.accounts) {
					if (data.account(key) == null) {
						SampleData.Account a = new SampleData.Account();
						a.customerKey = key;
						a.email = email;
						a.username = (r.param("firstname") + " " + r.param("lastname")).trim();
						a.titles.addAll(titles);
						data.accounts.put(key, a);
					}
				}
				text = key;
			}
		}
		return Reply.bytes(encryptReply(iuid, ivid, text), "application/octet-stream");
	}

	static Reply login(SampleData data, Request r) throws Exception {
		String u = r.param("u"), p = r.param("p");
		synchronized (data.accounts) {
			for (SampleData.Account a : data.accounts.values())
				if (!u.isEmpty() && a.username.equalsIgnoreCase(u) && a.password.equals(p))
					return Reply.text("ok\n" + a.customerKey + "\n");
		}
		return Reply.text("Invalid username or password\n");
	}

	static Reply appInit(StubServer server, Request r) throws Exception {
		if (!server.data.bundles.contains(r.param("bid")))
			return Reply.json(new JSONObject().put("status", "0"));
		JSONArray actions = new JSONArray();
		actions.put(new JSONObject().put("title", "Sign In")
				.put("url", server.baseUrl() + "apis/account-signin?bid=" + r.param("bid")));
		return Reply.json(new JSONObject().put("status", "1").put("action", actions));
	}

	static String signInForm(String pid) throws Exception {
		return "<html><body><form method=\"post\" action=\"account-signin-api\">"
				+ "<input type=\"hidden\" name=\"pid\" value=\"" + pid.replaceAll("[^A-Za-z0-9_-]", "") + "\">"
				+ "<p>Email or user name <input name=\"email\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
				+ "<p><input type=\"submit\" value=\"Sign In\"></p></form></body></html>";
	}

	// --- profile and downloads ------------------------------------------------------------------

	static Reply profile(SampleData data, Request r) throws Exception {
		SampleData.Account a = data.account(r.param("id"));
		JSONObject o = new JSONObject();
		if (a == null)
			return Reply.json(o.put("status", 0).put("message", "Unknown customer key."));
		if ("expired".equals(a.status))
			return Reply.json(o.put("status", -1).put("message", "This subscription has expired."));
		if (!"active".equals(a.status))
			return Reply.json(o.put("status", 0).put("message", "This customer key is no longer valid."));
		JSONArray cats = new JSONArray(), journals = new JSONArray();
		for (SampleData.Title t : data.titlesOf(a))
			(t.journal ? journals : cats).put(new JSONObject().put("code", t.code).put("name", t.name).put("version", t.version)
					.put("resid", t.resid).put("kind", t.kind));
		o.put("status", 1).put("message", "").put("redirect_url", "").put("creator_id", r.param("cid"))
				.put("keysum", keysum(data, a)).put("pre_key_activate_url", "")
				.put("cats", cats).put("journals", journals);
		return Reply.json(o);
	}

	/** cogniq/res: the list; cogniq/res/<id>: one blob. */
	static Reply resources(SampleData data, Request r) throws Exception {
		SampleData.Account a = active(data, r.param("id"));
		String rest = r.path.substring("/cogniq/res".length());
		if (a == null)
			return rest.length() > 1 ? Reply.status(403) : Reply.json(new JSONObject().put("status", 0)
					.put("message", "Unknown or expired customer key."));
		List<SampleData.Resource> mine = data.resourcesOf(a);
		if (rest.length() > 1) {
			int id;
			try {
				id = Integer.parseInt(rest.substring(1));
			} catch (NumberFormatException e) {
				return Reply.status(404);
			}
			for (SampleData.Resource res : mine)
				if (res.id == id)
					return Reply.bytes(res.blob, "application/octet-stream");
			return Reply.status(403);
		}
		JSONArray list = new JSONArray();
		for (SampleData.Resource res : mine)
			list.put(new JSONObject().put("id", res.id).put("type", res.type).put("version", res.version)
					.put("extra", res.extra).put("size", res.blob.length).put("md5", md5(res.blob)));
		return Reply.json(new JSONObject().put("status", 1).put("res", list));
	}

	/** The SQLite file of an SQL-style title: its first file. */
	static String sqlFileName(SampleData.Title t) throws Exception {
		return t.files.isEmpty() ? null : t.files.keySet().iterator().next();
	}

	static Reply sqlList(SampleData data, Request r) throws Exception {
		SampleData.Account a = active(data, r.param("id"));
		if (a == null)
			return Reply.json(new JSONObject().put("status", 0).put("message", "Unknown or expired customer key."));
		JSONArray dbs = new JSONArray();
		for (SampleData.Title t : data.titlesOf(a)) {
			String name = sqlFileName(t);
			if (!"sql".equals(t.kind) || name == null)
				continue;
			byte[] b = t.files.get(name);
			dbs.put(new JSONObject().put("catcode", t.code).put("dbname", name).put("name", t.name)
					.put("version", t.version).put("size", b.length).put("md5", md5(b)));
		}
		return Reply.json(new JSONObject().put("status", 1).put("dbs", dbs));
	}

	static Reply sqlFile(SampleData data, Request r) throws Exception {
		SampleData.Account a = active(data, r.param("id"));
		if (a == null)
			return Reply.status(403);
		for (SampleData.Title t : data.titlesOf(a))
			if ("sql".equals(t.kind) && r.param("db").equals(sqlFileName(t)))
				return Reply.bytes(t.files.get(r.param("db")), "application/octet-stream");
		return Reply.status(403);
	}

	/** f=z: the record file (the title's file named z...), f=i: the code index (named i...). */
	static Reply palmFile(SampleData data, Request r) throws Exception {
		SampleData.Account a = active(data, r.param("id"));
		if (a == null)
			return Reply.status(403);
		int code;
		try {
			code = Integer.parseInt(r.param("code"));
		} catch (NumberFormatException e) {
			return Reply.status(404);
		}
		String f = r.param("f");
		for (SampleData.Title t : data.titlesOf(a))
			if (t.code == code && "palm".equals(t.kind)) {
				for (java.util.Map.Entry<String, byte[]> e : t.files.entrySet())
					if (!f.isEmpty() && e.getKey().startsWith(f))
						return Reply.bytes(e.getValue(), "application/octet-stream");
				return Reply.status(404);
			}
		return Reply.status(403);
	}

	static Reply accountInfo(SampleData data, Request r) throws Exception {
		SampleData.Account a = data.account(r.param("ck"));
		if (a == null)
			return Reply.json(new JSONObject().put("status", 0).put("message", "Unknown customer key."));
		return Reply.json(new JSONObject().put("status", 1).put("account_info",
				new JSONObject().put("email", a.email).put("username", a.username)));
	}

	static Reply stats(SampleData data, Request r) throws Exception {
		SampleData.Account a = data.account(r.param("id"));
		if (a == null)
			return Reply.text("ERROR unknown customer key");
		data.stats.add(a.customerKey + "|" + r.param("co"));
		return Reply.text("OK");
	}
}
