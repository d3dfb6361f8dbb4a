// Stand-in for ExoPlayer 1's audio renderer: a small working replacement written from this
// project's callers. It keeps the volume it is sent but decodes and plays nothing.
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

	public static final int MSG_SET_VOLUME = 1;

	private float volume = 1f;

	public MediaCodecAudioTrackRenderer(SampleSource source) {
		super(source);
	}

	@Override
	protected void handleMessage(int messageType, Object message) {
		if (messageType == MSG_SET_VOLUME)
			volume = (Float) message;
	}
}
