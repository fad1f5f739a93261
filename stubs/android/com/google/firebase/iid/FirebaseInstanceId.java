/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid), which needs Google's servers. It
 * holds only the members the app calls and has no token, so the app skips push registration.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	/** There is no push token here. */
	public String getToken() {
		return null;
	}
}
