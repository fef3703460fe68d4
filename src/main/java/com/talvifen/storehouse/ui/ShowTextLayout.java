/*
 * A LinearLayout row that shows a label and a value, with the value coloured blue for a normal
 * item or red for a warning.
 */
package com.talvifen.storehouse.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.pn.R;

public class ShowTextLayout extends LinearLayout {

	private TextView mTvText;
	private TextView mTvContent;
	public ShowTextLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShowTextLayout(Context context) {
		super(context);
	}

	@SuppressLint("NewApi")
	public ShowTextLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * Looks up the tv and et children on each call, so the inflated layout must contain both ids;
	 * showWarningItem differs only in the red colour.
	 */
	public void showNormalItem(String text,String content) {
		mTvText = (TextView) findViewById(R.id.tv);
		mTvContent=(TextView)findViewById(R.id.et);
		mTvText.setText(text);
		mTvContent.setText(content);
		mTvContent.setTextColor(getResources().getColor(R.color.blue));
	}
	public void showWarningItem(String text,String content) {
		mTvText = (TextView) findViewById(R.id.tv);
		mTvContent=(TextView)findViewById(R.id.et);
		mTvText.setText(text);
		mTvContent.setText(content);
		mTvContent.setTextColor(getResources().getColor(R.color.red));
	}
	
	/**
	 * The text views are assigned only by the show methods, so one of them must be called before
	 * getText or getContent.
	 */
	public String getText() {
		return mTvText.getText().toString();
	}
	public String getContent() {
		return mTvContent.getText().toString();
	}
}
