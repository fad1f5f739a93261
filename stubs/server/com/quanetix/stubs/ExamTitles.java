/*
 * Stub content server: builds the exam title 701 (SQL style) from the readable sources in
 * stubs/data/exams: title701.properties, title701.sql (pt, ct and the exam tables ts, tq, tp),
 * records/<id>.html (the intro page, a ct row of type 2 for exam 1, and the questions) and guess.js,
 * the script each question page answers the app's Guess.verify/reselect/showCorrectAnswers calls with.
 */
package com.quanetix.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class ExamTitles {
	static void build(SampleData data) throws Exception {
		File dir = new File(data.dir, "exams");
		String script = new String(Files.readAllBytes(new File(dir, "guess.js").toPath()), StandardCharsets.UTF_8);
		ContentTitles.sqlTitle(data, dir, "title701", (code, html) -> html.contains("id=\"q\"")
				? html + "<script type=\"text/javascript\">\n" + script + "</script>\n" : html, null);
	}
}
