/*
 * Runs the feedback sync as a method that returns whether it succeeded, and also runs it as a
 * Runnable. The sequence matches FeedbackSyncTask: network check, user login, upload passes until
 * feedback orders and records are submitted, attachment upload, then reference data. The downloads
 * differ: they go incrementally from the stored feedbackOrderVersion and repeat while
 * FeedbackSyncer reports more orders. Every exit posts a UI code through MessageRunnable when the
 * context is an Activity. Any exception resets the stored version.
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
import java.util.List;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

public class FeedbackSyncWorker implements Runnable {
	private ContentResolver mContentResolver;
	private Context mContext;
	private MessageRunnable.MessageListener2 mListener;
	private Activity mActivity;
	public Handler mChildHandler;
	private boolean mShouldStop = false;
	private String mUserAccount;
	private String mUserId;
	private String mUserName;
	private String mOrderVersion;
	
	private DataSyncTask mQpiSyncTool;
	private FeedbackSyncTask2 mRelatedSyncTool;
	private DataSync mQpiSyncSundryTool;
	private FeedbackSyncer mOrderTool;
	private FileUploader mUploadFileByUUID;
	private AttachmentUploader mAttachmentSyncTool;

	/**
	 * mActivity is set only for an Activity context. Without it, the sync runs silently.
	 */
	public FeedbackSyncWorker(Context context, MessageRunnable.MessageListener2 mListener) {
		this.mContext = context;
		if (this.mContext instanceof Activity) {
			mActivity = (Activity) this.mContext;
		} else {
			mActivity = null;
		}
		this.mListener = mListener;
		mUploadFileByUUID = new FileUploader(this.mContext, mListener);
		mOrderTool = new FeedbackSyncer(context, mListener);
		mQpiSyncSundryTool = new DataSync(this.mContext, mListener);
		mRelatedSyncTool = new FeedbackSyncTask2(context, mListener);
		mQpiSyncTool = new DataSyncTask(context, mListener);
		// The handler is bound to the constructing thread's Looper. Message 39 clears stopAttach
		// on the shared FileUploader.
		mChildHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 39:
					mUploadFileByUUID.stopAttach = false;
				}
			}
		};
	}

	/**
	 * The whole sync happens in syncFeedback. Callers that need the result can call syncFeedback
	 * directly.
	 */
	@Override
	public void run() {
		// 同步贴条
		boolean flag = syncFeedback();
		if (!flag && mContext != null) {
		
		}
	}

	/**
	 * Returns true only when the sync finishes with no exception and no upload retry counter above
	 * 5. No network, a failed login, a stop request, too many retries and any exception all return
	 * false.
	 */
	public boolean syncFeedback() {
		SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
		boolean isUpdatedTask = sharedPreferences.getBoolean(AppConstants.IS_UPDATED_TASK, false);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		boolean isSynced = false;
		// With no network, it posts message 33 and falls through to return false.
		if (!AppUtils.isNetworkConnected(mContext)) {
			if (mActivity != null) {
				mActivity.runOnUiThread(new MessageRunnable(
						33, null,
						null, mListener));
			}
		} else {
			if (mActivity != null) {
				mActivity.runOnUiThread(new MessageRunnable(
						54, null,
						null, mListener));
			}
			mContentResolver = mContext.getContentResolver();
			mUserAccount = sharedPreferences.getString(
					"userAccount", null);
			mUserId = sharedPreferences.getString("userId",
					null);
			mUserName = sharedPreferences.getString("userName",
					null);

			boolean isAsyncError = false;
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			try {

				boolean isUserLoginSuccess = mQpiSyncSundryTool
						.syncUserLogin(operations);
				mContentResolver.applyBatch(
						"com.talvifen.provider.qpiprovider.phone", operations);
				// Unlike FeedbackSyncTask, a failed login posts 31 before returning, so the
				// listener always hears an outcome.
				if (!isUserLoginSuccess) {
					if (mActivity != null) {
						mActivity.runOnUiThread(new MessageRunnable(
								31, null, null,
								mListener));
					}
					return false;
				}
				if (mActivity != null) {
					mActivity.runOnUiThread(new MessageRunnable(
							32, null, null,
							mListener));
				}

				Set<String> mFixRecordyIdSet = null;
				// The loop runs until the feedback order and feedback record flags are both set.
				// The repair uploads are retried inside it, but they do not gate it.
				while (!mOrderTool.getBoolSubOrder() || !mOrderTool.getBoolSubRecord()) {
					if (mShouldStop) {
						if (mActivity != null) {
							mActivity.runOnUiThread(new MessageRunnable(
									31, null,
									null, mListener));
						}
						return false;
					}
					if (!mOrderTool.getBoolSubOrder()) {
						mOrderTool.uploadFeedbackOrders(null);
					}
					if (!mOrderTool.getBoolRepairOrder()) {
						mOrderTool.uploadRepairOrders(null);
					}
					if (!mOrderTool.getBoolRepairRecord()) {
						mFixRecordyIdSet = mOrderTool.uploadRepairRecords(null);
					}
					if (!mOrderTool.getBoolSubRecord()) {
						mOrderTool.uploadFeedbackRecords(null);
					}
				}
				mAttachmentSyncTool = new AttachmentUploader(mContext,
						mListener, mUploadFileByUUID);
				if(!isUpdatedTask){
					mAttachmentSyncTool.uploadAttachments(null,
							"ATTACHMENT_FEEDBACK");
					if (mFixRecordyIdSet != null) {
						mAttachmentSyncTool.uploadAttachments(null,
								"REPAIR_ATTACHMENT");
					}
				}

				if (mActivity != null) {
					mActivity.runOnUiThread(new MessageRunnable(
							56, null,
							null, mListener));
				}

				// If any counter exceeds 5, the downloads are skipped, and the check at the end
				// then returns false.
				if (mOrderTool.getTrySubOrderTimes() <= 5 
						&& mOrderTool.getTrySubRecordTimes() <= 5
						&& mOrderTool.getTryRepairOrderTimes() <=5 
						&& mOrderTool.getTryRepairRecordTimes() <=5) {
					editor.putInt("feedbackRecordSortNum",-1);
					editor.commit();
					ArrayList<ContentProviderOperation> operationsUser = new ArrayList<ContentProviderOperation>();
					// Every reference table is added to one operation list and applied together,
					// before any order downloads.
					mRelatedSyncTool.syncFeedbackUsers(operationsUser);
					mRelatedSyncTool.syncCates(operationsUser);
					mRelatedSyncTool.syncRepairUsers(operationsUser);
					mRelatedSyncTool.syncServiceCates(operationsUser);
					mRelatedSyncTool.syncDepartments(operationsUser);
					mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone",
							operationsUser);
					operationsUser.removeAll(operationsUser);
					ArrayList<ContentProviderOperation> operationsSingle = new ArrayList<ContentProviderOperation>();
					// The body runs at least once. Each pass reads the stored order version,
					// downloads the orders after it, then their records, then attachments for
					// those records and orders. It repeats while FeedbackSyncer reports more
					// orders.
					do {
						if (mShouldStop) {
							if (mActivity != null) {
								mActivity.runOnUiThread(new MessageRunnable(
										31, null,
										null, mListener));
							}
							// A stop request here abandons the downloaded operations; nothing
							// gathered so far in operationsSingle is applied.
							return false;
						}
						mOrderVersion = DataSync
								.getSyncVersion(
										"feedbackOrderVersion",
										mContentResolver);
						Set<String> receiveOrderIdSetRecord = mOrderTool
								.downloadFeedbackOrders(mOrderVersion,
										operationsSingle);
						List<String> recordIdList = mOrderTool.downloadFeedbackRecords(receiveOrderIdSetRecord,operationsSingle);
						if(!isUpdatedTask){
							mQpiSyncTool.downloadAttachments(recordIdList, operationsSingle,
									"ATTACHMENT_FEEDBACK", false);
							// Order attachments are keyed by this pass's order ids, while record
							// attachments use the record ids returned just above.
							mQpiSyncTool.downloadAttachments(new ArrayList<String>(receiveOrderIdSetRecord), operationsSingle,"ATTACHMENT_FEEDBACK_ORDER", false);
						}
	
					} while (mOrderTool.getHasFeedbackOrder());
					// The operations from every download pass are applied in one batch.
					mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone",
							operationsSingle);
					operationsSingle.removeAll(operationsSingle);
				}
				if (mOrderTool.getTrySubOrderTimes() <= 5 
						&& mOrderTool.getTrySubRecordTimes() <= 5
						&& mOrderTool.getTryRepairOrderTimes() <=5 
						&& mOrderTool.getTryRepairRecordTimes() <=5) {
					if (mActivity != null) {
						mActivity.runOnUiThread(new MessageRunnable(
								30, null,
								null, mListener));
					}
					isSynced = true;
				} else {
					if (mActivity != null) {
						mActivity.runOnUiThread(new MessageRunnable(
								31, null,
								null, mListener));
					}
					// Going past the retry limit returns before the expired-data cleanup, and the
					// version is not reset.
					return false;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				isAsyncError = true;
			} catch (IOException e) {
				e.printStackTrace();
				isAsyncError = true;
			} catch (RemoteException e) {
				e.printStackTrace();
				isAsyncError = true;
			} catch (OperationApplicationException e) {
				e.printStackTrace();
				isAsyncError = true;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				isAsyncError = true;
			} catch (Exception e) {
				e.printStackTrace();
				isAsyncError = true;
			}
			if (isAsyncError) {
	            // 同步异常时，重置同步版本号
				DataSync.saveSyncVersion("feedbackOrderVersion","20120408000000000",mContentResolver);
				if (mActivity != null) {
					mActivity.runOnUiThread(new MessageRunnable(
							31, null, null, mListener));
				}
			} else {
				// The cleanup runs only on the success path. Its exceptions are logged, and the
				// method still posts 52 and returns true.
				try {

					ArrayList<ContentProviderOperation> operationsDelete = new ArrayList<ContentProviderOperation>();
					// 清除过期数据
					mRelatedSyncTool.cleanExpiredData(operationsDelete);
					mContentResolver.applyBatch(
							"com.talvifen.provider.qpiprovider.phone", operationsDelete);

				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
				if (mActivity != null) {
					mActivity.runOnUiThread(new MessageRunnable(
							52, null, null,
							mListener));
				}
				isSynced = true;
			}
		}
		return isSynced;
	}
	
}
