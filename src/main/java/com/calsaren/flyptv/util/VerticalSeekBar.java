package com.calsaren.flyptv.util;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically, with 0 at the bottom. fromUser is true only while a
 * change made by a touch is reported to the listener.
 */
public class VerticalSeekBar extends SeekBar {
	public boolean fromUser = false;
	Handler hideHandler = new Handler();
	Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			setVisibility(View.INVISIBLE);
		}
	};

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// The top edge gives max and the bottom edge 0; setProgress clamps the rest.
				fromUser = true;
				setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
				fromUser = false;
				// Moves the thumb, which SeekBar places by the unswapped size.
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				break;
		}
		return true;
	}

	/**
	 * Shows the bar and hides it ms later; each call starts the count again.
	 */
	public void delayedHide(int ms) {
		hideHandler.removeCallbacks(hideRunnable);
		setVisibility(View.VISIBLE);
		hideHandler.postDelayed(hideRunnable, ms);
	}
}
