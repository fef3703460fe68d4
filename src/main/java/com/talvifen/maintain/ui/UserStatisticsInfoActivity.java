/*
 * Displays a user's work statistics taken from the launching Intent. onCreate inflates the layout,
 * then initViews binds eight TextViews and fills each from a string extra passed through
 * AppUtils.nullToEmpty before setText. Once the texts are set, applyRowStyles walks the rows of
 * the content container. It gives the labels a common minimum width and alternates the row
 * backgrounds. The back button handler only finishes the activity.
 */
package com.talvifen.maintain.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

public class UserStatisticsInfoActivity extends BaseFlingActivity {

	private TextView mTvTaskTotalCount;
	private TextView mTvTaskFinishedCount;
	private TextView mTvTaskTotalTime;
	private TextView mTvCurrentMonthSalary;
	private TextView mTvCurrentMonthTimeRank;
	private TextView mTvSatisfactionRate;
	private TextView mTvFinishedRate;
	private TextView mTvTimelinessRate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintain_user_statistics);
		// Must follow setContentView, because initViews looks up views in the inflated layout and
		// findViewById would return null before it exists.
		initViews();
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	private void initViews() {
		Intent intent = getIntent();
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.maintain_user_statistics);
		// The right-hand title button is set to GONE, so it takes no space in the title bar.
		findViewById(R.id.btnRight).setVisibility(View.GONE);

		mTvTaskTotalCount = (TextView) findViewById(R.id.tvTaskTotalCount);
		mTvTaskFinishedCount = (TextView) findViewById(R.id.tvTaskFinishedCount);
		mTvTaskTotalTime = (TextView) findViewById(R.id.tvTaskTotalTime);
		mTvCurrentMonthSalary = (TextView) findViewById(R.id.tvCurrentMonthSalary);
		mTvCurrentMonthTimeRank = (TextView) findViewById(R.id.tvCurrentMonthTimeRank);
		mTvSatisfactionRate = (TextView) findViewById(R.id.tvSatisfactionRate);
		mTvFinishedRate = (TextView) findViewById(R.id.tvFinishedRate);
		mTvTimelinessRate = (TextView) findViewById(R.id.tvTimelinessRate);

		mTvTaskTotalCount.setText(AppUtils.nullToEmpty(intent.getStringExtra("taskTotalCount")));
		mTvTaskFinishedCount.setText(AppUtils.nullToEmpty(intent.getStringExtra("taskFinishedCount")));
		mTvTaskTotalTime.setText(AppUtils.nullToEmpty(intent.getStringExtra("taskTotalTime")));
		mTvCurrentMonthSalary.setText(AppUtils.nullToEmpty(intent.getStringExtra("currentMonthSalary")));
		mTvCurrentMonthTimeRank.setText(AppUtils.nullToEmpty(intent.getStringExtra("currentMonthTimeRank")));
		mTvSatisfactionRate.setText(AppUtils.nullToEmpty(intent.getStringExtra("satisfactionRate")));
		mTvFinishedRate.setText(AppUtils.nullToEmpty(intent.getStringExtra("finishedRate")));
		mTvTimelinessRate.setText(AppUtils.nullToEmpty(intent.getStringExtra("timelinessRate")));

		applyRowStyles();
	}

	// Aligns the label widths to the first visible row and alternates row backgrounds.
	private void applyRowStyles() {
		LinearLayout parentView = (LinearLayout) findViewById(R.id.view_content);
		TextView tvItem;
		View view;
		int count = 0;
		int childCount = parentView.getChildCount();
		int minWidth = 0;
		// Rows that are not VISIBLE are skipped without advancing count, so both the width
		// reference and the stripe colour follow visible rows only.
		for (int i = 0; i < childCount; i++) {
			view = parentView.getChildAt(i);
			if (view.getVisibility() == View.VISIBLE) {
				++count;
				// A row gets its label sized only when it and its first child are both
				// LinearLayouts; the cast below then assumes that inner layout's first child is a
				// TextView.
				if (view instanceof LinearLayout && ((LinearLayout) view).getChildAt(0) instanceof LinearLayout) {
					tvItem = (TextView) ((LinearLayout) ((LinearLayout) view).getChildAt(0)).getChildAt(0);
					if (count == 1) {
						// measure(0, 0) passes UNSPECIFIED specs, so the measured width is the
						// label's natural width for its current text.
						tvItem.measure(0, 0);
						minWidth = tvItem.getMeasuredWidth();
					}
					// If the first visible row lacks the nested layout, minWidth is never
					// measured, and every later label gets setMinWidth(0).
					tvItem.setMinWidth(minWidth);
				}
				// Example: visible rows 1, 2 and 3 get bg_color, white and bg_color, whatever
				// hidden rows lie between them.
				if (count % 2 == 0) {
					view.setBackgroundColor(getResources().getColor(R.color.white));
				} else {
					view.setBackgroundColor(getResources().getColor(R.color.bg_color));
				}
			}
		}
	}
}
