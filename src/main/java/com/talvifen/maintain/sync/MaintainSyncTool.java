/*
 * Keeps repair orders, their records, visit times and attachments in step between the local
 * content provider and the remote HTTP service, always scoped to the user id read from shared
 * preferences at construction. Upload methods select locally flagged rows (status 1, or isUpdated
 * 0) and POST each one as form fields; only a parsed result code of 1 clears the flag, so a failed
 * row is picked up again on the next pass. Download methods parse XML into RepairOrder or
 * OrderFollow objects and add insert-or-update operations to a caller-supplied list, which the
 * caller then applies with applyBatch; downloadRepairOrders keeps paging the order list by a
 * stored version until the server stops returning complete pages. The instance remembers which IDs
 * it has already queued for insert, a stop flag set by onSyncComplete makes every loop give up,
 * and progress messages reach the UI thread only when the context is an Activity.
 */
package com.talvifen.maintain.sync;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.VersionStore;
import com.talvifen.data.net.SyncCallback;
import com.talvifen.model.OrderFollow;
import com.talvifen.model.RepairOrder;
import com.talvifen.net.HttpUtil;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.ThreadPools;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.FileUploader;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.talvifen.attachment.AttachmentUploader;
import com.talvifen.verification.data.sync.DataSyncTask;
import com.talvifen.verification.data.sync.SingleTaskSyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements SyncCallback so that onSyncComplete can halt whichever upload or download loop is
 * running on this instance.
 */
public class MaintainSyncTool implements SyncCallback {

	public Context mContext;
	/**
	 * Order ids whose detail is downloaded in batches after the list phase;
	 * downloadRepairOrderList removes every id that a complete list page has already delivered.
	 */
	private List<String> mRepairOrderIds;
	protected List<String> qpiTaskAttachmentIDs;
	/**
	 * Record ids already queued as inserts by downloadRepairRecords; the local query cannot see
	 * rows that are queued but not yet applied, so without this a record listed twice would get
	 * two insert operations.
	 */
	protected List<String> mRecordIDs;
	/**
	 * Order ids already queued as inserts, used the same way by the three order download methods;
	 * downloadOrdersByState empties it at the start of each call.
	 */
	protected List<String> mOrderIDs;
	/**
	 * Set by onSyncComplete; loops check it between rows, return 0 or null, and download loops
	 * also empty the operations list they were filling.
	 */
	private boolean mShouldStop = false;
	private int mRetryTimes = 0;
	private boolean mDoHaveMoreRequest = true;
	/**
	 * Counters of upload passes that ended with at least one failed row; a second such pass sets
	 * the matching boolSub flag so the phase counts as finished anyway.
	 */
	private int tryNewSubOrderTimes = 0;
	private int trySubRecordTimes = 0;
	private int trySubOrderTimes = 0;
	private int trySubUpdateOrderTimes = 0;
	/**
	 * Phase-finished flags, set true after a pass with no failures or after a second failing pass.
	 */
	protected boolean boolSubOrder = false;
	protected boolean boolSubUpdateOrder = false;
	protected boolean boolSubRecord = false;

	/**
	 * Loop condition for the paging loop in downloadRepairOrders, updated by each
	 * downloadRepairOrderList call.
	 */
	private boolean hasRepairOrder = false;
	private Activity mActivity;
	/**
	 * Count of list responses whose totalCount did not match the returned size, or that had no
	 * totalCount; once it passes 1, paging stops.
	 */
	private int tryTaskTimes = 0;
	private int tryQPITimes = 0;
	/**
	 * May be null (first constructor); it is only passed through to MessageRunnable, DataSyncTask
	 * and the uploaders.
	 */
	private MessageRunnable.MessageListener2 mListener;
	private XmlParseTool mXMLParseTool = new XmlParseTool();

	/**
	 * Read once from shared preferences, so these values stay fixed for the life of the instance;
	 * mUserId is spliced into most selections as currUserId.
	 */
	private String mUserAccount;
	private String mUserId;
	private ContentResolver mContentResolver;

	/**
	 * Builds a tool with no listener; UI progress is posted only when the context is an Activity.
	 */
	public MaintainSyncTool(Context context) {
		mContext = context;
		if (mContext instanceof Activity) {
			mActivity = (Activity) mContext;
		}
		mListener = null;
		SharedPreferences sp = QPIApplication.sharedPreferences;
		mUserAccount = sp.getString("userAccount", "");
		mUserId = sp.getString("userId", "");
		mContentResolver = mContext.getContentResolver();
		mOrderIDs = new ArrayList<String>();
		mRecordIDs = new ArrayList<String>();
	}

	/**
	 * Same setup as the first constructor but keeps the listener that receives the progress
	 * messages.
	 */
	public MaintainSyncTool(Context context, MessageRunnable.MessageListener2 listener) {
		mContext = context;
		if (mContext instanceof Activity) {
			mActivity = (Activity) mContext;
		}
		mListener = listener;
		SharedPreferences sp = QPIApplication.sharedPreferences;
		mUserAccount = sp.getString("userAccount", "");
		mUserId = sp.getString("userId", "");
		mContentResolver = mContext.getContentResolver();
		mOrderIDs = new ArrayList<String>();
		mRecordIDs = new ArrayList<String>();
	}
	
	/**
	 * Stores the caller's list itself, so the removals in downloadRepairOrderList change that same
	 * list.
	 */
	public void setRepairOrderIds(List<String> orderIds) {
		mRepairOrderIds = orderIds;
	}
	
	public List<String> getRepairOrderIds() {
		return mRepairOrderIds;
	}

	/**
	 * 上传维修单
	 * @throws java.io.IOException
	 */
	public int uploadRepairOrders(String beUploadId) throws IOException {
		// Uploads the current user's repair orders that have status 1, or only the one matching
		// beUploadId, and returns 1 only when every selected row was accepted.
		UserActionLog.log("WXGL", "Sync", "开始：上传维修单");
		StringBuffer selection = new StringBuffer();
		// The selection becomes status ='1' and ( currUserId ='<id>' ); when beUploadId is
		// present, a bound repairOrderId clause is added.
		selection.append("status").append(" ='")
				.append(1).append("' and ( ");
		selection.append("currUserId")
				.append(" ='").append(mUserId).append("' )");
		String[] selectionArgs = null;
		if (!AppUtils.isEmpty(beUploadId)) {
			selection.append(" AND repairOrderId =? ");
			selectionArgs = new String[] { beUploadId };
		}
		Cursor cursor = mContentResolver.query(
				QPIPhoneProvider.REPAIR_ORDER_URI, null, selection.toString(),
				selectionArgs, null);
		// With zero rows the cursor is already after last, so the loop is skipped, both counts are
		// 0 and the method sets boolSubOrder and returns 1.
		cursor.moveToFirst();
		int uploadedCount = 0;
		int needUploadCount = cursor.getCount();
		// The 0% message is posted only when there is work, so an empty pass posts neither the 0%
		// nor the 50% message.
		if (needUploadCount > 0 && mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(
					112, "0%", null, mListener));
		}
		while (!cursor.isAfterLast()) {
			// Stopping returns 0 before the retry counter is touched, so a stopped pass is not
			// counted as a failed pass.
			if (mShouldStop) {
				cursor.close();
				return 0;
			}
			String orderId = cursor.getString(cursor
					.getColumnIndex("repairOrderId"));
			String cateId = cursor.getString(cursor
					.getColumnIndex("cateId"));
			String categoryId = cursor.getString(cursor
					.getColumnIndex("categoryId"));
			String followId = cursor.getString(cursor
					.getColumnIndex("currId"));
			String location = cursor.getString(cursor
					.getColumnIndex("location"));
			String receiptState = cursor
					.getString(cursor
							.getColumnIndex("receiptState"));
			String projectId = cursor.getString(cursor
					.getColumnIndex("projectId"));
			String buildingLocation = cursor
					.getString(cursor
							.getColumnIndex("buildLocation"));
			String deviceId = cursor.getString(cursor
					.getColumnIndex("deviceId"));
			String taskId = cursor
					.getString(cursor
							.getColumnIndex("verificationId"));
			
			String submitDate = cursor.getString(cursor
					.getColumnIndex("submitDate"));
			String source = cursor.getString(cursor
					.getColumnIndex("finder"));
			String phoneNumber = cursor.getString(cursor
					.getColumnIndex("conPhone"));
			String departId = cursor.getString(cursor
					.getColumnIndex("departId"));
			String description = cursor.getString(cursor
					.getColumnIndex("taskDesc"));
			String nature = cursor.getString(cursor
					.getColumnIndex("taskNature"));
			String orderSource = cursor.getString(cursor
					.getColumnIndex("orderSource"));
			String deviceRuleId = cursor
					.getString(cursor
							.getColumnIndex("deviceRuleId"));
			String deviceSystemId = cursor
					.getString(cursor
							.getColumnIndex("deviceSystemId"));
			String deviceAddrId = cursor
					.getString(cursor
							.getColumnIndex("deviceAddrId"));
			String mtainUserInfo = cursor
					.getString(cursor
							.getColumnIndex("helpUserInfo"));
			String isPaidService = cursor
					.getString(cursor
							.getColumnIndex("isPaid"));
			String fcodeId = cursor.getString(cursor
					.getColumnIndex("fcodeId"));
			String fcodeName = cursor.getString(cursor
					.getColumnIndex("fcodeName"));
			String machineId = cursor.getString(cursor
					.getColumnIndex("machine_id"));
			String summary = cursor.getString(cursor
					.getColumnIndex("summary"));
			String fromType = cursor.getString(cursor
					.getColumnIndex("orderFromType"));
			// Starts a background upload of the linked verification task, if it exists locally,
			// before the order itself is posted; nothing waits for it.
			submitTaskDetail(taskId);
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("receiptsId", AppUtils.nullToEmpty(orderId));
			requestParams.put("cateId", AppUtils.nullToEmpty(cateId));
			requestParams.put("categoryId", AppUtils.nullToEmpty(categoryId));
			requestParams.put("userId", AppUtils.nullToEmpty(mUserId));
			requestParams.put("followId", AppUtils.nullToEmpty(followId));
			requestParams.put("location", AppUtils.nullToEmpty(location));
			requestParams.put("receiptState",
					AppUtils.nullToEmpty(receiptState));
			requestParams.put("projectId", AppUtils.nullToEmpty(projectId));
			requestParams.put("buildLocation",
					AppUtils.nullToEmpty(buildingLocation));
			requestParams.put("deviceId", AppUtils.nullToEmpty(deviceId));
			requestParams.put("verificationId", AppUtils.nullToEmpty(taskId));
			requestParams
					.put("submitDate", AppUtils.nullToEmpty(submitDate));
			requestParams.put("finder", AppUtils.nullToEmpty(source));
			requestParams.put("conPhone", AppUtils.nullToEmpty(phoneNumber));
			requestParams.put("departId", AppUtils.nullToEmpty(departId));
			requestParams.put("taskDesc", AppUtils.nullToEmpty(description));
			requestParams.put("taskNature", AppUtils.nullToEmpty(nature));
			requestParams.put("orderSource", AppUtils.nullToEmpty(orderSource));
			requestParams
					.put("deviceRuleId", AppUtils.nullToEmpty(deviceRuleId));
			requestParams.put("deviceSystemId",
					AppUtils.nullToEmpty(deviceSystemId));
			requestParams.put("deviceAddrId", AppUtils.nullToEmpty(deviceAddrId));
			requestParams.put("mtainUserInfo",
					AppUtils.nullToEmpty(mtainUserInfo));
			requestParams.put("ifPaid", AppUtils.nullToEmpty(isPaidService));
			requestParams.put("fcodeId", AppUtils.nullToEmpty(fcodeId));
			requestParams.put("fcodeName", AppUtils.nullToEmpty(fcodeName));
			// machineId is sent only when it is not blank; every other field is sent, with null
			// turned into an empty string.
			if (!com.selnedor.util.AppUtils.isBlank(machineId)) {// 机器编号不能为空
				requestParams.put("machineId", AppUtils.nullToEmpty(machineId));
			}
			requestParams.put("summary", AppUtils.nullToEmpty(summary));
			requestParams.put("fromType", AppUtils.nullToEmpty(fromType));
			// Attaches the id of the order's first record with isStart = 1, if there is one, so
			// the server can tie the order to that record.
			if(!AppUtils.isEmpty(orderId)){
				Cursor recordCursor = mContext.getContentResolver().query(QPIPhoneProvider.REPAIR_RECORD_AND_DEFINITION_URI, null,
						"repairOrderId" + "=? and isStart=?", new String[]{orderId,"1"}, null);
				if (recordCursor != null) {
					if (recordCursor.moveToFirst()) {
						String recordId = recordCursor.getString(recordCursor
								.getColumnIndex("repairRecordId"));
						requestParams.put("recordId", recordId);
					}
					recordCursor.close();
				}
			}
			InputStream in = AppUtils
					.httpPost(
							"http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_uploadMaintainReceiptsTI.do",
							requestParams);
			int retCode = mXMLParseTool.parseResultCode2(in);
			// Only result code 1 resets this row to status 0 by _id; any other code leaves status
			// 1, so the next call selects the row again.
			if (retCode == 1) {
				Uri uri = ContentUris
						.withAppendedId(
								QPIPhoneProvider.REPAIR_ORDER_URI_ID,
								cursor.getLong(cursor
										.getColumnIndex("_id")));
				ContentValues values = new ContentValues();
				values.put("status", 0);
				mContentResolver.update(uri, values, null, null);
				uploadedCount++;
			} 
			// If the stream is null, the NullPointerException from close is caught, so the loop
			// goes on to the next row.
			try {
				in.close();
			} catch (NullPointerException e) {
			}
			cursor.moveToNext();
		}
		cursor.close();
		// Pushes any visit times that are still pending once the orders are posted, on this same
		// thread.
		syncPendingAccessTimes();
		if (needUploadCount > 0 && mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(
					112, "50%", null, mListener));
		}
		// Example with 3 rows of which 2 succeed: the first pass raises trySubOrderTimes to 1 and
		// returns 0 with boolSubOrder still false; a second such pass raises it to 2, sets
		// boolSubOrder and still returns 0.
		if (needUploadCount > uploadedCount) {
			trySubOrderTimes++;
			if (trySubOrderTimes > 1) {
				boolSubOrder = true;
			}
			UserActionLog.log("WXGL", "Sync", "结束：上传维修单");
			return 0;
		}
		boolSubOrder = true;
		return 1;
	}

	/**
	 * 上传维修单的维修人员信息
	 * @throws java.io.IOException
	 */
	public int uploadOrderUsers(String beUploadId) throws IOException {
		// Posts the helper-user info of each order row with isUpdated 0 for the current user,
		// optionally only beUploadId; success sets isUpdated to 1, which takes the row out of this
		// selection.
		UserActionLog.log("WXGL", "Sync", "开始：更新维修单");
		StringBuffer selection = new StringBuffer();
		selection.append("isUpdated")
				.append(" ='").append(0).append("' and ( ");
		selection.append("currUserId")
				.append(" ='").append(mUserId).append("' )");
		String[] selectionArgs = null;
		if (!AppUtils.isEmpty(beUploadId)) {
			selection.append(" AND repairOrderId =? ");
			selectionArgs = new String[] { beUploadId };
		}
		Cursor cursor = mContentResolver.query(
				QPIPhoneProvider.REPAIR_ORDER_URI, null, selection.toString(),
				selectionArgs, null);
		cursor.moveToFirst();
		int uploadedCount = 0;
		int needUploadCount = cursor.getCount();
		while (!cursor.isAfterLast()) {
			if (mShouldStop) {
				cursor.close();
				return 0;
			}

			String taskId = cursor
					.getString(cursor
							.getColumnIndex("repairOrderId"));
			String mtainUserInfo = cursor
					.getString(cursor
							.getColumnIndex("helpUserInfo"));
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("taskId", AppUtils.nullToEmpty(taskId));
			requestParams.put("mtainUserInfo",AppUtils.nullToEmpty(mtainUserInfo));
			InputStream in = AppUtils
					.httpPost(
							"http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_uploadMtainUsersInfoTI.do",
							requestParams);
			int retCode = mXMLParseTool.parseResultCode2(in);
			if (retCode == 1) {
				Uri uri = ContentUris
						.withAppendedId(
								QPIPhoneProvider.REPAIR_ORDER_URI_ID,
								cursor.getLong(cursor
										.getColumnIndex("_id")));
				ContentValues values = new ContentValues();
				values.put("isUpdated", 1);
				mContentResolver.update(uri, values, null, null);
				uploadedCount++;
			} 
			try {
				in.close();
			} catch (NullPointerException e) {
			}
			cursor.moveToNext();
		}
		cursor.close();
		// Sends the 100% message that follows the 0% and 50% posted by uploadRepairOrders.
		if (needUploadCount > 0 && mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(
					112, "100%", null, mListener));
		}
		// Uses the same two-pass rule as the order upload, with trySubUpdateOrderTimes and
		// boolSubUpdateOrder.
		if (needUploadCount > uploadedCount) {
			trySubUpdateOrderTimes++;
			if (trySubUpdateOrderTimes > 1) {
				boolSubUpdateOrder = true;
			}
			UserActionLog.log("WXGL", "Sync", "关闭：更新维修单");
			return 0;
		}
		boolSubUpdateOrder = true;
		return 1;
	}

	/**
	 * 上传未上传的上门时间
	 */
	private void syncPendingAccessTimes() {
		// Selects the current user's orders that have a stored accessDate but have not yet been
		// confirmed by the server (isCheckServer empty or NULL).
		StringBuffer selection = new StringBuffer();
		selection
				.append("( ")
				.append("isCheckServer")
				.append(" = '' OR ")
				.append("isCheckServer")
				.append(" IS NULL ) AND ")
				.append("currUserId")
				.append(" = '").append(mUserId).append("' AND ")
				.append("accessDate")
				.append(" IS NOT NULL");
		Cursor cursor = mContentResolver.query(
				QPIPhoneProvider.REPAIR_ORDER_URI, null, selection.toString(),
				null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String orderId = cursor
						.getString(cursor
								.getColumnIndex("repairOrderId"));
				// saveAccessTime runs here on the calling thread and makes its own network request
				// for each row.
				saveAccessTime(orderId, mUserId);
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	/**
	 * 后台同步关联的任务及明细
	 * @param taskId
	 */
	private void submitTaskDetail(String taskId) {
		// An empty id or "-1" means there is no linked task, so nothing is queued.
		if (AppUtils.isEmpty(taskId)||"-1".equals(taskId)) {
			return;
		}
		// The background sync starts only when a local task row with this serverTaskId exists.
		Cursor cursor = mContentResolver.query(
				QPIPhoneProvider.TASK_URI,
				null,
				"serverTaskId" + "=?",
				new String[] { taskId }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				Log.i("MaintainSyncTool", "task and detail to submit : taskServerId = " + taskId + " and _id = " + cursor.getLong(cursor.getColumnIndex("_id")));
				// The SingleTaskSyncTask is created on the calling thread when the Runnable is
				// built, then runs on the shared HTTP pool; the result is never read here.
				ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {
					SingleTaskSyncTask task = new SingleTaskSyncTask(mContext, null);

					@Override
					public void run() {
						task.syncSingleTask(taskId);
					}

				});
			}
			cursor.close();
		}
	}

	/**
	 * 上传维修单记录
	 * @throws java.io.IOException
	 */
	public int uploadRepairRecords(String taskId) throws IOException {
		// Uploads the current user's records with status 1, in ascending sortNum order, optionally
		// only those of order taskId; returns 1 when every record was accepted.
		UserActionLog.log("WXGL", "Sync", "开始：上传维修单记录");

		StringBuffer selectionBuf = new StringBuffer();
		selectionBuf.append("status").append("= '")
				.append(1).append("' and ")
				.append("currUserId")
				.append("= '").append(mUserId).append("' ");

		String[] selectionArgs = null;
		if (!AppUtils.isEmpty(taskId)) {
			selectionBuf.append(" AND repairOrderId=? AND currUserId='"
					+ mUserId + "'");
			selectionArgs = new String[] { taskId };
		}

		Cursor c = mContentResolver
				.query(QPIPhoneProvider.REPAIR_RECORD_URI, null, selectionBuf.toString(),
						selectionArgs, "qpi_repair_record.sortNum asc ");

		c.moveToFirst();
		int uploadedCount = 0;
		int needUploadCount = c.getCount();
		if (needUploadCount > 0 && mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(
					113, "0%", null, mListener));
		}
		while (!c.isAfterLast()) {
			if (mShouldStop) {
				c.close();
				return 0;
			}

			Map<String, String> requestParams = new HashMap<String, String>();
			String firstCateId = c.getString(c
					.getColumnIndex("firstCateId"));

			String receiptsId = c.getString(c
					.getColumnIndex("repairOrderId"));
			requestParams.put("receiptsId", AppUtils.nullToEmpty(receiptsId));
			String recordId = c.getString(c
					.getColumnIndex("repairRecordId"));
			requestParams.put("recordId", AppUtils.nullToEmpty(recordId));
			String userId = c.getString(c
					.getColumnIndex("userId"));
			requestParams.put("userId", AppUtils.nullToEmpty(userId));
			String followId = c.getString(c
					.getColumnIndex("followId"));
			requestParams.put("followId", AppUtils.nullToEmpty(followId));
			String receiptState = c.getString(c
					.getColumnIndex("receiptState"));
			requestParams.put("receiptState",
					AppUtils.nullToEmpty(receiptState));
			// Kept as an empty string rather than null, because the branches after a successful
			// upload compare it against fixed action ids.
			String subActionId = AppUtils.nullToEmpty(c.getString(c
					.getColumnIndex("actionId")));
			requestParams.put("subActionId",
					subActionId);
			String submitDate = c.getString(c
					.getColumnIndex("submitDate"));
			requestParams.put("submitDate", AppUtils.nullToEmpty(submitDate));
			String extendInfo = c.getString(c
					.getColumnIndex("extendInfo"));
			requestParams.put("extendInfo", AppUtils.nullToEmpty(extendInfo));
			String totalMoney = c
					.getString(c
							.getColumnIndex("totalMoney"));
			requestParams.put("totalMoney", AppUtils.nullToEmpty(totalMoney));
			String recordDesc = c.getString(c
					.getColumnIndex("recordDesc"));
			requestParams.put("recordDesc", AppUtils.nullToEmpty(recordDesc));
			String secondCateId = c
					.getString(c
							.getColumnIndex("secondCateId"));
			requestParams.put("secondCateId",
					AppUtils.nullToEmpty(secondCateId));
			String thirdCateId = c
					.getString(c
							.getColumnIndex("thirdCateId"));
			requestParams
					.put("thirdCateId", AppUtils.nullToEmpty(thirdCateId));
			String cateNumber = c.getString(c
					.getColumnIndex("cateNumber"));
			requestParams.put("cateNumber", AppUtils.nullToEmpty(cateNumber));

			String moreCateIds = c
					.getString(c
							.getColumnIndex("moreCateIds"));
			requestParams.put("moreCateIds", AppUtils.nullToEmpty(moreCateIds));
			String satisfaction = c
					.getString(c
							.getColumnIndex("satisfaction"));
			requestParams
					.put("satisfaction", AppUtils.nullToEmpty(satisfaction));
			String guidance = c.getString(c
					.getColumnIndex("guidance"));
			requestParams.put("guidance", AppUtils.nullToEmpty(guidance));
			String helpUserIds = c.getString(c
					.getColumnIndex("helpUserIds"));
			requestParams
					.put("helpUserIds", AppUtils.nullToEmpty(helpUserIds));
			String stockConsume = c
					.getString(c
							.getColumnIndex("stockConsume"));
			requestParams
					.put("stockConsume", AppUtils.nullToEmpty(stockConsume));
			String remarkId = c
					.getString(c
							.getColumnIndex("remarkId"));
			requestParams.put("remarkId", AppUtils.nullToEmpty(remarkId));
			String rejectReasonId = c
					.getString(c
							.getColumnIndex("rejectReasonId"));
			requestParams.put("rejectReasonId",
					AppUtils.nullToEmpty(rejectReasonId));

			requestParams.put(
					"isTimeoutComplete",
					AppUtils.nullToEmpty(c
							.getString(c
									.getColumnIndex("isTimeoutComplete"))));

			requestParams.put(
					"lacMateralId",
					AppUtils.nullToEmpty(c
							.getString(c
									.getColumnIndex("lacMateralId"))));

			String fcodeId = AppUtils.nullToEmpty(c.getString(c
					.getColumnIndex("fcodeId")));
			requestParams.put("fcodeId", fcodeId);
			String fcodeName = AppUtils.nullToEmpty(c.getString(c
					.getColumnIndex("fcodeName")));
			requestParams.put("fcodeName", fcodeName);
			String summary = AppUtils.nullToEmpty(c.getString(c
					.getColumnIndex("summary")));
			requestParams.put("summary", summary);
			String payTypeId = AppUtils.nullToEmpty(c.getString(c
					.getColumnIndex("payTypeId")));
			requestParams.put("payTypeId", payTypeId);
			// firstCateId is sent only when present; every other field is always sent, with null
			// turned into an empty string.
			if (!AppUtils.isEmpty(firstCateId)) {
				requestParams.put("firstCateId", firstCateId);
			}

			InputStream in = AppUtils
					.httpPost(
							"http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_uploadReceiptsRecordTI.do", requestParams);

			// The stream is closed before the result branch here, unlike in the order uploads, so
			// a null stream is handled the same way but earlier.
			int retCode = mXMLParseTool.parseResultCode2(in);
			try {
				in.close();
			} catch (NullPointerException e) {
			}
			// On success the record gets status 0 and sortNum -1, the same values downloaded
			// records are given, so later passes skip it.
			if (retCode == 1) {
				// 更新维修单记录数据状态
				Uri uri = ContentUris
						.withAppendedId(
								QPIPhoneProvider.REPAIR_RECORD_URI_ID,
								c.getLong(c.getColumnIndex("_id")));
				ContentValues values = new ContentValues();
				values.put("status", 0);
				values.put("sortNum", -1);
				mContentResolver.update(uri, values, null, null);
				// A second ContentValues is used for the parent order: it clears
				// doHasRecordUpload, and for action "2" it also copies fcodeId/fcodeName, or for
				// action "4" the summary, from the record onto the order.
				values = new ContentValues();
				values.put("doHasRecordUpload", 0);
				uri = QPIPhoneProvider.REPAIR_ORDER_URI;
				if ("2".equals(subActionId)) {
					values.put("fcodeId", fcodeId);
					values.put("fcodeName",fcodeName);
				}else if("4".equals(subActionId)){
					values.put("summary", summary);
				}
				mContentResolver.update(uri, values,
						"repairOrderId=? AND currUserId = '" + mUserId + "'",
						new String[] { receiptsId });
				String attachment = c.getString(c
						.getColumnIndex("attachments"));
				// When the record has attachments ("1"), the task attachment rows tied to this
				// record id are given status "4".
				if ("1".equals(attachment)) {
					ContentValues value = new ContentValues();
					value.put("status", "4");
					mContentResolver
							.update(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
									value,
									"serverTaskDetailId"
											+ "= ? ", new String[] { String.valueOf(recordId) });
				}
				// For actions "10", "6" and "8", the local order row is deleted if its follower is
				// someone else; action "10" also deletes the user's store-goods orders for that
				// task.
				if("10".equals(subActionId)||"6".equals(subActionId)||"8".equals(subActionId)){
					if (!AppUtils.isEmpty(mUserId) && !mUserId.equals(requestParams.get("followId"))) {
						mContentResolver.delete(QPIPhoneProvider.REPAIR_ORDER_URI, "repairOrderId=? AND currUserId='" + mUserId + "'",
								new String[] { receiptsId });
					}
					
					if("10".equals(subActionId)){
						mContentResolver.delete(QPIPhoneProvider.STORE_GOOD_ORDER_URI, 
							    "taskId=? AND userId='" + mUserId + "'",
								new String[] { receiptsId });
					}
				}

				uploadedCount++;
			} else {// 上传记录信息失败
				ContentValues values = new ContentValues();
				values.put("doHasRecordUpload", 1);
				mContentResolver.update(QPIPhoneProvider.REPAIR_ORDER_URI, values,
						"repairOrderId=? AND currUserId = '"
										+ mUserId + "'",new String[] { receiptsId });
			}
			c.moveToNext();
		}
		c.close();
		if (needUploadCount > 0 && mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(
					113, "100%", null, mListener));
		}
		// Failing twice marks the phase finished; when one order was targeted, its
		// doHasRecordUpload is forced to 1 and a "REFRESH DATA ACTION" broadcast tells listeners
		// to reload.
		if (needUploadCount > uploadedCount) {
			trySubRecordTimes++;
			if (trySubRecordTimes > 1) {
				boolSubRecord = true;
				if (!AppUtils.isEmpty(taskId)) {
					ContentValues values = new ContentValues();
					values.put("doHasRecordUpload", 1);
					mContentResolver.update(QPIPhoneProvider.REPAIR_ORDER_URI, values,
							"repairOrderId=? AND currUserId = '" + mUserId + "'",
							new String[]{taskId});
					mContext.sendBroadcast(new Intent("REFRESH DATA ACTION"));
				}
			}
			UserActionLog.log("WXGL", "Sync", "关闭：上传维修单记录");
			return 0;
		}
		// A full success with a target order clears that order's flag and sends the same refresh
		// broadcast.
		boolSubRecord = true;
		if (!AppUtils.isEmpty(taskId)) {
			ContentValues values = new ContentValues();
			values.put("doHasRecordUpload", 0);
			mContentResolver.update(QPIPhoneProvider.REPAIR_ORDER_URI, values,
					"repairOrderId=? AND currUserId = '" + mUserId + "'", 
					new String[] { taskId });
			mContext.sendBroadcast(new Intent("REFRESH DATA ACTION"));
		}
		return 1;
	}

	/**
	 * 下载维修单
	 *
	 * @param version
	 * @param operations
	 * @return 维修单id集合
	 * @throws java.io.IOException
	 * @throws org.xmlpull.v1.XmlPullParserException
	 */
	public Set<String> downloadRepairOrderList(String version,
											   ArrayList<ContentProviderOperation> operations) throws IOException,
			XmlPullParserException {
		// 到服务器获取最新任务
		StringBuffer sb = new StringBuffer();
		// Requests the order list changed since the given version; the userId and version are
		// appended to the query string without encoding.
		sb.append("http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_downloadReceiptsListTI.do?").append("userId=").append(mUserId)
				.append("&version=").append(version);
		String url = sb.toString();
		Log.i("load repair order url:", url);
		InputStream in = HttpUtil.fetchStream(url);
		Set<String> rOrderIds = new HashSet<String>();
		// A null stream skips all state updates and returns null, which downloadRepairRecords
		// treats as an empty set.
		if (in != null) {
			boolean pullidCompleted = true;
			List<RepairOrder> responseRepairOrders = mXMLParseTool
					.parseRepairOrders(in);
			in.close();

			// 判断是否有返回数据
			if (responseRepairOrders != null && responseRepairOrders.size() > 0) {
				// 判断版本
				if (responseRepairOrders.get(0).getTotalCount() != null) {
					if (responseRepairOrders
							.get(0)
							.getTotalCount()
							.equals(String.valueOf(
									responseRepairOrders.size()))) {
						// Stores the newest version under preference key "4" with commit, so the
						// next request in downloadRepairOrders asks for orders after it.
						String newest = responseRepairOrders.get(0)
								.getNewestVersion();
						SharedPreferences prefs = QPIApplication
								.sharedPreferences;
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(
								"4",
								newest);
						editor.commit();
						pullidCompleted = true;
					} else {
						// An incomplete page queues nothing, and rOrderIds stays empty.
						pullidCompleted = false;
						tryTaskTimes++;
					}
					// Paging continues while at most one mismatch has happened; complete pages
					// never raise tryTaskTimes, so a run of complete pages ends only when an empty
					// response arrives.
					if (tryTaskTimes > 1) {
						hasRepairOrder = false;
					} else {
						hasRepairOrder = true;
					}
				} else {
					tryTaskTimes++;
					if (tryTaskTimes > 1) {
						hasRepairOrder = false;
					} else {
						hasRepairOrder = true;
					}
					pullidCompleted = false;
				}
			}else{
				// An empty or null list ends the paging loop in downloadRepairOrders.
				hasRepairOrder = false;
			}
			try {
				in.close();
			} catch (NullPointerException e) {
			}
			if (pullidCompleted) {
				// Orders delivered by a complete page are removed from the pending detail list, so
				// the later batched detail download does not fetch them again.
				if (mRepairOrderIds != null) {
					for (RepairOrder ro : responseRepairOrders) {
						mRepairOrderIds.remove(ro.getRepairOrderId());
					}
				}

				for (RepairOrder ro : responseRepairOrders) {
					if (mShouldStop) {
						// removeAll with the list itself empties it, so nothing from this pass
						// reaches applyBatch.
						operations.removeAll(operations);
						return null;
					}
					String repairOrderId = ro.getRepairOrderId();
					rOrderIds.add(repairOrderId);
					Cursor c = mContentResolver.query(
							QPIPhoneProvider.REPAIR_ORDER_URI,null,"repairOrderId = ?"
									+ " AND currUserId = ?", new String[] { repairOrderId, mUserId }, null);
					// The order counts as new when no local row exists for this id and user.
					boolean isInsert = c.getCount() > 0 ? false : true;
					ro.setRepairOrderId(repairOrderId);
					ro	.setIsUpdated("0");
					ro.setCheckType(0);
					ContentValues cv = ro.toContentValues();
					if (ro.getStatus() == null) cv.remove("status"); // the download has no status tag: an update keeps the local one
					// New orders are inserted with status 0, checkedFlag "2" and isUpdated 1, so
					// neither uploadRepairOrders (status 1) nor uploadOrderUsers (isUpdated 0)
					// sends them back.
					if (isInsert&&!mOrderIDs.contains(repairOrderId)) {
						mOrderIDs.add(repairOrderId);
						cv.put("status", 0);
						cv.put("checkedFlag", "2");
						cv.put("isUpdated", 1);
						cv.put("repairOrderId", repairOrderId);
						operations.add(ContentProviderOperation.newInsert(
								QPIPhoneProvider.REPAIR_ORDER_URI).withValues(cv).build());
						// Reports first delivery (type "1") asynchronously as soon as the insert
						// is queued, before the batch has been applied.
						saveFirstDeliveryTime(repairOrderId);
					} else {
						// Updates drop doHasAttachUpload, so the local attachment-upload flag
						// keeps its value.
						cv.remove("doHasAttachUpload");
						operations.add(ContentProviderOperation
										.newUpdate(QPIPhoneProvider.REPAIR_ORDER_URI)
										.withSelection("repairOrderId=? and currUserId='"+mUserId+"'",
												new String[]{repairOrderId}).withValues(cv).build());
					}
					c.close();
				}
			}
			// After an incomplete page this is an empty set, so the record download that follows
			// returns null.
			return rOrderIds;
		}

		return null;
	}

	/**
	 * Downloads detail for one order id or a comma-joined list of ids (downloadRepairOrders passes
	 * up to 50 at a time) and queues the same insert-or-update operations as the list download.
	 */
	public Set<String> downloadRepairOrderDetail(String orderId,
			ArrayList<ContentProviderOperation> operations) throws IOException,
			XmlPullParserException {
		// Posts message 40 before the request whether or not anything is downloaded.
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(
					40, null, null, mListener));
		}
		StringBuffer sb = new StringBuffer();
		sb.append("http://203.0.113.10:5902/qpi/sync_SyncMaintainTask_downloadReceiptDetailTI.do?taskId=").append(orderId);
		String url = sb.toString();
		Log.i("load repair order url:", url);
		InputStream in = HttpUtil.fetchStream(url);

		Set<String> rOrderIds = new HashSet<String>();
		List<RepairOrder> rOrders = mXMLParseTool
				.parseRepairOrders(in);
		try {
			in.close();
		} catch (NullPointerException e) {
		}
		// Unlike the list download, nothing here checks for a null stream or a null parse result
		// before iterating.
		for (RepairOrder ro : rOrders) {
			if (mShouldStop) {
				operations.removeAll(operations);
				return null;
			}
			String repairOrderId = ro.getRepairOrderId();
			rOrderIds.add(repairOrderId);
			Cursor c = mContentResolver.query(
					QPIPhoneProvider.REPAIR_ORDER_URI,null,"repairOrderId = ?" + 
							" AND currUserId = ?", new String[] { repairOrderId, mUserId }, null);
			boolean isInsert = c.getCount() > 0 ? false : true;
			ro.setRepairOrderId(repairOrderId);
			ro.setIsUpdated("0");
			ro.setCheckType(0);
			ContentValues cv = ro.toContentValues();
			if (ro.getStatus() == null) cv.remove("status"); // the download has no status tag: an update keeps the local one
			// Inserts get the same defaults as in downloadRepairOrderList and are also guarded by
			// mOrderIDs.
			if (isInsert && !mOrderIDs.contains(repairOrderId)) {
				mOrderIDs.add(repairOrderId);
				cv.put("status", 0);
				cv.put("checkedFlag", "2");
				cv.put("isUpdated", 1);
				cv.put("repairOrderId", repairOrderId);
				operations.add(ContentProviderOperation.newInsert(QPIPhoneProvider.REPAIR_ORDER_URI)
								.withValues(cv).build());
				saveFirstDeliveryTime(repairOrderId);
			} else {
				cv.remove("doHasAttachUpload");
				operations.add(ContentProviderOperation.newUpdate(QPIPhoneProvider.REPAIR_ORDER_URI)
						.withSelection("repairOrderId=? and currUserId='"+mUserId+"'",
								new String[]{repairOrderId})
								.withValues(cv).build());
			}
			c.close();
		}

		return rOrderIds;
	}

	/**
	 * 下载维修单记录
	 *
	 * @param orderIds
	 * @param operations
	 * @return 记录中附件包含的key
	 * @throws java.io.IOException
	 * @throws org.xmlpull.v1.XmlPullParserException
	 */
	public List<String> downloadRepairRecords(Set<String> orderIds,
			ArrayList<ContentProviderOperation> operations) throws IOException,
			XmlPullParserException {
		// Message 41 is posted even when orderIds turns out to be null or empty.
		if (mActivity != null) {
			mActivity
					.runOnUiThread(new MessageRunnable(
							41, null,
							null, mListener));
		}

		// A null or empty id set returns null, which DataSyncTask.downloadAttachments then
		// receives as the attachment list.
		if (orderIds == null || orderIds.size() == 0) {
			return null;
		}

		List<String> retIds = new ArrayList<String>();
		// Builds one "?" per order id plus a final bound user id; for example, 3 ids give
		// "repairOrderId in (?,?,?) AND currUserId=?" with 4 arguments.
		StringBuilder placeholders = new StringBuilder();
		List<String> inArgs = new ArrayList<String>();
		for (String id : orderIds) {
			if (placeholders.length() > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
			inArgs.add(String.valueOf(id));
		}
		inArgs.add(mUserId);

		String[] cols = { "repairRecordId" };
		Cursor cursor = mContentResolver.query(
				QPIPhoneProvider.REPAIR_RECORD_URI, cols,
				"repairOrderId in ("
						+ placeholders + ") AND currUserId=?",
				inArgs.toArray(new String[inArgs.size()]), null);
		cursor.moveToFirst();
		List<String> currRecoredIds = new ArrayList<String>();
		// Collects the local record ids for these orders; a stop request here also closes the
		// cursor before returning null.
		while (!cursor.isAfterLast()) {
			if (mShouldStop) {
				operations.removeAll(operations);
				cursor.close();
				return null;
			}
			currRecoredIds.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();

		StringBuffer sb = new StringBuffer();
		sb.append("http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_downloadReceiptsRecordTI.do?receiptsIds=").append(
				AppUtils.joinQuoted(orderIds, ""));
		String url = sb.toString();
		Log.i("load repair record url:", url);

		InputStream in = HttpUtil.fetchStream(url);
		List<OrderFollow> rFollows = mXMLParseTool
				.parseMaintainRecords(in);
		try {
			in.close();
		} catch (NullPointerException e) {
		}
		// Each downloaded record is queued as an insert or an update keyed by repairRecordId and
		// the current user.
		for (OrderFollow rF : rFollows) {
			if (mShouldStop) {
				operations.removeAll(operations);
				return null;
			}

			String key = rF.getRecordId();
			Cursor c = mContentResolver.query(
					QPIPhoneProvider.REPAIR_RECORD_URI,null,"repairRecordId=? AND currUserId='"+mUserId+"'",
							new String[]{key}, null);
			boolean isInsert = c.getCount() > 0 ? false : true;

			ContentValues cv = new ContentValues();
			cv.put("repairOrderId", rF.getRepairOrderId());
			cv.put("repairRecordId", key);
			cv.put("userId", rF.getUserId());
			cv.put("userName", rF.getUserName());
			cv.put("followId", rF.getFollowId());
			cv.put("followName", rF.getFollowName());
			cv.put("receiptState", rF.getReceiptState());
			cv.put("actionId", rF.getActionId());
			cv.put("actionName", rF.getActionName());
			cv.put("submitDate", rF.getSubmitDate());
			String has_attachment = rF.getAttachments();
			cv.put("attachments", has_attachment);
			// Only records whose attachments flag is "1" are returned, so callers download
			// attachments just for those record ids.
			if ("1".equals(has_attachment)) {
				retIds.add(key);
			}

			// Downloaded records are stored as already synced (status 0, sortNum -1), which keeps
			// them out of uploadRepairRecords.
			cv.put("status", 0);
			cv.put("sortNum", -1);
			cv.put("currUserId", mUserId);
			cv.put("recordDesc",
					rF.getRecordDesc());
			cv.put("extendInfo",
					rF.getExtendInfo());
			cv.put("totalMoney",
					rF.getTotalMoney());
			cv.put("secondCateId",
					rF.getSecondCateId());
			cv.put("secondCateName",
					rF.getSecondCateName());
			cv.put("thirdCateId",
					rF.getThirdCateId());
			cv.put("thirdCateName",
					rF.getThirdCateName());
			cv.put("cateNumber",
					rF.getCateNumber());
			cv.put("helpUserIds",
					rF.getHelpUserIds());
			cv.put("moreCateIds",
					rF.getMoreCateIds());
			cv.put("satisfaction",
					rF.getSatisfactionId());
			cv.put("guidance",
					rF.getGuidance());
			// isTimeoutComplete must be a numeric string; Integer.valueOf throws
			// NumberFormatException on null or any other text.
			cv.put("isTimeoutComplete",
					Integer.valueOf(rF.getIsTimeoutComplete()));
			cv.put("respondTypeId",
					rF.getRespondTypeId());
			cv.put("respondTypeName",
					rF.getRespondTypeName());
			cv.put("rejectReasonId",
					rF.getRejectReasonId());
			cv.put("rejectReasonName",
					rF.getRejectReasonName());

			cv.put("lacMateralId",
					rF.getLacMaterialTypeId());
			cv.put("lacMateralName",
					rF.getLacMaterialType());
			cv.put("payTypeId",
					rF.getPayTypeId());

			// The mRecordIDs check stops a record that appears twice before the batch is applied
			// from producing two inserts.
			if (isInsert&&!mRecordIDs.contains(key)) {
				mRecordIDs.add(key);
				operations.add(ContentProviderOperation.newInsert(QPIPhoneProvider.REPAIR_RECORD_URI)
								.withValues(cv).build());
			} else {
				operations.add(ContentProviderOperation
								.newUpdate(QPIPhoneProvider.REPAIR_RECORD_URI)
								.withSelection("repairRecordId=? and currUserId='"+mUserId+"'",
										new String[]{key}).withValues(cv).build());
			}
			c.close();
		}
		return retIds;
	}

	/**
	 * 报修时首次送达时间和上门时间
	 *
	 * @param orderId
	 */
	public void saveFirstDeliveryTime(String orderId) {
		// Sends the first-delivery time (type "1") on an AsyncTask; the returned code is not acted
		// on.
		new SaveAccessTimeTask(orderId, "1").execute();
	}
	
	/**
	 * Runs saveAccessTime on a new plain thread, so the provider queries and the request stay off
	 * the caller's thread.
	 */
	public void saveAccessTimeAsync(final String orderId, final String userId) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				saveAccessTime(orderId, userId);
			}
		}.start();	
	}
	
	/**
	 * Reports the visit time (type "2") of an order with a non-zero receiptState, at most until
	 * the server confirms it.
	 */
	private void saveAccessTime(String orderId, String userId) {
		String accessDate = null;
		String selection = "repairOrderId"
				+ "=? and "
				+ "currUserId"
				+ "=? and "
				+ "receiptState"
				+ " <>"
				+ "0 ";
		Cursor cursor = mContext.getContentResolver().query(
				QPIPhoneProvider.REPAIR_ORDER_URI, null, selection,
				new String[] { orderId, mUserId }, null);
		// No matching row, for example an order whose receiptState is 0, means nothing is sent.
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		String isCheckServer = null;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			isCheckServer = cursor
					.getString(cursor
							.getColumnIndex("isCheckServer"));
			accessDate = cursor.getString(cursor
					.getColumnIndex("accessDate"));
		}
		cursor.close();
		// Runs only while isCheckServer is empty; when no visit time is stored yet, the current
		// time is saved locally first, so the local row and the server hold the same value.
		if (AppUtils.isEmpty(isCheckServer)) {
			if (com.selnedor.util.AppUtils.isBlank(accessDate)) {
				accessDate = AppUtils
						.formatCurrentTime("yyyy-MM-dd HH:mm:ss");
				String selStr = "repairOrderId"
						+ "=? and "
						+ "currUserId" + "=?";
				String[] selectionArgs = { orderId, mUserId };
				ContentValues cvalues = new ContentValues();
				cvalues.put("accessDate",
						accessDate);
				mContext.getContentResolver().update(
						QPIPhoneProvider.REPAIR_ORDER_URI, cvalues, selStr,
						selectionArgs);
			}
			// Spaces become %20 for the query string, so "yyyy-MM-dd HH:mm:ss" is sent as
			// "yyyy-MM-dd%20HH:mm:ss".
			String time = accessDate.replace(" ", "%20");
			StringBuffer sb = new StringBuffer();
			sb.append("http://203.0.113.10:5902/qpi/rest/mtainTaskInfo/saveFirstDeliveryAndAccessTime?")
					.append("orderId=").append(orderId).append("&type=2&date=")
					.append(time);
			String url = sb.toString();
			int retCode = -1;
			XmlParseTool parseTool = new XmlParseTool();
			// Every failure leaves retCode at -1, so the row keeps an empty isCheckServer and
			// syncPendingAccessTimes selects it again.
			try {
				retCode = parseTool.parseSaveTimeResult(XmlParseTool.openUrlStream(url, false));
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				retCode = -1;
			} catch (URISyntaxException e) {
			}
			// Code 1 sets isCheckServer to "1", which removes the order from
			// syncPendingAccessTimes and stops further sends.
			if (retCode == 1) {
				String selectionS = "repairOrderId"
						+ "=? and "
						+ "currUserId"
						+ "=?";
				String[] selectionArgsS = { orderId, mUserId };
				ContentValues cvs = new ContentValues();
				cvs.put("isCheckServer", "1");
				mContext.getContentResolver().update(
						QPIPhoneProvider.REPAIR_ORDER_URI, cvs, selectionS,
						selectionArgsS);
			}
		}
	}

	/**
	 * 读取是否有维修单
	 */
	public boolean isHasRepairOrder() {
		// Reflects the last downloadRepairOrderList call: true while more pages should be
		// requested.
		return hasRepairOrder;
	}

	/**
	 * 从服务端下载维修单
	 * @throws java.io.IOException
	 * @throws org.xmlpull.v1.XmlPullParserException
	 */
	public List<RepairOrder> loadRepairOrders(String taskId)
			throws IOException, XmlPullParserException, URISyntaxException, RemoteException, OperationApplicationException {
		// Fetches and parses the detail of one order without writing anything to the local store.
		StringBuffer sb = new StringBuffer();
		sb.append("http://203.0.113.10:5902/qpi/sync_SyncMaintainTask_downloadReceiptDetailTI.do?taskId=").append(taskId);
		String url = sb.toString();
		Log.i("load repair order from web url:", url);
		InputStream in = HttpUtil.fetchStream(url);
		List<RepairOrder> orderDownloadFromWeb = mXMLParseTool
				.parseRepairOrders(in);
		try {
			in.close();
		} catch (NullPointerException e) {
		}

		return orderDownloadFromWeb;
	}

	/**
	 * 从服务端下载维修记录
	 *
	 * @throws java.io.IOException
	 * @throws org.xmlpull.v1.XmlPullParserException
	 */
	public List<OrderFollow> loadRepairRecords(String orderId)
			throws IOException, XmlPullParserException, URISyntaxException, RemoteException, OperationApplicationException {
		// Fetches and parses the records of an order without writing anything to the local store.
		StringBuffer sb = new StringBuffer();
		sb.append("http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_downloadReceiptsRecordTI.do?receiptsIds=").append(orderId);
		String url = sb.toString();
		Log.i("load repair record from web url:", url);
		InputStream in = HttpUtil.fetchStream(url);
		List<OrderFollow> recordDownloadFromWeb = mXMLParseTool
				.parseMaintainRecords(in);
		try {
			in.close();
		} catch (NullPointerException e) {
		}
		return recordDownloadFromWeb;
	}

	/**
	 * 单个记录上传
	 *
	 * @throws java.io.IOException
	 */
	public int uploadRepairRecord(OrderFollow record) throws IOException {
		// Posts one record to the same endpoint as uploadRepairRecords but sends fewer fields (no
		// fcode, summary, pay type, timeout or material ids) and changes no local row; the caller
		// gets the raw result code.
		Map<String, String> requestParams = new HashMap<String, String>();
		String firstCateId = record.getFirstCateId();
		requestParams.put("receiptsId", AppUtils.nullToEmpty(record.getRepairOrderId()));
		requestParams.put("recordId", AppUtils.nullToEmpty(record.getRecordId()));
		requestParams.put("userId", AppUtils.nullToEmpty(record.getUserId()));
		requestParams.put("followId", AppUtils.nullToEmpty(record.getFollowId()));
		requestParams.put("receiptState", AppUtils.nullToEmpty(record.getReceiptState()));
		requestParams.put("subActionId", AppUtils.nullToEmpty(record.getActionId()));
		requestParams.put("submitDate", AppUtils.nullToEmpty(record.getSubmitDate()));
		requestParams.put("extendInfo", AppUtils.nullToEmpty(record.getExtendInfo()));
		requestParams.put("totalMoney", AppUtils.nullToEmpty(record.getTotalMoney()));
		requestParams.put("recordDesc", AppUtils.nullToEmpty(record.getRecordDesc()));
		requestParams.put("secondCateId", AppUtils.nullToEmpty(record.getSecondCateId()));
		requestParams.put("thirdCateId", AppUtils.nullToEmpty(record.getThirdCateId()));
		requestParams.put("cateNumber", AppUtils.nullToEmpty(record.getCateNumber()));
		requestParams.put("moreCateIds", AppUtils.nullToEmpty(record.getMoreCateIds()));
		requestParams.put("satisfaction", AppUtils.nullToEmpty(record.getSatisfactionId()));
		requestParams.put("guidance", AppUtils.nullToEmpty(record.getGuidance()));
		requestParams.put("helpUserIds", AppUtils.nullToEmpty(record.getHelpUserIds()));
		requestParams.put("stockConsume", AppUtils.nullToEmpty(record.getStockConsume()));
		requestParams.put("remarkId", AppUtils.nullToEmpty(record.getRemarkId()));
		requestParams.put("rejectReasonId", AppUtils.nullToEmpty(record.getRejectReasonId()));

		if (!AppUtils.isEmpty(firstCateId)) {
			requestParams.put("firstCateId", firstCateId);
		}

		InputStream in = AppUtils
				.httpPost(
						"http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_uploadReceiptsRecordTI.do", requestParams);

		int retCode = mXMLParseTool.parseResultCode2(in);
		try {
			in.close();
		} catch (NullPointerException e) {
		}
		return retCode;
	}

	/**
	 * 根据状态拉取维修单
	 */
	public Set<String> downloadOrdersByState(MaintainTypeSyncTask.MaintainTaskType type) {
		// Fetches the orders for one state type, queues insert-or-update operations like the other
		// order downloads, and applies them itself before returning their ids.
		Set<String> rOrderIds = new HashSet<String>();
		StringBuffer sb = new StringBuffer();
        sb.append("http://203.0.113.10:5902/qpi/rest/mtainTaskInfo/sync_SyncMaintainTask_downloadReceiptsListByStateTI.do?").append("userId=").append(mUserId).append("&type=");
		// Maps the type to the query value: SEND_OUT is "1", DISPOSE_ORDER is "3",
		// DONE_REPAIR_OTHER is "2", and any other type falls back to "1".
		switch (type) {
		case SEND_OUT:
			sb.append("1");//派工
			break;
		case DISPOSE_ORDER:
			sb.append("3");//处理工单
			break;
		case DONE_REPAIR_OTHER:
			sb.append("2");//维修它单
			break;
		default:
			sb.append("1");
		}
		String url = sb.toString();
		InputStream in;
		try {
			in = HttpUtil.fetchStream(url);
			List<RepairOrder> responseRepairOrders = new ArrayList<RepairOrder>();
			// A null stream leaves the list empty, so an empty batch is applied and an empty set
			// is returned.
			if(in != null){
				responseRepairOrders = mXMLParseTool
						.parseRepairOrders(in);
				in.close();
			}
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			// Clearing here means duplicate guarding applies only within this call's batch.
			mOrderIDs.clear();
			for (RepairOrder ro : responseRepairOrders) {
				String repairOrderId = ro.getRepairOrderId();
				rOrderIds.add(repairOrderId);
				Cursor c = mContentResolver.query(
						QPIPhoneProvider.REPAIR_ORDER_URI,null,"repairOrderId = ?"
								+ " AND currUserId = ?", new String[] { repairOrderId, mUserId }, null);
				boolean isInsert = c.getCount() > 0 ? false : true;
				ro.setRepairOrderId(repairOrderId);
				ro	.setIsUpdated("0");
				ro.setCheckType(0);
				ContentValues cv = ro.toContentValues();
				if (ro.getStatus() == null) cv.remove("status"); // the download has no status tag: an update keeps the local one
				
				if (isInsert&&!mOrderIDs.contains(repairOrderId)) {
					mOrderIDs.add(repairOrderId);
					cv.put("status", 0);
					cv.put("checkedFlag", "2");
					cv.put("isUpdated", 1);
					cv.put("repairOrderId", repairOrderId);
					operations.add(ContentProviderOperation.newInsert(
							QPIPhoneProvider.REPAIR_ORDER_URI).withValues(cv).build());
					saveFirstDeliveryTime(repairOrderId);
				} else {
					cv.remove("doHasAttachUpload");
					operations.add(ContentProviderOperation
									.newUpdate(QPIPhoneProvider.REPAIR_ORDER_URI)
									.withSelection("repairOrderId=? and currUserId='"+mUserId+"'",
													new String[]{repairOrderId}).withValues(cv).build());
				}
				c.close();
			}
			if (mContentResolver != null) {
				mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

		return rOrderIds;
	}
	/**
	 * Sends one first-delivery or visit time request off the main thread; the result is -1 unless
	 * the response parsed.
	 */
	private class SaveAccessTimeTask extends AsyncTask<Void, Void, Integer> {

		private String orderId;
		private String type;

		public SaveAccessTimeTask(String orderId, String type) {
			this.orderId = orderId;
			this.type = type;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return requestAccessTime();
		}

		/**
		 * type is sent as given, for example "1" from saveFirstDeliveryTime, and no date parameter
		 * is added.
		 */
		protected Integer requestAccessTime() {
			StringBuffer sb = new StringBuffer();
			sb.append("http://203.0.113.10:5902/qpi/rest/mtainTaskInfo/saveFirstDeliveryAndAccessTime?").append(
					"orderId=");
			sb.append(orderId).append("&type=").append(type);
			String url = sb.toString();
			int retCode = -1;
			try {
				InputStream in = HttpUtil.fetchStream(url);

				if (in != null) {
					int result = mXMLParseTool.parseSaveTimeResult(in);
					in.close();
					retCode = result;
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (URISyntaxException e) {
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			return retCode;
		}
		@Override
		protected void onPostExecute(Integer result) {
			// The result goes through handleAccessTimeResult to the base AsyncTask onPostExecute.
			handleAccessTimeResult(result);
		}
		protected void handleAccessTimeResult(Integer retCode) {
			super.onPostExecute(retCode);
		}
	}

	/**
	 * AutoFormActivity: uploads this order's saved change (status 1) and its new records; 1 when the server took them.
	 */
	public int updateTaskInfo(String orderId) throws IOException {
		// When no order row is pending, uploadRepairOrders returns 1 as well, so the order's
		// records are still uploaded.
		return uploadRepairOrders(orderId) == 1 ? uploadRepairRecords(orderId) : 0;
	}

	/**
	 * AutoFormActivity: downloads this order's detail into the local store.
	 */
	public void pullLatestData(String orderId) throws IOException, URISyntaxException {
		// If the download stops early, the list it returns has been emptied, so an empty batch is
		// applied.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		try {
			downloadRepairOrderDetail(orderId, operations);
			mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * AutoFormActivity: downloads this order's records (its state steps) into the local store.
	 */
	public void pullStatus(String orderId) throws IOException, URISyntaxException {
		// Wraps one id in a set so the batched record download can be reused for a single order.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		Set<String> orderIds = new HashSet<String>();
		orderIds.add(orderId);
		try {
			downloadRepairRecords(orderIds, operations);
			mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSyncComplete() {
		// Only sets the stop flag; the loops notice it at their next check.
		mShouldStop = true;
	}

	/**
	 * With an empty taskId, pages through all changed orders, their records and attachments, then
	 * fetches pending order details; with a taskId, refreshes just that order. Returns false on
	 * any exception or failed batch in the paging or single-order branch.
	 */
	public boolean downloadRepairOrders(String taskId) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(
					119, "0%", null, mListener));
		}
		UserActionLog.log("WXGL", "Sync", "开始：下载维修单");
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		DataSyncTask dataSync = new DataSyncTask(mContext, mListener);
		try {
			if (AppUtils.isEmpty(taskId)) {
				boolean isUpdatedTask = QPIApplication.getBoolean(
						AppConstants.IS_UPDATED_TASK, false);
				// 本地已有处理动作的维修单，稍后按批下载其详情
				List<String> verificationIDs = new ArrayList<String>();
				// Orders with a recorded sub-action and a status other than '1' or '6' are queued
				// for the later batched detail download.
				String selection = "currUserId = '" + mUserId
						+ "' AND subAction <> '' AND status NOT IN ('1','6')";
				Cursor cursor = mContentResolver.query(
						QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI,
						new String[] { "repairOrderId" },
						selection, null, null);
				if (cursor != null) {
					cursor.moveToPosition(-1);
					while (cursor.moveToNext()) {
						verificationIDs.add(cursor.getString(0));
					}
					cursor.close();
				}
				List<String> orderIDs = new ArrayList<String>();
				for (String str : verificationIDs) {
					orderIDs.add(str);
				}
				setRepairOrderIds(orderIDs);
				
				// Copies the version kept by VersionStore into preference "4", so paging starts
				// from the last version that was applied.
				QPIApplication.saveString("4", 
						VersionStore.getVersion("4", mContentResolver));
				// Each pass requests the list from the current version, downloads records for the
				// delivered orders, applies the batch and saves the version, then stops once
				// isHasRepairOrder turns false.
				while (true) {
					if (mShouldStop) {
						return true;
					}

					String version = QPIApplication.getPreference("4", "20120408000000000");
					List<String> attachmentList = downloadRepairRecords(
							downloadRepairOrderList(version, operations), operations);
					// Attachments are skipped when IS_UPDATED_TASK is set; otherwise they are
					// fetched in slices of at most 50 record ids.
					if (!isUpdatedTask) {
						int DO_PUSH_SINGLE_MAX_COUNT = 50;
						if (attachmentList != null
								&& attachmentList.size() > DO_PUSH_SINGLE_MAX_COUNT) {
							int current = 0;
							int step = DO_PUSH_SINGLE_MAX_COUNT;
							int count = attachmentList.size();
							// Example with 120 ids: the slices are [0,50), [50,100), and then step
							// shrinks to 20 for [100,120); with 100 ids, two full slices end
							// exactly at count.
							while (current + step <= count) {
								dataSync.downloadAttachments(attachmentList.subList(current, current + step), operations, "REPAIR_ATTACHMENT");
								dataSync.downloadAttachments(attachmentList.subList(current, current + step), operations, "REPAIR_ATTACHMENT_SIGN");
								if (current + step < count && current + step + step > count) {
									step = count - (current + step);
								}
								current += step;
							}
						} else {
							dataSync.downloadAttachments(attachmentList, operations, "REPAIR_ATTACHMENT");
							dataSync.downloadAttachments(attachmentList, operations, "REPAIR_ATTACHMENT_SIGN");
						}
					}
					// The version is saved only after the batch is applied, so a failed batch
					// leaves it unchanged and the next sync asks from the older version again.
					try {
						if (!mShouldStop) {
							mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
							operations.clear();
							VersionStore.setVersion("4", QPIApplication.getPreference("4", "20120408000000000"), mContentResolver);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
						return false;
					} catch (OperationApplicationException e) {
						e.printStackTrace();
						return false;
					}
					if (!isHasRepairOrder()) {
						break;
					}
				}

				// Clears operations left over when a stop prevented the last apply, so they are
				// not applied with the detail batch.
				operations.clear();
				List<String> taskList = getRepairOrderIds();
				if (taskList.size() > 0) {
					int current = 0;
					// Detail requests join up to 50 ids with commas and use the same
					// shrinking-step slices; for example, 7 ids make one request.
					int step = Math.min(50, taskList.size());
					int count = taskList.size();
					while (current + step <= count) {
						StringBuilder builder = new StringBuilder();
						for (int i = current; i < current + step; i++) {
							if (i != current) {
								builder.append(",");
							}
							builder.append(taskList.get(i));
						}
						downloadRepairOrderDetail(builder.toString(), operations);
						if (current + step < count && current + step + step > count) {
							step = count - (current + step);
						}
						current += step;
					}
				}
				// In this branch a failed batch is only logged, and the method still returns true.
				try {
					if (!mShouldStop) {
						mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			} else {	//下载指定维修单
				// Reads the order's local status before the download, because the downloaded
				// values may overwrite it.
				String selection = "repairOrderId=? AND currUserId='" + mUserId + "'";
				Cursor doCursor = mContentResolver.query(
						QPIPhoneProvider.REPAIR_ORDER_URI,
						null,
						selection,
						new String[] { taskId },
						null);
				String repairOrderStatus = null;
				if (doCursor != null) {
					if (doCursor.moveToFirst()) {
						repairOrderStatus = doCursor.getString(doCursor
								.getColumnIndex("status"));
					}
					doCursor.close();
				}
				List<String> attachmentList = downloadRepairRecords(downloadRepairOrderDetail(taskId, operations),
						operations);
				dataSync.downloadAttachments(attachmentList, operations, "REPAIR_ATTACHMENT");
				dataSync.downloadAttachments(attachmentList, operations, "REPAIR_ATTACHMENT_SIGN");
				// A local status of "6" is restored by an update queued after the downloaded
				// operations, so it is applied last and wins.
				if (String.valueOf(6).equals(repairOrderStatus)) {
					ContentValues cvalues = new ContentValues();
					cvalues.put("status", 6);
					operations.add(ContentProviderOperation.newUpdate(QPIPhoneProvider.REPAIR_ORDER_URI)
							.withSelection("repairOrderId=? AND currUserId=?",
									new String[] { taskId, mUserId }).withValues(cvalues).build());
				}
				try {
					if (!mShouldStop) {
						mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					return false;
				} catch (OperationApplicationException e) {
					e.printStackTrace();
					return false;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(
					119, "100%", null, mListener));
		}
		UserActionLog.log("WXGL", "Sync", "结束：下载维修单");
		return true;
	}
	
	/**
	 * 下载跟进的维修单
	 * @param taskType
	 */
	public boolean downloadFollowedOrders(MaintainTypeSyncTask.MaintainTaskType taskType) {
		// Refreshes orders in one state through downloadOrdersByState (which applies its own
		// batch), then downloads their records and attachments in slices of up to 50 and applies
		// them in one batch.
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(
					119, "0%", null, mListener));
		}
		UserActionLog.log("WXGL", "Sync", "开始：下载维修单(跟进人不是自己的)");
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		DataSyncTask dataSync = new DataSyncTask(mContext, mListener);
		boolean isUpdatedTask = QPIApplication.getBoolean(
				AppConstants.IS_UPDATED_TASK, false);
		// Called outside the try; downloadOrdersByState handles its own errors and returns the ids
		// it collected.
		Set<String> orderIDs = downloadOrdersByState(taskType);
		List<String> orderIds = new ArrayList<String>(orderIDs);
		try {
			// 当前用户关联的跟进状态的维修单
			if (orderIDs.size() > 0) {
				int current = 0;
				int step = Math.min(50, orderIDs.size());
				int count = orderIDs.size();
				// Uses the same slice walk as downloadRepairOrders; for example, 60 ids give
				// [0,50) and then [50,60).
				while (current + step <= count) {
					Set<String> set = new HashSet<String>();
					set.addAll(orderIds.subList(current, current + step));
					List<String> attachmentList = downloadRepairRecords(
							set, operations);
					if (!isUpdatedTask) {
						dataSync.downloadAttachments(attachmentList, operations, "REPAIR_ATTACHMENT");
						dataSync.downloadAttachments(attachmentList, operations, "REPAIR_ATTACHMENT_SIGN");
					}
					if (current + step < count && current + step + step > count) {
						step = count - (current + step);
					}
					current += step;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			if (!mShouldStop) {
				mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return false;
		}
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(
					119, "100%", null, mListener));
		}
		UserActionLog.log("WXGL", "Sync", "结束：下载维修单(跟进人不是自己的)");
		return true;
	}

	/**
	 * 上傳附件
	 */
	public void uploadAttachments(String taskId) {
		// Uploads repair attachments through AttachmentUploader unless IS_UPDATED_TASK is set;
		// message 56 is posted in both cases.
		UserActionLog.log("WXGL", "Sync", "开始：上传附件");

		if (!QPIApplication.getBoolean(AppConstants.IS_UPDATED_TASK, false)) {
			FileUploader uploader = new FileUploader(mContext, mListener);
			AttachmentUploader tool = new AttachmentUploader(mContext,
					mListener, uploader);
			if (AppUtils.isEmpty(taskId)) {
				// A null id array is passed when no order is given, covering the whole
				// REPAIR_ATTACHMENT category.
				tool.uploadAttachments((String[]) null,
						"REPAIR_ATTACHMENT");
			} else {
				// For one order, the ids of all its local records for this user are collected and
				// passed as the upload scope.
				List<String> recordIds = new ArrayList<String>();
				String selection = "repairOrderId=? AND currUserId='" + mUserId + "'";
				Cursor recordCursor = mContentResolver.query(
						QPIPhoneProvider.REPAIR_RECORD_URI,
						null,
						selection,
						new String[] { taskId }, null);
				if (recordCursor != null) {
					recordCursor.moveToPosition(-1);
					while (recordCursor.moveToNext()) {
						recordIds.add(recordCursor.getString(recordCursor
								.getColumnIndex("repairRecordId")));
					}
					recordCursor.close();
				}
				tool.uploadAttachments(recordIds
						.toArray(new String[recordIds.size()]),
						"REPAIR_ATTACHMENT");
			}
		}

		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(
					56, null, null, mListener));
		}
		UserActionLog.log("WXGL", "Sync", "结束：上传附件");
	}
	
}
