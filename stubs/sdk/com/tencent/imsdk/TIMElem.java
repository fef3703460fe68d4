// Stand-in for the Tencent IM SDK's TIMElem (closed SDK, no registry serves it).
package com.tencent.imsdk;

public abstract class TIMElem {
    public abstract TIMElemType getType();
}
