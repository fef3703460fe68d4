/*
 * Shows one feedback processing record as a row of text views, with a top connector line, and
 * opens the detail screen when the row is tapped. setContent must run after the child views are
 * inflated into this layout, since it looks them up by id on each call. It reads the row index and
 * the record from tags on the view passed in. It then fills the status, submitter, time and
 * description texts, and sets the click listener.
 */
package com.talvifen.feedback.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.feedback.model.FeedbackRecord;
import com.talvifen.feedback.ui.FeedbackRecordDetailActivity;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

/**
 * 贴条处理记录控件
 */
@SuppressLint("NewApi") 
public class FeedbackRecordLayout extends LinearLayout {

	private TextView mTvStatus;
	private TextView mTvSubmitter;
	private TextView mTvSubmitTime;
	private TextView mTvRecordDetail;
	private Context mContext;
	private View mTopLine;

	public FeedbackRecordLayout(Context context) {
		super(context);
		mContext = context;
	}

	public FeedbackRecordLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public FeedbackRecordLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	// 将评论到view显示到ui中
	public void setContent(View layout) {
		// The caller must tag the view with the row index and also store the FeedbackRecord under
		// the key R.id.record0 plus that index. A missing index tag makes the unboxing at the
		// index check fail.
		Integer index = (Integer) layout.getTag();
		final FeedbackRecord record = (FeedbackRecord) layout.getTag(R.id.record0+index);
		mTvStatus = (TextView) findViewById(R.id.status);
		mTvSubmitter = (TextView) findViewById(R.id.submitter);
		mTvSubmitTime = (TextView) findViewById(R.id.submitTime);
		mTvRecordDetail = (TextView) findViewById(R.id.recordDetail);
		mTopLine = findViewById(R.id.topLine);
		// Only the first row hides its top line, so the connector starts at the first record.
		// Other rows keep whatever visibility the layout sets.
		if(0==index){
			mTopLine.setVisibility(View.INVISIBLE);
		}
		mTvStatus.setText(OrderStatusHelper.getStatusText(record.getState(),mContext));
		mTvSubmitter.setText(record.getSubmitterId());
		String time = "";
		// Dates in the current year drop the year, giving "MM-dd HH:mm", while older dates keep
		// "yyyy-MM-dd HH:mm", so the year shows only when it adds information.
		if(AppUtils.isSameYear(record.getSubmitDate())) {
			time = AppUtils.convertDateFormat(record.getSubmitDate(), "MM-dd HH:mm");
		} else {
			time = AppUtils.convertDateFormat(record.getSubmitDate(), "yyyy-MM-dd HH:mm");
		}
		mTvSubmitTime.setText(time);
		mTvRecordDetail.setText(record.getRecordDesc());
		// The listener captures this call's record, so a later setContent call replaces it with a
		// listener for the new record. The detail activity receives the record id under the
		// "recordId" extra.
		this.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, FeedbackRecordDetailActivity.class);
				intent.putExtra("recordId", record.getFeedbackRecordId());
				mContext.startActivity(intent);
			}
			
		});
	}
	
}
