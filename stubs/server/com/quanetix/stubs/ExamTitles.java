/*
 * Stub content server: builds the exam title 701 (SQL style) from the readable sources in
 * stubs/data/exams: exams.sql (the ts, tq and tp tables), records/<id>.html (the intro, a ct row of
 * type 2 for exam 1, and the questions) and guess.js, the script the question pages answer with.
 */
package com.quanetix.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

class ExamTitles {
	static final int CATCODE = 701;
	static final String NAME = "Sample Exams";
	static final int MASK_RESID = 5701;
	static final int INTRO = 70101;

	static void build(SampleData data) throws Exception {
		File dir = new File(data.dir, "exams");
		String script = new String(Files.readAllBytes(new File(dir, "guess.js").toPath()), StandardCharsets.UTF_8);
		Map<String, String> props = new LinkedHashMap<>();
		SampleData.Title t = SqlTitles.build(data, CATCODE, NAME, MASK_RESID, dir, "exams.sql", props,
				(code, html) -> code == INTRO ? html : html + "\n<script type=\"text/javascript\">\n" + script + "</script>\n");
		data.titles.add(t);
	}
}
