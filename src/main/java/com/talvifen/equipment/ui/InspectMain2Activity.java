/*
 * Hosts the inspection task screens as embedded child activities in the body of a SlidingMenuView
 * and shows, in a sidebar, each list with its task count. onCreate inflates the layout and embeds
 * the pending list. It registers a receiver and starts LoadTaskCountsTask, which counts rows from
 * the content provider off the main thread and writes the totals into the sidebar labels. Sidebar
 * clicks swap the embedded activity through startTabActivity, and the sync entry runs an
 * EquipmentSyncTask2 on the HTTP thread pool. onMessage turns numeric codes into progress dialogs,
 * toasts and logout; logout runs a CallbackTask whose callbacks are the onTaskStarted and
 * onTaskFinished methods at the end.
 */
package com.talvifen.equipment.ui;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.talvifen.equipment.sync.EquipmentSyncTask2;
import com.talvifen.thread.ThreadPools;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.Size;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.TaskCallback;
import com.selnedor.openfire.xmpp.XmppManager;
import com.melvirex.xiaomi.PushController;

public class InspectMain2Activity extends ActivityGroup implements MessageRunnable.MessageListener2, TaskCallback {

    /**
     * The three index values are compared with mCurrentIndex in selectSideBar, so choosing the tab
     * that is already shown does not start its activity again.
     */
    private final int PENDING_TASK_INDEX = 0;// 待办任务

    private final int DONE_TASK_INDEX = 1;// 已办任务

    private final int OVERDUE_TASK_INDEX = 2;// 超时任务

    private ViewGroup tabcontent = null;

    /**
     * Static, so getSlidingMenuView can hand it out without an activity reference; it holds
     * whatever the most recent initViews call found, and is null before any onCreate.
     */
    private static SlidingMenuView slidingMenuView = null;

    private TextView tvPendingTask = null;

    private LinearLayout pendingTaskLayout = null;

    private TextView tvDoneTask = null;

    private LinearLayout doneTaskLayout = null;

    private TextView overdueTask = null;

    private LinearLayout overdueTaskLayout = null;

    private LinearLayout synLayout = null;

    private Resources resources = null;

    /**
     * Starts at 0, which equals PENDING_TASK_INDEX, matching the pending list that onCreate embeds
     * first.
     */
    private int mCurrentIndex = 0;

    private ProgressDialog mProgressDialog = null;

    private AlertDialog mAttachmentDialog = null;

    private TextView mAttachmentMessage = null;

    private TextView mAttachmentProcess = null;

    private TextView mAttachmentPercentage = null;

    private ProgressBar mAttachmentProcessBar = null;

    private Handler mChildHandler = null;

    private String userId = null;

    private final int REQUEST_EXIT_ACTIVITY = 2326;

    /**
     * Read from the launching intent and passed on unchanged to every embedded tab activity under
     * the same extra key.
     */
    private int mTaskCategory = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inspect_main2);
        // Falls back to 1 when the launching intent carries no such extra.
        mTaskCategory = getIntent().getIntExtra("extra_data_name", 1);
        initViews();
        userId = QPIApplication.getPreference("userId", "");

        // Called by hand so the sidebar sizing applies at startup and not only after a rotation;
        // it uses the sidebar layouts, so it must follow initViews.
        onConfigurationChanged(getResources().getConfiguration());
        // 默认显示待办任务的界面
        startTabActivity(InspectTask2Activity.class);

        // The resources field is only assigned here, and selectSideBar and showTaskCounts read it,
        // so the selectSideBar call must stay below this line.
        resources = getResources();
        // mCurrentIndex is already the pending index, so this only colours the labels, marks the
        // pending entry selected and sends the close-right-bar broadcast; no second tab activity
        // is started.
        selectSideBar(pendingTaskLayout);
        // Registered here and unregistered in onDestroy; the two calls must stay paired or
        // unregisterReceiver throws.
        registerReceivers();
        new LoadTaskCountsTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 405 logs out before finishing; 2324 only finishes. The 405 value is also what
        // this activity sets for its own caller before finishing after an authentication failure.
        switch (requestCode) {
            case REQUEST_EXIT_ACTIVITY:
                if (resultCode == 405) {
                    logout();
                    finish();
                } else if (resultCode == 2324) {
                    finish();
                }
                break;
        }
    }

    /**
     * In landscape, each of the four sidebar entries gets height 0 and weight 1, so they share the
     * column evenly. In portrait, the height of the sidebar_click bitmap (80 if decoding fails) is
     * tried as a fixed row height. If eight such rows would be taller than the screen, it falls
     * back to weights. Example: bitmap height 120 and screen height 900 gives 960 > 900, so
     * weights are used; with screen height 1280, each entry gets a fixed 120 px and weight 0.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int sidebarHeight;
        boolean longScreen;
        Size size = AppUtils.getScreenSize(this);
        if (size.height < size.width) {
            sidebarHeight = 0;
            longScreen = true;
        } else {
            Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sidebar_click);
            int height = 80;
            if (mBitmap != null) {
                height = mBitmap.getHeight();
            }
            if (height * 8 > size.height) {
                sidebarHeight = 0;
                longScreen = true;
            } else {
                sidebarHeight = height;
                longScreen = false;
            }
        }

        applyLayoutWeight(pendingTaskLayout, sidebarHeight, longScreen);
        applyLayoutWeight(doneTaskLayout, sidebarHeight, longScreen);
        applyLayoutWeight(overdueTaskLayout, sidebarHeight, longScreen);
        applyLayoutWeight(synLayout, sidebarHeight, longScreen);
    }

    /**
     * Height 0 with weight 1 shares the parent's space in proportion; a fixed height with weight 0
     * keeps the row at that height. The cast requires each sidebar entry's parent to be a
     * LinearLayout, or a ClassCastException is thrown.
     */
    private void applyLayoutWeight(LinearLayout layout, int height, boolean layoutWeight) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.height = height;
        layoutParams.weight = layoutWeight ? 1.0f : 0.0f;
        layout.setLayoutParams(layoutParams);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // The tab container is looked up inside the sliding menu, not the whole window, so
        // startTabActivity places child screens in the menu's body.
        slidingMenuView = (SlidingMenuView) findViewById(R.id.sliding_menu_view);
        tabcontent = (ViewGroup) slidingMenuView.findViewById(R.id.sliding_body);

        tvPendingTask = (TextView) findViewById(R.id.tvPendingTask);
        pendingTaskLayout = (LinearLayout) findViewById(R.id.pending_task_layout);
        pendingTaskLayout.setClickable(true);
        pendingTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);

        tvDoneTask = (TextView) findViewById(R.id.tvDoneTask);
        doneTaskLayout = (LinearLayout) findViewById(R.id.done_task_layout);
        doneTaskLayout.setClickable(true);
        doneTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);
        // The done and overdue entries start hidden, yet they stay wired to the same listener and
        // still receive layout params in onConfigurationChanged.
        doneTaskLayout.setVisibility(View.GONE);

        overdueTask = (TextView) findViewById(R.id.overdueTask);
        overdueTaskLayout = (LinearLayout) findViewById(R.id.overdue_task_layout);
        overdueTaskLayout.setClickable(true);
        overdueTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);
        overdueTaskLayout.setVisibility(View.GONE);

        synLayout = (LinearLayout) findViewById(R.id.syn_layout);
        synLayout.setClickable(true);
        // The sync entry gets its own listener; passing it to selectSideBar would mark it selected
        // while leaving all three labels grey.
        synLayout.setOnClickListener(onRightSideBarLayoutClickedListener);
    }

    /**
     * Selection runs first and may swap the embedded activity; only then is the close-left-bar
     * action broadcast to whatever receivers listen for it.
     */
    private View.OnClickListener onSideBarLayoutClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectSideBar(view);
            // 关闭左侧滑出框
            Intent intent = new Intent("CLOSE LEFT BAR BROADCAST ACTION");
            sendBroadcast(intent);
        }
    };

    /**
     * All three labels are reset to grey first, then only the chosen one is recoloured, so exactly
     * one label is highlighted. A tab activity is started only when the index changes, so
     * reselecting the current entry keeps its embedded screen as it is. The other two entries are
     * deselected explicitly, because setSelected on one view does not clear the others.
     */
    private void selectSideBar(View view) {
        // 标签置灰色
        int defaultColor = resources.getColor(android.R.color.tertiary_text_light);
        tvPendingTask.setTextColor(defaultColor);
        tvDoneTask.setTextColor(defaultColor);
        overdueTask.setTextColor(defaultColor);

        view.setSelected(true);
        // 设置选中的tab的背景颜色，字体颜色加深
        int selectedColor = resources.getColor(R.color.side_bar_color_selected);
        if (view == pendingTaskLayout) {
            tvPendingTask.setTextColor(selectedColor);
            if (mCurrentIndex != PENDING_TASK_INDEX) {
                mCurrentIndex = PENDING_TASK_INDEX;
                startTabActivity(InspectTask2Activity.class);
            }
            doneTaskLayout.setSelected(false);
            overdueTaskLayout.setSelected(false);

            // 关闭右侧滑出框
            Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
            sendBroadcast(intent);
        } else if (view == doneTaskLayout) {
            tvDoneTask.setTextColor(selectedColor);
            if (DONE_TASK_INDEX != mCurrentIndex) {
                mCurrentIndex = DONE_TASK_INDEX;
                startTabActivity(InspectDealedTaskActivity.class);
            }
            pendingTaskLayout.setSelected(false);
            overdueTaskLayout.setSelected(false);

            Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
            sendBroadcast(intent);
        } else if (view == overdueTaskLayout) {
            overdueTask.setTextColor(selectedColor);
            if (OVERDUE_TASK_INDEX != mCurrentIndex) {
                mCurrentIndex = OVERDUE_TASK_INDEX;
                startTabActivity(InspectOverdueTaskActivity.class);
            }
            doneTaskLayout.setSelected(false);
            pendingTaskLayout.setSelected(false);
            // 关闭右侧滑出框
            Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
            sendBroadcast(intent);
        }
    }

    private View.OnClickListener onRightSideBarLayoutClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Carries on only when AppUtils.isDoubleClick returns true; otherwise the click is
            // ignored without closing the bar.
            if (!AppUtils.isDoubleClick(view)) {
                return;
            }
            Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
            sendBroadcast(intent);
            if (view == synLayout) {
                // This listener only reads the in-progress flag and never sets it, so the flag
                // must be set elsewhere for the toast branch to be reached.
                boolean isSyncInProgress = QPIApplication.getBoolean("IS_SYNC_EQUIPMENT_IN_PROGRESS", false);
                if(isSyncInProgress){
                    Toast.makeText(InspectMain2Activity.this, R.string.sync_in_background, Toast.LENGTH_SHORT).show();
                } else {
                    ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {
                        // The task is built on the main thread when the click is handled; only its
                        // run method executes on the pool thread.
                        EquipmentSyncTask2 task = new EquipmentSyncTask2(InspectMain2Activity.this, InspectMain2Activity.this);
                        @Override
                        public void run() {
                            task.run();
                        }
                    });
                }
            }
        }
    };

    public static SlidingMenuView getSlidingMenuView() {
        return slidingMenuView;
    }

    /**
     * The class name is used as the LocalActivityManager id, so each tab class maps to one
     * embedded activity record. Its decor view replaces everything in the container, so only one
     * tab is shown at a time. Focus is requested so key and touch input reach the newly shown
     * screen.
     */
    private void startTabActivity(Class<?> tabClass) {
        String activityName = tabClass.getName();
        Intent intent = new Intent(this, tabClass);
        intent.putExtra("extra_data_name", mTaskCategory);
        Window mWindow = getLocalActivityManager().startActivity(activityName, intent);
        View view = mWindow.getDecorView();
        tabcontent.removeAllViews();
        tabcontent.addView(view);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /**
     * Broadcasts a refresh for any list screens listening, then reloads the sidebar counts; it
     * runs after a successful sync (code 52).
     */
    private void refreshData() {
        // 清空原来的任务列表，重新获取任务列表
        Intent intentTask = new Intent("REFRESH DATA ACTION");
        sendBroadcast(intentTask);
        new LoadTaskCountsTask().execute();
    }

    /**
     * The finish action closes this activity with result 405; the count action re-runs
     * LoadTaskCountsTask.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        // 关闭当前activity，注销
        intentFilter.addAction("FINISH ACTIVITY BROADCAST ACTION");
        intentFilter.addAction("REFRESH_TASK_NUMBER_ACTION");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * This activity also sends the finish action itself in onTaskFinished, so a logout ends up
     * here, setting 405 and finishing.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("FINISH ACTIVITY BROADCAST ACTION".equals(action)) {
                InspectMain2Activity.this.setResult(405);
                finish();
            }else if ("REFRESH_TASK_NUMBER_ACTION".equals(action)) {
                new LoadTaskCountsTask().execute();
            }
        }
    };

    /**
     * The resolver is taken when the task is created on the main thread. The queries run in
     * doInBackground, and the labels are updated in onPostExecute on the main thread. Each refresh
     * creates a new instance, so several may overlap, and the last one to finish decides what the
     * labels show.
     */
    private class LoadTaskCountsTask extends AsyncTask<Void, Void, Integer[]> {
        private ContentResolver contentResolver = getContentResolver();

        @Override
        protected Integer[] doInBackground(Void... params) {
            return queryTaskCounts(params);
        }

        @Override
        protected void onPostExecute(Integer[] result) {
            showTaskCounts(result);
        }

        /**
         * All three queries share one filter: currId equal to the user or helpUserFlag '1', cycle
         * not '0', and taskCategory '1' or '2'. Pending takes taskState '0', plus taskState '2'
         * when the category is '2'. Done takes taskState '1', and overdue takes every taskState
         * '2' row. So a category-2 row in state '2' is counted in both pending and overdue.
         */
        protected Integer[] queryTaskCounts(Void... params) {
            Integer[] taskCounts = new Integer[3];
            // Each selection has a single placeholder, bound to userId; String.valueOf turns a
            // null userId into the text "null" instead of throwing.
            String[] selectionArgs = new String[]{String.valueOf(userId)};

            // 查待办任务
            String selection = "(currId =? or helpUserFlag ='1')  AND (taskState ='0'  or (taskState ='2'  AND taskCategory ='2' )) AND cycle <>'0'  AND (taskCategory ='1'  or taskCategory ='2') ";
            Cursor mCursor = contentResolver.query(QPIPhoneProvider.INSPECT_TASK_URI, null, selection, selectionArgs, null);
            // A null cursor counts as 0 tasks, and every cursor is closed right after counting so
            // no cursor stays open across the three queries.
            taskCounts[0] = mCursor != null ? mCursor.getCount() : 0;
            if (mCursor != null) {
                mCursor.close();
            }

            // 查已办任务
            selection = "(currId =? or helpUserFlag ='1')  AND taskState ='1'  AND cycle <>'0'  AND (taskCategory ='1'  or taskCategory ='2') ";
            mCursor = contentResolver.query(QPIPhoneProvider.INSPECT_TASK_URI, null, selection, selectionArgs, null);
            taskCounts[1] = mCursor != null ? mCursor.getCount() : 0;
            if (mCursor != null) {
                mCursor.close();
            }

            // 查超时任务
            selection = "(currId =? or helpUserFlag ='1')  AND taskState ='2'  AND cycle <>'0'  AND (taskCategory ='1'  or taskCategory ='2') ";
            mCursor = contentResolver.query(QPIPhoneProvider.INSPECT_TASK_URI, null, selection, selectionArgs, null);

            taskCounts[2] = mCursor != null ? mCursor.getCount() : 0;
            if (mCursor != null) {
                mCursor.close();
            }
            return taskCounts;
        }

        /**
         * Each label becomes its string resource followed by the count in brackets; for example,
         * result[0] = 5 puts the pending_task text followed by "(5)" on the pending entry. The
         * array order is pending, done, overdue, as filled by queryTaskCounts.
         */
        protected void showTaskCounts(Integer[] result) {
            super.onPostExecute(result);
            String pendingTaskNumber = resources.getString(R.string.pending_task) + "(" + result[0] + ")";
            tvPendingTask.setText(pendingTaskNumber);

            String doneTaskNumber = resources.getString(R.string.done_task) + "(" + result[1] + ")";
            tvDoneTask.setText(doneTaskNumber);

            String overTimeTaskNumber = resources.getString(R.string.time_out_task) + "(" + result[2] + ")";
            overdueTask.setText(overTimeTaskNumber);
        }

    }

    /**
     * Back is consumed by returning true, so the back key never closes this activity; every other
     * key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * This activity is passed as the TaskCallback; its onTaskStarted and onTaskFinished below
     * carry out the logout steps.
     */
    public void logout() {
        new CallbackTask(this).execute(new Integer[]{-1});
    }

    /**
     * Codes 81, 116, 124, 67, 54 and 50 create or replace mProgressDialog through
     * AppUtils.showProgressDialogById, passing the old instance in. Codes such as 32, 82, 83, 48,
     * 118, 117, 115, 57, 43, 404, 68, 69, 53 and 75 use mProgressDialog without a null check. That
     * means one of the creating codes must come first. Codes 404, 68, 69 and 53 share one
     * sequence, differing only in the toast: they log out, set result 405 and finish.
     */
    @Override
    public void onMessage(int what, String error, Object data) {
        switch (what) {

            case 31:
                // sync failed, offer a retry
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
                    mAttachmentDialog.dismiss();
                }
                // The error text is shown when present, otherwise the generic failure string;
                // retry submits a fresh EquipmentSyncTask2 straight to the HTTP pool without
                // checking the in-progress flag.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(R.string.syc_failed);
                dialog.setMessage(error == null ? getString(R.string.syc_failed) : error);
                dialog.setIcon(android.R.drawable.ic_dialog_info);
                dialog.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EquipmentSyncTask2 task = new EquipmentSyncTask2(InspectMain2Activity.this, InspectMain2Activity.this);
                        ThreadPools.HTTP_THREAD_POOL.execute(task);
                    }
                });
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
                break;
            case 32:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.please_wait_for_a_sec));
                break;
            case 33:
                // cannot reach the server
                Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
                AppUtils.checkWifiOrPrompt(this);
                break;
            case 70:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
                break;
            case 49:
                // attachment progress update
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
                    mAttachmentProcess.setText(error + "");
                    mAttachmentPercentage.setText(error + "%");
                    mAttachmentProcessBar.setProgress(Integer.parseInt(error));
                }
                break;
            case 38:
                String message;
                if (data != null) {
                    message = (String) data;
                } else {
                    message = "";
                }
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.upload_attachment));
                // init attachment progress dialog
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
                    mAttachmentMessage.setText(message);
                    mAttachmentProcess.setText("0");
                    mAttachmentPercentage.setText("0%");
                    mAttachmentProcessBar.setProgress(0);
                } else {
                    // create attachment dialog(new)
                    View view = View.inflate(this, R.layout.processdialog, null);
                    mAttachmentMessage = (TextView) view.findViewById(R.id.message);
                    mAttachmentProcess = (TextView) view.findViewById(R.id.process);
                    mAttachmentPercentage = (TextView) view.findViewById(R.id.percentage);
                    mAttachmentProcessBar = (ProgressBar) view.findViewById(R.id.progress_horizontal);
                    mAttachmentMessage.setText(message);
                    mAttachmentProcess.setText("0");
                    mAttachmentPercentage.setText("0%");
                    mAttachmentProcessBar.setProgress(0);
                    mAttachmentDialog = new AlertDialog.Builder(this).setView(view).setTitle(R.string.upload_attachment).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // user canceled
                            if (mChildHandler != null) mChildHandler.sendEmptyMessage(39);
                        }
                    }).create();
                    mAttachmentDialog.setCancelable(false);
                    mAttachmentDialog.show();
                }
                break;
            case 56:
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
                    mAttachmentDialog.dismiss();
                }
                break;
            case 57:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.upload_attachment));
                break;
            case 43:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_attachment));
                break;
            case 52:
                // sync finished successfully
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
                    mAttachmentDialog.dismiss();
                }
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                refreshData();
                Toast.makeText(this, getString(R.string.syc_successfully), Toast.LENGTH_LONG).show();
                break;
            case 404:
                mProgressDialog.dismiss();
                Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
                logout();
                setResult(405);
                finish();
                break;
            case 68:
                mProgressDialog.dismiss();
                Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
                logout();
                setResult(405);
                finish();
                break;
            case 69:
                mProgressDialog.dismiss();
                Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
                logout();
                setResult(405);
                finish();
                break;
            case 53:
                mProgressDialog.dismiss();
                Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
                logout();
                setResult(405);
                finish();
                break;
            case 63:
                // The authorize screen is started before this activity finishes with result 405,
                // so it appears on top.
                startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                setResult(405);
                finish();
                break;
            case 81:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.task_sync_remind, true, false, mProgressDialog);
                break;
            case 82:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.task_down_remind));
                break;
            case 83:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.task_detaile_down_remind));
                break;
            case 48:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_data_in_progress));
                break;
            case 118:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.writting_data_remind));
                break;
            case 116:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.road_record_sync_remind, true, false, mProgressDialog);
                break;
            case 117:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.standard_down_remind));
                break;
            case 115:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_device_infor_remind));
                break;

            case 124:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.inspect_task_record_sync_remind, true, false, mProgressDialog);
                break;

            case 67:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.begin_authorize, true, false, mProgressDialog);
                break;

            case 54:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.login_in_progress, true, false, mProgressDialog);
                break;

            case 51:
                // open the file whose path is passed as data
                if (data != null) {
                    message = (String) data;
                } else {
                    message = "";
                }

                if (message != null && !TextUtils.isEmpty(message)) {
                    AppUtils.openFile(message, this);
                }
                break;
            case 75:
                mProgressDialog.dismiss();
                AppUtils.showTimeErrorDialog(this);
                break;

            case 50:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.upgrade_in_progress, true, false, mProgressDialog);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTaskStarted(Integer id) {
        // Runs when the logout task starts: push is stopped, the state "1" is sent over XMPP, and
        // the saved account is cleared.
        PushController.stopPush(this);
        XmppManager.sendState("1");
        XmppManager.clearSavedAccount();
    }

    @Override
    public void onTaskFinished(Integer id) {
        // The static connection is dropped first. Then the finish broadcast closes this activity
        // and any other receiver of that action, and the login screen is opened.
        XmppManager.mXMPPConnection = null;
        Intent intent = new Intent(QPIApplication.context, QPILoginActivity.class);
        sendBroadcast(new Intent("FINISH ACTIVITY BROADCAST ACTION"));
        startActivity(intent);
    }

}
