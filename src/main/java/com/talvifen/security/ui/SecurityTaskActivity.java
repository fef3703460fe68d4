/*
 * Shows one device's security-inspection history for the current user and lets them record a new
 * check. onCreate reads the task and record from the intent, then initViews wires the buttons and
 * starts InspectDataLoader, which queries the provider off the UI thread and fills the header and
 * the two adapter lists. The finish button inserts a new equipment record in submitRecord, then
 * either finishAndUploadRecord runs or, when every check is done and the user confirms, submitTask
 * closes the task and uploads. The background tasks share roadId, receiptId and mEquipmentRecord:
 * the loader may set roadId, and submitRecord fills mEquipmentRecord, which later tasks read.
 */
package com.talvifen.security.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.equipment.sync.InspectionRecordUploader;
import com.talvifen.equipment.ui.InspectTaskUtils;
import com.talvifen.model.DeviceInfo2;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.storehouse.ui.SysApplication;
import com.talvifen.ui.QPITempRecordingActivity;
import com.talvifen.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SecurityTaskActivity extends BaseFlingActivity implements View.OnClickListener{

	/**
	 * Set in initViews and used by the adapter, the dialogs and the background tasks.
	 */
	private Context mContext;
	private TextView mTitleView;

	/**
	 * Record passed in the intent; its device id drives every query and its submit time decides
	 * whether the operation bar is shown.
	 */
	private InspectDeviceRecord mRecord;
	private InspectTask mTask;
	/**
	 * Built in submitRecord's background step and read by finishAndUploadRecord and submitTask, so
	 * those must only run after submitRecord.
	 */
	private InspectDeviceRecord mEquipmentRecord;
	/**
	 * An empty placeholder until the loader finds the device; the finish button checks its device
	 * id, so it shows a toast instead of the submit dialog until one is found.
	 */
	private DeviceInfo2 mEquipmentInfo;
	
	private TextView mAddressText;
	private TextView mCoordinateText;
	private TextView mNameText;
	private TextView mTimeText;
	private ListView mListView;
	private View mListBgView;
	private LinearLayout mLlOper;
	
	/**
	 * Returned by the recording screen; when set, the new record stores it as receiptsId and the
	 * list shows that row as an exception.
	 */
	private String receiptId;
	private String mUserId;
	private String mUserName;
	/**
	 * Inspection sheet id, taken from the loaded records when one exists, otherwise generated once
	 * in submitRecord.
	 */
	private String roadId;

	private BaseAdapter mAdapter;
	/**
	 * Parallel to mEquipmentInfos: both get one entry per cursor row, and the adapter reads both
	 * at the same position, so they must stay the same length.
	 */
	private List<InspectDeviceRecord> mInspectRecords;
	private List<DeviceInfo2> mEquipmentInfos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security_task);
		// Registration lets submitTask close this screen along with the others through
		// finishAllActivities.
		SysApplication.getInstance().addActivity(this);
		mUserId = QPIApplication.getPreference("userId", "");
		mUserName = QPIApplication.getPreference("userName", "");
		mInspectRecords = new ArrayList<InspectDeviceRecord>();
		mEquipmentInfos = new ArrayList<DeviceInfo2>();
		mEquipmentInfo = new DeviceInfo2();
		Intent intent = getIntent();
		// The intent must carry both extras; refreshOperButtons and the loader dereference mRecord
		// without a null check.
		mTask = (InspectTask) intent.getSerializableExtra("InspectTask");
		mRecord = (InspectDeviceRecord)intent.getSerializableExtra("InspectRecord");
		// Runs last because the lists and mRecord it uses are set above.
		initViews();
	}
	
	public void onBtnBackClicked(View v) {
		finish();
	}

	private void initViews(){
		mContext = this;
		mTitleView = (TextView) findViewById(R.id.tvTitle);
		mAddressText = (TextView)findViewById(R.id.tv_address);
		mCoordinateText = (TextView)findViewById(R.id.tv_coordinate);
		mNameText = (TextView)findViewById(R.id.tv_name);
		mTimeText = (TextView)findViewById(R.id.tv_time);
		mListView = (ListView)findViewById(R.id.listView);
		mListBgView = findViewById(R.id.view_list_bg);
		mLlOper = (LinearLayout)findViewById(R.id.oper_view);
		TextView newButton = (TextView)findViewById(R.id.tvOper1);
		TextView submitButton = (TextView)findViewById(R.id.tvOper2);
		newButton.setText(R.string.qi_dan);
		submitButton.setText(R.string.finish);
		newButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		// Only two of the four operation buttons are used here.
		findViewById(R.id.tvOper3).setVisibility(View.GONE);
		findViewById(R.id.tvOper4).setVisibility(View.GONE);
		mAdapter = new RecordListAdapter();
		mListView.setAdapter(mAdapter);
		refreshOperButtons();
		// The thread pool executor lets the loader run alongside other tasks instead of waiting in
		// the serial queue.
		new InspectDataLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void refreshOperButtons() {
		// Once mRecord has a submit time, the screen is read-only and the operation bar is hidden.
		if (AppUtils.isEmpty(mRecord.getSubmitTime())) {
			mLlOper.setVisibility(View.VISIBLE);
		} else {
			mLlOper.setVisibility(View.GONE);
		}
	}

	// Quotes a value as an SQL string literal
	private static String sqlLiteral(String value) {
		// String.valueOf turns null into the text null, so a null value becomes the quoted literal
		// 'null', not SQL NULL; single quotes are doubled, so O'Brien becomes 'O''Brien'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvOper1:
			Intent intent = new Intent(this, QPITempRecordingActivity.class);
			intent.putExtra("FromInspect", true);
			intent.putExtra("deviceId", mRecord.getDeviceId());
			intent.putExtra("deviceTaskId", mTask.getTaskId());
			intent.putExtra("deviceName", mRecord.getEquipName());
			intent.putExtra("deviceAddress", mRecord.getBuildLocation());
			// Request code 1 is the one onActivityResult checks.
			startActivityForResult(intent, 1);
			break;

		case R.id.tvOper2:
			// The device id is filled only once the loader has found the device, in the joined
			// rows or in the fallback query.
			if (!AppUtils.isEmpty(mEquipmentInfo.getDeviceId())) {
				AlertDialog builder = new AlertDialog.Builder(this)
						.setMessage(getString(R.string.security_submit_record_remind))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								submitRecord();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
				builder.show();
			} else {
				Toast.makeText(mContext, R.string.patrol_noequip, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request 1 is used; a cancelled recording leaves any earlier
		// receiptId in place, and a new one overwrites it.
		if (resultCode==Activity.RESULT_OK && requestCode==1) {
			if (data!=null) {
				receiptId = data.getStringExtra("taskId");
			}
		}
	}
	
	private void submitRecord() {
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String recordId = AppUtils.generateUuid();
				// Reusing the loaded roadId keeps every record of one sheet under the same id; a
				// new one is generated only when no earlier record supplied one.
				if (AppUtils.isEmpty(roadId)) {
					roadId = AppUtils.generateUuid();
				}
				String taskId = mTask.getTaskId();
				ContentValues cv = new ContentValues();
				cv.put("taskId", taskId);//任务id（一个任务id）
				cv.put("roadId", roadId);//巡检单id（一次巡检id）
				cv.put("userId", mUserId);//巡检执行人id
				cv.put("userName", mUserName);//巡检执行人name
				cv.put("recordId", recordId);//巡检单的巡检记录id
				cv.put("deviceId", mRecord.getDeviceId());//设备id
				cv.put("followId", mUserId);//保养执行人id（联动巡检的userId）
				cv.put("followName", mUserName);
				cv.put("gtformId", "");//保养表单id
				// The pattern yields 19 characters, which the adapter slices at fixed offsets 5
				// and 11.
				String submitTime = sdf.format(new Date());
				cv.put("submitTime", submitTime);
				cv.put("patrolStatus", "");
				cv.put("extendedResult", "");
				cv.put("isSyncStatus", "0");
				cv.put("recordDetail", "");
				// Without a receipt the column is left out of the insert, so the provider's
				// default applies.
				if (!AppUtils.isEmpty(receiptId)) {
					cv.put("receiptsId", receiptId);
				}
				getContentResolver().insert(QPIPhoneProvider.EQUIPMENT_RECORD_URI, cv);
				
				// An in-memory copy of the inserted row, so later steps can read the task id and
				// submit time without querying again.
				mEquipmentRecord = new InspectDeviceRecord();
				mEquipmentRecord.setTaskId(taskId);//任务id（一个任务id）
				mEquipmentRecord.setRoadId(roadId);//巡检单id（一次巡检id）
				mEquipmentRecord.setUserId(mUserId);//巡检执行人id
				mEquipmentRecord.setUserName(mUserName);//巡检执行人name
				mEquipmentRecord.setRecordId(recordId);//巡检单的巡检记录id
				mEquipmentRecord.setDeviceId(mRecord.getDeviceId());//设备id
				mEquipmentRecord.setFollowId(mUserId);//保养执行人id（联动巡检的userId）
				mEquipmentRecord.setFollowName(mUserName);
				mEquipmentRecord.setStandardId("");//保养表单id
				mEquipmentRecord.setSubmitTime(submitTime);
				mEquipmentRecord.setExtendResult("");
				mEquipmentRecord.setIsSync(0);
				mEquipmentRecord.setRecordDetail("");
				mEquipmentRecord.setReceiptsId(receiptId);
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread after the insert; the non-cancelable dialog forces a
				// choice, and Cancel still saves and uploads this device's record.
				if (InspectTaskUtils.isAllChecked(mTask, mContext, false)) {
					new AlertDialog.Builder(mContext)
							.setCancelable(false)
							.setMessage(
									getString(R.string.inspect_submit_all_task_finish_remind))
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											submitTask();
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											finishAndUploadRecord();
										}
									}).show();
				} else {
					finishAndUploadRecord();
				}
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Closes the screen with the saved message, then uploads this task's records if the network is up. */
	private void finishAndUploadRecord() {
		Toast.makeText(mContext, getResources()
				.getString(R.string.submit_successfully),
				Toast.LENGTH_SHORT).show();
		// The screen closes before the upload starts; the upload task keeps using mContext after
		// finish.
		finish();
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				// The network check runs inside the background task, and only equipment records
				// for this task are uploaded.
				if (AppUtils.isNetworkConnected(mContext)) {
					new InspectionRecordUploader(mContext, null).uploadEquipmentRecordsForTask(mEquipmentRecord.getTaskId());
				}
				return null;
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void submitTask() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Same id as mTask's own, copied via mEquipmentRecord in submitRecord; the submit
				// time is copied too, so the task closes at the record's time.
				String taskId = mEquipmentRecord.getTaskId();
				mTask.setTaskId(taskId);
				mTask.setRoadId(roadId);// 巡检单id
				mTask.setSubmitTime(mEquipmentRecord.getSubmitTime());
				mTask.finishTask();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Toast.makeText(mContext,
						getResources().getString(R.string.submit_successfully),
						Toast.LENGTH_SHORT).show();
				
				// Uploads run only with a network; records, road records and task states go in
				// that order in one background task.
				if (AppUtils.isNetworkConnected(mContext)) {
					new AsyncTask<Void, Void, Void>(){

						@Override
						protected Void doInBackground(Void... params) {
							InspectionRecordUploader uploader = new InspectionRecordUploader(mContext, null);
							//结束的时候同步任务，路径，巡检记录
							uploader.uploadEquipmentRecordsForTask(mEquipmentRecord.getTaskId());
							uploader.uploadRoadRecordsForTask(mEquipmentRecord.getTaskId());
							uploader.uploadTaskStatesForTask(mEquipmentRecord.getTaskId());
							return null;
						}
						
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				
				// Runs whether or not the upload was started, closing every registered screen,
				// including this one.
				SysApplication.getInstance().finishAllActivities();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	class RecordListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Count comes from mInspectRecords, while getView also indexes mEquipmentInfos by the
			// same position.
			return mInspectRecords.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the record; callers get an Integer.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Views are reused, so each branch below sets the visibility of both sub-layouts
				// every time.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_security_record_item, null);
			}
			DeviceInfo2 equipmentInfo = mEquipmentInfos.get(position);
			InspectDeviceRecord record = mInspectRecords.get(position);
			View recordTopView = convertView.findViewById(R.id.view_record_top);
			View recordView = convertView.findViewById(R.id.view_record);
			TextView addressText = null;
			TextView timeText = null;
			TextView statusText = null;
			TextView nameText = null;
			// Rows arrive newest first, so row 0 is the latest check and gets the larger top
			// layout with date, time and follower name; other rows show only the time.
			if (position==0) {
				recordTopView.setVisibility(View.VISIBLE);
				recordView.setVisibility(View.GONE);
				addressText = (TextView)recordTopView.findViewById(R.id.tv_address_main);
				timeText = (TextView)recordTopView.findViewById(R.id.tv_time_main);
				statusText = (TextView)recordTopView.findViewById(R.id.tv_status_main);
				nameText = (TextView)recordTopView.findViewById(R.id.tv_name_main);
				// substring(5) drops the four-digit year and its dash, leaving month-day and time;
				// substring(11) below leaves only HH:mm:ss.
				timeText.setText(record.getSubmitTime().substring(5));
				nameText.setText(AppUtils.nullToEmpty(record.getFollowName()));
			} else {
				recordTopView.setVisibility(View.GONE);
				recordView.setVisibility(View.VISIBLE);
				addressText = (TextView)recordView.findViewById(R.id.tv_address);
				timeText = (TextView)recordView.findViewById(R.id.tv_time);
				statusText = (TextView)recordView.findViewById(R.id.tv_status);
				timeText.setText(record.getSubmitTime().substring(11));
			}
			addressText.setText(equipmentInfo.getDeviceName());
			// A row with no receipt id is shown as normal in green; one with a receipt id is shown
			// as an exception.
			if (AppUtils.isEmpty(record.getReceiptsId())) {
				statusText.setText(R.string.normal_button);
				statusText.setTextColor(getResources().getColor(R.color.border_green_text));
			} else {
				statusText.setText(R.string.exception_button);
				statusText.setTextColor(getResources().getColor(R.color.task_list_item_btn_rectification_bg));
			}
			return convertView;
		}
		
	}
	
	/**
	 * Fills its own lists off the UI thread and swaps them into the adapter's lists only in
	 * onPostExecute, so the adapter never sees a half-filled list.
	 */
	private class InspectDataLoader extends AsyncTask<Void, Void, Void>{

		private List<InspectDeviceRecord> inspectRecords = new ArrayList<InspectDeviceRecord>();
		private List<DeviceInfo2> equipmentInfos = new ArrayList<DeviceInfo2>();
		
		@Override
		protected Void doInBackground(Void... params) {
			ContentResolver cr = getContentResolver();
			String deviceId = mRecord.getDeviceId();
			if (!AppUtils.isEmpty(deviceId)) {
				// Both conditions are on the record table, so only this user's records for this
				// device are returned.
				String where = "record.deviceId = " + sqlLiteral(deviceId) + " AND record.userId =" + sqlLiteral(mUserId);
		    	StringBuilder table = new StringBuilder();
		    	table.append("equipment_record" + " record LEFT JOIN ");
		    	table.append("equipment_infor" + " info ");
		    	// The info user filter sits in the ON clause, so with the LEFT JOIN every record row
		    	// of this user for this device is still returned, and rows without a matching info
		    	// row come back with null info columns.
		    	table.append(" ON (info.deviceId = record.deviceId AND info.userId =" + sqlLiteral(mUserId) + ")");
				// the provider takes the joined table expression as the first selection argument
				Cursor cursor = cr.query(QPIPhoneProvider.INSPECT_INFOR_RECORD_URI, null, where, new String[]{table.toString()}, "submitTime" + " DESC");
				if (cursor!=null) {
					// Resets to before the first row so the moveToNext loop visits every row,
					// starting with the first.
					cursor.moveToPosition(-1);
					while(cursor.moveToNext()){
						DeviceInfo2 deviceInfo2 = new DeviceInfo2();
						deviceInfo2.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
						deviceInfo2.setDeviceName(cursor.getString(cursor.getColumnIndex("deviceName")));
						deviceInfo2.setBuildingLocations(cursor.getString(cursor.getColumnIndex("buildingLocations")));
						deviceInfo2.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
						deviceInfo2.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
						equipmentInfos.add(deviceInfo2);
						InspectDeviceRecord inspectRecord = new InspectDeviceRecord();
						inspectRecord.setReceiptsId(cursor.getString(cursor.getColumnIndex("receiptsId")));
						inspectRecord.setSubmitTime(cursor.getString(cursor.getColumnIndex("submitTime")));
						inspectRecord.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
						inspectRecord.setFollowName(cursor.getString(cursor.getColumnIndex("followName")));
						inspectRecord.setRoadId(cursor.getString(cursor.getColumnIndex("roadId")));
						inspectRecords.add(inspectRecord);
						// Descending order makes this the newest non-empty roadId among the loaded
						// records.
						if (AppUtils.isEmpty(roadId)) {
							roadId = inspectRecord.getRoadId();
						}
						// Every match replaces the previous one, so after the loop mEquipmentInfo
						// holds the last matching row, the oldest in this order.
						if (mRecord.getDeviceId().equals(deviceInfo2.getDeviceId())) {
							mEquipmentInfo = deviceInfo2;
						}
					}
					cursor.close();
				}
			}

			// Fallback when no joined row matched, for example a device with no records yet; it
			// reads the info table directly into the placeholder object.
			if (AppUtils.isEmpty(mEquipmentInfo.getDeviceId())) {
				String where = "userId =" + sqlLiteral(mUserId) + " AND deviceId =" + sqlLiteral(mRecord.getDeviceId());
				Cursor cursor = cr.query(QPIPhoneProvider.EQUIPMENT_INFOR_URI, null, where, null, null);
				if (cursor!=null) {
					// Only the first matching info row is used.
					if (cursor.moveToFirst()) {
						mEquipmentInfo.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
						mEquipmentInfo.setDeviceName(cursor.getString(cursor.getColumnIndex("deviceName")));
						mEquipmentInfo.setBuildingLocations(cursor.getString(cursor.getColumnIndex("buildingLocations")));
						mEquipmentInfo.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
						mEquipmentInfo.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
					}
					cursor.close();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mTitleView.setText(mEquipmentInfo.getDeviceName());
			// Joined with no separator, and a null part shows as the text null.
			mAddressText.setText(mEquipmentInfo.getBuildingLocations() + mEquipmentInfo.getDeviceName());
			String coordinate = AppUtils.toDms(mEquipmentInfo.getLatitude())
					+ " N " + AppUtils.toDms(mEquipmentInfo.getLongitude()) + " E";
			mCoordinateText.setText(coordinate);
			mNameText.setText(mUserName);
			// A record not yet submitted shows the current time in place of a submit time.
			if (AppUtils.isEmpty(mRecord.getSubmitTime())) {
				mTimeText.setText(AppUtils.getCurrentTime());
			} else {
				mTimeText.setText(mRecord.getSubmitTime());
			}
			mEquipmentInfos.clear();
			mEquipmentInfos.addAll(equipmentInfos);
			mInspectRecords.clear();
			mInspectRecords.addAll(inspectRecords);
			mAdapter.notifyDataSetChanged();
			// The list background is hidden when there are no records.
			if (mInspectRecords.size() == 0) {
				mListBgView.setVisibility(View.GONE);
			} else {
				mListBgView.setVisibility(View.VISIBLE);
			}
		}
		
	}
}
