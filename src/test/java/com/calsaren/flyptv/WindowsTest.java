/*
 * Exercises the floating windows' handling of input: dragging, wheel and page keys that resize at
 * 4:3, double taps that toggle full screen, hiding to a notification, and a second window that
 * takes focus and sound. The helpers send raw motion events, check the views the shadow window
 * manager holds, compare a window's x, y, width and height with those saved in preferences, and
 * read a player's audio volume by reflection. The display is 1280x720, as the full-screen geometry
 * shows.
 */
package com.calsaren.flyptv;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.calsaren.flyptv.util.FloatPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;

import wei.mark.standout.StandOutWindow.StandOutLayoutParams;
import wei.mark.standout.ui.Window;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WindowsTest {
	SharedPreferences prefs;
	FloatWindow fw;
	Window w;

	@Before
	public void start() throws Exception {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("chk_dont", true).commit();
		fw = (FloatWindow) Host.start();
		w = fw.getWindow(0);
		ShadowLooper.idleMainLooper();
	}

	static void touch(View v, long down, long t, int action, int x, int y) {
		v.dispatchTouchEvent(MotionEvent.obtain(down, t, action, x, y, 0));
	}

	static boolean shown(Service s, View v) {
		return ((ShadowWindowManagerImpl) Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE))).getViews().contains(v);
	}

	void assertSaved(String win, int... geometry) {
		// Missing keys read as -1, so a geometry that was never saved fails the compare.
		assertArrayEquals(geometry, new int[]{prefs.getInt(win + "_x", -1), prefs.getInt(win + "_y", -1),
				prefs.getInt(win + "_width", -1), prefs.getInt(win + "_height", -1)});
	}

	static int[] geometry(Window w) {
		StandOutLayoutParams p = w.getLayoutParams();
		return new int[]{p.x, p.y, p.width, p.height};
	}

	static void assertRatio(StandOutLayoutParams p) {
		assertEquals(4 / 3f, (float) p.width / p.height, 0.01f);
	}

	@Test
	public void dragWheelKeysFullScreenAndHide() throws Exception {
		assertTrue(shown(fw, w));
		assertNotNull(w.findViewById(R.id.surface_view));
		StandOutLayoutParams p = w.getLayoutParams();
		int x = p.x, y = p.y;
		touch(w, 0, 0, ACTION_DOWN, 100, 100);
		touch(w, 0, 10, ACTION_MOVE, 130, 120);
		// The window follows the pointer's delta: (130 - 100, 120 - 100) gives (30, 20).
		assertEquals(x + 30, p.x);
		assertEquals(y + 20, p.y);
		// A move far past the right edge pins the window so that its right side meets the
		// 1280-pixel display width.
		touch(w, 0, 20, ACTION_MOVE, 3000, 120);
		assertEquals(1280 - p.width, p.x);
		touch(w, 0, 300, ACTION_UP, 3000, 120);

		// The first run opens the channel drawer; the wheel resizes only with the drawers closed.
		((DrawerLayout) w.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.LEFT, false);
		MotionEvent wheel = MotionEvent.obtain(0, 0, ACTION_SCROLL, 10, 10, 0);
		wheel.setSource(InputDevice.SOURCE_MOUSE);
		assertTrue(w.dispatchGenericMotionEvent(wheel));
		int width = p.width;
		// It grows at the right edge and stays inside the display.
		assertTrue(width > 480);
		assertEquals(1280 - width, p.x);
		assertRatio(p);
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
		assertTrue(p.width < width);
		assertRatio(p);
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP));
		assertEquals(width, p.width);
		assertRatio(p);
		int[] win = geometry(w);
		View settings = w.findViewById(R.id.butSettings);
		settings.performClick();
		// Opening the settings menu saves the current geometry under the win1 keys.
		assertSaved("win1", win);

		// Four taps at 10000, 10100, 10200 and 10300 ms, each 50 ms long. The second tap makes the
		// window full screen at 0, 0, 1280, 720, and the fourth restores the earlier geometry.
		for (int t = 10000; t < 10400; t += 100) {
			touch(w, t, t, ACTION_DOWN, 100, 150);
			touch(w, t, t + 50, ACTION_UP, 100, 150);
			if (t == 10100) {
				assertArrayEquals(new int[]{0, 0, 1280, 720}, geometry(w));
				settings.performClick();
				// A save made while full screen still stores the windowed geometry, not the
				// full-screen one.
				assertSaved("win1", win);
			}
		}
		assertArrayEquals(win, geometry(w));

		w.findViewById(R.id.butClose).performLongClick();
		assertFalse(shown(fw, w));
		NotificationManager nm = (NotificationManager) fw.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tapping the hidden window's notification brings it back.
		shadowOf(nm).getNotification(FloatWindow.class.getName(), 0).contentIntent.send();
		Host.runServices();
		assertTrue(shown(fw, w));
	}

	SecondWindow second() {
		w.findViewById(R.id.butSettings).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_newwin, 0);
		Host.runServices();
		return Host.service(SecondWindow.class);
	}

	static float vol(FloatPlayer p) throws Exception {
		// Reads FloatPlayer's private audioRenderer field, then that renderer's volume field. In
		// these tests, 0 means silent and 1 means heard.
		Field f = FloatPlayer.class.getDeclaredField("audioRenderer");
		f.setAccessible(true);
		Object r = f.get(p);
		f = r.getClass().getDeclaredField("volume");
		f.setAccessible(true);
		return f.getFloat(r);
	}

	@Test
	public void secondWindowTakesFocusAndSound() throws Exception {
		SecondWindow sw = second();
		Window w2 = sw.getWindow(0);
		assertTrue(shown(sw, w2));
		assertNotNull(w2.findViewById(R.id.surface_view));
		// Only the new window is heard; a touch gives the focus and the sound to the touched one.
		assertEquals(0f, vol(FloatWindow.player), 0);
		assertEquals(1f, vol(SecondWindow.player), 0);
		for (Window on : new Window[]{w, w2}) {
			touch(on, 0, 0, ACTION_DOWN, 100, 150);
			// After each tap, the touched window's player is at 1 and the other window's player is
			// at 0.
			touch(on, 0, 300, ACTION_UP, 100, 150);
			assertEquals(on == w ? 1f : 0f, vol(FloatWindow.player), 0);
			assertEquals(on == w ? 0f : 1f, vol(SecondWindow.player), 0);
		}

		w2.findViewById(R.id.butClose).performClick();
		// The close button saves win2's geometry before runServices stops its service.
		assertSaved("win2", geometry(w2));
		Host.runServices();
		assertNull(Host.service(SecondWindow.class));
		assertFalse(shown(sw, w2));
		// The first window gets the focus and the sound back.
		assertEquals(1f, vol(FloatWindow.player), 0);
	}

	@Test
	public void closeButtonClosesBothAndStops() throws Exception {
		SecondWindow sw = second();
		Window w2 = sw.getWindow(0);
		w.findViewById(R.id.butClose).performClick();
		Host.runServices();
		// Closing the first window also takes the second off the screen, and the first window's
		// service stops.
		assertFalse(shown(fw, w) || shown(sw, w2));
		assertNull(Host.service(FloatWindow.class));
		// The second window is closed for good, not hidden.
		assertFalse(sw.isExistingId(0));
	}
}
