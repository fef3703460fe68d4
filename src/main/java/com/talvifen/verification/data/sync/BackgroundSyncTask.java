/*
 * Runs an upload-only sync in the background: a fixed sequence of TaskSyncManager uploads followed
 * by the checkpoint sync of DataSyncTask2, with the inherited shouldStop flag checked between
 * steps so later steps are skipped once it is set. The IS_SYNC_IN_PROGRESS flag in QPIApplication
 * is tested and set under a class lock, so this task does not start while the flag is already
 * true. The interrupt receiver registered in the constructor is unregistered at the end of run.
 */
package com.talvifen.verification.data.sync;

import android.content.Context;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.BaseSyncTask;
import com.talvifen.data.net.DataSyncTask2;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppUtils;

/**
 * <p>
 * 描述：后台数据同步异步任务(依次上传数据，在此期间若收到同步中断广播则中断同步)
 * <p>
 */
public class BackgroundSyncTask extends BaseSyncTask {

    private Context mContext = null;
    private TaskSyncManager syncUploadTool = null;
    private DataSyncTask2 basicDataUploadTool = null;

    /**
     * Both tools get a null listener, so this task sends no UI messages. The receiver registered
     * here is removed in the finally block of run.
     */
    public BackgroundSyncTask(Context context) {
        mContext = context;
        syncUploadTool = new TaskSyncManager(context, null);
        basicDataUploadTool = new DataSyncTask2(mContext, null);
        addSyncInterface(syncUploadTool);
        addSyncInterface(basicDataUploadTool);
        registerInterruptReceiver(mContext);
    }

    @Override
    public void run() {
        // Skips the whole run while IS_SYNC_IN_PROGRESS is true, so it never overlaps a sync that
        // set the flag. The flag is cleared once doSync finishes, whether or not it throws.
        try {
            boolean started = false;
            // The check and set happen together under the class lock, so two BackgroundSyncTask
            // instances cannot both read false and both start.
            synchronized (BackgroundSyncTask.class) {
                if (!QPIApplication.getBoolean("IS_SYNC_IN_PROGRESS", false)) {// 没在同步
                    QPIApplication
                            .saveBoolean("IS_SYNC_IN_PROGRESS", true);
                    started = true;
                }
            }
            if (started) {
                try {
                    doSync();
                } finally {
                    QPIApplication.saveBoolean("IS_SYNC_IN_PROGRESS", false);
                }
            }
        } finally {
            try {
                // The no-network branch of doSync has already unregistered the receiver, so this
                // second call throws IllegalArgumentException, which is caught here.
                mContext.unregisterReceiver(syncInterruptReceiver);
            } catch (IllegalArgumentException e) {
                // 接收器可能已注销
            }
        }
    }

    private void doSync() {
        // 判断是否有网络
        if (!AppUtils.isNetworkConnected(mContext)) {
            UserActionLog.log("XMHC",
                    "Sync", "同步时检测到未连接网络,同步结束");
            mContext.unregisterReceiver(syncInterruptReceiver);
        } else {
            UserActionLog.log("XMHC",
                    "Sync", "检测到后台同步");

            // Steps run in a fixed order, and each one runs only if no stop was seen after the
            // previous step. Return values are not checked, so a failed step does not prevent the
            // later ones.
            syncUploadTool.uploadUnsentReadTimes();

            if (!isStopRequested()) {
                syncUploadTool.markOverdueTasks();

                if (!isStopRequested()) {
                    syncUploadTool.uploadClientTasks();

                    if (!isStopRequested()) {
                        syncUploadTool.uploadServerTaskStatus();

                        if (!isStopRequested()) {
                            syncUploadTool.uploadAttachments();

                            if (!isStopRequested()) {
                                syncUploadTool.uploadRecords();

                                if (!isStopRequested()) {
                                    basicDataUploadTool.syncCheckPoints();

                                }

                            }

                        }

                    }
                }
            }
        }
    }

    /**
     * Only reports the flag; unlike FullSyncTask it sends no message and resets no progress when a
     * stop is seen.
     */
    private boolean isStopRequested() {
        if (shouldStop) {

        }
        return shouldStop;
    }
}
