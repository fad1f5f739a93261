package com.quanetix.android.utility;

import android.util.Log;

/**
 * The DRM check of UBActivity.testDRM: resource id 2 holds, Blowfish-CBC encrypted, the 56-character
 * key made of the device id and the lower-cased customer key (padded as the registration key is,
 * see sync.Authentication.decrypt). The check passes only when the decrypted text is that key.
 */
public class DanFish {

	public DanFish() {
	}

	/**
	 * @param src  the encrypted blob
	 * @param dest receives the decrypted bytes (dest.length / 8 blocks)
	 */
	public boolean isOK(byte[] src, byte[] dest, String deviceID, String key) {
		String k = deviceID + key;
		int diff = 56 - k.length();
		if (diff <= 0) {
			k = k.substring(0, 56);
		}
		else {
			String extra = ("Northwind Health develops next-generation knowledge management systems for healthcare. The " +
					"company's handheld and Web-based technology platform and information architecture services provide the infrastructure" +
			" and tools to deploy advanced systems for acquiring, managing, and sharing knowledge.").substring(0, diff);
			k += extra;
		}
		if (src == null || src.length < 56 || dest.length < 56)
			return false;

		try {
			Blowfish cipher = new Blowfish();
			cipher.setup(2, k.getBytes("UTF-8"));
			cipher.setIV("catinhat".getBytes("UTF-8"));
			cipher.decryptCBC(src, 0, dest, 0, dest.length / 8);
			return new String(dest, 0, 56, "UTF-8").equals(k);
		} catch (Exception e) {
			Log.e("ub", "problem in isOK decryption: " + e);
		}
		return false;
	}
}
