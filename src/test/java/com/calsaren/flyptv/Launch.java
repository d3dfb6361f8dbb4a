/*
 * Runs one launch and prints what came up: the activity's class name when an activity opens, or
 * else the float window's width and height, its current channel name, and one line per row of the
 * channel drawer. Setting chk_dont first, as the start.dontShow property does, makes Host.start
 * answer the float window service instead of the help screen.
 */
package com.calsaren.flyptv;

import android.app.Activity;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wei.mark.standout.ui.Window;

/**
 * The app's start under Robolectric (not a test): mvn -q test -Dtest=Launch, with -Dstart.dontShow=true
 * for a start after "don't show" was ticked. Prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		// Boolean.getBoolean is false when the property is absent, so a plain run starts as a
		// first launch does.
		if (Boolean.getBoolean("start.dontShow"))
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("chk_dont", true).commit();
		Object up = Host.start();
		if (up instanceof Activity) {
			System.out.println("Up: " + up.getClass().getSimpleName() + " (help screen)");
			return;
		}
		Window w = ((FloatWindow) up).getWindow(FloatWindow.DEFAULT_ID);
		System.out.println("Up: float window " + w.getLayoutParams().width + "x" + w.getLayoutParams().height
				+ ", channel: " + ((TextView) w.findViewById(R.id.nameChannel)).getText());
		ListView list = (ListView) w.findViewById(R.id.left_drawer);
		for (int i = 0; i < list.getCount(); i++) {
			Cursor c = (Cursor) list.getItemAtPosition(i);
			System.out.println("  " + c.getString(1) + "  [" + c.getString(7) + "]  " + c.getString(2));
		}
	}
}
