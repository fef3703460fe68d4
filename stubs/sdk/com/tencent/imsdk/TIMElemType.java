// Stand-in for the Tencent IM SDK's TIMElemType (closed SDK, no registry serves it).
package com.tencent.imsdk;

public enum TIMElemType {
    Text, Image, Sound, Custom, File, GroupTips, Face, Video, UGC
}
