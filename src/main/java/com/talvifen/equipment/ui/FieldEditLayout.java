/*
 * Row with a free-text EditText for a field, built on FieldBaseLayout's binding. bindData shows
 * the JSON defaultValue as the hint, appends units to the column name, applies colLength as a
 * maximum length and records whether the field is required. Typing and touches both go through
 * checkCaptureRequired: while a photo or scan is missing, the text is cleared and the keyboard is
 * hidden; otherwise a non-empty edit marks the row changed. getContent falls back to the hint, so
 * a field left untouched reports its default value.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

import org.json.JSONObject;

public class FieldEditLayout extends FieldBaseLayout {

	private EditText mTvContent;

	private String lenght;
	private String isRequired;

	public FieldEditLayout(Context context) {
		super(context);
	}

	public FieldEditLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public FieldEditLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void bindData(final JSONObject item, String type, int position) {
		if (item != null && item.length() > 0) {
			super.bindData(item, type, position);

			String defaultValue = item.optString("defaultValue");
			mTvContent = (EditText) findViewById(R.id.et);
			// The default is set only as a hint, not as text, so getContent and isContentEmpty
			// check both.
			mTvContent.setHint(defaultValue);
			mTvContent.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Clearing the text below runs this watcher again with an empty string; this
					// check skips that call, so the clear does not re-enter the capture check.
					if (!AppUtils.isEmpty(s.toString())) {
						if (!checkCaptureRequired()) {
							mTvContent.setText("");
							// The Handler is created on the UI thread, where the watcher runs, so
							// the keyboard is hidden 500 ms later on that same thread.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									InputMethodManager imm = (InputMethodManager) mContext
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											mTvContent.getWindowToken(), 0);
								}
							}, 500);

						} else {
							setHasChange(true);
						}
					}

				}
			});

			mTvContent.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// Each finger lift checks the capture rule, so the camera or scanner opens
						// on the first tap into a field that needs one, before anything is typed.
						// Returning false lets the EditText still handle the touch.
						if (!checkCaptureRequired()) {
							mTvContent.setText("");
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									InputMethodManager imm = (InputMethodManager) mContext
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											mTvContent.getWindowToken(), 0);
								}
							}, 500);

						}
						break;
					}
					return false;
				}
			});

			// isRequired stays "N" for any value other than exactly "Y". Required rows also get
			// the view tag true, which checkCaptureRequired replaces with "image" or "scan" when
			// it launches a capture.
			isRequired = "N";
			String temp = item.optString("isRequired");
			if (temp != null && temp.equals("Y")) {
				setTag(true);
				isRequired = "Y";
			}

			String colName = item.optString("colName");

			// Units are appended in parentheses: colName Pressure with units kPa becomes
			// Pressure(kPa).
			String units = item.optString("units");
			if (!AppUtils.isEmpty(units)) {
				colName += "(" + units + ")";
			}

			setColName(colName);

			lenght = item.optString("colLength");
			InputFilter[] filter = null;
			try {
				// A missing or non-numeric colLength, such as an empty string, throws
				// NumberFormatException; the exception is swallowed, so no length limit is set.
				int len = Integer.parseInt(lenght);
				filter = new InputFilter[] { new InputFilter.LengthFilter(len) };
			} catch (Exception e) {
			}

			if (filter != null) {
				setFilters(filter);
			}
		}
	}

	public String getContent() {
		// Returns the typed text, or the hint when nothing has been typed; a bind must have run
		// first, otherwise mTvContent is null.
		String content = mTvContent.getText().toString();
		return AppUtils.isEmpty(content) ? mTvContent.getHint().toString()
				: content;
	}

	public void setInputType(int type) {
		mTvContent.setInputType(type);
	}

	public void setFilters(InputFilter[] inputFilters) {
		mTvContent.setFilters(inputFilters);
	}

	/**
	 * True only when there is neither typed text nor a non-empty hint.
	 */
	public boolean isContentEmpty() {
		return AppUtils.isEmpty(mTvContent.getText().toString())
				&& TextUtils.isEmpty(mTvContent.getHint());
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

	@Override
	protected ImageView getArrowView() {
		return (ImageView) findViewById(R.id.ivArrow);
	}

	@Override
	protected TextView getSortView() {
		return (TextView) findViewById(R.id.tvSort);
	}

	@Override
	protected TextView getColNameView() {
		return (TextView) findViewById(R.id.tv);
	}

	@Override
	protected TextView getDetailView() {
		return (TextView) findViewById(R.id.tvDetail);
	}

	@Override
	protected GridView getGridView() {
		return (GridView) findViewById(R.id.gridview);
	}

}
