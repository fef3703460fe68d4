/*
 * Drives a screen where an inspector fills in an inspection or maintenance form for one device at
 * a time and saves the result to local content providers. Device records come either from the
 * launching intent or from InspectLoadTask, which rebuilds the task with showLoading and joins
 * device, record and standard tables. showCurrentRecord then turns the record's extended-column
 * JSON into field views through parseFormFields and buildFormViews. Photos flow through the grid
 * listeners, showPhotoSourceDialog, onActivityResult and MediaResultTask into matching path lists
 * and adapter lists. Submission runs submitRecord, validateAndSubmit, a background
 * saveAttachmentsAndRecord and then handleSubmitResult, which either finishes or moves index to
 * the next device; initViews must run first because it creates the lists these steps share.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.MediaRecorderActivity;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.maintain.ui.NewOrderActivity;
import com.talvifen.model.DeviceState2;
import com.talvifen.model.JsonData;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.storehouse.ui.SysApplication;
import com.talvifen.ui.customviews.AttachmentFileAdapter;
import com.talvifen.util.AppUtils;
import com.talvifen.util.ImageUtil;
import com.talvifen.util.MessageRunnable;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 巡检表单记录界面
 */
public class InspectFormRecordActivity extends PNBaseActivity implements View.OnClickListener,
		FieldBaseLayout.FieldLayoutListener, MessageRunnable.MessageListener2 {

	/**
	 * Ordered devices of the current task. index points into it, and handleSubmitResult writes the
	 * standard-applied record back into it when it advances.
	 */
	private List<InspectDeviceRecord> mList = new ArrayList<InspectDeviceRecord>();

	private TextView mTvTitle; // 标题栏
	private Button btnRight; // 在有需要时控制显隐
	private LayoutInflater mLayoutInflater; // 布局填充器
	/**
	 * Paths of general attachments. They are counted against PHOTO_XUNJIAN_UPPER and
	 * mNeedAttachSize, and saved as rows by saveAttachmentsAndRecord. The list runs parallel to
	 * mAttachmentsDataHolder, which holds one extra trailing add placeholder.
	 */
	private ArrayList<String> mAttachments; // 附件

	/**
	 * Parsed field descriptors. parseFormFields clears and refills it for each device, and it is
	 * sorted by each field's sort value before views are built.
	 */
	private List<JsonData> mFields; // 表单字段
	/**
	 * Its children are field layouts interleaved with plain divider Views. submitRecord walks them
	 * in order, and onActivityResult addresses them by child index.
	 */
	private LinearLayout mFormLayout; // 整个表单的父节点

	// 以下数据用于标识当前页面
	private InspectDeviceRecord mCurRecord; // 当前正在填写的巡检表单记录
	/**
	 * Starts from the "index" extra, defaulting to 0. handleSubmitResult increments it after a
	 * next or stop submit, and InspectLoadTask.onPostExecute uses it to pick from the reloaded
	 * list.
	 */
	private int index; // 列表状态下 当前表单在列表中的位置
	private boolean isHideNext; // 从外部传递过来 指定 隐藏 掉 下一台 按钮
	/**
	 * Taken from the intent. When it is empty, saveAttachmentsAndRecord generates one UUID and
	 * keeps it in this field, so later devices saved in the same session share that value.
	 */
	private String roadId; // 路书ID
	/**
	 * Set during submitRecord or by the out-of-range dialog. saveAttachmentsAndRecord writes it as
	 * patrolStatus "2" and then clears it.
	 */
	private boolean isExcept; // 标识当前表单是否有异常项，有则为true 反之false
	private boolean isHome; // 是否从外部直接进入这个界面

	// 可能是多个设备，故需要以列表形式存放（外部传递）这些数据用于保存记录并能前后切换显示
	private String mDeviceId; // 如果是指定设备，则传进来。精确查询
	private InspectTask mTask; // 当前任务
	private String mUserId; // 登录用户ID
	private String mTaskId; // 当前传递过来的单据ID
	/**
	 * Filled by loadRecordsFromCursor from the first joined record of this task that has a road
	 * id. It is forwarded to InspectFinishedSubmitActivity after request 10.
	 */
	private String mRoadId; // 从对应数据库中查询出来
	/**
	 * Set by showLoading. When true, InspectLoadTask runs no device query and onPostExecute shows
	 * the expired message and finishes.
	 */
	private boolean isTaskTimeOut;

	/*********************** 页面控件 ************************/
	private TextView standarDetail = null; // 显示标准 TextView
	private EditText detailRecord = null; // 补充记录 EditText
	private ProgressDialog mProgressDialog = null;

	private TextView equipSubmit = null; // 提交记录
	private TextView equipRepair = null; // 维修按钮，隐藏
	private TextView equipStop = null; // 暂停维保
	private TextView equipNext = null; // 提交记录并查看下一台设备

	private TextView mTvOrder;// 下单维修控件

	private PopupWindow popupWindow;// 显示设备状态选择弹出框

	private TextView mTvDeviceName;// 设备名称

	private TextView mTvDeviceCode;// 设备编号
	private TextView mTvSchedule;// 巡检进度

	// 定义日期类：
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	// 添加附件总控件
	private LinearLayout viewAttach;

	/**
	 * Submit types passed to submitRecord. Only these three values reach the background save in
	 * validateAndSubmit, and STOP_EQUIP_FLAG also skips the required-field checks.
	 */
	private static final String EQUIP_SUBMIT_FLAG = "1";
	private static final String NEXT_EQUIP_FLAG = "2";
	private static final String STOP_EQUIP_FLAG = "3";

	/**
	 * Photo caps per group. A grid listener refuses its add placeholder once the list already
	 * holds the cap: 5 general photos for task type "1", 1 before, 10 during and 1 after
	 * maintenance.
	 */
	private static final int PHOTO_XUNJIAN_UPPER = 5;
	private static final int PHOTO_MAINTAIN_BEFORE_UPPER = 1;
	private static final int PHOTO_MAINTAIN_IN_UPPER = 10;
	private static final int PHOTO_MAINTAIN_AFTER_UPPER = 1;

	/**
	 * 0x112 is 274, the same value MediaResultTask handles as the photo fileType. The picker
	 * branch of onActivityResult therefore tags its rebuilt results with this constant.
	 */
	public static final int REQUEST_PHOTO = 0x112;
	private static final int REQUEST_QPI_ATTACHMENT = 0x920;
	public static final int REQUEST_PICK = 0x119;

	/**
	 * SMALLER and BIGGER are arg1 values for MSG_RESIZE in BottomLayoutHandler. BIGGER shows
	 * bottom_layout and any other value hides it.
	 */
	private static final int SMALLER = 2;

	private static final int BIGGER = 1;

	private static final int MSG_RESIZE = 1;

	private AttachmentFileAdapter mAttachmentAdapter;
	private GridView gvRecordAttachment;
	/**
	 * Adapter-backed list for the general grid. After initViews or resetForm its last element is
	 * btnAddAttachmentHolder, and MediaResultTask inserts new items just before it.
	 */
	private ArrayList<MediaAttachment> mAttachmentsDataHolder;
	/**
	 * Placeholder item with pathType 289. gvListener tests for that value to open the photo-source
	 * dialog instead of a file.
	 */
	private MediaAttachment btnAddAttachmentHolder;

	/**
	 * Each entry's fileId is the id given to the field through setImageId, and its detailId is the
	 * field's paramId. Entries are saved as FIELD_ATTACHMENT rows.
	 */
	private List<MediaAttachment> mFieldAttachments; // 存储表单中拍照结果的辅助字段。

	public static final int ROUNT_REQUEST_PHOTO = 2102036;

	private BottomLayoutHandler mHandler = new BottomLayoutHandler();

	// 定义保养前
	private LinearLayout mBeforeLayout;
	/**
	 * Before-maintenance paths, capped at one. validateAndSubmit requires at least one for task
	 * type "2"; the during (mIngAttachments) and after (mAfterAttachments) lists follow the same
	 * rules with their own caps.
	 */
	private ArrayList<String> mBeforeAttachments;
	private ArrayList<MediaAttachment> mBeforeDataHolder;
	private MediaAttachment btnAddBefore;
	private AttachmentFileAdapter mBeforeAdapter;
	private GridView mBeforeGridView;
	// 定义保养中
	private LinearLayout mIngLayout;
	private ArrayList<String> mIngAttachments;
	private ArrayList<MediaAttachment> mIngDataHolder;
	private MediaAttachment btnAddIng;
	private AttachmentFileAdapter mIngAdapter;
	private GridView mIngGridView;
	// 定义保养后
	private LinearLayout mAfterLayout;
	private ArrayList<String> mAfterAttachments;
	private ArrayList<MediaAttachment> mAfterDataHolder;
	private MediaAttachment btnAddAfter;
	private AttachmentFileAdapter mAfterAdapter;
	private GridView mAfterGridView;
	/**
	 * Picker request codes for the before, during and after groups (0x120 to 0x122).
	 * showPhotoSourceDialog chooses one from the placeholder's useType of 1, 2 or 3.
	 */
	public static final int REQUEST_PICK_BEFORE = 0x120;
	public static final int REQUEST_PICK_ING = 0x121;
	public static final int REQUEST_PICK_AFTER = 0x122;

	/**
	 * 0x115 is 277, equal to the recording case in MediaResultTask. The grid listeners never open
	 * items whose pathType equals this value.
	 */
	public static final int REQUEST_MEGAPHONE = 0x115;

	/**
	 * Media-screen request codes for the three maintenance groups, 0x921 to 0x923. Together with
	 * the matching REQUEST_PICK_* codes they decide which list a result joins in MediaResultTask.
	 */
	private static final int REQUEST_QPI_ATTACHMENT_BEFORE = REQUEST_QPI_ATTACHMENT + 1;
	private static final int REQUEST_QPI_ATTACHMENT_ING = REQUEST_QPI_ATTACHMENT + 2;
	private static final int REQUEST_QPI_ATTACHMENT_AFTER = REQUEST_QPI_ATTACHMENT+3;

	/**
	 * Chosen in the state popup and written into every record row. resetForm clears them, so they
	 * stay empty for ordinary submits.
	 */
	private String mDeviceStateId = "";
	private String mDeviceStateName = "";

	/**
	 * Reset in parseFormFields and increased by each fileAffix field's fileNum in addAttachLayout.
	 * validateAndSubmit compares it only with the general attachment count.
	 */
	private int mNeedAttachSize = 0; // 表单要求的照片总数

	/**
	 * Click handler for the general grid. The add placeholder opens the photo-source dialog,
	 * subject to a cap that applies only to task type "1"; any other item is opened as a file.
	 */
	private AdapterView.OnItemClickListener gvListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MediaAttachment attach = mAttachmentsDataHolder.get(position);
			if (attach != null) {
				if (attach.pathType == 289) {
					// 添加按钮：选取照片
					if ("1".equals(mTask.getTaskType() + "") && mAttachments.size() > (PHOTO_XUNJIAN_UPPER - 1)) {
						// Reached for task type "1" once 5 or more photos exist: 5 >
						// PHOTO_XUNJIAN_UPPER - 1 = 4, so the sixth add is refused. Other task
						// types have no cap here.
						Toast.makeText(
								InspectFormRecordActivity.this,
								getString(R.string.maintain_photo_state_upper,
										getString(R.string.shebeixunjian), PHOTO_XUNJIAN_UPPER), Toast.LENGTH_LONG).show();
					} else {
						// The placeholder's useType selects which group of request codes
						// showPhotoSourceDialog uses.
						showPhotoSourceDialog(attach.useType);
					}

				} else if (attach.pathType != REQUEST_MEGAPHONE) {
					// 打开已添加的附件
					mProgressDialog = AppUtils.showProgressDialogById(InspectFormRecordActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
					// Any item other than the placeholder or a REQUEST_MEGAPHONE item is opened
					// through AppUtils.decryptAndOpenFile. The shared progress dialog is reused or
					// created by showProgressDialogById.
					AppUtils.decryptAndOpenFile(attach.mediaFile.getPath(), InspectFormRecordActivity.this, mProgressDialog);
				}
			}
		}

	};

	/**
	 * Same flow for the before-maintenance grid. With a cap of 1, size 1 > 0 refuses every add
	 * once a photo is present.
	 */
	private AdapterView.OnItemClickListener gvListenerBefore = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MediaAttachment attach = mBeforeDataHolder.get(position);
			if (attach != null) {
				if (attach.pathType == 289) {
					// 添加按钮：选取照片
					if (mBeforeAttachments
							.size() > (PHOTO_MAINTAIN_BEFORE_UPPER - 1)) {
						Toast.makeText(
								InspectFormRecordActivity.this,
								getString(
										R.string.maintain_photo_state_upper,
										getString(R.string.maintain_photo_before),
										PHOTO_MAINTAIN_BEFORE_UPPER),
								Toast.LENGTH_LONG).show();
					} else {
						showPhotoSourceDialog(attach.useType);
					}

				} else if (attach.pathType != REQUEST_MEGAPHONE) {
					// 打开已添加的附件
					mProgressDialog = AppUtils.showProgressDialogById(InspectFormRecordActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
					AppUtils.decryptAndOpenFile(attach.mediaFile.getPath(), InspectFormRecordActivity.this, mProgressDialog);
				}
			}
		}

	};
	/**
	 * During-maintenance grid: the tenth photo is still accepted, while an eleventh add is refused
	 * because 10 > 9.
	 */
	private AdapterView.OnItemClickListener gvListenerIng = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			MediaAttachment attach = mIngDataHolder
					.get(position);
			if (attach != null) {
				if (attach.pathType == 289) {
					// 添加按钮：选取照片

					if ((mIngAttachments.size()) > (PHOTO_MAINTAIN_IN_UPPER - 1)) {
						Toast.makeText(
								InspectFormRecordActivity.this,
								getString(
										R.string.maintain_photo_state_upper,
										getString(R.string.maintain_photo_in),
										PHOTO_MAINTAIN_IN_UPPER),
								Toast.LENGTH_LONG).show();
					} else {
						showPhotoSourceDialog(attach.useType);
					}

				} else if (attach.pathType != REQUEST_MEGAPHONE) {
					// 打开已添加的附件
					mProgressDialog = AppUtils.showProgressDialogById(InspectFormRecordActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
					AppUtils.decryptAndOpenFile(attach.mediaFile.getPath(), InspectFormRecordActivity.this, mProgressDialog);
				}
			}
		}

	};
	/**
	 * After-maintenance grid, capped at one photo like the before grid.
	 */
	private AdapterView.OnItemClickListener gvListenerAfter = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			MediaAttachment attach = mAfterDataHolder
					.get(position);
			if (attach != null) {
				if (attach.pathType == 289) {
					// 添加按钮：选取照片

					if (mAfterAttachments.size() > (PHOTO_MAINTAIN_AFTER_UPPER - 1)) {
						Toast.makeText(
								InspectFormRecordActivity.this,
								getString(
										R.string.maintain_photo_state_upper,
										getString(R.string.maintain_photo_after),
										PHOTO_MAINTAIN_AFTER_UPPER),
								Toast.LENGTH_LONG).show();
					} else {
						showPhotoSourceDialog(attach.useType);
					}

				} else if (attach.pathType != REQUEST_MEGAPHONE) {
					// 打开已添加的附件
					mProgressDialog = AppUtils.showProgressDialogById(
							InspectFormRecordActivity.this, -1,
							R.string.please_wait_for_a_sec, true, false,
							mProgressDialog);
					AppUtils.decryptAndOpenFile(attach.mediaFile.getPath(),
							InspectFormRecordActivity.this, mProgressDialog);
				}
			}
		}

	};

	/**
	 * Position 0 opens QPIMediaActivity with video and voice hidden, and position 1 opens the
	 * system content picker for images. useType 1, 2 or 3 selects the before, during or after
	 * request code. Any other value keeps the general codes, so the result later lands in
	 * mAttachments.
	 */
	private void showPhotoSourceDialog(final int useType) {
		String[] items = {"", "从手机中选取照片"};
		AlertDialog.Builder builder = new AlertDialog.Builder(
				InspectFormRecordActivity.this);
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed first so it does not stay on screen behind the launched
				// activity.
				dialog.dismiss();
				switch (which) {
					case 0: {
						Intent intent = new Intent(InspectFormRecordActivity.this, QPIMediaActivity.class);
						intent.putExtra("hideVideo", true);
						intent.putExtra("hideVoice", true);
						int requestCode = REQUEST_QPI_ATTACHMENT;
						if (useType == 1) {
							requestCode = REQUEST_QPI_ATTACHMENT_BEFORE;
						} else if (useType == 2) {
							requestCode = REQUEST_QPI_ATTACHMENT_ING;
						} else if (useType == 3) {
							requestCode = REQUEST_QPI_ATTACHMENT_AFTER;
						}
						startActivityForResult(intent, requestCode);
					}
					break;
					case 1: {
						Intent i = new Intent(Intent.ACTION_GET_CONTENT, null);
						i.setType("image/*");
						int requestCode = REQUEST_PICK;
						if (useType == 1) {
							requestCode = REQUEST_PICK_BEFORE;
						} else if (useType == 2) {
							requestCode = REQUEST_PICK_ING;
						} else if (useType == 3) {
							requestCode = REQUEST_PICK_AFTER;
						}
						startActivityForResult(i, requestCode);
					}
					break;
					default:
						break;
				}
			}
		});

		builder.show();
	}

	/**
	 * There are two start paths. When the deviceList extra is present, the record at index is
	 * shown at once. Otherwise the list is rebuilt on InspectLoadTask behind a progress dialog,
	 * and initViews and showCurrentRecord run in its onPostExecute.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inspect_form_record_layout);
		SysApplication.getInstance().addActivity(this);

		viewAttach = (LinearLayout) findViewById(R.id.view_attach);

		// 取得传递过来的数据
		Intent intent = getIntent();
		isHideNext = intent.getBooleanExtra("isHideNext", false);
		isHome = intent.getBooleanExtra("ishome", false);
		// This record is replaced by the list entry at index whenever a non-empty list is passed.
		mCurRecord = (InspectDeviceRecord) intent.getSerializableExtra("inspectObj");
		mList = (List<InspectDeviceRecord>) intent.getSerializableExtra("deviceList");
		index = intent.getIntExtra("index", 0);
		roadId = intent.getStringExtra("roadid");
		mDeviceId = intent.getStringExtra("mDeviceId");

		mUserId = QPIApplication.getPreference("userId", "");
		mTaskId = intent.getStringExtra("mTaskId");
		mTask = (InspectTask) intent.getSerializableExtra("InspectTask");
		// On this path mTask must come from the intent, because initViews reads its task type.
		if (mList != null) {
			if (mList != null && mList.size() > 0) {
				mCurRecord = mList.get(index);
			}
			initViews();
			showCurrentRecord();

		} else {
			// 如果数据传递有问题 则 自己查数据库重新获取
			mList = new ArrayList<InspectDeviceRecord>();

			mProgressDialog = AppUtils.showProgressDialogById(this, -1,
					R.string.please_wait_for_a_sec, true, false,
					mProgressDialog);
			InspectLoadTask mInspectLoadTask = new InspectLoadTask();
			mInspectLoadTask.execute();
		}

	}

	/**
	 * Rebuilds mTask from the first task row matching mTaskId; it is called from
	 * InspectLoadTask.doInBackground, so it runs off the main thread. With no matching row, mTask
	 * stays a new, unfilled InspectTask. For a taskCategory 1 task past its fullEndDate, it sets
	 * taskState "2" for this user's rows with cycle other than '0' and raises isTaskTimeOut.
	 */
	public void showLoading() {

		isTaskTimeOut = false;
		// 获取指定(taskId)的巡检任务
		mTask = new InspectTask();
		Cursor c = null;
		String selection = "taskId =? ";
		c = this.getContentResolver().query(
				QPIPhoneProvider.INSPECT_TASK_URI, null,
				selection, new String[] { String.valueOf(mTaskId) }, null);
		if (c != null && c.moveToFirst()) {
			int taskCategory = c.getInt(c
					.getColumnIndex("taskCategory"));
			String fullEndDate = c.getString(c
					.getColumnIndex("fullEndDate"));
			mTask.setFullEndDate(fullEndDate);
			mTask.setTaskCategory(taskCategory);
			String taskId = c
					.getString(c.getColumnIndex("taskId"));
			mTask.setTaskId(taskId);
			mTask.setTaskState(c.getString(c.getColumnIndex("taskState")));
			mTask.setStandardLeveId(c.getString(c.getColumnIndex("standardLeveId")));
			mTask.setUserName(QPIApplication.getPreference("userName", ""));
			mTask.setStartTime(c.getString(c.getColumnIndex("startTime")));
			final String endTime = c.getString(c.getColumnIndex("endTime"));
			mTask.setEndTime(endTime);
			mTask.setIntervalType(c.getString(c.getColumnIndex("intervalType")));
			mTask.setIntervalNum(c.getString(c.getColumnIndex("intervalNum")));
			mTask.setCycle(c.getString(c.getColumnIndex("cycle")));
			mTask.setCurrId(c.getString(c.getColumnIndex("currId")));
			mTask.setCurrName(c.getString(c.getColumnIndex("currName")));
			mTask.setTaskSource(c.getInt(c.getColumnIndex("task_source")));
			String projectId = c.getString(c.getColumnIndex("projectId"));
			mTask.setProjectId(projectId);
			String deviceId = c.getString(c.getColumnIndex("deviceId"));
			mTask.setDeviceIds(deviceId);
			mTask.setUserId(c.getString(c.getColumnIndex("userId")));
			mTask.setUserName(QPIApplication.getPreference("userName", ""));
			mTask.setProjectName(c.getString(c.getColumnIndex("projectName")));
			mTask.setLocationId(c.getString(c.getColumnIndex("locationId")));
			mTask.setLocationName(c.getString(c.getColumnIndex("locationName")));

			String taskType = c.getString(c.getColumnIndex("taskType"));
			mTask.setTaskType(taskType);
			mTask.setFinalTime(c.getString(c.getColumnIndex("handleTime")));
			mTask.setNextDealTime(c.getString(c.getColumnIndex("nextTime")));
			mTask.setStandardSampleRate(c.getInt(c.getColumnIndex("sampleRate")));
			mTask.setRuleName(c.getString(c.getColumnIndex("ruleName")));

			mTask.setIsScan(c.getInt(c.getColumnIndex("isScan")));
			mTask.setRuleId(c.getString(c.getColumnIndex("deviceRuleId")));
			mTask.setSystemId(c.getString(c.getColumnIndex("deviceSystemId")));
			mTask.setFullStartDate(c.getString(c.getColumnIndex("fullStartDate")));
			mTask.setHelpUserInfo(c.getString(c.getColumnIndex("helpUserInfo")));
			mTask.setRuleInfo(c.getString(c.getColumnIndex("ruleInfo")));

			if(taskCategory==1){
				if(isTaskTimedOut(fullEndDate)){ // 任务过期 则改变任务状态
					ContentValues cv = new ContentValues();
					cv.put("taskState", "2");
					String where = "userId =?  AND taskId =? AND cycle<>'0'";

					getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI,
							cv,where, new String[] { String.valueOf(mUserId), String.valueOf(mTaskId) });
					isTaskTimeOut = true;
				}
			}
		}
		// Closes the cursor whether or not a row was found.
		if (c != null && !c.isClosed())
			c.close();
	}

	/**
	 * Turns a comma-separated id list into the body of a SQL IN list. Each piece is trimmed, one
	 * pair of surrounding single quotes is removed, empty pieces are skipped, and the rest are
	 * quoted with DatabaseUtils.sqlEscapeString. Example: " 'a', b,, " becomes 'a','b', and o'k
	 * becomes 'o''k'.
	 */
	private static String toSqlInList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids.split(",")) {
			String v = id.trim();
			if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
				v = v.substring(1, v.length() - 1);
			}
			if (v.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(DatabaseUtils.sqlEscapeString(v));
		}
		return sb.toString();
	}

	/**
	 * Appends one InspectDeviceRecord per row to mList in cursor order, then closes the cursor. A
	 * null cursor, as after a timeout, leaves mList untouched. Each record gets its standard
	 * through InspectTaskUtils.applyStandard before the state and submission columns are copied.
	 */
	private void loadRecordsFromCursor(Cursor cursor) {
		if (cursor != null) {
			// On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				InspectDeviceRecord record = new InspectDeviceRecord();
				// Uses mTaskId rather than the row, because LEFT JOIN rows with no matching record
				// carry a null record.taskId.
				record.setTaskId(mTaskId);
				record.setEquipName(cursor
						.getString(cursor
								.getColumnIndex("deviceName")));
				record.setDeviceId(cursor
						.getString(cursor
								.getColumnIndex("deviceId")));
				record.setDeviceNumber(cursor
						.getString(cursor
								.getColumnIndex("deviceNumber")));
				record.setDeviceCode(cursor.getString(cursor
						.getColumnIndex("deviceCode")));
				record.setBuildLocation(cursor.getString(cursor
						.getColumnIndex("buildingLocations")));

				InspectTaskUtils.applyStandard(record, this);
				record.setDeviceStateId(cursor.getString(cursor
						.getColumnIndex("deviceStateId")));
				record.setDeviceStateName(cursor.getString(cursor
						.getColumnIndex("deviceStateName")));
				String taskId = cursor
						.getString(cursor
								.getColumnIndex("taskId"));
				record.setSubmitTime(cursor
						.getString(cursor
								.getColumnIndex("submitTime")));
				record.setRecordId(cursor
						.getString(cursor
								.getColumnIndex("recordId")));
				record.setExtendResult(cursor.getString(cursor
						.getColumnIndex("extendedResult")));
				String itemRoadId = cursor
						.getString(cursor
								.getColumnIndex("roadId"));
				// mRoadId is taken from the first row of this task that has a road id and is never
				// replaced afterwards. A non-empty itemRoadId means a record row was joined, so
				// taskId is not null here.
				if (AppUtils.isEmpty(mRoadId) && !AppUtils.isEmpty(itemRoadId)) {
					if (!AppUtils.isEmpty(mTaskId) && taskId.equals(mTaskId)) {
						mRoadId = itemRoadId;
					}
				}
				int isSync = cursor
						.getInt(cursor
								.getColumnIndex("isSyncStatus"));
				record.setIsSync(isSync);
				mList.add(record);

				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	/**
	 * Binds widgets and builds four grid adapters, each backed by a list that starts with a single
	 * add placeholder (type 288, pathType 289). useType 1 to 3 routes picking to the maintenance
	 * groups. It must run once before showCurrentRecord, submitRecord or any media result, and it
	 * requires a non-null mTask.
	 */
	private void initViews() { // 初始化控件
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);

		mLayoutInflater = getLayoutInflater();

		mAttachments = new ArrayList<String>();

		mFields = new ArrayList<JsonData>();

		mFormLayout = (LinearLayout) findViewById(R.id.formLayout);

		// 显示标准 TextView
		standarDetail = (TextView) findViewById(R.id.inspect_standard_value);
		detailRecord = (EditText) findViewById(R.id.inspect_detail);
		equipSubmit = (TextView) findViewById(R.id.equip_submit);
		equipStop = (TextView) findViewById(R.id.stop_equip);
		equipStop.setOnClickListener(this);
		equipRepair = (TextView) findViewById(R.id.equip_repair);
		// 隐藏维修按钮
		equipRepair.setVisibility(View.GONE);

		equipNext = (TextView) findViewById(R.id.next_equip);
		// When isHideNext is true, the next button is hidden and gets no click listener.
		if (isHideNext) {
			equipNext.setVisibility(View.GONE);
		} else {
			equipNext.setOnClickListener(this);
		}

		mTvOrder = (TextView) findViewById(R.id.tvOrder);
		mTvOrder.setVisibility(View.VISIBLE);
		mTvOrder.setOnClickListener(this);

		equipSubmit.setOnClickListener(this);

		mTvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
		mTvDeviceCode = (TextView) findViewById(R.id.tvDeviceCode);
		mTvSchedule = (TextView) findViewById(R.id.tv_inspect_schedule);

		mFieldAttachments = new ArrayList<MediaAttachment>();

		// 始终在集合最后显示添加按钮
		mAttachmentsDataHolder = new ArrayList<MediaAttachment>();

		btnAddAttachmentHolder = new MediaAttachment();
		btnAddAttachmentHolder.type = 288;
		btnAddAttachmentHolder.pathType = 289;
		mAttachmentsDataHolder.add(btnAddAttachmentHolder);
		mAttachmentAdapter = new AttachmentFileAdapter(mAttachmentsDataHolder,
				InspectFormRecordActivity.this);
		gvRecordAttachment = (GridView) findViewById(R.id.iv_attachment_gridview);
		gvRecordAttachment.setAdapter(mAttachmentAdapter);
		gvRecordAttachment.setOnItemClickListener(gvListener);
		// 保养前
		mBeforeLayout = (LinearLayout) findViewById(R.id.beforeLayout);
		mBeforeAttachments = new ArrayList<String>();
		mBeforeDataHolder = new ArrayList<MediaAttachment>();
		btnAddBefore = new MediaAttachment();
		btnAddBefore.type = 288;
		btnAddBefore.pathType = 289;
		btnAddBefore.useType = 1;
		mBeforeDataHolder.add(btnAddBefore);
		mBeforeAdapter = new AttachmentFileAdapter(mBeforeDataHolder,
				InspectFormRecordActivity.this);
		mBeforeGridView = (GridView) findViewById(R.id.gridview_before);
		mBeforeGridView.setAdapter(mBeforeAdapter);
		mBeforeGridView.setOnItemClickListener(gvListenerBefore);

		// 保养中
		mIngLayout = (LinearLayout) findViewById(R.id.ingLayout);
		mIngAttachments = new ArrayList<String>();
		mIngDataHolder = new ArrayList<MediaAttachment>();
		btnAddIng = new MediaAttachment();
		btnAddIng.type = 288;
		btnAddIng.pathType = 289;
		btnAddIng.useType = 2;
		mIngDataHolder.add(btnAddIng);
		mIngAdapter = new AttachmentFileAdapter(mIngDataHolder,
				InspectFormRecordActivity.this);
		mIngGridView = (GridView) findViewById(R.id.gridview_ing);
		mIngGridView.setAdapter(mIngAdapter);
		mIngGridView.setOnItemClickListener(gvListenerIng);

		// 保养后
		mAfterLayout = (LinearLayout) findViewById(R.id.afterLayout);
		mAfterAttachments = new ArrayList<String>();
		mAfterDataHolder = new ArrayList<MediaAttachment>();
		btnAddAfter = new MediaAttachment();
		btnAddAfter.type = 288;
		btnAddAfter.pathType = 289;
		btnAddAfter.useType = 3;
		mAfterDataHolder.add(btnAddAfter);
		mAfterAdapter = new AttachmentFileAdapter(mAfterDataHolder,
				InspectFormRecordActivity.this);
		mAfterGridView = (GridView) findViewById(R.id.gridview_after);
		mAfterGridView.setAdapter(mAfterAdapter);
		mAfterGridView.setOnItemClickListener(gvListenerAfter);

		// Concatenating with "" turns the task type into text, so a null type becomes "null" and
		// takes the general-grid branch. Type "2" shows the three maintenance grids instead.
		if (("2").equals(mTask.getTaskType() + "")) {
			gvRecordAttachment.setVisibility(View.GONE);
			mBeforeLayout.setVisibility(View.VISIBLE);
			mIngLayout.setVisibility(View.VISIBLE);
			mAfterLayout.setVisibility(View.VISIBLE);
		} else {
			gvRecordAttachment.setVisibility(View.VISIBLE);
			mBeforeLayout.setVisibility(View.GONE);
			mIngLayout.setVisibility(View.GONE);
			mAfterLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Renders mCurRecord, which must be non-null: field views, standard text, device name and
	 * code, and a progress label. It is called after initViews at start and after resetForm when
	 * moving to the next device.
	 */
	private void showCurrentRecord() {
		if (mCurRecord != null && !AppUtils.isEmpty(mCurRecord.getEquipName())) {
			mTvTitle.setText("");
		} else {
			mTvTitle.setText("");
		}
		// 解析并生成表单
		parseFormFields();

		String detail = mCurRecord.getStandardDetail();
		if (!AppUtils.isEmpty(detail)) {
			standarDetail.setText(detail);
		}

		// 设备名称
		mTvDeviceName.setText(mCurRecord.getEquipName());
		// 设备编号
		mTvDeviceCode.setText(mCurRecord.getDeviceCode());
		// 巡检进度
		int progress = 1;
		// Progress starts at 1 and adds one per record that has a submit time. For example, 4
		// devices with 2 submitted shows "3/4".
		for (int i = 0; i < mList.size(); i++) {
			if (!AppUtils.isEmpty(mList.get(i).getSubmitTime())) {
				++progress;
			}
		}
		String schedule = progress + "/" + mList.size();
		mTvSchedule.setText(schedule);

	}

	/**
	 * Loads the task and its devices. doInBackground runs showLoading and then the device query,
	 * and onPostExecute builds the list and the views on the main thread.
	 */
	protected class InspectLoadTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {

			Cursor cursor = null;

			showLoading(); // 加载任务
			if (!isTaskTimeOut) {
				// An explicit mDeviceId takes priority over the task's device list, and one
				// trailing comma is removed, so "a,b," becomes "a,b" before toSqlInList.
				String devicesSourceId = mTask.getDeviceIds();
				if (!AppUtils.isEmpty(mDeviceId)) {
					devicesSourceId = mDeviceId;
				} else if (!AppUtils.isEmpty(devicesSourceId)) {
					if (devicesSourceId.length() - 1 == devicesSourceId
							.lastIndexOf(",")) {
						devicesSourceId = devicesSourceId.substring(0,
								devicesSourceId.lastIndexOf(","));
					}
				}

				if (!AppUtils.isEmpty(devicesSourceId)) {
					devicesSourceId = toSqlInList(devicesSourceId);
				}

				// Restricts devices to the current user and the IN list, with the user id escaped.
				String selection = "info.userId ="
						+ DatabaseUtils.sqlEscapeString(String.valueOf(mUserId))
						+ "  AND info.deviceId in(" + devicesSourceId + ") ";

				String[] projection = new String[] {
						"info.*",
						"record.taskId",
						"record.submitTime",
						"record.recordId",
						"record.extendedResult",
						"record.deviceStateId",
						"record.deviceStateName",
						"record.isSyncStatus",
						"record.roadId" };

				// The LEFT JOIN keeps every device and leaves record columns null when this user
				// has no record for the task. For cycles other than "1", only records submitted at
				// or after the task's final time match, so earlier periods look unsubmitted. The
				// INNER JOIN drops devices with no standard at the task's standard level.
				StringBuilder sqlSB = new StringBuilder();

				sqlSB.append("equipment_infor")
						.append(" info")
						.append(" LEFT JOIN ")
						.append("equipment_record")
						.append(" record ")

						.append(" ON (info.deviceId = record.deviceId")
						// 按任务ID关联巡检记录
						.append(" AND record.taskId = "
								+ DatabaseUtils.sqlEscapeString(String.valueOf(mTaskId)) + " ")
						.append(" AND record.userId = "
								+ DatabaseUtils.sqlEscapeString(String.valueOf(mUserId)) + " ")
						// 取本周期完成的记录
						.append("1".equals(mTask.getCycle()) ? ""
								: " AND record.submitTime >= "
																		+ DatabaseUtils.sqlEscapeString(String.valueOf(mTask.getFinalTime()))
														+ " ")
						.append(") ").append(" INNER JOIN ")
						.append("inspect_standard")
						.append(" standard ")
						.append(" ON (info.eLevelId = standard.eLevelId")
						.append(" AND standard.standardLeveId = " + DatabaseUtils.sqlEscapeString(String.valueOf(mTask.getStandardLeveId())) + " ")
						.append(") ");

				NoticeLogger.info("sqlSB.toString():" + sqlSB.toString());
				NoticeLogger.info("selection:" + selection);

				// The join text is passed as the only selection argument of the
				// INSPECT_INFOR_RECORD_URI query, and rows are ordered by record.submitTime
				// ascending.
				cursor = getContentResolver().query(
						QPIPhoneProvider.INSPECT_INFOR_RECORD_URI, projection,
						selection, new String[] { sqlSB.toString() },
						"record.submitTime asc ");
			}
			return cursor;
		}

		/**
		 * Clears and reloads mList, then takes the entry at index. With no entry, either because
		 * the task timed out or because no device has a standard, it toasts and finishes before
		 * initViews runs.
		 */
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			mList.clear();
			loadRecordsFromCursor(cursor);

			if (mList != null && mList.size() > 0) {
				mCurRecord = mList.get(index);
			}
			if (mCurRecord == null) { // 任务已过期（未查记录）或无可填写的设备：提示并关闭
				mProgressDialog.dismiss();
				Toast.makeText(InspectFormRecordActivity.this, isTaskTimeOut ? R.string.expired
						: R.string.equip_no_standard, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			initViews();
			showCurrentRecord();

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Returns mTask with RESULT_OK, so the caller receives any handle and next times updated by
	 * saves on this screen.
	 */
	public void onBtnBackClicked(View view) {
	    com.selnedor.util.AppUtils.hideKeyboard(this, this);
		Intent i = new Intent();
		i.putExtra("InspectTask", mTask);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	/**
	 * Walks mFormLayout's children in order and turns each field layout into a JSON object with
	 * colname, paramId, colvalue, photograph, scan, sort and detail. A missing required value or a
	 * malformed number aborts with a toast before anything is saved. Out-of-range numbers set
	 * isError instead, which leads to a confirm dialog.
	 */
	public void submitRecord(final String submitType) {
		// 收集表单各项数据，形成json字段，用于提交
		int childCount = mFormLayout.getChildCount();
		final JSONArray mdata = new JSONArray();
		boolean isError = false;
		String errorContent = null;
		for (int i = 0; i < childCount; i++) {
			View item = mFormLayout.getChildAt(i);
			Object o = item.getTag();

			// A child is required when its tag is Boolean true, and the check is skipped for
			// STOP_EQUIP_FLAG. For select and number layouts a true return from initViews() counts
			// as empty. Divider Views fail every instanceof test and are skipped.
			JSONObject jsonObject;
			// 暂停维保不做必填判定
			if (!"3".equals(submitType) && o instanceof Boolean && (Boolean) o) {
				// 不能为空
				if (item instanceof FieldEditLayout) {
					FieldEditLayout fel = (FieldEditLayout) item;
					boolean result = fel.isContentEmpty();
					if (result) {

						Toast.makeText(
								InspectFormRecordActivity.this,
								fel.getColName()
										+ getString(R.string.not_null),
								Toast.LENGTH_SHORT).show();
						return;
					}

				} else if (item instanceof FieldSelectLayout) {
					FieldSelectLayout fsl = (FieldSelectLayout) item;
					boolean result = fsl.initViews();
					if (result) {

						Toast.makeText(
								InspectFormRecordActivity.this,
								fsl.getColName()
										+ getString(R.string.not_null),
								Toast.LENGTH_SHORT).show();
						return;
					}
				} else if (item instanceof FieldNumLayout) {
					FieldNumLayout fnl = (FieldNumLayout) item;
					if (fnl.initViews()) {
						// 不能为空
						Toast.makeText(
								InspectFormRecordActivity.this,
								fnl.getColName()
										+ getString(R.string.not_null),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
			if (item instanceof FieldSelectLayout) {

				FieldSelectLayout selectLayout = (FieldSelectLayout) item;
				jsonObject = new JSONObject();
				String fsl_colName = selectLayout.getColName();
				String fsl_content = selectLayout.getContent();
				long fsl_paramId = selectLayout.getParamId();
				String fsl_photograph = selectLayout.getImageId();
				String fsl_scan = selectLayout.getScanComment();
				String fsl_pmpKey = selectLayout.getPmpKey();
				
				int fsl_sort = selectLayout.getSort();
				String fsl_detail = selectLayout.getDetail();
				
				// isExcept becomes true when the content equals the equip_no string or the
				// equip_execpt string; other content leaves it unchanged. Nothing in this loop
				// sets it back to false.
				if (!AppUtils.isEmpty(fsl_content)) {
					if (getResources().getString(R.string.equip_no).equals(
							fsl_content)) {
						isExcept = true;
					} else if (!getResources()
							.getString(R.string.equip_yes)
							.equals(fsl_content)
							&& getResources()
							.getString(R.string.equip_execpt)
							.equals(fsl_content)) {
						isExcept = true;
					}
				}
				try {

					jsonObject.put("colname",
							normalizeColumnName(fsl_colName));
					jsonObject.put("paramId", fsl_paramId);
					jsonObject.put("colvalue", fsl_content);
					jsonObject.put("", fsl_pmpKey);
					jsonObject.put("photograph", fsl_photograph);
					jsonObject.put("scan", fsl_scan);
					jsonObject.put("sort",fsl_sort);
					jsonObject.put("detail",fsl_detail);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The object is appended even if a put failed, since JSONException is only
				// printed.
				mdata.put(jsonObject);
			} else if (item instanceof FieldBoolLayout) {

				FieldBoolLayout boolLayout = (FieldBoolLayout) item;
				jsonObject = new JSONObject();
				String fbl_colName = boolLayout.getColName();
				String fbl_content = boolLayout.getContent();
				long fbl_paramId = boolLayout.getParamId();
				String fbl_photograph = boolLayout.getImageId();
				String fbl_scan = boolLayout.getScanComment();
				String fbl_pmpKey = boolLayout.getPmpKey();

				int fbl_sort = boolLayout.getSort();
				String fbl_detail = boolLayout.getDetail();
				
				
				// Same exception rule as for select fields.
				if (!AppUtils.isEmpty(fbl_content)) {
					if (getResources().getString(R.string.equip_no).equals(
							fbl_content)) {
						isExcept = true;
					} else if (!getResources()
							.getString(R.string.equip_yes)
							.equals(fbl_content)
							&& getResources()
							.getString(R.string.equip_execpt)
							.equals(fbl_content)) {
						isExcept = true;
					}
				}
				try {

					jsonObject.put("colname",
							normalizeColumnName(fbl_colName));
					jsonObject.put("paramId", fbl_paramId);
					jsonObject.put("colvalue", fbl_content);
					jsonObject.put("", fbl_pmpKey);
					jsonObject
							.put("photograph",
									fbl_photograph);
					jsonObject.put("scan", fbl_scan);
					jsonObject.put("sort",fbl_sort);
					jsonObject.put("detail",fbl_detail);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				mdata.put(jsonObject);
			} else if (item instanceof FieldEditLayout) {

				FieldEditLayout editLayout = (FieldEditLayout) item;
				jsonObject = new JSONObject();
				String fel_colName = editLayout.getColName();
				String fel_content = editLayout.getContent();
				long fel_paramId = editLayout.getParamId();
				String fel_photograph = editLayout.getImageId();
				String fel_scan = editLayout.getScanComment();
				String fel_pmpKey = editLayout.getPmpKey();

				int fel_sort = editLayout.getSort();
				String fel_detail = editLayout.getDetail();
				try {

					jsonObject.put("colname",
							normalizeColumnName(fel_colName));
					jsonObject.put("paramId", fel_paramId);
					jsonObject.put("colvalue", fel_content);
					jsonObject.put("", fel_pmpKey);
					jsonObject.put("photograph",
							fel_photograph);
					jsonObject.put("scan", fel_scan);
					jsonObject.put("sort",fel_sort);
					jsonObject.put("detail", fel_detail);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				mdata.put(jsonObject);
			} else if (item instanceof FieldNumLayout) {

				FieldNumLayout numLayout = (FieldNumLayout) item;
				jsonObject = new JSONObject();
				String fnl_colName = numLayout.getColName();
				String fnl_content = numLayout.getContent();
				String fnl_floorLimit = numLayout.getFloorLimit();
				String fnl_upperLimit = numLayout.getUpperLimit();
				long fnl_paramId = numLayout.getParamId();
				String fnl_photograph = numLayout.getImageId();
				String fnl_scan = numLayout.getScanComment();
				String fnl_pmpKey = numLayout.getPmpKey();

				int fnl_sort = numLayout.getSort();
				String fnl_detail = numLayout.getDetail();
				
				// 判断下限 上限是否为数字
				if (!AppUtils.isEmpty(fnl_floorLimit)
						&& !AppUtils.isEmpty(fnl_upperLimit)
						&& !AppUtils.isEmpty(fnl_content)) {
					float f_fmvalue;
					if (isDigitsOnly(fnl_content) || isDecimalNumber(fnl_content)) {
						f_fmvalue = Float.valueOf(fnl_content);
					} else {
						Toast.makeText(this, getString(R.string.data_form_error), Toast.LENGTH_SHORT).show();
						return;
					}
					float f_fmflimit;
					if (isDigitsOnly(fnl_floorLimit) || isDecimalNumber(fnl_floorLimit)) {
						f_fmflimit = Float.valueOf(fnl_floorLimit);
					} else {
						Toast.makeText(this, getString(R.string.data_form_error), Toast.LENGTH_SHORT).show();
						return;
					}
					float f_fmulimit;
					if (isDigitsOnly(fnl_upperLimit) || isDecimalNumber(fnl_upperLimit)) {
						f_fmulimit = Float.valueOf(fnl_upperLimit);
					} else {
						Toast.makeText(this, getString(R.string.data_form_error), Toast.LENGTH_SHORT).show();
						return;
					}
					if (f_fmvalue < f_fmflimit || f_fmvalue > f_fmulimit) {
						isError = true;
						// Only the first out-of-range column's name is kept for the dialog.
						if (errorContent == null) {
							errorContent = fnl_colName;
						}
					}
				}
				try {

					jsonObject.put("colname",
							normalizeColumnName(fnl_colName));
					jsonObject.put("paramId", fnl_paramId);
					jsonObject.put("colvalue", fnl_content);
					jsonObject.put("", fnl_pmpKey);
					jsonObject.put("photograph",
							fnl_photograph);
					jsonObject.put("scan", fnl_scan);
					jsonObject.put("sort",fnl_sort);
					jsonObject.put("detail",fnl_detail);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				mdata.put(jsonObject);
			} else if (item instanceof FieldDefaultLayout) {

				FieldDefaultLayout defaultLayout = (FieldDefaultLayout) item;
				jsonObject = new JSONObject();
				String fdl_colName = defaultLayout.getColName();
				long fdl_paramId = defaultLayout.getParamId();
				String fdl_photograph = defaultLayout.getImageId();
				String fdl_scan = defaultLayout.getScanComment();
				String fdl_pmpKey = defaultLayout.getPmpKey();

				int fdl_sort = defaultLayout.getSort();
				String fdl_detail = defaultLayout.getDetail();
				
				try {

					jsonObject.put("colname",
							normalizeColumnName(fdl_colName));
					jsonObject.put("paramId", fdl_paramId);
					// Default fields always post an empty colvalue.
					jsonObject.put("colvalue", "");
					jsonObject.put("", fdl_pmpKey);
					jsonObject.put("photograph",
							fdl_photograph);
					jsonObject.put("scan", fdl_scan);
					jsonObject.put("sort", fdl_sort);
					jsonObject.put("detail", fdl_detail);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				mdata.put(jsonObject);
			}

		}
		// 数值超出范围时弹出框提示，确认后按异常提交
		if (isError) {
			// The dialog cannot be cancelled by touch. OK marks the record exceptional and
			// continues with the already collected mdata. Cancel clears isExcept, including any
			// value set by select or bool fields above, and saves nothing.
			AlertDialog.Builder builder = new AlertDialog.Builder(InspectFormRecordActivity.this);
			builder.setMessage(errorContent + getString(R.string.edit_text_length_limit));
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isExcept = true;
							validateAndSubmit(mdata, submitType);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isExcept = false;
							dialog.dismiss();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.setCancelable(false);
			dialog.show();
		} else {
			validateAndSubmit(mdata, submitType);
		}
	}

	/**
	 * Second gate after the field checks. Task type "2" needs at least one photo in each
	 * maintenance group, and forms with mNeedAttachSize > 0 need that many general attachments.
	 * Example: need 3, have 1, so the toast reports 2. Only the three known submit flags go on to
	 * the background save.
	 */
	private void validateAndSubmit(final JSONArray mdata,final String submitType){
		
		if(("1").equals(mTask.getTaskType()+"")){
			
		}else if(("2").equals(mTask.getTaskType()+"")){
			if(mBeforeAttachments.size() == 0){
				Toast.makeText(
						InspectFormRecordActivity.this,
						getString(R.string.maintain_photo_before)
								+ getString(R.string.attachment)
								+ getString(R.string.not_null),
						Toast.LENGTH_LONG).show();
				return;
			}
			if(mIngAttachments.size() == 0){
				Toast.makeText(
						InspectFormRecordActivity.this,
						getString(R.string.maintain_photo_in)
								+ getString(R.string.attachment)
								+ getString(R.string.not_null),
						Toast.LENGTH_LONG).show();
				return;
			}
			if(mAfterAttachments.size() == 0){
				Toast.makeText(
						InspectFormRecordActivity.this,
						getString(R.string.maintain_photo_after)
								+ getString(R.string.attachment)
								+ getString(R.string.not_null),
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		if (mNeedAttachSize > 0 && mAttachments.size() < mNeedAttachSize) {
			int need = mNeedAttachSize - mAttachments.size();
			Toast.makeText(this, getString(R.string.attachment) + ""+need+"", Toast.LENGTH_LONG).show();
		} else if (EQUIP_SUBMIT_FLAG.equals(submitType) || NEXT_EQUIP_FLAG.equals(submitType) || STOP_EQUIP_FLAG.equals(submitType)) {
			AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {

					// An empty array is passed as null, so saveAttachmentsAndRecord creates one
					// only if file or GPS entries are added.
					if (mdata.length() == 0) {
						saveAttachmentsAndRecord(null);
					} else {
						saveAttachmentsAndRecord(mdata);
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {

					// Runs on the main thread after the save, and asks InspectTaskUtils whether
					// every device of the task is now done.
					boolean allFinish = InspectTaskUtils.isAllChecked(mTask,
							InspectFormRecordActivity.this, false);
					// When all devices are done, OK opens the camera with request 10, which
					// onActivityResult continues. Cancel falls back to the normal
					// handleSubmitResult flow.
					if (allFinish) {
						new AlertDialog.Builder(
								InspectFormRecordActivity.this)
								.setCancelable(false)
								.setMessage(
										InspectFormRecordActivity.this
												.getString(R.string.inspect_submit_all_task_finish_remind))
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												Intent i = new Intent();
												i.setClass(InspectFormRecordActivity.this,
														QPICameraActivity.class);
												i.putExtra("IS_VIDEO", false);
												startActivityForResult(i, 10);
											}
										})
								.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												handleSubmitResult(submitType);
											}
										}).show();
					} else {
						handleSubmitResult(submitType);
					}
				}
			};
			// The thread-pool executor lets the save run in parallel instead of queueing behind
			// other AsyncTasks on the default serial executor.
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	
	}
	
	/**
	 * 处理巡检项提交、提交并下一台、暂停维保
	 * 
	 * @param submitType
	 */
	private void handleSubmitResult(String submitType) {

		if (EQUIP_SUBMIT_FLAG.equals(submitType)) {

			Toast.makeText(InspectFormRecordActivity.this,
					getString(R.string.submit_successfully),
					Toast.LENGTH_SHORT).show();
			// When the screen was opened directly, it opens the detail screen with the just-saved
			// record, whose submit time was set during the save. Otherwise it returns mTask to the
			// caller.
			if (isHome) {
				Intent intentSingleDetail = new Intent();
				intentSingleDetail.setClass(
						InspectFormRecordActivity.this,
						EquipmentInspectDetailActivity.class);
				// 跳转至单个设备信息界面
				Bundle bundleSingleDetail = new Bundle();
				bundleSingleDetail.putSerializable(
						"inspectDetail", mCurRecord);
				intentSingleDetail.putExtras(bundleSingleDetail);
				startActivity(intentSingleDetail);
				finish();
			} else {
				Intent i = new Intent();
				i.putExtra("InspectTask", mTask);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		} else if (NEXT_EQUIP_FLAG.equals(submitType)
				|| STOP_EQUIP_FLAG.equals(submitType)) {
			Toast.makeText(InspectFormRecordActivity.this,
					getString(R.string.submit_successfully),
					Toast.LENGTH_SHORT).show();
			// Advances to the next device. Example: with 3 devices and index 2, index becomes 3,
			// which is past size - 1 = 2, so the screen returns the task and finishes.
			index++;
			if (mList != null && mList.size() > 0) {
				if (index <= mList.size() - 1) {
					mCurRecord = mList.get(index);
					// The next device must have a standard; otherwise the screen toasts and
					// finishes.
					boolean applyStandard = InspectTaskUtils
							.applyStandard(mCurRecord,
									InspectFormRecordActivity.this);
					if (applyStandard) {

						// A device already checked in the current period ends the walk instead of
						// being shown again.
						boolean isChecked = isRecordAlreadyChecked(mCurRecord);
						if (isChecked) {
							Toast.makeText(
									InspectFormRecordActivity.this,
									getString(R.string.next_equip_already_check),
									Toast.LENGTH_SHORT).show();
							Intent i = new Intent();
							i.putExtra("InspectTask", mTask);
							setResult(Activity.RESULT_OK, i);
							finish();
						} else {
							// Stores the standard-applied record, clears the old form, then
							// renders the new device. With a null or empty mList none of these
							// branches run, and the screen stays as it is.
							mList.set(index, mCurRecord);
							// 初始化表单，重新加载
							resetForm();
							showCurrentRecord();
						}
					} else {
						Toast.makeText(InspectFormRecordActivity.this,
								getString(R.string.equip_no_standard),
								Toast.LENGTH_SHORT).show();
						Intent i = new Intent();
						i.putExtra("InspectTask", mTask);
						setResult(Activity.RESULT_OK, i);
						finish();
					}
				} else {
					Intent i = new Intent();
					i.putExtra("InspectTask", mTask);
					setResult(Activity.RESULT_OK, i);
					finish();
				}
			}
		}
	
	}

	/**
	 * For cycle "1", any record for this device and task counts. Otherwise only a record submitted
	 * within the task's final and next times counts, and a missing bound returns false.
	 */
	private boolean isRecordAlreadyChecked(InspectDeviceRecord record) {
		String tastCycle = mTask.getCycle();
		String taskId = mTask.getTaskId();
		boolean checked = false;
		if ("1".equals(tastCycle)) {
			// 临时任务
			String deviceId = record.getDeviceId();
			checked = hasEquipmentRecord(deviceId, taskId);
		} else {
			// 按实际时间比较
			String handleTime = mTask.getFinalTime();
			String nextTime = mTask.getNextDealTime();
			if (!AppUtils.isEmpty(handleTime)
					&& !AppUtils.isEmpty(nextTime)) {
				String deviceId = record.getDeviceId();
				checked = hasEquipmentRecordInPeriod(deviceId, taskId, handleTime,
						nextTime);
			}
		}
		return checked;
	}

	/**
	 * True when the current user has at least one record row for the device and task; a null
	 * cursor gives false.
	 */
	public boolean hasEquipmentRecord(String deviceId, String taskId) {
		String selection = "userId='" + QPIApplication.getPreference("userId", "") + "'  AND deviceId =?  AND taskId =? ";
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, selection,
				new String[] { String.valueOf(deviceId), String.valueOf(taskId) }, null);
		boolean exists = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		return exists;
	}

	/**
	 * Both bounds are inclusive and compared as stored strings, so they order correctly only when
	 * all values share the same zero-padded date-time pattern.
	 */
	public boolean hasEquipmentRecordInPeriod(String deviceId, String taskId, String startTime, String endTime) {
		String selection = "taskId =?  AND userId =?  AND submitTime >=?  AND submitTime <=?  AND deviceId =? ";
		String[] selectionArgs = new String[] { String.valueOf(taskId),
				String.valueOf(QPIApplication.getPreference("userId", "")), String.valueOf(startTime),
				String.valueOf(endTime), String.valueOf(deviceId) };
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, selection, selectionArgs, null);
		boolean exists = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		return exists;
	}

	/**
	 * 重置表单（清空控件及附件）
	 */
	private void resetForm() {
		// Prepares for the next device. It removes all field views, empties every path list and
		// holder, and re-adds each placeholder so it is again the only and last grid item.
		// mNeedAttachSize is rebuilt by the following parseFormFields, and isExcept is not touched
		// here.
		mFormLayout.removeAllViews();

		mAttachments.clear();
		mAttachmentsDataHolder.clear();
		mAttachmentsDataHolder.add(btnAddAttachmentHolder);
		mAttachmentAdapter.notifyDataSetChanged();
		// 表单字段的拍照附件
		mFieldAttachments.clear();
		// 保养前
		mBeforeAttachments.clear();
		mBeforeDataHolder.clear();
		mBeforeDataHolder.add(btnAddBefore);
		mBeforeAdapter.notifyDataSetChanged();
		// 保养中
		mIngAttachments.clear();
		mIngDataHolder.clear();
		mIngDataHolder.add(btnAddIng);
		mIngAdapter.notifyDataSetChanged();
		// 保养后
		mAfterAttachments
				.clear();
		mAfterDataHolder.clear();
		mAfterDataHolder.add(btnAddAfter);
		mAfterAdapter.notifyDataSetChanged();

		detailRecord.setText("");
		mDeviceStateId = "";
		mDeviceStateName = "";
	}

	/**
	 * Null or blank input gives false; otherwise only ASCII digits pass. For example, "007"
	 * passes, while "-1", "1e3" and " 5" fail.
	 */
	private boolean isDigitsOnly(String str) {
		if (str == null || "".equals(str.trim())) {
			return false;
		}
		return str.matches("^[0-9]*$");
	}

	/**
	 * Requires exactly one dot with a digit run on each side, so "3.25" is true while "3.", ".5",
	 * "1.2.3" and "12" are false. For "3.", String.split drops the trailing empty piece, leaving
	 * one part. Callers pass only non-empty strings, since null would throw.
	 */
	public boolean isDecimalNumber(String fromData) {
		// 判断是否为“数字.数字”形式的小数
		boolean result = true;

		if (fromData.contains(".")) {
			String[] split = fromData.split("\\.");
			if (split.length == 2) {
				if (isDigitsOnly(split[0]) && isDigitsOnly(split[1])) {
					result = true;
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * 截取列名中分隔符之前的部分
	 */
	private String normalizeColumnName(String str) {
		String result;
		if (!AppUtils.isEmpty(str)) {
			int index = str.indexOf("");
			if (index == -1) {
				result = str;
			} else {
				result = str.substring(0, index);
			}
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Runs on validateAndSubmit's background thread. It writes one row per recognised media path
	 * to TASK_ATTACHMENTS_URI, then one record row to EQUIPMENT_RECORD_URI, then updates the
	 * task's times. A fresh recordId per submit serves as serverTaskDetailId for general and
	 * maintenance attachments, which ties them to the record row.
	 */
	private void saveAttachmentsAndRecord(JSONArray mdata) {
		String recordId = AppUtils.generateUuid();

		if (AppUtils.isEmpty(roadId)) {
			roadId = AppUtils.generateUuid();
		}

		String taskId = mCurRecord.getTaskId();
		
		if (mAttachments != null && mAttachments.size() > 0) {
			int type;
			ContentValues attachmentsValues;
			String localPath;
			String fileIds = null;
			for (int i = 0; i < mAttachments.size(); i++) {
				localPath = mAttachments.get(i);
				type = AppUtils.getMediaType(localPath);
				// Paths for which getMediaType returns 0 are skipped without a row.
				if (type != 0) {
					attachmentsValues = new ContentValues();
					attachmentsValues.put("serverTaskDetailId",recordId);
					attachmentsValues.put("attachmentType", "INSPECTTASK_ATTACHMENT");
					attachmentsValues.put("userAccount", QPIApplication.getPreference("userAccount", null));
					attachmentsValues.put("localPath",localPath);
					attachmentsValues.put("status","3");
					attachmentsValues.put("type", String.valueOf(type));
					String fileId = AppUtils.generateUuid();
					attachmentsValues.put("fileId",fileId);
					if (fileIds != null) {
						fileIds = fileIds + "," + fileId;
					} else {
						fileIds = fileId;
					}
					attachmentsValues.put("size", "0");
					attachmentsValues.put("unloadFlag","0");
					String doModified = "0";
					// A path containing "self_modified_" is stored with doModified "1".
					if (localPath.contains("self_modified_")) {
						doModified = "1";
					}
					attachmentsValues.put("doModified", doModified);
					getContentResolver().insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, attachmentsValues);
				}
			}
			
			// 设备扩展是否需要拍照
			if (1 == mCurRecord.getFileIsrequired()) {
				// When the device requires files, the general attachment ids are joined with
				// commas, for example "id1,id2", and added to mdata with the file param id. mdata
				// is created here if it was null.
				if (!AppUtils.isEmpty(fileIds)) {
					JSONObject jObj = new JSONObject();
					try {
						jObj.put("fileIds", fileIds);
						jObj.put("paramId",
								mCurRecord.getFileParamId());
						jObj.put("",
								mCurRecord.getFilePmpKey());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(mdata==null){
						mdata = new JSONArray();
					}
					mdata.put(jObj);
				}
			}
		}

		// 保养前
		if (mBeforeAttachments != null && mBeforeAttachments.size() > 0) {
			int type;
			ContentValues attachmentsValues;
			String localPath;
			String fileIds = null;
			for (int i = 0; i < mBeforeAttachments.size(); i++) {
				localPath = mBeforeAttachments.get(i);
				type = AppUtils.getMediaType(localPath);
				if (type != 0) {
					attachmentsValues = new ContentValues();
					attachmentsValues.put("serverTaskDetailId",
							recordId);
					attachmentsValues
							.put("attachmentType",
									"INSPECTTASK_ATTACHMENT");
					attachmentsValues.put("userAccount",
							QPIApplication.getPreference("userAccount", null));
					attachmentsValues.put("localPath", localPath);
					attachmentsValues.put("status",
							"3");
					attachmentsValues.put("type",
							String.valueOf(type));
					String fileId = AppUtils.generateUuid();
					attachmentsValues.put("fileId", fileId);
					if (fileIds != null) {
						fileIds = fileIds + "," + fileId;
					} else {
						fileIds = fileId;
					}
					attachmentsValues.put("size", "0");
					attachmentsValues.put("unloadFlag", "0");
					String doModified = "0";
					if (localPath.contains("self_modified_")) {
						doModified = "1";
					}
					// useType "1" ties the row to the before group; the during and after loops
					// below store "2" and "3".
					attachmentsValues.put("useType", "1");
					attachmentsValues.put("doModified",
							doModified);
					getContentResolver()
							.insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
									attachmentsValues);
				}
			}
		}
		// 保养中
		if (mIngAttachments != null && mIngAttachments.size() > 0) {
			int type;
			ContentValues attachmentsValues;
			String localPath;
			String fileIds = null;
			for (int i = 0; i < mIngAttachments.size(); i++) {
				localPath = mIngAttachments.get(i);
				type = AppUtils.getMediaType(localPath);
				if (type != 0) {
					attachmentsValues = new ContentValues();
					attachmentsValues.put("serverTaskDetailId",
							recordId);
					attachmentsValues
							.put("attachmentType",
									"INSPECTTASK_ATTACHMENT");
					attachmentsValues.put("userAccount",
							QPIApplication.getPreference("userAccount", null));
					attachmentsValues.put("localPath", localPath);
					attachmentsValues.put("status",
							"3");
					attachmentsValues.put("type",
							String.valueOf(type));
					String fileId = AppUtils.generateUuid();
					attachmentsValues.put("fileId", fileId);
					if (fileIds != null) {
						fileIds = fileIds + "," + fileId;
					} else {
						fileIds = fileId;
					}
					attachmentsValues.put("size", "0");
					attachmentsValues.put("unloadFlag", "0");
					String doModified = "0";
					if (localPath.contains("self_modified_")) {
						doModified = "1";
					}
					attachmentsValues.put("useType", "2");
					attachmentsValues.put("doModified",
							doModified);
					getContentResolver()
							.insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
									attachmentsValues);
				}
			}
		}
		// 保养后
		if (mAfterAttachments != null && mAfterAttachments.size() > 0) {
			int type;
			ContentValues attachmentsValues;
			String localPath;
			String fileIds =null;
			for (int i = 0; i < mAfterAttachments.size(); i++) {
				localPath = mAfterAttachments.get(i);
				type = AppUtils.getMediaType(localPath);
				if (type != 0) {
					attachmentsValues = new ContentValues();
					attachmentsValues.put("serverTaskDetailId",
							recordId);
					attachmentsValues.put("attachmentType",
							"INSPECTTASK_ATTACHMENT");
					attachmentsValues.put("userAccount",
							QPIApplication.getPreference("userAccount", null));
					attachmentsValues.put("localPath", localPath);
					attachmentsValues.put("status",
							"3");
					attachmentsValues.put("type",
							String.valueOf(type));
					String fileId = AppUtils.generateUuid();
					attachmentsValues.put("fileId", fileId);
					if (fileIds != null) {
						fileIds = fileIds + "," + fileId;
					} else {
						fileIds = fileId;
					}
					attachmentsValues.put("size", "0");
					attachmentsValues.put("unloadFlag", "0");
					String doModified = "0";
					if (localPath.contains("self_modified_")) {
						doModified = "1";
					}
					attachmentsValues.put("useType", "3");
					attachmentsValues.put("doModified",
							doModified);
					getContentResolver()
							.insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
									attachmentsValues);
				}
			}
		}
		
		// 表单字段的拍照附件
		if (mFieldAttachments != null && mFieldAttachments.size() > 0) {
			// Field photos use the field's paramId as serverTaskDetailId and the fileId shared by
			// one capture, and are stored with status "4" rather than "3".
			int type;
			ContentValues attachmentsValues;
			String localPath;
			MediaAttachment mAttachmentTemp;
			for (int i = 0; i < mFieldAttachments.size(); i++) {
				// 文件原始路径
				mAttachmentTemp = mFieldAttachments.get(i);
				localPath = mAttachmentTemp.filePath;
				// 媒体文件对应fileId
				String fileId = mAttachmentTemp.fileId;
				String timeMark = String.valueOf(mAttachmentTemp.detailId);

				type = AppUtils.getMediaType(localPath);
				if (type != 0) {
					attachmentsValues = new ContentValues();
					attachmentsValues.put(
							"serverTaskDetailId",
							timeMark);
					attachmentsValues.put(
							"attachmentType",
							"FIELD_ATTACHMENT");
					attachmentsValues.put("userAccount",
							QPIApplication.getPreference("userAccount", ""));
					attachmentsValues.put("localPath",
							localPath);
					attachmentsValues.put("status",
							"4");
					attachmentsValues.put("type",
							String.valueOf(type));
					attachmentsValues.put("fileId", fileId);
					attachmentsValues.put("size", "0");
					attachmentsValues.put("unloadFlag", "0");
					String doModified = "0";
					if (localPath.contains("self_modified_")) {
						doModified = "1";
					}
					attachmentsValues.put("doModified",
							doModified);
					getContentResolver()
							.insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
									attachmentsValues);
				}
			}
		}

		// 需要GPS时附加当前坐标
		if (1 == mCurRecord.getGpsIsrequired()) {
			// When GPS is required, the current position is added as "longitude,latitude" together
			// with the GPS param id.
			QPIApplication application = QPIApplication.getInstance();
			JSONObject jObj = new JSONObject();
			try {
				jObj.put("gps",
						new StringBuilder()
								.append(application.getLongitude()).append(",")
								.append(application.getLatitude()).toString());
				jObj.put("paramId",
						mCurRecord.getGpsParamId());
				jObj.put("",
						mCurRecord.getGpsPmpKey());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(mdata==null){
				mdata = new JSONArray();
			}
			mdata.put(jObj);
		}

		ContentValues values = new ContentValues();

		values.put("taskId", taskId);
		values.put("roadId", roadId);
		values.put("userId",
				QPIApplication.getPreference("userId", ""));
		values.put("userName",
				QPIApplication.getPreference("userName", ""));
		values.put("recordId", recordId);
		values.put("deviceId",
				mCurRecord.getDeviceId());
		values.put("followId",
				QPIApplication.getPreference("userId", ""));
		values.put("followName",
				QPIApplication.getPreference("userName", ""));
		values.put("",
				mCurRecord.getSunDeviceId());
		Date dNow = new Date();
		// The same time goes into the row and into mCurRecord, so the detail screen and the
		// progress count both see this device as submitted.
		submitTime = sdf.format(dNow);
		values.put("submitTime", submitTime);
		mCurRecord.setSubmitTime(submitTime);
		// isExcept is consumed here so the next device starts with a normal status.
		if (isExcept) {
			values.put("patrolStatus", "2");
			isExcept = false;
		} else {
			values.put("patrolStatus", "1");
		}
		// extendedResult is written only when there is at least one entry.
		if (mdata != null && mdata.length() > 0) {
			values.put("extendedResult", mdata.toString());
		}
		values.put("isSyncStatus", "0");
		values.put("recordDetail",
				detailRecord.getText().toString());
		values.put("deviceStateId", mDeviceStateId);
		values.put("deviceStateName", mDeviceStateName);
		getContentResolver().insert(QPIPhoneProvider.EQUIPMENT_RECORD_URI,
				values);

		// 更新巡检任务的处理时间与下次处理时间
		String where;
		ContentValues cv = new ContentValues();

		// For cycle "2", the schedule moves only when no handle time exists yet or this submit is
		// later than nextTime. In that case handleTime becomes now and nextTime is recomputed; an
		// earlier submit keeps both. taskState is set to "0" in either case, while other cycles
		// just record handleTime.
		if ("2".equals(mTask.getCycle())) {
			final int EQUIP_HANDLETIME_NULL = 1;
			final int EQUIP_HANDLETIME_CURRTIME = 2;
			String handleTime = mTask.getFinalTime();

			String nextTime = mTask.getNextDealTime();

			int handletimeStatus = 0;
			if (com.selnedor.util.AppUtils.isBlank(handleTime)) {
				handletimeStatus = EQUIP_HANDLETIME_NULL;
			} else {

				if (!com.selnedor.util.AppUtils.isBlank(nextTime)) {
					if (isSubmittedAfter(dNow, nextTime)) {
						handletimeStatus = EQUIP_HANDLETIME_CURRTIME;
					}
				}
			}

			if (handletimeStatus > 0) {
				cv.put("handleTime", submitTime);

				String taskCycle = mTask.getIntervalType();

				String intervalNum = mTask.getIntervalNum();
				String newNextTime = calculateNextTime(submitTime, taskCycle,
						intervalNum);
				cv.put("nextTime", newNextTime);

				// Mirrors the new times into mTask so the result returned to the caller carries
				// them.
				mTask.setFinalTime(submitTime);
				mTask.setNextDealTime(newNextTime);
			}

			cv.put("taskState", "0");// 待巡检

		} else {
			// save dealTime
			cv.put("handleTime", submitTime);
			mTask.setFinalTime(submitTime);
		}

		where = "userId='" + QPIApplication.getPreference("userId", "") + "'  AND taskId =? AND cycle<>'0'";

		// The update is limited to the current user's rows for this task whose cycle is not '0'.
		getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI,
				cv, where, new String[] { String.valueOf(taskId) });

	}
	
	/**
	 * Compares fullEndDate with the current time as text in "yyyy-MM-dd HH:mm:ss". That orders
	 * correctly for values in the same zero-padded pattern, and a date-only value sorts before any
	 * timestamp of the same day. An empty end date never times out.
	 */
	private boolean isTaskTimedOut(String fullEndDate){
		boolean result = false;
		if(!AppUtils.isEmpty(fullEndDate)){
			String dNow = AppUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
			if(!AppUtils.isEmpty(dNow)){
				if(fullEndDate.compareTo(dNow)<0){
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * True only when the submit is strictly later than nextDealTime. An unparseable value is
	 * swallowed and gives false.
	 */
	private boolean isSubmittedAfter(Date dfinish, String nextDealTime) {
		final boolean DEF_RESULT = false;

		boolean result = DEF_RESULT;
		try {
			long millisNext = sdf.parse(nextDealTime).getTime();

			if (dfinish.getTime() > millisNext) {
				result = true;
			}

		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Shared by saveAttachmentsAndRecord and isSubmittedAfter; submitTime keeps the last saved
	 * time.
	 */
	DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	String submitTime;

	/**
	 * Adds an interval to baseTime according to the type codes noted below. Example: type "4" with
	 * intervalNum "2" adds 14 × 86,400,000 = 1,209,600,000 ms, and "2" with "1.5" adds 5,400,000
	 * ms. An empty count means 1, an unknown type adds 0, and an unparseable base gives "". A
	 * non-numeric count throws NumberFormatException, which is not caught here.
	 */
	private String calculateNextTime(String baseTime, String taskCycle,
			String intervalNum) {
		final String RESULT_NULL = "";

		String nextTime = RESULT_NULL;

		Date dBaseTime = AppUtils.parseDate(baseTime, "yyyy-MM-dd HH:mm:ss");
		if (dBaseTime == null) {
			nextTime = RESULT_NULL;
		} else {
			long millisBaseTime = dBaseTime.getTime();
			if (AppUtils.isEmpty(intervalNum)) {
				intervalNum = "1";
			}
			double interval = Double.parseDouble(intervalNum);
			long millisInterval = 0;
			if ("1".equals(taskCycle)) {
				// 天
				millisInterval = (long) (24.0 * interval * 60.0 * 60.0 * 1000.0);
			} else if ("2".equals(taskCycle)) {
				// 小时
				millisInterval = (long) (60.0 * interval * 60.0 * 1000.0);
			} else if ("3".equals(taskCycle)) {
				// 月（按30天）
				millisInterval = (long) (30.0 * interval * 24.0 * 60.0 * 60.0 * 1000.0);
			} else if ("4".equals(taskCycle)) {
				// 周
				millisInterval = (long) (7.0 * interval * 24.0 * 60.0 * 60.0 * 1000.0);
			} else if ("5".equals(taskCycle)) {
				// 分钟
				millisInterval = (long) (60.0 * interval * 1000.0);
			}

			nextTime = AppUtils.formatMillis((millisBaseTime + millisInterval),
					"yyyy-MM-dd HH:mm:ss");
		}

		return nextTime;
	}

	/**
	 * Reads the record's extendedCol as a JSON object whose keys are field types and whose values
	 * are arrays of field descriptors. Every array except "gps" is collected as typed fields;
	 * "fileAffix" is also scanned to set the file-required flag, and "gps" only to set the
	 * GPS-required flag. A JSONException while reading, such as a non-array value, is printed and
	 * no field views are built.
	 */
	private void parseFormFields() {
		try {
			mNeedAttachSize = 0;
			if (mCurRecord == null || AppUtils.isEmpty(mCurRecord.getExtendedCol())) {
				return;
			}
			JSONObject jsonObject = new JSONObject(mCurRecord.getExtendedCol());

			JSONArray jsonArray;
			mFields.clear();
			if (jsonObject.length() > 0) {

				Iterator<String> iterator = jsonObject.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					jsonArray = jsonObject.getJSONArray(key);
					if ("fileAffix".equals(key) || "gps".equals(key)) {
						if("fileAffix".equals(key)){
							if(jsonArray!=null&&jsonArray.length()>0){
								// 遍历附件数组
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject itemsObj = jsonArray.getJSONObject(i);
									Iterator<String> itemsIt = itemsObj.keys();
									while (itemsIt.hasNext()) {
										String itemsKey = itemsIt.next();
										if ("colName".equals(itemsKey)) {
											continue;
										} else if ("isRequired".equals(itemsKey)) {
											String itemsValue = itemsObj.getString(itemsKey);
											if(!AppUtils.isEmpty(itemsValue)){
												if ("".equals(itemsValue)) {
													mCurRecord.setFileIsrequired(1);
												}
											}	
										}
									}
								}
							}
							collectFields(jsonArray, key);
						}else{
							if ("gps".equals(key)) {
								if(jsonArray!=null&&jsonArray.length()>0){
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject itemObj = jsonArray.getJSONObject(i);
										Iterator<String> itemIt = itemObj.keys();
										while (itemIt.hasNext()) {
											String key2 = itemIt.next();
											if ("isRequired".equals(key2)) {
												String itemValue = itemObj.getString(key2);
												if(!AppUtils.isEmpty(itemValue)){
													if ("".equals(itemValue)) {
														mCurRecord.setGpsIsrequired(1);
													}
												}
												
											} else {
												continue;
											}
										}
									}
								}
							}
						}
					} else {
						collectFields(jsonArray, key);
					}
				}
				
				// Collections.sort is stable, so fields with equal sort values keep the order in
				// which keys were iterated.
				Collections.sort(mFields, new SortComparator());
				// 按照mFields中的项来添加到view
				buildFormViews();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Orders fields by ascending sort value; fields without "sort" count as 0 because
	 * collectFields uses optInt.
	 */
	class SortComparator implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareBySort((JsonData) lhs, (JsonData) rhs);
		}

		public int compareBySort(JsonData lhs, JsonData rhs) {
			return lhs.getSort() - rhs.getSort();
		}
		
	}
	


	/**
	 * Wraps each array element in a JsonData whose type is the JSON key. An element that is not an
	 * object is printed and skipped, and the rest are still collected.
	 */
	private void collectFields(JSONArray jsonArray, String name) {
		JsonData model;
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject json = jsonArray.getJSONObject(i);
					model = new JsonData();
					model.setSort(json.optInt("sort"));
					model.setJsonObj(json);
					model.setType(name);
					mFields.add(model);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Creates one view per sorted field; "select" and "time" share the select layout, and unknown
	 * types get no view. The i passed to bindData is the position in mFields, not the child index
	 * in mFormLayout, because dividers are children too. A divider follows every field except the
	 * last.
	 */
	private void buildFormViews() {
		String type;
		JSONObject jsonObj;
		JsonData jsonData;

		for (int i = 0; i < mFields.size(); i++) {
			jsonData = mFields.get(i);
			type = jsonData.getType();
			jsonObj = jsonData.getJsonObj();
			if ("text".equals(type)) {// 编辑
				addEditLayout(jsonObj, type, i);
			} else if ("num".equals(type)) {// 判断数值
				addNumLayout(jsonObj, type, i);
			} else if ("select".equals(type) || "time".equals(type)) {// 选择
				addSelectLayout(jsonObj, type, i);
			} else if ("bool".equals(type)) {// 是否
				addBoolLayout(jsonObj, type, i);
			} else if ("default".equals(type)) {// 默认值
				addDefaultLayout(jsonObj, type, i);
			} else if ("fileAffix".equals(type)) {
				addAttachLayout(jsonObj, "fileAffix");
			}

			if (i < mFields.size() - 1) {
				// 在不同布局之间添加分割线
				View line = new View(this);
				line.setBackgroundResource(R.drawable.divider_real_detail_horizontal);
				mFormLayout.addView(line);
			}

		}
	}

	/**
	 * Builds an attachment field only when colName is not blank. Each fileNum raises
	 * mNeedAttachSize; for example, two fields with 2 and 1 require 3 general attachments.
	 * Required fields get a Boolean true tag and a label decorated with * and the count. The
	 * method adds its own divider after the field.
	 */
	private void addAttachLayout(JSONObject json, String name) {
		try {
			String colName = json.optString("colName");
			if (!com.selnedor.util.AppUtils.isBlank(colName)) {
				EquipAttachLayout attachLayout = (EquipAttachLayout) mLayoutInflater
						.inflate(R.layout.equip_text_attach_layout, null);
				attachLayout.findViewById(R.id.ivphoto).setVisibility(View.GONE);
				attachLayout.findViewById(R.id.tv_line).setVisibility(View.GONE);
				
				attachLayout.findViewById(R.id.llTextAndSelect).setBackgroundResource(0);
				((TextView)(attachLayout.findViewById(R.id.tv))).setTextColor(this.getResources().getColor(R.color.color_inspect_record_black_text));
				String name1 = "", defaultValue = "", colContext = "";
				long paramId = -1;
				int fileNum = 0;
				String isRequired = "";
				Iterator<String> iterator = json.keys();
				while (iterator.hasNext()) {
					String key1 = iterator.next();
					if ("colName".equals(key1)) {
						name1 = json.getString(key1);
					} else if ("colContent".equals(key1)) {
						colContext = json.getString(key1);
					} else if ("defaultValue".equals(key1)) {
						defaultValue = json.getString(key1);
					} else if ("paramId".equals(key1)) {
						paramId = json.getLong(key1);
					} else if ("isRequired".equals(key1)) {
						isRequired = json.optString("isRequired", "");
					} else if ("fileNum".equals(key1)) {
						fileNum = json.optInt("fileNum", 0);
						mNeedAttachSize += fileNum;
					}
				}
				
				attachLayout.setIsRequired(isRequired);
				if ("".equals(isRequired)) {
					// 必填项
					attachLayout.setTag(Boolean.valueOf(true));
					name1 = "*" + name1 + ""+fileNum+"";
				}
				
				attachLayout.setupField(name1, colContext, defaultValue, paramId);
				attachLayout.setType(name);
				attachLayout.setLocationName(mTvTitle.getText().toString());

				mFormLayout.addView(attachLayout);
				
				View line = new View(this);
				line.setBackgroundResource(R.drawable.divider_real_detail_horizontal);
				mFormLayout.addView(line);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Like the other add methods, it skips null or empty JSON. Default fields get no listener.
	 */
	private void addDefaultLayout(JSONObject json, String type, int index) {
		if (json != null && json.length() > 0) {
			FieldDefaultLayout defaultLayout = (FieldDefaultLayout) mLayoutInflater
					.inflate(R.layout.field_default_layout, null);
			defaultLayout.bindData(json, type, index);
			mFormLayout.addView(defaultLayout);
		}
	}

	/**
	 * 编辑类控件
	 */
	private void addEditLayout(JSONObject json, String type, int index) {
		if (json != null && json.length() > 0) {
			FieldEditLayout editLayout = (FieldEditLayout) mLayoutInflater.inflate(
					R.layout.field_edit_layout, null);
			editLayout.setFieldLayoutListener(this);
			editLayout.bindData(json, type, index);
			mFormLayout.addView(editLayout);
		}
	}

	private void addNumLayout(JSONObject json, String type, int index) {
		if (json != null && json.length() > 0) {
			FieldNumLayout numLayout = (FieldNumLayout) mLayoutInflater.inflate(
					R.layout.field_num_layout, null);
			numLayout.setFieldLayoutListener(this);
			numLayout.bindData(json, type, index);
			mFormLayout.addView(numLayout);
		}
	}

	private void addSelectLayout(JSONObject json, String type, int index) {
		if (json != null && json.length() > 0) {
			FieldSelectLayout selectLayout = (FieldSelectLayout) mLayoutInflater
					.inflate(R.layout.field_select_layout, null);
			selectLayout.setFieldLayoutListener(this);
			selectLayout.bindData(json, type, index);
			mFormLayout.addView(selectLayout);
		}
	}

	private void addBoolLayout(JSONObject json, String type, int index) {
		if (json != null && json.length() > 0) {
			FieldBoolLayout boolLayout = (FieldBoolLayout) mLayoutInflater.inflate(
					R.layout.field_bool_layout, null);
			boolLayout.bindData(json, type, index);
			boolLayout.setFieldLayoutListener(this);
			mFormLayout.addView(boolLayout);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Routes results by request code. On RESULT_OK, media, camera, recorder and picker results
	 * become files through MediaResultTask. Request 10 continues the all-finished flow. Codes in
	 * the range 0 to child count - 1 are treated as the index of a form child that asked for a
	 * photo or a barcode.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		NoticeLogger.info("requestCode:" + requestCode + "resultCode:"
				+ resultCode);
		if (Activity.RESULT_OK == resultCode) {

			// These codes go straight to MediaResultTask with the intent as returned.
			if (REQUEST_PHOTO == requestCode
					|| 275 == requestCode || REQUEST_MEGAPHONE == requestCode) {

				mProgressDialog = AppUtils.showProgressDialogById(this, -1,
						R.string.please_wait_for_a_sec, true, false,
						mProgressDialog);
				new MediaResultTask(requestCode, data).execute();

			} else if (10 == requestCode) {
				// With the isCancel extra the task is returned. Otherwise the same intent, with
				// its extras, is forwarded to InspectFinishedSubmitActivity with the task and
				// mRoadId as request 11.
				if (data != null) {
					if (data.getBooleanExtra("isCancel", false)) {
						Intent i = new Intent();
						i.putExtra("InspectTask", mTask);
						setResult(Activity.RESULT_OK, i);
						finish();
					} else {
						data.setClass(this, InspectFinishedSubmitActivity.class);
						data.putExtra("formEntity", mTask);
						data.putExtra("roadid", mRoadId);
						startActivityForResult(data, 11);
					}
				}
			} else if (requestCode == REQUEST_QPI_ATTACHMENT
					|| REQUEST_QPI_ATTACHMENT_BEFORE == requestCode
					|| REQUEST_QPI_ATTACHMENT_ING == requestCode
					|| REQUEST_QPI_ATTACHMENT_AFTER == requestCode) {
				mProgressDialog = AppUtils.showProgressDialogById(this, -1,
						R.string.please_wait_for_a_sec, true, false,
						mProgressDialog);
				new MediaResultTask(requestCode, data).execute();
			} else if (requestCode == REQUEST_PICK ||
					requestCode == REQUEST_PICK_BEFORE
					|| requestCode == REQUEST_PICK_ING
					|| requestCode == REQUEST_PICK_AFTER) {
				// Converts the picked URI to a path and saves a watermarked copy with empty text
				// and time in the background. The copy is wrapped in a photo-result intent
				// (fileType REQUEST_PHOTO, PHOTOS_KEY) so MediaResultTask handles it like camera
				// output under the same request code. A null path only dismisses the dialog.
				if (data != null) {
					final Uri uri = data.getData();
					new AsyncTask<String, Void, String>() {

						@Override
						protected void onPreExecute() {
							mProgressDialog = AppUtils.showProgressDialogById(
									InspectFormRecordActivity.this,
									R.string.please_wait_for_a_sec,
									R.string.please_wait_for_a_sec, false,
									false, mProgressDialog);
						}

						@Override
						protected String doInBackground(String... params) {
							String path = AppUtils.getPathFromUri(
									InspectFormRecordActivity.this, uri);
							String text = "";
							String time = "";
							return AppUtils.isEmpty(path) ? null : ImageUtil
									.saveWatermarkedPhoto(
											InspectFormRecordActivity.this, path, text, time);
						}

						@Override
						protected void onPostExecute(String result) {
							if (!AppUtils.isEmpty(result)) {
								final ArrayList<String> photos = new ArrayList<String>();
								photos.add(result);
								Intent photoData = new Intent();
								photoData.putExtra("fileType", REQUEST_PHOTO);
								photoData.putStringArrayListExtra("PHOTOS_KEY",
										photos);
								new MediaResultTask(requestCode, photoData)
										.execute();
							} else {
								mProgressDialog.dismiss();
							}
						}

					}.execute();
				}
			}else if (requestCode >= 0
					&& requestCode < mFormLayout.getChildCount()) {
				if (data != null) {
					// A child tagged "image" gets a fresh photo id, and each returned path is
					// recorded with the field's paramId as detailId; a child that is not a
					// FieldBaseLayout keeps -1. A child tagged "scan" stores the barcoderesult
					// extra as its scan comment.
					View view = mFormLayout.getChildAt(requestCode);
					NoticeLogger.info("tag:" + view.getTag());
					if ("image".equals(view.getTag())) {
						// 字段拍照结果
						String photoId = AppUtils.generateUuid();
						long timeMark = -1;
						if (view instanceof FieldBaseLayout) {
							((FieldBaseLayout) view).setImageId(photoId);
							timeMark = ((FieldBaseLayout) view).getParamId();
						}

						ArrayList<String> photos = data.getStringArrayListExtra("PHOTOS_KEY");
						if (photos != null && photos.size() > 0) {
							NoticeLogger.info("photos.size():" + photos.size());
							for (String path : photos) {
								NoticeLogger.info("path:" + path);
								MediaAttachment attachment = new MediaAttachment();
								attachment.fileId = photoId;
								attachment.filePath = path;
								attachment.detailId = timeMark;
								mFieldAttachments.add(attachment);
							}
						} else {
							NoticeLogger.info("photos == null && photos.size() <= 0");
						}

					} else if ("scan".equals(view.getTag())) {
						Bundle bundle = data.getExtras();
						String code = bundle.getString("barcoderesult");
						NoticeLogger.info("code:" + code);
						if (view instanceof FieldBaseLayout) {
							((FieldBaseLayout) view).setScanComment(code);
						}
					}
				} else {

					NoticeLogger.info("data == null");
				}
			}
		} else if (resultCode == Activity.RESULT_CANCELED && 10 == requestCode) {
			// Cancelling the request-10 camera still returns the task as RESULT_OK.
			Intent i = new Intent();
			i.putExtra("InspectTask", mTask);
			setResult(Activity.RESULT_OK, i);
			finish();
		} else if (11 == requestCode) {
			// Request 11 reaches this branch only when its result is not RESULT_OK, and it returns
			// the task as well.
			Intent i = new Intent();
			i.putExtra("InspectTask", mTask);
			setResult(Activity.RESULT_OK, i);
			finish();
		}

	}

	/**
	 * 处理拍照、录音及选图结果，并加入对应的附件列表
	 */
	private class MediaResultTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(
					InspectFormRecordActivity.this,
					R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, false, false,
					mProgressDialog);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Locks each returned media file through AppUtils and appends its path to the list
			// chosen by requestCode. It returns the fileType, or -1 when there is no intent.
			File media = null;
			mediaFiles = new ArrayList<File>();
			int type;
			if (data != null) {
				type = data.getIntExtra("fileType", 0);
			} else {
				type = -1;
			}
			switch (type) {
			case 274: // 照片

				ArrayList<String> photos = data.getStringArrayListExtra("PHOTOS_KEY");
				if (photos != null && photos.size() > 0) {
					for (String path : photos) {
						media = AppUtils.lockMediaFile(path);
						mediaFiles.add(media);
					}
				}
				break;
			case 275: // 视频
				media = AppUtils.lockCapturedMedia(data);
				mediaFiles.add(media);
				break;
			case 277: // 录音
				media = AppUtils.lockRecordedMedia(data);
				mediaFiles.add(media);
				break;
			default:
				break;
			}

			if (mediaFiles != null && mediaFiles.size() > 0) {

				if (mAttachments == null) {
					mAttachments = new ArrayList<String>();
				}
				for (File file : mediaFiles) {
					if (requestCode == REQUEST_QPI_ATTACHMENT
							|| REQUEST_PICK == requestCode) {
						mAttachments.add(file.getPath());
					} else if (requestCode == REQUEST_QPI_ATTACHMENT_BEFORE
							|| REQUEST_PICK_BEFORE == requestCode) {
						mBeforeAttachments.add(file.getPath());
					} else if (requestCode == REQUEST_QPI_ATTACHMENT_ING
							|| REQUEST_PICK_ING == requestCode) {
						mIngAttachments.add(file.getPath());
					} else if (requestCode == REQUEST_QPI_ATTACHMENT_AFTER
							|| REQUEST_PICK_AFTER == requestCode) {
						mAfterAttachments.add(file.getPath());
					}
				}
			}
			return type;
		}

		@Override
		protected void onPostExecute(Integer type) {
			super.onPostExecute(type);
			AppUtils.dismissDialog(mProgressDialog);
			if (mediaFiles != null && mediaFiles.size() > 0) {
				MediaAttachment attachment;
				for (File file : mediaFiles) {
					attachment = new MediaAttachment();
					attachment.mediaFile = file;
					switch (type) {
					case 274:
						attachment.type = 272;
						break;
					case 275:
						attachment.type = 273;
						break;
					case 277:
						attachment.type = 274;
						break;
					default:
						break;
					}
					if (requestCode == REQUEST_QPI_ATTACHMENT
							|| REQUEST_PICK == requestCode) {
						mAttachmentsDataHolder.add(
								mAttachmentsDataHolder.size() == 0 ? 0
										: mAttachmentsDataHolder.size() - 1,
								attachment);
					} else if (requestCode == REQUEST_QPI_ATTACHMENT_BEFORE
							|| REQUEST_PICK_BEFORE == requestCode) {
						mBeforeDataHolder.add(
								mBeforeDataHolder.size() == 0 ? 0
										: mBeforeDataHolder.size() - 1,
								attachment);
					} else if (requestCode == REQUEST_QPI_ATTACHMENT_ING
							|| REQUEST_PICK_ING == requestCode) {
						mIngDataHolder.add(mIngDataHolder.size() == 0 ? 0
								: mIngDataHolder.size() - 1, attachment);

					} else if (requestCode == REQUEST_QPI_ATTACHMENT_AFTER
							|| REQUEST_PICK_AFTER == requestCode) {
						mAfterDataHolder.add(mAfterDataHolder.size() == 0 ? 0
								: mAfterDataHolder.size() - 1, attachment);
					}
				}
			}
			if (requestCode == REQUEST_QPI_ATTACHMENT
					|| REQUEST_PICK == requestCode) {
				mAttachmentAdapter.notifyDataSetChanged();
			} else if (requestCode == REQUEST_QPI_ATTACHMENT_BEFORE
					|| REQUEST_PICK_BEFORE == requestCode) {
				mBeforeAdapter.notifyDataSetChanged();
			} else if (requestCode == REQUEST_QPI_ATTACHMENT_ING
					|| REQUEST_PICK_ING == requestCode) {
				mIngAdapter.notifyDataSetChanged();
			} else if (requestCode == REQUEST_QPI_ATTACHMENT_AFTER
					|| REQUEST_PICK_AFTER == requestCode) {
				mAfterAdapter.notifyDataSetChanged();
			}
			mediaFiles = null;
			data = null;
		}

		/**
		 * Set by the constructor. requestCode decides which path list and adapter list receive the
		 * files.
		 */
		private int requestCode = -1;
		private Intent data = null;
		private ArrayList<File> mediaFiles = null;

		public MediaResultTask(int requestCode, Intent data) {
			this.requestCode = requestCode;
			this.data = data;
		}
	}

	@Override
	public void onMessage(int source, String nodeInfo, Object msg) {

	}

	/**
	 * Submit and next act only when AppUtils.isDoubleClick returns true; for next, a false result
	 * shows a toast about the minimum click interval. Stop opens the state popup. The order button
	 * passes orderFromType "1" for cycle "1" and "2" otherwise.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.equip_submit:
			if (AppUtils.isDoubleClick(v)) {
				submitRecord(EQUIP_SUBMIT_FLAG);
			}
			break;
		case R.id.next_equip:
			if (AppUtils.isDoubleClick(v))
				submitRecord(NEXT_EQUIP_FLAG);
			else
				Toast.makeText(InspectFormRecordActivity.this, "两次点击间隔需大于3秒",
						Toast.LENGTH_LONG).show();
			break;
		case R.id.stop_equip:
			showStatePopup(v);
			break;
		case R.id.tvOrder:
			Intent intent = new Intent(this, NewOrderActivity.class);
			intent.putExtra("FromInspect", true);
			intent.putExtra("deviceId", mCurRecord.getDeviceId());
			intent.putExtra("orderFromType", ("1").equals(mTask.getCycle()) ? "1" : "2");
			intent.putExtra("taskId", mTask.getTaskId());
			intent.putExtra("deviceName", mCurRecord.getEquipName());
			intent.putExtra("deviceAddress", mCurRecord.getBuildLocation());
			startActivity(intent);
			break;
		case R.id.equip_file_parent:
			showPhotoOptions();
			break;
		default:
			break;
		}

	}

	/**
	 * 显示巡检照片方式
	 */
	private void showPhotoOptions() {
		// The chosen label is compared with the equip_photo_select string. A match opens the
		// camera with REQUEST_PHOTO, and any other option opens the recorder with
		// REQUEST_MEGAPHONE.
		final String[] options = getResources().getStringArray(R.array.show_photo_select);
		AlertDialog.Builder finishBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.please_select_operate_type)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setItems(options, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String select = options[which];
						if (getResources().getString(R.string.equip_photo_select)
								.equals(select)) {
							Intent i = new Intent();
							i.setClass(
									InspectFormRecordActivity.this,
									QPICameraActivity.class);
							i.putExtra("IS_VIDEO", false);
							startActivityForResult(
									i,
									InspectFormRecordActivity.REQUEST_PHOTO);
						} else {
							Intent i = new Intent();
							i.setClass(InspectFormRecordActivity.this,
									MediaRecorderActivity.class);
							startActivityForResult(
									i,
									InspectFormRecordActivity.REQUEST_MEGAPHONE);
						}

					}
				}).setNegativeButton(R.string.cancel, null);
		finishBuilder.create().show();

	}

	/**
	 * Lists all device states in a popup as wide as the anchor and 10 px below it. It is focusable
	 * so rows can be clicked, and a touch outside dismisses it. Choosing a state stores its id and
	 * name, then submits with STOP_EQUIP_FLAG, which skips the required checks. Dismissing resets
	 * the stop button's text to black.
	 */
	private void showStatePopup(View v) {
		final ArrayList<DeviceState2> deviceStates = loadDeviceStates();
		LayoutInflater inFater = LayoutInflater.from(this);
		LinearLayout layout = (LinearLayout) inFater.inflate(R.layout.btnset,
				null);
		final DeviceStateAdapter stateAdapter = new DeviceStateAdapter(this,
				deviceStates);
		ListView equipstateList = (ListView) layout
				.findViewById(R.id.lv_dialog);
		equipstateList.setAdapter(stateAdapter);

		popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setWidth(v.getWidth());
		// 设置点击窗口外边窗口消失
		popupWindow.setOutsideTouchable(true);
		// 设置此参数获得焦点，否则无法点击
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				equipStop.setTextColor(getResources().getColor(android.R.color.black));
			}
		});

		int[] location = new int[2];
		v.getLocationOnScreen(location);
		popupWindow.showAsDropDown(v, 0, 10);

		// 列表监听
		equipstateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int i,
					long arg3) {
				DeviceState2 deviceState = deviceStates.get(i);
				mDeviceStateId = deviceState.getDeviceStateId();
				mDeviceStateName = deviceState.getDeviceStateName();
				submitRecord(STOP_EQUIP_FLAG);
				popupWindow.dismiss();
				popupWindow = null;
			}
		});

	}

	/**
	 * Reads every device-state row in provider order; a null cursor gives an empty list and an
	 * empty popup.
	 */
	private ArrayList<DeviceState2> loadDeviceStates() {
		ArrayList<DeviceState2> deviceStates = new ArrayList<DeviceState2>();
		Cursor stateCursor = this.getContentResolver().query(QPIPhoneProvider.EQUIP_STATE_INFOR_URI, null, null, null, null);
		if(stateCursor != null){
			stateCursor.moveToFirst();
			while(!stateCursor.isAfterLast()){
				DeviceState2 deviceState = new DeviceState2();
				deviceState.setDeviceStateName(stateCursor.getString(stateCursor.getColumnIndex("deviceStateName")));
				deviceState.setDeviceStateId(stateCursor.getString(stateCursor.getColumnIndex("deviceStateId")));
				deviceState.setDeviceStateCode(stateCursor.getString(stateCursor.getColumnIndex("deviceStateCode")));
				deviceStates.add(deviceState);
				stateCursor.moveToNext();
			}
			stateCursor.close();
		}
		return deviceStates;
	}

	/**
	 * For MSG_RESIZE, arg1 BIGGER shows bottom_layout and any other value, such as SMALLER, hides
	 * it. Other message codes are ignored.
	 */
	class BottomLayoutHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_RESIZE:
				if (msg.arg1 == BIGGER) {
					findViewById(R.id.bottom_layout).setVisibility(
							View.VISIBLE);
				} else {
					findViewById(R.id.bottom_layout).setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	}


}
