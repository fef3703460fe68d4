/*
 * Turns each JSON text received over MQTT into local records and notifications. getInstance hands
 * out one helper per account, read from the "userAccount" preference. handleMessage parses the
 * envelope, seeds a ChatMessage with sender, receiver and date, and then dispatches on
 * "messageType" to a single handler. Handlers write task, repair-order, inspection and approval
 * rows through the content provider or DatabaseHelper, mostly as query-then-insert-or-update keyed
 * by server ids, so a repeated push rewrites a row instead of duplicating it. After the handler
 * returns, handleMessage broadcasts the ChatMessage; several handlers also send their own action
 * broadcasts first.
 */
package com.talvifen.mqtt;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.talvifen.application.QPIApplication;
import com.talvifen.maintain.sync.MaintainSyncTool;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.selnedor.model.CloseTaskApproval;
import com.selnedor.model.LeaveApproval;
import com.selnedor.model.ChatMessage;
import com.selnedor.util.ApiClient;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.DateUtils;
import com.selnedor.util.NoticeLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MqttMessageHelper仅仅用来处理MQTT接收到的消息
 */
public class MqttMessageHelper {
	
	//key: userAccount, value: instance of MqttMessageHelper
	public static Map<String, MqttMessageHelper> mMqttMessageHelperMap = new HashMap<String, MqttMessageHelper>();
	
	/**
	 * Used for every content-resolver call, string lookup and broadcast made by this instance; it
	 * is set once in the constructor and kept while the instance stays cached.
	 */
	private Context mContext;
	/**
	 * Chat-message and approval storage shared by all handlers; obtained once in the constructor.
	 */
	private DatabaseHelper sqliteManage = null;
	/**
	 * Holds whichever instance getInstance last returned and is overwritten on each call, so it
	 * follows the most recently requested account rather than a fixed one.
	 */
	public static MqttMessageHelper mMqttMessageHelper;
	/**
	 * Intent extra key for the sender account, used by both the general chat broadcast and the
	 * order-rush broadcast.
	 */
	public static final String SEND_FROM = "send_from";
	/**
	 * Account captured when the instance is built. It becomes userTo of incoming messages and the
	 * owner of task-detail and attachment rows. It is never re-read, which is why instances are
	 * cached per account.
	 */
	private String userAccount;
	
	/**
	 * Private, so instances come only from getInstance. The account preference is read once here
	 * and falls back to the empty string.
	 */
	private MqttMessageHelper(Context context){
		mContext = context;
		sqliteManage = DatabaseHelper.getInstance(context);
		
		userAccount = QPIApplication.getPreference("userAccount", "");
	}

	/**
	 * Looks up the cache by the current "userAccount" preference and builds a helper on a miss, so
	 * switching accounts yields a separate helper with its own userAccount. With no stored account
	 * the key is the empty string, and that helper is reused until an account is set.
	 */
	public static MqttMessageHelper getInstance(Context context) {
		String userAccount = QPIApplication.getPreference("userAccount", "");
		if (!mMqttMessageHelperMap.containsKey(userAccount)) {
			mMqttMessageHelper = new MqttMessageHelper(context);
			mMqttMessageHelperMap.put(userAccount, mMqttMessageHelper);
		} else {
			mMqttMessageHelper = mMqttMessageHelperMap.get(userAccount);
		}
		return mMqttMessageHelper;
	}

	/**
	 * Entry point for one raw MQTT payload; fields shared by all message types are filled here
	 * before dispatch.
	 */
	public void handleMessage(String strMessage){
		try {
			// Parsing the whole text first makes malformed JSON throw at this point, so no handler
			// runs and no broadcast is sent for it.
			JSONObject mJson = new JSONObject(strMessage);
			String time = AppUtils.getJsonString(strMessage, "time");
			String from = AppUtils.getJsonString(strMessage, "from");
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setContactName(from);
			chatMessage.setUserFrom(from);
			chatMessage.setUserTo(userAccount);
			// When getJsonString yields no time, the local clock stamps the message instead.
			if(time != null){
				chatMessage.setDate(time);
			}else{
				chatMessage.setDate(DateUtils.currentTime());
			}
			// Unknown or missing types fall through to handleNormalMessage, so every payload that
			// parses gets some handling.
			String messageType = AppUtils.getJsonString(strMessage, "messageType");
			if("taskproblem".equals(messageType)){//派发问题跟踪任务消息
				handleTaskProblem(strMessage, chatMessage);
			} else if("readingMessage".equals(messageType)){//问题跟踪阅读消息
				handleReadingMessage(strMessage, chatMessage, time);
			} else if("maintain".equals(messageType)){//派发报修单
				handleMaintain(strMessage, chatMessage);
			} else if("acquireMaintainTask".equals(messageType)){//群消息-抢单消息
				handleAcquireMaintainTask(strMessage, chatMessage, from);
			} else if("vacation".equals(messageType)){//个人审批消息
				handleVacation(strMessage, chatMessage);
			} else if("qpitaskclose".equals(messageType)){//任务关闭
				handleQpiTaskClose(strMessage, chatMessage);
			}else if("leaveRequest".equals(messageType)){//离岗申请审批结果
				handleLeaveRequest(strMessage, chatMessage);
			} else if("devicePatrolTask".equals(messageType)){//设备巡检待分配
                handleDevicePatrolTask(strMessage, chatMessage);
            } else if("devicePatrolGrabTask".equals(messageType)){//设备巡检抢单
                handleDevicePatrolGrabTask(strMessage, chatMessage);
            } else if("warningRecord".equals(messageType)){//预警记录消息
                handleWarningRecord(strMessage, chatMessage);
            } else if("devicePatrolFinishTask".equals(messageType)){//完成设备巡检任务
                // Only the raw text is passed, so the ChatMessage keeps just the sender, receiver
                // and date set above.
                handleDevicePatrolFinish(strMessage);
            } else{
				handleNormalMessage(strMessage, chatMessage);
			}
			
			// Sent after every dispatched type, including those whose handler stored nothing.
			// Handlers catch their own JSONException, so a failure inside one still reaches this
			// broadcast with the ChatMessage as the handler left it.
			Intent mIntent = new Intent("com.selnedor.ui.chatmessage");
			mIntent.putExtra(SEND_FROM, from);
			mIntent.putExtra("message", chatMessage);
			mContext.sendBroadcast(mIntent);
		} catch (JSONException e) {
			// An envelope that fails to parse ends here; the stack trace is printed and the
			// payload is dropped without a broadcast.
			e.printStackTrace();
		}
	}

	/**
	 * 派发问题跟踪任务
	 * @param strMessage
	 * @param chatMessage
	 */
	private void handleTaskProblem(String strMessage, ChatMessage chatMessage){
		// Runs three nested upserts: the task row, then each detail in rectListData, then each
		// attachment in a detail's qpiFiles.
		try {
			JSONObject mJson = new JSONObject(strMessage);
			JSONObject object = mJson.getJSONObject("messageBody");
			// Key for the task row. A missing taskId gives "" from optString, and that empty
			// string then becomes the lookup value.
			String taskId = object.optString("taskId");
			ContentValues mValues = new ContentValues();
			mValues.put("status", object.optString("status"));
			mValues.put("inspector", object.optString("inspector"));
			mValues.put("qpiId", object.optString("qpiId"));
			mValues.put("domain", object.optString("domain"));
			mValues.put("category", object.optString("category"));
			mValues.put("startTime", object.optString("startTime"));
			mValues.put("endTime", object.optString("endTime"));
			mValues.put("submitTime", object.optString("submitTime"));
			mValues.put("project", object.optString("project"));
			mValues.put("score", object.optString("score"));
			// The incoming "frequency" field is written to the column spelled "frequece"; column
			// names here must match the provider's schema exactly as written.
			mValues.put("frequece", object.optString("frequency"));
			// The sender-side userAccount is kept in its own column because the row's userAccount
			// column is filled from inspectorAccount below.
			mValues.put("originaluserAccount", object.optString("userAccount"));
			mValues.put("checkerAccount", object.optString("checkerAccount"));
			mValues.put("checkerName", object.optString("checkerName"));
			mValues.put("sync", "1");
			mValues.put("userAccount", object.optString("inspectorAccount"));
			mValues.put("serverTaskId", taskId);
			mValues.put("taskCompanyScore", object.optString("evalScore"));
			mValues.put("taskCompanyTaskId", object.optString("ruleId"));
			mValues.put("taskPositionId", object.optString("positionId"));
			String taskDevicePatrAddrIds = object.optString("taskDevicePatrAddrIds");
			// Only a non-empty value is written, so an update keeps any stored address ids when
			// the push omits them.
			if(!AppUtils.isEmpty(taskDevicePatrAddrIds)){
				mValues.put("taskDevicePatrAddrIds", taskDevicePatrAddrIds);					
			}
			String taskMaintainTaskId = object.optString("maintainTaskId");
			taskMaintainTaskId = AppUtils.isEmpty(taskMaintainTaskId) ? "" : taskMaintainTaskId;
			mValues.put("taskMaintainTaskId", taskMaintainTaskId);
			mValues.put("taskMaintainTaskStatus", object.optString("maintainTaskState"));
			mValues.put("taskFollowUpAccountList", object.optString("flowPath"));
			String isClose = object.optString("isClosed");
			// A missing or empty isClosed is stored as "0".
			isClose = AppUtils.isEmpty(isClose) ? "0" : isClose;
			mValues.put("taskCloseStatus", isClose);
			String taskTimeOutStatus = object.optString("endFlag");
			taskTimeOutStatus = taskTimeOutStatus == null ? "" : taskTimeOutStatus;
			mValues.put("taskTimeOutStatus", taskTimeOutStatus);
			String taskFrom = "";
			// Maps the generation source to a code: for example, "patrolGeneration" gives "4" and
			// "crmGeneration" gives "6". An unrecognized or missing flag leaves taskFrom as "".
			String initFlag = object.optString("initFlag");
			if("sysGeneration".equals(initFlag)){//系统任务
				taskFrom = "0";	
			}else if("terGeneration".equals(initFlag)) {
				taskFrom = "1";
			}else if("quaGeneration".equals(initFlag)){
				taskFrom = "2";
			}else if("disGeneration".equals(initFlag)){
				taskFrom = "3";
			}else if("patrolGeneration".equals(initFlag)){
				taskFrom = "4";
			}else if("crmGeneration".equals(initFlag)){//CRM派发问题跟踪任务
				taskFrom = "6";
			}
			mValues.put("taskFrom", taskFrom);
			mValues.put("isProblem", "1");
			//如果检查人与接受人(任务执行人)不是同一个人，则设置为待我审批任务
			if(!object.optString("inspectorAccount").equals(object.optString("checkerName"))){
				mValues.put("checkedFlag", "2");
			}else {
			//如果检查人与接受人是同一个人，则设置为正常任务
				mValues.put("checkedFlag", "1");
			}
			//根据任务类型设置任务的完成率，例：终端任务的检查完成率为0，其他为点位覆盖率
			if(taskFrom == "1"){
				mValues.put("taskCoverageRate", 0.00);
			} else {
				mValues.put("taskCoverageRate", object.optString("spaceCoverRate"));			
			}
			mValues.put("taskInterval", object.optString("interval"));
			mValues.put("taskPatrolDeadline", object.optString("taskPatrolDeadline"));
			mValues.put("isCheckPointMustRecord", object.optString("hasMustRecord"));
			mValues.put("taskDetailDeadLine",object.optString("deadLine") );
			//判断是否接受过相同id的推送
			String where = "serverTaskId" + "=?";
			String[] selectionArgs = new String[]{taskId};
			Cursor cursor = mContext.getContentResolver().query(QPIPhoneProvider.TASK_URI, new String[]{"serverTaskId"}, where, selectionArgs, null);
			boolean isExist = false;
			if (cursor != null) {
				isExist = cursor.moveToFirst();
				cursor.close();
			}
			if(!isExist){
				mContext.getContentResolver().insert(QPIPhoneProvider.TASK_URI, mValues);
			}else {
				mContext.getContentResolver().update(QPIPhoneProvider.TASK_URI, mValues, where, selectionArgs);
			}
			
			//保存反馈信息
			if(object.has("taskWarning")){//反馈点派发
				String warningMsg = object.optString("taskWarning");
				// Replaces the sender name set in handleMessage with the localized dispatch label
				// and ties the message to this task id.
				chatMessage.setContactName(mContext.getString(R.string.paifa_task_message));
				chatMessage.setTaskId(taskId);
				chatMessage.setMsg(warningMsg);
				chatMessage.setMsgType("paifa_task_message");
				chatMessage.setFlag("flag_unread");
				sqliteManage.insertChatMessage(chatMessage);
				
				Intent  mIntent = new Intent("NEW_DISTRIBUTION_TASK_ACTION");
				mContext.sendBroadcast(mIntent);
			}
			
			// A missing rectListData yields "", which new JSONArray rejects with JSONException.
			// The method then stops after the task row is saved, skipping the detail rows and the
			// final broadcast.
			String rectListData = object.optString("rectListData");
			JSONArray taskDetailArray = new JSONArray(rectListData);
			for(int i = 0; i < taskDetailArray.length(); i++){
				JSONObject mTaskObj = taskDetailArray.getJSONObject(i);
				String taskDetailId = mTaskObj.optString("detailId");
				String fileIdString = mTaskObj.optString("fileId");
				ContentValues values = new ContentValues();
				// The detail's taskId comes from the detail object itself, not from the outer
				// taskId.
				values.put("serverTaskId", mTaskObj.optString("taskId"));
				values.put("serverTaskDetailId", taskDetailId);
				values.put("submitTime", mTaskObj.optString("submitTime"));
				values.put("checkerAccount", mTaskObj.optString("checkerAccount"));
				values.put("checkerName", mTaskObj.optString("checkerName"));
				values.put("checkType", mTaskObj.optString("checkType"));
				values.put("record", mTaskObj.optString("record"));
				values.put("taskDeadline", mTaskObj.optString("deadline"));
				values.put("attachments", mTaskObj.optString("attachments"));
				values.put("conclusion", mTaskObj.optString("conclusion"));
				values.put("opinion", mTaskObj.optString("opinion"));
				values.put("toPunishScore", mTaskObj.optString("toPunishScore"));
				values.put("reCheckerAccount", mTaskObj.optString("reCheckerAccount"));
				values.put("reCheckerAccountName", mTaskObj.optString("reCheckerName"));
				values.put("punishAccountName", mTaskObj.optString("toPunishUserName"));
				// Detail rows belong to the account this helper was built for, unlike the task
				// row, whose owner comes from inspectorAccount.
				values.put("userAccount", userAccount);
				values.put("sync", "1");
				values.put("problemTypeId", mTaskObj.optString("quesSortId"));
				values.put("problemTypeName", mTaskObj.optString("quesSortName"));
				values.put("reviewedUserIds", mTaskObj.optString("checkedUserIds"));
				values.put("reviewedUserNames", mTaskObj.optString("checkedUserNames"));
				values.put("taskDetailSubTaskId", mTaskObj.optString("subTaskId"));
				values.put("fileId", fileIdString);
				String taskDetailIsFirst = mTaskObj.optString("isFirstRect");
				// A missing or empty isFirstRect is stored as "0".
				taskDetailIsFirst = AppUtils.isEmpty(taskDetailIsFirst) ? "0" : taskDetailIsFirst;
				values.put("taskDetailIsFirst", taskDetailIsFirst);
				values.put("scanTimeAddress", mTaskObj.optString("scanTimeAddress"));
				values.put("patrolDeadLine", mTaskObj.optString("secuDisTime"));
				
				//判断是否接受过相同id的推送
				where = "serverTaskDetailId" + "=?";
				selectionArgs = new String[]{taskDetailId};
				cursor = mContext.getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI, new String[]{"serverTaskDetailId"}, where, selectionArgs, null);
				isExist = false;
				if (cursor != null) {
					isExist = cursor.moveToFirst();
					cursor.close();
				}
				if(!isExist){
					mContext.getContentResolver().insert(QPIPhoneProvider.TASK_DETAIL_URI, values);
				}else {
					mContext.getContentResolver().update(QPIPhoneProvider.TASK_DETAIL_URI, values, where, selectionArgs);
				}
				
				String qpiFiles = mTaskObj.optString("qpiFiles");
				// As with rectListData, a missing qpiFiles throws and ends processing of all
				// remaining details and attachments. Rows already written stay in place.
				JSONArray attachmentArray = new JSONArray(qpiFiles);
				for(int j = 0; j < attachmentArray.length(); j++){
					JSONObject mAttObj = attachmentArray.getJSONObject(j);
					String fileId = mAttObj.optString("fileId");
					ContentValues mValues2 = new ContentValues();
					// Links the attachment to its detail through rectId, taken from the attachment
					// object.
					mValues2.put("serverTaskDetailId", mAttObj.optString("rectId"));
					mValues2.put("userAccount", userAccount);
					mValues2.put("status", "1");
					mValues2.put("type", mAttObj.optString("fileType"));
					mValues2.put("unloadFlag", "1");
					String doModified = mAttObj.optString("modify");
					// Anything other than exactly "1" is normalized to "0"; for example, "true"
					// and "" both become "0".
					doModified = "1".equals(doModified) ? doModified : "0";
					mValues2.put("doModified", doModified);
					if("ATTACHMENT_TYPE_QPI_RECORD".equals("QPI_ATTACHMENT")){
						mValues2.put("attachmentType", "ATTACHMENT_TYPE_QPI_RECORD");
					}else if ("QPI_ATTACHMENT".equals("QPI_ATTACHMENT")) {
						mValues2.put("attachmentType", "QPI_ATTACHMENT");
					}else if ("REPAIR_ATTACHMENT".equals("QPI_ATTACHMENT")) {
						mValues2.put("attachmentType", "REPAIR_ATTACHMENT");
					}else if("REPAIR_ATTACHMENT_SIGN".equals("QPI_ATTACHMENT")) {
						mValues2.put("attachmentType", "REPAIR_ATTACHMENT_SIGN");
					} else if ("ATTACHMENT_FEEDBACK".equals("QPI_ATTACHMENT")
								|| "ATTACHMENT_FEEDBACK_ORDER".equals("QPI_ATTACHMENT")) {
						mValues2.put("attachmentType", "ATTACHMENT_FEEDBACK");
					}
					
					//判断是否接受过相同id的推送
					where = "fileId" + "=?";
					selectionArgs = new String[]{fileId};
					cursor = mContext.getContentResolver().query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, new String[]{"serverTaskDetailId"}, where, selectionArgs, null);
					isExist = false;
					if (cursor != null) {
						isExist = cursor.moveToFirst();
						cursor.close();
					}
					if(!isExist){
						// fileId is written only on insert; on update it is the match key, so the
						// row already holds that value.
						mValues2.put("fileId", fileId);
						mContext.getContentResolver().insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI, mValues2);
					}else {
						mContext.getContentResolver().update(QPIPhoneProvider.TASK_ATTACHMENTS_URI, mValues2, where, selectionArgs);						
					}
				}
			}
			
			// Reached only when every nested array parsed; it tells listeners that the
			// problem-task tables changed.
			mContext.sendBroadcast(new Intent("new_problem_task_action"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 问题跟踪阅读消息
	 * @param strMessage
	 * @param chatMessage
	 */
	private void handleReadingMessage(String strMessage, ChatMessage chatMessage, String time){
		// Only the "hecha" type acts. Any other type leaves the task row and chatMessage
		// untouched, although handleMessage still broadcasts.
		try {
			JSONObject mJson = new JSONObject(strMessage);
			JSONObject object = mJson.getJSONObject("messageBody");
			String type = object.optString("type");
			String taskId = object.optString("taskId");
			String readingDate = object.optString("readingDate");
			if("hecha".equals(type)){
				ContentResolver mContentResolver = mContext.getContentResolver();
				ContentValues values = new ContentValues();
				values.put("readTime", readingDate);
				// Setting checkedFlag to "1" turns a task that handleTaskProblem stored as "2"
				// into a normal task once it has been read.
				values.put("checkedFlag", "1");
				String orderby = "serverTaskId = ?";
				String[] orderbyArgs = new String[]{taskId};
				mContentResolver.update(QPIPhoneProvider.TASK_URI, values, orderby, orderbyArgs);
				// The query runs after the update so the notice can name the inspector; with no
				// matching row, nameString stays null.
				Cursor cursor = mContentResolver.query(QPIPhoneProvider.TASK_URI, new String[]{"inspector"},orderby, orderbyArgs, null);
				String nameString = null;
				if(cursor != null && cursor.getCount() > 0){
					cursor.moveToFirst();
					nameString = cursor.getString(cursor.getColumnIndex("inspector"));
				}
				if (cursor != null) {
					cursor.close();
				}
				mContext.sendBroadcast(new Intent("REFRESH DATA ACTION"));
				if(time != null){
					chatMessage.setDate(time);
				}else{
					chatMessage.setDate(DateUtils.currentTime());
				}
				// Uses a generic text when the task is not stored locally or has no inspector
				// name.
				chatMessage.setMsg(AppUtils.isEmpty(nameString) ? "您有一条问题跟踪被阅读" : nameString + "阅读了您指派给他的问题跟踪。");
				chatMessage.setMsgType("normal_message");
				chatMessage.setFlag("flag_unread");
				sqliteManage.insertChatMessage(chatMessage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 处理派发报修单消息
	 * @param strMessage
	 * @param chatMessage
	 */
	private void handleMaintain(String strMessage, ChatMessage chatMessage) {
		// App-wide preferences, shared with the rest of the app, hold the counter, the new-order
		// flag and the signed-in userId.
		SharedPreferences preferences = QPIApplication.sharedPreferences;
		String messageBody = AppUtils.getJsonString(strMessage, "messageBody");
		String receiptState = AppUtils.getJsonString(messageBody, "receiptState");
		// Only receiptState "5" bumps the pending-order counter, for example from 2 to 3, and
		// raises the new-order flag. commit writes synchronously before handling continues.
		if("5".equals(receiptState)){//报修单
			int num = preferences.getInt(AppConstants.MAINTAIN_TASK_NUM, 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(AppConstants.MAINTAIN_TASK_NUM, num+1);
			editor.putBoolean(AppConstants.NEW_MAINTAN_TASK, true);
			editor.commit();
		}

		String isInsertMsg = AppUtils.getJsonString(messageBody, "isInsertMsg");
		// Only pushes flagged "1" create a chat entry; other pushes change the order tables
		// without adding one.
		if("1".equals(isInsertMsg)){
			String msgInfo = AppUtils.getJsonString(messageBody, "content");
			chatMessage.setMsg(msgInfo);
			chatMessage.setMsgType("normal_message");
			chatMessage.setFlag("flag_unread");
			sqliteManage.insertChatMessage(chatMessage);
		}
		// The signed-in user's id, compared below with the order's current handler id (currid).
		String currUserId = preferences.getString("userId", "");
		String repairOrderId = AppUtils.getJsonString(messageBody, "taskId");
		String repairRecordId = AppUtils.getJsonString(messageBody, "repairRecordId");
		String currid = AppUtils.getJsonString(messageBody, "currid");

		boolean insertSucc = false;
		// When a user id is known and the order now belongs to someone else, this user's local
		// copy is removed instead of saved. An empty stored user id skips the check, and the order
		// is saved.
		if(!AppUtils.isEmpty(currUserId) && !currUserId.equals(currid)){
			// 报修单已不属于当前用户，删除本地记录
			mContext.getContentResolver().delete(QPIPhoneProvider.REPAIR_ORDER_URI,
					"repairOrderId" + "=? AND " + "currUserId" + "='" + currUserId + "'",
					new String[]{repairOrderId});
			// Counted as success so the new_maintain_task_action broadcast still fires after the
			// removal.
			insertSucc = true;
		} else {
			insertSucc = insertRepairOrderAndRecord(messageBody, chatMessage, false);
		}

		if(insertSucc){
			// The broadcast carries the receipt state read above, whichever branch ran.
			Intent assignMaintainIntent = new Intent("new_maintain_task_action");
			assignMaintainIntent.putExtra("receiptState", receiptState);
			mContext.sendBroadcast(assignMaintainIntent);
		}
	}

	/**
	 * 处理抢单报修单消息
	 * @param strMessage
	 * @param chatMessage
	 * @param from
	 */
	private void handleAcquireMaintainTask(String strMessage, ChatMessage chatMessage, String from) {
		SharedPreferences preferences = QPIApplication.sharedPreferences;
		String messageBody = AppUtils.getJsonString(strMessage,"messageBody");

		// The payload is stored as JSON text in the chat message; a JSONException leaves in place
		// the fields already put.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("taskId", AppUtils.getJsonString(messageBody, "receiptsId"));
			jsonObj.put("subActionName", mContext.getString(R.string.order_rush_remind));
			jsonObj.put("body", AppUtils.getJsonString(messageBody, "content"));
			jsonObj.put("categoryName", AppUtils.getJsonString(messageBody, "categoryName"));
			jsonObj.put("projectName", AppUtils.getJsonString(messageBody, "projectName"));
			jsonObj.put("taskDesc", AppUtils.getJsonString(messageBody, "taskDesc"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		chatMessage.setTaskId(AppUtils.getJsonString(messageBody, "receiptsId"));
		chatMessage.setUserFrom("orderRush");
		chatMessage.setContactName(mContext.getString(R.string.order_rush_title));
		chatMessage.setMsg(jsonObj.toString());
		chatMessage.setMsgType("order_rush_message");
		chatMessage.setFlag("flag_unread");
		// The chat row is saved before the order so its row id is known. If storing the order
		// fails, that row is deleted below, so no rush prompt exists without an order.
		long taskId = sqliteManage.saveChatMessageByTask(chatMessage);

		// true selects rush mode: the id comes from receiptsId, the date from submitDate, and
		// status 6 is set only on insert.
		boolean insertSucc = insertRepairOrderAndRecord(messageBody, chatMessage, true);
		if (insertSucc) {
			Intent mIntent = new Intent("new_order_rush_action");
			mIntent.putExtra(SEND_FROM, from);
			mIntent.putExtra("message", chatMessage);
			mContext.sendBroadcast(mIntent);
		} else{
			// Removes the chat row saved above when the order was neither inserted nor updated.
			sqliteManage.deleteChatMessageById(taskId + "");
		}
	}

	/**
	 * Upserts the order and then its record, both scoped to the signed-in user id, and returns
	 * whether the order row was written. It returns false only when the order already exists and
	 * the process check fails; in that case the record is left alone.
	 */
	private boolean insertRepairOrderAndRecord(String messageBody, ChatMessage chatMessage, boolean isOrderRush){
		boolean insertSucc = false;
		// Rows are scoped per local user, so the same server order can exist once for each user on
		// one device.
		String currid = QPIApplication.getPreference("userId", "");//当前的接单人id
		String repairOrderId;
		String submitDate;
		// Rush messages use receiptsId and submitDate; assignment messages use taskId and
		// operateDate. The date chosen here becomes the order's modifyTime and the record's
		// submitDate.
		if(isOrderRush){
			repairOrderId = AppUtils.getJsonString(messageBody, "receiptsId");
			submitDate = AppUtils.getJsonString(messageBody, "submitDate");
		}else{
			repairOrderId = AppUtils.getJsonString(messageBody, "taskId");
			submitDate = AppUtils.getJsonString(messageBody, "operateDate");
		}

		String repairRecordId = AppUtils.getJsonString(messageBody, "repairRecordId");

		ContentValues orderValues = new ContentValues();
		orderValues.put("repairOrderId", repairOrderId);
		orderValues.put("repairOrderCode", AppUtils.getJsonString(messageBody, "receiptsCode"));
		orderValues.put("cateId", AppUtils.getJsonString(messageBody, "cateId"));
		orderValues.put("cateName", AppUtils.getJsonString(messageBody, "cateName"));
		orderValues.put("categoryId", AppUtils.getJsonString(messageBody, "categoryId"));
		orderValues.put("categoryName", AppUtils.getJsonString(messageBody, "categoryName"));
		orderValues.put("location", AppUtils.getJsonString(messageBody, "location"));
		orderValues.put("receiptState", AppUtils.getJsonString(messageBody, "receiptState"));
		orderValues.put("definitionName", AppUtils.getJsonString(messageBody, "receiptStateName"));
		orderValues.put("version", "");
		orderValues.put("projectId", AppUtils.getJsonString(messageBody, "projectId"));
		orderValues.put("projectName", AppUtils.getJsonString(messageBody, "projectName"));
		orderValues.put("currId", AppUtils.getJsonString(messageBody, "currid"));
		orderValues.put("sourId", AppUtils.getJsonString(messageBody, "sourid"));
		orderValues.put("sourName", AppUtils.getJsonString(messageBody, "sourName"));
		// Non-rush pushes set status to 0 on both insert and update. Rush pushes set status only
		// on insert (6), so a rush update keeps the stored status.
		if(!isOrderRush){
			orderValues.put("status", 0);
		}
		// The order's submitDate column comes from the message's submitDate key in both modes.
		orderValues.put("submitDate", AppUtils.getJsonString(messageBody, "submitDate"));
		orderValues.put("modifyTime", submitDate);
		orderValues.put("taskDesc", AppUtils.getJsonString(messageBody, "taskDesc"));
		orderValues.put("finder", AppUtils.getJsonString(messageBody, "finder"));
		orderValues.put("conPhone", AppUtils.getJsonString(messageBody, "conPhone"));
		orderValues.put("departId", AppUtils.getJsonString(messageBody, "departId"));
		orderValues.put("departName", AppUtils.getJsonString(messageBody, "departName"));
		orderValues.put("buildLocation", AppUtils.getJsonString(messageBody, "buildLocation"));
		orderValues.put("deviceId", AppUtils.getJsonString(messageBody, "deviceId"));
		orderValues.put("verificationId", AppUtils.getJsonString(messageBody, "verificationId"));
		orderValues.put("doHasRecordUpload", 0);
		orderValues.put("currUserId", currid);
		orderValues.put("ownerId", AppUtils.getJsonString(messageBody, "ownerid"));
		orderValues.put("ownerName", AppUtils.getJsonString(messageBody, "ownerName"));
		orderValues.put("ownerPhone", AppUtils.getJsonString(messageBody, "ownerTel"));
		orderValues.put("orderSource", AppUtils.getJsonString(messageBody, "orderSource"));
		orderValues.put("appointTime", AppUtils.getJsonString(messageBody, "appointTime"));
		orderValues.put("isPaid", AppUtils.getJsonString(messageBody, "ifPaid"));
		orderValues.put("taskOperateFlow", AppUtils.getJsonString(messageBody, "selectProc"));
		// Written as "2" on every insert and update of the order.
		orderValues.put("checkedFlag", "2");

		boolean isExist = false;
		String operateFlow = null;
		// Also reads the stored row's taskOperateFlow for the process check below.
		Cursor repairOrderCursor = mContext.getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_URI, null, "repairOrderId" + "=? and " + "currUserId" + "=?",
				new String[]{repairOrderId,currid}, null);
		if (repairOrderCursor != null) {//已保存该报修单
			if(repairOrderCursor.moveToFirst()){
				isExist = true;
				operateFlow = repairOrderCursor.getString(repairOrderCursor.getColumnIndex("taskOperateFlow"));
			}
			repairOrderCursor.close();
			repairOrderCursor = null;
		}
		if (!isExist) {
			if(isOrderRush) {
				orderValues.put("status", 6);
			}
			mContext.getContentResolver().insert(QPIPhoneProvider.REPAIR_ORDER_URI, orderValues);

			// Only the first arrival of an order records a delivery time through MaintainSyncTool;
			// updates do not.
			MaintainSyncTool mst = new MaintainSyncTool(mContext);
			mst.saveFirstDeliveryTime(repairOrderId);
			insertSucc = true;
		} else {
			// The incoming list of process steps, or empty if absent. An update happens only when
			// the stored step appears in it: stored "B" with selectProc "A,B" updates, while "A,C"
			// returns false.
			String selectProc = AppUtils.nullToEmpty(AppUtils.getJsonString(messageBody, "selectProc"));
			if(selectProc.contains(operateFlow)) {//该步骤属于当前角色的操作步骤
				mContext.getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, orderValues,
						"repairOrderId" + "=? and " + "currUserId" + "=?", new String[]{repairOrderId,currid});
				insertSucc = true;
			}
		}

		if(insertSucc){
			// The record row is built only after the order row was written.
			ContentValues recordValues = new ContentValues();
			recordValues.put("repairOrderId", repairOrderId);
			recordValues.put("repairRecordId", repairRecordId);
			// userId and userName come from the owner fields, while followId and followName come
			// from the current handler (currid, currName).
			recordValues.put("userId", AppUtils.getJsonString(messageBody, "ownerid"));
			recordValues.put("userName", AppUtils.getJsonString(messageBody, "ownerName"));
			recordValues.put("followId", AppUtils.getJsonString(messageBody, "currid"));
			recordValues.put("followName", AppUtils.getJsonString(messageBody, "currName"));
			recordValues.put("currUserId", currid);
			recordValues.put("receiptState", AppUtils.getJsonString(messageBody, "receiptState"));
			if(isOrderRush){
				recordValues.put("actionId", AppUtils.nullToEmpty(AppUtils.getJsonString(messageBody, "actionId")));
				recordValues.put("actionName", AppUtils.nullToEmpty(AppUtils.getJsonString(messageBody, "actionName")));
			}else{
				recordValues.put("actionId", AppUtils.nullToEmpty(AppUtils.getJsonString(messageBody, "selectState")));
				String subactionName = AppUtils.nullToEmpty(AppUtils.getJsonString(messageBody, "subActionName"));
				// Names longer than three characters lose their last two characters, so "ABCDE"
				// becomes "ABC"; names of up to three characters pass unchanged.
				if (subactionName.length() > 3) {
					subactionName = subactionName.substring(0, subactionName.length() - 2);
				}
				recordValues.put("actionName", subactionName);
			}
			recordValues.put("submitDate", submitDate);
			recordValues.put("recordDesc", AppUtils.getJsonString(messageBody, "recordDesc"));
			if(!isOrderRush){
				recordValues.put("status", 0);
			}

			// Records are matched by repairRecordId and the signed-in user, the same scoping as
			// the order.
			String recordWhere = "repairRecordId" + "=? and " + "currUserId" + "=?";
			String[] recordWhereArgs = new String[]{repairRecordId,currid};
			Cursor recordCursor = mContext.getContentResolver().query(QPIPhoneProvider.REPAIR_RECORD_URI, null, recordWhere,recordWhereArgs, null);
			boolean recordExist = false;
			if (recordCursor != null) {
				recordExist = recordCursor.moveToFirst();
				recordCursor.close();
				recordCursor = null;
			}
			if(!recordExist){
				// Defaults for columns the push does not carry are written only on insert, so an
				// update keeps values filled in locally.
				recordValues.put("attachments", "0");

				recordValues.put("secondCateId", "");
				recordValues.put("secondCateName", "");

				recordValues.put("thirdCateId", "");
				recordValues.put("thirdCateName", "");

				recordValues.put("moreCateIds", "");
				recordValues.put("cateNumber", "");

				recordValues.put("helpUserIds", "");

				recordValues.put("satisfaction", "");
				recordValues.put("guidance", "");

				recordValues.put("isTimeoutComplete", "");
				recordValues.put("extendInfo", "");

				if(isOrderRush){
					// Same rule as for the order: rush records get status 6 only when they are
					// new.
					recordValues.put("status", 6);
				}
				mContext.getContentResolver().insert(QPIPhoneProvider.REPAIR_RECORD_URI,
						recordValues);
			} else{
				mContext.getContentResolver().update(QPIPhoneProvider.REPAIR_RECORD_URI, recordValues,
						recordWhere ,recordWhereArgs);
			}
		}
		return insertSucc;
	}
	
	/**
	 * 处理审批消息
	 * @param strMessage
	 * @param chatMessage
	 */
	private void handleVacation(String strMessage, ChatMessage chatMessage) {
		String messageBody = AppUtils.getJsonString(strMessage, "messageBody");
		NoticeLogger.info("Approve messageBody:" + messageBody);
		ApiClient apiClient = new ApiClient();
		// Parsing is delegated to ApiClient. A null result means nothing is stored and
		// recieve_leave_approve is not sent, although handleMessage still broadcasts the chat
		// message.
		LeaveApproval approve = apiClient.parseLeaveApproval(messageBody);
		if (approve != null) {
			String leaveId = AppUtils.getJsonString(messageBody, "vacationId");
			chatMessage.setContactName(QPIApplication.context.getString(R.string.leave_approve));
			// The stored message text is the vacation id itself, the same id the approval row is
			// keyed by.
			chatMessage.setMsg(leaveId);
			chatMessage.setMsgType("leave_message");
			chatMessage.setFlag("flag_unread");
			sqliteManage.insertChatMessage(chatMessage);

			approve.setApproveId(leaveId);
			// Status 1 is set for both the insert and the update path.
			approve.setApproveStatus(1);
			String approvalPath = AppUtils.getJsonString(messageBody, "repUrl");
			approve.setRepUrl(approvalPath);
			// Upsert by vacation id, so a repeated push replaces the earlier approval.
			if (!sqliteManage.isApproveExist(leaveId)) {
				sqliteManage.insertApprove(approve);
			} else {
				sqliteManage.updateApprove(approve);
			}

			Intent leaveIntent = new Intent("recieve_leave_approve");
			mContext.sendBroadcast(leaveIntent);
		}
	}
	
	/**
	 * 处理QPi任务审批
	 * @param strMessage
	 * @param chatMessage
	 */
	private void handleQpiTaskClose(String strMessage, ChatMessage chatMessage) {
		String messageBody = AppUtils.getJsonString(strMessage, "messageBody");
		String taskId = AppUtils.getJsonString(
				messageBody, "taskId");
		String closeTaskRecordId = AppUtils.getJsonString(
				messageBody, "closeRecordId");
		String closeTaskRepurl = AppUtils.getJsonString(
				messageBody, "repUrl");
		String closeTaskPersonName = AppUtils.getJsonString(
				messageBody, "userName");
		String closeTaskCause = AppUtils.getJsonString(
				messageBody, "reason");

		// Built entirely from the message with status 1 and upserted by task id, so a later close
		// request for the same task replaces the earlier one.
		CloseTaskApproval approval = new CloseTaskApproval();
		approval.setCloseTaskId(taskId);
		approval.setCloseTaskRecordId(closeTaskRecordId);
		approval.setCloseTaskPersonName(closeTaskPersonName);
		approval.setCloseTaskRepurl(closeTaskRepurl);
		approval.setCloseTaskCause(closeTaskCause);
		approval.setApproveStatus(1);
		if (!sqliteManage.isCloseTaskExist(taskId)) {
			sqliteManage.insertCloseTaskApprove(approval);
		} else {
			sqliteManage.updateCloseTaskApprove(approval);
		}

		chatMessage.setContactName(QPIApplication.context.getString(R.string.task_approve));
		// The message text is the task id, matching the approval key.
		chatMessage.setMsg(taskId);
		chatMessage
				.setMsgType("closetask_message");
		chatMessage.setFlag("flag_unread");
		sqliteManage.insertChatMessage(chatMessage);
		Intent closetaskIntent = new Intent(
				"recieve_closetask_approve");
		mContext.sendBroadcast(closetaskIntent);
	}
	
	/**
	 * 处理离岗审批结果
	 * @param strMessage
	 * @param chatMessage
	 */
	private void handleLeaveRequest(String strMessage, ChatMessage chatMessage){
		String messageBody = AppUtils.getJsonString(strMessage, "messageBody");
		NoticeLogger.info("Approve result messageBody:" + messageBody);
		
		// recordId identifies the local leave request; only its status column changes.
		String leaveRequestId = AppUtils.getJsonString(messageBody, "recordId");
		String status = AppUtils.getJsonString(messageBody, "status");
        
		ContentResolver mContentResolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("leaveRequestStatus", status);
                    
        String orderby = "leaveRequestId" + "=?";
        // The update matches no rows when the request is not stored locally, and nothing is
        // inserted; the chat message below is still saved.
        mContentResolver.update(QPIPhoneProvider.LEAVE_REQUEST_URI, values, orderby , new String[]{String.valueOf(leaveRequestId)});

        chatMessage.setMsg(AppUtils.getJsonString(messageBody, "content"));
        chatMessage.setMsgType("normal_message");
        chatMessage.setFlag("flag_unread");
        sqliteManage.insertChatMessage(chatMessage);
	}

	/**
	 * 设备巡检任务待分配处理
	 * @param strMessage
	 * @param chatMessage
	 */
	private void handleDevicePatrolTask(String strMessage, ChatMessage chatMessage){
		String messageBody = AppUtils.getJsonString(strMessage, "messageBody");
		String taskId = AppUtils.getJsonString(messageBody, "taskId");

		// The chat payload renames press-order fields: pressOrderCCName becomes carbonCopyPerson
		// and pressOrderDetail becomes urgeOrderContent.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("taskId", taskId);
			jsonObj.put("messageType", "inspect_task_message");
			jsonObj.put("carbonCopyPerson", AppUtils.getJsonString(messageBody, "pressOrderCCName"));
			jsonObj.put("urgeOrderContent", AppUtils.getJsonString(messageBody, "pressOrderDetail"));
			jsonObj.put("body", AppUtils.getJsonString(messageBody, "content"));
		}catch (JSONException e){
			e.printStackTrace();
		}

		chatMessage.setContactName(mContext.getString(R.string.equip_index_title_text));
		chatMessage.setMsg(jsonObj.toString());
		chatMessage.setMsgType("inspect_task_message");
		chatMessage.setFlag("flag_unread");
		sqliteManage.insertChatMessage(chatMessage);

		// The chat entry is stored before the task row; both are built from the same message body.
		saveInspectTask(messageBody, chatMessage);

		// Sent only after the task row is saved.
		mContext.sendBroadcast(new Intent("new_inspect_task_action"));
	}

	/**
	 * 设备巡检任务抢单处理
	 * @param strMessage
	 * @param chatMessage
	 */
	private void handleDevicePatrolGrabTask(String strMessage, ChatMessage chatMessage){
		String messageBody = AppUtils.getJsonString(strMessage, "messageBody");
		// Acts only when AppUtils.isBeforeNow reports that the full end date is not past. An
		// expired grab offer stores nothing, although handleMessage still broadcasts.
		if(!AppUtils.isBeforeNow(AppUtils.getJsonString(messageBody, "fullEndDate"))){
			String taskId = AppUtils.getJsonString(messageBody, "taskId");

			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("taskId", taskId);
				jsonObj.put("messageType", "inspect_task_rush_message");
				jsonObj.put("body", AppUtils.getJsonString(messageBody, "content"));
				jsonObj.put("endTime", AppUtils.getJsonString(messageBody, "endTime"));
				jsonObj.put("fullEndDate", AppUtils.getJsonString(messageBody, "fullEndDate"));
				jsonObj.put("intervalType", AppUtils.getJsonString(messageBody, "intervalType"));
				jsonObj.put("intervalNum", AppUtils.getJsonString(messageBody, "intervalNum"));
				jsonObj.put("ruleName", AppUtils.getJsonString(messageBody, "ruleName"));
				jsonObj.put("locationName", AppUtils.getJsonString(messageBody, "locationName"));
				jsonObj.put("projectName", AppUtils.getJsonString(messageBody, "projectName"));
				jsonObj.put("inspectRank", AppUtils.getJsonString(messageBody, "rank"));
				jsonObj.put("system", AppUtils.getJsonString(messageBody, "systemName"));
			}catch (JSONException e){
				e.printStackTrace();
			}

			chatMessage.setContactName(mContext.getString(R.string.equipment_rush_title));
			chatMessage.setMsg(jsonObj.toString());
			chatMessage.setMsgType("inspect_task_rush_message");
			chatMessage.setFlag("flag_unread");
			sqliteManage.insertChatMessage(chatMessage);

			// Unlike handleDevicePatrolTask, no new_inspect_task_action broadcast follows here.
			saveInspectTask(messageBody, chatMessage);
		}
	}

	/**
	 * 保存设备巡检任务
	 * @param messageBody
	 * @param chatMessage
	 */
	private void saveInspectTask(String messageBody, ChatMessage chatMessage){
		// The message's userId is the assigned inspector. The row's userId column holds the
		// signed-in user from preferences, and currId holds the inspector.
		String inspectUserId = AppUtils.getJsonString(messageBody, "userId");
		String taskId = AppUtils.getJsonString(messageBody, "taskId");
		ContentValues values = new ContentValues();
		values.put("taskId", taskId);
		values.put("userId", QPIApplication.sharedPreferences.getString("userId", ""));
		values.put("currId", inspectUserId);
		values.put("currName", AppUtils.getJsonString(messageBody, "userName"));
		values.put("taskType", AppUtils.getJsonString(messageBody, "taskType"));
		values.put("taskState", AppUtils.getJsonString(messageBody, "taskState"));
		values.put("startTime", AppUtils.getJsonString(messageBody, "startTime"));
		values.put("endTime", AppUtils.getJsonString(messageBody, "endTime"));
		values.put("fullStartDate", AppUtils.getJsonString(messageBody, "fullStartDate"));
		values.put("fullEndDate", AppUtils.getJsonString(messageBody, "fullEndDate"));
		values.put("inspectRank", AppUtils.getJsonString(messageBody, "rank"));
		values.put("intervalType", AppUtils.getJsonString(messageBody, "intervalType"));
		values.put("intervalNum", AppUtils.getJsonString(messageBody, "intervalNum"));
		values.put("ruleName", AppUtils.getJsonString(messageBody, "ruleName"));
		values.put("sampleRate", AppUtils.getJsonString(messageBody, "sampleRate"));
		values.put("cycle", AppUtils.getJsonString(messageBody, "cycle"));
		values.put("handleTime", AppUtils.getJsonString(messageBody, "handleTime"));
		values.put("standardLeveId", AppUtils.getJsonString(messageBody, "standardLeveId"));
		values.put("ownerId", AppUtils.getJsonString(messageBody, "ownerId"));
		values.put("sourId", AppUtils.getJsonString(messageBody, "sourId"));
		// The deviceIds list goes into the single deviceId column; the "taskGategory" key below is
		// read as spelled.
		values.put("deviceId", AppUtils.getJsonString(messageBody, "deviceIds"));
		values.put("locationId", AppUtils.getJsonString(messageBody, "locationId"));
		values.put("locationName", AppUtils.getJsonString(messageBody, "locationName"));
		values.put("projectId", AppUtils.getJsonString(messageBody, "projectId"));
		values.put("projectName", AppUtils.getJsonString(messageBody, "projectName"));
		values.put("taskCategory", AppUtils.getJsonString(messageBody, "taskGategory"));
		// Every row written here gets task_source 1.
		values.put("task_source", 1);

		boolean insertFlag = false;;
		// Looks up by taskId and the message's userId; a hit updates that row, and a miss inserts
		// a new one.
		Cursor cursor = mContext.getContentResolver().query(QPIPhoneProvider.INSPECT_TASK_URI, null,
				"taskId" + "=? and " + "userId" + "=?",
				new String[]{taskId, inspectUserId}, null);
		if (cursor != null) {
			insertFlag = cursor.moveToFirst();
			cursor.close();
			cursor = null;
		}
		if(!insertFlag){
			mContext.getContentResolver().insert(QPIPhoneProvider.INSPECT_TASK_URI,
					values);
		} else{
			mContext.getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values,
					"taskId" + "=? and " + "userId" + "=?",
					new String[]{taskId, inspectUserId});
		}
	}

	/**
	 * 预警记录消息处理
	 * @param strMessage
	 * @param chatMessage
	 */
	private void handleWarningRecord(String strMessage, ChatMessage chatMessage){
		// Logs the sender (the contact name set in handleMessage) and this helper's account.
		NoticeLogger.info("受到一条预警消息：" + chatMessage.getContactName() + "  " + userAccount);

		String messageBody = AppUtils.getJsonString(strMessage, "messageBody");

		// Only the content is stored; no table other than chat messages changes.
		chatMessage.setMsg(AppUtils.getJsonString(messageBody, "content"));
		chatMessage.setMsgType("warning_record_message");
		chatMessage.setFlag("flag_unread");
		sqliteManage.insertChatMessage(chatMessage);
	}

	/**
	 * 设备巡检任务完成处理
	 * @param strMessage
	 */
	private void handleDevicePatrolFinish(String strMessage){
		String messageBody = AppUtils.getJsonString(strMessage, "messageBody");
		NoticeLogger.info(messageBody);

		try {
			JSONObject obj = new JSONObject(messageBody);
			String taskId = obj.optString("taskId");
			// Reads the key "sumitTime" as it is spelled in the payload.
			String sumitTime = obj.optString("sumitTime");
			String userName = obj.optString("userName");
			String userId = obj.optString("userId");

			// An empty or missing taskId skips the update entirely.
			if(!AppUtils.isEmpty(taskId)){
				ContentValues values = new ContentValues();
				values.put("taskState", "1");
				values.put("isSyncStatus", "1");
				values.put("handleTime", sumitTime);
				values.put("currName", userName);

				// Matches on taskId alone, so every stored row for that task is marked finished,
				// whichever user it belongs to; two rows for one task both get taskState "1".
				mContext.getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values,
						"taskId" + "=? ", new String[]{taskId});
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fallback for any type handleMessage does not recognize.
	 */
	private void handleNormalMessage(String strMessage, ChatMessage chatMessage){
		// The sender account "ebeikehu" is shown under the localized feedback label; other senders
		// keep their account as the contact name.
		if("ebeikehu".equals(chatMessage.getContactName())){
			chatMessage.setContactName(mContext.getString(R.string.deal_with_feedback));
		}
		
		String messageBody = AppUtils.getJsonString(strMessage, "messageBody");
		// Only the body's content field is kept as the message text.
		String content = AppUtils.getJsonString(messageBody, "content");
		chatMessage.setMsg(content);
		chatMessage.setMsgType("normal_message");
		chatMessage.setFlag("flag_unread");
		sqliteManage.insertChatMessage(chatMessage);
	}
}
