/*
 * Drives the wake-up timer from the float window's menu. Each test pins local time to noon and
 * starts the float window with the timer_play, timer_raize and LastChannel preferences. It then
 * sets a time and volume in the timer popup, presses OK or Cancel, and fires the scheduled alarm
 * by hand. The tests check the alarm and its notification, a replay of the last channel with an
 * alarm tone every five seconds, and a playing channel whose volume rises every five seconds; a
 * touch on the video stops either one.
 */
package com.calsaren.flyptv;

import android.app.*;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.calsaren.flyptv.util.AlarmManagerBroadcastReceiver;
import com.calsaren.flyptv.util.DBHelper;
import com.google.android.exoplayer.ExoPlayer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.text.DateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	Application app = RuntimeEnvironment.getApplication();
	AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	TimeZone tz = TimeZone.getDefault();
	FloatWindow fw;
	/**
	 * The create listener adds every MediaPlayer Robolectric creates to this list, and the tests
	 * use its size to count alarm rings.
	 */
	List<MediaPlayer> rings = new ArrayList<>();

	/**
	 * The zone offset is noon minus the current UTC minute of the day. At 15:30 UTC, 720 - 930 =
	 * -210 minutes, so local time reads 12:00.
	 */
	@Before
	public void setUp() {
		// Local time is 12:00 now, so 13:00 is today and 11:00 tomorrow.
		TimeZone.setDefault(new SimpleTimeZone((int) (720 - System.currentTimeMillis() / 60000 % 1440) * 60000, "T"));
		ShadowMediaPlayer.setCreateListener((mp, s) -> rings.add(mp));
	}

	@After
	public void tearDown() {
		// The default zone is global to the JVM, so it is put back for later tests.
		TimeZone.setDefault(tz);
	}

	private void start(boolean play, boolean raize) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chk_dont", true).putBoolean("timer_play", play)
				.putBoolean("timer_raize", raize).putInt("LastChannel", 3).commit();
		fw = (FloatWindow) Host.start();
	}

	/** Opens the timer from the menu, picks hour:00 and volume 3, and releases a touch on button1 or button2. */
	private void dialog(int hour, int button) {
		fw.getWindow(0).findViewById(R.id.butSettings).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_timer, 0);
		View v = shadowOf(app).getLatestPopupWindow().getContentView();
		TimePicker tp = v.findViewById(R.id.timePicker);
		tp.setHour(hour);
		tp.setMinute(0);
		((SeekBar) v.findViewById(R.id.seekVolTimer)).setProgress(3);
		ShadowLooper.idleMainLooper();
		// In the first test's asserts, button1 acts as OK and button2 as Cancel.
		v.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// Delivers any service intents the press started.
		Host.runServices();
	}

	/** Seconds of hour:00:00 today plus day. */
	private static long at(int hour, int day) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, day);
		// With the clock at noon, at(13, 0) is one hour ahead today, and at(11, 1) is 11:00
		// tomorrow. The result is in seconds to match triggerAtTime / 1000.
		return c.getTimeInMillis() / 1000;
	}

	/** Checks the alarm's time, delivers its broadcast and waits out the wake task. */
	private void fire(long when) {
		ScheduledAlarm a = shadowOf(am).getNextScheduledAlarm();
		assertEquals(when, a.triggerAtTime / 1000);
		app.sendBroadcast(shadowOf(a.operation).getSavedIntent());
		// Idles the main looper for up to ten seconds until FloatWindow.timerCount reaches 20.
		assertTrue(Host.idleUntil(() -> FloatWindow.timerCount == 20));
		assertEquals(1, fw.getWindow(0).visibility);
	}

	private void step() {
		// Each step moves the main looper's clock five seconds, the period the tests expect
		// between rings and between volume raises.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
	}

	private void touch() {
		fw.getWindow(0).findViewById(R.id.surface_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	private int vol() {
		return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Test
	public void okHidesToAlarmNotificationWhoseTapCancelsCancelDoesNothing() throws Exception {
		start(false, false);
		dialog(13, R.id.button2);
		assertEquals(1, fw.getWindow(0).visibility);
		// Cancel leaves the window shown and schedules nothing.
		assertNull(shadowOf(am).peekNextScheduledAlarm());
		dialog(13, R.id.button1);
		assertEquals(0, fw.getWindow(0).visibility);
		ScheduledAlarm a = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(at(13, 0), a.triggerAtTime / 1000);
		assertEquals(AlarmManagerBroadcastReceiver.ONE_TIME, shadowOf(a.operation).getSavedIntent().getAction());
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(FloatWindow.class.getName(), 0);
		assertEquals(R.drawable.alarmclock, n.getSmallIcon().getResId());
		assertEquals(app.getString(R.string.on_time) + " " + DateFormat.getDateTimeInstance().format(new Date(a.triggerAtTime)),
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification shows the window again and cancels the alarm.
		n.contentIntent.send();
		Host.runServices();
		assertEquals(1, fw.getWindow(0).visibility);
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void alarmTomorrowReplaysLastChannelAndRingsEvery5sUntilTouched() throws Exception {
		// Robolectric's MediaPlayer rejects a data source that has no media info, so the system
		// alarm tone URI gets a 1000 ms entry.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("content://settings/system/alarm_alert")), new ShadowMediaPlayer.MediaInfo(1000, 0));
		start(true, false);
		// The settings screen, where ringing is ticked, keeps the alarm sound when no tone is picked.
		Robolectric.buildActivity(SettingsActivity.class).setup();
		dialog(11, R.id.button1);
		// There is no player before the alarm fires, even with timer_play set.
		assertNull(FloatWindow.player);
		fire(at(11, 1));
		assertNotNull(FloatWindow.player);
		step();
		assertTrue(rings.get(0).isPlaying());
		step();
		// Ten seconds after the alarm there are two MediaPlayers, one ring per five seconds. After
		// the touch, no further ring is created.
		assertEquals(2, rings.size());
		touch();
		step();
		assertEquals(2, rings.size());
	}

	@Test
	public void alarmWithPlayingChannelRaisesVolumeEvery5sUntilTouchedVolumeSliderOff() throws Exception {
		HttpServer s = Host.serve(Map.of("/tv", new byte[100]));
		DBHelper h = new DBHelper(app);
		h.create_db();
		h.database.execSQL("update channels set addr=? where title='MBC MAX'", new Object[]{Host.url(s, "/tv")});
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("control_volume", false).commit();
		start(true, true);
		dialog(13, R.id.button1);
		// The stream starts within the wake task's 10 s.
		ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(() -> {
			while (FloatWindow.player.getPlaybackState() != ExoPlayer.STATE_READY) LockSupport.parkNanos(1000000);
			// Each task runs on a thread of its own, and only after that thread, polling once a
			// millisecond, sees the player READY.
			r.run();
		}).start());
		fire(at(13, 0));
		assertEquals(ExoPlayer.STATE_READY, FloatWindow.player.getPlaybackState());
		// Volume starts at 0 and rises by one per five-second step until the touch stops it at 2.
		assertEquals(0, vol());
		step();
		assertEquals(1, vol());
		step();
		assertEquals(2, vol());
		touch();
		step();
		assertEquals(2, vol());
		// No MediaPlayer was created, so no alarm tone played while timer_raize raised the volume.
		assertTrue(rings.isEmpty());
		s.stop(0);
	}
}
