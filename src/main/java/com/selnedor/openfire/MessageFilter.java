/*
 * Decides which incoming XMPP packets reach the packet listener it is paired with. Presence and IQ
 * packets always pass, and any packet that is not a Message, Presence or IQ is dropped. A Message
 * passes only if it carries one of the Jive properties "requestmenu", "menukey", "join_room" or
 * "voice", has type headline or normal, or is a groupchat message with a non-empty body that is
 * not a substring of the localized room string.
 */
package com.selnedor.openfire;

import android.content.Context;

import com.talvifen.pn.R;
import com.selnedor.util.AppUtils;
import com.selnedor.util.NoticeLogger;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

/**
 * 消息过滤
 */
public class MessageFilter implements PacketFilter {
    /**
     * Only used to look up the localized room string when a message body is checked.
     */
    private Context context;

    public MessageFilter(Context pContext) {
        context = pContext;
    }
    @Override
    public boolean accept(Packet packet) {
        // Starts as accepted, so Presence and IQ packets fall through the empty branches and are
        // returned as true.
        boolean iFlag = true;
        if (packet instanceof Message) {
            Message msg = (Message) packet;
            NoticeLogger.info("消息类型：message.getType()" + msg.getType());
            // Example: a groupchat message with body "hello" and no properties, where the room
            // string does not contain "hello", fails the body clause and is kept. A chat-type
            // message with body "hi" and no properties satisfies every clause and is dropped. A
            // headline message is always kept.
            if(JivePropertiesManager.getProperty(msg, "requestmenu") == null && //请求菜单
               JivePropertiesManager.getProperty(msg, "menukey") == null &&
               JivePropertiesManager.getProperty(msg, "join_room") == null &&
               JivePropertiesManager.getProperty(msg, "voice") == null && //语音文件消息
               (msg.getBody() == null || "".equals(msg.getBody()) ||    // 进房间消息
                AppUtils.getStringOrNull(context,R.string.room).contains(msg.getBody())||
                !Message.Type.groupchat.equals(msg.getType()))&&
                    !Message.Type.headline.equals(msg.getType())&&
                    !Message.Type.normal.equals(msg.getType())){
                iFlag = false;
            }
        } else if (packet instanceof Presence) {
        } else if (packet instanceof IQ) {
        } else {
            // Packets of any other class are rejected outright.
            iFlag = false;
        }
        return iFlag;
    }
}
