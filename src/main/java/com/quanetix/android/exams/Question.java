/*
 * Represents one test question loaded from a Cursor and builds its page through SQLStyleRecord,
 * using its category's css property and mask. Every getHtml or getHead call rebuilds the record
 * with a marker span carrying the question number and mode, which the page can read. The answered
 * and correct flags live only in memory until reset() clears them.
 */
package com.quanetix.android.exams;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.SQLStyleRecord;

public class Question {

	public enum TQDBCol {
		test_id, code, q_order
	}

	public int testId, code, qOrder;
	private SQLStyleRecord sqlStyleRec = null;
	private boolean answered = false, correct = false;
	private ContentCategory cat;
	
	public Question(Cursor c, ContentCategory category) {
		this.cat = category;
		this.testId = c.getInt(c.getColumnIndexOrThrow(TQDBCol.test_id.name()));
		this.code = c.getInt(c.getColumnIndexOrThrow(TQDBCol.code.name()));
		this.qOrder = c.getInt(c.getColumnIndexOrThrow(TQDBCol.q_order.name()));
	}
	
	/**
	 * Replaces any earlier record, so the output always reflects the qNum and mode of the latest
	 * call.
	 */
	private void initialize(Context context, int qNum, String mode) {
		Log.i("jjj", "initializing question qNum: " + qNum + ", mode: " + mode);
		String bodyInjection = "<span id=\"questionInformation\" data-number=\"" + qNum + "\" data-mode=\"" + mode + "\"/>";
		sqlStyleRec = new SQLStyleRecord(
			context,
			code,
			cat,
			cat.getProperty(context, "css"),
			cat.getMask(),
			bodyInjection,
			false
		);
	}
	
	public String getHtml(Context context, int qNum, String mode) {
		initialize(context, qNum, mode);
		return sqlStyleRec.getHTML();
	}
	
	/**
	 * Builds with question number 1 and returns only the head.
	 */
	public String getHead(Context context, String mode) {
		initialize(context, 1, mode);
		return sqlStyleRec.getHead();
	}
	
	public void setAnswered() { answered = true; }
	public void setCorrect(boolean correct) { this.correct = correct; } 
	public boolean getIsAnswered() { return answered; }
	public boolean getIsCorrect() { return correct; }
	
	public void reset() {
		answered = false;
		correct = false;
	}
}
