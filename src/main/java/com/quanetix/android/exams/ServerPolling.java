/*
 * Uploads exam progress not yet sent to the server, on a background thread. startPolling reads the
 * base URL and customer key and starts one thread in run(). Every 20 seconds that thread loads
 * unsent answer rows, then unsent completed-exam rows, from ExamProgressDB. Rows go out in batches
 * of at most five, and only rows whose batch got status 1 back are marked as sent. Failed rows are
 * therefore picked up again on the next pass. stopPolling only clears the flag, so the loop ends
 * after its current sleep and uploads.
 */
package com.quanetix.android.exams;

import android.util.Log;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerPolling implements Runnable {

	private static final int POLLING_REST_TIME_MS = 20 * 1000;
	private static final int MAX_DATA_PER_URL_CALL = 5;
	private static ServerPolling instance = null;
	/**
	 * volatile because stopPolling runs on another thread than the loop, which rereads the flag
	 * each pass.
	 */
	private volatile boolean polling = false;
	private ExamActivity activity = null;
	private String baseUrl = null, custKey = null;
	private String mode = "study";
	
	private ServerPolling() { ; }
	
	public static ServerPolling getInstance() {
		if(instance == null) {
			instance = new ServerPolling();
		}
		return instance;
	}
	
	public void startPolling(ExamActivity activity) {
		// While polling, further calls are ignored, keeping the first activity and a single
		// thread.
		if(!polling) {
			PropsLoader props = PropsLoader.getProperties(activity);
			this.activity = activity;
			baseUrl = props.getBaseUrl(activity);
			custKey = props.getCustomerKey();
			polling = true;
			(new Thread(this)).start();
		}
	}
	
	public void stopPolling() {
		polling = false;
	}
	
	@Override
	public synchronized void run() {
		// Sleeps before each pass, so the first upload comes 20 seconds after start; an
		// interrupted sleep is logged and the pass still runs.
		while(polling && activity != null) {
			try {
				Thread.sleep(POLLING_REST_TIME_MS);
			} catch(InterruptedException ie) {
				ie.printStackTrace();
			}
			ExamProgressDB db = ExamProgressDB.getDB(activity);
			ArrayList<ExamProgressDBRow> unsentQuestions = db.getUnsentQuestionRows();
			if(unsentQuestions.size() > 0) {
				sendUnsentQuestions(unsentQuestions);
			}
			ArrayList<CourseProgressDBRow> unsentExams = db.getUnsentExamRows();
			if(unsentExams.size() > 0) {
				sendUnsentExams(unsentExams);
			}
		}
		Log.i("UB_EXAM", "server polling stopped");
	}
	
	/**
	 * With 12 rows, batches of 5 and 5 go out inside the loop and the last 2 after it. With an
	 * exact multiple of five the final call gets an empty list, and send() returns 0 without
	 * posting. Sent rows are marked afterwards, each found by utid, session, question code and
	 * time stamp.
	 */
	private void sendUnsentQuestions(ArrayList<ExamProgressDBRow> unsentQuestions) {
		ArrayList<ExamProgressDBRow> pending = new ArrayList<ExamProgressDBRow>();
		ArrayList<ExamProgressDBRow> sent = new ArrayList<ExamProgressDBRow>();
		// first send as many as possible into pending... then send
		Log.i("UB_EXAM", "about to send questions:");
		for(ExamProgressDBRow row : unsentQuestions) {
			Log.i("UB_EXAM", " " + row.toString());
		}
		for(ExamProgressDBRow row : unsentQuestions) {
			pending.add(row);
			// once we have enough then send
			if(pending.size() >= MAX_DATA_PER_URL_CALL) {
				sendPendingQuestions(pending, sent, "data");
				pending.clear();
			}
		}
		sendPendingQuestions(pending, sent, "data");
		pending.clear();
		
		int numSent = sent.size();
		Log.i("UB_EXAM", "num questions sent: " + numSent);
		if(numSent > 0) {
			// mark the sent questions as sent at this point
			ExamProgressDB db = ExamProgressDB.getDB(activity);
			Log.i("UB_EXAM", "marking questions as sent:");
			for(ExamProgressDBRow row : sent) {
				int rowsAffected = db.setUnsentQuestionRowAsSent(row.utid, row.sess_id, row.question_code, row.time_stamp);
				if(rowsAffected == 0) {
					Log.e("UB_EXAM", " could not mark as sent, row: " + row.toString());
				} else {
					Log.i("UB_EXAM", " " + rowsAffected + " rows affected, row: " + row.toString());
				}
			}
		}
	}
	
	/**
	 * Batches like sendUnsentQuestions, posting each row under "complete" and marking sent rows by
	 * utid, session and test mode.
	 */
	private void sendUnsentExams(ArrayList<CourseProgressDBRow> unsentExams) {
		ArrayList<CourseProgressDBRow> pending = new ArrayList<CourseProgressDBRow>();
		ArrayList<CourseProgressDBRow> sent = new ArrayList<CourseProgressDBRow>();
		// first send as many as possible into pending... then send
		Log.i("UB_EXAM", "about to send exams:");
		for(CourseProgressDBRow row : unsentExams) {
			Log.i("UB_EXAM", " " + row.toString());
		}
		for(CourseProgressDBRow row : unsentExams) {
			pending.add(row);
			// once we have enough then send
			if(pending.size() >= MAX_DATA_PER_URL_CALL) {
				sendPendingExams(pending, sent, "complete");
				pending.clear();
			}
		}
		sendPendingExams(pending, sent, "complete");
		pending.clear();
		
		int numSent = sent.size();
		Log.i("UB_EXAM", "num exams sent: " + numSent);
		if(numSent > 0) {
			// mark the sent exams as sent at this point
			ExamProgressDB db = ExamProgressDB.getDB(activity);
			Log.i("UB_EXAM", "marking exams as sent:");
			for(CourseProgressDBRow row : sent) {
				int rowsAffected = db.setUnsentExamRowAsSent(row.utid, row.sess_id, row.test_mode);
				if(rowsAffected == 0) {
					Log.e("UB_EXAM", " could not mark as sent, row: " + row.toString());
				} else {
					Log.i("UB_EXAM", " " + rowsAffected + " rows affected, row: " + row.toString());
				}
			}
		}
	}
	
	/**
	 * Each row is encoded with its own stored mode. The whole batch joins sent only on status 1,
	 * so a failed batch stays unsent.
	 */
	private void sendPendingQuestions(ArrayList<ExamProgressDBRow> pending, ArrayList<ExamProgressDBRow> sent, String paramName) {
		ArrayList<String> rowParamStrings = new ArrayList<String>();
		for(ExamProgressDBRow pendingRow : pending) {
			rowParamStrings.add(pendingRow.getParamString(pendingRow.mode));
		}
		int result = send(paramName, rowParamStrings);
		Log.i("UB_EXAM",  "exam_link sending, send() called returned result: " + result);
		if(result == 1) {
			for(ExamProgressDBRow pendingRow : pending) {
				sent.add(pendingRow);
			}
		}
	}
	
	private void sendPendingExams(ArrayList<CourseProgressDBRow> pending, ArrayList<CourseProgressDBRow> sent, String subCmd) {
		ArrayList<String> rowParamStrings = new ArrayList<String>();
		for(CourseProgressDBRow pendingRow : pending) {
			rowParamStrings.add(pendingRow.getParamString());
		}
		int result = send(subCmd, rowParamStrings);
		Log.i("UB_EXAM", "exam_link sending, send() called returned result: " + result);
		if(result == 1) {
			for(CourseProgressDBRow pendingRow : pending) {
				sent.add(pendingRow);
			}
		}
	}
	
	
	// if successful then status == 1
	// ...takes an array of row data and packs it into a url
	private int send(String paramName, ArrayList<String> dataArr) {

		// Posts subcmd=sync&ck=custKey followed by one &paramName=row per item, for example
		// &data=r1&data=r2 for two rows, to baseUrl plus apis/guessapi?. Returns 0 when nothing
		// was posted, the reply was empty, lacked status, or was not JSON.
		int result = 0;
		String dataStr = "";
		if(dataArr.size() > 0) {
			for(String data : dataArr) {				
				dataStr += "&" + paramName + "=" + data;
			}
		}
		
		if(dataStr.length() > 0) {
			String url = baseUrl + "apis/guessapi?", 
				postDataString = "subcmd=sync";
		    postDataString += "&ck=" + custKey;
		    postDataString += dataStr;

			Log.i("UB_EXAM",  "exam_link sending, url: " + url);
			Log.i("UB_EXAM", "postDataString: " + postDataString);
			String jsonResp = PalmHelper.readPost(url, postDataString);
			if(jsonResp != null && jsonResp.length() > 0) {
				try {
					JSONObject o = new JSONObject(jsonResp);
					if(o.has("status")) {
						result = o.getInt("status");
					}
				} catch(JSONException je) {
					Log.e("UB_EXAM", "json exception in exam_link server polling, jsonResp: " + jsonResp.substring(0, Math.min(jsonResp.length(), 50)));
				}
			} else {
				Log.i("UB_EXAM", "exam_link server polling, no json response from: " + url);
			}
		}
		
		return result;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
	
	public String getMode() {
		return mode;
	}
	
}
