/*
 * Shows the security-patrol home screen: statistics and a task count fetched over HTTP, tiles that
 * open related screens, and a tile that starts a device sync. showLoading, run once from onCreate,
 * reads the user id from shared preferences, wires the views and requests a pull-to-refresh header
 * refresh. Each header refresh waits 300 ms and then runs loadStatistics and loadTaskCounts, which
 * fetch on the AsyncTask thread pool and write the parsed JSON into the views in onPostExecute.
 * The sync tile runs EquipmentSyncTask2, passing this activity, which implements MessageListener2,
 * and onMessage turns numeric codes into progress dialogs, toasts, a retry prompt or a logout that
 * finishes with result 405. mProgressDialog and mAttachmentDialog carry state between onMessage
 * calls and are dismissed in onDestroy.
 */
package com.talvifen.security.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.thread.ThreadPools;
import com.talvifen.equipment.sync.EquipmentSyncTask2;
import com.talvifen.equipment.ui.InspectProjectsActivity;
import com.talvifen.equipment.ui.TaskRangeSettingActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.maintain.ui.RoundPercentTextView;
import com.talvifen.pn.R;
import com.talvifen.pulltorefresh.PullToRefreshView;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPIProblemTrackActivity;
import com.talvifen.ui.WebViewAutoActivity;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.ApiClient;
import com.selnedor.ui.PNBaseActivity;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeHomeActivity extends PNBaseActivity implements View.OnClickListener,
        MessageRunnable.MessageListener2 {

    // 解析工具
    private ApiClient mParseTool;

    // 主要控件
    private RoundPercentTextView mPercentTextView;
    /**
     * Filled by loadStatistics from the taskFinishedRate key; the three fields below take
     * orderFinishedRate, taskAmount and questionFoundRate.
     */
    private TextView mTvTaskFinished;

    private TextView mTvTaskAmount;
    private TextView mTvOrderFinished;
    private TextView mTvQuetionFound;

    /**
     * Its header refresh triggers both loaders, but only loadStatistics ends the refresh, so the
     * header spinner tracks the statistics request alone.
     */
    private PullToRefreshView mPullToRefreshView;
    private ScrollView mScrollView;

    // 数据
    private Map<String, String> mUserStatistics;

    private String mUserAccount;
    /**
     * Read once in showLoading and appended as-is to every request URL and to the performance page
     * URL.
     */
    private String mUserId;

    /**
     * Shows the count for lpCategory 4 in parentheses, e.g. "(7)", set by loadTaskCounts.
     */
    private TextView mTvXunLuoCounts;

    /**
     * Stays false until a statistics response is parsed with isManager equal to 1; a tap on the
     * task pool tile before that passes false to InspectProjectsActivity.
     */
    private boolean mIsManager = false;

    /**
     * Read only by the attachment dialog's exit button, which sends message 39 to it when it is
     * non-null.
     */
    private Handler mChildHandler = null;
    /**
     * Created or reused through AppUtils.showProgressDialogById for codes 50, 54, 67, 81, 116 and
     * 124; the other progress codes in onMessage only change its message, so they need one of
     * those codes to have run first.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Built lazily on code 38, with its child views kept in the next four fields; code 49 updates
     * it and codes 31, 52, 56 and onDestroy dismiss it.
     */
    private AlertDialog mAttachmentDialog = null;
    private TextView mAttachmentMessage = null;
    private TextView mAttachmentPercentage = null;
    private TextView mAttachmentProcess = null;
    private ProgressBar mAttachmentProcessBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safe_home);
        // All view setup and the first data load happen in showLoading.
        showLoading();
    }

    public void onBtnBackClicked(View v) {
        this.finish();
    }

    /**
     * Wires the screen and starts the first load; it is called once, from onCreate.
     */
    private void showLoading() {
        mParseTool = new ApiClient();

        mUserStatistics = new HashMap<String, String>();

        // 获取用户ID
        SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
        mUserId = sharedPreferences.getString("userId", "");
        mUserAccount = sharedPreferences.getString("userAccount", "");

        // 计算百分比控件大小
        Bitmap bmpPrograssBar = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_round_percent);
        // The percent view is sized from the drawable's own width plus padding; e.g. a 200 px
        // bitmap with 20 px padding gives a 220 x 220 view.
        int padding = AppUtils.dipToPx(this, 10.0f);
        int widthPrograssBar = bmpPrograssBar.getWidth() + padding;
        // Only the width was needed, so the decoded bitmap is released right away.
        bmpPrograssBar.recycle();
        System.gc();

        // 顶部
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.security_and_patrol); // 标题
        findViewById(R.id.btnRight).setVisibility(View.GONE);

        // 百分比
        mPercentTextView = (RoundPercentTextView) findViewById(R.id.roundPercentTextView);
        // These square params replace whatever size the layout file gave the view.
        mPercentTextView.setLayoutParams(new RelativeLayout.LayoutParams(
                widthPrograssBar, widthPrograssBar));
        mPercentTextView.setOnClickListener(this);
        mPercentTextView.setTitle(getString(R.string.the_rate_of_finished_timely)); // 及时完成率

        mTvTaskFinished = (TextView) findViewById(R.id.tv_the_rate_of_task_finished);
        mTvOrderFinished = (TextView) findViewById(R.id.tv_the_rate_of_order_finished);
        mTvTaskAmount = (TextView) findViewById(R.id.tv_the_amount_of_current_mounth);
        mTvQuetionFound = (TextView) findViewById(R.id.tv_the_rate_of_quetion_found);

        mScrollView = (ScrollView) findViewById(R.id.ScrollView);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.PullToRefreshView);
        mTvXunLuoCounts = (TextView) findViewById(R.id.tv_task_pool);
        mPullToRefreshView
                .setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

                    @Override
                    public void onHeaderRefresh(PullToRefreshView view) {
                        // After the 300 ms delay both requests start and run in parallel on the
                        // thread pool, so their results may arrive in either order.
                        mPullToRefreshView.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Only this loader calls onHeaderRefreshComplete, so it must stay
                                // in the refresh path or the header would not close.
                                loadStatistics();
                                loadTaskCounts();
                            }
                        }, 300);
                    }

                });
        // Each tile routes to onClick, which switches on the view id.
        findViewById(R.id.view_my_task).setOnClickListener(this);
        findViewById(R.id.ProblemTrceLayout).setOnClickListener(this);
        findViewById(R.id.xunluo_task_pool).setOnClickListener(this);
        findViewById(R.id.view_task_range_setting).setOnClickListener(this);
        findViewById(R.id.view_task_sync).setOnClickListener(this);
        // 加载数据
        mPullToRefreshView.startHeaderRefresh(true, 300);
    }

    @SuppressLint("NewApi")
    private void loadTaskCounts() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_getLpCategoryTaskCountsTI.do?userId="
                        + mUserId;// 获取任务数量

                NoticeLogger.info("url:" + url);

                try {
                    // A RuntimeException from httpGet is logged and leaves result empty, so
                    // onPostExecute skips parsing.
                    result = mParseTool.httpGet(url, false);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                NoticeLogger.info("result:" + result);
                if (!AppUtils.isEmpty(result)) {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        // Every entry is scanned; if several have lpCategory 4 the last one wins,
                        // and if none has it the label keeps its old text.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jobj = (JSONObject) jsonArray.get(i);
                            // optInt yields 0 for a missing key, so entries without lpCategory
                            // never match and a matching entry without counts shows "(0)".
                            if (jobj.optInt("lpCategory") == 4) {
                                mTvXunLuoCounts.setText("("
                                        + jobj.optInt("counts") + ")");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @SuppressLint("NewApi")
    private void loadStatistics() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_getUserExcuteReportTI.do?userId="
                        + mUserId + "&type=4";// 获取统计信息

                NoticeLogger.info("url:" + url);

                try {
                    result = mParseTool.httpGet(url, false);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                NoticeLogger.info("result:" + result);
                if (!AppUtils.isEmpty(result)) {
                    try {
                        JSONObject jobj = new JSONObject(result);

                        // The percent sign is stripped before parsing; e.g. "85.5%" becomes 85.5,
                        // while any text that does not parse becomes 0 through the inner catch.
                        String rateString = jobj.getString(
                                "finishedTimelyRate")
                                .replace("%", "");
                        float rate;
                        try {
                            rate = Float.valueOf(rateString);
                        } catch (Exception e) {
                            e.printStackTrace();
                            rate = 0;
                        }
                        // getString throws JSONException when a key is missing, which skips every
                        // later field and leaves mIsManager at its previous value.
                        mPercentTextView.setRate(rate); // 按时完成率

                        mTvTaskFinished.setText(AppUtils.nullToEmpty(jobj
                                .getString("taskFinishedRate")));
                        mTvOrderFinished.setText(AppUtils.nullToEmpty(jobj
                                .getString("orderFinishedRate")));
                        mTvTaskAmount.setText(AppUtils.nullToEmpty(jobj
                                .getString("taskAmount")));
                        mTvQuetionFound.setText(AppUtils.nullToEmpty(jobj
                                .getString("questionFoundRate")));

                        // Only the value 1 grants manager mode; a missing key or any other value
                        // gives false.
                        mIsManager = jobj.optInt("isManager") == 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Runs after the parse block on every path, including an empty or failed response,
                // so the header always stops refreshing.
                mPullToRefreshView.onHeaderRefreshComplete(AppUtils.getCurrentTime());
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each case either opens another screen or starts a sync; ids not listed are ignored.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {

            case R.id.roundPercentTextView:
                // Uses the same userId and type=4 as the statistics request, so the page matches
                // the rate shown in the tapped view.
                String workOrderPerformanceUrl = "http://203.0.113.10:5902/qpi/page/app/mobile/maintainDevice/staffPerformance.html?userId="
                        + mUserId + "&type=4";
                intent = new Intent(this, WebViewAutoActivity.class);
                intent.putExtra("WEB_VIEW_URL",
                        workOrderPerformanceUrl); // 业绩排名
                intent.putExtra("WEB_VIEW_TITLE",
                        getString(R.string.performance_rank));
                intent.putExtra("IS_REFRESH_ENABLED", true);
                startActivity(intent);
                break;
            case R.id.view_my_task:
                startActivity(new Intent(this, SafeMainActivity.class));
                break;
            case R.id.view_task_range_setting:
                intent = new Intent(this, TaskRangeSettingActivity.class);
                intent.putExtra("category", 4);
                // Request code 1 is passed, but onActivityResult only delegates to super, so the
                // result is not acted on here.
                startActivityForResult(intent, 1);
                break;
            case R.id.ProblemTrceLayout:
                intent = new Intent(this, QPIProblemTrackActivity.class);
                intent.putExtra("extra_data_name", 1);
                intent.putExtra("QPI TASK FROM EXTRA NAME", "4");
                startActivity(intent);
                break;
            case R.id.xunluo_task_pool:
                intent = new Intent(this, InspectProjectsActivity.class);
                // Passes whatever the last parsed statistics response set, false if none has
                // arrived yet.
                intent.putExtra("mIsManager", mIsManager);
                intent.putExtra("category", 4);
                startActivity(intent);
                break;
            case R.id.view_task_sync:
                // The global IS_SYNC_EQUIPMENT_IN_PROGRESS flag stops a second sync from starting;
                // the user gets a toast instead.
                if (QPIApplication.getBoolean(
                        "IS_SYNC_EQUIPMENT_IN_PROGRESS", false)) {
                    Toast.makeText(this, R.string.sync_in_background,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The task receives this activity, which implements MessageListener2, and it runs
                // on the shared HTTP thread pool rather than an AsyncTask.
                EquipmentSyncTask2 syncTask = new EquipmentSyncTask2(this, this);
                ThreadPools.HTTP_THREAD_POOL.execute(syncTask);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the category-4 count each time the screen returns to the front, e.g. after
        // leaving the task pool; on first start this overlaps the load from showLoading.
        loadTaskCounts();

    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        // Showing dialogs are dismissed before super.onDestroy so none is left attached to the
        // destroyed activity window.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
            mAttachmentDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the code in what; params is read only by code 49 and obj only by codes 38 and
     * 51, where it is cast to String.
     */
    @Override
    public void onMessage(int what, String params, Object obj) {
        String msg = null;
        switch (what) {
            // Both dialogs are closed before the retry prompt so it is not stacked under a stale
            // progress dialog.
            case 31:// 同步失败，提示重试
                // 取消计数等待Dialog
                if (mProgressDialog != null && mProgressDialog.isShowing()
                        && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                // 取消附件等待Dialog
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing()
                        && !isFinishing()) {
                    mAttachmentDialog.dismiss();
                }

                // The prompt is shown at once; Cancel only closes it, and Retry may start a new
                // sync.
                AlertDialog mConfirmDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.syc_failed)
                        .setMessage(R.string.syc_failed)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(R.string.retry,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // The in-progress flag is checked again on Retry because a
                                        // sync may have started while the prompt was open.
                                        if (QPIApplication
                                                .getBoolean(
                                                        "IS_SYNC_EQUIPMENT_IN_PROGRESS",
                                                        false)) {
                                            Toast.makeText(SafeHomeActivity.this,
                                                    R.string.sync_in_background,
                                                    Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        EquipmentSyncTask2 syncTask = new EquipmentSyncTask2(SafeHomeActivity.this, SafeHomeActivity.this);
                                        ThreadPools.HTTP_THREAD_POOL.execute(syncTask);
                                    }
                                }).setNegativeButton(R.string.cancel, null).show();
                break;
            case 33:
                // 无法连接至服务器
                Toast.makeText(this, R.string.cannot_connect_to_the_server,
                        Toast.LENGTH_SHORT).show();
                // After the toast, AppUtils.checkWifiOrPrompt is handed this activity.
                AppUtils.checkWifiOrPrompt(this);
                break;
            case 32: // 网络数据同步进度显示
                mProgressDialog.setMessage(AppUtils.getResString(this,
                        R.string.please_wait_for_a_sec));
                break;
            case 43:
                // 下载附件
                mProgressDialog.setMessage(AppUtils.getResString(this,
                        R.string.download_attachment));
                break;
            case 48:
                mProgressDialog.setMessage(AppUtils.getResString(this,
                        R.string.download_data_in_progress));
                break;
            case 38:
                // 上传附件进度
                msg = "";
                if (obj != null) {
                    msg = (String) obj;
                }
                mProgressDialog.setMessage(AppUtils.getResString(this,
                        R.string.upload_attachment));
                // A new dialog is inflated when none exists or the old one is no longer showing
                // while the activity is alive; otherwise the existing views are reused.
                if (mAttachmentDialog == null
                        || (!mAttachmentDialog.isShowing() && !isFinishing())) {
                    View mProcessDialog = View.inflate(this,
                            R.layout.processdialog, null);
                    mAttachmentMessage = (TextView) mProcessDialog
                            .findViewById(R.id.message);
                    mAttachmentProcess = (TextView) mProcessDialog
                            .findViewById(R.id.process);
                    mAttachmentPercentage = (TextView) mProcessDialog
                            .findViewById(R.id.percentage);
                    mAttachmentProcessBar = (ProgressBar) mProcessDialog
                            .findViewById(R.id.progress_horizontal);
                    // Every upload starts its counters at "0", "0%" and an empty bar, whether the
                    // dialog is new or reused.
                    mAttachmentMessage.setText(msg);
                    mAttachmentProcess.setText("0");
                    mAttachmentPercentage.setText("0%");
                    mAttachmentProcessBar.setProgress(0);
                    mAttachmentDialog = new AlertDialog.Builder(this)
                            .setView(mProcessDialog)
                            .setTitle(R.string.upload_attachment)
                            .setNegativeButton(R.string.exit,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                            // Exit closes the dialog and, when a handler is set,
                                            // sends it message 39.
                                            if (mChildHandler != null) {
                                                mChildHandler
                                                        .sendEmptyMessage(39);
                                            }
                                        }
                                    }).create();
                    // Not cancelable, so the back key cannot close it; only the Exit button or
                    // codes 31, 52 and 56 do.
                    mAttachmentDialog.setCancelable(false);
                    if (!isFinishing()) {
                        mAttachmentDialog.show();
                    }
                } else {
                    mAttachmentMessage.setText(msg);
                    mAttachmentProcess.setText("0");
                    mAttachmentPercentage.setText("0%");
                    mAttachmentProcessBar.setProgress(0);
                }
                break;
            case 49:
                // 更新进度条
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
                    mAttachmentProcess.setText("" + params);
                    mAttachmentPercentage.setText(params + "%");
                    mAttachmentProcessBar.setProgress(Integer.parseInt(params));
                }
                break;
            case 50:
                if (!isFinishing()) {
                    // The current dialog is passed in and the returned one stored, so later
                    // message-only codes update the same dialog.
                    mProgressDialog = AppUtils.showProgressDialogById(this,
                            -1, R.string.upgrade_in_progress, true, false,
                            mProgressDialog);
                }
                break;
            case 51:
                msg = "";
                if (obj != null) {
                    msg = (String) obj;
                }
                // The message from obj is shown only when it is non-empty.
                if (msg != null && !TextUtils.isEmpty(msg)) {
                    AppUtils.showMessage(msg, this);
                }
                break;
            case 52: // 同步完成
                // Sync finished: both dialogs close before the success toast.
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing()
                        && !isFinishing()) {
                    mAttachmentDialog.dismiss();
                }
                if (mProgressDialog != null && mProgressDialog.isShowing()
                        && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, getString(R.string.syc_successfully),
                        Toast.LENGTH_LONG).show();
                break;
            case 53:
                // 需要重新登录，退出登录
                if (mProgressDialog != null && mProgressDialog.isShowing()
                        && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG)
                        .show();
                // Logs out, reports result 405 to the caller and closes this screen; codes 68, 404
                // and 69 below follow the same steps with their own messages.
                logout();
                setResult(405);
                finish();
                break;
            case 56:
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing()
                        && !isFinishing()) {
                    mAttachmentDialog.dismiss();
                }
                break;
            case 57:
                mProgressDialog.setMessage(AppUtils.getResString(this,
                        R.string.upload_attachment));
                break;
            case 63:// 需要协同授权
                // Opens the authorization screen, then returns 405 and finishes without logging
                // out.
                startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
                if (mProgressDialog != null && mProgressDialog.isShowing()
                        && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                setResult(405);
                finish();
                break;
            case 75:
                // 时间不正确
                if (mProgressDialog != null && mProgressDialog.isShowing()
                        && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                // Closes the progress dialog and hands off to AppUtils.showTimeErrorDialog.
                AppUtils.showTimeErrorDialog(this);
                break;

            case 68:
                // 密码更改，需要重新登录
                if (mProgressDialog != null && mProgressDialog.isShowing()
                        && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.sync_user_password_error,
                        Toast.LENGTH_LONG).show();
                logout();
                setResult(405);
                finish();
                break;
            case 404: // 获取不到用户
                if (mProgressDialog != null && mProgressDialog.isShowing()
                        && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.sync_user_not_found,
                        Toast.LENGTH_LONG).show();
                logout();
                setResult(405);
                finish();
                break;
            case 69:
                // 用户所在部门未找到
                if (mProgressDialog != null && mProgressDialog.isShowing()
                        && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.sync_user_department_not_found,
                        Toast.LENGTH_LONG).show();
                logout();
                setResult(405);
                finish();
                break;
            case 70:
                if (mProgressDialog != null && mProgressDialog.isShowing()
                        && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                // Unlike the logout codes, a server problem only closes the dialog and shows a
                // toast; the screen stays open.
                Toast.makeText(this, R.string.server_problem,
                        Toast.LENGTH_LONG).show();
                break;

            case 67: // 开始授权
                if (!isFinishing()) {
                    mProgressDialog = AppUtils.showProgressDialogById(this,
                            -1, R.string.begin_authorize, true, false,
                            mProgressDialog);
                }
                break;
            case 54: // 开始登陆
                if (!isFinishing()) {
                    mProgressDialog = AppUtils.showProgressDialogById(this,
                            -1, R.string.login_in_progress, true, false,
                            mProgressDialog);
                }
                break;
            case 81: // 数据开始
                // Unlike codes 50, 54 and 67, codes 81, 116 and 124 show their dialog without
                // checking isFinishing.
                mProgressDialog = AppUtils.showProgressDialogById(this, -1,
                        R.string.task_sync_remind, true, false, mProgressDialog);

                // 数据获取开始
                break;
            case 82:
                // Codes 82, 83, 115, 117 and 118 only replace the message of the dialog opened by
                // a preceding show code.
                mProgressDialog.setMessage(AppUtils.getResString(this,
                        R.string.task_down_remind));

                break;
            case 83:
                mProgressDialog.setMessage(AppUtils.getResString(this,
                        R.string.task_detaile_down_remind));

                break;

            case 115:
                mProgressDialog.setMessage(AppUtils.getResString(this,
                        R.string.download_device_infor_remind));
                break;

            case 116:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1,
                        R.string.road_record_sync_remind, true, false,
                        mProgressDialog);

                break;
            case 117:
                mProgressDialog.setMessage(AppUtils.getResString(this,
                        R.string.standard_down_remind));

                break;
            case 118:
                mProgressDialog.setMessage(AppUtils.getResString(this,
                        R.string.writting_data_remind));

                break;

            case 124:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1,
                        R.string.inspect_task_record_sync_remind, true, false,
                        mProgressDialog);

                break;
            // Codes not listed, including 39, are ignored here.
            default:
                break;
        }
    }

}
