package com.quanetix.android.medline;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.record.FavoritesDB;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * One MEDLINE citation: a row of a search result or feed (a MEDCIT object of the server's reply),
 * a citation kept in favorites or Recent, or one of the two special rows of a results list (the
 * header text and the "load more" placeholder).
 */
public class Citation extends MedlineDBSavable {

	/**
	 * The keys of a MEDCIT row in the server's JSON. TITLE and PMID are also the keys of the params
	 * string kept in medline.db. FULLTEXT and PDF are 1 or 0; the colours are "#RRGGBB".
	 */
	public enum FieldName {
		PMID, TITLE, AUTHORS, SOURCE, JRNLCODE, JRNLCOLOR, JRNLTEXTCOLOR, TITLECOLOR, TITLEBGCOLOR,
		ABSTRACT, FULLTEXT, PDF
	}

	private String pmid = null;
	private String title = null;
	private String authors = null;
	private String source = null;
	private String journalCode = null;
	private String journalBGColor = null;
	private String journalFGColor = null;
	private String titleFGColor = null;
	private String titleBGColor = null;
	private String abstractOrConclusion = null;
	private boolean fullText = false;
	private boolean pdf = false;
	private boolean header = false;
	private boolean loadMore = false;
	private boolean seen = false;
	private String anchor = "";

	public static final Parcelable.Creator<Citation> CREATOR = new Parcelable.Creator<Citation>() {
		@Override
		public Citation createFromParcel(Parcel p) {
			return new Citation(p);
		}

		@Override
		public Citation[] newArray(int size) {
			return new Citation[size];
		}
	};

	/** The "load more" placeholder at the end of a results list. */
	public Citation() {
		loadMore = true;
	}

	/** The header row of a results list, holding the search text or an error. */
	public Citation(String text, boolean header) {
		this.title = text;
		this.header = header;
	}

	/** A MEDCIT row of a search or feed reply. */
	public Citation(JSONObject row) {
		pmid = get(row, FieldName.PMID);
		title = get(row, FieldName.TITLE);
		authors = get(row, FieldName.AUTHORS);
		source = get(row, FieldName.SOURCE);
		journalCode = get(row, FieldName.JRNLCODE);
		journalBGColor = get(row, FieldName.JRNLCOLOR);
		journalFGColor = get(row, FieldName.JRNLTEXTCOLOR);
		titleFGColor = get(row, FieldName.TITLECOLOR);
		titleBGColor = get(row, FieldName.TITLEBGCOLOR);
		abstractOrConclusion = get(row, FieldName.ABSTRACT);
		fullText = "1".equals(get(row, FieldName.FULLTEXT));
		pdf = "1".equals(get(row, FieldName.PDF));
		date = System.currentTimeMillis();
	}

	public Citation(int pmid, String title) {
		this.pmid = "" + pmid;
		this.title = title;
		date = System.currentTimeMillis();
	}

	/** A citation read back from medline.db: params as written by getParamsString. */
	public Citation(String params, long date) {
		this.date = date;
		if (params != null) {
			for (String pair : params.split("&")) {
				int eq = pair.indexOf('=');
				if (eq < 0)
					continue;
				String key = pair.substring(0, eq);
				String value = decode(pair.substring(eq + 1));
				if (key.equals(FieldName.PMID.name()))
					pmid = value;
				else if (key.equals(FieldName.TITLE.name()))
					title = value;
			}
		}
	}

	private Citation(Parcel p) {
		String[] s = new String[11];
		p.readStringArray(s);
		pmid = s[0];
		title = s[1];
		authors = s[2];
		source = s[3];
		journalCode = s[4];
		journalBGColor = s[5];
		journalFGColor = s[6];
		titleFGColor = s[7];
		titleBGColor = s[8];
		abstractOrConclusion = s[9];
		anchor = s[10] == null ? "" : s[10];
		boolean[] b = new boolean[5];
		p.readBooleanArray(b);
		fullText = b[0];
		pdf = b[1];
		header = b[2];
		loadMore = b[3];
		seen = b[4];
		date = p.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[]{ pmid, title, authors, source, journalCode, journalBGColor,
				journalFGColor, titleFGColor, titleBGColor, abstractOrConclusion, anchor });
		dest.writeBooleanArray(new boolean[]{ fullText, pdf, header, loadMore, seen });
		dest.writeLong(date);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	private static String get(JSONObject row, FieldName field) {
		Object o = row.opt(field.name());
		if (o == null || o == JSONObject.NULL)
			return null;
		String s = o.toString();
		return s.length() == 0 ? null : s;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * True for a citation page of the Medline server (".../ncapi/<pmid>" or ".../apis/capi/<pmid>"),
	 * which the citation view loads itself.
	 */
	public static boolean isCitationUrl(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"))
				&& (url.contains("/ncapi/") || url.contains("/apis/capi/"));
	}

	public String getPMID() {
		return pmid;
	}

	/** The PMID as a number, or -1 if there is none. */
	public int getPMIDInt() {
		try {
			return Integer.parseInt(pmid);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public String getTitle() {
		return title;
	}

	public String getAuthors() {
		return authors;
	}

	public String getSource() {
		return source;
	}

	public String getJournalCode() {
		return journalCode;
	}

	public String getAbstractOrConclusion() {
		return abstractOrConclusion;
	}

	public String getTitleFGColor() {
		return titleFGColor;
	}

	public String getTitleBGColor() {
		return titleBGColor;
	}

	public String getJournalFGColor() {
		return journalFGColor;
	}

	public String getJournalBGColor() {
		return journalBGColor;
	}

	public boolean hasFullText() {
		return fullText;
	}

	public boolean hasPDF() {
		return pdf;
	}

	public boolean isLoadMoreNode() {
		return loadMore;
	}

	public boolean isFavorited(Context context) {
		return MedlineDB.getDB(context).hasSavable(getKeyString(), MedlineDB.SavableType.citation, true);
	}

	public boolean isTagged(Context context) {
		return new FavoritesDB(context).getIsTagged(FavoritesDB.getRecParamsForTagTable(null, this));
	}

	/** True once the citation was opened from the list it is shown in. */
	public boolean getSeen() {
		return seen;
	}

	public void setSeen() {
		seen = true;
	}

	public String getAnchor() {
		return anchor;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor == null ? "" : anchor;
	}

	@Override
	public MedlineDB.SavableType getSavableType() {
		return MedlineDB.SavableType.citation;
	}

	@Override
	public String getKeyString() {
		return pmid;
	}

	@Override
	public String getParamsString() {
		return FieldName.PMID.name() + "=" + (pmid == null ? "" : pmid)
				+ "&" + FieldName.TITLE.name() + "=" + encode(title == null ? "" : title);
	}

	@Override
	public String getViewKey() {
		return pmid;
	}

	@Override
	public int getFormPage() {
		return -1;
	}

	@Override
	public String getDisplayString() {
		return title;
	}
}
