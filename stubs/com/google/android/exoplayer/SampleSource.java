// Stand-in for ExoPlayer 1's sample source: a small working replacement written from this
// project's callers (util.FloatRendererBuilder hands it the url and user agent). It opens the
// url with that User-Agent and hands out the raw bytes; it parses and decodes nothing.
package com.google.android.exoplayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class SampleSource {

	final String url;
	private final String userAgent;
	private URLConnection connection;
	private InputStream input;
	private boolean closed;

	public SampleSource(String url, String userAgent) {
		this.url = url;
		this.userAgent = userAgent;
	}

	/** Opens the url on the first call; blocks; returns the count read or -1 at the end. */
	int read(byte[] buffer) throws IOException {
		if (input == null) {
			URLConnection c = new URL(url).openConnection();
			c.setRequestProperty("User-Agent", userAgent);
			synchronized (this) {
				if (closed) throw new IOException("Closed");
				connection = c;
			}
			InputStream in = c.getInputStream();
			synchronized (this) {
				if (closed) {
					in.close();
					throw new IOException("Closed");
				}
				input = in;
			}
		}
		return input.read(buffer);
	}

	/** Closes the connection, which also ends a read blocked on another thread. */
	synchronized void close() {
		closed = true;
		if (connection instanceof HttpURLConnection)
			((HttpURLConnection) connection).disconnect();
		else if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
			}
		}
	}
}
