/*
 * Keeps a learner's exam progress in a local SQLite database with three tables: one row per
 * session in course_prog, answers per question in exam_prog, and the chosen question codes per
 * session in question_list. getDB hands out one cached instance, whose constructor builds the
 * tables from column enums and type arrays in the row classes through getColNames. A session is
 * opened by getExamSession, given questions by setQuestionList, filled by updateQuestion, and
 * ended by completeExam or resetExam. Changed rows get sent_to_server "false"; the getUnsent
 * methods collect such rows and the setUnsent methods flag them "true". Rows are matched on utid,
 * sess_id and test_mode, with question_code added for answers.
 */
package com.quanetix.android.exams;

import static com.quanetix.android.exams.CourseProgressDBRow.CourseProgTableColumnTypes;
import static com.quanetix.android.exams.ExamProgressDBRow.ExamProgTableColumnTypes;
import static com.quanetix.android.exams.QuestionListDBRow.QuestionListTableColumnTypes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.exams.CourseProgressDBRow.CourseProgTableColumn;
import com.quanetix.android.exams.ExamProgressDBRow.ExamProgTableColumn;
import com.quanetix.android.exams.QuestionListDBRow.QuestionListTableColumn;

import java.io.File;
import java.util.ArrayList;

public class ExamProgressDB {

	/**
	 * File name used both to open the database and, in getDB, to check whether the file still
	 * exists.
	 */
	private static final String DB_NAME = "quizprog.db";

	/**
	 * Each constant's name() is used as a table name, and each one has its own case in
	 * getColNames.
	 */
	public static enum DBTable {
		course_prog, exam_prog, question_list
	};

	/**
	 * Left null when opening or table creation failed; getDB then discards the instance.
	 */
	private SQLiteDatabase sqliteDB = null;
	/**
	 * Shared cached instance, cleared by removeAll and rebuilt by getDB when the database file is
	 * missing.
	 */
	private static ExamProgressDB instance = null;

	/**
	 * Opens or creates the file with mode 0 and no cursor factory, then creates only the tables
	 * that are missing, so an existing file keeps its rows. An SQLException is logged and leaves
	 * sqliteDB null, which getDB treats as failure.
	 */
	private ExamProgressDB(Context context) {

		try {
			sqliteDB = context.openOrCreateDatabase(DB_NAME, 0, null);
			if (sqliteDB != null) {
				sqliteDB.execSQL("CREATE TABLE IF NOT EXISTS " + DBTable.course_prog.name() + " ("
						+ getColNames(DBTable.course_prog) + ");");
				sqliteDB.execSQL("CREATE TABLE IF NOT EXISTS " + DBTable.exam_prog.name() + " ("
						+ getColNames(DBTable.exam_prog) + ");");
				sqliteDB.execSQL("CREATE TABLE IF NOT EXISTS " + DBTable.question_list.name() + " ("
						+ getColNames(DBTable.question_list) + ");");
			}
		} catch (SQLException e) {
			Log.i("jjj", e.toString());
			sqliteDB = null;
		}
	}

	/**
	 * Returns null when the database could not be opened, so callers must check the result. If the
	 * file was deleted while an instance was cached, a fresh instance is built and the tables are
	 * created again.
	 */
	public static ExamProgressDB getDB(Context context) {
		File dbFile = context.getDatabasePath(DB_NAME);
		if (!dbFile.exists())
			instance = null;
		if (instance == null) {
			instance = new ExamProgressDB(context);
			if (instance.sqliteDB == null)
				instance = null;
		}
		return instance;
	}

	/**
	 * Logs every exam_prog row, oldest time stamp first. It does nothing until some call to getDB
	 * has cached an instance.
	 */
	public static void dbLogDump(Context context) {
		if (instance != null) {
			String[] cols = new String[] { "*" };
			Cursor c = getDB(context).sqliteDB.query(DBTable.exam_prog.name(), cols, null, null, null, null,
					ExamProgTableColumn.time_stamp.name());
			// On an empty table n is 0 and the loop does not run, so the failed move does no harm.
			c.moveToFirst();
			int n = c.getCount();
			Log.i("UB_EXAM", "num rows in exam_link prog table: " + n);
			for (int i = 0; i < n; i++) {
				Log.i("UB_EXAM", new ExamProgressDBRow(c).toString());
				c.moveToNext();
			}
			c.close();
		}
	}

	/**
	 * Deletes all rows but keeps the three tables. After this call the object it was called on
	 * holds a closed database, so callers must fetch a new one from getDB.
	 */
	public void removeAll() {
		sqliteDB.delete(DBTable.course_prog.name(), null, null);
		sqliteDB.delete(DBTable.exam_prog.name(), null, null);
		sqliteDB.delete(DBTable.question_list.name(), null, null);
		// The database is closed and the cached instance is dropped, so getDB opens it again.
		sqliteDB.close();
		instance = null;
	}

	/**
	 * Pairs each column constant with the type string at the same index in the matching static
	 * array, so the array must follow the enum's order and be at least as long. Example: columns
	 * a, b with types TEXT, INTEGER give "a TEXT,b INTEGER". The result is used inside CREATE
	 * TABLE, so the order of the enum is also the column order of the table, which getAnswer
	 * relies on.
	 */
	public String getColNames(DBTable dbTable) {
		String result = "";
		int i= 0;
		switch (dbTable) {
		case course_prog: {
			CourseProgTableColumn[] cVals = CourseProgTableColumn.values();
			for (CourseProgTableColumn col : cVals)
				result += col.name() + " " + CourseProgTableColumnTypes[i++] + ",";
			result = result.substring(0, result.length() - 1); // remove last comma
			break;
		}
		case exam_prog: {
			ExamProgTableColumn[] qVals = ExamProgTableColumn.values();
			for (ExamProgTableColumn col : qVals)
				result += col.name() + " " + ExamProgTableColumnTypes[i++] + ",";
			result = result.substring(0, result.length() - 1); // remove last comma
			break;
		}
		case question_list: {
			QuestionListTableColumn[] qlVals = QuestionListTableColumn.values();
			for (QuestionListTableColumn col : qlVals)
				result += col.name() + " " + QuestionListTableColumnTypes[i++] + ",";
			result = result.substring(0, result.length() - 1); // remove last comma
			break;
		}
		}
		return result;
	}

	/**
	 * Returns the test_mode value of every course_prog row for this utid whose reset_date is null
	 * or empty, meaning the session was not reset. The count query comes first, so an unknown utid
	 * gives an empty list. If two open sessions share a test mode, that value appears twice.
	 */
	public ArrayList<String> getOpenSessionsForExam(String utid) {

		ArrayList<String> instIDs = new ArrayList<String>();
		String[] cols = new String[] { "count(*)" };
		String[] selectionArgs = new String[] { utid };
		String whereClause = ExamProgTableColumn.utid.name() + "=?";

		Cursor c = sqliteDB.query(DBTable.course_prog.name(), cols, whereClause, selectionArgs, null, null, null);
		c.moveToFirst();
		int numExamDBEntries = c.getInt(0);
		c.close();

		if (numExamDBEntries > 0) { // collect the sessions that were not reset
			String[] cols1 = new String[] { CourseProgTableColumn.test_mode.name(),
					CourseProgTableColumn.reset_date.name() };
			c = sqliteDB.query(DBTable.course_prog.name(), cols1, whereClause, selectionArgs, null, null, null);
			c.moveToFirst();
			int nRows = c.getCount();

			for (int i = 0; i < nRows; i++) {
				// Column 0 is test_mode, following the order of cols1.
				String instId = c.getString(0);
				String resetDate = c.getString(1);
				if (resetDate == null || resetDate.length() == 0)
					instIDs.add(instId);
				c.moveToNext();
			}
			c.close();
		}
		return instIDs;
	}

	/**
	 * Finds the session to use for this utid and test mode. With no rows the id is 0. Otherwise
	 * SQLite returns reset_date from the row that holds MAX(sess_id): empty means that session is
	 * still open and its id is returned, and a set date means the next id is used. Example:
	 * sessions 0 and 1 both reset give 2. A new row is inserted only when no session is open and
	 * startNewSession is true. When startNewSession is false, the method returns the id a new
	 * session would get and inserts nothing.
	 */
	public int getExamSession(String utid, String testMode, boolean startNewSession) {

		int sessionId = 0;
		boolean examInProgress = false;
		String[] cols = new String[] { "count(*)" };
		String[] selectionArgs = new String[] { utid, testMode };
		String whereClause = ExamProgTableColumn.utid.name() + "=? and " + ExamProgTableColumn.test_mode.name()
				+ "=?";

		Cursor c = sqliteDB.query(DBTable.course_prog.name(), cols, whereClause, selectionArgs, null, null, null);
		c.moveToFirst();
		int numExamDBEntries = c.getInt(0);
		c.close();

		if (numExamDBEntries > 0) { // check if last exam was reset
			String[] cols1 = new String[] { "MAX(" + CourseProgTableColumn.sess_id.name() + ")",
					CourseProgTableColumn.reset_date.name() };
			c = sqliteDB.query(DBTable.course_prog.name(), cols1, whereClause, selectionArgs, null, null, null);
			c.moveToFirst();
			sessionId = c.getInt(0);
			String resetDate = c.getString(1);
			if (resetDate == null || resetDate.length() == 0)
				examInProgress = true;
			else
				sessionId++;
			c.close();
		}
		// A completed "test" session keeps an empty reset_date, so it counts as open here and no
		// new session starts.
		if (!examInProgress && startNewSession) {
			ContentValues entryValues = new ContentValues();
			entryValues.put(CourseProgTableColumn.utid.name(), utid);
			entryValues.put(CourseProgTableColumn.sess_id.name(), sessionId);
			entryValues.put(CourseProgTableColumn.test_mode.name(), testMode);
			entryValues.put(CourseProgTableColumn.completion_date.name(), "");
			entryValues.put(CourseProgTableColumn.reset_date.name(), "");
			entryValues.put(CourseProgTableColumn.sent_to_server.name(), "false");
			// Stores the mode that ServerPolling reports at the time the session starts.
			entryValues.put(CourseProgTableColumn.mode.name(), ServerPolling.getInstance().getMode());
			sqliteDB.insert(DBTable.course_prog.name(), null, entryValues);
		}
		return sessionId;
	}

	/**
	 * Changes only an existing session row and never inserts one. completion_date gets the current
	 * millis. In mode "test", reset_date stays empty, so getExamSession keeps returning this
	 * session. In any other mode reset_date gets the same stamp, which ends the session.
	 * sent_to_server goes back to "false" so getUnsentExamRows picks the row up.
	 */
	public void completeExam(String utid, int sessionId, String testModeInstId, String mode) {
		String[] cols = new String[] { "*" };
		String whereClause = CourseProgTableColumn.utid.name() + "=? and " + CourseProgTableColumn.sess_id.name()
				+ "=? and " + CourseProgTableColumn.test_mode.name() + "=?";
		// The leading unary plus has no effect. The int is turned into a string because selection
		// args are strings.
		String[] selectionArgs = new String[] { utid, +sessionId + "", testModeInstId };
		Cursor c = sqliteDB
				.query(DBTable.course_prog.name(), cols, whereClause, selectionArgs, null, null, null);
		c.moveToFirst();
		if (c.getCount() > 0) {
			ContentValues entryValues = new ContentValues();
			long ts = System.currentTimeMillis();
			entryValues.put(CourseProgTableColumn.completion_date.name(), "" + ts);
			entryValues.put(CourseProgTableColumn.reset_date.name(), mode.equals("test") ? "" : ("" + ts));
			entryValues.put(CourseProgTableColumn.sent_to_server.name(), "false");
			
			sqliteDB.update(DBTable.course_prog.name(), entryValues, whereClause, selectionArgs);
		}
		c.close();
	}

	/**
	 * Ends an existing session by stamping reset_date, so the next getExamSession moves to a new
	 * id, and flags the row for sending again. completion_date is not touched, so
	 * getUnsentExamRows returns the row only if the session had been completed before.
	 */
	public void resetExam(String utid, int sessionId, String testMode) {
		String[] cols = new String[] { "*" };
		String whereClause = CourseProgTableColumn.utid.name() + "=? and " + CourseProgTableColumn.sess_id.name()
				+ "=? and " + CourseProgTableColumn.test_mode.name() + "=?";
		String[] selectionArgs = new String[] { utid, +sessionId + "", testMode };
		Cursor c = sqliteDB
				.query(DBTable.course_prog.name(), cols, whereClause, selectionArgs, null, null, null);
		c.moveToFirst();
		if (c.getCount() > 0) {
			ContentValues entryValues = new ContentValues();
			long ts = System.currentTimeMillis();
			entryValues.put(CourseProgTableColumn.reset_date.name(), "" + ts);
			entryValues.put(CourseProgTableColumn.sent_to_server.name(), "false");
			sqliteDB.update(DBTable.course_prog.name(), entryValues, whereClause, selectionArgs);
		}
		c.close();
	}

	/**
	 * True only when a matching row exists and its completion_date is non-empty. If several rows
	 * match, the first one decides.
	 */
	public boolean isExamCompleted(String utid, int sessionId, String testMode) {
		String[] cols = new String[] { CourseProgTableColumn.completion_date.name() };
		String whereClause = CourseProgTableColumn.utid.name() + "=? and " + CourseProgTableColumn.sess_id.name()
				+ "=? and " + CourseProgTableColumn.test_mode.name() + "=?";
		String[] selectionArgs = new String[] { utid, +sessionId + "", testMode };
		Cursor c = sqliteDB
				.query(DBTable.course_prog.name(), cols, whereClause, selectionArgs, null, null, null);
		c.moveToFirst();
		boolean hasCompletedDate = false;
		if (c.getCount() > 0) {
			String completedDate = c.getString(0);
			hasCompletedDate = completedDate != null && completedDate.length() > 0 ? true : false;
		}
		c.close();
		return hasCompletedDate;
	}

	/**
	 * Counts the comma-separated codes stored by setQuestionList. Example: "12,7,30" gives 3. No
	 * stored row gives 0.
	 */
	public int getNumQuestions(String utid, int sessionId, String testMode) {
		int num = 0;
		String[] cols = new String[] { QuestionListTableColumn.question_list.name() };
		String whereClause = QuestionListTableColumn.utid.name() + "=? and " + QuestionListTableColumn.sess_id.name()
				+ "=? and " + QuestionListTableColumn.test_mode.name() + "=?";
		String[] selectionArgs = new String[] { utid, +sessionId + "", testMode };
		Cursor c = sqliteDB.query(true, DBTable.question_list.name(), cols, whereClause, selectionArgs, null, null,
				null, null);
		c.moveToFirst();
		if (c.getCount() > 0) {
			String questionList = c.getString(0);
			// An empty question_list counts as 0 questions. Trailing empty pieces are dropped.
			num = questionList.length() == 0 ? 0 : questionList.split(",").length;
		}
		c.close();
		return num;
	}

	/**
	 * Counts exam_prog rows for the session whose ans_list is neither empty nor null, because in
	 * SQL a null compared with != is not true. updateQuestion keeps one row per question code, so
	 * this equals the number of answered questions.
	 */
	public int getNumQuestionsAnswered(String utid, int sessionId, String testMode) {
		int num = 0;
		String[] cols = new String[] { "count(*)" };
		String whereClause = ExamProgTableColumn.utid.name() + "=? and " + ExamProgTableColumn.sess_id.name() + "=? and "
				+ ExamProgTableColumn.test_mode.name() + "=? and " + ExamProgTableColumn.ans_list.name() + "!=''";
		String[] selectionArgs = new String[] { utid, +sessionId + "", testMode };
		Cursor c = sqliteDB.query(true, DBTable.exam_prog.name(), cols, whereClause, selectionArgs, null, null, null,
				null);
		c.moveToFirst();
		if (c.getCount() > 0) {
			num = c.getInt(0);
			c.close();
		}
		return num;
	}

	/**
	 * Parses the stored list into integers in stored order. Pieces that do not parse are logged
	 * and skipped. An empty stored list splits into one empty piece, which fails to parse, so the
	 * result is an empty list.
	 */
	public ArrayList<Integer> getExamQCodesFromQuestionListTable(String utid, int sessionId, String testMode) {

		ArrayList<Integer> qCodes = new ArrayList<Integer>();
		String[] cols = new String[] { QuestionListTableColumn.question_list.name() };
		String whereClause = QuestionListTableColumn.utid.name() + "=? and "
				+ QuestionListTableColumn.sess_id.name() + "=? and " + QuestionListTableColumn.test_mode.name()
				+ "=?";
		String[] selectionArgs = new String[] { utid, +sessionId + "", testMode };

		Cursor c = sqliteDB.query(true, DBTable.question_list.name(), cols, whereClause, selectionArgs, null,
				null, null, null);
		c.moveToFirst();
		if (c.getCount() > 0) {
			String questionList = c.getString(0);
			String[] qCodesArr = questionList.split(",");
			int n = qCodesArr.length;
			for (int i = 0; i < n; i++)
				try {
					qCodes.add(Integer.parseInt(qCodesArr[i]));
				} catch (NumberFormatException nfe) {
					Log.e("jjj", Thread.currentThread().getStackTrace()[2].getMethodName() + ", "
							+ nfe.toString());
				}
		}
		c.close();
		return qCodes;
	}

	/**
	 * Stores the codes as one comma-joined string, for example [4, 9, 15] as "4,9,15", or "" for
	 * an empty list. The existing row for the key is updated and otherwise a row is inserted,
	 * which keeps one row per utid, session and test mode.
	 */
	public void setQuestionList(String utid, int sessionId, String testMode, ArrayList<Integer> randSelectedQCodes) {

		String[] cols = new String[] { QuestionListTableColumn.question_list.name() };
		String whereClause = QuestionListTableColumn.utid.name() + "=? and "
				+ QuestionListTableColumn.sess_id.name() + "=? and " + QuestionListTableColumn.test_mode.name()
				+ "=?";
		String[] selectionArgs = new String[] { utid, +sessionId + "", testMode };

		Cursor c = sqliteDB.query(true, DBTable.question_list.name(), cols, whereClause, selectionArgs, null,
				null, null, null);
		c.moveToFirst();
		boolean qListExists = c.getCount() > 0;
		c.close();
		String qCodes = "";

		if (randSelectedQCodes.size() > 0) {
			for (Integer qCode : randSelectedQCodes) {
				qCodes += qCode + ",";
			}
			// Drops the trailing comma. This runs only for a non-empty list, because on "" the
			// substring call would throw.
			qCodes = qCodes.substring(0, qCodes.length() - 1);
		}

		ContentValues entryValues = new ContentValues();
		entryValues.put(QuestionListTableColumn.utid.name(), utid);
		entryValues.put(QuestionListTableColumn.sess_id.name(), sessionId);
		entryValues.put(QuestionListTableColumn.test_mode.name(), testMode);
		entryValues.put(QuestionListTableColumn.question_list.name(), qCodes);
		if (qListExists) {
			sqliteDB.update(DBTable.question_list.name(), entryValues, whereClause, selectionArgs);
		} else {
			sqliteDB.insert(DBTable.question_list.name(), null, entryValues);
		}
	}

	/**
	 * Gives each distinct question code that has progress rows in this session. The query has no
	 * ORDER BY, so SQLite sets the order.
	 */
	public ArrayList<Integer> getExamProgressQCodes(String utid, int sessionId, String testMode) {

		ArrayList<Integer> qCodes = new ArrayList<Integer>();
		String[] cols = new String[] { ExamProgTableColumn.question_code.name() };
		String whereClause = ExamProgTableColumn.utid.name() + "=? and " + ExamProgTableColumn.sess_id.name()
				+ "=? and " + ExamProgTableColumn.test_mode.name() + "=?";
		String[] selectionArgs = new String[] { utid, +sessionId + "", testMode };

		Cursor c = sqliteDB.query(true, DBTable.exam_prog.name(), cols, whereClause, selectionArgs, null,
				null, null, null);
		c.moveToFirst();
		int n = c.getCount();
		for (int i = 0; i < n; i++) {
			qCodes.add(c.getInt(0));
			c.moveToNext();
		}
		c.close();

		return qCodes;
	}


	/**
	 * Returns null when the question has no row. Otherwise rows are sorted by ascending time_stamp
	 * and the last one, the latest, is read.
	 */
	private ExamProgressDBRow getLastProgRowForQCode(String utid, int sessionId, String testMode, int qCode) {
		ExamProgressDBRow row = null;
		String[] cols = new String[] { "*" };
		// The latest row for that code in this exam, session and instance.
		String whereClause = ExamProgTableColumn.utid.name() + "=? and " + ExamProgTableColumn.sess_id.name() + "=? and "
				+ ExamProgTableColumn.test_mode.name() + "=? and " + ExamProgTableColumn.question_code.name() + "=?";
		String[] selectionArgs = new String[] { utid, sessionId + "", testMode, qCode + "" };
		Cursor c = sqliteDB.query(DBTable.exam_prog.name(), cols, whereClause, selectionArgs, null, null,
				ExamProgTableColumn.time_stamp.name());
		c.moveToLast(); // only need the row with the qCode and latest time stamp
		// for that qCode
		if (c.getCount() > 0)
			row = new ExamProgressDBRow(c);
		c.close();
		return row;
	}

	/**
	 * Builds one row per distinct question code, each the latest entry for that code.
	 */
	public ArrayList<ExamProgressDBRow> getExamProgDBRows(String utid, int sessionId, String testMode) {

		ArrayList<ExamProgressDBRow> rows = new ArrayList<ExamProgressDBRow>();
		// This query is DISTINCT, so each code is looked up once.
		ArrayList<Integer> qCodes = getExamProgressQCodes(utid, sessionId, testMode);
		for (Integer qCode : qCodes) {
			ExamProgressDBRow row = getLastProgRowForQCode(utid, sessionId, testMode, qCode);
			if (row != null) {
				rows.add(row);
			}
		}
		return rows;
	}
	
	/**
	 * Returns the latest ans_list for the question, or null when it has no row. The column is read
	 * by the enum ordinal, which works because "*" returns columns in table order and getColNames
	 * created the table in enum order.
	 */
	public String getAnswer(String utid, int sessionId, int questionId, String testMode) {
		String answerList = null;
		String[] cols = new String[] { "*" };
		String[] selectionArgs = new String[] { utid, +sessionId + "", questionId + "", testMode };
		String whereClause = ExamProgTableColumn.utid.name() + "=? and " + ExamProgTableColumn.sess_id.name()
				+ "=? and " + ExamProgTableColumn.question_code.name() + "=? and "
				+ ExamProgTableColumn.test_mode.name() + "=?";
		Cursor c = sqliteDB.query(DBTable.exam_prog.name(), cols, whereClause, selectionArgs, null, null,
				ExamProgTableColumn.time_stamp.name());
		c.moveToLast();
		if (c.getCount() > 0) {
			answerList = c.getString(ExamProgTableColumn.ans_list.ordinal());
		}
		c.close();
		return answerList;
	}

	/**
	 * Marks a row as changed: a new time stamp in millis and sent_to_server "false", so
	 * getUnsentQuestionRows returns it.
	 */
	private void renewExamProgRow(ContentValues entryValues) {
		entryValues.put(ExamProgTableColumn.time_stamp.name(), System.currentTimeMillis() + "");
		entryValues.put(ExamProgTableColumn.sent_to_server.name(), "false");
	}

	/**
	 * Keeps one exam_prog row per utid, session, question and test mode. A missing row is inserted
	 * with a stamp. An existing row is updated; its stamp and unsent flag are renewed only when
	 * the answer text changed. Re-saving the same answer therefore updates correct and mode but
	 * does not queue the row for sending again.
	 */
	public void updateQuestion(String utid, int sessionId, int questionId, String answerList, String correct,
			String testMode) {
		ContentValues entryValues = new ContentValues();
		entryValues.put(ExamProgTableColumn.utid.name(), utid);
		entryValues.put(ExamProgTableColumn.sess_id.name(), sessionId);
		entryValues.put(ExamProgTableColumn.question_code.name(), questionId + "");
		entryValues.put(ExamProgTableColumn.ans_list.name(), answerList);
		entryValues.put(ExamProgTableColumn.correct.name(), correct);
		entryValues.put(ExamProgTableColumn.test_mode.name(), testMode);
		entryValues.put(ExamProgTableColumn.mode.name(), ServerPolling.getInstance().getMode());

		String[] cols = new String[] { ExamProgTableColumn.utid.name(), ExamProgTableColumn.sess_id.name(),
				ExamProgTableColumn.question_code.name(), ExamProgTableColumn.ans_list.name(),
				ExamProgTableColumn.test_mode.name() };
		String whereClause = ExamProgTableColumn.utid.name() + "=? and " + ExamProgTableColumn.sess_id.name()
				+ "=? and " + ExamProgTableColumn.question_code.name() + "=? and "
				+ ExamProgTableColumn.test_mode.name() + "=?";
		String[] selectionArgs = new String[] { utid, +sessionId + "", questionId + "", testMode };
		Cursor c = sqliteDB.query(DBTable.exam_prog.name(), cols, whereClause, selectionArgs, null, null, null);
		c.moveToFirst();
		int count = c.getCount();
		boolean updateTimestamp = false;
		if (count > 0) { // row exists?
			// Compares the stored answer of the first matching row with the new one to decide
			// whether the row counts as changed.
			updateTimestamp = !c.getString(c.getColumnIndexOrThrow(ExamProgTableColumn.ans_list.name())).equals(
					answerList);
		}
		c.close();

		if (count == 0) {
			renewExamProgRow(entryValues);
			Log.i("jjj", "inserting question: " + utid + ", " + sessionId + ", " + testMode + ", " + questionId + ", "
					+ answerList);
			sqliteDB.insert(DBTable.exam_prog.name(), null, entryValues);
		} else {
			if (updateTimestamp)
				renewExamProgRow(entryValues);
			Log.i("jjj", "updating question: " + utid + ", " + sessionId + ", " + testMode + ", " + questionId + ", "
					+ answerList);
			sqliteDB.update(DBTable.exam_prog.name(), entryValues, whereClause, selectionArgs);
		}
	}

	/**
	 * Returns every exam_prog row whose sent_to_server is not "true", oldest time stamp first. The
	 * rows are handed to setUnsentQuestionRowAsSent once sent.
	 */
	public ArrayList<ExamProgressDBRow> getUnsentQuestionRows() {
		ArrayList<ExamProgressDBRow> rows = new ArrayList<ExamProgressDBRow>();
		String[] cols = new String[] { "*" };
		String[] selectionArgs = new String[] { "true" };
		String whereClause = ExamProgTableColumn.sent_to_server.name() + "!=?";
		Cursor c = sqliteDB.query(DBTable.exam_prog.name(), cols, whereClause, selectionArgs, null, null,
				ExamProgTableColumn.time_stamp.name());
		c.moveToFirst();
		int n = c.getCount();
		for (int i = 0; i < n; i++) {
			rows.add(new ExamProgressDBRow(c));
			c.moveToNext();
		}
		c.close();
		return rows;
	}

	/**
	 * The time stamp is part of the match. If an answer changes after the rows were read, its
	 * stamp is renewed, the old stamp no longer matches, and the row stays unsent for the next
	 * round. Returns the number of rows updated, which is 0 in that case.
	 */
	public int setUnsentQuestionRowAsSent(String utid, int sessionId, int questionCode, String timeStamp) {
		ContentValues entryValues = new ContentValues();
		entryValues.put(ExamProgTableColumn.sent_to_server.name(), "true");
		String[] whereArgs = new String[] { utid, sessionId + "", questionCode + "", timeStamp };
		int rowsAffected = sqliteDB.update(DBTable.exam_prog.name(), entryValues,
				ExamProgTableColumn.utid.name() + "=? and " + ExamProgTableColumn.sess_id.name() + "=? and "
						+ ExamProgTableColumn.question_code.name() + "=? and "
						+ ExamProgTableColumn.time_stamp.name() + "=?", whereArgs);
		return rowsAffected;
	}

	/**
	 * Returns course_prog rows that are unsent and have a non-empty completion_date, so sessions
	 * that are still running are held back until completeExam.
	 */
	public ArrayList<CourseProgressDBRow> getUnsentExamRows() {
		ArrayList<CourseProgressDBRow> rows = new ArrayList<CourseProgressDBRow>();
		String[] cols = new String[] { "*" };
		String[] selectionArgs = new String[] { "true", "" };
		String whereClause = CourseProgTableColumn.sent_to_server.name() + "!=? and "
				+ CourseProgTableColumn.completion_date.name() + "!=?";
		Cursor c = sqliteDB.query(DBTable.course_prog.name(), cols, whereClause, selectionArgs, null,
				null, null);
		c.moveToFirst();
		int n = c.getCount();
		for (int i = 0; i < n; i++) {
			rows.add(new CourseProgressDBRow(c));
			c.moveToNext();
		}
		c.close();
		return rows;
	}

	/**
	 * Matches on utid, session and test mode only, with no time stamp. A change to the session
	 * made after the rows were read is therefore also marked sent. Returns the number of rows
	 * updated.
	 */
	public int setUnsentExamRowAsSent(String utid, int sessionId, String testMode) {
		ContentValues entryValues = new ContentValues();
		entryValues.put(CourseProgTableColumn.sent_to_server.name(), "true");
		String[] whereArgs = new String[] { utid, sessionId + "", testMode };
		int rowsAffected = sqliteDB.update(DBTable.course_prog.name(), entryValues,
				CourseProgTableColumn.utid.name() + "=? and " + CourseProgTableColumn.sess_id.name() + "=? and "
						+ CourseProgTableColumn.test_mode.name() + "=?", whereArgs);
		return rowsAffected;
	}
}
