/*
 * Saves one inspection record to local content-provider tables on a background thread, then hands
 * the task to upload and closes the calling screen. onPreExecute shows a progress dialog.
 * doInBackground then creates the task row if the task has no id yet, and inserts or updates the
 * detail row. It recomputes the task's score and location list, updates the task row, stores
 * attachments and refreshes colleague history. onSubmitFinished dismisses the dialog, may start a
 * sync for the task, and returns a result to the activity. The task id and the id field written in
 * the background are read afterwards on the UI thread.
 */
package com.talvifen.companytask.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.QpiTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.task.MaintainTaskRecordManager;
import com.talvifen.util.AppUtils;
import com.talvifen.verification.data.sync.SingleTaskSyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TaskSubmitter extends AsyncTask<Void, Void, Void> {
	private QpiTask task = null;
	private InspectionRecord detail = null;
	private ArrayList<String> attachments = null;
	private ContentResolver contentResolver = null;
	private String mUserAccount = null;
	private String mUserName = null;
	private String userId = null;
	private ProjectInfo project = null;
	private String qpiId = null;
	private ProgressDialog progressDialog = null;
	private Context context = null;
	/**
	 * Row _id of the task, looked up after the task update; it stays -1 if no row matches, which
	 * changes the result extra sent to the activity.
	 */
	private long id = -1;
	/**
	 * Starts as the parsed constructor value and is replaced in doInBackground by the recomputed
	 * score whenever the task row is found.
	 */
	private double totalScore = 0.0;
	private ArrayList<String> locationIdList = null;
	
	public TaskSubmitter(QpiTask task, InspectionRecord detail, ArrayList<String> attachments,
			Context context, ProjectInfo project, String qpiId, String totalScore, ArrayList<String> locationIdList) {
		this.task = task;
		this.detail = detail;
		this.attachments = attachments;
		this.context = context;

		contentResolver = context.getContentResolver();
		
		// Account values default to "" when absent, so later puts store empty strings rather than
		// null.
		SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
		mUserAccount = sharedPreferences.getString("userAccount", "");
		mUserName = sharedPreferences.getString("userName", "");
		userId = sharedPreferences.getString("userId", "");
		this.project = project;
		this.qpiId = qpiId;
		this.locationIdList = locationIdList;
		
		// Any unparseable or null score string falls back to 0.0; for example "abc" gives 0.0.
		try {
			this.totalScore = Double.parseDouble(totalScore);
		} catch (Exception e) {
			this.totalScore = 0.0;
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		// An empty task id means the task has no row yet; newTask and taskDetailIsFirst carry that
		// fact into the sync and summary branches further down.
		String taskId = task.getTaskId();
		String locationIds = detail.getLocationIds();

		int newTask = 0;

		String taskDetailIsFirst = "0";
		if (AppUtils.isEmpty(taskId)) {
			newTask = 1;
			taskDetailIsFirst = "1";
			// 生成数据库表ServderTaskId
			taskId = AppUtils.generateUuid();
			// The passed task is given the new id, so the task update and the later sync both
			// address this new row.
			task.setTaskId(taskId);
			ContentValues values = new ContentValues();
			values.put("serverTaskId", taskId);
			values.put("userAccount", mUserAccount);
			values.put("inspector", mUserName);
			values.put("originaluserAccount", mUserAccount);
			
			
			// Both dates default to today and are replaced by the company task's dates when a row
			// matches the rule id; only the first matching row is read.
			String startTime = null;
			String endTime = null;
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			java.util.Date date = new Date(System.currentTimeMillis());
			startTime = df.format(date);
			endTime = df.format(date);
			Cursor cursor = contentResolver.query(QPIPhoneProvider.COMPANY_TASK_URI,
					new String[] { "companyTaskStartDate", "companyTaskEndDate"},
					"companyTaskId=?", new String[] { String.valueOf(task.getRuleId()) }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					startTime = cursor.getString(cursor.getColumnIndex("companyTaskStartDate"));
					endTime = cursor.getString(cursor.getColumnIndex("companyTaskEndDate"));
				}
				cursor.close();
			}
			values.put("startTime", startTime);
			values.put("endTime", endTime);
			
			// Submit time reuses the same instant as the dates, with time of day added.
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			values.put("submitTime", df.format(date));
			
			values.put("project", project.getProjectName());
			values.put("projectId", project.getProjectId());
			
			// Domain, category and score are copied only when a matching QPI row exists; qpiId is
			// stored either way.
			Cursor qpiCursor = contentResolver.query(QPIPhoneProvider.QPI_LIST_URI,
					new String[] { "qpiId", "domain",
							"category", "score" },
					"qpiId = ? ", new String[] { String.valueOf(qpiId) }, null);
			values.put("qpiId", qpiId);
			if (qpiCursor != null) {
				if (qpiCursor.moveToFirst()) {
					values.put("domain", qpiCursor.getString(qpiCursor
							.getColumnIndex("domain")));
					values.put("category", qpiCursor.getString(qpiCursor
							.getColumnIndex("category")));
					values.put("score", qpiCursor.getString(qpiCursor
							.getColumnIndex("score")));
				}
				qpiCursor.close();
			}
			// These initial codes can be overwritten by the sync decision below, which for a new
			// task writes "3" or "4".
			values.put("status", String.valueOf(1));
			values.put("sync", "3");
			values.put("taskFrom", "2");
			values.put("taskCompanyTaskId", AppUtils.nullToEmpty(task.getRuleId()));
			if (!AppUtils.isEmpty(locationIds)) {
				values.put("taskDevicePatrAddrIds", locationIds);
			}
			values.put("taskCompanyScore", totalScore);
			contentResolver.insert(QPIPhoneProvider.TASK_URI, values);
		}

		// One submit time is shared by the detail insert and the task update.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String submitTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));
		
		String taskDetailId = detail.getServerTaskDetailId();
		// These detail columns are used for both the insert path and the update path.
		ContentValues values = new ContentValues();
		values.put("userAccount", mUserAccount);
		values.put("conclusion", detail.getConclusion());
		values.put("opinion", detail.getOpinion());
		values.put("reCheckerAccountName", detail.getReCheckerAccountName());
		values.put("reCheckerAccount", detail.getReCheckerAccount());
		values.put("checkType", detail.getCheckType());
		values.put("checkerName", mUserName);
		values.put("taskDeadline", detail.getDeadline());
		values.put("checkerAccount", mUserAccount);
		values.put("record", detail.getRecord());
		values.put("taskDetailScore", detail.getScore());

		if (!AppUtils.isEmpty(locationIds)) {
			values.put("devicePatrAddrIds", locationIds);
		}

		String fileId = detail.getFileId();
		// The voice attachment row is inserted only when no row with this fileId exists, so
		// resubmitting the same record does not duplicate it.
		if (!AppUtils.isEmpty(fileId)) {
			Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, null,
					"fileId=?", new String[] { fileId }, null);
			if (cursor.getCount() <= 0) {
				// Register the voice record as an attachment of this detail
				ContentValues attachmentValues = new ContentValues();
				attachmentValues.put("serverTaskDetailId", taskDetailId);
				attachmentValues.put("attachmentType",
						"ATTACHMENT_TYPE_QPI_RECORD");
				attachmentValues.put("userAccount", mUserAccount);
				attachmentValues.put("localPath", fileId 
						+ ".amr");
				attachmentValues.put("status", "3");
				attachmentValues.put("type", String.valueOf(3));
				attachmentValues.put("fileId", fileId);
				attachmentValues.put("size", "0");
				attachmentValues.put("unloadFlag", "0");
				attachmentValues.put("doModified", "0");
				contentResolver.insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, attachmentValues);
			}
			values.put("fileId", fileId);
			cursor.close();
		}

		// A null problem type is stored as an empty string.
		String problemTypeId = detail.getProblemTypeId();
		if (problemTypeId == null) {
			problemTypeId = "";
		}
		values.put("problemTypeId", problemTypeId);

		// Events "2" and "3" add punishment fields, with punishAccount always blanked.
		if ((String.valueOf(2)).equals(detail.getRecordEvent())
				|| (String.valueOf(3)).equals(detail.getRecordEvent())) {
			values.put("punishAccountName", detail.getPunishAccountName());
			values.put("toPunishScore", detail.getToPunishScore());
			values.put("punishAccount", "");
		}

		if ((String.valueOf(0)).equals(detail.getRecordEvent())) {
			values.put("sync", "2");
		} else {
			values.put("sync", "0");
		}

		String recordEvent = detail.getRecordEvent();
		// Status mapping: event "2" or "3" gives 2, event "1" gives 3, and any other value,
		// including null, keeps 0.
		values.put("status", 0);
		if (!(String.valueOf(2)).equals(recordEvent)
				&& !(String.valueOf(3)).equals(recordEvent)) {
			if ((String.valueOf(1)).equals(detail.getRecordEvent())) {
				values.put("status", 3);
			}
		} else {
			values.put("status", 2);
		}

		// Holds the detail's previous score when updating, so the task total can swap it out; it
		// stays 0 for a new detail.
		double oldScore = 0;
		if (AppUtils.isEmpty(taskDetailId)) {
			taskDetailId = AppUtils.generateUuid();
			values.put("serverTaskId", taskId);
			values.put("serverTaskDetailId",taskDetailId);
			values.put("submitTime", submitTime);

			// The attachments flag is "1" only when at least one path was passed.
			if (attachments != null && attachments.size() > 0) {
				values.put("attachments", "1");
			} else {
				values.put("attachments", "0");
			}
			
			String longitude = "", latitude = "";

			// Coordinates stay empty when the application instance is null.
			QPIApplication app = QPIApplication.getInstance();
			if (app != null) {
				longitude = app.getLongitude();
				latitude = app.getLatitude();
			}

			values.put("latitude", latitude);
			values.put("longitude", longitude);
			
			// The first detail of a task is marked as such
			if (!"1".equals(taskDetailIsFirst)) {
				// Counts detail rows already stored for this task before the insert, since the new
				// row would otherwise count itself; zero rows makes this detail the first.
				Cursor c = contentResolver.query(QPIPhoneProvider.TASK_DETAIL_URI,
						new String[]{"_id"}, "serverTaskId=?", 
						new String[]{taskId}, null);
				if (c != null) {
					if (c.getCount() <= 0) {
						taskDetailIsFirst = "1";
					}
					c.close();
				} 
			}
			values.put("taskDetailIsFirst", taskDetailIsFirst);
			contentResolver.insert(QPIPhoneProvider.TASK_DETAIL_URI, values);
		} else {
			// On update the flag is only ever set to "1", so an existing "1" is never cleared.
			if (attachments != null && attachments.size() > 0) {
				values.put("attachments", "1");
			}
			String selection = "serverTaskDetailId = ? ";
			String[] selectionArgs = new String[]{taskDetailId};
			String[] projection = new String[]{"taskDetailScore"};
			// The old score must be read before the update below overwrites it; an unparseable
			// value leaves oldScore at 0.
			Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_DETAIL_URI, projection, selection, selectionArgs, null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					try {
						oldScore = Double.parseDouble(cursor.getString(0));
					} catch (Exception e) {}
				}
				cursor.close();
			}
			contentResolver.update(QPIPhoneProvider.TASK_DETAIL_URI,
					values, selection, selectionArgs);
		}

		Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_URI,
				new String[]{"taskCompanyScore",
				"taskDevicePatrAddrIds"}, 
				"serverTaskId=?", new String[]{taskId}, null);
		String oldLocationIds = "";
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				double oldTotalScore = 0;
				try {
					oldTotalScore = Double
							.parseDouble(cursor
							.getString(cursor
									.getColumnIndex("taskCompanyScore")));
				} catch (Exception e) {}
				
				double score = 0;
				try {
					score = Double.parseDouble(detail.getScore());
				} catch (Exception e) {}
				
				// Example: stored total 90, new detail score 5, old score 3 gives 90 - 5 + 3 = 88.
				// A stored total of 2 with score 5 and no old score gives -3, clamped to 0. With
				// no task row, the constructor value is kept.
				totalScore = oldTotalScore - score + oldScore;
				if (totalScore <= 0) {
					totalScore = 0;
				}
				
				oldLocationIds = cursor.getString(cursor
						.getColumnIndex("taskDevicePatrAddrIds"));
			}
			cursor.close();
		}
		
		// Stored location ids are kept in the form ",id1,id2,"
		if (!AppUtils.isEmpty(oldLocationIds)) {
			// Example: "a,b" becomes ",a,b,", so each id can be matched with commas on both sides.
			if (!oldLocationIds.startsWith(",")) {
				oldLocationIds = "," + oldLocationIds;
			}
			if (!oldLocationIds.endsWith(",")) {
				oldLocationIds = oldLocationIds + ",";
			}
		}
		
		// Example: ",a," merged with [b, a, ""] gives ",a,b,". Empty entries are skipped, and the
		// comma-wrapped check keeps "1" from matching inside "12".
		if (locationIdList != null && locationIdList.size() > 0) {
			if (AppUtils.isEmpty(oldLocationIds)) {
				oldLocationIds = ",";
			}
			for (String location : locationIdList) {
				if (!AppUtils.isEmpty(location) && !oldLocationIds.contains("," + location + ",")) {
					oldLocationIds += location + ",";
				}
			}
		}
		
		ContentValues taskValues = new ContentValues();
		// The merged list is always written, even when it is empty.
		taskValues.put("taskDevicePatrAddrIds", oldLocationIds);
		
		// Events "2"/"3" set taskDetailStatus 2 and "1" sets 3; the task-level summary fields are
		// copied from this detail only when it is the task's first detail.
		if ((String.valueOf(2)).equals(detail.getRecordEvent())
				|| (String.valueOf(3)).equals(detail.getRecordEvent())) {
			taskValues.put("status", task.getStatus());
			taskValues.put("taskDetailStatus", 2);
			if ("1".equals(taskDetailIsFirst)) {
				taskValues.put("taskDetailRecord", detail.getRecord());
				taskValues.put("taskDetailConclusional", detail.getConclusion());
				taskValues.put("taskDetailPunishAccount", detail.getPunishAccountName());
				taskValues.put("taskDetialPunishScore", detail.getToPunishScore());
				taskValues.put("taskDetailDeadLine", detail.getDeadline());
			}
		} else if ((String.valueOf(1)).equals(detail.getRecordEvent())) {
			taskValues.put("status", task.getStatus());
			taskValues.put("taskDetailStatus", 3);
			if ("1".equals(taskDetailIsFirst)) {
				taskValues.put("taskDetailRecord", detail.getRecord());
				taskValues.put("taskDetailConclusional", detail.getConclusion());
			}
		}
		// The task's inspector becomes the rechecker's name only when the recheck goes to a
		// different account.
		String reCheckerAccount = detail.getReCheckerAccount();
		if (!AppUtils.isEmpty(reCheckerAccount)
				&& !reCheckerAccount.equals(mUserAccount)) {
			taskValues.put("inspector", detail.getReCheckerAccountName());
		}
		taskValues.put("submitTime", submitTime);
		String taskSyncStatus = null;
		Cursor c = contentResolver.query(QPIPhoneProvider.TASK_URI,
				new String[] { "sync", "originaluserAccount" },
				"serverTaskId = ?", new String[] { taskId }, null);
		c.moveToFirst();
		if (!c.isAfterLast()) {
			taskSyncStatus = c.getString(0);
		}
		c.close();
		// For an event other than "0": a new task gets "3", while an existing task stored as "4"
		// gets "3" and one stored as anything but "0" or "3" gets "0". For event "0": a new task
		// gets "4", and an existing task stored as "1" gets "0". All other cases leave sync
		// untouched.
		if (!(String.valueOf(0)).equals(detail.getRecordEvent())) {
			if (newTask == 0) {
				if ("4".equals(taskSyncStatus)) {
					taskValues.put("sync", "3");
				} else if (!"0".equals(taskSyncStatus) && !"3".equals(taskSyncStatus)) {
					taskValues.put("sync", "0");
				}
			} else {
				taskValues.put("sync", "3");
			}
		} else {
			if (newTask != 0) {
				taskValues.put("sync", "4");
			} else if ("1".equals(taskSyncStatus)) {
				taskValues.put("sync", "0");
			}
		}

		// A rechecker marks the task as a problem; readTime is cleared for event "1" with a
		// rechecker, or for event "2" in any case.
		if (!AppUtils.isEmpty(detail.getReCheckerAccount())) {
			taskValues.put("isProblem", "1");
			taskValues.put("problemSource", "0");
			taskValues.put("taskDetailreCheckerAccount", detail.getReCheckerAccount());
			if (String.valueOf(1).equals(recordEvent)) {
				taskValues.put("readTime", "");
			}
		}
		
		if (String.valueOf(2).equals(recordEvent)) {
			taskValues.put("readTime", "");
		}

		String selection = "serverTaskId = ?";
		taskValues.put("taskCompanyScore", totalScore);
		
		// task.getTaskId() equals taskId here, because it was either read from the task or set on
		// it when the task row was created.
		contentResolver.update(QPIPhoneProvider.TASK_URI, taskValues, selection, new String[] { task.getTaskId() });

		c = contentResolver.query(QPIPhoneProvider.TASK_URI,
				new String[] { "_id" }, "serverTaskId=?", new String[] { taskId }, null);

		if (c != null) {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				id = c.getLong(0);
			}
			c.close();
		}

		if (attachments != null && attachments.size() > 0) {
			// Paths whose media type is 0 are skipped. Each stored path gets a fresh fileId, and
			// doModified is "1" when the path contains "self_modified_".
			for (int i = 0; i < attachments.size(); i++) {
				String attachmentPath = attachments.get(i);
				int type = AppUtils.getMediaType(attachmentPath);
				if (type != 0) {
					ContentValues attachmentValues = new ContentValues();
					attachmentValues.put("serverTaskDetailId",
							taskDetailId);
					attachmentValues.put("attachmentType",
							"QPI_ATTACHMENT");
					attachmentValues.put("userAccount", mUserAccount);
					attachmentValues.put("localPath", attachmentPath);
					attachmentValues.put("status",
							"3");
					attachmentValues.put("type", String.valueOf(type));
					attachmentValues.put("doModified",
							(attachmentPath.contains("self_modified_")) ? "1"
									: "0");
					attachmentValues.put("fileId", AppUtils.generateUuid());
					attachmentValues.put("size", "0");
					attachmentValues.put("unloadFlag", "0");
					contentResolver.insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
							attachmentValues);
				}
			}
		}

		MaintainTaskRecordManager maintainTaskRecordManager = new MaintainTaskRecordManager(context);
		// The rechecker's history is stamped with the current epoch milliseconds as a string.
		maintainTaskRecordManager.updateColleagueHistory(detail.getReCheckerAccount(), System.currentTimeMillis() + "");
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// Result handling is routed through onSubmitFinished so it can be overridden separately.
		onSubmitFinished(result);
	}

	protected void onSubmitFinished(Void result) {
		super.onPostExecute(result);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// On Wi-Fi the task is always synced. On other networks it is synced only when the
		// uploadTask3GPermission preference is true and a connection exists; otherwise no upload
		// starts here. Each SingleTaskSyncTask is built on the UI thread when its Runnable is
		// created.
		if (AppUtils.isWifiConnected(context)) {
			ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {
				
				SingleTaskSyncTask syncSingleTask = new SingleTaskSyncTask(
						context, null);

				@Override
				public void run() {
					syncSingleTask.syncSingleTask(task.getTaskId());
				}
			});
		} else if (QPIApplication.getBoolean("uploadTask3GPermission", false)) {
			if (AppUtils.isNetworkConnected(context)) {
				ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {
					
					SingleTaskSyncTask syncSingleTask = new SingleTaskSyncTask(
							context, null);

					@Override
					public void run() {
						syncSingleTask.syncSingleTask(task.getTaskId());
					}
				});
			}
		}

		// The context must be a BaseActivity, or this cast throws ClassCastException.
		BaseActivity activity = (BaseActivity) context;
		Intent intent = new Intent();
		// When no task row was found, the caller receives the task id string instead of the
		// numeric row id.
		if (id == -1) {
			intent.putExtra("QPI TASK ID EXTRA NAME", task.getTaskId());
		} else {
			intent.putExtra("qpi id extra name", id);
		}
		activity.setResult(Activity.RESULT_OK, intent);
		activity.closeActivity();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is kept in progressDialog so onSubmitFinished can dismiss it once the save
		// ends.
		progressDialog = AppUtils.showProgressDialogById(context, -1,
				R.string.please_wait_for_a_sec, true, false, progressDialog);
	}
}
