/*
 * Checks the database built on first start. In English the nine default channels all get shift 2,
 * a second create_db leaves them that way, and the version is 2. A Russian locale starts with
 * empty channels and tvs tables.
 */
package com.calsaren.flyptv;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.calsaren.flyptv.util.DBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	final TimeZone tz = TimeZone.getDefault();

	@After
	public void tearDown() {
		TimeZone.setDefault(tz);
	}

	/**
	 * Fixes the zone at GMT+05:00, which tearDown undoes, and sets chk_dont so Host.start brings
	 * up the float window, whose static db is returned.
	 */
	SQLiteDatabase start() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("chk_dont", true).commit();
		Host.start();
		return FloatWindow.db;
	}

	@Test
	public void englishGetsDefaultChannelsShiftedOnce() throws Exception {
		SQLiteDatabase db = start();
		// One string carries the count and the min and max shift, so "9 2 2" checks all three at
		// once.
		String q = "select count(*)||' '||min(shift)||' '||max(shift) from channels";
		assertEquals("9 2 2", DatabaseUtils.stringForQuery(db, q, null));
		new DBHelper(RuntimeEnvironment.getApplication()).create_db();
		assertEquals("9 2 2", DatabaseUtils.stringForQuery(db, q, null));
		assertEquals(2, db.getVersion());
	}

	@Test
	@Config(qualifiers = "ru")
	public void russianKeepsBundledChannels() throws Exception {
		SQLiteDatabase db = start();
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "channels") + DatabaseUtils.queryNumEntries(db, "tvs"));
	}
}
