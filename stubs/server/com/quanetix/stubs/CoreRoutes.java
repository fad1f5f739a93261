/*
 * Stub content server: the core area's routes (home, drawer, preview and purchases). Pages are
 * built from the request and the data in stubs/data/core (CoreData); the sample accounts are the
 * sync area's (stubs/data/sync). Requests the real server refuses (unknown customer key or inventory id) are
 * refused.
 */
package com.quanetix.stubs;

import com.quanetix.stubs.StubServer.Reply;
import com.quanetix.stubs.StubServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;

class CoreRoutes {
	static void install(StubServer server) {
		try {
			CoreData.build(server.data);
		} catch (Exception e) {
			throw new IllegalStateException("stubs/data/core: " + e, e);
		}
		server.route("/support/android", r -> Reply.html(page(CoreData.pages.getJSONObject("support"), "")));
		server.route("/apis/about_unbound", r -> Reply.html(page(CoreData.pages.getJSONObject("about"),
				"<p>" + esc(appId(r.param("appIdStr"))) + "</p>")));
		server.route("/apis/app_feedback", CoreRoutes::feedback);
		server.route("/apis/mobile", r -> mobile(server, r));
		server.route("/messages/transmissions", r -> transmissions(server, r));
		server.route("/apis/iap", r -> iap(server, r));
		server.route("/apis/preview", CoreRoutes::preview);
		server.route("/apis/catalog", r -> catalog(server, r));
		server.route("/apis/decks", r -> decks(server, r));
		server.route("/apis/poemoftheday", r -> poem(server, r));
	}

	// ---- helpers -------------------------------------------------------------------------------

	/** Whether ck is the customer key of an active sample account. */
	static boolean knownKey(StubServer server, String ck) {
		SampleData.Account a = server.data.account(ck);
		return a != null && "active".equals(a.status);
	}

	static Reply refused(String what) {
		return new Reply(403, "text/html; charset=utf-8",
				("<html><body><h1>Not allowed</h1><p>" + esc(what) + "</p></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	static JSONObject app(String ivid) throws Exception {
		JSONObject apps = CoreData.store.getJSONObject("apps");
		return apps.has(ivid) ? apps.getJSONObject(ivid) : null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** "<creatorId>_<platform>_<version>" as readable text, or "" if it isn't one. */
	static String appId(String appIdStr) throws Exception {
		String[] f = appIdStr.split("_");
		return f.length == 3 ? "App " + f[0] + ", " + f[1] + ", version " + f[2] : "";
	}

	static String page(JSONObject p, String extra) throws Exception {
		StringBuilder b = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"/><title>")
				.append(esc(p.getString("title"))).append("</title></head><body><h1>").append(esc(p.getString("title"))).append("</h1>");
		JSONArray lines = p.getJSONArray("lines");
		for (int i = 0; i < lines.length(); i++)
			b.append("<p>").append(esc(lines.getString(i))).append("</p>");
		if (p.has("email"))
			b.append("<p><a href=\"mailto:").append(p.getString("email")).append("\">").append(esc(p.getString("email"))).append("</a></p>");
		return b.append(extra).append("</body></html>").toString();
	}

	// ---- routes --------------------------------------------------------------------------------

	/** The feedback form (GET), and its thanks page (POST with a message). */
	static Reply feedback(Request r) throws Exception {
		String app = appId(r.param("appIdStr"));
		if (app.isEmpty())
			return Reply.status(400);
		if ("POST".equals(r.method)) {
			if (r.param("message").trim().isEmpty())
				return Reply.status(400);
			return Reply.html("<html><body><h1>Thank you</h1><p>Your feedback on " + esc(app) + " was received.</p></body></html>");
		}
		return Reply.html("<html><body><h1>Feedback</h1><p>" + esc(app) + "</p>"
				+ "<form method=\"post\"><input type=\"hidden\" name=\"appIdStr\" value=\"" + esc(r.param("appIdStr")) + "\"/>"
				+ "<input type=\"hidden\" name=\"akey\" value=\"" + esc(r.param("akey")) + "\"/>"
				+ "<textarea name=\"message\"></textarea><input type=\"submit\" value=\"Send\"/></form></body></html>");
	}

	/** Manage content: the titles of the account. */
	static Reply mobile(StubServer server, Request r) throws Exception {
		String ck = r.param("ck");
		if (!knownKey(server, ck))
			return refused("Unknown customer key.");
		StringBuilder b = new StringBuilder("<html><body><h1>Your titles</h1><ul>");
		for (SampleData.Title t : server.data.titlesOf(server.data.account(ck)))
			b.append("<li>").append(esc(t.name)).append(" (version ").append(t.version).append(")</li>");
		return Reply.html(b.append("</ul></body></html>").toString());
	}

	/** The tablet home's messages pane, in the asked language (else English). */
	static Reply transmissions(StubServer server, Request r) throws Exception {
		if (!knownKey(server, r.param("id")))
			return refused("Unknown customer key.");
		String lg = r.param("lg");
		JSONArray list = CoreData.messages.optJSONArray(lg);
		if (list == null)
			list = CoreData.messages.getJSONArray("en");
		StringBuilder b = new StringBuilder("<html><body>");
		for (int i = 0; i < list.length(); i++) {
			JSONObject m = list.getJSONObject(i);
			b.append("<div class=\"msg\"><h3>").append(esc(m.getString("title"))).append("</h3><small>")
					.append(esc(m.getString("date"))).append("</small><p>").append(esc(m.getString("text"))).append("</p></div>");
		}
		return Reply.html(b.append("</body></html>").toString());
	}

	/** The preview app's in-app actions envelope. */
	static Reply iap(StubServer server, Request r) throws Exception {
		JSONObject app = app(r.param("ivid"));
		if (app == null)
			return Reply.json(new JSONObject().put("status", "0").put("message", "Unknown inventory id."));
		String ck = r.param("ck");
		if (!ck.isEmpty() && !knownKey(server, ck))
			return Reply.json(new JSONObject().put("status", "0").put("message", "Unknown customer key."));
		JSONObject reply = new JSONObject();
		reply.put("status", "1");
		reply.put("preview_title", app.getString("preview_title"));
		reply.put("preview_url", server.baseUrl() + app.getString("preview_path"));
		JSONArray actions = new JSONArray();
		JSONArray list = app.getJSONArray("actions");
		for (int i = 0; i < list.length(); i++) {
			JSONObject a = new JSONObject(list.getJSONObject(i).toString());
			if (a.has("url") && !a.getString("url").startsWith("http"))
				a.put("url", server.baseUrl() + a.getString("url") + (a.getString("url").contains("?") ? "" : "?"));
			actions.put(a);
		}
		reply.put("actions", actions);
		return Reply.json(reply);
	}

	static Reply preview(Request r) throws Exception {
		JSONObject app = app(r.param("ivid"));
		if (app == null)
			return Reply.status(404);
		return Reply.html("<html><body><h1>" + esc(app.getString("preview_title")) + "</h1>"
				+ "<p>The preview shows the first pages of each title.</p></body></html>");
	}

	/** The catalogue: one buy button per store product, linking to ubbuy://productId. */
	static Reply catalog(StubServer server, Request r) throws Exception {
		JSONObject app = app(r.param("ivid"));
		if (app == null)
			return Reply.status(404);
		if (!r.param("ck").isEmpty() && !knownKey(server, r.param("ck")))
			return refused("Unknown customer key.");
		StringBuilder b = new StringBuilder("<html><body><h1>Catalogue</h1>");
		JSONArray list = app.getJSONArray("actions");
		for (int i = 0; i < list.length(); i++) {
			JSONObject a = list.getJSONObject(i);
			if (a.has("product_id"))
				b.append("<p><a href=\"ubbuy://").append(esc(a.getString("product_id"))).append("\">")
						.append(esc(a.getString("title"))).append("</a></p>");
		}
		return Reply.html(b.append("</body></html>").toString());
	}

	/** More flash-card decks (the deck row's page). */
	static Reply decks(StubServer server, Request r) throws Exception {
		if (!knownKey(server, r.param("ck")))
			return refused("Unknown customer key.");
		JSONArray decks = CoreData.pages.getJSONArray("decks");
		StringBuilder b = new StringBuilder("<html><body><h1>Flash card decks</h1><ul>");
		for (int i = 0; i < decks.length(); i++)
			b.append("<li>").append(esc(decks.getString(i))).append("</li>");
		return Reply.html(b.append("</ul></body></html>").toString());
	}

	/** The web row's page: one poem, chosen by the day of the year. */
	static Reply poem(StubServer server, Request r) throws Exception {
		if (!knownKey(server, r.param("ck")))
			return refused("Unknown customer key.");
		JSONArray poems = CoreData.pages.getJSONArray("poems");
		String day = r.param("day");
		int n = day.isEmpty() ? LocalDate.now().getDayOfYear() : Integer.parseInt(day);
		JSONObject p = poems.getJSONObject(n % poems.length());
		return Reply.html("<html><body><h1>" + esc(p.getString("title")) + "</h1><p>"
				+ esc(p.getString("text")).replace(" / ", "<br/>") + "</p></body></html>");
	}
}
