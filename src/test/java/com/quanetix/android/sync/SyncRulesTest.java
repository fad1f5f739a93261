/*
 * Three independent checks of what the sync relies on: the Blowfish class decrypting a fixed CBC
 * vector, MainActivity's response to a DRM resource encrypted under a different key, and how
 * SyncStatus tracks phases and forwards them to a client Messenger. The DRM test writes its row
 * straight into the resource database after a normal sync and then relaunches MainActivity. The
 * SyncStatus test records each message as a what, arg1, arg2 triple on the main looper and idles
 * that looper before every check.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.quanetix.android.MainActivity;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.testing.Device;
import com.quanetix.android.utility.Blowfish;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the sync rests on: Blowfish-CBC, the DRM check's refusal, SyncStatus's phases. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

	/**
	 * Turns each pair of hex digits into one byte, so 16 digits give 8 bytes; a trailing odd digit
	 * is dropped by the integer division, and a non-hex pair throws NumberFormatException.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** Eric Young's Blowfish CBC test vector. */
	@Test
	public void blowfishDecryptsTheKnownCbcVector() throws Exception {
		Blowfish bf = new Blowfish();
		bf.setup(2, hex("0123456789ABCDEFF0E1D2C3B4A59687"));
		bf.setIV(hex("FEDCBA9876543210"));
		// out holds 34 bytes, but out.length / 8 is 4, so exactly 4 blocks (the 32 bytes of the
		// 64-digit ciphertext) are decrypted and the last two bytes stay zero. The 28-byte text is
		// copied into a zeroed array, so plaintext bytes 28 to 31 must decrypt to zero as well.
		byte[] out = new byte[34];
		bf.decryptCBC(hex("6B77B4D63006DEE605B156E27403979358DEB9E7154616D959F1652BD5FF92CC"), 0, out, 0, out.length / 8);
		byte[] expected = new byte[34];
		byte[] text = "7654321 Now is the time for ".getBytes("US-ASCII");
		System.arraycopy(text, 0, expected, 0, text.length);
		assertArrayEquals(expected, out);
	}

	/** A resource 2 made for another device fails MainActivity's DRM check, which wipes the data. */
	@Test
	public void drmResourceOfAnotherDeviceWipesTheData() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Device.synced(c);
		String other = "0f1e2d3c4b5a69788796a5b4c3d2e1f00f1e2d3c4b5a69788796a5b4c3d2e1f0" + Device.SAMPLE_CUSTOMER_KEY;
		// k, the first 56 characters of the 64-digit hex prefix, is both the key and the
		// plaintext. Its 56 bytes make seven 8-byte blocks, as NoPadding requires, and match the
		// blobsize column. The IV string is 8 ASCII bytes, one Blowfish block.
		String k = other.substring(0, 56);
		Cipher cipher = Cipher.getInstance("Blowfish/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k.getBytes("UTF-8"), "Blowfish"),
				new IvParameterSpec("catinhat".getBytes("US-ASCII")));
		ContentValues cv = new ContentValues();
		cv.put("id", 2);
		cv.put("type", "DRM");
		cv.put("version", 1);
		cv.put("blob", cipher.doFinal(k.getBytes("UTF-8")));
		cv.put("blobsize", 56);
		String d = UBActivity.getDataDir(c);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(d + ResourceDB.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		db.insert(ResourceDB.DB_TABLE_NAME, null, cv);
		db.close();
		// The row was written straight to the database, so singletons built during the sync are
		// reset before MainActivity is built.
		Device.resetSingletons();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SyncActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(new File(d + "cats.db").exists());
	}

	@Test
	public void syncStatusTracksPhasesAndReportsTheEnd() {
		final List<int[]> got = new ArrayList<>();
		// The callback returns true to mark each message handled; messages pass through the main
		// looper, so nothing is recorded until the looper is idled.
		Messenger client = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
			public boolean handleMessage(Message m) {
				got.add(new int[] { m.what, m.arg1, m.arg2 });
				return true;
			}
		}));
		SyncStatus s = new SyncStatus();
		// Text set before any client exists is kept and sent as part of the state when setClient
		// registers a client.
		s.setText("no client yet");
		s.setNumPhases(3);
		s.setClient(client);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, got.size()); // the current state: phases, phase, progress, text
		assertArrayEquals(new int[] { SyncService.MSG_SET_NUM_PHASES, 3, 0 }, got.get(0));

		got.clear();
		// Three advances reach phase 2, and the third message (index 2) carries 2, so the first
		// advance reported phase 0; setProg's part and total arrive in arg1 and arg2.
		s.advancePhase();
		s.advancePhase();
		s.advancePhase();
		s.setProg(5, 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, s.getPhase());
		assertArrayEquals(new int[] { SyncService.MSG_ADVANCE_PHASE, 2, 0 }, got.get(2));
		assertArrayEquals(new int[] { SyncService.MSG_SET_PROGRESS_IN_PHASE, 5, 10 }, got.get(3));

		s.setCancelRequested();
		assertTrue(s.getCancelRequested());
		got.clear();
		// Removing the client with a result sends exactly one MSG_FAIL carrying that result's
		// ordinal, and the later setText sends nothing because no client remains. The ordinal is
		// checked to be nonzero so it cannot be mistaken for an unset argument.
		s.removeClient(SyncService.SyncResult.set_request_cancel);
		s.setText("after the end");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, got.size());
		assertArrayEquals(new int[] { SyncService.MSG_FAIL, SyncService.SyncResult.set_request_cancel.ordinal(), 0 }, got.get(0));
		assertTrue(SyncService.SyncResult.set_request_cancel.ordinal() != 0);

		s.clearCancelRequested();
		assertFalse(s.getCancelRequested());
		s.setClient(client);
		shadowOf(Looper.getMainLooper()).idle();
		// The state sent again on re-registering is discarded, so the first message checked is the
		// one removeClient sends when given no result.
		got.clear();
		s.removeClient();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new int[] { SyncService.MSG_UNREGISTER_CLIENT, 0, 0 }, got.get(0));
	}
}
