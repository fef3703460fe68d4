/*
 * Runs one leave-data sync pass on a background thread: it checks the network, then asks
 * LeaveSyncTool to upload pending leave records, download server records and refresh leave types,
 * in that order. Progress is broadcast through AppUtils.sendSyncProgress at 0, 30, 60, 80 and 100
 * percent. Status messages are posted to the UI thread only when the context is an Activity. The
 * inherited stop flag is checked between phases, and every early exit goes through onSyncStopped.
 */
package com.talvifen.leave.ui.sync;

import android.app.Activity;
import android.content.Context;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.BaseSyncTask;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.MessageRunnable.MessageListener2;
import com.talvifen.pn.R;

public class LeaveSyncTask extends BaseSyncTask {

	private Context mContext = null;
	private Activity activity = null;
	private LeaveSyncTool qpiLeaveTool = null;
	private MessageListener2 listener = null;
	
	/**
	 * Registers the tool and the interrupt receiver here, so the receiver is live before run
	 * starts; run and onSyncStopped are the places that unregister it.
	 */
	public LeaveSyncTask(Context context, MessageListener2 listener) {
		this.mContext = context;
		this.listener = listener;
		qpiLeaveTool = new LeaveSyncTool(mContext, listener);
		if (mContext instanceof Activity) {
			activity = (Activity) mContext;
		}
		addSyncInterface(qpiLeaveTool);
		registerInterruptReceiver(mContext);
	}

	@Override
	public void run() {

		// Without a network the pass ends at once, and onSyncStopped clears the in-progress
		// preference.
		if(!AppUtils.isNetworkConnected(mContext)){
			UserActionLog.log("XMHC", "Sync", "同步时检测到未连接网络,同步结束");
			if(activity != null){
				activity.runOnUiThread(new MessageRunnable(
						33, null, null,
						listener));
			}
			onSyncStopped();
			return;
		}
		
		showProgress(
				AppUtils.getResString(mContext, R.string.update_data), 0);

		if(activity != null){
			activity.runOnUiThread(new MessageRunnable(
					54, null, null,
					listener));	
			activity.runOnUiThread(new MessageRunnable(
					32, null, null, listener));
		}
		showProgress(
				AppUtils.getResString(mContext, R.string.update_data), 30);
		

		
		// A stop request is only seen between phases, so a phase already running finishes unless
		// the tool's own stop flag ends it.
		if(handleStop()){
			return;
		}
		qpiLeaveTool.syncLeaveRecords();
		showProgress(
				AppUtils.getResString(mContext, R.string.update_data), 60);
		
		if(handleStop()){
			return;
		}
		qpiLeaveTool.downloadLeaveRecords();
		showProgress(
				AppUtils.getResString(mContext, R.string.update_data), 80);
		
		if(handleStop()){
			return;
		}
		qpiLeaveTool.uploadLeaveTypes();

		if(activity != null){
			activity.runOnUiThread(new MessageRunnable(
					52, null, null,
					listener));
		}

		
		showProgress(
				AppUtils.getResString(mContext, R.string.syc_successfully), 100);
		
		// Android throws IllegalArgumentException when the receiver is not registered, for example
		// when onSyncStopped already removed it.
		try{
			mContext.unregisterReceiver(syncInterruptReceiver);
		}
		catch(IllegalArgumentException e){
			
		}
		
	}

	private void showProgress(String description, int percentage){
		AppUtils.sendSyncProgress(mContext, 5, description, percentage);
	}
	
	/**
	 * Returns the inherited flag so the caller can return; when it is set, it also posts the stop
	 * message and runs the shared cleanup.
	 */
	private boolean handleStop() {
		if (shouldStop) {
			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(
						31, null, null, listener));
			}
			onSyncStopped();
		}
		return shouldStop;
	}
	
	/**
	 * Unregisters the receiver, clears IS_SYNC_IN_PROGRESS, and sends progress -1 with an empty
	 * description to end the progress display.
	 */
	private void onSyncStopped(){
		if(mContext != null){
			try{
				mContext.unregisterReceiver(syncInterruptReceiver);
			}
			catch(IllegalArgumentException e){
				
			}
			
			QPIApplication.saveBoolean("IS_SYNC_IN_PROGRESS", false);
			showProgress("", -1);
		}
	}
	
}
