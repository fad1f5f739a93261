/* Stub content server: routes for one area of the app. */
package com.quanetix.stubs;

class ExamRoutes {
	static void install(StubServer server) {
	}
}
