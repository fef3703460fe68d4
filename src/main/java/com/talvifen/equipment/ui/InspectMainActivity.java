/*
 * Hosts the pending, done and overdue task lists as child activities inside a sliding-menu body,
 * and keeps their counts in the sidebar labels. A sidebar click goes through selectTab, which
 * recolors the labels and calls switchTab only when the tab index changes; switchTab starts the
 * child through the LocalActivityManager and swaps its decor view into the body. TaskCountTask
 * runs three provider queries on a worker thread and writes the counts back to the labels; it runs
 * at creation, on a refresh broadcast and after a successful sync. The sync row runs
 * EquipmentSyncTask2 on the HTTP pool with this activity as listener, and onMessage turns its
 * codes into dialogs, toasts or a logout. NFC foreground dispatch is enabled in onResume and
 * disabled in onPause, and tag text from onNewIntent reaches the pending-task child only while
 * that tab is current.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.PendingIntent;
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
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.equipment.sync.EquipmentSyncTask2;
import com.talvifen.util.AppUtils;
import com.talvifen.util.Size;
import com.talvifen.util.MessageRunnable;
import com.talvifen.thread.ThreadPools;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.TaskCallback;
import com.selnedor.openfire.xmpp.XmppManager;
import com.melvirex.xiaomi.PushController;

import java.io.UnsupportedEncodingException;

/**
 * Implements MessageListener2 to receive sync progress through onMessage, and TaskCallback so the
 * logout task can call onTaskStarted and onTaskFinished.
 */
@SuppressLint("NewApi")
public class InspectMainActivity extends ActivityGroup implements MessageRunnable.MessageListener2, TaskCallback {

    /**
     * Static so getSlidingMenuView can return it without a reference to the activity; each
     * initViews call overwrites it with the newest instance's view.
     */
    private static SlidingMenuView slidingMenuView = null;

    /*
     * 1、待处理 2、已处理 3、逾期
     */

    private final int PENDING_TASK_INDEX = 0;

    /**
     * The tab indexes are compared only against mCurrentIndex, and they never index an array.
     */
    private final int DONE_TASK_INDEX   = 1;

    private final int OVERDUE_TASK_INDEX   = 2;

    /**
     * The sliding menu's body; switchTab removes all of its children before adding the new child's
     * view.
     */
    private ViewGroup tabcontent = null;

    private TextView tvPendingTask = null;

    private LinearLayout pendingTaskLayout = null;

    private TextView tvDoneTask = null;

    private LinearLayout doneTaskLayout = null;

    private TextView overdueTask = null;

    private LinearLayout overdueTaskLayout = null;

    private LinearLayout synLayout = null;

    private Resources resources = null;

    /**
     * Starts equal to PENDING_TASK_INDEX, so the selectTab(pendingTaskLayout) call in onCreate
     * does not start the pending child a second time after the explicit switchTab.
     */
    private int mCurrentIndex = 0;

    private ProgressDialog mProgressDialog = null;

    private AlertDialog mAttachmentDialog = null;

    /**
     * 对应上传附件的提示
     */
    private TextView mAttachmentMessage = null;

    /**
     * 已上传的附件数量
     */
    private TextView mAttachmentProcess = null;

    /**
     * 上传的百分比
     */
    private TextView mAttachmentPercentage = null;

    /**
     * 上传附件比率的progressbar
     */
    private ProgressBar mAttachmentProcessBar = null;

    /**
     * Used only by the attachment dialog's exit button, which sends message 39 to it when it is
     * non-null.
     */
    private Handler mChildHandler = null;

    private String userId = null;

    /**
     * Request code checked in onActivityResult; results for other request codes are ignored there.
     */
    private final int REQUEST_EXIT_ACTIVITY = 0x916;

    /**
     * Read from the launching intent, forwarded to every child tab, and used in the count queries,
     * where 0 stands for both categories '1' and '2'.
     */
    private int mTaskCategory = 1;// 任务类型

    /**
     * These four fields are set only by initNfc when an adapter exists and is enabled; otherwise
     * pendingIntent stays null and onResume never enables dispatch.
     */
    private PendingIntent pendingIntent;
    private NfcAdapter nfcAdapter;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inspect_main);

        // Must be read before switchTab, which copies it into the child's intent.
        mTaskCategory = getIntent().getIntExtra("extra_data_name", 1);
        // Views must exist before onConfigurationChanged resizes the sidebar rows and before
        // switchTab fills tabcontent.
        initViews();
        userId = QPIApplication.getPreference("userId", "");
        onConfigurationChanged(getResources().getConfiguration());
        switchTab(inspectTaskActivity.class);// 默认展现待处理的任务
        // Must stay ahead of selectTab, which reads colors through resources.
        resources = getResources();
        selectTab(pendingTaskLayout);
        // The receiver registered here is unregistered in onDestroy, so each creation registers it
        // once.
        registerTaskReceiver();
        new TaskCountTask().execute();
        initNfc();
    }

    private void initNfc() {
        // Returns null on devices without NFC hardware.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // isNfcEnabled also shows a toast when the adapter exists but NFC is switched off. NFC is
        // checked only here, so turning it on later has no effect until the activity is created
        // again.
        if(isNfcEnabled() && nfcAdapter != null){
            // activity开启时激活组件，类似栈中的开关
            pendingIntent = PendingIntent.getActivity(this, 0,new Intent(this, getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // 监测到标签时的Intent过滤器说明（filter按照优先级，高-低依次启动Activity）
            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            filter.addCategory("*/*");
            try {
                // Limits NDEF dispatch to tags whose data maps to the text/plain MIME type; the
                // exception can only come from a malformed type string.
                filter.addDataType("text/plain");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                e.printStackTrace();
            }
            // 多过滤时，前台优先级
            mFilters = new IntentFilter[]{filter};
            // 科技支持，添加所有种类的NFC标签。可以连接使用，之后nfc交接会重新分析并选择最合适的app处理
            mTechLists = new String[][]{new String[]{MifareClassic.class.getName()},
                    new String[]{NfcA.class.getName()}};
        }
    }

    /**
     * Returns false when there is no adapter, or shows a toast and returns false when NFC is off;
     * it returns true only when the adapter is present and enabled.
     */
    private Boolean isNfcEnabled () {
        Boolean isEnabled = true;
        if (nfcAdapter == null) {
            isEnabled = false;
        }else if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
            Toast.makeText(this, "如需使用NFC请在系统设置中启用NFC！", Toast.LENGTH_SHORT).show();
            isEnabled = false;
        }
        return isEnabled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch must be enabled only while resumed; onPause disables it again.
        if (nfcAdapter != null && pendingIntent != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, mFilters, mTechLists);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        super.onNewIntent(intent);
        // The SINGLE_TOP pending intent delivers tag intents to this running instance instead of
        // starting a new one. A TECH_DISCOVERED intent may carry no NDEF messages, in which case
        // code stays empty.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())){
            String code = "";
            Parcelable[] rawmsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawmsgs != null) {
                // Only the first record of the first message is read, and its whole payload is
                // decoded as UTF-8 text.
                NdefMessage msg = (NdefMessage) rawmsgs[0];

                NdefRecord record = msg.getRecords()[0];
                if (record != null) {
                    try {
                        code = new String(record.getPayload(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    code = "";
                }
            }

            NoticeLogger.infoWithTag("onNewIntent", "nfc code:" + code);

            // The child is looked up by its class name, the same id switchTab uses when starting
            // it. The code goes to the child only while the pending tab is current; for example, a
            // scan made while the done tab is shown is logged and then dropped.
            if (getLocalActivityManager().getActivity(inspectTaskActivity.class.getName()) instanceof inspectTaskActivity) {
                if (mCurrentIndex == PENDING_TASK_INDEX) {
                    ((inspectTaskActivity) getLocalActivityManager().getActivity(inspectTaskActivity.class.getName())).handleScanResult(code);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 隐藏监测
        if(nfcAdapter != null){
            // Pairs with enableForegroundDispatch in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in registerTaskReceiver during onCreate.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_EXIT_ACTIVITY){
            // Result 405 logs out and closes this screen, 2324 only closes it, and any other
            // result leaves it open.
            if(resultCode == 405){
                this.logout();
                this.finish();
            } else if (resultCode == 2324) {
                this.finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape always switches the rows to weighted heights. In portrait, the row height is
        // the decoded pixel height of the sidebar_click drawable, or 80 if decoding fails, and
        // weights are used only when eight such rows would be taller than the screen.
        Size screenSize = AppUtils.getScreenSize(this);
        int height = 0;
        boolean shouldAdjustWithPercentage = false;
        if (screenSize.height < screenSize.width) {
            shouldAdjustWithPercentage = true;
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sidebar_click);
            if (bitmap != null) {
                height = bitmap.getHeight();
            } else {
                height = 80;
            }
            // Example: a drawable 150 pixels high on a 1100-pixel screen gives 1200 > 1100, so
            // weights are used; at 120 pixels, 960 fits and each row gets a fixed height of 120.
            if (8 * height > screenSize.height) {
                shouldAdjustWithPercentage = true;
            } else {
                shouldAdjustWithPercentage = false;
            }
        }
        setSideBarLayout(pendingTaskLayout, height, shouldAdjustWithPercentage);
        setSideBarLayout(doneTaskLayout, height, shouldAdjustWithPercentage);
        setSideBarLayout(overdueTaskLayout, height, shouldAdjustWithPercentage);
        setSideBarLayout(synLayout, height, shouldAdjustWithPercentage);
    }

    /**
     * The cast requires each row's parent to be a LinearLayout. Weighted mode sets height 0 and
     * weight 1 so the rows split the parent's space by weight; fixed mode sets the given height
     * and weight 0.
     */
    private void setSideBarLayout(LinearLayout view, int height, boolean shouldAdjustWithPercentage) {
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) view.getLayoutParams();
        p.height = (shouldAdjustWithPercentage ? 0 : height);
        p.weight = (shouldAdjustWithPercentage ? 1 : 0);
        view.setLayoutParams(p);
    }

    private void initViews() {
        // Stored in the static field so that getSlidingMenuView can return it.
        slidingMenuView = ((SlidingMenuView) this.findViewById(R.id.sliding_menu_view));
        tabcontent = (ViewGroup) slidingMenuView.findViewById(R.id.sliding_body);

        tvPendingTask = (TextView) findViewById(R.id.tvPendingTask);
        pendingTaskLayout = (LinearLayout) findViewById(R.id.pending_task_layout);
        // The three tab rows share one listener that switches tabs, while the sync row gets the
        // right-bar listener.
        pendingTaskLayout.setClickable(true);
        pendingTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);

        tvDoneTask = (TextView) findViewById(R.id.tvDoneTask);
        doneTaskLayout = (LinearLayout) findViewById(R.id.done_task_layout);
        doneTaskLayout.setClickable(true);
        doneTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);
        overdueTask = (TextView)findViewById(R.id.overdueTask);
        overdueTaskLayout = (LinearLayout)findViewById(R.id.overdue_task_layout);
        overdueTaskLayout.setClickable(true);
        overdueTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);

        synLayout = (LinearLayout) findViewById(R.id.syn_layout);
        synLayout.setClickable(true);
        synLayout.setOnClickListener(onRightSideBarLayoutClickedListener);
    }

    private View.OnClickListener onSideBarLayoutClickedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Switches the tab first, then broadcasts the close-left-bar action so the menu can
            // close.
            selectTab(v);

            Intent intent = new Intent("CLOSE LEFT BAR BROADCAST ACTION");
            InspectMainActivity.this.sendBroadcast(intent);
        }
    };

    private View.OnClickListener onRightSideBarLayoutClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // handleClick runs only when AppUtils.isDoubleClick returns true for the view.
            if (AppUtils.isDoubleClick(v)) {
                handleClick(v);
            }
        }

        private void handleClick(View v) {
            Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
            InspectMainActivity.this.sendBroadcast(intent);

            if (v == synLayout) {
                // A sync is started only when the application's in-progress flag is false;
                // otherwise a toast is shown and nothing else happens.
                if (QPIApplication.getBoolean("IS_SYNC_EQUIPMENT_IN_PROGRESS", false)) {
                    Toast.makeText(InspectMainActivity.this, R.string.sync_in_background, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // 执行这个同步，会跳到InspectMainActivity的onMessage中，其中一个消息是提醒进行数据附件下载
                    ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {

                                                             // The task object is created on the UI thread when
                                                             // the Runnable is built, but runs on a pool thread;
                                                             // this activity is passed as both context and
                                                             // message listener.
                                                             EquipmentSyncTask2 task = new EquipmentSyncTask2(InspectMainActivity.this,
                                                                     InspectMainActivity.this);

                                                             @Override
                                                             public void run() {
                                                                 task.run();
                                                             }
                                                         }
                    );
                }
            }
        }
    };

    private void selectTab(View v) {

        // All three labels go back to the normal color first, so only the chosen one ends up
        // highlighted; a view that is none of the three tabs leaves every label in the normal
        // color.
        int normalColor = resources.getColor(android.R.color.tertiary_text_light);
        tvPendingTask.setTextColor(normalColor);
        tvDoneTask.setTextColor(normalColor);
        overdueTask.setTextColor(normalColor);

        // 选择的侧边栏背景
        v.setSelected(true);

        int selectedColor = resources.getColor(R.color.side_bar_color_selected);
        if(v == pendingTaskLayout){
            tvPendingTask.setTextColor(selectedColor);
            // switchTab runs only when the index changes, so clicking the tab that is already
            // shown keeps its child view as it is.
            if(mCurrentIndex != PENDING_TASK_INDEX){
                mCurrentIndex = PENDING_TASK_INDEX;
                switchTab(inspectTaskActivity.class);
            }
            doneTaskLayout.setSelected(false);
            overdueTaskLayout.setSelected(false);

            // Each tab choice also broadcasts the close-right-bar action.
            sendBroadcast(new Intent("CLOSE RIGHT BAR BROADCAST ACTION"));
        }else if(v == doneTaskLayout){
            tvDoneTask.setTextColor(selectedColor);
            if(DONE_TASK_INDEX != mCurrentIndex){
                mCurrentIndex = DONE_TASK_INDEX;
                switchTab(InspectDealedTaskActivity.class);
            }
            pendingTaskLayout.setSelected(false);
            overdueTaskLayout.setSelected(false);

            sendBroadcast(new Intent("CLOSE RIGHT BAR BROADCAST ACTION"));
        } else if (v == overdueTaskLayout) {
            overdueTask.setTextColor(selectedColor);
            if (OVERDUE_TASK_INDEX != mCurrentIndex) {
                mCurrentIndex = OVERDUE_TASK_INDEX;
                switchTab(InspectOverdueTaskActivity.class);
            }
            doneTaskLayout.setSelected(false);
            pendingTaskLayout.setSelected(false);

            sendBroadcast(new Intent("CLOSE RIGHT BAR BROADCAST ACTION"));
        }
    }

    /**
     * Returns the menu from the most recent initViews call, or null before any activity has run
     * it.
     */
    public static SlidingMenuView getSlidingMenuView() {
        return slidingMenuView;
    }

    private void switchTab(Class<?> cls) {
        // The child intent carries the same task category under the same extra key this activity
        // was started with.
        Intent intent = new Intent(this, cls);
        intent.putExtra("extra_data_name", mTaskCategory);
        // The class name is the child's id in the LocalActivityManager, so each tab class has one
        // entry there, and onNewIntent finds it by the same name.
        View view = getLocalActivityManager().startActivity(cls.getName(), intent).getDecorView();
        tabcontent.removeAllViews();
        tabcontent.addView(view);
        // Focus is moved to the new child view so that key and touch focus land inside the shown
        // tab.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /**
     * Called after a successful sync: the broadcast lets listeners reload their data, and the task
     * refreshes the sidebar counts.
     */
    private void refreshData() {
        sendBroadcast(new Intent("REFRESH DATA ACTION"));
        new TaskCountTask().execute();
    }

    private void registerTaskReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // The finish action closes this activity with result 405, and the refresh-number action
        // reruns the count task.
        intentFilter.addAction("FINISH ACTIVITY BROADCAST ACTION");
        intentFilter.addAction("REFRESH_TASK_NUMBER_ACTION");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // onTaskFinished sends this same finish action, so a logout also closes this activity
            // with result 405.
            if ("FINISH ACTIVITY BROADCAST ACTION".equals(action)) {
                InspectMainActivity.this.setResult(405);
                finish();
            } else if ("REFRESH_TASK_NUMBER_ACTION".equals(action)) {
                new TaskCountTask().execute();
            }
        }

    };

    /**
     * Built on the UI thread, where it takes the content resolver; the queries run in
     * doInBackground and the labels are updated in onPostExecute on the UI thread.
     */
    private class TaskCountTask extends AsyncTask<Void, Void, Integer[]> {

        private ContentResolver contentResolver;

        public TaskCountTask() {
            contentResolver = getContentResolver();
        }

        @Override
        protected Integer[] doInBackground(Void... params) {
            return loadTaskCounts(params);
        }

        /**
         * The three queries differ only in the state filter: in (0,4) for pending, '1' for done
         * and '2' for overdue. Each also requires (currId = user or helpUserFlag = '1'), cycle <>
         * '0', userId = user, and the category filter; each count is the cursor's row count.
         */
        protected Integer[] loadTaskCounts(Void... arg0) {
            Integer[] numbers = new Integer[3];
            String selection = "(currId ='" + userId + "' or helpUserFlag ='1') ";
            //待处理任务，状态为0或者4
            selection += " AND (taskState in(0,4) ) AND cycle <>'0'  AND userId ='" + userId + "'";// 状态为待处理
            // Example: category 2 adds "taskCategory IN ('2')", while category 0 adds "IN
            // ('1','2')".
            if (mTaskCategory != 0) {

                selection += (" AND taskCategory IN (" + "'" + mTaskCategory + "'" + ")");
            } else {
                selection += (" AND taskCategory IN ('1','2')");
            }
            Cursor cursor = contentResolver.query(QPIPhoneProvider.INSPECT_TASK_URI, null, selection, null,
                    null);
            numbers[0] = (cursor != null ? cursor.getCount() : 0);
            cursor.close();
            //已处理任务，任务类型为全部/设备类型/责任区类型，状态为1
            selection = "(currId ='" + userId + "' or helpUserFlag ='1') ";
            selection += " AND taskState ='1'  AND cycle <>'0'  AND userId ='" + userId + "'";// 状态为已完成
            if (mTaskCategory != 0) {
                selection += (" AND taskCategory IN (" + "'" + mTaskCategory + "'" + ")");
            } else {
                selection += (" AND taskCategory IN ('1','2')");
            }
            cursor = contentResolver.query(QPIPhoneProvider.INSPECT_TASK_URI, null, selection, null, null);
            numbers[1] = (cursor != null ? cursor.getCount() : 0);
            cursor.close();
            //逾期任务，任务类型为全部/设备类型/责任区类型，状态为2
            selection = "(currId ='" + userId + "' or helpUserFlag ='1') ";
            selection += " AND taskState ='2'  AND cycle <>'0'  AND userId ='" + userId + "'";// 状态为已逾期
            if (mTaskCategory != 0) {
                selection += (" AND taskCategory IN (" + "'" + mTaskCategory + "'" + ")");
            } else {
                selection += (" AND taskCategory IN ('1','2')");
            }
            cursor = contentResolver.query(QPIPhoneProvider.INSPECT_TASK_URI, null, selection, null, null);
            numbers[2] = (cursor != null ? cursor.getCount() : 0);
            cursor.close();
            // Index 0 is pending, 1 is done and 2 is overdue, the order that showTaskCounts reads.
            return numbers;
        }

        @Override
        protected void onPostExecute(Integer[] result) {
            showTaskCounts(result);
        }

        protected void showTaskCounts(Integer[] result) {
            super.onPostExecute(result);
            // Each label becomes the string resource followed by the count in parentheses, for
            // example the pending text followed by "(3)".
            String text = resources.getString(R.string.pending_task) + "(" + result[0] + ")";
            tvPendingTask.setText(text);
            text = resources.getString(R.string.done_task) + "(" + result[1] + ")";
            tvDoneTask.setText(text);
            text = resources.getString(R.string.time_out_task) + "(" + result[2] + ")";
            overdueTask.setText(text);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and ignored; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void logout() {
        // Passes this activity as the callback; onTaskStarted and onTaskFinished below are the
        // TaskCallback hooks it implements.
        new CallbackTask(this).execute(-1);
    }

    @Override
    public void onMessage(int what, String msg, Object obj) {

        // Cases that only call setMessage on mProgressDialog expect it to exist already, created
        // by one of the show cases (81, 116, 124, 67, 50 or 54).
        switch (what) {
            case 31:
                // Both dialogs are closed before the failure alert is shown. Retry starts a fresh
                // EquipmentSyncTask2 on the HTTP pool, the same way the sync row does, and cancel
                // only closes the alert.
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing() && !isFinishing()) {
                    mAttachmentDialog.dismiss();
                }
                new AlertDialog.Builder(this).setTitle(R.string.syc_failed)
                        .setMessage(msg == null ? getString(R.string.syc_failed) : msg)
                        .setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {

                                                                 EquipmentSyncTask2 task = new EquipmentSyncTask2(InspectMainActivity.this,
                                                                         InspectMainActivity.this);

                                                                 @Override
                                                                 public void run() {
                                                                     task.run();
                                                                 }
                                                             }
                        );
                    }
                }).setNegativeButton(R.string.cancel, null).show();
                break;
            case 32:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.please_wait_for_a_sec));
                break;
            case 33:
                Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
                AppUtils.checkWifiOrPrompt(this);
                break;
            case 48:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_data_in_progress));
                break;
            case 118:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.writting_data_remind));
                break;
            case 81:
                // The current dialog is passed in and the returned one replaces the field, so the
                // later setMessage cases update this dialog.
                mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.task_sync_remind, true, false,
                        mProgressDialog);
                break;
            case 116:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.road_record_sync_remind, true, false,
                        mProgressDialog);
                break;
            case 124:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.inspect_task_record_sync_remind, true, false,
                        mProgressDialog);
                break;
            case 68:
                // Cases 68, 69, 53 and 404 all dismiss the progress dialog while the activity is
                // not finishing, show their own toast, log out, set result 405 and finish.
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
                logout();
                setResult(405);
                finish();
                break;
            case 69:
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
                logout();
                setResult(405);
                finish();
                break;
            case 53:
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
                logout();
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
                // On success both dialogs are closed, and the child lists and sidebar counts are
                // refreshed before the toast.
                refreshData();
                Toast.makeText(this, getString(R.string.syc_successfully), Toast.LENGTH_LONG).show();
                break;
            case 38:
                String attachmentDialogMessage = "";
                // obj is cast to String and becomes the attachment dialog's message; when obj is
                // null the message is empty.
                if (null != obj) {
                    attachmentDialogMessage = (String) obj;
                }
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.upload_attachment));
                // A new dialog is built when none exists or the old one is hidden; a dialog that
                // is still showing is reused, with its counters reset to zero.
                if (mAttachmentDialog == null || (!mAttachmentDialog.isShowing() && !isFinishing())) {
                    View mView = View.inflate(this, R.layout.processdialog, null);
                    mAttachmentMessage = (TextView) mView.findViewById(R.id.message);
                    mAttachmentProcess = (TextView) mView.findViewById(R.id.process);
                    mAttachmentPercentage = (TextView) mView.findViewById(R.id.percentage);
                    mAttachmentProcessBar = (ProgressBar) mView.findViewById(R.id.progress_horizontal);
                    mAttachmentMessage.setText(attachmentDialogMessage);
                    mAttachmentProcess.setText("0");
                    mAttachmentPercentage.setText("0%");
                    mAttachmentProcessBar.setProgress(0);
                    mAttachmentDialog = new AlertDialog.Builder(this)
                            .setView(mView)
                            .setTitle(R.string.upload_attachment)
                            .setNegativeButton(R.string.exit,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            if (mChildHandler != null) mChildHandler.sendEmptyMessage(39);
                                        }
                                    }).create();
                    // Not cancelable, so the dialog closes only through its exit button or a later
                    // message from the sync.
                    mAttachmentDialog.setCancelable(false);
                    mAttachmentDialog.show();
                } else {
                    mAttachmentMessage.setText(attachmentDialogMessage);
                    mAttachmentProcess.setText("0");
                    mAttachmentPercentage.setText("0%");
                    mAttachmentProcessBar.setProgress(0);
                }
                break;

            case 49:
                // msg must be a decimal integer string, because Integer.parseInt throws on
                // anything else. The same value is shown as both count and percent: "40" shows
                // "40" and "40%" and sets the bar to 40. The update happens only while the dialog
                // is showing.
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
                    mAttachmentProcess.setText("" + msg);
                    mAttachmentPercentage.setText(msg + "%");
                    mAttachmentProcessBar.setProgress(Integer.parseInt(msg));
                }
                break;

            case 56:
                if (mAttachmentDialog != null && mAttachmentDialog.isShowing() && !isFinishing()) {
                    mAttachmentDialog.dismiss();
                }
                break;

            case 67:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.begin_authorize, true, false,
                        mProgressDialog);
                break;
            case 63:
                // This path opens the authorization screen and finishes with result 405, without
                // calling logout.
                startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
                // 当二次授权失败时进入二次授权失败界面，而不是弹出提示框
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                setResult(405);
                finish();
                break;
            case 404:
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
                logout();
                setResult(405);
                finish();
                break;
            case 75:
                if (!isFinishing()) {
                    mProgressDialog.dismiss();
                }
                // The progress dialog is dismissed only while the activity is not finishing; the
                // time-error dialog is still shown either way.
                AppUtils.showTimeErrorDialog(this);
                break;
            case 70:
                // The activity stays open after the server-problem toast.
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
                break;

            case 115:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_device_infor_remind));
                break;

            case 82:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.task_down_remind));
                break;

            case 83:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.task_detaile_down_remind));
                break;
            case 117:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.standard_down_remind));
                break;
            case 57:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.upload_attachment));
                break;
            case 43:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_attachment));
                break;
            case 50:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.upgrade_in_progress, true, false,
                        mProgressDialog);
                break;
            case 51:
                String path = "";
                // obj is taken as a file path, and a file is opened only when the path is
                // non-empty.
                if (obj != null) {
                    path = (String) obj;
                }
                if (path != null && !TextUtils.isEmpty(path)) {
                    AppUtils.openFile(path, this);
                }
                break;

            case 54:
                mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.login_in_progress, true, false,
                        mProgressDialog);
                break;
            // Codes not listed here are ignored.
            default:
                break;
        }
    }

    /**
     * The taskId is not used. Push is stopped, state "1" is sent over XMPP, and the saved account
     * is cleared.
     */
    @Override
    public void onTaskStarted(Integer taskId) {
        PushController.stopPush(this);
        XmppManager.sendState("1");
        XmppManager.clearSavedAccount();
    }

    @Override
    public void onTaskFinished(Integer taskId) {
        // The XMPP connection reference is cleared first. The finish broadcast then closes this
        // activity and any other receiver of that action, and the login screen is started from
        // this activity.
        XmppManager.mXMPPConnection = null;
        Intent intent = new Intent(QPIApplication.context, QPILoginActivity.class);
        sendBroadcast(new Intent("FINISH ACTIVITY BROADCAST ACTION"));
        startActivity(intent);
    }
}
