// Stand-in for the Tencent IM SDK's TIMManager (closed SDK, no registry serves it).
package com.tencent.imsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Logs a user in within this process and keeps the listeners; callbacks come on the main thread. */
public class TIMManager {
    private static final TIMManager INSTANCE = new TIMManager();
    private static final int ERR_INVALID_PARAMETERS = 6017;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<TIMMessageListener> messageListeners = new CopyOnWriteArrayList<TIMMessageListener>();
    private TIMSdkConfig sdkConfig;
    private TIMUserConfig userConfig;
    private String loginUser;

    private TIMManager() {
    }

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context, TIMSdkConfig config) {
        this.sdkConfig = config;
        return true;
    }

    public void setUserConfig(TIMUserConfig config) {
        this.userConfig = config;
    }

    public void addMessageListener(TIMMessageListener listener) {
        messageListeners.add(listener);
    }

    public void login(final String identifier, String userSig, final TIMCallBack callBack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sdkConfig == null || identifier == null || identifier.length() == 0) {
                    if (callBack != null) {
                        callBack.onError(ERR_INVALID_PARAMETERS, "sdk not initialized or identifier empty");
                    }
                    return;
                }
                loginUser = identifier;
                if (callBack != null) {
                    callBack.onSuccess();
                }
            }
        });
    }
}
