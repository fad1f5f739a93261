/*
 * Copies one exam progress row from a Cursor into public fields, keyed by utid, session and
 * question code. It can render the row as a '^'-separated record for upload. ExamProgTableColumn
 * and ExamProgTableColumnTypes are parallel, so a column added to one needs an entry in the other.
 */
package com.quanetix.android.exams;

import android.database.Cursor;

import com.quanetix.android.ExamActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ExamProgressDBRow {

	public static enum ExamProgTableColumn {
		utid, sess_id, question_code, ans_list, correct, test_mode, time_stamp, sent_to_server, mode
	}
	
	/**
	 * Entry i is the SQL type of ExamProgTableColumn value i; both list nine entries.
	 */
	public static String[] ExamProgTableColumnTypes = {
		"TEXT", "INTEGER", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"
	};
	
	public String utid;
	public int sess_id;
	public int question_code;
	public String ans_list, correct, test_mode, time_stamp, sent_to_server, mode;
	
	/**
	 * The cursor must be on a row; getColumnIndexOrThrow throws IllegalArgumentException if any
	 * column is missing.
	 */
	public ExamProgressDBRow(Cursor c) {
		this.utid = c.getString(c.getColumnIndexOrThrow(ExamProgTableColumn.utid.name()));
		this.sess_id = c.getInt(c.getColumnIndexOrThrow(ExamProgTableColumn.sess_id.name()));
		this.question_code = c.getInt(c.getColumnIndexOrThrow(ExamProgTableColumn.question_code.name()));
		this.ans_list = c.getString(c.getColumnIndexOrThrow(ExamProgTableColumn.ans_list.name()));
		this.correct = c.getString(c.getColumnIndexOrThrow(ExamProgTableColumn.correct.name()));
		this.test_mode = c.getString(c.getColumnIndexOrThrow(ExamProgTableColumn.test_mode.name()));
		this.time_stamp = c.getString(c.getColumnIndexOrThrow(ExamProgTableColumn.time_stamp.name()));
		this.sent_to_server = c.getString(c.getColumnIndexOrThrow(ExamProgTableColumn.sent_to_server.name()));
		this.mode = c.getString(c.getColumnIndexOrThrow(ExamProgTableColumn.mode.name()));
	}
	
	/**
	 * The record holds utid, session, question code and answer list, joined with '^'. Next comes
	 * time_stamp, read as epoch milliseconds and formatted in the default time zone. Last is the
	 * mode argument, not the field, converted by ExamActivity.examModeStringToInt. A non-numeric
	 * time_stamp makes Long.parseLong throw NumberFormatException.
	 */
	public String getParamString(String mode) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return utid + "^" + sess_id + "^" + question_code + "^" + ans_list
			+ "^" + sdf.format(new Date(Long.parseLong(time_stamp))) + "^" + ExamActivity.examModeStringToInt(mode);
	}
	
	public String toString() {
		String str = getParamString(mode);
		if(str == null || str.length() <= 0) {
			str = super.toString();
		}
		return str;
	}
}
