/*
 * Runs a device data sync on an AsyncTask worker thread, in much the same stage order as
 * DeviceSyncTask but without progress updates or receiver handling. doInBackground first syncs the
 * user login through DataSync and applies the collected provider operations in one batch. It then
 * uploads unsynced locations, checks device records, downloads devices and details, uploads
 * attachments, downloads and uploads records, and uploads states. Last, it syncs projects, areas
 * and basic data, then calls prepareDeviceStates and finishDeviceUpload. A run that reaches the
 * end reports 30 on success or 31 on failure, while early exits report only their own stage code.
 */
package com.talvifen.equipment.record.sync;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.talvifen.application.QPIApplication;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.FileUploader;
import com.talvifen.util.MessageRunnable;
import com.talvifen.attachment.AttachmentUploader;
import com.talvifen.sync.BasicDataSyncer;
import com.talvifen.sync2.DataSync;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class DeviceSyncTask2 extends AsyncTask<Void, Void, Integer> {

	private Context context = null;
	private Activity activity = null;
	/**
	 * Messages are posted only when the context is an Activity; with any other context the steps
	 * still run silently.
	 */
	private MessageRunnable.MessageListener2 listener = null;
	private DeviceLoader equipmentTool = null;
	private DataSync sundryTool = null;
	private FileUploader uploadFileByUUID = null;
	/**
	 * Binds to the Looper of the constructing thread; message 39 resets stopAttach on the
	 * FileUploader that is shared with attachmentSyncTool.
	 */
	public Handler mChildHandler = null;
    private AttachmentUploader attachmentSyncTool = null;
	private ContentResolver contentResolver = null;
	private BasicDataSyncer buildingTool = null;
	
	private boolean isToSubmitAsserts = false;
	
	/**
	 * Passes false, so instances built through this constructor run the non-submit path.
	 */
	public DeviceSyncTask2(Context context, MessageRunnable.MessageListener2 listener) {
		init(context, listener, false);
	}
	
	private void init(Context context, MessageRunnable.MessageListener2 listener, boolean isToSubmitAsserts){
		this.isToSubmitAsserts = isToSubmitAsserts;
		this.context = context;
		this.listener = listener;
		if(this.context instanceof Activity){
			activity = (Activity) this.context;
		}
		equipmentTool = new DeviceLoader(this.context, listener);
		buildingTool = new BasicDataSyncer(context, listener);
		sundryTool = new DataSync(context, listener);
    	uploadFileByUUID = new FileUploader(context, listener);
    	attachmentSyncTool = new AttachmentUploader(context, listener, uploadFileByUUID);
		contentResolver = this.context.getContentResolver();
		mChildHandler = new Handler() { // 这里定义的是一个Handler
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
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected Integer doInBackground(Void... arg0) {
		// Starts false and turns true only when syncUserLogin succeeds and the device-detail
		// download then succeeds; any exception sets it back to false.
		boolean updateResult = false;
		try {

			if(!AppUtils.isNetworkConnected(context)){
				if(activity!=null){
					activity.runOnUiThread(new MessageRunnable(33, null, null, listener));
				}
				// Every return in this method yields null, so callers cannot read the outcome from
				// the result.
				return null;
			}
			if(activity!=null){
				activity.runOnUiThread(new MessageRunnable(54, null, null, listener));
			}
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			//获取登录人员信息
			updateResult = sundryTool.syncUserLogin(operations);
			// The batch is applied before updateResult is checked, so operations collected by
			// syncUserLogin are written even when it returned false.
			contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
			// A failed login sync ends the task with no message after 54.
			if(!updateResult){
				return null;
			}
			if(!isToSubmitAsserts){
				if(activity!=null){
					activity.runOnUiThread(new MessageRunnable(86, null, null, listener));
				}
				// 更新坐标
				if (!buildingTool.uploadUnsyncedLocations()) {
					if (activity != null) {
						activity.runOnUiThread(new MessageRunnable(
								101, null,
								null, listener));
					}
					return null;
				}
				// A false check stops the sync with message 131 before any device is downloaded.
				if (!equipmentTool.checkDeviceRecords(null)) {
					if (activity != null) {
						activity.runOnUiThread(new MessageRunnable(
								131, null, null,
								listener));
					}
					return null;
				}
				// 下载设备
				if (!equipmentTool.downloadDevices()) {
					if (activity != null) {
						activity.runOnUiThread(new MessageRunnable(
								88, null, null,
								listener));
					}
					return null;
				}else{
					if(activity!=null){
						activity.runOnUiThread(new MessageRunnable(87, null, null, listener));
					}
				}
				// 下载设备详情
				updateResult = equipmentTool.downloadDeviceDetails();
			}else{
				if(activity!=null){
					activity.runOnUiThread(new MessageRunnable(86, null, null, listener));
				}
				updateResult = equipmentTool.downloadDeviceDetailsForSubmit();
				if (!updateResult) {
					if (activity != null) {
						activity.runOnUiThread(new MessageRunnable(
								88, null, null,
								listener));
					}
					return null;
				}
			}
			// In the non-submit path a failed detail download reports 89 and returns.
			if (!updateResult) {
				if(activity!=null){
					activity.runOnUiThread(new MessageRunnable(89, null, null, listener));
				}
				return null;
			}
			
			// 更新设备属性附件
			attachmentSyncTool.uploadAttachments((String[])null, "DEVICE_RECORDING");
			// Nothing reads a result from the attachment upload above, so a failed upload does not
			// stop the sync.
			if(activity!=null){
				activity.runOnUiThread(new MessageRunnable(56, null, null, listener));
			}
			if (!updateResult) {
				return null;
			}
			
			if(!isToSubmitAsserts){
				if(activity!=null){
					activity.runOnUiThread(new MessageRunnable(90, null, null, listener));
				}
				// 获取设备记录
				equipmentTool.prepareDeviceRecords();
			}
			// 下载设备记录
			if(activity!=null){
				activity.runOnUiThread(new MessageRunnable(92, null, null, listener));
			}
			// From here on, no results of the record or state calls are read; only an exception
			// can turn the run into a failure.
			equipmentTool.downloadDeviceRecords();
			// 上传设备记录
			if(activity!=null){
				activity.runOnUiThread(new MessageRunnable(91, null, null, listener));
			}
			equipmentTool.uploadDeviceRecords();
			// 更新设备状态
			if(activity!=null){
				activity.runOnUiThread(new MessageRunnable(93, null, null, listener));
			}
			equipmentTool.uploadDeviceStates();
			
			if(!isToSubmitAsserts){
				// These steps are absent from DeviceSyncTask. Projects and areas are synced
				// through DataSync, then basic data, then the device-state steps reported as 133
				// and 132.
				sundryTool.syncProjects();
				equipmentTool.cleanDeviceRecords();
				if(activity!=null){
					activity.runOnUiThread(new MessageRunnable(94, null, null, listener));
				}
				sundryTool.syncAreas();
				buildingTool.syncAll();
				//下载设备状态
				if(activity!=null){
					activity.runOnUiThread(new MessageRunnable(133, null, null, listener));
				}
				equipmentTool.prepareDeviceStates();
				// 更新状态巡检项数
				if(activity!=null){
					activity.runOnUiThread(new MessageRunnable(132, null, null, listener));
				}
				equipmentTool.finishDeviceUpload();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			updateResult = false;
		} catch (RemoteException e) {
			e.printStackTrace();
			updateResult = false;
		} catch (IOException e) {
			e.printStackTrace();
			updateResult = false;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			updateResult = false;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			updateResult = false;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			updateResult = false;
		} catch (Exception e) {
			e.printStackTrace();
			updateResult = false;
		}
		// On success it deletes the stored account's DEVICE_RECORDING attachments with status "5";
		// unlike DeviceSyncTask, it deletes nothing from DEVICE_URI.
		if (updateResult) {
			String userId = QPIApplication.getPreference("userId", "");
			String userAccount = QPIApplication.getPreference("userAccount", "");
			if (isToSubmitAsserts) {
				contentResolver.delete(QPIPhoneProvider.ASSERT_TABLE_URI,
						"userId=? AND sync=?",
						new String[] { userId,
								"1" });
			}
			//删除之前的设备属性附件
			contentResolver.delete(
					QPIPhoneProvider.TASK_ATTACHMENTS_URI,
					"userAccount=? AND attachmentType=? AND status=?",
					new String[] { userAccount,
							"DEVICE_RECORDING",
							"5" });
			if(activity!=null){
				activity.runOnUiThread(new MessageRunnable(30, null, null, listener));
			}
		} else {
			if(activity!=null){
				activity.runOnUiThread(new MessageRunnable(31, null, null, listener));
			}
		}
		// Reached after every run that gets past the stage checks, whether it succeeded or failed;
		// the outcome is carried only by message 30 or 31.
		return null;
	}

	/**
	 * Adds nothing to the superclass, and the result it receives is always null.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
	}
}
