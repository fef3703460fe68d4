/*
 * Shows a label beside a value that the user fills by tapping the row and picking a date and then
 * a time, combined into one "yyyy-MM-dd HH:mm:00" string. setContent resolves the child views,
 * sets the label, clears the value and installs the tap handler. It must therefore run before
 * getText, getContent or validateContent, whose view fields stay null until then. The text is
 * written only once the time callback fires.
 */
package com.talvifen.ui.customviews;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

import java.util.Calendar;

public class TextAndSelectLayout extends LinearLayout {

	/**
	 * Kept from every constructor because the picker dialogs are created against it.
	 */
	private Context mContext;
	private TextView mTvText;
	private TextView mTvContent;
	private String type;
	private String isRequired;
	private LinearLayout mLlTextAndSelect;

	public TextAndSelectLayout(Context context) {

		super(context);
		mContext = context;
	}

	public TextAndSelectLayout(Context context, AttributeSet attrs) {

		super(context, attrs);
		mContext = context;
	}

	public TextAndSelectLayout(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

	}

	public void setContent(String text) {
		
		mTvText = (TextView) findViewById(R.id.tv);
		mTvContent = (TextView) findViewById(R.id.tvContent);
		mLlTextAndSelect = (LinearLayout) findViewById(R.id.llTextAndSelect);
		mTvText.setText(text);
		// Clearing here means each call to setContent discards any value picked earlier.
		mTvContent.setText("");

		// The calendar is read once, when setContent runs, so the pickers open on that moment's
		// date and time rather than on the time of the tap.
		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		mLlTextAndSelect.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AppUtils.showDatePicker(mContext, new DatePickerDialog.OnDateSetListener() {
					/**
					 * Only the first date set per dialog is handled, so the
					 * time picker is shown once.
					 */
					boolean mFired = true;

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						if (mFired) {
							mFired = false;
							final StringBuilder sb = new StringBuilder();
							// monthOfYear is zero-based, so 0 becomes 01; days are zero-padded
							// too, so day 5 gives 05.
							sb.append(year).append("-").append(String.format("%02d", monthOfYear + 1)).append("-")
							.append(String.format("%02d", dayOfMonth));
							int hour = calendar.get(Calendar.HOUR_OF_DAY); // 时
							int minute = calendar.get(Calendar.MINUTE); // 分
							AppUtils.showTimePicker(mContext, new TimePickerDialog.OnTimeSetListener() {

								// sb is shared with the date step, so a second onTimeSet would
								// append another time; this flag keeps only the first.
								boolean isFirst = true;
								@Override
								public void onTimeSet(TimePicker view, int hour, int minute) {
									if(isFirst) {
										isFirst = false;
										
										// Hour 9 and minute 7 append " 09:07:00"; seconds are
										// always zero.
										sb.append(" ");
										sb.append(String.format("%02d", hour));
										sb.append(":");
										sb.append(String.format("%02d", minute));
										sb.append(":00");
										mTvContent.setText(sb.toString());
									}
								}
							}, hour, minute);

						}
					}
				}, year, month, day);
			
				
			}
		});
	}

	public String getText() {
		return mTvText.getText().toString();
	}
	
	public String getContent() {
		return mTvContent.getText().toString();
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

	public String getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(String isRequired) {
		this.isRequired = isRequired;
	}
}
