// Stand-in for the Tencent IM SDK's TIMCallBack (closed SDK, no registry serves it).
package com.tencent.imsdk;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
