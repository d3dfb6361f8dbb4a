/*
 * Checks what a launch brings up. Without chk_dont it is the help activity. With it, the float
 * window shows the nine default channels, and stored LastGroup and LastChannel values reselect a
 * group and a channel. The last test also shows the favourites filter emptying that group, and the
 * menu's help item stopping the float window service and starting HelpActivity.
 */
package com.calsaren.flyptv;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import wei.mark.standout.ui.Window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Robolectric gives each test a fresh application, so these preferences start empty.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void firstRunShowsHelp() throws Exception {
		assertTrue(Host.start() instanceof HelpActivity);
	}

	@Test
	public void dontShowOpensFloatWindowWithDefaultChannels() throws Exception {
		prefs.edit().putBoolean("chk_dont", true).commit();
		FloatWindow fw = (FloatWindow) Host.start();
		ListView list = (ListView) fw.getWindow(0).findViewById(R.id.left_drawer);
		assertEquals(9, list.getCount());
		assertTrue(fw.getWindow(0).isAttachedToWindow());
	}

	@Test
	public void lastChannelGroupAndFilterComeBackAndMenuOpensHelp() throws Exception {
		// Group index 2 is the Radio group with four channels, and channel index 1 in it is Radio
		// Monte Carlo, as the asserts below expect.
		prefs.edit().putBoolean("chk_dont", true).putInt("LastGroup", 2).putInt("LastChannel", 1).commit();
		Window w = ((FloatWindow) Host.start()).getWindow(0);
		// Runs the main looper's pending tasks before the spinner and channel name are read.
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) w.findViewById(R.id.left_drawer);
		assertEquals("Radio", ((Spinner) w.findViewById(R.id.grSpinner)).getSelectedItem());
		assertEquals(4, list.getCount());
		assertEquals("Radio Monte Carlo", ((TextView) w.findViewById(R.id.nameChannel)).getText());
		((ToggleButton) w.findViewById(R.id.butAllFav)).setChecked(true);
		// None of the group's default channels is a favourite, so the filtered list is empty.
		assertEquals(0, list.getCount());
		w.findViewById(R.id.butSettings).performClick();
		PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(R.id.action_help));
		Host.runServices();
		assertNull(Host.service(FloatWindow.class));
		assertEquals(HelpActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
