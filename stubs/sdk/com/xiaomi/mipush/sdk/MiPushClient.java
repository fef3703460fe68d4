// Stand-in for the Xiaomi push SDK's MiPushClient (closed SDK, no registry serves it).
package com.xiaomi.mipush.sdk;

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

import java.util.Collections;
import java.util.UUID;

/** Registration gives this install a lasting id, reported on the main thread to each PushMessageReceiver the manifest declares. */
public class MiPushClient {
    private static final String COMMAND_REGISTER = "register";

    private static final String PREFS = "mipush_stand_in";
    private static final String KEY_REG_ID = "regId";

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        final Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String regId = prefs.getString(KEY_REG_ID, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_REG_ID, regId).commit();
        }
        final Intent intent = new Intent(PushMessageReceiver.ACTION)
                .putExtra(PushMessageReceiver.EXTRA_KIND, PushMessageReceiver.KIND_REGISTER)
                .putExtra(PushMessageReceiver.EXTRA_PAYLOAD,
                        new MiPushCommandMessage(COMMAND_REGISTER, 0L, Collections.singletonList(regId)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(app, intent);
            }
        });
    }

    public static void unregisterPush(Context context) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove(KEY_REG_ID).commit();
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
                if (PushMessageReceiver.class.isAssignableFrom(type)) {
                    ((BroadcastReceiver) type.getDeclaredConstructor().newInstance()).onReceive(app, intent);
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                Log.w("MiPushClient", "receiver " + receiver.name + " not loaded", e);
            }
        }
    }
}
