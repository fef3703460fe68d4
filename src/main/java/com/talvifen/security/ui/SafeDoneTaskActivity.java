/*
 * Shows the current user's finished inspection tasks, one page at a time, read from the app's
 * content provider. onCreate sets up the layout, list and shake/beacon scanner. Each onResume
 * resets to page 1, starts a LoadTasksTask and registers the broadcast receiver. The task queries
 * on a worker thread and then replaces the adapter's rows on the main thread. The fields page,
 * index, selector and mTaskList are shared by the query, the adapter and the callbacks. Tapping a
 * row opens a detail screen, and activity results can set a project filter or forward to a submit
 * screen with a road id looked up from the records.
 */
package com.talvifen.security.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.equipment.ui.InspectDealedOverDetailActivity;
import com.talvifen.equipment.ui.InspectFinishedSubmitActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.ShakeBeaconScanner;
import com.selnedor.util.NoticeLogger;
import com.selnedor.ui.PNBaseActivity;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen listing tasks whose taskState is '1', filtered to category '4' and the logged-in user,
 * with a project filter when one has been chosen.
 */
public class SafeDoneTaskActivity extends PNBaseActivity {

    /**
     * Found in showLoading, and looked up again by the receiver if it is still null when a
     * close-menu broadcast arrives.
     */
    private SafeTitleBar titleBar;

    private ListView listView = null;
    /**
     * Backing list for the adapter. onTasksLoaded clears and refills it on each load, so it holds
     * only the latest page, never an accumulation of pages.
     */
    private List<InspectTask> mTaskList;
    private BaseAdapter mAdapter;
    private ContentResolver mContentResolver;
    /**
     * Rows per page. The query's offset is computed from SIZE but its limit is the literal 20, so
     * changing one without the other would skip or repeat rows.
     */
    private static final int SIZE = 20;
    private PullToRefreshListView pullListView;
    /**
     * Project id filter. When it is null or empty, no project condition is added to the query. It
     * is set from the REQUEST_PROJECT_CODE result.
     */
    private String selector = null;
    /**
     * Distinct project ids seen across every load. Nothing in this class clears the list.
     */
    private ArrayList<String> ids = null;
    private ShakeBeaconScanner sensorManager;

    private final int REQUEST_PROJECT_CODE = 12304;
    private String userId = null;
    private final int REQUEST_EQUIP_RELAY_CODE = 12306;
    /**
     * Page numbers start at 1; index holds the page's first row offset, so page 3 gives 40.
     */
    private int page = 1;
    private int index = 0;
    private String mTaskid = null;
    private InspectTask mTask = null;

    /**
     * Feeds a beacon hit into onActivityResult as request 409 with RESULT_OK, so beacon results
     * take the same path as a scan result stored under "barcoderesult".
     */
    private ShakeBeaconScanner.BeaconClickListener onBeaconClickListener = new ShakeBeaconScanner.BeaconClickListener() {

        @Override
        public void onBeaconClick(String result) {
            Intent intent = new Intent();
            intent.putExtra("barcoderesult", result);
            onActivityResult(409, Activity.RESULT_OK, intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safe_task);
        // Defaults to an empty string when the preference is missing, and that value is placed in
        // every query below.
        userId = QPIApplication.getPreference("userId", "");

        // When this screen is embedded in a host activity, getParent returns that host, and the
        // scanner is bound to it instead of to this activity.
        Activity activity = null;
        if (getParent() != null && getParent() instanceof Activity) {
            activity = getParent();
        } else {
            activity = SafeDoneTaskActivity.this;
        }

        sensorManager = new ShakeBeaconScanner(activity,
                onBeaconClickListener);
        // Despite its name, this call only wires up the views. The first data load happens in
        // onResume.
        showLoading();

    }


    private void showLoading() {

        titleBar = (SafeTitleBar) findViewById(R.id.title_bar);
        if (titleBar != null) {
            titleBar.setTitle(R.string.equip_dealed_task);
            titleBar.setSlidingMenuView(SafeMainActivity
                    .getSlidingMenuView());
            titleBar.hideScanButton();
        }
        mContentResolver = this.getContentResolver();
        mTaskList = new ArrayList<InspectTask>();
        ids = new ArrayList<String>();

        pullListView = (PullToRefreshListView) findViewById(R.id.listview);
        listView = pullListView.getRefreshableView();

        mAdapter = new TaskListAdapter(this);

        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setDivider(null);
        listView.setSelector(R.color.transparent);
        // In normal transcript mode the list scrolls to the bottom on a data change only when its
        // last item is already visible.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        // Both pull gestures are switched off, so the listener registered next stays inactive
        // unless they are enabled again.
        pullListView.setPullLoadEnabled(false);
        pullListView.setPullRefreshEnabled(false);
        pullListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Both directions advance one page: from page 1 this gives page 2 and
                        // index 20. Completion is signalled right away, before the asynchronous
                        // load has finished.
                        page++;
                        index = (page - 1) * SIZE;
                        NoticeLogger.info("index=" + index);
                        refreshData();
                        pullListView.onPullDownRefreshComplete();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        page++;
                        index = (page - 1) * SIZE;
                        NoticeLogger.info("index=" + index);
                        refreshData();
                        pullListView.onPullUpRefreshComplete();
                    }
                });

    }

    /**
     * Each call starts a new background load, which reads the page and selector fields at the time
     * its query runs.
     */
    private void refreshData() {
        new LoadTasksTask().execute();
    }



    /**
     * Reads mTaskList from the enclosing activity directly. getItem returns the position rather
     * than the task.
     */
    protected class TaskListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater flater;

        TaskListAdapter(Context context) {
            mContext = context;
            flater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mTaskList == null ? 0 : mTaskList.size();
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
         * Caches the child views of a row and is stored as the row's tag, so a recycled
         * convertView skips the findViewById calls.
         */
        class ViewHolder {
            TextView projectName; // 项目名称
            TextView hengLine;
            TextView frequency;
            TextView equipTime;
            TextView equiplocationName;
            TextView ruleName;
            TextView equipScan;
            TextView finishRate;
            View mRootLayout;
            ImageView ivFlag;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // With a null parent, the layout_* attributes on the item's root view are not
                // applied.
                convertView = flater.inflate(R.layout.safe_item, null);
                holder.projectName = (TextView) convertView
                        .findViewById(R.id.project_name);
                holder.hengLine = (TextView) convertView
                        .findViewById(R.id.heng_line);
                holder.frequency = (TextView) convertView
                        .findViewById(R.id.frequency);
                holder.equipTime = (TextView) convertView
                        .findViewById(R.id.equip_time);
                holder.equiplocationName = (TextView) convertView
                        .findViewById(R.id.location_name);
                holder.ruleName = (TextView) convertView.findViewById(R.id.rule_name);
                holder.equipScan = (TextView) convertView
                        .findViewById(R.id.equip_scan);
                holder.mRootLayout = convertView
                        .findViewById(R.id.footLayout);
                holder.finishRate = (TextView) convertView
                        .findViewById(R.id.finishRate);
                holder.ivFlag = (ImageView) convertView.findViewById(R.id.ivFlag);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            InspectTask equipmentTask = mTaskList.get(position);
            holder.projectName.setText(equipmentTask.getProjectName());
            String intervalType = equipmentTask.getIntervalType();
            String intervalNum = equipmentTask.getIntervalNum();
            // Interval codes map to resource suffixes: "1" day, "2" hour, "3" month, "4" week. A
            // missing count becomes 1, so type "4" with an empty count shows "1" plus the week
            // string. An unknown code clears the text but leaves the separator visible.
            if (!AppUtils.isEmpty(intervalType)) {
                holder.hengLine.setVisibility(View.VISIBLE);
                if (AppUtils.isEmpty(intervalNum)) {
                    intervalNum = "1";
                }
                if ("2".equals(intervalType)) {
                    intervalType = intervalNum + getString(R.string.hour_number);
                    holder.frequency.setText(intervalType);
                } else if ("1".equals(intervalType)) {
                    intervalType = intervalNum + getString(R.string.day_number);
                    holder.frequency.setText(intervalType);
                } else if ("4".equals(intervalType)) {
                    intervalType = intervalNum + getString(R.string.week_number);
                    holder.frequency.setText(intervalType);
                } else if ("3".equals(intervalType)) {
                    intervalType = intervalNum + getString(R.string.month_number);
                    holder.frequency.setText(intervalType);
                } else {
                    holder.frequency.setText("");
                }
            } else {
                holder.hengLine.setVisibility(View.GONE);
                holder.frequency.setText("");
            }

            String timeRange = AppUtils.combineTimeRange(
                    equipmentTask.getFullStartDate(),
                    equipmentTask.getFullEndDate());

            holder.equipTime.setText(timeRange);
            holder.equiplocationName.setText(equipmentTask.getLocationName());
            holder.ruleName.setText(equipmentTask.getRuleName());
            // The finishRate view shows the task's final time, reformatted as MM-dd HH:mm.
            holder.finishRate.setText(AppUtils.convertDateFormat(equipmentTask.getFinalTime(), "MM-dd HH:mm"));
            // The scan label, footer and flag are hidden on every row of this screen.
            holder.equipScan.setVisibility(View.GONE);
            holder.mRootLayout.setVisibility(View.GONE);
            holder.ivFlag.setVisibility(View.GONE);
            return convertView;
        }
    }


    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * The query runs in doInBackground and its Bundle is applied on the main thread through
     * onPostExecute, which calls onTasksLoaded.
     */
    protected class LoadTasksTask extends
            AsyncTask<Void, Void, Bundle> {

        @Override
        protected Bundle doInBackground(Void... params) {
            return queryTasks(params);
        }

        @Override
        protected void onPostExecute(Bundle result) {
            onTasksLoaded(result);
        }

        protected Bundle queryTasks(Void... params) {
            // Matches tasks that are assigned to the user or carry helpUserFlag '1', that are in
            // taskState '1' with a nonzero cycle and category '4', and whose userId equals the
            // user. Values are concatenated straight into the SQL text.
            String selection = "(currId ='" + userId
                    + "' or helpUserFlag ='1')  AND taskState ='1'  AND cycle <>'0'  AND taskCategory ='4'"+" AND userId ='"+userId+"'";

            // Adds a projectId condition only when a non-empty project filter has been chosen.
            if (!AppUtils.isEmpty(selector)) {
                selection += " AND projectId ='" + selector + "' ";
            }

            NoticeLogger.info("selection:" + selection);

            // paging is appended to the sort order
            String sortOrder = "endTime ASC limit 20 offset " + (page - 1)
                    * SIZE;
            // For page 3 the clause ends with "limit 20 offset 40". Paging works only if the
            // provider appends sortOrder verbatim after ORDER BY.
            NoticeLogger.info("sortOrder:" + sortOrder);
            Bundle data = new Bundle();
            List<InspectTask> taskList = new ArrayList<InspectTask>();
            Cursor cursor = mContentResolver.query(
                    QPIPhoneProvider.INSPECT_TASK_URI, null, selection, null,
                    sortOrder);
            // A null cursor leaves taskList empty, so the screen then shows no rows.
            if (cursor != null) {
                // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
                // runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    InspectTask task = new InspectTask();
                    task.loadFromCursor(cursor);
                    String project_id = task.getProjectId();
                    // Removes duplicates with a linear contains check, so each project id is kept
                    // once.
                    if (!ids.contains(project_id)) {
                        ids.add(project_id);
                    }
                    taskList.add(task);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            // The cast works because ArrayList implements Serializable.
            data.putSerializable("tasks", (Serializable) taskList);

            // Recomputed from page on the worker thread and read by onTasksLoaded to position the
            // list.
            index = (page - 1) * SIZE;
            return data;
        }

        /**
         * First broadcasts REFRESH_TASK_NUMBER_ACTION so that listeners can recount tasks, then
         * swaps in the new rows.
         */
        protected void onTasksLoaded(Bundle data) {
            super.onPostExecute(data);
            Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
            sendBroadcast(intent);
            List<InspectTask> taskList = (List<InspectTask>) data.get("tasks");
            mTaskList.clear();

            mTaskList.addAll(taskList);

            // On page 2, index is 20, so the list selects row 19, the position of the previous
            // page's last row.
            listView.setSelection(index < 0 ? 0 : index - 1);
            // Notifying after the swap lets getCount report the new size before the rows are
            // redrawn.
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onBtnBackClicked(View view) {
        this.finish();
    }

    /**
     * A close-menu broadcast closes the title bar's option menu. A refresh broadcast resets to
     * page 1 and reloads.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
                if (titleBar == null) {
                    titleBar = (SafeTitleBar) findViewById(R.id.title_bar);

                }
                titleBar.closeOptionMenu();
            } else if ("REFRESH DATA ACTION".equals(action)) {
                page = 1;
                refreshData();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Because onActivityResult runs before onResume, a project filter chosen on another screen
        // is applied by this page-1 reload.
        page = 1;
        refreshData();
        // Called on every resume, but the flag inside makes sure the receiver is registered only
        // once.
        registerRefreshReceiver();
        sensorManager.startSensing();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sensing is paired with startSensing in onResume, so the scanner is active only while the
        // screen is in the foreground.
        sensorManager.stopSensing();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    private boolean receiverRegistered = false;

    /**
     * The flag prevents double registration when the activity is resumed repeatedly.
     */
    private void registerRefreshReceiver() {
        if (receiverRegistered) {
            return;
        }
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
        refreshFilter.addAction("REFRESH DATA ACTION");
        registerReceiver(mBroadcastReceiver, refreshFilter);
        receiverRegistered = true;
    }

    /**
     * Opens the detail screen with the tapped task serialized under "inspectDetail" and isFromSafe
     * set to true.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            InspectTask equipmentTask = mTaskList.get(position);
            Intent intent = new Intent();
            intent.setClass(SafeDoneTaskActivity.this,
                    InspectDealedOverDetailActivity.class);
            Bundle taskBundle = new Bundle();
            taskBundle.putSerializable("inspectDetail", equipmentTask);
            taskBundle.putBoolean("isFromSafe",true);
            intent.putExtras(taskBundle);
            startActivity(intent);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 409:
                    Bundle extras = data.getExtras();
                    String result = extras.getString("barcoderesult");
                    break;
                // Only stores the filter. The reload in the following onResume applies it.
                case REQUEST_PROJECT_CODE:
                    selector = data.getStringExtra("filter_name");
                    break;
                // These three codes share one action: the returned intent is redirected to the
                // submit screen, carrying the current task, its road id and the isFromSafe flag.
                case 274:
                case 275:
                case 277:
                    if (data != null) {
                        data.setClass(SafeDoneTaskActivity.this,
                                InspectFinishedSubmitActivity.class);

                        data.putExtra("formEntity", mTask);
                        // Looks up the road id for this task within the window from its final time
                        // to its next deal time.
                        data.putExtra("roadid", getRoadId(mTask.getTaskId(), mTask.getFinalTime(), mTask.getNextDealTime()));
                        data.putExtra("isFromSafe", true);
                        startActivity(data);
                    }
                    break;
                case REQUEST_EQUIP_RELAY_CODE:
                    Toast.makeText(SafeDoneTaskActivity.this, getString(R.string.relay_success), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Queries equipment records for the task and the current user, sorted newest first, and
     * returns the roadId of the first row, or an empty string when nothing matches. It runs on the
     * calling thread.
     */
    public String getRoadId(String taskId, String startTime, String endTime) {
        String roadId = "";
        String where = "taskId ='"
                + taskId
                + "'"
                + " "
                + " AND userId ='" + userId
                + "' ";

        // The submitTime window is applied only when both bounds are non-empty; otherwise records
        // from any time match.
        if (!AppUtils.isEmpty(startTime) && !AppUtils.isEmpty(endTime)) {
            where += " AND submitTime >='"
                    + startTime + "' " + " AND submitTime <='" + endTime
                    + "' ";
        }
        Cursor cursor = this
                .getContentResolver()
                .query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, where, null,
                        "submitTime desc ");
        // The count check avoids reading from an empty cursor. Because of the descending sort, the
        // first row is the latest submission.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            roadId = cursor
                    .getString(cursor
                            .getColumnIndex("roadId"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return roadId;
    }


}
