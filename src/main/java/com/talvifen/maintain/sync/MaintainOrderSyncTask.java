/*
 * Runs the maintenance work-order sync on a worker thread. run marks the sync flags, calls
 * performSync and then posts a result code to the listener on the UI thread. On failure it clears
 * state through cleanUp; on success it records that a sync has completed. performSync checks the
 * network, syncs base data and locations, uploads orders, order users, records and attachments for
 * mRepairOrderId, then downloads reference data, orders and storehouse data. Checking isStopped
 * before each step lets an interrupt end the sequence with false.
 */
package com.talvifen.maintain.sync;

import android.app.Activity;
import android.content.Context;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.BaseSyncTask;
import com.talvifen.data.net.DataSyncManager;
import com.talvifen.data.net.DataSyncTask;
import com.talvifen.equipment.sync.InspectSyncTool;
import com.talvifen.pn.R;
import com.talvifen.storehouse.sync.StoreHouseSyncTool;
import com.talvifen.sync.BasicDataSyncer;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.client.ClientProtocolException;

/**
 * 维修工单同步
 */
public class MaintainOrderSyncTask extends BaseSyncTask {
	private Context mContext;
	private DataSyncTask basicDataDownloadTool;// 基础数据同步工具
	private BasicDataSyncer mQPIBuildingTool;
	private StoreHouseSyncTool mStoreHouseSyncTool;
	private InspectSyncTool mInspectSyncTool;
	private String mRepairOrderId;
	private MessageRunnable.MessageListener2 listener;
	private MaintainSyncTool mOrderTool;
	private int syncFalseWhat;
	private Activity activity;
	private MaintainSyncTask mRelatedSyncTool;

	/**
	 * All helper tools share this context and listener. UI messages are only posted when the
	 * context is an Activity. The receiver registered here must be unregistered by run or cleanUp.
	 */
	public MaintainOrderSyncTask(Context context, MessageRunnable.MessageListener2 listener) {
		this.mContext = context;
		this.listener = listener;
		mOrderTool = new MaintainSyncTool(context, listener);
		mRelatedSyncTool = new MaintainSyncTask(context, listener);
		basicDataDownloadTool = new DataSyncTask(context, listener);
		mQPIBuildingTool = new BasicDataSyncer(context, listener);
		mStoreHouseSyncTool = new StoreHouseSyncTool(context, listener);
		mInspectSyncTool = new InspectSyncTool(context, listener);

		if (mContext instanceof Activity) {
			activity = (Activity) mContext;
		} else {
			activity = null;
		}
		addSyncInterface(mOrderTool);
		addSyncInterface(mRelatedSyncTool);
		addSyncInterface(basicDataDownloadTool);
		addSyncInterface(mQPIBuildingTool);
		addSyncInterface(mStoreHouseSyncTool);
		addSyncInterface(mInspectSyncTool);
		registerInterruptReceiver(mContext);
	}

	/**
	 * A null or empty repairOrderId means a full sync. An id limits uploads and downloads to that
	 * order and keeps the task counters.
	 */
	public MaintainOrderSyncTask(Context context, String repairOrderId, MessageRunnable.MessageListener2 listener) {
		this(context, listener);
		this.mRepairOrderId = repairOrderId;
	}

	@Override
	public void run() {
		// An existing flag is only logged. The sync still proceeds and overwrites it.
		if (QPIApplication.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS",
				false)) {
			NoticeLogger.info("maintain is sync in background");
		}
		QPIApplication
				.saveBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", true);
		QPIApplication.saveBoolean("IS_SYNC_IN_PROGRESS", true);

		// On failure the posted code is syncFalseWhat when positive, else 31. For example, no
		// network sets 33 and 33 is posted, while a failed location upload posts 101.
		boolean success = performSync();
		if (!success) {
			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(
						syncFalseWhat > 0 ? syncFalseWhat : 31, null,
						null, listener));
			}
			cleanUp();
		} else {
			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(52, null,
						null, listener));
			}
			try {
				// The IllegalArgumentException thrown when the receiver is not registered is
				// ignored, so the success path still finishes.
				mContext.unregisterReceiver(syncInterruptReceiver);
			} catch (IllegalArgumentException e) {
			}
			showProgress(AppUtils.getResString(mContext, R.string.syc_successfully), 100);
			com.talvifen.useraction.UserActionLog.log("WXGL", "Sync", "同步成功 网络模式:" + AppUtils.getNetworkType(mContext));
			com.talvifen.useraction.UserActionLog.flushPending();
			QPIApplication.saveBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, true);
			// Counters are reset only after a full sync, not a single-order sync.
			if (AppUtils.isEmpty(mRepairOrderId)) {
				QPIApplication.saveInt(AppConstants.MAINTAIN_TASK_NUM, 0);
				QPIApplication.saveBoolean(AppConstants.NEW_MAINTAN_TASK, false);
			}
            QPIApplication.saveBoolean("IS_SYNC_IN_PROGRESS", false);
			QPIApplication.saveBoolean(
					"IS_SYNC_MAINTAIN_IN_PROGRESS", false);
		}
	}

	/**
	 * Returns false on a stop, a failed step or a caught exception. result becomes true only after
	 * every step has run.
	 */
	private boolean performSync() {
		boolean result = false;

		// Without a network no progress is shown and 33 is left for run to post.
		if (!AppUtils.isNetworkConnected(mContext)) {
			com.talvifen.useraction.UserActionLog.log("XMHC", "Sync", "同步时检测到未连接网络,同步结束");
			syncFalseWhat = 33;
		} else {
			showProgress(AppUtils.getResString(mContext, R.string.upload_repaird_order_in_progress), 0);
			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(54,
						null, null, listener));
				activity.runOnUiThread(new MessageRunnable(32, null, null, listener));
			}
			com.talvifen.useraction.UserActionLog.log("WXGL", "Sync", "同步开始 网络模式:" + AppUtils.getNetworkType(mContext));
			// Read before any step, so the choice of downloads depends on the state left by
			// earlier runs.
			boolean isAlreadySyn = QPIApplication.getBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, false);
			boolean isSyncAllData = QPIApplication.getBoolean("isSyncAllData", false);
			ArrayList<Integer> moduleList = new ArrayList<>();
			// Filled by collectModules and checked later for module 4 to decide whether storehouse
			// data is skipped.
			DataSyncManager.collectModules(mContext, null, moduleList);
			try {
				try {
					// A failure here leaves syncFalseWhat at 0, so run posts 31.
					if (isStopped()
							|| !basicDataDownloadTool.syncAll(false)) {
						return result;
					}
					if (isStopped()) {
						return result;
					}
					if (!mQPIBuildingTool.uploadUnsyncedLocations()) {
						syncFalseWhat = 101;
						return result;
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					return result;
				} catch (Exception e) {
					e.printStackTrace();
					return result;
				}
				showProgress(AppUtils.getResString(mContext,R.string.upload_repaird_order_in_progress),5);
				// The upload methods report success as 1. Any other value ends the sync with
				// false.
				if (isStopped() || mOrderTool
						.uploadRepairOrders(mRepairOrderId) != 1) {
					return result;
				}
				
				showProgress(AppUtils.getResString(mContext,R.string.upload_repaird_record_in_progress),15);
				if (isStopped() || mOrderTool
						.uploadOrderUsers(mRepairOrderId) != 1) {
					return result;
				}

				if (isStopped()
						|| mOrderTool.uploadRepairRecords(mRepairOrderId) != 1) {
					return result;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return result;
			} catch (IOException e) {
				e.printStackTrace();
				return result;
			}
			showProgress(AppUtils.getResString(mContext, R.string.upload_attachment), 20);
			if (isStopped()) {
				return result;
			}
			// Nothing from the attachment upload is checked, so the downloads follow regardless.
			mOrderTool.uploadAttachments(mRepairOrderId);
			QPIApplication.saveInt("sortNum", -1);
			// Flow, action, category and satisfaction data are fetched only while
			// ALREADY_SYN_MAINTAIN_TASK is false. run sets it after a success.
			if (!isAlreadySyn) {
				showProgress("下载维修流程", 25);
				if (isStopped()
						|| !mRelatedSyncTool.downloadFlowDefinitions()) {
					return result;
				}
				showProgress("下载维修操作", 30);
				if (isStopped()
						|| !mRelatedSyncTool.downloadActions()) {
					return result;
				}
				showProgress("下载维修类别", 35);
				if (isStopped()
						|| !mRelatedSyncTool.downloadServiceCategories()) {
					return result;
				}
				showProgress("下载维修类别", 40);
				if (isStopped() || !mRelatedSyncTool
						.downloadSatisfactionLevels()) {
					return result;
				}
			}
			// Repair users, user conditions and category data are fetched only on a full sync.
			if (AppUtils.isEmpty(mRepairOrderId)) {
				showProgress("下载维修接单人", 45);
				if (isStopped()
						|| !mRelatedSyncTool.downloadRepairUsers()) {
					return result;
				}
				showProgress("下载遗留问题选项", 50);
				if (isStopped()
						|| !mRelatedSyncTool.downloadUserConditions()) {
					return result;
				}
				showProgress("下载维修种类", 55);
				if (isStopped()
						|| !mRelatedSyncTool.downloadCategoryData()) {
					return result;
				}
			}
			
			showProgress("下载维修单", 70);
			if (isStopped()
					|| !mOrderTool.downloadRepairOrders(mRepairOrderId)) {
				return result;
			}
			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(30, null, null, listener));
			}

			// Skipped only when isSyncAllData is true and moduleList contains 4. If isSyncAllData
			// is false, storehouse data is always fetched.
			boolean skipSyncStoreHouse = isSyncAllData && moduleList.contains(4);
			if (!skipSyncStoreHouse) {
				showProgress("下载仓库信息", 80);
				if (isStopped()) {
					return result;
				}

				// A full sync fetches all storehouse data. A single-order sync fetches only that
				// order's goods details.
				if (AppUtils.isEmpty(mRepairOrderId)) {

					mStoreHouseSyncTool.downloadInventoryCategories();
					mStoreHouseSyncTool.downloadInventoryGoods();
					mStoreHouseSyncTool.downloadProjectGoods();
					mStoreHouseSyncTool.syncGoodsOrderDetails();
				}else{
					mStoreHouseSyncTool.downloadGoodsOrderDetails(Arrays.asList(mRepairOrderId));
				}

				showProgress(AppUtils.getResString(mContext, R.string.download_repaird_record_in_progress), 80);
			}

			result = true;
		}

		return result;
	}

	/**
	 * Progress is sent with type 1. cleanUp sends an empty message with -1 after a failure.
	 */
	private void showProgress(String process, int percent) {
		AppUtils.sendSyncProgress(mContext, 1, process, percent);
	}

	/**
	 * Reads the shouldStop flag inherited from BaseSyncTask.
	 */
	private boolean isStopped() {
		return shouldStop;
	}

	/**
	 * The failure path clears both flags so a later sync is not blocked. ALREADY_SYN_MAINTAIN_TASK
	 * is left unchanged.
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
			showProgress("", -1);
		}
	}
}
