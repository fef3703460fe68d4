package com.talvifen.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A vertical layout holding a refreshable view between a header and a footer. Pulling down while
 * the view is at its top (if pull refresh is enabled) shows the header and calls
 * onPullDownToRefresh; pulling up at its end (if pull load is enabled) shows the footer and calls
 * onPullUpToRefresh. The owner ends each with onPullDownRefreshComplete or onPullUpRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends PullLayout implements
		PullToRefreshConstants {

	public interface OnRefreshListener<V extends View> {

		void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
	}

	private T mRefreshableView;
	private OnRefreshListener<T> mRefreshListener;
	private boolean mPullRefreshEnabled = true;
	private boolean mPullLoadEnabled = false;
	private boolean mScrollLoadEnabled = false;
	private PullToRefreshState mPullDownState = PullToRefreshState.RESET;
	private PullToRefreshState mPullUpState = PullToRefreshState.RESET;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		addView(mHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooter, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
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
		mHeader.setVisibility(View.GONE);
	}

	public void onPullUpRefreshComplete() {
		mPullUpState = PullToRefreshState.RESET;
		mFooter.setVisibility(View.GONE);
	}

	protected void startPullDownRefresh() {
		if (mPullDownState == PullToRefreshState.REFRESHING) {
			return;
		}
		mPullDownState = PullToRefreshState.REFRESHING;
		mHeader.setVisibility(View.VISIBLE);
		if (mRefreshListener != null) {
			mRefreshListener.onPullDownToRefresh(this);
		}
	}

	/** Shows the footer as loading more, without calling the listener. */
	public void startLoading() {
		mPullUpState = PullToRefreshState.REFRESHING;
		mFooter.setVisibility(View.VISIBLE);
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

	@Override
	protected boolean canPullDown() {
		return mPullRefreshEnabled && mPullDownState != PullToRefreshState.REFRESHING
				&& isReadyForPullDown();
	}

	@Override
	protected boolean canPullUp() {
		return mPullLoadEnabled && mPullUpState != PullToRefreshState.REFRESHING
				&& isReadyForPullUp();
	}

	@Override
	protected void onPulled(boolean down) {
		if (down) {
			startPullDownRefresh();
		} else {
			startPullUpRefresh();
		}
	}
}
