/*
 * Hosts a side-bar screen that swaps child activities into one content area and shows, beside each
 * side-bar row, a task count read from the app's content provider. onCreate reads an
 * "activity_index" extra, which decides which rows stay visible and which child opens first. Each
 * row click goes through selectSideBarItem, which updates mCurrentIndex and calls
 * startChildActivity. Counts are queried on a background thread by TaskCountLoader, written into
 * the row labels on the UI thread, and re-read when refresh broadcasts arrive. Sync progress and
 * errors arrive as numbered messages in onMessage, and several of those end the session through
 * logoutUser and the CallbackTask callbacks.
 */
package com.talvifen.ui;

import android.app.Activity;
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
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.thread.ThreadPools;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.Size;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.ListFilter;
import com.talvifen.ui.customviews.ProgressRateDialog;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.verification.data.sync.FullSyncTask;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.TaskCallback;
import com.melvirex.xiaomi.PushController;

/**
 * An ActivityGroup, so each child screen runs under its LocalActivityManager and its window is
 * placed inside this activity's layout. The same object serves as click listener, message listener
 * and task callback, and it is the object passed to FullSyncTask and CallbackTask.
 */
public class QPIMainActivity extends ActivityGroup implements OnClickListener, MessageRunnable.MessageListener2, TaskCallback {
    private SlidingMenuView slidingMenuView = null;
    private ListFilter bottomMenuPopFilter = null;

    /**
     * Side-bar positions, shared by mCurrentIndex and the "activity_index" extra. updateTabLabels
     * reads the count for position i from slot i + 1 of the counts array. 11 falls outside that
     * scheme, so the corrective label reads slot 8 directly.
     */
    private final int PENDING_TASK_INDEX = 0;
    private final int DRAFT_INDEX = 1;
    private final int DONE_TASK_INDEX = 2;
    private final int ALL_TASK_INDEX = 3;
    private final int PROBLEM_TRACE_INDEX = 4;
    private final int QPI_LIST_INDEX = 5;
    private final int CLOSED_TASK_INDEX = 6;
    private final int PENDING_CORRECTIVE_TASK_INDEX = 11;

    private ViewGroup tabcontent = null;
    private TextView tvPendingTask = null;
    private LinearLayout pendingTaskLayout = null;
    private TextView tvPendingCorrectiveTask = null;
    private LinearLayout pendingCorrectiveTaskLayout = null;
    private TextView tvDraft = null;
    private LinearLayout draftLayout = null;
    private TextView tvDoneTask = null;
    private LinearLayout doneTaskLayout = null;
    private TextView tvClosedTask = null;
    private LinearLayout closedTaskLayout = null;
    private TextView tvAllTask = null;
    private LinearLayout allTaskLayout = null;
    private TextView tvProblemTrace = null;
    private LinearLayout problemTraceLayout = null;
    private TextView tvQpiList = null;
    private LinearLayout qpiListLayout = null;
    private LinearLayout synLayout = null;
    private Resources resources = null;
    /**
     * Starts at 0, which equals PENDING_TASK_INDEX. So the first
     * selectSideBarItem(pendingTaskLayout) does not start a child, and onCreate starts the pending
     * screen itself.
     */
    private int mCurrentIndex = 0;

    private ProgressRateDialog mProgressDialog = null;
    private AlertDialog mAttachmentDialog = null;
    private TextView mAttachmentMessage;
    private TextView mAttachmentProcess;
    private TextView mAttachmentPercentage;
    private ProgressBar mAttachmentProcessBar;
    /**
     * Assigned only when message 31 arrives. The exit button added in case 57 sends message 39
     * through it when it exists.
     */
    private Handler mChildHandler = null;
    /**
     * With this request code, result 405 logs out and then finishes, and result 2324 finishes
     * without logging out.
     */
    private final int REQUEST_EXIT_ACTIVITY = 2326;

    /**
     * Class name of the last child started. It is also the id given to LocalActivityManager, so
     * each class gets one id however often it is started.
     */
    private String curActivityName;
    /**
     * Stays 0 when the launch intent is null or has no extra. initViews reads it to decide which
     * rows to hide.
     */
    private int moduleIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        if (intent != null) {
            // Must be read before initViews, because the rows hidden there depend on moduleIndex.
            moduleIndex = intent.getIntExtra("activity_index", 0);
        }

        initViews();
        // Must follow initViews, since it edits the layout params of the rows looked up there.
        onConfigurationChanged(getResources().getConfiguration());

        resources = getResources();
        mProgressDialog = new ProgressRateDialog(this);
        // The dialog starts without buttons. Message 57 shows an exit button and messages 56 and
        // 57's button hide them again.
        mProgressDialog.setButtonsVisible(false);

        // For the three single-row modes, selectSideBarItem ends by setting ignoreTouch to false,
        // so ignoreTouch is set back to true afterwards. Example: activity_index 4 leaves only the
        // problem-trace row visible, starts QPIProblemTrackActivity (mCurrentIndex 0 differs from
        // 4) and leaves the sliding menu ignoring touch.
        if (intent != null) {
            if (moduleIndex == DRAFT_INDEX) {
                selectSideBarItem(draftLayout);
            } else if (moduleIndex == PENDING_CORRECTIVE_TASK_INDEX) {
                selectSideBarItem(pendingCorrectiveTaskLayout);
                slidingMenuView.setIgnoreTouch(true);
            } else if (moduleIndex == PROBLEM_TRACE_INDEX) {
                selectSideBarItem(problemTraceLayout);
                slidingMenuView.setIgnoreTouch(true);
            } else if (moduleIndex == QPI_LIST_INDEX) {
                selectSideBarItem(qpiListLayout);
                slidingMenuView.setIgnoreTouch(true);
            } else {
                // Called directly because mCurrentIndex is already 0, which makes
                // selectSideBarItem skip starting the pending screen.
                startChildActivity(QPIPendingTaskActivity.class);
                selectSideBarItem(pendingTaskLayout);
            }
        } else {
            startChildActivity(QPIPendingTaskActivity.class);
            selectSideBarItem(pendingTaskLayout);
        }

        // Paired with the unregisterReceiver call in onDestroy.
        registerReceivers();

        refreshTaskCounts();
    }

    private void refreshTaskCounts() {
        // Runs the provider queries on a new plain thread so the UI thread does not wait on them.
        // Each call starts its own thread, so overlapping refreshes can run together; the label
        // update posted last is the one left on screen.
        new Thread(new CountRefreshTask()).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches registerReceivers in onCreate. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void finish() {
        super.finish();
        // Overriding finish puts the same transition on every exit path, including exits driven by
        // broadcasts and sync messages.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code for this request is ignored. The check below runs independently of
        // this one.
        if (requestCode == REQUEST_EXIT_ACTIVITY) {
            if (resultCode == 405) {
                logoutUser();
                finish();
            } else if (resultCode == 2324) {
                finish();
            }
        }
        // Request 280 is forwarded to the TitleBar inside the child now shown. tabcontent holds
        // only that one view, because startChildActivity clears it before adding the new one.
        if (resultCode == RESULT_OK && 280 == requestCode) {
            TitleBar titleBar = (TitleBar) (tabcontent.getChildAt(0).findViewById(R.id.title_bar));
            if (titleBar != null) {
                titleBar.handlePhotoResult(data);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Size size = AppUtils.getScreenSize(this);
        int height = 0;
        int weight = 0;
        // Landscape (height < width) keeps height 0 and weight 1 for every row, so the rows share
        // the side bar equally.
        if (size.height < size.width) {
            weight = 1;
        } else {
            // Decoded only to measure the row height. If decoding gives null, 80 is used instead.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sidebar_click);
            int layoutHeight = 80;
            if (bitmap != null) {
                layoutHeight = bitmap.getHeight();
            }
            // Eight rows of the measured height are compared with the screen. Example: a 100 px
            // bitmap on a 700 px screen gives 800 > 700, so the rows switch to equal weights. On a
            // 1280 px screen each row gets a fixed 100 px.
            if (layoutHeight * 8 > size.height) {
                height = 0;
                weight = 1;
            } else {
                height = layoutHeight;
                weight = 0;
            }
        }
        setLayoutSizeAndWeight(pendingTaskLayout, height, weight);
        setLayoutSizeAndWeight(pendingCorrectiveTaskLayout, height, weight);
        setLayoutSizeAndWeight(draftLayout, height, weight);
        setLayoutSizeAndWeight(doneTaskLayout, height, weight);
        setLayoutSizeAndWeight(allTaskLayout, height, weight);
        setLayoutSizeAndWeight(problemTraceLayout, height, weight);
        setLayoutSizeAndWeight(qpiListLayout, height, weight);
        setLayoutSizeAndWeight(synLayout, height, weight);
        setLayoutSizeAndWeight(closedTaskLayout, height, weight);
    }

    private void setLayoutSizeAndWeight(LinearLayout layout, int height, int weight) {
        // The cast assumes the row's parent is a LinearLayout. Setting the params back makes the
        // row lay out again with the new height and weight.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.height = height;
        layoutParams.weight = weight;
        layout.setLayoutParams(layoutParams);
    }

    private void initViews() {
        // Every row except synLayout gets the selecting listener. synLayout gets the right-bar
        // listener, which starts a full sync.
        slidingMenuView = (SlidingMenuView) findViewById(R.id.sliding_menu_view);
        tabcontent = (ViewGroup) slidingMenuView.findViewById(R.id.sliding_body);
        bottomMenuPopFilter = new ListFilter(this);
        tvPendingTask = (TextView) findViewById(R.id.tvPendingTask);
        pendingTaskLayout = (LinearLayout) findViewById(R.id.pending_task_layout);
        pendingTaskLayout.setClickable(true);
        pendingTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);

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
        tvAllTask = (TextView) findViewById(R.id.tvAllTask);
        allTaskLayout = (LinearLayout) findViewById(R.id.all_task_layout);
        allTaskLayout.setClickable(true);
        allTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);
        tvClosedTask = (TextView) findViewById(R.id.tvClosedTask);
        closedTaskLayout = (LinearLayout) findViewById(R.id.closed_task_layout);
        closedTaskLayout.setClickable(true);
        closedTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);
        tvProblemTrace = (TextView) findViewById(R.id.tvProblemTrace);
        problemTraceLayout = (LinearLayout) findViewById(R.id.problem_trace_layout);
        problemTraceLayout.setClickable(true);
        problemTraceLayout.setOnClickListener(onSideBarLayoutClickedListener);
        tvQpiList = (TextView) findViewById(R.id.tvQpiList);
        qpiListLayout = (LinearLayout) findViewById(R.id.qpi_list_layout);
        qpiListLayout.setClickable(true);
        qpiListLayout.setOnClickListener(onSideBarLayoutClickedListener);
        synLayout = (LinearLayout) findViewById(R.id.syn_layout);
        synLayout.setClickable(true);
        synLayout.setOnClickListener(onRightSideBarLayoutClickedListener);
        // Each single-row mode leaves only its own row visible and stops the sliding menu from
        // taking touch. The default mode hides the qpi list, sync, problem-trace and corrective
        // rows, leaving pending, draft, done, all and closed.
        if (moduleIndex == PENDING_CORRECTIVE_TASK_INDEX) {
            pendingTaskLayout.setVisibility(View.GONE);
            draftLayout.setVisibility(View.GONE);
            doneTaskLayout.setVisibility(View.GONE);
            allTaskLayout.setVisibility(View.GONE);
            closedTaskLayout.setVisibility(View.GONE);
            problemTraceLayout.setVisibility(View.GONE);
            qpiListLayout.setVisibility(View.GONE);
            synLayout.setVisibility(View.GONE);
            slidingMenuView.setIgnoreTouch(true);
        } else if (moduleIndex == PROBLEM_TRACE_INDEX) {
            pendingTaskLayout.setVisibility(View.GONE);
            pendingCorrectiveTaskLayout.setVisibility(View.GONE);
            draftLayout.setVisibility(View.GONE);
            doneTaskLayout.setVisibility(View.GONE);
            allTaskLayout.setVisibility(View.GONE);
            closedTaskLayout.setVisibility(View.GONE);
            qpiListLayout.setVisibility(View.GONE);
            synLayout.setVisibility(View.GONE);
            slidingMenuView.setIgnoreTouch(true);
        } else if (moduleIndex == QPI_LIST_INDEX) {
            pendingTaskLayout.setVisibility(View.GONE);
            pendingCorrectiveTaskLayout.setVisibility(View.GONE);
            draftLayout.setVisibility(View.GONE);
            doneTaskLayout.setVisibility(View.GONE);
            allTaskLayout.setVisibility(View.GONE);
            closedTaskLayout.setVisibility(View.GONE);
            problemTraceLayout.setVisibility(View.GONE);
            synLayout.setVisibility(View.GONE);
            slidingMenuView.setIgnoreTouch(true);
        } else {
            qpiListLayout.setVisibility(View.GONE);
            synLayout.setVisibility(View.GONE);
            problemTraceLayout.setVisibility(View.GONE);
            pendingCorrectiveTaskLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Selects the row first, then broadcasts the close-left-bar action string so that receivers of
     * it can close the left bar.
     */
    private OnClickListener onSideBarLayoutClickedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            selectSideBarItem(v);
            Intent closeLeftBarIntent = new Intent("CLOSE LEFT BAR BROADCAST ACTION");
            sendBroadcast(closeLeftBarIntent);
        }
    };

    /**
     * Marks the given row selected and the other rows unselected. The row's child is started only
     * when its index differs from mCurrentIndex, so tapping the current row again keeps the
     * running child. mCurrentIndex is set before startChildActivity because that method passes it
     * to the filter. Every branch ends by letting the sliding menu take touch. A view matching no
     * row is marked selected but nothing else changes.
     */
    private void selectSideBarItem(View view) {
        view.setSelected(true);
        if (view == pendingTaskLayout) {
            if (mCurrentIndex != PENDING_TASK_INDEX) {
                mCurrentIndex = PENDING_TASK_INDEX;
                startChildActivity(QPIPendingTaskActivity.class);
            }
            draftLayout.setSelected(false);
            doneTaskLayout.setSelected(false);
            allTaskLayout.setSelected(false);
            problemTraceLayout.setSelected(false);
            qpiListLayout.setSelected(false);
            closedTaskLayout.setSelected(false);
            pendingCorrectiveTaskLayout.setSelected(false);
            slidingMenuView.setIgnoreTouch(false);
        } else if (view == draftLayout) {
            if (DRAFT_INDEX != mCurrentIndex) {
                mCurrentIndex = DRAFT_INDEX;
                startChildActivity(QPIDraftActivity.class);
            }
            pendingTaskLayout.setSelected(false);
            doneTaskLayout.setSelected(false);
            allTaskLayout.setSelected(false);
            problemTraceLayout.setSelected(false);
            qpiListLayout.setSelected(false);
            closedTaskLayout.setSelected(false);
            pendingCorrectiveTaskLayout.setSelected(false);
            slidingMenuView.setIgnoreTouch(false);
        } else if (view == pendingCorrectiveTaskLayout) {
            if (PENDING_CORRECTIVE_TASK_INDEX != mCurrentIndex) {
                mCurrentIndex = PENDING_CORRECTIVE_TASK_INDEX;
                startChildActivity(QPIPendingCorrectiveTaskActivity.class);
            }
            draftLayout.setSelected(false);
            pendingTaskLayout.setSelected(false);
            doneTaskLayout.setSelected(false);
            allTaskLayout.setSelected(false);
            problemTraceLayout.setSelected(false);
            qpiListLayout.setSelected(false);
            closedTaskLayout.setSelected(false);
            slidingMenuView.setIgnoreTouch(false);
        } else if (view == doneTaskLayout) {
            if (DONE_TASK_INDEX != mCurrentIndex) {
                mCurrentIndex = DONE_TASK_INDEX;
                startChildActivity(QPIDoneTaskActivity.class);
            }
            draftLayout.setSelected(false);
            pendingTaskLayout.setSelected(false);
            allTaskLayout.setSelected(false);
            problemTraceLayout.setSelected(false);
            qpiListLayout.setSelected(false);
            closedTaskLayout.setSelected(false);
            pendingCorrectiveTaskLayout.setSelected(false);
            slidingMenuView.setIgnoreTouch(false);
        } else if (view == allTaskLayout) {
            if (ALL_TASK_INDEX != mCurrentIndex) {
                mCurrentIndex = ALL_TASK_INDEX;
                startChildActivity(QPIAllTaskActivity.class);
            }
            draftLayout.setSelected(false);
            doneTaskLayout.setSelected(false);
            pendingTaskLayout.setSelected(false);
            problemTraceLayout.setSelected(false);
            qpiListLayout.setSelected(false);
            closedTaskLayout.setSelected(false);
            pendingCorrectiveTaskLayout.setSelected(false);
            slidingMenuView.setIgnoreTouch(false);
        } else if (view == problemTraceLayout) {
            if (PROBLEM_TRACE_INDEX != mCurrentIndex) {
                mCurrentIndex = PROBLEM_TRACE_INDEX;
                startChildActivity(QPIProblemTrackActivity.class);
            }
            draftLayout.setSelected(false);
            doneTaskLayout.setSelected(false);
            allTaskLayout.setSelected(false);
            pendingTaskLayout.setSelected(false);
            qpiListLayout.setSelected(false);
            closedTaskLayout.setSelected(false);
            pendingCorrectiveTaskLayout.setSelected(false);
            slidingMenuView.setIgnoreTouch(false);
        } else if (view == qpiListLayout) {
            if (QPI_LIST_INDEX != mCurrentIndex) {
                mCurrentIndex = QPI_LIST_INDEX;
                startChildActivity(QPIStandardActivity.class);
            }
            draftLayout.setSelected(false);
            doneTaskLayout.setSelected(false);
            allTaskLayout.setSelected(false);
            problemTraceLayout.setSelected(false);
            pendingTaskLayout.setSelected(false);
            closedTaskLayout.setSelected(false);
            pendingCorrectiveTaskLayout.setSelected(false);
            slidingMenuView.setIgnoreTouch(false);
        } else if (view == closedTaskLayout) {
            if (CLOSED_TASK_INDEX != mCurrentIndex) {
                mCurrentIndex = CLOSED_TASK_INDEX;
                startChildActivity(QPIClosedTaskActivity.class);
            }
            draftLayout.setSelected(false);
            doneTaskLayout.setSelected(false);
            pendingTaskLayout.setSelected(false);
            problemTraceLayout.setSelected(false);
            qpiListLayout.setSelected(false);
            allTaskLayout.setSelected(false);
            pendingCorrectiveTaskLayout.setSelected(false);
            slidingMenuView.setIgnoreTouch(false);
        }
    }

    /**
     * Closes the right bar before anything else. Only the sync row then submits a FullSyncTask to
     * the shared HTTP thread pool, passing this activity in both constructor positions.
     */
    private OnClickListener onRightSideBarLayoutClickedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent closeRightBarIntent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
            sendBroadcast(closeRightBarIntent);
            if (v == synLayout) {
                FullSyncTask fullSyncTask = new FullSyncTask(QPIMainActivity.this, QPIMainActivity.this);
                ThreadPools.HTTP_THREAD_POOL.execute(fullSyncTask);
            }
        }
    };

    public SlidingMenuView getSlidingMenuView() {
        return slidingMenuView;
    }

    public ListFilter getBottomMenuPopFilter() {
        return bottomMenuPopFilter;
    }

    /**
     * Starts cls under the LocalActivityManager, with its class name as the id, and replaces
     * whatever tabcontent held with the child's decor view. The filter is set up for the class and
     * mCurrentIndex before the start. It is then bound to the started activity, which must
     * implement FilterPopupWindow.FilterCommitListener or the cast throws ClassCastException.
     */
    public void startChildActivity(Class<?> cls) {
        curActivityName = cls.getName();
        bottomMenuPopFilter.initForActivity(curActivityName, mCurrentIndex);
        Intent intent = new Intent(this, cls);
        intent.putExtra("QPI TASK FROM EXTRA NAME", "0");
        final Window w = getLocalActivityManager().startActivity(cls.getName(), intent);
        final View v = w.getDecorView();
        Activity activity = getLocalActivityManager().getActivity(cls.getName());
        bottomMenuPopFilter.setTaskInterface((FilterPopupWindow.FilterCommitListener) activity);
        tabcontent.removeAllViews();
        tabcontent.addView(v);
        // Focus moves into the new child view so that key events reach it.
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
    }

    /**
     * Broadcasts the refresh action so that listeners reload, then recounts the side-bar labels.
     * Message 52 calls it after a successful sync.
     */
    private void refreshData() {
        Intent intent = new Intent("REFRESH DATA ACTION");
        sendBroadcast(intent);
        refreshTaskCounts();
    }

    /**
     * Loads the counts off the UI thread, then posts the label update with runOnUiThread, because
     * the TextViews may only be changed on the UI thread.
     */
    private class CountRefreshTask implements Runnable {
        @Override
        public void run() {
            final TaskCountLoader loader = new TaskCountLoader();
            final Integer[] counts = loader.loadTaskCounts();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loader.updateTabLabels(counts);
                }
            });
        }
    }

    /**
     * As an inner class it uses this activity's resources and label views. The resolver is fetched
     * when the loader is built, which happens on the worker thread.
     */
    private class TaskCountLoader {
        private ContentResolver contentResolver = getContentResolver();

        /**
         * Runs one provider query per count and stores cursor.getCount() in a fixed slot of a
         * nine-slot array, with a null cursor counting as 0. Each cursor is closed before the next
         * query. Only the row count matters, so most queries project just an id column.
         */
        protected Integer[] loadTaskCounts() {
            String selection = null;
            Cursor cursor = null;
            // Single quotes are doubled so the account fits inside the quoted SQL literals built
            // below. Example: ab'c becomes ab''c.
            String userAccount = QPIApplication.sharedPreferences.getString("userAccount", "").replace("'", "''");
            Integer[] taskCounts = new Integer[9];

            selection = "missionUserAccount='" + userAccount + "'";

            // Slot 0 holds the missions whose missionUserAccount is the current account.
            cursor =  contentResolver.query(QPIPhoneProvider.QPI_MISSION_URI, new String[]{"missionId"}, selection, null, null);
            taskCounts[0] = cursor != null ? cursor.getCount() : 0;
            if (cursor != null) {
                cursor.close();
            }

            // "%1$d" is filled with the task status by String.format
            String sql = "(userAccount='" + userAccount.replace("%", "%%") + "' OR originaluserAccount = '" + userAccount.replace("%", "%%") + "' )"
                    + "  and status = '" + "%1$d" + "'"
                    + " AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL )";
            // This selection passes through String.format, so each % in the account is doubled to
            // stay literal instead of being read as a format specifier. String.format(sql, 1) then
            // fills in status 1. Slot 1 counts open status-1 tasks held by the account as current
            // or original holder; open means taskCloseStatus is null or not 1 or 2.
            cursor = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI,
                    new String[] { "_id" }, String.format(sql, 1), null, null);
            taskCounts[1] = cursor != null ? cursor.getCount() : 0;
            if (cursor != null) {
                cursor.close();
            }

            // Same filter with status 3, stored in slot 3. The % doubling is again needed because
            // String.format runs on it.
            sql = "(userAccount='" + userAccount.replace("%", "%%") + "'OR originaluserAccount = '" + userAccount.replace("%", "%%") + "' )"
                    + "  and status = '" + "%1$d" + "'"
                    + " AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL )";
            cursor = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI,
                    new String[] { "_id" }, String.format(sql, 3), null, null);
            taskCounts[3] = cursor != null ? cursor.getCount() : 0;
            if (cursor != null) {
                cursor.close();
            }

            // The user name is escaped the same way and compared with the inspector column in the
            // next two queries.
            String inspector = QPIApplication.sharedPreferences.getString("userName", "").replace("'", "''");
            // Slot 5 counts open status-2 tasks that either someone else inspected, or this user
            // inspected while a maintenance task exists whose status is not 4.
            selection = "status = '2' AND  ((inspector != '" + inspector + "')"
                    + " OR (inspector = '" + inspector + "' AND taskMaintainTaskId != ''"
                    + " AND taskMaintainTaskId NOT NULL AND taskMaintainTaskStatus != '4'))"
                    + " AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL)";
            // The account may be original holder, holder, or one entry of taskFollowUpAccountList.
            // The commas around it in the LIKE pattern match a whole entry only when the stored
            // list has a comma on both sides of it. Example: for ab, ",x,ab," matches but ",xab,"
            // does not.
            selection += " AND (originaluserAccount = '" + userAccount + "'"
                    + " OR userAccount = '" + userAccount + "'"
                    + " OR taskFollowUpAccountList like '%," + userAccount + ",%')";

            // Tasks with taskFrom 3 are left out of slot 5.
            selection += " AND taskFrom != '3'";

            cursor =  contentResolver.query(QPIPhoneProvider.TASK_URI,
                    new String[] { "_id" }, selection, null, null);
            taskCounts[5] = cursor != null ? cursor.getCount() : 0;
            if (cursor != null) {
                cursor.close();
            }

            // Slot 8 counts open status-2 tasks this user both inspected and holds, where either
            // no maintenance task exists (id and status both empty or null) or the maintenance
            // task has status 4.
            selection = "status = '2' AND (inspector = '" + inspector + "' AND userAccount = '" + userAccount + "')"
                    + " AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL )"
                    + " AND (((taskMaintainTaskId = '' OR taskMaintainTaskId IS NULL )"
                    + " AND ( taskMaintainTaskStatus = '' OR taskMaintainTaskStatus IS NULL ))"
                    + " OR ( taskMaintainTaskId != '' AND taskMaintainTaskId NOT NULL AND taskMaintainTaskStatus = '4' ))";

            selection += " AND inspector = '" + inspector + "'"
                    + " AND userAccount = '" + userAccount + "'";

            // Slot 8 also leaves out taskFrom 3 and 6.
            selection += " AND taskFrom != '3' AND taskFrom != '6'";
            cursor =  contentResolver.query(QPIPhoneProvider.TASK_URI,
                    new String[] { "_id" }, selection, null, null);
            taskCounts[8] = cursor != null ? cursor.getCount() : 0;
            if (cursor != null) {
                cursor.close();
            }

            // Slot 4 counts open status-4 tasks of the account whose taskTimeOutStatus is not 1 or
            // 2. This test has no IS NULL branch, so SQL's NOT IN also drops rows whose
            // taskTimeOutStatus is null.
            String timeout = "status='4'"
                    + " AND ( userAccount = '" + userAccount + "' OR originaluserAccount = '" + userAccount + "' ) "
                    + " AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL )"
                    + " AND taskTimeOutStatus NOT IN ( '2','1' )";
            // Only rows with taskInterval 0 are counted in slot 4.
            timeout += " AND taskInterval = '0'";
            cursor = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI,
                    new String[]{"_id"}, timeout,
                    null, null);
            taskCounts[4] = cursor != null ? cursor.getCount() : 0;
            if (cursor != null) {
                cursor.close();
            }

            // Slot 2 counts rows of the detail-and-task join whose qpi_detail row belongs to the
            // account and has sync 2. The table prefix picks qpi_detail's columns in the joined
            // query.
            selection = "qpi_detail.userAccount = '" + userAccount + "'"
                    + " AND qpi_detail.sync = '2'";
            // Keeps rows whose taskFrom is null, since NOT IN alone would drop them.
            selection += " AND (taskFrom NOT IN ('2') OR taskFrom IS NULL)";
            cursor =  contentResolver.query(QPIPhoneProvider.DETAIL_AND_TASK_URI,
                    new String[] { "_id" }, selection, null, null);
            taskCounts[2] = cursor != null ? cursor.getCount() : 0;
            if (cursor != null) {
                cursor.close();
            }

            // Slot 6 counts QPI list rows with delFlag 1 or null and standardFlag 0 or null, for
            // the stored userId rather than the account name.
            selection = " ( delFlag = '1' OR delFlag IS NULL ) "
                    + " AND (standardFlag='0' OR standardFlag IS NULL)";
            selection += " AND userId='" + QPIApplication.getPreference("userId", "") + "'";
            cursor = contentResolver.query(QPIPhoneProvider.QPI_LIST_URI,
                    AppConstants.QPI_PROJECTION, selection, null, null);
            taskCounts[6] = cursor != null ? cursor.getCount() : 0;
            if (cursor != null) {
                cursor.close();
            }

            // Slot 7 counts tasks whose taskCloseStatus is 1 or 2 and that the account holds or
            // originally held.
            sql = "(taskCloseStatus IN ('1', '2' )"
                    + " AND ( userAccount = '" + userAccount + "'"
                    + " OR originaluserAccount = '" + userAccount + "' ) )";
            cursor = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI,
                    new String[] { "_id" }, sql,
                    null, null);
            taskCounts[7] = cursor != null ? cursor.getCount() : 0;
            if (cursor != null) {
                cursor.close();
            }
            return taskCounts;
        }

        /**
         * Appends each count in parentheses to its label; for example, a count of 5 adds "(5)".
         * Slots used: pending 1, draft 2, done 3, the all-task row 4, problem trace 5, qpi list 6,
         * closed 7 and corrective 8. It is called only from the runnable that CountRefreshTask
         * posts to the UI thread.
         */
        protected void updateTabLabels(Integer[] taskCounts) {
            String str = resources.getString(R.string.pending_task) + "(" + taskCounts[PENDING_TASK_INDEX + 1] + ")";
            tvPendingTask.setText(str);

            str = resources.getString(R.string.draft) + "(" + taskCounts[DRAFT_INDEX + 1] + ")";
            tvDraft.setText(str);

            str = resources.getString(R.string.done_task) + "(" + taskCounts[DONE_TASK_INDEX + 1] + ")";
            tvDoneTask.setText(str);

            // The all-task row shows the time_out_task text with slot 4, the status-4 count.
            str = resources.getString(R.string.time_out_task) + "(" + taskCounts[ALL_TASK_INDEX + 1] + ")";
            tvAllTask.setText(str);

            str = resources.getString(R.string.problem_trace) + "(" + taskCounts[PROBLEM_TRACE_INDEX + 1] + ")";
            tvProblemTrace.setText(str);

            str = resources.getString(R.string.qpi_list) + "(" + taskCounts[QPI_LIST_INDEX + 1] + ")";
            tvQpiList.setText(str);

            str = resources.getString(R.string.closed_task) + "(" + taskCounts[CLOSED_TASK_INDEX + 1] + ")";
            tvClosedTask.setText(str);

            str = resources.getString(R.string.pending_corrective_task) + "(" + taskCounts[8] + ")";
            tvPendingCorrectiveTask.setText(str);
        }
    }

    /**
     * The three actions handled in mBroadcastReceiver. Registration happens once, in onCreate.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("REFRESH DRAFT TASK BROADCAST ACTION");
        intentFilter.addAction("FINISH ACTIVITY BROADCAST ACTION");
        intentFilter.addAction("REFRESH_TASK_NUMBER_ACTION");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Receives the three registered actions; actions not listed in the branches below are ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Recounts, switches to the draft screen (starting it when another child is shown),
            // then closes both side bars.
            if ("REFRESH DRAFT TASK BROADCAST ACTION".equals(action)) {
                refreshTaskCounts();
                selectSideBarItem(draftLayout);
                Intent closeLeftBar = new Intent("CLOSE LEFT BAR BROADCAST ACTION");
                sendBroadcast(closeLeftBar);
                Intent closeRightBar = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
                sendBroadcast(closeRightBar);
            } else if ("FINISH ACTIVITY BROADCAST ACTION".equals(action)) {
                QPIMainActivity.this.setResult(405);
                finish();
            } else if ("REFRESH_TASK_NUMBER_ACTION".equals(action)) {
                refreshTaskCounts();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {}

    /**
     * Both callbacks ignore taskId. The only CallbackTask created here is in logoutUser, so every
     * run of them carries out the logout steps. This one stops push and resets the XMPP state and
     * saved account.
     */
    @Override
    public void onTaskStarted(Integer taskId) {
        PushController.stopPush(QPIMainActivity.this);
        XmppManager.sendState("1");
        XmppManager.clearSavedAccount();
    }

    /**
     * Marks the user's row logged out (loginStatus 0) by userId and turns off auto login. It then
     * broadcasts the finish action, which this activity's receiver turns into setResult(405) and
     * finish, and opens the login screen from the application context.
     */
    @Override
    public void onTaskFinished(Integer taskId) {
        XmppManager.mXMPPConnection = null;
        ContentValues values = new ContentValues();
        values.put("loginStatus", "0");
        String where = "userId='"
                + QPIApplication.getPreference("userId", "") + "'";
        getContentResolver().update(QPIPhoneProvider.USERS_URI, values, where,
                null);
        QPIApplication.sharedPreferences.edit().putBoolean("autoLoginStatus", false).commit();
        Intent intent = new Intent(QPIApplication.context, QPILoginActivity.class);
        sendBroadcast(new Intent("FINISH ACTIVITY BROADCAST ACTION"));
        startActivity(intent);
    }

    /**
     * Starts the logout task with -1. Callers that also finish this activity do so right after
     * this returns, without waiting for the callbacks.
     */
    public void logoutUser() {
        CallbackTask task = new CallbackTask(QPIMainActivity.this);
        task.execute(-1);
    }

    // Progress and status messages posted by the background sync tasks
    @Override
    public void onMessage(int message, String obj, Object tag) {
        // Most progress cases expect obj to be a number followed by one character and drop that
        // last character before parsing. Example: "45%" sets the bar to 45 and is shown unchanged
        // in the message. "45" would parse as 4, "" throws StringIndexOutOfBoundsException, and
        // null throws NullPointerException. Every case relies on mProgressDialog, which onCreate
        // creates.
        switch (message) {
        case 31:
            // Ends a progress phase by closing both dialogs. The handler is created only while the
            // activity is not finishing.
            if (null != mProgressDialog && mProgressDialog.isShowing() && !isFinishing()) {
                mProgressDialog.dismiss();
            }
            if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
                mAttachmentDialog.dismiss();
            }
            if (!isFinishing()) {
                // mChildHandler is only created here. Before case 31 has run, the exit button from
                // case 57 only hides the buttons.
                mChildHandler = AppUtils.createMessageHandler(this, this);
            }
            break;
        case 33:
            // Reports the failure with a short toast, then leaves the rest of the handling to
            // AppUtils.
            Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
            AppUtils.handleConnectFailure(this);
            break;
        case 34:
            String uploadQPIProcess = getString(R.string.upload_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.upload_qpi_in_progress));
            mProgressDialog.setMessage(uploadQPIProcess);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 35:
            String uploadQPIDetailProcess = getString(R.string.upload_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.upload_new_qpi_detail_in_progress));
            mProgressDialog.setMessage(uploadQPIDetailProcess);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 36:
            String uploadAttachProcess = getString(R.string.upload_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.upload_new_qpi_in_progress));
            mProgressDialog.setMessage(uploadAttachProcess);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 38:
            // Case 38 reads the percentage from tag, not obj. A null tag counts as "0%", and a
            // parse failure such as "abc" or "" falls back to 50. A tag that is not a String still
            // throws at the cast, outside the try.
            String uploadPercent = "0%";
            if (null != tag) {
                uploadPercent = (String) tag;
            }
            int uploadValue;
            try {
                uploadValue = Integer.valueOf(uploadPercent.substring(0, uploadPercent.length() - 1));
            } catch (Exception e) {
                e.printStackTrace();
                uploadValue = 50;
            }
            String uploadValueProcess = getString(R.string.upload_current_progress, uploadValue + "%");
            mProgressDialog.setMessage(uploadValueProcess);
            mProgressDialog.setProgress(uploadValue);
            break;
        case 112:
            String uploadQPIRepairOrderProcess = getString(R.string.download_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.upload_repaird_order_in_progress));
            mProgressDialog.setMessage(uploadQPIRepairOrderProcess);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 113:
            String uploadQPIRepairRecordProcess = getString(R.string.download_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.upload_repaird_record_in_progress));
            mProgressDialog.setMessage(uploadQPIRepairRecordProcess);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 121:
            // Case 121 keeps the current title and updates only the message and progress. Case 40
            // reuses the same variable.
            String failureTask = getString(R.string.download_current_progress, obj);
            mProgressDialog.setMessage(failureTask);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 40:
            failureTask = getString(R.string.download_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.download_qpi_task_in_progress));
            mProgressDialog.setMessage(failureTask);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 44:
            String downloadDataProcess = getString(R.string.download_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.download_qpi_in_progress));
            mProgressDialog.setMessage(downloadDataProcess);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 47:
            // Resets the dialog to a processing title with an empty message and zero progress,
            // ready for the next phase's updates.
            mProgressDialog.setTitle(AppUtils.getResourceString(this, R.string.dealing_with_data));
            mProgressDialog.setMessage("");
            mProgressDialog.setProgress(0);
            break;
        case 48:
            downloadDataProcess = getString(R.string.download_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.download_data_in_progress));
            mProgressDialog.setMessage(downloadDataProcess);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 128:
            downloadDataProcess = getString(R.string.download_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.download_qpi_problem_task));
            mProgressDialog.setMessage(downloadDataProcess);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 62:
            downloadDataProcess = getString(R.string.download_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.download_mission));
            mProgressDialog.setMessage(downloadDataProcess);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 66:
            downloadDataProcess = getString(R.string.download_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.syning_company_task));
            mProgressDialog.setMessage(downloadDataProcess);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 58:
            String uploadData = getString(R.string.upload_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.upload_mission));
            mProgressDialog.setMessage(uploadData);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 59:
            uploadData = getString(R.string.upload_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.upload_mission_detail));
            mProgressDialog.setMessage(uploadData);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 57:
            // Resets the dialog for attachment upload and adds the exit button. Pressing it always
            // hides the buttons, and it sends message 39 only once case 31 has created
            // mChildHandler.
            String uploadAttachmentTips = getString(R.string.upload_current_progress, 0);
            mProgressDialog.setTitle(getString(R.string.upload_attachment));
            mProgressDialog.setMessage(uploadAttachmentTips);
            mProgressDialog.setProgress(0);
            mProgressDialog.setButtonsVisible(true);
            mProgressDialog.setOkButton(getString(R.string.exit), new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (mChildHandler != null) {
                                                    mChildHandler.sendEmptyMessage(39);
                                                }
                                                mProgressDialog.setButtonsVisible(false);
                                            }
                                        }
            );
            break;
        case 126:
            String downloadDoneTask = getString(R.string.download_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.download_qpi_done_task));
            mProgressDialog.setMessage(downloadDoneTask);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 127:
            String downloadOutTask = getString(R.string.download_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.download_qpi_out_task));
            mProgressDialog.setMessage(downloadOutTask);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 108:
        // Cases 108 and 130 share the same title and parsing.
        case 130:
            String EquipProcess = getString(R.string.download_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.download_equip_route_addr_text));
            mProgressDialog.setMessage(EquipProcess);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 50:
            // Upgrade progress starts at "0%" without reading obj.
            mProgressDialog.setTitle(getString(R.string.upgrade_in_progress));
            mProgressDialog.setMessage(getString(R.string.download_current_progress, "0%"));
            mProgressDialog.setProgress(0);
            break;
        case 51:
            // The file path comes from tag. A null or empty tag opens nothing.
            String path = "";
            if (null != tag) {
                path = (String) tag;
            }
            if (path != null && !TextUtils.isEmpty(path)) {
                AppUtils.openFile(path, QPIMainActivity.this);
            }
            break;
        case 52:
            // After a successful sync, closes both dialogs, broadcasts the refresh and recounts
            // the labels, then shows the success dialog.
            if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
                mAttachmentDialog.dismiss();
            }
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            refreshData();
            AppUtils.showSyncSuccessDialog(this);
            break;
        case 63:
            // Opens the authorize screen before closing the dialog, then returns 405 and finishes.
            // Unlike the cases below, it does not call logoutUser.
            startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
            if (null != mProgressDialog && mProgressDialog.isShowing()
                    && !isFinishing()) {
                mProgressDialog.dismiss();
            }
            setResult(405);
            finish();
            break;
        case 54:
            // The only case that calls show(). The progress cases update the dialog whether or not
            // it is showing.
            mProgressDialog.setTitle(R.string.please_wait_for_a_sec);
            mProgressDialog.setMessage("");
            mProgressDialog.show();
            break;
        case 56:
            mProgressDialog.setButtonsVisible(false);
            break;
        case 53:
            // Cases 53, 68, 404, 129 and 69 follow one pattern: close the dialog if showing, toast
            // the matching message, start logout, return 405 and finish right away.
            if (null != mProgressDialog && mProgressDialog.isShowing()
                    && !isFinishing()) {
                mProgressDialog.dismiss();
            }
            Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
            logoutUser();
            setResult(405);
            finish();
            break;
        case 68:
            if (null != mProgressDialog && mProgressDialog.isShowing()
                    && !isFinishing()) {
                mProgressDialog.dismiss();
            }
            Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
            logoutUser();
            setResult(405);
            finish();
            break;
        case 404:
            if (null != mProgressDialog && mProgressDialog.isShowing()
                    && !isFinishing()) {
                mProgressDialog.dismiss();
            }
            Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
            logoutUser();
            setResult(405);
            finish();
            break;
        case 129:
            if (null != mProgressDialog && mProgressDialog.isShowing()
                    && !isFinishing()) {
                mProgressDialog.dismiss();
            }
            Toast.makeText(this, R.string.sync_user_locked, Toast.LENGTH_LONG).show();
            logoutUser();
            setResult(405);
            finish();
            break;
        case 69:
            if (null != mProgressDialog && mProgressDialog.isShowing()
                    && !isFinishing()) {
                mProgressDialog.dismiss();
            }
            Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
            logoutUser();
            setResult(405);
            finish();
            break;
        case 70:
            // Cases 70 and 71 close the dialog and toast without ending the session. Case 74 only
            // toasts.
            if (null != mProgressDialog && mProgressDialog.isShowing()
                    && !isFinishing()) {
                mProgressDialog.dismiss();
            }
            Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
            break;
        case 71:
            if (null != mProgressDialog && mProgressDialog.isShowing()
                    && !isFinishing()) {
                mProgressDialog.dismiss();
            }
            Toast.makeText(this, R.string.qpi_validate_fail, Toast.LENGTH_SHORT).show();
            break;
        case 74:
            Toast.makeText(this, R.string.qpi_task_validate_fail, Toast.LENGTH_SHORT).show();
            break;
        case 75:
            // Closes the progress dialog before the time error dialog is shown over this activity.
            if (null != mProgressDialog && mProgressDialog.isShowing() && !isFinishing()) {
                mProgressDialog.dismiss();
            }
            AppUtils.showTimeErrorDialog(this);
            break;
        case 77:
            // Cases 77, 78 and 97 follow the same parsing as the other progress cases, each with
            // its own title.
            String uploadAttachmentRecordProcess = getString(R.string.upload_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.submit_leave_request));
            mProgressDialog.setMessage(uploadAttachmentRecordProcess);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 78:
            String downloadBatchTypeProcess = getString(R.string.download_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.load_leave_request_type));
            mProgressDialog.setMessage(downloadBatchTypeProcess);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        case 97:
            String downloadDataProcess2 = getString(R.string.download_current_progress, obj);
            mProgressDialog.setTitle(getString(R.string.load_authorized_project));
            mProgressDialog.setMessage(downloadDataProcess2);
            mProgressDialog.setProgress(Integer.valueOf(obj.substring(0, obj.length() - 1)));
            break;
        default:
            break;
        }
    }
}
