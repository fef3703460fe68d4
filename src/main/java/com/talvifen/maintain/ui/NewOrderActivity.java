/*
 * Collects, edits and submits a repair order: project, location, service, range, follow-up person,
 * reporter, related device and attachments. onCreate reads the launch extras and initViews wires
 * the rows. Then LoadDefaultsTask (no repairOrderId) or LoadOrderTask (existing order) queries the
 * content provider on a worker thread, and the Bundle it returns is bound to the form on the UI
 * thread. Pickers answer through onActivityResult by request code, and AttachmentTask adds files
 * to both the path list and the grid list. Submit validates the form and runs SaveOrderTask, which
 * saves locally and uploads unless drafting; sync outcomes reach onMessage, which reloads the form
 * on success.
 */
package com.talvifen.maintain.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.equipment.record.ui.QPIBuildingSelectionActivity;
import com.talvifen.maintain.sync.MaintainOrderSyncTask;
import com.talvifen.maintain.sync.MaintainSyncTool;
import com.talvifen.model.Cate;
import com.talvifen.model.Department;
import com.talvifen.model.DeviceInfo2;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.PositionInfo;
import com.talvifen.model.ProblemItem;
import com.talvifen.model.ProjectDescription;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.QpiTask;
import com.talvifen.model.RepairOrder;
import com.talvifen.model.ServiceItem;
import com.talvifen.model.UserInfo;
import com.talvifen.model.UserInfo2;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshView;
import com.talvifen.ui.PhotoGalleryActivity;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPIProjectSelectionActivity;
import com.talvifen.ui.customviews.AttachmentFileAdapter;
import com.talvifen.ui.customviews.BuildAddressView;
import com.talvifen.ui.customviews.MessageDialog;
import com.talvifen.ui.task.MaintainTaskRecordManager;
import com.talvifen.ui.task.RepairOrderSaver;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.ImageUtil;
import com.talvifen.util.LocationNameTask;
import com.talvifen.util.MessageRunnable;
import com.talvifen.attachment.AttachmentUploader;
import com.selnedor.util.NoticeLogger;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click listener for every form row, the callback for resolved location
 * names, and the receiver of message codes from the sync tasks it starts.
 */
@SuppressLint("NewApi")
public class NewOrderActivity extends BaseFlingActivity implements
		View.OnClickListener, LocationNameTask.OnLocationNameLoadedListener, MessageRunnable.MessageListener2 {
	private TextView mTvTitle;
	private Context mContext;
	private ProgressDialog mProgressDialog;
	/**
	 * Selected position from the launch intent; only insertQpiTask reads it, copying its id and
	 * name onto the new QPI task when it is present.
	 */
	private PositionInfo position = null;
	private ProblemItem problemType = null;
	/**
	 * Written as the "project" column of the task inserted by insertQpiTask; the projectName
	 * locals inside the loader tasks and applyDefaults are separate variables that shadow it.
	 */
	String projectName = null;
	/**
	 * Persists the assembled RepairOrder in saveOrder and returns the order id that the upload
	 * steps and the result intent then use.
	 */
	private RepairOrderSaver mMaintainOperateUtil;
	/**
	 * When this or flag is true, onOrderSaved skips both the result-id branch and the detail
	 * screen and just finishes with RESULT_OK.
	 */
	private boolean isFromCamera;
	private List<DeviceInfo2> mEquipmentInfos;

	/**
	 * Deletes attachments that already carry a server fileId when the user removes them from the
	 * grid.
	 */
	private MaintainTaskRecordManager qpiProjectTaskUtil;
	/**
	 * When true and mVerificationId is "-1", saveOrder generates a fresh verification id and
	 * inserts a QPI task before saving the order.
	 */
	private boolean shouldInsertNewTask = false;
	/**
	 * Built from a long extra, so a missing "qpiId" becomes the string "-1"; insertQpiTask matches
	 * it against the QPI list _id column.
	 */
	private String qpiId = null;
	private QpiTask qpiTask = null;

	private View mLoactionLayout;
	private TextView mTvLocation;
	private EditText mEtRecordDetail;
	private EditText mEtDetailLocation;

	private GridView gvRecordAttachment;
	/**
	 * Backing list of the attachment grid; the add-attachment entry is kept last, so each new
	 * attachment is inserted at size minus one once the grid exists.
	 */
	private ArrayList<MediaAttachment> mAttachmentsDataHolder;
	/**
	 * The trailing grid entry; pathType 289 is what the click and long-click listeners test to
	 * recognise it.
	 */
	private MediaAttachment btnAddAttachmentHolder;
	private AttachmentFileAdapter mAttachmentAdapter;
	/**
	 * Scanned code passed in by the caller; it is handled once in initViews and again after the
	 * first successful sync, when the device table may have been filled.
	 */
	private String mBanCode;
	/**
	 * Read from the "isneworder" extra; see isFromCamera for its effect in onOrderSaved.
	 */
	private boolean flag = false;
	private String equipName = null;
	private Handler mChildHandler = null;
	/**
	 * Request code for the in-app camera screen opened from the add entry.
	 */
	private static final int REQUEST_QPI_ATTACHMENT = 2336;
	private LinearLayout mAttachmentLayout;
	private View mAttachmentLayoutParent;
	/**
	 * File paths of attachments added in this session; they are passed to saveRepairOrder and
	 * deleted from disk if a new order is discarded on back.
	 */
	private ArrayList<String> mAttachments;
	private LayoutInflater mInflater;
	/**
	 * Set before SaveOrderTask starts and cleared in onOrderSaved, so repeated submit taps run
	 * only one save.
	 */
	private boolean isSubmitingOrder = false;

	private View mFollowLayout;
	private TextView mTvFollow;
	private View mCateLayout;
	private TextView mTvCate;
	/**
	 * Currently chosen range. It is cleared on every service radio change, when a picked service
	 * is not in its supportCategory list, and when the project changes.
	 */
	private Cate mSelectedCate;
	private String mCateId;
	private TextView mTvUsualName;

	private TextView mTvDeviceDesc;
	private EditText mEtFinder;
	private EditText mEtConPhone;
	private View mDepartLayout;
	private TextView mTvDepart;
	/**
	 * Empty unless a loader binds a department or one is picked; copied onto the order as
	 * departId.
	 */
	private String mDepartId = "";
	private View mProjectNameLayout;
	private TextView mTvProject;
	private View mDeviceLayout;
	private TextView mTvDevice;
	private BuildAddressView mBuildAddressView;
	private View mRelativeDeviceView;
	private ListView mRelativeDeviceListView;
	/**
	 * Shares the mEquipmentInfos list instance, so code that edits that list calls
	 * notifyDataSetChanged to refresh the related-device rows.
	 */
	private RelativeDeviceAdapter mRelativeDeviceAdapter;
	private TextView mTvRelatedDevice;
	private View mItemNewOrderLayout;
	private TextView mTvDeviceCode;
	private Button mBtnPostDetail;

	private View mServiceLayout;
	private EditText mEtTaskDesc;
	private RadioButton mRbtnServicePrivateIndoor;
	private RadioButton mRbtnServicePublicArea;
	/**
	 * Service id set by the loaders and by request code 3; it stays empty until one of them finds
	 * a service.
	 */
	private String mServiceId;
	private RadioButton mRbtnSourceTypeInterior;
	private RadioButton mRbtnSourceTypeCustomers;
	private RadioButton mServicePaidRadioButton;
	private RadioButton mServiceNotPaidRadioButton;

	private PullToRefreshView mPullToRefreshView;
	private Button mBtnTextRight;

	private String mTaskId;

	private String mRepairOrderId;
	private String mVerificationId;
	/**
	 * Maps service name to ServiceItem. Each loader builds its own map and swaps it in on the UI
	 * thread, and mServiceListener looks services up here by radio label text.
	 */
	private Map<String, ServiceItem> mServiceMap;
	/**
	 * Follow-up person id; an empty id with an empty mFollowType means the dispatch center, the
	 * default whenever project, range or load resets it.
	 */
	private String mFollowId;
	private String mFollowType;
	private View mOrderSourceLayout;
	/**
	 * Device the order relates to; set from the launch extra, scans and device pickers, and
	 * cleared when its row is deleted or the project changes.
	 */
	private String mDeviceId;
	private String mUserAccount;
	/**
	 * Set true in onCreate; when true the default range lookup is limited to the project and the
	 * range picker requires a project first.
	 */
	private boolean isCateProjectSupported = false;
	private String mServiceCode;
	private String mProjectId;
	private String mUserId;
	private String mUserName;
	private String mUserType;

	/**
	 * Sent as the order's machineId by saveOrder.
	 */
	private String mMachineBanCode = "";
	private String mMachineAddress = "";

	// 用于判断非计划单来源字段
	private String orderFromType;
	/**
	 * Device rule, system and area ids from the launch intent are copied onto the order unchanged
	 * in saveOrder.
	 */
	private String deviceRuleId;
	// 系统ID
	private String deviceSystemId;
	// 设备地区区域ID
	private String deviceAddrId;

	/**
	 * Every launch extra is read before initViews, because initViews already uses mProjectId,
	 * mDeviceId and mBanCode.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.new_order);
		mContext = this;
		mEquipmentInfos = new ArrayList<DeviceInfo2>();
		mMaintainOperateUtil = new RepairOrderSaver(mContext);
		isCateProjectSupported = true;
		Intent intent = getIntent();
		isFromCamera = intent.getBooleanExtra("isFromCamera", false);
		mBanCode = intent.getStringExtra("banCode");
		mDeviceId = intent.getStringExtra("deviceId");
		mProjectId = intent.getStringExtra("mProjectId");
		equipName = intent.getStringExtra("equipname");
		flag = intent.getBooleanExtra("isneworder", false);
		mVerificationId = intent.getStringExtra("mVerificationId");
		mRepairOrderId = intent.getStringExtra("repairOrderId");
		qpiId = String.valueOf(intent.getLongExtra("qpiId", -1L));
		position = (PositionInfo) intent
				.getSerializableExtra("QPI_SELECTED_POSITION_EXTRA_NAME");
		problemType = (ProblemItem) intent
				.getSerializableExtra("QPI_SELECTED_PROBLEM_TYPE_EXTRA_NAME");
		qpiTask = (QpiTask) intent
				.getSerializableExtra("QPI TASK EXTRA NAME");
		ArrayList<String> tempAttachments = (ArrayList<String>) intent
				.getSerializableExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME");
		mTaskId = intent.getStringExtra("taskId");
		// orderFromType "0" or "4" makes onOrderSaved return the order id to the caller instead of
		// opening the order detail.
		orderFromType = intent.getStringExtra("orderFromType");
		deviceRuleId = intent.getStringExtra("deviceRuleId");
		deviceSystemId = intent.getStringExtra("deviceSystemId");
		deviceAddrId = intent.getStringExtra("deviceAddrId");
		qpiProjectTaskUtil = new MaintainTaskRecordManager(this);
		initViews();
		// These checks come after initViews so the listeners attached there run when they change
		// state: the interior source shows the follow row and selects public area and not paid,
		// and the public-area check goes through mServiceListener.
		mRbtnSourceTypeInterior.setChecked(true);
		mRbtnServicePublicArea.setChecked(true);
		mServiceNotPaidRadioButton.setChecked(true);

		// Intent attachments are added before the grid exists, so addAttachment appends them and
		// creates mAttachmentsDataHolder; the null check below then keeps that list and the add
		// entry lands after them. Paths whose file does not exist are skipped.
		if (tempAttachments != null) {
			String attachmentFilePath;
			File fi;
			for (Iterator<String> iterator = tempAttachments.iterator(); iterator
					.hasNext();) {
				attachmentFilePath = iterator.next();
				fi = new File(attachmentFilePath);
				if (fi != null && fi.exists()) {
					if (mInflater == null) {
						mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					}
					addAttachment(fi);
				}
			}
		}
		mEtRecordDetail.setText(intent.getStringExtra("detail"));
		mEtDetailLocation.setText(intent.getStringExtra("record"));
		shouldInsertNewTask = intent.getBooleanExtra("shouldInsertNewTask", false);
		if (!AppUtils.isEmpty(equipName)) {
			mEtTaskDesc.setText(equipName);
		}

		/* 附件 */
		if (mAttachmentsDataHolder == null) {
			mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
		}
		// 末尾的“添加附件”按钮
		btnAddAttachmentHolder = new MediaAttachment();
		btnAddAttachmentHolder.type = 288;
		btnAddAttachmentHolder.pathType = 289;
		// Appended after any intent attachments, so it starts as the last grid item.
		mAttachmentsDataHolder.add(btnAddAttachmentHolder);
		mAttachmentAdapter = new AttachmentFileAdapter(mAttachmentsDataHolder,
				this);

		// The grid is wired only now, after the intent attachments and the add entry are in its
		// list.
		gvRecordAttachment = (GridView) findViewById(R.id.gv_task_record_attachment);
		gvRecordAttachment.setAdapter(mAttachmentAdapter);
		gvRecordAttachment.setOnItemClickListener(gvListener);
		gvRecordAttachment.setOnItemLongClickListener(gvLongListener);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.PullToRefreshView);
		// Pulling the header starts a manual sync through onBtnRightClicked after 300 ms; the
		// refresh indicator is ended there or in onMessage.
		mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				mPullToRefreshView.postDelayed(new Runnable() {

					@Override
					public void run() {
						onBtnRightClicked(null);
					}
				}, 300L);
			}
		});
		
		// An empty repairOrderId means a new order and loads defaults; otherwise the stored order
		// is loaded. Both tasks run on the thread pool and are started again from onMessage after
		// a successful sync.
		if (AppUtils.isEmpty(mRepairOrderId)) {
			new LoadDefaultsTask()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
		} else {
			new LoadOrderTask()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
		}
	}

	/**
	 * Binds views and listeners, loads the user's type, applies role-based visibility, relates any
	 * preselected or scanned device, and starts the first sync if none has completed and none is
	 * running.
	 */
	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.new_task));
		}

		// User identity comes from shared preferences; mUserName is later compared with the
		// reporter field in onBackPressed and passed to the gallery-photo save.
		SharedPreferences prefs = QPIApplication.sharedPreferences;
		mUserAccount = prefs.getString("userAccount", null);
		mUserId = prefs.getString("userId", null);
		mUserName = prefs.getString("userName", null);
		mUserType = "";
		mServiceMap = new HashMap<String, ServiceItem>();

		// mUserType stays empty when no row matches userId.
		Cursor c = getContentResolver().query(QPIPhoneProvider.USER_URI, null,
				"userId=?", new String[] { mUserId },null);
		if (c != null) {
			if (c.moveToFirst()) {
				mUserType = c.getString(c
						.getColumnIndex("userType"));
			}
			c.close();
		}

		Button btnSync = (Button) findViewById(R.id.btnRight);
		btnSync.setBackgroundResource(R.drawable.btn_sync_bg);
		// The sync button is hidden; manual sync goes through pull-to-refresh instead.
		btnSync.setVisibility(View.GONE);

		mBtnTextRight = (Button) findViewById(R.id.btnTextRight);
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setText(R.string.submit);
		mBtnTextRight.setOnClickListener(this);

		mAttachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
		mAttachmentLayoutParent = findViewById(R.id.attachmentLayoutParent);
		mAttachments = new ArrayList<String>();
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mFollowLayout = findViewById(R.id.llIsFollow);
		mFollowLayout.setOnClickListener(this);
		mTvFollow = (TextView) findViewById(R.id.tvFollow);

		mCateLayout = findViewById(R.id.cateLayout);
		mCateLayout.setOnClickListener(this);
		mTvCate = (TextView) findViewById(R.id.tvCate);
		mTvProject = (TextView) findViewById(R.id.tvProjectName);
		mTvLocation = (TextView) findViewById(R.id.tvLoaction);

		mEtRecordDetail = (EditText) findViewById(R.id.etRecordDetail);
		mEtRecordDetail.setVisibility(View.GONE);
		mEtDetailLocation = (EditText) findViewById(R.id.etDetailLocation);

		mServiceLayout = findViewById(R.id.serviceLayout);
		mRbtnServicePublicArea = (RadioButton) findViewById(R.id.rbtnServicePublicArea);
		mRbtnServicePrivateIndoor = (RadioButton) findViewById(R.id.rbtnServicePrivateIndoor);

		mProjectNameLayout = findViewById(R.id.llProjectName);
		mProjectNameLayout.setOnClickListener(this);
		mEtFinder = (EditText) findViewById(R.id.etFinder);
		mEtConPhone = (EditText) findViewById(R.id.etConPhone);

		mTvDepart = (TextView) findViewById(R.id.tvDepartment);

		mEtTaskDesc = (EditText) findViewById(R.id.etTaskDesc);
		mDepartLayout = findViewById(R.id.departmentLayout);
		mDepartLayout.setOnClickListener(this);
		mDepartLayout.setVisibility(View.GONE);

		// The project row is shown only when the caller did not fix a project.
		if (AppUtils.isEmpty(mProjectId)) {
			mProjectNameLayout.setVisibility(View.VISIBLE);
		} else {
			mProjectNameLayout.setVisibility(View.GONE);
		}

		mDeviceLayout = findViewById(R.id.deviceLayout);
		mDeviceLayout.setOnClickListener(this);
		mTvDevice = (TextView) findViewById(R.id.tvDevice);
		mLoactionLayout = findViewById(R.id.llLoaction);
		mLoactionLayout.setOnClickListener(this);
		mLoactionLayout.setVisibility(View.GONE);
		mBuildAddressView = (BuildAddressView) findViewById(R.id.buildAddressView);

		mServicePaidRadioButton = (RadioButton) findViewById(R.id.rbtnServicePaid);
		mServiceNotPaidRadioButton = (RadioButton) findViewById(R.id.rbtnServiceNotPaid);

		mRbtnSourceTypeCustomers = (RadioButton) findViewById(R.id.rbtnSourceTypeCustomers);
		mRbtnSourceTypeInterior = (RadioButton) findViewById(R.id.rbtnSourceTypeInterior);
		mOrderSourceLayout = findViewById(R.id.sourceLayout);
		mOrderSourceLayout.setOnClickListener(this);
		// This role check runs before the source listeners below are attached, so checking
		// customers here does not run their side effects; it only hides the follow and source
		// rows.
		if(AppUtils.hasRole("eg_custom_center")){
			mRbtnSourceTypeCustomers.setChecked(true);
			mFollowLayout.setVisibility(View.GONE);
			mOrderSourceLayout.setVisibility(View.GONE);
		}
		// Choosing the customer source hides the follow row and switches to private indoor and
		// paid; the interior source reverses this. Stripes are recomputed because a row's
		// visibility changed.
		mRbtnSourceTypeCustomers
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mFollowLayout.setVisibility(View.GONE);
							mRbtnServicePrivateIndoor.setChecked(true);
							mServicePaidRadioButton.setChecked(true);
							refreshRowStripes();
						}
					}
				});
		mRbtnSourceTypeInterior
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mFollowLayout.setVisibility(View.VISIBLE);
							mRbtnServicePublicArea.setChecked(true);
							mServiceNotPaidRadioButton.setChecked(true);
							refreshRowStripes();
						}
					}
				});
		// Both service radios share one listener that treats a check as a service pick.
		mRbtnServicePublicArea.setOnCheckedChangeListener(mServiceListener);
		mRbtnServicePrivateIndoor.setOnCheckedChangeListener(mServiceListener);

		mRelativeDeviceView = findViewById(R.id.view_relative_device_add);
		mRelativeDeviceView.setOnClickListener(this);

		mRelativeDeviceListView = (ListView) findViewById(R.id.list_relative_device);
		mRelativeDeviceAdapter = new RelativeDeviceAdapter(mContext,
				mEquipmentInfos);

		mTvRelatedDevice = (TextView) findViewById(R.id.tvRelatedDevice);
		mItemNewOrderLayout = findViewById(R.id.itemNewOrderLayout);
		mTvUsualName = (TextView) findViewById(R.id.tvUsualName);
		mTvDeviceDesc = (TextView) findViewById(R.id.tvDeviceDesc);
		mTvDeviceCode = (TextView) findViewById(R.id.tvDeviceCode);
		mBtnPostDetail = (Button) findViewById(R.id.btnPostDetail);

		mRelativeDeviceListView.setAdapter(mRelativeDeviceAdapter);
		mBtnPostDetail.setVisibility(View.GONE);
		// A preselected device is loaded first, then a scanned code, which replaces the
		// related-device list if it matches a device.
		if (!AppUtils.isEmpty(mDeviceId)) {
			loadDeviceById(mDeviceId);
		}
		if(!AppUtils.isEmpty(mBanCode)){
			handleScanResult(mBanCode);
		}
		refreshRowStripes();
		
		// The first sync runs only if none has completed and none is in progress. IS_UPDATED_TASK
		// is set before the sync thread starts, and the outcome arrives in onMessage, which
		// dismisses the progress dialog.
		boolean isAlreadySyned = prefs.getBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, false);
		boolean isSynInProgress=prefs.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false);
		if (!isAlreadySyned && !isSynInProgress) {
			mProgressDialog = AppUtils.showProgressDialogById(this,-1,R.string.syc_in_progress,true,false, mProgressDialog);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(AppConstants.IS_UPDATED_TASK, true);
			editor.commit();
			MaintainOrderSyncTask maintainOrderSyncTask = new MaintainOrderSyncTask(this, this);
			new Thread(maintainOrderSyncTask).start();
		}
	}

	/**
	 * 可见行交替设置背景色(最后一个子View除外)
	 */
	private void refreshRowStripes() {
		// Only visible rows are counted, so hidden rows do not break the alternation: with rows A
		// visible, B gone, C visible and a final child, A is first and gets bg_color, C is second
		// and gets white, and the final child is never touched.
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.view_content);
		int visibleCount = 0;
		for (int i = 0; i < contentLayout.getChildCount() - 1; i++) {
			View child = contentLayout.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				visibleCount++;
				if (visibleCount % 2 == 0) {
					child.setBackgroundColor(getResources().getColor(R.color.white));
				} else {
					child.setBackgroundColor(getResources().getColor(R.color.bg_color));
				}
			}
		}
	}

	/**
	 * Grid taps: the add entry offers camera or gallery, pathType 277 downloads by fileId, images
	 * open in the gallery viewer at their place among images, and any other entry is decrypted and
	 * opened.
	 */
	private AdapterView.OnItemClickListener gvListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pp,
				long id) {
			MediaAttachment holder = mAttachmentsDataHolder.get(pp);
			if (holder != null) {
				if (holder.pathType == 289) {
					String[] items=new String[]{"拍照","从手机中选取照片"};
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					// Choice 0 opens the in-app camera with video and voice hidden; choice 1 opens
					// the system image picker, answered as request code 281.
					builder.setSingleChoiceItems(items, -1,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch (which) {
							case 0:
								Intent i = new Intent(mContext, QPIMediaActivity.class);
								i.putExtra("hideVideo", true);
								i.putExtra("hideVoice", true);
								startActivityForResult(i, REQUEST_QPI_ATTACHMENT);
								break;
							case 1:
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT,null);
								intent.setType("image/*");
								startActivityForResult(intent, 281);
								break;
							default:
								break;
							}
						}
					}).show();
				} else if (holder.pathType == 277) {
					if (holder.pathType == 277) {
						// The progress dialog is dismissed by the download listener when
						// DownloadTask reports completion.
						mProgressDialog = AppUtils.showProgressDialogById(mContext,-1,R.string.download_in_progress,true,false, mProgressDialog);
						DownloadListener listener = new DownloadListener(){
							@Override
							public void onDownloadComplete() {
								mProgressDialog.dismiss();
							}};
						DownloadTask documentDownloadTask = new DownloadTask(mContext);
						documentDownloadTask.setListener(listener);
						documentDownloadTask.execute(new String[] { holder.fileId });
					}
				} else {
					// The gallery gets only local images, in grid order, and photoIndex is the
					// tapped image's place in that list: for [video, imgA, imgB, add] a tap at
					// position 2 counts imgA as 1 and imgB as 2, giving index 1.
					if (holder.type == 272) {
						Intent intent = new Intent(mContext,PhotoGalleryActivity.class);
						ArrayList<String> photoList = new ArrayList<String>();
						intent.putExtra("photoIndex", 0);
						int i = 0;
						for (Iterator<MediaAttachment> iterator = mAttachmentsDataHolder.iterator(); iterator.hasNext();) {
							MediaAttachment	mediaAttachment = iterator.next();
							int index = mAttachmentsDataHolder.indexOf(mediaAttachment);
							if (mediaAttachment.mediaFile != null && mediaAttachment.type == 272) {
								i++;
								photoList.add(mediaAttachment.mediaFile.getPath());
								if (pp == index) {
									intent.putExtra("photoIndex", i -1);
								}
							}
						}
						intent.putExtra("photoList",photoList);
						startActivity(intent);
					}else {
						mProgressDialog = AppUtils.showProgressDialogById(mContext,-1,R.string.please_wait_for_a_sec,true,false, mProgressDialog);
						AppUtils.decryptAndOpenFile(holder.mediaFile.getPath(), mContext,mProgressDialog);
					}
				}
			}
		}
	};
	/**
	 * A checked service radio is treated as a pick: its label is looked up in mServiceMap and
	 * passed through request code 3 of onActivityResult. If the label is not in the map the
	 * service is null and code 3 changes nothing. The range is cleared on every change, including
	 * unchecking, so a loader that checks a service must bind its range afterwards.
	 */
	private CompoundButton.OnCheckedChangeListener mServiceListener=new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				String key = buttonView.getText().toString();
				Intent intent = new Intent();
				intent.putExtra("service", (Serializable) mServiceMap.get(key));
				onActivityResult(3, RESULT_OK, intent);
			}
			mSelectedCate = null;
			mTvCate.setText(R.string.store_order_cate);
			mCateId = null;
		}
	};
	/**
	 * Long-press offers delete or cancel for every entry except the add entry, and returns true so
	 * the press is consumed and no click follows.
	 */
	private AdapterView.OnItemLongClickListener gvLongListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int pp, long id) {
			final MediaAttachment holder = mAttachmentsDataHolder.get(pp);
			if (holder.pathType != 289) {
				String[] items = new String[] {
						AppUtils.getResString(mContext, R.string.delete),
						AppUtils.getResString(mContext, R.string.cancel) };
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						boolean flag = false;
						dialog.dismiss();
						if (which == 0) {
							// Delete acts only on entries whose pathType is not 277.
							if (holder.pathType != 277) {
								// Entries with a fileId are removed through qpiProjectTaskUtil,
								// and the grid and disk change only if it reports success;
								// local-only entries just drop their path from mAttachments.
								if(!AppUtils.isEmpty(holder.fileId)){
									flag = qpiProjectTaskUtil.deleteAttachmentByFileId(holder.fileId);
								}else {
									mAttachments.remove(holder.mediaFile.getPath());
									flag=true;
								}
								if (flag) {
									isDeleteFile=true;
									mAttachmentsDataHolder.remove(holder);
									AppUtils.deleteFile(holder.mediaFile.getPath());
									Toast.makeText(mContext, R.string.deletion_success, Toast.LENGTH_SHORT).show();
									mAttachmentAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				});
				builder.show();
			}
			return true;
		}
	};
	private ArrayList<String> attachments = null;
	private boolean isDeleteFile=false;

	/**
	 * Opens the MediaAttachment tagged on a view: local files through decryptAndOpenFile, pathType
	 * 277 by downloading its fileId with a dialog dismissed on completion.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MediaAttachment holder = (MediaAttachment) v.getTag();
			if (holder != null) {
				if (holder.pathType != 277) {
					mProgressDialog = AppUtils.showProgressDialogById(NewOrderActivity.this,-1,R.string.please_wait_for_a_sec,true,false, mProgressDialog);
					AppUtils.decryptAndOpenFile(holder.mediaFile.getPath(), NewOrderActivity.this, mProgressDialog);
				} else if (holder.pathType == 277) {
					mProgressDialog = AppUtils.showProgressDialogById(NewOrderActivity.this,-1,R.string.download_in_progress,true,false, mProgressDialog);
					DownloadListener downloadListener = new DownloadListener(){
						@Override
						public void onDownloadComplete() {
							mProgressDialog.dismiss();
						}};
					DownloadTask documentDownloadTask = new DownloadTask(NewOrderActivity.this);
					documentDownloadTask.setListener(downloadListener);
					documentDownloadTask.execute(new String[] { holder.fileId });
				}
			}
		}
	};

	/*
	 * 加载服务列表对象、cate、处理人等默认信息
	 */
	private class LoadDefaultsTask extends
			AsyncTask<String, Long, Object> {
		/**
		 * Filled on the worker thread and assigned to mServiceMap only in applyDefaults on the UI
		 * thread, so mServiceListener reads a map only after it is fully built.
		 */
		private final Map<String, ServiceItem> mLoadedServiceMap = new HashMap<String, ServiceItem>();
		/**
		 * The system calls this to perform work in a worker thread and delivers
		 * it the parameters given to AsyncTask.execute()
		 */
		@Override
		protected Object doInBackground(String... params) {
			// The provider queries run off the UI thread; the Bundle returned here is what
			// applyDefaults binds.
			return loadDefaults(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyDefaults((Bundle) result);
		}

		/**
		 * Gathers everything for a new order into a Bundle: the default service, the reporter, the
		 * handler user and a default range. Each cursor opened here is closed before return.
		 */
		protected Bundle loadDefaults(String... params) {
			Bundle bundle = new Bundle();

			// Every service row goes into the map keyed by name, so a later row with the same name
			// replaces an earlier one; the first row becomes the default service. After the loop,
			// service holds the last row read, which is what loadCateInto filters by.
			Cursor c = getContentResolver().query(
					QPIPhoneProvider.SERVICE_URI,
					null, null, null, null);
			mLoadedServiceMap.clear();
			ServiceItem service = null;
			if (c != null) {
				c.moveToPosition(-1);
				while (c.moveToNext()) {
					service = new ServiceItem();
					service.initFromCursor(c);
					if (!bundle.containsKey("service")) {
						bundle.putSerializable("service", service);
					}
					mLoadedServiceMap.put(service.getServiceName(), service);
				}
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}

			// The user's own row supplies the reporter defaults.
			c = getContentResolver().query(
					QPIPhoneProvider.USERS_URI,
					null,
					"userId = '" + mUserId + "'", null, null);

			// 查找已签到的记录,用来确定projectId和projectName
			String signProjectId = null;
			String signProjectName = null;
			// Apostrophes in the account are doubled for the SQL literal, so ab'c becomes ab''c. A
			// signed-in record with a non-empty project name overrides the project from the user
			// row.
			String selection = "userAccount = '"
					+ String.valueOf(mUserAccount).replace("'", "''") + "' and signIn = '1'";
			Cursor signCursor = getContentResolver().query(
					QPIPhoneProvider.SIGN_URI, null, selection,
					null, null);
			if (signCursor != null && signCursor.moveToFirst()) {
				signProjectId = signCursor
						.getString(signCursor
								.getColumnIndex("signProjectId"));
				signProjectName = signCursor
						.getString(signCursor
								.getColumnIndex("signProjectName"));
			}

			UserInfo qpiUser = null;
			if (c != null && c.moveToFirst()) {

				qpiUser = new UserInfo();
				if (!AppUtils.isEmpty(signProjectName)) {
					qpiUser.setProjectId(signProjectId);
					qpiUser.setProjectName(signProjectName);
				} else {
					qpiUser.setProjectId(c.getString(c
							.getColumnIndex("projectId")));
					qpiUser.setProjectName(c.getString(c
							.getColumnIndex("projectName")));
				}
				// Department is cleared for new orders whatever the user row holds.
				qpiUser.setDepartId("");
				qpiUser.setDepartName("");
				qpiUser.setConPhone(c.getString(c
						.getColumnIndex("conPhone")));
				qpiUser.setUserName(c.getString(c
						.getColumnIndex("userName")));
				qpiUser.setUserid(c.getString(c
						.getColumnIndex("userId")));

				bundle.putSerializable("qpiUser", qpiUser);
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}
			// 关闭签到的游标
			if (signCursor != null && !signCursor.isClosed()) {
				signCursor.close();
			}
			// The handler row is looked up by project and userId: the caller's project if given,
			// else the reporter's project. With neither, selection and arguments stay null and the
			// query runs with no where clause.
			String userSelection = null;
			String[] userSelectionArgs = null;
			if (!AppUtils.isEmpty(mProjectId)) {
				String projectSelection = "project_table.projectId = ?";
				Cursor projectCursor = getContentResolver().query(
						QPIPhoneProvider.PROJECT_TABLE_URI, null,
						projectSelection, new String[] { mProjectId }, null);
				if (projectCursor != null && projectCursor.moveToFirst()) {
					bundle.putString(
							"projectName",
							projectCursor.getString(projectCursor
									.getColumnIndex("projectName")));
				}

				if (projectCursor != null && !projectCursor.isClosed()) {
					projectCursor.close();
				}
				userSelection = "projectId = ? AND userId = ?";
				userSelectionArgs = new String[] { mProjectId,
						String.valueOf(qpiUser == null ? "" : qpiUser.getUserid()) };
			} else {
				if (qpiUser != null
						&& !AppUtils.isEmpty(qpiUser.getProjectId())) {
					userSelection = "projectId = ? AND userId = ?";
					userSelectionArgs = new String[] { qpiUser.getProjectId(),
							String.valueOf(qpiUser.getUserid()) };
				}
			}
			NoticeLogger.info("selection:" + userSelection);

			Cursor cc = getContentResolver().query(
					QPIPhoneProvider.USER_URI,
					null, userSelection, userSelectionArgs, null);

			if (cc != null && cc.moveToFirst()) {
				UserInfo2 user = new UserInfo2();
				user.setUserId(cc.getString(cc.getColumnIndex("userId")));
				user.setUserName(cc.getString(cc.getColumnIndex("userName")));
				user.setUserType(cc.getString(cc.getColumnIndex("userType")));
				user.setUserAccount(cc.getString(cc
						.getColumnIndex("userAccount")));
				bundle.putSerializable("user", user);
			}

			if (cc != null && !cc.isClosed()) {
				cc.close();
			}

			// Ranges are looked up under the caller's project, falling back to the reporter's
			// project.
			String projectId = mProjectId;
			if (AppUtils.isEmpty(projectId) && qpiUser != null) {
				projectId = qpiUser.getProjectId();
			}
			loadCateInto(bundle, service, projectId);

			return bundle;
		}

		/**
		 * Binds the defaults on the UI thread. The service map is published first because checking
		 * a service radio below runs mServiceListener, which reads it.
		 */
		protected void applyDefaults(Bundle result) {
			super.onPostExecute(result);
			mServiceMap = mLoadedServiceMap;

			// 绑定服务
			ServiceItem service = null;
			service = (ServiceItem) result.get("service");
			// The radio whose label equals the service name is checked, and any other name selects
			// private indoor; the id and code are then set directly from the loaded service.
			if (service != null) {
				if (mRbtnServicePublicArea.getText().toString().equals(service.getServiceName())) {
					mRbtnServicePublicArea.setChecked(true);
				}else {
					mRbtnServicePrivateIndoor.setChecked(true);
				}
				mServiceId = service.getServiceId();
				mServiceCode=service.getServiceCode();
			}
			// 清空维修范围
			mSelectedCate=null;
			mTvCate.setText(R.string.store_order_cate);
			mCateId =null;

			// 绑定报修人信息
			UserInfo qpiUser = null;
			qpiUser = (UserInfo) result.get("qpiUser");
			if (qpiUser != null) {
				mDepartId = qpiUser.getDepartId();
				mTvDepart.setText(qpiUser.getDepartName());
				mEtConPhone.setText(qpiUser.getConPhone());
				mEtFinder.setText(qpiUser.getUserName());
			}

			// 跟进人默认为调度中心
			UserInfo2 user = null;
			user = (UserInfo2) result.get("user");
			if (user != null) {
				mFollowId="";
				mTvFollow.setText(R.string.dispatch_center);
				mFollowType="";
			}

			// 绑定项目信息
			if (!AppUtils.isEmpty(mProjectId)) {
				// With a fixed project the name from the project table is shown; otherwise the
				// reporter's project becomes mProjectId. The build-address view is then pointed at
				// mProjectId either way.
				String projectName = (String) result.get("projectName");

				mTvProject.setText(projectName);
				mTvLocation.setText(projectName);
				mFollowId="";
				mTvFollow.setText(R.string.dispatch_center);
				mFollowType="";
			} else {
				if (qpiUser != null) {
					mProjectId = qpiUser.getProjectId();
					mTvProject.setText(qpiUser.getProjectName());
					mTvLocation.setText(qpiUser.getProjectName());
					mFollowId="";
					mTvFollow.setText(R.string.dispatch_center);
					mFollowType="";
				}
			}
			if(mBuildAddressView!=null){
				mBuildAddressView.setProjectId(mProjectId);
			}
			
			// 绑定服务类型
			boolean isPaid="serviceCateOne".equals(AppUtils.nullToEmpty(mServiceCode).trim());
			if (isPaid) {
				mServicePaidRadioButton.setChecked(true);
			}else {
				mServiceNotPaidRadioButton.setChecked(true);
			}

		}
	}

	/**
	 * 加载已有工单的服务、范围、跟进人等信息
	 */
	private class LoadOrderTask extends
			AsyncTask<String, Long, Object> {
		/**
		 * Same role as in LoadDefaultsTask: built on the worker thread and published in
		 * applyOrderData.
		 */
		private final Map<String, ServiceItem> mLoadedServiceMap = new HashMap<String, ServiceItem>();

		@Override
		protected Object doInBackground(String... params) {
			return loadOrderData(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyOrderData((Bundle) result);
		}

		@SuppressWarnings("deprecation")
		protected Bundle loadOrderData(String... params) {
			Bundle bundle = new Bundle();

			UserInfo qpiUser = new UserInfo();

			UserInfo2 user = new UserInfo2();
			ServiceItem service = null;
			String projectId = null;
			Cate cate = null;
			String projectName = null;
			
			Cursor c = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_URI,null,
					"repairOrderId=? AND currUserId=?", new String[]{mRepairOrderId, mUserId}, null);
			DeviceInfo2 deviceInfo2 = null;
			// Service and range go into the Bundle only when the order stored their ids.
			if (c != null && c.moveToFirst()) {		
				String serviceId = c.getString(c.getColumnIndex("categoryId"));
				if (!AppUtils.isEmpty(serviceId)) {
					service = new ServiceItem();
					service.setServiceId(serviceId);
					service.setServiceName(c.getString(c.getColumnIndex("categoryName")));
					bundle.putSerializable("service", service);
				}
				String cateId = c.getString(c.getColumnIndex("cateId"));
				if (!AppUtils.isEmpty(cateId)) {
					cate = new Cate();
					cate.setCateId(cateId);
					cate.setCateName(c.getString(c.getColumnIndex("cateName")));
					bundle.putParcelable("cate", cate);
				}

				String buildAddress = c.getString(c.getColumnIndex("buildAddress"));
				bundle.putString("buildAddress", buildAddress);
				
				String deviceId = c.getString(c.getColumnIndex("deviceId"));
				if (!AppUtils.isEmpty(deviceId)) {
					deviceInfo2 = new DeviceInfo2();
					deviceInfo2.setDeviceId(deviceId);
				}

				projectId = c.getString(c.getColumnIndex("projectId"));
				projectName = c.getString(c.getColumnIndex("projectName"));
				bundle.putString("projectName", projectName);
				qpiUser.setProjectId(projectId);
				qpiUser.setProjectName(projectName);
				qpiUser.setDepartId(AppUtils.nullToEmpty(c
						.getString(c.getColumnIndex("departId"))));
				qpiUser.setDepartName(AppUtils.nullToEmpty(c
						.getString(c.getColumnIndex("departName"))));
				qpiUser.setConPhone(AppUtils.nullToEmpty(c
						.getString(c.getColumnIndex("conPhone"))));
				qpiUser.setUserName(AppUtils.nullToEmpty(c
						.getString(c.getColumnIndex("finder"))));
				// The follow person is resolved by id and type within the order's project; with no
				// match but an id equal to the current user, the user's own name and account are
				// used. With no follow id or no project, follow is the dispatch center with empty
				// id, type and account.
				user.setUserId(c.getString(c.getColumnIndex("currId")));
				String followType = c.getString(c.getColumnIndex("followType"));				
				user.setUserType(followType);
				if (!AppUtils.isEmpty(user.getUserId())
						&& !AppUtils.isEmpty(projectId)) {
					UserInfo2 handler = null;
					handler = AppUtils.getUserInfoByType(mContext, user.getUserId(), projectId, followType);
					if (handler != null) {
						user.setUserName(handler.getUserName());
						user.setUserAccount(handler.getUserAccount());
						bundle.putSerializable("user", user);
					} else if (mUserId.equals(user.getUserId())) {
						user.setUserName(mUserName);
						user.setUserAccount(mUserAccount);
						bundle.putSerializable("user", user);
					}
				}else {
					user.setUserId("");
					user.setUserName(getString(R.string.dispatch_center));
					user.setUserType("");
					user.setUserAccount("");
					bundle.putSerializable("user", user);
				}		

				bundle.putSerializable("buildLocation", c.getString(c.getColumnIndex("buildLocation")));
				bundle.putSerializable("location", c.getString(c.getColumnIndex("location")));
				bundle.putSerializable("orderSource", c.getString(c.getColumnIndex("orderSource")));
				bundle.putSerializable("taskDesc", c.getString(c.getColumnIndex("taskDesc")));
				bundle.putSerializable("isPaid", c.getString(c.getColumnIndex("isPaid")));
			}

			if (c != null && !c.isClosed()) {
				c.close();
			}

			// The stored service is replaced by the full service row so its code is available; if
			// the order had no service, the where clause is null and the first service row
			// returned is used.
			String serviceWhere = null;
			if (service != null && !AppUtils.isEmpty(service.getServiceId())) {
				serviceWhere = "serviceId = '"
						+ service.getServiceId() + "'";
			}
			Cursor cServer = getContentResolver().query(
					QPIPhoneProvider.SERVICE_URI, null, serviceWhere, null,
					null);
			if (cServer != null && cServer.moveToFirst()) {
				service = new ServiceItem();
				service.initFromCursor(cServer);
				bundle.putSerializable("service", service);
			}
			if (cServer != null && !cServer.isClosed()) {
				cServer.close();
			}

			// A default range is looked up only when the order stored none.
			if (cate == null) {
				loadCateInto(bundle, service, projectId);
			}

			// With no project on the order, the signed-in record supplies project id and name.
			if (AppUtils.isEmpty(projectId)) {
				// 查找已签到的记录,用来确定projectId和projectName
				String selection = "userAccount = '"
						+ String.valueOf(mUserAccount).replace("'", "''") + "' and signIn = '1'";
				Cursor signCursor = getContentResolver().query(
						QPIPhoneProvider.SIGN_URI, null, selection,
						null, null);
				if (signCursor != null && signCursor.moveToFirst()) {
					projectId = signCursor
							.getString(signCursor
									.getColumnIndex("signProjectId"));
					projectName = signCursor
							.getString(signCursor
									.getColumnIndex("signProjectName"));
				}
				// 关闭游标
				if (signCursor != null && !signCursor.isClosed()) {
					signCursor.close();
				}
			}

			// Reporter fields from the order are kept if any of them is non-empty; only when all
			// four are empty is the user's own row used, keeping any project found above.
			if (AppUtils.isEmpty(qpiUser.getDepartId())
					&& AppUtils.isEmpty(qpiUser.getDepartName())
					&& AppUtils.isEmpty(qpiUser.getUserName())
					&& AppUtils.isEmpty(qpiUser.getConPhone())) {
				Cursor userCursor = getContentResolver().query(
						QPIPhoneProvider.USERS_URI,
						null,
						"userId = '" + mUserId + "'", null, null);
				if (userCursor != null && userCursor.moveToFirst()) {
					qpiUser = new UserInfo();
					if (!AppUtils.isEmpty(projectId)) {
						qpiUser.setProjectId(projectId);
					} else {
						qpiUser.setProjectId(userCursor.getString(userCursor
								.getColumnIndex("projectId")));
					}
					if (!AppUtils.isEmpty(projectName)) {
						qpiUser.setProjectName(projectName);
					} else {
						qpiUser.setProjectName(userCursor.getString(userCursor
								.getColumnIndex("projectName")));
					}

					qpiUser.setDepartId(userCursor.getString(userCursor
							.getColumnIndex("departId")));
					qpiUser.setDepartName(userCursor.getString(userCursor
							.getColumnIndex("departName")));
					qpiUser.setConPhone(userCursor.getString(userCursor
							.getColumnIndex("conPhone")));
					qpiUser.setUserName(userCursor.getString(userCursor
							.getColumnIndex("userName")));
					qpiUser.setUserid(userCursor.getString(userCursor
							.getColumnIndex("userId")));
				}
				if (userCursor != null && !userCursor.isClosed()) {
					userCursor.close();
				}
			}
			bundle.putSerializable("qpiUser", qpiUser);

			Cursor cc = null;
			String userSelection = null;
			String[] userSelectionArgs = null;
			// With a fixed project the Bundle's projectName is replaced by the project table's
			// name, and the handler selection is built the same way as for new orders.
			if (!AppUtils.isEmpty(mProjectId)) {
				String projectSelection = "project_table.projectId = ?";
				Cursor projectCursor = getContentResolver().query(
						QPIPhoneProvider.PROJECT_TABLE_URI, null,
						projectSelection, new String[] { mProjectId }, null);
				if (projectCursor != null && projectCursor.moveToFirst()) {
					bundle.putString(
							"projectName",
							projectCursor.getString(projectCursor
									.getColumnIndex("projectName")));
				}

				if (projectCursor != null && !projectCursor.isClosed()) {
					projectCursor.close();
				}
				userSelection = "projectId = ? AND userId = ?";
				userSelectionArgs = new String[] { mProjectId,
						String.valueOf(qpiUser == null ? "" : qpiUser.getUserid()) };
			} else {
				if (qpiUser != null && !AppUtils.isEmpty(qpiUser.getProjectId())) {
					userSelection = "projectId = ? AND userId = ?";
					userSelectionArgs = new String[] { qpiUser.getProjectId(),
							String.valueOf(qpiUser.getUserid()) };
				}
			}

			// The users list is queried only when the follow person has no name yet, such as a
			// stored follow id that getUserInfoByType did not find and that is not the current
			// user.
			if (AppUtils.isEmpty(user.getUserName())) {				
				cc = getContentResolver().query(
						QPIPhoneProvider.USER_URI,
						null, userSelection, userSelectionArgs, null);

				if (cc != null && cc.moveToFirst()) {
					user = new UserInfo2();
					user.setUserId(cc.getString(cc.getColumnIndex("userId")));
					user.setUserName(cc.getString(cc
							.getColumnIndex("userName")));
					user.setUserType(cc.getString(cc
							.getColumnIndex("userType")));
					user.setUserAccount(cc.getString(cc
							.getColumnIndex("userAccount")));
					bundle.putSerializable("user", user);
				}

				if (cc != null && !cc.isClosed()) {
					cc.close();
				}
			}

			// Attachments come from the first repair record with receiptState 0: its
			// REPAIR_ATTACHMENT rows are read by column position, taking column 4 and falling back
			// to column 5 when it is empty. Rows with neither add a null, which applyOrderData
			// skips.
			Cursor attacmentCursor = getContentResolver().query(
					QPIPhoneProvider.REPAIR_RECORD_URI, null,
					"repairOrderId=? AND currUserId=? AND receiptState=?",
					new String[] { mRepairOrderId, mUserId, "0" }, null);
			if (attacmentCursor != null && attacmentCursor.moveToFirst()) {
				String serverTaskDetailId = attacmentCursor.getString(attacmentCursor.getColumnIndex("repairRecordId"));
				if (!AppUtils.isEmpty(serverTaskDetailId)) {
					String attachmentSelection = "serverTaskDetailId = '"
							+ serverTaskDetailId + "'" + "  AND  attachmentType  = 'REPAIR_ATTACHMENT' ";
					Cursor attachmentCursor = getContentResolver().query(
							QPIPhoneProvider.TASK_ATTACHMENTS_URI, null,
							attachmentSelection, null, null);
					ArrayList<String> attachments = new ArrayList<String>();
					if (attachmentCursor != null) {
						String thumbnailUrl;
						attachmentCursor.moveToPosition(-1);
						while (attachmentCursor.moveToNext()) {
							thumbnailUrl = attachmentCursor.getString(4);
							String fileUrl=attachmentCursor.getString(5);
							if (AppUtils.isEmpty(thumbnailUrl)) {
								if(!AppUtils.isEmpty(fileUrl)){
									thumbnailUrl=fileUrl;
								}else {
									thumbnailUrl=null;
								}
							}
							attachments.add(thumbnailUrl);
						}
					}
					bundle.putStringArrayList("attachment",attachments);
				}
			}
			if (attacmentCursor != null && !attacmentCursor.isClosed()) {
				attacmentCursor.close();
			}
			
			// Device details are copied when the device table has the id; otherwise only the id is
			// passed on.
			if(deviceInfo2!=null){
				String deviceSelection = "deviceId = ?";
				Cursor deviceCursor = getContentResolver().query(
						QPIPhoneProvider.EQUIPMENT_INFOR_URI, null, deviceSelection,
						new String[] { deviceInfo2.getDeviceId() }, null);
				if (deviceCursor != null){
					if (deviceCursor.moveToFirst()){
						deviceInfo2.setDeviceNumber(deviceCursor.getString(deviceCursor.getColumnIndex("deviceNumber")));
						deviceInfo2.setDeviceCode(deviceCursor.getString(deviceCursor.getColumnIndex("deviceCode")));
						deviceInfo2.setDeviceName(deviceCursor.getString(deviceCursor.getColumnIndex("deviceName")));
						deviceInfo2.setProjectId(deviceCursor.getString(deviceCursor.getColumnIndex("projectId")));
						deviceInfo2.setBuildingLocations(deviceCursor.getString(deviceCursor.getColumnIndex("buildingLocations")));
						
						deviceInfo2.setDeviceUsualName(deviceCursor.getString(deviceCursor.getColumnIndex("deviceUsualName")));
						deviceInfo2.setDeviceDesc(deviceCursor.getString(deviceCursor.getColumnIndex("deviceDesc")));
					}		
					deviceCursor.close();
				}
				bundle.putSerializable("deviceInfo", deviceInfo2);
			}
			
			// The full service map is rebuilt so mServiceListener can map either radio label to a
			// service.
			c=getContentResolver().query(QPIPhoneProvider.SERVICE_URI, null,null,null,null);
			mLoadedServiceMap.clear();
			if (c != null) {
				c.moveToPosition(-1);
				while (c.moveToNext()) {
					service = new ServiceItem();
					service.initFromCursor(c);
					mLoadedServiceMap.put(service.getServiceName(), service);
				}
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}
			return bundle;
		}

		/**
		 * Binds a stored order. Order matters: source, then service, then range, because each
		 * earlier radio check runs listeners that reset the later fields.
		 */
		protected void applyOrderData(Bundle result) {
			super.onPostExecute(result);
			mServiceMap = mLoadedServiceMap;

			// The source is bound first: its listener checks its own service, range and payment,
			// which the stored ones below then replace.
			String  orderSource = result.getString("orderSource");
			// An empty source leaves the radios as onCreate set them.
			if(!AppUtils.isEmpty(orderSource)){
				if (mRbtnSourceTypeCustomers.getText().toString().equals(orderSource)) {
					mRbtnSourceTypeCustomers.setChecked(true);
				}else {
					mRbtnSourceTypeInterior.setChecked(true);
				}
			}
			
			// 绑定服务
			ServiceItem service = null;
			service = (ServiceItem) result.get("service");
			// Checking a service radio runs mServiceListener, which clears the range and sets the
			// paid radio from the service code; the range and the stored paid flag are bound after
			// it for that reason.
			if (service != null) {
				if (mRbtnServicePublicArea.getText().toString().equals(service.getServiceName())) {
					mRbtnServicePublicArea.setChecked(true);
				}else {
					mRbtnServicePrivateIndoor.setChecked(true);
				}
				mServiceId = service.getServiceId();
				mServiceCode = service.getServiceCode();
			}

			// 绑定维修范围
			Cate cate = (Cate) result.get("cate");
			if (cate != null) {
				mSelectedCate = cate;
				mTvCate.setText(cate.getCateName());
				mCateId = cate.getCateId();
			}

			// 绑定报修人信息

			UserInfo qpiUser = null;
			qpiUser = (UserInfo) result.get("qpiUser");
			if (qpiUser != null) {
				mDepartId = qpiUser.getDepartId();
				mTvDepart.setText(qpiUser.getDepartName());
				mEtConPhone.setText(qpiUser.getConPhone());
				mEtFinder.setText(qpiUser.getUserName());
			}

			// 跟进人默认为调度中心
			UserInfo2 user = null;
			user = (UserInfo2) result.get("user");
			// For a stored order the follow person from the Bundle replaces the dispatch-center
			// default.
			if (user != null) {
				if (AppUtils.isEmpty(mRepairOrderId)) {
					mFollowId = "";
					mTvFollow.setText(R.string.dispatch_center);
					mFollowType = "";
				} else {
					mFollowId = user.getUserId();
					mTvFollow.setText(user.getUserName());
					mFollowType = user.getUserType();
				}
			}

			// 绑定项目信息
			if (!AppUtils.isEmpty(mProjectId)) {
				// A fixed project shows the Bundle's project name; otherwise the reporter's
				// project becomes mProjectId.
				String projectName = (String) result.get("projectName");

				mTvProject.setText(projectName);
				mTvLocation.setText(projectName);
				if (AppUtils.isEmpty(mRepairOrderId)) {
					mFollowId = "";
					mTvFollow.setText(R.string.dispatch_center);
					mFollowType = "";
				} else {
					if (user != null) {
						mFollowId = user.getUserId();
						mTvFollow.setText(user.getUserName());
						mFollowType = user.getUserType();
					}
				}
			} else {
				if (qpiUser != null) {
					mProjectId = qpiUser.getProjectId();
					mTvProject.setText(qpiUser.getProjectName());
					mTvLocation.setText(qpiUser.getProjectName());
					if (AppUtils.isEmpty(mRepairOrderId)) {
						mFollowId = "";
						mTvFollow.setText(R.string.dispatch_center);
						mFollowType = "";
					} else {
						if (user != null) {
							mFollowId = user.getUserId();
							mTvFollow.setText(user.getUserName());
							mFollowType = user.getUserType();
						}
					}
				}
			}
			
			// Only paths that are not null and exist locally are added; the grid exists now, so
			// each goes before the add entry.
			ArrayList<String> temp_attachments = result	.getStringArrayList("attachment");
			if (temp_attachments != null) {
				String attachmentFilePath;
				File fi;
				for (Iterator<String> iterator = temp_attachments.iterator(); iterator
						.hasNext();) {
					attachmentFilePath = iterator.next();
					if (attachmentFilePath == null) {
						continue;
					}
					fi = new File(attachmentFilePath);
					if (fi != null && fi.exists()) {
						if (mInflater == null) {
							mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						}
						addAttachment(fi);
					}
				}
			}
			
			// A stored build location replaces the project name just written into the location
			// label.
			String buildLocation = result.getString("buildLocation");
			if(!AppUtils.isEmpty(buildLocation)){
				mTvLocation.setText(buildLocation);
			}
			
			String location = result.getString("location");
			if(!AppUtils.isEmpty(location)){
				mEtDetailLocation.setText(location);
			}
			
			// The follow row is hidden only when the stored source equals the customer-source
			// label; an empty source shows it.
			if (getString(R.string.order_source_type_customers).equals(orderSource)) {
				mFollowLayout.setVisibility(View.GONE);
			} else {
				mFollowLayout.setVisibility(View.VISIBLE);
			}
			
			String taskDesc = result.getString("taskDesc");
			if(!AppUtils.isEmpty(taskDesc)){
				mEtTaskDesc.setText(taskDesc);
			}
			
			// The stored flag wins over the paid radio set by the service listener; only the
			// string "1" means paid.
			if ("1".equals(result.getString("isPaid"))) {
				mServicePaidRadioButton.setChecked(true);
			}else {
				mServiceNotPaidRadioButton.setChecked(true);
			}
			refreshRowStripes();
			
			if(mBuildAddressView!=null){
				mBuildAddressView.setProjectId(mProjectId);
				String buildAddress = result.getString("buildAddress");
				if(!AppUtils.isEmpty(buildAddress)){
					// The stored build address is comma-separated and each part becomes a chosen
					// field, so "A,B,C" gives three fields.
					mBuildAddressView.setChooseField(Arrays.asList(buildAddress.split(",")));
				}
			}
			
			DeviceInfo2 deviceInfo2=(DeviceInfo2) result.getSerializable("deviceInfo");
			// The stored device replaces the related-device list.
			if (deviceInfo2 != null) {
				mEquipmentInfos.clear();
				mEquipmentInfos.add(deviceInfo2);
				mRelativeDeviceAdapter.notifyDataSetChanged();
			} 
		}
	}

	/**
	 * 装载目标范围数据
	 * 
	 * @param result
	 * @param service
	 * @param projectId
	 */
	private void loadCateInto(Bundle result, ServiceItem service,
			String projectId) {
		// Puts one default range into the Bundle under "cate", or nothing. With project support it
		// walks two levels up: project-linked ranges give parent ids, those parents give their own
		// parent ids, and among those the top-level ranges matching the service code are queried
		// by name. A project linked to C whose parent is B, whose parent is top-level A, yields A.
		// An empty result at any step leaves "cate" out.
		Cate cate;
		Cursor cC;
		cate = null;

		// Top-level ranges have an empty parent id; a service code further requires that code to
		// appear in supportCategory.
		String cateWhere = "qpi_cate.cateParentId = '" + "" + "'";
		if (service != null && !AppUtils.isEmpty(service.getServiceCode())) {
			cateWhere += " AND supportCategory LIKE '%" + service.getServiceCode() + "%'";
		}

		if (isCateProjectSupported) {
			if (!AppUtils.isEmpty(projectId)) {
				String projectWhere = "projectId = ?";
				List<String> projectArgs = new ArrayList<String>();
				projectArgs.add(projectId);

				// Here the service filter is a bound argument, so code X becomes the pattern %X%.
				if (service != null && !AppUtils.isEmpty(service.getServiceCode())) {
					projectWhere += " AND supportCategory LIKE ?";
					projectArgs.add("%" + service.getServiceCode() + "%");
				}

				cC = getContentResolver().query(
						QPIPhoneProvider.CATE_WITH_PROJECT_URI, null, projectWhere,
						projectArgs.toArray(new String[projectArgs.size()]), "cateName asc ");
				List<String> idList = new ArrayList<String>();
				if (cC != null) {

					cC.moveToPosition(-1);
					while (cC.moveToNext()) {
						String cateParentId = cC.getString(cC
								.getColumnIndex("cateParentId"));
						// Empty and repeated parent ids are skipped.
						if (!AppUtils.isEmpty(cateParentId)
								&& !idList.contains(cateParentId)) {
							idList.add(cateParentId);
						}
					}
					cC.close();
				}
				if (idList.size() != 0) {
					String parentWhere = "cateId IN ("
							+ AppUtils.joinQuoted(idList) + ")";
					if (service != null && !AppUtils.isEmpty(service.getServiceCode())) {
						parentWhere += " AND supportCategory LIKE '%" + service.getServiceCode() + "%'";
					}
					cC = getContentResolver().query(
							QPIPhoneProvider.CATE_URI, null,
							parentWhere, null,
							"qpi_cate.cateName asc ");
					idList.clear();
					if (cC != null) {

						cC.moveToPosition(-1);
						while (cC.moveToNext()) {
							String cateParentId = cC.getString(cC
									.getColumnIndex("cateParentId"));
							if (!AppUtils.isEmpty(cateParentId)
									&& !idList.contains(cateParentId)) {
								idList.add(cateParentId);
							}
						}
						cC.close();
					}

					if (idList.size() != 0) {
						cateWhere += " AND cateId IN (" + AppUtils.joinQuoted(idList) + ")";

						cC = getContentResolver().query(
								QPIPhoneProvider.CATE_URI, null,
								cateWhere, null,
								"cateName asc ");
					} else {
						cC = null;
					}
				} else {
					cC = null;
				}
			} else {
				cC = null;
			}
		} else {
			// Without project support the top-level query runs directly.
			cC = getContentResolver().query(
					QPIPhoneProvider.CATE_URI, null,
					cateWhere, null,
					"cateName asc ");
		}

		// Only the first row, the lowest by name, is used.
		if (cC != null && cC.moveToFirst()) {
			cate = new Cate();
			cate.fillFromCursor(cC);
			result.putParcelable("cate", cate);
		}

		if (cC != null && !cC.isClosed()) {
			cC.close();
		}
	}

	/**
	 * Classifies a file by AppUtils.getMediaType, records its path in mAttachments and adds a grid
	 * entry. Before the grid is created the entry is appended; afterwards it goes before the
	 * trailing add entry, so [img, add] becomes [img, new, add]. An unknown media type leaves the
	 * holder's type as constructed.
	 */
	private void addAttachment(File file) {
		MediaAttachment attachmentHolder = new MediaAttachment();
		String filePath = file.getPath();
		int mediaType = AppUtils.getMediaType(filePath);

		// 1: 图片, 2: 视频, 3: 音频
		switch (mediaType) {
		case 1:
			if (file.getPath().contains("self_modified_")) {
				mInflater
						.inflate(
								R.layout.image_attach_modified_button_downloaded,
								null);
			} else {
				mInflater.inflate(R.layout.image_attach_button, null);
			}
			attachmentHolder.type = 272;
			break;
		case 2:
			mInflater.inflate(R.layout.video_attach_button, null);
			attachmentHolder.type = 273;
			break;
		case 3:
			mInflater.inflate(R.layout.audio_attach_button, null);
			attachmentHolder.type = 274;
			break;
		default:
			break;
		}
		if (mAttachments == null) {
			mAttachments = new ArrayList<String>();
		}
		mAttachments.add(filePath);
		attachmentHolder.mediaFile = file;

		if (mAttachmentsDataHolder == null) {
			mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
		}
		if(gvRecordAttachment==null){
			mAttachmentsDataHolder.add(attachmentHolder);
		}else {
			int index=mAttachmentsDataHolder.size()==0?0:mAttachmentsDataHolder.size()-1;
			mAttachmentsDataHolder.add(index, attachmentHolder);
		}	
		if (mAttachmentAdapter != null) {
			mAttachmentAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Back button handler; going through onBackPressed keeps the discard confirmation.
	 */
	public void onBtnBackClicked(View btnBack) {
		onBackPressed();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 274:
			case 275:
			case 277:
				// Media results go straight to AttachmentTask, which re-reads the media type from
				// the fileType extra.
				new AttachmentTask(requestCode, data).execute();
				break;
			case 1:
				// 选择跟进人
				UserInfo2 user = (UserInfo2) data
						.getSerializableExtra("user");
				if (user != null) {
					mTvFollow.setText(user.getUserName());
					mFollowId = user.getUserId();
					mFollowType = user.getUserType();
				}
				break;
			case 2:
				// 选择范围
				Cate cate = (Cate) data.getParcelableExtra("cate");
				if (cate != null) {
					mSelectedCate = cate;
					mTvCate.setText(cate.getCateName());
					mCateId = cate.getCateId();
				}
				//如果选择的维修范围,跟进人默认调度中心
				mTvFollow.setText(R.string.dispatch_center);
				mFollowId = "";
				mFollowType = "";
				break;
			case 3:
				// 选择服务
				String mOldService=mServiceId;
				ServiceItem service = (ServiceItem) data.getSerializableExtra("service");
				if (service != null) {
					mServiceId = service.getServiceId();
					mServiceCode = service.getServiceCode();
					// The range is kept only if its comma-separated supportCategory contains the
					// new service code: for "A,B", code B keeps it and code C clears it. With no
					// range selected isSupport stays false and the range fields are cleared.
					boolean isSupport = false;
					if (mSelectedCate != null) {
						String mSupportCategory = mSelectedCate.getSupportCategory();
						if (!AppUtils.isEmpty(mSupportCategory)) {
							String[] ids = mSupportCategory.split(",");
							for (int i = 0; i < ids.length; i++) {
								if (mServiceCode.equals(ids[i])) {
									isSupport = true;
									break;
								}
							}
						}
					}
					if (!isSupport) {
						mSelectedCate=null;
						mCateId =null;
						mTvCate.setText(R.string.store_order_cate);
					}
				
					// 绑定服务类型
					boolean isPaid = "serviceCateOne".equals(AppUtils.nullToEmpty(mServiceCode).trim());
					if (isPaid)
						mServicePaidRadioButton.setChecked(true);
					else
						mServiceNotPaidRadioButton.setChecked(true);
				}
				break;
			case 4:
				DeviceInfo2 device = (DeviceInfo2) data.getSerializableExtra("device");
				if (device != null) {
					mTvDevice.setText(device.getDeviceName());
					mDeviceId = device.getDeviceId();
				}
				break;
			case 5:
				// A different project clears follow, location and the related device; the build
				// address is cleared and retargeted even for the same project. The range is
				// cleared when old and new ids differ, a null on one side counting as different:
				// null to P1 clears it, P1 to P1 keeps it.
				String mOldProjectId = mProjectId;
				ProjectInfo project = (ProjectInfo) data.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
				if(project != null){
					mTvProject.setText(project.getProjectName());
					mTvLocation.setText(project.getProjectName());
					String newProjectId=project.getProjectId();
					if (newProjectId != null && !newProjectId.equals(mProjectId)) {
						mTvFollow.setText(R.string.dispatch_center);
						mFollowId = "";
						mFollowType = "";
						//如果在修改所属项目的条件下,清空位置
						mEtDetailLocation.setText("");
						//如果在修改所属项目的条件下,清空相关设备
						mTvRelatedDevice.setText("");
						mEquipmentInfos.clear();
						mRelativeDeviceAdapter.notifyDataSetChanged();
						mDeviceId = null;
						mTvUsualName.setText("");
						mTvDeviceDesc.setText("");
						mTvDeviceCode.setText("");
						mItemNewOrderLayout.setVisibility(View.GONE);
					}
					mProjectId = project.getProjectId();
					if (mBuildAddressView != null) {
						mBuildAddressView.clearAddress();
						mBuildAddressView.setProjectId(mProjectId);
					}
					//如果在修改所属项目的条件下,跟进人默认调度中心
					mFollowId = "";
					mTvFollow.setText(R.string.dispatch_center);
					mFollowType = "";
				}
				
				if(isCateProjectSupported){
					// 如果在修改所属项目的条件下,清空维修范围
					if (mOldProjectId != null || mProjectId != null) {
						if (mOldProjectId == null || mProjectId == null	|| !mOldProjectId.equals(mProjectId)) {
							mSelectedCate = null;
							mTvCate.setText(R.string.store_order_cate);
							mCateId = null;
						}
					}
				}
				break;
			case 6:
				String locationId = data
						.getStringExtra("CURRENT_VALUE_EXTRA");
				data.getStringExtra("CURRENT_NAME_EXTRA");
				// The location name is resolved asynchronously and delivered to
				// onLocationNameLoaded.
				int addressType = data.getIntExtra("CURRENT_ADDRESS_TYPE_EXTRA", -1);
					new LocationNameTask(this, addressType,
							locationId, mTvProject.getText().toString(), this).execute();
				break;
			case 7:
				Department depart = (Department) data
						.getSerializableExtra("depart");
				if (depart != null) {
					mTvDepart.setText(depart.getDepartName());
					mDepartId = depart.getDepartId();
				}
				break;
			case 8:
				if(data!=null){
					// The returned label checks the matching source radio, which runs its
					// listener; any other value selects interior.
					String pickedSource = data.getStringExtra("orderSource");
					(mRbtnSourceTypeCustomers.getText().toString().equals(pickedSource) ? mRbtnSourceTypeCustomers : mRbtnSourceTypeInterior).setChecked(true);
				}
				break;
			case 9:
				if (data != null) {
					handleScanResult(data.getStringExtra("barcoderesult"));
				}
				break;
			case REQUEST_QPI_ATTACHMENT:
				// AttachmentTask reads the actual media type from this result's fileType extra.
				mProgressDialog = AppUtils.showProgressDialogById(this,-1,R.string.please_wait_for_a_sec,true,false, mProgressDialog);
				new AttachmentTask(requestCode, data).execute();
				break;
				
			// Gallery picks are copied and processed off the UI thread by ImageUtil.saveWatermarkedPhoto.
			// The result then goes through AttachmentTask like a camera photo.
			case 281:
				final Uri uri = data.getData();
				new AsyncTask<String, Void, String>() {
					@Override
					protected void onPreExecute() {
						mProgressDialog = AppUtils.showProgressDialogById(NewOrderActivity.this,
								R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false,
								mProgressDialog);
					}

					@Override
					protected String doInBackground(String... params) {
						String srcPath = AppUtils.getPathFromUri(mContext, uri);
						return AppUtils.isEmpty(srcPath) ? null
								: ImageUtil.saveWatermarkedPhoto(mContext, srcPath, mUserName, "");
					}

					@Override
					protected void onPostExecute(String photoPath) {
						// An empty source path or a failed save returns null, and then only the
						// dialog is dismissed.
						if (!AppUtils.isEmpty(photoPath)) {
							ArrayList<String> photos = new ArrayList<String>();
							photos.add(photoPath);
							Intent intent = new Intent();
							intent.putExtra("fileType", 274);
							intent.putExtra("PHOTOS_KEY", photos);
							new AttachmentTask(requestCode, intent).execute();
						} else {
							mProgressDialog.dismiss();
						}
					}
				}.execute();
				break;
			case 10:
				if (data!=null) {
						// A device from the machine-room picker fills the device fields and
						// location, shows the device row and replaces the related-device list.
						DeviceInfo2 deviceInfo2=(DeviceInfo2) data.getSerializableExtra("device");
						mDeviceId = deviceInfo2.getDeviceId();
						mTvRelatedDevice.setText(deviceInfo2.getDeviceName());
						mEtDetailLocation.setText(deviceInfo2.getBuildingLocations());
						mTvUsualName.setText(deviceInfo2.getDeviceUsualName());
						mTvDeviceDesc.setText(deviceInfo2.getDeviceDesc());
						mTvDeviceCode.setText(deviceInfo2.getDeviceCode());
						mItemNewOrderLayout.setVisibility(View.VISIBLE);
						mEquipmentInfos.clear();
						mEquipmentInfos.add(deviceInfo2);
				}		
				break;
			case 10000:
				// The returned list sets the build-address choices, and the detail location is
				// rewritten from the view's combined address.
				if (resultCode == RESULT_OK && data != null) {
					ArrayList returnData = (ArrayList) data.getSerializableExtra("returnData");
					mBuildAddressView.setChooseField(returnData);
					mEtDetailLocation.setText(mBuildAddressView.getBuildAddressContent());
				}
				break;
			case 11:
				if (data!=null) {
					ProjectDescription postDetail=(ProjectDescription) data.getSerializableExtra("mPostDetail");
					if (postDetail != null) {
						mEtTaskDesc.setText(postDetail.getDescription());
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The discard prompt appears when anything differs from an untouched form: attachments
		// added, task description or detail location typed, follow not the dispatch center,
		// reporter not the user's own name, or a phone number entered.
		if ((mAttachments != null && mAttachments.size() > 0)
				|| !AppUtils.isEmpty(mEtTaskDesc.getText().toString())
				|| !AppUtils.isEmpty(mEtDetailLocation.getText().toString())
				|| !getString(R.string.dispatch_center).equals(
						mTvFollow.getText().toString())
				|| !mUserName.equals(mEtFinder.getText().toString())
				|| !AppUtils.isEmpty(mEtConPhone.getText().toString())) {
			new MessageDialog(mContext,
					getString(R.string.whether_quit_current_edit),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Attachment files are deleted only when no order id exists; an
							// existing order's files stay on disk.
							if (AppUtils.isEmpty(mRepairOrderId)) {
								AppUtils.deleteFiles(mAttachments);
							}
							finish();
						}
					}).show();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Dispatches by view identity to pickers, each answered in onActivityResult by its request
	 * code, or to submit.
	 */
	@Override
	public void onClick(View v) {
		if(v == mFollowLayout) {
			// The follow picker needs a project, a service and a range, checked in that order, and
			// receives the current follow person.
			if (!AppUtils.isEmpty(mProjectId) && !AppUtils.isEmpty(mTvProject.getText().toString())) {
				if (AppUtils.isEmpty(mServiceId)) {
					Toast.makeText(this, getString(R.string.service)+getString(R.string.not_null), Toast.LENGTH_LONG).show();
				}else {
					if (AppUtils.isEmpty(mCateId) || AppUtils.isEmpty(mTvCate.getText().toString()) || mSelectedCate == null) {
						Toast.makeText(this, getString(R.string.cate)+getString(R.string.not_null), Toast.LENGTH_LONG).show();
					} else {
						Intent ic = new Intent(this, MaintainPersonQuickSearchActivity.class);
						ic.putExtra("projectId", mProjectId);
						ic.putExtra("serviceId", mServiceId);
						ic.putExtra("cate", mSelectedCate);
						ic.putExtra("followId", mFollowId);
						ic.putExtra("followName", mTvFollow.getText().toString());
						ic.putExtra("followType", 0);
						startActivityForResult(ic, 1);
					}
				}
			} else {
				Toast.makeText(this, R.string.please_select_a_project, Toast.LENGTH_LONG).show();
			}
		}else if(v == mCateLayout) {
			// With project support the range picker needs a project; it receives the service id
			// and project id.
			if ( isCateProjectSupported && (AppUtils.isEmpty(mProjectId) || AppUtils.isEmpty(mTvProject.getText().toString()))){
				Toast.makeText(this, R.string.please_select_a_project, Toast.LENGTH_LONG).show();
			} else {
				Intent i = new Intent(this, CateOneActivity.class);
				i.putExtra("type", 1);
				i.putExtra("supportCategoryId", mServiceId);
				i.putExtra("projectId", mProjectId);
				startActivityForResult(i, 2);
			}
		}else if (v == mServiceLayout) {
			Intent intent=new Intent(this,ServiceFilterActivity.class);
			startActivityForResult(intent, 3);
		}else if (v == mDeviceLayout) {
			Intent intent=new Intent(this,DeviceFilterActivity.class);
			intent.putExtra("mProjectId",mProjectId);
			startActivityForResult(intent, 4);
		} else if (v == mProjectNameLayout) {
			Intent intent = new Intent(this, QPIProjectSelectionActivity.class);
			intent.putExtra("isAuthorize", true);
			startActivityForResult(intent, 5);
		}else if(v == mLoactionLayout) {
	        if (!AppUtils.isEmpty(mProjectId) && !AppUtils.isEmpty(mTvProject.getText().toString())){
	            Intent i = new Intent(NewOrderActivity.this,QPIBuildingSelectionActivity.class);
	            i.putExtra("CURRENT_KEY_EXTRA", "projectId");
	            i.putExtra("CURRENT_VALUE_EXTRA", mProjectId);
	            i.putExtra("CURRENT_NAME_EXTRA", mTvProject.getText().toString());
	            i.putExtra("CURRENT_STEP_EXTRA", 2);
	            i.putExtra("NEW_LOCATION_FLAG_TYPE_TYPE_EXTRA", false);
	            startActivityForResult(i, 6);
	        } else {
	            Toast.makeText(this, R.string.please_select_a_project, Toast.LENGTH_LONG).show();
	        }
	    }else if (v == mDepartLayout) {
			Intent i = new Intent(this, ChooseDepartActivity.class);
			startActivityForResult(i, 7);
		} else if (v == mOrderSourceLayout) {
			Intent intent=new Intent(this,OrderSourceTypeActivity.class);
			startActivityForResult(intent, 8);
		} else if (v == mRelativeDeviceView) {
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, 9);
		} else if (v == mBtnTextRight) {
			// Submission proceeds only when AppUtils.isDoubleClick(v) returns true. Checks run in
			// order and stop at the first failure: project, location label, range not empty and
			// not the placeholder, then phone present and valid.
			boolean isFastClick = AppUtils.isDoubleClick(v);
			if (isFastClick) {
				if (AppUtils.isEmpty(mProjectId)) {
					Toast.makeText(this,
							getString(R.string.item) + getString(R.string.not_null),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (AppUtils.isEmpty(mTvLocation.getText().toString().trim())) {
					Toast.makeText(this,
							getString(R.string.repair_location) + getString(R.string.not_null),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (AppUtils.isEmpty(mTvCate.getText().toString())) {
					Toast.makeText(this, getString(R.string.cate)+getString(R.string.not_null),Toast.LENGTH_SHORT).show();
					return;
				}
				if (getString(R.string.store_order_cate).equals(mTvCate.getText().toString())) {
					Toast.makeText(this, getString(R.string.cate)+getString(R.string.not_null),Toast.LENGTH_SHORT).show();
					return;
				}
				// A hidden follow row means no follow person, so follow id, label and type are
				// blanked before saving.
				if (mFollowLayout.getVisibility() != View.VISIBLE)
				{
					mFollowId = "";
					mTvFollow.setText("");
					mFollowType = "";
				}			
				if (AppUtils.isEmpty(mEtConPhone.getText().toString())) {
					Toast.makeText(this, getString(R.string.contact_number)+getString(R.string.not_null),Toast.LENGTH_SHORT).show();	
					return;
				}
				if(!AppUtils.isPhoneNumber(mEtConPhone.getText().toString())){
					Toast.makeText(this, getString(R.string.please_input_the_right_no),Toast.LENGTH_SHORT).show();	
					return;
				}
				if (!isSubmitingOrder) {
					isSubmitingOrder = true;
					new SaveOrderTask("")
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		} else if(v == mTvRelatedDevice) {
			Intent intent=new Intent(this,MachineRoomsActivity.class);
			intent.putExtra("mProjectId", mProjectId);
			startActivityForResult(intent, 10);
		} else if (v == mBtnPostDetail) {
			Intent intent=new Intent(this, PostDetailActivity.class);
			intent.putExtra("mProjectId", mProjectId);
			startActivityForResult(intent, 11);
		}else if (v.getId()==R.id.btnTextMid) {
			// The middle button saves a draft straight away, with none of the checks above.
			new SaveOrderTask("",true)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	 /**
	  * Manual sync: if the preference says a sync is running, only a toast is shown and the pull
	  * indicator ends; otherwise it starts the same sync as initViews, whose outcome arrives in
	  * onMessage.
	  */
	 public void onBtnRightClicked(View v) {
		 SharedPreferences prefs = QPIApplication.sharedPreferences;
			boolean isSynInProgress=prefs.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS",false);
		 if (isSynInProgress) {
			 Toast.makeText(this, R.string.sync_in_background, Toast.LENGTH_SHORT).show();
			 mPullToRefreshView.onHeaderRefreshComplete();
		 } else {
			 mProgressDialog = AppUtils.showProgressDialogById(this,-1,R.string.syc_in_progress,true,false, mProgressDialog);
			 SharedPreferences.Editor editor = prefs.edit();
			 editor.putBoolean(AppConstants.IS_UPDATED_TASK, true);
			 editor.commit();
			 MaintainOrderSyncTask maintainOrderSyncTask = new MaintainOrderSyncTask(this, this);
             new Thread(maintainOrderSyncTask).start();
		 }
		    
	    }  

	/*
	 * 处理选取或拍摄的附件
	 */
	private class AttachmentTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts as the activity request code, but doInBackground replaces it with the result's
		 * fileType extra (0 if absent); that value selects how files are read and which holder
		 * type onPostExecute assigns.
		 */
		private int requestCode = -1;
		private Intent data = null;
		private ArrayList<File> mediaFiles = null;
		private LayoutInflater inflater = null;

		public AttachmentTask(int requestCode, Intent data) {
			this.requestCode = requestCode;
			this.data = data;
			inflater = NewOrderActivity.this.getLayoutInflater();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(NewOrderActivity.this, R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, false, false, mProgressDialog);
		}

		/**
		 * Collects the result's files on the worker thread and appends their paths to mAttachments
		 * there; grid entries are added later on the UI thread.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			mediaFiles = new ArrayList<File>();
			if (data != null) {
				requestCode = data.getIntExtra("fileType", 0);
			}
			switch (requestCode) {
			case 274:
				// A photo result may carry several paths; video and audio results yield one file
				// each.
				ArrayList<String> photoPaths = data.getStringArrayListExtra("PHOTOS_KEY");
				if (photoPaths != null && photoPaths.size() > 0) {
					for (String path : photoPaths) {
						File photoFile = AppUtils.getFileByPath(path);
						mediaFiles.add(photoFile);
					}
				}
				break;
			case 275:
				File videoFile = AppUtils.getVideoFile(data);
				mediaFiles.add(videoFile);
				break;
			case 277:
				File audioFile = AppUtils.getAudioFile(data);
				mediaFiles.add(audioFile);
				break;
			default:
				break;
			}
			if (mediaFiles != null && mediaFiles.size() > 0) {
				if (mAttachments == null) {
					mAttachments = new ArrayList<String>();
				}
				for (File file : mediaFiles) {
					mAttachments.add(file.getPath());
				}
			}
			return null;
		}

		/**
		 * Inserts one holder per file before the trailing add entry, mapping fileType 274, 275 and
		 * 277 to holder types 272, 273 and 274.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			AppUtils.dismissProgressDialog(mProgressDialog);
			if (inflater == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			if (mediaFiles != null && mediaFiles.size() > 0) {
				for (File file : mediaFiles) {
					MediaAttachment attachmentHolder = new MediaAttachment();
					switch (requestCode) {
					case 274:
						if (file.getPath().contains("self_modified_")) {
							inflater.inflate(R.layout.image_attach_modified_button_downloaded, null);
						} else {
							inflater.inflate(R.layout.image_attach_button, null);
						}
						attachmentHolder.type = 272;
						break;
					case 275:
						inflater.inflate(R.layout.video_attach_button, null);
						attachmentHolder.type = 273;
						break;
					case 277:
						inflater.inflate(R.layout.audio_attach_button, null);
						attachmentHolder.type = 274;
						break;
					default:
						break;
					}
					attachmentHolder.mediaFile = file;
					if (mAttachmentsDataHolder == null) {
						mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
					}
					mAttachmentsDataHolder.add(mAttachmentsDataHolder.size() == 0 ? 0
							: mAttachmentsDataHolder.size() - 1, attachmentHolder);
				}
			}
			// The adapter is notified even when no file was produced, and the task drops its
			// references to the intent and files.
			mAttachmentAdapter.notifyDataSetChanged();
			mediaFiles = null;
			data = null;
			inflater = null;
		}
	}
	
	/*
	 * 保存工单并联网提交
	 */
	private class SaveOrderTask extends
			AsyncTask<Void, Integer, Cursor> {
		/**
		 * The task's own dialog, separate from the activity's mProgressDialog.
		 */
		private ProgressDialog mProgressDialog;
		String mSampleRecord = null;
		/**
		 * A draft is saved locally without upload and, in onOrderSaved, opens the detail screen
		 * read-only.
		 */
		private boolean isDraft=false;
		@Override
		protected Cursor doInBackground(Void... params) {

			return saveOrder(params);
		}

		@Override
		protected void onPostExecute(Cursor c) {
			onOrderSaved(c);
		}

		public SaveOrderTask(String sampleRecord) {
			this.mSampleRecord = sampleRecord;
		}
		public SaveOrderTask(String sampleRecord,boolean isDraft) {
			this.mSampleRecord = sampleRecord;
			this.isDraft=isDraft;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(mContext,R.string.please_wait_for_a_sec,R.string.please_wait_for_a_sec,true,false,mProgressDialog);
		}

		/**
		 * Runs on a worker thread: optionally inserts a QPI task, builds a RepairOrder from the
		 * form, saves it locally, writes the phone number back to the user row and, unless
		 * drafting, uploads. It returns null.
		 */
		protected Cursor saveOrder(Void... params) {

			// A verification id of "-1" plus shouldInsertNewTask means a task is created first;
			// the new id is generated before insertQpiTask uses it.
			if ("-1".equals(mVerificationId)) {
				if (shouldInsertNewTask) {
					mVerificationId = AppUtils.generateUuid();
					insertQpiTask();
				}
			}

			ContentResolver resolver = getContentResolver();

			RepairOrder repairOrder = new RepairOrder();
			repairOrder.setRepairOrderId(mRepairOrderId);
			repairOrder.setCateId(mCateId);
			repairOrder.setCateName(mTvCate.getText().toString());
		
			// The radio choice gives the service id only when no loader or case 3 picked one.
			if (AppUtils.isEmpty(mServiceId)) mServiceId=mRbtnServicePublicArea.isChecked() ? "85" : "86";
			repairOrder.setCategoryId(mServiceId);
			
			// Category name, source and paid flag are taken from the radios; paid is stored as 1
			// or 0, and applyOrderData reads "1" back as paid.
			repairOrder.setCategoryName(mRbtnServicePublicArea.isChecked() ? mRbtnServicePublicArea.getText().toString() : mRbtnServicePrivateIndoor.getText().toString());
			
			repairOrder.setIsPaid(mServicePaidRadioButton.isChecked()?1:0);
			
			repairOrder.setLocation(mEtDetailLocation.getText().toString());
			
			// Build location is saved as the project label text.
			repairOrder.setBuildLocation(mTvProject.getText().toString());
			repairOrder.setBuildAddress(mBuildAddressView.getBuildAddressContentWithIndex());
			repairOrder.setProjectId(mProjectId);
			repairOrder.setProjectName(mTvProject.getText().toString());
			repairOrder.setCurrId(mFollowId);
			repairOrder.setCurrName(mTvFollow.getText().toString());
			repairOrder.setFollowType(mFollowType);
			 
			repairOrder.setTaskDesc(mEtTaskDesc.getText().toString());
			repairOrder.setFinder(mEtFinder.getText().toString());
			repairOrder.setConPhone(mEtConPhone.getText().toString());

			repairOrder.setDepartId(mDepartId);
			repairOrder.setDepartName(mTvDepart.getText().toString());
			repairOrder.setDeviceId(mDeviceId);
			
			repairOrder.setOrderSource(mRbtnSourceTypeCustomers.isChecked() ? mRbtnSourceTypeCustomers
					.getText().toString() : mRbtnSourceTypeInterior.getText().toString());
			repairOrder.setDeviceRuleId(deviceRuleId);
			repairOrder.setDeviceSystemId(deviceSystemId);
			repairOrder.setDeviceAddrId(deviceAddrId);
			repairOrder.setMachineId(mMachineBanCode);
			// The verification id saved on the order comes from the taskId extra, empty if absent.
			repairOrder.setVerificationId(AppUtils.nullToEmpty(mTaskId));
			repairOrder.setOrderFromType(orderFromType);
			// saveRepairOrder returns the order id, stored back so the upload steps and
			// onOrderSaved refer to the same order.
			mRepairOrderId = mMaintainOperateUtil.saveRepairOrder(repairOrder, mAttachments,isDraft);
			
			// The typed phone number is also stored on the user's row, which loadDefaults later
			// reads as the reporter phone for a new order.
			ContentValues cv = new ContentValues();
			cv.put("conPhone",
					mEtConPhone.getText().toString()); // 更新手机号
			resolver.update(QPIPhoneProvider.USERS_URI, cv,
					"userId = '" + mUserId + "'",
					null);
			if(!isDraft){
				MaintainSyncTool toolUtil=new MaintainSyncTool(NewOrderActivity.this);
				AttachmentUploader attachmentUploader=new AttachmentUploader(mContext,null,null);
				try {	
					// 以下为同步部分
					int tag = toolUtil.uploadRepairOrders(mRepairOrderId);
					// Records and attachments are uploaded only when the order upload returns 1.
					// Attachment rows of this order's records move to status 4 unless already 5,
					// then are reported as pending.
					if(tag==1){
						toolUtil.uploadRepairRecords(mRepairOrderId);
						List<String> recordIds=new ArrayList<String>();
						 Cursor cursor=getContentResolver().query(QPIPhoneProvider.REPAIR_RECORD_URI, null, "repairOrderId=? AND currUserId=?", new String[]{mRepairOrderId,mUserId}, null);
						 if (cursor != null) {
							 cursor.moveToPosition(-1);
							 while (cursor.moveToNext()) {
								 recordIds.add(cursor.getString(cursor.getColumnIndex("repairRecordId")));
							}
							 cursor.close();
						}
						String  whereClause = "status<> '5' AND serverTaskDetailId IN (" + AppUtils.joinQuoted(recordIds)+")";
						 ContentValues values = new ContentValues();
						 values.put("status","4");
						 getContentResolver().update(QPIPhoneProvider.TASK_ATTACHMENTS_URI, values, whereClause, null);
						 attachmentUploader.reportPendingAttachmentInfo(recordIds.toArray(new String[recordIds.size()]), "REPAIR_ATTACHMENT");
					}
				} catch (Exception e)
				{
					// Any exception during upload flags the order with doHasRecordUpload 1 and
					// broadcasts REFRESH DATA ACTION; the local save stays.
					e.printStackTrace();
					ContentValues values = new ContentValues();
					values.put("doHasRecordUpload", Integer.valueOf(1));
					getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, values,
							"repairOrderId=? AND currUserId='" + mUserId+"'",
							new String[]
							{ mRepairOrderId });
					Intent refreshIntent = new Intent("REFRESH DATA ACTION");
					NewOrderActivity.this.sendBroadcast(refreshIntent);
				}
			}
			return null;
		}

		/**
		 * Inserts a local QPI task row for the verification id: today as start and end date, the
		 * current time as submit time, fields copied from the QPI list row, and company scoring
		 * when a company task was passed in.
		 */
		private void insertQpiTask() {
			ContentValues values = new ContentValues();
			values.put("serverTaskId", mVerificationId);
			values.put("userAccount", mUserAccount);
			values.put("inspector", mUserName);
			values.put("originaluserAccount",
					mUserAccount);

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date(System.currentTimeMillis());
			String dateString = format.format(date);

			ContentResolver resolver = getContentResolver();
			values.put("startTime", dateString);
			values.put("endTime", dateString);
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateString = format.format(date);
			values.put("submitTime", dateString);

			values.put("project", projectName);
			values.put("projectId", mProjectId);
			Cursor cursor = resolver.query(
					QPIPhoneProvider.QPI_LIST_URI,
					new String[] { "qpiId",
							"domain",
							"category",
							"score",
							"companyScore" },
					"_id = '" + qpiId + "' ", null, null);
			// No QPI list row for qpiId means nothing is inserted, though the new verification id
			// is already set.
			if (!cursor.moveToFirst()) {
				cursor.close();
				return;
			}

			values.put("qpiId", cursor.getString(0));
			values.put("domain", cursor.getString(1));
			values.put("category", cursor.getString(2));
			values.put("score", cursor.getString(3));
			values.put("status",
					String.valueOf(2));
			values.put("sync",
					"3");
			values.put("inspector", mUserName);
			String selection = null;
			double companyScore = 0;
			String perc = cursor.getString(cursor
					.getColumnIndex("companyScore"));
			cursor.close();
			// A passed-in company task marks the row taskFrom 2, with its rule id as the company
			// task id.
			if (qpiTask != null) {
				String companyTaskId = qpiTask.getRuleId();
				values.put("taskFrom",
						"2");
				values.put(
						"taskCompanyTaskId",
						companyTaskId);
				selection = "companyTaskId='"
						+ companyTaskId + "'";
				Cursor tempCursor = resolver.query(
						QPIPhoneProvider.COMPANY_TASK_URI,
						new String[] {
								"companyTaskStartDate",
								"companyTaskEndDate"
						},
						selection, null, null);
				if (tempCursor != null) {
					tempCursor.moveToFirst();
					if (!tempCursor.isAfterLast()) {
						String startDate = tempCursor
								.getString(tempCursor.getColumnIndex("companyTaskStartDate"));
						String endDate = tempCursor
								.getString(tempCursor
										.getColumnIndex("companyTaskEndDate"));
					}
					tempCursor.close();
				}
				// Company score is the list row's companyScore minus the task's evalScore, floored
				// at 0: 90 and 15 give 75.0, 10 and 15 give 0. A parse failure leaves 0.
				try {
					companyScore = Double.parseDouble(perc)
							- Double.parseDouble(qpiTask.getEvalScore());
					if (companyScore < 0) {
						companyScore = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				values.put(
						"taskCompanyScore",
						String.valueOf(companyScore));
			} else {
				// Without a company task the row is marked taskFrom 1.
				values.put("taskFrom",
						"1");
			}

			// Position id and name are added only when a position came with the intent.
			if (position != null) {
				values.put("taskPositionId",
						position.getPositionId());
				values.put("taskPositionName",
						position.getPositionName());
			}
			resolver.insert(QPIPhoneProvider.TASK_URI, values);
		}

		/**
		 * Unless flag or isFromCamera is set, sources "0" and "4" return the order id as the
		 * result and finish, while other sources open the order detail, read-only for drafts.
		 * Every path finishes with RESULT_OK and clears isSubmitingOrder.
		 */
		protected void onOrderSaved(Cursor result) {
			super.onPostExecute(result);
			if (!NewOrderActivity.this.isFinishing()) {
				mProgressDialog.dismiss();
			}
			if (!flag && !isFromCamera) {
				if ("0".equals(orderFromType)||"4".equals(orderFromType)) {
					Intent intent = new Intent();
					intent.putExtra("repairOrderId", mRepairOrderId);
					NewOrderActivity.this.setResult(RESULT_OK, intent);
					NewOrderActivity.this.finish();
					isSubmitingOrder = false;
					return;
				}
				Intent intent = new Intent(NewOrderActivity.this,OrderDetailActivity.class);
				intent.putExtra("repairOrderId", mRepairOrderId);
				if (isDraft) {
					intent.putExtra("mViewOnly",true);
				}
				startActivity(intent);
			}
			NewOrderActivity.this.setResult(RESULT_OK);
			NewOrderActivity.this.finish();
			isSubmitingOrder = false;
		}

	}

	private void handleScanResult(String resValue) {
		/*
		 * 解析二维码,如果符合规则,在本地查找设备并关联。
		 */
		if (!AppUtils.isEmpty(resValue) && resValue.indexOf("@09")==-1	&& resValue.indexOf("@") > 0) {
				String device = resValue.substring(0, resValue.indexOf("@"));
				if(!AppUtils.isEmpty(device)){
					showToast("请扫描设备的二维码！");
			}
		}

		if (!AppUtils.isEmpty(resValue) && resValue.indexOf("@09") >= 0) {
			String device = resValue.substring(0, resValue.indexOf("@09"));
			if (!AppUtils.isEmpty(device)) {
				for (Iterator<DeviceInfo2> iterator = mEquipmentInfos.iterator(); iterator
						.hasNext();) {
					DeviceInfo2 info = iterator.next();
					if (device.equals(info.getDeviceCode())) {
						Toast.makeText(this, R.string.device_decode_has_relatived,
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				String deviceSelection = "deviceNumber =? ";
				Cursor deviceCursor = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_INFOR_URI, null,
						deviceSelection, new String[] { device }, null);
				// A device number with no matching row leaves the list unchanged and shows no
				// toast.
				if (deviceCursor != null) {
					if (deviceCursor.moveToFirst()) {
						mDeviceId = deviceCursor.getString(deviceCursor
								.getColumnIndex("deviceId"));
						DeviceInfo2 deviceInfo = new DeviceInfo2();
						deviceInfo.setDeviceNumber(device);
						deviceInfo.setDeviceCode(deviceCursor.getString(deviceCursor
								.getColumnIndex("deviceCode")));
						deviceInfo.setDeviceId(deviceCursor.getString(deviceCursor.getColumnIndex("deviceId")));
						deviceInfo.setDeviceName(deviceCursor.getString(deviceCursor.getColumnIndex("deviceName")));
						deviceInfo.setProjectId(deviceCursor.getString(deviceCursor.getColumnIndex("projectId")));
						deviceInfo.setBuildingLocations(deviceCursor.getString(deviceCursor.getColumnIndex("buildingLocations")));
						mEquipmentInfos.clear();
						mEquipmentInfos.add(deviceInfo);
						mRelativeDeviceAdapter.notifyDataSetChanged();
					}
					deviceCursor.close();
				}
            return;
			}
		}
		Toast.makeText(this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
	}

		/**
		 * Adds the device with this id to the related-device list without clearing it, and hides
		 * the add view once the list has any entry.
		 */
		private void loadDeviceById(String deviceId) {
			String selection = "deviceId = ? ";
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_INFOR_URI, null,
					selection, new String[] { deviceId }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					mDeviceId = cursor.getString(cursor
							.getColumnIndex("deviceId"));
					DeviceInfo2 deviceInfo = new DeviceInfo2();
					deviceInfo.setDeviceCode(cursor.getString(cursor
							.getColumnIndex("deviceCode")));
					deviceInfo.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
					deviceInfo.setBuildingLocations(cursor.getString(cursor.getColumnIndex("buildingLocations")));
					deviceInfo.setDeviceUsualName(cursor.getString(cursor.getColumnIndex("deviceUsualName")));
					deviceInfo.setDeviceDesc(cursor.getString(cursor.getColumnIndex("deviceDesc")));
					deviceInfo.setDeviceName(cursor.getString(cursor
							.getColumnIndex("deviceName")));
					mEquipmentInfos.add(deviceInfo);
					mRelativeDeviceAdapter.notifyDataSetChanged();
				}
				cursor.close();
			}
			if (mEquipmentInfos.size() > 0) {
				findViewById(R.id.view_relative_device_add).setVisibility(View.GONE);
			}
		}

	/**
	 * Shows the related devices from the list it was given, which is mEquipmentInfos, with a
	 * delete control per row.
	 */
	class RelativeDeviceAdapter extends BaseAdapter {
		private Context mContext;
		private List<DeviceInfo2> mDevices;

		public RelativeDeviceAdapter(Context context,
				List<DeviceInfo2> devices) {
			mContext = context;
			mDevices = devices;
		}

		@Override
		public int getCount() {
			return mDevices.size();
		}

		@Override
		public Object getItem(int position) {
			return mDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class DeviceViewHolder {
			TextView mNameText;
			View mDeleteView;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			DeviceViewHolder deviceViewHolder = null;
			// Rows are reused through the view holder tag; the delete listener is rebound on every
			// call so it captures the current position.
			if (convertView == null) {
				LayoutInflater layoutInflater = NewOrderActivity.this.getLayoutInflater();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.view_relative_device_list_item, null);
				deviceViewHolder = new DeviceViewHolder();
				deviceViewHolder.mNameText = (TextView) convertView
						.findViewById(R.id.tv_name);
				deviceViewHolder.mDeleteView = convertView
						.findViewById(R.id.view_delete);
				convertView.setTag(deviceViewHolder);
			} else {
				deviceViewHolder = (DeviceViewHolder) convertView.getTag();
			}
			deviceViewHolder.mNameText.setText(mDevices.get(position).getDeviceName());
			deviceViewHolder.mDeleteView
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Removing a row also clears mDeviceId when it pointed at that device,
							// and shows the add view again once the list is empty.
							DeviceInfo2 removed = mDevices.remove(position);
							if (mDeviceId != null && mDeviceId.equals(removed.getDeviceId())) {
								mDeviceId = null;
							}
							mRelativeDeviceAdapter.notifyDataSetChanged();
							if (mEquipmentInfos.size() == 0) {
								findViewById(R.id.view_relative_device_add)
										.setVisibility(View.VISIBLE);
							}
						}
					});
			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		 // Hides the soft keyboard as the activity goes away.
		 com.selnedor.util.AppUtils.hideKeyboard(this, this);
	}

	/**
	 * Receives numbered outcomes from the sync tasks this activity starts with itself as their
	 * second argument.
	 */
	@Override
	public void onMessage(int msgType, String msgInfo, Object attachment) {
		switch (msgType) {
		// 52 shows the sync-success toast and ends the dialog and pull indicator; if
		// ALREADY_SYN_MAINTAIN_TASK is still unset and a scanned code exists, the scan is handled
		// again, and the form is reloaded with the loader chosen by mRepairOrderId.
		case 52:
			if (mProgressDialog != null&&!isFinishing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(mContext, R.string.syc_successfully, Toast.LENGTH_LONG).show();		
			SharedPreferences prefs = QPIApplication.sharedPreferences;
			prefs.edit();
			mPullToRefreshView.setLastUpdatedTime(AppUtils.getCurrentTime());
			mPullToRefreshView.onHeaderRefreshComplete();
			//第一次同步完毕,处理二维码
			boolean isFirstSyn=prefs.getBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK,false);
			if (!isFirstSyn && !AppUtils.isEmpty(mBanCode)) {
				handleScanResult(mBanCode);
			}
			
            if (AppUtils.isEmpty(mRepairOrderId)){
            	new LoadDefaultsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
            }
            else {
                new LoadOrderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
            }
			break;
		// 31, 70, 33 and 101 show their failure toast and end the dialog and pull indicator; 33
		// also checks Wi-Fi.
		case 31:
			if (mProgressDialog != null&&!isFinishing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.refresh_fail, Toast.LENGTH_LONG).show();
			mPullToRefreshView.onHeaderRefreshComplete();
			break;
		case 70:
			Toast.makeText(mContext, R.string.server_problem, Toast.LENGTH_LONG).show();
			if (mProgressDialog != null&&!isFinishing()) {
				mProgressDialog.dismiss();
			}
			mPullToRefreshView.onHeaderRefreshComplete();
			break;
		// 53, 404, 68 and 69 log out and finish with result 405; 63 opens the authorization screen
		// and finishes with 405 without logging out.
		case 53:
			Toast.makeText(mContext, R.string.please_relogin,
					Toast.LENGTH_LONG).show();
			logout();
			NewOrderActivity.this.setResult(405);
			finish();
			break;
		case 404:
			Toast.makeText(mContext, R.string.sync_user_not_found,
					Toast.LENGTH_LONG).show();
			logout();
			NewOrderActivity.this.setResult(405);
			finish();
			break;
		case 68:
			Toast.makeText(mContext, R.string.sync_user_password_error,
					Toast.LENGTH_LONG).show();
			logout();
			NewOrderActivity.this.setResult(405);
			finish();
			break;
		case 69:
			Toast.makeText(mContext,R.string.sync_user_department_not_found,
					Toast.LENGTH_LONG).show();
			logout();
			NewOrderActivity.this.setResult(405);
			finish();
			break;
		case 63:
			startActivity(new Intent(NewOrderActivity.this,QPIAuthorizeCommonActivity.class));
			NewOrderActivity.this.setResult(405);
			finish();
			break;
		// 71 and 74 only show a toast; 75 shows the time-error dialog unless the activity is
		// finishing.
		case 71:
			Toast.makeText(mContext,R.string.qpi_validate_fail,
					Toast.LENGTH_SHORT).show();
			break;
		case 74:
			Toast.makeText(mContext,R.string.qpi_task_validate_fail,
					Toast.LENGTH_SHORT).show();
			break;
		case 75:
			if (!isFinishing())
				AppUtils.showTimeErrorDialog(this);
			break;
		case 33:
			Toast.makeText(mContext, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
			if (mProgressDialog != null&&!isFinishing()) {
				mProgressDialog.dismiss();
			}
			mPullToRefreshView.onHeaderRefreshComplete();
			AppUtils.checkWifiOrPrompt(this);
			break;
		case 101:
			Toast.makeText(this, R.string.submit_location_failed,Toast.LENGTH_LONG).show();
			if (mProgressDialog != null&&!isFinishing()) {
				mProgressDialog.dismiss();
			}
			mPullToRefreshView.onHeaderRefreshComplete();
			break;
		default:
			break;
		}
	}

	/**
	 * Receives the name resolved for request code 6 and shows it as the repair location, which
	 * submit requires to be non-empty.
	 */
	@Override
	public void onLocationNameLoaded(String keyName, String name) {
		mTvLocation.setText(name);
	}
}
