/*
 * Shows a sidebar of task sections and runs the chosen section's activity embedded inside this
 * screen's body. It also drives a full data sync and the logout flow. Sidebar clicks and the
 * draft-refresh broadcast go through selectSideBarItem, which starts the matching activity with
 * startTabActivity and swaps its window into the sliding menu's body. TaskCountTask queries the
 * content provider off the main thread and writes the counts into the sidebar labels; it runs on
 * creation, after a successful sync and on a broadcast request. A sync runs FullSyncTask on a new
 * thread, and onMessage turns its codes into updates of one shared progress dialog, some of which
 * end in startLogoutTask.
 */
package com.talvifen.companytask.ui;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.util.Size;
import com.talvifen.util.MessageRunnable;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIAllTaskActivity;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPIClosedTaskActivity;
import com.talvifen.ui.QPIDoneTaskActivity;
import com.talvifen.ui.QPIDraftActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.ui.QPIPendingCorrectiveTaskActivity;
import com.talvifen.ui.QPIProblemTrackActivity;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.ProgressRateDialog;
import com.talvifen.verification.data.sync.FullSyncTask;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.TaskCallback;
import com.selnedor.openfire.xmpp.XmppManager;
import com.melvirex.xiaomi.PushController;

/**
 * An ActivityGroup, so section activities can run embedded through getLocalActivityManager. It
 * takes sync messages as a MessageRunnable.MessageListener2 and logout progress as a TaskCallback.
 */
public class CompanyTaskMainActivity extends ActivityGroup implements MessageRunnable.MessageListener2, TaskCallback {

    private SlidingMenuView slidingMenuView = null;
    /**
     * These values only tell, through mCurrentIndex, which embedded section is showing. They are
     * not the slots of the taskCounts array: the done-task count sits in slot 3 while
     * DONE_TASK_INDEX is 2.
     */
    private final int COMPANY_TASK_INDEX = -1;
    private final int PENDING_TASK_INDEX = 0;// 待办任务
    private final int DRAFT_INDEX = 1;// 草稿
    private final int ALL_TASK_INDEX = 3;// 所有超时任务
    private final int DONE_TASK_INDEX = 2;// 已办任务
    private final int PROBLEM_TRACE_INDEX = 4;// 巡检问题跟踪
    private final int CLOSED_TASK_INDEX = 6;// 巡检关闭任务
    private final int PENDING_CORRECTIVE_TASK_INDEX = 11;// 待整改审核

    private ViewGroup tabcontent = null;
    private String curActivityName;
    private LinearLayout leftSlidingTab = null, rightSlidingTab = null;
    private TextView tvPendingCorrectiveTask = null;
    private LinearLayout pendingCorrectiveTaskLayout = null;
    private TextView tvDraft = null;
    private LinearLayout draftLayout = null;
    private TextView tvDoneTask = null;
    private LinearLayout doneTaskLayout = null;
    private TextView tvProblemTrace = null;
    private LinearLayout problemTraceLayout = null;
    private TextView tvAllTask = null;
    private LinearLayout allTaskLayout = null;
    private TextView tvSyn = null;
    private LinearLayout synLayout = null;

    private TextView tvCompanyTask = null;
    private LinearLayout companyTaskLayout = null;
    private TextView tvClosedTask = null;
    private LinearLayout closedTaskLayout = null;

    private Resources resources = null;
    /**
     * Starts at -1, the same value as COMPANY_TASK_INDEX. Selecting the company-task item first
     * therefore starts no activity, so onCreate calls startTabActivity itself before selecting
     * that item.
     */
    private int mCurrentIndex = -1;
    /**
     * One dialog serves every sync, upload and upgrade stage; onMessage retitles and updates it
     * instead of creating new dialogs.
     */
    private ProgressRateDialog mProgressDialog = null;
    private AlertDialog mAttachmentDialog;
    private TextView mAttachmentMessage;
    private TextView mAttachmentProcess;
    private TextView mAttachmentPercentage;
    private ProgressBar mAttachmentProcessBar;

    /**
     * Stays null until onMessage receives code 31; the exit button added for attachment upload
     * sends to it only once it is set.
     */
    private Handler mChildHandler = null;
    /**
     * Request code checked in onActivityResult; an activity started with it can end this screen by
     * returning 405 or 2324.
     */
    private final int REQUEST_EXIT_ACTIVITY = 2326;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_task_main);
        // Views must be looked up before onConfigurationChanged resizes the sidebar items and
        // before any item is selected.
        initViews();
        // Called once by hand so the sidebar sizing also applies to the first layout, not only
        // after a later configuration change.
        onConfigurationChanged(getResources().getConfiguration());
        Intent intent = getIntent();
        if (intent != null) {
            // A value of 1 opens the draft section directly. Any other value opens the
            // company-task section, including the -1 default when the extra is absent.
            int intentID = intent.getIntExtra("activity_index", -1);
            if (intentID == 1) {
                // DRAFT_INDEX differs from the initial mCurrentIndex of -1, so this call alone
                // starts the draft activity.
                selectSideBarItem(draftLayout);
            } else {
                // Started explicitly because mCurrentIndex already equals COMPANY_TASK_INDEX;
                // selectSideBarItem alone would only mark the item selected and load nothing.
                startTabActivity(CompanyTaskActivity.class);
                selectSideBarItem(companyTaskLayout);
            }
        } else {
            startTabActivity(CompanyTaskActivity.class);
            selectSideBarItem(companyTaskLayout);
        }
        // Assigned before the count task below starts, because that task's result handler reads
        // resources to build the labels.
        resources = getResources();
        mProgressDialog = new ProgressRateDialog(this);
        // Buttons stay hidden until an attachment upload (code 57) shows the exit button.
        mProgressDialog.setButtonsVisible(false);
        // Pairs with the unregisterReceiver call in onDestroy.
        registerReceivers();
        // First fill of the sidebar counts; later fills come from refreshData and the
        // REFRESH_TASK_NUMBER_ACTION broadcast.
        new TaskCountTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate so it gets no broadcasts once the activity
        // is gone.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs for every way this activity closes, including the logout paths in onMessage and the
        // finish broadcast, so all of them use the same slide-out animation.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_EXIT_ACTIVITY:
                // 405 asks for a logout, so the logout task runs before this screen closes. 2324
                // only closes the screen, and any other result leaves it open.
                if (resultCode == 405) {
                    startLogoutTask();
                    finish();
                } else if (resultCode == 2324) {
                    finish();
                }
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int sideBarHeight = 0;// 横竖屏下侧边栏图标的高度
        int isWeightEquals = 0;// 判断侧边栏按钮的高度是否用权重来设置
        Size size = AppUtils.getScreenSize(this);
        // 横屏直接用权重来划分布局
        if (size.height < size.width) {
            // With height 0 and weight 1 on every item, the sidebar items share the available
            // height equally.
            isWeightEquals = 1;
        } else {
            // The decoded icon's pixel height decides whether items can get a fixed height; 80 is
            // used when the resource cannot be decoded.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sidebar_click);
            int iconHeight;
            if (bitmap != null) {
                iconHeight = bitmap.getHeight();
            } else {
                iconHeight = 80;
            }
            // Compares eight stacked icons with the screen height. With an 80 px icon, 8 * 80 =
            // 640: a 1280 px tall screen gives each item a fixed 80 px, while a 480 px tall screen
            // falls back to equal weights.
            if (iconHeight * 8 > size.height) {
                isWeightEquals = 1;
            } else {
                sideBarHeight = iconHeight;
            }
        }
        // The same height and weight pair goes to all eight sidebar items so they stay uniform in
        // either mode.
        setLayoutSize(companyTaskLayout, sideBarHeight, isWeightEquals);
        setLayoutSize(pendingCorrectiveTaskLayout, sideBarHeight, isWeightEquals);
        setLayoutSize(draftLayout, sideBarHeight, isWeightEquals);
        setLayoutSize(doneTaskLayout, sideBarHeight, isWeightEquals);
        setLayoutSize(allTaskLayout, sideBarHeight, isWeightEquals);
        setLayoutSize(problemTraceLayout, sideBarHeight, isWeightEquals);
        setLayoutSize(synLayout, sideBarHeight, isWeightEquals);
        setLayoutSize(closedTaskLayout, sideBarHeight, isWeightEquals);
    }

    private void setLayoutSize(LinearLayout layout, int height, int weight) {
        // The cast requires each item's parent to be a LinearLayout. The params are written back
        // with setLayoutParams so the new height and weight take effect on the next layout.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) layout.getLayoutParams();
        param.height = height;
        param.weight = weight;
        layout.setLayoutParams(param);
    }

    private void initViews() {
        slidingMenuView = (SlidingMenuView) findViewById(R.id.sliding_menu_view);
        // Embedded activities' windows are placed in this body view, found inside the sliding
        // menu.
        tabcontent = (ViewGroup) slidingMenuView.findViewById(R.id.sliding_body);
        leftSlidingTab = (LinearLayout) findViewById(R.id.left_sliding_tab);
        // Only the right tab is used here; the left one is hidden from the start.
        leftSlidingTab.setVisibility(View.GONE);
        rightSlidingTab = (LinearLayout) findViewById(R.id.right_sliding_tab);

        tvCompanyTask = (TextView) findViewById(R.id.tvCompanyTask);
        companyTaskLayout = (LinearLayout) findViewById(R.id.company_task_layout);
        companyTaskLayout.setClickable(true);
        companyTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);

        tvPendingCorrectiveTask = (TextView) findViewById(R.id.tv_pending_corrective);
        pendingCorrectiveTaskLayout = (LinearLayout) findViewById(R.id.pending_corrective_layout);
        pendingCorrectiveTaskLayout.setClickable(true);
        pendingCorrectiveTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);

        tvDraft = (TextView) findViewById(R.id.tvDraft);
        draftLayout = (LinearLayout) findViewById(R.id.draft_layout);
        draftLayout.setClickable(true);
        draftLayout.setOnClickListener(onSideBarLayoutClickedListener);

        tvDoneTask = (TextView) findViewById(R.id.tvDoneTask);
        doneTaskLayout = (LinearLayout) findViewById(R.id.done_task_layout);
        doneTaskLayout.setClickable(true);
        doneTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);

        tvClosedTask = (TextView) findViewById(R.id.tvClosedTask);
        closedTaskLayout = (LinearLayout) findViewById(R.id.closed_task_layout);
        closedTaskLayout.setClickable(true);
        closedTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);

        tvAllTask = (TextView) findViewById(R.id.tvAllTask);
        allTaskLayout = (LinearLayout) findViewById(R.id.all_task_layout);
        allTaskLayout.setClickable(true);
        allTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);

        tvProblemTrace = (TextView) findViewById(R.id.tvProblemTrace);
        problemTraceLayout = (LinearLayout) findViewById(R.id.problem_trace_layout);
        problemTraceLayout.setClickable(true);
        problemTraceLayout.setOnClickListener(onSideBarLayoutClickedListener);

        tvSyn = (TextView) findViewById(R.id.tvSyn);
        synLayout = (LinearLayout) findViewById(R.id.syn_layout);
        synLayout.setClickable(true);
        // The sync item gets a different listener: a tap starts a sync instead of switching
        // sections.
        synLayout.setOnClickListener(onRightSideBarLayoutClickedListener);
    }

    private View.OnClickListener onSideBarLayoutClickedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            selectSideBarItem(v);
            // The close-right-bar action is sent after every section tap; this activity's own
            // receiver does not listen for it.
            Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
            sendBroadcast(intent);
        }
    };

    /**
     * Marks the tapped item selected and clears the other six section items. The matching activity
     * is loaded only if it is not already current, so tapping the active item keeps its state.
     * Example: with mCurrentIndex at 1 (drafts), tapping the done item sets it to 2 and starts
     * QPIDoneTaskActivity; tapping done again changes only the selected flags. A view that matches
     * no branch is just marked selected.
     */
    private void selectSideBarItem(View v) {
        v.setSelected(true);
        if (v == companyTaskLayout) {
            if (COMPANY_TASK_INDEX != mCurrentIndex) {
                mCurrentIndex = COMPANY_TASK_INDEX;
                startTabActivity(CompanyTaskActivity.class);
            }
            draftLayout.setSelected(false);
            doneTaskLayout.setSelected(false);
            problemTraceLayout.setSelected(false);
            allTaskLayout.setSelected(false);
            closedTaskLayout.setSelected(false);
            pendingCorrectiveTaskLayout.setSelected(false);
        } else if (v == pendingCorrectiveTaskLayout) {
            if (PENDING_CORRECTIVE_TASK_INDEX != mCurrentIndex) {
                mCurrentIndex = PENDING_CORRECTIVE_TASK_INDEX;
                startTabActivity(QPIPendingCorrectiveTaskActivity.class);
            }
            draftLayout.setSelected(false);
            companyTaskLayout.setSelected(false);
            doneTaskLayout.setSelected(false);
            problemTraceLayout.setSelected(false);
            allTaskLayout.setSelected(false);
            closedTaskLayout.setSelected(false);
        } else if (v == draftLayout) {
            if (DRAFT_INDEX != mCurrentIndex) {
                mCurrentIndex = DRAFT_INDEX;
                startTabActivity(QPIDraftActivity.class);
            }
            companyTaskLayout.setSelected(false);
            doneTaskLayout.setSelected(false);
            problemTraceLayout.setSelected(false);
            allTaskLayout.setSelected(false);
            closedTaskLayout.setSelected(false);
            pendingCorrectiveTaskLayout.setSelected(false);
        } else if (v == doneTaskLayout) {
            if (DONE_TASK_INDEX != mCurrentIndex) {
                mCurrentIndex = DONE_TASK_INDEX;
                startTabActivity(QPIDoneTaskActivity.class);
            }
            draftLayout.setSelected(false);
            companyTaskLayout.setSelected(false);
            problemTraceLayout.setSelected(false);
            allTaskLayout.setSelected(false);
            closedTaskLayout.setSelected(false);
            pendingCorrectiveTaskLayout.setSelected(false);
        } else if (v == allTaskLayout) {
            if (ALL_TASK_INDEX != mCurrentIndex) {
                mCurrentIndex = ALL_TASK_INDEX;
                startTabActivity(QPIAllTaskActivity.class);
            }
            draftLayout.setSelected(false);
            doneTaskLayout.setSelected(false);
            problemTraceLayout.setSelected(false);
            companyTaskLayout.setSelected(false);
            closedTaskLayout.setSelected(false);
            pendingCorrectiveTaskLayout.setSelected(false);
        } else if (v == problemTraceLayout) {
            if (PROBLEM_TRACE_INDEX != mCurrentIndex) {
                mCurrentIndex = PROBLEM_TRACE_INDEX;
                startTabActivity(QPIProblemTrackActivity.class);
            }
            draftLayout.setSelected(false);
            doneTaskLayout.setSelected(false);
            companyTaskLayout.setSelected(false);
            allTaskLayout.setSelected(false);
            closedTaskLayout.setSelected(false);
            pendingCorrectiveTaskLayout.setSelected(false);
        } else if (v == closedTaskLayout) {
            if (CLOSED_TASK_INDEX != mCurrentIndex) {
                mCurrentIndex = CLOSED_TASK_INDEX;
                startTabActivity(QPIClosedTaskActivity.class);
            }
            draftLayout.setSelected(false);
            doneTaskLayout.setSelected(false);
            problemTraceLayout.setSelected(false);
            allTaskLayout.setSelected(false);
            companyTaskLayout.setSelected(false);
            pendingCorrectiveTaskLayout.setSelected(false);
        } else if (v == synLayout) {
            // The sync item is handed to the sync listener, which starts a full sync.
            onRightSideBarLayoutClickedListener.onClick(synLayout);
            closedTaskLayout.setSelected(false);
        }
    }

    private View.OnClickListener onRightSideBarLayoutClickedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            handleSyncClick(v);
        }

        private void handleSyncClick(View v) {
            // The close-right-bar action is sent for any view; a sync starts only when the view is
            // the sync item.
            Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
            sendBroadcast(intent);
            if (v == synLayout) {
                // This activity is passed both as the context and as the second argument. It
                // implements MessageRunnable.MessageListener2, whose onMessage reacts to the sync
                // codes.
                FullSyncTask mSyncTask = new FullSyncTask(CompanyTaskMainActivity.this, CompanyTaskMainActivity.this);
                // The sync runs on a new thread; no reference to the task or the thread is kept
                // here.
                new Thread(mSyncTask).start();
            }
        }
    };

    public SlidingMenuView getSlidingMenuView() {
        return slidingMenuView;
    }

    private void startTabActivity(Class<?> clss) {
        // Both extras go to every embedded start, and the bottom-menu flag is always false here.
        Intent intent = new Intent(this, clss);
        intent.putExtra("QPI TASK FROM EXTRA NAME", "2");
        intent.putExtra("COMPANY_TASK_SHOULD_SHOW_BOTTOM_MENU", false);
        // The class name is the id under which the local activity manager keeps the embedded
        // activity; its window's decor view is what gets shown.
        Window window = getLocalActivityManager().startActivity(clss.getName(), intent);
        View viewToLoad = window.getDecorView();
        curActivityName = clss.getName();
        getLocalActivityManager().getActivity(clss.getName());
        // The previous section's window is removed before the new one is added, so the body shows
        // one section at a time.
        tabcontent.removeAllViews();
        tabcontent.addView(viewToLoad);
        // Focus moves to the new window so key and touch input reach the embedded activity.
        viewToLoad.setFocusable(true);
        viewToLoad.setFocusableInTouchMode(true);
        viewToLoad.requestFocus();
    }

    /**
     * Sends a reload broadcast to other screens and recounts the sidebar totals; onMessage calls
     * this after a successful sync (code 52).
     */
    private void refreshData() {
        Intent intent = new Intent("REFRESH DATA ACTION");
        sendBroadcast(intent);
        QPIApplication.sharedPreferences.getString("syncDate", null);
        new TaskCountTask().execute();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Selecting the draft item loads the draft section, then both side bars are asked to
            // close.
            if ("REFRESH DRAFT TASK BROADCAST ACTION".equals(action)) {
                selectSideBarItem(draftLayout);
                Intent closeLeftBarIntent = new Intent("CLOSE LEFT BAR BROADCAST ACTION");
                sendBroadcast(closeLeftBarIntent);
                Intent closeRightBarIntent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
                sendBroadcast(closeRightBarIntent);
            } else if ("FINISH ACTIVITY BROADCAST ACTION".equals(action)) {
                finish();
            } else if ("DO SYNC ACTION".equals(action)) {
                // Same effect as tapping the sync item.
                onRightSideBarLayoutClickedListener.onClick(synLayout);
            } else if ("REFRESH_TASK_NUMBER_ACTION".equals(action)) {
                // Each request starts a fresh count task.
                new TaskCountTask().execute();
            }
        }
    };

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("REFRESH DRAFT TASK BROADCAST ACTION");
        intentFilter.addAction("FINISH ACTIVITY BROADCAST ACTION");
        intentFilter.addAction("DO SYNC ACTION");
        intentFilter.addAction("REFRESH_TASK_NUMBER_ACTION");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Counts provider rows for each sidebar section: doInBackground runs the queries off the main
     * thread, and onPostExecute writes the labels on it. A new instance is created for every run,
     * since an AsyncTask executes only once.
     */
    private class TaskCountTask extends AsyncTask<Void, Void, Integer[]> {
        /**
         * Captured in the constructor, which runs on the thread that creates the task.
         */
        ContentResolver contentResolver;

        public TaskCountTask() {
            contentResolver = getContentResolver();
        }

        @Override
        protected Integer[] doInBackground(Void... params) {
            return queryTaskCounts(params);
        }

        @Override
        protected void onPostExecute(Integer[] result) {
            showTaskCounts(result);
        }

        /**
         * Builds SQL selections from the stored account, id and user name, and counts the matching
         * rows. Each count is the cursor's getCount; the cursor is closed right after, and a null
         * cursor counts as 0. Slots read by showTaskCounts: 0 company tasks, 2 drafts, 3 done, 4
         * time-out, 5 problem trace, 6 closed, 7 pending corrective review.
         */
        protected Integer[] queryTaskCounts(Void... params) {
            // Missing preferences become empty strings, so every selection below still builds.
            String userAccount = QPIApplication.sharedPreferences.getString("userAccount", "");
            String userId = QPIApplication.sharedPreferences.getString("userId", "");
            String inspectorName = QPIApplication.sharedPreferences.getString("userName", "");
            // Double single quotes so these values stay inside the SQL string literals below
            userAccount = userAccount.replace("'", "''");
            userId = userId.replace("'", "''");
            inspectorName = inspectorName.replace("'", "''");
            // Eight slots, filled by position, not by the index constants above.
            Integer[] taskCounts = new Integer[8];

            // Counts company tasks for this user whose companyTaskStatus is '1'.
            String condition = "companyTaskUserId='" + userId + "' and companyTaskStatus='1'";

            // 待处理
            Cursor c0 = contentResolver.query(QPIPhoneProvider.COMPANY_TASK_URI, new String[]{"companyTaskUserId"}, condition, null, null);
            taskCounts[0] = c0 != null ? c0.getCount() : 0;
            if (c0 != null) c0.close();
            // 巡检任务
            condition = "(userAccount='" + userAccount.replace("%", "%%") + "'OR originaluserAccount = '" + userAccount.replace("%", "%%") + "' )  and status = '" + "%1$d" + "' AND (taskCloseStatus NOT IN ( '1','2' )" +
                    " OR taskCloseStatus IS NULL )";
            // The condition is a format string. A '%' in the account is doubled to '%%' so
            // String.format keeps it literal, and %1$d takes the status number, so
            // String.format(condition, 1) yields status = '1'.
            c0 = contentResolver.query(
                    QPIPhoneProvider.TASK_INFO_URI,
                    new String[]{"_id"},
                    String.format(condition, 1), null, null);
            taskCounts[1] = c0 != null ? c0.getCount() : 0;
            if (c0 != null) c0.close();
            // 已办任务
            c0 = contentResolver.query(
                    QPIPhoneProvider.TASK_INFO_URI,
                    new String[]{"_id"},
                    String.format(condition, 3), null, null);
            // The same condition with status 3 supplies the done-task label.
            taskCounts[3] = c0 != null ? c0.getCount() : 0;
            if (c0 != null) c0.close();
            // 巡检问题跟踪
            condition = "status = '2' AND  ((inspector != '" + inspectorName + "') OR (inspector = '" + inspectorName
                    + "' AND taskMaintainTaskId != '' AND taskMaintainTaskId NOT NULL AND taskMaintainTaskStatus != '4')) AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL) AND (originaluserAccount = '"
                    + userAccount + "' OR userAccount = '" + userAccount + "' OR taskFollowUpAccountList like '%," + userAccount
                    + ",%')";
            // Rows with taskFrom '3' are left out of the problem-trace count. The LIKE clause
            // matches only when the account appears between commas in taskFollowUpAccountList:
            // ",a,b," matches account b.
            String condition1 = condition + " AND taskFrom != '3'";
            c0 = contentResolver.query(QPIPhoneProvider.TASK_URI, new String[]{"_id"}, condition1, null, null);
            taskCounts[5] = c0 != null ? c0.getCount() : 0;
            if (c0 != null) c0.close();

            // 超期任务
            condition = "status='4' AND  (inspector='" + inspectorName + "' OR originaluserAccount = '" + userAccount
                    + "' ) AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL ) AND taskTimeOutStatus NOT IN ( '2','1' )";
            // Time-out count: status '4' rows that are not closed and whose taskTimeOutStatus is
            // neither '1' nor '2'.
            c0 = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI, new String[]{"_id"}, condition, null, null);
            taskCounts[4] = c0 != null ? c0.getCount() : 0;
            if (c0 != null) c0.close();
            // 草稿
            String selection0 = "qpi_detail.userAccount = '" + userAccount + "' AND qpi_detail.sync = '2'";
            // Draft count: detail rows of this account with sync '2', joined to tasks whose
            // taskFrom is '2'.
            selection0 = selection0 + " AND taskFrom IN ('2')";
            c0 = contentResolver.query(QPIPhoneProvider.DETAIL_AND_TASK_URI, new String[]{"_id"}, selection0, null, null);
            taskCounts[2] = c0 != null ? c0.getCount() : 0;
            if (c0 != null) c0.close();
            // 关闭
            String closeTaskWhere = "(taskCloseStatus IN ('1', '2' ) AND ( userAccount = '" + userAccount
                    + "' OR originaluserAccount = '" + userAccount + "' ) )";
            // Closed count: rows with taskCloseStatus '1' or '2' where the user is the current or
            // the original account.
            c0 = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI, new String[]{"_id"}, closeTaskWhere, null,
                    null);
            taskCounts[6] = c0 != null ? c0.getCount() : 0;
            if (c0 != null) c0.close();
            // 巡检待整改审核任务
            String wherePendingCheckTask = "status = '2' AND (inspector = '" + inspectorName + "' AND userAccount = '"
                    + userAccount
                    + "') AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL ) AND (((taskMaintainTaskId = '' OR taskMaintainTaskId IS NULL ) AND ( taskMaintainTaskStatus = '' OR taskMaintainTaskStatus IS NULL )) OR ( taskMaintainTaskId != '' AND taskMaintainTaskId NOT NULL AND taskMaintainTaskStatus = '4' ))";
            // Pending review requires the row to have either no maintain task at all or one whose
            // status is '4'. The appended inspector and account checks repeat those already in
            // wherePendingCheckTask.
            String wherePointCheckTask = wherePendingCheckTask + " AND inspector = '" + inspectorName +
                    "' AND userAccount = '" + userAccount + "'";
            // Rows with taskFrom '3' are excluded, as in the problem-trace count.
            String pendingCheckTaskWhere = wherePointCheckTask + " AND taskFrom != '3'";
            c0 = contentResolver.query(QPIPhoneProvider.TASK_URI, new String[]{"_id"}, pendingCheckTaskWhere, null, null);
            taskCounts[7] = c0 != null ? c0.getCount() : 0;
            if (c0 != null) c0.close();
            return taskCounts;
        }

        /**
         * Runs on the main thread from onPostExecute. Each label is its string resource followed
         * by the count in parentheses, so the draft label with 3 drafts ends in "(3)".
         */
        protected void showTaskCounts(Integer[] result) {
            super.onPostExecute(result);
            String task = resources.getString(R.string.pending_task) + "(" + (result[0]) + ")";
            tvCompanyTask.setText(task);
            task = resources.getString(R.string.draft) + "(" + (result[2]) + ")";
            tvDraft.setText(task);
            task = resources.getString(R.string.done_task) + "(" + (result[3]) + ")";
            tvDoneTask.setText(task);
            task = resources.getString(R.string.time_out_task) + "(" + (result[4]) + ")";
            tvAllTask.setText(task);
            task = resources.getString(R.string.problem_trace) + "(" + (result[5]) + ")";
            tvProblemTrace.setText(task);
            task = resources.getString(R.string.closed_task) + "(" + (result[6]) + ")";
            tvClosedTask.setText(task);
            String pendingCheckTask = resources.getString(R.string.pending_corrective_task) + "(" + result[7] + ")";
            tvPendingCorrectiveTask.setText(pendingCheckTask);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so it never closes this screen; leaving goes through finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Logs out through CallbackTask, which receives this activity as its TaskCallback;
     * onTaskStarted and onTaskFinished below do the cleanup.
     */
    public void startLogoutTask() {
        CallbackTask mCallbackTask = new CallbackTask(this);
        mCallbackTask.execute(-1);
    }

    @Override
    public void onMessage(int what, String message, Object attached) {
        String tips = null;
        int progress = 0;
        switch (what) {
            case 33:
                Toast.makeText(CompanyTaskMainActivity.this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
                AppUtils.checkWifiOrPrompt(this);
                break;
            case 48:
                tips = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_data_in_progress));
                mProgressDialog.setMessage(tips);
                // If message is not digits followed by one trailing character, Integer.valueOf
                // throws here; the same holds for every case built this way.
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 44:
                tips = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_qpi_in_progress));
                mProgressDialog.setMessage(tips);
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 128:
                tips = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_qpi_problem_task));
                mProgressDialog.setMessage(tips);
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 40:
                tips = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_qpi_task_in_progress));
                mProgressDialog.setMessage(tips);
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 108:
                tips = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_equip_route_addr_text));
                mProgressDialog.setMessage(tips);
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 62:
                tips = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_mission));
                mProgressDialog.setMessage(tips);
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 66:
                tips = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.syning_company_task));
                mProgressDialog.setMessage(tips);
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 126:
                tips = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_qpi_done_task));
                mProgressDialog.setMessage(tips);
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 127:
                tips = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.download_qpi_out_task));
                mProgressDialog.setMessage(tips);
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 121:
                tips = getString(R.string.download_current_progress, message);
                // Updates message and bar but keeps whatever title the previous code set.
                mProgressDialog.setMessage(tips);
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 71:
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(CompanyTaskMainActivity.this, R.string.qpi_validate_fail, Toast.LENGTH_SHORT).show();
                break;
            case 74:
                Toast.makeText(CompanyTaskMainActivity.this, R.string.qpi_task_validate_fail, Toast.LENGTH_SHORT).show();
                break;
            case 38:
                String msgProgress = "";
                // Progress here comes from attached instead of message. If it is missing or not a
                // number with a trailing character, the bar falls back to 50: a null attached
                // leaves "", substring(0, -1) throws, and the catch applies.
                if (attached != null) {
                    msgProgress = (String) attached;
                }
                int progressInt = 0;
                try {
                    progressInt = Integer.valueOf(msgProgress
                            .substring(0, msgProgress.length() - 1));
                } catch (Exception e) {
                    e.printStackTrace();
                    progressInt = 50;
                }
                tips = getString(R.string.upload_current_progress, progressInt + "%");
                mProgressDialog.setMessage(tips);
                mProgressDialog.setProgress(progressInt);
                break;
            case 34:
                tips = getString(R.string.upload_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.upload_qpi_in_progress));
                mProgressDialog.setMessage(tips);
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 35:
                tips = getString(R.string.upload_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.upload_new_qpi_detail_in_progress));
                mProgressDialog.setMessage(tips);
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 36:
                tips = getString(R.string.upload_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.upload_new_qpi_in_progress));
                mProgressDialog.setMessage(tips);
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 58:
                tips = getString(R.string.upload_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.upload_mission));
                mProgressDialog.setMessage(tips);
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 59:
                tips = getString(R.string.upload_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.upload_mission_detail));
                mProgressDialog.setMessage(tips);
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 77:
                tips = getString(R.string.upload_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.submit_leave_request));
                mProgressDialog.setMessage(tips);
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 78:
                tips = getString(R.string.download_current_progress, message);
                mProgressDialog.setTitle(getString(R.string.load_leave_request_type));
                mProgressDialog.setMessage(tips);
                progress = Integer.valueOf(message.substring(0, message.length() - 1));
                mProgressDialog.setProgress(progress);
                break;
            case 404:
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(CompanyTaskMainActivity.this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
                startLogoutTask();
                // 405 is the same result this class treats as a logout request in
                // onActivityResult.
                setResult(405);
                finish();
                break;
            case 129:
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(CompanyTaskMainActivity.this, R.string.sync_user_locked, Toast.LENGTH_LONG).show();
                startLogoutTask();
                setResult(405);
                finish();
                break;
            case 69:
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(CompanyTaskMainActivity.this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
                startLogoutTask();
                setResult(405);
                finish();
                break;
            case 68:
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(CompanyTaskMainActivity.this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
                startLogoutTask();
                setResult(405);
                finish();
                break;
            case 63:
                // Opens the authorization screen, then closes this one with result 405.
                Intent registIntent = new Intent(CompanyTaskMainActivity.this, QPIAuthorizeCommonActivity.class);
                startActivity(registIntent);
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                setResult(405);
                finish();
                break;
            case 52:
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing() && !isFinishing()) {
                    mAttachmentDialog.dismiss();
                }
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                // Counts and open sections are refreshed only after both dialogs are dismissed.
                refreshData();
                AppUtils.showSyncSuccessDialog(this);
                break;
            case 50:
                mProgressDialog.setTitle(getString(R.string.upgrade_in_progress));
                // Resets title, text and bar to zero for an app upgrade download.
                mProgressDialog.setMessage(getString(R.string.download_current_progress, "0%"));
                mProgressDialog.setProgress(0);
                break;
            case 51:
                String appPath = "";
                if (attached != null) {
                    appPath = (String) attached;
                }
                // The file is opened only when a non-empty path came in attached.
                if (appPath != null && !TextUtils.isEmpty(appPath)) {
                    AppUtils.openFile(appPath, this);
                }
                break;
            case 31:
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing() && !isFinishing()) {
                    mAttachmentDialog.dismiss();
                }
                // mChildHandler is only assigned here. Before this message, the exit button set
                // up in case 57 only hides itself.
                mChildHandler = AppUtils.createChildHandler(CompanyTaskMainActivity.this, this);
                break;
            // attachment upload
            case 57:
                // Starts at 0%; progress is still 0 here because no earlier case assigned it.
                tips = getString(R.string.upload_current_progress, 0);
                mProgressDialog.setTitle(getString(R.string.upload_attachment));
                mProgressDialog.setMessage(tips);
                mProgressDialog.setProgress(progress);
                mProgressDialog.setButtonsVisible(true);
                // The exit button sends code 39 to the child handler when one exists, and hides
                // the buttons in either case.
                mProgressDialog.setOkButton(getString(R.string.exit), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mChildHandler != null) {
                            mChildHandler.sendEmptyMessage(39);
                        }
                        mProgressDialog.setButtonsVisible(false);
                    }
                });
                break;
            case 75:
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                // Dismisses the dialog and shows the time error dialog instead.
                AppUtils.showTimeErrorDialog(this);
                break;
            case 47:
                mProgressDialog.setTitle(AppUtils.getResString(this, R.string.dealing_with_data));
                mProgressDialog.setMessage("");
                mProgressDialog.setProgress(0);
                break;
            case 70:
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(CompanyTaskMainActivity.this, R.string.server_problem, Toast.LENGTH_LONG).show();
                break;
            case 54:
                // The only code here that calls show(); the progress codes update the dialog's
                // text and bar without showing it.
                mProgressDialog.setTitle(R.string.please_wait_for_a_sec);
                mProgressDialog.setMessage("");
                mProgressDialog.show();
                break;
            case 56:
                // Hides the exit button added by code 57.
                mProgressDialog.setButtonsVisible(false);
                break;
            case 53:
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(CompanyTaskMainActivity.this, R.string.please_relogin, Toast.LENGTH_LONG).show();
                startLogoutTask();
                setResult(405);
                finish();
                break;
        }
    }

    @Override
    public void onTaskStarted(Integer taskState) {
        PushController.stopPush(this);
        XmppManager.sendState("1");
        XmppManager.clearSavedAccount();
    }

    @Override
    public void onTaskFinished(Integer taskState) {
        // Drops the XMPP connection reference, marks the user row logged out and turns off
        // auto-login. It then broadcasts the finish action, which this activity's own receiver
        // handles by finishing, and opens the login screen.
        XmppManager.mXMPPConnection = null;
        ContentValues contentValues = new ContentValues();
        contentValues.put("loginStatus", "0");
        String userId = QPIApplication.getPreference("userId", "");
        // Single quotes in the id are doubled before it goes into the selection, as in the count
        // queries.
        String selection = "userId='" + String.valueOf(userId).replace("'", "''") + "'";
        getContentResolver().update(QPIPhoneProvider.USERS_URI, contentValues, selection, null);
        // commit writes synchronously, so the auto-login flag is stored before the login screen
        // starts.
        QPIApplication.sharedPreferences.edit().putBoolean("autoLoginStatus", false).commit();
        Intent intent = new Intent(QPIApplication.context, QPILoginActivity.class);
        sendBroadcast(new Intent("FINISH ACTIVITY BROADCAST ACTION"));
        startActivity(intent);
    }
}
