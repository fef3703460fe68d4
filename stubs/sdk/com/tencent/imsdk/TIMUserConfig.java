// Stand-in for the Tencent IM SDK's TIMUserConfig (closed SDK, no registry serves it).
package com.tencent.imsdk;

public class TIMUserConfig {
    TIMUserStatusListener userStatusListener;
    TIMConnListener connectionListener;

    public TIMUserConfig() {
    }

    protected TIMUserConfig(TIMUserConfig config) {
        this.userStatusListener = config.userStatusListener;
        this.connectionListener = config.connectionListener;
    }

    public TIMUserConfig setUserStatusListener(TIMUserStatusListener listener) {
        this.userStatusListener = listener;
        return this;
    }

    public TIMUserConfig setConnectionListener(TIMConnListener listener) {
        this.connectionListener = listener;
        return this;
    }
}
