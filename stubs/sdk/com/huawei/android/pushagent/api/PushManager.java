// Stand-in for the Huawei push SDK's PushManager (closed SDK, no registry serves it).
package com.huawei.android.pushagent.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.android.pushagent.PushReceiver;

import java.util.UUID;

/** A token request gives this install a lasting token, reported on the main thread to each PushEventReceiver the manifest declares. */
public class PushManager {
    private static final String PREFS = "hwpush_stand_in";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_NOTIFY = "receiveNotifyMsg";

    private PushManager() {
    }

    public static void requestToken(Context context) {
        final Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        final Intent intent = new Intent(PushReceiver.ACTION_TOKEN)
                .putExtra(PushReceiver.EXTRA_TOKEN, token)
                .putExtra("belongId", "1");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(app, intent);
            }
        });
    }

    public static void enableReceiveNotifyMsg(Context context, boolean enable) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_NOTIFY, enable).commit();
    }

    private static void deliver(Context app, Intent intent) {
        PackageInfo info;
        try {
            info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (info.receivers == null) {
            return;
        }
        for (ActivityInfo receiver : info.receivers) {
            try {
                Class<?> type = Class.forName(receiver.name, false, app.getClassLoader());
                if (PushEventReceiver.class.isAssignableFrom(type)) {
                    ((BroadcastReceiver) type.getDeclaredConstructor().newInstance()).onReceive(app, intent);
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                Log.w("PushManager", "receiver " + receiver.name + " not loaded", e);
            }
        }
    }
}
