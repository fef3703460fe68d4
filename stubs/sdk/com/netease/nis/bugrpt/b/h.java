// Stand-in for the NetEase crash reporter SDK's b.h (system log) (closed SDK, no registry serves it).
package com.netease.nis.bugrpt.b;

import android.content.Context;

public class h {
    /** The system log; the stand-in reads none. */
    public static String a(Context context) {
        return "";
    }
}
