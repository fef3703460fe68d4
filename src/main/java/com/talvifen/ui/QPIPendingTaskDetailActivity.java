/*
 * Shows one inspection task stored in the local content provider and sends the user to the screens
 * that record, satisfy, correct, punish, close or reassign it. onCreate takes either a local row
 * id or a server task id from the intent and starts TaskLoadTask. On a background thread that task
 * fills shared fields such as mId, taskId, projectId, type, qpiTaskFrom, relationship, info and
 * the three address lists. Its onPostExecute then binds the views, decides which bottom bars show,
 * and chains RecordLoadTask to list the task's detail records. Results from launched screens, the
 * "UPDATE_FINISHED" broadcast and sync progress arriving through onMessage all end in another
 * load. The action handlers read mTaskDetail and info, so they need a load to have finished first.
 */
package com.talvifen.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.companytask.ui.CompanyTaskRecordActivity;
import com.talvifen.model.InspectionDetail;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.InspectionTask;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.QpiDetail;
import com.talvifen.maintain.ui.NewOrderActivity;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.customviews.OprationBottomBar;
import com.talvifen.ui.customviews.QPIRecordLayout;
import com.talvifen.util.AppUtils;
import com.talvifen.util.ConfigManager;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.checkpoint.TaskLocationDao;
import com.talvifen.verification.convert.TaskConvertTask;
import com.talvifen.verification.data.model.QPITaskBean;
import com.talvifen.verification.data.sync.DataSyncTask;
import com.talvifen.verification.data.sync.SingleTaskSyncTask;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements MessageListener2 so sync code can report progress and outcomes through onMessage.
 * Implements View.OnClickListener for the to-order layout registered in initViews.
 */
public class QPIPendingTaskDetailActivity extends BaseFlingActivity implements View.OnClickListener,
        MessageRunnable.MessageListener2 {
    /**
     * Request codes are distinct so onActivityResult can route each returning screen.
     * REQUEST_QPI_CORRECTIVE_ACTIVITY is shared by the corrective screen and the new-order screen.
     * REQUEST_QPI_ORDER_RECORD_ACTIVITY is the only public one.
     */
    private static final int REQUEST_QPI_RECORD_ACTIVITY = 273;
    private static final int REQUEST_QPI_SATISFIED_ACTIVITY = 274;
    private static final int REQUEST_QPI_CORRECTIVE_ACTIVITY = 275;
    private static final int REQUEST_QPI_PUNISHMENT_ACTIVITY = 276;
    private static final int REQUEST_COMPANY_RECORD_ACTIVITY = 277;
    private static final int REQUEST_PROJECT_SELECTION_ACTIVITY = 278;
    public static final int REQUEST_QPI_ORDER_RECORD_ACTIVITY = 279;
    private static final int REQUEST_QPI_DETAIL = 280;
    private Context mContext;
    /**
     * When this is "2", every action button goes to the company-task record screen instead of the
     * per-kind screens. TaskLoadTask sets it from the taskFrom column and uses "0" when that
     * column is empty.
     */
    private String qpiTaskFrom = "0";
    private TextView tvQPiStatus = null;
    private TextView tvItemName = null;
    private TextView tvQpiCode = null;
    private TextView tvQpiValue = null;
    private TextView tvQpiContentDescription = null;
    private TextView tvQpiMethod = null;
    private TextView tvEvalStandard = null;
    private TextView tvEvalScore = null;
    private TextView tvQpiDutyLocation = null;
    private TextView tvQpiTodoLocation = null;
    private TextView tvQpiCoverageRate = null;
    private TextView tvQpiCheckedLocation = null;
    private TextView tvQpiCurrentCoverageRate = null;
    private ImageView tvQpiTodoLocationArrow = null;
    private ImageView tvQpiCheckedLocationArrow = null;
    private ImageView tvQpiDutyLocationArrow = null;
    private ImageView ivEvalStandardDivider = null;
    private ImageView ivEvalScoreDivider = null;
    private OprationBottomBar bottomBar = null;
    private View secondaryBottomBar = null;
    private LinearLayout toOrderLayout = null;

    private TextView mTvCorrective;
    private View evalStandardLayout = null;
    private View evalScoreLayout = null;
    /**
     * Built by TaskLoadTask and assigned only in its onPostExecute. Stays null until the first
     * load finishes, and every action handler dereferences it.
     */
    private InspectionTask mTaskDetail = null;
    private LinearLayout recordLayout = null;
    /**
     * RecordLoadTask appends each record it shows here. Nothing in this class removes entries, so
     * each reload adds more.
     */
    private ArrayList<Object> detailList = new ArrayList<Object>();
    private ProgressDialog mProgressDialog = null;
    private AlertDialog mAttachmentDialog = null;
    private TextView mAttachmentMessage = null;
    private TextView mAttachmentProcess = null;
    private TextView mAttachmentPercentage = null;
    private ProgressBar mAttachmentProcessBar = null;
    private View projectLayout = null;
    private View imageView = null;
    private ArrayList<ProjectInfo> projects = null;
    private Handler mChildHandler = null;
    /**
     * Local _id of the task row, or -1 while unknown. When it is -1, TaskLoadTask queries by the
     * server id in taskId. Once a row is found, mId is set so later loads query by _id.
     */
    private long mId = -1;
    private boolean mComeFromProblem;
    private Button btnRight = null;
    /**
     * Task status from the status column, or -10 before any load. TaskLoadTask maps 1 to 4 to
     * status text. RecordLoadTask downloads missing detail records only when this is 2 or 3.
     */
    private int type = -10;
    private String oriUser = null;
    /**
     * Colleague relationship that TaskLoadTask resolves for the chosen follow-up account. A load
     * that finds no colleague row does not reset it. It is forwarded to the satisfied and company
     * record screens only when non-empty.
     */
    private String relationship = null;
    /**
     * Server task id. It comes from the intent at first and is overwritten from the serverTaskId
     * column on each successful load. RecordLoadTask, the location lookups, the project update and
     * single-task sync all key on it.
     */
    private String taskId = null;
    private QpiDetail info = null;
    private String projectId = null;
    /**
     * Replaced in onCreate by the intent extra, which can be null when the extra is absent. Each
     * launch checks it with AppUtils.isEmpty before forwarding it.
     */
    private String locationId = "";
    /**
     * Value of the taskMaintainTaskId column from the last load. getRepairOrderCode uses it to
     * choose between null and the "undownload" text when no order row exists.
     */
    private String repairOrderId = null;

    /**
     * These three lists are filled by TaskLoadTask. The to-do list is derived from the duty and
     * done lists. updateCoverageViews replaces any null list with an empty one. The three location
     * click handlers call size() on them, so they need a finished load.
     */
    private ArrayList<String> mDutyAddressIds;
    private ArrayList<String> mDoneAddressIds;
    private ArrayList<String> mTodoAddressIds;
    private TaskLocationDao checkPointUtil = null;

    private String mUserAccount = null;
    private String mUserName = null;
    private String mUserId = null;

    private boolean isMaintain;

    /**
     * When true, the next message 30 only clears this flag and skips the dismiss, toast and reload
     * that otherwise follow.
     */
    private boolean isSyncAllDoing = false;

    /**
     * Local _id of the linked QPI row, set when the QPI query finds a match. onQpiCodeClicked
     * opens the QPI detail only when this is not -1.
     */
    private long qpiId = -1;
    private boolean shouldSyncFirst;
    /**
     * Set when any launched screen returns RESULT_OK. The back button then reports RESULT_OK to
     * this activity's caller.
     */
    private boolean isOperationTask = false;

    /**
     * Reloads when another component broadcasts "UPDATE_FINISHED". It uses the local id when
     * known, otherwise the server id, and does nothing when neither is set.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if ("UPDATE_FINISHED".equals(action)) {
                if (mId != -1) {
                    loadTaskDetail(mId);
                } else {
                    if (!AppUtils.isEmpty(taskId)) {
                        loadTaskDetail(-1);
                    }
                }
            }
        }
    };

    /**
     * mComeFromProblem is read before initViews because initViews chooses which rows to show from
     * it. If the intent carries neither a local id nor a server id, no load starts and mTaskDetail
     * stays null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pending_task_detail);
        mContext = this;
        Intent intent = getIntent();
        if (intent != null) {
            mComeFromProblem = intent.getBooleanExtra("COME_FROM_PROBLEM", false);
        }
        initViews();

        checkPointUtil = new TaskLocationDao(QPIPendingTaskDetailActivity.this);
        if (intent != null) {
            long id = intent.getLongExtra("qpi id extra name", -1);
            taskId = intent.getStringExtra("QPI TASK ID EXTRA NAME");
            locationId = intent.getStringExtra("QPI_LOCATION_IDS");
            if ("fromMessage".equals(intent.getAction())) {

            }
            // A positive local id wins over the server id. loadTaskDetail(-1) relies on the taskId
            // field assigned just above.
            if (id != -1) {
                mId = id;
                loadTaskDetail(id);
            } else if (!AppUtils.isEmpty(taskId)) {
                loadTaskDetail(-1);
            }
        }
    }

    /**
     * The receiver is registered in onResume and removed in onStop, so broadcasts are heard only
     * between those two callbacks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mBroadcastReceiver, new IntentFilter("UPDATE_FINISHED"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The catch keeps onStop from failing in that case.
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * TaskLoadTask picks its row from the mId and taskId fields, not from the argument.
     * THREAD_POOL_EXECUTOR lets the load run in parallel with other AsyncTasks instead of queueing
     * behind them on the default serial executor.
     */
    @SuppressLint("NewApi")
    private void loadTaskDetail(long taskId) {
        new TaskLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Outside the problem flow, it makes the QPI value, content, method, duty, coverage and to-do
     * rows visible and hides the QPI code arrow. From the problem flow, it only relabels the
     * checked-location row. It also caches the view references and the signed-in user's account,
     * id and name from preferences.
     */
    private void initViews() {
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setBackgroundResource(R.drawable.btn_sync_bg);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.task_detail);
        if (!mComeFromProblem) {
            findViewById(R.id.iv_QpiValueLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_QpiValueLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_QpiContentDescriptionLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_QpiContentDescriptionLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_QpiMethodLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_QpiMethodLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_QpiDutyLocationLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_QpiDutyLocationLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_QpiDutyLocationLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_QpiCoverageRateLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_QpiCoverageRateLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.ivQpiCurrentCoverageRateDivider).setVisibility(View.VISIBLE);
            findViewById(R.id.tvQpiCurrentCoverageRateLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_QpiTodoLocationLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_QpiTodoLocationLabel).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_QpiTodoLocationLabel).setVisibility(View.VISIBLE);

            findViewById(R.id.tvQpiCodeArrow).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tvQpiCheckedLocationLabel)).setText(R.string.problem_location);
        }
        tvQPiStatus = (TextView) findViewById(R.id.tvQpiStatus);
        tvItemName = (TextView) findViewById(R.id.tvItemName);
        tvQpiCode = (TextView) findViewById(R.id.tvQpiCode);
        tvQpiValue = (TextView) findViewById(R.id.tvQpiValue);
        tvQpiContentDescription = (TextView) findViewById(R.id.tvQpiContentDescription);
        tvQpiMethod = (TextView) findViewById(R.id.tvQpiMethod);
        tvQpiDutyLocation = (TextView) findViewById(R.id.tvQpiDutyLocation);
        tvQpiCoverageRate = (TextView) findViewById(R.id.tvQpiCoverageRate);
        tvQpiCheckedLocation = (TextView) findViewById(R.id.tvQpiCheckedLocation);
        tvQpiTodoLocation = (TextView) findViewById(R.id.tvQpiTodoLocation);
        tvQpiCurrentCoverageRate = (TextView) findViewById(R.id.tvQpiCurrentCoverageRate);
        tvQpiDutyLocationArrow = (ImageView) findViewById(R.id.tvQpiDutyLocationArrow);
        tvQpiCheckedLocationArrow = (ImageView) findViewById(R.id.tvQpiCheckedLocationArrow);
        tvQpiTodoLocationArrow = (ImageView) findViewById(R.id.tvQpiTodoLocationArrow);
        recordLayout = (LinearLayout) findViewById(R.id.record_layout);
        bottomBar = (OprationBottomBar) findViewById(R.id.bottom_bar);
        secondaryBottomBar = findViewById(R.id.secondary_bottom_bar);
        toOrderLayout = (LinearLayout) findViewById(R.id.ToOrderLayout);
        mTvCorrective = (TextView) findViewById(R.id.tv_correctiveLayout);
        evalStandardLayout = findViewById(R.id.evalStandardLayout);
        evalScoreLayout = findViewById(R.id.evalScoreLayout);
        tvEvalStandard = (TextView) findViewById(R.id.tvEvalStandard);
        ivEvalStandardDivider = (ImageView)findViewById(R.id.iv_eval_standard_divider_line);
        tvEvalScore = (TextView) findViewById(R.id.tvEvalScore);
        ivEvalScoreDivider = (ImageView)findViewById(R.id.iv_eval_score_divider_line);
        projectLayout = findViewById(R.id.projectLayout);
        imageView = findViewById(R.id.ivArrow);
        // The account is compared with the task's userAccount and originaluserAccount, and the id
        // scopes the QPI, colleague and repair-order queries. The name is compared with the
        // inspector to decide whether action bars show; all three default to an empty string.
        mUserAccount = QPIApplication.getPreference("userAccount", "");
        mUserId = QPIApplication.getPreference("userId", "");
        mUserName = QPIApplication.getPreference("userName", "");

        toOrderLayout.setOnClickListener(this);
    }

    /**
     * Tells the caller to refresh only when a launched screen reported RESULT_OK during this
     * visit.
     */
    public void onBtnBackClicked(View view) {
        if (this.isOperationTask){
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Syncs the current server task id on the HTTP thread pool. The SingleTaskSyncTask is created
     * when the Runnable is built, on the UI thread, with a null second argument. The sync itself
     * runs on the pool.
     */
    public void onBtnRightClicked(View view) {
        ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {
            SingleTaskSyncTask syncSingleTask = new SingleTaskSyncTask(mContext,null);
            @Override
            public void run() {
                syncSingleTask.syncSingleTask(taskId);
            }
        });
    }

    /**
     * For company tasks it delegates to launchCompanyTaskRecord with subtitle 0. Otherwise it
     * opens the sample record screen with record type 0. Location and project ids are forwarded
     * only when non-empty. Both paths need mTaskDetail and info from a finished load.
     */
    public void onQpiRecordClicked(View view) {
        if ("2".equals(qpiTaskFrom)) {
            launchCompanyTaskRecord(taskId, type, mTaskDetail.getScore(), oriUser,
                    0, mTaskDetail.getEvalScore());
        } else {
            InspectionDetail detail = new InspectionDetail();
            detail.setTaskId(String.valueOf(mTaskDetail.getId()));
            detail.setRecordType(0);
            detail.setServerTaskId(mTaskDetail.getServerTaskId());
            detail.setScore(mTaskDetail.getScore());
            detail.setContentDesc(mTaskDetail.getContentDesc());
            detail.setCheckMethod(mTaskDetail.getCheckMethod());
            detail.setSync(mTaskDetail.getSync());
            detail.setTaskInterval(mTaskDetail.getTaskInterval());
            detail.setQpiCode(mTaskDetail.getQpiCode());
            detail.setProject(mTaskDetail.getProject());
            detail.setCategorySubdivision(info.getCategorySubdivesion());
            Intent intent = new Intent(this, QPISampleRecordActivity.class);
            if (!AppUtils.isEmpty(locationId)) {
                intent.putExtra("QPI_LOCATION_IDS", locationId);
            }
            if (!AppUtils.isEmpty(projectId)) {
                intent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
            }
            intent.putExtra("QPI TASK RECORD EXTRA NAME", detail);
            startActivityForResult(intent, REQUEST_QPI_RECORD_ACTIVITY);
        }
    }

    /**
     * Record type 1. Compared with the record path, it also passes the status code, original user,
     * status and maintain task id. The maintain extras are added when TaskLoadTask set isMaintain.
     * The relationship extra is added when it is non-empty.
     */
    public void onDoneClicked(View view) {
        if ("2".equals(qpiTaskFrom)) {
            launchCompanyTaskRecord(taskId, type, mTaskDetail.getScore(), oriUser,
                    1, mTaskDetail.getEvalScore());
        } else {
            InspectionDetail detail = new InspectionDetail();
            detail.setTaskId(String.valueOf(mTaskDetail.getId()));
            detail.setRecordType(1);
            detail.setServerTaskId(mTaskDetail.getServerTaskId());
            detail.setScore(mTaskDetail.getScore());
            detail.setType(type);
            detail.setOriginalUser(oriUser);
            detail.setContentDesc(mTaskDetail.getContentDesc());
            detail.setCheckMethod(mTaskDetail.getCheckMethod());
            detail.setSync(mTaskDetail.getSync());
            detail.setStatus(mTaskDetail.getStatus());
            detail.setTaskInterval(mTaskDetail.getTaskInterval());
            detail.setQpiCode(mTaskDetail.getQpiCode());
            detail.setProject(mTaskDetail.getProject());
            detail.setMaintainTaskId(mTaskDetail.getMaintainTaskId());
            detail.setCategorySubdivision(info.getCategorySubdivesion());
            Intent intent = new Intent(this, QPIRequestSatisfiedActivity.class);
            intent.putExtra("QPI TASK RECORD EXTRA NAME", detail);
            if (!AppUtils.isEmpty(projectId)) {
                intent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
            }
            if (!AppUtils.isEmpty(locationId)) {
                intent.putExtra("QPI_LOCATION_IDS", locationId);
            }
            if (isMaintain) {
                intent.putExtra("IS_MAINTAIN_PROBLEM", true);
                intent.putExtra("actionId", "1");
            }
            if (!AppUtils.isEmpty(relationship)) {
                intent.putExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME", relationship);
            }
            // Asks the satisfied screen to finish the task when the secondary bar is showing or
            // the stored coverage is exactly 0. For example, a stored rate of 0.005 is clamped to
            // 0.0 by updateCoverageViews, so this flag is set.
            if (secondaryBottomBar.getVisibility() == View.VISIBLE || Double.compare(mTaskDetail.getCoverageRate(), 0) == 0) {
                intent.putExtra("QPI_TASK_SHOULD_FINISH", true);
            }
            startActivityForResult(intent, REQUEST_QPI_SATISFIED_ACTIVITY);
        }
    }

    /**
     * Record type 2, or company subtitle 2. Maintain extras carry actionId "2" here, against "1"
     * on the satisfied path.
     */
    public void onCorrectiveClicked(View view) {
        if ("2".equals(qpiTaskFrom)) {
            launchCompanyTaskRecord(taskId, type, mTaskDetail.getScore(), oriUser,
                    2, mTaskDetail.getEvalScore());
        } else {
            InspectionDetail detail = new InspectionDetail();
            detail.setTaskId(String.valueOf(mTaskDetail.getId()));
            detail.setRecordType(2);
            detail.setServerTaskId(mTaskDetail.getServerTaskId());
            detail.setScore(mTaskDetail.getScore());
            detail.setContentDesc(mTaskDetail.getContentDesc());
            detail.setCheckMethod(mTaskDetail.getCheckMethod());
            detail.setStatus(mTaskDetail.getStatus());
            detail.setSync(mTaskDetail.getSync());
            detail.setTaskInterval(mTaskDetail.getTaskInterval());
            detail.setQpiCode(mTaskDetail.getQpiCode());
            detail.setProject(mTaskDetail.getProject());
            detail.setMaintainTaskId(mTaskDetail.getMaintainTaskId());
            detail.setCategorySubdivision(info.getCategorySubdivesion());
            Intent intent = new Intent(this, QPICorrectiveActivity.class);
            intent.putExtra("QPI TASK RECORD EXTRA NAME", detail);
            if (!AppUtils.isEmpty(projectId)) {
                intent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
            }
            if (isMaintain) {
                intent.putExtra("IS_MAINTAIN_PROBLEM", true);
                intent.putExtra("actionId", "2");
            }
            if (!AppUtils.isEmpty(locationId)) {
                intent.putExtra("QPI_LOCATION_IDS", locationId);
            }
            // The secondary bar shows for an inspector's task whose status is not 1, or for a
            // maintain task awaiting redistribution. Only in that state is the corrective screen
            // asked to assign.
            if (secondaryBottomBar.getVisibility() == View.VISIBLE) {
                intent.putExtra("QPI_TASK_SHOULD_ASSIGN", true);
            }
            startActivityForResult(intent, REQUEST_QPI_CORRECTIVE_ACTIVITY);
        }
    }

    /**
     * Company tasks get subtitle 2, the same as the corrective path. Other tasks open the
     * new-order screen for the current project under the corrective request code. Its returned
     * repairOrderId is then handled by the conversion branch in onActivityResult.
     */
    public void onToOrderClicked(View view) {
        if ("2".equals(qpiTaskFrom)) {
            launchCompanyTaskRecord(taskId, type, mTaskDetail.getScore(), oriUser,
                    2, mTaskDetail.getEvalScore());
        } else {
            Intent intent = new Intent(mContext, com.talvifen.maintain.ui.NewOrderActivity.class);
            intent.putExtra("orderFromType", "0");
            intent.putExtra("mProjectId", projectId);
            startActivityForResult(intent, REQUEST_QPI_CORRECTIVE_ACTIVITY);
        }
    }

    /**
     * Record type 3, or company subtitle 3. Unlike the satisfied path, it sends no status code,
     * original user or relationship.
     */
    public void onPunishmentClicked(View view) {
        if ("2".equals(qpiTaskFrom)) {
            launchCompanyTaskRecord(taskId, type, mTaskDetail.getScore(), oriUser,
                    3, mTaskDetail.getEvalScore());
        } else {
            InspectionDetail detail = new InspectionDetail();
            detail.setTaskId(String.valueOf(mTaskDetail.getId()));
            detail.setRecordType(3);
            detail.setServerTaskId(mTaskDetail.getServerTaskId());
            detail.setScore(mTaskDetail.getScore());
            detail.setContentDesc(mTaskDetail.getContentDesc());
            detail.setCheckMethod(mTaskDetail.getCheckMethod());
            detail.setStatus(mTaskDetail.getStatus());
            detail.setSync(mTaskDetail.getSync());
            detail.setTaskInterval(mTaskDetail.getTaskInterval());
            detail.setQpiCode(mTaskDetail.getQpiCode());
            detail.setProject(mTaskDetail.getProject());
            detail.setCategorySubdivision(info.getCategorySubdivesion());
            Intent intent = new Intent(this, QPIPunishmentActivity.class);
            intent.putExtra("QPI TASK RECORD EXTRA NAME", detail);
            if (!AppUtils.isEmpty(projectId)) {
                intent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
            }
            if (!AppUtils.isEmpty(locationId)) {
                intent.putExtra("QPI_LOCATION_IDS", locationId);
            }
            startActivityForResult(intent, REQUEST_QPI_PUNISHMENT_ACTIVITY);
        }
    }

    /**
     * The qpiId parameter receives mTaskDetail.getScore() at every call site and is stored with
     * setScore; taskStatus is stored with setType. The subtitle tells the company screen which
     * record kind to open; callers pass 0 to 3 in the same order as the record types. The whole
     * info object and the eval score are sent as extras.
     */
    private void launchCompanyTaskRecord(String taskId, int taskStatus, String qpiId, String user, int subtitle, String score) {
        InspectionDetail detail = new InspectionDetail();
        detail.setCompanyTaskId(taskId);
        detail.setType(taskStatus);
        detail.setScore(qpiId);
        detail.setOriginalUser(user);
        detail.setContentDesc(mTaskDetail.getContentDesc());
        detail.setCheckMethod(mTaskDetail.getCheckMethod());
        detail.setStatus(mTaskDetail.getStatus());
        detail.setSync(mTaskDetail.getSync());
        detail.setTaskInterval(mTaskDetail.getTaskInterval());
        detail.setQpiCode(mTaskDetail.getQpiCode());
        detail.setProject(mTaskDetail.getProject());
        detail.setCategorySubdivision(info.getCategorySubdivesion());
        Intent intent = new Intent(this, CompanyTaskRecordActivity.class);
        intent.putExtra("QPI TASK RECORD EXTRA NAME", detail);
        if (!AppUtils.isEmpty(relationship)) {
            intent.putExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME", relationship);
        }
        intent.putExtra("COMPANY TASK RECORD TYPE EXTRA NAME", subtitle);
        intent.putExtra("COMPANY TASK QPI INFO EXTRA NAME", info);
        intent.putExtra("EVAL SCORE EXTRA NAME", score);
        if (!AppUtils.isEmpty(projectId)) {
            intent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
        }
        startActivityForResult(intent, REQUEST_COMPANY_RECORD_ACTIVITY);
    }

    // 关闭
    public void onCloseLayoutClicked(View view) {
        // Opens the satisfied screen as a close request, with record type 1 and both close flags
        // set. Unlike onDoneClicked, it forwards no project, location or maintain extras.
        InspectionDetail detail = new InspectionDetail();
        detail.setTaskId(String.valueOf(mTaskDetail.getId()));
        detail.setRecordType(1);
        detail.setServerTaskId(mTaskDetail.getServerTaskId());
        detail.setScore(mTaskDetail.getScore());
        detail.setType(type);
        detail.setOriginalUser(oriUser);
        detail.setContentDesc(mTaskDetail.getContentDesc());
        detail.setCheckMethod(mTaskDetail.getCheckMethod());
        detail.setSync(mTaskDetail.getSync());
        detail.setStatus(mTaskDetail.getStatus());
        detail.setTaskInterval(mTaskDetail.getTaskInterval());
        detail.setQpiCode(mTaskDetail.getQpiCode());
        detail.setProject(mTaskDetail.getProject());
        detail.setCategorySubdivision(info.getCategorySubdivesion());
        Intent intent = new Intent(this, QPIRequestSatisfiedActivity.class);
        intent.putExtra("QPI TASK RECORD EXTRA NAME", detail);
        intent.putExtra("SHOULD_CLOSED", true);
        intent.putExtra("isClosed", true);
        if (!AppUtils.isEmpty(relationship)) {
            intent.putExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME", relationship);
        }
        startActivityForResult(intent, REQUEST_QPI_SATISFIED_ACTIVITY);
    }

    public void onProjectLayoutClicked(View view) {
        // The wait dialog is dismissed once the project query returns. The selection screen opens
        // only when a non-null list comes back and it is non-empty.
        mProgressDialog = AppUtils.showProgressDialogById(QPIPendingTaskDetailActivity.this,
                R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, false, false,
                mProgressDialog);
        // The trailing true is passed to FilteredProjectQueryTask, and only the first returned
        // list is used. The per-user list is ignored.
        new FilteredProjectQueryTask(this, new FilteredProjectQueryTask.FilteredProjectQueryListener() {
            @Override
            public void onProjectsLoaded(ArrayList<ProjectInfo> projects,
                                         ArrayList<ProjectInfo> projectsByUserId) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (projects != null) {
                    QPIPendingTaskDetailActivity.this.projects = projects;
                    if (QPIPendingTaskDetailActivity.this.projects != null
                            && QPIPendingTaskDetailActivity.this.projects.size() > 0) {
                        Intent intent = new Intent(QPIPendingTaskDetailActivity.this,
                                QPIProjectSelectionActivity.class);
                        intent.putExtra("QPI PROJECT LIST ID EXTRA NAME",
                                QPIPendingTaskDetailActivity.this.projects);
                        startActivityForResult(intent, REQUEST_PROJECT_SELECTION_ACTIVITY);
                    }
                }
            }
        }, true).execute2();
    }

    /**
     * Only a non-empty duty list opens the dialog. The list shows the strings returned by
     * getTaskDutyLocations as they are. The dialog is not cancelable, so only its cancel button
     * closes it.
     */
    public void onQpiDutyLocationClicked(View view) {
        if (mDutyAddressIds.size() > 0) {
            // 弹出一个对话框，显示应巡检点名称
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(this)
                    .inflate(R.layout.view_alertdialog_stye1, null);
            final Dialog dialog = (new AlertDialog.Builder(this)).create();
            dialog.setCancelable(false);
            dialog.show();
            // The content view, background and size are applied after show() because AlertDialog
            // installs its own layout when it is first shown. Content set earlier would be
            // replaced. The size is the full display in pixels.
            dialog.getWindow().setContentView(rl);
            dialog.getWindow().
                    setBackgroundDrawableResource(R.drawable.alertdialog_background);
            // 设置全屏模式，对话框填充整个屏幕
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            dialog.getWindow().setLayout(dm.widthPixels, dm.heightPixels);

            TextView tv = (TextView) rl.findViewById(R.id.tv_alertdialog_title);
            tv.setText(R.string.duty_location);
            ListView lv = (ListView) rl.findViewById(R.id.lv_alertdialog_list);
            lv.setAdapter(new AddressAdapter(dialog, mDutyAddressIds));
            // 取消按钮
            tv = (Button) rl.findViewById(R.id.btn_alertdialog_cancel);
            tv.setText(R.string.cancel);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Same dialog as the duty list, titled for checked locations and filled from the done list.
     * Nothing opens when that list is empty.
     */
    public void onQpiCheckedLocationClicked(View view) {
        if (mDoneAddressIds.size() > 0) {
            // 弹出一个对话框，显示已巡检点名称
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(this)
                    .inflate(R.layout.view_alertdialog_stye1, null);
            final Dialog dialog = (new AlertDialog.Builder(this)).create();
            dialog.setCancelable(false);
            dialog.show();
            dialog.getWindow().setContentView(rl);
            dialog.getWindow().
                    setBackgroundDrawableResource(R.drawable.alertdialog_background);
            // 设置全屏模式，对话框填充整个屏幕
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            dialog.getWindow().setLayout(dm.widthPixels, dm.heightPixels);

            TextView tv = (TextView) rl.findViewById(R.id.tv_alertdialog_title);
            tv.setText(R.string.checked_location);
            ListView lv = (ListView) rl.findViewById(R.id.lv_alertdialog_list);
            lv.setAdapter(new AddressAdapter(dialog, mDoneAddressIds));
            // 取消按钮
            tv = (Button) rl.findViewById(R.id.btn_alertdialog_cancel);
            tv.setText(R.string.cancel);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Same dialog again, listing the to-do locations computed by TaskLoadTask. Nothing opens when
     * that list is empty.
     */
    public void onQpiTodoLocationClicked(View view) {
        if (mTodoAddressIds.size() > 0) {
            // 弹出一个对话框，显示待巡检点名称
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(this)
                    .inflate(R.layout.view_alertdialog_stye1, null);
            final Dialog dialog = (new AlertDialog.Builder(this)).create();
            dialog.setCancelable(false);
            dialog.show();
            dialog.getWindow().setContentView(rl);
            dialog.getWindow().
                    setBackgroundDrawableResource(R.drawable.alertdialog_background);
            // 设置全屏模式，对话框填充整个屏幕
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            dialog.getWindow().setLayout(dm.widthPixels, dm.heightPixels);

            TextView tv = (TextView) rl.findViewById(R.id.tv_alertdialog_title);
            tv.setText(R.string.todo_place);
            ListView lv = (ListView) rl.findViewById(R.id.lv_alertdialog_list);
            lv.setAdapter(new AddressAdapter(dialog, mTodoAddressIds));
            // 取消按钮
            tv = (Button) rl.findViewById(R.id.btn_alertdialog_cancel);
            tv.setText(R.string.cancel);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Only RESULT_OK results are handled, and any of them marks the task as operated on so the
     * back button reports RESULT_OK. Cancelled screens change nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            this.isOperationTask = true;
            switch (requestCode) {
                case REQUEST_QPI_RECORD_ACTIVITY:
                    // The sample record path reloads on the default serial executor rather than
                    // through loadTaskDetail. It then broadcasts so task counters elsewhere
                    // refresh.
                    new TaskLoadTask().execute();
                    sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION"));
                    break;
                case REQUEST_QPI_SATISFIED_ACTIVITY:
                case REQUEST_QPI_PUNISHMENT_ACTIVITY:
                    // Passes RESULT_OK up now, so the caller refreshes even if this screen is
                    // closed another way. Then it reloads the task.
                    setResult(RESULT_OK);
                    if (mId != -1) {
                        loadTaskDetail(mId);
                    } else {
                        if (!AppUtils.isEmpty(taskId)) {
                            loadTaskDetail(-1);
                        }
                    }
                    break;
                case REQUEST_QPI_CORRECTIVE_ACTIVITY:
                    // Both the corrective screen and the new-order screen return under this
                    // request code; the corrective screen's draft save returns no data.
                    String orderId = data == null ? null : data.getStringExtra("repairOrderId");
                    // The conversion runs only when the returned intent names a repair order and a
                    // task has been loaded. The local id is narrowed to int for QPITaskBean. The
                    // project pairs the current projectId with the displayed project name. After
                    // TaskConvertTask reports completion, the task is reloaded.
                    if (!AppUtils.isEmpty(orderId) && mTaskDetail != null) {
                        QPITaskBean task = new QPITaskBean();
                        task.set_id((int) mTaskDetail.getId());
                        task.setServerTaskId(mTaskDetail.getServerTaskId());
                        task.setOriginaluserAccount(mTaskDetail.getOriginalUserAccount());
                        task.setTaskFrom(mTaskDetail.getTaskFrom());
                        task.setTaskFollowUpAccountList(mTaskDetail.getTaskFollowUpAccountList());
                        ProjectInfo projectInfo = new ProjectInfo();
                        projectInfo.setProjectId(projectId);
                        projectInfo.setProjectName(mTaskDetail.getProject());

                        new TaskConvertTask(mContext, task, projectInfo, orderId, new TaskConvertTask.OperateTaskListener() {
                            @Override
                            public void onTaskOperated() {
                                if (mId != -1) {
                                    loadTaskDetail(mId);
                                } else {
                                    if (!AppUtils.isEmpty(taskId)) {
                                        loadTaskDetail(-1);
                                    }
                                }
                            }
                        }).execute();
                    }
                    break;
                case REQUEST_PROJECT_SELECTION_ACTIVITY:
                    // Reads the chosen project from the returned data and writes it to the task
                    // row in the background. ProjectUpdateTask then reloads the task.
                    ProjectInfo project = (ProjectInfo) data.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
                    new QPIPendingTaskDetailActivity.ProjectUpdateTask().execute(project);
                    break;
                case REQUEST_QPI_ORDER_RECORD_ACTIVITY:
                    if (null != data) {
                        // Looks up the repair-order code for the returned server task id. The
                        // record view tagged with that id is updated only when its text differs. A
                        // returned id with no matching view changes nothing.
                        String serverTaskId = data.getStringExtra("serverTaskId");
                        if (!AppUtils.isEmpty(serverTaskId)) {
                            String orderCode = getRepairOrderCode(serverTaskId);
                            TextView tvRecord = (TextView) recordLayout.findViewWithTag(serverTaskId);
                            if (tvRecord != null && !tvRecord.getText().toString().equals(orderCode)) {
                                tvRecord.setText(orderCode);
                            }
                        }
                    }
                    break;
                case REQUEST_COMPANY_RECORD_ACTIVITY:
                    setResult(RESULT_OK);
                    if (mId != -1) {
                        loadTaskDetail(mId);
                    } else {
                        if (!AppUtils.isEmpty(taskId)) {
                            loadTaskDetail(-1);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the repairOrderCode of the first order row matching the verification id and current
     * user. With no row, it returns the "undownload" text when the task has a maintain id, and
     * null otherwise. The cursor is closed on both query paths.
     */
    private String getRepairOrderCode(String serverTaskId) {
        String code = null;
        Cursor cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_URI, null, "verificationId=? AND currUserId=?", new String[]{serverTaskId, String.valueOf(mUserId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                code = cursor.getString(cursor.getColumnIndex("repairOrderCode"));
                cursor.close();
                return code;
            } else {
                cursor.close();
            }
        }
        if (!AppUtils.isEmpty(repairOrderId)) {
            code = getString(R.string.undownload);
        }
        return code;
    }

    /**
     * Opens the new-order screen the same way as the non-company path of onToOrderClicked. It does
     * not check qpiTaskFrom.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ToOrderLayout:
                Intent intent = new Intent(mContext, NewOrderActivity.class);
                intent.putExtra("orderFromType", "0");
                intent.putExtra("mProjectId", projectId);
                startActivityForResult(intent, REQUEST_QPI_CORRECTIVE_ACTIVITY);
                break;

            default:
                break;
        }
    }

    /**
     * Shows two rates. The stored rate comes from the task row and is clamped to [0, 1], with
     * anything under 0.01 treated as 0. The current rate is getMatchRatio of done against duty
     * locations and is forced to 0 when nothing is done. Both are truncated to whole percent:
     * 0.456 shows "45%", 1.3 shows "100%", and 0.004 shows "0%".
     */
    private void updateCoverageViews() {
        double coverage = checkPointUtil.getMatchRatio(mDoneAddressIds, mDutyAddressIds);

        // Replacing null lists keeps the size() calls below and the three location dialogs from
        // failing when a lookup returns no list.
        if (mDutyAddressIds==null){
            mDutyAddressIds = new ArrayList<String>();
        }

        if (mTodoAddressIds ==null){
            mTodoAddressIds = new ArrayList<String>();
        }

        if (mDoneAddressIds ==null){
            mDoneAddressIds = new ArrayList<String>();
        }

        // An empty list hides its arrow, since its dialog would not open. Arrows are only hidden
        // here, never shown again.
        if (mDutyAddressIds.size() == 0) {
            tvQpiDutyLocationArrow.setVisibility(View.GONE);
        }
        if (mTodoAddressIds.size() == 0) {
            tvQpiTodoLocationArrow.setVisibility(View.GONE);
        }
        if (mDoneAddressIds.size() == 0) {
            tvQpiCheckedLocationArrow.setVisibility(View.GONE);
            coverage = 0;
        }
        // 巡检范围-应巡点-已巡点
        if (mTaskDetail.getCoverageRate() < 0.01) {
            mTaskDetail.setCoverageRate(0.0);
        } else if (mTaskDetail.getCoverageRate() > 1) {
            mTaskDetail.setCoverageRate(1.0);
        }
        tvQpiDutyLocation.setText(mDutyAddressIds.size()
                + getResources().getString(
                R.string.equip_number));
        tvQpiCoverageRate.setText(String
                .valueOf((int) (mTaskDetail.getCoverageRate() * 100.0))
                + "%");
        tvQpiTodoLocation.setText(mTodoAddressIds.size()
                + getResources().getString(
                R.string.equip_number));
        tvQpiCheckedLocation.setText(mDoneAddressIds.size()
                + getResources().getString(
                R.string.equip_number));
        tvQpiCurrentCoverageRate.setText(String
                .valueOf((int) (coverage * 100.0))
                + "%");

        // A positive task interval hides the checked-location and current-coverage rows.
        // TaskLoadTask uses the same test to pick the corrective menu.
        boolean isCompanyTask = (mTaskDetail.getTaskInterval() > 0);
        if (isCompanyTask) {
            findViewById(R.id.tvQpiCheckedLocationLayout).setVisibility(View.GONE);
            findViewById(R.id.ivQpiCurrentCoverageRateDivider).setVisibility(View.GONE);
            findViewById(R.id.tvQpiCurrentCoverageRateLayout).setVisibility(View.GONE);
        }

        // A stored rate of exactly 0 after clamping relabels the satisfied action as finish. This
        // matches the finish flag that onDoneClicked sends in the same case.
        if (Double.compare(mTaskDetail.getCoverageRate(), 0) == 0) {
            bottomBar.setRequestSatisfiedText(R.string.finish);
        }

    }

    /**
     * Cases that only change the progress message call setMessage without a null check. They
     * expect an earlier message, such as 54, 66, 67, 108 or 50, or a load, to have created
     * mProgressDialog.
     */
    @Override
    public void onMessage(int msgId, String dialogMsg, Object obj) {
        switch (msgId) {
            case 54:
                mProgressDialog = AppUtils.showProgressDialogById(
                        QPIPendingTaskDetailActivity.this, R.string.please_wait_for_a_sec,
                        R.string.login_in_progress, true, false,
                        mProgressDialog);
                break;
            // When no sync-all is pending, this case has no break and continues into case 52.
            // After dismissing the dialog it shows the success toast and reloads.
            case 30:
                if (isSyncAllDoing) {
                    isSyncAllDoing = false;
                    break;
                }
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                // 上传完成后刷新页面
            case 52:
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }

                Toast.makeText(QPIPendingTaskDetailActivity.this,
                        R.string.syc_successfully, Toast.LENGTH_LONG)
                        .show();
                // When the screen was opened from a message, the reload happens only if a local
                // row now exists for the server id. The local long taskId shadows the field only
                // inside this block. The isEmpty check further down reads the String field again.
                if ("fromMessage".equals(getIntent().getAction())) {
                    long taskId = -1;
                    if (!AppUtils.isEmpty(this.taskId)) {
                        Cursor cursor = QPIPendingTaskDetailActivity.this.getContentResolver().query(
                                QPIPhoneProvider.TASK_URI,
                                new String[] {"_id" },
                                "serverTaskId=?",
                                new String[] { this.taskId }, null);
                        if (cursor != null) {
                            taskId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
                            cursor.close();
                        }
                    }
                    // No local row yet: stop here without reloading, since TaskLoadTask would find
                    // nothing.
                    if (taskId == -1) {
                        break;
                    }
                }
                if (mId != -1) {
                    loadTaskDetail(mId);
                } else {
                    if (!AppUtils.isEmpty(taskId)) {
                        loadTaskDetail(-1);
                    }
                }
                break;
            case 31:
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing() && !isFinishing()) {
                    mAttachmentDialog.dismiss();
                }
                Toast.makeText(QPIPendingTaskDetailActivity.this, R.string.syc_failed,
                        Toast.LENGTH_LONG).show();
                break;
            // Cases 32, 35, 34, 36, 44, 48, 40 and 41 only change the text of the existing
            // progress dialog. They do not open or close it.
            case 32:
                mProgressDialog.setMessage(AppUtils.getResString(
                        QPIPendingTaskDetailActivity.this, R.string.please_wait_for_a_sec));
                break;
            case 35:
                mProgressDialog
                        .setMessage(AppUtils
                                .getResString(
                                        QPIPendingTaskDetailActivity.this,
                                        R.string.upload_new_qpi_detail_in_progress));
                break;
            case 34:
                mProgressDialog.setMessage(AppUtils.getResString(
                        QPIPendingTaskDetailActivity.this, R.string.upload_qpi_in_progress));
                break;
            case 36:
                mProgressDialog
                        .setMessage(AppUtils.getResString(
                                QPIPendingTaskDetailActivity.this,
                                R.string.upload_new_qpi_in_progress));
                break;
            case 44:
                String downQPI = AppUtils.getResString(
                        QPIPendingTaskDetailActivity.this, R.string.download_qpi_in_progress);
                mProgressDialog.setMessage(downQPI);
                break;
            case 48:
                mProgressDialog
                        .setMessage(AppUtils.getResString(
                                QPIPendingTaskDetailActivity.this,
                                R.string.download_data_in_progress));
                break;
            case 40:
                String downloadMsg = AppUtils.getResString(
                        QPIPendingTaskDetailActivity.this, R.string.download_qpi_task_in_progress);
                mProgressDialog.setMessage(downloadMsg);
                break;
            case 41:
                mProgressDialog
                        .setMessage(AppUtils.getResString(
                                QPIPendingTaskDetailActivity.this,
                                R.string.download_qpi_detail_in_progress));
                break;
            // Shows a connection toast and lets AppUtils check Wi-Fi or prompt. The progress
            // dialog is left as it is.
            case 33:
                Toast.makeText(QPIPendingTaskDetailActivity.this,
                        R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
                AppUtils.checkWifiOrPrompt(QPIPendingTaskDetailActivity.this);
                break;
            case 66:
                mProgressDialog = AppUtils.showProgressDialogById(
                        QPIPendingTaskDetailActivity.this, -1, R.string.syning_company_task, true,
                        false, mProgressDialog);
                break;
            // Opens the authorize screen, closes the progress dialog, and ends this screen with
            // result 405 for the caller.
            case 63:
                startActivity(new Intent(QPIPendingTaskDetailActivity.this,
                        QPIAuthorizeCommonActivity.class));
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                setResult(405);
                finish();
                break;
            // Sends the user to login. Also broadcasts "FINISH ACTIVITY BROADCAST ACTION" so other
            // listening screens can close, and ends this one with result 405.
            case 53:
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
                startActivity(new Intent(QPIPendingTaskDetailActivity.this, QPILoginActivity.class));
                sendBroadcast(new Intent("FINISH ACTIVITY BROADCAST ACTION"));
                setResult(405);
                finish();
                break;
            // Cases 68, 404 and 69 show their own toast, open login and finish with result 405.
            // Unlike case 53, they send no finish broadcast.
            case 67:
                if (!isFinishing()) {
                    mProgressDialog = AppUtils.showProgressDialogById(
                            QPIPendingTaskDetailActivity.this, R.string.please_wait_for_a_sec,
                            R.string.begin_authorize, true, false, mProgressDialog);
                }
                break;
            case 68:
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
                startActivity(new Intent(QPIPendingTaskDetailActivity.this, QPILoginActivity.class));
                setResult(405);
                finish();
                break;
            case 404:
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
                startActivity(new Intent(QPIPendingTaskDetailActivity.this, QPILoginActivity.class));
                setResult(405);
                finish();
                break;
            case 69:
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG)
                        .show();
                startActivity(new Intent(QPIPendingTaskDetailActivity.this, QPILoginActivity.class));
                setResult(405);
                finish();
                break;
            case 70:
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
                break;
            case 75:
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                AppUtils.showTimeErrorDialog(QPIPendingTaskDetailActivity.this);
                break;

            case 50:
                mProgressDialog = AppUtils.showProgressDialogById(
                        QPIPendingTaskDetailActivity.this, -1, R.string.upgrade_in_progress, true,
                        false, mProgressDialog);
                break;
            case 51:
                // obj must be a String path when present. A null obj becomes "", and an empty path
                // opens nothing.
                String path = obj != null ? (String) obj : "";
                if (path != null && !TextUtils.isEmpty(path)) {
                    AppUtils.openFile(path, QPIPendingTaskDetailActivity.this);
                }
                break;
            case 38:
                String message = obj != null ? (String) obj : "";
                mProgressDialog.setMessage(AppUtils.getResString(QPIPendingTaskDetailActivity.this, R.string.upload_attachment));

                // A new attachment dialog is built when none exists, or when the old one is hidden
                // while the activity is still running. Otherwise the existing dialog's views are
                // reset to zero for the next file. The exit button dismisses the dialog and sends
                // 39 to mChildHandler when that handler is set.
                if (mAttachmentDialog == null || !(mAttachmentDialog.isShowing() || isFinishing())) {
                    View layout = View.inflate(this, R.layout.processdialog, null);
                    mAttachmentMessage = (TextView) layout.findViewById(R.id.message);
                    mAttachmentProcess = (TextView) layout.findViewById(R.id.process);
                    mAttachmentPercentage = (TextView) layout.findViewById(R.id.percentage);
                    mAttachmentProcessBar = (ProgressBar) layout.findViewById(R.id.progress_horizontal);
                    mAttachmentMessage.setText(message);
                    mAttachmentProcess.setText(String.valueOf(0));
                    mAttachmentPercentage.setText("0%");
                    mAttachmentProcessBar.setProgress(0);
                    mAttachmentDialog = new AlertDialog.Builder(this)
                            .setView(layout)
                            .setTitle(R.string.upload_attachment)
                            .setNegativeButton(R.string.exit,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            if (mChildHandler != null) {
                                                mChildHandler
                                                        .sendEmptyMessage(39);
                                            }
                                        }
                                    }).create();
                    mAttachmentDialog.setCancelable(false);
                    mAttachmentDialog.show();
                } else {
                    mAttachmentMessage.setText(message);
                    mAttachmentProcess.setText("0");
                    mAttachmentPercentage.setText("0%");
                    mAttachmentProcessBar.setProgress(0);
                }
                break;
            // dialogMsg must be integer text. For example, "37" shows "37" and "37%" and sets the
            // bar to 37; non-numeric text makes parseInt throw. Updates are skipped while the
            // attachment dialog is not showing.
            case 49:
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
                    mAttachmentProcess.setText(dialogMsg + "");
                    mAttachmentPercentage.setText(dialogMsg + "%");
                    mAttachmentProcessBar.setProgress(Integer.parseInt(dialogMsg));
                }
                break;
            case 56:
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing() && !isFinishing()) {
                    mAttachmentDialog.dismiss();
                }
                break;
            case 57:
                mProgressDialog.setMessage(AppUtils.getResString(QPIPendingTaskDetailActivity.this,
                        R.string.upload_attachment));
                break;
            case 43:
                mProgressDialog.setMessage(AppUtils.getResString(QPIPendingTaskDetailActivity.this,
                        R.string.download_attachment));
                break;
            // Cases 62, 58, 59, 60 and 61 reuse the downloadMsg variable declared in case 40. That
            // works because all switch cases share one scope.
            case 62:
                downloadMsg = AppUtils.getResString(QPIPendingTaskDetailActivity.this, R.string.download_mission);
                mProgressDialog.setMessage(downloadMsg);
                break;
            case 58:
                downloadMsg = AppUtils.getResString(QPIPendingTaskDetailActivity.this, R.string.upload_mission);
                mProgressDialog.setMessage(downloadMsg);
                break;
            case 59:
                downloadMsg = AppUtils.getResString(QPIPendingTaskDetailActivity.this, R.string.upload_mission_detail);
                mProgressDialog.setMessage(downloadMsg);
                break;
            case 60:
                downloadMsg = AppUtils.getResString(QPIPendingTaskDetailActivity.this, R.string.download_mission_detail);
                mProgressDialog.setMessage(downloadMsg);
                break;
            case 61:
                downloadMsg = AppUtils.getResString(QPIPendingTaskDetailActivity.this, R.string.download_mission_attachment);
                mProgressDialog.setMessage(downloadMsg);
                break;
            // Opens, or reuses through AppUtils, a progress dialog for route-address download. The
            // later message-only cases can then update it.
            case 108:
                mProgressDialog = AppUtils.showProgressDialogById(
                        QPIPendingTaskDetailActivity.this, -1,
                        R.string.download_equip_route_addr_text, true, false, mProgressDialog);
                break;
            case 71:
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.qpi_validate_fail, Toast.LENGTH_SHORT).show();
                break;
            case 47:
                mProgressDialog.setMessage(AppUtils.getResString(QPIPendingTaskDetailActivity.this, R.string.dealing_with_data));
                break;
            case 74:
                Toast.makeText(this, R.string.qpi_task_validate_fail, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the QPI detail in view-only mode, only from the problem flow and only after a load
     * found a QPI row. Inside a parent activity, the slide transition must be set on the parent to
     * take effect.
     */
    public void onQpiCodeClicked(View view) {
        if (mComeFromProblem && qpiId != -1) {
            Intent intent = new Intent(QPIPendingTaskDetailActivity.this, QPIDetailActivity.class);
            intent.putExtra("qpi id extra name", qpiId);
            intent.putExtra("QPI_DETAIL_VIEW_ONLY", true);
            startActivityForResult(intent, REQUEST_QPI_DETAIL);

            if (getParent() == null) {
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            } else {
                getParent()
                        .overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        }
    }

    /**
     * Lists location strings in the location dialogs. It reads the given list directly. The dialog
     * reference is stored but not used by the methods below.
     */
    public class AddressAdapter extends BaseAdapter {
        Dialog dialog;
        private ArrayList<String> mData;

        public AddressAdapter(Dialog dialog, ArrayList<String> data) {
            super();
            this.dialog = dialog;
            mData = data;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when no recycled view is passed. The ViewHolder kept in the view's
         * tag avoids repeated findViewById. The text size is set to 18 on every bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.view_alertdialog_item, null);

                holder = new ViewHolder();
                holder.tvItem = (TextView) convertView
                        .findViewById(R.id.view_alertdialog_item_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvItem.setText(mData.get(position));
            holder.tvItem.setTextSize(18);

            return convertView;
        }

        private class ViewHolder {
            public TextView tvItem;
        }
    }

    /**
     * Builds a fresh InspectionTask and reads the task, QPI, colleague and location data in
     * doInBackground. It also writes activity fields such as mId, taskId, projectId, type,
     * qpiTaskFrom, oriUser, relationship, info, qpiId and the address lists from that thread.
     * onPostExecute binds everything and starts RecordLoadTask. It always returns a null Cursor.
     */
    @SuppressLint("NewApi")
    private class TaskLoadTask extends AsyncTask<Void, Void, Cursor> {
        private InspectionTask taskDetail = null;
        /**
         * Inspector, close status, task owner account and QPI id are kept on the task object only
         * until onPostExecute uses them for visibility and code display.
         */
        private String inspector = "";
        private String closeStatus = "";
        private String taskUserAccount = "";
        private String qpiIDStr = "";

        @Override
        protected Cursor doInBackground(Void... params) {
            taskDetail = new InspectionTask();
            // A known local id is embedded in the selection: mId 12 gives " _id = 12" with no
            // arguments. Otherwise the server id is bound to "serverTaskId=?".
            String where = mId != -1 ? " _id = " + String.valueOf(mId) : "serverTaskId=?";
            String[] whereArgs = mId != -1 ? null : new String[] { String.valueOf(taskId) };
            Cursor taskCursor = getContentResolver().query(QPIPhoneProvider.TASK_URI, null, where, whereArgs, null);
            // Only the first matching row is read. If the cursor is null, the whole block is
            // skipped, and onPostExecute binds an empty task.
            if (taskCursor != null && !taskCursor.isClosed()) {
                taskCursor.moveToFirst();
                if (!taskCursor.isAfterLast()) {
                    mId = Long.parseLong(taskCursor.getString(taskCursor.getColumnIndex("_id")));
                    taskDetail.setId(mId);
                    taskId = taskCursor.getString(taskCursor.getColumnIndex("serverTaskId"));
                    taskDetail.setServerTaskId(taskId);
                    repairOrderId = taskCursor.getString(taskCursor.getColumnIndex("taskMaintainTaskId"));

                    taskDetail.setProject(taskCursor.getString(taskCursor.getColumnIndex("project")));
                    projectId = taskCursor.getString(taskCursor.getColumnIndex("projectId"));
                    taskDetail.setScore(taskCursor.getString(taskCursor.getColumnIndex("score")));
                    qpiTaskFrom = taskCursor.getString(taskCursor.getColumnIndex("taskFrom"));
                    if (AppUtils.isEmpty(qpiTaskFrom)) {
                        qpiTaskFrom = "0";
                    }
                    taskDetail.setCompanyScore(taskCursor.getString(taskCursor.getColumnIndex("taskCompanyScore")));
                    inspector = taskCursor.getString(taskCursor.getColumnIndex("inspector"));
                    taskUserAccount = taskCursor.getString(taskCursor.getColumnIndex("userAccount"));
                    taskDetail.setSync(taskCursor.getString(taskCursor.getColumnIndex("sync")));
                    taskDetail.setEndTime(taskCursor.getString(taskCursor.getColumnIndex("endTime")));

                    taskDetail.setMaintainTaskId(taskCursor.getString(taskCursor.getColumnIndex("taskMaintainTaskId")));
                    taskDetail.setMaintainTaskStatus(taskCursor.getString(taskCursor.getColumnIndex("taskMaintainTaskStatus")));
                    closeStatus = taskCursor.getString(taskCursor.getColumnIndex("taskCloseStatus"));
                    if (AppUtils.isEmpty(closeStatus)) {
                        closeStatus = "0";
                    }
                    // The status column must hold integer text. Values 1, 3, 2 and 4 map to
                    // undone, finished, in progress and expired. Any other value except -1 leaves
                    // the status text null, and -1 skips the mapping.
                    type = Integer.valueOf(taskCursor.getString(taskCursor.getColumnIndex("status")));
                    taskDetail.setStatus(type);
                    if (type != -1) {
                        int stringId = -1;
                        if (type == 1) {
                            stringId = R.string.undone;
                        } else if (type == 3) {
                            stringId = R.string.finished;
                        } else if (type == 2) {
                            stringId = R.string.in_progress;
                        } else if (type == 4) {
                            stringId = R.string.expired;
                        }
                        String statusString = (stringId != -1) ? AppUtils.getResString(QPIPendingTaskDetailActivity.this, stringId) : null;
                        taskDetail.setStatusText(statusString);
                    }

                    // Coverage and interval are parsed with Double.valueOf and Integer.parseInt,
                    // so those columns must hold numeric text or the load throws.
                    double coverageRete = Double.valueOf(taskCursor.getString(taskCursor.getColumnIndex("taskCoverageRate")));
                    taskDetail.setCoverageRate(coverageRete);
                    taskDetail.setTaskInterval(Integer.parseInt(taskCursor.getString(taskCursor.getColumnIndex("taskInterval"))));

                    qpiIDStr = taskCursor.getString(taskCursor.getColumnIndex("qpiId"));
                    oriUser = taskCursor.getString(taskCursor.getColumnIndex("originaluserAccount"));
                    String followUpAccount = null;
                    // This chooses whose colleague relationship applies. The original user sees
                    // their own. Otherwise the follow-up list, with entries in order, is used.
                    // With "a,b,c,d" and user "c", the pick is "b", the entry just before the
                    // user. With the user at index 0, no entry is picked and oriUser is used.
                    // A user not in the list picks the last entry, "d".
                    if (mUserAccount.equals(oriUser)) {
                        followUpAccount = mUserAccount;
                    } else {
                        String followUpList = taskCursor.getString(taskCursor.getColumnIndex("taskFollowUpAccountList"));
                        if (!AppUtils.isEmpty(followUpList)) {
                            String[] followUpAccounts = followUpList.split(",");
                            int k = followUpAccounts.length - 1;
                            if (Arrays.asList(followUpAccounts).contains(mUserAccount)) {
                                for (; k > 0; k--) {
                                    String account = followUpAccounts[k];
                                    if (mUserAccount.equals(account)) {
                                        k--;
                                        break;
                                    }
                                }
                                if (!mUserAccount.equals(followUpAccounts[k]))
                                    followUpAccount = followUpAccounts[k];
                            } else {
                                followUpAccount = followUpAccounts[k];
                            }
                        }
                        if (AppUtils.isEmpty(followUpAccount)) {
                            followUpAccount = oriUser;
                        }
                    }
                    // The colleague row is matched on the chosen account and the current user id.
                    // Only the first row's relationship is used.
                    if (!AppUtils.isEmpty(followUpAccount)) {
                        String selection = "userAccount=? and userId=?";
                        Cursor cursor = QPIPendingTaskDetailActivity.this.getContentResolver()
                                .query(QPIPhoneProvider.COLLEAGUE_URI,
                                        null, selection,
                                        new String[] { followUpAccount, String.valueOf(mUserId) }, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            if (!cursor.isAfterLast()) {
                                relationship = cursor.getString(cursor
                                        .getColumnIndex("relationship"));
                            }
                            cursor.close();
                        }
                    }
                }
                // 获取qpi对象信息
                taskCursor.close();
                // The QPI lookup uses the task's qpiId column and the current user id. It runs
                // even when no task row matched, and then binds an empty id.
                String whereQPI = " qpiId = ? AND userId = ?";
                String[] whereQPIArgs = new String[] { String.valueOf(qpiIDStr), String.valueOf(mUserId) };
                info = new QpiDetail();
                taskCursor = QPIPendingTaskDetailActivity.this.getContentResolver().query(
                        QPIPhoneProvider.QPI_LIST_URI,
                        new String[] {"qpiCode",
                                "_id",
                                "companyScoreStandard",
                                "companyScore",
                                "contentDesc",
                                "checkMethod",
                                "score",
                                "categorySubdivesion"
                        }, whereQPI, whereQPIArgs, null);
                // With no matching QPI row, info stays an empty QpiDetail and shouldSyncFirst is
                // set. The QPI code, content and method then stay unset, and onPostExecute shows
                // the "cannot watch" text when a QPI id exists.
                if (taskCursor != null && !taskCursor.isClosed() && taskCursor.getCount() > 0) {
                    taskCursor.moveToFirst();
                    // Column 0 is qpiCode because it comes first in the projection. getCount() > 0
                    // already guarantees moveToFirst landed on a row.
                    String qpiCode = taskCursor.getString(0);
                    if (!taskCursor.isAfterLast()) {
                        qpiId = taskCursor.getLong(taskCursor.getColumnIndex("_id"));
                        taskDetail.setQpiCode(qpiCode);
                        String scoreStandard = taskCursor.getString(taskCursor.getColumnIndex("companyScoreStandard"));
                        taskDetail.setScoreStandard(scoreStandard);
                        taskDetail.setContentDesc(taskCursor.getString(taskCursor.getColumnIndex("contentDesc")));
                        taskDetail.setCheckMethod(taskCursor.getString(taskCursor.getColumnIndex("checkMethod")));

                        info.setQpiId(qpiIDStr);
                        info.setEvalStandard(scoreStandard);
                        String score = taskCursor.getString(taskCursor.getColumnIndex("companyScore"));

                        info.setEvalScore(score);
                        info.setScore(taskCursor.getString(taskCursor.getColumnIndex("score")));
                        info.setEvalScore(taskCursor.getString(taskCursor.getColumnIndex("companyScore")));
                        info.setContentDesc(taskDetail.getContentDesc());
                        info.setCheckMethod(taskDetail.getCheckMethod());
                        info.setCategorySubdivesion(taskCursor.getString(taskCursor.getColumnIndex("categorySubdivesion")));
                    }
                } else {
                    shouldSyncFirst = true;
                }
                taskCursor.close();

                // 获取台账点、已巡点、待巡点信息
                mDutyAddressIds = checkPointUtil.getTaskDutyLocations(taskId, true);
                mDoneAddressIds = checkPointUtil.getTaskAddressSet(taskId, false, true);
                mTodoAddressIds = checkPointUtil.removeItems(mDutyAddressIds, mDoneAddressIds);
            }
            return null;
        }

        /**
         * RecordLoadTask starts first on the default serial executor, so records load while the
         * header is bound. The dialog is dismissed only while the activity is not finishing.
         */
        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            new RecordLoadTask().execute();
            if (!isFinishing()) {
                AppUtils.dismissDialog(mProgressDialog);
            }

            mTaskDetail = taskDetail;
            tvQPiStatus.setText(mTaskDetail.getStatusText());
            tvItemName.setText(mTaskDetail.getProject());
            String code = mTaskDetail.getQpiCode();
            // An empty QPI id shows "unlinked". An id whose QPI row gave no code shows "cannot
            // watch". Both hide the arrow. Otherwise the code itself is shown.
            if (AppUtils.isEmpty(qpiIDStr)) {
                tvQpiCode.setText(R.string.unlink_qpi);
                findViewById(R.id.tvQpiCodeArrow).setVisibility(View.GONE);
            } else {
                if (AppUtils.isEmpty(code)) {
                    tvQpiCode.setText(R.string.cannot_watch_the_qpi);
                    findViewById(R.id.tvQpiCodeArrow).setVisibility(View.GONE);
                } else {
                    tvQpiCode.setText(code);
                }
            }
            tvQpiValue.setText(mTaskDetail.getScore());
            tvQpiContentDescription.setText(mTaskDetail.getContentDesc());
            tvQpiMethod.setText(mTaskDetail.getCheckMethod());
            // 计算巡检范围
            updateCoverageViews();
            // 上传按钮
            String status = taskDetail.getSync();
            // The upload button shows only for sync values "0" and "3". It may still be hidden by
            // the account check at the end.
            if ("0".equals(status) || "3".equals(status)) {
                btnRight.setVisibility(View.VISIBLE);
            } else {
                btnRight.setVisibility(View.INVISIBLE);
            }
            // With no eval score, both eval rows and their dividers are hidden. Otherwise the
            // score and standard text are filled in.
            if (AppUtils.isEmpty(taskDetail.getEvalScore())) {
                evalScoreLayout.setVisibility(View.GONE);
                evalStandardLayout.setVisibility(View.GONE);
                ivEvalStandardDivider.setVisibility(View.GONE);
                ivEvalScoreDivider.setVisibility(View.GONE);
            } else {
                tvEvalScore.setText(taskDetail.getEvalScore());
                tvEvalStandard.setText(taskDetail.getEvalStandard());
            }
            int taskStatus = mTaskDetail.getStatus();

            // First pass on the bars. Status 3 or 4 hides both, and so does any inspector other
            // than the current user name. For the inspector, status 1 shows the primary bar unless
            // the config switch disables it. Any other status shows the secondary bar, plus the
            // to-order entry when no maintain task exists. Later branches can override this.
            if (taskStatus == 3 || taskStatus == 4) {
                bottomBar.setVisibility(View.GONE);
                secondaryBottomBar.setVisibility(View.GONE);
            } else {
                if (!inspector.equals(mUserName)) {
                    bottomBar.setVisibility(View.GONE);
                    secondaryBottomBar.setVisibility(View.GONE);
                } else {
                    if (1 == taskStatus) {
                        bottomBar.setVisibility(View.VISIBLE);
                        secondaryBottomBar.setVisibility(View.GONE);
                        if (ConfigManager.IS_TASK_LIST_CANT_OPERATION_ENABLE) {
                            bottomBar.setVisibility(View.GONE);
                        }
                    } else {
                        bottomBar.setVisibility(View.GONE);
                        secondaryBottomBar.setVisibility(View.VISIBLE);
                        if (AppUtils.isEmpty(mTaskDetail.getMaintainTaskId())) {
                            toOrderLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // For company tasks the project row is clickable, with its arrow, unless the sync
            // value is "1". Status 1 then forces the primary bar visible with its close entry,
            // even for a non-inspector.
            if ("2".equals(qpiTaskFrom)) {
                if (!"1".equals(status)) {
                    imageView.setVisibility(View.VISIBLE);
                    projectLayout.setClickable(true);
                } else {
                    imageView.setVisibility(View.GONE);
                    projectLayout.setClickable(false);
                }
                if (taskStatus == 1) {
                    bottomBar.setVisibility(View.VISIBLE);
                    bottomBar.setCloseVisible(true);
                }
            } else {
                // A positive interval keeps the bars as decided and switches the primary bar to
                // the corrective menu. Otherwise the project row is locked.
                boolean isCompanyTask = (mTaskDetail.getTaskInterval() > 0);
                if (isCompanyTask) {
                    bottomBar.showCorrectiveMenu();
                    projectLayout.setClickable(false);
                } else {
                    imageView.setVisibility(View.GONE);
                    projectLayout.setClickable(false);
                    // A task with an end time, status 1 and source "0" keeps the earlier decision.
                    // Otherwise status 4 re-shows the primary bar, which was hidden in the first
                    // pass, as the close menu.
                    if ((!AppUtils.isEmpty(taskDetail.getEndTime()) && taskStatus == 1
                            && qpiTaskFrom.equals("0"))) {

                    } else {
                        if (taskStatus == 4) {
                            secondaryBottomBar.setVisibility(View.GONE);
                            bottomBar.setVisibility(View.VISIBLE);
                            bottomBar.showCloseMenu();
                        }
                    }
                    // Close status "1" or "2" appends a fixed suffix to the status text and hides
                    // both bars, whatever the branches above chose.
                    if ("1".equals(closeStatus)) {
                        tvQPiStatus.setText(mTaskDetail.getStatusText() + ":申请关闭中");
                        secondaryBottomBar.setVisibility(View.GONE);
                        bottomBar.setVisibility(View.GONE);
                    } else if ("2".equals(closeStatus)) {
                        tvQPiStatus.setText(mTaskDetail.getStatusText() + ":关闭申请通过");
                        secondaryBottomBar.setVisibility(View.GONE);
                        bottomBar.setVisibility(View.GONE);
                    } else if ("2".equals(closeStatus)) {
                        tvQPiStatus.setText(mTaskDetail.getStatusText() + ":关闭申请被拒绝");
                    }
                    // When a maintain task exists, the bars depend on its status. "4" with task
                    // status 2 shows the secondary bar relabeled as redistribute and sets
                    // isMaintain for the satisfied and corrective paths. Any other combination
                    // hides both bars.
                    if (!AppUtils.isEmpty(mTaskDetail.getMaintainTaskId())) {
                        if ("4".equals(mTaskDetail.getMaintainTaskStatus())
                                && 2 == taskStatus) {
                            // 任务完成后下级公司账号待指派
                            secondaryBottomBar.setVisibility(View.VISIBLE);
                            mTvCorrective.setText(R.string.redistribute);
                            bottomBar.setVisibility(View.GONE);
                            isMaintain = true;
                        } else {
                            secondaryBottomBar.setVisibility(View.GONE);
                            bottomBar.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // Final override: a task owned by another account never shows the upload button or the
            // primary bar. The secondary bar keeps whatever was decided above.
            if (!mUserAccount.equals(taskUserAccount)) {
                btnRight.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
            }
        }

        /**
         * The wait dialog is cancelable here. onPostExecute dismisses it when the load ends.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = AppUtils.showProgressDialogById(
                    QPIPendingTaskDetailActivity.this, R.string.please_wait_for_a_sec,
                    R.string.please_wait_for_a_sec, true, false, mProgressDialog);
        }

    }

    /**
     * Reads detail records for the server task id in submit-time order. When the device is online,
     * the status is 2 or 3 and nothing is stored locally, it downloads the details in this
     * background thread and queries again. type and taskId come from the TaskLoadTask run that
     * started this task.
     */
    private class RecordLoadTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            String where = "serverTaskId =?";
            String[] whereArgs = new String[] { String.valueOf(taskId) };
            Cursor cursor = QPIPendingTaskDetailActivity.this
                    .getContentResolver().query(
                            QPIPhoneProvider.TASK_DETAIL_URI, null, where, whereArgs,
                            "submitTime ASC");
            if (AppUtils.isNetworkConnected(mContext) && (2 == type || 3 == type)) {
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    new DataSyncTask(mContext,null).downloadTaskDetails(taskId);
                    cursor = QPIPendingTaskDetailActivity.this
                            .getContentResolver().query(
                                    QPIPhoneProvider.TASK_DETAIL_URI, null, where, whereArgs,
                                    "submitTime ASC");
                }
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            showRecords(result);
        }

        /**
         * An empty cursor reports isAfterLast as true, so an empty result leaves the previously
         * shown records in place instead of clearing them. A non-empty result replaces every
         * record view.
         */
        protected void showRecords(Cursor cursor) {
            if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast()) {
                recordLayout.removeAllViews(); // 删除所有视图
                cursor.moveToFirst();
                LayoutInflater vi = (LayoutInflater) QPIPendingTaskDetailActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                while (!cursor.isAfterLast()) {
                    InspectionRecord record = new InspectionRecord();
                    record.setServerTaskId(cursor.getString(cursor
                            .getColumnIndex("serverTaskId")));
                    record.setServerTaskDetailId(cursor.getString(cursor.getColumnIndex("serverTaskDetailId")));
                    record.setSubmitTime(cursor.getString(cursor.getColumnIndex("submitTime")));
                    record.setCheckerAccount(cursor.getString(cursor.getColumnIndex("checkerAccount")));
                    record.setRecord(cursor.getString(cursor.getColumnIndex("record")));
                    record.setAttachments(cursor.getString(cursor.getColumnIndex("attachments")));
                    record.setConclusion(cursor.getString(cursor.getColumnIndex("conclusion")));
                    record.setOpinion(cursor.getString(cursor.getColumnIndex("opinion")));
                    record.setToPunishScore(cursor.getString(cursor
                            .getColumnIndex("toPunishScore")));
                    record.setReCheckerAccount(cursor.getString(cursor.getColumnIndex("reCheckerAccount")));
                    record.setReCheckerAccountName(cursor.getString(cursor.getColumnIndex("reCheckerAccountName")));
                    record.setCheckType(cursor.getString(cursor.getColumnIndex("checkType")));
                    record.setCheckerName(cursor.getString(cursor.getColumnIndex("checkerName")));
                    record.setPunishPerson(cursor.getString(cursor.getColumnIndex("punishAccountName")));
                    record.setDeadline(cursor.getString(cursor.getColumnIndex("taskDeadline")));
                    record.setFileId(cursor.getString(cursor.getColumnIndex("fileId")));
                    record.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    record.setSync(cursor.getString(cursor.getColumnIndex("sync")));
                    record.setMaintainNum(cursor.getString(cursor.getColumnIndex("taskMaintainTaskNum")));
                    record.setDevicePatrAddrIds(cursor.getString(cursor.getColumnIndex("devicePatrAddrIds")));
                    detailList.add(record);

                    // Each row becomes one inflated QPIRecordLayout filled from its
                    // InspectionRecord. Views are appended in cursor order, oldest submission
                    // first.
                    QPIRecordLayout view = (QPIRecordLayout) vi.inflate(R.layout.qpi_record_layout,
                            null);
                    view.setContent(record);
                    recordLayout.addView(view);
                    cursor.moveToNext();
                }
                cursor.close();
            } else if (cursor!= null){
                cursor.close();
            }
        }
    }

    /**
     * Saves the selected project to the task row in the background. It then dismisses the wait
     * dialog and reloads the whole task so the header reflects the new project.
     */
    private class ProjectUpdateTask extends AsyncTask<ProjectInfo, Void, Void> {
        @Override
        protected Void doInBackground(ProjectInfo... params) {
            return saveProjectToTask(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishProjectUpdate(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = AppUtils.showProgressDialogById(
                    QPIPendingTaskDetailActivity.this, R.string.please_wait_for_a_sec,
                    R.string.please_wait_for_a_sec, false, false, mProgressDialog);
        }

        protected Void saveProjectToTask(ProjectInfo... params) {
            ProjectInfo project;
            // A missing or null project leaves the row and projectId unchanged.
            // finishProjectUpdate still reloads the task.
            if (params != null && params.length > 0 && ((project = params[0]) != null)) {
                String where = "serverTaskId=?";
                String[] whereArgs = new String[] { String.valueOf(taskId) };
                ContentValues values = new ContentValues();
                values.put("project", project.getProjectName());
                values.put("projectId", project.getProjectId());
                // projectId is updated on the background thread before the row update. Launches
                // that follow the reload then carry the new id.
                projectId = project.getProjectId();
                QPIPendingTaskDetailActivity.this.getContentResolver()
                        .update(QPIPhoneProvider.TASK_URI, values, where, whereArgs);
            }
            return null;
        }

        protected void finishProjectUpdate(Void result) {
            super.onPostExecute(result);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Reloads on the default serial executor. TaskLoadTask again picks the row by mId or
            // taskId.
            new QPIPendingTaskDetailActivity.TaskLoadTask().execute();
        }

    }
}
