// Stand-in for the Tencent IM SDK's TIMGroupTipsElem (closed SDK, no registry serves it).
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TIMGroupTipsElem extends TIMElem {
    private TIMGroupTipsType tipsType = TIMGroupTipsType.ModifyGroupInfo;
    private String opUser = "";
    private final List<String> userList = new ArrayList<String>();
    private final Map<String, TIMGroupMemberInfo> changedGroupMemberInfo = new HashMap<String, TIMGroupMemberInfo>();

    public TIMGroupTipsType getTipsType() {
        return tipsType;
    }

    public String getOpUser() {
        return opUser;
    }

    public List<String> getUserList() {
        return userList;
    }

    public Map<String, TIMGroupMemberInfo> getChangedGroupMemberInfo() {
        return changedGroupMemberInfo;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.GroupTips;
    }
}
