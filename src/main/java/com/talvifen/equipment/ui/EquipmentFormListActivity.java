/*
 * Shows the signed-in user's pending equipment inspection tasks for whatever a scanned code points
 * to, and lets the user open, filter, search, batch-submit or sync them. A code arrives as the
 * "param" extra or from the scanner, and onCreate or onActivityResult first resolves it into ids,
 * a device grade and a projectId that later queries read. TaskQueryTask then builds a
 * content-provider query off the UI thread, and fillTaskList turns the rows into PatrolTask
 * objects in the shared list, which TaskAdapter renders. For second-grade devices a second loader
 * appends that device's own tasks. Sync progress and errors come back through onMessage, which
 * drives the progress and attachment dialogs.
 */
package com.talvifen.equipment.ui;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.equipment.sync.EquipmentSyncTask2;
import com.talvifen.model.PatrolTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EquipmentFormListActivity extends BaseFlingActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener, MessageRunnable.MessageListener2 {

	/**
	 * Request code for the record screen; an OK result sets returnFlag, so the next reload closes
	 * this screen when no task is left.
	 */
	private final static int REQUESTCODE = 1000;
	/**
	 * Request code for the filter screen, whose result carries the chosen task flag and
	 * parent-device flag.
	 */
	private final static int SXREQUESTCODE = 1003;
	// 摄像头
	public static final int REQUEST_PHOTO = 274;

	/** 标记列表 */
	private ListView listview = null;
	/** 标题 */
	private TextView tvtitle = null;
	/** 列表适配器 */
	private BaseAdapter adapter = null;
	/** 列表数据 */
	private List<PatrolTask> list = null;
	/** 扫描设备编码 */
	private String param = null;
	/**
	 * Set from the location name or from the decoded device's parent name; SecondaryTaskLoader
	 * uses it as the parent label for the scanned second-grade device's own tasks.
	 */
	private String deviceName = null;
	/**
	 * 0 until decodeDeviceCode runs, then 1, 2 or 3 by the code's shape; TaskQueryTask picks its
	 * query by this value.
	 */
	private int deviceGrade = 0;
	// 一级或二级设备id
	private String equipId = null;
	// 二级设备id（deviceGrade==2）
	private String secDeviceId = null;
	// 二级设备名称（deviceGrade==2）
	private String secDeviceName = null;
	/**
	 * Set to "111" after a record screen returns OK; an empty reload then shows the all-done toast
	 * and finishes.
	 */
	private String returnFlag = null;
	/** 暂无任务 */
	private TextView noTask = null;
	/** 搜索布局 */
	private LinearLayout searchLayout = null;
	/** 输入框 */
	private EditText etSearch = null;
	/** 搜索 */
	private TextView tvSearch = null;

	private TextView finishSubmit = null;
	private TextView syncData = null;

	private TextView grayLine = null;
	private ImageView imageTitle = null;

	/** 上一级设备Name列表 */
	private ArrayList<String> equipNameList = null;
	/** 筛选：任务处理状态 */
	private String taskFlag = null;
	/**
	 * Parent-device filter; while it equals the device_type string, no parentDeviceName condition
	 * is added to any query.
	 */
	private String deviceFlag = null;

	/**
	 * Holds the pull-refresh flag that onMessage reads before touching any dialog, and that
	 * startSyncAll clears.
	 */
	SharedPreferences spf = QPIApplication.sharedPreferences;
	/**
	 * Receives message 39 when the attachment dialog's exit button is pressed; nothing is sent
	 * while it is null.
	 */
	private Handler mChildHandler = null;

	/**
	 * Project of the scanned target, forwarded to the batch-submit screen; a lookup that finds no
	 * row leaves the previous value in place.
	 */
	private String projectId = null;
	private ProgressDialog mProgressDialog = null;
	private AlertDialog mAttachmentDialog = null;
	private TextView mAttachmentMessage = null;
	private TextView mAttachmentProcess = null;
	private TextView mAttachmentPercentage = null;
	private ProgressBar mAttachmentProcessBar = null;

	private String ruleId = null;
	private String pointId = null;
	private String partrolId = null;
	/**
	 * Becomes the submit screen's checkid for plain device codes; decodeDeviceCode chooses it by
	 * grade.
	 */
	private String deviceId = null;

	/** 任务下次处理时间转换格式 */
	DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置布局文件
		setContentView(R.layout.equipment_detail_layout);
		// The prefix checks run in order, so a code containing both @05 and @01 is treated as a
		// rule; replace strips every occurrence, e.g. "@01P7" gives point id "P7".
		// decodeDeviceCode may call finish, but the rest of onCreate still runs.
		param = (String) getIntent().getSerializableExtra("param");
		if (!AppUtils.isEmpty(param)) {
			if (param.contains("@05")) {
				ruleId = param.replace("@05", "");
				loadProjectByRule(ruleId);
			} else if (param.contains("@01")) { // 巡检点id
				pointId = param.replace("@01", "");
				loadProjectByLocation(pointId);
			} else if (param.contains("@06")) {// 巡检路线id
				partrolId = param.replace("@06", "");
				loadProjectByRoute(partrolId);
			} else {
				decodeDeviceCode(param);
			}
		}
		// Views are set up after decoding, because the decode only fills fields. The adapter must
		// come after this, because listview is assigned here. The first query runs from onResume,
		// which follows onCreate.
		initViews();

		adapter = new TaskAdapter(this);
		listview.setAdapter(adapter);
		// A 1-pixel gray divider separates the task rows.
		listview.setDivider(getResources().getDrawable(R.color.darker_gray));
		listview.setDividerHeight(1);
		listview.setOnItemClickListener(this);
	}

	private void initViews() {
		// Wires the title (which opens the filter), search box, submit and sync buttons to this
		// activity's onClick, and sets both filter flags to their no-filter defaults.
		tvtitle = (TextView) findViewById(R.id.tvTitle);
		if (tvtitle != null) {
			tvtitle.setText(R.string.filter);
			tvtitle.setOnClickListener(this);
		}
		imageTitle = (ImageView) findViewById(R.id.titleImage);
		imageTitle.setVisibility(View.VISIBLE);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.equip_scan);
		noTask = (TextView) findViewById(R.id.no_task);
		grayLine = (TextView) findViewById(R.id.gray_line);
		grayLine.setVisibility(View.VISIBLE);
		listview = (ListView) findViewById(R.id.listview);
		searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		searchLayout.setVisibility(View.VISIBLE);
		etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.setHint(R.string.input_number_name_text);

		tvSearch = (TextView) findViewById(R.id.tvSearch);
		tvSearch.setOnClickListener(this);

		finishSubmit = (TextView) findViewById(R.id.finish_submit);
		syncData = (TextView) findViewById(R.id.update_data);
		finishSubmit.setOnClickListener(this);
		syncData.setOnClickListener(this);

		equipNameList = new ArrayList<String>();
		taskFlag = getString(R.string.equip_deal_task);
		deviceFlag = getString(R.string.device_type);
	}

	// 转义 SQL 字符串字面量中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so the value stays a single SQL literal, e.g. a'b becomes
		// a''b; null passes through and concatenates as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * An AsyncTask runs only once, so each reload creates a new one; a null argument reaches
	 * queryTasks as a one-element array, which leaves condition null and means no text search.
	 */
	private void startTaskQuery(String args) {
		TaskQueryTask queryTask = new TaskQueryTask();
		queryTask.execute(new String[] { args });
	}

	public void onBtnBackClicked(View v) {
		// Asks for confirmation before leaving; only the positive button finishes the activity.
		new AlertDialog.Builder(this)
				.setMessage(
						getString(R.string.equip_list_exit_remind))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								finish();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
							}
						}).create().show();

	}

	public void onBtnRightClicked(View v) {
		// Opens the scanner with request code 409; onActivityResult reads its barcoderesult extra,
		// resolves it and reloads.
		Intent i_scan = new Intent(EquipmentFormListActivity.this,
				CaptureActivity.class);
		startActivityForResult(i_scan, 409);
	}

	protected void onResume() {
		// Reloads on every return to the foreground, so changes made on the record, submit or
		// filter screens show up. Android delivers onActivityResult before onResume, so returnFlag
		// and any new filters are already set here.
		super.onResume();
		startTaskQuery(null);
	}

	private void fillTaskList(Cursor cursor) {
		// Appends one PatrolTask per cursor row to list without clearing it (callers clear first),
		// then closes the cursor. Tasks never handled are always kept. Handled ones are kept only
		// when now plus a quarter of their interval is not before their stored nextTime. Distinct
		// non-empty parent names are gathered for the filter screen.
		if (null != cursor) {
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
			// runs.
			cursor.moveToFirst();
			DecimalFormat df = new DecimalFormat("0.00");
			String currentTime = sdf.format(new Date());
			while (!cursor.isAfterLast()) {
				PatrolTask mPatrolTask = new PatrolTask();
				mPatrolTask.setTaskId(cursor.getString(cursor.getColumnIndex("taskId")));
				mPatrolTask.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
				mPatrolTask.setEquipName(cursor.getString(cursor.getColumnIndex("deviceName")));
				mPatrolTask.setDeviceNumber(cursor.getString(cursor.getColumnIndex("deviceNumber")));
				mPatrolTask.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
				mPatrolTask.setBuildLocation(cursor.getString(cursor.getColumnIndex("deviceLocation")));
				String intervalType = cursor.getString(cursor.getColumnIndex("intervalType"));
				mPatrolTask.setIntervalType(intervalType);
				String intervalNum = cursor.getString(cursor.getColumnIndex("intervalNum"));
				mPatrolTask.setIntervalNum(intervalNum);
				mPatrolTask.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
				mPatrolTask.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
				mPatrolTask.setExtendedCol(cursor.getString(cursor.getColumnIndex("extendedCol")));
				mPatrolTask.setStandardDetail(cursor.getString(cursor.getColumnIndex("standardDetail")));
				String finalOperateTime = cursor.getString(cursor.getColumnIndex("finalOperateTime"));
				mPatrolTask.setFinalTime(finalOperateTime);
				String nextTime = cursor.getString(cursor.getColumnIndex("nextTime"));
				mPatrolTask.setNextDealTime(nextTime);
				String parentDeviceName = cursor.getString(cursor.getColumnIndex("parentDeviceName"));
				if (!AppUtils.isEmpty(parentDeviceName)) {
					if (!equipNameList.contains(parentDeviceName)) {
						equipNameList.add(parentDeviceName);
					}
				}
				mPatrolTask.setParentDeviceName(parentDeviceName);
				// No final operate time means the task was never handled, so it is listed whatever
				// its next time is.
				if (AppUtils.isEmpty(finalOperateTime)) {// 从未处理过标记
					list.add(mPatrolTask);
				} else {
					// Stays null for any intervalType other than 1 to 4, and such a handled task
					// is then left out.
					String nextTimeDevide = null;
					// The offset is a quarter of the interval on a per-type scale, formatted with
					// two decimals. Type 1 with intervalNum 8 gives 8*24/4 = 48.00 under unit code
					// 2; type 2 with 3 gives 3*60/4 = 45.00 under code 5.
					if ("1".equals(intervalType)) {
						nextTimeDevide = EquipmentFormRecordActivity
								.computeNextTime(currentTime, "2",
										df.format((float) Double
												.parseDouble(intervalNum)
												* 24 / 4));

					} else if ("2".equals(intervalType)) {
						nextTimeDevide = EquipmentFormRecordActivity
								.computeNextTime(currentTime, "5",
										df.format((float) Double
												.parseDouble(intervalNum)
												* 60 / 4));

					} else if ("3".equals(intervalType)) {
						// Type 3 with intervalNum 2 gives 2*30/4 = 15.00, and type 4 with 1 gives
						// 7/4 = 1.75; both use unit code 1.
						nextTimeDevide = EquipmentFormRecordActivity
								.computeNextTime(currentTime, "1",
										df.format((float) Double
												.parseDouble(intervalNum)
												* 30 / 4));

					} else if ("4".equals(intervalType)) {
						nextTimeDevide = EquipmentFormRecordActivity
								.computeNextTime(currentTime, "1",
										df.format((float) Double
												.parseDouble(intervalNum)
												* 7 / 4));

					}

					// Keeps the task once the shifted time reaches its nextTime, i.e. when
					// nextTime falls within the next quarter interval; a later nextTime hides the
					// task.
					if (!AppUtils.isEmpty(nextTimeDevide)) {
						if (isDateNotBefore(nextTimeDevide, nextTime)) {
							list.add(mPatrolTask);
						}
					}
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
	}
	
	
	/**
	 * Returns true when date1 is at or after date2, both in sdf's yyyy-MM-dd HH:mm:ss form; a null
	 * or unparseable value lands in the catch and yields false.
	 */
	private boolean isDateNotBefore(String date1, String date2){
		boolean before0 = false;
		try {
			Date compareDate1 = sdf.parse(date1);
			Date compareDate2= sdf.parse(date2);

			if(compareDate1.getTime() >= compareDate2.getTime()){
				before0 = true;
			}
		} catch (Exception e) {

		}
		
		return before0;
	}

	
	@Override
	public void onMessage(int what, String message, Object data) {
		// Callback from the sync task. When the pull-refresh flag is set, most cases skip their
		// dialogs, but the cases that leave for login or authorization still act. Cases that open
		// a progress dialog pass the old one to showProgressDialogById and keep what it returns;
		// the message-only cases update that dialog.
		boolean isPullRefresh = spf.getBoolean(
				AppConstants.IS_PULLREFRESH_EQUIP_TASK, false);
		// A closing activity ignores messages, so no dialog is shown or dismissed on it.
		if (isFinishing()) {
			return;
		}
		switch (what) {
			case 31:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
					if (null != mAttachmentDialog && mAttachmentDialog.isShowing()) {
						mAttachmentDialog.dismiss();
					}
					Toast.makeText(this,
							R.string.syc_failed,
							Toast.LENGTH_LONG).show();
				}
				break;
			// Reloads the list after the sync so fresh tasks appear, then shows the success
			// dialog.
			case 52:
				if (!isPullRefresh) {
					if (null != mProgressDialog && mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					startTaskQuery(null);
					AppUtils.showSyncSuccessDialog(this);
				}
				break;
			case 54:
				if (!isPullRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1,
							R.string.login_in_progress,
							true, false, mProgressDialog);
				}
				break;
			// This case and the next three open the login screen, set result 405 for the caller
			// and finish, even during a pull refresh.
			case 53:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this,
						R.string.please_relogin,
						Toast.LENGTH_LONG).show();
				startActivity(new Intent(this, QPILoginActivity.class));
				setResult(405);
				this.finish();
				break;
			case 68:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this,
						R.string.sync_user_password_error,
						Toast.LENGTH_LONG).show();
				startActivity(new Intent(this, QPILoginActivity.class));
				setResult(405);
				this.finish();
				break;
			case 404:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this,
						R.string.sync_user_not_found,
						Toast.LENGTH_LONG).show();
				startActivity(new Intent(this, QPILoginActivity.class));
				setResult(405);
				this.finish();
				break;
			case 69: {
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this,
						R.string.sync_user_department_not_found,
						Toast.LENGTH_LONG).show();
				startActivity(new Intent(this, QPILoginActivity.class));
				setResult(405);
				this.finish();
			}
			break;
			case 70:
				if (!isPullRefresh) {
					if (null != mProgressDialog && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(this,
							R.string.server_problem, Toast.LENGTH_LONG)
							.show();
				}
				break;
			// Shown whatever the pull-refresh flag is, followed by the Wi-Fi check prompt.
			case 33:
				Toast.makeText(this,
						R.string.cannot_connect_to_the_server,
						Toast.LENGTH_SHORT).show();
				AppUtils.checkWifiOrPrompt(this);
				break;
			case 75:
				if (!isPullRefresh) {
					mProgressDialog.dismiss();
					AppUtils.showTimeErrorDialog(this);
				}
				break;
			case 81:
				if (!isPullRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1,
							R.string.task_sync_remind,
							true, false, mProgressDialog);
				}
				break;
			case 82:
				if (!isPullRefresh) {
					String desText = AppUtils
							.getResString(
									this,
									R.string.task_down_remind);
					mProgressDialog.setMessage(desText);
				}
				break;
			case 83:
				if (!isPullRefresh) {
					String desText = AppUtils
							.getResString(
									this,
									R.string.task_detaile_down_remind);
					mProgressDialog.setMessage(desText);
				}
				break;
			case 96:
				if (!isPullRefresh) {
					String desText = AppUtils.getResString(this,
							R.string.download_addr_rule_text);
					mProgressDialog.setMessage(desText);
				}
				break;
			case 107:
				if (!isPullRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1,
							R.string.download_equip_state_text,
							true, false, mProgressDialog);
				}
				break;
			case 108:
				if (!isPullRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1,
							R.string.download_equip_route_addr_text,
							true, false, mProgressDialog);
				}
				break;
			case 85:
				if (!isPullRefresh) {
					String desText = AppUtils.getResString(this,
							R.string.download_equip_remind);
					mProgressDialog.setMessage(desText);
				}
				break;
			case 98:
				if (!isPullRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1,
							R.string.load_authorized_building,
							true, false, mProgressDialog);
				}
				break;
			case 99:
				if (!isPullRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1,
							R.string.load_authorized_location,
							true, false, mProgressDialog);
				}
				break;
			case 32:
				if (!isPullRefresh) {
					mProgressDialog.setMessage(AppUtils
							.getResString(this,
									R.string.please_wait_for_a_sec));
				}
				break;
			case 57:
				if (!isPullRefresh) {
					mProgressDialog.setMessage(AppUtils
							.getResString(this,
									R.string.upload_attachment));
				}
				break;
			case 67:
				if (!isPullRefresh) {
					mProgressDialog = AppUtils.showProgressDialogById(this, -1,
							R.string.begin_authorize,
							true, false, mProgressDialog);
				}
				break;
			case 63:
				// Opens the authorization screen, sets result 405 and finishes.
				startActivity(new Intent(this,
						QPIAuthorizeCommonActivity.class));
				if (!isPullRefresh) {
					if (null != mProgressDialog && mProgressDialog.isShowing())
						mProgressDialog.dismiss();
				}
				setResult(405);
				this.finish();
				break;
			case 61:
				if (!isPullRefresh) {
					mProgressDialog.setMessage(AppUtils.getResString(this,
							R.string.download_mission_attachment));
				}
				break;
			case 38:
				// data, if present, is the text shown; an attachment dialog that is already
				// visible is reset to 0%, otherwise a new one is built from processdialog. Back
				// cannot cancel it; its exit button dismisses it and sends 39 to mChildHandler
				// when one is set.
				if (!isPullRefresh) {
					String mesgString;
					if (data != null) {
						mesgString = (String) data;
					} else {
						mesgString = "";
					}
					mProgressDialog.setMessage(AppUtils.getResString(this,
							R.string.upload_attachment));
					if (null != mAttachmentDialog
							&& mAttachmentDialog.isShowing()) {
						mAttachmentMessage.setText(mesgString);
						mAttachmentProcess.setText("0");
						mAttachmentPercentage.setText("0%");
						mAttachmentProcessBar.setProgress(0);
					} else {
						View viewDiaview = View.inflate(this,
								R.layout.processdialog, null);
						mAttachmentMessage = (TextView) viewDiaview
								.findViewById(R.id.message);
						mAttachmentProcess = (TextView) viewDiaview
								.findViewById(R.id.process);
						mAttachmentPercentage = (TextView) viewDiaview
								.findViewById(R.id.percentage);
						mAttachmentProcessBar = (ProgressBar) viewDiaview
								.findViewById(R.id.progress_horizontal);
						mAttachmentMessage.setText(mesgString);
						mAttachmentProcess.setText("0");
						mAttachmentPercentage.setText("0%");
						mAttachmentProcessBar.setProgress(0);
						mAttachmentDialog = new AlertDialog.Builder(this)
								.setView(viewDiaview)
								.setTitle(R.string.upload_attachment)
								.setNegativeButton(
										R.string.exit,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
												if (mChildHandler != null) mChildHandler
														.sendEmptyMessage(39);
											}
										}).create();
						mAttachmentDialog.setCancelable(false);
						mAttachmentDialog.show();
					}
				}
				break;
			case 48:
				if (!isPullRefresh) {
					mProgressDialog.setMessage(AppUtils.getResString(this,
							R.string.download_data_in_progress));
				}
				break;
			case 49:
				// message carries the percentage as text; e.g. "42" shows 42 and 42% and sets the
				// bar to 42. Only a showing attachment dialog is updated.
				if (!isPullRefresh) {
					if (null != mAttachmentDialog
							&& mAttachmentDialog.isShowing()) {
						mAttachmentProcess.setText(message + "");
						mAttachmentPercentage.setText(message + "%");
						mAttachmentProcessBar.setProgress(Integer
								.parseInt(message));
					}
				}
				break;
			case 56:
				// Closes the attachment dialog if it is showing.
				if (!isPullRefresh) {
					if (null != mAttachmentDialog
							&& mAttachmentDialog.isShowing()) {
						mAttachmentDialog.dismiss();
					}
				}
				break;
			default:
				break;

		}
	}

	// 由规则id，找到projectId
	private void loadProjectByRule(String ruleId) {
		// Takes projectId from the first task row for this rule with a nonzero cycle; with no row,
		// projectId keeps its old value. The user is not part of this condition.
		String selection = "ruleId ='" + escapeSql(ruleId)
				+ "'  AND cycle <>'0' ";
		Cursor cursor = getContentResolver().query(
				QPIPhoneProvider.EQUIPMENT_TASK_URI, null, selection, null,
				null);
		if (null != cursor) {
			cursor.moveToFirst();
			if (cursor.getCount() != 0) {
				projectId = cursor.getString(cursor
						.getColumnIndex("projectId"));
			}
			cursor.close();
		}
	}

	// 由巡检点id，找到projectId
	private void loadProjectByLocation(String pointId) {
		// Also stores the location name in deviceName; both values come from the first row
		// matching the location and the current user.
		String infoSelection = "locationId ='" + escapeSql(pointId)
				+ "' AND userId ='"
				+ QPIApplication.getPreference("userId", "") + "' ";
		Cursor infoCursor = getContentResolver().query(
				QPIPhoneProvider.LOCATION_URI, null, infoSelection, null, null);
		if (null != infoCursor) {
			infoCursor.moveToFirst();
			if (infoCursor.getCount() != 0) {
				deviceName = infoCursor.getString(infoCursor
						.getColumnIndex("locationName"));

				projectId = infoCursor.getString(infoCursor
						.getColumnIndex("projectId"));

			}
			infoCursor.close();
		}
	}

	// 由巡检路线id，找到projectId
	private void loadProjectByRoute(String routeId) {
		// Route rows are matched on devicePartrolId for the current user, and only projectId is
		// taken from them.
		String infoSelection = "devicePartrolId ='"
				+ escapeSql(routeId) + "' AND userId ='"
				+ QPIApplication.getPreference("userId", "") + "' ";
		Cursor infoCursor = getContentResolver().query(
				QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI, null,
				infoSelection, null, null);
		if (null != infoCursor) {
			infoCursor.moveToFirst();
			if (infoCursor.getCount() != 0) {
				projectId = infoCursor.getString(infoCursor
						.getColumnIndex("projectId"));
			}
			infoCursor.close();
		}
	}

	// 由设备编码，找到projectId
	// 编码按“-”分为三段时为一级设备，第二段含“/”时为三级设备，其余为二级设备
	private void decodeDeviceCode(String deviceCode) {
		ContentResolver resolver = getContentResolver();
		// Splitting on '-': "A-B-C" has three parts and is grade 1; "A-B/1" has a '/' in part two
		// and is grade 3; "A-B" or "A-B-C-D" is grade 2. Because the length test comes first,
		// "A-B/1-C" is grade 1. A code with no '-' shows an error toast and finishes.
		String[] result = deviceCode.split("-");
		if (result.length > 1) {
			String[] columns = null;
			String selection = null;
			StringBuilder sbBuilder = null;
			Uri urirUri = null;
			Cursor infoCursor = null;
			// Grade 1 looks the code up directly in equipment_infor for the current user.
			if (result.length == 3) {// 一级
				columns = new String[] { "deviceId",
						"deviceName", "projectId" };
				selection = "userId ='"
						+ QPIApplication.getPreference("userId", "")
						+ "'  AND deviceNumber ='" + escapeSql(deviceCode) + "'";
				urirUri = QPIPhoneProvider.EQUIPMENT_INFOR_URI;
				deviceGrade = 1;
				infoCursor = resolver.query(urirUri, columns, selection, null,
						null);
			} else {
				if (result[1].contains("/")) {// 三级
					// Grade 3 joins the task to its parent device, returning the task's own
					// deviceId as sundeviceId along with the parent's id and name.
					columns = new String[] { "et.deviceId AS sundeviceId",
							"et.projectId",
							"ei.deviceId",
							"ei.deviceName" };
					selection = " et.userId ='"
							+ QPIApplication.getPreference("userId", "")
							+ "'  AND ei.userId ='"
							+ QPIApplication.getPreference("userId", "")
							+ "'  AND et.deviceNumber ='" + escapeSql(deviceCode)
							+ "' AND et.cycle <>'0' ";
					sbBuilder = new StringBuilder();
					sbBuilder.append("equipment_task")
							.append(" et INNER JOIN equipment_infor")
							.append(" ei ON ei.deviceId")
							.append(" = et.parentId ");
					urirUri = QPIPhoneProvider.EQUIPMENT_TASK_INFOR_URI;

					// For these join URIs, the join clause is passed in the selectionArgs slot.
					infoCursor = resolver.query(urirUri, columns, selection,
							new String[] { sbBuilder.toString() }, null);

					// A second query joins location_table on the task's pointId to get projectId;
					// the shared block below reads projectId again from the first cursor when that
					// cursor has rows.
					columns = new String[] { "et.deviceId",
							"et.deviceName",
							"lt.projectId" };
					selection = " et.userId ='"
							+ QPIApplication.getPreference("userId", "")
							+ "'  AND et.deviceNumber ='" + escapeSql(deviceCode)
							+ "'";
					sbBuilder = new StringBuilder();
					sbBuilder
							.append("location_table")
							.append(" lt INNER JOIN equipment_task et ")
							.append(" ON (et.pointId = lt.locationId) ");
					urirUri = QPIPhoneProvider.EQUIPMENT_LOACTION_TASK_URI;

					Cursor infoCursor1 = resolver.query(urirUri, columns,
							selection, new String[] { sbBuilder.toString() },
							null);
					if (null != infoCursor1 && infoCursor1.getCount() != 0) {
						infoCursor1.moveToFirst();
						projectId = infoCursor1.getString(infoCursor1
								.getColumnIndex("projectId"));
					}
					if (null != infoCursor1) {
						infoCursor1.close();
					}

					deviceGrade = 3;
				} else {// 二级
					deviceGrade = 2;
					// Grade 2 uses a self-join in which eb is the scanned device and ei its
					// parent, so deviceName and equipId describe the parent and the secdevice
					// columns describe the scanned device.
					columns = new String[] { "ei.deviceId",
							"ei.deviceName",
							"eb.deviceId AS secdeviceId",
							"eb.deviceName AS secdeviceName",
							"eb.projectId" };
					selection = " eb.userId ='"
							+ QPIApplication.getPreference("userId", "")
							+ "'  AND ei.userId ='"
							+ QPIApplication.getPreference("userId", "")
							+ "'  AND eb.deviceNumber ='"
							+ escapeSql(deviceCode) + "'";

					sbBuilder = new StringBuilder();
					sbBuilder.append("equipment_infor")
							.append(" ei INNER JOIN equipment_infor")
							.append(" eb ON eb.parentId")
							.append(" = ei.deviceId");
					urirUri = QPIPhoneProvider.EQUIPMENT_INFOR_INFOR_URI;

					infoCursor = resolver.query(urirUri, columns, selection,
							new String[] { sbBuilder.toString() }, null);
				}
			}

			// Only the first match is read; with no row, every field keeps its old value.
			if (null != infoCursor && infoCursor.getCount() != 0) {
				infoCursor.moveToFirst();
				deviceName = infoCursor.getString(infoCursor
						.getColumnIndex("deviceName"));
				equipId = infoCursor.getString(infoCursor
						.getColumnIndex("deviceId"));
				projectId = infoCursor.getString(infoCursor
						.getColumnIndex("projectId"));

				// deviceId, used as checkid on batch submit, becomes the scanned device for grade
				// 2, the device itself for grade 1 and the task's device for grade 3.
				if (deviceGrade == 2) {
					secDeviceId = infoCursor.getString(infoCursor
							.getColumnIndex("secdeviceId"));
					secDeviceName = infoCursor.getString(infoCursor
							.getColumnIndex("secdeviceName"));

					deviceId = secDeviceId;

				}
				else if (deviceGrade == 1) {
					deviceId = equipId;

				} else {
					deviceId = infoCursor.getString(infoCursor
							.getColumnIndex("sundeviceId"));
				}
			}
			if (null != infoCursor) {
				infoCursor.close();
			}
		} else {
			Toast.makeText(EquipmentFormListActivity.this,
					R.string.device_decode_iserror, Toast.LENGTH_SHORT)
					.show();

			finish();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the record screen for the tapped task, passing the whole list and the position.
		// Type-2 tasks open only inside today's window: with start 08:00:00 and end 18:00:00, a
		// tap at 19:30 shows task_not_start. Start and end must be HH:mm:ss to parse; on a parse
		// failure the trace is printed and nothing opens.
		PatrolTask task = list.get(position);
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		if ("2".equals(task.getIntervalType())) {
			String dateString = formatter.format(currentTime);
			String startTimeString = dateString + " " + task.getStartTime();
			String endTimeString = dateString + " " + task.getEndTime();
			try {
				Date startTime = sdf.parse(startTimeString);
				Date endTime = sdf.parse(endTimeString);
				if (currentTime.getTime() >= startTime.getTime()
						&& currentTime.getTime() <= endTime.getTime()) {
					Intent it = new Intent();
					it.setClass(EquipmentFormListActivity.this,
							EquipmentFormRecordActivity.class);
					it.putExtra("position", position);
					it.putExtra("listobj", (Serializable) list);
					startActivityForResult(it, REQUESTCODE);
				} else {
					Toast.makeText(this, R.string.task_not_start,
							Toast.LENGTH_SHORT).show();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

		} else {
			Intent it = new Intent();
			it.setClass(EquipmentFormListActivity.this,
					EquipmentFormRecordActivity.class);
			it.putExtra("position", position);
			it.putExtra("listobj", (Serializable) list);
			startActivityForResult(it, REQUESTCODE);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; a cancelled scan, filter or photo changes nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUESTCODE) {
				returnFlag = "111";
			} else if (requestCode == 409) {// 扫描返回
				// A new scan resets both filters to their defaults and empties the parent-name
				// list, then resolves the new code the same way onCreate does.
				taskFlag = getString(R.string.equip_deal_task);
				deviceFlag = getString(R.string.device_type);
				if (null == equipNameList) {
					equipNameList = new ArrayList<String>();
				} else {
					equipNameList.removeAll(equipNameList);
				}
				param = data.getExtras().getString("barcoderesult");

				if (AppUtils.isEmpty(param)) {
					Toast.makeText(EquipmentFormListActivity.this,
							R.string.device_decode_isnull, Toast.LENGTH_SHORT)
							.show();
				} else {
					if (param.contains("@05")) {
						ruleId = param.replace("@05", "");
						loadProjectByRule(ruleId);
					} else if (param.contains("@01")) {
						pointId = param.replace("@01", "");
						loadProjectByLocation(pointId);
					} else if (param.contains("@06")) {
						partrolId = param.replace("@06", "");
						loadProjectByRoute(partrolId);
					} else {
						decodeDeviceCode(param);
					}
					startTaskQuery(null);
				}

			} else if (requestCode == SXREQUESTCODE) {// 筛选返回

				// Choosing the handled-tasks option hands param to EquipmentDealedTaskActivity and
				// closes this screen; any other choice only stores the flags, and onResume reloads
				// with them.
				taskFlag = data.getStringExtra("retaskflag");
				deviceFlag = data.getStringExtra("redeviceflag");

				if (!AppUtils.isEmpty(taskFlag)) {
					if (getString(R.string.equip_dealed_task).equals(taskFlag)) {
						Intent intent = new Intent();
						intent.setClass(EquipmentFormListActivity.this,
								EquipmentDealedTaskActivity.class);
						intent.putExtra("dealParam", param);
						startActivity(intent);
						finish();
					}
				}

			} else if ((REQUEST_PHOTO == requestCode
							|| 275 == requestCode || 277 == requestCode)
					&& null != data) {
				// The camera's result intent is retargeted to the submit screen. It carries
				// checkid (the prefixed id with its prefix removed, or deviceId for a device
				// code), param, projectId and the current list.
				data.setClass(EquipmentFormListActivity.this,
						EquipmentFinishedSubmitActivity.class);
				if (param.contains("@05")) {
					data.putExtra("checkid", param.replace("@05", ""));
				} else if (param.contains("@01")) {
					data.putExtra("checkid", param.replace("@01", ""));
				} else if (param.contains("@06")) {
					data.putExtra("checkid", param.replace("@06", ""));
				} else {
					data.putExtra("checkid", deviceId);
				}
				data.putExtra("param", param);
				data.putExtra("projectid", projectId);
				data.putExtra("list", (Serializable) list);
				startActivity(data);
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 筛选
			case R.id.tvTitle:
				// The filter screen gets the current flags and the parent names gathered by
				// fillTaskList, and answers with SXREQUESTCODE.
				Intent intentFilter = new Intent(
						EquipmentFormListActivity.this,
						EquipmentFormListSelectParentActivity.class);// 进行筛选
				intentFilter.putExtra("taskflag", taskFlag);
				intentFilter.putExtra("deviceflag", deviceFlag);
				intentFilter.putStringArrayListExtra("devicenamelist",
						equipNameList);
				startActivityForResult(intentFilter, SXREQUESTCODE);
				break;
			case R.id.finish_submit:// 批量上传
				confirmSubmitAll();
				break;
			case R.id.update_data:// 同步数据
				// Sync runs only when isDoubleClick returns true. On a network that is not Wi-Fi
				// the user confirms first; otherwise, connected or not, the sync starts directly.
				if (AppUtils.isDoubleClick(v)) {
					boolean isWifiState = AppUtils.isWifiReady(this);
					if (com.selnedor.util.AppUtils.isNetworkConnected(this)) {
						if (!isWifiState) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(this);
							dialog.setTitle(R.string.syn_without_wifi);
							dialog.setPositiveButton(R.string.sure,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											startSyncAll();
										}
									});
							dialog.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							dialog.create().show();
						} else {
							startSyncAll();
						}
					} else {
						startSyncAll();
					}
				}
				break;
			case R.id.tvSearch:// 输入搜索
				// The search text becomes the condition for a LIKE match on device name or number.
				startTaskQuery(etSearch.getText().toString());
				break;
			default:
				break;
		}
	}

	/**
	 * Caches a row's text views so recycled rows skip findViewById.
	 */
	private final class TaskViewHolder {
		/** 设备 */
		TextView deviceName;
		/** 设备编号 */
		TextView deviceLocation;
		/** 上次处理时间 */
		TextView dealTime;
		/** 设备所在位置 */
		TextView equipAddress;
		/** 下次处理时间 */
		TextView nextTime;

	}

	/**
	 * Renders list; getCount is 0 until the first query creates it.
	 */
	protected class TaskAdapter extends BaseAdapter {

		private LayoutInflater flater;

		TaskAdapter(Context context) {
			flater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return null == list ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the task; callers read list themselves, as onItemClick
			// does.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TaskViewHolder holder;
			if (null == convertView) {
				holder = new TaskViewHolder();
				convertView = flater.inflate(
						R.layout.equipment_detail_element_layout, null);
				holder.deviceName = (TextView) convertView
						.findViewById(R.id.equip_name);
				holder.dealTime = (TextView) convertView
						.findViewById(R.id.finally_time);
				holder.dealTime.setWidth(50);
				holder.deviceLocation = (TextView) convertView
						.findViewById(R.id.equip_location);
				holder.equipAddress = (TextView) convertView
						.findViewById(R.id.equip_address);
				holder.nextTime = (TextView) convertView
						.findViewById(R.id.next_time);
				holder.nextTime.setWidth(50);
				convertView.setTag(holder);
			} else {
				holder = (TaskViewHolder) convertView.getTag();
			}
			PatrolTask g_patrolTask = list.get(position);
			// The row title is the parent name and device name joined by '-'; both times go
			// through formatNextTime and show blank when empty.
			holder.deviceName.setText(g_patrolTask.getParentDeviceName() + "-"
					+ g_patrolTask.getEquipName());
			String finalTime = g_patrolTask.getFinalTime();
			if (!AppUtils.isEmpty(finalTime)) {
				holder.dealTime
						.setText(EquipmentInspectActivity.formatNextTime(finalTime));
			} else {
				holder.dealTime.setText("");
			}

			holder.deviceLocation.setText(g_patrolTask.getDeviceNumber());
			String nextTime = g_patrolTask.getNextDealTime();
			if (!AppUtils.isEmpty(nextTime)) {
				holder.nextTime
						.setText(EquipmentInspectActivity.formatNextTime(nextTime));
			} else {
				holder.nextTime.setText("");
			}
			holder.equipAddress.setText(g_patrolTask.getBuildLocation());

			return convertView;
		}

	}

	/**
	 * Loads the task rows for the current target in the background and refills list on the UI
	 * thread. It reads param, the grade, the ids and the filters from the activity when it runs,
	 * so those must be set before startTaskQuery.
	 */
	protected class TaskQueryTask extends AsyncTask {

		ContentResolver contentResolver = getContentResolver();
		/**
		 * Keeps the search text so that onTaskResult can hand it on to SecondaryTaskLoader.
		 */
		String condition = null;

		@Override
		protected Object doInBackground(Object[] params) {
			return queryTasks((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onTaskResult((Cursor) result);
		}

		/**
		 * With no param it returns null, which leaves the list empty. Prefixed codes pick a join
		 * by prefix, and plain device codes pick one by deviceGrade; grade 0 also gives null.
		 * Every branch limits rows to the current user and a nonzero cycle, and adds the
		 * parent-name filter and text search when they are set.
		 */
		protected Cursor queryTasks(String... args) {
			Cursor cursor = null;
			if (args != null && args.length > 0) {
				condition = args[0];
			}

			String[] columns = null;
			String selection = null;
			StringBuilder sb = null;
			Uri uri = null;
			// 来源于扫描
			if (!AppUtils.isEmpty(param)) {
				// A param containing '@' but none of the three prefixes keeps only the user and
				// cycle conditions.
				if (param.contains("@")) {
					// 巡检路线
					if (param.contains("@06")) {
						// Route: tasks at every location of the route, found through
						// location_table, with their parent device's name.
						selection = " lt.userId ='"
								+ QPIApplication.getPreference("userId", "")
								+ "'  AND ei.userId ='"
								+ QPIApplication.getPreference("userId", "")
								+ "'  AND lt.partrolAddressId ='"
								+ escapeSql(partrolId) + "'  AND et.cycle <>'0' ";
						sb = new StringBuilder();
						sb.append("location_table lt INNER JOIN ")
								.append("equipment_task et ")
								.append(" ON (et.pointId = lt.locationId) ")
								.append(" INNER JOIN equipment_infor")
								.append(" ei ON ei.deviceId")
								.append(" = et.parentId");
						uri = QPIPhoneProvider.EQUIPMENT_LOCATION_TASK_INFOR_URI;
					} else {// 规则、巡检点
						selection = "ei.userId ='"
								+ QPIApplication.getPreference("userId", "")
								+ "'  AND et.userId ='"
								+ QPIApplication.getPreference("userId", "")
								+ "'  AND et.cycle <>'0' ";
						if (param.contains("@05")) {
							selection = selection + " AND et.ruleId ='"
									+ escapeSql(ruleId) + "'";
						} else if (param.contains("@01")) {
							selection = selection + " AND et.pointId ='"
									+ escapeSql(pointId) + "'";
						}

						sb = new StringBuilder();
						sb.append("equipment_task")
								.append(" et INNER JOIN equipment_infor")
								.append(" ei ON ei.deviceId")
								.append(" = et.parentId");
						uri = QPIPhoneProvider.EQUIPMENT_TASK_INFOR_URI;

					}

					// Skipped while deviceFlag is the default device_type text, so tasks under
					// every parent show.
					if (!AppUtils.isEmpty(deviceFlag)) {
						if (!getString(R.string.device_type).equals(deviceFlag)) {
							selection = selection + " AND "
									+ "parentDeviceName" + " ='" + escapeSql(deviceFlag)
									+ "'";
						}
					}

					if (!AppUtils.isEmpty(condition)) {
						selection = selection + " AND (et.deviceName LIKE '%"
								+ escapeSql(condition) + "%' OR et.deviceNumber LIKE '%"
								+ escapeSql(condition) + "%')";
					}

					columns = new String[] { "et.*",
							"ei.deviceName AS parentDeviceName" };

					// Sorted by nextTime, so the soonest task comes first.
					cursor = contentResolver.query(uri, columns, selection,
							new String[] { sb.toString() }, "nextTime asc ");

				} else {
					if (deviceGrade != 0) {
						// Grade 1: tasks whose sysId is the scanned first-grade device.
						if (deviceGrade == 1) {// 一级
							columns = new String[] { "et.*",
									"ei.deviceName AS parentDeviceName" };
							selection = " et.userId ='"
									+ QPIApplication.getPreference(
									"userId", "")
									+ "'  AND ei.userId ='"
									+ QPIApplication.getPreference(
									"userId", "")
									+ "'  AND et.sysId ='"
									+ equipId + "' AND et.cycle <>'0' ";

							if (!AppUtils.isEmpty(deviceFlag)) {
								if (!getString(R.string.device_type).equals(
										deviceFlag)) {
									selection = selection + " AND "
											+ "parentDeviceName" + " ='"
											+ escapeSql(deviceFlag) + "'";
								}
							}

							if (!AppUtils.isEmpty(condition)) {
								selection = selection + " AND (et.deviceName LIKE '%"
										+ escapeSql(condition) + "%' OR et.deviceNumber LIKE '%"
										+ escapeSql(condition) + "%')";
							}

							// 表名,字段不同情况
							sb = new StringBuilder();
							sb.append("equipment_task")
									.append(" et INNER JOIN equipment_infor")
									.append(" ei ON ei.deviceId")
									.append(" = et.parentId ");
							cursor = contentResolver
									.query(QPIPhoneProvider.EQUIPMENT_TASK_INFOR_URI,
											columns, selection,
											new String[] { sb.toString() },
											" et.nextTime asc ");

						} else if (deviceGrade == 2) {// 二级
							// Grade 2: tasks directly under the scanned device, labelled with its
							// name as a literal column because no join supplies one.
							columns = new String[] {
									"equipment_task.*",
									"'" + escapeSql(secDeviceName)
											+ "' AS parentDeviceName" };
							selection = "userId ='"
									+ QPIApplication.getPreference("userId", "")
									+ "'  AND parentId ='"
									+ secDeviceId + "'  AND cycle <>'0' ";
							if (!AppUtils.isEmpty(deviceFlag)) {
								if (!getString(R.string.device_type).equals(
										deviceFlag)) {
									selection = selection + " AND "
											+ "parentDeviceName" + " ='"
											+ escapeSql(deviceFlag) + "'";
								}
							}
							if (!AppUtils.isEmpty(condition)) {
								selection = selection + " AND (deviceName LIKE '%"
										+ escapeSql(condition) + "%' OR deviceNumber LIKE '%"
										+ escapeSql(condition) + "%')";
							}

							cursor = contentResolver
									.query(QPIPhoneProvider.EQUIPMENT_TASK_URI,
											columns, selection, null,
											"nextTime asc ");
						} else {// 设备编码（三级）
							// Grade 3: the task whose own number is the scanned code; this query
							// has no sort order.
							columns = new String[] {
									"et.*",
									"ei.deviceName AS parentDeviceName" };
							selection = " et.userId ='"
									+ QPIApplication.getPreference(
									"userId", "")
									+ "'  AND ei.userId ='"
									+ QPIApplication.getPreference(
									"userId", "")
									+ "'  AND et.deviceNumber ='"
									+ escapeSql(param) + "'  AND et.cycle <>'0' ";

							if (!AppUtils.isEmpty(deviceFlag)) {
								if (!getString(R.string.device_type).equals(
										deviceFlag)) {
									selection = selection + " AND "
											+ "parentDeviceName" + " ='"
											+ escapeSql(deviceFlag) + "'";
								}
							}
							if (!AppUtils.isEmpty(condition)) {
								selection = selection + " AND (et.deviceName LIKE '%"
										+ escapeSql(condition) + "%' OR et.deviceNumber LIKE '%"
										+ escapeSql(condition) + "%')";
							}

							// 表名,字段不同情况
							sb = new StringBuilder();
							sb.append("equipment_task")
									.append(" et INNER JOIN equipment_infor")
									.append(" ei ON ei.deviceId")
									.append(" = et.parentId ");
							cursor = contentResolver.query(
									QPIPhoneProvider.EQUIPMENT_TASK_INFOR_URI,
									columns, selection,
									new String[] { sb.toString() }, null);
						}

					}
				}
			}

			return cursor;

		}

		/**
		 * Clears list before filling, so each reload replaces the old rows. For grade 2, the
		 * second loader appends the scanned device's own tasks and runs the empty-list check
		 * itself, so this method returns early. Otherwise, an empty list after a record screen
		 * returned OK means nothing is left: show a toast and finish.
		 */
		protected void onTaskResult(Cursor cursor) {
			super.onPostExecute(cursor);
			if (null == list) {
				list = new ArrayList<PatrolTask>();
			} else {
				list.removeAll(list);
			}

			fillTaskList(cursor);
			// 二级
			if (deviceGrade == 2) {
				// 加载三级cursor
				new SecondaryTaskLoader().execute(new String[] { condition });
				adapter.notifyDataSetChanged();
				return;
			}

			if (list.size() == 0) {
				if ("111".equals(returnFlag)) {
					Toast.makeText(EquipmentFormListActivity.this,
							R.string.equip_finish_task, Toast.LENGTH_SHORT)
							.show();
					finish();
					return;
				}

				adapter.notifyDataSetChanged();
				return;
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 二级设备页面查找三级任务数据源
	 * 
	 */

	protected class SecondaryTaskLoader extends AsyncTask {

		ContentResolver contentResolver = getContentResolver();

		@Override
		protected Object doInBackground(Object[] params) {
			return querySecondaryTasks((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onSecondaryResult((Cursor) result);
		}

		/**
		 * Selects tasks whose deviceId is the scanned second-grade device itself, labelled with
		 * deviceName, which decodeDeviceCode set to its parent's name. filters[0] is the same
		 * search condition the main query used.
		 */
		protected Cursor querySecondaryTasks(String... filters) {
			String selection = "userId ='"
					+ QPIApplication.getPreference("userId", "")
					+ "'  AND deviceId ='" + secDeviceId
					+ "' AND cycle <> '0' ";

			if (!AppUtils.isEmpty(deviceFlag)) {
				if (!getString(R.string.device_type).equals(deviceFlag)) {
					selection = selection + " AND " + "parentDeviceName"
							+ " ='" + escapeSql(deviceFlag) + "'";
				}
			}
			if (!AppUtils.isEmpty(filters[0])) {
				selection = selection + " AND (deviceName LIKE '%"
						+ escapeSql(filters[0]) + "%' OR deviceNumber LIKE '%"
						+ escapeSql(filters[0]) + "%')";
			}
			// 表名，字段（二级设备任务）
			String[] columns = new String[] {
					"equipment_task.*",
					"'" + escapeSql(deviceName) + "' AS parentDeviceName" };

			Cursor cursor = contentResolver.query(
					QPIPhoneProvider.EQUIPMENT_TASK_URI, columns, selection,
					null, "nextTime asc ");
			return cursor;
		}

		/**
		 * Appends to list without clearing, so these rows follow the child rows, then runs the
		 * all-done check that the main loader skipped.
		 */
		protected void onSecondaryResult(Cursor cursor) {
			super.onPostExecute(cursor);
			fillTaskList(cursor);
			if (list.size() == 0 && "111".equals(returnFlag)) {
				Toast.makeText(EquipmentFormListActivity.this,
						R.string.equip_finish_task, Toast.LENGTH_SHORT)
						.show();
				finish();
				return;
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the soft keyboard that the search box may have opened.
		com.selnedor.util.AppUtils.hideKeyboard(this,this);
	}

	private void startSyncAll(){
		// Clears the pull-refresh flag so onMessage shows dialogs for this sync; commit writes the
		// flag before the task starts on the HTTP pool. The activity serves as both context and
		// listener.
		SharedPreferences.Editor editor = spf.edit();
		editor.putBoolean(AppConstants.IS_PULLREFRESH_EQUIP_TASK, false);
		editor.commit();
		EquipmentSyncTask2 task = new EquipmentSyncTask2(
				this, this);
		ThreadPools.HTTP_THREAD_POOL.execute(task);
	}
	
	/**
	 * 确认后拍照并批量提交当前任务列表
	 */
	private void confirmSubmitAll() {
		// Only when at least one task is listed does confirmation open the camera for a photo; its
		// result goes through onActivityResult to the submit screen. An empty list shows the
		// all-done toast instead.
		new AlertDialog.Builder(EquipmentFormListActivity.this)
				.setMessage(
						getString(R.string.equip_submit_all_task_remind))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(null != list && list.size()>0){
									Intent it = new Intent(
											EquipmentFormListActivity.this,
											QPICameraActivity.class);
									it.putExtra("IS_VIDEO", false);
									startActivityForResult(it,
											REQUEST_PHOTO);
								}
								else
									Toast.makeText(EquipmentFormListActivity.this,
											R.string.equip_finish_task, Toast.LENGTH_SHORT)
											.show();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}
						}).create().show();
	}
	
}
