package com.quanetix.android.utility;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in CBC mode without padding, on the JDK's javax.crypto. Used by the registration reply
 * (sync.Authentication) and the DRM check (DanFish).
 */
public class Blowfish {
	private byte[] key = null;
	private byte[] iv = new byte[8];

	public Blowfish() {
	}

	/**
	 * @param mode kept for the callers' signature; the cipher is always Blowfish
	 * @param key  the key bytes (up to 56)
	 */
	public void setup(int mode, byte[] key) {
		this.key = key.clone();
	}

	public void setIV(byte[] iv) {
		this.iv = new byte[8];
		System.arraycopy(iv, 0, this.iv, 0, Math.min(8, iv.length));
	}

	/**
	 * Decrypts nBlocks blocks of 8 bytes from in[inOff] into out[outOff]. Blocks missing from in are
	 * not decrypted.
	 */
	public void decryptCBC(byte[] in, int inOff, byte[] out, int outOff, int nBlocks) throws Exception {
		int n = Math.min(nBlocks, (in.length - inOff) / 8);
		if (n <= 0)
			return;
		Cipher c = Cipher.getInstance("Blowfish/CBC/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "Blowfish"), new IvParameterSpec(iv));
		c.doFinal(in, inOff, 8 * n, out, outOff);
	}
}
