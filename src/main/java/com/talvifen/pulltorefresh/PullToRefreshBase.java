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
 * A vertical layout holding a refreshable view between a header and a footer. Pulling down while
 * the view is at its top (if pull refresh is enabled) shows the header and calls
 * onPullDownToRefresh; pulling up at its end (if pull load is enabled) shows the footer and calls
 * onPullUpToRefresh. The owner ends each with onPullDownRefreshComplete or onPullUpRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout implements
		PullToRefreshConstants {

	public interface OnRefreshListener<V extends View> {

		void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
	}

	/** Least pull that starts a refresh, in dp. */
	private static final int PULL_DISTANCE_DP = 60;

	private T mRefreshableView;
	private LinearLayout mHeaderLayout;
	private TextView mLastUpdatedView;
	private View mFooterLayout;
	private OnRefreshListener<T> mRefreshListener;
	private boolean mPullRefreshEnabled = true;
	private boolean mPullLoadEnabled = false;
	private boolean mScrollLoadEnabled = false;
	private PullToRefreshState mPullDownState = PullToRefreshState.RESET;
	private PullToRefreshState mPullUpState = PullToRefreshState.RESET;
	private final int mTouchSlop;
	private final float mPullDistance;
	private float mDownY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;

		mHeaderLayout = new LinearLayout(context);
		mHeaderLayout.setGravity(Gravity.CENTER);
		mHeaderLayout.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
		mLastUpdatedView = new TextView(context);
		mLastUpdatedView.setPadding(16, 0, 0, 0);
		mHeaderLayout.addView(mLastUpdatedView);
		mHeaderLayout.setVisibility(View.GONE);
		addView(mHeaderLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout footer = new LinearLayout(context);
		footer.setGravity(Gravity.CENTER);
		footer.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
		mFooterLayout = footer;
		mFooterLayout.setVisibility(View.GONE);
		addView(mFooterLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its first row at the top. */
	protected abstract boolean isReadyForPullDown();

	/** Whether the refreshable view shows its last row at the bottom. */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
		mPullRefreshEnabled = pullRefreshEnabled;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
	}

	/** With scroll load on, reaching the end of the view loads more as a pull-up would. */
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	public boolean isScrollLoadEnabled() {
		return mScrollLoadEnabled;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mLastUpdatedView.setText(label);
	}

	/** Shows the header and calls onPullDownToRefresh after delayMillis, as a pull-down would. */
	public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				startPullDownRefresh();
			}
		}, delayMillis);
	}

	public void onPullDownRefreshComplete() {
		mPullDownState = PullToRefreshState.RESET;
		mHeaderLayout.setVisibility(View.GONE);
	}

	public void onPullUpRefreshComplete() {
		mPullUpState = PullToRefreshState.RESET;
		mFooterLayout.setVisibility(View.GONE);
	}

	protected void startPullDownRefresh() {
		if (mPullDownState == PullToRefreshState.REFRESHING) {
			return;
		}
		mPullDownState = PullToRefreshState.REFRESHING;
		mHeaderLayout.setVisibility(View.VISIBLE);
		if (mRefreshListener != null) {
			mRefreshListener.onPullDownToRefresh(this);
		}
	}

	/** Shows the footer as loading more, without calling the listener. */
	public void startLoading() {
		mPullUpState = PullToRefreshState.REFRESHING;
		mFooterLayout.setVisibility(View.VISIBLE);
	}

	protected void startPullUpRefresh() {
		if (mPullUpState == PullToRefreshState.REFRESHING
				|| mPullDownState == PullToRefreshState.REFRESHING) {
			return;
		}
		startLoading();
		if (mRefreshListener != null) {
			mRefreshListener.onPullUpToRefresh(this);
		}
	}

	private boolean canPullDown() {
		return mPullRefreshEnabled && mPullDownState != PullToRefreshState.REFRESHING
				&& isReadyForPullDown();
	}

	private boolean canPullUp() {
		return mPullLoadEnabled && mPullUpState != PullToRefreshState.REFRESHING
				&& isReadyForPullUp();
	}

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
				startPullDownRefresh();
			} else if (-dy > mPullDistance && canPullUp()) {
				startPullUpRefresh();
			}
		}
		return true;
	}
}
