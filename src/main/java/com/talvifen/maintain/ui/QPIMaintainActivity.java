/*
 * Hosts several task-list screens inside one window. A left side bar of tabs opens each screen as
 * a child activity through the local activity manager and places it in the sliding body. A right
 * side bar offers sync and clear-data actions. Side-bar clicks go through updateSideBarSelection,
 * which highlights one tab, starts its child only when mCurrentIndex changes, and broadcasts
 * requests to close the bars. Sync runs MaintainOrderSyncTask on a plain thread, and its progress
 * and outcomes come back through onMessage, which drives a ProgressRateDialog and may finish the
 * screen. LoadTaskCountTask counts provider rows off the main thread and writes them into the
 * side-bar labels; it is rerun after creation, clearing, refreshes and each count broadcast.
 */
package com.talvifen.maintain.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.Size;
import com.talvifen.maintain.sync.MaintainOrderSyncTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.ProgressRateDialog;
import com.talvifen.ui.customviews.RepairOrderFilter;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.IntentCallback;
import com.selnedor.util.TaskCallback;
import com.selnedor.openfire.xmpp.XmppManager;
import com.melvirex.xiaomi.PushController;

/**
 * Extends ActivityGroup so child screens can run under getLocalActivityManager and share this
 * window. The activity passes itself to MaintainOrderSyncTask in startSync and to CallbackTask in
 * disconnectNotice, and it implements the two listener interfaces whose callbacks are handled
 * further down.
 */
public class QPIMaintainActivity extends ActivityGroup implements MessageRunnable.MessageListener2, TaskCallback {

	// sliding menu views
	private SlidingMenuView mSlidingMenuView = null;
	/**
	 * One filter instance is shared by every tab. startSubActivity re-initialises it for each
	 * child and points its commit listener at that child, so it always acts on the tab shown last.
	 */
	private RepairOrderFilter bottomMenuPopFilter = null;

	/**
	 * Tab indexes are compared with mCurrentIndex and passed to the filter's initForActivity; they
	 * are not positions in the side bar. Each value must be distinct, because a tab's child is
	 * started only when its index differs from mCurrentIndex.
	 */
	private final int DRAFT_INDEX = 1;
	private final int DONE_TASK_INDEX = 2;
	// for wait expected
	private final int EXPECTED_TASK_INDEX = 8;
	// for problem trace
	private final int PROBLEM_TRACE_INDEX = 4;
	// for done repair others
	private final int DONE_REPAIR_OTHER_INDEX = 12;
	// for dispose order
	private final int DISPOSE_ORDER_INDEX = 13;
	/**
	 * selectTab has no case for this index or for DRAFT_INDEX, so these two tabs are reached only
	 * through a side-bar click.
	 */
	private final int TASK_SEND_OUT_INDEX = 14;

	/**
	 * Body of the sliding menu. It holds just the decor view of the current child, because
	 * startSubActivity empties it before adding a new one.
	 */
	private ViewGroup mTabcontent = null;

	// side bar layouts
	private TextView mTvDoneTask = null;
	private LinearLayout mDoneTaskLayout = null;

	private TextView mTvDraft = null;
	private LinearLayout mDraftLayout = null;

	private TextView mTvProblemTrace = null;
	private LinearLayout mProblemTraceLayout = null;

	private TextView mTvExpected = null;
	private LinearLayout mExpectedLayout = null;

	private TextView mTvDoneRepairOther = null;
	private LinearLayout mDoneRepairOtherLayout = null;

	private TextView mTvDisposeOrder = null;
	private LinearLayout mDisposeOrderLayout = null;
	
	private TextView mTvTaskSendOut = null;
	private LinearLayout mTaskSendOutLayout = null;	
	
	// layouts for syncing and clearing data
	private LinearLayout mSynLayout = null;
	/**
	 * The sync and clear items use onRightSideBarLayoutClickedListener rather than the tab
	 * listener, so clicking them never changes the selected tab or mCurrentIndex.
	 */
	private LinearLayout mClearLayout = null;

	/**
	 * Assigned in onCreate after initViews. updateSideBarSelection and updateCountLabels read it,
	 * so neither may run before this assignment; onCreate only calls them afterwards.
	 */
	private Resources mResources = null;
	/**
	 * Starts at PROBLEM_TRACE_INDEX. When onCreate opens problem trace directly, the following
	 * updateSideBarSelection sees an equal index and only restyles the bar instead of starting the
	 * child again.
	 */
	private int mCurrentIndex = PROBLEM_TRACE_INDEX;
	/**
	 * Class name of the last started child. It also serves as the id under which the local
	 * activity manager keeps that child.
	 */
	private String curActivityName;
	/**
	 * Read from the launch intent and copied into every child intent, but only when it is
	 * non-empty.
	 */
	private String isFromChatList;
	
	// progress of the sync
	private ProgressRateDialog mProgressDialog = null;

	/**
	 * Dismissed in onMessage only after checks that it is non-null, currently showing, and that
	 * the activity is not finishing.
	 */
	private AlertDialog mAttachmentDialog = null;
	private TextView mAttachmentMessage = null;
	private TextView mAttachmentProcess = null;
	private TextView mAttachmentPercentage = null;
	private ProgressBar mAttachmentProcessBar = null;
	
	/**
	 * Set when message 31 arrives. The exit button added by message 57 sends 39 to it, and does so
	 * only once this handler has been set.
	 */
	private Handler mChildHandler = null;
	
	/**
	 * Both values are loaded from shared preferences in initViews: the account defaults to null
	 * and the id to an empty string. They are used in the clear-data selections and in the draft
	 * count.
	 */
	private String mUserAccount = null;
	private String mUserId = null;
	/**
	 * onActivityResult acts only for this request code and ignores results for every other
	 * request.
	 */
	private final int REQUEST_EXIT_ACTIVITY = 2326;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_maintain);

		// Must run before onConfigurationChanged, because that method resizes the layouts looked
		// up here and would fail on null fields.
		initViews();
		// Applies the side-bar sizing on first start; afterwards the system calls this method
		// again for each configuration change.
		onConfigurationChanged(getResources().getConfiguration());
		
		mResources = getResources();
		mProgressDialog = new ProgressRateDialog(this);
		// Buttons stay hidden until message 57 turns them on for the attachment upload.
		mProgressDialog.setButtonsVisible(false);
		
		Intent intent = getIntent();
		if (intent != null) {
			isFromChatList = intent.getStringExtra("isfromchatlist");
			int index = intent.getIntExtra("activity_index", PROBLEM_TRACE_INDEX);
			// Only an activity_index extra equal to DONE_REPAIR_OTHER_INDEX opens that tab; any
			// other value, or no extra at all, falls back to problem trace.
			if(index == DONE_REPAIR_OTHER_INDEX){
				startSubActivity(DoneRepairOtherActivity.class);
				updateSideBarSelection(mDoneRepairOtherLayout);
			}else{
				startSubActivity(ProblemTraceActivity.class);
				updateSideBarSelection(mProblemTraceLayout);
			}
		}

		// Registered only after the views exist, because the count-refresh branch of the receiver
		// writes to the side-bar labels.
		registerReceivers();
		// Loads the initial tab counts on a background thread; the labels show their plain text
		// until onPostExecute fills them in.
		new LoadTaskCountTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, for example when onCreate failed before registerReceivers ran. Catching it
		// keeps onDestroy from crashing.
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (IllegalArgumentException e) {
			// receiver was not registered
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EXIT_ACTIVITY) {
			// Result 405 runs disconnectNotice before finishing, while result 2324 only finishes.
			// Any other result leaves the screen open.
			if (resultCode == 405) {
				disconnectNotice();
				finish();
			} else if (resultCode == 2324) {
				finish();
			}
		}
	}

	/**
	 * Chooses one sizing rule for all nine side-bar items. In landscape the items always share the
	 * space by weight. In portrait, with a sidebar_click image 80 px high and a screen 1280 px
	 * tall, 80 * 7 = 560 fits, so each item gets a fixed height of 80 and weight 0. On a 480 px
	 * screen, 560 exceeds 480, so the items fall back to height 0 and weight 1.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Size screenSize = AppUtils.getScreenSize(this);
		int iconHeight = 0;
		int iconWeight = 0;
		if (screenSize.height < screenSize.width) {
			// landscape mode
			iconHeight = 0;
			iconWeight = 1;
		} else {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sidebar_click);
			// Fallback height used when the drawable cannot be decoded into a bitmap.
			int height = 80;
			if(bitmap != null){
				height = bitmap.getHeight();
			}
			// if the screen is not tall enough for the items at icon height,
			// set weight to 1 for each item
			if (height * 7 > screenSize.height) {
				iconHeight = 0;
				iconWeight = 1;
			} else {
				iconHeight = height;
				iconWeight = 0;
			}
		}
		setLayoutSize(mDraftLayout, iconHeight, iconWeight);
		setLayoutSize(mProblemTraceLayout, iconHeight, iconWeight);
		setLayoutSize(mExpectedLayout, iconHeight, iconWeight);
		setLayoutSize(mDoneTaskLayout, iconHeight, iconWeight);
		setLayoutSize(mSynLayout, iconHeight, iconWeight);
		setLayoutSize(mClearLayout, iconHeight, iconWeight);
		setLayoutSize(mDoneRepairOtherLayout, iconHeight, iconWeight);
		setLayoutSize(mDisposeOrderLayout, iconHeight, iconWeight);
		setLayoutSize(mTaskSendOutLayout, iconHeight, iconWeight);
	}

	/**
	 * Assumes the layout sits in a LinearLayout, since the cast fails for any other parent's
	 * params. A height of 0 combined with weight 1 lets the parent split the free space evenly.
	 * Setting the params back on the view triggers a new layout pass.
	 */
	private void setLayoutSize(LinearLayout layout, int height, int weight) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
		params.height = height;
		params.weight = weight;
		layout.setLayoutParams(params);
	}

	/**
	 * Looks up every side-bar item and attaches its listener: the tab items use the left listener
	 * and the sync and clear items use the right one. It also caches the user account and id. The
	 * body container is searched inside the sliding menu view, not in the whole window.
	 */
	private void initViews() {
		bottomMenuPopFilter = new RepairOrderFilter(this);
		
		mSlidingMenuView = (SlidingMenuView) findViewById(R.id.sliding_menu_view);

		mTabcontent = (ViewGroup) mSlidingMenuView.findViewById(R.id.sliding_body);

		// side bar layouts
		mTvDraft = (TextView) findViewById(R.id.tvDraft);
		mDraftLayout = (LinearLayout) findViewById(R.id.draft_layout);
		mDraftLayout.setClickable(true);
		mDraftLayout.setOnClickListener(onSideBarLayoutClickedListener);
		
		mTvDoneTask = (TextView) findViewById(R.id.tvDoneTask);
		mDoneTaskLayout = (LinearLayout) findViewById(R.id.done_task_layout);
		mDoneTaskLayout.setClickable(true);
		mDoneTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);

		// for problem trace
		mTvProblemTrace = (TextView) findViewById(R.id.tvProblemTrace);
		mProblemTraceLayout = (LinearLayout) findViewById(R.id.problem_trace_layout);
		
		mProblemTraceLayout.setClickable(true);
		mProblemTraceLayout.setOnClickListener(onSideBarLayoutClickedListener);

		// for expected
		mTvExpected = (TextView) findViewById(R.id.tvToBeExpectedTask);
		mExpectedLayout = (LinearLayout) findViewById(R.id.to_be_expected_layout);
		mExpectedLayout.setClickable(true);
		mExpectedLayout.setOnClickListener(onSideBarLayoutClickedListener);
		
		//for done other repair other orders
		mTvDoneRepairOther = (TextView) findViewById(R.id.tvDoneRepairOther);
		mDoneRepairOtherLayout = (LinearLayout) findViewById(R.id.done_repair_other_layout);
		mDoneRepairOtherLayout.setClickable(true);
		mDoneRepairOtherLayout.setOnClickListener(onSideBarLayoutClickedListener);
		
		//for dispose order
		mTvDisposeOrder = (TextView) findViewById(R.id.tvDisposeOrder);
		mDisposeOrderLayout = (LinearLayout) findViewById(R.id.dispose_order_other_layout);
		mDisposeOrderLayout.setClickable(true);
		mDisposeOrderLayout.setOnClickListener(onSideBarLayoutClickedListener);
		
		//for task send out
		mTvTaskSendOut = (TextView) findViewById(R.id.tvTaskSendOut);
		mTaskSendOutLayout = (LinearLayout) findViewById(R.id.task_send_out_layout);
		mTaskSendOutLayout.setClickable(true);
		mTaskSendOutLayout.setOnClickListener(onSideBarLayoutClickedListener);		

		// layouts for syncing and clearing data
		mSynLayout = (LinearLayout) findViewById(R.id.syn_layout);
		mSynLayout.setClickable(true);
		mSynLayout.setOnClickListener(onRightSideBarLayoutClickedListener);
		mClearLayout = (LinearLayout) findViewById(R.id.clear_data);
		mClearLayout.setClickable(true);
		mClearLayout.setOnClickListener(onRightSideBarLayoutClickedListener);
		
		SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
		mUserAccount = sharedPreferences.getString("userAccount", null);
		mUserId = sharedPreferences.getString("userId", "");
	}
	
	/**
	 * Maps an index to its side-bar layout and goes through updateSideBarSelection, so the child
	 * is started only when the index differs from mCurrentIndex. An index without a case does
	 * nothing.
	 */
	public void selectTab(int index){
		switch(index){
			case PROBLEM_TRACE_INDEX:
				updateSideBarSelection(mProblemTraceLayout);
				break;
			case DONE_TASK_INDEX:
				updateSideBarSelection(mDoneTaskLayout);
				break;
			case EXPECTED_TASK_INDEX:
				updateSideBarSelection(mExpectedLayout);
				break;
			case DONE_REPAIR_OTHER_INDEX:
				updateSideBarSelection(mDoneRepairOtherLayout);
				break;
			case DISPOSE_ORDER_INDEX:
				updateSideBarSelection(mDisposeOrderLayout);
				break;
		}
	}

	/**
	 * Shared by all seven tab items. After the selection is handled it broadcasts the
	 * close-left-bar action; the action string has to match exactly what the receivers register.
	 */
	private View.OnClickListener onSideBarLayoutClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updateSideBarSelection(v);
			// when one item is selected, we should close the left side bar
			Intent intent = new Intent("CLOSE LEFT BAR BROADCAST ACTION");
			sendBroadcast(intent);
		}
	};
	
	/**
	 * Each branch highlights the clicked item and starts its child only if the index changed. It
	 * then clears the selection and colour of the other six tabs, lets the sliding menu be dragged
	 * again, and broadcasts close-right-bar. A view that matches none of the seven layouts is
	 * still marked selected, but nothing else happens. A new tab needs its own branch plus a reset
	 * line in every existing branch.
	 */
	private void updateSideBarSelection(View v) {
		int colorNormal = mResources.getColor(android.R.color.tertiary_text_light);
		// Runs before the branch test, so the clicked view is marked selected even when no branch
		// matches it.
		v.setSelected(true);
		// Both colours are read fresh on each call from mResources, which is why mResources has to
		// be set first.
		int colorSelected = mResources.getColor(R.color.side_bar_color_selected);
		if (v == mDoneTaskLayout) {
			mTvDoneTask.setTextColor(colorSelected);
			// Tapping the tab that is already current only restyles the bar; mCurrentIndex is
			// updated before startSubActivity, which reads it for the filter.
			if (DONE_TASK_INDEX != mCurrentIndex) {
				mCurrentIndex = DONE_TASK_INDEX;
				startSubActivity(DoneOrderActivity.class);
			}
			mProblemTraceLayout.setSelected(false);
			mTvProblemTrace.setTextColor(colorNormal);
			mExpectedLayout.setSelected(false);
			mTvExpected.setTextColor(colorNormal);
			mDoneRepairOtherLayout.setSelected(false);
			mTvDoneRepairOther.setTextColor(colorNormal);
			mDisposeOrderLayout.setSelected(false);
			mTvDisposeOrder.setTextColor(colorNormal);
			mTaskSendOutLayout.setSelected(false);
			mTvTaskSendOut.setTextColor(colorNormal);
			mDraftLayout.setSelected(false);
			mTvDraft.setTextColor(colorNormal);
			mSlidingMenuView.setIgnoreTouch(false);
			Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
			sendBroadcast(intent);
		} else if (v == mProblemTraceLayout) {
			mTvProblemTrace.setTextColor(colorSelected);
			if (PROBLEM_TRACE_INDEX != mCurrentIndex) {
				mCurrentIndex = PROBLEM_TRACE_INDEX;
				startSubActivity(ProblemTraceActivity.class);
			}
			mDoneTaskLayout.setSelected(false);
			mTvDoneTask.setTextColor(colorNormal);
			mExpectedLayout.setSelected(false);
			mTvExpected.setTextColor(colorNormal);
			mDoneRepairOtherLayout.setSelected(false);
			mTvDoneRepairOther.setTextColor(colorNormal);
			mDisposeOrderLayout.setSelected(false);
			mTvDisposeOrder.setTextColor(colorNormal);
			mTaskSendOutLayout.setSelected(false);
			mTvTaskSendOut.setTextColor(colorNormal);
			mDraftLayout.setSelected(false);
			mTvDraft.setTextColor(colorNormal);
			// if create activity, could be dragged
			mSlidingMenuView.setIgnoreTouch(false);
			// when switch between tabs, we should close the right side bar
			// immediately
			Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
			sendBroadcast(intent);
		} else if (v == mExpectedLayout) {
			mTvExpected.setTextColor(colorSelected);
			if (EXPECTED_TASK_INDEX != mCurrentIndex) {
				mCurrentIndex = EXPECTED_TASK_INDEX;
				startSubActivity(ExpectedActivity.class);
			}
			mDoneTaskLayout.setSelected(false);
			mTvDoneTask.setTextColor(colorNormal);
			mProblemTraceLayout.setSelected(false);
			mTvProblemTrace.setTextColor(colorNormal);
			mDoneRepairOtherLayout.setSelected(false);
			mTvDoneRepairOther.setTextColor(colorNormal);
			mDisposeOrderLayout.setSelected(false);
			mTvDisposeOrder.setTextColor(colorNormal);
			mTaskSendOutLayout.setSelected(false);
			mTvTaskSendOut.setTextColor(colorNormal);
			mDraftLayout.setSelected(false);
			mTvDraft.setTextColor(colorNormal);
			mSlidingMenuView.setIgnoreTouch(false);
			Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
			sendBroadcast(intent);
		} else if (v == mDoneRepairOtherLayout) {
			mTvDoneRepairOther.setTextColor(colorSelected);
			if (DONE_REPAIR_OTHER_INDEX != mCurrentIndex) {
				mCurrentIndex = DONE_REPAIR_OTHER_INDEX;
				startSubActivity(DoneRepairOtherActivity.class);
			}
			mDoneTaskLayout.setSelected(false);
			mTvDoneTask.setTextColor(colorNormal);
			mProblemTraceLayout.setSelected(false);
			mTvProblemTrace.setTextColor(colorNormal);
			mExpectedLayout.setSelected(false);
			mTvExpected.setTextColor(colorNormal);
			mDisposeOrderLayout.setSelected(false);
			mTvDisposeOrder.setTextColor(colorNormal);
			mTaskSendOutLayout.setSelected(false);
			mTvTaskSendOut.setTextColor(colorNormal);
			mDraftLayout.setSelected(false);
			mTvDraft.setTextColor(colorNormal);
			mSlidingMenuView.setIgnoreTouch(false);
			Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
			sendBroadcast(intent);
		} else if (v == mDisposeOrderLayout) {
			mTvDisposeOrder.setTextColor(colorSelected);
			if (DISPOSE_ORDER_INDEX != mCurrentIndex) {
				mCurrentIndex = DISPOSE_ORDER_INDEX;
				startSubActivity(DisposeOrderActivity.class);
			}
			mDoneTaskLayout.setSelected(false);
			mTvDoneTask.setTextColor(colorNormal);
			mProblemTraceLayout.setSelected(false);
			mTvProblemTrace.setTextColor(colorNormal);
			mExpectedLayout.setSelected(false);
			mTvExpected.setTextColor(colorNormal);
			mDoneRepairOtherLayout.setSelected(false);
			mTvDoneRepairOther.setTextColor(colorNormal);
			mTaskSendOutLayout.setSelected(false);
			mTvTaskSendOut.setTextColor(colorNormal);			
			mDraftLayout.setSelected(false);
			mTvDraft.setTextColor(colorNormal);
			mSlidingMenuView.setIgnoreTouch(false);
			Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
			sendBroadcast(intent);
		} else if (v == mTaskSendOutLayout) {
			mTvTaskSendOut.setTextColor(colorSelected);
			if (TASK_SEND_OUT_INDEX != mCurrentIndex) {
				mCurrentIndex = TASK_SEND_OUT_INDEX;
				startSubActivity(TaskSendOutActivity.class);
			}
			mDoneTaskLayout.setSelected(false);
			mTvDoneTask.setTextColor(colorNormal);
			mProblemTraceLayout.setSelected(false);
			mTvProblemTrace.setTextColor(colorNormal);
			mExpectedLayout.setSelected(false);
			mTvExpected.setTextColor(colorNormal);
			mDoneRepairOtherLayout.setSelected(false);
			mTvDoneRepairOther.setTextColor(colorNormal);
			mDisposeOrderLayout.setSelected(false);
			mTvDisposeOrder.setTextColor(colorNormal);
			mDraftLayout.setSelected(false);
			mTvDraft.setTextColor(colorNormal);
			mSlidingMenuView.setIgnoreTouch(false);
			Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
			sendBroadcast(intent);			
		} else if (v == mDraftLayout){
			mTvDraft.setTextColor(colorSelected);
			if (DRAFT_INDEX != mCurrentIndex) {
				mCurrentIndex = DRAFT_INDEX;
				startSubActivity(DraftActivity.class);
			}
			mDoneTaskLayout.setSelected(false);
			mTvDoneTask.setTextColor(colorNormal);
			mProblemTraceLayout.setSelected(false);
			mTvProblemTrace.setTextColor(colorNormal);
			mExpectedLayout.setSelected(false);
			mTvExpected.setTextColor(colorNormal);
			mDoneRepairOtherLayout.setSelected(false);
			mTvDoneRepairOther.setTextColor(colorNormal);
			mDisposeOrderLayout.setSelected(false);
			mTvDisposeOrder.setTextColor(colorNormal);
			mTaskSendOutLayout.setSelected(false);
			mTvTaskSendOut.setTextColor(colorNormal);			
			mSlidingMenuView.setIgnoreTouch(false);
			Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
			sendBroadcast(intent);				
		}
	}

	/**
	 * Handles only the sync and clear items. Each first broadcasts close-right-bar so the bar is
	 * gone before a dialog or the sync starts.
	 */
	private View.OnClickListener onRightSideBarLayoutClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mSynLayout) {
				Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
				sendBroadcast(intent);
				// The wifi state is read before the network check, but it is used only in the
				// connected branch.
				boolean hasWifi = AppUtils.isWifiConnected(QPIMaintainActivity.this);
				if (com.selnedor.util.AppUtils.isNetworkConnected(QPIMaintainActivity.this)) {
					// The confirmation dialog appears only when a network is up but it is not
					// wifi. With wifi, and also with no network at all, startSync is called at
					// once.
					if (!hasWifi) {
						AlertDialog.Builder builder = new AlertDialog.Builder(QPIMaintainActivity.this);
						builder.setTitle(R.string.syn_without_wifi);
						builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startSync();
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					} else {
						startSync();
					}
				} else {
					startSync();
				}
			}else if (v == mClearLayout) {
				Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
				sendBroadcast(intent);
				// Nothing is deleted until the user confirms. OK clears the local tables, resets
				// the stored versions and sync flags, and then refreshes and recounts so the tab
				// labels match the emptied data.
				AlertDialog.Builder builder = new AlertDialog.Builder(QPIMaintainActivity.this);
				builder.setMessage(R.string.data_will_be_deleted);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Filter reused for the tables keyed by a userId column; the user tables
						// use dbUserId and the order tables use currUserId instead.
						String userUserId = "userId='" + mUserId + "'";
						ContentResolver cr = getContentResolver();
						cr.delete(QPIPhoneProvider.USER_URI, "dbUserId='" + mUserId + "'",
								null);
						cr.delete(QPIPhoneProvider.USER_RECENT_URI, "currUserId='"
								+ mUserId + "'", null);
						cr.delete(QPIPhoneProvider.CATE_URI, userUserId, null);
						cr.delete(QPIPhoneProvider.CATE_WITH_PROJECT_URI, userUserId, null);
						// These six deletes pass a null selection, so they remove every row in
						// those tables, whichever user the rows belong to.
						cr.delete(QPIPhoneProvider.SERVICE_URI, null, null);
						cr.delete(QPIPhoneProvider.ACTION_URI, null, null);
						cr.delete(QPIPhoneProvider.DEFINITION_URI, null, null);
						cr.delete(QPIPhoneProvider.SATISFACTION_URI, null, null);
						cr.delete(QPIPhoneProvider.DEPART_URI, null, null);
						cr.delete(QPIPhoneProvider.STORE_INVENTORY_CATE_URI, null, null);
						cr.delete(QPIPhoneProvider.STORE_INVENTORY_GOOD_URI, null, null);
						cr.delete(QPIPhoneProvider.STORE_PROJECT_GOOD_URI, "userId='" + mUserId + "'", null);
						cr.delete(QPIPhoneProvider.AREA_URI, userUserId, null);
						cr.delete(QPIPhoneProvider.PROJECT_TABLE_URI, userUserId, null);
						cr.delete(QPIPhoneProvider.LOCATION_URI, userUserId, null);
						cr.delete(QPIPhoneProvider.BUILDING_URI, userUserId, null);
						cr.delete(QPIPhoneProvider.REPAIR_ORDER_URI,
								"currUserId='" + mUserId + "'", null);
						cr.delete(QPIPhoneProvider.REPAIR_RECORD_URI,
								"currUserId='" + mUserId + "'", null);
						cr.delete(QPIPhoneProvider.USER_CONDITION_URI, userUserId, null);
						// Removes the version rows of the listed types for all accounts, before
						// the update below rewrites the remaining types for this account only.
						cr.delete(QPIPhoneProvider.QPI_VERSION_URI,
								"type IN ('8','6','15','16','postDetailVersion')", null);
						// Single quotes in the account are doubled so the value stays inside its
						// SQL string literal. String.valueOf turns a null account into the text
						// "null".
						cr.delete(QPIPhoneProvider.TASK_ATTACHMENTS_URI, "userAccount"
								+ "='" + String.valueOf(mUserAccount).replace("'", "''") + "' AND  ("
								+ "attachmentType" + "='"
								+ "REPAIR_ATTACHMENT" + "' or "
								+ "attachmentType" + "='"
								+ "REPAIR_ATTACHMENT_SIGN" + "')", null);

						// Writes one version string into each listed type row of this account. The
						// per-user area and project keys join the user id to the type name, for
						// example "areaVersion" followed by the id.
						ContentValues cvs = new ContentValues();
						cvs.put("version", "20120408000000000");
						StringBuilder where = new StringBuilder();
						where.append("userAccount").append(" = ")
								.append("'" + String.valueOf(mUserAccount).replace("'", "''") + "'");
						where.append(" AND ").append("type").append(" IN ").append("(")
								.append("'").append("6").append("',")
								.append("'").append("8").append("',")
								.append("'").append("7").append("',")
								.append("'").append("cateProjectVersion").append("',")
								.append("'").append("15").append("',")
								.append("'").append("16").append("',")
								.append("'").append("17").append("',")
								.append("'").append("4").append("',")
								.append("'").append("areaVersion" + mUserId).append("',")
								.append("'").append("projectVersion" + mUserId).append("',")
								.append("'").append("13").append("',")
								.append("'").append("14").append("'").append(")");
						cr.update(QPIPhoneProvider.QPI_VERSION_URI, cvs, where.toString(), null);

						// The preference keys repeat most of the type list above and get the same
						// version string, so the preferences and the version table stay
						// consistent. The two sync flags go back to false.
						SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
						editor.putString("6", "20120408000000000");
						editor.putString("8", "20120408000000000");
						editor.putString("7", "20120408000000000");
						editor.putString("cateProjectVersion", "20120408000000000");
						editor.putString("15", "20120408000000000");
						editor.putString("16", "20120408000000000");
						editor.putString("17", "20120408000000000");
						editor.putString("4", "20120408000000000");
						editor.putBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, false);
						editor.putBoolean(AppConstants.ALREADY_SYN_BASE_DATA, false);
						// commit writes synchronously, so the new values are stored before the
						// refresh broadcast and the recount that follow.
						editor.commit();
						Intent intent = new Intent("REFRESH DATA ACTION");
						sendBroadcast(intent);
						// Recounts on a background thread; the labels change only once that query
						// finishes.
						new LoadTaskCountTask().execute();

						Toast.makeText(QPIMaintainActivity.this, R.string.data_has_been_deleted,
								Toast.LENGTH_SHORT).show();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}
	};

	/**
	 * If the in-progress preference flag is true, the only effect is a toast; this class reads
	 * that flag but does not write it. Otherwise the method resets IS_UPDATED_TASK, broadcasts the
	 * close and refresh actions, and starts the sync task on a new thread.
	 */
	private void startSync() {
		SharedPreferences preferences = QPIApplication.sharedPreferences;
		if (preferences.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false)) {
			Toast.makeText(this, R.string.sync_in_background, Toast.LENGTH_SHORT).show();
		} else {
			// reset to false
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(AppConstants.IS_UPDATED_TASK, false);
			// Committed synchronously, so the reset is stored before the sync thread starts and
			// can read it.
			editor.commit();
			Intent closeBarIntent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
			sendBroadcast(closeBarIntent);
			Intent intent = new Intent("REFRESH DATA ACTION");
			sendBroadcast(intent);
			// The activity is passed twice, as context and as listener, and the task's progress
			// and results arrive in onMessage.
			MaintainOrderSyncTask task = new MaintainOrderSyncTask(this, this);
			new Thread(task).start();
		}
	}

	/**
	 * Exposes the shared sliding menu, for example so its touch handling can be changed.
	 */
	public SlidingMenuView getSlidingMenuView() {
		return mSlidingMenuView;
	}

	/**
	 * Exposes the single filter that startSubActivity keeps pointed at the current child.
	 */
	public RepairOrderFilter getBottomMenuPopFilter() {
		return bottomMenuPopFilter;
	}

	/**
	 * Callers must set mCurrentIndex first, because it is passed to the filter here. The class
	 * name acts as the manager id, so starting the same class again reuses that entry. Every child
	 * class has to implement FilterCommitListener, or the cast below throws ClassCastException.
	 */
	private void startSubActivity(Class<?> clz) {
		curActivityName = clz.getName();
		bottomMenuPopFilter.initForActivity(curActivityName, mCurrentIndex);
		
		Intent intent = new Intent(this, clz);
		intent.putExtra("QPI TASK FROM EXTRA NAME", "1");
		if(!AppUtils.isEmpty(isFromChatList)){
			intent.putExtra("isfromchatlist", isFromChatList);
		}
		Window window = getLocalActivityManager().startActivity(clz.getName(), intent);
		View content = window.getDecorView();
		// The body is emptied before the new decor view is added, because a view can have only one
		// parent and the body shows one child at a time.
		mTabcontent.removeAllViews();
		mTabcontent.addView(content);
		final Activity current = getLocalActivityManager().getActivity(clz.getName());
		// send intent to fragment to let them load data 
		if(current instanceof IntentCallback){
			((IntentCallback) current).onIntent(null);
		}
		bottomMenuPopFilter.setTaskInterface((FilterPopupWindow.FilterCommitListener) current);
		//make sure no focus view when switch between tabs
		content.setFocusable(true);
		content.setFocusableInTouchMode(true);
		content.requestFocus();
	}

	/**
	 * Called after a successful sync. It broadcasts the refresh and close-tips actions, then
	 * recounts the tabs.
	 */
	private void refreshData() {
		Intent intent = new Intent("REFRESH DATA ACTION");
		sendBroadcast(intent);
		Intent closeTipsIntent = new Intent("CLOSE REFRESH TIPS ACTION");
		sendBroadcast(closeTipsIntent);
		SharedPreferences settings = QPIApplication.sharedPreferences;
		settings.getString("syncDate", null);
		new LoadTaskCountTask().execute();
	}

	/**
	 * Listens for two actions: the finish action closes this screen and the task-number action
	 * recounts the tabs.
	 */
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("FINISH ACTIVITY BROADCAST ACTION");
		filter.addAction("REFRESH_TASK_NUMBER_ACTION");
		registerReceiver(mBroadcastReceiver, filter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("FINISH ACTIVITY BROADCAST ACTION".equals(action)) {
				// Result 405 is set before finish, so the caller receives it. onTaskFinished sends
				// this same broadcast, so the screen closes after the login screen has been
				// requested.
				QPIMaintainActivity.this.setResult(405);
				finish();
			}else if ("REFRESH_TASK_NUMBER_ACTION".equals(action)) {
				new LoadTaskCountTask().execute();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so this screen closes only through one of the finish paths.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// disable back button
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs a CallbackTask with argument -1 and this activity passed in; onTaskStarted and
	 * onTaskFinished below take care of the disconnect and the return to login.
	 */
	public void disconnectNotice() {
		CallbackTask task = new CallbackTask(this);
		task.execute(-1);
	}

	/**
	 * Each progress case expects msg to be digits followed by one trailing character. For example
	 * "80%" is cut to "80", parsed to 80 and set as the progress. Any other shape makes
	 * Integer.valueOf throw, and only case 38 catches that. Cases 53, 68, 69 and 404 all dismiss
	 * the dialog, show a toast, disconnect, set result 405 and finish.
	 */
	@Override
	public void onMessage(int what, String msg, Object obj) {
		// progress and result messages sent by the sync task
		switch (what) {
		case 31:
			if(!this.isFinishing()){
				mProgressDialog.dismiss();
			}
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing() && !this.isFinishing()) {
				mAttachmentDialog.dismiss();
			}
			// Keeps the handler that the exit button of case 57 uses to send message 39.
			mChildHandler = AppUtils.createChildHandler(this, this);
			break;
		case 32:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.please_wait_for_a_sec));
			break;
		case 33:
			Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
			AppUtils.checkWifiOrPrompt(this);
			break;
		case 38: {
			String progress = "";
			// Example: an obj of "37%" gives 37. A null obj leaves an empty string, substring(0,
			// -1) throws, and the catch shows 50 instead.
			if (obj != null) {
				progress = (String) obj;
			}
			int percent;
			try {
				percent = Integer.valueOf(progress.substring(0, progress.length() - 1));
			} catch (Exception e) {
				e.printStackTrace();
				percent = 50;
			}
			String currentProgress = getString(R.string.upload_current_progress, percent + "%");
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(percent);
			break;
		}
		case 48: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.download_repair_user_in_progress));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 50:
			mProgressDialog.setTitle(getString(R.string.upgrade_in_progress));
			break;
		case 51: {
			String path = "";
			if (obj != null) {
				path = (String) obj;
			}
			// Opens the file only when the path is non-empty.
			if (path != null && !TextUtils.isEmpty(path)) {
				AppUtils.openFile(path, this);
			}
			break;
		}
		case 52:
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing() && !this.isFinishing()) {
				mAttachmentDialog.dismiss();
			}
			if (mProgressDialog != null && mProgressDialog.isShowing() && !this.isFinishing()) {
				mProgressDialog.dismiss();
			}
			// Runs after both dialogs are dismissed, so the refreshed lists and counts appear
			// behind the success dialog.
			refreshData();
			AppUtils.showSyncSuccessDialog(this);
			break;
		case 53:
			if (!isFinishing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
			disconnectNotice();
			setResult(405);
			finish();
			break;
		case 54: {
			if(!this.isFinishing()){
				mProgressDialog.setTitle(R.string.please_wait_for_a_sec);
				mProgressDialog.setMessage("");
				mProgressDialog.show();
			}
			break;
		}
		case 56:
			mProgressDialog.setButtonsVisible(false);
			break;
		case 57: {
			// Resets the bar to 0 and turns on an exit button. That button signals the child
			// handler if it is set, and hides the buttons either way.
			String currentProgress = getString(R.string.upload_current_progress, 0);
			mProgressDialog.setTitle(getString(R.string.upload_attachment));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(0);
			mProgressDialog.setButtonsVisible(true);
			mProgressDialog.setOkButton(getString(R.string.exit),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mChildHandler != null) {
								mChildHandler.sendEmptyMessage(39);
							}
							mProgressDialog.setButtonsVisible(false);
						}
					});
			break;
		}
		case 63:
			// Unlike the other terminal cases it opens the authorize screen and does not call
			// disconnectNotice before finishing with result 405.
			startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
			if( mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			setResult(405);
			finish();
			break;
		case 68:
			if (!isFinishing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
			disconnectNotice();
			setResult(405);
			finish();
			break;
		case 69:
			if (!isFinishing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
			disconnectNotice();
			setResult(405);
			finish();
			break;
		case 70:
			if (mProgressDialog != null && mProgressDialog.isShowing() && !this.isFinishing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
			break;
		case 75:
			if (!isFinishing()) {
				mProgressDialog.dismiss();
			}
			AppUtils.showTimeErrorDialog(this);
			break;
		case 79: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.download_definition));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 80: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.download_cate));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 84: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.download_action));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 85: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.download_equip_remind));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 95: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.download_service));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 98: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.load_authorized_building));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 99: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.load_authorized_location));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 101:
			if (!isFinishing()) {
				// Dismisses through AppUtils.dismissDialog, unlike the other cases, and leaves the
				// screen open after the toast.
				AppUtils.dismissDialog(mProgressDialog);
			}
			Toast.makeText(this, R.string.submit_location_failed, Toast.LENGTH_LONG).show();
			break;
		case 102: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.download_cate_remind));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 103: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.download_good_remind));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 104: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.download_project_goods_text));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 105: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.download_good_detail_remind));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 106: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.download_satisfaction));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 109: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.download_department));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 112: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.upload_repaird_order_in_progress));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 113: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.upload_repaird_record_in_progress));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 119: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.download_repaird_order_in_progress));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 131: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.download_fault_code_remind));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 132: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.download_info_by_project_remind));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 134: {
			String currentProgress = getString(R.string.download_current_progress, msg);
			mProgressDialog.setTitle(getString(R.string.download_user_condition));
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(Integer.valueOf(msg.substring(0, msg.length() - 1)));
			break;
		}
		case 404:
			if (!isFinishing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
			disconnectNotice();
			setResult(405);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onTaskStarted(Integer poNum) {
		PushController.stopPush(this);
		XmppManager.sendState("1");
		XmppManager.clearSavedAccount();
	}

	@Override
	public void onTaskFinished(Integer poNum) {
		// Clears the static connection, then broadcasts the finish action so this screen and any
		// other registered screens close, and finally starts the login screen.
		XmppManager.mXMPPConnection = null;
		Intent intent = new Intent(QPIApplication.context, QPILoginActivity.class);
		sendBroadcast(new Intent("FINISH ACTIVITY BROADCAST ACTION"));
		startActivity(intent);
	}
	
	/**
	 * Each run needs a new instance, because an AsyncTask can be executed only once. The resolver
	 * is captured when the task is built; the queries run in doInBackground and the labels are
	 * written in onPostExecute on the main thread.
	 */
	private class LoadTaskCountTask extends AsyncTask<Void, Void, Integer[]>{

		private ContentResolver contentResolver;
		
		public LoadTaskCountTask(){
			contentResolver = getContentResolver();
		}
		
		@Override
		protected Integer[] doInBackground(Void... params) {
			return queryTaskCounts(params);
		}

		@Override
		protected void onPostExecute(Integer[] result) {
			updateCountLabels(result);
		}

		/**
		 * Runs seven queries on the joined order and definition URI and stores each cursor's row
		 * count, or 0 for a null cursor. The slot order is not the query order: pending goes to 0,
		 * to-be-executed to 2 and unexecuted to 1. The user id comes from the preferences here,
		 * while the draft query uses mUserId, which is read from the same key.
		 */
		protected Integer[] queryTaskCounts(Void... params) {
			
			/*
			 * indexes mapping:
			 * 0 pendingCount
			 * 1 done task count
			 * 2 closingCount
			 * 3 sendOutCount
			 * 4 doneRepairOtherCount
			 * 5 disposeOrderCount
			 * 6 draftCount
			 */
			Integer[] items = new Integer[] { 0, 0, 0, 0, 0, 0, 0 };
			String userID = QPIApplication.sharedPreferences.getString("userId", "");
			// get the count of pending repair orders
			StringBuilder pendingOrderSelection = new StringBuilder();
			// Pending and to-be-executed differ by receiptState <> '3' against = '3'; pending also
			// excludes status '6' and '4'.
			pendingOrderSelection.append("currId = '" + userID + "'  AND qpi_repair_order.currUserId = '" + userID
					+ "'  AND qpi_definition.subAction <> ''  AND qpi_repair_order.receiptState <> '3' AND status NOT IN ('6','4')");
			Cursor pendingOrderCursor = contentResolver.query(QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, null,
					pendingOrderSelection.toString(), null, null);
			items[0] = pendingOrderCursor != null ? pendingOrderCursor.getCount() : 0;
			if (pendingOrderCursor != null) {
				pendingOrderCursor.close();
			}
			// get the count of to-be-executed tasks
			StringBuilder executedTaskSelection = new StringBuilder();
			executedTaskSelection.append("currId = '" + userID + "'  AND qpi_repair_order.currUserId = '" + userID
					+ "'  AND qpi_definition.subAction <> ''  AND qpi_repair_order.receiptState = '3' ");
			Cursor executedTaskCursor = contentResolver.query(QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, null,
					executedTaskSelection.toString(), null, null);
			items[2] = executedTaskCursor != null ? executedTaskCursor.getCount() : 0;
			if (executedTaskCursor != null) {
				executedTaskCursor.close();
			}
			// get the count of unexecuted tasks 
			StringBuilder undoTaskSelection = new StringBuilder();
			// This count of orders with an empty subAction goes into slot 1, which
			// updateCountLabels shows on the done-task label.
			undoTaskSelection.append("currId = '" + userID + "'  AND qpi_repair_order.currUserId = '" + userID
					+ "'  AND qpi_definition.subAction = '' ");
			Cursor undoTaskCursor = contentResolver.query(QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, null,
					undoTaskSelection.toString(), null, null);
			items[1] = undoTaskCursor != null ? undoTaskCursor.getCount() : 0;
			if (undoTaskCursor != null) {
				undoTaskCursor.close();
			}
			
			//disposed orders count
			StringBuilder disposeOrderSelection = new StringBuilder();
			// Orders whose currId is another user but whose currUserId is this user, with an empty
			// subAction and any status except '6'.
			disposeOrderSelection.append("currId <> '" + userID + "'  AND qpi_repair_order.currUserId = '" + userID
					+ "'  AND qpi_definition.subAction = '' AND status <> '6'");
			Cursor disposeOrderCursor = contentResolver.query(QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, null,
					disposeOrderSelection.toString(), null, null);
			items[5] = disposeOrderCursor != null ? disposeOrderCursor.getCount() : 0;
			if (disposeOrderCursor != null) {
				disposeOrderCursor.close();
			}
			
			// get the count of orders finished by others
			StringBuilder definitionSelection = new StringBuilder();
			// Same user conditions as the previous query, but filtered by definitionId '4' rather
			// than by subAction.
			definitionSelection.append("currId <> '" + userID + "'  AND qpi_repair_order.currUserId = '" + userID
					+ "'  AND qpi_definition.definitionId = '4' AND status <> '6'");
			Cursor definitionCursor = contentResolver.query(QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, null,
					definitionSelection.toString(), null, null);
			items[4] = definitionCursor != null ? definitionCursor.getCount() : 0;
			if (definitionCursor != null) {
				definitionCursor.close();
			}

			// get task send out count
			StringBuilder transferSelection = new StringBuilder();
			// Adds ownerId equal to the user and excludes receiptState '4' and '5' as well as
			// status '6' and '4'.
			transferSelection.append("currId <> '" + userID + "'  AND qpi_repair_order.currUserId = '" + userID
					+ "'  AND qpi_repair_order.ownerId = '" + userID
					+ "' AND qpi_repair_order.receiptState NOT IN ('4','5') AND status NOT IN ('6','4')");
			Cursor transferCursor = contentResolver.query(QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, null,
					transferSelection.toString(), null, null);
			items[3] = transferCursor != null ? transferCursor.getCount() : 0;
			if (transferCursor != null) {
				transferCursor.close();
			}
			//draft count
			String selection = "currUserId = '" + mUserId + "'  AND status='4'";
			Cursor draftCursor = contentResolver.query(QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, null,
					selection, null, null);
			items[6] = draftCursor != null ? draftCursor.getCount() : 0;
			if (draftCursor != null) {
				draftCursor.close();
			}
			
			return items;
		}

		/**
		 * Each label is its resource text followed by the count in brackets; for example counts[0]
		 * = 3 puts "(3)" after the pending-order text. The array has to hold seven entries in the
		 * slot order set by queryTaskCounts.
		 */
		protected void updateCountLabels(Integer[] counts) {
			super.onPostExecute(counts);
			String doneTaskString = mResources.getString(R.string.done_task) + "(" + counts[1] + ")";
			mTvDoneTask.setText(doneTaskString);
			String problemString = mResources.getString(R.string.pendig_order) + "(" + counts[0] + ")";
			mTvProblemTrace.setText(problemString);
			String expectedString = mResources.getString(R.string.to_be_expected) + "(" + counts[2] + ")";
			mTvExpected.setText(expectedString);
			String transferString = mResources.getString(R.string.task_send_out) + "(" + counts[3] + ")";
			mTvTaskSendOut.setText(transferString);
			String definitionOverString = mResources.getString(R.string.done_repair_other) + "(" + counts[4] + ")";
			mTvDoneRepairOther.setText(definitionOverString);
			String disposeOrderString = mResources.getString(R.string.dispose_order_finished) + "(" + counts[5] + ")";
			mTvDisposeOrder.setText(disposeOrderString);
			String draftString = mResources.getString(R.string.draft)+"("+counts[6]+")";
			mTvDraft.setText(draftString);
		}
		
	}
}
