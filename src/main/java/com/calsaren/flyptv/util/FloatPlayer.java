package com.calsaren.flyptv.util;

import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;

import java.util.ArrayList;

/**
 * Plays one channel address: the builder gives the renderers, an ExoPlayer drives them, and the
 * listeners hear about it on the main thread.
 */
public class FloatPlayer {

	public interface Listener {
		void onStateChanged(boolean playWhenReady, int playbackState);
		void onError(Exception e);
		void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
	}

	private final FloatRendererBuilder rendererBuilder;
	private final ExoPlayer player;
	private final ArrayList<Listener> listeners = new ArrayList<Listener>();
	/** A MediaCodecVideoTrackRenderer once prepared. */
	public TrackRenderer videoRenderer;
	private TrackRenderer audioRenderer;

	public FloatPlayer(FloatRendererBuilder rendererBuilder) {
		this.rendererBuilder = rendererBuilder;
		player = new ExoPlayer();
		player.addListener(new ExoPlayer.Listener() {
			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				for (Listener listener : listeners)
					listener.onStateChanged(playWhenReady, playbackState);
			}

			@Override
			public void onPlayerError(Exception error) {
				for (Listener listener : listeners)
					listener.onError(error);
			}
		});
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void prepare() {
		TrackRenderer[] renderers = rendererBuilder.buildRenderers();
		videoRenderer = renderers[0];
		audioRenderer = renderers[1];
		player.prepare(renderers);
	}

	public void setSurface(Surface surface) {
		player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
	}

	/** Returns only when the renderer has let go of the surface. */
	public void blockingClearSurface() {
		player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		player.setPlayWhenReady(playWhenReady);
	}

	/** Silences this player alone, by its audio renderer's volume. */
	public void setMute(boolean mute) {
		player.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, mute ? 0f : 1f);
	}

	public int getPlaybackState() {
		return player.getPlaybackState();
	}

	public void release() {
		player.release();
	}
}
