/*
 * Shows the signed-in user's authorized projects in a pull-to-refresh list and starts an equipment
 * sync in one of two modes. On each resume, LoadProjectsTask queries the project table through the
 * content resolver on a worker thread and refills the shared list that ProjectAdapter reads. A
 * sync started by pulling down or by the middle button runs EquipmentSyncTask2 on the HTTP thread
 * pool, and its status codes come back through onMessage. A shared-preference flag written before
 * each sync decides whether those codes drive progress dialogs and toasts, or only the pull
 * indicator and a sliding tip banner. Tapping a row opens that project's task screen, and the
 * right button opens a barcode scanner whose result opens the form list.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.equipment.sync.EquipmentSyncTask2;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable.MessageListener2;

import java.util.ArrayList;

/**
 * The activity is both the row click listener and the message listener handed to
 * EquipmentSyncTask2, so sync progress reaches onMessage.
 */
public class EquipmentSelectProjectActivity extends BaseFlingActivity
		implements OnItemClickListener, MessageListener2 {

    private PullToRefreshListView pullToRefreshListView;
    private ListView listView = null;
    private BaseAdapter adapter = null;
    private TextView tvTitle = null;
    /**
     * Backing data for ProjectAdapter. It is created empty in initViews and refilled in place by
     * LoadProjectsTask, so the adapter and onItemClick read the same instance.
     */
    private ArrayList<ProjectInfo> list = null;
    /**
     * Messaged with code 39 when the attachment dialog's exit button is pressed, and only if it is
     * non-null.
     */
    private Handler mChildHandler = null;
    /**
     * Last barcode text returned by the scanner, passed on to the form list.
     */
    private String param = null;
    /**
     * Opened or reused through AppUtils.showProgressDialogById in the dialog mode; the cases that
     * only call setMessage change the text of whatever dialog an earlier case stored here.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Attachment upload dialog and its views, built in case 38 and updated by case 49 while the
     * dialog is showing.
     */
    private AlertDialog mAttachmentDialog = null;
    private TextView mAttachmentMessage = null;
    private TextView mAttachmentProcess = null;
    private TextView mAttachmentPercentage = null;
    private ProgressBar mAttachmentProcessBar = null;
    /**
     * Tip banner that slides in after a successful pull-down sync and is hidden 3000 ms later by
     * myHandler.
     */
    private RelativeLayout mLlTips;
    /**
     * Holds the pull-refresh flag that both sync starters write and onMessage reads back.
     */
    SharedPreferences preferences = QPIApplication.sharedPreferences;
    final int DISAPEAR_TEXT = 1;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the hide animation runs on the UI thread.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DISAPEAR_TEXT:
                    // The Y delta goes from 0 to -1 of the view's own height, so the banner slides
                    // up out of sight over 500 ms as it is set to GONE.
                    TranslateAnimation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                    mShowAction.setDuration(500);
                    mLlTips.setAnimation(mShowAction);
                    mLlTips.setVisibility(View.GONE);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before the listener and adapter setup below, which use the views it
        // looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equipment_index_layout);
        initViews();
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // The flag is set to true before the task starts so onMessage sends results to the
                // pull indicator instead of dialogs; commit writes synchronously, so the value is
                // stored before the task is queued.
                Editor editor = preferences.edit();
                editor.putBoolean(AppConstants.IS_PULLREFRESH_EQUIP_TASK, true);
                editor.commit();
                EquipmentSyncTask2 task = new EquipmentSyncTask2(EquipmentSelectProjectActivity.this, EquipmentSelectProjectActivity.this);
                ThreadPools.HTTP_THREAD_POOL.execute(task);
            }

            // Pull-up is accepted but does nothing.
            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
            }
        });
        adapter = new ProjectAdapter(this);
        // The adapter is set on the inner ListView that PullToRefreshListView wraps.
        listView = pullToRefreshListView.getRefreshableView();
        listView.setAdapter(adapter);
        listView.setDivider(getResources().getDrawable(R.color.darker_gray));
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(this);
        tvTitle.setText(R.string.equip_index_title_text);
    }

    private void initViews() {
        // Looks up the title-bar views and gives the shared middle and right buttons their sync
        // and scan images.
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        Button btnSync = (Button) findViewById(R.id.btnMid);
        btnSync.setBackgroundResource(R.drawable.btn_sync_bg);
        btnSync.setVisibility(View.VISIBLE);
        Button btnScan = (Button) findViewById(R.id.btnRight);
        btnScan.setBackgroundResource(R.drawable.equip_scan);
        mLlTips = (RelativeLayout) this.findViewById(R.id.task_tips);

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listview);
        // Starts empty; rows appear only after LoadProjectsTask finishes.
        list = new ArrayList<ProjectInfo>();
    }

    public void onBtnMidClicked(View view) {

        // Acts only when AppUtils.isDoubleClick(view) returns true.
        if (AppUtils.isDoubleClick(view)) {
            boolean wifiReady =  AppUtils.isWifiReady(this);
            // Uses a second AppUtils class from another package, not the imported one.
            if(com.selnedor.util.AppUtils.isNetworkConnected(this)){
                // With a network connected but Wi-Fi not ready, the user must confirm before
                // syncing; with Wi-Fi ready, or with no connection detected, syncData runs at
                // once.
                if(!wifiReady){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(R.string.syn_without_wifi);
                    dialog.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            syncData();
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.create().show();
                }else{
                    syncData();
                }
            }else{

                syncData();
            }
        }
    }

    private void syncData() {
        // Same as the pull-down path but with the flag false, so onMessage shows progress dialogs,
        // toasts and the success dialog.
        Editor editor = preferences.edit();
        editor.putBoolean(AppConstants.IS_PULLREFRESH_EQUIP_TASK, false);
        editor.commit();
        EquipmentSyncTask2 task = new EquipmentSyncTask2(this, this);
        ThreadPools.HTTP_THREAD_POOL.execute(task);
    }

    public void onBtnRightClicked(View view) {
        Intent intent = new Intent(EquipmentSelectProjectActivity.this, CaptureActivity.class);
        // Request code 409 is matched in onActivityResult to read the scanned barcode.
        startActivityForResult(intent, 409);
    }

    private void loadProjects() {
        // A new task is created on each call, since an AsyncTask instance can be executed only
        // once.
        new LoadProjectsTask().execute();
    }

    public void onBtnBackClicked(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the list on first launch and each time the screen returns to the front.
        loadProjects();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * View holder kept as each row view's tag, so recycled rows skip the findViewById lookups.
     */
    class ProjectItemHolder {
        private TextView name;
        private ImageView image;
    }

    /**
     * Reads the outer list directly, so notifyDataSetChanged must follow each change to it on the
     * main thread.
     */
    private class ProjectAdapter extends BaseAdapter {
        private Context context;

        public ProjectAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the ProjectInfo; onItemClick reads the list
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProjectItemHolder holder;
            // Only new rows are inflated and tinted black; a recycled convertView already carries
            // its holder in the tag.
            if (convertView == null) {
                holder = new ProjectItemHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.text_and_image, null);
                holder.name = (TextView) convertView.findViewById(R.id.tvContent);
                holder.name.setTextColor(getResources().getColor(R.color.black));
                convertView.setTag(holder);
            } else {
                holder = (ProjectItemHolder) convertView.getTag();
            }
            ProjectInfo project = list.get(position);
            holder.name.setText(project.getProjectName());
            return convertView;
        }
    }

    /**
     * Queries on a worker thread and fills the list in onPostExecute on the main thread, so the
     * adapter only sees the list once it is complete.
     */
    private class LoadProjectsTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... arg0) {
            // Selects rows of the signed-in user (the userId preference, empty when absent) whose
            // doAuthorize column is '1'; for user u42 the clause reads userId = 'u42' AND
            // doAuthorize='1'.
            String whereClause = "userId" + " = '" + QPIApplication.getPreference("userId", "") + "' AND " + "doAuthorize" + "=" + "'" + "1" + "'";
            String[] projection = new String[]{"projectId",
                    "projectName"};
            // No sort order is given, so rows keep the order the provider returns.
            return getContentResolver().query(QPIPhoneProvider.PROJECT_TABLE_URI, projection, whereClause, null, null);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // A null cursor leaves the current list and view untouched.
            if (cursor != null) {
                if (list != null && list.size() > 0) {
                    // Empties the list in place so the adapter's reference stays valid.
                    list.removeAll(list);
                }
                // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop runs
                // zero times and the list stays empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ProjectInfo project = new ProjectInfo();
                    project.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
                    project.setProjectName(cursor.getString(cursor.getColumnIndex("projectName")));
                    list.add(project);
                    cursor.moveToNext();
                }
                cursor.close();
                // Redraws only after every row is added and the cursor is closed.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProjectInfo project = list.get(position);
        Intent intent = new Intent();
        intent.setClass(EquipmentSelectProjectActivity.this, EquipmentSecondTaskActivity.class);
        // The next screen reads the extras under the keys 'projectId' and 'projectname', the
        // second in lower case.
        intent.putExtra("projectId", project.getProjectId());
        intent.putExtra("projectname", project.getProjectName());
        startActivity(intent);
    }

    @Override
    public void onMessage(int what, String detail, Object object) {
        String attachMessage = "";
        boolean pullRefresh =  preferences.getBoolean(AppConstants.IS_PULLREFRESH_EQUIP_TASK, false);
        if (!isFinishing()) {
            switch (what) {
                // Cases that call setMessage change the text of a dialog opened by an earlier
                // case, while cases that call showProgressDialogById open one or reuse it.
                case 32:
                    if (!pullRefresh)
                        mProgressDialog.setMessage(AppUtils.getResString(this, R.string.please_wait_for_a_sec));
                    break;
                case 54:
                    if (!pullRefresh)
                        mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.login_in_progress, true, false, mProgressDialog);
                    break;
                case 67:
                    if (!pullRefresh)
                        mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.begin_authorize, true, false, mProgressDialog);
                    break;
                case 81:
                    if (!pullRefresh)
                        mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.task_sync_remind, true, false, mProgressDialog);
                    break;
                case 99:
                    if (!pullRefresh)
                        mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.load_authorized_location, true, false, mProgressDialog);
                    break;
                case 98:
                    if (!pullRefresh)
                        mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.load_authorized_building, true, false, mProgressDialog);
                    break;
                case 48:
                    if (!pullRefresh)
                        mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_data_in_progress));
                    break;
                case 82:
                    if (!pullRefresh)
                        mProgressDialog.setMessage(AppUtils.getResString(this, R.string.task_down_remind));
                    break;
                case 83:
                    if (!pullRefresh)
                        mProgressDialog.setMessage(AppUtils.getResString(this, R.string.task_detaile_down_remind));
                    break;
                case 85:
                    if (!pullRefresh)
                        mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_equip_remind));
                    break;
                case 110:
                    if (!pullRefresh)
                        mProgressDialog.setMessage(AppUtils.getResString(this, R.string.delete_task_detail_remind));
                    break;
                // object, when set, is the text shown in the attachment dialog. A dialog already
                // showing is reset to 0; otherwise a new one is built and made non-cancelable, so
                // only its exit button closes it.
                case 38:
                    if (!pullRefresh) {
                        if (object != null) {
                            attachMessage = (String) object;
                        }
                        mProgressDialog.setMessage(AppUtils.getResString(this, R.string.upload_attachment));
                        if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
                            mAttachmentMessage.setText(attachMessage);
                            mAttachmentProcess.setText("0");
                            mAttachmentPercentage.setText("0%");
                            mAttachmentProcessBar.setProgress(0);
                        } else {
                            View layout = View.inflate(this, R.layout.processdialog, null);
                            mAttachmentMessage = (TextView) layout.findViewById(R.id.message);
                            mAttachmentProcess = (TextView) layout.findViewById(R.id.process);
                            mAttachmentPercentage = (TextView) layout.findViewById(R.id.percentage);
                            mAttachmentProcessBar = (ProgressBar) layout.findViewById(R.id.progress_horizontal);
                            mAttachmentMessage.setText(attachMessage);
                            mAttachmentProcess.setText("0");
                            mAttachmentPercentage.setText("0%");
                            mAttachmentProcessBar.setProgress(0);
                            mAttachmentDialog = new AlertDialog.Builder(this).setView(layout).setTitle(R.string.upload_attachment)
                                    .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Besides closing the dialog, the exit button forwards
                                            // code 39 to mChildHandler when one is set.
                                            if (mChildHandler != null) mChildHandler.sendEmptyMessage(39);
                                        }
                                    }).create();
                            mAttachmentDialog.setCancelable(false);
                            mAttachmentDialog.show();
                        }
                    }
                    break;
                case 57:
                    if (!pullRefresh)
                        mProgressDialog.setMessage(AppUtils.getResString(this, R.string.upload_attachment));
                    break;
                case 61:
                    if (!pullRefresh)
                        mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_mission_attachment));
                    break;
                // detail carries a whole number used for the counter, the percent text and the
                // bar; for detail "40" the views read 40 and 40% and the bar is set to 40. A
                // detail that is not an integer makes Integer.parseInt throw
                // NumberFormatException.
                case 49:
                    if (!pullRefresh)
                        if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
                            mAttachmentProcess.setText("" + detail);
                            mAttachmentPercentage.setText(detail + "%");
                            mAttachmentProcessBar.setProgress(Integer.parseInt(detail));
                        }
                    break;
                // Both modes reload the list. Dialog mode dismisses the progress dialog and shows
                // the success dialog; pull mode ends the indicator and shows the tip banner.
                case 52:
                    if (!pullRefresh) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        loadProjects();
                        AppUtils.showSyncSuccessDialog(EquipmentSelectProjectActivity.this);
                    } else {
                        pullToRefreshListView.onPullDownRefreshComplete();
                        // The Y delta goes from -1 to 0 of the view's own height, so the banner
                        // slides down into place; its hide message is posted 3000 ms later.
                        TranslateAnimation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                        mShowAction.setDuration(500);
                        mLlTips.setAnimation(mShowAction);
                        mLlTips.setVisibility(View.VISIBLE);
                        myHandler.sendEmptyMessageDelayed(DISAPEAR_TEXT, 3000);
                        loadProjects();
                    }
                    break;
                case 56:
                    if (!pullRefresh)
                        if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
                            mAttachmentDialog.dismiss();
                        }
                    break;
                // Dialog mode closes both dialogs and shows a failure toast; pull mode only ends
                // the indicator.
                case 31:
                    if (!pullRefresh) {
                        mProgressDialog.dismiss();
                        if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
                            mAttachmentDialog.dismiss();
                        }
                        Toast.makeText(this, R.string.syc_failed, Toast.LENGTH_LONG).show();
                    } else {
                        pullToRefreshListView.onPullDownRefreshComplete();
                    }
                    break;
                // Cases 53, 68, 404 and 69 each show a toast, open the login screen, set result
                // 405 for the caller and finish; case 63 does the same but opens the authorize
                // screen and shows no toast.
                case 53:
                    if (!pullRefresh) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
                    startActivity(new Intent(this, QPILoginActivity.class));
                    setResult(405);
                    finish();
                    break;
                case 63:
                    startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
                    if (!pullRefresh) {
                        if (mProgressDialog != null && mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                    }
                    setResult(405);
                    finish();
                    break;
                case 68:
                    if (!pullRefresh) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
                    startActivity(new Intent(this, QPILoginActivity.class));
                    setResult(405);
                    finish();
                    break;
                case 404:
                    if (!pullRefresh) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
                    startActivity(new Intent(this, QPILoginActivity.class));
                    setResult(405);
                    finish();
                    break;
                case 69:
                    if (!pullRefresh) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
                    startActivity(new Intent(this, QPILoginActivity.class));
                    setResult(405);
                    finish();
                    break;
                // The server-problem toast is shown in both modes; only the cleanup differs.
                case 70:
                    if (!pullRefresh) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
                        pullToRefreshListView.onPullDownRefreshComplete();
                    }
                    break;
                case 75:
                    // This error is reported in both modes. In pull mode the indicator is
                    // completed first.
                    if (!pullRefresh) {
                        mProgressDialog.dismiss();
                        AppUtils.showTimeErrorDialog(this);
                    } else {
                        pullToRefreshListView.onPullDownRefreshComplete();
                        AppUtils.showTimeErrorDialog(this);
                    }
                    break;
                // The toast and AppUtils.checkWifiOrPrompt run in both modes, and only the cleanup
                // depends on the flag.
                case 33:
                    Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
                    if (pullRefresh) {
                        pullToRefreshListView.onPullDownRefreshComplete();
                    } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    AppUtils.checkWifiOrPrompt(this);
                    break;
                // Cases 107 and 108 open or reuse a progress dialog with their own text, and only
                // in dialog mode.
                case 107:
                    if (!pullRefresh) {
                        mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.download_equip_state_text,
                                true, false, mProgressDialog);
                    }
                    break;
                case 108:
                    if (!pullRefresh) {
                        mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.download_equip_route_addr_text,
                                true, false, mProgressDialog);
                    }
                    break;
                case 96:
                    if (!pullRefresh) {
                        mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_addr_rule_text));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only successful results are handled; a cancelled scan does nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 409:
                    Bundle bundle = intent.getExtras();
                    // The scanner returns its text under 'barcoderesult', and it is passed on to
                    // the form list as 'param'.
                    param = bundle.getString("barcoderesult");
                    //拿到扫码结果，非空则进入设备表单列表
                    if (AppUtils.isEmpty(param)) {
                        Toast.makeText(this, R.string.device_decode_isnull, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent mIntent = new Intent();
                        mIntent.setClass(EquipmentSelectProjectActivity.this,
                                EquipmentFormListActivity.class);
                        mIntent.putExtra("param", param);
                        startActivity(mIntent);
                    }
                    break;

            }
        }
    }
}
