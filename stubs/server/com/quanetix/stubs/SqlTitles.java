/*
 * Stub content server: builds one SQL-style sample title of the DIF and exam areas as a SQLite file
 * (sqlite-jdbc): the area's own tables from its .sql source, then its records/<id>.html as ct rows,
 * its properties as pt rows and the mask resource that the title's rid/len name.
 */
package com.quanetix.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

class SqlTitles {

	static SampleData.Title build(SampleData data, int catCode, String name, int maskResId, File dir, String sqlFile,
			Map<String, String> props, BiFunction<Integer, String, String> html) throws Exception {
		File db = File.createTempFile("title" + catCode, ".db");
		db.delete();
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
			try (Statement st = con.createStatement()) {
				String sql = new String(Files.readAllBytes(new File(dir, sqlFile).toPath()), StandardCharsets.UTF_8);
				for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\\n"))
					if (!statement.trim().isEmpty())
						st.execute(statement);
			}
			// the intro record of each exam: type 2, with the exam's id
			Map<Integer, Integer> examOfIntro = new HashMap<>();
			try (Statement st = con.createStatement();
					ResultSet rs = con.getMetaData().getTables(null, null, "ts", null)) {
				if (rs.next())
					try (ResultSet ts = st.executeQuery("SELECT id, about_code FROM ts")) {
						while (ts.next())
							examOfIntro.put(ts.getInt(2), ts.getInt(1));
					}
			}
			File[] records = new File(dir, "records").listFiles();
			Arrays.sort(records);
			ContentTitles.Sql title = new ContentTitles.Sql(con, maskResId);
			for (File f : records) {
				int code = Integer.parseInt(f.getName().replace(".html", ""));
				String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				if (html != null)
					text = html.apply(code, text);
				Integer exam = examOfIntro.get(code);
				title.addRecord(code, titleOf(text), exam == null ? 1 : 2, exam == null ? 0 : exam, text);
			}
			for (Map.Entry<String, String> p : props.entrySet())
				title.addProperty(p.getKey(), p.getValue());
			data.resources.add(title.maskResource());
		}
		SampleData.Title t = new SampleData.Title();
		t.code = catCode;
		t.name = name;
		t.kind = "sql";
		t.files.put("t" + catCode + ".db", Files.readAllBytes(db.toPath()));
		db.delete();
		return t;
	}

	/** The text of the record's first h1 or h2. */
	static String titleOf(String html) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<h[12]>(.*?)</h[12]>").matcher(html);
		return m.find() ? m.group(1) : "";
	}
}
