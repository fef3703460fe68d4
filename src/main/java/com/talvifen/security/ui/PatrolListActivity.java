/*
 * Shows the devices of one inspection task and routes each one to a form, a detail view or a task
 * screen, either from a list tap or from a scanned code. onCreate takes the task from the
 * launching intent and builds the views; each onResume starts QueryRecordsTask, which joins device
 * info with this task's records off the main thread and then refills mRecordList for
 * RecordAdapter. After every reload submitInspection(false) checks whether the task can be closed
 * and may offer the finish-submit screen. Scan results come back through onActivityResult into
 * handleBarcode, and roadId, taken from the loaded rows, is forwarded to the finish-submit screen.
 */
package com.talvifen.security.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.checkpoint.CheckPointScanManager;
import com.talvifen.equipment.ui.EquipmentInspectActivity;
import com.talvifen.equipment.ui.InspectDetailRecordActivity;
import com.talvifen.equipment.ui.InspectFinishedSubmitActivity;
import com.talvifen.equipment.ui.InspectTaskUtils;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.storehouse.ui.SysApplication;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

public class PatrolListActivity extends PNBaseActivity {
	/**
	 * Left null until fillRecords finds the first matching row with a road id; it is never reset,
	 * so it keeps that first value across reloads.
	 */
	private String roadId = null;
	private ListView mListView;
	/**
	 * Shared by the adapter, the item click handler and submitInspection; it is rebuilt in place
	 * on each reload rather than replaced.
	 */
	private List<InspectDeviceRecord> mRecordList;
	private BaseAdapter mAdapter;
	private InspectTask mTask;
	private String mUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patrol_list);
		Intent intent = getIntent();
		SysApplication.getInstance().addActivity(this);
		mTask = (InspectTask) intent
				.getSerializableExtra("inspectObj");
		mUserId = QPIApplication.getPreference("userId", "");
		// showLoading assigns mListView and creates mRecordList, so it must run before the adapter
		// and click listener are attached below.
		showLoading();
		mAdapter = new RecordAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The position indexes mRecordList directly, which only holds while the adapter
				// reports the same list without headers.
				InspectDeviceRecord record = mRecordList.get(position);
				if (!AppUtils.isEmpty(record.getSubmitTime())) {// 如果已经提交
					Intent detailIntent = new Intent();
					detailIntent.setClass(PatrolListActivity.this,
							InspectDetailRecordActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable(
							"inspectRecord", record);
					detailIntent.putExtras(bundle);
					startActivity(detailIntent);
				} else {
					// Unsubmitted rows only open a form when the task has isScan equal to 1;
					// otherwise a tap on them does nothing and the device must be reached by
					// scanning.
					if (mTask.getIsScan() == 1) {
						Intent formIntent = new Intent();
						String selection = "taskId ='"
								+ mTask.getTaskId() + "' ";
						Cursor taskCursor = getContentResolver().query(
								QPIPhoneProvider.INSPECT_TASK_URI, null,
								selection, null, null);
						if (taskCursor != null) {
							if (taskCursor.moveToFirst()) {
								int taskCategory = taskCursor.getInt(taskCursor
										.getColumnIndex("taskCategory"));
								String fullEndDate = taskCursor.getString(taskCursor
										.getColumnIndex("fullEndDate"));
								// Only tasks with taskCategory 1 are checked for expiry; an
								// expired one is marked with taskState 2 in the provider, and the
								// screen closes before any form opens.
								if (taskCategory == 1 && isExpired(fullEndDate)) {
									ContentValues values = new ContentValues();
									values.put("taskState", "2");
									String whereExpired = "userId ='"
											+ mUserId + "'  AND taskId ='"
											+ mTask.getTaskId() + "' AND cycle<>'0'";
									getContentResolver().update(
											QPIPhoneProvider.INSPECT_TASK_URI,
											values, whereExpired, null);
									mTask = null;
									taskCursor.close();
									Toast.makeText(PatrolListActivity.this, "该任务已过期",
											Toast.LENGTH_SHORT).show();
									finish();
									return;
								}
							}
							taskCursor.close();
						}
						// The record is reloaded through InspectTaskUtils by device number instead
						// of reusing the list row, so the form receives whatever that helper
						// builds for this task.
						InspectDeviceRecord _record = InspectTaskUtils
								.loadEquipmentRecord(record.getDeviceNumber(), PatrolListActivity.this, mTask.getTaskId());
						if (InspectTaskUtils.applyStandard(_record, PatrolListActivity.this)) {
							formIntent.putExtra("mDeviceId",
									_record.getDeviceId());
							formIntent.putExtra("inspectObj",
									_record);
							formIntent.putExtra("InspectTask",
									mTask);
							formIntent.setClass(PatrolListActivity.this,
									SafeFormActivity.class);
							startActivity(formIntent);
						} else {
							Toast.makeText(PatrolListActivity.this,
									getString(R.string.patrol_no_standard),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}

			// Compares the end value and the current time as strings, which orders them correctly
			// only when fullEndDate uses the same zero-padded yyyy-MM-dd HH:mm:ss pattern; an
			// empty end value is never treated as expired.
			private boolean isExpired(String fullEndDate) {
				boolean result = false;
				if (!AppUtils.isEmpty(fullEndDate)) {
					String todayString = AppUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
					if (!AppUtils.isEmpty(todayString)) {
						if (fullEndDate.compareTo(todayString) < 0) {
							result = true;
						}
					}
				}
				return result;
			}
		});
	}

	/**
	 * Despite its name it only sets up the title, hides the right button, styles the divider and
	 * creates an empty record list; loading itself happens in loadData.
	 */
	private void showLoading() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.patrol_point_list);
		Button btnRight = ((Button) findViewById(R.id.btnRight));
		btnRight.setVisibility(View.INVISIBLE);
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setDivider(this.getResources().getDrawable(
				R.color.darker_gray));
		mListView.setDividerHeight(1);
		mRecordList = new ArrayList<InspectDeviceRecord>();
	}

	private void loadData() {
		new QueryRecordsTask().execute();
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	/**
	 * Reloading on every resume refreshes submit times after a form or detail screen returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadData();
	}

	/**
	 * Reads one InspectDeviceRecord per row and appends it to mRecordList, then closes the cursor;
	 * a null cursor adds nothing.
	 */
	private void fillRecords(Cursor cursor) {
		if (cursor != null) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				InspectDeviceRecord record = new InspectDeviceRecord();
				record.setSunDeviceId(cursor.getString(cursor
						.getColumnIndex("deviceId")));
				record.setTaskId(mTask.getTaskId());
				// Runs before the name, number and location are copied from the row, so values
				// read from the cursor afterwards take precedence over any the helper sets on
				// those fields.
				InspectTaskUtils.applyStandardToEquipment(true, record, this);
				record.setEquipName(cursor.getString(cursor
						.getColumnIndex("deviceName")));
				record.setDeviceNumber(cursor.getString(cursor
						.getColumnIndex("deviceNumber")));
				record.setBuildLocation(cursor.getString(cursor
						.getColumnIndex("buildingLocations")));
				record.setSubmitTime(cursor.getString(cursor
						.getColumnIndex("submitTime")));
				record.setRecordId(cursor.getString(cursor
						.getColumnIndex("recordId")));
				String taskId = cursor.getString(cursor
						.getColumnIndex("taskId"));
				record.setExtendResult(cursor.getString(cursor
						.getColumnIndex("extendedResult")));
				String tempRoadId = cursor.getString(cursor
						.getColumnIndex("roadId"));
				// Only the first row with a non-empty road id and a taskId equal to the current
				// task sets roadId; later rows are skipped because roadId is no longer empty.
				if (AppUtils.isEmpty(roadId) && !AppUtils.isEmpty(tempRoadId)
						&& !AppUtils.isEmpty(mTask.getTaskId())
						&& taskId.equals(mTask.getTaskId())) {
					roadId = tempRoadId;
				}
				mRecordList.add(record);
			}
			cursor.close();
		}
	}

	/**
	 * The resolver is fetched when the task object is created, on the thread that constructs it,
	 * and then used from doInBackground.
	 */
	protected class QueryRecordsTask extends
			AsyncTask<Void, Void, Cursor> {
		ContentResolver contentResolver = getContentResolver();

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryRecords(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			onRecordsLoaded(result);
		}

		protected Cursor queryRecords(Void... params) {
			Cursor cursor = null;
			// With no task the query is skipped and a null cursor is returned, which leaves the
			// list untouched in onRecordsLoaded.
			if (mTask != null) {
				String deviceIds = mTask.getDeviceIds();
				// drop a trailing comma from the id list
				if (!AppUtils.isEmpty(deviceIds)
						&& (deviceIds.length() - 1) == deviceIds
						.lastIndexOf(",")) {
					deviceIds = deviceIds.substring(0,
							deviceIds.lastIndexOf(","));
				}
				// The ids are spliced verbatim into the in(...) clause, so each entry must already
				// be a valid SQL literal.
				String selection = "info.userId ='"
						+ mUserId
						+ "'  AND info.deviceId in("
						+ deviceIds
						+ ") ";
				// the joined table expression is passed to the provider as the selection argument
				StringBuilder tableAndJoin = new StringBuilder();
				// The LEFT OUTER JOIN keeps every listed device even without a record for this
				// task; such rows carry null record columns, so submitTime stays empty and the
				// item shows as not yet done.
				tableAndJoin.append("equipment_infor info LEFT OUTER JOIN ")
						.append("equipment_record record ")
						.append(" ON (record.deviceId = info.deviceId AND record.taskId = '")
						.append(mTask.getTaskId()).append("' ) ");
				cursor = contentResolver
						.query(QPIPhoneProvider.INSPECT_INFOR_RECORD_URI, null,
								selection, new String[] {tableAndJoin.toString()},
								"record.submitTime asc ");
			}
			return cursor;
		}

		/**
		 * Runs on the main thread, so the list can be cleared, refilled and the adapter notified
		 * without extra synchronisation.
		 */
		protected void onRecordsLoaded(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor != null) {
				if (mRecordList == null) {
					mRecordList = new ArrayList<InspectDeviceRecord>();
				} else {
					// Passing the list to its own removeAll removes every element it holds,
					// clearing it before fillRecords appends the new rows.
					mRecordList
							.removeAll(PatrolListActivity.this.mRecordList);
				}
				fillRecords(cursor);
				mAdapter.notifyDataSetChanged();
			}
			// Called even when the cursor is null, so the finish check also runs after a failed or
			// skipped query.
			submitInspection(false);
		}

	}

	protected class RecordAdapter extends BaseAdapter {
		private LayoutInflater flater;

		RecordAdapter(Context context) {
			super();
			flater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mRecordList == null ? 0 : mRecordList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the record; callers needing the record read
			// mRecordList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new view is inflated and its child views cached in a ViewHolder
			// only when no convertView is supplied.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = flater.inflate(R.layout.safe_patrol_list_item,
						null);
				holder.deviceName = (TextView) convertView
						.findViewById(R.id.equip_name);
				holder.dealTime = (TextView) convertView
						.findViewById(R.id.finally_time);
				holder.deviceNumber = (TextView) convertView
						.findViewById(R.id.equip_number);
				holder.equipAddress = (TextView) convertView
						.findViewById(R.id.equip_address);
				holder.ivFlag = (ImageView) convertView
						.findViewById(R.id.ivFlag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			InspectDeviceRecord record = mRecordList.get(position);
			holder.deviceName.setText(record.getEquipName());
			String time = record.getSubmitTime();
			NoticeLogger.info("time:" + time + "deviceNumber:"
					+ record.getDeviceNumber() + "equipAddress:"
					+ record.getBuildLocation() + "  position:" + position);
			// An empty submit time means the device has not been inspected: the time is blanked,
			// the name is black and the flag is hidden; otherwise the name and time turn blue and
			// the flag is shown.
			if (AppUtils.isEmpty(time)) {
				holder.dealTime.setText("");
				holder.deviceName.setTextColor(getResources().getColor(
						R.color.black));
				holder.ivFlag.setVisibility(View.INVISIBLE);
			} else {
				holder.dealTime.setText(EquipmentInspectActivity
						.formatDateTime(time));
				holder.deviceName.setTextColor(getResources().getColor(
						R.color.inspect_blue));
				holder.dealTime.setTextColor(getResources().getColor(
						R.color.inspect_blue));
				holder.ivFlag.setVisibility(View.VISIBLE);
			}
			holder.deviceNumber.setText(record.getDeviceNumber() == null ? ""
					: record.getDeviceNumber().trim());
			holder.equipAddress.setText(record.getBuildLocation());
			return convertView;
		}

		class ViewHolder {
			TextView deviceName;
			TextView dealTime;
			TextView deviceNumber;
			TextView equipAddress;
			ImageView ivFlag;
		}
	}

	public void onBtnClick(View v) {
		switch (v.getId()) {
		case R.id.tv_scan:
			Intent barcodeIntent = new Intent(this, CaptureActivity.class);
			// Request code 409 is what onActivityResult matches to hand the scan result to
			// handleBarcode.
			startActivityForResult(barcodeIntent, 409);
			break;
		case R.id.finish_submit:
			onFinishSubmitClicked();
			break;
		default:
			break;
		}
	}

	private void startFinishSubmit() {
		Intent finishIntent = new Intent();
		finishIntent.setClass(this, InspectFinishedSubmitActivity.class);
		finishIntent.putExtra("formEntity", mTask);
		finishIntent.putExtra("roadid", roadId);
		finishIntent.putExtra("isFromSafe", true);
		startActivity(finishIntent);
	}

	private void onFinishSubmitClicked() {
		submitInspection(true);
	}

	/**
	 * With showDialog true, meaning the user pressed finish, the task counts as finished as soon
	 * as the completion check passes; with false, after a reload, InspectTaskUtils.isTaskFinished
	 * must also agree before the dialog appears, and no toasts are shown.
	 */
	private void submitInspection(boolean showDialog) {
		boolean finished = true;
		boolean completionReached = InspectTaskUtils
				.isCompletionReached(mTask, this, false);
		if (mRecordList != null && mRecordList.size() > 0) {
			if (completionReached) {
				finished = showDialog ? finished : InspectTaskUtils
						.isTaskFinished(PatrolListActivity.this, mTask,
								mRecordList);
				if (finished) {
					String msg = showDialog ? getString(R.string.inspect_submit_all_task_remind)
							: getString(R.string.inspect_submit_all_task_finish_remind);
					Dialog dialog = new AlertDialog.Builder(
							PatrolListActivity.this).setMessage(msg)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											startFinishSubmit();
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).create();
					// The dialog is only shown while the activity is not finishing, since the
					// automatic call can arrive after the user has left.
					if (!isFinishing()) {
						dialog.show();
					}
				}
			} else {
				if (showDialog) {
					Toast.makeText(PatrolListActivity.this,
							R.string.sample_rate_not_standard,
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			// An empty list only warns when the task has isScan other than 1 and the user asked to
			// submit.
			if (mTask.getIsScan() != 1) {
				if (showDialog) {
					Toast.makeText(PatrolListActivity.this,
							R.string.patrol_noequip, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode) {
			if (requestCode == 409) {
				// Any non-null result for code 409 is expected to carry a barcoderesult extra.
				Bundle bundle = data.getExtras();
				String result = bundle.getString("barcoderesult");
				handleBarcode(result);
				return;
			} else if ((274 == requestCode)
					|| (275 == requestCode)
					|| (277 == requestCode)) {
				if (data != null) {
					data.setClass(PatrolListActivity.this,
							InspectFinishedSubmitActivity.class);
					data.putExtra("formEntity", mTask);
					data.putExtra("roadid", roadId);
					data.putExtra("isFromSafe", true);
					startActivity(data);
					return;
				}
			}
		}
	}

	private void handleBarcode(String result) {
		if (AppUtils.isEmpty(result)) {
			Toast.makeText(this, R.string.patrol_decode_iserror,
					Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		String code = "";
		// The code is the text before the last "@"; for example "ABC@08" gives "ABC", and text
		// without "@" is used whole.
		int itest = result.lastIndexOf("@");
		if (itest == -1) {
			code = result;
		} else {
			code = result.substring(0, itest);
		}
		if (AppUtils.isEmpty(code)) {
			Toast.makeText(this, R.string.patrol_decode_iserror,
					Toast.LENGTH_SHORT).show();
			return;
		}
		InspectDeviceRecord record;
		// For a scan containing "@08" whose code equals the task's location id, no device is
		// looked up; record stays null and the final check shows the wrong-task message.
		if (result.contains("@08")) {
			if (!code.equals(mTask.getLocationId())) {
				record = InspectTaskUtils.loadEquipmentRecord(
						code, this, mTask.getTaskId());
				// The scanned device must be a whole entry of the task's comma-separated device ids.
				if (record == null || !Arrays.asList(mTask.getDeviceIds().split(",")).contains(record.getDeviceId())) {
					Toast.makeText(this, R.string.not_the_safe_right_task,
							Toast.LENGTH_SHORT).show();
					return;
				}
				intent.putExtra("mDeviceId", record.getDeviceId());
			} else {
				record = null;
			}
		} else {
			record = InspectTaskUtils.loadEquipmentRecord(
					code, this, mTask.getTaskId());
			// The id must equal a whole entry: with device ids "a,b", device "a" passes but "ab"
			// does not.
			if (record == null || !Arrays.asList(mTask.getDeviceIds().split(",")).contains(record.getDeviceId())) {
				Toast.makeText(this, R.string.not_the_safe_right_task,
						Toast.LENGTH_SHORT).show();
				return;
			}
			intent.putExtra("mDeviceId", record.getDeviceId());
		}
		if (record == null) {
			Toast.makeText(this, R.string.not_the_safe_right_task,
					Toast.LENGTH_SHORT).show();
		} else {
			// Unsubmitted devices with a standard open the form and first log the scan to
			// CheckPointScanManager when a device id is present; without a standard, submitted or
			// not, the device goes to SecurityTaskActivity.
			if (AppUtils.isEmpty(record.getSubmitTime())) {
				if (InspectTaskUtils.applyStandard(record, this)) {
					if(!AppUtils.isEmpty(record.getDeviceId())) {
						CheckPointScanManager.getInstance().saveScanRecord(
								mTask.getProjectId(),
								7,
								record.getDeviceId(), record.getEquipName());
					}
					intent.putExtra("inspectObj", record);
					intent.putExtra("InspectTask", mTask);
					intent.setClass(PatrolListActivity.this,
							SafeFormActivity.class);
					startActivity(intent);
				} else {
					intent.putExtra("InspectTask", mTask);
					intent.putExtra("InspectRecord", record);
					intent.setClass(PatrolListActivity.this,
							SecurityTaskActivity.class);
					startActivity(intent);
				}
			} else {
				// Already submitted devices with a standard open the read-only detail screen,
				// matching what a list tap does for submitted rows.
				if (InspectTaskUtils.applyStandard(record, this)) {
					intent.setClass(PatrolListActivity.this,
							InspectDetailRecordActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable(
							"inspectRecord", record);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					intent.putExtra("InspectTask", mTask);
					intent.putExtra("InspectRecord", record);
					intent.setClass(PatrolListActivity.this,
							SecurityTaskActivity.class);
					startActivity(intent);
				}
			}
		}
	}

}
