/*
 * Shows the current user's in-progress tasks that await rectification, read from the
 * QPIPhoneProvider task table and narrowed by optional field, project, frequency and category
 * filters. Each row's buttons load the task's details off the main thread and then open a
 * completion, assignment or new-order screen, whose replies come back through onActivityResult. A
 * long press switches the list into a selection mode that collects checked server task ids and
 * hands them to QPIPersonActivity. The list is queried again on resume, on a refresh broadcast, on
 * filter commit and on each mode change. Background loaders and result handlers share several
 * activity fields, so loadTaskDetail, then loadFollowUpInfo, then handleDetailResult must run in
 * that order.
 */
package com.talvifen.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.companytask.ui.CompanyTaskMainActivity;
import com.talvifen.companytask.ui.CompanyTaskQPIMainActivity;
import com.talvifen.companytask.ui.CompanyTaskRecordActivity;
import com.talvifen.maintain.ui.NewOrderActivity;
import com.talvifen.model.InspectionDetail;
import com.talvifen.model.InspectionTask;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.QpiDetail;
import com.talvifen.pn.R;
import com.talvifen.problem.QPIProblemMainActivity;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.util.AppUtils;
import com.talvifen.util.Size;
import com.talvifen.verification.convert.TaskConvertTask;
import com.talvifen.verification.data.model.QPITaskBean;
import com.talvifen.verification.data.sync.TaskSyncManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/*
 * **************************************************************************
 * This class show the pending task which need to rectify
 * **************************************************************************
 */
public class QPIPendingCorrectiveTaskActivity extends BaseActivity implements
        FilterPopupWindow.FilterCommitListener {
    /**
     * Request codes that onActivityResult dispatches on. REQUEST_QPI_CORRECTIVE_ACTIVITY is used
     * both for QPICorrectiveActivity and for NewOrderActivity, so its result branch can be reached
     * from either screen.
     */
    private final static int REQUEST_QPI_CORRECTIVE_ACTIVITY = 275;
    private final static int REQUEST_QPI_SATISFIED_ACTIVITY = 274;
    private final static int REQUEST_COMPANY_RECORD_ACTIVITY = 276;
    private final static int REQUEST_TASK_DETAIL = 16;
    private final static int REQUEST_QPI_PERSON_ACTIVITY = 281;
    private TitleBar titleBar = null;
    private Button mBtnRight = null;
    private ListView listView = null;
    private CursorAdapter listViewAdapter = null;
    private Cursor mTaskCursor = null;
    private String taskFrom = "0";
    /**
     * List mode. With 254 (browsing), a tap opens the task detail and rows show their action
     * buttons. With 255 (selection), taps toggle checkboxes and the distribution button is shown.
     * A long press moves from 254 to 255, onBackPressed moves back, and an intent extra can start
     * the activity in 255.
     */
    private int activityType = 254;
    private String mUserAccount = null;
    private String mUserName = null;
    /**
     * Server task id of the task last read by TaskDetailLoader. loadTaskDetail overwrites it, and
     * uses it as the lookup key when no row id is given.
     */
    private String taskId = null;
    /**
     * taskFrom column of the last loaded task, defaulting to "0". The value "2" routes the row
     * buttons to CompanyTaskRecordActivity instead of the QPI screens.
     */
    private String qpiTaskFrom = "0";
    /**
     * Status of the last loaded task, parsed in loadFollowUpInfo. It is passed on as the preType
     * of the InspectionDetail built in handleDetailResult, alongside oriUser and relationship,
     * which are written in the same method.
     */
    private int type = -10;
    private String oriUser = null;
    private String relationship = null;
    /**
     * Reused across loads: the current dialog is handed back into showProgressDialogById, and each
     * button branch dismisses it before starting the next screen.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Project id found by project name in loadTaskDetail. It is forwarded as QPI_PROJECT_ID_EXTRA
     * and as mProjectId to NewOrderActivity.
     */
    private String projectId = null;
    /**
     * QPI definition of the last loaded task, filled from the QPI list table in loadTaskDetail. It
     * is sent whole to CompanyTaskRecordActivity, and its categorySubdivesion becomes the qpiDesc
     * of every InspectionDetail built here.
     */
    private QpiDetail info = null;
    private boolean showMenu = true;
    /**
     * Each filter string either equals its matching all* label, meaning no restriction, or holds
     * the joined selection from onCommit. TaskListQueryTask compares the two and adds a clause
     * only when they differ.
     */
    private String fieldFilter = null;
    private String itemFilter = null;
    private String categoryFilter = null;
    private String rateFilter = null;
    /**
     * Localized "all" labels. They serve both as the unrestricted value of each filter and as the
     * keys onCommit looks up in the filter map.
     */
    private String allField = null;
    private String allProject = null;
    private String allTime = null;
    private String allCategory = null;
    /**
     * Values bound to the IN placeholders. They stay null until onCommit assigns them together
     * with a non-default filter string, and that pairing is what keeps the query from reading a
     * null list.
     */
    private List<String> fieldFilterValues = null;
    private List<String> itemFilterValues = null;
    private List<String> categoryFilterValues = null;
    private List<String> rateFilterValues = null;
    /**
     * Server task ids checked in selection mode, held without duplicates. The list is sent to
     * QPIPersonActivity and replaced by an empty list when selection mode ends.
     */
    private ArrayList<String> mBatchForwardList = null;
    private Context mContext;
    /**
     * Task captured when the new-order button is used. onActivityResult reads it back once the
     * order screen returns a repair order id.
     */
    private InspectionTask mTaskDetail;
    private QPIBottomMenuBar bottomMenuBar;
    private boolean shouldShowBottomMenu = false;
    /**
     * Localized placeholder text. formatDeadline returns it for an empty deadline, and bindView
     * and TaskInfoLoader compare against it to tell that no list deadline was shown.
     */
    private String mNothing = null;
    /**
     * Set in onDestroy so that a query finishing afterwards closes its cursor instead of handing
     * it to the adapter.
     */
    private boolean mDestroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_track);
        mNothing = getResources().getString(R.string.nothing);
        mContext = this;
        Intent intent = getIntent();
        if (intent != null) {
            // A missing or empty origin becomes "0". Only "2" changes the wiring done in
            // initViews.
            taskFrom = intent.getStringExtra("QPI TASK FROM EXTRA NAME");
            if (AppUtils.isEmpty(taskFrom)) {
                taskFrom = "0";
            }
            shouldShowBottomMenu = intent.getBooleanExtra("COMPANY_TASK_SHOULD_SHOW_BOTTOM_MENU", false);
            showMenu = intent.getBooleanExtra("COMPANY TASK SHOULD SHOW MENU EXTRA NAME", true);
            activityType = intent.getIntExtra("QPI ACTIVITY TYPE EXTRA NAME",
                    254);
            // Starting in selection mode also clears showMenu. That flag is read only by the
            // browse-mode click handler, where it gates titleBar.resetMenus().
            if(255 == activityType){
                showMenu= false;
            }

        }
        // Account and name select the rows in TaskListQueryTask. A missing key leaves them null,
        // and String.valueOf then binds the text "null" as the argument.
        SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
        mUserAccount = sharedPreferences.getString("userAccount", null);
        mUserName = sharedPreferences.getString("userName", null);
        // Each filter starts equal to its "all" label, so the first query adds no filter clauses
        // and never touches the still-null value lists.
        fieldFilter = allField = AppUtils.getResString(this, R.string.all_field);
        itemFilter = allProject = AppUtils.getResString(this, R.string.all_project);
        categoryFilter = allCategory = AppUtils.getResString(this, R.string.all_category);
        rateFilter = allTime = AppUtils.getResString(this, R.string.all_time);

        // Shared detail object that TaskDetailLoader refills on each button press instead of
        // creating a new one.
        info = new QpiDetail();
        initViews();
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        mBtnRight = (Button) findViewById(R.id.btnRight);
        // The right-hand button starts the batch distribution through onBtnRightClicked. Its
        // visibility is switched by selection mode.
        mBtnRight.setText(R.string.distribution);
        bottomMenuBar = (QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);

        if (titleBar != null) {
            titleBar.setTitle(R.string.pending_corrective_task);
            // Origin "2" hosts the list under a company-task parent, where the camera button is
            // hidden and the option button shown. The bottom bar appears only when the launching
            // intent asked for it.
            if ("2".equals(taskFrom)) {
                if (getParent() instanceof CompanyTaskMainActivity) {
                    CompanyTaskMainActivity taskMainActivity = ((CompanyTaskMainActivity) getParent());
                    titleBar.setSlidingMenuView(taskMainActivity.getSlidingMenuView());
                }
                titleBar.hideCameraButton();
                titleBar.showOptionButton();
                if (!shouldShowBottomMenu) {
                    bottomMenuBar.setVisibility(View.GONE);
                } else {
                    // The bottom menu filter is linked both ways: the bar gets the parent's
                    // filter, and the filter gets this bar as its menu.
                    if (getParent() instanceof CompanyTaskQPIMainActivity) {
                        CompanyTaskQPIMainActivity compTaskMainActivity = ((CompanyTaskQPIMainActivity) getParent());
                        titleBar.setSlidingMenuView(compTaskMainActivity.getSlidingMenuView());
                        bottomMenuBar.setSlidingMenuView(compTaskMainActivity.getSlidingMenuView());
                        bottomMenuBar.setBottomMenuPopFilter(compTaskMainActivity.getBottomMenuPopFilter());
                        compTaskMainActivity.getBottomMenuPopFilter().setMenu(bottomMenuBar);
                    }
                }
            } else {
                // Any other origin wires the title bar and bottom bar to whichever of the two
                // known parent activities hosts this one. Under any other parent, the bars keep
                // their default state.
                if (getParent() instanceof QPIMainActivity) {
                    QPIMainActivity qpiMainActivity = ((QPIMainActivity) getParent());
                    titleBar.setSlidingMenuView(qpiMainActivity.getSlidingMenuView());
                    titleBar.hideCameraButton();
                    bottomMenuBar.setSlidingMenuView(qpiMainActivity.getSlidingMenuView());
                    bottomMenuBar.setBottomMenuPopFilter(qpiMainActivity.getBottomMenuPopFilter());
                    qpiMainActivity.getBottomMenuPopFilter().setMenu(bottomMenuBar);
                } else if (getParent() instanceof QPIProblemMainActivity) {
                    QPIProblemMainActivity problemMainActivity = ((QPIProblemMainActivity) getParent());
                    titleBar.setSlidingMenuView(problemMainActivity.getSlidingMenuView());
                    titleBar.hideCameraButton();
                    bottomMenuBar.setSlidingMenuView(problemMainActivity.getSlidingMenuView());
                    bottomMenuBar.setBottomMenuPopFilter(problemMainActivity.getBottomMenuPopFilter());
                    problemMainActivity.getBottomMenuPopFilter().setMenu(bottomMenuBar);
                }
            }

        }

        listView = (ListView) findViewById(R.id.listView);
        listViewAdapter = new TaskListAdapter(this);
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnItemLongClickListener(onItemLongClickListener);
        // Bottom padding equal to the bar height lets the last rows scroll above a visible bottom
        // bar.
        if (bottomMenuBar.getVisibility() == View.VISIBLE) {
            listView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_menu_bar_height));
        }
        // Selection always begins empty here. onBackPressed later replaces the list instead of
        // clearing it.
        mBatchForwardList = new ArrayList<String>();
    }

    /**
     * Runs the query on the thread pool executor, so it can run alongside the per-row
     * TaskInfoLoader tasks rather than queue behind them on the serial default executor. The lint
     * suppression covers executeOnExecutor's API level.
     */
    @SuppressLint("NewApi")
    private void refreshTaskList() {
        new TaskListQueryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles three actions. Two close a sliding menu of the title bar, and the refresh action
     * queries the list again. Because the receiver is registered only between onResume and
     * onPause, refreshes broadcast while this screen is paused are not received here.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The title bar is looked up again if the field is still null, since a broadcast could
            // arrive before the field was set.
            if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
                if (titleBar == null) {
                    titleBar = (TitleBar) findViewById(R.id.title_bar);
                }
                titleBar.closeRightMenu();
            } else if ("CLOSE LEFT BAR BROADCAST ACTION"
                    .equals(action)) {
                if (titleBar == null) {
                    titleBar = (TitleBar) findViewById(R.id.title_bar);
                }
                titleBar.closeLeftMenu();
            } else if ("REFRESH DATA ACTION".equals(action)) {
                refreshTaskList();
            }
        }
    };

    /**
     * Must be paired with the unregisterReceiver call in onPause. Registering twice without
     * unregistering would leave two registrations, and unregistering an unregistered receiver
     * throws IllegalArgumentException.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
        filter.addAction("CLOSE LEFT BAR BROADCAST ACTION");
        filter.addAction("REFRESH DATA ACTION");
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is read by showTaskCursor, because a query started before destruction may still
        // deliver a cursor afterwards.
        mDestroyed = true;
        // The cursor currently held by the adapter is closed here. Cursors replaced earlier were
        // already closed by changeCursor.
        if (mTaskCursor != null && !mTaskCursor.isClosed()) {
            mTaskCursor.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens before the refresh so that a refresh broadcast sent while the query
        // runs is not lost.
        registerReceivers();
        refreshTaskList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The first long press in browsing mode enters selection mode and re-queries, so
            // bindView can redraw every row with checkboxes. The pressed row is then toggled at
            // once. Its checkbox is read from the current view, which the refresh may rebind later
            // from mBatchForwardList.
            if (254 == activityType) {
                activityType = 255;
                mBtnRight.setVisibility(View.VISIBLE);
                refreshTaskList();
            }
            CheckBox item_checkbox = (CheckBox) view.findViewById(R.id.chkbox_submit);
            String activityItemID = (String) ((TextView) view
                    .findViewById(R.id.tv_task_list_item_Title)).getTag();
            // Returning true consumes the long press, so no normal click follows it.
            toggleSelection(item_checkbox,activityItemID);

            return true;
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // In browsing mode a tap opens the detail screen with the row's _id, which
            // CursorAdapter passes as id. The slide animation goes on the parent when this
            // activity is embedded, otherwise on itself.
            if (254 == activityType) {
                if (titleBar != null && showMenu) {
                    titleBar.resetMenus();
                }
                Intent intent = new Intent(QPIPendingCorrectiveTaskActivity.this, QPIPendingTaskDetailActivity.class);
                intent.putExtra("qpi id extra name", id);
                intent.putExtra("COME_FROM_PROBLEM", true);
                startActivityForResult(intent, REQUEST_TASK_DETAIL);
                if (getParent() == null) {
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } else {
                    getParent().overridePendingTransition(R.anim.in_from_right,
                            R.anim.out_to_left);
                }
                // The server task id stored as the title's tag in bindView identifies the task
                // whose read time is uploaded.
                String titleId = (String) ((TextView) view
                        .findViewById(R.id.tv_task_list_item_Title)).getTag();
                // The upload is started after the detail screen has been launched, and it does not
                // wait for that screen.
                syncTask(titleId);
            } else if (255 == activityType) {
                CheckBox item_checkbox = (CheckBox) view.findViewById(R.id.chkbox_submit);
                String activityItemID = (String) ((TextView) view
                        .findViewById(R.id.tv_task_list_item_Title)).getTag();
                toggleSelection(item_checkbox,activityItemID);
            }
        }

    };

    /**
     * Uploads the read time on a plain background thread with no result or error handling here.
     * The sync manager gets a null second argument.
     */
    private void syncTask(final String taskId) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                TaskSyncManager syncManager = new TaskSyncManager(mContext, null);
                syncManager.uploadTaskReadTime(taskId);
            }
        }).start();
    }

    /**
     * Flips the checkbox and keeps mBatchForwardList in step with it. Checking adds the id only if
     * it is absent, so the list holds no duplicates. Unchecking removes the id, and removing the
     * last one leaves selection mode through onBackPressed, for example checking A and B and then
     * unchecking both.
     */
    private void toggleSelection(CheckBox item_checkbox, String serverTaskId) {
        if (!item_checkbox.isChecked()) {
            item_checkbox.setChecked(true);
            if (!mBatchForwardList.contains(serverTaskId)) {
                mBatchForwardList.add(serverTaskId);
            }
            mBtnRight.setVisibility(View.VISIBLE);
        } else {
            item_checkbox.setChecked(false);
            mBatchForwardList.remove(serverTaskId);
            if (mBatchForwardList.size() == 0) {
                onBackPressed();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back only leaves selection mode: mode 255 returns to 254 with an empty selection and a
        // fresh query. The super call is never made, so in browsing mode the back key does nothing
        // in this activity.
        if (255 == activityType) {
            activityType = 254;
            mBatchForwardList = new ArrayList<String>();
            mBtnRight.setVisibility(View.GONE);
            refreshTaskList();
        }
    }

    /**
     * Sends the checked server task ids. A RESULT_OK reply ends selection mode through
     * onActivityResult.
     */
    public void onBtnRightClicked(View view) {
        Intent i = new Intent(QPIPendingCorrectiveTaskActivity.this, QPIPersonActivity.class);
        i.putStringArrayListExtra("QPI SELECTED ID EXTRA NAME", mBatchForwardList);
        startActivityForResult(i, REQUEST_QPI_PERSON_ACTIVITY);
    }

    //////////////////////////////////////////////////////////////
    ////////////////////InnerClass////////////////////////////////
    //////////////////////////////////////////////////////////////

    private class TaskListAdapter extends CursorAdapter {
        /**
         * Holder of the most recently bound row. It is overwritten on each bindView call, and each
         * row's own holder is kept in its view tag.
         */
        private LayoutInflater inflater = null;
        private TaskItemViewHolder holder;

        public TaskListAdapter(Context context) {
            // Starts with no cursor; the list fills when TaskListQueryTask calls changeCursor. The
            // true flag turns on CursorAdapter's auto-requery.
            super(context, null, true);
        }

        /**
         * Shared by all three row buttons. It carries only the row _id, and TaskDetailLoader
         * decides what to open from the id of the clicked view.
         */
        class ItemButtonClickListener implements View.OnClickListener {
            final long itemid;

            public ItemButtonClickListener(long id) {
                this.itemid = id;
            }

            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                new TaskDetailLoader(itemid, v)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }

        @SuppressLint("NewApi")
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Rows are recycled, so every visibility, text, checkbox and listener is set again for
            // each bind, and no state from the previous task survives.
            holder = getHolder(view);
            String serverTaskId = cursor.getString(cursor
                    .getColumnIndex("serverTaskId"));
            // The tag carries the server task id for the click handlers and for TaskInfoLoader's
            // check that the row still shows the same task.
            holder.tv_item_Title.setTag(serverTaskId);
            // 标题宽度固定为屏幕宽度的3/5
            Size sreenSize = AppUtils.getScreenSize(QPIPendingCorrectiveTaskActivity.this);
            ViewGroup.LayoutParams params = holder.tv_item_Title.getLayoutParams();
            // Integer arithmetic that multiplies before dividing. For example, a width of 1080
            // gives 1080 * 3 = 3240, then 3240 / 5 = 648.
            params.width = sreenSize.width * 3 / 5;
            holder.tv_item_Title.setLayoutParams(params);

            holder.tv_item_right.setVisibility(View.VISIBLE);
            String deadline = cursor.getString(cursor
                    .getColumnIndex("taskDetailDeadLine"));
            // formatDeadline also shows or hides the overdue icon. When the list row has no
            // deadline it returns mNothing, the right-hand text is left unchanged here, and
            // TaskInfoLoader fills it from the detail record.
            deadline = formatDeadline(deadline, holder.iv_overdue);
            if (!mNothing.equals(deadline)) {
                holder.tv_item_right.setText(deadline);
            }
            holder.v_task_list_item_vertical_line_left
                    .setVisibility(View.GONE);
            holder.tv_item_left.setVisibility(View.VISIBLE);
            holder.tv_item_middle.setVisibility(View.GONE);
            String isNewTask = cursor.getString(cursor
                    .getColumnIndex("checkedFlag"));
            // A checkedFlag of "2" shows the read-status badge. Any other value, including null,
            // hides it.
            if ("2".equals(isNewTask)) {
                holder.tv_read_status.setVisibility(View.VISIBLE);
            } else {
                holder.tv_read_status.setVisibility(View.GONE);
            }

            // The row's _id becomes the key TaskDetailLoader uses to re-read the task.
            long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
            holder.btn_item_qualified.setVisibility(View.VISIBLE);
            holder.btn_item_rectification.setVisibility(View.VISIBLE);
            holder.btn_item_qualified
                    .setText(R.string.rectification_finish);
            String maintainTaskId = cursor.getString(cursor.getColumnIndex("taskMaintainTaskId"));
            // With no maintenance task id, the assign button reads "distribution" and the
            // new-order button is offered. With an id, it reads "redistribute" and the new-order
            // button is hidden. handleDetailResult compares the button's text with the
            // redistribute string, so changing these labels changes which extras are sent.
            if (AppUtils.isEmpty(maintainTaskId)) {
                holder.btn_item_rectification
                        .setText(R.string.distribution);
                holder.btn_item_to_order.setVisibility(View.VISIBLE);
            } else {
                holder.btn_item_rectification
                        .setText(R.string.redistribute);
                holder.btn_item_to_order.setVisibility(View.GONE);
            }
            holder.btn_item_qualified.setOnClickListener(new ItemButtonClickListener(
                    itemId));

            holder.btn_item_rectification.setOnClickListener(new ItemButtonClickListener(
                    itemId));
            holder.btn_item_to_order.setOnClickListener(new ItemButtonClickListener(
                    itemId));
            // Selection mode hides the two action buttons and shows the checkbox. The checkbox
            // state comes from mBatchForwardList, so a recycled row shows the selection of its own
            // task.
            if (255 == activityType) {
                holder.btn_item_qualified.setVisibility(View.GONE);
                holder.btn_item_rectification.setVisibility(View.GONE);
                holder.chkbox_submit.setVisibility(View.VISIBLE);
                if (!mBatchForwardList.contains(serverTaskId)) {
                    holder.chkbox_submit.setChecked(false);
                } else {
                    holder.chkbox_submit.setChecked(true);
                }
            } else {
                holder.chkbox_submit.setVisibility(View.GONE);
                holder.chkbox_submit.setChecked(false);
                // The title is filled from the list row here. TaskInfoLoader later
                // replaces it with the detail record or a hint.
                holder.tv_item_Title.setText(cursor.getString(cursor
                        .getColumnIndex("taskDetailRecord")));
                // In browsing mode each bind starts a detail lookup for the row. It receives the
                // formatted list deadline so that it only overwrites the right-hand text when that
                // deadline was empty.
                TaskInfoLoader infoLoader = new TaskInfoLoader(
                        holder.iv_overdue, holder.tv_item_Title, serverTaskId,
                        holder.tv_item_right, deadline, holder.tv_item_left);
                infoLoader
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

        }

        /**
         * Caches the holder in the view's tag so findViewById runs once per inflated row.
         */
        private TaskItemViewHolder getHolder(View view) {
            TaskItemViewHolder holder = (TaskItemViewHolder) view.getTag();
            if (holder == null) {
                holder = new TaskItemViewHolder(view);
                view.setTag(holder);
            }
            return holder;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The inflater is created lazily on the first newView call and reused for all later
            // rows.
            if (inflater == null) {
                inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            }
            return inflater.inflate(R.layout.corrective_task_list_item,
                    parent, false);
        }

        /**
         * Holds the child views of one inflated row, looked up once in the constructor.
         */
        class TaskItemViewHolder {
            TextView tv_item_left;
            TextView tv_item_middle;
            TextView tv_item_right;
            TextView tv_item_Title;
            Button btn_item_qualified;
            Button btn_item_rectification;
            Button btn_item_to_order;
            CheckBox chkbox_submit;
            ImageView iv_overdue;
            View v_task_list_item_vertical_line_left;
            TextView tv_read_status;

            public TaskItemViewHolder(View v) {
                tv_item_left = (TextView) v
                        .findViewById(R.id.tv_task_list_item_left);
                tv_item_middle = (TextView) v
                        .findViewById(R.id.tv_task_list_item_middle);
                tv_item_right = (TextView) v
                        .findViewById(R.id.tv_task_list_item_right);
                tv_item_Title = (TextView) v
                        .findViewById(R.id.tv_task_list_item_Title);
                btn_item_qualified = (Button) v
                        .findViewById(R.id.btn_task_list_item_qualified);
                btn_item_rectification = (Button) v
                        .findViewById(R.id.btn_task_list_item_rectification);
                btn_item_to_order = (Button) v
                        .findViewById(R.id.btn_task_list_item_to_order);
                iv_overdue = (ImageView) v.findViewById(R.id.iv_overdue);
                v_task_list_item_vertical_line_left = v
                        .findViewById(R.id.v_task_list_item_vertical_line_left);
                tv_read_status = (TextView) v.findViewById(R.id.tv_task_list_item_read_status);
                chkbox_submit = (CheckBox) v
                        .findViewById(R.id.chkbox_submit);
            }

        }
    }

    /**
     * Builds the selection for the pending-rectification list off the main thread and hands the
     * cursor to the adapter in onPostExecute.
     */
    private class TaskListQueryTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {

            // Arguments must stay in the same order as the placeholders: status, inspector and
            // userAccount first, then field, project, frequency and category values, each appended
            // in the same step as its clause.
            List<String> whereArgs = new ArrayList<String>();
            whereArgs.add(String.valueOf(2));
            whereArgs.add(String.valueOf(mUserName));
            whereArgs.add(String.valueOf(mUserAccount));
            // Selects rows with status 2 and no close status of 1 or 2, assigned to the current
            // user. A row qualifies either with no maintenance task and no maintenance status, or
            // with a maintenance task whose status is '4'. The next line excludes taskFrom 3 and
            // 6.
            String where = "status = ?"
                    + " AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL) AND inspector = ?"
                    + " AND userAccount = ? " +
                    "AND (((taskMaintainTaskId = '' OR taskMaintainTaskId IS NULL ) AND ( taskMaintainTaskStatus = '' OR taskMaintainTaskStatus IS NULL )) " +
                    "OR ( taskMaintainTaskId != '' AND taskMaintainTaskId NOT NULL AND taskMaintainTaskStatus = '4' ))";
            where = where + " AND taskFrom != '3' AND taskFrom != '6'";

            // Each filter adds an IN clause with one placeholder per value. For example, two
            // selected fields add "qpi_task.domain IN (?,?)" and append both values to whereArgs.
            if (!allField.equals(fieldFilter)) {
                // where already holds the base clause at this point, so " AND " is always appended
                // before each filter clause.
                if (!AppUtils.isEmpty(where)) {
                    where = where + " AND ";
                }
                where = where + " qpi_task.domain IN (" + placeholders(fieldFilterValues.size()) + ")";
                whereArgs.addAll(fieldFilterValues);
            }

            if (!allProject.equals(itemFilter)) {
                if (!AppUtils.isEmpty(where)) {
                    where = where + " AND ";
                }
                where = where + " project IN (" + placeholders(itemFilterValues.size()) + ")";
                whereArgs.addAll(itemFilterValues);
            }

            if (!allTime.equals(rateFilter)) {
                if (!AppUtils.isEmpty(where)) {
                    where = where + " AND ";
                }

                where = where + " frequece IN (" + placeholders(rateFilterValues.size()) + ")";
                whereArgs.addAll(rateFilterValues);
            }

            if (!allCategory.equals(categoryFilter)) {
                if (!AppUtils.isEmpty(where)) {
                    where = where + " AND ";
                }

                where = where + " qpi_task.category IN (" + placeholders(categoryFilterValues.size()) + ")";
                whereArgs.addAll(categoryFilterValues);
            }

            // Rows come back sorted by taskDetailDeadLine as text in ascending order.
            ContentResolver cr = getContentResolver();
            System.out.println("selection == " + where);
            return cr.query(QPIPhoneProvider.TASK_URI, null, where,
                    whereArgs.toArray(new String[whereArgs.size()]),
                    "taskDetailDeadLine ASC");
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            showTaskCursor(result);
        }

        /**
         * Runs on the main thread. A null or closed cursor leaves the current list unchanged.
         */
        protected void showTaskCursor(Cursor result) {
            if (mDestroyed) {
                if (result != null && !result.isClosed()) {
                    result.close();
                }
                return;
            }
            if (result != null && !result.isClosed()) {
                mTaskCursor = result;
                // changeCursor closes the previous cursor, so only the newest one needs closing in
                // onDestroy.
                listViewAdapter.changeCursor(mTaskCursor);

            }
        }

    }

    /**
     * Fills one row's title, deadline and checker name from the detail table. It runs once per
     * browsing-mode bind and is discarded if the row has been rebound in the meantime.
     */
    private class TaskInfoLoader extends AsyncTask<Void, Void, Boolean> {
        private String taskId = null;
        private ImageView iv = null;
        private TextView tvTitleDesc = null;
        private TextView tvRightTime = null;
        private TextView tvCheckerName = null;
        private String titleDesc = null;
        private String taskDeadline = null;
        private String checkerName = null;
        private String deadline = null;

        public TaskInfoLoader(ImageView iv, TextView descView,
                              String serverId, TextView tvRightTime, String deadline,
                              TextView tvCheckerName) {
            super();
            taskId = serverId;
            this.iv = iv;
            tvTitleDesc = descView;
            this.tvRightTime = tvRightTime;
            this.deadline = deadline;
            this.tvCheckerName = tvCheckerName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The Boolean result is not read by applyTaskInfo, which works only from the fields
            // set here.
            return queryTaskInfo(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            applyTaskInfo(result);
        }

        /**
         * Two queries on the detail table for the same server task id. The first takes the record
         * and deadline from the row flagged taskDetailIsFirst '1', reading only its first row. The
         * second takes the checker name from the row with the latest submitTime. A missing row
         * leaves the matching field null.
         */
        protected Boolean queryTaskInfo(Void... params) {

            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(QPIPhoneProvider.TASK_DETAIL_URI, new String[]{
                    "record",
                    "taskDeadline"},
                    "serverTaskId=? AND taskDetailIsFirst= '1'",
                    new String[]{taskId}, null);

            if (cursor != null) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    titleDesc = cursor
                            .getString(cursor
                                    .getColumnIndex("record"));
                    taskDeadline = cursor.getString(cursor.getColumnIndex("taskDeadline"));
                }
                cursor.close();
            }

            String checkerNameWhere = "serverTaskId = ?";

            // Sorting by submitTime DESC makes the first row the most recent submission.
            Cursor checkerNameCur = cr.query(QPIPhoneProvider.TASK_DETAIL_URI,
                    new String[]{"checkerName"},
                    checkerNameWhere, new String[]{taskId}, "submitTime DESC");

            if (checkerNameCur != null && checkerNameCur.getCount() > 0) {

                checkerNameCur.moveToFirst();
                checkerName = checkerNameCur.getString(checkerNameCur.getColumnIndex("checkerName"));
            }
            if (checkerNameCur != null) {
                checkerNameCur.close();
            }

            return false;
        }

        /**
         * Runs on the main thread after the queries. Each field falls back to a fixed text when
         * empty: the rectification hint for the title and mNothing for the checker.
         */
        protected void applyTaskInfo(Boolean result) {
            super.onPostExecute(result);
            // The row view may have been rebound to another task since this load started.
            if (tvTitleDesc.getTag() != taskId) {
                return;
            }
            if (!AppUtils.isEmpty(titleDesc)) {
                tvTitleDesc.setText(titleDesc);
            } else {
                tvTitleDesc.setText(R.string.task_record_hint_rectification);
            }
            // The right-hand text is replaced only when the list row had no deadline, which
            // bindView signalled by passing mNothing.
            if (mNothing.equals(deadline)) {
                taskDeadline = formatDeadline(taskDeadline, iv);
                tvRightTime.setText(taskDeadline);
            }
            // The checker name is shown in the row's left text view.
            if (!AppUtils.isEmpty(checkerName)) {
                tvCheckerName.setText(checkerName);
            } else {
                tvCheckerName.setText(mNothing);
            }
        }

    }

    /**
     * Loads one task's full details for a row button, then opens the screen that matches the
     * clicked button. It writes the activity fields taskId, projectId, qpiTaskFrom, type, oriUser,
     * relationship and info, which the launched intents read, so only one load's values are
     * current at a time.
     */
    private class TaskDetailLoader extends AsyncTask<Void, Void, Boolean> {
        private long mId = -1;
        private String closeStatus = null;
        private InspectionTask taskDetail = null;
        private View mview = null;

        public TaskDetailLoader(long _ID, View v) {
            super();
            this.mId = _ID;
            mview = v;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadTaskDetail(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleDetailResult(result);
        }

        /**
         * Shows the wait dialog before the background work starts. Each button branch in
         * handleDetailResult dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = AppUtils.showProgressDialogById(
                    QPIPendingCorrectiveTaskActivity.this,
                    R.string.please_wait_for_a_sec,
                    R.string.please_wait_for_a_sec, true, false, mProgressDialog);
        }

        /**
         * Looks the task up by _id, or by the activity's taskId when mId is -1. It then resolves
         * the project id, the QPI definition and the follow-up account. It returns false only when
         * the task query gives no usable cursor.
         */
        protected Boolean loadTaskDetail(Void... params) {
            boolean result = true;
            taskDetail = new InspectionTask();
            // The id is concatenated into the selection because it is a long. The fallback binds
            // taskId as an argument instead.
            String where = mId != -1 ? " _id = "
                    + String.valueOf(mId) : "serverTaskId=?";
            String[] whereArgs = mId != -1 ? null : new String[]{String.valueOf(taskId)};
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(QPIPhoneProvider.TASK_URI, null, where,
                    whereArgs, null);
            if (cursor != null && !cursor.isClosed()) {
                cursor.moveToFirst();
                // The loop body ends in break, so only the first row is read. The same cursor
                // position is used for the further columns read after the loop.
                while (!cursor.isAfterLast()) {
                    mId = Long.parseLong(cursor.getString(cursor
                            .getColumnIndex("_id")));
                    taskDetail.setQpiProjectName(cursor.getString(cursor
                            .getColumnIndex("project")));
                    String projectName = taskDetail.getQpiProjectName();
                    if (!AppUtils.isEmpty(projectName)) {
                        // Project names are matched exactly, and only the first matching project's
                        // id is kept.
                        Cursor projectCursor = cr.query(QPIPhoneProvider.PROJECT_TABLE_URI, null, "projectName=?", new String[]{projectName}, null);
                        if (projectCursor != null) {
                            projectCursor.moveToFirst();
                            while (!projectCursor.isAfterLast()) {
                                projectId = projectCursor.getString(projectCursor.getColumnIndex("projectId"));
                                break;
                            }
                            projectCursor.close();
                        }
                    }
                    taskDetail
                            .setQpiId(mId);
                    taskDetail.setQpiValue(cursor.getString(cursor
                            .getColumnIndex("score")));
                    qpiTaskFrom = cursor.getString(cursor
                            .getColumnIndex("taskFrom"));
                    if(AppUtils.isEmpty(qpiTaskFrom)){
                        qpiTaskFrom = "0";
                    }
                    taskDetail.setEvalScore(cursor.getString(cursor
                            .getColumnIndex("taskCompanyScore")));
                    // The server task id read here replaces the activity's taskId, which the
                    // company-task branch in handleDetailResult forwards.
                    taskId = cursor.getString(cursor.getColumnIndex("serverTaskId"));
                    break;
                }

                String serverTaskId = cursor.getString(cursor
                        .getColumnIndex("serverTaskId"));
                taskDetail.setQpiServerId(serverTaskId);
                String isSync = cursor.getString(cursor
                        .getColumnIndex("sync"));
                taskDetail.setSync(isSync);
                String taskEndTime = cursor.getString(cursor
                        .getColumnIndex("endTime"));
                taskDetail.setTaskEndTime(taskEndTime);
                // The status text is mapped as 1 undone, 2 in progress, 3 finished and 4 expired.
                // Any other value leaves the text null, while the numeric status is still stored
                // as the task type.
                int status = Integer.valueOf(cursor.getString(cursor
                        .getColumnIndex("status")));
                closeStatus = cursor.getString(cursor.getColumnIndex("taskCloseStatus"));
                if (AppUtils.isEmpty(closeStatus)) {
                    closeStatus = "0";
                }
                if (status != -1) {
                    int _id = -1;
                    if (status == 1) {
                        _id = R.string.undone;
                    } else if (status == 3) {
                        _id = R.string.finished;
                    } else if (status == 2) {
                        _id = R.string.in_progress;
                    } else if (status == 4) {
                        _id = R.string.expired;
                    }
                    String str = _id != -1 ? AppUtils.getResString(
                            QPIPendingCorrectiveTaskActivity.this, _id) : null;
                    taskDetail.setQpiStatus(str);
                }
                taskDetail.setQpiTaskType(status);
                String maintainTaskId = cursor.getString(cursor.getColumnIndex("taskMaintainTaskId"));
                taskDetail.setMaintainTaskId(maintainTaskId);
                String maintainTaskStatus = cursor.getString(cursor.getColumnIndex("taskMaintainTaskStatus"));
                taskDetail.setMaintainTaskStatus(maintainTaskStatus);
                // The qpiId is read before the task cursor is closed, because the QPI list lookup
                // below needs it.
                String qpiId = cursor.getString(cursor.getColumnIndex("qpiId"));
                String qpiwhere = " qpiId = ? ";
                cursor.close();

                // Reads the QPI definition by qpiId, one row at most, since the loop breaks after
                // the first pass.
                Cursor qpiCursor = QPIPendingCorrectiveTaskActivity.this
                        .getContentResolver()
                        .query(QPIPhoneProvider.QPI_LIST_URI,
                                new String[]{
                                        "qpiCode",
                                        "_id",
                                        "companyScoreStandard",
                                        "companyScore",
                                        "contentDesc",
                                        "checkMethod",
                                        "score",
                                        "categorySubdivesion"},
                                qpiwhere, new String[]{String.valueOf(qpiId)}, null);
                if (qpiCursor != null && !qpiCursor.isClosed()
                        && qpiCursor.getCount() > 0) {
                    qpiCursor.moveToFirst();
                    // Column 0 is qpiCode because of the projection order above, so reordering
                    // that array changes this value.
                    String qpiCode = qpiCursor.getString(0);
                    while (!qpiCursor.isAfterLast()) {
                        taskDetail.setQpiCode(qpiCode);
                        String companyScoreStandard = qpiCursor.getString(qpiCursor.getColumnIndex("companyScoreStandard"));
                        taskDetail.setEvalStandard(companyScoreStandard);
                        taskDetail.setQpiContent(qpiCursor.getString(qpiCursor.getColumnIndex("contentDesc")));
                        taskDetail.setQpiMethod(qpiCursor.getString(qpiCursor.getColumnIndex("checkMethod")));
                        info.setQpiId(qpiId);
                        info.setEvalStandard(companyScoreStandard);
                        info.setEvalScore(qpiCursor.getString(qpiCursor.getColumnIndex("companyScore")));
                        info.setScore(qpiCursor.getString(qpiCursor.getColumnIndex("score")));
                        info.setEvalScore(qpiCursor.getString(qpiCursor.getColumnIndex("companyScore")));
                        info.setContentDesc(taskDetail.getQpiContent());
                        info.setCheckMethod(taskDetail.getQpiMethod());
                        info.setCategorySubdivesion(qpiCursor.getString(qpiCursor
                                .getColumnIndex("categorySubdivesion")));
                        break;
                    }
                }

                qpiCursor.close();
                // Must run after the task row is read, because it uses the _id that the loop wrote
                // into mId.
                loadFollowUpInfo(mId);
            } else {
                result = false;
            }
            return result;
        }

        /**
         * Does nothing when loading failed. Otherwise the id of the clicked button picks the
         * branch. Completion and assignment each have a company-task variant, for qpiTaskFrom "2",
         * and a QPI variant.
         */
        protected void handleDetailResult(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                if (mview.getId() == R.id.btn_task_list_item_qualified) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    // Company tasks go to CompanyTaskRecordActivity with the task's server id, the
                    // QPI info and the evaluation score. Other tasks go to
                    // QPIRequestSatisfiedActivity with the row id and server id.
                    if("2".equals(qpiTaskFrom)){
                        InspectionDetail inspectionDetail = new InspectionDetail();
                        inspectionDetail.setTaskId(taskId);
                        inspectionDetail.setPreType(type);
                        inspectionDetail.setScore(taskDetail
                                .getQpiValue());
                        inspectionDetail.setOriUser(oriUser);
                        inspectionDetail.setQpiContent(taskDetail.getQpiContent());
                        inspectionDetail.setQpiCheckMethod(taskDetail
                                .getQpiMethod());
                        inspectionDetail.setQpiTaskType(taskDetail.getQpiTaskType());
                        inspectionDetail.setSync(taskDetail.getSync());
                        inspectionDetail.setQpiCode(taskDetail.getQpiCode());
                        inspectionDetail.setQpiDesc(info.getCategorySubdivesion());
                        Intent qpiSatisfiedIntent = new Intent(
                                QPIPendingCorrectiveTaskActivity.this,
                                CompanyTaskRecordActivity.class);
                        qpiSatisfiedIntent.putExtra(
                                "QPI TASK RECORD EXTRA NAME",
                                inspectionDetail);
                        if (!AppUtils.isEmpty(relationship)) {
                            qpiSatisfiedIntent.putExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME", relationship);
                        }
                        // Record type 1 marks completion here. The assignment branch sends 2 for
                        // the same extra.
                        qpiSatisfiedIntent.putExtra("COMPANY TASK RECORD TYPE EXTRA NAME", 1);
                        qpiSatisfiedIntent.putExtra("COMPANY TASK QPI INFO EXTRA NAME", info);
                        qpiSatisfiedIntent.putExtra("EVAL SCORE EXTRA NAME", taskDetail.getEvalScore());
                        if (!AppUtils.isEmpty(projectId)) {
                            qpiSatisfiedIntent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
                        }
                        startActivityForResult(qpiSatisfiedIntent, REQUEST_COMPANY_RECORD_ACTIVITY);
                    } else {
                        InspectionDetail inspectionDetail = new InspectionDetail();
                        inspectionDetail.setId(taskDetail.getQpiId());
                        inspectionDetail.setType(1);
                        inspectionDetail.setServerID(taskDetail.getQpiServerId());
                        inspectionDetail.setScore(taskDetail
                                .getQpiValue());
                        inspectionDetail.setPreType(type);
                        inspectionDetail.setOriUser(oriUser);
                        inspectionDetail.setQpiContent(taskDetail.getQpiContent());
                        inspectionDetail.setQpiCheckMethod(taskDetail
                                .getQpiMethod());
                        inspectionDetail.setSync(taskDetail.getSync());
                        inspectionDetail.setQpiTaskType(taskDetail.getQpiTaskType());
                        inspectionDetail.setQpiCode(taskDetail.getQpiCode());
                        inspectionDetail.setProjectName(taskDetail.getQpiProjectName());
                        inspectionDetail.setMaintainTaskId(taskDetail.getMaintainTaskId());
                        inspectionDetail.setQpiDesc(info.getCategorySubdivesion());
                        Intent qpiSatisfiedIntent = new Intent(
                                QPIPendingCorrectiveTaskActivity.this,
                                QPIRequestSatisfiedActivity.class);
                        qpiSatisfiedIntent.putExtra(
                                "QPI TASK RECORD EXTRA NAME",
                                inspectionDetail);
                        // A task that already has a maintenance task is flagged as a maintenance
                        // problem with action "1".
                        if (!AppUtils.isEmpty(taskDetail.getMaintainTaskId())) {
                            qpiSatisfiedIntent.putExtra("IS_MAINTAIN_PROBLEM", true);
                            qpiSatisfiedIntent.putExtra("actionId", "1");
                        }
                        if (!AppUtils.isEmpty(relationship)) {
                            qpiSatisfiedIntent.putExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME", relationship);
                        }
                        if (!AppUtils.isEmpty(projectId)) {
                            qpiSatisfiedIntent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
                        }
                        // Asks the satisfied screen to finish the task. The assignment branch
                        // sends QPI_TASK_SHOULD_ASSIGN instead.
                        qpiSatisfiedIntent.putExtra("QPI_TASK_SHOULD_FINISH", true);
                        startActivityForResult(qpiSatisfiedIntent, REQUEST_QPI_SATISFIED_ACTIVITY);
                    }

                    if (getParent() != null) {
                        getParent().overridePendingTransition(
                                R.anim.in_from_right, R.anim.out_to_left);
                    }
                } else if (mview.getId() == R.id.btn_task_list_item_rectification) {
                    // Assignment mirrors the completion branch with record type 2. The QPI variant
                    // opens QPICorrectiveActivity.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    if("2".equals(qpiTaskFrom)){
                        InspectionDetail inspectionDetail = new InspectionDetail();
                        inspectionDetail.setTaskId(taskId);
                        inspectionDetail.setPreType(type);
                        inspectionDetail.setScore(taskDetail
                                .getQpiValue());
                        inspectionDetail.setOriUser(oriUser);
                        inspectionDetail.setQpiContent(taskDetail.getQpiContent());
                        inspectionDetail.setQpiCheckMethod(taskDetail
                                .getQpiMethod());
                        inspectionDetail.setQpiTaskType(taskDetail.getQpiTaskType());
                        inspectionDetail.setSync(taskDetail.getSync());
                        inspectionDetail.setQpiCode(taskDetail.getQpiCode());
                        inspectionDetail.setQpiDesc(info.getCategorySubdivesion());
                        Intent qpiRusifiedIntent = new Intent(
                                QPIPendingCorrectiveTaskActivity.this,
                                CompanyTaskRecordActivity.class);
                        qpiRusifiedIntent.putExtra(
                                "QPI TASK RECORD EXTRA NAME",
                                inspectionDetail);
                        if (!AppUtils.isEmpty(relationship)) {
                            qpiRusifiedIntent.putExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME", relationship);
                        }
                        qpiRusifiedIntent.putExtra("COMPANY TASK RECORD TYPE EXTRA NAME", 2);
                        qpiRusifiedIntent.putExtra("COMPANY TASK QPI INFO EXTRA NAME", info);
                        qpiRusifiedIntent.putExtra("EVAL SCORE EXTRA NAME", taskDetail.getEvalScore());
                        if (!AppUtils.isEmpty(projectId)) {
                            qpiRusifiedIntent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
                        }
                        startActivityForResult(qpiRusifiedIntent, REQUEST_COMPANY_RECORD_ACTIVITY);

                    } else {
                        InspectionDetail inspectionDetail = new InspectionDetail();
                        inspectionDetail.setId(taskDetail.getQpiId());
                        inspectionDetail.setType(2);
                        inspectionDetail.setServerID(taskDetail.getQpiServerId());
                        inspectionDetail.setScore(taskDetail
                                .getQpiValue());
                        inspectionDetail.setQpiContent(taskDetail.getQpiContent());
                        inspectionDetail.setQpiCheckMethod(taskDetail
                                .getQpiMethod());
                        inspectionDetail.setQpiTaskType(taskDetail.getQpiTaskType());
                        inspectionDetail.setSync(taskDetail.getSync());
                        inspectionDetail.setQpiCode(taskDetail.getQpiCode());
                        inspectionDetail.setProjectName(taskDetail.getQpiProjectName());
                        inspectionDetail.setMaintainTaskId(taskDetail.getMaintainTaskId());
                        inspectionDetail.setQpiDesc(info.getCategorySubdivesion());

                        Intent qpiRusifiedIntent = new Intent(
                                QPIPendingCorrectiveTaskActivity.this,
                                QPICorrectiveActivity.class);
                        // The redistribute label was set by bindView only for tasks with a
                        // maintenance task id, so the button's text marks those tasks as a
                        // maintenance problem with action "2".
                        Button button = (Button) mview;
                        String text = AppUtils.getResString(mContext, R.string.redistribute);
                        if (text.equals(button.getText().toString())) {
                            qpiRusifiedIntent.putExtra("IS_MAINTAIN_PROBLEM", true);
                            qpiRusifiedIntent.putExtra("actionId", "2");
                        }
                        qpiRusifiedIntent.putExtra(
                                "QPI TASK RECORD EXTRA NAME",
                                inspectionDetail);
                        if (!AppUtils.isEmpty(projectId)) {
                            qpiRusifiedIntent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
                        }
                        // The QPI variant asks QPICorrectiveActivity to assign the task.
                        qpiRusifiedIntent.putExtra("QPI_TASK_SHOULD_ASSIGN", true);
                        startActivityForResult(qpiRusifiedIntent, REQUEST_QPI_CORRECTIVE_ACTIVITY);
                    }
                    if (getParent() != null) {
                        getParent().overridePendingTransition(
                                R.anim.in_from_right, R.anim.out_to_left);
                    }
                } else if (mview.getId() == R.id.btn_task_list_item_to_order) {
                    // New order: the loaded task is kept in mTaskDetail so that onActivityResult
                    // can convert it once a repair order id comes back.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    mTaskDetail = taskDetail;
                    Intent toOrderIntent = new Intent(mContext, NewOrderActivity.class);
                    toOrderIntent.putExtra("orderFromType", "0");
                    toOrderIntent.putExtra("mProjectId", projectId);
                    // This reuses the corrective request code, so the order screen's reply is
                    // handled in the same branch as QPICorrectiveActivity's.
                    startActivityForResult(toOrderIntent, REQUEST_QPI_CORRECTIVE_ACTIVITY);
                    if (getParent() != null) {
                        getParent().overridePendingTransition(
                                R.anim.in_from_right, R.anim.out_to_left);
                    }
                }
            }
        }

        /**
         * Sets type and oriUser from the task row. It then picks the account whose colleague
         * relationship is looked up: the current user when they are the original account,
         * otherwise an entry from the follow-up list or oriUser.
         */
        private void loadFollowUpInfo(long id) {
            // With id -1 the selection is empty, so the query is unrestricted and only the first
            // row is read.
            String where = id != -1 ? "_id = "
                    + String.valueOf(id) : "";
            String taskAccountAccount = null;
            Cursor c = getContentResolver().query(QPIPhoneProvider.TASK_URI,
                    null, where, null, null);
            if (c != null) {
                if (!c.isAfterLast()) {
                    c.moveToFirst();
                    String taskServerId = c.getString(c.getColumnIndex("serverTaskId"));
                    if (c.getCount() > 0) {
                        // The status column is parsed as an int. A non-numeric value throws
                        // NumberFormatException on the loader's background thread.
                        type = Integer.parseInt(c.getString(c.getColumnIndex("status")));
                        oriUser = c.getString(c.getColumnIndex("originaluserAccount"));
                        String personAccount = QPIApplication.getPreference("userAccount", "");
                        // By default the chosen account is the current user. It is changed below
                        // only when the user is not the original account.
                        taskAccountAccount = personAccount;
                        // The follow-up list is a comma-separated account list. An empty or
                        // missing list leaves no chosen account, which falls back to oriUser
                        // below.
                        if (!personAccount.equals(oriUser)) {
                            String followUpList = c.getString(c.getColumnIndex("taskFollowUpAccountList"));
                            if (!AppUtils.isEmpty(followUpList)) {
                                String[] array = followUpList.split(",");
                                int pos = array.length - 1;
                                // A worked example of picking the follow-up account, with the list
                                // "a,b,c". A user not in the list gets the last entry, "c". User
                                // "c" matches at index 2 and steps back to "b". User "b" matches
                                // at index 1 and steps back to "a". User "a" has no entry before
                                // it, so the result is null and the code below falls back to
                                // oriUser. The presence test is an exact match on one entry.
                                if (!Arrays.asList(array).contains(personAccount)) {
                                    taskAccountAccount = array[pos];
                                } else {
                                    for (; pos > 0; pos--) {
                                        if (personAccount.equals(array[pos])) {
                                            pos--;
                                            break;
                                        }
                                    }
                                    if (!personAccount.equals(array[pos])) {
                                        taskAccountAccount = array[pos];
                                    } else {
                                        taskAccountAccount = null;
                                    }
                                }
                            } else {
                                taskAccountAccount = null;
                            }
                            if (AppUtils.isEmpty(taskAccountAccount)) {
                                taskAccountAccount = oriUser;
                            }
                        }
                        // relationship is an activity field. It is cleared first and written only
                        // when a colleague row matches.
                        relationship = null;
                        // The lookup matches the chosen account together with the current user's
                        // id. The first matching row's relationship is kept, and with no match
                        // relationship stays null.
                        if (!AppUtils.isEmpty(taskAccountAccount)) {
                            String preAccount = QPIApplication.getPreference("userId", "");
                            Cursor colleagueCursor = getContentResolver().query(QPIPhoneProvider.COLLEAGUE_URI, null, "userAccount=?" + " and " + "userId=?", new String[]{taskAccountAccount, String.valueOf(preAccount)}, null);
                            colleagueCursor.moveToFirst();
                            while (!colleagueCursor.isAfterLast()) {
                                relationship = colleagueCursor.getString(colleagueCursor.getColumnIndex("relationship"));
                                break;
                            }
                            colleagueCursor.close();
                        }

                    }
                }

            }
            c.close();
        }
    }

    /**
     * Only RESULT_OK replies are handled; a cancelled screen changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            // A completed batch distribution leaves selection mode and clears the checked ids.
            if (requestCode == REQUEST_QPI_PERSON_ACTIVITY) {
                onBackPressed();
            } else if (requestCode == REQUEST_QPI_SATISFIED_ACTIVITY
                    || requestCode == REQUEST_COMPANY_RECORD_ACTIVITY) {
                // The refresh broadcast reaches this activity's receiver once it is resumed and
                // registered, and that re-queries the list.
                AppUtils.sendRefreshTaskBroadcast(this);
            } else if (requestCode == REQUEST_QPI_CORRECTIVE_ACTIVITY) {
                // The repair order id is read from the reply's extras. A reply from
                // QPICorrectiveActivity without it skips the conversion.
                String repairOrderId = intent.getExtras().getString("repairOrderId");
                // mTaskDetail is written only by the new-order branch of handleDetailResult. Until
                // that branch has run it is null and nothing is converted.
                if (!AppUtils.isEmpty(repairOrderId) && mTaskDetail != null) {
                    QPITaskBean taskBean = new QPITaskBean();
                    taskBean.set_id((int) mTaskDetail.getQpiId());
                    taskBean.setServerTaskId(mTaskDetail.getQpiServerId());
                    taskBean.setOriginaluserAccount(mTaskDetail.getOriginaluserAccount());
                    taskBean.setTaskFrom(mTaskDetail.getTaskFrom());
                    taskBean.setTaskFollowUpAccountList(mTaskDetail.getFollowUpAccountList());
                    ProjectInfo info = new ProjectInfo();
                    info.setProjectId(taskBean.getProjectId());
                    info.setProjectName(taskBean.getProject());
                    // The conversion runs with the serial execute(), and a refresh broadcast is
                    // sent when the listener reports the task has been operated on.
                    new TaskConvertTask(mContext, taskBean, info, repairOrderId, new TaskConvertTask.OperateTaskListener() {
                        @Override
                        public void onTaskOperated() {
                            AppUtils.sendRefreshTaskBroadcast(mContext);
                        }
                    }).execute();
                }
            } else if (280 == requestCode) {
                // Replies for request code 280 are passed to the title bar's photo handler.
                titleBar.handlePhotoResult(intent);
            } else if (REQUEST_TASK_DETAIL == requestCode) {
                // Returning from the detail screen re-queries so that a changed task leaves or
                // updates the list.
                refreshTaskList();
            }
        }
    }

    /**
     * Rebuilds all four filters from the committed map, which is keyed by the same "all" labels.
     * Each filter is reset to unrestricted first, so a category absent from the map, or present
     * with an empty list, is cleared.
     */
    @Override
    public void onCommit(Map<String, List<String>> filters) {
        System.out.println("filters = " + filters);
        // Resetting the strings alone is enough to drop a filter, because the query reads a value
        // list only when its string differs from the "all" label.
        fieldFilter = getResources().getString(
                R.string.all_field);
        categoryFilter = getResources().getString(
                R.string.all_category);
        rateFilter = getResources().getString(R.string.all_time);
        itemFilter = getResources().getString(
                R.string.all_project);
        List<String> list = null;

        // For example, a map of {all_field: [A, B]} sets fieldFilter to the joined text and
        // fieldFilterValues to [A, B]. The query then adds "qpi_task.domain IN (?,?)" bound to A
        // and B.
        list = filters.get(getResources().getString(
                R.string.all_field));
        if (list != null && list.size() > 0) {
            // The joined string only marks the filter as active. The copied list supplies the
            // bound values.
            fieldFilter = AppUtils.joinQuoted(list);
            fieldFilterValues = new ArrayList<String>(list);
        }

        list = filters.get(getResources().getString(
                R.string.all_category));
        if (list != null && list.size() > 0) {
            categoryFilter = AppUtils.joinQuoted(list);
            categoryFilterValues = new ArrayList<String>(list);
        }

        list = filters.get(getResources().getString(R.string.all_time));
        if (list != null && list.size() > 0) {
            rateFilter = AppUtils.joinQuoted(list);
            rateFilterValues = new ArrayList<String>(list);
        }

        list = filters.get(getResources().getString(
                R.string.all_project));
        if (list != null && list.size() > 0) {
            itemFilter = AppUtils.joinQuoted(list);
            itemFilterValues = new ArrayList<String>(list);
        }

        // The query runs with the new filters and keeps the current list mode.
        refreshTaskList();
    }

    /**
     * Builds the IN placeholder list: a count of 3 gives "?,?,?", 1 gives "?" and 0 gives an empty
     * string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /**
     * Shortens a deadline for display and shows or hides the overdue icon. An empty deadline
     * returns mNothing and leaves the icon unchanged.
     */
    private String formatDeadline(String deadline, ImageView ivOver) {

        if (AppUtils.isEmpty(deadline)) {
            deadline = mNothing;
        } else {
            // The current time is cut to its first 10 characters, so it must be at least that
            // long.
            String currentTime = AppUtils.getCurrentTime().substring(0, 10);
            // A plain string comparison: a deadline equal to or later than the 10-character
            // current time hides the icon while keeping its space, and an earlier one shows it. It
            // matches date order only while both strings use the same fixed-width, zero-padded
            // layout.
            if ((deadline).compareTo(currentTime) >= 0) {
                ivOver.setVisibility(View.INVISIBLE);
            } else {
                ivOver.setVisibility(View.VISIBLE);
            }
            // When both strings share their first five characters, characters 5 to 9 of the
            // deadline are shown, otherwise characters 2 to 6. The deadline therefore needs at
            // least 10 or 7 characters respectively, or substring throws
            // StringIndexOutOfBoundsException.
            if (currentTime.substring(0, 5).equals(deadline.substring(0, 5))) {
                deadline = deadline.substring(5, 10);
                currentTime = currentTime.substring(5, 10);
            } else {
                deadline = deadline.substring(2, 7);
                currentTime = currentTime.substring(2, 7);
            }
        }

        return deadline;
    }
}
