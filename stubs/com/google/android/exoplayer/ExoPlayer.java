// Stand-in for ExoPlayer 1's player: a small working replacement written from this project's
// callers (util.FloatPlayer and the windows). It decodes nothing: on prepare it reads the
// renderers' SampleSource off the main thread, reports STATE_READY on the main looper when the
// first bytes arrive, or the Exception when the address can't be read.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;

public class ExoPlayer {

	public static final int STATE_IDLE = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_READY = 4;

	/** Called on the main thread. */
	public interface Listener {
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);
		void onPlayerError(Exception error);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<Listener> listeners = new ArrayList<Listener>();
	private int playbackState = STATE_IDLE;
	private boolean playWhenReady;
	private volatile boolean released;
	private SampleSource source;
	private Thread readThread;

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/** Starts reading the renderers' source (they share one) on its own thread. */
	public void prepare(TrackRenderer... renderers) {
		source = renderers[0].source;
		playbackState = STATE_PREPARING;
		readThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[8192];
				try {
					if (source.read(buffer) < 0)
						throw new IOException("No data at " + source.url);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (released) return;
							playbackState = STATE_READY;
							for (Listener listener : listeners)
								listener.onPlayerStateChanged(playWhenReady, playbackState);
						}
					});
					// Nothing is decoded: the rest is read and dropped until the end or release.
					while (!released && source.read(buffer) >= 0) {
					}
				} catch (IOException e) {
					if (released) return;
					final Exception error = e.getMessage() != null ? e : new IOException(e.toString(), e);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (released) return;
							playbackState = STATE_IDLE;
							for (Listener listener : listeners)
								listener.onPlayerError(error);
						}
					});
				} finally {
					source.close();
				}
			}
		});
		readThread.start();
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	public int getPlaybackState() {
		return playbackState;
	}

	public void sendMessage(TrackRenderer target, int messageType, Object message) {
		target.handleMessage(messageType, message);
	}

	/** Messages are handled at once on the caller's thread, so this returns when it is done. */
	public void blockingSendMessage(TrackRenderer target, int messageType, Object message) {
		target.handleMessage(messageType, message);
	}

	/** Stops the reading thread and closes the connection; nothing is reported afterwards. */
	public void release() {
		released = true;
		if (readThread != null) {
			readThread.interrupt();
			source.close();
		}
		playbackState = STATE_IDLE;
	}
}
