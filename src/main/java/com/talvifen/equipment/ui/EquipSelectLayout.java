/*
 * A form row holding a label and a value, where the value is filled either from a pick list or
 * from a date picker followed by a time picker. The setSelectData and setDateData overloads look
 * up the child views by id, so the layout must already contain tv, tvContent and llTextAndSelect,
 * and getText, getContent and isContentEmpty need one of them to have run first. Each overload
 * installs its own click handler on llTextAndSelect, replacing any earlier one. The remaining
 * fields are plain properties set and read by callers.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

import java.util.Calendar;

public class EquipSelectLayout extends LinearLayout {
	private TextView mTvText, mTvContent, mTvDetail, mTvSort;
	private int sort, position;
	private LinearLayout mLlTextAndSelect;
	private ImageView mIvArrow;
	private boolean mChecked = false;
	private boolean mHasChange = false;
	private long paramId;
	/**
	 * imageId and scanComment start as empty strings, so their getters return "" rather than null
	 * until set otherwise.
	 */
	private String pmpKey, fieldType, imageId = "", scanComment = "";
	private int isImage, isScan;
	private String isRequired;
	private Context mContext;
	private Activity mActivity;
	private EquipBoolLayout.FieldLayoutListener mListener;

	public void setFieldLayoutListener(EquipBoolLayout.FieldLayoutListener listener) {
		mListener = listener;
	}

	@SuppressLint("NewApi")
	public EquipSelectLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		// The cast throws ClassCastException if the view is built with a context that is not an
		// Activity.
		this.mActivity = (Activity) context;
	}

	public EquipSelectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.mActivity = (Activity) context;
	}

	public EquipSelectLayout(Context context) {
		super(context);
		this.mContext = context;
		this.mActivity = (Activity) context;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	public void setSelectData(final String text, String contents, String content) {
		// Shorter overloads default paramId to -1 and pmpKey to "".
		setSelectData(text, contents, content, -1);
	}

	public void setSelectData(final String text, String contents, String content, long paramId) {
		setSelectData(text, contents, content, paramId, "");
	}

	// contents holds the selectable options separated by '|'
	public void setSelectData(final String text, String contents, String content, long paramId, String pmpKey) {
		mTvText = (TextView) findViewById(R.id.tv);
		mTvContent = (TextView) findViewById(R.id.tvContent);
		mLlTextAndSelect = (LinearLayout) findViewById(R.id.llTextAndSelect);
		mTvText.setText(text);
		mTvContent.setText(content);
		this.paramId = paramId;
		this.pmpKey = pmpKey;
		// The pipe is escaped because split takes a regular expression; "a|b|c" gives three
		// options. split never returns null or an empty array here, so the handler is always
		// installed, and an empty contents string yields one empty option.
		final String[] options = contents.split("\\|");
		if (options != null && options.length > 0) {
			mLlTextAndSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					new AlertDialog.Builder(mContext)
							.setTitle(R.string.back)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setItems(options, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Choosing an option only changes the shown value; paramId and
									// pmpKey keep what was set above.
									String option = options[which];
									mTvContent.setText(option);
								}
							}).setNegativeButton(R.string.cancel, null).create().show();
				}
			});
		}
	}

	public void setContent(String content) {
		// The argument becomes the label, and the value starts blank until a date and time are
		// picked.
		setDateData(content, -1);
	}

	public void setDateData(final String content, long paramId) {
		setDateData(content, paramId, "");
	}

	public void setDateData(final String content, long paramId, String pmpKey) {
		mTvText = (TextView) findViewById(R.id.tv);
		mTvContent = (TextView) findViewById(R.id.tvContent);
		mLlTextAndSelect = (LinearLayout) findViewById(R.id.llTextAndSelect);
		mTvText.setText(content);
		mTvContent.setText("");
		this.paramId = paramId;
		this.pmpKey = pmpKey;
		// The calendar is read once at setup, so the date picker opens on the setup day and the
		// time picker on the setup hour and minute, not the time of the click.
		final Calendar c = Calendar.getInstance();
		final int year = c.get(Calendar.YEAR);
		final int month = c.get(Calendar.MONTH);
		final int day = c.get(Calendar.DAY_OF_MONTH);
		mLlTextAndSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.showDatePicker(mContext, new DatePickerDialog.OnDateSetListener() {
					// the callback may fire more than once; only the first call is handled
					boolean mFired = true;

					public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
						// The flag lets only the first date callback open the time picker. The
						// month from the picker is zero-based, so 1 is added, and month and day
						// are padded to two digits, giving year-MM-dd.
						if (mFired) {
							mFired = false;
							final StringBuilder sb = new StringBuilder().append(year).append("-")
									.append(String.format("%02d", (month + 1))).append("-")
									.append(String.format("%02d", dayOfMonth));
							final int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
							final int minute = c.get(Calendar.MINUTE);
							AppUtils.showTimePicker(mContext, new TimePickerDialog.OnTimeSetListener() {
								boolean isFirst = true;

								@Override
								public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
									// Completes the value as " HH:mm:00" with seconds fixed at 00;
									// hour 9 and minute 5 append " 09:05:00". Only the first time
									// callback writes it.
									if (isFirst) {
										isFirst = false;
										sb.append(" ");
										sb.append(String.format("%02d", hourOfDay)).append(":")
												.append(String.format("%02d", minuteOfHour)).append(":00");
										mTvContent.setText(sb.toString());
									}
								}
							}, hourOfDay, minute);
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

	public String getDetail() {
		return mTvDetail == null ? "" : mTvDetail.getText().toString();
	}

	public void setParamId(long paramId) {
		this.paramId = paramId;
	}

	public long getParamId() {
		return paramId;
	}

	public String getPmpKey() {
		return pmpKey;
	}

	public boolean isContentEmpty() {
		// Returns true after setDateData until a date and time are picked, because that method
		// clears the value.
		return AppUtils.isEmpty(mTvContent.getText().toString());
	}

	public String getType() {
		return fieldType;
	}

	public void setType(String type) {
		fieldType = type;
	}

	public String getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(String isRequired) {
		this.isRequired = isRequired;
	}

	public int getIsImage() {
		return isImage;
	}

	public int getIsScan() {
		return isScan;
	}

	public int getSort() {
		return sort;
	}

	public int getPosition() {
		return position;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getScanComment() {
		return scanComment;
	}

	public void setScanComment(String scanComment) {
		this.scanComment = scanComment;
	}
}
