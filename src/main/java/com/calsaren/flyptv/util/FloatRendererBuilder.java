package com.calsaren.flyptv.util;

import android.content.Context;
import android.widget.TextView;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

/**
 * Builds the video and audio renderers of one address for FloatPlayer; both read one source
 * that opens the address with the user agent.
 */
public class FloatRendererBuilder {

	private final String userAgent;
	private final String url;

	/** context and debugTextView are not used; the windows pass null for debugTextView. */
	public FloatRendererBuilder(Context context, String userAgent, String url, TextView debugTextView) {
		this.userAgent = userAgent;
		this.url = url;
	}

	/** The video renderer, then the audio renderer. */
	TrackRenderer[] buildRenderers() {
		SampleSource source = new SampleSource(url, userAgent);
		return new TrackRenderer[]{new MediaCodecVideoTrackRenderer(source),
				new MediaCodecAudioTrackRenderer(source)};
	}
}
