/*
 * Keeps one Smack XMPP connection in a static field that every method here shares, and drives the
 * account's chat session on it. initConnection and getConnection build the connection object
 * without connecting it. connectAndLogin then connects and authenticates it, either directly or
 * through loginWithSavedAccount, which uses credentials from shared preferences. It also installs
 * a listener that turns unexpected closes into app broadcasts. The remaining methods send
 * property-carrying chat messages, create and join multi-user rooms, post the device binding state
 * over HTTP, and wipe saved credentials, which replaces the connection with a fresh one.
 */
package com.selnedor.openfire.xmpp;

import com.talvifen.net.ServerAddress;
import android.content.Intent;

import com.talvifen.application.QPIApplication;
import com.selnedor.model.ChatRoom;
import com.selnedor.util.AppUtils;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.sasl.SaslException;
import org.apache.http.client.ClientProtocolException;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.json.JSONException;
import org.json.JSONObject;

public class XmppManager {

	/**
	 * Shared by every method here; it is replaced, not reset, by each initConnection call.
	 */
	public static XMPPConnection mXMPPConnection;

	public static Presence presence = null;
	public static boolean isWeakUpPublicAccount = true;
	/**
	 * Holds the listener most recently attached by connectAndLogin, so a later call can detach it
	 * before adding its own.
	 */
	private static ConnectionListener mConnectionListener;

	static {
		// Sets the default reply wait for Smack requests to 40 seconds (40 * 1000 ms).
		SmackConfiguration.setDefaultPacketReplyTimeout(40 * 1000);
		SmackConfiguration.DEBUG_ENABLED = true;
	}

	/**
	 * Builds an unconnected TCP connection to port 5222 and overwrites the shared field. Any
	 * listener on the previous object stays on that object.
	 */
	public static void initConnection() {
		SmackAndroid.init(QPIApplication.context);
		ConnectionConfiguration config = new ConnectionConfiguration(ServerAddress.resolve("203.0.113.10"), 5222);
		// Automatic reconnection is off, so recovery after a drop depends on the broadcasts sent
		// by the listener in connectAndLogin.
		config.setReconnectionAllowed(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setCompressionEnabled(false);
		mXMPPConnection = new XMPPTCPConnection(config);
	}

	/**
	 * Lazily creates the connection on first use. Because initConnection always assigns a newly
	 * constructed object, the result is non-null whenever this returns.
	 */
	public static XMPPConnection getConnection() {
		if (mXMPPConnection == null) {
			initConnection();
		}
		return mXMPPConnection;
	}

	/**
	 * Builds a single-entry map whose "message" value is a JSON string of the saved account,
	 * platform, device id and current time. If a put fails, the JSON built so far is still sent.
	 */
	public static Map<String, String> buildStateParams(String state) {

		String accountPN = AppUtils.getStringPref(QPIApplication.context,
				"account_pn", "");
		String deviceId = AppUtils.getStringPref(QPIApplication.context,
				"channel_id", "");
		String deviceType = AppUtils.getStringPref(QPIApplication.context,
				"channel_style", "");
		String userId = AppUtils.getStringPref(QPIApplication.context,
				"user_id", "");
		Map<String, String> valuePair = new HashMap<String, String>();

		JSONObject jsonMessage = new JSONObject();
		try {
			jsonMessage.put("userid", accountPN);
			jsonMessage.put("platform", deviceType);
			jsonMessage.put("deviceid", deviceId);
			jsonMessage.put("time", com.talvifen.util.AppUtils.getCurrentTime());
			// Only the state "0" yields bind "1"; any other value, including null, yields "0". For
			// example, sendState("0") posts bind "1".
			jsonMessage.put("bind", "0".equals(state) ? "1" : "0");
			jsonMessage.put("dev", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		valuePair.put("message", jsonMessage.toString());

		return valuePair;
	}

	/**
	 * Returns the same resolved endpoint whatever state is passed.
	 */
	public static String getStateUrl(String state) {
		return ServerAddress.resolve("http://203.0.113.10:5903/MQTTProxy/redis_Redis_device.do");
	}

	/**
	 * Posts the map from buildStateParams to the state endpoint.
	 */
	public static void sendState(String state) {

		String mStateUrl = null;
		Map<String, String> valuePair = buildStateParams(state);

		try {
			mStateUrl = getStateUrl(state);
			com.talvifen.util.AppUtils.httpPost(mStateUrl, valuePair);
			// The log line is reached only when httpPost returns normally; only runtime exceptions
			// are caught and printed.
			NoticeLogger.infoWithTag("sendMyStateUrl", "url=" + mStateUrl
					+ "valuePair=" + valuePair);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True once the connection object exists; getConnection builds it on first use.
	 */
	public static boolean isConnectionReady() {
		return getConnection() != null;
	}

	/**
	 * Unlike getConnection, this never creates a connection. It returns false while the field is
	 * null, and otherwise needs both a live socket and a completed login.
	 */
	public static boolean isLoggedIn() {
		return ((mXMPPConnection != null) && (mXMPPConnection.isConnected()) && (mXMPPConnection
				.isAuthenticated()));
	}

	/**
	 * Missing preferences come through as empty strings, and are passed to connectAndLogin
	 * unchanged.
	 */
	public static String loginWithSavedAccount() {
		String accountPN = AppUtils.getStringPref(QPIApplication.context,
				"account_pn", "");
		String passwordPN = AppUtils.getStringPref(QPIApplication.context,
				"password_pn", "");
		return connectAndLogin(accountPN, passwordPN);
	}

	/**
	 * Returns "success" or "fail". It reads the shared field directly, so initConnection or
	 * getConnection must have run first. A connect that reports no exception but leaves the socket
	 * closed is only logged, and the method continues to login.
	 */
	public static String connectAndLogin(String account, String password) {
		try {
			// Dropping any live session first makes connect start from a closed connection; a
			// failed disconnect is only logged.
			if (mXMPPConnection.isConnected()) {
				try {
					mXMPPConnection.disconnect();
				} catch (Exception s) {
					NoticeLogger.debug("conn.disconnect() failed: " + s);
				}
			}
			mXMPPConnection.connect();
			NoticeLogger.info("mXMPPConnection.connect():"
					+ mXMPPConnection.isConnected());
			if (!mXMPPConnection.isConnected()) {
				try {
					throw new Exception(
							"SMACK connect failed without exception!");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Detaching the previous listener keeps repeated logins from stacking listeners, which
			// would send duplicate broadcasts.
			if (mConnectionListener != null) {
				mXMPPConnection.removeConnectionListener(mConnectionListener);
			}
			mConnectionListener = new ConnectionListener() {
				@Override
				public void connectionClosedOnError(Exception e) {
					NoticeLogger.info("connectionClosedOnError:"
							+ e.getMessage());
					NoticeLogger.info("mXMPPConnection.isConnected():"
							+ mXMPPConnection.isConnected());
					// A close whose message contains "conflict" records is_conflict in
					// preferences, then broadcasts only while the app is in the foreground. Any
					// other error goes to the reconnect broadcast below.
					if (e.getMessage() != null && e.getMessage().contains("conflict")) {// 被其他设备挤掉
						AppUtils.putBooleanPref(QPIApplication.context,
								"is_conflict", true);
						if (AppUtils.isAppInForeground()) {
							Intent intent = new Intent("ttttt");
							QPIApplication.context.sendBroadcast(intent);
							NoticeLogger.info("conflict:" + e.getMessage());
						}

					} else {// 其他异常退出
						NoticeLogger.info("inKeyguardRestrictedInputMode:"
								+ AppUtils.isScreenLocked());
						// The isRunningForeground preference defaults to true, so the broadcast is
						// sent unless that flag was explicitly stored as false.
						if (AppUtils.getBooleanPref(
								QPIApplication.context,
								"isRunningForeground",
								true)) {
							NoticeLogger.info("异常关闭，发出重连广播:"
									+ new Date(System.currentTimeMillis()));
							Intent intent = new Intent("to_login_error_close");
							QPIApplication.context.sendBroadcast(intent);
						}

					}
				}

				@Override
				public void reconnectionSuccessful() {
				}

				@Override
				public void reconnectionFailed(Exception arg0) {
				}

				@Override
				public void reconnectingIn(int arg0) {
				}

				@Override
				public void connected(XMPPConnection arg0) {
				}

				@Override
				public void authenticated(XMPPConnection arg0) {
				}

				@Override
				public void connectionClosed() {
					NoticeLogger.info("--connectionClosed--");
					NoticeLogger.info("connectionClosed："
							+ new Date(System.currentTimeMillis()));
					// A normal close gets the same preference check, but sends a different
					// broadcast action than the error path.
					if (AppUtils.getBooleanPref(
							QPIApplication.context,
							"isRunningForeground",
							true)) {
						NoticeLogger.info("connectionClosed 发出重连广播："
								+ new Date(System.currentTimeMillis()));
						Intent intent = new Intent("to_login_without_receipt");
						QPIApplication.context.sendBroadcast(intent);
					}
				}
			};
			mXMPPConnection.addConnectionListener(mConnectionListener);
			DeliveryReceiptManager dm = DeliveryReceiptManager
					.getInstanceFor(mXMPPConnection);
			// Enables automatic delivery receipts for incoming messages that request them.
			dm.enableAutoReceipts();

			NoticeLogger.info("mXMPPConnection.login之前判断mXMPPConnection.isAuthenticated():"
					+ mXMPPConnection.isAuthenticated());
			// Skips login when the connection is already authenticated.
			if (!mXMPPConnection.isAuthenticated())
				mXMPPConnection.login(account, password);
			return "success";
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (SaslException e) {
			e.printStackTrace();
		} catch (SmackException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "fail";
	}

	/**
	 * Runs on a new thread, so the caller never blocks or sees failures; any exception is only
	 * printed. The message body is empty, and the payload travels as the Jive property named key
	 * with value str.
	 */
	public static void sendChatMessage(final String fromAccount,
			final String jid, final String key, final String str) {
		new Thread() {
			@Override
			public void run() {
				try {
					if (getConnection() != null) {
						String servicename = AppUtils.getStringPref(
								QPIApplication.context,
								"service_name",
								"");
						Chat newChat = ChatManager.getInstanceFor(
								getConnection()).createChat(
								jid + "@" + servicename, null);
						Message m = new Message();
						m.setType(Message.Type.chat);
						m.setTo(jid);
						m.setBody("");
						m.setFrom(fromAccount + "@" + servicename);
						JivePropertiesManager.addProperty(m, key, str);
						newChat.sendMessage(m);
						NoticeLogger.info("发送完了！");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Returns "room_exist", "creat_room_success" or "creat_room_fail". Hosted rooms on the saved
	 * service are scanned first, so an existing JID is never recreated.
	 */
	public static String createRoom(String roomJID, String roomName) {

		try {

			String servicename = AppUtils.getStringPref(QPIApplication.context,
					"service_name", "");
			Collection<HostedRoom> rooms = MultiUserChat.getHostedRooms(
					getConnection(), servicename);
			for (HostedRoom room : rooms) {
				if (roomJID.equals(room.getJid()))
					return "room_exist";
			}
			MultiUserChat muc2 = new MultiUserChat(getConnection(), roomJID);
			muc2.create(roomName);
			Form form = muc2.getConfigurationForm();
			Form submitForm = form.createAnswerForm();
			// Every non-hidden field that has a variable name first gets its default as the
			// answer; the explicit answers that follow override those defaults.
			for (FormField field : form.getFields()) {
				if (!"hidden".equals(field.getType())
						&& field.getVariable() != null) {
					// 设置默认值作为答案
					submitForm.setDefaultAnswer(field.getVariable());
				}

			}
			List<String> owners = new ArrayList<String>();
			// The current user's JID becomes the sole room owner.
			owners.add(getConnection().getUser());// 用户JID

			for (int i = 0; i < owners.size(); i++)
				NoticeLogger.info(owners.get(i));
			submitForm.setAnswer("muc#roomconfig_roomowners", owners);
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);// 设置该房间持久存在
			submitForm.setAnswer("muc#roomconfig_membersonly", false);// 是否为私聊
			submitForm.setAnswer("muc#roomconfig_allowinvites", true);
			submitForm.setAnswer("muc#roomconfig_enablelogging", true);
			submitForm.setAnswer("x-muc#roomconfig_reservednick", true);
			submitForm.setAnswer("x-muc#roomconfig_canchangenick", false);
			submitForm.setAnswer("x-muc#roomconfig_registration", false);
			muc2.sendConfigurationForm(submitForm);
			return "creat_room_success";
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (SmackException e) {
			e.printStackTrace();
		}
		return "creat_room_fail";
	}

	/**
	 * Joins without a room password.
	 */
	public static ChatRoom joinRoom(String roomJID, String ownername) {
		return joinRoom(roomJID, ownername, null);
	}

	/** Joins with the room's password, as an invitation to a password-protected room carries it (null for none). */
	public static ChatRoom joinRoom(String roomJID, String ownername, String password) {
		try {

			ChatRoom chatRoom = new ChatRoom();
			MultiUserChat muc3 = new MultiUserChat(getConnection(), roomJID);
			// Passes null history settings and waits up to the connection's reply timeout for the
			// join.
			muc3.join(ownername, password, null, getConnection().getPacketReplyTimeout());
			NoticeLogger.info("成功加入房间：" + roomJID);
			String[] roomData = muc3.getRoom().split("@");

			chatRoom.setMultiUserChat(muc3);
			chatRoom.setRoomName(roomData[0]);
			return chatRoom;
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
		// Null means the join failed; callers must check before using the room.
		return null;
	}

	/**
	 * Saves the current account as last_account before blanking the account and password. After
	 * this, hasSavedCredentials returns false.
	 */
	public static void clearSavedAccount() {
		String accountPN = AppUtils.getStringPref(QPIApplication.context,
				"account_pn", "");
		AppUtils.putStringPref(QPIApplication.context, "account_pn", "");
		AppUtils.putStringPref(QPIApplication.context, "password_pn", "");
		AppUtils.putStringPref(QPIApplication.context, "last_account",
				accountPN);
		NoticeLogger.info("对shared进行修改");
		com.talvifen.mqtt.MqttManager.reset();
		// The chat session ends with the account; the next login connects on a fresh connection, as the old login
		// screen's did (a connection that was logged in logs in again as its old user when it reconnects).
		if (mXMPPConnection != null && mXMPPConnection.isConnected()) {
			try {
				mXMPPConnection.disconnect();
			} catch (Exception s) {
				NoticeLogger.debug("conn.disconnect() failed: " + s);
			}
		}
		// Leaves a new, unconnected object in the shared field, ready for the next
		// connectAndLogin.
		initConnection();
	}

	/**
	 * True only when both the saved account and the saved password are non-blank.
	 */
	public static boolean hasSavedCredentials() {
		String accountPN = AppUtils.getStringPref(QPIApplication.context,
				"account_pn", "");
		String passwordPN = AppUtils.getStringPref(QPIApplication.context,
				"password_pn", "");
		return !AppUtils.isBlank(accountPN) && !AppUtils.isBlank(passwordPN);
	}

	/**
	 * Overwrites the public flag, which starts out true.
	 */
	public static void setWeakUpPublicAccount(boolean isWeak) {
		isWeakUpPublicAccount = isWeak;
	}
}
