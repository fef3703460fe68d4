package com.talvifen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.attendance.ui.QPIAttendanceSelectProjectActivity;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.maintain.ui.FollowActivity;
import com.talvifen.maintain.ui.ServiceFilterActivity;
import com.talvifen.model.Cate;
import com.talvifen.model.InspectionDetail;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.OperationResult;
import com.talvifen.model.OrderUser;
import com.talvifen.model.PatrolRecord;
import com.talvifen.model.PositionInfo;
import com.talvifen.model.ProblemItem;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.ScanRecord;
import com.talvifen.model.ServiceItem;
import com.talvifen.model.UserInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.checkpoint.QPICheckPointRecordLocationActivity;
import com.talvifen.ui.customviews.AttachmentFileAdapter;
import com.talvifen.ui.customviews.ProjectSelectPopup;
import com.talvifen.ui.customviews.PunishmentValue;
import com.talvifen.ui.customviews.QpiStandardList;
import com.talvifen.ui.task.MaintainTaskRecordManager;
import com.talvifen.ui.task.RouteAddressLoader;
import com.talvifen.ui.task.TaskState;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.CheckPointNameTask;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.checkpoint.TaskLocationDao;
import com.talvifen.verification.data.sync.SingleTaskSyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the click listener for the save, submit, standard, person and service views, the
 * checkpoint-name callback used once a location id is known, and the message callback handled in
 * onMessage.
 */
public class QPITempRecordingActivity extends BaseActivity implements View.OnClickListener, CheckPointNameTask.OnCheckPointLoadedListener, MessageRunnable.MessageListener2 {
	
	/**
	 * Request code for QPIProjectSelectionActivity; its result carries the chosen ProjectInfo
	 * under the selected-project extra.
	 */
	private static final int REQUEST_PROJECT_ACTIVITY = 2321;
	
	/**
	 * These three values are the only ones rbtnSelectMode takes: onRequestSatisfiedClicked sets
	 * the first, and onCorrectiveClicked sets the corrective or the place-order one depending on
	 * isMaintainProblem.
	 */
	private static final int SELECT_REQUESTSATISFIED = 272;
	private static final int SELECT_CORRECTIVE = 273;
	private static final int SELECT_PLACEORDER = 274;
	/**
	 * Both person request codes are handled the same way in onActivityResult: the returned
	 * qpiPerson replaces the current one and its name is shown as the assignee.
	 */
	private static final int REQUEST_TORSION_PERSON_ACTIVITY = 280;
	private static final int REQUEST_QPI_PERSON_ACTIVITY = 281;
	/**
	 * Request code for ServiceFilterActivity; its ServiceItem result sets tvService and
	 * maintainType.
	 */
	private static final int REQUEST_ORDER_SERVICE_ACTIVITY = 768;
	/**
	 * Request code for FollowActivity in place-order mode; the returned OrderUser supplies the
	 * follow-up id, type and account.
	 */
	private static final int REQUEST_QPI_FOLLOW_ACTIVITY = 6;
	
	/**
	 * Passed to submitRecord and TaskSubmitTask: STEP_SAVE keeps the record as a draft, and
	 * STEP_SUBMIT runs the full validation and the submit branches.
	 */
	private static final int STEP_SAVE = 308;
	private static final int STEP_SUBMIT = 309;
	/** 选取扫描的位置信息 */
    private static final int REQUEST_CHECK_POINT = 2324;
    /** 选取问题类型 */
    private static final int REQUEST_PROBLEN_TYPE = 2457;
	/**
	 * Request code for QPIMediaActivity; onActivityResult replaces it with the result's fileType
	 * extra before routing.
	 */
	private static final int REQUEST_QPI_ATTACHMENT = 2336;
    
	private ProgressDialog mProgressDialog = null;
	
	private View vSelectConclusionLayout = null;
	private View vConclusionLayout = null;
	private View vCorrectiveLayout = null;
	private View vPunishmentLayout = null;
	
	private View vProjectLayout = null;
	private TextView tvProject = null;
	private RelativeLayout mQPILayout = null;
	private View vPositionLayout = null;
	private TextView tvPosition = null;
	private TextView tvCode = null;
	private TextView tvQpiDesc = null;
	
	
	private Context mContext;
	/**
	 * Local row _id of a task detail passed in by the caller. 0 means a new record; a non-zero
	 * value makes onCreate load the draft and makes TaskSubmitTask look up its serverTaskDetailId.
	 */
	private long mId = 0;
	/**
	 * Local _id of a task chosen in the standard picker. It is -1 until a result sets it, after
	 * which TaskLoader reads the task's server id, standard and score.
	 */
	private long taskmId = -1;
	/**
	 * Local _id of a standard chosen in the picker. When it is not -1 it takes priority over
	 * taskmId, both for loading and for the qpiId lookup in TaskSubmitTask.
	 */
	private long qpimId = -1;
	private String tempQpiID = null;
	/**
	 * Code of the linked standard. Empty means no standard is linked, which switches submitRecord
	 * and TaskSubmitTask to their unlinked branches.
	 */
	private String mQpiCode = null;
	/**
	 * Server task id. It is read from a loaded draft or task, cleared by QpiLoader, and
	 * overwritten with the id returned by each save or submit call, so the sync and the result
	 * intent use the stored record.
	 */
	private String tempServerTaskID = null;
	private String mUserAccount = null;
	private String mUserName = null;
	private String mUserId = null;
	private ArrayList<ProjectInfo> commonProjects = null;
	private ArrayList<ProjectInfo> allProjects = null;
	private ProjectInfo selectedProject = null;
	private EditText etSampleRecord = null;
	
	private String[] positionTitles = null;
	private ArrayList<PositionInfo> positions = null;
	private PositionInfo selectedPosition = null;
	
	/**
	 * Backing list of the attachment grid. The add-button placeholder is kept as its last entry,
	 * and new files are inserted before it.
	 */
	private ArrayList<MediaAttachment> mAttachmentsDataHolder;
	/**
	 * Local paths of the attachments that already belonged to the loaded draft. They are passed
	 * with the current list to saveAttachmentsAndSync after a work order is accepted.
	 */
	private ArrayList<String> orignalAttchments;
	/**
	 * Placeholder entry rendered as the add button; pathType 289 is how the click and long-click
	 * listeners recognise it.
	 */
	private MediaAttachment btnAddAttachmentHolder;
	private GridView gvRecordAttachment;
	private AttachmentFileAdapter mAttachmentAdapter;
	private String recordSubmitTime = null;
	/**
	 * Device patrol address ids written into every task detail. They are loaded from a draft, or
	 * set to deviceId at submit time when the screen was opened from an inspection and nothing was
	 * loaded.
	 */
	private String devicePatrAddrIds = "";
	
	private String deviceTaskId;
	private String deviceId;
	private String deviceName;
	private String deviceAddress;
	private EditText etDeadline;
	private TextView tvAssignPerson;
	private TextView tvTaskLocatioin;
	private PunishmentValue etPunishmentValue;
	private EditText etPersonToPunish;
	private Button btnSubmit = null;
	private Button btnSave = null;
	/**用户扫描位置的视图*/
	private EditText etLocation = null;
	private String mLocationId;
	private String mLocationName;
	/**
	 * 当前任务扫描的位置信息id列表
	 * */
	private ArrayList<String> locationIdList = new ArrayList<String>();
	
	private TaskLocationDao checkPointUtil = null;
	private MaintainTaskRecordManager qpiProjectTaskUtil;
	/**
	 * File paths of attachments added in this session. submitRecord needs at least one entry here
	 * or a draft with attachments, and finish deletes these files when the user exits without
	 * saving.
	 */
	private ArrayList<String> attachments = null;
	/**
	 * Set when a loaded draft already had attachments, so the record can be saved or submitted
	 * without adding new files.
	 */
	private boolean isHaveTempAttachments = false;
	
	/**
	 * 跟踪最后一次加入的位置id
	 * */
	private int lastLocationIdIndex = -1;
	
	private QpiStandardList subStandardLayout = null;
	private String extendsColumn = null;
	private ListView lvSubStandard;
	
	private View llDefaultRect;
	private CheckBox ck_DefaultRect;
	private boolean isFromInspect;
	
	/**选择的整改或者下单*/
	private int rbtnSelectMode = 0;
	
	/**维保相关控件及变量*/
	private RelativeLayout rlPersonLayout;
	private RelativeLayout mRlDetailAddress;
	private EditText mEtDetailAddress;
	private TextView tvService;
	private RelativeLayout serviceLayout;
	private RelativeLayout serviceIsPaidLayout;
	private RadioButton mServicePaidRadioButton;
	private RadioButton mServiceNotPaidRadioButton;
	private TextView tvQProblemTypeLabel;
	private TextView tvPersonLable;
	private EditText mEtBuildLocation = null;
	/**
	 * Score of the linked standard, read by QpiLoader or TaskLoader. It is the upper bound for the
	 * punishment value; while it is null, any entered punishment fails parsing and is rejected.
	 */
	private String taskScore;
	/**
	 * Assignee picked in place-order mode. It stays null until FollowActivity returns one or
	 * showDefaultAssignee fills in the dispatch-center default.
	 */
	private OrderUser orderUser;
	private String mFollowType;
	private String ifPaid;
	private TextView tvOrderCate;
	
	private String maintainType;
	private String mOrderCateId;
	private String mPhone;
	private String mFollowId;
	private String mFollowName;
	private String mFollowPersonAccount;
	
	private RelativeLayout mProblemTypeLayout;
	private TextView tvProblemType;
	/**
	 * Problem type chosen or restored from a draft. Its id and name go into the task detail; when
	 * it is null, empty strings are written instead.
	 */
	private ProblemItem problemType = null;
	private boolean shouldSelectProblemType = true;
	/**
	 * Person who follows up or rechecks. It starts as an empty UserInfo, is replaced by picker
	 * results or by a draft's recheck account, and is stamped in the colleague history after each
	 * save.
	 */
	private UserInfo qpiPerson = new UserInfo();
	private boolean isLoadMaintenanceDefalut = true;
	private String mProjectId;
	private String mProjectName = null;
	/**
	 * Scan record of the selected location. TaskSubmitTask attaches it, together with
	 * locationIdList, only when its scan time is set; clearing the location replaces it with a new
	 * empty record.
	 */
	private ScanRecord mLocationScanRecord = new ScanRecord();
	
	/**
	 * 点选项目的PopupWindow
	 * */
	private ProjectSelectPopup projectSpinnerPopup = null;
	/**
	 * Set once an attachment has been deleted, so that leaving the screen returns RESULT_OK even
	 * without a save.
	 */
	private boolean isDeleteFile = false;
	/**
	 * Decides what the corrective radio button means. True turns it into place-order mode with
	 * service and category fields; false gives rectification mode with person, deadline and
	 * punishment fields.
	 */
	private boolean isMaintainProblem = false;
	
	private long _id = -1;
	/**
	 * The domain and category filters default to fixed values in loadIntentExtras and are replaced
	 * by the standard picker. With no standard linked, they are sent as the task's domain and
	 * category.
	 */
	private String domanFilter = null;
	private String categoryFilter = null;
	private ImageButton imgbtnProject;
	/**
	 * Where the record came from, read from the caller's extra. "6" changes the title and hides
	 * punishment, "3" changes the order source sent with a work order, and both "3" and "6" remove
	 * the save-draft choice on exit.
	 */
	private String taskFrom = "1";
	
	/** 是否显示处罚值，默认不显示 由后台开关控制 */
	private boolean isShowPunis = false;
	/**问题类型是否必选 默认不准*/
	private boolean isQuestionRequire = false;

	
	/**
	 * Builds the screen in a fixed order. loadIntentExtras binds the views first, because every
	 * later step writes to them; then the user fields come from shared preferences, and the intent
	 * decides between loading a draft and starting a new record.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qpi_temp_recording);
		mContext = this;
		checkPointUtil = new TaskLocationDao(this);
		qpiProjectTaskUtil = new MaintainTaskRecordManager(this);
		Intent callerIntent = getIntent();
		loadIntentExtras(callerIntent);
		if (attachments == null) {
			attachments = new ArrayList<String>();
		}
		// The logged-in account, name and id come from the application's shared preferences. They
		// fill the checker and submitter fields and filter the positions query.
		final SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
		mUserAccount = sharedPreferences.getString("userAccount", null);
		mUserName = sharedPreferences.getString("userName", null);
		mUserId = sharedPreferences.getString("userId", null);
		mProblemTypeLayout = (RelativeLayout) findViewById(R.id.problemTypeLayout);
        if (null != callerIntent) {
            mId = callerIntent.getLongExtra("qpi id extra name", 0);
            if (mId == 0) {
            	// For a new record, files handed over by the caller are attached if they still
            	// exist on disk; missing paths are skipped silently.
            	ArrayList<String> filesList = (ArrayList<String>) callerIntent.getSerializableExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME");
				if (filesList != null) {
					for (String filePath : filesList) {
						File file = new File(filePath);
						if (file != null && file.exists()) {
							addAttachmentFile(file);
						}
					}
				}
            	// The progress dialog shown here is dismissed by the project listener, or by
            	// PositionLoader when no position is found.
            	mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
				new PositionLoader().execute();
            } else {
            	// An existing draft is loaded instead; TaskDetailLoader starts PositionLoader
            	// itself when the draft has no stored position.
            	new TaskDetailLoader().execute();
            }
            // A passed location id is kept with its suffix in locationIdList, while the
            // checkpoint-name lookup gets the id with the "@06" marker removed.
            mLocationId = callerIntent.getStringExtra("QPI_LOCATION_IDS");
            if (!AppUtils.isEmpty(mLocationId)) {
            	CheckPointNameTask task = new CheckPointNameTask(this, mLocationId.replace("@06", ""), this);
				task.execute();
				locationIdList.add(mLocationId);
			}
            // Opening from an inspection locks the screen to rectification against the passed
            // device. The qualified choice is hidden, the location and record are prefilled from
            // the device, the standard row is disabled and the filters are set to fixed values.
            isFromInspect = callerIntent.getBooleanExtra("FromInspect", false);

            if (isFromInspect) {
            	deviceId = callerIntent.getStringExtra("deviceId");
            	deviceTaskId = callerIntent.getStringExtra("deviceTaskId");
            	deviceName = callerIntent.getStringExtra("deviceName");
            	deviceAddress = callerIntent.getStringExtra("deviceAddress");
                findViewById(R.id.rbtnRequestSatisfied).setVisibility(View.GONE);
                findViewById(R.id.rbtnCorrective).performClick();
                vSelectConclusionLayout.setVisibility(View.GONE);
                //TODO 没有任务巡查没有任务地点，并且不关联标准
                tvTaskLocatioin.setText(deviceName);
                findViewById(R.id.ivLocationArrow).setVisibility(View.GONE);
                etSampleRecord.setText(deviceAddress);
                tvCode.setText(R.string.not_link_qpi);
                tvQpiDesc.setText(R.string.not_link_qpi);
                domanFilter = "安防";
                categoryFilter = "安防巡逻";
                mQPILayout.setClickable(false);
                btnSubmit.setVisibility(View.VISIBLE);
                taskFrom = "5";
                
            }
            taskFrom = callerIntent.getStringExtra("QPI TASK FROM EXTRA NAME");
        }
        // Clicking the corrective radio button applies the mode layout chosen by isMaintainProblem
        // before the settings are known; SettingsLoadTask clicks it again once the punishment
        // switch has been read.
        findViewById(R.id.rbtnCorrective).performClick();
        new SettingsLoadTask().execute();// 开关
	}

	
	/**
	 * Binds and configures every view the rest of the screen uses; it reads the intent only to
	 * pick the title. It leaves the screen in the unlinked state: default filters, no standard
	 * shown, submit visible and the qualified choice hidden.
	 */
	private void loadIntentExtras(Intent intent) {
		findViewById(R.id.btnRight).setVisibility(View.GONE);
		
		btnSave = (Button) findViewById(R.id.btn_NextStep);
		btnSave.setText(R.string.save_draft);
		btnSave.setOnClickListener(this);
	
		// The right-hand text button is the submit button. It is hidden here and made visible
		// again at the end of this method and whenever a standard is chosen.
		btnSubmit = (Button) findViewById(R.id.btnTextRight);
		btnSubmit.setVisibility(View.GONE);
		btnSubmit.setText(R.string.submit);
		btnSubmit.setOnClickListener(this);
		vSelectConclusionLayout = findViewById(R.id.llSelectConclusionLayout);
		vSelectConclusionLayout.setVisibility(View.GONE);
		mQPILayout = (RelativeLayout) findViewById(R.id.qpiLayout);
		mQPILayout.setOnClickListener(this);
		vConclusionLayout = findViewById(R.id.conclusionLayout);	
		vCorrectiveLayout = findViewById(R.id.ll_correctiveLayout);
		vPunishmentLayout = findViewById(R.id.llPunishmentLayout);	
        vPositionLayout = findViewById(R.id.positionLayout);
        tvPosition = (TextView) findViewById(R.id.tvPosition);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        // A task-from value of "6" gives the feedback title; any other value, or a missing intent,
        // gives the task-result title.
        if (intent != null && "6".equals(intent.getStringExtra("QPI TASK FROM EXTRA NAME"))) {
        	tvTitle.setText(R.string.feedback_new_add);
		}else {
			tvTitle.setText(R.string.task_result);
		}
        mQPILayout.setClickable(true);
        tvCode = (TextView) findViewById(R.id.tvQpiCode);
        tvQpiDesc = (TextView) findViewById(R.id.tvQpiDesc);
        vProjectLayout = findViewById(R.id.projectLayout);
        tvProject = (TextView) findViewById(R.id.tvProject);
        imgbtnProject = (ImageButton) findViewById(R.id.imgbtnProject);
        etSampleRecord = (EditText) findViewById(R.id.etRecord);
        
        rlPersonLayout = (RelativeLayout) findViewById(R.id.personLayout);
        rlPersonLayout.setOnClickListener(this);
        
        tvProblemType = (TextView) findViewById(R.id.tvProblemType);
        tvQProblemTypeLabel = (TextView) findViewById(R.id.tvQProblemTypeLabel);
        etDeadline = (EditText) findViewById(R.id.etDeadline);
        tvAssignPerson = (TextView) findViewById(R.id.tvPerson);

        etPunishmentValue = (PunishmentValue) findViewById(R.id.etPunishmentValue);
        etPersonToPunish = (EditText) findViewById(R.id.etPersonToPunish);
        // A maximum of 100 applies until a standard's score replaces it in QpiLoader or
        // TaskLoader.
        etPunishmentValue.setMaxScore(String.valueOf(100));
        etDeadline = (EditText) findViewById(R.id.etDeadline);
        // The deadline field accepts no typing; a click only opens a date picker.
        etDeadline.setFocusable(false);
        etDeadline.setFocusableInTouchMode(false);
        etDeadline.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (shouldSelectProblemType) {
					final Calendar c = Calendar.getInstance();
					Date currentDate=new Date();
					c.setTime(currentDate);
					// The picked date and today are both formatted as zero-padded year-month-day
					// strings, so a plain string comparison orders them by date. A picked day
					// before today is refused with a toast; today or later is accepted.
					final SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
					
					final String today = sdfTime.format(currentDate);
					DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener(){

						@Override
						public void onDateSet(DatePicker view, int year,
								int month, int dayOfMonth) {
							
							final Calendar ca = Calendar.getInstance();
							ca.set(year, month, dayOfMonth);
							final String dateFromPicket = sdfTime.format(ca.getTime());
							if (today.compareTo(dateFromPicket)>0) {
								Toast.makeText(mContext, getResources().getString(R.string.dead_line_cannot_early_today), Toast.LENGTH_SHORT).show();
							}else {
								etDeadline.setText(dateFromPicket);
								// The tag keeps the last valid deadline, so unchecking and
								// rechecking the default-rectification box can restore it.
								etDeadline.setTag(etDeadline.getText().toString());
							}
						}
						
					};
					AppUtils.showDatePicker(QPITempRecordingActivity.this, listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				}
			}
		});
        
        llDefaultRect = findViewById(R.id.llDefaultRect);
        llDefaultRect.setVisibility(View.VISIBLE);
        ck_DefaultRect = (CheckBox) findViewById(R.id.ck_DefaultRect);
        // The checkbox controls whether a deadline applies. Unchecking saves the current text in
        // the tag, then clears and greys out the field; checking restores the saved text and
        // re-enables the field.
        ck_DefaultRect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (etDeadline.getTag() != null) {
						etDeadline.setText(etDeadline.getTag().toString());
					}
					etDeadline.setBackgroundResource(R.drawable.task_record_edit_text_bg);
					etDeadline.setClickable(true);
					etDeadline.setEnabled(true);
				}else {
					etDeadline.setTag(etDeadline.getText().toString());
					etDeadline.setText("");
					etDeadline.setBackgroundResource(R.color.darker_gray);
					etDeadline.setClickable(false);
					etDeadline.setEnabled(false);
				}
			}
		});
        findViewById(R.id.LocationLayout).setVisibility(View.VISIBLE);
        gvRecordAttachment = (GridView) findViewById(R.id.gv_task_record_attachment);
		// The grid starts with only the add-button placeholder; addAttachmentFile,
		// AttachmentResultTask and renderAttachButtons all keep it at the end.
		mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
		btnAddAttachmentHolder = new MediaAttachment();
		btnAddAttachmentHolder.type = 288;
		btnAddAttachmentHolder.pathType = 289;
		mAttachmentsDataHolder.add(btnAddAttachmentHolder);
		mAttachmentAdapter = new AttachmentFileAdapter(mAttachmentsDataHolder, this);
		gvRecordAttachment.setAdapter(mAttachmentAdapter);
		// Both listeners look up the tapped entry by its position in mAttachmentsDataHolder, so
		// that list must stay in step with what the adapter shows; each change to it is followed
		// by notifyDataSetChanged.
		gvRecordAttachment.setOnItemClickListener(gvListener);
		gvRecordAttachment.setOnItemLongClickListener(gvLongListener);
		tvTaskLocatioin = (TextView)findViewById(R.id.tvTaskLocatioin);
	
		lvSubStandard = (ListView) findViewById(R.id.lv_sub_standard);
		
		serviceLayout = (RelativeLayout) findViewById(R.id.serviceLayout);
		serviceLayout.setOnClickListener(this);
		tvService = (TextView) findViewById(R.id.tvService);
		serviceIsPaidLayout = (RelativeLayout) findViewById(R.id.serviceIsPaidLayout);
		mServicePaidRadioButton =(RadioButton) findViewById(R.id.rbtnServicePaid);
		mServiceNotPaidRadioButton =(RadioButton) findViewById(R.id.rbtnServiceNotPaid);
		// Not-paid is preselected. At submit time in place-order mode, ifPaid becomes "1" only
		// when the paid button is checked.
		mServiceNotPaidRadioButton.setChecked(true);
		mRlDetailAddress = (RelativeLayout) findViewById(R.id.rl_detailAddress);
		mEtDetailAddress = (EditText) findViewById(R.id.et_detailAddress);
		tvPersonLable = (TextView) findViewById(R.id.tvPersonLable);
		// Default filters for a record with no standard. They are sent as the task's domain and
		// category unless a standard or a task id takes precedence in TaskSubmitTask.
		domanFilter = "其他";
        categoryFilter = "其他";
        tvCode.setText(R.string.not_link_qpi);
        tvQpiDesc.setText(R.string.not_link_qpi);
        btnSubmit.setVisibility(View.VISIBLE);
        findViewById(R.id.rbtnRequestSatisfied).setVisibility(View.GONE);
        findViewById(R.id.rbtnCorrective).performClick();
	}
	
	/**
	 * Handles taps on the attachment grid by pathType and type. The placeholder opens the media
	 * screen, pathType 277 entries are downloaded by fileId, type 272 entries open the photo
	 * gallery, and anything else is decrypted and opened.
	 */
	private AdapterView.OnItemClickListener gvListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MediaAttachment selectedAttachment = mAttachmentsDataHolder.get(position);
			if (null != selectedAttachment) {
				if (selectedAttachment.pathType == 289) {
					Intent intent = new Intent(QPITempRecordingActivity.this, QPIMediaActivity.class);
					intent.putExtra("locationName", tvTaskLocatioin.getText().toString());
					// The result comes back under REQUEST_QPI_ATTACHMENT and is routed by its
					// fileType in onActivityResult.
					startActivityForResult(intent, REQUEST_QPI_ATTACHMENT);
				} else if (selectedAttachment.pathType != 277) {
					if (selectedAttachment.type == 272) {
						Intent viewPhotoIntent = new Intent(QPITempRecordingActivity.this, PhotoGalleryActivity.class);
						ArrayList<String> photos = new ArrayList<String>();
						viewPhotoIntent.putExtra("photoIndex", 0);
						// The gallery receives only entries of type 272 that have a file, so the
						// tapped grid position is mapped to its rank among them. For a grid of
						// photo, video, photo, add button, tapping position 2 gives photoIndex 1.
						int photoIndex = 0;
						for (MediaAttachment attachmentItem : mAttachmentsDataHolder) {
							int index = mAttachmentsDataHolder.indexOf(attachmentItem);
							if (null != attachmentItem.mediaFile && attachmentItem.type == 272) {
								photoIndex++;
								photos.add(attachmentItem.mediaFile.getPath());
								if (position == index) {
									viewPhotoIntent.putExtra("photoIndex", photoIndex - 1);
								}
							}
						}
						viewPhotoIntent.putExtra("photoList", photos);
						startActivity(viewPhotoIntent);
					} else {
						mProgressDialog = AppUtils.showProgressDialogById(QPITempRecordingActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
						AppUtils.decryptAndOpenFile(selectedAttachment.mediaFile.getPath(), QPITempRecordingActivity.this, mProgressDialog);
					}
				} else if (selectedAttachment.pathType == 277) {
					// This dialog is dismissed from the download listener once DownloadTask
					// reports completion.
					mProgressDialog = AppUtils.showProgressDialogById(QPITempRecordingActivity.this, -1, R.string.download_in_progress, true, false, mProgressDialog);
					DownloadListener listener = new DownloadListener(){

						@Override
						public void onDownloadComplete() {
							mProgressDialog.dismiss();
						}
						
					};
					DownloadTask downloader = new DownloadTask(QPITempRecordingActivity.this);
					downloader.setListener(listener);
					downloader.execute(new String[]{selectedAttachment.fileId});
				}
			}
		}
		
	};
	
	/**
	 * Offers delete or cancel for every entry except the add-button placeholder, and returns true
	 * so the long press is consumed.
	 */
	private AdapterView.OnItemLongClickListener gvLongListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final MediaAttachment holder = mAttachmentsDataHolder.get(position);
			if (holder.pathType != 289) {
				String[] items = {
						AppUtils.getResString(mContext, R.string.delete),
						AppUtils.getResString(mContext, R.string.cancel) };
				new AlertDialog.Builder(mContext).setItems(items, new DialogInterface.OnClickListener() {

					@Override
                    public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Entries of pathType 277 are not deleted, even when delete is chosen.
						if (which == 0 && holder.pathType != 277) {
							boolean success = false;
							// A file added in this session has no fileId and only needs to leave
							// the attachments list. A stored attachment is deleted through the
							// record manager, and nothing is removed if that fails.
							if (AppUtils.isEmpty(holder.fileId)) {
								attachments.remove(holder.mediaFile.getPath());
								success = true;
							} else {
								success = qpiProjectTaskUtil.deleteAttachmentByFileId(holder.fileId);
							}
							if (success) {
								// On success, the grid entry and the file on disk are removed, and
								// isDeleteFile makes closing the screen report RESULT_OK.
								isDeleteFile = true;
								mAttachmentsDataHolder.remove(holder);
								AppUtils.deleteFile(holder.mediaFile.getPath());
								Toast.makeText(mContext, R.string.deletion_success, Toast.LENGTH_SHORT).show();
								mAttachmentAdapter.notifyDataSetChanged();
							}
						}
					}
				}).show();
			}
			return true;
		}
	};

	/**
	 * Turns a file into a grid entry and records its path in attachments. The media type from
	 * AppUtils selects type 272, 273 or 274; an unknown type leaves the entry's default type.
	 */
	private void addAttachmentFile(File mediaFile) {
		MediaAttachment attachment = new MediaAttachment();
		String mediaFileName = mediaFile.getPath();
		int mediaType = AppUtils.getMediaType(mediaFileName);
		switch (mediaType) {
			case 1:
				if (mediaFileName.contains("self_modified_")) {

				}
				attachment.type = 272;
				break;
			case 2:
				attachment.type = 273;
				break;
			case 3:
				attachment.type = 274;
				break;
			default:
				break;
		}
		if (attachments == null) {
			attachments = new ArrayList<String>();
		}
		attachments.add(mediaFileName);
		attachment.mediaFile = mediaFile;
		if (mAttachmentsDataHolder == null) {
			mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
		}
		mAttachmentsDataHolder.add(attachment);
		// Removing and re-adding the placeholder moves it back to the end, after the entry just
		// added.
		mAttachmentsDataHolder.remove(btnAddAttachmentHolder);
		mAttachmentsDataHolder.add(btnAddAttachmentHolder);
		mAttachmentAdapter.notifyDataSetChanged();
	}

	/**
	 * Back goes through the overridden finish, so unsaved text or attachments trigger the
	 * save-or-exit prompt.
	 */
	public void onBtnBackClicked(View btnBack) {
		finish();
	}
	/**
	 * The middle button saves a draft and the right button submits; both go through the same
	 * validation in submitRecord.
	 */
	public void onBtnMidClicked(View btnBack) {
		submitRecord(STEP_SAVE);
	}

	public void onBtnRightClicked(View btnBack) {
		submitRecord(STEP_SUBMIT);
	}

	
	/**
	 * Validates the form for the given step and, if every check passes, starts TaskSubmitTask with
	 * the record text; each failed check shows a toast and returns without saving. A save only
	 * needs text or attachments, while a submit also needs a project, an assignee and the fields
	 * of the current mode.
	 */
	private void submitRecord(final int step) {

		String textRecord = etSampleRecord.getText().toString();

		// An empty description is accepted only when there are attachments, new or from the draft.
		// A default text is then used: the default-rectification string in corrective mode,
		// otherwise the field's hint.
		if (AppUtils.isEmpty(textRecord)) {
			if ((attachments != null && attachments.size() >= 1) || isHaveTempAttachments) {
				if (rbtnSelectMode == SELECT_CORRECTIVE) {
					textRecord = AppUtils.getResString(mContext, R.string.task_record_default_rect);
				} else {
					textRecord = etSampleRecord.getHint().toString();
				}
			} else {
				Toast.makeText(this, R.string.attachment_can_not_null, Toast.LENGTH_SHORT).show();
				return;
			}
		} else if (attachments != null && attachments.size() >= 1 || isHaveTempAttachments) {


		} else {
			Toast.makeText(this, R.string.attachment_can_not_null, Toast.LENGTH_SHORT).show();
			return;
		}
		// Sub-standard answers are collected as a JSON column only when QpiLoader or TaskLoader
		// has built a standard list.
		if (subStandardLayout != null) {
			extendsColumn = subStandardLayout.buildExtendsColumnJson();
		}
		
		// On submit, a problem type is required only when SettingsLoadTask found the
		// isQuesTypeRequired switch on.
		if (step==STEP_SUBMIT) {
			if (shouldSelectProblemType&&isQuestionRequire) {
				
				if (AppUtils.isEmpty(tvProblemType.getText().toString()) || problemType == null) {
					Toast.makeText(this, R.string.please_select_problem_type, Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}

		if (step == STEP_SUBMIT) {
			// On submit, the location text is appended in parentheses to the record text: a
			// description with location A becomes "description(A)". Drafts keep the text
			// unchanged.
			String listDeviceName = tvTaskLocatioin.getText().toString();
			if (!AppUtils.isEmpty(listDeviceName)) {
				textRecord = textRecord + '(' + listDeviceName + ')';
			}
			// A submit needs a selected project with a non-empty id.
			if (selectedProject == null || AppUtils.isEmpty(selectedProject.getProjectId())) {
                Toast.makeText(this, getString(R.string.selected_item) + getString(R.string.not_null), Toast.LENGTH_SHORT).show();
                return;
            }
			// Without a linked standard, this branch requires an assignee. The remaining checks
			// apply while the code row shows 0 or the not-linked text, which loadIntentExtras and
			// the inspection branch set.
			if (AppUtils.isEmpty(mQpiCode)) {
				if (AppUtils.isEmpty(tvAssignPerson.getText().toString())){
					Toast.makeText(this, R.string.follow_not_null, Toast.LENGTH_SHORT).show();
					return;
				}
				if ("0".equals(tvCode.getText().toString()) || getString(R.string.not_link_qpi).equals(tvCode.getText().toString())) {
					// 判断处罚值
					if (rbtnSelectMode == SELECT_PLACEORDER) {
	                    if (AppUtils.isEmpty(mOrderCateId)&&AppUtils.isEmpty(tvProblemType.getText().toString())) {
	                        Toast.makeText(this, getString(R.string.cate) + getString(R.string.not_null), Toast.LENGTH_SHORT).show();
	                        return;
	                    }
	                    ifPaid = mServicePaidRadioButton.isChecked() ? "1":"0";
	                }
					String strDeadline = etDeadline.getText().toString();
					// Without a standard, the deadline is required only while the
					// default-rectification box is checked, because unchecking it clears the
					// field.
					if (ck_DefaultRect.isChecked() && AppUtils.isEmpty(strDeadline)) {
						Toast.makeText(this, R.string.qpi_dealine_required, Toast.LENGTH_SHORT).show();
						return;
					}
					// The punishment value and the punished person must be given together or not
					// at all, and the value must parse as a number between 0 and taskScore. With a
					// score of 10, an entry of 5 passes while 12 or -1 is refused; a missing score
					// also fails in parsing.
					String strPunishmentValue = etPunishmentValue.getPunishmentValues();
					String strPersonToPunish = etPersonToPunish.getText().toString();
						
					if (!AppUtils.isEmpty(strPunishmentValue) || !AppUtils.isEmpty(strPersonToPunish)) {
						if (AppUtils.isEmpty(strPunishmentValue)) {
							Toast.makeText(this, R.string.qpi_detail_punishment_value_null, Toast.LENGTH_LONG).show();
							return;
						}else {
							try {
								double doublePunishment = Double.parseDouble(strPunishmentValue);
								double qpiScoreNumber = Double.parseDouble(taskScore);
								if (doublePunishment < 0 || doublePunishment > qpiScoreNumber) {
									Toast.makeText(this, R.string.please_enter_correct_qpi_value, Toast.LENGTH_SHORT).show();
									return;
								}
							} catch (Exception e) {
								Toast.makeText(this, R.string.please_enter_correct_qpi_value, Toast.LENGTH_SHORT).show();
								return;
							}
						}
						if (AppUtils.isEmpty(strPersonToPunish)) {
							Toast.makeText(this, R.string.qpi_detail_person_punish_null, Toast.LENGTH_LONG).show();
							return;
						}
						AppUtils.removeInvalidXmlChars(strPersonToPunish);
					}
				}
			} else {
				// With a standard linked, rectification needs an assignee and a deadline whatever
				// the checkbox state, plus the same paired punishment checks.
				if (rbtnSelectMode == SELECT_CORRECTIVE) {
					if (AppUtils.isEmpty(tvAssignPerson.getText().toString())){
						Toast.makeText(this, R.string.follow_not_null, Toast.LENGTH_SHORT).show();
						return;
					}
					String strDeadline = etDeadline.getText().toString();
					if (AppUtils.isEmpty(strDeadline)) {
						Toast.makeText(this, R.string.qpi_dealine_required, Toast.LENGTH_SHORT).show();
						return;
					}
					String strPunishmentValue = etPunishmentValue.getPunishmentValues();
					String strPersonToPunish = etPersonToPunish.getText().toString();

					if (!AppUtils.isEmpty(strPunishmentValue) || !AppUtils.isEmpty(strPersonToPunish)) {
							if (AppUtils.isEmpty(strPunishmentValue)) {
								Toast.makeText(this, R.string.qpi_detail_punishment_value_null, Toast.LENGTH_LONG).show();
								return;
							}else {
								try {
									double doublePunishment = Double.parseDouble(strPunishmentValue);
									double qpiScoreNumber = Double.parseDouble(taskScore);
									if (doublePunishment < 0 || doublePunishment > qpiScoreNumber) {
										Toast.makeText(this, R.string.please_enter_correct_qpi_value, Toast.LENGTH_SHORT).show();
										return;
									}
								} catch (Exception e) {
									Toast.makeText(this, R.string.please_enter_correct_qpi_value, Toast.LENGTH_SHORT).show();
									return;
								}
							}
							if (AppUtils.isEmpty(strPersonToPunish)) {
								Toast.makeText(this, R.string.qpi_detail_person_punish_null, Toast.LENGTH_LONG).show();
								return;
							}
							AppUtils.removeInvalidXmlChars(strPersonToPunish);
						}
				}else if (rbtnSelectMode == SELECT_PLACEORDER) {
					if (AppUtils.isEmpty(tvAssignPerson.getText().toString())){
						Toast.makeText(this, R.string.orders_not_null, Toast.LENGTH_SHORT).show();
						return;
					}else if (AppUtils.isEmpty(mOrderCateId)&&AppUtils.isEmpty(tvProblemType.getText().toString())){
						Toast.makeText(this, getString(R.string.cate) + getString(R.string.not_null), Toast.LENGTH_SHORT).show();
						return;
					}
				}else if (rbtnSelectMode == SELECT_REQUESTSATISFIED){
					
				}
			}
		}
		// An inspection record with no stored address ids falls back to the device id.
		if (isFromInspect && AppUtils.isEmpty(devicePatrAddrIds)) {
			devicePatrAddrIds = deviceId;
		}
		// The task captures only the record text and the step; every other value is read from
		// fields when it runs.
		new TaskSubmitTask(textRecord, step).execute();
	}
	
	/**
	 * Writes the record on a background thread and hands an OperationResult to the UI thread.
	 * Result 0 is treated as success; other codes carry a message that is shown as a toast.
	 */
	private class TaskSubmitTask extends AsyncTask<Void, Void, OperationResult> {
		private String mSampleRecord = null;
		private int step = STEP_SAVE;

		public TaskSubmitTask(String sampleRecord, int step) {
			mSampleRecord = sampleRecord;
			this.step = step;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(QPITempRecordingActivity.this, R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
		}

		@Override
		protected OperationResult doInBackground(Void... params) {
			OperationResult taskResult = null;
			// The TaskState collects everything the record manager needs: ids, project, position,
			// attachments and, when a location was scanned, the location ids and the scan record.
			TaskState taskState = new TaskState();
			taskState.setId(taskmId);
			taskState.setTaskId(tempServerTaskID);
			taskState.setRecordType(0);
			taskState.setLastTempTaskDetailId("");
			taskState.setProject(selectedProject);
			taskState.setPosition(selectedPosition);
			if (mLocationScanRecord != null && !AppUtils.isEmpty(mLocationScanRecord.getScanTime())) {
				taskState.setLocationIdList(locationIdList);
				taskState.setLocationRecord(mLocationScanRecord);
			}
			taskState.setAttachments(attachments);
			// Module is "1" for records opened from an inspection and "0" otherwise.
			taskState.setModule(isFromInspect ? "1" : "0");
			InspectionDetail taskRecord = new InspectionDetail();
			taskRecord.setInterval(0);
			taskState.setTaskRecord(taskRecord);
			taskState.setQpiId(tempQpiID);
			// Only task sources "3" and "6" are copied into the state; other values leave the
			// state's default.
			if ("3".equals(taskFrom)) {
				taskState.setTaskFrom("3");
			}
			if ("6".equals(taskFrom)) {
				taskState.setTaskFrom("6");
			}
			double coverageRate = 0;
			// The standard id is resolved in priority order: first a standard picked by local id,
			// then the standard of the server task. Only when neither exists are the domain and
			// category filters sent.
			if (qpimId != -1) {// 关联标准从新建的页面选择标准进入
				ContentResolver resolver = getContentResolver();
				String where = "_id = '" + qpimId + "' ";
				Cursor dataCursor = resolver.query(QPIPhoneProvider.QPI_LIST_URI, new String[]{ "qpiId" }, where, null, null);
				if (dataCursor != null) {
					if (dataCursor.moveToFirst()) {
						taskState.setQpiId(dataCursor.getString(0));
					}
					dataCursor.close();
				}
			}else if (!AppUtils.isEmpty(tempServerTaskID)) {
				ContentResolver resolver = getContentResolver();
				String where = "serverTaskId = '" + tempServerTaskID + "' ";
				Cursor dataCursor = resolver.query(QPIPhoneProvider.TASK_URI, new String[]{ "qpiId" }, where, null, null);
				if (dataCursor != null) {
					if (dataCursor.moveToFirst()) {
						taskState.setQpiId(dataCursor.getString(0));
					}
					dataCursor.close();
				}
				// For a server task, the coverage rate and whether space coverage was reached are
				// stored as well; a positive coverage rate later triggers auto-completion after a
				// linked submit.
				coverageRate = checkPointUtil.getCoverageRate(tempServerTaskID);
				taskState.setTaskCoverageRate(coverageRate);
				boolean completedTaskDetailId = checkPointUtil.isSpaceCoverageReached(tempServerTaskID);
				taskState.setReachCoverageRate(completedTaskDetailId);
				
			}else if (!AppUtils.isEmpty(domanFilter) && !AppUtils.isEmpty(categoryFilter)) {
				taskState.setDomain(domanFilter);
				taskState.setCategory(categoryFilter);
			}
			InspectionRecord qpiTaskDetail = new InspectionRecord();
			// Submitting with a linked standard branches on the mode. Qualified saves a status
			// update and marks the task to finish, rectification submits a problem record, and
			// place-order first creates the work order online.
			if (step == STEP_SUBMIT && !AppUtils.isEmpty(mQpiCode)) {// 关联标准 提交结果

				if ( rbtnSelectMode == SELECT_REQUESTSATISFIED) {// 合格
					// 提交 大合格
					qpiTaskDetail.setServerTaskId(tempServerTaskID);
					qpiTaskDetail.setCheckerAccount(mUserAccount);
					qpiTaskDetail.setSubmitterAccount(mUserAccount);
					qpiTaskDetail.setCheckerName(mUserName);
					qpiTaskDetail.setLatitude("");
					qpiTaskDetail.setLongitude("");
					qpiTaskDetail.setRecord(mSampleRecord);
					qpiTaskDetail.setRemark("");
					qpiTaskDetail.setDeadline("");
					qpiTaskDetail.setDevicePatrAddrIds(devicePatrAddrIds);
					qpiTaskDetail.setResultName(getResources().getString(R.string.pendingtask_qualified));
					qpiTaskDetail.setToPunishScore("");
					qpiTaskDetail.setPunishPerson("");
					qpiTaskDetail.setProblemTypeId("");
					qpiTaskDetail.setProblemTypeName("");
					qpiTaskDetail.setAttachmentFlag("");
					qpiTaskDetail.setExtendsColumn(extendsColumn);
					taskState.setQpiTaskDetailInfo(qpiTaskDetail);
					taskState.setShouldFinish(true);
					// When a draft is being edited, its serverTaskDetailId is passed on as the
					// last temporary detail id; every branch repeats this lookup.
					if (mId != 0) {
						ContentResolver resolver = getContentResolver();
						String where = "_id = '" + mId + "' ";
						Cursor dataCursor = resolver.query(QPIPhoneProvider.TASK_DETAIL_URI, new String[] {"serverTaskDetailId"}, where, null, null);
						dataCursor.moveToFirst();
						taskState.setLastTempTaskDetailId(dataCursor.getString(0));
						dataCursor.close();
					}

					tempServerTaskID = qpiProjectTaskUtil.saveTaskStatusUpdate(taskState, 276);
					UserActionLog.log("XMHC", "Storage", "拍一张关联标准后 合格 标准Code:" + mQpiCode + "\n任务ID" + tempServerTaskID);

				} else if (rbtnSelectMode == SELECT_CORRECTIVE) {// 整改
					// 提交 需整改
					qpiTaskDetail.setServerTaskId(tempServerTaskID);
					qpiTaskDetail.setCheckerAccount(mUserAccount);
					qpiTaskDetail.setSubmitterAccount(mUserAccount);
					qpiTaskDetail.setCheckerName(mUserName);
					qpiTaskDetail.setReCheckerAccount(qpiPerson.getUserAccount());
					qpiTaskDetail.setReCheckerAccountName(qpiPerson.getUserName());
					qpiTaskDetail.setLatitude("");
					qpiTaskDetail.setLongitude("");
					qpiTaskDetail.setRecord(mSampleRecord);
					qpiTaskDetail.setRemark("");
					qpiTaskDetail.setDeadline(etDeadline.getText().toString());
					qpiTaskDetail.setDevicePatrAddrIds(devicePatrAddrIds);
					qpiTaskDetail.setResultName(getResources().getString(R.string.pendingtask_rectification));
					qpiTaskDetail.setToPunishScore(etPunishmentValue.getPunishmentValues());
					qpiTaskDetail.setPunishPerson(etPersonToPunish.getText().toString());
					if (problemType != null) {
						qpiTaskDetail.setProblemTypeId(problemType.getId());
						qpiTaskDetail.setProblemTypeName(problemType.getName());
					}else {
						qpiTaskDetail.setProblemTypeId("");
						qpiTaskDetail.setProblemTypeName("");
					}

					qpiTaskDetail.setAttachmentFlag("");
					qpiTaskDetail.setExtendsColumn(extendsColumn);
					taskState.setQpiTaskDetailInfo(qpiTaskDetail);
					if (mId != 0) {
						ContentResolver resolver = getContentResolver();
						String where = "_id = '" + mId + "' ";
						Cursor dataCursor = resolver.query(QPIPhoneProvider.TASK_DETAIL_URI, new String[] {"serverTaskDetailId"}, where, null, null);
						dataCursor.moveToFirst();
						taskState.setLastTempTaskDetailId(dataCursor.getString(0));
						dataCursor.close();
					}
					
					tempServerTaskID = qpiProjectTaskUtil.submitProblemRecord(taskState);
					UserActionLog.log("XMHC", "Storage", "拍一张关联标准后 整改 标准Code:" + mQpiCode + "\n任务ID" + tempServerTaskID);
					
					// The recheck person's account is stamped with the current time in the
					// colleague history.
					qpiProjectTaskUtil.updateColleagueHistory(qpiPerson.getUserAccount(), "" + System.currentTimeMillis());
					// The interval was set to 0 above, so this auto-completes the task whenever
					// the state carries a server task id.
					if (taskRecord.getInterval() <= 0 && !AppUtils.isEmpty(taskState.getTaskId())) {
						checkPointUtil.autoCompleteTask(tempServerTaskID);
					}
				}else {//下单
					if (rbtnSelectMode != SELECT_PLACEORDER) {
						return null;
					}
				    qpiTaskDetail.setServerTaskId(tempServerTaskID); 
				    qpiTaskDetail.setCheckerAccount(mUserAccount);
				    qpiTaskDetail.setSubmitterAccount(mUserAccount);
				    qpiTaskDetail.setCheckerName(mUserName);
				    qpiTaskDetail.setReCheckerAccount(mUserAccount);
				    qpiTaskDetail.setReCheckerAccountName(mUserName);
				    qpiTaskDetail.setLatitude("");
				    qpiTaskDetail.setLongitude("");
				    qpiTaskDetail.setRecord(mSampleRecord);
				    qpiTaskDetail.setRemark("");
				    qpiTaskDetail.setDeadline(etDeadline.getText().toString());
				    qpiTaskDetail.setDevicePatrAddrIds(devicePatrAddrIds);
				    qpiTaskDetail.setResultName(getResources().getString(R.string.to_order));
				    qpiTaskDetail.setToPunishScore(etPunishmentValue.getPunishmentValues());
				    qpiTaskDetail.setPunishPerson(etPersonToPunish.getText().toString());
				    if (problemType != null) {
				    	qpiTaskDetail.setProblemTypeId(problemType.getId());
				    	qpiTaskDetail.setProblemTypeName(problemType.getName());
				    }else {
				    	qpiTaskDetail.setProblemTypeId("");
				    	qpiTaskDetail.setProblemTypeName("");
				    }
				    qpiTaskDetail.setAttachmentFlag("");
				    qpiTaskDetail.setExtendsColumn(extendsColumn);
				    taskState.setQpiTaskDetailInfo(qpiTaskDetail);
				    if (mId != 0) {
						ContentResolver resolver = getContentResolver();
						String where = "_id = '" + mId + "' ";
						Cursor dataCursor = resolver.query(QPIPhoneProvider.TASK_DETAIL_URI, new String[] {"serverTaskDetailId"}, where, null, null);
						dataCursor.moveToFirst();
						taskState.setLastTempTaskDetailId(dataCursor.getString(0));
						dataCursor.close();
					}
				    
				    // The work order is described by an intent with action "maintenance" whose
				    // extras carry project, service, category, assignee, location and schedule.
				    // submitReceipt sends it with two ids from generateUuid: maintainId is also
				    // stored in the state, and subId later becomes the local task id.
				    Intent intent = new Intent();
				    intent.setAction("maintenance");
				    String maintainId  = AppUtils.generateUuid();
				    String subId = AppUtils.generateUuid();
				    System.out.println("新生成核查任务id === "+subId);
				    taskState.setMaintainId(maintainId);
				    // When no project is selected, the project falls back to mProjectId and
				    // mProjectName.
				    if (selectedProject != null && !AppUtils.isEmpty(selectedProject.getProjectId())) {
				    	intent.putExtra("projectId", selectedProject.getProjectId());
				    	intent.putExtra("projectName", selectedProject.getProjectName());
					}else {
						intent.putExtra("projectId",mProjectId);
				    	intent.putExtra("projectName",mProjectName);
					}
				    intent.putExtra("maintainType", maintainType);
				    intent.putExtra("ifPaid", ifPaid);
				    intent.putExtra("mCateName",tvProblemType.getText().toString());
				    intent.putExtra("mPhone", mPhone);
				    intent.putExtra("mFollowId", mFollowId);
				    intent.putExtra("mFollowName", mFollowName);
				    intent.putExtra("mFollowType", mFollowType);
				    intent.putExtra("buildLocation", mLocationName);
				    intent.putExtra("scheduledTime",etDeadline.getText().toString());
				    if (attachments != null && attachments.size() > 0) {
						
					}
				    intent.putExtra("mCateId", mOrderCateId);
				    intent.putExtra("equipname", mSampleRecord);
				    intent.putExtra("location", mSampleRecord);
				    // Source "3" is sent as order type "4"; every other source is sent as "0".
				    intent.putExtra("orderFromType", "3".equals(taskFrom) ? "4" : "0");
				    // A work order needs a connection. Offline, the task returns result 8 with the
				    // cannot-connect message and saves nothing locally.
				    if (!AppUtils.isNetworkConnected(mContext)) {
				    	if (taskResult == null) {
			                taskResult = new OperationResult();
			            }
			            taskResult.result = 8;
			            taskResult.errMsg = mContext.getResources().getString(R.string.cannot_connect_to_the_server);
			            return taskResult;
				    }
				    try {
				    	taskResult = qpiProjectTaskUtil.submitReceipt(intent, maintainId,subId);
					    // A null response becomes result 6 with the request-error message; any
					    // exception during submission or the follow-up saves becomes result 7 with
					    // the parse-error message.
					    if (taskResult == null) {
			                taskResult = new OperationResult();
			                taskResult.result = 6;
			                taskResult.errMsg = mContext.getResources().getString(R.string.request_error);
			                return taskResult;
			            }
					    // On result 0, the attachment list is removed from the state before the
					    // local record is written, and the files are saved instead against the
					    // returned recordId. A returned order number is copied into both the
					    // detail and the state.
					    if(taskResult.result==0){
				    		taskState.setAttachments((ArrayList<String>) null);
							qpiProjectTaskUtil.saveAttachmentsAndSync(taskResult.recordId, attachments, orignalAttchments, QPITempRecordingActivity.this);
							if(!AppUtils.isEmpty(taskResult.oddNum)){
							    qpiTaskDetail = taskState.getQpiTaskDetailInfo();
								qpiTaskDetail.setOddNum(taskResult.oddNum);
								taskState.setQpiTaskDetailInfo(qpiTaskDetail);
								taskState.setMaintainNum(taskResult.oddNum);
							}
							// The local record is created under subId, and its id replaces
							// tempServerTaskID for the later sync.
							tempServerTaskID = qpiProjectTaskUtil.submitProblemRecordWithTaskId(taskState, subId);
					    	qpiProjectTaskUtil.updateColleagueHistory(qpiPerson.getUserAccount(), "" + System.currentTimeMillis());
					    	getTaskId();
					    }
				    } catch (Exception e) {
			        	e.printStackTrace();
			            if (taskResult == null) {
			                taskResult = new OperationResult();
			            }
			            taskResult.result = 7;
			            taskResult.errMsg = mContext.getResources().getString(R.string.parse_error);
			    		return taskResult;
			    	}
				}
				// Auto-completion by coverage applies after all three linked-submit branches.
				if (Double.compare(coverageRate, 0) > 0) {
					checkPointUtil.autoCompleteTask(tempServerTaskID);
				}
			}else if (rbtnSelectMode == SELECT_PLACEORDER) {//下单
				qpiTaskDetail.setServerTaskId(tempServerTaskID); 
				qpiTaskDetail.setCheckerAccount(mUserAccount);
				qpiTaskDetail.setSubmitterAccount(mUserAccount);
				qpiTaskDetail.setCheckerName(mUserName);
				qpiTaskDetail.setReCheckerAccount(mUserAccount);
				qpiTaskDetail.setReCheckerAccountName(mUserName);
				qpiTaskDetail.setLatitude("");
				qpiTaskDetail.setLongitude("");
				qpiTaskDetail.setRecord(mSampleRecord);
				qpiTaskDetail.setRemark("");
				qpiTaskDetail.setDeadline(etDeadline.getText().toString());
				qpiTaskDetail.setDevicePatrAddrIds(devicePatrAddrIds);
				qpiTaskDetail.setResultName(getResources().getString(R.string.to_order));
				qpiTaskDetail.setToPunishScore(etPunishmentValue.getPunishmentValues());
				qpiTaskDetail.setPunishPerson(etPersonToPunish.getText().toString());
				if (problemType != null) {
					qpiTaskDetail.setProblemTypeId(problemType.getId());
					qpiTaskDetail.setProblemTypeName(problemType.getName());
			    }else {
			    	qpiTaskDetail.setProblemTypeId("");
			    	qpiTaskDetail.setProblemTypeName("");
			    }
				qpiTaskDetail.setAttachmentFlag("");
				qpiTaskDetail.setExtendsColumn(extendsColumn);
				taskState.setQpiTaskDetailInfo(qpiTaskDetail);
				if (mId != 0) {
					ContentResolver resolver = getContentResolver();
					String where = "_id = '" + mId + "' ";
					Cursor dataCursor = resolver.query(QPIPhoneProvider.TASK_DETAIL_URI, new String[] {"serverTaskDetailId"}, where, null, null);
					dataCursor.moveToFirst();
					taskState.setLastTempTaskDetailId(dataCursor.getString(0));
					dataCursor.close();
				}
				Intent intent = new Intent();
				intent.setAction("maintenance");
				String maintainId  = AppUtils.generateUuid();
				String subId = AppUtils.generateUuid();
				System.out.println("新生成核查任务id === "+subId);
				taskState.setMaintainId(maintainId);
				if (selectedProject != null && !AppUtils.isEmpty(selectedProject.getProjectId())) {
					intent.putExtra("projectId", selectedProject.getProjectId());
					intent.putExtra("projectName", selectedProject.getProjectName());
				}else {
					intent.putExtra("projectId",mProjectId);
					intent.putExtra("projectName",mProjectName);
				}
				intent.putExtra("maintainType", maintainType);
				intent.putExtra("ifPaid", ifPaid);
				intent.putExtra("mCateName",tvProblemType.getText().toString());
				intent.putExtra("mPhone", mPhone);
				intent.putExtra("mFollowId", mFollowId);
				intent.putExtra("mFollowName", mFollowName);
				intent.putExtra("mFollowType", mFollowType);
				intent.putExtra("buildLocation", mLocationName);
				intent.putExtra("scheduledTime",etDeadline.getText().toString());
				if (attachments != null && attachments.size() > 0) {
					
				}
				intent.putExtra("mCateId", mOrderCateId);
				intent.putExtra("equipname", mSampleRecord);
				intent.putExtra("location", mSampleRecord);
				intent.putExtra("orderFromType", "3".equals(taskFrom) ? "4" : "0");
				if (!AppUtils.isNetworkConnected(mContext)) {
					if (taskResult == null) {
						taskResult = new OperationResult();
					}
					taskResult.result = 8;
					taskResult.errMsg = mContext.getResources().getString(R.string.cannot_connect_to_the_server);
					return taskResult;
				}
				try {
					taskResult = qpiProjectTaskUtil.submitReceipt(intent, maintainId,subId);
					if (taskResult == null) {
						taskResult = new OperationResult();
						taskResult.result = 6;
						taskResult.errMsg = mContext.getResources().getString(R.string.request_error);
						return taskResult;
					}
					if(taskResult.result==0){
			    		taskState.setAttachments((ArrayList<String>) null);
						qpiProjectTaskUtil.saveAttachmentsAndSync(taskResult.recordId, attachments, orignalAttchments, QPITempRecordingActivity.this);
						if(!AppUtils.isEmpty(taskResult.oddNum)){
							qpiTaskDetail = taskState.getQpiTaskDetailInfo();
							qpiTaskDetail.setOddNum(taskResult.oddNum);
							taskState.setQpiTaskDetailInfo(qpiTaskDetail);
							taskState.setMaintainNum(taskResult.oddNum);
						}
						tempServerTaskID = qpiProjectTaskUtil.submitProblemRecordWithTaskId(taskState, subId);
						qpiProjectTaskUtil.updateColleagueHistory(qpiPerson.getUserAccount(), "" + System.currentTimeMillis());
						getTaskId();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (taskResult == null) {
						taskResult = new OperationResult();
					}
					taskResult.result = 7;
					taskResult.errMsg = mContext.getResources().getString(R.string.parse_error);
					return taskResult;
				}
			} else {// 未关联标准的整改 或者 暂存
				qpiTaskDetail.setServerTaskId(tempServerTaskID);
				qpiTaskDetail.setCheckerAccount(mUserAccount);
				qpiTaskDetail.setSubmitterAccount(mUserAccount);
				qpiTaskDetail.setCheckerName(mUserName);
				qpiTaskDetail.setLatitude("");
				qpiTaskDetail.setLongitude("");
				qpiTaskDetail.setRecord(mSampleRecord);
				qpiTaskDetail.setRemark("");
				qpiTaskDetail.setDevicePatrAddrIds(devicePatrAddrIds);
				if (rbtnSelectMode == SELECT_CORRECTIVE) { // 需整改
					qpiTaskDetail.setDeadline(etDeadline.getText().toString());
					// A submit is named rectification; a draft is named draft followed by the mode
					// in parentheses.
					qpiTaskDetail.setResultName(step == STEP_SUBMIT ? getResources().getString(R.string.pendingtask_rectification)
							: getResources().getString(R.string.draft_record) + '(' + getResources().getString(R.string.pendingtask_rectification) + ')');
					qpiTaskDetail.setReCheckerAccount(qpiPerson.getUserAccount());
					qpiTaskDetail.setReCheckerAccountName(qpiPerson.getUserName());
					// Each mode writes its own dealtMethod: 2 for rectification, 3 for qualified
					// and 1 otherwise.
					qpiTaskDetail.setDealtMethod(String.valueOf(2));
					qpiTaskDetail.setToPunishScore(etPunishmentValue.getPunishmentValues());
					qpiTaskDetail.setPunishPerson(etPersonToPunish.getText().toString());
					
					if (problemType != null) {
						qpiTaskDetail.setProblemTypeId(problemType.getId());
						qpiTaskDetail.setProblemTypeName(problemType.getName());
				    }else {
				    	qpiTaskDetail.setProblemTypeId("");
				    	qpiTaskDetail.setProblemTypeName("");
				    }
				} else if (rbtnSelectMode == SELECT_REQUESTSATISFIED) {// 合格
					qpiTaskDetail.setResultName(getResources().getString(R.string.draft_record) + '(' + getResources().getString(R.string.pendingtask_qualified) + ')');
					qpiTaskDetail.setDealtMethod(String.valueOf(3));
					qpiTaskDetail.setReCheckerAccount("");
					qpiTaskDetail.setReCheckerAccountName("");
					qpiTaskDetail.setDeadline("");
					qpiTaskDetail.setToPunishScore("");
					qpiTaskDetail.setPunishPerson("");
					qpiTaskDetail.setProblemTypeId("");
					qpiTaskDetail.setProblemTypeName("");
					qpiTaskDetail.setAttachmentFlag("");
				} else {
					qpiTaskDetail.setDealtMethod(String.valueOf(1));
					qpiTaskDetail.setResultName(getResources().getString(R.string.draft_record));
					qpiTaskDetail.setReCheckerAccount("");
					qpiTaskDetail.setReCheckerAccountName("");
					qpiTaskDetail.setDeadline("");
					qpiTaskDetail.setToPunishScore("");
					qpiTaskDetail.setPunishPerson("");
					qpiTaskDetail.setProblemTypeId("");
					qpiTaskDetail.setProblemTypeName("");
					qpiTaskDetail.setAttachmentFlag("");
				}
				taskState.setQpiTaskDetailInfo(qpiTaskDetail);
				if (mId != 0) {
					ContentResolver resolver = getContentResolver();
					String where = "_id = '" + mId + "' ";
					Cursor dataCursor = resolver.query(QPIPhoneProvider.TASK_DETAIL_URI,
							new String[]{ "serverTaskDetailId" },
							where, null, null);
					dataCursor.moveToFirst();
					taskState.setLastTempTaskDetailId(dataCursor.getString(0));
					dataCursor.close();
				}
				
				// A submit inserts a new detail record, while a save stores task and detail as a
				// draft, passing mId, qpimId and the step to the record manager.
				if (step == STEP_SUBMIT) {
					tempServerTaskID = qpiProjectTaskUtil.insertTaskDetailRecord(taskState);
					UserActionLog.log("XMHC", "Storage", "拍一张 快速扭转 生成任务转发 \n任务ID：" + tempServerTaskID);
				} else {
					tempServerTaskID = qpiProjectTaskUtil.saveTaskAndDetail(taskState, mId, qpimId, false, step);
					UserActionLog.log("XMHC", "Storage", "拍一张未关联 保存草稿 \n任务ID：" + tempServerTaskID);
					
				}
				qpiProjectTaskUtil.updateColleagueHistory(qpiPerson.getUserAccount(), "" + System.currentTimeMillis());
			}
			// The selected project's history time is updated on every path that reaches this
			// point.
			if (selectedProject != null) {
				qpiProjectTaskUtil.updateProjectHistoryTime(selectedProject.getProjectId());
			}
			// Paths that make no server call report plain success.
			if (null == taskResult) {
				taskResult = new OperationResult();
				taskResult.result = 0;
			}
			return taskResult;
		}

		@Override
		protected void onPostExecute(OperationResult taskResult) {
			super.onPostExecute(taskResult);
			if (null != mProgressDialog && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// On success, the caller gets RESULT_OK, plus the stored task id when opened from an
			// inspection. A sync of only this task is queued on the HTTP pool when on Wi-Fi, when
			// the mobile-upload setting is on and any network is up, or for any work order. The
			// screen then closes without the unsaved-data prompt.
			if (0 == taskResult.result) {
				if (isFromInspect) {
					Intent intent = new Intent();
					intent.putExtra("taskId", tempServerTaskID);
					QPITempRecordingActivity.this.setResult(Activity.RESULT_OK, intent);
				}else {
					QPITempRecordingActivity.this.setResult(Activity.RESULT_OK);
				}
				
				if (AppUtils.isWifiConnected(mContext) || (QPIApplication.getBoolean("uploadTask3GPermission", false) && AppUtils.isNetworkConnected(mContext))
						|| rbtnSelectMode == SELECT_PLACEORDER) {
					ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {
						SingleTaskSyncTask syncSingleTask = new SingleTaskSyncTask(mContext, null);
						@Override
						public void run() {
							syncSingleTask.syncSingleTask(tempServerTaskID);
						}
					});
				}
                closeActivity();
			} else {
				// On failure the screen stays open with the error message, so the user can retry.
				showToast(taskResult.errMsg);
			}
		}
    }
	
	/**
	 * Opens project selection for the current position; selectedPosition must be set before this
	 * is clicked.
	 */
	public void onProjectLayoutClicked(View view) {
        Intent intent = new Intent(this, QPIProjectSelectionActivity.class);
        intent.putExtra("projectId", selectedPosition.getProjectId());
        intent.putExtra("areaId", selectedPosition.getAreaId());
        startActivityForResult(intent, REQUEST_PROJECT_ACTIVITY);
    }
	
	/**
	 * Location picking is disabled for inspection records, whose location is the device name; the
	 * selected project, if any, narrows the picker.
	 */
	public void onQPILocationClicked(View view) {
		if (!isFromInspect) {
			Intent intent = new Intent(this, QPICheckPointRecordLocationActivity.class);
			if (selectedProject != null) {
				intent.putExtra("QPI_PROJECT_ID_EXTRA", selectedProject.getProjectId());
			}
			startActivityForResult(intent, REQUEST_CHECK_POINT);
		}
	}
	
	/**
	 * Opens the standard picker. Its result under request code 278 may carry a standard, a task,
	 * or only domain and category filters; a loaded draft's last submit time is passed along.
	 */
	public void onQPICodeLayoutClicked(View view) {
		Intent intent = new Intent(this, QPIFilterCategoryActivity.class);
		intent.putExtra("QPI ACTIVITY TYPE EXTRA NAME", 253);
		if (!AppUtils.isEmpty(recordSubmitTime)) {
			intent.putExtra("TASK_DETAIL_SUBMIT_TIME", recordSubmitTime);
		}
		startActivityForResult(intent, 278);
	}

	// 读取处罚值和问题类型必选开关
	class SettingsLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// 处罚值开关是否已开启
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.SYS_SETTING_TABLE_URI, 
					null, 
					"settingState= '1' AND settingName= 'isQPITaskPunish'", 
					null, 
					null);
			// Each switch counts as on when a row with settingState '1' exists for its name.
			if (cursor.getCount() > 0) {
				isShowPunis = true;
			}
			cursor.close();
			// 问题类型是否必选  是否打开已开启
			Cursor cursor2 = getContentResolver().query(QPIPhoneProvider.SYS_SETTING_TABLE_URI, 
					null, 
					"settingState= '1' AND settingName= 'isQuesTypeRequired'", 
					null, 
					null);
			if (cursor2.getCount() > 0) {
				isQuestionRequire = true;
			}
			cursor2.close();
			return null;
		}

		/**
		 * Re-clicking the corrective button re-applies the mode layout now that isShowPunis is
		 * known.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			((RadioButton) findViewById(R.id.rbtnCorrective)).performClick();
		}

	}
	
	/**
	 * Applies one of two layouts to the corrective radio button. Both clear the problem-type
	 * label, so any problem type or category must be applied after this runs.
	 */
	public void onCorrectiveClicked(View view) {
		
		if (isMaintainProblem) {
			tvProblemType.setText("");
			problemType = null;
			// Place-order mode: drafts cannot be saved, punishment and the person row are hidden,
			// the service, paid and address fields are shown, and the assignee defaults to the
			// dispatch center.
			rbtnSelectMode = SELECT_PLACEORDER;
			btnSave.setVisibility(View.GONE);
			vCorrectiveLayout.setVisibility(View.VISIBLE);
			vPunishmentLayout.setVisibility(View.GONE);
			rlPersonLayout.setVisibility(View.GONE);
			
			serviceLayout.setVisibility(View.VISIBLE);
			serviceIsPaidLayout.setVisibility(View.VISIBLE);
			mRlDetailAddress.setVisibility(View.VISIBLE);
			
			if (isFromInspect) {
            	mEtDetailAddress.setText(deviceAddress);
            }
			tvPersonLable.setText(R.string.orders_of_inspect);
			tvQProblemTypeLabel.setText(R.string.cate);
			((RadioButton)findViewById(R.id.rbtnCorrective)).setText(R.string.to_order);
			showDefaultAssignee();
		} else {
			tvProblemType.setText("");
			mOrderCateId = null;
			// Rectification mode: the punishment section appears only when the server switch is on
			// and the source is not "6", and the assignee text shows the current qpiPerson.
			rbtnSelectMode = SELECT_CORRECTIVE;
	        btnSave.setVisibility(View.VISIBLE);
			vCorrectiveLayout.setVisibility(View.VISIBLE);
			if ("6".equals(taskFrom)) {
				vPunishmentLayout.setVisibility(View.GONE);
			}else if (isShowPunis) {
				vPunishmentLayout.setVisibility(View.VISIBLE);
			}else {
				vPunishmentLayout.setVisibility(View.GONE);
			}
			rlPersonLayout.setVisibility(View.VISIBLE);
			mRlDetailAddress.setVisibility(View.GONE);
			
			serviceLayout.setVisibility(View.GONE);
			serviceIsPaidLayout.setVisibility(View.GONE);
			
			tvPersonLable.setText(R.string.person_of_follow_up);
			tvQProblemTypeLabel.setText(R.string.problem_type);
			((RadioButton)findViewById(R.id.rbtnCorrective)).setText(R.string.corrective);
			if (qpiPerson != null) {
				tvAssignPerson.setText(qpiPerson.getUserName());
			}else {
				tvAssignPerson.setText("");
			}
		}
		etSampleRecord.setHint(R.string.task_record_hint_rectification);
	}
	
	/**
	 * Both order choices only set isMaintainProblem and re-click the corrective button, which
	 * rebuilds the layout for that choice.
	 */
	public void onRbtnToOrderYes(View view) {
		isMaintainProblem = true;
		
		((RadioButton)findViewById(R.id.rbtnCorrective)).performClick();
	}
	
	public void onRbtnToOrderNo(View view) {
		isMaintainProblem = false;
		
		((RadioButton)findViewById(R.id.rbtnCorrective)).performClick();
	}
	
	/**
	 * Qualified mode hides every rectification and order field and switches the description hint
	 * to the qualified text.
	 */
	public void onRequestSatisfiedClicked(View view) {
		// 合格 标签隐藏
		vCorrectiveLayout.setVisibility(View.GONE);
		vPunishmentLayout.setVisibility(View.GONE);
		rlPersonLayout.setVisibility(View.GONE);
		mRlDetailAddress.setVisibility(View.GONE);
		btnSave.setVisibility(View.VISIBLE);
		etSampleRecord.setHint(R.string.task_record_hint_qualified);
		rbtnSelectMode = SELECT_REQUESTSATISFIED;
	}
	
	/**
	 * Routes results from every picker started here and ignores cancelled ones. Media results are
	 * identified by their file type, location and barcode results update locationIdList, and the
	 * standard picker's result decides whether QpiLoader, TaskLoader or the unlinked layout
	 * follows.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode) {
			// Results of QPIMediaActivity are re-keyed by their fileType extra. Codes 274, 275 and
			// 277 then go to AttachmentResultTask; all other codes are handled below.
			if (REQUEST_QPI_ATTACHMENT == requestCode && data != null) {
				requestCode = data.getIntExtra("fileType", 0);
			}
			if (274 != requestCode && 275 != requestCode && 277 != requestCode) {
				// A scanned code is accepted only when it contains the "@06" marker. It replaces
				// the first location id, or becomes it, and its checkpoint name is looked up
				// without the marker.
				if (requestCode == 409) {
					String barcodeResult = data.getExtras().getString("barcoderesult");
					if (!AppUtils.isEmpty(barcodeResult) && barcodeResult.contains("@06")) {
						if (locationIdList.size() > 0) {
							locationIdList.set(0, barcodeResult);
						} else {
							locationIdList.add(barcodeResult);
						}
						new CheckPointNameTask(this, barcodeResult.replace("@06", ""), this).execute();
					}
				} else if (requestCode == REQUEST_PROBLEN_TYPE) {
					// One request code serves both pickers: a PROBLEM_TYPE extra marks a problem
					// type, and anything else is read as a maintenance category.
					if (data.hasExtra("PROBLEM_TYPE")) {
						applyProblemTypeResult(data);
					}else {
						applyCate(data);
					}
				} else {
					switch (requestCode) {
					// Standard picker result: a standard id wins over a task id. With neither, but
					// both filters set, the record stays unlinked, rectification is forced and the
					// qualified choice is removed.
					case 278:
						btnSubmit.setVisibility(View.VISIBLE);
						if (data != null) {
							qpimId = data.getLongExtra("QPI SELECTED ID EXTRA NAME", -1);
							taskmId = data.getLongExtra("QPI TASK ID EXTRA NAME", -1);
		    				domanFilter = data.getStringExtra("FILTER_DOMAIN");
		    				categoryFilter = data.getStringExtra("FILTER_CATEGORY");
						}
						if (qpimId != -1) {
							new QpiLoader().execute();
						}else if (taskmId != -1) {
							new TaskLoader().execute();
						}else if (!AppUtils.isEmpty(domanFilter) && !AppUtils.isEmpty(categoryFilter)) {// 有可能 没有绑定标准需要选择专业分类
							btnSubmit.setVisibility(View.VISIBLE);
							btnSave.setVisibility(View.GONE);
							findViewById(R.id.rbtnCorrective).performClick();
							((RadioButton)findViewById(R.id.rbtnRequestSatisfied)).setClickable(false);
							((RadioButton)findViewById(R.id.rbtnRequestSatisfied)).setVisibility(View.GONE);
							
							tvCode.setText(R.string.not_link_qpi);
					        tvQpiDesc.setText(R.string.not_link_qpi);
						}
						break;
					// This result carries only a task id; TaskLoader runs when one is set.
					case 279:
						btnSubmit.setVisibility(View.VISIBLE);
						if (data != null) {
							taskmId = data.getLongExtra("QPI TASK ID EXTRA NAME", -1);
						}
						if (taskmId != -1) {
							new TaskLoader().execute();
						}
						break;
					case REQUEST_PROJECT_ACTIVITY:
		        		if (data != null) {
							ProjectInfo project = (ProjectInfo) data.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
							if (null != project) {
								selectedProject = project;
								tvProject.setText(selectedProject.getProjectName());
							}
						}
		    			break;
					// The returned person replaces qpiPerson, so the result must carry a qpiPerson
					// extra.
					case REQUEST_TORSION_PERSON_ACTIVITY:
						qpiPerson = new UserInfo();
						qpiPerson = (UserInfo) data.getSerializableExtra("qpiPerson");
						tvAssignPerson.setText(qpiPerson.getUserName());
						break;
					case REQUEST_QPI_PERSON_ACTIVITY:
						qpiPerson = new UserInfo();
						qpiPerson = (UserInfo) data.getSerializableExtra("qpiPerson");
						tvAssignPerson.setText(qpiPerson.getUserName());
						break;
					// A returned OrderUser sets the assignee text, plus the follow id, type and
					// account that are sent with a work order.
					case REQUEST_QPI_FOLLOW_ACTIVITY:
						orderUser = new OrderUser();
						orderUser = (OrderUser) data.getSerializableExtra("user");
						if (orderUser != null) {
							tvAssignPerson.setText(orderUser.getName());
							mFollowId = orderUser.getId();
							mFollowType = orderUser.getType(); 
							mFollowPersonAccount = orderUser.getAccount();
						}
						break;
					// A chosen location is stored with the "@06" marker at index 0, and its scan
					// details are copied into mLocationScanRecord. An empty id clears the location
					// and drops the last id this handler added.
					case REQUEST_CHECK_POINT:
						String checkPointIds = data.getStringExtra("QPI_LOCATION_IDS");
						String checkPointName = data.getStringExtra("QPI_LOCATION_NAME");
						String scanTime = data.getStringExtra("QPI_LOCATION_SCAN_TIME");
						String buildingInfo = data.getStringExtra("QPI_LOCATION_DETAIL");
						if (!AppUtils.isEmpty(checkPointIds)) {
							if (locationIdList.size() > 0) {
		    					locationIdList.set(0, checkPointIds + "@06");
		    				} else {
		    					locationIdList.add(checkPointIds + "@06");
		    				}
							lastLocationIdIndex = locationIdList.size()-1;	
							tvTaskLocatioin.setText(checkPointName);
							mLocationScanRecord.setCheckPointId(checkPointIds);
							mLocationScanRecord.setCheckPointName(checkPointName);
							mLocationScanRecord.setBuildingInfo(buildingInfo);
							mLocationScanRecord.setScanTime(scanTime);
						}else {
							tvTaskLocatioin.setText("");
							mLocationScanRecord = new ScanRecord();
							if (lastLocationIdIndex != -1) {
								locationIdList.remove(lastLocationIdIndex);
							}
							lastLocationIdIndex = -1;
						}
						// The building info is appended to both the record text and the detail
						// address.
						String result = etSampleRecord.getText().toString();
						etSampleRecord.setText(result + '\n' + buildingInfo);// 扫描地点后追加追加二维码信息
						String deatilResult = mEtDetailAddress.getText().toString();
						mEtDetailAddress.setText(deatilResult + buildingInfo);// 扫描地点后追加追加二维码信息
						break;
					// The service name sets maintainType: the one fixed name gives "1", and every
					// other name gives "0".
					case REQUEST_ORDER_SERVICE_ACTIVITY:
						ServiceItem item = (ServiceItem)data.getSerializableExtra("service");
						if (item != null) {
							tvService.setText(item.getServiceName());
							if ("户内维修".equals(item.getServiceName())) {//0-公共，1-私域
								maintainType = "1";
							}else {
								maintainType = "0";
							}
						}
						break;
					default:
						break;
					}
				}
			} else if (RESULT_OK == resultCode) {
				// Attachment results are processed off the UI thread behind a progress dialog.
				mProgressDialog = AppUtils.showProgressDialogById(QPITempRecordingActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
				new AttachmentResultTask(requestCode, data).execute();
			}
		}
	}
	
	/**
	 * A returned category sets mOrderCateId and is shown in the problem-type label, which the
	 * order checks accept in place of a category id.
	 */
	private void applyCate(Intent data) {
		Cate cate = (Cate) data.getParcelableExtra("cate");
		if (cate != null) {
			mOrderCateId = cate.getCateId();
			tvProblemType.setText(cate.getCateName());
		}
		
	}
	/**显示默认的被派工程人员*/
	private void showDefaultAssignee() {
		// Creates the dispatch-center assignee only when no OrderUser has been chosen, so
		// switching modes keeps an earlier choice.
		if (orderUser == null) {
			orderUser = new OrderUser();
			mFollowId = "";
			mFollowName = getResources().getString(R.string.dispatch_center);
			mFollowType = "";
			mFollowPersonAccount = "";
			
			orderUser.setAccount(mFollowPersonAccount);
			orderUser.setType(mFollowType);
			orderUser.setName(mFollowName);
			orderUser.setId(mFollowId);
		}
		tvAssignPerson.setText(orderUser.getName());
	}
	
	/**
	 * Forces rectification mode before the chosen problem type is applied.
	 */
	private void applyProblemTypeResult(Intent data) {
		isMaintainProblem = false;
		rbtnSelectMode = SELECT_CORRECTIVE;
		((RadioButton) findViewById(R.id.rbtnCorrective)).performClick();
		// The problem type is applied after the click, because onCorrectiveClicked clears the
		// problem-type label.
		ProblemItem item = (ProblemItem) data.getSerializableExtra("PROBLEM_TYPE");
		problemType = item;
		applyProblemType(item);
	}
	
	/**
	 * Shows the problem type and derives a default deadline from its completion days: today plus
	 * one less than that count, and never earlier than today. With 3 days the deadline is two days
	 * after today; with 0, 1, an empty value or an unparsable value it is today.
	 */
	private void applyProblemType(ProblemItem result) {
		tvProblemType.setText(result.getName());
	    int dueDays = 0;
	    String maxCompletionTime = result.getCompletionDays();
	    try {
	    	if (!AppUtils.isEmpty(maxCompletionTime)) {
	    		dueDays = Integer.parseInt(maxCompletionTime) - 1;
	    		if (dueDays < 0) {
	    			dueDays = 0;
	    		}
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	    // Formatting and re-parsing today's date drops the time of day, so the deadline counts
	    // from midnight.
	    String formatdDate = AppUtils.formatMillis(new Date().getTime(), "yyyy-MM-dd");
		Date currDate = AppUtils.parseDate(formatdDate, "yyyy-MM-dd");
	    String scheduledTime = AppUtils.formatMillis(currDate.getTime() + dueDays * 24 * 60 * 60 * 1000L, "yyyy-MM-dd");
	    etDeadline.setText(scheduledTime);
		etDeadline.setTag(etDeadline.getText().toString());
		// When the default-rectification box is unchecked, the computed deadline stays in the tag
		// and the field is cleared, ready to be restored if the box is checked.
		if (!ck_DefaultRect.isChecked()) {
			etDeadline.setText("");
		}
	}

	/**
	 * Asks before leaving when there are attachments or record text. Sources other than "3" and
	 * "6" can save the draft, or exit and delete this session's attachment files; those two
	 * sources can only confirm that the data will not be saved. Any path that must leave without
	 * this prompt calls closeActivity.
	 */
	@Override
	public void finish() {
		if (((attachments != null && attachments.size() > 0) || !AppUtils.isEmpty(etSampleRecord.getText().toString()))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (!"3".equals(taskFrom) && !"6".equals(taskFrom)) {
				builder.setMessage(R.string.data_save_to_draft);
				builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Saving goes through the save-draft button. On success, TaskSubmitTask
						// closes the screen via closeActivity.
						findViewById(R.id.btn_NextStep).performClick();
					}
				});
				builder.setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AppUtils.deleteFiles(attachments);
						closeActivity();
					}
				});
			}else {
				builder.setMessage(R.string.data_will_not_save);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AppUtils.deleteFiles(attachments);
						closeActivity();
					}
				});
			}
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			// Back and outside taps do not dismiss the dialog, so the user must choose one of its
			// buttons.
			dialog.setCancelable(false);
			dialog.show();
		} else {
			// With nothing to save, the screen closes at once and reports RESULT_OK if an
			// attachment was deleted.
			if (isDeleteFile) {
                setResult(Activity.RESULT_OK);
            }
			super.finish();
			AppUtils.hideKeyboard(mContext, etSampleRecord);
		}
	}

	/**
	 * Leaves without the unsaved-data prompt, after broadcasting a refresh of the task count.
	 */
	@Override
	public void closeActivity() {
		sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION"));
		if (isDeleteFile) {
            setResult(Activity.RESULT_OK);
        }
		super.finish();
	}
	
	/**
	 * Dispatches clicks for the views registered in loadIntentExtras; the service row opens the
	 * service picker.
	 */
	@Override
	public void onClick(View v) {
		if (v == mQPILayout) {
            onQPICodeLayoutClicked(mQPILayout);
        } else if (v == btnSave) {
            onBtnMidClicked(v);
        } else if (v == btnSubmit) {
            onBtnRightClicked(v);
        } else if (v == rlPersonLayout){
        	onBtnPersonClicked(v);
        } else if (v == serviceLayout) {
        	startActivityForResult(new Intent(this, ServiceFilterActivity.class), REQUEST_ORDER_SERVICE_ACTIVITY);
        }
    }
	
	/**
	 * With positions loaded, lets the user pick one and reloads projects for its project and area;
	 * otherwise loads the positions first.
	 */
	public void onPositionLayoutClicked(View view) {
		if (positions != null && positions.size() > 0) {
            new AlertDialog.Builder(this).setTitle(R.string.position_selection).setIcon(android.R.drawable.ic_dialog_info).setItems(positionTitles, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    selectedPosition = positions.get(which);
                    tvPosition.setText(selectedPosition.getPositionTitle());
                    mProgressDialog = AppUtils.showProgressDialogById(QPITempRecordingActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
                    new ProjectQueryTask(QPITempRecordingActivity.this, projectLoaderListener, selectedPosition.getProjectId(), selectedPosition.getAreaId()).execute2();
                }
            }).setNegativeButton(R.string.cancel, null).show();
        } else {
            mProgressDialog = AppUtils.showProgressDialogById(QPITempRecordingActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
            new PositionLoader().execute();
        }
	}
	
	/**
	 * Loads the draft identified by mId: first the detail row, then the task's stored position,
	 * then the draft's attachments when its attachment flag is "1". doInBackground returns the
	 * attachment cursor or null, and onPostExecute fills the form from taskDetail.
	 */
	private class TaskDetailLoader extends AsyncTask<Void, Void, Cursor> {
		private InspectionRecord taskDetail = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			ContentResolver resolver = getContentResolver();
			Cursor dataCursor = null;
			String where = "_id = " + mId + " ";
			dataCursor = resolver.query(QPIPhoneProvider.TASK_DETAIL_URI, null, where, null, null);
			if (dataCursor != null && !dataCursor.isClosed()) {
				dataCursor.moveToFirst();
				if (!dataCursor.isAfterLast()) {
					taskDetail = new InspectionRecord();
					taskDetail.setSubmitTime(dataCursor.getString(dataCursor
							.getColumnIndex("submitTime")));
					taskDetail.setCheckerName(dataCursor
							.getString(dataCursor.getColumnIndex("checkerName")));
					taskDetail.setRecord(dataCursor
							.getString(dataCursor.getColumnIndex("record")));
					taskDetail.setServerTaskDetailId(dataCursor
							.getString(dataCursor.getColumnIndex("serverTaskDetailId")));
					taskDetail.setAttachmentFlag(dataCursor
							.getString(dataCursor.getColumnIndex("attachments")));
					taskDetail.setFileId(dataCursor
							.getString(dataCursor.getColumnIndex("fileId")));
					// Besides filling taskDetail, this step also sets the activity's
					// devicePatrAddrIds, tempServerTaskID and recordSubmitTime.
					devicePatrAddrIds = dataCursor
							.getString(dataCursor.getColumnIndex("devicePatrAddrIds"));
					tempServerTaskID = dataCursor.getString(dataCursor
							.getColumnIndex("serverTaskId"));
					String recordSubmitTime = dataCursor.getString(dataCursor
							.getColumnIndex("submitTime"));
					QPITempRecordingActivity.this.recordSubmitTime = recordSubmitTime;// 上次提交时间
					taskDetail.setProblemTypeId(dataCursor
							.getString(dataCursor.getColumnIndex("problemTypeId")));
					taskDetail.setProblemTypeName(dataCursor
							.getString(dataCursor.getColumnIndex("problemTypeName")));
					taskDetail.setDeadline(dataCursor
							.getString(dataCursor.getColumnIndex("taskDeadline")));
					taskDetail.setToPunishScore(dataCursor.getString(dataCursor
							.getColumnIndex("toPunishScore")));
					taskDetail.setPunishPerson(dataCursor
							.getString(dataCursor.getColumnIndex("punishAccountName")));
					taskDetail.setReCheckerAccount(dataCursor.getString(dataCursor
							.getColumnIndex("reCheckerAccount")));
					taskDetail.setReCheckerAccountName(dataCursor.getString(dataCursor
							.getColumnIndex("reCheckerAccountName")));
					dataCursor.close();
					if (!AppUtils.isEmpty(tempServerTaskID)) {
						where = "serverTaskId = ?";
						dataCursor = resolver.query(QPIPhoneProvider.TASK_URI, null, where, new String[] { tempServerTaskID }, null);
						if (dataCursor != null) {
							dataCursor.moveToFirst();
							if (!dataCursor.isAfterLast()) {
								String positionIds = dataCursor.getString(dataCursor.getColumnIndex("taskPositionId"));
								String positionName = dataCursor.getString(dataCursor.getColumnIndex("taskPositionName"));
								// A stored position counts only when both id and name are present
								// and the id is not "-1"; otherwise the position is cleared, so
								// onPostExecute loads positions.
								if (!AppUtils.isEmpty(positionIds) && !"-1".equals(positionIds) && !AppUtils.isEmpty(positionName)) {
									selectedPosition = new PositionInfo();
									selectedPosition.setPositionId(positionIds);
									selectedPosition.setPositionTitle(positionName);
									selectedPosition.setUserId(mUserId);
								}else {
									selectedPosition = null;
								}
							}
							dataCursor.close();
						}
					}
					if ("1".equals(taskDetail.getAttachmentFlag())) {
						where = " serverTaskDetailId = '" + taskDetail.getServerTaskDetailId() + "' ";
						dataCursor = getContentResolver().query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, AppConstants.ATTACH_PROJECTION, where, null, null);
					}else{
						dataCursor = null;
					}
				}
			}
			return dataCursor;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			// The problem type, deadline, punishment and recheck person are restored only when the
			// draft has a problem type id.
			if (taskDetail != null) {
				etSampleRecord.setText(taskDetail.getRecord());
				
				String hiddenDangerProblemTypeId = taskDetail.getProblemTypeId();
				if (!AppUtils.isEmpty(hiddenDangerProblemTypeId)) {
					problemType = new ProblemItem();
					problemType.setId(hiddenDangerProblemTypeId);
					String hiddenDangerProblemTypeName = taskDetail.getProblemTypeName();
					// When a type name exists, clicking corrective first keeps the click from
					// clearing the problem-type text set just after.
					if (!AppUtils.isEmpty(hiddenDangerProblemTypeName)) {
						((RadioButton) findViewById(R.id.rbtnCorrective)).performClick();
					}
					problemType.setName(hiddenDangerProblemTypeName);
					tvProblemType.setText(hiddenDangerProblemTypeName);
					String completedDate = taskDetail.getDeadline();
					etDeadline.setText(completedDate);
					etDeadline.setTag(etDeadline.getText().toString());
					
					String strPunishmentValue = taskDetail.getToPunishScore();
					if (!AppUtils.isEmpty(strPunishmentValue)) {
						etPunishmentValue.setPunishmentValues(strPunishmentValue);
					}
					String strPersonToPunish = taskDetail.getPunishPerson();
					etPersonToPunish.setText(strPersonToPunish);
					
					String personToReCheckId = taskDetail.getReCheckerAccount();
					if (!AppUtils.isEmpty(personToReCheckId)) {
						qpiPerson = new UserInfo();
						qpiPerson.setUserAccount(personToReCheckId);
						String personToReCheckName = taskDetail.getReCheckerAccountName();
						qpiPerson.setUserName(personToReCheckName);
						tvAssignPerson.setText(personToReCheckName);
					}
				}
				
			}
			// Draft attachments are remembered as originals and flagged through
			// isHaveTempAttachments, so the record counts as having attachments;
			// renderAttachButtons adds them to the grid.
			if (result != null && result.getCount() > 0) {
				orignalAttchments = new ArrayList<String>();
				result.moveToFirst();
				while (!result.isAfterLast()) {
					String attachPath = result.getString(result
							.getColumnIndex("localPath"));
					orignalAttchments.add(attachPath);
					result.moveToNext();
				}
				isHaveTempAttachments = true;
				AppUtils.renderAttachButtons(result, 7, 4, mAttachmentAdapter, gvListener,
						mAttachmentsDataHolder, btnAddAttachmentHolder);
				result.close();
			}
			// A draft without a stored position falls back to the user's positions.
			if (selectedPosition == null) {
				new PositionLoader().execute();
			}
		}
    }
	
	/**
	 * Loads the standard picked by qpimId and links it. It clears the server task id, stores the
	 * standard id, score and code, shows them, builds the sub-standard list and re-enables the
	 * qualified choice.
	 */
	private class QpiLoader extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = AppUtils.showProgressDialogById(QPITempRecordingActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			ContentResolver resolver = getContentResolver();
			Cursor dataCursor = null;
			String where = "_id = " + qpimId + " ";
			dataCursor = resolver.query(QPIPhoneProvider.QPI_LIST_URI, null, where, null, null);
			return dataCursor;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			AppUtils.dismissDialog(mProgressDialog);
			if (result != null && !result.isClosed()) {
				result.moveToFirst();
				if (!result.isAfterLast()) {
					tempServerTaskID = "";
					tempQpiID = result.getString(result.getColumnIndex("qpiId"));
					taskScore = result.getString(result.getColumnIndex("score"));
                	mQpiCode = result.getString(result.getColumnIndex("qpiCode"));
                	tvCode.setText(mQpiCode);
                	tvQpiDesc.setText(result.getString(result.getColumnIndex("categorySubdivesion")));
					
					result.close();
					// If projects are already loaded, the first common project is chosen only when
					// none is selected yet; otherwise projects are queried for the selected
					// position.
					if (allProjects != null && allProjects.size() > 0) {
						if (selectedProject == null || AppUtils.isEmpty(tvProject.getText().toString())) {
		                    selectedProject = commonProjects.get(0);
		                    tvProject.setText(selectedProject.getProjectName());
		                }
					}else if (selectedPosition != null) {
						new ProjectQueryTask(QPITempRecordingActivity.this, projectLoaderListener, selectedPosition.getProjectId(), selectedPosition.getAreaId()).execute2();
					}
	                // The score becomes the punishment maximum, and rectification mode is
	                // reapplied.
	                subStandardLayout = new QpiStandardList(lvSubStandard, QPITempRecordingActivity.this, null, qpimId);
	                etPunishmentValue.setMaxScore(taskScore);
	                ((RadioButton)findViewById(R.id.rbtnRequestSatisfied)).setClickable(true);
					((RadioButton)findViewById(R.id.rbtnRequestSatisfied)).setVisibility(View.VISIBLE);
					findViewById(R.id.rbtnCorrective).performClick();
				}
			}
		}

	}
	
	/**
	 * Loads the task picked by taskmId, then the standard it refers to by qpiId; if the task row
	 * is missing there is no result and the form is left unchanged.
	 */
	private class TaskLoader extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = AppUtils.showProgressDialogById(QPITempRecordingActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			String qpiID;
			Cursor dataCursor = null;
			String where = "_id = " + taskmId + " ";
			ContentResolver resolver = getContentResolver();
			dataCursor = resolver.query(QPIPhoneProvider.TASK_URI, null, where, null, null);
			if (dataCursor != null && !dataCursor.isClosed()) {
				dataCursor.moveToFirst();
				if (!dataCursor.isAfterLast()) {
					tempQpiID = "";
					tempServerTaskID = dataCursor.getString(dataCursor.getColumnIndex("serverTaskId"));
					qpiID = dataCursor.getString(dataCursor.getColumnIndex("qpiId"));
					taskScore = dataCursor.getString(dataCursor.getColumnIndex("score"));
					String positionIds = dataCursor.getString(dataCursor.getColumnIndex("taskPositionId"));
					String positionName = dataCursor.getString(dataCursor.getColumnIndex("taskPositionName"));
					if (!AppUtils.isEmpty(positionIds) && !"-1".equals(positionIds) && !AppUtils.isEmpty(positionName)) {
						selectedPosition = new PositionInfo();
						selectedPosition.setPositionId(positionIds);
						selectedPosition.setPositionTitle(positionName);
						selectedPosition.setUserId(mUserId);
					}else {
						selectedPosition = null;
					}
				} else {
					return null;
				}
				dataCursor.close();

				where = "qpiId = '" + qpiID + "' ";
				dataCursor = resolver.query(QPIPhoneProvider.QPI_LIST_URI, null, where, null, null);
			} else {
				dataCursor = null;
			}
			return dataCursor;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			AppUtils.dismissDialog(mProgressDialog);
			if (result != null) {
				result.moveToFirst();
				if (!result.isAfterLast()) {
					mQpiCode = result.getString(result.getColumnIndex("qpiCode"));
					tvCode.setText(mQpiCode);
					tvQpiDesc.setText(result.getString(result
							.getColumnIndex("categorySubdivesion")));
					vPositionLayout.setVisibility(View.GONE);// 任务来源于 巡查 任务 则不显示 任务位置选择item
					selectedPosition = null;
	                subStandardLayout = new QpiStandardList(lvSubStandard, QPITempRecordingActivity.this, tempServerTaskID, qpimId);
	                etPunishmentValue.setMaxScore(taskScore);
	                ((RadioButton)findViewById(R.id.rbtnRequestSatisfied)).setClickable(true);
					((RadioButton)findViewById(R.id.rbtnRequestSatisfied)).setVisibility(View.VISIBLE);
					findViewById(R.id.rbtnCorrective).performClick();
				}
				result.close();
			}
		}

	}
	
	/**
	 * Turns a media result into attachment files off the UI thread and adds their paths to
	 * attachments, then inserts grid entries before the add-button placeholder.
	 */
	private class AttachmentResultTask extends AsyncTask<Void, Void, Void> {

		private int requestCode = -1;
		private Intent data = null;
		private ArrayList<File> mediaFiles = null;
		private LayoutInflater inflater = null;

		public AttachmentResultTask(int requestCode, Intent data) {
			this.requestCode = requestCode;
			this.data = data;
			this.inflater = getLayoutInflater();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(QPITempRecordingActivity.this, R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false, mProgressDialog);
		}

		@Override
		protected Void doInBackground(Void... params) {
			mediaFiles = new ArrayList<File>();
			// Whenever data is present, its fileType extra overrides the code passed in; a missing
			// extra gives 0, which matches no case and adds no file.
			if (data != null) {
				requestCode = data.getIntExtra("fileType", 0);
			}
			switch (requestCode) {
                case 274:
                    ArrayList<String> files = data.getStringArrayListExtra("PHOTOS_KEY");
                    if (files != null && files.size() > 0) {
                        for (String photo : files) {
                            File mediaFile = AppUtils.lockMediaFile(photo);
                            mediaFiles.add(mediaFile);
                        }
                    }
                    break;
                case 275:
                    File videoFile = AppUtils.lockCapturedMedia(data);
                    mediaFiles.add(videoFile);
                    break;
                case 277:
                    File audioFile = AppUtils.lockRecordedMedia(data);
                    mediaFiles.add(audioFile);
                    break;
                default:
                    break;
            }
			if (mediaFiles != null && mediaFiles.size() > 0) {
				if (attachments == null) {
					attachments = new ArrayList<String>();
				}
				for (File mediaFile : mediaFiles) {
					attachments.add(mediaFile.getPath());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			AppUtils.dismissDialog(mProgressDialog);
			if (inflater == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
	
			if (mediaFiles != null && mediaFiles.size() > 0) {
				for (File mediaFile : mediaFiles) {
					MediaAttachment attachment = new MediaAttachment();
					switch (requestCode) {
						case 274:
							if (mediaFile.getPath().contains("self_modified_")) {
	
							}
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
					// 附件插入到“添加”按钮之前
					attachment.mediaFile = mediaFile;
					if (mAttachmentsDataHolder == null) {
						mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
					}
					// Inserting at size - 1 keeps the placeholder last: with [file, add], a new
					// file goes to index 1, giving [file, new, add]. An empty list inserts at 0.
					int size = mAttachmentsDataHolder.size() == 0 ? 0 : mAttachmentsDataHolder.size() - 1;
					mAttachmentsDataHolder.add(size, attachment);
				}
			}
			mAttachmentAdapter.notifyDataSetChanged();
			mediaFiles = null;
			data = null;
			inflater = null;
		}
	}
	
	
	/**
	 * Picking from the project popup reads the ProjectInfo stored as the tag of the row's name
	 * view.
	 */
	private AdapterView.OnItemClickListener projectSpinnerListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ProjectSelectPopup.ProjectViewHolder viewHolder = (ProjectSelectPopup.ProjectViewHolder) view.getTag();
            selectedProject = (ProjectInfo) viewHolder.tvProjectName.getTag();
            tvProject.setText(selectedProject.getProjectName());
            projectSpinnerPopup.dismiss();
        }
    };
    
    /**
     * Loads the current user's positions, limited to the selected project when the user's project
     * ids contain it, then selects the first position and queries its projects.
     */
    private class PositionLoader extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			ContentResolver resolver = getContentResolver();
			Cursor dataCursor = null;
			String where = "positionUserId='" + mUserId + "'";
			dataCursor = resolver.query(QPIPhoneProvider.USERS_URI, null, "userId='" + mUserId + "'", null, null);
			if (dataCursor != null) {
                dataCursor.moveToFirst();
                String userProjectIDs = dataCursor.getString(dataCursor.getColumnIndex("projectIds"));
                // The project check is a substring test on the user's stored project id string.
                if (selectedProject != null && !AppUtils.isEmpty(userProjectIDs) && userProjectIDs.contains(selectedProject.getProjectId())) {
                	where += " AND projectId='" + selectedProject.getProjectId() + "'";
                }
                dataCursor.close();
            }
			dataCursor = resolver.query(QPIPhoneProvider.POSITION_URI, null, where, null, null);
			return dataCursor;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			// positions is cleared and refilled on each run; rows without an id or a title are
			// skipped.
			if (positions != null) {
				positions.removeAll(positions);
			} else {
				positions = new ArrayList<PositionInfo>();
			}
			if (result != null) {
				result.moveToFirst();
				while (!result.isAfterLast()) {
					String positionId = result.getString(result.getColumnIndex("positionId"));
					String positionTitle = result.getString(result
							.getColumnIndex("positionTitle"));
					String areaId = result.getString(result.getColumnIndex("areaId"));
					String projectId = result.getString(result
							.getColumnIndex("projectId"));
					if (!AppUtils.isEmpty(positionTitle) && !AppUtils.isEmpty(positionId)) {
						PositionInfo position = new PositionInfo();
						position.setPositionId(positionId);
						position.setAreaId(areaId);
						position.setPositionTitle(positionTitle);
						position.setProjectId(projectId);
						positions.add(position);
					}
					result.moveToNext();
				}
				result.close();
			}

			positionTitles = null;
			if (positions != null && positions.size() > 0) {
				positionTitles = new String[positions.size()];
				int i = 0;
				for (PositionInfo position : positions) {
					positionTitles[i] = position.getPositionTitle();
					i++;
				}
				selectedPosition = positions.get(0);
				tvPosition.setText(selectedPosition.getPositionTitle());
				// The position row is shown only when there is more than one position to choose
				// from.
				if (positions.size() <= 1) {
					vPositionLayout.setVisibility(View.GONE);
				} else {
					vPositionLayout.setVisibility(View.VISIBLE);
				}
			}
			// Either path ends the progress dialog: directly here, or through the project listener
			// after the query.
			if (selectedPosition != null) {
				new ProjectQueryTask(QPITempRecordingActivity.this, projectLoaderListener, selectedPosition.getProjectId(), selectedPosition.getAreaId()).execute2();
			} else {
				AppUtils.dismissDialog(mProgressDialog);
			}
		}

	}
	/**
	 * Receives two project lists. The first, filtered by distance from the current coordinates,
	 * becomes allProjects; the second becomes commonProjects. Each non-empty list selects its
	 * first entry, so the second list's choice wins when both have entries; then the popup is
	 * rebuilt and the progress dialog dismissed.
	 */
	private ProjectQueryTask.ProjectQueryListener projectLoaderListener = new ProjectQueryTask.ProjectQueryListener() {
        @Override
        public void onProjectsLoaded(ArrayList<ProjectInfo> common, ArrayList<ProjectInfo> all) {
            if (common != null) {
                allProjects = new ArrayList<ProjectInfo>();
                String currentLatitude = QPIApplication.getInstance().getLatitude();
				String currentLongitude = QPIApplication.getInstance().getLongitude();
				LatLng currentPost = null;
				// Unless both coordinates are present, null is passed as the current position to
				// the nearby filter.
				if (!AppUtils.isEmpty(currentLatitude) && !AppUtils.isEmpty(currentLongitude)) {
					currentPost = new LatLng(Float.parseFloat(currentLatitude), Float.parseFloat(currentLongitude));
				}
				ArrayList<ProjectInfo> filterNearby = QPIAttendanceSelectProjectActivity.filterNearby(currentPost, common);
                
                allProjects.addAll(filterNearby);
                if (allProjects != null && allProjects.size() > 0) {
                	selectedProject = allProjects.get(0);
                    tvProject.setText(selectedProject.getProjectName());
                    // The project drop-down button appears only when the filtered list offers more
                    // than one project.
                    if (allProjects.size() > 1) {
                    	imgbtnProject.setVisibility(View.VISIBLE);
					}
                }
            }
            if (all != null && all.size() > 0) {
            	commonProjects = new ArrayList<ProjectInfo>();
            	commonProjects.addAll(all);
                selectedProject = commonProjects.get(0);
                tvProject.setText(selectedProject.getProjectName());
            }

            int projectPopupLayoutHeight = AppUtils.getScreenSize(QPITempRecordingActivity.this).height;
            projectSpinnerPopup = new ProjectSelectPopup(mContext, commonProjects, allProjects, projectSpinnerListener, projectPopupLayoutHeight);
            AppUtils.dismissDialog(mProgressDialog);
        }
    };
    
    /**
     * Opens the person picker for the current mode: quick search in rectification mode, the
     * follow-up picker in place-order mode, and otherwise the full person list, but only when no
     * standard is linked.
     */
    public void onBtnPersonClicked(View view) {
    	if (rbtnSelectMode == SELECT_CORRECTIVE) {
			Intent intent = new Intent(this, QPIPersonQuickSearchActivity.class);
	        intent.putExtra("IS_RETURN", true);// 不需要跳转页面
	        if (selectedProject != null) {
	        	intent.putExtra("QPI_PROJECT_ID_EXTRA", selectedProject.getProjectId());
		    }
			startActivityForResult(intent, REQUEST_QPI_PERSON_ACTIVITY);
		}else if (rbtnSelectMode == SELECT_PLACEORDER) {
			Intent intent = new Intent(this, FollowActivity.class);
			if (selectedProject != null) {
	        	intent.putExtra("projectId", selectedProject.getProjectId());
		    }
			intent.putExtra("IS_RETURN", true);// 不需要跳转页面
			intent.putExtra("followType", 0);
	        startActivityForResult(intent, REQUEST_QPI_FOLLOW_ACTIVITY);
		} else {
			if (AppUtils.isEmpty(mQpiCode)) {
				Intent intent = new Intent(this, QPIPersonActivity.class);
		        intent.putExtra("IS_RETURN", true);// 不需要跳转页面
		        if (selectedProject != null) {
		        	intent.putExtra("QPI_PROJECT_ID_EXTRA", selectedProject.getProjectId());
			    }
				startActivityForResult(intent, REQUEST_TORSION_PERSON_ACTIVITY);
			}
			
		}
    }
    
    /**
     * Shows the name of a looked-up checkpoint, appending it with a comma to any existing location
     * text, and records it as a scan at the current time. With no name, the route-address lookup
     * for mLocationId supplies the location, building info and scan record instead.
     */
    @Override
    public void onCheckPointLoaded(String checkPointId, String buildingInfo,
    		String checkPointName) {
    	if (!AppUtils.isEmpty(checkPointName)) {
        	String result = tvTaskLocatioin.getText().toString();
   		 	if (AppUtils.isEmpty(result)) {
   				result = checkPointName;
   			} else {
   				result += ',' + checkPointName;
   			}
   			tvTaskLocatioin.setText(result);
   			mLocationScanRecord.setCheckPointId(checkPointId);
			mLocationScanRecord.setCheckPointName(checkPointName);
			mLocationScanRecord.setScanTime(AppUtils.getCurrentTime());
        } else {
        	new RouteAddressLoader(this, false, new RouteAddressLoader.RouteAddressListener(){

				@Override
				public void onRouteAddressLoaded(PatrolRecord record) {
					if (record != null) {
						tvTaskLocatioin.setText(record.getCheckPointName());
						String result = etSampleRecord.getText().toString();
						etSampleRecord.setText(result + '\n' + record.getBuildingInfo());// 扫描地点后追加追加二维码信息
						mLocationScanRecord.setCheckPointId(record.getCheckPointId());
						mLocationScanRecord.setCheckPointName(record.getCheckPointName());
						mLocationScanRecord.setScanTime(AppUtils.getCurrentTime());
					}
				}
				
			}).execute2(new String[]{mLocationId});
        }
	}
    
    /**选择问题类型*/
	public void onProblemTypeLayoutClicked(View v) {
		// Maintenance problems pick a category and others pick a problem type; both return under
		// REQUEST_PROBLEN_TYPE and are told apart by the PROBLEM_TYPE extra.
		if (isMaintainProblem) {
			startActivityForResult(new Intent(mContext, QPIChooseMaintainCateActivity.class), REQUEST_PROBLEN_TYPE);
		}else {
			startActivityForResult(new Intent(mContext, QPIChoosedProblemTypeActivity.class), REQUEST_PROBLEN_TYPE);
		}
	}
	
	/**
	 * Message 30 in place-order mode opens the pending task detail for the stored task and closes
	 * this screen; in other modes it is ignored. Every other message dismisses the progress dialog
	 * and closes the screen.
	 */
	@Override
	public void onMessage( int what, String eventId, Object message) {
		switch (what) {
		case 30:
			if (rbtnSelectMode == SELECT_PLACEORDER) {
				Intent intent = new Intent(this, QPIPendingTaskDetailActivity.class);
	    		intent.putExtra("QPI TASK ID EXTRA NAME", tempServerTaskID);
				intent.putExtra("qpi id extra name", _id);
				intent.putExtra("COME_FROM_PROBLEM", true);
				startActivity(intent);
				AppUtils.dismissDialog(mProgressDialog);
				closeActivity();
			}
			break;
		default:
			AppUtils.dismissDialog(mProgressDialog);
			closeActivity();
			break;
		}
	}
}
