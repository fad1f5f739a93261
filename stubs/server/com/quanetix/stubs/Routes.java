/* Stub content server: the routes of each area of the app, installed together. */
package com.quanetix.stubs;

class Routes {
	static void installAll(StubServer server) {
		SyncRoutes.install(server);
		CoreRoutes.install(server);
		SavablesRoutes.install(server);
		MedlineRoutes.install(server);
		ExamRoutes.install(server);
	}
}
