/*
 * Lists equipment inspection tasks that already have a submitted record, selected by the
 * "dealParam" extra, and lets the user filter them, rescan or open one task's records. onCreate
 * reads the parameter. Unless it holds "@", queryDeviceInfo resolves it on the main thread into
 * deviceGrade and device ids. Each onResume runs TaskListQueryTask, which picks one of several
 * provider queries from the "@" markers or the grade, joins every task to its latest
 * equipment_record row, and fills the shared list through fillTaskList. For grade 2 it then chains
 * SubDeviceTaskQueryTask to append more rows. The filter screen's result sets deviceFlag, which
 * every query adds as a parentDeviceName condition. onMessage turns sync-thread codes into
 * dialogs, toasts or a return to login, and suppresses most UI when the IS_PULLREFRESH_EQUIP_TASK
 * preference is true.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.equipment.sync.EquipmentSyncTask2;
import com.talvifen.thread.ThreadPools;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.model.PatrolTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;

import java.util.ArrayList;
import java.util.List;

public class EquipmentDealedTaskActivity extends BaseFlingActivity implements View.OnClickListener, AdapterView.OnItemClickListener, MessageRunnable.MessageListener2 {
	private ListView listview = null;
	private TextView tvtitle = null;
	private BaseAdapter adapter = null;
	/**
	 * Rows shown by the adapter. It stays null until the first applyTaskList, and getCount reports
	 * 0 until then; both query tasks write into this same list.
	 */
	private List<PatrolTask> list = null;
	private String param = null;
	private String deviceName = null;
	private String ruleId = null;
	/**
	 * 0 means unresolved, so queryTasks returns no cursor for a non-"@" param. 1, 2 and 3 are set
	 * by queryDeviceInfo from the number of dash parts.
	 */
	private int deviceGrade = 0;
	private String equipId = null;
	private String secDeviceId = null;
	private String secDeviceName = null;
	private String pointId = null;
	private TextView finishSubmit = null;
	private TextView syncData = null;
	/**
	 * Holds the IS_PULLREFRESH_EQUIP_TASK flag that onMessage reads on every message to decide
	 * whether to touch the dialogs.
	 */
	SharedPreferences spf = QPIApplication.sharedPreferences;
	private Handler mChildHandler = null;
	/**
	 * Created or reused by the codes that call showProgressDialogById. The codes that only call
	 * setMessage or dismiss on it without a null check expect one of those codes to have arrived
	 * first.
	 */
	private ProgressDialog mProgressDialog = null;
	private AlertDialog mAttachmentDialog = null;
    private TextView mAttachmentMessage = null;
    private TextView mAttachmentProcess = null;
    private TextView mAttachmentPercentage = null;
    private ProgressBar mAttachmentProcessBar = null;
	/**
	 * Request code for the filter screen, matched in onActivityResult.
	 */
	private static final int SXREQUESTCODE = 0x3EB;
	/**
	 * Distinct, non-empty parent device names gathered by fillTaskList and handed to the filter
	 * screen. Nothing here clears it, so names from earlier loads stay in it.
	 */
	private ArrayList<String> equipNameList = null;
	private String taskFlag = null;
	/**
	 * A value equal to the device_type string means "no device filter"; each query checks for that
	 * before adding a parentDeviceName condition.
	 */
	private String deviceFlag = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: param must be read before queryDeviceInfo, and initViews must run
		// before tvtitle is used two lines later.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equipment_detail_layout);
		// The extra must be present, because contains() is called on it at once.
		param = (String) getIntent().getSerializableExtra("dealParam");
		// An "@" key skips the device lookup and leaves deviceGrade at 0, so queryTasks takes its
		// "@" branches instead.
		if(!param.contains("@"))
		queryDeviceInfo(param);
		initViews();
		// Replaces the filter text that initViews just set on the same view.
		tvtitle.setText(R.string.dealed_task_text);
		// The adapter reads the outer list on every call, so it can be attached now while the list
		// is still null.
		adapter = new DealedTaskAdapter(this);
		listview.setAdapter(adapter);
		listview.setDivider(getResources().getDrawable(R.color.darker_gray));
		listview.setDividerHeight(1);
		listview.setOnItemClickListener(this);
	}
	
	private void initViews() {
		tvtitle = (TextView) findViewById(R.id.tvTitle);
		if (tvtitle != null) {
			tvtitle.setText(R.string.filter);
			tvtitle.setOnClickListener(this);
		}
		((ImageView) findViewById(R.id.titleImage)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btnRight)).setBackgroundResource(R.drawable.equip_scan);
		finishSubmit = (TextView) findViewById(R.id.finish_submit);
		finishSubmit.setVisibility(View.GONE);
		syncData = (TextView) findViewById(R.id.update_data);
		syncData.setVisibility(View.GONE);
		listview = (ListView) findViewById(R.id.listview);
		// Must exist before the first load, because fillTaskList adds to it unconditionally.
		equipNameList = new ArrayList<String>();

        // Starting filter values that are passed to the filter screen. The device_type string here
        // means no device filter is applied.
        taskFlag = getString(R.string.equip_dealed_task);
        deviceFlag = getString(R.string.device_type);
	}

	private void loadTasks() {
		// The query runs on a background thread. Its result is applied in onPostExecute on the UI
		// thread, where the list and adapter are changed.
		new TaskListQueryTask().execute();
	}
	
	public void onBtnBackClicked(View view) {
		// Asks for confirmation before finishing; the cancel button only closes the dialog.
		new AlertDialog.Builder(this).setMessage(getString(R.string.equip_list_exit_remind)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}
	
	public void onBtnRightClicked(View view) {
		Intent intent = new Intent(this, CaptureActivity.class);
		// 0x199 is matched in onActivityResult, which reads "barcoderesult" from the returned
		// extras.
		startActivityForResult(intent, 0x199);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the screen comes back to the front, for example after the record
		// screen or the filter screen, so that a new deviceFlag takes effect.
		loadTasks();
	}
	
    /**
     * Appends rows and never clears them. applyTaskList clears first, so the sub-device pass can
     * add to the first pass. A null cursor adds nothing. The cursor must supply taskId,
     * deviceName, deviceNumber, submitTime, deviceLocation, isSyncStatus and parentDeviceName,
     * which the queries get from et.* plus their aliases.
     */
    private void fillTaskList(Cursor cursor) {
		if (cursor != null) {
			// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
			// runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				PatrolTask item = new PatrolTask();
				item.setTaskId(cursor.getString(cursor.getColumnIndex("taskId")));
				item.setEquipName(cursor.getString(cursor.getColumnIndex("deviceName")));
				item.setDeviceNumber(cursor.getString(cursor.getColumnIndex("deviceNumber")));
				item.setFinalTime(cursor.getString(cursor.getColumnIndex("submitTime")));
				item.setBuildLocation(cursor.getString(cursor.getColumnIndex("deviceLocation")));
				item.setPatrolStatus(cursor.getString(cursor.getColumnIndex("isSyncStatus")));
				String name = cursor.getString(cursor.getColumnIndex("parentDeviceName"));
				item.setParentDeviceName(name);
				if(!AppUtils.isEmpty(name)){
					// Keeps the filter list duplicate-free. Example: two rows with parent "Pump"
					// add "Pump" once.
					if(!equipNameList.contains(name)){
						equipNameList.add(name);
					}
				}
				list.add(item);
				cursor.moveToNext();
			}
			// The cursor is closed here, after reading, so the query tasks must not use it again.
			cursor.close();
		}
	}
	
    /**
     * Caches one row's views in the row's tag so recycled rows skip findViewById.
     */
    private final class TaskItemViewHolder {
		TextView deviceName, dealTime, deviceLocation,nextTime,syncStatus,equipAddress;
	}

	protected class DealedTaskAdapter extends BaseAdapter {
		private LayoutInflater flater = null;

		DealedTaskAdapter(Context context) {
			flater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position, not the task; onItemClick reads the list directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			TaskItemViewHolder holder = null;
			// A new row is inflated only when there is nothing to recycle. Otherwise the holder
			// stored in the tag is reused.
			if (view == null) {
				holder = new TaskItemViewHolder();
				view = flater.inflate(R.layout.equipment_detail_element_layout, null);
				holder.deviceName = (TextView) view.findViewById(R.id.equip_name);
				holder.dealTime = (TextView) view.findViewById(R.id.finally_time);
				holder.deviceLocation = (TextView) view.findViewById(R.id.equip_location);
				holder.nextTime = (TextView) view.findViewById(R.id.next_time);
				// Hidden only when the row is created. Recycled rows keep it hidden because
				// nothing here shows it again.
				holder.nextTime.setVisibility(View.GONE);
				holder.syncStatus = (TextView) view.findViewById(R.id.sync_status);
				holder.equipAddress = (TextView) view.findViewById(R.id.equip_address);
				view.setTag(holder);
			} else {
				holder = (TaskItemViewHolder) view.getTag();
			}
			PatrolTask record = list.get(position);
			// Shown as parent name, a dash, then the equipment name. Example: "Pump" and "Valve 2"
			// give "Pump-Valve 2".
			holder.deviceName.setText(record.getParentDeviceName() + "-" + record.getEquipName());
			String dealTime = record.getFinalTime();
			// An empty time is set to "" explicitly, so a recycled row does not keep the previous
			// row's time.
			if(!AppUtils.isEmpty(dealTime)){
				holder.dealTime.setText(EquipmentInspectActivity.formatNextTime(dealTime));
			}else{
				holder.dealTime.setText("");
			}
			holder.deviceLocation.setText(record.getDeviceNumber());
			holder.equipAddress.setText(record.getBuildLocation());
			// "0" 表示未同步
			if("0".equals(record.getPatrolStatus())){
				// Both branches set visibility, because a recycled row may come from a task with
				// the other status.
				holder.syncStatus.setVisibility(View.VISIBLE);
				record.getTaskId();
				// A new listener is attached on each bind. Tapping it only writes false for the
				// pull-refresh flag, which makes later onMessage calls drive the dialogs again.
				holder.syncStatus.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = spf.edit();
						editor.putBoolean(AppConstants.IS_PULLREFRESH_EQUIP_TASK, false);
						editor.commit();
					}
				});
			}else{
				holder.syncStatus.setVisibility(View.GONE);
			}
			return view;
		}
	}

	@Override
	public void onMessage(int what, String toastStr, Object obj) {
		// Read on every message. When it is true, most codes change no dialogs, but the login and
		// authorize codes still navigate away and 33 still shows its toast.
		boolean whetherRefresh = spf.getBoolean(AppConstants.IS_PULLREFRESH_EQUIP_TASK, false);
		// Messages that arrive while the activity is finishing are dropped, so no dialog is shown
		// on a closing window.
		if(!isFinishing()){
			// what 为同步线程发送的消息码
			switch (what) {
			case 31:
				if (!whetherRefresh) {
					// Closes both the progress dialog and any open attachment dialog, then reports
					// syc_failed.
					mProgressDialog.dismiss();
					if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
						mAttachmentDialog.dismiss();
					}
					Toast.makeText(this, R.string.syc_failed, Toast.LENGTH_LONG).show();
				}
				break;
			case 83:
				if (!whetherRefresh) {
					// Codes 83, 82, 96, 32, 57, 85, 48 and 61 only change the message of the
					// progress dialog that is already open.
					mProgressDialog.setMessage(AppUtils.getResString(this, R.string.task_detaile_down_remind));
				}
				break;
			case 82:
				if (!whetherRefresh) {
					mProgressDialog.setMessage(AppUtils.getResString(this, R.string.task_down_remind));
				}
				break;
			case 96:
				if (!whetherRefresh) {
					mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_addr_rule_text));
				}
				break;
			case 52:
				if (!whetherRefresh) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					// Closes the dialog if it is showing, reloads the list so that new sync states
					// appear, and then shows the success dialog.
					loadTasks();
					AppUtils.showSyncSuccessDialog(this);
				}
				break;
			case 75:
				if (!whetherRefresh) {
					mProgressDialog.dismiss();
					AppUtils.showTimeErrorDialog(this);
				}
				break;
			case 70:
				if (!whetherRefresh) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
				}
				break;
			// Codes 404, 68, 53 and 69 each show their own toast, open the login screen, set
			// result 405 for the caller and finish, whatever the refresh flag is.
			case 404:
				if (!whetherRefresh) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
				startActivity(new Intent(this, QPILoginActivity.class));
				this.setResult(405);
				this.finish();
				break;
			case 68:
				if (!whetherRefresh) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
				startActivity(new Intent(this, QPILoginActivity.class));
				this.setResult(405);
				this.finish();
				break;
			case 53:
				if (!whetherRefresh) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
				Intent intent = new Intent(this, QPILoginActivity.class);
				startActivity(intent);
				this.setResult(405);
				this.finish();
				break;
			case 54:
				if (!whetherRefresh) {
					// Codes 54, 67, 98, 99, 107 and 81 pass the current dialog to
					// showProgressDialogById and store the dialog it returns, so later setMessage
					// calls have a target.
					mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.login_in_progress, true, false, mProgressDialog);
				}
				break;
			case 67:
				if (!whetherRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.begin_authorize, true, false, mProgressDialog);
				}
				break;
			case 32:
				if (!whetherRefresh) {
					mProgressDialog.setMessage(AppUtils.getResString(this, R.string.please_wait_for_a_sec));
				}
				break;
			case 98:
				if (!whetherRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.load_authorized_building, true, false, mProgressDialog);
				}
				break;
			case 99:
				if (!whetherRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.load_authorized_location, true, false, mProgressDialog);
				}
				break;
			case 57:
				if (!whetherRefresh) {
					mProgressDialog.setMessage(AppUtils.getResString(this, R.string.upload_attachment));
				}
				break;
			case 38:
				// obj is expected to be the file name as a String; null becomes "". A dialog that
				// is already showing is reset to 0 for the new file instead of a second one being
				// built.
				if (!whetherRefresh) {
					String fileName = obj != null ? (String) obj : "";
					mProgressDialog.setMessage(AppUtils.getResString(this, R.string.upload_attachment));
					if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
						mAttachmentMessage.setText(fileName);
						mAttachmentProcess.setText("0");
						mAttachmentPercentage.setText("0%");
						mAttachmentProcessBar.setProgress(0);
					} else {
						// The first attachment is handled by inflating the progress layout and
						// keeping its views in fields, so codes 49 and 38 can update them later.
						View process = View.inflate(this, R.layout.processdialog, null);
						mAttachmentMessage = (TextView) process.findViewById(R.id.message);
						mAttachmentProcess = (TextView) process.findViewById(R.id.process);
						mAttachmentPercentage = (TextView) process.findViewById(R.id.percentage);
						mAttachmentProcessBar = (ProgressBar) process.findViewById(R.id.progress_horizontal);
						mAttachmentMessage.setText(fileName);
						mAttachmentProcess.setText("0");
						mAttachmentPercentage.setText("0%");
						mAttachmentProcessBar.setProgress(0);
						mAttachmentDialog = new AlertDialog.Builder(this).setView(process).setTitle(R.string.upload_attachment).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								// Pressing exit closes the dialog and, when mChildHandler is set,
								// sends it 39.
								if (mChildHandler != null) mChildHandler.sendEmptyMessage(39);
							}
						}).create();

						// Not cancelable, so the dialog closes only through the exit button or
						// through codes 56 and 31.
						mAttachmentDialog.setCancelable(false);
						mAttachmentDialog.show();
					}
				}
				break;
			case 56:
				if (!whetherRefresh && mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
					mAttachmentDialog.dismiss();
				}
				break;
			case 49:
				// toastStr carries the percentage as text. Example: "45" shows "45", "45%" and
				// sets the bar to 45. Text that is not an integer makes parseInt throw.
				if (!whetherRefresh && mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
					mAttachmentProcess.setText("" + toastStr);
					mAttachmentPercentage.setText(toastStr + "%");
					mAttachmentProcessBar.setProgress(Integer.parseInt(toastStr));
				}
				break;
			case 33:
				// Runs regardless of the refresh flag: a short toast followed by the wifi check.
				Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
				AppUtils.checkWifiOrPrompt(this);
				break;
			case 63:
				// The authorize screen is opened before the dialog is closed and the activity
				// finishes with result 405.
				startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
				if (!whetherRefresh && mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				this.setResult(405);
				this.finish();
				break;
			case 69:
				if (!whetherRefresh) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
				startActivity(new Intent(this, QPILoginActivity.class));
				this.setResult(405);
				this.finish();
				break;
			case 107:
				if (!whetherRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.download_equip_state_text, true, false, mProgressDialog);
				}
				break;
			case 85:
				if (!whetherRefresh) {

					mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_equip_remind));
				}
				break;
			case 48:
				if (!whetherRefresh) {
					mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_data_in_progress));
				}
				break;
			case 61:
				if (!whetherRefresh) {
					mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_mission_attachment));
				}
				break;
			case 81:
				if (!whetherRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.task_sync_remind, true, false, mProgressDialog);
				}
				break;
			default:
				break;
			}
		}
	}
	
	
	/**
	 * 根据扫描得到的设备编号查询设备信息，并确定设备级别
	 * 
	 * @param param
	 *            设备编号
	 */
	private void queryDeviceInfo(String param) {
		// Runs on the main thread, called from onCreate. It sets deviceGrade, deviceName, equipId
		// and, for grade 2, secDeviceId and secDeviceName for queryTasks to use.
		ContentResolver resolver = getContentResolver();
		// The number of dash parts picks the grade. Example: "A-B-C" gives grade 1, "A-B/C" gives
		// grade 3 (the second part has "/"), "A-B" and "A-B-C-D" give grade 2, and "AB" has one
		// part and is rejected.
		String[] paramArray = param.split("-");
		Cursor cursor = null;
		if(paramArray.length > 1){
			if(paramArray.length == 3){
				String columns[] ={"deviceId","deviceName"};
				String whereClause = "userId ='"
						+ QPIApplication.getPreference("userId",
								"") + "'" 
								+ "  AND ";
				// The whole param is compared with deviceNumber, not just one of its parts.
				whereClause += "deviceNumber ='"+escapeSql(param)+"'";
				cursor = resolver.query(
						QPIPhoneProvider.EQUIPMENT_INFOR_URI, columns,
						whereClause, null, null);
				deviceGrade = 1;
			}else{
				if(paramArray[1].contains("/")){
					String columns[] ={"ei.deviceId","ei.deviceName"};
					String whereClause = " et.userId ='"
							+ QPIApplication.getPreference("userId",
									"") + "'" 
							+ "  AND ";
					whereClause += "ei.userId ='"
							+ QPIApplication.getPreference("userId",
									"") + "'" 
							+ "  AND ";
					whereClause += "et.deviceNumber ='"+escapeSql(param)+"'";
					// The join is passed as the only selectionArgs element rather than as a bind
					// value; the where clause has no "?" placeholders.
					StringBuilder sql = new StringBuilder();
					sql.append("equipment_task");
					sql.append(" et INNER JOIN equipment_infor");
					sql.append(" ei ON ei.deviceId");
					sql.append(" = et.parentId ");
					 cursor = resolver.query(QPIPhoneProvider.EQUIPMENT_TASK_INFOR_URI, 
					 columns, whereClause, new String[]{sql.toString()}, null);
					 // Grade 3 matches the task row by number and takes its parent's id and name
					 // from equipment_infor.
					 deviceGrade = 3;
					
				}else{
					// Grade 2 matches a child equipment_infor row (eb) by number and reads both it
					// and its parent (ei). The child's columns are aliased as secdeviceId and
					// secdeviceName.
					deviceGrade = 2;
					 String columns[] ={"ei.deviceId","ei.deviceName",
							 "eb.deviceId AS secdeviceId",
							 "eb.deviceName AS secdeviceName"};
						String whereClause = " eb.userId ='"
								+ QPIApplication.getPreference("userId",
										"") + "'"
								+ "  AND ";
						whereClause += "ei.userId ='"
								+ QPIApplication.getPreference("userId",
										"") + "'" 
								+ "  AND ";
						whereClause += "eb.deviceNumber ='"+escapeSql(param)+"'";
						StringBuilder sql = new StringBuilder();
						sql.append("equipment_infor");
						sql.append(" ei INNER JOIN equipment_infor");
						sql.append(" eb ON eb.parentId");
						sql.append(" = ei.deviceId");
						cursor = resolver.query(QPIPhoneProvider.EQUIPMENT_INFOR_INFOR_URI, 
								 columns, whereClause, new String[]{sql.toString()}, null);
				}
			}
			 // Only the first matching row is read. If no row matches, the names and ids keep
			 // their earlier values while deviceGrade is already set.
			 if(cursor != null && cursor.getCount() != 0){
				 cursor.moveToFirst();
				 deviceName = cursor.getString(cursor.getColumnIndex("deviceName"));
				 equipId = cursor.getString(cursor.getColumnIndex("deviceId"));
				 // The sec* columns exist only in the grade 2 projection, so they are read only
				 // for that grade.
				 if(deviceGrade == 2){
					 secDeviceId = cursor.getString(cursor.getColumnIndex("secdeviceId"));
					 secDeviceName = cursor.getString(cursor.getColumnIndex("secdeviceName"));
				 }
			 }
			 if(cursor != null){
				 cursor.close();
			 }
		}else{
			// Input with fewer than two dash parts shows a toast and closes the screen.
			Toast.makeText(EquipmentDealedTaskActivity.this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();      
			finish();
		}
		
	}

	// 拼入 SQL 单引号字符串前转义单引号
	private static String escapeSql(String value) {
		// Doubles single quotes so the value fits inside a quoted SQL literal. Example: O'Neil
		// becomes O''Neil. Null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * The resolver field is set when the task is constructed on the UI thread. The query runs in
	 * doInBackground and applyTaskList runs on the UI thread.
	 */
	protected class TaskListQueryTask extends AsyncTask<Void, Void, Cursor>{
		ContentResolver contentResolver = getContentResolver();
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryTasks(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			applyTaskList(cursor);
		}

		protected Cursor queryTasks(Void... params) {
			Uri uri = null;
			Cursor cursor = null;
			// An empty param selects no branch, so the cursor stays null and the list is cleared
			// to empty.
			if(!AppUtils.isEmpty(param)){
				if(param.contains("@")){
					String columns[] ={"et.*", "er.submitTime", "er.isSyncStatus", "ei.deviceName AS parentDeviceName"};
					StringBuilder sql = new StringBuilder();
					StringBuilder whereClause = new StringBuilder();
					// "@06" selects by location. replace removes every "@06", so "L12@06" yields
					// the location id "L12".
					if(param.contains("@06")){
						whereClause.append(" lt.userId ='").append(QPIApplication.getPreference("userId","")).append("' ");
						whereClause.append(" AND ei.userId ='").append(QPIApplication.getPreference("userId","")).append("' ");
						whereClause.append(" AND lt.partrolAddressId ='").append(escapeSql(param.replace("@06", ""))).append("'");
						whereClause.append(" AND et.cycle <>'0' ");
						sql.append("location_table lt INNER JOIN ");
						sql.append("equipment_task et ");
						sql.append(" ON (et.pointId = lt.locationId) ");
						sql.append(" INNER JOIN ( SELECT taskId,submitTime,isSyncStatus FROM equipment_record");
						// The er subquery keeps, for each taskId, the record row whose submitTime
						// equals the largest, so each task appears with its latest submission.
						// Tasks with no record are dropped by the inner join.
						sql.append(" GROUP BY taskId having submitTime =max(submitTime)) er ");
						sql.append(" ON (er.taskId = et.taskId) ");
						sql.append(" INNER JOIN equipment_infor ei ");
						sql.append(" ON (ei.deviceId=");
						sql.append(" et.parentId) ");
						uri = QPIPhoneProvider.EQUIP_LOCATION_TASK_RECORD_INFOR_URI;
					}else{
						StringBuilder whereClause2 = new StringBuilder();
						whereClause2.append(" et.userId ='").append(QPIApplication.getPreference("userId","")).append("' ");
						whereClause2.append(" AND ei.userId ='").append(QPIApplication.getPreference("userId","")).append("' ");
						whereClause2.append(" AND et.cycle <>'0' ");
						if(param.contains("@05")){
							// "@05" selects by rule. Any other "@" key has "@01" removed and is
							// treated as a point id; if "@01" is absent, the whole param is used.
							ruleId = param.replace("@05", "");
							whereClause2.append(" AND et.ruleId ='").append(escapeSql(ruleId)).append("'");
						}else{
							pointId = param.replace("@01", "");
							whereClause2.append(" AND et.pointId ='").append(escapeSql(pointId)).append("'");
						}
						sql.append("equipment_task et");
						sql.append(" INNER JOIN ( SELECT taskId,submitTime,isSyncStatus FROM equipment_record");
						sql.append(" GROUP BY taskId having submitTime =max(submitTime)) er ");
						sql.append(" ON (er.taskId = et.taskId) ");
						sql.append(" INNER JOIN equipment_infor ei ");
						sql.append(" ON (ei.deviceId=");
						sql.append(" et.parentId) ");
						uri = QPIPhoneProvider.EQUIPMENT_LINK_QUERY_URI;
						if(!AppUtils.isEmpty(deviceFlag)&&!getString(R.string.device_type).equals(deviceFlag)){
							whereClause2.append(" AND parentDeviceName ='").append(escapeSql(deviceFlag)).append("'");
						}
						// This branch returns at once, so the common deviceFlag step below applies
						// only to the "@06" query, which is why the filter is appended inside this
						// branch as well.
						cursor = contentResolver.query(uri, columns, whereClause2.toString(), new String[]{sql.toString()}, " er.submitTime desc ");
						return cursor;
					}
					if(!AppUtils.isEmpty(deviceFlag)&&!getString(R.string.device_type).equals(deviceFlag)){
						whereClause.append(" AND parentDeviceName ='").append(escapeSql(deviceFlag)).append("'");
					}
					cursor = contentResolver.query(uri, columns, whereClause.toString(), new String[]{sql.toString()}, " er.submitTime desc ");
					
				}else{
					// Grade 0 means queryDeviceInfo did not resolve a device, so the cursor stays
					// null.
					if(deviceGrade != 0){
						if(deviceGrade ==1){
							StringBuilder whereClause = new StringBuilder();
							whereClause.append(" et.userId ='").append(QPIApplication.getPreference("userId","")).append("' ");
							whereClause.append(" AND ei.userId ='").append(QPIApplication.getPreference("userId","")).append("' ");
							// Grade 1 lists the tasks of the equipment found by its number, using
							// its deviceId as sysId.
							whereClause.append(" AND et.sysId ='").append(escapeSql(equipId)).append("'");
							whereClause.append(" AND et.cycle <>'0' ");
							String columns[] ={"et.*", "er.submitTime", "er.isSyncStatus", "ei.deviceName AS parentDeviceName"};
								if(!AppUtils.isEmpty(deviceFlag)&&!getString(R.string.device_type).equals(deviceFlag)){
									whereClause.append(" AND parentDeviceName ='").append(escapeSql(deviceFlag)).append("'");
								}
							StringBuilder sql = new StringBuilder();
							sql.append("equipment_task et");
							sql.append(" INNER JOIN ( SELECT taskId,submitTime,isSyncStatus FROM equipment_record");
							sql.append(" GROUP BY taskId having submitTime =max(submitTime)) er ");
							sql.append(" ON (er.taskId = et.taskId) ");
							sql.append(" INNER JOIN equipment_infor");
							sql.append(" ei ON ei.deviceId");
							sql.append(" = et.parentId ");
							uri = QPIPhoneProvider.EQUIPMENT_LINK_QUERY_URI;
							cursor = contentResolver.query(uri, columns, whereClause.toString(), new String[]{sql.toString()}, " er.submitTime desc ");
						}else if(deviceGrade == 2){
							// Grade 2 lists the tasks whose parent is the scanned child device.
							// There is no join to equipment_infor, so parentDeviceName is a quoted
							// literal holding secDeviceName.
							StringBuilder whereClause = new StringBuilder();
							whereClause.append(" et.userId ='").append(QPIApplication.getPreference("userId","")).append("' ");
							whereClause.append(" AND et.parentId ='").append(escapeSql(secDeviceId)).append("'");
							whereClause.append(" AND et.cycle <>'0' ");
							String columns[] ={"et.*", "er.submitTime", "er.isSyncStatus",
									"'"+escapeSql(secDeviceName)+"' AS parentDeviceName"};
								if(!AppUtils.isEmpty(deviceFlag)&&!getString(R.string.device_type).equals(deviceFlag)){
									whereClause.append(" AND parentDeviceName ='").append(escapeSql(deviceFlag)).append("'");
								}
							StringBuilder sql = new StringBuilder();
							sql.append("equipment_task et");
							sql.append(" INNER JOIN ( SELECT taskId,submitTime,isSyncStatus FROM equipment_record");
							sql.append(" GROUP BY taskId having submitTime =max(submitTime)) er ");
							sql.append(" ON (er.taskId = et.taskId) ");
							uri = QPIPhoneProvider.EQUIPMENT_TASK_RECORD_URI;
							cursor = contentResolver.query(uri, columns, whereClause.toString(), new String[]{sql.toString()}, " er.submitTime desc ");

						}else{
							// Grade 3 matches the task itself by the full scanned number and takes
							// the parent name from the join.
							StringBuilder whereClause = new StringBuilder();
							whereClause.append(" et.userId ='").append(QPIApplication.getPreference("userId","")).append("' ");
							whereClause.append(" AND ei.userId ='").append(QPIApplication.getPreference("userId","")).append("' ");
							whereClause.append(" AND et.deviceNumber ='").append(escapeSql(param)).append("'");
							whereClause.append(" AND et.cycle <>'0' ");
							String columns[] ={"et.*", "er.submitTime", "er.isSyncStatus", "ei.deviceName AS parentDeviceName"};
								if(!AppUtils.isEmpty(deviceFlag)&&!getString(R.string.device_type).equals(deviceFlag)){
									whereClause.append(" AND parentDeviceName ='").append(escapeSql(deviceFlag)).append("'");
								}
							StringBuilder sql = new StringBuilder();
							sql.append("equipment_task et");
							sql.append(" INNER JOIN ( SELECT taskId,submitTime,isSyncStatus FROM equipment_record");
							sql.append(" GROUP BY taskId having submitTime =max(submitTime)) er ");
							sql.append(" ON (er.taskId = et.taskId) ");
							sql.append(" INNER JOIN equipment_infor");
							sql.append(" ei ON ei.deviceId");
							sql.append(" = et.parentId ");
							uri = QPIPhoneProvider.EQUIPMENT_LINK_QUERY_URI;
							cursor = contentResolver.query(uri, columns, whereClause.toString(), new String[]{sql.toString()}, " er.submitTime desc ");
						}
					}
				}
			}
			return cursor;
		}
		
		protected void applyTaskList(Cursor cursor) {
			// Clears the previous rows before filling, so each reload replaces the list instead of
			// adding to it.
			super.onPostExecute(cursor);
			if (list == null) {
				list = new ArrayList<PatrolTask>();
			} else {
				list.removeAll(list);
			}
			fillTaskList(cursor);
			if(deviceGrade == 2){
				// For grade 2 a second query is started after the first batch is filled. Its rows
				// are appended later, so the list refreshes twice.
				new SubDeviceTaskQueryTask().execute();
			}
			adapter.notifyDataSetChanged();
		}
		
	}

	/**
	 * Used only for grade 2. It lists the tasks whose deviceId is the scanned child device,
	 * labelled with the parent's deviceName as a literal parentDeviceName column.
	 */
	protected class SubDeviceTaskQueryTask extends AsyncTask<Void, Void, Cursor>{

		ContentResolver contentResolver = getContentResolver();

		@Override
		protected Cursor doInBackground(Void... params) {
			return querySubDeviceTasks(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			applyResult(cursor);
		}

		protected Cursor querySubDeviceTasks(Void... params) {
			String columns[] ={"et.*", "er.submitTime", "er.isSyncStatus",
					"'"+escapeSql(deviceName)+"' AS parentDeviceName"};
			StringBuilder whereClause = new StringBuilder();
			whereClause.append(" et.userId ='").append(QPIApplication.getPreference("userId","")).append("' ");
			whereClause.append(" AND et.deviceId ='").append(escapeSql(secDeviceId)).append("'");
			whereClause.append(" AND et.cycle <>'0' ");
			if(!AppUtils.isEmpty(deviceFlag)&&!getString(R.string.device_type).equals(deviceFlag)){
				whereClause.append(" AND parentDeviceName ='").append(escapeSql(deviceFlag)).append("'");
			}
			StringBuilder sql = new StringBuilder();
			sql.append("equipment_task et");
			sql.append(" INNER JOIN ( SELECT taskId,submitTime,isSyncStatus FROM equipment_record");
			sql.append(" GROUP BY taskId having submitTime =max(submitTime)) er ");
			sql.append(" ON (er.taskId = et.taskId) ");
			Uri uri = QPIPhoneProvider.EQUIPMENT_TASK_RECORD_URI;
			Cursor cursor = contentResolver.query(uri, columns, whereClause.toString(), new String[]{sql.toString()}, " er.submitTime desc ");
			return cursor;
		}
		
		protected void applyResult(Cursor cursor) {
			super.onPostExecute(cursor);
			// Appends to the rows that applyTaskList already loaded; it does not clear them.
			fillTaskList(cursor);
			adapter.notifyDataSetChanged();
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// The task travels as a Serializable extra, so PatrolTask must implement Serializable.
		PatrolTask entity = list.get(position);
		Intent intent = new Intent();
		intent.setClass(this, EquipmentAllRecordsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("recordEntity", entity);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvTitle:
			// The filter screen gets the current flags and the collected parent names, and returns
			// its choice through SXREQUESTCODE.
			Intent intent = new Intent(this, EquipmentFormListSelectParentActivity.class);
			intent.putExtra("taskflag", taskFlag);
			intent.putExtra("deviceflag", deviceFlag);
			intent.putStringArrayListExtra("devicenamelist", equipNameList);
			startActivityForResult(intent, SXREQUESTCODE);
			break;
		case R.id.update_data:
			if (AppUtils.isValidClick(v)) {
				// Writes false for the refresh flag before the sync starts, so onMessage shows
				// this sync's dialogs; the activity is passed as the message listener.
				SharedPreferences.Editor editor = spf.edit();
				editor.putBoolean(AppConstants.IS_PULLREFRESH_EQUIP_TASK, false);
				editor.commit();
				
				EquipmentSyncTask2 equipSyncTask = new EquipmentSyncTask2(this, this);
				ThreadPools.HTTP_THREAD_POOL.execute(equipSyncTask);
			}
			break;
		default:
			break;
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled, and they expect data to be non-null.
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == SXREQUESTCODE){
				taskFlag = data.getStringExtra("retaskflag");
				// The new deviceFlag takes effect in the onResume reload that Android runs after
				// this callback.
				deviceFlag = data.getStringExtra("redeviceflag");
				if(!AppUtils.isEmpty(taskFlag)){
					// Choosing the equip_deal_task option replaces this screen with the form list
					// for the same param.
					if(getString(R.string.equip_deal_task).equals(taskFlag)){
						Intent intent = new Intent();
						intent.setClass(this, EquipmentFormListActivity.class);    
						intent.putExtra("param", param);
						startActivity(intent);
						finish();
					}
				}
			}else if (requestCode == 0x199) {
				Bundle extras = data.getExtras();
				// param is overwritten before the empty check. A non-empty code opens the form
				// list for it and closes this screen; an empty one only shows a toast.
				param = extras.getString("barcoderesult");
				if (AppUtils.isEmpty(param)) {
					Toast.makeText(EquipmentDealedTaskActivity.this, R.string.device_decode_isnull, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(this, EquipmentFormListActivity.class);    
					intent.putExtra("param", param);
					startActivity(intent);
					finish();
				}
			}
		}
		
	}

		
}
