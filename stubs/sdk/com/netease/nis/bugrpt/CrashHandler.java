// Stand-in for the NetEase crash reporter SDK's CrashHandler (closed SDK, no registry serves it): it installs no handler and reports nothing.
package com.netease.nis.bugrpt;

import android.content.Context;

import com.netease.nis.bugrpt.user.UserStrategy;

public class CrashHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();

    private long startTime = System.currentTimeMillis();

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public static void init(Context context, UserStrategy strategy) {
        INSTANCE.startTime = System.currentTimeMillis();
    }

    public static void leaveBreadcrumb(String breadcrumb) {
    }

    public com.netease.nis.bugrpt.a.a_2 getActivityStatusMonitor() {
        return null;
    }

    public long getStartTime() {
        return startTime;
    }
}
