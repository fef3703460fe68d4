/*
 * Lists the current user's inspection tasks grouped into plans, one row per rule, interval type
 * and interval number, with each plan's device total and checked count. When a shake-triggered
 * beacon scan identifies a device, it opens the matching inspection screen. Each onResume and each
 * refresh broadcast runs LoadTasksTask, which loads every matching task into mTasks in the
 * background, queries the grouped plans and counts their devices, then swaps the plans into
 * mFilters on the UI thread. A scan result goes through onActivityResult to handleBarcodeResult,
 * which finds the device in mTasks and queries its records to pick a form, a detail view or a
 * device list. The scanner runs only between onResume and onPause.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.model.inspect.InspectPlanInfo;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.ShakeBeaconScanner;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InspectTask2Activity extends PNBaseActivity {

    private ListView listView = null;
    private BaseAdapter mAdapter;
    /**
     * Plan groups shown by the list; the adapter and the item click handler both index into this
     * list by position, and it is replaced only on the UI thread in showTasks.
     */
    private List<InspectPlanInfo> mFilters;
    /**
     * Every individual task from the last load, filled on the background thread and read on the UI
     * thread during a scan, so both sides lock on this list.
     */
    private List<InspectTask> mTasks;
    /**
     * Page size used to derive index; page 3, for example, gives (3 - 1) * 20000 = 40000.
     */
    private static final int SIZE = 20000;
    private int page = 1;
    private int index = 0;

    private ContentResolver mContentResolver;
    private String userId = null;
    /**
     * The base task WHERE clause from the latest load, reused by countFilterTasks to narrow each
     * plan group.
     */
    private String mTaskSelection;
    private InspectTitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equipment_inspect_listview_layout);
        // An empty string is the default when no user id is stored, and quote turns it into a
        // quoted empty SQL literal.
        userId = QPIApplication.getPreference("userId", "");
        // 传入的activity对象，后续有用到
        final Activity activity = (getParent() != null && getParent() instanceof Activity) ? getParent()
                : this;
        // When hosted inside a parent activity, the scanner is bound to that parent rather than to
        // this child.
        sensorManager = new ShakeBeaconScanner(activity, onBeaconClickListener);
        // Despite the name, this wires up the title bar, the list and its adapter; the data itself
        // first loads in onResume.
        showLoading();
    }

    private void showLoading() {
        titleBar = (com.talvifen.equipment.ui.InspectTitleBar) findViewById(R.id.title_bar);
        if (titleBar != null) {
            titleBar.setTitle(R.string.equip_deal_task);
            // The sliding menu view comes from a static accessor on the main inspection activity,
            // so that activity must have built it first.
            titleBar.setSlidingMenuView(InspectMain2Activity.getSlidingMenuView());
        }
        mContentResolver = getContentResolver();
        mFilters = new ArrayList<InspectPlanInfo>();
        mTasks = new ArrayList<InspectTask>();

        pullListView = (PullToRefreshListView) findViewById(R.id.listview);
        listView = pullListView.getRefreshableView();
        mAdapter = new InspectTaskAdapter(this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setDivider(null);
        listView.setSelector(R.color.transparent);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        // Both pull gestures are disabled, so the refresh callbacks below run only if something
        // re-enables them.
        pullListView.setPullLoadEnabled(false);
        pullListView.setPullRefreshEnabled(false);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 下拉刷新执行函数
                page++;
                // On the first pull, page goes from 1 to 2 and index becomes 20000.
                index = (page - 1) * SIZE;
                NoticeLogger.info("index=" + index);
                loadTasks();
                // execute returns at once, so the refresh indicator is dismissed before the
                // background load has finished.
                pullListView.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 上拉加载执行函数
                page++;
                index = (page - 1) * SIZE;
                NoticeLogger.info("index=" + index);
                loadTasks();
                pullListView.onPullUpRefreshComplete();
            }
        });
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
            // The list position maps straight onto mFilters, and the whole plan group is passed on
            // as a serializable extra.
            InspectPlanInfo curFilter = mFilters.get(position);
            Intent intent = new Intent(InspectTask2Activity.this, InspectRoomsActivity.class);
            intent.putExtra("extra_data_name", curFilter);
            startActivity(intent);
        }
    };

    private void loadTasks() {
        // A new task object is needed per load because an AsyncTask instance can be executed only
        // once.
        new LoadTasksTask().execute();
    }

    /**
     * Runs on the background thread. A null cursor leaves mTasks empty, and the cursor is closed
     * here once read.
     */
    private void fillTasks(Cursor cursor) {

        List<InspectTask> tasks = new ArrayList<InspectTask>();
        if (cursor != null) {
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                InspectTask inspectTask = new InspectTask();
                inspectTask.setTaskId(cursor.getString(cursor.getColumnIndex("taskId")));
                inspectTask.setTaskType(cursor.getString(cursor.getColumnIndex("taskType")));
                inspectTask.setIntervalNum(cursor.getString(cursor.getColumnIndex("intervalNum")));
                inspectTask.setIntervalType(cursor.getString(cursor.getColumnIndex("intervalType")));
                inspectTask.setTaskCategory(cursor.getInt(cursor.getColumnIndex("taskCategory")));
                inspectTask.setStandardSampleRate(cursor.getInt(cursor.getColumnIndex("sampleRate")));
                inspectTask.setStandardLeveId(cursor.getString(cursor.getColumnIndex("standardLeveId")));
                inspectTask.setFinalTime(cursor.getString(cursor.getColumnIndex("handleTime")));
                inspectTask.setNextDealTime(cursor.getString(cursor.getColumnIndex("nextTime")));
                inspectTask.setStandardSampleRate(cursor.getInt(cursor.getColumnIndex("sampleRate")));
                // deviceId holds a comma-joined list of ids, which handleBarcodeResult later
                // splits to match a scanned device.
                inspectTask.setDeviceIds(cursor.getString(cursor.getColumnIndex("deviceId")));
                tasks.add(inspectTask);
                cursor.moveToNext();
            }
            cursor.close();
        }
        // The list is built outside the lock and swapped in with one clear and addAll, so a scan
        // never sees a half-filled list.
        synchronized (mTasks) {
            mTasks.clear();
            mTasks.addAll(tasks);
        }
    }

    private PullToRefreshListView pullListView;

    /**
     * doInBackground runs all queries and counting off the UI thread, and onPostExecute hands the
     * Bundle to showTasks on the UI thread.
     */
    protected class LoadTasksTask extends AsyncTask<Void, Void, Bundle> {
        @Override
        protected Bundle doInBackground(Void... params) {
            return queryTasks(params);
        }

        @Override
        protected void onPostExecute(Bundle result) {
            showTasks(result);
        }

        protected Bundle queryTasks(Void... params) {
            // 根据登录用户ID查询检查巡检任务
            String selection = " ( currId =" + quote(userId)
                    + " or helpUserFlag ='1')  AND ( taskState in(0,4)  or ( taskState ='2'  AND taskCategory ='2' ) ) AND cycle <>'0'  AND taskCategory in(1,2) ";
            // Matches tasks assigned to the user or flagged for helpers, in state 0 or 4 or in
            // state 2 with category 2, with a non-zero cycle and category 1 or 2. It is stored
            // before countFilterTasks runs because that method builds on it.
            mTaskSelection = selection;
            NoticeLogger.info("selection:" + selection);
            // The first, ungrouped query fills mTasks with every matching task, for use by scan
            // lookups.
            Cursor taskCursor = mContentResolver.query(QPIPhoneProvider.INSPECT_TASK_URI, null, selection, null, null);
            fillTasks(taskCursor);
            // The appended text closes a parenthesis and adds a GROUP BY, giving one row per
            // distinct dmsRuleId, intervalType and intervalNum; the trailing -- turns the rest of
            // the generated SQL line into a comment.
            Cursor cursor = mContentResolver.query(QPIPhoneProvider.INSPECT_TASK_URI, null, selection
                    + " ) group by dmsRuleId,intervalType,intervalNum--(", null, null);

            Bundle bundle = new Bundle();
            List<InspectPlanInfo> filters = buildFilters(cursor);
            // buildFilters returns an ArrayList, so the cast to Serializable holds.
            bundle.putSerializable("tasks", (Serializable) filters);
            // 根据计划获取设备总数和已检查的设备数
            index = (page - 1) * SIZE;
            // Fills the total and checked device counts on each plan object in the list before it
            // is returned.
            countFilterTasks(filters);

            return bundle;

        }

        /**
         * The broadcast lets other screens refresh their task numbers, and mFilters is then
         * replaced and the list redrawn on the UI thread.
         */
        protected void showTasks(Bundle bundle) {
            super.onPostExecute(bundle);
            Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
            sendBroadcast(intent);
            List<InspectPlanInfo> filters = (List<InspectPlanInfo>) bundle.get("tasks");
            mFilters.clear();
            mFilters.addAll(filters);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * sqlEscapeString wraps the value in single quotes and doubles embedded quotes, so O'Neil
     * becomes 'O''Neil'; String.valueOf turns null into the text null before quoting.
     */
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * For each plan group, runs one query for the group's tasks and one for their records, writing
     * the two counts onto the plan object.
     */
    private void countFilterTasks(List<InspectPlanInfo> filters) {
        for (InspectPlanInfo filter : filters) {
            // 获取条件相同的任务
            String filterSelection = "(" + mTaskSelection + ") AND intervalType =" + quote(filter.getIntervalType()) + " AND intervalNum ="
                    + quote(filter.getIntervalNum()) + " AND dmsRuleId =" + quote(filter.getDmsRuleId()) + " ";
            NoticeLogger.info("filterSelection:" + filterSelection);
            // Narrows the base task selection to the tasks sharing this plan's interval type,
            // interval number and rule id.
            Cursor tasksCursor = mContentResolver.query(QPIPhoneProvider.INSPECT_TASK_URI, null, filterSelection, null, null);
            int count = 0;
            String checkedSelection = null;
            StringBuilder sb = new StringBuilder();
            if (tasksCursor != null) {
                tasksCursor.moveToFirst();
                while (!tasksCursor.isAfterLast()) {
                    String taskIds = tasksCursor.getString(tasksCursor.getColumnIndex("taskId"));
                    sb.append(quote(taskIds) + ",");
                    String deviceIDs = tasksCursor.getString(tasksCursor.getColumnIndex("deviceId"));
                    // A deviceId value of "d1,d2,d3" adds 3 to the total, while an empty or null
                    // value adds 0.
                    int devicIdCount = TextUtils.isEmpty(deviceIDs) ? 0 : deviceIDs.split(",").length;
                    count += devicIdCount;
                    tasksCursor.moveToNext();
                }
                tasksCursor.close();
            }
            filter.setTotalDCount(count);

            checkedSelection = sb.toString();
            // Drops the trailing comma, so 'T1','T2', becomes 'T1','T2'.
            if (!TextUtils.isEmpty(checkedSelection) && checkedSelection.length() - 1 == checkedSelection.lastIndexOf(",")) {
                checkedSelection = checkedSelection.substring(0, checkedSelection.lastIndexOf(","));
            }
            // With two tasks this yields taskId in('T1','T2') against the equipment record table.
            checkedSelection = "taskId in(" + checkedSelection + ") ";
            NoticeLogger.info("checkedSelection:" + checkedSelection);
            Cursor tasksCursor2 = mContentResolver.query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, checkedSelection, null, null);
            if (tasksCursor2 != null) {
                // The checked count is the number of record rows for the group's tasks, so two
                // records for one device count twice; with a null cursor the count is not set.
                filter.setCheckedDCount(tasksCursor2.getCount());
                tasksCursor2.close();
            }
        }
    }

    /**
     * Turns each grouped row into one plan object; for columns outside the GROUP BY, such as
     * projectName, SQLite takes the value from one row of the group.
     */
    private List<InspectPlanInfo> buildFilters(Cursor cursor) {
        List<InspectPlanInfo> resultFilters = new ArrayList<InspectPlanInfo>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                InspectPlanInfo filter = new InspectPlanInfo();
                filter.setIntervalType(cursor.getString(cursor.getColumnIndex("intervalType")));
                filter.setIntervalNum(cursor.getString(cursor.getColumnIndex("intervalNum")));
                filter.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
                filter.setProjectName(cursor.getString(cursor.getColumnIndex("projectName")));
                filter.setLocationId(cursor.getString(cursor.getColumnIndex("locationId")));
                filter.setLocationName(cursor.getString(cursor.getColumnIndex("locationName")));
                filter.setDmsRuleId(cursor.getString(cursor.getColumnIndex("dmsRuleId")));
                filter.setDmsRuleName(cursor.getString(cursor.getColumnIndex("dmsRuleName")));
                resultFilters.add(filter);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return resultFilters;
    }

    /**
     * Draws one row per entry in mFilters, showing the frequency label, the interval, the rule
     * name and the two device counts.
     */
    protected class InspectTaskAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater flater;

        InspectTaskAdapter(Context context) {
            mContext = context;
            flater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // Read straight from the activity's mFilters, so the count changes as soon as
            // showTasks replaces that list.
            return mFilters == null ? 0 : mFilters.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position instead of a plan object; row data is read from mFilters
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            // Recycled rows reuse the ViewHolder stored as the tag, which avoids repeated
            // findViewById calls.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflated with a null parent, so the row's root layout parameters from the XML
                // are not applied.
                convertView = flater.inflate(R.layout.inspect_task2_item, null);
                viewHolder.hengLine = (TextView) convertView.findViewById(R.id.heng_line);
                viewHolder.frequency = (TextView) convertView.findViewById(R.id.frequency);
                viewHolder.interval = (TextView) convertView.findViewById(R.id.interval);
                viewHolder.ruleName = (TextView) convertView.findViewById(R.id.dms_rule_name);
                viewHolder.totalCount = (TextView) convertView.findViewById(R.id.tvTotalCount);
                viewHolder.checkedCount = (TextView) convertView.findViewById(R.id.tvCheckedCount);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            InspectPlanInfo filter = mFilters.get(position);
            String intervalType = filter.getIntervalType();
            String intervalNum = filter.getIntervalNum();
            // An empty interval type hides the line view and clears the frequency text.
            if (AppUtils.isEmpty(intervalType)) {
                viewHolder.hengLine.setVisibility(View.GONE);
                viewHolder.frequency.setText("");
            } else {
                viewHolder.hengLine.setVisibility(View.VISIBLE);
                // A missing interval number defaults to "1", so type "1" with no number shows as 1
                // plus the day label.
                intervalNum = AppUtils.isEmpty(intervalNum) ? "1" : intervalNum;
                if ("2".equals(intervalType)) { // 小时
                    viewHolder.frequency.setText(intervalNum + getString(R.string.hour_number));
                } else if ("1".equals(intervalType)) { // 天
                    viewHolder.frequency.setText(intervalNum + getString(R.string.day_number));
                } else if ("4".equals(intervalType)) { // 周
                    viewHolder.frequency.setText(intervalNum + getString(R.string.week_number));
                } else if ("3".equals(intervalType)) { // 月
                    viewHolder.frequency.setText(intervalNum + getString(R.string.month_number));
                } else if ("5".equals(intervalType)) { // 季度
                    viewHolder.frequency.setText(intervalNum + getString(R.string.quarter_number));
                } else if ("6".equals(intervalType)) { // 年
                    viewHolder.frequency.setText(intervalNum + getString(R.string.year_number));
                } else {// 无周期
                    viewHolder.frequency.setText("");
                }
            }

            // Uses the plan's raw interval number rather than the defaulted local value above.
            String intervalNumString = "时间间隔：" + filter.getIntervalNum();
            viewHolder.interval.setText(intervalNumString);
            viewHolder.ruleName.setText(filter.getDmsRuleName());

            // The counts are those filled in by countFilterTasks during the last load.
            viewHolder.totalCount.setText(filter.getTotalDCount() + "个");
            viewHolder.checkedCount.setText(filter.getCheckedDCount() + "个");
            return convertView;
        }

        class ViewHolder {
            TextView hengLine;
            TextView frequency;
            TextView interval;
            TextView ruleName;
            TextView totalCount;
            TextView checkedCount;

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen resets paging and reloads, so counts reflect records submitted
        // elsewhere.
        page = 1;
        loadTasks();
        // The receiver is registered on every resume and removed only in onDestroy.
        registerRefreshReceiver();
        sensorManager.startSensing();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Shake detection stops while the screen is not in the foreground and starts again in
        // onResume.
        sensorManager.stopSensing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver that registerRefreshReceiver added during onResume.
        unregisterReceiver(mBroadcastReceiver);
    }

    public void onBtnBackClicked(View v) {
        finish();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A close request hides the title bar's option menu; the title bar is looked up again
            // here if it was not yet found.
            if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
                if (titleBar == null) {
                    titleBar = (com.talvifen.equipment.ui.InspectTitleBar) findViewById(R.id.title_bar);
                }
                titleBar.closeOptionMenu();
            } else if ("REFRESH DATA ACTION".equals(action)) {
                // 执行刷新数据
                page = 1;
                // A refresh request reloads from page 1, just as onResume does.
                loadTasks();
            }
        }
    };

    /**
     * 功能：注册需要的广播
     */
    private void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
        filter.addAction("REFRESH DATA ACTION");
        registerReceiver(mBroadcastReceiver, filter);
    }

    // 摇一摇
    private ShakeBeaconScanner sensorManager;

    /**
     * Turns a beacon tap into a fake activity result with request code 409, so beacons and barcode
     * scans share one handling path.
     */
    private ShakeBeaconScanner.BeaconClickListener onBeaconClickListener = new ShakeBeaconScanner.BeaconClickListener() {

        @Override
        public void onBeaconClick(String mac) {
            Intent intent = new Intent();
            intent.putExtra("barcoderesult", mac);
            onActivityResult(409, Activity.RESULT_OK, intent);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 409 with RESULT_OK is handled, and data is expected to carry a
        // barcoderesult extra.
        if (Activity.RESULT_OK == resultCode && requestCode == 409) {
            Bundle extras = data.getExtras();
            String mac = extras.getString("barcoderesult");
            handleBarcodeResult(mac);
        }
    }

    /**
     * Checks the scanned text, resolves it to a device id, finds the loaded tasks that include
     * that device, and opens a screen based on how many records come back.
     */
    private void handleBarcodeResult(String mac) {
        if (AppUtils.isEmpty(mac)) {
            Toast.makeText(this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
        } else {// 去掉最后一个@及其之后的内容
            // Everything from the last @ onward is dropped, so "AB12@x@y" becomes "AB12@x", and
            // "@x" becomes empty and is rejected below.
            int a = mac.lastIndexOf("@");
            if (a != -1) {
                mac = mac.substring(0, a);
            }
            if (AppUtils.isEmpty(mac)) {
                Toast.makeText(this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
                return;
            }
            // Maps the scanned number to a device id; an empty result means the device is not
            // known locally.
            String deviceId = InspectTaskUtils.findDeviceIdByNumber(mac, this);
            if (TextUtils.isEmpty(deviceId)) {
                Toast.makeText(this, "设备不存在!", Toast.LENGTH_SHORT).show();
                return;
            }

            List<InspectTask> scanTasks = new ArrayList<InspectTask>();
            synchronized (mTasks) {
                for (InspectTask task : mTasks) {
                    String deviceIds = task.getDeviceIds();
                    if (deviceIds == null) {
                        continue;
                    }
                    // This splits the comma-joined deviceId column and compares each entry
                    // exactly.
                    if (Arrays.asList(deviceIds.split(",")).contains(deviceId)) {
                        scanTasks.add(task);
                    }
                }
            }
            // None of the current tasks list this device.
            if (scanTasks.size() < 1) {
                Toast.makeText(this, getString(R.string.not_the_right_inspect_task), Toast.LENGTH_SHORT).show();
                return;
            }

            // 扫描设备对应的巡检记录
            List<InspectDeviceRecord> recordList = new ArrayList<InspectDeviceRecord>();
            // Runs one joined query per matching task and gathers every resulting row into
            // recordList.
            for (InspectTask inspectTask : scanTasks) {
                // Limits the device info rows to this user and the scanned device.
                String selection = "info.userId =" + quote(userId) + "  AND info.deviceId =" + quote(deviceId) + " ";

                String[] _projection = new String[] { "info.*", "record.taskId",
                        "record.submitTime", "record.recordId",
                        "record.extendedResult", "record.deviceStateId",
                        "record.deviceStateName", "record.isSyncStatus",
                        "record.roadId" };

                StringBuilder sqlSB = new StringBuilder();
                // The LEFT JOIN keeps the device row even with no matching record, and joins only
                // records for this task and user. Tasks whose type is not "1" also need a
                // submitTime at or after the task's final handling time.
                sqlSB.append("equipment_infor")
                        .append(" info LEFT JOIN ")
                        .append("equipment_record record ")
                        .append(" ON (info.deviceId = record.deviceId")
                        .append(" AND record.taskId = " + quote(inspectTask.getTaskId()) + " ")
                        .append(" AND record.userId = " + quote(userId) + " ")
                        .append("1".equals(inspectTask.getTaskType()) ? "" : " AND record.submitTime >= "
                                + quote(inspectTask.getFinalTime()) + " ").append(") ");
                NoticeLogger.info("sqlSB.toString():" + sqlSB.toString());
                NoticeLogger.info("selection:" + selection);
                // The join clause goes in the selectionArgs slot, and the provider behind
                // INSPECT_INFOR_RECORD_URI decides how it is applied; rows come back oldest
                // submission first.
                Cursor cursor = getContentResolver().query(QPIPhoneProvider.INSPECT_INFOR_RECORD_URI, _projection, selection,
                        new String[] { sqlSB.toString() }, "record.submitTime asc ");
                // Appends rows to recordList and closes the cursor.
                buildInspectInfor(cursor, inspectTask, recordList);
            }
            if (recordList.size() < 1) {
                Toast.makeText(this, getString(R.string.not_the_right_inspect_task), Toast.LENGTH_SHORT).show();
                return;
            }
            // Exactly one row opens that record directly, and more rows open the device list for
            // the scanned device.
            if (recordList.size() == 1) { // 只有一个任务
                // 进入巡检记录
                InspectDeviceRecord inspectRecord = recordList.get(0);
                Intent intent = new Intent();
                if (AppUtils.isEmpty(inspectRecord.getSubmitTime())) {
                    // 巡检记录信息
                    boolean isApply = InspectTaskUtils.applyStandard(inspectRecord, this);
                    // An empty submitTime means no matching record was joined, so a new form opens
                    // only if a standard can be applied to the record.
                    if (isApply) {
                        // The form receives the whole one-element list under deviceList.
                        intent.putExtra("deviceList", (Serializable) recordList);
                        intent.putExtra("ishome", false);
                        intent.setClass(this, InspectFormRecord2Activity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, getString(R.string.equip_no_standard), Toast.LENGTH_SHORT).show();
                    }
                } else {// 巡检详细信息
                    // A record with a submit time already exists, so its details are shown instead
                    // of a new form.
                    intent.setClass(this, InspectDetailRecordActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("inspectRecord", inspectRecord);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            } else {// 多个任务
                // 进入设备清单
                Intent intent = new Intent(this, InspectEquipList2Activity.class);
                // The device list screen gets only the device id and looks up the related tasks
                // itself.
                intent.putExtra("extra_data_name2", deviceId);
                startActivity(intent);
            }
        }
    }

    /**
     * 功能描述：封装巡检记录信息
     *
     * @param infoCursor
     * @param inspectTask
     * @param list
     */
    private void buildInspectInfor(Cursor infoCursor, InspectTask inspectTask, List<InspectDeviceRecord> list) {

        // Builds one record per joined row, taking the task id from the task rather than the
        // cursor so that rows without a joined record still carry it.
        if (infoCursor != null) {
            infoCursor.moveToFirst();
            while (!infoCursor.isAfterLast()) {
                InspectDeviceRecord record = new InspectDeviceRecord();
                // task record info
                record.setTaskId(inspectTask.getTaskId());
                // device name
                record.setEquipName(infoCursor.getString(infoCursor.getColumnIndex("deviceName")));
                // deviceId
                record.setDeviceId(infoCursor.getString(infoCursor.getColumnIndex("deviceId")));
                // deviceNumber
                record.setDeviceNumber(infoCursor.getString(infoCursor.getColumnIndex("deviceNumber")));
                // deviceCode
                record.setDeviceCode(infoCursor.getString(infoCursor.getColumnIndex("deviceCode")));
                // deviceLocation
                record.setBuildLocation(infoCursor.getString(infoCursor
                        .getColumnIndex("buildingLocations")));
                // deviceStateId
                record.setDeviceStateId(infoCursor.getString(infoCursor.getColumnIndex("deviceStateId")));
                // deviceStateName
                record.setDeviceStateName(infoCursor.getString(infoCursor
                        .getColumnIndex("deviceStateName")));
                // submitTime
                record.setSubmitTime(infoCursor.getString(infoCursor.getColumnIndex("submitTime")));
                // recordId, extendedResult and isSyncStatus come from the joined record columns
                // and are empty when no record matched.
                record.setRecordId(infoCursor.getString(infoCursor.getColumnIndex("recordId")));
                record.setExtendResult(infoCursor.getString(infoCursor.getColumnIndex("extendedResult")));
                record.setIsSync(infoCursor.getInt(infoCursor.getColumnIndex("isSyncStatus")));
                // The caller's list is shared across tasks, so its size after all calls is the
                // total row count across every matching task.
                list.add(record);
                infoCursor.moveToNext();
            }
            infoCursor.close();
        }
    }

}
