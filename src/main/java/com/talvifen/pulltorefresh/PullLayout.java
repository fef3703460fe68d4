package com.talvifen.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A vertical layout that turns a vertical drag into a pull: down when canPullDown, up when
 * canPullUp. It makes the hidden header (a spinner and the last-updated text) and footer (a
 * spinner) that its subclasses place and show.
 */
abstract class PullLayout extends LinearLayout {

	/** Least pull that starts a refresh, in dp. */
	private static final int PULL_DISTANCE_DP = 60;

	protected final LinearLayout mHeader;
	protected final TextView mLastUpdatedView;
	protected final LinearLayout mFooter;
	private final int mTouchSlop;
	private final float mPullDistance;
	private float mDownY;

	PullLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
		mHeader = new LinearLayout(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
		mLastUpdatedView = new TextView(context);
		mLastUpdatedView.setPadding(16, 0, 0, 0);
		mHeader.addView(mLastUpdatedView);
		mHeader.setVisibility(View.GONE);
		mFooter = new LinearLayout(context);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
		mFooter.setVisibility(View.GONE);
	}

	protected abstract boolean canPullDown();

	protected abstract boolean canPullUp();

	/** A pull down (true) or up (false) long enough to refresh. */
	protected abstract void onPulled(boolean down);

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mDownY;
			return (dy > mTouchSlop && canPullDown()) || (-dy > mTouchSlop && canPullUp());
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dy = ev.getY() - mDownY;
			if (dy > mPullDistance && canPullDown()) {
				onPulled(true);
			} else if (-dy > mPullDistance && canPullUp()) {
				onPulled(false);
			}
		}
		return true;
	}
}
