/*
 * Runs a full two-way sync. It downloads base data, uploads read times, tasks, statuses,
 * attachments, records and checkpoints, then downloads standards, topics, several task groups,
 * colleagues and duty locations. Progress goes out through AppUtils.sendSyncProgress, and when the
 * context is an Activity, message codes go to the listener on its UI thread. transferAllData nests
 * the steps so a stop request ends the chain at the next check. run holds IS_SYNC_IN_PROGRESS true
 * for the whole pass, then clears it and unregisters the interrupt receiver in finally.
 */
package com.talvifen.verification.data.sync;

import android.app.Activity;
import android.content.Context;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.BaseSyncTask;
import com.talvifen.data.net.DataSyncTask;
import com.talvifen.data.net.DataSyncTask2;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.MessageRunnable.MessageListener2;
import com.talvifen.pn.R;
import com.talvifen.verification.data.ExpiredDataCleaner;

/**
 * <p>
 * 描述：全量同步异步任务(依次下载，上传数据，在此期间若收到同步中断广播则中断同步)
 * <p>
 */
public class FullSyncTask extends BaseSyncTask {

    private Context mContext = null;
    private Activity activity = null;
    private TaskDownloadManager syncDownloadTool = null;
    private TaskSyncManager syncUploadTool = null;
    private com.talvifen.data.net.DataSyncTask basicDataDownloadTool = null;
    private DataSyncTask2 basicDataUploadTool = null;
    private MessageListener2 listener;

    /**
     * The same listener goes to all four tools. A non-Activity context only skips the UI messages,
     * while the progress broadcasts are still sent.
     */
    public FullSyncTask(Context context, MessageListener2 listener) {
        mContext = context;
        this.listener = listener;
        syncUploadTool = new TaskSyncManager(context, listener);
        syncDownloadTool = new TaskDownloadManager(mContext, listener);
        basicDataDownloadTool = new com.talvifen.data.net.DataSyncTask(mContext, listener);
        basicDataUploadTool = new DataSyncTask2(mContext, listener);
        if (mContext instanceof Activity) {
            activity = (Activity) mContext;
        } else {
            activity = null;
        }
        addSyncInterface(syncUploadTool);
        addSyncInterface(syncDownloadTool);
        addSyncInterface(basicDataUploadTool);
        addSyncInterface(basicDataDownloadTool);
        registerInterruptReceiver(mContext);
    }

    @Override
    public void run() {
        // Set without checking its current value, unlike BackgroundSyncTask, which skips its own
        // run while the flag is true.
        QPIApplication.saveBoolean("IS_SYNC_IN_PROGRESS", true);
        try {
            performSync();
        } finally {
            QPIApplication.saveBoolean("IS_SYNC_IN_PROGRESS", false);
            // Runs even when performSync throws; IllegalArgumentException is caught in case the
            // receiver is already unregistered.
            try {
                mContext.unregisterReceiver(syncInterruptReceiver);
            } catch (IllegalArgumentException e1) {
                // 接收器可能已注销
            }
        }
    }

    private void performSync() {
        // Without a network no step runs: only message code 33 is sent and progress is reset to
        // -1.
        if (!AppUtils.isNetworkConnected(mContext)) {// 网络判断
            UserActionLog.log("XMHC", "Sync", "同步时检测到未连接网络,同步结束");
            if (activity != null) {
                activity.runOnUiThread(new MessageRunnable(33, null, null, listener));
            }
            resetProgress();
        } else {
            // Progress starts at 0, then message codes 54 and 32 are sent before any transfer
            // begins.
            updateProgress(AppUtils.getResString(mContext, R.string.update_data), 0);
            if (activity != null) {
                activity.runOnUiThread(new MessageRunnable(54, null,null, listener));
                activity.runOnUiThread(new MessageRunnable(32, null,null, listener));
            }

            // true only if the chain reaches its final step, downloadDutyLocations succeeds and
            // every checked step before it succeeded.
            boolean syncResult = transferAllData();
            // Runs after every transfer attempt, whether it succeeded, failed or was stopped.
            new ExpiredDataCleaner(mContext).cleanExpiredData();
            // On failure or stop, code 31 is sent and progress reset. After a stop,
            // isStopRequested has already done both, so they happen twice.
            if (syncResult) {
                if (activity != null) {
                    activity.runOnUiThread(new MessageRunnable(52, null,
                            null, listener));
                }
                updateProgress(
                    AppUtils.getResString(mContext, R.string.syc_successfully),
                    100);
            } else {
                if (activity != null) {
                    activity.runOnUiThread(new MessageRunnable(
                            31, null, null, listener));
                }
                resetProgress();
            }
        }
    }

    private boolean transferAllData() {
        // 只有全部步骤执行完成时才返回同步结果
        boolean result = false;
        boolean syncResult = false;
        updateProgress(AppUtils.getResString(mContext, R.string.download_data_in_progress), 5);
        if (!isStopRequested()) {
            // Seeded from the base data download. Later failures only clear it and nothing sets it
            // back to true, so one failed checked step makes the whole run fail.
            syncResult = basicDataDownloadTool.syncAll(false);
            if (!isStopRequested()) {
                if (!syncUploadTool.uploadUnsentReadTimes()) {
                    syncResult = false;
                }

                if (!isStopRequested()) {
                    // Its result is not checked, so it cannot make the run fail.
                    syncUploadTool.markOverdueTasks();

                    if (!isStopRequested()) {
                        updateProgress("上传新任务", 10);
                        if (!syncUploadTool.uploadClientTasks(null)) {
                            syncResult = false;
                        }

                        if (!isStopRequested()) {
                            updateProgress("上传更新任务", 20);
                            if (!syncUploadTool.uploadServerTaskStatus(null)) {
                                syncResult = false;
                            }

                            if (!isStopRequested()) {
                                updateProgress("上传附件", 30);
                                // Unlike the other uploads, its result is not checked, so
                                // attachment failures do not affect the returned result.
                                syncUploadTool.uploadAttachments();

                                if (!isStopRequested()) {
                                    updateProgress("上传记录", 40);
                                    if (!syncUploadTool.uploadRecords(null)) {
                                        syncResult = false;
                                    }
                                    if (!isStopRequested()) {
                                        updateProgress("上传工作轨迹", 45);
                                        if (!basicDataUploadTool
                                                .syncCheckPoints()) {
                                            syncResult = false;
                                        }
                                        if (!isStopRequested()) {
                                            updateProgress("下载标准", 50);
                                            if (!syncDownloadTool.downloadStandards()) {
                                                syncResult = false;
                                            }
                                            if (!isStopRequested()) {
                                                updateProgress("下载核查主题", 55);
                                                if (!syncDownloadTool.downloadVerifyTopics()) {
                                                    syncResult = false;
                                                }
                                                if (!isStopRequested()) {
                                                    updateProgress("下载任务与问题", 60);
                                                    // Builds the single argument "1,2", so one
                                                    // downloadTasks call covers both values.
                                                    String mTaskTypes = String.valueOf(1)+ ","
                                                            + String.valueOf(2);
                                                    if (!syncDownloadTool
                                                            .downloadTasks(mTaskTypes)) {
                                                        syncResult = false;
                                                    }

                                                    if (!isStopRequested()) {
                                                        updateProgress("下载已办任务与问题", 65);
                                                        // The same variable is reused: "3" here and "4" for
                                                        // the next step, and then the literal "5" goes
                                                        // through a separate variable.
                                                        String mTaskStatus = String
                                                                .valueOf(3);
                                                        if (!syncDownloadTool
                                                                .downloadTasks(mTaskStatus)) {
                                                            syncResult = false;
                                                        }

                                                        if (!isStopRequested()) {
                                                            updateProgress("下载过期任务", 70);
                                                            mTaskStatus = String.valueOf(4);
                                                            if (!syncDownloadTool
                                                                    .downloadTasks(mTaskStatus)) {
                                                                syncResult = false;
                                                            }
                                                            if (!isStopRequested()) {
                                                                updateProgress("下载问题跟踪", 75);
                                                                String mProblemStatus = "5";
                                                                if (!syncDownloadTool
                                                                    .downloadTasks(mProblemStatus)) {
                                                                syncResult = false;
                                                                }
                                                                if (!isStopRequested()) {
                                                                    updateProgress("下载同事信息", 80);
                                                                    if (!basicDataDownloadTool
                                                                        .syncColleagues()) {
                                                                        syncResult = false;
                                                                    }
                                                                    if (!isStopRequested()) {
                                                                        updateProgress("下载职责地点", 95);
                                                                        // Only this step assigns result. For example, if
                                                                        // every earlier step succeeded but this one fails,
                                                                        // the run returns false; if an earlier step failed
                                                                        // and this one succeeds, it also returns false.
                                                                        if (syncDownloadTool
                                                                            .downloadDutyLocations()) {
                                                                        result = syncResult;
                                                                        }
                                                                        // Leaves progress at 95 with the update_data text;
                                                                        // performSync raises it to 100 only on success.
                                                                        updateProgress(AppUtils
                                                                        .getResString(
                                                                            mContext,
                                                                            R.string.update_data),
                                                                        95);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Every progress update passes 0 as the second argument; a progress of -1 together with an
     * empty message is how resetProgress clears the display.
     */
    private void updateProgress(String message, int progress) {
        AppUtils.sendSyncProgress(mContext, 0, message,
                progress);
    }

    /**
     * Each true result sends code 31 and resets progress. The chain in transferAllData stops at
     * the first true, so within one pass this fires at most once there.
     */
    private boolean isStopRequested() {
        if (shouldStop) {
            if (activity != null) {
                activity.runOnUiThread(new MessageRunnable(31,
                        null, null, listener));
            }
            resetProgress();
        }
        return shouldStop;
    }

    /**
     * The mContext check guards the broadcast, since updateProgress needs a context.
     */
    private void resetProgress() {
        if (mContext != null) {
            updateProgress("", -1);
        }
    }
}
