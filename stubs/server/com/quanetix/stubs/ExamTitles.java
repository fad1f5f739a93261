/* Stub content server: builds one area's sample data from the readable sources in stubs/data. */
package com.quanetix.stubs;

class ExamTitles {
	static void build(SampleData data) throws Exception {
	}
}
