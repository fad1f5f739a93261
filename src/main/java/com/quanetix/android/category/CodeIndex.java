package com.quanetix.android.category;

import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The code index of a record-file title ("i_" + name): maps a record id to the record's position
 * in the record file. The file is a run of 6-byte entries sorted by id: i32 record id, u16
 * position (big-endian); a lookup is a binary search.
 */
class CodeIndex {
	static final int ENTRY_SIZE = 6;
	private byte[] data = new byte[0];

	CodeIndex(String indexName, String baseDataDir, String crId, String pkg) {
		File f = new File(UBActivity.getDataDir(baseDataDir, crId) + indexName);
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			byte[] b = new byte[(int) f.length()];
			int n = 0, r;
			while (n < b.length && (r = in.read(b, n, b.length - n)) > 0)
				n += r;
			data = b;
		} catch (IOException e) {
			Log.e("ub", "CodeIndex, " + f + ": " + e);
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { }
			}
		}
	}

	/**
	 * The record-file position of recId, or -1 when the index does not hold it.
	 */
	int getPosition(int recId) {
		int lo = 0, hi = data.length / ENTRY_SIZE - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			int p = mid * ENTRY_SIZE;
			int code = PalmHelper.getInt(data[p], data[p + 1], data[p + 2], data[p + 3]);
			if (code < recId)
				lo = mid + 1;
			else if (code > recId)
				hi = mid - 1;
			else
				return PalmHelper.getShort(data[p + 4], data[p + 5]);
		}
		return -1;
	}
}
