// Stand-in for the Tencent IM SDK's TIMMessageRevokedListener (closed SDK, no registry serves it).
package com.tencent.imsdk.ext.message;

public interface TIMMessageRevokedListener {
    void onMessageRevoked(TIMMessageLocator locator);
}
