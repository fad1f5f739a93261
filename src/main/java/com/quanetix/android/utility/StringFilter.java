package com.quanetix.android.utility;

import java.util.regex.Pattern;

/**
 * Splits text on a literal delimiter, keeping empty fields (also trailing ones), so field numbers
 * stay fixed: "a||b|" with "|" gives ["a", "", "b", ""].
 */
public class StringFilter {

	public static String[] getStringArray(String text, String delim) {
		if (text == null)
			return new String[0];
		return text.split(Pattern.quote(delim), -1);
	}
}
