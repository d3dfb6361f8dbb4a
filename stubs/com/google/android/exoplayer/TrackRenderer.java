// Stand-in for ExoPlayer 1's renderer base: a small working replacement written from this
// project's callers. It keeps the source it renders from and takes the player's messages;
// it decodes nothing.
package com.google.android.exoplayer;

public abstract class TrackRenderer {

	final SampleSource source;

	protected TrackRenderer(SampleSource source) {
		this.source = source;
	}

	/** Gets a message sent through ExoPlayer.sendMessage or blockingSendMessage. */
	protected void handleMessage(int messageType, Object message) {
	}
}
