// Stand-in for the NetEase crash reporter SDK's a.a_2 (activity status monitor) (closed SDK, no registry serves it).
package com.netease.nis.bugrpt.a;

import android.content.Context;

public class a_2 {
    /** Whether the app is in the foreground; the stand-in does not track it. */
    public boolean a() {
        return false;
    }

    public static void a(Context context) {
    }
}
