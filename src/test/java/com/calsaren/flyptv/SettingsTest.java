/*
 * Walks the settings round trip. The menu's settings item stops the float window service and
 * starts SettingsActivity. The test checks that its preferences exist, changes the wheel step from
 * 20 to 50, turns off the volume bar and picks the ru language. Backing out then brings the window
 * service back with those values in force.
 */
package com.calsaren.flyptv;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import wei.mark.standout.ui.Window;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void menuOpensSettingsWhoseValuesTheWindowUses() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("chk_dont", true).commit();
		FloatWindow fw = (FloatWindow) Host.start();
		fw.getWindow(0).findViewById(R.id.butSettings).performClick();
		PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(R.id.action_settings));
		Host.runServices();
		// Null means the service stopped itself and Host destroyed it and dropped its controller.
		assertNull(Host.service(FloatWindow.class));
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
		for (String k : "language_list tvprog_addr time_shift control_brightness disable_autobrightness timer_play timer_raize timer_ringtone".split(" "))
			assertNotNull(k, s.findPreference(k));
		EditTextPreference step = (EditTextPreference) s.findPreference("wheel_step");
		assertEquals("20", step.getText());
		step.setText("50");
		((CheckBoxPreference) s.findPreference("control_volume")).setChecked(false);
		((ListPreference) s.findPreference("language_list")).setValue("ru");
		s.onBackPressed();
		// The back press starts the float window service again; with the old controller gone,
		// runServices builds a fresh service for that intent.
		Host.runServices();
		fw = Host.service(FloatWindow.class);
		Window w = fw.getWindow(0);
		assertEquals(View.GONE, w.findViewById(R.id.seekVol).getVisibility());
		// The favourites toggle now shows its label from the ru resources.
		assertEquals("Все", ((ToggleButton) w.findViewById(R.id.butAllFav)).getText());
		fw.onKeyEvent(0, w, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP));
		// The expected height is what one PAGE_UP gives with the step set to 50.
		assertEquals(409, w.getLayoutParams().height);
	}
}
