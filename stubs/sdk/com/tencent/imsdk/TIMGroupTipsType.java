// Stand-in for the Tencent IM SDK's TIMGroupTipsType (closed SDK, no registry serves it).
package com.tencent.imsdk;

public enum TIMGroupTipsType {
    Join, Quit, Kick, SetAdmin, CancelAdmin, ModifyGroupInfo, ModifyMemberInfo
}
