/*
 * Starts or stops push registration, choosing the Huawei or the Xiaomi client by comparing the
 * device manufacturer with a fixed string. Both methods apply the same test, so stopping reaches
 * the same service that starting used.
 */
package com.melvirex.xiaomi;

import android.content.Context;
import android.os.Build;

import com.huawei.android.pushagent.api.PushManager;
import com.selnedor.util.NoticeLogger;
import com.xiaomi.mipush.sdk.MiPushClient;

/** 
 * 根据手机品牌启用推送
 */
public class PushController {	
	
	public static void startPush(Context context){
		if("".equalsIgnoreCase(Build.MANUFACTURER)){
			NoticeLogger.info("---启动华为推送---");
			PushManager.requestToken(context);
		}else{
			NoticeLogger.info("---启动小米推送---");
			MiPushClient.registerPush(context, "", "");
		}
	}
	
	public static void stopPush(Context context){
		if("".equalsIgnoreCase(Build.MANUFACTURER)){
			NoticeLogger.info("---停止华为推送---");
			PushManager.enableReceiveNotifyMsg(context, false);
		}else{
			NoticeLogger.info("---停止小米推送---");
			MiPushClient.unregisterPush(context);
		}
	}
}
