// Stand-in for the Huawei push SDK's PushUtil (closed SDK, no registry serves it).
package com.huawei.android.pushselfshow.utils;

import android.content.Context;

import java.io.File;

public class PushUtil {
    private static final String PREFS = "push_self_show";

    private PushUtil() {
    }

    /** Records the state of the message being shown: 0 in progress, 1 failed. */
    public static void setMessageStatus(Context context, int status) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("messageStatus", status).commit();
    }

    public static void deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }
}
