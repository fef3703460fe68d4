/*
 * Writes a repair order and its follow-up records into the local provider tables.
 * doSaveRepairOrder first decides whether to insert or update the order and the current user's
 * pending record (receiptState 0). Then, depending on the follow type, it either clears the
 * receiptState 1 record or creates or refreshes it. Finally it upserts one attachment row per
 * usable file and stores the assignee as a recent user. A sortNum counter kept in shared
 * preferences is advanced on each record insert, so records from later saves sort after earlier
 * ones. The returned order id is the existing id or a newly generated UUID.
 */
package com.talvifen.ui.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.RepairOrder;
import com.talvifen.model.UserInfo2;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.List;

/**
 * 报修工单保存类
 *
 */
public class RepairOrderSaver {

	private Context mContext;
	private ContentResolver contentResolver = null;
	/**
	 * The user identity is read from preferences once, at construction. A saver built before the
	 * stored user changes keeps the old values.
	 */
	private String mUserId = "", mUserAccount = "", mUserName = "";

	/**
	 * 保存类构造方法
	 * 
	 * @param context
	 */
	public RepairOrderSaver(Context context) {
		this.mContext = context;
		contentResolver = mContext.getContentResolver();
		mUserId = QPIApplication.getPreference("userId", "");
		mUserAccount = QPIApplication.getPreference("userAccount", "");
		mUserName = QPIApplication.getPreference("userName", "");
	}

	/*
	 * 保存报修工单
	 */
	public String saveRepairOrder(RepairOrder repairOrder, List<String> attachments, boolean isSubmit) {
		// The voice flag is fixed to false here, so the attachment flags depend only on the list.
		return doSaveRepairOrder(repairOrder, attachments, false, isSubmit);
	}

	/*
	 * 保存处理过程
	 */
	private String doSaveRepairOrder(RepairOrder repairOrder, List<String> attachments, boolean hasVoice, boolean isSubmit) {
		String submitTime = AppUtils.formatMillis(
				System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
		// There are two independent insert-or-update decisions: isSaveNew for the order row and
		// isRecordNew for the current record row.
		boolean isSaveNew = false;
		String repairOrderId = repairOrder.getRepairOrderId();
		String currRepairRecordId = null;
		boolean isRecordNew = false;
		// An empty id means a new order. No record lookup is done, so currRepairRecordId stays
		// null and a new record id is generated below.
		if (AppUtils.isEmpty(repairOrderId)) {
			isSaveNew = true;
			repairOrderId = AppUtils.generateUuid();
		} else {
			// Reuses the id of this user's receiptState 0 record, so a re-save updates that record
			// instead of adding another. A null or empty cursor falls through to a new id.
			Cursor cursor = contentResolver.query(
					QPIPhoneProvider.REPAIR_RECORD_URI, null,
					"repairOrderId=? AND currUserId=? AND receiptState=?",
					new String[] { repairOrderId, mUserId, "0" }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					currRepairRecordId = cursor
							.getString(cursor
									.getColumnIndex("repairRecordId"));
				}
				cursor.close();
			}
		}
		if(AppUtils.isEmpty(currRepairRecordId)){
			isRecordNew = true;
			currRepairRecordId = AppUtils.generateUuid();
		}
		// These fields are overwritten on every save, new or existing, so any values the caller
		// set for them are replaced.
		repairOrder.setRepairOrderId(repairOrderId);
		repairOrder.setRepairOrderCode(mContext
				.getString(R.string.unupload));
		repairOrder.setReceiptState("0");
		repairOrder.setDefinitionName(mContext
				.getString(R.string.unassigned));
		repairOrder.setVersion("");
		repairOrder.setSourId(mUserId);
		repairOrder.setSourName(mUserName);
		// Order status is 4 when submitted and 1 when only saved.
		if (isSubmit) {
			repairOrder.setStatus("4");
		} else {
			repairOrder.setStatus("1");
		}

		repairOrder.setSubmitDate(submitTime);
		repairOrder.setModifyTime(submitTime);
		repairOrder.setTaskOperateFlow("<1>");
		repairOrder.setOwnerId(mUserId);
		repairOrder.setOwnerName(mUserName);
		// Only follow type "1" gives task nature "0"; any other value, null included, gives "1".
		if ("1".equals(repairOrder
				.getFollowType())) {
			repairOrder.setTaskNature("0");
		} else {
			repairOrder.setTaskNature("1");
		}

		repairOrder.setFcodeId("");
		repairOrder.setRemark("");
		repairOrder.setSummary("");
		// 如果有附件，则将附件的上传状态置为等待上传
		if (attachments != null && attachments.size() > 0) {
			repairOrder.setDoHasRecordUpload(1);
		} else {
			repairOrder.setDoHasRecordUpload(hasVoice ? 1 : 0);
		}

		ContentValues orderValue = repairOrder.toContentValues();
		orderValue.put("checkedFlag", "1");
		if (isSaveNew) {
			contentResolver.insert(QPIPhoneProvider.REPAIR_ORDER_URI,
					orderValue);
		} else {
			// The update is limited to the current user's row. If no row matches, nothing is
			// written and no insert is attempted.
			contentResolver
					.update(QPIPhoneProvider.REPAIR_ORDER_URI, orderValue,
							"repairOrderId=? AND currUserId=?", new String[] {
									repairOrderId, mUserId });
		}

		ContentValues recordValue = new ContentValues();
		recordValue.put("repairOrderId", repairOrderId);
		recordValue.put("userId", mUserId);
		recordValue.put("userName", mUserName);
		recordValue.put("followId", repairOrder.getCurrId());
		recordValue.put("followName", repairOrder.getCurrName());
		recordValue.put("receiptState", "0");
		recordValue.put("actionId", "1");
		recordValue.put("actionName", mContext
				.getString(R.string.order));
		recordValue.put("submitDate", submitTime);
		// 如果有附件，则将附件的上传状态置为等待上传
		if (attachments != null && attachments.size() > 0) {
			recordValue.put("attachments", "1");
		} else {
			recordValue.put("attachments",
					hasVoice ? "1" : "0");
		}
		if (isSubmit) {
			recordValue
					.put("status", "2");
		} else {
			recordValue.put("status", 1);
		}
		SharedPreferences sp = QPIApplication.sharedPreferences;
		// The counter defaults to -1, so the first record gets 0. For example, a stored 4 gives
		// this record 5, and 5 is written back only if the record is inserted. On update the row
		// still receives sortNum + 1, but the stored counter is not advanced.
		int sortNum = sp.getInt("sortNum", -1);
		recordValue.put("sortNum", sortNum + 1);
		recordValue.put("currUserId", mUserId);
		recordValue.put("recordDesc", mContext
				.getString(R.string.qi_dan));

		recordValue.put("secondCateId", "");
		recordValue.put("secondCateName", "");
		recordValue.put("thirdCateId", "");
		recordValue.put("thirdCateName", "");
		recordValue.put("cateNumber", "");
		recordValue.put("helpUserIds", "");
		recordValue.put("extendInfo", "");

		if (isRecordNew) {
			recordValue.put("repairRecordId",
					currRepairRecordId);
			
			
			contentResolver.insert(QPIPhoneProvider.REPAIR_RECORD_URI,
					recordValue);
			SharedPreferences.Editor edit = sp.edit();
			edit.putInt("sortNum", sortNum + 1);
			// commit() writes synchronously, so the re-read of sortNum below sees the new value.
			edit.commit();
		} else {
			contentResolver.update(QPIPhoneProvider.REPAIR_RECORD_URI,
					recordValue,
					"repairOrderId=? AND currUserId=? AND receiptState=?",
					new String[] { repairOrderId, mUserId, "0" });
		}

		ContentValues receiveValue = null;// 待接单信息
		// For an empty or "3" follow type, this user's receiptState 1 records are deleted and the
		// order is reset to flow <1>. Any other type creates or refreshes that record and sets the
		// flow to <1><9>.
		if (AppUtils.isEmpty(repairOrder.getFollowType())
				|| "3".equals(repairOrder
						.getFollowType())) {
			contentResolver
					.delete(QPIPhoneProvider.REPAIR_RECORD_URI,
							"repairOrderId=? AND receiptState=? AND currUserId='"
									+ mUserId + "'", new String[] {
									repairOrderId, "1" });

			receiveValue = new ContentValues();
			receiveValue.put("receiptState", "0");
			receiveValue.put("definitionName", mContext
					.getString(R.string.unassigned));
			receiveValue.put("taskOperateFlow", "<1>");
			contentResolver
					.update(QPIPhoneProvider.REPAIR_ORDER_URI,
							receiveValue,
							"repairOrderId=? AND currUserId='" + mUserId
									+ "'", new String[] { repairOrderId });
		} else {
			receiveValue = new ContentValues();
			receiveValue.put("repairOrderId", repairOrderId);
			receiveValue.put("userId", mUserId);
			receiveValue.put("userName", mUserName);
			receiveValue.put("followId", repairOrder.getCurrId());
			receiveValue.put("followName", repairOrder.getCurrName());
			receiveValue.put("receiptState", "1");
			receiveValue.put("actionId", "9");
			receiveValue.put("actionName", mContext
					.getString(R.string.send_order_text));
			receiveValue.put("submitDate", submitTime);
			receiveValue.put("attachments", "0");
			if (isSubmit) {
				receiveValue
						.put("status", "2");
			} else {
				receiveValue.put("status", 1);
			}
			receiveValue.put("currUserId", mUserId);
			receiveValue.put("recordDesc", mContext
					.getString(R.string.send_order_default));

			receiveValue.put("secondCateId", "");
			receiveValue.put("secondCateName", "");
			receiveValue.put("thirdCateId", "");
			receiveValue.put("thirdCateName", "");
			receiveValue.put("cateNumber", "");
			receiveValue.put("helpUserIds", "");
			receiveValue.put("extendInfo", "");

			boolean receiveExist = false;
			String[] selectionArgs = { repairOrderId, mUserId, "1" };
			// A new order cannot have such a record yet, so the query is skipped. A null cursor
			// counts as existing, which leads to an update rather than an insert.
			if (isSaveNew) {
				receiveExist = false;
			} else {
				Cursor cursor = contentResolver.query(
						QPIPhoneProvider.REPAIR_RECORD_URI, null,
						"repairOrderId=? AND currUserId=? AND receiptState=?",
						selectionArgs, null);
				if (cursor != null) {
					receiveExist = cursor.getCount() > 0;
					cursor.close();
				} else {
					receiveExist = true;
				}
			}
			if (!receiveExist) {
				String currReceiveId = AppUtils.generateUuid();
				// Read again because the record insert above may have advanced the counter. For
				// example, with 4 stored, the order record is inserted as 5 and this record
				// becomes 6.
				int sortNum2 = sp.getInt("sortNum", -1);
				receiveValue.put("sortNum", sortNum2 + 1);
				receiveValue.put("repairRecordId",
						currReceiveId);
				contentResolver.insert(QPIPhoneProvider.REPAIR_RECORD_URI,
						receiveValue);
				SharedPreferences.Editor edit = sp.edit();
				edit.putInt("sortNum", sortNum2 + 1);
				edit.commit();
			} else {

				contentResolver
						.update(QPIPhoneProvider.REPAIR_RECORD_URI,
								receiveValue,
								"repairOrderId=? AND currUserId=? AND receiptState=?",
								selectionArgs);
			}
			// A fresh ContentValues, so only these three columns change on the order row.
			receiveValue = new ContentValues();
			receiveValue.put("receiptState", "1");
			receiveValue.put("definitionName", mContext
					.getString(R.string.wait_to_take_order));
			receiveValue.put("taskOperateFlow", "<1><9>");
			contentResolver.update(QPIPhoneProvider.REPAIR_ORDER_URI,
					receiveValue, "repairOrderId=? AND currUserId='"
							+ mUserId + "'", new String[] { repairOrderId });
		}

		if (attachments != null && attachments.size() > 0) {
			// Each file is linked to currRepairRecordId, and files whose media type is 0 are
			// skipped.
			for (int i = 0; i < attachments.size(); i++) {
				String taskAttachmentPath = attachments.get(i);
				int mediaType = AppUtils
						.getMediaType(taskAttachmentPath);
				if (mediaType != 0) {
					ContentValues values = new ContentValues();
					values.put("serverTaskDetailId",
							currRepairRecordId);
					values.put(
							"attachmentType",
							"REPAIR_ATTACHMENT");
					values.put("userAccount", mUserAccount);
					values.put("localPath",
							taskAttachmentPath);
					values.put("status", "3");
					values.put("type", String.valueOf(mediaType));
					values.put("size", "0");
					values.put("unloadFlag", "0");
					String modified = "0";
					// A path containing self_modified_ sets doModified to "1".
					if (taskAttachmentPath.contains("self_modified_")) {
						modified = "1";
					}
					values.put("doModified", modified);

					// A row matched by record id, type and path keeps its fileId and is updated.
					// Otherwise a new UUID is inserted, so saving the same path twice does not add
					// a second row.
					Cursor cursor = contentResolver.query(
							QPIPhoneProvider.TASK_ATTACHMENTS_URI, null,
							"serverTaskDetailId=? AND attachmentType=? AND localPath=?",
							new String[] { currRepairRecordId,
									"REPAIR_ATTACHMENT",
									taskAttachmentPath }, null);
					String fileId = null;
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							fileId = cursor
									.getString(cursor
											.getColumnIndex("fileId"));
						}
						cursor.close();
					}
					if (AppUtils.isEmpty(fileId)) {
						values.put("fileId",
								AppUtils.generateUuid());
						contentResolver.insert(
								QPIPhoneProvider.TASK_ATTACHMENTS_URI, values);
					} else {
						contentResolver
								.update(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
										values, "fileId=?", new String[]{fileId});
					}
				}
			}
		}
		// Only orders with an assignee id record a recent user, stamped with the current time in
		// milliseconds as a string.
		String currId = repairOrder.getCurrId();
		if (!AppUtils.isEmpty(currId)) {
			UserInfo2 user = new UserInfo2();
			user.setUserId(currId);
			user.setUserType(repairOrder.getFollowType());
			user.setProjectId(repairOrder.getProjectId());
			new MaintainTaskRecordManager(mContext).saveRecentUser(user,
					"" + System.currentTimeMillis());
		}

		return repairOrderId;
	}

}
