// Stand-in for the Tencent IM SDK's TIMLogLevel (closed SDK, no registry serves it).
package com.tencent.imsdk;

public enum TIMLogLevel {
    OFF, ERROR, WARN, INFO, DEBUG
}
