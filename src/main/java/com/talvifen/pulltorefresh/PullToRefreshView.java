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
 * A vertical layout around the content given in XML (a ScrollView or list). Pulling down while the
 * content is at its top shows the header and calls onHeaderRefresh; pulling up at its end (if the
 * footer is enabled) calls onFooterRefresh. The owner ends each with onHeaderRefreshComplete or
 * onFooterRefreshComplete.
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	/** Least pull that starts a refresh, in dp. */
	private static final int PULL_DISTANCE_DP = 60;

	private LinearLayout mHeaderView;
	private TextView mLastUpdatedView;
	private LinearLayout mFooterView;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;
	private boolean mFootViewEnabled = true;
	private boolean mHeaderRefreshing;
	private boolean mFooterRefreshing;
	private final int mTouchSlop;
	private final float mPullDistance;
	private float mDownY;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
		mHeaderView = new LinearLayout(context);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderView.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
		mLastUpdatedView = new TextView(context);
		mLastUpdatedView.setPadding(16, 0, 0, 0);
		mHeaderView.addView(mLastUpdatedView);
		mHeaderView.setVisibility(View.GONE);
		mFooterView = new LinearLayout(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
		mFooterView.setVisibility(View.GONE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(mHeaderView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT,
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
		mHeaderView.setBackgroundResource(resId);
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
		mHeaderView.setVisibility(View.GONE);
	}

	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		setLastUpdatedTime(lastUpdated);
		onHeaderRefreshComplete();
	}

	public void onFooterRefreshComplete() {
		mFooterRefreshing = false;
		mFooterView.setVisibility(View.GONE);
	}

	private void headerRefreshing() {
		if (mHeaderRefreshing) {
			return;
		}
		mHeaderRefreshing = true;
		mHeaderView.setVisibility(View.VISIBLE);
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		if (mFooterRefreshing || mHeaderRefreshing) {
			return;
		}
		mFooterRefreshing = true;
		mFooterView.setVisibility(View.VISIBLE);
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	/** The XML content: the child between header and footer. */
	private View getContent() {
		return getChildCount() > 2 ? getChildAt(1) : null;
	}

	private boolean canPullDown() {
		View content = getContent();
		return !mHeaderRefreshing && (content == null || !content.canScrollVertically(-1));
	}

	private boolean canPullUp() {
		View content = getContent();
		return mFootViewEnabled && !mFooterRefreshing
				&& (content == null || !content.canScrollVertically(1));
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
				headerRefreshing();
			} else if (-dy > mPullDistance && canPullUp()) {
				footerRefreshing();
			}
		}
		return true;
	}
}
