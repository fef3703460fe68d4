// Stand-in for the Tencent IM SDK's TIMConnListener (closed SDK, no registry serves it).
package com.tencent.imsdk;

public interface TIMConnListener {
    void onConnected();

    void onDisconnected(int code, String desc);

    void onWifiNeedAuth(String name);
}
