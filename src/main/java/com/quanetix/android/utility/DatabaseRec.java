package com.quanetix.android.utility;

/**
 * One record of a record file (DatabaseFile): its bytes and its place in the file.
 */
public class DatabaseRec {
	private final byte[] bytes;
	private final int position;
	private final int attributes;
	private final int uniqueId;

	public DatabaseRec(byte[] bytes, int position, int attributes, int uniqueId) {
		this.bytes = bytes;
		this.position = position;
		this.attributes = attributes;
		this.uniqueId = uniqueId;
	}

	public byte[] getRecordBytes() {
		return bytes;
	}

	public int getPosition() {
		return position;
	}

	public int getAttributes() {
		return attributes;
	}

	public int getUniqueId() {
		return uniqueId;
	}
}
