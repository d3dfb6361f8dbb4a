/*
 * Plays channels served from a local HTTP server through the float window's channel drawer. setUp
 * points three channels at served and unserved paths, gives them a 7x5 PNG picture, marks them
 * favourite and switches the drawer to favourites. pick clicks a row and waits for the current
 * player to reach a playback state. The tests check 4:3 window and surface sizing, that a new
 * channel gets a new player and idles the old one, and that a 404 ends in a toast of the failing
 * URL.
 */
package com.calsaren.flyptv;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calsaren.flyptv.util.FloatPlayer;
import com.google.android.exoplayer.ExoPlayer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import wei.mark.standout.ui.Window;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	HttpServer server;
	Window w;

	@Before
	public void setUp() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("chk_dont", true).putInt("win1_height", 200).commit();
		w = ((FloatWindow) Host.start()).getWindow(0);
		// Both served paths answer 5000 zero bytes; /none is not in the map, so it gets a 404.
		server = Host.serve(Map.of("/a", new byte[5000], "/b", new byte[5000]));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String[][] rows = {{"CNN", "/a"}, {"Eurosport News", "/b"}, {"MBC MAX", "/none"}};
		for (String[] r : rows)
			FloatWindow.db.execSQL("update channels set addr=?, pict=?, fav=1 where title=?",
					new Object[]{Host.url(server, r[1]), png.toByteArray(), r[0]});
		// The favourites toggle reloads the list: the three channels above, in this order.
		w.findViewById(R.id.butAllFav).performClick();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private FloatPlayer pick(int position, int state) {
		ListView list = (ListView) w.findViewById(R.id.left_drawer);
		list.performItemClick(list, position, list.getItemIdAtPosition(position));
		// Idles the main looper for up to ten seconds; the assert fails if the state never comes.
		assertTrue(Host.idleUntil(() -> FloatWindow.player.getPlaybackState() == state));
		return FloatWindow.player;
	}

	@Test
	public void servedChannelPlaysAt4to3() {
		pick(0, ExoPlayer.STATE_READY);
		assertEquals("CNN", ((TextView) w.findViewById(R.id.nameChannel)).getText().toString());
		assertEquals(7, ((BitmapDrawable) ((ImageButton) w.findViewById(R.id.pictChannel)).getDrawable()).getBitmap().getWidth());
		assertEquals(w.getLayoutParams().width * 3 / 4f, w.getLayoutParams().height, 1);
		View sv = w.findViewById(R.id.surface_view);
		// An 800x300 box is limited by its height, so 300 * 4 / 3 gives a width of 400. A 400x600
		// box is limited by its width, so 400 * 3 / 4 gives a height of 300.
		sv.measure(makeMeasureSpec(800, EXACTLY), makeMeasureSpec(300, EXACTLY));
		assertEquals(400, sv.getMeasuredWidth());
		sv.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(600, EXACTLY));
		assertEquals(300, sv.getMeasuredHeight());
	}

	@Test
	public void anotherChannelReleasesFirstPlayer() {
		FloatPlayer first = pick(0, ExoPlayer.STATE_READY);
		assertNotSame(first, pick(1, ExoPlayer.STATE_READY));
		assertEquals(ExoPlayer.STATE_IDLE, first.getPlaybackState());
	}

	@Test
	public void unreachableChannelToastsError() {
		pick(2, ExoPlayer.STATE_IDLE);
		String url = Host.url(server, "/none");
		assertTrue(Host.idleUntil(() -> url.equals(ShadowToast.getTextOfLatestToast())));
	}
}
