/*
 * Shows the details of one inspection task that arrives as a serialized extra, and sends a scanned
 * code on to the task's list, form or record screen. onCreate reads the task, the stored user id
 * and the caller's name, then binds the views. onResume fills the fields again each time the
 * screen comes back to the front, so the device counts from InspectTaskUtils are read fresh.
 * onClick opens the list, scanner or hand-over screen, and onActivityResult passes a scan to
 * handleScanResult or closes the screen after a hand-over. fillTaskDetail and handleScanResult
 * share deviceNum.
 */
package com.talvifen.security.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.equipment.ui.InspectDetailRecordActivity;
import com.talvifen.equipment.ui.InspectRelayActivity;
import com.talvifen.equipment.ui.InspectTaskUtils;
import com.talvifen.util.AppUtils;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.storehouse.ui.SysApplication;
import com.selnedor.ui.PNBaseActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class SafeTaskDetailActivity extends PNBaseActivity implements
		View.OnClickListener {
	private InspectTask mTask;
	DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private TextView tvTitle = null;
	private TextView inspectNumber = null;
	private TextView inspectStatus = null;
	private TextView inspectProject = null;
	private TextView inspectPeople = null;
	private TextView startTime = null;
	private TextView endTime = null;
	private TextView ruleName = null;
	private TextView mTvEquipAmount = null;
	private TextView mTvInspectCheckedDevice = null;
	private TextView mTvStandardSampleRate = null;
	private TextView mTvRealitySamplerate = null;
	private LinearLayout attachmentLayout = null;// 附件布局

	private TextView relayClick = null;// 转交按钮
	private TextView lookClick = null;// 查看按钮
	private TextView scanClick = null;// 扫一扫按钮

	private LinearLayout relayArea = null;// 转交区域
	private TextView relaySubTime = null;
	private TextView relaySubMen = null;
	private TextView relayFolMen = null;

	/**
	 * Request code for the hand-over screen; a RESULT_OK reply to it shows a toast and finishes
	 * this activity.
	 */
	private static final int REQUEST_EQUIP_RELAY_CODE = 12306;
	private static final int REQUEST_SUNDEVICE_CODE = 12305;
	/**从哪里进入详情页面*/
	private String fromName = null;
    private String mUserId = null;

	/**
	 * Device count set in fillTaskDetail; when it is zero, a scanned task code in handleScanResult
	 * skips the standard check.
	 */
	private int deviceNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safe_task_detail);
		SysApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		mTask = (InspectTask) intent.getSerializableExtra("inspectDetail");
		// The empty default keeps mUserId non-null for the equals call in fillTaskDetail.
		mUserId = QPIApplication.getPreference("userId", "");
		fromName = intent.getStringExtra("name");
		showLoading();
	}

	/**
	 * Only looks up views and attaches click listeners; task data is written later by
	 * fillTaskDetail from onResume.
	 */
	private void showLoading() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.inspect_task_detail);
		Button button = (Button) findViewById(R.id.btnRight);
		button.setVisibility(View.INVISIBLE);
		inspectNumber = (TextView) findViewById(R.id.inspect_number_value);
		inspectStatus = (TextView) findViewById(R.id.inspect_status_value);
		inspectProject = (TextView) findViewById(R.id.inspect_project_value);
		inspectPeople = (TextView) findViewById(R.id.inspect_people_value);
		startTime = (TextView) findViewById(R.id.inspect_starttime_value);
		endTime = (TextView) findViewById(R.id.inspect_endtime_value);
		ruleName = (TextView) findViewById(R.id.inspect_rulename_value);
		mTvEquipAmount = (TextView) findViewById(R.id.sun_equipamount_value);
		mTvStandardSampleRate = (TextView) findViewById(R.id.standard_samplerate_value);
		mTvInspectCheckedDevice = (TextView) findViewById(R.id.checkeddevice_value);
		mTvRealitySamplerate = (TextView) findViewById(R.id.reality_samplerate_value);
		attachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
		// The attachment section stays hidden on this screen.
		attachmentLayout.setVisibility(View.GONE);

		relayClick = (TextView) findViewById(R.id.relay_detail);
		relayClick.setOnClickListener(this);
		lookClick = (TextView) findViewById(R.id.look);
		lookClick.setOnClickListener(this);
		scanClick = (TextView) findViewById(R.id.scan);
		scanClick.setOnClickListener(this);

		relayArea = (LinearLayout) findViewById(R.id.relay_area);
		relaySubTime = (TextView) findViewById(R.id.relay_subtime);
		relaySubMen = (TextView) findViewById(R.id.relay_subman);
		relayFolMen = (TextView) findViewById(R.id.relay_folname);
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	/**
	 * Writes the task fields into the views and returns without changes when no task was passed
	 * in; the status text is always the "undone" string.
	 */
	private void fillTaskDetail() {
		if (mTask == null)
			return;
		inspectNumber.setText(mTask.getTaskId());
		inspectStatus.setText(getString(R.string.undone));
		inspectProject.setText(mTask.getProjectName());
		inspectPeople.setText(mTask.getUserName());
		startTime.setText(mTask.getFullStartDate());
		endTime.setText(mTask.getFullEndDate());
		ruleName.setText(mTask.getLocationName());
		mTvStandardSampleRate.setText(mTask.getStandardSampleRate() + "%");
		// Called before the two static amount getters below are read; its boolean result is
		// ignored.
		InspectTaskUtils.isCompletionReached(mTask, this, false);
		deviceNum = InspectTaskUtils.getSunAmount();
		int deviceCheckNum = InspectTaskUtils.getCheckedAmount();
		mTvEquipAmount.setText(deviceNum + getString(R.string.equip_number));
		mTvInspectCheckedDevice.setText(deviceCheckNum
				+ getString(R.string.equip_number));
		// Integer percentage truncated toward zero, e.g. 3 checked of 7 gives 300 / 7 = 42%; zero
		// devices shows 0% without dividing.
		mTvRealitySamplerate.setText((deviceNum == 0 ? 0 : deviceCheckNum * 100
				/ deviceNum) + "%");

		// The hand-over button shows only when the logged-in user id equals the task's current
		// holder id.
		if (mUserId.equals(mTask.getCurrId())) {
			relayClick.setVisibility(View.VISIBLE);
		} else {
			relayClick.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		fillTaskDetail();
	}

	@Override
	public void onClick(View v) {
		if (v == lookClick) {
			// 查看按钮
			Intent intent = new Intent();
			intent.setClass(this, PatrolListActivity.class);
			intent.putExtra("inspectObj", mTask);
			startActivity(intent);
		} else if (v == scanClick) {
			// 扫一扫按钮
			Intent intent = new Intent(this, CaptureActivity.class);
			// 409 is the request code that onActivityResult matches for scan results; the scanner
			// in SafeTitleBar uses the same value.
			startActivityForResult(intent, 409);
		} else if (v == relayClick) {
			// 转交按钮
			Intent intent = new Intent(this, InspectRelayActivity.class);
			intent.putExtra("task", mTask);
			intent.putExtra("name", fromName);
			startActivityForResult(intent, REQUEST_EQUIP_RELAY_CODE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled scan, is ignored.
		if (RESULT_OK == resultCode) {
			if (requestCode == 409) {// 扫描二维码或条形码返回结果
				Bundle bundle = data.getExtras();
				String barcode = bundle.getString("barcoderesult");// 二维码或条形码扫描结果
				handleScanResult(barcode);
			} else if (REQUEST_EQUIP_RELAY_CODE == requestCode) {
				// 设备转交成功
				Toast.makeText(this, getString(R.string.relay_success),
						Toast.LENGTH_SHORT).show();
				finish(); 
			}
		}
	}

	/**
	 * The device id is the text before the last '@', e.g. "A17@08" gives "A17"; a code without '@'
	 * is used whole, and a code starting with '@' gives an empty id and the decode-error toast.
	 */
	private void handleScanResult(String barcode) {
		if (AppUtils.isEmpty(barcode)) {
			Toast.makeText(this, R.string.patrol_decode_iserror,
					Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		
		int loc = barcode.lastIndexOf("@");
		String deviceId;
		if (loc == -1) {
			deviceId = barcode;
		} else {
			deviceId = barcode.substring(0, loc);
		}
		if (AppUtils.isEmpty(deviceId)) {
			Toast.makeText(this, R.string.patrol_decode_iserror,
					Toast.LENGTH_SHORT).show();
			return;
		}

		InspectDeviceRecord eq = null;
		// Codes containing "@08" are compared with the task's whole device id string; if they
		// match and a standard exists or deviceNum is zero, the task is marked scanned in the
		// provider and in memory before the list opens.
		if (barcode.contains("@08")) {
			if (deviceId.equals(mTask.getDeviceIds()) && mTask != null) {
				String taskType = mTask.getTaskType();
				if (InspectTaskUtils.hasStandardForDevices(mTask, this)||(deviceNum==0)) {
					// Types "1" and "2" follow the same steps; any other type opens nothing but
					// still reaches the return below.
					if ("1".equals(taskType)) {
						markTaskScanned(mTask.getTaskId());
						mTask.setIsScan(1);
						intent.setClass(this, PatrolListActivity.class);
						intent.putExtra("inspectObj", mTask);
						startActivity(intent);
					} else if ("2".equals(taskType)) {
						markTaskScanned(mTask.getTaskId());
						mTask.setIsScan(1);
						intent.setClass(this, PatrolListActivity.class);
						intent.putExtra("inspectObj", mTask);
						startActivity(intent);
					}
				} else {
					Toast.makeText(this, getString(R.string.equip_no_standard),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// A task code that matched always ends here; one that did not match falls through
				// with eq still null and gets the wrong-task toast.
				return;
			}
		} else {
			// Other codes load this task's record for the device, and the record's id must appear
			// in the comma-separated device list, e.g. "B2" passes for "A1,B2".
			eq = InspectTaskUtils.loadEquipmentRecord(deviceId, this,
					mTask.getTaskId());
			if (eq == null || !Arrays.asList(mTask.getDeviceIds().split(",")).contains(eq.getDeviceId())) {
				Toast.makeText(this,
						R.string.not_the_safe_right_task,
						Toast.LENGTH_SHORT).show();
				return;
			}
			intent.putExtra("mDeviceId", eq.getDeviceId());
		}
		if (eq == null) {
			Toast.makeText(this, R.string.not_the_safe_right_task,
					Toast.LENGTH_SHORT).show();
			return;
		}

		
		// An unsubmitted record opens SafeFormActivity if a standard applies, otherwise
		// SecurityTaskActivity; a submitted one opens SecurityTaskActivity without a standard or
		// InspectDetailRecordActivity with one.
		if (AppUtils.isEmpty(eq.getSubmitTime())) {//未提交

			if (InspectTaskUtils.applyStandard(eq, this)) {//如果有标准项
				intent.putExtra("inspectObj", eq);
				intent.putExtra("InspectTask", mTask);
				intent.setClass(this, SafeFormActivity.class);
				this.startActivity(intent);
			} else {//如果没有标准项
				intent.putExtra("InspectTask", mTask);
				intent.putExtra("InspectRecord", eq);
				intent.setClass(this, SecurityTaskActivity.class);
				this.startActivity(intent);
			}
		} else {//已提交
			if (!InspectTaskUtils.applyStandard(eq, this)) {//如果没有标准项
				intent.putExtra("InspectTask", mTask);
				intent.putExtra("InspectRecord", eq);
				intent.setClass(this, SecurityTaskActivity.class);
				this.startActivity(intent);
			} else {//如果有标准项即查看
				intent.setClass(this, InspectDetailRecordActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("inspectRecord", eq);
				intent.putExtras(bundle);
				this.startActivity(intent);
			}
		}
	}

	/**
	 * Stores isScan = 1 for every task row with this taskId, so the flag set in memory with
	 * setIsScan is also saved through the content provider.
	 */
	private void markTaskScanned(String taskId) {
		ContentValues values = new ContentValues();
		values.put("isScan", 1);
		String where = "taskId = ?";
		getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values,
				where, new String[] { taskId });
	}

}
