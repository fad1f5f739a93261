/*
 * The start command: starts the stub content server on 127.0.0.1 and runs the app under
 * Robolectric through Driver, as a fresh install opened from the launcher.
 *   mvn -q -B test-compile exec:java [-Dexec.args=--tablet]
 */
package com.quanetix.stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {
	public static void main(String[] args) throws Exception {
		boolean tablet = false;
		for (String a : args)
			if (a.equals("--tablet"))
				tablet = true;
		StubServer server = new StubServer(new SampleData(SampleData.defaultDir()));
		String base = server.start(0);
		System.out.println("Stub server on " + base);
		System.setProperty("driver.base_url", base);
		System.setProperty("driver.tablet", String.valueOf(tablet));
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = new JUnitCore().run(Driver.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
