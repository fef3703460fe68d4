/*
 * Runs an equipment download sync in a fixed order: basic data through a DataSyncTask, then
 * prepare, details, equipments and finish on an InspectSyncTool. The stop flag inherited from
 * BaseSyncTask is checked between steps. When the context is an Activity, stage codes go to the
 * listener on the UI thread. The interrupt receiver is unregistered on each return path.
 */
package com.talvifen.equipment.sync;

import android.app.Activity;
import android.content.Context;

import com.talvifen.data.net.BaseSyncTask;
import com.talvifen.data.net.DataSyncTask;
import com.talvifen.util.MessageRunnable;

public class EquipmentSyncTask extends BaseSyncTask {
	
	private Context mContext = null;
	
	private InspectSyncTool equipmentSyncDownloadTool = null;
	private DataSyncTask basicDataDownloadTool = null;
	
	private MessageRunnable.MessageListener2 listener = null;
	
	private Activity activity = null;

	public EquipmentSyncTask(Context context, MessageRunnable.MessageListener2 listener) {
		mContext = context;
		this.listener = listener;
		if (mContext instanceof Activity) {
			activity = (Activity)context;
		} else {
			activity = null;
		}
		equipmentSyncDownloadTool = new InspectSyncTool(context, this.listener);
		basicDataDownloadTool = new DataSyncTask(context, this.listener);
		addSyncInterface(equipmentSyncDownloadTool);
		addSyncInterface(basicDataDownloadTool);
		// The receiver is registered once, here; nothing in this class registers it again after
		// startSync unregisters it.
		registerInterruptReceiver(mContext);
	}

	public void startSync(int type) {
		// If the basic data download fails, no equipment step runs: code 31 is posted and the
		// receiver is released.
		if (!basicDataDownloadTool.syncAll(false)) {
			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(31, null, null, listener));
			}
			unregisterInterruptReceiver();
			return;
		}
		runSyncSteps(type);
		try {
			// After a stop, runSyncSteps has already unregistered the receiver, so this second
			// attempt may throw IllegalArgumentException, which is ignored.
			mContext.unregisterReceiver(syncInterruptReceiver);
		} catch (IllegalArgumentException e) {
			// 接收器可能已注销
		}
	}
	
	/**
	 * 执行同步步骤
	 */
	private void runSyncSteps(int type) {
		// A stop check follows each step, so an interrupt skips the remaining steps; code 52 is
		// posted only after all four steps ran.
		equipmentSyncDownloadTool.prepare(0);
		if (isStopRequested())return;
		
		equipmentSyncDownloadTool.downloadDetails();
		if (isStopRequested())return;
		equipmentSyncDownloadTool.downloadEquipments(type);

		if (isStopRequested())return;
		equipmentSyncDownloadTool.finishSync();
		if (activity != null) {
			activity.runOnUiThread(new MessageRunnable(52, null, null, listener));
		}
	}
	
	/**
	 * 同步中断请求检查及处理
	 * 
	 * @return true-请求中断；false-无中断请求
	 */
	private boolean isStopRequested() {
		// On a stop this also posts code 31 and unregisters the receiver, so callers only need to
		// return on true.
		if (shouldStop) {
			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(31, null, null, listener));
			}
			unregisterInterruptReceiver();    // 下载中断时手动注销接收器
		}
		return shouldStop;
	}
	
	/**
	 * 注销同步中断广播接收器
	 */
	private void unregisterInterruptReceiver() {
		if (null != mContext) {
			try {
				mContext.unregisterReceiver(syncInterruptReceiver);
			} catch (IllegalArgumentException e) {
				// 接收器可能已注销
			}
		}
	}

}
