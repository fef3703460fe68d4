/*
 * Runs at logout on a background thread to remove a user's local data. It deletes provider rows
 * filtered by the user's account or id, empties several lookup tables entirely and deletes
 * attachment files on disk. It then resets sync preferences and version rows and finally calls
 * DatabaseHelper.reset. Attachments and parent tasks of task details with sync '2' are kept: their
 * ids are collected first and excluded from the attachment and task deletes. The steps run in one
 * fixed sequence, and any exception stops it and makes the result false.
 */
package com.talvifen.data.logout;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.UserInfo;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.selnedor.util.DatabaseHelper;

import java.io.File;

public class DataClearTask extends AsyncTask<Void, Integer, Boolean> {

	private Context context;
	private UserInfo qpiUser;
	private String mUserId;
	private String mUserAccount;

	/**
	 * The user must be non-null. Its id and account are read once here and used as the filter for
	 * every per-user delete below.
	 */
	public DataClearTask(Context context, UserInfo user) {
		this.context = context;
		qpiUser = user;
		mUserId = user.getUserid();
		mUserAccount = qpiUser.getUserAccount();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result;
		try {
			ContentResolver contentResolver = context.getContentResolver();

			// Holds a quoted, comma-separated list of serverTaskIds of tasks to keep. It is filled
			// in the block below and later placed in the task delete's NOT IN clause.
			String serverInstanceIds = "";
			//取sync为2的任务详情的serverTaskId和serverTaskDetailId，这些任务及其附件保留
			{
				String taskDetailIds = "";
				String where = "";
				where += "userAccount = '" + mUserAccount.replace("'", "''") + "'";
				where += " AND sync = '2'";
				// The single quotes in the account are doubled so the value stays one SQL string
				// literal; for example, ab'c becomes ab''c.
				Cursor cursorSyncTaskDetail = contentResolver.query(QPIPhoneProvider.TASK_DETAIL_URI, null, where, null, null);
				if(cursorSyncTaskDetail != null){
					// On an empty cursor moveToFirst leaves it after the last row, so the loop
					// body never runs and both id lists stay empty.
					cursorSyncTaskDetail.moveToFirst();
					while (!cursorSyncTaskDetail.isAfterLast()) {
						String taskId = cursorSyncTaskDetail.getString(cursorSyncTaskDetail.getColumnIndex("serverTaskId"));
						if (!AppUtils.isEmpty(taskId)) {
							serverInstanceIds += "'" + taskId + "'";
						}
						taskDetailIds += "'" + cursorSyncTaskDetail.getString(cursorSyncTaskDetail.getColumnIndex("serverTaskDetailId")) + "'";
						 
						cursorSyncTaskDetail.moveToNext();
						// A comma is added only when another row follows, so two details give
						// 'd1','d2'. Task ids also need a non-empty current taskId.
						if(!cursorSyncTaskDetail.isAfterLast()){
							taskDetailIds += ",";
							if (!AppUtils.isEmpty(taskId)) {
								serverInstanceIds += ",";
							}
						}
					}
					// A trailing comma appears when the last row's serverTaskId is empty. For
					// example, t1 followed by an empty id gives 't1', which is trimmed to 't1'.
					if (serverInstanceIds.endsWith(",")) {
						serverInstanceIds = serverInstanceIds.substring(0, serverInstanceIds.length() - 1);
					}
					cursorSyncTaskDetail.close();
				}
				String attachmentWhere = " userAccount = '" + mUserAccount.replace("'", "''") + "' ";
				// With no kept details the filter is by account only, so all of this user's
				// attachments are removed.
				if (!AppUtils.isEmpty(taskDetailIds)) {
					attachmentWhere += " AND serverTaskDetailId not in (" + taskDetailIds + ")";
				}
				//删除附件和文件夹
				Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, null, attachmentWhere, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						// localPath and savePath are each removed recursively when they are not
						// empty.
						String path = cursor.getString(cursor.getColumnIndex("localPath"));
						if (!AppUtils.isEmpty(path)) {
							File file = new File(path);
							AppUtils.deleteRecursively(file);
						}
						path = cursor.getString(cursor.getColumnIndex("savePath"));
						if (!AppUtils.isEmpty(path)) {
							File file = new File(path);
							AppUtils.deleteRecursively(file);
						}
						cursor.moveToNext();
					}
					cursor.close();
				}
				//删除任务对应的附件	
				contentResolver.delete(QPIPhoneProvider.TASK_ATTACHMENTS_URI, attachmentWhere, null);
				//删除任务
				String taskWhere1 = "(userAccount = '" + mUserAccount.replace("'", "''") + "' OR originaluserAccount = '" + mUserAccount.replace("'", "''") + "') ";
				// Tasks with sync '4' are kept, as are tasks whose serverTaskId belongs to a kept
				// detail. The user is matched as either the current or the original account.
				taskWhere1 += " AND sync != '4'";
				taskWhere1 += " AND serverTaskId not in (" + serverInstanceIds +")";
				contentResolver.delete(QPIPhoneProvider.TASK_URI,taskWhere1, null);
				contentResolver.delete(QPIPhoneProvider.QPI_MISSION_URI, " missionUserAccount = '" + mUserAccount.replace("'", "''") + "'", null);
				contentResolver.delete(QPIPhoneProvider.QPI_MISSION_DETAIL_URI, " missionDetailUserAccount = '" + mUserAccount.replace("'", "''") + "' ", null);
				contentResolver.delete(QPIPhoneProvider.COMPANY_TASK_URI, "companyTaskUserId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.QPI_LIST_URI, "userId='" + mUserId + "'", null);
				//删除项目信息
				contentResolver.delete(QPIPhoneProvider.PROJECT_TABLE_URI, "userId=?", new String[]{mUserId});
				contentResolver.delete(QPIPhoneProvider.COLLEAGUE_URI, " userAccount = '" + mUserAccount.replace("'", "''") + "' ", null);

				// A delete with a null where clause empties the whole table, not only this user's
				// rows.
				contentResolver.delete(QPIPhoneProvider.LEAVE_REQUEST_TYPE_URI, null, null);
				contentResolver.delete(QPIPhoneProvider.LEAVE_REQUEST_URI, "leaveRequestUserId='" + mUserId + "'", null);

				contentResolver.delete(QPIPhoneProvider.INSPECT_PROJECT_VERSION_URI, "userId ='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.PROBLEM_TYPE_URI, null, null);
				contentResolver.delete(QPIPhoneProvider.CLOSE_TASK_TABLE_URI, null, null);

				contentResolver.delete(QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI, "userId=?", new String[]{mUserId});
				contentResolver.delete(QPIPhoneProvider.CHECK_OBJECT_URI, "userId=?", new String[]{mUserId});

				contentResolver.delete(QPIPhoneProvider.TIME_CHANGE_RECORD_URI, null, null);
				//清理sharedPreferences
				SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
				// The standard version is reset to the same default that VersionStore inserts.
				// Both sync-done flags are set to false.
				editor.putString("qpi_standard_version", "20120408000000000");
				editor.putString("BUILDING_VERSION", "");
				editor.putBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, false);
				editor.putBoolean(AppConstants.ALREADY_SYN_BASE_DATA, false);
				// commit() writes synchronously, which is acceptable here because this runs off
				// the main thread.
				editor.commit();
				
				// 删除版本信息表相关记录
				contentResolver.delete(QPIPhoneProvider.QPI_VERSION_URI, "userAccount=?", new String[] { mUserAccount });
				//删除用户表
				contentResolver.delete(QPIPhoneProvider.USER_URI, "dbUserId='" + mUserId + "'", null);
				// After the user row itself, the recent-user rows for the same id are removed.
				contentResolver.delete(QPIPhoneProvider.USER_RECENT_URI, "currUserId='" + mUserId + "'", null);

				contentResolver.delete(QPIPhoneProvider.CATE_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.CATE_WITH_PROJECT_URI, "userId='" + mUserId + "'", null);

				contentResolver.delete(QPIPhoneProvider.SERVICE_URI, null, null);
				contentResolver.delete(QPIPhoneProvider.ACTION_URI, null, null);
				contentResolver.delete(QPIPhoneProvider.DEFINITION_URI, null, null);

				contentResolver.delete(QPIPhoneProvider.SATISFACTION_URI, null, null);

				contentResolver.delete(QPIPhoneProvider.DEPART_URI, null, null);
				contentResolver.delete(QPIPhoneProvider.STORE_INVENTORY_CATE_URI, null, null);
				contentResolver.delete(QPIPhoneProvider.STORE_INVENTORY_GOOD_URI, null, null);

				contentResolver.delete(QPIPhoneProvider.REPAIR_ORDER_URI, "currUserId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.REPAIR_RECORD_URI, "currUserId='" + mUserId + "'", null);

				contentResolver.delete(QPIPhoneProvider.AREA_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.BUILDING_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.LOCATION_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.USER_CONDITION_URI, "userId='" + mUserId + "'", null);

				contentResolver.delete(QPIPhoneProvider.ASSERT_TABLE_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.CHECK_POINT_SCAN_TABLE_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.DEVICE_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.EQUIPMENT_ADDR_RULE_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.EQUIPMENT_INFOR_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.EQUIPMENT_RECORD_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.EQUIPMENT_TASK_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.EQUIP_ROUTE_INFOR_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.EQUIP_STATE_INFOR_URI, null, null);

				contentResolver.delete(QPIPhoneProvider.FEEDBACK_ORDER_URI, "currUserId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.FEEDBACK_RECORD_URI, "currUserId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.FIX_SERVICE_TYPE_URI, null, null);
				contentResolver.delete(QPIPhoneProvider.FIX_TASK_URI, null, null);
				contentResolver.delete(QPIPhoneProvider.FIX_TASK_DETAIL_URI, null, null);
				contentResolver.delete(QPIPhoneProvider.FIX_TASK_SOURCE_URI, null, null);
				contentResolver.delete(QPIPhoneProvider.STORE_GOOD_ORDER_URI, "userId='" + mUserId + "'", null);

				//巡检
				contentResolver.delete(QPIPhoneProvider.INSPECT_ROAD_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.INSPECT_STANDARD_URI, null, null);
				contentResolver.delete(QPIPhoneProvider.INSPECT_TASK_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.QPI_PATROL_RECORD_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.QPI_PATROL_TASK_URI, "userId='" + mUserId + "'", null);

				contentResolver.delete(QPIPhoneProvider.STORE_PROJECT_GOOD_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.INSPECT_PROJECT_VERSION_URI, "userId='" + mUserId + "'", null);

				contentResolver.delete(QPIPhoneProvider.BRAND_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.CITY_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.DEVICE_LEVEL_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.DEVICE_MODEL_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.SIGN_URI, "userAccount='" + mUserAccount.replace("'", "''") + "'", null);
				contentResolver.delete(QPIPhoneProvider.SIGN_AREA_URI, "userId='" + mUserId + "'", null);

				contentResolver.delete(QPIPhoneProvider.RELATIVE_DEVICE_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI, "userId='" + mUserId + "'", null);
				contentResolver.delete(QPIPhoneProvider.SIGN_TYPE_URI, null, null);

				contentResolver.delete(QPIPhoneProvider.STORE_HOUSE_TABLE_URI, null, null);
				contentResolver.delete(QPIPhoneProvider.INSPECT_RECORD_URI, "currUserId='" + mUserId + "'", null);

				contentResolver.delete(QPIPhoneProvider.QPI_DUTY_LOCATION_URI,"userId='" + mUserId + "'", null);

				contentResolver.delete(QPIPhoneProvider.QPI_SUB_STANDARD_URI, "userAccount='" + mUserAccount.replace("'", "''") +"'", null);
				contentResolver.delete(QPIPhoneProvider.POST_DETAIL_URI, null, null);
				//清除版本
				String versionWhere = "type IN ('8','6','15','16','postDetailVersion','23','22')";
				contentResolver.delete(QPIPhoneProvider.QPI_VERSION_URI, versionWhere, null);
				// The helper is built for this account and reset after all provider deletes have
				// run.
				new DatabaseHelper(context,mUserAccount).reset();
				// Clears the stored last sync reminder time to 0.
				QPIApplication.saveLong("LAST_SYNC_REMIND_TIME", 0L);
			}
			result = true;
		} catch (Exception e) {
			// An exception at any step skips the remaining steps. Deletes that already ran stay
			// done.
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The result is passed to the superclass unchanged, and nothing else happens after the
		// background work.
		super.onPostExecute(result);
	}
}
