/*
 * Runs a full feedback sync on a background thread. It checks the network and syncs the user
 * login, then repeats upload passes until FeedbackSyncer reports that feedback orders and feedback
 * records are both submitted, and then uploads attachments. If none of the four upload retry
 * counters has gone past 5, it refreshes the reference data and downloads records and attachments
 * for the completed orders of the chosen TaskType. Each stage collects ContentProviderOperations
 * and applies them in one batch to the phone provider. When the context is an Activity, progress
 * is reported by posting MessageRunnable codes to the UI thread.
 */
package com.talvifen.feedback.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.talvifen.application.QPIApplication;
import com.talvifen.attachment.AttachmentUploader;
import com.talvifen.sync2.DataSync;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.FileUploader;
import com.talvifen.util.MessageRunnable;
import com.talvifen.verification.data.sync.DataSyncTask;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 贴条的同步
 *
 */
public class FeedbackSyncTask implements Runnable {
	private ContentResolver mContentResolver;
	private Context mContext;
	private DataSyncTask mQpiSyncTool;
	private FeedbackSyncTask2 mRelatedSyncTool;
	private DataSync mQpiSyncSundryTool;
	private FeedbackSyncer mOrderTool;
	private FileUploader mUploadFileByUUID;
	private AttachmentUploader mAttachmentSyncTool;
	private MessageRunnable.MessageListener2 mListener;
	/**
	 * The handler is bound to the Looper of the thread that builds this object. Message 39 clears
	 * stopAttach on the FileUploader that the attachment uploader shares.
	 */
	public Handler mChildHandler;
	private TaskType mTaskType;
	private Activity mActivity;
	/**
	 * Checked at the start of each upload pass; when it is true, run returns with no further UI
	 * message.
	 */
	private boolean mShouldStop = false;
	
	//enum的使用。和常量的区别:enum是编译时检查的类型安全,而常量则不行。所以如果常量没定义在需要的地方，程序在运行前是发现不了错误的。
	public enum TaskType {DONE_FEEDBACK, CLOSE_FEEDBACK};
	
	/**
	 * mActivity is non-null only for an Activity context, and every UI notification below is
	 * skipped without it. All helpers share the same listener.
	 */
	public FeedbackSyncTask(Context context, TaskType type, MessageRunnable.MessageListener2 listener) {
		mContext = context;
		if(mContext instanceof Activity) {
			mActivity = (Activity) mContext;
		} else {
			mActivity = null;
		}
		mTaskType = type;
		mListener = listener;
		mUploadFileByUUID = new FileUploader(mContext, listener);
		mOrderTool = new FeedbackSyncer(context, listener);
		mQpiSyncSundryTool = new DataSync(mContext, listener);
		mRelatedSyncTool = new FeedbackSyncTask2(context, listener);
		mQpiSyncTool = new DataSyncTask(context, listener);
		mChildHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 39:
					mUploadFileByUUID.stopAttach = false;
				}
			}
		};
	}

	@Override
	public void run() {	
		boolean isAsyncError = false;
		SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// When this flag is true, attachment uploads and attachment downloads are both skipped,
		// but order and record data still sync.
		boolean isUpdatedTask = sharedPreferences.getBoolean(AppConstants.IS_UPDATED_TASK, false);
		// Without a network, the task returns before getting the content resolver or touching the
		// provider.
		if (!AppUtils.isNetworkConnected(mContext)) {
			if(mActivity != null) {
				mActivity.runOnUiThread(new MessageRunnable(33, null,null, mListener));
			}		
			return;
		}
		
		if(mActivity != null){
			mActivity.runOnUiThread(new MessageRunnable(54, null, null, mListener));
		}
		
		
		mContentResolver = mContext.getContentResolver();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		try {
			// The login operations are applied even when the login fails. A failed login returns
			// before any upload and also skips the expired-data cleanup.
			boolean isUserLoginSuccess = mQpiSyncSundryTool.syncUserLogin(operations);
			mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone",
					operations);
			if (!isUserLoginSuccess) {
				return;
			}
			
			if(mActivity != null){
				mActivity.runOnUiThread(new MessageRunnable(32, null, null, mListener));
			}

			Set<String> fixRecordIdSet = null;
			// Only the feedback order and feedback record flags end the loop. Repair orders and
			// repair records are retried within the same passes, but they do not keep it running.
			while (!mOrderTool.getBoolSubOrder() || !mOrderTool.getBoolSubRecord()) {
				if (mShouldStop) {
					return;
				}
				if (!mOrderTool.getBoolSubOrder()) {
					mOrderTool.uploadFeedbackOrders(null);
				}
				if (!mOrderTool.getBoolRepairOrder()) {
					mOrderTool.uploadRepairOrders(null);
				}
				if (!mOrderTool.getBoolRepairRecord()) {
					// The set stays null unless repair records needed uploading in some pass. That
					// null check then decides whether repair attachments are uploaded.
					fixRecordIdSet = mOrderTool.uploadRepairRecords(null);
				}
				if (!mOrderTool.getBoolSubRecord()) {
					mOrderTool.uploadFeedbackRecords(null);
				}
			}
			mAttachmentSyncTool = new AttachmentUploader(mContext, mListener,
					mUploadFileByUUID);
			if(!isUpdatedTask){
				mAttachmentSyncTool.uploadAttachments(null,"ATTACHMENT_FEEDBACK");
				if (fixRecordIdSet != null) {
					mAttachmentSyncTool.uploadAttachments(null,"REPAIR_ATTACHMENT");
				}
			}
			
			if(mActivity != null){
				mActivity.runOnUiThread(new MessageRunnable(56, null, null, mListener));
			}

			// The same limit is checked again after the downloads. If any counter is above 5,
			// downloads are skipped and message 31 is posted instead of 30.
			if (mOrderTool.getTrySubOrderTimes() <= 5 
					&& mOrderTool.getTrySubRecordTimes() <= 5
					&& mOrderTool.getTryRepairOrderTimes() <=5 
					&& mOrderTool.getTryRepairRecordTimes() <=5) {
				// The sort number is reset to -1 and committed before the new records are
				// downloaded.
				editor.putInt("feedbackRecordSortNum",-1);
				editor.commit();
				ArrayList<ContentProviderOperation> operationsUser = new ArrayList<ContentProviderOperation>();
				mRelatedSyncTool.syncCates(operationsUser);
				mRelatedSyncTool.syncDepartments(operationsUser);
				mRelatedSyncTool.syncRepairUsers(operationsUser);
				mRelatedSyncTool.syncServiceCates(operationsUser);
				mRelatedSyncTool.syncFeedbackUsers(operationsUser);
				
				mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone",
						operationsUser);
				// Removing a list from itself empties it.
				operationsUser.removeAll(operationsUser);
				ArrayList<ContentProviderOperation> operationsSingle = new ArrayList<ContentProviderOperation>();
				int j=0;
				int pageSzie = 50;
				// The TaskType chooses which completed orders are loaded. Their ids are copied
				// into a list so they can be sliced into pages.
				Set<String> orderIdSet = mOrderTool.loadCompletedOrders(mTaskType);
				List<String> orderIdList = new ArrayList<String>(orderIdSet);
				if(null != orderIdSet && orderIdSet.size() > 0) {
					// 按每页50条分批下载
					do {
						// Only the last page shrinks. For example, with 120 ids the pages are
						// 0–50, 50–100 and then 100–120, where pageSzie drops to 20 and j reaches
						// 120, which ends the loop.
						if((j+pageSzie) > orderIdSet.size()) {
							pageSzie = orderIdSet.size() - j;
						}
						Set<String> pageOrderIds = new HashSet<String>();
						pageOrderIds.addAll(orderIdList.subList(j, j + pageSzie));
						// Each page appends its operations to the same list, so the provider sees
						// every page in a single batch after the loop.
						List<String> recordIdList = mOrderTool.downloadFeedbackRecords(pageOrderIds, operationsSingle);
						if(!isUpdatedTask){
							mQpiSyncTool.syncAttachments(recordIdList,
									operationsSingle,
									"ATTACHMENT_FEEDBACK");
							mQpiSyncTool.syncAttachments(recordIdList,
									operationsSingle,
									"ATTACHMENT_FEEDBACK_ORDER");
						}
	
						j = j + pageSzie;
					} while (j < orderIdSet.size());
				}
								
				mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone",
						operationsSingle);
				operationsSingle.removeAll(operationsSingle);
			}
			
			if (mOrderTool.getTrySubOrderTimes() <= 5
					&& mOrderTool.getTrySubRecordTimes() <= 5
					&& mOrderTool.getTryRepairOrderTimes() <=5 
					&& mOrderTool.getTryRepairRecordTimes() <=5) {
				
				if(mActivity != null){
					mActivity.runOnUiThread(new MessageRunnable(30, null, null, mListener));
				}
				
			} else {
				if(mActivity != null){
					mActivity.runOnUiThread(new MessageRunnable(31, null, null, mListener));
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			isAsyncError = true;
		} catch (IOException e) {
			e.printStackTrace();
			isAsyncError = true;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			isAsyncError = true;
		} catch (RemoteException e) {
			e.printStackTrace();
			isAsyncError = true;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			isAsyncError = true;
		}
		
		if (isAsyncError) {// 同步异常时
			// After a failed sync, the stored order version is reset to a fixed baseline. The next
			// sync then does not resume from a partly applied version.
			DataSync.saveSyncVersion("feedbackOrderVersion","20120408000000000",mContentResolver);
			if(mActivity != null){
				mActivity.runOnUiThread(new MessageRunnable(31, null, null, mListener));			
			}
		} else {
			try {
				// The cleanup runs only after a sync with no exception. Its own failures are only
				// logged, and message 52 is still posted.
				ArrayList<ContentProviderOperation> operationsDelete = new ArrayList<ContentProviderOperation>();
				mRelatedSyncTool.cleanExpiredData(operationsDelete);
				mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone",
						operationsDelete);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
			if(mActivity != null){
				mActivity.runOnUiThread(new MessageRunnable(52, null, null, mListener));
			}	
		}
		
	}


}
