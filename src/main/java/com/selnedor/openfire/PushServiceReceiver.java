/*
 * Reacts to system broadcasts. On a connectivity change, it sends the "to_login_error_close"
 * broadcast through the application context, but only when the "isRunningForeground" preference is
 * true. Boot-completed and package-removed broadcasts are only logged, and any other action is
 * logged as unexpected.
 */
package com.selnedor.openfire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvifen.application.QPIApplication;
import com.selnedor.util.AppUtils;
import com.selnedor.util.NoticeLogger;

import java.util.ArrayList;

/**
 * 监听网络变化
 *
 */
public class PushServiceReceiver extends BroadcastReceiver {
    /**
     * Action of the broadcast sent after a connectivity change.
     */
    private static final String TIMING_RECONNET_ALARM = "to_login_error_close";
    public static ArrayList<Object> mListeners = new ArrayList<Object>();

    public PushServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        NoticeLogger.info("action = " + intent.getAction());
        //监听网络变化
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            NoticeLogger.info("监听到网络变化，分发网络变化监听处理");
            // The preference defaults to true, so if it has never been written the app counts as
            // foreground and the broadcast is sent.
            if (!AppUtils.getBooleanPref(context, "isRunningForeground", true)) {
                NoticeLogger.info("应用在后台，不发重连广播");
            } else {
                // The broadcast is sent through the application context rather than the receiver's
                // context argument.
                Intent closeIntent = new Intent(TIMING_RECONNET_ALARM);
                QPIApplication.context.sendBroadcast(closeIntent);
            }
        //开机广播
        } else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            // Boot and package-removal broadcasts only produce a log entry; nothing is started
            // here.
            NoticeLogger.info("BOOT :isServiceRunning");
        //删除本应用广播
        } else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
            NoticeLogger.info("REMOVED :isServiceRunning");
        } else {
            NoticeLogger.info("Broadcase Action is wrong!");
        }

    }
}
