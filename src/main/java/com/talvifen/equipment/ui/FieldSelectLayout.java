/*
 * A form field that shows its value in a TextView and edits it through a dialog, chosen by the
 * path argument. With "select" the options come from colContent split on "|"; with "time" a date
 * picker is followed by a time picker and the text becomes "yyyy-MM-dd HH:mm:00". Both editors
 * open only when checkCaptureRequired returns true and call setHasChange(true) after a choice. Any
 * other path leaves the row without a click handler, and getContent returns whatever the TextView
 * shows.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

import java.util.Calendar;

import org.json.JSONObject;

public class FieldSelectLayout extends FieldBaseLayout {

	/**
	 * Stays null unless bindData sees "Y"; this class never sets it to "N".
	 */
	private String isRequired; // 是否必填项

	private TextView mTvContent;
	private LinearLayout mLlTextAndSelect;

	public FieldSelectLayout(Context context) {
		super(context);
	}

	public FieldSelectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@SuppressLint("NewApi")
	public FieldSelectLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	public void bindData(JSONObject jsonObj, String path, int parentChildIndex) {
		if (jsonObj != null && jsonObj.length() > 0) {
			super.bindData(jsonObj, path, parentChildIndex);
			String required = jsonObj.optString("isRequired");
			if (required != null && required.equals("Y")) {
				setTag(true);
				isRequired = "Y";
			}

			String defaultValue = jsonObj.optString("defaultValue");
			
			final String colContent = jsonObj.optString("colContent");
			
			mTvContent = (TextView) findViewById(R.id.tvContent);
			mLlTextAndSelect = (LinearLayout) findViewById(R.id.llTextAndSelect);
			
			// Only the select editor shows the JSON default; the time editor starts with empty
			// text.
			if ("select".equals(path)) {
				mTvContent.setText(defaultValue);

				// 下拉选项
				final String[] options = colContent.split("\\|");
				if (options != null && options.length > 0) {
					mLlTextAndSelect.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (checkCaptureRequired()) {
								AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mContext)
										.setTitle(R.string.back)
										.setIcon(android.R.drawable.ic_dialog_info)
										.setItems(options, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,int which) {
												// which is the index of the tapped item in options.
												String content = options[which];
												mTvContent.setText(content);
												setHasChange(true);
											}
										});

								mAlertDialog.setNegativeButton(R.string.cancel, null);
								mAlertDialog.create().show();
							}
						}
					});
				}


				// 时间选择
			}else if ("time".equals(path)) {
				mTvContent.setText("");
				// The calendar is read once, at bind time, so both pickers open at that date and
				// time rather than at the moment of the click.
				final Calendar cal = Calendar.getInstance();
				final int mYear = cal.get(Calendar.YEAR);
				final int mMonth = cal.get(Calendar.MONTH);
				final int mDay = cal.get(Calendar.DAY_OF_MONTH);
				mLlTextAndSelect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (checkCaptureRequired()) {
							AppUtils.showDatePicker(mContext, new DatePickerDialog.OnDateSetListener() {
								// Only the first onDateSet on this listener is used; any later
								// callback is ignored, so the time picker opens at most once per
								// click.
								boolean mFired = true;
								@Override
								public void onDateSet(DatePicker view, int year,
													  int month, int dayOfMonth) {
									if (mFired) {
										mFired = false;
										// The month from the DatePicker is zero-based, so it is
										// shifted by one and padded: month 0 gives "01" and day 7
										// gives "07".
										final StringBuilder sb = new StringBuilder().append(year)
												.append("-")
												.append(String.format("%02d", month + 1))
												.append("-")
												.append(String.format("%02d", dayOfMonth));
										int hour = cal.get(Calendar.HOUR_OF_DAY);
										int minute = cal.get(Calendar.MINUTE);
										AppUtils.showTimePicker(mContext, new TimePickerDialog.OnTimeSetListener() {

											// Same one-time guard for the time callback, so the
											// builder is appended to only once.
											boolean isFirst = true;
											@Override
											public void onTimeSet(TimePicker view,int hourOfDay, int minuteOfHour) {
												if (isFirst) {
													isFirst = false;
													sb.append(" ");
													sb.append(String.format("%02d", hourOfDay));
													sb.append(":");
													sb.append(String.format("%02d", minuteOfHour));
													// Seconds are always written as "00", since the
													// pickers only choose hours and minutes.
													sb.append(":00");

													mTvContent.setText(sb.toString());
													setHasChange(true);
												}
											}
										}, hour, minute);
									}
								}
							}, mYear, mMonth, mDay);
						}
					}
				});
			}
			
		}
	}
	
	public String getContent() {
		String strContent = mTvContent.getText().toString();
		return strContent;
	}

	public boolean initViews() {
		// True when nothing is shown; for select, a non-empty JSON default counts as a value.
		return AppUtils.isEmpty(mTvContent.getText().toString());
	}

	public String getIsRequired() {
		return this.isRequired;
	}

	public void setIsRequired(String required) {
		this.isRequired = required;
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
