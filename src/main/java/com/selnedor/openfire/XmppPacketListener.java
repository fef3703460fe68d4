/*
 * Handles every incoming XMPP packet for one account. Group-chat messages are stored per room and
 * announced by broadcast. Headline messages set the login flag in PNBaseActivity. Normal messages
 * carrying an "updatenotice" property compare the announced version with the installed one.
 * Subscription presences and roster-push IQs are reduced to a bare JID in jid and its user part in
 * from, then handed to a CallbackTask with codes -1 to -4. onTaskStarted reads those two fields to
 * answer the peer and update the new-friend and contact tables.
 */
package com.selnedor.openfire;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.selnedor.model.ChatMessage;
import com.selnedor.model.ContactItem;
import com.selnedor.model.Friend;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.ApiClient;
import com.selnedor.util.AppConstants;
import com.selnedor.util.AppUtils;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.DateUtils;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.TaskCallback;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

import java.util.ArrayList;

public class XmppPacketListener implements TaskCallback, PacketListener {

	private Context context;
	/**
	 * Bare JID (resource removed) of the latest subscription or roster packet; set just before
	 * each CallbackTask starts.
	 */
	private String jid = "";
	/**
	 * Part of jid before '@', used as the key in the new-friend and contact tables.
	 */
	private String from = "";
	/**
	 * Passed to every DatabaseHelper this class opens.
	 */
	private String myAccount;

	public XmppPacketListener(Context context, String myAccount) {
		this.context = context;
		this.myAccount = myAccount;
	}

	@Override
	public void processPacket(final Packet packet) {
		NoticeLogger.info("接收到Packet");
		if (packet instanceof Message) {
			Message message = (Message) packet;
			// The legacy delay extension marks replayed history; its "stamp" attribute, parsed by
			// DateUtils.parseCompactTimestamp, becomes the stored time instead of the current
			// time.
			PacketExtension packetDelay = message.getExtension("x", "jabber:x:delay");
			String date = DateUtils.currentTime();
			if (packetDelay != null) {
				String packetXml = packetDelay.toXML().toString();
				String dateStr = new ApiClient().getXmlAttribute(packetXml, "stamp");
				date = DateUtils.parseCompactTimestamp(dateStr);
			}
			if (Message.Type.groupchat.equals(message.getType()) && message.getFrom() != null) {
				// 群消息：按群（房间jid）存入群聊记录表，自己发出的回显也存；加入房间时重放的历史（带延迟时间）已存过的不再存
				String roomJid = message.getFrom().split("/")[0];
				String userFrom = message.getFrom().substring(message.getFrom().indexOf("/") + 1);
				DatabaseHelper databaseHelper = new DatabaseHelper(context, myAccount);
				// A message without a body counts as already stored, so nothing is inserted but
				// the broadcast below is still sent.
				boolean stored = message.getBody() == null;
				if (packetDelay != null) {
					// Only delayed messages are checked for duplicates: any saved message in the
					// room with the same sender and text marks it stored. Example: replayed "hi"
					// from "nick" matches a saved "hi" from "nick" and is skipped, while a live
					// "hi" is stored again.
					for (ChatMessage old : databaseHelper.loadGroupChatMessages(new ArrayList<ChatMessage>(), roomJid)) {
						stored = stored || userFrom.equals(old.getUserFrom()) && message.getBody().equals(old.getMsg());
					}
				}
				if (!stored) {
					ContentValues values = new ContentValues();
					values.put("chat_to", roomJid);
					values.put("chat_from", userFrom);
					values.put("chat_content", message.getBody());
					values.put("chat_content_type", "normal_message");
					values.put("room_jid", roomJid);
					// The room JID doubles as the contact name.
					values.put("contact_name", roomJid);
					values.put("flag", "flag_unread");
					values.put("chat_content_time", date);
					databaseHelper.getWritableDatabase().insert("multi_chat_record_table", null, values);
				}
				databaseHelper.close();
				Intent intent = new Intent(AppConstants.MUL_CHAT_RECEIVER_ACTION);
				intent.putExtra("send_from", roomJid);
				context.sendBroadcast(intent);
			} else if (Message.Type.headline.equals(message.getType())) {
				NoticeLogger.info("Message:" + message.toXML());
				// Acts only while the receipt flag is set: the body "goOnlineSuccess" clears
				// ifToLogin, and any other body sets it.
				if (PNBaseActivity.getIfGetReceipt()) {
					if ("goOnlineSuccess".equals(message.getBody())) {
						NoticeLogger.info("收到online");
						PNBaseActivity.setIfToLogin(false);
					} else {
						PNBaseActivity.setIfToLogin(true);
					}
				}
			} else if (Message.Type.normal.equals(message.getType())) {
				NoticeLogger.info("message:" + message.toXML());

				/*************************** 新版本更新 **********************************/
				if (com.talvifen.util.AppUtils.getMessageProperty(message, "updatenotice") != null && !AppUtils.isBlank(com.talvifen.util.AppUtils.getMessageProperty(message, "updatenotice").toString().trim())) {
					String msginfo = com.talvifen.util.AppUtils.getMessageProperty(message, "updatenotice").toString().trim();
					String url = null;
					if (com.talvifen.util.AppUtils.getMessageProperty(message, "androidUrl") != null && !AppUtils.isBlank(com.talvifen.util.AppUtils.getMessageProperty(message, "androidUrl").toString().trim())) {
						url = com.talvifen.util.AppUtils.getMessageProperty(message, "androidUrl").toString().trim();
					}
					int version_int = new ApiClient().parseVersionInfo(msginfo).getInt("version");
					int currentVersion = AppUtils.getVersionCode(context);
					NoticeLogger.info("version_int:" + version_int);
					NoticeLogger.info("currentVersion:" + currentVersion);
					NoticeLogger.info("url:" + url);
					// 更新软件版本号
					AppUtils.putIntPref(context, "system_version_on_service", version_int);
					// Any mismatch counts as a new version, including a server version lower than
					// the installed one (server 41, installed 42 still sets has_new_version).
					if (version_int != currentVersion) {
						AppUtils.putBooleanPref(context, "has_new_version", true);
						Intent intent = new Intent();
						intent.setAction("com.selnedor.ui.has.new.version.unread");
						intent.putExtra("url", url);
						context.sendBroadcast(intent);
					} else {
						AppUtils.putBooleanPref(context, "has_new_version", false);
						Intent intent = new Intent();
						intent.setAction("com.selnedor.ui.dismiss.new.version");
						intent.putExtra("url", url);
						context.sendBroadcast(intent);
					}
				}
				/*************************** 新版本更新 **********************************/
			}

		} else if (packet instanceof Presence) {// 收到订阅消息
			Presence presence = (Presence) packet;
			// Presence types other than subscribe and unsubscribe are ignored.
			if (presence.getType().equals(Presence.Type.subscribe) || presence.getType().equals(Presence.Type.unsubscribe)) {
				jid = presence.getFrom();
				if (jid.indexOf("/") != -1) {
					jid = jid.substring(0, jid.indexOf("/"));
				}
				from = jid.substring(0, jid.indexOf("@"));
				// -1: 好友请求, -2: 取消订阅
				if (presence.getType().equals(Presence.Type.subscribe)) {
					new CallbackTask(this).execute(-1);
				} else if (presence.getType().equals(Presence.Type.unsubscribe)) {
					new CallbackTask(this).execute(-2);
				}
			}
		} else if (packet instanceof IQ) {
			IQ iq = (IQ) packet;
			String iqXml = iq.toXML().toString();
			// Only SET IQs are examined, and only subscription "both" or "remove" leads to a task.
			if (iq.getType().equals(IQ.Type.SET)) {
				ApiClient apiClient = new ApiClient();
				String subStatus = apiClient.getQueryAttribute(iqXml, "subscription");
				if ("both".equals(subStatus) || "remove".equals(subStatus)) {
					// Same reduction as the presence path: resource cut at '/', then from is the
					// part before '@'.
					jid = apiClient.getQueryAttribute(iqXml, "jid");
					// 把jid过滤掉/后面的内容
					int index = jid.indexOf("/");
					if (index != -1) {
						jid = jid.substring(0, index);
					}
					int index2 = jid.indexOf("@");
					from = jid.substring(0, index2);
					// -3: 对方已添加为好友, -4: 对方已删除好友
					if ("both".equals(subStatus)) {
						new CallbackTask(this).execute(-3);
					} else if ("remove".equals(subStatus)) {
						new CallbackTask(this).execute(-4);
					}
				}
			}
		}
	}

	@Override
	public void onTaskStarted(Integer taskCode) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context, myAccount);
		boolean result = databaseHelper.isNewFriendExist(from);
		boolean contactResult = databaseHelper.isContactExist(from);
		if (taskCode == -1) {
			if (XmppManager.getConnection() != null) {
				Roster roster = XmppManager.getConnection().getRoster();
				RosterEntry rosterEntry = roster.getEntry(jid);
				// If the roster already holds the peer with type "to" or "none", the request is
				// approved at once with a "subscribed" presence. The method then returns with no
				// table change or broadcast. Any other entry type, or no entry, records a request.
				if (rosterEntry != null && (rosterEntry.getType() == RosterPacket.ItemType.to || rosterEntry.getType() == RosterPacket.ItemType.none)) {
					Presence presenceNotification = new Presence(Presence.Type.subscribed);
					presenceNotification.setTo(jid);
					NoticeLogger.info("花名册已经有" + jid + "了");
					try {
						XmppManager.getConnection().sendPacket(presenceNotification);
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
					}
					return;
				}
			}
			// loadVCard may return null; the nickname then falls back to from.
			VCard vcard = AppUtils.loadVCard(from);
			if (!result) {
				Friend friendsMessage = new Friend();
				friendsMessage.setFriendsName(from);
				friendsMessage.setNickName(vcard == null ? from : vcard.getNickName());
				String HeadImageLocalPath = AppUtils.saveAvatarFromCard(from, vcard);
				friendsMessage.setHeadImageLocalPath(HeadImageLocalPath);

				NoticeLogger.info(from + "请求加我为好友");
				// 0 marks the request as pending, the same value the else branch writes back into
				// an existing row.
				friendsMessage.setFriendStatus(0);
				databaseHelper.insertNewFriend(friendsMessage);
				NoticeLogger.info("用户" + from + "已插入新朋友表，等到通过验证");
			} else {
				ContentValues values = new ContentValues();
				values.put("friend_status", 0);
				databaseHelper.updateNewFriendByName(values, from);
			}

			/************************ 好友请求消息发送broadcast 通知 *************************/
			Intent intent = new Intent();
			intent.setAction("com.selnedor.ui.add.new.friend");
			context.sendBroadcast(intent);
			/************************ 好友请求消息发送broadcast 通知 *************************/
		} else if (taskCode == -2) {
			// An unsubscribe is only answered with "unsubscribed"; the local tables are not
			// touched.
			if (XmppManager.getConnection() != null) {
				Presence presenceNotification = new Presence(Presence.Type.unsubscribed);
				presenceNotification.setTo(jid);
				try {
					XmppManager.getConnection().sendPacket(presenceNotification);
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
			}
		} else if (taskCode == -3) {
			handleFriendAccepted();
		} else if (taskCode == -4) {
			handleFriendRemoved();
		}
	}

	/**
	 * Nothing happens when the task finishes.
	 */
	@Override
	public void onTaskFinished(Integer result) {
	}

	/**
	 * 处理对方接收了好友请求，把状态同步到本地库
	 */
	private void handleFriendAccepted() {
		DatabaseHelper databaseHelper = new DatabaseHelper(context, myAccount);
		boolean result = databaseHelper.isNewFriendExist(from);
		boolean contactResult = databaseHelper.isContactExist(from);
		NoticeLogger.info("对方已经成功添加我为好友");
		// An existing contact only has friend_status changed to "both"; otherwise a new contact is
		// inserted into group "Friends".
		if (contactResult) {
			/************************** contact直接把好友状态该为"both"即可 ***********************/
			NoticeLogger.info("把好友状态改变为both");
			ContentValues values = new ContentValues();
			values.put("friend_status", "both");
			databaseHelper.updateContactByName(values, from);
		} else {
			/************************** contact不存在，直接新增contact即可*************************/
			VCard vcard = AppUtils.loadVCard(from);
			ContactItem contact = new ContactItem();
			contact.setContactName(from);
			String nick = "";
			if (vcard != null) {
				nick = vcard.getNickName();
			}
			// A missing vCard or a blank nickname falls back to the account name.
			contact.setUserNick(AppUtils.isBlank(nick) ? from : nick);
			contact.setFriendStatus("both");
			contact.setGroupName("Friends");
			String HeadImageLocalPath = AppUtils.saveAvatarFromCard(from, vcard);
			contact.setHeadImageLocalPath(HeadImageLocalPath);
			databaseHelper.insertContact(contact);
			NoticeLogger.info("用户" + from + "已插入朋友表");
		}

		/************************ 联系人信息改变broadcast 通知 **********************************/
		Intent intent = new Intent();
		intent.setAction("com.selnedor.ui.contact");
		context.sendBroadcast(intent);
		/************************ 联系人信息改变broadcast 通知 **********************************/

		/*************************** 直接更新newFriend字段 status=3 ****************************/
		if (result) {
			NoticeLogger.info("把新朋友表的好友状态改变为3，已添加");
			ContentValues values = new ContentValues();
			values.put("friend_status", 3);
			databaseHelper.updateNewFriendByName(values, from);
		}
		/*************************** 直接更新newFriend字段 status=3 ****************************/
	}

	/**
	 * 处理对方拒绝好友请求或者删除我为好友，把状态同步到本地库
	 */
	private void handleFriendRemoved() {
		DatabaseHelper databaseHelper = new DatabaseHelper(context, myAccount);
		boolean result = databaseHelper.isNewFriendExist(from);
		boolean contactResult = databaseHelper.isContactExist(from);

		// The contact row is deleted and the broadcast sent only if the contact existed.
		if (contactResult) {
			/*************** 直接删除contact字段 ********************/
			NoticeLogger.info("对方删除了我或者拒绝我的好友请求,把好友移除");
			// Only the name is set on the ContactItem passed to deleteContact.
			ContactItem contact = new ContactItem();
			contact.setContactName(from);
			databaseHelper.deleteContact(contact);
			/************************ 联系人信息改变broadcast 通知 **********************************/
			Intent intent = new Intent();
			intent.setAction("com.selnedor.ui.contact");
			context.sendBroadcast(intent);
			/************************ 联系人信息改变broadcast 通知 **********************************/
		}

		/*************************** 直接删除newFriend字段 ****************************/
		if (result) {
			NoticeLogger.info("对方删除了我或者拒绝我的好友请求,把新朋友表的好友移除");
			Friend friendsMessage = new Friend();
			friendsMessage.setFriendsName(from);
			databaseHelper.deleteNewFriend(friendsMessage);
		}
		/*************************** 直接删除newFriend字段 ****************************/
	}

}
