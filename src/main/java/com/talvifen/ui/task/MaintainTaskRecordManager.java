/*
 * Stores inspection tasks, their detail records and file attachments for the signed-in user
 * through the app's content provider, and posts maintenance receipts and visit results over HTTP.
 * The save and submit methods follow one path: resolve or create the task row with
 * insertTaskRecord, insert a detail built by buildTaskDetailValues or update an existing one with
 * buildTaskDetailValuesLite, add attachment rows, patch the task's summary, status and sync
 * columns, then log the row with logTaskState. Task, detail and attachment rows refer to each
 * other by serverTaskId and serverTaskDetailId strings. The user identity read in the constructor
 * is used in the rows and selections written. Colleague and recent-user history is kept short by
 * trimming the oldest entry, and repair images are rewritten as attachment rows before an uploader
 * is started.
 */
package com.talvifen.ui.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.talvifen.application.QPIApplication;
import com.talvifen.checkpoint.CheckPointScanManager;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.OperationResult;
import com.talvifen.model.PositionInfo;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.ScanRecord;
import com.talvifen.model.UserHistory;
import com.talvifen.model.UserInfo2;
import com.talvifen.net.HttpUtil;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppUtils;
import com.talvifen.util.FileUploader;
import com.talvifen.util.MessageRunnable;
import com.talvifen.attachment.AttachmentUploader;
import com.talvifen.util.checkpoint.TaskLocationDao;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no task state between calls, since each public operation queries the provider again, so
 * calls can come in any order. The account, name and password used in rows and requests are fixed
 * when the instance is built, so a different signed-in user needs a new instance.
 */
public class MaintainTaskRecordManager {
    private static final boolean isLogOut = false;
    /**
     * Every read and write in this class goes through this resolver to the provider's task,
     * detail, attachment, colleague, user and project URIs.
     */
    private ContentResolver contentResolver = null;

    private Context mContext;
    private RepairOrderSaver mMaintainOperateUtil;
    /**
     * Identity values copied from preferences by the constructor. They default to empty strings,
     * and mUserId and mUserAccount are also spliced into several selection strings.
     */
    private String mUserId = "";
    private String mUserAccount = "";
    private String mUserName = "";
    private String mUserPassword = "";

    /**
     * Step codes accepted by saveTaskAndDetail. With any other value no new task is created (the
     * target id is empty), and a new detail keeps whatever sync value the record already held.
     */
    private final static int STEP_SAVE = 308;
    private final static int STEP_SUBMIT = 309;

    /**
     * Caches the resolver and reads the identity preferences once, so later changes to those
     * preferences are not seen by this instance; the RepairOrderSaver is built with the same
     * context.
     */
    public MaintainTaskRecordManager(Context context) {
        mContext = context;
        contentResolver = mContext.getContentResolver();

        mUserId = QPIApplication.getPreference("userId", "");
        mUserAccount = QPIApplication.getPreference("userAccount", "");
        mUserName = QPIApplication.getPreference("userName", "");
        mUserPassword = QPIApplication.getPreference("password", "");
        mMaintainOperateUtil = new RepairOrderSaver(mContext);
    }

    /**
     * Saves or submits a draft detail with its task and returns the task's server id. A new task
     * row is created only when a qpi item is given with no task id; otherwise the given task id is
     * reused. The detail is inserted with a fresh id when no local detail is selected
     * (currentSelectedDetailId 0), or updated by its local _id. Attachments follow that detail id.
     * Entries created from the problem list also move the task to status 2, with the rechecker as
     * inspector.
     */
    public String saveTaskAndDetail(TaskState taskState, long currentSelectedDetailId, long currentSelectedTaskId, boolean isCreateFromProblemList, int step) {
        String taskId = taskState.getTaskId();
        String qpiId = taskState.getQpiId();
        taskState.getQpiTaskDetailInfo().getReCheckerAccount();
        String name = taskState.getQpiTaskDetailInfo().getReCheckerAccountName();
        ScanRecord locationRecord = taskState.getLocationRecord();
        String module = taskState.getModule();
        String serverTaskId = "";
        String serverTaskDetailId = "";
        // The server ids of the selected local detail are needed twice below. serverTaskId is used
        // to delete the task row it belonged to, and serverTaskDetailId lets new attachment rows
        // join the same detail.
        if (currentSelectedDetailId != 0) {
            String detailWhere = "_id = " + currentSelectedDetailId + " ";
            Cursor temp = contentResolver.query(QPIPhoneProvider.TASK_DETAIL_URI, new String[]{"serverTaskId", "serverTaskDetailId"}, detailWhere, null, null);
            if (temp != null) {
                temp.moveToFirst();
                serverTaskId = temp.getString(0);
                serverTaskDetailId = temp.getString(1);
                temp.close();
            }
        }

        String targetTaskId;
        // Example: qpiId "Q" with taskId "" and STEP_SUBMIT inserts a task through
        // insertTaskRecord with isProblemReceipt 2 and flag "4". That gives status "2", isProblem
        // "1" and sync "4"; STEP_SAVE gives status "1" with the same sync and isProblem.
        if (!AppUtils.isEmpty(qpiId) && AppUtils.isEmpty(taskId)) {
            if (currentSelectedDetailId != 0) {
                // Deleting the draft's previous task row first means the insert below replaces it
                // instead of leaving a second task for the same detail.
                contentResolver.delete(QPIPhoneProvider.TASK_URI,
                        "serverTaskId = '" + serverTaskId + "' ", null);
            }
            if (step == STEP_SUBMIT) {
                targetTaskId = insertTaskRecord(qpiId, 2, null, null, locationRecord, taskState, "4", module);
            } else if (step == STEP_SAVE) {
                targetTaskId = insertTaskRecord(qpiId, 1, null, null, locationRecord, taskState, "4", module);
            } else {
                // With any step other than the two codes, no task row is written, and an empty id
                // is carried into the detail row and returned.
                targetTaskId = "";
            }
        } else {
            targetTaskId = taskId;
        }
        // One timestamp, to the second, is used for every submit time set in this call.
        String mTime = AppUtils.formatCurrentTime("yyyy-MM-dd HH:mm:ss");
        // No local detail selected: this is the first write of the detail, so it gets a new UUID
        // and is marked as the first detail of its task.
        if (currentSelectedDetailId == 0) {
            serverTaskDetailId = AppUtils.generateUuid();
            taskState.getQpiTaskDetailInfo().setSubmitTime(mTime);
            // Submit stores sync "0" and save stores "2"; other steps keep the sync value already
            // on the record.
            if (step == STEP_SUBMIT) {
                taskState.getQpiTaskDetailInfo().setSync("0");
            } else if (step == STEP_SAVE) {
                taskState.getQpiTaskDetailInfo().setSync("2");
            }

            // The attachments flag is "1" when at least one path is given and "0" otherwise.
            // insertAttachmentRecords may still skip paths whose media type is 0.
            if (taskState.getAttachments() != null && taskState.getAttachments().size() > 0) {
                taskState.getQpiTaskDetailInfo().setAttachments("1");
            } else {
                taskState.getQpiTaskDetailInfo().setAttachments("0");
            }

            if (locationRecord != null && !AppUtils.isEmpty(locationRecord.getCheckPointId())) {
                // Checkpoint ids are stored with the suffix "@06", so checkpoint "CP1" gives
                // "CP1@06" on the detail.
                taskState.getQpiTaskDetailInfo().setDevicePatrAddrIds(locationRecord.getCheckPointId() + "@06");
            }
            taskState.getQpiTaskDetailInfo().setIsFirst("1");
            ContentValues values = buildTaskDetailValues(targetTaskId, serverTaskDetailId, taskState.getQpiTaskDetailInfo());
            contentResolver.insert(QPIPhoneProvider.TASK_DETAIL_URI, values);
        } else {
            taskState.getQpiTaskDetailInfo().setSync("2");
            if (!AppUtils.isEmpty(qpiId)) {
                taskState.getQpiTaskDetailInfo().setSubmitTime(mTime);
            }

            if (taskState.getAttachments() != null && taskState.getAttachments().size() > 0) {
                // The flag is only raised here, never reset. buildTaskDetailValuesLite writes the
                // attachments column only when it is "1", so a row that already had attachments
                // keeps its flag when no new paths arrive.
                taskState.getQpiTaskDetailInfo().setAttachments("1");
            }
            if (locationRecord != null && !AppUtils.isEmpty(locationRecord.getCheckPointId())) {
                taskState.getQpiTaskDetailInfo().setDevicePatrAddrIds(locationRecord.getCheckPointId() + "@06");
            }
            ContentValues values = buildTaskDetailValuesLite(targetTaskId, taskState.getQpiTaskDetailInfo());
            String detailWhere = "_id = " + currentSelectedDetailId + " ";
            // The lite values leave out serverTaskDetailId, so the selected row keeps the id read
            // above.
            contentResolver.update(QPIPhoneProvider.TASK_DETAIL_URI, values, detailWhere, null);
        }

        // In the insert path this is the new UUID; in the update path it is the id read from the
        // selected row. Either way, the attachment rows point at the detail that was just written.
        insertAttachmentRecords(taskState.getAttachments(), serverTaskDetailId, mUserAccount);

        // Runs only for entries created from the problem list that have both a task id and a
        // rechecker name. The task row is matched by the current account as well as its server id,
        // so a task stored under another account is left unchanged.
        if (!AppUtils.isEmpty(targetTaskId) && !AppUtils.isEmpty(name) && isCreateFromProblemList) {
            ContentValues task1Values = new ContentValues();
            task1Values.put("inspector", name);
            // Status "2" with the rechecker name as inspector and sync "3". The detail's record,
            // conclusion, punishment, rechecker, deadline and status are copied into the task's
            // summary columns.
            task1Values.put("status", String.valueOf(2));
            task1Values.put("sync", "3");
            task1Values.put("taskDetailRecord", taskState.getQpiTaskDetailInfo().getRecord());
            task1Values.put("taskDetailConclusional", taskState.getQpiTaskDetailInfo().getConclusion());
            task1Values.put("taskDetailPunishAccount", taskState.getQpiTaskDetailInfo().getPunishPerson());
            task1Values.put("taskDetialPunishScore", taskState.getQpiTaskDetailInfo().getToPunishScore());
            task1Values.put("taskDetailreCheckerAccount", taskState.getQpiTaskDetailInfo().getReCheckerAccount());
            task1Values.put("taskDetailDeadLine", taskState.getQpiTaskDetailInfo().getDeadline());
            task1Values.put("taskDetailStatus", taskState.getQpiTaskDetailInfo().getStatus());

            contentResolver.update(QPIPhoneProvider.TASK_URI, task1Values, "userAccount=? AND serverTaskId=?", new String[]{mUserAccount, targetTaskId});

            // The detail is then flagged sync "0" and first, replacing the "2" that a save or an
            // existing-detail update left on it.
            if (!AppUtils.isEmpty(serverTaskDetailId)) {
                ContentValues taskDetailValues = new ContentValues();
                taskDetailValues.put("sync", "0");
                taskDetailValues.put("taskDetailIsFirst", "1");
                String tempWhereString = "serverTaskDetailId = '" + serverTaskDetailId + "' ";
                contentResolver.update(QPIPhoneProvider.TASK_DETAIL_URI, taskDetailValues, tempWhereString, null);
            }
        }
        // The final task row is logged before returning. When the id is empty, logTaskState writes
        // only its start marker.
        logTaskState(targetTaskId);
        return targetTaskId;
    }


    /**
     * Always creates a new problem task from the state's project and position: flag "4" gives
     * status "2", isProblem "1" and sync "4". It then writes the detail under that task and
     * returns the new task id.
     */
    public String insertTaskDetailRecord(TaskState taskState) {
        String name = taskState.getQpiTaskDetailInfo().getReCheckerAccountName();
        String serverTaskDetailId = "";
        ScanRecord locationRecord = taskState.getLocationRecord();
        String taskToInsertTaskDetailId = "";
        taskToInsertTaskDetailId = insertTaskRecord(null, 2, null, null, locationRecord, taskState, "4");
        taskState.getModule();
        // The detail is stamped with the current time, sync "0" and first before the branch below
        // decides whether a draft row is updated or a new one inserted.
        String timeString = AppUtils.formatCurrentTime("yyyy-MM-dd HH:mm:ss");
        InspectionRecord taskDetailInfo = taskState.getQpiTaskDetailInfo();
        taskDetailInfo.setSubmitTime(timeString);
        taskDetailInfo.setSync("0");
        taskDetailInfo.setIsFirst("1");

        String taskDetailServerId = taskState.getLastTempTaskDetailId();

        // A draft detail id in the state means a row already exists, so it is updated and moved
        // under the new task. Clearing the submit time makes buildTaskDetailValuesLite omit that
        // column, so the draft row keeps its stored time instead of the one set above.
        if (!AppUtils.isEmpty(taskDetailServerId)) {
            serverTaskDetailId = taskDetailServerId;
            if (taskState.getAttachments() != null && taskState.getAttachments().size() > 0) {
                taskState.getQpiTaskDetailInfo().setAttachments("1");
            }
            taskState.getQpiTaskDetailInfo().setSubmitTime("");
            ContentValues values = buildTaskDetailValuesLite(taskToInsertTaskDetailId, taskState.getQpiTaskDetailInfo());
            String tempWhereString = "serverTaskDetailId = '" + taskDetailServerId + "' ";
            contentResolver.update(QPIPhoneProvider.TASK_DETAIL_URI, values, tempWhereString, null);
        } else {
            // No draft: a fresh detail id is generated and the full column set is inserted,
            // including the checkpoint address with "@06".
            serverTaskDetailId = AppUtils.generateUuid();
            if (taskState.getAttachments() != null && taskState.getAttachments().size() > 0) {
                taskState.getQpiTaskDetailInfo().setAttachments("1");
            } else {
                taskState.getQpiTaskDetailInfo().setAttachments("0");
            }
            if (locationRecord != null && !AppUtils.isEmpty(locationRecord.getCheckPointId())) {
                taskState.getQpiTaskDetailInfo().setDevicePatrAddrIds(locationRecord.getCheckPointId() + "@06");
            }
            ContentValues taskDetailValues = buildTaskDetailValues(taskToInsertTaskDetailId, serverTaskDetailId, taskState.getQpiTaskDetailInfo());
            contentResolver.insert(QPIPhoneProvider.TASK_DETAIL_URI, taskDetailValues);
        }

        // Attachment rows are keyed by whichever detail id was chosen above.
        insertAttachmentRecords(taskState.getAttachments(), serverTaskDetailId, mUserAccount);

        // The task row written by insertTaskRecord is then patched. Inspector becomes the
        // rechecker name, sync changes from "4" to "3", and the state's domain, category and
        // detail summary are copied in.
        ContentValues taskValues = new ContentValues();

        taskValues.put("inspector", name);
        taskValues.put("status", String.valueOf(2));
        taskValues.put("sync", "3");
        taskValues.put("domain", taskState.getDomain());
        taskValues.put("category", taskState.getCategory());
        taskValues.put("taskDetailRecord", taskState.getQpiTaskDetailInfo().getRecord());
        taskValues.put("taskDetailConclusional", taskState.getQpiTaskDetailInfo().getConclusion());
        taskValues.put("taskDetailPunishAccount", taskState.getQpiTaskDetailInfo().getPunishPerson());
        taskValues.put("taskDetialPunishScore", taskState.getQpiTaskDetailInfo().getToPunishScore());
        taskValues.put("taskDetailreCheckerAccount", taskState.getQpiTaskDetailInfo().getReCheckerAccount());
        taskValues.put("taskDetailDeadLine", taskState.getQpiTaskDetailInfo().getDeadline());
        taskValues.put("taskDetailStatus", taskState.getQpiTaskDetailInfo().getStatus());

        // Matched on the current account and the new server id, the two values insertTaskRecord
        // stored as userAccount and serverTaskId.
        contentResolver.update(QPIPhoneProvider.TASK_URI, taskValues, "userAccount=? AND serverTaskId=?", new String[]{mUserAccount, taskToInsertTaskDetailId});

        logTaskState(taskToInsertTaskDetailId);
        return taskToInsertTaskDetailId;
    }

    /**
     * Records a receipt detail on a task and returns the task id, creating a status "1" task when
     * the state has no task id. The detail ends with sync "2" and the current submit time.
     */
    public String submitTaskReceipt(TaskState taskState) {
        String taskId = taskState.getTaskId();
        String qpiId = taskState.getQpiId();
        taskState.getRecordType();
        ScanRecord locationRecord = taskState.getLocationRecord();

        String syncFlagForSelectTask = "";
        // The stored sync of the incoming task id decides the final task update below. It stays
        // empty when no row matches.
        String selectTaskQueryString = "serverTaskId = '" + taskId + "'";
        Cursor task = contentResolver.query(QPIPhoneProvider.TASK_URI, null, selectTaskQueryString, null, null);
        task.moveToFirst();
        if (!task.isAfterLast()) {
            syncFlagForSelectTask = task.getString(task.getColumnIndex("sync"));
        }
        task.close();

        String oldTaskId = "";
        String insertFlag = "0";

        // New task: isProblemReceipt 1 with flag "4" gives status "1", sync "4" and isProblem "1".
        // insertFlag "1" marks the detail below as the first of this task.
        if (AppUtils.isEmpty(taskId)) {
            oldTaskId = insertTaskRecord(qpiId, 1, null, null, locationRecord, taskState, "4");
            taskState.getQpiTaskDetailInfo().setServerTaskId(oldTaskId);
            insertFlag = "1";
            taskId = oldTaskId;
        }
        String timeString = AppUtils.formatCurrentTime("yyyy-MM-dd HH:mm:ss");
        taskState.getQpiTaskDetailInfo().setSubmitTime(timeString);
        taskState.getQpiTaskDetailInfo().setSync("2");
        if (locationRecord != null && !AppUtils.isEmpty(locationRecord.getCheckPointId())) {
            taskState.getQpiTaskDetailInfo().setDevicePatrAddrIds(locationRecord.getCheckPointId() + "@06");
        }

        String serverTaskDetailId = "";
        // A draft detail id means the draft row is updated in place. The submit time is not
        // cleared here, so the row gets the new time.
        if (!AppUtils.isEmpty(taskState.getLastTempTaskDetailId())) {
            serverTaskDetailId = taskState.getLastTempTaskDetailId();
            if (taskState.getAttachments() != null && taskState.getAttachments().size() > 0) {
                taskState.getQpiTaskDetailInfo().setAttachments("1");
            }
            ContentValues values = buildTaskDetailValuesLite(taskId, taskState.getQpiTaskDetailInfo());
            String tempWhereString = "serverTaskDetailId = '" + serverTaskDetailId + "' ";
            contentResolver.update(QPIPhoneProvider.TASK_DETAIL_URI, values, tempWhereString, null);
        } else {
            serverTaskDetailId = AppUtils.generateUuid();
            if (taskState.getAttachments() != null && taskState.getAttachments().size() > 0) {
                taskState.getQpiTaskDetailInfo().setAttachments("1");
            } else {
                taskState.getQpiTaskDetailInfo().setAttachments("0");
            }

            // For an existing task, the detail counts as first only when the task has no detail
            // rows at all. Example: a task with two earlier details gives isFirst "0".
            if (!"1".equals(insertFlag)) {
                String selsRecord = "serverTaskId=?";
                Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_DETAIL_URI, new String[]{"_id"}, selsRecord, new String[]{taskId}, null);
                if (cursor != null) {
                    if (cursor.getCount() <= 0) {
                        insertFlag = "1";
                    }
                    cursor.close();
                }
            }
            taskState.getQpiTaskDetailInfo().setIsFirst(insertFlag);
            ContentValues values = buildTaskDetailValues(taskId, serverTaskDetailId, taskState.getQpiTaskDetailInfo());
            contentResolver.insert(QPIPhoneProvider.TASK_DETAIL_URI, values);
        }
        insertAttachmentRecords(taskState.getAttachments(), serverTaskDetailId, mUserAccount);

        // Taken when this call created the task and the lookup of the incoming id found no sync
        // value. In that case the new row's addresses are re-read and extended, and its sync is
        // set to "4"; otherwise only the task's submit time is refreshed.
        if (!AppUtils.isEmpty(oldTaskId) && AppUtils.isEmpty(syncFlagForSelectTask)) {
            String taskWhereString = "serverTaskId = '" + taskId + "'";
            Cursor tempCursor = contentResolver.query(QPIPhoneProvider.TASK_URI,
                    new String[]{"serverTaskId",
                            "taskDevicePatrAddrIds"}, taskWhereString, null, null);
            String taskDevicePatrAddrIds = "";
            if (tempCursor != null) {
                tempCursor.moveToFirst();
                if (!tempCursor.isAfterLast()) {
                    taskDevicePatrAddrIds = tempCursor.getString(tempCursor.getColumnIndex("taskDevicePatrAddrIds"));
                }
                tempCursor.close();
            }

            ContentValues task1Values = new ContentValues();
            task1Values.put("sync", "4");
            if (locationRecord != null) {
                // appendDevicePatrAddrIds adds the checkpoint only if TaskLocationDao lists it for
                // this task.
                task1Values.put("taskDevicePatrAddrIds", appendDevicePatrAddrIds(taskId, taskDevicePatrAddrIds, locationRecord.getCheckPointId()));
            }
            contentResolver.update(QPIPhoneProvider.TASK_URI, task1Values, taskWhereString, null);
        } else {
            String taskWhereString = "serverTaskId = '" + taskId + "'";
            ContentValues values = new ContentValues();
            values.put("submitTime", timeString);
            contentResolver.update(QPIPhoneProvider.TASK_URI, values, taskWhereString, null);
        }

        logTaskState(taskId);

        return taskId;
    }

    /**
     * Submits a detail and updates the task according to taskState1: 276 leaves the task open and
     * may pass it on, and 277 sets the close status. It writes the task's status, close status and
     * sync, reports through reportTaskStatus and returns the task id. Any exception in the main
     * block is printed and swallowed, so the id is still logged and returned even if later writes
     * did not run.
     */
    public String saveTaskStatusUpdate(TaskState taskState, int taskState1) {
        String taskId = taskState.getTaskId();
        String qpiId = taskState.getQpiId();
        taskState.getRecordType();
        ScanRecord locationRecord = taskState.getLocationRecord();
        boolean isUpdateStatus = taskState.isShouldAssign();
        String recheckerAccount = taskState.getQpiTaskDetailInfo().getReCheckerAccount();
        String maintainId = taskState.getMaintainId();
        String selectTaskQueryString = "serverTaskId = '" + taskId + "'";
        String syncFlagForSelectTask = "";
        String taskStatusForSelectTask = "";
        // Reads the stored sync and status of the task; both stay empty strings when the row is
        // missing.
        Cursor tempCursor = contentResolver.query(QPIPhoneProvider.TASK_URI, new String[]{"sync",
                "originaluserAccount", "taskFollowUpAccountList",
                "scanTimeAddress", "status", "isProblem", "projectId"}, selectTaskQueryString, null, null);
        if (tempCursor != null) {
            tempCursor.moveToFirst();
            if (!tempCursor.isAfterLast()) {
                syncFlagForSelectTask = tempCursor.getString(0);
                tempCursor.getString(tempCursor.getColumnIndex("scanTimeAddress"));
                taskStatusForSelectTask = tempCursor.getString(tempCursor.getColumnIndex("status"));
                tempCursor.getString(tempCursor.getColumnIndex("isProblem"));
                tempCursor.getString(tempCursor.getColumnIndex("projectId"));
            }
            tempCursor.close();
        }

        // When the coverage rate is not reached and the task is still status "1", the status
        // change in the 276 branch below is skipped, so the task keeps status "1".
        if (!taskState.isReachCoverageRate()) {
            if (taskStatusForSelectTask.equals(String.valueOf(1))) {
                isUpdateStatus = false;
            }
        }

        boolean isFirstSubmit = false;
        String insertFlag = "0";
        // New task: isProblemReceipt 1 with flag "3" gives status "1" and sync "3". isFirstSubmit
        // later keeps sync "3" and skips the address merge.
        if (AppUtils.isEmpty(taskId)) {
            isFirstSubmit = true;
            taskId = insertTaskRecord(qpiId, 1, null, null, locationRecord, taskState, "3");
            insertFlag = "1";
        }
        try {
            String timeString = AppUtils.formatCurrentTime("yyyy-MM-dd HH:mm:ss");
            taskState.getQpiTaskDetailInfo().setSubmitTime(timeString);
            taskState.getQpiTaskDetailInfo().setSync("0");
            // Every detail written here has sync "0" and status "3".
            taskState.getQpiTaskDetailInfo().setStatus(String.valueOf(3));
            if (locationRecord != null && !AppUtils.isEmpty(locationRecord.getCheckPointId())) {
                // An id that already contains "@" is stored as is; otherwise "@06" is appended.
                // For example, "CP1" becomes "CP1@06" while "CP1@x" is kept unchanged.
                if (!locationRecord.getCheckPointId().contains("@")) {
                    taskState.getQpiTaskDetailInfo().setDevicePatrAddrIds(locationRecord.getCheckPointId() + "@06");
                } else {
                    taskState.getQpiTaskDetailInfo().setDevicePatrAddrIds(locationRecord.getCheckPointId());
                }
            }

            // For 276 the detail close status is "0", and the rechecker is cleared unless the task
            // should finish and the rechecker is someone other than the current user. For 277 the
            // close status is "1" and the rechecker is kept.
            if (taskState1 == 276) {
                taskState.getQpiTaskDetailInfo().setDetailCloseStatus("0");
                if (!taskState.isShouldFinish() || mUserAccount.equals(recheckerAccount)) {
                    taskState.getQpiTaskDetailInfo().setReCheckerAccount("");
                    taskState.getQpiTaskDetailInfo().setReCheckerAccountName("");
                }
            } else if (277 == taskState1) {
                taskState.getQpiTaskDetailInfo().setDetailCloseStatus("1");
            }

            // For an existing task, the detail is first only when no detail rows with sync other
            // than "2" exist. Rows left at sync "2" by the save paths therefore do not count.
            if (!"1".equals(insertFlag)) {
                String selsRecord = "serverTaskId=? and sync !='2'";
                Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_DETAIL_URI, new String[]{"_id"}, selsRecord, new String[]{taskId}, null);
                if (cursor != null && cursor.getCount() <= 0) {
                    insertFlag = "1";
                }
                cursor.close();
            }
            taskState.getQpiTaskDetailInfo().setIsFirst(insertFlag);

            String serverTaskDetailId = "";

            ContentValues values = null;
            // This branch and the next write the same way, so any non-empty draft id is updated in
            // place whatever the record type. The cleared submit time keeps the draft's stored
            // time.
            if (!AppUtils.isEmpty(taskState.getLastTempTaskDetailId()) && taskState.getRecordType() != 0) {
                serverTaskDetailId = taskState.getLastTempTaskDetailId();
                taskState.getQpiTaskDetailInfo().setSubmitTime("");
                if (taskState.getAttachments() != null && taskState.getAttachments().size() > 0) {
                    taskState.getQpiTaskDetailInfo().setAttachments("1");
                }
                values = buildTaskDetailValuesLite(taskId, taskState.getQpiTaskDetailInfo());
                String tempWhereString = "serverTaskDetailId = '" + serverTaskDetailId + "' ";
                contentResolver.update(QPIPhoneProvider.TASK_DETAIL_URI, values, tempWhereString, null);
            } else if (taskState.getRecordType() == 0 && !AppUtils.isEmpty(taskState.getLastTempTaskDetailId())) {
                serverTaskDetailId = taskState.getLastTempTaskDetailId();
                taskState.getQpiTaskDetailInfo().setSubmitTime("");
                if (taskState.getAttachments() != null && taskState.getAttachments().size() > 0) {
                    taskState.getQpiTaskDetailInfo().setAttachments("1");
                }
                values = buildTaskDetailValuesLite(taskId, taskState.getQpiTaskDetailInfo());
                String tempWhereString = "serverTaskDetailId = '" + serverTaskDetailId + "' ";
                contentResolver.update(QPIPhoneProvider.TASK_DETAIL_URI, values, tempWhereString, null);
            } else {
                // No draft: a new detail id is generated and the full column set is inserted.
                serverTaskDetailId = AppUtils.generateUuid();
                if (taskState.getAttachments() != null && taskState.getAttachments().size() > 0) {
                    taskState.getQpiTaskDetailInfo().setAttachments("1");
                } else {
                    taskState.getQpiTaskDetailInfo().setAttachments("0");
                }

                values = buildTaskDetailValues(taskId, serverTaskDetailId, taskState.getQpiTaskDetailInfo());
                contentResolver.insert(QPIPhoneProvider.TASK_DETAIL_URI, values);
            }
            insertAttachmentRecords(taskState.getAttachments(), serverTaskDetailId, mUserAccount);
            ContentValues task1Values = new ContentValues();

            // On the first detail, its record and conclusion go to the task and isProblem is
            // blanked. The 276 branch below may set isProblem back to "1", because a later put on
            // the same key wins.
            if ("1".equals(insertFlag)) {
                task1Values.put("taskDetailRecord", taskState.getQpiTaskDetailInfo().getRecord());
                task1Values.put("taskDetailConclusional", taskState.getQpiTaskDetailInfo().getConclusion());
                task1Values.put("isProblem", "");
            }
            task1Values.put("taskDetailStatus", taskState.getQpiTaskDetailInfo().getStatus());
            // The task's submit time is refreshed only when no draft existed.
            if (AppUtils.isEmpty(taskState.getLastTempTaskDetailId())) {
                task1Values.put("submitTime", timeString);
            }
            // With 276 and the status change allowed, handing the task to a different rechecker
            // gives status "2", that rechecker's name as inspector, isProblem "1" and an empty
            // readTime; otherwise the status is "3". Both codes clear mergeTaskId and set
            // taskCloseStatus to the same value as the detail close status.
            if (taskState1 == 276) {
                if (isUpdateStatus) {
                    if (taskState.isShouldFinish() && !mUserAccount.equals(recheckerAccount)) {
                        task1Values.put("status", String.valueOf(2));
                        task1Values.put("inspector", taskState.getQpiTaskDetailInfo().getReCheckerAccountName());
                        task1Values.put("isProblem", "1");
                        task1Values.put("readTime", "");
                    } else {
                        task1Values.put("status", String.valueOf(3));
                    }
                }
                task1Values.put("taskCloseStatus", "0");
                task1Values.put("mergeTaskId", "");
            } else if (277 == taskState1) {
                task1Values.put("taskCloseStatus", "1");
                task1Values.put("mergeTaskId", "");
            }

            // An existing task gets sync "0" and has the checkpoint merged into its address list.
            // A task created in this call keeps sync "3".
            if (!isFirstSubmit) {
                task1Values.put("sync", "0");
                String tempWhereString1 = "serverTaskId = '" + taskId + "'";
                Cursor tempCursor1 = contentResolver.query(QPIPhoneProvider.TASK_URI,
                        new String[]{"serverTaskId",
                                "taskDevicePatrAddrIds", "scanTimeAddress"}, tempWhereString1, null, null);
                String taskDevicePatrAddrIds = "";
                if (tempCursor1 != null) {
                    tempCursor1.moveToFirst();
                    if (!tempCursor1.isAfterLast()) {
                        taskDevicePatrAddrIds = tempCursor1.getString(tempCursor1.getColumnIndex("taskDevicePatrAddrIds"));
                        tempCursor1.getString(tempCursor1.getColumnIndex("scanTimeAddress"));
                    }
                    tempCursor1.close();
                }
                if (locationRecord != null) {
                    task1Values.put("taskDevicePatrAddrIds", appendDevicePatrAddrIds(taskId, taskDevicePatrAddrIds, locationRecord.getCheckPointId()));
                }
            } else {
                task1Values.put("sync", "3");
            }

            // A stored sync of "4" or "3" overrides both choices above with "3". Example: an
            // existing task stored with sync "4" ends with sync "3", not "0".
            if (!AppUtils.isEmpty(syncFlagForSelectTask)) {
                if (syncFlagForSelectTask.equals("4") || syncFlagForSelectTask.equals("3")) {
                    task1Values.put("sync", "3");
                }
            }

            // A linked maintenance id sets taskMaintainTaskStatus to "5".
            if (!AppUtils.isEmpty(maintainId)) {
                task1Values.put("taskMaintainTaskStatus", "5");
            }
            contentResolver.update(QPIPhoneProvider.TASK_URI, task1Values, "serverTaskId = '" + taskId + "'", null);
            // Runs after the task update, so reportTaskStatus reads the isProblem value just
            // written.
            reportTaskStatus(taskId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        logTaskState(taskId);
        return taskId;
    }

    public String submitProblemRecord(TaskState taskState) {
        return saveProblemRecord(taskState, null);
    }

    /**
     * The given id becomes the server id of the task row this call creates, whether that is the
     * sub task or a new task. When an existing task is reused without a sub task, the id is not
     * used.
     */
    public String submitProblemRecordWithTaskId(TaskState taskState, String serverTaskId) {
        return saveProblemRecord(taskState, serverTaskId);
    }

    public String resubmitProblemRecord(TaskState taskState) {
        return saveProblemRecord(taskState, null);
    }

    /**
     * Records a problem detail and returns the id of the main task. An existing task still in
     * status "1" gets a new sub task holding a copy of the detail; an empty task id gets a new
     * problem task; any other task is updated directly. The main task is then set to problem
     * status unless it counted as a common task.
     */
    public String saveProblemRecord(TaskState taskState, String serverTaskId) {
        String taskId = taskState.getTaskId();
        String qpiId = taskState.getQpiId();
        String recheckerAccount = taskState.getQpiTaskDetailInfo().getReCheckerAccount();
        String recheckerName = taskState.getQpiTaskDetailInfo().getReCheckerAccountName();
        taskState.getLocationIdList();
        ScanRecord locationRecord = taskState.getLocationRecord();
        double coverageRate = taskState.getTaskCoverageRate();
        String maintainId = taskState.getMaintainId();
        taskState.getMaintainNum();
        String module = taskState.getModule();
        // Reads the stored sync, status, maintenance status and read time of the task. All default
        // to empty strings, or null for the maintenance status, when the cursor or row is missing.
        Cursor tempCursor = contentResolver.query(QPIPhoneProvider.TASK_URI, new String[]{"sync",
                "originaluserAccount", "taskFollowUpAccountList", "scanTimeAddress", "status",
                "taskMaintainTaskStatus", "readTime"}, "serverTaskId = '" + taskId + "'", null, null);
        String readTime;
        String maintainStatus;
        String syncFlagForSelectTask;
        String taskStatusForSelectTask;
        if (tempCursor != null) {
            tempCursor.moveToFirst();
            if (!tempCursor.isAfterLast()) {
                syncFlagForSelectTask = tempCursor.getString(0);
                tempCursor.getString(tempCursor.getColumnIndex("scanTimeAddress"));
                taskStatusForSelectTask = tempCursor.getString(tempCursor.getColumnIndex("status"));
                maintainStatus = tempCursor.getString(tempCursor.getColumnIndex("taskMaintainTaskStatus"));
                readTime = tempCursor.getString(tempCursor.getColumnIndex("readTime"));
            } else {
                readTime = "";
                maintainStatus = null;
                syncFlagForSelectTask = "";
                taskStatusForSelectTask = "";
            }
            tempCursor.close();
        } else {
            maintainStatus = null;
            syncFlagForSelectTask = "";
            taskStatusForSelectTask = "";
            readTime = "";
        }
        // The ternary can give 1 only when the stored status is "1", and the next check sets 1 in
        // exactly that case. So before the sync check, the result is 1 exactly when the stored
        // status is "1". Example: status "1" with sync "0" gives 1, status "1" with sync "4" gives
        // 0, and status "2" gives 0.
        int isCommonTask = (Double.compare(0.0, coverageRate) != 0 && !taskState.isReachCoverageRate()
                || taskState.getLocationIdList() != null && taskState.getLocationIdList().size() > 0)
                && taskStatusForSelectTask.equals(String.valueOf(1)) ? 1 : 0;
        if (taskStatusForSelectTask.equals(String.valueOf(1))) {
            isCommonTask = 1;
        }
        if (syncFlagForSelectTask.equals("4")) {
            isCommonTask = 0;
        }
        String subTaskId;
        int isNewTask;
        String insertFlag;
        // In insertTaskRecord the sub task copies the parent's qpi, domain, category, score,
        // project and position, and gets problemSource "1", status "2", isProblem "1" and sync
        // "3". It uses serverTaskId as its id when one is given.
        if (!AppUtils.isEmpty(taskId) && isCommonTask == 1) {
            // A problem raised on an existing common task goes into a new sub task.
            subTaskId = insertTaskRecord(qpiId, 2, taskId, taskState.getQpiTaskDetailInfo().getDeadline(), locationRecord, taskState, "3", maintainId, serverTaskId, module);
            isNewTask = 0;
            insertFlag = "0";
        } else if (AppUtils.isEmpty(taskId)) {
            taskId = insertTaskRecord(qpiId, 2, null, null, locationRecord, taskState, "3", maintainId, serverTaskId, module);
            taskState.getQpiTaskDetailInfo().setServerTaskId(taskId);
            subTaskId = null;
            isNewTask = 1;
            insertFlag = "1";
        } else {
            // For a task stored with status "1" and sync "4", a given maintenance id is linked to
            // the task with taskMaintainTaskStatus "0".
            if (taskStatusForSelectTask.equals(String.valueOf(1)) && syncFlagForSelectTask.equals("4") && !AppUtils.isEmpty(taskId)) {
                System.out.println("\u8bf4\u660e\u662f\u4eceqpi\u5217\u8868\u53d1\u8d77\u7684\u8349\u7a3f\uff0c\u8349\u7a3f\u7684\u72b6\u6001\u662f\u4ee3\u529e\uff0c\u6709\u4efb\u52a1id");
                if (!AppUtils.isEmpty(maintainId)) {
                    ContentValues maintainValues = new ContentValues();
                    maintainValues.put("taskMaintainTaskId", maintainId);
                    maintainValues.put("taskMaintainTaskStatus", "0");
                    contentResolver.update(QPIPhoneProvider.TASK_URI, maintainValues, "serverTaskId = '" + taskId + "'", null);
                }
            }
            subTaskId = null;
            isNewTask = 0;
            insertFlag = "0";
        }
        // Problem details are stored with sync "0", status "2" and the current time.
        String timeString = AppUtils.formatTime(new Date().getTime(), "yyyy-MM-dd HH:mm:ss");
        taskState.getQpiTaskDetailInfo().setSubmitTime(timeString);
        taskState.getQpiTaskDetailInfo().setSync("0");
        taskState.getQpiTaskDetailInfo().setStatus(String.valueOf(2));
        if (locationRecord != null && !AppUtils.isEmpty(locationRecord.getCheckPointId())) {
            taskState.getQpiTaskDetailInfo().setDevicePatrAddrIds(locationRecord.getCheckPointId() + "@06");
        }
        // The same first-detail rule as saveTaskStatusUpdate applies: detail rows with sync "2" do
        // not count.
        if (!"1".equals(insertFlag)) {
            Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_DETAIL_URI, new String[]{"_id"},
                    "serverTaskId=? and sync !='2'", new String[]{taskId}, null);
            if (cursor != null && cursor.getCount() <= 0) {
                insertFlag = "1";
            }
            cursor.close();
        }
        taskState.getQpiTaskDetailInfo().setIsFirst(insertFlag);
        ContentValues values;
        String serverTaskDetailId;
        // A draft with a non-zero record type is updated in place and keeps its stored submit
        // time. When a sub task exists, its id is recorded on the draft and the attachments flag
        // is not raised here, because the attachment rows go to the sub task's copy.
        if (!AppUtils.isEmpty(taskState.getLastTempTaskDetailId()) && taskState.getRecordType() != 0) {
            serverTaskDetailId = taskState.getLastTempTaskDetailId();
            taskState.getQpiTaskDetailInfo().setSubmitTime("");
            if (!AppUtils.isEmpty(subTaskId)) {
                taskState.getQpiTaskDetailInfo().setSubTaskId(subTaskId);
            } else if (taskState.getAttachments() != null && taskState.getAttachments().size() > 0) {
                taskState.getQpiTaskDetailInfo().setAttachments("1");
            }
            values = buildTaskDetailValuesLite(taskId, taskState.getQpiTaskDetailInfo());
            if (!AppUtils.isEmpty(subTaskId)) {
                values.put("taskDetailSubTaskId", taskState.getQpiTaskDetailInfo().getSubTaskId());
            }
            String tempWhereString = "serverTaskDetailId = '" + serverTaskDetailId + "' ";
            contentResolver.update(QPIPhoneProvider.TASK_DETAIL_URI, values, tempWhereString, null);
        } else if (taskState.getRecordType() == 0 && !AppUtils.isEmpty(taskState.getLastTempTaskDetailId())) {
            serverTaskDetailId = taskState.getLastTempTaskDetailId();
            taskState.getQpiTaskDetailInfo().setSubmitTime("");
            if (taskState.getAttachments() != null && taskState.getAttachments().size() > 0) {
                taskState.getQpiTaskDetailInfo().setAttachments("1");
            }
            values = buildTaskDetailValuesLite(taskId, taskState.getQpiTaskDetailInfo());
            String tempWhereString = "serverTaskDetailId = '" + serverTaskDetailId + "' ";
            contentResolver.update(QPIPhoneProvider.TASK_DETAIL_URI, values, tempWhereString, null);
        } else {
            // No draft: a new detail is inserted, carrying the sub task id when there is one.
            serverTaskDetailId = AppUtils.generateUuid();
            if (!AppUtils.isEmpty(subTaskId)) {
                taskState.getQpiTaskDetailInfo().setSubTaskId(subTaskId);
            }
            if (taskState.getAttachments() != null && taskState.getAttachments().size() > 0) {
                taskState.getQpiTaskDetailInfo().setAttachments("1");
            } else {
                taskState.getQpiTaskDetailInfo().setAttachments("0");
            }
            values = buildTaskDetailValues(taskId, serverTaskDetailId, taskState.getQpiTaskDetailInfo());
            contentResolver.insert(QPIPhoneProvider.TASK_DETAIL_URI, values);
        }
        if (!AppUtils.isEmpty(subTaskId)) {
            // Reads the attachments flag of the detail just written; it stays "0" when no row is
            // found.
            Cursor detailCursor = contentResolver.query(QPIPhoneProvider.TASK_DETAIL_URI, null,
                    "serverTaskDetailId = '" + serverTaskDetailId + "'", null, null);
            String attachmentsFlag;
            if (detailCursor != null) {
                detailCursor.moveToFirst();
                if (!detailCursor.isAfterLast()) {
                    attachmentsFlag = detailCursor.getString(detailCursor.getColumnIndex("attachments"));
                } else {
                    attachmentsFlag = "0";
                }
                detailCursor.close();
            } else {
                attachmentsFlag = "0";
            }
            // The sub task gets its own copy of the detail record.
            String subTaskDetailId = AppUtils.generateUuid();
            // The reused values are those of the parent's insert or update. When the lite builder
            // made them, the copy lacks the columns only the full builder writes, such as check
            // type, addresses and coordinates. The copy is marked first, has no sub task id, and
            // gets its own ids and the current submit time.
            values.put("taskDetailIsFirst", "1");
            values.put("taskDetailSubTaskId", "");
            values.put("serverTaskId", subTaskId);
            values.put("serverTaskDetailId", subTaskDetailId);
            values.put("submitTime", timeString);
            // The copy's platform is "1", while buildTaskDetailValues writes "1|" plus the version
            // code.
            values.put("taskDetailPlatform", "1");
            // Example: with no new paths but a parent flagged "1", the copy still gets "1",
            // because the parent's rows are moved to it below.
            if (taskState.getAttachments() != null && taskState.getAttachments().size() > 0 || "1".equals(attachmentsFlag)) {
                values.put("attachments", "1");
            } else {
                values.put("attachments", "0");
            }
            contentResolver.insert(QPIPhoneProvider.TASK_DETAIL_URI, values);
            insertAttachmentRecords(taskState.getAttachments(), subTaskDetailId, mUserAccount);
            // The parent detail's existing attachment rows are re-pointed to the copy and the
            // parent's flag becomes "0", so each file ends up on one detail.
            if (attachmentsFlag.equals("1")) {
                ContentValues attachmentValues = new ContentValues();
                attachmentValues.put("serverTaskDetailId", subTaskDetailId);
                contentResolver.update(QPIPhoneProvider.TASK_ATTACHMENTS_URI, attachmentValues,
                        "serverTaskDetailId='" + serverTaskDetailId + "'", null);
                ContentValues detailValues = new ContentValues();
                detailValues.put("attachments", "0");
                contentResolver.update(QPIPhoneProvider.TASK_DETAIL_URI, detailValues, "serverTaskDetailId ='" + serverTaskDetailId + "' ",
                        null);
            }
        } else {
            // Without a sub task, new attachments stay with the detail itself.
            insertAttachmentRecords(taskState.getAttachments(), serverTaskDetailId, mUserAccount);
        }
        // The sub task row gets the detail summary. When a rechecker other than the current user
        // is set, it also gets that rechecker's name as inspector.
        if (!AppUtils.isEmpty(subTaskId)) {
            ContentValues subTaskValues = new ContentValues();
            if (!AppUtils.isEmpty(recheckerAccount) && !recheckerAccount.equals(mUserAccount)) {
                subTaskValues.put("inspector", recheckerName);
            }
            subTaskValues.put("taskDetailRecord", taskState.getQpiTaskDetailInfo().getRecord());
            subTaskValues.put("taskDetailConclusional", taskState.getQpiTaskDetailInfo().getConclusion());
            subTaskValues.put("taskDetailPunishAccount", taskState.getQpiTaskDetailInfo().getPunishPerson());
            subTaskValues.put("taskDetialPunishScore", taskState.getQpiTaskDetailInfo().getToPunishScore());
            subTaskValues.put("taskDetailreCheckerAccount", taskState.getQpiTaskDetailInfo().getReCheckerAccount());
            subTaskValues.put("taskDetailDeadLine", taskState.getQpiTaskDetailInfo().getDeadline());
            subTaskValues.put("taskDetailStatus", taskState.getQpiTaskDetailInfo().getStatus());
            contentResolver.update(QPIPhoneProvider.TASK_URI, subTaskValues, "userAccount=? AND serverTaskId=?",
                    new String[]{mUserAccount, subTaskId});
        }
        ContentValues taskValues = new ContentValues();
        // Summary columns are copied to the main task only for its first detail. The rechecker,
        // detail status and submit time are written every time.
        if ("1".equals(insertFlag)) {
            taskValues.put("taskDetailRecord", taskState.getQpiTaskDetailInfo().getRecord());
            taskValues.put("taskDetailConclusional", taskState.getQpiTaskDetailInfo().getConclusion());
            taskValues.put("taskDetailPunishAccount", taskState.getQpiTaskDetailInfo().getPunishPerson());
            taskValues.put("taskDetialPunishScore", taskState.getQpiTaskDetailInfo().getToPunishScore());
            taskValues.put("taskDetailDeadLine", taskState.getQpiTaskDetailInfo().getDeadline());
        }
        taskValues.put("taskDetailreCheckerAccount", taskState.getQpiTaskDetailInfo().getReCheckerAccount());
        taskValues.put("taskDetailStatus", taskState.getQpiTaskDetailInfo().getStatus());
        if (AppUtils.isEmpty(taskState.getLastTempTaskDetailId())) {
            taskValues.put("submitTime", timeString);
        }
        taskValues.put("submitTime", timeString);
        // Not a common task: the main task becomes status "2" with isProblem "1". A rechecker
        // other than the current user becomes its inspector.
        if (isCommonTask == 0) {
            taskValues.put("status", String.valueOf(2));
            taskValues.put("isProblem", "1");
            if (!AppUtils.isEmpty(recheckerAccount) && !recheckerAccount.equals(mUserAccount)) {
                taskValues.put("inspector", recheckerName);
            }
        }
        // An existing task gets sync "0" plus the checkpoint merged into its address list, and a
        // new task gets sync "3". A stored sync of "4" or "3" then forces "3".
        if (isNewTask == 0) {
            taskValues.put("sync", "0");
            String taskWhereString = "serverTaskId = '" + taskId + "'";
            Cursor addressCursor = contentResolver.query(QPIPhoneProvider.TASK_URI,
                    new String[]{"serverTaskId", "taskDevicePatrAddrIds", "scanTimeAddress"}, taskWhereString, null, null);
            String taskDevicePatrAddrIds = "";
            if (addressCursor != null) {
                addressCursor.moveToFirst();
                if (!addressCursor.isAfterLast()) {
                    taskDevicePatrAddrIds = addressCursor.getString(addressCursor.getColumnIndex("taskDevicePatrAddrIds"));
                    addressCursor.getString(addressCursor.getColumnIndex("scanTimeAddress"));
                }
                addressCursor.close();
            }
            if (locationRecord != null) {
                taskValues.put("taskDevicePatrAddrIds", appendDevicePatrAddrIds(taskId, taskDevicePatrAddrIds, locationRecord.getCheckPointId()));
            }
        } else {
            taskValues.put("sync", "3");
        }
        if (syncFlagForSelectTask.equals("4") || syncFlagForSelectTask.equals("3")) {
            taskValues.put("sync", "3");
        }
        // A stored maintenance status of "4" is reset to "0". A task stored with status "2", no
        // maintenance status and a given maintenance id is linked to that id with status "0", and
        // the current user becomes inspector.
        if (!AppUtils.isEmpty(maintainStatus) && "4".equals(maintainStatus)) {
            taskValues.put("taskMaintainTaskStatus", "0");
        }
        if (taskStatusForSelectTask.equals(String.valueOf(2)) && AppUtils.isEmpty(maintainStatus) && !AppUtils.isEmpty(maintainId)) {
            taskValues.put("inspector", mUserName);
            taskValues.put("taskMaintainTaskId", maintainId);
            taskValues.put("taskMaintainTaskStatus", "0");
        }
        // A non-empty read time is cleared.
        if (!AppUtils.isEmpty(readTime)) {
            taskValues.put("readTime", "");
        }
        // Matched by the current account and the task id, so a row stored under another
        // userAccount is not updated.
        contentResolver.update(QPIPhoneProvider.TASK_URI, taskValues, "userAccount=? AND serverTaskId=?",
                new String[]{mUserAccount, taskId});
        logTaskState(taskId);
        return taskId;
    }

    /**
     * Shorthand that passes no module, maintenance id or preset server id.
     */
    public String insertTaskRecord(String qpiId, int isProblemReceipt, String oldTaskId,
                                   String deadline, ScanRecord locationRecord, TaskState taskInfo, String flag) {
        String serverTaskId = insertTaskRecord(qpiId, isProblemReceipt, oldTaskId,
                deadline, locationRecord, taskInfo, flag, null, null, null);
        return serverTaskId;
    }

    /**
     * Same shorthand, but passes the module through.
     */
    public String insertTaskRecord(String qpiId, int isProblemReceipt, String oldTaskId,
                                   String deadline, ScanRecord locationRecord, TaskState taskInfo, String flag, String module) {
        String serverTaskId = insertTaskRecord(qpiId, isProblemReceipt, oldTaskId,
                deadline, locationRecord, taskInfo, flag, null, null, module);
        return serverTaskId;
    }

    /**
     * Inserts one task row and returns its server id, which is the preset id when non-empty and a
     * new UUID otherwise. Descriptive fields come from the parent task (oldTaskId), else from this
     * user's qpi list row plus the state's project and position, else from the state alone.
     * isProblemReceipt 2 gives status "2" and isProblem "1", and other values give status "1".
     * Flag "4" gives sync "4" and isProblem "1", and other flags give sync "3".
     */
    public String insertTaskRecord(String qpiId, int isProblemReceipt, String oldTaskId,
                                   String deadline, ScanRecord locationRecord, TaskState taskInfo,
                                   String flag, String maintainId, String overWriteTaskId, String module) {

        ProjectInfo project = taskInfo.getProject();
        PositionInfo position = taskInfo.getPosition();
        String serverTaskId = overWriteTaskId;
        if (AppUtils.isEmpty(serverTaskId)) {
            serverTaskId = AppUtils.generateUuid();
        }

        // startTime holds only today's date, while submitTime and createDate hold date and time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        String time = simpleDateFormat.format(curDate);

        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time1 = simpleDateFormat1.format(curDate);
        if (!AppUtils.isEmpty(deadline)) {
            try {
                deadline = simpleDateFormat1.format(simpleDateFormat1.parse(deadline));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        ContentValues values = new ContentValues();

        values.put("serverTaskId", serverTaskId);
        values.put("userAccount", mUserAccount);
        values.put("inspector", mUserName);
        values.put("originaluserAccount", mUserAccount);
        values.put("startTime", time);
        values.put("submitTime", time1);
        values.put("taskCoverageRate", String.valueOf(0));
        // A checkpoint starts the address list wrapped in commas, such as ",CP1@06,", the form
        // that appendDevicePatrAddrIds later extends.
        if (locationRecord != null && !AppUtils.isEmpty(locationRecord.getCheckPointId())) {

            String locationId = locationRecord.getCheckPointId();
            String newTaskDevicePatrAddrIds = "," + locationId + "@06" + ",";
            if (!AppUtils.isEmpty(newTaskDevicePatrAddrIds)) {
                values.put("taskDevicePatrAddrIds", newTaskDevicePatrAddrIds);
            }
        }
        // The parent row must exist, because its first row is read directly. problemSource "1"
        // marks the copy, and endTime is today's date in every branch.
        if (!AppUtils.isEmpty(oldTaskId)) {
            String deatilWhere = "serverTaskId = '" + oldTaskId + "' ";

            Cursor tempCursor = contentResolver.query(QPIPhoneProvider.TASK_URI, new String[]{"qpiId", "domain", "category",
                    "score", "projectId", "project", "taskPositionId", "taskPositionName",
                    "endTime"}, deatilWhere, null, null);

            tempCursor.moveToFirst();
            values.put("qpiId", tempCursor.getString(0));
            values.put("domain", tempCursor.getString(1));
            values.put("category", tempCursor.getString(2));
            values.put("score", tempCursor.getString(3));
            values.put("projectId", tempCursor.getString(4));
            values.put("project", tempCursor.getString(5));
            values.put("taskPositionId", tempCursor.getString(6));
            values.put("taskPositionName", tempCursor.getString(7));
            if (AppUtils.isEmpty(deadline)) {
                tempCursor.getString(8);
            }
            tempCursor.close();

            values.put("endTime", time);
            values.put("problemSource", "1");
        } else if (!AppUtils.isEmpty(qpiId)) {
            values.put("endTime", time);
            // The qpi item is looked up for the current user id; as with the parent task, a
            // matching row must exist.
            String selectQpiInfo = "qpiId = '" + qpiId + "' AND userId = '" + mUserId + "'";
            Cursor tempCursor = contentResolver.query(QPIPhoneProvider.QPI_LIST_URI, new String[]{"qpiId", "domain", "category",
                    "score"}, selectQpiInfo, null, null);
            tempCursor.moveToFirst();
            values.put("qpiId", tempCursor.getString(0));
            values.put("domain", tempCursor.getString(1));
            values.put("category", tempCursor.getString(2));
            values.put("score", tempCursor.getString(3));
            tempCursor.close();
            if (project != null) {
                values.put("project", project.getProjectName());
                values.put("projectId", project.getProjectId());
            }
            if (position != null) {
                values.put("taskPositionId", position.getPositionId());
                values.put("taskPositionName", position.getPositionTitle());
            }
            values.put("problemSource", "0");
        } else {
            values.put("endTime", time);
            if (project != null) {
                values.put("project", project.getProjectName());
                values.put("projectId", project.getProjectId());
            }
            if (position != null) {
                values.put("taskPositionId", position.getPositionId());
                values.put("taskPositionName", position.getPositionTitle());
            }
            values.put("problemSource", "0");
        }

        if (isProblemReceipt == 2) {
            values.put("status", String.valueOf(2));
            values.put("isProblem", "1");
        } else {
            values.put("status", String.valueOf(1));
        }
        // Example: submitTaskReceipt passes 1 and "4", giving status "1", sync "4" and isProblem
        // "1". saveProblemRecord passes 2 and "3", giving status "2", isProblem "1" and sync "3".
        if (flag.equals("4")) {
            values.put("sync", "4");
            values.put("isProblem", "1");
        } else {
            values.put("sync", "3");
        }
        if (!AppUtils.isEmpty(maintainId)) {
            values.put("taskMaintainTaskId", maintainId);
            values.put("taskMaintainTaskStatus", "0");
        }

        // Task origin defaults to "1"; state origins "3" and "6" are both stored as "3".
        values.put("taskFrom", "1");
        if ("3".equals(taskInfo.getTaskFrom())) {
            values.put("taskFrom", "3");
        }
        if ("6".equals(taskInfo.getTaskFrom())) {
            values.put("taskFrom", "3");
        }

        // The platform marker is "1|" followed by the app's version code.
        values.put("taskPlatform", "1|" + com.selnedor.util.AppUtils.getVersionCode(mContext));
        values.put("createDate", AppUtils.formatCurrentTime("yyyy-MM-dd HH:mm:ss"));
        // A missing module is stored as "0".
        values.put("problemMoudle", AppUtils.isEmpty(module) ? "0" : module);
        prepareValues(values);

        contentResolver.insert(QPIPhoneProvider.TASK_URI, values);

        return serverTaskId;
    }


    /**
     * Builds the full detail column set used for inserts. Values are taken as they stand on the
     * record, including empty submit times and flags. The coordinates are the application's
     * current longitude and latitude, or empty strings when no application instance exists.
     */
    public ContentValues buildTaskDetailValues(String serverTaskId, String serverTaskDetailId, InspectionRecord recordInfo) {
        ContentValues value = new ContentValues();
        value.put("serverTaskId", serverTaskId);
        value.put("serverTaskDetailId", serverTaskDetailId);
        value.put("userAccount", mUserAccount);
        value.put("submitTime", recordInfo.getSubmitTime());
        value.put("checkerAccount", mUserAccount);
        value.put("checkerName", mUserName);
        value.put("record", recordInfo.getRecord());
        value.put("attachments", recordInfo.getAttachments());
        value.put("conclusion", recordInfo.getConclusion());
        value.put("opinion", recordInfo.getOpinion());
        value.put("reCheckerAccountName", recordInfo.getReCheckerAccountName());
        value.put("reCheckerAccount", recordInfo.getReCheckerAccount());
        value.put("problemTypeId", recordInfo.getProblemTypeId());
        value.put("problemTypeName", recordInfo.getProblemTypeName());

        value.put("toPunishScore", recordInfo.getToPunishScore());
        value.put("punishAccountName", recordInfo.getPunishPerson());
        value.put("checkType", recordInfo.getCheckType());
        value.put("devicePatrAddrIds", recordInfo.getDevicePatrAddrIds());
        value.put("extemdsColumn", recordInfo.getExtendsColumn());
        value.put("taskDeadline", recordInfo.getDeadline());
        value.put("taskDetailSubTaskId", recordInfo.getSubTaskId());
        value.put("reviewedUserIds", recordInfo.getReviewedUserId());
        value.put("reviewedUserNames", recordInfo.getReviewedUserName());
        value.put("taskDetailIsFirst", recordInfo.getIsFirst());
        value.put("detailCloseStatus", recordInfo.getDetailCloseStatus());
        value.put("taskCloseType", recordInfo.getDetailCloseType());

        String subLng = "";
        String subLat = "";
        QPIApplication application = QPIApplication.getInstance();
        if (application != null) {
            subLng = application.getLongitude();
            subLat = application.getLatitude();
        }
        value.put("latitude", subLat);
        value.put("longitude", subLng);

        value.put("status", recordInfo.getStatus());
        value.put("sync", recordInfo.getSync());
        value.put("taskDetailPlatform", "1|" + com.selnedor.util.AppUtils.getVersionCode(mContext));

        value.put("taskMaintainTaskNum", recordInfo.getMaintainNum());


        prepareValues(value);

        return value;
    }

    /**
     * Builds the column set used to update an existing detail. It omits serverTaskDetailId,
     * platform, coordinates, addresses, check type and close type. It writes submit time only when
     * non-empty, attachments only when "1" and sub task id only when non-empty, so an update with
     * these values never blanks those columns.
     */
    public ContentValues buildTaskDetailValuesLite(String serverTaskId, InspectionRecord recordInfo) {
        ContentValues value = new ContentValues();

        value.put("serverTaskId", serverTaskId);
        value.put("userAccount", mUserAccount);
        value.put("checkerAccount", mUserAccount);
        value.put("checkerName", mUserName);
        if (!AppUtils.isEmpty(recordInfo.getSubmitTime())) {
            value.put("submitTime", recordInfo.getSubmitTime());
        }
        value.put("conclusion", recordInfo.getConclusion());

        if ("1".equals(recordInfo.getAttachments())) {
            value.put("attachments", recordInfo.getAttachments());
        }
        value.put("record", recordInfo.getRecord());
        value.put("taskDeadline", recordInfo.getDeadline());
        value.put("reCheckerAccountName", recordInfo.getReCheckerAccountName());
        value.put("reCheckerAccount", recordInfo.getReCheckerAccount());
        value.put("problemTypeId", recordInfo.getProblemTypeId());
        value.put("problemTypeName", recordInfo.getProblemTypeName());
        value.put("reviewedUserIds", recordInfo.getReviewedUserId());
        value.put("reviewedUserNames", recordInfo.getReviewedUserName());
        value.put("toPunishScore", recordInfo.getToPunishScore());
        value.put("punishAccountName", recordInfo.getPunishPerson());
        value.put("extemdsColumn", recordInfo.getExtendsColumn());
        value.put("detailCloseStatus", recordInfo.getDetailCloseStatus());
        value.put("status", recordInfo.getStatus());
        value.put("sync", recordInfo.getSync());
        value.put("taskDetailIsFirst", recordInfo.getIsFirst());

        value.put("taskMaintainTaskNum", recordInfo.getMaintainNum());

        if (!AppUtils.isEmpty(recordInfo.getSubTaskId())) {
            value.put("taskDetailSubTaskId", recordInfo.getSubTaskId());
        }

        prepareValues(value);

        return value;
    }


    /**
     * Inserts one attachment row per path whose media type is not 0, linked to the detail id, with
     * status "3", a new fileId and size "0". Returns 1 for any non-empty list, even if every path
     * was skipped, and 0 for a null or empty list. Calling it twice with the same list inserts the
     * rows twice.
     */
    public int insertAttachmentRecords(ArrayList<String> attachments, String serverTaskDetailId, String userAccount) {
        int flag = 0;
        if (attachments != null && attachments.size() >= 1) {
            for (int i = 0; i < attachments.size(); i++) {
                String localPath = attachments.get(i);
                int type = AppUtils.getMediaType(localPath);
                if (type != 0) {
                    ContentValues attachmentValues = new ContentValues();
                    attachmentValues.put("serverTaskDetailId", serverTaskDetailId);
                    attachmentValues.put("attachmentType",
                            "QPI_ATTACHMENT");
                    attachmentValues.put("userAccount", userAccount);
                    attachmentValues.put("localPath", localPath);
                    attachmentValues.put(
                            "status",
                            "3");
                    attachmentValues.put("type", String.valueOf(type));
                    attachmentValues.put("fileId", AppUtils.generateUuid());
                    attachmentValues.put("size", "0");
                    attachmentValues.put("unloadFlag", "0");
                    // Paths containing "self_modified_" are flagged "1".
                    attachmentValues.put("doModified",
                            localPath.contains("self_modified_") ? "1"
                                    : "0");

                    contentResolver.insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
                            attachmentValues);
                    prepareValues(attachmentValues);

                }
            }

            flag = 1;
        }
        return flag;
    }

    /**
     * Normalises the stored comma list and appends the checkpoint if TaskLocationDao lists it for
     * the task. Example: stored "A@06" becomes ",A@06,", and with "B" listed the result is
     * ",A@06,B@06,". A checkpoint that is not listed leaves the list unchanged, and a null list
     * from the dao returns the normalised input, which may be empty.
     */
    private String appendDevicePatrAddrIds(String taskId, String taskDevicePatrAddrIds, String taskPatrAddrId) {
        if (!AppUtils.isEmpty(taskDevicePatrAddrIds)) {
            if (!taskDevicePatrAddrIds.startsWith(",")) {
                taskDevicePatrAddrIds = "," + taskDevicePatrAddrIds;
            }
            if (!taskDevicePatrAddrIds.endsWith(",")) {
                taskDevicePatrAddrIds = taskDevicePatrAddrIds + ",";
            }
        }
        TaskLocationDao taskAddDao = new TaskLocationDao(mContext);
        ArrayList<String> addlist = taskAddDao.getTaskAddressSet(taskId, false, false);
        if (addlist != null) {
            if (AppUtils.isEmpty(taskDevicePatrAddrIds)) {
                taskDevicePatrAddrIds = ",";
            }
            // The dao list is compared with the raw id, before any "@06" is added. The
            // comma-wrapped match then prevents duplicates, so "B" against ",B@06," adds nothing.
            if (addlist.contains(taskPatrAddrId)) {
                if (!taskPatrAddrId.contains("@")) {
                    taskPatrAddrId = taskPatrAddrId + "@06";
                }
                if (!AppUtils.isEmpty(taskPatrAddrId) && !taskDevicePatrAddrIds.contains("," + taskPatrAddrId + ",")) {
                    taskDevicePatrAddrIds = taskDevicePatrAddrIds + taskPatrAddrId + ",";
                }
            }
        }
        return taskDevicePatrAddrIds;
    }

    /**
     * Reads history newest first, leaving out entries whose time is "0". Once more than 20 entries
     * exist, the oldest is reset to "0", one per call. The colleague is then stamped with the
     * given time, matched by the current user and the colleague's account; no row is inserted when
     * none matches.
     */
    public void updateColleagueHistory(String detailUserAccount, String currentTime) {
        ArrayList<UserHistory> historyUsers = getColleagueHistory();
        if (historyUsers.size() > 20) {
            resetColleagueHistory(historyUsers.get(historyUsers.size() - 1).getUserAccount());
        }
        ContentValues values = new ContentValues();
        values.put("historyTime", currentTime);
        contentResolver.update(QPIPhoneProvider.COLLEAGUE_URI, values, "userId=? AND userAccount = ? ", new String[]{mUserId, detailUserAccount});
    }

    /**
     * Uses the same trimming, but matches the colleague by colleagueUserId.
     */
    public void updateColleagueHistoryByUserId(String colleagueUserId, String currentTime) {
        ArrayList<UserHistory> historyUsers = getColleagueHistory();
        if (historyUsers.size() > 20) {
            resetColleagueHistory(historyUsers.get(historyUsers.size() - 1).getUserAccount());
        }
        ContentValues values = new ContentValues();
        values.put("historyTime", currentTime);
        contentResolver.update(QPIPhoneProvider.COLLEAGUE_URI, values, "userId=? AND colleagueUserId = ? ", new String[]{mUserId, colleagueUserId});
    }

    /**
     * Deletes the oldest recent user of the project when 20 or more are stored, then upserts.
     * Example: with 20 stored, the delete leaves 19 and a new user makes 20 again. An existing row
     * for the same project, user and current user gets the new time and type; otherwise a row is
     * inserted.
     */
    public void saveRecentUser(UserInfo2 user, String currentTime) {
        String userId = user.getUserId();
        String projectId = user.getProjectId();
        ArrayList<UserInfo2> historyUsers = getRecentUsers(projectId);

        if (historyUsers.size() >= 20) {
            deleteRecentUser(historyUsers.get(historyUsers.size() - 1).getUserId(), projectId);
        }
        ContentValues values = new ContentValues();
        values.put("userType", user.getUserType());
        values.put("historyTime", currentTime);

        boolean isExist = false;
        String selection = "qpi_user_recent.projectId=? AND qpi_user_recent.userId=? AND currUserId=?";

        Cursor cursor = contentResolver.query(QPIPhoneProvider.USER_RECENT_URI, null, selection, new String[]{projectId, userId, mUserId}, null);
        if (cursor != null) {
            isExist = cursor.getCount() > 0;
            cursor.close();
        }

        if (isExist) {
            contentResolver.update(QPIPhoneProvider.USER_RECENT_URI, values, selection, new String[]{projectId, userId, mUserId});
        } else {
            values.put("projectId", projectId);
            values.put("userId", userId);
            values.put("currUserId", mUserId);
            contentResolver.insert(QPIPhoneProvider.USER_RECENT_URI, values);
        }
    }

    /**
     * Stamps each id in turn, so the trimming in updateColleagueHistoryByUserId can run once per
     * id.
     */
    public void markColleaguesHistory(List<String> recentlyUsed, String time) {
        for (int i = 0; i < recentlyUsed.size(); i++) {
            updateColleagueHistoryByUserId(recentlyUsed.get(i), time);
        }
    }


    public ArrayList<UserHistory> getColleagueHistory() {
        ArrayList<UserHistory> colleagues = new ArrayList<UserHistory>();
        // A non-empty user id is put into the clause unquoted. Entries without a time are
        // excluded, which keeps getString(1) below from returning null.
        String selectColleague = TextUtils.isEmpty(mUserId) ? " userId =  ''  AND historyTime IS NOT NULL" : " userId = " + mUserId + " AND historyTime IS NOT NULL";


        Cursor mCursor = contentResolver.query(QPIPhoneProvider.COLLEAGUE_URI,
                new String[]{"userAccount", "historyTime"}, selectColleague, null, " historyTime DESC");

        if (mCursor != null && mCursor.getCount() != 0) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                // Entries reset to "0" by resetColleagueHistory are skipped, so they no longer
                // count towards the limit.
                if (!mCursor.getString(1).equals("0")) {
                    UserHistory colleague = new UserHistory();
                    colleague.setUserAccount(mCursor.getString(0));
                    colleague.setHistoryTime(mCursor.getString(1));
                    colleagues.add(colleague);
                }
                mCursor.moveToNext();
            }
        }
        if (mCursor != null) {
            mCursor.close();
        }
        return colleagues;
    }

    public ArrayList<UserInfo2> getRecentUsers(String projectId) {
        ArrayList<UserInfo2> colleagues = new ArrayList<>();
        // Selects rows for the current user, optionally limited to one project, newest first.
        String selectColleague = "currUserId='" + mUserId + "'";
        if (!AppUtils.isEmpty(projectId)) {
            selectColleague += " AND qpi_user_recent.projectId='" + projectId + "'";
        }
        Cursor mCursor = contentResolver.query(QPIPhoneProvider.USER_RECENT_URI, null, selectColleague, null, "historyTime DESC");
        if (mCursor != null) {
            // Positioning before the first row lets the loop's moveToNext visit every row,
            // including the first.
            mCursor.moveToPosition(-1);
            while (mCursor.moveToNext()) {
                UserInfo2 user = new UserInfo2();
                user.setUserId(mCursor.getString(mCursor.getColumnIndex("userId")));
                user.setUserName(mCursor.getString(mCursor.getColumnIndex("userName")));
                user.setUserType(mCursor.getString(mCursor.getColumnIndex("userType")));
                user.setUserAccount(mCursor.getString(mCursor.getColumnIndex("userAccount")));
                user.setHistoryTime(mCursor.getString(mCursor.getColumnIndex("historyTime")));
                colleagues.add(user);
            }
            mCursor.close();
        }
        return colleagues;

    }

    /**
     * A time of "0" hides the colleague from getColleagueHistory without deleting the row.
     */
    public void resetColleagueHistory(String userAccount) {
        ContentValues values = new ContentValues();
        values.put("historyTime", "0");
        contentResolver.update(QPIPhoneProvider.COLLEAGUE_URI, values, "userId=? AND userAccount = ? ", new String[]{mUserId, userAccount});
    }

    public void deleteRecentUser(String userId, String projectId) {
        String selection = "projectId=? AND userId=? AND currUserId=?";
        contentResolver.delete(QPIPhoneProvider.USER_RECENT_URI, selection, new String[]{projectId, userId, mUserId});
    }

    /**
     * Returns the server id of the first matching task, or null. A match is owned or originally
     * owned by the current user, has status "1", has a close status other than "1" or none, has
     * taskInterval "0" and has the given qpi item. Single quotes in the account are doubled for
     * the SQL literal.
     */
    public String findOngoingTaskId(String qpiId) {
        String taskId = null;
        String cond = "(userAccount='" + mUserAccount.replace("'", "''") + "' OR originaluserAccount = '" + mUserAccount.replace("'", "''")
                + "' )  and status = '" + String.valueOf(1)
                + "' AND (taskCloseStatus NOT IN ( '1' ) OR taskCloseStatus IS NULL )";
        String where = cond + " AND taskInterval = '0'";
        where = where + " AND qpiId='" + qpiId + "'";
        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_URI, new String[]{"serverTaskId"}, where, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                taskId = cursor.getString(cursor.getColumnIndex("serverTaskId"));
            }
            cursor.close();
        }
        return taskId;
    }

    /**
     * Deletes an attachment row by fileId and returns true when one matched; an empty id returns
     * false. When its detail has no attachment rows left, the detail's attachments flag is set to
     * "0".
     */
    public boolean deleteAttachmentByFileId(String fileId) {
        boolean deleteSuccess = false;
        if (AppUtils.isEmpty(fileId)) {
            return deleteSuccess;
        }
        String where = "fileId='" + fileId + "'";
        Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, null, where, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The detail id is read before the delete, because the row is gone afterwards.
                String taskDetailId = null;
                if (!cursor.isAfterLast()) {
                    taskDetailId = cursor.getString(cursor.getColumnIndex("serverTaskDetailId"));
                }
                cursor.close();
                deleteSuccess = true;
                contentResolver.delete(QPIPhoneProvider.TASK_ATTACHMENTS_URI, where, null);
                where = "serverTaskDetailId='" + taskDetailId + "'";
                Cursor c = contentResolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, null, where, null, null);
                if (c != null) {
                    if (c.getCount() <= 0) {
                        ContentValues value = new ContentValues();
                        value.put("attachments", "0");
                        contentResolver.update(QPIPhoneProvider.TASK_DETAIL_URI, value, "serverTaskDetailId='" + taskDetailId + "'", null);
                    }
                    c.close();
                }
            } else {
                cursor.close();
            }
        }
        return deleteSuccess;
    }

    public void updateProjectHistoryTime(String projectId) {
        ContentValues values = new ContentValues();
        // Stored as epoch milliseconds in text.
        values.put("historyTime", "" + System.currentTimeMillis());
        String where = "userId='" + mUserId + "' and projectId='" + projectId + "'";
        contentResolver.update(QPIPhoneProvider.PROJECT_TABLE_URI, values, where, null);
    }

    public void prepareValues(ContentValues contentvalues) {
    }

    /**
     * Logs every column of the task row as "name=value". The pairs are joined with spaces and then
     * every space becomes a newline, so a value containing spaces also breaks over lines; for
     * example, "a=1 b=x y" becomes three lines.
     */
    public void logTaskState(String taskId) {
        NoticeLogger.infoWithTag("vDebugLogOut", "taskinfo-------start-----------------");
        if (!AppUtils.isEmpty(taskId)) {
            String where = "serverTaskId='" + taskId + "'";
            Cursor tempcur = contentResolver.query(QPIPhoneProvider.TASK_URI, null, where, null, null);
            if (tempcur != null) {
                tempcur.moveToFirst();
                String taskInfo = "";
                if (!tempcur.isAfterLast()) {
                    int colCount = tempcur.getColumnCount();
                    String[] colName = tempcur.getColumnNames();
                    for (int i = 0; i < colCount; i++) {
                        taskInfo = taskInfo + " " + colName[i] + "=" + tempcur.getString(tempcur.getColumnIndex(colName[i]));
                    }
                }
                tempcur.close();
                UserActionLog.log("XMHC",
                        "Storage",
                        "任务操作后的状态为:\n" + taskInfo.replace(" ", "\n"));
            }
            NoticeLogger.infoWithTag("vDebugLogOut", "taskinfo-------end-----------------");
        }
    }

    /**
     * Posts a repair receipt form for the current user and returns the parsed reply, or null when
     * no stream came back. The contact phone comes from the user row and stays empty when there is
     * none. Category, project, location, record text and origin come from intent extras, and the
     * password is sent with the account.
     */
    public OperationResult submitReceipt(Intent intent, String oddNum, String verificationId) throws IOException, JSONException {
        String clientTel = "";
        Cursor userCur = contentResolver.query(QPIPhoneProvider.USERS_URI,
                new String[]{"conPhone"},
                "userId = '" + mUserId + "'", null, null);

        if (userCur != null && userCur.getCount() > 0) {
            userCur.moveToFirst();
            int columnIndex = userCur.getColumnIndex("conPhone");
            clientTel = userCur.getString(columnIndex);
        }
        if (userCur != null) {
            userCur.close();
        }
        Map<String, String> valuePair = new HashMap<String, String>();
        valuePair.put("userName", mUserAccount);
        valuePair.put("userPass", mUserPassword);
        valuePair.put("receiptId", oddNum);
        valuePair.put("maintainCate", intent.getStringExtra("mCateId"));
        valuePair.put("maintainProject", intent.getStringExtra("projectId"));
        // Sets the fixed form values for this request: type "1", not paid, not urgent, and empty
        // schedule, revoke, odd number and affix fields.
        valuePair.put("maintainType", "1");
        valuePair.put("ifPaid", "0");
        valuePair.put("addDetail", intent.getStringExtra("location"));
        valuePair.put("clientName", mUserName);
        valuePair.put("clientTel", clientTel);
        valuePair.put("maintainDetail", intent.getStringExtra("record"));
        valuePair.put("isUrgent", "0");
        valuePair.put("scheduledTime", "");
        valuePair.put("revokeUrl", "");
        valuePair.put("oddNum", "");
        valuePair.put("affixInfo", "");
        valuePair.put("verificationId", verificationId);
        valuePair.put("fromType", intent.getStringExtra("orderFromType"));

        InputStream in = HttpUtil.postForm("http://203.0.113.10:5902/qpi/rest/mtainTaskInfo/submitReceipt", valuePair);
        return parseSubmitResult(in);
    }

    /**
     * Reads the stream into a string and parses it as one JSON object. Each of result, content,
     * oddNum and recordId is copied only when present. A non-empty result must be an integer,
     * otherwise Integer.valueOf throws. Returns null for a null stream.
     */
    private OperationResult parseSubmitResult(InputStream in) throws IOException, JSONException {
        OperationResult result = null;
        if (in != null) {
            String content = AppUtils.readStream(in);
            JSONObject jsonObject = new JSONObject(content);
            result = new OperationResult();
            if (jsonObject.has("result")) {
                String temp = jsonObject.getString("result");
                if (!AppUtils.isEmpty(temp)) {
                    result.result = Integer.valueOf(temp);
                }
            }
            if (jsonObject.has("content")) {
                result.errMsg = jsonObject.getString("content");
            }
            if (jsonObject.has("oddNum")) {
                result.oddNum = jsonObject.getString("oddNum");
            }
            if (jsonObject.has("recordId")) {
                result.recordId = jsonObject.getString("recordId");
            }
        }

        if (result != null) {
            System.out.println("result == " + result.result + "\n"
                    + "content == " + result.errMsg + "\n"
                    + "oddNum == " + result.oddNum + "\n"
                    + "recordId == " + result.recordId
            );
        }
        return result;
    }

    /**
     * Posts a visit result. The parameters are sent under other keys: dispatchReason as "result",
     * completeBeforeDDL as "content" and estimatedCompletedAt as "recordId".
     */
    public OperationResult submitVisitResult(String oddNum, String dispatchReason, String completeBeforeDDL, String estimatedCompletedAt) throws IOException, JSONException {
        Map<String, String> valuePair = new HashMap<String, String>();
        valuePair.put("userName", mUserAccount);
        valuePair.put("userPass", mUserPassword);
        valuePair.put("receiptId", oddNum);
        valuePair.put("result", dispatchReason);
        valuePair.put("content", completeBeforeDDL);
        valuePair.put("recordId", estimatedCompletedAt);
        // "1" sends isUpdateQpi "0", "2" sends it empty, and any other value leaves it out.
        if (!AppUtils.isEmpty(dispatchReason)) {
            if ("1".equals(dispatchReason)) {
                valuePair.put("isUpdateQpi", "0");
            } else if ("2".equals(dispatchReason)) {
                valuePair.put("isUpdateQpi", "");
            }
        }
        // The password is removed only from the printed copy; the request itself still carries it.
        Map<String, String> loggedPair = new HashMap<String, String>(valuePair);
        loggedPair.remove("userPass");
        System.out.println("重派或销单：valuePair ==== " + loggedPair);
        return parseSubmitResult(AppUtils.httpPost("http://203.0.113.10:5902/qpi/rest/mtainTaskInfo/visitResult", valuePair));
    }

    /**
     * Merges old and new image paths, removes the new paths' earlier attachment rows, stores all
     * paths as repair attachments of the given detail and starts the upload. The removal must come
     * before the insert, because deleteDraftAttachments deletes by local path and would also
     * remove the rows just inserted.
     */
    public void saveAttachmentsAndSync(String currentSelectedDetailId, ArrayList<String> oldImageList, ArrayList<String> newImageList, MessageRunnable.MessageListener2 messageListener2) {
        ArrayList<String> destImageList = new ArrayList<String>();
        if (oldImageList != null && oldImageList.size() != 0) {
            destImageList.addAll(oldImageList);
        }
        if (newImageList != null && newImageList.size() != 0) {
            destImageList.addAll(newImageList);
            deleteDraftAttachments(newImageList);
        }

        insertRepairAttachments(destImageList, currentSelectedDetailId);

        uploadRepairAttachments(currentSelectedDetailId, messageListener2);
    }

    /**
     * For each path, the detail owning its first matching row has its attachments flag blanked.
     * Then every attachment row with that path is deleted, whatever detail it belongs to.
     */
    private void deleteDraftAttachments(ArrayList<String> picPaths) {
        for (String path : picPaths) {
            StringBuffer where = new StringBuffer();
            where.append("localPath")
                    .append(" = ?");
            String[] whereArgs = new String[]{path};
            Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
                    new String[]{"serverTaskDetailId"}, where.toString(), whereArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String taskDetailId = cursor.getString(0);

                ContentValues values = new ContentValues();
                values.put("attachments", "");
                StringBuffer where2 = new StringBuffer();
                where2.append("serverTaskDetailId")
                        .append(" = ").append("'").append(taskDetailId).append("'");
                int ret = contentResolver.update(QPIPhoneProvider.TASK_DETAIL_URI, values, where2.toString(), null);
                System.out.println("更新了草稿记录的附件信息" + ret);
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }

            int ret = contentResolver.delete(QPIPhoneProvider.TASK_ATTACHMENTS_URI, where.toString(), whereArgs);
            System.out.println("删除了了草稿记录的附件信息" + ret);
        }
    }

    /**
     * Moves the detail's rows from status "3" to "4", including those just inserted by
     * insertRepairAttachments. It then starts the uploader for that detail with the repair
     * attachment type.
     */
    private void uploadRepairAttachments(String serverTaskDetailId, MessageRunnable.MessageListener2 messageListener2) {
        cancelPendingAttachments(serverTaskDetailId);
        FileUploader fileUploader = new FileUploader(mContext, messageListener2);
        AttachmentUploader repairAttachmentUploader = new AttachmentUploader(mContext,
                messageListener2, fileUploader);
        repairAttachmentUploader.uploadAttachments(new String[]{serverTaskDetailId},
                "REPAIR_ATTACHMENT");
    }


    /**
     * The id is put into an IN list as a single quoted value; nothing happens for an empty id.
     */
    private void cancelPendingAttachments(String serverTaskDetailId) {
        if (!AppUtils.isEmpty(serverTaskDetailId)) {
            String where = "serverTaskDetailId IN ('" + serverTaskDetailId + "') and status= '3'";
            ContentValues values = new ContentValues();
            values.put("status", "4");
            contentResolver.update(QPIPhoneProvider.TASK_ATTACHMENTS_URI, values, where, null);
        }
    }

    /**
     * Uses the same row layout as insertAttachmentRecords, but the rows are typed as repair
     * attachments and owned by the current account. Paths with media type 0 are skipped.
     */
    private void insertRepairAttachments(ArrayList<String> attachments, String serverTaskDetailId) {
        if (attachments == null || attachments.size() == 0) {
            return;
        }
        for (String localPath : attachments) {
            int type = AppUtils.getMediaType(localPath);
            if (type != 0) {
                ContentValues attachmentValues = new ContentValues();
                attachmentValues.put("serverTaskDetailId", serverTaskDetailId);
                attachmentValues.put("attachmentType", "REPAIR_ATTACHMENT");
                attachmentValues.put("userAccount", mUserAccount);
                attachmentValues.put("localPath", localPath);
                attachmentValues.put("status", "3");
                attachmentValues.put("type", String.valueOf(type));
                attachmentValues.put("fileId", AppUtils.generateUuid());
                attachmentValues.put("size", "0");
                attachmentValues.put("unloadFlag", "0");
                attachmentValues.put("doModified", localPath.contains("self_modified_") ? "1" : "0");

                contentResolver.insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, attachmentValues);
                System.out.println("保存文件到附件表了......");
            }
        }
    }

    /**
     * Saves a scan record for the task. A problem task (isProblem "1") passes code 8 with its
     * detail record as content; otherwise code 10 is passed with the qpi code and subdivision
     * joined by a space. A missing row gives code 10 with an empty project and content.
     */
    private void reportTaskStatus(String taskId) {
        Cursor task = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI, null, "serverTaskId = '" + taskId + "'"
                , null, null);
        String isProblem = "0";
        String projectId = "";
        String content = "";
        if (task != null) {
            task.moveToFirst();
            if (!task.isAfterLast()) {
                isProblem = task.getString(task.getColumnIndex("isProblem"));
                projectId = task.getString(task.getColumnIndex("projectId"));
                if ("1".equals(isProblem)) {
                    content = task.getString(task.getColumnIndex("taskDetailRecord"));
                } else {
                    content = task.getString(task.getColumnIndex("qpiCode")) + " " + task.getString(task.getColumnIndex("categorySubdivesion"));
                }
            }
            task.close();
        }
        if ("1".equals(isProblem)) {
            CheckPointScanManager.getInstance().saveScanRecord(projectId, 8, taskId, content);
        } else {
            CheckPointScanManager.getInstance().saveScanRecord(projectId, 10, taskId, content);
        }

    }
}
