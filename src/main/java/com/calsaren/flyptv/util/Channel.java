/*
 * Holds one playlist channel in public mutable fields; the no-argument constructor gives empty
 * strings, no icon, not favourite and zeros.
 */
package com.calsaren.flyptv.util;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Channel implements Serializable {
	public String title;
	public String addr;
	public Bitmap pict;
	public boolean fav;
	/**
	 * 0 means not yet matched to a tvs row.
	 */
	public int guide;
	public int shift;
	public String grup;
	public Channel(String ti, String ad, Bitmap pi, boolean f, int gu, int sh, String gr) {
		title = ti;
		addr = ad;
		pict = pi;
		fav = f;
		guide = gu;
		shift = sh;
		grup = gr;
	}

	public Channel() {
		title = "";
		addr = "";
		pict = null;
		fav = false;
		guide = 0;
		shift = 0;
		grup = "";
	}
}
