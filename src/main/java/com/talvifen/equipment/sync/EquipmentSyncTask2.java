/*
 * Runs the equipment inspection sync as a BaseSyncTask. After a network check and a basic-data
 * refresh, it uploads task relay, equipment and road records, attachments and task states through
 * InspectionRecordUploader. It then downloads device info, standards, tasks, states and patrol
 * forwarders through InspectSyncTool. Each step sends a progress value of type 2 and is followed
 * by isStopped, which ends the sync once shouldStop is set. run brackets the sync with the
 * IS_SYNC_EQUIPMENT_IN_PROGRESS flag, calls UserActionLog.flushPending, and unregisters the
 * receiver the constructor registered.
 */
package com.talvifen.equipment.sync;

import android.app.Activity;
import android.content.Context;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.BaseSyncTask;
import com.talvifen.data.net.DataSyncTask;
import com.talvifen.pn.R;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;

public class EquipmentSyncTask2 extends BaseSyncTask {

	private Context mContext = null;
	private InspectionRecordUploader equipmentSyncUploadTool = null;
	private InspectSyncTool equipmentSyncDownloadTool = null;
	private DataSyncTask basicDataDownloadTool;

	private MessageRunnable.MessageListener2 listener;

	private Activity activity = null;

	public EquipmentSyncTask2(Context context, MessageRunnable.MessageListener2 listener) {
		mContext = context;
		this.listener = listener;
		if(mContext instanceof Activity){
			activity = (Activity) mContext;
		}else{
			activity = null;
		}
		equipmentSyncUploadTool = new InspectionRecordUploader(mContext, listener);
		equipmentSyncDownloadTool = new InspectSyncTool(context, listener);
		basicDataDownloadTool = new DataSyncTask(context, listener);
		this.addSyncInterface(equipmentSyncUploadTool);
		this.addSyncInterface(equipmentSyncDownloadTool);
		this.addSyncInterface(basicDataDownloadTool);
		// The receiver registered here is unregistered at the end of run.
		registerInterruptReceiver(mContext);
	}

	@Override
	public void run() {
		// The flag is cleared after performSync on every path, including early returns and the
		// no-network case.
		QPIApplication.saveBoolean("IS_SYNC_EQUIPMENT_IN_PROGRESS", true);
		performSync();
		QPIApplication.saveBoolean("IS_SYNC_EQUIPMENT_IN_PROGRESS", false);
		UserActionLog.flushPending();
		try {
			// The IllegalArgumentException thrown for a receiver that is not registered is
			// ignored.
			mContext.unregisterReceiver(syncInterruptReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	private void performSync() {
		// Without a network, the sync logs the event, reports 33 and resets progress; none of the
		// steps run.
		if(!AppUtils.isNetworkConnected(mContext)){
			UserActionLog.log("XMHC", "Sync", "同步时检测到未连接网络,同步结束");
			if(activity!=null){
				activity.runOnUiThread(new MessageRunnable(33, null, null, listener));
			}
			resetProgress();
		}else{
			if(activity!=null){
				activity.runOnUiThread(new MessageRunnable(54, null, null, listener));
				activity.runOnUiThread(new MessageRunnable(32, null, null, listener));
			}
			
			// A failed basic-data refresh reports 31 and resets progress directly, without going
			// through shouldStop.
			if(!basicDataDownloadTool.syncAll(false)){
				if(activity!=null){
					activity.runOnUiThread(new MessageRunnable(31, null, null, listener));
				}
				resetProgress();
				return;
			}
			
			showProgress("上传任务记录", 0);
			if (isStopped()) {
				return;
			}
			// Each upload failure sets shouldStop, and the isStopped() check that follows
			// ends the sync on failure.
			shouldStop = !equipmentSyncUploadTool.uploadTaskRelayRecords() || shouldStop;
			if (isStopped()) {
				return;
			}
			showProgress("上传设备记录", 10);
			shouldStop = !equipmentSyncUploadTool.uploadEquipmentRecords() || shouldStop;
			if (isStopped()) {
				return;
			}
			showProgress("上传路线记录", 20);
			shouldStop = !equipmentSyncUploadTool.uploadRoadRecords() || shouldStop;
			if (isStopped()) {
				return;
			}
			showProgress("上传附件", 30);
			// Nothing reads a result from this call, so a failed attachment upload does not set
			// shouldStop; the same holds for each download below.
			equipmentSyncUploadTool.uploadAttachments();
			if (isStopped()) {
				return;
			}
			showProgress("上传任务状态", 35);
			shouldStop = !equipmentSyncUploadTool.uploadTaskStates() || shouldStop;
			if (isStopped()) {
				return;
			}
			showProgress("下载设备信息", 50);
			// Device info is downloaded twice, first with 0 at progress 50 and then with 1 at
			// progress 60.
			equipmentSyncDownloadTool.downloadDeviceInfo(0);
			if (isStopped()) {
				return;
			}
			showProgress("下载设备信息", 60);
			equipmentSyncDownloadTool.downloadDeviceInfo(1);
			if (isStopped()) {
				return;
			}
			showProgress("下载设备标准", 70);
			equipmentSyncDownloadTool.downloadDeviceStandards();
			if (isStopped()) {
				return;
			}
			showProgress("下载任务", 80);
			equipmentSyncDownloadTool.downloadTasks();
			if (isStopped()) {
				return;
			}
			showProgress("下载设备状态", 90);
			equipmentSyncDownloadTool.downloadDeviceStates();
			if (isStopped()) {
				return;
			}
			showProgress("下载巡逻转发人员", 95);
			// shouldStop is not checked after this last download; message 52 and progress 100
			// always follow it.
			equipmentSyncDownloadTool.downloadPatrolForwarders();
			if(activity!=null){
				activity.runOnUiThread(new MessageRunnable(52, null, null, listener));
			}
			showProgress(AppUtils.getResString(mContext,
					R.string.syc_successfully), 100);
		}
	}
	
	private void showProgress(String content, int progress){
		AppUtils.sendSyncProgress(mContext, 2, content, progress);
	}
	
	/**
	 * When shouldStop is set, it posts 31 and resets progress on each call; every caller returns
	 * on true, so this happens once per run.
	 */
	private boolean isStopped(){
		if(shouldStop){
			if(activity!=null){
				activity.runOnUiThread(new MessageRunnable(31, null, null, listener));
			}
			resetProgress();
		}
		return shouldStop;
	}
	
	/**
	 * Sends progress -1 with an empty message, and is skipped when mContext is null.
	 */
	private void resetProgress(){
		if(mContext!=null){
			showProgress("", -1);
		}
	}
}
