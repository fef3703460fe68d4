package com.talvifen.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Three screens side by side, from its XML children: 0 the left side bar, 1 the body (full width,
 * shown by default), 2 the right side bar ({@link #rightSideBar}). The side bars keep their own
 * width. A horizontal swipe moves one screen unless touches are ignored.
 */
public class SlidingMenuView extends ViewGroup {

	public View rightSideBar;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private int mCurrentScreen = 1;
	private boolean mIgnoreTouch;
	private float mDownX;
	private float mDownY;

	public SlidingMenuView(Context context) {
		this(context, null);
	}

	public SlidingMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 2) {
			rightSideBar = getChildAt(2);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childWidthSpec;
			if (i == 1) {
				childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			} else {
				childWidthSpec = getChildMeasureSpec(widthMeasureSpec, 0,
						child.getLayoutParams().width);
			}
			child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		if (mScroller.isFinished()) {
			scrollTo(getScreenScrollX(mCurrentScreen), 0);
		}
	}

	private int getScreenScrollX(int screen) {
		int leftWidth = getChildCount() > 0 ? getChildAt(0).getMeasuredWidth() : 0;
		if (screen <= 0) {
			return 0;
		} else if (screen == 1 || getChildCount() < 3) {
			return leftWidth;
		}
		return leftWidth + getChildAt(2).getMeasuredWidth();
	}

	public void snapToScreen(int screen) {
		mCurrentScreen = Math.max(0, Math.min(2, screen));
		int dx = getScreenScrollX(mCurrentScreen) - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx), 500));
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	public boolean isDefaultScreenShowing() {
		return mCurrentScreen == 1;
	}

	public void setIgnoreTouch(boolean ignoreTouch) {
		mIgnoreTouch = ignoreTouch;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mIgnoreTouch) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			return dx > mTouchSlop && dx > 2 * Math.abs(ev.getY() - mDownY);
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mIgnoreTouch) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - mDownX;
			if (Math.abs(dx) > mTouchSlop) {
				int next = mCurrentScreen + (dx < 0 ? 1 : -1);
				if (next == 2 && (rightSideBar == null || rightSideBar.getVisibility() != VISIBLE)) {
					return true;
				}
				snapToScreen(next);
			}
		}
		return true;
	}
}
