/*
 * Syncs maintenance data for one category of followed orders, chosen by MaintainTaskType. run
 * follows the same pattern as the work-order sync: set flags, call performSync, post 31, 33 or 52
 * to the listener and then clean up or record success. performSync syncs base data and, on the
 * first sync only, reference data, building data and later storehouse data. It always downloads
 * the followed orders for the task type. Nothing is uploaded and no progress is reported.
 */
package com.talvifen.maintain.sync;

import android.app.Activity;
import android.content.Context;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.BaseSyncTask;
import com.talvifen.data.net.DataSyncTask;
import com.talvifen.equipment.sync.InspectSyncTool;
import com.talvifen.storehouse.sync.StoreHouseSyncTool;
import com.talvifen.sync.BasicDataSyncer;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;

public class MaintainTypeSyncTask extends BaseSyncTask {
	private Context mContext;
	private MaintainTaskType mTaskType;
	private DataSyncTask basicDataDownloadTool;// 基础数据同步工具
	private BasicDataSyncer mQPIBuildingTool;
	private StoreHouseSyncTool mStoreHouseSyncTool;
	private InspectSyncTool mInspectSyncTool;
	private MessageRunnable.MessageListener2 mListener;
	private MaintainSyncTool mOrderTool;
	private int syncFalseWhat;
	private Activity mActivity;
	private MaintainSyncTask mRelatedSyncTool;

	/**
	 * Passed only to downloadFollowedOrders to choose which orders are fetched.
	 */
	public enum MaintainTaskType {
		DONE_REPAIR_OTHER, DISPOSE_ORDER, SEND_OUT
	}

	/**
	 * mActivity is assigned twice with the same outcome. It stays null unless the context is an
	 * Activity, in which case UI messages are skipped.
	 */
	public MaintainTypeSyncTask(Context context, MaintainTaskType taskType,
								MessageRunnable.MessageListener2 listener) {
		this.mContext = context;
		if (mContext instanceof Activity) {
			mActivity = (Activity) mContext;
		} else {
			mActivity = null;
		}
		this.mTaskType = taskType;
		this.mListener = listener;
		mOrderTool = new MaintainSyncTool(context, listener);
		mRelatedSyncTool = new MaintainSyncTask(context, listener);
		basicDataDownloadTool = new DataSyncTask(context, listener);
		mQPIBuildingTool = new BasicDataSyncer(context, listener);
		mStoreHouseSyncTool = new StoreHouseSyncTool(context, listener);
		mInspectSyncTool = new InspectSyncTool(context, listener);
		if (mContext instanceof Activity) {
			mActivity = (Activity) context;
		} else {
			mActivity = null;
		}

		addSyncInterface(mOrderTool);
		addSyncInterface(mRelatedSyncTool);
		addSyncInterface(basicDataDownloadTool);
		addSyncInterface(mQPIBuildingTool);
		addSyncInterface(mStoreHouseSyncTool);
		addSyncInterface(mInspectSyncTool);
		registerInterruptReceiver(mContext);
	}

	@Override
	public void run() {

		// The existing flags are overwritten without being checked first.
		QPIApplication.saveBoolean("IS_SYNC_IN_PROGRESS", true);
		QPIApplication.saveBoolean(
				"IS_SYNC_MAINTAIN_IN_PROGRESS", true);

		// On failure the posted code is syncFalseWhat if positive, otherwise 31; only a missing
		// network sets it, to 33.
		boolean success = performSync();
		if (!success) {
			if (mActivity != null) {
				mActivity.runOnUiThread(new MessageRunnable(
						syncFalseWhat > 0 ? syncFalseWhat : 31, null,
						null, mListener));
			}
			cleanUp();
		} else {
			if (mActivity != null) {
				mActivity.runOnUiThread(new MessageRunnable(52, null,
						null, mListener));
			}
			try {
				mContext.unregisterReceiver(syncInterruptReceiver);
			} catch (IllegalArgumentException e) {
			}
			com.talvifen.useraction.UserActionLog.log("WXGL", "Sync", "同步成功 网络模式:" + AppUtils.getNetworkType(mContext));
			com.talvifen.useraction.UserActionLog.flushPending();

            QPIApplication.saveBoolean("IS_SYNC_IN_PROGRESS", false);
            QPIApplication
                    .saveBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false);
			// Set last, so the next run skips the reference, building and storehouse steps.
			QPIApplication.saveBoolean(
					AppConstants.ALREADY_SYN_MAINTAIN_TASK, true);
		}
	}

	private boolean performSync() {
		boolean result = false;

		if (!AppUtils.isNetworkConnected(mContext)) {
			com.talvifen.useraction.UserActionLog.log("XMHC", "Sync", "同步时检测到未连接网络,同步结束");
			syncFalseWhat = 33;
		} else {
			// Read once, so both first-sync blocks below follow the same value.
			boolean isAlreadySyn = QPIApplication
					.getBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, false);

			if (mActivity != null) {
				mActivity.runOnUiThread(new MessageRunnable(54,
						null, null, mListener));
				mActivity.runOnUiThread(new MessageRunnable(32, null, null, mListener));
			}
			if(isStopped()){
				return result;
			}
			// No stop check follows syncAll; a failure here posts 31.
			if(!basicDataDownloadTool.syncAll(false)){
				return result;
			}
			// Unlike the work-order sync, repair users, conditions and category data belong to
			// this first-sync block.
			if (!isAlreadySyn) {
				if (isStopped()
						|| !mRelatedSyncTool.downloadFlowDefinitions()) {
					return result;
				}
				if (isStopped()
						|| !mRelatedSyncTool.downloadActions()) {
					return result;
				}
				if (isStopped()
						|| !mRelatedSyncTool.downloadServiceCategories()) {
					return result;
				}
				if (isStopped() || !mRelatedSyncTool
						.downloadSatisfactionLevels()) {
					return result;
				}
				if (isStopped()
						|| !mRelatedSyncTool.downloadRepairUsers()) {
					return result;
				}
				if (isStopped()
						|| !mRelatedSyncTool.downloadUserConditions()) {
					return result;
				}
				if (isStopped()
						|| !mRelatedSyncTool.downloadCategoryData()) {
					return result;
				}
				if (isStopped()) {
					return result;
				}
				// Exceptions from the building sync end the sync with false.
				try {
					mQPIBuildingTool.syncAll();
				} catch (Exception e) {
					e.printStackTrace();
					return result;
				}
			}
			
			// Runs on every sync, first or not.
			if (isStopped()
					|| !mOrderTool.downloadFollowedOrders(mTaskType)) {
				return result;
			}

			if (mActivity != null) {
				mActivity.runOnUiThread(new MessageRunnable(30,
						null, null, mListener));
			}

			// Storehouse data is fetched only on the first sync, and nothing from these calls
			// affects result.
			if (!isAlreadySyn) {

				if (isStopped()) {
					return result;
				}

				mStoreHouseSyncTool.downloadInventoryCategories();
				mStoreHouseSyncTool.downloadInventoryGoods();
				mStoreHouseSyncTool.downloadProjectGoods();
				mStoreHouseSyncTool.syncGoodsOrderDetails();
			}
			result = true;
		}

		return result;
	}

	/**
	 * Reads the shouldStop flag inherited from BaseSyncTask.
	 */
	private boolean isStopped() {
		return shouldStop;
	}

	/**
	 * Clears the sync flags and unregisters the receiver. The IllegalArgumentException thrown
	 * when the receiver is not registered is ignored.
	 */
	private void cleanUp() {
		QPIApplication.saveBoolean("IS_SYNC_IN_PROGRESS", false);
		QPIApplication
				.saveBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false);
		if (mContext != null) {
			try {
				mContext.unregisterReceiver(syncInterruptReceiver);
			} catch (IllegalArgumentException e) {
			}
		}
	}
}
