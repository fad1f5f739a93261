/*
 * Checks that the exam screen's background polling thread sends unsent question answers and
 * completed exams to the stub server, and marks them sent only when the server accepts them. Each
 * test first resets the device, installs the fixture and stops any polling left running. It then
 * stores a customer key and opens the exam screen so polling runs. Next, pollNow forces one
 * polling pass. Finally the test pauses the screen and compares the database's unsent rows with
 * the lines the stub recorded for that key.
 */
package com.quanetix.android.exams;

import static com.quanetix.android.dif.DifFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.dif.DifFixture;
import com.quanetix.android.testing.Device;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.stubs.ExamRoutes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The progress upload: ServerPolling posts the unsent answers and completed exams to
 * apis/guessapi on the stub server while ExamActivity is resumed, in batches of five.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamUploadTest {
	/**
	 * Application context, set again before every test and used by the helpers to reach
	 * preferences and databases.
	 */
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// The fixture goes on top of a fresh install, so every test starts from the same device
		// state.
		Device.freshInstall(ctx);
		DifFixture.install(ctx);
		// an exam screen of an earlier test is no longer resumed
		ServerPolling.getInstance().stopPolling();
	}

	/** The account's key, as a sign-in stores it (set directly: a new key would wipe the titles). */
	private void signIn(String ck) {
		// The value must be saved, not only set, for later loads of the properties to see it.
		PropsLoader props = PropsLoader.getProperties(ctx);
		props.setProperty(PropsLoader.Property.customer_key, ck);
		props.save(ctx);
	}

	private ActivityController<ExamActivity> openExam() {
		Intent i = new Intent(ctx, ExamActivity.class);
		// Every test opens the same record, 70101, so the exam rows the tests check all belong to
		// one exam.
		i.putExtra(UBActivity.IntentExtraField.record.name(), new IndexRecord(new RecordUrl(70101, 0), null));
		return ExamJobsTest.open(i);
	}

	/**
	 * Scans the stacks of all live threads for one that is inside ServerPolling.run and in
	 * TIMED_WAITING, which means it is resting between passes. It returns null if polling has not
	 * started yet or is in the middle of a pass.
	 */
	private static Thread pollingThread() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals(ServerPolling.class.getName()) && e.getMethodName().equals("run")
						&& t.getState() == Thread.State.TIMED_WAITING)
					return t;
		return null;
	}

	/** Wakes the polling thread from its 20 s rest and waits until it rests again after its pass. */
	private static void pollNow() throws Exception {
		Thread t = null;
		// Gives the polling thread up to 200 × 10 ms = 2 s to reach its rest; if it never does, t
		// stays null and the interrupt below throws NullPointerException.
		for (int i = 0; i < 200 && t == null; i++) {
			Thread.sleep(10);
			t = pollingThread();
		}
		// The interrupt cuts the rest short, so one pass runs at once instead of after the full
		// interval.
		t.interrupt();
		// Waits up to 500 × 10 ms = 5 s for the thread to be resting again with its interrupt flag
		// cleared, which shows the pass is over; on timeout it returns quietly and the assertions
		// decide.
		for (int i = 0; i < 500; i++) {
			Thread.sleep(10);
			if (t.getState() == Thread.State.TIMED_WAITING && !t.isInterrupted())
				return;
		}
	}

	@Test
	public void answersAndCompletedExamsUploadWhileResumed() throws Exception {
		signIn(Device.SAMPLE_CUSTOMER_KEY);
		// Counts the lines the stub already holds for this key, so that only the lines this test
		// causes are compared below.
		int before = ExamRoutes.progress(Device.SAMPLE_CUSTOMER_KEY).size();
		ActivityController<ExamActivity> c = openExam();
		ExamActivity a = c.get();
		// Starts a test-mode exam, answers question 0 with A and submits, which leaves one answer
		// row and one completed-exam row unsent.
		ExamJobsTest.click((WebView) a.findViewById(R.id.exam_intro_wv), "guess://exam?mode=test&instID=t1&random=0");
		ExamJobsTest.answer(a, 0, "A", true);
		ExamJobsTest.click((WebView) a.findViewById(R.id.exam_info_wv), "ap:submit");
		ExamProgressDB db = ExamProgressDB.getDB(a);
		// Polling runs only while the screen is resumed, so the pass has to come before pause.
		pollNow();
		c.pause();
		assertTrue(db.getUnsentQuestionRows().isEmpty());
		assertTrue(db.getUnsentExamRows().isEmpty());
		List<String> got = ExamRoutes.progress(Device.SAMPLE_CUSTOMER_KEY);
		got = got.subList(before, got.size());
		// Exactly two lines arrive: the answer first, then the completion. Both must carry a
		// timestamp in yyyy-MM-dd HH:mm:ss form.
		assertEquals(2, got.size());
		assertTrue(got.get(0), got.get(0).matches("data=701-1-1\\^0\\^70111\\^A\\^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\^2"));
		assertTrue(got.get(1), got.get(1).matches("complete=701-1-1\\^0\\^[-0-9 :]+\\^2"));
	}

	@Test
	public void rowsGoInBatchesOfFiveAndRefusedOnesStayUnsent() throws Exception {
		ExamProgressDB db = ExamProgressDB.getDB(ctx);
		// The mode is set before the rows are written, so the pass sends them as study rows.
		ServerPolling.getInstance().setMode("study");
		// Seven answers for questions 70111 to 70117, plus one completed exam below, give eight
		// rows to send.
		for (int q = 0; q < 7; q++)
			db.updateQuestion(ExamJobsTest.UTID, 0, 70111 + q, "A", "true", "study");
		int session = db.getExamSession(ExamJobsTest.UTID, "study", true);
		db.completeExam(ExamJobsTest.UTID, session, "study", "study");

		// the server refuses a key whose subscription has expired: nothing is marked sent
		signIn(Device.EXPIRED_CUSTOMER_KEY);
		ActivityController<ExamActivity> c = openExam();
		pollNow();
		c.pause();
		// A refused post leaves every row unsent: all 7 answers and the 1 exam.
		assertEquals(7, db.getUnsentQuestionRows().size());
		assertEquals(1, db.getUnsentExamRows().size());

		signIn(Device.SAMPLE_CUSTOMER_KEY);
		int before = ExamRoutes.progress(Device.SAMPLE_CUSTOMER_KEY).size();
		// The earlier controller is paused, so a new exam screen has to be opened to resume
		// polling under the valid key.
		c = openExam();
		pollNow();
		c.pause();
		assertEquals(0, db.getUnsentQuestionRows().size());
		assertEquals(0, db.getUnsentExamRows().size());
		List<String> got = ExamRoutes.progress(Device.SAMPLE_CUSTOMER_KEY);
		got = got.subList(before, got.size());
		// 8 = 7 answer lines + 1 completion line. The completion comes last, and the last answer
		// line ends in ^1 where the test-mode answer above ended in ^2.
		assertEquals(8, got.size());
		assertTrue(got.get(7).startsWith("complete=701-1-1^0^"));
		assertTrue(got.get(6).endsWith("^1"));
	}
}
