/*
 * Exchanges leave data between the local content provider and the server over HTTP, with XML
 * responses parsed by XmlParseTool. syncLeaveRecords posts each unsynced local record for the
 * current user and marks it synced once the server echoes its id. downloadLeaveRecords inserts or
 * updates local rows from the server's list. uploadLeaveTypes replaces the local leave-type table
 * with the server's list in one batch. All three read the userId preference or the provider, and
 * they report 0% and 100% to the listener through the Activity when there is one.
 */
package com.talvifen.leave.ui.sync;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.SyncCallback;
import com.talvifen.model.LeaveRequest;
import com.talvifen.model.LeaveRequestType;
import com.talvifen.net.HttpUtil;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.FileUploader;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.MessageRunnable.MessageListener2;
import com.talvifen.util.XmlParseTool;
import com.talvifen.attachment.AttachmentUploader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public class LeaveSyncTool implements SyncCallback {

	private XmlParseTool xmlParseTool = null;
	private Context context = null;
	private Activity activity = null;
	/**
	 * Volatile because onSyncComplete may set it from another thread while a sync loop reads it.
	 */
	private volatile boolean shouldStop = false;
	/**
	 * Counts syncLeaveRecords passes that left at least one record unsent; it is never reset
	 * within this object.
	 */
	private int retryTimes = 0;
	private boolean doHaveMoreRequest = true;
	private MessageListener2 listener = null;
	private ContentResolver contentResolver = null;

	public LeaveSyncTool(Context context, MessageListener2 listener) {
		xmlParseTool = new XmlParseTool();
		this.context = context;
		if (this.context instanceof Activity) {
			activity = (Activity) context;
		}
		this.listener = listener;
		contentResolver = this.context.getContentResolver();
	}

	/**
	 * Fetches leave types and rewrites the whole local type table. Nothing is written when the
	 * stream is null, parsing yields no types, or an IO error occurs, so the old types stay in
	 * place.
	 */
	public void uploadLeaveTypes() {

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ArrayList<LeaveRequestType> types = null;

		InputStream in = null;

		try {
			String requestURL = "http://203.0.113.10:5902/qpi/sync_SyncTbpVacation_getVacationTypeTI.do";
			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(
						78,
						"0%", null, listener));
			}
			in = HttpUtil.fetchStream(requestURL);
			if (in != null) {
				// The delete goes first in the batch so the inserts that follow replace, rather
				// than add to, the existing rows.
				operations
						.add(ContentProviderOperation
								.newDelete(
										QPIPhoneProvider.LEAVE_REQUEST_TYPE_URI)
								.build());
				types = xmlParseTool.parseVacationTypes(in);
				in.close();
				if (types != null && types.size() > 0) {
					String typeId = null;
					String typeName = null;
					String typeState = null;
					for (LeaveRequestType type : types) {
						
						// Returning before applyBatch leaves the table untouched, including the
						// queued delete.
						if (shouldStop) {
							operations.removeAll(operations);
							return;
						}
						
						typeId = type.getLeaveRequestTypeId();
						typeName = type.getLeaveRequestTypeName();
						typeState = type.getState();
						
						// A type missing its id, name or state is skipped, but the rest of the
						// batch still applies.
						if(AppUtils.isEmpty(typeId) || AppUtils.isEmpty(typeName) || AppUtils.isEmpty(typeState))
							continue;
						
						ContentValues values = new ContentValues();
						values.put("leaveRequestTypeId", typeId);
						values.put("leaveRequestTypeName", typeName);
						values.put("leaveRequestTypeState", typeState);
						operations.add(ContentProviderOperation.newInsert(
								QPIPhoneProvider.LEAVE_REQUEST_TYPE_URI)
								.withValues(values).build());
					}

					if (activity != null) {
						activity.runOnUiThread(new MessageRunnable(
								78,
								"100%", null, listener));
					}

					try {
						// Batch failures are only printed; the method still returns normally.
						contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
					} catch (RemoteException e1) {
						e1.printStackTrace();
					} catch (OperationApplicationException e1) {
						e1.printStackTrace();
					}
				} else {
					if(activity != null){
						activity.runOnUiThread(new MessageRunnable(
								78, "100%",
								null, listener));
					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			AppUtils.closeQuietly(in);
		}
	}

	/**
	 * Uploads each local record whose leaveRequestSync is '0' for the stored userId, one form post
	 * per record. The attachment upload runs afterwards even if some posts failed. The retry
	 * counters are then updated from the success count.
	 */
	public void syncLeaveRecords() {

		String userId = QPIApplication.getPreference("userId",
				"");
		String selection = "leaveRequestSync='0' and leaveRequestUserId=?";

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(
				QPIPhoneProvider.LEAVE_REQUEST_URI,
				null, selection, new String[] { userId }, null);

		if (cursor != null) {

			int count = cursor.getCount();
			int succeedCount = 0;
			String recordId = null;
			String vacationTypeId = null;
			String startTime = null;
			String endTime = null;
			String vacationDay = null;
			String vacationReason = null;

			Date date = null;
			InputStream in = null;

			cursor.moveToFirst();
			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(
						77, "0%", null,
						listener));
			}

			// The stop check runs before each record, so records already posted stay marked as
			// synced.
			while (!cursor.isAfterLast()) {

				if (shouldStop) {
					cursor.close();
					return;
				}

				Map<String, String> params = new HashMap<String, String>();
				String uploadUrl = "http://203.0.113.10:5902/qpi/sync_SyncTbpVacation_uploadVacationRecordTI.do";

				recordId = cursor
						.getString(cursor
								.getColumnIndex("leaveRequestId"));
				params.put("recordId", recordId);

				vacationTypeId = cursor
						.getString(cursor
								.getColumnIndex("leaveRequestTypeId"));
				params.put("type", vacationTypeId);

				startTime = cursor
						.getString(cursor
								.getColumnIndex("leaveRequestStartTime"));
				// Stored times carry minutes only; reformatting adds seconds for the server, so
				// 09:30 becomes 09:30:00. parseDate must return a non-null date for the stored
				// text, or getTime fails.
				date = AppUtils
						.parseDate(startTime, "yyyy-MM-dd HH:mm");
				startTime = AppUtils.formatMillis(date.getTime(),
						"yyyy-MM-dd HH:mm:ss");
				params.put("beginTime", startTime);

				endTime = cursor
						.getString(cursor
								.getColumnIndex("leaveRequestEndTime"));

				date = AppUtils
						.parseDate(endTime, "yyyy-MM-dd HH:mm");
				endTime = AppUtils
						.formatMillis(date.getTime(), "yyyy-MM-dd HH:mm:ss");
				params.put("endTime", endTime);

				params.put("userId", userId);

				vacationDay = cursor
						.getString(cursor
								.getColumnIndex("vacationDay"));
				params.put("vacationDay", vacationDay);

				vacationReason = cursor
						.getString(cursor
								.getColumnIndex("leaveRequestDescription"));
				// A missing description is sent as an empty recordDesc instead of being left out.
				if (AppUtils.isEmpty(vacationReason)) {
					vacationReason = "";
				}
				params.put("recordDesc", vacationReason);

				String reuslt = "";
				try {
					in = HttpUtil.postForm(uploadUrl, params);
					if (in != null) {
						reuslt = xmlParseTool.parseRecordId(in);
						in.close();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					AppUtils.closeQuietly(in);
				}

				// The server confirms a record by returning its id. Any other reply, including the
				// empty default after a network error, leaves the record unsynced for the next
				// pass.
				if (recordId.equals(reuslt)) {
					succeedCount++;
					ContentValues values = new ContentValues();
					values.put(
							"leaveRequestSync",
							"1");
					String whereClause = "leaveRequestId=?";
					String[] whereArgs = new String[] { recordId };
					resolver.update(QPIPhoneProvider.LEAVE_REQUEST_URI, values, whereClause,
							whereArgs);

					values.clear();
					// Attachment rows are matched by serverTaskDetailId equal to the leave record
					// id and get status "4"; the same whereArgs array serves both updates.
					values.put(
							"status",
							"4");
					resolver.update(
							QPIPhoneProvider.TASK_ATTACHMENTS_URI,
							values,
							"serverTaskDetailId=?", whereArgs);

				} else {
					Log.i("sync log", "reuslt: " + reuslt);
				}

				cursor.moveToNext();
			}

			cursor.close();

			// Attachment upload uses the LEAVE_REQUEST_ATTACHMENT category with no id filter, and
			// runs whether or not any record succeeded.
			FileUploader fileUploader = new FileUploader(context, listener);
			AttachmentUploader uploader = new AttachmentUploader(context, listener, fileUploader);
			uploader.uploadAttachments((String[]) null,
					"LEAVE_REQUEST_ATTACHMENT");

			// Keep retrying while some records failed, at most five times
			if (succeedCount < count) {
				// Example: 3 pending records with 2 confirmed gives succeedCount 2 < count 3, so
				// retryTimes rises and doHaveMoreRequest stays true.
				retryTimes++;
				doHaveMoreRequest = true;
			} else {
				doHaveMoreRequest = false;
			}

			// On the sixth failing pass retryTimes reaches 6, and this forces doHaveMoreRequest to
			// false regardless of the counts above.
			if(retryTimes > 5){
				doHaveMoreRequest = false;
			}

			if (activity != null) {
				activity.runOnUiThread(new MessageRunnable(
						77, "100%",
						null, listener));
			}

		} else {
			doHaveMoreRequest = false;
		}
	}

	/**
	 * Downloads the user's leave records and merges them into the provider. This method does not
	 * check shouldStop.
	 */
	public void downloadLeaveRecords() {

		String userId = QPIApplication.getPreference("userId",
				"");
		if(activity != null){
			activity.runOnUiThread(new MessageRunnable(
					123, "0%", null,
					listener));		
		}
		
		// On a fetch or parse failure requests stays null and only the 0% and 100% messages are
		// sent.
		ArrayList<LeaveRequest> requests = null;
		String requestURL = "http://203.0.113.10:5902/qpi/sync_SyncTbpVacation_downloadVacationRecordTI.do?userId=" + userId;

		InputStream in = null;

		try {
			in = HttpUtil.fetchStream(requestURL);
			if (in != null) {
				requests = xmlParseTool.parseLeaveRequests(in);
				in.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			AppUtils.closeQuietly(in);
		}

		if (requests != null) {
			ContentValues values;
			ContentResolver resolver = context.getContentResolver();
			String requestId = null;
			Cursor cursor = null;
			boolean isInsert = false;

			for (LeaveRequest request : requests) {
				requestId = request.getRequestId();
				String selection = "leaveRequestId=?";
				String[] selectionArgs = new String[] { String.valueOf(requestId) };

				cursor = resolver.query(
						QPIPhoneProvider.LEAVE_REQUEST_URI,
						null, selection, selectionArgs, null);

				if (cursor != null) {
					// A record is inserted only when no local row has its id; a null cursor is
					// also treated as absent.
					isInsert = cursor.getCount() > 0 ? false : true;
					cursor.close();
				} else {
					isInsert = true;
				}

				// New rows are stored with leaveRequestSync "1" because they came from the server
				// and need no upload.
				if (isInsert) {
					values = new ContentValues();
					values.put(
							"leaveRequestId",
							requestId);
					values.put(
							"leaveRequestUserId",
							request.getRequestUserId());
					values.put(
							"leaveRequestTypeId",
							request.getRequestTypeId());
					values.put(
							"leaveRequestTypeName",
							request.getRequestTypeName());
					values.put(
							"leaveRequestStartTime",
							request.getRequestStartTime());
					values.put(
							"leaveRequestEndTime",
							request.getRequestEndTime());
					values.put(
							"leaveRequestSubmitTime",
							request.getRequestSubmitTime());
					values.put(
							"vacationDay",
							request.getVacationDay());
					values.put(
							"leaveRequestDescription",
							request.getRequestDescription());
					values.put(
							"leaveRequestStatus",
							request.getRequestStatus());
					values.put(
							"leaveRequestSync",
							"1");

					resolver.insert(
							QPIPhoneProvider.LEAVE_REQUEST_URI,
							values);

				} else {
					// For an existing row, only status and the sync flag are overwritten; times,
					// type and description stay local. A row still pending upload is marked synced
					// here too.
					values = new ContentValues();
					values.put(
							"leaveRequestStatus",
							request.getRequestStatus());
					values.put(
							"leaveRequestSync",
							"1");

					String whereClause = "leaveRequestId=?";

					resolver.update(
							QPIPhoneProvider.LEAVE_REQUEST_URI,
							values, whereClause, selectionArgs);
				}
			}
		}
		
		if(activity != null){
			activity.runOnUiThread(new MessageRunnable(
					123, "100%", null,
					listener));		
		}
	}

	/**
	 * Sets only this tool's stop flag, which the loops in uploadLeaveTypes and syncLeaveRecords
	 * check.
	 */
	@Override
	public void onSyncComplete() {
		shouldStop = true;
	}
}
