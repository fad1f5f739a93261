package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.category.ContentCategory;

/**
 * One article of a Journal's table of contents (toc > 0): a web page, shown by loading its url.
 */
public class JournalArticle extends WebRecord {

	private int toc;
	private String authors = null;
	private String source = null;
	private String url = null;

	public static final Parcelable.Creator<JournalArticle> CREATOR = new Parcelable.Creator<JournalArticle>() {
		@Override
		public JournalArticle createFromParcel(Parcel source) {
			return new JournalArticle(source);
		}

		@Override
		public JournalArticle[] newArray(int size) {
			return new JournalArticle[size];
		}
	};

	public JournalArticle(int code, int toc, ContentCategory cat, String title, long time) {
		super(code, cat, title, time);
		this.toc = toc;
	}

	public JournalArticle(Parcel source) {
		super(source);
		toc = source.readInt();
		authors = source.readString();
		this.source = source.readString();
		url = source.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(toc);
		dest.writeString(authors);
		dest.writeString(source);
		dest.writeString(url);
	}

	void setDetails(String authors, String source, String url) {
		this.authors = authors;
		this.source = source;
		this.url = url;
	}

	public int getToc() {
		return toc;
	}

	public String getAuthors() {
		return authors;
	}

	public String getSource() {
		return source;
	}

	/** The article's web page; its record URL (code-toc-0) until its details are read. */
	@Override
	public String getUrl() {
		return url != null ? url : "ap:" + id + "-" + toc + "-0";
	}

	@Override
	public String getHTML() {
		return "";
	}

	@Override
	public int getCatCode() {
		return category != null ? category.getCatCode() : -1;
	}

	/** Reads the article's title and url from its journal's table of contents if not known yet. */
	@Override
	public LoadResult processHTML(Context context) {
		if (url == null) {
			for (JournalArticle ja : new Journal(id, category, null, time).getArticles(context)) {
				if (ja.toc == toc) {
					if (title == null)
						title = ja.title;
					setDetails(ja.authors, ja.source, ja.url);
				}
			}
		}
		loadResult = url != null ? LoadResult.load_success : LoadResult.load_failure;
		return loadResult;
	}

	@Override
	public void writeHTML(Context context) {
	}
}
