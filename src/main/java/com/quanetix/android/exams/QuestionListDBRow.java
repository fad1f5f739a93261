/*
 * Copies one question-list row, keyed by utid, session id and test mode, from a Cursor. toString
 * joins its four fields with '^'. The column enum and type array are parallel, four entries each.
 */
package com.quanetix.android.exams;

import android.database.Cursor;

public class QuestionListDBRow {

	public static enum QuestionListTableColumn {
		utid, sess_id, test_mode, question_list
	}
	
	public static String[] QuestionListTableColumnTypes = {
		"TEXT", "INTEGER", "TEXT", "TEXT"
	};

	public String utid;
	public int sess_id;
	public String test_mode, question_list;
	
	/**
	 * Throws IllegalArgumentException if any of the four columns is missing.
	 */
	public QuestionListDBRow(Cursor c) {
		this.utid = c.getString(c.getColumnIndexOrThrow(QuestionListTableColumn.utid.name()));
		this.sess_id = c.getInt(c.getColumnIndexOrThrow(QuestionListTableColumn.sess_id.name()));
		this.test_mode = c.getString(c.getColumnIndexOrThrow(QuestionListTableColumn.test_mode.name()));
		this.question_list = c.getString(c.getColumnIndexOrThrow(QuestionListTableColumn.question_list.name()));
	}
	
	private String getParamString() {
		return utid + "^" + sess_id + "^" + test_mode + "^" + question_list;
	}
	
	public String toString() {
		String str = getParamString();
		if(str == null || str.length() <= 0) {
			str = super.toString();
		}
		return str;
	}
}
