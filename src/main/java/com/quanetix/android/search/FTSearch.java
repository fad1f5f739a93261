package com.quanetix.android.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Full text search over the SQLite content databases of the content categories.
 */
public class FTSearch {
	public void FTSearch() {

	}

	/**
	 * Retrieve a list of compiled results for all the categories with the queried string based on the FTS engine search. The results are
	 * ranked based on importance.
	 * 
	 * @param context
	 *            Context
	 * @param categories
	 *            List of all ContentCategory classes to be searched
	 * @param search
	 *            A String to the search will be performed on
	 * @return A List of all matched results
	 */
	public ArrayList<SearchResult> multiSearch(Context context, ArrayList<ContentCategory> categories, String search) {
		search = (search == null ? "" : search);
		int quotecount = 0;
		for (int i = 0; i < search.length(); i++) {
			if (search.charAt(i) == '"')
				quotecount++;
		}
		if (quotecount % 2 != 0) {
			search = search.replaceAll("\"", "");
		}
		search = search.replaceAll("[-,.?+=!@#$%^]", " ");

		ArrayList<SearchResult> results = new ArrayList<SearchResult>();

		for (int i = 0; i < categories.size(); i++) {
			results.addAll(search(context, categories.get(i), search));
		}

		Collections.sort(results);

		return results;
	}

	/**
	 * Retrieve a list of results for one category.
	 * 
	 * @param context
	 * @param category
	 * @param search
	 * @return
	 */
	private ArrayList<SearchResult> search(Context context, ContentCategory category, String search) {
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();

		String limitedFTS = null;
		limitedFTS = CategoriesDB.getCategoriesDB(context).getCategory(context, category.getCatCode())
				.getProperty(context, "limitedfts");
		// A title-only search queries no snippet column, so the text shown is the title.
		boolean titlesOnly = limitedFTS != null && limitedFTS.equalsIgnoreCase("true");
		SQLiteDatabase sqlDB = null;
		Cursor c = null;
		int catcode = category.getCatCode();
		double avgNumberWords = 0, sumNumberWords = 0, numDocs = 1;

		try {
			sqlDB = SQLiteDatabase.openDatabase(category.getSQLStyleDBPath(context), null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);

			String bindString = null;
			String matchinfoString = "matchinfo(docs,\"pcx\") AS matchinfo";

			c = sqlDB.query(
					"docs",
					new String[] { "count(title) AS numTitles", "total(wordcount) AS sumWords" },
					null,
					null,
					null,
					null,
					null);
			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						// Number of documents and their words, used for the average word count in BM scoring later(bestmatch)
						numDocs = c.getInt(c.getColumnIndex("numTitles"));
						sumNumberWords = c.getDouble(c.getColumnIndex("sumWords"));
					}
				}
				c.close();
			}

			if (titlesOnly)
				c = sqlDB.query(
						"docs",
						new String[] { "docid", matchinfoString, "title", "wordcount" },
						"docs MATCH ?",
						new String[] { search },
						null,
						null,
						null);
			else {
				bindString = "snippet(docs, '', '', '', 0,6) AS snippet";
				c = sqlDB.query(
						"docs",
						new String[] { "docid", bindString, matchinfoString, "title", "wordcount" },
						"docs MATCH ?",
						new String[] { search },
						null,
						null,
						null);
			}

			if (c != null && c.getCount() > 0) {
				avgNumberWords = sumNumberWords / numDocs;

				if (c.moveToFirst()) {
					do {
						int docID = c.getInt(c.getColumnIndex("docid"));

						byte[] matchinfoBlob = c.getBlob(c.getColumnIndex("matchinfo"));
						int wordcount = Integer.parseInt(c.getString(c.getColumnIndex("wordcount")));
						String title = c.getString(c.getColumnIndex("title"));

						String text = titlesOnly ? title : c
								.getString(c.getColumnIndex("snippet"));

						// text = snippet text, title = lookup field
						int[] matchinfo = convertToIntArray(matchinfoBlob);
						SearchResult r = new SearchResult(

								catcode, docID, matchinfo, text, title, wordcount);

						results.add(r);

					} while (c.moveToNext());

				}
			} else
				Log.e("fts", "No Results Found for search string: " + search);
		} catch (SQLiteException sqldbe) {
			Log.e("fts", "Error: searching sqlite fts " + sqldbe);
		}

		if (c != null) {
			c.close();
		}
		if (sqlDB != null) {
			sqlDB.close();
		}

		// calculate the bestmatch (scoring) concept factor
		BMSearchRanker bmsr = new BMSearchRanker(avgNumberWords, numDocs);
		bmsr.rankList(results);

		Collections.sort(results);

		return results;
	}

	/**
	 * Retrieve the integer values from the blob data returned by the matchinfo query.
	 * 
	 * @param bytes
	 *            Blob representing matchinfo data
	 * @return Array of columnar dependent integer values
	 */
	private int[] convertToIntArray(byte[] bytes) {
		IntBuffer intBuf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
		int[] array = new int[intBuf.remaining()];
		intBuf.get(array);
		return array;
	}
}
