/*
 * Pushes locally changed inspection data for the signed-in account to a remote HTTP service and
 * marks local rows as synced. Task rows flow through uploadClientTasks (locally created tasks),
 * uploadServerTaskStatus (status of downloaded tasks) and uploadRecords (detail records), while
 * uploadAttachments, markOverdueTasks, markOverdueCompanyTasks and the read-time methods handle
 * related tables. Rows are selected by their "sync" column: '3' marks a task still to be created
 * on the server, and '0' marks a task or record still to be sent. Successful uploads write back
 * server ids and move "sync" on, so the methods change each other's inputs and their call order
 * matters. Every upload loop polls the shared shouldStop flag, which onSyncComplete raises.
 */
package com.talvifen.verification.data.sync;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.SyncCallback;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppUtils;
import com.talvifen.util.FileUploader;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.talvifen.attachment.AttachmentUploader;
import com.talvifen.util.checkpoint.TaskLocationDao;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Uses the content provider for all local reads and writes and posts progress to the listener on
 * the UI thread. One instance holds one account snapshot and one stop flag for its whole life.
 */
public class TaskSyncManager implements SyncCallback {

    /**
     * Read from preferences once in the constructor, so a later account switch is not seen by this
     * instance; it filters task, detail and attachment rows.
     */
    private String mUserAccount = null;
    /**
     * Used only by markOverdueCompanyTasks, whose company tasks are keyed by user id rather than
     * by account.
     */
    private String mUserId = null;
    private Context mContext;
    /**
     * Non-null only when the constructor received an Activity; every progress message is posted
     * through it, so with any other Context no progress is reported.
     */
    private Activity activity;
    private ContentResolver contentResolver;
    private MessageRunnable.MessageListener2 listener;
    private XmlParseTool xmlParseTool;

    /**
     * Volatile so that a write from another thread reaches the running upload loops. Nothing in
     * this class clears it, so once raised, every later loop on this instance stops at its first
     * row.
     */
    private volatile boolean shouldStop;

    /**
     * Takes its settings in one pass: the account and user id come from preferences and the
     * resolver from the given context. Those snapshots are then used by every method.
     */
    public TaskSyncManager(Context context, MessageRunnable.MessageListener2 messageListener2) {
        this.mUserAccount = null;
        this.mUserId = null;
        this.contentResolver = null;
        this.xmlParseTool = null;
        this.listener = null;
        this.activity = null;
        this.shouldStop = false;
        this.mContext = context;
        this.mUserAccount = QPIApplication.getPreference("userAccount", "");
        this.mUserId = QPIApplication.getPreference("userId", "");
        this.xmlParseTool = new XmlParseTool();
        this.contentResolver = this.mContext.getContentResolver();
        // Narrowing to Activity is what enables runOnUiThread for the 0% and 100% progress
        // messages in the upload methods.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        } else {
            this.activity = null;
        }
        this.listener = messageListener2;
    }

    /**
     * Runs the account-wide path, which selects attachments by account instead of by task.
     */
    public void uploadAttachments() {
        this.uploadAttachments(null);
    }

    /**
     * Works out which detail records need their attachments uploaded and marks those attachments
     * with status '4' before handing off to AttachmentUploader. With a task id, the detail query
     * filters only on serverTaskId. Without one, the work takes two queries, and the method
     * returns early when no attachment has unloadFlag '0'.
     */
    public void uploadAttachments(String str) {
        UserActionLog.log("XMHC", "Sync", "开始：上传附件");
        final StringBuilder builder = new StringBuilder();
        final StringBuffer buffer = new StringBuffer();
        final List<String> selectionArgs = new ArrayList<String>();
        // Task-scoped path: the detail query filters only on serverTaskId, and the attachment
        // table is not read first.
        if (!AppUtils.isEmpty(str)) {
            buffer.append("serverTaskId").append("=")
                    .append("?").append(" ");
            selectionArgs.add(str);
        } else {
            // Selects attachments not yet flagged as uploaded for this account; the account is
            // bound as an argument while the flag is a literal.
            buffer.append("unloadFlag").append("=").append("'").append("0").append("'").append(" and ")
                    .append("userAccount").append("=").append("?");
            selectionArgs.add(this.mUserAccount);
            final Cursor query = this.contentResolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, (String[]) null, buffer.toString(), toArgs(selectionArgs), (String) null);
            if (query != null) {
                query.moveToPosition(-1);
                while (query.moveToNext()) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    // The ids are inlined into an IN list rather than bound, so each one is quoted
                    // by sqlEscapeString. For example, ids 12 and 15 give the list '12','15', and
                    // an embedded quote is doubled.
                    builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(query.getString(query.getColumnIndex("serverTaskDetailId")))));
                }
                query.close();
            }
            // No pending attachment means no detail record to look up, so the method ends here;
            // the closing log entry is not written on this path.
            if (builder.length() == 0) {
                return;
            }
            // The buffer is reused for the detail query. It keeps detail rows whose sync is '0' or
            // '1', that belong to the account and whose serverTaskDetailId is in the collected
            // list.
            buffer.delete(0, buffer.length());
            buffer.append("((").append("sync").append("!=")
                    .append("'").append("2").append("'").append(" and ").append("sync")
                    .append("=").append("'").append("0").append("'").append(") or ")
                    .append("sync").append("=").append("'").append("1").append("'").append(") and ")
                    .append("userAccount").append("= ").append("?").append(" and ")
                    .append("serverTaskDetailId").append(" IN (").append(builder).append(")");
            // The builder is emptied so the loop below can refill it with the detail ids that
            // passed the filter.
            builder.delete(0, builder.length());
            selectionArgs.clear();
            selectionArgs.add(this.mUserAccount);
        }
        // In both paths this query produces the final id list: either the rows for one task, or
        // the detail rows that matched the pending attachments.
        final Cursor query2 = this.contentResolver.query(QPIPhoneProvider.TASK_DETAIL_URI, (String[]) null, buffer.toString(), toArgs(selectionArgs), (String) null);
        if (query2 != null) {
            query2.moveToPosition(-1);
            while (query2.moveToNext()) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(query2.getString(query2.getColumnIndex("serverTaskDetailId")))));
            }
            query2.close();
        }
        // When no detail row matched, nothing is marked and the uploader is not started.
        if (builder.length() > 0) {
            // Only attachments still at status '3' are moved to '4', so rows already moved are not
            // touched again.
            final String string = "status= '3' AND serverTaskDetailId IN (" + builder.toString() + ")";
            final ContentValues contentValues = new ContentValues();
            contentValues.put("status", "4");
            this.contentResolver.update(QPIPhoneProvider.TASK_ATTACHMENTS_URI, contentValues, string, (String[]) null);
            // The uploader is built with its own FileUploader and is passed null, just like the
            // no-argument form of this method.
            new AttachmentUploader(mContext, listener,new FileUploader(this.mContext, this.listener)).uploadAttachments(null);
        }
        UserActionLog.log("XMHC", "Sync", "结束：上传附件");
    }

    /**
     * Converts the bound arguments collected alongside each selection into the array the resolver
     * expects; an empty list gives an empty array.
     */
    private static String[] toArgs(List<String> args) {
        return args.toArray(new String[args.size()]);
    }

    /**
     * 是否为带草稿的公司核查任务
     */
    private boolean hasDraftCompanyTask(String taskId) {
        boolean hasTask = false;
        // Matches a task that still has a detail row with sync '2' and whose taskFrom is '2'. The
        // three upload loops skip such tasks, so their rows stay unsent for a later run.
        final String where = "qpi_detail.serverTaskId= ? and qpi_detail.sync = '2' and taskFrom='2'";
        final Cursor query = contentResolver.query(QPIPhoneProvider.DETAIL_AND_TASK_URI, new String[]{"serverTaskId"}, where, new String[]{String.valueOf(taskId)}, null);
        if (query != null) {
            // Only the count matters. One matching row is enough to report the task as having a
            // draft.
            hasTask = query.getCount() > 0;
            if (hasTask) {
                UserActionLog.log("XMHC", "Sync", "带草稿的公司核查任务：" + taskId);
            }
            query.close();
        }
        return hasTask;
    }

    /**
     * Uploads every pending client-created task of the account; the success flag is discarded.
     */
    public void uploadClientTasks() {
        this.uploadClientTasks(null);
    }

    /**
     * Sends each task with sync '3' to the server, which creates it and returns a new id. Returns
     * false when at least one upload got no usable id, and true otherwise, including when nothing
     * matched or when shouldStop ended the loop.
     */
    public boolean uploadClientTasks(String taskId) {
        boolean result = true;

        StringBuffer where = new StringBuffer();
        List<String> whereArgs = new ArrayList<String>();
        where.append("sync").append(" ='").append("3").append("' and ( ").append("userAccount").append(" = ?").append(" OR ")
                .append("originaluserAccount").append(" = ?").append(" )");
        // The account is bound twice because a task belongs to the user either as current owner or
        // as original owner.
        whereArgs.add(mUserAccount);
        whereArgs.add(mUserAccount);
        // An optional task id narrows the upload to that one task.
        if (!AppUtils.isEmpty(taskId)) {
            where.append(" AND serverTaskId = ?");
            whereArgs.add(taskId);
        }
        // All columns are fetched because the request map below draws on many task and detail
        // fields joined into this view.
        Cursor taskCursor = contentResolver.query(QPIPhoneProvider.TASK_URI, null, where.toString(), toArgs(whereArgs), null);
        if (taskCursor != null && taskCursor.getCount() > 0) {
            taskCursor.moveToFirst();
            int total = taskCursor.getCount();
            // Progress is sent only as 0% and 100% under message code 36; with no activity nothing
            // is posted.
            if (total > 0 && activity != null) {
                activity.runOnUiThread(new MessageRunnable(36, "0%", null, listener));
            }
            UserActionLog.log("XMHC", "Sync", "开始：上传客户端生成的任务");
            String uploadFailedTaskId = "";
            int count = 0;
            // The cursor is advanced by hand at the end of each pass, so every branch that
            // continues must call moveToNext first or the loop never ends.
            while (!taskCursor.isAfterLast()) {
                // Stopping mid-run returns true, so callers cannot tell a stopped run from a full
                // one; rows already updated stay updated.
                if (shouldStop) {
                    taskCursor.close();
                    return true;
                }
                String serverTaskId = taskCursor.getString(taskCursor.getColumnIndex("serverTaskId"));

                // 带草稿的公司核查任务，跳过
                if (hasDraftCompanyTask(serverTaskId)) {
                    // Skipped draft tasks still raise count, so the logged total counts skipped
                    // tasks as well as uploaded ones.
                    taskCursor.moveToNext();
                    count++;
                    continue;
                }

                // Builds the form fields for the create request; several optional columns are set
                // to "" so that a null does not reach the request.
                Map<String, String> map = new HashMap<String, String>();
                map.put("taskId", serverTaskId);
                map.put("qpiId", taskCursor.getString(taskCursor.getColumnIndex("qpiId")));
                map.put("startTime", taskCursor.getString(taskCursor.getColumnIndex("startTime")));
                map.put("endTime", taskCursor.getString(taskCursor.getColumnIndex("endTime")));
                map.put("projectId", taskCursor.getString(taskCursor.getColumnIndex("projectId")));
                map.put("projectName", taskCursor.getString(taskCursor.getColumnIndex("project")));
                map.put("jobId", taskCursor.getString(taskCursor.getColumnIndex("taskPositionId")));
                map.put("maintainTaskId", AppUtils.nullToEmpty(taskCursor.getString(taskCursor.getColumnIndex("taskMaintainTaskId"))));
                // A missing task source is sent as "1".
                map.put("source", AppUtils.defaultIfEmpty(taskCursor.getString(taskCursor.getColumnIndex("taskFrom")), "1"));
                map.put("ruleId", AppUtils.nullToEmpty(taskCursor.getString(taskCursor.getColumnIndex("taskCompanyTaskId"))));
                map.put("evalScore", AppUtils.nullToEmpty(taskCursor.getString(taskCursor.getColumnIndex("taskCompanyScore"))));
                map.put("userAccount", taskCursor.getString(taskCursor.getColumnIndex("userAccount")));
                map.put("status", AppUtils.nullToEmpty(taskCursor.getString(taskCursor.getColumnIndex("status"))));
                // Spaces in the submit time become underscores, so "yyyy-MM-dd HH:mm:ss" is sent
                // as "yyyy-MM-dd_HH:mm:ss"; an empty or null value is sent as it is.
                String submitTime = taskCursor.getString(taskCursor.getColumnIndex("submitTime"));
                if (!TextUtils.isEmpty(submitTime)) {
                    submitTime = submitTime.replace(" ", "_");
                }
                map.put("submitTime", submitTime);
                String mergeTaskId = taskCursor.getString(taskCursor.getColumnIndex("mergeTaskId"));
                if (mergeTaskId == null) {
                    mergeTaskId = "";
                }
                map.put("mergeVerificationId", mergeTaskId);
                map.put("taskdevicePartAddrIds", taskCursor.getString(taskCursor.getColumnIndex("taskDevicePatrAddrIds")));
                map.put("isProblem", AppUtils.nullToEmpty(taskCursor.getString(taskCursor.getColumnIndex("isProblem"))));
                String samplingDesc = taskCursor.getString(taskCursor.getColumnIndex("taskDetailRecord"));
                if (samplingDesc == null) {
                    samplingDesc = "";
                }
                map.put("samplingDesc", samplingDesc);
                String verConclusional = taskCursor.getString(taskCursor.getColumnIndex("taskDetailConclusional"));
                if (verConclusional == null) {
                    verConclusional = "";
                }
                map.put("verConclusional", verConclusional);
                String rectStatu = taskCursor.getString(taskCursor.getColumnIndex("taskDetailStatus"));
                if (rectStatu == null) {
                    rectStatu = "";
                }
                map.put("rectStatu", rectStatu);
                String rectAccount = taskCursor.getString(taskCursor.getColumnIndex("taskDetailreCheckerAccount"));
                if (rectAccount == null) {
                    rectAccount = "";
                }
                map.put("rectAccount", rectAccount);
                String deadline = taskCursor.getString(taskCursor.getColumnIndex("taskDetailDeadLine"));
                if (deadline == null) {
                    deadline = "";
                }
                map.put("deadline", deadline);
                String punishName = taskCursor.getString(taskCursor.getColumnIndex("taskDetailPunishAccount"));
                if (punishName == null) {
                    punishName = "";
                }
                map.put("punishName", punishName);
                String punishCode = taskCursor.getString(taskCursor.getColumnIndex("taskDetialPunishScore"));
                if (punishCode == null) {
                    punishCode = "";
                }
                map.put("punishCode", punishCode);
                String createDate = taskCursor.getString(taskCursor.getColumnIndex("createDate"));
                if (AppUtils.isEmpty(createDate)) {
                    createDate = "";
                }
                map.put("createDate", createDate);
                String taskPlatform = taskCursor.getString(taskCursor.getColumnIndex("taskPlatform"));
                if (AppUtils.isEmpty(taskPlatform)) {
                    // An empty platform column defaults to "1", the same default the source field
                    // gets.
                    taskPlatform = "1";
                }
                map.put("taskPlatform", taskPlatform);
                String problemSource = taskCursor.getString(taskCursor.getColumnIndex("problemSource"));
                if (AppUtils.isEmpty(problemSource)) {
                    problemSource = "";
                }
                map.put("problemSource", problemSource);

                String problemMoudle = taskCursor.getString(taskCursor.getColumnIndex("problemMoudle"));
                if (AppUtils.isEmpty(problemMoudle)) {
                    problemMoudle = "";
                }
                map.put("problemMoudle", problemMoudle);

                // Stays null when the request or the parse throws, which the check below treats as
                // a failed upload.
                String InsertTaskId = null;
                try {
                    InputStream inputStream = AppUtils.httpPost("http://203.0.113.10:5902/qpi/sync_SyncDailyTask_uploadClientTaskNewTI.do", map);
                    InsertTaskId = xmlParseTool.parseTaskId(inputStream);
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The reply counts as a server id only when it is non-empty and is neither "-1"
                // nor "-2"; anything else is logged as a failure for this task.
                if (!AppUtils.isEmpty(InsertTaskId) && !"-1".equals(InsertTaskId) && !"-2".equals(InsertTaskId)) {
                    // The task row is updated by its local _id, because its serverTaskId is about
                    // to be replaced.
                    Uri uri = ContentUris.withAppendedId(QPIPhoneProvider.TASK_URI_ID, taskCursor.getLong(taskCursor.getColumnIndex("_id")));
                    ContentValues values = new ContentValues();
                    values.put("serverTaskId", InsertTaskId);
                    values.put("sync", "1");
                    contentResolver.update(uri, values, null, null);
                    // 更新task_detail中的值
                    ContentValues detailValues = new ContentValues();
                    // Details still keyed by the old local task id are moved to the server id and
                    // given sync '0', which is what uploadRecords selects, so records uploaded
                    // after this call carry the new id.
                    detailValues.put("serverTaskId", InsertTaskId);
                    detailValues.put("sync", "0");
                    // Draft details (sync '2') are left under the old id.
                    String detailWhere = "serverTaskId = ? and sync <> '2'";
                    contentResolver.update(QPIPhoneProvider.TASK_DETAIL_URI, detailValues, detailWhere, new String[]{String.valueOf(serverTaskId)});

                    count++;
                } else {
                    // Failures are gathered into one text used for the closing log entry and for
                    // the false result.
                    uploadFailedTaskId += (serverTaskId + "上传失败  \n ");
                }
                taskCursor.moveToNext();
            }

            taskCursor.close();
            if (total > 0 && activity != null) {
                activity.runOnUiThread(new MessageRunnable(36, "100%", null, listener));
            }
            // A non-empty failure text both logs the failed ids with the count and makes the
            // result false.
            if (!AppUtils.isEmpty(uploadFailedTaskId)) {
                UserActionLog.log("XMHC", "Sync", "上传失败任务Id:" + uploadFailedTaskId + "\n 上传客户端生成的任务结束\n 上传总数：" + count);
                result = false;
            } else {
                UserActionLog.log("XMHC", "Sync", "结束：上传客户端生成的任务");
                result = true;
            }
        } else {
            if (taskCursor != null) {
                taskCursor.close();
            }
            // An empty or null cursor means there was nothing to upload, which counts as success.
            result = true;
        }
        return result;
    }


    public void uploadServerTaskStatus() {
        uploadServerTaskStatus(null);
    }

    /**
     * Reports the status of tasks with sync '0' to the server. Codes 0 and 1 mark the task synced.
     * Code -2 turns the task into a client task (sync '3') for uploadClientTasks to create, and
     * that case is still reported as a failure. Returns false if any task failed.
     */
    public boolean uploadServerTaskStatus(String taskId) {
        UserActionLog.log("XMHC", "Sync", "开始：上传服务器下载的任务 ");
        boolean result = true;
        StringBuffer where = new StringBuffer();
        List<String> whereArgs = new ArrayList<String>();
        where.append("sync").append(" ='").append("0").append("' and ( ").append("userAccount").append(" = ?").append(" OR ")
                .append("originaluserAccount").append(" = ?").append(" )");
        // Same ownership rule as the client-task upload: the current or the original account.
        whereArgs.add(mUserAccount);
        whereArgs.add(mUserAccount);
        if (!AppUtils.isEmpty(taskId)) {
            where.append(" AND serverTaskId = ?");
            whereArgs.add(taskId);
        }
        // Progress for this step is sent under message code 34.
        Cursor taskCursor = contentResolver.query(QPIPhoneProvider.TASK_URI, null, where.toString(), toArgs(whereArgs), null);
        if (taskCursor != null && taskCursor.getCount() > 0) {
            taskCursor.moveToFirst();
            int total = taskCursor.getCount();
            if (total > 0 && activity != null) {
                activity.runOnUiThread(new MessageRunnable(34, "0%", null, listener));
            }
            String uploadFailedTaskId = "";

            // Created once per run and used to count the task's point addresses.
            TaskLocationDao taskLocationDao = new TaskLocationDao(mContext);
            int count = 0;

            while (!taskCursor.isAfterLast()) {
                // As in the other loops, stopping returns true with the cursor closed and earlier
                // rows already updated.
                if (shouldStop) {
                    taskCursor.close();
                    return true;
                }
                String serverTaskId = taskCursor.getString(taskCursor.getColumnIndex("serverTaskId"));

                // 带草稿的公司核查任务，跳过
                if (hasDraftCompanyTask(serverTaskId)) {
                    // Skipped draft tasks are counted as handled in the logged total.
                    taskCursor.moveToNext();
                    count++;
                    continue;
                }

                // The status is sent as it is, even when null, unlike most other fields here.
                String status = taskCursor.getString(taskCursor.getColumnIndex("status"));
                String submitTime = taskCursor.getString(taskCursor.getColumnIndex("submitTime"));
                if (!TextUtils.isEmpty(submitTime)) {
                    submitTime = submitTime.replace(" ", "_");
                }
                String score = taskCursor.getString(taskCursor.getColumnIndex("taskCompanyScore"));
                if (AppUtils.isEmpty(score)) {
                    score = "";
                }
                String mergeTaskId = taskCursor.getString(taskCursor.getColumnIndex("mergeTaskId"));
                if (mergeTaskId == null) {
                    mergeTaskId = "";
                }

                String patrolDeadline = taskCursor.getString(taskCursor.getColumnIndex("taskPatrolDeadline"));
                if (AppUtils.isEmpty(patrolDeadline)) {
                    patrolDeadline = "";
                }
                String factPartAddrNum = "";
                // The address count is sent only when the task lists address ids. It is the size
                // of the set the DAO returns, and stays "" when the set is null.
                String addrIds = taskCursor.getString(taskCursor.getColumnIndex("taskDevicePatrAddrIds"));
                if (!AppUtils.isEmpty(addrIds)) {
                    List taskAddressSet = taskLocationDao.getTaskAddressSet(serverTaskId, true, false);
                    if (taskAddressSet != null) {
                        factPartAddrNum = String.valueOf(taskAddressSet.size());
                    }
                }
                String isProblem = taskCursor.getString(taskCursor.getColumnIndex("isProblem"));
                if (AppUtils.isEmpty(isProblem)) {
                    isProblem = "";
                }

                Map<String, String> map = new HashMap<String, String>();
                map.put("taskId", serverTaskId);
                // The server expects the key "statu" for this request, while the create request
                // uses "status".
                map.put("statu", status);
                map.put("submitTime", submitTime);
                map.put("score", score);
                map.put("mergeVerificationId", mergeTaskId);
                map.put("taskPatrolDeadline", patrolDeadline);
                map.put("factPartAddrNum", factPartAddrNum);
                map.put("taskDevicePatrAddrIds", addrIds);
                map.put("isProblem", isProblem);
                String samplingDesc = taskCursor.getString(taskCursor.getColumnIndex("taskDetailRecord"));
                if (AppUtils.isEmpty(samplingDesc)) {
                    samplingDesc = "";
                }
                map.put("samplingDesc", samplingDesc);
                String verConclusional = taskCursor.getString(taskCursor.getColumnIndex("taskDetailConclusional"));
                if (AppUtils.isEmpty(verConclusional)) {
                    verConclusional = "";
                }
                map.put("verConclusional", verConclusional);
                String rectStatu = taskCursor.getString(taskCursor.getColumnIndex("taskDetailStatus"));
                if (AppUtils.isEmpty(rectStatu)) {
                    rectStatu = "";
                }
                map.put("rectStatu", rectStatu);
                String rectAccount = taskCursor.getString(taskCursor.getColumnIndex("taskDetailreCheckerAccount"));
                if (AppUtils.isEmpty(rectAccount)) {
                    rectAccount = "";
                }
                map.put("rectAccount", rectAccount);
                String deadline = taskCursor.getString(taskCursor.getColumnIndex("taskDetailDeadLine"));
                if (AppUtils.isEmpty(deadline)) {
                    deadline = "";
                }
                map.put("deadline", deadline);
                String punishName = taskCursor.getString(taskCursor.getColumnIndex("taskDetailPunishAccount"));
                if (AppUtils.isEmpty(punishName)) {
                    punishName = "";
                }
                map.put("punishName", punishName);
                String punishCode = taskCursor.getString(taskCursor.getColumnIndex("taskDetialPunishScore"));
                if (AppUtils.isEmpty(punishCode)) {
                    punishCode = "";
                }
                map.put("punishCode", punishCode);
                String maintainTaskId = taskCursor.getString(taskCursor.getColumnIndex("taskMaintainTaskId"));
                if (AppUtils.isEmpty(maintainTaskId)) {
                    maintainTaskId = "";
                }
                map.put("maintainTaskId", maintainTaskId);

                // Read and arrival times are sent without a null check.
                String readTime = taskCursor.getString(taskCursor.getColumnIndex("readTime"));
                String arriveTime = taskCursor.getString(taskCursor.getColumnIndex("arriveTime"));
                map.put("readingDate", readTime);
                map.put("arrivalDate", arriveTime);

                // Stays -1 when the request fails with one of the caught exceptions, which ends in
                // the generic failure branch.
                int retCode = -1;
                try {
                    InputStream inputStream = AppUtils.httpPost("http://203.0.113.10:5902/qpi/sync_SyncDailyTask_updateTaskStatuTI.do", map);
                    retCode = xmlParseTool.parseResultCode2(inputStream);
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.i("", "retCode:" + retCode);
                // Both 0 and 1 count as accepted. The task becomes sync '1' and its
                // scanTimeAddress is cleared.
                if (retCode == 1 || retCode == 0) {
                    Uri uri;
                    ContentValues values;
                    uri = ContentUris.withAppendedId(QPIPhoneProvider.TASK_URI_ID, taskCursor.getLong(taskCursor.getColumnIndex("_id")));
                    values = new ContentValues();
                    values.put("sync", "1");
                    values.put("scanTimeAddress", "");
                    contentResolver.update(uri, values, null, null);
                    count++;
                } else if (retCode == -2) {
                    // With -2 the row is switched to sync '3', so the next uploadClientTasks run
                    // picks it up and creates it on the server.
                    Uri uri = ContentUris.withAppendedId(QPIPhoneProvider.TASK_URI_ID, taskCursor.getLong(taskCursor.getColumnIndex("_id")));
                    ContentValues values = new ContentValues();
                    values.put("sync", "3");
                    contentResolver.update(uri, values, null, null);
                    // Logged among the failures, so this call returns false even though the row
                    // was converted.
                    uploadFailedTaskId += (serverTaskId + " 该任务为客户端生成 \n ");
                } else {
                    uploadFailedTaskId += (serverTaskId + "上传失败  \n ");
                }
                taskCursor.moveToNext();
            }
            taskCursor.close();
            if (total > 0 && activity != null) {
                activity.runOnUiThread(new MessageRunnable(34, "100%", null, listener));
            }
            // The closing log entry includes the failure text and the count, which includes
            // skipped draft tasks.
            if (!AppUtils.isEmpty(uploadFailedTaskId)) {
                UserActionLog.log("XMHC", "Sync", "上传失败任务Id:" + uploadFailedTaskId + "\n 上传客户端下载的任务结束\n 上传总数：" + count);
                result = false;
            } else {
                UserActionLog.log("XMHC", "Sync", "结束：上传服务器下载的任务 ");
                result = true;

            }
        } else {
            if (taskCursor != null) {
                taskCursor.close();
            }
            result = true;
        }
        return result;
    }

    public void uploadRecords() {
        uploadRecords(null);
    }

    /**
     * Uploads detail records with sync '0' for the account, oldest submit time first. On success
     * it stores the server detail id and moves the matching attachments to status '4'. Returns
     * false when any record failed.
     */
    public boolean uploadRecords(String taskId) {
        UserActionLog.log("XMHC", "Sync", "开始：上传记录 ");
        boolean result = true;
        InputStream inputStream;
        StringBuffer where = new StringBuffer();
        List<String> whereArgs = new ArrayList<String>();
        where.append("sync").append("= '").append("0").append("' and ").append("userAccount").append("= ?").append(" ");
        // Unlike the task queries, only the current account is matched here, not the original
        // owner.
        whereArgs.add(mUserAccount);
        if (!AppUtils.isEmpty(taskId)) {
            where.append(" AND serverTaskId=" + "?");
            whereArgs.add(taskId);
        }
        // Sorting by submit time ascending sends the records of one task in the order they were
        // written.
        Cursor detailCursor = contentResolver.query(QPIPhoneProvider.TASK_DETAIL_URI, null, where.toString(), toArgs(whereArgs), "submitTime ASC");

        if (detailCursor != null && detailCursor.getCount() > 0) {
            detailCursor.moveToFirst();
            int total = detailCursor.getCount();
            if (total > 0 && activity != null) {
                activity.runOnUiThread(new MessageRunnable(35, "0%", null, listener));
            }

            String uploadFailedTaskId = "";
            // The app version code is read once and sent with every record as sync_version.
            int versionCode = com.selnedor.util.AppUtils.getVersionCode(mContext);

            int count = 0;
            while (!detailCursor.isAfterLast()) {
                if (shouldStop) {
                    detailCursor.close();
                    return true;
                }
                Map<String, String> map = new HashMap<String, String>();
                String serverTaskId = detailCursor.getString(detailCursor.getColumnIndex("serverTaskId"));
                // 带草稿的公司核查任务，跳过
                if (hasDraftCompanyTask(serverTaskId)) {
                    // Records belonging to a task that has a draft are skipped and stay at sync
                    // '0'.
                    detailCursor.moveToNext();
                    count++;
                    continue;
                }
                map.put("taskId", serverTaskId);
                map.put("submitTime", detailCursor.getString(detailCursor.getColumnIndex("submitTime")));
                map.put("checkType", detailCursor.getString(detailCursor.getColumnIndex("checkType")));
                map.put("record", detailCursor.getString(detailCursor.getColumnIndex("record")));
                map.put("conclusion", detailCursor.getString(detailCursor.getColumnIndex("conclusion")));
                map.put("opinion", detailCursor.getString(detailCursor.getColumnIndex("opinion")));
                map.put("toPunishScore", detailCursor.getString(detailCursor.getColumnIndex("toPunishScore")));
                map.put("reCheckerAccount", detailCursor.getString(detailCursor.getColumnIndex("reCheckerAccount")));
                map.put("publishName", detailCursor.getString(detailCursor.getColumnIndex("punishAccountName")));

                // An empty close status is sent as "0".
                String status = detailCursor.getString(detailCursor.getColumnIndex("detailCloseStatus"));
                if (AppUtils.isEmpty(status)) {
                    status = "0";
                }
                map.put("isClosed", status);

                String closeType = detailCursor.getString(detailCursor.getColumnIndex("taskCloseType"));
                if (AppUtils.isEmpty(closeType)) {
                    closeType = "";
                }
                map.put("closeType", closeType);

                String recordId = detailCursor.getString(detailCursor.getColumnIndex("serverTaskDetailId"));
                map.put("recordId", recordId);
                map.put("status", detailCursor.getString(detailCursor.getColumnIndex("status")));
                // The sync date is the current time with spaces replaced by underscores, the same
                // format as the task submit times.
                map.put("syncDate", AppUtils.getCurrentTime().replace(" ", "_"));
                map.put("sync_version", String.valueOf(versionCode));
                String userAccount = detailCursor.getString(detailCursor.getColumnIndex("userAccount"));
                if (AppUtils.isEmpty(userAccount)) {
                    userAccount = "";
                }
                map.put("inspectAccount", userAccount);
                String taskDetailScore = detailCursor.getString(detailCursor.getColumnIndex("taskDetailScore"));
                if (AppUtils.isEmpty(taskDetailScore)) {
                    taskDetailScore = "";
                }
                map.put("publishEvalScore", taskDetailScore);

                // The deadline key is left out entirely when the column is empty, rather than sent
                // as "".
                String taskDeadline = detailCursor.getString(detailCursor.getColumnIndex("taskDeadline"));
                if (!AppUtils.isEmpty(taskDeadline)) {
                    map.put("deadline", taskDeadline);
                }

                String fileId = detailCursor.getString(detailCursor.getColumnIndex("fileId"));
                if (AppUtils.isEmpty(fileId)) {
                    fileId = "";
                }
                map.put("fileId", fileId);
                String quesSortId = detailCursor.getString(detailCursor.getColumnIndex("problemTypeId"));
                if (quesSortId == null) {
                    quesSortId = "";
                }
                map.put("quesSortId", quesSortId);
                map.put("longitude", detailCursor.getString(detailCursor.getColumnIndex("longitude")));
                map.put("latitude", detailCursor.getString(detailCursor.getColumnIndex("latitude")));

                String taskDetailIsFirst = detailCursor.getString(detailCursor.getColumnIndex("taskDetailIsFirst"));
                if (AppUtils.isEmpty(taskDetailIsFirst)) {
                    taskDetailIsFirst = "";
                }
                map.put("isFirstRect", taskDetailIsFirst);

                //记录对应点位的id
                String addrIds = detailCursor.getString(detailCursor.getColumnIndex("devicePatrAddrIds"));
                if (AppUtils.isEmpty(addrIds)) {
                    addrIds = "";
                }
                map.put("devicePatrAddrIds", addrIds);
                String checkedUserIds = detailCursor.getString(detailCursor.getColumnIndex("reviewedUserIds"));
                map.put("checkedUserIds", checkedUserIds);

                map.put("scanTimeAddress", detailCursor.getString(detailCursor.getColumnIndex("scanTimeAddress")));

                String deadline = detailCursor.getString(detailCursor.getColumnIndex("patrolDeadLine"));
                map.put("secuDisTime", deadline);

                map.put("subTaskId", detailCursor.getString(detailCursor.getColumnIndex("taskDetailSubTaskId")));
                map.put("extendsColumn", detailCursor.getString(detailCursor.getColumnIndex("extemdsColumn")));
                map.put("rectPlatform", detailCursor.getString(detailCursor.getColumnIndex("taskDetailPlatform")));

                // Stays null when the request fails, which leads to the failure branch.
                String InsertTaskDeatilId = null;
                try {
                    inputStream = AppUtils.httpPost("http://203.0.113.10:5902/qpi/sync_SyncDailyTask_uploadRecordTI.do", map);
                    InsertTaskDeatilId = xmlParseTool.parseTaskDetailId(inputStream);
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The same acceptance rule as task creation: non-empty, and neither "-1" nor "-2".
                if (!AppUtils.isEmpty(InsertTaskDeatilId) && !"-1".equals(InsertTaskDeatilId) && !"-2".equals(InsertTaskDeatilId)) {
                    // Read before the row update, so attachTaskId still holds the local detail id
                    // that the attachment rows are keyed by.
                    String attachment = detailCursor.getString(detailCursor.getColumnIndex("attachments"));
                    String attachTaskId = detailCursor.getString(detailCursor.getColumnIndex("serverTaskDetailId"));
                    Uri uri;
                    ContentValues values;
                    // The record is updated by _id and gets the server-issued detail id and sync
                    // '1'.
                    uri = ContentUris.withAppendedId(QPIPhoneProvider.TASK_DETAIL_URI_ID, detailCursor.getLong(detailCursor.getColumnIndex("_id")));
                    values = new ContentValues();
                    values.put("serverTaskDetailId", InsertTaskDeatilId);
                    values.put("sync", "1");
                    contentResolver.update(uri, values, null, null);
                    // Attachments linked to this record by fileId are marked with status '4'
                    // whatever their current status.
                    if (!AppUtils.isEmpty(fileId)) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("status", "4");
                        contentResolver.update(QPIPhoneProvider.TASK_ATTACHMENTS_URI, contentValues, "fileId= ? ", new String[]{fileId});
                    }

                    // When the record has attachments ("1"), its attachment rows still at status
                    // '3' are moved to the server detail id and to status '4'.
                    if ("1".equals(attachment)) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("serverTaskDetailId", String.valueOf(InsertTaskDeatilId));
                        contentValues.put("status", "4");
                        contentResolver.update(QPIPhoneProvider.TASK_ATTACHMENTS_URI, contentValues, "serverTaskDetailId= ? and status= '3'", new String[]{String.valueOf(attachTaskId)});
                    }
                    count++;
                } else {
                    // The failure line names both the task id and the record id.
                    uploadFailedTaskId += (serverTaskId + " / " + recordId + "上传失败  \n");
                }
                detailCursor.moveToNext();
            }
            detailCursor.close();
            if (total > 0 && activity != null) {
                activity.runOnUiThread(new MessageRunnable(35, "100%", null, listener));
            }
            if (!AppUtils.isEmpty(uploadFailedTaskId)) {
                UserActionLog.log("XMHC", "Sync", "上传失败的记录Id: \n" + uploadFailedTaskId + "\n 上传记录结束\n 上传总数：" + count);
                result = false;
            } else {
                UserActionLog.log("XMHC", "Sync", "结束：上传记录 ");
                result = true;
            }
        } else {
            if (detailCursor != null) {
                detailCursor.close();
            }
            result = true;
        }
        return result;
    }

    /**
     * 把结束时间早于今天的待办任务的状态更新为4
     **/
    public void markOverdueTasks() {
        // The date-only format gives the start of today, so the cutoff is today at "00:00:00".
        // Text comparison works because endTime uses the same "yyyy-MM-dd HH:mm:ss" layout.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String todayDate = dateFormat.format(new Date());
        String todayStartTime = todayDate + " 00:00:00";
        ContentValues values = new ContentValues();
        // The IS NULL branch is needed because in SQL a NOT IN test against a NULL close status is
        // not true, so without it unclosed tasks with no close status would be missed.
        String currUserWhere = "(" + "userAccount" + "= ?) " + " AND " + "status" + " = '" + String.valueOf(1)
                + "' AND (" + "taskCloseStatus" + " NOT IN ( '1','2' ) OR " + "taskCloseStatus" + " IS NULL) AND sync!='4'";
        // Only pending tasks (status '1') whose end time is before today match; a task ending
        // later today is kept.
        String where = currUserWhere + " AND " + "endTime" + " < '" + todayStartTime + "'";
        String[] whereArgs = new String[]{mUserAccount};
        Cursor taskCursor = contentResolver.query(QPIPhoneProvider.TASK_URI, null, where, whereArgs, null);
        int total = 0;
        if (taskCursor != null) {
            total = taskCursor.getCount();
            if (total > 0) {
                UserActionLog.log("XMHC", "XMHC", "更新待办中已经过期的任务的状态 数量:" + total);
            }
            taskCursor.close();
        }
        // The count query only feeds the log entry and skips the update when nothing matches.
        if (total != 0) {
            values.put("status",
                    Integer.valueOf(4));
            values.put("sync",
                    "0");
            // The update sets status 4 and sync '0', so uploadServerTaskStatus reports the change
            // on its next run.
            contentResolver.update(QPIPhoneProvider.TASK_URI, values, where, whereArgs);
        }
    }

    /**
     * Sets company tasks of the current user id with status '1' and an end date before today to
     * status 4. It changes no sync column, so nothing in this class uploads the change.
     */
    public void markOverdueCompanyTasks() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String todayDate = dateFormat.format(new Date());
        String todayStartTime = todayDate + " 00:00:00";
        ContentValues values = new ContentValues();
        // String.valueOf("1") is just "1", so pending company tasks are matched by the text status
        // '1'.
        String currUserWhere = "(" + "companyTaskUserId" + "= ?) " + " AND " + "companyTaskStatus" + " = '" + String.valueOf("1") + "'";
        String where = currUserWhere + " AND " + "companyTaskEndDate" + " < '" + todayStartTime + "'";
        // Bound to the user id, not the account, unlike every other query here.
        String[] whereArgs = new String[]{mUserId};
        Cursor taskCursor = contentResolver.query(QPIPhoneProvider.COMPANY_TASK_URI, null, where, whereArgs, null);
        int total = 0;
        if (taskCursor != null) {
            total = taskCursor.getCount();
            if (total > 0) {
                UserActionLog.log("ZXHC", "ZXHC", "更新公司核查待办中已经过期的任务的状态 数量:" + total);
            }
            taskCursor.close();
        }
        if (total != 0) {
            values.put("companyTaskStatus", Integer.valueOf(4));
            contentResolver.update(QPIPhoneProvider.COMPANY_TASK_URI, values, where, whereArgs);
        }
    }

    public boolean uploadUnsentReadTimes() {
        UserActionLog.log("XMHC", "Sync", "开始：上传没有上传的阅读时间");
        InputStream inputStream;
        JSONArray array = new JSONArray();

        // The LIKE pattern matches values that end with "@failed".
        String where = "userAccount" + " = ?"
                + " AND " + "readTime" + " like '%"
                + "@failed" + "'";
        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_URI,
                new String[]{"serverTaskId", "readTime"}, where, new String[]{mUserAccount}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                JSONObject object = new JSONObject();
                String taskId = cursor.getString(cursor
                        .getColumnIndex("serverTaskId"));
                String readTime = cursor.getString(cursor
                        .getColumnIndex("readTime"));
                try {
                    object.put("taskId", taskId);
                    object.put("readingDate", readTime);
                    array.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cursor.moveToNext();
            }
        }
        // An empty batch skips the request and counts as success.
        if (array.length() > 0) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("jsonStr", array.toString());

            String flag = null;
            try {
                inputStream = AppUtils.httpPost(
                        "http://203.0.113.10:5902/qpi/sync_SyncDailyTask_updateTaskReadingDateTI.do", params);
                flag = xmlParseTool.parseFlag(inputStream);
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            // A null flag, from an exception or an unparsable reply, also returns false here, so
            // no row loses its suffix.
            if (!"1".equals(flag)) {
                cursor.close();
                return false;
            }
            // The same cursor is rewound for a second pass, so exactly the rows sent in the batch
            // are cleaned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String taskId = cursor.getString(cursor
                        .getColumnIndex("serverTaskId"));
                // "@failed" is seven characters, so cutting the last seven strips it: a
                // 26-character stored value keeps its first 19 characters.
                String readTime = cursor.getString(cursor
                        .getColumnIndex("readTime"));
                // 去掉末尾的 "@failed"
                String realReadTime = readTime.substring(0, readTime.length()
                        - 7);
                ContentValues values = new ContentValues();
                values.put("readTime", realReadTime);
                contentResolver.update(QPIPhoneProvider.TASK_URI, values, "serverTaskId" + " = ?", new String[]{String.valueOf(taskId)});
                cursor.moveToNext();
            }
        }
        // Also closes a cursor that was empty or whose batch never had to be sent.
        if (cursor != null) {
            cursor.close();
        }
        UserActionLog.log("XMHC", "Sync", "结束：上传没有上传的阅读时间");
        return true;
    }

    public void uploadTaskReadTime(String taskId) {
        UserActionLog.log("XMHC", "Sync", "开始：上传单条任务的阅读时间");
        InputStream inputStream;
        ContentValues values = new ContentValues();
        // The opened flag is written before the read-time check, so it is set even when a read
        // time already exists.
        values.put("checkedFlag", "1");
        String where = "serverTaskId" + " = ?";
        String[] whereArgs = new String[]{String.valueOf(taskId)};
        contentResolver.update(QPIPhoneProvider.TASK_URI, values, where, whereArgs);
        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_URI, new String[]{"serverTaskId", "readTime"}, where, whereArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String readTime = cursor.getString(cursor.getColumnIndex("readTime"));
            // A task that already has any read time, including one marked "@failed", is left
            // alone, so only the first read is recorded.
            if (!AppUtils.isEmpty(readTime)) {
                cursor.close();
                UserActionLog.log("XMHC", "Sync", "结束：上传单条任务的阅读时间");
                return;
            }
            // The read time is taken now, at the first view, and is kept even when the upload
            // fails.
            readTime = AppUtils.getCurrentTime();
            String flag = null;
            // With no network no request is made, so flag stays null and the time is stored as
            // failed.
            if (AppUtils.isNetworkConnected(mContext)) {
                try {
                    JSONArray array = new JSONArray();
                    JSONObject object = new JSONObject();
                    object.put("taskId", taskId);
                    object.put("readingDate", readTime);
                    array.put(object);

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("jsonStr", array.toString());
                    inputStream = AppUtils.httpPost("http://203.0.113.10:5902/qpi/sync_SyncDailyTask_updateTaskReadingDateTI.do", params);
                    flag = new XmlParseTool().parseFlag(inputStream);
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            values.clear();
            // Only a "1" reply stores the plain time; any other result adds the suffix that the
            // retry query looks for.
            if (!AppUtils.isEmpty(flag) && "1".equals(flag)) {
                values.put("readTime", readTime);
            } else {
                values.put("readTime", readTime + "@failed");
            }
            contentResolver.update(QPIPhoneProvider.TASK_URI, values, where, whereArgs);
        }
        if (cursor != null) {
            cursor.close();
        }
        UserActionLog.log("XMHC", "Sync", "结束：上传单条任务的阅读时间");
    }

    /**
     * Raising the flag makes each running upload loop return at its next row. Because it is never
     * lowered, this instance performs no further uploads.
     */
    @Override
    public void onSyncComplete() {
        shouldStop = true;
    }

}
