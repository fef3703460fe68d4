// Stand-in for the Huawei push SDK's LogUtil (closed SDK, no registry serves it): it writes to android.util.Log.
package com.huawei.android.pushselfshow.utils;

import android.util.Log;

public class LogUtil {
    private LogUtil() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    /** msg is a String.format pattern for args. */
    public static void info(String tag, String msg, Object... args) {
        Log.i(tag, args.length == 0 ? msg : String.format(msg, args));
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
