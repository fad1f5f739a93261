/*
 * Stub content server: runs it alone (mvn -q exec:java [-Dexec.args=PORT]) on 127.0.0.1 with the
 * sample data of stubs/data, until the process is stopped.
 */
package com.quanetix.stubs;

public class Start {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		StubServer server = new StubServer(new SampleData(SampleData.defaultDir()));
		System.out.println("stub content server: " + server.start(port));
		Thread.currentThread().join();
	}
}
