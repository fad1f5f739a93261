/*
 * Keeps a running count for each pair of category code and rec code in a local SQLite table, and
 * uploads those counts to a server. incrementCount does a read-then-write on one row: it bumps the
 * count of an existing row or inserts a new row with count 1. send turns every row into
 * "catCode,recCode,recCount", adds one fixed trailing entry, joins the entries with "|" and posts
 * them together with client details. It then empties the table when the reply is null, empty or
 * starts with "OK". Each public method opens its own database handle and closes it before
 * returning.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

public class Statistics{

	private static final String 	DBNAME = "stats.db";
	/**
	 * Column list appended directly after the table name in the CREATE TABLE statement, which is
	 * why it begins with a space and parenthesis.
	 */
	private static final String 	REC_CODE_COUNT_COLUMNS = " (catCode INTEGER, recCode INTEGER, recCount INTEGER);";
		
	private static final String		REC_CODE_COUNT_TABLE_NAME = "REC_CODE_TABLE";
	
	/**
	 * Mode 0 opens the database privately to the app. If opening throws, the method returns null,
	 * so callers must check the result. A failed CREATE is only logged, and the handle is still
	 * returned.
	 */
	private static SQLiteDatabase openOrCreateDB(Context context){
		SQLiteDatabase sqlDB = null;

		try {
			sqlDB = context.openOrCreateDatabase(DBNAME, 0, null);
		} catch (Exception ex) {
		}

		if (sqlDB != null) {
			try {
				sqlDB.execSQL("CREATE TABLE IF NOT EXISTS "+REC_CODE_COUNT_TABLE_NAME + REC_CODE_COUNT_COLUMNS);
			} catch (Exception ex){
				Log.i("ub", ex.toString());
			}
		}
		return sqlDB;
	}

	/**
	 * An update rewrites only recCount on the row matching both codes, while an insert writes all
	 * three columns. A null entry or catCode 0 is dropped, which agrees with the export skipping
	 * rows whose catCode is 0.
	 */
	private void storeEntryInDB(SQLiteDatabase sqlDB, RecCodeCount crc, boolean update){
		ContentValues entryValues = new ContentValues();
		if(crc == null || crc.catCode == 0){
			return;
		}
		if(update){
			entryValues.put("recCount", crc.recCount);
			sqlDB.update(REC_CODE_COUNT_TABLE_NAME, entryValues, "catCode="+crc.catCode+" AND recCode="+crc.recCode, null);
		}
		else{
			entryValues.put("catCode", crc.catCode);
			entryValues.put("recCode", crc.recCode);
			entryValues.put("recCount", crc.recCount);
			sqlDB.insert(REC_CODE_COUNT_TABLE_NAME, null, entryValues);
		}
	}

    public void incrementCount(Context context, String catName, int recCode){
    	// Turns the category name into its code through CategoriesDB, then counts exactly as the
    	// int overload does.
    	int catCode = CategoriesDB.getCategoriesDB(context).getCatCode(catName);
    	incrementCount(context, catCode, recCode);
    }
	
	/**
	 * Example: an existing row (5, 2, 3) is read, incremented in memory and written back as (5, 2,
	 * 4). A missing pair is inserted as (5, 2, 1). The cursor is closed before each write.
	 */
	public void incrementCount(Context context, int catCode, int recCode){
		SQLiteDatabase sqlDB = openOrCreateDB(context);
		
		Cursor c = sqlDB.query(REC_CODE_COUNT_TABLE_NAME, 
				new String[] {"catCode", "recCode", "recCount"}, 
				"catCode="+catCode + " AND recCode="+recCode, 
				null, 
				null, 
				null, 
				null);
		RecCodeCount entry;
		if(c.getCount() > 0){
			c.moveToFirst();
			entry = new RecCodeCount(c.getInt(0), c.getInt(1), c.getInt(2));
			c.close();
			entry.incrementCount();
			storeEntryInDB(sqlDB, entry, true);
		}
		else{
			c.close();
			entry = new RecCodeCount(catCode, recCode, 1);
			storeEntryInDB(sqlDB, entry, false);
		}
		sqlDB.close();
	}
	
	/**
	 * The extra entry "10000,0,<naoForStats>" is appended even when sqlDB is null or the table is
	 * empty, so the list always holds at least one string.
	 */
	private static ArrayList<String> getAllRecCodeCountStrings(SQLiteDatabase sqlDB, int naoForStats){
		ArrayList<String> recCodeCountStrings = new ArrayList<String>();
		
		if(sqlDB != null){
			Cursor c = null;
			try {
				c = sqlDB.query(REC_CODE_COUNT_TABLE_NAME,
						new String[] {"catCode", "recCode", "recCount"},
						null,
						null,
						null,
						null,
						null
				);
				c.moveToFirst();
				if(c.getCount() > 0){
					do{
						int catCode = c.getInt(c.getColumnIndex("catCode"));
						/*skip entries without a category code*/
						if(catCode == 0){
							// Inside a do-while, continue jumps to the moveToNext() condition, so
							// a skipped row still advances the cursor.
							continue;
						}
						int recCode = c.getInt(c.getColumnIndex("recCode"));
						int recCount = c.getInt(c.getColumnIndex("recCount"));
						String recCodeCountString = "";
						recCodeCountString += catCode;
						recCodeCountString += ",";
						recCodeCountString += recCode;
						recCodeCountString += ",";
						recCodeCountString += recCount;
						recCodeCountStrings.add(recCodeCountString);
					}while(c.moveToNext());
				}
			} finally{
				if(c!=null) {
					c.close();
				}
			}
		}
		
		String naoString = "";
		naoString += 10000;
		naoString += ",";
		naoString += 0;
		naoString += ",";
		naoString += naoForStats;
		recCodeCountStrings.add(naoString);
		return recCodeCountStrings;
	}
	
	/**
	 * Joins the entries with "|" and leaves no trailing separator. For example, ["5,2,4",
	 * "10000,0,7"] becomes "5,2,4|10000,0,7", and an empty list gives "".
	 */
	private static String getUrlRecCountString(ArrayList<String> recCodeCountStrings){
		String recCountString = "";
		int s = recCodeCountStrings.size();
		for(int i = 0; i < s; ++i){
			recCountString += recCodeCountStrings.get(i);
			if(i < s-1){
				recCountString += "|";
			}
		}
		
		return recCountString;
	}
	
	public void send(Context context, String baseUrl, String customerKey, String creatorId, int naoForStats, boolean isTabletMode){
		SQLiteDatabase sqlDB = openOrCreateDB(context);
		
		if(sqlDB != null){
			ArrayList<String> recCodeCountStrings = getAllRecCodeCountStrings(sqlDB, naoForStats);
			String recCountString = getUrlRecCountString(recCodeCountStrings);

			Log.i("ub", "stats sending recCountString: " + recCountString);
			
			String methodName = "cogniq/update/srs";

			HashMap <String, String> postParameters = new HashMap <String, String>();
			String url = baseUrl + methodName;
			postParameters.put("id", customerKey);
			postParameters.put("pl", UBActivity.getPlatform(isTabletMode));
			postParameters.put("ver", "5.2");
			postParameters.put("pv", UBActivity.getBuildString(context));
			postParameters.put("pr", creatorId);
			postParameters.put("co", recCountString);
			
			String response = null;
			// An UnknownHostException is swallowed and leaves response null.
			try{
				response = HttpConnectivity.httpPost(url, postParameters);
			} catch (UnknownHostException ex){
			}
			// A null, empty or "OK..." reply deletes every row. Any other reply keeps the rows, so
			// they are sent again with later counts added.
			if(response == null || response.equals("") || response.startsWith("OK")){
				/*clear the tracker db so the same info isn't resent next time stats are synced*/	
				sqlDB.delete(REC_CODE_COUNT_TABLE_NAME, null, null);
			}
			sqlDB.close();
		}
	}
	
	/**
	 * Mutable copy of one table row, used only between reading it and writing it back.
	 */
	private class RecCodeCount{
		int catCode = 0, recCode = 0, recCount = 0;
		
		RecCodeCount(int catCode, int recCode, int recCount){
			this.catCode = catCode;
			this.recCode = recCode;
			this.recCount = recCount;
		}
		
		void incrementCount(){
			++recCount;
		}
	}
}
