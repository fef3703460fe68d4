/*
 * Pairs a label TextView with an EditText taken from its inflated children, and exposes the typed
 * value, the field's input settings, an emptiness check and three string attributes a caller can
 * attach.
 */
package com.talvifen.ui.customviews;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

public class TextAndEditLayout extends LinearLayout {

	private TextView mTvText;
	private EditText mTvContent;
	/**
	 * type, lenght and isRequired are metadata set by the caller; nothing in this class reads
	 * them, so they change neither input nor validation.
	 */
	private String type;
	private String lenght;
	private String isRequired;

	public TextAndEditLayout(Context context) {

		super(context);
	}

	public TextAndEditLayout(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public TextAndEditLayout(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}

	/**
	 * The label and the field are this layout's children named tv and et, as in text_and_edit.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTvText = (TextView) findViewById(R.id.tv);
		mTvContent = (EditText) findViewById(R.id.et);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

	}

	/**
	 * Returns the label, not the user's input, which getContent gives; both need onFinishInflate
	 * to have resolved the children first.
	 */
	public String getText() {
		return mTvText.getText().toString();
	}
	
	public String getContent() {
		return mTvContent.getText().toString();
	}
	
	/**
	 * Input type and filters go only to the editable field, never to the label.
	 */
	public void setInputType(int inputType) {
		
		mTvContent.setInputType(inputType);
	}
	
	public void setFilters(InputFilter[] filters) {
		
		mTvContent.setFilters(filters);
	}
	public boolean validateContent() {
		
		return AppUtils.isEmpty(mTvContent.getText().toString());
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLenght() {
		return lenght;
	}

	public void setLenght(String lenght) {
		this.lenght = lenght;
	}

	public String getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(String isRequired) {
		this.isRequired = isRequired;
	}
}
