package com.quanetix.android.record;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.notes.Note;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A record of an SQL-style title: one row of the title's table
 *   ct(name TEXT = record id, title TEXT, type INTEGER (1 record, 2 exam), examid INTEGER, html BLOB)
 * whose html is the record body in UTF-8, stored masked: byte i is XORed with byte (i mod len) of
 * the title's mask (ContentCategory.getMask()). The body marks its sections with
 * <h2 class="h">, "h2", "h3" or "h4" headings (levels 0 to 3); each gets the anchor pageN
 * (N = 0, 1, ...) that index entries and section links name. Images (cat:CODE:NAME) and
 * videos (vid:CODE:NAME) are read from the title's dt table.
 */
public class SQLStyleRecord {
	private static final String TAG = "SQLStyleRecord";
	public static String WRITE_FILE = Environment.getExternalStorageDirectory() + "/record.html";

	private static final Pattern HEADING = Pattern.compile(
			"<h2\\s+class=[\"']h([234]?)[\"'][^>]*>(.*?)</h2>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public String title = null;
	public Record.LoadResult loadResult = Record.LoadResult.not_loaded;

	private int code;
	private int type = 1;
	private int examId = -1;
	private String head = "";
	private String body = "";
	private String html = null;
	private IndexRecordSection headings = new IndexRecordSection();

	public SQLStyleRecord(Context context, int code, ContentCategory category, String css, byte[] mask,
			String bodyInjection, boolean phone) {
		this.code = code;
		headings.initSections();
		String dbPath = category.getSQLStyleDBPath(context);
		byte[] masked = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			c = db.rawQuery("SELECT title, type, examid, html FROM ct WHERE name=?", new String[] {"" + code});
			if (c.moveToFirst()) {
				title = c.getString(0);
				type = c.isNull(1) ? 1 : c.getInt(1);
				examId = c.isNull(2) ? -1 : c.getInt(2);
				masked = c.getBlob(3);
			}
		} catch (SQLiteException se) {
			Log.e(TAG, "record " + code + ": " + se);
		} catch (NullPointerException npe) {
			Log.e(TAG, "record " + code + ": " + npe);
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}

		if (masked == null || mask == null || mask.length == 0) {
			loadResult = Record.LoadResult.load_failure;
			return;
		}

		String text = unmask(masked, mask);
		text = RecordPage.depalmify(text);
		text = markSections(text);
		text = RecordPage.loadInlineImages(context, text);
		text = RecordPage.loadInlineVideos(context, text);

		head = "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
				+ (phone ? "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" : "")
				+ Record.DEFAULT_CSS_LINK
				+ "<style>" + (css == null ? "" : css) + "</style>"
				+ Note.JQUERY_INCLUDE
				+ "<script src='file:///android_asset/highlight.js' type='text/javascript'></script>"
				+ "<script src='file:///android_asset/sections_index.js' type='text/javascript'></script>"
				+ Note.NOTES_JS_INCLUDES
				+ "</head>";
		body = "<body><div class=\"s\"><div class=\"title\"><div>" + (title == null ? "" : title) + "</div></div>"
				+ (bodyInjection == null ? "" : bodyInjection) + text + "</div></body>";
		html = "<html>" + head + body + "</html>";
		loadResult = Record.LoadResult.load_success;
	}

	/** The body bytes with the mask taken off (the mask repeats over the whole body). */
	static String unmask(byte[] masked, byte[] mask) {
		byte[] plain = new byte[masked.length];
		for (int i = 0; i < masked.length; i++)
			plain[i] = (byte) (masked[i] ^ mask[i % mask.length]);
		try {
			return new String(plain, Record.ENCODING);
		} catch (UnsupportedEncodingException e) {
			return new String(plain);
		}
	}

	/** Puts the pageN anchor before each section heading and lists the headings. */
	private String markSections(String text) {
		Matcher m = HEADING.matcher(text);
		StringBuffer sb = new StringBuffer(text.length() + 256);
		int n = 0;
		while (m.find()) {
			String lvl = m.group(1);
			int level = lvl.length() == 0 ? 0 : Integer.parseInt(lvl) - 1;
			String headingTitle = m.group(2).replaceAll("<[^>]*>", "").trim();
			headings.add(new IndexRecordSection(headingTitle, "" + n, level));
			m.appendReplacement(sb, Matcher.quoteReplacement(
					"<a name=\"page" + n + "\" id=\"page" + n + "\"></a>" + m.group(0)));
			n++;
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public Record.LoadResult processHTML(Context context) {
		return loadResult;
	}

	public String getHTML() {
		return html;
	}

	/** The page's head element, <head> ... </head>. */
	public String getHead() {
		return head;
	}

	public IndexRecordSection getHeadings() {
		return headings;
	}

	/** Adds text (HTML or script) at the end of the page body. */
	public boolean appendToHTMLBody(String s) {
		if (html == null || s == null)
			return false;
		int end = html.lastIndexOf("</body>");
		if (end == -1)
			return false;
		html = html.substring(0, end) + s + html.substring(end);
		return true;
	}

	/** 1 for a record, 2 for an exam's intro page. */
	public int getType() {
		return type;
	}

	/** The exam (ts.id) an exam intro page opens, else -1. */
	public int getExamId() {
		return examId;
	}

	public int getCode() {
		return code;
	}
}
