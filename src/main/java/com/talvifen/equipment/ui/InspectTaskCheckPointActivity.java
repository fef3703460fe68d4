/*
 * Lists the inspection tasks that cover one device, named by the deviceId and deviceName intent
 * extras, and lets the user act on each row: submit with a photo, view equipment, scan a code,
 * relay or refuse. LoadTasksTask reads the provider off the main thread. mTaskList always receives
 * the full result, and mScanTaskList is what the adapter shows: either the same tasks or a subset
 * chosen by a scan. Camera captures (request 409) and beacon clicks both go through
 * onActivityResult into handleScanResult, which opens a scan list, a device form or a record
 * detail. The task behind the last clicked row button is kept in mTask, which the camera, relay
 * and refuse flows read later.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.model.OperationResult;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.ui.ShakeBeaconScanner;
import com.talvifen.util.AppUtils;
import com.talvifen.util.JsonUtils;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class InspectTaskCheckPointActivity extends PNBaseActivity {
    /**
     * Built as a TaskListAdapter, which draws rows from mScanTaskList, so notifyDataSetChanged is
     * needed after either list change that should show.
     */
    private BaseAdapter mAdapter;
    private ListView listView = null;
    /**
     * Set to true by handleScanResult when one scanned location matches several tasks; while it is
     * true, back reloads the list instead of finishing.
     */
    private boolean isScanList = false;//是否为二维码扫描任务列表
    /**
     * Read and reset by refreshTaskList, which then drops the scan subset and leaves scan mode.
     */
    private boolean isScanReturn = false;//是否点击返回按钮返回扫描任务列表
    /**
     * mTaskList is what scans search; mScanTaskList is what rows and click positions index into,
     * so both must describe the same load.
     */
    private List<InspectTask> mTaskList, mScanTaskList;
    private PullToRefreshListView pullListView;
    /**
     * When non-empty, loadTasks adds a projectId condition to its query.
     */
    private String selector = null;
    /**
     * Distinct project ids seen by loadTasks; an id is added only if it is not already present.
     */
    private ArrayList<String> ids = null;
    private ContentResolver mContentResolver;
    private ProgressDialog mDialog;
    private InspectTitleBar mTitleBar;
    private String userId = null;
    /**
     * Request code for the relay screen; a RESULT_OK from it only shows a toast.
     */
    private final int REQUEST_EQUIP_RELAY_CODE = 18;
    /**
     * Turns a beacon into a serial number for mOnBeaconClickListener; sensing runs from onResume
     * to onPause.
     */
    private ShakeBeaconScanner mShakeBeaconScanner;
    /**
     * Task of the last row button clicked; the camera result, relay, refuse and showLoading all
     * act on it.
     */
    private InspectTask mTask;
    /**
     * Row whose scan button opened the capture screen, or -1 when a scan may match any task;
     * handleScanResult consumes it and a failed capture clears it.
     */
    private int mTaskIndex = -1;

    /**
     * Device whose tasks are listed; used in loadTasks' LIKE patterns against each task's
     * comma-separated deviceId column.
     */
    private  String deviceId = "";

    private  String deviceName = "";

    /**
     * Reads the device from the intent, restores mTask after recreation, creates the beacon
     * scanner and builds the list; data is loaded later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equipment_inspect_listview_layout);
        deviceId = getIntent().getStringExtra("deviceId");
        deviceName = getIntent().getStringExtra("deviceName");
        userId = QPIApplication.getPreference("userId", "");
        if (savedInstanceState != null) {
            mTask = (InspectTask) savedInstanceState.getSerializable("mTask");
        }
        // When this screen is hosted inside another activity, the scanner is bound to that parent;
        // otherwise to this activity.
        Activity parent = (getParent() != null && getParent() instanceof Activity) ? getParent() : InspectTaskCheckPointActivity.this;
        mShakeBeaconScanner = new ShakeBeaconScanner(parent, mOnBeaconClickListener);
        initListView();
    }
    /**
     * Wires the title bar, adapter, click handling and refresh listener; it also creates the lists
     * and ids, which onResume's first load depends on.
     */
    private void initListView(){
        mTitleBar = (InspectTitleBar) findViewById(R.id.title_bar);
        if (null != mTitleBar) {
            mTitleBar.setTitle(deviceName);
            // The title bar keeps only its title and back control here; the scan button stays
            // INVISIBLE, so it still takes space.
            findViewById(R.id.btnOption).setVisibility(View.GONE);
            findViewById(R.id.btnScan).setVisibility(View.INVISIBLE);
        }

        mContentResolver = getContentResolver();
        mTaskList = new ArrayList<>();
        mScanTaskList = new ArrayList<>();
        ids = new ArrayList<>();
        pullListView = (PullToRefreshListView) findViewById(R.id.listview);
        listView = pullListView.getRefreshableView();
        mAdapter = new TaskListAdapter(this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setDivider(null);
        listView.setSelector(R.color.transparent);
        // With normal transcript mode, the list scrolls to new items only when it was already
        // showing the last row.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        // Both pull directions are switched off; the listener below reloads the tasks if either is
        // turned on again.
        pullListView.setPullLoadEnabled(false);
        pullListView.setPullRefreshEnabled(false);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                refreshTasks();
                pullListView.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                refreshTasks();
                pullListView.onPullUpRefreshComplete();
            }
        });
    }

    /** 查询任务在提交时间范围内最新记录的 roadId */
    public String queryRoadId(String taskId, String submitTime, String nextSubmitTime) {
        // Returns the roadId of this user's newest equipment record for the task, or "" when no
        // row matches. The time window is applied only when both bounds are non-empty, and it is
        // inclusive at both ends. Values are quoted with sqlEscapeString before being put into the
        // selection.
        String selection = "taskId =" + DatabaseUtils.sqlEscapeString(String.valueOf(taskId))
                + "  AND userId =" + DatabaseUtils.sqlEscapeString(String.valueOf(userId)) + " ";
        if (!AppUtils.isEmpty(submitTime) && !AppUtils.isEmpty(nextSubmitTime)) {
            selection += " AND submitTime >=" + DatabaseUtils.sqlEscapeString(submitTime)
                    + "  AND submitTime <=" + DatabaseUtils.sqlEscapeString(nextSubmitTime) + " ";
        }
        // Sorted by submitTime descending, so the first row is the latest record in the window.
        Cursor cursor = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, selection, null, "submitTime desc ");
        String roadid = "";
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            roadid = cursor.getString(cursor.getColumnIndex("roadId"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return roadid;
    }

    /**
     * Loads this device's tasks in the background and hands them to refreshTaskList on the main
     * thread; each run replaces the lists wholesale.
     */
    protected class LoadTasksTask extends AsyncTask<Void, Void, Bundle> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Bundle loadTasks(Void... params) {
            // Before reading, this user's tasks still in state '0' whose fullEndDate is earlier
            // than now are moved to state '2'. Comparing these as strings follows time order when
            // both use the fixed-width "yyyy-MM-dd HH:mm:ss" form.
            ContentValues values = new ContentValues();
            values.put("taskState", "2");
            String where = "userId =? AND fullEndDate < ? AND taskState= '0'";
            getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values, where,
                    new String[]{userId, AppUtils.formatCurrentTime("yyyy-MM-dd HH:mm:ss")});
            String quotedUserId = DatabaseUtils.sqlEscapeString(String.valueOf(userId));
            // Keeps tasks handled by this user, or flagged for a helper, in states 0, 1, 2 or 4.
            String expireWhereSelection = "(task.currId=" + quotedUserId
                    + " or task.helpUserFlag  ='1') AND (task.taskState in(0,1,2,4) )";
            // deviceId holds comma-separated ids. The patterns match this device at the end, at
            // the start, in the middle or as the only id: for "a,b,c" the id "b" matches "%,b,%".
            String NOT_EXPIRED_TASK_CONDITION = " AND task.cycle <>'0' AND task.userId =" + quotedUserId + "  AND  (task.deviceId LIKE "
                    + DatabaseUtils.sqlEscapeString("%," + deviceId)
                    + " or  task.deviceId LIKE "
                    + DatabaseUtils.sqlEscapeString(deviceId + ",%")
                    + "  or  task.deviceId LIKE " + DatabaseUtils.sqlEscapeString("%," + deviceId + ",%")
                    + "  or  task.deviceId = " + DatabaseUtils.sqlEscapeString(deviceId) + ") ";
            // Adds the device match and the limit to categories 1 and 2; the cycle must not be
            // '0'.
            String TASK_STATE_WHERE_SELECTION_NOT_EXPIRED = expireWhereSelection
                    + NOT_EXPIRED_TASK_CONDITION + " AND task.taskCategory IN ('1','2')";
            if (!AppUtils.isEmpty(selector)) {
                TASK_STATE_WHERE_SELECTION_NOT_EXPIRED += " AND projectId =" + DatabaseUtils.sqlEscapeString(selector) + " ";
            }
            Bundle bundle = new Bundle();
            String[] columns = new String[]{
                    "task.*",
                    "count(record._id) AS finishCount "
            };
            List<InspectTask> equipTasks = new ArrayList<>();
            // The selection ends with ") group by ( task.taskId" and the join clause is passed in
            // the selection-args slot, so this URI's query must combine both. The result has one
            // row per task. Because of the LEFT JOIN, a task with no records has a null
            // record._id, and count gives 0. Rows are sorted by fullEndDate descending, then
            // inspectRank ascending.
            Cursor cursor = mContentResolver.query(QPIPhoneProvider.INSPECT_TASK_DEVICE_RECORD_URI, columns, TASK_STATE_WHERE_SELECTION_NOT_EXPIRED + " ) group by ( task.taskId", new String[]{
                    "inspect_task task LEFT JOIN equipment_record record  ON (task.taskId = record.taskId)"
            }, "task.fullEndDate DESC , task.inspectRank asc ");
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    InspectTask equip = new InspectTask();
                    equip.setTaskId(cursor.getString(cursor.getColumnIndex("taskId")));
                    equip.setTaskState(cursor.getString(cursor.getColumnIndex("taskState")));
                    equip.setStandardLeveId(cursor.getString(cursor.getColumnIndex("standardLeveId")));
                    // userName is set from preferences here and again below, both times to the
                    // same value.
                    equip.setUserName(QPIApplication.getPreference("userName", ""));
                    equip.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
                    equip.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
                    equip.setIntervalType(cursor.getString(cursor.getColumnIndex("intervalType")));
                    equip.setIntervalNum(cursor.getString(cursor.getColumnIndex("intervalNum")));
                    equip.setCurrId(cursor.getString(cursor.getColumnIndex("currId")));
                    equip.setCurrName(cursor.getString(cursor.getColumnIndex("currName")));
                    equip.setTaskSource(cursor.getInt(cursor.getColumnIndex("task_source")));
                    String projectId = cursor.getString(cursor.getColumnIndex("projectId"));
                    equip.setProjectId(projectId);
                    if (!ids.contains(projectId)) {
                        ids.add(projectId);
                    }
                    String deviceIds = cursor.getString(cursor.getColumnIndex("deviceId"));
                    equip.setDeviceIds(deviceIds);
                    // equipNumber is the number of device ids in the task; split drops trailing
                    // empty strings, so "a,b," counts 2.
                    String[] split;
                    int equipNumber = 0;
                    if (!AppUtils.isEmpty(deviceIds) && (split = deviceIds.split(",")) != null) {
                        equipNumber = split.length;
                    }
                    equip.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
                    equip.setUserName(QPIApplication.getPreference("userName", ""));
                    equip.setProjectName(cursor.getString(cursor.getColumnIndex("projectName")));
                    equip.setLocationId(cursor.getString(cursor.getColumnIndex("locationId")));
                    equip.setLocationName(cursor.getString(cursor.getColumnIndex("locationName")));
                    equip.setTaskType(cursor.getString(cursor.getColumnIndex("taskType")));
                    equip.setFinalTime(cursor.getString(cursor.getColumnIndex("handleTime")));
                    equip.setNextDealTime(cursor.getString(cursor.getColumnIndex("nextTime")));
                    equip.setStandardSampleRate(cursor.getInt(cursor.getColumnIndex("sampleRate")));
                    equip.setRuleName(cursor.getString(cursor.getColumnIndex("ruleName")));
                    equip.setIsScan(cursor.getInt(cursor.getColumnIndex("isScan")));
                    equip.setTaskCategory(cursor.getInt(cursor.getColumnIndex("taskCategory")));
                    equip.setRuleId(cursor.getString(cursor.getColumnIndex("deviceRuleId")));
                    equip.setSystemId(cursor.getString(cursor.getColumnIndex("deviceSystemId")));
                    int count = cursor.getInt(cursor.getColumnIndex("finishCount"));
                    // realRate is records per device as a whole percent, truncated: 1 record over
                    // 3 devices gives 33. A task with records never shows 0: 1 record over 150
                    // devices truncates to 0 and is raised to 1. Zero devices gives 0.
                    int sampleRate = equipNumber == 0 ? 0 : ((count * 100) / equipNumber);
                    if (count > 0 && sampleRate < 1) {
                        sampleRate = 1;
                    }
                    equip.setRealRate(sampleRate);
                    equip.setFullStartDate(cursor.getString(cursor.getColumnIndex("fullStartDate")));
                    equip.setFullEndDate(cursor.getString(cursor.getColumnIndex("fullEndDate")));
                    equip.setRank(cursor.getString(cursor.getColumnIndex("inspectRank")));
                    equip.setHelpUserInfo(cursor.getString(cursor.getColumnIndex("helpUserInfo")));
                    equipTasks.add(equip);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            // The task list crosses to onPostExecute inside a Bundle; the ArrayList is
            // Serializable.
            bundle.putSerializable("tasks", (Serializable) equipTasks);
            return bundle;
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            return loadTasks(params);
        }

        /**
         * Runs on the main thread after each load; it announces the reload with the
         * REFRESH_TASK_NUMBER_ACTION broadcast before updating the lists.
         */
        protected void refreshTaskList(Bundle bundle) {
            super.onPostExecute(bundle);
            Intent refeshIntent = new Intent("REFRESH_TASK_NUMBER_ACTION");
            sendBroadcast(refeshIntent);
            List<InspectTask> equipTasks = (List<InspectTask>) bundle.get("tasks");
            // When the list shows a scan-filtered subset (the sizes differ) and back was not
            // pressed, the subset is kept. Tasks missing from the fresh result are dropped, and
            // the others take their fresh data. Otherwise the shown list is reset to the full
            // result.
            if (mScanTaskList.size() != mTaskList.size() && !isScanReturn) {
                for (int i = 0; i < mScanTaskList.size(); i++) {
                    InspectTask inspectTask = mScanTaskList.get(i);
                    // Matches a kept task to the fresh result with List.indexOf, which relies on
                    // InspectTask.equals.
                    int fresh = equipTasks.indexOf(inspectTask);
                    if (fresh < 0) {
                        mScanTaskList.remove(inspectTask);
                        // Stepping back keeps the loop from skipping the element that shifted into
                        // slot i: removing index 1 of 3 moves the old index 2 to index 1.
                        i--;
                    } else {
                        mScanTaskList.set(i, equipTasks.get(fresh));
                    }
                }
            } else {
                // Back was pressed in scan mode, so both flags are cleared and the full result is
                // shown again.
                if (isScanReturn) {
                    isScanReturn = false;
                    isScanList = false;
                }
                mScanTaskList.clear();
                mScanTaskList.addAll(equipTasks);
            }
            // mTaskList always becomes the fresh result, whichever branch ran above.
            mTaskList.clear();
            mTaskList.addAll(equipTasks);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Bundle result) {
            refreshTaskList(result);
        }

    }

    private void refreshTasks() {
        // Uses the thread pool rather than AsyncTask's serial default, so several loads can
        // overlap; whichever finishes last sets the lists.
        new LoadTasksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Only ever makes the view visible, never hides it: at once when the task has no device ids,
     * otherwise when the background check finds no standard record. getView sets the visibility
     * before calling this. The isFinishing check stops the callback from changing a view once the
     * screen is closing.
     */
    private void showIfNoStandard(final String deviceIds, final String standardLeveId, final View view) {
        if (AppUtils.isEmpty(deviceIds)) {
            view.setVisibility(View.VISIBLE);
        } else {
            new BackgroundTask<Void, Boolean>() {

                @Override
                protected void onPreExecute2() {

                }

                @Override
                protected Boolean doInBackground2(Void... params) {
                    return hasStandardRecord(deviceIds, standardLeveId);
                }

                @Override
                protected void onPostExecute2(Boolean hasStandard) {
                    if (!isFinishing() && !hasStandard) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }.execute2();
        }
    }

    /**
     * True when at least one of this user's listed devices joins an inspect_standard row with the
     * given standardLeveId. A trailing comma is cut first, so "a,b," queries 'a','b'. The query
     * runs on the calling thread: a background thread from showIfNoStandard, the main thread from
     * handleScanResult.
     */
    private boolean hasStandardRecord(String deviceIds, String standardLeveId) {
        boolean hasStandard = false;
        if (!AppUtils.isEmpty(deviceIds)) {
            String deviceIdStr = deviceIds;
            if (deviceIdStr.length() - 1 == deviceIdStr.lastIndexOf(",")) {
                deviceIdStr = deviceIdStr.substring(0, deviceIdStr.lastIndexOf(","));
            }
            String selection = "info.userId =" + DatabaseUtils.sqlEscapeString(String.valueOf(userId))
                    + "  AND info.deviceId in (" + toSqlInList(deviceIdStr) + ") AND standard.standardLeveId = "
                    + DatabaseUtils.sqlEscapeString(String.valueOf(standardLeveId)) + " ";
            Cursor cursor = mContentResolver.query(QPIPhoneProvider.INSPECT_INFOR_RECORD_URI, null, selection, new String[]{"equipment_infor info INNER JOIN inspect_standard standard ON (info.eLevelId = standard.eLevelId ) "}, null);
            if (cursor != null) {
                hasStandard = cursor.getCount() > 0;
                cursor.close();
            }
        }
        return hasStandard;
    }

    /**
     * Builds a quoted, comma-separated IN list: "a, b" gives 'a','b'. Each id is trimmed first,
     * and an empty piece becomes an empty quoted string.
     */
    private static String toSqlInList(String ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(",")) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(DatabaseUtils.sqlEscapeString(id.trim()));
        }
        return sb.toString();
    }

    /**
     * Reloads on every return to this screen, so changes made by the submit, relay or detail
     * screens show up. Registering the receivers is guarded, so repeated resumes register it only
     * once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshTasks();
        registerReceivers();
        mShakeBeaconScanner.startSensing();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopped here to pair with startSensing in onResume; beacon clicks are not reported while
        // paused.
        mShakeBeaconScanner.stopSensing();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // mTask may be null here, for example before any row button is clicked.
        super.onSaveInstanceState(outState);
        // The camera's result may reach a recreated screen; it needs the task whose submit started it.
        outState.putSerializable("mTask", mTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * In scan mode, reloads with isScanReturn set so that refreshTaskList brings back the full
     * list; otherwise closes the screen.
     */
    public void onBtnBackClicked(View v) {
        if (isScanList) {
            isScanReturn = true;
            refreshTasks();
        } else {
            finish();
        }
    }

    /**
     * Back is consumed, returning true, only in scan mode, where it behaves like the title bar's
     * back button; all other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && isScanList) {
            isScanReturn = true;
            refreshTasks();
        } else {
            handle = super.onKeyDown(keyCode, event);
        }
        return handle;
    }

    /**
     * Shows mScanTaskList. getItem and getItemId both return the position itself, and click
     * handlers index mScanTaskList directly.
     */
    protected class TaskListAdapter extends BaseAdapter {
        private LayoutInflater flater;
        private Context mContext;

        TaskListAdapter(Context context) {
            mContext = context;
            flater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            return mScanTaskList == null ? 0 : mScanTaskList.size();
        }

        @Override
        public Object getItem(int position) {

            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches one row's views in the row's tag so that recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView projectName, frequency, equipTime, equiplocationName,
                    ruleName, equipSubmit, equipScan, equipLook, hengLine, equipRelay, tvReject, equipRank;
            LinearLayout mFootLayout;
            LinearLayout mItemLayout;
        }

        /**
         * Every visibility and listener is set again on each call, because convertView may carry
         * the state of another task.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = flater.inflate(
                        R.layout.equipment_inspect_listview_item, null);
                holder.projectName = (TextView) convertView
                        .findViewById(R.id.project_name);
                holder.hengLine = (TextView) convertView
                        .findViewById(R.id.heng_line);
                holder.frequency = (TextView) convertView
                        .findViewById(R.id.frequency);
                holder.equipTime = (TextView) convertView
                        .findViewById(R.id.equip_time);
                holder.ruleName = (TextView) convertView
                        .findViewById(R.id.rule_name);
                holder.equiplocationName = (TextView) convertView
                        .findViewById(R.id.location_name);
                holder.equipSubmit = (TextView) convertView
                        .findViewById(R.id.equip_submit);
                holder.equipLook = (TextView) convertView
                        .findViewById(R.id.equip_look);
                holder.equipScan = (TextView) convertView
                        .findViewById(R.id.equip_scan);
                holder.equipRelay = (TextView) convertView.findViewById(R.id.equip_relay);
                holder.tvReject = (TextView) convertView.findViewById(R.id.tvReject);
                holder.mFootLayout = (LinearLayout) convertView.findViewById(R.id.inspect_foot);
                holder.mItemLayout = (LinearLayout) convertView.findViewById(R.id.itemLayout);
                holder.equipRank = (TextView) convertView.findViewById(R.id.inspect_rank);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final InspectTask equip = mScanTaskList.get(position);
            holder.projectName.setText(equip.getProjectName());
            String intervalType = equip.getIntervalType();
            String intervalNum = equip.getIntervalNum();
            // The interval count defaults to 1 when empty; the type code picks the unit string: 2
            // hours, 1 days, 4 weeks, 3 months, 5 quarters, 6 years. For type "4" with an empty
            // count, the text is "1" plus week_number. An unknown type leaves the text blank, but
            // the separator stays visible.
            if (!AppUtils.isEmpty(intervalType)) {
                holder.hengLine.setVisibility(View.VISIBLE);
                if (AppUtils.isEmpty(intervalNum)) {
                    intervalNum = "1";
                }
                if ("2".equals(intervalType)) {
                    holder.frequency.setText(intervalNum
                            + getString(R.string.hour_number));
                } else if ("1".equals(intervalType)) {
                    holder.frequency.setText(intervalNum
                            + getString(R.string.day_number));
                } else if ("4".equals(intervalType)) {
                    holder.frequency.setText(intervalNum
                            + getString(R.string.week_number));
                } else if ("3".equals(intervalType)) {
                    holder.frequency.setText(intervalNum
                            + getString(R.string.month_number));
                } else if ("5".equals(intervalType)) {
                    holder.frequency.setText(intervalNum
                            + getString(R.string.quarter_number));
                } else if ("6".equals(intervalType)) {
                    holder.frequency.setText(intervalNum
                            + getString(R.string.year_number));
                } else {
                    holder.frequency.setText("");
                }
            } else {
                holder.hengLine.setVisibility(View.GONE);
                holder.frequency.setText("");
            }
            String startTime = InspectTaskUtils.formatSubmitTime(equip.getStartTime());
            String endTime = InspectTaskUtils.formatSubmitTime(equip.getEndTime());
            String equipTime;
            // With both times present they are joined by "-"; otherwise they are concatenated,
            // which shows whichever one is present.
            if (!AppUtils.isEmpty(startTime) && !AppUtils.isEmpty(endTime)) {
                equipTime = startTime + "-" + endTime;
            } else {
                equipTime = startTime + endTime;
            }

            if (startTime != null && startTime.matches("\\d{2}:\\d{2}:\\d{2}")) { // 有小时分钟的情况
                // For state "2" tasks whose start is a bare time, the first ten characters of
                // fullStartDate (the date part of a "yyyy-MM-dd ..." value) are put in front so
                // the day is visible.
                if (!AppUtils.isEmpty(equip.getFullStartDate()) && equip.getFullStartDate().length() > 10 && "2".equals(equip.getTaskState())) {
                    equipTime = equip.getFullStartDate().substring(0, 10) + " " + equipTime;
                }
            }
            holder.equipTime.setText(equipTime);
            holder.equiplocationName.setText(equip.getLocationName());
            holder.ruleName.setText(equip.getRuleName());
            int taskCategory = equip.getTaskCategory();
            String taskState = equip.getTaskState();
            // The action footer is hidden for state "1", and for category 1 in state "2";
            // onItemClick opens the same states as view-only.
            if ("1".equals(taskState)
                    || (taskCategory == 1 && "2".equals(taskState))) {
                holder.mFootLayout.setVisibility(View.GONE);
            } else {
                holder.mFootLayout.setVisibility(View.VISIBLE);
            }

            int taskSource = equip.getTaskSource();
            int realRate = equip.getRealRate();
            int sampleRate = equip.getStandardSampleRate();

            // Submit shows once the real rate reaches the standard sample rate: 33 against 30
            // shows it, 25 against 30 hides it.
            if (realRate >= sampleRate) {
                holder.equipSubmit.setVisibility(View.VISIBLE);
            } else {
                holder.equipSubmit.setVisibility(View.GONE);
            }
            // Each listener captures the row position and reads mScanTaskList only when clicked,
            // so a list change before the click changes which task it acts on.
            holder.equipSubmit.setOnClickListener(new ItemActionListener(position, 1));

            // 扫描过滤设备确定上传是否显示
            if (equip.getIsScan() == 1) {
                // For scanned tasks, the check may show submit even when the rate is below the
                // sample rate, if no standard record matches the devices.
                showIfNoStandard(equip.getDeviceIds(), equip.getStandardLeveId(), holder.equipSubmit);
            }
            holder.equipLook.setVisibility(View.VISIBLE);
            holder.equipLook.setOnClickListener(new ItemActionListener(position, 2));
            holder.equipScan.setOnClickListener(new ItemActionListener(position, 3));
            // Relay is offered only when this user is the task's current handler; userId comes
            // from preferences with "" as default.
            if (userId.equals(equip.getCurrId())) {
                holder.equipRelay.setVisibility(View.VISIBLE);
                holder.equipRelay.setOnClickListener(new ItemActionListener(position, 4));
            } else {
                holder.equipRelay.setVisibility(View.GONE);
            }
            holder.tvReject.setOnClickListener(new ItemActionListener(position, 5));
            // Refusing is offered only for tasks with source 1 that have no records yet.
            if (taskSource == 1 && realRate == 0) {
                holder.tvReject.setVisibility(View.VISIBLE);
            } else {
                holder.tvReject.setVisibility(View.GONE);
            }

            // Category 2 tasks in state "2" get the red row background; all other rows use the
            // normal one.
            if (taskCategory == 2 && "2".equals(taskState)) {
                holder.mItemLayout.setBackgroundResource(R.drawable.inspect_item_red_bg);
            } else {
                holder.mItemLayout.setBackgroundResource(R.drawable.inspect_item_back);
            }

            // Rank codes "0", "1" and "2" show as A, B and C, each with its own colour and badge;
            // an empty rank hides the badge.
            if (!AppUtils.isEmpty(equip.getRank())) {
                holder.equipRank.setVisibility(View.VISIBLE);
                if ("0".equals(equip.getRank())) {
                    holder.equipRank.setText("A");
                    holder.equipRank.setTextColor(getResources().getColor(R.color.red));
                    holder.equipRank.setBackgroundResource(R.drawable.inspect_rank_a);
                } else if ("1".equals(equip.getRank())) {
                    holder.equipRank.setText("B");
                    holder.equipRank.setTextColor(getResources().getColor(R.color.yellow));
                    holder.equipRank.setBackgroundResource(R.drawable.inspect_rank_b);
                } else if ("2".equals(equip.getRank())) {
                    holder.equipRank.setText("C");
                    holder.equipRank.setTextColor(getResources().getColor(
                            R.color.inspect_blue));
                    holder.equipRank.setBackgroundResource(R.drawable.inspect_rank_c);
                }
            } else {
                holder.equipRank.setVisibility(View.GONE);
            }

            return convertView;
        }

    }

    /**
     * Feeds a beacon's serial number into onActivityResult as a RESULT_OK capture under request
     * 409, so beacons and camera scans share handleScanResult, including any row remembered in
     * mTaskIndex.
     */
    private ShakeBeaconScanner.BeaconClickListener mOnBeaconClickListener = new ShakeBeaconScanner.BeaconClickListener() {

        @Override
        public void onBeaconClick(String serialNo) {
            Intent data = new Intent();
            data.putExtra("barcoderesult", serialNo);
            onActivityResult(409, Activity.RESULT_OK, data);
        }
    };

    /**
     * 广播
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        // "CLOSE RIGHT BAR BROADCAST ACTION" closes the title bar's option menu, looking the bar
        // up again if it was not found earlier; "REFRESH DATA ACTION" reloads the tasks.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
                if (null == mTitleBar) {
                    mTitleBar = (InspectTitleBar) findViewById(R.id.title_bar);
                }
                mTitleBar.closeOptionMenu();
            } else if ("REFRESH DATA ACTION".equals(action)) {
                refreshTasks();
            }
        }
    };

    /**
     * Keeps registerReceivers from registering mBroadcastReceiver twice across repeated onResume
     * calls.
     */
    private boolean receiverRegistered = false;

    /**
     * 注册广播
     */
    private void registerReceivers() {
        // Registers once for both actions that mBroadcastReceiver handles.
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
        filter.addAction("REFRESH DATA ACTION");
        registerReceiver(mBroadcastReceiver, filter);
        receiverRegistered = true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 409 carries a scan, 274, 275 and 277 a camera result for a submit, and
        // REQUEST_EQUIP_RELAY_CODE the relay; only RESULT_OK results are acted on.
        super.onActivityResult(requestCode, resultCode, data);
        // A scan that does not return RESULT_OK clears the remembered row.
        if (requestCode == 409 && RESULT_OK != resultCode) {
            mTaskIndex = -1;
        }
        if (RESULT_OK == resultCode) {
            if (requestCode == 409) {
                // A 409 result reaches here from the capture screen or from
                // mOnBeaconClickListener, both with the text under "barcoderesult".
                String barcoderesult = data.getExtras().getString(
                        "barcoderesult");
                handleScanResult(barcoderesult);
            } else if (RESULT_OK == resultCode
                    && (274 == requestCode
                    || 275 == requestCode || 277 == requestCode)) {
                //先上传任务  提交
                if (data != null) {
                    // The camera's result intent is retargeted to the submit screen and carries
                    // mTask plus the roadId of its newest record between the task's finalTime and
                    // nextDealTime. mTask must still be set here, which is why it is saved with
                    // the instance state.
                    data.setClass(this, InspectFinishedSubmitActivity.class);
                    data.putExtra("formEntity", mTask);
                    String road_id = queryRoadId(mTask.getTaskId(), mTask.getFinalTime(), mTask.getNextDealTime());
                    data.putExtra("roadid", road_id);
                    startActivity(data);
                }
            } else if (REQUEST_EQUIP_RELAY_CODE == requestCode) {
                // A successful relay only shows this toast; the list changes on the next reload.
                Toast.makeText(this, getString(R.string.relay_success), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** 处理扫码结果 */
    public void handleScanResult(final String barcoderesult) {
        // Matches scanned text against the loaded tasks. A row-specific scan (mTaskIndex set) must
        // match that row's location id or one of its device ids, or it stops with a toast.
        // Otherwise, location matches across mTaskList are tried first and device matches second.
        // A location match opens a scan list, and a device match opens that device's form or
        // record.
        if (AppUtils.isEmpty(barcoderesult)) {
            Toast.makeText(this, R.string.device_decode_iserror,
                    Toast.LENGTH_SHORT).show();
        } else {

            // 如果没有任务，则不解析编号
            if (mTaskList.size() == 0) {
                // With no tasks loaded, nothing is parsed and no message is shown.
                return;
            }

            Intent scanIntent = new Intent();
            String deviceNumber = "";
            // The device number is everything before the last '@': "N12@x@y" gives "N12@x"; text
            // without '@' is used whole.
            int atIndex = barcoderesult.lastIndexOf("@");
            if (atIndex != -1) {
                deviceNumber = barcoderesult.substring(0, atIndex);
            } else {
                deviceNumber = barcoderesult;
            }

            if (AppUtils.isEmpty(deviceNumber)) {
                Toast.makeText(this, R.string.device_decode_iserror,
                        Toast.LENGTH_SHORT).show();
            } else {
                // 根据装置编号解析出设备ID
                InspectTask findTask = null;
                List<InspectTask> scanTasks = new ArrayList<>();
                boolean isCell = false;
                String deviceId = "";
                if (mTaskIndex != -1) {
                    // The remembered row is consumed here, so a later scan searches all tasks
                    // again.
                    findTask = mScanTaskList.get(mTaskIndex);
                    mTaskIndex = -1;
                    if (deviceNumber.equals(findTask.getLocationId())) {
                        isCell = false;
                        scanTasks.add(findTask);
                    } else {
                        deviceId = InspectTaskUtils.findDeviceIdByNumber(deviceNumber, this);
                        // A device match sets isCell, which routes the scan to openTaskDetail
                        // instead of the scan list.
                        if (!AppUtils.isEmpty(deviceId) && (findTask != null && Arrays.asList(findTask.getDeviceIds().split(",")).contains(deviceId))) {
                            scanTasks.add(findTask);
                            isCell = true;
                        } else {
                            Toast.makeText(this, R.string.not_the_right_inspect_task, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                } else {
                    // Location matches win: the device-id search runs only when no task has this
                    // location id.
                    for (InspectTask inspectTask : mTaskList) {
                        if (deviceNumber.equals(inspectTask.getLocationId())) {
                            scanTasks.add(inspectTask);
                        }
                    }
                    if (scanTasks.size() < 1) {
                        deviceId = InspectTaskUtils.findDeviceIdByNumber(deviceNumber, this);
                        isCell = true;
                        for (InspectTask inspectTask : mTaskList) {
                            String ids = inspectTask.getDeviceIds();
                            if (ids != null && !AppUtils.isEmpty(deviceId) && Arrays.asList(ids.split(",")).contains(deviceId)) {
                                scanTasks.add(inspectTask);
                            }
                        }
                    }
                }
                // Reached with findTask null only on a general scan; the first matching task is
                // used, and when several tasks share the device only the first is opened.
                if (findTask == null) {
                    if (scanTasks.size() < 1) {
                        Toast.makeText(this, getString(R.string.not_the_right_inspect_task),
                                Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        findTask = scanTasks.get(0);
                    }
                }
                if (findTask != null) {
                    if (!isCell) {
                        // Several tasks at one location are marked scanned in memory and in the
                        // provider, then shown alone, and the screen enters scan mode.
                        if (scanTasks.size() > 1) {
                            for (InspectTask task : scanTasks) {
                                task.setIsScan(1);
                                updateTaskScanned(task.getTaskId());
                            }
                            isScanList = true;
                            mScanTaskList.clear();
                            mScanTaskList.addAll(scanTasks);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // A single location match opens its scan list when
                            // InspectTaskUtils.hasStandardForDevices passes or hasStandardRecord
                            // finds no row; otherwise a toast says the equipment has no standard.
                            if (InspectTaskUtils.hasStandardForDevices(findTask, this)
                                    || !hasStandardRecord(findTask.getDeviceIds(), findTask.getStandardLeveId())) {
                                findTask.setIsScan(1);
                                updateTaskScanned(findTask.getTaskId());
                                scanIntent.setClass(this, InspectScanEquipListActivity.class);
                                scanIntent.putExtra("mTaskId", findTask.getTaskId());
                                startActivity(scanIntent);
                            } else {
                                Toast.makeText(this, getString(R.string.equip_no_standard), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // Device matches always reach here with a task and usually with a device
                        // id; openTaskDetail shows a toast when the query finds no device.
                        openTaskDetail(findTask, deviceId);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.equip_nostask),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Looks up one device for this user, left-joined with its records for the task and user. For
     * task types other than "1", only records submitted at or after the task's finalTime join. A
     * device without such a record therefore has a null submitTime and opens the form; with a
     * record, it opens the record detail.
     */
    private void openTaskDetail(InspectTask findTask, String deviceId) {
        String taskId = findTask.getTaskId();
        String selection = "info.userId =" + DatabaseUtils.sqlEscapeString(String.valueOf(userId))
                + "  AND info.deviceId =" + DatabaseUtils.sqlEscapeString(String.valueOf(deviceId)) + " ";
        String[] columns = new String[]{"info.*",
                "record.taskId",
                "record.submitTime",
                "record.recordId",
                "record.extendedResult",
                "record.deviceStateId",
                "record.deviceStateName",
                "record.isSyncStatus" ,
                "record.roadId"
        };
        StringBuilder sqlSB = new StringBuilder();
        sqlSB.append("equipment_infor").append(" info LEFT JOIN ").append("equipment_record").append(
                " record ").append(" ON (info.deviceId = record.deviceId").append(" AND record.taskId = " + DatabaseUtils.sqlEscapeString(String.valueOf(taskId)) + " ").append(
                " AND record.userId = " + DatabaseUtils.sqlEscapeString(String.valueOf(userId)) + " ");
        if(!"1".equals(findTask.getTaskType())){
            sqlSB.append(" AND record.submitTime >= " + DatabaseUtils.sqlEscapeString(String.valueOf(findTask.getFinalTime())) + " ");
        }
        sqlSB.append(") ");
        NoticeLogger.info("sqlSB.toString():" + sqlSB.toString());
        NoticeLogger.info("selection:" + selection);
        // Sorted by submitTime ascending and only the first row is read; SQLite puts nulls first,
        // so an unjoined row is read before any record.
        Cursor cursor = getContentResolver().query(QPIPhoneProvider.INSPECT_INFOR_RECORD_URI,
                columns, selection, new String[]{sqlSB.toString()}, "record.submitTime asc ");
        InspectDeviceRecord item = null;
        if (cursor != null && cursor.moveToFirst()) {
            item = new InspectDeviceRecord();
            item.setTaskId(taskId);
            item.setEquipName(cursor.getString(cursor.getColumnIndex("deviceName")));
            String equipmentID = cursor
                    .getString(cursor.getColumnIndex("deviceId"));
            item.setDeviceId(equipmentID);
            String equipCode = cursor.getString(cursor
                    .getColumnIndex("deviceNumber"));
            item.setDeviceNumber(equipCode);
            String equipLocationName = cursor.getString(cursor
                    .getColumnIndex("buildingLocations"));
            item.setBuildLocation(equipLocationName);
            // applyStandard runs here while the item is filled and again below, where its boolean
            // result decides between opening the form and showing a toast.
            InspectTaskUtils.applyStandard(item, InspectTaskCheckPointActivity.this);
            item.setDeviceStateId(cursor.getString(cursor
                    .getColumnIndex("deviceStateId")));
            item.setDeviceStateName(cursor.getString(cursor
                    .getColumnIndex("deviceStateName")));
            item.setSubmitTime(cursor.getString(cursor.getColumnIndex("submitTime")));
            item.setRecordId(cursor.getString(cursor.getColumnIndex("recordId")));
            item.setExtendResult(cursor.getString(cursor.getColumnIndex("extendedResult")));
            item.setIsSync(cursor.getInt(cursor.getColumnIndex("isSyncStatus")));
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        if (item != null) {
            List<InspectDeviceRecord> datas = new ArrayList<InspectDeviceRecord>();
            datas.add(item);
            Intent intent = new Intent();
            if (AppUtils.isEmpty(item.getSubmitTime())) {// 尚未提交，打开维保表单
                if (InspectTaskUtils.applyStandard(item, InspectTaskCheckPointActivity.this)) {
                    intent.putExtra("deviceList", (Serializable) datas);
                    intent.putExtra("InspectTask", findTask);
                    intent.setClass(this, InspectFormRecordActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, getString(R.string.equip_no_standard), Toast.LENGTH_SHORT).show();
                }
            } else {// 已提交，打开维保记录详情
                intent.setClass(this, InspectDetailRecordActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("inspectRecord", item);
                intent.putExtras(b);
                startActivity(intent);
            }
        } else {
            Toast.makeText(this, "设备不存在", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves isScan = 1 so that later loads keep the task as scanned, and its view button then
     * opens the scan list.
     */
    private void updateTaskScanned(String taskId) {
        ContentValues values = new ContentValues();
        values.put("isScan", 1);
        String where = "taskId = ?";
        getContentResolver().update(
                QPIPhoneProvider.INSPECT_TASK_URI, values, where, new String[]{taskId});
    }

    /**
     * Called after a successful refusal: deletes mTask from the provider, removes it from the
     * shown list and clears mTask. mTaskList keeps it until the next load.
     */
    public void showLoading() {
        deleteCurrentTask();
        mScanTaskList.remove(mTask);
        mTask = null;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 删除任务
     */
    private void deleteCurrentTask() {
        // Does nothing when mTask is null; otherwise deletes only rows with both this task id and
        // this user.
        if (mTask != null) {
            String taskId = mTask.getTaskId();
            getContentResolver().delete(
                    QPIPhoneProvider.INSPECT_TASK_URI, "taskId=? and userId=?",
                    new String[]{taskId, userId});
        }
    }

    /**
     * One row button's action, chosen by flag: 1 submit photo, 2 view equipment, 3 scan, 4 relay,
     * 5 refuse.
     */
    private class ItemActionListener implements View.OnClickListener {

        private int position = -1;
        private int flag = 0;

        public ItemActionListener(int position, int flag) {
            this.position = position;
            this.flag = flag;
        }

        @Override
        public void onClick(View v) {
            // The action runs only when AppUtils.isDoubleClick(v) returns true for this view.
            if (AppUtils.isDoubleClick(v)) {
                // mTask is set before any branch, so the results and tasks started below read the
                // clicked row's task.
                mTask = mScanTaskList.get(position);
                if (1 == flag) {
                    Intent intent = new Intent();
                    intent.setClass(InspectTaskCheckPointActivity.this, QPICameraActivity.class);
                    intent.putExtra("IS_VIDEO", false);
                    startActivityForResult(intent, 274);
                } else if (2 == flag) {
                    Intent lookEquipmentIntent = new Intent();
                    // Tasks not yet scanned open the full equipment list; scanned tasks open the
                    // scan list by task id.
                    if (mTask.getIsScan() == 0) {
                        lookEquipmentIntent.setClass(InspectTaskCheckPointActivity.this, InspectEquipListActivity.class);
                        lookEquipmentIntent.putExtra("inspectObj", mTask);
                    } else {
                        lookEquipmentIntent.setClass(InspectTaskCheckPointActivity.this, InspectScanEquipListActivity.class);
                        lookEquipmentIntent.putExtra("mTaskId", mTask.getTaskId());
                    }
                    startActivity(lookEquipmentIntent);
                } else if (3 == flag) {
                    // 扫码
                    mTaskIndex = position;
                    // mTaskIndex, set just above, makes the coming 409 result match only this
                    // row's task.
                    Intent scanIntent = new Intent(InspectTaskCheckPointActivity.this, CaptureActivity.class);
                    startActivityForResult(scanIntent, 409);
                } else if (4 == flag) {
                    // 转移
                    Intent relayIntent = new Intent(InspectTaskCheckPointActivity.this, InspectRelayActivity.class);
                    // The relay screen gets the whole task; its RESULT_OK returns as
                    // REQUEST_EQUIP_RELAY_CODE.
                    relayIntent.putExtra("task", mTask);
                    startActivityForResult(relayIntent, REQUEST_EQUIP_RELAY_CODE);
                } else if (5 == flag) {
                    // 拒绝
                    mDialog = ProgressDialog.show(InspectTaskCheckPointActivity.this, "", "正在拒单");
                    new RefuseOrderTask().execute();
                }
            }
        }

    }

    /** 打开任务详情 */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        // Opens the task's detail screen; tasks in state "1", or category 1 in state "2", open as
        // view-only, matching the rows whose footer getView hides.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            InspectTask task = mScanTaskList.get(position);
            Intent intent = new Intent();
            intent.setClass(InspectTaskCheckPointActivity.this, EquipmentInspectDetailActivity.class);
            Bundle b = new Bundle();
            int taskCategory = task.getTaskCategory();
            String taskState = task.getTaskState();
            if ("1".equals(taskState)
                    || (taskCategory == 1 && "2".equals(taskState))) {
                intent.putExtra("mViewOnly", true);
            }
            b.putSerializable("inspectDetail", task);
            intent.putExtras(b);
            startActivity(intent);
        }

    };

    /**
     * Sends the refusal for mTask to the server in the background, then updates the list and shows
     * the server's message.
     */
    protected class RefuseOrderTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return requestRefuse(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onRefuseResult(result);
        }

        protected String requestRefuse(Void... params) {
            String response = "";
            // Any failure, including no stream, leaves the response as "", which is then parsed
            // like any other reply.
            try {
                XmlParseTool parseTool = new XmlParseTool();
                Map<String, String> roadParams = new HashMap<String, String>();
                roadParams.put("taskId", mTask.getTaskId());
                String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_refuseOrderTI.do";
                NoticeLogger.info("url:" + url + "&taskId=" + roadParams.get("taskId"));
                InputStream in;
                in = parseTool.postForm(url, roadParams, false);
                if (in != null) {
                    byte[] bytes = JsonUtils.readStreamToBytes(in);
                    response = new String(bytes, "UTF-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * On the main thread: dismisses the dialog and parses the reply. Result 1 removes the task
         * locally through showLoading. The task-count broadcast and the errMsg toast follow for
         * every reply.
         */
        protected void onRefuseResult(String result) {
            super.onPostExecute(result);
            NoticeLogger.info("result:" + result.toString());
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            OperationResult parseResult = JsonUtils.parseResult(result);
            if (parseResult.result == 1) {
                showLoading();
            }
            Intent refeshIntent = new Intent("REFRESH_TASK_NUMBER_ACTION");
            sendBroadcast(refeshIntent);
            Toast.makeText(InspectTaskCheckPointActivity.this, parseResult.errMsg, Toast.LENGTH_SHORT).show();
        }

    }
}
