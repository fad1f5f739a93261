/*
 * Stub content server: builds an SQL-style sample title of the DIF and exam areas the way
 * ContentTitles builds title 101 (README, "Title formats"): one SQLite file made with sqlite-jdbc
 * from dir/NAME.sql and dir/records/<ct name>.html (bodies stored masked with the title's mask,
 * full-text rows added), plus the title's mask row in res.db.
 */
package com.quanetix.stubs;

import java.io.File;
import java.io.FileInputStream;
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
import java.util.function.BiFunction;

class SqlTitles {

	/** Builds the title; body, if not null, turns (record id, html) into the stored body. */
	static void build(SampleData data, File dir, String name, BiFunction<Integer, String, String> body) throws Exception {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(new File(dir, name + ".properties")), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		byte[] mask = ContentTitles.hex(p.getProperty("mask.hex"));

		SampleData.Title t = new SampleData.Title();
		t.code = Integer.parseInt(p.getProperty("code"));
		t.name = p.getProperty("name");
		t.kind = "sql";
		t.version = Integer.parseInt(p.getProperty("version"));
		t.resid = Integer.parseInt(p.getProperty("resid"));
		t.files.put(p.getProperty("file"), sqlFile(new File(dir, name + ".sql"), new File(dir, "records"), mask, body));
		data.titles.add(t);
		SampleData.Resource m = ContentTitles.resource(Integer.parseInt(p.getProperty("mask.id")), "MSK", t.name, mask);
		m.title = t.code;
		data.resources.add(m);
	}

	private static byte[] sqlFile(File script, File recordsDir, byte[] mask, BiFunction<Integer, String, String> body)
			throws Exception {
		File db = File.createTempFile("title", ".db");
		db.delete();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
			try (Statement st = c.createStatement()) {
				for (String sql : ContentTitles.statements(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8)))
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
					ps.setBytes(1, ContentTitles.mask(stored.getBytes(StandardCharsets.UTF_8), mask));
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
		}
		byte[] bytes = Files.readAllBytes(db.toPath());
		db.delete();
		return bytes;
	}
}
