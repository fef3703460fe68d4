/*
 * Shows the current user's handled feedback orders in a pull-to-refresh list, with five filter
 * headers (major, item, category, rate, month) that open a shared drop-down panel of options.
 * Tapping a header toggles the panel through updateFilterState and points the panel's adapter at
 * that header's option list; tapping an option stores it in the matching filter field and starts
 * FeedbackOrderQueryTask. That task builds a provider selection from the filter fields on a worker
 * thread and swaps the resulting cursor into TaskListAdapter. Tapping an order opens
 * FeedbackRecordActivity with the order id kept in the row's tag. Broadcasts close the title bar's
 * side menus or trigger a reload while the activity is resumed.
 */
package com.talvifen.feedback.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.companytask.ui.CompanyTaskMainActivity;
import com.talvifen.feedback.util.OrderStatusHelper;
import com.talvifen.util.AppUtils;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.QPIPendingTaskActivity;
import com.talvifen.ui.TextListAdapter;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("NewApi") public class DoneTaskActivity extends BaseActivity {

	/**
	 * Request code for opening a record; onActivityResult only reacts to request code 1, so
	 * results for this request leave the filters unchanged.
	 */
	private static final int REQUEST_TASK_DETAIL = 16;

	/**
	 * Where the screen was opened from: "2" takes the sliding menu from the parent
	 * CompanyTaskMainActivity, any other value from FeedbackActivity; a missing or empty extra
	 * becomes "0".
	 */
	private String mTaskFrom = "0";

	/**
	 * When false, the title bar's option button is hidden and updateFilterState does not close
	 * side menus.
	 */
	private boolean mShowMenu = true;

	/**
	 * Read from shared preferences; FilterOptionLoader matches it against userAccount or
	 * originaluserAccount with single quotes doubled.
	 */
	private String mUserAccount;

	// FILTER
	private View mButtonLayout;
	/**
	 * Drop-down panel holding mContentListView; its visibility is what onKeyDown and
	 * onConfigurationChanged check.
	 */
	private View mContentLayout;
	private TextView mTvMajor;
	private ImageView mIvMajor;
	private TextView mTvItem;
	private ImageView mIvItem;
	private TextView mTvCategory;
	private ImageView mIvCategory;
	private TextView mTvRate;
	private ImageView mIvRate;
	private TextView mTvMonth;
	private ImageView mIvMonth;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private CursorAdapter mListViewAdapter;

	/**
	 * 0x11 means no panel is open; 0x12 to 0x16 are the major, item, category, rate and month
	 * headers, set by the header handlers and read by applyFilterSelection.
	 */
	private int mFilterType = 0x11;

	/**
	 * The option list the panel shows now, the same list object as one of the lists below;
	 * positions in the panel index into it, and it is null while the panel is hidden.
	 */
	private ArrayList<String> mContentDataSource;
	private ListView mContentListView;
	private TextListAdapter mContentListViewAdapter;

	private ArrayList<String> mMajorList;
	private ArrayList<String> mItemList;
	private ArrayList<String> mCategoryList;
	private ArrayList<String> mRateList;
	private ArrayList<String> mMonthList;

	/**
	 * Each filter field is paired with an "all" sentinel from string resources; a query adds a
	 * clause for a filter only when the two differ. The rate filter pairs with mAllTime.
	 */
	private String mMonthFilter;
	private String mAllMonth;
	private String mFieldFilter;
	private String mAllField;
	private String mItemFilter;
	private String mAllProject;
	private String mCategoryFilter;
	private String mAllCategory;
	private String mRateFilter;
	private String mAllTime;

	/**
	 * Cursor last shown by the list, kept so onDestroy can close it.
	 */
	private Cursor mTasks;

	private View mMajorLayout;
	private View mItemLayout;
	private View mCategoryLayout;
	private View mRateLayout;
	private View mMonthLayout;

	private TitleBar mTitleBar;

	private FilterOptionLoader mMonthFilterLoader;
	private FilterOptionLoader mMajorFilterLoader;
	private FilterOptionLoader mItemFilterLoader;
	private FilterOptionLoader mCategoryFilterLoader;
	private FilterOptionLoader mRateFilterLoader;

	/**
	 * One listener serves both the order list and the panel list; ItemClickHandler tells them
	 * apart by the AdapterView it gets.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new ItemClickHandler();
	/**
	 * Close actions find the title bar again if it is not yet set, then close the matching side
	 * menu; the two refresh actions rerun the order query.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
				if (mTitleBar == null) {
					mTitleBar = (TitleBar) findViewById(R.id.title_bar);
				}
				mTitleBar.closeRightMenu();
			} else if ("CLOSE LEFT BAR BROADCAST ACTION".equals(action)) {
				if (mTitleBar == null) {
					mTitleBar = (TitleBar) findViewById(R.id.title_bar);
				}
				mTitleBar.closeLeftMenu();
			} else if("REFRESH DATA ACTION".equals(action)||"recieve_feedback_deal".equals(action)){
				refreshData();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem_track_feedback);

		// Each filter starts equal to its "all" sentinel, so the first query adds no filter
		// clauses.
		mAllField = mFieldFilter = AppUtils.getResString(this, R.string.all_field);
		mAllProject = mItemFilter = AppUtils.getResString(this, R.string.all_project);
		mAllCategory = mCategoryFilter = AppUtils.getResString(this, R.string.all_category);
		mAllTime = mRateFilter = AppUtils.getResString(this, R.string.all_time);
		mAllMonth = mMonthFilter = AppUtils.getResString(this, R.string.all_month);

		SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
		// A null account leaves the account clause out of FilterOptionLoader's selection.
		mUserAccount = sharedPreferences.getString("userAccount", null);
		sharedPreferences.getString("userName", null);

		Intent intent = getIntent();
		if (intent != null) {
			// The extra may be absent, giving null, which the empty check below turns into "0".
			mTaskFrom = getIntent().getStringExtra("QPI TASK FROM EXTRA NAME");
			if (AppUtils.isEmpty(mTaskFrom)) {
				mTaskFrom = "0";
			}
			mShowMenu = intent.getBooleanExtra("COMPANY TASK SHOULD SHOW MENU EXTRA NAME", true);
		}

		initViews();

	}

	/**
	 * Must run after setContentView. With mTaskFrom "2" the parent activity is cast to
	 * CompanyTaskMainActivity, so a different parent would throw here.
	 */
	private void initViews() {
		mTitleBar = (TitleBar) findViewById(R.id.title_bar);
		mTitleBar.setTitle(R.string.done_task);
		if ("2".equals(mTaskFrom)) {
			mTitleBar.setSlidingMenuView(((CompanyTaskMainActivity) getParent()).getSlidingMenuView());
		} else {
			mTitleBar.setSlidingMenuView(FeedbackActivity.getSlidingMenuView());
		}
		if (!mShowMenu) {
			mTitleBar.findViewById(R.id.btnOption).setVisibility(View.INVISIBLE);
		}
		mTitleBar.hideCameraButton();

		mButtonLayout = findViewById(R.id.buttonLayout);
		mButtonLayout.setVisibility(View.GONE);

		mContentLayout = findViewById(R.id.contentLayout);
		mMajorLayout = findViewById(R.id.major_layout);
		mTvMajor = (TextView) findViewById(R.id.tvMajor);
		mIvMajor = (ImageView) findViewById(R.id.majorImage);

		mItemLayout = findViewById(R.id.item_layout);
		mTvItem = (TextView) findViewById(R.id.tvItem);
		mIvItem = (ImageView) findViewById(R.id.itemImage);

		mCategoryLayout = findViewById(R.id.category_layout);
		mTvCategory = (TextView) findViewById(R.id.tvCategory);
		mIvCategory = (ImageView) findViewById(R.id.categoryImage);

		mRateLayout = findViewById(R.id.rate_layout);
		mTvRate = (TextView) findViewById(R.id.tvRate);
		mIvRate = (ImageView) findViewById(R.id.rateImage);

		mMonthLayout = findViewById(R.id.month_layout);
		mTvMonth = (TextView) findViewById(R.id.tvMonth);
		mIvMonth = (ImageView) findViewById(R.id.monthImage);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);

		// Pulling down ends the refresh at once without running a query; pulling up does nothing.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
 
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mPullToRefreshListView.onPullDownRefreshComplete();

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

		});

		mListView = mPullToRefreshListView.getRefreshableView();
		// The adapter starts with no cursor; FeedbackOrderQueryTask supplies one through
		// changeCursor.
		mListView.setAdapter(mListViewAdapter = new TaskListAdapter(this));
		mListView.setOnItemClickListener(onItemClickListener);
		mListView.setDivider(null);

		mContentListView = (ListView) findViewById(R.id.contentListView);
		// mContentDataSource is still null here, so the panel starts empty until a header is
		// tapped.
		mContentListView.setAdapter(mContentListViewAdapter = new TextListAdapter(this, mContentDataSource));
		mContentListView.setOnItemClickListener(onItemClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, including after FeedbackRecordActivity closes,
		// so the list reflects changes made there.
		refreshData();
		// The receiver is registered only between onResume and onPause, so broadcasts sent while
		// paused are not seen; the refresh above covers that gap.
		registerReceivers();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter may already have closed this cursor, so it is checked first.
		if(mTasks!=null&&!mTasks.isClosed()){
			mTasks.close();
		}
	}
	
	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		intentFilter.addAction("CLOSE LEFT BAR BROADCAST ACTION");
		intentFilter.addAction("REFRESH DATA ACTION");
		intentFilter.addAction("recieve_feedback_deal");

		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * Each header handler toggles the panel first, then sets its list and filter type. After a tap
	 * that closes the panel, hideContentLayout has cleared both, but these lines set them again,
	 * so the type and list stay on this header while the panel is hidden.
	 */
	public void onMajorLayoutClicked(View view) {
		updateFilterState(view);
		mContentDataSource = mMajorList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 0x12;
	}

	public void onItemLayoutClicked(View view) {
		updateFilterState(view);
		mContentDataSource = mItemList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 0x13;
	}

	public void onCategoryLayoutClicked(View view) {
		updateFilterState(view);
		mContentDataSource = mCategoryList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 0x14;
	}

	public void onRateLayoutClicked(View view) {
		updateFilterState(view);
		mContentDataSource = mRateList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 0x15;
	}

	public void onMonthLayoutClicked(View view) {
		updateFilterState(view);
		mContentDataSource = mMonthList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 0x16;
	}

	/**
	 * Opens or closes the panel for the tapped header so that at most one header is selected; null
	 * clears every selection without touching the panel.
	 */
	private void updateFilterState(View view) {
		SlidingMenuView slidingMenuView = mTitleBar.getSlidingMenuView();
		if (mTitleBar != null && mShowMenu) {
			// Screen 0 means the left menu is open and screen 2 the right, so whichever side is
			// showing gets closed before the panel changes.
			if (slidingMenuView.getCurrentScreen() == 0) {
				mTitleBar.closeLeftMenu();
			} else if (slidingMenuView.getCurrentScreen() == 2) {
				mTitleBar.closeRightMenu();
			}
		}

		Resources resources = getResources();
		int normalTextColor = resources.getColor(android.R.color.black);
		int selectedTextColor = resources.getColor(R.color.side_bar_color_selected);

		// All headers return to black text and a gray arrow first; only the newly opened header is
		// highlighted below.
		mTvMajor.setTextColor(normalTextColor);
		mTvItem.setTextColor(normalTextColor);
		mTvCategory.setTextColor(normalTextColor);
		mTvRate.setTextColor(normalTextColor);
		mTvMonth.setTextColor(normalTextColor);

		mIvMajor.setImageResource(R.drawable.arrow_down_gray);
		mIvItem.setImageResource(R.drawable.arrow_down_gray);
		mIvCategory.setImageResource(R.drawable.arrow_down_gray);
		mIvRate.setImageResource(R.drawable.arrow_down_gray);
		mIvMonth.setImageResource(R.drawable.arrow_down_gray);

		// The null case only clears selection state, so hideContentLayout can call this method
		// without coming back into itself.
		if (view == null) {
			mMajorLayout.setSelected(false);
			mItemLayout.setSelected(false);
			mCategoryLayout.setSelected(false);
			mRateLayout.setSelected(false);
			mMonthLayout.setSelected(false);
		} else if (view == mMajorLayout) {
			// A second tap on a selected header closes the panel; otherwise the panel opens, this
			// header is highlighted and the other four are deselected.
			if (view.isSelected()) {
				view.setSelected(false);
				hideContentLayout(mContentLayout);
			} else {
				view.setSelected(true);
				showContentLayout(mContentLayout);

				mTvMajor.setTextColor(selectedTextColor);
				mIvMajor.setImageResource(R.drawable.arrow_down_sky_blue);

				mMonthLayout.setSelected(false);
				mItemLayout.setSelected(false);
				mCategoryLayout.setSelected(false);
				mRateLayout.setSelected(false);
			}
		} else if (view == mItemLayout) {
			if (view.isSelected()) {
				view.setSelected(false);
				hideContentLayout(mContentLayout);
			} else {
				view.setSelected(true);
				showContentLayout(mContentLayout);

				mTvItem.setTextColor(selectedTextColor);
				mIvItem.setImageResource(R.drawable.arrow_down_sky_blue);

				mMonthLayout.setSelected(false);
				mMajorLayout.setSelected(false);
				mCategoryLayout.setSelected(false);
				mRateLayout.setSelected(false);
			}
		} else if (view == mCategoryLayout) {
			if (view.isSelected()) {
				view.setSelected(false);
				hideContentLayout(mContentLayout);
			} else {
				view.setSelected(true);
				showContentLayout(mContentLayout);

				mTvCategory.setTextColor(selectedTextColor);
				mIvCategory.setImageResource(R.drawable.arrow_down_sky_blue);

				mMonthLayout.setSelected(false);
				mItemLayout.setSelected(false);
				mMajorLayout.setSelected(false);
				mRateLayout.setSelected(false);
			}
		} else if (view == mRateLayout) {
			if (view.isSelected()) {
				view.setSelected(false);
				hideContentLayout(mContentLayout);
			} else {
				view.setSelected(true);
				showContentLayout(mContentLayout);

				mTvRate.setTextColor(selectedTextColor);
				mIvRate.setImageResource(R.drawable.arrow_down_sky_blue);

				mMonthLayout.setSelected(false);
				mMajorLayout.setSelected(false);
				mCategoryLayout.setSelected(false);
				mItemLayout.setSelected(false);
			}
		} else if (view == mMonthLayout) {
			if (view.isSelected()) {
				view.setSelected(false);
				hideContentLayout(mContentLayout);
			} else {
				view.setSelected(true);
				showContentLayout(mContentLayout);

				mTvMonth.setTextColor(selectedTextColor);
				mIvMonth.setImageResource(R.drawable.arrow_down_sky_blue);

				mMajorLayout.setSelected(false);
				mCategoryLayout.setSelected(false);
				mItemLayout.setSelected(false);
				mRateLayout.setSelected(false);
			}
		}
	}

	private void showContentLayout(View contentLayout) {
		contentLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Resets all header states and empties the panel, so the next header tap starts from a clean
	 * state.
	 */
	private void hideContentLayout(View contentLayout) {
		updateFilterState(null);
		contentLayout.setVisibility(View.GONE);
		mFilterType = 0x11;
		mContentDataSource = null;
		mContentListViewAdapter.setDataSource(mContentDataSource);
	}

	/**
	 * The back key is always consumed and never passed to super, so it only closes an open panel;
	 * other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mContentLayout.getVisibility() == View.VISIBLE) {
				hideContentLayout(mContentLayout);
				updateFilterState(null);
			}
			consume = true;
		} else {
			consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}

	/**
	 * Binds one handled order per row from the provider cursor; auto-requery is on through the
	 * third constructor argument.
	 */
	private class TaskListAdapter extends CursorAdapter {

		private LayoutInflater inflater = null;

		public TaskListAdapter(Context context) {
			super(context, null, true);

		}

		/**
		 * Columns are found by name, and the numeric state becomes display text through
		 * OrderStatusHelper. The submit date is shown as month-day. All seven action buttons are
		 * hidden because handled orders offer no actions in this list.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view.findViewById(R.id.tvCode)).setText(cursor.getString(cursor
					.getColumnIndex("feedbackOrderCode")));
			((TextView) view.findViewById(R.id.tvEmergencyLevel)).setText(cursor.getString(cursor
					.getColumnIndex("emergencyLevelName")));
			((TextView) view.findViewById(R.id.tvState)).setText(OrderStatusHelper.getStatusText(cursor.getInt(cursor.getColumnIndex("state")),
					DoneTaskActivity.this));
			((TextView) view.findViewById(R.id.tvSubmitDate)).setText(AppUtils.convertDateFormat(cursor.getString(cursor
					.getColumnIndex("submitDate")),"MM-dd"));
			((TextView) view.findViewById(R.id.tvFeedbackClassify)).setText(cursor.getString(cursor
					.getColumnIndex("feedbackClassifyName")));
			((TextView) view.findViewById(R.id.tvTaskDesc)).setText(cursor.getString(cursor.getColumnIndex("taskDesc")));
			String feedbackOrderId =  cursor.getString(cursor.getColumnIndex("feedbackOrderId"));
			
			Button btnDistribute = (Button) view.findViewById(R.id.btnDistribute);
			Button btnRedistribute = (Button) view.findViewById(R.id.btnRedistribute);
			Button btnTreat= (Button) view.findViewById(R.id.btnTreat);
			Button btnRefuse= (Button) view.findViewById(R.id.btnRefuse);
			Button btnMakeOrder= (Button) view.findViewById(R.id.btnMakeOrder);
			Button btnClose= (Button) view.findViewById(R.id.btnClose);
			Button btnFinish= (Button) view.findViewById(R.id.btnFinish);
			btnDistribute.setVisibility(View.GONE);
			btnRedistribute.setVisibility(View.GONE);
			btnTreat.setVisibility(View.GONE);
			btnRefuse.setVisibility(View.GONE);
			btnMakeOrder.setVisibility(View.GONE);
			btnClose.setVisibility(View.GONE);
			btnFinish.setVisibility(View.GONE);
			// openFeedbackRecord reads this tag to know which order was tapped.
			view.setTag(feedbackOrderId);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The inflater is fetched once and reused for every new row.
			if (inflater == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			return inflater.inflate(R.layout.feedback_order_list_item, parent, false);
		}

	}

	private class ItemClickHandler implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			if (adapterView == mListView) {
				openFeedbackRecord(view, position, id);
			} else if (adapterView == mContentListView) {
				applyFilterSelection(view, position, id);
			}
		}

		/**
		 * The order id comes from the row tag set in bindView, not from position or id.
		 */
		private void openFeedbackRecord(View view, int position, long id) {
			String taskId = (String) view.getTag();
			Intent intent = new Intent(DoneTaskActivity.this, FeedbackRecordActivity.class);

			intent.putExtra("orderId", taskId);

			startActivityForResult(intent, REQUEST_TASK_DETAIL);
		}

		/**
		 * The tapped position indexes the current option list; mFilterType decides which filter
		 * and header label take the value. For example, with mFilterType 0x14 and position 2,
		 * mCategoryFilter becomes the third category entry and tvCategory shows it. The order
		 * query reads only the field, project and category filters, so rate and month choices
		 * change only the header label.
		 */
		private void applyFilterSelection(View view, int position, long id) {
			String selectedValue = mContentDataSource.get(position);
			if (mFilterType == 0x12) {
				mFieldFilter = selectedValue;
				mTvMajor.setText(selectedValue);
			} else if (mFilterType == 0x13) {
				mItemFilter = selectedValue;
				mTvItem.setText(selectedValue);
			} else if (mFilterType == 0x14) {
				mCategoryFilter = selectedValue;
				mTvCategory.setText(selectedValue);
			} else if (mFilterType == 0x15) {
				mRateFilter = selectedValue;
				mTvRate.setText(selectedValue);
			} else if (mFilterType == 0x16) {
				mMonthFilter = selectedValue;
				mTvMonth.setText(selectedValue);
			}
			// The filter field is already set before the task starts, so its background query sees
			// the new value.
			new FeedbackOrderQueryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			hideContentLayout(mContentLayout);
		}
	}
	/**
	 * mMonthFilter is set in onCreate, but onActivityResult can set it to null when the extra is
	 * missing, and then no query runs here.
	 */
	private void refreshData(){

		if (mMonthFilter != null) {
			new FeedbackOrderQueryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	
	}
	/**
	 * Loads the distinct values of mProjection's first column from mUri for one filter header,
	 * puts mFirstItem (that header's "all" entry) first, and passes the list to mListener.
	 */
	private class FilterOptionLoader extends AsyncTask<Void, Void, Cursor> {

		String[] mProjection;
		QPIPendingTaskActivity.FilterValuesListener mListener;
		ArrayList<String> mData;
		private String mFirstItem;
		private Uri mUri;

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryFilterOptions(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			collectFilterOptions(cursor);
		}

		/**
		 * The base selection always has the status and close-status clauses, so every check below
		 * adds " AND ". With only a field filter of X and an account a, the result ends in "(
		 * userAccount = 'a' OR originaluserAccount = 'a' )  AND  qpi_task.domain = 'X'".
		 */
		protected Cursor queryFilterOptions(Void... params) {
			String selection = "";
			String allDone = "status = '" + String.valueOf(3) + "'";
			String transferDone = "(taskCloseStatus NOT IN ( '1' ) OR taskCloseStatus IS NULL )";
			selection += allDone;
			selection += " AND " + transferDone;

			if (mUserAccount != null) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " ( userAccount = '" + mUserAccount.replace("'", "''") + "' OR originaluserAccount = '" + mUserAccount.replace("'", "''")
						+ "' ) ";
			}

			// 专业
			if (!mAllField.equals(mFieldFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_task.domain = '" + mFieldFilter + "'";
			}

			// 项目
			if (!mAllProject.equals(mItemFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " project = '" + mItemFilter + "'";
			}

			// 频率
			if (!mAllTime.equals(mRateFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " frequece = '" + mRateFilter + "'";
			}

			// 类别
			if (!mAllCategory.equals(mCategoryFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_task.category = '" + mCategoryFilter + "'";
			}

			// The month value is matched as a substring anywhere in submitTime or endTime.
			if (!mAllMonth.equals(mMonthFilter) && mMonthFilter != null) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " (submitTime LIKE '%" + mMonthFilter + "%'  OR endTime"
						+ " LIKE '%" + mMonthFilter + "%') ";
			}

			return getContentResolver().query(mUri, mProjection, selection, null, null);
		}

		/**
		 * Runs on the main thread after the query. The list is emptied in place and refilled, so
		 * any adapter holding the same list object sees the new options.
		 */
		protected void collectFilterOptions(Cursor cursor) {
			super.onPostExecute(cursor);
			if (mData == null) {
				mData = new ArrayList<String>();
			}

			mData.removeAll(mData);
			mData.add(mFirstItem);

			// Month mode is chosen when this loader's first item is the "all month" sentinel;
			// values are then cut to their first seven characters, which the "yyyy-MM" format here
			// matches.
			boolean isMonthFilter = mAllMonth.equals(mFirstItem);
			Date date = new Date();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
			String currentMonth = simpleDateFormat.format(date);

			// On an empty cursor, isAfterLast is true right away and only mFirstItem remains in
			// the list.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String value = cursor.getString(0);
				if (!AppUtils.isEmpty(value)) {
					if (isMonthFilter) {
						String month = value.substring(0, 7);
						// Duplicates are skipped with contains; the current month is put at index
						// 0, ahead of the "all" item, and other months are added in cursor order.
						if (!mData.contains(month)) {
							if (currentMonth.equals(month)) {
								mData.add(0, month);
							} else {
								mData.add(month);
							}
						}
					} else {
						if (!mData.contains(value)) {
							mData.add(value);
						}
					}

				}
				cursor.moveToNext();
			}

			// Closed here because every needed value has been copied into mData.
			cursor.close();

			if (mListener != null) {
				mListener.onFilterValuesLoaded(mData);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only an open panel is shown again; a hidden one stays hidden.
		if (mContentLayout.getVisibility() == View.VISIBLE) {
			showContentLayout(mContentLayout);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 with RESULT_OK updates the filters, reading each value from an extra
		// keyed by its "all" string; a missing extra sets that filter to null. No query runs here;
		// the onResume that follows the result refreshes the list.
		if (resultCode == RESULT_OK && 1 == requestCode) {
			mFieldFilter = data.getStringExtra(getString(R.string.all_field));
			mItemFilter = data.getStringExtra(getString(R.string.all_project));
			mCategoryFilter = data.getStringExtra(getString(R.string.all_category));
			mRateFilter = data.getStringExtra(getString(R.string.all_time));
			mMonthFilter = data.getStringExtra(getString(R.string.all_month));
		}
	}

	/**
	 * Loads orders for the list on a worker thread and hands the cursor to the adapter on the main
	 * thread.
	 */
	private class FeedbackOrderQueryTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryFeedbackOrders(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			showFeedbackOrders(cursor);
		}

		protected Cursor queryFeedbackOrders(Void... params) {
			// Limited to orders whose current user id matches the stored userId, or the empty
			// string if none is stored, and whose state is not 1, 2 or 8. Rows come newest first
			// by order code, then by submit date.
			String selection = "currUserId = '"
					+ QPIApplication.sharedPreferences.getString("userId", "") + "' " + " AND state not in (1,2,8) ";
													
			if (!mAllField.equals(mFieldFilter)) {
				if (!"".equals(selection)) {
					selection += " AND ";
				}
				selection += " qpi_task.domain = '" + mFieldFilter + "'";
			}
			if (!mAllProject.equals(mItemFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " project = '" + mItemFilter + "'";
			}

			if (!mAllProject.equals(mItemFilter)) {
				if (!"".equals(selection)) {
					selection += " AND ";
				}
				selection += " project = '" + mItemFilter + "'";
			}

			if (!mAllCategory.equals(mCategoryFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_task.category = '" + mCategoryFilter + "'";
			}
			return getContentResolver().query(QPIPhoneProvider.FEEDBACK_ORDER_URI, null, selection, null, "feedbackOrderCode DESC,submitDate DESC");
		}

		/**
		 * changeCursor closes the adapter's previous cursor; the new one is kept in mTasks so
		 * onDestroy can close it.
		 */
		protected void showFeedbackOrders(Cursor cursor) {
			super.onPostExecute(cursor);
			if (!cursor.isClosed()) {
				mListViewAdapter.changeCursor(cursor);
				mTasks = cursor;
			}
		}
	}
}
