/*
 * Touch listener that switches on down and up actions without acting on them and always returns
 * false, leaving every touch unconsumed.
 */
package com.selnedor.ui.customviews;

import android.view.MotionEvent;
import android.view.View;

public class NoOpTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			break;

		case MotionEvent.ACTION_UP:
			
			break;
		}
		return false;
	}
}
