/*
 * Deletes a task attachment row by its fileId through the content resolver. When the owning task
 * detail then has no attachment rows left, it sets that detail's attachments column to "0". The
 * constructor caches the resolver and three user preference values before deleteAttachmentByFileId
 * runs.
 */
package com.talvifen.companytask.ui.attachment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talvifen.application.QPIApplication;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

public class CompanyTaskUtil {

	private ContentResolver contentResolver = null;
	private Context mContext;
	private String mUserId = "", mUserAccount = "", mUserName = "";

	public CompanyTaskUtil(Context context) {
		this.mContext = context;
		contentResolver = mContext.getContentResolver();
		mUserId = QPIApplication.getPreference("userId", "");	
		mUserAccount = QPIApplication.getPreference("userAccount", "");
	 	mUserName = QPIApplication.getPreference("userName", "");
	}

	/**
	 * 按fileId删除附件记录；所属任务详情已无附件时，将其附件标记置为0
	 * 
	 * @param fileId
	 * @return 是否删除了附件记录
	 */
	public boolean deleteAttachmentByFileId(String fileId) {
		boolean result = false;
		// Returns false without touching the provider for an empty fileId, a null cursor or a
		// fileId with no rows.
		if (AppUtils.isEmpty(fileId)) {
			return result;
		}
		String where = "fileId=?";
		String[] whereArgs = { fileId };
		Cursor c = contentResolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, null, where, whereArgs, null);
		if (c == null) {
			return result;
		}
		if (c.getCount() <= 0) {
			c.close();
			return result;
		}
		// Only the first matching row is read, because the loop breaks after one pass. If a fileId
		// repeats, that first row's serverTaskDetailId decides which detail is rechecked.
		String attachmentServerId = "";
		c.moveToFirst();
		while (!c.isAfterLast()) {
			attachmentServerId = c.getString(c.getColumnIndex("serverTaskDetailId"));
			break;
		}
		// The detail id is captured before the delete, because the delete removes the row that
		// holds it.
		c.close();
		contentResolver.delete(QPIPhoneProvider.TASK_ATTACHMENTS_URI, where, whereArgs);
		// This recount runs after the delete, so zero rows means the last attachment of that
		// detail is gone.
		c = contentResolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, null, "serverTaskDetailId='" + attachmentServerId + "'", null, null);
		// A null cursor here skips the flag update, but the method still returns true because the
		// delete was already issued.
		if (c != null) {
			if (c.getCount() <= 0) {
				ContentValues cv = new ContentValues();
				cv.put("attachments", "0");
				contentResolver.update(QPIPhoneProvider.TASK_DETAIL_URI, cv, "serverTaskDetailId='" + attachmentServerId + "'", null);
			}
			c.close();
		}
		result = true;
		return result;
	}
}
