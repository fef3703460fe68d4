package com.talvifen.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A vertical layout around the content given in XML (a ScrollView or list). Pulling down while the
 * content is at its top shows the header and calls onHeaderRefresh; pulling up at its end (if the
 * footer is enabled) calls onFooterRefresh. The owner ends each with onHeaderRefreshComplete or
 * onFooterRefreshComplete.
 */
public class PullToRefreshView extends PullLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;
	private boolean mFootViewEnabled = true;
	private boolean mHeaderRefreshing;
	private boolean mFooterRefreshing;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(mHeader, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public void setFootViewEnabled(boolean enabled) {
		mFootViewEnabled = enabled;
	}

	public void setHeadViewBackground(int resId) {
		mHeader.setBackgroundResource(resId);
	}

	public void setLastUpdatedTime(CharSequence lastUpdated) {
		mLastUpdatedView.setText(lastUpdated);
	}

	/** Shows the header and calls onHeaderRefresh after delayMillis, as a pull-down would. */
	public void startHeaderRefresh(boolean smoothScroll, long delayMillis) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				headerRefreshing();
			}
		}, delayMillis);
	}

	public void onHeaderRefreshComplete() {
		mHeaderRefreshing = false;
		mHeader.setVisibility(View.GONE);
	}

	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		setLastUpdatedTime(lastUpdated);
		onHeaderRefreshComplete();
	}

	public void onFooterRefreshComplete() {
		mFooterRefreshing = false;
		mFooter.setVisibility(View.GONE);
	}

	private void headerRefreshing() {
		if (mHeaderRefreshing) {
			return;
		}
		mHeaderRefreshing = true;
		mHeader.setVisibility(View.VISIBLE);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		if (mFooterRefreshing || mHeaderRefreshing) {
			return;
		}
		mFooterRefreshing = true;
		mFooter.setVisibility(View.VISIBLE);
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	/** The XML content: the child between header and footer. */
	private View getContent() {
		return getChildCount() > 2 ? getChildAt(1) : null;
	}

	@Override
	protected boolean canPullDown() {
		View content = getContent();
		return !mHeaderRefreshing && (content == null || !content.canScrollVertically(-1));
	}

	@Override
	protected boolean canPullUp() {
		View content = getContent();
		return mFootViewEnabled && !mFooterRefreshing
				&& (content == null || !content.canScrollVertically(1));
	}

	@Override
	protected void onPulled(boolean down) {
		if (down) {
			headerRefreshing();
		} else {
			footerRefreshing();
		}
	}
}
