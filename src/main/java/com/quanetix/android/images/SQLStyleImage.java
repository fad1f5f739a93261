/*
 * Copies an image stored as a blob in a category's SQLite database into a cached file under the
 * temp data directory's "images/" folder, and sets the inherited fileName and fileUri to point at
 * it. The first constructor finds the database through SQLiteDB.getRecByCatcode and skips all
 * database work when the cached file already exists. Otherwise it reads the blob from table "dt"
 * by name, in 1,000,000-byte chunks when it is larger than that, and writes it next to a
 * ".nomedia" marker. The second constructor writes bytes the caller already holds to the same
 * path. Both constructors print failures and carry on.
 */
package com.quanetix.android.images;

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

public class SQLStyleImage extends ContentImage {

	public SQLStyleImage(Context ctx, String codeStr, String name) {
		super();
		// A non-numeric codeStr throws NumberFormatException here, outside the try block, so it
		// reaches the caller.
		int code = Integer.parseInt(codeStr);
		SQLiteDatabase sqlDB = null;
		Cursor cursor = null;
		String baseDataDir = ctx.getString(R.string.base_data_dir);
		String creatorId = PropsLoader.getCreatorId(ctx);
		SQLiteRec srec = SQLiteDB.getRecByCatcode(code, baseDataDir, creatorId);
		// With no database record, the constructor returns before fileName and fileUri are set.
		if (srec == null) return;
		try {
			// Prefixing the code keeps images with the same name from different categories apart,
			// e.g. "12-" + "logo.png".
			fileName = codeStr + "-" + name;
			
			File dataDir = new File(UBActivity.getDataTempDir(ctx));
			File localFile = new File(dataDir, "images/" + fileName);
			fileUri = Uri.fromFile(localFile);
			// An existing file acts as a cache hit: the database is opened only on a miss.
			if (!localFile.exists()) {
				String dataDirectory = UBActivity.getDataDir(baseDataDir, creatorId);
				String path = dataDirectory + srec.getDBName();
				sqlDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				if (sqlDB == null) return;
				byte[] rbytes = null;
				cursor = sqlDB.query("dt", new String[]{"length(data)"}, "name=?", new String[]{name}, null, null, null);
				cursor.moveToFirst();
				int dsize = 0;
				// When no row matches, dsize stays 0 and the small-blob branch runs; it finds no
				// row either, so rbytes stays null and no file is written.
				if (cursor.getCount() > 0) dsize = cursor.getInt(0);
				// large blobs are read in chunks
				 if (dsize > 1000000) {
					rbytes = new byte[dsize];
					int off = 0;
					// SQLite substr is 1-based, so start begins at 1. For dsize 2,500,000, the
					// reads start at 1 and 1,000,001 with length 1,000,000, then start at
					// 2,000,001 with no length for the last 500,000 bytes.
					int stop = 1000000;
					int start = 1;
					while (start <= dsize) {
						// On the first pass this closes the length(data) cursor.
						if (cursor != null) cursor.close();
						if (start + stop > dsize) {
							// Each query replaces cursor after the previous one is closed; the
							// last cursor is closed in finally.
							cursor = sqlDB.query("dt", new String[]{"substr(data, " + start + ")"}, "name=?", new String[]{name}, null, null, null);
						} else {
							cursor = sqlDB.query("dt", new String[]{"substr(data, " + start + ", " + stop + ")"}, "name=?", new String[]{name}, null, null, null);
						}
						cursor.moveToFirst();
						byte[] t = cursor.getBlob(0);
						System.arraycopy(t, 0, rbytes, off, t.length);
						// off and start advance by the bytes actually returned, so the chunks fill
						// rbytes end to end.
						off += t.length;
						start += t.length;
					}
				} else {
					cursor.close();
					cursor = sqlDB.query("dt", new String[]{"*"}, "name=?", new String[]{name}, null, null, null);
				    cursor.moveToFirst();
				    if (cursor.getCount() > 0) rbytes = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
				}

				if (rbytes != null) {
					File localDir = new File(dataDir, "images/");
					localDir.mkdirs();
					// The ".nomedia" marker stops the Android media scanner from listing the
					// cached images.
					File noMedia = new File(localDir, ".nomedia");
					noMedia.createNewFile();
					FileOutputStream fos = new FileOutputStream(localFile);
					try {
						fos.write(rbytes);
						fos.flush();
					} finally {
						fos.close();
					}
				}
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
			if (sqlDB != null) sqlDB.close();
		}
	}

	public SQLStyleImage(Context ctx, String codeStr, String name, byte[] data) {
		super();
		
		fileName = codeStr + "-" + name;
		
		File dataDir = new File(UBActivity.getDataTempDir(ctx));
		File localFile = new File(dataDir, "images/" + fileName);
		File noMedia = null;
		fileUri = Uri.fromFile(localFile);
		// With null data only the names are set; no file is created or removed.
		if (data != null) {
			File localDir = new File(dataDir, "images/");
			localDir.mkdirs();
			FileOutputStream fos = null;
			try {
				noMedia = new File(localDir, ".nomedia");
				noMedia.createNewFile();
				fos = new FileOutputStream(localFile);
				fos.write(data);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Flushing and closing happen in finally, so the stream is released even after a
				// failed write.
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
	}

}
