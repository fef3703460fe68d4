/*
 * Runs the home screen: it builds permission-dependent module grids and summary panels, shows
 * badge counts that background tasks compute, and routes taps, scanned codes and NFC tags to the
 * matching feature screens. onCreate sets up views, NFC, broadcast receivers and an initial data
 * sync, in that order. onResume schedules a full badge refresh two seconds later. Each count load
 * sets its own isLoading flag before it starts and clears it in its post step only when the task
 * was not cancelled, so a second load of the same kind is skipped while one is running. Two
 * broadcast receivers feed two main-thread handlers: one updates the title with the push
 * connection state, the other drives the sync button animation and the badge refresh after a sync
 * ends.
 */
package com.selnedor.ui.homepage;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.attendance.ui.QPIAttendanceListActivity;
import com.talvifen.attendance.ui.QPISignInActivity;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.companytask.ui.CompanyTaskMainActivity;
import com.talvifen.express.ui.ExpressChooseItemActivity;
import com.talvifen.companytask.ui.CompanyTaskTempRecordActivity;
import com.talvifen.data.net.DataSyncManager;
import com.talvifen.data.net.DataSyncTask;
import com.talvifen.equipment.ui.EquipmentRushOnlineActivity;
import com.talvifen.equipment.ui.InspectMainActivity;
import com.talvifen.equipment.ui.InspectProjectsActivity;
import com.talvifen.equipment.ui.InspectTaskUtils;
import com.talvifen.maintain.ui.MaintainOnlineTaskActivity;
import com.talvifen.maintain.ui.MaintainStateTypeActivity;
import com.talvifen.maintain.ui.NewOrderActivity;
import com.talvifen.maintain.ui.QPIMaintainActivity;
import com.talvifen.model.ExpressDelivery;
import com.talvifen.model.Module;
import com.talvifen.model.Module.ModuleIndex;
import com.talvifen.model.OrderFollow;
import com.talvifen.model.PatrolPoint;
import com.talvifen.model.PatrolRecord;
import com.talvifen.model.ScanRecord;
import com.talvifen.model.SignRecord2;
import com.talvifen.model.TaskDetail;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.mqtt.PushService;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.security.ui.SafeMainActivity;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.ui.QPIMainActivity;
import com.talvifen.ui.QPISettingActivity;
import com.talvifen.ui.WebViewAutoActivity;
import com.talvifen.ui.checkpoint.QPICheckPointTaskListActivity;
import com.talvifen.ui.task.DutyLocationLoader;
import com.talvifen.ui.task.LocationLoader;
import com.talvifen.ui.task.RouteAddressLoader;
import com.talvifen.ui.todopoint.QPITodoMainActivity;
import com.talvifen.ui.vistors.HistoryDetailActivity;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppUtils;
import com.talvifen.util.ConfigManager;
import com.talvifen.verification.data.TaskQueryHelper;
import com.talvifen.verification.data.model.PFTaskListModel;
import com.talvifen.verification.data.sync.TaskSyncManager;
import com.talvifen.verification.distribution.activity.QPIPaiFaMainActivity;
import com.talvifen.verification.distribution.activity.QPIPaiFaMessageActivity;
import com.talvifen.verification.problem.activitys.QPIProblemMainActivity;
import com.talvifen.verification.review.activitys.QPIReviewMainActivity;
import com.talvifen.view.ioc.ViewInjection;
import com.selnedor.model.ChatMessage;
import com.selnedor.model.ContactItem;
import com.selnedor.openfire.xmpp.StateCallback;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.ui.ChatActivity;
import com.selnedor.ui.LeaveApproveActivity;
import com.selnedor.ui.OrderRushActivity;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.TaskApproveActivity;
import com.selnedor.ui.recent.RecentContactActivity;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.NoticeLogger;
import com.melvirex.xiaomi.PushController;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click, long-click and item-click interfaces whose method names the ViewInjection
 * attributes below refer to. It also implements StateCallback, so connection state changes reach
 * mConnectHandler.
 */
@SuppressLint("NewApi")
public class HomePageActivity2 extends PNBaseActivity implements
		View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener,
		StateCallback
{
	/**
	 * Right title button; initViews makes it visible and wires it to onClick, which opens the
	 * settings screen.
	 */
	@ViewInjection(viewId = R.id.btnRight_ib)
	private ImageButton mBtnRight;

	/**
	 * Supplies permission checks, module lists and local record counts. It must be created before
	 * initViews, because initModules and updateViewsByPermission call it.
	 */
	private HomepageDataProvider mPresenter;

	private Context mContext;

	/**
	 * Request codes compared in onActivityResult. When a result comes back OK, each one refreshes
	 * the quick-entry badge of its module. The literal codes 12, 13 and 280 used in onClick are
	 * handled there as well.
	 */
	private final static int REQUEST_TASK_DETAIL = 0x10;

	private final static int REQUEST_MAINTAIN_TASK_DETAIL = 0x20;

	private final static int REQUEST_INSPECT_TASK_DETAIL = 0x30;

	private final static int REQUEST_SAFE_PROBLEM_TRACE_TASK_DETAIL = 0x40;

	private final static int REQUEST_DISTRIBUTION_DETAIL = 0x60;

	/**
	 * Sent when the sync screen is opened from mSyncLayout. An OK result refreshes every badge
	 * through refreshModuleCounts.
	 */
	private final static int REQUEST_SYNC_ALL_DATA = 0x50;

	// 未同步数量
	@ViewInjection(viewId = R.id.sync_count)
	private TextView tvUnSyncView;

	/**
	 * A tap opens the camera for a photo (request 280) and a long press opens FunctionActivity.
	 * buildModuleGridView decides whether the entry is shown at all.
	 */
	@ViewInjection(viewId = R.id.photographLayout, clickMethod = "onClick", longClickMethod = "onLongClick")
	private LinearLayout mPhotographLayout;

	@ViewInjection(viewId = R.id.scanLayout, clickMethod = "onClick")
	private LinearLayout mScanLayout;

	@ViewInjection(viewId = R.id.gridview, itemClickMethod = "onItemClick")
	private GridView mModuleGridView;

	@ViewInjection(viewId = R.id.signInLayout, clickMethod = "onClick")
	private LinearLayout mSignInLayout;

	@ViewInjection(viewId = R.id.view_draft)
	private LinearLayout llDraftLayout;

	@ViewInjection(viewId = R.id.view_todo_map)
	private LinearLayout llTodoLayout;

	@ViewInjection(viewId = R.id.llHomePagePendingCorrectiveLayout)
	private LinearLayout llPendingCorrectiveLayout;

	@ViewInjection(viewId = R.id.llHomePageDistributionLayout)
	private LinearLayout llDistributionLayout;

	@ViewInjection(viewId = R.id.llMaintainProblemTrackLayout)
	private LinearLayout llMaintainProblemTrackLayout;

	@ViewInjection(viewId = R.id.inspectTaskLayout)
	private LinearLayout llinspectTaskLayout;

	@ViewInjection(viewId = R.id.weibaoTaskLayout)
	private LinearLayout llWeibaoTaskLayout;

	@ViewInjection(viewId = R.id.llSafeTaskTrackLayout)
	private LinearLayout llSafeTaskTrackLayout;

	@ViewInjection(viewId = R.id.llWorkTraceLayout)
	private LinearLayout llDoneLocationLayout;

	@ViewInjection(viewId = R.id.warningRecordLayout, clickMethod = "onClick")
	private LinearLayout warningRecordLayout;

	@ViewInjection(viewId = R.id.tvWarningRecordNum)
	private TextView warningRecordNum;

	@ViewInjection(viewId = R.id.txt_sync_text)
	private TextView txtSyncText;

	@ViewInjection(viewId = R.id.iv_sync_view)
	private ImageView ivSyncView;

	@ViewInjection(viewId = R.id.syncLayout, clickMethod = "onClick")
	private LinearLayout mSyncLayout;

	@ViewInjection(viewId = R.id.tvTitle)
	private TextView mTvTitle;

	@ViewInjection(viewId = R.id.ivTitleProgress)
	private ProgressBar mTitleProgressBar;

	/**
	 * Registered for system screen events, logout and exit, permission refresh, new-task notices
	 * and push connection status. onDestroy unregisters it.
	 */
	private HomePageReceiver homePageReciver;

	/**
	 * Registered on its own filter for the three sync progress actions. It keeps its counters
	 * across broadcasts for the whole life of the activity.
	 */
	private SyncStatusProgressReceiver syncStatusProgressReceiver;

	/**
	 * Handles to running background loads, kept so cancelAllTasks can flag them cancelled in
	 * onDestroy. Starting a new load of the same kind overwrites the handle and does not cancel
	 * the older task.
	 */
	private BackgroundTask<String, ExpressDelivery> mExpressDetailTask;

	private BackgroundTask<Void, Boolean> mUnSyncTask;

	private BackgroundTask<Void, Boolean> mPendingTask;

	private BackgroundTask<Void, Boolean> mSpecialTask;

	private BackgroundTask<Void, Boolean> mPendingCorrctiveTask;
	
	private BackgroundTask<Void, Boolean> mDistributionTask;

	private BackgroundTask<Void, Boolean> mMaintainProblemTraceTask;

	private BackgroundTask<Void, Boolean> mInspectTask;

	private BackgroundTask<Void, Boolean> mWeibaoTask;

	private BackgroundTask<Void, Boolean> mSafeProblemTraceTask;

	private BackgroundTask<Void, Boolean> mVerificationDraftTask;

	private BackgroundTask<Void, Boolean> mSignInfoTask;

	private BackgroundTask<Void, Boolean> mMaintainPoolTask;

	private BackgroundTask<Void, Void> mPorblemReadFlgTask;

	private LocationLoader mLoadTodoLocationTask;

	private DutyLocationLoader mLoadVerificationDoneLocation;

	/**
	 * Guard for loadUnSyncCount. refreshModuleCounts skips the unsynced-count load while this is
	 * true.
	 */
	private boolean isLoadingUnSyncTaskCount = false;

	private BackgroundTask<Void, Void> mMessageTask;

	@ViewInjection(viewId = R.id.listview_message)
	private ListView listview_path;

	@ViewInjection(viewId = R.id.ll_message)
	private LinearLayout messageLayout;

	/**
	 * This exact list instance is handed to MessageAdapter in initViews. So clear and addAll on it
	 * change what the adapter shows once notifyDataSetChanged is called.
	 */
	private ArrayList<ChatMessage> msgitemlist = null;

	/**
	 * Bound to listview_path together with msgOnItemClickListener.
	 */
	private MessageAdapter msgAdapter = null;

	private boolean isLoadingMessage = false;

	@ViewInjection(viewId = R.id.rl_message, clickMethod = "onClick")
	private RelativeLayout rlMessageLayout;

	@ViewInjection(viewId = R.id.rl_distribution, clickMethod = "onClick")
	private RelativeLayout rlDistributionLayout;

	@ViewInjection(viewId = R.id.rl_work_trace, clickMethod = "onClick")
	private RelativeLayout rlDoneLocationLayout;

	@ViewInjection(viewId = R.id.rl_draft, clickMethod = "onClick")
	private RelativeLayout rlDraftLayout;

	@ViewInjection(viewId = R.id.rl_maintainProblemTrack, clickMethod = "onClick")
	private RelativeLayout rlMaintainProblemTrackLayout;

	@ViewInjection(viewId = R.id.rl_pendingCorrective, clickMethod = "onClick")
	private RelativeLayout rlPendingCorrectiveLayout;

	@ViewInjection(viewId = R.id.rl_SafeProblemTrack, clickMethod = "onClick")
	private RelativeLayout rlSafeTaskTrackLayout;

	@ViewInjection(viewId = R.id.rl_todo_map, clickMethod = "onClick")
	private RelativeLayout rlTodoLayout;

	@ViewInjection(viewId = R.id.rl_weibaoTask, clickMethod = "onClick")
	private RelativeLayout rlWeibaoTaskLayout;

	@ViewInjection(viewId = R.id.rl_inspectTask, clickMethod = "onClick")
	private RelativeLayout rlinspectTaskLayout;

	// 点击了选中的消息，进行判断处理
	private AdapterView.OnItemClickListener msgOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		// Opens the screen that belongs to the clicked message's type. Most branches also mark
		// that message read in the database by its id.
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
		{
			// The id comes from MessageAdapter.getItemId: rows 0 to 3 map to themselves and any
			// later row maps to 0, so index 0 of msgitemlist is used for those rows.
			ChatMessage cm = msgitemlist.get((int) id);
			// For plain chat messages, the sender becomes both nick and contact name of a
			// ContactItem. That item, the stored account and an empty avatar are passed to
			// ChatActivity.
			if ("normal_message".equals(cm.getMsgType()))
			{
				ContactItem contact = new ContactItem();
				contact.setUserNick(cm.getUserFrom());
				contact.setContactName(cm.getUserFrom());
				Intent intent = new Intent(HomePageActivity2.this,
						ChatActivity.class);
				intent.putExtra("friend_name_key",
						contact);
				intent.putExtra("my_account_key",
						QPIApplication.getPreference("userAccount", ""));
				intent.putExtra("friend_avatar_key", "");
				startActivity(intent);
				// Only the in-memory item is flagged read here. No database call is made, unlike
				// the maintain, inspect, leave and closetask branches.
				msgitemlist.get((int) id).setReadStatus(true);
			}
			else if ("maintain_message".equals(cm.getMsgType()))
			{
				ContactItem contact = new ContactItem();
				contact.setContactName(cm.getUserFrom());
				Intent intent = new Intent(HomePageActivity2.this,
						ChatActivity.class);
				intent.putExtra("friend_name_key",
						contact);
				intent.putExtra("my_account_key",
						QPIApplication.getPreference("userAccount", ""));
				startActivity(intent);
				// markMessageRead takes the id as a String, so the numeric id is concatenated with
				// an empty string.
				DatabaseHelper.getInstance(mContext).markMessageRead(
						cm.getMsgId() + "");
			}
			else if ("order_rush_message".equals(cm.getMsgType()))
			{
				ContactItem contact = new ContactItem();
				contact.setContactName(cm.getUserFrom());

				// Order rush messages open OrderRushActivity with the action set to homepage. This
				// branch does not mark the message read in the database.
				Intent intent = new Intent(mContext, OrderRushActivity.class);
				intent.setAction("homepage");
				intent.putExtra("friend_name_key",
						contact);
				intent.putExtra("my_account_key",
						QPIApplication.getPreference("userAccount", ""));

				startActivity(intent);
			}
			else if ("inspect_task_rush_message"
					.equals(cm.getMsgType()))
			{
				ContactItem contact = new ContactItem();
				contact.setContactName(cm.getUserFrom());
				Intent intent = new Intent(HomePageActivity2.this,
						EquipmentRushOnlineActivity.class);
				intent.putExtra("friend_name_key",
						contact);
				intent.putExtra("my_account_key",
						QPIApplication.getPreference("userAccount", ""));

				startActivity(intent);
				DatabaseHelper.getInstance(mContext).markMessageRead(
						cm.getMsgId() + "");
			}
			else if ("inspect_task_message".equals(cm
					.getMsgType()))
			{
				// 设备巡检或设备维保
				Intent intent = new Intent();
				// Inspect task messages open the inspect screen without any extra. So, unlike the
				// rl_inspectTask tap, no extra_data_name value is passed.
				intent.setClass(mContext, InspectMainActivity.class);
				startActivity(intent);
				DatabaseHelper.getInstance(mContext).markMessageRead(
						cm.getMsgId() + "");
			}
			else if ("leave_message".equals(cm.getMsgType()))
			{
				// 请假审批
				Intent intent = new Intent(mContext,
						LeaveApproveActivity.class);
				intent.putExtra("my_account_key",
						QPIApplication.getPreference("userAccount", ""));
				startActivity(intent);
				DatabaseHelper.getInstance(mContext).markMessageRead(
						cm.getMsgId() + "");
			}
			else if ("closetask_message".equals(cm.getMsgType()))
			{
				// 工时审批
				Intent intent = new Intent(mContext, TaskApproveActivity.class);
				intent.putExtra("my_account_key",
						QPIApplication.getPreference("userAccount", ""));

				startActivity(intent);
				DatabaseHelper.getInstance(mContext).markMessageRead(
						cm.getMsgId() + "");
			}
			else if ("paifa_task_message".equals(cm
					.getMsgType()))
			{
				// Messages of type paifa_task_message open the message screen of the distribution
				// module and are not marked read here.
				Intent intent = new Intent();
				intent.setClass(mContext, QPIPaiFaMessageActivity.class);
				startActivity(intent);

			}
			else
			{
				// Every type not listed above is handled like a plain chat message, including the
				// in-memory read flag below.
				ContactItem contact = new ContactItem();
				contact.setUserNick(cm.getUserFrom());
				contact.setContactName(cm.getUserFrom());
				Intent intent = new Intent(mContext, ChatActivity.class);
				intent.putExtra("friend_name_key",
						contact);
				intent.putExtra("my_account_key",
						QPIApplication.getPreference("userAccount", ""));
				intent.putExtra("friend_avatar_key", "");
				startActivity(intent);
				msgitemlist.get((int) id).setReadStatus(true);
			}
		}
	};

	@ViewInjection(viewId = R.id.listview_pendingCorrective, itemClickMethod = "onItemClick")
	private ListView listview_pendingCorrective;

	private PendingCorrectiveAdapter pendingCorrectiveAdapter = null;

	/**
	 * Adapter source for the pending-corrective list. It is created empty in initViews; the count
	 * task in this class fills only a local list.
	 */
	private ArrayList<TaskDetail> pcTaskRecordList = null;

	private boolean isLoadingPCTask = false;

	private boolean isLoadingPendingTask = false;

	private boolean isLoadingSpecialTask = false;
	
	private DistributionAdapter distributionAdapter = null;

	private ArrayList<PFTaskListModel> distributionList = null;

	private boolean isLoadingDistributionTask = false;

	@ViewInjection(viewId = R.id.listview_distribution, itemClickMethod = "onItemClick")
	private ListView listview_distribution;
	
	@ViewInjection(viewId = R.id.listview_maintainProblemTrack, itemClickMethod = "onItemClick")
	private ListView listview_maintainProblemTrack;

	@ViewInjection(viewId = R.id.listview_inspectTask, itemClickMethod = "onItemClick")
	private ListView listview_inspectTask;
	
	@ViewInjection(viewId = R.id.listview_weibaoTask, itemClickMethod = "onItemClick")
	private ListView listview_WeibaoTask;

	@ViewInjection(viewId = R.id.listview_SafeProblemTrack, itemClickMethod = "onItemClick")
	private ListView listview_SafeProblemTrack;

	@ViewInjection(viewId = R.id.lvWorkTrace, itemClickMethod = "onItemClick")
	private ListView listview_DoneLocation;

	private MaintainTrackAdapter maintainProblemTrackAdapter = null;
	
	private ArrayList<OrderFollow> maintainProblemTrackList = null;

	private boolean isLoadingMaintain = false;

	@ViewInjection(viewId = R.id.tvPendingCorrectiveNum)
	private TextView tvPendingCorrectiveNum;

	@ViewInjection(viewId = R.id.tvDistributionNum)
	private TextView tvDistributionNum;

	@ViewInjection(viewId = R.id.tvMaintainProblemTrackNum)
	private TextView tvMaintainProblemTrackNum;

	@ViewInjection(viewId = R.id.tvInspectTaskNum)
	private TextView tvInspectTaskNum;

	@ViewInjection(viewId = R.id.tvWeibaoTaskNum)
	private TextView tvWeibaoTaskNum;

	@ViewInjection(viewId = R.id.tvSafeProblemTrackNum)
	private TextView tvSafeProblemTrackNum;

	@ViewInjection(viewId = R.id.tvDraftNum)
	private TextView tvDraftNum;

	@ViewInjection(viewId = R.id.tvTodoLocationNum)
	private TextView tvTodoLocationNum;

	@ViewInjection(viewId = R.id.tvDoneLocationNum)
	private TextView tvDoneLocationNum;

	@ViewInjection(viewId = R.id.ivPendingCorrectivedividerline)
	private ImageView ivPendingCorrectiveDividerLine;
	
	@ViewInjection(viewId = R.id.ivDistributiondividerline)
	private ImageView ivDistributionDividerLine;
	
	@ViewInjection(viewId = R.id.ivMaintainProblemTrackdividerline)
	private ImageView ivMaintainProblemTrackDividerLine;

	@ViewInjection(viewId = R.id.ivInspectTaskline)
	private ImageView ivInspectTaskline;

	@ViewInjection(viewId = R.id.ivWeibaoTaskline)
	private ImageView ivWeibaoTaskline;

	@ViewInjection(viewId = R.id.ivSafeProblemTrackdividerline)
	private ImageView ivSafeProblemTrackdividerline;

	@ViewInjection(viewId = R.id.ivDoneLocationdividerline)
	private ImageView ivDoneLocationDividerLine;

	@ViewInjection(viewId = R.id.msg_solid_line)
	private ImageView ivMsgSolidLine;

	private InspectTaskAdapter mInspectTaskAdapter = null;

	private ArrayList<InspectTask> InspectTaskList = null;

	private boolean isLoadingEquipment = false;

	private WeibaoTaskAdapter mWeibaoTaskAdapter = null;

	private ArrayList<InspectTask> WeibaoTaskList = null;

	private boolean isLoadingEquipmentWebao = false;

	private SafeTrackAdapter mSafeTaskTraceAdapter = null;

	private ArrayList<InspectTask> SafeProblemTrackList = null;

	private boolean isLoadingSafeTask = false;

	private boolean isLoadingDraft = false;

	private boolean isLoadingTodoLocation = false;

	private DoneLocationAdapter doneLocationAdapter = null;

	private ArrayList<ScanRecord> doneLocationList = null;

	/**
	 * Maps a location name to its patrol point. DoneLocationAdapter looks up non-device rows here
	 * by the record's location name.
	 */
	private Map<String, PatrolPoint> doneLocationMap;

	private boolean isLoadingDoneLocation = false;

	/**
	 * Last code returned by the scan screen. After a later camera result it is added once as
	 * QPI_LOCATION_IDS and then reset to null, so it is never attached twice.
	 */
	String mBanCode = null;

	@ViewInjection(viewId = R.id.gvQuickEntry, itemClickMethod = "onItemClick")
	private GridView gvQuickEntry;

	@ViewInjection(viewId = R.id.gvMyJob, itemClickMethod = "onItemClick")
	private GridView gvMyJob;

	@ViewInjection(viewId = R.id.gvMyTeam, itemClickMethod = "onItemClick")
	private GridView gvMyTeam;

	/**
	 * Adapters for the three module grids. initModules replaces them, along with their lists, each
	 * time it runs.
	 */
	private BaseAdapter adapterQuickEntry;

	private BaseAdapter adapterMyJob;

	private BaseAdapter adapterMyTeam;

	/**
	 * Tiles of the quick-entry grid. The badge loaders write counts into these items by position,
	 * so a position is only valid for the list that existed when the load started.
	 */
	private List<Module> listQpickEntry;

	private List<Module> listMyJob;

	/**
	 * Every job module the presenter built; listMyJob is the subset shown. The more tile opens the
	 * rest of them.
	 */
	private List<Module> listMyAllJob;

	private List<Module> listMyTeam;
	
	/**
	 * Read once in onCreate. It is appended to the web page addresses of the team grid and passed
	 * to the presenter's device task count.
	 */
	private String userId = "";
	
	/**
	 * The order matters. mContext and mPresenter must exist before initViews, because initModules
	 * uses them. The receivers are created before registerReceivers, and initData comes last so
	 * that views and receivers are ready before the first sync broadcast arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_page);
		mContext = this;
		userId = QPIApplication.getPreference("userId", "");
		mPresenter = new HomepageDataProvider(mContext);
		homePageReciver = new HomePageReceiver();
		syncStatusProgressReceiver = new SyncStatusProgressReceiver();
		initViews();
		initNfc();
		registerReceivers();
		// Starts log cleanup and flag fetching on a worker thread and schedules the first sync.
		initData();
	}

	/**
	 * Guard for loadMaintainPoolCount. clearMaintainPoolCount does not set or check it.
	 */
	private boolean isLoadingMaintainPool = false;

	/**
	 * The Runnable runs on the HTTP thread pool, so database and network work stays off the main
	 * thread. startHomeSync is called right away without waiting for that work to finish.
	 */
	private void initData()
	{
		ThreadPools.HTTP_THREAD_POOL.execute(new Runnable()
		{
			@Override
			public void run()
			{
				UserActionLog.deleteOldLogs();
				// Overdue tasks are marked only for users holding the xiangmu permission; everyone
				// else skips that pass.
				if (mPresenter.hasPermission("xiangmu"))
				{
					// 标记过期的任务
					new TaskSyncManager(mContext, null).markOverdueTasks();
				}
				// Runs for every user, after the optional overdue marking in the same worker
				// thread.
				new DataSyncTask(mContext, null).fetchManagerFlags();
			}
		});
		startHomeSync();
	}

	/**
	 * Sets up the title bar, the module grids and every list adapter. Each list field is filled
	 * before its adapter is set, because the adapters read those fields in getCount.
	 */
	private void initViews()
	{
		mTvTitle.setText(getString(R.string.login_app_name));
		// The left title button is hidden on this screen because it is the root screen.
		findViewById(R.id.btnLeft).setVisibility(View.GONE);
		mBtnRight.setVisibility(View.VISIBLE);

		mBtnRight.setImageResource(R.drawable.homepage_user_normal);
		mBtnRight.setOnClickListener(this);

		// 快捷入口
		initModules();

		// The lists start empty, so each bound ListView shows no rows until a list is filled.
		pcTaskRecordList = new ArrayList<TaskDetail>();
		pendingCorrectiveAdapter = new PendingCorrectiveAdapter(mContext);
		listview_pendingCorrective.setAdapter(pendingCorrectiveAdapter);
		
		distributionList = new ArrayList<PFTaskListModel>();
		distributionAdapter = new DistributionAdapter(mContext);
		listview_distribution.setAdapter(distributionAdapter);
		
		doneLocationList = new ArrayList<ScanRecord>();
		doneLocationMap = new HashMap<String, PatrolPoint>();
		doneLocationAdapter = new DoneLocationAdapter(mContext);
		listview_DoneLocation.setAdapter(doneLocationAdapter);

		SafeProblemTrackList = new ArrayList<InspectTask>();
		mSafeTaskTraceAdapter = new SafeTrackAdapter(mContext);
		listview_SafeProblemTrack.setAdapter(mSafeTaskTraceAdapter);

		InspectTaskList = new ArrayList<InspectTask>();
		mInspectTaskAdapter = new InspectTaskAdapter(mContext);
		listview_inspectTask.setAdapter(mInspectTaskAdapter);

		WeibaoTaskList = new ArrayList<InspectTask>();
		mWeibaoTaskAdapter = new WeibaoTaskAdapter(mContext);
		listview_WeibaoTask.setAdapter(mWeibaoTaskAdapter);

		maintainProblemTrackList = new ArrayList<OrderFollow>();
		maintainProblemTrackAdapter = new MaintainTrackAdapter(mContext);
		listview_maintainProblemTrack.setAdapter(maintainProblemTrackAdapter);

		msgitemlist = new ArrayList<ChatMessage>();
		// The adapter keeps a reference to msgitemlist itself, not a copy, so later updates to the
		// field's contents reach it.
		msgAdapter = new MessageAdapter(msgitemlist, HomePageActivity2.this);
		listview_path.setOnItemClickListener(msgOnItemClickListener);
		listview_path.setAdapter(msgAdapter);

		// updateViewsByPermission, which runs earlier through initModules, already uses
		// messageLayout. So that field must already be set by injection before initViews runs;
		// this lookup only assigns the same view again.
		messageLayout = (LinearLayout) findViewById(R.id.ll_message);
	}

	/**
	 * Builds new lists and new grid adapters each time, so the refresh_permission broadcast can
	 * rerun it to apply changed permissions. The presenter fills the lists passed to it, then
	 * panel visibility is set from permissions before the adapters are bound.
	 */
	private void initModules() {

		listQpickEntry = new ArrayList<Module>();
		listMyAllJob = new ArrayList<Module>();
		listMyJob = new ArrayList<Module>();
		listMyTeam = new ArrayList<Module>();

		// Fills the quick-entry tiles whose badges the load*Count methods update by position.
		mPresenter.buildTaskModules(listQpickEntry);

		// Fills both the full job list and the subset shown in gvMyJob in one call.
		mPresenter.buildHomeModules(listMyAllJob,listMyJob);

		mPresenter.buildTeamModules(listMyTeam);

		// Runs before the adapters are created, so panel visibility is set before the grids are
		// bound.
		updateViewsByPermission();

		adapterQuickEntry = new ModuleGridAdapter(listQpickEntry, this);
		gvQuickEntry.setAdapter(adapterQuickEntry);

		adapterMyJob = new ModuleGridAdapter(listMyJob, this);
		gvMyJob.setAdapter(adapterMyJob);

		adapterMyTeam = new ModuleGridAdapter(listMyTeam, this);
		gvMyTeam.setAdapter(adapterMyTeam);
	}

	/**
	 * 根据用户权限设置首页界面内容
	 */
	private void updateViewsByPermission()
	{
		if (!AppUtils.isEmpty(QPIApplication.getPreference("permission", "")))
		{
			// An empty role string matches no key below, so only the permission checks further
			// down apply.
			String userRole = QPIApplication.getPreference("userRole", "");

			// 安防巡逻
			if (userRole.contains("anfangxunluo"))
			{
				llTodoLayout.setVisibility(View.GONE);
				llDraftLayout.setVisibility(View.VISIBLE);
				llDoneLocationLayout.setVisibility(View.VISIBLE);
				llPendingCorrectiveLayout.setVisibility(View.VISIBLE);
				messageLayout.setVisibility(View.VISIBLE);
			}

			// 工程主管
			if (userRole.contains("gongchengzhuguan"))
			{
				llDoneLocationLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.view_todo_map).setVisibility(View.VISIBLE);
				llPendingCorrectiveLayout.setVisibility(View.VISIBLE);
				messageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.view_draft).setVisibility(View.VISIBLE);
			}

			// 公司领导
			if (userRole.contains("gongsilingdao"))
			{
				llDoneLocationLayout.setVisibility(View.GONE);
				findViewById(R.id.view_todo_map).setVisibility(View.GONE);
				llPendingCorrectiveLayout.setVisibility(View.GONE);
				messageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.view_draft).setVisibility(View.GONE);
			}
			
			// 客服管家
			if (userRole.contains("kefuguanjia"))
			{
				llDoneLocationLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.view_todo_map).setVisibility(View.GONE);
				llPendingCorrectiveLayout.setVisibility(View.VISIBLE);
				messageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.view_draft).setVisibility(View.VISIBLE);
			}

			// 品质管理
			if (userRole.contains("pinzhiguanli"))
			{
				llDoneLocationLayout.setVisibility(View.GONE);
				findViewById(R.id.view_todo_map).setVisibility(View.GONE);
				llPendingCorrectiveLayout.setVisibility(View.VISIBLE);
				messageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.view_draft).setVisibility(View.VISIBLE);
			}

			// 其他主管
			if (userRole.contains("qitazhuguan"))
			{
				llDoneLocationLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.view_todo_map).setVisibility(View.VISIBLE);
				llPendingCorrectiveLayout.setVisibility(View.VISIBLE);
				messageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.view_draft).setVisibility(View.VISIBLE);
			}

			// 普通用户
			if (userRole.contains("commonUser"))
			{
				llDoneLocationLayout.setVisibility(View.GONE);
				findViewById(R.id.view_todo_map).setVisibility(View.GONE);
				llPendingCorrectiveLayout.setVisibility(View.GONE);
				messageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.view_draft).setVisibility(View.GONE);
			}

			// 维修工
			if (userRole.contains("weixiugong"))
			{
				llDoneLocationLayout.setVisibility(View.GONE);
				findViewById(R.id.view_todo_map).setVisibility(View.GONE);
				llPendingCorrectiveLayout.setVisibility(View.GONE);
				messageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.view_draft).setVisibility(View.GONE);
			}

			// 项目经理
			if (userRole.contains("xiangmujingli"))
			{
				llDoneLocationLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.view_todo_map).setVisibility(View.VISIBLE);
				llPendingCorrectiveLayout.setVisibility(View.VISIBLE);
				messageLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.view_draft).setVisibility(View.VISIBLE);
			}

			if (mPresenter.hasPermission("xiangmu"))
			{
				llDraftLayout.setVisibility(View.VISIBLE);
				llDoneLocationLayout.setVisibility(View.VISIBLE);
				llTodoLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				llDraftLayout.setVisibility(View.GONE);
				llDoneLocationLayout.setVisibility(View.GONE);
				llTodoLayout.setVisibility(View.GONE);
				// Either permission is enough to bring back the draft panel for users without
				// xiangmu.
				if(mPresenter.hasPermission("gongsi")|| mPresenter.hasPermission("wentigenzong"))
				{
					llDraftLayout.setVisibility(View.VISIBLE);
				}
			}
			
			// This overrides the pending-corrective visibility chosen by every role block above.
			// Only the wentigenzong permission decides the final state.
			if (mPresenter.hasPermission("wentigenzong"))
			{
				llPendingCorrectiveLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				llPendingCorrectiveLayout.setVisibility(View.GONE);
			}
			//派工分派的权限
			if (mPresenter.hasPermission("renwu") || mPresenter.hasPermission("baoshi"))
			{
				// Users with either renwu or baoshi see the distribution panel.
				llDistributionLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				llDistributionLayout.setVisibility(View.GONE);
			}

			if (mPresenter.hasPermission("weixiu")) {
				llMaintainProblemTrackLayout.setVisibility(View.VISIBLE);
			} else {
				llMaintainProblemTrackLayout.setVisibility(View.GONE);
			}

			// The inspect and maintenance panels are shown or hidden together. Holding either
			// permission shows both.
			if (mPresenter.hasPermission("shebeixunjian")
					|| mPresenter.hasPermission("shebeiweibao")) {
				llinspectTaskLayout.setVisibility(View.VISIBLE);
				llWeibaoTaskLayout.setVisibility(View.VISIBLE);
			} else {
				llinspectTaskLayout.setVisibility(View.GONE);
				llWeibaoTaskLayout.setVisibility(View.GONE);
			}

			if (mPresenter.hasPermission("anfang")) {
				llSafeTaskTrackLayout.setVisibility(View.VISIBLE);
			} else {
				llSafeTaskTrackLayout.setVisibility(View.GONE);
			}

			// It is called only inside the non-empty permission branch, so with no stored
			// permission the photograph entry keeps its layout visibility.
			buildModuleGridView();
		}
	}

	/**
	 * 根据拍照后可用的功能决定是否显示拍照入口
	 */
	private void buildModuleGridView()
	{
		// The camera entry can be hidden only when the new maintain-task mode is off and the user
		// is stored as a maintain man ("1"). Every other combination shows it.
		if (!ConfigManager.getInstance().isMaintainTaskNewEnabled() && "1".equals(QPIApplication.getPreference("isMaintainMan", "")))
		{
			// FunctionActivity is built directly, not started, just to call loadModules with the
			// isFromCamera flag. The size of the returned list decides visibility: zero modules
			// hides the entry.
			FunctionActivity activity = new FunctionActivity();
			Intent intent = new Intent();
			intent.putExtra("isFromCamera", true);
			if (activity.loadModules(intent).size() == 0)
			{
				mPhotographLayout.setVisibility(View.GONE);
			}
			else
			{
				mPhotographLayout.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			mPhotographLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Field views are matched by reference first, then the injected rl_* rows by id. A view that
	 * matches no branch is ignored.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == mBtnRight) // 打开设置界面
		{
			Intent settingIntent = new Intent(mContext,QPISettingActivity.class);
			startActivity(settingIntent);
		}
		else if (view == mSignInLayout)
		{
			Intent intent = new Intent(mContext, QPISignInActivity.class);
			// Request 13 makes onActivityResult reload the sign-in state when the sign-in screen
			// returns OK.
			startActivityForResult(intent, 13);
		}
		else if (view == mScanLayout)
		{
			// Request 12 makes onActivityResult read the barcoderesult extra and pass it to
			// handleScanResult.
			startActivityForResult(new Intent(mContext, CaptureActivity.class),
					12);
		}
		else if (view == mPhotographLayout)
		{
			Intent intent = new Intent(mContext, QPICameraActivity.class);
			intent.putExtra("IS_VIDEO", false);
			// Request 280 makes onActivityResult forward the camera result to FunctionActivity.
			startActivityForResult(intent, 280);
		}
		else if (view == mSyncLayout)
		{
			Intent intent = new Intent();
			intent.setClass(mContext, SyncAllDataActivity.class);
			// The sync screen result makes onActivityResult refresh every badge.
			startActivityForResult(intent, REQUEST_SYNC_ALL_DATA);
		}
		else if (view.getId() == R.id.rl_message)
		{
			startActivity(new Intent(mContext, RecentContactActivity.class));
		}
		else if(view.getId() == R.id.rl_work_trace)
		{
			startActivity(new Intent(mContext, QPIAttendanceListActivity.class));
		}
		else if (view.getId() == R.id.rl_draft)
		{
			QPIApplication.getPreference("permission", "");
			// gongsi without xiangmu opens the company task screen and xiangmu opens the main task
			// screen, both at activity_index 1. A user with neither permission gets no response
			// from this tap.
			if (mPresenter.hasPermission("gongsi") && !mPresenter.hasPermission("xiangmu"))
			{
				Intent intent = new Intent(mContext, CompanyTaskMainActivity.class);
				intent.putExtra("activity_index", 1);
				startActivity(intent);
				
			}
			else if(mPresenter.hasPermission("xiangmu"))
			{
				Intent intent = new Intent(mContext, QPIMainActivity.class);
				intent.putExtra("activity_index", 1);
				startActivity(intent);
				
			}
		}
		else if (view.getId() == R.id.rl_todo_map)
		{
			Intent intent = new Intent(mContext, QPITodoMainActivity.class);
			intent.putExtra("activity_index", 7);
			startActivity(intent);
		}
		else if (view.getId() == R.id.rl_pendingCorrective)
		{
			startActivity(new Intent(mContext, QPIProblemMainActivity.class));
		}
		else if (view.getId() == R.id.rl_distribution)
		{
			startActivity(new Intent(mContext, QPIPaiFaMainActivity.class));
		}
		else if (view.getId() == R.id.rl_maintainProblemTrack)
		{
			startActivity(new Intent(mContext, QPIMaintainActivity.class));
		}
		else if (view.getId() == R.id.rl_inspectTask)
		{
			Intent intent = new Intent();
			// Both the inspection and maintenance rows open InspectMainActivity; extra_data_name 1
			// or 2 selects which list it shows.
			intent.putExtra("extra_data_name", 1);
			intent.setClass(mContext, InspectMainActivity.class);
			startActivity(intent);
		}
		else if (view.getId() == R.id.rl_weibaoTask)
		{
			Intent intent = new Intent();
			intent.putExtra("extra_data_name", 2);
			intent.setClass(mContext, InspectMainActivity.class);
			startActivity(intent);
		}
		else if (view.getId() == R.id.rl_SafeProblemTrack)
		{
			Intent intent = new Intent(mContext, SafeMainActivity.class);
			intent.putExtra("extra_data_name", 1);
			startActivity(intent);
		}
	}

	/**
	 * Only the photograph entry reacts to a long press; it opens the function list with project
	 * selection enabled.
	 */
	@Override
	public boolean onLongClick(View view)
	{
		if (view == mPhotographLayout)
		{
			Intent intent = new Intent(mContext, FunctionActivity.class);
			intent.putExtra("isFromCamera", true);
			intent.putExtra("isProjectSelectEnabled", true);
			startActivity(intent);
		}
		// Returning false reports the long press as not consumed to the framework.
		return false;
	}

	// 模块入口点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Item clicks are dispatched by which grid sent them. Each branch checks that the position
		// is inside its list first, since the lists can be rebuilt by initModules.
		if (parent == gvMyJob)
		{
			if (position >= 0 && position <= listMyJob.size() - 1)
			{
				Module module = listMyJob.get(position);
				int nameId = module.getText();
				// The more tile opens ModuleSelectActivity with the job modules not already shown.
				// For example, 8 modules in all with 3 of them shown passes the other 5, found
				// through removeAll and Module.equals.
				if (nameId == R.string.more)
				{
					Intent intent = new Intent();
					ArrayList<Module> list = new ArrayList<Module>();
					list.addAll(listMyAllJob);
					list.removeAll(listMyJob);
					intent.setClass(this, ModuleSelectActivity.class);
					intent.putParcelableArrayListExtra(
							"modules", list);
					startActivity(intent);
				}
				else
				{
					AppUtils.openModule(this, module);
				}
			}
		}
		else if (parent == gvQuickEntry)
		{
			if (position >= 0 && position <= listQpickEntry.size() - 1)
			{
				Module module = listQpickEntry.get(position);
				// A switch on a null enum would throw a NullPointerException, so tiles without an
				// index are ignored.
				if(module == null || module.getIndex() == null)
					return;
				switch (module.getIndex())
				{
				case VerifyTask:// 快捷入口-核查任务
					startActivity(new Intent(mContext, QPIMainActivity.class));
					break;
				case SpecialTask:
					startActivity(new Intent(mContext, CompanyTaskMainActivity.class));
					break;
				case TodoLocation:// 快捷入口-待巡防点
					// This intent variable is declared inside the switch, whose cases share one
					// scope, so the DraftTask case below assigns it again instead of declaring its
					// own.
					Intent intent = new Intent(mContext, QPITodoMainActivity.class);
					intent.putExtra("activity_index", 7);
					startActivity(intent);
					break;
				case DraftTask:// 快捷入口-草稿
					QPIApplication.getPreference("permission", "");
					// Same routing as the rl_draft tap: gongsi alone opens the company screen, and
					// xiangmu opens the main screen.
					if (mPresenter.hasPermission("gongsi") && !mPresenter.hasPermission("xiangmu"))
					{
						intent = new Intent(mContext, CompanyTaskMainActivity.class);
						intent.putExtra("activity_index", 1);
						startActivity(intent);
						
					}
					else if(mPresenter.hasPermission("xiangmu"))
					{
						intent = new Intent(mContext, QPIMainActivity.class);
						intent.putExtra("activity_index", 1);
						startActivity(intent);
					}
					break;
				case ProblemTask:// 快捷入口-待整改
					startActivity(new Intent(mContext, QPIProblemMainActivity.class));
					break;
				case CRMTask:// 快捷入口-待派发
					startActivity(new Intent(mContext, QPIPaiFaMainActivity.class));
					break;
				case MyOrder:// 快捷入口-我的工单
					startActivity(new Intent(mContext, QPIMaintainActivity.class));
					break;
				case XunjianTask:// 快捷入口-我的巡检
					Intent inspectTaskIntent = new Intent();
					inspectTaskIntent.putExtra("extra_data_name", 1);
					inspectTaskIntent.setClass(mContext, InspectMainActivity.class);
					startActivity(inspectTaskIntent);
					break;
				case WeibaoTask:// 快捷入口-我的维保
					inspectTaskIntent = new Intent();
					inspectTaskIntent.putExtra("extra_data_name", 2);
					inspectTaskIntent.setClass(mContext, InspectMainActivity.class);
					startActivity(inspectTaskIntent);
					break;
				case XunluoTask:// 快捷入口-我的巡逻
					Intent safeTaskIntent = new Intent(mContext, SafeMainActivity.class);
					safeTaskIntent.putExtra("name", getString(R.string.eba_security_and_patrol));
					safeTaskIntent.putExtra("extra_data_name", 1);
					startActivity(safeTaskIntent);
					break;
				case Message:// 快捷入口-消息
					startActivity(new Intent(mContext, RecentContactActivity.class));
					break;
				case MaintainOrderPool:
					// The badge is cleared and the messages are marked read in the background
					// before the pool screen opens.
					clearMaintainPoolCount(position);
					Intent orderPoolIntent = new Intent(mContext, MaintainOnlineTaskActivity.class);
					orderPoolIntent.setAction("ACTION_TASK_POOL");
					// The role flags are forwarded as the stored strings. isDispatchCenter and
					// isManager default to "0" and isRepairer defaults to empty.
					orderPoolIntent.putExtra("isDispatchCenter", QPIApplication.getPreference("isDispatchCenter", "0"));
					orderPoolIntent.putExtra("isRepairer", QPIApplication.getPreference("isRepairer", ""));
					orderPoolIntent.putExtra("isManager", QPIApplication.getPreference("isManager", "0"));
					startActivity(orderPoolIntent);
					break;
				case XunjianOrderPool:
					Intent xunjianOrderPoolIntent = new Intent(this, InspectProjectsActivity.class);
					// The three order-pool tiles open the same project list. They differ only in
					// category (1, 2 or 4) and share a manager flag that is true only when
					// isManager is "1".
					xunjianOrderPoolIntent.putExtra("mIsManager", "1".equals(QPIApplication.getPreference("isManager", "0")));
					xunjianOrderPoolIntent.putExtra("category", 1);
					startActivity(xunjianOrderPoolIntent);
					break;
				case WeibaoOrderPool:
					Intent shebeiWeibaoOrderPoolIntent = new Intent(this, InspectProjectsActivity.class);
					shebeiWeibaoOrderPoolIntent.putExtra("mIsManager", "1".equals(QPIApplication.getPreference("isManager", "0")));
					shebeiWeibaoOrderPoolIntent.putExtra("category", 2);
					startActivity(shebeiWeibaoOrderPoolIntent);
					break;
				case XunluoOrderPoll:
					Intent safeWeibaoOrderPollIntent = new Intent(this, InspectProjectsActivity.class);
					safeWeibaoOrderPollIntent.putExtra("mIsManager", "1".equals(QPIApplication.getPreference("isManager", "0")));
					safeWeibaoOrderPollIntent.putExtra("category", 4);
					startActivity(safeWeibaoOrderPollIntent);
					break;
				default:
					break;
				}
			}
		}
		else if (parent == gvMyTeam)
		{
			if (position >= 0 && position <= listMyTeam.size() - 1)
			{
				Module module = listMyTeam.get(position);
				if(module == null || module.getIndex() == null)
					return;
				Intent intent;
				switch (module.getIndex())
				{
				case Team_VerifyReview:
					intent = new Intent(this, QPIReviewMainActivity.class);
					// The enum value itself is passed as the index extra; Java enums are
					// Serializable, so it goes through putExtra directly.
					intent.putExtra("index", ModuleIndex.Team_VerifyReview);
					startActivity(intent);
					break;
				case Team_ProblemTrace:
					intent = new Intent(this, QPIReviewMainActivity.class);
					intent.putExtra("index", ModuleIndex.Team_ProblemTrace);
					startActivity(intent);
					break;
				case Team_OrderReview:
					// The team web pages are server addresses with the current userId appended as
					// a query parameter, shown in WebViewAutoActivity.
					String mMaintainReviewUrl = "http://203.0.113.10:5902/qpi/page/app/mobile/repaire/page/areaList.html?userId="
							+ userId;
					intent = new Intent(mContext, WebViewAutoActivity.class);
					intent.putExtra("WEB_VIEW_URL", mMaintainReviewUrl);
					intent.putExtra("WEB_VIEW_TITLE", getString(R.string.maintain_manage));
					intent.putExtra("IS_REFRESH_ENABLED", true);
					startActivity(intent);
					break;
				case Team_TeamOrder:
					intent = new Intent(mContext, MaintainStateTypeActivity.class);
					intent.setAction("ACTION_TEAM_TASK_MANAGE");
					startActivity(intent);
					break;
				case Team_PersonalManagement:
					String mPersonalAssets = "http://203.0.113.10:5902/qpi/page/app/mobile/personal/deptAttendanceSumary.html?operator="
							+ userId;
					String addPersonal = "http://203.0.113.10:5902/qpi/page/app/mobile/personal/addPersonal.html?userId=" + userId;
					intent = new Intent(mContext, WebViewAutoActivity.class);
					// The personnel page sets title type 1 and turns refresh off. A right button
					// labelled with the add string opens a second page.
					intent.putExtra("WEB_TITLE_TYPE", 1);
					intent.putExtra("IS_REFRESH_ENABLED", false);
					intent.putExtra("WEB_VIEW_URL", mPersonalAssets);
					intent.putExtra("WEB_VIEW_TITLE", "");
					intent.putExtra("WEB_VIEW_RIGHT_BTN_URL", addPersonal);
					intent.putExtra("WEB_VIEW_RIGHT_BTN_TITLE", getString(R.string.add));
					startActivity(intent);
					break;
				case Team_ProjectManagement:
					String mProjectManager = "http://203.0.113.10:5902/qpi//page/app/mobile/repaire/page/projectManage.html?userId=" + userId;
					String mRport = "http://203.0.113.10:5902/qpi/page/app/mobile/repaire/page/projectReportForm.html?userId=" + userId;
					intent = new Intent(mContext, WebViewAutoActivity.class);
					intent.putExtra("WEB_VIEW_URL", mProjectManager);
					intent.putExtra("WEB_VIEW_TITLE", getString(R.string.project_management));
					intent.putExtra("WEB_VIEW_RIGHT_BTN_URL", mRport);
					intent.putExtra("WEB_VIEW_RIGHT_BTN_TITLE", getString(R.string.report_form));
					startActivity(intent);
					break;
				case Team_CompanyManagement:
					String mCompanyManager = "http://203.0.113.10:5902/qpi/page/app/mobile/repaire/page/companyManage.html?userId=" + userId;
					String mReport = "http://203.0.113.10:5902/qpi/page/app/mobile/repaire/page/companyReportForm.html?userId=" + userId;
					intent = new Intent(mContext, WebViewAutoActivity.class);
					intent.putExtra("WEB_VIEW_URL", mCompanyManager);
					intent.putExtra("WEB_VIEW_TITLE", getString(R.string.company_management));
					intent.putExtra("WEB_VIEW_RIGHT_BTN_URL", mReport);
					intent.putExtra("WEB_VIEW_RIGHT_BTN_TITLE", getString(R.string.report_form));
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * This flag is set once and never cleared. onResume calls registerReceivers on every resume,
	 * but the receivers are registered only once per activity instance.
	 */
	private boolean isReceiversRegistered = false;

	/**
	 * Registers both receivers unless they are already registered. Later calls return at once.
	 */
	private void registerReceivers()
	{
		if (isReceiversRegistered)
		{
			return;
		}
		isReceiversRegistered = true;
		IntentFilter intentFilter = new IntentFilter();
		// The three screen actions are system broadcasts; the others are application action
		// strings that must match exactly what their senders broadcast.
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction("to_login_without_receipt");
		intentFilter.addAction("to_login_error_close");
		intentFilter.addAction("ttttt");
		intentFilter.addAction("FINISH ACTIVITY BROADCAST ACTION");
		intentFilter.addAction("EXIT APP ACTION");
		intentFilter.addAction("LOGOUT_APP_ACTION");
		intentFilter.addAction("message_delete_action");
		intentFilter.addAction("com.selnedor.ui.chatmessage");
		intentFilter.addAction("new_maintain_task_action");
		intentFilter.addAction("new_problem_task_action");
		intentFilter.addAction("new_inspect_task_action");
		intentFilter.addAction("refresh_permission");
		intentFilter.addAction(PushService.ACTION_CONNECT_STATUS);
		// registerAppReceiver is the application's own helper; onDestroy releases both receivers
		// with unregisterReceiver on this activity.
		AppUtils.registerAppReceiver(this, homePageReciver, intentFilter);

		// Sync progress uses a separate receiver, so its counters live apart from the general
		// receiver.
		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction("ACTION_SYNC_DATA_PROGRESS");
		intentFilter2.addAction("SYNC_DATA_START_ACTION");
		intentFilter2.addAction("SYNC_DATA_BASE_FAILURE_ACTION");
		AppUtils.registerAppReceiver(this, syncStatusProgressReceiver, intentFilter2);
	}

	/**
	 * Starts a count load for each quick-entry tile, passing the tile's current position, and then
	 * the unsynced count unless that one is already loading.
	 */
	private void refreshModuleCounts()
	{
		for (int i = 0; i < listQpickEntry.size(); i++)
		{
			loadModuleCount(listQpickEntry.get(i), i);
		}

		if (!isLoadingUnSyncTaskCount)
		{
			loadUnSyncCount();
		}
	}

	/**
	 * Refreshes only the tiles whose index equals the given one. If two tiles share an index, the
	 * second is skipped because the first call has already set the loading flag.
	 */
	private void refreshModuleByIndex(ModuleIndex index)
	{
		// Index values are enum constants, so reference comparison with == is enough.
		for (int i = 0; i < listQpickEntry.size(); i++)
		{
			if (index == listQpickEntry.get(i).getIndex())
			{
				loadModuleCount(listQpickEntry.get(i), i);
			}
		}
	}

	/**
	 * Starts the background count for one tile, unless a load of that kind is already running.
	 * Every listed case except MaintainOrderPool returns right away, so the warning-record check
	 * at the end runs only for MaintainOrderPool and for indexes not listed.
	 */
	private void loadModuleCount(Module module, int position)
	{
		// Tiles without an index are ignored, because switching on a null enum would throw.
		if(module == null || module.getIndex() == null)
			return;
		switch (module.getIndex())
		{
		case VerifyTask:
			if (!isLoadingPendingTask)
			{
				loadPendingTaskCount(position);
			}
			return;
		case SpecialTask:
			if (!isLoadingSpecialTask)
			{
				loadSpecialTaskCount(position);
			}
			return;
		case TodoLocation:
			if (!isLoadingTodoLocation)
			{
				loadTodoLocationCount(position);
			}
			return;
		case DraftTask:
			if (!isLoadingDraft)
			{
				loadDraftCount(position);
			}
			return;
		case ProblemTask:
			if (!isLoadingPCTask)
			{
				loadPendingCorrectiveCount(position);
			}
			return;
		case CRMTask:
			if (!isLoadingDistributionTask)
			{
				loadDistributionCount(position);
			}
			return;
		case MyOrder:
			if (!isLoadingMaintain)
			{
				loadMaintainCount(position);
			}
			return;
		case XunjianTask:
			if (!isLoadingEquipment)
			{
				loadInspectTaskCount(position);
			}
			return;
		case WeibaoTask:
			if (!isLoadingEquipmentWebao)
			{
				loadWeibaoTaskCount(position);
			}
			return;
		case XunluoTask:
			if (!isLoadingSafeTask)
			{
				loadSafeTaskCount(position);
			}
			return;
		case Message:
			if (!isLoadingMessage)
			{
				loadMessageCount(position);
			}
			return;
		case MaintainOrderPool:
			if (!isLoadingMaintainPool)
			{
				loadMaintainPoolCount(position);
			}
			break;
		default:
			break;
		}
		if (llDraftLayout.getVisibility() == View.VISIBLE && !isLoadingDraft)
		{

		}
		// loadWarningRecord queries the database on the calling thread, which is the main thread
		// when called from here.
		if (warningRecordLayout.getVisibility() == View.VISIBLE)
		{
			loadWarningRecord();
		}
	}

	/**
	 * 加载未同步任务数量
	 */
	private void loadUnSyncCount()
	{
		// Set before the task is built, so a refresh that starts before this one ends skips the
		// unsynced count.
		isLoadingUnSyncTaskCount = true;
		// Each BackgroundTask works in three steps: doInBackground2 runs off the main thread and
		// stores results in fields of the anonymous class, and onPostExecute2 then applies them to
		// views. The Boolean result itself is not used.
		mUnSyncTask = new BackgroundTask<Void, Boolean>()
		{
			int count = 0;

			@Override
			protected void onPreExecute2()
			{

			}

			@Override
			protected Boolean doInBackground2(Void... params)
			{
				if (!isCancelled())
				{
					// The badge is the sum of four local backlogs. For example, 2 task details, 0
					// repairs, 1 inspection and 3 attachments show 6.
					count += mPresenter.countUnsyncedTaskDetails();
					count += mPresenter.countPendingRepairRecords();
					count += mPresenter.countUnsyncedInspectRecords();
					count += mPresenter.countUnsyncedAttachments();
				}
				// The result is returned as null because the total travels in the count field
				// instead.
				return null;
			}

			@Override
			protected void onPostExecute2(Boolean result)
			{
				if (!isCancelled())
				{
					// 未同步数量显示
					if (count == 0)
					{
						// Zero hides the badge completely instead of showing "0".
						tvUnSyncView.setVisibility(View.GONE);
					}
					else
					{
						tvUnSyncView.setText("" + count);
						tvUnSyncView.setVisibility(View.VISIBLE);
					}
					// The flag is cleared only on this path. A cancelled task leaves it true,
					// which stops further loads after cancelAllTasks.
					isLoadingUnSyncTaskCount = false;
				}
			}

		};
		mUnSyncTask.execute2();
	}

	// 待处理任务数量
	private void loadPendingTaskCount(final int pos)
	{
		// Each badge loader below follows the same pattern. It sets its flag, counts in the
		// background, writes the number into the tile at pos if that position still exists, and
		// clears the flag when not cancelled.
		isLoadingPendingTask = true;
		mPendingTask = new BackgroundTask<Void, Boolean>()
		{
			int count = 0;

			@Override
			protected void onPreExecute2()
			{
			}

			@Override
			protected Boolean doInBackground2(Void... params)
			{
				if (!isCancelled())
				{
					// The pending task count comes from TaskQueryHelper instead of the presenter.
					count = new TaskQueryHelper(mContext).countTaskInfo();
				}
				return null;
			}

			@Override
			protected void onPostExecute2(Boolean result)
			{
				if (!isCancelled())
				{
					// The position was captured when the load started. The size check keeps a list
					// that was rebuilt shorter by initModules from throwing an
					// IndexOutOfBoundsException.
					if (listQpickEntry.size() > pos)
					{
						listQpickEntry.get(pos).setNumber(count);
						adapterQuickEntry.notifyDataSetChanged();
					}
					isLoadingPendingTask = false;
				}
			}

		};
		mPendingTask.execute2();
	}

	// 专项核查数量
	private void loadSpecialTaskCount(final int pos)
	{
		isLoadingSpecialTask = true;
		mSpecialTask = new BackgroundTask<Void, Boolean>()
		{
			int count = 0;

			@Override
			protected void onPreExecute2()
			{
			}

			@Override
			protected Boolean doInBackground2(Void... params)
			{
				if (!isCancelled())
				{
					// Company task count for the SpecialTask tile.
					count = mPresenter.countCompanyTasks();
				}
				return null;
			}

			@Override
			protected void onPostExecute2(Boolean result)
			{
				if (!isCancelled())
				{
					if (listQpickEntry.size() > pos)
					{
						listQpickEntry.get(pos).setNumber(count);
						adapterQuickEntry.notifyDataSetChanged();
					}
					isLoadingSpecialTask = false;
				}
			}

		};
		mSpecialTask.execute2();
	}

	
	// 待整改
	private void loadPendingCorrectiveCount(final int pos)
	{
		isLoadingPCTask = true;
		mPendingCorrctiveTask = new BackgroundTask<Void, Boolean>()
		{
			private ArrayList<TaskDetail> taskRecordList = null;

			private int pendigCorrectiveNum = 0;

			@Override
			protected void onPreExecute2()
			{

			}

			@Override
			protected Boolean doInBackground2(Void... params)
			{
				if (!isCancelled())
				{
					taskRecordList = new ArrayList<TaskDetail>();
					// The presenter fills the list passed to it and returns the count. Only the
					// number reaches the badge; the filled list stays inside this task.
					pendigCorrectiveNum = mPresenter
							.loadTaskSummaries(taskRecordList);
					return true;
				}
				return null;
			}

			@Override
			protected void onPostExecute2(Boolean result)
			{
				if (!isCancelled())
				{
					if (listQpickEntry.size() > pos)
					{
						listQpickEntry.get(pos).setNumber(pendigCorrectiveNum);
						adapterQuickEntry.notifyDataSetChanged();
					}
					isLoadingPCTask = false;
				}
			}

		};
		mPendingCorrctiveTask.execute2();
	}

	// 派发
	private void loadDistributionCount(final int pos)
	{
		isLoadingDistributionTask = true;
		mDistributionTask = new BackgroundTask<Void, Boolean>()
		{
			private ArrayList<PFTaskListModel> distributionTempList = null;

			private int distributionNum = 0;

			@Override
			protected void onPreExecute2()
			{

			}

			@Override
			protected Boolean doInBackground2(Void... params)
			{
				if (!isCancelled())
				{
					distributionTempList = new ArrayList<PFTaskListModel>();
					// loadProblemTasks fills a distribution list and returns its count; here too
					// only the count is used.
					distributionNum = mPresenter
							.loadProblemTasks(distributionTempList);
					return true;
				}
				return null;
			}

			@Override
			protected void onPostExecute2(Boolean result)
			{
				if (!isCancelled())
				{
					if (listQpickEntry.size() > pos)
					{
						listQpickEntry.get(pos).setNumber(distributionNum);
						adapterQuickEntry.notifyDataSetChanged();
					}
					isLoadingDistributionTask = false;
				}
			}

		};
		mDistributionTask.execute2();
	}

	// 我的工单
	private void loadMaintainCount(final int pos)
	{
		isLoadingMaintain = true;
		mMaintainProblemTraceTask = new BackgroundTask<Void, Boolean>()
		{
			private ArrayList<OrderFollow> maintainRecordList = null;
			private int MaintainProblemTrackNum = 0;

			@Override
			protected void onPreExecute2()
			{

			}

			@Override
			protected Boolean doInBackground2(Void... params)
			{
				if (!isCancelled())
				{
					maintainRecordList = new ArrayList<OrderFollow>();
					// Repair orders feed the MyOrder tile badge.
					MaintainProblemTrackNum = mPresenter
							.loadRepairOrders(maintainRecordList);
					return true;
				}
				return null;
			}

			@Override
			protected void onPostExecute2(Boolean result)
			{
				if (!isCancelled())
				{
					if (listQpickEntry.size() > pos)
					{
						listQpickEntry.get(pos)
								.setNumber(MaintainProblemTrackNum);
						adapterQuickEntry.notifyDataSetChanged();
					}
					isLoadingMaintain = false;
				}
			}

		};
		mMaintainProblemTraceTask.execute2();
	}

	// 巡检
	private void loadInspectTaskCount(final int pos)
	{
		isLoadingEquipment = true;
		mInspectTask = new BackgroundTask<Void, Boolean>()
		{
			private ArrayList<InspectTask> inspectTaskList = null;

			private int InspectTaskNum = 0;

			@Override
			protected void onPreExecute2()
			{

			}

			@Override
			protected Boolean doInBackground2(Void... params)
			{
				if (!isCancelled())
				{
					inspectTaskList = new ArrayList<InspectTask>();
					// Category "1" asks loadInspectTasks for inspection tasks; loadWeibaoTaskCount
					// calls the same method with "2".
					InspectTaskNum = mPresenter.loadInspectTasks(
							inspectTaskList, "1");
					return true;
				}
				return null;
			}

			@Override
			protected void onPostExecute2(Boolean result)
			{
				if (!isCancelled())
				{
					if (listQpickEntry.size() > pos)
					{
						listQpickEntry.get(pos).setNumber(InspectTaskNum);
						adapterQuickEntry.notifyDataSetChanged();
					}

					isLoadingEquipment = false;
				}
			}

		};
		mInspectTask.execute2();
	}

	// 维保
	private void loadWeibaoTaskCount(final int pos)
	{
		isLoadingEquipmentWebao = true;
		mWeibaoTask = new BackgroundTask<Void, Boolean>()
		{
			private ArrayList<InspectTask> weibaoTaskList = null;

			private int WeibaoTaskNum = 0;

			@Override
			protected void onPreExecute2()
			{

			}

			@Override
			protected Boolean doInBackground2(Void... params)
			{
				if (!isCancelled())
				{
					weibaoTaskList = new ArrayList<InspectTask>();
					// Same presenter call as the inspection count, but with category "2".
					WeibaoTaskNum = mPresenter.loadInspectTasks(weibaoTaskList,
							"2");
					return true;
				}
				return null;
			}

			@Override
			protected void onPostExecute2(Boolean result)
			{
				if (!isCancelled())
				{
					if (listQpickEntry.size() > pos)
					{
						listQpickEntry.get(pos).setNumber(WeibaoTaskNum);
						adapterQuickEntry.notifyDataSetChanged();
					}
					isLoadingEquipmentWebao = false;
				}

			}

		};
		mWeibaoTask.execute2();
	}

	// 巡逻
	private void loadSafeTaskCount(final int pos)
	{
		isLoadingSafeTask = true;
		mSafeProblemTraceTask = new BackgroundTask<Void, Boolean>()
		{
			private ArrayList<InspectTask> safeTaskList = null;

			private int SafeTaskNum = 0;

			@Override
			protected void onPreExecute2()
			{

			}

			@Override
			protected Boolean doInBackground2(Void... params)
			{
				if (!isCancelled())
				{
					safeTaskList = new ArrayList<InspectTask>();
					// Daily inspect tasks feed the XunluoTask tile.
					SafeTaskNum = mPresenter
							.loadDailyInspectTasks(safeTaskList);
					return true;
				}
				return null;
			}

			@Override
			protected void onPostExecute2(Boolean result)
			{
				if (!isCancelled())
				{
					if (listQpickEntry.size() > pos)
					{
						listQpickEntry.get(pos).setNumber(SafeTaskNum);
						adapterQuickEntry.notifyDataSetChanged();
					}
					isLoadingSafeTask = false;
				}
			}

		};
		mSafeProblemTraceTask.execute2();
	}

	// 草稿
	private void loadDraftCount(final int pos)
	{
		isLoadingDraft = true;
		mVerificationDraftTask = new BackgroundTask<Void, Boolean>()
		{
			private int draftNum = 0;

			@Override
			protected void onPreExecute2()
			{

			}

			@Override
			protected Boolean doInBackground2(Void... params)
			{
				if (!isCancelled())
				{
					// The draft badge counts unsynced details.
					draftNum = mPresenter.countUnsyncedDetails();
					return true;
				}
				return null;
			}

			@Override
			protected void onPostExecute2(Boolean result)
			{
				if (!isCancelled())
				{
					if (listQpickEntry.size() > pos)
					{
						listQpickEntry.get(pos).setNumber(draftNum);
						adapterQuickEntry.notifyDataSetChanged();
					}
					isLoadingDraft = false;
				}
			}

		};
		mVerificationDraftTask.execute2();
	}

	// 待巡防点数量
	@SuppressLint("NewApi")
	private void loadTodoLocationCount(final int pos)
	{
		// This count uses LocationLoader instead of BackgroundTask, so cancelAllTasks stops it
		// through setIsCancel.
		isLoadingTodoLocation = true;
		// The listener has no cancellation check; it updates the badge and clears the flag
		// whenever the loader reports.
		mLoadTodoLocationTask = new LocationLoader(this,
				new LocationLoader.LocationLoadListener()
				{

					@Override
					public void onLocationsLoaded(Set<String> idSet,
							Map<String, PatrolPoint> locationMap)
					{
						// The badge counts distinct ids in the returned set, so duplicate
						// locations are counted once.
						int number = idSet.size();
						if (listQpickEntry.size() > pos)
						{
							listQpickEntry.get(pos).setNumber(number);
							adapterQuickEntry.notifyDataSetChanged();
						}
						isLoadingTodoLocation = false;
					}

				});

		// Running on THREAD_POOL_EXECUTOR lets this AsyncTask run in parallel, instead of on the
		// serial default executor used by execute.
		mLoadTodoLocationTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Sets the sign-in button text from the latest local sign record. It runs on every resume and
	 * after the sign-in screen returns OK.
	 */
	private void loadSignInfo()
	{

		mSignInfoTask = new BackgroundTask<Void, Boolean>()
		{
			// -1 means unknown. It stays -1 when there is no record or when the sign type cannot
			// be parsed.
			int isSignIn = -1;

			int isSuccess = -1;

			String projectId = "";

			@Override
			protected void onPreExecute2()
			{

			}

			@Override
			protected Boolean doInBackground2(Void... params)
			{
				if (!isCancelled())
				{
					SignRecord2 record = mPresenter.loadSignInRecord();
					if (record != null)
					{
						try
						{
							// Integer.valueOf throws on a null or non-numeric sign type; the catch
							// then leaves isSignIn at -1, which later shows the sign_in text.
							isSignIn = Integer.valueOf(record.getSignType());
						}
						catch (Exception e)
						{
						}
						try
						{
							// Any exception while reading the success flag leaves it at -1.
							isSuccess = record.getSuccessFlag();
						}
						catch (Exception e)
						{

						}
						// Kept for resetLocalCache, which runs whenever the result shows the
						// sign_off text.
						projectId = record.getProjectId();
					}
					return true;
				}
				return null;
			}

			@Override
			protected void onPostExecute2(Boolean result)
			{
				if (!isCancelled())
				{
					TextView tvSignInText = (TextView) findViewById(R.id.txt_sign_in_text);
					// Either unknown value shows sign_in. Sign type 2 shows sign_in on success 1
					// and sign_off otherwise. Any other type shows sign_off on success 1 and
					// sign_in on success 0. For example, type 1 with flag 1 shows sign_off and
					// resets the cache for that project.
					if (isSignIn == -1 || isSuccess == -1)
					{
						tvSignInText.setText(R.string.sign_in);
					}
					else
					{
						// With type 2, any flag other than 1, including 0, shows sign_off and
						// resets the cache.
						if (isSignIn == 2)
						{
							if (isSuccess == 1)
							{
								tvSignInText.setText(R.string.sign_in);
							}
							else
							{
								tvSignInText.setText(R.string.sign_off);
								mPresenter.resetLocalCache(projectId);
							}
						}
						else
						{
							// With a type other than 2, a flag other than 0 or 1 leaves the text
							// as it was.
							if (isSuccess == 1)
							{
								tvSignInText.setText(R.string.sign_off);
								mPresenter.resetLocalCache(projectId);
							}
							else if (isSuccess == 0)
							{
								tvSignInText.setText(R.string.sign_in);
							}
						}
					}
				}
			}

		};
		mSignInfoTask.execute2();
	}

	/**
	 * 加载预警消息数量
	 */
	private void loadWarningRecord()
	{
		// The warning row is shown only if the stored permission string contains yujingxiaoxi;
		// without it the row is hidden.
		if (QPIApplication.getPreference("permission", "").contains("yujingxiaoxi"))
		{
			warningRecordLayout.setVisibility(View.VISIBLE);
			// The count query runs on the calling thread. The number is shown in parentheses, so 3
			// unread warnings show "(3)".
			int count = DatabaseHelper.getInstance(mContext).countChatMessagesByType(
					"warning_record_message");
			warningRecordNum.setText("(" + count + ")");

			// This listener replaces the one set through injection. Each call installs a new
			// listener that does the same thing.
			warningRecordLayout.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent(mContext,WebViewAutoActivity.class);
					intent.putExtra("WEB_VIEW_URL", "http://203.0.113.10:5902/qpi/page/app/mobile/maintainDevice/deviceWarnMsgList.html?userId=" + QPIApplication.getPreference("userId", ""));
					startActivity(intent);
					// After the web page opens, every unread warning message is marked flag_read.
					ContentValues readValues = new ContentValues();
					readValues.put("flag", "flag_read");
					DatabaseHelper.getInstance(mContext).updateUnreadMessagesByType(readValues, "warning_record_message");

				}
			});
		}
		else
		{
			warningRecordLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Reloads the message panel and the Message tile badge. The badge is the unread chat count,
	 * not the size of the list.
	 */
	private void loadMessageCount(final int pos)
	{
		isLoadingMessage = true;
		// This task runs on the message thread pool instead of the default executor.
		mMessageTask = new BackgroundTask<Void, Void>()
		{
			private ArrayList<ChatMessage> msgitemlistTmp = null;

			private int count = 0;

			@Override
			protected void onPreExecute2()
			{

			}

			@Override
			protected Void doInBackground2(Void... params)
			{
				if (!isCancelled())
				{
					msgitemlistTmp = new ArrayList<ChatMessage>();
					QPIApplication.getPreference("userAccount", "");
					// The value read from this preference is not used.
					count = DatabaseHelper.getInstance(mContext)
							.countUnreadChatMessages();
				}
				return null;
			}

			@Override
			protected void onPostExecute2(Void result)
			{
				if (!isCancelled())
				{
					// The shared list is cleared and refilled in place, because MessageAdapter
					// holds this same instance.
					if (msgitemlist != null){
						msgitemlist.clear();
					}
					if (msgitemlistTmp != null){
						msgitemlist.addAll(msgitemlistTmp);
					}

					msgAdapter.notifyDataSetChanged();

					// The divider under the message panel is shown only when the list has items.
					if (msgitemlist.size() != 0)
					{
						ivMsgSolidLine.setVisibility(View.VISIBLE);
					}
					else
					{
						ivMsgSolidLine.setVisibility(View.GONE);
					}

					if (listQpickEntry.size() > pos)
					{
						listQpickEntry.get(pos).setNumber(count);
						adapterQuickEntry.notifyDataSetChanged();
					}

					isLoadingMessage = false;
				}
			}

		};
		// executeOn chooses the pool explicitly, so message loads do not queue behind the other
		// BackgroundTasks.
		mMessageTask.executeOn(ThreadPools.MESSAGE_THREAD_POOL);
	}

	/**
	 * Badge of the MaintainOrderPool tile: the number of unread order rush messages.
	 */
	private void loadMaintainPoolCount(final int pos)
	{
		isLoadingMaintainPool = true;
		mMaintainPoolTask = new BackgroundTask<Void, Boolean>()
		{
			private int count = 0;

			@Override
			protected void onPreExecute2()
			{
			}

			@Override
			protected Boolean doInBackground2(Void... params)
			{
				if (!isCancelled())
				{
					// Unread order rush messages give the pool badge count.
					count = DatabaseHelper.getInstance(mContext).countUnreadOrderRushMessages();
					return true;
				}
				return null;
			}

			@Override
			protected void onPostExecute2(Boolean result)
			{
				if (!isCancelled())
				{
					if (listQpickEntry.size() > pos)
					{
						listQpickEntry.get(pos).setNumber(count);
						adapterQuickEntry.notifyDataSetChanged();
					}
					isLoadingMaintainPool = false;
				}
			}

		};
		mMaintainPoolTask.execute2();
	}

	/**
	 * Marks all order rush messages read in the background, then sets the tile badge to 0. The
	 * count field is never assigned, so it stays 0. It does not touch isLoadingMaintainPool, so it
	 * can overlap a running count load, and whichever post step runs last sets the badge.
	 */
	private void clearMaintainPoolCount(final int pos)
	{
		mMaintainPoolTask = new BackgroundTask<Void, Boolean>()
		{
			private int count = 0;

			@Override
			protected void onPreExecute2()
			{
			}

			@Override
			protected Boolean doInBackground2(Void... params)
			{
				if (!isCancelled())
				{
					// The read flag is written before the post step clears the badge, so the next
					// count load finds nothing unread.
					DatabaseHelper.getInstance(mContext).markOrderRushMessagesRead();
					return true;
				}
				return null;
			}

			@Override
			protected void onPostExecute2(Boolean result)
			{
				if (!isCancelled())
				{
					if (listQpickEntry.size() > pos)
					{
						// Sets the badge to the unchanged count of 0.
						listQpickEntry.get(pos).setNumber(count);
						adapterQuickEntry.notifyDataSetChanged();
					}
				}
			}

		};
		mMaintainPoolTask.execute2();
	}

	/**
	 * Only RESULT_OK results are handled. A cancelled child screen changes nothing here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK)
		{
			// The camera's result intent is reused as the start intent. Its extras go to
			// FunctionActivity together with project selection and, once, the last scanned code.
			if (280 == requestCode)
			{
				if (data != null)
				{
					data.setClass(this, FunctionActivity.class);
					data.putExtra("isProjectSelectEnabled", true);
					// mBanCode is reset after use, so only the first photo after a scan carries
					// the location ids.
					if (mBanCode != null)
					{
						data.putExtra("QPI_LOCATION_IDS", mBanCode);
						mBanCode = null;
					}
					startActivity(data);
				}
			}
			else if (13 == requestCode)
			{// 签到返回
				// Reloads the sign-in button text after the sign-in screen returns OK.
				loadSignInfo();
			}
			else if (12 == requestCode)
			{// 扫码返回
				// handleScanResult decides the target screen from the scanned text.
				mBanCode = data.getExtras().getString("barcoderesult");
				handleScanResult(mBanCode);
			}
			else if (REQUEST_TASK_DETAIL == requestCode)
			{// 待整改
				// The isLoading checks here repeat the guard in loadModuleCount, so a refresh
				// already running is not started again.
				if (!isLoadingPCTask)
				{
					refreshModuleByIndex(ModuleIndex.ProblemTask);
				}
			}
			else if (REQUEST_DISTRIBUTION_DETAIL == requestCode)
			{// 待派发
				if (!isLoadingDistributionTask)
				{
					refreshModuleByIndex(ModuleIndex.CRMTask);
				}
			}
			else if (REQUEST_INSPECT_TASK_DETAIL == requestCode)
			{// 巡检、维保
				// A result from the inspect detail refreshes both the inspection and maintenance
				// tiles, each behind its own flag.
				if (!isLoadingEquipment)
				{
					refreshModuleByIndex(ModuleIndex.XunjianTask);
				}

				if (!isLoadingEquipmentWebao)
				{
					refreshModuleByIndex(ModuleIndex.WeibaoTask);
				}
			}
			else if (REQUEST_SAFE_PROBLEM_TRACE_TASK_DETAIL == requestCode)
			{// 安防
				if (!isLoadingSafeTask)
				{
					refreshModuleByIndex(ModuleIndex.XunluoTask);
				}
			}
			else if (REQUEST_SYNC_ALL_DATA == requestCode)
			{
				// After a full sync every tile is reloaded, along with the unsynced count.
				this.refreshModuleCounts();
			}
		}
	}

	/**
	 * 根据连接状态码更新标题
	 */
	private Handler mConnectHandler = new Handler(Looper.getMainLooper())
	{
		// The handler is bound to the main looper, so onStateChanged and the receiver can send
		// status codes from any thread and the title still updates on the UI thread.
		@Override
		public void handleMessage(Message msg)
		{
			// -1 shows no_connect, 0 shows the app name, 1 shows do_reconnect with a spinner, and
			// 2 only hides the spinner. Other codes are ignored.
			switch (msg.what)
			{
				// This is also the result when the connectStatus extra is missing, since the
				// receiver uses -1 as the default.
				case -1 :
				{
					mTvTitle.setText(getString(R.string.no_connect));
					mTitleProgressBar.setVisibility(View.GONE);
					break;
				}
				case 0 :
				{
					mTvTitle.setText(getString(R.string.login_app_name));
					mTitleProgressBar.setVisibility(View.GONE);
					break;
				}
				case 1 :
				{
					mTvTitle.setText(getString(R.string.do_reconnect));
					mTitleProgressBar.setVisibility(View.VISIBLE);
					break;
				}
				case 2 :
				{
					mTitleProgressBar.setVisibility(View.GONE);
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * Handles the general broadcasts registered in registerReceivers. A tip for a new message or
	 * task may also vibrate or play a sound, depending on stored settings.
	 */
	private class HomePageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Screen off stores isRunningForeground as false. Screen on and user present have no
			// branch here.
			if (Intent.ACTION_SCREEN_OFF.equals(action))
			{
				NoticeLogger.info("监听到 锁屏！");
				// Screen off updates only this preference and does not change the screen.
				QPIApplication.saveBoolean(
						"isRunningForeground", false);
			}
			else if ("to_login_without_receipt".equals(action))
			{

			}
			else if ("to_login_error_close".equals(action))
			{

			}

			// Push connection status goes through the same handler as onStateChanged.
			if (PushService.ACTION_CONNECT_STATUS.equals(action)) {
				int connectStatus = intent.getIntExtra("connectStatus", -1);
				mConnectHandler.sendEmptyMessage(connectStatus);
			} else if ("EXIT APP ACTION".equals(action)) {
				finish();
			} else if ("ttttt".equals(action)) {
				// ttttt logs out with a toast and then opens the login screen. LOGOUT_APP_ACTION,
				// just below, logs out silently; both finish this activity.
				handleLogout(true);
			} else if ("LOGOUT_APP_ACTION".equals(action)) {
				handleLogout(false);
			} else if ("refresh_permission".equals(action)) {
				// initModules creates new lists and adapters for all three grids. The notify calls
				// below then act on those new adapters.
				initModules();

				adapterQuickEntry.notifyDataSetChanged();
				adapterMyJob.notifyDataSetChanged();
				adapterMyTeam.notifyDataSetChanged();

			} else if ("com.selnedor.ui.chatmessage".equals(action)
					|| "message_delete_action".equals(action)) {
				if (!isLoadingMessage) {
				}
			} else if ("new_maintain_task_action".equals(action)) {
				if (!isLoadingMaintain) {
					refreshModuleByIndex(ModuleIndex.MyOrder);
				}
			} else if ("new_problem_task_action".equals(action)) {
				if (!isLoadingPCTask) {
					refreshModuleByIndex(ModuleIndex.ProblemTask);
				}
			} else if ("new_inspect_task_action".equals(action)) {
				if (!isLoadingEquipment) {
					refreshModuleByIndex(ModuleIndex.XunjianTask);
				}

				if (!isLoadingEquipmentWebao) {
					refreshModuleByIndex(ModuleIndex.WeibaoTask);
				}

			}
			// For chat and new-task broadcasts, the three settings decide the alert. Each defaults
			// to 0, so nothing happens until they are set to 1.
			if("com.selnedor.ui.chatmessage".equals(action) || "new_maintain_task_action".equals(action) ||
					"new_problem_task_action".equals(action) || "new_inspect_task_action".equals(action) ){
				// The three settings come from the selnedor AppUtils helper, not from the AppUtils
				// used elsewhere in this class.
				int isNewMsgTips = com.selnedor.util.AppUtils.getIntPref(context, "isNewMsgTips", 0);
				int isVoiceTips = com.selnedor.util.AppUtils.getIntPref(context, "isVoiceTips", 0);
				int isVibratorTips = com.selnedor.util.AppUtils.getIntPref(context, "isVibratorTips", 0);

				// The master switch must be 1; vibration and sound are then checked separately.
				// For example, tips=1, voice=1 and vibrate=0 plays only the sound.
				if (isNewMsgTips == 1)
				{
					if (isVibratorTips == 1)
					{
						//震动提示
						AppUtils.vibrate2(mContext);
					}
					if (isVoiceTips == 1)
					{
						//声音提示
						AppUtils.playNotificationSound(mContext);
					}
				}
			}
		}
	}

	/**
	 * 同步所有数据的广播接收器
	 */
	public class SyncStatusProgressReceiver extends BroadcastReceiver {
		/**
		 * The sync counts as finished once this count of finished modules reaches the size of
		 * syncModuleList. After that it is set back to 0.
		 */
		int finishCount = 0;// 计数完成多少个模块的同步了，若等于模块个数重新数据清空

		/**
		 * Filled on the first progress broadcast of a sync with the module ids from
		 * DataSyncManager. It is cleared again when the sync ends.
		 */
		ArrayList<Integer> syncModuleList = new ArrayList<Integer>();// 记录需要同步的模块

		/**
		 * Fallback run 90 s after a sync start. It marks the sync finished and ends the animation
		 * even if progress broadcasts stop coming.
		 */
		private final Runnable syncTimeoutRunnable = new Runnable() {

			@Override
			public void run() {
				DataSyncManager.markSyncFinished();
				bgSyncHandler
						.sendEmptyMessage(52);

			}
		};

		/**
		 * A progress value of 100 or -1 counts one module as finished. A missing progress extra
		 * defaults to 100 and also counts. For example, with 3 modules the broadcasts 30, 100, -1,
		 * 100 reach a count of 3 and end the sync.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_SYNC_DATA_PROGRESS")) {

				// The module list is collected only when it is empty. If collection returns no
				// modules, 0 >= 0 ends the sync on the first progress broadcast.
				if (syncModuleList.size() <= 0)
					DataSyncManager.collectModules(mContext, null,
							syncModuleList);

				int progress = intent.getIntExtra(
						"progress", 100);

				if (progress == 100 || progress == -1) {
					finishCount++;
				}
				// Uses >= instead of ==, so extra finished broadcasts still end the sync.
				if (finishCount >= syncModuleList.size()) {
					finishCount = 0;
					UserActionLog.log("XMHC", "Sync",
							"首页同步结束:" + new Date().getTime());
					// Marks the sync finished, then message 52 restores the button and refreshes
					// the badges.
					DataSyncManager.markSyncFinished();
					bgSyncHandler.sendEmptyMessage(52);
					syncModuleList.clear();
				}
			} else if (intent.getAction().equals(
					"SYNC_DATA_START_ACTION")) {
				// Message 32 starts the sync animation and disables the sync button.
				bgSyncHandler.sendEmptyMessage(32);
				// Removing the earlier timeout first keeps only one pending timeout, counted from
				// the latest start broadcast.
				bgSyncHandler.removeCallbacks(syncTimeoutRunnable);
				bgSyncHandler.postDelayed(syncTimeoutRunnable, 90000L);// 超时后强制结束同步状态
			} else if ("SYNC_DATA_BASE_FAILURE_ACTION".equals(intent
					.getAction())) {
				// A base-data failure ends the sync at once, the same way the normal end does,
				// without waiting for module progress.
				UserActionLog.log("XMHC", "Sync", "首页同步结束:" + new Date().getTime());
				DataSyncManager.markSyncFinished();
				bgSyncHandler.sendEmptyMessage(52);
				syncModuleList.clear();
			}
		}
	}

	/**
	 * Created with the no-argument constructor during activity construction, so it runs on the
	 * main thread. It also carries the delayed runnables from onResume and startHomeSync.
	 */
	private Handler bgSyncHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 32 starts the rotating sync animation and disables the sync button so a second sync
			// cannot be started from here.
			case 32:
				Animation shakeAnimation = AnimationUtils.loadAnimation(
						HomePageActivity2.this, R.anim.sync_loading_anim);
				shakeAnimation.setInterpolator(new LinearInterpolator());

				if (shakeAnimation != null) {
					ivSyncView.startAnimation(shakeAnimation);
					txtSyncText.setText(R.string.sync_doing);
					mSyncLayout.setClickable(false);
				}
				break;
			// 52 restores the sync text and button and reloads every badge.
			case 52:
				txtSyncText.setText(R.string.synchronization);
				ivSyncView.clearAnimation();
				mSyncLayout.setClickable(true);
				refreshModuleCounts();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each resume posts another badge refresh after 2000 ms. The loading flags stop duplicate
	 * loads when resumes come quickly one after another.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// After the first call this returns at once because of isReceiversRegistered.
		registerReceivers();// 注册广播接收器
		loadSignInfo();// 更新签到
		bgSyncHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshModuleCounts();
			}
		}, 2000);

		// Both are set only when initNfc found an adapter. Foreground dispatch sends matching tags
		// to this activity while it is in front; onPause turns it off again.
		if (nfcAdapter != null && pendingIntent != null) {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, mFilters,
					mTechLists);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Flags every tracked task cancelled first, so none of their post steps touch views after
		// destruction.
		cancelAllTasks();

		// Also stops the application-wide location updates.
		QPIApplication.getInstance().stopLocation();

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that exception is caught and ignored here.
		try
		{
			unregisterReceiver(homePageReciver);
		}
		catch (IllegalArgumentException e)
		{

		}
		try
		{
			unregisterReceiver(syncStatusProgressReceiver);
		}
		catch (IllegalArgumentException e)
		{

		}
	}

	/**
	 * Called for connection state changes and forwarded to the main-thread handler, which maps
	 * codes to title text.
	 */
	@Override
	public void onStateChanged(int state)
	{
		mConnectHandler.sendEmptyMessage(state);
	}

	/**
	 * 处理注销
	 * 
	 * @param showDialog
	 */
	public void handleLogout(final boolean showDialog)
	{
		// The push and messaging shutdown runs in the background. The UI steps and finish run
		// afterwards on the main thread.
		new BackgroundTask<Void, Void>()
		{
			@Override
			protected void onPreExecute2()
			{
			}

			@Override
			protected Void doInBackground2(Void... params)
			{
				// Stops push delivery, sends state "1" through the messaging manager and clears
				// the saved account, in that order.
				PushController.stopPush(mContext);
				XmppManager.sendState("1");
				XmppManager.clearSavedAccount();
				return null;
			}

			@Override
			protected void onPostExecute2(Void result)
			{
				// With showDialog, the user sees a toast, running sync threads are told to stop by
				// broadcast, and the login screen opens. Without it the activity just finishes.
				if (showDialog)
				{
					Toast.makeText(mContext, R.string.login_with_another_client,
							Toast.LENGTH_LONG).show();
					sendBroadcast(new Intent("SYNC_THREAD_INTERRUPT"));
					Intent intent = new Intent(mContext, QPILoginActivity.class);
					startActivity(intent);
				}
				finish();
			}
		}.execute2();
	}

	/**
	 * Shows at most four done-location rows. A row is either a device scan with its task count or
	 * a patrol point with its scan count and last scan time.
	 */
	private class DoneLocationAdapter extends BaseAdapter
	{
		private Context context = null;

		public DoneLocationAdapter(Context context)
		{
			this.context = context;
		}

		@Override
		public int getCount()
		{
			// Caps the row count at four. For example, 7 records show 4 rows and 2 records show 2.
			return doneLocationList.size() <= 4 ? doneLocationList.size() : 4;
		}

		@Override
		public Object getItem(int position)
		{
			return doneLocationList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Standard holder reuse: a new row is inflated and tagged with its holder, and a
			// recycled row gets its holder back from the tag.
			DoneLocationViewHolder holder = null;
			if (null == convertView)
			{
				convertView = LayoutInflater.from(context).inflate(
						R.layout.home_page_message_list_item, null);
				holder = new DoneLocationViewHolder();
				holder.ivTips = (ImageView) convertView
						.findViewById(R.id.ivMessageTips);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvMessageContent);
				holder.tvDate = (TextView) convertView
						.findViewById(R.id.tvMessageDate);
				convertView.setTag(holder);
			}
			else
			{
				holder = (DoneLocationViewHolder) convertView.getTag();
			}
			// The tip dot is always hidden in this list.
			holder.ivTips.setVisibility(View.INVISIBLE);
			ScanRecord scanRecord = doneLocationList.get(position);
			String key = scanRecord.getLocationName();

			String time = "";
			// Records of type "7" are devices and show the device task count. Every other type is
			// treated as a patrol point.
			if (String.valueOf(7).equals(
					scanRecord.getType()))
			{// 设备
				if (!AppUtils.isEmpty(key))
				{
					// The device task count is queried on the main thread each time the row is
					// drawn.
					int count = mPresenter.countDeviceTasks(userId, scanRecord.getDeviceId());
					// The keyed tag stores the device id next to the holder tag, so the row keeps
					// both.
					convertView.setTag(R.id.list_item_position,
							scanRecord.getDeviceId());
					holder.tvContent.setText(key + " (" + count + ")");
					time = scanRecord.getScanTime();
				}
			}
			else
			{
				// Non-device rows need their location name as a key in doneLocationMap, because
				// the point is read without a null check.
				PatrolPoint patrolPoint = doneLocationMap.get(key);
				convertView.setTag(R.id.list_item_position, key);
				holder.tvContent.setText(key + " (" + patrolPoint.getScanCount()
						+ ")");

				time = patrolPoint.getLastScanTime();
			}
			// When a device record has an empty name, the content text is left as it was and the
			// time is formatted from an empty string.
			String smartTime = AppUtils.formatSmartTime(time);
			holder.tvDate.setText(smartTime);
			convertView
					.setBackgroundResource(R.drawable.homepage_module_bg_selector);
			return convertView;
		}

		private class DoneLocationViewHolder
		{
			public ImageView ivTips;

			public TextView tvContent;

			public TextView tvDate;
		}
	}

	/**
	 * Lists SafeProblemTrackList rows by task name and task time, in the shared message row
	 * layout.
	 */
	@SuppressLint("NewApi")
	private class SafeTrackAdapter extends BaseAdapter
	{
		private Context context = null;

		public SafeTrackAdapter(Context context)
		{
			this.context = context;
		}

		public int getCount()
		{
			return SafeProblemTrackList.size();
		}

		public Object getItem(int position)
		{
			return SafeProblemTrackList.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			SafeTrackViewHolder holder = null;
			if (null == convertView)
			{
				convertView = LayoutInflater.from(context).inflate(
						R.layout.home_page_message_list_item, null);
				holder = new SafeTrackViewHolder();
				holder.ivTips = (ImageView) convertView
						.findViewById(R.id.ivMessageTips);
				// The tip dot is hidden once at inflation. Recycled rows keep that state because
				// nothing shows it again.
				holder.ivTips.setVisibility(View.GONE);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvMessageContent);
				holder.tvDate = (TextView) convertView
						.findViewById(R.id.tvMessageDate);
				convertView.setTag(holder);
			}
			else
			{
				holder = (SafeTrackViewHolder) convertView.getTag();
			}
			InspectTask task = SafeProblemTrackList
					.get(position);
			holder.tvContent.setText(task.getTaskName());
			holder.tvDate.setText(task.getTaskTime());
			convertView
					.setBackgroundResource(R.drawable.homepage_module_bg_selector);
			return convertView;
		}

		private class SafeTrackViewHolder
		{
			public ImageView ivTips;

			public TextView tvContent;

			public TextView tvDate;
		}
	}

	/**
	 * Same row layout and binding as SafeTrackAdapter, reading from WeibaoTaskList.
	 */
	private class WeibaoTaskAdapter extends BaseAdapter
	{
		private Context context = null;

		public WeibaoTaskAdapter(Context context)
		{
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return WeibaoTaskList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return WeibaoTaskList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			WeibaoTaskViewHolder holder = null;
			if (null == convertView)
			{
				convertView = LayoutInflater.from(context).inflate(
						R.layout.home_page_message_list_item, null);
				holder = new WeibaoTaskViewHolder();
				holder.ivTips = (ImageView) convertView
						.findViewById(R.id.ivMessageTips);
				holder.ivTips.setVisibility(View.GONE);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvMessageContent);
				holder.tvDate = (TextView) convertView
						.findViewById(R.id.tvMessageDate);
				convertView.setTag(holder);
			}
			else
			{
				holder = (WeibaoTaskViewHolder) convertView.getTag();
			}
			InspectTask task = WeibaoTaskList.get(position);
			holder.tvContent.setText(task.getTaskName());
			holder.tvDate.setText(task.getTaskTime());
			convertView
					.setBackgroundResource(R.drawable.homepage_module_bg_selector);
			return convertView;
		}

		private class WeibaoTaskViewHolder
		{
			public ImageView ivTips;

			public TextView tvContent;

			public TextView tvDate;
		}
	}

	/**
	 * Same row layout and binding as SafeTrackAdapter, reading from InspectTaskList.
	 */
	private class InspectTaskAdapter extends BaseAdapter
	{
		private Context context = null;

		public InspectTaskAdapter(Context context)
		{
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return InspectTaskList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return InspectTaskList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			InspectTaskViewHolder holder = null;
			if (null == convertView)
			{
				convertView = LayoutInflater.from(context).inflate(
						R.layout.home_page_message_list_item, null);
				holder = new InspectTaskViewHolder();
				holder.ivTips = (ImageView) convertView
						.findViewById(R.id.ivMessageTips);
				holder.ivTips.setVisibility(View.GONE);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvMessageContent);
				holder.tvDate = (TextView) convertView
						.findViewById(R.id.tvMessageDate);
				convertView.setTag(holder);
			}
			else
			{
				holder = (InspectTaskViewHolder) convertView.getTag();
			}
			InspectTask task = InspectTaskList.get(position);
			holder.tvContent.setText(task.getTaskName());
			holder.tvDate.setText(task.getTaskTime());
			convertView
					.setBackgroundResource(R.drawable.homepage_module_bg_selector);
			return convertView;
		}

		private class InspectTaskViewHolder
		{
			public ImageView ivTips;

			public TextView tvContent;

			public TextView tvDate;
		}
	}

	/**
	 * Shows repair follow-ups with an unread dot, a description line and a formatted submit time.
	 */
	private class MaintainTrackAdapter extends BaseAdapter
	{
		private Context context = null;

		public MaintainTrackAdapter(Context context)
		{
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return maintainProblemTrackList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return maintainProblemTrackList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MaintainTrackViewHolder holder = null;
			if (null == convertView)
			{
				convertView = LayoutInflater.from(context).inflate(
						R.layout.home_page_message_list_item, null);
				holder = new MaintainTrackViewHolder();
				holder.ivTips = (ImageView) convertView
						.findViewById(R.id.ivMessageTips);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvMessageContent);
				holder.tvDate = (TextView) convertView
						.findViewById(R.id.tvMessageDate);
				convertView.setTag(holder);
			}
			else
			{
				holder = (MaintainTrackViewHolder) convertView.getTag();
			}
			OrderFollow orderFollow = maintainProblemTrackList.get(position);
			// Read flag "2" shows the dot; any other value, including null, hides it.
			if ("2".equals(orderFollow.getReadFlag()))
			{
				holder.ivTips.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.ivTips.setVisibility(View.INVISIBLE);
			}
			String content = orderFollow.getRecordDesc();
			if (AppUtils.isEmpty(content))
			{
				content = "";
			}
			// The row reads as definitionName, " : ", then the description, which becomes an empty
			// string when it is empty or missing.
			String maintainDesc = orderFollow.getDefinitionName() + " : " + content;
			holder.tvContent.setText(maintainDesc);
			String smartTime = AppUtils.formatSmartTime(orderFollow.getSubmitDate());
			holder.tvDate.setText(smartTime);
			convertView.setBackgroundResource(R.drawable.homepage_module_bg_selector);
			return convertView;
		}

		private class MaintainTrackViewHolder
		{
			public ImageView ivTips;

			public TextView tvContent;

			public TextView tvDate;
		}
	}

	/**
	 * Shows distribution items labelled with the pending_corrective_task string, with an unread
	 * dot for read status "2".
	 */
	private class DistributionAdapter extends BaseAdapter
	{
		private Context context = null;

		private String userAccount = "";

		public DistributionAdapter(Context context)
		{
			this.context = context;
			this.userAccount = QPIApplication.getPreference("userAccount", "");
		}

		@Override
		public int getCount()
		{
			return distributionList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return distributionList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			DistributionViewHolder holder = null;
			if (null == convertView)
			{
				convertView = LayoutInflater.from(context).inflate(
						R.layout.home_page_message_list_item, null);
				holder = new DistributionViewHolder();
				holder.ivTips = (ImageView) convertView
						.findViewById(R.id.ivMessageTips);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvMessageContent);
				holder.tvDate = (TextView) convertView
						.findViewById(R.id.tvMessageDate);
				convertView.setTag(holder);
			}
			else
			{
				holder = (DistributionViewHolder) convertView.getTag();
			}
			// Read status "2" marks an item unread and shows the tip dot.
			if ("2".equals(distributionList
					.get(position).getReadStatus()))
			{
				holder.ivTips.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.ivTips.setVisibility(View.INVISIBLE);
			}
			// The label comes from a string resource and the content from the item. The time is
			// formatted by AppUtils.formatSmartTime.
			String pendingCorrectiveDesc = (AppUtils.getResString(context,
					R.string.pending_corrective_task)) + " : " + (distributionList.get(position).getContent());
			holder.tvContent.setText(pendingCorrectiveDesc);
			String smartTime = AppUtils.formatSmartTime(distributionList
					.get(position).getSubmitTime());
			holder.tvDate.setText(smartTime);
			 convertView.setBackgroundResource(R.drawable.homepage_module_bg_selector);
			return convertView;
		}

		private class DistributionViewHolder
		{
			public ImageView ivTips;

			public TextView tvContent;

			public TextView tvDate;
		}
	}
	
	/**
	 * Shows pending-corrective tasks. The label says the task waits for confirmation when the
	 * current account submitted it but another user now holds it.
	 */
	private class PendingCorrectiveAdapter extends BaseAdapter
	{
		private Context context = null;

		private String userAccount = "";

		public PendingCorrectiveAdapter(Context context)
		{
			this.context = context;
			this.userAccount = QPIApplication.getPreference("userAccount", "");
		}

		@Override
		public int getCount()
		{
			return pcTaskRecordList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return pcTaskRecordList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			PendingCorrectiveViewHolder holder = null;
			if (null == convertView)
			{
				convertView = LayoutInflater.from(context).inflate(
						R.layout.home_page_message_list_item, null);
				holder = new PendingCorrectiveViewHolder();
				holder.ivTips = (ImageView) convertView
						.findViewById(R.id.ivMessageTips);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvMessageContent);
				holder.tvDate = (TextView) convertView
						.findViewById(R.id.tvMessageDate);
				convertView.setTag(holder);
			}
			else
			{
				holder = (PendingCorrectiveViewHolder) convertView.getTag();
			}
			if ("2".equals(pcTaskRecordList.get(position)
					.getReadStatus()))
			{
				holder.ivTips.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.ivTips.setVisibility(View.INVISIBLE);
			}
			// Falls back to the task name when the problem description is empty.
			String originDesc = pcTaskRecordList.get(position).getProblemDesc();
			if (AppUtils.isEmpty(originDesc))
			{
				originDesc = pcTaskRecordList.get(position).getTaskName();
			}
			// With account "a", submitter "a" and current user "b", the row uses
			// pending_confirm_task. If "a" is also the current user, or someone else submitted the
			// task, it uses pending_corrective_task.
			String pendingCorrectiveDesc = ((userAccount
					.equals(pcTaskRecordList.get(position).getSubmitter()) && !userAccount
					.equals(pcTaskRecordList.get(position).getCurrentUser())) ? (AppUtils
					.getResString(context, R.string.pending_confirm_task))
					: (AppUtils.getResString(context,
							R.string.pending_corrective_task)))
					+ " : " + originDesc;
			holder.tvContent.setText(pendingCorrectiveDesc);
			String smartTime = AppUtils.formatSmartTime(pcTaskRecordList.get(
					position).getSubmitTime());
			holder.tvDate.setText(smartTime);
			convertView.setBackgroundResource(R.drawable.homepage_module_bg_selector);
			return convertView;
		}

		private class PendingCorrectiveViewHolder
		{
			public ImageView ivTips;

			public TextView tvContent;

			public TextView tvDate;
		}
	}

	/**
	 * Shows chat messages. The row text is derived from the message body as JSON, according to its
	 * type; some types also look up details in local content providers.
	 */
	private class MessageAdapter extends BaseAdapter
	{
		private ArrayList<ChatMessage> mDataList = null;

		Context mContext = null;

		public MessageAdapter(ArrayList<ChatMessage> mDataList, Context mContext)
		{
			this.mDataList = mDataList;
			this.mContext = mContext;

		}

		@Override
		public int getCount()
		{
			return mDataList == null ? 0 : mDataList.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself instead of the message; the click listener goes through
			// getItemId and msgitemlist instead.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			// Rows 0 to 3 return their own position and later rows return 0.
			// msgOnItemClickListener uses this value as the index into msgitemlist.
			return position < 4 ? position : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new holder is built on every call, but for recycled rows it is replaced by the
			// holder stored in the tag.
			MessageViewHolder holder = new MessageViewHolder();

			if (convertView == null)
			{
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.home_page_message_list_item, null);
				holder.ivMessageTips = (ImageView) convertView
						.findViewById(R.id.ivMessageTips);
				holder.tvMessageContent = (TextView) convertView
						.findViewById(R.id.tvMessageContent);
				holder.tvDate = (TextView) convertView
						.findViewById(R.id.tvMessageDate);

				convertView.setTag(holder);
			}
			else
			{
				holder = (MessageViewHolder) convertView.getTag();
			}

			// 消息提示提醒未读
			ChatMessage cm = mDataList.get(position);
			// Only the flag value flag_read hides the unread dot; any other flag shows it.
			if ("flag_read".equals(cm.getFlag()))
			{
				holder.ivMessageTips.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.ivMessageTips.setVisibility(View.VISIBLE);
			}
			// 消息未读提示结束
			String title = cm.getMsg().trim();
			// 当消息为维修消息时，重新解析body，显示工单标题
			if ("maintain_message".equals(cm.getMsgType())
					|| "order_rush_message".equals(cm.getMsgType()))
			{
				// Maintain and order rush bodies are JSON with taskId and taskDesc. getString
				// throws when a key is missing, so a body with taskId but no taskDesc keeps the id
				// and leaves the content empty.
				String content = "";
				String taskId = "";
				try
				{
					JSONObject json = new JSONObject(title);
					taskId = json.getString("taskId");
					content = json.getString("taskDesc");
					if (AppUtils.isEmpty(content))
					{
						content = "";
					}
				}
				catch (JSONException e1)
				{
					e1.printStackTrace();
				}

				String place = "";
				// The location is looked up only with a task id, and only among repair orders
				// assigned to the current user. When no row matches, place stays empty.
				if (!AppUtils.isEmpty(taskId))
				{
					// This provider query runs on the main thread for every row of these two
					// types.
					Cursor cursor = getContentResolver().query(
							QPIPhoneProvider.REPAIR_ORDER_URI,
							null,
							"repairOrderId=? AND currUserId=?",
							new String[]
							{ taskId, QPIApplication.getPreference("userId", "") }, null);
					if (cursor != null)
					{
						if (cursor.moveToFirst())
						{
							place = cursor.getString(cursor
									.getColumnIndex("location"));
						}

						cursor.close();
					}
				}

				// The prefix literal depends on the type: one for maintain_message and another for
				// order_rush_message.
				String mMessage = "maintain_message".equals(cm
						.getMsgType()) ? "维修：" : "抢单：";

				// Text is prefix + place + two spaces + content. With an unparsable body, that is
				// the prefix followed by two spaces.
				title = mMessage + place + "  " + content;
				holder.tvMessageContent.setText(title);
			}
			// 维修消息处理逻辑结束
			else if ("task_message".equals(cm.getMsgType()))
			{// 核查消息，提取内容
				// For task messages, only a messageType of xmhecha replaces the text with the
				// trimmed body. Any other JSON or unparsable text keeps the raw message; a prefix
				// is added in both cases.
				try
				{
					JSONObject json = new JSONObject(title);
					String messageType = json.getString("messageType");
					if ("xmhecha".equals(messageType))
					{
						title = json.getString("body").trim();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				title = "核查：" + title;
				holder.tvMessageContent.setText(title);
			}
			// 报事消息处理逻辑开始
			else if ("feedback_deal_message".equals(cm
					.getMsgType()))
			{
				// Feedback messages need messageType, feedbackOrderId, urgeOrderContent and
				// carbonCopyPerson. If any key is missing, getString throws and the raw message is
				// shown.
				try
				{
					JSONObject json = new JSONObject(title);
					String messageType = json
							.getString("messageType");
					String feedbackOrderId = json
							.getString("feedbackOrderId");
					String urgeOrderContent = json
							.getString("urgeOrderContent");
					String carbonCopyPerson = json
							.getString("carbonCopyPerson");
					// The title is replaced only when a feedback order row with that id exists
					// locally; otherwise the raw message stays.
					if (!AppUtils.isEmpty(feedbackOrderId))
					{
						Cursor cursor = getContentResolver().query(
								QPIPhoneProvider.FEEDBACK_ORDER_URI, null,
								"feedbackOrderId=?",
								new String[]
								{ feedbackOrderId }, null);
						if (cursor != null)
						{
							if (cursor.moveToFirst())
							{

								String feedbackContent = "";
								// crmFeedBackTask shows the stored classification name and task
								// description from the provider row.
								if ("crmFeedBackTask"
										.equals(messageType))
								{
									String feedbackClassifyName = cursor
											.getString(cursor
													.getColumnIndex("feedbackClassifyName"));
									String taskDesc = cursor
											.getString(cursor
													.getColumnIndex("taskDesc"));
									feedbackContent = feedbackClassifyName
											+ "  " + taskDesc;
								}
								else if ("crmFeedBackPress"
										.equals(messageType))
								{
									// crmFeedBackPress shows the urge content and the copied
									// person from the message itself, not from the database row.
									feedbackContent = urgeOrderContent
											+ "  抄送:" + carbonCopyPerson;
								}
								// Any other messageType still gets the prefix, with an empty
								// content part.
								title = "报事：" + feedbackContent;
							}
							cursor.close();
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				holder.tvMessageContent.setText(title);
			}
			// 报事消息处理逻辑结束
			else if ("inspect_task_rush_message"
					.equals(cm.getMsgType()))
			{// 巡检或维保消息
				// Inspect rush messages show the trimmed JSON body. If parsing fails, the raw
				// trimmed message is shown.
				try
				{
					JSONObject json = new JSONObject(title);
					title = json.getString("body").trim();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				holder.tvMessageContent.setText(title);
			}
			else if (!"inspect_task_message".equals(cm
					.getMsgType()))
			{
				// Types not handled above show the trimmed raw message.
				holder.tvMessageContent.setText(title);
			}
			else
			{
				// Only inspect_task_message reaches this branch, and it is parsed the same way as
				// the rush type.
				try
				{
					JSONObject json = new JSONObject(title);
					title = json.getString("body").trim();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				holder.tvMessageContent.setText(title);
			}

			// Every row shows the date through formatSmartTime, whatever its type.
			String smartTime = AppUtils.formatSmartTime(mDataList.get(position).getDate());

			holder.tvDate.setText(smartTime);

			convertView.setBackgroundResource(R.drawable.homepage_module_bg_selector);
			return convertView;
		}

		private class MessageViewHolder
		{
			private ImageView ivMessageTips;

			private TextView tvMessageContent;

			private TextView tvDate;
		}
	}

	/**
	 * 获取启动的Intent以及设置过滤intent。
	 */
	private void initNfc()
	{
		// getDefaultAdapter returns null on devices without NFC. Every NFC step below and in
		// onResume and onPause checks for that.
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// checkNfc only shows a toast when NFC is off; setup continues either way.
		checkNfc();
		if (nfcAdapter != null)
		{
			// SINGLE_TOP lets tag intents reach this running instance through onNewIntent instead
			// of creating a new copy of the activity.
			Intent intent = new Intent(this, getClass())
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// From Android 12 a PendingIntent must declare its mutability. Foreground dispatch
			// needs a mutable one so the system can add the tag extras.
			pendingIntent = PendingIntent.getActivity(this, 0, intent,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

			// The filter catches NDEF messages of MIME type text/plain. A malformed type only
			// prints a stack trace.
			IntentFilter ndef = new IntentFilter(
					NfcAdapter.ACTION_NDEF_DISCOVERED);
			ndef.addCategory("*/*");
			try
			{
				ndef.addDataType("text/plain");
			}
			catch (IntentFilter.MalformedMimeTypeException e)
			{
				e.printStackTrace();
			}

			mFilters = new IntentFilter[]
			{ ndef };

			// Each inner array lists technologies that must all be present, and matching any one
			// inner array is enough. So MifareClassic tags and NfcA tags are both caught.
			mTechLists = new String[][]
			{
					new String[]
					{ MifareClassic.class.getName() },
					new String[]
					{ NfcA.class.getName() } };
		}
	}

	private NfcAdapter nfcAdapter;

	private PendingIntent pendingIntent;

	private IntentFilter[] mFilters;

	private String[][] mTechLists;

	/**
	 * 判断是否支持或者启动NFC。
	 * 
	 * @return false 不支持NFC true 支持或开启NFC功能
	 */
	private Boolean checkNfc()
	{
		// Returns false with no toast when the device has no NFC adapter.
		if (nfcAdapter == null)
		{
			return false;
		}
		// Returns false and shows a toast when the adapter exists but is turned off.
		if (!nfcAdapter.isEnabled())
		{
			Toast.makeText(this, "如需使用NFC请在系统设置中启用NFC！",
					Toast.LENGTH_SHORT).show();

			return false;
		}
		return true;
	}

	/**
	 * 网络可用时延迟启动首页数据同步
	 */
	private void startHomeSync()
	{
		// Without network only a toast is shown and no sync is scheduled.
		if (!AppUtils.isNetworkAvailable(mContext))
		{
			Toast.makeText(mContext, getResources().getString(R.string.no_network),
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			UserActionLog.log("XMHC", "Sync", "首页同步开始:" + new Date().getTime());
			// Starting the sync one second later lets the screen finish setting up first. The
			// progress receiver then tracks the sync until it ends.
			bgSyncHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					DataSyncManager.startSync(mContext);
				}
			}, 1000L);
		}
	}

	/**
	 * 应用处于Task顶层，并且有数据过来会回调该方法。
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Reached for NFC tags delivered by foreground dispatch, thanks to the SINGLE_TOP pending
		// intent.
		super.onNewIntent(intent);
		// Both NDEF and tech discovery are handled. A tech-only tag without NDEF messages leaves
		// nfc empty, so handleScanResult shows the parse failure toast.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
		{
			String nfc = "";
			// Only the first record of the first message is read, and its raw payload is decoded
			// as UTF-8.
			Parcelable[] msg = intent
					.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (msg != null)
			{
				// getParcelableArrayExtra returns Parcelable[], so each entry is cast to
				// NdefMessage.
				NdefMessage ndef = (NdefMessage) msg[0];
				NdefRecord ndefRecord_0 = ndef.getRecords()[0];
				if (ndefRecord_0 != null)
				{
					try
					{
						// The raw payload bytes are decoded as UTF-8 into the scan string.
						nfc = new String(ndefRecord_0.getPayload(), "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				}
			}
			NoticeLogger.infoWithTag("onNewIntent", "nfc code:" + nfc);
			// NFC tags go through the same routing as camera scans.
			handleScanResult(nfc);
		}
	};

	/**
	 * Foreground dispatch must be turned off before the activity leaves the front; onResume turns
	 * it on again.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if (nfcAdapter != null)
		{

			// The call is made only while NFC is enabled.
			if (nfcAdapter.isEnabled())
				nfcAdapter.disableForegroundDispatch(this);
		}
	};

	/**
	 * 扫码结果处理
	 * @param barcodeResult
	 */
	private void handleScanResult(String barcodeResult)
	{
		// Returns at once if the stored permission string is null. An empty string passes on to
		// the checks below.
		String userPermission = QPIApplication.sharedPreferences.getString("permission", "");
		if (userPermission == null)
			return;
		// A code must contain "@"; otherwise a parse failure toast is shown and nothing opens.
		if (AppUtils.isEmpty(barcodeResult) || !barcodeResult.contains("@"))
		{
			Toast.makeText(this, R.string.qr_code_parse_failure, Toast.LENGTH_SHORT).show();
			return;
		}
		else
		{
			Intent intent = null;

			// The markers are checked in a fixed order: "@10" first, then "@09", then permissions
			// from xiangmu down. contains matches anywhere in the code, so "X@100" also counts as
			// "@10".
			if (barcodeResult.contains("@10"))
			{// 参观预约
				intent = new Intent(this, HistoryDetailActivity.class);
				intent.putExtra("mIsReadOnly", false);
				// The visitor id is the text before the first "@10". For example, "V123@10" gives
				// "V123".
				String id = barcodeResult.substring(0, barcodeResult.indexOf("@10"));
				intent.putExtra("vistorId", id);
				startActivity(intent);

			}

			else if (barcodeResult.contains("@09"))
			{// 执行打点操作
				// An "@09" code records a patrol check-in for the full code and reports success or
				// failure in a toast.
				new RouteAddressLoader(this, true,new RouteAddressLoader.RouteAddressListener()
				{
					@Override
					public void onRouteAddressLoaded(PatrolRecord patrolRecord)
					{
						if (patrolRecord != null)
						{
							Toast.makeText(mContext, patrolRecord.getLocationName() + " 打点成功", Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(mContext, "打点失败", Toast.LENGTH_LONG).show();
						}
					}
				}).execute2(barcodeResult);
			}

			else if (mPresenter.hasPermission("xiangmu"))
			{// 项目权限
				// The part before the last "@" is the location code. For example, "L5@3" gives
				// "L5"; the checkpoint screen still gets the full code.
				int atIndex = barcodeResult.lastIndexOf("@");
				String bannerCode = atIndex == -1 ? barcodeResult : barcodeResult.substring(0, atIndex);
				// A known duty location opens its checkpoint task list. Any other code is resolved
				// as a route address and leads to the camera.
				if(mPresenter.hasDutyLocation(bannerCode))
				{
					intent = new Intent();
					intent.setClass(mContext, QPICheckPointTaskListActivity.class);
					// The checkpoint screen receives the full code, including the "@" suffix.
					intent.putExtra("CHECK_POINT_ID", barcodeResult);
					startActivity(intent);
				}
				else
				{
					// The full scanned code is passed to the route loader. When an address is
					// found, the camera opens with the location name.
					new RouteAddressLoader(this, true, new RouteAddressLoader.RouteAddressListener()
					{
						@Override
						public void onRouteAddressLoaded(PatrolRecord record)
						{
							if (record != null) {
								Intent intent = new Intent(mContext, QPICameraActivity.class);
								intent.putExtra("IS_VIDEO", false);
								intent.putExtra("locationName", record.getLocationName());
								startActivityForResult(intent, 280);
								Toast.makeText(mContext, "您刚刚扫描的地点：" + record.getLocationName(), Toast.LENGTH_LONG).show();
							}
						}
					}).execute2(barcodeResult);
				}
			}
			else if (mPresenter.hasPermission("wentigenzong"))
			{// 问题跟踪人员
				// Same routing as xiangmu, except that the route loader gets the stripped code and
				// the camera gets no location name.
				String bannerCode = barcodeResult;
				int atIndex = barcodeResult.lastIndexOf("@");
				if(atIndex != -1)
				{
					bannerCode = barcodeResult.substring(0,atIndex);
				}
				if(mPresenter.hasDutyLocation(bannerCode))
				{
					intent = new Intent();
					intent.setClass(mContext, QPICheckPointTaskListActivity.class);
					intent.putExtra("CHECK_POINT_ID", barcodeResult);
					startActivity(intent);
				}
				else
				{
					// Here the route loader receives the code without its "@" suffix.
					new RouteAddressLoader(this, true, new RouteAddressLoader.RouteAddressListener()
					{
						@Override
						public void onRouteAddressLoaded(PatrolRecord record)
						{
							if (record != null) {
								Intent intent = new Intent(mContext, QPICameraActivity.class);
								intent.putExtra("IS_VIDEO", false);
								startActivityForResult(intent, 280);
								Toast.makeText(mContext, "您刚刚扫描的地点：" + record.getLocationName(), Toast.LENGTH_LONG).show();
							}
						}
					}).execute2(bannerCode);
				}
			}
			else if (mPresenter.hasPermission("gongsi"))
			{// 公司权限
				// gongsi users get a temporary company task record for the full code.
				intent = new Intent(mContext, CompanyTaskTempRecordActivity.class);
				intent.putExtra("banCode", barcodeResult);
				startActivity(intent);
			}
			else if ( mPresenter.hasPermission("weixiu"))
			{// 维修权限
				intent = new Intent();
				intent.setClass(mContext, NewOrderActivity.class);
				intent.putExtra("banCode", barcodeResult);
				startActivity(intent);
			}
			else if (!mPresenter.hasPermission("shebeixunjian") && !mPresenter.hasPermission("shebeiweibao"))
			{// 其他用户进入功能列表
				// Users without either device permission reach this branch. With kuaidi, the part
				// before the last "@" is treated as an express number; otherwise the function list
				// opens for the full code.
				if (mPresenter.hasPermission("kuaidi"))
				{// 快递权限：扫描的是快递单号
					intent = new Intent(mContext, ExpressChooseItemActivity.class);
					// lastIndexOf cannot be -1 here, because the code was checked for "@" at the
					// top.
					intent.putExtra("EXPRESS_BANCODE", barcodeResult.substring(0, barcodeResult.lastIndexOf("@")));
					intent.putExtra("IS_TIAOMA", true);
					startActivity(intent);
					return;
				}
				// All other users in this branch get the function list with action scan and the
				// full code.
				intent = new Intent(mContext, FunctionActivity.class);
				intent.setAction("scan");
				intent.putExtra("banCode", barcodeResult);
				startActivity(intent);
			}
			else
			{
				if(AppUtils.isEmpty(barcodeResult)){
					Toast.makeText(this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
					return;
				}
				// Device users: the part before the last "@" is the device number. For example,
				// "D001@3" gives "D001".
				int atIndex = barcodeResult.lastIndexOf("@");
				if(atIndex != -1){
					barcodeResult = barcodeResult.substring(0, atIndex);
				}
				// A code that begins with its only "@", such as "@5", becomes empty here and shows
				// the decode error toast.
				if(AppUtils.isEmpty(barcodeResult)){
					Toast.makeText(this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
					return;
				}
				// If no device matches the number, a toast says so; otherwise the scan opens that
				// device's task.
				String deviceId = InspectTaskUtils.findDeviceIdByNumber(barcodeResult, this);
				if(TextUtils.isEmpty(deviceId))
				{
					Toast.makeText(this, "设备不存在!", Toast.LENGTH_SHORT).show();
				}else{
					InspectTaskUtils.openTaskForScan(deviceId,this);
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		NoticeLogger.infoWithTag("", "onBackPressed");
		// Back sends the user to the launcher instead of finishing, so this activity stays in its
		// task.
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		home.addCategory(Intent.CATEGORY_HOME);
		startActivity(home);
	}

	/**
	 * 取消界面所有进行中的异步任务
	 */
	private void cancelAllTasks()
	{
		// Each tracked task gets its cancelled flag set and its handle dropped. The BackgroundTask
		// bodies check isCancelled before working and before touching views. Loading flags are
		// left as they are because the activity is being destroyed.
		NoticeLogger.warn("home page cancel all the task!!");
		// The read-flag task is cancelled here too.
		if (mPorblemReadFlgTask != null)
		{
			mPorblemReadFlgTask.setCancelled(true);
			mPorblemReadFlgTask = null;
		}

		if (mUnSyncTask != null)
		{
			mUnSyncTask.setCancelled(true);
			mUnSyncTask = null;
		}

		if (mPendingTask != null)
		{
			mPendingTask.setCancelled(true);
			mPendingTask = null;
		}

		if (mSpecialTask != null)
		{
			mSpecialTask.setCancelled(true);
			mSpecialTask = null;
		}


		if (mPendingCorrctiveTask != null)
		{
			mPendingCorrctiveTask.setCancelled(true);
			mPendingCorrctiveTask = null;
		}

		if (mDistributionTask != null)
		{
			mDistributionTask.setCancelled(true);
			mDistributionTask = null;
		}

		if (mMaintainProblemTraceTask != null)
		{
			mMaintainProblemTraceTask.setCancelled(true);
			mMaintainProblemTraceTask = null;
		}

		if (mInspectTask != null)
		{
			mInspectTask.setCancelled(true);
			mInspectTask = null;
		}

		if (mWeibaoTask != null)
		{
			mWeibaoTask.setCancelled(true);
			mWeibaoTask = null;
		}

		if (mSafeProblemTraceTask != null)
		{
			mSafeProblemTraceTask.setCancelled(true);
			mSafeProblemTraceTask = null;
		}

		if (mVerificationDraftTask != null)
		{
			mVerificationDraftTask.setCancelled(true);
			mVerificationDraftTask = null;
		}

		if (mSignInfoTask != null)
		{
			mSignInfoTask.setCancelled(true);
			mSignInfoTask = null;
		}

		if (mMessageTask != null)
		{
			mMessageTask.setCancelled(true);
			mMessageTask = null;
		}

		if (mExpressDetailTask != null)
		{
			mExpressDetailTask.setCancelled(true);
			mExpressDetailTask = null;
		}

		// The two location loaders have their own cancel setters instead of
		// BackgroundTask.setCancelled.
		if (mLoadTodoLocationTask != null)
		{
			mLoadTodoLocationTask.setIsCancel(true);
			mLoadTodoLocationTask = null;
		}

		if (mLoadVerificationDoneLocation != null)
		{
			mLoadVerificationDoneLocation.setCancel(true);
			mLoadVerificationDoneLocation = null;
		}
	}
}
