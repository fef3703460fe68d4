/*
 * Base for wrappers around one SDK message: each subclass stores it in message and builds
 * getSummary, checking getRevokedSummary first so a revoked message reads as the sender's revoke
 * notice, with a null sender shown as empty.
 */
package com.talvifen.ui.immessage;

import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;

public abstract class ChatMessage {

    protected final String TAG = "Message";

    TIMMessage message;
    private String desc;//消息摘要

    private boolean hasTime;//是否显示时间
    

    /**
     * 获取消息摘要
     */
    public abstract String getSummary();

    /**
     * 返回撤回的消息摘要，未撤回时返回null
     */
    String getRevokedSummary(){
        if (message.status() == TIMMessageStatus.HasRevoked){
            return getSender() + "撤回了一条消息";
        }
        return null;
    }

    /**
     * 获取消息发送方
     */
    public String getSender(){
        return message.getSender() == null ? "" : message.getSender();
    }
}
