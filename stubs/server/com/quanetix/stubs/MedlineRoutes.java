/*
 * Stub content server: the MEDLINE service under <base>apis/ (search, citation pages, titles,
 * graphs, share/export, For You profile and feeds, journal-feeds, tips and account pages, and a
 * plain stand-in for the sign-in service). Every request needs a customer key of a sample account
 * (stubs/data/sync); an unknown key is refused.
 */
package com.quanetix.stubs;

import com.quanetix.stubs.StubServer.Reply;
import com.quanetix.stubs.StubServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MedlineRoutes {

	static void install(StubServer server) {
		server.route("/apis/modmapi", r -> search(server, r));
		server.route("/apis/ncapi/", r -> citationPage(server, r));
		server.route("/apis/capi/", r -> citationPage(server, r));
		server.route("/apis/tapi/", r -> title(server, r));
		server.route("/apis/pmidgvo/", r -> graph(server, r));
		server.route("/apis/ecittext", r -> ecittext(server, r));
		server.route("/apis/fulltext/", r -> fullText(server, r));
		server.route("/apis/foru-profile", r -> profile(server, r));
		server.route("/apis/foru", r -> feed(server, r));
		server.route("/apis/journal-feeds", r -> journalFeeds(server, r));
		for (String page : new String[]{"medl_searchtips", "citationkey", "graph-help", "foru-intro",
				"personal-data", "select-insts", "select-topics"})
			server.route("/apis/" + page, r -> page(server, r, page));
		server.route("/apis/medlsignin", r -> Reply.html(MedlineData.read(new File(md(server).pages, "medlsignin.html"))));
		server.route("/apis/account-signin-api", r -> signIn(server, r));
		server.route("/apis/js/jquery-1.11.0.min.js", r -> Reply.bytes(Files.readAllBytes(
				new File(server.data.dir.getParentFile().getParentFile(), "src/main/assets/jquery-1.11.0.min.js").toPath()),
				"application/javascript"));
	}

	private static MedlineData md(StubServer s) {
		return MedlineData.of(s.data);
	}

	/** A customer key of a sample account (stubs/data/sync) that is not revoked. */
	private static boolean known(StubServer s, String ck) {
		SampleData.Account a = s.data.account(ck);
		return a != null && !"revoked".equals(a.status);
	}

	private static Reply refused() {
		return new Reply(403, "text/plain; charset=utf-8", "Unknown customer key".getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> params(Request r) {
		Map<String, String> p = new HashMap<>();
		for (String k : r.params.keySet()) p.put(k, r.param(k));
		return p;
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static int intParam(Request r, String name, int def) {
		try {
			return Integer.parseInt(r.param(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The pmid that ends the path: /apis/ncapi/<pmid>, /apis/pmidgvo/<pmid>.svg */
	private static MedlineData.Cit cit(StubServer s, String path) {
		String last = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.(svg|pdf)$", "");
		try {
			return md(s).citations.get(Integer.parseInt(last));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---- search ----

	private static Reply search(StubServer s, Request r) throws Exception {
		int start = intParam(r, "start", 0), max = intParam(r, "maxAmount", 30);
		MedlineData.Result res;
		if (!known(s, r.param("ck"))) {
			res = new MedlineData.Result();
			res.header = r.param("keywords").isEmpty() ? r.param("subject") : r.param("keywords");
			res.error = "Your customer key is not valid.";
		} else {
			res = md(s).search(params(r));
		}
		JSONObject results = page(md(s), res.results, start, max, true);
		results.put("SEARCH", enc(res.header));
		if (res.suggestion != null) {
			JSONObject sp = new JSONObject();
			sp.put("MESSAGE", "Did you mean " + res.suggestion);
			sp.put("SEARCH", res.suggestion);
			results.put("SPELLING", sp);
		}
		if (res.error != null) results.put("ERROR", new JSONObject().put("TEXT", res.error));
		return Reply.json(new JSONObject().put("RESULTS", results));
	}

	/** One page of citations, in the search (RESULTS) or feed (foru-citations) form. */
	private static JSONObject page(MedlineData md, List<MedlineData.Cit> all, int start, int max, boolean searchForm) throws Exception {
		JSONArray rows = new JSONArray();
		for (int i = Math.max(start, 0); i < all.size() && i < start + max; i++) rows.put(md.row(all.get(i)));
		JSONObject o = new JSONObject();
		JSONObject medcit = new JSONObject().put("MEDCIT", rows);
		if (searchForm) {
			o.put("START", start);
			o.put("RETURNED", rows.length());
			o.put("COUNT", all.size());
			o.put("ROWS", medcit);
		} else {
			o.put("metadata", new JSONObject().put("start", start).put("returned", rows.length()).put("count", all.size()));
			o.put("citation-list", medcit);
		}
		return o;
	}

	// ---- citation page, title, graph ----

	private static Reply citationPage(StubServer s, Request r) throws Exception {
		if (!known(s, r.param("ck"))) return refused();
		MedlineData.Cit c = cit(s, r.path);
		if (c == null) return Reply.status(404);
		String base = s.baseUrl() + "apis/";
		StringBuilder h = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>")
				.append(esc(c.title)).append("</title></head><body>\n<h3 id=\"title\">").append(esc(c.title)).append("</h3>\n")
				.append("<p class=\"authors\">").append(esc(c.authors)).append("</p>\n<p><i>").append(esc(c.source))
				.append("</i> PMID: ").append(c.pmid).append("</p>\n<div id=\"abstract\">").append(esc(c.abstractText)).append("</div>\n");
		String firstAuthor = c.authors.split(" ")[0];
		h.append("<p><a href=\"searchdb://?keywords=").append(enc(firstAuthor)).append("&st=M\">More by ").append(esc(firstAuthor)).append("</a>");
		h.append(" | <a href=\"viewdb://grapherence?id=").append(c.pmid).append("\">Graph</a>");
		if (c.pdf == 1) h.append(" | <a href=\"").append(base).append("fulltext/").append(c.pmid).append(".pdf\">Full text (PDF)</a>");
		h.append("</p>\n<h4>Related articles</h4>\n<ul>\n");
		for (int pmid : c.related) {
			MedlineData.Cit rc = md(s).citations.get(pmid);
			if (rc != null) h.append("<li><a href=\"searchdb://medline?id=").append(pmid).append("\">").append(esc(rc.title)).append("</a></li>\n");
		}
		return Reply.html(h.append("</ul>\n</body></html>\n").toString());
	}

	private static Reply title(StubServer s, Request r) throws Exception {
		if (!known(s, r.param("ck"))) return refused();
		MedlineData.Cit c = cit(s, r.path);
		return c == null ? Reply.status(404) : Reply.json(new JSONObject().put("TITLE", c.title));
	}

	/** The citation and its related citations: around it (proximity) or along the years (t=d). */
	private static Reply graph(StubServer s, Request r) throws Exception {
		if (!known(s, r.param("ck"))) return refused();
		MedlineData.Cit c = cit(s, r.path);
		if (c == null) return Reply.status(404);
		boolean timeline = "d".equals(r.param("t"));
		List<MedlineData.Cit> nodes = new ArrayList<>();
		nodes.add(c);
		for (int pmid : c.related)
			if (md(s).citations.containsKey(pmid)) nodes.add(md(s).citations.get(pmid));
		if (timeline) nodes.sort((x, y) -> x.date.compareTo(y.date));
		String base = s.baseUrl() + "apis/capi/";
		StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"600\" height=\"400\">\n");
		for (int i = 0; i < nodes.size(); i++) {
			MedlineData.Cit n = nodes.get(i);
			double x, y;
			if (timeline) {
				x = 50 + 500.0 * i / Math.max(1, nodes.size() - 1);
				y = 200;
			} else if (n == c) {
				x = 300;
				y = 200;
			} else {
				double a = 2 * Math.PI * (i - 1) / (nodes.size() - 1);
				x = 300 + 150 * Math.cos(a);
				y = 200 + 150 * Math.sin(a);
			}
			if (!timeline && n != c) svg.append(String.format("<line x1=\"300\" y1=\"200\" x2=\"%.0f\" y2=\"%.0f\" stroke=\"gray\"/>\n", x, y));
			svg.append(String.format("<a xlink:href=\"%s%d\"><circle cx=\"%.0f\" cy=\"%.0f\" r=\"%d\" fill=\"%s\"/>", base, n.pmid, x, y,
					n == c ? 16 : 10, md(s).journals.get(n.journal).color));
			svg.append(String.format("<text x=\"%.0f\" y=\"%.0f\" font-size=\"10\">%s</text></a>\n", x - 20, y + 28,
					timeline ? n.date.substring(0, 4) : "" + n.pmid));
		}
		return Reply.bytes(svg.append("</svg>\n").toString().getBytes(StandardCharsets.UTF_8), "image/svg+xml");
	}

	// ---- share and export ----

	private static Reply ecittext(StubServer s, Request r) throws Exception {
		if (!known(s, r.param("ck"))) return refused();
		MedlineData.Cit c;
		try {
			c = md(s).citations.get(Integer.parseInt(r.param("pmid")));
		} catch (NumberFormatException e) {
			c = null;
		}
		if (c == null) return Reply.status(404);
		String link = s.baseUrl() + "apis/capi/" + c.pmid;
		String format = r.param("format");
		if (format.isEmpty()) {
			if ("html".equals(r.param("mode")))
				return Reply.html("<b>" + esc(c.title) + "</b><br>" + esc(c.authors) + "<br><i>" + esc(c.source) + "</i><br>PMID: "
						+ c.pmid + "<br><a href=\"" + link + "\">" + link + "</a>");
			return Reply.text(c.title + "\n" + c.authors + "\n" + c.source + "\nPMID: " + c.pmid + "\n" + link);
		}
		switch (format) {
			case "Abstract":
				return Reply.text(c.title + "\n\n" + c.authors + "\n" + c.source + "\n\n" + c.abstractText + "\n\nPMID: " + c.pmid + "\n");
			case "MEDLINE": {
				StringBuilder m = new StringBuilder("PMID- " + c.pmid + "\nTI  - " + c.title + "\n");
				for (String au : c.authors.split(", ")) m.append("AU  - ").append(au).append("\n");
				m.append("LA  - ").append(c.language).append("\n");
				for (String pt : c.pubtypes) m.append("PT  - ").append(pt).append("\n");
				m.append("DP  - ").append(c.date.replace('-', ' ')).append("\nTA  - ").append(md(s).journals.get(c.journal).name)
						.append("\nSO  - ").append(c.source).append("\nAB  - ").append(c.abstractText).append("\n");
				return Reply.text(m.toString());
			}
			case "XML":
				return Reply.bytes(("<?xml version=\"1.0\"?>\n<PubmedArticle><PMID>" + c.pmid + "</PMID><ArticleTitle>" + esc(c.title)
						+ "</ArticleTitle><AuthorList>" + esc(c.authors) + "</AuthorList><Journal>" + esc(c.source)
						+ "</Journal><Abstract>" + esc(c.abstractText) + "</Abstract></PubmedArticle>\n").getBytes(StandardCharsets.UTF_8),
						"application/xml");
			case "ASN1":
				return Reply.text("Pubmed-entry ::= {\n  pmid " + c.pmid + ",\n  medent {\n    cit {\n      title { name \""
						+ c.title + "\" },\n      authors { names std { \"" + c.authors.replace(", ", "\", \"") + "\" } },\n      from journal { title { iso-jta \""
						+ md(s).journals.get(c.journal).name + "\" } }\n    },\n    abstract \"" + c.abstractText + "\"\n  }\n}\n");
			case "PDF":
				return c.pdf == 1 ? Reply.bytes(pdf(c.title + " (PMID " + c.pmid + ")"), "application/pdf") : Reply.status(404);
			default:
				return Reply.status(400);
		}
	}

	private static Reply fullText(StubServer s, Request r) {
		MedlineData.Cit c = cit(s, r.path);
		return c == null || c.pdf != 1 ? Reply.status(404) : Reply.bytes(pdf(c.title), "application/pdf");
	}

	/** A one-page PDF showing one line of text. */
	static byte[] pdf(String text) {
		String t = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
		String content = "BT /F1 12 Tf 40 760 Td (" + t + ") Tj ET";
		String[] objs = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets) sb.append(String.format("%010d 00000 n \n", off));
		sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	// ---- For You ----

	private static Reply profile(StubServer s, Request r) throws Exception {
		String ck = r.param("ck");
		if (!known(s, ck)) return refused();
		MedlineData md = md(s);
		MedlineData.Account a = md.account(ck);
		if ("update-profile".equals(r.param("subcmd"))) {
			if (!"has-seen-foru-intro".equals(r.param("setting-name"))) return Reply.status(400);
			synchronized (md) {
				a.seenIntro = "true".equals(r.param("setting-value"));
			}
			return Reply.json(new JSONObject().put("status", 1));
		}
		JSONArray feeds = new JSONArray();
		boolean updated = false;
		synchronized (md) {
			for (MedlineData.Feed f : md.feeds(a)) {
				int count = md.updatedCount(a, f);
				updated |= f.type == 3 && count > 0;
				JSONObject o = new JSONObject().put("id", f.id).put("type", f.type).put("name", f.name)
						.put("description", f.description).put("updatedcount", count)
						.put("last_retrieved", a.lastRetrieved.getOrDefault(f.id, ""));
				if (f.journal != null) {
					MedlineData.Journal j = md.journals.get(f.journal);
					o.put("jrnlcode", j.code).put("jrnlcolor", j.color).put("jrnltextcolor", j.textColor);
				}
				feeds.put(o);
			}
		}
		return Reply.json(new JSONObject().put("has-seen-foru-intro", a.seenIntro ? 1 : 0)
				.put("timeline-updated", updated ? 1 : 0).put("feeds", feeds));
	}

	/**
	 * The For You feed (all journal and saved-search feeds together, start/count), or with fid and
	 * subcmd=get-feed one feed (start/count or start/maxAmount). Reading a feed marks it read.
	 */
	private static Reply feed(StubServer s, Request r) throws Exception {
		String ck = r.param("ck");
		if (!known(s, ck)) return refused();
		MedlineData md = md(s);
		MedlineData.Account a = md.account(ck);
		int start = intParam(r, "start", 0);
		int max = intParam(r, "count", intParam(r, "maxAmount", 30));
		List<MedlineData.Cit> all;
		synchronized (md) {
			if (!r.param("fid").isEmpty()) {
				if (!"get-feed".equals(r.param("subcmd"))) return Reply.status(400);
				MedlineData.Feed f = md.feed(a, intParam(r, "fid", -1));
				if (f == null) return Reply.status(404);
				all = md.feedCitations(f);
				a.lastRetrieved.put(f.id, java.time.LocalDate.now().toString());
			} else {
				Set<MedlineData.Cit> set = new LinkedHashSet<>();
				for (MedlineData.Feed f : md.feeds(a)) set.addAll(md.feedCitations(f));
				all = MedlineData.newestFirst(new ArrayList<>(set));
			}
		}
		return Reply.json(new JSONObject().put("foru-citations", page(md, all, start, max, false)));
	}

	/** The page to follow or drop journals; a toggle=<code> link changes the account's journals. */
	private static Reply journalFeeds(StubServer s, Request r) throws Exception {
		String ck = r.param("ck");
		if (!known(s, ck)) return refused();
		MedlineData md = md(s);
		MedlineData.Account a = md.account(ck);
		StringBuilder h = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Journals</title></head><body>\n<h3>Your journals</h3>\n<ul>\n");
		synchronized (md) {
			String toggle = r.param("toggle");
			if (md.journals.containsKey(toggle) && !a.journals.remove(toggle)) a.journals.add(toggle);
			for (MedlineData.Journal j : md.journals.values()) {
				boolean on = a.journals.contains(j.code);
				h.append("<li>").append(esc(j.name)).append(on ? " (following) " : " ").append("<a href=\"journal-feeds?ck=")
						.append(enc(ck)).append("&pl=").append(enc(r.param("pl"))).append("&toggle=").append(j.code).append("\">")
						.append(on ? "Remove" : "Add").append("</a></li>\n");
			}
		}
		return Reply.html(h.append("</ul>\n</body></html>\n").toString());
	}

	// ---- pages ----

	/** Tips and account pages; the account pages and foru-intro need a customer key. */
	private static Reply page(StubServer s, Request r, String name) throws Exception {
		boolean needsKey = !name.equals("medl_searchtips") && !name.equals("citationkey") && !name.equals("graph-help");
		if (needsKey && !known(s, r.param("ck"))) return refused();
		return Reply.html(MedlineData.read(new File(md(s).pages, name + ".html")).replace("{ck}", esc(r.param("ck"))));
	}

	/**
	 * The stand-in sign-in service: the email (or user name) and password of a sample account give
	 * {"status":1,"customer_key":"K"}, anything else {"status":0,"message":"…"}, inside a page the
	 * app reads (it loads jQuery, as the app's form reader needs).
	 */
	private static Reply signIn(StubServer s, Request r) throws Exception {
		JSONObject reply = new JSONObject().put("status", 0).put("message", "The email or password is not correct.");
		String email = r.param("email").trim();
		synchronized (s.data.accounts) {
			for (SampleData.Account a : s.data.accounts.values())
				if (!email.isEmpty() && (email.equalsIgnoreCase(a.email) || email.equalsIgnoreCase(a.username))
						&& r.param("password").equals(a.password) && !"revoked".equals(a.status)) {
					reply = new JSONObject().put("status", 1).put("customer_key", a.customerKey);
					break;
				}
		}
		return Reply.html("<html><head><script src=\"js/jquery-1.11.0.min.js\"></script></head><body>"
				+ "<form action=\"account-signin-api\"></form><pre>" + reply.toString().replace("&", "&amp;").replace("<", "&lt;")
				+ "</pre></body></html>");
	}
}
