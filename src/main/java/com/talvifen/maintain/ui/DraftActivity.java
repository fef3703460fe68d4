/*
 * Shows the signed-in user's draft repair orders (rows with status '4') in a pull-to-refresh list,
 * narrowed by category, project and date filters. A reload runs DraftQueryTask in the background,
 * hands its cursor to DraftListAdapter, then starts two FilterLoaderTask queries whose distinct
 * values fill the dropdown of the category and project tabs. The filter fields are shared state:
 * tab picks, the bottom popup's onCommit and a request-1 result write them, and both query tasks
 * read them. initViews casts the parent activity to QPIMaintainActivity to borrow its sliding menu
 * and filter popup, and reloads happen on every resume and on a refresh broadcast.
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.RepairOrder;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.TextListAdapter;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.RepairOrderFilter;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DraftActivity extends BaseFlingActivity implements FilterPopupWindow.FilterCommitListener {
	/**
	 * Checked in onActivityResult: an OK result with no data broadcasts a task-number refresh and
	 * finishes; an OK result with data only reloads the drafts.
	 */
	private static final int REQUEST_OPERATE = 3;

	private Context mContext;
	private RepairOrderFilter maintainFilterPopup;
	private View mMajorLayout, mItemLayout, mDistributionLayout, mDateLayout, mButtonLayout, mContentLayout;
	private TextView mTvMajor, mTvItem, mTvDistribution, mTvDate;
	private ImageView mIvMajor, mIvItem, mIvDistribution, mIvDate;
	private ListView mListView, mContentListView;
	private CursorAdapter mListViewAdapter;
	private TextListAdapter mContentListViewAdapter;
	private PullToRefreshListView mPullToRefreshListView;
	private TitleBar mTitleBar;
	private String mUserId;
	private QPIBottomMenuBar bottomMenuBar;
	// Filters
	private String mDesignateFilter, mDateFilter, mAllDesignate, mAllDate;
	/**
	 * Category and project values to keep; null or empty means no restriction. Both query tasks
	 * test for null because onCommit stores map.get results, which are null for a missing key.
	 */
	private List<String> mProjectFilter, mCateFilter;

	private FilterLoaderTask mMajorFilterLoader = null, mItemFilterLoader = null, mDesignateFilterLoader = null, mDateFilterLoader = null;
	/**
	 * The major and item lists come from FilterLoaderTask, with the "all" label at index 0;
	 * mContentDataSource is whichever list the open tab shows, or null once the dropdown is
	 * closed.
	 */
	private ArrayList<String> mItemList = null, mMajorList = null, mDesignateList = null, mDateList = null, mContentDataSource;
	/**
	 * 17 while no tab is open; each tab click stores its own code here, and selectFilterItem reads
	 * it to decide which filter a picked row changes.
	 */
	private int mFilterType = 17;

	/**
	 * The date default and its "all" marker start as the same string, so queryDrafts adds no date
	 * clause until another date is picked. No query runs before onResume, so these defaults are in
	 * place before either task reads them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem_track_maintain);
		initViews();
		mUserId = QPIApplication.sharedPreferences.getString("userId", "");
		mAllDesignate = mDesignateFilter = AppUtils.getResString(this, R.string.all_designate);
		mAllDate = mDateFilter = AppUtils.getResString(this, R.string.all_time);
		
		mProjectFilter = new ArrayList<String>();
		mCateFilter = new ArrayList<String>();
	}

	private void initViews() {
		mContext = this;

		mTitleBar = (TitleBar) findViewById(R.id.title_bar);
		if (mTitleBar != null) {
			mTitleBar.setTitle(R.string.draft);
			findViewById(R.id.btnMessage).setVisibility(View.INVISIBLE);
			// The sliding menu stored here is read back by updateFilterHighlight on every tab
			// click.
			mTitleBar.setSlidingMenuView(((QPIMaintainActivity)getParent()).getSlidingMenuView());
			mTitleBar.hideCameraButton();
		}

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
		// A pull-down only logs and ends the refresh animation; the list reloads on resume, on
		// filter changes, on activity results and on the refresh broadcast.
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				System.out.println("onPullDownToRefresh");
				mPullToRefreshListView.onPullDownRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		mListView = mPullToRefreshListView.getRefreshableView();
		// Both lists share one listener, which tells them apart by the parent view it receives.
		mListView.setAdapter(mListViewAdapter = new DraftListAdapter(this));
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setDivider(getResources().getDrawable(R.color.transparent));

		// 工具栏
		mButtonLayout = findViewById(R.id.buttonLayout);
		mButtonLayout.setVisibility(View.GONE);

		mContentLayout = findViewById(R.id.contentLayout);
		mContentListView = (ListView) findViewById(R.id.contentListView);
		mContentListView.setAdapter(mContentListViewAdapter = new TextListAdapter(this, mContentDataSource));
		mContentListView.setOnItemClickListener(mOnItemClickListener);

		mItemLayout = findViewById(R.id.item_layout);
		mTvItem = (TextView) findViewById(R.id.tvItem);
		mIvItem = (ImageView) findViewById(R.id.itemImage);

		mMajorLayout = findViewById(R.id.major_layout);
		mTvMajor = (TextView) findViewById(R.id.tvMajor);
		mIvMajor = (ImageView) findViewById(R.id.majorImage);

		mDistributionLayout = findViewById(R.id.distribution_layout);
		// 隐藏
		mDistributionLayout.setVisibility(View.GONE);
		mTvDistribution = (TextView) findViewById(R.id.tvDistribution);
		mIvDistribution = (ImageView) findViewById(R.id.distributionImage);

		mDateLayout = findViewById(R.id.follow_up_layout);
		// With the distribution and follow-up tabs hidden, only the item and major tabs can be
		// clicked.
		mDateLayout.setVisibility(View.GONE);
		mTvDate = (TextView) findViewById(R.id.tvFollowUp);
		mIvDate = (ImageView) findViewById(R.id.followUpImage);
		
		bottomMenuBar = (QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);
		if (getParent() instanceof QPIMaintainActivity) {
			QPIMaintainActivity parent = (QPIMaintainActivity) getParent();
			maintainFilterPopup = parent.getBottomMenuPopFilter();
			bottomMenuBar.setSlidingMenuView(parent.getSlidingMenuView());
			bottomMenuBar.setBottomMenuPopFilter(maintainFilterPopup);
			maintainFilterPopup.setMenu(bottomMenuBar);
		}
	}
	
	/**
	 * Splits on every comma, so "A,B" becomes [A, B] and a value that itself contains a comma
	 * turns into several values. Arrays.asList gives a fixed-size list.
	 */
	private List<String> splitFilterValues(String filterValues) {
		return Arrays.asList(filterValues.split(","));
	}
	
	/**
	 * Builds the body of an SQL IN list: [O'Hara, B] becomes 'O''Hara','B'. String.valueOf turns a
	 * null element into 'null'. Callers pass only non-empty lists.
	 */
	private String joinQuotedValues(List<String> valueList) {
		StringBuffer sb = new StringBuffer();
		for (String value : valueList) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			// Double single quotes so the value stays inside its SQL literal
			sb.append("'").append(String.valueOf(value).replace("'", "''")).append("'");
		}
		return sb.toString();
	}

	/**
	 * Toggles the item tab and points the dropdown at the project values; type 19 sends a picked
	 * row to mProjectFilter.
	 */
	public void onItemLayoutClicked(View v) {
		updateFilterHighlight(v);
		// 工程项目
		mContentDataSource = mItemList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 19;
	}

	/**
	 * Toggles the major tab and points the dropdown at the category values; type 18 sends a picked
	 * row to mCateFilter.
	 */
	public void onMajorLayoutClicked(View v) {
		updateFilterHighlight(v);
		// 专业筛选
		mContentDataSource = mMajorList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 18;
	}

	/**
	 * Type 43 sends a picked row to mDesignateFilter, which neither query reads.
	 */
	public void onDistributionLayoutClicked(View v) {
		updateFilterHighlight(v);
		mContentDataSource = mDesignateList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 43;
	}

	/**
	 * Type 42 sends a picked row to mDateFilter, which queryDrafts compares with mAllDate.
	 */
	public void onFollowUpLayoutClicked(View v) {
		updateFilterHighlight(v);
		mContentDataSource = mDateList;
		mContentListViewAdapter.setDataSource(mContentDataSource);
		mFilterType = 42;
	}

	/**
	 * Closes whichever side menu is open (screen 0 is the left one, 2 the right), resets every tab
	 * to black text and a gray arrow, then toggles the clicked tab. Opening a tab highlights it,
	 * shows the dropdown and deselects the others; clicking the open tab again closes it.
	 */
	private void updateFilterHighlight(View v) {
		SlidingMenuView menuView = mTitleBar.getSlidingMenuView();
		if (menuView.getCurrentScreen() == 0) {
			mTitleBar.closeLeftMenu();
		} else if (menuView.getCurrentScreen() == 2) {
			mTitleBar.closeRightMenu();
		}

		Resources resource = getResources();
		int colorBlack = resource.getColor(android.R.color.black);
		int colorSidebar = resource.getColor(R.color.side_bar_color_selected);
		// 恢复状态
		mTvMajor.setTextColor(colorBlack);
		mTvItem.setTextColor(colorBlack);
		mTvDistribution.setTextColor(colorBlack);
		mTvDate.setTextColor(colorBlack);
		mIvMajor.setImageResource(R.drawable.arrow_down_gray);
		mIvItem.setImageResource(R.drawable.arrow_down_gray);
		mIvDistribution.setImageResource(R.drawable.arrow_down_gray);
		mIvDate.setImageResource(R.drawable.arrow_down_gray);

		// hideFilterContent passes null. This branch calls nothing back, so the two methods
		// recurse only one level.
		if (v == null) {
			mMajorLayout.setSelected(false);
			mItemLayout.setSelected(false);
			mDistributionLayout.setSelected(false);
			mDateLayout.setSelected(false);

		} else if (v == mMajorLayout) {
			// The view's selected flag is what marks the open tab, so a second click on the same
			// tab takes this branch and closes the dropdown.
			if (v.isSelected()) {
				v.setSelected(false);
				hideFilterContent(mContentLayout);
			} else {
				v.setSelected(true);
				showView(mContentLayout);
				mTvMajor.setTextColor(colorSidebar);
				mIvMajor.setImageResource(R.drawable.arrow_down_sky_blue);
				mItemLayout.setSelected(false);
				mDistributionLayout.setSelected(false);
				mDateLayout.setSelected(false);
			}
		} else if (v == mItemLayout) {
			if (v.isSelected()) {
				v.setSelected(false);
				hideFilterContent(mContentLayout);
			} else {
				v.setSelected(true);
				showView(mContentLayout);
				mTvItem.setTextColor(colorSidebar);
				mIvItem.setImageResource(R.drawable.arrow_down_sky_blue);
				mMajorLayout.setSelected(false);
				mDistributionLayout.setSelected(false);
				mDateLayout.setSelected(false);
			}
		} else if (v == mDistributionLayout) {
			if (v.isSelected()) {
				v.setSelected(false);
				hideFilterContent(mContentLayout);
			} else {
				v.setSelected(true);
				showView(mContentLayout);
				mTvDistribution.setTextColor(colorSidebar);
				mIvDistribution.setImageResource(R.drawable.arrow_down_sky_blue);
				mItemLayout.setSelected(false);
				mMajorLayout.setSelected(false);
				mDateLayout.setSelected(false);
			}
		} else if (v == mDateLayout) {
			if (v.isSelected()) {
				v.setSelected(false);
				hideFilterContent(mContentLayout);
			} else {
				v.setSelected(true);
				showView(mContentLayout);
				mTvDate.setTextColor(colorSidebar);
				mIvDate.setImageResource(R.drawable.arrow_down_sky_blue);
				mMajorLayout.setSelected(false);
				mDistributionLayout.setSelected(false);
				mItemLayout.setSelected(false);
			}
		}
	}

	private void showView(View v) {
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * Besides hiding the dropdown, this returns mFilterType to 17 and clears the adapter's data,
	 * so the next tab click must supply its own list.
	 */
	private void hideFilterContent(View v) {
		updateFilterHighlight(null);
		v.setVisibility(View.GONE);
		mFilterType = 17;
		mContentDataSource = null;
		mContentListViewAdapter.setDataSource(mContentDataSource);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		registerFilterReceiver();
		reloadDrafts();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	protected void onDestroy() {
		// CursorAdapter.changeCursor closes the cursor it held, which releases the last query
		// result.
		mListViewAdapter.changeCursor(null);
		super.onDestroy();
	}
	
	private void registerFilterReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		// Action strings must match the senders' strings exactly, spaces included.
		intentFilter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		intentFilter.addAction("REFRESH DATA ACTION");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	private void reloadDrafts() {
		new DraftQueryTask().execute();
	}

	/**
	 * Both loaders apply the current category and project filters, so the offered values narrow to
	 * the active filters: with mCateFilter = [Plumbing], the project tab lists only projects that
	 * have plumbing drafts.
	 */
	private void loadFilterValues() {
		// The two shown tabs: major lists the orders' categories and item their projects, each
		// after its "all" label. The distribution and follow-up tabs stay hidden, unloaded.
		mMajorFilterLoader = new FilterLoaderTask(new String[]{"cateName"},
				QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, getString(R.string.all_cate), new FilterResultListener() {
					@Override
					public void onValuesLoaded(ArrayList<String> values) {
						// The listener swaps in a new list object; a tab already open keeps
						// showing the old list until it is clicked again.
						mMajorList = values;
					}
				});
		mMajorFilterLoader.execute();
		mItemFilterLoader = new FilterLoaderTask(new String[]{"projectName"},
				QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, getString(R.string.all_project), new FilterResultListener() {
					@Override
					public void onValuesLoaded(ArrayList<String> values) {
						mItemList = values;
					}
				});
		mItemFilterLoader.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (280 == requestCode) {
				openOrderWithPhotos(data);
			} else if (1 == requestCode) {
				if (data != null) {
					// The extras are keyed by the localized "all project" and "all cate" strings,
					// so the sender must use the same resources.
					mProjectFilter =splitFilterValues(data.getStringExtra(getString(R.string.all_project)));
					mCateFilter = splitFilterValues(data.getStringExtra(getString(R.string.all_cate)));
					reloadDrafts();
				}
			} else if (REQUEST_OPERATE == requestCode) {
				if (data == null) {
					Intent taskNumberIntent = new Intent("REFRESH_TASK_NUMBER_ACTION");
					sendBroadcast(taskNumberIntent);
					finish();
				} else {
					reloadDrafts();
				}
			}
		}
	}
	
	/**
	 * Runs lockMediaFile on each photo path in the background and keeps the paths of the files it
	 * returns. NewOrderActivity opens with that list only when at least one file came back;
	 * otherwise nothing happens.
	 */
	private void openOrderWithPhotos(final Intent data) {
		new AsyncTask<Void, Void, Boolean>() {
			
			private ArrayList<String> attachments = new ArrayList<String>();
			
			@Override
			protected Boolean doInBackground(Void... params) {
				ArrayList<String> photos = data.getStringArrayListExtra("PHOTOS_KEY");
				if (photos != null && photos.size() > 0) {
					for (String photo : photos) {
						File attachFile = AppUtils.lockMediaFile(photo);
						if (attachFile != null) {
							attachments.add(attachFile.getPath());
						}
					}
				}
				return attachments != null && attachments.size() > 0;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if(result) {
					Intent taskIntent = new Intent(mContext, NewOrderActivity.class);
					taskIntent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", attachments);
					DraftActivity.this.startActivity(taskIntent);
				}
			}
		}.execute();
	}

	@Override
	public void onCommit(Map<String, List<String>> filterItems) {
		mProjectFilter = filterItems.get(getString(R.string.all_project));
		mCateFilter = filterItems.get(getString(R.string.all_cate));
		reloadDrafts();
	}

	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (parent == mListView) {
				openDraftDetail(view, position, id);
			} else if(parent == mContentListView) {
				selectFilterItem(view, position, id);
			}
		}

		// Reads the RepairOrder that bindView set as the row's tag, and opens NewOrderActivity on
		// that order's id.
		private void openDraftDetail(View view, int position, long id) {
			RepairOrder repairOrder = (RepairOrder) view.getTag();
			Intent intent = new Intent(mContext, NewOrderActivity.class);
			intent.putExtra("repairOrderId", repairOrder.getRepairOrderId());
			DraftActivity.this.startActivity(intent);
		}

		// Row 0 of each list is the "all" label, which clears the filter to an empty list. Any
		// other value goes through splitFilterValues, so picking "Pump room" gives [Pump room].
		// The drafts reload before hideFilterContent resets mFilterType, which this method has
		// already read by then.
		private void selectFilterItem(View view, int position, long id) {
			String filterValue = mContentDataSource.get(position);
			// The "all" label of the first row clears the filter.
			if (mFilterType == 18) {
				mCateFilter = getString(R.string.all_cate).equals(filterValue) ? new ArrayList<String>() : splitFilterValues(filterValue);
				mTvMajor.setText(filterValue);
			} else if (mFilterType == 19) {
				mProjectFilter = getString(R.string.all_project).equals(filterValue) ? new ArrayList<String>() : splitFilterValues(filterValue);
				mTvItem.setText(filterValue);
			} else if (mFilterType == 43) {
				mDesignateFilter = filterValue;
				mTvDistribution.setText(filterValue);
			} else if (mFilterType == 42) {
				mDateFilter = filterValue;
				mTvDate.setText(filterValue);
			}
			
			new DraftQueryTask().execute();
			hideFilterContent(mContentLayout);
		}
	};

	/**
	 * Queries one column in the background and, on the main thread, builds the dropdown list and
	 * passes it to the listener given to the constructor.
	 */
	private class FilterLoaderTask extends AsyncTask<Void, Void, Cursor> {
		private String[] mProjection;
		private Uri mUri;
		FilterResultListener mListener;
		ArrayList<String> mData;
		private String mFirstItem;

		FilterLoaderTask(String[] projection, Uri uri, String firstItem, FilterResultListener listener) {
			mProjection = projection;
			mUri = uri;
			mFirstItem = firstItem;
			mListener = listener;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryFilterValues(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			collectFilterValues(result);
		}

		/**
		 * Uses the same user and status conditions as DraftQueryTask, with the user id bound
		 * through the "?" argument, but applies no date clause. The selection is never empty at
		 * these checks, so " AND " is always added.
		 */
		protected Cursor queryFilterValues(Void... params) {
			// The orders the list shows (DraftQueryTask).
			String selection = "currUserId = ?  AND status='4'";
			if (mCateFilter != null && mCateFilter.size() > 0) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_repair_order.cateName in (" + joinQuotedValues(mCateFilter) + ")";
			}
			if (mProjectFilter != null && mProjectFilter.size() > 0) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " projectName in (" + joinQuotedValues(mProjectFilter) + ")";
			}
			return getContentResolver().query(mUri, mProjection, selection, new String[]{mUserId}, null);
		}

		/**
		 * Builds [firstItem, distinct non-empty values in cursor order]: rows A, "", A, B give
		 * [all, A, B]. A null or closed cursor leaves the listener uncalled, so the previous list
		 * stays in place.
		 */
		protected void collectFilterValues(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor != null && !cursor.isClosed()) {
				if (mData == null) {
					mData = new ArrayList<String>();
				}
				// Empties the list; each task instance fills its own list once.
				mData.removeAll(mData);
				mData.add(mFirstItem);

				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Column 0 is the only column, since the projection names one.
					String value = cursor.getString(0);
					if (!AppUtils.isEmpty(value) && !mData.contains(value)) {
						mData.add(value);
					}
					cursor.moveToNext();
				}
				// The cursor is closed here because no adapter takes ownership of it.
				cursor.close();
				if (mListener != null) {
					mListener.onValuesLoaded(mData);
				}
			}
		}
	}

	public interface FilterResultListener {
		public void onValuesLoaded(ArrayList<String> values);
	}

	/**
	 * The close-bar action looks up the title bar again if the field is still null before closing
	 * the right menu; the refresh action reruns the full reload.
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

			} else if ("REFRESH DATA ACTION".equals(action)){
				reloadDrafts();
			}
		}
	};

	/**
	 * Starts with no cursor; DraftQueryTask supplies each result through changeCursor. newView
	 * inflates one list-item layout and caches the inflater; bindView fills every card field each
	 * time, because views are reused.
	 */
	private class DraftListAdapter extends CursorAdapter {
		private LayoutInflater inflater = null;

		public DraftListAdapter(Context context) {
			super(context, null, true);
		}

		public void bindView(View view, Context context, Cursor cursor) {
			TextView tvCate = (TextView) view.findViewById(R.id.tv_task_list_item_QPINumber);
			tvCate.setText(cursor.getString(cursor.getColumnIndex("cateName")));
			tvCate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.homepage_title_textsize));

			view.findViewById(R.id.view_maintain_status).setVisibility(View.VISIBLE);

			TextView tvTime = (TextView) view.findViewById(R.id.tv_maintain_time);
			String submitDate = cursor.getString(cursor.getColumnIndex("submitDate"));
			// For a value laid out as yyyy-MM-dd, characters 5 to 9 give MM-dd.
			tvTime.setText(submitDate.substring(5, 10));
			tvTime.setBackgroundResource(R.color.transparent);
			tvTime.setVisibility(View.VISIBLE);
			
			TextView tvStatus = (TextView) view.findViewById(R.id.tv_maintain_status);
			// Every row shows the red unupload label, matching the single status the query
			// selects.
			tvStatus.setText(R.string.unupload);
			tvStatus.setTextColor(getResources().getColor(R.color.red));
			view.findViewById(R.id.view_condition).setVisibility(View.GONE);
			tvStatus.setVisibility(View.VISIBLE);
			view.findViewById(R.id.v_task_list_item_vertical_line_right).setVisibility(View.GONE);
			
			String repairOrderId = cursor.getString(cursor.getColumnIndex("repairOrderId"));
			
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

			TextView tvTaskDesc = (TextView) view.findViewById(R.id.tvDesc);
			TextView tvTaskLocation = (TextView) view.findViewById(R.id.tvDetailLocation);
			String taskDesc = cursor.getString(cursor.getColumnIndex("taskDesc"));
			String taskLocation = cursor.getString(cursor.getColumnIndex("location"));
			if (AppUtils.isEmpty(taskDesc)) {
				tvTaskDesc.setVisibility(View.GONE);
			} else {
				tvTaskDesc.setVisibility(View.VISIBLE);
				tvTaskDesc.setText(taskDesc);
			}
			if (AppUtils.isEmpty(taskLocation)) {
				tvTaskLocation.setVisibility(View.GONE);
			} else {
				tvTaskLocation.setVisibility(View.VISIBLE);
				tvTaskLocation.setText(taskLocation);
			}
			
			final TextView tvContact = (TextView) view.findViewById(R.id.tv_contact_name);
			String contact = cursor.getString(cursor.getColumnIndex("finder"));
			final TextView tvContactPhone = (TextView) view.findViewById(R.id.tv_contact_phone);
			final String contactPhone = cursor.getString(cursor.getColumnIndex("conPhone"));
			
			// The contact block is hidden only when both name and phone are empty.
			if(AppUtils.isEmpty(contact) && AppUtils.isEmpty(contactPhone)){
				view.findViewById(R.id.view_contact).setVisibility(View.GONE);
			}else{
				view.findViewById(R.id.view_contact).setVisibility(View.VISIBLE);
				
				if(AppUtils.isEmpty(contact)){
					tvContact.setVisibility(View.GONE);
				}else{
					tvContact.setText(contact);
					tvContact.setVisibility(View.VISIBLE);
				}
				
				if(!AppUtils.isEmpty(contactPhone)){
					tvContactPhone.setText(contactPhone);
					tvContactPhone.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtils.dialPhone(mContext, contactPhone);
						}
					});
				} else {
					// A reused view may still hold an earlier row's number and dialing listener,
					// so both are cleared.
					tvContactPhone.setText("");
					tvContactPhone.setOnClickListener(null);
				}
			}
			
			// openDraftDetail reads this tag, so it must be set on every bind.
			final RepairOrder repairOrder = new RepairOrder();
			repairOrder.initFromCursor(cursor);
			view.setTag(repairOrder);
			
			view.findViewById(R.id.view_task).setVisibility(View.GONE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			if (inflater == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			return inflater.inflate(R.layout.main_task_list_item, parent, false);
		}
	}
	
	private class DraftQueryTask extends AsyncTask<Void, Void, Cursor> {
		
        @Override
        protected Cursor doInBackground(Void... params) {
        	return queryDrafts(params);
        }

        @Override
        protected void onPostExecute(Cursor c) {
	    	showDrafts(c);
        }
        
        protected Cursor queryDrafts(Void... params) {
            // Selects every column of the user's status '4' rows, adding IN clauses for non-empty
            // category and project lists and an equality test on submitDate when a date other than
            // the "all" label is chosen.
            String selection = "currUserId = '" + mUserId + "'  AND status='4'";
            if (mCateFilter != null && mCateFilter.size() > 0) {
            	selection += " AND  qpi_repair_order.cateName in (" + joinQuotedValues(mCateFilter) + ")";
			}
			if (mProjectFilter != null && mProjectFilter.size() > 0) {
				selection += " AND  projectName in (" + joinQuotedValues(mProjectFilter) + ")";
			}
			if (!mAllDate.equals(mDateFilter)) {
				selection += " AND  submitDate = '" + mDateFilter + "'";
			}
            return getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, null, selection, null, null);
        }
        
        /**
         * changeCursor closes the previous cursor. After the swap, the filter loaders run again
         * and a task-number refresh broadcast goes out.
         */
        protected void showDrafts(Cursor c) {
        	super.onPostExecute(c);
        	mListViewAdapter.changeCursor(c);
        	// The filter values follow each reload, so they match the filters just applied.
        	loadFilterValues();
        	Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
			sendBroadcast(intent);
        }
    }
}
