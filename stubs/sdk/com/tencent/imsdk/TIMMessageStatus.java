// Stand-in for the Tencent IM SDK's TIMMessageStatus (closed SDK, no registry serves it).
package com.tencent.imsdk;

public enum TIMMessageStatus {
    SendSucc, HasRevoked
}
