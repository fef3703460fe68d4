/*
 * Shows one feedback order in a read-only detail screen, with its attachments. The order is looked
 * up by the "orderId" intent extra. Each onResume starts FeedbackOrderLoadTask, which queries the
 * order provider off the main thread, copies the first matching row into the shared mFeedbackOrder
 * field, and then fills the text views on the main thread. When an order is shown, an
 * AttachmentLoadTask is chained with the order's id; its open cursor is turned into attachment
 * views on the main thread and then closed. Tapping an attachment either opens its local file or
 * starts a download, with mProgressDialog as the shared busy indicator.
 */
package com.talvifen.feedback.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.feedback.model.FeedbackOrder;
import com.talvifen.feedback.util.OrderStatusHelper;
import com.talvifen.model.MediaAttachment;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;

import java.io.File;

public class FeedbackStartOrderActivity extends BaseFlingActivity {
    /**
     * Shared by the attachment click listener and the download callback. Each tap passes the
     * current dialog to AppUtils.showProgressDialog and stores whatever it returns.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Read once in onCreate. When it is null, no query runs and the views keep their layout
     * defaults.
     */
    private String mOrderId;
    /**
     * Written on a worker thread in queryFeedbackOrder and read on the main thread in
     * showFeedbackOrder; AsyncTask runs onPostExecute only after doInBackground returns. If a
     * later query finds no row, the value from an earlier load stays.
     */
    private FeedbackOrder mFeedbackOrder;
    private TextView mTvTitle;
    private TextView mTvCode;
    private TextView mTvState;
    private TextView mTvFeedbackClassify;
    private TextView mTvName;
    private TextView mTvPhone;
    private TextView mTvProject;
    private TextView mTvAddress;
    private TextView mTvEmergencyLevel;
    private TextView mTvProcessLimited;
    private TextView mTvFeedbackType;
    private TextView mTvAppointmentMode;
    private TextView mTvAppointmentDate;
    private TextView mTvFollow;
    private TextView mTvRegulator;
    private TextView mTvTaskDesc;
    private TextView mTvSubmitter;
    private TextView mTvSubmitDate;
    private LinearLayout mAttachmentLayout;
    /**
     * Container that is switched between VISIBLE and GONE, while mAttachmentLayout receives the
     * generated attachment views.
     */
    private View mAttachmentLayoutParent;
    /**
     * Created lazily on the first non-empty attachment result and reused afterwards.
     */
    private LayoutInflater mInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews, because findViewById searches the layout set here.
        setContentView(R.layout.feedback_order_detail);
        mOrderId = getIntent().getStringExtra("orderId");
        initViews();
    }

    private void initViews() {
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        // Guarded so that a layout without a title view does not throw here.
        if (mTvTitle != null) {
            mTvTitle.setText(R.string.task_detail);
        }

        mTvCode = (TextView) findViewById(R.id.tvCode);
        mTvState = (TextView) findViewById(R.id.tvState);
        mTvFeedbackClassify = (TextView) findViewById(R.id.tvFeedbackClassify);
        mTvName = (TextView) findViewById(R.id.tvName);
        mTvPhone = (TextView) findViewById(R.id.tvPhone);
        mTvProject = (TextView) findViewById(R.id.tvProject);
        mTvAddress = (TextView) findViewById(R.id.tvAddress);
        mTvEmergencyLevel = (TextView) findViewById(R.id.tvEmergencyLevel);
        mTvProcessLimited = (TextView) findViewById(R.id.tvProcessLimited);
        mTvFeedbackType = (TextView) findViewById(R.id.tvFeedbackType);
        mTvAppointmentMode = (TextView) findViewById(R.id.tvAppointmentMode);
        mTvAppointmentDate = (TextView) findViewById(R.id.tvAppointmentDate);
        mTvFollow = (TextView) findViewById(R.id.tvFollow);
        mTvRegulator = (TextView) findViewById(R.id.tvRegulator);
        mTvTaskDesc = (TextView) findViewById(R.id.tvRecordDetail);
        mAttachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
        mAttachmentLayoutParent = findViewById(R.id.attachmentLayoutParent);
        mTvSubmitter = (TextView) findViewById(R.id.tvSubmitter);
        mTvSubmitDate = (TextView) findViewById(R.id.tvSubmitDate);

        Button btnOrder = (Button) findViewById(R.id.btnRight);
        btnOrder.setVisibility(View.VISIBLE);
    }

    private void loadFeedbackOrder() {
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queuing on the default serial executor.
        new FeedbackOrderLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Public, taking a View, which matches the signature Android needs for a handler named in a
     * layout's onClick attribute.
     */
    public void onBtnBackClicked(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up provider changes made while another screen was in
        // front; each resume starts a fresh task.
        loadFeedbackOrder();
    }

    /**
     * Declared with a Void result, so the loaded data travels through mFeedbackOrder rather than
     * through the AsyncTask result.
     */
    private class FeedbackOrderLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return queryFeedbackOrder(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showFeedbackOrder(result);
        }

        /**
         * Only the first row for the id is used; any further rows are ignored. A column missing
         * from the cursor gives getColumnIndex -1, which the getters then receive.
         */
        protected Void queryFeedbackOrder(Void... params) {
            if (mOrderId != null) {
                String where = "feedbackOrderId = ?";
                Cursor c = getContentResolver().query(QPIPhoneProvider.FEEDBACK_ORDER_URI, null, where,
                        new String[]{mOrderId}, null);
                // moveToFirst is false for an empty cursor, so no new order object is built in
                // that case.
                if (c != null && c.moveToFirst()) {
                    mFeedbackOrder = new FeedbackOrder();
                    mFeedbackOrder.setFeedbackOrderId(c.getString(c
                            .getColumnIndex("feedbackOrderId")));
                    mFeedbackOrder.setFeedbackOrderCode(c.getString(c
                            .getColumnIndex("feedbackOrderCode")));
                    mFeedbackOrder.setAppointmentDate(c.getString(c
                            .getColumnIndex("appointmentDate")));
                    mFeedbackOrder.setAppointmentMode(c.getString(c
                            .getColumnIndex("appointmentMode")));
                    mFeedbackOrder.setCanOrder(c.getInt(c.getColumnIndex("canOrder")));
                    mFeedbackOrder.setContactPhone(c.getString(c
                            .getColumnIndex("contactPhone")));
                    mFeedbackOrder.setCurrId(c.getString(c.getColumnIndex("currId")));
                    mFeedbackOrder
                            .setCurrName(
                                    c.getString(c.getColumnIndex("currName")));
                    mFeedbackOrder.setCustomerName(c.getString(c
                            .getColumnIndex("customerName")));
                    mFeedbackOrder.setLocation(c.getString(c.getColumnIndex("location")));
                    mFeedbackOrder.setOwnerId(c.getString(c.getColumnIndex("ownerId")));
                    mFeedbackOrder
                            .setOwnerName(c.getString(c.getColumnIndex("ownerName")));
                    mFeedbackOrder
                            .setProjectId(c.getString(c.getColumnIndex("projectId")));
                    mFeedbackOrder.setProjectName(
                            c.getString(c.getColumnIndex("projectName")));
                    mFeedbackOrder.setDoUpload(c.getInt(c.getColumnIndex("doUpload")));
                    mFeedbackOrder.setEmergencyLevelId(c.getString(c
                            .getColumnIndex("emergencyLevelId")));
                    mFeedbackOrder.setEmergencyLevelName(c.getString(c
                            .getColumnIndex("emergencyLevelName")));
                    mFeedbackOrder.setTaskDesc(c.getString(c.getColumnIndex("taskDesc")));
                    mFeedbackOrder.setFeedbackClassifyId(c.getString(c
                            .getColumnIndex("feedbackClassifyId")));
                    mFeedbackOrder.setFeedbackClassifyName(c.getString(c
                            .getColumnIndex("feedbackClassifyName")));
                    mFeedbackOrder.setFeedbackType(c.getInt(c
                            .getColumnIndex("feedbackType")));
                    mFeedbackOrder.setLocation(c.getString(c.getColumnIndex("location")));
                    mFeedbackOrder.setProcessLimited(
                            c.getString(c.getColumnIndex("processLimited")));
                    mFeedbackOrder.setState(c.getInt(c.getColumnIndex("state")));
                    mFeedbackOrder.setTaskType(c.getInt(c.getColumnIndex("taskType")));
                    mFeedbackOrder.setSubmitterId(c.getString(c
                            .getColumnIndex("submitterId")));
                    mFeedbackOrder.setSubmitterName(c.getString(c
                            .getColumnIndex("submitterName")));
                    mFeedbackOrder.setSubmitDate(c.getString(c
                            .getColumnIndex("submitDate")));
                    mFeedbackOrder
                            .setRegulator(c.getString(c.getColumnIndex("regulator")));
                }
                // Runs whether or not a row was found, so the cursor is closed on both paths.
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            return null;
        }

        protected void showFeedbackOrder(Void result) {
            // Reached from onPostExecute through this helper, so the superclass post-execute step
            // still runs once.
            super.onPostExecute(result);
            if (mFeedbackOrder != null) {
                mTvCode.setText(mFeedbackOrder.getFeedbackOrderCode());
                mTvFeedbackClassify.setText(mFeedbackOrder.getFeedbackClassifyName());
                mTvName.setText(mFeedbackOrder.getCustomerName());
                mTvPhone.setText(mFeedbackOrder.getContactPhone());
                mTvProject.setText(mFeedbackOrder.getProjectName());
                mTvAddress.setText(mFeedbackOrder.getLocation());
                mTvEmergencyLevel.setText(mFeedbackOrder.getEmergencyLevelName());
                mTvProcessLimited.setText(mFeedbackOrder.getProcessLimited());
                // The numeric type is shown as its decimal text, so a type of 2 appears as "2".
                mTvFeedbackType.setText(String.valueOf(mFeedbackOrder.getFeedbackType()));
                mTvAppointmentMode.setText(mFeedbackOrder.getAppointmentMode());
                String appointmentDate;
                // A date in the current year is shown without its year (MM-dd HH:mm); any other
                // date keeps the year (yyyy-MM-dd HH:mm).
                if (AppUtils.isSameYear(mFeedbackOrder.getAppointmentDate())) {
                    appointmentDate = AppUtils.convertDateFormat(mFeedbackOrder.getAppointmentDate(),
                            "MM-dd HH:mm");
                } else {
                    appointmentDate = AppUtils.convertDateFormat(mFeedbackOrder.getAppointmentDate(),
                            "yyyy-MM-dd HH:mm");
                }
                mTvAppointmentDate.setText(appointmentDate);
                mTvRegulator.setText(mFeedbackOrder.getRegulator());
                mTvTaskDesc.setText(mFeedbackOrder.getTaskDesc());
                mTvSubmitter.setText(mFeedbackOrder.getSubmitterName());
                String submitterDate;
                // Same year test as the appointment date, applied to the submit date.
                if (AppUtils.isSameYear(mFeedbackOrder.getSubmitDate())) {
                    submitterDate = AppUtils.convertDateFormat(mFeedbackOrder.getSubmitDate(),
                            "MM-dd HH:mm");
                } else {
                    submitterDate = AppUtils.convertDateFormat(mFeedbackOrder.getSubmitDate(),
                            "yyyy-MM-dd HH:mm");
                }
                mTvSubmitDate.setText(submitterDate);
                mTvFollow.setText(mFeedbackOrder.getCurrName());
                // The integer state becomes display text through the helper, which gets this
                // activity as the context for its string lookups.
                mTvState.setText(OrderStatusHelper.getStatusText(mFeedbackOrder.getState(), FeedbackStartOrderActivity.this));

                // Attachments are queried only after an order has been found, and they are keyed
                // by its server id.
                new AttachmentLoadTask(mFeedbackOrder.getFeedbackOrderId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private class AttachmentLoadTask extends AsyncTask<Void, Void, Cursor> {
        /**
         * The order id that is matched against serverTaskDetailId in the attachment query.
         */
        private String mId = null;

        public AttachmentLoadTask(String id) {
            mId = id;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryAttachments(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            showAttachments(result);
        }

        protected Cursor queryAttachments(Void... params) {

            String where = " serverTaskDetailId = ? ";
            // Returns the cursor still open. Closing it is left to showAttachments on the main
            // thread.
            return getContentResolver().query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, AppConstants.ATTACH_PROJECTION, where,
                    new String[]{this.mId}, null);
        }

        protected void showAttachments(Cursor c) {
            // A null, closed or zero-row cursor hides the whole attachment section instead of
            // showing an empty one.
            if (c != null && !c.isClosed() && c.getCount() != 0) {

                if (mInflater == null) {
                    mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                mAttachmentLayoutParent.setVisibility(View.VISIBLE);

                // Hands the cursor, the inflater and the shared click listener to the helper. That
                // listener later reads a MediaAttachment from the tag of each clicked view.
                AppUtils.addAttachmentViews(c, mInflater, 7, 4, listener, mAttachmentLayout,
                        null);

                // Closed right after the views are built, so the helper must read every row it
                // needs during this call.
                c.close();
            } else {
                mAttachmentLayoutParent.setVisibility(View.GONE);
                // A zero-row cursor is still open here and is closed as well.
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

    }

    /**
     * Decides from the tapped attachment's path type whether to open a local file or to download
     * it first.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MediaAttachment attachment = (MediaAttachment) v.getTag();
            // A view with no attachment tag is ignored.
            if (attachment == null) {
                return;
            }
            // path type 277 marks an attachment that still has to be downloaded
            if (attachment.pathType != 277) {
                // For non-download attachments the media file's own path is opened directly, with
                // the dialog passed along for the opener to manage.
                File file = attachment.mediaFile;
                mProgressDialog = AppUtils.showProgressDialog(FeedbackStartOrderActivity.this, -1, R.string.please_wait_for_a_sec,
                        true, false, mProgressDialog);
                AppUtils.openAttachment(file.getPath(), FeedbackStartOrderActivity.this, mProgressDialog);
            } else if (attachment.pathType == 277) {
                mProgressDialog = AppUtils.showProgressDialog(FeedbackStartOrderActivity.this, -1, R.string.download_in_progress,
                        true, false, mProgressDialog);
                // Dismisses whatever dialog mProgressDialog holds when the download finishes,
                // which may be a newer one if another tap replaced it.
                DownloadListener dl = new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        mProgressDialog.dismiss();
                    }
                };
                DownloadTask dt = new DownloadTask(FeedbackStartOrderActivity.this);
                dt.setListener(dl);
                // Started on the default serial executor with the attachment's file id as the only
                // argument.
                dt.execute(attachment.fileId);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // No extra cleanup; the superclass handles destruction.
        super.onDestroy();
    }

}
