/*
 * Draws a two-state slide switch from a 60×30 on or off background and a slider bitmap, and
 * toggles it by touch. onTouch records the finger's x while a slide runs and, on release, sets the
 * state from which half of the background the finger ends in, notifying the SlipChangeListener
 * only on a change. onDraw reads the same fields to pick the background and place the slider, and
 * each handled touch invalidates the view so the drawing follows the finger.
 */
package com.selnedor.ui.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talvifen.pn.R;

public class SlipButton extends View implements View.OnTouchListener {
	/**
	 * Two-argument constructor used when the view is inflated from XML; the bitmaps and the touch
	 * listener are set up here.
	 */
	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBitmaps();
	}

	private Bitmap bg_on;
	private Bitmap bg_off;
	private Bitmap slip_btn;

	private Rect Btn_On;
	private Rect Btn_Off;

	private boolean NowChoose = false;
	private boolean OnSlip = false;
	private float DownX, NowX;

	private boolean isChgLsnOn = false;
	private SlipChangeListener ChgLsn;
	
	public void setOnChangedListener(SlipChangeListener l) {
		ChgLsn = l;
		isChgLsnOn = (l != null);
	}

	public void setChecked(boolean checked){
		NowChoose = checked;
		invalidate();
	}
    private void initBitmaps(){
    	bg_on = BitmapFactory.decodeResource(getResources(), R.drawable.images_on);
		// Both backgrounds are scaled to 60×30, so the hit area in onTouch and the 30-pixel on/off
		// threshold follow from this size; the slider keeps its decoded size.
		bg_on = Bitmap.createScaledBitmap(bg_on, 60, 30, true);
		bg_off = BitmapFactory.decodeResource(getResources(), R.drawable.images_off);
		bg_off = Bitmap.createScaledBitmap(bg_off, 60, 30, true);
		slip_btn = BitmapFactory.decodeResource(getResources(), R.drawable.split_button);

		Btn_On = new Rect(0, 0, slip_btn.getWidth(), slip_btn.getHeight());
		// Only the left edges of these rects are read: 0 for unchecked and 60 minus the slider
		// width for checked.
		Btn_Off = new Rect(bg_off.getWidth() - slip_btn.getWidth(), 0,
				bg_off.getWidth(), slip_btn.getHeight());
		setOnTouchListener(this);
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Matrix matrix = new Matrix();
		Paint paint = new Paint();
        float left;
		// Off background only while unchecked and, while sliding, x < 30.
		if((!OnSlip || NowX < (bg_on.getWidth() / 2)) && !NowChoose) {
			canvas.drawBitmap(bg_off, matrix, paint);// 画出开关背景
		}
		else {
			canvas.drawBitmap(bg_on, matrix, paint);// 画出开关背景
		}

		if (OnSlip) {
			if (NowX >= bg_on.getWidth()) {
				left = bg_on.getWidth() - slip_btn.getWidth() / 2;// 滑动到最右边
			} else {
				// While sliding, the finger marks the slider's centre; with a 30-pixel slider,
				// NowX 40 gives left 25.
				left = NowX - slip_btn.getWidth() / 2;// 对中 缩小范围（当前位置是滑块中间）
			}
		} else {
			if (NowChoose) {
				left = Btn_Off.left;
			} else {
				left = Btn_On.left;
			}
		}

		// The clamp keeps the slider inside the background, between 0 and 60 minus the slider
		// width.
		if (left < 0) {
			left = 0;
		} else if (left > bg_on.getWidth() - slip_btn.getWidth()) {
			left = bg_on.getWidth() - slip_btn.getWidth();
		}
		canvas.drawBitmap(slip_btn, left, 0, paint);// 画出滑块
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean LastChoose = NowChoose;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			NowX = event.getX();
			break;
		case MotionEvent.ACTION_DOWN:			
			// Returning false for a press outside the background leaves the gesture unconsumed, so
			// the view receives no later move or up events for it.
			if (event.getX() > bg_on.getWidth()|| event.getY() > bg_on.getHeight())
				return false;
			OnSlip = true;
			DownX = event.getX();
			NowX = DownX;
			break;
		case MotionEvent.ACTION_UP:
			OnSlip = false;

			// The release position, not the slide distance, picks the state: x of 30 or more
			// checks the switch, so releasing at x 45 turns it on.
			if (event.getX() >= (bg_on.getWidth() / 2)) {
				NowChoose = true;
			} else {
				NowChoose = false;
			}
			// setChecked does not notify; only a touch that flips the state calls the listener.
			if (isChgLsnOn && (LastChoose != NowChoose)) {
				ChgLsn.onSlipChanged(NowChoose);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			OnSlip = false;
			break;
		default:
		}
		invalidate();
		return true;
	}

}
