/*
 * Stub content server: its sample data. Accounts, titles and resources are built at start from the
 * readable sources in stubs/data by each area's builder; nothing is served from canned replies.
 */
package com.quanetix.stubs;

import java.io.File;
import java.util.ArrayList;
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
		public final Map<String, byte[]> files = new LinkedHashMap<>();
	}

	/** One row of the app's res.db. */
	public static class Resource {
		public int id;
		public String type;
		public int version = 1;
		public String extra = "";
		public byte[] blob;
	}

	/** stubs/data: the readable sources. */
	public final File dir;
	public final List<Title> titles = new ArrayList<>();
	public final List<Resource> resources = new ArrayList<>();

	public SampleData(File dir) throws Exception {
		this.dir = dir;
		SyncData.build(this);
		ContentTitles.build(this);
		PalmTitle.build(this);
		DifTitles.build(this);
		ExamTitles.build(this);
		MedlineData.build(this);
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
