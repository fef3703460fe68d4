/*
 * Keeps per-user sync version strings in the provider's version table, keyed by type and the
 * current userAccount preference, optionally narrowed by a standard-template id. The get methods
 * return the stored version. If no row is found, they insert one holding a fixed default and
 * return that default. The set methods only update, so they change a row only after a get has
 * created it. The class also fetches a task detail's attachments and the first device patrol
 * record for an id.
 */
package com.talvifen.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.entity.AttachmentFile;
import com.talvifen.data.entity.DevicePatrolRecord;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;

import java.util.List;

public class VersionStore {

	public static String getVersion(String type, ContentResolver resolver) {
		// This default is returned and also stored when no version row exists yet for the type and
		// account.
		String version = "20120408000000000";

		// 进行版本信息的记录与查询
		String userAccount = QPIApplication.getPreference("userAccount",
						"");
		String[] params = new String[] { type, userAccount };

		String sel = "type=? AND "
				+ "userAccount=?";
		String[] projection = { "version" };

		Cursor cursor = resolver.query(QPIPhoneProvider.QPI_VERSION_URI, projection, sel, params, null);
		// A null cursor also takes the insert branch, so the default row is written even when the
		// query returned nothing.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			// When several rows match, only the first one's version is returned.
			version = cursor.getString(cursor.getColumnIndex("version"));
		} else {
			ContentValues values = new ContentValues();
			values.put("type", params[0]);
			values.put("userAccount", params[1]);
			values.put("version", version);
			resolver.insert(QPIPhoneProvider.QPI_VERSION_URI, values);
		}
		if (cursor != null) {
			cursor.close();
		}
		return version;
	}

	/**
	 * Works like getVersion, but qpiStandardTemplateId is part of the key, so each template keeps
	 * its own version row.
	 */
	public static String getVersionForTemplate(String type, String templateId, ContentResolver resolver) {
		String version = "20120408000000000";
		// 进行版本信息的记录与查询
		String userAccount = QPIApplication.getPreference("userAccount", "");
		String[] params = new String[] { type, userAccount, templateId };
		String sel = "type=? AND "
				+ "userAccount=? AND qpiStandardTemplateId=?";
		String[] projection = { "version" };
		Cursor cursor = resolver.query(QPIPhoneProvider.QPI_VERSION_URI,
				projection, sel, params, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			version = cursor.getString(cursor
					.getColumnIndex("version"));
		} else {
			ContentValues values = new ContentValues();
			values.put("type", params[0]);
			values.put("userAccount", params[1]);
			values.put("version", version);
			values.put("qpiStandardTemplateId", templateId);
			resolver.insert(QPIPhoneProvider.QPI_VERSION_URI, values);
		}
		if (cursor != null) {
			cursor.close();
		}
		return version;
	}

	/**
	 * The method only updates. If no row exists for this type and account, no row changes and
	 * newVersion is not stored.
	 */
	public static void setVersion(String type, String newVersion ,ContentResolver resolver) {
		String userAccount = QPIApplication.getPreference("userAccount", "");
		String[] params = new String[] { type, userAccount };
		String sel = "type"
				+ "=? AND " + "userAccount" + "=?";
		ContentValues values = new ContentValues();
		values.put("version",newVersion);
		resolver.update(QPIPhoneProvider.QPI_VERSION_URI, values, sel, params);
	}

	/**
	 * Updates only the row for this type, account and template. As with setVersion, a missing row
	 * means nothing is written.
	 */
	public static void setVersionForTemplate(String type, String templateId,
			String newVersion, ContentResolver resolver) {
		String userAccount = QPIApplication.getPreference("userAccount", "");
		String[] params = new String[] { type, userAccount,templateId };
		String sel = "type=? AND "
				+ "userAccount=? AND qpiStandardTemplateId=?";
		ContentValues values = new ContentValues();
		values.put("version",newVersion);
		resolver.update(QPIPhoneProvider.QPI_VERSION_URI, values, sel, params);
	}

	// 获取任务的附件
	public static List<AttachmentFile> getTaskAttachments(String taskDetailId, ContentResolver resolver) {
		// Selects rows by serverTaskDetailId, limited to AppConstants.ATTACH_PROJECTION columns.
		// AttachmentFile.listFromCursor converts them, and the cursor is then closed here.
		String sel = " serverTaskDetailId = ? ";
		Cursor cAttachment = resolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, AppConstants.ATTACH_PROJECTION,
				sel, new String[] { String.valueOf(taskDetailId) }, null);
		List<AttachmentFile> attachmentFiles = AttachmentFile.listFromCursor(cAttachment);
		if(cAttachment != null) {
			cAttachment.close();
		}
		return attachmentFiles;
	}
	
	public static DevicePatrolRecord getEquipRouteInfo(String devicePartrolId, ContentResolver resolver) {
		DevicePatrolRecord record = null;
		// 去掉最后一个"@"及其后的内容
		if(!AppUtils.isEmpty(devicePartrolId) && devicePartrolId.contains("@")) {
			// Cuts off the last "@" and everything after it. For example, "A@B@C" becomes "A@B",
			// while an id without "@" is used unchanged.
			int index = devicePartrolId.lastIndexOf("@");
			if(index != -1) {
				devicePartrolId = devicePartrolId.substring(0, index);
			}
		}
		String sel = "devicePartrolId=?";
		List<DevicePatrolRecord> devicePatrolList = DevicePatrolRecord.listFromCursor(resolver.query(QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI,null,sel,new String[] { String.valueOf(devicePartrolId) }, null));
		// Returns only the first matching record, or null when the list is null or empty.
		if(devicePatrolList != null && devicePatrolList.size()>0) {
			record = devicePatrolList.get(0);
		}
		return record;
	}

}
