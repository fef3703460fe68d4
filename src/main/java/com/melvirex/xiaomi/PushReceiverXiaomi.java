/*
 * Receives Xiaomi push callbacks. A successful register command stores the registration id as
 * channel_id and sends the device state over HTTP, whose reply returns to onSuccess or onFailure
 * here. A clicked notification opens the home page, and arriving messages are only logged.
 */
package com.melvirex.xiaomi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.talvifen.application.QPIApplication;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.ui.homepage.HomePageActivity2;
import com.selnedor.util.HttpRequestTask;
import com.selnedor.util.HttpResponseListener;
import com.selnedor.util.NoticeLogger;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Map;

public class PushReceiverXiaomi extends PushMessageReceiver implements HttpResponseListener{
	/**
	 * Last registration id seen by this receiver instance; it stays null until a successful
	 * register result arrives.
	 */
	private String mRegId;
	private static final int SEND_MY_STATE = -1;

	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
	}

	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
		NoticeLogger.verbose("onNotificationMessageClicked is called. " + message.toString());
		// Every click opens the home page, whatever the message contains.
		Intent intent=new Intent(context, HomePageActivity2.class);
		// 从非Activity的上下文启动界面需要新任务栈
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
		message.toString();
		NoticeLogger.infoForClass(getClass(), "小米推送:收到一条推送 "+message.toString());
	}

	@SuppressLint("NewApi")
	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		NoticeLogger.infoForClass(getClass(), "小米推送：获取给服务器发送命令的结果");
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// A missing or short argument list gives null rather than an index error.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
		if ("register".equals(command)) {
			// Result code 0 marks success, and only then is the first argument taken as the
			// registration id.
			if (message.getResultCode() == 0L) {
				mRegId = cmdArg1;
				QPIApplication.saveString("channel_id", mRegId );
		        QPIApplication.saveString("channel_style", "");
		        NoticeLogger.info("" + mRegId);
		        
				// The state report is tagged SEND_MY_STATE so that its reply can be recognised in
				// onSuccess.
				String url = XmppManager.getStateUrl("");
				Map<String, String> params = XmppManager.buildStateParams("");

				NoticeLogger.infoWithTag("pushservice","stateUrl = " + url);
				new HttpRequestTask(url, params,
						PushReceiverXiaomi.this, false, SEND_MY_STATE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        
			} else {
				// On failure the previous id, possibly null, is only logged; nothing is saved or
				// sent.
				NoticeLogger.info("" + mRegId);
			}           
		} 
		
	}
	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
		NoticeLogger.verbose("onReceiveRegisterResult is called. " + message.toString());
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		// Same test as in onCommandResult, but this path only updates mRegId, without saving it or
		// reporting state.
		if ("register".equals(command)) {
			if (message.getResultCode() == 0L) {
				mRegId = cmdArg1;
				NoticeLogger.info("" + mRegId);
			} else {
				NoticeLogger.info("" + mRegId);
			}           
		} 
	}
	
	@Override
	public void onSuccess(String response, int tag) {
		if (SEND_MY_STATE == tag) {
			NoticeLogger.info("!!!!!!!!response" + response);
		}	
	}



	/**
	 * Failures are logged for any tag, not only for SEND_MY_STATE.
	 */
	@Override
	public void onFailure(String msg, int tag) {
		NoticeLogger.info("!!!!!!!!response" + msg);		
	}
}
