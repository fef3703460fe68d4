/*
 * Runs one device data sync as a BaseSyncTask. It checks the network and refreshes basic data
 * through DataSyncTask. In the default mode it then uploads unsynced locations and downloads
 * devices and their details; when isToSubmitAsserts is set, it downloads only the details for
 * submission. Both modes then upload DEVICE_RECORDING attachments, download and upload device
 * records, and upload device states; the default mode also calls prepareDeviceRecords,
 * cleanDeviceRecords and BasicDataSyncer.syncAll. Each stage posts a numbered MessageRunnable to
 * the listener on the UI thread, and early exits go through finishSync.
 */
package com.talvifen.equipment.record.sync;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.BaseSyncTask;
import com.talvifen.data.net.DataSyncTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.FileUploader;
import com.talvifen.util.MessageRunnable;
import com.talvifen.attachment.AttachmentUploader;
import com.talvifen.sync.BasicDataSyncer;

import java.io.IOException;
import java.net.URISyntaxException;

import org.xmlpull.v1.XmlPullParserException;

public class DeviceSyncTask extends BaseSyncTask {

	/**
	 * Messages are posted only when the context is an Activity; with any other context the steps
	 * still run, but the listener receives nothing.
	 */
	private Context context = null;
	private Activity activity = null;
	private MessageRunnable.MessageListener2 listener = null;
	private DeviceLoader equipmentTool = null;
	private FileUploader uploadFileByUUID = null;
	/**
	 * Created on the thread that runs the constructor, so it binds to that thread's Looper;
	 * message 39 sent to it sets stopAttach on uploadFileByUUID back to false.
	 */
	public Handler mChildHandler = null;
	private AttachmentUploader attachmentSyncTool = null;
	private ContentResolver contentResolver = null;
	private DataSyncTask basicDataDownloadTool;
	private BasicDataSyncer buildingTool = null;

	/**
	 * Selects the submit mode; only the three-argument constructor can set it, because the
	 * two-argument constructor passes false.
	 */
	private boolean isToSubmitAsserts = false;

	public DeviceSyncTask(Context context, MessageRunnable.MessageListener2 listener) {
		init(context, listener, false);
	}

	public DeviceSyncTask(Context context, MessageRunnable.MessageListener2 listener,
			boolean isToSubmitAsserts) {
		init(context, listener, isToSubmitAsserts);
	}

	private void init(Context context, MessageRunnable.MessageListener2 listener,
			boolean isToSubmitAsserts) {
		this.isToSubmitAsserts = isToSubmitAsserts;
		this.context = context;
		this.listener = listener;
		if (this.context instanceof Activity) {
			activity = (Activity) this.context;
		}
		equipmentTool = new DeviceLoader(this.context, listener);
		buildingTool = new BasicDataSyncer(context, listener);
		uploadFileByUUID = new FileUploader(context, listener);
		// Given the same FileUploader instance that mChildHandler updates.
		attachmentSyncTool = new AttachmentUploader(context, listener, uploadFileByUUID);
		basicDataDownloadTool = new DataSyncTask(this.context, listener);
		contentResolver = this.context.getContentResolver();
		mChildHandler = new Handler() {// 这里定义的是一个Handler
			@Override
			public void handleMessage(Message msg) { // handle message
				switch (msg.what) {
				case 39:
					uploadFileByUUID.stopAttach = false;
					break;
				default:
					break;
				}
			}
		};

	}

	@Override
	public void run() {
		// Starts true. It is replaced only by the result of a device-detail download, or set to
		// false by an exception; nothing reads the results of the record and state steps.
		boolean syncResult = true;
		try {

			// Without a network, the task reports 33 and ends through finishSync before any
			// request is made.
			if (!AppUtils.isNetworkConnected(context)) {
				if (activity != null) {
					activity.runOnUiThread(new MessageRunnable(
							33, null, null,
							listener));
				}
				finishSync();
				return;
			}
			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(
						54, null, null, listener));
			}
			
			showProgress(AppUtils.getResString(context, R.string.update_data), 0);
			// syncAll(false) must succeed before any device step runs; if it fails, the task
			// reports 31 and stops.
			if(!basicDataDownloadTool.syncAll(false)){
				if(activity!=null){
					activity.runOnUiThread(new MessageRunnable(31, null, null, listener));
				}
				finishSync();
				return;
			}
			if (!isToSubmitAsserts) {
				if (activity != null) {
					activity.runOnUiThread(new MessageRunnable(
							86, null, null,
							listener));
				}
				// 更新坐标
				if (!buildingTool.uploadUnsyncedLocations()) {
					if (activity != null) {
						activity.runOnUiThread(new MessageRunnable(
								101, null,
								null, listener));
					}
					finishSync();
					return;
				} else {
					showProgress(AppUtils.getResString(context, R.string.update_data), 20);
				}
				// 下载设备
				if (!equipmentTool.downloadDevices()) {
					if (activity != null) {
						activity.runOnUiThread(new MessageRunnable(
								88, null, null,
								listener));
					}
					finishSync();
					return;
				} else {
					if (activity != null) {
						activity.runOnUiThread(new MessageRunnable(
								87, null,
								null, listener));
					}
				}
				// 下载设备详情
				showProgress(AppUtils.getResString(context, R.string.update_data), 40);
				// In the default mode progress runs 0, 20, 40, 60, 70, 80; the submit branch skips
				// 20 and 40 and jumps from 0 to 60.
				syncResult = equipmentTool.downloadDeviceDetails();
			} else {
				if (activity != null) {
					activity.runOnUiThread(new MessageRunnable(
							86, null, null,
							listener));
				}
				syncResult = equipmentTool.downloadDeviceDetailsForSubmit();
				if (!syncResult) {
					if (activity != null) {
						activity.runOnUiThread(new MessageRunnable(
								88, null, null,
								listener));
					}
					finishSync();
					return;
				}
			}
			// In the default mode a failed detail download reports 89 here; in submit mode a
			// failure has already reported 88 and returned.
			if (!syncResult) {
				if (activity != null) {
					activity.runOnUiThread(new MessageRunnable(
							89, null, null,
							listener));
				}
				finishSync();
				return;
			}

			// 更新设备属性附件
			attachmentSyncTool.uploadAttachments((String[]) null, "DEVICE_RECORDING");
			// Nothing reads a result from the attachment upload above, so a failed upload does not
			// stop the sync.
			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(
						56, null, null,
						listener));
			}
			if (!syncResult) {
				if (activity != null) {
					activity.runOnUiThread(new MessageRunnable(
							31, null, null, listener));
				}
				finishSync();
				return;
			}

			if (!isToSubmitAsserts) {
				if (activity != null) {
					activity.runOnUiThread(new MessageRunnable(
							90, null, null,
							listener));
				}
				equipmentTool.prepareDeviceRecords();
			}
			// 下载设备记录
			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(
						92, null, null,
						listener));
			}
			showProgress(AppUtils.getResString(context, R.string.update_data), 60);
			equipmentTool.downloadDeviceRecords();
			// 上传设备记录
			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(
						91, null, null,
						listener));
			}
			equipmentTool.uploadDeviceRecords();
			// 更新设备状态
			showProgress(AppUtils.getResString(context, R.string.update_data), 70);
			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(
						93, null, null,
						listener));
			}
			equipmentTool.uploadDeviceStates();
			showProgress(AppUtils.getResString(context, R.string.update_data), 80);
			// 基础数据同步
			if (!isToSubmitAsserts) {
				// Runs only in the default mode, after records and states have been uploaded.
				equipmentTool.cleanDeviceRecords();
				buildingTool.syncAll();
			}
		} catch (IllegalStateException e) {
			// Every caught exception is handled the same way: the trace is printed and syncResult
			// becomes false, which leads to message 31 and finishSync below.
			e.printStackTrace();
			syncResult = false;
		} catch (RemoteException e) {
			e.printStackTrace();
			syncResult = false;
		} catch (IOException e) {
			e.printStackTrace();
			syncResult = false;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			syncResult = false;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			syncResult = false;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			syncResult = false;
		} catch (Exception e) {
			e.printStackTrace();
			syncResult = false;
		}
		// Cleanup uses the stored userId and userAccount. The default mode deletes device rows
		// with sync "1", such as those DeviceDetailTask inserts; submit mode deletes
		// ASSERT_TABLE_URI rows with sync "1". Both modes delete the account's DEVICE_RECORDING
		// attachments with status "5".
		if (syncResult) {
			String userId = QPIApplication.getPreference("userId", "");
			String userAccount = QPIApplication.getPreference("userAccount", "");
			if (!isToSubmitAsserts) {
				contentResolver.delete(
						QPIPhoneProvider.DEVICE_URI,
						"userId=? AND sync=?",
						new String[] { userId, "1" });
			} else {
				contentResolver.delete(QPIPhoneProvider.ASSERT_TABLE_URI,
						"userId=? AND sync=?",
						new String[] { userId,
								"1" });
			}
			// 删除之前的设备属性附件
			contentResolver.delete(
					QPIPhoneProvider.TASK_ATTACHMENTS_URI,
					"userAccount=? AND attachmentType=? AND status=?",
					new String[] { userAccount,
							"DEVICE_RECORDING",
							"5" });
			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(
						30, null, null, listener));
			}
			// Does the same work as finishSync, but ends with the success string at progress 100
			// instead of -1.
			QPIApplication.saveBoolean("IS_SYNC_IN_PROGRESS", false);
			showProgress(AppUtils.getResString(context, R.string.syc_successfully), 100);
			try {
				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered; ignoring it lets a repeated unregister pass without ending the
				// thread.
				context.unregisterReceiver(syncInterruptReceiver);
			} catch (IllegalArgumentException e) {
			}
		} else {
			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(
						31, null, null, listener));
			}
			finishSync();
		}
	}
	
	private void showProgress(String content, int progress){
		// Sends updates with type 3, whereas EquipmentSyncTask2 sends 2.
		AppUtils.sendSyncProgress(context, 3, content, progress);
	}
	
	/**
	 * Used on every failure and early exit: it unregisters the interrupt receiver, clears
	 * IS_SYNC_IN_PROGRESS and sends progress -1 with an empty message. It does nothing when
	 * context is null.
	 */
	private void finishSync(){
		if(context!=null){
			try {
				context.unregisterReceiver(syncInterruptReceiver);
			} catch (IllegalArgumentException e) {
			}
			QPIApplication.saveBoolean("IS_SYNC_IN_PROGRESS", false);
			showProgress("", -1);
		}
	}
}
