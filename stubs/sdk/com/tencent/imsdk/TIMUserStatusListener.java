// Stand-in for the Tencent IM SDK's TIMUserStatusListener (closed SDK, no registry serves it).
package com.tencent.imsdk;

public interface TIMUserStatusListener {
    void onForceOffline();

    void onUserSigExpired();
}
