/*
 * Runs the chat screen for one contact, a service account or a group room. It pages history from a
 * per-account DatabaseHelper into messageList, and ChatMessageAdapter renders that list as text
 * and voice bubbles, article cards, or maintenance, feedback and inspection task cards whose
 * details come from content-provider queries. Text goes out over XMPP through the Smack library; a
 * recorded voice clip goes either by XMPP file transfer or by HTTP upload, depending on the
 * recipient's presence. Background steps use integer constants that are passed to
 * CallbackTask.execute and dispatched again in onTaskStarted and onTaskFinished, while HTTP
 * results return through onSuccess and onFailure by request code. The shared message field holds
 * the latest outgoing ChatMessage and updateMessageStatus stamps its flag, so one send should end
 * before the next begins.
 */
package com.selnedor.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.feedback.model.FeedbackOperation;
import com.talvifen.feedback.model.FeedbackOrder;
import com.talvifen.feedback.ui.FeedbackActivity;
import com.talvifen.feedback.ui.FeedbackRecordActivity;
import com.talvifen.feedback.ui.MakeOrderActivity;
import com.talvifen.feedback.ui.NewRepairOrderActivity;
import com.talvifen.feedback.util.OrderStatusHelper;
import com.talvifen.maintain.sync.MaintainOrderSyncTask;
import com.talvifen.maintain.sync.MaintainSyncTask;
import com.talvifen.maintain.ui.AutoFormActivity;
import com.talvifen.maintain.ui.OrderDetailActivity;
import com.talvifen.maintain.ui.OrderFinishActivity;
import com.talvifen.maintain.ui.QPIMaintainActivity;
import com.talvifen.model.ActionInfo;
import com.talvifen.model.OrderFollow;
import com.talvifen.model.RepairOrder;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPIMainActivity;
import com.talvifen.ui.QPIPendingTaskDetailActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.MessageRunnable;
import com.selnedor.model.ChatMessage;
import com.selnedor.model.ChatRoom;
import com.selnedor.model.ContactItem;
import com.selnedor.model.NamedResource;
import com.selnedor.openfire.XmppHelper;
import com.selnedor.openfire.xmpp.PresenceParser;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.ui.contact.UserDetailActivity;
import com.selnedor.ui.customviews.NoOpTouchListener;
import com.selnedor.ui.customviews.PopupMenu;
import com.selnedor.ui.customviews.VoiceRecorder;
import com.selnedor.ui.customviews.ViewHolderFactory;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.selnedor.util.ApiClient;
import com.selnedor.util.AppUtils;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.DateUtils;
import com.selnedor.util.HttpRequestTask;
import com.selnedor.util.HttpResponseListener;
import com.selnedor.util.ImageDownloadListener;
import com.selnedor.util.ImageDownloader;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.ServerUrls;
import com.selnedor.util.TaskCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The implemented interfaces route view clicks, list touches, article-image download results, HTTP
 * replies keyed by request code, CallbackTask start and finish callbacks, and popup item clicks
 * back to this one instance. As a result, most flows begin and end in methods of this class.
 */
public class ChatActivity extends BaseFlingActivity implements View.OnClickListener,
		View.OnTouchListener, ImageDownloadListener, HttpResponseListener,
		TaskCallback, PopupMenu.OnMenuItemClickListener {

	// 聊天内容的容器
	private ListView chatListview;
	// 发送消息按钮
	private Button btSend;
	// 消息输入EditText
	private EditText etMessage;
	// 存放聊天信息的ArrayList
	private ArrayList<ChatMessage> messageList;
	// ChatMessageAdapter对象，Adapter在ListView和数据之间起桥梁作用
	private ChatMessageAdapter chatAdapter;
	// 消息本地存储
	private DatabaseHelper sqliteManage;
	// 发送的消息文本
	private String sendMessage;
	// 用于发送消息的ChatMessage对象
	private ChatMessage message;
	// 聊天界面的Title上的标题显示用的TextView
	private TextView tvTitle;
	// 自定义菜单
	private LinearLayout llToolsBar;
	/**
	 * Becomes visible only after the user switches to text input; clicking it hides the text row
	 * and shows the custom-menu toolbar again.
	 */
	private LinearLayout mLLChangeCustom;

	/**
	 * Hidden in initViews and again in applyCustomMenu; only a click on mIVChangeTextChat makes it
	 * visible.
	 */
	private LinearLayout llTextChat;

	/**
	 * Operation row and its labels. onClick compares the clicked view with mTvOper1 to start the
	 * throttled location upload and the automatic task request.
	 */
	private LinearLayout mLlOper;
	private TextView mTvOper1;
	private TextView mTvOper2;
	private TextView mTvOper3;
	private TextView mTvOper4;

	/**
	 * The three custom-menu buttons. applyCustomMenu stores the whole customMenu grid as each
	 * frame's tag, and onClick passes the frame's fixed index (0, 1 or 2) to choose its row.
	 */
	private FrameLayout mFLCustomMenu1;
	private FrameLayout mFLCustomMenu2;
	private FrameLayout mFLCustomMenu3;
	private TextView mTVCustomMenu1;
	private TextView mTVCustomMenu2;
	private TextView mTVCustomMenu3;
	/**
	 * One popup per top-level menu button. initCustomMenuViews replaces all three with empty
	 * instances before every menu load, so the addItem calls in applyCustomMenu never add to
	 * entries left from an earlier load.
	 */
	private PopupMenu popMenu1, popMenu2, popMenu3;

	/**
	 * Switches from the custom-menu toolbar to the text input row.
	 */
	private ImageView mIVChangeTextChat;
	// 消息的内容
	private String jsonStr;
	// 公众号去除自定义菜单
	private boolean isPublicAccount = false;
	// 群聊
	private boolean ismultiChat = false;
	// 网络是否可用
	private boolean isNetworkAvailable = true;
	// Handler
	private Handler mHandler = new Handler();
	/**
	 * Holds the CallbackTask started for joining a room or loading the menu; send and presence
	 * tasks are created inline and not kept.
	 */
	private CallbackTask myAsyncTask;
	// 名称、标题
	private String friendName;
	/**
	 * Own account, taken from the "my_account_key" extra. It names the DatabaseHelper, fills the
	 * sender of outgoing messages and is appended as userAccount to menu web URLs.
	 */
	private String myAccount;
	/**
	 * Header text. initIntentData rewrites two special names to localized strings; after that,
	 * comparing title with those strings selects the maintenance, inspection or feedback behaviour
	 * in paging, onResume and the right button.
	 */
	private String title;
	// 自定义菜单接口请求Response
	private static final int ASYNC_REQUEST_MENU = 17;
	// 判断接收端用户是否在线
	private static final int IF_USER_ONLINE = 18;
	// 加进好友聊天室异步操作
	private static final int JOIN_ROOM = 20;
	// 发送普通消息
	private static final int SEND_MESSAGE = 21;
	// 我要接单
	private static final int TAKE_TASKS = 22;

	// 聊天对方的联系人信息
	private ContactItem mContact;
	// 轮询的时间间隔
	private static final int POLL_INTERVAL = 300;
	// 图片下载类
	private ImageDownloader imageDownloader;

	// 群成员
	private String[] chatRoomMember;

	/**
	 * Room handle taken from the joined ChatRoom and used by sendXmppMessage in group mode; it
	 * stays null when joinRoom returns null.
	 */
	private MultiUserChat multiUser;
	// 聊天页面广播
	private ChatMessageReceiver chatReceiver;
	/**
	 * Replaced by a new MediaPlayer on every tap of a voice bubble; the completion listener
	 * releases the player it was given.
	 */
	private MediaPlayer mediaPlayer;
	// Java的Context上下文关系
	private Context mContext;
	// 是否是第一次进入
	private boolean isFirstLoad;

	// ###############################################主界面###############################
	// 定义Flag语音文件名
	private String filename;
	// 按下语音录制按钮时间（长按）
	long downTime;
	// 松开语音录制按钮时间（长按）
	long upTime;
	// 按下语音录制按钮时的Y轴坐标（长按）
	float downY;
	// 松开语音录制按钮时的Y轴坐标（长按）
	float upY;
	// 滑动语音录制按钮时的Y轴坐标（长按）
	float currentY;
	// 录音录制时间太短的标志量
	private boolean isShosrt;
	// 是否已开始录音
	private boolean isRecording;
	// 语音录制，按下语言按钮时截止判断时长
	long LOWLIMITTIME = 300;
	// 语言录制时，判断是否录制太短而录制的时长，大于这值界面会显示录制时间提示
	long HIGHLIMITTIME = 1000;
	// 监听幕布
	private RelativeLayout voice_rcd_hint_cancel_area,
			voice_rcd_hint_anim_area;
	/**
	 * Voice-mode input widgets. text_ll is enabled only while etMessage has focus, and
	 * ib_set_voice and ib_set_keyboard swap visibility with text_ll and the record button.
	 */
	private LinearLayout text_ll, voice_ll, voice_rcd_hint_loading, voice_rcd_hint_tooshort;
	private FrameLayout voice_rcd_hint_rcding;
	private ImageButton ib_set_voice, ib_set_keyboard;
	// 按住录制话筒
	private Button record;
	// 音量
	private ImageView volume;
	/**
	 * Recorder that writes into AppUtils.getNoticeDirectory(); mPollTask reads its getVolume()
	 * every POLL_INTERVAL while recording.
	 */
	private VoiceRecorder mSensor;
	/**
	 * Overlay shown from the long-press start until the finger is released; it holds the loading,
	 * recording, cancel and too-short hints.
	 */
	private LinearLayout rcChat_popup;

	/**
	 * Request codes checked in onActivityResult. REQUEST_OPERATE comes from maintenance action
	 * buttons, REQUEST_TASK_DETAIL from feedback and inspection cards, and REQUEST_FOR_OPERATION
	 * from feedback buttons.
	 */
	private static final int REQUEST_OPERATE = 3;
	private static final int REQUEST_TASK_DETAIL = 16;
	private static final int REQUEST_FOR_OPERATION = 274;
	/**
	 * Current user id read from shared preferences. It fills the currId and currUserId arguments
	 * of repair and feedback queries and decides whether feedback buttons are wired.
	 */
	private String mUserId;
	private String mUserAccount;
	private String mServiceName;
	/**
	 * A pull-down on this view loads up to 12 older messages; chatListview is its inner ListView.
	 */
	private PullToRefreshListView mPullListView;
	private int offset = 0; // 最早的聊天记录是从第几条开始
	private int count = 0; // 聊天记录的总数（条数）
	/**
	 * Written by sendXmppMessage and read by onTaskFinished for SEND_MESSAGE to choose between the
	 * "success" and "fail" flags.
	 */
	private boolean sendMessageResult = true;
	private Handler mChildHandler = null;
	/**
	 * Value of the "chatfrom" extra. "task_list" makes the right button finish back to the caller
	 * instead of opening a task list.
	 */
	private String mChatFrom;
	private XmppHelper mXMPPHelper;
	/**
	 * msgIds, as strings, of maintenance messages to hide. initIntentData fills the list, onResume
	 * rebuilds it, and every maintenance count and load passes it for exclusion.
	 */
	private List<String> mMaintainRejectMessageIds;
	/**
	 * Progress dialog shown during the first maintenance-order sync; several sync listener cases
	 * dismiss it unless the activity is finishing.
	 */
	private ProgressDialog mProgressDialog;
	private Button btnLeft;
	private Button btnRight;

	// 当前群聊的jid
	private static String chatRoomJid = "";

	/**
	 * 语音录制，按下录制按钮时间处理事件线程
	 */
	private Runnable mSleepTask = new Runnable() {
		// Stops recording when run; stopVoiceRecording also removes any pending post of this task.
		public void run() {
			stopVoiceRecording();
		}
	};

	/**
	 * 语音录制，按下录制按钮时间处理事件的轮询
	 */
	private Runnable mPollTask = new Runnable() {
		// Each run samples the recorder volume, updates the icon and reposts itself after
		// POLL_INTERVAL (300 ms), so it repeats until stopVoiceRecording removes it from mHandler.
		public void run() {
			double amp = mSensor.getVolume();
			updateVolumeIcon(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	/**
	 * 维修任务同步结果的监听
	 */
	private MessageRunnable.MessageListener2 mSyncMessageReceivedListener = new MessageRunnable.MessageListener2() {
		@Override
		public void onMessage(int what, String msg, Object obj) {
			// Codes come from MaintainOrderSyncTask. Codes 53, 68, 69 and 404 show a message, call
			// logout, set result 405 and finish; 63 opens the authorize screen and also finishes;
			// 52 zeroes the pending-task count, clears the new-task flag, marks the sync done and
			// reruns onResume. The remaining listed codes only toast or dismiss the dialog, and
			// unlisted codes are ignored.
			switch (what) {
			case 31:
				if (mProgressDialog != null && !isFinishing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(ChatActivity.this, R.string.refresh_fail,
						Toast.LENGTH_LONG).show();
				break;
			case 33: {
				Toast.makeText(ChatActivity.this,
						R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT)
						.show();
				if (mProgressDialog != null && !isFinishing()) {
					mProgressDialog.dismiss();
				}
				com.talvifen.util.AppUtils.handleConnectionFailure(ChatActivity.this);
				break;
			}
			case 52: {
				if (mProgressDialog != null && !isFinishing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(ChatActivity.this, R.string.syc_successfully,
						Toast.LENGTH_LONG).show();
				SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
				editor.putInt(AppConstants.MAINTAIN_TASK_NUM, 0);
				editor.putBoolean(AppConstants.NEW_MAINTAN_TASK, false);
				editor.putBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, true);
				editor.commit();
				// Calling onResume directly reloads maintenance history once isFirstLoad has been
				// cleared. The early return in initIntentData left offset at 0, and pull-down
				// clamps it to 0, so the whole filtered history is loaded from row 0.
				onResume();
				break;
			}
			case 53:
				Toast.makeText(ChatActivity.this, R.string.please_relogin,
						Toast.LENGTH_LONG).show();
				logout();
				setResult(405);
				finish();
				break;
			case 63: {
				Intent intent = new Intent(ChatActivity.this,
						QPIAuthorizeCommonActivity.class);
				startActivity(intent);
				setResult(405);
				finish();
				break;
			}
			case 68:
				Toast.makeText(ChatActivity.this,
						R.string.sync_user_password_error, Toast.LENGTH_LONG)
						.show();
				logout();
				setResult(405);
				finish();
				break;
			case 69:
				Toast.makeText(ChatActivity.this,
						R.string.sync_user_department_not_found,
						Toast.LENGTH_LONG).show();
				logout();
				setResult(405);
				finish();
				break;
			case 70:
				Toast.makeText(ChatActivity.this, R.string.server_problem,
						Toast.LENGTH_LONG).show();
				if (mProgressDialog != null && !isFinishing()) {
					mProgressDialog.dismiss();
				}
				break;
			case 71:
				Toast.makeText(ChatActivity.this, R.string.qpi_validate_fail,
						Toast.LENGTH_SHORT).show();
				break;
			case 74:
				Toast.makeText(ChatActivity.this,
						R.string.qpi_task_validate_fail, Toast.LENGTH_SHORT)
						.show();
				break;
			case 75:
				com.talvifen.util.AppUtils.handleSyncError(ChatActivity.this);
				break;
			case 101:
				if (mProgressDialog != null && !isFinishing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(ChatActivity.this,
						R.string.submit_location_failed, Toast.LENGTH_LONG)
						.show();
				break;
			case 404:
				Toast.makeText(ChatActivity.this, R.string.sync_user_not_found,
						Toast.LENGTH_LONG).show();
				logout();
				setResult(405);
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		NoticeLogger.info("ChatActivity onCreate");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selnedor.ui.chatmessage");
		intentFilter.addAction("com.selnedor.ui.chatmessage.menu");
		intentFilter.addAction("com.selnedor.ui.mulchatmessage");
		intentFilter.addAction("com.selnedor.ui.file.online");
		// Reuses an existing receiver if one is already set; onDestroy unregisters it.
		chatReceiver = null == chatReceiver ? new ChatMessageReceiver() : chatReceiver;
		registerReceiver(chatReceiver, intentFilter);
		isFirstLoad = true;
		// Order matters here. initViews must run before initIntentData, because initIntentData
		// writes tvTitle, fills messageList and scrolls chatListview. syncMaintainData runs last
		// because it needs mContact.
		initViews();
		initIntentData();
		// Only the contact named "ebeiweixiu" triggers the definitions download. mContact stays
		// null in group mode, so a group never reaches it.
		if (mContact != null && "ebeiweixiu".equals(mContact.getContactName())){
			syncMaintainData();
		}

	}

	private void initIntentData() {
		Intent intent = getIntent();
		// 自己的账号
		myAccount = intent.getStringExtra("my_account_key");
		// Each account gets its own DatabaseHelper, created before any branch reads cached menus,
		// counts or history.
		sqliteManage = new DatabaseHelper(this, myAccount);
		mChatFrom = intent.getStringExtra("chatfrom");
		// 用户account
		mUserAccount = QPIApplication.sharedPreferences.getString("userAccount", "");
		// 用户Id
		mUserId = QPIApplication.sharedPreferences.getString("userId", "");

		// 需要过滤不显示的消息Id
		mMaintainRejectMessageIds = new ArrayList<String>();
		// 判断群聊与非群聊
		if (intent.hasExtra("multi_chat_key")) {
			// Group mode depends only on whether the multi_chat_key extra is present, not on its
			// value. All history loading below runs only outside group mode; group history arrives
			// through the mulchatmessage broadcast.
			ismultiChat = true;
			// 群ID
			chatRoomJid = intent.getStringExtra("multi_chat_room_jid");
			// 群标题
			friendName = intent.getStringExtra("friend_name_key");
			// The join runs through CallbackTask: onTaskStarted calls inviteMultiChatMembers, and
			// onTaskFinished calls refreshMultiChatRoom, which sets the header from the room name.
			myAsyncTask = new CallbackTask(ChatActivity.this);
			// 加进群聊天室
			myAsyncTask.execute(JOIN_ROOM);
		} else {
			// Outside group mode, the friend_name_key extra must hold a ContactItem. Its contact
			// name becomes friendName, the key used by every history query.
			mContact = (ContactItem) intent
					.getSerializableExtra("friend_name_key");
			// 获取对方名称account
			friendName = mContact.getContactName();
			// 获取好友昵称
			title = mContact.getUserNick();
			// A blank nickname falls back to the account name, so the header is never left empty.
			if (AppUtils.isBlank(title)) {
				title = friendName;
			}

			if (intent.hasExtra("request_custom_menu_key")) {
				// Only the presence of the extra matters. It marks a service account, which
				// changes what the right button opens.
				isPublicAccount = true;
				// 获取自定义菜单内容
				if (!"ebeiweixiu".equals(friendName)){
					// The cached menu JSON is read first so the menu can show at once. The HTTP
					// reply then reaches onSuccess, is stored by saveCustomMenuJson and rebuilds
					// the menu. The account "ebeiweixiu" gets no menu.
					jsonStr = sqliteManage.getCustomMenuContent(friendName);
					// 自定义菜单
					initCustomMenuViews();
					String requestUrl = ServerUrls.TAKE_CUSTOM_MENU + "&userAccount=" + friendName;
					new HttpRequestTask(requestUrl, this, false,
							ASYNC_REQUEST_MENU).execute();
				}
			} else {
				isPublicAccount = false;
			}
		}

		if (!ismultiChat) {
			if ("ebeihecha".equals(title)) {
				title = getString(R.string.project_inspect);
			}
			if ("ebeiweixiu".equals(title)) {
				title = getString(R.string.nick_maintain);
			}
			tvTitle.setText(title);
			// All three task modes show the same task-list button; onClick later uses title to
			// decide which list it opens.
			if (getString(R.string.project_inspect).equals(title)) {
				btnRight = (Button) findViewById(R.id.btnRight);
				btnRight.setBackgroundResource(R.drawable.msg_list_btn_task);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setOnClickListener(this);
			}else if(getString(R.string.nick_maintain).equals(title)){
				btnRight = (Button) findViewById(R.id.btnRight);
				btnRight.setBackgroundResource(R.drawable.msg_list_btn_task);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setOnClickListener(this);
			}else if(getString(R.string.deal_with_feedback).equals(title)){
				btnRight = (Button) findViewById(R.id.btnRight);
				btnRight.setBackgroundResource(R.drawable.msg_list_btn_task);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setOnClickListener(this);
			}
			
			
			if(getString(R.string.nick_maintain).equals(title)){
				// On a maintenance visit where no sync has completed and none is running,
				// MaintainOrderSyncTask starts on its own thread and the method returns early,
				// skipping unread marking, counting and history loading. The success code in the
				// sync listener later reloads through onResume. IS_UPDATED_TASK is committed
				// before the thread starts.
				SharedPreferences shared = QPIApplication.sharedPreferences;
				boolean isSyncedFlag = shared.getBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, false);
				boolean isSynchronizing = shared.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false);
				if (!isSyncedFlag && !isSynchronizing) {
					mProgressDialog = com.talvifen.util.AppUtils.showProgressDialogById(ChatActivity.this, -1, R.string.syc_in_progress, true, false, mProgressDialog);
					SharedPreferences.Editor editor = shared.edit();
					editor.putBoolean(AppConstants.IS_UPDATED_TASK, true);
					editor.commit();					
					MaintainOrderSyncTask syncTask = new MaintainOrderSyncTask(ChatActivity.this, mSyncMessageReceivedListener);
					new Thread(syncTask).start();
					return;
				}else{
					// Adds one "?" per maintenance message to the IN list, with arguments ordered
					// to match the placeholders: mUserId for currId<>?, the message texts, then
					// mUserId for currUserId=?. With two messages the clause is "currId<>? AND
					// repairOrderId IN (?,?) AND currUserId=?", with arguments user, text1, text2,
					// user.
					List<ChatMessage> list = sqliteManage.getMaintainMessages();
					StringBuilder sb = new StringBuilder();
					List<String> selectionArgs = new ArrayList<String>();
					selectionArgs.add(mUserId);
					for (int i = 0; i < list.size(); i++) {
						if (i > 0) {
							sb.append(",");
						}
						sb.append("?");
						selectionArgs.add(String.valueOf(list.get(i).getMsg()));
					}
					selectionArgs.add(mUserId);
					List<String> menuIds = new ArrayList<String>();
					// Returns repair orders linked to this user through currUserId whose currId
					// holds a different value, and collects each row's id.
					Cursor cursosr = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_URI, new String[]{"repairOrderId"}, 
							"currId<>? AND repairOrderId IN (" + sb.toString() + ") AND currUserId=?",
							selectionArgs.toArray(new String[selectionArgs.size()]), null);
					if (cursosr != null) {
						// Positioning before the first row lets the moveToNext loop visit every
						// row, including the first.
						cursosr.moveToPosition(-1);
						while (cursosr.moveToNext()) {
							menuIds.add(cursosr.getString(0));
						}
						cursosr.close();
					}
					// A maintenance message is hidden when its text equals one of the collected
					// order ids; its msgId is stored as a string.
					if (menuIds.size() > 0) {
						for (ChatMessage imntainMsg : list) {
							if (menuIds.contains(imntainMsg.getMsg())) {
								mMaintainRejectMessageIds.add(imntainMsg.getMsgId() + "");
							}
						}
					}					
				    // The count leaves out hidden messages, so the offset arithmetic matches what
				    // loadChatMessagesByContactExcluding returns.
				    count = sqliteManage.countChatMessagesExcluding(friendName, myAccount, mMaintainRejectMessageIds);
				}
			}else if(getString(R.string.deal_with_feedback).equals(title)){
				// Feedback mode counts by message type alone, not by the friend and account pair.
				count = sqliteManage.countChatMessagesByType("feedback_deal_message");
			}else{
				// 用于获取消息数量（分页用）
			    count = sqliteManage.countChatMessagesBetween(friendName, myAccount);	
			}			
			// The first screen shows at most the newest 12 messages. With count 30, offset becomes
			// 18 and rows 18 to 29 load; with a count of 12 or less, offset stays 0 and every row
			// loads.
			NoticeLogger.info("count:" + count);
			// 聊天界面初始化加载的消息
			if ((count - 12) > 0) {
				// 最末加载下面的12条
				offset = count - 12;
			}
			NoticeLogger.info("offset:" + offset);
			// 加载之前将当前聊天页面的未读消息存储为已读
			ContentValues cv = new ContentValues();
			// Unread rows for friendName are marked read before loading, so the loaded copies
			// already carry flag_read.
			cv.put("flag", "flag_read");
			// 把这个人未读的消息都变成已读
			sqliteManage.updateUnreadMessagesByContact(cv, friendName);
			// 从offset开始加载最后12条，更早的数据在下拉刷新中显示
			if(getString(R.string.nick_maintain).equals(title)){
				// Both loaders append up to 12 rows, starting at offset, into messageList, which
				// is the adapter's own list.
				sqliteManage.loadChatMessagesByContactExcluding(messageList, friendName, myAccount, offset, 12, mMaintainRejectMessageIds);
			}else{
				sqliteManage.loadChatMessagesByContact(messageList, friendName,
						myAccount, offset, 12);
			}
			
			// 跳转到最后
			chatListview.setSelection(chatAdapter.getCount() - 1);
		}
	}

	private void initViews() {
		// mContext and mXMPPHelper are set before any listener can use them. mServiceName is the
		// domain joined to every bare account as account@serviceName to form a JID.
		mContext = this;
		mXMPPHelper = XmppHelper.getInstance();
		mServiceName = AppUtils.getStringPref(this, "service_name",
				"");

		llTextChat = (LinearLayout) findViewById(R.id.llTextChat);
		llTextChat.setVisibility(View.GONE);

		jsonTool = new ApiClient();
		// 标题头
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ib_set_voice = (ImageButton) findViewById(R.id.ib_set_voice);
		ib_set_voice.setOnClickListener(this);

		mLlOper = (LinearLayout) findViewById(R.id.llOpers);
		mTvOper1 = (TextView) findViewById(R.id.tvOper1);
		mTvOper2 = (TextView) findViewById(R.id.tvOper2);
		mTvOper3 = (TextView) findViewById(R.id.tvOper3);

		mTvOper4 = (TextView) findViewById(R.id.tvOper4);
		initVoiceViews();
		btnLeft = (Button) findViewById(R.id.btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);

		// initViews runs before initIntentData, so ismultiChat is still false here and this
		// right-button setup always runs; group mode later hides the button in
		// refreshMultiChatRoom.
		if (!ismultiChat) {
			btnRight = (Button) findViewById(R.id.btnRight);
			btnRight.setBackgroundResource(R.drawable.all_top_icon_card);
			btnRight.setOnClickListener(this);
			btnRight.setOnTouchListener(new NoOpTouchListener());
			btnRight.setVisibility(View.GONE);
		}

		// 发送消息按钮
		btSend = (Button) findViewById(R.id.formclient_btsend);
		btSend.setOnClickListener(this);
		etMessage = (EditText) findViewById(R.id.etMessage);
		// Focus on the text box sets text_ll's enabled state to match.
		etMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					text_ll.setEnabled(true);
				} else {
					text_ll.setEnabled(false);
				}
			}
		});
		// ==================================

		// 聊天列表
		mPullListView = (PullToRefreshListView) findViewById(R.id.chatListview);
		// All list settings go to the inner ListView; the pull wrapper only adds the refresh
		// gesture.
		chatListview = mPullListView.getRefreshableView();
		chatListview.setOnTouchListener(this);
		chatListview.setDivider(null);
		chatListview.setSelector(R.color.transparent);
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down paging recounts with the same rules as initIntentData and
						// moves offset back 12, clamped at 0. It then reloads every row from
						// offset to the end and selects the row just above the previous first
						// message. With count 30, offset 18 and 12 rows loaded, offset becomes 6,
						// 24 rows load and the selection goes to 24 - 12 - 1 = 11.
						NoticeLogger.info("onPullDownToRefresh");
						if(getString(R.string.nick_maintain).equals(title)){
							count = sqliteManage.countChatMessagesExcluding(friendName, myAccount, mMaintainRejectMessageIds);
						}else if(getString(R.string.deal_with_feedback).equals(title)){
							count = sqliteManage.countChatMessagesByType("feedback_deal_message");
						}else{
							// 用于获取消息数量（分页用）
							count = sqliteManage.countChatMessagesBetween(friendName, myAccount);
						}						
						int length = messageList.size();
						int m = offset - 12;
						if (m > 0) {
							offset = m;
						} else {
							offset = 0;
						}
						// The loaders append, so the list must be cleared first; without this the
						// rows would appear twice.
						messageList.clear();
						
						// 重新加载从offset开始的消息
						if(getString(R.string.nick_maintain).equals(title)){
							sqliteManage.loadChatMessagesByContactExcluding(messageList, friendName, myAccount, offset,
									count - offset, mMaintainRejectMessageIds);
						}else{
							sqliteManage.loadChatMessagesByContact(messageList, friendName, myAccount, offset,
									count - offset);
						}
						
						chatAdapter.notifyDataSetChanged();
						chatListview.setSelection(count - offset - length - 1);
						// 停止刷新
						mPullListView.onPullDownRefreshComplete();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}
				});

		// 实例化发送消息的List
		if (messageList == null) {
			// messageList is created only once; if it already exists, removeAll with itself
			// empties it, so the adapter keeps pointing at the same list object.
			messageList = new ArrayList<ChatMessage>();
		} else {
			messageList.removeAll(messageList);
		}

		// 初始化聊天内容的Adapter
		if (chatAdapter == null) {
			NoticeLogger.info("new adapter 执行");
			// The adapter wraps messageList itself, so every add, remove or clear on messageList
			// appears after notifyDataSetChanged.
			chatAdapter = new ChatMessageAdapter(this, messageList);
		}
		// 为聊天内容的ListView设置Adapter
		chatListview.setAdapter(chatAdapter);

	}

	private void initVoiceViews() {
		// Press-and-hold recording. The long click starts the recorder; the touch listener times
		// the press, shows the cancel hint while the finger is above the start point, and on
		// release rejects, cancels or sends the clip.
		ib_set_keyboard = (ImageButton) findViewById(R.id.ib_set_keyboard);
		ib_set_keyboard.setOnClickListener(this);
		text_ll = (LinearLayout) findViewById(R.id.text_ll);
		text_ll.setEnabled(false);
		record = (Button) findViewById(R.id.button_say);
		mSensor = new VoiceRecorder();
		voice_rcd_hint_rcding = (FrameLayout) findViewById(R.id.voice_rcd_hint_rcding);
		voice_rcd_hint_cancel_area = (RelativeLayout) findViewById(R.id.voice_rcd_hint_cancel_area);
		voice_rcd_hint_anim_area = (RelativeLayout) findViewById(R.id.voice_rcd_hint_anim_area);
		voice_rcd_hint_loading = (LinearLayout) findViewById(R.id.voice_rcd_hint_loading);
		voice_rcd_hint_tooshort = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);
		rcChat_popup = (LinearLayout) findViewById(R.id._rcChat_popup);
		volume = (ImageView) findViewById(R.id.voice_rcd_hint_anim);
		record.setOnLongClickListener(new Button.OnLongClickListener() {

			public boolean onLongClick(View v) {
				// Without external storage only a toast shows and isRecording stays false, so the
				// release is treated as too short.
				if (!Environment.getExternalStorageDirectory().exists()) {
					Toast.makeText(ChatActivity.this,
							getString(R.string.no_sdcard), Toast.LENGTH_LONG)
							.show();
				} else {
					rcChat_popup.setVisibility(View.VISIBLE);
					voice_rcd_hint_loading.setVisibility(View.VISIBLE);
					voice_rcd_hint_rcding.setVisibility(View.GONE);
					voice_rcd_hint_tooshort.setVisibility(View.GONE);
					// The loading hint turns into the recording hint after 300 ms unless isShosrt
					// is set.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (!isShosrt) {
								voice_rcd_hint_loading
										.setVisibility(View.GONE);
								voice_rcd_hint_rcding
										.setVisibility(View.VISIBLE);
							}
						}
					}, 300);

					// The clip is named from the current JID plus ".amr"; the release handler
					// later renames it to carry the duration.
					filename = AppUtils.getCurrentJid() + ".amr";
					startVoiceRecording(filename);
					isRecording = true;
				}
				return false;
			}
		});

		// 按下语音录制按钮时
		record.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// ACTION_DOWN resets isRecording, and only the long-click handler sets it again,
				// so a quick tap never passes the release check.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downTime = System.currentTimeMillis();
					isRecording = false;
					downY = event.getY();
					NoticeLogger.info("downTime=" + downTime);
					break;

				case MotionEvent.ACTION_UP:
					upTime = System.currentTimeMillis();
					upY = event.getY();
					NoticeLogger.info("upTime=" + upTime);

					// A release is rejected when the press lasted under LOWLIMITTIME (300 ms) or
					// recording never started.
					if (upTime - downTime < LOWLIMITTIME || !isRecording) {
						Toast toast = Toast.makeText(ChatActivity.this,
								getString(R.string.recording_too_short),
								Toast.LENGTH_SHORT);
						toast.setGravity(
								Gravity.BOTTOM, 0, 150);
						toast.show();
					} else {
						try {
							stopVoiceRecording();
							String old = AppUtils.getNoticeDirectory() + filename;
							// The new name inserts "&" and the whole seconds held before the
							// extension; the adapter later reads the seconds back from between "&"
							// and ".". Integer division means a 4500 ms press records 4.
							int midstrLastindex = filename.indexOf(".");
							String headstr = filename.substring(0,
									midstrLastindex - 1);
							String footstr = filename.substring(midstrLastindex);

							filename = headstr
									+ "&"
									+ (upTime - downTime)
									/ 1000
									+ footstr;
							// The file is renamed on disk so the message path, the duration in the
							// name and the stored file all agree.
							File oldFile = new File(old);
							File newFile = new File(AppUtils
									.getNoticeDirectory() + filename);
							oldFile.renameTo(newFile);

							NoticeLogger.info("多少秒："
									+ (upTime - downTime) / 1000);

							// Releasing more than 150 px above the press point cancels: the
							// renamed file is deleted and nothing is sent, matching the hint shown
							// during ACTION_MOVE.
							if (downY - upY > 150) {
								deleteRecordedFile(filename);
								Toast toast = Toast.makeText(
										ChatActivity.this,
										getString(R.string.cancel_sending),
										Toast.LENGTH_SHORT);
								toast.setGravity(
										Gravity.BOTTOM, 0, 150);
								toast.show();
							} else {
								// The voice message carries its file path as text and starts
								// flagged "sending". The IF_USER_ONLINE task then picks the
								// delivery route, and the final status lands on this object
								// through the shared message field.
								message = new ChatMessage();
								String uri = AppUtils.getNoticeDirectory()
										+ filename;
								message.setDate(DateUtils.currentTime());
								message.setMsg(uri);
								message.setUserTo(friendName);
								message.setUserFrom(myAccount);
								message.setMsgType("voice_message");
								message.setFlag("sending");
								message.setContactName(friendName);

								messageList.add(message);
								chatAdapter.notifyDataSetChanged();
								// 跳转到最后
								chatListview.setSelection(chatAdapter
										.getCount() - 1);
								new CallbackTask(ChatActivity.this)
										.execute(IF_USER_ONLINE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					// The overlay hides after every release, whatever the outcome.
					rcChat_popup.setVisibility(View.GONE);
					break;
				case MotionEvent.ACTION_MOVE:
					currentY = event.getY();
					// Uses the same 150 px threshold as the release check to switch the overlay
					// between the cancel hint and the volume animation.
					if (downY - currentY > 150) {
						voice_rcd_hint_loading.setVisibility(View.GONE);
						voice_rcd_hint_anim_area.setVisibility(View.GONE);
						voice_rcd_hint_tooshort.setVisibility(View.GONE);
						voice_rcd_hint_cancel_area.setVisibility(View.VISIBLE);
					} else {
						voice_rcd_hint_loading.setVisibility(View.GONE);
						voice_rcd_hint_anim_area.setVisibility(View.VISIBLE);
						voice_rcd_hint_tooshort.setVisibility(View.GONE);
						voice_rcd_hint_cancel_area.setVisibility(View.GONE);
					}
					break;

				}
				// Returning false lets the button handle the events itself, which Android needs
				// before the long click can fire.
				return false;
			}
		});
	}

	private void startVoiceRecording(String fileName) {
		// Recording starts in the notice directory, and volume polling first runs POLL_INTERVAL
		// later.
		mSensor.start(AppUtils.getNoticeDirectory(), fileName);
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	/**
	 * 
	 * 停止语音录制的方法
	 */
	private void stopVoiceRecording() {
		// Pending callbacks are removed before the recorder stops, so no volume update runs
		// against a stopped recorder; the icon then resets to the lowest level.
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);

		// 停止录制，并切换界面
		mSensor.stop();
		volume.setImageResource(R.drawable.amp1);
	}

	/**
	 * 删除取消发送的录音文件
	 */
	private void deleteRecordedFile(String filePath) {
		// Takes a name relative to the notice directory; a missing file is ignored.
		String path = AppUtils.getNoticeDirectory() + filePath;
		File delfile = new File(path);
		if (delfile != null && delfile.exists()) {
			delfile.delete();
		}
	}

	/**
	 * 更新录制语音音量图标
	 */
	private void updateVolumeIcon(double vol) {
		// Truncates the level to an int and maps each pair of levels to one of seven icons. 5.9
		// becomes 5 and shows amp3; 12 or more, and any negative value, falls to default and shows
		// amp7.
		switch ((int) vol) {
		case 0:
		case 1:
			volume.setImageResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
			volume.setImageResource(R.drawable.amp2);
			break;
		case 4:
		case 5:
			volume.setImageResource(R.drawable.amp3);
			break;
		case 6:
		case 7:
			volume.setImageResource(R.drawable.amp4);
			break;
		case 8:
		case 9:
			volume.setImageResource(R.drawable.amp5);
			break;
		case 10:
		case 11:
			volume.setImageResource(R.drawable.amp6);
			break;
		default:
			volume.setImageResource(R.drawable.amp7);
			break;
		}
	}

	/**
	 * 自定义菜单
	 */
	private NamedResource[][] customMenu;

	/**
	 * 初始化自定义菜单UI
	 */
	private void initCustomMenuViews() {
		// 自定义菜单（接口获的json数据）
		llToolsBar = (LinearLayout) findViewById(R.id.llToolsBar);
		// Wires the menu toolbar, replaces the three popups with empty ones, and starts
		// ASYNC_REQUEST_MENU, which parses jsonStr in onTaskStarted and fills the buttons in
		// onTaskFinished. It runs again whenever the menu JSON changes.
		mIVChangeTextChat = (ImageView) findViewById(R.id.btChangeTextChat);
		mIVChangeTextChat.setOnClickListener(this);
		mLLChangeCustom = (LinearLayout) findViewById(R.id.btChangeCustom);
		mLLChangeCustom.setOnClickListener(this);

		mFLCustomMenu1 = (FrameLayout) findViewById(R.id.customMenu1);
		mFLCustomMenu1.setOnClickListener(this);
		mFLCustomMenu2 = (FrameLayout) findViewById(R.id.customMenu2);
		mFLCustomMenu2.setOnClickListener(this);
		mFLCustomMenu3 = (FrameLayout) findViewById(R.id.customMenu3);
		mFLCustomMenu3.setOnClickListener(this);
		mTVCustomMenu1 = (TextView) findViewById(R.id.tvCustomMenu1);
		mTVCustomMenu2 = (TextView) findViewById(R.id.tvCustomMenu2);
		mTVCustomMenu3 = (TextView) findViewById(R.id.tvCustomMenu3);

		popMenu1 = new PopupMenu(this);
		popMenu1.setListener(this);
		popMenu2 = new PopupMenu(this);
		popMenu2.setListener(this);
		popMenu3 = new PopupMenu(this);
		popMenu3.setListener(this);

		myAsyncTask = new CallbackTask(ChatActivity.this);
		myAsyncTask.execute(ASYNC_REQUEST_MENU);
	}

	/**
	 * Parses menu JSON into the customMenu grid. Each row's column 0 is a top-level button and
	 * later columns hold its sub-items.
	 */
	private ApiClient jsonTool;

	/**
	 * Custom-menu clicks first require a network connection, checked by checkNetworkAndPrompt. The
	 * send branch and the later button chain are separate if statements, but a send click matches
	 * nothing in the second chain.
	 */
	@Override
	public void onClick(View v) {
		if (v == mFLCustomMenu1) {
			if (!AppUtils.checkNetworkAndPrompt(this)) {
				return;
			}
			handleCustomMenuClick(mFLCustomMenu1, 0);
		} else if (v == mFLCustomMenu2) {
			if (!AppUtils.checkNetworkAndPrompt(this)) {
				return;
			}
			handleCustomMenuClick(mFLCustomMenu2, 1);
		} else if (v == mFLCustomMenu3) {
			if (!AppUtils.checkNetworkAndPrompt(this)) {
				return;
			}
			handleCustomMenuClick(mFLCustomMenu3, 2);
		} else if (v == btSend) {// 触发发送消息的动作
			// 判断是否为空
			if (!"".equals(etMessage.getText().toString())) {
				// Both branches add the message to the list flagged "sending" before any network
				// work starts. Group mode addresses it to the room JID and single mode to
				// friendName; SEND_MESSAGE then delivers the text kept in sendMessage.
				if (ismultiChat) {
					// 群
					sendMessage = etMessage.getText().toString();
					if ("".equals(sendMessage)) {
						return;
					}
					// 消息置"发送"
					message = new ChatMessage();
					message.setDate(DateUtils.currentTime());
					message.setUserFrom(myAccount);
					message.setUserTo(chatRoomJid);
					message.setMsg(sendMessage);
					message.setMsgType("normal_message");
					message.setContactName(chatRoomJid);
					message.setFlag("sending");
					messageList.add(message);
				} else {
					// 正常单聊
					sendMessage = etMessage.getText().toString();
					if ("".equals(sendMessage)) {
						return;
					}
					// 消息置"发送"
					message = new ChatMessage();
					message.setDate(DateUtils.currentTime());
					message.setUserFrom(myAccount);
					message.setUserTo(friendName);
					message.setMsg(sendMessage);
					message.setMsgType("normal_message");
					message.setContactName(friendName);
					// 消息状态：发送
					message.setFlag("sending");
					messageList.add(message);
				}
				// 清空输入框
				etMessage.setText("");
				// 刷新列表
				chatAdapter.notifyDataSetChanged();
				// 跳转到最后
				chatListview.setSelection(chatAdapter.getCount() - 1);
				// 开始发送消息
				new CallbackTask(this).execute(SEND_MESSAGE);
			}
		}

		// 返回
		if (v == btnLeft) {
			// Back closes the screen with RESULT_OK after hiding the keyboard.
			AppUtils.hideKeyboard(this, v);
			setResult(RESULT_OK);
			finish();
		} else if (v == btnRight) {
			// In the three task modes, arriving from "task_list" finishes back with a slide-out
			// animation. Otherwise the matching list screen opens with isfromchatlist set, and
			// this screen is not finished.
			if(getString(R.string.project_inspect).equals(title)){
				if(!com.talvifen.util.AppUtils.isEmpty(mChatFrom)&&mChatFrom.equals("task_list")){
					AppUtils.hideKeyboard(this, v);
					setResult(RESULT_OK);
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					finish();
				}else{
					Intent intent = new Intent(this,QPIMainActivity.class);
					intent.putExtra("isfromchatlist", "true");
					startActivity(intent);
					AppUtils.hideKeyboard(this, v);
					setResult(RESULT_OK);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}else if(getString(R.string.nick_maintain).equals(title)){
				if(!com.talvifen.util.AppUtils.isEmpty(mChatFrom)&&mChatFrom.equals("task_list")){
					AppUtils.hideKeyboard(this, v);
					setResult(RESULT_OK);
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					finish();
				}else{
					Intent intent = new Intent(this,QPIMaintainActivity.class);
					intent.putExtra("isfromchatlist", "true");
					startActivity(intent);
					AppUtils.hideKeyboard(this, v);
					setResult(RESULT_OK);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}else if(getString(R.string.deal_with_feedback).equals(title)){
				if(!com.talvifen.util.AppUtils.isEmpty(mChatFrom)&&mChatFrom.equals("task_list")){
					AppUtils.hideKeyboard(this, v);
					setResult(RESULT_OK);
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					finish();
				}else{
					Intent intent = new Intent(this,FeedbackActivity.class);
					intent.putExtra("isfromchatlist", "true");
					startActivity(intent);
					AppUtils.hideKeyboard(this, v);
					setResult(RESULT_OK);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}			
			}
			else if (ismultiChat) {
				Intent intent = new Intent(this, AddMultiChatMember.class);
				intent.putExtra("room_member", chatRoomMember);
				startActivity(intent);
			} else if (isPublicAccount) {
				ContactItem item = new ContactItem();
				item.setContactName(friendName);
				// 查看公众号
				Intent contact = new Intent(this, UserDetailActivity.class);
				contact.putExtra("contact", item);
				contact.putExtra("flag", "to_delete_service");
				// The service-account detail page opens for request 11; onActivityResult closes
				// this screen when that page returns RESULT_OK.
				startActivityForResult(contact, 11);
			} else {
				// 聊天信息
				Intent intent = new Intent(this, ChatFuncPageActivity.class);
				intent.putExtra("room_member", friendName);
				intent.putExtra("my_account_key", myAccount);// 当前用户
				// The chat info page shares request code 11, so a RESULT_OK from it closes this
				// screen as well.
				startActivityForResult(intent, 11);
			}
		} else if (v == mIVChangeTextChat) {
			// Switching to text hides the toolbar and shows both the text row and the way back;
			// switching back hides only the text row.
			llTextChat.setVisibility(View.VISIBLE);
			mLLChangeCustom.setVisibility(View.VISIBLE);
			llToolsBar.setVisibility(View.GONE);
		} else if (v == mLLChangeCustom) {
			llTextChat.setVisibility(View.GONE);
			llToolsBar.setVisibility(View.VISIBLE);
		} else if (v == ib_set_voice) {
			// Voice mode hides the text row, shows the record button and hides the keyboard;
			// keyboard mode reverses each of these changes.
			ib_set_voice.setVisibility(View.GONE);
			ib_set_keyboard.setVisibility(View.VISIBLE);
			text_ll.setVisibility(View.GONE);
			record.setVisibility(View.VISIBLE);
			AppUtils.hideKeyboard(this, v);
		} else if (v == ib_set_keyboard) {
			ib_set_voice.setVisibility(View.VISIBLE);
			ib_set_keyboard.setVisibility(View.GONE);
			text_ll.setVisibility(View.VISIBLE);
			record.setVisibility(View.GONE);
			AppUtils.showKeyboard(this, this);
		} else if (v == mTvOper1) {
			// 获取用户最近上传位置的时间
			long currentTime = System.currentTimeMillis();
			// Throttle for the take-task request. A missing last_time defaults to now, so the
			// first tap compares equal and passes. A stored time less than 300000 ms (5 minutes)
			// old blocks the tap with a toast: a tap 2 minutes after the last gives 120000 and is
			// rejected. onFailure stores -1, which skips the check entirely.
			long lastTime = AppUtils.getLongPref(this, "last_time",
					currentTime);
			if (lastTime != -1
					&& Math.abs(currentTime - lastTime) < 300000) {
				if (currentTime != lastTime) {
					Toast.makeText(this, getString(R.string.take_task_soon),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// The time is stored before the request starts, so the window counts from the tap, not
			// from the server reply.
			AppUtils.putLongPref(this, "last_time", currentTime);
			// 上传位置信息,发送我要接单的请求
			syncLocationAndTasks();
		} 

	}

	/**
	 * Uploads the current coordinates in doInBackground, then in onPostExecute sends the automatic
	 * task request with the same coordinates. The request is sent even when the upload threw.
	 */
	private class LocationUploadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return uploadLocation(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			sendAutoTaskRequest(result);
		}

		protected Void uploadLocation(Void... params) {
			// The upload runs on a separate thread that doInBackground joins, so onPostExecute
			// starts only after the upload attempt has ended.
			Thread uploadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String userId = QPIApplication.sharedPreferences
								.getString("userId", "");
						QPIApplication temp = QPIApplication.getInstance();
						Map<String, String> map = new HashMap<String, String>();
						map.put("userId", userId);
						map.put("longitude", temp.getLongitude());
						map.put("latitude", temp.getLatitude());
						map.put("type", "2");

						com.talvifen.util.AppUtils.httpPost(
								"http://203.0.113.10:5902/qpi/sync_SyncCommonData_uploadUserCoordinateTI.do", map);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			});
			uploadThread.start();
			try {
				uploadThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void sendAutoTaskRequest(Void result) {
			super.onPostExecute(result);
			String userId = QPIApplication.sharedPreferences.getString(
					"userId", "");
			QPIApplication temp = QPIApplication.getInstance();
			Map<String, String> map = new HashMap<String, String>();
			// Without a QPIApplication instance the request carries only userId.
			if (temp != null) {
				map.put("longitude", temp.getLongitude());
				map.put("latitude", temp.getLatitude());
			}
			map.put("userId", userId);
			// The reply comes back through onSuccess or onFailure with TAKE_TASKS.
			new HttpRequestTask("http://203.0.113.10:5902/qpi/sync_SyncMaintainTask_autoSendTaskByUserInfoTI.do",
					map, ChatActivity.this, TAKE_TASKS)
					.execute();
		}
	}

	private void syncLocationAndTasks() {
		new LocationUploadTask().execute();
	}

	public void setVoicePlayClick(final LinearLayout voiceLayout,
			final ImageView voiceIcon, final String direction) {
		// Each tap plays the path stored in the layout's tag and animates the icon. When playback
		// completes, the player is released and the static icon for the direction is restored:
		// "in" for incoming, anything else for outgoing.
		voiceLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NoticeLogger.info("tag = " + voiceLayout.getTag());
				mediaPlayer = new MediaPlayer();
				try {
					// The tag holds the full local path that getView set on this layout.
					mediaPlayer.setDataSource("" + voiceLayout.getTag());
					mediaPlayer.prepare();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mediaPlayer.start();

				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							public void onCompletion(MediaPlayer mp) {
								mp.stop();
								mp.release();
								mHandler.removeCallbacks(mPlayingTask);
								if ("in".equals(direction)) {
									voiceIcon
											.setBackgroundResource(R.drawable.chatfrom_voice_playing);
								} else {
									voiceIcon
											.setBackgroundResource(R.drawable.chatto_voice_playing);
								}
							}
						});

				// The icon animation starts POLL_INTERVAL after playback begins.
				mHandler.postDelayed(mPlayingTask, POLL_INTERVAL);
			}

			// The runnable belongs to this listener, so each voice bubble has its own frame
			// counter, and the completion listener removes exactly this runnable.
			final Runnable mPlayingTask = new Runnable() {
				int i = 0;

				private void animateFrame(int index) {
					// Frames cycle by index modulo 3. The counter increases before drawing, so the
					// first tick shows f2, then f3, then f1.
					switch (index % 3) {
					case 0:
						if ("in".equals(direction)) {
							voiceIcon
									.setBackgroundResource(R.drawable.chatfrom_voice_playing_f1);
						} else {
							voiceIcon
									.setBackgroundResource(R.drawable.chatto_voice_playing_f1);
						}

						break;
					case 1:
						if ("in".equals(direction)) {
							voiceIcon
									.setBackgroundResource(R.drawable.chatfrom_voice_playing_f2);
						} else {
							voiceIcon
									.setBackgroundResource(R.drawable.chatto_voice_playing_f2);
						}

						break;
					case 2:
						if ("in".equals(direction)) {
							voiceIcon
									.setBackgroundResource(R.drawable.chatfrom_voice_playing_f3);
						} else {
							voiceIcon
									.setBackgroundResource(R.drawable.chatto_voice_playing_f3);
						}

						break;
					}
				}

				public void run() {
					try {
						// Each tick sleeps 100 ms on the handler's thread and then reposts after
						// POLL_INTERVAL, so the frame changes about every 400 ms.
						Thread.sleep(100);
						i++;
						animateFrame(i);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					mHandler.postDelayed(mPlayingTask, POLL_INTERVAL);
				}
			};
		});
	}

	/**
	 * 自定义菜单点击事件
	 * 
	 * @param view
	 *            菜单视图
	 * @param index
	 *            第几个item
	 */
	private void handleCustomMenuClick(View view, final int index) {
		// The frame's tag holds the whole grid, and index picks its row. A row with a sub-item in
		// column 1 opens its popup. Otherwise column 0 acts: "click" sends its key as an XMPP
		// message labelled "menukey", and "view" opens its URL in WebViewActivity. An untagged
		// frame does nothing.
		NamedResource[][] menu = (NamedResource[][]) view.getTag();
		if (menu != null) {
			if (index == 0 && menu[index][1] != null) {
				popMenu1.showAt(view);
			} else if (index == 1 && menu[index][1] != null) {
				popMenu2.showAt(view);
			} else if (index == 2 && menu[index][1] != null) {
				popMenu3.showAt(view);
			} else if ("click".equals(menu[index][0]
					.getType())) {
				XmppManager.sendChatMessage(myAccount, friendName,
						"menukey",
						menu[index][0].getKeyOrUrl());

			} else if ("view".equals(menu[index][0]
					.getType())) {
				String before = menu[index][0].getKeyOrUrl();
				if (before != null) {
					// The account is joined to an existing query with "&userAccount=", or starts a
					// new query with "?userAccount="; a null URL is passed on unchanged.
					if (before.contains("?")) {
						before += ("&userAccount=" + myAccount);
					} else if (!before.contains("?")) {
						before += ("?userAccount=" + myAccount);
					}
				}
				final Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra(WebViewActivity.WEB_VIEW_URL, before);
				intent.putExtra(WebViewActivity.WEB_VIEW_TITLE,
						menu[index][0].getName());
				startActivity(intent);
			}
		}
	}

	/**
	 * 弹窗菜单条目的点击事件
	 */
	@Override
	public void onItemClick(View item) {
		// Popup items behave like single-entry menu buttons, but only after the network check
		// passes; the view holder's customMenu is the entry added in applyCustomMenu.
		if (AppUtils.checkNetworkAndPrompt(this)) {
			PopupMenu.ViewHolder viewHolder = (PopupMenu.ViewHolder) item.getTag();
			NamedResource customMenu = viewHolder.customMenu;
			if ("click".equals(customMenu.getType())) {
				XmppManager.sendChatMessage(myAccount, friendName,
						"menukey",
						customMenu.getKeyOrUrl());
			} else if ("view".equals(customMenu.getType())) {
				NoticeLogger.info("进入webview" + customMenu.getKeyOrUrl());
				String before = customMenu.getKeyOrUrl();
				if (before != null) {
					if (before.contains("?")) {
						before += ("&userAccount=" + myAccount);
					} else if (!before.contains("?")) {
						before += ("?userAccount=" + myAccount);
					}
				}
				final Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra(WebViewActivity.WEB_VIEW_URL, before);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				intent.putExtra(WebViewActivity.WEB_VIEW_TITLE,
						customMenu.getName());
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver and closes the database after the superclass call.
		super.onDestroy();
		NoticeLogger.info("chat 被销毁了");
		if (chatReceiver != null) {
			unregisterReceiver(chatReceiver);
		}
		if (ismultiChat) {
		}
		if (sqliteManage != null) {
			sqliteManage.close();
		}

	}

	/**
	 * Dispatches by task id after each background step. IF_USER_ONLINE with the network marked
	 * unavailable stores the voice message as "fail" and resets the flag for the next attempt.
	 * ASYNC_REQUEST_MENU fills the buttons, JOIN_ROOM updates the header, and SEND_MESSAGE turns
	 * sendMessageResult into the message status.
	 */
	@Override
	public void onTaskFinished(Integer taskId) {

		if (taskId == ASYNC_REQUEST_MENU) {
			applyCustomMenu();
		}

		if (IF_USER_ONLINE == taskId && !isNetworkAvailable) {
			NoticeLogger.info("网络不可用");
			isNetworkAvailable = true;
			message.setFlag("fail");
			// Only this path stores a failed voice message directly; the upload and transfer paths
			// go through updateMessageStatus.
			sqliteManage.insertChatMessage(message);
			chatAdapter.notifyDataSetChanged();
			chatListview.setSelection(chatAdapter.getCount() - 1);
			Toast.makeText(ChatActivity.this,
					getString(R.string.useless_account), Toast.LENGTH_SHORT)
					.show();
		}
		// 群聊刷新对话框
		if (taskId == JOIN_ROOM) {
			refreshMultiChatRoom();
		} else if (SEND_MESSAGE == taskId) {
			if (sendMessageResult) {
				updateMessageStatus("success");
			} else {
				updateMessageStatus("fail");
			}
		}
	}

	/**
	 * The work half of each task: menu parsing, the presence check with voice delivery, joining
	 * and inviting, or sending text. The menu case returns early, and a null jsonStr leaves
	 * customMenu as it was.
	 */
	@Override
	public void onTaskStarted(Integer taskId) {
		if (taskId == ASYNC_REQUEST_MENU) {
			if (jsonStr != null) {
				customMenu = jsonTool.parseMenu(jsonStr);
			}
			return;
		}

		if (IF_USER_ONLINE == taskId) {
			checkOnlineAndSend();
		}
		if (JOIN_ROOM == taskId) {
			inviteMultiChatMembers();
		} else if (SEND_MESSAGE == taskId) {
			sendXmppMessage();
		}
	}

	/**
	 * 应用自定义菜单
	 */
	private void applyCustomMenu() {
		// With exactly two rows the third button is hidden; any other length is treated as three
		// rows. Button text comes from column 0. A row with a null column 1 gets no popup and
		// loses its drawable, so its click acts on column 0 directly.
		if (customMenu != null) {
			llTextChat.setVisibility(View.GONE);
			llToolsBar.setVisibility(View.VISIBLE);

			if (customMenu.length == 2) {
				mFLCustomMenu3.setVisibility(View.GONE);
			}

			if (customMenu.length == 2) {
				mTVCustomMenu1.setText(customMenu[0][0].getName());
				mFLCustomMenu1.setTag(customMenu);
				mTVCustomMenu2.setText(customMenu[1][0].getName());
				mFLCustomMenu2.setTag(customMenu);
				if (customMenu[0][1] != null) {
					// Sub-items start at column 1, and null entries are skipped, so gaps in a row
					// never become empty popup lines.
					for (int i = 1; i < customMenu[0].length; i++) {
						if (customMenu[0][i] != null) {
							popMenu1.addItem(customMenu[0][i]);
						}
					}
				} else {
					mTVCustomMenu1.setCompoundDrawables(null, null, null, null);
				}
				if (customMenu[1][1] != null) {
					for (int i = 1; i < customMenu[1].length; i++) {
						if (customMenu[1][i] != null) {
							popMenu2.addItem(customMenu[1][i]);
						}
					}
				} else {
					mTVCustomMenu2.setCompoundDrawables(null, null, null, null);
				}

			} else {

				mTVCustomMenu1.setText(customMenu[0][0].getName());
				mFLCustomMenu1.setTag(customMenu);
				mTVCustomMenu2.setText(customMenu[1][0].getName());
				mFLCustomMenu2.setTag(customMenu);
				mTVCustomMenu3.setText(customMenu[2][0].getName());
				mFLCustomMenu3.setTag(customMenu);

				if (customMenu[0][1] != null) {
					for (int i = 1; i < customMenu[0].length; i++) {
						if (customMenu[0][i] != null) {
							popMenu1.addItem(customMenu[0][i]);
						}
					}
				} else {
					mTVCustomMenu1.setCompoundDrawables(null, null, null, null);
				}

				if (customMenu[1][1] != null) {
					for (int i = 1; i < customMenu[1].length; i++) {
						if (customMenu[1][i] != null) {
							popMenu2.addItem(customMenu[1][i]);
						}
					}
				} else {
					mTVCustomMenu2.setCompoundDrawables(null, null, null, null);
				}

				if (customMenu[2][1] != null) {
					for (int i = 1; i < customMenu[2].length; i++) {
						if (customMenu[2][i] != null) {
							popMenu3.addItem(customMenu[2][i]);
						}
					}
				} else {
					mTVCustomMenu3.setCompoundDrawables(null, null, null, null);
				}

			}
		}
	}

	/**
	 * Set by inviteMultiChatMembers; it stays null after a failed join, which refreshMultiChatRoom
	 * reports.
	 */
	private ChatRoom multiChatRoom;

	/**
	 * Runs after JOIN_ROOM. A failed join shows a toast. A successful join sets the header to the
	 * room name and splits that name on "、" into chatRoomMember, which the member screen receives.
	 * Voice input is hidden in groups.
	 */
	private void refreshMultiChatRoom() {
		if (multiChatRoom == null) {
			Toast.makeText(ChatActivity.this, R.string.join_room_error,
					Toast.LENGTH_LONG).show();
		} else {
			if (ismultiChat) {
				btnRight = (Button) findViewById(R.id.btnRight);
				btnRight.setVisibility(View.GONE);
				btnRight.setBackgroundResource(R.drawable.mm_title_btn_groupcontact_normal);
				btnRight.setOnClickListener(this);
				if (multiChatRoom != null) {
					// 聊天室名
					tvTitle.setText(multiChatRoom.getRoomName());
					// 聊天室成员
					chatRoomMember = multiChatRoom.getRoomName().split("、");
				}
				ib_set_voice.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 发送消息前判断接收人是否在线
	 */
	private void checkOnlineAndSend() {
		// Offline, it marks the network unavailable so onTaskFinished stores the voice message as
		// failed. Otherwise it asks the presence status endpoint about friendName@serviceName:
		// "logout" uploads the clip over HTTP, "login" sends it by XMPP file transfer, and "error"
		// also marks the network unavailable.
		if (!AppUtils.isNetworkConnected(this)) {
			isNetworkAvailable = false;
		} else {
			// 查询接收人的登录状态
			String serviceName = AppUtils.getStringPref(ChatActivity.this,
					"service_name", "");
			String url = String
					.format("http://203.0.113.10:9090/plugins/presence/status?jid=%s@" + serviceName
							+ "&type=xml", friendName);
			NoticeLogger.info("IF_USER_ONLINE URL:" + url);
			String userOnlineStatus = PresenceParser.parsePresence(url);
			NoticeLogger.info("userOnlineStatus:" + userOnlineStatus);
			if ("logout".equals(userOnlineStatus)) {
				NoticeLogger.info("该用户未登录,上传文件到服务器");
				String rw = AppUtils.getNoticeDirectory() + filename;
				File file = new File(rw);
				// Only an existing file is uploaded. The parameters describe a whole-file upload
				// from position 0, with size, modification time, name and both full account names;
				// the reply returns under request code 7.
				if (file.isFile() && file.exists()) {
					long totalSize = file.length();
					Date date = new Date(file.lastModified());
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String formatStr = sdf.format(date);
					String fileCreatetime = formatStr;
					filename = file.getName();
					String fileId = file.getName();
					String type = "1";
					int start = 0;
					String url2 = ServerUrls.UPLOAD_AND_DOWNLOAD_FILE;
					Map<String, String> params = new HashMap<String, String>();
					params.put("type", type);
					params.put("Range", start + "");
					String size = totalSize + "";
					params.put("totalsize", size);
					params.put("filecreatetime", fileCreatetime);
					params.put("filename", filename);
					params.put("fileid", fileId);
					params.put("source", "pn-file");
					params.put("tousername", friendName + "@"
							+ mServiceName);
					params.put("fromusername", myAccount + "@"
							+ mServiceName);
					params.put("rw", file.getAbsolutePath());

					new HttpRequestTask(url2, params, this,
							7).execute();
				}
			} else if ("login".equals(userOnlineStatus)) {
				NoticeLogger.info("用户已登录，直接发送语音信息");
				// The path is rebuilt from filename, which names the renamed clip from the latest
				// recording.
				sendFileOverXmpp(AppUtils.getNoticeDirectory() + filename);
			} else if ("error".equals(userOnlineStatus)) {
				isNetworkAvailable = false;
			}
		}
	}

	private void inviteMultiChatMembers() {
		// Joins the room with the own account. When a member list was passed in, each member gets
		// an invitation plus a separate message carrying the room JID in its "join_room" property.
		// A lost connection for one member is logged, and the loop moves on to the next.
		multiChatRoom = XmppManager.joinRoom(chatRoomJid, myAccount);
		if (multiChatRoom != null) {
			multiUser = multiChatRoom.getMultiUserChat();

			Intent intent = getIntent();
			if (intent.hasExtra("multi_chat_member_name")) {
				// 获取好友名
				chatRoomMember = intent.getStringArrayExtra("multi_chat_member_name");
				// 遍历群好友名
				for (String friendName : chatRoomMember) {
					NoticeLogger.info("invite : " + friendName);
					try {
						multiUser.invite(friendName + "@" + mServiceName, "");
						// 发送带join_room属性的消息通知被邀请人
						org.jivesoftware.smack.packet.Message property = new org.jivesoftware.smack.packet.Message(
								friendName + "@" + mServiceName);
						JivePropertiesManager.addProperty(property, "join_room",
								chatRoomJid);
						XmppManager.getConnection().sendPacket(property);
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void sendXmppMessage() {
		try {
			// Sends only while logged in; otherwise sendMessageResult becomes false and the
			// message is later marked failed. Group text goes through the room. Single text opens
			// a Chat to friendName@serviceName and requests a delivery receipt. Any XMPP or
			// connection exception also counts as a failure.
			if (mXMPPHelper.isLoggedIn()) {
				if (ismultiChat) {
					multiUser.sendMessage(sendMessage);
				} else {
					// 在这里发送消息
					NoticeLogger.info("sendMessage : " + sendMessage);
					Chat chat = ChatManager.getInstanceFor(
							XmppManager.getConnection()).createChat(
							this.friendName + "@" + mServiceName, null);
					org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
					message.setBody(sendMessage);
					message.setFrom(myAccount + "@" + mServiceName);
					message.setTo(friendName + "@" + mServiceName);
					// 添加消息发送回执
					DeliveryReceiptManager
							.addDeliveryReceiptRequest(message);
					chat.sendMessage(message);
				}
				sendMessageResult = true;
			} else {
				sendMessageResult = false;
			}
		} catch (XMPPException e) {
			sendMessageResult = false;
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			sendMessageResult = false;
			e.printStackTrace();
		}
	}

	private void sendFileOverXmpp(String path) {

		// Sends the clip to the friend's full JID, then polls the transfer every 500 ms on the
		// calling thread. complete gives "success"; error, cancelled or refused cancel the
		// transfer and give "fail". A transfer still negotiating or in progress 40000 ms after
		// start, about 80 polls, is cancelled as failed, and a SmackException from sendFile fails
		// it at once.
		FileTransferManager fileTransferManager = new FileTransferManager(
				XmppManager.getConnection());
		NoticeLogger.info("开始发送文件");
		String fullJID = AppUtils.getPresenceFrom(friendName + "@" +
				 mServiceName);
		NoticeLogger.info("fullJID =" + fullJID);

		NoticeLogger.info("发送文件路径 =" + path);
		OutgoingFileTransfer fileTransfer = fileTransferManager
				.createOutgoingFileTransfer(fullJID);
		File f = new File(path);
		// The start time is taken before sendFile, so negotiation counts toward the 40 second
		// limit.
		Long _starttime = System.currentTimeMillis();
		try {
			fileTransfer.sendFile(f, "send file");

		} catch (SmackException e) {
			e.printStackTrace();
			NoticeLogger.info("发送失败");
			updateMessageStatus("fail");
			return;
		}
		while (true) {
			try {
				Thread.sleep(500);
				FileTransfer.Status status = fileTransfer.getStatus();
				NoticeLogger.info("正在发送..." + status);
				if (status == FileTransfer.Status.error || status == FileTransfer.Status.complete
						|| status == FileTransfer.Status.cancelled
						|| status == FileTransfer.Status.refused) {

					if (status == FileTransfer.Status.complete) {
						NoticeLogger.info("发送成功 ");
						updateMessageStatus("success");
					} else {
						NoticeLogger.info("发送失败");
						fileTransfer.cancel();
						updateMessageStatus("fail");
					}
					break;
				} else if (status == FileTransfer.Status.negotiating_transfer
						|| status == FileTransfer.Status.negotiated
						|| status == FileTransfer.Status.initial
						|| status == FileTransfer.Status.negotiating_stream
						|| status == FileTransfer.Status.in_progress) {
					Long _endtime = System.currentTimeMillis();
					NoticeLogger.info("_starttime:" + _starttime);
					NoticeLogger.info("_endtime:" + _endtime);
					NoticeLogger
							.info("_endtime - _starttime:"
									+ (_endtime - _starttime));
					if (_endtime - _starttime >= 40000) {
						NoticeLogger.info("超过时间,发送失败");
						fileTransfer.cancel();
						updateMessageStatus("fail");
						break;
					}
					continue;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	private void updateMessageStatus(String status) {
		// Acts on whichever ChatMessage the shared message field holds at call time, so if a newer
		// send began in between, the newer message receives this status.
		final ChatMessage sentMessage = message;
		sentMessage.setFlag(status);
		// 群消息由房间的回显存入群聊记录表
		if (!ismultiChat) {
			sqliteManage.insertChatMessage(sentMessage);
		}
		// 列表里就是这条消息对象，只需在主线程刷新（未入库的消息 msg_id 都是 0，不能按 equals 查找替换）
		handler.sendEmptyMessage(1);
	}

	/**
	 * Created during construction of the activity, so posting what 1 from any thread refreshes and
	 * scrolls the list on the thread that built the activity.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				NoticeLogger.info("刷新Listview");
				chatAdapter.notifyDataSetChanged();
				chatListview.setSelection(chatAdapter.getCount() - 1);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Request code 7 is the voice upload started in checkOnlineAndSend. A menu reply is cached and
	 * rebuilds the menu, and a TAKE_TASKS reply is only logged.
	 */
	@Override
	public void onSuccess(String response, int requestCode) {
		if (7 == requestCode) {
			NoticeLogger.info("文件成功上传到服务器response=" + response);
			updateMessageStatus("success");
		} else if (ASYNC_REQUEST_MENU == requestCode) {
			NoticeLogger.info("成功返回自定义菜单response=" + response);
			saveCustomMenuJson(response);
		} else if (TAKE_TASKS == requestCode) {
			NoticeLogger.info("我要接单，服务器成功响应");
		}
	}

	/**
	 * A failed menu request changes nothing, so the cached menu stays. A failed take-task request
	 * resets last_time to -1 so the next tap skips the throttle.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onFailure(String response, int requestCode) {
		if (7 == requestCode) {
			NoticeLogger.info("文件上传到服务器失败了response=" + response);
			updateMessageStatus("fail");
		} else if (TAKE_TASKS == requestCode) {
			NoticeLogger.info("我要接单服务器没响应或者异常");
			Toast.makeText(this, getString(R.string.take_task_fail),
					Toast.LENGTH_SHORT).show();
			AppUtils.putLongPref(this, "last_time", -1L);
		}
	}

	private class ChatMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast first marks friendName's unread messages read because this screen is
			// open. Menu broadcasts rebuild the menu from their JSON. chatmessage broadcasts show
			// only when their contact name equals the open contact. Group broadcasts reload the
			// room's whole history, and file broadcasts are appended without a contact check.
			NoticeLogger.info("ChatReceiver 执行");
			String action = intent.getAction();
			NoticeLogger.info("2");
			String friendName_intent = intent.getStringExtra("send_from");
			NoticeLogger.info(friendName_intent + "发送的消息");
			// 刷新数据库信息
			ContentValues cv = new ContentValues();
			cv.put("flag", "flag_read");
			// 把这个人未读的消息都变成已读
			sqliteManage.updateUnreadMessagesByContact(cv, friendName);

			// 自定义菜单
			if ("com.selnedor.ui.chatmessage.menu".equals(action)) {
				NoticeLogger.info("设置自定义菜单");
				if (intent.hasExtra("send_custom_json_str")) {

					NoticeLogger.info("设置自定义菜单");
					jsonStr = intent.getStringExtra("send_custom_json_str");
					initCustomMenuViews();
					NoticeLogger.info("ChatActivity.jsonStr" + jsonStr);
				}
			} else if ("com.selnedor.ui.chatmessage".equals(action)) {
				// 接收广播（展示信息）
				ChatMessage msg = (ChatMessage) intent
						.getSerializableExtra("message");
				if (mContact != null && !com.talvifen.util.AppUtils.isEmpty(mContact.getContactName()) && msg != null){
					if (mContact.getContactName().equals(msg.getContactName())) {
						if (sqliteManage != null && chatAdapter != null) {
		
							// A non-article message shows the new-task toast and is appended. When
							// removeItem is set, the first listed message whose text equals it is
							// removed first, so a batch update replaces its earlier entry instead
							// of adding a second one.
							if(!"rich_media_message".equals(msg.getMsgType())){
								Toast.makeText(mContext, R.string.receive_new_task, Toast.LENGTH_LONG).show();	
		
								// 批量接单的消息删除上一条
								if (intent.getSerializableExtra("removeItem") != null){
									for (ChatMessage message : messageList){
										if (message.getMsg().equals(intent.getSerializableExtra("removeItem"))){
											messageList.remove(message);
											// Leaving the loop right after the removal means the
											// loop never continues over the list it just changed.
											break;
										}
									}
								}
		
								messageList.add(msg);
								chatAdapter.notifyDataSetChanged();
		
							}else if("rich_media_message".equals(msg.getMsgType())){
								// parseArticles expands an article message into list rows that all
								// carry the message date.
								Toast.makeText(mContext, R.string.receive_new_task, Toast.LENGTH_LONG).show();
								String json = msg.getMsg();
								ApiClient apiClient = new ApiClient();
								String date = msg.getDate();
								apiClient.parseArticles(json, messageList, date);
								chatAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			} else if ("com.selnedor.ui.mulchatmessage".equals(action)) {
				// 接收广播（展示信息）
				if (friendName_intent.equals(chatRoomJid) && ismultiChat) {
					if (sqliteManage != null && chatAdapter != null) {
						// Group updates reload the full room history instead of appending.
						messageList.removeAll(messageList);
						sqliteManage.loadGroupChatMessages(messageList,
								chatRoomJid);
						chatAdapter.notifyDataSetChanged();
					}
				}
			} else if ("com.selnedor.ui.file.online".equals(action)) {
				ChatMessage message = (ChatMessage) intent
						.getSerializableExtra("message");
				messageList.add(message);
				chatAdapter.notifyDataSetChanged();
				chatListview.setSelection(chatAdapter.getCount() - 1);
			}
		}

	}

	/**
	 * Keeps one cached menu row per service account. findLastChatIdWhere returns -1 when none
	 * exists, and then a read row is inserted; otherwise the found row's content and time are
	 * replaced. The menu is then rebuilt from what was stored.
	 */
	private void saveCustomMenuJson(String json) {
		String where = "chat_content_type= 'custom_menu'"
				+ "  and chat_from= '" + friendName + "'";
		NoticeLogger.info("where = " + where);
		int chatId = sqliteManage.findLastChatIdWhere(friendName, where);
		if (chatId == -1) {
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setContactName(friendName);
			chatMessage.setUserFrom(friendName);
			chatMessage.setUserTo(myAccount);
			chatMessage.setDate(DateUtils.currentTime());
			chatMessage.setMsg(json);
			chatMessage.setMsgType("custom_menu");
			chatMessage.setFlag("flag_read");
			sqliteManage.insertChatMessage(chatMessage);
		} else {
			ContentValues values = new ContentValues();
			values.put("chat_content", json);
			values.put("chat_content_time", DateUtils.currentTime());
			sqliteManage.updateChatMessageById(values, chatId);
		}
		jsonStr = sqliteManage.getCustomMenuContent(friendName);
		initCustomMenuViews();
	}

	@SuppressLint("NewApi")
	private void syncMaintainData() {

		// Downloads actions and flow definitions only when the definitions table is empty.
		// Afterwards the adapter refreshes, so maintenance cards can build their action buttons
		// from the new data.
		int count = 0;
		Cursor cursor = getContentResolver().query(
				QPIPhoneProvider.DEFINITION_URI, null, null, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		if (count > 0) {
			return;
		}

		// Runs on the thread-pool executor, so it does not wait behind other AsyncTasks queued on
		// the serial executor.
		new AsyncTask<Void, Void, Void>() {

			// This dialog is local to the task and separate from the field of the same name.
			private ProgressDialog mProgressDialog;

			@Override
			protected Void doInBackground(Void... params) {
				MaintainSyncTask task = new MaintainSyncTask(ChatActivity.this,
						null);
				task.downloadActions();
				task.downloadFlowDefinitions();
				return null;
			}

			@Override
			protected void onPreExecute() {
				mProgressDialog = com.talvifen.util.AppUtils.showProgressDialogById(
						ChatActivity.this, -1, R.string.syc_in_progress, true,
						false, mProgressDialog);
				mProgressDialog.show();
			}

			@Override
			protected void onPostExecute(Void result) {
				onSyncFinished(result);
			}

			protected void onSyncFinished(Void result) {
				mProgressDialog.dismiss();
				chatAdapter.notifyDataSetChanged();
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}

	/**
	 * Builds the action buttons of one maintenance card. The background step loads the repair
	 * order, its flow definition's comma-separated action ids and each action row; the UI step
	 * replaces the card's button row with one button per action.
	 */
	private class RepairOrderActionsTask extends
			AsyncTask<Void, Void, Void> {

		private String mRepairOrderId;
		private List<ActionInfo> mActions;
		private RepairOrder mRepairOrder;
		private LinearLayout mParentView;

		public RepairOrderActionsTask(String repairOrderId,
				LinearLayout parentView) {
			mRepairOrderId = repairOrderId;
			mParentView = parentView;
			mActions = new ArrayList<ActionInfo>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadRepairOrderActions(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showActionButtons(result);
		}

		protected Void loadRepairOrderActions(Void... params) {
			String whereRepairOrder = "";
			Cursor cursor;
			mRepairOrder = new RepairOrder();
			whereRepairOrder = "repairOrderId=?";
			cursor = getContentResolver().query(
					QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, null,
					whereRepairOrder, new String[] { mRepairOrderId }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					mRepairOrder.setRepairOrderId(cursor.getString(cursor
							.getColumnIndex("repairOrderId")));
					mRepairOrder
							.setRepairOrderCode(cursor.getString(cursor
									.getColumnIndex("repairOrderCode")));
					mRepairOrder.setCategoryId(cursor.getString(cursor
							.getColumnIndex("categoryId")));
					mRepairOrder.setCategoryName(cursor.getString(cursor
							.getColumnIndex("categoryName")));
					mRepairOrder.setCateId(cursor.getString(cursor
							.getColumnIndex("cateId")));
					mRepairOrder.setCateName(cursor.getString(cursor
							.getColumnIndex("cateName")));
					mRepairOrder.setCurrId(cursor.getString(cursor
							.getColumnIndex("currId")));
					// receiptState holds the definitionId from the joined order row, and that
					// value selects the definition below.
					mRepairOrder
							.setReceiptState(cursor.getString(cursor
									.getColumnIndex("definitionId")));
					mRepairOrder
							.setDefinitionName(cursor.getString(cursor
									.getColumnIndex("definitionName")));
					mRepairOrder.setLocation(cursor.getString(cursor
							.getColumnIndex("location")));
					mRepairOrder.setOwnerId(cursor.getString(cursor
							.getColumnIndex("ownerId")));
					mRepairOrder.setOwnerName(cursor.getString(cursor
							.getColumnIndex("ownerName")));
					mRepairOrder.setProjectId(cursor.getString(cursor
							.getColumnIndex("projectId")));
					mRepairOrder.setProjectName(cursor.getString(cursor
							.getColumnIndex("projectName")));
					mRepairOrder.setSourId(cursor.getString(cursor
							.getColumnIndex("sourId")));
					mRepairOrder.setSourName(cursor.getString(cursor
							.getColumnIndex("sourName")));
					mRepairOrder.setSubAction(cursor.getString(cursor
							.getColumnIndex("subAction")));
					mRepairOrder.setSubmitDate(cursor.getString(cursor
							.getColumnIndex("submitDate")));
					mRepairOrder.setTaskDesc(cursor.getString(cursor
							.getColumnIndex("taskDesc")));
					mRepairOrder.setFinder(cursor.getString(cursor
							.getColumnIndex("finder")));
					mRepairOrder.setConPhone(cursor.getString(cursor
							.getColumnIndex("conPhone")));
					mRepairOrder.setStatus(cursor.getString(cursor
							.getColumnIndex("status")));
				}
				cursor.close();
			}
			String where = "";
			String[] whereArgs = null;
			if (mRepairOrder != null && !com.talvifen.util.AppUtils.isEmpty(mRepairOrder.getReceiptState())) {
				where = " qpi_definition.definitionId = ?";
				whereArgs = new String[] { mRepairOrder.getReceiptState() };
			}
			cursor = getContentResolver().query(
					QPIPhoneProvider.DEFINITION_URI, null, where, whereArgs, null);
			cursor.moveToFirst();
			String subAction = null;
			// The loop keeps the subAction of the last row the definition query returns.
			while (!cursor.isAfterLast()) {
				subAction = cursor.getString(cursor
						.getColumnIndex("subAction"));
				cursor.moveToNext();
			}
			cursor.close();

			if (!com.talvifen.util.AppUtils.isEmpty(subAction)) {
				mActions.clear();
				// Each id from splitting subAction, for example "a,b", is queried separately and
				// its rows appended, so the buttons follow the order of the ids.
				String[] strs = subAction.split(",");
				for (int i = 0; i < strs.length; i++) {
					String string = strs[i];
					String whereActionClause = "";
					String[] whereActionArgs = null;
					if (subAction != null) {
						whereActionClause = " qpi_action.actionId = ?";
						whereActionArgs = new String[] { string };
					}
					cursor = getContentResolver().query(
							QPIPhoneProvider.ACTION_URI, null,
							whereActionClause, whereActionArgs, null);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						ActionInfo ai = new ActionInfo();
						ai.setActionId(cursor.getString(cursor
								.getColumnIndex("actionId")));
						ai.setActionName(cursor.getString(cursor
								.getColumnIndex("actionName")));
						ai.setResultStatus(cursor.getString(cursor
								.getColumnIndex("resultStatus")));
						ai.setIsReject(cursor.getInt(cursor
								.getColumnIndex("isReject")));
						ai.setIsRecieve(cursor.getInt(cursor
								.getColumnIndex("isRecieve")));
						ai.setIsComplete(cursor.getInt(cursor
								.getColumnIndex("isComplete")));
						ai.setIsCancel(cursor.getInt(cursor
								.getColumnIndex("isCancel")));
						mActions.add(ai);
						cursor.moveToNext();
					}
					cursor.close();
				}
			}
			return null;
		}

		/**
		 * Replaces any earlier buttons in the row; the first button keeps the default layout and
		 * each later one gets a 10 dp left margin.
		 */
		protected void showActionButtons(Void result) {
			super.onPostExecute(result);
			mParentView.removeAllViews();
			for (int i = 0; i < mActions.size(); i++) {
				final ActionInfo action = mActions.get(i);
				Button view = (Button) getLayoutInflater().inflate(
						R.layout.view_maintain_list_item_btn, null);
				view.setText(action.getActionName());
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Looks up this user's newest repair record for the order and passes its
						// sortNum on; without a record, the new OrderFollow's default is sent.
						OrderFollow newOrderFollow = null;
						newOrderFollow = new OrderFollow();
						Cursor cursor = getContentResolver()
								.query(QPIPhoneProvider.REPAIR_RECORD_URI,
										null, 
										"repairOrderId=? AND currUserId=?",
										new String[] { mRepairOrder
												.getRepairOrderId(), mUserId },
										"submitDate desc");
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								newOrderFollow.setSortNum(cursor.getInt(cursor
										.getColumnIndex("sortNum")));
							}
							cursor.close();
						}
						Intent intent = new Intent();
						// A completing action (isComplete 1) opens OrderFinishActivity and any
						// other action opens AutoFormActivity, both for REQUEST_OPERATE.
						if (action.getIsComplete() == 1) {
							intent.setClass(mContext, OrderFinishActivity.class);
						} else {
							intent.setClass(mContext, AutoFormActivity.class);
						}
						intent.putExtra("action", action);
						intent.putExtra("repairOrder",
								mRepairOrder);
						intent.putExtra("projectId", mRepairOrder.getProjectId());
						intent.putExtra("sortNum", newOrderFollow.getSortNum());
						startActivityForResult(intent, REQUEST_OPERATE);
					}
				});
				if (i > 0) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.leftMargin = com.talvifen.util.AppUtils.dp2px(mContext, 10.0F);
					view.setLayoutParams(lp);
				}
				mParentView.addView(view);
			}
		}

	}

	@Override
	protected void onStop() {
		// The isVoiceTips preference is 1 while this screen is stopped and 0 while it is resumed.
		super.onStop();
		AppUtils.putIntPref(ChatActivity.this, "isVoiceTips", 1);
	}

	@Override
	protected void onResume() {
		// The first resume after onCreate skips the maintenance reload, because initIntentData
		// already loaded or deferred it. Later resumes in maintenance mode rebuild the hidden-id
		// list with the same query as initIntentData and reload from the current offset to the
		// end; other modes only recount. A count of 0 clears the list.
		super.onResume();
		AppUtils.putIntPref(ChatActivity.this, "isVoiceTips", 0);
		if (getString(R.string.nick_maintain).equals(title)) {
			if (!isFirstLoad) {
				List<ChatMessage> list = sqliteManage.getMaintainMessages();
				StringBuilder sb = new StringBuilder();
				List<String> selectionArgs = new ArrayList<String>();
				selectionArgs.add(mUserId);
				for (int i = 0; i < list.size(); i++) {
					if (i > 0) {
						sb.append(",");
					}
					sb.append("?");
					selectionArgs.add(String.valueOf(list.get(i).getMsg()));
				}
				selectionArgs.add(mUserId);
				List<String> menuIds = new ArrayList<String>();
				Cursor cursosr = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_URI, new String[]{"repairOrderId"}, 
						"currId<>? AND repairOrderId IN (" + sb.toString() + ") AND currUserId=?",
						selectionArgs.toArray(new String[selectionArgs.size()]), null);
				if (cursosr != null) {
					cursosr.moveToPosition(-1);
					while (cursosr.moveToNext()) {
						menuIds.add(cursosr.getString(0));
					}
					cursosr.close();
				}
				// Old hidden ids are cleared before refilling, so messages for orders that no
				// longer match the query reappear.
				mMaintainRejectMessageIds.clear();
				if (menuIds.size() > 0) {
					for (ChatMessage imntainMsg : list) {
						if (menuIds.contains(imntainMsg.getMsg())) {
							mMaintainRejectMessageIds.add(imntainMsg.getMsgId() + "");
						}
					}
				}
				count = sqliteManage.countChatMessagesExcluding(friendName, myAccount, mMaintainRejectMessageIds);
				messageList.clear();
				sqliteManage.loadChatMessagesByContactExcluding(messageList, friendName, myAccount, offset, count - offset, 
						mMaintainRejectMessageIds);
			}
		}else if(getString(R.string.deal_with_feedback).equals(title)){
			count = sqliteManage.countChatMessagesByType("feedback_deal_message");
		}else{
			count = sqliteManage.countChatMessagesBetween(friendName, myAccount);
		}		
		if (isFirstLoad) {
			isFirstLoad = false;
		}
		if (count == 0) {
			messageList.clear();
		}
		chatAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request 11, a RESULT_OK also closes this screen with RESULT_OK. Operation and detail
		// screens returning RESULT_OK without data broadcast REFRESH_TASK_NUMBER_ACTION and close
		// this screen; feedback operations only broadcast. Results other than RESULT_OK change
		// nothing.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 11) {
				setResult(RESULT_OK);
				finish();
			}
			if (REQUEST_OPERATE == requestCode || REQUEST_TASK_DETAIL == requestCode) {
				if (data == null) {
					sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION"));
				    finish();
				    return;
				}
			} else if (REQUEST_FOR_OPERATION == requestCode) {
				// 通知刷新任务数
				Intent mRefreshTaskitent1 = new Intent();
				mRefreshTaskitent1.setAction("REFRESH_TASK_NUMBER_ACTION");
				sendBroadcast(mRefreshTaskitent1);
			}
		}
	}

	/**
	 * Opens the tagged message's URL in WebViewActivity with its title. The view's tag must hold
	 * the ChatMessage; a message without a URL does nothing.
	 */
	private class WebLinkClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ChatMessage msg = (ChatMessage) v.getTag();
			if (msg.getUrl() != null) {
				Intent intent = new Intent(ChatActivity.this,
						WebViewActivity.class);
				intent.putExtra(WebViewActivity.WEB_VIEW_URL, msg.getUrl());
				NoticeLogger.info(msg.getUrl());
				intent.putExtra(WebViewActivity.WEB_VIEW_TITLE, msg.getTitle());
				startActivity(intent);
			}
		}
	}

	/**
	 * 聊天消息内容的Adapter
	 */
	class ChatMessageAdapter extends BaseAdapter {

		/**
		 * The same list object as messageList, so getView reads whatever the activity has added or
		 * removed.
		 */
		private ArrayList<ChatMessage> mData;
        private Context cxt;
		/**
		 * 聊天内容Adapter的构造方法
		 */
		public ChatMessageAdapter(Context cxt, ArrayList<ChatMessage> data) {
			this.cxt = cxt;
			mData = data;
		}

		@Override
		public int getCount() {
			return null == mData ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}

		/**
		 * 获取当前需要展示数据的View
		 * 
		 * @param position
		 *            当前消息在列表中的位置
		 * @param convertView
		 *            可复用的View
		 * @param parent
		 *            父容器
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The card and bubble branches inflate new views instead of reusing convertView;
			// convertView is returned only for unknown types and for a bubble with an empty
			// sender, and a null result falls back to an empty incoming bubble. A date header
			// shows on the first row, and elsewhere when DateUtils.isTimeSeparatorNeeded reports a
			// large enough gap from the previous row.
			View view;
			String type;
			String flag;
			boolean isNeedTime = false;

			if (position >= 1) {
				String time = mData.get(position).getDate();
				String previousTime = mData.get(position - 1).getDate();
				isNeedTime = DateUtils.isTimeSeparatorNeeded(time, previousTime);
			} else {
				isNeedTime = true;
			}

			// A null type becomes "" and falls through to the final else.
			type = (null == mData.get(position).getMsgType()) ? "" : mData
					.get(position).getMsgType();

			flag = mData.get(position).getFlag();

			// 创建一条消息通知
			if ("remind_message".equals(type)) {
				// Reminder rows use the incoming item layout, with the time shown only when a
				// separator is needed.
				ChatMessage temp = mData.get(position);
				ViewHolderFactory.ItemViewHolder viewHolder = ViewHolderFactory
						.createChatInItem(cxt);
				if (isNeedTime) {
					viewHolder.textView.setText(DateUtils.relativeTimeFromString(temp.getDate()));
				} else {
					viewHolder.textView.setVisibility(View.GONE);
				}
				viewHolder.textView2.setText(temp.getMsg());
				view = viewHolder.convertView;
			} else if ("rich_media_message".equals(type)) {// 创建一条图文消息通知
				// For article rows, round_state picks the layout: 1 shows title and time, 2 and 3
				// the title only, 5 adds date and description, and 6 is a link-only row returned
				// without an image. A cached image file is decoded directly; otherwise
				// ImageDownloader fetches it, and the ImageView is tagged so onDownloadSucceeded
				// can find it.
				ChatMessage temp = mData.get(position);
				ViewHolderFactory.NewsViewHolder viewHolder = new ViewHolderFactory.NewsViewHolder();
				int round_state = temp.getRoundState();
				viewHolder = ViewHolderFactory.createNewsItem(cxt,round_state);
				if (round_state == 1) {// 首图
					viewHolder.tvTitle.setText(temp.getTitle());
					if (isNeedTime) {
						viewHolder.msgTime.setText(DateUtils.relativeTimeFromString(temp.getDate()));
					} else {
						viewHolder.msgTime.setVisibility(View.GONE);
					}
				} else if (round_state == 3) {
					viewHolder.tvTitle.setText(temp.getTitle());
				} else if (round_state == 2) {
					viewHolder.tvTitle.setText(temp.getTitle());
				} else if (round_state == 5) {
					if (isNeedTime) {
						viewHolder.msgTime.setText(DateUtils
								.relativeTimeFromString(temp.getDate()));
					} else {
						viewHolder.msgTime.setVisibility(View.GONE);
					}
					viewHolder.tvTitle.setText(temp.getTitle());
						viewHolder.tvTime.setText(DateUtils
								.formatMonthDay(temp.getDate()));
					viewHolder.tvDescription.setText(temp.getDescription());
				} else if (round_state == 6) {
					// 跳转链接
					viewHolder.linearLayout.setTag(temp);
					viewHolder.linearLayout
							.setOnClickListener(new WebLinkClickListener());
					view = viewHolder.convertView;
					return view;
				}

				String imageUrl = temp.getPicUrl();
				
				// The cache is checked by the last path segment of picUrl; a picUrl ending in
				// "/img/a.jpg" looks for "a.jpg".
				String array1[] = imageUrl.split("/"); 
				// 图片路径
				String realPath = AppUtils.getAvatarPathIfExists(array1[array1.length-1]); 
				NoticeLogger.info("imageUrl:" + realPath);
				if (null != realPath) { // 图片存在
					// Header and single-article images are scaled to the screen width with a 0.56
					// height ratio.
					if (round_state == 1
							|| round_state == 5) {
						AppUtils.scaleViewToScreen(ChatActivity.this,
								viewHolder.imageView, 1.0, 0.56);
					}
					Bitmap bitmap = BitmapFactory.decodeFile(realPath);
					viewHolder.imageView.setImageBitmap(bitmap);
				} else {
					imageDownloader = new ImageDownloader(ChatActivity.this);
					// The tag includes the position, so each row's image is found by its own
					// string.
					String tag = "this is image position : " + position;
					viewHolder.imageView.setTag(tag);
					imageDownloader.download(imageUrl, round_state, tag, -1,
							array1[array1.length-1]);
				}
				viewHolder.linearLayout.setTag(temp);
				viewHolder.linearLayout
						.setOnClickListener(new WebLinkClickListener());
				viewHolder.convertView.setTag(viewHolder);
				view = viewHolder.convertView;
			} else if (type != null && type.contains("maintain_message")) {
				// Maintenance cards read the task id and text fields from the message JSON.
				// getString throws at the first missing key, so that field and every later one
				// stay "".
				final ChatMessage message = mData.get(position);
				view = LayoutInflater.from(cxt).inflate(
						R.layout.main_task_list_item, parent, false);
				final TextView tvCode = (TextView) view
						.findViewById(R.id.tv_task_list_item_QPINumber);
				TextView tvLeft = (TextView) view
						.findViewById(R.id.tv_task_list_item_left);
				View vLeft = view.findViewById(R.id.v_task_list_item_vertical_line_left);
				TextView tvMiddle = (TextView) view
						.findViewById(R.id.tv_task_list_item_middle);
				TextView tvRight = (TextView) view
						.findViewById(R.id.tv_task_list_item_right);
				TextView tvTitle = (TextView) view
						.findViewById(R.id.tv_task_list_item_Title);

				String date = message.getDate();
				// Keeps the five characters starting two before the first colon, so a time "x
				// 09:15:30" shows "09:15".
				if (null != date && date.contains(":")) {
					int index = date.indexOf(":");
					int start = index - 2;
					int end = start + 5;
					date = date.substring(start, end);
				}
				tvLeft.setText(date);
				tvLeft.setVisibility(View.VISIBLE);
				vLeft.setVisibility(View.VISIBLE);
				String orderId = "";
				String subActionName = "";
				String categoryName = "";
				String projectName = "";
				String taskDesc = "";
				try {
					String json = message.getMsg();
					JSONObject jsonObject = new JSONObject(json);
					orderId = jsonObject.getString("taskId");
					subActionName = jsonObject.getString("subActionName");
					categoryName = jsonObject.getString("categoryName");
					projectName = jsonObject.getString("projectName");
					taskDesc = jsonObject.getString("taskDesc");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The order id stays in tvCode's tag for the click handler below.
				tvCode.setTag(orderId);
				tvMiddle.setText(categoryName);
				tvRight.setText(projectName);

				String taskUserName = "";

				// The order code and location come from this user's local repair order; without a
				// match, the code view stays empty and the title starts with a blank.
				if (!com.talvifen.util.AppUtils.isEmpty(orderId)) {
					Cursor cursor = getContentResolver().query(
							QPIPhoneProvider.REPAIR_ORDER_URI,
							null,
							"repairOrderId=? AND currUserId=?",
							new String[] { orderId, mUserId }, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							String qpiNumber = cursor
									.getString(cursor
											.getColumnIndex("repairOrderCode"));
							taskUserName = cursor.getString(cursor
									.getColumnIndex("location"));
							tvCode.setText(qpiNumber);
						}
						cursor.close();
					}
				}

				tvTitle.setSingleLine(true);

				tvTitle.setText(taskUserName + " " + taskDesc);

				view.findViewById(R.id.view_task).setVisibility(View.GONE);
				LinearLayout layoutMaintain = (LinearLayout) view
						.findViewById(R.id.view_maintain);

				// 添加按钮
				RepairOrderActionsTask actionTask = new RepairOrderActionsTask(
						orderId, layoutMaintain);
				// A new task starts each time this row is bound, and each task rebuilds the button
				// row of the view it was given.
				actionTask.execute();

				// view 添加一个点击事件
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String strOrderId = (String) tvCode.getTag();

						Intent intent = new Intent(ChatActivity.this,
								OrderDetailActivity.class);
						intent.putExtra("repairOrderId",
								strOrderId);
						startActivity(intent);
					}
				});
			} else if (type != null && type.contains("feedback_deal_message")) {
				// Feedback cards read the order id and message fields from JSON, then fill level,
				// state text, submit date, classification and description from the local feedback
				// order.
				final ChatMessage message = mData.get(position);
				view = LayoutInflater.from(cxt).inflate(
						R.layout.feedback_order_list_item, parent, false);
				final TextView tvCode = (TextView) view
						.findViewById(R.id.tvCode);
				TextView tvEmergencyLevel = (TextView) view
						.findViewById(R.id.tvEmergencyLevel);
				TextView tvState = (TextView) view.findViewById(R.id.tvState);
				TextView tvSubmitDate = (TextView) view
						.findViewById(R.id.tvSubmitDate);
				TextView tvFeedbackClassify = (TextView) view
						.findViewById(R.id.tvFeedbackClassify);
				TextView tvTaskDesc = (TextView) view
						.findViewById(R.id.tvTaskDesc);
				Button btnDistribute = (Button) view
						.findViewById(R.id.btnDistribute);
				Button btnRedistribute = (Button) view
						.findViewById(R.id.btnRedistribute);
				Button btnTreat = (Button) view.findViewById(R.id.btnTreat);
				Button btnRefuse = (Button) view.findViewById(R.id.btnRefuse);
				Button btnMakeOrder = (Button) view
						.findViewById(R.id.btnMakeOrder);
				Button btnClose = (Button) view.findViewById(R.id.btnClose);
				Button btnFinish = (Button) view.findViewById(R.id.btnFinish);
				Button btnCancel = (Button) view.findViewById(R.id.btnCancle);
				Button btnUnUpload = (Button) view
						.findViewById(R.id.btnUnUpload);
				btnUnUpload.setVisibility(View.GONE);

				String orderId = "";
				String messageType = "";
				String messageName = "";
				String urgeOrderContent = "";
				String carbonCopyPerson = "";
				try {
					String json = message.getMsg();
					JSONObject jsonObject = new JSONObject(json);
					orderId = jsonObject.getString("feedbackOrderId");
					jsonObject.getString("body");
					messageType = jsonObject.getString("messageType");
					urgeOrderContent = jsonObject.getString("urgeOrderContent");
					carbonCopyPerson = jsonObject.getString("carbonCopyPerson");
					messageName = jsonObject.getString("messageName");// 用来接收订单的状态的的名称
				} catch (JSONException e) {
					e.printStackTrace();
				}
				tvCode.setTag(orderId);
				tvFeedbackClassify.setTag(urgeOrderContent);
				tvTaskDesc.setTag(carbonCopyPerson);

				if (!com.talvifen.util.AppUtils.isEmpty(orderId)) {
					Cursor cursor = getContentResolver()
							.query(QPIPhoneProvider.FEEDBACK_ORDER_URI,
									null,
									"feedbackOrderId=?",
									new String[] { orderId }, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							String emergencyLevelName = cursor
									.getString(cursor
											.getColumnIndex("emergencyLevelName"));
							tvEmergencyLevel.setText(emergencyLevelName);
							int state = cursor.getInt(cursor
									.getColumnIndex("state"));
							String status = OrderStatusHelper.getStatusText(state, ChatActivity.this);
							tvState.setText(status);
							int canOrder = cursor.getInt(cursor
									.getColumnIndex("canOrder"));
							String submitDate = cursor.getString(cursor
									.getColumnIndex("submitDate"));
							// The submit date shows month and day within the current year, and
							// includes the year otherwise.
							tvSubmitDate.setText(com.talvifen.util.AppUtils.isSameYear(submitDate) ? com.talvifen.util.AppUtils
									.convertDateFormat(submitDate, "MM月dd日")
									: com.talvifen.util.AppUtils
											.convertDateFormat(submitDate,
													"yyyy年MM月dd日"));
							String feedbackClassifyName = cursor
									.getString(cursor
											.getColumnIndex("feedbackClassifyName"));
							tvFeedbackClassify.setText(feedbackClassifyName);
							String taskDesc = cursor.getString(cursor
									.getColumnIndex("taskDesc"));
							tvTaskDesc.setText(taskDesc);
							
							// For crmFeedBackTask, messageName chooses the header label, and for
							// "paidan" so does whether the row's currId equals its currUserId.
							// crmFeedBackPress shows the urge label, with the urge content and CC
							// person taken from the tags set above.
							if("crmFeedBackTask".equals(messageType)){

								NoticeLogger.infoWithTag("接收消息", "name为："+messageName);
								if (messageName.equals("paidan")){
									// 如果当前处理人跟当前用户Id相同
									String currId = cursor.getString(cursor.getColumnIndex("currId"));
									String currUserId = cursor.getString(cursor.getColumnIndex("currUserId"));
									if (currId.equals(currUserId)){
										tvCode.setText(mContext.getString(R.string.feedback_new));
									}else{
										tvCode.setText(mContext.getString(R.string.feedback_change));
									}
								}else if (messageName.equals("chuli")){
									tvCode.setText(mContext.getString(R.string.treating));
								}else if (messageName.equals("guanbi")){
									tvCode.setText(mContext.getString(R.string.closed));
								} else if (messageName.equals("wancheng")){
									tvCode.setText(mContext.getString(R.string.treated));
								}else{
									tvCode.setText(mContext.getString(R.string.feedback_new));
								}
								tvFeedbackClassify.setText(cursor
										.getString(cursor
												.getColumnIndex("feedbackClassifyName")));
								tvTaskDesc
										.setText(cursor.getString(cursor
												.getColumnIndex("taskDesc")));

							} else if ("crmFeedBackPress"
									.equals(messageType)) {
								tvCode.setText(mContext
										.getString(R.string.feedback_urge_remind));
								tvFeedbackClassify.setText(tvFeedbackClassify
										.getTag().toString());
								tvTaskDesc.setText("抄送："
										+ tvTaskDesc.getTag().toString());
							}

							String currId = cursor.getString(cursor
									.getColumnIndex("currId"));

							// Buttons are wired only when the current user is the order's handler
							// (currId), and every listener gets the FeedbackOrder copied from the
							// row. Visibility follows state: 1 shows distribute, treat, refuse,
							// and make-order when canOrder is 1; 2 shows distribute and finish; 3
							// shows redistribute and close; any other state shows none.
							if (!com.talvifen.util.AppUtils.isEmpty(mUserId)
									&& mUserId.equals(currId)) {
								FeedbackOrder feedbackOrder = new FeedbackOrder();
								String feedbackOrderId = cursor
										.getString(cursor
												.getColumnIndex("feedbackOrderId"));
								feedbackOrder
										.setFeedbackOrderId(feedbackOrderId);
								feedbackOrder.setState(state);
								String feedbackOrderCode = cursor
										.getString(cursor
												.getColumnIndex("feedbackOrderCode"));
								feedbackOrder
										.setFeedbackOrderCode(feedbackOrderCode);
								String currentId = cursor.getString(cursor
										.getColumnIndex("currId"));
								feedbackOrder.setCurrId(currentId);
								String currentName = cursor.getString(cursor
										.getColumnIndex("currName"));
								feedbackOrder.setCurrName(currentName);
								String projectId = cursor.getString(cursor
										.getColumnIndex("projectId"));
								feedbackOrder.setProjectId(projectId);
								String projectName = cursor.getString(cursor
										.getColumnIndex("projectName"));
								feedbackOrder.setProjectName(projectName);
								String submitterId = cursor.getString(cursor
										.getColumnIndex("submitterId"));
								feedbackOrder.setSubmitterId(submitterId);
								String submitterName = cursor.getString(cursor
										.getColumnIndex("submitterName"));
								feedbackOrder.setSubmitterName(submitterName);
								String ownerId = cursor.getString(cursor
										.getColumnIndex("ownerId"));
								feedbackOrder.setOwnerId(ownerId);
								String ownerName = cursor.getString(cursor
										.getColumnIndex("ownerName"));
								feedbackOrder.setOwnerName(ownerName);
								String location = cursor.getString(cursor
										.getColumnIndex("location"));
								feedbackOrder.setLocation(location);

								btnDistribute
										.setOnClickListener(new FeedbackButtonListener(
												feedbackOrder));
								btnRedistribute
										.setOnClickListener(new FeedbackButtonListener(
												feedbackOrder));
								btnTreat.setOnClickListener(new FeedbackButtonListener(
										feedbackOrder));
								btnRefuse.setOnClickListener(new FeedbackButtonListener(
										feedbackOrder));
								btnMakeOrder
										.setOnClickListener(new FeedbackButtonListener(
												feedbackOrder));
								btnClose.setOnClickListener(new FeedbackButtonListener(
										feedbackOrder));
								btnFinish.setOnClickListener(new FeedbackButtonListener(
										feedbackOrder));
								btnCancel.setOnClickListener(new FeedbackButtonListener(
										feedbackOrder));

								if (state == 1) {
									btnDistribute.setVisibility(View.VISIBLE);
									btnRedistribute.setVisibility(View.GONE);
									btnTreat.setVisibility(View.VISIBLE);
									btnRefuse.setVisibility(View.VISIBLE);
									if (canOrder == 1) {
										btnMakeOrder.setVisibility(View.VISIBLE);
									} else {
										btnMakeOrder.setVisibility(View.GONE);
									}
									btnClose.setVisibility(View.GONE);
									btnFinish.setVisibility(View.GONE);
								} else if (state == 2) {
									btnDistribute.setVisibility(View.VISIBLE);
									btnRedistribute.setVisibility(View.GONE);
									btnTreat.setVisibility(View.GONE);
									btnRefuse.setVisibility(View.GONE);
									btnMakeOrder.setVisibility(View.GONE);
									btnClose.setVisibility(View.GONE);
									btnFinish.setVisibility(View.VISIBLE);
								} else if (state == 3) {
									btnDistribute.setVisibility(View.GONE);
									btnRedistribute.setVisibility(View.VISIBLE);
									btnTreat.setVisibility(View.GONE);
									btnRefuse.setVisibility(View.GONE);
									btnMakeOrder.setVisibility(View.GONE);
									btnClose.setVisibility(View.VISIBLE);
									btnFinish.setVisibility(View.GONE);
								} else {
									btnDistribute.setVisibility(View.GONE);
									btnRedistribute.setVisibility(View.GONE);
									btnTreat.setVisibility(View.GONE);
									btnRefuse.setVisibility(View.GONE);
									btnMakeOrder.setVisibility(View.GONE);
									btnClose.setVisibility(View.GONE);
									btnFinish.setVisibility(View.GONE);
								}
							} else {
								// For orders handled by someone else, all buttons hide, and states
								// 3 and 4 overwrite the header label.
								if (state == 3)
									tvCode.setText(mContext
											.getString(R.string.treated));
								else if (state == 4)
									tvCode.setText(mContext
											.getString(R.string.closed));

								btnDistribute.setVisibility(View.GONE);
								btnRedistribute.setVisibility(View.GONE);
								btnTreat.setVisibility(View.GONE);
								btnRefuse.setVisibility(View.GONE);
								btnMakeOrder.setVisibility(View.GONE);
								btnClose.setVisibility(View.GONE);
								btnFinish.setVisibility(View.GONE);
							}
						}
						cursor.close();
					}
				}
				// Tapping the card opens the feedback record with the id from tvCode's tag, for
				// REQUEST_TASK_DETAIL.
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String strOrderId = (String) tvCode.getTag();
						Intent intent = new Intent(ChatActivity.this,
								FeedbackRecordActivity.class);
						intent.putExtra("orderId", strOrderId);
						ChatActivity.this.startActivityForResult(intent,
								REQUEST_TASK_DETAIL);
					}
				});
			} else if ("normal_message".equals(type)
					|| "voice_message".equals(type)
					|| "task_message".equals(type)) {
				final ChatMessage temp = mData.get(position);
				String messageType = "";
				// Only task_message rows carry JSON here. A messageType of "xmhecha" selects the
				// inspection card; any other task row, and every text or voice row, goes to the
				// chat bubble branch.
				if ("task_message".equals(type)) {
					try {
						String json = temp.getMsg();
						JSONObject jsonObject = new JSONObject(json);
						messageType = jsonObject.getString("messageType");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if ("xmhecha".equals(messageType)) {
					view = LayoutInflater.from(cxt).inflate(
							R.layout.main_task_list_item, parent, false);
					final TextView tvCode = (TextView) view
							.findViewById(R.id.tv_task_list_item_QPINumber);
					TextView tvSyn = (TextView) view
							.findViewById(R.id.tvSyn);
					TextView tvTitle = (TextView) view
							.findViewById(R.id.tv_task_list_item_Title);
					
					String serverTaskId = "";
					String checkTime = "";
					String checkUser = "";
					String reason = "";
					String remark = "";
					long items_id = -1;
					try {
						String json = temp.getMsg();
						JSONObject jsonObject = new JSONObject(json);
						serverTaskId = jsonObject.getString("taskId");
						checkTime = jsonObject.getString("checkTime");
						checkUser = jsonObject.getString("checkUser");
						reason = jsonObject.getString("reason");
						remark = jsonObject.getString("remark");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					tvCode.setTag(serverTaskId);
					tvCode.setText("审核不合格提醒");
					// Cuts the check time after the minutes, ending at colon index + 3, so "x
					// 09:15:30" becomes "x 09:15".
					if (null != checkTime && checkTime.contains(":")) {
						int index = checkTime.indexOf(":");
						int end = index - 2 + 5;
						checkTime = checkTime.substring(0, end);
					}
					tvSyn.setText(checkTime);
					tvSyn.setBackgroundColor(getResources().getColor(R.color.transparent));
					tvSyn.setVisibility(View.VISIBLE);
					String qpiCode = "";
					// The local task row supplies the id and code; without a match, the id stays
					// -1 and the code stays empty.
					Cursor cursor = getContentResolver().query(
							QPIPhoneProvider.TASK_INFO_URI,
							null,
							"serverTaskId=?",
							new String[] { serverTaskId }, null);
					if (null != cursor) {
						if (cursor.moveToFirst()) {
							items_id = cursor.getLong(cursor
									.getColumnIndex("qpi_task._id"));
							qpiCode = cursor.getString(cursor
									.getColumnIndex("qpiCode"));
						}
						cursor.close();
					}
					StringBuffer sb = new StringBuffer();
					sb.append("任务标准代码：").append(qpiCode).append("\n")
							.append("审阅人：").append(checkUser).append("\n")
							.append("不合格原因：").append(reason).append("\n")
							.append("备注：").append(remark);
					tvTitle.setSingleLine(false);
					tvTitle.setText(sb.toString());
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
					lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					tvTitle.setLayoutParams(lp);
					
					view.findViewById(R.id.view_task).setVisibility(View.GONE);
					view.findViewById(R.id.view_condition).setVisibility(View.GONE);
					final long finalItemId = items_id;
					final String finalServerTaskId = serverTaskId;
					view.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Tapping opens the task detail with the local id and server id, then
							// sets checkedFlag "1" on that local row.
							Intent intent = new Intent(ChatActivity.this,
									QPIPendingTaskDetailActivity.class);
							intent.setAction("fromMessage");
							intent.putExtra("qpi id extra name",
									finalItemId);
							intent.putExtra("QPI TASK ID EXTRA NAME",
									finalServerTaskId);
							ChatActivity.this.startActivityForResult(intent,
								REQUEST_TASK_DETAIL);

							// 标记为已查看
							ContentResolver resolver = getContentResolver();
							ContentValues values = new ContentValues();
							values.put("checkedFlag", "1");
							String where = "_id = "
									+ String.valueOf(finalItemId);
							resolver.update(QPIPhoneProvider.TASK_URI, values,
									where, null);
						}
					});
				} else {
					view = convertView;
					String tempFrom = mData.get(position).getUserFrom();

					// Rows from another, non-empty sender use the incoming layout, and rows from
					// the own account use the outgoing one; a row with an empty sender keeps
					// convertView.
					if (!tempFrom.equals(myAccount) && !"".equals(tempFrom)) {
						view = LayoutInflater.from(cxt).inflate(
								R.layout.formclient_chat_in, null);
						ImageView ivIn = (ImageView) view.findViewById(R.id.ivIn);
						LinearLayout llText = (LinearLayout) view
								.findViewById(R.id.ll_text);
						LinearLayout llvoice = (LinearLayout) view
								.findViewById(R.id.ll_voice);
						TextView ivVoicee_fail = (TextView) view
								.findViewById(R.id.iv_voice_fail);

						// 获取对方的头像（接收方）
						String avatarPath = mData.get(position).getHeadIcon();
						// The avatar is decoded from the file path in getHeadIcon and rounded; a
						// blank path uses the default avatar.
						if (!AppUtils.isBlank(avatarPath)) {
							Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
							ivIn.setImageBitmap(AppUtils.toRoundedBitmap(bitmap));
						} else {
							ivIn.setImageResource(R.drawable.normal_avatar);
						}

						// 语音消息展示
						if ("normal_message".equals(type)) {
							llText.setVisibility(View.VISIBLE);
							llvoice.setVisibility(View.GONE);
							ivVoicee_fail.setVisibility(View.GONE);
						} else if ("voice_message".equals(type)) {
							ivVoicee_fail.setVisibility(View.VISIBLE);
							final ImageView ivVoice = (ImageView) view
									.findViewById(R.id.iv_voice);
							llText.setVisibility(View.GONE);
							llvoice.setVisibility(View.VISIBLE);
							String voicePath = "" + mData.get(position).getMsg();
							DisplayMetrics dm = new DisplayMetrics();
							getWindowManager().getDefaultDisplay()
									.getMetrics(dm);

							NoticeLogger.info("屏幕宽度：" + dm.widthPixels);

							// Incoming voice width is 7/36 of the screen width plus 10 px per
							// second, parsed from between "&" and "." in the path: a 1080 px
							// screen and a 4 s clip give 210 + 40 = 250 px.
							int screenWidth = dm.widthPixels * 7 / 36;
							String subStringTime = voicePath.substring(
									voicePath.indexOf("&") + 1,
									voicePath.indexOf("."));
							int widthParams = screenWidth
									+ Integer.parseInt(subStringTime) * 10;

							// 文字内容
							ivVoicee_fail.setBackgroundDrawable(null);
							ivVoicee_fail.setText(subStringTime + "\"");
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									widthParams, LinearLayout.LayoutParams.WRAP_CONTENT);
							llvoice.setLayoutParams(params);
							// 传递路径
							llvoice.setTag(voicePath);
							setVoicePlayClick(llvoice, ivVoice, "in");
						}
					} else if (tempFrom.equals(myAccount)) {// 发送方

						view = LayoutInflater.from(cxt).inflate(
								R.layout.formclient_chat_out, null);
						
						ImageView ivOut = (ImageView) view.findViewById(R.id.ivOut);
						LinearLayout llText = (LinearLayout) view
								.findViewById(R.id.ll_text);
						LinearLayout llvoice = (LinearLayout) view
								.findViewById(R.id.ll_voice);
						TextView ivVoicee_fail = (TextView) view
								.findViewById(R.id.iv_voice_fail);
						TextView fail_resend = (TextView) view
								.findViewById(R.id.tv_text_fail);
						ProgressBar progress_small = (ProgressBar) view
								.findViewById(R.id.progress_small);
						ProgressBar loadStateIV = (ProgressBar) view
								.findViewById(R.id.tv_progress_small);
						// 音频播放播放按钮
						final ImageView ivVoice = (ImageView) view
								.findViewById(R.id.iv_voice);
						// 自己发的消息（语音/文本）
						if ("normal_message".equals(type)) {// 普通
							llText.setVisibility(View.VISIBLE);
							llvoice.setVisibility(View.GONE);
							progress_small.setVisibility(View.GONE);
							ivVoicee_fail.setVisibility(View.GONE);

							// 状态显示
							if ("fail".equals(flag)) {// 发送失败
								fail_resend.setVisibility(View.VISIBLE);
								fail_resend
										.setBackgroundDrawable(getResources()
												.getDrawable(
														R.drawable.msg_state_fail_resend));
							} else if ("success".equals(flag)) {// 发送成功
								fail_resend.setVisibility(View.GONE);
								loadStateIV.setVisibility(View.GONE);
							} else if ("sending".equals(flag)) {
								loadStateIV.setVisibility(View.VISIBLE);
								fail_resend.setVisibility(View.GONE);
							} else {
								loadStateIV.setVisibility(View.GONE);
								fail_resend.setVisibility(View.GONE);
							}
						} else if ("voice_message".equals(type)) {
							fail_resend.setVisibility(View.GONE);
							ivVoicee_fail.setVisibility(View.VISIBLE);
							llText.setVisibility(View.GONE);
							llvoice.setVisibility(View.VISIBLE);

							String voicePath = "" + mData.get(position).getMsg();

							DisplayMetrics dm = new DisplayMetrics();
							getWindowManager().getDefaultDisplay()
									.getMetrics(dm);

							NoticeLogger.info("屏幕宽度：" + dm.widthPixels);

							int screenWidth = dm.widthPixels * 7 / 36;
							String subStringTime = voicePath.substring(
									voicePath.indexOf("&") + 1,
									voicePath.indexOf("."));
							File file = new File(voicePath);

							// Outgoing voice width grows by 10 px per whole KB of the file rather
							// than per second: on a 1080 px screen, a 5 KB clip gives 210 + 50 =
							// 260 px, and a missing file keeps the base width. While "sending",
							// the duration and play icon hide behind the spinner.
							int widthParams = screenWidth;
							if (file.isFile() && file.exists()) {
								widthParams += (int) file.length() / 1024 * 10;
							}
							if ("fail".equals(flag)) {// 发送失败
								progress_small.setVisibility(View.GONE);
								ivVoicee_fail
										.setBackgroundDrawable(getResources()
												.getDrawable(
														R.drawable.msg_state_fail_resend));
								ivVoicee_fail.setText("");
								ivVoice.setVisibility(View.VISIBLE);
							} else if ("success".equals(flag)) {// 发送成功
								progress_small.setVisibility(View.GONE);
								ivVoicee_fail.setBackgroundDrawable(null);
								ivVoicee_fail.setText(subStringTime + "\"");
								ivVoice.setVisibility(View.VISIBLE);
							} else if ("sending".equals(flag)) {
								ivVoicee_fail.setVisibility(View.GONE);
								progress_small.setVisibility(View.VISIBLE);
								ivVoice.setVisibility(View.GONE);
							} else {
								progress_small.setVisibility(View.GONE);
							}

							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									widthParams, LinearLayout.LayoutParams.WRAP_CONTENT);
							llvoice.setLayoutParams(params);
							// 传递路径
							llvoice.setTag(voicePath);

							setVoicePlayClick(llvoice, ivVoice, "out");
						}
						String avatarPath = mData.get(position).getHeadIcon();
						if (!AppUtils.isBlank(avatarPath)) {
							Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
							ivOut.setImageBitmap(AppUtils.toRoundedBitmap(bitmap));
						} else {
							ivOut.setImageResource(R.drawable.normal_avatar);
						}
					}
					TextView tvDate = (TextView) view.findViewById(R.id.chat_content_date);
					if (isNeedTime) {
						tvDate.setText(DateUtils.relativeTimeFromString(mData.get(position).getDate()));
					} else {
						tvDate.setVisibility(View.GONE);
					}
					if ("normal_message".equals(type)) {
						TextView tvContent = (TextView) view
								.findViewById(R.id.formclient_row_msg);
						tvContent.setText(mData.get(position).getMsg());
					}
				}
			} else {
				view = convertView;
			}
			// A null view falls back to an empty incoming bubble, so getView never returns null.
			if (view == null) {
				view = LayoutInflater.from(cxt).inflate(
						R.layout.formclient_chat_in, null);
			}
			return view;
		}
	   /**
	    * Maps the clicked button id to an operation id and opens the form for it: make-order opens
	    * NewRepairOrderActivity and every other button MakeOrderActivity, all for
	    * REQUEST_FOR_OPERATION. An unmatched id keeps -1.
	    */
	   class FeedbackButtonListener implements View.OnClickListener {

		   FeedbackOrder mFeedbackOrder;

		   public FeedbackButtonListener(FeedbackOrder feedbackOrder) {
			   super();
			   mFeedbackOrder = feedbackOrder;
		   }

		   @Override
		   public void onClick(View v) {
			   FeedbackOperation feedbackOperation = new FeedbackOperation();
			   int operationId = -1;
			   switch (v.getId()) {
			   case R.id.btnDistribute:
				   operationId = 1;
				   break;
			   case R.id.btnTreat:
				   operationId = 2;
				   break;
			   case R.id.btnFinish:
				   operationId = 3;
				   break;
			   case R.id.btnClose:
				   operationId = 4;
				   break;
			   case R.id.btnRefuse:
				   operationId = 5;
				   break;
			   case R.id.btnMakeOrder:
				   operationId = 6;
				   break;
			   case R.id.btnRedistribute:
				   operationId = 8;
				   break;
			   }
			   feedbackOperation.setOperationId(operationId);
			   String operationName = OrderStatusHelper.getActionText(operationId, ChatActivity.this);
			   feedbackOperation.setOperationName(operationName);

			   Intent intent = new Intent();
			   if (operationId == 6)
				   intent.setClass(ChatActivity.this, NewRepairOrderActivity.class);
			   else
				   intent.setClass(ChatActivity.this, MakeOrderActivity.class);
			   intent.putExtra("order", mFeedbackOrder);
			   intent.putExtra("operation",
					   feedbackOperation);
			   startActivityForResult(intent, REQUEST_FOR_OPERATION);
		   }

	   }
	}

	@Override
	public void onDownloadSucceeded(int position, int round_state,
			String url, String tag, Bitmap bitmap) {
		NoticeLogger.info("onImageDownloadSuccessfully url:" + url);
		// Finds the image by the tag string set in getView; when no current row carries that tag,
		// the bitmap is only logged. Header and single-article images get the same 0.56 scaling as
		// cached ones.
		ImageView iv = (ImageView) chatListview.findViewWithTag(tag);
		if (null == iv) {
			NoticeLogger.info("iv is null");
		}
		if (null == bitmap) {
			NoticeLogger.info("bmp is null");
		}
		if (null != iv) {
			if (round_state == 1
					|| round_state == 5) {
				AppUtils.scaleViewToScreen(ChatActivity.this, iv, 1.0, 0.56);
			}
			iv.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onDownloadFailed(int position, int round_state,
			String url, String tag) {
		// Failures are only logged, and the image view keeps whatever it showed.
		NoticeLogger.info("onImageDownloadFailed url:" + url);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the list hides the keyboard; returning false leaves scrolling and clicks to the
		// list.
		if (v == chatListview) {
			AppUtils.hideKeyboard(this, v);
		}
		return false;
	}
}
