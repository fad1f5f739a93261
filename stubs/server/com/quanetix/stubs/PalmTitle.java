/*
 * Stub content server: builds the Palm-style sample title from stubs/data/palm/title.txt, in the
 * layouts of README "Palm-style titles" (record file, code index, IDX index row, text streams),
 * written here the way the app's DatabaseFile, CodeIndex, PalmIndex and DeCompressor read them.
 */
package com.quanetix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

class PalmTitle {
	static final Charset TEXT = Charset.forName("windows-1252");

	static class Rec {
		int id;
		String title;
		final List<String> sections = new ArrayList<>();
		final List<StringBuilder> pages = new ArrayList<>();
	}

	/** An index list entry: a record link (id, page) or a sub-index (entries). */
	static class Entry {
		String name;
		int id;
		int page;
		boolean nonAlpha;
		List<Entry> entries;
	}

	static void build(SampleData data) throws Exception {
		File src = new File(data.dir, "palm/title.txt");
		List<String> lines = Files.readAllLines(src.toPath(), StandardCharsets.UTF_8);
		SampleData.Title t = new SampleData.Title();
		t.kind = "palm";
		int indexRes = 0;
		SampleData.Resource cdr = null;
		List<Rec> recs = new ArrayList<>();
		List<Entry> tabs = new ArrayList<>();
		List<List<Entry>> levels = new ArrayList<>();
		Rec rec = null;
		for (String line : lines) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			if (line.startsWith("title ")) {
				String[] p = line.split(" ", 3);
				t.code = Integer.parseInt(p[1]);
				t.name = p[2].trim();
			} else if (line.startsWith("indexres ")) {
				indexRes = Integer.parseInt(line.substring(9).trim());
			} else if (line.startsWith("default ")) {
				String[] p = line.split(" ");
				cdr = new SampleData.Resource();
				cdr.id = Integer.parseInt(p[1]);
				cdr.type = "CDR";
				cdr.blob = p[2].getBytes(StandardCharsets.US_ASCII);
			} else if (line.startsWith("== ")) {
				rec.sections.add(line.substring(3).trim());
				rec.pages.add(new StringBuilder());
			} else if (line.startsWith("= ")) {
				String[] p = line.split(" ", 3);
				rec = new Rec();
				rec.id = Integer.parseInt(p[1]);
				rec.title = p[2].trim();
				recs.add(rec);
			} else if (line.startsWith("tab ")) {
				Entry tab = new Entry();
				String s = line.substring(4).trim();
				tab.nonAlpha = s.endsWith(" nonalpha");
				tab.name = tab.nonAlpha ? s.substring(0, s.length() - 9).trim() : s;
				tab.entries = new ArrayList<>();
				tabs.add(tab);
				levels.clear();
				levels.add(tab.entries);
				rec = null;
			} else if (line.startsWith("  ") && !levels.isEmpty()) {
				int level = (line.length() - line.replaceAll("^ +", "").length()) / 2;
				String s = line.trim();
				Entry e = new Entry();
				if (s.endsWith(">")) {
					e.name = s.substring(0, s.length() - 1).trim();
					e.entries = new ArrayList<>();
				} else {
					int eq = s.lastIndexOf(" = ");
					e.name = s.substring(0, eq).trim();
					String[] link = s.substring(eq + 3).trim().split(":");
					e.id = Integer.parseInt(link[0]);
					e.page = link.length > 1 ? Integer.parseInt(link[1]) : 0;
				}
				while (levels.size() > level)
					levels.remove(levels.size() - 1);
				levels.get(level - 1).add(e);
				if (e.entries != null)
					levels.add(e.entries);
			} else {
				StringBuilder page = rec.pages.get(rec.pages.size() - 1);
				if (page.length() > 0)
					page.append('\n');
				page.append(line);
			}
		}

		String crId = creatorId(data.dir);
		String short24 = t.name.substring(0, Math.min(24, t.name.length()));
		String recFileName = "z_" + short24 + "_" + crId;
		List<byte[]> recBytes = new ArrayList<>();
		TreeMap<Integer, Integer> positions = new TreeMap<>();
		for (Rec r : recs) {
			positions.put(r.id, recBytes.size());
			recBytes.add(record(r));
		}
		t.files.put(recFileName, recordFile(recFileName, crId, recBytes));
		t.files.put("i_" + short24, codeIndex(positions));
		data.titles.add(t);

		SampleData.Resource idx = new SampleData.Resource();
		idx.id = indexRes;
		idx.type = "IDX";
		idx.extra = t.name;
		idx.title = t.code;
		idx.blob = index(tabs);
		data.resources.add(idx);
		if (cdr != null) {
			cdr.extra = t.name;
			cdr.title = t.code;
			data.resources.add(cdr);
		}
	}

	/** R.string.creator_id from the app's resources (src/main/res/values). */
	static String creatorId(File dataDir) throws Exception {
		File values = new File(dataDir.getParentFile().getParentFile(), "src/main/res/values");
		Pattern p = Pattern.compile("<string name=\"creator_id\"[^>]*>([^<]*)</string>");
		File[] files = values.listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.getName().endsWith(".xml"))
					continue;
				Matcher m = p.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				if (m.find())
					return m.group(1).trim();
			}
		}
		throw new IllegalStateException("no creator_id string in " + values);
	}

	/**
	 * i32 id, 4 zero bytes, title\0 jabbr\0 issue\0 mess\0; at mess's \0 (A0): i32 page count,
	 * one i32 offset per page counted from A0, the header stream, then the page streams.
	 */
	static byte[] record(Rec r) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		putInt(out, r.id);
		putInt(out, 0);
		out.write(r.title.getBytes(TEXT));
		out.write(0);
		out.write(0); // jabbr
		out.write(0); // issue: one article
		// mess is empty: its \0 is A0, the high byte of the page count below
		int h = r.pages.size();
		StringBuilder header = new StringBuilder();
		header.append(r.id).append("||").append(r.title).append("||");
		for (int i = 0; i < h; i++)
			header.append(i > 0 ? "-" : "").append(r.sections.get(i).replace('-', '^'));
		byte[] headStream = stream(header.toString(), 5);
		List<byte[]> pageStreams = new ArrayList<>();
		for (StringBuilder p : r.pages)
			pageStreams.add(stream(p.toString(), 6));
		putInt(out, h);
		int off = 4 + 4 * h + headStream.length;
		for (byte[] ps : pageStreams) {
			putInt(out, off);
			off += ps.length;
		}
		out.write(headStream);
		for (byte[] ps : pageStreams)
			out.write(ps);
		return out.toByteArray();
	}

	/** u8 method 1 (zlib), u32 text length, [u8 0 for a page], then the zlib data. */
	static byte[] stream(String text, int prefix) throws Exception {
		byte[] raw = text.getBytes(TEXT);
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished())
			z.write(buf, 0, d.deflate(buf));
		d.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		putInt(out, raw.length);
		for (int i = 5; i < prefix; i++)
			out.write(0);
		out.write(z.toByteArray());
		return out.toByteArray();
	}

	/** 78-byte header, 8-byte entries (u32 offset, u8 attributes, u24 unique id), records. */
	static byte[] recordFile(String name, String crId, List<byte[]> recs) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = new byte[78];
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(n, 0, header, 0, Math.min(31, n.length));
		System.arraycopy("Data".getBytes(StandardCharsets.US_ASCII), 0, header, 60, 4);
		byte[] c = crId.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(c, 0, header, 64, Math.min(4, c.length));
		header[76] = (byte) (recs.size() >> 8);
		header[77] = (byte) recs.size();
		out.write(header);
		int off = 78 + 8 * recs.size();
		for (int i = 0; i < recs.size(); i++) {
			putInt(out, off);
			putInt(out, i + 1); // attributes 0, unique id i + 1
			off += recs.get(i).length;
		}
		for (byte[] r : recs)
			out.write(r);
		return out.toByteArray();
	}

	/** i32 record id, u16 position, sorted by id. */
	static byte[] codeIndex(TreeMap<Integer, Integer> positions) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (java.util.Map.Entry<Integer, Integer> e : positions.entrySet()) {
			putInt(out, e.getKey());
			out.write(e.getValue() >> 8);
			out.write(e.getValue());
		}
		return out.toByteArray();
	}

	/** Tab table at offset 0, every list after it, all in the one IDX resource (file 0). */
	static byte[] index(List<Entry> tabs) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// the tab table has a fixed size, so the lists' offsets are known as they are written
		int tableSize = 2;
		for (Entry tab : tabs)
			tableSize += 4 + tab.name.getBytes(TEXT).length + 1;
		ByteArrayOutputStream lists = new ByteArrayOutputStream();
		List<Integer> tabOffsets = new ArrayList<>();
		for (Entry tab : tabs)
			tabOffsets.add(writeList(tab.entries, tableSize, lists));
		out.write(tabs.size() >> 8);
		out.write(tabs.size());
		for (int i = 0; i < tabs.size(); i++) {
			putLink(out, tabs.get(i), tabOffsets.get(i));
			out.write(tabs.get(i).name.getBytes(TEXT));
			out.write(0);
		}
		out.write(lists.toByteArray());
		if (out.size() > 0xFFFF)
			throw new IllegalStateException("index over 64 KB");
		return out.toByteArray();
	}

	/** Writes the sub-lists first, then this list; returns this list's offset. */
	static int writeList(List<Entry> entries, int base, ByteArrayOutputStream lists) throws Exception {
		List<Integer> subOffsets = new ArrayList<>();
		for (Entry e : entries)
			subOffsets.add(e.entries != null ? writeList(e.entries, base, lists) : 0);
		int at = base + lists.size();
		lists.write(entries.size() >> 8);
		lists.write(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			putLink(lists, entries.get(i), subOffsets.get(i));
			lists.write(entries.get(i).name.getBytes(TEXT));
			lists.write(0);
		}
		return at;
	}

	/** Sub-index: 0x80|flags, file 0, u16 offset; page: (page<<1)|1, u24 id; else i32 id. */
	static void putLink(ByteArrayOutputStream out, Entry e, int offset) {
		if (e.entries != null) {
			out.write(0x80 | (e.nonAlpha ? 0x40 : 0));
			out.write(0);
			out.write(offset >> 8);
			out.write(offset);
		} else if (e.page > 0) {
			out.write((e.page << 1) | 1);
			out.write(e.id >> 16);
			out.write(e.id >> 8);
			out.write(e.id);
		} else {
			putInt(out, e.id);
		}
	}

	static void putInt(ByteArrayOutputStream out, int v) {
		out.write(v >> 24);
		out.write(v >> 16);
		out.write(v >> 8);
		out.write(v);
	}
}
