/*
 * Once a minute, a started service loads every stored order-rush chat message, reads a taskId from
 * each message's JSON body, and posts the comma-joined ids to a remote endpoint. The reply is
 * parsed into a comma-separated id list, and the matching local messages are deleted, except the
 * one named by the latest start intent. When the delete returns true, a main-looper handler sends
 * a broadcast. Each start replaces the previous timer task, and destroying the service cancels the
 * timer.
 */
package com.selnedor.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;
import com.selnedor.model.ChatMessage;
import com.selnedor.util.DatabaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class MessageService extends Service {

	private Context mContext;
	private DatabaseHelper sqliteManage;
	private XmlParseTool xmlParseTool;
	private Timer mTimer;
	private TimerTask mTimerTask;

	private static final int SYNCHRONIZE_INTERVAL = 1000 * 60;
	private static final String TAG = "SynchronizeService";

	public static final String MESSAGE_DELETE_ACTION = "message_delete_action";

	/**
	 * Message id from the latest start intent, whose row is kept out of every deletion run.
	 */
	private String messageId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		mTimer = new Timer();
		xmlParseTool = new XmlParseTool();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// With a null intent, the helper and message id from the earlier start stay in use.
		if (intent != null) {
			String accountKey = intent.getStringExtra("my_account_key");
			messageId = intent.getStringExtra("messageId");
			sqliteManage = new DatabaseHelper(mContext, accountKey);
		}

		// Cancelling the old task keeps only one periodic task, so repeated starts do not stack.
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}

		mTimerTask = new TimerTask() {

			@Override
			public void run() {

				boolean isNeedUpdate = false;

				ArrayList<ChatMessage> messageList = new ArrayList<ChatMessage>();
				List<String> taskIdList = new ArrayList<String>();
				List<String> taskMsgIdList = new ArrayList<String>();
				StringBuilder taskIdBuilder = new StringBuilder();

				// Counting first and loading from offset 0 fetches all order-rush messages in one
				// page.
				int count = sqliteManage.countChatMessagesByType("order_rush_message");
				sqliteManage.loadChatMessagesByType(messageList, "order_rush_message", 0, count);
				for (int i = 0; i < messageList.size(); i++) {
					ChatMessage chatMessage = messageList.get(i);
					String msg = chatMessage.getMsg();
					// taskId stays empty when the body is not JSON or lacks the key, so that
					// message is skipped.
					String taskId = "";
					try {
						JSONObject obj = new JSONObject(msg);
						taskId = obj.getString("taskId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (!AppUtils.isEmpty(taskId)) {
						taskIdList.add(taskId);
						// Both lists grow together, so one index pairs a task id with its message
						// id; messages 7 and 9 with tasks "a" and "b" give the request value
						// "a,b".
						taskMsgIdList.add(chatMessage.getMsgId() + "");
						if (taskIdBuilder.length() > 0) {
							taskIdBuilder.append(",");
						}
						taskIdBuilder.append(taskId);
					}
				}

				if (taskIdList.size() > 0) {
					String ids = "";
					List<String> msgList = new ArrayList<String>();
					Map<String, String> params = new HashMap<String, String>();
					params.put("taskIds", taskIdBuilder.toString());
					InputStream is = null;
					try {
						is = AppUtils.httpPost("http://203.0.113.10:5902/qpi/rest/mtainTaskInfo/validateGrab", params);
						ids = xmlParseTool.parseValidateTaskIds(is);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					if (!AppUtils.isEmpty(ids)) {
						String[] taskIds = ids.split(",");
						for (String string : taskIds) {
							// A reply of "b" finds index 1 and adds message id "9"; indexOf
							// returns only the first match for a repeated task id.
							int index = taskIdList.indexOf(string);
							if (index > -1) {
								msgList.add(taskMsgIdList.get(index));
							}
						}
					}

					if (!AppUtils.isEmpty(messageId)) {
						msgList.remove(messageId);
					}

					// Skips the delete call when nothing was selected.
					if (msgList.size() > 0) {
						isNeedUpdate = sqliteManage.deleteOrderRushByIds(msgList);
					}
				}

				if (isNeedUpdate) {
					// Hands the broadcast from the timer thread to the main thread.
					mHandler.sendEmptyMessage(0);
					Log.i(TAG, "delete message before " + AppUtils.getCurrentTime());
				}
			}
		};
		// 周期性调度和执行定时
		mTimer.schedule(mTimerTask, SYNCHRONIZE_INTERVAL, SYNCHRONIZE_INTERVAL);
		// If the system kills the service, it restarts it with the last intent, which restores the
		// account key and message id.
		return START_REDELIVER_INTENT;
	}

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent(MESSAGE_DELETE_ACTION);
			sendBroadcast(intent);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timer thread and all its tasks; a cancelled Timer accepts no new schedules.
		mTimer.cancel();
	}
}
