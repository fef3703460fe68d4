/*
 * Receives Huawei push callbacks. A new token is stored as channel_id and is followed by an HTTP
 * state report, whose reply comes back to onSuccess or onFailure here under the SEND_MY_STATE tag.
 * An incoming message becomes a local notification that opens the home page, but only while
 * isAPPForeground is false. Notification and plugin events are logged and then passed on to the
 * base receiver.
 */
package com.melvirex.huawei;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;
import com.huawei.android.pushagent.api.PushManager;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.ui.homepage.HomePageActivity2;
import com.selnedor.util.HttpRequestTask;
import com.selnedor.util.HttpResponseListener;
import com.selnedor.util.NoticeLogger;

import java.util.Map;

public class PushReceiverHuawei extends PushEventReceiver implements HttpResponseListener{
	/**
	 * Tag for the state-report request, so that onSuccess can recognise its reply.
	 */
	private static final int SEND_MY_STATE = -1;
    @SuppressLint({ "NewApi", "NewApi" })
	@Override
    public void onToken(Context context, String token, Bundle extras) {
        String belongId = extras.getString("belongId");
        // 获取token成功
        String content = "获取token和belongId成功，token = " + token + ",belongId = " + belongId;
        // Enables delivery of notification messages once a token has been granted.
        PushManager.enableReceiveNotifyMsg(context, true);
        NoticeLogger.info("onToken" +content);
        
        // The token is saved as the push channel id, with an empty channel style, before the state
        // request is built.
        QPIApplication.saveString("channel_id", token);
        QPIApplication.saveString("channel_style", "");
        
		String url = XmppManager.getStateUrl("");
		Map<String, String> params = XmppManager.buildStateParams("");

		NoticeLogger.infoWithTag("pushservice","stateUrl = " + url);
		new HttpRequestTask(url, params,
				PushReceiverHuawei.this, false, SEND_MY_STATE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
        	
            String content = "收到一条Push消息： " + new String(msg, "UTF-8");
            NoticeLogger.infoForClass(getClass(), "华为推送:收到一条推送 "+new String(msg, "UTF-8"));
            
            // A missing isAPPForeground flag counts as foreground, so in that case nothing is
            // posted.
            if (!QPIApplication.getBoolean("isAPPForeground", true)) {
            	// With limit 2 the split happens only at the fixed prefix's separator. For the
            	// message hi, s[0] is the prefix and s[1] is hi. An empty message still leaves
            	// s[1] as an empty string.
            	String[] s = content.split("： ", 2);
                // 获取系统消息通知
                Notification notification;
                // 依次给变量赋值
                NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                CharSequence tickerText = s[0];
                long when = System.currentTimeMillis();
                Context context1 = context.getApplicationContext();
                CharSequence contentTitle = s[0];
                CharSequence contentText = s[1];
                Intent notificationIntent = new Intent(context, HomePageActivity2.class);

                // Random id from 0 to 99; a later notification that draws the same id replaces the
                // earlier one.
                int startId = (int)(Math.random()*100);
                // Android 12 and later need a mutability flag, so FLAG_IMMUTABLE is set only
                // there.
                PendingIntent contentItent = PendingIntent.getActivity(context, 0, notificationIntent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
                // Android 8 and later post no notification without a channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel id push must match the id given to the builder below.
                    mNotificationManager.createNotificationChannel(new NotificationChannel("push",
                            context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "push");
                builder.setContentTitle(contentTitle);
                builder.setContentText(contentText);
                builder.setSmallIcon(R.drawable.notice_icon);
                builder.setTicker(tickerText);
                builder.setWhen(when);
                builder.setContentIntent(contentItent);
                notification = builder.build();
                // 把Notification传递给NotificationManager
                mNotificationManager.notify(startId, notification);
            }
            
        } catch (Exception e) {
            // Any failure, including a decoding error, is only printed, and the method still
            // returns false.
            e.printStackTrace();
        }
        
        return false;
    }

    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event) || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {

            // An id of 0 means the extras carried none, so nothing is cancelled.
            int notifyId = extras.getInt("pushNotifyId", 0);
            if (0 != notifyId) {
                NotificationManager notificationManage = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManage.cancel(notifyId);
            }
            // Concatenating with an empty string turns a missing pushMsg into the text null
            // instead of failing.
            String content = "" + extras.getString("pushMsg");
            NoticeLogger.info("onEvent" + content);
        } else if (PushReceiver.Event.PLUGINRSP.equals(event)) {
            final int TAGRSP = 2;
            final int LBSRSP = 1;

            // The default -1 matches neither report type, so only true or false is logged.
            int rspType = extras.getInt("reportType", -1);
            boolean isSuccess = extras.getBoolean("isReportSuccess", false);
            String showMsg = "";

            if (TAGRSP == rspType) {
                showMsg = "TAG report result :";
            } else if ((LBSRSP == rspType)) {
                showMsg = "LBS report result :";
            }

            showMsg = showMsg + isSuccess;
            NoticeLogger.info("onEvent" +showMsg);
        }

        // The base receiver is called for every event, whether or not it was handled above.
        super.onEvent(context, event, extras);
    }

	@Override
	public void onSuccess(String response, int tag) {
		if (SEND_MY_STATE == tag) {
			NoticeLogger.info("!!!!!!!!response" + response);
		}	
	}



	/**
	 * Unlike onSuccess, failures are logged whatever their tag.
	 */
	@Override
	public void onFailure(String msg, int tag) {
		NoticeLogger.info("!!!!!!!!response" + msg);		
	}


}
