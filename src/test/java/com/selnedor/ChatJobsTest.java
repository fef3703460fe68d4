package com.selnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selnedor.model.ChatMessage;
import com.selnedor.model.ContactItem;
import com.selnedor.model.Friend;
import com.selnedor.openfire.PushService;
import com.selnedor.openfire.XmppHelper;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.ui.AddMultiChatMember;
import com.selnedor.ui.ChatActivity;
import com.selnedor.ui.ChatFuncPageActivity;
import com.selnedor.ui.LeaveApproveActivity;
import com.selnedor.ui.TaskApproveActivity;
import com.selnedor.ui.OrderRushActivity;
import com.selnedor.ui.WebViewActivity;
import com.selnedor.ui.homepage.ServiceActivity;
import com.selnedor.ui.contact.ContactActivity;
import com.selnedor.ui.contact.NewFriendActivity;
import com.selnedor.ui.contact.SearchUserActivity;
import com.selnedor.ui.mine.ModifyNickNameActivity;
import com.selnedor.ui.mine.PersonalInfoActivity;
import com.selnedor.ui.recent.RecentContactActivity;
import com.selnedor.ui.contact.UserDetailActivity;
import com.selnedor.util.AppConstants;
import com.selnedor.util.AppUtils;
import com.selnedor.util.DatabaseHelper;
import com.talvifen.application.QPIApplication;
import com.talvifen.maintain.ui.OrderDetailActivity;
import com.talvifen.net.HttpUtil;
import com.talvifen.net.ServerAddress;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.verification.data.sync.FullSyncTask;

import device.PhoneMicrophone;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import qpistub.Main;
import qpistub.Store;

/**
 * Chat between the data file's users demo and tech against prosody on 127.0.0.1:5222 (started by
 * stubs/server/services.sh, as .ci/run does before the tests). The app is demo: it logs in with the account the
 * app's login saved, its PushService listens, and its screens send. tech is the other phone: a plain Smack client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QPIApplication.class)
public class ChatJobsTest {

	private static final String DOMAIN = "127.0.0.1";

	private Application app;
	private XMPPTCPConnection tech;

	@Before
	public void setUp() throws Exception {
		Main.start();
		app = RuntimeEnvironment.getApplication();
		QPIApplication.context = app;
		QPIApplication.sharedPreferences = app.getSharedPreferences(QPIApplication.sharedPreferencesName, 0);
		QPIApplication.sharedPreferences.edit().putString("userId", "1001").putString("userAccount", "demo")
				.putString("account_pn", "demo").putString("password_pn", "demo123").commit();
		DatabaseHelper.clearInstance(); // the screens' shared helper, on this test's database
		// The app's log-in, as PNBaseActivity.onResume starts it after the app's login.
		if (XmppManager.mXMPPConnection != null && XmppManager.mXMPPConnection.isConnected()) {
			XmppManager.mXMPPConnection.disconnect();
		}
		XmppManager.mXMPPConnection = null;
		XmppHelper.mXmppHelper = null;
		XmppHelper.getInstance().connect();
		await(() -> XmppManager.isLoggedIn() && DOMAIN.equals(QPIApplication.getPreference("service_name", "")));
		Robolectric.buildService(PushService.class).create();

		ConnectionConfiguration config = new ConnectionConfiguration(DOMAIN, 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		tech = new XMPPTCPConnection(config);
		tech.connect();
		tech.login("tech", "tech123");
	}

	@After
	public void tearDown() throws Exception {
		if (tech != null) {
			tech.disconnect();
		}
		if (XmppManager.mXMPPConnection != null && XmppManager.mXMPPConnection.isConnected()) {
			XmppManager.mXMPPConnection.disconnect();
		}
		XmppManager.mXMPPConnection = null;
	}

	/** ChatActivity sends to tech; tech's answer lands in demo's chat table through ChatMessageReceiver. */
	@Test
	public void chatBetweenTwoUsers() throws Exception {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		ChatManager.getInstanceFor(tech).addChatListener(new ChatManagerListener() {
			@Override
			public void chatCreated(Chat chat, boolean local) {
				chat.addMessageListener((c, m) -> {
					if (m.getBody() != null) {
						got.add(m.getFrom().split("/")[0] + ":" + m.getBody());
					}
				});
			}
		});
		ContactItem peer = new ContactItem();
		peer.setContactName("tech");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
				.putExtra("friend_name_key", peer).putExtra("my_account_key", "demo")).setup().get();
		((EditText) chat.findViewById(R.id.etMessage)).setText("hello tech");
		chat.findViewById(R.id.formclient_btsend).performClick();
		String in = null;
		for (int i = 0; i < 100 && in == null; i++) {
			ShadowLooper.idleMainLooper();
			in = got.poll(100, TimeUnit.MILLISECONDS);
		}
		assertEquals("demo@" + DOMAIN + ":hello tech", in);

		ChatManager.getInstanceFor(tech).createChat("demo@" + DOMAIN, null).sendMessage("hello demo");
		DatabaseHelper db = new DatabaseHelper(app, "demo");
		await(() -> bodies(db).contains("hello demo"));
		// the chat screen opened again shows the received message in its list
		Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
				.putExtra("friend_name_key", peer).putExtra("my_account_key", "demo")).setup();

		// demo logs out (the settings' logout), tech logs in on the same phone (QPILoginActivity saves the account):
		// the chat, logged out, logs in as tech, registers tech's phone-maker push, and tech's message reaches demo
		XmppManager.clearSavedAccount();
		assertFalse(XmppManager.isLoggedIn());
		QPIApplication.sharedPreferences.edit().putString("account_pn", "tech").putString("password_pn", "tech123").commit();
		XmppHelper.getInstance().connect();
		await(() -> XmppManager.isLoggedIn() && ("tech@" + DOMAIN).equals(AppUtils.getCurrentJid()));
		Store store = Main.start().store;
		await(() -> !store.where("deviceStates", d -> Store.str(d, "message").contains("\"userid\":\"tech\"")).isEmpty());
		ConnectionConfiguration config = new ConnectionConfiguration(DOMAIN, 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection demo = new XMPPTCPConnection(config);
		demo.connect();
		demo.login("demo", "demo123");
		ChatManager.getInstanceFor(demo).addChatListener((c, local) -> c.addMessageListener((x, m) -> got.add(m.getFrom().split("/")[0] + ":" + m.getBody())));
		ContactItem demoItem = new ContactItem();
		demoItem.setContactName("demo");
		ChatActivity techChat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
				.putExtra("friend_name_key", demoItem).putExtra("my_account_key", "tech")).setup().get();
		String text = "hello demo " + System.currentTimeMillis();
		((EditText) techChat.findViewById(R.id.etMessage)).setText(text);
		techChat.findViewById(R.id.formclient_btsend).performClick();
		String back = null;
		for (int i = 0; i < 100 && !("tech@" + DOMAIN + ":" + text).equals(back); i++) {
			ShadowLooper.idleMainLooper();
			back = got.poll(100, TimeUnit.MILLISECONDS);
		}
		demo.disconnect();
		assertEquals("tech@" + DOMAIN + ":" + text, back);
	}

	/** A room made the way ContactActivity makes it; ChatActivity joins it, invites tech, and talks in it. */
	@Test
	public void groupChat() throws Exception {
		// ContactActivity names a room after its members; the time keeps each run's room new (rooms persist).
		String room = "demo、tech" + System.currentTimeMillis() + "@conference." + DOMAIN;
		BlockingQueue<String> invited = new LinkedBlockingQueue<>();
		MultiUserChat.addInvitationListener(tech, (conn, r, inviter, reason, password, message) -> invited.add(r));
		assertEquals("creat_room_success", XmppManager.createRoom(room, "demo"));

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
				.putExtra("multi_chat_key", "multi_chat").putExtra("multi_chat_room_jid", room)
				.putExtra("my_account_key", "demo").putExtra("multi_chat_member_name", new String[]{"tech"}))
				.setup().get();
		String r = null;
		for (int i = 0; i < 100 && r == null; i++) {
			ShadowLooper.idleMainLooper();
			r = invited.poll(100, TimeUnit.MILLISECONDS);
		}
		assertEquals(room, r);
		MultiUserChat muc = new MultiUserChat(tech, room);
		BlockingQueue<String> said = new LinkedBlockingQueue<>();
		muc.addMessageListener(p -> {
			if (((Message) p).getBody() != null) {
				said.add(((Message) p).getBody());
			}
		});
		muc.join("tech");

		((EditText) chat.findViewById(R.id.etMessage)).setText("hello room");
		chat.findViewById(R.id.formclient_btsend).performClick();
		String m = null;
		for (int i = 0; i < 100 && !"hello room".equals(m); i++) {
			ShadowLooper.idleMainLooper();
			m = said.poll(100, TimeUnit.MILLISECONDS);
		}
		assertEquals("hello room", m);
	}

	/** UserDetailActivity adds tech; tech accepts and asks back; the app's packet listener accepts: both see each other. */
	/**
	 * A room tech makes and invites demo to: PushService's invitation listener joins it. tech's message there is kept
	 * under the room; the room's row in the recent conversations opens ChatActivity in group mode, which shows it and whose
	 * reply reaches the room. Reopened, the chat shows each message once (the room replays its history at each join) and
	 * tech's next one.
	 */
	@Test
	public void invitationJoinsTheRoom() throws Exception {
		String room = "tech、demo" + System.currentTimeMillis() + "@conference." + DOMAIN;
		MultiUserChat muc = new MultiUserChat(tech, room);
		muc.create("tech");
		muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		muc.invite("demo@" + DOMAIN, "work");
		await(() -> muc.getOccupants().contains(room + "/demo"));
		assertTrue(muc.getOccupants().contains(room + "/demo"));

		BlockingQueue<String> said = new LinkedBlockingQueue<>();
		muc.addMessageListener(p -> said.add(((Message) p).getFrom() + ":" + ((Message) p).getBody()));
		muc.sendMessage("hello group");
		DatabaseHelper db = new DatabaseHelper(app, "demo");
		await(() -> !db.loadGroupChatMessages(new ArrayList<ChatMessage>(), room).isEmpty());
		RecentContactActivity recent = Robolectric.buildActivity(RecentContactActivity.class).setup().get();
		ListView list = recent.findViewById(R.id.listView);
		View[] row = new View[1];
		await(() -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				row[0] = list.getAdapter().getView(i, null, list);
				if ("hello group".equals(((TextView) row[0].findViewById(R.id.tvEndChat)).getText().toString())) {
					return true;
				}
			}
			return false;
		});
		list.performItemClick(row[0], 0, 0);
		Intent open = Shadows.shadowOf(recent).getNextStartedActivity();
		assertEquals(room, open.getStringExtra("multi_chat_room_jid"));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		TextView title = chat.findViewById(R.id.tvTitle);
		await(() -> room.split("@")[0].contentEquals(title.getText()));
		await(() -> shown(chat).equals(Arrays.asList("hello group")));
		((EditText) chat.findViewById(R.id.etMessage)).setText("hello tech");
		chat.findViewById(R.id.formclient_btsend).performClick();
		await(() -> said.contains(room + "/demo:hello tech"));
		ChatActivity again = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		await(() -> room.split("@")[0].contentEquals(((TextView) again.findViewById(R.id.tvTitle)).getText()));
		muc.sendMessage("bye");
		await(() -> shown(again).equals(Arrays.asList("hello group", "hello tech", "bye")));
	}

	/** An invitation to a room with a password carries it (prosody adds it); PushService's listener joins with it. */
	@Test
	public void invitationJoinsThePasswordRoom() throws Exception {
		String room = "tech、demo" + System.currentTimeMillis() + "@conference." + DOMAIN;
		MultiUserChat muc = new MultiUserChat(tech, room);
		muc.create("tech");
		Form form = muc.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_roomsecret", "lift 2");
		muc.sendConfigurationForm(form);
		muc.invite("demo@" + DOMAIN, "work");
		await(() -> muc.getOccupants().contains(room + "/demo"));
	}

	/** The messages a chat screen lists. */
	static List<String> shown(ChatActivity chat) {
		ListView rows = ((PullToRefreshListView) chat.findViewById(R.id.chatListview)).getRefreshableView();
		List<String> msgs = new ArrayList<>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (rows.getAdapter().getItem(i) instanceof ChatMessage) {
				msgs.add(((ChatMessage) rows.getAdapter().getItem(i)).getMsg());
			}
		}
		return msgs;
	}

	@Test
	public void contactsSeeEachOther() throws Exception {
		Roster techRoster = tech.getRoster();
		techRoster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		ContactItem peer = new ContactItem();
		peer.setContactName("tech");
		UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class,
				new Intent(app, UserDetailActivity.class).putExtra("contact", peer).putExtra("flag", "add_to_contacts"))
				.setup().get();
		ListView list = detail.findViewById(R.id.listView);
		View row = list.getAdapter().getView(1, null, list);
		Button add = row.findViewById(R.id.button);
		assertNotNull(add);
		add.performClick();
		Dialog adding = ShadowDialog.getLatestDialog();
		assertTrue(adding.isShowing()); // the main thread is not held while the server answers
		await(() -> !adding.isShowing());
		await(() -> techRoster.getEntry("demo@" + DOMAIN) != null || asks(techRoster));
		techRoster.createEntry("demo@" + DOMAIN, "demo", new String[]{"Friends"});

		Roster demoRoster = XmppManager.getConnection().getRoster();
		await(() -> both(demoRoster, "tech@" + DOMAIN) && both(techRoster, "demo@" + DOMAIN));
		assertTrue(new DatabaseHelper(app, "demo").isContactExist("tech"));
	}

	/**
	 * tech's leave request reaches the server, which sends demo (a manager of tech's project) the approval message;
	 * ChatMessageReceiver makes it a row of demo's approvals, and agreeing to it there changes the request on the server.
	 * So does tech's application to close task T1 (a record marked closed): demo agrees in the task approvals.
	 */
	@Test
	public void workMessageBecomesApproval() throws Exception {
		String id = "V" + System.currentTimeMillis();
		HttpUtil.postForm("http://127.0.0.1:5902/qpi/sync_SyncTbpVacation_uploadVacationRecordTI.do", java.util.Map.of(
				"recordId", id, "userId", "1002", "type", "1", "beginTime", "2026-12-20 09:00:00", "endTime", "2026-12-21 18:00:00",
				"vacationDay", "2", "recordDesc", "family")).close();
		DatabaseHelper db = new DatabaseHelper(app, "demo");
		await(() -> db.isApproveExist(id));
		LeaveApproveActivity approve = Robolectric.buildActivity(LeaveApproveActivity.class).setup().get();
		ListView list = approve.findViewById(R.id.lstv_approve_list);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_approve_agree).performClick();
		Store store = Main.start().store;
		await(() -> "1".equals(Store.str(store.one("leaveRecords", "recordId", id), "status")));
		assertEquals("1001", Store.str(store.one("leaveRecords", "recordId", id), "confirmUserId"));

		String record = "C" + System.currentTimeMillis();
		HttpUtil.postForm("http://127.0.0.1:5902/qpi/sync_SyncDailyTask_uploadRecordTI.do", java.util.Map.of(
				"taskId", "T1", "recordId", record, "inspectAccount", "tech", "isClosed", "1", "closeType", "CR1", "record", "twice")).close();
		await(() -> new DatabaseHelper(app, "demo").isCloseTaskExist("T1"));
		new FullSyncTask(app, null).run(); // demo's standards, which the task approvals list with the task
		TaskApproveActivity tasks = Robolectric.buildActivity(TaskApproveActivity.class).setup().get();
		ListView rows = tasks.findViewById(R.id.task_approve_list);
		await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_task_list_item_qualified).performClick();
		await(() -> "2".equals(Store.str(store.one("qpiDetails", "detailId", record), "closeState")));
		assertEquals("2", Store.str(store.one("qpiTasks", "taskId", "T1"), "isClosed"));
		store.one("qpiTasks", "taskId", "T1").remove("isClosed"); // T1 open again for the other tests
	}

	/** TaskApproveActivity, open, lists a close application that arrives while it is shown. */
	@Test
	public void taskApprovalArrivesWhileShown() throws Exception {
		new FullSyncTask(app, null).run();
		TaskApproveActivity tasks = Robolectric.buildActivity(TaskApproveActivity.class).setup().get();
		ListView rows = tasks.findViewById(R.id.task_approve_list);
		await(() -> !ShadowDialog.getLatestDialog().isShowing()); // its first load, before the application
		assertEquals(0, rows.getAdapter().getCount());
		String record = "C" + System.currentTimeMillis();
		HttpUtil.postForm("http://127.0.0.1:5902/qpi/sync_SyncDailyTask_uploadRecordTI.do", java.util.Map.of(
				"taskId", "T1", "recordId", record, "inspectAccount", "tech", "isClosed", "1", "closeType", "CR1", "record", "twice")).close();
		await(() -> rows.getAdapter().getCount() > 0);
		Store store = Main.start().store;
		store.one("qpiDetails", "detailId", record).addProperty("closeState", "3"); // handled, and T1 open again
		store.one("qpiTasks", "taskId", "T1").remove("isClosed");
	}

	/** TaskApproveActivity: an agree that cannot reach the server (the phone offline) shows the failure, not success. */
	@Test
	public void taskApprovalOfflineShowsFailure() throws Exception {
		String record = "C" + System.currentTimeMillis();
		HttpUtil.postForm("http://127.0.0.1:5902/qpi/sync_SyncDailyTask_uploadRecordTI.do", java.util.Map.of(
				"taskId", "T1", "recordId", record, "inspectAccount", "tech", "isClosed", "1", "closeType", "CR1", "record", "twice")).close();
		await(() -> new DatabaseHelper(app, "demo").isCloseTaskExist("T1"));
		new FullSyncTask(app, null).run();
		TaskApproveActivity tasks = Robolectric.buildActivity(TaskApproveActivity.class).setup().get();
		ListView rows = tasks.findViewById(R.id.task_approve_list);
		await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		System.setProperty("qpi.server.host", "127.0.0.2"); // nothing answers there
		try {
			rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_task_list_item_qualified).performClick();
			await(() -> "审核失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("qpi.server.host", "127.0.0.1");
		}
		Store store = Main.start().store;
		store.one("qpiDetails", "detailId", record).addProperty("closeState", "3"); // handled, and T1 open again
		store.one("qpiTasks", "taskId", "T1").remove("isClosed");
	}

	/** TaskApproveActivity: a row's detail, fetched from the server, keeps the name of the person to be fined. */
	@Test
	public void taskApprovalDetailKeepsPunishedName() throws Exception {
		String record = "C" + System.currentTimeMillis();
		HttpUtil.postForm("http://127.0.0.1:5902/qpi/sync_SyncDailyTask_uploadRecordTI.do", java.util.Map.of("taskId", "T1",
				"recordId", record, "inspectAccount", "tech", "isClosed", "1", "closeType", "CR1", "toPunishUserName", "Tech Li")).close();
		await(() -> new DatabaseHelper(app, "demo").isCloseTaskExist("T1"));
		new FullSyncTask(app, null).run();
		app.getContentResolver().delete(QPIPhoneProvider.TASK_DETAIL_URI, "serverTaskDetailId=?", new String[] { record }); // not on the phone yet
		TaskApproveActivity tasks = Robolectric.buildActivity(TaskApproveActivity.class).setup().get();
		ListView rows = tasks.findViewById(R.id.task_approve_list);
		await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
		await(() -> Shadows.shadowOf(tasks).peekNextStartedActivity() != null); // the detail opens once fetched
		try (android.database.Cursor c = app.getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI,
				new String[] { "punishAccountName" }, "serverTaskDetailId=?", new String[] { record }, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Tech Li", c.getString(0));
		}
		Store store = Main.start().store;
		store.one("qpiDetails", "detailId", record).addProperty("closeState", "3"); // handled, and T1 open again
		store.one("qpiTasks", "taskId", "T1").remove("isClosed");
	}

	/** SearchUserActivity finds tech through the Openfire user search (stubs/server) and opens the add-friend page. */
	@Test
	public void searchFindsUser() throws Exception {
		SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().get();
		((EditText) search.findViewById(R.id.et_search)).setText("tech");
		search.findViewById(R.id.tvRight).performClick();
		ShadowActivity shadow = Shadows.shadowOf(search);
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadow.getNextStartedActivity()) != null);
		assertEquals(UserDetailActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("add_to_contacts", next[0].getStringExtra("flag"));
	}

	/** A message from tech shows in the recent conversations with its text. */
	@Test
	public void recentConversationsShowTheLastMessage() throws Exception {
		String text = "recent " + System.currentTimeMillis();
		ChatManager.getInstanceFor(tech).createChat("demo@" + DOMAIN, null).sendMessage(text);
		DatabaseHelper db = new DatabaseHelper(app, "demo");
		await(() -> bodies(db).contains(text));
		RecentContactActivity recent = Robolectric.buildActivity(RecentContactActivity.class).setup().get();
		ListView list = recent.findViewById(R.id.listView);
		await(() -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (text.equals(((TextView) row.findViewById(R.id.tvEndChat)).getText().toString())) {
					return true;
				}
			}
			return false;
		});
	}

	/** ModifyNickNameActivity saves demo's nickname in demo's vCard, which tech then reads. */
	@Test
	public void nicknameSavedInVCard() throws Exception {
		String nick = "Demo " + System.currentTimeMillis() % 1000;
		ModifyNickNameActivity a = Robolectric.buildActivity(ModifyNickNameActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_search)).setText(nick);
		a.findViewById(R.id.tvRight).performClick();
		await(() -> a.isFinishing());
		VCard card = new VCard();
		card.load(tech, "demo@" + DOMAIN);
		assertEquals(nick, card.getNickName());
	}

	/**
	 * OrderRushActivity's sync button has the server push the free orders over XMPP (ChatMessageReceiver keeps them
	 * as order-rush rows); grabbing one takes it on the server, dispatched to the user, and opens the order.
	 */
	@Test
	public void orderRushGrabbed() throws Exception {
		String id = "R-RUSH-" + System.currentTimeMillis();
		Store store = Main.start().store;
		store.put("repairOrders", "receiptsId", Store.rec("receiptsId", id, "receiptsCode", "WX" + id,
				"categoryName", "Plumbing", "location", "Hall", "receiptState", "0", "projectId", "P1",
				"projectName", "North Park", "currid", "", "taskDesc", "Blocked drain", "submitDate", "2026-12-16 09:00:00"));
		ContentValues sign = new ContentValues();
		sign.put("userAccount", "demo");
		sign.put("signIn", 1);
		sign.put("isSuccess", 1);
		app.getContentResolver().insert(QPIPhoneProvider.SIGN_URI, sign);
		OrderRushActivity rush = Robolectric.buildActivity(OrderRushActivity.class,
				new Intent(app, OrderRushActivity.class).putExtra("my_account_key", "demo")).setup().get();
		rush.findViewById(R.id.btnMid).performClick();
		ListView list = ((PullToRefreshListView) rush.findViewById(R.id.chatListview)).getRefreshableView();
		View[] row = new View[1];
		await(() -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				row[0] = list.getAdapter().getView(i, null, list);
				if (id.equals(row[0].findViewById(R.id.tv_task_list_item_QPINumber).getTag())) {
					return true;
				}
			}
			return false;
		});
		row[0].findViewById(R.id.btn_task_list_item_qualified).performClick();
		await(() -> "1001".equals(Store.str(store.one("repairOrders", "receiptsId", id), "currid")));
		assertEquals("dispatched to the user who took it", "1", Store.str(store.one("repairOrders", "receiptsId", id), "receiptState"));
		Intent[] next = new Intent[1];
		await(() -> (next[0] = Shadows.shadowOf(rush).getNextStartedActivity()) != null);
		assertEquals(OrderDetailActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(id, next[0].getStringExtra("repairOrderId"));
	}

	/** A feedback order from the CRM whose text has no "：" part is kept as demo's feedback order. */
	@Test
	public void feedbackOrderWithPlainTextSaved() throws Exception {
		String id = "FB" + System.currentTimeMillis();
		Message m = new Message("demo@" + DOMAIN, Message.Type.chat);
		m.setBody("Please check the lift");
		JivePropertiesManager.addProperty(m, "MessageType", "crmFeedBackTask");
		JivePropertiesManager.addProperty(m, "recordId", id);
		ChatManager.getInstanceFor(tech).createChat("demo@" + DOMAIN, null).sendMessage(m);
		await(() -> {
			android.database.Cursor c = app.getContentResolver().query(QPIPhoneProvider.FEEDBACK_ORDER_URI, null,
					"feedbackOrderId=?", new String[] { id }, null);
			try {
				return c != null && c.moveToFirst();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		});
	}

	/**
	 * A second order-rush push for an order whose flow no longer holds the kept one is not saved: only the order's own
	 * chat row is rolled back, demo's other chats stay.
	 */
	@Test
	public void orderRushNotSavedKeepsOtherChats() throws Exception {
		String text = "keep " + System.currentTimeMillis();
		Chat chat = ChatManager.getInstanceFor(tech).createChat("demo@" + DOMAIN, null);
		chat.sendMessage(text);
		DatabaseHelper db = new DatabaseHelper(app, "demo");
		await(() -> bodies(db).contains(text));
		String id = "R-FLOW-" + System.currentTimeMillis();
		for (String flow : new String[] { "A,B", "C" }) {
			Message m = new Message("demo@" + DOMAIN, Message.Type.chat);
			m.setBody("Blocked drain");
			JivePropertiesManager.addProperty(m, "MessageType", "acquireMaintainTask");
			JivePropertiesManager.addProperty(m, "receiptsId", id);
			JivePropertiesManager.addProperty(m, "repairRecordId", "RR" + id);
			JivePropertiesManager.addProperty(m, "selectProc", flow);
			chat.sendMessage(m);
		}
		BooleanSupplier orderKept = () -> {
			android.database.Cursor c = app.getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_URI, null,
					"repairOrderId=?", new String[] { id }, null);
			boolean kept = c != null && c.getCount() > 0;
			if (c != null) {
				c.close();
			}
			return kept;
		};
		BooleanSupplier rushRowGone = () -> {
			android.database.Cursor c = db.getReadableDatabase().rawQuery(
					"select count(*) from chat_record_table where task_id=?", new String[] { id });
			c.moveToFirst();
			boolean gone = c.getInt(0) == 0;
			c.close();
			return gone;
		};
		await(() -> orderKept.getAsBoolean() && (rushRowGone.getAsBoolean() || !bodies(db).contains(text)));
		assertTrue("the other chat is kept", bodies(db).contains(text));
	}

	/**
	 * The service tab lists the server's public accounts; one opens its chat with the account's custom menu (from
	 * the Openfire menu servlet), whose view button opens its page in WebViewActivity.
	 */
	@Test
	public void publicAccountMenuOpensWebPage() throws Exception {
		ServiceActivity service = Robolectric.buildActivity(ServiceActivity.class).setup().get();
		GridView grid = service.findViewById(R.id.gridview);
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		grid.performItemClick(null, 0, 0);
		Intent open = Shadows.shadowOf(service).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		TextView first = chat.findViewById(R.id.tvCustomMenu1);
		await(() -> "Staff".contentEquals(first.getText()));
		chat.findViewById(R.id.customMenu1).performClick();
		Intent web = Shadows.shadowOf(chat).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra(WebViewActivity.WEB_VIEW_URL).endsWith("/list.html?userAccount=demo"));
	}

	/**
	 * tech asks demo to be friends (a subscribe presence); the request lands in demo's new friends, which the contacts'
	 * first row opens; accepting it there makes both rosters hold each other and tells tech.
	 */
	@Test
	public void friendRequestAccepted() throws Exception {
		// prosody keeps rosters between runs: start with neither holding the other
		Roster demoRoster = XmppManager.getConnection().getRoster();
		Roster techRoster = tech.getRoster();
		for (Roster r : new Roster[] { demoRoster, techRoster }) {
			RosterEntry e = r.getEntry((r == demoRoster ? "tech@" : "demo@") + DOMAIN);
			if (e != null) {
				r.removeEntry(e);
			}
		}
		await(() -> demoRoster.getEntry("tech@" + DOMAIN) == null && techRoster.getEntry("demo@" + DOMAIN) == null);
		techRoster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		ChatManager.getInstanceFor(tech).addChatListener((chat, local) -> chat.addMessageListener((c, m) -> {
			if (m.getBody() != null) {
				got.add(m.getBody());
			}
		}));
		techRoster.createEntry("demo@" + DOMAIN, "tech", new String[] { "Friends" });
		DatabaseHelper db = new DatabaseHelper(app, "demo");
		await(() -> db.isNewFriendExist("tech"));

		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
		ListView list = contacts.findViewById(R.id.listView);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent open = Shadows.shadowOf(contacts).getNextStartedActivity();
		assertEquals(NewFriendActivity.class.getName(), open.getComponent().getClassName());
		NewFriendActivity requests = Robolectric.buildActivity(NewFriendActivity.class, open).setup().get();
		ListView rows = requests.findViewById(R.id.listView);
		await(() -> rows.getAdapter().getCount() > 0);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("tech", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		PacketInterceptor slow = p -> { // a slow server: the roster request takes 3 s
			try { Thread.sleep(3000); } catch (InterruptedException e) { }
		};
		XmppManager.getConnection().addPacketInterceptor(slow, new PacketTypeFilter(RosterPacket.class));
		long tap = System.currentTimeMillis();
		row.findViewById(R.id.tv_status).performClick();
		assertTrue(System.currentTimeMillis() - tap < 2000); // the main thread is not held while the server answers

		await(() -> both(demoRoster, "tech@" + DOMAIN) && both(techRoster, "demo@" + DOMAIN));
		XmppManager.getConnection().removePacketInterceptor(slow);
		String said = null;
		for (int i = 0; i < 50 && said == null; i++) {
			ShadowLooper.idleMainLooper();
			said = got.poll(100, TimeUnit.MILLISECONDS);
		}
		assertNotNull(said);
		await(() -> db.isContactExist("tech"));
	}

	/** Clearing the new friends reloads the list; a layout while the table is read finds the rows it was told of. */
	@Test
	public void newFriendsClearedWhileLaidOut() throws Exception {
		Friend asks = new Friend();
		asks.setFriendsName("tech");
		asks.setFriendStatus(1);
		new DatabaseHelper(app, "demo").insertNewFriend(asks);
		NewFriendActivity requests = Robolectric.buildActivity(NewFriendActivity.class).setup().get();
		ListView rows = requests.findViewById(R.id.listView);
		await(() -> rows.getAdapter().getCount() > 0);
		requests.findViewById(R.id.tvRight).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		while (ask.isShowing()) {
			Shadows.shadowOf(Looper.getMainLooper()).runOneTask(); // the tap, and no more
		}
		Thread.sleep(1000); // the reload reads the table; the phone lays the list out meanwhile
		rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom() + 1);
		await(() -> rows.getAdapter().getCount() == 0);
	}

	/**
	 * A voice note held on ChatActivity's talk button goes, tech being offline (the presence servlet answers prosody's
	 * presence), to the 9090 file servlet addressed to tech, and shows as sent: the phone's microphone recorded it as AMR
	 * (silence, 20 ms a frame, for as long as the button was held). The servlet passes it on: tech, logging in, gets the
	 * voice message from demo that prosody kept, whose address serves the note.
	 */
	@Test
	@Config(shadows = PhoneMicrophone.class)
	public void voiceMessageUploaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tech.disconnect();
		ContactItem peer = new ContactItem();
		peer.setContactName("tech");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
				.putExtra("friend_name_key", peer).putExtra("my_account_key", "demo")).setup().get();
		chat.findViewById(R.id.ib_set_voice).performClick();
		View say = chat.findViewById(R.id.button_say);
		say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
		say.performLongClick();
		Thread.sleep(1100);
		say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0));

		Store store = Main.start().store;
		JsonObject[] up = new JsonObject[1];
		await(() -> (up[0] = store.where("files", f -> ("tech@" + DOMAIN).equals(Store.str(f, "tousername"))
				&& new String(read(store.file(Store.str(f, "fileid"))), StandardCharsets.ISO_8859_1).startsWith("#!AMR\n"))
				.stream().findFirst().orElse(null)) != null);
		long held = (read(store.file(Store.str(up[0], "fileid"))).length - 6) / 32 * 20;
		assertTrue(held + " ms recorded", held >= 1000 && held < 5000);
		assertEquals("demo@" + DOMAIN, Store.str(up[0], "fromusername"));
		DatabaseHelper db = new DatabaseHelper(app, "demo");
		await(() -> {
			for (ChatMessage m : db.loadChatMessagesByContact(new ArrayList<ChatMessage>(), "tech", "demo", 0, 100)) {
				if ("voice_message".equals(m.getMsgType()) && "success".equals(m.getFlag())) {
					return true;
				}
			}
			return false;
		});
		BlockingQueue<Message> got = new LinkedBlockingQueue<>();
		ConnectionConfiguration config = new ConnectionConfiguration(DOMAIN, 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		tech = new XMPPTCPConnection(config);
		tech.connect();
		ChatManager.getInstanceFor(tech).addChatListener((c, local) -> c.addMessageListener((to, msg) -> got.add(msg)));
		tech.login("tech", "tech123");
		Message m;
		do {
			assertNotNull("no voice message for tech", m = got.poll(15, TimeUnit.SECONDS));
		} while (!m.getFrom().startsWith("demo@" + DOMAIN) || !String.valueOf(JivePropertiesManager.getProperty(m, "voice"))
				.endsWith("/" + Store.str(up[0], "fileid")));
		String voice = (String) JivePropertiesManager.getProperty(m, "voice");
		assertTrue(Arrays.equals(read(store.file(Store.str(up[0], "fileid"))),
				new java.net.URL(ServerAddress.resolve(voice)).openStream().readAllBytes()));
	}

	/** The chat's info page (opened as ChatActivity opens it for a one-to-one chat) clears the talk with tech. */
	@Test
	public void chatHistoryCleared() throws Exception {
		String text = "old " + System.currentTimeMillis();
		ChatManager.getInstanceFor(tech).createChat("demo@" + DOMAIN, null).sendMessage(text);
		DatabaseHelper db = new DatabaseHelper(app, "demo");
		await(() -> bodies(db).contains(text));
		ChatFuncPageActivity page = Robolectric.buildActivity(ChatFuncPageActivity.class,
				new Intent(app, ChatFuncPageActivity.class).putExtra("room_member", "tech").putExtra("my_account_key", "demo"))
				.setup().get();
		ListView list = page.findViewById(R.id.listView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(bodies(db).isEmpty());
	}

	/** A picture chosen in PersonalInfoActivity becomes demo's vCard avatar, which tech then reads. */
	@Test
	public void avatarSavedInVCard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff000000 | (int) (System.currentTimeMillis() & 0xffffff));
		info.onImageSelected(picture);
		byte[] saved = Files.readAllBytes(new File(AppConstants.AVATAR_ALBUM_PATH + "demo.bmp").toPath());
		assertTrue(saved.length > 0);
		VCard card = new VCard();
		card.load(tech, "demo@" + DOMAIN);
		assertTrue(Arrays.equals(saved, card.getAvatar()));
	}

	/**
	 * A room's member page (as ChatActivity opens it for a group) shows the members and the add and remove cells, no
	 * more; its add cell opens the contacts to pick more.
	 */
	@Test
	public void groupMembersAddOpensContacts() throws Exception {
		AddMultiChatMember members = Robolectric.buildActivity(AddMultiChatMember.class,
				new Intent(app, AddMultiChatMember.class).putExtra("room_member", new String[] { "tech" })).setup().get();
		GridView grid = members.findViewById(R.id.gvAddMember);
		int n = grid.getAdapter().getCount();
		assertEquals(3, n); // tech, add, remove
		grid.performItemClick(grid.getAdapter().getView(n - 2, null, grid), n - 2, 0);
		Intent pick = Shadows.shadowOf(members).getNextStartedActivity();
		assertEquals(ContactActivity.class.getName(), pick.getComponent().getClassName());
		assertTrue(pick.hasExtra("multi_chat_key"));
		assertEquals("tech", pick.getStringArrayExtra("room_member")[0]);
	}

	private static boolean asks(Roster r) {
		return r.getEntryCount() > 0;
	}

	private static boolean both(Roster r, String jid) {
		RosterEntry e = r.getEntry(jid);
		return e != null && e.getType() == RosterPacket.ItemType.both;
	}

	private static byte[] read(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return null;
		}
	}

	private static List<String> bodies(DatabaseHelper db) {
		List<String> out = new ArrayList<>();
		for (ChatMessage m : db.loadChatMessagesByContact(new ArrayList<ChatMessage>(), "tech", "demo", 0, 100)) {
			out.add(m.getMsg());
		}
		return out;
	}

	/** Idles the main looper until the condition holds (background threads talk to prosody meanwhile). */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", done.getAsBoolean());
	}
}
