/*
 * Tracks the app-wide XMPP login state and retries failed logins. connect() runs one background
 * thread at a time. If XmppManager reports the connection ready, that thread restarts PushService,
 * logs in with the saved account and posts the result code to mHandler. The handler updates
 * mConnectedState and notifies the StateCallback. On failure it calls handleLoginFailure, which
 * posts CONNECTED_AGAIN three seconds later to call connect() again, until mCount shows three
 * failed attempts.
 */
package com.selnedor.openfire;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.talvifen.application.QPIApplication;
import com.selnedor.openfire.xmpp.StateCallback;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.util.AppUtils;
import com.selnedor.util.NoticeLogger;
import com.melvirex.xiaomi.PushController;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;

public class XmppHelper {
	/**
	 * Created lazily by getInstance without locking; the constructor is public, so separate
	 * instances can also exist.
	 */
	public static XmppHelper mXmppHelper;

	public static final int LOGIN_TYPE_NORMAL = 1;

	public static final int LOGIN_TYPE_AUTO = 2;

	/**
	 * 以下表示 {@link #mConnectedState} 可取的值
	 */
	/**
	 * 未连接
	 */
	public static final int DISCONNECTED = -1;
	/**
	 * 已经连接，并登录成功
	 */
	public static final int CONNECTED = 0;

	/**
	 * 正在连接中
	 */
	public static final int CONNECTING = 1;

	/***
	 * 登录错误,用户名或者密码错误
	 */
	public static final int LOGIN_AUTHORIZED_WRONG = 2;

	/***
	 * 重新连接
	 */
	public static final int CONNECTED_AGAIN = 3;
	/**
	 * 状态回调
	 */
	private StateCallback mConnectionStatusCallback;

	/**
	 * 连接/登录 线程
	 */
	private Thread mLoginThread;

	/**
	 * Written only on the thread of mHandler (handler cases and handleLoginFailure), never by the
	 * login thread.
	 */
	private int mConnectedState = DISCONNECTED;

	private Context context = QPIApplication.context;

	/**
	 * Number of the next login attempt: raised on each failed login, reset to 1 on success or when
	 * retrying stops. Example: three failures take it 1→2→3→4, and handleLoginFailure then sees 4
	 * > 3 and stops.
	 */
	private int mCount = 1;

	/**
	 * Built with no Looper, so it binds to the thread that constructs the helper; results from the
	 * login thread reach state and callbacks there. Message codes are the state constants above.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (null != msg) {
				switch (msg.what) {
				// Failures go through handleLoginFailure rather than setting state here, so a
				// retry may be scheduled.
				case DISCONNECTED:
					handleLoginFailure("fail");
					break;

				case CONNECTED:
					mConnectedState = CONNECTED;
					if (mConnectionStatusCallback != null) {
						mConnectionStatusCallback.onStateChanged(mConnectedState);
					}
					break;

				case CONNECTING:
					mConnectedState = CONNECTING;
					if (mConnectionStatusCallback != null) {
						mConnectionStatusCallback.onStateChanged(mConnectedState);
					}
					break;

				case LOGIN_AUTHORIZED_WRONG:
					handleLoginFailure("authorized_wrong");
					break;
				// Posted by the delayed retry in handleLoginFailure.
				case CONNECTED_AGAIN:
					connect();
					break;
				}
			}
		}

	};

	/**
	 * Get a instance of XmppHelper.
	 * 
	 * @return the instance of XmppHelper.
	 */
	public static XmppHelper getInstance() {
		if (mXmppHelper == null) {
			mXmppHelper = new XmppHelper();
		}
		return mXmppHelper;
	}

	public XmppHelper() {
	}

	/***
	 * 开始连接,需要开线程开连接,否则会阻塞,已经连接上不会再连接
	 */
	public void connect() {
		// With no network, handleLoginFailure also finds no network and schedules no retry, so the
		// attempt ends here.
		if (!AppUtils.isNetworkConnected(context)) {
			handleLoginFailure("fail");
			return;
		}

		// A non-null thread means an attempt is running; a second call only logs. The thread
		// clears the field in its finally block.
		if (mLoginThread != null) {
			NoticeLogger.info("正在连接中!");
		} else {
			mLoginThread = new Thread(new Runnable() {

				@Override
				public void run() {
					String result = null;
					try {
						// If the connection is not ready, no message is sent, so the state stays
						// as it was and no retry is scheduled.
						if (XmppManager.isConnectionReady()) {
							mHandler.sendEmptyMessage(CONNECTING);

							// 启动消息推送服务
							stopPushService(QPIApplication.context);
							startPushService(QPIApplication.context, LOGIN_TYPE_NORMAL);

							result = XmppManager.loginWithSavedAccount();
							NoticeLogger.info("doLogin result:" + result);
							// Any result other than the three known strings sends no message and
							// leaves the state unchanged.
							if ("success".equals(result)) {
								NoticeLogger.info("重连成功！");
								mCount = 1;
								mHandler.sendEmptyMessage(CONNECTED);

								QPIApplication.saveString("login_state", "online");
								// 服务器名
								QPIApplication.saveString("service_name", XmppManager.getConnection().getServiceName());

								PushController.startPush(context);
								Presence presence = new Presence(Presence.Type.available);
								Presence.Mode mode = Presence.Mode.valueOf("available");
								presence.setMode(mode);
								sendPresence(presence);
							} else if ("fail".equals(result)) {
								NoticeLogger.info("重连失败！");
								++mCount;
								mHandler.sendEmptyMessage(DISCONNECTED);
							} else if ("authorized_wrong".equals(result)) {
								mHandler.sendEmptyMessage(LOGIN_AUTHORIZED_WRONG);
							}

						}
					} catch (Exception e) {
						// 得到登录结果前的异常按失败处理（之后的状态已发出），由 finally 释放线程
						NoticeLogger.info("login exception:" + e);
						if (result == null) {
							++mCount;
							mHandler.sendEmptyMessage(DISCONNECTED);
						}
					} finally {
						NoticeLogger.info("login finally");
						// Clearing the field lets the next connect() start a new thread.
						if (mLoginThread != null) {
							synchronized (mLoginThread) {
								mLoginThread = null;
								System.out.println("mLoginThread = null");
							}
						}
					}
				}
			});

			mLoginThread.start();
		}
	}

	/**
	 * Strings other than "fail" and "authorized_wrong" leave mConnectedState as it is but still
	 * notify the callback. "authorized_wrong" never schedules a retry.
	 */
	public void handleLoginFailure(String result) {
		if ("fail".equals(result)) {
			mConnectedState = DISCONNECTED;
		} else if ("authorized_wrong".equals(result)) {
			mConnectedState = LOGIN_AUTHORIZED_WRONG;
		}
		if (mConnectionStatusCallback != null) {
			mConnectionStatusCallback.onStateChanged(mConnectedState);
		}
		if (!"authorized_wrong".equals(result)) {
			if (!AppUtils.isNetworkConnected(context)) {
				NoticeLogger.info("无网络连接时,直接返回");
			} else {
				if (mCount > 3) {
					NoticeLogger.info("3次尝试连接不成功，直接返回");
					mCount = 1;
				} else {
					// After 3000 ms the CONNECTED_AGAIN message makes the handler call connect().
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mHandler.sendEmptyMessage(CONNECTED_AGAIN);

						}
					}, 1000 * 3);
				}
			}
		}
	}

	/***
	 * 发送presence信息
	 * 
	 * @param presence
	 */
	public void sendPresence(Presence presence) {
		// The presence is dropped without error when there is no connection or no login.
		if (null != XmppManager.getConnection() && XmppManager.isLoggedIn()) {
			try {
				XmppManager.getConnection().sendPacket(presence);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}

	/***
	 * 已经登录上
	 * */
	public boolean isLoggedIn() {
		return XmppManager.getConnection() != null && XmppManager.getConnection().isConnected() && XmppManager.getConnection().isAuthenticated();
	}

	/**
	 * 开启服务
	 * 
	 * @param context
	 *            上下文
	 * @param type
	 *            登录类型
	 */
	public static void startPushService(Context context, int type) {
		// Any other type, such as LOGIN_TYPE_AUTO, starts nothing.
		if (LOGIN_TYPE_NORMAL == type) {
			NoticeLogger.info("准备开启服务");
			Intent intent = new Intent();
			intent.setClass(context, PushService.class);
			context.startService(intent);
		}
	}

	public static void stopPushService(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, PushService.class);
		context.stopService(intent);
	}
}
