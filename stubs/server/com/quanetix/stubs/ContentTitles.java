/*
 * Stub content server: builds the content area's sample titles from the readable sources in
 * stubs/data/content. Title 101 is SQL-style (README, "Title formats"): one SQLite file made with
 * sqlite-jdbc from title101.sql and records/*.html (bodies stored masked with the title's mask),
 * plus its res.db rows (mask, resource bundle, LNK cross-link table, FTR).
 */
package com.quanetix.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BiFunction;

import javax.imageio.ImageIO;

public class ContentTitles {

	static void build(SampleData data) throws Exception {
		buildSqlTitle(data, new File(data.dir, "content"), "title101");
	}

	/** Builds title 101 and its res.db rows besides the mask. */
	static void buildSqlTitle(SampleData data, File dir, String name) throws Exception {
		Properties p = sqlTitle(data, dir, name, null, ContentTitles::media);
		String title = p.getProperty("name");
		data.resources.add(resource(Integer.parseInt(p.getProperty("bundle.id")), "BND", title,
				bundle(p.getProperty("bundle.images").split(","))));
		data.resources.add(resource(Integer.parseInt(p.getProperty("lnk.id")), "LNK", p.getProperty("lnk.extra"),
				lnk(p.getProperty("lnk.links"))));
		data.resources.add(resource(Integer.parseInt(p.getProperty("ftr.id")), "FTR", title, new byte[] {1}));
		data.resources.add(resource(Integer.parseInt(p.getProperty("qlu.id")), "QLU", title, "1".getBytes("UTF-8")));
	}

	static SampleData.Resource resource(int id, String type, String extra, byte[] blob) {
		SampleData.Resource r = new SampleData.Resource();
		r.id = id;
		r.type = type;
		r.extra = extra;
		r.blob = blob;
		return r;
	}

	/** More rows a title's file gets once its records are in (title 101: its dt images and video). */
	interface SqlWork {
		void run(Connection c) throws Exception;
	}

	/**
	 * Builds one SQL-style title from dir/NAME.properties, dir/NAME.sql and dir/records, with its mask
	 * row in res.db; body, if not null, turns (record id, html) into the stored body. Returns its properties.
	 */
	static Properties sqlTitle(SampleData data, File dir, String name, BiFunction<Integer, String, String> body,
			SqlWork extra) throws Exception {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(new File(dir, name + ".properties")), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		byte[] mask = hex(p.getProperty("mask.hex"));

		SampleData.Title t = new SampleData.Title();
		t.code = Integer.parseInt(p.getProperty("code"));
		t.name = p.getProperty("name");
		t.kind = "sql";
		t.version = Integer.parseInt(p.getProperty("version"));
		t.resid = Integer.parseInt(p.getProperty("resid"));
		t.files.put(p.getProperty("file"), sqlFile(new File(dir, name + ".sql"), new File(dir, "records"), mask, body, extra));
		data.titles.add(t);
		SampleData.Resource m = resource(Integer.parseInt(p.getProperty("mask.id")), "MSK", t.name, mask);
		m.title = t.code;
		data.resources.add(m);
		return p;
	}

	/** The title's SQLite file: the script, then the masked record bodies and FTS rows, then extra. */
	static byte[] sqlFile(File script, File recordsDir, byte[] mask, BiFunction<Integer, String, String> body,
			SqlWork extra) throws Exception {
		File db = File.createTempFile("title", ".db");
		db.delete();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
			try (Statement st = c.createStatement()) {
				for (String sql : statements(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8)))
					st.execute(sql);
			}
			List<String[]> rows = new ArrayList<>();
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT name, title FROM ct")) {
				while (rs.next())
					rows.add(new String[] {rs.getString(1), rs.getString(2)});
			}
			for (String[] row : rows) {
				String html = new String(Files.readAllBytes(new File(recordsDir, row[0] + ".html").toPath()), StandardCharsets.UTF_8);
				try (PreparedStatement ps = c.prepareStatement("UPDATE ct SET html=? WHERE name=?")) {
					String stored = body == null ? html : body.apply(Integer.parseInt(row[0]), html);
					ps.setBytes(1, mask(stored.getBytes(StandardCharsets.UTF_8), mask));
					ps.setString(2, row[0]);
					ps.executeUpdate();
				}
				String text = html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
				try (PreparedStatement ps = c.prepareStatement("INSERT INTO docs (docid, body, title, wordcount) VALUES (?,?,?,?)")) {
					ps.setInt(1, Integer.parseInt(row[0]));
					ps.setString(2, text);
					ps.setString(3, row[1]);
					ps.setString(4, "" + text.split(" ").length);
					ps.executeUpdate();
				}
			}
			if (extra != null)
				extra.run(c);
		}
		byte[] bytes = Files.readAllBytes(db.toPath());
		db.delete();
		return bytes;
	}

	/** Title 101's images and video in dt. */
	static void media(Connection c) throws Exception {
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO dt (name, data) VALUES (?,?)")) {
			ps.setString(1, "fig1.png");
			ps.setBytes(2, png(64, 48, new Color(0x62, 0x79, 0x8f)));
			ps.executeUpdate();
			ps.setString(1, "icon.png");
			ps.setBytes(2, png(72, 72, new Color(0xc0, 0x30, 0x30)));
			ps.executeUpdate();
			ps.setString(1, "clip.mp4");
			ps.setBytes(2, mp4Header());
			ps.executeUpdate();
		}
	}

	/** SQL statements of a script: comment lines dropped, split where a line ends with ';'. */
	static List<String> statements(String script) {
		StringBuilder sb = new StringBuilder();
		for (String line : script.split("\n"))
			if (!line.trim().startsWith("--"))
				sb.append(line).append('\n');
		List<String> out = new ArrayList<>();
		for (String s : sb.toString().split(";\\s*\n"))
			if (s.trim().length() > 0)
				out.add(s.trim());
		return out;
	}

	/** Masking as the app reads it: byte i XOR mask[i mod mask length]. */
	static byte[] mask(byte[] plain, byte[] mask) {
		byte[] out = new byte[plain.length];
		for (int i = 0; i < plain.length; i++)
			out[i] = (byte) (plain[i] ^ mask[i % mask.length]);
		return out;
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** A plain image: a filled rectangle with a light border. */
	static byte[] png(int w, int h, Color color) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setColor(color);
		g.fillRect(2, 2, w - 4, h - 4);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A header-only MP4 (an ISO "ftyp" box, no tracks): the sample's video clip. */
	static byte[] mp4Header() throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bo);
		o.writeInt(24);
		o.writeBytes("ftypisom");
		o.writeInt(0x200);
		o.writeBytes("isommp41");
		return bo.toByteArray();
	}

	/**
	 * A resource bundle (ResourceBundle's layout, big-endian, version 1): u8 version, i32 count,
	 * then per entry u16 offset, u16 type, u16 size, name\0; the PNG images (type 13) follow in
	 * the same blob at their offsets.
	 */
	static byte[] bundle(String[] imageNames) throws IOException {
		List<byte[]> images = new ArrayList<>();
		int header = 1 + 4;
		for (String n : imageNames) {
			images.add(png(120, 80, new Color(0x31, 0x4d, 0x74)));
			header += 6 + n.length() + 1;
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bo);
		o.writeByte(1);
		o.writeInt(imageNames.length);
		int offset = header;
		for (int i = 0; i < imageNames.length; i++) {
			o.writeShort(offset);
			o.writeShort(13);
			o.writeShort(images.get(i).length);
			o.writeBytes(imageNames[i]);
			o.writeByte(0);
			offset += images.get(i).length;
		}
		for (byte[] img : images)
			o.write(img);
		return bo.toByteArray();
	}

	/**
	 * An LNK cross-link table (CrossLinkRec's layout, big-endian): 2 unused bytes, i32 N, then N
	 * 9-byte rows sorted by code: i32 code, i8 count, and either i32 target (count 1) or u8 0,
	 * i8 file 0, u16 offset of count i32 targets stored after the rows. links: "code:t1,t2;..."
	 */
	static byte[] lnk(String links) throws IOException {
		TreeMap<Integer, int[]> rows = new TreeMap<>();
		for (String row : links.split(";")) {
			String[] kv = row.split(":");
			String[] ts = kv[1].split(",");
			int[] targets = new int[ts.length];
			for (int i = 0; i < ts.length; i++)
				targets[i] = Integer.parseInt(ts[i].trim());
			rows.put(Integer.parseInt(kv[0].trim()), targets);
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bo);
		o.writeShort(0);
		o.writeInt(rows.size());
		int listOffset = 6 + 9 * rows.size();
		List<int[]> lists = new ArrayList<>();
		for (java.util.Map.Entry<Integer, int[]> e : rows.entrySet()) {
			int[] targets = e.getValue();
			o.writeInt(e.getKey());
			o.writeByte(targets.length);
			if (targets.length == 1) {
				o.writeInt(targets[0]);
			} else {
				o.writeByte(0);
				o.writeByte(0);
				o.writeShort(listOffset);
				listOffset += 4 * targets.length;
				lists.add(targets);
			}
		}
		for (int[] targets : lists)
			for (int target : targets)
				o.writeInt(target);
		return bo.toByteArray();
	}
}
