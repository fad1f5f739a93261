package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.utility.DatabaseRec;

public abstract class Record implements Parcelable
{
	protected ContentCategory category = null;
	
	/**
	 * The record's title.
	 */
	protected String title = null;
	
	/**
	 * This is the record's id.
	 */
	public int id;
	
	protected LoadResult loadResult = LoadResult.not_loaded;
	
	/**
	 * The SQL-style version of the record, set when its category is SQL style.
	 */
	protected SQLStyleRecord sqlStyleRec = null;
	
	public static enum LoadResult{not_loaded, load_failure, load_success};
	
	/**
	 * The time associated with the record, used to keep records in chronological order.
	 */
	protected long time = 0;
	
	public static enum RecordType{index, journal, journalarticle}
	public static final String DEFAULT_CSS_LINK = "<link REL=StyleSheet href=\"file:///android_asset/rec_style.css\" type=\"text/css\">";
	public final static String ENCODING = "utf-8";
	public final static String MIME_TYPE = "text/html";
	
	/**
	 * Stores the current url, i.e., the last url that was loaded.
	 */
	protected String curUrl = "";
	
	private String anchor = ""; //set to the appropriate anchor if there is one, otherwise leave the empty string
	private String searchString = null; //set to the string to search for upon loading if there is one
	
	public Record(int id, ContentCategory cat)
	{
		this.id = id;
		category = cat;
	}
	
	public Record(int id, ContentCategory cat, String title)
	{
		this.id = id;
		category = cat;
		this.title = title;
	}
	
	public Record(int id, ContentCategory cat, String title, long time)
	{
		this.id = id;
		category = cat;
		this.title = title;
		this.time = time;
	}
	
	public Record(Parcel source)
	{
		id = source.readInt();
		category = source.readParcelable(Category.class.getClassLoader());
		title = source.readString();
		anchor = source.readString();
		searchString = source.readString();
	}
	
	/**
	 * The url of this record.
	 * @return
	 */
	public abstract String getUrl();
	
	/**
	 * The html of this rec.
	 * @return
	 */
	public abstract String getHTML();
	
	/**
	 * The category code of this rec.
	 * @return
	 */
	public abstract int getCatCode();

	public abstract LoadResult processHTML(Context context);
	public abstract void writeHTML(Context context);
	
	/**
	 * Reads in the rec title and whether this is a sqlite rec.
	 * Uses CategoriesDB so should only be called when record is actually about to be viewed.
	 * @param context
	 * @return
	 */
	protected byte[] initialize(Context context)
	{
		byte[] recBytes = null;
		
		//if there's no explicitly set category, use catCode
		category = CategoriesDB.getCategoriesDB(context).find(context, id, category == null? null: category.getName());
		
		if (category != null)
		{
			if (category.getIsSQLStyle(context))
			{
				Log.i("jjj", "Record sqlite cat");
				
				// SQL-style records load themselves, so title and load result are copied from the
				// SQL-style record and no raw bytes are returned.
				sqlStyleRec = new SQLStyleRecord(context, id, category, category.getProperty(context, "css"), category.getMask(), null, !UBActivity.getTabMode());
				title = sqlStyleRec.title;
				loadResult = sqlStyleRec.loadResult;
				return recBytes;
			}
			
			else
			{
				DatabaseRec rec = category.getDBRec(context, id);
				if (rec != null)
				{
					Log.i("jjj", "Record rec!=null");
					
					recBytes = rec.getRecordBytes();
					StringBuilder titleSB = new StringBuilder();
					
					//if title hasn't been found, extract it from record - assumes the method is being called when it is really needed as opposed to 
					//just in case it's needed
					//get the title because it's not there already and when trying to populate the text in the paths editor, it will show up as null,
					//for example, if it is in a non-favorite hx entry
					parseRecordData(recBytes, titleSB, null, null, null, null);
					title = titleSB.toString();
					
					loadResult = LoadResult.load_success;
					return recBytes;
				}
				
				else Log.i("jjj", "Record rec is null");
			}
		}
		
		else Log.i("ub", "cat is null");
		
		// Reached when the category lookup or the database record lookup fails, so later getters
		// return null instead of retrying.
		loadResult = LoadResult.load_failure;
		return recBytes;
	}
	
	/**
	 * Gets very basic data from uncompressed record data, e.g., start, which many records put 
	 * at the beginning, and title.
	 * @param recBytes
	 * @param titleSB
	 * @param jAbbrSB
	 * @param messSB
	 * @param numData - the position to start processing the record at & num pages, if any
	 */
	public static void parseRecordData(byte[] recBytes, StringBuilder titleSB, StringBuilder jAbbrSB, 
			StringBuilder issueSB, StringBuilder messSB, int numData[])
	{
		// Record data begins with an 8-byte header, so the first string starts at offset 8.
		int pos = 8;
			
		// Guarantees there is a buffer to search for the page count even when the caller passed
		// none for the issue string.
		if (numData != null)
			if (issueSB == null) issueSB = new StringBuilder();
		
		//read title, mess, jabbr etc possibly
		pos = parseStringInData(recBytes, pos, titleSB);
		pos = parseStringInData(recBytes, pos, jAbbrSB);
		pos = parseStringInData(recBytes, pos, issueSB);
		pos = parseStringInData(recBytes, pos, messSB);
		
		//parse numIssue in numData and pos at pos of start
		if (numData != null)
		{
			boolean gotCount = false;
			int offset = 3;
			
			// Tries the last 3, 2, 1 and then 0 characters of the issue string as the page count.
			// An issue string shorter than 3 characters raises an index exception, and with offset
			// 0 the substring is empty and cannot parse, so the loop ends.
			do
			{
				//sometimes the issueSB will not contain the total number of pages in it, so take everything that looks
				//like a number and see if it is the number of pages
				//the "header" of the journal issue is run together with the number of pages at the end
				//when the page portion of the number is only one or two digits long
				try
				{
					numData[1] = Integer.parseInt(issueSB.substring(issueSB.length() - offset, issueSB.length()));
					gotCount = true;
				}
				
				catch (StringIndexOutOfBoundsException sioobe)
				{
					Log.e("ub", "Record.parseRecordData sioobe: " + sioobe + " issueSB: " + issueSB.toString());
				}

				catch (NumberFormatException nfe)
				{
					Log.e("ub", "Record.parseRecordData nfe: " + nfe + " issueSB: " + issueSB.toString());
				}
				
				offset--;
			}
			while (!gotCount && offset >= 0);
			
			// Falls back to one page when no trailing number could be parsed.
			if (!gotCount) numData[1] = 1;
			
			// Points back at the last terminating zero byte rather than at the first byte after
			// it.
			numData[0] = pos - 1;
		}
	}
	
	/**
	 * 
	 * @param recBytes
	 * @param pos - the start position
	 * @param sb - if null, length of string will be skipped
	 * @return
	 */
	private static int parseStringInData(byte[] recBytes, int pos, StringBuilder sb)
	{
		// A null builder skips the string. There is no bounds check, so a missing terminator runs
		// off the array end.
		if (sb == null)
			while (recBytes[pos] != 0) pos++;
		
		else
		{
			int start = pos;
			while (recBytes[pos] != 0) pos++;
			sb.append(new String(recBytes, start, pos - start, java.nio.charset.Charset.forName("windows-1252")));
		}

		// Returns the index just past the zero terminator, ready for the next string.
		return ++pos;
	}
	
	
	
	
	/**
	 * Find the record's type based on the code and the toc.
	 * @param code
	 * @param toc - the toc of the record url
	 * @return
	 */
	public static RecordType getRecordType(Context context, int code, int toc)
	{
		// Only codes with a journal database become journals, and a positive toc marks an article
		// within one. For example, code with a journal database and toc 0 gives journal, while toc
		// 5 gives journalarticle.
		return Journal.dbExists(context, code)? toc > 0? RecordType.journalarticle: RecordType.journal: RecordType.index;
	}
	
	
	
	/**
	 * Creates a record from a url string.
	 * @param context
	 * @param gotoUrl
	 * @param desiredCat
	 * @param title
	 * @return - the record, or null if the url is null
	 */
	public static Record createRecord(Context context, String gotoUrl, ContentCategory desiredCat, String title)
	{
		Record gotoRec = null;
		
		if (gotoUrl != null)
		{
			RecordUrl ru = new RecordUrl(gotoUrl);
			
			RecordType rt = Record.getRecordType(context, ru.getCode(), ru.getToc());
			gotoRec = Record.createRecord(rt, ru, desiredCat, title, System.currentTimeMillis());
		}
		
		return gotoRec;
	}
	
	
	/**
	 * Same as above, but includes a time
	 * @param context
	 * @param gotoUrl
	 * @param desiredCat
	 * @param title
	 * @param time
	 * @return
	 */
	public static Record createRecord(Context context, String gotoUrl, ContentCategory desiredCat, String title, long time)
	{
		Record gotoRec = null;
		
		if (gotoUrl != null)
		{
			RecordUrl ru = new RecordUrl(gotoUrl);
			
			RecordType rt = Record.getRecordType(context, ru.getCode(), ru.getToc());
			gotoRec = Record.createRecord(rt, ru, desiredCat, title, time);
		}
		
		return gotoRec;
	}
	
	public static Record createRecord(RecordType type, RecordUrl ru, ContentCategory desiredCat, String title, long time)
	{
		Record gotoRec = null;
		
		switch (type)
		{
			case journal:
				gotoRec = new Journal(ru.getCode(), desiredCat, title, time);
				break;
			
			case journalarticle:
				gotoRec = new JournalArticle(ru.getCode(), ru.getToc(), desiredCat, title, time);
				break;
			
			default:
				gotoRec = new IndexRecord(ru, desiredCat, title, time);
				break;
		}
		
		return gotoRec;
	}
	
	public boolean successfullyLoaded(){return loadResult == LoadResult.load_success;}
	
	public Category getCategory(Context context)
	{
		// Loads at most once. After a failure the getter returns null rather than querying the
		// database again.
		if (category == null && loadResult == LoadResult.not_loaded)	
			initialize(context);
				
		return loadResult == LoadResult.load_failure? null: category;
	}
	
	public String getTitle(Context context)
	{
		if (title == null && loadResult == LoadResult.not_loaded)
			initialize(context);
		
		return loadResult == LoadResult.load_failure? null: title;
	}
	
	
	/**
	 * Try to append javascript to webBody.
	 * @param js
	 * @return
	 */
	public boolean appendToHTMLBody(String js)
	{
		return sqlStyleRec != null? sqlStyleRec.appendToHTMLBody(js): false;
	}
	
	
	/**
	 * Compares two records by id.
	 * @param rec
	 * @return
	 */
	public boolean isSameAs(Record rec)
	{
		return rec.id == this.id;
	}
	
	
	/**
	 * Used for sorting records chronologically.
	 * @return
	 */
	public long getTime(){return time;}
	public void setTime(long t){time = t;}
	
	public String toString()
	{
		// Cuts the title to 15 characters for compact log output.
		return id + ":" + (title == null? "": title.substring(0, Math.min(title.length(), 15))) + " - " + category;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}


	public String getCurUrl() {
		return curUrl;
	}
	
	
	
	
	public void setCurUrl(String curUrl) {
		// URLs without an anchor get one built from the text after the last hyphen. For example,
		// "x-12" becomes "x-12#page12".
		if ( curUrl.contains("#"))
			this.curUrl = curUrl;
		else
			this.curUrl = curUrl + "#page"+curUrl.substring(curUrl.lastIndexOf("-")+1);
	}
	
	public void setAnchor(String ach)
	{
		this.anchor=ach;
	}
	
	public String getAnchor()
	{
		return anchor;
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String setString) {
		this.searchString = setString;
	}

	/**
	 * Parcels the record, base version which parcels useful instance variables for subclasses; subclasses will finish.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// The Parcel constructor reads these fields in exactly this order, so both must change
		// together.
		dest.writeInt(id);
		dest.writeParcelable(category, flags);
		dest.writeString(title);
		dest.writeString(anchor);
		dest.writeString(searchString);
	}

	/**
	 * Same as its behavior in SQLStyleRecord.
	 * - returns 1 in default
	 * @param context
	 * @return
	 */
	public int getType(Context context) 
	{
		// Unlike the title and category getters, this checks only the load state, so a record that
		// failed to load is not retried.
		if (loadResult == LoadResult.not_loaded) 
			initialize(context);

		if (sqlStyleRec != null) return sqlStyleRec.getType();
		
		return 1;
	}
	
	
	/**
	 * Same as its behavior in SQLStyleRecord.
	 * - returns -1 in default
	 * @param context
	 * @return
	 */
	public int getExamId(Context context) 
	{
		if (loadResult == LoadResult.not_loaded) 
			initialize(context);

		if (sqlStyleRec != null) return sqlStyleRec.getExamId();
		
		return -1;
	}
	
	public int getId(){return id;}
	
	public boolean isTagged(Context context)
	{
		FavoritesDB favDB = new FavoritesDB(context);
		return favDB.getIsTagged(FavoritesDB.getRecParamsForTagTable(this, null));
	}
}
