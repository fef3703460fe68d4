/*
 * Lets a user record a corrective action for an inspection item: a free-text record, a problem
 * type or maintenance category, a deadline, an optional penalty, a follow-up person, checkpoint
 * locations and media attachments. onCreate reads the intent extras and then calls initViews.
 * Background tasks then read stored task, detail and attachment rows from the content provider to
 * prefill the form. The submit button is validated in onClick, and SubmitDetailTask sends the
 * record down one of four paths chosen by newMaintainOrder, toOrder and visitResult. The
 * save-draft button stores a draft through SaveDraftTask. The media tasks, the grid listeners and
 * both submit tasks share the attachments path list and the mAttachmentsDataHolder grid list, and
 * the grid list keeps its add-button placeholder last.
 */
package com.talvifen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.model.Cate;
import com.talvifen.model.InspectionDetail;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.OperationResult;
import com.talvifen.model.PositionInfo;
import com.talvifen.model.ProblemItem;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.ScanRecord;
import com.talvifen.model.UserInfo;
import com.talvifen.model.UserInfo2;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.checkpoint.QPICheckPointRecordLocationActivity;
import com.talvifen.ui.customviews.AttachmentFileAdapter;
import com.talvifen.ui.customviews.ProjectSelectPopup;
import com.talvifen.ui.customviews.PunishmentValue;
import com.talvifen.ui.customviews.QpiStandardList;
import com.talvifen.ui.task.MaintainTaskRecordManager;
import com.talvifen.ui.task.TaskState;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.CheckPointNameTask;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.ProblemTypeTask;
import com.talvifen.util.checkpoint.TaskLocationDao;
import com.talvifen.verification.data.sync.SingleTaskSyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The implemented interfaces let the helper tasks call back into this activity: CheckPointNameTask
 * reports location names to onCheckPointLoaded, ProblemTypeTask reports to onProblemTypesLoaded,
 * and MessageRunnable delivers onMessage.
 */
public class QPICorrectiveActivity extends BaseActivity implements
        OnClickListener, CheckPointNameTask.OnCheckPointLoadedListener,
        ProblemTypeTask.ProblemTypeListener,
        MessageRunnable.MessageListener2 {

    private static final int POLL_INTERVAL = 300;
    /**
     * onActivityResult compares the request codes below against the returned requestCode. A code
     * that matches none of them goes to MediaResultTask.
     */
    private static final int REQUEST_NEW_ORDER_ACTIVITY = 282;
    private static final int REQUEST_CHECK_POINT = 0x914;
    private static final int REQUEST_REVIEW_ACTIVITY = 0x915;
    private static final int REQUEST_PROBLEN_TYPE = 0x916;
    private static final int REQUEST_QPI_PERSON_ACTIVITY = 281;
    /**
     * No branch of onActivityResult tests this code, so results from the media picker started by
     * gvListener reach the final else branch and are handled by MediaResultTask.
     */
    private static final int REQUEST_QPI_ATTACHMENT = 2336;

    private EditText etQpiSampleRecord = null;
    private EditText etDeadline = null;
    private TextView tvQpiCode = null;
    private TextView tvQpiDesc = null;
    private View vPositionLayout = null;
    private TextView tvPosition = null;
    private AttachmentFileAdapter mAttachmentAdapter = null;
    /**
     * Backing list of the attachment grid. btnAddAttachmentHolder is kept as its last element, so
     * new media is inserted before it or appended after removing and re-adding it.
     */
    private ArrayList<MediaAttachment> mAttachmentsDataHolder = null;
    /**
     * Local paths of attachments added in this session. It stays null until the first add, and
     * finish() uses that null to decide whether the user entered anything.
     */
    private ArrayList<String> attachments = null;
    /**
     * Local paths read from the stored attachment rows of a loaded draft. Every successful order
     * or visit submission passes them to saveAttachmentsAndSync together with the new paths.
     */
    private ArrayList<String> orignalAttchments = null;
    /**
     * Task this screen acts on, taken from the intent. Submission and draft saving both write the
     * returned server ID back into it. A penalty submission replaces it with a copy that holds
     * only id, server ID, type, interval and the penalty as score.
     */
    private InspectionDetail taskRecord = null;
    private boolean shouldAssign;
    /**
     * serverTaskDetailId of the draft row loaded by TaskRecordLoadTask. Submit and draft-save pass
     * it on so the stored detail can be tied to that row.
     */
    private String tempTaskDetailId = null;
    private ProgressDialog mProgressDialog = null;
    private Button mBtnRight;
    private Button mBtnSave;
    private ProjectInfo selectedProject = null;
    private View projectLayout = null;
    private TextView tvProject = null;
    private ImageButton imgbtnProject = null;
    private ArrayList<ProjectInfo> commonProjects = null;
    private ArrayList<ProjectInfo> allProjects = null;
    private final int REQUEST_PROJECT_ACTIVITY = 2323;
    private ProjectSelectPopup projectSpinnerPopup = null;
    /**
     * Titles in the same order as positions, rebuilt by onPositionsLoaded and shown as the choices
     * in onPositionLayoutClicked.
     */
    private String[] positionTitles = null;
    private ArrayList<PositionInfo> positions = null;
    private PositionInfo selectedPosition = null;
    private String mUserId = null;
    private LinearLayout llCorrectiveLayout;
    // 整改方式

    private TextView tvProblemType = null;
    private View problemTypeLayout = null;
    private ArrayList<ProblemItem> problemTypeList = null;
    private String[] problemTypeNames = null;
    private ProblemItem problemType = null;

    /**
     * Follow-up person. It starts non-null and is replaced by the person picker result, by the
     * reChecker or checker stored in a loaded row, or by the current user when the person label is
     * still empty.
     */
    private UserInfo qpiPerson = new UserInfo();
    private PunishmentValue etPunishmentValue = null;
    private EditText etPersonToPunish = null;
    /**
     * Upper bound for the penalty value, parsed from taskRecord.getScore(). It is 0 when there is
     * no task or the score is not a number, so any positive penalty is then rejected.
     */
    private double score = 0;
    private String fileId = null;

    private View deadlineLayout;
    /**
     * Starts true. initViews clears it for server tasks whose qpiTaskType is not 1, which disables
     * the deadline picker and the problem-type requirement. onCreate only reads it after initViews
     * has run.
     */
    private boolean shouldSelectProblemType = true;
    private CheckBox ck_DefaultRect;

    private String fromType = null;
    private View llDefaultRect;

    private String projectId = null;

    /**
     * Comma-separated location IDs. It is filled from the devicePatrAddrIds column of a loaded
     * draft row, and at submit it is normalised to a leading and trailing comma and merged with
     * locationIdList.
     */
    private String devicePatrAddrIds = null;

    private ArrayList<String> locationIdList = new ArrayList<String>();
    /**
     * Last location picked or loaded. submitDetail attaches it, together with locationIdList, only
     * when its scan time is set.
     */
    private ScanRecord mLocationScanRecord = new ScanRecord();
    private TextView tvTaskLocatioin;

    /**
     * Set when a loaded draft row reports stored attachments. It lets validation pass even if
     * attachments is still empty.
     */
    private boolean isHaveTempAttachments = false;

    private RelativeLayout personLayout;
    private TextView tvAssignPerson;

    /**
     * From the IS_MAINTAIN_PROBLEM extra. When set, the person row is hidden, the radio button is
     * relabelled, and submitDetail takes the submitVisitResult branch unless newMaintainOrder is
     * set.
     */
    private boolean visitResult;

    // 复查
    private Button btnReview;
    private RelativeLayout rlToBeReviewedLayout;
    private TextView tvToBeReviewed;
    /**
     * Replaced by the review picker result. The two strings below are rebuilt from it as names
     * joined by ";" and IDs each prefixed by ",".
     */
    private ArrayList<UserInfo> tobeReviewedPerson;
    private String tobeReviewedPersonIds = "";
    private String tobeReviewedPersonNames = "";
    private String mCheckpointId = null;
    /**
     * qpiId read from the task table by queryTaskRecord and passed to the review screen.
     */
    private String mQpiId = null;

    private String mUserAccount;
    private String mActionId;
    // 下单页面
    private String mOrderCateId;
    private EditText mEtDetailAddress;
    private TextView tvPersonLable;
    private RelativeLayout mRlDetailAddress;
    /**
     * Placeholder grid item whose pathType 289 makes gvListener open the media screen and keeps
     * gvLongListener from offering a delete.
     */
    private MediaAttachment btnAddAttachmentHolder;

    private TaskLocationDao checkPointUtil = null;
    /**
     * Index in locationIdList written by the checkpoint picker, or -1. A cleared pick removes the
     * entry at this index.
     */
    private int lastLocationIdIndex = -1;

    // 行业模板
    private QpiStandardList subStandardLayout = null;
    private String extendsColumn = null;

    /**
     * Selects order mode over corrective mode. The yes/no radio handlers and the cate/problem-type
     * results set it, and it picks the validation rules and the submit branch.
     */
    private boolean newMaintainOrder;
    /**
     * From the QPI_TASK_TO_ORDER extra. It forces order mode in initViews and, together with
     * newMaintainOrder, selects the branch that submits the receipt under the current user.
     */
    private boolean toOrder;

    private Context mContext;
    private String mFollowId;
    private String mFollowName;
    private String mFollowType;
    private String mFollowPersonAccount;
    /**
     * Default order assignee, built once by fillOrderUser and reused on later mode switches.
     */
    private UserInfo2 orderUser;

    private boolean isDeleteFile = false;//是否删除附件 ，如果删除附件，返回的时候需要告诉客户端
    /**
     * Written by queryTaskRecord when detail rows with sync other than '2' exist. It chooses how
     * onTaskRecordLoaded reads the cursor and relaxes the attachment requirement in onClick.
     */
    private boolean isHaveDetailRecord = false;
    /**
     * Server task ID returned by the last submission. onSubmitResult and onMessage use it for the
     * sync, the remaining-points query and the returned intent.
     */
    private String serverId = "";

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_corrective);
        mContext = this;
        // The user ID and account come from preferences and feed position filtering and the
        // default follow-up person.
        mUserId = QPIApplication.getPreference("userId", "");
        mUserAccount = QPIApplication.getPreference("userAccount", "");
        checkPointUtil = new TaskLocationDao(mContext);
        qpiProjectTaskUtil = new MaintainTaskRecordManager(mContext);
        Intent extraIntent = getIntent();
        if (extraIntent != null) {
            // The task is read before initViews because initViews decides the layout from its
            // server ID and task type.
            taskRecord = (InspectionDetail) extraIntent
                    .getSerializableExtra("QPI TASK RECORD EXTRA NAME");
            projectId = extraIntent.getStringExtra("QPI_PROJECT_ID_EXTRA");

            // This local holds the intent value, not the field. The ID reaches submission only
            // through locationIdList.
            String devicePatrAddrIds = extraIntent
                    .getStringExtra("QPI_LOCATION_IDS");
            fromType = extraIntent.getStringExtra("fromType");
            visitResult = extraIntent.getBooleanExtra("IS_MAINTAIN_PROBLEM", false);
            mActionId = extraIntent.getStringExtra("actionId");

            // The "@06" suffix is stripped only for the name lookup. The full ID goes into
            // locationIdList so that submission keeps the suffix.
            if (!AppUtils.isEmpty(devicePatrAddrIds)) {
                CheckPointNameTask checkPointNameLoader = new CheckPointNameTask(
                        this, devicePatrAddrIds.replace("@06", ""), this);
                checkPointNameLoader.execute();
                locationIdList.add(devicePatrAddrIds);
            }
            // A score string of "5" gives a maximum penalty of 5.0. A missing or non-numeric score
            // falls back to 0.
            if (null != taskRecord) {
                try {
                    score = Double.parseDouble(taskRecord.getScore());
                } catch (Exception e) {
                    score = 0;
                }
            } else {
                score = 0;
            }
            tobeReviewedPerson = (ArrayList<UserInfo>) extraIntent.getSerializableExtra(
                    "QPI_TOBE_REVIEED_PERSON");
            shouldAssign = extraIntent.getBooleanExtra(
                    "QPI_TASK_SHOULD_ASSIGN", false);
            toOrder = extraIntent.getBooleanExtra(
                    "QPI_TASK_TO_ORDER", false);
            // getStringExtra returns null when the extra is absent, so the "3" checks below are
            // safe, and the field default of "1" only survives when there is no intent.
            taskForm = extraIntent.getStringExtra("QPI TASK FROM EXTRA NAME");
        }

        // initViews must run after the extras are read, since it reads taskRecord, score,
        // fromType, visitResult and toOrder.
        initViews();
        // Temporary attachments passed in by the caller are added only when the file still exists
        // on disk.
        if (extraIntent != null) {
            ArrayList<String> filePaths = (ArrayList<String>) extraIntent
                    .getSerializableExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME");
            if (filePaths != null) {
                for (String attachmentPath : filePaths) {
                    File attachment = new File(attachmentPath);
                    if (null != attachment && attachment.exists()) {
                        addAttachment(attachment);
                    }
                }
            }
        }

        String qpiCode = "";
        String qpiDesc = "";
        // An empty QPI code shows the placeholder string, and an empty description falls back to
        // whatever the code label shows.
        if (null != taskRecord) {
            if (AppUtils.isEmpty(taskRecord.getQpiCode())) {
                qpiCode = getResources().getString(R.string.cannot_watch_the_qpi);
            } else {
                qpiCode = taskRecord.getQpiCode();
            }
            tvQpiCode.setText(qpiCode);

            if (!AppUtils.isEmpty(taskRecord.getQpiDesc())) {
                qpiDesc = taskRecord.getQpiDesc();
            } else {
                qpiDesc = qpiCode;
            }
            tvQpiDesc.setText(qpiDesc);
        }

        // Runs on the thread-pool executor so that loading the stored record is not queued behind
        // the other AsyncTasks started with plain execute().
        TaskRecordLoadTask recordLoadTask = new TaskRecordLoadTask();
        recordLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Problem types are fetched only when initViews left selection enabled. The list is kept
        // for AlertDialogListener.
        if (shouldSelectProblemType) {
            // 加载问题类型
            ProblemTypeTask problemTypeTask = new ProblemTypeTask(this, this);
            problemTypeTask.execute2();
        }
        // Task origin "3" hides the project and location block. finish() also treats this origin
        // as discard-only.
        if ("3".equals(taskForm)) {
            findViewById(R.id.ivProjectLocationDivider).setVisibility(View.GONE);
            findViewById(R.id.llProjectLocationLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Wires all widgets and applies the visibility rules that follow from the task kind, fromType,
     * visitResult and toOrder. Project loading and the location-name lookups it starts finish
     * later through callbacks.
     */
    private void initViews() {
        findViewById(R.id.btnRight).setVisibility(View.GONE);
        mBtnRight = ((Button) findViewById(R.id.btnTextRight));
        mBtnRight.setVisibility(View.VISIBLE);
        mBtnRight.setText(R.string.submit);
        mBtnRight.setOnClickListener(this);
        mBtnSave = (Button) findViewById(R.id.btn_NextStep);
        mBtnSave.setText(R.string.save_draft);
        mBtnSave.setOnClickListener(this);

        /********定位地点**********/
        findViewById(R.id.LocationLayout).setVisibility(View.VISIBLE);
        TextView tvTitle = ((TextView) findViewById(R.id.tvTitle));
        tvTitle.setText(R.string.corrective);

        final ScrollView mScrollView = (ScrollView) findViewById(R.id.ScrollView);
        ViewTreeObserver vto = mScrollView.getViewTreeObserver();
        // Scrolls the form to the bottom on the first pre-draw, when the height is known.
        // hasMeasured stops this from happening again on every frame, which would fight the user's
        // scrolling.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                if (!hasMeasured) {
                    mScrollView.scrollTo(0, mScrollView.getHeight());
                    hasMeasured = true;
                }
                return true;
            }
        });

        findViewById(R.id.llSelectConclusionLayout).setVisibility(View.GONE);

        tvQpiCode = (TextView) findViewById(R.id.tvQpiCode);
        tvQpiDesc = (TextView) findViewById(R.id.tvQpiDesc);

        llCorrectiveLayout = (LinearLayout) findViewById(R.id.ll_correctiveLayout);
        llCorrectiveLayout.setVisibility(View.VISIBLE);
        etQpiSampleRecord = (EditText) findViewById(R.id.etRecord);
        etQpiSampleRecord.setHint(R.string.task_record_hint_rectification);


        tvProblemType = (TextView) findViewById(R.id.tvProblemType);
        problemTypeLayout = findViewById(R.id.problemTypeLayout);

        deadlineLayout = findViewById(R.id.deadlineLayout);

        projectLayout = findViewById(R.id.projectLayout);
        tvProject = (TextView) findViewById(R.id.tvProject);// 显示项目名称
        imgbtnProject = (ImageButton) findViewById(R.id.imgbtnProject);// 三点
        vPositionLayout = findViewById(R.id.positionLayout);
        tvPosition = (TextView) findViewById(R.id.tvPosition);


        // For a task that already has a server ID, the project is fixed to the task's project.
        // Non-type-1 tasks also lose the problem type, deadline, penalty divider and corrective
        // block. New tasks instead load the selectable projects through projectLoaderListener.
        if (taskRecord != null
                && !AppUtils.isEmpty(taskRecord.getServerID())) {
            // 如果是已生成的任务
            if (1 != taskRecord.getQpiTaskType()) {
                problemTypeLayout.setVisibility(View.GONE);
                deadlineLayout.setVisibility(View.GONE);
                findViewById(R.id.llPunishmentDividerLine).setVisibility(View.GONE);
                shouldSelectProblemType = false;
                llCorrectiveLayout.setVisibility(View.GONE);
            } else
                problemTypeLayout.setVisibility(View.VISIBLE);

            projectLayout.setClickable(false);
            tvProject.setText(taskRecord.getProjectName());
            tvProject.setVisibility(View.VISIBLE);
        } else {
            problemTypeLayout.setVisibility(View.VISIBLE);
            vPositionLayout.setVisibility(View.VISIBLE);
            FilteredProjectQueryTask filteredProjectQueryTask = new FilteredProjectQueryTask(
                    this, projectLoaderListener, false, true);
            filteredProjectQueryTask.execute2();
        }

        etPunishmentValue = (PunishmentValue) findViewById(R.id.etPunishmentValue);
        // The penalty widget is bounded by the same score that onClick validates against.
        etPunishmentValue.setMaxScore(String.valueOf(score));
        etPersonToPunish = (EditText) findViewById(R.id.etPersonToPunish);

        etDeadline = (EditText) findViewById(R.id.etDeadline);
        // The deadline is not editable by typing. The value can come only from the date picker, a
        // problem type's limit, or a loaded row.
        etDeadline.setFocusable(false);
        etDeadline.setFocusableInTouchMode(false);
        etDeadline.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker is disabled when problem-type selection is off for this task.
                if (!shouldSelectProblemType)
                    return;
                Calendar c = Calendar.getInstance();
                final Date d = new Date();
                c.setTime(d);
                // Both dates are formatted as zero-padded yyyy-MM-dd, so comparing the strings
                // gives the same order as comparing the dates. A day before today compares lower
                // and is rejected, while today or later is accepted.
                final SimpleDateFormat sdfTime = new SimpleDateFormat(
                        "yyyy-MM-dd", Locale.CHINA);
                final String today = sdfTime.format(d);
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year,
                                          int month, int day) {
                        Calendar c = Calendar.getInstance();
                        c.set(year, month, day);
                        String pickedTime = sdfTime.format(c.getTime());
                        if (today.compareTo(pickedTime) > 0) {
                            Toast.makeText(
                                    mContext,
                                    getResources()
                                            .getString(
                                                    R.string.dead_line_cannot_early_today),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            etDeadline.setText(pickedTime);
                            // The tag keeps the last accepted date so the default-rectification
                            // checkbox can restore it after clearing the field.
                            etDeadline.setTag(etDeadline.getText()
                                    .toString());
                        }

                    }
                };
                AppUtils.showDatePicker(QPICorrectiveActivity.this, listener,
                        c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));

            }
        });
        llDefaultRect = findViewById(R.id.llDefaultRect);
        llDefaultRect.setVisibility(View.VISIBLE);

        ck_DefaultRect = (CheckBox) findViewById(R.id.ck_DefaultRect);
        // Unchecking stores the current deadline in the tag, blanks and disables the field.
        // Checking restores the tagged value. onClick sends an empty deadline whenever the box is
        // unchecked.
        ck_DefaultRect
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            if (etDeadline.getTag() != null) {
                                etDeadline.setText(etDeadline.getTag()
                                        .toString());
                            }
                            etDeadline
                                    .setBackgroundResource(R.drawable.task_record_edit_text_bg);
                            etDeadline.setClickable(true);
                            etDeadline.setEnabled(true);
                        } else {
                            etDeadline.setTag(etDeadline.getText()
                                    .toString());
                            etDeadline.setText("");
                            etDeadline
                                    .setBackgroundResource(R.color.darker_gray);
                            etDeadline.setClickable(false);
                            etDeadline.setEnabled(false);
                        }
                    }
                });

        // 核查人
        personLayout = (RelativeLayout) findViewById(R.id.personLayout);
        personLayout.setOnClickListener(this);
        personLayout.setVisibility(View.VISIBLE);
        tvAssignPerson = (TextView) findViewById(R.id.tvPerson);

        // The grid starts with only the add-button placeholder. Attachments added later go in
        // front of it.
        gvRecordAttachment = (GridView)findViewById(R.id.gv_task_record_attachment);
        mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
        btnAddAttachmentHolder = new MediaAttachment();
        btnAddAttachmentHolder.type = 288;
        btnAddAttachmentHolder.pathType = 289;
        mAttachmentsDataHolder.add(btnAddAttachmentHolder);
        mAttachmentAdapter = new AttachmentFileAdapter(mAttachmentsDataHolder, this);
        gvRecordAttachment.setAdapter(mAttachmentAdapter);
        gvRecordAttachment.setOnItemClickListener(gvListener);
        gvRecordAttachment.setOnItemLongClickListener(gvLongListener);

        tvTaskLocatioin = (TextView) findViewById(R.id.tvTaskLocatioin);

        vPunishmentLayout = (LinearLayout) findViewById(R.id.llPunishmentLayout);
        tvQProblemTypeLabel = (TextView) findViewById(R.id.tvQProblemTypeLabel);

        // For this fromType value the penalty block stays hidden. Otherwise it is shown.
        if ("下单".equals(fromType)) {
            vPunishmentLayout.setVisibility(View.GONE);
        } else {
            vPunishmentLayout.setVisibility(View.VISIBLE);
        }
        /*****复查记录******************/
        rlToBeReviewedLayout = (RelativeLayout) findViewById(R.id.toBeReviewedLayout);
        tvToBeReviewed = (TextView) findViewById(R.id.tvToBeReviewed);
        btnReview = (Button) findViewById(R.id.btnReview);
        btnReview.setOnClickListener(this);

        /****初始化行业模板****/
        lvSubStandard = (ListView) findViewById(R.id.lv_sub_standard);
        if (null != taskRecord) {
            // The industry template list is built only when a task exists, and onClick reads its
            // JSON only when it is non-null.
            subStandardLayout = new QpiStandardList(lvSubStandard, this, taskRecord.getServerID(), taskRecord.getId());
        }
        findViewById(R.id.qpiIv).setVisibility(View.GONE);

        mRlDetailAddress = (RelativeLayout) findViewById(R.id.rl_detailAddress);
        mEtDetailAddress = (EditText) findViewById(R.id.et_detailAddress);
        tvPersonLable = (TextView) findViewById(R.id.tvPersonLable);

        // Visit-result mode needs no follow-up person, so the person row is hidden and the action
        // radio button gets the order label.
        if (visitResult) {
            personLayout.setVisibility(View.GONE);
            ((RadioButton) findViewById(R.id.rbtnCorrective)).setText(R.string.to_order);
        }
        ((RadioButton) findViewById(R.id.rbtnRequestSatisfied)).setClickable(false);
        ((RadioButton) findViewById(R.id.rbtnRequestSatisfied)).setVisibility(View.GONE);
        ((RadioButton) findViewById(R.id.rbtnCorrective)).performClick();
        ((RadioButton)findViewById(R.id.rbtnCorrective)).setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Direct-order mode hides the yes/no toggle and the deadline, toggles the
        // default-rectification checkbox through its listener, and taps "yes" to switch the form
        // into order mode.
        if (toOrder) {
            tvTitle.setText(R.string.to_order);
            findViewById(R.id.llToOrderLayout).setVisibility(View.GONE);
            findViewById(R.id.deadlineLayout).setVisibility(View.GONE);
            findViewById(R.id.ck_DefaultRect).performClick();
            ((RadioButton) findViewById(R.id.rbtnToOrderYes)).performClick();
        } else {
            findViewById(R.id.llToOrderLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back navigation comes here. With no attachments, record text, penalty value or penalty
     * person the screen closes at once. Otherwise a dialog asks first.
     */
    @Override
    public void finish() {
        if (attachments == null
                && AppUtils.isEmpty(etQpiSampleRecord.getText().toString())
                && AppUtils
                .isEmpty(etPunishmentValue.getPunishmentValues())
                && AppUtils.isEmpty(etPersonToPunish.getText()
                .toString())) {
            // RESULT_OK tells the caller that an attachment was deleted even though nothing was
            // submitted.
            if(isDeleteFile){
                setResult(Activity.RESULT_OK);
            }
            super.finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    QPICorrectiveActivity.this);
            // Visit-result and origin-"3" screens cannot keep drafts, so the choice is only
            // between discarding and staying.
            if (visitResult || "3".equals(taskForm)) {
                builder.setMessage(R.string.data_will_not_save);
                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface,
                                    int i) {

                                dialogInterface.dismiss();

                                // Discarding deletes the files collected in this session.
                                // closeActivity is used because calling finish() again would show
                                // this dialog again.
                                AppUtils.deleteFiles(attachments);
                                closeActivity();
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface,
                                    int i) {
                                dialogInterface.dismiss();
                            }
                        });
            } else {
                builder.setMessage(R.string.data_save_to_draft);
                builder.setPositiveButton(R.string.save,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface,
                                    int i) {
                                dialogInterface.dismiss();
                                // Saving is done by tapping the save-draft button, which runs the
                                // same SaveDraftTask path as a manual save.
                                findViewById(R.id.btn_NextStep).performClick();
                            }
                        });
                builder.setNeutralButton(R.string.exit,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface,
                                    int i) {
                                dialogInterface.dismiss();
                                AppUtils.deleteFiles(attachments);
                                closeActivity();
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface,
                                    int i) {
                                dialogInterface.dismiss();
                            }
                        });
            }
            AlertDialog alertDialog = builder.create();
            alertDialog.setCancelable(true);
            alertDialog.show();
        }
    }

    @Override
    public void closeActivity() {
        if(isDeleteFile){
            setResult(Activity.RESULT_OK);
        }
        super.finish();
    }

    /**
     * The popup exists only after projectLoaderListener has run, and it is shown only when at
     * least one project was loaded. The window is dimmed to 70% opacity while it is open.
     */
    public void onProjectLayoutClicked(View v) {
        if (allProjects != null && allProjects.size() > 0) {
            projectSpinnerPopup.showAtLocation(getWindow().getDecorView(),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.alpha = 0.7f;
            getWindow().setAttributes(attributes);
        }
    }

    public void onBtnBackClicked(View v) {
        finish();
    }

    /**
     * The location picker is scoped to the chosen project, or to the project ID from the intent
     * when none is chosen.
     */
    public void onQPILocationClicked(View v) {
        Intent intent = new Intent(this, QPICheckPointRecordLocationActivity.class);
        if (null != selectedProject)
            intent.putExtra("QPI_PROJECT_ID_EXTRA", selectedProject.getProjectId());
        else
            intent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
        startActivityForResult(intent, REQUEST_CHECK_POINT);
    }

    public void onBtnPersonClicked(View v) {
        Intent intent = new Intent(this, QPIPersonQuickSearchActivity.class);
        intent.putExtra("IS_RETURN", true);
        if (null != selectedProject)
            intent.putExtra("QPI_PROJECT_ID_EXTRA", selectedProject.getProjectId());
        else
            intent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
        startActivityForResult(intent, REQUEST_QPI_PERSON_ACTIVITY);
    }

    /**
     * Switches the labels and visible rows between order mode and corrective mode. Each branch
     * clears the other mode's selection, problemType or mOrderCateId, and empties the type label,
     * so a stale choice is not submitted in the wrong mode.
     */
    public void onCorrectiveClicked(View v) {
        if (newMaintainOrder) {//下单
            tvProblemType.setText("");
            problemType = null;
            personLayout.setVisibility(View.GONE);
            mRlDetailAddress.setVisibility(View.VISIBLE);
            tvPersonLable.setText(R.string.orders_of_inspect);
            tvQProblemTypeLabel.setText(R.string.cate);
            ((RadioButton) findViewById(R.id.rbtnCorrective)).setText(R.string.to_order);
            // Order mode shows the default dispatch assignee instead of the follow-up person.
            fillOrderUser();

        } else {//整改
            tvProblemType.setText("");
            mOrderCateId = null;
            personLayout.setVisibility(View.VISIBLE);
            mRlDetailAddress.setVisibility(View.GONE);
            tvPersonLable.setText(R.string.person_of_follow_up);
            tvQProblemTypeLabel.setText(R.string.problem_type);
            ((RadioButton) findViewById(R.id.rbtnCorrective)).setText(R.string.corrective);
            // Corrective mode shows the stored follow-up person again.
            if (qpiPerson != null)
                tvAssignPerson.setText(qpiPerson.getUserName());
            else
                tvAssignPerson.setText("");
        }
    }

    /**
     * Both yes/no handlers set the mode first and then tap the corrective radio button so
     * onCorrectiveClicked-style relabelling follows the new mode.
     */
    public void onRbtnToOrderYes(View v) {
        newMaintainOrder = true;
        ((RadioButton) findViewById(R.id.rbtnCorrective)).performClick();
    }

    public void onRbtnToOrderNo(View v) {
        newMaintainOrder = false;
        ((RadioButton) findViewById(R.id.rbtnCorrective)).performClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch below runs only for RESULT_OK. Cancelled pickers leave the state unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (REQUEST_PROJECT_ACTIVITY == requestCode) {
                // 选择项目和地点归属Activity后返回
                if (data != null) {
                    ProjectInfo project = (ProjectInfo) data
                            .getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
                    if (null != project) {
                        selectedProject = project;
                        tvProject.setText(selectedProject.getProjectName());
                        projectId = selectedProject.getProjectId();
                    }
                }
            } else if (requestCode == 409) {
                Bundle bundle = data.getExtras();
                String result = bundle.getString("barcoderesult");
                if (!AppUtils.isEmpty(result) && result.contains("@06")) {
                    if (locationIdList.size() > 0) {
                        locationIdList.set(0, result);
                    } else {
                        locationIdList.add(result);
                    }
                    CheckPointNameTask checkPointNameLoader = new CheckPointNameTask(
                            this, result.replace("@06", ""), this);
                    checkPointNameLoader.execute();
                }
            } else if (REQUEST_NEW_ORDER_ACTIVITY == requestCode) {
                closeActivity();
            } else if (REQUEST_CHECK_POINT == requestCode) {
                String reportId = data.getStringExtra("QPI_LOCATION_IDS");
                String reportName = data.getStringExtra("QPI_LOCATION_NAME");
                String reportTime = data.getStringExtra("QPI_LOCATION_SCAN_TIME");
                String bName = data.getStringExtra("QPI_LOCATION_DETAIL");
                // A returned checkpoint is stored with the "@06" suffix at index 0 and becomes the
                // location record. An empty ID clears the display and removes the entry at the
                // remembered index.
                if (!AppUtils.isEmpty(reportId)) {
                    if (locationIdList.size() > 0) {
                        locationIdList.set(0, reportId + "@06");
                    } else {
                        locationIdList.add(reportId + "@06");
                    }
                    lastLocationIdIndex = 0;
                    tvTaskLocatioin.setText(reportName);
                    mLocationScanRecord.setCheckPointId(reportId);
                    mLocationScanRecord.setCheckPointName(reportName);
                    mLocationScanRecord.setBuildingInfo(bName);
                    mLocationScanRecord.setScanTime(reportTime);
                    mCheckpointId = reportId+"@06";
                } else {
                    tvTaskLocatioin.setText("");
                    mLocationScanRecord = new ScanRecord();
                    if (lastLocationIdIndex != -1)
                        locationIdList.remove(lastLocationIdIndex);
                    lastLocationIdIndex = -1;
                    mCheckpointId = null;
                }

                // The returned building detail is appended to both text fields. A record "Leak"
                // with detail "Block B" becomes "Leak\nBlock B", and the address gets the detail
                // added directly with no separator.
                String text = etQpiSampleRecord.getText().toString();
                etQpiSampleRecord.setText(text + "\n" + bName);
                text = mEtDetailAddress.getText().toString();
                mEtDetailAddress.setText(text + bName);
            } else if (REQUEST_REVIEW_ACTIVITY == requestCode) {
                tobeReviewedPerson = (ArrayList<UserInfo>) data.getSerializableExtra(
                        "QPI_TOBE_REVIEED_PERSON");
                // Both strings are rebuilt from scratch. Reviewers A and B with IDs 1 and 2 give
                // "A;B;" and ",1,2", and a reviewer without an ID adds only a name.
                tobeReviewedPersonNames = "";
                tobeReviewedPersonIds = "";
                if (null != tobeReviewedPerson) {
                    for (UserInfo userInfo : tobeReviewedPerson) {
                        tobeReviewedPersonNames += userInfo.getUserName() + ";";
                        if (!AppUtils.isEmpty(userInfo.getUserid())) {
                            tobeReviewedPersonIds += "," + userInfo.getUserid();
                        }
                    }
                    tvToBeReviewed.setText(tobeReviewedPersonNames);
                }
            } else if (REQUEST_QPI_PERSON_ACTIVITY == requestCode) {
                qpiPerson = new UserInfo();
                qpiPerson = (UserInfo) data
                        .getSerializableExtra("qpiPerson");
                tvAssignPerson.setText(qpiPerson.getUserName());
            } else if (requestCode == REQUEST_PROBLEN_TYPE) {
                if (data.hasExtra("PROBLEM_TYPE")) {
                    handleProblemTypeResult(data);
                } else if (data.hasExtra("cate")) {
                    handleCateResult(data);
                }
            } else {
                // Any other request code is treated as a media result. The work runs in
                // MediaResultTask behind a progress dialog.
                mProgressDialog = AppUtils.showProgressDialogById(this, -1,
                        R.string.please_wait_for_a_sec, true, false,
                        mProgressDialog);
                MediaResultTask mMediaTask = new MediaResultTask(requestCode, data);
                mMediaTask.execute();
            }
        }
    }

    /**
     * Picking a category forces order mode and stores the ID that onClick requires for orders.
     */
    private void handleCateResult(Intent data) {
        newMaintainOrder = true;
        Cate cate = data.getParcelableExtra("cate");
        if (cate != null) {
            mOrderCateId = cate.getCateId();
            tvProblemType.setText(cate.getCateName());
        }
    }

    /**
     * Builds the order assignee once with empty ID, account and type and the dispatch-center name,
     * then only refreshes the label.
     */
    private void fillOrderUser() {
        if (orderUser == null) {
            orderUser = new UserInfo2();
            mFollowId = "";
            mFollowName = getResources().getString(R.string.dispatch_center);
            mFollowType = "";
            mFollowPersonAccount = "";
            orderUser.setUserAccount(mFollowPersonAccount);
            orderUser.setUserType(mFollowType);
            orderUser.setUserName(mFollowName);
            orderUser.setUserId(mFollowId);
        }
        tvAssignPerson.setText(orderUser.getUserName());
    }

    /**
     * Picking a problem type forces corrective mode, shows the follow-up person, penalty and
     * save-draft controls, and hides the address row.
     */
    private void handleProblemTypeResult(Intent data) {
        newMaintainOrder = false;
        ProblemItem problemItem = (ProblemItem) data.getSerializableExtra("PROBLEM_TYPE");
        this.problemType = problemItem;
        personLayout.setVisibility(View.VISIBLE);
        tvPersonLable.setText(R.string.follow_up_person_normal);
        mRlDetailAddress.setVisibility(View.GONE);
        vPunishmentLayout.setVisibility(View.VISIBLE);
        mBtnSave.setVisibility(View.VISIBLE);
        ((RadioButton) findViewById(R.id.rbtnCorrective)).setText(R.string.corrective);

        applyProblemType(problemItem);
    }

    /**
     * Sets the deadline to today at midnight plus one day less than the type's limit. A limit of
     * "3" gives two days ahead, while "1", "0" or a non-number gives today. When the checkbox is
     * unchecked the date is kept only in the tag and the field is left blank.
     */
    private void applyProblemType(ProblemItem problemItem) {
        tvProblemType.setText(problemItem.getProblemName());
        int day = 0;
        String problemLimitDay = problemItem.getProblemLimitDay();
        try {
            if (!AppUtils.isEmpty(problemLimitDay)) {
                day = Integer.parseInt(problemLimitDay);
                day -= 1;
                if (day < 0) {
                    day = 0;
                }
            }
        } catch (Exception e) {
            day = 0;
            e.printStackTrace();
        }
        final long longDay = day * 24 * 60 * 60 * 1000L;
        final String currentTime = AppUtils.formatMillis(
                new Date().getTime(), "yyyy-MM-dd");
        // Formatting today as yyyy-MM-dd and parsing it back drops the time of day, so the
        // deadline is a calendar-date offset.
        final long cur = AppUtils.parseDate(currentTime, "yyyy-MM-dd")
                .getTime();
        String deadline = AppUtils.formatMillis(cur + longDay, "yyyy-MM-dd");
        etDeadline.setText(deadline);
        etDeadline.setTag(etDeadline.getText().toString());
        if (!ck_DefaultRect.isChecked()) {
            etDeadline.setText("");
        }
    }

    /**
     * Maps the file's media type to the grid item type, records the path in attachments, and
     * appends the item. The placeholder is removed and appended again so it stays last.
     */
    private void addAttachment(File mediaFile) {
        MediaAttachment mAttachment = new MediaAttachment();
        String path = mediaFile.getPath();
        int mediaType = AppUtils.getMediaType(path);
        switch (mediaType) {
            case 1:
                if (path.contains("self_modified_")) {

                }
                mAttachment.type = 272;
                break;
            case 2:
                mAttachment.type = 273;
                break;

            case 3:
                mAttachment.type = 274;
                break;
            default:
                break;
        }
        if (attachments == null) {
            attachments = new ArrayList<String>();
        }
        attachments.add(path);
        mAttachment.mediaFile = mediaFile;
        if (mAttachmentsDataHolder == null) {
            mAttachmentsDataHolder = new ArrayList<MediaAttachment>();
        }
        mAttachmentsDataHolder.add(mAttachment);
        mAttachmentsDataHolder.remove(btnAddAttachmentHolder);
        mAttachmentsDataHolder.add(btnAddAttachmentHolder);
        mAttachmentAdapter.notifyDataSetChanged();
    }

    /**
     * Runs the submission off the UI thread behind a progress dialog and hands the OperationResult
     * to onSubmitResult. A result code of 0 means success.
     */
    private class SubmitDetailTask extends AsyncTask<Void, Void, OperationResult> {

        private InspectionRecord detail;

        public SubmitDetailTask(InspectionRecord newDetail) {
            this.detail = newDetail;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = AppUtils.showProgressDialogById(
                    QPICorrectiveActivity.this, R.string.please_wait_for_a_sec,
                    R.string.please_wait_for_a_sec, true, false,
                    mProgressDialog);
        }

        @Override
        protected OperationResult doInBackground(Void... params) {
            return submitDetail();
        }

        @Override
        protected void onPostExecute(OperationResult result) {
            onSubmitResult(result);
        }

        /**
         * Builds a TaskState from the task, project, position, location and attachments, and looks
         * up the qpiId. It then submits through one of four paths: an order from corrective mode,
         * a visit result, a direct order, or a plain problem record. The network paths return
         * early with code 7 when offline or on an exception, and with code 6 when the manager
         * returns nothing.
         */
        protected OperationResult submitDetail() {
            OperationResult rst = null;

            TaskState taskState = new TaskState();

            taskState.setTaskRecord(taskRecord);
            taskState.setId(taskRecord.getId());
            taskState.setTaskId(taskRecord.getServerID());
            taskState.setRecordType(taskRecord.getType());
            if (shouldAssign) {
                taskState.setShouldAssign(true);
            }
            taskState.setLastTempTaskDetailId(detail.getServerTaskDetailId());

            taskState.setProject(selectedProject);
            taskState.setPosition(selectedPosition);
            // The location list and record are attached only when a location was actually picked
            // or loaded, which is when its scan time is set.
            if (mLocationScanRecord != null
                    && !AppUtils.isEmpty(mLocationScanRecord.getScanTime())) {
                taskState.setLocationIdList(locationIdList);
                taskState.setLocationRecord(mLocationScanRecord);
            }
            taskState.setAttachments(attachments);

            taskState.setTaskCoverageRate(checkPointUtil.getCoverageRateById(taskRecord.getId()));

            // Tasks without a server ID are looked up in the QPI list by local _id. Server tasks
            // are looked up in the task table by server ID and also get the coverage flag.
            if (AppUtils.isEmpty(taskRecord.getServerID())) {
                String qpiId = null;
                Cursor cursor = getContentResolver().query(
                        QPIPhoneProvider.QPI_LIST_URI, new String[]{"qpiId"},
                        "_id = '" + taskRecord.getId() + "' ", null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        qpiId = cursor.getString(0);
                        taskState.setQpiId(qpiId);
                    }
                    cursor.close();
                }

            } else {
                String qpiId = null;
                Cursor cursor = getContentResolver().query(
                        QPIPhoneProvider.TASK_URI, new String[]{"qpiId"},
                        "serverTaskId = '" + taskRecord.getServerID() + "' ", null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        qpiId = cursor.getString(0);
                        taskState.setQpiId(qpiId);
                    }
                    cursor.close();
                }
                taskState.setReachCoverageRate(checkPointUtil
                        .isSpaceCoverageReached(taskRecord.getServerID()));
            }

            SharedPreferences preferences = QPIApplication.sharedPreferences;
            String checkerAccount = preferences.getString(
                    "userAccount", null);
            String checkerName = preferences.getString(
                    "userName", "");

            // The record carries the current user as checker from preferences, the follow-up
            // person as reChecker, and the fields validated in onClick.
            InspectionRecord r = new InspectionRecord();
            r.setServerTaskId(taskRecord.getServerID());
            r.setUserAccount(checkerAccount);
            r.setCheckerAccount(checkerAccount);
            r.setCheckerName(checkerName);
            r.setReCheckerAccount(qpiPerson.getUserAccount());
            r.setReCheckerAccountName(qpiPerson.getUserName());
            r.setReviewedUserId(detail.getReviewedUserId());
            r.setReviewedUserName(detail.getReviewedUserName());
            r.setRecord(detail.getRecord());
            r.setCheckType(detail.getCheckType());
            r.setDeadline(detail.getDeadline());
            r.setDevicePatrAddrIds(detail.getDevicePatrAddrIds());
            r.setConclusion(detail.getConclusion());
            r.setToPunishScore(detail.getToPunishScore());
            r.setPunishPerson(detail.getPunishPerson());
            r.setProblemTypeId(detail.getProblemTypeId());
            r.setProblemTypeName(detail.getProblemTypeName());
            r.setAttachments(detail.getAttachments());

            r.setExtendsColumn(detail.getExtendsColumn());

            taskState.setQpiTaskDetailInfo(r);
            // Order raised from corrective mode. This needs the network: a receipt is submitted
            // with new IDs, and on success its attachments are saved under the receipt's record ID
            // and cleared from taskState before the problem record is written.
            if (newMaintainOrder && !toOrder) {
                if (!AppUtils.isNetworkConnected(mContext)) {
                    if (rst == null) {
                        rst = new OperationResult();
                    }
                    rst.result = 7;
                    rst.errMsg = mContext.getResources()
                            .getString(R.string.cannot_connect_to_the_server);
                    return rst;
                }
                String id = AppUtils.generateUuid();
                String taskDetailId = AppUtils.generateUuid();
                taskState.setMaintainId(id);
                final Intent intent = new Intent();
                intent.putExtra("mCateId", mOrderCateId);
                intent.putExtra("location", mEtDetailAddress.getText().toString());
                intent.putExtra("record", detail.getRecord());

                if (projectId == null && selectedProject != null) {
                    projectId = selectedProject.getProjectId();
                }
                intent.putExtra("projectId", projectId);
                intent.putExtra("orderFromType", "0");
                try {
                    rst = qpiProjectTaskUtil.submitReceipt(intent, id, taskDetailId);
                    if (rst == null) {
                        rst = new OperationResult();
                        rst.result = 6;
                        rst.errMsg = mContext.getResources().getString(R.string.request_error);
                        return rst;
                    }
                    System.out.println("请求结束：" + rst.result);
                    if (rst.result == 0) {
                        taskState.setAttachments((ArrayList<String>) null);
                        qpiProjectTaskUtil.saveAttachmentsAndSync(rst.recordId,
                                attachments, orignalAttchments, QPICorrectiveActivity.this);
                        // When the server returns a maintenance number, it is copied into both the
                        // detail record and the task state.
                        if (!AppUtils.isEmpty(rst.oddNum)) {
                            InspectionRecord a = taskState.getQpiTaskDetailInfo();
                            a.setMaintainNum(rst.oddNum);
                            taskState.setQpiTaskDetailInfo(a);
                            taskState.setMaintainNum(rst.oddNum);
                        }
                        serverId = qpiProjectTaskUtil.submitProblemRecordWithTaskId(taskState, taskDetailId);
                        qpiProjectTaskUtil.updateColleagueHistory(qpiPerson.getUserAccount(),
                                System.currentTimeMillis() + "");
                        UserActionLog.log("XMHC", "Storage","任务 " + serverId +" 进行了整改");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (rst == null) {
                        rst = new OperationResult();
                    }
                    rst.result = 7;
                    rst.errMsg = mContext.getResources()
                            .getString(R.string.parse_error);
                    return rst;
                }

            } else if (visitResult) {
                //核查不合格自动下单
                if (!AppUtils.isNetworkConnected(mContext)) {
                    if (rst == null) {
                        rst = new OperationResult();
                    }
                    rst.result = 7;
                    rst.errMsg = mContext.getResources()
                            .getString(R.string.cannot_connect_to_the_server);
                    return rst;
                }
                String orderId = taskState.getTaskId();
                String spProgrammeId = null;
                String id = AppUtils.generateUuid();
                if (!AppUtils.isEmpty(orderId)) {
                    Cursor cursor = getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI, null,
                            "serverTaskId = '" + orderId + "'", null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        spProgrammeId = cursor.getString(cursor.getColumnIndex("taskMaintainTaskNum"));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                try {
                    taskState.setMaintainId(taskRecord.getMaintainTaskId());//任务传过来的维修单id
                    rst = qpiProjectTaskUtil.submitVisitResult(taskRecord.getMaintainTaskId(), mActionId, detail.getRecord(), id);
                    if (rst == null) {
                        rst = new OperationResult();
                        rst.result = 6;
                        rst.errMsg = mContext.getResources().getString(R.string.request_error);
                        return rst;
                    }
                    if (rst.result == 0) {
                        qpiProjectTaskUtil.saveAttachmentsAndSync(id,  attachments, orignalAttchments, QPICorrectiveActivity.this);
                        taskState.setAttachments((ArrayList<String>) null);
                        if (!AppUtils.isEmpty(spProgrammeId)) {
                            System.out.println("维修单号：" + spProgrammeId);
                            InspectionRecord a = taskState.getQpiTaskDetailInfo();
                            a.setMaintainNum(spProgrammeId);
                            taskState.setQpiTaskDetailInfo(a);
                            taskState.setMaintainNum(spProgrammeId);
                        }
                        serverId = qpiProjectTaskUtil.submitProblemRecordWithTaskId(taskState, null);
                        qpiProjectTaskUtil.updateColleagueHistory(qpiPerson.getUserAccount(),
                                System.currentTimeMillis() + "");
                        UserActionLog.log("XMHC", "Storage","任务 " + serverId +" 进行了整改");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (rst == null) {
                        rst = new OperationResult();
                    }
                    rst.result = 7;
                    rst.errMsg = mContext.getResources()
                            .getString(R.string.parse_error);
                    return rst;
                }
            } else if (newMaintainOrder && toOrder) {
                // 下单
                if (!AppUtils.isNetworkConnected(mContext)) {
                    if (rst == null) {
                        rst = new OperationResult();
                    }
                    rst.result = 7;
                    rst.errMsg = mContext.getResources()
                            .getString(R.string.cannot_connect_to_the_server);
                    return rst;
                }

                r.setReCheckerAccount(checkerAccount);
                r.setReCheckerAccountName(checkerName);
                taskState.setQpiTaskDetailInfo(r);
                String id = AppUtils.generateUuid();
                String taskDetailId = AppUtils.generateUuid();
                taskState.setMaintainId(id);
                final Intent intent = new Intent();
                intent.putExtra("mCateId", mOrderCateId);
                intent.putExtra("location", mEtDetailAddress.getText().toString());
                intent.putExtra("record", detail.getRecord());

                if (projectId == null && selectedProject != null) {
                    projectId = selectedProject.getProjectId();
                }
                intent.putExtra("projectId", projectId);
                intent.putExtra("orderFromType", "0");
                try {
                    rst = qpiProjectTaskUtil.submitReceipt(intent, id, taskState.getTaskId());
                    if (rst == null) {
                        rst = new OperationResult();
                        rst.result = 6;
                        rst.errMsg = mContext.getResources().getString(R.string.request_error);
                        return rst;
                    }
                    Log.i("", "请求结束：" + rst.result);
                    if (rst.result == 0) {
                        taskState.setAttachments((ArrayList<String>) null);
                        qpiProjectTaskUtil.saveAttachmentsAndSync(rst.recordId,
                                attachments, orignalAttchments, QPICorrectiveActivity.this);
                        if (!AppUtils.isEmpty(rst.oddNum)) {
                            InspectionRecord a = taskState.getQpiTaskDetailInfo();
                            a.setMaintainNum(rst.oddNum);
                            taskState.setQpiTaskDetailInfo(a);
                            taskState.setMaintainNum(rst.oddNum);
                        }
                        serverId = qpiProjectTaskUtil.submitProblemRecordWithTaskId(taskState, taskDetailId);
                        qpiProjectTaskUtil.updateColleagueHistory(qpiPerson.getUserAccount(),
                                System.currentTimeMillis() + "");
                        UserActionLog.log("XMHC", "Storage","任务 " + serverId +" 进行了整改");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (rst == null) {
                        rst = new OperationResult();
                    }
                    rst.result = 7;
                    rst.errMsg = mContext.getResources()
                            .getString(R.string.parse_error);
                    return rst;
                }
            } else {
                serverId = qpiProjectTaskUtil.submitProblemRecord(taskState);
                UserActionLog.log("XMHC", "Storage","任务 " + serverId +" 进行了整改");
                qpiProjectTaskUtil.updateColleagueHistory(qpiPerson.getUserAccount(),
                        System.currentTimeMillis() + "");
            }
            // A successful save auto-completes the task only when its interval is 0 or less and it
            // already had a server ID.
            if (!AppUtils.isEmpty(serverId) && taskRecord.getInterval() <= 0
                    && !AppUtils.isEmpty(taskRecord.getServerID())) {
                checkPointUtil.autoCompleteTask(serverId);
            }
            taskRecord.setServerID(serverId);
            if (selectedProject != null) {
                qpiProjectTaskUtil.updateProjectHistoryTime(selectedProject
                        .getProjectId());
            }
            // Branches that did not build a result report success with code 0.
            if (rst == null) {
                rst = new OperationResult();
                rst.result = 0;
            }
            return rst;
        }

        /**
         * Shows how many task locations are still open. On success it broadcasts a refresh and
         * starts a single-task sync when on Wi-Fi, or on any network when the 3G-upload preference
         * is on. It then returns the IDs and closes. Errors are shown as a toast and the form
         * stays open.
         */
        protected void onSubmitResult(OperationResult result) {
            super.onPostExecute(result);
            AppUtils.dismissDialog(mProgressDialog);

            List<String> locationIds = checkPointUtil.getRemainingAddresses(serverId, true);
            if (locationIds != null && locationIds.size() > 0) {
                Toast.makeText(mContext,
                        AppUtils.getResString(mContext, R.string.task_todo_point_count) + locationIds.size(),
                        Toast.LENGTH_SHORT).show();
            }

            if (0 == result.result) {
                AppUtils.sendRefreshTaskBroadcast(QPICorrectiveActivity.this);
                if (AppUtils.isWifiConnected(mContext)) {
                    ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {
                        SingleTaskSyncTask syncSingleTask = new SingleTaskSyncTask(
                                mContext, null);

                        @Override
                        public void run() {
                            syncSingleTask.syncSingleTask(serverId);
                        }
                    });
                } else {
                    if (QPIApplication.getBoolean(
                            "uploadTask3GPermission",
                            false)) {
                        if (AppUtils.isNetworkConnected(mContext)) {
                            ThreadPools.HTTP_THREAD_POOL
                                    .execute(new Runnable() {
                                        SingleTaskSyncTask syncSingleTask = new SingleTaskSyncTask(
                                                mContext, null);

                                        @Override
                                        public void run() {
                                            syncSingleTask.syncSingleTask(serverId);
                                        }
                                    });
                        }
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("qpi id extra name", _id);
                intent.putExtra("serverTaskId", serverId);
                setResult(RESULT_OK, intent);
                closeActivity();
            } else {
                showToast(result.errMsg);
            }
        }

    }

    /**
     * Loads the stored detail rows of a server task so onTaskRecordLoaded can prefill the form. It
     * returns null for tasks without a server ID.
     */
    private class TaskRecordLoadTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryTaskRecord();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            onTaskRecordLoaded(result);
        }

        protected Cursor queryTaskRecord() {
            Cursor cursor = null;
            String taskId = null;
            if (taskRecord != null) {
                taskId = taskRecord.getServerID();
            }
            // qpiId is read from the task table first, for the review screen.
            if (!AppUtils.isEmpty(taskId)) {
                ContentResolver cr = getContentResolver();
                String where = "serverTaskId = '" + taskId + "'";
                Cursor cursor2 = cr.query(QPIPhoneProvider.TASK_URI, null,
                        where, null, null);
                if (cursor2 != null) {
                    cursor2.moveToFirst();
                    if (!cursor2.isAfterLast())
                        mQpiId = cursor2.getString(cursor2.getColumnIndex("qpiId"));
                    cursor2.close();
                }

                // Rows whose sync value is not '2' set isHaveDetailRecord. When there are none,
                // the query falls back to the sync '2' rows ordered by submitTime.
                StringBuilder selection = new StringBuilder();
                selection.append("serverTaskId = '"
                        + taskRecord.getServerID() + "' AND sync != '2'");
                cursor = getContentResolver().query(
                        QPIPhoneProvider.TASK_DETAIL_URI, null,
                        selection.toString(), null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    isHaveDetailRecord = true;
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    StringBuilder selection2 = new StringBuilder();
                    selection2.append("serverTaskId = '"
                            + taskRecord.getServerID() + "' AND sync = '2'");
                    cursor = getContentResolver().query(
                            QPIPhoneProvider.TASK_DETAIL_URI, null,
                            selection2.toString(), null,
                            "submitTime");
                }
            }
            return cursor;
        }

        /**
         * With sync '2' rows, the first row prefills record, locations, attachments, problem type,
         * deadline, penalty and reChecker. With other rows, the last row's checker becomes the
         * follow-up person. Either way it returns early. Otherwise the current user is the default
         * person and ConclusionLoadTask runs.
         */
        protected void onTaskRecordLoaded(Cursor result) {
            if (result != null && !isHaveDetailRecord) {
                result.moveToFirst();
                if (!result.isAfterLast()) {
                    String recordContent = result
                            .getString(result
                                    .getColumnIndex("record"));
                    etQpiSampleRecord.setText(recordContent);
                    tempTaskDetailId = result
                            .getString(result
                                    .getColumnIndex("serverTaskDetailId"));
                    devicePatrAddrIds = result
                            .getString(result.
                                    getColumnIndex("devicePatrAddrIds"));
                    if (!AppUtils.isEmpty(devicePatrAddrIds)) {
                        // Each stored ID triggers its own name lookup. A stored value ",A@06,"
                        // splits into an empty element and "A@06". Both are added to the list, and
                        // the empty one is skipped at submit.
                        String[] locationIds = devicePatrAddrIds.split(",");
                        for (String id : locationIds) {
                            CheckPointNameTask checkPointNameLoader = new CheckPointNameTask(
                                    QPICorrectiveActivity.this, id.replace("@06", ""),
                                    QPICorrectiveActivity.this);
                            checkPointNameLoader.execute();
                            locationIdList.add(id);
                        }
                    }
                    String hasAttachments = result
                            .getString(result
                                    .getColumnIndex("attachments"));
                    // A value of "1" means the draft has stored attachments. They are loaded by
                    // the draft's detail ID, and the flag lets validation pass without new files.
                    if ("1".equals(hasAttachments)) {
                        isHaveTempAttachments = true;
                        new AttachmentLoadTask(tempTaskDetailId).execute();
                    }
                    String problemTypeId = result
                            .getString(result
                                    .getColumnIndex("problemTypeId"));
                    if (!AppUtils.isEmpty(problemTypeId)) {
                        problemType = new ProblemItem();
                        problemType.setProblemId(problemTypeId);
                        String problemTypeName = result
                                .getString(result
                                        .getColumnIndex("problemTypeName"));
                        problemType.setProblemName(problemTypeName);
                        tvProblemType.setText(problemTypeName);
                    }
                    String deadline = result
                            .getString(result
                                    .getColumnIndex("taskDeadline"));
                    etDeadline.setText(deadline);
                    etDeadline.setTag(etDeadline.getText().toString());
                    String toPunishScore = result
                            .getString(result
                                    .getColumnIndex("toPunishScore"));
                    if (!AppUtils.isEmpty(toPunishScore)) {
                        etPunishmentValue.setPunishmentValues(toPunishScore);
                    }
                    String punishPerson = result
                            .getString(result
                                    .getColumnIndex("punishAccountName"));
                    etPersonToPunish.setText(punishPerson);
                    String reCheckerAccount = result
                            .getString(result
                                    .getColumnIndex("reCheckerAccount"));
                    if (!AppUtils.isEmpty(reCheckerAccount)) {
                        qpiPerson = new UserInfo();
                        qpiPerson.setUserAccount(reCheckerAccount);
                        String reCheckerAccountName = result
                                .getString(result
                                        .getColumnIndex("reCheckerAccountName"));
                        qpiPerson.setUserName(reCheckerAccountName);
                        tvAssignPerson.setText(reCheckerAccountName);
                    }
                    result.close();
                    return;
                } else {
                    result.close();
                }
            } else if (result != null && isHaveDetailRecord) {
                result.moveToLast();
                if (!result.isAfterLast()) {
                    String checkerAccount = result
                            .getString(result
                                    .getColumnIndex("checkerAccount"));
                    if (!AppUtils.isEmpty(checkerAccount)) {
                        qpiPerson = new UserInfo();
                        qpiPerson.setUserAccount(checkerAccount);
                        String reCheckerAccountName = result
                                .getString(result
                                        .getColumnIndex("checkerName"));
                        qpiPerson.setUserName(reCheckerAccountName);
                        tvAssignPerson.setText(reCheckerAccountName);
                    }
                    result.close();
                    return;
                }
            }

            if (AppUtils.isEmpty(tvAssignPerson.getText().toString())) {
                if (qpiPerson == null) {
                    qpiPerson = new UserInfo();
                }
                qpiPerson.setUserAccount(QPIApplication.getPreference("userAccount", ""));
                qpiPerson.setUserName(QPIApplication.getPreference("userName", ""));
                qpiPerson.setUserid(QPIApplication.getPreference("userId", ""));
                tvAssignPerson.setText(qpiPerson.getUserName());
            }
            new ConclusionLoadTask().execute();
        }
    }

    /**
     * Loads the attachment rows of one detail ID, records their local paths in orignalAttchments,
     * and fills the grid through AppUtils.fillAttachmentList.
     */
    private class AttachmentLoadTask extends AsyncTask<Void, Void, Cursor> {

        private String mId = null;

        public AttachmentLoadTask(String id) {
            mId = id;
        }

        @Override
        protected Cursor doInBackground(Void... arg0) {
            return queryAttachments();
        }

        @Override
        protected void onPostExecute(Cursor c) {
            onAttachmentsLoaded(c);
        }

        protected Cursor queryAttachments() {
            String selection = " serverTaskDetailId = '"
                    + mId + "' ";
            return getContentResolver().query(
                    QPIPhoneProvider.TASK_ATTACHMENTS_URI,
                    AppConstants.ATTACH_PROJECTION, selection, null, null);
        }

        protected void onAttachmentsLoaded(Cursor result) {
            // A null, closed or empty cursor leaves the attachment state as it is.
            if (result == null || result.isClosed() || result.getCount() == 0) {
                if (result != null && !result.isClosed()) {
                    result.close();
                }
                return;
            }
            orignalAttchments = new ArrayList<String>();
            result.moveToFirst();
            while (!result.isAfterLast()) {
                String localPath = result
                        .getString(result
                                .getColumnIndex("localPath"));
                orignalAttchments.add(localPath);
                result.moveToNext();
            }
            AppUtils.fillAttachmentList(result, 7, 4,
                    mAttachmentAdapter, gvListener, mAttachmentsDataHolder, btnAddAttachmentHolder);
            result.close();
        }
    }


    /**
     * For tasks the task table marks with status 2, it puts the record text of the newest detail
     * that has both a conclusion and a non-empty opinion into the record field.
     */
    private class ConclusionLoadTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... arg0) {
            return queryConclusion();
        }

        @Override
        protected void onPostExecute(Cursor c) {
            onConclusionLoaded(c);
        }

        protected Cursor queryConclusion() {
            Cursor cursor = null;
            String taskId = taskRecord.getServerID();
            String where = "serverTaskId = '" + taskId
                    + "' AND status = 2";
            ContentResolver cr = getContentResolver();
            Cursor cursor2 = cr.query(QPIPhoneProvider.TASK_URI,
                    new String[]{"serverTaskId"}, where, null,
                    null);
            // When the task is not status 2, it returns null and onConclusionLoaded does nothing.
            if (cursor2 == null || cursor2.isClosed()
                    || cursor2.getCount() == 0) {
                if (cursor2 != null && !cursor2.isClosed()) {
                    cursor2.close();
                }
                return null;
            }
            cursor2.close();
            String[] PROJECTION = new String[]{
                    "record",
                    "conclusion",
                    "opinion"
            };
            where = "serverTaskId = '" + taskId
                    + "' AND conclusion IS NOT NULL";
            cursor = cr.query(QPIPhoneProvider.TASK_DETAIL_URI, PROJECTION,
                    where, null, "submitTime desc");

            return cursor;
        }

        protected void onConclusionLoaded(Cursor c) {
            if (c == null || c.isClosed() || c.getCount() == 0) {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
                return;
            }

            c.moveToFirst();

            while (!c.isAfterLast()) {
                String opinion = c.getString(c
                        .getColumnIndex("opinion"));
                if (!AppUtils.isEmpty(opinion)) {
                    etQpiSampleRecord.setText(c.getString(c
                            .getColumnIndex("record")));
                    break;
                }

                c.moveToNext();
            }

            c.close();

        }
    }

    /**
     * Copies picked media into files through the AppUtils lock helpers on a background thread,
     * adds their paths to attachments, then inserts grid items on the UI thread.
     */
    private class MediaResultTask extends AsyncTask<Void, Void, Void> {

        private int requestCode = -1;
        private Intent data = null;
        private ArrayList<File> mediaFiles = null;
        private LayoutInflater inflater = null;

        public MediaResultTask(int requestCode, Intent data) {
            this.requestCode = requestCode;
            this.data = data;
            inflater = getLayoutInflater();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = AppUtils.showProgressDialogById(
                    QPICorrectiveActivity.this, R.string.please_wait_for_a_sec,
                    R.string.please_wait_for_a_sec, false, false,
                    mProgressDialog);
        }

        @Override
        protected Void doInBackground(Void... params) {

            mediaFiles = new ArrayList<File>();

            // The fileType extra overrides the request code passed in, and a missing extra makes
            // it 0, which adds nothing.
            if (data != null)
                requestCode = data.getIntExtra("fileType", 0);

            // Photo results carry a list of paths. Video and audio results return one file each.
            switch (requestCode) {
                case 274:
                    ArrayList<String> photoPaths = data
                            .getStringArrayListExtra("PHOTOS_KEY");
                    if (photoPaths != null && photoPaths.size() > 0) {
                        for (String photoPath : photoPaths) {
                            File lockedPhotoFile = AppUtils
                                    .lockMediaFile(photoPath);
                            mediaFiles.add(lockedPhotoFile);
                        }
                    }
                    break;
                case 275:
                    File lockedVideoFile = AppUtils.lockCapturedMedia(data);
                    mediaFiles.add(lockedVideoFile);
                    break;
                case 277:
                    File lockedAudioFile = AppUtils.lockRecordedMedia(data);
                    mediaFiles.add(lockedAudioFile);
                    break;
                default:
                    break;
            }

            if (mediaFiles != null && mediaFiles.size() > 0) {
                if (attachments == null) {
                    attachments = new ArrayList<String>();
                }
                for (File mediaFile : mediaFiles) {
                    if (mediaFile != null) {
                        attachments.add(mediaFile.getPath());
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void a) {
            super.onPostExecute(a);
            AppUtils.dismissDialog(mProgressDialog);
            if (inflater == null) {
                inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            }
            if (mediaFiles != null && mediaFiles.size() > 0) {
                for (File mediaFile : mediaFiles) {
                    MediaAttachment media = new MediaAttachment();
                    // Grid item types follow the request code: 274 becomes 272, 275 becomes 273
                    // and 277 becomes 274, the same item types addAttachment uses for media types
                    // 1, 2 and 3.
                    switch (requestCode) {
                        case 274:
                            if (mediaFile.getPath().contains(
                                    "self_modified_")) {
                            }

                            media.type = 272;
                            break;
                        case 275:
                            media.type = 273;
                            break;
                        case 277:
                            media.type = 274;
                            break;
                        default:
                            break;
                    }
                    media.mediaFile = mediaFile;
                    if (mAttachmentsDataHolder == null) {
                        mAttachmentsDataHolder = new ArrayList<MediaAttachment>();

                    }
                    // New items go just before the last element, the placeholder. With three items
                    // the insert index is 2, and an empty list uses 0.
                    mAttachmentsDataHolder.add(mAttachmentsDataHolder.size() == 0 ? 0 : mAttachmentsDataHolder.size() - 1, media);
                }
            }
            mAttachmentAdapter.notifyDataSetChanged();

            mediaFiles = null;
            data = null;
            inflater = null;
        }

    }

    /**
     * If positions are already loaded a choice dialog is shown. Otherwise this click only starts
     * loading them, and they select their first entry.
     */
    public void onPositionLayoutClicked(View v) {
        if (positions != null && positions.size() > 0) {
            (new AlertDialog.Builder(QPICorrectiveActivity.this))
                    .setTitle(R.string.position_selection)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setItems(positionTitles,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    selectedPosition = positions.get(i);
                                    tvPosition.setText(selectedPosition
                                            .getPositionTitle());
                                }
                            }).setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            PositionLoadTask task = new PositionLoadTask();
            task.execute();
        }
    }

    private class PositionLoadTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... arg0) {
            return queryPositions();
        }

        @Override
        protected void onPostExecute(Cursor c) {
            onPositionsLoaded(c);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Positions are filtered by the current user. The selected project is added to the filter
         * only when the user's projectIds string contains that project ID.
         */
        protected Cursor queryPositions() {
            final ContentResolver cr = getContentResolver();
            StringBuilder where = new StringBuilder();
            where.append("positionUserId").append("='")
                    .append(mUserId).append("'");
            Cursor cursor = cr.query(QPIPhoneProvider.USERS_URI, null,
                    "userId='" + mUserId + "'", null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                String projectIds = cursor.getString(cursor
                        .getColumnIndex("projectIds"));
                if (selectedProject != null && !AppUtils.isEmpty(projectIds)
                        && projectIds.contains(selectedProject.getProjectId())) {
                    where.append(" AND ").append("projectId")
                            .append("='").append(selectedProject.getProjectId())
                            .append("'");
                }
                cursor.close();
            }

            return cr.query(QPIPhoneProvider.POSITION_URI, null,
                    where.toString(), null, null);
        }

        /**
         * Rebuilds positions and the parallel titles array from the cursor, keeping only rows with
         * both an ID and a title. It selects the first, and hides the picker row when there is one
         * position or none.
         */
        protected void onPositionsLoaded(Cursor cursor) {
            super.onPostExecute(cursor);
            if (positions != null) {
                positions.removeAll(positions);
            } else {
                positions = new ArrayList<PositionInfo>();
            }
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String positionUserId = cursor.getString(cursor
                            .getColumnIndex("positionId"));
                    String positionName = cursor.getString(cursor
                            .getColumnIndex("positionTitle"));
                    if (!AppUtils.isEmpty(positionName)
                            && !AppUtils.isEmpty(positionUserId)) {
                        PositionInfo positionInfo = new PositionInfo();
                        positionInfo.setPositionId(positionUserId);
                        positionInfo.setPositionTitle(positionName);
                        positions.add(positionInfo);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            positionTitles = null;
            if (positions != null && positions.size() > 0) {
                positionTitles = new String[positions.size()];
                int i = 0;
                for (PositionInfo positionInfo : positions) {
                    positionTitles[i++] = positionInfo.getPositionTitle();
                }
                selectedPosition = positions.get(0);
                tvPosition.setText(selectedPosition.getPositionTitle());
                if (positions.size() <= 1) {
                    vPositionLayout.setVisibility(View.GONE);
                } else {
                    vPositionLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private LinearLayout vPunishmentLayout;
    private TextView tvQProblemTypeLabel;

    private MaintainTaskRecordManager qpiProjectTaskUtil;
    private GridView gvRecordAttachment;
    private ListView lvSubStandard;
    private boolean hasMeasured;
    private String taskForm = "1";
    /**
     * Pending sync entries. onMessage removes one per message 30 and closes the screen when the
     * list becomes empty.
     */
    private List<Long> syncTaskList = new ArrayList<>();

    @Override
    public void onClick(View v) {
        // The checks run in order and stop at the first failure, each showing a toast. Passing all
        // of them builds the InspectionRecord for SubmitDetailTask.
        if (v == mBtnRight) {
            String problemTypeText = tvProblemType.getText().toString();
            // A problem type is required only when selection is enabled, its row is visible, and
            // the form is not in order mode.
            if (shouldSelectProblemType
                    && problemTypeLayout.getVisibility() == View.VISIBLE
                    && !newMaintainOrder) {
                if (AppUtils.isEmpty(problemTypeText) || problemType == null) {
                    Toast.makeText(this, R.string.please_select_problem_type,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }


            String text = etQpiSampleRecord.getText().toString();

            // Visit results need either text or an attachment.
            if (visitResult && AppUtils.isEmpty(text) &&
                    (attachments == null || attachments.size() < 1) && !isHaveTempAttachments) {
                Toast.makeText(this, R.string.attachment_can_not_null,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Both branches require an attachment unless stored attachments or detail rows exist.
            // An empty record is then replaced by the default rectification text.
            if (AppUtils.isEmpty(text)) {
                if ((attachments == null || attachments.size() < 1) && !isHaveTempAttachments && !isHaveDetailRecord) {
                    Toast.makeText(this, R.string.attachment_can_not_null,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                text = AppUtils.getResString(mContext, R.string.task_record_default_rect);
            } else {
                if (((attachments == null || attachments.size() < 1) && !isHaveTempAttachments && !isHaveDetailRecord)) {
                    Toast.makeText(this, R.string.attachment_can_not_null,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }


            // Direct orders need an attachment even when detail rows exist.
            if (toOrder && ((attachments == null || attachments.size() < 1) && !isHaveTempAttachments)) {
                Toast.makeText(this, R.string.attachment_can_not_null,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // xml非法字符转义
            text = AppUtils.removeInvalidXmlChars(text);

            if (newMaintainOrder) {
                if (AppUtils.isEmpty(mOrderCateId) || AppUtils.isEmpty(tvProblemType.getText().toString())) {
                    Toast.makeText(this, R.string.store_order_cate,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (visitResult) {
            }

            // With the checkbox checked, a visible deadline row must hold a date. Unchecked always
            // sends an empty deadline.
            String deadline = etDeadline.getText().toString();
            if (ck_DefaultRect.isChecked()) {
                if (deadlineLayout.getVisibility() == View.VISIBLE) {
                    if (AppUtils.isEmpty(deadline)) {
                        Toast.makeText(this, R.string.qpi_dealine_required,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            } else {
                deadline = "";
            }
            String punishmentValues = etPunishmentValue.getPunishmentValues();
            String personToPunish = etPersonToPunish.getText().toString();
            // In corrective mode, filling either penalty field requires both. The value must lie
            // between 0 and score: with score 5, "3" passes and "6", "-1" or "x" are rejected.
            if (!newMaintainOrder  && !visitResult) {
                if (!AppUtils.isEmpty(punishmentValues)
                        || !AppUtils.isEmpty(personToPunish)) {
                    if (AppUtils.isEmpty(punishmentValues)) {
                        Toast.makeText(this,
                                R.string.qpi_detail_punishment_value_null,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        double toPunishScore = Double
                                .parseDouble(punishmentValues);
                        if (toPunishScore < 0 || toPunishScore > score) {
                            Toast.makeText(this,
                                    R.string.please_enter_correct_qpi_value,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (Exception e) {
                        Toast.makeText(this,
                                R.string.please_enter_correct_qpi_value,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (AppUtils.isEmpty(personToPunish)) {
                        Toast.makeText(this,
                                R.string.qpi_detail_person_punish_null,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    personToPunish = AppUtils.removeInvalidXmlChars(personToPunish);
                }

                if (AppUtils.isEmpty(tvAssignPerson.getText().toString())) {
                    Toast.makeText(this, R.string.follow_not_null,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (newMaintainOrder){
                if (AppUtils.isEmpty(mEtDetailAddress.getText().toString())) {
                    Toast.makeText(mContext, R.string.build_location_not_null,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // The location name is appended in parentheses: "Leak" with location "Gate" becomes
            // "Leak(Gate)".
            String temp = tvTaskLocatioin.getText().toString();
            if (!AppUtils.isEmpty(temp)) {
                text += "(" + temp + ")";
            }
            InspectionRecord qpiTaskDetailInfo = new InspectionRecord();
            String conclusion;
            // Order and visit submissions get the order conclusion. Everything else gets the
            // rectification conclusion.
            if (newMaintainOrder || visitResult) {
                conclusion = AppUtils.getResString(mContext, R.string.to_order);
            } else {
                conclusion = AppUtils.getResString(mContext, R.string.pendingtask_rectification);
            }
            qpiTaskDetailInfo.setConclusion(conclusion);
            qpiTaskDetailInfo.setRecord(text);
            qpiTaskDetailInfo.setCheckTypeStr("");
            qpiTaskDetailInfo.setServerTaskDetailId(tempTaskDetailId);
            qpiTaskDetailInfo.setToPunishScore(punishmentValues);
            qpiTaskDetailInfo.setPunishPerson(personToPunish);
            qpiTaskDetailInfo.setDeadline(deadline);
            qpiTaskDetailInfo.setFileId(fileId);

            if (problemType != null) {
                qpiTaskDetailInfo.setProblemTypeId(problemType.getProblemId());
                qpiTaskDetailInfo.setProblemTypeName(problemType
                        .getProblemName());
            } else {
                qpiTaskDetailInfo.setProblemTypeId("");
                qpiTaskDetailInfo.setProblemTypeName("");
            }

            if (subStandardLayout != null) {
                extendsColumn = subStandardLayout.buildExtendsColumnJson();
                qpiTaskDetailInfo.setExtendsColumn(extendsColumn);
            }

            // IDs are kept as a comma-wrapped list so the contains check matches whole IDs. "A@06"
            // plus list entries "A@06" and "B@06" gives ",A@06,B@06,", with the duplicate skipped.
            if (!AppUtils.isEmpty(devicePatrAddrIds)) {
                if (!devicePatrAddrIds.startsWith(",")) {
                    devicePatrAddrIds = "," + devicePatrAddrIds;
                }
                if (!devicePatrAddrIds.endsWith(",")) {
                    devicePatrAddrIds += ",";
                }
            }
            if (locationIdList.size() > 0) {
                if (AppUtils.isEmpty(devicePatrAddrIds))
                    devicePatrAddrIds = ",";
                for (String id : locationIdList) {
                    if (!AppUtils.isEmpty(id)
                            && !devicePatrAddrIds.contains("," + id + ",")) {
                        devicePatrAddrIds += id + ",";
                    }
                }
            }
            qpiTaskDetailInfo.setDevicePatrAddrIds(devicePatrAddrIds);
            qpiTaskDetailInfo.setReviewedUserId(tobeReviewedPersonIds);
            qpiTaskDetailInfo.setReviewedUserName(tobeReviewedPersonNames);
            // 设置分值
            if (!visitResult && !AppUtils.isEmpty(punishmentValues)
                    && !AppUtils.isEmpty(personToPunish)) {
                InspectionDetail detailInfo = new InspectionDetail();
                detailInfo.setId(taskRecord.getId());
                detailInfo.setScore(punishmentValues);
                detailInfo.setServerID(taskRecord.getServerID());
                detailInfo.setType(taskRecord.getType());
                detailInfo.setInterval(taskRecord.getInterval());
                taskRecord = detailInfo;
            }
            SubmitDetailTask task = new SubmitDetailTask(qpiTaskDetailInfo);
            task.execute();
        } else if (v == btnReview) {
            Intent intent = new Intent(this, QPIReviewActivity.class);
            intent.putExtra("QPI_LOCATION_IDS", mCheckpointId);
            intent.putExtra("qpi id extra name", mQpiId);
            intent.putExtra("QPI TASK ID EXTRA NAME", taskRecord
                    .getServerID());
            startActivityForResult(intent, REQUEST_REVIEW_ACTIVITY);
        } else if (v == mBtnSave) {
            String text = etQpiSampleRecord.getText().toString();
            if (AppUtils.isEmpty(text)) {
                text = AppUtils.getResString(mContext, R.string.task_record_default_rect);
            }
            // xml非法字符转义
            text = AppUtils.removeInvalidXmlChars(text);
            SaveDraftTask task = new SaveDraftTask(text);
            task.execute();
        } else if (v == personLayout) {
            onBtnPersonClicked(v);
        }
    }

    /**
     * Stores the form as a draft with record type 0 and status "2" through submitTaskReceipt, then
     * closes with RESULT_OK.
     */
    private class SaveDraftTask extends AsyncTask<Void, Void, Cursor> {
        private String mRecord = null;

        public SaveDraftTask(String record) {
            mRecord = record;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            return saveDraft();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            onDraftSaved(result);
        }

        protected Cursor saveDraft() {
            TaskState taskState = new TaskState();
            taskState.setId(taskRecord.getId());
            taskState.setTaskId(taskRecord.getServerID());
            taskState.setRecordType(0);
            taskState.setLastTempTaskDetailId(tempTaskDetailId);
            taskState.setProject(selectedProject);
            taskState.setPosition(selectedPosition);
            // Locations travel in the task state, while the record's own location field is left
            // empty.
            taskState.setLocationIdList(locationIdList);
            taskState.setLocationRecord(mLocationScanRecord);
            taskState.setAttachments(attachments);

            String qpiId = null;
            if (AppUtils.isEmpty(taskRecord.getServerID())) {

                Cursor cursor = getContentResolver().query(
                        QPIPhoneProvider.QPI_LIST_URI,
                        new String[]{"qpiId"},
                        "_id = '" + taskRecord.getId() + "' ",
                        null,
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        qpiId = cursor.getString(0);
                        taskState.setQpiId(qpiId);
                    }
                    cursor.close();
                }
            } else {
                Cursor cursor = getContentResolver().query(
                        QPIPhoneProvider.TASK_URI,
                        new String[]{"qpiId"},
                        "serverTaskId = '" + taskRecord.getServerID() + "' ",
                        null,
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        qpiId = cursor.getString(0);
                        taskState.setQpiId(qpiId);
                    }
                    cursor.close();
                }
            }

            SharedPreferences preferences = QPIApplication.sharedPreferences;
            String checkerAccount = preferences.getString(
                    "userAccount", null);
            String checkerName = preferences.getString(
                    "userName", "");

            InspectionRecord r = new InspectionRecord();
            r.setServerTaskId(taskRecord.getServerID());
            r.setUserAccount(checkerAccount);
            r.setCheckerAccount(checkerAccount);
            r.setCheckerName(checkerName);
            if (qpiPerson != null) {
                r.setReCheckerAccount(qpiPerson.getUserAccount());
                r.setReCheckerAccountName(qpiPerson.getUserName());
            }
            r.setReviewedUserId("");
            r.setReviewedUserName("");
            r.setStatus(String.valueOf(2));
            r.setRecord(mRecord);
            r.setCheckType("");
            r.setDeadline(etDeadline.getText().toString());
            r.setDevicePatrAddrIds("");
            // The conclusion is the draft label followed by the rectification label in
            // parentheses.
            String conclusion = getResources().getString(R.string.draft_record)
                    + "("
                    + getResources().getString(R.string.pendingtask_rectification) + ")";
            r.setConclusion(conclusion);
            r.setToPunishScore(etPunishmentValue.getPunishmentValues());
            r.setPunishPerson(etPersonToPunish.getText().toString());
            // Problem type
            if (problemType != null) {
                r.setProblemTypeId(problemType.getProblemId());
                r.setProblemTypeName(problemType.getProblemName());
            }
            r.setAttachments("");
            taskState.setQpiTaskDetailInfo(r);
            // The returned server ID is written back into taskRecord, the same way submitDetail
            // does.
            String serverId = qpiProjectTaskUtil.submitTaskReceipt(taskState);
            UserActionLog.log("XMHC", "Storage","任务 " + serverId +" 保存了一条草稿");
            qpiProjectTaskUtil.updateColleagueHistory(qpiPerson.getUserAccount(),
                    System.currentTimeMillis() + "");
            taskRecord.setServerID(serverId);
            return null;
        }

        protected void onDraftSaved(Cursor c) {
            super.onPostExecute(c);
            Toast.makeText(
                    mContext,
                    getResources().getString(
                            R.string.new_draft_successfully),
                    Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            closeActivity();
        }

    }

    /**
     * The loaded list backs AlertDialogListener, which indexes it by the tapped row position.
     */
    @Override
    public void onProblemTypesLoaded(ArrayList<ProblemItem> newProblemTypeList,
                                     String[] newProblemTypeNames) {
        this.problemTypeList = newProblemTypeList;
        this.problemTypeNames = newProblemTypeNames;
    }

    /**
     * Each loaded name is appended to the location label, so "Gate" and then "Hall" shows
     * "Gate,Hall". The location record keeps only the last one, stamped with the current time so
     * submission includes it.
     */
    @Override
    public void onCheckPointLoaded(String objcetId, String newCodeNumber,
                                   String objectCarCode) {
        if (objectCarCode != null) {
            String oldText = tvTaskLocatioin.getText().toString();
            String s = AppUtils.isEmpty(oldText) ? objectCarCode : oldText
                    + "," + objectCarCode;
            tvTaskLocatioin.setText(s);

            mLocationScanRecord.setCheckPointId(objcetId);
            mLocationScanRecord.setCheckPointName(objectCarCode);
            mLocationScanRecord.setScanTime(AppUtils.getCurrentTime());
        }

    }

    /**
     * Order mode opens the category picker and corrective mode opens the problem-type picker. Both
     * return under REQUEST_PROBLEN_TYPE and are told apart by the result extra.
     */
    public void onProblemTypeLayoutClicked(View v) {
        if (newMaintainOrder) {
            Intent mIntent = new Intent(mContext, QPIChooseMaintainCateActivity.class);
            startActivityForResult(mIntent, REQUEST_PROBLEN_TYPE);
        } else {
            Intent intent = new Intent(mContext, QPIChoosedProblemTypeActivity.class);
            startActivityForResult(intent, REQUEST_PROBLEN_TYPE);
        }

    }

    /**
     * Selects the first loaded project, or the first common project when there are any, and
     * enables the picker only when more than one project exists. It then builds the popup and
     * loads positions for the chosen project.
     */
    private FilteredProjectQueryTask.FilteredProjectQueryListener projectLoaderListener = new FilteredProjectQueryTask.FilteredProjectQueryListener() {
        @Override
        public void onProjectsLoaded(ArrayList<ProjectInfo> projects,
                                     ArrayList<ProjectInfo> commonProjectList) {
            if (projects != null) {
                allProjects = new ArrayList<ProjectInfo>();
                allProjects.addAll(projects);
                if (allProjects != null && allProjects.size() > 0) {
                    selectedProject = allProjects.get(0);
                    tvProject.setText(selectedProject.getProjectName());
                    if (allProjects.size() > 1) {
                        imgbtnProject.setVisibility(View.VISIBLE);
                    } else {
                        projectLayout.setClickable(false);
                    }
                }

                if (commonProjectList != null && commonProjectList.size() > 0) {
                    commonProjects = new ArrayList<ProjectInfo>();
                    commonProjects.addAll(commonProjectList);
                    selectedProject = commonProjects.get(0);
                    tvProject.setText(selectedProject.getProjectName());
                }
                if (selectedProject != null) projectId = selectedProject.getProjectId();
            }

            int screenHeightInPixel = AppUtils.getScreenSize(
                    QPICorrectiveActivity.this).height;
            projectSpinnerPopup = new ProjectSelectPopup(mContext, commonProjects,
                    allProjects, projectSpinnerListener, screenHeightInPixel);
            PositionLoadTask task = new PositionLoadTask();
            task.execute();
        }
    };

    /**
     * The chosen project is read from the tag of the row's name view. Changing it reloads the
     * positions for that project.
     */
    private OnItemClickListener projectSpinnerListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
            ProjectSelectPopup.ProjectViewHolder holder = (ProjectSelectPopup.ProjectViewHolder) v
                    .getTag();
            selectedProject = (ProjectInfo) holder.tvProjectName.getTag();
            projectId = selectedProject.getProjectId();
            tvProject.setText(selectedProject.getProjectName());
            projectSpinnerPopup.dismiss();
            (new PositionLoadTask()).execute();
        }

    };

    /**
     * The placeholder opens the media screen, whose result goes to MediaResultTask. Other items
     * open the local file, and items with pathType 277 are first downloaded by fileId.
     */
    private OnItemClickListener gvListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            MediaAttachment attachment = mAttachmentsDataHolder.get(position);
            if (attachment != null) {
                if (attachment.pathType == 289) {
                    // 添加附件
                    Intent intent = new Intent(QPICorrectiveActivity.this, QPIMediaActivity.class);
                    intent.putExtra("locationName", tvTaskLocatioin.getText().toString());
                    startActivityForResult(intent, REQUEST_QPI_ATTACHMENT);
                } else if (attachment.pathType != 277) {
                    mProgressDialog = AppUtils.showProgressDialogById(QPICorrectiveActivity.this, -1,
                            R.string.please_wait_for_a_sec, true, false, mProgressDialog);
                    AppUtils.openAttachment(attachment.mediaFile.getPath(), QPICorrectiveActivity.this,
                            mProgressDialog);
                } else if (attachment.pathType == 277) {
                    // 服务器附件，先下载
                    mProgressDialog = AppUtils.showProgressDialogById(QPICorrectiveActivity.this, -1,
                            R.string.download_in_progress, true, false, mProgressDialog);
                    DownloadListener downloadListener = new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            mProgressDialog.dismiss();
                        }
                    };
                    DownloadTask downloadTask = new DownloadTask(QPICorrectiveActivity.this);
                    downloadTask.setListener(downloadListener);
                    downloadTask.execute(new String[]{attachment.fileId});
                }
            }
        }
    };

    /**
     * The placeholder gets no menu. Items with pathType 277 get the menu, but Delete does nothing
     * for them.
     */
    private AdapterView.OnItemLongClickListener gvLongListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            final MediaAttachment holder = mAttachmentsDataHolder.get(position);
            if (holder.pathType != 289) {
                String[] items = {AppUtils.getResString(mContext, R.string.delete),
                        AppUtils.getResString(mContext, R.string.cancel)};
                new AlertDialog.Builder(mContext)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                                if (which == 0 && holder.pathType != 277) {
                                    boolean deleted;
                                    // Items with a fileId are deleted through the manager. Others
                                    // are only removed from attachments. Only a successful delete
                                    // removes the grid item and the file and sets isDeleteFile, so
                                    // closing later reports RESULT_OK.
                                    if (!AppUtils.isEmpty(holder.fileId)) {
                                        deleted = qpiProjectTaskUtil.deleteAttachmentByFileId(holder.fileId);
                                    } else {
                                        attachments.remove(holder.mediaFile.getPath());
                                        deleted = true;
                                    }
                                    if (deleted) {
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
     * Same open-or-download handling as gvListener, but the attachment comes from the view tag and
     * there is no placeholder case.
     */
    private OnClickListener listener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            MediaAttachment attachment = (MediaAttachment) v.getTag();
            if (attachment != null) {
                if (attachment.pathType != 277) {
                    mProgressDialog = AppUtils.showProgressDialogById(QPICorrectiveActivity.this, -1,
                            R.string.please_wait_for_a_sec, true, false, mProgressDialog);
                    AppUtils.openAttachment(attachment.mediaFile.getPath(), QPICorrectiveActivity.this,
                            mProgressDialog);
                } else if (attachment.pathType == 277) {
                    mProgressDialog = AppUtils.showProgressDialogById(QPICorrectiveActivity.this, -1,
                            R.string.download_in_progress, true, false, mProgressDialog);
                    DownloadListener downloadListener = new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            mProgressDialog.dismiss();
                        }
                    };
                    DownloadTask downloadTask = new DownloadTask(QPICorrectiveActivity.this);
                    downloadTask.setListener(downloadListener);
                    downloadTask.execute(new String[]{attachment.fileId});
                }
            }
        }
    };

    /**
     * The dialog to dismiss is stored on the row view's tag under the item layout ID. The deadline
     * is derived the same way as in applyProblemType.
     */
    public OnItemClickListener AlertDialogListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Dialog dialog = (Dialog) v
                    .getTag(R.layout.view_alertdialog_item);
            dialog.dismiss();
            problemType = problemTypeList.get(position);
            tvProblemType.setText(problemType.getProblemName());
            String problemLimitDay = problemType.getProblemLimitDay();
            int day = 0;
            try {
                if (!AppUtils.isEmpty(problemLimitDay)) {
                    day = Integer.parseInt(problemLimitDay);
                    day -= 1;
                    if (day < 0) {
                        day = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                day = 0;
            }
            final long longDay = day * 24 * 60 * 60 * 1000L;
            final String currentTime = AppUtils.formatMillis(
                    new Date().getTime(), "yyyy-MM-dd");
            final long cur = AppUtils.parseDate(currentTime,
                    "yyyy-MM-dd").getTime();
            String deadline = AppUtils.formatMillis(cur + longDay,
                    "yyyy-MM-dd");
            etDeadline.setText(deadline);
            etDeadline.setTag(etDeadline.getText().toString());
            if (!ck_DefaultRect.isChecked()) {
                etDeadline.setText("");
            }
        }
    };

    /**
     * Required by ProblemTypeTask.ProblemTypeListener. Main problems are not used on this screen.
     */
    @Override
    public void onMainProblemsLoaded(ArrayList<String> arg0) {

    }

    @Override
    public void onMessage(int what, String contentString, Object content) {
        switch (what) {
            case 30:
                // Message 30 counts down syncTaskList in order or visit mode. When the last entry
                // is gone, the IDs are returned and the screen closes.
                if ((newMaintainOrder || visitResult) && syncTaskList.size() > 0) {//即时同步
                    syncTaskList.remove(0);
                    if (syncTaskList.size() == 0) {
                        Intent intent = new Intent();
                        intent.putExtra("qpi id extra name", _id);
                        intent.putExtra("serverTaskId", serverId);
                        this.setResult(Activity.RESULT_OK, intent);
                        AppUtils.dismissDialog(mProgressDialog);
                        closeActivity();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sent back as the "qpi id extra name" extra on a successful submit or completed sync.
     */
    private long _id;


}
