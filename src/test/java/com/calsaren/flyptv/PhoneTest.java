/*
 * Checks how the float window answers phone-state broadcasts. A ringing call hides the window and
 * mutes the music stream, and the return to idle shows it and unmutes the stream. A call taken
 * while the window was already hidden only mutes and unmutes, and the window stays hidden. Each
 * test sets chk_dont first, so the float window starts instead of the help screen.
 */
package com.calsaren.flyptv;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
	Context app = RuntimeEnvironment.getApplication();
	AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	FloatWindow fw;

	@Before
	public void setUp() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chk_dont", true).commit();
		fw = (FloatWindow) Host.start();
	}

	/** Delivers PHONE_STATE with the given state; tests end in idle, as PhonecallReceiver keeps the last state. */
	private void call(String state) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		ShadowLooper.idleMainLooper();
		// Idling runs the broadcast on the main looper, and runServices then delivers any service
		// intents it started, so window and audio state are settled before the asserts read them.
		Host.runServices();
	}

	private boolean muted() {
		return audio.isStreamMute(AudioManager.STREAM_MUSIC);
	}

	@Test
	public void ringingHidesAndMutesIdleBringsBack() {
		call(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(0, fw.getWindow(0).visibility);
		assertTrue(muted());
		call(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(1, fw.getWindow(0).visibility);
		assertFalse(muted());
	}

	@Test
	public void offHookWhileHiddenMutesAndIdleUnmutesLeavingHidden() {
		fw.getWindow(0).findViewById(R.id.butClose).performLongClick();
		call(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertTrue(muted());
		call(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(0, fw.getWindow(0).visibility);
		assertFalse(muted());
	}
}
