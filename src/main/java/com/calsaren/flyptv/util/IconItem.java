/*
 * Pairs a bitmap decoded from an image file with that file's name as its caption.
 */
package com.calsaren.flyptv.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class IconItem {
	public Bitmap bmp;
	public String capt;
	
	public IconItem(File fl){
		bmp = BitmapFactory.decodeFile(fl.getAbsolutePath());
    	capt=fl.getName();
	}
}
