package com.talvifen.ui.vistors.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.ui.vistors.pass.ActionRecord;

/**
 * One row of a pass's action history: its number, the action name and the action time.
 */
public class VistorHistoriesLayout extends LinearLayout {

	private int mPosition;
	private final TextView mTvAction;
	private final TextView mTvTime;

	public VistorHistoriesLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mTvAction = new TextView(context);
		mTvTime = new TextView(context);
		addView(mTvAction, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(mTvTime, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setPositon(int position) {
		mPosition = position;
	}

	public void setContent(ActionRecord record) {
		mTvAction.setText((mPosition + 1) + ". " + record.getActionName());
		mTvTime.setText(record.getActionTime());
	}
}
