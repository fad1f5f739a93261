package com.quanetix.android.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.UBActivity;
import com.quanetix.android.testing.Device;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

	@Test
	public void syncDownloadsTheAccountsTitles() {
		Context c = RuntimeEnvironment.getApplication();
		Device.synced(c);
		PropsLoader p = PropsLoader.getProperties(c);
		assertEquals(Device.SAMPLE_CUSTOMER_KEY, p.getCustomerKey());
		assertEquals("true", p.getProperty(Property.donesyncing, ""));
		String d = UBActivity.getDataDir(c);
		SQLiteDatabase cats = SQLiteDatabase.openDatabase(d + "cats.db", null, SQLiteDatabase.OPEN_READONLY);
		Cursor cur = cats.rawQuery("SELECT code, kind FROM cats ORDER BY code", null);
		StringBuilder sb = new StringBuilder();
		while (cur.moveToNext())
			sb.append(cur.getInt(0)).append(cur.getString(1)).append(' ');
		cur.close();
		cats.close();
		System.out.println("cats: " + sb);
		assertTrue(sb.toString().contains("101sql"));
		assertTrue(new File(d + "res.db").exists());
	}
}
