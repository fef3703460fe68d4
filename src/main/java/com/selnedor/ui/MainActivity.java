package com.selnedor.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.talvifen.application.QPIApplication;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.pn.R;
import com.talvifen.ui.QPISettingActivity;
import com.talvifen.ui.ShakeBeaconScanner;
import com.talvifen.ui.checkpoint.QPICheckPointTaskListActivity;
import com.talvifen.verification.data.sync.TaskSyncManager;
import com.selnedor.model.ContactItem;
import com.selnedor.openfire.XmppHelper;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.ui.contact.UserDetailActivity;
import com.selnedor.ui.homepage.HomePageActivity2;
import com.selnedor.ui.recent.RecentContactActivity;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.AppUtils;
import com.selnedor.util.NoticeLogger;

import java.io.UnsupportedEncodingException;

import org.jivesoftware.smack.packet.Presence;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MainActivity extends TabActivity implements OnCheckedChangeListener {
	private ActionReceiver receiver = null;
	private XmppHelper mXMPPHelper;
	private static final String TAB_TAG_MINE = "mineTag";
	private static final String TAB_TAG_FRIENDS = "friendsTag";
	private static final String TAB_TAG_CONTACT = "contactTag";
	private static final String TAB_TAG_SERVICE = "serviceTag";
	private Intent mineIntent, friendsIntent, serviceIntent, contactIntent;
	private TabHost mHost;
	private RadioButton tab_friends, tab_contact, tab_mine;
	private NotificationManager mNotificationManager;
	private TextView tv_friends = null, tv_contact = null,
			tv_mine = null;
	private RelativeLayout mMesLayout;
	private TextView resultText;
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private IntentFilter[] mFilters;
	private String[][] mTechLists;

	private DatabaseHelper sqlite = null;

	private static String loginResult = null;
	private static final int CHECK_VERSION = 1;

	private SharedPreferences sharedPreferences;
	private String account = null;

	/** 摇一摇信标扫描器 */
	private ShakeBeaconScanner sensorManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NoticeLogger.info("main onCreate");

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null) {
			Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pendingIntent = PendingIntent.getActivity(this, 0, intent,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
			IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
			ndef.addCategory("*/*");
			try {
				ndef.addDataType("text/plain");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				e.printStackTrace();
			}
			mFilters = new IntentFilter[] { ndef };
			mTechLists = new String[][]{ 
					new String[]{ MifareClassic.class.getName() }, 
					new String[]{ NfcA.class.getName() }
			};
		}

		this.sharedPreferences = QPIApplication.sharedPreferences;
		setContentView(R.layout.activity_main2);

		initViews();
		initIntents();
		initTabs();
		handleIntentData(getIntent());
		sensorManager = new ShakeBeaconScanner(this, onBeaconClickListener);
		
		UserActionLog.deleteOldLogs();
	}

	/**
	 * 初始化布局控件
	 */
	private void initViews() {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mXMPPHelper = XmppHelper.getInstance();

		// 取得当前用户账户信息
		account = QPIApplication.sharedPreferences.getString("userAccount", "");

		tab_friends = (RadioButton) findViewById(R.id.tab_friends);
		tab_contact = (RadioButton) findViewById(R.id.tab_contact);
		tab_mine = (RadioButton) findViewById(R.id.tab_mine);

		tv_friends = (TextView) findViewById(R.id.tv_friends);
		tv_contact = (TextView) findViewById(R.id.tv_contact);
		tv_mine = (TextView) findViewById(R.id.tv_mine);

		mMesLayout = (RelativeLayout) findViewById(R.id.rl_contact);
		LinearLayout triggerLayout = (LinearLayout) findViewById(R.id.test);
		sqlite = new DatabaseHelper(getApplicationContext(), account);
		int count = sqlite.countPendingFriendRequests();
		if (count > 0) {
			tv_contact.setVisibility(View.VISIBLE);
			tv_contact.setText(count + "");
		} else {
			tv_contact.setVisibility(View.GONE);
		}
		// 判断是否有显示新版本
		if (AppUtils.getBooleanPref(this, "has_new_version", false)) {
			tv_mine.setVisibility(View.VISIBLE);
		}

		tab_friends.setOnCheckedChangeListener(this);
		tab_contact.setOnCheckedChangeListener(this);
		tab_mine.setOnCheckedChangeListener(this);
		if (receiver == null) {
			receiver = new ActionReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selnedor.ui.dismiss.new.friend");
		filter.addAction("com.selnedor.ui.add.new.friend");
		filter.addAction("com.selnedor.ui.file.online");
		filter.addAction("com.selnedor.ui.chatmessage");

		filter.addAction("com.selnedor.ui.has.new.version.unread");
		filter.addAction("com.selnedor.ui.dismiss.new.version");
		filter.addAction("com.selnedor.ui.has.new.version.without_voice");
		filter.addAction("EXIT APP ACTION");
		filter.addAction("FINISH ACTIVITY BROADCAST ACTION");

		filter.addAction("ttttt");
		com.talvifen.util.AppUtils.registerAppReceiver(this, receiver, filter);

		NoticeLogger.info("注册完MainActivity2提示广播！");

		loginResult = getIntent().getStringExtra("login_result");

		setLoginResult(loginResult);
	}

	public static void setLoginResult(String result) {
		loginResult = result;
	}

	/**
	 * 初始化intent
	 */
	private void initIntents() {
		friendsIntent = new Intent(this, HomePageActivity2.class);
		contactIntent = new Intent(this, RecentContactActivity.class);
		mineIntent = new Intent(this, QPISettingActivity.class);
		serviceIntent = new Intent(this, com.selnedor.ui.homepage.ServiceActivity.class);
	}

	/**
	 * 初始化Tabs
	 */
	private void initTabs() {
		mHost = getTabHost();
		mHost.addTab(mHost.newTabSpec(TAB_TAG_FRIENDS).setContent(friendsIntent)
				.setIndicator(""));
		mHost.addTab(mHost.newTabSpec(TAB_TAG_CONTACT).setContent(contactIntent)
				.setIndicator(""));
		mHost.addTab(mHost.newTabSpec(TAB_TAG_SERVICE).setContent(serviceIntent)
				.setIndicator(""));
		mHost.addTab(mHost.newTabSpec(TAB_TAG_MINE).setContent(mineIntent)
				.setIndicator(""));
		mHost.setCurrentTabByTag(TAB_TAG_FRIENDS);
		tab_friends.setChecked(true);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.tab_friends:
			if (isChecked) {
				mHost.setCurrentTabByTag(TAB_TAG_FRIENDS);
				tab_contact.setChecked(false);
				tab_mine.setChecked(false);
				break;
			}
		case R.id.tab_contact:
			if (isChecked) {
				mHost.setCurrentTabByTag(TAB_TAG_CONTACT);
				tab_friends.setChecked(false);
				tab_mine.setChecked(false);
				break;
			}
		case R.id.tab_mine:
			if (isChecked) {
				mHost.setCurrentTabByTag(TAB_TAG_MINE);
				tab_contact.setChecked(false);
				tab_friends.setChecked(false);
				break;
			}
		}

	}

	@Override
	protected void onResume() {
		NoticeLogger.info("main onResume");
		mNotificationManager.cancelAll();
		int newMsgNum = sqlite.countUnreadMessages(null);
		int newTaskNum = sqlite.countPendingTasks();
		int num = newMsgNum + newTaskNum;
		if (num > 0) {
			tv_contact.setVisibility(View.VISIBLE);
			tv_contact.setText(num + "");
		} else {
			tv_contact.setVisibility(View.GONE);
		}

		if (nfcAdapter != null && null != pendingIntent) {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, mFilters, mTechLists);
		}

		// 读取NFC标签数据
		if (mIsFirst) {
			mIsFirst = false;
			String action = getIntent().getAction();
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
				String nfcData = readNfcText(getIntent());
				openCheckPointTask(nfcData);
			}
		}

		// 启动信标扫描
		sensorManager.startSensing();
		
		if (QPIApplication.checkFirstLogin()) {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					TaskSyncManager manager = new TaskSyncManager(MainActivity.this, null);
					manager.markOverdueTasks();
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NoticeLogger.info("main onDestroy");
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mNotificationManager.cancelAll();
		handleIntentData(intent);

		// 读取NFC标签数据
		String action = intent.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			String nfcData = readNfcText(intent);
			openCheckPointTask(nfcData);
		}
	}

	/**
	 * 处理值传过来的数据
	 * 
	 * @param intent
	 */
	private void handleIntentData(Intent intent) {
		String scheme = intent.getScheme();
		Uri uri = intent.getData();

		if (uri != null && null != uri && "mypropertynotice".equals(scheme)) {

			String tValue = uri.getQueryParameter("parm1");
			NoticeLogger.info("tValue:" + tValue);

			ContactItem contact = new ContactItem();
			contact.setContactName(tValue);

			Intent iIntent = new Intent(MainActivity.this,
					UserDetailActivity.class);
			iIntent.putExtra("contact", contact);
			iIntent.putExtra("flag", "to_add_service");
			startActivity(iIntent);
		}
	}

	// 解析NDEF
	private String readNfcText(Intent intent) {
		String resultStr = "";
		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (rawMsgs == null || rawMsgs.length == 0 || !(rawMsgs[0] instanceof NdefMessage)) {
			return resultStr;
		}
		NdefMessage msg = (NdefMessage) rawMsgs[0];
		NdefRecord[] records = msg.getRecords();
		if (records == null || records.length == 0 || records[0] == null) {
			return resultStr;
		}
		try {
			byte[] payload = records[0].getPayload();
			if (payload == null || payload.length == 0) {
				return resultStr;
			}
			if (records[0].getTnf() == NdefRecord.TNF_MIME_MEDIA) {// Write2NfcActivity writes a text/plain record
				return new String(payload, "UTF-8");
			}
			String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";// 判断编码
			int languageCodeLength = payload[0] & 0077;
			if (languageCodeLength + 1 > payload.length) {
				return resultStr;
			}
			new String(payload, 1, languageCodeLength, "US-ASCII");// 语言代码
			resultStr = new String(payload, languageCodeLength + 1,
					payload.length - languageCodeLength - 1, textEncoding);// 具体字符串
			NoticeLogger.info("resultStr:" + resultStr);
		} catch (UnsupportedEncodingException e) {
		}
		return resultStr;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			goOffline();
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private void goOffline() {
		NoticeLogger.info("to be offline");
		AppUtils.putBooleanPref(MainActivity.this, "isRunningForeground",false);
		if (XmppManager.getConnection() != null) {
			NoticeLogger.info("main执行显示脱机状态");
			AppUtils.putStringPref(MainActivity.this, "login_state", "offline");
			Thread mDisThread = new Thread() {
				@Override
				public void run() {
					Presence mPresence = new Presence(Presence.Type.unavailable);
					mXMPPHelper.sendPresence(mPresence);
				}
			};
			NoticeLogger.info(" MainActivity disThread.getState():"
					+ mDisThread.getState());
			if (Thread.State.NEW.equals(mDisThread.getState())) {

				mDisThread.start();
			}
		}

	}

	private class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			NoticeLogger.info("主界面接收到广播");
			String action = intent.getAction();

			if ("com.selnedor.ui.dismiss.new.friend".equals(action)
					|| "com.selnedor.ui.has.new.version.without_voice"
							.equals(action)
					|| "ttttt".equals(action)
					|| "com.selnedor.ui.dismiss.new.version".equals(action)) {

			} else {

				int isNewMsgTips = AppUtils.getIntPref(context,
						"isNewMsgTips", 0);
				int isVoiceTips = AppUtils.getIntPref(context,
						"isVoiceTips", 0);
				int isVibratorTips = AppUtils.getIntPref(context,
						"isVibratorTips", 0);

				if (isNewMsgTips == 1) {
					if (isVibratorTips == 1) {
						Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						long[] pattern = { 800, 40, 400, 30 }; // OFF/ON/OFF/ON

						vib.vibrate(pattern, -1);
					}
					if (isVoiceTips == 1) {
						Notification n = new Notification();
						n.flags = Notification.FLAG_AUTO_CANCEL;

						NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						n.defaults = Notification.DEFAULT_SOUND; // 默认声音
						nm.notify(0, n);
					}
				}
			}

			if ("com.selnedor.ui.add.new.friend".equals(action)
					|| "com.selnedor.ui.dismiss.new.friend".equals(action)) {
				int count = sqlite.countPendingFriendRequests();

				if (count > 0) {
					tv_contact.setVisibility(View.VISIBLE);
					tv_contact.setText(count + "");
				} else {
					tv_contact.setVisibility(View.GONE);
				}
			} else if ("com.selnedor.ui.file.online".equals(action) || "com.selnedor.ui.chatmessage".equals(action)) {
				int newMsgNum = sqlite.countUnreadMessages(null);
				int newTaskNum = sqlite.countPendingTasks();
				int num = newMsgNum + newTaskNum;
				if (num > 0) {
					tv_contact.setVisibility(View.VISIBLE);
					tv_contact.setText(num + "");
				} else {
					tv_contact.setVisibility(View.GONE);
				}
			} else if ("com.selnedor.ui.has.new.version.unread".equals(action)
					|| "com.selnedor.ui.has.new.version.without_voice"
							.equals(action)) {
				NoticeLogger.info("主界面接收到版本更新广播！");
				AppUtils.putBooleanPref(context, "has_new_version",
						true);
				tv_mine.setVisibility(View.VISIBLE);
			} else if ("com.selnedor.ui.dismiss.new.version".equals(action)) {
				AppUtils.putBooleanPref(context, "has_new_version",
						false);
				tv_mine.setVisibility(View.GONE);
			} else if("ttttt".equals(action) || "EXIT APP ACTION".equals(action) || "FINISH ACTIVITY BROADCAST ACTION".equals(action)){
				MainActivity.this.finish();
			}
		}
	}
	
	private boolean mIsFirst = true;
	
	/** 打开巡检点任务列表页面 */
	private void openCheckPointTask(String data) {
		if (sharedPreferences.getString("permission", "") != null && com.talvifen.util.AppUtils.hasPermission("xiangmu")) {
			if (data.contains("@06")) {
				Intent intent = new Intent();
				intent.setClass(this, QPICheckPointTaskListActivity.class);
				intent.putExtra("CHECK_POINT_ID", data);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null && nfcAdapter.isEnabled()) {
			nfcAdapter.disableForegroundDispatch(this);
		}
		// 停止信标扫描
		sensorManager.stopSensing();
	}
	
	private ShakeBeaconScanner.BeaconClickListener onBeaconClickListener = new ShakeBeaconScanner.BeaconClickListener() {
		@Override
		public void onBeaconClick(String beaconCode) {
			openCheckPointTask(beaconCode);
		}
	};
}
