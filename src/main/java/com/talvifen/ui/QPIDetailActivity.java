/*
 * Shows one QPI entry read from the content provider and launches the record, satisfied,
 * corrective and punishment screens for it. onCreate reads the id, task id, view-only flag and
 * screen mode from the Intent, builds the views, then starts QpiDetailLoader and, when a task id
 * is present, a TaskDetailLoader. The loaders fill qpiInfo and taskInfo on the main thread, and
 * each action button builds an InspectionDetail from taskInfo when it is loaded or from qpiInfo
 * otherwise. When an action screen returns RESULT_OK, onActivityResult looks up the local task row
 * by server task id, flags it as checked, opens the pending task screen and closes this one.
 */
package com.talvifen.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.model.QpiDetail;
import com.talvifen.model.QpiTask;
import com.talvifen.model.InspectionDetail;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.OprationBottomBar;
import com.talvifen.ui.customviews.QpiStandardList;
import com.talvifen.ui.task.TaskDetailLoader;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;

/**
 * QPI详细信息页面
 */
public class QPIDetailActivity extends BaseFlingActivity implements TaskDetailLoader.TaskLoadCallback {

    /**
     * Request codes for the four action screens; onActivityResult treats a RESULT_OK from any of
     * them the same way, as the end of this screen's work.
     */
    private static final int REQUEST_QPI_RECORD_ACTIVITY = 0x111;
    private static final int REQUEST_QPI_SATISFIED_ACTIVITY = 0x112;
    private static final int REQUEST_QPI_CORRECTIVE_ACTIVITY = 0x113;
    private static final int REQUEST_QPI_PUNISHMENT_ACTIVITY = 0x114;

    /**
     * Local _id of the QPI row; -1 means none was passed, and the loader overwrites it with the
     * _id of the row it actually reads.
     */
    private long mId = -1;
    /**
     * When true the bottom action bar is hidden; onQpiCodeClicked sets it for the nested detail
     * screen it opens.
     */
    private boolean viewOnly = false;
    /**
     * Score column of the loaded QPI row, used by the action buttons when no task is loaded.
     */
    private String score = null;

    private TextView tvQpiCode = null;
    private TextView tvQpiMajor = null;
    private TextView tvCategoryDescription = null;
    private TextView tvContentDescription = null;
    private TextView tvQpiValue = null;
    private TextView tvQpiProperty = null;
    private TextView tvQpiRange = null;
    private TextView tvQpiMethod = null;
    private TextView tvQpiAnFang = null;
    private TextView tvQpiBiCha = null;
    private TextView tvQpiZhuGuang = null;
    private TextView tvDepartmentManagerRate = null;
    private TextView tvProjectManagerRate = null;
    private OprationBottomBar bottomBar = null;

    /**
     * Shared with QpiDetailLoader, which creates it before the query and dismisses it after
     * reading the cursor.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Stays null until the loader has read a row; every action button returns early while it is
     * null, so taps before loading do nothing.
     */
    private QpiDetail qpiInfo = null;

    /**
     * Screen modes: CONTENT shows the short view with the sub-standard list and a tappable code
     * row, DETAIL shows every field row; CONTENT is the default when the extra is missing.
     */
    private static final int ACTIVITY_TYPE_CONTENT = 1;
    private static final int ACTIVITY_TYPE_DETAIL = 2;
    private String mTaskId = null;
    /**
     * Set asynchronously by onTaskLoaded; while it is null, action buttons fall back to the
     * QPI-only branch even if mTaskId is set.
     */
    private QpiTask taskInfo = null;
    private int activityType = ACTIVITY_TYPE_CONTENT;

    private ListView lvSubStandard;
    /**
     * Created only in CONTENT mode and only when a valid mId was passed.
     */
    private QpiStandardList subStandardLayout = null;
    private String extendsColumn = null;

    /**
     * Reads the extras before initViews, because initViews chooses the layout from activityType
     * and viewOnly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qpi_detail);
        Intent intent = getIntent();
        if (intent != null) {
            // -1 is the fallback for a missing id and later makes the loader query without an _id
            // filter.
            mId = intent.getLongExtra("qpi id extra name", -1);
            mTaskId = intent.getStringExtra("QPI TASK ID EXTRA NAME");
            if (intent.hasExtra("QPI_DETAIL_VIEW_ONLY")) {
                viewOnly = intent.getBooleanExtra("QPI_DETAIL_VIEW_ONLY", false);
            }

            activityType = intent.getIntExtra("QPI ACTIVITY TYPE EXTRA NAME", ACTIVITY_TYPE_CONTENT);
        }
        // Views must exist before the loader runs, since its onPostExecute writes straight into
        // the TextView fields.
        initViews();
        QpiDetailLoader loader = new QpiDetailLoader();
        loader.execute();
        // The task loader is started only for a non-empty task id; its result arrives through
        // onTaskLoaded.
        if (!AppUtils.isEmpty(mTaskId)) {
            TaskDetailLoader taskLoader = new TaskDetailLoader(mTaskId, QPIDetailActivity.this, this);
            taskLoader.execute();
        }
    }

    /**
     * Looks up the field views, shows or hides rows for the current mode, stripes the visible rows
     * and configures the bottom bar.
     */
    private void initViews() {
        TextView title = (TextView) findViewById(R.id.tvTitle);
        title.setText(R.string.qpi_detail);
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.INVISIBLE);
        tvQpiCode = (TextView) findViewById(R.id.tvQpiCode);
        tvQpiMajor = (TextView) findViewById(R.id.tvMajor);
        tvCategoryDescription = (TextView) findViewById(R.id.tvCategoryDescription);
        tvContentDescription = (TextView) findViewById(R.id.tvContentDescription);
        tvQpiValue = (TextView) findViewById(R.id.tvQpiValue);
        tvQpiProperty = (TextView) findViewById(R.id.tvQpiProperty);
        tvQpiRange = (TextView) findViewById(R.id.tvQpiRangeOfUsage);
        tvQpiMethod = (TextView) findViewById(R.id.tvQpiMethod);
        tvQpiAnFang = (TextView) findViewById(R.id.tvQpiAnFang);
        tvQpiBiCha = (TextView) findViewById(R.id.tvBiCha);
        tvQpiZhuGuang = (TextView) findViewById(R.id.tvQpiZhuGuan);
        tvDepartmentManagerRate = (TextView) findViewById(R.id.tvQpiDepartmentMangerRate);
        tvProjectManagerRate = (TextView) findViewById(R.id.tvQpiProjectManagerRate);

        // CONTENT mode hides every row except code, content description and check method, and
        // shows the sub-standard list instead.
        if (ACTIVITY_TYPE_CONTENT == activityType) {
            title.setText(R.string.qpi_content);
            findViewById(R.id.llQpiCodeLayout).setClickable(true);
            findViewById(R.id.llMajorLayout)
                    .setVisibility(View.GONE);
            findViewById(R.id.llCategoryDescriptionLayout)
                    .setVisibility(View.GONE);
            findViewById(R.id.llQpiValueLayout)
                    .setVisibility(View.GONE);
            findViewById(R.id.llQpiPropertyLayout)
                    .setVisibility(View.GONE);
            findViewById(R.id.llQpiRangeOfUsageLayout)
                    .setVisibility(View.GONE);
            findViewById(R.id.llQpiAnFangLayout)
                    .setVisibility(View.GONE);
            findViewById(R.id.llBiChaLayout)
                    .setVisibility(View.GONE);
            findViewById(R.id.llQpiZhuGuanLayout)
                    .setVisibility(View.GONE);
            findViewById(R.id.llQpiDepartmentMangerRateLayout)
                    .setVisibility(View.GONE);
            findViewById(R.id.llQpiProjectManagerRateLayout)
                    .setVisibility(View.GONE);
            findViewById(R.id.bottomHeight)
                    .setVisibility(View.GONE);
            findViewById(R.id.QpiMethodDivider)
                    .setVisibility(View.GONE);
            findViewById(R.id.llSubStandardLayout).setVisibility(View.VISIBLE);
            lvSubStandard = (ListView) findViewById(R.id.lv_sub_standard);
            // Without a valid id there is nothing to list, so the list wrapper is left null.
            if (mId != -1) {
                subStandardLayout = new QpiStandardList(lvSubStandard, this, null, mId);
            }
        } else {
            // DETAIL mode hides the arrow and disables the code row, since that row would only
            // reopen the same detail.
            findViewById(R.id.tvQpiCodeArrow).setVisibility(View.GONE);
            findViewById(R.id.llQpiCodeLayout).setClickable(false);

            findViewById(R.id.llSubStandardLayout).setVisibility(View.GONE);
        }

        /* 设置提示条等宽 */
        int width = AppUtils.getScreenSize(QPIDetailActivity.this).width * 2 / 7;
        // Each row label gets a minimum width of two sevenths of the screen width, so labels line
        // up; on a 1080 pixel wide screen that is 1080 * 2 / 7 = 308.
        LinearLayout llayout = (LinearLayout) findViewById(R.id.view_content);
        int count = 0;
        // The last child of view_content is skipped; only visible LinearLayout rows are counted,
        // so rows hidden above do not break the striping.
        for (int i = 0; i < llayout.getChildCount() - 1; i++) {
            if (llayout.getChildAt(i) instanceof LinearLayout) {
                LinearLayout l = (LinearLayout) llayout.getChildAt(i);
                if (l.getVisibility() == View.VISIBLE) {
                    count++;
                    // Alternates colours by visible-row count: the 1st, 3rd, 5th visible rows get
                    // bg_color and the 2nd, 4th get white.
                    if (count % 2 == 0) {
                        l.setBackgroundColor(this.getResources().getColor(R.color.white));
                    } else {
                        l.setBackgroundColor(this.getResources().getColor(R.color.bg_color));
                    }
                    // The label is the first TextView inside the row's first LinearLayout, either
                    // directly or wrapped in a RelativeLayout.
                    if (l.getChildAt(0) instanceof LinearLayout) {
                        LinearLayout childLayout = (LinearLayout) l.getChildAt(0);
                        if (childLayout.getChildAt(0) instanceof TextView) {
                            ((TextView) childLayout.getChildAt(0)).setMinWidth(width);
                        }
                    } else if (l.getChildAt(0) instanceof RelativeLayout) {
                        RelativeLayout rl_layout = (RelativeLayout) l.getChildAt(0);
                        if (rl_layout.getChildAt(0) instanceof LinearLayout) {
                            LinearLayout childLayout = (LinearLayout) rl_layout.getChildAt(0);
                            if (childLayout.getChildAt(0) instanceof TextView) {
                                ((TextView) childLayout.getChildAt(0)).setMinWidth(width);
                            }
                            if (childLayout.getChildAt(0) instanceof TextView) {
                                ((TextView) childLayout.getChildAt(0)).setMinWidth(width);
                            }
                        }
                    }
                }
            }
        }
        bottomBar = (OprationBottomBar) findViewById(R.id.bottom_bar);
        // The punish and close buttons are still configured when the bar is hidden, so a later
        // visibility change would show them.
        if (viewOnly) {
            bottomBar.setVisibility(View.GONE);
        }
        bottomBar.setPunishVisible(true);
        bottomBar.setCloseVisible(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            boolean isEnd = false;
            switch (requestCode) {
                case REQUEST_QPI_RECORD_ACTIVITY:
                case REQUEST_QPI_SATISFIED_ACTIVITY:
                case REQUEST_QPI_CORRECTIVE_ACTIVITY:
                case REQUEST_QPI_PUNISHMENT_ACTIVITY:
                    isEnd = true;
                    break;
                default:
                    break;
            }
            if (isEnd) {
                // Tells other screens to reload their task lists and hides the bar so the finished
                // action cannot be started again.
                AppUtils.sendRefreshTaskBroadcast(this);
                bottomBar.setVisibility(View.GONE);
                String serverTaskId = "";
                if (null != data) {
                    serverTaskId = data.getStringExtra("serverTaskId");
                    // A missing, empty or literal "null" server id is normalised to the empty
                    // string before it is used in the query below.
                    if (AppUtils.isEmpty(serverTaskId) || "null".equals(serverTaskId)) {
                        serverTaskId = "";
                    }
                }
                Log.i("QPIDetailActivity", "qpi_task serverTaskId = " + serverTaskId);
                long id = -1;
                // Takes the _id of the first task row with a matching serverTaskId; with no
                // matching row id stays -1.
                Cursor cursor = getContentResolver().query(QPIPhoneProvider.TASK_URI, new String[]{"_id"}, "serverTaskId=?", new String[]{serverTaskId}, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        id = cursor.getLong(0);
                    }
                    cursor.close();
                }
                Log.i("QPIDetailActivity", "qpi_task _id = " + id);
                // No local task row means there is nothing to show next, so the screen just
                // closes.
                if (id == -1) {
                    finish();
                } else {
                    // Opens the pending task detail for the found row, passing both its local id
                    // and its server id.
                    Intent intent = new Intent(this, QPIPendingTaskDetailActivity.class);
                    intent.putExtra("qpi id extra name", id);
                    intent.putExtra("QPI TASK ID EXTRA NAME", serverTaskId);
                    startActivity(intent);

                    // Marks the task row as checked with checkedFlag "1", matching by its numeric
                    // _id.
                    ContentResolver cr = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("checkedFlag", "1");
                    String where = "_id = " + String.valueOf(id);
                    cr.update(QPIPhoneProvider.TASK_URI, values, where, null);

                    finish();
                }
            }
        }
    }

    /**
     * Back button in the title bar; closes the screen without a result.
     */
    public void onBtnBackClicked(View v) {
        finish();
    }

    /**
     * Handler for the title bar's right button, which initViews makes invisible.
     */
    public void onBtnRightClicked(View v) {
    }

    /**
     * Opens the sample record screen with an InspectionDetail of type 0 and waits for its result.
     */
    public void onQpiRecordClicked(View v) {
        if (qpiInfo == null) {
            return;
        }
        InspectionDetail inspectionDetail = new InspectionDetail();
        // The task branch needs both a task id and a loaded task; it takes ids, score, content,
        // method and sync state from the task row and only the category from the QPI row.
        if (!AppUtils.isEmpty(mTaskId) && taskInfo != null) {
            inspectionDetail.setId(Long.valueOf(taskInfo.getId()));
            inspectionDetail.setType(0);
            inspectionDetail.setServerID(taskInfo.getTaskId());
            inspectionDetail.setScore(taskInfo.getScore());
            inspectionDetail.setQpiContent(taskInfo.getQpiCheckContent());
            inspectionDetail.setQpiCheckMethod(taskInfo.getQpiCheckMethod());
            inspectionDetail.setSync(taskInfo.getSync());
            // Integer.valueOf throws NumberFormatException unless the task's interval is a decimal
            // integer string.
            inspectionDetail.setInterval(Integer.valueOf(taskInfo.getInterval()));
            inspectionDetail.setQpiCode(taskInfo.getQpiCode());
            inspectionDetail.setQpiDesc(qpiInfo.getCategory());
            inspectionDetail.setProjectName(taskInfo.getProject());
        } else {
            // Without a task the local QPI id is used, the server id is empty and score, content
            // and method come from the loaded QPI row.
            inspectionDetail.setId(mId);
            inspectionDetail.setType(0);
            inspectionDetail.setServerID("");
            inspectionDetail.setScore(score);
            inspectionDetail.setQpiContent(qpiInfo.getContentDesc());
            inspectionDetail.setQpiCheckMethod(qpiInfo.getCheckMethod());
            // The QPI-only record path uses sync value "4"; the other three actions use "3" in the
            // same case.
            inspectionDetail.setSync("4");
            inspectionDetail.setQpiCode(qpiInfo.getQpiCode());
            inspectionDetail.setQpiDesc(qpiInfo.getCategory());
        }
        Intent intent = new Intent(this, QPISampleRecordActivity.class);
        intent.putExtra("QPI TASK RECORD EXTRA NAME", inspectionDetail);
        startActivityForResult(intent, REQUEST_QPI_RECORD_ACTIVITY);
    }

    /**
     * Opens the satisfied screen with an InspectionDetail of type 1; only this action also copies
     * the task's type as preType and the original user account.
     */
    public void onDoneClicked(View v) {
        if (qpiInfo == null) {
            return;
        }
        InspectionDetail inspectionDetail = new InspectionDetail();
        if (!AppUtils.isEmpty(mTaskId) && taskInfo != null) {
            inspectionDetail.setId(Long.valueOf(taskInfo.getId()));
            inspectionDetail.setType(1);
            inspectionDetail.setServerID(taskInfo.getTaskId());
            inspectionDetail.setScore(taskInfo.getScore());
            // getType is parsed twice, for preType and qpiTaskType, so it must be a decimal
            // integer string.
            inspectionDetail.setPreType(Integer.valueOf(taskInfo.getType()));
            inspectionDetail.setOriUser(taskInfo.getOriginaluserAccount());
            inspectionDetail.setQpiContent(taskInfo.getQpiCheckContent());
            inspectionDetail.setQpiCheckMethod(taskInfo.getQpiCheckMethod());
            inspectionDetail.setSync(taskInfo.getSync());
            inspectionDetail.setQpiTaskType(Integer.valueOf(taskInfo.getType()));
            inspectionDetail.setInterval(Integer.valueOf(taskInfo.getInterval()));
            inspectionDetail.setQpiCode(taskInfo.getQpiCode());
            inspectionDetail.setProjectName(taskInfo.getProject());
            inspectionDetail.setQpiDesc(qpiInfo.getCategory());
        } else {
            inspectionDetail.setId(mId);
            inspectionDetail.setType(1);
            inspectionDetail.setServerID("");
            inspectionDetail.setScore(score);
            inspectionDetail.setQpiContent(qpiInfo.getContentDesc());
            inspectionDetail.setQpiCheckMethod(qpiInfo.getCheckMethod());
            inspectionDetail.setSync("3");
            inspectionDetail.setQpiCode(qpiInfo.getQpiCode());
            inspectionDetail.setQpiDesc(qpiInfo.getCategory());
        }
        Intent intent = new Intent(this, QPIRequestSatisfiedActivity.class);
        intent.putExtra("QPI TASK RECORD EXTRA NAME", inspectionDetail);
        startActivityForResult(intent, REQUEST_QPI_SATISFIED_ACTIVITY);
    }

    /**
     * Opens the corrective screen; the detail is type 2 with a task and type 3 without one, and
     * the project id extra is set only in the task case.
     */
    public void onCorrectiveClicked(View v) {
        if (qpiInfo == null) {
            return;
        }
        InspectionDetail inspectionDetail = new InspectionDetail();
        String projectId = null;
        if (!AppUtils.isEmpty(mTaskId) && taskInfo != null) {
            inspectionDetail.setId(Long.valueOf(taskInfo.getId()));
            inspectionDetail.setType(2);
            inspectionDetail.setServerID(taskInfo.getTaskId());
            inspectionDetail.setScore(taskInfo.getScore());
            inspectionDetail.setQpiContent(taskInfo.getQpiCheckContent());
            inspectionDetail.setQpiCheckMethod(taskInfo.getQpiCheckMethod());
            inspectionDetail.setSync(taskInfo.getSync());
            inspectionDetail.setQpiTaskType(Integer.valueOf(taskInfo.getType()));
            inspectionDetail.setInterval(Integer.valueOf(taskInfo.getInterval()));
            inspectionDetail.setQpiCode(taskInfo.getQpiCode());
            inspectionDetail.setProjectName(taskInfo.getProject());
            inspectionDetail.setQpiDesc(qpiInfo.getCategory());
            // Stays null in the QPI-only case, so the corrective screen receives a null project id
            // then.
            projectId = taskInfo.getProjectId();
        } else {
            inspectionDetail.setId(mId);
            inspectionDetail.setType(3);
            inspectionDetail.setServerID("");
            inspectionDetail.setScore(score);
            inspectionDetail.setQpiContent(qpiInfo.getContentDesc());
            inspectionDetail.setQpiCheckMethod(qpiInfo.getCheckMethod());
            inspectionDetail.setSync("3");
            inspectionDetail.setQpiCode(qpiInfo.getQpiCode());
            inspectionDetail.setQpiDesc(qpiInfo.getCategory());
        }
        Intent intent = new Intent(this, QPICorrectiveActivity.class);
        intent.putExtra("QPI TASK RECORD EXTRA NAME", inspectionDetail);
        intent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
        startActivityForResult(intent, REQUEST_QPI_CORRECTIVE_ACTIVITY);
    }

    /**
     * Opens the punishment screen with the same type rule as the corrective action, 2 with a task
     * and 3 without, but passes no project id.
     */
    public void onPunishmentClicked(View v) {
        if (qpiInfo == null) {
            return;
        }
        InspectionDetail inspectionDetail = new InspectionDetail();
        if (!AppUtils.isEmpty(mTaskId) && taskInfo != null) {
            inspectionDetail.setId(Long.valueOf(taskInfo.getId()));
            inspectionDetail.setType(2);
            inspectionDetail.setServerID(taskInfo.getTaskId());
            inspectionDetail.setScore(taskInfo.getScore());
            inspectionDetail.setQpiContent(taskInfo.getQpiCheckContent());
            inspectionDetail.setQpiCheckMethod(taskInfo.getQpiCheckMethod());
            inspectionDetail.setSync(taskInfo.getSync());
            inspectionDetail.setQpiTaskType(Integer.valueOf(taskInfo.getType()));
            inspectionDetail.setInterval(Integer.valueOf(taskInfo.getInterval()));
            inspectionDetail.setQpiCode(taskInfo.getQpiCode());
            inspectionDetail.setProjectName(taskInfo.getProject());
            inspectionDetail.setQpiDesc(qpiInfo.getCategory());
        } else {
            inspectionDetail.setId(mId);
            inspectionDetail.setType(3);
            inspectionDetail.setServerID("");
            inspectionDetail.setScore(score);
            inspectionDetail.setQpiContent(qpiInfo.getContentDesc());
            inspectionDetail.setQpiCheckMethod(qpiInfo.getCheckMethod());
            inspectionDetail.setSync("3");
            inspectionDetail.setQpiCode(qpiInfo.getQpiCode());
            inspectionDetail.setQpiDesc(qpiInfo.getCategory());
        }
        Intent intent = new Intent(this, QPIPunishmentActivity.class);
        intent.putExtra("QPI TASK RECORD EXTRA NAME", inspectionDetail);
        startActivityForResult(intent, REQUEST_QPI_PUNISHMENT_ACTIVITY);
    }

    /**
     * TaskDetailLoader callback; it only stores the task, and later button taps pick it up.
     */
    @Override
    public void onTaskLoaded(QpiTask info) {
        taskInfo = info;
    }

    /**
     * Opens a second instance of this screen for the same QPI in DETAIL mode with the action bar
     * hidden.
     */
    public void onQpiCodeClicked(View v) {
        Intent intent = new Intent(QPIDetailActivity.this, QPIDetailActivity.class);
        intent.putExtra("qpi id extra name", mId);
        intent.putExtra("QPI_DETAIL_VIEW_ONLY", true);
        intent.putExtra("QPI ACTIVITY TYPE EXTRA NAME", ACTIVITY_TYPE_DETAIL);
        startActivity(intent);
    }

    /**
     * Loads the QPI row off the main thread and binds it to the views and qpiInfo on the main
     * thread.
     */
    private class QpiDetailLoader extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a please-wait dialog, reusing mProgressDialog as passed to the helper, and
            // stores the returned dialog for later dismissal.
            mProgressDialog = AppUtils.showProgressDialogById(QPIDetailActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // Runs on a background thread, so only the query happens here and no views are
            // touched.
            return queryQpiCursor(params);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            showQpiCursor(cursor);
        }

        protected Cursor queryQpiCursor(Void... params) {
            // With a valid mId the selection is "_id = N", for example "_id = 42"; with -1 no _id
            // filter is applied.
            String selection = (mId != -1 ? "_id = " + String.valueOf(mId) : "");
            return getContentResolver().query(QPIPhoneProvider.QPI_LIST_URI, AppConstants.QPI_PROJECTION_DETAIL, selection, null, null);
        }

        /**
         * Reads the first row, if any, into a new qpiInfo and the matching TextViews, then closes
         * the cursor.
         */
        protected void showQpiCursor(Cursor cursor) {
            // Calls the AsyncTask base onPostExecute, which does nothing by default.
            super.onPostExecute(cursor);
            if (cursor != null && !cursor.isClosed()) {
                String yesStr = com.talvifen.util.AppUtils.getResString(QPIDetailActivity.this, R.string.yes);
                String noStr = com.talvifen.util.AppUtils.getResString(QPIDetailActivity.this, R.string.no);
                // An empty cursor leaves it after the last row, so the block below is skipped and
                // qpiInfo stays null.
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    qpiInfo = new QpiDetail();
                    // mId is replaced with the row's own _id, so later buttons and
                    // onQpiCodeClicked use the id of the row actually shown.
                    mId = cursor.getLong(cursor.getColumnIndex("_id"));

                    // Columns below are read by fixed position, so they depend on the column order
                    // of AppConstants.QPI_PROJECTION_DETAIL; only _id and qpiId are looked up by
                    // name.
                    String code = cursor.getString(2);
                    qpiInfo.setQpiCode(code);
                    tvQpiCode.setText(code);

                    String domain = cursor.getString(3);
                    qpiInfo.setDomain(domain);
                    tvQpiMajor.setText(domain);

                    String category = cursor.getString(5);
                    qpiInfo.setCategory(category);
                    tvCategoryDescription.setText(category);

                    String content = cursor.getString(12);
                    qpiInfo.setContentDesc(content);
                    tvContentDescription.setText(content);

                    // The value column is also kept in score for the action buttons' QPI-only
                    // branch.
                    String value = cursor.getString(6);
                    score = value;
                    qpiInfo.setScore(value);
                    tvQpiValue.setText(value);

                    String range = cursor.getString(7);
                    qpiInfo.setRange(range);
                    tvQpiRange.setText(range);

                    String method = cursor.getString(13);
                    qpiInfo.setCheckMethod(method);
                    tvQpiMethod.setText(method);

                    // An empty flag counts as "0"; the view shows the no string for 0 and the yes
                    // string for any other integer, for example "1" shows yes and "" shows no.
                    String qpiAnFang = cursor.getString(14);
                    if (AppUtils.isEmpty(qpiAnFang)) {
                        qpiAnFang = "0";
                    }
                    qpiInfo.setInvestigate(qpiAnFang);
                    int anFangInt = Integer.valueOf(qpiAnFang);
                    tvQpiAnFang.setText(anFangInt == 0 ? noStr : yesStr);

                    String qpiBiCha = cursor.getString(15);
                    if (AppUtils.isEmpty(qpiBiCha)) {
                        qpiBiCha = "0";
                    }
                    qpiInfo.setMasterInvestigate(qpiBiCha);
                    // Integer.valueOf throws NumberFormatException if this column holds a
                    // non-numeric, non-empty value.
                    int biChaInt = Integer.valueOf(qpiBiCha);
                    tvQpiBiCha.setText(biChaInt == 0 ? noStr : yesStr);

                    String qpiZhuGuang = cursor.getString(8);
                    qpiInfo.setSatrap(qpiZhuGuang);
                    tvQpiZhuGuang.setText(qpiZhuGuang);

                    String qpiDepartmentRate = cursor.getString(9);
                    qpiInfo.setDeptManager(qpiDepartmentRate);
                    tvDepartmentManagerRate.setText(qpiDepartmentRate);

                    String qpiProjectRate = cursor.getString(10);
                    qpiInfo.setProjectManager(qpiProjectRate);
                    tvProjectManagerRate.setText(qpiProjectRate);

                    String qpiProperty = cursor.getString(11);
                    qpiInfo.setQpiproperty(qpiProperty);
                    tvQpiProperty.setText(qpiProperty);

                    // qpiId is a separate column from the local _id held in mId.
                    qpiInfo.setQpiId(cursor.getString(cursor.getColumnIndex("qpiId")));
                }
                // Closes the cursor once the row has been copied, since the loader owns it.
                cursor.close();

                // Dismisses the dialog opened in onPreExecute after the row has been read.
                if (null != mProgressDialog && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        }
    }
}
