/*
 * Draws a stroked circle centred in the view that grows by one pixel every 100ms from 0 to half
 * the view's width, fades during the second half of that growth, then starts again. A
 * java.util.Timer thread updates the radius and alpha and sends an empty message to a Handler,
 * whose handleMessage invalidates the view so onDraw paints with the current values. The timer
 * starts in the constructor, is cancelled on detach and is created again on reattach.
 */
package com.zenlevio.imuscle.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class PulsatingCircle extends View {
	
	private Timer timer;
	/**
	 * radius and alpha are written on the timer thread and read by onDraw on the Handler's thread.
	 */
	private int radius = 0;
	/**
	 * Timer period in milliseconds, so the radius grows by one pixel per 100ms.
	 */
	private int speed = 100;
	private int alpha = 255;
	private Paint paint = new Paint();

	/**
	 * Created with the looper of the thread that constructs the view, so invalidate runs on that
	 * thread rather than on the timer thread.
	 */
	private final Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
		}
	};

	private class Task extends TimerTask {
		@Override
		public void run() {
			radius++;
			int xmax = getWidth() / 2;
			// Once the radius passes half the width the pulse restarts at radius 0 with full
			// alpha.
			if (radius > xmax) {
				radius = 0;
				alpha = 255;
			}
			// fade out during the second half of the expansion
			if (radius > xmax / 2) {
				// Example with width 200: xmax is 100, fading starts at radius 51 and each tick
				// removes 255 / 50 = 5, so after the 50 ticks up to radius 100 alpha is 5, and the
				// next tick resets it to 255.
				alpha -= 255 / (xmax / 2);
			}
			if (alpha < 0) {
				alpha = 0;
			}
			if (radius > xmax) {
				radius = xmax;
			}
			timerHandler.sendEmptyMessage(0);
		}
	}

	public PulsatingCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fixed thin, anti-aliased outline colour; only its alpha changes, per frame in onDraw.
		paint.setColor(Color.parseColor("#9d9d9d"));
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(1.5f);
		paint.setAntiAlias(true);

		timer = new Timer();
		timer.schedule(new Task(), 0, speed);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// attached again after a detach: the pulse goes on
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new Task(), 0, speed);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		timer.cancel();
		// Nulled so onAttachedToWindow knows to schedule a new Timer, since a cancelled Timer
		// cannot take new tasks.
		timer = null;
		super.onDetachedFromWindow();
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		paint.setAlpha(alpha);
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius,
				paint);
	}
}
