// Stand-in for ExoPlayer 1's video renderer: a small working replacement written from this
// project's callers. It keeps the surface it is sent but decodes nothing, so codec stays null.
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

	public static final int MSG_SET_SURFACE = 1;

	/** The decoder in use; always null here, as nothing is decoded. */
	public MediaCodec codec;
	private Surface surface;

	public MediaCodecVideoTrackRenderer(SampleSource source) {
		super(source);
	}

	@Override
	protected void handleMessage(int messageType, Object message) {
		if (messageType == MSG_SET_SURFACE)
			surface = (Surface) message;
	}
}
