package com.quanetix.android.resource;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One row of res.db: id, type, version, extra and the blob, which comes either from the row or
 * from a ResEXRDB file (dbname, filepos, blobsize).
 *
 * Encrypted resources (ids 20001 to 29999 and type TST, the ones ResourceDB drops when they
 * become unreadable) are stored enciphered with the customer key: Blowfish in CBC mode over the
 * whole 8-byte blocks, IV "catinhat", as in the registration protocol; a shorter tail is stored
 * as is. setBlob deciphers them with the key the device was given.
 */
public class ResourceRec {
	private String id;
	private String type;
	private String ver;
	private String extra;
	private String dbname;
	private int filePos;
	private int blobSize;
	private byte[] blob = null;

	public ResourceRec(String id, String type, String ver, String extra, String dbname, int filePos, int blobSize) {
		this.id = id;
		this.type = type;
		this.ver = ver;
		this.extra = extra;
		this.dbname = dbname;
		this.filePos = filePos;
		this.blobSize = blobSize;
	}

	public static boolean isEncrypted(int id, String type) {
		return (id > 20000 && id < 30000) || "TST".equals(type);
	}

	/**
	 * Keeps the blob, deciphered with customerKey when this resource is an encrypted one.
	 */
	public void setBlob(Context context, byte[] data, String customerKey) {
		if (data != null && isEncrypted(getIDasInt(), type) && customerKey != null && customerKey.length() > 0) {
			data = decipher(data, customerKey);
		}
		blob = data;
	}

	private static byte[] decipher(byte[] data, String customerKey) {
		byte[] out = data.clone();
		int whole = (data.length / 8) * 8;
		if (whole == 0)
			return out;
		try {
			Cipher c = Cipher.getInstance("Blowfish/CBC/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(customerKey.getBytes("UTF-8"), "Blowfish"),
					new IvParameterSpec("catinhat".getBytes("UTF-8")));
			byte[] plain = c.doFinal(data, 0, whole);
			System.arraycopy(plain, 0, out, 0, whole);
		} catch (Exception e) {
			Log.e("ub", "ResourceRec.decipher: " + e);
		}
		return out;
	}

	public byte[] getBlob() {
		return blob;
	}

	public String getBlobAsString() {
		if (blob == null)
			return null;
		try {
			return new String(blob, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(blob);
		}
	}

	public int getIDasInt() {
		try {
			return Integer.parseInt(id);
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}

	public String getRID() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getVer() {
		return ver;
	}

	public String getExtra() {
		return extra;
	}

	public String getDBName() {
		return dbname;
	}

	public int getFilePos() {
		return filePos;
	}

	/** The stored size when the blob lives in a file, else the length of the blob read. */
	public int getBlobSize() {
		if (blobSize > 0)
			return blobSize;
		return blob == null ? 0 : blob.length;
	}

	public String toString() {
		return id + "|" + type + "|" + ver + "|" + extra;
	}
}
