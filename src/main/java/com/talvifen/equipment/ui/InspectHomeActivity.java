/*
 * Home screen of the equipment module: shows per-category task counts and the user's completion
 * rates, and opens the task, pool, range-setting and approval screens. showLoading reads the user
 * id from shared preferences, sizes the round percent view and wires the click targets and a
 * pull-to-refresh listener. A refresh runs loadTaskRate and loadStatistics after a 300 ms delay,
 * and onResume runs loadStatistics again, so the counts refresh each time the screen comes back.
 * loadTaskRate also sets mIsManager, which decides whether the approval entries show and is passed
 * on to the task pool screens. Both loads are AsyncTasks that fetch JSON over HTTP and update the
 * views in onPostExecute.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.maintain.ui.RoundPercentTextView;
import com.talvifen.pn.R;
import com.talvifen.pulltorefresh.PullToRefreshView;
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

public class InspectHomeActivity extends PNBaseActivity implements View.OnClickListener {
    /**
     * Stays false until a report says isManager is 1; it keeps its last value when a later load
     * fails.
     */
    private boolean mIsManager = false;
    private ApiClient mParseTool;
    private String mUserId;
    private String mUserAccount;
    private TextView mTvXunJianCounts, mTvWeiBaoCounts;
    private ScrollView mScrollView;
    private RoundPercentTextView mPercentTextView;
    private PullToRefreshView mPullToRefreshView;
    private TextView mTvTaskFinished;
    private TextView mTvOrderFinished;
    private TextView mTvQuetionFound;
    /**
     * Created in showLoading; nothing shown in this class reads or writes it after that.
     */
    private Map<String, String> mUserStatistics;//统计数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inspect_home);
        showLoading();
    }

    public void onBtnBackClicked(View v) {
        finish();
    }


    private void showLoading() {

        mParseTool = new ApiClient();
        mUserStatistics = new HashMap<String, String>();
        SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
        // An empty string is used when no user id is stored, and it is still placed into every
        // request URL.
        mUserId = sharedPreferences.getString("userId", "");
        mUserAccount = sharedPreferences.getString("userAccount", "");

        // The drawable is decoded only to learn its width; it is recycled once the size is
        // computed.
        Bitmap menuBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_round_percent);

        int menuSize = menuBitmap.getWidth();
        int padding_m3 = AppUtils.dp2px(this, 10.0F);
        // Example: a 200 px wide drawable plus 10 dp at density 3 (30 px) gives a 230 by 230 px
        // percent view.
        menuSize = menuSize + padding_m3;
        menuBitmap.recycle();

        TextView title = (TextView) findViewById(R.id.tvTitle);
        title.setText(R.string.shebeiguanli);
        findViewById(R.id.btnRight).setVisibility(View.GONE);

        mPercentTextView = (RoundPercentTextView) findViewById(R.id.roundPercentTextView);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(menuSize, menuSize);
        mPercentTextView.setLayoutParams(params);
        mPercentTextView.setOnClickListener(this);
        mPercentTextView.setTitle(getString(R.string.the_rate_of_xunjian_finished));
        mTvTaskFinished = (TextView) findViewById(R.id.tv_the_rate_of_task_finished);
        mTvOrderFinished = (TextView) findViewById(R.id.tv_the_rate_of_order_finished);
        mTvQuetionFound = (TextView) findViewById(R.id.tv_the_rate_of_quetion_found);

        mScrollView = (ScrollView) findViewById(R.id.ScrollView);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.PullToRefreshView);

        mTvXunJianCounts = (TextView) findViewById(R.id.tv_task_pool);
        mTvWeiBaoCounts = (TextView) findViewById(R.id.tv_weibaoPoolLayout);
        mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // The 300 ms delay lets the refresh header show before both requests start.
                mPullToRefreshView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadTaskRate();
                        loadStatistics();
                    }
                }, 300L);
            }
        });

        findViewById(R.id.view_my_task).setOnClickListener(this);
        findViewById(R.id.view_weibao_task).setOnClickListener(this);
        findViewById(R.id.view_task_pool).setOnClickListener(this);
        findViewById(R.id.weibaoPoolLayout).setOnClickListener(this);
        findViewById(R.id.view_task_range_setting).setOnClickListener(this);
        findViewById(R.id.view_task_xunjian_approve).setOnClickListener(this);
        findViewById(R.id.view_task_weibao_approve).setOnClickListener(this);

        // Called after the listener is set, so a refresh started here goes through loadTaskRate
        // and loadStatistics.
        mPullToRefreshView.startHeaderRefresh(true, 300L);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, including the first, so it can overlap with the initial refresh.
        loadStatistics();
    }

    /**
     * NewApi is suppressed because executeOnExecutor needs API 11; the thread pool lets this task
     * run in parallel with loadTaskRate instead of queueing behind it.
     */
    @SuppressLint("NewApi")
    private void loadStatistics() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Starts as an empty string so a RuntimeException from httpGet gives a result that
                // onPostExecute skips.
                String result = "";
                String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_getLpCategoryTaskCountsTI.do?userId=" + mUserId;
                NoticeLogger.info("url:" + url);
                try {
                    result = mParseTool.httpGet(url, false);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                return result;
            }

            ;

            @Override
            protected void onPostExecute(String result) {
                NoticeLogger.info("result:" + result);
                if (!AppUtils.isEmpty(result)) {
                    try {
                        // Expects an array of objects; lpCategory 1 updates the first count and 2
                        // the second, and any other category is ignored.
                        JSONArray jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject countsObject = (JSONObject) jsonArray.get(i);
                            if (countsObject.optInt("lpCategory") == 1) {
                                // Example: {"lpCategory":1,"counts":5} shows "(5)"; a missing
                                // counts gives "(0)" via optInt.
                                mTvXunJianCounts.setText("(" + countsObject.optInt("counts") + ")");
                            } else if (countsObject.optInt("lpCategory") == 2) {
                                mTvWeiBaoCounts.setText("(" + countsObject.optInt("counts") + ")");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            ;
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("NewApi")
    private void loadTaskRate() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                // type=1 is sent fixed; the same response carries the rates and the manager flag.
                String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_getUserExcuteReportTI.do?userId=" + mUserId + "&type=1";
                NoticeLogger.info("url:" + url);
                try {
                    result = mParseTool.httpGet(url, false);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                return result;
            }

            ;

            @Override
            protected void onPostExecute(String result) {
                NoticeLogger.info("result:" + result);
                if (!AppUtils.isEmpty(result)) {
                    try {
                        JSONObject myJsonObject = new JSONObject(result);
                        // getString throws when taskFinishedRate is missing, which skips the rate
                        // labels and the mIsManager update below.
                        String taskFinishedRate = myJsonObject.getString("taskFinishedRate").replace("%", "");
                        // Example: "85.5%" becomes "85.5" and then 85.5; text that still won't
                        // parse leaves the rate at 0.
                        float taskFinishedRateFloat = 0;
                        try {
                            taskFinishedRateFloat = Float.valueOf(taskFinishedRate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mPercentTextView.setRate(taskFinishedRateFloat);
                        // optString gives an empty string for a missing key, and that is passed to
                        // defaultIfEmpty with "0.0%" as the fallback.
                        mTvTaskFinished.setText(AppUtils.defaultIfEmpty(myJsonObject.optString("taskFinishedRate2"), "0.0%"));
                        mTvOrderFinished.setText(AppUtils.defaultIfEmpty(myJsonObject.optString("orderFinishedRate"), "0.0%"));
                        mIsManager = myJsonObject.optInt("isManager") == 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs even for an empty or unparsable result, applying whatever mIsManager holds
                // from before.
                if (mIsManager) {
                    findViewById(R.id.view_task_xunjian_approve).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_task_weibao_approve).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.view_task_xunjian_approve).setVisibility(View.GONE);
                    findViewById(R.id.view_task_weibao_approve).setVisibility(View.GONE);
                }
                // Reached on every path through onPostExecute, so the refresh header is completed
                // after success or failure.
                mPullToRefreshView.onHeaderRefreshComplete(AppUtils.getCurrentTime());
            };
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.roundPercentTextView: {//排名
                // The performance page is opened in a web view with the user id in its query
                // string.
                String url = "http://203.0.113.10:5902/qpi/page/ebei/mobile/maintainDevice/staffPerformance.html?userId=" + mUserId;
                Intent intent = new Intent(this, WebViewAutoActivity.class);
                intent.putExtra("WEB_VIEW_URL", url);
                intent.putExtra("WEB_VIEW_TITLE", getString(R.string.performance_rank));
                intent.putExtra("IS_REFRESH_ENABLED", true);
                startActivity(intent);
            }
            break;
            case R.id.view_my_task://巡检任务
            {
                Intent intent = new Intent();
                // The same InspectMainActivity serves both task lists; extra_data_name 1 or 2
                // chooses which one.
                intent.putExtra("extra_data_name", 1);
                intent.setClass(this, InspectMainActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.view_weibao_task://维保任务
            {
                Intent intent = new Intent();
                intent.putExtra("extra_data_name", 2);
                intent.setClass(this, InspectMainActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.view_task_pool://巡检任务池
            {

                Intent intent = new Intent(this, InspectProjectsActivity.class);
                // mIsManager reflects the latest successful report and is false before one
                // arrives.
                intent.putExtra("mIsManager", mIsManager);
                intent.putExtra("category", 1);
                startActivity(intent);

            }
            break;
            case R.id.weibaoPoolLayout://维保任务池
            {
                Intent intent = new Intent(this, InspectProjectsActivity.class);
                intent.putExtra("mIsManager", mIsManager);
                intent.putExtra("category", 2);
                startActivity(intent);

            }
            break;
            case R.id.view_task_range_setting://巡检范围设置
            {
                Intent intent = new Intent(this, TaskRangeSettingActivity.class);
                // Started for a result with request code 1, but onActivityResult only passes the
                // result up to the superclass.
                startActivityForResult(intent, 1);
            }
            break;
            case R.id.view_task_xunjian_approve://巡检审核
            {
                Intent intent = new Intent(this, EquipmentApproveTaskListActivity.class);
                // type 1 or 2 picks which approval list EquipmentApproveTaskListActivity shows;
                // these entries are visible only to managers.
                intent.putExtra("type", 1);
                startActivity(intent);
            }
            break;
            case R.id.view_task_weibao_approve://维保审核
            {
                Intent intent = new Intent(this, EquipmentApproveTaskListActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
