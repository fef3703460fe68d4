/*
 * A numeric form field with plus and minus buttons, set up from a JSON field description. bindData
 * reads the default value, the required flag, the column name with optional units and the maximum
 * length, then wires a text watcher, a touch listener and two buttons. All of them share
 * mCurrValue: typing parses into it, and the buttons change it and write it back into the box,
 * which fires the watcher again. Each edit path calls checkCaptureRequired first, and when it
 * returns false the box is cleared and the keyboard is hidden after 500 ms. bindData must run with
 * a non-empty object before getContent, initViews, setFilters or setInputType, because mTvContent
 * is only looked up there.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

import org.json.JSONObject;

/**
 * 有加减按钮的数字输入框
 */
public class FieldNumLayout extends FieldBaseLayout {

	private EditText mTvContent;
	private Button mBtnAdd;
	private Button mBtnMinus;
	private int mCurrValue;   // 数值
	private String lenght;    // 输入数值的最大长度
	private String upperLimit; // 数值上限
	private String floorLimit; // 数值下限
	private String isRequired; // 是否必填项
	/**
	 * Becomes false only when bindData finds a non-empty defaultValue; initViews reads it to tell
	 * a blank field from one that has a default.
	 */
	private boolean isDefaultValueEmpty = true; // isDefaultValueEmpty为true，表示默认值为空

	public FieldNumLayout(Context context) {
		super(context);
	}

	public FieldNumLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public FieldNumLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
							int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	public void bindData(JSONObject jsonObj, String path, int parentChildIndex) {
		// A null or empty object binds nothing, so mTvContent stays null and the views never get
		// listeners.
		if (jsonObj != null && jsonObj.length() > 0) {
			super.bindData(jsonObj, path, parentChildIndex);

			if (jsonObj.has("defaultValue")) {
				// The catch keeps a failed read of defaultValue from stopping the rest of the
				// binding.
				try {
					if (!AppUtils.isEmpty(jsonObj.getString("defaultValue"))) {
						isDefaultValueEmpty = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// optInt gives 0 when the key is missing or not numeric; for example "5" gives 5, and
			// a missing value gives 0, so the hint shows "0".
			mCurrValue = jsonObj.optInt("defaultValue"); // 初始值为默认值
			
			mTvContent = (EditText) findViewById(R.id.et);
			// The default is shown as a hint rather than as text, so the box starts empty and
			// getContent falls back to the hint.
			mTvContent.setHint(String.valueOf(mCurrValue));

			// 添加文本内容的监听
			mTvContent.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
										  int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
											  int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String str = s.toString();
					// Empty text skips all checks, so the setText("") below does not loop back
					// into the check.
					if(!AppUtils.isEmpty(str)){
						try {
							// Text that does not parse as an int, such as "-", leaves mCurrValue
							// unchanged, but the check below still runs.
							mCurrValue = Integer.valueOf(str);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}

						// This also runs when the plus or minus button writes text, so button
						// changes mark the field as changed too.
						if(!checkCaptureRequired()){
							// 检查未通过，清空输入并关闭输入法
							mTvContent.setText("");
							// The Handler uses the looper of the thread that created it, here the
							// UI thread, and hides the keyboard 500 ms later.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
									inputMethodManager.hideSoftInputFromWindow(mTvContent.getWindowToken(), 0);
								}
							}, 500);
						}else {
							setHasChange(true);
						}
					}
				}
			});

			// 触摸事件
			mTvContent.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					int action = motionEvent.getAction();
					// Only the finger lift runs the check; returning false leaves the EditText to
					// handle the touch as usual (focus and cursor).
					if(action == MotionEvent.ACTION_UP) {
						if (!checkCaptureRequired()) {
							// 检查未通过，清空输入并关闭输入法
							mTvContent.setText("");
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
									inputMethodManager.hideSoftInputFromWindow(mTvContent.getWindowToken(), 0);
								}
							}, 500);
						}
					}
					return false;
				}
			});

			upperLimit = jsonObj.optString("upperLimit");
			floorLimit = jsonObj.optString("floorLimit");
			// Starts as "N" on each bind; only the exact string "Y" marks the field required and
			// tags the view with Boolean true.
			isRequired = "N";
			String required = jsonObj.optString("isRequired");
			if (required != null && required.equals("Y")) {
				setTag(true);
				isRequired = "Y";
			}
			String valueName = jsonObj.optString("colName");
			String unit = jsonObj.optString("units");
			if (AppUtils.isEmpty(unit)) {
				setColName(valueName);
			} else {
				// For example colName "Pressure" and units "kPa" give the label "Pressure(kPa)".
				setColName(valueName + "(" + unit + ")");
			}
			lenght = jsonObj.optString("colLength");
			InputFilter[] contentFilters = null;
			int len = 0;
			// A missing or non-numeric colLength makes parseInt throw, so no length filter is set;
			// "4" limits input to 4 characters.
			try {
				len = Integer.parseInt(lenght);
				contentFilters = new InputFilter[] { new InputFilter.LengthFilter(len) };
			} catch (Exception ex) {
			}
			if (null != contentFilters) {
				setFilters(contentFilters);
			}

			mBtnAdd = (Button) findViewById(R.id.btnAdd);
			mBtnAdd.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkCaptureRequired()) {
						// Counts from mCurrValue, which holds the default until the user types;
						// with default 5 and an empty box, plus shows "6".
						mCurrValue++;
						mTvContent.setText(mCurrValue + "");
					}
				}
			});

			mBtnMinus = (Button) findViewById(R.id.btnMinus);
			mBtnMinus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkCaptureRequired()) {
						mCurrValue--;
						mTvContent.setText(mCurrValue + "");
					}
				}
			});
		}
	}
	
	public String getContent() {
		String strContent = mTvContent.getText().toString();
		if (AppUtils.isEmpty(strContent)) {
			// With an empty box this returns the hint, so a default of 5 is reported as "5" even
			// if the user never typed.
			strContent = mTvContent.getHint().toString();
		}
		return strContent;
	}
	
	public void setInputType(int InputType) {
		mTvContent.setInputType(InputType);
	}

	public void setFilters(android.text.InputFilter[] filters) {
		mTvContent.setFilters(filters);
	}

	public boolean initViews() {
		// True only when the box is empty and no default was given.
		return AppUtils.isEmpty(mTvContent.getText().toString()) && isDefaultValueEmpty; //为默认值isDefaultValueEmpty为false则返回false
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

	public String getUpperLimit() {
		return upperLimit;
	}

	public void setUpperLimit(String upperLimit) {
		this.upperLimit = upperLimit;
	}

	public String getFloorLimit() {
		return floorLimit;
	}

	public void setFloorLimit(String floorLimit) {
		this.floorLimit = floorLimit;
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
		return  (TextView) findViewById(R.id.tvDetail);
	}
	@Override
	protected GridView getGridView() {
		return (GridView) findViewById(R.id.gridview);
	}
}
