// Stand-in for the Tencent IM SDK's TIMGroupMemberInfo (closed SDK, no registry serves it).
package com.tencent.imsdk;

public class TIMGroupMemberInfo {
    private String user = "";
    private String nameCard = "";

    public String getUser() {
        return user;
    }

    public String getNameCard() {
        return nameCard;
    }
}
