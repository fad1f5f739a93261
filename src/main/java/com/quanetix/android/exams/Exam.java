/*
 * Models one exam and its questions, loaded from a database cursor or a Parcel, and tracks which
 * questions belong to the current session and how many are answered and correct. Questions are
 * added with addQuestion; setQuestionsForCurSession then picks the session's questions and numbers
 * them, and updateQuestionStatus replays saved progress rows to rebuild the counts and return
 * where to resume. Whenever the session list is non-empty it replaces the full question list for
 * counting and indexing.
 */
package com.quanetix.android.exams;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class Exam implements Parcelable {
	
	// Exam (topic-sessions) table
	public enum TSDBCol { id, title, description, about_code, version };
	
	public int id;
	public String title;
	public String description;
	public int aboutCode;
	public int version;
	public int catCode;
	
	private HashMap<Integer,Question> questions = new HashMap<Integer,Question>(); // question code to question map
	/**
	 * Keeps question codes in the order they were added, which the map above does not.
	 */
	private ArrayList<Integer> qCodes = new ArrayList<Integer>();
	private ArrayList<Integer> qCodesForCurSession = new ArrayList<Integer>();
	
	private int numQuestionsAnswered = 0;
	private int numQuestionsCorrect = 0;
	private boolean randomize = false;
	
	public Exam(Cursor c, int catCode) {
		id          = c.getInt(c.getColumnIndexOrThrow(TSDBCol.id.name()));
		title       = c.getString(c.getColumnIndexOrThrow(TSDBCol.title.name()));
		description = c.getString(c.getColumnIndexOrThrow(TSDBCol.description.name()));
		aboutCode   = c.getInt(c.getColumnIndexOrThrow(TSDBCol.about_code.name()));
		version     = c.getInt(c.getColumnIndexOrThrow(TSDBCol.version.name()));
		this.catCode = catCode;
	}
	
	/**
	 * Restores only the six scalar fields, in the order writeToParcel writes them; questions, the
	 * session list and the counters are not carried across.
	 */
	public Exam(Parcel p) {
		id          = p.readInt();
		title       = p.readString();
		description = p.readString();
		aboutCode   = p.readInt();
		version     = p.readInt();
		catCode     = p.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeInt(aboutCode);
		dest.writeInt(version);
		dest.writeInt(catCode);
	}
	
	/**
	 * For example catCode 4, version 2 and id 17 give "4-2-17"; this string keys the progress
	 * database lookups.
	 */
	public String getUTID() { return catCode + "-" + version + "-" + id; }
	
	public void addQuestion(Question q) {
		questions.put(q.code, q);
		qCodes.add(q.code);
	}
	
	public int getNumQuestions() { 
		return (qCodesForCurSession.size() > 0) ? qCodesForCurSession.size() : questions.size();
	}
	
	public Question getQuestion(int i) { 
		return (qCodesForCurSession.size() > 0) ? questions.get(qCodesForCurSession.get(i)): questions.get(qCodes.get(i));
	}
	
	public void setRandomize(boolean randomize) { 
		this.randomize = randomize; 
	}
	
	/**
	 * Resets the questions in use, then counts each saved row that has an answer. The row with the
	 * newest parseable timestamp decides the return value: its question's 1-based qOrder serves as
	 * the 0-based index of the next question, so a last answer at qOrder 3 of 10 returns 3, the
	 * fourth question, while qOrder 10 of 10 wraps to 0. Rows whose timestamp fails to parse count
	 * as 0 and never set the start.
	 */
	public int updateQuestionStatus(Context context, int sessionId, String mode) {		
		ArrayList<Integer> lclQCodes = null;
		
		if (qCodesForCurSession.size() > 0) {
			lclQCodes = qCodesForCurSession;
		} else {
			lclQCodes = qCodes;
		}
		for (int qCode : lclQCodes) {
			questions.get(qCode).reset();
		}
		
		numQuestionsAnswered = 0;
		numQuestionsCorrect = 0;
		int questionToStartWith = 0;
		long highestTimeStamp = 0;
		ArrayList<ExamProgressDBRow> rows = ExamProgressDB.getDB(context).getExamProgDBRows(getUTID(), sessionId, mode);
		for (ExamProgressDBRow row : rows) {
			if (row.ans_list == null || row.ans_list.length() == 0) continue;
			int qCode = row.question_code;
			String correctStr = row.correct;
			// Only the exact string "true" counts as correct.
			boolean correct = correctStr.equals("true");
			Question q = questions.get(qCode);
			q.setAnswered();
			q.setCorrect(correct);
			numQuestionsAnswered++;
			if (correct) numQuestionsCorrect++;
			
			long rowTimeStamp = 0;
			try {
				rowTimeStamp = Long.parseLong(row.time_stamp);
			} catch (NumberFormatException nfe) {
				Log.e("UB_EXAM", "updateQuestionStatus(): row time stamp could not be parsed: " + row.time_stamp);
				Log.e("UB_EXAM", nfe.getStackTrace().toString());
			}
			if (rowTimeStamp > highestTimeStamp) {
				highestTimeStamp = rowTimeStamp;
				int lastQNumAnswered = q.qOrder;
				// if have answered last question or already answered all questions,
				// then start from beginning (0)
				if (lastQNumAnswered == getNumQuestions()) {
					questionToStartWith = 0;
				} else {
					questionToStartWith = lastQNumAnswered;
				}
			}
		}
		
		return questionToStartWith;
	}
	
	/**
	 * Reuses a list already saved for this exam, session and instId; otherwise builds one and
	 * saves it, except in the plain unlimited case, which keeps every question in added order
	 * without saving.
	 */
	public void setQuestionsForCurSession(Context context, int sessionId, String instId, int numQuestionsToSelect) {
		qCodesForCurSession.clear();
		ExamProgressDB db = ExamProgressDB.getDB(context);
		String utid = getUTID();
		ArrayList<Integer> qListTableCodes = db.getExamQCodesFromQuestionListTable(utid, sessionId, instId);
		if (qListTableCodes.size() == 0) {
			if (!randomize && numQuestionsToSelect <= 0) {
				qCodesForCurSession.addAll(qCodes);
			} else {
				LinkedList<Integer> qCodesToSelectFrom = new LinkedList<Integer>(qCodes);
				int n = 0, numTotalQCodes = qCodes.size();
				if (numQuestionsToSelect <= 0) {
					n = numTotalQCodes;
				} else {
					n = Math.min(numQuestionsToSelect, numTotalQCodes);
				}
				for (int i = 0; i < n; i++) {
					// Picks an index in [0, size) and removes it, so no code is picked twice; e.g.
					// 10 codes with a limit of 3 draw three distinct codes, while a limit of 0
					// with randomize shuffles all 10.
					int iToRemove = (int)(Math.random() * qCodesToSelectFrom.size());
					int qCode = qCodesToSelectFrom.remove(iToRemove);
					qCodesForCurSession.add(qCode);
				}
			
				db.setQuestionList(getUTID(), sessionId, instId, qCodesForCurSession);
			}
		} else {
			qCodesForCurSession.addAll(qListTableCodes);
		}
		
		// qOrder is the 1-based position in the session, which updateQuestionStatus relies on.
		int order = 1;
		for (int qCode : qCodesForCurSession) {
			Question q = questions.get(qCode);
			q.qOrder = order++;
		}		
	}
	
	/**
	 * Replaces the session list without touching qOrder or the database.
	 */
	public void setCurSessionQuestionsFromArray(ArrayList<Integer> qCodes) {
		qCodesForCurSession.clear();
		qCodesForCurSession.addAll(qCodes);
	}
	
	public float getPercentComplete() {
		int numQuestions = getNumQuestions();
		// For example, 3 answered of 8 questions gives 37.5.
		return (numQuestions == 0) ? 0 : 100f*numQuestionsAnswered/numQuestions;
	}
	
	public int getNumCorrect() { return numQuestionsCorrect; }
	
	public float getPercentCorrect() {
		int numQuestions = getNumQuestions();
		return (numQuestions == 0) ? 0 : 100f*numQuestionsCorrect/numQuestions;
	}
	
	public static String formatFloat(float f) {
		// 37.5 becomes "37.50"; the decimal separator follows the default locale.
		return (f == 100f) ? "100" : String.format("%.2f", f);
	}

	@Override
	public int describeContents() { return 0; }
	
	public static final Parcelable.Creator<Exam> CREATOR = new Parcelable.Creator<Exam>() {
		
		@Override
		public Exam createFromParcel(Parcel source) { return new Exam(source); }

		@Override
		public Exam[] newArray(int size) { return new Exam[size]; }
	};
}
