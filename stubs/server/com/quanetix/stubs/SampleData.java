/*
 * Stub content server: its sample data. Accounts, titles and resources are built at start from the
 * readable sources in stubs/data by each area's builder; nothing is served from canned replies.
 */
package com.quanetix.stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SampleData {

	/** One title as the server holds it: its files (name -> bytes) and the resources that go with it. */
	public static class Title {
		public int code;
		public String name;
		/** "sql" (one SQLite file) or "palm" (record file and code index). */
		public String kind;
		public int version = 1;
		public int resid;
		/** Listed in the profile's "journals" (a Palm-style title of journal issues) rather than "cats". */
		public boolean journal;
		public final Map<String, byte[]> files = new LinkedHashMap<>();
	}

	/** One row of the app's res.db. */
	public static class Resource {
		public int id;
		public String type;
		public int version = 1;
		public String extra = "";
		public byte[] blob;
		/** The title code this row belongs to (served with it); 0 = served to every account. */
		public int title;
	}

	/** An account of the content server (stubs/data/sync/accounts.json, or made by registration). */
	public static class Account {
		public String customerKey;
		public String username = "";
		public String password = "";
		public String email = "";
		/** "active", "expired" or "revoked". */
		public String status = "active";
		/** Subscribed title codes. */
		public final List<Integer> titles = new ArrayList<>();
	}

	/** stubs/data: the readable sources. */
	public final File dir;
	public final List<Title> titles = new ArrayList<>();
	public final List<Resource> resources = new ArrayList<>();
	/** Accounts by lower-cased customer key (registration adds to it while the server runs). */
	public final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Registration inventories (ivid) and the titles a new account of each gets. */
	public final Map<String, List<Integer>> inventories = new LinkedHashMap<>();
	/** App bundle ids the server knows (apis/appinit). */
	public final List<String> bundles = new ArrayList<>();
	/** Received uploads: statistics ("ck|co") and push tokens by customer key. */
	public final List<String> stats = Collections.synchronizedList(new ArrayList<>());
	public final Map<String, String> pushTokens = Collections.synchronizedMap(new LinkedHashMap<>());

	public SampleData(File dir) throws Exception {
		this.dir = dir;
		SyncData.build(this);
		ContentTitles.build(this);
		PalmTitle.build(this);
		JournalTitle.build(this);
		DifTitles.build(this);
		ExamTitles.build(this);
		MedlineData.build(this);
	}

	/** The account of a customer key (case-insensitive), null when unknown. */
	public Account account(String customerKey) {
		return customerKey == null ? null : accounts.get(customerKey.trim().toLowerCase());
	}

	public Title title(int code) {
		for (Title t : titles)
			if (t.code == code)
				return t;
		return null;
	}

	/** The titles an account is subscribed to that the server holds, in code order. */
	public List<Title> titlesOf(Account a) {
		List<Title> out = new ArrayList<>();
		for (Title t : titles)
			if (a.titles.contains(t.code))
				out.add(t);
		out.sort((x, y) -> Integer.compare(x.code, y.code));
		return out;
	}

	/** The res.db rows of an account: every general row and the rows of its titles. */
	public List<Resource> resourcesOf(Account a) {
		List<Resource> out = new ArrayList<>();
		for (Resource r : resources)
			if (r.title == 0 || a.titles.contains(r.title))
				out.add(r);
		return out;
	}

	/** stubs/data, found from the working directory (the project root or below it). */
	public static File defaultDir() {
		for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, "stubs/data");
			if (f.isDirectory())
				return f;
		}
		throw new IllegalStateException("stubs/data not found");
	}
}
