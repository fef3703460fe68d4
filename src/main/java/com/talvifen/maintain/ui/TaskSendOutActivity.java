/*
 * Shows the signed-in user's repair orders from the content provider. The list can be narrowed by
 * category and project, chosen from dropdown tabs, a bottom filter popup or an activity result. A
 * pull-down starts a background MaintainTypeSyncTask, and the task reports back through onMessage,
 * which drives a progress dialog, ends the pull state, reloads the list, or logs out and finishes.
 * Each reload runs OrderRefreshTask, which swaps the list adapter's cursor, rebuilds the dropdown
 * values through DistinctValueLoader and broadcasts a task-count refresh. The order query and the
 * filter-value query both read the shared mUserId, mCateFilter and mProjectFilter fields. The
 * broadcast receiver is registered in onResume and unregistered in onPause.
 */
package com.talvifen.maintain.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.maintain.sync.MaintainTypeSyncTask;
import com.talvifen.model.RepairOrder;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.TextListAdapter;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.ProgressRateDialog;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.RepairOrderFilter;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.selnedor.util.IntentCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * initViews casts getParent() to QPIMaintainActivity whenever the title bar exists, so this
 * activity must be hosted by one. It implements three callbacks: onMessage receives sync progress
 * and results, onCommit receives bottom-popup filters, and onIntent receives an external refresh
 * request.
 */
public class TaskSendOutActivity extends BaseFlingActivity implements MessageRunnable.MessageListener2,
		FilterPopupWindow.FilterCommitListener, IntentCallback {

	private View mContentLayout;
	private ListView mContentListView;
	private View mDateLayout;
	private View mDistributionLayout;
	private View mItemLayout;
	private View mMajorLayout;
	private TextView mTvItem;
	private TextView mTvMajor;
	private ImageView mIvItem;
	private ImageView mIvMajor;
	private TextView mTvDistribution;
	private ImageView mIvDistribution;
	private TextView mTvDate;
	private ImageView mIvDate;
	private View mButtonLayout;
	private QPIBottomMenuBar bottomMenuBar;
	private RepairOrderFilter maintainFilterPopup;

	/**
	 * Called on the UI thread from DistinctValueLoader.collectValues with the finished list, whose
	 * first entry is always the loader's "all" label.
	 */
	public interface ValuesListener {
		public void onValuesLoaded(ArrayList<String> results);
	}

	/**
	 * Handled in onActivityResult: a result with no data broadcasts a task-count refresh and
	 * finishes this activity, while a result with data only reloads the list.
	 */
	private static final int REQUEST_OPERATE = 3;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;

	/**
	 * loadFilterValues replaces the major and item loaders with new tasks on every reload, because
	 * an AsyncTask instance can execute only once.
	 */
	private DistinctValueLoader mMajorFilterLoader = null;
	private DistinctValueLoader mItemFilterLoader = null;
	private DistinctValueLoader mDesignateFilterLoader = null;
	private DistinctValueLoader mDateFilterLoader = null;

	/**
	 * Dropdown values for each tab, built by the loaders. They stay null until the first load
	 * completes, and each load replaces the list object rather than refilling it.
	 */
	private ArrayList<String> mItemList = null;
	private ArrayList<String> mMajorList = null;
	private ArrayList<String> mDesignateList = null;
	private ArrayList<String> mDateList = null;
	/**
	 * Records which tab's dropdown is open so applyContentFilter knows which filter a tapped row
	 * sets. hideContent sets it back to 0x11 when no tab is open.
	 */
	private int mFilterType = 0x11;
	/**
	 * Refers to the same list object as the open tab's field, not a copy, and is null while no
	 * dropdown is shown; applyContentFilter indexes it by row position.
	 */
	private ArrayList<String> mContentDataSource;
	private TextListAdapter mContentListViewAdapter;
	private CursorAdapter mListViewAdapter;
	private ProgressRateDialog mProgressDialog;
	/**
	 * Read once in onCreate and used for all three identity conditions in both the order query and
	 * the filter-value query.
	 */
	private String mUserId;
	/**
	 * An empty or null list means no constraint, because both queries add an IN clause only when
	 * the list has entries.
	 */
	private List<String> mCateFilter;
	private List<String> mProjectFilter;
	/**
	 * Start equal to the "all" labels; queryOrders adds a date condition only when mDateFilter no
	 * longer equals mAllDate.
	 */
	private String mAllDesignate;
	private String mDesignateFilter;
	private String mAllDate;
	private String mDateFilter;
	private Context mContext;
	private TitleBar mTitleBar;
	/**
	 * Created by the message handler in case 31 while the dialog is showing; the exit button added
	 * in case 57 sends message 39 through it.
	 */
	private Handler mChildHandler = null;

	/**
	 * Every field that initViews and the queries depend on is set before initViews runs;
	 * mContentDataSource is still null, so the dropdown adapter starts empty.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem_track_maintain);
		mContext = this;
		mUserId = QPIApplication.sharedPreferences.getString("userId", "");
		// Each label string serves both as the "all" marker and as the initial filter value, so
		// the date comparison in queryOrders starts out equal.
		mAllDesignate = mDesignateFilter = AppUtils.getResString(this,
				R.string.all_designate);
		mAllDate = mDateFilter = AppUtils.getResString(this,
				R.string.all_time);
		mProjectFilter = new ArrayList<String>();
		mCateFilter = new ArrayList<String>();
		// Buttons start hidden; case 57 in onMessage shows them, and case 56 hides them again.
		mProgressDialog = new ProgressRateDialog(TaskSendOutActivity.this);
		mProgressDialog.setButtonsVisible(false);
		initViews();
	}

	private void initViews() {
		// The title bar's sliding menu is later read back in updateFilterSelection to close an
		// open side menu before a tab toggles.
		mTitleBar = (TitleBar) findViewById(R.id.title_bar);
		if (mTitleBar != null) {
			mTitleBar.setTitle(R.string.task_send_out);
			findViewById(R.id.btnMessage).setVisibility(View.INVISIBLE);
			mTitleBar.setSlidingMenuView(((QPIMaintainActivity) getParent())
					.getSlidingMenuView());
			mTitleBar.hideCameraButton();
			Button btnRight = (Button) findViewById(R.id.btnRight);
			btnRight.setBackgroundResource(R.drawable.btn_sync_bg);
			btnRight.setVisibility(View.VISIBLE);
		}
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					// Pulling up does nothing; only the pull-down gesture starts a sync.
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull-down sync runs without the progress dialog. Several onMessage
						// branches check whether the dialog is showing to tell a button sync from
						// a pull sync.
						startSync();
					}
				});
		mListView = mPullToRefreshListView.getRefreshableView();
		// The adapter starts with no cursor; OrderRefreshTask gives it one when the first reload
		// finishes in onResume.
		mListViewAdapter = new TaskListAdapter(this);
		mListView.setAdapter(mListViewAdapter);
		// Both lists share one listener, which routes each click by the AdapterView it came from.
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setDivider(getResources().getDrawable(R.color.transparent));

		// The button bar, and below it the distribution and follow-up tabs, are hidden here and
		// never shown again in this activity.
		mButtonLayout = findViewById(R.id.buttonLayout);
		mButtonLayout.setVisibility(View.GONE);
		mContentLayout = findViewById(R.id.contentLayout);
		mContentListView = (ListView) findViewById(R.id.contentListView);
		// The dropdown list is fed through setDataSource by the tab handlers and hideContent, not
		// by replacing the adapter.
		mContentListViewAdapter = new TextListAdapter(this, mContentDataSource);
		mContentListView.setAdapter(mContentListViewAdapter);
		mContentListView.setOnItemClickListener(mOnItemClickListener);

		mItemLayout = findViewById(R.id.item_layout);
		mTvItem = (TextView) findViewById(R.id.tvItem);
		mIvItem = (ImageView) findViewById(R.id.itemImage);

		mMajorLayout = findViewById(R.id.major_layout);
		mTvMajor = (TextView) findViewById(R.id.tvMajor);
		mIvMajor = (ImageView) findViewById(R.id.majorImage);

		mDistributionLayout = findViewById(R.id.distribution_layout);
		mDistributionLayout.setVisibility(View.GONE);
		mTvDistribution = (TextView) findViewById(R.id.tvDistribution);
		mIvDistribution = (ImageView) findViewById(R.id.distributionImage);

		mDateLayout = findViewById(R.id.follow_up_layout);
		mDateLayout.setVisibility(View.GONE);
		mTvDate = (TextView) findViewById(R.id.tvFollowUp);
		mIvDate = (ImageView) findViewById(R.id.followUpImage);

		// 初始化底部栏
		bottomMenuBar = (QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);
		// The bottom bar and the parent's filter popup are wired both ways only when the parent is
		// a QPIMaintainActivity, so a different host gets no popup.
		if (getParent() instanceof QPIMaintainActivity) {
			QPIMaintainActivity maintainActivity = ((QPIMaintainActivity) getParent());
			maintainFilterPopup = maintainActivity.getBottomMenuPopFilter();
			bottomMenuBar
					.setSlidingMenuView(maintainActivity.getSlidingMenuView());
			bottomMenuBar.setBottomMenuPopFilter(maintainFilterPopup);
			maintainFilterPopup.setMenu(bottomMenuBar);
		}
	}

	/**
	 * doPullRefreshing shows the pull-down state, which fires onPullDownToRefresh and so starts a
	 * sync.
	 */
	@Override
	public void onIntent(Intent intent) {
		mPullToRefreshListView.doPullRefreshing(true, 300L);
	}

	/**
	 * Shows the dialog before starting the sync, so onMessage branches find it showing and report
	 * results through the dialog rather than the pull-down header.
	 */
	public void onBtnRightClicked(View v) {
		mProgressDialog.show();
		startSync();
	}

	/**
	 * The application-wide flag prevents a second concurrent sync. In that case the dialog and the
	 * pull state are both cleared, so either entry point returns to idle.
	 */
	private void startSync() {

		if (QPIApplication.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false)) {
			Toast.makeText(mContext, R.string.sync_in_background, Toast.LENGTH_SHORT).show();
			AppUtils.dismissDialog(mProgressDialog);
			mPullToRefreshListView.onPullDownRefreshComplete();
		} else {
			// The task runs on a plain new thread and reports back through this activity as its
			// message listener.
			MaintainTypeSyncTask task = new MaintainTypeSyncTask(mContext,
					MaintainTypeSyncTask.MaintainTaskType.SEND_OUT, TaskSendOutActivity.this);
			Thread thread = new Thread(task);
			thread.start();
		}

	}

	/**
	 * Splits on commas without trimming, for example "A,B" gives [A, B] and "A, B" gives [A, "
	 * B"]. The result is the fixed-size list from Arrays.asList, and the argument must not be
	 * null.
	 */
	private List<String> splitFilter(String filterString) {
		String[] values = filterString.split(",");
		return Arrays.asList(values);
	}

	/**
	 * Wraps each value in quotes and joins them with commas for an SQL IN list, for example [A, B]
	 * gives 'A','B'. String.valueOf turns a null element into the text null before it is quoted.
	 */
	private String joinQuoted(List<String> list) {
		StringBuffer buffer = new StringBuffer();
		for (String value : list) {
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			// 单引号转义，避免破坏 SQL 语句
			buffer.append("'").append(String.valueOf((Object) value).replace("'", "''")).append("'");
		}
		return buffer.toString();
	}

	/**
	 * Runs after updateFilterSelection. Even when that call has just closed this tab through
	 * hideContent, the data source and mFilterType end up set to this tab's list and code.
	 */
	public void onItemLayoutClicked(View view) {
		updateFilterSelection(view);
		mContentDataSource = mItemList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 0x13;
	}

	/**
	 * Same pattern as the item tab: points the dropdown at the category values and sets
	 * mFilterType to the code that applyContentFilter maps to mCateFilter.
	 */
	public void onMajorLayoutClicked(View view) {
		updateFilterSelection(view);
		mContentDataSource = mMajorList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 0x12;
	}

	public void onDistributionLayoutClicked(View view) {
		updateFilterSelection(view);
		mContentDataSource = mDesignateList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 0x2b;
	}

	public void onFollowUpLayoutClicked(View view) {
		updateFilterSelection(view);
		mContentDataSource = mDateList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 0x2a;
	}

	/**
	 * Closes an open side menu, resets all four tab captions and arrows to the unselected look,
	 * then toggles the tapped tab. At most one tab is ever left selected.
	 */
	private void updateFilterSelection(final View view) {
		SlidingMenuView slidingMenuView = mTitleBar.getSlidingMenuView();
		if (slidingMenuView.getCurrentScreen() == 0) { // 如果点击的时候是展开的，则关闭这个菜单栏
			mTitleBar.closeLeftMenu();
		} else if (slidingMenuView.getCurrentScreen() == 2) {
			mTitleBar.closeRightMenu();
		}
		// Colours are read on each call, so the reset and the highlight always use the current
		// resources.
		final Resources resources = getResources();
		int colorUnselected = resources.getColor(android.R.color.black);
		int colorSelected = resources.getColor(R.color.side_bar_color_selected);
		mTvMajor.setTextColor(colorUnselected);
		mTvItem.setTextColor(colorUnselected);
		mTvDistribution.setTextColor(colorUnselected);
		mTvDate.setTextColor(colorUnselected);

		mIvMajor.setImageResource(R.drawable.arrow_down_gray);
		mIvItem.setImageResource(R.drawable.arrow_down_gray);
		mIvDistribution.setImageResource(R.drawable.arrow_down_gray);
		mIvDate.setImageResource(R.drawable.arrow_down_gray);

		// A null view only clears the selection flags. hideContent passes null, which keeps
		// hideContent and this method from calling each other endlessly.
		if (view == null) {
			mMajorLayout.setSelected(false);
			mItemLayout.setSelected(false);
			mDistributionLayout.setSelected(false);
			mDateLayout.setSelected(false);
		} else if (view == mMajorLayout) {
			// Tapping the already selected tab closes the dropdown; tapping another tab opens it
			// and deselects the other three.
			if (view.isSelected()) {
				view.setSelected(false);
				hideContent(mContentLayout);
			} else {
				view.setSelected(true);
				showView(mContentLayout);

				mTvMajor.setTextColor(colorSelected);
				mIvMajor.setImageResource(R.drawable.arrow_down_sky_blue);
				mItemLayout.setSelected(false);
				mDistributionLayout.setSelected(false);
				mDateLayout.setSelected(false);
			}
		} else if (view == mItemLayout) {
			if (view.isSelected()) {
				view.setSelected(false);
				hideContent(mContentLayout);
			} else {
				view.setSelected(true);
				showView(mContentLayout);

				mTvItem.setTextColor(colorSelected);
				mIvItem.setImageResource(R.drawable.arrow_down_sky_blue);
				mMajorLayout.setSelected(false);
				mDistributionLayout.setSelected(false);
				mDateLayout.setSelected(false);
			}
		} else if (view == mDistributionLayout) {
			if (view.isSelected()) {
				view.setSelected(false);
				hideContent(mContentLayout);
			} else {
				view.setSelected(true);
				showView(mContentLayout);

				mTvDistribution.setTextColor(colorSelected);
				mIvDistribution.setImageResource(R.drawable.arrow_down_sky_blue);
				mItemLayout.setSelected(false);
				mMajorLayout.setSelected(false);
				mDateLayout.setSelected(false);
			}
		} else if (view == mDateLayout) {
			if (view.isSelected()) {
				view.setSelected(false);
				hideContent(mContentLayout);
			} else {
				view.setSelected(true);
				showView(mContentLayout);

				mTvDate.setTextColor(colorSelected);
				mIvDate.setImageResource(R.drawable.arrow_down_sky_blue);
				mMajorLayout.setSelected(false);
				mDistributionLayout.setSelected(false);
				mItemLayout.setSelected(false);
			}
		}
	}

	private void showView(View layout) {
		layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Besides hiding the layout, it resets every tab's look, sets mFilterType back to 0x11 and
	 * empties the dropdown adapter, so no stale filter type survives a close.
	 */
	private void hideContent(View layout) {
		updateFilterSelection(null);
		layout.setVisibility(View.GONE);
		mFilterType = 0x11;
		mContentDataSource = null;
		mContentListViewAdapter.setDataSource(mContentDataSource);
	}

	/**
	 * Registers the receiver and reloads on every resume, so changes made in other screens show up
	 * when this one returns. onPause undoes the registration.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		registerReceivers();
		reloadData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * changeCursor(null) closes the adapter's current cursor before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		mListViewAdapter.changeCursor(null);
		super.onDestroy();
	}

	/**
	 * These action strings, spaces included, must match the senders exactly; onReceive compares
	 * them with equals.
	 */
	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		intentFilter.addAction("REFRESH DATA ACTION");
		intentFilter.addAction("new_maintain_task_action");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * Each reload needs a new OrderRefreshTask, because an AsyncTask can execute only once.
	 */
	private void reloadData() {
		new OrderRefreshTask().execute();
	}

	private void loadFilterValues() {
		// The two shown tabs: major lists the orders' categories and item their projects, each
		// after its "all" label. The distribution and follow-up tabs stay hidden, unloaded.
		mMajorFilterLoader = new DistinctValueLoader(new String[]{"cateName"},
				QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, getString(R.string.all_cate), new ValuesListener() {
					@Override
					public void onValuesLoaded(ArrayList<String> results) {
						mMajorList = results;
					}
				});
		// Both loaders run at the same time and assign their fields asynchronously. A dropdown
		// that is already open keeps showing the old list object until its tab is opened again.
		mMajorFilterLoader.execute();
		mItemFilterLoader = new DistinctValueLoader(new String[]{"projectName"},
				QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, getString(R.string.all_project), new ValuesListener() {
					@Override
					public void onValuesLoaded(ArrayList<String> results) {
						mItemList = results;
					}
				});
		mItemFilterLoader.execute();
	}

	/**
	 * Results other than RESULT_OK are ignored. Request 280 carries photos, request 1 carries
	 * comma-joined filter strings, and REQUEST_OPERATE carries the outcome of an operation.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (280 == requestCode) {
				handlePhotos(data);
			} else if (1 == requestCode) {
				if (data != null) {
					// The extras are keyed by the "all" label strings themselves. A value such as
					// "A,B" becomes the filter [A, B] through splitFilter.
					mProjectFilter = splitFilter(data.getStringExtra(getString(R.string.all_project)));
					mCateFilter = splitFilter(data.getStringExtra(getString(R.string.all_cate)));
					reloadData();
				}
			} else if (REQUEST_OPERATE == requestCode) {
				// Without data, the task count is refreshed and this screen finishes; with data,
				// the list is only reloaded.
				if(data == null) {
					sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION"));
					finish();
				} else {
					reloadData();
				}
			}
		}
	}

	/**
	 * Locks each photo URI on a background thread and keeps the paths of the files that come back
	 * non-null. It starts NewOrderActivity with those paths only if at least one survives.
	 */
	private void handlePhotos(final Intent data) {
		new AsyncTask<Void, Void, Boolean>() {

			private ArrayList<String> attachments = new ArrayList<String>();

			@Override
			protected Boolean doInBackground(Void... params) {
				ArrayList<String> photos = data
						.getStringArrayListExtra("PHOTOS_KEY");
				// A missing or empty photo list leaves attachments empty, so the method returns
				// false and no activity is started.
				if (photos != null && photos.size() > 0) {
					for (String uri : photos) {
						File file = AppUtils.lockMediaFile(uri);
						if (file != null) {
							attachments.add(file.getPath());
						}
					}
				}
				if (attachments != null && attachments.size() > 0) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					Intent intent = new Intent(TaskSendOutActivity.this,
							NewOrderActivity.class);
					intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME",
							attachments);
					startActivity(intent);
				}
			}
		}.execute();
	}

	/**
	 * Both filters are replaced together. A key missing from the map yields null, which the
	 * queries treat the same as an empty filter.
	 */
	@Override
	public void onCommit(Map<String, List<String>> map) {
		mProjectFilter = map.get(getString(R.string.all_project));
		mCateFilter = map.get(getString(R.string.all_cate));
		reloadData();
	}

	/**
	 * Queries a single column with the same conditions as the order list plus the current category
	 * and project filters. It then hands the distinct non-empty values, after the "all" label, to
	 * the listener on the UI thread.
	 */
	private class DistinctValueLoader extends AsyncTask<Void, Void, Cursor> {
		private String[] mProjection;
		private Uri mUri;
		private String mFirstItem;
		/**
		 * Created lazily on the first collectValues call; every loader instance gets its own list.
		 */
		ArrayList<String> mData;
		ValuesListener mListener;

		DistinctValueLoader(String[] projection, Uri uri, String firstItem, ValuesListener listener) {
			mProjection = projection;
			mUri = uri;
			mFirstItem = firstItem;
			mListener = listener;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryValues(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			collectValues(cursor);
		}

		/**
		 * Runs on the background thread and reads mCateFilter and mProjectFilter as they are at
		 * that moment.
		 */
		protected Cursor queryValues(Void... params) {
			// The selection always starts non-empty, so each filter that follows is always joined
			// with AND. It takes the orders the list shows (OrderRefreshTask).
			String selection = "currId <> ?  AND qpi_repair_order.currUserId = ?  AND qpi_repair_order.ownerId = ?"
					+ " AND qpi_repair_order.receiptState NOT IN ('4','5') AND status <> '6'";
			if (mCateFilter != null && mCateFilter.size() > 0) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				// For example, [A, B] adds cateName in ('A','B').
				selection += " qpi_repair_order.cateName in (" + joinQuoted(mCateFilter)
						+ ")";
			}
			if (mProjectFilter != null && mProjectFilter.size() > 0) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " projectName in ("
						+ joinQuoted(mProjectFilter)+")";
			}
			// The three arguments fill the three ? placeholders in order: currId, currUserId and
			// ownerId.
			return getContentResolver().query(mUri, mProjection, selection,
					new String[]{mUserId, mUserId, mUserId}, null);
		}

		/**
		 * With a null or closed cursor, the listener is never called and the activity keeps its
		 * previous list. For rows X, empty, X, Y the result is [label, X, Y], in cursor order.
		 */
		protected void collectValues(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor != null && !cursor.isClosed()) {
				if (mData == null) {
					mData = new ArrayList<String>();
				}
				// removeAll with the list itself empties it, so the label is always first.
				mData.removeAll(mData);
				mData.add(mFirstItem);
				// On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop is
				// skipped and the list holds only the label.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String value = cursor.getString(0);
					if (!AppUtils.isEmpty(value) && !mData.contains(value)) {
						mData.add(value);
					}
					cursor.moveToNext();
				}
				// The cursor is closed here; it is never handed to an adapter.
				cursor.close();
				if (mListener != null) {
					mListener.onValuesLoaded(mData);
				}
			}
		}
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

			if (adapterView == mListView) {
				openOrderDetail(view, position, id);
			} else if (adapterView == mContentListView) {
				applyContentFilter(view, position, id);
			}
		}
		
		// Reads the RepairOrder that bindView stored as the row's tag and opens its detail in
		// view-only mode.
		private void openOrderDetail(View view, int position, long id) {
			RepairOrder repairOrder = (RepairOrder) view.getTag();
			Intent intent = new Intent(TaskSendOutActivity.this,
					OrderDetailActivity.class);
			intent.putExtra("repairOrderId", repairOrder.getRepairOrderId());
			intent.putExtra("mViewOnly", true);
			startActivity(intent);
		}
		
		// The position indexes mContentDataSource, where row 0 is the tab's "all" label.
		private void applyContentFilter(View view, int position, long id) {
			String value = mContentDataSource.get(position);
			// 0x12 is the major tab and drives the cate filter; 0x13 is the item tab and drives
			// the project filter. The "all" label of the first row clears the filter. The chosen
			// text is also shown on the tab.
			if (mFilterType == 0x12) {
				// The chosen text is split on commas, so a plain value becomes a one-element list.
				mCateFilter = getString(R.string.all_cate).equals(value) ? new ArrayList<String>() : splitFilter(value);
				mTvMajor.setText(value);
			} else if (mFilterType == 0x13) {
				mProjectFilter = getString(R.string.all_project).equals(value) ? new ArrayList<String>() : splitFilter(value);
				mTvItem.setText(value);
			} else if (mFilterType == 0x2b) {
				mDesignateFilter = value;
				mTvDistribution.setText(value);
			} else if (mFilterType == 0x2a) {
				mDateFilter = value;
				mTvDate.setText(value);
			}
			// The reload starts before hideContent, and hideContent then sets mFilterType back to
			// 0x11.
			new OrderRefreshTask().execute();

			hideContent(mContentLayout);
		}
	};

	/**
	 * Loads the orders shown in the main list and, once they arrive, refreshes the filter values
	 * and the task count.
	 */
	private class OrderRefreshTask extends
			AsyncTask<Void, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryOrders(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			onOrdersLoaded(cursor);
		}

		/**
		 * Runs on the background thread. It puts mUserId straight into the selection text and
		 * reads the shared filter fields at this moment.
		 */
		protected Cursor queryOrders(Void... params) {
            String selection = "currId <> '"
                    + mUserId + "'  AND qpi_repair_order.currUserId = '"
                    + mUserId + "'  AND qpi_repair_order.ownerId = '"
                    + mUserId + "' AND qpi_repair_order.receiptState NOT IN ('4','5') AND status <> '6'";
			if (mCateFilter != null && mCateFilter.size() > 0) {
				selection += " AND  qpi_repair_order.cateName in (" + joinQuoted(mCateFilter)+")";
			}
			if (mProjectFilter != null && mProjectFilter.size() > 0) {
				selection += " AND  projectName in (" + joinQuoted(mProjectFilter)+")";
			}
            // mDateFilter changes only through the 0x2a dropdown, so the date condition appears
            // only after a value has been chosen there.
            if (!mAllDate.equals(mDateFilter)) {
                selection += " AND  submitDate = '" + mDateFilter + "'";
            }

			// A null projection returns every column; bindView and RepairOrder.initFromCursor read
			// many of them by name.
			return getContentResolver()
					.query(QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, null,
							selection, null, null);
		}

		/**
		 * changeCursor closes the previous cursor. The filter values are reloaded next, and then
		 * the task count is broadcast.
		 */
		protected void onOrdersLoaded(Cursor cursor) {
			super.onPostExecute(cursor);
			mListViewAdapter.changeCursor(cursor);
			// The filter values follow each reload, so they match the filters just applied.
			loadFilterValues();
			Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
			sendBroadcast(intent);
		}
	}

	/**
	 * Binds each order row into main_task_list_item. The constructor passes true for autoRequery.
	 */
	private class TaskListAdapter extends CursorAdapter {

		private LayoutInflater inflater = null;

		public TaskListAdapter(Context context) {
			super(context, null, true);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tvRepairOrderId = (TextView) view
					.findViewById(R.id.tv_task_list_item_QPINumber);
			// The row title shows the category name.
			String title = cursor.getString(cursor
					.getColumnIndex("cateName"));
			tvRepairOrderId.setText(title);
			tvRepairOrderId.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize(
							R.dimen.homepage_title_textsize));

			View orderCondition = view.findViewById(R.id.view_maintain_status);
			orderCondition.setVisibility(View.VISIBLE);
			TextView tvRepairDate = (TextView) view
					.findViewById(R.id.tv_maintain_time);
			String date = cursor.getString(cursor
					.getColumnIndex("submitDate"));
			// Takes characters 5 through 9, which for a yyyy-MM-dd prefix are the month and day;
			// the value needs at least ten characters.
			tvRepairDate.setText(date.substring(5, 10));
			tvRepairDate.setBackgroundResource(R.color.transparent);
			tvRepairDate.setVisibility(View.VISIBLE);

			TextView tvStatus = (TextView) view
					.findViewById(R.id.tv_maintain_status);
			int hasRecordUpload = cursor.getInt(cursor
					.getColumnIndex("doHasRecordUpload"));
			int uploadStatus = cursor.getInt(cursor
					.getColumnIndex("status"));
			int hasAttachUpload = cursor
					.getInt(cursor
							.getColumnIndex("doHasAttachUpload"));
			// Status 1 or a pending record upload shows the red unuploaded text. Otherwise a
			// pending attachment shows orange, and anything else shows uploaded; for example,
			// status 0, record 0 and attachment 1 give the attachment text.
			if (uploadStatus == 1 || hasRecordUpload == 1) {
				tvStatus.setText(R.string.unupload);
				tvStatus.setTextColor(getResources().getColor(R.color.red));
			} else {
				if (hasAttachUpload == 1) {
					tvStatus.setText(R.string.unuploadAttach);
					tvStatus.setTextColor(getResources().getColor(
							R.color.border_orange_text));
				} else {
					tvStatus.setText(R.string.uploaded);
					tvStatus.setTextColor(getResources().getColor(
							R.color.item_front_color));
				}
			}

			// Reuses the same local variables for other views in the same row.
			orderCondition = view.findViewById(R.id.view_condition);
			orderCondition.setVisibility(View.GONE);
			tvStatus = (TextView) view.findViewById(R.id.tv_maintain_status);
			tvStatus.setVisibility(View.VISIBLE);

			view.findViewById(R.id.v_task_list_item_vertical_line_right)
					.setVisibility(View.GONE);

			cursor.getString(cursor.getColumnIndex("repairOrderId"));

			// 设置维修单编号
			TextView repairCode = (TextView) view.findViewById(R.id.tvRepairCode);
			// The code is hidden when it is empty or equals the unuploaded label text.
			String code = cursor.getString(cursor
					.getColumnIndex("repairOrderCode"));
			if (AppUtils.isEmpty(code) || getString(R.string.unupload).equals(code)) {
				repairCode.setVisibility(View.GONE);
			} else {
				repairCode.setVisibility(View.VISIBLE);
				repairCode.setText(code);
			}

			// 设置设备编号
			View codeLayout = view.findViewById(R.id.codeLayout);
			// The whole code layout is hidden when the device code is empty.
			TextView deviceCode = (TextView) view.findViewById(R.id.tvDeviceCode);
			String deviceCodeStr = cursor.getString(cursor
					.getColumnIndex("deviceCode"));
			if(AppUtils.isEmpty(deviceCodeStr)) {
				codeLayout.setVisibility(View.GONE);
			} else {
				codeLayout.setVisibility(View.VISIBLE);
				deviceCode.setText(deviceCodeStr);
			}

			view.findViewById(R.id.view_task_list_item).setVisibility(View.GONE);

			view.findViewById(R.id.maintainLayout).setVisibility(View.VISIBLE);
			TextView desc = (TextView) view.findViewById(R.id.tvDesc);
			TextView tvDetailLocation = (TextView) view
					.findViewById(R.id.tvDetailLocation);
			String descStr = cursor.getString(cursor
					.getColumnIndex("taskDesc"));
			String infoStr = cursor.getString(cursor
					.getColumnIndex("location"));
			if (AppUtils.isEmpty(descStr)) {
				desc.setVisibility(View.GONE);
			} else {
				desc.setVisibility(View.VISIBLE);
				desc.setText(descStr);
			}
			if (AppUtils.isEmpty(infoStr)) {
				tvDetailLocation.setVisibility(View.GONE);
			} else {
				tvDetailLocation.setVisibility(View.VISIBLE);
				tvDetailLocation.setText(infoStr);
			}

			TextView tvContactName = (TextView) view
					.findViewById(R.id.tv_contact_name);
			final String contactName = cursor.getString(cursor
					.getColumnIndex("finder"));
			TextView tvContactPhone = (TextView) view
					.findViewById(R.id.tv_contact_phone);
			final String contactPhone = cursor.getString(cursor
					.getColumnIndex("conPhone"));
			// The contact block is hidden only when both name and phone are empty.
			if (AppUtils.isEmpty(contactName) && AppUtils.isEmpty(contactPhone)) {
				view.findViewById(R.id.view_contact).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.view_contact).setVisibility(
						View.VISIBLE);
				if (AppUtils.isEmpty(contactName)) {
					tvContactName.setVisibility(View.GONE);
				} else {
					tvContactName.setText(contactName);
					tvContactName.setVisibility(View.VISIBLE);
				}
				// Rows are recycled, so the phone text and click listener are reset when there is
				// no phone; otherwise a reused row would keep dialling the previous number.
				if (!AppUtils.isEmpty(contactPhone)) {
					tvContactPhone.setText(contactPhone);
					tvContactPhone.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AppUtils.dialPhone(mContext, contactPhone);
						}
					});
				} else {
					tvContactPhone.setText("");
					tvContactPhone.setOnClickListener(null);
				}
			}

			// The tag built from the current row is what openOrderDetail reads when the row is
			// clicked.
			RepairOrder task = new RepairOrder();
			task.initFromCursor(cursor);
			view.setTag(task);

			view.findViewById(R.id.view_task).setVisibility(View.GONE);
		}

		/**
		 * The inflater is fetched once on first use and reused for every new row.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			if (inflater == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			return inflater.inflate(R.layout.main_task_list_item, parent, false);
		}
	}

	/**
	 * For the close action, the title bar is looked up again if it is still null. The refresh and
	 * new-task actions both just reload the list.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
				if (mTitleBar == null) {
					mTitleBar = (TitleBar) findViewById(R.id.title_bar);
				}
				mTitleBar.closeRightMenu();
			} else if ("REFRESH DATA ACTION".equals(action)) {
				reloadData();
			} else if ("new_maintain_task_action".equals(action)) {
				reloadData();
			}
		}
	};

	/**
	 * Dispatches the sync task's message codes. Several branches use whether the dialog is showing
	 * to tell a button-started sync from a pull-down one.
	 */
	@Override
	public void onMessage(int what,String result, Object obj) {
		switch (what) {
		// Dismisses the dialog and shows the success dialog for a button sync, or ends the pull
		// state otherwise; the list reloads in both cases.
		case 52:
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				AppUtils.showSyncSuccessDialog(this);
			} else {
				mPullToRefreshListView.onPullDownRefreshComplete();
			}
			reloadData();
			break;
		// Cases 69, 53, 68 and 404 follow the same exit path: dismiss the dialog, toast, logout,
		// result code 405, then finish.
		case 69:
			mProgressDialog.dismiss();
			Toast.makeText(mContext, R.string.sync_user_department_not_found,
					1).show();
			logout();
			setResult(405);
			finish();
			break;
		case 53:
			mProgressDialog.dismiss();
			Toast.makeText(mContext, R.string.please_relogin, Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		// Only toasts and notifies; the dialog and the pull-down state are left as they are.
		case 33:
			Toast.makeText(mContext, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
			AppUtils.notifyConnectionFailed(mContext);
			break;
		// Opens the authorize screen instead of logging out, then sets 405 and finishes.
		case 63:
			startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			setResult(405);
			finish();
			break;
		case 68:
			mProgressDialog.dismiss();
			Toast.makeText(mContext, R.string.sync_user_password_error, Toast.LENGTH_LONG)
					.show();
			logout();
			setResult(405);
			finish();
			break;
		case 70:
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
			break;
		case 101:
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.submit_location_failed, Toast.LENGTH_LONG).show();
			break;
			
		case 32:
			mProgressDialog.setMessage(AppUtils.getResString(mContext,
					R.string.please_wait_for_a_sec));
			break;
		case 54:
			// 缓冲中
			mProgressDialog.setTitle(R.string.please_wait_for_a_sec);
			mProgressDialog.setMessage("");
			break;
		case 50:
			mProgressDialog.setTitle(getString(R.string.upgrade_in_progress));
			break;
		// Parses obj rather than result, dropping its last character. For example, "75%" gives 75;
		// a null obj gives "", whose substring throws, and the catch keeps the default of 50.
		case 38:
			// 上传中状态

			if (obj != null) {
				result = (String) obj;
			} else {
				result = "";
			}
			int p = 50;
			try {
				p = Integer.valueOf(result.substring(0, result.length() - 1));
			} catch (Exception e) {

				e.printStackTrace();
			}
			String message = getString(R.string.upload_current_progress, p + "%");

			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(p);
			break;
		// The message uses the raw result, while the bar gets the number parsed from all but its
		// last character; for example, "40%" gives 40.
		case 48:
			// 下载中状态
			message = getString(R.string.download_current_progress, result);
			mProgressDialog.setTitle(getString(R.string.download_data_in_progress));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(result.substring(0,
					result.length() - 1)));
			break;
		// A button sync dismisses the dialog and creates mChildHandler; a pull-down sync ends the
		// pull state and shows the failure toast.
		case 31:
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mChildHandler = AppUtils.createMessageHandler(this, TaskSendOutActivity.this);
			} else {
				mPullToRefreshListView.onPullDownRefreshComplete();
				Toast.makeText(TaskSendOutActivity.this, R.string.syc_failed, Toast.LENGTH_SHORT).show();
			}
			break;
		// This and the following download branches differ only in the dialog title they set.
		case 109:
			// 下载中状态
			message = getString(R.string.download_current_progress, result);
			mProgressDialog.setTitle(getString(R.string.download_department));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(result.substring(0,
					result.length() - 1)));
			break;
		case 95:
			// 下载中状态
			message = getString(R.string.download_current_progress, result);
			mProgressDialog.setTitle(getString(R.string.download_service));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(result.substring(0,
					result.length() - 1)));
			break;
			
		case 79:
			// 下载中状态
			message = getString(R.string.download_current_progress, result);
			mProgressDialog.setTitle(getString(R.string.download_definition));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(result.substring(0,
					result.length() - 1)));
			break;
		case 84:
			// 下载中状态
			message = getString(R.string.download_current_progress, result);
			mProgressDialog.setTitle(getString(R.string.download_action));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(result.substring(0,
					result.length() - 1)));
			break;
		case 80:
			// 下载中状态
			message = getString(R.string.download_current_progress, result);
			mProgressDialog.setTitle(getString(R.string.download_cate));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(result.substring(0,
					result.length() - 1)));
			break;
		case 98:
			message = getString(R.string.download_current_progress, result);
			mProgressDialog.setTitle(getString(R.string.load_authorized_building));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(result.substring(0,
					result.length() - 1)));
			break;
		case 99:
			message = getString(R.string.download_current_progress, result);
			mProgressDialog.setTitle(getString(R.string.load_authorized_location));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(result.substring(0,
					result.length() - 1)));
			break;
			
		case 102:
			message = getString(R.string.download_current_progress, result);
			mProgressDialog.setTitle(getString(R.string.download_cate_remind));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(result.substring(0,
					result.length() - 1)));
			break;
			
			
		case 103:
			message = getString(R.string.download_current_progress, result);
			mProgressDialog.setTitle(getString(R.string.download_good_remind));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(result.substring(0,
					result.length() - 1)));
			break;
			
		case 104:
			message = getString(R.string.download_current_progress, result);
			mProgressDialog.setTitle(getString(R.string.download_project_goods_text));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(result.substring(0,
					result.length() - 1)));
			break;
			
		case 105:
			message = getString(R.string.download_current_progress, result);
			mProgressDialog.setTitle(getString(R.string.download_good_detail_remind));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(result.substring(0,
					result.length() - 1)));
			break;

		case 106:
			message = getString(R.string.download_current_progress, result);
			mProgressDialog.setTitle(getString(R.string.download_satisfaction));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(result.substring(0,
					result.length() - 1)));
			break;
		case 75:
			// 时间错误
			mProgressDialog.dismiss();
			AppUtils.showTimeErrorDialog(TaskSendOutActivity.this);
			break;
		// Opens the file whose path arrives in obj, but only when that path is non-empty.
		case 51:
			// 下载文件成功
			if (obj != null) {
				result = (String) obj;
			} else {
				result = "";
			}
			if (result != null && !TextUtils.isEmpty(result)) {
				AppUtils.openFile(result, mContext);
			}
			break;
		case 56:
			mProgressDialog.setButtonsVisible(false);
			break;
		// The two upload branches format their message with the download progress string, like the
		// download branches.
		case 112:
			// 上传中状态
			message = getString(R.string.download_current_progress, result);
			mProgressDialog.setTitle(getString(R.string.upload_repaird_order_in_progress));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(result.substring(0,
					result.length() - 1)));
			break;
		case 113:
			// 上传中状态
			message = getString(R.string.download_current_progress, result);
			mProgressDialog.setTitle(getString(R.string.upload_repaird_record_in_progress));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(result.substring(0,
					result.length() - 1)));
			break;
			
		case 119:
			// 下载中状态
			message = getString(R.string.download_current_progress, result);
			mProgressDialog.setTitle(getString(R.string.download_repaird_order_in_progress));
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgress(Integer.valueOf(result.substring(0,
					result.length() - 1)));
			break;
		// Resets the bar to 0 and shows an exit button. Tapping it sends 39 through mChildHandler,
		// if one exists, and hides the buttons again.
		case 57:
			message = getString(R.string.upload_current_progress, 0);
			mProgressDialog.setTitle(getString(R.string.upload_attachment));
			mProgressDialog.setMessage(message);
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
			
		case 404:
			mProgressDialog.dismiss();
			Toast.makeText(mContext, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		}

	}
}
