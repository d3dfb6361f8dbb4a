/*
 * Checks the help screen that Host.start shows when chk_dont is not set. Its two pictures follow
 * the locale, ticking the box and closing saves chk_dont so that the next start is the float
 * window, and in Russian Back opens the window and stores chk_dont as false.
 */
package com.calsaren.flyptv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * The resource id that the image view's bitmap was decoded from.
	 */
	static int pic(Activity a, int id) {
		return shadowOf(((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap()).getCreatedFromResId();
	}

	HelpActivity help(int main, int sett) throws Exception {
		HelpActivity a = (HelpActivity) Host.start();
		assertEquals(main, pic(a, R.id.imMain));
		assertEquals(sett, pic(a, R.id.imSett));
		return a;
	}

	/**
	 * Running services must bring up the float window with window 0 attached.
	 */
	static void windowUp() {
		Host.runServices();
		assertTrue(Host.service(FloatWindow.class).getWindow(0).isAttachedToWindow());
	}

	@Test
	public void englishCloseSavesDontAndNextStartSkipsHelp() throws Exception {
		HelpActivity a = help(R.drawable.main_en, R.drawable.channels_en);
		a.findViewById(R.id.chkDont).performClick();
		a.findViewById(R.id.butClose).performClick();
		assertTrue(prefs.getBoolean("chk_dont", false));
		windowUp();
		assertTrue(Host.start() instanceof FloatWindow);
	}

	@Test
	@Config(qualifiers = "ru")
	public void russianBackOpensWindow() throws Exception {
		help(R.drawable.main_ru, R.drawable.channels_ru).onBackPressed();
		// Comparing with false rather than null shows that Back stores the unticked box instead of
		// leaving the key unset.
		assertEquals(false, prefs.getAll().get("chk_dont"));
		windowUp();
	}
}
