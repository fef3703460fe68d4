/*
 * Lists feedback orders whose state column is '3' and whose currId is not the signed-in user id,
 * using a cursor-backed list fed from the content provider. Every onResume registers the broadcast
 * receiver once and runs an OrderQueryTask, and refresh broadcasts run another one; each task
 * queries off the UI thread and hands its cursor to mListViewAdapter. bindView tags each row with
 * its feedbackOrderId, and tapping a row opens FeedbackRecordActivity with that id. The right
 * title button shows mProgressDialog and starts a FeedbackSyncTask of the DONE_FEEDBACK type on
 * its own thread, whose callbacks into onMessage update the dialog and reload the list.
 */
package com.talvifen.feedback.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.feedback.util.FeedbackSyncTask;
import com.talvifen.feedback.util.OrderStatusHelper;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.customviews.ProgressRateDialog;
import com.talvifen.ui.customviews.TitleBar;
import com.selnedor.util.NoticeLogger;

public class DoneFeedbackActivity extends BaseActivity implements
        MessageRunnable.MessageListener2 {

    /**
     * Request code used when a row opens FeedbackRecordActivity.
     */
    private static final int REQUEST_TASK_DETAIL = 16;

    private TitleBar mTitleBar;
    /**
     * Taken from the application preferences in onCreate, with an empty string as the default, and
     * used as the query argument that excludes rows held by this id.
     */
    private String userId;
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private View mButtonLayout;
    /**
     * Begins without a cursor; each finished query swaps its result in through changeCursor.
     */
    private CursorAdapter mListViewAdapter;
    private Cursor mTasks;
    private Context mContext;
    private ProgressRateDialog mProgressDialog;
    private Handler mChildHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_track_feedback);
        userId = QPIApplication.sharedPreferences.getString("userId", "");
        mContext = this;
        // One dialog per activity, reused by every sync started from the right button.
        mProgressDialog = new ProgressRateDialog(this);
        mProgressDialog.setButtonsVisible(false);
        setupViews();
    }

    private void setupViews() {
        mTitleBar = (TitleBar) findViewById(R.id.title_bar);
        // Title bar configuration is skipped when the layout has no title bar; the list is still
        // set up below.
        if (mTitleBar != null) {
            mTitleBar.setTitle(R.string.finished);
            findViewById(R.id.btnMessage).setVisibility(View.INVISIBLE);
            FeedbackActivity parent = (FeedbackActivity) getParent();
            mTitleBar.setSlidingMenuView(FeedbackActivity.getSlidingMenuView());
            mTitleBar.hideCameraButton();
            Button btnRight = (Button) findViewById(R.id.btnRight);
            btnRight.setBackgroundResource(R.drawable.btn_sync_bg);
            btnRight.setVisibility(View.VISIBLE);
        }
        mButtonLayout = findViewById(R.id.buttonLayout);
        mButtonLayout.setVisibility(View.GONE);
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        // The pull callbacks are empty, so pulling the list does not reload it; onResume, the
        // broadcasts and onMessage do.
        mPullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                    }
                });
        mListView = mPullToRefreshListView.getRefreshableView();
        // No cursor yet, so the list is empty until OrderQueryTask delivers one.
        mListView.setAdapter(mListViewAdapter = new FeedbackOrderAdapter(this));
        mListView.setOnItemClickListener(onItemClickListener);
        mListView.setDivider(null);
    }

    /**
     * Reacts to the actions registered in registerReceivers; the left-bar action is registered but
     * has no branch here and is ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
                // Repeats the title bar lookup if setupViews found none.
                if (mTitleBar == null) {
                    mTitleBar = (TitleBar) findViewById(R.id.title_bar);
                }
                mTitleBar.closeRightMenu();
            } else if ("REFRESH DATA ACTION".equals(action)
                    || "recieve_feedback_deal".equals(action)) {
                // Either refresh action reruns the full query rather than editing the shown
                // cursor.
                loadOrders();
            }
        }
    };

    /**
     * Stops repeated onResume calls from registering the receiver again and tells onDestroy
     * whether there is anything to unregister.
     */
    private boolean receiverRegistered = false;

    private void registerReceivers() {
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
        filter.addAction("CLOSE LEFT BAR BROADCAST ACTION");
        filter.addAction("REFRESH DATA ACTION");
        filter.addAction("recieve_feedback_deal");
        registerReceiver(mBroadcastReceiver, filter);
        receiverRegistered = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceivers();
        // Because every resume reloads, the list reflects the provider's current rows whenever the
        // screen returns.
        loadOrders();
    }

    public void onBtnRightClicked(View view) {
        // Showing the dialog first matters: onMessage cases 31 and 52 use isShowing to tell this
        // path from the pull-to-refresh path.
        mProgressDialog.show();
        startSync();
    }

    private void startSync() {
        // The activity is the task's listener, so its messages come back through onMessage; the
        // task runs on a new Thread rather than an AsyncTask.
        FeedbackSyncTask syncTask = new FeedbackSyncTask(mContext,
                FeedbackSyncTask.TaskType.DONE_FEEDBACK, this);
        new Thread(syncTask).start();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Ignores clicks that did not come from this activity's list view.
            if (parent == mListView) {
                openOrderRecord(view, position, id);
            }
        }

        private void openOrderRecord(View view, int position, long id) {

            // bindView stored the feedbackOrderId as this tag, so the order is found without using
            // position or id.
            String orderId = (String) view.getTag();
            Intent intent = new Intent(DoneFeedbackActivity.this,
                    FeedbackRecordActivity.class);
            intent.putExtra("orderId", orderId);
            startActivityForResult(intent, REQUEST_TASK_DETAIL);
        }
    };

    private void loadOrders() {
        // Each call needs a new task because an AsyncTask instance executes only once; overlapping
        // reloads each hand over their own cursor.
        new OrderQueryTask().execute();
    }

    private class OrderQueryTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            // Runs off the UI thread so the provider query does not block the screen.
            return queryOrders(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // Called on the UI thread, where changing the adapter is allowed.
            showOrders(result);
        }

        protected Cursor queryOrders(Void... params) {

            // Finished orders (state 3) not currently held by this user
            String sql = "currId <> ? AND state = '3' ";
            // With a null projection every column is returned, which bindView's lookups by column
            // name depend on. Only rows with state '3' and a currId other than userId match.
            Cursor cursor = getContentResolver().query(QPIPhoneProvider.FEEDBACK_ORDER_URI, null, sql,
                    new String[] { userId }, null);
            NoticeLogger.info("" + cursor.getCount());
            return cursor;
        }

        protected void showOrders(Cursor result) {
            super.onPostExecute(result);
            // A cursor that arrives after onDestroy is closed here; no screen shows it.
            if (isDestroyed()) {
                if (result != null) result.close();
                return;
            }
            // changeCursor closes the old cursor, so the previous result is released on each
            // reload.
            mListViewAdapter.changeCursor(result);
        }
    }

    private class FeedbackOrderAdapter extends CursorAdapter {

        private LayoutInflater inflater = null;

        public FeedbackOrderAdapter(Context context) {
            // No initial cursor; autoRequery is enabled.
            super(context, null, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The inflater is obtained once, on the first row created, and then reused.
            if (inflater == null) {
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            return inflater.inflate(R.layout.feedback_order_list_item, parent,
                    false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tvCode = (TextView) view.findViewById(R.id.tvCode);
            tvCode.setText(cursor.getString(cursor.getColumnIndex("feedbackOrderCode")));
            TextView tvEmergencyLevel = (TextView) view
                    .findViewById(R.id.tvEmergencyLevel);
            tvEmergencyLevel
                    .setText(cursor
                            .getString(cursor.getColumnIndex("emergencyLevelName")));
            TextView tvState = (TextView) view.findViewById(R.id.tvState);
            // The integer state column is converted to status text by OrderStatusHelper.
            tvState.setText(OrderStatusHelper.getStatusText(cursor.getInt(cursor.getColumnIndex("state")), DoneFeedbackActivity.this));
            TextView tvSubmitDate = (TextView) view
                    .findViewById(R.id.tvSubmitDate);
            // submitDate is shown only as month and day through the "MM-dd" pattern.
            tvSubmitDate.setText(AppUtils.convertDateFormat(
                    cursor.getString(cursor.getColumnIndex("submitDate")),
                    "MM-dd"));
            TextView tvTaskType = (TextView) view
                    .findViewById(R.id.tvFeedbackClassify);
            tvTaskType.setText(cursor.getString(cursor
                    .getColumnIndex("feedbackClassifyName")));
            TextView tvTaskDesc = (TextView) view.findViewById(R.id.tvTaskDesc);
            tvTaskDesc
                    .setText(cursor.getString(cursor.getColumnIndex("taskDesc")));
            String feedbackOrderId = cursor.getString(cursor.getColumnIndex("feedbackOrderId"));
            Button btnDistribute = (Button) view.findViewById(R.id.btnDistribute);
            Button btnRedistribute = (Button) view.findViewById(R.id.btnRedistribute);
            Button btnTreat = (Button) view.findViewById(R.id.btnTreat);
            Button btnRefuse = (Button) view.findViewById(R.id.btnRefuse);
            Button btnMakeOrder = (Button) view.findViewById(R.id.btnMakeOrder);
            Button btnClose = (Button) view.findViewById(R.id.btnClose);
            Button btnFinish = (Button) view.findViewById(R.id.btnFinish);
            // Every action button is hidden on each bind, so a recycled row view never carries a
            // visible one into this list.
            btnDistribute.setVisibility(View.GONE);
            btnRedistribute.setVisibility(View.GONE);
            btnTreat.setVisibility(View.GONE);
            btnRefuse.setVisibility(View.GONE);
            btnMakeOrder.setVisibility(View.GONE);
            btnClose.setVisibility(View.GONE);
            btnFinish.setVisibility(View.GONE);
            // The tag set here is the order id that openOrderRecord reads on click.
            view.setTag(feedbackOrderId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only after a registration; calling unregisterReceiver for an unregistered
        // receiver throws IllegalArgumentException.
        if (receiverRegistered) {
            unregisterReceiver(mBroadcastReceiver);
        }
        if (mTasks != null && !mTasks.isClosed()) {
            mTasks.close();
        }
    }

    @Override
    public void onMessage(int msgWhat, String path, Object tag) {
        switch (msgWhat) {
            // Restores the please-wait text as the dialog message.
            case 32:
                mProgressDialog
                        .setMessage(AppUtils.getResString(mContext,
                                R.string.please_wait_for_a_sec));
                break;
            // Uses the please-wait string as the title and blanks the message.
            case 54:
                mProgressDialog.setTitle(R.string.please_wait_for_a_sec);
                mProgressDialog.setMessage("");
                break;
            case 56:
                mProgressDialog
                        .setButtonsVisible(false);
                break;
            // If the dialog is up it is dismissed and AppUtils.startMessageRunnable starts a job
            // reporting to this listener, with its handler stored in mChildHandler; if not, the
            // pull indicator stops and the sync-failed toast appears.
            case 31:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mChildHandler = AppUtils.startMessageRunnable(this, this);
                } else {
                    mPullToRefreshListView.onPullDownRefreshComplete();
                    Toast.makeText(this, R.string.syc_failed,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 52:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    AppUtils.showSyncSuccessDialog(this);
                } else {
                    mPullToRefreshListView.onPullDownRefreshComplete();
                }
                // On both paths the flag is committed as true and the list is queried again so
                // newly synced rows appear.
                SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
                editor.putBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, true);
                editor.commit();
                loadOrders();
                break;
            case 48:
                String progress = getString(
                        R.string.download_current_progress, path);
                mProgressDialog.setTitle(getString(R.string.download_data_in_progress));
                mProgressDialog.setMessage(progress);
                // path loses its last character before parsing, so "45%" gives progress 45; a
                // remaining text that is not an integer makes Integer.valueOf throw
                // NumberFormatException.
                if (path != null && path.length() > 0) {
                    mProgressDialog.setProgress(Integer.valueOf(path.substring(0, path.length() - 1)));
                }
                break;
            // Shows the cannot-connect toast, then hands off to AppUtils to check Wi-Fi and
            // prompt.
            case 33:
                Toast.makeText(mContext, R.string.cannot_connect_to_the_server,
                        Toast.LENGTH_SHORT).show();
                AppUtils.checkWifiOrPrompt(mContext);
                break;
            default:
                break;
        }
    }
}
