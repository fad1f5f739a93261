/*
 * Stub content server: routes for one area of the app (exams). POST apis/guessapi?subcmd=sync takes
 * the exam progress ServerPolling uploads: "data" rows (utid^sess^qcode^answers^date^mode) and
 * "complete" rows (utid^sess^date^mode), stored per customer key; it answers {"status":1}, or
 * {"status":0} for a customer key without an active account, another subcmd, no rows or a malformed row.
 */
package com.quanetix.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExamRoutes {

	/** Stored rows per customer key, each as "data=<row>" or "complete=<row>". */
	private static final Map<String, List<String>> progress = new LinkedHashMap<>();

	static void install(StubServer server) {
		server.route("/apis/guessapi", request -> {
			String ck = request.param("ck");
			List<String> data = request.params("data");
			List<String> complete = request.params("complete");
			boolean ok = "POST".equals(request.method) && "sync".equals(request.param("subcmd"))
					&& SyncRoutes.active(server.data, ck) != null && data.size() + complete.size() > 0;
			for (String row : data)
				ok &= validRow(row, 6);
			for (String row : complete)
				ok &= validRow(row, 4);
			if (ok) {
				synchronized (progress) {
					List<String> rows = progress.computeIfAbsent(ck, k -> new ArrayList<>());
					for (String row : data)
						rows.add("data=" + row);
					for (String row : complete)
						rows.add("complete=" + row);
				}
			}
			return StubServer.Reply.json("{\"status\":" + (ok ? 1 : 0) + "}");
		});
	}

	/** The fields a row must have: a utid, a session number, a date and a mode 1-3 last. */
	private static boolean validRow(String row, int fields) {
		String[] f = row.split("\\^", -1);
		if (f.length != fields || f[0].isEmpty())
			return false;
		try {
			Integer.parseInt(f[1]);
			int mode = Integer.parseInt(f[fields - 1]);
			return mode >= 1 && mode <= 3 && f[fields - 2].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d");
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The rows stored for a customer key so far (a copy). */
	public static List<String> progress(String ck) {
		synchronized (progress) {
			return new ArrayList<>(progress.getOrDefault(ck, new ArrayList<>()));
		}
	}
}
