package com.quanetix.android.resource;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A resource file beside res.db (in the data dir, named by the row's dbname) that holds blobs too
 * big for the table: each row names its blob by file position and size.
 */
public class ResEXRDB {
	private String dbname;

	public ResEXRDB(String dbname) {
		this.dbname = dbname;
	}

	/**
	 * Reads rr's blob (blobsize bytes at filepos) and hands it to rr.setBlob, which deciphers
	 * encrypted resources; a missing file or short read leaves the blob null.
	 */
	public void getBlob(Context context, ResourceRec rr, String customerKey, String creatorId) {
		File f = new File(UBActivity.getDataDir(context.getString(R.string.base_data_dir), creatorId) + dbname);
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(f, "r");
			int size = rr.getBlobSize();
			if (size <= 0 || rr.getFilePos() < 0 || rr.getFilePos() + (long) size > raf.length())
				return;
			byte[] data = new byte[size];
			raf.seek(rr.getFilePos());
			raf.readFully(data);
			rr.setBlob(context, data, customerKey);
		} catch (IOException e) {
			Log.e("ub", "ResEXRDB.getBlob " + dbname + ": " + e);
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
