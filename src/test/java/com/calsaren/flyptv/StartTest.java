package com.calsaren.flyptv;

import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstRunShowsHelp() throws Exception {
		assertTrue(Host.start() instanceof HelpActivity);
	}

	@Test
	public void dontShowOpensFloatWindowWithDefaultChannels() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("chk_dont", true).commit();
		FloatWindow fw = (FloatWindow) Host.start();
		ListView list = (ListView) fw.getWindow(0).findViewById(R.id.left_drawer);
		assertEquals(9, list.getCount());
		assertTrue(fw.getWindow(0).isAttachedToWindow());
	}
}
