/*
 * Stand-in for Firebase Cloud Messaging's message (com.google.firebase.messaging.RemoteMessage):
 * only the members the app reads, plus a public constructor so a run or test can deliver a message.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final String from;
	private final Map<String, String> data;
	private final Notification notification;

	public RemoteMessage(String from, Map<String, String> data, Notification notification) {
		this.from = from;
		this.data = data == null ? new HashMap<String, String>() : data;
		this.notification = notification;
	}

	public String getFrom() {
		return from;
	}

	public Map<String, String> getData() {
		return data;
	}

	/** The message's notification part, or null for a data-only message. */
	public Notification getNotification() {
		return notification;
	}

	public static class Notification {
		private final String title;
		private final String body;

		public Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		@Override
		public String toString() {
			return "Notification[" + title + ": " + body + "]";
		}
	}
}
