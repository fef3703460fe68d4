/*
 * Lists the devices of one inspection task and lets the user record, view and submit inspections
 * for them. Each resume runs a background load: showLoading reads the task row from the provider
 * and may mark a periodic task as timed out, then queryRecords fetches each device with this
 * user's record and its inspect standard, and onRecordsLoaded fills the list on the main thread.
 * Tapping a row without a submit time checks its standard in the background and opens the record
 * form; a submitted row opens the detail screen. Submitting goes through a confirm dialog, a photo
 * capture and then the submit screen, which receives mTask and mRoadId. mTask, mRecords, mRoadId,
 * isTaskTimeOut and mPosition are shared between these steps.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.maintain.ui.NewOrderActivity;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.storehouse.ui.SysApplication;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 扫描供查看或巡检的设备列表
 */
public class InspectScanEquipListActivity extends PNBaseActivity {

	/**
	 * Request code for the record form; onActivityResult takes an updated task back under this
	 * code.
	 */
	private final int REQUEST_SUBMIT = 4884;
	private TextView mTvtitle;
	private ListView mListView;
	/**
	 * Rows shown by ListAdapter; onRecordsLoaded clears and refills it on the main thread after
	 * each load.
	 */
	private List<InspectDeviceRecord> mRecords;
	/**
	 * True until the first load finishes, so the automatic finish check in onRecordsLoaded runs
	 * once per activity instance.
	 */
	private boolean mIsFirstIn = true;
	private BaseAdapter mAdapter;
	private InspectTask mTask;
	private String mTaskId;
	private String mUserId;
	/**
	 * Optional device id from the launching intent; when non-empty it replaces the task's device
	 * list in the query.
	 */
	private String mDeviceId;
	private TextView tvRuleInfo;
	/**
	 * Road id taken from the first matching record that has one; it is never reset between loads,
	 * so the first value found is kept.
	 */
	private String mRoadId;
	/**
	 * Set by showLoading when a category 1 task is past its end date; it empties the list and
	 * makes checkAndSubmit return at once.
	 */
	private boolean isTaskTimeOut;
	/**
	 * Row whose form was opened last, sent to the form as "index" because CheckRecordTask finishes
	 * after the click returns.
	 */
	int mPosition = -1;
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inspect_scan_list_layout);
		SysApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		mDeviceId = intent.getStringExtra("mDeviceId");
		mUserId = QPIApplication.getPreference("userId", "");
		mTaskId = intent.getStringExtra("mTaskId");
		initViews();
	}

	private void initViews() {
		mTvtitle = (TextView) findViewById(R.id.tvTitle);
		mTvtitle.setText(R.string.inspect_equip_list);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);
		findViewById(R.id.submitLayout).setVisibility(View.GONE);

		tvRuleInfo = (TextView) findViewById(R.id.tvRuleInfo);

		mListView = (ListView) findViewById(R.id.listview);
		mRecords = new ArrayList<InspectDeviceRecord>();
		mAdapter = new ListAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Rows react to taps only when the task's isScan flag is non-zero.
				if (mTask.getIsScan() != 0) {
					InspectDeviceRecord record = mRecords.get(position);
					Intent intent = new Intent();
					// A row with no submit time needs a background standard check before its form
					// can open; a submitted row opens the detail screen directly.
					if (AppUtils.isEmpty(record.getSubmitTime())) {
						mPosition = position;
						new CheckRecordTask().execute(record);
					} else {
						intent.setClass(InspectScanEquipListActivity.this,
								InspectDetailRecordActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("inspectRecord", record);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}

			}
		});
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	/**
	 * 新增单据
	 * 
	 * @param v
	 */
	public void onBtnOrderClicked(View v) {
		Intent intent = new Intent(this, NewOrderActivity.class);
		intent.putExtra("taskId", mTask.getTaskId());// 任务id
		// The location id is sent with a trailing "@". Task type "1" maps to order source "1"; any
		// other type maps to "2".
		intent.putExtra("banCode", mTask.getLocationId() + "@");// 地点id
		intent.putExtra("orderFromType", "1".equals(mTask.getTaskType()) ? "1"
				: "2");
		startActivity(intent);
	}

	public void onClickFinishSubmit(View v) {
		submitTask();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume makes records saved in the form screen show up with their
		// submit time and sync state.
		refreshRecords();
	}

	/**
	 * 提交已经完成的任务
	 * 
	 */
	private void submitTask() {
		checkAndSubmit(true);
	}

	/**
	 * 检测和提交任务
	 * 
	 * @param isRemind
	 */
	private void checkAndSubmit(boolean isRemind) {
		// Manual path (isRemind true): records present but the sample rate not met gives a toast
		// and stops; no records and isScan not 1 gives a toast and stops; otherwise a confirm
		// dialog appears. The automatic path stops silently in the first case and otherwise shows
		// the dialog only if isTaskFinished agrees.
		if (isTaskTimeOut) {
			return;
		}
		boolean canSubmit = true;
		boolean isSampled = InspectTaskUtils.isTaskCompleted(mTask, this);
		if (mRecords != null && mRecords.size() > 0) {
			if (!isSampled) {
				if (isRemind) {
					Toast.makeText(this, R.string.sample_rate_not_standard,
							Toast.LENGTH_SHORT).show();
				}
				return;
			}
		} else {
			if (mTask.getIsScan() != 1) {
				if (isRemind) {
					Toast.makeText(this, R.string.inspet_noequip,
							Toast.LENGTH_SHORT).show();
				}
				canSubmit = false;
			}
		}
		// canSubmit only stops the manual path; on the automatic path a false value falls through
		// to the isTaskFinished check.
		if (isRemind && !canSubmit) {
			return;
		}
		if (!isRemind
				&& !InspectTaskUtils.isTaskFinished(
						InspectScanEquipListActivity.this, mTask, mRecords)) {
			return;
		}
		// The manual path asks whether to submit; the automatic path tells the user that
		// everything is done.
		String message = isRemind ? getString(R.string.inspect_submit_all_task_remind)
				: getString(R.string.inspect_submit_all_task_finish_remind);
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirming starts a photo capture under request code 274; its
								// result leads on to the submit screen in onActivityResult.
								openInspectCamera();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		// Avoids showing the dialog on an activity that is already closing, since the automatic
		// path can run late after a background load.
		if (!InspectScanEquipListActivity.this.isFinishing()) {
			dialog.show();
		}
	}

	private void openInspectCamera() {
		Intent intent = new Intent();
		intent.setClass(InspectScanEquipListActivity.this,
				QPICameraActivity.class);
		intent.putExtra("IS_VIDEO", false);
		startActivityForResult(intent, 274);
	}

	/**
	 * 刷新巡查报告单
	 */
	private void refreshRecords() {
		mProgressDialog = AppUtils.showProgressDialogById(this, -1,
				R.string.please_wait_for_a_sec, true, false, mProgressDialog);
		new LoadRecordsTask().execute();
	}

	/**
	 * Despite its name, builds a fresh InspectTask from the task row on the background thread of
	 * LoadRecordsTask. isTaskTimeOut is reset first so each load decides the timeout again. If no
	 * row matches, mTask stays an empty InspectTask.
	 */
	public void showLoading() {
		isTaskTimeOut = false;
		mTask = new InspectTask();
		Cursor cursor = null;
		String sel = "taskId =" + quote(mTaskId) + " ";
		cursor = getContentResolver().query(
				QPIPhoneProvider.INSPECT_TASK_URI, null, sel, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int taskCategory = cursor.getInt(cursor
					.getColumnIndex("taskCategory"));
			String fullEndDate = cursor.getString(cursor
					.getColumnIndex("fullEndDate"));
			mTask.setFullEndDate(fullEndDate);
			mTask.setTaskCategory(taskCategory);
			String taskId = cursor.getString(cursor
					.getColumnIndex("taskId"));
			mTask.setTaskId(taskId);
			String taskState = cursor.getString(cursor
					.getColumnIndex("taskState"));
			mTask.setTaskState(taskState);
			String standardLeveId = cursor.getString(cursor
					.getColumnIndex("standardLeveId"));
			mTask.setStandardLeveId(standardLeveId);
			mTask.setUserName(QPIApplication.getPreference("userName", ""));
			String startTime = cursor.getString(cursor
					.getColumnIndex("startTime"));
			mTask.setStartTime(startTime);
			String endTime = cursor.getString(cursor
					.getColumnIndex("endTime"));
			mTask.setEndTime(endTime);
			String intervalType = cursor.getString(cursor
					.getColumnIndex("intervalType"));
			mTask.setIntervalType(intervalType);
			String intervalNum = cursor.getString(cursor
					.getColumnIndex("intervalNum"));
			mTask.setIntervalNum(intervalNum);
			String currId = cursor.getString(cursor
					.getColumnIndex("currId"));
			mTask.setCurrId(currId);
			String currName = cursor.getString(cursor
					.getColumnIndex("currName"));
			mTask.setCurrName(currName);
			int taskSource = cursor.getInt(cursor
					.getColumnIndex("task_source"));
			mTask.setTaskSource(taskSource);
			String projectId = cursor.getString(cursor
					.getColumnIndex("projectId"));
			mTask.setProjectId(projectId);
			String deviceIds = cursor.getString(cursor
					.getColumnIndex("deviceId"));
			mTask.setDeviceIds(deviceIds);
			String userId = cursor.getString(cursor
					.getColumnIndex("userId"));
			mTask.setUserId(userId);
			mTask.setUserName(QPIApplication.getPreference("userName", ""));
			String projectName = cursor.getString(cursor
					.getColumnIndex("projectName"));
			mTask.setProjectName(projectName);
			String locationId = cursor.getString(cursor
					.getColumnIndex("locationId"));
			mTask.setLocationId(locationId);
			String locationName = cursor.getString(cursor
					.getColumnIndex("locationName"));
			mTask.setLocationName(locationName);
			String taskType = cursor.getString(cursor
					.getColumnIndex("taskType"));
			mTask.setTaskType(taskType);
			String finalTime = cursor.getString(cursor
					.getColumnIndex("handleTime"));
			mTask.setFinalTime(finalTime);
			String nextTime = cursor.getString(cursor
					.getColumnIndex("nextTime"));
			mTask.setNextDealTime(nextTime);
			int standardSampleRate = cursor.getInt(cursor
					.getColumnIndex("sampleRate"));
			mTask.setStandardSampleRate(standardSampleRate);
			String ruleName = cursor.getString(cursor
					.getColumnIndex("ruleName"));
			mTask.setRuleName(ruleName);
			int isScan = cursor.getInt(cursor
					.getColumnIndex("isScan"));
			mTask.setIsScan(isScan);
			String ruleId = cursor.getString(cursor
					.getColumnIndex("deviceRuleId"));
			mTask.setRuleId(ruleId);
			String systemId = cursor.getString(cursor
					.getColumnIndex("deviceSystemId"));
			mTask.setSystemId(systemId);
			String fullStartDate = cursor.getString(cursor
					.getColumnIndex("fullStartDate"));
			mTask.setFullStartDate(fullStartDate);
			String helpUserInfo = cursor.getString(cursor
					.getColumnIndex("helpUserInfo"));
			mTask.setHelpUserInfo(helpUserInfo);
			String ruleInfo = cursor.getString(cursor.getColumnIndex("ruleInfo"));
			mTask.setRuleInfo(ruleInfo);
			// Only category 1 tasks can time out. The state is set to "2" only on rows of this
			// user and task whose cycle is not '0', and the flag stops the record query.
			if (taskCategory == 1 && isTimeOut(fullEndDate)) {
				ContentValues values = new ContentValues();
				values.put("taskState", "2");
				sel = "userId =" + quote(mUserId) + " "
						+ " AND " + "taskId ="
						+ quote(mTaskId) + " AND " + "cycle"
						+ "<>'0'";
				getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI,
						values, sel, null);
				isTaskTimeOut = true;
			}
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * String.valueOf turns null into the text null, so a null id becomes the quoted string 'null',
	 * not SQL NULL. sqlEscapeString wraps the value in single quotes and doubles inner quotes, so
	 * it'x becomes 'it''x'.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Turns comma-separated ids into a quoted SQL list. Each item is trimmed, loses one pair of
	 * outer single quotes and is skipped if blank, so "a, 'b',,c" becomes 'a','b','c'. Input that
	 * AppUtils.isEmpty accepts is returned as text without quoting.
	 */
	private static String toInList(String ids) {
		if (AppUtils.isEmpty(ids)) {
			return String.valueOf(ids);
		}
		StringBuilder sb = new StringBuilder();
		for (String part : ids.split(",")) {
			String id = part.trim();
			if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
				id = id.substring(1, id.length() - 1);
			}
			if (id.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(quote(id));
		}
		return sb.toString();
	}

	/**
	 * Compares the stored time with the current time as text in yyyy-MM-dd HH:mm:ss form, which
	 * follows time order only when the stored value uses the same zero-padded pattern. On the same
	 * day "09:59:59" sorts before "10:00:00", so that task counts as timed out; an equal string
	 * does not.
	 */
	private boolean isTimeOut(String timeOut) {
		boolean isTimeOut = false;
		if (!AppUtils.isEmpty(timeOut)) {
			String time = AppUtils.formatMillis(System.currentTimeMillis(),
					"yyyy-MM-dd HH:mm:ss");
			if (!AppUtils.isEmpty(time)) {
				if (timeOut.compareTo(time) < 0) {
					isTimeOut = true;
				} else {
					isTimeOut = false;
				}
			}
		}
		return isTimeOut;
	}

	/**
	 * Walks the cursor from its first row and closes it when done, so the caller must not use it
	 * afterwards. applyStandard runs on each record before the state and submit fields are set,
	 * and its return value is ignored here.
	 */
	private void fillRecords(Cursor recordsCursor) {
		if (recordsCursor != null) {
			recordsCursor.moveToFirst();
			while (!recordsCursor.isAfterLast()) {
				InspectDeviceRecord record = new InspectDeviceRecord();
				record.setTaskId(mTaskId);
				String name = recordsCursor.getString(recordsCursor
						.getColumnIndex("deviceName"));
				record.setEquipName(name);
				String deviceId = recordsCursor
						.getString(recordsCursor
								.getColumnIndex("deviceId"));
				record.setDeviceId(deviceId);
				String deviceNumber = recordsCursor
						.getString(recordsCursor
								.getColumnIndex("deviceNumber"));
				record.setDeviceNumber(deviceNumber);
				String deviceCode = recordsCursor
						.getString(recordsCursor
								.getColumnIndex("deviceCode"));
				record.setDeviceCode(deviceCode);
				String equipLocation = recordsCursor
						.getString(recordsCursor
								.getColumnIndex("buildingLocations"));
				record.setBuildLocation(equipLocation);

				InspectTaskUtils.applyStandard(record, this);

				String deviceStateId = recordsCursor.getString(recordsCursor
						.getColumnIndex("deviceStateId"));
				record.setDeviceStateId(deviceStateId);
				String deviceStateName = recordsCursor
						.getString(recordsCursor
								.getColumnIndex("deviceStateName"));
				record.setDeviceStateName(deviceStateName);
				String recordTaskId = recordsCursor.getString(recordsCursor
						.getColumnIndex("taskId"));
				String recordId = recordsCursor.getString(recordsCursor
						.getColumnIndex("recordId"));
				String submitTime = recordsCursor.getString(recordsCursor
						.getColumnIndex("submitTime"));
				record.setSubmitTime(submitTime);
				record.setRecordId(recordId);
				String extendedResult = recordsCursor
						.getString(recordsCursor
								.getColumnIndex("extendedResult"));
				record.setExtendResult(extendedResult);
				String roadId = recordsCursor.getString(recordsCursor
						.getColumnIndex("roadId"));
				// The road id is taken once: only while mRoadId is still empty, and only from a
				// row whose record task id equals mTaskId.
				if (AppUtils.isEmpty(mRoadId) && !AppUtils.isEmpty(roadId)
						&& !AppUtils.isEmpty(mTaskId)
						&& recordTaskId.equals(mTaskId)) {
					mRoadId = roadId;
				}
				int isSync = recordsCursor
						.getInt(recordsCursor
								.getColumnIndex("isSyncStatus"));
				record.setIsSync(isSync);
				try {
					String standardLeveId = recordsCursor
							.getString(recordsCursor
									.getColumnIndex("standardLeveId"));
					// Rows without a standard level id, or whose read throws, are printed and left
					// out of the list.
					if (standardLeveId != null) {
						mRecords.add(record);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				recordsCursor.moveToNext();
			}
			recordsCursor.close();
		}
	}

	/**
	 * Times from today show as HH:mm and others as MM-dd HH:mm. A time at 14:05 today gives
	 * "14:05"; the same clock time yesterday gives its month and day before "14:05". Empty or
	 * unparsable input gives "".
	 */
	public String formatTime(String time) {
		String formatTime = "";
		if (AppUtils.isEmpty(time)) {
			return formatTime;
		}
		// 当天零点
		Calendar curCalendar1 = Calendar.getInstance();
		curCalendar1.set(Calendar.HOUR_OF_DAY, 0);
		curCalendar1.set(Calendar.SECOND, 0);
		curCalendar1.set(Calendar.MINUTE, 0);
		curCalendar1.set(Calendar.MILLISECOND, 0);
		// 当天结束时间
		Calendar curCalendar2 = Calendar.getInstance();
		// Hour 24 rolls over to midnight of the next day because Calendar is lenient by default.
		// Both bounds are strict, so a time of exactly 00:00:00 today takes the MM-dd form.
		curCalendar2.set(Calendar.HOUR_OF_DAY, 24);
		curCalendar2.set(Calendar.SECOND, 0);
		curCalendar2.set(Calendar.MINUTE, 0);
		curCalendar2.set(Calendar.MILLISECOND, 0);

		SimpleDateFormat fullDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dTDF = new SimpleDateFormat("HH:mm");
		SimpleDateFormat allTDF = new SimpleDateFormat("MM-dd HH:mm");

		try {
			// 是否是当天
			Date curdate = fullDf.parse(time);
			if (curdate.getTime() > curCalendar1.getTimeInMillis()
					&& curdate.getTime() < curCalendar2.getTimeInMillis()) {
				formatTime = dTDF.format(curdate);
			} else {
				formatTime = allTDF.format(curdate);
			}
		} catch (ParseException e) {
			// unparseable times are shown as empty
		}
		return formatTime;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// The returned intent itself is retargeted to the submit screen and carries the task
			// and road id; this screen only starts request 274.
			if (274 == requestCode
					|| 275 == requestCode
					|| 277 == requestCode) {
				if (data != null) {
					data.setClass(InspectScanEquipListActivity.this,
							InspectFinishedSubmitActivity.class);
					data.putExtra("formEntity", mTask);
					data.putExtra("roadid", mRoadId);
					startActivity(data);
				}
			} else if (REQUEST_SUBMIT == requestCode) {
				if (data != null) {
					InspectTask entity = (InspectTask) data
							.getSerializableExtra("InspectTask");
					if (entity != null) {
						mTask = entity;
					}
				}
			}
		}

	}

	/**
	 * Holds the row views stored in the item view's tag, so recycled rows skip the findViewById
	 * calls.
	 */
	private final class ViewHolder {
		TextView deviceName;
		TextView dealTime;
		TextView deviceNumber;
		TextView equipAddress;
		TextView mTvDevcieState;
		TextView mTvSync;
	}

	protected class ListAdapter extends BaseAdapter {
		private LayoutInflater flater;

		ListAdapter(Context context) {
			flater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mRecords == null ? 0 : mRecords.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the record; code here reads mRecords directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = flater.inflate(R.layout.inspect_equip_list_item,
						null);
				holder.deviceName = (TextView) convertView
						.findViewById(R.id.equip_name);
				holder.dealTime = (TextView) convertView
						.findViewById(R.id.finally_time);
				holder.deviceNumber = (TextView) convertView
						.findViewById(R.id.equip_number);
				holder.equipAddress = (TextView) convertView
						.findViewById(R.id.equip_address);
				holder.mTvDevcieState = (TextView) convertView
						.findViewById(R.id.tvState);
				holder.mTvSync = (TextView) convertView
						.findViewById(R.id.tvSync);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			InspectDeviceRecord devicRec = mRecords.get(position);
			holder.deviceName.setText(devicRec.getEquipName());
			String submitTime = devicRec.getSubmitTime();
			holder.dealTime.setText(formatTime(submitTime));
			holder.deviceNumber.setText(devicRec.getDeviceCode());
			holder.equipAddress.setText(devicRec.getBuildLocation());
			// The state and sync labels are written only when isScan is non-zero. A submitted row
			// shows synced in blue when isSync is 1 and not synced in gray for any other value; an
			// unsubmitted row gets an empty sync label.
			if (mTask.getIsScan() != 0) {
				holder.mTvDevcieState.setText(devicRec.getDeviceStateName());
				if (!AppUtils.isEmpty(submitTime)) {
					if (1 == devicRec.getIsSync()) {
						holder.mTvSync.setText("已同步");
						holder.mTvSync.setTextColor(getResources().getColor(
								R.color.inspect_blue));
					} else {
						holder.mTvSync.setText("未同步");
						holder.mTvSync.setTextColor(getResources().getColor(
								R.color.darker_gray));
					}
				} else {
					holder.mTvSync.setText("");
				}
			}
			return convertView;
		}
	}

	/**
	 * Runs the task and record queries off the main thread and updates the list in onPostExecute.
	 */
	protected class LoadRecordsTask extends
			AsyncTask<Void, InspectDeviceRecord, Cursor> {

		@Override
		protected Cursor doInBackground(Void... args) {
			return queryRecords(args);
		}

		@Override
		protected void onPostExecute(Cursor recordsCursor) {
			onRecordsLoaded(recordsCursor);
		}

		protected Cursor queryRecords(Void... args) {
			showLoading();
			Cursor recordsCursor = null;
			// A timed-out task gets a null cursor, so fillRecords adds nothing and the list ends
			// up empty.
			if (!isTaskTimeOut) {
				String ids = mTask.getDeviceIds();
				// 不为空并且最后一个是“，”则去除最后一个“，”
				if (!AppUtils.isEmpty(mDeviceId)) {
					ids = mDeviceId;
				} else if (!AppUtils.isEmpty(ids)
						&& (ids.length() - 1 == ids.lastIndexOf(","))) {
					ids = ids.substring(0, ids.lastIndexOf(","));
				}
				// The selection closes a parenthesis it did not open and appends a group by on
				// info.deviceId. It therefore depends on how the provider behind
				// INSPECT_INFOR_RECORD_URI places the selection in its query.
				String sel = "info.userId =" + quote(mUserId)
						+ " " + " AND " + "info.deviceId in(" + toInList(ids)
						+ ")" + " ) group by (" + "info.deviceId";
				String[] projection = new String[] {
						"info.*",
						"record.taskId",
						"record.submitTime",
						"record.recordId",
						"record.extendedResult",
						"record.deviceStateId",
						"record.deviceStateName",
						"record.isSyncStatus",
						"record.roadId",
						"standard.standardDetail",
						"standard.extendedCol",
						"standard.standardId",
						"standard.standardLeveId" };
				// The join text is passed as the only selection argument. The left join keeps
				// devices without records of this task and user, with null record columns; for
				// task types other than "1" only records submitted at or after the task end time
				// join. The inner join keeps only devices whose eLevelId has a standard at the
				// task's standard level.
				StringBuilder sqlSB = new StringBuilder();
				sqlSB.append("equipment_infor").append(" info LEFT JOIN ")
						.append("equipment_record record ")
						.append(" ON (info.deviceId = record.deviceId")
						.append(" AND record.taskId = " + quote(mTaskId) + " ")
						.append(" AND record.userId = " + quote(mUserId) + " ")
						.append("1".equals(mTask.getTaskType()) ? ""
								: (" AND record.submitTime >= "
										+ quote(mTask.getEndTime()) + " ")).append(") ")
						.append(" INNER JOIN ").append("inspect_standard standard ")
						.append(" ON (info.eLevelId = standard.eLevelId")
						.append(" AND standard.standardLeveId = ")
						.append(quote(mTask.getStandardLeveId()) + " ").append(") ");
				NoticeLogger.info("sqlSB.toString():" + sqlSB.toString());
				NoticeLogger.info("selection:" + sel);
				recordsCursor = getContentResolver().query(
						QPIPhoneProvider.INSPECT_INFOR_RECORD_URI, projection,
						sel, new String[] { sqlSB.toString() },
						"record.submitTime asc ");
			}
			return recordsCursor;
		}

		/**
		 * Runs on the main thread. The submit bar shows only when isScan is 1. The automatic
		 * finish check runs only after the first load that was not timed out. Empty rule info
		 * leaves the earlier text in place.
		 */
		protected void onRecordsLoaded(Cursor recordsCursor) {
			super.onPostExecute(recordsCursor);
			if (mTask.getIsScan() == 1) {
				findViewById(R.id.submitLayout).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.submitLayout).setVisibility(View.GONE);
			}
			mRecords.clear();
			fillRecords(recordsCursor);
			mAdapter.notifyDataSetChanged();
			if (mIsFirstIn && !isTaskTimeOut) {
				checkAndSubmit(false);
			}
			mIsFirstIn = false;

			if(!AppUtils.isEmpty(mTask.getRuleInfo())){
				tvRuleInfo.setText(mTask.getRuleInfo());
			}

			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Runs applyStandard on the tapped record in the background. True opens the record form under
	 * REQUEST_SUBMIT; false shows a toast that the device has no standard.
	 */
	protected class CheckRecordTask extends
			AsyncTask<InspectDeviceRecord, InspectDeviceRecord, Boolean> {

		@Override
		protected Boolean doInBackground(InspectDeviceRecord... args) {
			return checkRecord(args);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			onCheckFinished(success);
		}

		protected Boolean checkRecord(InspectDeviceRecord... args) {
			Boolean success = null;
			success = InspectTaskUtils.applyStandard(args[0],
					InspectScanEquipListActivity.this);
			return success;
		}

		protected void onCheckFinished(Boolean success) {
			super.onPostExecute(success);
			if (success) {
				Intent intent = new Intent();
				intent.putExtra("ishome", false);
				intent.putExtra("index", mPosition);
				intent.putExtra("roadid", mRoadId);
				intent.putExtra("InspectTask", mTask);
				intent.putExtra("mTaskId", mTaskId);
				intent.putExtra("mDeviceId", mDeviceId);
				intent.setClass(InspectScanEquipListActivity.this,
						InspectFormRecordActivity.class);
				startActivityForResult(intent, REQUEST_SUBMIT);
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
			} else {
				Toast.makeText(
						InspectScanEquipListActivity.this,
						InspectScanEquipListActivity.this
								.getString(R.string.equip_no_standard),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
