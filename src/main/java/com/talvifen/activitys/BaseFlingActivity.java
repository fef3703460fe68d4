package com.talvifen.activitys;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A screen that goes back, as the back key does, when the user flings from left to right over it
 * or over a view that has this activity as its touch listener (lists do, since they take the
 * touches themselves).
 */
public class BaseFlingActivity extends BaseActivity implements View.OnTouchListener {

	/** Least horizontal travel of a back fling, in dp. */
	private static final int FLING_MIN_DISTANCE_DP = 100;

	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final float minDistance = FLING_MIN_DISTANCE_DP * getResources().getDisplayMetrics().density;
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || e2 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				if (dx > minDistance && Math.abs(dx) > 2 * Math.abs(dy)) {
					onBackPressed();
					return true;
				}
				return false;
			}
		});
	}

	/** Watches the view's touches for a back fling and leaves them to the view. */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Called when a screen is done and should close without its own finish() checks; screens
	 * override it and end with super.finish().
	 */
	public void onReady() {
	}
}
