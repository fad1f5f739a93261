package com.quanetix.android.sync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * The state of a running sync (phases, progress in the phase, text, cancel request), shared between
 * the service's handler and its worker threads. Every change is sent to the client messenger, if
 * one is set; without a client the changes are only kept.
 */
public class SyncStatus {
	private Messenger client = null;
	private int numPhases = 1;
	private int phase = 0;
	private int prog = 0, progMax = 100;
	private String text = "";
	private boolean cancelRequested = false;

	public SyncStatus() {
	}

	/** Attaches a client and sends it the current state. */
	public synchronized void setClient(Messenger client) {
		this.client = client;
		send(SyncService.MSG_SET_NUM_PHASES, numPhases, 0);
		send(SyncService.MSG_SET_PHASE, phase, 0);
		send(SyncService.MSG_SET_PROGRESS_IN_PHASE, prog, progMax);
		sendText();
	}

	/** The sync is done: the client is told (arg1 0) and detached. */
	public synchronized void removeClient() {
		send(SyncService.MSG_UNREGISTER_CLIENT, 0, 0);
		client = null;
	}

	/** The sync ended early: the client gets MSG_FAIL with the result's ordinal and is detached. */
	public synchronized void removeClient(SyncService.SyncResult result) {
		send(SyncService.MSG_FAIL, result.ordinal(), 0);
		client = null;
	}

	public synchronized void setNumPhases(int numPhases) {
		this.numPhases = Math.max(1, numPhases);
		this.phase = 0;
		this.prog = 0;
		send(SyncService.MSG_SET_NUM_PHASES, this.numPhases, 0);
	}

	public synchronized int getNumPhases() {
		return numPhases;
	}

	public synchronized int getPhase() {
		return phase;
	}

	/** Moves to the next phase (the last phase stays the last) and clears its progress. */
	public synchronized void advancePhase() {
		if (phase < numPhases - 1)
			phase++;
		prog = 0;
		send(SyncService.MSG_ADVANCE_PHASE, phase, 0);
	}

	public synchronized void setProg(int prog, int max) {
		this.prog = prog;
		this.progMax = max <= 0 ? 100 : max;
		send(SyncService.MSG_SET_PROGRESS_IN_PHASE, this.prog, this.progMax);
	}

	public synchronized void setText(String text) {
		this.text = text == null ? "" : text;
		sendText();
	}

	public synchronized String getText() {
		return text;
	}

	public synchronized void setCancelRequested() {
		cancelRequested = true;
	}

	/** A new run starts without the previous run's cancel request. */
	public synchronized void clearCancelRequested() {
		cancelRequested = false;
	}

	public synchronized boolean getCancelRequested() {
		return cancelRequested;
	}

	private void sendText() {
		if (client == null)
			return;
		Message m = Message.obtain(null, SyncService.MSG_SET_SYNC_TEXT);
		Bundle b = new Bundle();
		b.putString(SyncServiceConnection.BundleValues.SYNC_DISPLAY_TEXT.name(), text);
		m.setData(b);
		post(m);
	}

	private void send(int what, int arg1, int arg2) {
		if (client == null)
			return;
		post(Message.obtain(null, what, arg1, arg2));
	}

	private void post(Message m) {
		try {
			client.send(m);
		} catch (RemoteException e) {
			Log.e("sync", "SyncStatus: client gone " + e);
			client = null;
		}
	}
}
