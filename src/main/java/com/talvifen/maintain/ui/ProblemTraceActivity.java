/*
 * Shows the signed-in user's open maintenance repair orders from the local content provider, with
 * filter tabs, pull-down sync and per-order action buttons. Each resume registers the refresh
 * receiver and runs TaskListLoader, which builds a where clause from the user id and the category,
 * project and status filter fields, queries on a background thread and swaps the cursor into
 * TaskListAdapter. After each load the filter value lists are reloaded and a task-count broadcast
 * is sent. Each bound row starts an OrderActionsLoader that turns its definition's subAction ids
 * into at most three buttons, which open a form or finish screen for a result or upload an
 * out-of-contract completion. The filter fields are shared by every loader, and mFilterType
 * together with mContentDataSource ties the open tab to what a drop-down click changes.
 */
package com.talvifen.maintain.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.ActionInfo;
import com.talvifen.model.OrderFollow;
import com.talvifen.model.RepairOrder;
import com.talvifen.maintain.sync.MaintainOrderSyncTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.TextListAdapter;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.RepairOrderFilter;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.ui.customviews.MessageDialog;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.ConfigManager;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.selnedor.model.ContactItem;
import com.selnedor.ui.ChatActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务追踪Activity
 */
public class ProblemTraceActivity extends BaseFlingActivity implements
		MessageRunnable.MessageListener2, FilterPopupWindow.FilterCommitListener {

	private Context mContext;
	private String mUserId;
	private String mUserName;
	
	/**
	 * Reference "all" labels. While mDesignateFilter equals mAllDesignate, queryOrders adds no
	 * status clause, so equality with these labels means "no filter".
	 */
	private String mAllDesignate;
	private String mAllDate;

	/**
	 * Current status and date choices. Each starts equal to its "all" label and changes only in
	 * applyFilterSelection.
	 */
	private String mDesignateFilter;
	private String mDateFilter;
	/**
	 * Project and category names used in "in (...)" clauses by both TaskListLoader and
	 * FilterValuesLoader. A null or empty list means no clause is added.
	 */
	private List<String> mProjectFilter;
	private List<String> mCateFilter;

	/**
	 * Parses the stream returned by the record upload into 1 for success or 0 for failure.
	 */
	private XmlParseTool mXMLParseTool;
	/**
	 * Shared by UploadOrderTask and onMessage. It is created lazily, so onMessage checks it for
	 * null before use.
	 */
	private ProgressDialog mProgressDialog;

	private TitleBar mTitleBar;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	/**
	 * A TaskListAdapter whose cursor is replaced on each load and set to null in onDestroy.
	 */
	private CursorAdapter mListViewAdapter;
	private QPIBottomMenuBar bottomMenuBar;
	private RepairOrderFilter maintainFilterPopup;
	private SharedPreferences mPreferences;
	// 显示提示消息布局
	private RelativeLayout mRlTips;
	private TextView mTvTips;
	private View btnMessage;
	/**
	 * Intent extra read once in initViews. Only the exact string "true" makes the message button
	 * go back instead of opening a chat.
	 */
	private String isFromChatList;
	/**
	 * Read once in onCreate. When false, OrderActionsLoader drops the action whose name equals the
	 * dispose-order label.
	 */
	private boolean isMaintainTaskDisposeEnabled;

	private View mButtonLayout;
	
	/**
	 * Drop-down panel under the filter tabs. mContentListView shows whichever value list the last
	 * tapped tab chose.
	 */
	private View mContentLayout;
	private ListView mContentListView;
	private View mItemLayout;
	private TextView mTvItem;
	private ImageView mIvItem;
	private View mMajorLayout;
	private TextView mTvMajor;
	private ImageView mIvMajor;
	private View mDistributionLayout;
	private TextView mTvDistribution;
	private ImageView mIvDistribution;
	private View mDateLayout;
	private TextView mTvDate;
	private ImageView mIvDate;
	
	private TextListAdapter mContentListViewAdapter;
	/**
	 * Points at one of the four value lists, or is null while no tab is open. applyFilterSelection
	 * indexes into it with the clicked row position.
	 */
	private ArrayList<String> mContentDataSource;

	/**
	 * One loader per tab. Only the major and item loaders are created, by loadFilterValues.
	 */
	private FilterValuesLoader mMajorFilterLoader = null;
	private FilterValuesLoader mItemFilterLoader = null;
	private FilterValuesLoader mDesignateFilterLoader = null;
	private FilterValuesLoader mDateFilterLoader = null;
	
	/**
	 * Values shown by each tab, with the "all" label at index 0. They stay null until a
	 * FilterValuesLoader finishes.
	 */
	private ArrayList<String> mItemList = null;
	private ArrayList<String> mMajorList = null;
	private ArrayList<String> mDesignateList = null;
	private ArrayList<String> mDateList = null;
	
	/**
	 * Request codes for the operation screens and for the detail screen. onActivityResult handles
	 * each one differently.
	 */
	private final static int REQUEST_OPERATE = 3;
	private final static int REQUEST_DETAIL = 4;
	/**
	 * Selects which filter a drop-down click updates: 17 means no tab is open, 18 category, 19
	 * project, 43 status, 42 date.
	 */
	private int mFilterType = 17;

	private int trySubOrderTimes = 0;
	protected boolean boolSubOrder = false;
	private int trySubRecordTimes = 0;
	private boolean boolSubRecord = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews runs before the user and filter fields are set. It only wires views, and the
		// first query waits for onResume, which follows onCreate.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem_track_maintain);
		initViews();
		mUserId = QPIApplication.sharedPreferences.getString("userId", "");
		mUserName = QPIApplication.sharedPreferences.getString("userName", "");
		// The filter and its reference label get the same string, so the status clause starts off.
		mAllDesignate = mDesignateFilter = AppUtils.getResString(this, R.string.all_status);
		mAllDate = mDateFilter = AppUtils.getResString(this, R.string.all_time);

		mProjectFilter = new ArrayList<String>();
		mCateFilter = new ArrayList<String>();
		mXMLParseTool = new XmlParseTool();
		isMaintainTaskDisposeEnabled = ConfigManager.getInstance().isMaintainTaskDisposeEnabled();
	}

	/**
	 * The map is keyed by the "all project" and "all cate" label strings. A missing key yields
	 * null, which the queries treat as no filter.
	 */
	@Override
	public void onCommit(Map<String, List<String>> filters) {
		mProjectFilter = filters.get(getString(R.string.all_project));
		mCateFilter = filters.get(getString(R.string.all_cate));
		refreshTaskList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every branch runs only for RESULT_OK, so a cancelled screen leaves the list as it is.
		if (resultCode == RESULT_OK) {
			// Codes 280 and 1 are compared as bare numbers. 280 carries picked photos, and 1
			// carries project and category filters as single strings.
			if (280 == requestCode) {
				handlePickedPhotos(data);
			} else if (1 == requestCode) {
				if (null != data) {
					// Each extra is one string that AppUtils.splitToList turns into a list before
					// the list is reloaded.
					mProjectFilter = AppUtils.splitToList(data.getStringExtra(getString(R.string.all_project)));
					mCateFilter = AppUtils.splitToList(data.getStringExtra(getString(R.string.all_cate)));
					refreshTaskList();
				}
			} else if (REQUEST_OPERATE == requestCode) {
				// A null result data after an operation screen sends the task-count broadcast and
				// closes this screen.
				if (data == null) {
					sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION")); //刷新任务数
					finish();
				} else {
					RepairOrder repairOrder = (RepairOrder) data.getSerializableExtra("repairOrder");
					final boolean isModified = data.getBooleanExtra("isModified", false);
					// The user keeps the engineer right when the order has no current handler or
					// the handler is this user.
					final boolean hasEngineerRight = repairOrder != null
							&& (AppUtils.isEmpty(repairOrder.getCurrId()) || repairOrder.getCurrId().equals(mUserId)); 
					// Only a modified order that passed to someone else with receipt state "4"
					// under a QPIMaintainActivity parent switches the parent to tab 12. Every
					// other result reloads the list.
					if (repairOrder != null
							&& !hasEngineerRight
							&& isModified
							&& "4".equals(repairOrder.getReceiptState())
							&& getParent() instanceof QPIMaintainActivity) {
						((QPIMaintainActivity) getParent()).selectTab(12);
					} else {
						refreshTaskList(); 
					}
				}
			} else if (REQUEST_DETAIL == requestCode) {
				// The detail screen never reloads the list here. It only may switch the parent
				// tab, under the same four conditions as above.
				if (data == null) {
					return;
				}
				RepairOrder repairOrder = (RepairOrder) data.getSerializableExtra("repairOrder");
				final boolean isModified = data.getBooleanExtra("isModified", false);
				final boolean hasEngineerRight = repairOrder != null
						&& (AppUtils.isEmpty(repairOrder.getCurrId()) || repairOrder.getCurrId().equals(mUserId)); 
				if (repairOrder != null
						&& !hasEngineerRight
						&& isModified
						&& "4".equals(repairOrder.getReceiptState())
						&& getParent() instanceof QPIMaintainActivity) {
					((QPIMaintainActivity) getParent()).selectTab(12);
				}
			}
		}
	}

	/**
	 * Locks each picked photo through AppUtils.lockMediaFile off the UI thread and keeps the paths
	 * of the files it returns. NewOrderActivity opens only if at least one photo survives.
	 */
	private void handlePickedPhotos(final Intent data) {
		new AsyncTask<Void, Void, Boolean>() {

			private ArrayList<String> attachments = new ArrayList<String>();

			@Override
			protected Boolean doInBackground(Void... params) {
				ArrayList<String> photos = data.getStringArrayListExtra("PHOTOS_KEY");
				if (photos != null && photos.size() > 0) {
					for (String photo : photos) {
						File file = AppUtils.lockMediaFile(photo);
						if (file != null) {
							attachments.add(file.getPath());
						}
					}
				}

				// The list is created with the task and only grows, so the size decides. For
				// example, two photos where one lock returns null still give true with one path.
				if (attachments == null || attachments.size() <= 0) {
					return false;
				} else {
					return true;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				if (result) {
					Intent intent = new Intent(ProblemTraceActivity.this,
							NewOrderActivity.class);
					intent.putExtra("isFromCamera", true);
					intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", attachments);
					startActivity(intent);
				}
			}

		}.execute();
	}

	/**
	 * Message id used by myHandler and by showRefreshCompletedTips.
	 */
	final int DISAPEAR_TEXT = 1;
	/**
	 * Handler built on the UI thread that slides the tips bar up by its own height over 500 ms and
	 * then hides it. showRefreshCompletedTips posts the message 3000 ms after showing the bar.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISAPEAR_TEXT:
				TranslateAnimation ta = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1);
				ta.setDuration(500);
				mRlTips.setAnimation(ta);
				mRlTips.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void initViews() {
		mContext = this;
		mPreferences = QPIApplication.sharedPreferences;
		mTitleBar = (TitleBar) findViewById(R.id.title_bar);
		bottomMenuBar = (QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);
		
		isFromChatList = getIntent().getStringExtra("isfromchatlist");
		if (mTitleBar != null) {
			mTitleBar.setTitle(R.string.pendig_order);
			// Casts the parent without a check, so this activity must be hosted by
			// QPIMaintainActivity whenever the title bar exists.
			mTitleBar
					.setSlidingMenuView(((QPIMaintainActivity) getParent())
							.getSlidingMenuView());
			mTitleBar.hideCameraButton();
			mTitleBar.showMessageButton();
			btnMessage = findViewById(R.id.btnMessage);
			btnMessage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opened from the chat list, the button goes back with a left-to-right
					// transition. Otherwise it starts a chat with the maintenance contact.
					if (!AppUtils.isEmpty(isFromChatList)
							&& isFromChatList.equals("true")) {
						finish();
						getParent().overridePendingTransition(
								R.anim.in_from_left, R.anim.out_to_right);
					} else {
						ContactItem contact = new ContactItem();
						contact.setUserNick(getResources().getString(
								R.string.nick_maintain));
						contact.setContactName("ebeiweixiu");
						// The chat needs the user's own account, read from the "account_pn"
						// preference with an empty default.
						String mAccountKey = com.selnedor.util.AppUtils
								.getStringPref(ProblemTraceActivity.this,
										"account_pn", "");
						Intent intent = new Intent(ProblemTraceActivity.this,
								ChatActivity.class);
						intent.putExtra("friend_name_key",
								contact);
						intent.putExtra("my_account_key",
								mAccountKey);
						intent.putExtra("chatfrom", "task_list");
						startActivity(intent);
						getParent().overridePendingTransition(
								R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
		}

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
		// Pull-down starts a full order sync unless one is already marked in progress. Pull-up
		// does nothing.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The in-progress flag is read from shared preferences. When it is set,
						// the refresh indicator is closed at once, because no sync will report
						// back.
						if (QPIApplication.sharedPreferences.getBoolean(
								"IS_SYNC_MAINTAIN_IN_PROGRESS", false)) {
							Toast.makeText(mContext, R.string.sync_in_background,
									Toast.LENGTH_SHORT).show();
							mPullToRefreshListView.onPullDownRefreshComplete();
						} else {

							// commit writes the flag before the sync thread starts, so the thread
							// sees IS_UPDATED_TASK as true.
							Editor editor = QPIApplication.sharedPreferences.edit();
							editor.putBoolean(AppConstants.IS_UPDATED_TASK, true);
							editor.commit();
							// The activity is passed as both context and message listener.
							// onMessage ends the pull refresh for each outcome it handles.
							MaintainOrderSyncTask syncTask = new MaintainOrderSyncTask(
									ProblemTraceActivity.this, ProblemTraceActivity.this);
							new Thread(syncTask).start();
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}
				});

		mListView = mPullToRefreshListView.getRefreshableView();
		mListViewAdapter = new TaskListAdapter(this);
		mListView.setAdapter(mListViewAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);
		// A transparent divider so that rows carry their own spacing.
		mListView.setDivider(getResources().getDrawable(R.color.transparent));

		mRlTips = (RelativeLayout) findViewById(R.id.ll_tips);
		mTvTips = (TextView) findViewById(R.id.tv_tips);
		// The stored count drives the tips bar. For example, a count of 3 shows the "you have"
		// text, then 3, then the "to load" text, and 0 or less hides the bar.
		int taskNumber = mPreferences.getInt(AppConstants.MAINTAIN_TASK_NUM, 0);
		if (taskNumber > 0) {
			mRlTips.setVisibility(View.VISIBLE);
			mTvTips.setText(getString(R.string.you_have) + taskNumber
					+ getString(R.string.maintain_task_to_load));
		} else {
			mRlTips.setVisibility(View.GONE);
		}
		
		mButtonLayout = findViewById(R.id.buttonLayout);
		mButtonLayout.setVisibility(View.GONE);
		
		mContentLayout = findViewById(R.id.contentLayout);
		mContentListView = (ListView) findViewById(R.id.contentListView);
		// mContentDataSource is still null here, so the drop-down starts empty until a tab is
		// tapped.
		mContentListViewAdapter = new TextListAdapter(this, mContentDataSource);
		mContentListView.setAdapter(mContentListViewAdapter);
		// One listener serves both lists. onItemClick tells them apart by comparing the parent
		// view.
		mContentListView.setOnItemClickListener(mOnItemClickListener);
		
		mItemLayout = findViewById(R.id.item_layout);
		mTvItem = (TextView) findViewById(R.id.tvItem);
		mIvItem = (ImageView) findViewById(R.id.itemImage);
		
		mMajorLayout = findViewById(R.id.major_layout);
		mTvMajor = (TextView) findViewById(R.id.tvMajor);
		mIvMajor = (ImageView) findViewById(R.id.majorImage);
		
		mDistributionLayout = findViewById(R.id.distribution_layout);
		mTvDistribution = (TextView) findViewById(R.id.tvDistribution);
		mIvDistribution = (ImageView) findViewById(R.id.distributionImage);
		// Distribution and follow-up tabs are hidden here, so only the item and major tabs can
		// open the drop-down.
		mDistributionLayout.setVisibility(View.GONE);
		
		mDateLayout = findViewById(R.id.follow_up_layout);
		mDateLayout.setVisibility(View.GONE);
		mTvDate = (TextView) findViewById(R.id.tvFollowUp);
		mIvDate = (ImageView) findViewById(R.id.followUpImage);
		
		// The bottom menu shares the parent's filter popup and sliding menu. Without a
		// QPIMaintainActivity parent the bar is left unwired.
		if (getParent() instanceof QPIMaintainActivity) {
			QPIMaintainActivity mainActivity = (QPIMaintainActivity) getParent();
			maintainFilterPopup = mainActivity.getBottomMenuPopFilter();
			bottomMenuBar.setSlidingMenuView(mainActivity.getSlidingMenuView());
			bottomMenuBar.setBottomMenuPopFilter(maintainFilterPopup);
			maintainFilterPopup.setMenu(bottomMenuBar);
		}
	}
	
	/**
	 * Highlights first, then points the drop-down at mItemList and sets type 19 so that a click
	 * updates the project filter. On a second tap highlightFilterLayout hides the panel, and these
	 * lines then set the list and type again.
	 */
	public void onItemLayoutClicked(View view) {
		highlightFilterLayout(view);
		mContentDataSource = mItemList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 19;
	}

	/**
	 * Same as the item tab, but it shows the category values and uses type 18.
	 */
	public void onMajorLayoutClicked(View view) {
		highlightFilterLayout(view);
		mContentDataSource = mMajorList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 18;
	}

	/**
	 * Status tab: shows mDesignateList and uses type 43, so a click replaces mDesignateFilter.
	 */
	public void onDistributionLayoutClicked(View view) {
		highlightFilterLayout(view);
		mContentDataSource = mDesignateList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 43;
	}
	
	/**
	 * Date tab: shows mDateList and uses type 42, so a click replaces mDateFilter.
	 */
	public void onFollowUpLayoutClicked(View view) {
		highlightFilterLayout(view);
		mContentDataSource = mDateList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 42;
	}
	
	/**
	 * Closes whichever sliding menu is open (screen 0 is left, 2 is right) and resets all four
	 * tabs to black text with a gray arrow. It then toggles the tapped tab: if it was already
	 * selected the panel hides, otherwise the tab is selected and colored, the panel shows and the
	 * other tabs are deselected.
	 */
	private void highlightFilterLayout(View view) {
		SlidingMenuView slidingMenuView = mTitleBar.getSlidingMenuView();
		if (slidingMenuView.getCurrentScreen() == 0) {
			mTitleBar.closeLeftMenu();
		} else if (slidingMenuView.getCurrentScreen() == 2) {
			mTitleBar.closeRightMenu();
		}
		
		Resources res = getResources();
		int colorBlack = res.getColor(android.R.color.black);
		int colorSideBarSelected = res.getColor(R.color.side_bar_color_selected);
		mTvMajor.setTextColor(colorBlack);
		mTvItem.setTextColor(colorBlack);
		mTvDistribution.setTextColor(colorBlack);
		mTvDate.setTextColor(colorBlack);
		
		mIvMajor.setImageResource(R.drawable.arrow_down_gray);
		mIvItem.setImageResource(R.drawable.arrow_down_gray);
		mIvDistribution.setImageResource(R.drawable.arrow_down_gray);
		mIvDate.setImageResource(R.drawable.arrow_down_gray);

		// A null view only clears every selection. hideContentLayout passes null, which keeps the
		// hide from toggling back.
		if (view == null) {
			mMajorLayout.setSelected(false);
			mItemLayout.setSelected(false);
			mDistributionLayout.setSelected(false);
			mDateLayout.setSelected(false);
		} else {
			if (view == mMajorLayout) {
				if (view.isSelected()) {
					view.setSelected(false);
					hideContentLayout(mContentLayout);
				} else {
					view.setSelected(true);
					showView(mContentLayout);
					mTvMajor.setTextColor(colorSideBarSelected);
					mIvMajor.setImageResource(R.drawable.arrow_down_sky_blue);
					mItemLayout.setSelected(false);
					mDistributionLayout.setSelected(false);
					mDateLayout.setSelected(false);
				}
			} else if (view == mItemLayout) {
				if (view.isSelected()) {
					view.setSelected(false);
					hideContentLayout(mContentLayout);
				} else {
					view.setSelected(true);
					showView(mContentLayout);
					mTvItem.setTextColor(colorSideBarSelected);
					mIvItem.setImageResource(R.drawable.arrow_down_sky_blue);
					mMajorLayout.setSelected(false);
					mDistributionLayout.setSelected(false);
					mDateLayout.setSelected(false);
				}
			} else if (view == mDistributionLayout) {
				if (view.isSelected()) {
					view.setSelected(false);
					hideContentLayout(mContentLayout);
				} else {
					view.setSelected(true);
					showView(mContentLayout);
					mTvDistribution.setTextColor(colorSideBarSelected);
					mIvDistribution.setImageResource(R.drawable.arrow_down_sky_blue);
					mItemLayout.setSelected(false);
					mMajorLayout.setSelected(false);
					mDateLayout.setSelected(false);
				}
			} else if (view == mDateLayout) {
				if (view.isSelected()) {
					view.setSelected(false);
					hideContentLayout(mContentLayout);
				} else {
					view.setSelected(true);
					showView(mContentLayout);
					mTvDate.setTextColor(colorSideBarSelected);
					mIvDate.setImageResource(R.drawable.arrow_down_sky_blue);
					mMajorLayout.setSelected(false);
					mDistributionLayout.setSelected(false);
					mItemLayout.setSelected(false);
				}
			}
		}
	}
	
	private void showView(View view) {
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Restores the tab look, hides the panel, resets the type to 17 and empties the drop-down, so
	 * a stale position can't be applied later.
	 */
	private void hideContentLayout(View view) {
		highlightFilterLayout((View) null);
		view.setVisibility(View.GONE);
		mFilterType = 17;
		mContentDataSource = null;
		mContentListViewAdapter.setDataSource(mContentDataSource);
	}

	@Override
	protected void onResume() {
		// The receiver is registered on each resume and removed in onPause, so the two calls
		// always pair. Reloading here shows changes made on other screens.
		super.onResume();
		registerRefreshReceiver();
		refreshTaskList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		// changeCursor(null) closes the adapter's last cursor before the activity goes away.
		mListViewAdapter.changeCursor(null);
		super.onDestroy();
	}

	private void registerRefreshReceiver() {
		// 注册界面刷新相关的广播
		IntentFilter filter = new IntentFilter();
		// The first three actions close the right menu, reload the list and hide the tips bar. The
		// last one updates the task-count tip and reloads.
		filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		filter.addAction("REFRESH DATA ACTION");
		filter.addAction("CLOSE REFRESH TIPS ACTION");
		filter.addAction("new_maintain_task_action");
		registerReceiver(mBroadcastReceiver, filter);
	}

	private void refreshTaskList() {
		// A new task is made for each call because an AsyncTask instance can execute only once.
		TaskListLoader taskListLoader = new TaskListLoader();
		taskListLoader.execute();
	}

	private void loadFilterValues() {
		// The two shown tabs: major lists the orders' categories and item their projects, each
		// after its "all" label. The distribution and follow-up tabs stay hidden, unloaded.
		mMajorFilterLoader = new FilterValuesLoader(new String[]{"cateName"},
				QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, getString(R.string.all_cate), new FilterValuesListener() {
					@Override
					public void onValuesLoaded(ArrayList<String> values) {
						mMajorList = values;
					}
				});
		// Each call builds new loaders, and so new lists. An open drop-down keeps showing the list
		// it was given until its tab is tapped again.
		mMajorFilterLoader.execute();
		mItemFilterLoader = new FilterValuesLoader(new String[]{"projectName"},
				QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, getString(R.string.all_project), new FilterValuesListener() {
					@Override
					public void onValuesLoaded(ArrayList<String> values) {
						mItemList = values;
					}
				});
		mItemFilterLoader.execute();
	}

	/**
	 * Queries the filtered orders in the background and binds the cursor on the UI thread. The
	 * query reads the filter fields as they stand when the task runs.
	 */
	private class TaskListLoader extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryOrders();
		}

		@Override
		protected void onPostExecute(Cursor result) {
			showOrders(result);
		}

		protected Cursor queryOrders() {
			List<String> whereArgs = new ArrayList<String>();
			// Fixed clauses: both currId and currUserId must be this user, the definition needs a
			// non-empty subAction, receipt state "3" is left out, and status "6" and "4" are left
			// out.
			String where = "currId = ? "
					+ " AND qpi_repair_order.currUserId = ? "
					+ " AND qpi_definition.subAction != \'\' "
					+ " AND qpi_repair_order.receiptState NOT IN ('3')"
					+ " AND status NOT IN (\'6\',\'4\') ";
			// Two arguments, one for each of the first two placeholders. whereArgs must keep the
			// same order as the "?" marks in where.
			whereArgs.add(mUserId);
			whereArgs.add(mUserId);
			if (mCateFilter != null && mCateFilter.size() > 0) {
				where += " AND  qpi_repair_order.cateName in ("+ placeholders(mCateFilter.size()) + ")";
				// For example, two chosen categories add "in (?,?)" and both names right after the
				// user ids.
				whereArgs.addAll(mCateFilter);
			}
			if (mProjectFilter != null && mProjectFilter.size() > 0) {
				where += " AND  projectName in (" + placeholders(mProjectFilter.size()) + ")";
				whereArgs.addAll(mProjectFilter);
			}

			if (!mAllDesignate.equals(mDesignateFilter)) { // 过滤“状态”
				where += " AND  qpi_repair_order.definitionName = ?";
				// The status clause is added only when a status other than the "all" label is
				// chosen.
				whereArgs.add(mDesignateFilter);
			}

			// A null projection returns all joined columns, and a null sort order leaves the row
			// order to the provider.
			return getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, null, where,
					whereArgs.toArray(new String[whereArgs.size()]), null);
		}

		protected void showOrders(Cursor cursor) {
			// Calls the empty base onPostExecute. changeCursor then closes the previous cursor.
			super.onPostExecute(cursor);
			mListViewAdapter.changeCursor(cursor);
			// The filter values follow each reload, so they match the filters just applied.
			loadFilterValues();

			// Lets other screens update the task count after each reload.
			Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
			sendBroadcast(intent);
		}

	}

	/**
	 * Binds each order row and starts a per-row action loader. The three-argument constructor with
	 * autoRequery true is the deprecated one, hence the suppression.
	 */
	private class TaskListAdapter extends CursorAdapter {

		private LayoutInflater inflater = null;

		@SuppressWarnings("deprecation")
		public TaskListAdapter(Context context) {
			super(context, null, true);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final TextView repairCateName = (TextView) view.findViewById(R.id.tv_task_list_item_QPINumber);
			repairCateName.setText(cursor.getString(cursor.getColumnIndex("cateName")));
			int taskOcurTextSize = getResources().getDimensionPixelSize(R.dimen.homepage_title_textsize);
			repairCateName.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taskOcurTextSize);

			view.findViewById(R.id.view_maintain_status).setVisibility(View.VISIBLE);
			final TextView postDate = (TextView) view.findViewById(R.id.tv_maintain_time);
			// Takes characters 5 to 9 of submitDate. For the "yyyy-MM-dd HH:mm:ss" form that
			// finishRepairOrder writes, this is the "MM-dd" part, and a shorter value would throw.
			String repairDate = cursor.getString(cursor.getColumnIndex("submitDate")).substring(5, 10);
			postDate.setText(repairDate);
			postDate.setBackgroundResource(R.color.transparent);
			postDate.setVisibility(View.VISIBLE);

			final TextView status = (TextView) view.findViewById(R.id.tv_maintain_status);
			final int doHasRecordUpload = cursor.getInt(cursor.getColumnIndex("doHasRecordUpload"));
			final int recordStatus = cursor.getInt(cursor.getColumnIndex("status"));
			final int doHasAttachUpload = cursor.getInt(cursor.getColumnIndex("doHasAttachUpload"));
			// Checked in order: a status of 1 or a pending record upload shows red "unupload",
			// else a pending attachment upload shows orange, else the row shows as uploaded.
			if(recordStatus == 1 || doHasRecordUpload == 1) {
				status.setText(R.string.unupload);
				status.setTextColor(getResources().getColor(R.color.red));
			} else if(doHasAttachUpload == 1) {
				status.setText(R.string.unuploadAttach);
				status.setTextColor(getResources().getColor(R.color.border_orange_text));
			} else {
				status.setText(R.string.uploaded);
				status.setTextColor(getResources().getColor(R.color.item_front_color));
			}

			View viewCondition = view.findViewById(R.id.view_condition);
			viewCondition.setVisibility(View.GONE);
			status.setVisibility(View.VISIBLE);
			
			view.findViewById(R.id.v_task_list_item_vertical_line_right).setVisibility(View.GONE);

			cursor.getString(cursor.getColumnIndex("repairOrderId"));

			TextView tvRepairCode = (TextView) view.findViewById(R.id.tvRepairCode);
			String repairCode = cursor.getString(cursor.getColumnIndex("repairOrderCode"));
			// The repair code is hidden when empty or when it equals the "unupload" label text.
			if(AppUtils.isEmpty(repairCode) || getString(R.string.unupload).equals(repairCode)) {
				tvRepairCode.setVisibility(View.GONE);
			} else {
				tvRepairCode.setVisibility(View.VISIBLE);
				tvRepairCode.setText(repairCode);
			}
			
			View codeLayout = view.findViewById(R.id.codeLayout);
			TextView tvDeviceCode = (TextView) view.findViewById(R.id.tvDeviceCode);
			String deviceCode = cursor.getString(cursor.getColumnIndex("deviceCode"));
			if (AppUtils.isEmpty(deviceCode)) {
				codeLayout.setVisibility(View.GONE);
			} else {
				codeLayout.setVisibility(View.VISIBLE);
				tvDeviceCode.setText(deviceCode);
			}

			view.findViewById(R.id.view_task_list_item).setVisibility(View.GONE);
			view.findViewById(R.id.maintainLayout).setVisibility(View.VISIBLE);

			TextView tvDesc = (TextView) view.findViewById(R.id.tvDesc);
			TextView tvLocation = (TextView) view.findViewById(R.id.tvDetailLocation);
			
			String desc = cursor.getString(cursor.getColumnIndex("taskDesc"));
			String location = cursor.getString(cursor.getColumnIndex("location"));
			if (AppUtils.isEmpty(desc)) {
				tvDesc.setVisibility(View.GONE);
			} else {
				tvDesc.setVisibility(View.VISIBLE);
				tvDesc.setText(desc);
			}

			if (AppUtils.isEmpty(location)) {
				tvLocation.setVisibility(View.GONE);
			} else {
				tvLocation.setVisibility(View.VISIBLE);
				tvLocation.setText(location);
			}
			
			String contact;
			TextView tvContactName;
			contact = cursor.getString(cursor.getColumnIndex("finder"));
			tvContactName = (TextView) view.findViewById(R.id.tv_contact_name);
			TextView tvContactPhone = (TextView) view.findViewById(R.id.tv_contact_phone);
			final String contactPhone = cursor.getString(cursor.getColumnIndex("conPhone"));
			// The contact block is hidden only when both name and phone are empty.
			if (AppUtils.isEmpty(contact) && AppUtils.isEmpty(contactPhone)) {
				view.findViewById(R.id.view_contact).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.view_contact).setVisibility(View.VISIBLE);
				if (AppUtils.isEmpty(contact)) {
					tvContactName.setVisibility(View.GONE);
				} else {
					tvContactName.setText(contact);
					tvContactName.setVisibility(View.VISIBLE);
				}
				if (!AppUtils.isEmpty(contactPhone)) {
					tvContactPhone.setText(contactPhone);
					tvContactPhone.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							AppUtils.dialPhone(mContext, contactPhone);
						}
					});
				} else {
					// Views are recycled, so without a phone the old text and dial listener are
					// cleared, or a tap would dial the previous row's number.
					tvContactPhone.setText("");
					tvContactPhone.setOnClickListener(null);
				}
			}
			
			// The order built from this row is stored as the view tag, and openOrderDetail reads
			// it on click.
			RepairOrder repairOrder = new RepairOrder();
			repairOrder.initFromCursor(cursor);
			view.setTag(repairOrder);
			
			view.findViewById(R.id.view_task).setVisibility(View.GONE);
			final LinearLayout llMaintain = (LinearLayout) view.findViewById(R.id.view_maintain);
			// Each bind starts its own loader, which fills llMaintain with buttons once its
			// queries finish.
			OrderActionsLoader orderActionsLoader = new OrderActionsLoader(repairOrder, llMaintain);
			orderActionsLoader.execute();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			// The inflater is fetched once and reused for every new row.
			if (inflater == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			View view = inflater.inflate(R.layout.main_task_list_item, viewGroup, false);
			return view;
		}
	}

	/**
	 * Builds a comma-separated list of "?" marks. For example, 3 gives "?,?,?" and 0 gives an
	 * empty string; callers only pass sizes above 0.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
		}
		return sb.toString();
	}

	/**
	 * Only "2" and "3" give label text. "1", null and any other value give an empty string.
	 */
	private String getMaterialStatusText(String status) {
		String statusText = "";
		if ("1".equals(status)) {
			statusText = "";
		} else if ("2".equals(status)) {
			statusText = getString(R.string.self_support_material);
		} else if ("3".equals(status)) {
			statusText = getString(R.string.not_need_material);
		}
		return statusText;
	}

	/**
	 * Loads the action buttons of one order in the background. The fields hold the goods info and
	 * sync flag that a button click reads later.
	 */
	private class OrderActionsLoader extends AsyncTask<Void, Void, Void> {

		private RepairOrder mRepairOrder;
		private LinearLayout mParentView;
		private List<ActionInfo> mActions;
		private String mGoodInfor;
		private boolean isSync;

		public OrderActionsLoader(RepairOrder repairOrder, LinearLayout llayout) {
			mRepairOrder = repairOrder;
			mParentView = llayout;
			mActions = new ArrayList<ActionInfo>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadActions();
		}

		@Override
		protected void onPostExecute(Void result) {
			showActionButtons(result);
		}

		protected Void loadActions() {
			mActions.clear();
			// Receipt state "9" skips all queries, so no buttons are shown for that state.
			if (!"9".equals(mRepairOrder.getReceiptState())) {
				Cursor cursor = getContentResolver().query(QPIPhoneProvider.STORE_GOOD_ORDER_URI, null, "taskId=? AND userId=?",new String[] { mRepairOrder.getRepairOrderId(), mUserId }, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						cursor.getString(cursor.getColumnIndex("shortIds"));
						mGoodInfor = cursor.getString(cursor.getColumnIndex("goodsInfo"));
						// Only the first matching goods row counts. isSync is true only for an
						// isSyncStatus of "1".
						isSync = "1".equals(cursor.getString(cursor.getColumnIndex("isSyncStatus")));
					}
					cursor.close();
				}

				String where = "";
				String[] definitionArgs = null;
				if (mRepairOrder != null && !AppUtils.isEmpty(mRepairOrder.getReceiptState())) {
					where = " qpi_definition.definitionId = ?";
					// With an empty receipt state the where stays empty and every definition is
					// read.
					definitionArgs = new String[] { mRepairOrder.getReceiptState() };
				}
				cursor = getContentResolver().query(QPIPhoneProvider.DEFINITION_URI, null, where, definitionArgs, null);
				String subActionStr = null;
				// The loop keeps overwriting, so the last definition row's subAction wins.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					subActionStr = cursor.getString(cursor.getColumnIndex("subAction"));
					cursor.moveToNext();
				}
				cursor.close();

				if (!AppUtils.isEmpty(subActionStr)) {
					// subAction is a comma-separated list of action ids, queried one by one.
					String[] subActions = subActionStr.split(",");
					for (int i = 0; i < subActions.length; ++i) {
						String actionId = subActions[i];
						where = "";
						String[] actionArgs = null;
						if (subActionStr != null) {
							where = "qpi_action.actionId = ?";
							actionArgs = new String[] { actionId };
						}
						cursor = getContentResolver().query(QPIPhoneProvider.ACTION_URI, null, where, actionArgs,null);

						if (cursor != null) {
							if (cursor.moveToFirst()) {
								ActionInfo action = new ActionInfo();

								action.setActionId(cursor.getString(cursor.getColumnIndex("actionId")));
								action.setActionName(cursor.getString(cursor.getColumnIndex("actionName")));
								action.setResultStatus(cursor.getString(cursor.getColumnIndex("resultStatus")));
								action.setIsReject(cursor.getInt(cursor.getColumnIndex("isReject")));
								action.setIsRecieve(cursor.getInt(cursor.getColumnIndex("isRecieve")));
								action.setIsComplete(cursor.getInt(cursor.getColumnIndex("isComplete")));
								action.setIsCancel(cursor.getInt(cursor.getColumnIndex("isCancel")));
								// The dispose action is matched by its display name. Its cursor is
								// closed here because continue skips the close further down.
								if(!isMaintainTaskDisposeEnabled && getString(R.string.dispose_order).equals(action.getActionName())) {
									cursor.close();
									continue;
								}

								if ("3".equals(action.getActionId())) {
									mActions.add(action);
								} else {
									mActions.add(action);
								}

								// Returns after the third action is added, so a row shows at most
								// three buttons.
								if (mActions.size() > 2) {
									if (cursor != null) {
										cursor.close();
									}
									return null;
								}
							}
							cursor.close();
						}
					}
				}
			}
			
			return null;
		}

		protected void showActionButtons(Void result) {
			super.onPostExecute(result);
			// Recycled rows may hold buttons from an earlier order, so they are removed first.
			mParentView.removeAllViews();

			for (int i = 0; i < mActions.size(); i++) {
				final ActionInfo action = mActions.get(i);
				Button mBtnAction = (Button) getLayoutInflater().inflate(R.layout.view_maintain_list_item_btn, null);
				mBtnAction.setText(action.getActionName());
				mBtnAction.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Starts true. Only receipt state "2" with goods info that is not yet
						// synced sets it to false.
						boolean isToFillForm = true;

						if ("2".equals(mRepairOrder.getReceiptState())) {
							if (!AppUtils.isEmpty(mGoodInfor)) {
								if (!isSync) {
									isToFillForm = false;
								}
							} else {
								String matrialStatus = mRepairOrder.getRepairMaterial();
								if (!AppUtils.isEmpty(matrialStatus)) {
									String text = getMaterialStatusText(matrialStatus);
									if (!AppUtils.isEmpty(text)) {
										isToFillForm = true;
									}
								}
							}
						}
						// A completing action is blocked with a toast while materials are
						// unsynced, unless the action is the short-material one.
						if (action.getIsComplete() == 1 && !isToFillForm
								&& !getString(R.string.short_material).equals(action.getActionName())) {
							Toast.makeText(mContext,getString(R.string.confirm_repair_material_number),Toast.LENGTH_SHORT).show();
						} else {
							final OrderFollow follow = new OrderFollow();
							// Reads the latest record for this order and user by newest
							// submitDate. Its sortNum is passed on, and with no record the
							// OrderFollow default stays.
							Cursor cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_RECORD_URI, null, 
									"repairOrderId=? AND currUserId=?",
									new String[] { mRepairOrder.getRepairOrderId(), mUserId }, "submitDate desc");

							if (cursor != null) {
								if (cursor.moveToFirst()) {
									int sortNum = cursor.getInt(cursor.getColumnIndex("sortNum"));
									follow.setSortNum(sortNum);
								}
								cursor.close();
							}
							
							// With out-of-contract mode on, a completing action first asks through
							// a dialog. Otherwise it goes straight to the finish screen.
							if (action.getIsComplete() == 1 && ConfigManager.getInstance().isMaintainTaskOutOfContract()) {
								final MessageDialog dialog = new MessageDialog(mContext, getString(R.string.whether_contact_task),
										new OnClickListener() { // 合同外

											@Override
											public void onClick(View v) {
												new UploadOrderTask(mRepairOrder).execute();
											}
										}, new OnClickListener() { // 合同内
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(mContext, OrderFinishActivity.class);
												intent.putExtra("action", action);
												intent.putExtra("repairOrder", mRepairOrder);
												intent.putExtra("projectId", mRepairOrder.getProjectId());
												intent.putExtra("sortNum", follow.getSortNum());
												startActivityForResult(intent, REQUEST_OPERATE);
											}
										});
								// The first button ("是") runs UploadOrderTask and the second ("否")
								// opens OrderFinishActivity.
								dialog.setButtonTexts("是", "否");
								dialog.show();
							} else {
								Intent intent = new Intent();
								// Completing actions open OrderFinishActivity and all others open
								// AutoFormActivity, both under REQUEST_OPERATE.
								if (action.getIsComplete() == 1) {
									intent.setClass(mContext,
											OrderFinishActivity.class);
								} else {
									intent.setClass(mContext,
											AutoFormActivity.class);
								}
								intent.putExtra("action", action);
								intent.putExtra("repairOrder", mRepairOrder);
								intent.putExtra("projectId", mRepairOrder.getProjectId());
								intent.putExtra("sortNum", follow.getSortNum());
								startActivityForResult(intent, REQUEST_OPERATE);
							}
						}
					}
				});

				// Buttons after the first get a 10 dp left margin. For three buttons the margins
				// are 0, 10 dp and 10 dp.
				if (i > 0) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = AppUtils.dp2px(mContext, 10);
					mBtnAction.setLayoutParams(params);
				}
				mParentView.addView(mBtnAction);
			}
		}
	}

	/**
	 * Runs finishRepairOrder off the UI thread behind a progress dialog. It then returns the order
	 * as the result and finishes this activity, whether or not the upload succeeded.
	 */
	private class UploadOrderTask extends AsyncTask<Void, Void, Integer> {

		RepairOrder ro = null;

		public UploadOrderTask(RepairOrder ro) {
			super();
			this.ro = ro;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The created dialog is stored in mProgressDialog so that onPostExecute and onMessage
			// can dismiss it.
			mProgressDialog = AppUtils.showProgressDialogById(mContext,
					R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, true, false,
					mProgressDialog);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return finishRepairOrder(ro);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			// 1 shows the success toast, and any other value shows the failure toast.
			if (result == 1) {
				Toast.makeText(mContext, "该条数据上传成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, "该条数据上传失败", Toast.LENGTH_SHORT).show();
			}
			Intent intent = new Intent();
			intent.putExtra("repairOrder", ro);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * 
	 * @param repairOrder
	 * @return 上传结果1：成功 0：失败
	 */
	private int finishRepairOrder(RepairOrder repairOrder) {
		// Writes a local completion record, hands the order back to its owner, then uploads. The
		// returned value comes from uploadRecordsForOrder.
		long currentTime = System.currentTimeMillis();
		// This format is the one whose "MM-dd" part bindView cuts out with substring(5, 10).
		String submitDate = AppUtils.formatMillis(currentTime,
				"yyyy-MM-dd HH:mm:ss");

		// A new id for the record, sent later as recordId.
		String recordUuid = AppUtils.generateUniqueId();
		// 第一步插入合同外完成的记录
		ContentValues cvRecord = new ContentValues();
		// The record links the order, this user, and the order's owner as the follower.
		cvRecord.put("repairOrderId",
				repairOrder.getRepairOrderId());
		cvRecord.put("repairRecordId", recordUuid);
		cvRecord.put("userId", mUserId);
		cvRecord.put("userName", mUserName);
		cvRecord.put("followId",
				repairOrder.getOwnerId());
		cvRecord.put("followName",
				repairOrder.getOwnerName());
		cvRecord.put("currUserId", mUserId);
		cvRecord.put("receiptState", "4");
		cvRecord.put("actionId", "4");
		cvRecord.put("actionName", "完成");
		// Status 1 marks the record as pending, which is what uploadRecordsForOrder selects with
		// status = '1'.
		cvRecord.put("status",
				Integer.valueOf(1));
		cvRecord.put("recordDesc", "合同外完成！");
		cvRecord.put("attachments", "0");
		cvRecord.put("submitDate", submitDate);
		getContentResolver().insert(QPIPhoneProvider.REPAIR_RECORD_URI,
				cvRecord);

		// 第二步修改本单状态
		ContentValues cvOrder = new ContentValues();
		cvOrder.put("receiptState",
				"4");
		// Setting currId to the owner means the order no longer matches queryOrders' currId = user
		// clause.
		cvOrder.put("currId", repairOrder.getOwnerId());
		// Only this user's copy of the order is updated.
		getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI,
				cvOrder,
				"repairOrderId =? AND currUserId=?",
				new String[] { repairOrder.getRepairOrderId(), mUserId });

		// 第三步上传维修记录
		return uploadRecordsForOrder(repairOrder.getRepairOrderId());
	}

	/**
	 * 上传待同步的维修记录
	 * 
	 * @param repairOrderId
	 * @return 上传结果1：成功 0：失败
	 */
	public int uploadRecordsForOrder(String repairOrderId) {
		// Selects pending (status 1) records of this user, narrowed to one order when an id is
		// given. Only the first matching row is posted.
		StringBuffer where = new StringBuffer();
		List<String> whereArgs = new ArrayList<String>();
		where.append("status").append("= '").append(1).append("' and ").append("currUserId").append("= ? ");
		// The user id fills the one "?" appended above, and an order id adds a second one.
		whereArgs.add(mUserId);
		if (!AppUtils.isEmpty(repairOrderId)) {
			where.append(" AND repairOrderId=?");
			whereArgs.add(repairOrderId);
		}
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_RECORD_URI, null,
				where.toString(), whereArgs.toArray(new String[whereArgs.size()]), null);
		int result;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				Map<String, String> params = new HashMap<String, String>();
				cursor.getString(cursor.getColumnIndex("firstCateId"));
				// Each column goes through AppUtils.toParamValue before it is added to the request
				// map.
				params.put("receiptsId", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("repairOrderId"))));
				params.put("recordId", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("repairRecordId"))));
				params.put("userId", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("userId"))));
				params.put("followId", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("followId"))));
				params.put("receiptState", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("receiptState"))));
				params.put("subActionId", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("actionId"))));
				params.put("submitDate", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("submitDate"))));
				params.put("extendInfo", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("extendInfo"))));
				params.put("recordDesc", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("recordDesc"))));
				params.put("secondCateId", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("secondCateId"))));
				params.put("thirdCateId", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("thirdCateId"))));
				params.put("cateNumber", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("cateNumber"))));
				params.put("moreCateIds", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("moreCateIds"))));
				params.put("satisfaction", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("satisfaction"))));
				params.put("guidance", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("guidance"))));
				params.put("helpUserIds", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("helpUserIds"))));
				params.put("stockConsume", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("stockConsume"))));
				params.put("remarkId", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("remarkId"))));
				params.put("lacMateralId", AppUtils.toParamValue(cursor.getString(cursor.getColumnIndex("lacMateralId"))));
				// Marks the upload as out of contract.
				params.put("isOutContract", "1");
				// The stream is parsed into 1 or 0. An IllegalStateException counts as failure.
				try {
					InputStream stream = AppUtils.postForStream(
							"http://203.0.113.10:5902/qpi/page/sample/sync_SyncMaintainTask_uploadReceiptsRecordTI.do",
							params);
					result = mXMLParseTool.parseUploadResult(stream);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					result = 0;
				}
			} else {
				// No matching record, or a null cursor, gives 0.
				result = 0;
			}
			cursor.close();
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Registered in onResume and unregistered in onPause, so these actions are only handled while
	 * the screen is in front.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
				// Looks up the title bar again if the field is null before closing the right menu.
				if (null == mTitleBar) {
					mTitleBar = (TitleBar) findViewById(R.id.title_bar);
				}
				mTitleBar.closeRightMenu();
			} else if ("REFRESH DATA ACTION".equals(action)) {
				refreshTaskList();
			} else if ("CLOSE REFRESH TIPS ACTION".equals(action)) {
				mRlTips.setVisibility(View.GONE);
			} else if ("new_maintain_task_action".equals(action)) {
				// Same tip logic as initViews, followed by a reload so new tasks show up.
				int taskNumber = mPreferences.getInt(AppConstants.MAINTAIN_TASK_NUM, 0);
				if (taskNumber > 0) {
					mRlTips.setVisibility(View.VISIBLE);
					mTvTips.setText(getString(R.string.you_have) + taskNumber
							+ getString(R.string.maintain_task_to_load));
				} else {
					mRlTips.setVisibility(View.GONE);
				}
				refreshTaskList();
			}
		}
	};
	
	/**
	 * Reads one column for the user's orders under the current category and project filters. It
	 * produces the "all" label followed by each distinct non-empty value, in cursor order.
	 */
	private class FilterValuesLoader extends AsyncTask<Void, Void, Cursor> {

		Uri mUri;
		String[] mProjection;
		ArrayList<String> mData;
		FilterValuesListener mListener;
		private String mFirstItem;

		FilterValuesLoader(String[] projection, Uri uri, String firstItem, FilterValuesListener listener) {
			mProjection = projection;
			mUri = uri;
			mFirstItem = firstItem;
			mListener = listener;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryFilterValues();
		}

		@Override
		protected void onPostExecute(Cursor result) {
			fillFilterValues(result);
		}

		protected Cursor queryFilterValues() {
			List<String> whereArgs = new ArrayList<String>();
			// Unlike queryOrders there are no currUserId, receipt state or status clauses, so
			// values can come from orders the list leaves out.
			String where = "currId = ? "
					+ " AND qpi_definition.subAction != \'\' ";
			whereArgs.add(mUserId);

			if (mCateFilter != null && mCateFilter.size() > 0) {
				// where is never empty at this point, so " AND " is always added before the
				// clause.
				if (!AppUtils.isEmpty(where)) {
					where += " AND ";
				}
				where += " qpi_repair_order.cateName in (" + placeholders(mCateFilter.size()) + ")";
				whereArgs.addAll(mCateFilter);
			}

			if (mProjectFilter != null && mProjectFilter.size() > 0) {
				if (!AppUtils.isEmpty(where)) {
					where += " AND ";
				}
				where += " projectName in (" + placeholders(mProjectFilter.size()) + ")";
				whereArgs.addAll(mProjectFilter);
			}

			return getContentResolver().query(mUri, mProjection, where,
					whereArgs.toArray(new String[whereArgs.size()]), null);
		}

		protected void fillFilterValues(Cursor cursor) {
			super.onPostExecute(cursor);

			// A null or closed cursor returns without calling the listener, and the tab keeps its
			// older list.
			if (cursor == null || cursor.isClosed()) {
				return;
			}

			if (mData == null) {
				mData = new ArrayList<String>();
			}

			// Removing the list from itself empties it, so the label always sits at index 0.
			mData.removeAll(mData);
			mData.add(mFirstItem);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Column 0 is the single projected column. For example, rows "A", "", "B", "A"
				// under label L give [L, A, B].
				String value = cursor.getString(0);
				if (!AppUtils.isEmpty(value) && !mData.contains(value)) {
					mData.add(value);
				}

				cursor.moveToNext();
			}
			cursor.close();

			if (mListener != null) {
				mListener.onValuesLoaded(mData);
			}
		}
	}
	
	/**
	 * Called on the UI thread from fillFilterValues with the finished list.
	 */
	public interface FilterValuesListener {
		void onValuesLoaded(ArrayList<String> values);
	}
	
	/**
	 * Reports from the sync task. Each code shows a message, and codes that end a sync also stop
	 * the pull refresh and dismiss the dialog.
	 */
	@Override
	public void onMessage(int type, String content, Object userData) {
		switch (type) {
		case 71:
			Toast.makeText(this, R.string.qpi_validate_fail, Toast.LENGTH_SHORT).show();
			break;
		case 74:
			Toast.makeText(this, R.string.qpi_task_validate_fail, Toast.LENGTH_SHORT).show();
			break;
		case 33:
			Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
			mPullToRefreshListView.onPullDownRefreshComplete();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			AppUtils.checkWifiOrPrompt(this);
			break;
		case 70:
			Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
			mPullToRefreshListView.onPullDownRefreshComplete();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			break;
		// Code 52 hides the count tip, reloads the list and shows the completion tip.
		case 52:
			mPullToRefreshListView.onPullDownRefreshComplete();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			mRlTips.setVisibility(View.GONE);
			refreshTaskList();
			showRefreshCompletedTips();
			break;
		case 31:
			mPullToRefreshListView.onPullDownRefreshComplete();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.refresh_fail, Toast.LENGTH_LONG).show();
			break;
		// Codes 404, 53, 68 and 69 log out, set result 405 and close the screen. Code 63 opens the
		// authorize screen instead of logging out.
		case 404:
			Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		case 53:
			Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		case 68:
			Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		case 69:
			Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		case 63:
			startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
			setResult(405);
			finish();
			break;
		// Codes 102 and 103 only change the progress message, if a dialog exists.
		case 102:
			if (mProgressDialog != null) {
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_cate_remind));
			}
			break;
		case 103:
			if (mProgressDialog != null) {
				mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_good_remind));
			}
			break;
		case 75:
			AppUtils.showTimeErrorDialog(this);
			break;
		case 101:
			mPullToRefreshListView.onPullDownRefreshComplete();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.submit_location_failed, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Slides the tips bar in from one bar-height above over 500 ms with the completion text.
	 * myHandler hides it 3000 ms later.
	 */
	private void showRefreshCompletedTips() {
		TranslateAnimation ta = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0);
		ta.setDuration(500);
		mRlTips.setAnimation(ta);
		mTvTips.setText(getString(R.string.refresh_completely));
		mRlTips.setVisibility(View.VISIBLE);
		myHandler.sendEmptyMessageDelayed(DISAPEAR_TEXT, 3000);
	}

	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Order rows open the detail screen, and drop-down rows apply a filter value.
			if (parent == mListView) {
				openOrderDetail(view, position, id);
			} else if (parent == mContentListView) {
				applyFilterSelection(view, position, id);
			}
		}
		
		private void openOrderDetail(View view, int position, long id) {
			// The tag is the RepairOrder that bindView stored. Only its id is passed, under the
			// "maintainOrderRecord" action.
			RepairOrder order = (RepairOrder) view.getTag();
			Intent intent = new Intent(ProblemTraceActivity.this,
					OrderDetailActivity.class);
			intent.setAction("maintainOrderRecord");
			intent.putExtra("repairOrderId", order.getRepairOrderId());
			startActivityForResult(intent, REQUEST_DETAIL);
		}
		
		private void applyFilterSelection(View view, int position, long id) {
			// Row 0 of each value list is the "all" label added by FilterValuesLoader.
			String content = mContentDataSource.get(position);
			// The "all" label of the first row clears the filter.
			if (mFilterType == 18) {
				// For example, picking "Electric" in the major tab sets mCateFilter to
				// AppUtils.splitToList("Electric"), while picking the "all" label sets an empty
				// list.
				mCateFilter = getString(R.string.all_cate).equals(content) ? new ArrayList<String>() : AppUtils.splitToList(content);
				mTvMajor.setText(content);
			} else if (mFilterType == 19) {
				mProjectFilter = getString(R.string.all_project).equals(content) ? new ArrayList<String>() : AppUtils.splitToList(content);
				mTvItem.setText(content);
			} else if (mFilterType == 43) {
				mDesignateFilter = content;
				mTvDistribution.setText(content);
			} else if (mFilterType == 42) {
				mDateFilter = content;
				mTvDate.setText(content);
			} 
			// Reloads with the new filter. The following hideContentLayout resets the type to 17
			// and empties the drop-down.
			TaskListLoader taskListLoader = new TaskListLoader();
			taskListLoader.execute();
			
			hideContentLayout(mContentLayout);
		}
		
	};
}
