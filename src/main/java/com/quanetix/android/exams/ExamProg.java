/*
 * Holds a study percentage and a test percentage, set once in the constructor and read through
 * getters.
 */
package com.quanetix.android.exams;

public class ExamProg {
	private float studyPercent;
	private float testPerent;
	
	public ExamProg(float studyPercent, float testPercent) {
		this.studyPercent = studyPercent;
		testPerent = testPercent;
	}
	public float getStudyPercent() {
		return studyPercent;
	}
	public float getTestPerent() {
		return testPerent;
	}
}
