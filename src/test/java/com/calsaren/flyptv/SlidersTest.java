/*
 * Checks the volume and brightness bars on the float window. setUp sets music volume to 5,
 * brightness to 100 and automatic brightness mode. drag sends only a down and an up at fractions
 * of a bar's height, and key sends a key-down to the window. The tests cover dragging, D-pad steps
 * in the first window and a second one, the preferences that hide either bar, and automatic
 * brightness that is turned off only while the window lives and only when the brightness bar is
 * on.
 */
package com.calsaren.flyptv;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import wei.mark.standout.ui.Window;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.provider.Settings.System.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlidersTest {
	SharedPreferences prefs;
	ContentResolver cr;
	AudioManager audio;

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("chk_dont", true).commit();
		cr = app.getContentResolver();
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(STREAM_MUSIC, 5, 0);
		Settings.System.putInt(cr, SCREEN_BRIGHTNESS, 100);
		Settings.System.putInt(cr, SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	private static Window start() throws Exception {
		return ((FloatWindow) Host.start()).getWindow(0);
	}

	private static void drag(View bar, float from, float to) {
		float h = bar.getHeight();
		// Fraction 0 is the bar's top and 1 its bottom. The level follows the release point: a
		// release halfway sets volume 8, and a release at the top sets brightness 255.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, from * h, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 1, to * h, 0));
	}

	private static void key(Window w, int code) {
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	private void assertLevels(int volume, int brightness) throws Exception {
		assertEquals(volume, audio.getStreamVolume(STREAM_MUSIC));
		assertEquals(brightness, Settings.System.getInt(cr, SCREEN_BRIGHTNESS));
	}

	@Test
	public void draggingSetsLevelsAndBarsHide2sAfterLastChange() throws Exception {
		Window w = start();
		View vol = w.findViewById(R.id.seekVol), bright = w.findViewById(R.id.seekBright);
		drag(vol, 1, 0.5f);
		drag(bright, 1, 0);
		assertLevels(8, 255);
		ShadowLooper.idleMainLooper(1500, MILLISECONDS);
		// A release at the bottom sets volume 0 and restarts the volume bar's hide delay.
		drag(vol, 0.5f, 1);
		assertEquals(0, audio.getStreamVolume(STREAM_MUSIC));
		ShadowLooper.idleMainLooper(1500, MILLISECONDS);
		// The brightness bar was last changed 3000 ms ago and is hidden. The volume bar was
		// changed 1500 ms ago and still shows until 500 ms more make 2000.
		assertEquals(View.INVISIBLE, bright.getVisibility());
		assertEquals(View.VISIBLE, vol.getVisibility());
		ShadowLooper.idleMainLooper(500, MILLISECONDS);
		assertEquals(View.INVISIBLE, vol.getVisibility());
	}

	@Test
	public void dpadStepsLevelsInBothWindows() throws Exception {
		Window w = start();
		key(w, KeyEvent.KEYCODE_DPAD_UP);
		key(w, KeyEvent.KEYCODE_DPAD_RIGHT);
		// One up press raises volume by one, from 5 to 6. One right press raises brightness by 17,
		// from 100 to 117.
		assertLevels(6, 117);
		w.findViewById(R.id.butSettings).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_newwin));
		Host.runServices();
		Window w2 = Host.service(SecondWindow.class).getWindow(0);
		assertTrue(w.findViewById(R.id.adView11) instanceof AdView && w2.findViewById(R.id.adView22) instanceof AdView);
		// In the second window, two down presses take volume from 6 back to 4, and one left press
		// takes brightness from 117 back to 100, so the keys act the same in both windows.
		key(w2, KeyEvent.KEYCODE_DPAD_DOWN);
		key(w2, KeyEvent.KEYCODE_DPAD_DOWN);
		key(w2, KeyEvent.KEYCODE_DPAD_LEFT);
		assertLevels(4, 100);
	}

	@Test
	public void autoBrightnessOffWhileWindowLivesAndVolumeBarOff() throws Exception {
		prefs.edit().putBoolean("disable_autobrightness", true).putBoolean("control_volume", false).commit();
		Window w = start();
		assertEquals(View.GONE, w.findViewById(R.id.seekVol).getVisibility());
		// Starting the window switched brightness to manual mode. The close click stops the
		// service, and automatic mode comes back.
		assertEquals(SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(cr, SCREEN_BRIGHTNESS_MODE));
		w.findViewById(R.id.butClose).performClick();
		Host.runServices();
		assertNull(Host.service(FloatWindow.class));
		assertEquals(SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(cr, SCREEN_BRIGHTNESS_MODE));
	}

	@Test
	public void brightnessBarOffLeavesAutoBrightness() throws Exception {
		prefs.edit().putBoolean("disable_autobrightness", true).putBoolean("control_brightness", false).commit();
		Window w = start();
		assertEquals(View.GONE, w.findViewById(R.id.seekBright).getVisibility());
		assertEquals(View.VISIBLE, w.findViewById(R.id.seekVol).getVisibility());
		// With the brightness bar hidden, disable_autobrightness leaves the mode automatic.
		assertEquals(SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(cr, SCREEN_BRIGHTNESS_MODE));
	}
}
