/*
 * Automatically joins a multi-user chat room whenever an invitation arrives from someone other
 * than the logged-in account. The account is read from preferences on every invitation, and the
 * joined room object is kept in a static field shared by all instances.
 */
package com.selnedor.openfire;

import com.talvifen.application.QPIApplication;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.util.AppUtils;
import com.selnedor.util.NoticeLogger;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MultiUserInvitationListener implements InvitationListener {
	/**
	 * Static, so it holds the room from the most recent join across every listener instance; it is
	 * only written here.
	 */
	private static MultiUserChat muc = null;
	private String myAccount = null;
	@Override
	public void invitationReceived(XMPPConnection conn, String room,
			String inviter, String reason, String password, Message message) {

		/**
		 * 自动加入到房间
		 */
		NoticeLogger.info("监听到邀请消息啦。。。。。room = " + room
				+ " inviter =  " + inviter+ " message =  " + message);
		// Read on each invitation rather than once, so an account switch is picked up; it falls
		// back to an empty string if the preference is unset.
		myAccount = AppUtils.getStringPref(QPIApplication.context,
				"account_pn", "");
		// Skips invitations whose inviter string equals the stored account, so only invitations
		// from others cause a join.
		if (!inviter.equals(myAccount)) {
			/**
			 * 判断是否登录的是本人
			 */
			MultiUserChat muc2 = XmppManager.joinRoom(room, myAccount, password).getMultiUserChat();
			muc = muc2;
		}
	}
}
