/*
 * Shows one feedback record, looked up by the "recordId" intent extra, together with its linked
 * repair order and attachments. Each onResume starts RecordLoadTask, which reads the record, the
 * linked repair order and that order's handler name in the background. It stores them in the
 * shared fields mFeedbackRecord and mRepairOrder, and updateViews then renders them on the UI
 * thread. When the record names a repair order that is not stored locally, the right button
 * downloads the order on a plain thread and applies it in one provider batch. The result comes
 * back as code 52 or 31 through MessageRunnable into onMessage, which reloads the screen.
 */
package com.talvifen.feedback.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.feedback.model.FeedbackRecord;
import com.talvifen.feedback.util.OrderStatusHelper;
import com.talvifen.maintain.sync.MaintainSyncTool;
import com.talvifen.maintain.ui.OrderDetailActivity;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.RepairOrder;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.MessageRunnable;
import com.talvifen.verification.data.sync.DataSyncTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as click listener for the repair order row and as the MessageListener2 that MessageRunnable
 * instances created here are given, so sync results arrive in onMessage.
 */
public class FeedbackRecordDetailActivity extends BaseFlingActivity implements View.OnClickListener, MessageRunnable.MessageListener2 {

/*--------------------view区域-------------------------------*/
    private TextView mTvTitle;
    /**
     * The sync trigger: updateViews shows it only in state 8 when no local order with a code
     * exists, and onBtnRightClicked disables it while a sync runs.
     */
    private Button mBtnRight;
    /**
     * Written by loadRecord on a background thread and read on the UI thread; it is only assigned
     * when a matching repair order row exists for the current user.
     */
    private RepairOrder mRepairOrder;
    /**
     * Its repairOrderId decides whether loadRecord queries the repair order and whether
     * onBtnRightClicked starts a sync.
     */
    private FeedbackRecord mFeedbackRecord;
    private TextView mTvCode;
    private TextView mTvState;
    private TextView mTvRecordDetail;
    private TextView mTvFollow;
    private TextView mTvSubmitter;
    private TextView mTvSubmitDate;
    private LinearLayout mAttachmentLayout;
    private View mAttachmentLayoutParent;
    private LinearLayout mRepairOrderLayout;
    private TextView mTvRepairOrder;
/*--------------------view区域 end-------------------------------*/
    
/*--------------------数据接收区域-------------------------------*/
    private String mRecordId;
    /**
     * Created lazily by showAttachments the first time a non-empty attachment cursor arrives, then
     * reused.
     */
    private LayoutInflater mInflater;
/*--------------------数据接收区域 end-------------------------------*/

/*--------------------pop区域-------------------------------*/
    private ProgressDialog mProgressDialog;
/*--------------------pop区域 end-------------------------------*/


/*--------------------override区域-------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_record_detail);
        // May be null, in which case loadRecord skips every query and the views keep their layout
        // defaults.
        mRecordId = getIntent().getStringExtra("recordId");
        // Data is not loaded here; onResume calls loadData, so the screen refreshes each time the
        // activity comes back to the foreground.
        initViews();
    }

    private void initViews() {
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        if (mTvTitle != null) {
            mTvTitle.setText(R.string.task_detail);
        }
        
        mBtnRight = (Button) findViewById(R.id.btnRight);
        mBtnRight.setBackgroundResource(R.drawable.btn_sync_bg);
        
        mTvCode = (TextView) findViewById(R.id.tvCode);
        mTvState = (TextView) findViewById(R.id.tvState);
        mTvRecordDetail = (TextView) findViewById(R.id.tvRecordDetail);
        mTvFollow = (TextView) findViewById(R.id.tvFollow);
        mTvSubmitter = (TextView) findViewById(R.id.tvSubmitter);
        mTvSubmitDate = (TextView) findViewById(R.id.tvSubmitDate);
        
        mAttachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
        mAttachmentLayoutParent = findViewById(R.id.attachmentLayoutParent);
        
        mRepairOrderLayout = (LinearLayout) findViewById(R.id.repairOrderLayout);
        // Taps go to onClick, which only navigates when a local repair order with a code has been
        // loaded.
        mRepairOrderLayout.setOnClickListener(this);
        mTvRepairOrder = (TextView) findViewById(R.id.tvRepairOrder);
    }
    
    /**
     * Does nothing unless a record with a repair order id is loaded. The button is disabled so a
     * second tap cannot start a parallel sync; it becomes enabled again only when updateViews
     * decides to show it after the reload.
     */
    public void onBtnRightClicked(View v) {
        if (mFeedbackRecord != null && !AppUtils.isEmpty(mFeedbackRecord.getRepairOrderId())) {
            mBtnRight.setEnabled(false);
            // The previous dialog instance is passed in, and the returned one replaces it so
            // onMessage can dismiss it later.
            mProgressDialog = AppUtils.showProgressDialog(this, -1, R.string.loding_repair_order, true, false, mProgressDialog);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // One list collects the operations from all three calls below, so nothing
                    // reaches the provider until applyBatch writes them together.
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    MaintainSyncTool mst = new MaintainSyncTool(FeedbackRecordDetailActivity.this, FeedbackRecordDetailActivity.this);
                    DataSyncTask dataSyncTask = new DataSyncTask(FeedbackRecordDetailActivity.this, FeedbackRecordDetailActivity.this);
                    try {
                        // The calls are chained: the result of downloadRepairOrderDetail feeds
                        // downloadRepairRecords, whose result feeds saveAttachments, and each call
                        // appends to ops; attachments are saved under type "REPAIR_ATTACHMENT".
                        dataSyncTask.saveAttachments(mst.downloadRepairRecords(mst.downloadRepairOrderDetail(mFeedbackRecord.getRepairOrderId(), ops), ops), ops, 
                                "REPAIR_ATTACHMENT", false);
                        // The authority string must match the provider that serves the URIs
                        // queried in loadRecord, or the batch is rejected and the catch branch
                        // reports failure.
                        getContentResolver().applyBatch("com.talvifen.provider.qpiprovider.phone", ops);
                        ops.removeAll(ops);

                        // Code 52 is the success case in onMessage; posting through runOnUiThread
                        // lets onMessage touch the dialog and views.
                        runOnUiThread(new MessageRunnable(52, null, null, FeedbackRecordDetailActivity.this));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception from the downloads or from applyBatch maps to code 31, and
                        // onMessage still reloads the screen.
                        runOnUiThread(new MessageRunnable(31, null, null, FeedbackRecordDetailActivity.this));
                    }
                }
            }).start();
        }
    }

    @SuppressLint("NewApi")
    private void loadData() {
        // The thread pool executor lets this load run alongside AttachmentLoadTask instead of
        // queueing behind it on the default serial executor; this call needs API 11, hence the
        // lint suppression.
        new RecordLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    private class RecordLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Always returns null; results travel through the activity fields rather than the task
            // result.
            return loadRecord(params);
        }
        
        @Override
        protected void onPostExecute(Void result) {
            updateViews(result);
        }
        
        protected Void loadRecord(Void... params) {
            // Falls back to "" when no user id is stored, and the repair order query then only
            // matches rows whose currUserId is "".
            String currentUserId = QPIApplication.sharedPreferences.getString("userId", "");
            if (FeedbackRecordDetailActivity.this.mRecordId != null) {
                StringBuilder mSelection = new StringBuilder();
                mSelection.append("feedbackRecordId").append(" = ?");
                Cursor cursor = FeedbackRecordDetailActivity.this.getContentResolver().query(QPIPhoneProvider.FEEDBACK_RECORD_URI, null, mSelection.toString(),
                        new String[] { FeedbackRecordDetailActivity.this.mRecordId }, null);
                // Only the first matching row is used; if there is none, mFeedbackRecord keeps
                // whatever an earlier load assigned, which is null on the first load.
                if (cursor != null && cursor.moveToFirst()) {
                    FeedbackRecordDetailActivity.this.mFeedbackRecord = new FeedbackRecord();
                    FeedbackRecordDetailActivity.this.mFeedbackRecord.setFeedbackRecordId(cursor.getString(cursor.getColumnIndex("feedbackRecordId")));
                    FeedbackRecordDetailActivity.this.mFeedbackRecord.setFeedbackOrderCode(cursor.getString(cursor.getColumnIndex("feedbackOrderCode")));
                    FeedbackRecordDetailActivity.this.mFeedbackRecord.setFollowId(cursor.getString(cursor.getColumnIndex("followId")));
                    FeedbackRecordDetailActivity.this.mFeedbackRecord.setFollowName(cursor.getString(cursor.getColumnIndex("followName")));
                    FeedbackRecordDetailActivity.this.mFeedbackRecord.setSubmitDate(cursor.getString(cursor.getColumnIndex("submitDate")));
                    FeedbackRecordDetailActivity.this.mFeedbackRecord.setSortNum(cursor.getInt(cursor.getColumnIndex("sortNum")));
                    FeedbackRecordDetailActivity.this.mFeedbackRecord.setOperationId(cursor.getString(cursor.getColumnIndex("operationId")));
                    FeedbackRecordDetailActivity.this.mFeedbackRecord.setOperationName(cursor.getString(cursor.getColumnIndex("operationName")));
                    FeedbackRecordDetailActivity.this.mFeedbackRecord.setRecordDesc(cursor.getString(cursor.getColumnIndex("recordDesc")));
                    FeedbackRecordDetailActivity.this.mFeedbackRecord.setState(cursor.getInt(cursor.getColumnIndex("state")));
                    FeedbackRecordDetailActivity.this.mFeedbackRecord.setSubmitterId(cursor.getString(cursor.getColumnIndex("submitterId")));
                    FeedbackRecordDetailActivity.this.mFeedbackRecord.setSubmitterName(cursor.getString(cursor.getColumnIndex("submitterName")));
                    FeedbackRecordDetailActivity.this.mFeedbackRecord.setAttachments(cursor.getString(cursor.getColumnIndex("attachments")));
                    FeedbackRecordDetailActivity.this.mFeedbackRecord.setRepairOrderId(cursor.getString(cursor.getColumnIndex("repairOrderId")));
                }
                // Closed whether or not a row was found, so the cursor variable can be reused for
                // the next query.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                // The second stage runs only when the record links to a repair order.
                if (mFeedbackRecord != null && !AppUtils.isEmpty(mFeedbackRecord.getRepairOrderId())) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("repairOrderId").append(" = ?")
                            .append(" AND ").append("currUserId").append("=?");
                    // Filtering by currUserId means repair orders stored for a different user are
                    // treated as missing, which makes the sync button appear.
                    cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_URI, null, sb.toString(),
                            new String[] { mFeedbackRecord.getRepairOrderId(), currentUserId }, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        FeedbackRecordDetailActivity.this.mRepairOrder = new RepairOrder();
                        mRepairOrder.setRepairOrderId(cursor.getString(cursor.getColumnIndex("repairOrderId")));
                        mRepairOrder.setCurrId(cursor.getString(cursor.getColumnIndex("currId")));
                        mRepairOrder.setRepairOrderCode(cursor.getString(cursor.getColumnIndex("repairOrderCode")));
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    // The third stage resolves the order's current handler id to a user name; if
                    // no user row matches, currName stays unset.
                    if (mRepairOrder != null && !AppUtils.isEmpty(mRepairOrder.getCurrId())) {
                        sb = new StringBuilder();
                        sb.append("userId").append(" = ?");
                        cursor = getContentResolver().query(QPIPhoneProvider.USER_URI, null, sb.toString(),
                                new String[] { mRepairOrder.getCurrId() }, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            mRepairOrder.setCurrName(cursor.getString(cursor.getColumnIndex("userName")));
                        }
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            }
            
            return null;
        }

        protected void updateViews(Void result) {
            super.onPostExecute(result);
            if (FeedbackRecordDetailActivity.this.mFeedbackRecord != null) {
                mTvCode.setText(mFeedbackRecord.getFeedbackOrderCode());
                mTvState.setText(OrderStatusHelper.getStatusText(mFeedbackRecord.getState(), FeedbackRecordDetailActivity.this));
                mTvRecordDetail.setText(mFeedbackRecord.getRecordDesc());
                mTvSubmitter.setText(mFeedbackRecord.getSubmitterName());
                // Submit dates from the current year drop the year and use "MM-dd HH:mm"; older
                // dates use the full "yyyy-MM-dd HH:mm" pattern.
                String date = AppUtils.isThisYear(mFeedbackRecord.getSubmitDate()) ? AppUtils.formatDate(mFeedbackRecord.getSubmitDate(), "MM-dd HH:mm") : AppUtils.formatDate(mFeedbackRecord.getSubmitDate(), "yyyy-MM-dd HH:mm");
                mTvSubmitDate.setText(date);
                // The attachments column is a flag where "1" means attachments exist. The old
                // child views are removed first, so reloading on each resume does not duplicate
                // them.
                if ("1".equals(mFeedbackRecord.getAttachments())) {
                    mAttachmentLayoutParent.setVisibility(View.VISIBLE);
                    mAttachmentLayout.removeAllViews();
                    // Attachments are keyed by the feedback record id together with type
                    // "ATTACHMENT_FEEDBACK".
                    new AttachmentLoadTask(mFeedbackRecord.getFeedbackRecordId(), "ATTACHMENT_FEEDBACK").execute();
                } else {
                    mAttachmentLayoutParent.setVisibility(View.GONE);
                }
                // Only in state 8 is the repair order row shown. The sync button appears there
                // when the record names an order but no local order with a code was loaded.
                if (mFeedbackRecord.getState() == 8) {
                    mRepairOrderLayout.setVisibility(View.VISIBLE);
                    if (!AppUtils.isEmpty(mFeedbackRecord.getRepairOrderId()) && (mRepairOrder == null || AppUtils.isEmpty(mRepairOrder.getRepairOrderCode()))) {
                        mBtnRight.setVisibility(View.VISIBLE);
                        mBtnRight.setEnabled(true);
                    } else {
                        mBtnRight.setVisibility(View.GONE);
                    }
                } else {
                    mRepairOrderLayout.setVisibility(View.GONE);
                    mBtnRight.setVisibility(View.GONE);
                }
            }
            
            // The follower line prefers the repair order's handler name over the record's
            // followName. When an order exists but its user row is missing, the text is set to
            // null and shows empty.
            if (mRepairOrder != null) {
                mTvRepairOrder.setText(mRepairOrder.getRepairOrderCode());
                mTvFollow.setText(mRepairOrder.getCurrName());
            } else if (mFeedbackRecord != null) {
                mTvFollow.setText(mFeedbackRecord.getFollowName());
            }
        }
    }
    
    public void onBtnBackClicked(View v) {
        finish();
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from OrderDetailActivity.
        loadData();
    }
    
    @Override
    protected void onDestroy() {
        
        super.onDestroy();
    }

    @Override
    public void onMessage(int what, String message, Object data) {
        switch (what) {
        // On success the reload lets updateViews hide the sync button once the order is present
        // locally.
        case 52:
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            showToast(getString(R.string.load_successfully));
            loadData();
            break;
        // On failure the reload still runs, and because the order is still missing updateViews
        // re-enables the sync button for a retry.
        case 31:
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            showToast(getString(R.string.load_fail));
            loadData();
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v == mRepairOrderLayout) {
            // The row can be visible with no local order, for example in state 8 before a sync; a
            // tap then does nothing.
            if (mRepairOrder != null && !AppUtils.isEmpty(mRepairOrder.getRepairOrderCode())) {
                Intent intent = new Intent(this, OrderDetailActivity.class);
                intent.putExtra("repairOrderId", mRepairOrder.getRepairOrderId());
                // Opens the order detail with the "mViewOnly" flag set to true.
                intent.putExtra("mViewOnly", true);
                startActivity(intent);
            }
        }
    }
/*--------------------override区域end-------------------------------*/

    private class AttachmentLoadTask extends AsyncTask<Void, Void, Cursor> {
        
        /**
         * The owner id matched against serverTaskDetailId, here the feedback record id.
         */
        private String mId = null;
        
        /**
         * The attachment type matched against the attachmentType column.
         */
        private String mType = null;
        
        public AttachmentLoadTask(String taskDetailId, String attachmentType){
            mId = taskDetailId;
            mType = attachmentType;
        }
        
        protected Cursor queryAttachments(Void... params) {
            String selection = "serverTaskDetailId = ?  AND  attachmentType  = ? ";
            return getContentResolver().query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, AppConstants.ATTACH_PROJECTION,
                    selection, new String[] { String.valueOf(mId), String.valueOf(mType) }, null);
        }

        protected void showAttachments(Cursor result) {
            // On a missing or empty cursor, the cursor is closed if it is open and the method
            // returns, so the parent keeps the visibility updateViews gave it.
            if (result == null || result.isClosed() || result.getCount() == 0) {
                if (result != null && !result.isClosed()) {
                    result.close();
                }
                return;
            }
            if (mInflater == null) {
                mInflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            }

            // Builds one child view per cursor row into mAttachmentLayout, with the listener below
            // handling taps.
            AppUtils.addAttachmentViews(result, mInflater, 7, 4, listener, mAttachmentLayout, null);
            // Visibility follows what was actually added rather than the record's attachment flag.
            if (mAttachmentLayout.getChildCount() > 0) {
                mAttachmentLayoutParent.setVisibility(View.VISIBLE);
            } else {
                mAttachmentLayoutParent.setVisibility(View.GONE);
            }
            // This task owns the cursor returned by doInBackground, so it is closed here after the
            // views are built.
            result.close();
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryAttachments(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            showAttachments(result);
        }
    }

    /**
     * Reads the MediaAttachment stored in the tapped view's tag and ignores views that have none.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MediaAttachment att = (MediaAttachment) v.getTag();
            if (att != null) {
                // pathType 277: the file is only on the server and has to be downloaded first
                if (att.pathType != 277) {
                    // Local files are opened through AppUtils.openFile, which is handed the
                    // progress dialog that was just shown.
                    File file = att.mediaFile;
                    mProgressDialog = AppUtils.showProgressDialog(FeedbackRecordDetailActivity.this, -1, R.string.please_wait_for_a_sec,
                            true, false, mProgressDialog);
                    AppUtils.openFile(file.getPath(), FeedbackRecordDetailActivity.this, mProgressDialog);
                } else if (att.pathType == 277) {
                    mProgressDialog = AppUtils.showProgressDialog(FeedbackRecordDetailActivity.this, -1, R.string.download_in_progress,
                            true, false, mProgressDialog);
                    DownloadListener downloadListener = new DownloadListener() {

                        @Override
                        public void onDownloadComplete() {
                            // The dialog is dismissed when the download finishes; this listener
                            // does not open the file.
                            mProgressDialog.dismiss();
                        }

                    };
                    DownloadTask downloadTask = new DownloadTask(FeedbackRecordDetailActivity.this);
                    downloadTask.setListener(downloadListener);
                    // The download is addressed by the attachment's fileId.
                    downloadTask.execute(att.fileId);
                }
            }
        }
    };
}
