/*
 * Uploads one task and its unsynced subtasks when syncSingleTask is called. It queries
 * TASK_DETAIL_URI for rows with the given serverTaskId and sync '0' and collects their non-empty
 * taskDetailSubTaskId values. It then uploads attachments, client tasks and records for each
 * subtask, then the same plus the server task status for the task itself, and finally broadcasts
 * UPDATE_FINISHED. UI messages go out only when the context is an Activity.
 */
package com.talvifen.verification.data.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.talvifen.data.net.BaseSyncTask;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.MessageRunnable.MessageListener2;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;

/**
 * 描述：同步单条任务.
 */
public class SingleTaskSyncTask extends BaseSyncTask {

    private Context mContext = null;
    private TaskSyncManager syncUploadTool = null;
    private String mTaskId;
    private Activity activity = null;
    private MessageListener2 listener = null;

    /**
     * Only the upload tool is registered with the base class; no interrupt receiver is registered
     * here.
     */
    public SingleTaskSyncTask(Context context, MessageListener2 listener) {
        mContext = context;
        this.listener = listener;
        if (mContext instanceof Activity) {
            activity = (Activity) mContext;
        } else {
            activity = null;
        }
        syncUploadTool = new TaskSyncManager(context, listener);
        addSyncInterface(syncUploadTool);
    }

    /**
     * The id is also kept in mTaskId, which the rest of the method reads.
     */
    public void syncSingleTask(String taskId) {
        mTaskId = taskId;
        // An empty id does nothing at all: no message, no upload and no broadcast.
        if (!AppUtils.isEmpty(mTaskId)) {
            // Without a network only code 33 is sent, and UPDATE_FINISHED is not broadcast.
            if (!AppUtils.isNetworkConnected(mContext)) {// 网络判断
                if (activity != null) {
                    activity.runOnUiThread(new MessageRunnable(
                            33, null, null, listener));
                }
            } else {

                if (activity != null) {
                    activity.runOnUiThread(new MessageRunnable(32, null,
                            null, listener));
                }

                UserActionLog.log("XMHC",
                        "Sync", "检测到单条任务同步:" + mTaskId);
                // The id is bound as a selection argument, and only rows whose sync column is '0'
                // are read.
                String mWhereClause = "serverTaskId = ? AND sync = '0'";
                // 查询
                Cursor mCursor = mContext.getContentResolver().query(
                        QPIPhoneProvider.TASK_DETAIL_URI, null, mWhereClause,
                        new String[] { taskId }, null);

                ArrayList<String> mSubTaskIds = new ArrayList<String>();
                // With a null cursor no subtasks are collected, but the task itself is still
                // uploaded below. moveToFirst followed by the isAfterLast check lets an empty
                // result skip the loop.
                if (mCursor != null) {
                    mCursor.moveToFirst();
                    while (!mCursor.isAfterLast()) {
                        String mSubTaskId = mCursor
                                .getString(mCursor
                                        .getColumnIndex("taskDetailSubTaskId"));
                        if (!AppUtils.isEmpty(mSubTaskId)) {
                            mSubTaskIds.add(mSubTaskId);
                        }
                        mCursor.moveToNext();
                    }
                    mCursor.close();
                }

                // Subtasks are uploaded before the parent task. Duplicate ids are not removed, so
                // an id that appears on several rows is uploaded once per row.
                for (String mSubTaskId : mSubTaskIds) {
                    syncUploadTool.uploadAttachments(mSubTaskId);
                    syncUploadTool.uploadClientTasks(mSubTaskId);
                    syncUploadTool.uploadRecords(mSubTaskId);
                }
                // Only the parent task also gets uploadServerTaskStatus; none of the upload
                // results are checked.
                syncUploadTool.uploadAttachments(mTaskId);
                syncUploadTool.uploadClientTasks(mTaskId);
                syncUploadTool.uploadServerTaskStatus(mTaskId);
                syncUploadTool.uploadRecords(mTaskId);
                // Sent after the uploads whether or not they succeeded.
                Intent intent = new Intent("UPDATE_FINISHED");
                mContext.sendBroadcast(intent);
            }
        }
    }
}
