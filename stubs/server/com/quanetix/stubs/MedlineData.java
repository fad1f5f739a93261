/*
 * Stub content server: the MEDLINE sample, built at start from stubs/data/medline (citations.json,
 * feeds.json, pages/*.html). It searches the sample citations as the app's modmapi search asks,
 * and keeps each account's For You state (journals followed, intro seen, feeds read).
 */
package com.quanetix.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class MedlineData {

	/** One sample citation (a row of citations.json). */
	static class Cit {
		int pmid;
		String title, authors, journal, source, date, abstractText, language;
		boolean humans;
		int fulltext, free, pdf;
		List<String> pubtypes = new ArrayList<>(), categories = new ArrayList<>();
		List<Integer> related = new ArrayList<>();
		Set<String> titleWords, allWords;
	}

	static class Journal {
		String code, name, color, textColor;
		boolean nursing;
	}

	/** A For You feed: a journal (type 3) or a saved search (type 6). */
	static class Feed {
		int id, type;
		String name, description, journal;
	}

	/** What the server remembers per customer key. */
	static class Account {
		boolean seenIntro;
		final Set<String> journals = new LinkedHashSet<>();
		final Map<Integer, String> lastRetrieved = new HashMap<>();
	}

	private static final Map<SampleData, MedlineData> built = Collections.synchronizedMap(new IdentityHashMap<>());

	final Map<Integer, Cit> citations = new LinkedHashMap<>();
	final Map<String, Journal> journals = new LinkedHashMap<>();
	final List<Feed> savedSearches = new ArrayList<>();
	final Set<String> vocabulary = new TreeSet<>();
	final File pages;
	private final JSONObject feedsSource;
	private final Map<String, Account> accounts = new HashMap<>();

	static void build(SampleData data) throws Exception {
		MedlineData md = new MedlineData(new File(data.dir, "medline"));
		built.put(data, md);
		// The home rows of For You (FRU) and the journals list (JNL); their extras are the names the
		// home list shows. (The search row, MLC, is a core home row.)
		JSONObject res = md.feedsSource.getJSONObject("resources");
		for (String type : new String[]{"FRU", "JNL"}) {
			JSONObject o = res.getJSONObject(type);
			SampleData.Resource r = new SampleData.Resource();
			r.id = o.getInt("id");
			r.type = type;
			r.extra = o.getString("extra");
			r.blob = new byte[0];
			data.resources.add(r);
		}
	}

	static MedlineData of(SampleData data) {
		return built.get(data);
	}

	MedlineData(File dir) throws Exception {
		pages = new File(dir, "pages");
		JSONObject src = new JSONObject(read(new File(dir, "citations.json")));
		JSONArray ja = src.getJSONArray("journals");
		for (int i = 0; i < ja.length(); i++) {
			JSONObject o = ja.getJSONObject(i);
			Journal j = new Journal();
			j.code = o.getString("code");
			j.name = o.getString("name");
			j.color = o.getString("color");
			j.textColor = o.getString("textcolor");
			j.nursing = o.getBoolean("nursing");
			journals.put(j.code, j);
		}
		JSONArray ca = src.getJSONArray("citations");
		for (int i = 0; i < ca.length(); i++) {
			JSONObject o = ca.getJSONObject(i);
			Cit c = new Cit();
			c.pmid = o.getInt("pmid");
			c.title = o.getString("title");
			c.authors = o.getString("authors");
			c.journal = o.getString("journal");
			c.source = o.getString("source");
			c.date = o.getString("date");
			c.abstractText = o.getString("abstract");
			c.language = o.getString("language");
			c.humans = o.getBoolean("humans");
			c.fulltext = o.getInt("fulltext");
			c.free = o.getInt("free");
			c.pdf = o.getInt("pdf");
			for (Object s : list(o.getJSONArray("pubtypes"))) c.pubtypes.add((String) s);
			for (Object s : list(o.getJSONArray("categories"))) c.categories.add((String) s);
			for (Object s : list(o.getJSONArray("related"))) c.related.add((Integer) s);
			c.titleWords = words(c.title);
			c.allWords = words(c.title + " " + c.abstractText + " " + c.authors);
			vocabulary.addAll(c.allWords);
			citations.put(c.pmid, c);
		}
		feedsSource = new JSONObject(read(new File(dir, "feeds.json")));
		JSONArray sa = feedsSource.getJSONArray("saved_searches");
		for (int i = 0; i < sa.length(); i++) {
			JSONObject o = sa.getJSONObject(i);
			Feed f = new Feed();
			f.id = o.getInt("id");
			f.type = 6;
			f.name = o.getString("name");
			f.description = o.getString("description");
			savedSearches.add(f);
		}
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static List<Object> list(JSONArray a) throws Exception {
		List<Object> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) l.add(a.get(i));
		return l;
	}

	static Set<String> words(String text) {
		Set<String> s = new LinkedHashSet<>();
		for (String w : text.toLowerCase().split("[^a-z0-9]+"))
			if (!w.isEmpty()) s.add(w);
		return s;
	}

	// ---- accounts' For You state ----

	synchronized Account account(String ck) throws Exception {
		Account a = accounts.get(ck);
		if (a == null) {
			a = new Account();
			a.seenIntro = feedsSource.getInt("has_seen_foru_intro") == 1;
			for (Object code : list(feedsSource.getJSONArray("journals"))) a.journals.add((String) code);
			accounts.put(ck, a);
		}
		return a;
	}

	/** Journal feeds have the id 10 + the journal's place in citations.json. */
	int journalFeedId(String code) {
		return 10 + new ArrayList<>(journals.keySet()).indexOf(code);
	}

	List<Feed> feeds(Account a) {
		List<Feed> l = new ArrayList<>();
		for (String code : a.journals) {
			Feed f = new Feed();
			f.id = journalFeedId(code);
			f.type = 3;
			f.journal = code;
			f.name = journals.get(code).name;
			f.description = "Latest articles in " + f.name;
			l.add(f);
		}
		l.addAll(savedSearches);
		return l;
	}

	Feed feed(Account a, int id) {
		for (Feed f : feeds(a))
			if (f.id == id) return f;
		return null;
	}

	/** The citations of a feed, newest first. */
	List<Cit> feedCitations(Feed f) {
		if (f.type == 3) {
			List<Cit> l = new ArrayList<>();
			for (Cit c : citations.values())
				if (c.journal.equals(f.journal)) l.add(c);
			return newestFirst(l);
		}
		Map<String, String> p = new HashMap<>();
		for (String kv : f.description.replaceFirst("^ML[SC]-364-", "").split("&")) {
			int eq = kv.indexOf('=');
			p.put(kv.substring(0, eq), kv.substring(eq + 1));
		}
		return search(p).results;
	}

	int updatedCount(Account a, Feed f) throws Exception {
		String since = a.lastRetrieved.getOrDefault(f.id, feedsSource.getString("last_retrieved"));
		int n = 0;
		for (Cit c : feedCitations(f))
			if (c.date.compareTo(since) > 0) n++;
		return n;
	}

	static List<Cit> newestFirst(List<Cit> l) {
		l.sort((x, y) -> y.date.compareTo(x.date) != 0 ? y.date.compareTo(x.date) : Integer.compare(x.pmid, y.pmid));
		return l;
	}

	// ---- search ----

	static class Result {
		List<Cit> results = new ArrayList<>();
		String header = "";
		String error = null;
		String suggestion = null;
	}

	/**
	 * A modmapi search. Values come decoded; "+" in limit values (pubtype=Journal+Article) stands
	 * for a space.
	 */
	Result search(Map<String, String> p) {
		Result r = new Result();
		String id = p.getOrDefault("id", "");
		if (!id.isEmpty()) {
			Cit c = null;
			try {
				c = citations.get(Integer.parseInt(id.trim()));
			} catch (NumberFormatException ignored) {
			}
			if (c != null) r.results.add(c);
			r.header = p.getOrDefault("TITLE", c != null ? c.title : id);
			return r;
		}
		String st = p.getOrDefault("st", "M");
		if (!st.equals("M") && !st.equals("C")) {
			r.error = "Unknown search type " + st + ".";
			return r;
		}
		String text = p.getOrDefault(st.equals("C") ? "subject" : "keywords", "").trim();
		r.header = text;
		if (text.isEmpty()) {
			r.error = "Please enter a search term.";
			return r;
		}
		Set<String> ws = words(text);
		boolean precision = "Precision".equals(p.get("emphasis"));
		for (Cit c : citations.values()) {
			if (!(precision ? c.titleWords : c.allWords).containsAll(ws)) continue;
			if ("t".equals(p.get("FT")) && c.fulltext != 1) continue;
			if ("t".equals(p.get("FTFREE")) && c.free != 1) continue;
			if (p.containsKey("language") && !p.get("language").isEmpty() && !p.get("language").equalsIgnoreCase(c.language)) continue;
			if ("human".equals(p.get("mesh")) && !c.humans) continue;
			if ("on".equals(p.get("njournals")) && !journals.get(c.journal).nursing) continue;
			String pubtype = p.getOrDefault("pubtype", "").replace('+', ' ');
			if (!pubtype.isEmpty() && !c.pubtypes.contains(pubtype)) continue;
			String category = p.getOrDefault("category", "").replace('+', ' ');
			if (!category.isEmpty() && !c.categories.contains(category)) continue;
			String pubdate = p.getOrDefault("pubdate", "");
			if (!pubdate.isEmpty() && java.time.LocalDate.parse(c.date)
					.isBefore(java.time.LocalDate.now().minusDays(Long.parseLong(pubdate)))) continue;
			r.results.add(c);
		}
		newestFirst(r.results);
		if (st.equals("C") && p.containsKey("category")) r.header = text + " (" + p.get("category").replace('+', ' ') + ")";
		r.suggestion = suggest(text);
		return r;
	}

	/** The search text with each word the sample does not know replaced by the nearest one it knows. */
	String suggest(String text) {
		StringBuilder sb = new StringBuilder();
		boolean changed = false;
		for (String w : text.toLowerCase().split("\\s+")) {
			if (w.isEmpty()) continue;
			String best = w;
			if (!vocabulary.contains(w)) {
				int bestD = 3;
				for (String v : vocabulary) {
					int d = distance(w, v);
					if (d < bestD) {
						bestD = d;
						best = v;
					}
				}
			}
			changed |= !best.equals(w);
			sb.append(sb.length() > 0 ? " " : "").append(best);
		}
		return changed ? sb.toString() : null;
	}

	static int distance(String a, String b) {
		int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) prev[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			cur[0] = i;
			for (int j = 1; j <= b.length(); j++)
				cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
			int[] t = prev;
			prev = cur;
			cur = t;
		}
		return prev[b.length()];
	}

	/** A MEDCIT row, with the keys medline.Citation.FieldName reads. */
	JSONObject row(Cit c) throws Exception {
		Journal j = journals.get(c.journal);
		JSONObject o = new JSONObject();
		o.put("PMID", "" + c.pmid);
		o.put("TITLE", c.title);
		o.put("AUTHORS", c.authors);
		o.put("SOURCE", c.source);
		o.put("JRNLCODE", j.code);
		o.put("JRNLCOLOR", j.color);
		o.put("JRNLTEXTCOLOR", j.textColor);
		o.put("ABSTRACT", c.abstractText);
		o.put("FULLTEXT", c.fulltext);
		o.put("PDF", c.pdf);
		return o;
	}
}
