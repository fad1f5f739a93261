package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.utility.PropsLoader;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * A journal issue: a record of a journal title (a JournalCategory: the profile lists it in
 * "journals" and the sync stores it as a Palm-style title). The record's header is title, journal
 * abbreviation, issue (ending in its article count) and message; its table of contents follows,
 * per article title\0 authors\0 source\0 url\0 (a url relative to the base URL is resolved against
 * it; the customer key is added as ck). The record view shows it as a JournalTOCView; an article
 * (toc > 0) is a JournalArticle that shows its web page.
 */
public class Journal extends WebRecord {

	private ArrayList<JournalArticle> articles = null;

	public static final Parcelable.Creator<Journal> CREATOR = new Parcelable.Creator<Journal>() {
		@Override
		public Journal createFromParcel(Parcel source) {
			return new Journal(source);
		}

		@Override
		public Journal[] newArray(int size) {
			return new Journal[size];
		}
	};

	public Journal(int id, ContentCategory cat, String title, long time) {
		super(id, cat, title, time);
	}

	public Journal(Parcel source) {
		super(source);
	}

	/** True if the record with this code is a journal issue, i.e. a journal title on the device holds it. */
	public static boolean dbExists(Context context, int code) {
		ArrayList<Category> cats = new ArrayList<Category>();
		CategoriesDB.getCategoriesDB(context).collectListModelItems(context, cats, true);
		for (Category cat : cats)
			if (cat instanceof JournalCategory && ((JournalCategory) cat).contains(context, code))
				return true;
		return false;
	}

	/**
	 * The articles of this issue in table-of-contents order, read once from its record.
	 */
	public ArrayList<JournalArticle> getArticles(Context context) {
		if (articles == null) {
			ArrayList<JournalArticle> list = new ArrayList<JournalArticle>();
			byte[] recBytes = initialize(context);
			if (recBytes != null) {
				try {
					String base = PropsLoader.getProperties(context).getBaseUrl(context);
					int[] numData = new int[2];
					parseRecordData(recBytes, null, null, null, null, numData);
					int pos = numData[0] + 1;
					for (int toc = 1; toc <= numData[1]; toc++) {
						String[] f = new String[4];
						for (int i = 0; i < f.length; i++) {
							int end = pos;
							while (recBytes[end] != 0)
								end++;
							f[i] = new String(recBytes, pos, end - pos, "windows-1252");
							pos = end + 1;
						}
						JournalArticle ja = new JournalArticle(id, toc, category, f[0], time);
						ja.setDetails(f[1], f[2], new URL(new URL(base), f[3]).toString() + "?ck=" + PropsLoader.getProperties(context).getCustomerKey());
						list.add(ja);
					}
				} catch (ArrayIndexOutOfBoundsException | UnsupportedEncodingException | MalformedURLException e) {
					Log.e("ub", "Journal.getArticles " + e);
					loadResult = LoadResult.load_failure;
				}
			}
			articles = list;
		}
		return articles;
	}

	/**
	 * The article at this table-of-contents position. Before the contents were read the article
	 * reads its own details when it is processed.
	 */
	public Record getArticle(int toc) {
		if (articles != null)
			for (JournalArticle ja : articles)
				if (ja.getToc() == toc)
					return ja;
		return new JournalArticle(id, toc, category, null, time);
	}

	@Override
	public String getUrl() {
		return IndexRecord.getUrl(id, "0");
	}

	@Override
	public String getHTML() {
		return "";
	}

	@Override
	public int getCatCode() {
		return category != null ? category.getCatCode() : -1;
	}

	@Override
	public LoadResult processHTML(Context context) {
		getArticles(context);
		return loadResult;
	}

	@Override
	public void writeHTML(Context context) {
	}
}
