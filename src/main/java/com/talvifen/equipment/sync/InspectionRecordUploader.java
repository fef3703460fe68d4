/*
 * Uploads locally stored inspection data to the server one row at a time: task relay records,
 * equipment check records, route records, closed or finished task states, and attachments. Each
 * row method queries the content provider for the current user's unsynced rows and posts each row
 * as an HTTP form. It parses the reply with XmlParseTool.parseFlag2. Only when the parsed value is
 * 1 does it mark the row synced and advance; the relay, equipment and route uploads also set
 * matching attachment rows to status 4. The first failing row ends the method with false and
 * leaves it and later rows for the next run. onSyncComplete sets a volatile flag that each row
 * loop checks before every row and uploadAttachments checks before every category.
 */
package com.talvifen.equipment.sync;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.SyncCallback;
import com.talvifen.net.HttpUtil;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppUtils;
import com.talvifen.util.FileUploader;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.talvifen.attachment.AttachmentUploader;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class InspectionRecordUploader implements SyncCallback {

	private String mUserAccount = null;
	/**
	 * Read from preferences once, at construction; it filters all four row queries, so rows of a
	 * user who logs in later are not seen by this instance.
	 */
	private String mUserId = null;

	private ContentResolver contentResolver = null;

	private XmlParseTool xmlParseTool = null;
	private MessageRunnable.MessageListener2 listener = null;

	/**
	 * Volatile so a set made on another thread is seen by a running loop; nothing here clears it,
	 * so after a stop every later upload on this instance returns false at its first row or
	 * attachment step.
	 */
	private volatile boolean shouldStop = false;
	private Context mContext;

	/**
	 * Non-null only when the context is an Activity; every stage code is posted through it on the
	 * UI thread and is skipped when it is null.
	 */
	private Activity activity = null;

	public InspectionRecordUploader(Context context, MessageRunnable.MessageListener2 listener) {
		mContext = context;
		mUserAccount = QPIApplication.getPreference("userAccount", "");
		mUserId = QPIApplication.getPreference("userId", "");
		xmlParseTool = new XmlParseTool();
		contentResolver = mContext.getContentResolver();
		if (context instanceof Activity) {
			activity = (Activity)context;
		} else {
			activity = null;
		}
		this.listener = listener;
	}

	@Override
	public void onSyncComplete() {
		// This is the stop signal: it makes the running upload loop, and any later one, return
		// false before its next row.
		shouldStop = true;
	}

	// 上传巡检任务（转发记录）
	public boolean uploadTaskRelayRecords() {
		if (activity != null) {
			activity.runOnUiThread(new MessageRunnable(124, null, null, listener));
		}
		UserActionLog.log("SBXJ", "Sync", "开始:上传巡检任务记录");
		StringBuilder condition = new StringBuilder();
		// The selection is literal SQL text with no selection arguments, for example
		// currUserId='u7' AND sync='0' for user id u7.
		condition.append("currUserId").append("='").append(mUserId).append("'").append(" AND ")
				.append("sync").append("='0'");
		String[] col = null;
		Cursor cursor = contentResolver.query(QPIPhoneProvider.INSPECT_RECORD_URI, col, condition.toString(), null, null);
		NoticeLogger.info("inspect task record size:" + cursor.getCount());
		if (cursor!=null) {
			// 把游标移到首位
			cursor.moveToFirst();
			// 将记录集中所有数据条目遍历
			while (!cursor.isAfterLast()) {
				// Checked before each row, so a stop closes the cursor and leaves the current and
				// later rows unsynced for the next run.
				if (shouldStop) {
					cursor.close();
					return false;
				}
				// 将每个数据条目的各列加入HashMap对象
				Map<String, String> params = new HashMap<String, String>();
				// The task id is kept in a local because after a successful post it is the key for
				// marking both the relay row and its attachments.
				String taskId = cursor.getString(cursor.getColumnIndex("inspectTaskId"));
				params.put("taskId", taskId);
				params.put("relayTime", cursor.getString(cursor.getColumnIndex("relayTime")));
				params.put("relayUserId", cursor.getString(cursor.getColumnIndex("relayUserId")));
				// Column managerUserId is sent under the form key manageUserId.
				params.put("manageUserId", cursor.getString(cursor.getColumnIndex("managerUserId")));
				params.put("helpUserIds", cursor.getString(cursor.getColumnIndex("helpUserIds")));
				params.put("remark", cursor.getString(cursor.getColumnIndex("remark")));
				NoticeLogger.info("url:http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_uploadTaskRalayRecordTI.do?taskId=" + params.get("taskId") + "&relayTime="
						+ params.get("relayTime") + "&relayUserId=" + params.get("relayUserId") + "&manageUserId=" + params.get("manageUserId")
						+ "&helpUserIds=" + params.get("helpUserIds") + "&remark=" + params.get("remark"));
				InputStream inputStream = null;
				// Stays -1 when postForm returns null, which then leads to the failure branch
				// below.
				int result = -1;
				try {
					inputStream = HttpUtil.postForm("http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_uploadTaskRalayRecordTI.do", params);
					if (null != inputStream) {
						// Only a parsed value of 1 counts as success below; any other value,
						// including -1, fails the whole method.
						result = xmlParseTool.parseFlag2(inputStream);
						inputStream.close();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					cursor.close();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					cursor.close();
					return false;
				} finally {
					AppUtils.closeQuietly(inputStream);
				}
				NoticeLogger.info("submit TaskRalayRecord result:" + result);
				if (1 == result) {
					// Marking sync=1 keeps this row out of the next query; attachment rows whose
					// serverTaskDetailId equals this task id are set to status 4.
					ContentValues values = new ContentValues();
					values.put("sync", "1");
					String where = "inspectTaskId" + "=?";
					String[] params2 = new String[] { taskId };
					contentResolver.update(QPIPhoneProvider.INSPECT_RECORD_URI, values, where, params2);

					values.clear();
					values.put("status", "4");
					where = "serverTaskDetailId" + "=?";
					params2 = new String[] { taskId };
					contentResolver.update(QPIPhoneProvider.TASK_ATTACHMENTS_URI, values, where, params2);

					// The cursor advances only on success; every failure returns instead, so no
					// row is ever passed over while still unsynced.
					cursor.moveToNext();
				} else {
					// The failure is logged with the full form parameters before the method
					// returns false.
					UserActionLog.log("SBXJ", "Sync", "上传巡检任务记录失败 result:  " + result
							+ "\n url=http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_uploadTaskRalayRecordTI.do param:" + params.toString());
					cursor.close();
					return false;
				}
			}
			cursor.close();
		}
		UserActionLog.log("SBXJ", "Sync", "结束:上传巡检任务记录");
		return true;
	}

	// 上传巡检设备记录
	public boolean uploadEquipmentRecords() {
		// Passing null drops the task condition, so all of the user's unsynced equipment records
		// are sent.
		return uploadEquipmentRecordsForTask(null);
	}

	// 上传用于单一任务的巡检设备记录
	public boolean uploadEquipmentRecordsForTask(String taskId) {
		if (activity != null) {
			activity.runOnUiThread(new MessageRunnable(81, null, null, listener));
		}
		UserActionLog.log("SBXJ", "Sync", "开始:上传巡检设备记录");
		StringBuilder condition = new StringBuilder();
		condition.append("userId").append("='").append(mUserId).append("'").append(" AND ")
				.append("isSyncStatus").append("='0'");
		// When AppUtils.isEmpty(taskId) is false the task condition is appended; for example
		// taskId T1 and user u7 give userId='u7' AND isSyncStatus='0' AND taskId='T1'.
		if (!AppUtils.isEmpty(taskId)) {
			condition.append(" AND ").append("taskId").append("='").append(taskId).append("'");
		}
		String[] col = null;
		Cursor cursor = contentResolver.query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, col, condition.toString(), null, null);
		NoticeLogger.infoWithTag("task record size:", "" + cursor.getCount());
		int currIndex = 0;
		// An empty result skips the loop without calling moveToFirst; the cursor is still closed
		// below and true is returned.
		if (cursor != null && cursor.getCount() > 0) {
			// 把游标移到首位
			cursor.moveToFirst();
			// 将记录集中所有数据条目遍历
			Map<String, String> params;
			while (!cursor.isAfterLast()) {
				if (shouldStop) {
					cursor.close();
					return false;
				}
				params = new HashMap<String, String>();
				params.put("taskId", cursor.getString(cursor.getColumnIndex("taskId")));
				String recordId = cursor.getString(cursor.getColumnIndex("recordId"));
				params.put("recordId", recordId);
				params.put("submitTime", cursor.getString(cursor.getColumnIndex("submitTime")));
				// The record's userId column is sent under the form key currId.
				params.put("currId", cursor.getString(cursor.getColumnIndex("userId")));
				String deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
				// Null optional columns become empty strings so each of these keys is sent with a
				// value; taskId, recordId, submitTime, userId and gtformId are put exactly as
				// read, so they may be null.
				if (deviceId == null) {
					deviceId = "";
				}
				params.put("deviceId", deviceId);
				String recordDetail = cursor.getString(cursor.getColumnIndex("recordDetail"));
				if (recordDetail == null) {
					recordDetail = "";
				}
				params.put("recordDetail", recordDetail);
				String followId = cursor.getString(cursor.getColumnIndex("followId"));
				if (followId == null) {
					followId = "";
				}
				params.put("followId", followId);
				String patrolStatus = cursor.getString(cursor.getColumnIndex("patrolStatus"));
				if (patrolStatus == null) {
					patrolStatus = "";
				}
				params.put("patrolStatus", patrolStatus);
				// Column deviceStateId is sent under the form key deviceState.
				String deviceState = cursor.getString(cursor.getColumnIndex("deviceStateId"));
				if (deviceState == null) {
					deviceState = "";
				}
				params.put("deviceState", deviceState);
				String extendedResult = cursor.getString(cursor.getColumnIndex("extendedResult"));
				if (extendedResult == null) {
					extendedResult = "";
				}
				params.put("extendedResult", extendedResult);
				String roadId = cursor.getString(cursor.getColumnIndex("roadId"));
				if (roadId == null) {
					roadId = "";
				}
				params.put("roadId", roadId);
				String receiptsId = cursor.getString(cursor.getColumnIndex("receiptsId"));
				if (receiptsId == null) {
					receiptsId = "";
				}
				params.put("receiptsId", receiptsId);
				params.put("gtformId", cursor.getString(cursor.getColumnIndex("gtformId")));
				InputStream inputStream = null;
				int result = -1;
				try {
					inputStream = HttpUtil.postForm("http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_uploadDeviceCheckRecordTI.do", params);
					if (null != inputStream) {
						result = xmlParseTool.parseFlag2(inputStream);
						inputStream.close();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					cursor.close();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					cursor.close();
					return false;
				} finally {
					AppUtils.closeQuietly(inputStream);
				}
				NoticeLogger.infoWithTag("submit task detail result:", "" + result);
				if (1 == result) {
					ContentValues values = new ContentValues();
					// Success is recorded by recordId, and attachments are matched by that
					// recordId as serverTaskDetailId, unlike the relay and route uploads, which
					// match attachments by task id.
					values.put("isSyncStatus", "1");
					String where = "recordId" + "=?";
					String[] params2 = new String[] { recordId };
					contentResolver.update(QPIPhoneProvider.EQUIPMENT_RECORD_URI, values, where, params2);

					values.clear();
					values.put("status", "4");
					where = "serverTaskDetailId" + "=?";
					params2 = new String[] { recordId };
					contentResolver.update(QPIPhoneProvider.TASK_ATTACHMENTS_URI, values, where, params2);

					currIndex++;
					cursor.moveToNext();
				} else {
					UserActionLog.log("SBXJ", "Sync", "上传巡检设备记录失败 result" + result
							+ "\n url=http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_uploadDeviceCheckRecordTI.do"
							+ " param:" + params.toString());
					cursor.close();
					return false;
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		UserActionLog.log("SBXJ", "Sync", "结束:上传巡检设备记录");
		return true;
	}

	// 上传巡检路线信息表
	public boolean uploadRoadRecords() {
		// Passing null drops the task condition, so all of the user's unsynced route rows are
		// sent.
		return uploadRoadRecordsForTask(null);
	}

	public boolean uploadRoadRecordsForTask(String taskId) {
		if (activity != null) {
			activity.runOnUiThread(new MessageRunnable(116, null, null, listener));
		}
		UserActionLog.log("SBXJ", "Sync", "开始:上传巡检路线信息(任务状态)");
		StringBuilder condition = new StringBuilder();
		condition.append("userId").append("='").append(mUserId).append("'").append(" AND ")
				.append("isSyncStatus").append("='0'");
		if (!AppUtils.isEmpty(taskId)) {
			condition.append(" AND ").append("taskId").append("='").append(taskId).append("'");
		}
		String[] col = null;
		Cursor cursor = contentResolver.query(QPIPhoneProvider.INSPECT_ROAD_URI, col, condition.toString(), null, null);
		NoticeLogger.infoWithTag("road record size:", "" + cursor.getCount());
		if (cursor != null) {
			// 把游标移到首位
			cursor.moveToFirst();
			// 将记录集中所有数据条目遍历
			Map<String, String> params = null;
			while (!cursor.isAfterLast()) {
				if (shouldStop) {
					cursor.close();
					return false;
				}
				// 设置参数
				params = new HashMap<String, String>();
				// taskId2 holds each row's own task id and is separate from the optional filter
				// parameter taskId.
				String taskId2 = cursor.getString(cursor.getColumnIndex("taskId"));
				params.put("taskId", taskId2);
				String roadId = cursor.getString(cursor.getColumnIndex("roadId"));
				params.put("roadId", roadId);
				params.put("taskState", cursor.getString(cursor.getColumnIndex("taskState")));
				params.put("detail", cursor.getString(cursor.getColumnIndex("inspectDetail")));
				params.put("taskType", cursor.getString(cursor.getColumnIndex("taskType")));
				// helpUserInfo is sent only when non-empty; the other fields are put even when
				// their column is null.
				String helpUserInfo = cursor.getString(cursor.getColumnIndex("helpUserInfo"));
				if (!AppUtils.isEmpty(helpUserInfo)) {
					params.put("helpUserInfo", helpUserInfo);
				}
				// Column sub_time is sent as submitDate, and userId comes from preferences rather
				// than from the row.
				params.put("submitDate", cursor.getString(cursor.getColumnIndex("sub_time")));
				params.put("userId", mUserId);
				InputStream inputStream = null;
				int result = -1;
				try {
					inputStream = HttpUtil.postForm("http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_uploadRoadRecordTI.do", params);
					if (null != inputStream) {
						result = xmlParseTool.parseFlag2(inputStream);
						inputStream.close();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					cursor.close();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					cursor.close();
					return false;
				} finally {
					AppUtils.closeQuietly(inputStream);
				}
				NoticeLogger.infoWithTag("submit task detail result:", "" + result);
				if (1 == result) {
					ContentValues values = new ContentValues();
					values.put("isSyncStatus", "1");
					String where = "roadId" + "=? and " + "taskId" + "=?";
					String[] params2 = new String[] { roadId, taskId2 };
					// This marks only the row with this roadId in the current task.
					contentResolver.update(QPIPhoneProvider.INSPECT_ROAD_URI, values, where, params2);

					values.clear();
					values.put("status", "4");
					where = "serverTaskDetailId" + "=?";
					params2 = new String[] { taskId2 };
					contentResolver.update(QPIPhoneProvider.TASK_ATTACHMENTS_URI, values, where, params2);

					cursor.moveToNext();
				} else {
					UserActionLog.log("SBXJ", "Sync", "上传巡检路线信息(任务状态)失败 result: " + result
							+ "\n url=http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_uploadRoadRecordTI.do"
							+ " param:" + params.toString());
					cursor.close();
					return false;
				}
			}
			cursor.close();
		}

		UserActionLog.log("SBXJ", "Sync", "结束:上传巡检路线信息(任务状态)");
		return true;
	}

	// 上传巡检任务（任务状态）
	public boolean uploadTaskStates() {
		return uploadTaskStatesForTask(null);
	}

	// 上传用于单一任务的巡检任务（任务状态）
	public boolean uploadTaskStatesForTask(String taskId) {
		if (activity != null) {
			activity.runOnUiThread(new MessageRunnable(116, null, null, listener));
		}
		// 只上传任务状态为1和3（完成和关闭）的任务
		StringBuilder condition = new StringBuilder();
		// Example: user u7 with no task filter gives isSyncStatus='0' AND userId='u7' AND
		// taskState IN ('1','3').
		condition.append("isSyncStatus").append("='0'").append(" AND ").append("userId").append("='").append(mUserId)
				.append("'").append(" AND ").append("taskState").append(" IN ('1','3')");
		if (!AppUtils.isEmpty(taskId)) {
			condition.append(" AND ").append("taskId").append("='").append(taskId).append("'");
		}
		String[] col = null;
		Cursor cursor = contentResolver.query(QPIPhoneProvider.INSPECT_TASK_URI, col, condition.toString(), null, null);
		NoticeLogger.infoWithTag("inspect_task update count:", "" + cursor.getCount());
		if (cursor != null) {
			// On an empty result moveToFirst fails and isAfterLast is true, so the loop body never
			// runs and the method returns true; the relay and route loops behave the same way.
			cursor.moveToFirst();
			Map<String, String> params;
			String taskId2 = null;
			String taskState = null;
			while (!cursor.isAfterLast()) {
				if (shouldStop) {
					cursor.close();
					return false;
				}
				params = new HashMap<String, String>();
				taskId2 = cursor.getString(cursor.getColumnIndex("taskId"));
				params.put("taskId", taskId2);
				taskState = cursor.getString(cursor.getColumnIndex("taskState"));
				params.put("taskState", taskState);
				InputStream inputStream = null;
				int result = -1;
				try {
					inputStream = HttpUtil.postForm("http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_uploadTaskStateTI.do", params);
					if (null != inputStream) {
						result = xmlParseTool.parseFlag2(inputStream);
						inputStream.close();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					AppUtils.closeQuietly(inputStream);
				}
				NoticeLogger.infoWithTag("submit inspect taskState result: ", "" + result);
				if (1 == result) {
					ContentValues values = new ContentValues();
					values.put("isSyncStatus", "1");
					// The user id is written into the clause while the task id is a selection
					// argument; task-state uploads update no attachment rows.
					String where = "taskId" + "=? and " + "userId" + "='" + mUserId + "'";
					String[] params2 = new String[] { taskId2 };
					contentResolver.update(QPIPhoneProvider.INSPECT_TASK_URI, values, where, params2);

					cursor.moveToNext();
				} else {
					UserActionLog.log("SBXJ", "Sync", "上传关闭和完成的任务result: " + result
							+ "\n url=http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_uploadTaskStateTI.do"
							+ " param:" + params.toString());
					cursor.close();
					return false;
				}
			}
			cursor.close();
		}
		return true;
	}

	/**
	 * 上传附件
	 */
	public boolean uploadAttachments() {
		if (activity != null) {
			activity.runOnUiThread(new MessageRunnable(56, null, null, listener));
		}
		// A new FileUploader and AttachmentUploader are built on every call.
		FileUploader fileUploader = new FileUploader(mContext, listener);
		AttachmentUploader attachmentUploader = new AttachmentUploader(mContext, null, fileUploader);
		// A stop is checked before each of the four categories; their upload results are not read,
		// so the method returns true whenever no stop is seen.
		if (shouldStop) {
			return false;
		}
		attachmentUploader.uploadAttachments((String[]) null, "INSPECTSOUTE_ATTACHMENT");

		if (shouldStop) {
			return false;
		}
		attachmentUploader.uploadAttachments((String[]) null, "INSPECTTASK_ATTACHMENT");
		if (shouldStop) {
			return false;
		}
		attachmentUploader.uploadAttachments((String[]) null, "FIELD_ATTACHMENT");
		if (shouldStop) {
			return false;
		}
		attachmentUploader.uploadAttachments((String[]) null, "RELAY_ATTACHMENT");
		return true;
	}

}
