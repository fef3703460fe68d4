// Stand-in for the iFlytek speech and face SDK's c.a_2 (orientation sensor helper) (closed SDK, no registry serves it): it reports the upright position.
package com.iflytek.cloud.c;

import android.content.Context;

public class a_2 {
    public a_2(Context context) {
    }

    /** Starts listening. */
    public void a() {
    }

    /** Stops listening. */
    public void b() {
    }

    /** The device rotation in quarter turns, 0 to 3. */
    public static int c() {
        return 0;
    }
}
