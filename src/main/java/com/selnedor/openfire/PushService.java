/*
 * Background service that wires the current XMPP connection to local storage and notifications.
 * onCreate reads the account, opens its per-account database, schedules an hourly inexact alarm
 * and registers a minute-tick receiver that pings the server. If a connection exists at that
 * moment, it also attaches chat, file-transfer, invitation, filtered-packet and roster listeners.
 * Incoming voice files are saved as unread chat messages and announced by broadcast. On first
 * login, roster entries are copied into the contact table and their vCards loaded. onDestroy
 * removes the receiver, the alarm and each listener that was attached.
 */
package com.selnedor.openfire;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;

import com.talvifen.application.QPIApplication;
import com.selnedor.model.ChatMessage;
import com.selnedor.model.ContactItem;
import com.selnedor.util.ApiClient;
import com.selnedor.util.AppUtils;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.DateUtils;
import com.selnedor.util.NoticeLogger;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

import com.selnedor.openfire.xmpp.XmppManager;

/**
 * 负责监听接收消息
 */
public class PushService extends Service {
    /** Intent Action ***/
    public static final String ACTION = "com.ebei.service.PushService"; // 启动
    /**
     * Public intent extra key names, kept as constants so senders and receivers agree on the same
     * strings.
     */
    public static final String SEND_FROM = "send_from";

    public static final String SEND_CUSTOM_JSON_STR = "send_custom_json_str";
    public static final String SEND_RICH_MEDIA_JSON_STR = "send_rich_media_json_str";
    public static final String SEND_JSON_ARRAY = "send_json_array";

    private static final String TAG = "ServiceDemo";
    /**
     * Action of the hourly alarm broadcast; the intent below carries the account as the extra
     * "account".
     */
    private static final String TIMING_CHECK_TASKS_ALARM = "com.selnedor.ui.CHECK_TASKS";

    private Intent mAlarmIntent = new Intent(TIMING_CHECK_TASKS_ALARM);
    private PendingIntent mPAlarmIntent;
    private AlarmManager mAlarmManager;
    private AutoLoginReceiver mAutoLoginReceiver;
    private String mAccount;
    public XmppPacketListener mMyPacketListener;

    private FileTransferManager mFileTransferManager;
    private FileTransferListener mFileTransferListener;
    private FileTransferRequest mFileTransferRequest;
    private ChatManager mChatManager;
    // 本地管理数据库
    private DatabaseHelper mSQLiteManage;
    private File mFile;
    public MultiUserInvitationListener mMultiInvitationListener;
    public MessageFilter mMultiMessageFilter;
    private ChatMessageReceiver mSingleChatListener;

    private XmppHelper mXmppHelper;
    private Roster mRoster;
    private RosterListener mRosterListener;
    // 添加邀请监听的连接（注销后会换新连接，移除要在原连接上）
    private XMPPConnection mInvitationConnection;

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, so the alarm repeats roughly once per hour.
     */
    private static final long HEARTBEAT_INTERVAL = 60 * 60 * 1000l;// 单位:ms
    private String mPackageName;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so the service can be started but not bound.
        return null;
    }

    /**
     * 初始化组件 包括服务、网络监听、
     */
    @Override
    public void onCreate() {
        NoticeLogger.infoWithTag(TAG, "ServiceDemo onCreate");
        // The account must be read first because the DatabaseHelper below is opened for that
        // account.
        mAccount = AppUtils.getStringPref(QPIApplication.context,
                "account_pn", "");
        mSQLiteManage = new DatabaseHelper(this, mAccount);
        mXmppHelper = XmppHelper.getInstance();
        // The extra is set before the PendingIntent is built so the broadcast it fires carries the
        // account.
        mAlarmIntent.putExtra("account", mAccount);
        // 注册闹钟广播
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mPAlarmIntent = PendingIntent.getBroadcast(this, 0, mAlarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NoticeLogger.info("注册闹钟广播！");
        // The first alarm fires one interval after boot-relative now, then repeats about hourly.
        // ELAPSED_REALTIME does not wake the device, and the inexact variant lets the system batch
        // the delivery.
        long firstTime = SystemClock.elapsedRealtime();
        firstTime += HEARTBEAT_INTERVAL;
        mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                firstTime, HEARTBEAT_INTERVAL, mPAlarmIntent);

        // TIME_TICK is delivered once a minute and only to receivers registered at runtime, so
        // this registration must be undone in onDestroy.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        mAutoLoginReceiver = new AutoLoginReceiver();
        registerReceiver(mAutoLoginReceiver, filter);
        mSingleChatListener = new ChatMessageReceiver(this, mAccount);

        // Handles each incoming file offer: it sanitises the name, accepts the transfer into the
        // notice directory and then polls its progress with a timer.
        mFileTransferListener = new FileTransferListener() {
            @Override
            public void fileTransferRequest(final FileTransferRequest request) {
                // Keeping only the last path component stops a sender-supplied path from leaving
                // the notice directory. For example, "a/b/x.amr" becomes "x.amr". Empty, "." and
                // ".." are rejected because they do not name a file.
                final String fileName = new File(request.getFileName()).getName();
                if (fileName.length() == 0 || ".".equals(fileName)
                        || "..".equals(fileName)) {
                    try {
                        request.reject();
                    } catch (SmackException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                final String localFileName = AppUtils.getNoticeDirectory()
                        + fileName;
                // Only the most recent request is remembered; each new offer overwrites this field
                // and mFile.
                mFileTransferRequest = request;
                NoticeLogger.info("接收文件路径：" + localFileName);
                String from = request.getRequestor();
                // Takes the local part of the requestor JID; for example, "alice@host/res" gives
                // "alice". The JID is expected to contain "@".
                final String userFrom = from.substring(0, from.indexOf("@"));
                NoticeLogger.info("from=" + from);
                mFile = new File(localFileName);
                final File file = mFile;
                final Long startTime = System.currentTimeMillis();
                // The transfer is accepted before the receive starts. If starting the receive
                // throws, no timer is created and nothing is stored.
                final IncomingFileTransfer transfer = request.accept();
                try {
                    transfer.recieveFile(file);
                } catch (SmackException e) {
                    e.printStackTrace();
                    return;
                }
                // Checks the transfer every 10 ms, starting 10 ms after scheduling, until one of
                // the branches cancels the timer.
                final Timer timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        NoticeLogger.info("FileTransfer.getStatus():"
                                + transfer.getStatus());
                        transfer.getStatus();
                        // The transfer still counts as unfinished while fewer bytes are written
                        // than announced and the status is not complete. Error, cancelled and
                        // refused end the polling. Other statuses, such as negotiating, keep
                        // polling without any time limit.
                        if (transfer.getAmountWritten() < request
                                .getFileSize()
                                && transfer.getStatus() != FileTransfer.Status.complete) {
                            if (transfer.getStatus() == FileTransfer.Status.error
                                    || transfer.getStatus() == FileTransfer.Status.cancelled
                                    || transfer.getStatus() == FileTransfer.Status.refused) {
                                timer.cancel();
                            } else if (transfer.getStatus() == FileTransfer.Status.in_progress) {
                                Long endTime = System.currentTimeMillis();
                                NoticeLogger.info("_starttime:"
                                        + String.valueOf(startTime));
                                NoticeLogger.info("_endtime:" + endTime);
                                NoticeLogger.info("_endtime - _starttime:"
                                        + (endTime - startTime));
                                // The 60-second limit is checked only while in progress. For
                                // example, a status of in_progress 61,000 ms after the start stops
                                // polling, and no chat message is stored for that file.
                                if (endTime - startTime >= 60 * 1000) {
                                    timer.cancel();
                                    NoticeLogger.info("超过时间，中断接收");
                                }
                            }
                        } else {
                            // Reached when all bytes are written or the status is complete.
                            String filePath = AppUtils.getNoticeDirectory()
                                    + file.getName();
                            // Extracts the text between the first "&" and the first "." of the
                            // full path. For a file named "alice&1234.amr" this yields "1234".
                            String userTo = filePath.substring(
                                    filePath.indexOf("&") + 1,
                                    filePath.indexOf("."));
                            try {
                                // The parsed value is discarded; the parse only acts as a gate. A
                                // non-numeric segment throws NumberFormatException, which skips
                                // saving, broadcasting and notifying.
                                Integer.parseInt(userTo);
                                ChatMessage chatMessage = new ChatMessage();
                                chatMessage.setDate(DateUtils.currentTime());
                                chatMessage.setMsg(filePath);
                                chatMessage.setUserTo(mAccount);
                                chatMessage.setUserFrom(userFrom);
                                chatMessage.setContactName(userFrom);
                                // Stored as unread and typed "voice_message", so it is saved as an
                                // unread voice entry addressed to this account.
                                chatMessage.setFlag("flag_unread");
                                chatMessage
                                        .setMsgType("voice_message");
                                mSQLiteManage.insertChatMessage(chatMessage);
                                NoticeLogger.info("语音文件插入数据库");

                                NoticeLogger.info("准备发送广播");
                                // The broadcast carries the bare file name and the saved
                                // ChatMessage, so an open chat screen can show it without reading
                                // the database.
                                Intent fileIntents = new Intent(
                                        "com.selnedor.ui.file.online");
                                fileIntents.putExtra("filename", file.getName());
                                fileIntents
                                        .putExtra(
                                                "message",
                                                chatMessage);
                                sendBroadcast(fileIntents);
                                mPackageName = AppUtils
                                        .getTopPackageName(PushService.this);
                                // A notification is shown only when the top package is known and
                                // is not "com.selnedor.ui". A null package name means no
                                // notification.
                                if (mPackageName != null
                                        && !"com.selnedor.ui"
                                                .equals(mPackageName)) {
                                    AppUtils.showNotification(userFrom,
                                            PushService.this, mAccount);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // Cancels the timer after the finished branch in both outcomes,
                            // including a failed parse, so a completed transfer is handled once.
                            timer.cancel();
                        }
                    }
                }, 10, 10);
            }
        };

        // Every listener is attached only if a connection exists when the service is created.
        // Without one, the service runs with just the alarm and tick receiver, and onDestroy's
        // null checks skip the removals.
        if (XmppManager.getConnection() != null) {
            // 添加收信监听
            mChatManager = ChatManager.getInstanceFor(XmppManager
                    .getConnection());
            mFileTransferManager = new FileTransferManager(
                    XmppManager.getConnection());
            mMultiInvitationListener = new MultiUserInvitationListener();
            mMyPacketListener = new XmppPacketListener(
                    QPIApplication.context, mAccount);
            mMultiMessageFilter = new MessageFilter(this);
            mChatManager.addChatListener(mSingleChatListener);
            mFileTransferManager.addFileTransferListener(mFileTransferListener);
            NoticeLogger.info("添加邀请监听");
            // The connection is saved because invitation listeners are keyed by connection, and
            // removal must target the one used here even if XmppManager later holds a new one.
            mInvitationConnection = XmppManager.getConnection();
            MultiUserChat.addInvitationListener(mInvitationConnection, mMultiInvitationListener);
            // Manual mode makes the roster leave incoming subscription requests unanswered rather
            // than accepting or rejecting them automatically.
            Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
            // The packet listener sees only packets that MessageFilter.accept returns true for.
            XmppManager.getConnection().addPacketListener(mMyPacketListener,
                    mMultiMessageFilter);
            NoticeLogger.info("新建 MyPacketListener");

            mRoster = XmppManager.getConnection().getRoster();
            mRoster.addRosterListener(mRosterListener = new RosterListener() {

                @Override
                public void presenceChanged(final Presence presence) {
                    NoticeLogger
                            .info("presenceChanged isFirstLogin:" + QPIApplication.isFirstLogin);
                    // Presence updates are ignored until loadVCards has finished and cleared
                    // isFirstLogin, so avatar refreshes do not race the initial contact import.
                    if (!QPIApplication.isFirstLogin) {
                        NoticeLogger.info("--presence.toXML()--"
                                + presence.toXML());
                        // The vcard-temp:x:update extension carries the contact's avatar hash in
                        // its photo element, which is compared with the hash stored as the
                        // contact's signature.
                        PacketExtension packetExtension = presence
                                .getExtension("x", "vcard-temp:x:update");
                        ApiClient client = new ApiClient();
                        if (packetExtension != null) {
                            final String photo = client.getXmlElementValue(
                                    packetExtension.toXML().toString(),
                                    "photo");
                            NoticeLogger.info("--photo--" + photo);
                            String from = presence.getFrom();
                            final String username = from.substring(0,
                                    from.indexOf("@"));
                            String hash = mSQLiteManage
                                    .getContactSignature(username);
                            NoticeLogger.info("hash" + hash);
                            // A missing photo or a hash that differs triggers a refresh. For
                            // example, stored "abc" and received "def" reloads the avatar, while
                            // equal hashes do nothing.
                            if (photo == null || !photo.equals(hash)) {
                                NoticeLogger.info("头像改变，更新好友头像");
                                // Runs on its own thread because loading the vCard is a server
                                // round trip. It saves the avatar file path and the new hash, then
                                // broadcasts "avater_change".
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        VCard vCard = AppUtils
                                                .loadVCard(username);
                                        String path = AppUtils
                                                .saveAvatarFromCard(username,
                                                        vCard);
                                        ContentValues values = new ContentValues();
                                        values.put("head_iamge_local_path", path);
                                        values.put("signature", photo);
                                        mSQLiteManage.updateContactByName(
                                                values, username);
                                        Intent intent = new Intent();
                                        intent.setAction("avater_change");
                                        sendBroadcast(intent);
                                    }
                                }).start();
                            }
                        }
                    }
                }

                @Override
                public void entriesUpdated(Collection<String> arg0) {

                }

                @Override
                public void entriesDeleted(Collection<String> arg0) {

                }

                @Override
                public void entriesAdded(Collection<String> addresses) {
                    NoticeLogger.info("entriesAdded isFirstLogin:" + QPIApplication.isFirstLogin);
                    // On first login the contact table is wiped and rebuilt from the added
                    // entries. Each row gets the JID local part as its name, the first roster
                    // group as its group and the subscription type as its friend status.
                    if (QPIApplication.isFirstLogin) {
                        mSQLiteManage
                                .clearTable("contact_table");
                        for (String addressId : addresses) {
                            RosterEntry rosterEntry = mRoster
                                    .getEntry(addressId);
                            ContactItem contactItem = new ContactItem();
                            String username = rosterEntry.getUser();
                            contactItem.setContactName(username.substring(0,
                                    username.indexOf("@")));
                            // Contacts in no group get an empty group name.
                            String groupName = getFirstGroupName(rosterEntry
                                    .getGroups());
                            contactItem.setGroupName(groupName);
                            String status = rosterEntry.getType().toString();
                            contactItem.setFriendStatus(status);
                            NoticeLogger.info("**************好友:"
                                    + username + "---type:" + status
                                    + "********************");
                            mSQLiteManage.insertContact(contactItem);
                        }
                        // Nicknames and avatars are filled in afterwards on a background thread,
                        // updating the rows just inserted.
                        loadVCards(addresses);
                    }
                }
            });
            NoticeLogger.info("监听建立时间："
                    + new Date(System.currentTimeMillis()));
        }
        super.onCreate();
    }

    /**
     * Returns whichever group the collection's iterator yields first, or "" when the entry has no
     * groups.
     */
    private String getFirstGroupName(Collection<RosterGroup> rosterGroups) {
        Iterator<RosterGroup> iterator = rosterGroups.iterator();
        if (iterator.hasNext()) {
            RosterGroup rosterGroup = iterator.next();
            return rosterGroup.getName();
        }
        return "";
    }

    /**
     * load user vcard
     */
    private void loadVCards(final Collection<String> addresses) {
        // Fetches each contact's vCard off the calling thread and updates that contact's row. Only
        // after every address is processed does it clear isFirstLogin and broadcast
        // "load_vcard_done".
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String addressId : addresses) {
                    RosterEntry rosterEntry = mRoster.getEntry(addressId);
                    ContentValues values = new ContentValues();
                    String name = rosterEntry.getUser();
                    String username = name.substring(0,
                            name.indexOf("@"));
                    String nickname = "";
                    // A null vCard, or one with a blank nickname, falls back to the username as
                    // the nickname.
                    VCard vCard = AppUtils.loadVCard(username);
                    if (vCard != null) {
                        nickname = vCard.getNickName();
                    }
                    if (AppUtils.isBlank(nickname)) {
                        nickname = username;
                    }
                    String path = AppUtils.saveAvatarFromCard(username, vCard);
                    NoticeLogger.info("username:" + username);
                    NoticeLogger.info("nickname:" + nickname);
                    NoticeLogger.info("path:" + path);
                    values.put("user_nick", nickname);
                    // The avatar path is written only when non-blank, so a contact without a saved
                    // avatar keeps its existing image column.
                    if (!AppUtils.isBlank(path)) {
                        values.put("head_iamge_local_path", path);
                    }
                    mSQLiteManage.updateContactByName(values,
                            username);
                }
                // Cleared only here, which is what enables the presence-based avatar checks in
                // presenceChanged.
                QPIApplication.isFirstLogin = false;
                Intent intent = new Intent();
                intent.setAction("load_vcard_done");
                sendBroadcast(intent);
            }
        }).start();
    }

    /**
     * Logging only; the actual setup happens in onCreate.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        NoticeLogger.infoWithTagLast(TAG, "ServiceDemo onStart");
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NoticeLogger.info("ServiceDemo onStartCommand");
        if (intent != null) {
            intent.getAction();
        }
        // START_NOT_STICKY means the system will not recreate the service after killing it unless
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Undoes onCreate's registrations: the tick receiver, the alarm and every listener that was
     * attached.
     */
    @Override
    public void onDestroy() {
        NoticeLogger.info("ServiceDemo onDestroy");
        // 取消定时器
        if (mAutoLoginReceiver != null) {
            // Skipping this would leak the runtime-registered TIME_TICK receiver past the
            // service's lifetime.
            unregisterReceiver(mAutoLoginReceiver);
            NoticeLogger.info("AutoLoginReceiver unregisterReceiver");
        }
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Cancelling works because this is the same PendingIntent that was passed to
        // setInexactRepeating.
        alarm.cancel(mPAlarmIntent);
        // 移除监听
        if (XmppManager.getConnection() != null) {
            // These removals target whatever connection XmppManager holds now, guarded by the same
            // null checks used when the listeners were added.
            if (mMyPacketListener != null) {
                XmppManager.getConnection().removePacketListener(
                        mMyPacketListener);
            }
            if (mChatManager != null) {
                mChatManager.removeChatListener(mSingleChatListener);
            }
            if (mFileTransferManager != null) {
                mFileTransferManager
                        .removeFileTransferListener(mFileTransferListener);
            }
        }
        // Uses the connection saved at registration, since invitation listeners were added on that
        // specific connection.
        if (mInvitationConnection != null) {
            try {
                MultiUserChat.removeInvitationListener(mInvitationConnection, mMultiInvitationListener);
            } catch (NullPointerException e) {
                // Smack 4.0.7：连接关闭时邀请监视已取消，若已被回收，移除会在新建的空监视上抛空指针
                NoticeLogger.info("邀请监听已随连接关闭取消");
            }
        }
        // The roster and its listener are both set only when a connection existed in onCreate.
        if (mRoster != null && mRosterListener != null) {
            mRoster.removeRosterListener(mRosterListener);
        }
        super.onDestroy();
    }

    /**
     * 定时监测xmpp连接状态
     */
    public class AutoLoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = null;
            if (intent != null) {
                action = intent.getAction();
            }
            // Fires once a minute while the service is registered. Other or null actions are
            // ignored.
            if (Intent.ACTION_TIME_TICK.equals(action)) { // 定时检查广播
                NoticeLogger.info("TIME :isServiceRunning");
                // No ping is attempted without network connectivity.
                if (AppUtils.isNetworkConnected(QPIApplication.context)) {
                    // The ping is sent on a new thread because onReceive runs on the main thread
                    // and must not do network I/O.
                    new Thread() {
                        @Override
                        public void run() {
                            if (XmppManager.mXMPPConnection != null
                                    && XmppManager.mXMPPConnection.isConnected()) {
                                NoticeLogger.info("发送ping");
                                // A Ping IQ on a connected session keeps it active. A
                                // NotConnectedException from a connection that drops in between is
                                // only printed.
                                Ping ping = new Ping();
                                try {
                                    XmppManager.mXMPPConnection.sendPacket(ping);
                                } catch (SmackException.NotConnectedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
                }
            }
        }
    }
}
