/*
 * Builds one line of text for group system tips from the message's first element. Member joins and
 * profile changes list each changed member's display name, kicks and quits name one user, and
 * admin or group info changes use a fixed string. Any other tips type gives an empty string.
 */
package com.talvifen.ui.immessage;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMGroupTipsElem;
import com.tencent.imsdk.TIMMessage;

import java.util.Iterator;
import java.util.Map;

/**
 * 群组系统消息类
 *
 */

public class GroupTipsMessage extends ChatMessage{

    public GroupTipsMessage(TIMMessage message){
        this.message = message;
    }

    /**
     * 根据类型展示系统消息
     */
    @Override
    public String getSummary() {
        // The cast throws ClassCastException if element 0 is not a group tips element.
        TIMGroupTipsElem groupTips = (TIMGroupTipsElem)this.message.getElement(0);
        StringBuilder s = new StringBuilder();
        String summary = "";
        // The iterator is made before the switch, but only the Join and ModifyMemberInfo cases
        // walk it.
        Iterator<Map.Entry<String, TIMGroupMemberInfo>> iter = groupTips.getChangedGroupMemberInfo().entrySet().iterator();
        switch (groupTips.getTipsType()){
            case CancelAdmin: //取消管理员
            case SetAdmin: //设置管理员
                summary = QPIApplication.getContext().getString(R.string.summary_group_admin_change);
                break;
            case Join: //加入群
                while(iter.hasNext()){
                    Map.Entry<String, TIMGroupMemberInfo> entry = iter.next();
                    String user = getMemberName(entry.getValue());
                    // Each name gets a trailing space: members shown as amy and Bo give "amy Bo "
                    // before the appended string.
                    s.append(user + " ");
                }
                summary = s + QPIApplication.getContext().getString(R.string.summary_group_mem_add);
                break;
            case Kick: //踢出群
                // Only the first user in the list is named, even when the list holds several.
                summary = groupTips.getUserList().get(0) + QPIApplication.getContext().getString(R.string.summary_group_mem_kick);
                break;
            case ModifyMemberInfo: //群成员资料变更
                while(iter.hasNext()){
                    Map.Entry<String, TIMGroupMemberInfo> entry = iter.next();
                    String user = getMemberName(entry.getValue());
                    s.append(user + " ");
                }
                summary = s + QPIApplication.getContext().getString(R.string.summary_group_mem_modify);
                break;
            case Quit: //群成员退出
                summary = groupTips.getOpUser() + QPIApplication.getContext().getString(R.string.summary_group_mem_quit);
                break;
            case ModifyGroupInfo: //群资料变更
                summary = QPIApplication.getContext().getString(R.string.summary_group_info_change);
                break;
            default:
                break;
        }
        return summary;
    }

    /**
     * An empty name card falls back to the user id.
     */
    private String getMemberName(TIMGroupMemberInfo member) {
        String name = "";
        if (member.getNameCard().equals("")){
            name = member.getUser();
        }else{
            name = member.getNameCard();
        }
        return name;
    }
}
