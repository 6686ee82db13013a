/*
 * Draws one drawable as a square centred in the view, sized by a half-side in pixels, and lets the
 * D-pad grow or shrink it by 10 per press before redrawing. setImage must be called before the
 * first draw.
 */
package com.syledor.tapatalkmuslmah.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;

public class Zoom extends View {
	private Drawable image;

	/**
	 * Half the square's side in pixels, so the image starts 40 pixels wide.
	 */
	private int zoomControler = 20;

	public Zoom(Context context) {
		super(context);
		setFocusable(true);
	}

	public void setImage(Drawable d) {
		image = d;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For a 200x100 view and half-side 20, the bounds are left 80, top 30, right 120, bottom
		// 70.
		image.setBounds(getWidth() / 2 - zoomControler, getHeight() / 2
				- zoomControler, getWidth() / 2 + zoomControler, getHeight()
				/ 2 + zoomControler);
		image.draw(canvas);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			zoomControler += 10;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			zoomControler -= 10;
		}
		// The half-size never drops below 10. Only the up and down keys are consumed.
		if (zoomControler < 10) {
			zoomControler = 10;
		}
		// Schedules onDraw so the new bounds take effect.
		invalidate();
		return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				|| super.onKeyDown(keyCode, event);
	}
}
