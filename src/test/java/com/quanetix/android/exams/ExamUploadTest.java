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
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.stubs.ExamRoutes;
import com.quanetix.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Issue 10's progress upload: ServerPolling posts the unsent answers and completed exams to
 * apis/guessapi on the stub server while ExamActivity is resumed, in batches of five.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamUploadTest {
	private static StubServer server;
	private static String baseUrl;
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		synchronized (ExamUploadTest.class) {
			if (server == null) {
				server = new StubServer(DifFixture.data());
				baseUrl = server.start(0);
			}
		}
		DifFixture.install(ctx);
	}

	private void signIn(String ck) {
		PropsLoader props = PropsLoader.getProperties(ctx);
		props.setProperty(PropsLoader.Property.base_url, baseUrl);
		props.setProperty(PropsLoader.Property.customer_key, ck);
		props.save(ctx);
	}

	private ActivityController<ExamActivity> openExam() {
		Intent i = new Intent(ctx, ExamActivity.class);
		i.putExtra(UBActivity.IntentExtraField.record.name(), new IndexRecord(new RecordUrl(70101, 0), null));
		return ExamJobsTest.open(i);
	}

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
		for (int i = 0; i < 200 && t == null; i++) {
			Thread.sleep(10);
			t = pollingThread();
		}
		t.interrupt();
		for (int i = 0; i < 500; i++) {
			Thread.sleep(10);
			if (t.getState() == Thread.State.TIMED_WAITING && !t.isInterrupted())
				return;
		}
	}

	@Test
	public void answersAndCompletedExamsUploadWhileResumed() throws Exception {
		signIn("ck-exam-1");
		ActivityController<ExamActivity> c = openExam();
		ExamActivity a = c.get();
		ExamJobsTest.click((WebView) a.findViewById(R.id.exam_intro_wv), "guess://exam?mode=test&instID=t1&random=0");
		ExamJobsTest.answer(a, 0, "A", true);
		ExamJobsTest.click((WebView) a.findViewById(R.id.exam_info_wv), "ap:submit");
		ExamProgressDB db = ExamProgressDB.getDB(a);
		pollNow();
		c.pause();
		assertTrue(db.getUnsentQuestionRows().isEmpty());
		assertTrue(db.getUnsentExamRows().isEmpty());
		List<String> got = ExamRoutes.progress("ck-exam-1");
		assertEquals(2, got.size());
		assertTrue(got.get(0), got.get(0).matches("data=701-1-1\\^0\\^70111\\^A\\^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\^2"));
		assertTrue(got.get(1), got.get(1).matches("complete=701-1-1\\^0\\^[-0-9 :]+\\^2"));
	}

	@Test
	public void rowsGoInBatchesOfFiveAndRefusedOnesStayUnsent() throws Exception {
		ExamProgressDB db = ExamProgressDB.getDB(ctx);
		ServerPolling.getInstance().setMode("study");
		for (int q = 0; q < 7; q++)
			db.updateQuestion(ExamJobsTest.UTID, 0, 70111 + q, "A", "true", "study");
		int session = db.getExamSession(ExamJobsTest.UTID, "study", true);
		db.completeExam(ExamJobsTest.UTID, session, "study", "study");

		// the server refuses a customer key it doesn't know: nothing is marked sent
		signIn("");
		ActivityController<ExamActivity> c = openExam();
		pollNow();
		c.pause();
		assertEquals(7, db.getUnsentQuestionRows().size());
		assertEquals(1, db.getUnsentExamRows().size());

		signIn("ck-exam-2");
		c = openExam();
		pollNow();
		c.pause();
		assertEquals(0, db.getUnsentQuestionRows().size());
		assertEquals(0, db.getUnsentExamRows().size());
		List<String> got = ExamRoutes.progress("ck-exam-2");
		assertEquals(8, got.size());
		assertTrue(got.get(7).startsWith("complete=701-1-1^0^"));
		assertTrue(got.get(6).endsWith("^1"));
	}
}
