/*
 * Stub content server: builds the sample journal from stubs/data/journals/journal.txt as a Palm-style
 * title (PalmTitle's record file and code index) that the profile lists in "journals". Each record
 * is an issue: i32 id, 4 zero bytes, title\0 jabbr\0 issue\0 mess\0 (issue ends in " <article count>",
 * mess empty), then per article title\0 authors\0 source\0 url\0.
 */
package com.quanetix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

class JournalTitle {
	static void build(SampleData data) throws Exception {
		List<String> lines = Files.readAllLines(new File(data.dir, "journals/journal.txt").toPath(), StandardCharsets.UTF_8);
		SampleData.Title t = new SampleData.Title();
		t.kind = "palm";
		t.journal = true;
		List<String[]> issues = new ArrayList<>();
		List<List<String[]>> articles = new ArrayList<>();
		for (String line : lines) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			if (line.startsWith("journal ")) {
				String[] p = line.split(" ", 3);
				t.code = Integer.parseInt(p[1]);
				t.name = p[2].trim();
			} else if (line.startsWith("= ")) {
				String[] p = line.substring(2).split(" ", 2);
				String[] f = p[1].split("\\|");
				issues.add(new String[]{p[0], f[0].trim(), f[1].trim(), f[2].trim()});
				articles.add(new ArrayList<>());
			} else {
				String[] f = line.split("\\|");
				for (int i = 0; i < f.length; i++)
					f[i] = f[i].trim();
				articles.get(articles.size() - 1).add(f);
			}
		}

		String crId = PalmTitle.creatorId(data.dir);
		String short24 = t.name.substring(0, Math.min(24, t.name.length()));
		String recFileName = "z_" + short24 + "_" + crId;
		List<byte[]> recs = new ArrayList<>();
		TreeMap<Integer, Integer> positions = new TreeMap<>();
		for (int i = 0; i < issues.size(); i++) {
			String[] issue = issues.get(i);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PalmTitle.putInt(out, Integer.parseInt(issue[0]));
			PalmTitle.putInt(out, 0);
			List<String> strings = new ArrayList<>();
			strings.add(issue[1]);
			strings.add(issue[2]);
			strings.add(issue[3] + " " + articles.get(i).size());
			strings.add("");
			for (String[] a : articles.get(i))
				for (String s : a)
					strings.add(s);
			for (String s : strings) {
				out.write(s.getBytes(PalmTitle.TEXT));
				out.write(0);
			}
			positions.put(Integer.parseInt(issue[0]), recs.size());
			recs.add(out.toByteArray());
		}
		t.files.put(recFileName, PalmTitle.recordFile(recFileName, crId, recs));
		t.files.put("i_" + short24, PalmTitle.codeIndex(positions));
		data.titles.add(t);
	}
}
