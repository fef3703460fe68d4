/*
 * Displays the string passed as the "text" extra under a fixed title and makes the back button
 * visible; tapping it finishes the activity.
 */
package com.talvifen.maintain.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.pn.R;

public class TextShowActivity extends BaseActivity {

	private TextView mTvTitle;
	private String mText;
	private TextView mTvText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_show);
		Intent i = getIntent();
		// If the extra is missing, mText is null and the TextView shows empty text.
		mText = i.getStringExtra("text");
		bindViews();
	}

	/**
	 * 绑定控件
	 */
	private void bindViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText("故障说明");
		mTvText = (TextView) findViewById(R.id.tvText);
		mTvText.setText(mText);
		
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

}
