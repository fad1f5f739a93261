/* Stub content server: routes for one area of the app. */
package com.quanetix.stubs;

class SavablesRoutes {
	static void install(StubServer server) {
	}
}
