/*
 * Hosts three task lists (pending corrective tasks, problem tracking and drafts) as child
 * activities inside a sliding-menu body, switches between them from a side bar and shows a count
 * on each tab label. onCreate builds the views, sizes the side bar for the screen, picks the
 * starting tab from the "activity_index" extra, registers broadcast receivers and starts a
 * background count. The counts come from three content-provider queries that run on a plain
 * thread, and the results are written back on the UI thread. A sync button runs a FullSyncTask on
 * the HTTP pool. onMessage turns numbered messages into progress-dialog updates, toasts, or
 * finishing with result 405.
 */
package com.talvifen.problem;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPIDraftActivity;
import com.talvifen.ui.QPIPendingCorrectiveTaskActivity;
import com.talvifen.ui.QPIProblemTrackActivity;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.ListFilter;
import com.talvifen.ui.customviews.ProgressRateDialog;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.Size;
import com.talvifen.verification.data.sync.FullSyncTask;

/**
 * Extends ActivityGroup so that tab activities can run through getLocalActivityManager and be
 * embedded as views. onMessage implements MessageRunnable.MessageListener2.
 */
public class QPIProblemMainActivity extends ActivityGroup implements MessageRunnable.MessageListener2 {
	

	private SlidingMenuView slidingMenuView 						= null;
	private ListFilter bottomMenuPopFilter 							= null;
	
	/**
	 * Tab ids are kept in mCurrentIndex and compared with the "activity_index" extra: 11 selects
	 * pending corrective tasks, 4 selects problem tracking and 1 selects drafts. They are also
	 * passed to the bottom filter in startTabActivity.
	 */
	private final int PENDING_CORRECTIVE_TASK_INDEX					= 11;
	private final int PROBLEM_TRACE_INDEX 							= 4;
	private final int DRAFT_INDEX	 								= 1;
	
	/**
	 * Holds the decor view of whichever tab activity is current; startTabActivity keeps exactly
	 * one child in it.
	 */
	private ViewGroup tabcontent 									= null;
	private TextView tvPendingCorrectiveTask 						= null;
	private LinearLayout pendingCorrectiveTaskLayout 				= null;
	
	private TextView tvProblemTrace 								= null;
	private LinearLayout problemTraceLayout 						= null;
	
	private TextView tvDraft										= null;
	private LinearLayout draftLayout 								= null;
	
	private LinearLayout synLayout 									= null;
	private Resources resources 									= null;
	
	/**
	 * Starts equal to the pending tab id, so calling selectTab on the pending layout would not
	 * start its activity; onCreate therefore starts that activity itself.
	 */
	private int mCurrentIndex 										= PENDING_CORRECTIVE_TASK_INDEX;
	private ProgressRateDialog mProgressDialog 						= null;
	private AlertDialog mAttachmentDialog							= null;
	
	/**
	 * Assigned only in onMessage case 31 and null until then; the exit button shown in case 57
	 * sends message 39 to it.
	 */
	private Handler mChildHandler									= null;
	/**
	 * Request code checked in onActivityResult; results 405 and 2324 for it close this activity.
	 */
	private final int REQUEST_EXIT_ACTIVITY 						= 0x916;
	private String curActivityName;
	private Context mContext;
	
	/**
	 * Starting tab taken from the launching intent; it stays at the pending tab id when there is
	 * no intent or the extra is absent.
	 */
	private int moduleIndex											= PENDING_CORRECTIVE_TASK_INDEX;

    public QPIProblemMainActivity() {
	}

	/**
	 * initViews must run before onConfigurationChanged, which reads the four side-bar layouts and
	 * would throw on null ones. Example: an "activity_index" of 4 selects the problem-tracking
	 * tab, and its activity starts because mCurrentIndex is still 11. Any value other than 4 or 1
	 * falls through to the pending branch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem_main);
		mContext = this;
		
		Intent intent = getIntent();
		if (intent != null) {
			moduleIndex = intent.getIntExtra("activity_index", PENDING_CORRECTIVE_TASK_INDEX);
		}
		
		initViews();
		onConfigurationChanged(getResources().getConfiguration());
		resources = getResources();

		mProgressDialog = new ProgressRateDialog(this);
		// Buttons stay hidden until onMessage case 57 shows the exit button.
		mProgressDialog.setButtonsVisible(false);
		
		
		if (moduleIndex == PROBLEM_TRACE_INDEX) {
			selectTab(problemTraceLayout);
		} else if (moduleIndex == DRAFT_INDEX) {
			selectTab(draftLayout);
		} else {
			// Started directly because mCurrentIndex already equals the pending id, so the
			// selectTab call below only updates the selection state.
			startTabActivity(QPIPendingCorrectiveTaskActivity.class);
			selectTab(pendingCorrectiveTaskLayout);
		}
		// The receiver registered here is unregistered in onDestroy.
		registerReceivers();
		refreshTaskCounts();
	}
	
	/**
	 * Each call starts a new thread. The queries run off the UI thread, and CountRefreshTask sets
	 * the labels back on it.
	 */
	private void refreshTaskCounts(){
		new Thread(new CountRefreshTask()).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Pairs with registerReceivers in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Every finish path, including the result-405 exits in onMessage and in the receiver, gets the
	 * slide-out animation because it is applied here after super.finish.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * Both checks run on every result. Result 280 with RESULT_OK is handed to the title bar of the
	 * current tab, found as child 0 of tabcontent because startTabActivity leaves only one view
	 * there. If there is no title bar, the result is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_EXIT_ACTIVITY) {
			if(resultCode == 405){
				finish();
			} else if (resultCode == 2324) {
				finish();
			}
		}
		if (resultCode == RESULT_OK && 280 == requestCode) {
			TitleBar titleBar = (TitleBar) tabcontent.getChildAt(0).findViewById(R.id.title_bar);
			if(titleBar != null){
				titleBar.handlePhotoResult(data);
			}
		}
	}


	// 重写onConfigurationChanged方法，在changed方法中动态调整
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// In portrait the side bar uses fixed rows as tall as the sidebar_click image (80 px if it
		// cannot be decoded), unless eight such rows exceed the screen height. Example: an image
		// height of 80 on a 600 px screen gives 640 > 600, so all four layouts get height 0 and
		// weight 1 and share the space equally. On a 1280 px screen each gets height 80 and weight
		// 0. Landscape always uses the equal-weight form.
		Size size = AppUtils.getScreenSize(this);
		int top_margin = 0;
		boolean isHorizontal = false;

		if (size.height < size.width) {
			isHorizontal = true;
		} else {
			Bitmap mIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sidebar_click);
			int p = 80;
			if (mIcon != null) {
				p = mIcon.getHeight();
			}
			if ((p * 8) > size.height) {
				isHorizontal = true;
			} else {
				top_margin = p;
			}
		}

		setLayoutHeightAndWeight(pendingCorrectiveTaskLayout, top_margin, isHorizontal ? 1 : 0);
		setLayoutHeightAndWeight(problemTraceLayout, top_margin, isHorizontal ? 1 : 0);
		setLayoutHeightAndWeight(draftLayout, top_margin, isHorizontal ? 1 : 0);
		setLayoutHeightAndWeight(synLayout, top_margin, isHorizontal ? 1 : 0);
	}

	/**
	 * Changes the layout's existing LinearLayout params and sets them back so the new height and
	 * weight take effect. The parent must be a LinearLayout, or the cast fails.
	 */
	private void setLayoutHeightAndWeight(LinearLayout layout, int height, int weight) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
		layoutParams.height = height;
		layoutParams.weight = weight;

		layout.setLayoutParams(layoutParams);
	}
	
	/**
	 * Wires the three tab layouts to the left-bar listener and the sync layout to the right-bar
	 * listener. Touch on the sliding menu starts out ignored, and selectTab turns it back on.
	 */
	private void initViews() {
		
		
		slidingMenuView = (SlidingMenuView) findViewById(R.id.sliding_menu_view);
		tabcontent = (ViewGroup) slidingMenuView.findViewById(R.id.sliding_body);
		bottomMenuPopFilter = new ListFilter(QPIProblemMainActivity.this);
		
		tvPendingCorrectiveTask = (TextView) findViewById(R.id.tv_pending_corrective);
		pendingCorrectiveTaskLayout = (LinearLayout) findViewById(R.id.pending_corrective_layout);
		pendingCorrectiveTaskLayout.setClickable(true);
		pendingCorrectiveTaskLayout.setOnClickListener(onSideBarLayoutClickedListener);
		
		tvProblemTrace = (TextView) findViewById(R.id.tvProblemTrace);
		problemTraceLayout = (LinearLayout) findViewById(R.id.problem_trace_layout);
		problemTraceLayout.setClickable(true);
		problemTraceLayout.setOnClickListener(onSideBarLayoutClickedListener);
		
		tvDraft = (TextView) findViewById(R.id.tvDraft);
		draftLayout = (LinearLayout) findViewById(R.id.draft_layout);
		draftLayout.setClickable(true);
		draftLayout.setOnClickListener(onSideBarLayoutClickedListener);
		
		synLayout = (LinearLayout) findViewById(R.id.syn_layout);
		synLayout.setClickable(true);
		synLayout.setOnClickListener(onRightSideBarLayoutClickedListener);
		synLayout.setVisibility(View.VISIBLE);

		slidingMenuView.setIgnoreTouch(true);
	}

	/**
	 * Marks the clicked layout selected and clears the other two tabs. The tab's activity is
	 * started only when its id differs from mCurrentIndex, so reselecting the current tab keeps
	 * the running child. mCurrentIndex is updated before startTabActivity because that method
	 * passes it to the bottom filter. A view that is none of the three only gets
	 * setSelected(true).
	 */
	private void selectTab(View v) {
		v.setSelected(true);
		if (v == pendingCorrectiveTaskLayout) {
			if (PENDING_CORRECTIVE_TASK_INDEX != mCurrentIndex) {
				mCurrentIndex = PENDING_CORRECTIVE_TASK_INDEX;
				startTabActivity(QPIPendingCorrectiveTaskActivity.class);
			}
			problemTraceLayout.setSelected(false);
			draftLayout.setSelected(false);
			slidingMenuView.setIgnoreTouch(false);
		} else if (v == problemTraceLayout) {
			if (PROBLEM_TRACE_INDEX != mCurrentIndex) {
				mCurrentIndex = PROBLEM_TRACE_INDEX;
				startTabActivity(QPIProblemTrackActivity.class);
			}
			pendingCorrectiveTaskLayout.setSelected(false);
			draftLayout.setSelected(false);
			slidingMenuView.setIgnoreTouch(false);
		} else if (v == draftLayout) {
			if (DRAFT_INDEX != mCurrentIndex) {
				mCurrentIndex = DRAFT_INDEX;
				startTabActivity(QPIDraftActivity.class);
			}
			problemTraceLayout.setSelected(false);
			pendingCorrectiveTaskLayout.setSelected(false);
			slidingMenuView.setIgnoreTouch(false);
		}
	}

	/**
	 * Returns the menu found in initViews; it is null before onCreate.
	 */
	public SlidingMenuView getSlidingMenuView() {
		return slidingMenuView;
	}

	public ListFilter getBottomMenuPopFilter() {
		return bottomMenuPopFilter;
	}

	/**
	 * Starts the given activity and shows its window in the tab content area.
	 */
	public void startTabActivity(Class<?> activityClass) {

		// The class name serves both as the local activity id and as the key for the filter setup.
		// The started activity must implement FilterPopupWindow.FilterCommitListener, or the cast
		// below throws ClassCastException.
		curActivityName = activityClass.getName();
		bottomMenuPopFilter.initForActivity(curActivityName, mCurrentIndex);
		Intent intent = new Intent(this, activityClass);
		intent.putExtra("QPI TASK FROM EXTRA NAME", "0");
		View view = getLocalActivityManager().startActivity(activityClass.getName(), intent).getDecorView();
		Activity activity = getLocalActivityManager().getActivity(activityClass.getName());
		bottomMenuPopFilter.setTaskInterface((FilterPopupWindow.FilterCommitListener) activity);
		// Clearing before adding leaves only the new decor view, which onActivityResult relies on
		// when it reads child 0.
		tabcontent.removeAllViews();
		tabcontent.addView(view);
		// Focus moves to the new view so that key events reach the tab activity.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
	}
	
	/**
	 * A tab click switches tabs, then broadcasts the left-bar close action.
	 */
	private View.OnClickListener onSideBarLayoutClickedListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			selectTab(view);
			Intent intent = new Intent(
					"CLOSE LEFT BAR BROADCAST ACTION");
			sendBroadcast(intent);
		}

	};

	/**
	 * Only the sync layout uses this listener. It broadcasts the right-bar close action and, for
	 * that layout, runs a full sync on the HTTP pool, passing this activity as both arguments.
	 */
	private View.OnClickListener onRightSideBarLayoutClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			closeRightBarAndSync(view);
		}

		private void closeRightBarAndSync(View view) {
			Intent intent = new Intent(
					"CLOSE RIGHT BAR BROADCAST ACTION");
			sendBroadcast(intent);
			if (view == synLayout) {
				FullSyncTask fullSyncTask = new FullSyncTask(QPIProblemMainActivity.this,
						QPIProblemMainActivity.this);
				ThreadPools.HTTP_THREAD_POOL.execute(fullSyncTask);
			}
		}
	};
	
	/**
	 * Called after a successful sync (message 52): it broadcasts the data-refresh action, then
	 * recounts.
	 */
	private void refreshData() {
		Intent intent = new Intent("REFRESH DATA ACTION");
		sendBroadcast(intent);
		refreshTaskCounts();
	}
	
	/**
	 * Listens for a finish request and two refresh actions, all handled by mBroadcastReceiver.
	 */
	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("REFRESH DRAFT TASK BROADCAST ACTION");
		intentFilter.addAction("FINISH ACTIVITY BROADCAST ACTION");
		intentFilter.addAction("REFRESH_TASK_NUMBER_ACTION");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * The finish action ends this activity with result 405, and either refresh action reruns the
	 * counts. Other actions do nothing.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("FINISH ACTIVITY BROADCAST ACTION".equals(action)) {
				QPIProblemMainActivity.this.setResult(405);
				finish();
			} else if ("REFRESH_TASK_NUMBER_ACTION".equals(action)
					|| "REFRESH DRAFT TASK BROADCAST ACTION".equals(action)) {
				refreshTaskCounts();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Handles each message id by updating the progress dialog or the activity. Most progress cases
	 * receive progressValue as a percentage string and strip its last character before parsing.
	 * For example, "45%" becomes 45 for setProgress, while the full "45%" goes into the message
	 * text. Ids 53, 63, 68, 69, 129 and 404 end the activity with result 405; unknown ids are
	 * ignored.
	 */
	@Override
	public void onMessage(int messageId, String progressValue, Object data) {
		switch (messageId) {
		// Drops both dialogs and creates the child handler that the case 57 exit button later
		// uses.
		case 31:
			mProgressDialog.dismiss();
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentDialog.dismiss();
			}
			mChildHandler = AppUtils.createChildHandler(this, this);
			break;
		case 33:
			Toast.makeText(mContext, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
			AppUtils.checkWifiOrPrompt(mContext);
			break;
		case 34: {
			String uploadqpitask = getString(R.string.upload_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.upload_qpi_in_progress));
			mProgressDialog.setMessage(uploadqpitask);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 35: {
			String uploadnewqpitask3 = getString(R.string.upload_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.upload_new_qpi_detail_in_progress));
			mProgressDialog.setMessage(uploadnewqpitask3);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 36: {
			String uploadnewqpitask = getString(R.string.upload_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.upload_new_qpi_in_progress));
			mProgressDialog.setMessage(uploadnewqpitask);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		// Reads the percentage from data, not progressValue, defaulting to "0%" when data is null.
		// If parsing fails, for example on an empty string, the bar shows 50. The title is left as
		// an earlier message set it.
		case 38: {
			String progressText = data != null ? (String) data : "0%";
			int percentage;
			try {
				percentage = Integer.valueOf(progressText.substring(0, progressText.length() - 1));
			} catch (Exception e) {
				e.printStackTrace();
				percentage = 50;
			}
			String uploadnewqpitask2 = getString(R.string.upload_current_progress, percentage + "%");
			mProgressDialog.setMessage(uploadnewqpitask2);
			mProgressDialog.setProgress(percentage);
			break;
		}
		case 40: {
			String downloadinMission = getString(R.string.download_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.download_qpi_task_in_progress));
			mProgressDialog.setMessage(downloadinMission);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 44: {
			String downloadqpi = getString(R.string.download_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.download_qpi_in_progress));
			mProgressDialog.setMessage(downloadqpi);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 47:
			mProgressDialog.setTitle(AppUtils.getResString(mContext, R.string.dealing_with_data));
			mProgressDialog.setMessage("");
			mProgressDialog.setProgress(0);
			break;
		// 下载的比例刷新
		case 48: {
			String download_current_progress = getString(R.string.download_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.download_data_in_progress));
			mProgressDialog.setMessage(download_current_progress);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 50: {
			mProgressDialog.setTitle(getString(R.string.upgrade_in_progress));
			String currentProgress = getString(R.string.download_current_progress, "0%");
			mProgressDialog.setMessage(currentProgress);
			mProgressDialog.setProgress(0);
			break;
		}
		// data carries a file path. A null or empty path is skipped; otherwise AppUtils opens the
		// file.
		case 51: {
			String path = "";
			if(data != null) {
				path = (String)data;
			}
			if(path!=null&&!TextUtils.isEmpty(path)){
				AppUtils.openFile(path, mContext);
			}
			break;
		}
		// Success path: each dialog is closed only if it is showing, then the broadcast refresh
		// and recount run before the success dialog appears.
		case 52:
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentDialog.dismiss();
			}
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			refreshData();
			AppUtils.showSyncSuccessDialog(this);
			break;
		case 53:
			mProgressDialog.dismiss();
			Toast.makeText(mContext, R.string.please_relogin, Toast.LENGTH_LONG).show();
			setResult(405);
			finish();
			break;
		// The only case that shows the progress dialog; the progress ids update it in place.
		case 54:
			mProgressDialog.setTitle(R.string.please_wait_for_a_sec);
			mProgressDialog.setMessage("");
			mProgressDialog.show();
			break;
		case 56:
			mProgressDialog.setButtonsVisible(false);
			break;
		// Switches the dialog to attachment upload at 0 and shows its exit button.
		case 57: {
			String message = getString(R.string.upload_current_progress, 0);
			mProgressDialog.setTitle(getString(R.string.upload_attachment));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(0);

			mProgressDialog.setButtonsVisible(true);
			mProgressDialog.setOkButton(getString(R.string.exit), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mChildHandler is only assigned in case 31. Before that message, the button
					// only hides itself.
					if (mChildHandler != null) {
						mChildHandler.sendEmptyMessage(39);
					}
					mProgressDialog.setButtonsVisible(false);
				}
			});
			break;
		}
		case 58: {
			String uploadMission = getString(R.string.upload_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.upload_mission));
			mProgressDialog.setMessage(uploadMission);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 59: {
			String uploadMissionDetail = getString(R.string.upload_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.upload_mission_detail));
			mProgressDialog.setMessage(uploadMissionDetail);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 62: {
			String downloadMission = getString(R.string.download_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.download_mission));
			mProgressDialog.setMessage(downloadMission);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		// Opens the authorization screen before finishing with result 405.
		case 63:
			startActivity(new Intent(this,
					QPIAuthorizeCommonActivity.class));
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			setResult(405);
			finish();
			break;
		case 66: {
			String downloadqpiAccessTask = getString(R.string.download_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.syning_company_task));
			mProgressDialog.setMessage(downloadqpiAccessTask);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 68:
			mProgressDialog.dismiss();
			Toast.makeText(mContext, R.string.sync_user_password_error,
					Toast.LENGTH_LONG).show();
			setResult(405);
			finish();
			break;
		case 69:
			mProgressDialog.dismiss();
			Toast.makeText(mContext,
					R.string.sync_user_department_not_found,
					Toast.LENGTH_LONG).show();
			setResult(405);
			finish();
			break;
		// Dismisses the dialog only when it is showing, unlike the cases that dismiss it directly.
		case 70:
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
			break;
		case 71:
			mProgressDialog.dismiss();
			Toast.makeText(this, R.string.qpi_validate_fail, Toast.LENGTH_SHORT).show();
			break;
		case 74:
			Toast.makeText(this, R.string.qpi_task_validate_fail, Toast.LENGTH_SHORT).show();
			break;
		case 75:
			mProgressDialog.dismiss();
			AppUtils.showTimeErrorDialog(this);
			break;
		case 77: {
			String message = getString(R.string.upload_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.submit_leave_request));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 78: {
			String downloadLeaveRequestType = getString(R.string.download_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.load_leave_request_type));
			mProgressDialog.setMessage(downloadLeaveRequestType);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 97: {
			String downloadAuthorizedProject = getString(R.string.download_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.load_authorized_project));
			mProgressDialog.setMessage(downloadAuthorizedProject);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 108: {
			String downloadEquipRouteAddr = getString(R.string.download_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.download_equip_route_addr_text));
			mProgressDialog.setMessage(downloadEquipRouteAddr);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 112: {
			String message = getString(R.string.download_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.upload_repaird_order_in_progress));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 113: {
			String message = getString(R.string.download_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.upload_repaird_record_in_progress));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		// Updates the message and the bar but keeps the existing title.
		case 121: {
			String message = getString(R.string.download_current_progress, progressValue);
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 126: {
			String downloaddone = getString(R.string.download_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.download_qpi_done_task));
			mProgressDialog.setMessage(downloaddone);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 127: {
			String downloadqpiouttask = getString(R.string.download_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.download_qpi_out_task));
			mProgressDialog.setMessage(downloadqpiouttask);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 128: {
			String downloadqpitask = getString(R.string.download_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.download_qpi_problem_task));
			mProgressDialog.setMessage(downloadqpitask);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 129:
			mProgressDialog.dismiss();
			Toast.makeText(mContext, R.string.sync_user_locked, Toast.LENGTH_LONG)
					.show();
			setResult(405);
			finish();
			break;
		// Uses the same title and text as case 108.
		case 130: {
			String downloadEquipRouteAddr = getString(R.string.download_current_progress, progressValue);
			mProgressDialog.setTitle(getString(R.string.download_equip_route_addr_text));
			mProgressDialog.setMessage(downloadEquipRouteAddr);
			mProgressDialog.setProgress(Integer.valueOf(progressValue.substring(0, progressValue.length() - 1)));
			break;
		}
		case 404:
			mProgressDialog.dismiss();
			Toast.makeText(mContext, R.string.sync_user_not_found,
					Toast.LENGTH_LONG).show();
			setResult(405);
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Created on the counting thread. queryTaskCounts fills slot 0 for pending tasks, 1 for
	 * problem tracking and 2 for drafts. showTaskCounts must be called on the UI thread because it
	 * sets TextViews.
	 */
	private class TaskCountLoader{
		private ContentResolver contentResolver;
		public TaskCountLoader(){
			contentResolver = getContentResolver();
		}
		
		protected Integer[] queryTaskCounts(){
			Integer[] counts = new Integer[3];
			
			// Single quotes are doubled so the values fit inside the quoted SQL literals below;
			// missing preferences become empty strings.
			String userName = QPIApplication.sharedPreferences.getString("userName", "").replace("'", "''");
			String userAccount = QPIApplication.sharedPreferences.getString("userAccount", "").replace("'", "''");
			// Problem-tracking count: status '2' tasks not closed with '1' or '2', where either
			// the inspector is someone else or the user's own task has a maintain task whose
			// status is not '4'. The user must also be the original or current account, or appear
			// in the follow-up list between commas. taskFrom '3' is excluded.
			String qArgs = "status = '" + String.valueOf(2)
					+ "' AND " + " ((inspector != '" + userName+ "') OR (inspector = '" + userName + "' AND taskMaintainTaskId != ''"
					+ " AND taskMaintainTaskId NOT NULL AND taskMaintainTaskStatus != '4')) AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL) AND"
					+ " (originaluserAccount = '" + userAccount + "' OR userAccount = '" + userAccount + "' OR taskFollowUpAccountList like '%," + userAccount+ ",%')";
			
			String qArgsWithAccount = qArgs+" AND taskFrom != '3'";
			Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_URI, new String[] { "_id" }, qArgsWithAccount, null, null);
			// A null cursor counts as zero, and each cursor is closed right after counting.
			counts[1] = cursor != null ? cursor.getCount() : 0;
			if (cursor != null) {
				cursor.close();
			}
			
			// Pending count: status '2' unclosed tasks inspected by this user under this account.
			// Each must have either no maintain task id and status, or a maintain task in status
			// '4'. taskFrom '3' and '6' are excluded.
			qArgs = "status = '" + String.valueOf(2)
					+ "' AND (inspector = '" + userName 
					+ "' AND userAccount = '" + userAccount+ "') AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL )"
					+ " AND (((taskMaintainTaskId = '' OR taskMaintainTaskId IS NULL ) AND ( taskMaintainTaskStatus = '' OR taskMaintainTaskStatus IS NULL ))"
					+ " OR ( taskMaintainTaskId != '' AND taskMaintainTaskId NOT NULL AND taskMaintainTaskStatus = '4' ))";
			qArgsWithAccount = qArgs+" AND inspector = '" + userName 
					+ "' AND userAccount = '" + userAccount + "'"; 
			qArgsWithAccount +=" AND taskFrom != '3'"
			+" AND taskFrom != '6'";
			cursor = contentResolver.query(QPIPhoneProvider.TASK_URI, new String[] { "_id" }, qArgsWithAccount, null, null);
			counts[0] = cursor != null ? cursor.getCount() : 0;
			if (cursor != null) {
				cursor.close();
			}
			
			// Draft count over joined detail and task rows: details of this account with sync '2',
			// excluding taskFrom '2' but keeping rows where taskFrom is null.
			qArgs = "qpi_detail.userAccount = '" + userAccount + "' AND "
					+ "qpi_detail.sync = '2'";
			qArgsWithAccount = qArgs + " AND (taskFrom NOT IN ('2') OR taskFrom IS NULL)";
			cursor = contentResolver.query(QPIPhoneProvider.DETAIL_AND_TASK_URI, new String[] { "_id" },
					qArgsWithAccount, null, null);
			counts[2] = cursor != null ? cursor.getCount() : 0;
			if (cursor != null) {
				cursor.close();
			}
			return counts;
		}
		
		/**
		 * Appends each count in parentheses to its label; for example, a pending count of 3 shows
		 * the pending string followed by "(3)".
		 */
		protected void showTaskCounts(Integer[] counts){
			String title = resources
					.getString(R.string.pending_corrective_task)
					+ "(" + counts[0] + ")";
			tvPendingCorrectiveTask.setText(title);
			title = resources.getString(R.string.problem_trace)
					+ "(" + counts[1] + ")";
			tvProblemTrace.setText(title);
			title = resources.getString(R.string.draft)
					+ "(" + counts[2] + ")";
			tvDraft.setText(title);
		}
	}
	
	/**
	 * Queries on the thread it runs on, then posts the label update to the UI thread, because
	 * Android views may only be touched there.
	 */
	private class CountRefreshTask implements Runnable{

		@Override
		public void run() {
			final TaskCountLoader loader = new TaskCountLoader();
			final Integer[] result = loader.queryTaskCounts();
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					loader.showTaskCounts(result);
				}
			});
			
		}
		
	}

}
