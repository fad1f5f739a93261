package com.quanetix.android.medline;

import android.content.Context;
import android.os.Parcelable;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Something the Medline screens keep in medline.db (favorites and Recent): a search or a
 * citation, with the date it was saved.
 */
public abstract class MedlineDBSavable implements Parcelable {

	/** Save date in epoch milliseconds; 0 when never saved. */
	protected long date = 0;

	public abstract MedlineDB.SavableType getSavableType();

	/** The key the row is stored and found by. */
	public abstract String getKeyString();

	/** The text stored in the params column, read back by the subclass's (String, long) constructor. */
	public abstract String getParamsString();

	public abstract String getViewKey();

	public abstract int getFormPage();

	/** The text shown for this savable in lists. */
	public abstract String getDisplayString();

	public long getSaveDate() {
		return date;
	}

	public void setSaveDate(long date) {
		this.date = date;
	}

	/**
	 * The save date as the device formats dates and times, or "" if there is none.
	 */
	public String getFormattedDate(Context context) {
		if (date <= 0)
			return "";
		Date d = new Date(date);
		return DateFormat.getDateFormat(context).format(d) + " " + DateFormat.getTimeFormat(context).format(d);
	}
}
