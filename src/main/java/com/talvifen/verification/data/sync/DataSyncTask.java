package com.talvifen.verification.data.sync;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.SyncCallback;
import com.talvifen.model.CloseReason;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.ProblemItem;
import com.talvifen.model.QpiTask;
import com.talvifen.model.TaskAttachment;
import com.talvifen.model.TaskChecker;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.net.HttpUtil;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads QPI check tasks, their details and attachment records, close reasons and problem
 * types from the server into the provider (the download side; TaskSyncManager uploads).
 */
public class DataSyncTask implements SyncCallback {

	private static final String TAG = "DataSyncTask";
	private static final String QPI = "http://203.0.113.10:5902/qpi/";
	private static final String AUTHORITY = "com.talvifen.provider.qpiprovider.phone";

	private final Context mContext;
	private final Activity activity;
	private final MessageRunnable.MessageListener2 listener;
	private final ContentResolver contentResolver;
	private final XmlParseTool xmlParseTool = new XmlParseTool();
	private final String mUserId;
	private final String mUserAccount;
	private volatile boolean shouldStop = false;

	public DataSyncTask(Context context, MessageRunnable.MessageListener2 listener) {
		this.mContext = context;
		this.listener = listener;
		this.activity = context instanceof Activity ? (Activity) context : null;
		this.contentResolver = context.getContentResolver();
		this.mUserId = QPIApplication.getPreference("userId", "");
		this.mUserAccount = QPIApplication.getPreference("userAccount", "");
	}

	@Override
	public void onSyncComplete() {
		shouldStop = true;
	}

	/** Tasks of the given statuses (comma list), then their details; 52 on success, 31 on failure. */
	public boolean startSync(String statuses) {
		boolean result = syncTasks(statuses);
		post(result ? 52 : 31);
		return result;
	}

	/** Tasks of the given statuses (comma list, e.g. "1,2") with their details. */
	public boolean syncTasks(String statuses) {
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			List<String> taskIds = loadTasks(QPI + "sync_SyncDailyTask_getDailyTaskTI.do?userId=" + mUserId
					+ "&status=" + statuses, ops);
			contentResolver.applyBatch(AUTHORITY, ops);
			for (String taskId : taskIds) {
				if (shouldStop || !downloadTaskDetails(taskId)) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "syncTasks", e);
			return false;
		}
	}

	/** Adds to operations the insert of task taskId when it is not stored yet. */
	public void loadTaskOperations(String taskId, ArrayList<ContentProviderOperation> operations) {
		try {
			loadTasks(QPI + "sync_SyncDailyTask_getDailyTaskTI.do?taskId=" + taskId, operations);
		} catch (Exception e) {
			Log.e(TAG, "loadTaskOperations", e);
		}
	}

	/** Called once a task's row is stored: fetches its details. */
	public boolean completeTaskDownload(String taskId) {
		return downloadTaskDetails(taskId);
	}

	public boolean syncTaskDetail(String taskId) {
		return downloadTaskDetails(taskId);
	}

	/** Stores the check records (qpi_detail) of task taskId that are not stored yet, with their attachments. */
	public boolean downloadTaskDetails(String taskId) {
		try {
			InputStream is = XmlParseTool.openUrlStream(QPI + "sync_SyncDailyTask_getTaskDetailListTI.do?taskId=" + taskId, true);
			if (is == null) {
				return false;
			}
			List<InspectionRecord> details;
			try {
				details = xmlParseTool.parseTaskDetailList(is);
			} finally {
				is.close();
			}
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			List<String> detailIds = new ArrayList<String>();
			for (InspectionRecord detail : details == null ? Collections.<InspectionRecord>emptyList() : details) {
				String detailId = detail.getServerTaskDetailId();
				if (exists(QPIPhoneProvider.TASK_DETAIL_URI, "serverTaskDetailId", detailId)) {
					continue;
				}
				ContentValues values = new ContentValues();
				values.put("serverTaskId", detail.getServerTaskId());
				values.put("serverTaskDetailId", detailId);
				values.put("submitTime", detail.getSubmitTime());
				values.put("checkerAccount", detail.getCheckerAccount());
				values.put("checkerName", detail.getCheckerName());
				values.put("checkType", detail.getCheckType());
				values.put("record", detail.getRecord());
				values.put("taskDeadline", detail.getDeadline());
				values.put("attachments", detail.getAttachments());
				values.put("conclusion", detail.getConclusion());
				values.put("opinion", detail.getOpinion());
				values.put("toPunishScore", detail.getToPunishScore());
				values.put("reCheckerAccountName", detail.getReCheckerAccountName());
				values.put("punishAccountName", detail.getPunishPerson());
				values.put("problemTypeId", detail.getProblemTypeId());
				values.put("problemTypeName", detail.getProblemTypeName());
				values.put("fileId", detail.getFileId());
				values.put("taskDetailIsFirst", AppUtils.isEmpty(detail.getIsFirst()) ? "" : detail.getIsFirst());
				values.put("sync", "1");
				ops.add(ContentProviderOperation.newInsert(QPIPhoneProvider.TASK_DETAIL_URI).withValues(values).build());
				detailIds.add(detailId);
			}
			if (!downloadAttachments(detailIds, ops, "ATTACHMENT_TYPE_QPI_RECORD")) {
				return false;
			}
			contentResolver.applyBatch(AUTHORITY, ops);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "downloadTaskDetails", e);
			return false;
		}
	}

	public boolean downloadAttachments(List<String> recordIds, ArrayList<ContentProviderOperation> operations,
			String attachmentType) {
		return downloadAttachments(recordIds, operations, attachmentType, true);
	}

	public boolean syncAttachments(List<String> recordIds, ArrayList<ContentProviderOperation> operations,
			String attachmentType) {
		return downloadAttachments(recordIds, operations, attachmentType, true);
	}

	public boolean saveAttachments(List<String> recordIds, ArrayList<ContentProviderOperation> operations,
			String attachmentType, boolean downloadFiles) {
		return downloadAttachments(recordIds, operations, attachmentType, downloadFiles);
	}

	/**
	 * Adds to operations one qpi_attachments row (status "3": from the server) per file of the
	 * records that is not stored yet; with downloadFiles the file itself is fetched now.
	 */
	public boolean downloadAttachments(List<String> recordIds, ArrayList<ContentProviderOperation> operations,
			String attachmentType, boolean downloadFiles) {
		if (recordIds == null || recordIds.isEmpty()) {
			return true;
		}
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("recordIds", AppUtils.joinQuoted(recordIds, ""));
			params.put("attachmentType", attachmentType);
			InputStream is = xmlParseTool.postForm(QPI + "sync_SyncDailyTask_getFileListTI.do", params, false);
			if (is == null) {
				return false;
			}
			List<TaskAttachment> files;
			try {
				files = xmlParseTool.parseFileList(is);
			} finally {
				is.close();
			}
			for (TaskAttachment file : files == null ? Collections.<TaskAttachment>emptyList() : files) {
				if (shouldStop) {
					return false;
				}
				if (exists(QPIPhoneProvider.TASK_ATTACHMENTS_URI, "fileId", file.getFileId())) {
					continue;
				}
				ContentValues values = new ContentValues();
				values.put("serverTaskDetailId", file.getTaskDetailId());
				values.put("attachmentType", attachmentType);
				values.put("userAccount", mUserAccount);
				values.put("fileId", file.getFileId());
				values.put("type", file.getType());
				values.put("netPath", file.getFileName());
				values.put("doModified", file.getDoModified());
				values.put("status", "3");
				if (downloadFiles) {
					values.put("savePath", HttpUtil.downloadFile(file.getFileId(), null));
				}
				operations.add(ContentProviderOperation.newInsert(QPIPhoneProvider.TASK_ATTACHMENTS_URI)
						.withValues(values).build());
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "downloadAttachments", e);
			return false;
		}
	}

	/** The people whose rectification of item qpiId at the check points waits for review. */
	public ArrayList<TaskChecker> downloadCheckRecords(String qpiId, String checkPointId, String userId) {
		try {
			InputStream is = XmlParseTool.openUrlStream(QPI + "sync_SyncDailyTask_getCheckedListTI.do?qpiId=" + qpiId
					+ "&checkPointId=" + checkPointId + "&userId=" + userId, true);
			if (is == null) {
				return null;
			}
			try {
				return xmlParseTool.parseCheckedList(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "downloadCheckRecords", e);
			return null;
		}
	}

	/** The check points (duty locations with their beacons) of the user. */
	public boolean downloadData() {
		return new TaskDownloadManager(mContext, listener).downloadDutyLocations();
	}

	/** Replaces closeTaskReasonTable with the server's close reasons. */
	public boolean syncCloseReasons() {
		try {
			InputStream is = XmlParseTool.openUrlStream(QPI + "sync_SyncDailyTask_getCloseReasonListTI.do?userId=" + mUserId, true);
			if (is == null) {
				return false;
			}
			ArrayList<CloseReason> reasons = xmlParseTool.parseCloseReasons(is);
			is.close();
			if (reasons == null) {
				return false;
			}
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation.newDelete(QPIPhoneProvider.CLOSE_TASK_TABLE_URI).build());
			for (CloseReason reason : reasons) {
				ops.add(ContentProviderOperation.newInsert(QPIPhoneProvider.CLOSE_TASK_TABLE_URI)
						.withValue("closeReasonId", reason.getCloseReasonId())
						.withValue("closeReasonCode", reason.getCloseReasonCode())
						.withValue("closeReasonState", reason.getCloseReasonState())
						.withValue("closeReasonName", reason.getCloseReasonName()).build());
			}
			contentResolver.applyBatch(AUTHORITY, ops);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "syncCloseReasons", e);
			return false;
		}
	}

	/** Replaces the user's rows of problem_type_table with the server's problem types. */
	public boolean syncProblemTypes() {
		try {
			InputStream is = XmlParseTool.openUrlStream(QPI + "sync_SyncDailyTask_getProblemTypeListTI.do?userId=" + mUserId, true);
			if (is == null) {
				return false;
			}
			ArrayList<ProblemItem> types = xmlParseTool.parseQuestionSorts(is);
			is.close();
			if (types == null) {
				return false;
			}
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation.newDelete(QPIPhoneProvider.PROBLEM_TYPE_URI)
					.withSelection("userId=?", new String[] { mUserId }).build());
			for (ProblemItem type : types) {
				ops.add(ContentProviderOperation.newInsert(QPIPhoneProvider.PROBLEM_TYPE_URI)
						.withValue("problemTypeId", type.getProblemId())
						.withValue("problemTypeName", type.getProblemName())
						.withValue("problemTypeLimitDay", type.getProblemLimitDay())
						.withValue("problemTypeState", type.getState())
						.withValue("isMaintain", type.getIsMaintain())
						.withValue("userId", mUserId).build());
			}
			contentResolver.applyBatch(AUTHORITY, ops);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "syncProblemTypes", e);
			return false;
		}
	}

	/** Adds the insert of every listed task not stored yet (a stored one takes the server's state); returns the ids of all listed tasks. */
	private List<String> loadTasks(String url, ArrayList<ContentProviderOperation> operations) throws Exception {
		List<String> taskIds = new ArrayList<String>();
		InputStream is = XmlParseTool.openUrlStream(url, true);
		if (is == null) {
			throw new Exception("task list unavailable");
		}
		List<QpiTask> tasks;
		try {
			tasks = xmlParseTool.parseTaskList(is);
		} finally {
			is.close();
		}
		for (QpiTask task : tasks == null ? Collections.<QpiTask>emptyList() : tasks) {
			String taskId = task.getTaskId();
			taskIds.add(taskId);
			if (exists(QPIPhoneProvider.TASK_URI, "serverTaskId", taskId)) { // unless it has changes left to upload
				operations.add(ContentProviderOperation.newUpdate(QPIPhoneProvider.TASK_URI).withValue("status", task.getStatus())
						.withSelection("serverTaskId=? AND sync='1'", new String[] { taskId }).build());
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("serverTaskId", taskId);
			values.put("status", task.getStatus());
			values.put("inspector", task.getInspector());
			values.put("qpiId", task.getQpiId());
			values.put("domain", task.getDomain());
			values.put("category", task.getCategory());
			values.put("startTime", task.getStartTime());
			values.put("endTime", task.getEndTime());
			values.put("submitTime", task.getSubmitTime());
			values.put("project", task.getProject());
			values.put("projectId", task.getProjectId());
			values.put("taskPositionId", task.getPositionId());
			values.put("score", task.getScore());
			values.put("frequece", task.getFrequece());
			values.put("originaluserAccount", task.getOriginaluserAccount());
			values.put("checkerAccount", task.getCheckerAccount());
			values.put("checkerName", task.getCheckerName());
			values.put("userAccount", task.getInspectorAccount());
			values.put("sync", "1");
			values.put("taskFrom", taskFrom(task.getInitFlag()));
			values.put("checkedFlag", mUserAccount.equals(task.getInspectorAccount()) ? "1" : "2");
			operations.add(ContentProviderOperation.newInsert(QPIPhoneProvider.TASK_URI).withValues(values).build());
		}
		return taskIds;
	}

	private boolean exists(android.net.Uri uri, String column, String value) {
		Cursor c = contentResolver.query(uri, new String[] { "_id" }, column + "=?", new String[] { value }, null);
		if (c == null) {
			return false;
		}
		boolean found = c.getCount() > 0;
		c.close();
		return found;
	}

	private void post(int what) {
		if (activity != null && listener != null) {
			activity.runOnUiThread(new MessageRunnable(what, null, null, listener));
		}
	}

	/** The task's origin as the push receivers map it: 0 system, 1 terminal, 2 inspection, 3 distribution, 4 patrol, 6 CRM. */
	private static String taskFrom(String initFlag) {
		if ("terGeneration".equals(initFlag)) {
			return "1";
		} else if ("quaGeneration".equals(initFlag)) {
			return "2";
		} else if ("disGeneration".equals(initFlag)) {
			return "3";
		} else if ("patrolGeneration".equals(initFlag)) {
			return "4";
		} else if ("crmGeneration".equals(initFlag)) {
			return "6";
		}
		return "0";
	}
}
