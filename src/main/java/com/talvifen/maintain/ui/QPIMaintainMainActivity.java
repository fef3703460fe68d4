/*
 * Maintenance dashboard that shows the user's task statistics and shows or hides each entry to the
 * module's screens based on the user's roles. showLoading reads userId and userAccount from shared
 * preferences and sizes the percentage ring. It also wires the click and refresh listeners and
 * starts a header refresh, which calls loadStatistics 300 ms later. loadStatistics makes an HTTP
 * GET and counts the user's condition rows in the content provider off the main thread. On the
 * main thread it then fills the ring and counters, sets view visibility from the role flags, and
 * caches the figures in mUserStatistics. onResume repeats only the condition check. onClick opens
 * the matching screen and passes along the cached statistics or role flags.
 */
package com.talvifen.maintain.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshView;
import com.talvifen.ui.WebViewAutoActivity;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.ApiClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QPIMaintainMainActivity extends PNBaseActivity implements View.OnClickListener {

	private Context mContext;
	private View mTaskManageView, mStaffManageView, mTaskPoolView, mDeveloperLeaveView,mHardRepairView;
	private PullToRefreshView mPullToRefreshView;
	private ScrollView mScrollView;
	private TextView mTaskCountText, mTaskTimeText, mSatisfactionRateText;
	/**
	 * Ring that shows the maintenance rate parsed from the response.
	 */
	private RoundPercentTextView mPercentTextView;
	private ApiClient mParseTool;
	/**
	 * Both default to "" when not stored, so requests are still built, with an empty value.
	 */
	private String mUserId, mUserAccount;

    /**
     * Role flags from the last response; null until the first applyStatistics runs, which resets
     * them to "" before parsing.
     */
    private String isDispatchCenter,isRepairer,isManager;

	/**
	 * Holds a snapshot of the last successful load; before that, Map.get returns null and the
	 * statistics screen receives null extras.
	 */
	private Map<String, String> mUserStatistics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintain_main);
		showLoading();
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	private void showLoading() {
		mContext = this;
		mParseTool = new ApiClient();
		mUserStatistics = new HashMap<String, String>();
		SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
		mUserId = sharedPreferences.getString("userId", "");
		mUserAccount = sharedPreferences.getString("userAccount", "");
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_round_percent);
		// Ring side = bitmap width + 10 dp; for example, a 120 px bitmap at density 2 gives a 140
		// px square. The bitmap is decoded only to measure it, then recycled.
		int width = bitmap.getWidth() + AppUtils.dp2px(mContext, 10.0F);
		bitmap.recycle();
		System.gc();

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.maintain);
		findViewById(R.id.btnRight).setVisibility(View.GONE);

		mPercentTextView = (RoundPercentTextView) findViewById(R.id.roundPercentTextView);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width);
		mPercentTextView.setLayoutParams(layoutParams);
		mPercentTextView.setOnClickListener(this);

		mTaskCountText = (TextView) findViewById(R.id.tv_task_count);
		mTaskTimeText = (TextView) findViewById(R.id.tv_task_time);
		mSatisfactionRateText = (TextView) findViewById(R.id.tv_satisfaction_rate);

		mTaskManageView = findViewById(R.id.view_team_task_manage);
		mStaffManageView = findViewById(R.id.view_team_staff_manage);
		mTaskPoolView = findViewById(R.id.view_task_pool);
		mDeveloperLeaveView = findViewById(R.id.view_developer_leave_problem);
		mHardRepairView = findViewById(R.id.view_hard_repair_objective);

		mScrollView = (ScrollView) findViewById(R.id.ScrollView);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.PullToRefreshView);
		mPullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						mPullToRefreshView.postDelayed(new Runnable() {
							@Override
							public void run() {
								loadStatistics();
							}
						}, 300L);
					}
				});

		findViewById(R.id.view_maintain_statistics).setOnClickListener(this);
		findViewById(R.id.view_my_task).setOnClickListener(this);
		mTaskManageView.setOnClickListener(this);
		mStaffManageView.setOnClickListener(this);
		mTaskPoolView.setOnClickListener(this);
		mDeveloperLeaveView.setOnClickListener(this);
		mHardRepairView.setOnClickListener(this);

		// loadStatistics is reached only through the header refresh listener above, so this call
		// drives the first load.
		mPullToRefreshView.startHeaderRefresh(true, 300L);
	}

	@SuppressLint("NewApi")
	private void loadStatistics() {
		new AsyncTask<Void, Void, String>() {

			// Set on the worker thread in fetchMaintainInfo and read in applyStatistics on the
			// main thread.
			private boolean isDeveloperLeaveVisible;

			@Override
			protected String doInBackground(Void... params) {
				return fetchMaintainInfo(params);
			}

			@Override
			protected void onPostExecute(String result) {
				applyStatistics(result);
			}

			// If the request throws, rawData stays "", so applyStatistics skips the JSON part but
			// still updates the condition views and ends the refresh.
			protected String fetchMaintainInfo(Void... params) {
				String rawData = "";
				String requestUrl = "http://203.0.113.10:5902/qpi/rest/mtainTaskInfo/findMtainUserProjectResult?userId="
						+ mUserId;

				try {
					rawData = mParseTool.httpGet(requestUrl, false);
				} catch (Exception e) {
					e.printStackTrace();
				}

				String[] selectionArgs = { mUserId };
				// Any row for this user makes the developer-leave and hard-repair entries visible;
				// a null cursor leaves the flag false.
				Cursor cursor = getContentResolver().query(QPIPhoneProvider.USER_CONDITION_URI, null,
						"userId=?", selectionArgs, "conditionSort");
				if (cursor != null) {
					isDeveloperLeaveVisible = cursor.getCount() > 0;
					cursor.close();
				}
				return rawData;
			}

			protected void applyStatistics(String rawData) {
                // Reset first so roles from an earlier response do not survive an empty response.
                isDispatchCenter = "";
                isRepairer = "";
                isManager = "";

				if (!AppUtils.isEmpty(rawData)) {
					try {
						JSONObject jsonObject = new JSONObject(rawData);
						String rateStr = AppUtils
								.getJsonStringOrEmpty(jsonObject, "maintenanceRates").replace("%", "");
						float rate = 0.0f;
						try {
							if (!AppUtils.isEmpty(rateStr)) {
								rate = Float.valueOf(rateStr);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						mPercentTextView.setRate(rate);

						mTaskCountText.setText(AppUtils.getJsonStringOrEmpty(jsonObject,
								"receivecounts"));
						mTaskTimeText.setText(AppUtils.getJsonStringOrEmpty(jsonObject,
								"receiveHours"));
						mSatisfactionRateText.setText(AppUtils.getJsonStringOrEmpty(jsonObject,
								"satisfiedRates"));

                        // Only "1" shows the team task and staff management entries; any other
                        // value, including "", hides both.
                        isManager = AppUtils.getJsonStringOrEmpty(jsonObject, "isManager");
                        if("1".equals(isManager)){
                            mTaskManageView.setVisibility(View.VISIBLE);
                            mStaffManageView.setVisibility(View.VISIBLE);
                        } else {
                            mTaskManageView.setVisibility(View.GONE);
                            mStaffManageView.setVisibility(View.GONE);
                        }

                        isDispatchCenter = AppUtils.getJsonStringOrEmpty(jsonObject, "flag");
                        isRepairer = AppUtils.getJsonStringOrEmpty(jsonObject, "isRepairer");
                        // the task pool is shown to dispatch centers, repairers and managers only
                        if( !"1".equals(isDispatchCenter)
                                && AppUtils.isEmpty(isRepairer)
                                && !"1".equals(isManager)){
                            // Example: flag "0", an empty isRepairer and isManager "0" hide the
                            // pool; a flag or isManager of "1" shows it.
                            mTaskPoolView.setVisibility(View.GONE);
                        } else {
                            mTaskPoolView.setVisibility(View.VISIBLE);
                        }


						// These keys are exactly the extras onClick passes to
						// UserStatisticsInfoActivity; "receivecounts" feeds both the counter text
						// and taskTotalCount.
						mUserStatistics.put("taskTotalCount", AppUtils.getJsonStringOrEmpty(jsonObject,
								"receivecounts"));
						mUserStatistics.put("taskFinishedCount", AppUtils.getJsonStringOrEmpty(jsonObject,
								"finishcounts"));
						mUserStatistics.put("taskTotalTime", AppUtils.getJsonStringOrEmpty(jsonObject,
								"receiveHours"));
						mUserStatistics.put("currentMonthTimeRank", AppUtils.getJsonStringOrEmpty(jsonObject,
								"sort"));
						mUserStatistics.put("satisfactionRate", AppUtils.getJsonStringOrEmpty(jsonObject,
								"satisfiedRates"));
						mUserStatistics.put("finishedRate", AppUtils.getJsonStringOrEmpty(jsonObject,
								"finishRates"));
						mUserStatistics.put("timelinessRate", AppUtils.getJsonStringOrEmpty(jsonObject,
								"intimeRetes"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Applied whether or not the response parsed, because the flag comes from the
				// local query, not from the HTTP data.
				if (isDeveloperLeaveVisible) {
					mDeveloperLeaveView.setVisibility(View.VISIBLE);
					mHardRepairView.setVisibility(View.VISIBLE);
				} else {
					mDeveloperLeaveView.setVisibility(View.GONE);
					mHardRepairView.setVisibility(View.GONE);
				}

				// Ends the refresh and passes the current time on every path, including a failed
				// request.
				mPullToRefreshView.onHeaderRefreshComplete(AppUtils.getCurrentTime());
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		// Repeats only the condition query so the two entries track rows that change while other
		// screens are open; on first start it runs alongside loadStatistics on the thread pool.
		new AsyncTask<Void, Void, String>() {

			private boolean isDeveloperLeaveVisible = false;

			@Override
			protected String doInBackground(Void... params) {
				return queryDeveloperLeaveVisible(params);
			}

			@Override
			protected void onPostExecute(String result) {
				applyDeveloperLeaveVisible(result);
			}

			protected String queryDeveloperLeaveVisible(Void... params) {
				try {
					String[] selectionArgs = { mUserId };
					Cursor cursor = getContentResolver().query(QPIPhoneProvider.USER_CONDITION_URI,
							null, "userId=?", selectionArgs, "conditionSort");
					if (cursor != null) {
						isDeveloperLeaveVisible = cursor.getCount() > 0;
						cursor.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The return value is unused; the answer is carried in isDeveloperLeaveVisible.
				return null;
			}

			protected void applyDeveloperLeaveVisible(String result) {
				if (isDeveloperLeaveVisible) {
					mDeveloperLeaveView.setVisibility(View.VISIBLE);
					mHardRepairView.setVisibility(View.VISIBLE);
				} else {
					mDeveloperLeaveView.setVisibility(View.GONE);
					mHardRepairView.setVisibility(View.GONE);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.roundPercentTextView:
			// The performance page is opened in the in-app web view, keyed by userId.
			String url = "http://203.0.113.10:5902/qpi/page/ebei/mobile/maintainDevice/toMaintainPerform.html?userId=" + mUserId;
			intent = new Intent(mContext, WebViewAutoActivity.class);
			intent.putExtra("WEB_VIEW_URL", url);
			intent.putExtra("WEB_VIEW_TITLE", getString(R.string.performance_rank));
			intent.putExtra("IS_REFRESH_ENABLED", true);
			startActivity(intent);
			break;
		case R.id.view_maintain_statistics:
			intent = new Intent(mContext, UserStatisticsInfoActivity.class);
			// Each value comes from mUserStatistics and is null if no load has succeeded yet.
			intent.putExtra("taskTotalCount", mUserStatistics.get("taskTotalCount"));
			intent.putExtra("taskFinishedCount", mUserStatistics.get("taskFinishedCount"));
			intent.putExtra("taskTotalTime", mUserStatistics.get("taskTotalTime"));
			intent.putExtra("currentMonthTimeRank", mUserStatistics.get("currentMonthTimeRank"));
			intent.putExtra("satisfactionRate", mUserStatistics.get("satisfactionRate"));
			intent.putExtra("finishedRate", mUserStatistics.get("finishedRate"));
			intent.putExtra("timelinessRate", mUserStatistics.get("timelinessRate"));
			startActivity(intent);
			break;
		case R.id.view_my_task:
			startActivity(new Intent(mContext, QPIMaintainActivity.class));
			break;
		case R.id.view_team_task_manage:
			intent = new Intent(mContext, MaintainStateTypeActivity.class);
			// MaintainStateTypeActivity and MaintainOnlineTaskActivity read the intent action to
			// decide which listing to show.
			intent.setAction("ACTION_TEAM_TASK_MANAGE");
			startActivity(intent);
			break;
		case R.id.view_team_staff_manage:
			url = "http://203.0.113.10:5902/qpi/page/ebei/mobile/repaire/page/list.html?userAccount=" + mUserAccount;
			intent = new Intent(mContext, WebViewAutoActivity.class);
			intent.putExtra("WEB_VIEW_URL", url);
			intent.putExtra("WEB_VIEW_TITLE", getString(R.string.maintain_team_staff_manage));
			intent.putExtra("IS_REFRESH_ENABLED", true);
			startActivity(intent);
			break;
		case R.id.view_task_pool:
			intent = new Intent(mContext, MaintainOnlineTaskActivity.class);
			intent.setAction("ACTION_TASK_POOL");
            // Forwarded as they stand: null if opened before the first load, "" if the last
            // response was empty.
            intent.putExtra("isDispatchCenter", isDispatchCenter);
            intent.putExtra("isRepairer", isRepairer);
            intent.putExtra("isManager", isManager);
			startActivity(intent);
			break;
		case R.id.view_developer_leave_problem:
			intent = new Intent(mContext, MaintainOnlineTaskActivity.class);
			// The same target activity serves the task pool, developer-leave and hard-repair
			// entries, told apart only by the action string.
			intent.setAction("ACTION_DEVELOPER_LEAVE");
			startActivity(intent);
			break;
		case R.id.view_hard_repair_objective:
			intent = new Intent(mContext, MaintainOnlineTaskActivity.class);
			intent.setAction("ACTION_HARD_REPAIR");
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
