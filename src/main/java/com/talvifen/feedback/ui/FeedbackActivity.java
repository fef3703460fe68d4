/*
 * Hosts a sidebar-driven tab container. Tapping one of four left-sidebar entries starts a child
 * activity through the LocalActivityManager and swaps its decor view into the sliding body. The
 * right sidebar either launches a background FeedbackSyncWorker or wipes the current user's
 * feedback data from the content provider. The worker reports progress through onMessage, which
 * drives a progress dialog and an attachment-upload dialog and can reply through mChildHandler.
 * TaskCountTask re-counts feedback orders on a pool thread and writes the two counts into sidebar
 * labels; it runs at creation, after clearing, after a finished sync and on a refresh broadcast.
 */
package com.talvifen.feedback.ui;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import com.talvifen.feedback.util.FeedbackSyncWorker;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.Size;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.TaskCallback;
import com.selnedor.openfire.xmpp.XmppManager;
import com.melvirex.xiaomi.PushController;

/**
 * Silences lint's API-level check for the whole class, which covers calls such as
 * AsyncTask.executeOnExecutor.
 */
@SuppressLint("NewApi")
public class FeedbackActivity extends ActivityGroup implements MessageRunnable.MessageListener2, TaskCallback {
	/**
	 * Tab indices held in mCurrentIndex. selectTab restarts a child activity only when the clicked
	 * tab's index differs from the stored one.
	 */
	private final int PENDING_TASK_INDEX = 0;
	private final int DONE_TASK_INDEX = 2;
	private final int PROBLEM_TRACE_INDEX = 4;
	private final int DONE_FEEDBACK_INDEX = 5;
	private final int CLOSED_FEEDBACK_INDEX = 6;
	/**
	 * Container inside the sliding menu. startTabActivity empties it and adds the current child's
	 * decor view, so it holds at most one tab view.
	 */
	private ViewGroup mTabcontent = null;
	
	private TextView mTvDoneTask = null;
	private LinearLayout mDoneTaskLayout = null;
	
	private TextView mTvProblemTrace = null;
	private LinearLayout mProblemTraceLayout = null;
	
	private TextView mTvDoneFeedback = null;
	private LinearLayout mDoneFeedbackLayout = null;
	
	private TextView mTvClosedFeedback = null;
	private LinearLayout mClosedFeedbackLayout = null;
	
	/**
	 * Right-sidebar entries. Both are routed to onRightSideBarLayoutClickedListener rather than to
	 * selectTab.
	 */
	private LinearLayout mSynLayout = null;
	private LinearLayout mClearLayout = null;
	
	/**
	 * Assigned in onCreate before selectTab runs, because selectTab and updateTabTitles read
	 * colours and strings from it.
	 */
	private Resources mResources = null;
	/**
	 * Starts at 0, which matches no clickable tab. The first selectTab call in onCreate therefore
	 * sees 4 != 0 and starts the problem-trace activity through startTabActivity.
	 */
	private int mCurrentIndex = 0;
	/**
	 * Created or reused only by showProgressDialogById in onMessage cases 54, 50, 66, 67, 98 and
	 * 99. The cases that call setMessage or dismiss on it directly rely on one of those having run
	 * first.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Built in case 38 together with the four widgets below. While it is showing, later case 38
	 * and 49 messages reuse those widgets instead of inflating new ones.
	 */
	private AlertDialog mAttachmentDialog = null;
	private TextView mAttachmentMessage;
	private TextView mAttachmentProcess;
	private TextView mAttachmentPercentage;
	private ProgressBar mAttachmentProcessBar;
	/**
	 * Worker-side handler taken from the FeedbackSyncWorker. The attachment dialog's exit button
	 * sends code 39 through it.
	 */
	private Handler mChildHandler = null;
	private TextView tvSyncTime = null;
	/**
	 * Read from the application's shared preferences in initViews. The clear action and its
	 * version reset use it in their selections.
	 */
	private String mUserAccount = null;
	private String mUserId = null;
	/**
	 * Request code matched in onActivityResult; other request codes are ignored there.
	 */
	private final int REQUEST_EXIT_ACTIVITY = 2326;
	
	/**
	 * Per-account helper built from mMyAccount in initViews. The clear action removes chats of one
	 * type through it.
	 */
	private DatabaseHelper sqliteManage=null;
	
	/**
	 * Static so getSlidingMenuView can return it without an instance. Each new instance's
	 * initViews overwrites it.
	 */
	private static SlidingMenuView mSlidingMenuView = null;
	private String mMyAccount;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		// Must run before onConfigurationChanged, which reads the six sidebar layouts that
		// initViews looks up.
		initViews();
		// Called by hand so the sidebar sizing also applies at first launch, not only on a later
		// configuration change.
		onConfigurationChanged(getResources().getConfiguration());
		
		startTabActivity(ProblemTrackActivity.class);
		mResources = getResources();
		selectTab(mProblemTraceLayout);
		// Paired with unregisterReceiver in onDestroy.
		registerBroadcastReceiver();
		// Fills the sidebar counters once at start-up.
		new TaskCountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A 405 result also starts CallbackTask before finishing. A 2324 result only finishes, and
		// any other result code leaves the activity open.
		if (requestCode == REQUEST_EXIT_ACTIVITY) {
			if (resultCode == 405) {
				startTaskCountRefresh();
				finish();
			} else if (2324 == resultCode) {
				finish();
			}
		}

	}

	/**
	 * Picks a sizing mode for the six sidebar entries. In landscape they always share space by
	 * weight. In portrait they take the drawable's height unless seven of them exceed the screen.
	 * Example: with a 100 px drawable on a 600 px screen, 700 > 600, so height becomes 0 and
	 * weight 1. On an 800 px screen the height stays 100 and the weight is 0.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int height = 0;
		boolean bUseWeight = false;
		Size size = AppUtils.getScreenSize(FeedbackActivity.this);
		if(size.height < size.width) {
			bUseWeight = true;
		} else {
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.sidebar_click);
			if(bm != null) {
				height = bm.getHeight();
			} else {
				// Fallback height when the drawable cannot be decoded.
				height = 80;
			}
			if(height * 7 > size.height) {
				bUseWeight = true;
				height = 0;
			}
		}
		
		updateSideBarLayout(mProblemTraceLayout, height, bUseWeight ? 1 : 0);
		updateSideBarLayout(mDoneTaskLayout, height, bUseWeight ? 1 : 0);
		updateSideBarLayout(mDoneFeedbackLayout, height, bUseWeight ? 1 : 0);
		updateSideBarLayout(mClosedFeedbackLayout, height, bUseWeight ? 1 : 0);
		updateSideBarLayout(mSynLayout, height, bUseWeight ? 1 : 0);
		updateSideBarLayout(mClearLayout, height, bUseWeight ? 1 : 0);
	}
	
	/**
	 * The cast requires each entry's parent to be a LinearLayout. Height 0 with weight 1 makes the
	 * entries split the free space evenly.
	 */
	private void updateSideBarLayout(LinearLayout layout, int height, int weight) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
		params.height = height;
		params.weight = weight;
		layout.setLayoutParams(params);
	}
	
	private void initViews() {
		// Read first because the DatabaseHelper below is opened for this account; if the
		// preference is missing, the account is the empty default.
		mMyAccount = com.selnedor.util.AppUtils.getStringPref(this, "account_pn", "");
		mSlidingMenuView = (SlidingMenuView) findViewById(R.id.sliding_menu_view);
		// Looked up inside the sliding menu view rather than the whole window.
		mTabcontent = (ViewGroup) mSlidingMenuView.findViewById(R.id.sliding_body);
		
		mTvDoneTask = (TextView) findViewById(R.id.tvDoneTask);
		mDoneTaskLayout = (LinearLayout) findViewById(R.id.done_task_layout);
		mDoneTaskLayout.setClickable(true);
		mDoneTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);
		
		sqliteManage=new DatabaseHelper(this,mMyAccount);
		
		mTvProblemTrace = (TextView) findViewById(R.id.tvProblemTrace);
		mProblemTraceLayout = (LinearLayout) findViewById(R.id.problem_trace_layout);
		mProblemTraceLayout.setClickable(true);
		mProblemTraceLayout.setOnClickListener(onSideBarLayoutClickedListener);
		
		mTvDoneFeedback = (TextView) findViewById(R.id.tvDoneFeedback);
		mDoneFeedbackLayout = (LinearLayout) findViewById(R.id.done_feedback_layout);
		mDoneFeedbackLayout.setClickable(true);
		mDoneFeedbackLayout.setOnClickListener(onSideBarLayoutClickedListener);
		
		mTvClosedFeedback = (TextView) findViewById(R.id.tvClosedFeedback);
		mClosedFeedbackLayout = (LinearLayout) findViewById(R.id.closed_feedback_layout);
		mClosedFeedbackLayout.setClickable(true);
		mClosedFeedbackLayout.setOnClickListener(onSideBarLayoutClickedListener);
		
		mSynLayout = (LinearLayout) findViewById(R.id.syn_layout);
		mSynLayout.setClickable(true);
		mSynLayout.setOnClickListener(onRightSideBarLayoutClickedListener);
		
		mClearLayout = (LinearLayout) findViewById(R.id.clear_data);
		mClearLayout.setClickable(true);
		mClearLayout.setOnClickListener(onRightSideBarLayoutClickedListener);
		
		tvSyncTime = (TextView) findViewById(R.id.tvSynTime);
		
		// userAccount falls back to null and userId to an empty string when the preferences hold
		// no value.
		SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
		mUserAccount = sharedPreferences.getString("userAccount", null);
		mUserId = sharedPreferences.getString("userId", "");
	}

	/**
	 * Marks the clicked entry selected, colours its label and deselects and greys the other three.
	 * It always broadcasts a close of the right bar. A view that is none of the four entries is
	 * only marked selected.
	 */
	private void selectTab(View v) {
		final int unSelectColor = mResources.getColor(android.R.color.tertiary_text_light);
		v.setSelected(true);
		
		int selectedColor = mResources.getColor(R.color.side_bar_color_selected);
		
		if (v == mDoneTaskLayout) {
			mTvDoneTask.setTextColor(selectedColor);
			if (DONE_TASK_INDEX != mCurrentIndex) {
				mCurrentIndex = DONE_TASK_INDEX;
				startTabActivity(DoneTaskActivity.class);
			}
			mProblemTraceLayout.setSelected(false);
			mDoneFeedbackLayout.setSelected(false);
			mClosedFeedbackLayout.setSelected(false);
			mTvProblemTrace.setTextColor(unSelectColor);
			mTvDoneFeedback.setTextColor(unSelectColor);
			mTvClosedFeedback.setTextColor(unSelectColor);
			sendBroadcast(new Intent("CLOSE RIGHT BAR BROADCAST ACTION"));
			
		} else if (v == mProblemTraceLayout) {
			mTvProblemTrace.setTextColor(selectedColor);
			if (PROBLEM_TRACE_INDEX != mCurrentIndex) {
				mCurrentIndex = PROBLEM_TRACE_INDEX;
				startTabActivity(ProblemTrackActivity.class);
			}
			mDoneTaskLayout.setSelected(false);
			mDoneFeedbackLayout.setSelected(false);
			mClosedFeedbackLayout.setSelected(false);
			mTvDoneTask.setTextColor(unSelectColor);
			mTvDoneFeedback.setTextColor(unSelectColor);
			mTvClosedFeedback.setTextColor(unSelectColor);
			sendBroadcast(new Intent("CLOSE RIGHT BAR BROADCAST ACTION"));
			
		} else if (v == mDoneFeedbackLayout) {
			mTvDoneFeedback.setTextColor(selectedColor);
			if (DONE_FEEDBACK_INDEX != mCurrentIndex) {
				mCurrentIndex = DONE_FEEDBACK_INDEX;
				startTabActivity(DoneFeedbackActivity.class);
			}
			mDoneTaskLayout.setSelected(false);
			mProblemTraceLayout.setSelected(false);
			mClosedFeedbackLayout.setSelected(false);
			mTvDoneTask.setTextColor(unSelectColor);
			mTvProblemTrace.setTextColor(unSelectColor);
			mTvClosedFeedback.setTextColor(unSelectColor);
			sendBroadcast(new Intent("CLOSE RIGHT BAR BROADCAST ACTION"));
			
		} else if (v == mClosedFeedbackLayout) {
			mTvClosedFeedback.setTextColor(selectedColor);
			if (CLOSED_FEEDBACK_INDEX != mCurrentIndex) {
				mCurrentIndex = CLOSED_FEEDBACK_INDEX;
				startTabActivity(CloseFeedbackActivity.class);
			}
			mDoneTaskLayout.setSelected(false);
			mProblemTraceLayout.setSelected(false);
			mDoneFeedbackLayout.setSelected(false);
			mTvDoneTask.setTextColor(unSelectColor);
			mTvProblemTrace.setTextColor(unSelectColor);
			mTvDoneFeedback.setTextColor(unSelectColor);
			sendBroadcast(new Intent("CLOSE RIGHT BAR BROADCAST ACTION"));
		} 
	}
	
	/**
	 * After the tab switch, broadcasts a close of the left sliding panel.
	 */
	private View.OnClickListener onSideBarLayoutClickedListener = new View.OnClickListener() {
		public void onClick(View v) {
			selectTab(v);
			Intent intent = new Intent("CLOSE LEFT BAR BROADCAST ACTION");
			sendBroadcast(intent);
		}
	};
	
	/**
	 * For sync, only a connected non-WiFi network triggers a confirmation dialog; with WiFi or no
	 * network at all, startSync runs at once. Clear always asks for confirmation first.
	 */
	private View.OnClickListener onRightSideBarLayoutClickedListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == mSynLayout) {
				Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
				sendBroadcast(intent);
				boolean isWifiConnected = AppUtils.isWifiConnected(FeedbackActivity.this);
				if (com.selnedor.util.AppUtils.isNetworkConnected(FeedbackActivity.this)) {
					if (!isWifiConnected) {
						AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
						builder.setTitle(R.string.syn_without_wifi);
						builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startSync();
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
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
			} else if (v == mClearLayout) {
				Intent intent = new Intent("CLOSE RIGHT BAR BROADCAST ACTION");
				sendBroadcast(intent);
				AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
				builder.setMessage(R.string.data_will_be_deleted);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ContentResolver contentResolver = getContentResolver();
						// Removes every feedback user row, the current user's orders and records,
						// and other users' orders in states 3 and 4. It also removes this
						// account's feedback attachments and stored chats of the feedback message
						// type.
						contentResolver.delete(QPIPhoneProvider.FEEDBACK_USERS_URI, null, null);
						contentResolver.delete(QPIPhoneProvider.FEEDBACK_ORDER_URI, "currUserId='" + mUserId + "'", null);
						contentResolver.delete(QPIPhoneProvider.FEEDBACK_ORDER_URI, "currId<> '" + mUserId + "' AND state IN (3, 4)", null);
						contentResolver.delete(QPIPhoneProvider.FEEDBACK_RECORD_URI, "currUserId='" + mUserId + "'", null);
						// Single quotes in the account are doubled to keep the SQL literal intact;
						// String.valueOf turns a null account into the text "null".
						contentResolver.delete(QPIPhoneProvider.TASK_ATTACHMENTS_URI, "userAccount='" + String.valueOf(mUserAccount).replace("'", "''") + "'" + " AND attachmentType='ATTACHMENT_FEEDBACK'", null);
						sqliteManage.deleteChatByType("feedback_deal_message");
						
						ContentValues contentValues = new ContentValues();
						// Resets the stored feedbackOrderVersion for this account to a fixed
						// value.
						contentValues.put("version", "20120408000000000");
						contentResolver.update(QPIPhoneProvider.QPI_VERSION_URI, contentValues, " userAccount = '" + String.valueOf(mUserAccount).replace("'", "''") + "'" + " AND type = 'feedbackOrderVersion' ", null);
						
						SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
						// commit writes synchronously, so the flag is stored before the refresh
						// broadcast below goes out.
						editor.putBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, false);
						editor.commit();
						Intent intent = new Intent("REFRESH DATA ACTION");
						sendBroadcast(intent);
						// Recounts so the sidebar labels reflect the emptied tables.
						new TaskCountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						Toast.makeText(FeedbackActivity.this, R.string.data_has_been_deleted, Toast.LENGTH_SHORT).show();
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
	 * Clears the IS_UPDATED_TASK flag, asks listeners to refresh and runs the worker on its own
	 * thread. The worker reports back through onMessage because this activity is passed as its
	 * listener.
	 */
	private void startSync() {
		SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
		editor.putBoolean(AppConstants.IS_UPDATED_TASK, false);
		editor.commit();
		sendBroadcast(new Intent("CLOSE RIGHT BAR BROADCAST ACTION"));
		sendBroadcast(new Intent("REFRESH DATA ACTION"));
		FeedbackSyncWorker feedbackSyncWorker = new FeedbackSyncWorker(FeedbackActivity.this, FeedbackActivity.this);
		new Thread(feedbackSyncWorker).start();
		// Read right after the thread starts; case 31 later replaces it with the retry worker's
		// handler.
		mChildHandler = feedbackSyncWorker.mChildHandler;
	}
	
	/**
	 * Returns the view from the most recently created instance, or null before any onCreate.
	 */
	public static SlidingMenuView getSlidingMenuView() {
		return mSlidingMenuView;
	}
	
	/**
	 * Uses the class name as the LocalActivityManager id, so repeated starts of the same class
	 * share one id. Requesting focus on the new view lets the child receive key and touch focus.
	 */
	private void startTabActivity(Class<?> activity) {
		Intent intent = new Intent(this, activity);
		intent.putExtra("QPI TASK FROM EXTRA NAME", "0");
		Window window = getLocalActivityManager().startActivity(activity.getName(), intent);
		View tabView = window.getDecorView();
		mTabcontent.removeAllViews();
		mTabcontent.addView(tabView);
		tabView.setFocusable(true);
		tabView.setFocusableInTouchMode(true);
		tabView.requestFocus();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Broadcasts a data refresh, updates the sync label and recounts. syncDate is stored as a
	 * millisecond string; a null value shows the not_sync text, and a non-numeric value makes
	 * Long.parseLong throw.
	 */
	private void refreshSyncTime() {
		sendBroadcast(new Intent("REFRESH DATA ACTION"));
		sendBroadcast(new Intent("CLOSE REFRESH TIPS ACTION"));
		String syncTime = QPIApplication.sharedPreferences.getString("syncDate", null);
		if (syncTime == null) {
			tvSyncTime.setText(AppUtils.getResString(FeedbackActivity.this, R.string.not_sync));
		} else {
			tvSyncTime.setText(AppUtils.formatMillis(Long.parseLong(syncTime), "MM-dd HH:mm"));
		}
		new TaskCountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Listens for FINISH ACTIVITY BROADCAST ACTION and REFRESH_TASK_NUMBER_ACTION only; both are
	 * handled in mBroadcastReceiver.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("FINISH ACTIVITY BROADCAST ACTION");
		intentFilter.addAction("REFRESH_TASK_NUMBER_ACTION");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes Back so it never closes this activity. Other keys go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs CallbackTask on the pool executor with this activity as its callback target.
	 */
	public void startTaskCountRefresh() {
		CallbackTask callbackTask = new CallbackTask(this);
		callbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	// Progress and result notifications sent by the sync worker
	@Override
	public void onMessage(int what, String message, Object obj) {
		switch (what) {
		// The text-only cases like this one only update the progress dialog's message, so they
		// need mProgressDialog to be already assigned.
		case 32:
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.please_wait_for_a_sec));
			break;
		
		// Shows a toast and a WiFi prompt but leaves any progress dialog open.
		case 33:
			Toast.makeText(FeedbackActivity.this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
			AppUtils.checkWifiOrPrompt(FeedbackActivity.this);
			break;
		
		// showProgressDialogById receives the current dialog and returns the one to keep, so later
		// cases update the same object.
		case 54:
			mProgressDialog = AppUtils.showProgressDialogById(FeedbackActivity.this, -1, R.string.login_in_progress, true, false, mProgressDialog);
			break;
			
		case 47:
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.dealing_with_data));
			break;
			
		// Success path: closes both dialogs, then refreshSyncTime updates the label and recounts
		// before the success dialog appears.
		case 52:
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentDialog.dismiss();
			}
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			
			refreshSyncTime();
			AppUtils.showSyncSuccessDialog(FeedbackActivity.this);
			break;
			
		// Failure path: builds a fresh worker before the dialog. Retry starts it on a new thread,
		// and cancel just closes the dialog. mChildHandler is switched to this worker before it
		// starts.
		case 31: 
			mProgressDialog.dismiss();
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentDialog.dismiss();
			}
			final FeedbackSyncWorker syncWorker = new FeedbackSyncWorker(FeedbackActivity.this, FeedbackActivity.this);
			new AlertDialog.Builder(FeedbackActivity.this)
			.setTitle(R.string.syc_failed)
			.setMessage(R.string.syc_failed)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					new Thread(syncWorker).start();
				}
			}).setNegativeButton(R.string.cancel, null).show();
			mChildHandler = syncWorker.mChildHandler;
			break;

		case 40: 
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.download_feedback_order_in_progress));
			break;

		case 41: 
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.download_feedback_record_in_progress));
			break;
		case 43: 
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.download_attachment));
			break;
		
		case 44: 
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.download_qpi_in_progress));
			break;
			
		case 36: 
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.upload_new_qpi_in_progress));
			break;
			
		case 34: 
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.upload_feedback_order_in_progress));
			break;
		case 35: 
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.upload_feedback_record_in_progress));
			break;
			
		// obj carries the attachment text, with null shown as empty. Each event resets the
		// counter, percentage and bar to 0. The dialog is created on the first event and reused
		// while it stays open.
		case 38:
			String info = obj != null ? (String)obj : "";
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.upload_attachment));
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentMessage.setText(info);
				mAttachmentProcess.setText("0");
				mAttachmentPercentage.setText("0%");
				mAttachmentProcessBar.setProgress(0);
			} else {
				View view = View.inflate(FeedbackActivity.this, R.layout.processdialog, null);
				mAttachmentMessage = (TextView)view.findViewById(R.id.message);
				mAttachmentProcess = (TextView)view.findViewById(R.id.process);
				mAttachmentPercentage = (TextView)view.findViewById(R.id.percentage);
				mAttachmentProcessBar = (ProgressBar)view.findViewById(R.id.progress_horizontal);
				mAttachmentMessage.setText(info);
				mAttachmentProcess.setText("0");
				mAttachmentPercentage.setText("0%");
				mAttachmentProcessBar.setProgress(0);
				mAttachmentDialog = new AlertDialog.Builder(FeedbackActivity.this).setView(view).setTitle(R.string.upload_attachment).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mChildHandler.sendEmptyMessage(39);
					}
				}).create();
				// Not cancelable, so only the exit button closes it; that button also sends code
				// 39 to the worker.
				mAttachmentDialog.setCancelable(false);
				mAttachmentDialog.show();
			}
			break;
		case 56:
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentDialog.dismiss();
			}
			break;
		case 57:
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.upload_attachment));
			break;
		case 58:
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.upload_mission));
			break;
		case 59:
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.upload_mission_detail));
			break;
		case 60:
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.download_mission_detail));
			break;
		case 61:
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.download_mission_attachment));
			break;
		case 62:
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.download_mission));
			break;
		// message is a whole-number percentage string. For "42" the counter shows 42, the label
		// shows 42% and the bar is set to 42. If the dialog is not showing, the update is skipped.
		case 49:
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentProcess.setText("" + message);
				mAttachmentPercentage.setText(message + "%");
				mAttachmentProcessBar.setProgress(Integer.parseInt(message));
			}
			break;
		
		case 48:
			mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.download_data_in_progress));
			break;
			
		// Dismisses progress and shows the time error dialog.
		case 75: 
			mProgressDialog.dismiss();
			AppUtils.showTimeErrorDialog(FeedbackActivity.this);
			break;
			
		case 50: 
			mProgressDialog = AppUtils.showProgressDialogById(FeedbackActivity.this, -1, R.string.upgrade_in_progress, true, false, mProgressDialog);
			break;
			
		// Opens the file only when obj gives a non-empty path.
		case 51: 
			String path = obj != null ? (String)obj : "";
			if (null != path && !TextUtils.isEmpty(path)) {
				AppUtils.openFile(path, FeedbackActivity.this);
			}
			break;
			
		// Uses the helper to close the progress dialog instead of calling dismiss on the field
		// directly.
		case 101: 
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(FeedbackActivity.this, R.string.submit_location_failed, Toast.LENGTH_LONG).show();
			break;

		// Session-ending pattern shared with cases 68, 69 and 404: close progress, toast, run
		// CallbackTask, return 405 and finish.
		case 53: 
			mProgressDialog.dismiss();
			Toast.makeText(FeedbackActivity.this, R.string.please_relogin, Toast.LENGTH_LONG).show();
			startTaskCountRefresh();
			setResult(405);
			finish();
			break;
			
		case 66: 
			mProgressDialog = AppUtils.showProgressDialogById(FeedbackActivity.this, -1, R.string.syning_company_task, true, false, mProgressDialog);
			break;
			
		case 67: 
			mProgressDialog = AppUtils.showProgressDialogById(FeedbackActivity.this, -1, R.string.begin_authorize, true, false, mProgressDialog);
			break;
			
		case 68: 
			mProgressDialog.dismiss();
			Toast.makeText(FeedbackActivity.this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
			startTaskCountRefresh();
			setResult(405);
			finish();
			break;
			
		case 69: 
			mProgressDialog.dismiss();
			Toast.makeText(FeedbackActivity.this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
			startTaskCountRefresh();
			setResult(405);
			finish();
			break;
			
		// Toast only; the progress dialog stays as it is.
		case 74: 
			Toast.makeText(FeedbackActivity.this, R.string.qpi_task_validate_fail, Toast.LENGTH_SHORT).show();
			break;
			
		case 71: 
			mProgressDialog.dismiss();
			Toast.makeText(FeedbackActivity.this, R.string.qpi_validate_fail, Toast.LENGTH_SHORT).show();
			break;
		
		case 404:
			mProgressDialog.dismiss();
			Toast.makeText(FeedbackActivity.this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
			startTaskCountRefresh();
			setResult(405);
			finish();
			break;
			
		case 98: 
			mProgressDialog = AppUtils.showProgressDialogById(FeedbackActivity.this, -1, R.string.load_authorized_building, true, false, mProgressDialog);
			break;
			
		case 99: 
			mProgressDialog = AppUtils.showProgressDialogById(FeedbackActivity.this, -1, R.string.load_authorized_location, true, false, mProgressDialog);
			break;
			
		// Opens the authorize screen, closes progress if it is showing, then finishes with result
		// 405.
		case 63: 
			startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			setResult(405);
			finish();
			break;
			
		// Null-checked dismissal, then a toast; the activity stays open.
		case 70: 
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(FeedbackActivity.this, R.string.server_problem, Toast.LENGTH_LONG).show();
			break;

		case 112: {
				mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.upload_repaird_order_in_progress));
				break;
		}

		case 113: {
				mProgressDialog.setMessage(AppUtils.getResString(FeedbackActivity.this, R.string.upload_repaird_record_in_progress));
				break;
		}
			
		// Unlisted codes are ignored.
		default:
			break;
		}
	}
	
	/**
	 * The resolver is captured when the task is constructed, which happens on the main thread in
	 * each call site shown.
	 */
	private class TaskCountTask extends AsyncTask<Void, Void, Integer[]> {
		private ContentResolver contentResolver = getContentResolver();

		@Override
		protected Integer[] doInBackground(Void... params) {
			return queryTaskCounts(params);
		}

		@Override
		protected void onPostExecute(Integer[] result) {
			updateTabTitles(result);
		}

		/**
		 * Index 0 counts orders whose currId is the user and whose state is 1, 2, 3 or 8. Index 1
		 * counts orders whose currUserId is the user and whose state is outside 1, 2 and 8. A null
		 * cursor counts as 0.
		 */
		protected Integer[] queryTaskCounts(Void... params) {
			Integer[] messageNums = new Integer[2];
			String currId = QPIApplication.sharedPreferences.getString("userId", "");
			String selection = "currId = '" + currId + "'  AND state in (1,2,3,8) ";
			Cursor formCursor = contentResolver.query(QPIPhoneProvider.FEEDBACK_ORDER_URI, null, selection, null, null);
			messageNums[0] = formCursor != null ? formCursor.getCount() : 0;
			if (formCursor != null) {
				formCursor.close();
			}
			
			selection = "currUserId = '" + currId + "'  AND state not in (1,2,8) ";
			formCursor = contentResolver.query(QPIPhoneProvider.FEEDBACK_ORDER_URI, null, selection, null, null);
			messageNums[1] = formCursor != null ? formCursor.getCount() : 0;
			if (formCursor != null) {
				formCursor.close();
			}
			return messageNums;
		}
		
		/**
		 * Runs on the main thread through onPostExecute. Index 1 goes to the done-task label and
		 * index 0 to the problem-trace label; with three matches, for example, a label ends in
		 * "(3)".
		 */
		protected void updateTabTitles(Integer[] messageNums) {
			super.onPostExecute(messageNums);
			String text = mResources.getString(R.string.done_task) + "(" + messageNums[1] + ")";
			mTvDoneTask.setText(text);
			text = mResources.getString(R.string.problem_trace) + "(" + messageNums[0] + ")";
			mTvProblemTrace.setText(text);
		}
	}

	@Override
	public void onTaskStarted(Integer result) {
		// Push is stopped and the saved account cleared on the calling thread. The XMPP state send
		// runs on its own thread, so it has no set order against clearSavedAccount.
		PushController.stopPush(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				XmppManager.sendState("1");
				
			}
		}).start();
		XmppManager.clearSavedAccount();

	}

	@Override
	public void onTaskFinished(Integer result) {
		// Drops the static connection, then broadcasts the finish action. This activity's own
		// receiver also catches that broadcast, sets 405 and finishes, and the login screen is
		// started.
		XmppManager.mXMPPConnection = null;
		Intent intent = new Intent(QPIApplication.context, QPILoginActivity.class);
		sendBroadcast(new Intent("FINISH ACTIVITY BROADCAST ACTION"));
		startActivity(intent);
	}

	/**
	 * The finish action ends this activity with result 405; the refresh action reruns
	 * TaskCountTask.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("FINISH ACTIVITY BROADCAST ACTION".equals(action)) {
				FeedbackActivity.this.setResult(405);
				finish();
			} else if ("REFRESH_TASK_NUMBER_ACTION".equals(action)) {
				new TaskCountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	};

}
