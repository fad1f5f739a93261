/*
 * Holds one course-progress table row read from a Cursor and can format a completed session as a
 * caret-separated parameter string.
 */
package com.quanetix.android.exams;

import android.database.Cursor;

import com.quanetix.android.ExamActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CourseProgressDBRow {
	/**
	 * Column names come from these constant names, and CourseProgTableColumnTypes gives each one's
	 * SQL type in the same order, so the two must stay aligned.
	 */
	public static enum CourseProgTableColumn { utid, sess_id, test_mode, completion_date, reset_date, sent_to_server, mode };
	public static String[] CourseProgTableColumnTypes = new String[] {"TEXT", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT" };
	
	public String utid;
	public int sess_id;
	public String test_mode;
	public String completion_date;
	public String reset_date;
	public String sent_to_server;
	public String mode;
	
	/**
	 * getColumnIndexOrThrow throws if the cursor lacks any of the seven columns.
	 */
	public CourseProgressDBRow(Cursor c) {
		utid                 = c.getString(c.getColumnIndexOrThrow(CourseProgTableColumn.utid.name()));
		sess_id              = c.getInt(c.getColumnIndexOrThrow(CourseProgTableColumn.sess_id.name()));
		test_mode            = c.getString(c.getColumnIndexOrThrow(CourseProgTableColumn.test_mode.name()));
		completion_date      = c.getString(c.getColumnIndexOrThrow(CourseProgTableColumn.completion_date.name()));
		reset_date           = c.getString(c.getColumnIndexOrThrow(CourseProgTableColumn.reset_date.name()));
		sent_to_server       = c.getString(c.getColumnIndexOrThrow(CourseProgTableColumn.sent_to_server.name()));
		mode                 = c.getString(c.getColumnIndexOrThrow(CourseProgTableColumn.mode.name()));
	}
	
	public String getParamString() {
		String s = null;
		
		// A null or empty completion date means the session is not completed, and the result stays
		// null.
		if (completion_date != null && completion_date.length() != 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// completion_date is parsed as epoch milliseconds and formatted in the device's
			// default time zone; a non-numeric value throws NumberFormatException. The result has
			// the form utid^sess_id^yyyy-MM-dd HH:mm:ss^modeNumber, with the mode converted by
			// ExamActivity.examModeStringToInt.
			s = utid + "^" + sess_id + "^" + sdf.format(new Date(Long.parseLong(completion_date))) + 
				"^" + ExamActivity.examModeStringToInt(mode);
		}
		
		return s;
	}
	
	public String toString() {
		String str = getParamString();
		// Without a completion date this falls back to Object's default string.
		if (str != null && str.length() > 0) {
			return str;
		} else {
			return super.toString();
		}
	}
}
