package com.quanetix.android.videos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Caches a video stored as a blob in a per-category SQLite database, named "catCode-name".
 */
public class SQLStyleVideo  extends ContentVideo {
	
	public SQLStyleVideo(Context context, String catCode, String name) {
		
		// catCode must be numeric or parseInt throws before anything is cached.
		int intCatcode = Integer.parseInt(catCode);
		String baseDataDir = context.getString(R.string.base_data_dir);
		String creator_id = PropsLoader.getCreatorId(context);
		
		// look in database for the SQLite relationship 
		SQLiteRec srec = SQLiteDB.getRecByCatcode(intCatcode, baseDataDir, creator_id);		
		// With no matching record both fileName and fileUri stay null.
		if (srec == null)
			return;

		SQLiteDatabase sqlDB = null;
		Cursor c = null;		
				
		try {
			
			// check to see if video is in the cache
			fileName = catCode + '-' + name;
			
			File dir = new File(UBActivity.getDataTempDir(context));
			File videoFile = new File(dir, ContentVideo.VIDEO_DIR_NAME + fileName);
			
			fileUri = Uri.fromFile(videoFile);
			
			if (!videoFile.exists()) {
				// the video isn't cached locally, so get it
				// combine path and dbname to get the full path of the SQLite databasebase
				String dbPath = UBActivity.getDataDir(baseDataDir, creator_id) + srec.getDBName();
				
				// open the SQL Lite database in read-only mode
				sqlDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY 
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS );
	
				// Only reached when the file is not already cached.
				if (sqlDB != null) {
					
					byte[] video = null;
					int length = 0;
					
					// get the length of the video data
					c = sqlDB.query("dt", new String[] {"length(data)"}, 
							"name=?", new String[] {name}, null, null, null);
					// With no matching row length stays 0, so the whole-row branch runs and finds
					// no data.
					c.moveToFirst();
					
					// check to see if field was selected properly (if not, length = 0)
					if (c.getCount() > 0)
						length = c.getInt(0);
					
					// if the BLOB field is larger than 1,000,000 bytes, read in
					// chunks.  Else, read in the whole field
					if (length > 1000000) {
						// Large blobs are read in pieces of at most 1,000,000 bytes through
						// substr, which avoids pulling the whole field through the cursor in one
						// read.
						video = new byte[length];
						
						// records a pointer to the start of the current chunk
						int videoPtr = 0;
						
						// variable used to store the blob value
						byte[] videoChunk;
						
						// substr positions start at 1; for length 2,500,000 the reads start at 1,
						// 1,000,001 and 2,000,001, the last taking the remaining 500,000 bytes.
						for (int i = 1; i <= length; i+= videoChunk.length) {
							c.close();
							// check to see if the beginning of the next starting point is within bounds or not
							if (i + 1000000 > length)	{
								// if not, read in the rest of the data starting from i
								c = sqlDB.query("dt", new String[] {"substr(data, " + i + ")"}, 
										"name=?", new String[] {name}, null, null, null);
							} else {
								// if so, read in the next 1,000,000 bytes starting from i
								c = sqlDB.query("dt", new String[] {"substr(data, " + i + ", " + 1000000 + ")"}, 
										"name=?", new String[] {name}, null, null, null);
							}
							
							// read in the chunk
							c.moveToFirst();
							// Each query replaces c after the previous cursor is closed; the last
							// one is closed in finally.
							videoChunk = c.getBlob(0);
							
							// add current chunk to total blob byte array
							System.arraycopy(videoChunk, 0, video, videoPtr, videoChunk.length);
							
							// note in pointer where next stage of information should be copied into
							videoPtr += videoChunk.length;
						} 		
					} else {
						// read in the whole row
						c.close();
						c = sqlDB.query("dt", new String[] {"*"},	"name=?",
								new String[] {name}, null, null, null);			
						// Small blobs come from the full row, picking the "data" column by name.
						c.moveToFirst();
						
						// check if the data column was retrieved correctly
						if ( c.getCount() > 0) 
							video = c.getBlob(c.getColumnIndexOrThrow("data"));
					}
					
					// The cache file is written only when some data was read.
					if (video != null) {
						File d2 = new File(dir, VIDEO_DIR_NAME);
						d2.mkdirs();
						
						FileOutputStream fos = new FileOutputStream(videoFile);
						try {
							fos.write(video);
							fos.flush();
						} finally {
							fos.close();
						}
					}
				} 
			}
			
		} catch (SQLiteException e) {
			e.printStackTrace();
			discardCache();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			discardCache();
			
		} catch (IOException e) {
			e.printStackTrace();
			discardCache();
			
		} 
		catch (IllegalStateException e) {
			e.printStackTrace();
			discardCache();
			
		} finally {
			
			// Runs after success or any caught failure, so the cursor and database are closed
			// either way.
			if (c != null) 
				c.close();
			
			if (sqlDB != null) 
				sqlDB.close();
		}
	}
	
	private void checkBlob() {
	}
	
	private void discardCache() {
		if (fileUri != null)
			new File(fileUri.getPath()).delete();
	}
	
}
