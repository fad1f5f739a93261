package com.quanetix.android.utility;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A record file in the Palm database layout (see README, "Palm-style titles"): a 78-byte header
 * (name[32] ... type[4] at 60, creator[4] at 64, u16 record count at 76), then one 8-byte entry
 * per record (u32 offset, u8 attributes, u24 unique id); record n runs from its offset to the
 * next record's offset, the last one to the end of the file. Numbers are big-endian.
 */
public class DatabaseFile {
	public static final int HEADER_SIZE = 78;
	public static final int ENTRY_SIZE = 8;

	private final String dataDir;
	private File file = null;
	private String name = null;
	private int[] offsets = null;
	private int[] attributes = null;
	private int[] uniqueIds = null;
	private long fileLength = 0;
	private boolean ok = false;

	public DatabaseFile(String dataDir, String crId) {
		this.dataDir = dataDir;
	}

	/**
	 * Opens dataDir + name and reads its record list. readOnly: the file is never written here
	 * either way; checkOffsets: also refuse a file whose record offsets run backwards or past its
	 * end. The creator id is part of the file name and is not checked again.
	 *
	 * @return isOK()
	 */
	public boolean open(String name, String crId, boolean readOnly, boolean checkOffsets) {
		ok = false;
		this.name = name;
		file = new File(dataDir, name);
		if (!file.isFile()) {
			Log.e("ub", "DatabaseFile.open, no file: " + file);
			return false;
		}
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			fileLength = raf.length();
			if (fileLength < HEADER_SIZE)
				return false;
			raf.seek(76);
			int n = raf.readUnsignedShort();
			if (HEADER_SIZE + (long) n * ENTRY_SIZE > fileLength)
				return false;
			byte[] table = new byte[n * ENTRY_SIZE];
			raf.readFully(table);
			offsets = new int[n];
			attributes = new int[n];
			uniqueIds = new int[n];
			for (int i = 0; i < n; i++) {
				int p = i * ENTRY_SIZE;
				offsets[i] = PalmHelper.getInt(table[p], table[p + 1], table[p + 2], table[p + 3]);
				attributes[i] = table[p + 4] & 0xff;
				uniqueIds[i] = PalmHelper.getInt((byte) 0, table[p + 5], table[p + 6], table[p + 7]);
				if (checkOffsets && (offsets[i] < HEADER_SIZE + n * ENTRY_SIZE || offsets[i] > fileLength
						|| (i > 0 && offsets[i] < offsets[i - 1]))) {
					Log.e("ub", "DatabaseFile.open, bad offset of record " + i + " in " + name);
					return false;
				}
			}
			ok = true;
		} catch (IOException e) {
			Log.e("ub", "DatabaseFile.open " + file + ": " + e);
		} finally {
			if (raf != null) {
				try { raf.close(); } catch (IOException e) { }
			}
		}
		return ok;
	}

	public boolean isOK() {
		return ok;
	}

	public String getName() {
		return name;
	}

	public int getNumberOfRecords() {
		return ok ? offsets.length : 0;
	}

	/**
	 * Record n (0-based) read from the file, or null when n is out of range or the read fails.
	 */
	public DatabaseRec readNthItem(int n) {
		if (!ok || n < 0 || n >= offsets.length)
			return null;
		long start = offsets[n];
		long end = n + 1 < offsets.length ? offsets[n + 1] : fileLength;
		if (start > end || end > fileLength)
			return null;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			byte[] b = new byte[(int) (end - start)];
			raf.seek(start);
			raf.readFully(b);
			return new DatabaseRec(b, n, attributes[n], uniqueIds[n]);
		} catch (IOException e) {
			Log.e("ub", "DatabaseFile.readNthItem " + n + " of " + name + ": " + e);
			return null;
		} finally {
			if (raf != null) {
				try { raf.close(); } catch (IOException e) { }
			}
		}
	}

	public DatabaseRec get(int n) {
		return readNthItem(n);
	}
}
