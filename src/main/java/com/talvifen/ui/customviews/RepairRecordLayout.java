/*
 * Shows one entry of a repair-order follow-up timeline. setContent writes the follow-up's state
 * name and shortened date into either the right or the left pair of views, chosen by the item's
 * position, and hides the other pair. Tapping the state opens a detail screen with the follow-up
 * and the view's tag as the message id. setPositon must be called before setContent, because it
 * fixes the side and reads the action from the hosting Activity's intent.
 */
package com.talvifen.ui.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.maintain.ui.RecordDetailActivity;
import com.talvifen.maintain.ui.StartOrderDetailActivity;
import com.talvifen.model.OrderFollow;
import com.talvifen.model.RepairOrder;
import com.talvifen.pn.R;

/**
 * 维修记录展示页Item
 */
public class RepairRecordLayout extends LinearLayout {

	private TextView mTvStatus, mTvDate;
	private String mAction;
	private Context mContext;
	private LinearLayout mLlCheckDetail;
	private TextView mTvProjectContent, mTvCateName, mTvUserName,
			mTvActionContent, mTvFollowName;

	private int position;
	private RepairOrder mRepairOrder;

	public RepairRecordLayout(Context context) {
		super(context);
		mContext = context;
	}

	public RepairRecordLayout(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
	}

	public RepairRecordLayout(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		mContext = context;
	}

	@Override
	protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
		super.onLayout(isChanged, l, t, r, b);
	}

	/**
	 * Also caches the hosting Activity's intent action, so the context must be an Activity.
	 */
	public void setPositon(int position){
		this.position = position;
		
		Intent intent = ((Activity)mContext).getIntent();
		mAction = intent.getAction();
	}
	
	/**
	 * Passed on only when the action is ACTION_FROM_WEB and the follow-up is a start entry.
	 */
	public void setRepairOrder(RepairOrder record){
		mRepairOrder = record;
	}
	
	public void setContent(final OrderFollow record) {
		// Even positions use the right-hand views and odd positions the left, so the entries
		// alternate sides.
		if(position%2==0){
			mTvStatus = (TextView) findViewById(R.id.tvStatus_right);
			mTvDate = (TextView) findViewById(R.id.tvDate_right);
			findViewById(R.id.tvStatus_left).setVisibility(View.GONE);
			findViewById(R.id.tvDate_left).setVisibility(View.GONE);
		}else{
			mTvStatus = (TextView) findViewById(R.id.tvStatus_left);
			mTvDate = (TextView) findViewById(R.id.tvDate_left);
			findViewById(R.id.tvStatus_right).setVisibility(View.GONE);
			findViewById(R.id.tvDate_right).setVisibility(View.GONE);
		}
		
		mTvStatus.setText(record.getStateName());
		String date = record.getSubmitDate();
		// Keeps the text between the first '-' and the last ':', e.g. "YYYY-MM-DD hh:mm:ss"
		// becomes "MM-DD hh:mm"; a value with no ':' makes substring throw.
		date = date.substring(date.indexOf("-")+1, date.lastIndexOf(":"));
		mTvDate.setText(date);
		mTvStatus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// isStart 1 opens StartOrderDetailActivity, and any other value opens
				// RecordDetailActivity; the message id is the tag's string form, or null when
				// there is no tag.
				int isStart = record.getIsStart();
				String messageId = null;
				if (getTag() != null) {
					messageId = getTag().toString();
				}
				if (isStart == 1) {
					Intent intent = new Intent(mContext,
							StartOrderDetailActivity.class);
					if ("ACTION_FROM_WEB".equals(mAction)) {
						intent.setAction("ACTION_FROM_WEB");
						intent.putExtra("repairOrder", mRepairOrder);
					}
					intent.putExtra("repairRecord", record);
					intent.putExtra("messageId", messageId);
					mContext.startActivity(intent);
				} else {
					String receiptState = record.getReceiptState();
					Intent intent;
					intent = new Intent(mContext,
							RecordDetailActivity.class);
					intent.putExtra("repairRecord", record);
					intent.putExtra("messageId", messageId);
					mContext.startActivity(intent);
				}


			}
		});
	}
}
