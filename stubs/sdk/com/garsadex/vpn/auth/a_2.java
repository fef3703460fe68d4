// Stand-in for the SSL-VPN SDK's auth.a_2, its authentication singleton (closed SDK, no registry serves it).
package com.garsadex.vpn.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.vpn.VpnCallback;
import com.garsadex.vpn.VpnException;

/** With no VPN gateway to reach, initialising goes straight to connected, answered on the main thread. */
public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile int status = VpnCallback.VPN_STATUS_UNSTART;

    private a_2() {
    }

    /** The single instance. */
    public static a_2 c() {
        return INSTANCE;
    }

    /** The VPN status, one of VpnCallback.VPN_STATUS_*. */
    public int a() {
        return status;
    }

    /** The last error, VpnCallback.RESULT_VPN_NONE when there is none. */
    public int b() {
        return VpnCallback.RESULT_VPN_NONE;
    }

    /** Initialises and logs in; the results come through callback.onStatusChanged. */
    public void a(Context context, final VpnCallback callback) throws VpnException {
        if (context == null || callback == null) {
            throw new VpnException("context and callback are required");
        }
        status = VpnCallback.VPN_STATUS_INITING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                status = VpnCallback.VPN_STATUS_LOGINING;
                callback.onStatusChanged(VpnCallback.RESULT_VPN_INIT_SUCCESS, 0);
                status = VpnCallback.VPN_STATUS_OK;
                callback.onStatusChanged(VpnCallback.RESULT_VPN_AUTH_SUCCESS, VpnCallback.AUTH_TYPE_NONE);
            }
        });
    }
}
