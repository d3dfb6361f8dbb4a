/*
 * Drives the channel editor under Robolectric. open adds three guide rows and two favourites to
 * the database, starts the float window, presses its settings button and builds ChanSetActivity
 * from the started intent. Each test then works the form, delete mode, drag, menus or playlist
 * loading, and checks grid titles, saved rows or the reopened window's channel count. The helpers
 * idle the main looper after each action so dialogs and toasts exist before they are read.
 */
package com.calsaren.flyptv;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.View;
import android.widget.*;

import com.calsaren.flyptv.util.Channel;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	static final String SPIN = "robolectric.useRealSpinnerSelection";
	SharedPreferences prefs;
	SQLiteDatabase db;
	ActivityController<ChanSetActivity> ctl;
	ChanSetActivity a;
	GridView grid;

	@Before
	public void open() throws Exception {
		// The form's guide spinner hands its listener the selected row's view, as Android does.
		System.setProperty(SPIN, "true");
		Application app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// LastChannel starts at 3, so a save, which leaves 0, can be told apart from leaving
		// without saving, which keeps 3.
		prefs.edit().putBoolean("chk_dont", true).putInt("LastChannel", 3).commit();
		FloatWindow fw = (FloatWindow) Host.start();
		db = SQLiteDatabase.openDatabase(app.getDatabasePath("FlyDB").getPath(), null, 0);
		// A guide update's rows, with its no-guide row.
		db.execSQL("insert into tvs values (-1,?,null),(5,'Alpha',null),(7,'Sport TV',?)", new Object[]{app.getString(R.string.empty_tv), png()});
		// These are the two channels that Clear-not-favourites keeps in sortClearAndDeleteGroup.
		db.execSQL("update channels set fav=1 where title in ('CNN','101-ROCK')");
		fw.getWindow(0).findViewById(R.id.butChanSet).performClick();
		Host.runServices();
		ctl = Robolectric.buildActivity(ChanSetActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		a = ctl.get();
		grid = a.findViewById(R.id.gridView);
	}

	@After
	public void close() {
		System.clearProperty(SPIN);
	}

	/**
	 * A blank 20x20 PNG, used for the icon files and as Sport TV's guide picture.
	 */
	static byte[] png() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	static void put(String path, Object s) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s instanceof String ? ((String) s).getBytes() : (byte[]) s);
	}

	String titles() {
		String s = "";
		for (int i = 0; i < grid.getCount(); i++)
			s += (i > 0 ? "," : "") + ((Channel) grid.getItemAtPosition(i)).title;
		return s;
	}

	AlertDialog menu(int id) {
		shadowOf(a).clickMenuItem(id);
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idles first so getChildAt(pos) has a laid-out view, then again so the dialog the click opens
	 * is shown.
	 */
	AlertDialog tap(int pos) {
		ShadowLooper.idleMainLooper();
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the storage scan ends (its title comes back); answers the count found. */
	int scan(AlertDialog d, Adapter ad, int title) {
		assertTrue(Host.idleUntil(() -> ad.getCount() > 0 && shadowOf(d).getTitle().equals(a.getString(title))));
		return ad.getCount();
	}

	/**
	 * Of the three files written, only the two playlists may be listed; their order isn't fixed,
	 * so the index is chosen by the name's ending and then checked.
	 */
	void pick(AlertDialog d, String end) {
		ListAdapter files = d.getListView().getAdapter();
		assertEquals(2, scan(d, files, R.string.select_file));
		int i = files.getItem(0).toString().endsWith(end) ? 0 : 1;
		assertTrue(files.getItem(i).toString().endsWith(end));
		shadowOf(d).clickOnItem(i);
		ShadowLooper.idleMainLooper();
	}

	/** Back, answering the save question; answers the reopened float window's channel list. */
	ListView back(int button) {
		a.onBackPressed();
		click(ShadowAlertDialog.getLatestAlertDialog(), button);
		Host.runServices();
		return Host.service(FloatWindow.class).getWindow(0).findViewById(R.id.left_drawer);
	}

	@Test
	public void formAddsAndEditsChannelsWithIconAndBackSaves() throws Exception {
		put("ic/a.png", png());
		put("ic/b.jpg", png());
		assertEquals("ALEX BERLIN", ((TextView) grid.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
		a.getActionBar().getCustomView().findViewById(R.id.btAdd).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog f = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) f.findViewById(R.id.edTitle)).setText("Kino");
		((EditText) f.findViewById(R.id.edAddr)).setText("http://127.0.0.1/k");
		AutoCompleteTextView grp = f.findViewById(R.id.edGrup);
		// The first group suggestion is taken; the saved grup shows that it is News.
		f.findViewById(R.id.imDrop).performClick();
		ShadowLooper.idleMainLooper();
		grp.setListSelection(0);
		grp.performCompletion();
		((EditText) f.findViewById(R.id.edShift)).setText("");
		// From an empty shift, plus, plus, minus ends at 1, the saved shift; edFavAll gives a
		// saved fav of 1.
		for (int b : new int[]{R.id.butPlus, R.id.butPlus, R.id.butMinus, R.id.edFavAll})
			f.findViewById(b).performClick();
		((Spinner) f.findViewById(R.id.tv_spinner)).setSelection(2);
		// Spinner row 2 is Sport TV, as the saved guide of 7 shows.
		ShadowLooper.idleMainLooper();
		click(f, BUTTON_POSITIVE);
		// Kino went to the end of the list, so position 0 is still ALEX BERLIN.
		f = tap(0);
		((EditText) f.findViewById(R.id.edTitle)).setText("Alex");
		((EditText) f.findViewById(R.id.edShift)).setText("-");
		// The "-" left in the shift field is saved as 0; the icon picker's only entry is then
		// clicked.
		f.findViewById(R.id.imPictEdit).performClick();
		AlertDialog id = ShadowAlertDialog.getLatestAlertDialog();
		GridView icons = id.findViewById(R.id.iconsView);
		assertEquals(1, scan(id, icons.getAdapter(), R.string.select_icon));
		icons.performItemClick(null, 0, 0);
		click(f, BUTTON_POSITIVE);
		// Saving gives the reopened window the nine defaults plus Kino and resets LastChannel to
		// 0.
		assertEquals(10, back(BUTTON_POSITIVE).getCount());
		assertEquals(0, prefs.getInt("LastChannel", -1));
		Cursor c = db.rawQuery("select pict, title, addr, grup, shift, fav, guide from channels order by _id", null);
		c.moveToFirst();
		// The 20-pixel icon file is stored 45 pixels wide.
		assertEquals(45, BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length).getWidth());
		// Its guide picker opened on the no-guide row.
		assertEquals("Alex -1 0", c.getString(1) + " " + c.getInt(6) + " " + c.getInt(4));
		c.moveToLast();
		assertEquals(20, BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length).getWidth());
		assertEquals("Kino http://127.0.0.1/k News 1 1 7", c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getInt(4) + " " + c.getInt(5) + " " + c.getInt(6));
	}

	@Test
	public void deleteModeDragAndEditAfterRotationThenBackWithoutSaving() {
		ToggleButton del = a.getActionBar().getCustomView().findViewById(R.id.btDel);
		del.performClick();
		assertEquals(a.getString(R.string.del_warning), getTextOfLatestToast());
		// In delete mode a tap removes the tapped channel: position 1 is CNN, the title missing
		// from the list checked below.
		tap(1);
		del.performClick();
		View v = grid.getChildAt(0), to = grid.getChildAt(3);
		// A long click starts the drag and hides the dragged cell until the drag ends.
		grid.getOnItemLongClickListener().onItemLongClick(grid, v, 0, 0);
		assertEquals(View.INVISIBLE, v.getVisibility());
		// Events at a point just inside the fourth cell move ALEX BERLIN from position 0 to 3, and
		// the three cells after it each move up one.
		for (int act : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
			grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(act).setX(to.getLeft() + 1).setY(to.getTop() + 1).setLocalState(v).build());
		assertEquals(View.VISIBLE, v.getVisibility());
		assertEquals("Eurosport News,MBC MAX,MOTORS TV,ALEX BERLIN,Radio Phil,Radio Monte Carlo,101-ROCK,ABC-Mix", titles());
		// The screen turns while the form is open; OK edits the recreated editor's list.
		tap(0);
		// The grid is looked up again because the old one belonged to the destroyed activity; the
		// latest dialog is still the form that tap(0) opened.
		a = ctl.recreate().get();
		grid = a.findViewById(R.id.gridView);
		AlertDialog f = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) f.findViewById(R.id.edTitle)).setText("Euro");
		click(f, BUTTON_POSITIVE);
		assertTrue(titles().startsWith("Euro,MBC MAX,"));
		// Without saving, the window shows the nine defaults again and LastChannel keeps 3.
		assertEquals(9, back(BUTTON_NEGATIVE).getCount());
		assertEquals(3, prefs.getInt("LastChannel", 0));
	}

	@Test
	public void sortClearAndDeleteGroup() {
		menu(R.id.action_SortByName);
		assertEquals("101-ROCK,ABC-Mix,ALEX BERLIN,CNN,Eurosport News,MBC MAX,MOTORS TV,Radio Monte Carlo,Radio Phil", titles());
		// Groups come first, then name order inside each: CNN and Eurosport News, then four
		// channels, then the last three.
		menu(R.id.action_SortByGroup);
		assertEquals("CNN,Eurosport News,101-ROCK,ABC-Mix,Radio Monte Carlo,Radio Phil,ALEX BERLIN,MBC MAX,MOTORS TV", titles());
		// Item 2 of the group list is the group of ALEX BERLIN, MBC MAX and MOTORS TV.
		shadowOf(menu(R.id.action_DeleteGroup)).clickOnItem(2);
		assertEquals("CNN,Eurosport News,101-ROCK,ABC-Mix,Radio Monte Carlo,Radio Phil", titles());
		menu(R.id.action_ClearNotFav);
		assertEquals("CNN,101-ROCK", titles());
		// ClearAll removes favourites too, so the clear that follows leaves an empty grid.
		menu(R.id.action_ClearAll);
		menu(R.id.action_ClearNotFav);
		assertEquals(0, grid.getCount());
		// Groups decide first, whatever the titles' first characters.
		a.userAdapter.addItem(new Channel("a", "u", null, false, 0, 0, "TV"));
		a.userAdapter.addItem(new Channel("\u4e2d", "u", null, false, 0, 0, "Sport"));
		// Sport sorts before TV, so the CJK-titled channel comes first, although "a" would come
		// first by title.
		menu(R.id.action_SortByGroup);
		assertEquals("\u4e2d,a", titles());
	}

	@Test
	public void loadFileAppendsOrPrependsAndBackSaves() throws Exception {
		// In a.m3u the first entry's group comes from group-title. In the second entry the comma
		// inside tvg-name is skipped, which gives the title "World, Music", and its group comes
		// from #EXTGRP:. The comment and blank line before its address are passed over.
		put("pl/a.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"Sport\",Sport\nhttp://127.0.0.1/s\n#EXTINF:-1 tvg-name=\"W,M\",World, Music\n#EXTGRP:Music\n#c\n\nhttp://127.0.0.1/m\n");
		put("pl/b.m3u8", "#EXTM3U\n#EXTINF:0,X1\nu1\n#EXTINF:0,X2\nu2\n");
		put("pl/c.txt", "#EXTM3U\n");
		pick(menu(R.id.action_LoadFile), "a.m3u");
		assertEquals("2 channels added", getTextOfLatestToast());
		Channel s = (Channel) grid.getItemAtPosition(9), m = (Channel) grid.getItemAtPosition(10);
		// Sport is expected to get guide 7, Sport TV, and a picture, though the playlist gives
		// neither.
		assertEquals("Sport Sport http://127.0.0.1/s 7 World, Music Music http://127.0.0.1/m", s.title + " " + s.grup + " " + s.addr + " " + s.guide + " " + m.title + " " + m.grup + " " + m.addr);
		assertNotNull(s.pict);
		AlertDialog d = menu(R.id.action_LoadFile);
		// The checkbox prepends: X1 and X2 go to the head in file order, and 13 rows are saved.
		d.findViewById(R.id.checkbox).performClick();
		pick(d, "b.m3u8");
		assertTrue(titles().startsWith("X1,X2,ALEX BERLIN,"));
		assertEquals(13, back(BUTTON_POSITIVE).getCount());
	}

	@Test
	public void loadUrlAddsServedPlaylistOrShowsError() throws Exception {
		// /x serves HTML with no #EXTM3U header, so loading it is expected to fail.
		HttpServer srv = Host.serve(Map.of("/p.m3u", "#EXTM3U\n#EXTINF:0,Y\nhttp://127.0.0.1/y\n".getBytes(), "/x", "<html>".getBytes()));
		for (String p : new String[]{"/p.m3u", "/x"}) {
			AlertDialog d = menu(R.id.action_LoadURL);
			((EditText) shadowOf(d).getView()).setText(Host.url(srv, p));
			click(d, BUTTON_POSITIVE);
			// Only the playlist toasts a count; the failure toast from /x is the last one shown,
			// and it is checked after the loop.
			if (p.equals("/p.m3u"))
				assertEquals("1 channels added", getTextOfLatestToast());
		}
		srv.stop(0);
		assertTrue(getTextOfLatestToast().contains("Unsuccessful"));
		assertTrue(titles().endsWith(",ABC-Mix,Y"));
	}
}
