/*
 * Hosts a sidebar shell that embeds one child task screen at a time into a content area through
 * the LocalActivityManager, and labels each sidebar row with a task count queried from the content
 * provider. onCreate reads the launch extras, builds the views, sizes the rows, picks the first
 * child, registers a broadcast receiver, starts the count query and prepares NFC foreground
 * dispatch. Sidebar clicks go through updateSideBarSelection, which swaps the child only when
 * mCurrentIndex changes. NFC tag payloads are passed to the pending-task child. Numeric codes
 * arriving in onMessage drive a shared progress dialog, an attachment-upload dialog, and the
 * logout path that ends in onTaskStarted and onTaskFinished.
 */
package com.talvifen.security.ui;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.equipment.sync.EquipmentSyncTask2;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.ui.QPIProblemTrackActivity;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.Size;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.TaskCallback;
import com.melvirex.xiaomi.PushController;

import java.io.UnsupportedEncodingException;

/**
 * The four *_INDEX values have two jobs: they say which child is showing through mCurrentIndex,
 * and they name the slots of the four-element count array built by TaskCountTask.
 */
@SuppressLint("NewApi")
public class SafeMainActivity extends ActivityGroup implements TaskCallback, MessageRunnable.MessageListener2 {

	private final int PENDING_TASK_INDEX = 0;
	private final int DONE_TASK_INDEX = 1;
	private final int OVERDUE_TASK_INDEX = 2;
	private final int PROBLEMTRACE_TASK_INDEX = 3;
	/**
	 * Holds the decor view of the current child and is emptied before each new child is added, so
	 * only one child is visible at a time.
	 */
	private ViewGroup tabcontent = null;
	/**
	 * Static, so getSlidingMenuView returns whatever view the most recent initViews call stored.
	 */
	private static SlidingMenuView slidingMenuView = null;

	private TextView tvPendingTask = null;
	private LinearLayout pendingTaskLayout = null;
	private TextView tvDoneTask = null;
	private LinearLayout doneTaskLayout = null;
	private TextView overdueTask = null;
	private LinearLayout overdueTaskLayout = null;
	private TextView problemTraceTask = null;
	private LinearLayout problemTraceTaskLayout = null;

	private LinearLayout synLayout = null;
	private Resources resources = null;

	/**
	 * Starts at PENDING_TASK_INDEX. When onCreate runs with moduleIndex 3, updateSideBarSelection
	 * sees 0 != 3, sets this to 3 and calls startChildActivity for QPIProblemTrackActivity again.
	 */
	private int mCurrentIndex = PENDING_TASK_INDEX;
	/**
	 * Created or reused by the start codes in onMessage (54, 81, 116, 124, 50, 67). The other
	 * codes only change its message text or dismiss it.
	 */
	private ProgressDialog mProgressDialog = null;

	/**
	 * The attachment dialog and its four views are built on code 38, updated on code 49, and
	 * dismissed on codes 56, 52 and 31.
	 */
	private AlertDialog mAttachmentDialog = null;
	private TextView mAttachmentMessage = null;
	private TextView mAttachmentProcess = null;
	private TextView mAttachmentPercentage = null;
	private ProgressBar mAttachmentProcessBar = null;
	private Handler mChildHandler = null;// 子类的handler，目前用于处理上传附件是的返回键对应动作

	/**
	 * Read in onCreate from preferences with "" as the default. TaskCountTask uses it to filter
	 * its queries.
	 */
	private String userId = null;
	private String fromName;

	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	/**
	 * onActivityResult acts only on results that carry this request code.
	 */
	private final int REQUEST_EXIT_ACTIVITY = 2326;
	// intent defines the actions that you want to filter for. This is passed to
	// enableForegroundDispatch() when the NFC Adapter
	// turns on foreground dispatch.
	private IntentFilter mFilters[];
	// techList has the tag technologies that are matched for foreground dispatch.
	private String[][] mTechLists;

	/**
	 * Defaults to 1 and is passed to every child as "extra_data_name".
	 */
	private int mTaskCategory = 1;

	/**
	 * A value of 3 opens the problem-trace child at startup. Any other value opens the
	 * pending-task child.
	 */
	private int moduleIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inspect_main);
		mTaskCategory = getIntent().getIntExtra("extra_data_name", 1);
		Intent intent = getIntent();
		if (intent != null) {
			moduleIndex = intent.getIntExtra("activity_index", 0);
			fromName = intent.getStringExtra("name");
		}
		// Must run before onConfigurationChanged and updateSideBarSelection, because both use the
		// layout and text fields that initViews assigns.
		initViews();
		userId = QPIApplication.getPreference("userId", "");
		// Called directly so the sidebar rows are sized for the starting orientation, not only
		// after a rotation.
		onConfigurationChanged(getResources().getConfiguration());
		// Must be set before updateSideBarSelection, which reads its colours from this field.
		resources = SafeMainActivity.this.getResources();
		if (moduleIndex == 3) {
			startChildActivity(QPIProblemTrackActivity.class);
			updateSideBarSelection(problemTraceTaskLayout);
		} else {
			startChildActivity(SafeTaskActivity.class);
			updateSideBarSelection(pendingTaskLayout);
		}
		// Paired with the unregisterReceiver call in onDestroy.
		registerFinishReceiver();
		new TaskCountTask().execute();

		initNfc();
	}

	/**
	 * pendingIntent, mFilters and mTechLists are built only when an adapter exists and is enabled.
	 * Otherwise pendingIntent stays null and onResume skips foreground dispatch.
	 */
	private void initNfc() {
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (isNfcEnabled() && nfcAdapter != null) {
			// SINGLE_TOP sends tag intents to onNewIntent of this running instance. On Android S
			// and later the PendingIntent must be mutable so the system can add the tag extras.
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass())
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
			IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
			ndef.addCategory("*/*");
			try {
				// Matches NDEF messages of MIME type text/plain. Each inner array of mTechLists is
				// one alternative, so either a MifareClassic tag or an NfcA tag matches.
				ndef.addDataType("text/plain");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				e.printStackTrace();
			}
			mFilters = new IntentFilter[] { ndef, };
			mTechLists = new String[][] { new String[] { MifareClassic.class.getName() },
					new String[] { NfcA.class.getName() } };
		}
	}

	/**
	 * Returns false without any message when there is no adapter. When the adapter exists but is
	 * switched off, it shows a toast and returns false.
	 */
	private Boolean isNfcEnabled() {
		if (nfcAdapter == null) {
			return false;
		} else if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
			Toast.makeText(this, "如需使用NFC请在系统设置中启用NFC！", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Foreground dispatch is enabled only if initNfc built a pendingIntent. onPause turns it
		// off again.
		if (nfcAdapter != null && pendingIntent != null) {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, mFilters, mTechLists);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		super.onNewIntent(intent);
		// TECH_DISCOVERED intents may carry no NDEF extra, and then nfcCode stays "". Only the
		// first record of the first message is read, and its whole payload, including any header
		// bytes the record type carries, is decoded as UTF-8.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
			String nfcCode = "";
			Parcelable[] rawmsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (rawmsgs != null) {
				NdefRecord record = ((NdefMessage) rawmsgs[0]).getRecords()[0];
				if (record != null) {
					try {
						nfcCode = new String(record.getPayload(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			NoticeLogger.infoWithTag("onNewIntent", "nfc code:" + nfcCode);
			// The code reaches SafeTaskActivity only if that child exists under its class-name id
			// and the pending row is selected. Otherwise the scan is only logged.
			if (getLocalActivityManager().getActivity(SafeTaskActivity.class.getName()) instanceof SafeTaskActivity
					&& mCurrentIndex == PENDING_TASK_INDEX) {
				((SafeTaskActivity) getLocalActivityManager().getActivity(SafeTaskActivity.class.getName()))
						.handleScanResult(nfcCode);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 405 logs out and then finishes. Result code 2324 only finishes. Any other
		// result is ignored.
		if (requestCode == REQUEST_EXIT_ACTIVITY) {
			if (resultCode == 405) {
				logoutAndClearSession();
				finish();
			} else if (resultCode == 2324) {
				finish();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// In landscape (height < width) all five rows get height 0 and weight 1, so they share the
		// space equally. In portrait each row takes the sidebar_click drawable height, or 80 if
		// decoding fails. If eight rows would not fit, the code switches to weights; for example,
		// a 120 px drawable on an 800 px screen gives 960 > 800, so weights are used.
		Size size = AppUtils.getScreenSize(this); 
		boolean doubleHeight = false;
		int sidebarHeight = 0;
		if (size.height < size.width) {
			doubleHeight = true;
		} else {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sidebar_click);
			sidebarHeight = bitmap != null ? bitmap.getHeight() : 80;
			if (sidebarHeight * 8 > size.height) {
				doubleHeight = true;
				sidebarHeight = 0;
			}
		}

		applyLayoutParams(pendingTaskLayout, sidebarHeight, doubleHeight ? 1 : 0);
		applyLayoutParams(doneTaskLayout, sidebarHeight, doubleHeight ? 1 : 0);
		applyLayoutParams(overdueTaskLayout, sidebarHeight, doubleHeight ? 1 : 0);
		applyLayoutParams(synLayout, sidebarHeight, doubleHeight ? 1 : 0);
		applyLayoutParams(problemTraceTaskLayout, sidebarHeight, doubleHeight ? 1 : 0);
	}

	private void applyLayoutParams(LinearLayout layout, int height, int weight) {
		// The cast needs every row to sit inside a LinearLayout. setLayoutParams applies the
		// changed height and weight again.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
		lp.height = height;
		lp.weight = weight;
		layout.setLayoutParams(lp);
	}

	/** 初始化控件 */
	private void initViews() {
		// tabcontent is looked up inside the sliding menu, so child screens are placed in its
		// body.
		slidingMenuView = (SlidingMenuView) findViewById(R.id.sliding_menu_view);
		tabcontent = (ViewGroup) slidingMenuView.findViewById(R.id.sliding_body);

		tvPendingTask = (TextView) findViewById(R.id.tvPendingTask);
		pendingTaskLayout = (LinearLayout) findViewById(R.id.pending_task_layout);
		pendingTaskLayout.setClickable(true);
		pendingTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);

		tvDoneTask = (TextView) findViewById(R.id.tvDoneTask);
		doneTaskLayout = (LinearLayout) findViewById(R.id.done_task_layout);
		doneTaskLayout.setClickable(true);
		doneTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);

		overdueTask = (TextView) findViewById(R.id.overdueTask);
		overdueTaskLayout = (LinearLayout) findViewById(R.id.overdue_task_layout);
		overdueTaskLayout.setClickable(true);
		overdueTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);

		problemTraceTask = (TextView) findViewById(R.id.problemTraceTask);
		problemTraceTaskLayout = (LinearLayout) findViewById(R.id.problem_trace_task_layout);
		// The problem-trace row starts hidden but keeps its listener.
		problemTraceTaskLayout.setVisibility(View.GONE);
		problemTraceTaskLayout.setClickable(true);
		problemTraceTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);

		synLayout = (LinearLayout) findViewById(R.id.syn_layout);
		// The sync row is also hidden. It uses the right-side listener, not the selection
		// listener.
		synLayout.setVisibility(View.GONE);
		synLayout.setClickable(true);
		synLayout.setOnClickListener(onRightSideBarLayoutClickedListener);
	}

	private View.OnClickListener onSideBarLayoutClickedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Selects the row first, then broadcasts an action so the left bar closes.
			updateSideBarSelection(v);
			// close side bar after clicked.
			Intent intent = new Intent("CLOSE LEFT BAR BROADCAST ACTION");
			sendBroadcast(intent);
		}
	};

	private void updateSideBarSelection(View v) {
		// Every label is reset to the default colour first, so after the branch below only the
		// clicked row is highlighted.
		int defaultColor = resources.getColor(android.R.color.tertiary_text_light);
		tvPendingTask.setTextColor(defaultColor);
		tvDoneTask.setTextColor(defaultColor);
		overdueTask.setTextColor(defaultColor);
		problemTraceTask.setTextColor(defaultColor);
		v.setSelected(true);
		int selectColor = resources.getColor(R.color.side_bar_color_selected);
		// Each branch starts its child only when the index changes, so clicking the row that is
		// already shown does not restart it. It also clears the other rows' selected state and
		// broadcasts an action that closes the right bar.
		if (v == pendingTaskLayout) {
			tvPendingTask.setTextColor(selectColor);
			if (mCurrentIndex != PENDING_TASK_INDEX) {
				mCurrentIndex = PENDING_TASK_INDEX;
				startChildActivity(SafeTaskActivity.class);
			}
			doneTaskLayout.setSelected(false);
			overdueTaskLayout.setSelected(false);
			problemTraceTaskLayout.setSelected(false);
			sendBroadcast(new Intent("CLOSE RIGHT BAR BROADCAST ACTION"));
		} else if (v == doneTaskLayout) {
			tvDoneTask.setTextColor(selectColor);
			if (DONE_TASK_INDEX != mCurrentIndex) {
				mCurrentIndex = DONE_TASK_INDEX;
				startChildActivity(SafeDoneTaskActivity.class);
			}
			pendingTaskLayout.setSelected(false);
			overdueTaskLayout.setSelected(false);
			problemTraceTaskLayout.setSelected(false);
			sendBroadcast(new Intent("CLOSE RIGHT BAR BROADCAST ACTION"));
		} else if (v == overdueTaskLayout) {
			overdueTask.setTextColor(selectColor);
			if (OVERDUE_TASK_INDEX != mCurrentIndex) {
				mCurrentIndex = OVERDUE_TASK_INDEX;
				startChildActivity(SafeOverdueTaskActivity.class);
			}
			doneTaskLayout.setSelected(false);
			pendingTaskLayout.setSelected(false);
			problemTraceTaskLayout.setSelected(false);
			sendBroadcast(new Intent("CLOSE RIGHT BAR BROADCAST ACTION"));
		} else if (v == problemTraceTaskLayout) {
			problemTraceTask.setTextColor(selectColor);
			if (PROBLEMTRACE_TASK_INDEX != mCurrentIndex) {
				mCurrentIndex = PROBLEMTRACE_TASK_INDEX;
				startChildActivity(QPIProblemTrackActivity.class);
			}
			doneTaskLayout.setSelected(false);
			pendingTaskLayout.setSelected(false);
			overdueTaskLayout.setSelected(false);
			sendBroadcast(new Intent("CLOSE RIGHT BAR BROADCAST ACTION"));
		}
	}

	private View.OnClickListener onRightSideBarLayoutClickedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Continues only when AppUtils.isDoubleClick(v) returns true for this view.
			if (AppUtils.isDoubleClick(v)) {
				handleSyncClick(v);
			}
		}

		private void handleSyncClick(View v) {
			Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
			sendBroadcast(intent);
			if (v == synLayout) {
				// Checks the shared IS_SYNC_EQUIPMENT_IN_PROGRESS flag so a second equipment sync
				// is not queued. Otherwise it runs EquipmentSyncTask2 on the HTTP pool and passes
				// this activity for both constructor arguments.
				if (QPIApplication.getBoolean("IS_SYNC_EQUIPMENT_IN_PROGRESS", false)) {
					Toast.makeText(SafeMainActivity.this, R.string.sync_in_background, Toast.LENGTH_SHORT).show();
				} else {
					EquipmentSyncTask2 task = new EquipmentSyncTask2(SafeMainActivity.this, SafeMainActivity.this);
					ThreadPools.HTTP_THREAD_POOL.execute(task);
				}
			}
		}
	};

	public static SlidingMenuView getSlidingMenuView() {
		return slidingMenuView;
	}

	private void startChildActivity(Class<?> cls) {
		// The child id is the class name, which is the same key onNewIntent uses with getActivity.
		// All three extras are attached to every child.
		Intent intent = new Intent(SafeMainActivity.this, cls);
		intent.putExtra("extra_data_name", mTaskCategory);
		intent.putExtra("name", fromName);
		intent.putExtra("QPI TASK FROM EXTRA NAME", "4");
		Window window = getLocalActivityManager().startActivity(cls.getName(), intent);
		View view = window.getDecorView();
		// Views are removed before the decor view is added, so the area never holds two children.
		// The focus request lets the new child receive key events.
		tabcontent.removeAllViews();
		tabcontent.addView(view);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
	}

	private void refreshData() {
		// Broadcasts a refresh to listeners and recounts the sidebar labels. onMessage calls this
		// after code 52.
		sendBroadcast(new Intent("REFRESH DATA ACTION"));
		new TaskCountTask().execute();
	}

	private void registerFinishReceiver() {
		// Handles two actions: finishing this activity and recounting tasks.
		IntentFilter filter = new IntentFilter();
		filter.addAction("FINISH ACTIVITY BROADCAST ACTION");
		filter.addAction("REFRESH_TASK_NUMBER_ACTION");
		registerReceiver(mBroadcastReceiver, filter);
	}

	/** Escapes single quotes so the value can be placed inside a quoted SQL literal. */
	private static String escapeSqlValue(String value) {
		// For example, O'Neil becomes O''Neil. A null input returns null, and string concatenation
		// later turns it into the text "null".
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Queries run in doInBackground and the labels are set in onPostExecute on the main thread.
	 * The resolver is taken when the task is created.
	 */
	private class TaskCountTask extends AsyncTask<Void, Void, Integer[]> {

		private ContentResolver contentResolver = null;

		public TaskCountTask() {
			contentResolver = getContentResolver();
		}

		@Override
		protected Integer[] doInBackground(Void... params) {
			return queryTaskCounts(params);
		}

		@Override
		protected void onPostExecute(Integer[] result) {
			showTaskCounts(result);
		}

		protected Integer[] queryTaskCounts(Void... params) {
			// The first three queries differ only in taskState: 0 counts as pending, 1 as done and
			// 2 as overdue. Each count is the number of rows in the cursor. With userId u1 the
			// first filter reads "(currId ='u1' or helpUserFlag ='1') AND (taskState ='0' ) AND
			// cycle <>'0' AND taskCategory ='4' AND userId ='u1'".
			Integer[] nums = new Integer[4];
			String currUserId = escapeSqlValue(userId);
			String selection = "(currId ='" + currUserId + "' or helpUserFlag ='1')  AND (taskState ='0' ) AND cycle <>'0'  AND "
					+ "taskCategory ='4' AND userId ='" + currUserId + "'";
			Cursor taskCursor = contentResolver.query(QPIPhoneProvider.INSPECT_TASK_URI, null, selection, null, null);
			nums[PENDING_TASK_INDEX] = (taskCursor != null ? taskCursor.getCount() : 0);
			taskCursor.close();

			selection = "(currId ='" + currUserId + "' or helpUserFlag ='1')  AND taskState ='1'  AND cycle <>'0'  AND "
					+ "taskCategory ='4' AND userId ='" + currUserId + "'";
			taskCursor = contentResolver.query(QPIPhoneProvider.INSPECT_TASK_URI, null, selection, null, null);
			nums[DONE_TASK_INDEX] = (taskCursor != null ? taskCursor.getCount() : 0);
			taskCursor.close();

			selection = "(currId ='" + currUserId + "' or helpUserFlag ='1')  AND taskState ='2'  AND cycle <>'0'  AND "
					+ "taskCategory ='4' AND userId ='" + currUserId + "'";
			taskCursor = contentResolver.query(QPIPhoneProvider.INSPECT_TASK_URI, null, selection, null, null);
			nums[OVERDUE_TASK_INDEX] = (taskCursor != null ? taskCursor.getCount() : 0);
			taskCursor.close();

			// The problem-trace filter keeps status 2 rows. It drops rows where this user is the
			// inspector, unless they have a non-empty maintain-task id whose status is not 4. It
			// also drops close status 1 or 2, and keeps the rest only if the user is the original
			// account, the current account, or inside the comma-wrapped follow-up list.
			String userName = escapeSqlValue(QPIApplication.getPreference("userName", ""));
			String userAccount = escapeSqlValue(QPIApplication.getPreference("userAccount", ""));
			selection = "status = '" + String.valueOf(2) + "' AND "
					+ " ((inspector != '" + userName + "') OR "
					+ "(inspector = '" + userName + "' AND taskMaintainTaskId != ''"
					+ " AND taskMaintainTaskId NOT NULL AND "
					+ "taskMaintainTaskStatus != '4')) AND "
					+ "(taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL) AND ";
			// The LIKE pattern needs commas on both sides. For example, account abc matches
			// ",x,abc,y," but does not match "abc,y".
			selection += "(originaluserAccount = '" + userAccount
					+ "' OR userAccount = '" + userAccount + "' OR "
					+ "taskFollowUpAccountList like '%," + userAccount + ",%')" ;
			// Only rows with problemMoudle '1' are counted as problem-trace tasks.
			String selection2 = selection + " AND problemMoudle = '1' ";
			Cursor countCursor2 = contentResolver.query(
					QPIPhoneProvider.TASK_URI, null, selection2, null, null);

			int result = 0;
			nums[PROBLEMTRACE_TASK_INDEX] = countCursor2 != null ? countCursor2.getCount() : result;
			countCursor2.close();
			
			return nums;
		}

		protected void showTaskCounts(Integer[] result) {
			super.onPostExecute(result);
			// Each label becomes its resource text followed by the count in parentheses, for
			// example the pending text plus "(3)".
			String pendingTaskStr = SafeMainActivity.this.resources.getString(R.string.pending_task) + "("
					+ result[PENDING_TASK_INDEX] + ")";
			tvPendingTask.setText(pendingTaskStr);

			String doneTaskStr = SafeMainActivity.this.resources.getString(R.string.done_task) + "("
					+ result[DONE_TASK_INDEX] + ")";
			tvDoneTask.setText(doneTaskStr);

			String overdueTaskStr = SafeMainActivity.this.resources.getString(R.string.time_out_task) + "("
					+ result[OVERDUE_TASK_INDEX] + ")";
			overdueTask.setText(overdueTaskStr);
			
			String problemTraceTaskStr = SafeMainActivity.this.resources.getString(R.string.problem_trace) + "("
					+ result[PROBLEMTRACE_TASK_INDEX] + ")";
			problemTraceTask.setText(problemTraceTaskStr);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back is consumed here, so the default Back handling never runs for this activity. All
		// other keys go to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void logoutAndClearSession() {
		// Runs CallbackTask with -1 and this activity as its TaskCallback, so the logout steps
		// live in onTaskStarted and onTaskFinished.
		CallbackTask asyncTask = new CallbackTask(SafeMainActivity.this);
		asyncTask.execute(-1);
	}

	@Override
	public void onTaskStarted(Integer requestOrCallbackCode) {
		PushController.stopPush(SafeMainActivity.this);// 停止推送服务
		XmppManager.sendState("1");// 通知openfire已经离线或切换用户
		XmppManager.clearSavedAccount();// 清除保存的帐号信息
	}
	
	@Override
	public void onTaskFinished(Integer responseOrCallbackCode) {
		XmppManager.mXMPPConnection = null;
		Intent intent = new Intent(QPIApplication.context, QPILoginActivity.class);
		sendBroadcast(new Intent("FINISH ACTIVITY BROADCAST ACTION"));
		startActivity(intent);
	}

	/**
	 * The finish action sets result 405, the same code the logout paths in onMessage set, then
	 * finishes. The refresh action recounts the labels.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("FINISH ACTIVITY BROADCAST ACTION".equals(action)) {
				SafeMainActivity.this.setResult(405);
				SafeMainActivity.this.finish();
			} else if ("REFRESH_TASK_NUMBER_ACTION".equals(action)) {
				new TaskCountTask().execute();
			}
		}
	};

	@Override
	public void onMessage(int type, String message, Object object) {
		// Code 63 opens the authorize screen and finishes with result 405. Codes 404, 68, 69 and
		// 53 show an error, log out and finish with 405, and they expect a progress dialog opened
		// by an earlier start code.
		switch (type) {
		case 63:
			startActivity(new Intent(SafeMainActivity.this, QPIAuthorizeCommonActivity.class));
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			setResult(405);
			finish();
			break;
		case 404: {
			mProgressDialog.dismiss();
			Toast.makeText(SafeMainActivity.this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
			logoutAndClearSession();
			setResult(405);
			finish();
			break;
		}
		case 68: {
			mProgressDialog.dismiss();
			Toast.makeText(SafeMainActivity.this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
			logoutAndClearSession();
			setResult(405);
			finish();
			break;
		}
		case 69: {
			mProgressDialog.dismiss();
			Toast.makeText(SafeMainActivity.this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
			logoutAndClearSession();
			setResult(405);
			finish();
			break;
		}
		case 53: {
			mProgressDialog.dismiss();
			Toast.makeText(SafeMainActivity.this, R.string.please_relogin, Toast.LENGTH_LONG).show();
			logoutAndClearSession();
			setResult(405);
			finish();
			break;
		}
		case 70: {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(SafeMainActivity.this, R.string.server_problem, Toast.LENGTH_LONG).show();
			break;
		}
		// A connection failure shows a toast and hands off to AppUtils.handleNetworkError. No
		// dialog is touched.
		case 33: {
			Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
			AppUtils.handleNetworkError(this);
			break;
		}
		case 31: {
			mProgressDialog.dismiss();
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentDialog.dismiss();
			}
			// Retry uses the same in-progress check as the sync row before it queues
			// EquipmentSyncTask2 again.
			new AlertDialog.Builder(SafeMainActivity.this).setTitle(R.string.syc_failed).setMessage(R.string.syc_failed)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (QPIApplication.getBoolean("IS_SYNC_EQUIPMENT_IN_PROGRESS", false)) {
								Toast.makeText(SafeMainActivity.this, R.string.sync_in_background, Toast.LENGTH_SHORT).show();
							} else {
								EquipmentSyncTask2 task = new EquipmentSyncTask2(SafeMainActivity.this, SafeMainActivity.this);
								ThreadPools.HTTP_THREAD_POOL.execute(task);
							}
						}
					}).setNegativeButton(R.string.cancel, null).show();
			break;
		}
		case 32: {
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.please_wait_for_a_sec));
			break;
		}
		case 54: {
			// The start codes pass the current dialog into showProgressDialogById and store what
			// it returns. The message-only codes that follow assume a dialog is already stored.
			mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.login_in_progress, true, false,
					mProgressDialog);
			break;
		}
		case 81: {
			mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.task_sync_remind, true, false,
					mProgressDialog);
			break;
		}
		case 82: {
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.task_down_remind));
			break;
		}
		case 83: {
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.task_detaile_down_remind));
			break;
		}
		case 116: {
			mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.road_record_sync_remind, true, false,
					mProgressDialog);
			break;
		}
		case 117: {
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.standard_down_remind));
			break;
		}
		case 118: {
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.writting_data_remind));
			break;
		}
		case 124: {
			mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.inspect_task_record_sync_remind,
					true, false, mProgressDialog);
			break;
		}
		case 115: {
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_device_infor_remind));
			break;
		}
		case 38: {
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.upload_attachment));

			// object, when present, must be a String and becomes the dialog message. A dialog that
			// is already showing is reset to 0 instead of being built again.
			String content = object != null ? (String) object : "";
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentMessage.setText(content);
				mAttachmentProcess.setText("0");
				mAttachmentPercentage.setText("0%");
				mAttachmentProcessBar.setProgress(0);
			} else {
				View view = View.inflate(this, R.layout.processdialog, null);
				mAttachmentMessage = (TextView) view.findViewById(R.id.message);
				mAttachmentProcess = (TextView) view.findViewById(R.id.process);
				mAttachmentPercentage = (TextView) view.findViewById(R.id.percentage);
				mAttachmentProcessBar = (ProgressBar) view.findViewById(R.id.progress_horizontal);

				mAttachmentMessage.setText(content);
				mAttachmentProcess.setText("0");
				mAttachmentPercentage.setText("0%");
				mAttachmentProcessBar.setProgress(0);

				mAttachmentDialog = new AlertDialog.Builder(this).setView(view)
						.setTitle(R.string.upload_attachment)
						.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								if (mChildHandler != null) {
									mChildHandler.sendEmptyMessage(39);
								}
							}
						}).create();
				// Not cancelable, so only Exit closes it. Exit sends empty message 39 to
				// mChildHandler when that handler is set.
				mAttachmentDialog.setCancelable(false);
				mAttachmentDialog.show();

			}
			break;
		}
		case 57: {
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.upload_attachment));
			break;
		}

		case 49: {
			// message must be an integer string. For example, "45" sets the bar to 45 and the
			// labels to "45" and "45%". Updates are ignored if no dialog is showing.
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentProcess.setText("" + message);
				mAttachmentPercentage.setText(message + "%");
				mAttachmentProcessBar.setProgress(Integer.parseInt(message));
			}

			break;
		}
		case 43: {
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_attachment));
			break;
		}
		case 48: {
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_data_in_progress));
			break;
		}
		case 56: {
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentDialog.dismiss();
			}
			break;
		}
		case 51: {
			// Opens the file only when object is a non-empty path.
			String path = object != null ? (String) object : "";
			if (path != null && !TextUtils.isEmpty(path)) {
				AppUtils.openFile(path, this);
			}
			break;
		}
		case 52: {
			// Sync success closes both dialogs, refreshes the listeners and the counts, and then
			// shows a toast.
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentDialog.dismiss();
			}
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			refreshData();
			Toast.makeText(this, getString(R.string.syc_successfully), Toast.LENGTH_LONG).show();
			break;
		}
		case 75: {
			// Dismisses the dialog and shows AppUtils' time error dialog.
			mProgressDialog.dismiss();
			AppUtils.showTimeErrorDialog(this);
			break;
		}
		case 50: {
			mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.upgrade_in_progress,
					true, false, mProgressDialog);
			break;
		}
		case 67: {
			mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.begin_authorize, true, false,
					mProgressDialog);
			break;
		}
		default:
			break;
		}
	}
}
