package com.talvifen.storehouse.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextAndEditLayout extends LinearLayout {

	private TextView mTvText;
	private EditText mTvContent;
	
	@SuppressLint("NewApi")
	public TextAndEditLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TextAndEditLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextAndEditLayout(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public String getText(){
		return mTvText.getText().toString();
	}
	
	public String getContent(){
		return mTvContent.getText().toString();
	}
	
	public void setInputType(int type){
		mTvContent.setInputType(type);
	}
	
	public void setFilters(InputFilter[] filters){
		mTvContent.setFilters(filters);
	}
	
}
