/*
 * Row that shows a field as a two-state normal or abnormal flag image on top of FieldBaseLayout's
 * shared binding. bindData maps the JSON defaultValue to a checked state and a content string.
 * Each tap toggles both, but only after checkCaptureRequired allows it; getContent returns the
 * current string.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvifen.pn.R;

import org.json.JSONObject;

public class FieldBoolLayout extends FieldBaseLayout {

	private ImageView mIvBool;
	private boolean mChecked = false;

	private String mTvContent;

	public FieldBoolLayout(Context context) {
		super(context);
	}

	public FieldBoolLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public FieldBoolLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void bindData(JSONObject item, String type, int position) {
		if (item != null && item.length() > 0) {
			super.bindData(item, type, position);

			// Only the two literal values tested here bind as checked; any other value, including
			// an empty or missing one, binds as unchecked.
			String defaultValue = item.optString("defaultValue");
			
			if ("是".equals(defaultValue) || "正常".equals(defaultValue)) {
				defaultValue = "1";
			} else {
				defaultValue = "0";
			}

			// The flag view is found only here, so getContent returns null and the flag has no tap
			// handler until a non-empty item is bound.
			mIvBool = (ImageView) findViewById(R.id.ivBool);

			mTvContent = "1".equals(defaultValue) ? mContext
					.getString(R.string.equip_nomal) : "0".equals(defaultValue) ? mContext
					.getString(R.string.equip_abnomal) : defaultValue;

			mChecked = "1".equals(defaultValue)
					|| mContext.getString(R.string.equip_nomal).equals(
							defaultValue) || "是".equals(defaultValue);
			
			mIvBool.setBackgroundResource(mChecked ? R.drawable.equipment_nomal_flag
					: R.drawable.equipment_abnormal_flag);
			mIvBool.setSelected(mChecked);
			mIvBool.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// While a photo or scan is still missing, the tap launches that screen and
					// leaves the state unchanged. A tap made after the capture has been recorded
					// toggles the flag.
					if (checkCaptureRequired()) {
						// Every accepted tap marks the row changed, even one that toggles back to
						// the bound value.
						setHasChange(true);
						mChecked = !mChecked;
						mIvBool.setSelected(mChecked);
						if (mChecked) {
							mTvContent = mContext.getResources().getString(
									R.string.equip_nomal);
							mIvBool.setBackgroundResource(R.drawable.equipment_nomal_flag);
						} else {
							mTvContent = mContext.getResources().getString(
									R.string.equip_abnomal);
							mIvBool.setBackgroundResource(R.drawable.equipment_abnormal_flag);
						}
					}
				}
			});

		}
	}

	public String getContent() {
		return mTvContent;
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
