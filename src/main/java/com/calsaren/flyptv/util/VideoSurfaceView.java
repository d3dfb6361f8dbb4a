package com.calsaren.flyptv.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A SurfaceView that takes the largest size of the video's width/height ratio inside the space
 * it is given.
 */
public class VideoSurfaceView extends SurfaceView {

	private float videoWidthHeightRatio;

	public VideoSurfaceView(Context context) {
		super(context);
	}

	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 0 takes the space as given. */
	public void setVideoWidthHeightRatio(float widthHeightRatio) {
		videoWidthHeightRatio = widthHeightRatio;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if (videoWidthHeightRatio != 0) {
			if (width > height * videoWidthHeightRatio)
				width = Math.round(height * videoWidthHeightRatio);
			else
				height = Math.round(width / videoWidthHeightRatio);
		}
		setMeasuredDimension(width, height);
	}
}
