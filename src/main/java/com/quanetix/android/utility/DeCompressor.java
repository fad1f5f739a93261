package com.quanetix.android.utility;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Decodes one text stream of a record (see README, "Palm-style titles"). At the offset a caller
 * passes lies a prefix: byte 0 the method (0 stored, 1 zlib), bytes 1 to 4 the text's length in
 * bytes (big-endian), and for pages one more byte (0); the stream follows the prefix, whose size
 * is the caller's skip (5 for a record header, 6 for a page). Text is windows-1252.
 */
public class DeCompressor {
	public enum DecompressResult {
		SUCCESS,
		NOT_ENOUGH_PIPES,
		BAD_OFFSET,
		UNKNOWN_METHOD,
		BAD_DATA,
		WRONG_LENGTH
	}

	public static final int METHOD_STORED = 0;
	public static final int METHOD_ZLIB = 1;
	public static final String ERROR_PREFIX = "$Error$";
	private static final String CHARSET = "windows-1252";

	private DecompressResult error = DecompressResult.SUCCESS;

	/**
	 * One decompressor per stream; data and offset are checked when decompress is called. All
	 * records use the one layout, so oracleBible changes nothing.
	 */
	public static DeCompressor getDecompressor(Context context, byte[] data, int offset, boolean oracleBible) {
		return new DeCompressor();
	}

	/**
	 * The text of the stream at offset, or "$Error$" followed by the reason (also given by
	 * getError()).
	 */
	public String decompress(Context context, byte[] data, int offset, int skip) {
		error = DecompressResult.SUCCESS;
		if (data == null || offset < 0 || skip < 5 || offset + skip > data.length)
			return fail(DecompressResult.BAD_OFFSET);
		int method = data[offset] & 0xff;
		int len = PalmHelper.getInt(data[offset + 1], data[offset + 2], data[offset + 3], data[offset + 4]);
		if (len < 0)
			return fail(DecompressResult.WRONG_LENGTH);
		int start = offset + skip;
		byte[] text;
		if (method == METHOD_STORED) {
			if (len > data.length - start)
				return fail(DecompressResult.WRONG_LENGTH);
			text = new byte[len];
			System.arraycopy(data, start, text, 0, len);
		} else if (method == METHOD_ZLIB) {
			Inflater inflater = new Inflater();
			try {
				inflater.setInput(data, start, data.length - start);
				text = new byte[len];
				int n = 0;
				while (n < len && !inflater.finished()) {
					int got = inflater.inflate(text, n, len - n);
					if (got == 0 && (inflater.needsInput() || inflater.needsDictionary()))
						break;
					n += got;
				}
				if (n != len)
					return fail(DecompressResult.WRONG_LENGTH);
				if (!inflater.finished()) {
					// the stream must end exactly at the stated length
					byte[] one = new byte[1];
					if (inflater.inflate(one) != 0 || !inflater.finished())
						return fail(DecompressResult.WRONG_LENGTH);
				}
			} catch (DataFormatException e) {
				return fail(DecompressResult.BAD_DATA);
			} finally {
				inflater.end();
			}
		} else {
			return fail(DecompressResult.UNKNOWN_METHOD);
		}
		try {
			return new String(text, CHARSET);
		} catch (UnsupportedEncodingException e) {
			return fail(DecompressResult.BAD_DATA);
		}
	}

	public DecompressResult getError() {
		return error;
	}

	/**
	 * Writes every character above 127 as a numeric entity, e.g. U+2022 becomes "&#8226;", so the
	 * page holds plain ASCII.
	 */
	public String convertSpecial(String in) {
		StringBuilder sb = null;
		int len = in.length();
		for (int i = 0; i < len; i++) {
			char c = in.charAt(i);
			if (c > 127) {
				if (sb == null) {
					sb = new StringBuilder(len + 16);
					sb.append(in, 0, i);
				}
				sb.append("&#").append((int) c).append(';');
			} else if (sb != null) {
				sb.append(c);
			}
		}
		return sb == null ? in : sb.toString();
	}

	private String fail(DecompressResult r) {
		error = r;
		return ERROR_PREFIX + r.name();
	}
}
