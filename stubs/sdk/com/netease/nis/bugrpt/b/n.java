// Stand-in for the NetEase crash reporter SDK's b.n (report bookkeeping) (closed SDK, no registry serves it).
package com.netease.nis.bugrpt.b;

import android.content.Context;

import com.netease.nis.bugrpt.crash.a_2;

public class n {
    public n(Context context) {
    }

    /** Whether today's mobile-data allowance is used up; the stand-in sets none. */
    public boolean a() {
        return false;
    }

    /** Whether this crash was already reported; the stand-in keeps no record. */
    public boolean a(a_2 crash) {
        return false;
    }

    public void b(a_2 crash) {
    }

    /** Counts bytes sent over mobile data. */
    public void a(int length) {
    }
}
