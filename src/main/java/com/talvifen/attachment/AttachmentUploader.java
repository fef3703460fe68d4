/*
 * Uploads pending attachment files recorded in the task attachments table, and reports each one's
 * metadata to a server endpoint chosen by its attachment type. uploadAttachments counts the
 * matching rows and then walks them. It sends each file not yet uploaded through the supplied
 * FileUploader and writes the result back to the table. It then reports the row through
 * sendAttachmentInfo and, for repair attachments, clears the upload mark on repair orders that no
 * longer have pending attachments. reportPendingAttachmentInfo and reportAttachmentInfoList only
 * report metadata, for table rows or for maps built by the caller. The attachmentType field is
 * shared state: each loop sets it for the current row before calling sendAttachmentInfo, which
 * reads it to pick the URL and to decide whether to delete the local file.
 */
package com.talvifen.attachment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.FileUploader;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.MessageRunnable.MessageListener2;
import com.talvifen.util.XmlParseTool;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.selnedor.util.NoticeLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public class AttachmentUploader {
	private Context mContext;
	/**
	 * Read once in the constructor; every attachment query filters rows by it, so an existing
	 * instance does not see a later account change.
	 */
	private String mUserAccount = null;
	private ContentResolver contentResolver = null;
	/**
	 * Parses the server reply in sendAttachmentInfo, where a flag of "1" counts as success.
	 */
	private XmlParseTool xmlParseTool = null;
	/**
	 * Supplied by the caller and used both to upload files and, through its stopAttach flag, to
	 * end the upload loop.
	 */
	private FileUploader uploadFileByUUID = null;
	/**
	 * Type of the row being processed, written by each loop just before sendAttachmentInfo reads
	 * it; sendAttachmentInfo relies on being called right after it is set.
	 */
	private String attachmentType = null;
	private MessageListener2 listener = null;
	/**
	 * Non-null only when the context is an Activity; progress messages are posted to its UI thread
	 * and are skipped otherwise.
	 */
	private Activity activity;

	public AttachmentUploader(Context context, MessageListener2 listener, FileUploader currentFileUploader) {
		mContext = null;
		this.listener = null;
		activity = null;
		mContext = context;
		this.listener = listener;
		if (mContext instanceof Activity)
			activity = (Activity) mContext;
		else
			activity = null;
		// Empty when no account is stored, and the queries then match only rows whose userAccount
		// is empty.
		mUserAccount = QPIApplication.sharedPreferences.getString("userAccount", "");
		xmlParseTool = new XmlParseTool();
		contentResolver = mContext.getContentResolver();
		uploadFileByUUID = currentFileUploader;
	}

	public void uploadAttachments(String taskDetailIds[]) {
		uploadAttachments(taskDetailIds, null);
	}

	/**
	 * Runs two queries with the same optional filters. The first counts rows still to upload
	 * (unloadFlag 0, status not 3) to size the progress text; the second drives the loop. A null
	 * or empty taskDetailIds array means no task filter. An attachType of "REPAIR_ATTACHMENT"
	 * matches both repair types, any other non-null value matches that type exactly, and null
	 * matches every type.
	 */
	public void uploadAttachments(String taskDetailIds[], String attachType) {
		StringBuffer SQL_WHERE = new StringBuffer();
		List<String> sqlWhereArgs = new ArrayList<String>();
		List<String> taskDetailArgs = new ArrayList<String>();
		SQL_WHERE.append("unloadFlag").append("='").append("0")
				.append("' and ").append("userAccount").append("=?")
				.append("  and ").append("status").append("<>'")
				.append("3").append("'");
		sqlWhereArgs.add(mUserAccount);
		Cursor attachmentFinishedCursor = null;
		String inTaskDetails = "";
		if (taskDetailIds != null && taskDetailIds.length > 0) {
			inTaskDetails = buildInClause(taskDetailIds, taskDetailArgs);
		}
		// buildInClause returns "()" rather than an empty string when every id is empty, so only a
		// null or empty array skips this filter.
		if (!AppUtils.isEmpty(inTaskDetails)) {
			SQL_WHERE.append(" and ").append("serverTaskDetailId").append(" in ").append(inTaskDetails);
			sqlWhereArgs.addAll(taskDetailArgs);
		}
		if (attachType != null && !"REPAIR_ATTACHMENT".equals(attachType)) {
			SQL_WHERE.append(" and (").append("attachmentType").append("=?")
					.append(")");
			sqlWhereArgs.add(attachType);
		}
		// The repair values are inlined rather than bound, so both repair types match; this branch
		// and the one above never both apply.
		if (attachType != null && "REPAIR_ATTACHMENT".equals(attachType))
			SQL_WHERE.append(" and (").append("attachmentType").append("='")
					.append("REPAIR_ATTACHMENT").append("'  or ").append("attachmentType")
					.append("='").append("REPAIR_ATTACHMENT_SIGN").append("')");
		NoticeLogger.info("attachment SQL_WHERE:" + SQL_WHERE.toString());
		int attachmentFinishedNumber = 0;
		// A null cursor leaves the total at 0.
		attachmentFinishedCursor = contentResolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
				null, SQL_WHERE.toString(), sqlWhereArgs.toArray(new String[0]), null);
		if (attachmentFinishedCursor != null) {

			// Only the count is needed here; it becomes the total in the (id/total) progress text
			// below.
			attachmentFinishedNumber = attachmentFinishedCursor.getCount();
			attachmentFinishedCursor.close();
		}
		NoticeLogger.info((new StringBuilder()).append("attachment number:").append(attachmentFinishedNumber)
				.toString());
		Cursor attachmentCursor = null;
		StringBuffer WHERE = new StringBuffer();
		List<String> whereArgs = new ArrayList<String>();
		// Besides unuploaded rows, this also takes rows with status 4 whatever their unloadFlag,
		// and those are reported again without an upload. Status is qualified with the table name
		// so this clause can be reused unchanged in the repair-record-and-attachment query near
		// the end of the method.
		WHERE.append("(")
				.append("qpi_attachments")
				.append(".")
				.append("status")
				.append("='")
				.append("4")
				.append("' or (").append("unloadFlag")
				.append("='").append("0")
				.append("' and ")
				.append("qpi_attachments").append(".")
				.append("status")
				.append("<>'").append("3")
				.append("')")
				.append(")").append(" and ")
				.append("userAccount").append("=?");
		whereArgs.add(mUserAccount);
		if (!AppUtils.isEmpty(inTaskDetails)) {
			WHERE.append(" and ").append("serverTaskDetailId")
					.append(" in ").append(inTaskDetails);
			whereArgs.addAll(taskDetailArgs);
		}
		if ((attachType != null) && (!"REPAIR_ATTACHMENT".equals(attachType))) {
			WHERE.append(" and (").append("attachmentType")
					.append("=?")
					.append(")");
			whereArgs.add(attachType);
		}
		if ((attachType != null) && ("REPAIR_ATTACHMENT".equals(attachType))) {
			WHERE.append(" and (").append("attachmentType")
					.append("='")
					.append("REPAIR_ATTACHMENT")
					.append("'  or ").append("attachmentType")
					.append("='")
					.append("REPAIR_ATTACHMENT_SIGN")
					.append("')");
		}
		NoticeLogger.info((new StringBuilder()).append("attachment SQL_WHERE:").append(WHERE.toString())
				.toString());
		attachmentCursor = contentResolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
				null, WHERE.toString(), whereArgs.toArray(new String[0]), null);
		int attachNumber = 0;
		if (attachmentCursor != null) {
			attachmentCursor.moveToFirst();
			attachNumber = attachmentCursor.getCount();
		}
		NoticeLogger.info((new StringBuilder()).append("attachment count:").append(attachNumber).toString());
		if (attachmentCursor != null && attachNumber > 0) {
			// Counts uploads performed in this pass, starting at 1 so the first file shows as
			// 1/total; rows that are only reported do not advance it.
			int id = 1;
			attachmentCursor.moveToFirst();
			do {
				// The loop ends after the last row, or as soon as the uploader's stopAttach flag
				// reads false when a row is about to be processed.
				if (attachmentCursor.isAfterLast() || !uploadFileByUUID.stopAttach)
					break;
				if (activity != null)
					activity.runOnUiThread(new MessageRunnable(57, null, null, listener));
				attachmentType = attachmentCursor.getString(attachmentCursor
						.getColumnIndex("attachmentType"));
				String localPath = attachmentCursor.getString(attachmentCursor.getColumnIndex("localPath"));
				String fileName = "";
				// Record attachments store a path relative to AppConstants.FILE_DIR; other types
				// use localPath as stored.
				if ("ATTACHMENT_TYPE_QPI_RECORD".equals(attachmentType))
					if (!AppUtils.isEmpty(localPath))
						localPath = (new StringBuilder()).append(AppConstants.FILE_DIR).append("/").append(localPath)
								.toString();
				// Example: a path ending in "/pic_lock.jpg" gives the display and upload name
				// "pic.jpg"; every "_lock" in the last segment is removed.
				if (localPath != null)
					fileName = localPath.substring(localPath.lastIndexOf("/") + 1).replace("_lock", "");
				String type = attachmentCursor.getString(attachmentCursor
						.getColumnIndex("type"));
				String detailId = attachmentCursor.getString(attachmentCursor
						.getColumnIndex("serverTaskDetailId"));
				String fileId = attachmentCursor.getString(attachmentCursor
						.getColumnIndex("fileId"));
				String doModified = attachmentCursor.getString(attachmentCursor
						.getColumnIndex("doModified"));
				File file = null;
				String fileCreateTimeStr = null;
				// Anything other than "1", including null, is sent as "0".
				if (!"1".equals(doModified))
					doModified = "0";
				// The time stays null when the file is missing, and sendAttachmentInfo then
				// appends the text null as createTime.
				if (!AppUtils.isEmpty(localPath) && ((file = new File(
						localPath)) != null) && file.exists())
					fileCreateTimeStr = AppUtils.formatMillis(file.lastModified(), "yyyy-MM-dd HH:mm:ss");
				String fileStatus = null;
				String unloadFlag = null;
				Bundle resultData = new Bundle();
				unloadFlag = attachmentCursor.getString(attachmentCursor.getColumnIndex("unloadFlag"));
				ContentValues values;
				// Only rows not yet uploaded are sent; rows picked up only through status 4 go
				// straight to the report below.
				if ("0".equals(unloadFlag)) {
					String upgradeMessage = null;
					String percent = null;
					upgradeMessage = (new StringBuilder()).append(AppUtils.getResString(mContext,
							R.string.upload_attachment)).append("(").append(id).append("/").append(attachmentFinishedNumber)
							.append(")\n ").append(fileName).toString();
					if (activity != null) {
						percent = AppUtils.getClampedPercent(attachmentFinishedNumber, id);
						activity.runOnUiThread(new MessageRunnable(38,
								null, percent, listener));
					}
					boolean uploadSuccess = true;
					// The last uploader argument is false only for record attachments.
					if ("ATTACHMENT_TYPE_QPI_RECORD".equals(attachmentType))
						uploadSuccess = uploadFileByUUID.uploadFile(fileId, localPath, fileName, resultData, false);
					else
						uploadSuccess = uploadFileByUUID.uploadFile(fileId, localPath, fileName, resultData, true);
					// The uploader leaves its status in resultData under this key; it is saved
					// with the row and is also the status reported below.
					fileStatus = resultData.getString("UNLOCK RESULT");
					values = new ContentValues();
					values.put("fileStatus", fileStatus);
					// A failed upload keeps unloadFlag 0, so the row matches again on the next
					// call.
					if (uploadSuccess)
						values.put("unloadFlag", "1");
					else
						values.put("unloadFlag", "0");
					// The row is matched by fileId, so every row sharing that fileId is updated.
					contentResolver.update(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
							values, (new StringBuilder()).append("fileId").append("=?")
									.toString(), new String[]{String.valueOf(fileId)});
					id++;
				}
				// Falls back to the cursor's fileStatus, which was read before the update above,
				// when no status came back or no upload ran.
				if (AppUtils.isEmpty(fileStatus))
					fileStatus = attachmentCursor.getString(attachmentCursor.getColumnIndex("fileStatus"));
				String useType = null;
				useType = attachmentCursor.getString(attachmentCursor.getColumnIndex("useType"));
				if (AppUtils.isEmpty(useType))
					useType = "";
				// The report runs for every row, uploaded or not, and its return value is not
				// checked.
				sendAttachmentInfo(fileId, type, detailId, fileStatus, fileCreateTimeStr, doModified, useType);
				attachmentCursor.moveToNext();
			} while (true);
			attachmentCursor.close();
			String user_id;
			String repairWhere;
			Cursor orderCursor;
			// Repair post-processing has three steps. It gathers the orders behind the given
			// repair records, finds which orders still have pending attachments, and resets
			// doHasAttachUpload from 1 to 0 on the rest.
			if (attachType != null && ("REPAIR_ATTACHMENT".equals(attachType)
					|| "REPAIR_ATTACHMENT_SIGN".equals(attachType))) {
				user_id = QPIApplication.sharedPreferences.getString("userId", "");
				List currAllOrderIds = new ArrayList();
				// Here taskDetailIds are matched as repairRecordId values.
				if (taskDetailIds != null && taskDetailIds.length > 0) {
					List<String> repairArgs = new ArrayList<String>();
					repairArgs.add(user_id);
					repairWhere = "currUserId=? AND " + "repairRecordId" + " IN "
							+ buildInClause(taskDetailIds, repairArgs);
					orderCursor = contentResolver.query(QPIPhoneProvider.REPAIR_RECORD_URI,
							null, repairWhere, repairArgs.toArray(new String[0]), null);
					if (orderCursor != null) {
						// Collects distinct repairOrderId values of this user's records.
						for (orderCursor.moveToPosition(-1); orderCursor.moveToNext(); ) {
							String repairOrderId = orderCursor.getString(orderCursor
									.getColumnIndex("repairOrderId"));
							if (!currAllOrderIds.contains(repairOrderId))
								currAllOrderIds.add(repairOrderId);
						}

						orderCursor.close();
					}
				}
				List orderIds = new ArrayList();
				List<String> attachArgs = new ArrayList<String>();
				attachArgs.add(user_id);
				// user_id must come first because the clause starts with currUserId=? ahead of the
				// reused attachment filter and its arguments.
				attachArgs.addAll(whereArgs);
				repairWhere = "currUserId=? AND " + WHERE.toString();
				Cursor attachCursor = contentResolver.query(
						QPIPhoneProvider.REPAIR_RECORD_AND_ATTACHMENT_URI, null, repairWhere,
						attachArgs.toArray(new String[0]), null);
				if (attachCursor != null) {
					// Orders collected here still have attachments matching the pending filter, so
					// they keep their mark.
					for (attachCursor.moveToPosition(-1); attachCursor.moveToNext(); ) {
						String repairOrderId = attachCursor.getString(attachCursor
								.getColumnIndex("repairOrderId"));
						if (!orderIds.contains(repairOrderId))
							orderIds.add(repairOrderId);
					}

					attachCursor.close();
				}
				ContentValues cv = new ContentValues();
				cv.put("doHasAttachUpload", Integer.valueOf(0));
				List<String> updateArgs = new ArrayList<String>();
				String whereClause = (new StringBuilder()).append("doHasAttachUpload")
						.append("='").append("1")
						.append("' AND ").append("currUserId")
						.append("=?").toString();
				updateArgs.add(user_id);
				// Example: orders A, B and C come from the records and B is still pending, so A
				// and C are reset. If all three are still pending, nothing is updated and the
				// method returns.
				if (currAllOrderIds.size() > 0) {
					currAllOrderIds.removeAll(orderIds);
					if (currAllOrderIds.size() > 0)
						whereClause = (new StringBuilder()).append(whereClause).append(" AND ")
								.append("repairOrderId").append(" IN ")
								.append(buildInClause(currAllOrderIds.toArray(), updateArgs)).toString();
					else
						return;
				} else {
					// Without specific records, every order of the user marked 1 is reset except
					// those still pending.
					whereClause = (new StringBuilder()).append(whereClause).append(" AND ")
							.append("repairOrderId").append(" NOT IN ")
							.append(buildInClause(orderIds.toArray(), updateArgs)).toString();
				}
				contentResolver.update(QPIPhoneProvider.REPAIR_ORDER_URI, cv,
						whereClause, updateArgs.toArray(new String[0]));
			}
		} else if (attachmentCursor != null) {
			// The cursor is open but has no rows, so it is only closed.
			attachmentCursor.close();
		}
	}

	/**
	 * Reports every pending row matching the same filters as uploadAttachments without uploading
	 * any file. The "200_uploadInfoOnly" status makes sendAttachmentInfo report status 0 and keep
	 * the local file.
	 */
	public void reportPendingAttachmentInfo(String taskDetailIds[], String attachType) {
		int attachNumber = 0;
		StringBuffer WHERE = new StringBuffer();
		List<String> whereArgs = new ArrayList<String>();
		List<String> taskDetailArgs = new ArrayList<String>();
		Cursor attachmentCursor = null;
		String inTaskDetails = "";
		if (taskDetailIds != null && taskDetailIds.length > 0) {
			inTaskDetails = buildInClause(taskDetailIds, taskDetailArgs);
		}
		WHERE.append("(").append("status").append("='")
				.append("4").append("' or (").append("unloadFlag")
				.append("='").append("0").append("' and ")
				.append("status").append("<>'").append("3").append("')")
				.append(") and ").append("userAccount").append("=?");
		whereArgs.add(mUserAccount);
		if (!AppUtils.isEmpty(inTaskDetails)) {
			WHERE.append(" and ").append("serverTaskDetailId").append(" in ")
					.append(inTaskDetails);
			whereArgs.addAll(taskDetailArgs);
		}
		if (attachType != null && !"REPAIR_ATTACHMENT".equals(attachType)) {
			WHERE.append(" and (").append("attachmentType").append("=?")
					.append(")");
			whereArgs.add(attachType);
		}
		if (attachType != null && "REPAIR_ATTACHMENT".equals(attachType))
			WHERE.append(" and (").append("attachmentType").append("='")
					.append("REPAIR_ATTACHMENT").append("'  or ").append("attachmentType")
					.append("='").append("REPAIR_ATTACHMENT_SIGN").append("')");
		NoticeLogger.info((new StringBuilder()).append("attachment SQL_WHERE:").append(WHERE.toString())
				.toString());
		attachmentCursor = contentResolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
				null, WHERE.toString(), whereArgs.toArray(new String[0]), null);
		if (attachmentCursor != null) {
			attachmentCursor.moveToFirst();
			attachNumber = attachmentCursor.getCount();
		}
		NoticeLogger.info((new StringBuilder()).append("attachment count:").append(attachNumber).toString());
		if (attachNumber <= 0) {
			if (attachmentCursor != null)
				attachmentCursor.close();
		} else {

			// attachNumber above 0 here means the cursor is non-null and already on its first row.
			while (!attachmentCursor.isAfterLast()) {
				if (activity != null)
					activity.runOnUiThread(new MessageRunnable(57, null, null, listener));
				attachmentType = attachmentCursor.getString(attachmentCursor
						.getColumnIndex("attachmentType"));
				String localPath = attachmentCursor.getString(attachmentCursor.getColumnIndex("localPath"));
				if ("ATTACHMENT_TYPE_QPI_RECORD".equals(attachmentType))
					if (!AppUtils.isEmpty(localPath))
						localPath = (new StringBuilder()).append(AppConstants.FILE_DIR).append("/").append(localPath)
								.toString();
				String type = attachmentCursor.getString(attachmentCursor
						.getColumnIndex("type"));
				String detailId = attachmentCursor.getString(attachmentCursor
						.getColumnIndex("serverTaskDetailId"));
				String fileId = attachmentCursor.getString(attachmentCursor
						.getColumnIndex("fileId"));
				String doModified = attachmentCursor.getString(attachmentCursor
						.getColumnIndex("doModified"));
				String fileCreateTimeStr = "";
				if (!"1".equals(doModified))
					doModified = "0";
				// java.io.File gives lastModified 0 for a missing file, so a time is still
				// formatted and sent.
				if (!AppUtils.isEmpty(localPath)) {
					File file = new File(localPath);
					fileCreateTimeStr = AppUtils.formatMillis(
							file.lastModified(), "yyyy-MM-dd HH:mm:ss");
				}
				sendAttachmentInfo(fileId, type, detailId, "200_uploadInfoOnly",
						fileCreateTimeStr, doModified);
				attachmentCursor.moveToNext();
			}
			attachmentCursor.close();
		}
	}

	/**
	 * Overload for callers without a use type; it passes "0", which is only sent for inspection
	 * task attachments.
	 */
	private boolean sendAttachmentInfo(String fileId, String type, String detailId,
									   String fileStatus, String fileCreateTimeStr,
									   String doModified) {
		return sendAttachmentInfo(fileId, type, detailId, fileStatus,
				fileCreateTimeStr, doModified, "0");
	}

	/**
	 * Sends one attachment's metadata as query parameters on the endpoint for the current
	 * attachmentType. On a reply flag of "1" it marks the row with status 5 and may delete its
	 * local file. Returns true only in that case; any other flag, or a printed protocol or I/O
	 * error, returns false.
	 */
	private boolean sendAttachmentInfo(String fileId, String type, String detailId,
									   String fileStatus, String fileCreateTimeStr,
									   String doModified, String useType) {
		// A status containing "uploadInfoOnly" reports the info only; the local file is then kept
		boolean sentInfoOnly = false;
		if (!AppUtils.isEmpty(fileStatus) && fileStatus.contains("uploadInfoOnly")) {
			sentInfoOnly = true;
			fileStatus = "200";
		}
		// Mapping: "200" gives 0, "500" gives 1, and "404" or anything else, including null, gives
		// 2.
		int uploadStatus = 2;
		if ("200".equals(fileStatus))
			uploadStatus = 0;
		else if ("500".equals(fileStatus))
			uploadStatus = 1;
		else if ("404".equals(fileStatus))
			uploadStatus = 2;
		// An attachment type not listed leaves url empty, so the request string starts with the
		// query.
		String url = "";
		if ("MISSION_ATTACHMENT".equals(attachmentType)) {
			url = "http://203.0.113.10:5902/qpi/sync_SyncDistTask_uploadDistFileInfoTI.do";
		}else if ("QPI_ATTACHMENT".equals(attachmentType)) {
			url = "http://203.0.113.10:5902/qpi/sync_SyncDailyTask_uploadFileInfoTI.do";
		} else if ("ATTACHMENT_TYPE_QPI_RECORD".equals(attachmentType)) {
			url = "http://203.0.113.10:5902/qpi/sync_SyncDailyTask_uploadSampFileInfoTI.do";
		} else if ("LEAVE_REQUEST_ATTACHMENT".equals(attachmentType)) {
			url = "http://203.0.113.10:5902/qpi/sync_SyncTbpVacation_uploadVacFileInfoTI.do";
		} else if ("ROUNDTASK_ATTACHMENT".equals(attachmentType)) {
			url = "http://203.0.113.10:5902/qpi/sync_SyncPatrolTask_uploadPatrolFileInfoTI.do";
		} else if ("REPAIR_ATTACHMENT".equals(attachmentType)) {
			url = "http://203.0.113.10:5902/qpi/sync_SyncMaintainTask_uploadMaintainFileInfoTI.do";
		} else if ("REPAIR_ATTACHMENT_SIGN".equals(attachmentType)) {
			url = "http://203.0.113.10:5902/qpi/sync_SyncMaintainTask_uploadMtainSignFileInfoTI.do";
		} else if ("EQUIPTASK_ATTACHMENT".equals(attachmentType)) {
			url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrol_uploadDevicePatrolFileInfoTI.do";
		} else if ("DEVICE_RECORDING".equals(attachmentType)) {
			url = "http://203.0.113.10:5902/qpi/sync_SyncMaintenance_uploadDeviceControlFileInfoTI.do";
		} else if ("EQUIPSOUTE_ATTACHMENT".equals(attachmentType)) {
			url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrol_uploadRouteAttInfoTI.do";
		} else if ("ATTACHMENT_FEEDBACK".equals(attachmentType)) {
			url = "http://203.0.113.10:5902/qpi/rest/crmTaskInfo/uploadDealwithFile";
		} else if ("INSPECTSOUTE_ATTACHMENT".equals(attachmentType)) {
			url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_uploadTaskFileInfoTI.do";
		} else if ("INSPECTTASK_ATTACHMENT".equals(attachmentType)) {
			url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_uploadRecordFileInfoTI.do";
		} else if ("RELAY_ATTACHMENT".equals(attachmentType)) {
			url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_uploadRecordFileInfoTI.do";
		} else if ("FIELD_ATTACHMENT".equals(attachmentType)) {
			url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_uploadRecordFileInfoTI.do";
		}

		StringBuffer urlBuff = new StringBuffer();
		// Values are appended without URL encoding; a null detailId is sent empty, while a null
		// type or fileId appears as the text null.
		detailId = detailId == null ? "" : detailId;
		urlBuff.append(url).append("?").append("fileType").append("=").append(type).append("&")
				.append("recordId").append("=").append(detailId).append("&")
				.append("fileId").append("=").append(fileId).append("&")
				.append("fileStatu").append("=").append(uploadStatus).append("&")
				.append("createTime").append("=");
		// Spaces become underscores, so a yyyy-MM-dd HH:mm:ss time is sent as yyyy-MM-dd_HH:mm:ss.
		if (fileCreateTimeStr != null)
			fileCreateTimeStr = fileCreateTimeStr.replace(" ", "_");
		urlBuff.append(fileCreateTimeStr).append("&").append("doModified")
				.append("=").append(doModified);
		// useType is added only for inspection task attachments.
		if ("INSPECTTASK_ATTACHMENT".equals(attachmentType))
			urlBuff.append("&").append("useType").append("=").append(useType);
		url = urlBuff.toString();
		NoticeLogger.infoWithTag("upload attachmentInfo url:", url);
		try {
			InputStream is = XmlParseTool.openUrlStream(url, false);
			if ("1".equals(xmlParseTool.parseFileDownloadInfo(is).getFlag())) {
				Uri attachmentUri = QPIPhoneProvider.TASK_ATTACHMENTS_URI;
				ContentValues values = new ContentValues();
				values.put("status", "5");
				String localPath = null;
				boolean isUploaded = false;
				// Reads the row's current localPath and unloadFlag by fileId; only the first
				// matching row is used.
				Cursor clieanCursor = contentResolver.query(attachmentUri,
						new String[]{"localPath", "unloadFlag"},
						(new StringBuilder()).append("fileId").append(" = ?")
								.toString(), new String[]{String.valueOf(fileId)}, null);
				if (clieanCursor != null) {
					clieanCursor.moveToFirst();
					if (!clieanCursor.isAfterLast()) {
						localPath = clieanCursor.getString(clieanCursor.getColumnIndex("localPath"));
						isUploaded = "1".equals(clieanCursor.getString(clieanCursor
								.getColumnIndex("unloadFlag")));
					}
					clieanCursor.close();
				}
				// The local copy is removed only after a recorded file upload, and never for
				// record attachments or info-only reports. localPath is cleared with it, so later
				// reads skip the removed file.
				if (!AppUtils.isEmpty(localPath) && isUploaded
						&& !"ATTACHMENT_TYPE_QPI_RECORD".equals(attachmentType)
						&& !sentInfoOnly) {
					File delFile = new File(localPath);
					if (delFile.exists())
						delFile.delete();
					values.put("localPath", "");
				}
				// The status 5 update is written even when no file was deleted.
				contentResolver.update(attachmentUri, values,
						(new StringBuilder()).append("fileId").append(" = ?")
								.toString(), new String[]{String.valueOf(fileId)});
				return true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reports metadata for maps built by the caller and keyed by table column names, in list
	 * order, each as info-only like reportPendingAttachmentInfo; a missing key reads as null.
	 */
	public void reportAttachmentInfoList(List<Map<String, String>> attachmentMapList, String attachType) {

		int i = 0;
		while (i < attachmentMapList.size()) {
			Map<String, String> attachment = attachmentMapList.get(i);
			attachmentType = attachment.get("attachmentType");
			String localPath = attachment
					.get("localPath");
			if ("ATTACHMENT_TYPE_QPI_RECORD".equals(attachmentType))
				if (!AppUtils.isEmpty(localPath))
					localPath = (new StringBuilder()).append(AppConstants.FILE_DIR).append("/").append(localPath)
							.toString();
			String type = attachment
					.get("type");
			String detailId = attachment
					.get("serverTaskDetailId");
			String fileId = attachment
					.get("fileId");
			String doModified = attachment
					.get("doModified");
			String fileCreateTimeStr = "";
			if (!"1".equals(doModified))
				doModified = "0";
			if (!AppUtils.isEmpty(localPath)) {
				File file = new File(localPath);
				fileCreateTimeStr = AppUtils.formatMillis(
						file.lastModified(), "yyyy-MM-dd HH:mm:ss");
			}
			sendAttachmentInfo(fileId, type, detailId, "200_uploadInfoOnly",
					fileCreateTimeStr, doModified);
			i++;
		}
	}

	/**
	 * Builds "(?, ?, ...)" for the non-empty ids and appends those ids to args in the same order.
	 * Example: {"a", "", "b"} gives "(?, ?)" and adds a and b, while all-empty input gives "()".
	 * Every element must be a String, or the cast fails.
	 */
	private static String buildInClause(Object ids[], List<String> args) {
		StringBuilder clause = new StringBuilder("(");
		int count = 0;
		for (int i = 0; i < ids.length; i++) {
			String id = (String) ids[i];
			if (AppUtils.isEmpty(id))
				continue;
			if (count++ > 0)
				clause.append(", ");
			clause.append("?");
			args.add(id);
		}
		return clause.append(")").toString();
	}

}
