package com.quanetix.android.sync;

/**
 * One SQL-style title as registered in D/sqlitedbs.db: its category code, the name of its SQLite
 * file in D and the file's version.
 */
public class SQLiteRec {
	private final int catcode;
	private final String dbName;
	private final int version;

	public SQLiteRec(int catcode, String dbName, int version) {
		this.catcode = catcode;
		this.dbName = dbName;
		this.version = version;
	}

	public int getCatcode() {
		return catcode;
	}

	public String getDBName() {
		return dbName;
	}

	public int getVersion() {
		return version;
	}
}
