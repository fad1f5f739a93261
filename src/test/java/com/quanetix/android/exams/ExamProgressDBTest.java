package com.quanetix.android.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** ExamProgressDB's session and answer rules (quizprog.db). */
@RunWith(RobolectricTestRunner.class)
public class ExamProgressDBTest {
	private static final String UTID = "701-1-1";
	private Context context;
	private ExamProgressDB db;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		db = ExamProgressDB.getDB(context);
	}

	@Test
	public void sessionsContinueUntilStudyCompletesOrTestResets() {
		ServerPolling.getInstance().setMode("study");
		assertEquals(0, db.getExamSession(UTID, "study", true));
		// an open session is resumed, not started again
		assertEquals(0, db.getExamSession(UTID, "study", true));
		// completing in study mode closes it: the next one is a new session
		db.completeExam(UTID, 0, "study", "study");
		assertTrue(db.isExamCompleted(UTID, 0, "study"));
		assertEquals(1, db.getExamSession(UTID, "study", true));

		// a submitted test stays the open session (its score shows) until it is reset
		ServerPolling.getInstance().setMode("test");
		assertEquals(0, db.getExamSession(UTID, "t1", true));
		db.completeExam(UTID, 0, "t1", "test");
		assertTrue(db.isExamCompleted(UTID, 0, "t1"));
		assertEquals(0, db.getExamSession(UTID, "t1", true));
		db.resetExam(UTID, 0, "t1");
		assertEquals(1, db.getExamSession(UTID, "t1", true));
		assertFalse(db.isExamCompleted(UTID, 1, "t1"));

		// completed sessions go to the server with their own mode: study 1, test 2
		ArrayList<String> sent = new ArrayList<String>();
		for (CourseProgressDBRow row : db.getUnsentExamRows()) {
			sent.add(row.test_mode + ":" + row.getParamString().replaceAll(".*\\^", ""));
		}
		assertTrue(sent.toString(), sent.contains("study:1") && sent.contains("t1:2"));
	}

	@Test
	public void answersAreKeptPerExamSessionAndInstance() throws Exception {
		ServerPolling.getInstance().setMode("test");
		db.updateQuestion(UTID, 0, 70111, "A", "true", "t1");
		Thread.sleep(2);
		db.updateQuestion(UTID, 0, 70111, "B", "false", "t1");
		assertEquals("B", db.getAnswer(UTID, 0, 70111, "t1"));
		// the same question in another exam, session or instance is another answer
		db.updateQuestion("701-1-2", 0, 70111, "C", "false", "t1");
		db.updateQuestion(UTID, 1, 70111, "A", "true", "t1");
		assertNull(db.getAnswer(UTID, 0, 70111, "study"));
		ArrayList<ExamProgressDBRow> rows = db.getExamProgDBRows(UTID, 0, "t1");
		assertEquals(1, rows.size());
		assertEquals("B", rows.get(0).ans_list);
		assertEquals(0, rows.get(0).sess_id);
		assertTrue(rows.get(0).getParamString(rows.get(0).mode).endsWith("^2"));

		// once sent, the same answer again is not queued; a changed one is
		ExamProgressDBRow row = rows.get(0);
		assertEquals(1, db.setUnsentQuestionRowAsSent(row.utid, row.sess_id, row.question_code, row.time_stamp));
		db.updateQuestion(UTID, 0, 70111, "B", "false", "t1");
		assertEquals(2, db.getUnsentQuestionRows().size());
		db.updateQuestion(UTID, 0, 70111, "A", "true", "t1");
		assertEquals(3, db.getUnsentQuestionRows().size());
	}
}
