// Stand-in for the Tencent IM SDK's TIMSdkConfig (closed SDK, no registry serves it).
package com.tencent.imsdk;

public class TIMSdkConfig {
    final int sdkAppId;
    TIMLogLevel logLevel = TIMLogLevel.DEBUG;
    boolean logPrint = true;

    public TIMSdkConfig(int sdkAppId) {
        this.sdkAppId = sdkAppId;
    }

    public TIMSdkConfig enableLogPrint(boolean logPrint) {
        this.logPrint = logPrint;
        return this;
    }

    public TIMSdkConfig setLogLevel(TIMLogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }
}
