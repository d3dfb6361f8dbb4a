/*
 * Tests guide updates and the programme drawer against a local HTTP server. Each test writes a
 * guide and a shift into every channel and starts the float window. It then either runs an update,
 * which downloads a gzip or zip XMLTV file into tvs and tvprogram, or inserts programmes directly
 * and opens the right drawer. Updates are awaited through the static progUpdTask, and results are
 * read from the latest toast and FloatWindow.db.
 */
package com.calsaren.flyptv;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calsaren.flyptv.util.DBHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
	/**
	 * One channel, id 5, with one hour-long programme in 2099, so it is still to come whatever the
	 * test clock says.
	 */
	static final byte[] XML = ("<tv><channel id=\"5\"><display-name>Five</display-name></channel><programme "
			+ "start=\"20990101100000 +0300\" stop=\"20990101110000 +0300\" channel=\"5\"><title>News</title></programme></tv>").getBytes();
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	HttpServer srv;
	FloatWindow fw;

	@After
	public void tearDown() {
		if (srv != null) srv.stop(0);
	}

	/**
	 * Sets the guide and shift on every channel before the window starts, so whichever channel it
	 * shows uses them.
	 */
	void open(int guide, int shift) throws Exception {
		DBHelper h = new DBHelper(app);
		h.create_db();
		h.database.execSQL("update channels set guide=?, shift=?", new Object[]{guide, shift});
		h.close();
		prefs.edit().putBoolean("chk_dont", true).commit();
		fw = (FloatWindow) Host.start();
	}

	View v(int id) {
		return fw.getWindow(0).findViewById(id);
	}

	/**
	 * The second click lands while the first update is running and must be refused with the
	 * already-running toast; once the task clears, the last toast tells whether the update ended
	 * or failed.
	 */
	String update(String addr) {
		prefs.edit().putString("tvprog_addr", addr).commit();
		v(R.id.butProgUpd).performClick();
		v(R.id.butProgUpd).performClick();
		assertEquals(app.getString(R.string.prog_upd_already), ShadowToast.getTextOfLatestToast());
		assertTrue(Host.idleUntil(() -> FloatWindow.progUpdTask == null));
		return ShadowToast.getTextOfLatestToast();
	}

	static byte[] gz(byte[] xml) throws Exception {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream o = new GZIPOutputStream(gz)) {
			o.write(xml);
		}
		return gz.toByteArray();
	}

	@Test
	public void updateFromGzAndZipOrFails() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream o = new ZipOutputStream(zip)) {
			o.putNextEntry(new ZipEntry("tv.xml"));
			o.write(XML);
		}
		srv = Host.serve(Map.of("/tv.xml.gz", gz(XML), "/tv.zip", zip.toByteArray()));
		open(5, 0);
		for (String p : new String[]{"/tv.xml.gz", "/tv.zip"}) {
			// tvs is emptied each round, so the name Five proves that this round's file was read.
			FloatWindow.db.execSQL("delete from tvs");
			assertEquals(app.getString(R.string.prog_upd_end), update(Host.url(srv, p)));
			assertEquals("Five", DatabaseUtils.stringForQuery(FloatWindow.db, "select name from tvs where _id=5", null));
			// The 2099 programme is the drawer's only row.
			assertEquals(1, ((ListView) v(R.id.right_drawer)).getCount());
		}
		// No server is started on port 1, so this update is expected to fail.
		assertEquals(app.getString(R.string.prog_upd_failed), update("http://127.0.0.1:1/tv.gz"));
	}

	@Test
	public void updateKeepsIdDigitsTakesChannelIconsOnlyAndEndsTransactionOnBadTime() throws Exception {
		Map<String, byte[]> files = new HashMap<>();
		srv = Host.serve(files);
		files.put("/i.png", Files.readAllBytes(Paths.get("src/main/res/drawable/chan_empty.png")));
		// The channel id becomes news24.tv while the channels were given guide 24, so the update
		// must keep only the id's digits, 24.
		String icon = "<icon src=\"" + Host.url(srv, "/i.png") + "\"/>", xml = new String(XML).replace("\"5\"", "\"news24.tv\"");
		// The icon goes on both the channel and the programme; the channel's icon must end up in
		// tvs row 24.
		files.put("/ids.xml.gz", gz(xml.replace("</display-name>", "</display-name>" + icon).replace("</title>", "</title>" + icon).getBytes()));
		// The programme's start is replaced by a string that is not in the feed's time format.
		files.put("/bad.xml.gz", gz(xml.replace("20990101100000 +0300", "2026-03-11T10:00").getBytes()));
		open(24, 0);
		ListView l = (ListView) v(R.id.right_drawer);
		assertEquals(app.getString(R.string.prog_upd_end), update(Host.url(srv, "/ids.xml.gz")));
		assertEquals(1, DatabaseUtils.longForQuery(FloatWindow.db, "select count(pict) from tvs where _id=24", null));
		assertEquals(1, l.getCount());
		// A bad time: the update fails, its transaction is ended (else the refresh would wait for
		// the database for ever) and the guide stays. The update runs on this thread to see it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		assertEquals(app.getString(R.string.prog_upd_failed), update(Host.url(srv, "/bad.xml.gz")));
		assertFalse(FloatWindow.db.inTransaction());
		// The earlier programme for 24 is still the only row, so the failed update kept the old
		// guide.
		assertEquals(1, DatabaseUtils.longForQuery(FloatWindow.db, "select count(*) from tvprogram where tvid=24", null));
		assertEquals(1, l.getCount());
	}

	@Test
	public void drawerShowsComingProgrammesShiftedWithDayHeader() throws Exception {
		// Guide 7 with shift 1, which moves every time one hour later.
		open(7, 1);
		long now = ShadowSystem.currentTimeMillis(), h = 3600000;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 22);
		c.set(Calendar.MINUTE, 0);
		long t = c.getTimeInMillis();
		// With the one-hour shift, Old runs from 2 hours ago to 30 minutes ago and is over, Now
		// runs from now to 30 minutes ahead, and Late starts at 23:00 tomorrow; so the drawer has
		// two rows, Now and Late.
		Object[][] rows = {{now - 3 * h, now - 90 * 60000, "Old", "x"}, {now - h, now - 30 * 60000, "Now", "About"}, {t, t + 2 * h, "Late", null}};
		for (Object[] r : rows)
			FloatWindow.db.execSQL("insert into tvprogram (tvid,tvstart,tvend,title,descr) values (7,?,?,?,?)", r);
		((DrawerLayout) v(R.id.drawer_layout)).openDrawer(Gravity.RIGHT, false);
		ShadowLooper.idleMainLooper();
		ListView l = (ListView) v(R.id.right_drawer);
		assertEquals(2, l.getCount());
		// The day header is hidden on the first row and shown on Late, which falls on the next
		// day.
		for (int i = 0; i < 2; i++)
			assertEquals(i == 0 ? View.GONE : View.VISIBLE, l.getAdapter().getView(i, null, l).findViewById(R.id.tvNewDay).getVisibility());
		assertEquals("23:00 Late", ((TextView) l.getAdapter().getView(1, null, l).findViewById(R.id.tvNazv)).getText().toString());
		// Clicking Now, which has a description, opens a popup.
		l.performItemClick(l.getChildAt(0), 0, 0);
		assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
	}
}
