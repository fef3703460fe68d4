/*
 * Lets the user answer one inspection task as satisfied, finished or closed, or keep it as a
 * draft, and hands the outcome back to the calling screen. onCreate reads the task and mode flags
 * from the intent and builds the views. It then starts background loads for projects, positions,
 * the follow-up person, close reasons, a stored draft with its attachments and the latest detail
 * record. Their results land in shared fields such as attachments, locationIdList,
 * isHaveDetailRecord and closeReason, which location scans, check-point picks and returned media
 * also update through onActivityResult. Submit validates those fields in onClick and starts
 * RecordSubmitTask or CloseAllTask, while Save starts SaveDraftTask. SaveDraftTask, CloseAllTask
 * and a successful RecordSubmitTask end the screen through closeActivity, which skips the discard
 * prompt that finish shows.
 */
package com.talvifen.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.model.CloseReason;
import com.talvifen.model.InspectionDetail;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.OperationResult;
import com.talvifen.model.PositionInfo;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.ScanRecord;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.checkpoint.QPICheckPointRecordLocationActivity;
import com.talvifen.ui.customviews.AttachmentFileAdapter;
import com.talvifen.ui.customviews.ProjectSelectPopup;
import com.talvifen.ui.customviews.QpiStandardList;
import com.talvifen.ui.task.MaintainTaskRecordManager;
import com.talvifen.ui.task.TaskState;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.CheckPointNameTask;
import com.talvifen.util.CloseReasonTask;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.checkpoint.TaskLocationDao;
import com.talvifen.thread.ThreadPools;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.verification.data.sync.SingleTaskSyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as listener for its own helpers: CheckPointNameTask reports location names through
 * onCheckPointLoaded, CloseReasonTask reports reasons through onCloseReasonsLoaded, and the
 * activity is passed to saveAttachmentsAndSync in RecordSubmitTask, with onMessage implementing
 * MessageRunnable.MessageListener2.
 */
public class QPIRequestSatisfiedActivity extends BaseActivity implements View.OnClickListener,
		CheckPointNameTask.OnCheckPointLoadedListener, CloseReasonTask.OnCloseReasonsLoadedListener,
		MessageRunnable.MessageListener2 {
	/**
	 * Intent flag that opens the screen in close mode. QPI_TASK_SHOULD_FINISH switches it back to
	 * the normal state, and so does a task whose sync is 3 or 4, through onRequestSatisfiedClicked
	 * in onCreate.
	 */
	public static final String SHOULD_CLOSED = "SHOULD_CLOSED";
	public static final String IS_CLOSED = "isClosed";
	private static final int REQUEST_CHECK_POINT = 2324;// 地点二维码识别
	/**
	 * A result for this code ends the screen with RESULT_OK at once, through super.finish, so the
	 * discard prompt in this class's finish is skipped.
	 */
	private static final int REQUEST_QPI_DONE_PERSON_ACTIVITY = 282;
	/**任务模块附件*/
    private static final int REQUEST_QPI_ATTACHMENT = 2336;
    /**
     * Values held in taskStatus. STATUS_NORMAL makes RecordSubmitTask call autoCompleteTask;
     * STATUS_CLOSED makes Submit demand a record text and a close reason and makes the submitted
     * detail carry that reason's id.
     */
    private static final int STATUS_NORMAL = 276;
    private static final int STATUS_CLOSED = 277;//单据关闭
    private static final int STATUS_MERGED = 278;//单据合并
    private GridView gvRecordAttachment;
    private TextView tvTitle;
    private EditText etQpiSampleRecord = null;
    private InspectionDetail taskRecord = null;
    /**提交的附件路径*/
    private ArrayList<String> attachments = null;
    private AttachmentFileAdapter mAttachmentAdapter;
    /**
     * Items of the attachment grid. The add holder is kept as the last item, so real files are
     * always inserted just before it.
     */
    private ArrayList<MediaAttachment> mAttachmentsDataHolder;
    /**
     * Grid entry with pathType 289: tapping it opens QPIMediaActivity, and long-pressing it does
     * nothing.
     */
    private MediaAttachment btnAddAttachmentHolder;
    /**
     * Local paths of the draft's stored attachments, filled by AttachmentLoadTask and passed to
     * saveAttachmentsAndSync on a maintain submit.
     */
    private ArrayList<String> orignalAttchments;
    private String mUserId = null;
    private String mActionId;
    private String mUserAccount;
    /**
     * TaskDetail id of the temporary-saved record(draft)
     * */
    private String tempTaskDetailId = "";
    /**
     * One progress dialog reference shared by every task on this screen; each show call receives
     * the current one.
     */
    private ProgressDialog mProgressDialog = null;
    private ImageButton imgbtnProject;
    private String[] closeReasonNames;
    /**
     * Reasons from CloseReasonTask. CloseReasonAdapter and AlertDialogListener both index this
     * same list, so a row position always maps to the same reason.
     */
    private ArrayList<CloseReason> closeReasonList;
    private RelativeLayout closeReasonLayout;
    private TextView tvCloseReason;
    /**
     * Chosen close reason. It stays null until onCloseReasonsLoaded finds the default name or the
     * user picks a row, and Submit in close mode refuses while it is null.
     */
    private CloseReason closeReason;
	/**
	 * Set from the loaded project list, the project popup or the project activity; it decides
	 * which project id the location picker gets and which positions PositionLoadTask loads.
	 */
	private ProjectInfo selectedProject = null;
	private View projectLayout = null;
	private TextView tvProject = null;
	private View vPositionLayout = null;
	private TextView tvPosition = null;
	private View vSelectConclusionLayout = null;
	/**
	 * Persists drafts, status updates and attachment deletions, and sends maintain visit results.
	 */
	private MaintainTaskRecordManager qpiProjectTaskUtil;
	private TextView tvQpiCode = null;
	private TextView tvQpiDesc = null;

	private ArrayList<ProjectInfo> commonProjects = null;
	private ArrayList<ProjectInfo> allProjects = null;
	private ListView lvSubStandard;
	
	private long _id;
	/**
	 * Server task id, empty for a task never saved. SaveDraftTask and RecordSubmitTask replace it
	 * with the id their save returns, and it goes back to the caller as serverTaskId.
	 */
	private String serverID = null;
	private boolean isMaintain;
	
	/**
	 * Only the value 2 matters here: it keeps initViews from setting shouldAssign.
	 */
	private String relationship = null;
	private final int REQUEST_PROJECT_ACTIVITY = 2323;
	/**
	 * Built in the same order as positions, so an index chosen in the dialog picks the matching
	 * PositionInfo.
	 */
	private String[] positionTitles = null;
	private ArrayList<PositionInfo> positions = null;
	private PositionInfo selectedPosition = null;
	

	private ArrayList<String> locationIdList = new ArrayList<String>();
	/**
	 * Latest chosen location. RecordSubmitTask sends it, with locationIdList, only when it carries
	 * a scan time.
	 */
	private ScanRecord mLocationScanRecord = new ScanRecord();
	
	private TaskLocationDao checkPointUtil = null;
	/**
	 * True when the stored draft has attachments; Submit then accepts no new attachment.
	 */
	private boolean isHaveTempAttachments = false;
	private QpiStandardList subStandardLayout = null;
	/**
	 * JSON from the sub-standard list, built at Submit; stays null when no list was built.
	 */
	private String extendsColumn = null;
	private Context mContext = null;
	private String projectId = null;
	/**
	 * Set after a successful deletion so finish and closeActivity report RESULT_OK even when
	 * nothing is submitted.
	 */
	private boolean isDeleteFile = false;
	/**
	 * When true, Submit closes every matching open task through CloseAllTask instead of saving
	 * this one.
	 */
	private boolean isCloseAll = false;
	/**
	 * Changed by the intent flags, onRequestSatisfiedClicked and onBtnCloseClicked; read by the
	 * Submit checks, by finish to pick its prompt and by the submit tasks.
	 */
	private int taskStatus = STATUS_NORMAL;// 当前问题的状态
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_request_satified);
		mContext = this;
		mUserId = QPIApplication.getPreference("userId", "");
		mUserAccount = QPIApplication.getPreference("userAccount", "");
		checkPointUtil = new TaskLocationDao(this);
		qpiProjectTaskUtil = new MaintainTaskRecordManager(this);
		Intent intent = getIntent();
		// All extras are read before initViews, because it branches on taskRecord and
		// shouldFinish.
		if(intent != null){
			taskRecord = (InspectionDetail) intent.getSerializableExtra("QPI TASK RECORD EXTRA NAME");
			projectId = intent.getStringExtra("QPI_PROJECT_ID_EXTRA");
			relationship = intent.getStringExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME");
			isMaintain = intent.getBooleanExtra("IS_MAINTAIN_PROBLEM", false);
			mActionId = intent.getStringExtra("actionId");
			// Close mode is taken first and undone when QPI_TASK_SHOULD_FINISH is set, so a finish
			// request always opens in the normal state.
			if(intent.getBooleanExtra(SHOULD_CLOSED, false)){
				taskStatus = STATUS_CLOSED;
			}
			isCloseAll = intent.getBooleanExtra("IS_CLOSE_ALL", false);
			shouldFinish = intent.getBooleanExtra("QPI_TASK_SHOULD_FINISH", false);
			if(shouldFinish){
				taskStatus = STATUS_NORMAL;
			}
			// The id may carry the @06 marker: the name lookup gets it stripped, while the list
			// keeps the string as received.
			String locationId = intent.getStringExtra("QPI_LOCATION_IDS");
			if(!AppUtils.isEmpty(locationId)){
				CheckPointNameTask checkPointTask = new CheckPointNameTask(this, locationId.replace("@06", ""), this);
				checkPointTask.execute();
				locationIdList.add(locationId);
			}
			
			// Overwrites the default of 1; getStringExtra gives null when the extra is absent, so
			// only an explicit 3 hides the location row and the bottom buttons.
			taskForm = intent.getStringExtra("QPI TASK FROM EXTRA NAME");
		}
		// Must run before the files below are added, since addAttachment needs the adapter, data
		// list and add holder that initViews creates.
		initViews();
		if(intent != null){
			@SuppressWarnings("unchecked")
			ArrayList<String> files = (ArrayList<String>) intent
					.getSerializableExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME");
			// Draft files handed in by the caller; paths missing on disk are skipped, and each
			// added file makes attachments non-null.
			if (files != null) {
				for (String str : files) {
					File file = new File(str);
					if (file != null && file.exists()) {
						addAttachment(file);
					}
				}
			}
		}
		String sync = null;
		if(taskRecord != null){
			serverID = taskRecord.getServerID();
			sync = taskRecord.getSync();
			// An empty code shows a fixed resource text, and an empty description falls back to
			// whatever code text is shown, that resource text included.
			String qpiCode = taskRecord.getQpiCode();
			if(AppUtils.isEmpty(qpiCode)){
				qpiCode = getResources().getString(R.string.cannot_watch_the_qpi);
			}else{
				qpiCode = taskRecord.getQpiCode();
			}
			tvQpiCode.setText(qpiCode);
			String qpiDesc = "";
			if(AppUtils.isEmpty(taskRecord.getQpiDesc())){
				qpiDesc = qpiCode;
			}else{
				qpiDesc = taskRecord.getQpiDesc();
			}
			tvQpiDesc.setText(qpiDesc);
		}
		// Only a task with a server id can have a stored draft, so the draft and latest-record
		// lookups start here; the thread pool executor lets this load run beside the other
		// AsyncTasks, which use the default serial executor.
		if (!AppUtils.isEmpty(serverID)) {// 当任务serverID不为空
			TempRecordLoadTask recordLoadTask = new TempRecordLoadTask();
			recordLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

        // Sync values 3 and 4 always open in the normal state, even when close mode was asked for;
        // any other value keeps the state taken from the intent.
        if (!"3".equals(sync) && !"4".equals(sync)) {
			if (STATUS_NORMAL == taskStatus) {// 做合格
				onRequestSatisfiedClicked(btnDone);
				etQpiSampleRecord.setHint(R.string.task_record_hint_qualified);
			} else if (STATUS_CLOSED == taskStatus) {// 关闭
				taskStatus = STATUS_CLOSED;
				tvTitle.setText(R.string.closed_task);
				gvRecordAttachment.setVisibility(View.GONE);
				vSelectConclusionLayout.setVisibility(View.GONE);
				// Close mode swaps the attachment grid for the close-reason row and hides the
				// project and location rows.
				closeReasonLayout.setVisibility(View.VISIBLE);
				
				findViewById(R.id.ivProjectLocationDivider).setVisibility(View.GONE);
				findViewById(R.id.llProjectLocationLayout).setVisibility(View.GONE);
				
				// onCloseReasonsLoaded receives the list and preselects the default reason.
				CloseReasonTask task = new CloseReasonTask(this, this);
				task.execute2();
			}
			
        } else {
			etQpiSampleRecord.setHint(R.string.task_record_hint_qualified);
			onRequestSatisfiedClicked(btnDone);
        }
		
		if("3".equals(taskForm)){
			// 隐藏地点和底部按钮
			findViewById(R.id.ivProjectLocationDivider).setVisibility(View.GONE);
			findViewById(R.id.llProjectLocationLayout).setVisibility(View.GONE);
			findViewById(R.id.llBottomButtonLayout).setVisibility(View.GONE);
		}
	}
	
	private Button btnRight = null;		// 标题栏上右上角按钮
	private Button mBtnSave = null;			// 底部保存按钮
	private View personLayout = null;
	private TextView tvPerson = null;			// 提交人姓名文本框
	private RadioButton btnDone = null;		// 问题解决单选按钮
	/**
	 * Account a reassigned submit goes to. Empty until FollowUpLoadTask fills it;
	 * onFollowUpPersonLoaded sets it to the current user when no other follow-up person is found.
	 */
	private String followupPersonAccount = "";
	private String followupPersonName = "";
	/**
	 * Comma-separated location ids from the draft row, sent back unchanged in the submitted
	 * detail.
	 */
	private String devicePatrAddrIds = null;
	private double coverageRate = 0.0;
	private boolean isHaveDetailRecord = false;//用于标记工程师是否已存在进度反馈
	private boolean shouldAssign = false;//是否需要指派给其他工程师处理
	private String taskForm = "1";
	/**
	 * Index in locationIdList of the entry the last check-point pick wrote, or -1; clearing the
	 * pick removes that entry.
	 */
	private int lastLocationIdIndex = -1;
	/**
	 * Makes the scroll-to-bottom in the pre-draw listener run only once.
	 */
	private boolean hasMeasured = false;
	
	/**
	 * Binds views and wires listeners; relies on taskRecord, shouldFinish and relationship already
	 * being read from the intent.
	 */
	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		if(shouldFinish){
			tvTitle.setText(R.string.finish);
		}else{
			tvTitle.setText(R.string.request_satisfied);
		}
		// The image button of the title bar is hidden and the text button beside it becomes
		// Submit, handled in onClick.
		findViewById(R.id.btnRight).setVisibility(View.GONE);
		btnRight = (Button) findViewById(R.id.btnTextRight);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText(R.string.submit);
		btnRight.setOnClickListener(this);
		
		mBtnSave = (Button) findViewById(R.id.btn_NextStep);
		mBtnSave.setText(R.string.save_draft);
		mBtnSave.setOnClickListener(this);
		
		findViewById(R.id.LocationLayout).setVisibility(View.VISIBLE);
		vSelectConclusionLayout = findViewById(R.id.llSelectConclusionLayout);
		vSelectConclusionLayout.setVisibility(View.GONE);
		
		tvQpiCode = (TextView) findViewById(R.id.tvQpiCode);
		tvQpiDesc = (TextView) findViewById(R.id.tvQpiDesc);
		
		personLayout = findViewById(R.id.personLayout);
		tvPerson = (TextView) findViewById(R.id.tvPerson);
		
		// The listener fires before every frame but scrolls to the bottom only the first time,
		// once layout has given the view a height; returning true lets drawing go on.
		final ScrollView scroll = (ScrollView) findViewById(R.id.ScrollView);
		scroll.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						if (!hasMeasured) {
							scroll.scrollTo(0, scroll.getHeight());
							hasMeasured = true;
						}
						return true;
					}
				});
		
		btnDone = (RadioButton) findViewById(R.id.rbtnRequestSatisfied);
		etQpiSampleRecord = (EditText) findViewById(R.id.etRecord);
		
		// 显示所属项目名称
		projectLayout = findViewById(R.id.projectLayout);
		tvProject = (TextView) findViewById(R.id.tvProject);
		imgbtnProject = (ImageButton) findViewById(R.id.imgbtnProject);
		vPositionLayout = findViewById(R.id.positionLayout);
		tvPosition = (TextView) findViewById(R.id.tvPosition);
		// A task with no server id is new, so its project can still be chosen: the list is loaded
		// and the row stays clickable. A known task shows its own project name fixed.
		if(taskRecord!=null&&AppUtils.isEmpty(taskRecord.getServerID())){
			tvProject.setVisibility(View.VISIBLE);
			projectLayout.setClickable(true);
			FilteredProjectQueryTask task = new FilteredProjectQueryTask(this, projectLoaderListener,false,true);
			task.execute2();
		}else if(taskRecord!=null){
        	String currUser = QPIApplication.sharedPreferences.getString(
					"userAccount", null);
        	// Reassignment applies only to tasks of preType 2 opened by someone other than their
        	// original user, and not when relationship is 2; FollowUpLoadTask then finds who the
        	// submit goes to.
        	if(taskRecord.getPreType() == 2 && !currUser.equals(taskRecord.getOriUser()) && !"2".equals(relationship)){
        		shouldAssign = true;
        		//添加提交人
        		FollowUpLoadTask followUpLoadTask = new FollowUpLoadTask();
    			followUpLoadTask.execute();
        	}
        	projectLayout.setClickable(false);
			tvProject.setText(taskRecord.getProjectName());
			tvProject.setVisibility(View.VISIBLE);
			
		}

		gvRecordAttachment = (GridView) findViewById(R.id.gv_task_record_attachment);
		// The grid starts with only the add holder; addAttachment and MediaImportTask insert real
		// files before it.
		mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
		btnAddAttachmentHolder = new MediaAttachment();
		btnAddAttachmentHolder.type = 288;
		btnAddAttachmentHolder.pathType = 289;
		mAttachmentsDataHolder.add(btnAddAttachmentHolder);
		mAttachmentAdapter = new AttachmentFileAdapter(
				mAttachmentsDataHolder, this);
		gvRecordAttachment.setAdapter(mAttachmentAdapter);
		gvRecordAttachment.setOnItemClickListener(gvListener);
		gvRecordAttachment.setOnItemLongClickListener(gvLongListener);
		tvTaskLocatioin = (TextView) findViewById(R.id.tvTaskLocatioin);
		lvSubStandard = (ListView) findViewById(R.id.lv_sub_standard);
		if(taskRecord != null){
			// Built only for a known task record; without it Submit leaves extendsColumn null.
			subStandardLayout = new QpiStandardList(lvSubStandard,this,taskRecord.getServerID(),taskRecord.getId());
		}
		((RadioButton) findViewById(R.id.rbtnCorrective)).setClickable(false);
		((RadioButton) findViewById(R.id.rbtnCorrective)).setVisibility(View.GONE);
		((RadioButton) findViewById(R.id.rbtnRequestSatisfied)).setButtonDrawable(new ColorDrawable(0));
		
		findViewById(R.id.qpiIv).setVisibility(View.GONE);
		
		closeReasonLayout = (RelativeLayout)findViewById(R.id.closeReasonLayout);
		tvCloseReason =  (TextView)findViewById(R.id.tvCloseReason);
		if(isMaintain){
			System.out.println("这是一条与维修关联的核查任务");
		}
	}

	/**
	 * Built in onProjectsLoaded; onProjectLayoutClicked shows it only once projects were loaded.
	 */
	private ProjectSelectPopup projectSpinnerPopup = null;
	
	/**
	 * Each row view carries its dialog under the R.layout.view_alertdialog_item tag set in
	 * CloseReasonAdapter.getView, so the click can dismiss the right dialog; the position indexes
	 * closeReasonList directly.
	 */
	public AdapterView.OnItemClickListener AlertDialogListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			((Dialog) view.getTag(R.layout.view_alertdialog_item)).dismiss();
			closeReason = closeReasonList.get(position);
			tvCloseReason.setText(closeReason.getCloseReasonName());
		}
		
	};
	
	/**
	 * Selection order: the first loaded project, then the first common project when any exist, so
	 * a common project wins. With one project the row stops being clickable; with more the
	 * dropdown icon appears.
	 */
	private FilteredProjectQueryTask.FilteredProjectQueryListener projectLoaderListener = new FilteredProjectQueryTask.FilteredProjectQueryListener() {
		
		@Override
		public void onProjectsLoaded(ArrayList<ProjectInfo> projects, ArrayList<ProjectInfo> commonProjects) {
			if (projects != null) {
				allProjects = new ArrayList<ProjectInfo>();
				allProjects.addAll(projects);
				if (allProjects != null
						&& allProjects.size() > 0) {
					selectedProject = allProjects.get(0);
					tvProject.setText(selectedProject.getProjectName());
					if (allProjects.size() > 1) {
						imgbtnProject.setVisibility(View.VISIBLE);
					} else {
						projectLayout.setClickable(false);
					}
				}
				if(commonProjects != null && commonProjects.size() > 0){
					// Replaced only when common projects exist; otherwise the field keeps its
					// earlier value, which is null on first load.
					QPIRequestSatisfiedActivity.this.commonProjects = new ArrayList<ProjectInfo>();
					QPIRequestSatisfiedActivity.this.commonProjects.addAll(commonProjects);
					selectedProject = QPIRequestSatisfiedActivity.this.commonProjects.get(0);
					tvProject.setText(selectedProject.getProjectName());
				}
			}
			// The popup is built from the lists as they stand, then positions are loaded for the
			// selected project.
			int height = AppUtils.getScreenSize(QPIRequestSatisfiedActivity.this).height;
			projectSpinnerPopup = new ProjectSelectPopup(QPIRequestSatisfiedActivity.this.mContext, QPIRequestSatisfiedActivity.this.commonProjects, QPIRequestSatisfiedActivity.this.allProjects, projectSpinnerListener,height);
			
			PositionLoadTask p = new PositionLoadTask();
			p.execute();
		}
	};

	
	/**
	 * Shows the chooser only when projects were loaded, and sets the window alpha to 0.7 while it
	 * is up.
	 */
	public void onProjectLayoutClicked(View v) {
		if (allProjects != null && allProjects.size() > 0) {
			projectSpinnerPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			WindowManager.LayoutParams params = getWindow().getAttributes();  
			params.alpha = 0.7f;  
			getWindow().setAttributes(params);  
		}
	}
	
	/**
	 * Forces the normal state. The follow-up row is shown here only if the account is already
	 * known; onFollowUpPersonLoaded also shows it when its lookup ends.
	 */
	public void onRequestSatisfiedClicked(View v){
		taskStatus = STATUS_NORMAL;
		if(!AppUtils.isEmpty(followupPersonAccount)){
			personLayout.setVisibility(View.VISIBLE);
		}
	}

	public void onBtnCloseClicked(View v){
		taskStatus = STATUS_CLOSED;
	}

	/**
	 * Goes through the overridden finish, so unsaved text or attachments raise the save-or-discard
	 * prompt.
	 */
	public void onBtnBackClicked(View v) {
		finish();
	}
	
	public void onBtnQrCodeClicked(View v){
		Intent it = new Intent(this, CaptureActivity.class);
		startActivityForResult(it, 409);
	}
	
    /**
     * Sends the chosen project's id, or the id from the intent when none was chosen; the result
     * arrives as REQUEST_CHECK_POINT.
     */
    public void onQPILocationClicked(View v) {
        Intent i = new Intent(this, QPICheckPointRecordLocationActivity.class);
        if (selectedProject != null) {
			i.putExtra("QPI_PROJECT_ID_EXTRA", selectedProject.getProjectId());
		} else {
			i.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
		}
        startActivityForResult(i, REQUEST_CHECK_POINT);
    }


    /** Called with the activity result */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// A scan containing @06 replaces the first location entry, or becomes it, and its name
			// lookup drops the marker: scanning P17@06 stores P17@06 and looks up P17.
			case 409:{
				Bundle bundle = data.getExtras();
				String result = bundle.getString("barcoderesult");
            	if (!AppUtils.isEmpty(result)) {
    				if(result.contains("@06")){
                    	if(locationIdList.size() > 0){
		        			locationIdList.set(0, result);
		        		}else{
		        			locationIdList.add(result);
		        		}
                    	CheckPointNameTask checkPointTask = new CheckPointNameTask(QPIRequestSatisfiedActivity.this, result.replace("@06",""), QPIRequestSatisfiedActivity.this);
    					checkPointTask.execute();
    				}
				}
				break;
			}
			case REQUEST_PROJECT_ACTIVITY:{
				if (data != null) {
					ProjectInfo project = (ProjectInfo) data.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
					// The chosen project also replaces projectId, which the location picker falls
					// back on.
					if (project != null) {
						selectedProject = project;
						tvProject.setText(selectedProject.getProjectName());
						projectId = selectedProject.getProjectId();
					}
				}
				break;
			}
			case REQUEST_CHECK_POINT:{
				String qpiId = data.getStringExtra("QPI_LOCATION_IDS");
                String qpiName = data.getStringExtra("QPI_LOCATION_NAME");
                String qpiTime = data.getStringExtra("QPI_LOCATION_SCAN_TIME");
                String name_and_address = data.getStringExtra("QPI_LOCATION_DETAIL");
				
				// A returned id replaces the first location entry, stored with @06 added, so id 88
				// becomes 88@06. An empty id clears the shown location and the scan record and
				// removes the entry the last pick wrote.
				if(!AppUtils.isEmpty(qpiId)){
                	if(locationIdList.size() > 0){
	        			locationIdList.set(0, qpiId + "@06");
	        		}else{
	        			locationIdList.add(qpiId + "@06");
	        		}
                	// Records which entry this pick owns; with a single entry that is 0.
                	lastLocationIdIndex = locationIdList.size()-1;
			        tvTaskLocatioin.setText(qpiName);
			        mLocationScanRecord.setCheckPointId(qpiId);
			        mLocationScanRecord.setCheckPointName(qpiName);
			        mLocationScanRecord.setBuildingInfo(name_and_address);
			        mLocationScanRecord.setScanTime(qpiTime);
				}else{
					tvTaskLocatioin.setText("");
		        	mLocationScanRecord = new ScanRecord();
		        	if(lastLocationIdIndex != -1){
			        	locationIdList.remove(lastLocationIdIndex);
			        }
		        	lastLocationIdIndex = -1;
				}
				// The returned detail is appended on a new line in either case: record ok with
				// detail Block A gives ok, a line break, then Block A.
				String record = etQpiSampleRecord.getText().toString();
				etQpiSampleRecord.setText(record + "\n" + name_and_address);
				break;
			}
			case REQUEST_QPI_DONE_PERSON_ACTIVITY:{
				setResult(RESULT_OK);
				super.finish();
				break;
			}
			// Any other code, REQUEST_QPI_ATTACHMENT included, goes to MediaImportTask with the
			// returned intent.
			default:
				mProgressDialog = AppUtils.showProgressDialogById(this, -1, 
        				R.string.please_wait_for_a_sec, true, false, mProgressDialog);
				new MediaImportTask(requestCode, data).execute();
			}
		}
	}

	/**
	 * Tapping the add holder opens the media picker. Tapping a file previews it, by decrypting the
	 * local copy, or for pathType 277 by downloading it through its file id.
	 */
	private AdapterView.OnItemClickListener gvListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			MediaAttachment holder = mAttachmentsDataHolder
					.get(position);
			if (holder != null) {
				if (holder.pathType == 289) {// 增加附件
					Intent intent = new Intent(QPIRequestSatisfiedActivity.this,
							QPIMediaActivity.class);
					intent.putExtra("locationName", tvTaskLocatioin.getText().toString());
					startActivityForResult(intent, REQUEST_QPI_ATTACHMENT);
				} else { // 预览附件
					if (holder.pathType != 277) {
						mProgressDialog = AppUtils.showProgressDialogById(QPIRequestSatisfiedActivity.this, -1, 
			    				R.string.please_wait_for_a_sec, true, false, mProgressDialog);
						AppUtils.decryptAndOpenFile(holder.mediaFile.getPath(), QPIRequestSatisfiedActivity.this, mProgressDialog);
					} else if (holder.pathType == 277) {
				        mProgressDialog = AppUtils.showProgressDialogById(QPIRequestSatisfiedActivity.this, -1,
				        		R.string.download_in_progress, true, false, mProgressDialog);
				        // The listener only dismisses the progress dialog when the download ends.
				        DownloadListener listener = new DownloadListener() {
				            @Override
				            public void onDownloadComplete() {
				                mProgressDialog.dismiss();
				            }
				        };
				        DownloadTask downloadTask = new DownloadTask(QPIRequestSatisfiedActivity.this);
				        downloadTask.setListener(listener);	    
				        downloadTask.execute(holder.fileId);
					}
				}
			}
		}
	};
	
	/**
	 * Long-pressing a file offers Delete and Cancel; returning true consumes the press so no
	 * preview follows. The add holder shows no menu, and Delete does nothing for pathType 277
	 * entries.
	 */
	private AdapterView.OnItemLongClickListener gvLongListener = new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent,
				View view, int pos, long id) {
			final MediaAttachment holder = mAttachmentsDataHolder.get(pos);
			if(holder.pathType != 289) {
				String[] items = {AppUtils.getResString(mContext, R.string.delete),
						AppUtils.getResString(mContext, R.string.cancel)};
				new AlertDialog.Builder(mContext)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(which==0&&holder.pathType != 277){
							boolean result;
							// A file with a fileId is stored by the task manager and deleted
							// there; a new file only has its path dropped from attachments. On
							// success the file on disk is removed as well.
							if (!AppUtils.isEmpty(holder.fileId)) { // 删除本地附件
								result = qpiProjectTaskUtil.deleteAttachmentByFileId(holder.fileId);
							}else{
								attachments.remove(holder.mediaFile.getPath());
								result = true;
							}
							if (result) {
								// Makes finish and closeActivity report RESULT_OK even if the user
								// leaves without submitting.
								isDeleteFile = true;
								mAttachmentsDataHolder.remove(holder);
								AppUtils.deleteFile(holder.mediaFile.getPath());
								Toast.makeText(mContext, R.string.deletion_success,
										Toast.LENGTH_SHORT).show();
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
	 * The chosen project is read from the tag of the row's name view, and positions are loaded
	 * again for it.
	 */
	private AdapterView.OnItemClickListener projectSpinnerListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ProjectSelectPopup.ProjectViewHolder projectHolder = (ProjectSelectPopup.ProjectViewHolder) view.getTag();
			selectedProject = (ProjectInfo) projectHolder.tvProjectName.getTag();
			tvProject.setText(selectedProject.getProjectName());
			projectId = selectedProject.getProjectId();
			projectSpinnerPopup.dismiss();
			PositionLoadTask p = new PositionLoadTask();
			p.execute();
		}
	};	
	
	/**
	 * Finish mode from the intent: it changes the title and conclusion and, with an earlier detail
	 * record, lets Submit go without attachments. RecordSubmitTask sets it to true before saving.
	 */
	private boolean shouldFinish = false;
	@Override
	public void finish() {
		if (attachments == null && AppUtils.isEmpty(etQpiSampleRecord.getText().toString())) {
			if (isDeleteFile) {
				setResult(RESULT_OK);
			}
			super.finish();
		} else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Close mode and task form 3 keep no draft, so the choice is only discard or stay; OK
            // deletes the new files before leaving.
            if(STATUS_CLOSED == taskStatus||"3".equals(taskForm)){
            	builder.setMessage(R.string.data_will_not_save);
            	builder.setPositiveButton(R.string.ok,
            			new DialogInterface.OnClickListener() {
            				@Override
            				public void onClick(DialogInterface dialog,
            						int which) {
            					dialog.dismiss();
            					AppUtils.deleteFiles(attachments);
                                closeActivity();
            				}
            			});
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }else{
            	// Save clicks the bottom save button, which runs SaveDraftTask and leaves when it
            	// is done; Exit deletes the new files and leaves; Cancel stays.
            	builder.setMessage(R.string.data_save_to_draft);
	            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                    Button btSave = (Button) findViewById(R.id.btn_NextStep);
	                    btSave.performClick();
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
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
            AlertDialog dialog = builder.create();
            // Not cancelable, so the back key cannot dismiss it without a choice.
            dialog.setCancelable(false);
            dialog.show();
			
		}
	}
	
	@Override
	public void closeActivity(){
		if(isDeleteFile){
			setResult(RESULT_OK);
		}
		super.finish();
	}

	/**
	 * Media kinds 1, 2 and 3 from getMediaType give holder types 272, 273 and 274; any other kind
	 * leaves the default type. The path joins attachments, and the add holder is removed and added
	 * again so it stays last: [add] becomes [file, add].
	 */
	private void addAttachment(File mediaFile) {
		MediaAttachment holder = new MediaAttachment();
		String imgPath = mediaFile.getPath();
		int mType = AppUtils.getMediaType(imgPath);
		switch (mType) {
		case 1:
			if (imgPath.contains("self_modified_")) {

			}
			holder.type = 272;
			break;
		case 2:
			holder.type = 273;
			break;
		case 3:
			holder.type = 274;
			break;

		}
        	
		if (attachments == null) {
			attachments = new ArrayList<String>();
		}
		attachments.add(imgPath);
		holder.mediaFile = mediaFile;
		if (mAttachmentsDataHolder == null) {
			mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
		}
		mAttachmentsDataHolder.add(holder);
		mAttachmentsDataHolder.remove(btnAddAttachmentHolder);
		mAttachmentsDataHolder.add(btnAddAttachmentHolder);
		mAttachmentAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Loads the positions of the current user, narrowed to the selected project when the user's
	 * record lists that project.
	 */
	private class PositionLoadTask extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryPositions(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			onPositionsLoaded(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Cursor queryPositions(Void... params) {
			ContentResolver cr = getContentResolver();
			String where = "positionUserId='" + mUserId
					+ "'";
			// The user's projectIds text is checked with a substring match against the selected
			// project id; only on a match is the project filter added.
			Cursor userCursor = cr.query(QPIPhoneProvider.USERS_URI, null,
					"userId='" + mUserId + "'", null, null);
			if (null != userCursor) {
				userCursor.moveToFirst();
				String projectIds = userCursor.getString(userCursor
						.getColumnIndex("projectIds"));

				if (null != selectedProject
						&& !AppUtils.isEmpty(projectIds)
						&& projectIds.contains(selectedProject.getProjectId())) {
					where += " AND projectId='"
							+ selectedProject.getProjectId() + "'";
				}
				userCursor.close();
			}

			Cursor cursor = cr.query(QPIPhoneProvider.POSITION_URI, null, where,
					null, null);
			return cursor;
		}

		/**
		 * Rebuilds positions from the cursor, skipping rows with a blank id or title, and selects
		 * the first. When nothing is found, positionTitles becomes null and the earlier selection
		 * and its text stay.
		 */
		protected void onPositionsLoaded(Cursor result) {
			super.onPostExecute(result);
			if (positions != null) {
				// removeAll with the list itself empties it while keeping the same list object.
				positions.removeAll(positions);
			} else {
				positions = new ArrayList<PositionInfo>();
			}
			if (null != result) {
				result.moveToFirst();
				while (!result.isAfterLast()) {
					String id = result.getString(result
							.getColumnIndex("positionId"));
					String title = result.getString(result
							.getColumnIndex("positionTitle"));
					if (!AppUtils.isEmpty(title) && !AppUtils.isEmpty(id)) {
						PositionInfo position = new PositionInfo();
						position.setPositionId(id);
						position.setPositionTitle(title);
						positions.add(position);
					}
					result.moveToNext();
				}
				result.close();
			}
			
			positionTitles = null;
			if (positions != null && positions.size() > 0) {
				positionTitles = new String[positions.size()];
				int index = 0;
				for (PositionInfo position : positions) {
					positionTitles[index] = position.getPositionTitle();
					index++;
				}
				selectedPosition = positions.get(0);
				tvPosition.setText(selectedPosition.getPositionTitle());
				// The row is shown only when there is more than one position to choose from.
				if (positions.size() > 1) {
					vPositionLayout.setVisibility(View.VISIBLE);
				} else {
					vPositionLayout.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Lists positionTitles, whose order matches positions, so the chosen index selects the same
	 * PositionInfo. With no positions it starts a load instead, and the user must tap again.
	 */
	public void onPositionLayoutClicked(View v) {
		if (positions != null && positions.size() > 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.position_selection)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setItems(positionTitles,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									selectedPosition = positions.get(which);
									tvPosition.setText(selectedPosition
											.getPositionTitle());
								}
							})
					.setNegativeButton(R.string.cancel, null).show();
		}else{
			PositionLoadTask p = new PositionLoadTask();
			p.execute();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnRight) {
			String record = etQpiSampleRecord.getText().toString();
			// Close mode wins over finish mode, and finish mode over the plain qualified label.
			String conclusion = "";
			if(STATUS_CLOSED == taskStatus){
				conclusion = AppUtils.removeInvalidXmlChars(AppUtils.getResString(QPIRequestSatisfiedActivity.this, R.string.close));
			}else if(shouldFinish){
				conclusion = AppUtils.removeInvalidXmlChars(AppUtils.getResString(QPIRequestSatisfiedActivity.this, R.string.finish));
			}else{
				conclusion = AppUtils.removeInvalidXmlChars(AppUtils.getResString(QPIRequestSatisfiedActivity.this, R.string.pendingtask_qualified));
			}
			
			// With empty text, close mode rejects. Otherwise the hint stands in for the text,
			// unless there are neither new nor draft attachments, in which case it passes only in
			// finish mode, in the normal state, with an earlier detail record.
			if (AppUtils.isEmpty(record)) {
				//关闭问题时备注为必填项
				if(STATUS_CLOSED == taskStatus) {
					Toast.makeText(this, R.string.field_required,
		        			Toast.LENGTH_SHORT).show();
					return;
				}else 	if (attachments == null || attachments.size() < 1) {
					if(!isHaveTempAttachments){
						if(isHaveDetailRecord && STATUS_NORMAL == taskStatus && shouldFinish){//已存在附件，提交时备注为选填项
							record = etQpiSampleRecord.getHint().toString();	
						}else{
							Toast.makeText(this, R.string.attachment_can_not_null,
				        			Toast.LENGTH_SHORT).show();
							return;
						}
					
					}else{
						record = etQpiSampleRecord.getHint().toString();	
					}
				}else{
					record = etQpiSampleRecord.getHint().toString();
				}
			} else {
				// With text present, only the attachment rule applies outside close mode: draft
				// attachments or the finish-mode detail-record case excuse a missing file, and
				// anything else is rejected.
				if (STATUS_CLOSED != taskStatus) {
					if (attachments == null || attachments.size() < 1) {

						if (isHaveTempAttachments) {// 不需要添加附件
							
						} else if (isHaveDetailRecord && STATUS_NORMAL == taskStatus && shouldFinish) {
							record = etQpiSampleRecord.getHint().toString();
						} else {
							Toast.makeText(this, R.string.attachment_can_not_null, Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
			}
			
			// Close mode also needs a reason object and a non-blank reason text.
			if(STATUS_CLOSED == taskStatus){
				if(closeReason == null || AppUtils.isEmpty(tvCloseReason.getText().toString().trim())){
					Toast.makeText(this, R.string.close_reason_can_not_null,
		        			Toast.LENGTH_SHORT).show();
					return;
				}
			}
			

			record = AppUtils.removeInvalidXmlChars(record);
			String position = tvTaskLocatioin.getText().toString();
			// The shown location name is appended in brackets: record fixed with location Hall A
			// becomes fixed(Hall A).
			if(!AppUtils.isEmpty(position)){
				record = record + "("+ position +")";
			}

            if(subStandardLayout != null){
            	extendsColumn = subStandardLayout.buildExtendsColumnJson();
            }
            
			 // Hiding Submit stops a second tap while a task runs; RecordSubmitTask shows it again
			 // when it returns false, and CloseAllTask always leaves the screen.
			 v.setVisibility(View.GONE);
			 
			 // Close-all applies this record and conclusion to every matching open task of the
			 // user instead of only this one.
			 if(isCloseAll){
	        	CloseAllTask allTask = new CloseAllTask(record, conclusion);
	        	allTask.execute();
	        }else{
				RecordSubmitTask submitTask = new RecordSubmitTask(record, conclusion);
				submitTask.execute();
	        }
		} else if (v == mBtnSave) {
			// A draft needs no checks; empty text is saved as the hint.
			String record = etQpiSampleRecord.getText().toString();
			
			if (AppUtils.isEmpty(record)) {
				record = etQpiSampleRecord.getHint().toString();
			}
			record = AppUtils.removeInvalidXmlChars(record);
			SaveDraftTask saveDraftTask = new SaveDraftTask(record);
			saveDraftTask.execute();
		}
	}

	/**
	 * Shows the chosen location names; its text is appended to submitted records and passed to the
	 * media picker.
	 */
	private TextView tvTaskLocatioin = null;

	@Override
	public void onCheckPointLoaded(String pointId, String buildingId,
			String pointLocation) {
		if(pointLocation !=null){
			String addressStr = tvTaskLocatioin.getText().toString();
			if(AppUtils.isEmpty(addressStr)){
				addressStr = pointLocation;
			}else{
				addressStr += ("," + pointLocation);
			}
			tvTaskLocatioin.setText(addressStr);
			mLocationScanRecord.setCheckPointId(pointId);
			mLocationScanRecord.setCheckPointName(pointLocation);
			mLocationScanRecord.setScanTime(AppUtils.getCurrentTime());
		}
	}
	
	/**
	 * Shows the reasons in a full-screen custom dialog once loaded; before that it only starts the
	 * load, and the list appears on a later tap.
	 */
	public void onCloseReasonLayoutClicked(View v) {
		if (closeReasonList != null && closeReasonList.size() > 0) {
			RelativeLayout popWindowLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.view_alertdialog_stye1, null);
			final Dialog alertDialog = new AlertDialog.Builder(this).create();
			// Not cancelable: it closes only through Cancel or a row tap.
			alertDialog.setCancelable(false);
			alertDialog.show();
			// The content view is set after show, since an AlertDialog puts in its own layout when
			// first shown and would replace a view set earlier.
			alertDialog.getWindow().setContentView(popWindowLayout);
			alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.alertdialog_background);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			alertDialog.getWindow().setLayout(dm.widthPixels,dm.heightPixels);
			
			TextView alertDialogTitle = (TextView) popWindowLayout.findViewById(R.id.tv_alertdialog_title);
			alertDialogTitle.setText(R.string.select_close_type);
			ListView listView = (ListView) popWindowLayout.findViewById(R.id.lv_alertdialog_list);
			listView.setAdapter(new CloseReasonAdapter(alertDialog));
			listView.setOnItemClickListener(AlertDialogListener);
			
			Button btnCancel = (Button) popWindowLayout.findViewById(R.id.btn_alertdialog_cancel);
			btnCancel.setText(R.string.cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
			
			
		} else {
			CloseReasonTask task = new CloseReasonTask(this, this);
			task.execute2();
		}
	}
	
	/**
	 * Count and rows are read straight from closeReasonList. Each row view stores its holder and
	 * the owning dialog under two different tag keys.
	 */
	public class CloseReasonAdapter extends BaseAdapter{
		
		Dialog dialog;
		
		public CloseReasonAdapter(Dialog dialog) {
			super();
			this.dialog = dialog;
		}

		@Override
		public int getCount() {
			return closeReasonList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return closeReasonList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder itemHolder;
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.view_alertdialog_item, null);
				itemHolder = new ItemHolder();
				itemHolder.tvItem = (TextView) convertView.findViewById(R.id.view_alertdialog_item_text);
				// Keyed tags let one view carry both this holder and, below, the dialog.
				convertView.setTag(R.id.view_alertdialog_item_text, itemHolder);
			}else{
				itemHolder = (ItemHolder) convertView.getTag(R.id.view_alertdialog_item_text);
			}
			itemHolder.tvItem.setText(closeReasonList.get(position).getCloseReasonName());
			itemHolder.tvItem.setTextSize(18);
			// Set on every bind, recycled views included, so AlertDialogListener always finds the
			// dialog.
			convertView.setTag(R.layout.view_alertdialog_item, dialog);
			return convertView;
		}
		
		
		private class ItemHolder{
			public TextView tvItem;
		}
		
	}
	
	@Override
	public void onCloseReasonsLoaded(ArrayList<CloseReason> closeReasonList, String[] closeReasonNames) {
		this.closeReasonList = closeReasonList;
		this.closeReasonNames = closeReasonNames;
		if(closeReasonList != null &&closeReasonList.size() > 0){
			for(CloseReason closeReason : closeReasonList){
				String type = closeReason.getCloseReasonName();
				if(type.equals("普通关闭")){
					QPIRequestSatisfiedActivity.this.closeReason = closeReason;
					tvCloseReason.setText(QPIRequestSatisfiedActivity.this.closeReason.getCloseReasonName());
				}
			}
		}
	
	}
	
	@Override
	public void onMessage(int what, String message, Object obj) {
		switch (what) {
		case 30:
			if (isMaintain) {
				Intent intent = new Intent();
				intent.putExtra("qpi id extra name", _id);
				intent.putExtra("serverTaskId", serverID);
				setResult(RESULT_OK, intent);
				AppUtils.dismissDialog(mProgressDialog);
				closeActivity();
			}
			break;
		default: {
			Intent intent = new Intent();
			intent.putExtra("qpi id extra name", _id);
			intent.putExtra("serverTaskId", serverID);
			setResult(RESULT_OK, intent);
			AppUtils.dismissDialog(mProgressDialog);
			closeActivity();
			break;
		}
		}
	}

	/**
	 * Saves the current input as a draft through submitTaskReceipt, then closes the screen with
	 * the ids.
	 */
	private class SaveDraftTask extends AsyncTask<Void, Void, Cursor> {
		private String mRecord = null;
		/**
		 * Local row id sent back to the caller; set only for tasks without a server id, otherwise
		 * it stays -1.
		 */
		private long id = -1;

		public SaveDraftTask(String record) {
			super();
			mRecord = record;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return saveDraft(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			onDraftSaved(result);
		}

		protected Cursor saveDraft(Void... params) {
			TaskState task = new TaskState();
			task.setId(taskRecord.getId());
			task.setTaskId(taskRecord.getServerID());
			// Drafts use record type 0 here, while RecordSubmitTask uses the task's own type.
			task.setRecordType(0);
			task.setLastTempTaskDetailId(tempTaskDetailId);
			task.setProject(selectedProject);
			task.setPosition(selectedPosition);
			task.setLocationIdList(locationIdList);
			task.setLocationRecord(mLocationScanRecord);
			task.setAttachments(attachments);
			// The qpiId comes from the local list row for a new task, or from the task table by
			// server id for a known one; no matching row leaves it unset.
			if (AppUtils.isEmpty(taskRecord.getServerID())) {
				Cursor cursor = getContentResolver().query(QPIPhoneProvider.QPI_LIST_URI,
						new String[]{"qpiId"},
						"_id = '" + taskRecord.getId() + "' ", null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						task.setQpiId(cursor.getString(0));
					}
					cursor.close();
				}
				id = taskRecord.getId();
			} else {
				Cursor cursor = getContentResolver().query(QPIPhoneProvider.TASK_URI,
						new String[]{"qpiId"},
						"serverTaskId = '" + taskRecord.getServerID() + "' ", null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						task.setQpiId(cursor.getString(0));
					}
					cursor.close();
				}
			}

			SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
			String currUser = sharedPreferences.getString("userAccount", null);
			String currUserName = sharedPreferences.getString("userName", "");
			InspectionRecord detailRecord = new InspectionRecord();
			detailRecord.setServerTaskId(taskRecord.getServerID());
			detailRecord.setUserAccount(currUser);
			detailRecord.setCheckerAccount(currUser);
			detailRecord.setCheckerName(currUserName);
			detailRecord.setReCheckerAccount("");
			detailRecord.setReCheckerAccountName("");
			detailRecord.setReviewedUserId("");
			detailRecord.setReviewedUserName("");
			// The detail is stored with sync 3 and a conclusion of the draft label followed by the
			// qualified label in brackets.
			detailRecord.setSync(String.valueOf(3));
			detailRecord.setRecord(mRecord);
			detailRecord.setCheckType("");
			detailRecord.setDeadline("");
			detailRecord.setDevicePatrAddrIds("");
			detailRecord.setConclusion(getResources().getString(R.string.draft_record) + "("
					+ getResources().getString(R.string.pendingtask_qualified) + ")");
			detailRecord.setToPunishScore("");
			detailRecord.setPunishPerson("");
			detailRecord.setProblemTypeId("");
			detailRecord.setProblemTypeName("");
			detailRecord.setAttachments("");
			task.setQpiTaskDetailInfo(detailRecord);
			// The returned server id replaces both serverID and the record's own, so later saves
			// and submits refer to the same task.
			serverID = qpiProjectTaskUtil.submitTaskReceipt(task);
			UserActionLog.log("XMHC", "Storage", "任务 " + serverID + " 保存了一条草稿");
			taskRecord.setServerID(serverID);
			return null;
		}

		/**
		 * Returns the local id and server id with RESULT_OK and leaves without the discard prompt.
		 */
		protected void onDraftSaved(Cursor result) {
			super.onPostExecute(result);
			Toast.makeText(QPIRequestSatisfiedActivity.this,
					getResources().getString(R.string.new_draft_successfully), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.putExtra("qpi id extra name", id);
			intent.putExtra("serverTaskId", serverID);
			setResult(RESULT_OK, intent);
			closeActivity();
		}
	}

	/**
	 * Finds who a reassigned submit goes to and whether the user already took part, then shows
	 * that person.
	 */
	private class FollowUpLoadTask extends AsyncTask<Void, Void, Cursor> {
		private String followUpAccountList = null;
		private String userAccount = null;

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryFollowUpPerson(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			onFollowUpPersonLoaded(result);
		}

		/**
		 * Only the first row of this task counts; no row or an empty list leaves every follow-up
		 * field untouched.
		 */
		protected Cursor queryFollowUpPerson(Void... params) {
			ContentResolver cr = getContentResolver();
			String taskId = taskRecord.getServerID();
			Cursor cursor = cr.query(QPIPhoneProvider.TASK_URI, new String[]{"taskFollowUpAccountList"},
					"serverTaskId = '" + taskId + "'", null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					followUpAccountList = cursor.getString(cursor.getColumnIndex("taskFollowUpAccountList"));
				}
				cursor.close();
			}
			userAccount = QPIApplication.sharedPreferences.getString("userAccount", null);
			if (!AppUtils.isEmpty(followUpAccountList)) {
				String[] accounts = followUpAccountList.split(",");
				// Picks the follow-up person from the comma-separated list. With "a,b,c,d" and
				// user "c", the scan starts at index 3, matches at 2 and steps back to 1, so the
				// follow-up is "b", and user "b" gets "a". User "a" has none before it, so only
				// followupPersonName is set, to the user, and the account stays empty. A user not
				// in the list gets the last entry, "d". Membership is tested on whole entries.
				int index = accounts.length - 1;
				if (Arrays.asList(accounts).contains(userAccount)) {
					// Being in the follow-up list counts as an earlier detail record, which
					// relaxes the attachment rule in finish mode.
					isHaveDetailRecord = true;
					// 取当前用户之前的那个跟进人
					for (; index > 0; index--) {
						String account = accounts[index];
						if (userAccount.equals(account)) {
							index--;
							break;
						}
					}
					if (!userAccount.equals(accounts[index])) {
						followupPersonAccount = accounts[index];
					} else {
						followupPersonName = userAccount;
					}
				} else {
					followupPersonAccount = accounts[index];
					isHaveDetailRecord = false;
				}
				// The name is looked up among the current user's colleagues, with apostrophes
				// doubled for the query; without a match the account itself is shown.
				Cursor colleagueCursor = cr.query(QPIPhoneProvider.COLLEAGUE_URI,
						new String[]{"userName", "colleagueUserId"},
						" userAccount = '" + followupPersonAccount.replace("'", "''") + "' AND userId ='" + mUserId + "' ", null, null);
				if (colleagueCursor != null) {
					colleagueCursor.moveToFirst();
					if (!colleagueCursor.isAfterLast()) {
						followupPersonName = colleagueCursor.getString(0);
					} else {
						followupPersonName = followupPersonAccount;
					}
					colleagueCursor.close();
				} else {
					followupPersonName = followupPersonAccount;
				}
			}
			return null;
		}

		/**
		 * With no follow-up account the current user is used, so RecordSubmitTask does not
		 * reassign; a different person is shown in the person row.
		 */
		protected void onFollowUpPersonLoaded(Cursor result) {
			super.onPostExecute(result);
			if (shouldAssign) {
				if (AppUtils.isEmpty(followupPersonAccount)) {
					followupPersonAccount = userAccount;
				} else if (!userAccount.equals(followupPersonAccount)) {
					personLayout.setVisibility(View.VISIBLE);
					tvPerson.setText(followupPersonName);
				}
			}
		}
	}

	/**
	 * Turns media returned by the picker into protected files in the background, then adds grid
	 * entries on the UI thread.
	 */
	private class MediaImportTask extends AsyncTask<Void, Void, Void> {
		private int requestCode = -1;
		private Intent data = null;
		private ArrayList<File> mediaFiles = null;
		private LayoutInflater inflater = null;

		public MediaImportTask(int requestCode, Intent data) {
			super();
			this.requestCode = requestCode;
			this.data = data;
			inflater = getLayoutInflater();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(QPIRequestSatisfiedActivity.this, R.string.please_wait_for_a_sec, 
    				R.string.please_wait_for_a_sec, false, false, mProgressDialog);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return processMediaFiles(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onMediaProcessed(result);
		}

		protected Void processMediaFiles(Void... params) {
			mediaFiles = new ArrayList<File>();
			if (data != null) {
				// The fileType extra replaces the request code whenever an intent came back;
				// without the extra it is 0 and nothing is imported.
				requestCode = data.getIntExtra("fileType", 0);
			}
			switch (requestCode) {
			case 274:{
				// Each listed photo path is passed through lockMediaFile and the returned file is
				// kept.
				ArrayList<String> filesList = data.getStringArrayListExtra("PHOTOS_KEY");
				if (filesList != null && filesList.size() > 0) {
					for (String str : filesList) {
						File file = AppUtils.lockMediaFile(str);
						mediaFiles.add(file);
					}
				}
				break;
			}
			case 275:{
				File file = AppUtils.lockRecordedMedia(data);
				mediaFiles.add(file);
				break;
			}
			case 277:{
				File file = AppUtils.lockCapturedMedia(data);
				mediaFiles.add(file);
				break;
			}

			default:
				break;
			}
			
			// Paths go into attachments in the background; null files are left out.
			if (mediaFiles != null && mediaFiles.size() > 0) {
				if (attachments == null) {
					attachments = new ArrayList<String>();
				}
				for (File f : mediaFiles) {
					if (f != null) {
						attachments.add(f.getPath());
					}
				}
			}
			
			return null;
		}

		protected void onMediaProcessed(Void result) {
			super.onPostExecute(result);
			AppUtils.dismissDialog(mProgressDialog);
			if (inflater == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			if (mediaFiles != null && mediaFiles.size() > 0) {
				for (File f : mediaFiles) {
					MediaAttachment holder = new MediaAttachment();

					// Kinds 274, 275 and 277 map to holder types 272, 273 and 274, the same types
					// addAttachment gives media kinds 1, 2 and 3.
					switch (requestCode) {
					case 274:
						holder.type = 272;
						break;
					case 275:
						holder.type = 273;
						break;
					case 277:
						holder.type = 274;
						break;
					}
					
					holder.mediaFile = f;
					if (mAttachmentsDataHolder == null) {
						mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
					}
					// Each file is inserted just before the last item, the add holder: with [a,
					// add] the new file goes to index 1, giving [a, new, add].
					mAttachmentsDataHolder.add(mAttachmentsDataHolder.size() == 0 ? 0
							: mAttachmentsDataHolder.size() - 1, holder);
				}
			}
			
			mAttachmentAdapter.notifyDataSetChanged();
			// References are dropped once the files are shown.
			mediaFiles = null;
			data = null;
			inflater = null;
		}
	}

	/**
	 * Saves the submitted record as a status update of this task; for maintain tasks it first
	 * sends a visit result to the server. It returns false only when that maintain step fails.
	 */
	private class RecordSubmitTask extends AsyncTask<Void, Void, Boolean> {
		private String record = null;
		private String conclusion = null;
		/**
		 * Local row id for new tasks, -1 for known ones; returned to the caller on the non-sync
		 * path.
		 */
		long id = -1;
		private OperationResult msg = null;
		public RecordSubmitTask(String record, String conclusion) {
			super();
			this.record = record;
			this.conclusion = conclusion;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return submitRecord(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onRecordSubmitted(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(QPIRequestSatisfiedActivity.this, R.string.please_wait_for_a_sec, 
					R.string.please_wait_for_a_sec, true, false, mProgressDialog);
		}

		protected Boolean submitRecord(Void... params) {
			TaskState task = new TaskState();
			task.setId(taskRecord.getId());
			task.setTaskId(taskRecord.getServerID());
			task.setRecordType(taskRecord.getType());
			task.setLastTempTaskDetailId(tempTaskDetailId);
			task.setProject(selectedProject);
			task.setPosition(selectedPosition);
            // Location data goes with the task only when the scan record has a time, set by a
            // check-point pick or by onCheckPointLoaded; a cleared pick resets it.
            if(mLocationScanRecord != null && !AppUtils.isEmpty(mLocationScanRecord.getScanTime())){
            	task.setLocationIdList(locationIdList);
            	task.setLocationRecord(mLocationScanRecord);
            }
			task.setAttachments(attachments);
			// Same qpiId lookup as in the draft; for a known task the coverage flag from the
			// location helper is sent too.
			if (AppUtils.isEmpty(taskRecord.getServerID())) {
				Cursor cursor = getContentResolver().query(QPIPhoneProvider.QPI_LIST_URI,
						new String[]{"qpiId"},
						"_id = '"+taskRecord.getId()+"' ", null, null);
				cursor.moveToFirst();
				task.setQpiId(cursor.getString(0));
				cursor.close();
                id = taskRecord.getId();
            } else {
				Cursor cursor = getContentResolver().query(QPIPhoneProvider.TASK_URI,
						new String[]{"qpiId"},
						"serverTaskId = '"+taskRecord.getServerID()+"' ", null, null);
				cursor.moveToFirst();
				task.setQpiId(cursor.getString(0));
				cursor.close();
				task.setReachCoverageRate(checkPointUtil.isSpaceCoverageReached(taskRecord.getServerID()));
			}
			
			SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
			String currUser = sharedPreferences.getString(
					"userAccount", null);
			String currUserName = sharedPreferences.getString(
					"userName", "");
			InspectionRecord detailRecord = new InspectionRecord();
			detailRecord.setServerTaskId(taskRecord.getServerID());
			detailRecord.setUserAccount(currUser);
			detailRecord.setCheckerAccount(currUser);
			detailRecord.setCheckerName(currUserName);
			detailRecord.setReviewedUserId("");
			detailRecord.setReviewedUserName("");
			detailRecord.setRecord(record);
			detailRecord.setCheckType("");
			detailRecord.setDeadline("");
			detailRecord.setDevicePatrAddrIds(devicePatrAddrIds);
			detailRecord.setConclusion(conclusion);
			detailRecord.setToPunishScore("");
			detailRecord.setPunishPerson("");
			detailRecord.setProblemTypeId("");
			detailRecord.setProblemTypeName("");
			detailRecord.setAttachments("");
			detailRecord.setExtendsColumn(extendsColumn);
			// closeReason is set here, because onClick refuses a close-mode submit without one.
			if(STATUS_CLOSED == taskStatus){
				detailRecord.setDetailCloseType(closeReason.getCloseReasonId());
			}else{
				detailRecord.setDetailCloseType("");
			}
			task.setQpiTaskDetailInfo(detailRecord);
			
			// Forced to true, so the maintain and assignment steps below always run and
			// saveTaskStatusUpdate always sees finish set.
			shouldFinish = true;
			if (shouldFinish) {
				if (isMaintain){
					// A maintain task needs the network: without it a toast is posted to the UI
					// thread and false comes back, which shows Submit again.
					if(!AppUtils.isNetworkConnected(mContext)){
						AppUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, (mContext.getResources().getString(R.string.cannot_connect_to_the_server)),
										Toast.LENGTH_LONG).show();
							}
						});
						return false;
					}else{
						System.out.println("与维修关联的任务就先调用接口");
						// One generated value is passed to both submitVisitResult and
						// saveAttachmentsAndSync.
						String createTime = AppUtils.generateUuid();
						String maintainNum = null;
						// The maintain number is read first from this task's detail row; a number
						// in the server reply replaces it.
						if(!AppUtils.isEmpty(task.getTaskId())){
							String maintainSelection = "serverTaskId = '" + task.getTaskId() + "'";
							Cursor taskCursor =  getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI, null,
									maintainSelection, null, null);
							System.out.println("selection === "+maintainSelection);
							if(taskCursor != null && taskCursor.getCount()>0){
								taskCursor.moveToFirst();
								maintainNum = taskCursor.getString(taskCursor.getColumnIndex("taskMaintainTaskNum"));
								taskCursor.close();
							}
						}
		                
						System.out.println("销单了维修单："+taskRecord.getMaintainId()+"\n执行的动作id："+mActionId+"\n销单的记录："+record+"\n维修单号："+maintainNum);
						try{
							task.setMaintainId(taskRecord.getMaintainId());
			            	msg = qpiProjectTaskUtil.submitVisitResult(taskRecord.getMaintainId(),
			            			mActionId, record, createTime);
		            	}catch(Exception e){
		            		e.printStackTrace();
		            	}finally{
		            		// An exception leaves msg null; a null msg or a non-zero result counts
		            		// as failure, and the toast shows the server's message when there is
		            		// one. Returning from finally ends the task here.
		            		if (msg == null || msg.result != 0) {
		            			System.out.println("提交维修销单申请失败了");
		            			AppUtils.runOnUiThread(new Runnable() {
		            				@Override
		            				public void run() {
		            					Toast.makeText(mContext, (msg == null ? "维修销单出错" : msg.errMsg),
		            							Toast.LENGTH_LONG).show();
		            				}
		            			});

		            			return false;
		            		}else{
		        				System.out.println("有返回维修记录id，保存并上传附件.....");
		        				// On success the attachments are taken off the task and sent, with
		        				// the original draft paths, through saveAttachmentsAndSync, which
		        				// also gets this activity as listener.
		        				task.setAttachments((ArrayList<String>) null);
		        				qpiProjectTaskUtil.saveAttachmentsAndSync(createTime, attachments, orignalAttchments, QPIRequestSatisfiedActivity.this);
		        				if (!AppUtils.isEmpty(msg.oddNum)) {
				            		maintainNum = msg.oddNum;
			            		}
		        				if(!AppUtils.isEmpty(maintainNum)){
		        					System.out.println("维修单号："+maintainNum);
		        					InspectionRecord taskDetail = task.getQpiTaskDetailInfo();
		        					taskDetail.setMaintainNum(maintainNum);
		        					task.setQpiTaskDetailInfo(taskDetail);
		        					task.setMaintainNum(maintainNum);
		        				}
		            		}
		            	}
					}
		            
				}

				// The record is handed on only when reassignment applies and the follow-up person
				// is not the current user.
				if(shouldAssign && !currUser.equals(followupPersonAccount)){
					task.setShouldAssign(true);
					detailRecord.setReCheckerAccount(followupPersonAccount);
					detailRecord.setReCheckerAccountName(followupPersonName);
				}else{
					detailRecord.setReCheckerAccount("");
					detailRecord.setReCheckerAccountName("");
				}
				task.setShouldFinish(shouldFinish);
				// The returned server id is used by the steps below and sent back to the caller.
				serverID = qpiProjectTaskUtil.saveTaskStatusUpdate(task, taskStatus);
				UserActionLog.log("XMHC", "Storage", "任务 "+serverID+" 进行了合格");
			} else {
				detailRecord.setReCheckerAccount("");
				detailRecord.setReCheckerAccountName("");
				serverID = qpiProjectTaskUtil.saveTaskStatusUpdate(task, taskStatus);
			}
			
			// Only the normal state lets the location helper complete the task.
			if (taskStatus == STATUS_NORMAL) {
				checkPointUtil.autoCompleteTask(serverID);
			}
			taskRecord.setServerID(serverID);
            if (selectedProject != null) {
            	qpiProjectTaskUtil.updateProjectHistoryTime(selectedProject.getProjectId());
			}
			return true;
		}

		/**
		 * Refreshes task lists, then toasts the count of addresses getRemainingAddresses returns
		 * for this task.
		 */
		protected void onRecordSubmitted(Boolean result) {
			AppUtils.sendRefreshTaskBroadcast(QPIRequestSatisfiedActivity.this);
			AppUtils.dismissDialog(mProgressDialog);
			List<String> addresses = checkPointUtil.getRemainingAddresses(serverID, true);
			if (addresses != null && addresses.size() > 0) {
				Toast.makeText(
						mContext,
						AppUtils.getResString(mContext,
								R.string.task_todo_point_count)
								+ addresses.size(), Toast.LENGTH_SHORT).show();
			}
			if (result) {
				// Closes without syncing when the task is neither maintain nor form 3 and one of
				// these holds: no reassignment, reassignment to the user, or no Wi-Fi while
				// uploadTask3GPermission is off or no network exists. A task reassigned to someone
				// else, without Wi-Fi, with that preference on and a network up, goes to the sync
				// branch.
				if (!isMaintain && !"3".equals(taskForm)
						&& (!shouldAssign || mUserAccount.equals(followupPersonAccount)
						|| !AppUtils.isWifiConnected(mContext)
						&& (!QPIApplication.getBoolean("uploadTask3GPermission", false)
						|| !AppUtils.isNetworkConnected(mContext)))) {
					Intent intent = new Intent();
					intent.putExtra("qpi id extra name", id);
					intent.putExtra("serverTaskId", serverID);
					setResult(RESULT_OK, intent);
					closeActivity();
				}else{
					// 立即上传该任务
					final SingleTaskSyncTask syncTask = new SingleTaskSyncTask(mContext,null);
                	// The single-task sync runs on the HTTP pool, so the screen closes without
                	// waiting; this path returns RESULT_OK without the ids.
                	ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {
						@Override
						public void run() {
							syncTask.syncSingleTask(serverID);
						}
                	});
					setResult(RESULT_OK);
					closeActivity();
				}
				
			} else {
				// The submit was refused and the screen stays: Submit, hidden by the tap, shows again.
				btnRight.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Closes every open task of the current user with the same record, conclusion and close
	 * reason.
	 */
	private class CloseAllTask extends AsyncTask<Void,Void,Boolean>{

		private String record = null;
		private String conclusion = null;
		
		public CloseAllTask(String record,String conclusion){
			this.record = record;
			this.conclusion = conclusion;
		}
		@Override
		protected void onPreExecute() {
			 super.onPreExecute();
			 mProgressDialog = AppUtils.showProgressDialogById(QPIRequestSatisfiedActivity.this, R.string.please_wait_for_a_sec, 
						R.string.please_wait_for_a_sec, true, false, mProgressDialog);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			 		
			String currUser = QPIApplication.getPreference("userAccount", null);
			String currUserName = QPIApplication.getPreference("userName", "");
			InspectionRecord detailRecord = new InspectionRecord();
			detailRecord.setUserAccount(currUser);
			detailRecord.setCheckerAccount(currUser);
			detailRecord.setCheckerName(currUserName);
			detailRecord.setReviewedUserId("");
			detailRecord.setReviewedUserName("");
			detailRecord.setRecord(record);
			detailRecord.setCheckType("");
			detailRecord.setDeadline("");
			detailRecord.setConclusion(conclusion);
			detailRecord.setToPunishScore("");
			detailRecord.setPunishPerson("");
			detailRecord.setProblemTypeId("");
			detailRecord.setProblemTypeName("");
			detailRecord.setAttachments("");
			detailRecord.setExtendsColumn("");
			detailRecord.setDetailCloseType(closeReason.getCloseReasonId());
			
			// Apostrophes are doubled for the SQL literal; a null account becomes the text null
			// through String.valueOf.
			String sqlUser = String.valueOf(currUser).replace("'", "''");
			// Matches tasks in status 4 that the user holds or originally owned, with a close
			// status other than 1 or 2 or none, and a timeout status other than 1 or 2.
			String selection = "status='4' AND ( userAccount = '" + sqlUser + "' OR originaluserAccount = '" + sqlUser
					+ "' )  AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL ) AND taskTimeOutStatus NOT IN ( '2','1' )";
			
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.TASK_INFO_URI,
					new String[]{"_id","serverTaskId"},
					selection, null, null);
			if(cursor != null ){
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					long id = Long.valueOf(cursor.getString(0));
					String serverTaskId =  cursor.getString(1);
					TaskState task = new TaskState();
					task.setId(id);
					task.setTaskId(serverTaskId);
					task.setRecordType(1);
					// One detail object is reused for all rows; its server task id is reset for
					// each row before the save.
					detailRecord.setServerTaskId(serverTaskId);
					task.setQpiTaskDetailInfo(detailRecord);
					qpiProjectTaskUtil.saveTaskStatusUpdate(task, STATUS_CLOSED);
					cursor.moveToNext();
				}
			}
		
			// The result is not read; onPostExecute always closes with RESULT_OK.
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			AppUtils.sendRefreshTaskBroadcast(QPIRequestSatisfiedActivity.this);
			AppUtils.dismissDialog(mProgressDialog);
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			closeActivity();
		}

	}
	
	
	/**
	 * Loads this task's stored draft detail, rows with sync 2, and fills the screen from it; with
	 * no draft it falls back to LatestDetailLoadTask.
	 */
	private class TempRecordLoadTask extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryTempRecord(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			onTempRecordLoaded(result);
		}

		protected Cursor queryTempRecord(Void... params) {

			Cursor cursor = null;
			if (!AppUtils.isEmpty(taskRecord.getServerID())) {
				ContentResolver cr = getContentResolver();
				long id = taskRecord.getId();
				coverageRate = checkPointUtil.getCoverageRateById(id);
				
				String selection = "serverTaskId = '" + taskRecord.getServerID() + "' AND sync = '2'";
				// Rows come in ascending submitTime order, and only the first is used.
				cursor = cr.query(QPIPhoneProvider.TASK_DETAIL_URI,
						new String[] {
								"record",
								"attachments",
								"serverTaskDetailId",
								"fileId",
								"devicePatrAddrIds"},
						selection, null, "submitTime");
			} 

			return cursor;
		}

		protected void onTempRecordLoaded(Cursor result) {
			super.onPostExecute(result);
			if (null != result) {

				result.moveToFirst();
				if (!result.isAfterLast()) {
					etQpiSampleRecord
							.setText(result
									.getString(result
											.getColumnIndex("record")));
					// This id is sent as lastTempTaskDetailId by both the draft save and the
					// submit.
					tempTaskDetailId = result
							.getString(result
									.getColumnIndex("serverTaskDetailId"));
					devicePatrAddrIds = result
							.getString(result
									.getColumnIndex("devicePatrAddrIds"));
					// Each comma-separated id is looked up by name without @06 and kept in
					// locationIdList as stored; the names join in the location text through
					// onCheckPointLoaded.
					if(!AppUtils.isEmpty(devicePatrAddrIds)){
						String[] addrIds = devicePatrAddrIds.split(",");
						for(String addrId : addrIds){
							CheckPointNameTask checkPointTask = new CheckPointNameTask(QPIRequestSatisfiedActivity.this, addrId.replace("@06", ""), QPIRequestSatisfiedActivity.this);
							checkPointTask.execute();
							locationIdList.add(addrId);
						}
					}
					String attType = result
							.getString(result
									.getColumnIndex("attachments"));
					// Attachments flag 1 marks a draft with files: Submit then needs no new
					// attachment, and the files are loaded into the grid.
					if("1".equals(attType)){
						isHaveTempAttachments = true;
						AttachmentLoadTask task = new AttachmentLoadTask(tempTaskDetailId);
						task.execute();
					}
					// Returning here skips the latest-detail lookup, which runs only when no draft
					// row exists.
					result.close();
					return;
				}
				result.close();
			} 
			LatestDetailLoadTask task = new LatestDetailLoadTask();
			task.execute();
		}
	}
	
	/**
	 * Reads the newest non-draft detail of the task to set isHaveDetailRecord; no rows leave it
	 * unchanged.
	 */
	private class LatestDetailLoadTask extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryLatestDetail(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			onLatestDetailLoaded(result);
		}

		protected Cursor queryLatestDetail(Void... params) {
			Cursor cursor = null;
			String taskID = taskRecord.getServerID();
			if (!AppUtils.isEmpty(taskID)) {
				// Unlike the other queries here, the task id goes in as a bound argument.
				String selection = "serverTaskId=? AND sync !=?";
				String[] selectionArgs = new String[] { taskID,"2" };
				String[] projection = new String[] {
						"record",
						"submitTime",
						"serverTaskDetailId",
						"serverTaskId",
						"checkerAccount"};
				cursor = getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI, projection,
						selection, selectionArgs, "submitTime DESC");
			}
			return cursor;
		}

		protected void onLatestDetailLoaded(Cursor result) {
			super.onPostExecute(result);
			if (null != result) {
				result.moveToFirst();
				if (!result.isAfterLast()) {
					String checkerAccount = result.getString(result.getColumnIndex("checkerAccount"));
					
					if(taskRecord != null){
						// For preType 2 a detail counts only when the user is the original owner
						// and the newest detail came from someone else; any other preType counts
						// every detail.
						if(taskRecord.getPreType() == 2){
							String currUser = QPIApplication.sharedPreferences.getString(
									"userAccount", "");
							if(currUser.equals(taskRecord.getOriUser()) && !currUser.equals(checkerAccount)){
								isHaveDetailRecord = true;
							}else{
								isHaveDetailRecord = false;
							}
						}else{
							isHaveDetailRecord =true;
						}
					}else{
						isHaveDetailRecord = true;
					}
				}
				result.close();
			}
		}
	}
	
	/**
	 * Loads the draft's attachment rows by detail id, keeps their local paths and renders them
	 * into the grid.
	 */
	private class AttachmentLoadTask extends AsyncTask<Void, Void, Cursor> {
		private String mId = null;

		public AttachmentLoadTask(String id) {
			super();
			mId = id;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryAttachments(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			onAttachmentsLoaded(result);
		}

		protected Cursor queryAttachments(Void... params) {
                String where = " serverTaskDetailId = '" + mId
                        + "' ";
                return getContentResolver().query(
                        QPIPhoneProvider.TASK_ATTACHMENTS_URI, AppConstants.ATTACH_PROJECTION, where,
                        null, null);
		}

		protected void onAttachmentsLoaded(Cursor result) {
			// A null, closed or empty result leaves the grid as it is and orignalAttchments null.
			if (result == null || result.isClosed() || result.getCount() == 0)
				return;

			orignalAttchments = new ArrayList<String>();
			result.moveToFirst();
			while (!result.isAfterLast()) {
				String localPath = result.getString(result
						.getColumnIndex("localPath"));
				orignalAttchments.add(localPath);
				result.moveToNext();
			}
			// renderAttachButtons gets the cursor after the loop has moved past the last row; it
			// is closed only after that call returns.
			AppUtils.renderAttachButtons(result, 7, 4, mAttachmentAdapter,
						gvListener, mAttachmentsDataHolder, btnAddAttachmentHolder);
			result.close();
		}
	}
}
