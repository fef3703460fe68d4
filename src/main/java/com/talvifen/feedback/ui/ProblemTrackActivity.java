/*
 * Lists feedback orders from the local content provider whose currId matches the stored userId and
 * whose state is 1, 2, 3 or 8. Five header views open a shared option list that narrows the query.
 * onResume registers the broadcast receiver and starts QueryTasksTask, whose background query
 * reads the current filter fields; its onPostExecute swaps the new cursor into
 * FeedbackOrderAdapter. Each row's buttons open a follow-up screen for an operation. Pull-down
 * refresh and the row upload button run FeedbackSyncWorker on a new thread, which reports back
 * through onMessage; message 52 there starts a fresh query. mDestroyed lets a query that finishes
 * after onDestroy close its own cursor.
 */
package com.talvifen.feedback.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.companytask.ui.CompanyTaskMainActivity;
import com.talvifen.feedback.model.FeedbackOperation;
import com.talvifen.feedback.model.FeedbackOrder;
import com.talvifen.feedback.util.FeedbackSyncWorker;
import com.talvifen.feedback.util.OrderStatusHelper;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPIPendingTaskActivity;
import com.talvifen.ui.TextListAdapter;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.selnedor.ui.PNBaseActivity;

import java.util.ArrayList;

/**
 * 问题追踪
 */
@SuppressLint("NewApi")
public class ProblemTrackActivity extends PNBaseActivity implements MessageRunnable.MessageListener2 {

	/**
	 * Request code for FeedbackRecordActivity. An OK result requeries the list and broadcasts
	 * REFRESH_TASK_NUMBER_ACTION.
	 */
	private static final int REQUEST_TASK_DETAIL = 16;
	/**
	 * Request code shared by NewRepairOrderActivity and MakeOrderActivity launches. An OK result
	 * only sends the refresh broadcast; the list itself is requeried by the onResume that follows.
	 */
	private static final int REQUEST_FOR_OPERATION = 0x112;
	/**
	 * Cursor currently bound to the adapter. Each new query result replaces it, and onDestroy
	 * closes the last one.
	 */
	private Cursor mTasks;
	/**
	 * Set in onDestroy and read in QueryTasksTask.onPostExecute, so a result that arrives late is
	 * closed instead of bound to a dead adapter.
	 */
	private boolean mDestroyed = false;
	private CursorAdapter mListViewAdapter;

	private TitleBar mTitleBar;
	/**
	 * Read from the intent extra and forced to "0" when missing or empty. Only "2" changes
	 * behavior: initViews then takes the sliding menu from the parent CompanyTaskMainActivity
	 * instead of FeedbackActivity.
	 */
	private String mTaskFrom = "0";
	private PullToRefreshListView mPullToRefreshListView;

	/**
	 * Controls whether the title bar option button stays visible and whether updateFilterSelection
	 * closes an open sliding menu. onCreate forces it to false when mActivityType is 255.
	 */
	private boolean mShowMenu = true;
	/**
	 * Defaults to 254. When it is 255, initViews hides the camera, menu and option buttons and
	 * shows a left button that finishes with RESULT_CANCELED.
	 */
	private int mActivityType = 254;

	/* Right bar start */
	private View mPeopleLayout;
	private View mMajorLayout;
	private View mItemLayout;
	private View mSourceLayout;
	private View mCategoryLayout;

	/**
	 * Selects which filter field a content-list tap writes: 23 people, 18 field, 19 project, 24
	 * source, 20 category. 17 means no panel is open, and in that state a tap changes no filter.
	 */
	private int mFilterType = 17;

	/**
	 * The "all" strings from resources. A filter that still equals its "all" string adds no clause
	 * to either query.
	 */
	private String mAllPeople;
	private String mAllField;
	private String mAllProject;
	private String mAllSource;
	private String mAllCategory;
	/**
	 * Current filter values. They start equal to the "all" strings and are changed by
	 * applyContentSelection or by a request-code-1 result.
	 */
	private String mPeopelFilter;
	private String mFieldFilter;
	private String mItemFilter;
	private String mSourceFilter;
	private String mCategoryFilter;
	/* Right bar end */

	/* Left bar start */
	private ArrayList<String> mContentDataSource;
	/**
	 * Option lists that the on*LayoutClicked handlers hand to the content list.
	 */
	private ArrayList<String> mPeopleList;
	private ArrayList<String> mMajorList;
	private ArrayList<String> mItemList;
	private ArrayList<String> mSourceList;
	private ArrayList<String> mCategoryList;
	private FilterValuesTask mPeopleFilterLoader;
	private FilterValuesTask mMajorFilterLoader;
	private FilterValuesTask mItemFilterLoader;
	private FilterValuesTask mSourceFilterLoader;
	private FilterValuesTask mCategoryFilterLoader;
	private ListView mContentListView;
	private TextListAdapter mContentListViewAdapter;

	private TextView mTvPeople;
	private TextView mTvMajor;
	private TextView mTvItem;
	private TextView mTvSource;
	private TextView mTvCategory;
	private ImageView mIvPeople;
	private ImageView mIvMajor;
	private ImageView mIvItem;
	private ImageView mIvSource;
	private ImageView mIvCategory;
	private View mButtonLayout;
	private View mContentLayout;
	/* Left bar end */


	private ProgressDialog mProgressDialog;

	/**
	 * Pairs with registerReceivers in onResume, so the receiver only runs while the activity is
	 * resumed. Unregistering a receiver that was never registered throws.
	 */
	@Override
	protected void onPause (){
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		registerReceivers();
		showLoading();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_TASK_DETAIL) {
				showLoading();
				Intent intent = new Intent();
				intent.setAction("REFRESH_TASK_NUMBER_ACTION");
				sendBroadcast(intent);
			} else if (1 == requestCode) {
				mFieldFilter = data.getStringExtra(getString(R.string.all_field));
				mItemFilter = data.getStringExtra(getString(R.string.all_project));
				mCategoryFilter = data.getStringExtra(getString(R.string.all_category));
				mPeopelFilter = data.getStringExtra(getString(R.string.all_people));
			} else if (REQUEST_FOR_OPERATION == requestCode) {
				Intent intent = new Intent();
				intent.setAction("REFRESH_TASK_NUMBER_ACTION");
				sendBroadcast(intent);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
		// The cursor may already be closed by a changeCursor swap, so it is closed only when still
		// open.
		if (mTasks != null && !mTasks.isClosed()) {
			mTasks.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem_track_feedback);
		// Every filter starts at its "all" value, so the first query has only the user and state
		// clauses.
		mAllPeople = AppUtils.getResString(this, R.string.all_people);
		mPeopelFilter = mAllPeople;
		mAllField = AppUtils.getResString(this, R.string.all_field);
		mFieldFilter = mAllField;
		mAllProject = AppUtils.getResString(this, R.string.all_project);
		mItemFilter = mAllProject;
		mAllSource = AppUtils.getResString(this, R.string.all_source);
		mSourceFilter = mAllSource;
		mAllCategory = AppUtils.getResString(this, R.string.all_category);
		mCategoryFilter = mAllCategory;

		// The intent extras are read before initViews because that method branches on mTaskFrom,
		// mShowMenu and mActivityType.
		Intent i = getIntent();
		if (i != null) {
			mTaskFrom = i.getStringExtra("QPI TASK FROM EXTRA NAME");
			if (AppUtils.isEmpty(mTaskFrom)) {
				mTaskFrom = "0";
			}
			
			mShowMenu = i.getBooleanExtra("COMPANY TASK SHOULD SHOW MENU EXTRA NAME", true);
			mActivityType = i.getIntExtra("QPI ACTIVITY TYPE EXTRA NAME", 254);
			if (255 == mActivityType) {
				mShowMenu = false;
			}
		}
		initViews();

		// Account and name from the shared preferences. FilterValuesTask uses them to add its
		// owner clause.
		final SharedPreferences settings = QPIApplication.sharedPreferences;
		mUserAccount = settings.getString("userAccount", null);
		mUserName = settings.getString("userName", null);
		settings.getString("userName", null);
	}

	private void initViews() {

		/* Title bar start */
		mTitleBar = (TitleBar) findViewById(R.id.title_bar);
		if (mTitleBar != null) {
			mTitleBar.setTitle(R.string.problem_trace);
			// The cast requires this activity to be hosted inside CompanyTaskMainActivity whenever
			// the origin extra is "2".
			if ("2".equals(mTaskFrom)) {
				mTitleBar.setSlidingMenuView(((CompanyTaskMainActivity) getParent()).getSlidingMenuView());
			} else {
				mTitleBar.setSlidingMenuView(FeedbackActivity.getSlidingMenuView());
			}
			if (!mShowMenu) {
				mTitleBar.findViewById(R.id.btnOption).setVisibility(View.INVISIBLE);
			}
		}
		mTitleBar.hideCameraButton();
		/* Title bar end */
		
		/* Button layout start */
		mButtonLayout = findViewById(R.id.buttonLayout);
		mButtonLayout.setVisibility(View.GONE);
		/* Button layout end */

		/* Right bar start */
		mContentLayout = findViewById(R.id.contentLayout);
		mPeopleLayout = findViewById(R.id.people_layout);
		mTvPeople = (TextView) findViewById(R.id.tvPeople);
		mIvPeople = (ImageView) findViewById(R.id.peopleImage);
		mMajorLayout = findViewById(R.id.major_layout);
		mTvMajor = (TextView) findViewById(R.id.tvMajor);
		mIvMajor = (ImageView) findViewById(R.id.majorImage);
		mItemLayout = findViewById(R.id.item_layout);
		mTvItem = (TextView) findViewById(R.id.tvItem);
		mIvItem = (ImageView) findViewById(R.id.itemImage);
		mSourceLayout = findViewById(R.id.source_layout);
		mTvSource = (TextView) findViewById(R.id.tvSource);
		mIvSource = (ImageView) findViewById(R.id.sourcemage);
		// The source header shows a generic label, not mAllSource, even though mSourceFilter
		// starts as mAllSource.
		mTvSource.setText(R.string.source);
		
		mCategoryLayout = findViewById(R.id.category_layout);
		mTvCategory = (TextView) findViewById(R.id.tvCategory);
		mIvCategory = (ImageView) findViewById(R.id.categoryImage);
		/* Right bar end */

		/* main content list start */
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
		// Pull-up does nothing. Pull-down sets IS_UPDATED_TASK, commits it synchronously, then
		// starts FeedbackSyncWorker with this activity as listener. The refresh indicator is
		// cleared only in onMessage.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
				editor.putBoolean(AppConstants.IS_UPDATED_TASK, true);
				editor.commit();
				FeedbackSyncWorker wsv = new FeedbackSyncWorker(ProblemTrackActivity.this, ProblemTrackActivity.this);
				new Thread(wsv).start();
			}
		});
		// The adapter starts without a cursor, so the list stays empty until the first
		// QueryTasksTask delivers.
		mListView = mPullToRefreshListView.getRefreshableView();
		mListViewAdapter = new FeedbackOrderAdapter(this);
		mListView.setAdapter(mListViewAdapter);
		mListView.setOnItemClickListener(onItemClickListener);
		mListView.setDivider(null);

		// The content list shares onItemClickListener with the order list; the listener tells them
		// apart by parent.
		mContentListView = (ListView) findViewById(R.id.contentListView);
		mContentListViewAdapter = new TextListAdapter(this, mContentDataSource);
		mContentListView.setAdapter(mContentListViewAdapter);
		mContentListView.setOnItemClickListener(onItemClickListener);
		/* main content list end */

		if (mActivityType == 255) {
			mTitleBar.hideCameraButton();
			mTitleBar.hideMenuButton();
			mTitleBar.hideOptionButton();
			Button btnLeft = mTitleBar.getBtnLeft();
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		}
	}

	private ListView mListView;

	private String mUserAccount;

	private String mUserName;

	/**
	 * Routes taps by source list: an order row opens its record, and an option row applies a
	 * filter.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (parent == mListView) {
				openFeedbackRecord(view, position, id);
			} else if (parent == mContentListView) {
				applyContentSelection(view, position, id);
			}
		}

		private void openFeedbackRecord(View view, int position, long id) {
			// The tag is the feedbackOrderId that bindView stored on the row.
			String orderId = (String) view.getTag();
			Intent intent = new Intent(ProblemTrackActivity.this, FeedbackRecordActivity.class);
			intent.putExtra("orderId", orderId);
			startActivityForResult(intent, REQUEST_TASK_DETAIL);
		}

		private void applyContentSelection(View view, int position, long id) {
			// The position indexes mContentDataSource, which must be the same list the content
			// adapter is showing.
			String item = mContentDataSource.get(position);

			// mFilterType is read before resetContentLayout, because that call sets it back to 17.
			if (mFilterType == 18) {
				mFieldFilter = item;
				mTvMajor.setText(item);
			} else if (mFilterType == 23) {
				mPeopelFilter = item;
				mTvPeople.setText(item);
			} else if (mFilterType == 19) {
				mItemFilter = item;
				mTvItem.setText(item);
			} else if (mFilterType == 20) {
				mCategoryFilter = item;
				mTvCategory.setText(item);
			} else if (mFilterType == 24) {
				mSourceFilter = item;
				mTvSource.setText(item);
			}
			// The new query runs in parallel with the panel reset and reads the filter field that
			// was just set.
			new QueryTasksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			resetContentLayout(mContentLayout);
		}
	};

	/**
	 * The header handlers toggle their panel through updateFilterSelection, then point the content
	 * list at their option list and record the matching mFilterType. When the click closes the
	 * panel, resetContentLayout runs first, and the lines after it overwrite its reset of the data
	 * source and type.
	 */
	public void onPeopleLayoutClicked(View v) {
		updateFilterSelection(v);
		mContentDataSource = mPeopleList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 23;
	}

	public void onMajorLayoutClicked(View v) {
		updateFilterSelection(v);
		mContentDataSource = mMajorList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 18;
	}

	public void onItemLayoutClicked(View v) {
		updateFilterSelection(v);
		mContentDataSource = mItemList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 19;
	}
	
	public void onSourceLayoutClicked(View v) {
		updateFilterSelection(v);
		mContentDataSource = mSourceList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 24;
	}
	
	public void onCategoryLayoutClicked(View v) {
		updateFilterSelection(v);
		mContentDataSource = mCategoryList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 20;
	}

	private void updateFilterSelection(View v) {
		// Screen 0 of the sliding menu closes the left menu and screen 2 the right. This step is
		// skipped when mShowMenu is false.
		SlidingMenuView smv = mTitleBar.getSlidingMenuView();
		if (smv != null && mShowMenu) {
			if (smv.getCurrentScreen() == 0) {
				mTitleBar.closeLeftMenu();
			} else if (smv.getCurrentScreen() == 2) {
				mTitleBar.closeRightMenu();
			}
		}

		Resources resources = getResources();
		int originalColor = resources.getColor(android.R.color.black);
		int selectColor = resources.getColor(R.color.side_bar_color_selected);

		// All five headers go back to black text and a gray arrow before the clicked one, if any,
		// is highlighted.
		mTvPeople.setTextColor(originalColor);
		mTvMajor.setTextColor(originalColor);
		mTvItem.setTextColor(originalColor);
		mTvSource.setTextColor(originalColor);
		mTvCategory.setTextColor(originalColor);
		mIvPeople.setImageResource(R.drawable.arrow_down_gray);
		mIvMajor.setImageResource(R.drawable.arrow_down_gray);
		mIvItem.setImageResource(R.drawable.arrow_down_gray);
		mIvSource.setImageResource(R.drawable.arrow_down_gray);
		mIvCategory.setImageResource(R.drawable.arrow_down_gray);

		// A null view clears every selection and is used by resetContentLayout and the back key. A
		// header that was already selected toggles off and hides the panel. Otherwise that header
		// becomes the only selected one, turns blue and shows the panel.
		if (v == null) {
			mPeopleLayout.setSelected(false);
			mMajorLayout.setSelected(false);
			mItemLayout.setSelected(false);
			mSourceLayout.setSelected(false);
			mCategoryLayout.setSelected(false);
		} else if (v == mPeopleLayout) {
			if (v.isSelected()) {
				v.setSelected(false);
				resetContentLayout(mContentLayout);
			} else {
				v.setSelected(true);
				showContentLayout(mContentLayout);
				mTvPeople.setTextColor(selectColor);
				mIvPeople.setImageResource(R.drawable.arrow_down_sky_blue);
				
				mMajorLayout.setSelected(false);
				mItemLayout.setSelected(false);
				mSourceLayout.setSelected(false);
				mCategoryLayout.setSelected(false);
			}
		} else if (v == mMajorLayout) {
			if (v.isSelected()) {
				v.setSelected(false);
				resetContentLayout(mContentLayout);
			} else {
				v.setSelected(true);
				showContentLayout(mContentLayout);
				mTvMajor.setTextColor(selectColor);
				mIvMajor.setImageResource(R.drawable.arrow_down_sky_blue);
				
				mPeopleLayout.setSelected(false);
				mItemLayout.setSelected(false);
				mSourceLayout.setSelected(false);
				mCategoryLayout.setSelected(false);
			}
		} else if (v == mItemLayout) {
			if (v.isSelected()) {
				v.setSelected(false);
				resetContentLayout(mContentLayout);
			} else {
				v.setSelected(true);
				showContentLayout(mContentLayout);
				mTvItem.setTextColor(selectColor);
				mIvItem.setImageResource(R.drawable.arrow_down_sky_blue);
				
				mPeopleLayout.setSelected(false);
				mMajorLayout.setSelected(false);
				mSourceLayout.setSelected(false);
				mCategoryLayout.setSelected(false);

			}
		} else if (v == mSourceLayout) {
			if (v.isSelected()) {
				v.setSelected(false);
				resetContentLayout(mContentLayout);
			} else {
				v.setSelected(true);
				showContentLayout(mContentLayout);
				mTvSource.setTextColor(selectColor);
				mIvSource.setImageResource(R.drawable.arrow_down_sky_blue);
				
				mPeopleLayout.setSelected(false);
				mMajorLayout.setSelected(false);
				mItemLayout.setSelected(false);
				mCategoryLayout.setSelected(false);
			}
		} else if (v == mCategoryLayout) {
			if (v.isSelected()) {
				v.setSelected(false);
				resetContentLayout(mContentLayout);
			} else {
				v.setSelected(true);
				showContentLayout(mContentLayout);
				mTvCategory.setTextColor(selectColor);
				mIvCategory.setImageResource(R.drawable.arrow_down_sky_blue);
				
				mPeopleLayout.setSelected(false);
				mItemLayout.setSelected(false);
				mSourceLayout.setSelected(false);
				mMajorLayout.setSelected(false);
			}
		}
	}

	private void resetContentLayout(View v) {
		// updateFilterSelection(null) never calls back into this method, so there is no recursion.
		updateFilterSelection(null);
		v.setVisibility(View.GONE);
		mFilterType = 17;
		mContentDataSource = null;
		mContentListViewAdapter.setDataSource(mContentDataSource);
	}

	/**
	 * The two close actions fetch the title bar again if the field is still null. The refresh and
	 * feedback-deal actions requery the list.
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
			} 
			else if ("REFRESH DATA ACTION".equals(action)
					|| "recieve_feedback_deal".equals(action)) {
				showLoading(); 
			}
		}
	};

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		filter.addAction("CLOSE LEFT BAR BROADCAST ACTION");
		filter.addAction("REFRESH DATA ACTION");
		filter.addAction("recieve_feedback_deal");
		
		registerReceiver(mBroadcastReceiver, filter);
	}

	/** Wraps a value as an SQL string literal, doubling any embedded quotes. */
	private static String sqlQuote(String value) {
		// For example O'Neil becomes 'O''Neil'. A null value becomes the literal 'null' through
		// String.valueOf.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Builds the order selection on a worker thread and hands the cursor to the adapter on the UI
	 * thread.
	 */
	private class QueryTasksTask extends
			AsyncTask<Void, Void, Cursor> {
		
		@Override
		protected Cursor doInBackground(Void... params) {
			SharedPreferences sharedPrefs = QPIApplication.sharedPreferences;
			// A missing userId gives currId = '', which matches no user id.
			String userId = sharedPrefs.getString("userId", "");
			// The base clause is never empty, so each following isEmpty check passes and every
			// filter clause gets an AND prefix. For example, with only the people filter set to A:
			// currId = 'u1' AND state in (1,2,3,8) AND inspector = 'A'.
			String selection = "currId = " + sqlQuote(userId) + "  AND state in (1,2,3,8) ";
			if (!mAllPeople.equals(mPeopelFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " inspector = " + sqlQuote(mPeopelFilter);
			} 
			if (!mAllField.equals(mFieldFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_task.domain = " + sqlQuote(mFieldFilter);
			}
			if (!mAllProject.equals(mItemFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " project = " + sqlQuote(mItemFilter);
			} 
			if (!mAllProject.equals(mItemFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " project = " + sqlQuote(mItemFilter);
			} 
			if (!mAllSource.equals(mSourceFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " origin = " + sqlQuote(mSourceFilter);
			}
			
			if (!mAllCategory.equals(mCategoryFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_task.category = " + sqlQuote(mCategoryFilter);
			} 
			ContentResolver cr = ProblemTrackActivity.this.getContentResolver();
			// A null projection returns every column, which bindView needs because it reads many
			// columns by name. Rows are ordered by code descending, then by submit date
			// descending.
			Cursor tasks = cr.query(QPIPhoneProvider.FEEDBACK_ORDER_URI, null, selection, null, "feedbackOrderCode DESC,submitDate DESC");
			return tasks;
		}

		@Override
		protected void onPostExecute(Cursor tasks) {
			super.onPostExecute(tasks);
			if (mDestroyed) {
				if (tasks != null && !tasks.isClosed()) {
					tasks.close();
				}
				return;
			}
			if (tasks != null && !tasks.isClosed()) {
				mTasks = tasks;
				// changeCursor closes the previous cursor, so only mTasks stays open.
				mListViewAdapter.changeCursor(mTasks);
			}
		}
	}
	
	private class FeedbackOrderAdapter extends CursorAdapter {

		private LayoutInflater inflater = null;

		public FeedbackOrderAdapter(Context context) {
			// Created with a null cursor and auto-requery enabled. QueryTasksTask supplies each
			// cursor through changeCursor.
			super(context, null, true);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String code = cursor.getString(cursor.getColumnIndex("feedbackOrderCode"));
			((TextView) view.findViewById(R.id.tvCode)).setText(code);
			String emergencyLevel = cursor.getString(cursor.getColumnIndex("emergencyLevelName"));
			((TextView) view.findViewById(R.id.tvEmergencyLevel)).setText(emergencyLevel);
			TextView tvStatus = (TextView) view.findViewById(R.id.tvState);
			int status = cursor.getInt(cursor.getColumnIndex("state"));

			tvStatus.setText(OrderStatusHelper.getStatusText(status, ProblemTrackActivity.this));
			// canOrder gates the make-order button for state 1. doUpload or doHasRecordUpload
			// equal to 1 shows the upload button.
			int canOrder = cursor.getInt(cursor.getColumnIndex("canOrder"));
			int doHasRecordUpload = cursor.getInt(cursor.getColumnIndex("doHasRecordUpload"));
			int doUpload = cursor.getInt(cursor.getColumnIndex("doUpload"));
			Button btnUnUpload = (Button) view.findViewById(R.id.btnUnUpload);
			// Shows a progress dialog, reusing the mProgressDialog field, then starts the same
			// sync as pull-down. Cases 31, 33, 70 and 52 of onMessage dismiss the dialog.
			btnUnUpload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mProgressDialog = AppUtils.showProgressDialogById(ProblemTrackActivity.this, -1, R.string.upload_in_progress, true,
							false, mProgressDialog);
					SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
					editor.putBoolean(AppConstants.IS_UPDATED_TASK, true);
					editor.commit();
					FeedbackSyncWorker wsv = new FeedbackSyncWorker(ProblemTrackActivity.this, ProblemTrackActivity.this);
					new Thread(wsv).start();
				}
			});
			if (doUpload == 1 || doHasRecordUpload == 1) {
				btnUnUpload.setVisibility(View.VISIBLE);
			} else {
				btnUnUpload.setVisibility(View.GONE);
			}
			TextView tvSubmitDate = (TextView) view.findViewById(R.id.tvSubmitDate);
			String submitDate = cursor.getString(cursor.getColumnIndex("submitDate"));
			// Dates in the current year show as month-day only; other dates keep the year.
			if (AppUtils.isSameYear(submitDate)) {
				submitDate = AppUtils.convertDateFormat(submitDate, "MM-dd");
			} else {
				submitDate = AppUtils.convertDateFormat(submitDate, "yyyy-MM-dd");
			}
			tvSubmitDate.setText(submitDate);
			String feedbackType = cursor.getString(cursor.getColumnIndex("feedbackClassifyName"));
			((TextView) view.findViewById(R.id.tvFeedbackClassify)).setText(feedbackType);
			String desc = cursor.getString(cursor.getColumnIndex("taskDesc"));
			((TextView) view.findViewById(R.id.tvTaskDesc)).setText(desc);

			String orderId = cursor.getString(cursor.getColumnIndex("feedbackOrderId"));

			// Built anew on every bind from the row's columns. It is handed to the operation
			// screen as the "order" extra, so FeedbackOrder must be Serializable or Parcelable for
			// putExtra to accept it.
			FeedbackOrder feedbackOrder = new FeedbackOrder();
			feedbackOrder.setFeedbackOrderId(cursor.getString(cursor.getColumnIndex("feedbackOrderId")));
			feedbackOrder.setState(status);
			feedbackOrder.setFeedbackOrderCode(cursor.getString(cursor.getColumnIndex("feedbackOrderCode")));
			feedbackOrder.setCurrId(cursor.getString(cursor.getColumnIndex("currId")));
			feedbackOrder.setCurrName(cursor.getString(cursor.getColumnIndex("currName")));
			feedbackOrder.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
			feedbackOrder.setProjectName(cursor.getString(cursor.getColumnIndex("projectName")));
			feedbackOrder.setSubmitterId(cursor.getString(cursor.getColumnIndex("submitterId")));
			feedbackOrder.setSubmitterName(cursor.getString(cursor.getColumnIndex("submitterName")));
			feedbackOrder.setOwnerId(cursor.getString(cursor.getColumnIndex("ownerId")));
			feedbackOrder.setOwnerName(cursor.getString(cursor.getColumnIndex("ownerName")));
			feedbackOrder.setLocation(cursor.getString(cursor.getColumnIndex("location")));
			

			// Each button gets its own listener holding this row's order; the listener works out
			// the operation from the button id.
			Button btnRecive = (Button) view.findViewById(R.id.btnDistribute);
			btnRecive.setOnClickListener(new OperationClickListener(feedbackOrder));
			Button btnReDistribute = (Button) view.findViewById(R.id.btnRedistribute);
			btnReDistribute.setOnClickListener(new OperationClickListener(feedbackOrder));
			Button btnDeal = (Button) view.findViewById(R.id.btnTreat);
			btnDeal.setOnClickListener(new OperationClickListener(feedbackOrder));
			Button btnRefuse = (Button) view.findViewById(R.id.btnRefuse);
			btnRefuse.setOnClickListener(new OperationClickListener(feedbackOrder));
			Button btnCreat = (Button) view.findViewById(R.id.btnMakeOrder);
			btnCreat.setOnClickListener(new OperationClickListener(feedbackOrder));
			Button btnClose = (Button) view.findViewById(R.id.btnClose);
			btnClose.setOnClickListener(new OperationClickListener(feedbackOrder));
			Button btnComplete = (Button) view.findViewById(R.id.btnFinish);
			btnComplete.setOnClickListener(new OperationClickListener(feedbackOrder));
			Button btnCancle = (Button) view.findViewById(R.id.btnCancle);
			btnCancle.setOnClickListener(new OperationClickListener(feedbackOrder));
			
			// State 1 shows distribute, treat, refuse, and make-order when canOrder is 1. State 2
			// shows distribute and finish. State 3 shows redistribute and close. Any other state,
			// 8 among them, hides these seven buttons.
			if (status == 1) { 
				btnRecive.setVisibility(View.VISIBLE);
				btnReDistribute.setVisibility(View.GONE);
				btnDeal.setVisibility(View.VISIBLE);
				btnRefuse.setVisibility(View.VISIBLE);
				if (canOrder == 1) {
					btnCreat.setVisibility(View.VISIBLE);
				} else {
					btnCreat.setVisibility(View.GONE);
				}
				btnClose.setVisibility(View.GONE);
				btnComplete.setVisibility(View.GONE);
			} else if (status == 2) {
				btnRecive.setVisibility(View.VISIBLE);
				btnReDistribute.setVisibility(View.GONE);
				btnDeal.setVisibility(View.GONE);
				btnRefuse.setVisibility(View.GONE);
				btnCreat.setVisibility(View.GONE);
				btnClose.setVisibility(View.GONE);
				btnComplete.setVisibility(View.VISIBLE);
			} else if (status == 3) {
				btnRecive.setVisibility(View.GONE);
				btnReDistribute.setVisibility(View.VISIBLE);
				btnDeal.setVisibility(View.GONE);
				btnRefuse.setVisibility(View.GONE);
				btnCreat.setVisibility(View.GONE);
				btnComplete.setVisibility(View.GONE);
				btnClose.setVisibility(View.VISIBLE);
			} else {
				btnRecive.setVisibility(View.GONE);
				btnReDistribute.setVisibility(View.GONE);
				btnDeal.setVisibility(View.GONE);
				btnRefuse.setVisibility(View.GONE);
				btnCreat.setVisibility(View.GONE);
				btnClose.setVisibility(View.GONE);
				btnComplete.setVisibility(View.GONE);
			}
			// Read by openFeedbackRecord when the row is tapped.
			view.setTag(orderId);
		}

		@Override
		public View newView(Context context, Cursor cursor,
				ViewGroup viewGroup) {
			// The inflater is fetched once and reused for every new row.
			if (this.inflater == null) {
				inflater = ((LayoutInflater) ProblemTrackActivity.this.getSystemService("layout_inflater"));
			}

			// attachToRoot is false: the parent only supplies layout params, and the list attaches
			// the row itself.
			View view = inflater.inflate(R.layout.feedback_order_list_item, viewGroup, false);
			return view;
		}
		
	    class OperationClickListener implements View.OnClickListener {

	    	FeedbackOrder mFeedbackOrder;
	    	
		    public OperationClickListener(FeedbackOrder feedbackOrder) {
		    	this.mFeedbackOrder = feedbackOrder;
		    }
			@Override
			public void onClick(View v) {
				FeedbackOperation operation = new FeedbackOperation();
				// An id not in this chain, btnCancle for example, leaves operationId at -1. The
				// operation name is looked up for whatever id results.
				int operationId = -1;
		        int id = v.getId();
		        if (id == R.id.btnDistribute) {
		        	operationId = 1;
		        } else if (id == R.id.btnTreat) {
		        	operationId = 2;
		        }  else if (id == R.id.btnFinish) {
		        	operationId = 3;
		        }  else if (id == R.id.btnClose) {
		        	operationId = 4;
		        } else if (id == R.id.btnRefuse) {
		        	operationId = 5;
		        } else if (id == R.id.btnRedistribute) {
		        	operationId = 8;
		        } else if (id == R.id.btnMakeOrder) {
		        	operationId = 6;
				}
		        operation.setOperationId(operationId);
		        operation.setOperationName(OrderStatusHelper.getActionText(operationId, ProblemTrackActivity.this));
		        
		        Intent intent = new Intent();
		        // Only operation 6 opens NewRepairOrderActivity. Every other value, -1 included,
		        // opens MakeOrderActivity.
		        if (operationId == 6) {
		        	intent.setClass(ProblemTrackActivity.this, NewRepairOrderActivity.class);
		        } else {
		        	intent.setClass(ProblemTrackActivity.this, MakeOrderActivity.class);
		        }
				intent.putExtra("order", mFeedbackOrder);
				intent.putExtra("operation", operation);
				startActivityForResult(intent, REQUEST_FOR_OPERATION);
			}
 
	    }
	}
	
	/**
	 * Reads distinct values for one filter. The caller must set mUri, mProjection, mFirstItem and
	 * mListener before execute, because doInBackground and onPostExecute read them.
	 */
	private class FilterValuesTask extends
			AsyncTask<Void, Void, Cursor> {
		private String mFirstItem;
		QPIPendingTaskActivity.FilterValuesListener mListener;
		private String[] mProjection;
		private Uri mUri;

		ArrayList<String> mData;

		@Override
		protected Cursor doInBackground(Void... params) {
			String status = String.valueOf(2);
			// Base clause: status '2' and a close status that is null or anything but '1'. The
			// user and filter clauses are ANDed on after it.
			String selection = "status = '" + status + "' AND (taskCloseStatus NOT IN ( '1' ) OR taskCloseStatus IS NULL )";
			// When an account is stored, rows must have the stored name as inspector or the
			// account as originaluserAccount.
			if (mUserAccount != null) {
				
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " (inspector=" + sqlQuote(mUserName) + " OR originaluserAccount = "
						+ sqlQuote(mUserAccount) + " ) ";
			}
			if (!mAllPeople.equals(mPeopelFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " inspector = " + sqlQuote(mPeopelFilter);
			} 
			if (!mAllField.equals(mFieldFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_task.domain = " + sqlQuote(mFieldFilter);
			}
			if (!mAllProject.equals(mItemFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " project = " + sqlQuote(mItemFilter);
			} 
			if (!mAllProject.equals(mItemFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " project = " + sqlQuote(mItemFilter);
			} 
			if (!mAllSource.equals(mSourceFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " origin = " + sqlQuote(mSourceFilter);
			} 
			
			if (!mAllCategory.equals(mCategoryFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_task.category = " + sqlQuote(mCategoryFilter);
			} 
			ContentResolver cr = ProblemTrackActivity.this.getContentResolver();
			Cursor c = cr.query(mUri, mProjection, selection, null, null);

			return c;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			if (mData == null) {
				mData = new ArrayList<String>();
			}
			// Clears the list in place, so a listener that already holds this list sees the
			// refreshed content.
			mData.removeAll(mData);
			mData.add(mFirstItem);
			String item = null;
			// On an empty cursor moveToFirst leaves isAfterLast true, so the result is just
			// mFirstItem.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				item = cursor.getString(0);
				// Only column 0 is read. Empty values and repeats are skipped: rows A, empty, A, B
				// give [mFirstItem, A, B].
				if (!AppUtils.isEmpty(item) && !mData.contains(item)) {
					mData.add(item);
				}
				cursor.moveToNext();
			}
			cursor.close();
			if (mListener != null) {
				mListener.onFilterValuesLoaded(mData);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Returns true for every back press, so this activity never passes the back key to super.
		// A visible filter panel is closed first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mContentLayout.getVisibility() == View.VISIBLE) {
				resetContentLayout(mContentLayout);
				updateFilterSelection(null);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Each call starts an independent query on the thread pool.
	 */
	protected void showLoading() {
		new QueryTasksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Acts only when the panel is visible, and then sets it visible again.
		if (mContentLayout.getVisibility() == View.VISIBLE) {
			showContentLayout(mContentLayout);
		}
		
	}
	
	private void showContentLayout(View v) {
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * Handles FeedbackSyncWorker results. Cases 31, 33 and 70 dismiss the dialog, stop the refresh
	 * indicator and show an error toast; 33 also runs the wifi check. Case 52 does the same
	 * cleanup and then requeries.
	 */
	@Override
	public void onMessage(int messageType, String filePath, Object arg) {
		switch (messageType) {
		case 31:
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			mPullToRefreshListView.onPullDownRefreshComplete();
			Toast.makeText(this, R.string.refresh_fail, Toast.LENGTH_LONG).show();
			break;
		case 33: {
			Toast.makeText(ProblemTrackActivity.this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			mPullToRefreshListView.onPullDownRefreshComplete();
			AppUtils.checkWifiOrPrompt(ProblemTrackActivity.this);
		}
			break;
		case 70:
			Toast.makeText(ProblemTrackActivity.this, R.string.server_problem, Toast.LENGTH_LONG).show();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			mPullToRefreshListView.onPullDownRefreshComplete();
			break;
		case 52:
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			mPullToRefreshListView.onPullDownRefreshComplete();
			showLoading();
			break;
		// Cases 71 and 74 only show a toast; the progress dialog and refresh indicator are left as
		// they are.
		case 71:
			Toast.makeText(ProblemTrackActivity.this, R.string.qpi_validate_fail, Toast.LENGTH_SHORT).show();
			break;
		case 74:
			Toast.makeText(ProblemTrackActivity.this, R.string.qpi_task_validate_fail, Toast.LENGTH_SHORT).show();
			break;
		case 75:
			AppUtils.showTimeErrorDialog(ProblemTrackActivity.this);
			break;
		// Cases 53, 404, 69 and 68 show their message, log out, set result 405 and finish.
		case 53:
			Toast.makeText(
					ProblemTrackActivity.this,
					R.string.please_relogin,
					Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		case 404:
			Toast.makeText(
					ProblemTrackActivity.this,
					R.string.sync_user_not_found,
					Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		case 69:
			Toast.makeText(
					ProblemTrackActivity.this,
					R.string.sync_user_department_not_found,
					Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		case 68:
			Toast.makeText(
					ProblemTrackActivity.this,
					R.string.sync_user_password_error,
					Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		// Stops the refresh indicator but leaves any progress dialog showing.
		case 101:
			mPullToRefreshListView.onPullDownRefreshComplete();
			Toast.makeText(
					ProblemTrackActivity.this,
					R.string.submit_location_failed,
					Toast.LENGTH_LONG).show();
			break;
		// Opens the authorize screen, then finishes this activity with result 405.
		case 63:
			startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
			setResult(405);
			finish();
			break;
		default:
			break;
		}

	}
}
