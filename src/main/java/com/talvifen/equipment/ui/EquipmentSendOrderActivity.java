/*
 * Sends a repair order for the equipment task passed in the starting intent: the user picks a
 * follow-up person and enters a description, and a new row is written to the local equipment
 * record table. The follower starts as the task's own and can be replaced through FollowActivity,
 * whose result updates both the shown name and followId. Confirming runs SubmitOrderTask, which
 * inserts the row on a worker thread, then opens the form list and closes this screen.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.maintain.ui.FollowActivity;
import com.talvifen.model.PatrolTask;
import com.talvifen.model.UserInfo2;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable.MessageListener2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EquipmentSendOrderActivity extends BaseFlingActivity implements
		OnClickListener, MessageListener2 {
	
	/**
	 * Starts as the task's follower id and is replaced by the id chosen in FollowActivity; written
	 * into the record.
	 */
	private String followId = null;
	private TextView followName = null;
	private TextView confirmOrder = null;
	private EditText equipSituation = null;
	private TextView repairType = null;
	/**
	 * Must be present: onCreate reads it from the 'equipEntity' extra and uses it at once.
	 */
	private PatrolTask equipEntity = null;
	/**
	 * Set on the first submit and not cleared in this class, so later confirm taps start no second
	 * insert.
	 */
	private boolean submitting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equip_send_order_layout);
		equipEntity = (PatrolTask) this.getIntent().getSerializableExtra(
				"equipEntity");
		// initViews must run first because followName is looked up there.
		initViews();
		followId = equipEntity.getFollowId();
		followName.setText(equipEntity.getFollowName());
	}

	private void initViews() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.send_order_text);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);
		equipSituation = (EditText) findViewById(R.id.equip_record_situation);
		repairType = (TextView) findViewById(R.id.equip_repair_type_name);
		followName = (TextView) findViewById(R.id.equip_person_name);
		confirmOrder = (TextView) findViewById(R.id.equip_send_order);
	}
	
	public void onRepairTypeClicked(View v) {
	}
	
	public void onFollowPersonClicked(View v) {
		//presssed 选择跟进人
		Intent intent = new Intent();
		intent.setClass(this, FollowActivity.class);
		intent.putExtra("followId", followId);
		intent.putExtra("followName", followName.getText().toString());
		// Request code 1 is matched in onActivityResult to read the chosen user.
		startActivityForResult(intent, 1);
	}
	
	public void onBtnBackClicked(View view) {
		finish();
	}
	
	private void submitOrder() {
		if (submitting) {
			return;
		}
		submitting = true;
		new SubmitOrderTask().execute();
	}
	
	private class SubmitOrderTask extends
			AsyncTask<Void, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Void... params) {
			return insertRecord(params);
		}
		@Override
		protected void onPostExecute(Cursor cursor) {
			onSubmitFinished(cursor);
		}
		/**
		 * Builds one row with a new recordId and a separate new receiptsId, the local time as
		 * yyyy-MM-dd HH:mm:ss, patrolStatus "2" and isSyncStatus "0", plus the follower and
		 * description taken from the views. It returns null, so onSubmitFinished receives null.
		 */
		protected Cursor insertRecord(Void... arg0) {
			String recordId = AppUtils.generateUuid();
			ContentValues values = new ContentValues();
			values.put("taskId",
					equipEntity.getTaskId());
			values.put("userId",
					equipEntity.getUserId());
			values.put("recordId",
					recordId);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			values.put("submitTime", sdf.format(new Date()));
			values.put("patrolStatus",
					"2");
			values.put("extendedResult",
					equipEntity.getExtendResult());
			values.put("receiptsId",
					AppUtils.generateUuid());
			values.put("userName",
					QPIApplication.getPreference("userName", ""));
			values.put("followId",
					followId);
			values.put("followName",
					followName.getText().toString());
			values.put("recordDetail",
					equipSituation.getText().toString());
			values.put("isSyncStatus",
					"0");
			getContentResolver().insert(QPIPhoneProvider.EQUIPMENT_RECORD_URI, values);
			return null;
		}
		/**
		 * Runs on the main thread after the insert; shows the success toast, opens the form list
		 * without extras and closes this screen.
		 */
		protected void onSubmitFinished(Cursor cKey) {
			Toast.makeText(
					EquipmentSendOrderActivity.this,
					getString(R.string.submit_successfully),
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent();
			intent.setClass(EquipmentSendOrderActivity.this, EquipmentFormListActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(resultCode == Activity.RESULT_OK) {
			if(1 == requestCode) {
				UserInfo2 userInfo = (UserInfo2) intent.getSerializableExtra("user");
				// A missing 'user' extra leaves the current follower unchanged.
				if(null != userInfo) {
					followName.setText(userInfo.getUserName());
					followId = userInfo.getUserId();
				}
			}
		}
	}
	
	@Override
	public void onMessage(int what, String detail, Object object) {
	}
	
	@Override
	public void onClick(View v) {
		// Compares by reference, so only the confirmOrder view submits.
		if(confirmOrder == v) {
			//presssed 确定派单
			submitOrder();
		}
	}
}
