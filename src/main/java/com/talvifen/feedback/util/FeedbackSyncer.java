/*
 * Moves feedback orders, feedback records, repair orders and repair records between the local
 * content provider and the server over HTTP. The upload methods select the current user's pending
 * rows, post each row as form parameters, and read back an integer result code where 1 means
 * accepted; accepted rows get their pending flag cleared, and per-method counters and flags record
 * whether a pass finished or has failed more than five times. The download methods parse server
 * lists into insert or update operations queued on a caller-supplied batch, while
 * loadCompletedOrders applies its own batch. Every loop except the one in loadCompletedOrders
 * checks mShouldStop, which onSyncComplete raises. The mOrderIDs and mRecordIDs lists outlive
 * single calls so that one batch never queues two inserts for the same id.
 */
package com.talvifen.feedback.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.SyncCallback;
import com.talvifen.feedback.model.FeedbackOrder;
import com.talvifen.feedback.model.FeedbackRecord;
import com.talvifen.sync2.DataSync;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.talvifen.provider.QPIPhoneProvider;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements SyncCallback so that onSyncComplete can raise the stop flag polled inside the upload
 * and download loops. All counters, flags and id lists are per instance, so retry limits count
 * calls made on the same object.
 */
public class FeedbackSyncer implements SyncCallback{

    /**
     * Used for the content resolver and for the refresh broadcasts sent after single-order record
     * uploads.
     */
    public Context mContext;
    /**
     * Set only when the constructor receives an Activity. Every progress message is posted through
     * runOnUiThread on it, so a syncer built from a plain Context posts none.
     */
    private Activity mActivity;
    /**
     * Handed unchanged to each MessageRunnable; the one-argument constructor leaves it null.
     */
    private MessageRunnable.MessageListener2 mListener;
    /**
     * Read once from shared preferences in the constructor, so a later change of the stored user
     * is not seen by this instance. It filters every local query and is sent as userId or
     * followUserid.
     */
    private String mUserId;
    private ContentResolver mResolver;
    
    /**
     * Feedback order ids for which an insert has already been queued. Queued operations are not
     * visible to the existence queries until the batch is applied, so this list keeps a second
     * insert for the same id out of the batch. loadCompletedOrders clears it;
     * downloadFeedbackOrders only adds to it.
     */
    protected List<String> mOrderIDs;
    /**
     * Feedback record ids for which downloadFeedbackRecords has queued an insert; nothing in this
     * class clears it, so it spans every call on the instance.
     */
    protected List<String> mRecordIDs;
    /**
     * Raised by onSyncComplete and never lowered in this class, so once set every later loop on
     * this instance exits at its first check.
     */
    private boolean mShouldStop = false;
    private int mRetryTimes = 0;
    private int tryNewSubOrderTimes = 0;
    /**
     * Counts uploadFeedbackRecords calls that left at least one record unaccepted; after more than
     * five such calls boolSubRecord is forced true.
     */
    private int trySubRecordTimes = 0;
    /**
     * Same count for uploadFeedbackOrders, feeding boolSubOrder.
     */
    private int trySubOrderTimes = 0;
    /**
     * Set true when an upload pass sent every selected row or when its retry counter passed five;
     * this class only ever sets these flags to true.
     */
    protected boolean boolSubOrder = false;
    protected boolean boolSubRecord = false;
    /**
     * Computed by downloadFeedbackOrders from the server list and tryTaskTimes.
     */
    private boolean hasFeedbackOrder = false;
    /**
     * Retry counters for uploadRepairRecords and uploadRepairOrders, following the same
     * more-than-five rule as the feedback counters.
     */
    private int tryRepairRecordTimes = 0;
    private int tryRepairOrderTimes = 0;
    /**
     * Completion flags for the repair uploads, set true on full success or after the retry limit.
     */
    protected boolean boolRepairOrder = false;
    protected boolean boolRepairRecord = false;
    /**
     * Counts downloadFeedbackOrders calls whose size check failed; it is never reset here, so once
     * it exceeds five hasFeedbackOrder stays false on every later non-empty download.
     */
    private int tryTaskTimes = 0;
    /**
     * Shared by all methods to parse result codes and the task and detail lists.
     */
    private XmlParseTool mXMLParseTool = new XmlParseTool();
    
    protected List<String> qpiTaskAttachmentIDs;


    /**
     * Builds a syncer without a listener; progress messages are still posted when ctx is an
     * Activity, just with a null listener.
     */
    public FeedbackSyncer(Context ctx) {
        mContext = ctx;
        if (mContext instanceof Activity)
            mActivity = (Activity) mContext;
        mListener = null;
        // The preference key "userId" supplies the identity used in every query and request below.
        mUserId = QPIApplication.sharedPreferences.getString("userId", "");
        mResolver = mContext.getContentResolver();
        mOrderIDs = new ArrayList<String>();
        mRecordIDs = new ArrayList<String>();
    }

    /**
     * Same setup as the one-argument constructor, but progress messages reach the given listener.
     */
    public FeedbackSyncer(Context ctx, MessageRunnable.MessageListener2 listener) {
        mContext = ctx;
        if (mContext instanceof Activity)
            mActivity = (Activity) mContext;
        mListener = listener;
        mUserId = QPIApplication.sharedPreferences.getString("userId", "");
        mResolver = mContext.getContentResolver();
        mOrderIDs = new ArrayList<String>();
        mRecordIDs = new ArrayList<String>();
    }

    /**
     * @param feedbackOrderId 若该Id为空时表示上传所有的回访工单，否则只上传该工单
     */
    public int uploadFeedbackOrders(String feedbackOrderId) throws IOException {
        StringBuffer SQL_WHERE = new StringBuffer();
        // Selects rows with doUpload '1' that belong to mUserId, whose value is written into the
        // SQL text. Only the optional feedbackOrderId is bound through a ? placeholder.
        SQL_WHERE.append("doUpload" + " ='").append(1).append("' and ( ")
                .append("currUserId" + " ='").append(mUserId).append("' )");
        String[] selectionArgs = null;
        if(!AppUtils.isEmpty(feedbackOrderId)){
            SQL_WHERE.append(" AND " + "feedbackOrderId" + " =? ");
            selectionArgs = new String[] { feedbackOrderId };
        }
        Cursor cursor = mResolver.query(QPIPhoneProvider.FEEDBACK_ORDER_URI, null, SQL_WHERE.toString(), selectionArgs, null);
        cursor.moveToFirst();
        // The total is taken before the loop and compared with the accepted count at the end to
        // decide success or retry.
        int totalRepairOrder = cursor.getCount();
        int repairOrderNum = 0;
        // The progress message is posted only when there is at least one row and an Activity to
        // post through.
        if (totalRepairOrder > 0) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new MessageRunnable(34,
                        null, null, mListener));
            }
        }
        int ret = 0;
        try {
        while (!cursor.isAfterLast()) {
            if (mShouldStop) {
                return ret;
            }
            // The order id sent as receiptsId comes from the row's repairOrderId column, not from
            // feedbackOrderId.
            String orderId = cursor.getString(cursor
                    .getColumnIndex("repairOrderId"));
            String cateId = cursor.getString(cursor.getColumnIndex("cateId"));
            String categoryId = cursor.getString(cursor
                    .getColumnIndex("categoryId"));
            String currId = cursor.getString(cursor.getColumnIndex("currId"));
            String location = cursor.getString(cursor.getColumnIndex("location"));
            String receiptState = cursor.getString(cursor
                    .getColumnIndex("receiptState"));
            String projectId = cursor.getString(cursor
                    .getColumnIndex("projectId"));
            String buildLocation = cursor.getString(cursor
                    .getColumnIndex("buildLocation"));
            String deviceId = cursor.getString(cursor
                    .getColumnIndex("deviceId"));
            String verificationId = cursor.getString(cursor
                    .getColumnIndex("verificationId"));
            String submitDate = cursor.getString(cursor
                    .getColumnIndex("submitDate"));
            String finder = cursor.getString(cursor
                    .getColumnIndex("finder"));
            String conPhone = cursor.getString(cursor
                    .getColumnIndex("conPhone"));
            String departId = cursor.getString(cursor
                    .getColumnIndex("departId"));
            String taskDesc = cursor.getString(cursor
                    .getColumnIndex("taskDesc"));
            String taskNature = cursor.getString(cursor
                    .getColumnIndex("taskNature"));

            // userId is the syncer's own user, while followId carries the row's currId. The
            // parameter set and endpoint match those used by uploadRepairOrders.
            Map<String, String> params = new HashMap<String, String>();
            params.put("receiptsId", orderId);
            params.put("cateId", cateId);
            params.put("categoryId", categoryId);
            params.put("userId", mUserId);
            params.put("followId", currId);
            params.put("location", location);
            params.put("receiptState", receiptState);
            params.put("projectId", projectId);
            params.put("buildLocation", buildLocation);
            params.put("deviceId", deviceId);
            params.put("verificationId", verificationId);
            params.put("submitDate", submitDate);
            params.put("finder", finder);
            params.put("conPhone", conPhone);
            params.put("departId", departId);
            params.put("taskDesc", taskDesc);
            params.put("taskNature", taskNature);
            InputStream in = AppUtils
                    .httpPost(
                    		"http://203.0.113.10:5902/qpi/page/ebei/sync_SyncMaintainTask_uploadMaintainReceiptsTI.do",
                            params);
            int result;
            // The stream is closed even if parsing throws. Any IOException propagates to the
            // caller, which leaves the remaining rows pending and the counters untouched.
            try {
                result = mXMLParseTool.parseResultCode2(in);
            } finally {
                in.close();
            }
            System.out.println("submitOrder retCode :" + result);
            // Only code 1 counts as accepted. Clearing doUpload by _id takes the row out of the
            // next call's selection, while any other code leaves it pending for a retry.
            if (result == 1) {
                Uri uri = QPIPhoneProvider.FEEDBACK_ORDER_URI;
                ContentValues values = new ContentValues();
                values.put("doUpload", 0);
                mResolver.update(uri, values, "_id=?", new String[] { cursor.getString(cursor.getColumnIndex("_id")) });
                repairOrderNum++;
            }
            cursor.moveToNext();
        }
        } finally {
            cursor.close();
        }
        // Example: 4 rows with 3 accepted gives 4 > 3, so ret is 0 and trySubOrderTimes rises; the
        // sixth such call brings it to 6 > 5 and sets boolSubOrder even though rows are still
        // pending. With 0 rows, 0 > 0 is false, so the method returns 1.
        if (totalRepairOrder > repairOrderNum) {
            ret = 0;
            trySubOrderTimes++;
            if (trySubOrderTimes > 5) {
                boolSubOrder = true;
            }
        } else {
            ret = 1;
            boolSubOrder = true;
        }
        return ret;
    }

    /**
     * Posts pending feedback records to the dealwith endpoint and keeps each parent order's
     * doHasRecordUpload in step with the results. It returns 1 only when all selected records were
     * accepted and 0 otherwise, including an early stop.
     */
    public int uploadFeedbackRecords(String feedbackOrderId) throws IOException {
        int ret = 0;
        StringBuffer SQL_WHERE = new StringBuffer();
        SQL_WHERE.append("doUpload" + "= '").append(1).append("' and ")
                .append("currUserId" + "= '").append(mUserId).append("' ");
        String[] selectionArgs = null;
        if(!AppUtils.isEmpty(feedbackOrderId)){
        	SQL_WHERE.append(" AND "+"feedbackOrderId" +"=?");
        	selectionArgs = new String[] { feedbackOrderId };
        }
        // Records are sent in ascending sortNum order, with ties broken by submitDate, so records
        // of one order go up in that sequence.
        Cursor cursor = mResolver.query(QPIPhoneProvider.FEEDBACK_RECORD_URI, null,
                SQL_WHERE.toString(), selectionArgs, "sortNum asc,submitDate asc");

        cursor.moveToFirst();
        int totalFeedbackRecords = cursor.getCount();
        int feedbackRecordsNum = 0;
        if (totalFeedbackRecords > 0 ) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new MessageRunnable(35,
                        null, null, mListener));
            }
        }
        try {
        while (!cursor.isAfterLast()) {
            if (mShouldStop) {
                return ret;
            }
            // Server names differ from column names: taskId is feedbackOrderId, operate is
            // operationId, submitUserId is submitterId, followUserId is followId and mtainTaskId
            // is repairOrderId.
            Map<String, String> params = new HashMap<String, String>();
            String orderId = cursor.getString(cursor
                    .getColumnIndex("feedbackOrderId"));
            params.put("taskId", orderId);
            String feedbackRecordId = cursor.getString(cursor
                    .getColumnIndex("feedbackRecordId"));
            params.put("recordId", feedbackRecordId);
            params.put("recordDesc", cursor.getString(cursor
                    .getColumnIndex("recordDesc")));
            params.put("submitUserId", cursor.getString(cursor
                    .getColumnIndex("submitterId")));
            params.put("submitDate", cursor.getString(cursor
                    .getColumnIndex("submitDate")));
            params.put("followUserId", cursor.getString(cursor
                    .getColumnIndex("followId")));

            params.put("operate", cursor.getString(cursor
                    .getColumnIndex("operationId")));
            params.put("state",
                    cursor.getString(cursor.getColumnIndex("state")));
            params.put("mtainTaskId", cursor.getString(cursor
                    .getColumnIndex("repairOrderId")));
            InputStream in = AppUtils.httpPost(
        			"http://203.0.113.10:5902/qpi/rest/crmTaskInfo/dealwith", params);
            int submitRecordRet = mXMLParseTool
                    .parseResultCode2(in);
            System.out.println("submit feedback record:" + feedbackRecordId + " retCode:"
                    + submitRecordRet);
            in.close();
            if (submitRecordRet == 1) {
                // 将记录的doUpload置为0，然后更新对应回访工单的doHasRecordUpload
                ContentValues values = new ContentValues();
                values.put("doUpload", 0);
                // Accepted records also get sortNum -1 along with doUpload 0, so they drop out of
                // this method's doUpload '1' selection.
                values.put("sortNum", -1);
                mResolver.update(QPIPhoneProvider.FEEDBACK_RECORD_URI, values,
                        "feedbackRecordId" + " =?",
                        new String[] {
                            feedbackRecordId
                        });
                // The order flag is rewritten on every record, so with several records for one
                // order the last one processed decides the value. A failure followed by a success
                // leaves 0.
                ContentValues orderValues = new ContentValues();
                orderValues.put("doHasRecordUpload", 0);
                mResolver.update(QPIPhoneProvider.FEEDBACK_ORDER_URI, orderValues,
                        "feedbackOrderId" + "=?",
                        new String[] {
                            orderId
                        });
                // 如果记录带有附件，将对应附件的status置为4
                if ("1".equals(cursor.getString(cursor.getColumnIndex("attachments")))) {
                    // The attachments column is compared with "1" as text. The rows updated are
                    // attachments whose serverTaskDetailId equals this record's id, and their
                    // status is stored as the string "4".
                    ContentValues attachmentValues = new ContentValues();
                    attachmentValues.put("status", "4");
                    mResolver.update(QPIPhoneProvider.TASK_ATTACHMENTS_URI, attachmentValues,
                            "serverTaskDetailId= ? ", new String[] { feedbackRecordId });
                }

                feedbackRecordsNum++;
            } else {
                // 服务器上传失败，则将对应Order记录中的需要上传标记为1
                ContentValues orderValues = new ContentValues();
                orderValues.put("doHasRecordUpload", 1);
                mResolver.update(QPIPhoneProvider.FEEDBACK_ORDER_URI, orderValues, "feedbackOrderId"
                        + "=?", new String[] { orderId });
            }
            cursor.moveToNext();
        }
        } finally {
            cursor.close();
        }
        
        // Extra order bookkeeping happens only for a single-order call. After the sixth failed
        // call, that order is marked doHasRecordUpload 1 and a "REFRESH DATA ACTION" broadcast is
        // sent. A call with an empty id changes only the counter and flag.
        if (totalFeedbackRecords > feedbackRecordsNum) {
            ret = 0;
            trySubRecordTimes++;
            if (trySubRecordTimes > 5) {
                boolSubRecord = true;
                if(!AppUtils.isEmpty(feedbackOrderId)){
                    ContentValues valuesTemp = new ContentValues();
                    valuesTemp.put("doHasRecordUpload", 1);
                    mResolver.update(QPIPhoneProvider.FEEDBACK_ORDER_URI, valuesTemp, 
                    		"feedbackOrderId" + "=?", new String[] { feedbackOrderId });
                    Intent intent = new Intent("REFRESH DATA ACTION");
                    mContext.sendBroadcast(intent);
                }
            }
        } else {
            // On full success, including when no records matched, a single-order call clears that
            // order's doHasRecordUpload and sends the same refresh broadcast.
            ret = 1;
            boolSubRecord = true;
            if(!AppUtils.isEmpty(feedbackOrderId)){
                ContentValues valuesTemp = new ContentValues();
                valuesTemp.put("doHasRecordUpload", 0);
                mResolver.update(QPIPhoneProvider.FEEDBACK_ORDER_URI, valuesTemp, 
                		"feedbackOrderId" + "=?", new String[] { feedbackOrderId });
                Intent intent = new Intent("REFRESH DATA ACTION");
                mContext.sendBroadcast(intent);
            }
        }
        return ret;
    }
    
    /**
     * 上传新建工单
     * @param repairOrderId 为空时上传所有需上传新工单，否则上传该Id对应的工单
     * @throws IOException
     */
    public int uploadRepairOrders(String repairOrderId) throws IOException {
        StringBuffer SQL_WHERE = new StringBuffer();
        // The status and currUserId columns are qualified with the qpi_repair_order table name,
        // while the optional repairOrderId condition is left unqualified.
        SQL_WHERE.append("qpi_repair_order" + "." + "status"
                + " ='").append(1).append("' and ( ")
                .append("qpi_repair_order" + "." + "currUserId" + " ='")
                .append(mUserId).append("' )");
        String[] selectionArgs = null;
        if(!AppUtils.isEmpty(repairOrderId)){
            SQL_WHERE.append(" AND "+ "repairOrderId" +" =? ");
            selectionArgs = new String[] { repairOrderId };
        }
        NoticeLogger.info("repair order SQL_WHERE:" +SQL_WHERE.toString());
        Cursor cursor = mResolver.query(QPIPhoneProvider.FEEDBACK_ORDER_AND_REPAIR_ORDER_URI,
                null, SQL_WHERE.toString(), selectionArgs, null);
        cursor.moveToFirst();
        int totalRepairOrder = cursor.getCount();
        int repairOrderNum = 0;
        NoticeLogger.info("repair order totalnumber:" + totalRepairOrder);
        if (totalRepairOrder > 0 ) {
            // The progress message is posted only for a non-empty selection and when an Activity
            // is present.
            if (mActivity != null) {
                mActivity.runOnUiThread(new MessageRunnable(112,
                        null, null, mListener));
            }
        }
        int ret = 0;
        try {
        while (!cursor.isAfterLast()) {
            if (mShouldStop) {
                return ret;
            }
            String orderId = cursor.getString(cursor.getColumnIndex("repairOrderId"));
            String cateId = cursor.getString(cursor.getColumnIndex("cateId"));
            String categoryId = cursor.getString(cursor
                    .getColumnIndex("categoryId"));
            String currId = cursor.getString(cursor.getColumnIndex("currId"));
            String location = cursor.getString(cursor.getColumnIndex("location"));
            String receiptState = cursor.getString(cursor
                    .getColumnIndex("receiptState"));
            String projectId = cursor.getString(cursor
                    .getColumnIndex("projectId"));
            String buildLocation = cursor.getString(cursor
                    .getColumnIndex("buildLocation"));
            String deviceId = cursor
                    .getString(cursor.getColumnIndex("deviceId"));
            String verificationId = cursor.getString(cursor
                    .getColumnIndex("verificationId"));
            String submitDate = cursor.getString(cursor
                    .getColumnIndex("submitDate"));
            String finder = cursor
                    .getString(cursor.getColumnIndex("finder"));
            String conPhone = cursor.getString(cursor
                    .getColumnIndex("conPhone"));
            String departId = cursor.getString(cursor
                    .getColumnIndex("departId"));
            String taskDesc = cursor
                    .getString(cursor.getColumnIndex("taskDesc"));
            String taskNature = cursor.getString(cursor
                    .getColumnIndex("taskNature"));

            Map<String, String> params = new HashMap<String, String>();
            params.put("receiptsId", orderId);
            params.put("cateId", cateId);
            params.put("categoryId", categoryId);
            params.put("userId", mUserId);
            params.put("followId", currId);
            params.put("location", location);
            params.put("receiptState", receiptState);
            params.put("projectId", projectId);
            params.put("buildLocation", buildLocation);
            params.put("deviceId", deviceId);
            params.put("verificationId", verificationId);
            params.put("submitDate", submitDate);
            params.put("finder", finder);
            params.put("conPhone", conPhone);
            params.put("departId", departId);
            params.put("taskDesc", taskDesc);
            params.put("taskNature", taskNature);

            InputStream in = AppUtils
                    .httpPost(
                    		"http://203.0.113.10:5902/qpi/page/ebei/sync_SyncMaintainTask_uploadMaintainReceiptsTI.do",
                            params);
            int result = mXMLParseTool.parseResultCode2(in);
            System.out.println("submitOrder retCode :" + result);
            // An accepted order has status 0 written through the item URI built from the row's
            // _id, so later calls no longer select it.
            if (result == 1) {
                Uri uri = ContentUris.withAppendedId(QPIPhoneProvider.REPAIR_ORDER_URI_ID,
                        cursor.getLong(cursor.getColumnIndex("_id")));
                ContentValues values = new ContentValues();
                values.put("status", 0);
                mResolver.update(uri, values, null, null);
                repairOrderNum++;
            }
            in.close();
            cursor.moveToNext();
        }
        } finally {
            cursor.close();
        }
        // Same tally as the feedback uploads. Example: 2 rows with 2 accepted gives ret 1 and sets
        // boolRepairOrder; any shortfall raises tryRepairOrderTimes, and the flag is set once it
        // passes 5.
        if (totalRepairOrder > repairOrderNum) {
            ret = 0;
            tryRepairOrderTimes++;
            if (tryRepairOrderTimes > 5) {
                boolRepairOrder = true;
            }
        } else {
            ret = 1;
            boolRepairOrder = true;
        }
        return ret;
    }
    
    /**
     * 上传指定工单的工单记录
     * @param repairOrderId
     * @return 本次处理过的工单记录Id集合
     * @throws IOException
     */
    public Set<String> uploadRepairRecords(String repairOrderId) throws IOException {
        Set<String> successfulIds = new HashSet<String>();
        StringBuffer SQL_WHERE = new StringBuffer();
        SQL_WHERE.append("qpi_repair_record" + "." + "status"
                + " ='").append(1).append("' and ( ")
                .append("qpi_repair_record" + "." + "currUserId" + " ='")
                .append(mUserId).append("' )");
        //指定需要上传的维修单记录所对应的维修工单Id，为空时取出所有新工单记录
        String[] selectionArgs = null;
        if(!AppUtils.isEmpty(repairOrderId)){
            SQL_WHERE.append(" AND "+"repairOrderId"+"=?");
            selectionArgs = new String[] { repairOrderId };
        }
        NoticeLogger.info("repair record SQL_WHERE:" +SQL_WHERE.toString());
        // Records go up in ascending sortNum order.
        Cursor cursor = mResolver.query(QPIPhoneProvider.REPAIR_RECORD_URI, null,
                SQL_WHERE.toString(), selectionArgs, "qpi_repair_record" + "."
                        + "sortNum" + " asc ");

        // The cursor is positioned before counting, and the total is later compared with the
        // accepted count.
        cursor.moveToFirst();
        int totalRepairRecords = cursor.getCount();
        int sucessfulRepairRecordsNum = 0;
        NoticeLogger.info("repair record totalnumber:" +totalRepairRecords);
        if (totalRepairRecords > 0 ) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new MessageRunnable(113,
                        null, null, mListener));
            }
        }
        try {
        while (!cursor.isAfterLast()) {
            if (mShouldStop) {
                // An early stop returns only the ids gathered before the stop; the counters and
                // flag stay unchanged.
                return successfulIds;
            }
            Map<String, String> params = new HashMap<String, String>();
            String orderId = cursor.getString(cursor.getColumnIndex("repairOrderId"));
            params.put("receiptsId", orderId);
            String feedbackRecordId = cursor.getString(cursor
                    .getColumnIndex("repairRecordId"));
            // The id is added before the post, so the returned set also holds records the server
            // rejected.
            successfulIds.add(feedbackRecordId);
            params.put("recordId", feedbackRecordId);
            // Unlike the feedback record upload, userId comes from the row's own userId column,
            // and subActionId is the row's actionId.
            params.put("userId",
                    cursor.getString(cursor.getColumnIndex("userId")));
            params.put("followId", cursor.getString(cursor.getColumnIndex("followId")));
            params.put("receiptState", cursor.getString(cursor
                    .getColumnIndex("receiptState")));
            params.put("subActionId",
                cursor.getString(cursor.getColumnIndex("actionId")));
            params.put("submitDate", cursor.getString(cursor
                    .getColumnIndex("submitDate")));
            params.put("extendInfo", cursor.getString(cursor
                    .getColumnIndex("extendInfo")));
            params.put("recordDesc", cursor.getString(cursor
                    .getColumnIndex("recordDesc")));
            params.put("secondCateId", cursor.getString(cursor
                    .getColumnIndex("secondCateId")));
            params.put("thirdCateId", cursor.getString(cursor
                    .getColumnIndex("thirdCateId")));
            params.put("cateNumber", cursor.getString(cursor
                    .getColumnIndex("cateNumber")));
            params.put("moreCateIds", cursor.getString(cursor
                    .getColumnIndex("moreCateIds")));
            params.put("satisfaction", cursor.getString(cursor
                    .getColumnIndex("satisfaction")));
            params.put("guidance", cursor.getString(cursor
                    .getColumnIndex("guidance")));
            params.put("helpUserIds", cursor.getString(cursor
                    .getColumnIndex("helpUserIds")));
            InputStream in = AppUtils.httpPost(
            		"http://203.0.113.10:5902/qpi/page/ebei/sync_SyncMaintainTask_uploadReceiptsRecordTI.do",
                    params);
            int submitRecordRet = mXMLParseTool
                    .parseResultCode2(in);
            System.out.println("submit repair record:" + feedbackRecordId + "retCode:"
                    + submitRecordRet);
            in.close();
            if (submitRecordRet == 1) {
                // An accepted record gets status 0 and sortNum -1 through its _id item URI, which
                // removes it from the status '1' selection.
                Uri uri = ContentUris.withAppendedId(QPIPhoneProvider.REPAIR_RECORD_URI_ID,
                        cursor.getLong(cursor.getColumnIndex("_id")));
                ContentValues values = new ContentValues();
                values.put("status", 0);
                values.put("sortNum", -1);
                mResolver.update(uri, values, null, null);
                
                ContentValues orderValues = new ContentValues();
                orderValues.put("doHasRecordUpload", 0);
                // The order update matches both repairOrderId and currUserId, so only the current
                // user's copy of the order changes.
                mResolver.update(QPIPhoneProvider.REPAIR_ORDER_URI, orderValues, "repairOrderId"
                        + "=? AND "+"currUserId"+"='"+mUserId+"'", new String[] { orderId });
                //如果记录带有附件，将对应附件的status置为4
                if ("1".equals(cursor.getString(cursor
                        .getColumnIndex("attachments")))) {
                    ContentValues attachmentValues = new ContentValues();
                    attachmentValues.put("status", "4");
                    mResolver.update(QPIPhoneProvider.TASK_ATTACHMENTS_URI, attachmentValues,
                            "serverTaskDetailId= ? ", new String[] { feedbackRecordId });
                }

                sucessfulRepairRecordsNum++;
            } else {
                //服务器上传失败，则将对应Order记录中的需要上传标记为1
                ContentValues orderValues = new ContentValues();
                orderValues.put("doHasRecordUpload", 1);
                mResolver.update(QPIPhoneProvider.REPAIR_ORDER_URI, orderValues, "repairOrderId"
                        + "=? AND "+"currUserId"+"='"+mUserId+"'", new String[] { orderId });
            }
            cursor.moveToNext();
        }
        } finally {
            cursor.close();
        }
        // Single-order calls mark that order doHasRecordUpload 1 and broadcast a refresh after the
        // sixth failed call, or clear the flag and broadcast on full success. Calls with an empty
        // id change only the counter or flag.
        if (totalRepairRecords > sucessfulRepairRecordsNum) {
            tryRepairRecordTimes++;
            if (tryRepairRecordTimes > 5) {
                boolRepairRecord = true;
                if(!AppUtils.isEmpty(repairOrderId)){
                    ContentValues valuesTemp = new ContentValues();
                    valuesTemp.put("doHasRecordUpload", 1);
                    mResolver.update(QPIPhoneProvider.REPAIR_ORDER_URI, valuesTemp, "repairOrderId"
                            + "=? AND "+"currUserId"+"='"+mUserId+"'", new String[] { repairOrderId });
                    Intent intent = new Intent("REFRESH DATA ACTION");
                    mContext.sendBroadcast(intent);
                }
            }
        } else {
            boolRepairRecord = true;
            if(!AppUtils.isEmpty(repairOrderId)){
                ContentValues valuesTemp = new ContentValues();
                valuesTemp.put("doHasRecordUpload", 0);
                mResolver.update(QPIPhoneProvider.REPAIR_ORDER_URI, valuesTemp, "repairOrderId"
                        + "=? AND "+"currUserId"+"='"+mUserId+"'", new String[] { repairOrderId });
                Intent intent = new Intent("REFRESH DATA ACTION");
                mContext.sendBroadcast(intent);
            }
        }
        return successfulIds;
    }

    /**
     * Downloads feedback orders newer than version for the current user and queues an insert or
     * update for each on operations, which the caller applies. It returns the ids queued, an empty
     * set when the list is empty or fails the size check, and null after a stop.
     */
    public Set<String> downloadFeedbackOrders(String version,
            ArrayList<ContentProviderOperation> operations) throws IOException, XmlPullParserException {
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(40,
					null, null, mListener));
		}
		// The request carries the user id and the stored version as query parameters.
		String orderUrl = "http://203.0.113.10:5902/qpi/rest/crmTaskInfo/crmpostlist"
				+ "?followUserid=" + mUserId + "&version=" + version;
		NoticeLogger.infoWithTag("load feedback order url:", orderUrl);
		InputStream in = XmlParseTool.openUrlStream(orderUrl, false);
		Set<String> feedbackOrderIDS = new HashSet<String>();
		List<FeedbackOrder> resultObject;
		try {
			// The stream is closed even when parsing throws; both IOException and
			// XmlPullParserException propagate.
			resultObject = mXMLParseTool.parseCrmTasks(in);
		} finally {
			in.close();
		}
		
		boolean resultReturn = false;
		if (null != resultObject && resultObject.size() > 0) {// 有新任务
			// The first element's size field must equal the list length for the list to count as
			// complete. Example: 3 orders whose first reports "3" pass, so the new version is
			// saved and rows are queued. A reported "2" only raises tryTaskTimes, and nothing is
			// queued.
			if (resultObject.get(0).getSize() != null) {
				if (resultObject.get(0).getSize().equals(String.valueOf(resultObject.size()))) {
					// The version is saved here, before the caller applies the queued operations.
					DataSync.saveSyncVersion("feedbackOrderVersion",
							resultObject.get(0).getLastVersion(), mResolver);
					resultReturn = true;
				} else {
					tryTaskTimes++;
				}
				// hasFeedbackOrder stays true while tryTaskTimes is at most five. A matching size
				// does not reset the count, so after six failures it turns false even for complete
				// lists.
				if (tryTaskTimes > 5) {
					hasFeedbackOrder =false;
				} else {
					hasFeedbackOrder =true;
				}
			} else {
				// A missing size field counts as a failed check in the same way as a mismatch.
				tryTaskTimes++;
				if (tryTaskTimes > 5) {
					hasFeedbackOrder = false;
				} else {
					hasFeedbackOrder = true;
				}
			}
		} else {
			// A null or empty list means no orders, regardless of tryTaskTimes.
			hasFeedbackOrder = false;
		}
		if (resultReturn) {
			for (FeedbackOrder feedbackOrder : resultObject) {
				if (mShouldStop) {
					// removeAll(operations) empties the whole list, including operations the
					// caller queued before this call, so a stopped sync applies nothing.
					operations.removeAll(operations);
					return null;
				}
				String feedbackOrderId = feedbackOrder.getFeedbackOrderId();
				feedbackOrderIDS.add(feedbackOrderId);
				Cursor cursor = mResolver
						.query(QPIPhoneProvider.FEEDBACK_ORDER_URI, null,
								"feedbackOrderId" + " = ? ", new String[] { feedbackOrderId }, null);

				// The existence check matches feedbackOrderId for any user, unlike the
				// user-filtered lookup in loadCompletedOrders.
				boolean orderNew = cursor.getCount() > 0 ? false : true;
				ContentValues contentValue = new ContentValues();
				contentValue.put("feedbackOrderCode",
						feedbackOrder.getFeedbackOrderCode());
				contentValue.put("repairOrderId",
						feedbackOrder.getRepairOrderId());
				contentValue.put("feedbackClassifyId",
						feedbackOrder.getFeedbackClassifyId());
				contentValue.put("feedbackClassifyName",
						feedbackOrder.getFeedbackClassifyName());
				contentValue.put("taskDesc",
						feedbackOrder.getTaskDesc());
				contentValue.put("emergencyLevelId",
						feedbackOrder.getEmergencyLevelId());
				contentValue.put("emergencyLevelName",
						feedbackOrder.getEmergencyLevelName());
				contentValue.put("submitDate",
						feedbackOrder.getSubmitDate());
				contentValue.put("submitterId",
						feedbackOrder.getSubmitterId());
				contentValue.put("submitterName",
						feedbackOrder.getSubmitterName());
				contentValue.put("customerName",
						feedbackOrder.getCustomerName());
				contentValue.put("contactPhone",
						feedbackOrder.getContactPhone());
				contentValue.put("projectName",
						feedbackOrder.getProjectName());
				contentValue.put("buildingId",
						feedbackOrder.getBuildingId());
				contentValue.put("location",
						feedbackOrder.getLocation());
				contentValue.put("ownerId",
						feedbackOrder.getOwnerId());
				contentValue.put("ownerName",
						feedbackOrder.getOwnerName());
				contentValue.put("projectId",
						feedbackOrder.getProjectId());
				contentValue.put("processLimited",
						feedbackOrder.getProcessLimited());
				contentValue.put("appointmentMode",
						feedbackOrder.getAppointmentMode());
				contentValue.put("appointmentDate",
						feedbackOrder.getAppointmentDate());
				contentValue.put("feedbackType",
						feedbackOrder.getFeedbackType());
				contentValue.put("taskType",
						feedbackOrder.getTaskType());
				contentValue.put("canOrder",
						feedbackOrder.getCanOrder());
				contentValue.put("state",
						feedbackOrder.getState());
				// Both flags are cleared on every download, so an update to an existing row also
				// drops any pending upload marks it had.
				contentValue.put("doHasRecordUpload", 0);
				contentValue.put("doUpload", 0);
				contentValue.put("currUserId", mUserId);
				contentValue.put("currId",
						feedbackOrder.getCurrId());
				contentValue.put("currName",
						feedbackOrder.getCurrName());
				contentValue.put("regulator",
						feedbackOrder.getRegulator());
				// An insert is queued only when no local row exists and no insert for this id was
				// queued earlier on this instance. Otherwise the row is updated by feedbackOrderId
				// alone, which touches every user's copy of that order.
				if (orderNew && !mOrderIDs.contains(feedbackOrderId)) {
					mOrderIDs.add(feedbackOrderId);
					contentValue.put("feedbackOrderId",
							feedbackOrderId);
					operations.add(ContentProviderOperation.newInsert(
							QPIPhoneProvider.FEEDBACK_ORDER_URI)
							.withValues(contentValue).build());
				} else {
					operations.add(ContentProviderOperation.newUpdate(
							QPIPhoneProvider.FEEDBACK_ORDER_URI)
							.withSelection("feedbackOrderId" + "=?",
									new String[] { feedbackOrderId })
							.withValues(contentValue).build());
				}
				cursor.close();
			}

		}
		return feedbackOrderIDS;
	}
    
    //获取特定类型的已完成工单Id集合，并进行执行批量插入或更新
    public Set<String> loadCompletedOrders(FeedbackSyncTask.TaskType taskType){
    	Set<String> orderIds = new HashSet<String>();
    	String url = "http://203.0.113.10:5902/qpi/rest/crmTaskInfo/crmCompPostlist" + "?userid="
				+ mUserId + "&flag=";
		// Example: DONE_FEEDBACK appends flag=1, CLOSE_FEEDBACK appends flag=0, and any other type
		// falls back to flag=1.
		switch (taskType) {
			case DONE_FEEDBACK:
				url += 1;
				break;
			case CLOSE_FEEDBACK:
				url += 0;
				break;
			default:
				url += 1;
		}
		try {
			InputStream in = XmlParseTool.openUrlStream(url, false);
			List<FeedbackOrder> list;
			try {
				list = mXMLParseTool.parseCrmTasks(in);
			} finally {
				if (in != null) in.close();
			}
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			// Clearing here limits duplicate-insert protection to this call's batch and drops ids
			// remembered by earlier downloadFeedbackOrders calls.
			mOrderIDs.clear();
			// With a null or empty list no operations are queued, and an empty batch is still
			// applied.
			if (null != list && list.size() > 0) {
				for (FeedbackOrder feedbackOrder : list) {
					String feedbackOrderId = feedbackOrder.getFeedbackOrderId();
					orderIds.add(feedbackOrderId);
					// The existence check is scoped to the current user, so another user's copy of
					// the same order does not block an insert.
					Cursor cursor = mResolver.query(
									QPIPhoneProvider.FEEDBACK_ORDER_URI, null,
									"feedbackOrderId" + "=?" +
									" AND " +"currUserId" + " = ? ", new String[] { feedbackOrderId, mUserId }, null);
					boolean orderNew = cursor.getCount() > 0 ? false : true;
					ContentValues contentValue = new ContentValues();
					contentValue.put("feedbackOrderCode",
							feedbackOrder.getFeedbackOrderCode());
					contentValue.put("repairOrderId",
							feedbackOrder.getRepairOrderId());
					contentValue.put("feedbackClassifyId",
							feedbackOrder.getFeedbackClassifyId());
					contentValue.put("feedbackClassifyName",
							feedbackOrder.getFeedbackClassifyName());
					contentValue.put("taskDesc",
							feedbackOrder.getTaskDesc());
					contentValue.put("emergencyLevelId",
							feedbackOrder.getEmergencyLevelId());
					contentValue.put("emergencyLevelName",
							feedbackOrder.getEmergencyLevelName());
					contentValue.put("submitDate",
							feedbackOrder.getSubmitDate());
					contentValue.put("submitterId",
							feedbackOrder.getSubmitterId());
					contentValue.put("submitterName",
							feedbackOrder.getSubmitterName());
					contentValue.put("customerName",
							feedbackOrder.getCustomerName());
					contentValue.put("contactPhone",
							feedbackOrder.getContactPhone());
					contentValue.put("projectName",
							feedbackOrder.getProjectName());
					contentValue.put("buildingId",
							feedbackOrder.getBuildingId());
					contentValue.put("location",
							feedbackOrder.getLocation());
					contentValue.put("ownerId",
							feedbackOrder.getOwnerId());
					contentValue.put("ownerName",
							feedbackOrder.getOwnerName());
					contentValue.put("projectId",
							feedbackOrder.getProjectId());
					contentValue.put("processLimited",
							feedbackOrder.getProcessLimited());
					contentValue.put("appointmentMode",
							feedbackOrder.getAppointmentMode());
					contentValue.put("appointmentDate",
							feedbackOrder.getAppointmentDate());
					contentValue.put("feedbackType",
							feedbackOrder.getFeedbackType());
					contentValue.put("taskType",
							feedbackOrder.getTaskType());
					contentValue.put("canOrder",
							feedbackOrder.getCanOrder());
					contentValue.put("state",
							feedbackOrder.getState());
					// Completed orders are stored with both upload flags cleared.
					contentValue.put("doHasRecordUpload", 0);
					contentValue.put("doUpload", 0);
					contentValue.put("currId",
							feedbackOrder.getCurrId());
					contentValue.put("currName",
							feedbackOrder.getCurrName());
					contentValue.put("regulator",
							feedbackOrder.getRegulator());
					contentValue.put("feedbackOrderId",
							feedbackOrder.getFeedbackOrderId());
					// Only inserts write currUserId; updates leave it out because their selection
					// already pins it to mUserId.
					if (orderNew && !mOrderIDs.contains(feedbackOrderId)) {
						mOrderIDs.add(feedbackOrderId);
						contentValue.put("currUserId", mUserId);
						contentValue.put("feedbackOrderId",
								feedbackOrderId);
						operations.add(ContentProviderOperation.newInsert(
								QPIPhoneProvider.FEEDBACK_ORDER_URI).withValues(
								contentValue).build());
					} else {
						operations.add(ContentProviderOperation
								.newUpdate(QPIPhoneProvider.FEEDBACK_ORDER_URI)
								.withSelection(
										"feedbackOrderId"
												+ "=? AND "+ "currUserId"+"=?",
										new String[] { feedbackOrderId, mUserId })
								.withValues(contentValue).build());
					}
					cursor.close();
				}
			}
			if (mResolver != null) {
				// The batch goes to the provider authority named here. A failure in it surfaces as
				// RemoteException or OperationApplicationException and is caught below.
				mResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
    	return orderIds;
    }

    /**
     *
     * @param feedbackOrderIDS
     * @return caller需要负责该list的NULL检测
     * @throws IOException
     * @throws XmlPullParserException
     */
    public List<String> downloadFeedbackRecords(Set<String> feedbackOrderIDS,
            ArrayList<ContentProviderOperation> operations) throws IOException, XmlPullParserException {
        List<FeedbackRecord> resultObject = null;
        // The progress message is posted before the empty-input check, so it appears even when
        // nothing is downloaded.
        if (mActivity != null) {
            mActivity.runOnUiThread(new MessageRunnable(41,
                    null, null, mListener));
        }
        // Returning here leaves operations untouched and makes no request.
        if(feedbackOrderIDS == null || feedbackOrderIDS.size()==0){
            return null;
        }
        List<String> added = new ArrayList<String>();
        StringBuilder placeholders = new StringBuilder();
        // Builds one placeholder per id. Example: 3 ids give "?,?,?", and toArray supplies the 3
        // matching arguments from the same set.
        for (int i = 0; i < feedbackOrderIDS.size(); i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        String[] selectionArgs = feedbackOrderIDS.toArray(new String[feedbackOrderIDS.size()]);
        String[] projection = new String[] { "feedbackRecordId" };
        String selection = "feedbackOrderId" + " in (" + placeholders.toString() + ")";
        
        Cursor cursor = mResolver.query(QPIPhoneProvider.FEEDBACK_RECORD_URI, projection,
                selection, selectionArgs, null);
        cursor.moveToFirst();
        
        List<String> recordIds = new ArrayList<String>();
        // Collects the ids of records already stored under these orders; a stop here empties
        // operations after closing the cursor.
        while (!cursor.isAfterLast()) {
            if (mShouldStop) {
                operations.removeAll(operations);
                cursor.close();
                return null;
            }
            recordIds.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        
        String orderUrl = "http://203.0.113.10:5902/qpi/rest/crmTaskInfo/getDetailList" +"?taskIds="
                + AppUtils.wrapEach(feedbackOrderIDS, "");
        NoticeLogger.infoWithTag("load feedback record url:", orderUrl);
        InputStream in = XmlParseTool.openUrlStream(orderUrl, false);
        try {
            resultObject = mXMLParseTool.parseCrmTaskDetails(in);
        } finally {
            in.close();
        }
        // resultObject is taken straight from the parser and iterated without a null check.
        for (FeedbackRecord feedbackRecord : resultObject) {
            if (mShouldStop) {
                operations.removeAll(operations);
                return null;
            }
            String feedbackRecordId = feedbackRecord.getFeedbackRecordId();
            // Records already stored under the requested orders are skipped, so this method never
            // refreshes them. Only server records missing from that local list reach the code
            // below.
            if(recordIds.contains(feedbackRecordId)){
                continue;
            }
            Cursor recordCursor = mResolver.query(QPIPhoneProvider.FEEDBACK_RECORD_URI, null,
                    "feedbackRecordId" + " = ? ",
                    new String[] { feedbackRecordId },
                    null);
            // This lookup is not limited to the requested orders, so it finds a row only when the
            // record is stored under some other feedbackOrderId.
            boolean repairRecordnew = recordCursor.getCount() > 0 ? false : true;
            ContentValues contentValues = new ContentValues();
            contentValues.put("recordDesc",
                    feedbackRecord.getRecordDesc());
            contentValues.put("followName",
                    feedbackRecord.getFollowName());
            contentValues.put("followId",
                    feedbackRecord.getFollowId());
            contentValues.put("operationId",
                    feedbackRecord.getOperationId());
            contentValues.put("submitDate",
                    feedbackRecord.getSubmitDate());
            contentValues.put("state",
                    feedbackRecord.getState());
            contentValues.put("submitterId",
                    feedbackRecord.getSubmitterId());
            contentValues.put("submitterName",
                    feedbackRecord.getSubmitterName());
            contentValues.put("repairOrderId",
                    feedbackRecord.getRepairOrderId());// 维修单Id
            contentValues.put("feedbackOrderId",
                    feedbackRecord.getFeedbackOrderId());// 回访工单Id
            contentValues.put("feedbackOrderCode",
                    feedbackRecord.getFeedbackOrderCode());
            contentValues.put("feedbackRecordId",
                    feedbackRecordId);
            String attachmentsId = feedbackRecord.getAttachments();
            contentValues.put("attachments", attachmentsId);
            // The list gathers records flagged with attachments, and the contains check keeps each
            // id at most once.
            if ("1".equals(attachmentsId) && !added.contains(feedbackRecordId)) {
                added.add(feedbackRecordId);
            }
            // Downloaded records are stored as already uploaded, with sortNum -1 and the current
            // user as owner.
            contentValues.put("doUpload", 0);
            contentValues.put("sortNum", -1);
            contentValues.put("currUserId", mUserId);
            // An insert is queued only when the record is absent locally and was not queued
            // earlier on this instance, since mRecordIDs is never cleared. Otherwise an update
            // keyed by feedbackRecordId is queued.
            if (repairRecordnew && !mRecordIDs.contains(feedbackRecordId)) {
                mRecordIDs.add(feedbackRecordId);
                operations.add(ContentProviderOperation.newInsert(
                        QPIPhoneProvider.FEEDBACK_RECORD_URI).withValues(contentValues)
                        .build());
            } else {
                operations.add(ContentProviderOperation.newUpdate(
                		QPIPhoneProvider.FEEDBACK_RECORD_URI)
                        .withSelection(
                        		"feedbackRecordId" + "=?",
                                new String[] {
                                    feedbackRecordId
                                })
                        .withValues(contentValues).build());
            }
            recordCursor.close();
        }

        return added;
    }

    /**
     * The getters below expose the retry counters and completion flags that the upload and
     * download methods maintain.
     */
    public int getTrySubRecordTimes() {
        return trySubRecordTimes;
    }

    public int getTrySubOrderTimes() {
        return trySubOrderTimes;
    }

    public boolean getBoolSubOrder() {
        return boolSubOrder;
    }

    public boolean getBoolSubRecord() {
        return boolSubRecord;
    }

    /**
     * Reflects the latest downloadFeedbackOrders result as limited by tryTaskTimes.
     */
    public boolean getHasFeedbackOrder() {
        return hasFeedbackOrder;
    }

    public int getTryRepairRecordTimes() {
        return tryRepairRecordTimes;
    }

    public int getTryRepairOrderTimes() {
        return tryRepairOrderTimes;
    }

    public boolean getBoolRepairOrder() {
        return boolRepairOrder;
    }

    public boolean getBoolRepairRecord() {
        return boolRepairRecord;
    }

    /**
     * Raises the stop flag. Running loops notice it at their next iteration: upload methods return
     * without touching counters, and the download methods empty operations and return null. The
     * flag is never lowered, so this instance stops working for good.
     */
    @Override
    public void onSyncComplete() {
        mShouldStop = true;
    }
}
