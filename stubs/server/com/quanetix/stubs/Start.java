/*
 * The start command: starts the stub content server on 127.0.0.1 and runs the app under
 * Robolectric through Driver, as a fresh install opened from the launcher.
 *   mvn -q -B test-compile exec:java [-Dexec.args="--tablet --medl --latency 300"]   (any of them)
 */
package com.quanetix.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {
	public static void main(String[] args) throws Exception {
		boolean tablet = false, medl = false;
		int latency = 0;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--tablet"))
				tablet = true;
			if (args[i].equals("--medl"))
				medl = true;
			if (args[i].equals("--latency") && i + 1 < args.length)
				latency = Integer.parseInt(args[++i]);
		}
		StubServer server = new StubServer(new SampleData(SampleData.defaultDir()));
		server.latency = latency;
		String base = server.start(0);
		System.out.println("Stub server on " + base);
		System.setProperty("driver.base_url", base);
		System.setProperty("driver.tablet", String.valueOf(tablet));
		System.setProperty("driver.medl", String.valueOf(medl));
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// The driver runs inside Robolectric's sandbox: it takes the typed commands from this queue.
		BlockingQueue<String> commands = new LinkedBlockingQueue<>();
		System.getProperties().put("driver.commands", commands);
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = in.readLine()) != null;)
					commands.put(line);
			} catch (Exception e) {
				e.printStackTrace();
			}
			commands.add("quit");
		});
		reader.setDaemon(true);
		reader.start();
		Result result = new JUnitCore().run(Driver.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
