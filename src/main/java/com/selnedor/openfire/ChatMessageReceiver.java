/*
 * Turns incoming XMPP one-to-one chat messages into local records. A listener attached to every
 * chat reads the sender's local name and any delay stamp, then picks a handler from the message's
 * Jive properties and its MessageType. Chat rows are written through DatabaseHelper, and task,
 * order, approval and attachment rows through the content provider. Most paths then broadcast an
 * intent so screens can reload. Voice messages are downloaded on a background thread, which saves
 * a chat row and posts to the handler; the handler sends a file request whose responses are only
 * logged. The handlers share the receiver's context, account name and DatabaseHelper, and
 * processMessage prepares the ChatMessage that the chosen handler fills in before the broadcast.
 */
package com.selnedor.openfire;

import com.talvifen.net.ServerAddress;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Message;

import com.talvifen.application.QPIApplication;
import com.talvifen.maintain.sync.MaintainSyncTool;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.selnedor.model.ChatMessage;
import com.selnedor.model.CloseTaskApproval;
import com.selnedor.model.LeaveApproval;
import com.selnedor.model.TaskRecord;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.util.ApiClient;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.DateUtils;
import com.selnedor.util.HttpRequestTask;
import com.selnedor.util.HttpResponseListener;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.ServerUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves two roles. As a ChatManagerListener it hooks a message listener onto each new chat. As an
 * HttpResponseListener it receives the result of the request that the handler sends after a voice
 * file has been saved.
 */
public class ChatMessageReceiver implements HttpResponseListener, ChatManagerListener {

	public static final String ACTION = "com.ebei.service.PushService";
	public static final String SEND_RICH_MEDIA_JSON_STR = "send_rich_media_json_str";
	/**
	 * Intent extra key under which the custom-menu JSON string travels in the menu broadcast.
	 */
	public static final String SEND_CUSTOM_JSON_STR = "send_custom_json_str";
	/**
	 * Extra key for the sender's local name. The later normal-message broadcast uses the literal
	 * "send_from", which has the same value, so receivers can read both with this constant.
	 */
	public static final String SEND_FROM = "send_from";
	public static final String SEND_JSON_ARRAY = "send_json_array";
	private Context context;
	/**
	 * Local account name. It is written as userTo on every chat row built here and is used to open
	 * the per-account DatabaseHelper.
	 */
	private String myAccount;
	/**
	 * Set to the foreground package name after each normal-message broadcast.
	 */
	private String packageName = null;
	/**
	 * Per-account chat store. The normal-message path and saveLocalMessage replace it with a new
	 * helper for the same account, so after those calls the other handlers use the newest
	 * instance.
	 */
	private DatabaseHelper sqliteManage = null;

	/**
	 * Opens the DatabaseHelper for myName up front, so the menu branch and the handlers can write
	 * chat rows without creating one.
	 */
	public ChatMessageReceiver(Context context, String myName) {
		this.context = context;
		this.myAccount = myName;
		sqliteManage = new DatabaseHelper(context, myName);
	}

	/**
	 * Constructed without a Looper argument, so it delivers to the Looper of the thread that
	 * creates this receiver. VoiceDownloadThread posts here so the follow-up HTTP request starts
	 * from that thread and not from the download thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// what 1 is posted only by VoiceDownloadThread, and obj is the bare file name, i.e.
			// the last URL path segment. The request sends type "3", that name and a fixed source
			// tag.
			case 1:
				String fileName = (String) msg.obj;
				String url = ServerUrls.UPLOAD_AND_DOWNLOAD_FILE;

				Map<String, String> params = new HashMap<String, String>();
				params.put("type", "3");
				params.put("filename", fileName);
				params.put("source", "pn-file");
				// Request code 8 is handed back as the type argument of onSuccess and onFailure,
				// which only log the response.
				new HttpRequestTask(url, params, ChatMessageReceiver.this, 8)
						.execute();
				break;
			}
		}
	};

	/**
	 * The second argument, which tells whether the chat was created locally, is ignored. Every
	 * chat gets the same listener, and all of them write through this receiver's shared fields.
	 */
	@Override
	public void chatCreated(Chat chat, boolean arg1) {
		chat.addMessageListener(new MessageListener() {
			@Override
			public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {
				// Only Message.Type.chat is handled. Messages of type groupchat, normal, headline
				// or error fall through with nothing stored and nothing broadcast.
				if (org.jivesoftware.smack.packet.Message.Type.chat.equals(message.getType())) {
					// The sender JID must contain '@'. The local part before it becomes user_from,
					// e.g. "worker1@host/res" gives "worker1". With no '@', indexOf returns -1 and
					// substring(0, -1) throws.
					int offset = message.getFrom().indexOf("@");
					// A jabber:x:delay extension is present only on messages the server stored
					// while the client was offline. Its stamp attribute carries the original send
					// time.
					PacketExtension p = message.getExtension("x",
							"jabber:x:delay");
					String offLineDate = null;
					if (p != null) {
						// 包含时间戳,代表是离线消息
						String originalDate = new ApiClient()
								.getXmlAttribute(p.toXML().toString(), "stamp");
						// offLineDate stays null for live messages. Every branch below falls back
						// to DateUtils.currentTime() in that case, so stored rows always get a
						// date.
						offLineDate = DateUtils
								.parseCompactTimestamp(originalDate);
					}
					String user_from = message.getFrom().substring(0, offset);

					NoticeLogger.info("普通聊天监听器收到发送过来的消息");
					NoticeLogger.info("message.getBody():"
							+ AppUtils.urlDecode(message.getBody())
							+ " message.getFrom():" + message.getFrom());
					NoticeLogger.info("消息类型：message.getType()"
							+ message.getType());
					NoticeLogger.info("message.toXML():" + message.toXML());

					// A requestmenu property carries a custom menu. Only one custom_menu row is
					// kept per sender: it is inserted the first time and updated in place
					// afterwards, so a repeated menu message replaces the stored one.
					if (JivePropertiesManager.getProperty(message,
							"requestmenu") != null) {
						// custom_menu
						XmppManager.setWeakUpPublicAccount(false);
						String jsonStr = AppUtils
								.getMessageProperty(message,
										"requestmenu").toString().trim();
						if (offLineDate == null) {
							offLineDate = DateUtils.currentTime();
						}

						// sqlEscapeString wraps the name in single quotes and doubles any embedded
						// quote. For example, O'Neil becomes 'O''Neil', so a sender name cannot
						// break the clause.
						String whereClause = "chat_content_type= 'custom_menu'  and chat_from= "
								+ DatabaseUtils.sqlEscapeString(user_from);
						// -1 means no custom_menu row from this sender exists yet; any other value
						// is the id of the row to overwrite.
						int lastId = sqliteManage.findLastChatIdWhere(
								user_from, whereClause);
						if (lastId == -1) {
							// not find, new insert
							ChatMessage chatMessage = new ChatMessage();
							chatMessage.setContactName(user_from);
							chatMessage.setUserFrom(user_from);
							chatMessage.setUserTo(myAccount);
							chatMessage.setDate(offLineDate);
							chatMessage.setMsg(jsonStr);
							chatMessage.setMsgType("custom_menu");
							// Menu rows are stored as read, while the normal-message paths below
							// store flag_unread.
							chatMessage.setFlag("flag_read");
							sqliteManage.insertChatMessage(chatMessage);

						} else {
							// find it, update
							ContentValues cValues = new ContentValues();
							cValues.put("chat_content", jsonStr);
							cValues.put("chat_content_time", offLineDate);
							sqliteManage.updateChatMessageById(cValues, lastId);
						}

						// Carries the sender and the raw menu JSON, so the menu screen can rebuild
						// without reading the database.
						Intent intent = new Intent("com.selnedor.ui.chatmessage.menu");
						intent.putExtra(SEND_FROM, user_from);
						intent.putExtra(SEND_CUSTOM_JSON_STR, jsonStr);
						context.sendBroadcast(intent);
						NoticeLogger.info("发送CUSTOM广播");

					} else if (!"headline".equals(message.getType())
							&& JivePropertiesManager.getProperty(message,
									"join_room") == null) {
						// normal_message
						sqliteManage = new DatabaseHelper(context, myAccount);

						ChatMessage chatMessage = new ChatMessage();
						chatMessage.setContactName(user_from);

						chatMessage.setUserFrom(user_from);
						chatMessage.setUserTo(myAccount);
						// The avatar path comes from the local contact table for this sender, so
						// it reflects whatever the contacts sync last wrote.
						chatMessage.setHeadIcon(sqliteManage
								.getContactHeadPath(user_from));

						if (offLineDate == null) {
							NoticeLogger.info("时间为空，非离线消息");
						}

						if (offLineDate != null) {
							chatMessage.setDate(offLineDate);
						} else {
							chatMessage.setDate(DateUtils.currentTime());
						}

						// The property checks run in a fixed order: richmedia, maintain, Task,
						// voice, MessageType, then plain text. A message carrying several of these
						// is handled only by the first match.
						if (JivePropertiesManager.getProperty(message,
								"richmedia") != null) {
							handleRichMedia(message, chatMessage, offLineDate);
						} else if (JivePropertiesManager.getProperty(message,
								"maintain") != null) {
							handleMaintainTask(message, chatMessage);
						} else if (JivePropertiesManager.getProperty(message,
								"Task") != null) {
							handlePatrolTasks(message, chatMessage, offLineDate);
						} else if (JivePropertiesManager.getProperty(message,
								"voice") != null) {
							// The local path is the notice directory plus the last URL segment.
							// The download runs on its own thread, so the broadcast at the end of
							// this chain fires before the voice row exists; the thread sends its
							// own new-message broadcast once the file is saved.
							String url = AppUtils
									.getMessageProperty(message,
											"voice").toString().trim();
							NoticeLogger.info("收到消息，有人发语音文件给我");
							String filename = com.selnedor.util.AppUtils.getNoticeDirectory()
									+ getFileName(url);
							// Recomputes the same local part as user_from for the thread to carry.
							offset = message.getFrom().indexOf("@");
							String user_from1 = message.getFrom().substring(0,
									offset);
							new VoiceDownloadThread(url, user_from1, filename,
									offLineDate).start();
						} else if (JivePropertiesManager.getProperty(message,
								"MessageType") != null) {
							// Sub-dispatch on MessageType. A value that matches no case stores
							// nothing, but the message still reaches the broadcast below with an
							// empty ChatMessage body.
							String messageType = AppUtils.getMessageProperty(
									message, "MessageType");
							NoticeLogger.infoWithTag("信息表新增数据",
									"MessageType为：" + messageType);
							if ("vacation".equals(messageType)) {
								handleLeaveApprove(message, chatMessage);
							} else if ("leaveRequest"
									.equals(messageType)) {
								// Updates the status of the matching leave request row, then
								// stores the message body as an unread normal message. Unlike most
								// other branches, the body is stored without URL decoding.
								String leaveRequestId = AppUtils
										.getMessageProperty(message,
												"recordId");
								String leaveRequestStatus = AppUtils
										.getMessageProperty(message,
												"status");
								ContentValues contentValues = new ContentValues();
								contentValues.put(
										"leaveRequestStatus",
										leaveRequestStatus);
								// Uses a placeholder, so the record id from the message is bound
								// as an argument and not spliced into the SQL.
								String whereClause = "leaveRequestId=?";
								context.getContentResolver().update(
										QPIPhoneProvider.LEAVE_REQUEST_URI,
										contentValues, whereClause,
										new String[] { String.valueOf(leaveRequestId) });

								if (offLineDate != null) {
									chatMessage.setDate(offLineDate);
								} else {
									chatMessage.setDate(DateUtils
											.currentTime());
								}
								chatMessage.setMsg(message.getBody());
								chatMessage
										.setMsgType("normal_message");
								chatMessage.setFlag("flag_unread");
								sqliteManage.insertChatMessage(chatMessage);
							} else if ("qpitaskclose"
									.equals(messageType)) {
								// 任务关闭审批消息
								handleCloseTaskApprove(message, chatMessage);
							} else if ("acquireMaintainTask"
									.equals(messageType)) {
								// Order-rush messages are stored under a fixed sender and are
								// rolled back if saveRepairOrder refuses the order.
								handleOrderRush(message, chatMessage, user_from);
							} else if ("maintain"
									.equals(messageType)) {
								// 普通维修订单
								handleMaintainTask(message, chatMessage);
							} else if ("crmFeedBackTask"
									.equals(messageType)
									|| "crmFeedBackPress"
											.equals(messageType)) {
								// Both the feedback task and the feedback reminder types share one
								// handler, which replaces any earlier chat row for the same
								// ticket.
								saveFeedbackOrder(message, chatMessage);
							} else if ("taskproblem"
									.equals(messageType)) {
								saveProblemTask(message, chatMessage);
							} else if ("devicePatrolTask".equals(messageType)) {
								// The chat row holds a JSON summary that the list screen reads by
								// key. The task table row itself is upserted afterwards by
								// saveInspectTask.
								String taskId = AppUtils.getMessageProperty(message, "taskId");
								// JSONObject.put with a null value removes the key instead of
								// failing, so a missing property simply leaves that key out of the
								// stored summary.
								JSONObject messageObj = new JSONObject();
								try {
									messageObj.put("taskId", taskId);
									messageObj.put("messageType", "inspect_task_message");
									messageObj.put("carbonCopyPerson",
											AppUtils.getMessageProperty(message, "pressOrderCCName"));
									messageObj.put("urgeOrderContent",
											AppUtils.getMessageProperty(message, "pressOrderDetail"));
									messageObj.put("body", AppUtils.urlDecode(message.getBody()));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Grouped under the equipment title instead of the sender's name,
								// so all inspection notices share one conversation entry.
								chatMessage.setContactName(context.getString(R.string.equip_index_title_text));
								chatMessage.setMsg(messageObj.toString());
								chatMessage.setMsgType("inspect_task_message");
								chatMessage.setFlag("flag_unread");
								sqliteManage.insertChatMessage(chatMessage);
								// The chat row is written before the task row. If the task write
								// throws, the notice still exists.
								saveInspectTask(message, chatMessage);
								Intent intent = new Intent("new_inspect_task_action");
								context.sendBroadcast(intent);
							} else if ("devicePatrolGrabTask".equals(messageType)) {
								// A grab-task notice is stored only while its end date lies in the
								// future; see isOverdue.
								handleInspectRushTask(message, chatMessage);
							} else if ("readingMessage"
									.equals(messageType)) {
								handleReadingMessage(message, chatMessage, offLineDate);
							} else if ("warningRecord".equals(messageType)) {// 受到预警信息
								// Warning records are stored as their decoded body under the
								// sender's name and are not parsed.
								NoticeLogger.info("受到一条预警消息：" + user_from + "  " + myAccount);
								chatMessage.setMsg(AppUtils.urlDecode(message.getBody()));
								chatMessage.setMsgType("warning_record_message");
								chatMessage.setFlag("flag_unread");
								sqliteManage.insertChatMessage(chatMessage);
							} else if ("devicePatrolFinishTask".equals(messageType)) {
								// A finish notice only updates the task table. It adds no chat row
								// of its own, so the broadcast below carries an empty message.
								updateInspectTaskFinished(message);
							}

						} else {

							// Plain text fallback for messages with none of the recognised
							// properties.
							NoticeLogger.info("friendName myName = " + user_from
									+ "  " + myAccount);

							if (offLineDate == null) {
								NoticeLogger.info("时间为空，非离线消息");
							}
							if (offLineDate != null) {
								chatMessage.setDate(offLineDate);
							} else {
								chatMessage.setDate(DateUtils.currentTime());
							}
							// Messages from this one sender account are listed under the
							// feedback-handling contact name instead of the raw account name.
							if ("ebeikehu".equals(user_from)) {
								chatMessage.setContactName(context.getString(R.string.deal_with_feedback));
							}
							chatMessage.setMsg(AppUtils.urlDecode(message
									.getBody()));
							chatMessage.setMsgType("normal_message");
							chatMessage.setFlag("flag_unread");

							sqliteManage.insertChatMessage(chatMessage);
						}

						// Sent after every path in this branch, including the ones that stored
						// nothing. The ChatMessage object travels as an extra, which requires it
						// to be Serializable or Parcelable.
						Intent intent = new Intent(
								"com.selnedor.ui.chatmessage");
						intent.putExtra("send_from", user_from);
						intent.putExtra("message", chatMessage);
						context.sendBroadcast(intent);
						NoticeLogger.info("1");

						// Records which app was in the foreground when this message arrived.
						packageName = com.selnedor.util.AppUtils.getTopPackageName(context);

					}
				}
			}
		});
	}

	/**
	 * Compares timestamps as strings. This works because "yyyy-MM-dd HH:mm:ss" has fixed-width,
	 * zero-padded fields, so text order matches time order. An empty or null endDate is never
	 * overdue. An endDate holding only the date part is a prefix of today's full timestamp, so on
	 * that same day it already counts as overdue.
	 */
	private boolean isOverdue(String endDate) {
		boolean isOverdue = false;
		if (!AppUtils.isEmpty(endDate)) {
			String currentDate = AppUtils.formatMillis(
					System.currentTimeMillis(),
					"yyyy-MM-dd HH:mm:ss");
			// Strictly less than now means overdue; an endDate equal to the current second is
			// still accepted.
			if (!AppUtils.isEmpty(currentDate) && endDate.compareTo(currentDate) < 0) {
				// 过期
				isOverdue = true;
			}
		}
		return isOverdue;
	}

	/**
	 * The BodyType property holds a JSON object. Without a taskId nothing is written. Malformed
	 * JSON is logged and dropped, so the task keeps its old state.
	 */
	private void updateInspectTaskFinished(org.jivesoftware.smack.packet.Message message) {
		String jsonStr = AppUtils.getMessageProperty(message, "BodyType");
		NoticeLogger.info(jsonStr);
		try {
			// optString returns "" for missing keys, so absent sumitTime or userName values are
			// written as empty strings rather than null.
			JSONObject jObj = new JSONObject(jsonStr);
			String taskId = jObj.optString("taskId");
			String sumitTime = jObj.optString("sumitTime");
			String userName = jObj.optString("userName");
			String userId = jObj.optString("userId");// 执行任务人
			if (!AppUtils.isEmpty(taskId)) {
				ContentValues updateValues = new ContentValues();
				// taskState and isSyncStatus are both set to "1" for the matching task row,
				// together with the submit time and executor name from the notice.
				updateValues.put("taskState", "1");
				updateValues.put("isSyncStatus", "1");
				updateValues.put("handleTime", sumitTime);
				updateValues.put("currName", userName);
				// Every inspect-task row with this taskId is updated, whichever user it belongs
				// to.
				context.getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, updateValues, "taskId=? ", new String[]{taskId});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores a grab-task notice and its task row, unless the task has already expired. Expired
	 * notices are dropped silently, yet processMessage still broadcasts the empty ChatMessage
	 * afterwards.
	 */
	private void handleInspectRushTask(org.jivesoftware.smack.packet.Message message, ChatMessage chatMessage) {
		String fullEndDate = AppUtils.getMessageProperty(message, "fullEndDate");
		// Uses fullEndDate because the full date-time form is what isOverdue's string comparison
		// needs.
		boolean isOverdue = isOverdue(fullEndDate);
		if (!isOverdue) {// 不是过期任务，才保存
			String taskId = AppUtils.getMessageProperty(message, "taskId");
			JSONObject messageObj = new JSONObject();
			try {
				messageObj.put("taskId", taskId);
				messageObj.put("messageType", "inspect_task_rush_message");
				messageObj.put("body", AppUtils.urlDecode(message.getBody()));
				messageObj.put("endTime",
						AppUtils.getMessageProperty(message, "endTime"));
				messageObj.put("fullEndDate",
						AppUtils.getMessageProperty(message, "fullEndDate"));
				messageObj.put("intervalType",
						AppUtils.getMessageProperty(message, "intervalType"));
				messageObj.put("intervalNum",
						AppUtils.getMessageProperty(message, "intervalNum"));
				messageObj.put("ruleName",
						AppUtils.getMessageProperty(message, "ruleName"));
				messageObj.put("locationName",
						AppUtils.getMessageProperty(message, "locationName"));
				messageObj.put("projectName",
						AppUtils.getMessageProperty(message, "projectName"));
				messageObj.put("inspectRank",
						AppUtils.getMessageProperty(message, "rank"));
				messageObj.put("system",
						AppUtils.getMessageProperty(message, "systemName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Rush notices are grouped under their own title, separate from ordinary inspection
			// notices.
			chatMessage.setContactName(context.getString(R.string.equipment_rush_title));
			chatMessage.setMsg(messageObj.toString());
			chatMessage.setMsgType("inspect_task_rush_message");
			chatMessage.setFlag("flag_unread");
			sqliteManage.insertChatMessage(chatMessage);
			// The task row is written only for notices that passed the expiry check, so expired
			// grab tasks never reach the task table.
			saveInspectTask(message, chatMessage);
		}
	}

	/**
	 * Upserts one inspect-task row from the message properties. The row is looked up by taskId
	 * plus the message's userId. In the stored values, userId comes from the logged-in user in
	 * preferences and currId comes from the message.
	 */
	private void saveInspectTask(org.jivesoftware.smack.packet.Message message, ChatMessage chatMessage) {
		String userId = AppUtils.getMessageProperty(message, "userId");
		String taskId = AppUtils.getMessageProperty(message, "taskId");
		ContentValues uValues = new ContentValues();
		uValues.put("taskId", taskId);
		SharedPreferences userSharedPreferences = QPIApplication.sharedPreferences;
		// Falls back to "" when no user is logged in, so the column is never null.
		String operateId = userSharedPreferences.getString("userId", "");
		uValues.put("userId", operateId);
		uValues.put("currId", userId);
		uValues.put("currName", AppUtils.getMessageProperty(
				message, "userName"));
		uValues.put("taskType", AppUtils.getMessageProperty(
				message, "taskType"));
		uValues.put("taskState", AppUtils.getMessageProperty(
				message, "taskState"));
		uValues.put("startTime", AppUtils.getMessageProperty(
				message, "startTime"));
		uValues.put("endTime", AppUtils.getMessageProperty(
				message, "endTime"));
		uValues.put("fullStartDate", AppUtils.getMessageProperty(
				message, "fullStartDate"));
		uValues.put("fullEndDate", AppUtils.getMessageProperty(
				message, "fullEndDate"));
		uValues.put("inspectRank", AppUtils.getMessageProperty(
				message, "rank"));
		uValues.put("intervalType", AppUtils.getMessageProperty(
				message, "intervalType"));
		uValues.put("intervalNum", AppUtils.getMessageProperty(
				message, "intervalNum"));
		uValues.put("ruleName", AppUtils.getMessageProperty(
				message, "ruleName"));
		uValues.put("sampleRate", AppUtils.getMessageProperty(
				message, "sampleRate"));
		uValues.put("cycle", AppUtils.getMessageProperty(message,
				"cycle"));
		uValues.put("handleTime", AppUtils.getMessageProperty(
				message, "handleTime"));
		uValues.put("standardLeveId", AppUtils.getMessageProperty(
				message, "standardLeveId"));
		uValues.put("ownerId", AppUtils.getMessageProperty(message,
				"ownerId"));
		uValues.put("sourId", AppUtils.getMessageProperty(message,
				"sourId"));
		uValues.put("deviceId", AppUtils.getMessageProperty(
				message, "deviceIds"));
		uValues.put("locationId", AppUtils.getMessageProperty(
				message, "locationId"));
		uValues.put("locationName", AppUtils.getMessageProperty(
				message, "locationName"));
		uValues.put("projectId", AppUtils.getMessageProperty(
				message, "projectId"));
		uValues.put("projectName", AppUtils.getMessageProperty(
				message, "projectName"));
		// The message property key is spelled taskGategory, and it must stay that way to match
		// what senders put.
		uValues.put("taskCategory", AppUtils.getMessageProperty(
				message, "taskGategory"));

		uValues.put("task_source", 1);

		// Both the existence query and the update use this same pair, taskId and the message's
		// userId.
		String[] args = { taskId, userId };
		boolean isExist = false;
		// A null projection is enough because only whether a row exists matters; the cursor is
		// closed straight away.
		Cursor cursor = context.getContentResolver().query(QPIPhoneProvider.INSPECT_TASK_URI, null, "taskId=? and userId=?", args, null);
		if (cursor != null) {
			isExist = cursor.moveToFirst();
			cursor.close();
		}
		// Insert when no matching row exists, otherwise overwrite it. A repeated notice for the
		// same task therefore refreshes the row instead of duplicating it.
		if (!isExist) {
			//插入巡检任务数据
			context.getContentResolver().insert(QPIPhoneProvider.INSPECT_TASK_URI, uValues);
		} else {
			//更新巡检任务数据
			context.getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, uValues, "taskId=? and userId=?", args);
		}
	}

	// 保存一条本地聊天消息
	private void saveLocalMessage(String user_from, String filename,
			String msgtype, String offLineDate) {
		// Replaces the shared helper with a new one for the same account. This runs on
		// VoiceDownloadThread, so the field is written off the chat listener's thread.
		sqliteManage = new DatabaseHelper(context, myAccount);
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setContactName(user_from);
		if (offLineDate == null) {
			NoticeLogger.info("时间为空，非离线消息");
		}

		if (offLineDate != null) {
			chatMessage.setDate(offLineDate);
		} else {
			chatMessage.setDate(DateUtils.currentTime());
		}
		chatMessage.setUserFrom(user_from);
		chatMessage.setUserTo(myAccount);
		// For voice rows the message text is the local file path, so the chat screen plays it from
		// disk.
		chatMessage.setMsg(filename);
		chatMessage.setFlag("flag_unread");

		chatMessage.setMsgType(msgtype);
		sqliteManage.insertChatMessage(chatMessage);
	}

	/**
	 * Carries the values captured in processMessage, because it runs after the listener has
	 * returned and the message object is no longer consulted.
	 */
	private class VoiceDownloadThread extends Thread {
		private String url = null;
		private String user_from = null;
		private String filename = null;
		private String offLineDate = null;

		public VoiceDownloadThread(String url, String user_from,
				String filename, String offLineDate) {
			this.url = url;
			this.user_from = user_from;
			this.filename = filename;
			this.offLineDate = offLineDate;
		}

		@Override
		public void run() {
			super.run();
			try {
				// The stream is closed in the finally below whether or not the copy succeeds. A
				// failure to open it jumps straight to the catch blocks, and then nothing is
				// stored.
				InputStream inputStream = new URL(ServerAddress.resolve(url)).openStream();
				String inputfile = com.selnedor.util.AppUtils.getNoticeDirectory()
						+ getFileName(url);
				File savedFile;
				try {
					// inputfile is built the same way as filename, so the file written here is the
					// one saveLocalMessage records.
					savedFile = saveStreamToFile(inputfile, inputStream);
				} finally {
					inputStream.close();
				}
				// saveStreamToFile returns null on any copy error. In that case no chat row,
				// broadcast or server request follows.
				if (savedFile == null) {
					return;
				}
				// Order matters here: the row is inserted first, then the new-message broadcast,
				// then the handler message. Screens reloading on the broadcast therefore see the
				// voice row, and the server request follows only a successful save.
				saveLocalMessage(user_from, filename, "voice_message",
						offLineDate);

				Intent intent = new Intent();
				intent.setAction("com.selnedor.ui.new.message");
				context.sendBroadcast(intent);
				NoticeLogger.info("发送未读新消息广播");
				NoticeLogger.info("语音消息插到数据库");

				// Only the file name is posted, not the local path; the handler sends it as the
				// filename parameter.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = getFileName(url);
				msg.sendToTarget();

			} catch (MalformedURLException e) {
				NoticeLogger.info("离线语音文件下载失败了");
				e.printStackTrace();
			} catch (IOException e) {
				NoticeLogger.info("离线语音文件下载失败了");
				e.printStackTrace();
			}

		}
	}

	private String getFileName(String url) {
		if (url == null) {
			return null;
		}
		String filename = null;
		String[] split = url.split("/");
		filename = split[split.length - 1];
		return filename;
	}

	/**
	 * Copies the stream into the named file and returns it, or returns null on any exception. The
	 * caller owns inputStream and closes it. A partly written file can remain on disk when null is
	 * returned.
	 */
	public File saveStreamToFile(String name, InputStream inputStream) {
		FileOutputStream fos = null;
		File file = null;
		try {
			file = new File(name);
			fos = new FileOutputStream(file);
			// Copies in 4 KB chunks until read returns -1 at end of stream.
			byte[] buf = new byte[1024 * 4];
			int length = 0;
			while ((length = inputStream.read(buf)) != -1) {
				fos.write(buf, 0, length);
			}

			fos.flush();
			NoticeLogger.info("离线语音文件成功下载到本地");
		} catch (Exception e) {
			NoticeLogger.info("离线语音文件下载失败了");
			e.printStackTrace();
			// The null return is the failure signal the download thread checks.
			file = null;
		} finally {
			try {
				// If the FileOutputStream could not be created, fos is still null here. The
				// resulting NullPointerException is caught by this inner catch, so the method
				// still returns null instead of throwing.
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * Called for the request sent by the handler (type 8); the response is logged and nothing else
	 * changes.
	 */
	@Override
	public void onSuccess(String json, int type) {
		NoticeLogger.info("删除文件response = " + json);

	}

	/**
	 * Failure of that request is logged the same way, with no retry.
	 */
	@Override
	public void onFailure(String json, int type) {
		NoticeLogger.info("删除文件response = " + json);

	}

	/**
	 * The body is URL-encoded JSON for one task plus a rectListData array of problem details, each
	 * with its own qpiFiles attachments. The task, each detail and each attachment is upserted by
	 * its server id. optString gives "" for absent keys, but getString throws JSONException; one
	 * missing required key aborts the rest, while rows already written stay.
	 */
	private void saveProblemTask(org.jivesoftware.smack.packet.Message message, ChatMessage chatMessage) {
		//任务保存
		SharedPreferences userSharedPreferences = QPIApplication.sharedPreferences;

		// Detail and attachment rows are stored under the logged-in account from preferences, not
		// under the account named in the message.
		String operateAccount = userSharedPreferences.getString("userAccount", "");
		// The body is URL-decoded before parsing; an undecodable body ends in the JSONException
		// catch.
		String jsonStr = AppUtils.urlDecode(message.getBody());
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			String serverTaskId = jsonObject.optString("taskId");
			ContentValues uValues = new ContentValues();
			// Task
			uValues.put("status", jsonObject.optString("status"));
			// The optString fields tolerate absent keys; from taskDevicePatrAddrIds onward
			// getString is used, so those keys are required.
			uValues.put("inspector",
					jsonObject.optString("inspector"));
			uValues.put("qpiId", jsonObject.optString("qpiId"));
			uValues.put("domain", jsonObject.optString("domain"));
			uValues.put("category", jsonObject.optString("category"));
			uValues.put("startTime",
					jsonObject.optString("startTime"));
			uValues.put("endTime", jsonObject.optString("endTime"));
			uValues.put("submitTime",
					jsonObject.optString("submitTime"));
			uValues.put("project", jsonObject.optString("project"));
			uValues.put("score", jsonObject.optString("score"));
			uValues.put("frequece",
					jsonObject.optString("frequency"));
			uValues.put("originaluserAccount",
					jsonObject.optString("userAccount"));
			uValues.put("checkerAccount",
					jsonObject.optString("checkerAccount"));
			uValues.put("checkerName",
					jsonObject.optString("checkerName"));
			uValues.put("sync", "1");
			uValues.put("userAccount",
					jsonObject.optString("inspectorAccount"));

			// 存放任务
			uValues.put("serverTaskId", serverTaskId);
			uValues.put("taskCompanyScore",
					jsonObject.optString("evalScore"));
			uValues.put("taskCompanyTaskId",
					jsonObject.optString("ruleId"));
			uValues.put("taskPositionId",
					jsonObject.optString("positionId"));// 巡检位置ID
			// The address-id column is written only when the value is non-empty. On update, an
			// empty value therefore leaves any previously stored ids in place.
			String taskDevicePatrAddrIds = jsonObject
					.getString("taskDevicePatrAddrIds");
			if (!AppUtils.isEmpty(taskDevicePatrAddrIds)) {
				// 非新普巡检任务，那就取设备巡检地址id
				uValues.put("taskDevicePatrAddrIds",
						taskDevicePatrAddrIds);
			}
			// An empty maintenance task id is normalised to "".
			String maintainTaskId = jsonObject.getString("maintainTaskId");
			if (AppUtils.isEmpty(maintainTaskId)) {
				maintainTaskId = "";
			}
			uValues.put("taskMaintainTaskId", maintainTaskId);//维修任务id
			uValues.put("taskMaintainTaskStatus", jsonObject.getString("maintainTaskState"));// 维修任务状态
			uValues.put("taskFollowUpAccountList", jsonObject.getString("flowPath"));// 维修后续流程账号列表
			// An empty isClosed defaults to "0", so the column always holds a value.
			String closeStatus = jsonObject.getString("isClosed");
			if (AppUtils.isEmpty(closeStatus)) {
				closeStatus = "0";
			}
			uValues.put("taskCloseStatus", closeStatus);// 关闭状态
			// getString never returns null, so this null check does not change the value.
			String overDateStatus = jsonObject.getString("endFlag");
			if (overDateStatus == null) {
				overDateStatus = "";
			}
			uValues.put("taskTimeOutStatus", overDateStatus);// 超期状态
			String taskFrom = "";// 0-系统生成，1-终端生成 2-巡检生成 3-派发任务 4-设备巡检 6-crm反馈
			// Maps initFlag to the codes in the comment above, e.g. "patrolGeneration" gives "4"
			// and "crmGeneration" gives "6". Any other value leaves taskFrom as "".
			String initFlag = jsonObject.getString("initFlag");
			if ("sysGeneration".equals(initFlag)) {
				taskFrom = "0";
			} else if ("terGeneration".equals(initFlag)) {
				taskFrom = "1";
			} else if ("quaGeneration".equals(initFlag)) {
				taskFrom = "2";
			} else if ("disGeneration".equals(initFlag)) {
				taskFrom = "3";
			} else if ("patrolGeneration".equals(initFlag)) {
				taskFrom = "4";
			} else if ("crmGeneration".equals(initFlag)) {
				taskFrom = "6";
			}
			uValues.put("taskFrom", taskFrom);
			uValues.put("isProblem", "1");

			String inspectorAccount = jsonObject.getString("inspectorAccount");
			String checkerName = jsonObject.getString("checkerName");
			// checkedFlag is "2" when the inspector account differs from the checker name and "1"
			// when they match.
			if (!inspectorAccount.equals(checkerName)) {
				uValues.put("checkedFlag", "2");
			} else {
				uValues.put("checkedFlag", "1");
			}
			if (taskFrom == "1") {
				uValues.put("taskCoverageRate", 0.0);// 覆盖率
			} else {
				uValues.put("taskCoverageRate",
						jsonObject.getString("spaceCoverRate"));// 覆盖率
			}
			uValues.put("taskInterval", jsonObject.getString("interval"));// 间隔
			uValues.put("taskPatrolDeadline", jsonObject.getString("taskPatrolDeadline"));// 任务巡查时限
			uValues.put("isCheckPointMustRecord", jsonObject.getString("hasMustRecord"));// 是否是巡检必录点
			uValues.put("taskDetailDeadLine", jsonObject.getString("deadLine"));// 逾期处理方式

			// 存放任务
			String[] arg = { serverTaskId };
			// Upsert keyed on serverTaskId, so a task pushed twice updates the same row.
			Cursor myCursor = context.getContentResolver().query(
					QPIPhoneProvider.TASK_URI, new String[] { "serverTaskId" },
					"serverTaskId=?", arg, null);
			boolean hasExisted = false;
			if (myCursor != null) {
				hasExisted = myCursor.moveToFirst();
				myCursor.close();
			}
			if (!hasExisted) {
				context.getContentResolver().insert(QPIPhoneProvider.TASK_URI,
						uValues);
			} else {
				context.getContentResolver().update(QPIPhoneProvider.TASK_URI,
						uValues, "serverTaskId=?", arg);
			}

			//有预警信息
			if (jsonObject.has("taskWarning")) {
				// Only when the payload carries taskWarning does a chat row appear. It is stored
				// under the distributed-task title with the task id attached, so the UI can open
				// the task, and it is followed by its own broadcast.
				String taskWarning = jsonObject.getString("taskWarning");
				chatMessage.setContactName(context.getString(R.string.paifa_task_message));
				chatMessage.setTaskId(serverTaskId);
				chatMessage.setMsg(taskWarning);
				chatMessage.setMsgType("paifa_task_message");
				chatMessage.setFlag("flag_unread");
				sqliteManage.insertChatMessage(chatMessage);
				Intent intent = new Intent("NEW_DISTRIBUTION_TASK_ACTION");
				context.sendBroadcast(intent);
			}

			// rectListData is read as a string and then parsed, so the server may send either an
			// embedded array or its JSON text.
			String rectListData = jsonObject.getString("rectListData");
			JSONArray rectListDataArray = new JSONArray(rectListData);
			// An empty array leaves only the task row written; the final broadcast still goes out.
			for (int i = 0; i < rectListDataArray.length(); i++) {
				JSONObject rectListDataItem = rectListDataArray.getJSONObject(i);
				// detailId keys the detail upsert, and fileId is copied onto the detail row.
				String detailId = rectListDataItem.getString("detailId");
				String fileId = rectListDataItem.getString("fileId");
				ContentValues values = new ContentValues();
				values.put("serverTaskId", rectListDataItem.getString("taskId"));
				values.put("serverTaskDetailId", detailId);
				values.put("submitTime", rectListDataItem.getString("submitTime"));
				values.put("checkerAccount", rectListDataItem.getString("checkerAccount"));
				values.put("checkerName", rectListDataItem.getString("checkerName"));
				values.put("checkType", rectListDataItem.getString("checkType"));
				values.put("record", rectListDataItem.getString("record"));
				values.put("taskDeadline", rectListDataItem.getString("deadline"));
				values.put("attachments", rectListDataItem.getString("attachments"));
				values.put("conclusion", rectListDataItem.getString("conclusion"));
				values.put("opinion", rectListDataItem.getString("opinion"));
				values.put("toPunishScore", rectListDataItem.getString("toPunishScore"));
				values.put("reCheckerAccount", rectListDataItem.getString("reCheckerAccount"));
				values.put("reCheckerAccountName", rectListDataItem.getString("reCheckerName"));
				values.put("punishAccountName", rectListDataItem.getString("toPunishUserName"));
				values.put("userAccount", operateAccount);
				values.put("sync", "1");
				values.put("problemTypeId", rectListDataItem.getString("quesSortId"));
				values.put("problemTypeName", rectListDataItem.getString("quesSortName"));
				values.put("reviewedUserIds", rectListDataItem.getString("checkedUserIds"));
				values.put("reviewedUserNames", rectListDataItem.getString("checkedUserNames"));
				values.put("taskDetailSubTaskId", rectListDataItem.getString("subTaskId"));
				values.put("fileId", fileId);
				// An empty isFirstRect defaults to "0".
				String isFirstRect = rectListDataItem.getString("isFirstRect");
				if (AppUtils.isEmpty(isFirstRect)) {
					isFirstRect = "0";
				}
				values.put("taskDetailIsFirst", isFirstRect);
				values.put("scanTimeAddress", rectListDataItem.getString("scanTimeAddress"));
				values.put("patrolDeadLine", rectListDataItem.getString("secuDisTime"));

				// 存放问题
				arg = new String[] { detailId };
				// Same existence-then-insert-or-update pattern as the task, keyed on
				// serverTaskDetailId.
				myCursor = context.getContentResolver().query(
						QPIPhoneProvider.TASK_DETAIL_URI,
						new String[] { "serverTaskDetailId" },
						"serverTaskDetailId=?", arg,
						null);
				hasExisted = false;
				if (myCursor != null) {
					hasExisted = myCursor.moveToFirst();
					myCursor.close();
				}

				if (!hasExisted) {
					context.getContentResolver().insert(
							QPIPhoneProvider.TASK_DETAIL_URI, values);
				} else {
					context.getContentResolver().update(
							QPIPhoneProvider.TASK_DETAIL_URI, values,
							"serverTaskDetailId=?", arg);
				}
				// Each detail carries its own attachment list, parsed the same string-or-array
				// way.
				String qpiFiles = rectListDataItem.getString("qpiFiles");
				JSONArray qpiFilesArray = new JSONArray(qpiFiles);
				for (int j = 0; j < qpiFilesArray.length(); j++) {
					JSONObject qpiFilesItem = qpiFilesArray.getJSONObject(j);
					// Despite the variable name, this holds the attachment's fileId and is the
					// upsert key. The serverTaskDetailId column is filled from rectId just below.
					String serverTaskDetailId = qpiFilesItem
							.getString("fileId");

					ContentValues cv = new ContentValues();
					cv.put("serverTaskDetailId",
							qpiFilesItem.getString("rectId"));// 巡检现场照片相关
					cv.put("userAccount", operateAccount);
					cv.put("status", "1");
					cv.put("type", qpiFilesItem.getString("fileType"));
					cv.put("unloadFlag", "1");
					// Any modify value other than "1", including "", is stored as "0".
					String isModified = qpiFilesItem.getString("modify");
					if (!"1".equals(isModified)) {
						isModified = "0";
					}
					cv.put("doModified", isModified);
					if ("ATTACHMENT_TYPE_QPI_RECORD"
							.equals("QPI_ATTACHMENT")) {
						cv.put("attachmentType",
								"ATTACHMENT_TYPE_QPI_RECORD");
					} else if ("QPI_ATTACHMENT"
							.equals("QPI_ATTACHMENT")) {// 巡检任务现场照片
						cv.put("attachmentType",
								"QPI_ATTACHMENT");
					} else if ("REPAIR_ATTACHMENT"
							.equals("QPI_ATTACHMENT")) {
						cv.put("attachmentType",
								"REPAIR_ATTACHMENT");// 维修图片
					} else if ("REPAIR_ATTACHMENT_SIGN"
							.equals("QPI_ATTACHMENT")) {
						cv.put("attachmentType",
								"REPAIR_ATTACHMENT_SIGN");// 维修签名
					} else if ("ATTACHMENT_FEEDBACK"
							.equals("QPI_ATTACHMENT")
							|| "ATTACHMENT_FEEDBACK_ORDER"
									.equals("QPI_ATTACHMENT")) {
						cv.put("attachmentType",
								"ATTACHMENT_FEEDBACK");// 工单照片
					}
					String[] arg1 = new String[] { serverTaskDetailId };
					// Looks the attachment up by fileId. fileId is only added to the values on
					// insert, because an update is already matched by it.
					Cursor c = context.getContentResolver().query(
							QPIPhoneProvider.TASK_ATTACHMENTS_URI,
							new String[] { "serverTaskDetailId" },
							"fileId=?", arg1, null);
					boolean flag = false;
					if (c != null) {
						flag = c.moveToFirst();
						c.close();
					}
					if (!flag) {
						cv.put("fileId", serverTaskDetailId);
						context.getContentResolver().insert(
								QPIPhoneProvider.TASK_ATTACHMENTS_URI, cv);
					} else {
						context.getContentResolver().update(
								QPIPhoneProvider.TASK_ATTACHMENTS_URI, cv,
								"fileId=?", arg1);
					}
				}
			}
			// One broadcast after the task, all details and all attachments are written. If a
			// JSONException occurs earlier, no broadcast is sent.
			Intent intent = new Intent("new_problem_task_action");
			context.sendBroadcast(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理并保存巡检任务消息
	 */
	private void handlePatrolTasks(org.jivesoftware.smack.packet.Message message, ChatMessage chatMessage, String offLineDate) {
		// 核查类消息单独处理
		String messageType = AppUtils.getMessageProperty(message, "MessageType");
		// Check notices of type xmhecha carry their data in properties and are stored as an unread
		// JSON summary. All other Task messages carry a JSON task list in the body.
		if ("xmhecha".equals(messageType)) {
			JSONObject messageObj = new JSONObject();
			try {
				messageObj.put("messageType", messageType);
				messageObj.put("taskId",
						AppUtils.getMessageProperty(message, "taskId"));
				messageObj.put("bodyType", AppUtils.getMessageProperty(message, "BodyType"));
				messageObj.put("remark", AppUtils.getMessageProperty(message, "remark"));
				messageObj.put("reason", AppUtils.getMessageProperty(message, "reason"));
				messageObj.put("checkUser", AppUtils.getMessageProperty(message, "checkUser"));
				messageObj.put("checkTime", AppUtils.getMessageProperty(message, "checkTime"));
				messageObj.put("body", AppUtils.urlDecode(message.getBody()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			chatMessage.setMsg(messageObj.toString());
			chatMessage.setMsgType("task_message");
			chatMessage.setFlag("flag_unread");
			sqliteManage.insertChatMessage(chatMessage);
		}else {
			String jsonStr = AppUtils.urlDecode(message.getBody());
			NoticeLogger.info("PatrolTask jsonStr:" + jsonStr);
			// parseTaskList turns the decoded body into TaskRecord objects.
			List<TaskRecord> taskList = new ApiClient().parseTaskList(jsonStr);
			for (TaskRecord task : taskList) {
				// A null entry returns from the whole method, so the tasks after it in the list
				// are not processed.
				if (task == null)
					return;
				task.setTaskStatus(0);
				String taskType = task.getTaskType();
				if (offLineDate == null) {
					NoticeLogger.info("时间为空，非离线消息");
				}
				if (offLineDate != null) {
					chatMessage.setDate(offLineDate);
				} else {
					chatMessage.setDate(DateUtils.currentTime());
				}
				// Only patrolTask entries are stored. There is a single task_message row: it is
				// inserted the first time and afterwards overwritten with the latest task's
				// relative execution time and area name. rectificationTask entries are ignored.
				if ("patrolTask".equals(taskType)) {
					// -1 means no task summary row exists yet.
					int lastId = sqliteManage.getLastTaskMessageId();
					if(lastId!=-1){
						ContentValues contentValue=new ContentValues();
						contentValue.put("chat_content_time",DateUtils.relativeTimeFromMillis(task.getExecTime()));
						contentValue.put("chat_content",task.getAreaName());
						sqliteManage.updateChatMessageById(contentValue,lastId);
					}else{
						chatMessage.setContactName(QPIApplication.context
								.getString(R.string.task_list));
						chatMessage.setDate(DateUtils.relativeTimeFromMillis(task.getExecTime()));
						chatMessage.setMsg(task.getAreaName());
						chatMessage.setMsgType("task_message");
						chatMessage.setFlag("flag_read");
						sqliteManage.insertChatMessage(chatMessage);
					}
					// Upserts the task by its id, so re-sent tasks refresh the stored copy.
					String taskID = task.getTaskId();
					if (!sqliteManage.isTaskExist(taskID)) {
						sqliteManage.insertTask(task);
					} else {
						sqliteManage.updateTaskById(task);
					}
					// One broadcast per stored patrol task.
					Intent recieveTask = new Intent("recieve_task");
					context.sendBroadcast(recieveTask);
				} else if ("rectificationTask".equals(taskType)) {
				}

			}
		}
	}

	private void handleMaintainTask(org.jivesoftware.smack.packet.Message message, ChatMessage chatMessage) {
		//维修统计
		String receiptState = AppUtils.getMessageProperty(message,"receiptState");
		// receiptState "5" increments a persistent new-order counter and raises the new-order
		// flag. For example, a counter of 2 becomes 3. commit writes synchronously before the
		// method continues.
		SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
		if ("5".equals(receiptState)) {
			int maintainTaskNum = sharedPreferences.getInt(
					AppConstants.MAINTAIN_TASK_NUM, 0);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(AppConstants.MAINTAIN_TASK_NUM, maintainTaskNum + 1);
			editor.putBoolean(AppConstants.NEW_MAINTAN_TASK, true);
			editor.commit();
		}

		//添加信息
		if ("1".equals(AppUtils.getMessageProperty(
				message, "isInsertMsg"))) {
			// A chat row is added only when the sender set isInsertMsg to "1"; otherwise the order
			// is saved without a notice.
			chatMessage.setMsg(AppUtils.urlDecode(message.getBody()));
			chatMessage.setMsgType("normal_message");
			chatMessage.setFlag("flag_unread");
			sqliteManage.insertChatMessage(chatMessage);
		}
		//保存订单
		String userId = sharedPreferences.getString("userId", "");
		// The order id arrives in taskId, and currid names the assignee.
		String repairOrderId = AppUtils.getMessageProperty(message, "taskId");
		// 维修人员ID
		String maintainCurrId = AppUtils.getMessageProperty(message, "currid");
		// hasSaved doubles as the broadcast trigger. It is true either when this user's copy was
		// removed or when saveRepairOrder wrote the order.
		boolean hasSaved = false;
		String repairRecordId = AppUtils.getMessageProperty(message, "repairRecordId");
		// For example, with the logged-in user "u1" and currid "u2", the order now belongs to
		// someone else. u1's local copy, matched by repairOrderId and currUserId, is deleted and a
		// broadcast lets the list drop it. If no user is logged in, the order is saved instead.
		if (!AppUtils.isEmpty(userId) && !userId.equals(maintainCurrId)) {
			// 跟自己不是同一个帐号，把自己本地数据都删掉，即可以同账号在两个手机接收维修任务
			context.getContentResolver().delete(QPIPhoneProvider.REPAIR_ORDER_URI,
					"repairOrderId=? AND currUserId=?",
					new String[] { repairOrderId, userId });
			hasSaved = true;
		} else {
			hasSaved = false;
		}
		// Reached only when this user is the assignee or no user id is stored.
		if (!hasSaved) {
			hasSaved = saveRepairOrder(message, chatMessage, false);
		}
		// No broadcast when saveRepairOrder refused the update because of a flow mismatch.
		if (hasSaved) {
			Intent intent = new Intent("new_maintain_task_action");
			intent.putExtra("receiptState", receiptState);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Stores a rush notice and the order. The chat row is inserted first so its id is known; if
	 * saveRepairOrder refuses the order, that row is deleted again, so no notice stays without an
	 * order.
	 */
	private void handleOrderRush(org.jivesoftware.smack.packet.Message message, ChatMessage chatMesage,
			String user_from) {
		SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
		boolean hasSaved = false;

		JSONObject subActionJsonObject = new JSONObject();
		try {
			subActionJsonObject.put("taskId", AppUtils.getMessageProperty(
					message, "receiptsId"));
			subActionJsonObject.put("subActionName",
					context.getString(R.string.order_rush_remind));
			subActionJsonObject.put("body",
					AppUtils.urlDecode(message.getBody()));
			subActionJsonObject.put("categoryName",
					AppUtils.getMessageProperty(message,
							"categoryName"));
			subActionJsonObject.put("projectName",
					AppUtils.getMessageProperty(message,
							"projectName"));
			subActionJsonObject.put("taskDesc",
					AppUtils.getMessageProperty(message, "taskDesc"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The order id comes from receiptsId on rush messages, which also keys the order in
		// saveRepairOrder.
		chatMesage.setTaskId(AppUtils.getMessageProperty(message,
				"receiptsId"));
		// A fixed sender value groups all rush notices into one conversation regardless of who
		// sent them.
		chatMesage.setUserFrom("orderRush");
		chatMesage.setContactName(context
				.getString(R.string.order_rush_title));
		chatMesage.setMsg(subActionJsonObject.toString());

		chatMesage.setMsgType("order_rush_message");
		chatMesage.setFlag("flag_unread");
		// This insert returns the new row id that the rollback below needs.
		long chatId = sqliteManage.saveChatMessageByTask(chatMesage);
		// Passing true tells saveRepairOrder to read receiptsId and to leave the status of an
		// existing order unchanged.
		hasSaved = saveRepairOrder(message, chatMesage, true);
		if (hasSaved) {
			Intent intent = new Intent("new_order_rush_action");
			intent.putExtra("send_from", user_from);
			intent.putExtra("message", chatMesage);
			context.sendBroadcast(intent);
		} else {
			// 工单未保存时删除刚插入的消息
			sqliteManage.deleteChatMessageById("" + chatId);
		}
	}

	/**
	 * Upserts one repair order (keyed by repairOrderId and currUserId) and then its record (keyed
	 * by repairRecordId and currUserId). It returns false only when the stored order's flow is not
	 * contained in the message's selectProc; in that case nothing is written. In every other case
	 * it returns true.
	 */
	private boolean saveRepairOrder(org.jivesoftware.smack.packet.Message message, ChatMessage chatMessage,
			boolean isOrderRush) {
		boolean canSave = false;

		// 本人ID
		String myId = QPIApplication.getPreference("userId", "");
		// 工单ID
		String orderId;
		// Rush messages name the order in receiptsId, while ordinary maintenance messages use
		// taskId.
		if (isOrderRush) {
			orderId = AppUtils.getMessageProperty(message, "receiptsId");
		} else {
			orderId = AppUtils.getMessageProperty(message, "taskId");
		}
		// The record upsert below is keyed on this id together with the current user.
		String repairRecordId = AppUtils.getMessageProperty(message,"repairRecordId");
		// store order
		ContentValues contentValues = new ContentValues();
		// Every column is overwritten on update, so the message is expected to carry the full
		// order state.
		contentValues.put("repairOrderId", orderId);
		contentValues.put("repairOrderCode",
				AppUtils.getMessageProperty(message, "receiptsCode"));
		contentValues.put("cateId",
				AppUtils.getMessageProperty(message, "cateId"));
		contentValues.put("cateName",
				AppUtils.getMessageProperty(message, "cateName"));
		contentValues.put("categoryId",
				AppUtils.getMessageProperty(message, "categoryId"));
		contentValues.put("categoryName",
				AppUtils.getMessageProperty(message, "categoryName"));
		contentValues.put("location",
				AppUtils.getMessageProperty(message, "location"));
		contentValues
				.put("receiptState",
						AppUtils.getMessageProperty(message, "receiptState"));
		contentValues.put("definitionName",
				AppUtils.getMessageProperty(message, "receiptStateName"));
		contentValues.put("version", "");
		contentValues.put("projectId",
				AppUtils.getMessageProperty(message, "projectId"));
		contentValues.put("projectName",
				AppUtils.getMessageProperty(message, "projectName"));
		contentValues.put("currId",
				AppUtils.getMessageProperty(message, "currid"));
		contentValues.put("sourId",
				AppUtils.getMessageProperty(message, "sourid"));
		contentValues.put("sourName",
				AppUtils.getMessageProperty(message, "sourName"));
		// Ordinary pushes reset status to 0. A rush push sets status 6 only when inserting
		// (below), so an order the user already has keeps its status.
		if (!isOrderRush) {
			// 摇单提醒，除了初始状态待摇单不能改，其他都可以
			contentValues.put("status", 0);
		}
		contentValues.put("submitDate",
				AppUtils.getMessageProperty(message, "submitDate"));
		contentValues.put("modifyTime",
				AppUtils.getMessageProperty(message, "operateDate"));
		contentValues.put("taskDesc",
				AppUtils.getMessageProperty(message, "taskDesc"));
		contentValues.put("finder",
				AppUtils.getMessageProperty(message, "finder"));
		contentValues.put("conPhone",
				AppUtils.getMessageProperty(message, "conPhone"));
		contentValues.put("departId",
				AppUtils.getMessageProperty(message, "departId"));
		contentValues.put("departName",
				AppUtils.getMessageProperty(message, "departName"));
		contentValues.put("buildLocation",
				AppUtils.getMessageProperty(message, "buildLocation"));
		contentValues.put("deviceId",
				AppUtils.getMessageProperty(message, "deviceId"));
		contentValues.put("verificationId",
				AppUtils.getMessageProperty(message, "verificationId"));
		contentValues.put("doHasRecordUpload", 0);
		// Rows are scoped to the logged-in user, so two accounts on one device keep separate
		// copies.
		contentValues.put("currUserId", myId);
		contentValues.put("ownerId",
				AppUtils.getMessageProperty(message, "ownerid"));
		contentValues.put("ownerName",
				AppUtils.getMessageProperty(message, "ownerName"));
		contentValues.put("ownerPhone",
				AppUtils.getMessageProperty(message, "ownerTel"));
		contentValues.put("orderSource",
				AppUtils.getMessageProperty(message, "orderSource"));
		contentValues.put("appointTime",
				AppUtils.getMessageProperty(message, "appointTime"));
		contentValues.put("isPaid",
				AppUtils.getMessageProperty(message, "ifPaid"));
		contentValues.put("taskOperateFlow",
				AppUtils.getMessageProperty(message, "selectProc"));
		// New or updated orders get checkedFlag "2".
		contentValues.put("checkedFlag", "2");
		String serverFlow = null;
		//查询该工单是否存在
		String[] args = { orderId, myId };
		// Selection and args are reused for the update, so it touches the same row the query
		// found.
		String selection = "repairOrderId=? and currUserId=?";
		boolean isExist = false;
		// The stored taskOperateFlow is read from the existing row before it is overwritten, for
		// the flow check below.
		Cursor cursor = context.getContentResolver().query(
				QPIPhoneProvider.REPAIR_ORDER_URI, null, selection, args, null);

		if (cursor != null) {
			isExist = cursor.moveToFirst();
			if (isExist) {
				serverFlow = cursor.getString(cursor
						.getColumnIndex("taskOperateFlow"));
			}
			cursor.close();
		}
		// Insert path: rush orders start with status 6, and the first delivery time is recorded
		// once.
		if (!isExist) {
			if (isOrderRush) {
				contentValues.put("status", 6);
			}
			//不存在插入工单
			context.getContentResolver().insert(QPIPhoneProvider.REPAIR_ORDER_URI, contentValues);
			// Runs only on insert, so later updates do not move the first delivery time.
			new MaintainSyncTool(context).saveFirstDeliveryTime(orderId);
		} else {
			// 已存在，维修流程判断，判断最新的流程是否包含数据库的流程，如果不包含，则不保存消息
			String newServerFlow = AppUtils.nullToEmpty(AppUtils
					.getMessageProperty(message, "selectProc"));
			// Example: stored flow "a,b" with new selectProc "a,b,c" passes and the row is
			// updated; new "a" fails and the method returns false with no writes. A null or empty
			// stored flow always passes, since every string contains "".
			if (serverFlow != null && !newServerFlow.contains(serverFlow)) {
				canSave = false;
				return canSave;
			}
			canSave = true;
			// 存在，更新工单
			context.getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, contentValues, selection, args);
		}

       // The record row mirrors the order's current step: who acted, which action, and when.
       ContentValues orderRecord = new ContentValues();
       orderRecord.put("repairOrderId",
               orderId);
       orderRecord.put("repairRecordId",
               repairRecordId);
       orderRecord.put("userId", AppUtils
               .getMessageProperty(message, "ownerid"));
       orderRecord.put("userName", AppUtils
               .getMessageProperty(message, "ownerName"));
       orderRecord.put("followId", AppUtils
               .getMessageProperty(message, "currid"));
       orderRecord.put("followName", AppUtils
               .getMessageProperty(message, "currName"));
       orderRecord.put("currUserId", myId);
       orderRecord.put("receiptState",
               AppUtils.getMessageProperty(message, "receiptState"));
       orderRecord.put("actionId", AppUtils
               .getMessageProperty(message, "actionId"));
       orderRecord.put("actionName",
               AppUtils.getMessageProperty(message, "actionName"));
       orderRecord.put("submitDate", AppUtils
               .getMessageProperty(message, "submitDate"));
       orderRecord.put("recordDesc", AppUtils
               .getMessageProperty(message,"recordDesc"));
       // Same status rule as the order row: ordinary pushes reset to 0, and rush pushes set 6 only
       // on insert.
       if (!isOrderRush) {
           // 摇单提醒，除了初始状态待摇单不能改，其他都可以
           orderRecord.put("status", 0);
       }
       // 更新记录表
       isExist = false;
       // Reuses args and selection for the record lookup, keyed on repairRecordId and the current
       // user.
       args = new String[] { repairRecordId, myId };
       selection = "repairRecordId=? and currUserId=?";
       cursor = context.getContentResolver().query(
               QPIPhoneProvider.REPAIR_RECORD_URI, null, selection, args,
               null);

       if (cursor != null) {
           isExist = cursor.moveToFirst();
           cursor.close();
       }
       if (!isExist) {
           // 初始化记录字段
           orderRecord.put("attachments", "0");
           // New records get empty defaults for the category, helper and rating columns, and "0"
           // attachments, so readers find "" rather than null.
           orderRecord.put("secondCateId", "");
           orderRecord.put("secondCateName", "");
           orderRecord.put("thirdCateId", "");
           orderRecord.put("thirdCateName", "");
           orderRecord.put("moreCateIds", "");
           orderRecord.put("cateNumber", "");
           orderRecord.put("helpUserIds", "");
           orderRecord.put("satisfaction", "");
           orderRecord.put("guidance", "");
           orderRecord.put("isTimeoutComplete", "");
           orderRecord.put("extendInfo", "");
           if (isOrderRush) {
               orderRecord.put("status", 6);
           }
           context.getContentResolver().insert(QPIPhoneProvider.REPAIR_RECORD_URI, orderRecord);
       } else {// 数据库已存在该工单，更新
           context.getContentResolver().update(QPIPhoneProvider.REPAIR_RECORD_URI, orderRecord, selection, args);
       }
		// Reached after both upserts, so callers treat true as "order and record written".
		canSave = true;
		return canSave;
	}

	/**
	 * Stores a feedback notice, replaces any earlier chat row for the same ticket, and upserts the
	 * feedback order. The removed row's old content is passed in the broadcast so the list can
	 * drop it.
	 */
	private void saveFeedbackOrder(org.jivesoftware.smack.packet.Message message, ChatMessage chatMessage) {
		String userId = QPIApplication.sharedPreferences.getString("userId",
				"");
		String orderId = AppUtils.getMessageProperty(message,
				"recordId");
		// 插入消息表
		String messageType = AppUtils.getMessageProperty(message,
				"MessageType");
		// The summary JSON is what the chat list later reads, and the same object is parsed again
		// below to find the ticket text.
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("feedbackOrderId", orderId);
			jObj.put("messageType", messageType);

			jObj.put("messageName", AppUtils.getMessageProperty(message,"messageName"));
			jObj.put("carbonCopyPerson", AppUtils.getMessageProperty(message,"pressOrderCCName"));
			jObj.put("urgeOrderContent", AppUtils.getMessageProperty(message,"pressOrderDetail"));
			jObj.put("body", AppUtils.urlDecode(message.getBody()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		chatMessage.setContactName(context.getString(R.string.deal_with_feedback));
		chatMessage.setMsg(jObj.toString());
		chatMessage.setMsgType("feedback_deal_message");
		chatMessage.setFlag("flag_unread");
		// 覆盖之前消息记录
		String removeItem = null;
		// Reads back the body just stored in the summary. If the body was absent, getString
		// throws, and the catch skips the replacement step.
		try {
			JSONObject oldMessage = new JSONObject(chatMessage.getMsg());
			String content = oldMessage.getString("body");
			// Splits on the full-width colon and keeps the text after it up to the first newline.
			// For example, "Order：F100\nleak" gives "F100". A body without that colon skips the
			// replacement.
			String[] contentArr = content.split("：");
			if (contentArr.length > 1) {
				content = contentArr[1];
				contentArr = content.split("\n");
				content = contentArr[0];
				// Finds an existing chat row whose content contains that text. Its content is kept
				// as removeItem before the row is deleted.
				String chatId = sqliteManage.findChatIdByContent(content);
				if (chatId != null) {
					removeItem = sqliteManage.getChatContentById(chatId);
					sqliteManage.deleteChatMessageById(chatId);
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The new notice is inserted after the old one is removed, so the conversation shows one
		// row per ticket.
		sqliteManage.insertChatMessage(chatMessage);
		ContentValues contentValues = new ContentValues();
		contentValues.put("feedbackOrderId", orderId);
		contentValues.put("feedbackOrderCode",
				AppUtils.getMessageProperty(message, "recordNum"));
		contentValues.put("feedbackClassifyId",
				AppUtils.getMessageProperty(message, "questionType"));
		contentValues.put(
				"feedbackClassifyName",
				AppUtils.getMessageProperty(message,
						"questionTypeName"));
		contentValues.put("taskDesc",
				AppUtils.getMessageProperty(message, "recordDesc"));
		contentValues.put("emergencyLevelId",
				AppUtils.getMessageProperty(message, "emergencyLevel"));
		contentValues
				.put("emergencyLevelName",
						AppUtils.getMessageProperty(message,
								"emergencyLevelName"));
		contentValues.put("submitDate",
				AppUtils.getMessageProperty(message, "operateDate"));
		contentValues.put("submitterName",
				AppUtils.getMessageProperty(message, "operator"));
		contentValues.put("customerName",
				AppUtils.getMessageProperty(message, "customerName"));
		contentValues.put("contactPhone",
				AppUtils.getMessageProperty(message, "contactNumber"));
		contentValues.put("projectId",
				AppUtils.getMessageProperty(message, "projectId"));
		contentValues.put("projectName",
				AppUtils.getMessageProperty(message, "projectName"));
		contentValues.put("buildingId",
				AppUtils.getMessageProperty(message, "buildingId"));
		contentValues.put("location",
				AppUtils.getMessageProperty(message, "location"));
		contentValues.put("currId",
				AppUtils.getMessageProperty(message, "currid"));
		contentValues.put("currName",
				AppUtils.getMessageProperty(message, "currName"));
		contentValues.put("ownerId",
				AppUtils.getMessageProperty(message, "ownerid"));
		contentValues.put("ownerName",
				AppUtils.getMessageProperty(message, "ownerName"));
		// The order is scoped to the logged-in user, matching the upsert selection below.
		contentValues.put("currUserId", userId);
		contentValues.put("processLimited",
				AppUtils.getMessageProperty(message,
						"processLimitName"));
		contentValues.put("appointmentMode",
				AppUtils.getMessageProperty(message, "appointmentName"));
		contentValues.put("appointmentDate",
				AppUtils.getMessageProperty(message, "appointmentDate"));
		contentValues.put("feedbackType",
				AppUtils.getMessageProperty(message, "typeReportName"));
		contentValues.put("taskType",
				AppUtils.getMessageProperty(message, "type"));
		contentValues.put("canOrder",
				AppUtils.getMessageProperty(message, "takeOrder"));
		contentValues.put("state",
				AppUtils.getMessageProperty(message, "state"));
		contentValues.put("repairOrderId",
				AppUtils.getMessageProperty(message, "mtainTaskId"));
		contentValues.put("regulator",
				AppUtils.getMessageProperty(message, "adminNames"));
		contentValues.put("version", "");
		contentValues.put("doUpload", 0);
		contentValues.put("doHasRecordUpload", 0);
		// Upsert keyed on feedbackOrderId and currUserId.
		String[] args = { orderId, userId };
		String selection = "feedbackOrderId=? and currUserId=?";
		boolean isExist = false;
		Cursor cursor = context.getContentResolver().query(
				QPIPhoneProvider.FEEDBACK_ORDER_URI, null, selection, args,
				null);
		if (cursor != null) {
			isExist = cursor.moveToFirst();
			cursor.close();
		}
		if (!isExist) {
			context.getContentResolver().insert(QPIPhoneProvider.FEEDBACK_ORDER_URI, contentValues);
		} else {// 数据库已存在该单，更新
			context.getContentResolver().update(QPIPhoneProvider.FEEDBACK_ORDER_URI, contentValues, selection, args);
		}

		Intent recieveOrder = new Intent(
				"recieve_feedback_deal");
		// removeItem is null when no earlier row was found or replaced.
		recieveOrder.putExtra("removeItem", removeItem);
		context.sendBroadcast(recieveOrder);
	}

	/**
	 * Upserts a close-task approval with status 1, stores a chat row whose text is the task id,
	 * and broadcasts. Repeated pushes for the same task update the approval and add another chat
	 * row.
	 */
	private void handleCloseTaskApprove(org.jivesoftware.smack.packet.Message message, ChatMessage chatMesage) {
		String closeTaskId = AppUtils.getMessageProperty(message,
				"taskId");
		String closeTaskRecordId = AppUtils.getMessageProperty(message,
				"closeRecordId");
		String closeTaskRepUrl = AppUtils.getMessageProperty(message,
				"repUrl");
		String closeTaskPersonName = AppUtils.getMessageProperty(message,
				"userName");
		String causeText = AppUtils.getMessageProperty(message,
				"reason");

		CloseTaskApproval closeTaskApproval = new CloseTaskApproval();
		closeTaskApproval.setCloseTaskId(closeTaskId);
		closeTaskApproval.setCloseTaskRecordId(closeTaskRecordId);
		closeTaskApproval.setCloseTaskPersonName(closeTaskPersonName);
		closeTaskApproval.setCloseTaskRepurl(closeTaskRepUrl);
		closeTaskApproval.setCloseTaskCause(causeText);
		// approveStatus表示从未阅读状态
		closeTaskApproval.setApproveStatus(1);

		// Existence is checked by closeTaskId, so one approval row is kept per task.
		if (!sqliteManage.isCloseTaskExist(closeTaskId)) {
			sqliteManage.insertCloseTaskApprove(closeTaskApproval);
		} else {
			sqliteManage.updateCloseTaskApprove(closeTaskApproval);
		}
		chatMesage.setContactName(QPIApplication.context
				.getString(R.string.task_approve));
		// The chat row stores only the task id; the approval screen loads details from the
		// approval table.
		chatMesage.setMsg(closeTaskId);
		chatMesage.setMsgType("closetask_message");
		chatMesage.setFlag("flag_unread");
		sqliteManage.insertChatMessage(chatMesage);
		Intent recieveApprove = new Intent(
				"recieve_closetask_approve");
		context.sendBroadcast(recieveApprove);
	}

	/**
	 * Handles read receipts. Only type "hecha" is acted on, and a missing type, taskId or
	 * readingDate throws and is logged without any change.
	 */
	private void handleReadingMessage(org.jivesoftware.smack.packet.Message message, ChatMessage chatMessage,
											 String offLineDate) {
		String jsonStr = AppUtils.urlDecode(message.getBody());
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			// getString requires all three keys even though only the hecha branch uses taskId and
			// readingDate.
			String type = jsonObject.getString("type");
			String taskId = jsonObject.getString("taskId");
			String readingDate = jsonObject.getString("readingDate");
			if ("hecha"
					.equals(type)) {
				// 整改记录阅读状态更新
				ContentResolver cr = context.getContentResolver();
				// Marks the task as read with the reader's time and sets checkedFlag to "1".
				ContentValues cv = new ContentValues();
				cv.put("readTime", readingDate);
				cv.put("checkedFlag", "1");
				String where = "serverTaskId = ?";
				String[] whereArgs = new String[] { taskId };
				cr.update(QPIPhoneProvider.TASK_URI, cv, where, whereArgs);
				// The inspector name is read after the update. It is used in the notice text, and
				// when no task row matches, a generic text is used instead.
				String[] projection = new String[] { "inspector" };
				Cursor cursor = cr.query(QPIPhoneProvider.TASK_URI,
						projection, where, whereArgs, null);
				String inspector = null;
				if (cursor != null) {
					// getCount guards moveToFirst, so an empty result leaves inspector null.
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						inspector = cursor
								.getString(cursor
										.getColumnIndex("inspector"));
					}
					cursor.close();
				}
				// The refresh broadcast goes out before the chat row is inserted.
				Intent intent = new Intent("REFRESH DATA ACTION");
				context.sendBroadcast(intent);

				if (offLineDate != null) {
					chatMessage.setDate(offLineDate);
				} else {
					chatMessage.setDate(DateUtils.currentTime());
				}
				if (AppUtils.isEmpty(inspector)) {
					chatMessage.setMsg("您有一条问题跟踪被阅读");
				} else {
					chatMessage.setMsg(inspector + "阅读了您指派给他的问题跟踪。");
				}
				chatMessage.setMsgType("normal_message");
				chatMessage.setFlag("flag_unread");
				sqliteManage.insertChatMessage(chatMessage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The richmedia property holds XML. A MsgType of "text" stores its Content element as an
	 * unread normal message. A MsgType of "news" stores the whole XML as a rich-media message,
	 * with no flag set here. Any other or missing MsgType stores nothing.
	 */
	private void handleRichMedia(org.jivesoftware.smack.packet.Message message, ChatMessage chatMesage, String offLineDate) {
		XmppManager
				.setWeakUpPublicAccount(false);
		String jsonStr = AppUtils
				.getMessageProperty(message, "richmedia")
				.toString().trim();
		NoticeLogger.info("jsonStr===========" + jsonStr);
		// An empty payload stores nothing.
		if (!"".equals(jsonStr) && jsonStr != "") {
			ApiClient apiClient = new ApiClient();
			// getXmlElementValue returns null when the element is absent, which the next check
			// relies on.
			String MsgType = apiClient.getXmlElementValue(jsonStr,
					"MsgType");
			if (MsgType != null) {
				if ("text".equals(MsgType)) {
					if (offLineDate == null) {
						NoticeLogger.info("时间为空，非离线消息");
					}
					if (offLineDate != null) {
						chatMesage.setDate(offLineDate);
					} else {
						chatMesage.setDate(DateUtils
								.currentTime());
					}
					// Only the Content element's text is kept for text messages, not the
					// surrounding XML.
					chatMesage.setMsg(apiClient
							.getXmlElementValue(jsonStr,
									"Content"));

					chatMesage
							.setMsgType("normal_message");
					chatMesage.setFlag("flag_unread");
					sqliteManage
							.insertChatMessage(chatMesage);
				} else if ("news"
						.equals(MsgType)) {
					if (offLineDate == null) {
						NoticeLogger.info("时间为空，非离线消息");
					}
					if (offLineDate != null) {
						chatMesage.setDate(offLineDate);
					} else {
						chatMesage.setDate(DateUtils
								.currentTime());
					}
					// News items keep the full XML, because the rich-media view parses it again
					// when shown.
					chatMesage.setMsg(jsonStr);
					chatMesage
							.setMsgType("rich_media_message");

					sqliteManage
							.insertChatMessage(chatMesage);
				}
			}
		}
	}

	/**
	 * Parses the body into a LeaveApproval. When parsing yields null, nothing is stored or
	 * broadcast.
	 */
	private void handleLeaveApprove(org.jivesoftware.smack.packet.Message message,
			ChatMessage chatMesage) {
		String jsonStr = AppUtils.urlDecode(message.getBody());
		NoticeLogger.info("Approve jsonStr:" + jsonStr);
		LeaveApproval approval = new ApiClient()
				.parseLeaveApproval(jsonStr);
		if (approval != null) {
			//普通请假后审批消息
			String id= AppUtils.getMessageProperty(message,"vacationId");
			// The chat row's text is the vacationId, which links it to the approval row written
			// below.
			chatMesage.setContactName(QPIApplication.context
					.getString(R.string.leave_approve));
			chatMesage.setMsg(id);
			chatMesage.setMsgType("leave_message");
			chatMesage.setFlag("flag_unread");
			sqliteManage.insertChatMessage(chatMesage);

			// The approval is keyed by vacationId and set to status 1, with the repUrl from the
			// message attached.
			approval.setApproveId(id);
			// approveStatus表示从未阅读状态
			approval.setApproveStatus(1);
			approval.setRepUrl(AppUtils.getMessageProperty(message, "repUrl"));
			// Upsert by approval id, so a re-sent approval refreshes the row while still adding
			// another chat row above.
			if (!sqliteManage.isApproveExist(id)) {
				sqliteManage.insertApprove(approval);
			} else {
				sqliteManage.updateApprove(approval);
			}

			Intent recieveApprove = new Intent(
					"recieve_leave_approve");
			context.sendBroadcast(recieveApprove);
		}
	}
}
