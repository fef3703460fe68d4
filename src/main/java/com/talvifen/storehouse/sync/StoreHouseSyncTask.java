/*
 * Runs one full storehouse sync when run is called. It marks IS_SYNC_IN_PROGRESS for the duration
 * and checks the network first. It then runs the basic DataSyncTask sync, followed by the
 * StoreHouseSyncTool steps in a fixed order: upload pending orders, then download categories,
 * storehouses, inventory goods, project goods and order details. Progress goes out at 0, 40, 50,
 * 60, 70, 80 and 100 percent, and status codes are posted to the listener on the UI thread. The
 * inherited shouldStop flag is polled between steps, and no network, a failed basic sync or a stop
 * each end the run early.
 */
package com.talvifen.storehouse.sync;

import android.app.Activity;
import android.content.Context;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.BaseSyncTask;
import com.talvifen.data.net.DataSyncTask;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;

/**
 * 仓库同步 工具类
 * 
 * @ClassName StoreHouseSyncTask
 * 
 */
public class StoreHouseSyncTask extends BaseSyncTask {

    private Context mContext = null;
    private MessageRunnable.MessageListener2 listener = null;
    /**
     * Set only when the context is an Activity; with any other context every listener message is
     * skipped and sendSyncProgress is the only output.
     */
    private Activity activity = null;

    private DataSyncTask basicDataDownloadTool; // 所有同步工具
    private StoreHouseSyncTool storeHouseSyncTool = null; // 仓库同步工具

    public StoreHouseSyncTask(Context mContext, MessageRunnable.MessageListener2 listener) {
        this.mContext = mContext;
        this.listener = listener;
        // Both tools get the same context and listener, so their own status messages reach the
        // same UI as this task's.
        basicDataDownloadTool = new DataSyncTask(mContext, listener);
        storeHouseSyncTool = new StoreHouseSyncTool(mContext, listener);
        if (mContext instanceof Activity) {
            activity = (Activity) mContext;
        } else {
            activity = null;
        }
        addSyncInterface(basicDataDownloadTool);
        addSyncInterface(storeHouseSyncTool);
        // run unregisters syncInterruptReceiver from this same context when it finishes.
        registerInterruptReceiver(this.mContext);
    }

    @Override
    public void run() {
        // The flag is cleared on every return path of doSync, because doSync exits early with
        // return statements rather than by throwing.
        QPIApplication.saveBoolean("IS_SYNC_IN_PROGRESS", true);
        doSync();
        QPIApplication.saveBoolean("IS_SYNC_IN_PROGRESS", false);
        try {
            // A second run on the same instance finds the receiver already gone and lands in the
            // catch.
            mContext.unregisterReceiver(syncInterruptReceiver);
        } catch (IllegalArgumentException e) {
            // 接收器未注册时忽略
        }
    }

    private void doSync() {
        // 如果网络不可以用，直接通知UI线程无网络，而后重置同步，直接返回
        if (!AppUtils.isNetworkConnected(mContext)) {
            if (activity != null) {
                activity.runOnUiThread(new MessageRunnable(
                        33, null, null,
                        listener));
            }
            // Each early exit ends the same way: a status message, then progress -1 with an empty
            // name through resetProgress.
            resetProgress();
            return;
        }
        // 开始同步
        if (activity != null) {
            activity.runOnUiThread(new MessageRunnable(
                    54, null, null, listener));
            activity.runOnUiThread(new MessageRunnable(
                    32, null, null, listener));
        }
        // The basic data sync and the order upload have no percent of their own, so progress jumps
        // from 0 straight to 40.
        showProgress(AppUtils.getResString(mContext, R.string.update_data), 0);
        // isStopRequested posts the stop message and resets progress itself, so the caller only
        // has to return.
        if (isStopRequested()) {
            return;
        }
        if (isStopRequested()) {
            return;
        }
        // 基础数据同步
        boolean syncResult = basicDataDownloadTool.syncAll(false);
        // A false result ends the sync before any StoreHouseSyncTool call, with the same message
        // and reset that a stop produces.
        if (!syncResult) {
            if (activity != null) {
                activity.runOnUiThread(new MessageRunnable(
                        31, null, null,
                        listener));
            }
            resetProgress();
            return;
        }
        // 仓库数据同步
        storeHouseSyncTool.uploadStoreOrders("");
        if (isStopRequested()) {
            return;
        }
        // 下载库存物品类别
        showProgress(AppUtils.getResString(mContext, R.string.update_data), 40);
        storeHouseSyncTool.downloadInventoryCategories();
        if (isStopRequested()) {
            return;
        }
        // 下载仓库
        showProgress(AppUtils.getResString(mContext, R.string.update_data), 50);
        storeHouseSyncTool.downloadStoreHouses();
        if (isStopRequested()) {
            return;
        }
        // 同步库存物品列表
        showProgress(AppUtils.getResString(mContext, R.string.update_data), 60);
        storeHouseSyncTool.downloadInventoryGoods();
        if (isStopRequested()) {
            return;
        }
        // 同步项目库存
        showProgress(AppUtils.getResString(mContext, R.string.update_data), 70);
        storeHouseSyncTool.downloadProjectGoods();
        if (isStopRequested()) {
            return;
        }
        // 同步单据详细信息
        showProgress(AppUtils.getResString(mContext, R.string.update_data), 80);
        // No stop check follows this last step, so reaching it always ends with message 111 and
        // progress 100.
        storeHouseSyncTool.syncGoodsOrderDetails();

        // 同步成功，并提示下载完成
        if (activity != null) {
            activity.runOnUiThread(new MessageRunnable(
                    111, null, null, listener));
        }
        showProgress(AppUtils.getResString(mContext, R.string.syc_successfully),
                100);
    }

    // 提示下载进度
    private void showProgress(String progressName, int precent) {
        // Every progress update of this task passes through here with the same fixed argument 4;
        // percent is 0 to 100, or -1 from resetProgress.
        AppUtils.sendSyncProgress(mContext, 4,
                progressName, precent);
    }

    /**
     * Has side effects on each true result, so it is called once per checkpoint and the caller
     * returns right after.
     */
    private boolean isStopRequested() {
        if (shouldStop) {
            if (activity != null) {
                activity.runOnUiThread(new MessageRunnable(
                        31, null, null,
                        listener));
            }
            resetProgress();
        }
        return shouldStop;
    }

    private void resetProgress() {
        if (mContext != null) {
            showProgress("", -1);
        }
    }
}
