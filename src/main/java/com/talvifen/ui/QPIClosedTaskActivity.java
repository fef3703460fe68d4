/*
 * Shows the current account's closed tasks (taskCloseStatus '1' or '2') from the content provider
 * as a list, narrowed by five drop-down filters and by a filter popup's commit. Each reload starts
 * a worker thread that builds a WHERE clause from the five filter strings and the account, queries
 * TASK_INFO_URI, and posts the cursor back to the UI thread. There a generation counter lets only
 * the newest reload reach the list. Each shown result then starts five distinct-value loaders that
 * refill the drop-down option lists. A filter string holds either its "all" label, meaning no
 * condition, or a SQL-quoted comma list that is spliced into an IN clause; months are matched with
 * bound LIKE arguments instead. Tapping a header points the shared option list at that filter's
 * values and sets filterType, which a tap in the list then uses to pick which filter to set.
 */
package com.talvifen.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.companytask.ui.CompanyTaskMainActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 已关闭任务列表.
 */
public class QPIClosedTaskActivity extends BaseActivity implements
		FilterPopupWindow.FilterCommitListener {

	/**
	 * Request code for the detail screen; onActivityResult reloads the list only when that screen
	 * returns RESULT_OK under this code.
	 */
	private static final int REQUEST_TASK_DETAIL = 0x10;

	/** Bottom menu bars. */
	private QPIBottomMenuBar bottomMenuBar = null;

	// Filter options.
	/** 专业. */
	private View majorLayout = null;
	/**
	 * Label and arrow of the 专业 header; the label shows the chosen value or the all-label, and
	 * updateFilterSelection paints both as selected while that drop-down is open. The four pairs
	 * below work the same way for their filters.
	 */
	private TextView tvMajor = null;
	private ImageView ivMajor = null;
	/** 子项. */
	private View itemLayout = null;
	private TextView tvItem = null;
	private ImageView ivItem = null;
	/** 类别. */
	private View categoryLayout = null;
	private TextView tvCategory = null;
	private ImageView ivCategory = null;
	/** 频率. */
	private View rateLayout = null;
	private TextView tvRate = null;
	private ImageView ivRate = null;
	/** 月份. */
	private View monthLayout = null;
	private TextView tvMonth = null;
	private ImageView ivMonth = null;

	/** Buttons layout. */
	private View buttonLayout = null;

	// Content.
	/** 内容区域. */
	private View contentLayout = null;
	/** 任务列表. */
	private ListView listView = null;
	/** 任务内容筛选列表. */
	private ListView contentListView = null;
	/** 任务列表数据源适配器. */
	private CursorAdapter listViewAdapter = null;
	/** 任务内容筛选列表数据源适配器. */
	private TextListAdapter contentListViewAdapter = null;
	/** 任务内容筛选列表数据源. */
	private ArrayList<String> contentDataSource = null;

	/** 专业过滤. */
	private String fieldFilter = null;
	/** 子项过滤. */
	private String itemFilter = null;
	/** 类别过滤. */
	private String categoryFilter = null;
	/** 频率过滤. */
	private String rateFilter = null;
	/** 月份过滤. */
	private String monthFilter = null;

	/** 全部专业. */
	private String allField = null;
	/** 全部子项. */
	private String allProject = null;
	/** 全部频率. */
	private String allTime = null;
	/** 全部类别. */
	private String allCategory = null;
	/** 全部月份. */
	private String allMonth = null;
	/**
	 * Read once in onCreate; when not null, every task query and every option query is limited to
	 * rows whose userAccount or originaluserAccount equals it.
	 */
	private String mUserAccount = null;
	/** 专业列表. */
	private ArrayList<String> majorList = null;
	/** 子项列表. */
	private ArrayList<String> itemList = null;
	/** 类别列表. */
	private ArrayList<String> categoryList = null;
	/** 频率列表. */
	private ArrayList<String> rateList = null;
	/** 月份列表. */
	private ArrayList<String> monthList = null;

	/** Tasks cursor. */
	private Cursor tasks = null;
	/** Number of the newest task reload. Read and written on the UI thread only. */
	private int reloadGeneration = 0;
	/** Set in onDestroy. Read and written on the UI thread only. */
	private boolean destroyed = false;

	/**
	 * Current opened filter option. 17: none; 18: 专业; 19: 子项; 20: 类别; 21: 频率; 22: 月份.
	 */
	private int filterType = 17;

	/**
	 * One distinct-value loader per filter, created again after each shown reload; their listeners
	 * replace majorList and the other option lists when they finish, so a list keeps its previous
	 * value, or null, until then.
	 */
	private FilterOptionsLoader majorFilterLoader = null;
	private FilterOptionsLoader itemFilterLoader = null;
	private FilterOptionsLoader categoryFilterLoader = null;
	private FilterOptionsLoader rateFilterLoader = null;
	private FilterOptionsLoader monthFilterLoader = null;

	/**
	 * Title view of the title bar; showLoadedTasks writes the closed-task label followed by the
	 * row count in brackets, e.g. a label with "(12)" for twelve rows.
	 */
	private TextView tvTitle = null;

	/** 任务列表的方式, "2" 为公司级任务. */
	private String taskFrom = "0";
	/** 公司级任务,标识 名称. */
	private HashMap<String, String> taskMap = null;
	private TitleBar titleBar = null;

	/**
	 * One listener serves both lists and dispatches on which AdapterView raised the click: the
	 * task list opens a detail screen, the option list applies a filter.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
								final int position, final long id) {
			if (adapterView == listView) {
				openTaskDetail(view, position, id);
			} else if (adapterView == contentListView) {
				applyFilterOption(view, position, id);
			}
		}

		/**
		 * 任务列表项单击, 打开任务详情.
		 *
		 * @param position
		 *            列表项在列表中的位置.
		 * @param id
		 *            列表项行的ID.
		 */
		private void openTaskDetail(View view, final int position, final long id) {
			// Menus of the title bar are reset before leaving, so the screen is not left with a
			// menu open.
			titleBar.resetMenus();
			Intent intent = new Intent(QPIClosedTaskActivity.this, QPIPendingTaskDetailActivity.class);
			// id is the CursorAdapter's item id, taken from the row's _id column of the task
			// cursor.
			intent.putExtra("qpi id extra name", id);
			// Started for a result so that a RESULT_OK return triggers reloadTasks in
			// onActivityResult.
			startActivityForResult(intent, REQUEST_TASK_DETAIL);
			// When embedded in a parent activity the slide animation is set on the parent;
			// otherwise it is set on this activity.
			if (getParent() == null) {
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			} else {
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		}

		/**
		 * 筛选列表项单击, 应用所选的过滤条件.
		 *
		 * @param position
		 *            列表项在列表中的位置.
		 * @param id
		 *            列表项行的ID.
		 */
		private void applyFilterOption(View view, final int position, final long id) {
			// position indexes contentDataSource, the same list the option adapter shows; it
			// normally holds the all-label followed by distinct column values.
			final String option = contentDataSource.get(position);
			if (filterType == 18) {
				// 专业
				fieldFilter = allField.equals(option) ? option : DatabaseUtils.sqlEscapeString(option);
				tvMajor.setText(option);
			} else if (filterType == 19) {
				// 子项
				itemFilter = allProject.equals(option) ? option : DatabaseUtils.sqlEscapeString(option);
				tvItem.setText(option);
			} else if (filterType == 20) {
				// 类别
				categoryFilter = allCategory.equals(option) ? option : DatabaseUtils.sqlEscapeString(option);
				tvCategory.setText(option);
			} else if (filterType == 21) {
				// 频率
				rateFilter = allTime.equals(option) ? option : DatabaseUtils.sqlEscapeString(option);
				tvRate.setText(option);
			} else if (filterType == 22) {
				// 月份
				monthFilter = option;
				tvMonth.setText(option);
			}
			// The reload reads the filter field just set; hiding afterwards closes the panel,
			// resets filterType to 17 and clears the option list.
			reloadTasks();
			hideContentLayout(contentLayout);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_done_task);

		Intent extra = getIntent();
		// taskFrom falls back to "0" when the extra is missing or empty; only "2" changes behavior
		// (company-task parent and the company title map).
		if (extra != null) {
			taskFrom = extra
					.getStringExtra("QPI TASK FROM EXTRA NAME");
			if (AppUtils.isEmpty(taskFrom)) {
				taskFrom = "0";
			}
		}

		// Each filter starts equal to its all-label, which both query builders treat as no
		// condition; the labels are kept apart so later checks compare against them with equals.
		fieldFilter = allField = AppUtils.getResString(this, R.string.all_field);
		itemFilter = allProject = AppUtils.getResString(this, R.string.all_project);
		categoryFilter = allCategory = AppUtils.getResString(this, R.string.all_category);
		rateFilter = allTime = AppUtils.getResString(this, R.string.all_time);
		monthFilter = allMonth = AppUtils.getResString(this, R.string.all_month);
		mUserAccount = QPIApplication.sharedPreferences.getString("userAccount", null);
		initViews();
	}

	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		bottomMenuBar = (QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);

		titleBar.setTitle(R.string.closed_task);
		titleBar.hideCameraButton();
		tvTitle = (TextView) titleBar.findViewById(R.id.tvTitle);
		// In mode "2" the parent is taken to be a CompanyTaskMainActivity and its sliding menu is
		// shared with the title bar.
		if ("2".equals(taskFrom)) {
			titleBar.setSlidingMenuView(((CompanyTaskMainActivity) getParent()).getSlidingMenuView());
			titleBar.hideCameraButton();
		} else {
			// Otherwise menus are wired only when the parent is a QPIMainActivity; the bottom bar
			// then also gets the parent's popup filter and is registered back with it.
			if (getParent() instanceof QPIMainActivity) {
				QPIMainActivity parentActivity = (QPIMainActivity) getParent();
				titleBar.setSlidingMenuView(parentActivity.getSlidingMenuView());
				titleBar.hideCameraButton();

				bottomMenuBar.setSlidingMenuView(parentActivity.getSlidingMenuView());
				bottomMenuBar.setBottomMenuPopFilter(parentActivity.getBottomMenuPopFilter());
				parentActivity.getBottomMenuPopFilter().setMenu(bottomMenuBar);
			}
		}

		buttonLayout = findViewById(R.id.buttonLayout);
		// The button row is hidden on this screen.
		buttonLayout.setVisibility(View.GONE);

		contentLayout = findViewById(R.id.contentLayout);

		majorLayout = findViewById(R.id.major_layout);
		tvMajor = (TextView) findViewById(R.id.tvMajor);
		ivMajor = (ImageView) findViewById(R.id.majorImage);
		itemLayout = findViewById(R.id.item_layout);
		tvItem = (TextView) findViewById(R.id.tvItem);
		ivItem = (ImageView) findViewById(R.id.itemImage);
		categoryLayout = findViewById(R.id.category_layout);
		tvCategory = (TextView) findViewById(R.id.tvCategory);
		ivCategory = (ImageView) findViewById(R.id.categoryImage);
		rateLayout = findViewById(R.id.rate_layout);
		tvRate = (TextView) findViewById(R.id.tvRate);
		ivRate = (ImageView) findViewById(R.id.rateImage);
		monthLayout = findViewById(R.id.month_layout);
		tvMonth = (TextView) findViewById(R.id.tvMonth);
		ivMonth = (ImageView) findViewById(R.id.monthImage);

		listView = (ListView) findViewById(R.id.listView);
		// The adapter starts without a cursor; showLoadedTasks supplies one through changeCursor.
		listView.setAdapter((listViewAdapter = new TaskCursorAdapter(this)));
		listView.setOnItemClickListener(onItemClickListener);
		// Bottom padding equal to the bottom menu bar height keeps the last rows from sitting
		// under that bar.
		listView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_menu_bar_height));

		contentListView = (ListView) findViewById(R.id.contentListView);
		// contentDataSource is still null here, so the option list is empty until a header handler
		// points it at a filter's values.
		contentListView.setAdapter((contentListViewAdapter = new TextListAdapter(this, contentDataSource)));
		contentListView.setOnItemClickListener(onItemClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so changes made on other screens show when returning.
		reloadTasks();
		// Registered here and unregistered in onPause, so broadcasts are handled only while the
		// activity is in the foreground; the two calls must stay paired.
		registerBarReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before closing the cursor so that reload results still posted to the UI thread are
		// closed instead of shown.
		destroyed = true;
		if (tasks != null && !tasks.isClosed()) {
			tasks.close();
		}
	}

	/**
	 * 动态注册滑动菜单关闭广播以及数据刷新广播.
	 */
	private void registerBarReceiver() {
		// Listens for three actions: close the right bar, close the left bar, and refresh data,
		// which triggers a reload.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		intentFilter.addAction("CLOSE LEFT BAR BROADCAST ACTION");
		intentFilter.addAction("REFRESH DATA ACTION");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * Each header handler runs in the same order: toggle the header through updateFilterSelection,
	 * point the shared option list at this filter's values, then record filterType for
	 * applyFilterOption.
	 */
	public void onMajorLayoutClicked(View view) {
		updateFilterSelection(view);
		contentDataSource = majorList;
		contentListViewAdapter.setDataSource(contentDataSource);
		filterType = 18;
	}

	public void onItemLayoutClicked(View view) {
		updateFilterSelection(view);
		contentDataSource = itemList;
		contentListViewAdapter.setDataSource(contentDataSource);
		filterType = 19;
	}

	public void onCategoryLayoutClicked(View view) {
		updateFilterSelection(view);
		contentDataSource = categoryList;
		contentListViewAdapter.setDataSource(contentDataSource);
		filterType = 20;
	}

	public void onRateLayoutClicked(View view) {
		updateFilterSelection(view);
		contentDataSource = rateList;
		contentListViewAdapter.setDataSource(contentDataSource);
		filterType = 21;
	}

	public void onMonthLayoutClicked(View view) {
		updateFilterSelection(view);
		contentDataSource = monthList;
		contentListViewAdapter.setDataSource(contentDataSource);
		filterType = 22;
	}

	/**
	 * First closes whichever sliding menu is open, then paints all five headers as unselected; a
	 * null view clears every selection, while a header view either closes the panel if it was
	 * selected or opens the panel, highlights itself and deselects the other four.
	 */
	private void updateFilterSelection(View view) {
		SlidingMenuView slidingMenuView = titleBar.getSlidingMenuView();
		// Screen 0 is the left menu and 2 the right; any other screen index leaves the menus as
		// they are.
		if (slidingMenuView.getCurrentScreen() == 0) {
			titleBar.closeLeftMenu();
		} else if (slidingMenuView.getCurrentScreen() == 2) {
			titleBar.closeRightMenu();
		}
		Resources resources = getResources();
		int unselectedColor = resources.getColor(android.R.color.black);
		int selectedColor = resources.getColor(R.color.side_bar_color_selected);
		tvMajor.setTextColor(unselectedColor);
		tvItem.setTextColor(unselectedColor);
		tvCategory.setTextColor(unselectedColor);
		tvRate.setTextColor(unselectedColor);
		tvMonth.setTextColor(unselectedColor);
		ivMajor.setImageResource(R.drawable.arrow_down_gray);
		ivItem.setImageResource(R.drawable.arrow_down_gray);
		ivCategory.setImageResource(R.drawable.arrow_down_gray);
		ivRate.setImageResource(R.drawable.arrow_down_gray);
		ivMonth.setImageResource(R.drawable.arrow_down_gray);
		// The null path is what hideContentLayout uses; it never calls hideContentLayout itself,
		// so the two methods do not recurse endlessly.
		if (view == null) {
			majorLayout.setSelected(false);
			itemLayout.setSelected(false);
			categoryLayout.setSelected(false);
			rateLayout.setSelected(false);
			monthLayout.setSelected(false);
		} else {
			if (view == majorLayout) {
				// A second tap on an open header closes the panel instead of reopening it.
				if (view.isSelected()) {
					view.setSelected(false);
					hideContentLayout(contentLayout);
				} else {
					view.setSelected(true);
					showContentLayout(contentLayout);
					tvMajor.setTextColor(selectedColor);
					ivMajor.setImageResource(R.drawable.arrow_down_sky_blue);
					monthLayout.setSelected(false);
					itemLayout.setSelected(false);
					categoryLayout.setSelected(false);
					rateLayout.setSelected(false);
				}
			} else if (view == itemLayout) {
				if (view.isSelected()) {
					view.setSelected(false);
					hideContentLayout(contentLayout);
				} else {
					view.setSelected(true);
					showContentLayout(contentLayout);
					tvItem.setTextColor(selectedColor);
					ivItem.setImageResource(R.drawable.arrow_down_sky_blue);
					monthLayout.setSelected(false);
					majorLayout.setSelected(false);
					categoryLayout.setSelected(false);
					rateLayout.setSelected(false);
				}
			} else if (view == categoryLayout) {
				if (view.isSelected()) {
					view.setSelected(false);
					hideContentLayout(contentLayout);
				} else {
					view.setSelected(true);
					showContentLayout(contentLayout);
					tvCategory.setTextColor(selectedColor);
					ivCategory.setImageResource(R.drawable.arrow_down_sky_blue);
					monthLayout.setSelected(false);
					itemLayout.setSelected(false);
					majorLayout.setSelected(false);
					rateLayout.setSelected(false);
				}
			} else if (view == rateLayout) {
				if (view.isSelected()) {
					view.setSelected(false);
					hideContentLayout(contentLayout);
				} else {
					view.setSelected(true);
					showContentLayout(contentLayout);
					tvRate.setTextColor(selectedColor);
					ivRate.setImageResource(R.drawable.arrow_down_sky_blue);
					monthLayout.setSelected(false);
					majorLayout.setSelected(false);
					categoryLayout.setSelected(false);
					itemLayout.setSelected(false);
				}
			} else if (view == monthLayout) {
				if (view.isSelected()) {
					view.setSelected(false);
					hideContentLayout(contentLayout);
				} else {
					view.setSelected(true);
					showContentLayout(contentLayout);
					tvMonth.setTextColor(selectedColor);
					ivMonth.setImageResource(R.drawable.arrow_down_sky_blue);
					majorLayout.setSelected(false);
					categoryLayout.setSelected(false);
					itemLayout.setSelected(false);
					rateLayout.setSelected(false);
				}
			}
		}
	}

	private void showContentLayout(View contentView) {
		contentView.setVisibility(View.VISIBLE);
	}

	/**
	 * Resets headers, hides the panel, sets filterType back to 17 (none) and clears the option
	 * list, so a later tap in it cannot apply a filter until a header is opened again.
	 */
	private void hideContentLayout(View contentView) {
		updateFilterSelection(null);
		contentView.setVisibility(View.GONE);
		filterType = 17;
		contentDataSource = null;
		contentListViewAdapter.setDataSource(contentDataSource);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open filter panel and is consumed.
			if (contentLayout.getVisibility() == View.VISIBLE) {
				hideContentLayout(contentLayout);
				updateFilterSelection(null);
				result = true;
			} else {
				// Hosted in a container, back stays consumed; the container decides.
				result = getParent() != null || super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Each reload runs on a new thread, so several may overlap; the generation counter decides
	 * which result reaches the list.
	 */
	private void reloadTasks() {
		new Thread(new LoadTasksRunnable()).start();
	}

	private class LoadTasksRunnable implements Runnable {
		/**
		 * The initializer runs when reloadTasks builds the runnable on the UI thread. Example:
		 * reloads 1 and 2 start and 1 finishes last; its generation 1 differs from 2, so its
		 * cursor is closed and dropped.
		 */
		private final int generation = ++reloadGeneration;

		@Override
		public void run() {
			final AllTasksLoader loadAllTask = new AllTasksLoader();
			// The query runs on this worker thread; only the finished cursor is handed to the UI
			// thread.
			final Cursor tasks = loadAllTask.queryTasks();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Results from a destroyed activity or an older reload are closed here, so
					// their cursors are not left open.
					if (destroyed || generation != reloadGeneration) {
						if (tasks != null) {
							tasks.close();
						}
						return;
					}
					loadAllTask.showLoadedTasks(tasks);
				}
			});
		}
	}

	private class AllTasksLoader extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryTasks(params);
		}

		@Override
		protected void onPostExecute(Cursor tasks) {
			showLoadedTasks(tasks);
		}

		protected Cursor queryTasks(Void... params) {
			Cursor cursor;
			// Base condition keeps close statuses '1' and '2'. Each filter that differs from its
			// all-label appends AND column IN (<filter>); e.g. fieldFilter 'A','B' gives
			// qpi_task.domain IN ('A','B').
			String where = "(taskCloseStatus IN ('1', '2' ))";
			if (!allField.equals(fieldFilter)) {
				if (!AppUtils.isEmpty(where)) {
					where = where + " AND ";
				}
				where = where + " qpi_task.domain IN ("
						+ fieldFilter + ")";
			}
			if (!allProject.equals(itemFilter)) {
				if (!AppUtils.isEmpty(where)) {
					where = where + " AND ";
				}
				where = where + " project IN ("
						+ itemFilter + ")";
			}
			if (!allTime.equals(rateFilter)) {
				if (!AppUtils.isEmpty(where)) {
					where = where + " AND ";
				}
				where = where + " frequece IN ("
						+ rateFilter + ")";
			}
			if (!allCategory.equals(categoryFilter)) {
				if (!AppUtils.isEmpty(where)) {
					where = where + " AND ";
				}
				where = where + " qpi_task.category IN ("
						+ categoryFilter + ")";
			}
			List<String> args = new ArrayList<String>();
			// A month filter is a comma list; each part adds one (submitTime LIKE ? OR endTime
			// LIKE ?) group, ORed together inside the bracket opened by " AND (" and closed below.
			// For "X,Y" the args are %X%, %X%, %Y%, %Y%.
			if (!allMonth.equals(monthFilter) && monthFilter != null) {
				if (!AppUtils.isEmpty(where)) {
					where = where + " AND (";
				}
				String[] temp = monthFilter.split(",");
				for (int i = 0; i < temp.length; i++) {
					if (i > 0) {
						where = where + " OR ";
					}
					where = where + " (submitTime LIKE ?  OR endTime LIKE ?) ";
					args.add("%" + temp[i] + "%");
					args.add("%" + temp[i] + "%");
				}
				where = where + ")";
			}

			// The account condition comes last, so its two arguments follow the month arguments in
			// the same order as the placeholders.
			if (mUserAccount != null) {
				if (!AppUtils.isEmpty(where)) {
					where = where + " AND ";
				}
				where = where + " ( userAccount = ? OR originaluserAccount = ? ) ";
				args.add(mUserAccount);
				args.add(mUserAccount);
			}

			ContentResolver contentResolver = getContentResolver();
			// A null projection returns every column, which the _id item id and bindView's lookups
			// rely on.
			cursor = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI,
					null, where, args.toArray(new String[args.size()]), null);

			// In company mode the non-empty taskCompanyTaskId values are quoted into an IN list,
			// the matching company tasks are queried, and taskMap is rebuilt from id to title.
			if ("2".equals(taskFrom)) {
				if (taskMap != null) {
					taskMap.clear();
				} else {
					taskMap = new HashMap<String, String>();
				}
				if (cursor != null && !cursor.isClosed()) {
					String in = "";
					cursor.moveToFirst();
					boolean isFirst = true;
					while (!cursor.isAfterLast()) {
						String id = cursor
								.getString(cursor
										.getColumnIndex("taskCompanyTaskId"));
						if (AppUtils.isEmpty(id)) {
							cursor.moveToNext();
							continue;
						}
						if (!isFirst) {
							in += "," + DatabaseUtils.sqlEscapeString(id);
						} else {
							in += DatabaseUtils.sqlEscapeString(id);
							isFirst = false;
						}
						cursor.moveToNext();
					}
					where = "companyTaskId in (" + in + ")";
					Cursor companyCursor = contentResolver
							.query(QPIPhoneProvider.COMPANY_TASK_URI,
									new String[]{
											"companyTaskId",
											"companyTaskTitle"},
									where, null, null);
					if (companyCursor != null && !companyCursor.isClosed()) {
						companyCursor.moveToFirst();
						while (!companyCursor.isAfterLast()) {
							String id = companyCursor
									.getString(companyCursor
											.getColumnIndex("companyTaskId"));
							if (AppUtils.isEmpty(id)) {
								companyCursor.moveToNext();
								continue;
							}
							String title = companyCursor
									.getString(companyCursor
											.getColumnIndex("companyTaskTitle"));
							taskMap.put(id, title);
							companyCursor.moveToNext();
						}
						companyCursor.close();
					}

					// The walk leaves the cursor after the last row; stepping back places it on
					// the last row.
					cursor.moveToPrevious();
				}
			}

			return cursor;
		}

		protected void showLoadedTasks(Cursor tasks) {
			super.onPostExecute(tasks);
			// A closed cursor is skipped. Otherwise changeCursor closes the previous cursor and
			// swaps in this one, the option lists are reloaded under the current filters, and the
			// cursor is kept for onDestroy.
			if (!tasks.isClosed()) {
				listViewAdapter.changeCursor(tasks);
				loadFilterOptions();
				QPIClosedTaskActivity.this.tasks = tasks;
				tvTitle.setText(AppUtils.getResString(QPIClosedTaskActivity.this, R.string.closed_task) + "(" + tasks.getCount() + ")");
			}
		}
	}

	private class TaskCursorAdapter extends CursorAdapter {

		private LayoutInflater inflater = null;

		public TaskCursorAdapter(Context context) {
			// No cursor at first; true turns on the adapter's auto-requery.
			super(context, null, true);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tvNumber = (TextView) view
					.findViewById(R.id.tv_task_list_item_QPINumber);
			tvNumber.setText(cursor.getString(cursor.getColumnIndex("qpiCode")));
			String fileStatus = cursor.getString(cursor.getColumnIndex("sync"));
			// sync "0" or "3" gets qpi_id_bg; any other value, null included, gets the unsync
			// color.
			if ("0".equals(fileStatus) || "3".equals(fileStatus)) {
				tvNumber.setBackgroundResource(R.color.qpi_id_bg);
			} else {
				tvNumber.setBackgroundResource(R.color.qpi_id_unsync_bg);
			}

			TextView tvTitle = (TextView) view.findViewById(R.id.tv_task_list_item_Title);
			tvTitle.setText(cursor.getString(cursor.getColumnIndex("categorySubdivesion")));

			TextView tvLeft = (TextView) view.findViewById(R.id.tv_task_list_item_left);
			tvLeft.setVisibility(View.VISIBLE);
			String endTime = cursor.getString(cursor.getColumnIndex("endTime"));
			// Shows characters 5 to 9 of endTime; for a value shaped yyyy-MM-dd... this is the
			// MM-dd part. Values of five characters or fewer, or null, are shown as they are.
			tvLeft.setText(endTime != null && endTime.length() > 5 ? endTime.substring(5, Math.min(10, endTime.length())) : endTime);
			View leftVerticalLine = view.findViewById(R.id.v_task_list_item_vertical_line_left);
			leftVerticalLine.setVisibility(View.VISIBLE);

			TextView tvMiddle = (TextView) view.findViewById(R.id.tv_task_list_item_middle);
			tvMiddle.setText(cursor.getString(cursor.getColumnIndex("score")));

			TextView tvRight = (TextView) view.findViewById(R.id.tv_task_list_item_right);
			String frequece = cursor.getString(cursor.getColumnIndex("frequece"));
			tvRight.setText(frequece);
			// A null frequency shows the "nothing" string instead of empty text.
			if (frequece == null) {
				tvRight.setText(R.string.nothing);
			}

			RelativeLayout accpetRefuseButtonLayout = (RelativeLayout) view.findViewById(R.id.rl_task_list_item_btn_gb);
			// The accept/refuse buttons of the shared row layout are hidden in every row here.
			accpetRefuseButtonLayout.setVisibility(View.GONE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The inflater is fetched once, on the first row, and reused.
			if (inflater == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			return inflater.inflate(R.layout.main_task_list_item, parent, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == REQUEST_TASK_DETAIL) {
			reloadTasks();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only sets the panel visible again when it already was; filter state is left unchanged.
		if (contentLayout.getVisibility() == View.VISIBLE) {
			showContentLayout(contentLayout);
		}
	}

	/**
	 * Starts five AsyncTasks on TASK_DISTINCT_URI, one column each; each listener replaces one
	 * option list. The lists are only read when a header is tapped, so a tap before a loader
	 * finishes shows the previous list.
	 */
	private void loadFilterOptions() {
		majorFilterLoader = new FilterOptionsLoader(this, new String[]{"domain"},
				QPIPhoneProvider.TASK_DISTINCT_URI, allField,
				new QPIPendingTaskActivity.FilterValuesListener() {
					@Override
					public void onFilterValuesLoaded(
							ArrayList<String> filterValueList) {
						majorList = filterValueList;
					}
				});
		majorFilterLoader.execute();

		itemFilterLoader = new FilterOptionsLoader(this, new String[]{"project"},
				QPIPhoneProvider.TASK_DISTINCT_URI, allProject,
				new QPIPendingTaskActivity.FilterValuesListener() {
					@Override
					public void onFilterValuesLoaded(
							ArrayList<String> filterValueList) {
						itemList = filterValueList;
					}
				});
		itemFilterLoader.execute();

		categoryFilterLoader = new FilterOptionsLoader(this, new String[]{"category"},
				QPIPhoneProvider.TASK_DISTINCT_URI, allCategory,
				new QPIPendingTaskActivity.FilterValuesListener() {
					@Override
					public void onFilterValuesLoaded(
							ArrayList<String> filterValueList) {
						categoryList = filterValueList;
					}
				});
		categoryFilterLoader.execute();

		rateFilterLoader = new FilterOptionsLoader(this, new String[]{"frequece"},
				QPIPhoneProvider.TASK_DISTINCT_URI, allTime,
				new QPIPendingTaskActivity.FilterValuesListener() {
					@Override
					public void onFilterValuesLoaded(
							ArrayList<String> filterValueList) {
						rateList = filterValueList;
					}
				});
		rateFilterLoader.execute();

		monthFilterLoader = new FilterOptionsLoader(this, new String[]{"submitTime"},
				QPIPhoneProvider.TASK_DISTINCT_URI, allMonth,
				new QPIPendingTaskActivity.FilterValuesListener() {
					@Override
					public void onFilterValuesLoaded(
							ArrayList<String> filterValueList) {
						monthList = filterValueList;

						// monthList.get(0) is the current month when it occurs in the data, since
						// collectDistinctValues moves it to the front; otherwise it is the
						// all-label.
						if (monthFilter == null) {
							monthFilter = monthList.get(0);
							reloadTasks();
							tvMonth.setText(monthFilter);
						}
					}
				});
		monthFilterLoader.execute();
	}

	/**
	 * Queries one column's distinct values under the current filters, then builds an option list
	 * that starts with an all-label and hands it to the listener on the UI thread.
	 */
	private class FilterOptionsLoader extends AsyncTask<Void, Void, Cursor> {
		private String[] mProjection = null;
		private Uri mUri = null;
		/**
		 * All-label placed at the front of the list; also compared with allMonth to tell the month
		 * loader from the others.
		 */
		private String mFirstItem = null;
		ArrayList<String> mData = null;
		QPIPendingTaskActivity.FilterValuesListener mListener = null;

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryDistinctValues(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			collectDistinctValues(cursor);
		}

		public FilterOptionsLoader(Context context, String[] projection,
								   Uri uri, String firstItem, QPIPendingTaskActivity.FilterValuesListener listener) {
			mProjection = projection;
			mUri = uri;
			mFirstItem = firstItem;
			mListener = listener;
		}

		/**
		 * Same conditions as queryTasks, but the account comes before the filters, so here its
		 * arguments precede the month arguments, again matching placeholder order. Options are
		 * narrowed by every current filter, their own column included.
		 */
		protected Cursor queryDistinctValues(Void... params) {
			Cursor cursor = null;
			ContentResolver contentResolver = null;

			List<String> args = new ArrayList<String>();
			String where = "(taskCloseStatus IN ('1', '2' ))";
			if (mUserAccount != null) {
				if (!AppUtils.isEmpty(where)) {
					where = where + " AND ";
				}
				where = where + " ( userAccount = ? OR originaluserAccount = ? ) ";
				args.add(mUserAccount);
				args.add(mUserAccount);
			}
			if (!allField.equals(fieldFilter)) {
				if (!AppUtils.isEmpty(where)) {
					where = where + " AND ";
				}
				where = where + " qpi_task.domain IN ("
						+ fieldFilter + ")";
			}
			if (!allProject.equals(itemFilter)) {
				if (!AppUtils.isEmpty(where)) {
					where = where + " AND ";
				}
				where = where + " project IN ("
						+ itemFilter + ")";
			}
			if (!allTime.equals(rateFilter)) {
				if (!AppUtils.isEmpty(where)) {
					where = where + " AND ";
				}
				where = where + " frequece IN ("
						+ rateFilter + ")";
			}
			if (!allCategory.equals(categoryFilter)) {
				if (!AppUtils.isEmpty(where)) {
					where = where + " AND ";
				}
				where = where + " qpi_task.category IN ("
						+ categoryFilter + ")";
			}
			if (!allMonth.equals(monthFilter) && monthFilter != null) {
				if (!AppUtils.isEmpty(where)) {
					where = where + " AND (";
				}
				String[] temp = monthFilter.split(",");
				for (int i = 0; i < temp.length; i++) {
					if (i > 0) {
						where = where + " OR ";
					}
					where = where + " (submitTime LIKE ?  OR endTime LIKE ?) ";
					args.add("%" + temp[i] + "%");
					args.add("%" + temp[i] + "%");
				}
				where = where + ")";
			}

			contentResolver = getContentResolver();
			cursor = contentResolver.query(mUri, mProjection, where,
					args.toArray(new String[args.size()]), null);
			return cursor;
		}

		protected void collectDistinctValues(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor == null || cursor.isClosed()) {
				return;
			}
			if (mData == null) {
				mData = new ArrayList<String>();
			}
			// Empties the list in place before refilling it.
			mData.removeAll(mData);
			mData.add(mFirstItem);
			// The month loader collects distinct "yyyy-MM" values instead of raw column values.
			boolean iscollectDataYearMonth = allMonth.equals(mFirstItem);
			Date date = new Date();
			SimpleDateFormat sfDate = new SimpleDateFormat("yyyy-MM");
			String currDate = sfDate.format(date);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Reads column 0, the single projected column.
				String value = cursor.getString(0);
				if (!AppUtils.isEmpty(value)) {
					if (iscollectDataYearMonth) {
						// Month values are cut to their first seven characters, the yyyy-MM part;
						// a value shorter than seven characters makes substring throw.
						String yearMonth = value.substring(0, 7);
						if (!mData.contains(yearMonth)) {
							// The current month goes to the top of the list.
							if (currDate.equals(yearMonth)) {
								// The current month goes ahead of the all-label, e.g. [all, A, B]
								// with current month C becomes [C, all, A, B].
								mData.add(0, yearMonth);
							} else {
								mData.add(yearMonth);
							}
						}
					} else if (!mData.contains(value)) {
						mData.add(value);
					}
				}
				cursor.moveToNext();
			}
			// The cursor is closed here; the listener receives the loader's own list instance.
			cursor.close();
			if (mListener != null) {
				mListener.onFilterValuesLoaded(mData);
			}
		}
	}

	/**
	 * Closes the sliding menus or reloads on the actions registered in registerBarReceiver; the
	 * title bar is looked up again if not yet set.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
				if (titleBar == null) {
					titleBar = (TitleBar) findViewById(R.id.title_bar);
				}
				titleBar.closeRightMenu();
			} else if ("CLOSE LEFT BAR BROADCAST ACTION"
					.equals(action)) {
				if (titleBar == null) {
					titleBar = (TitleBar) findViewById(R.id.title_bar);
				}
				titleBar.closeLeftMenu();
			} else if ("REFRESH DATA ACTION"
					.equals(action)) {
				reloadTasks();
			}
		}
	};

	@Override
	public void onCommit(Map<String, List<String>> filterValues) {
		// All five filters are reset to their all-labels first, so a filter missing from the
		// commit clears to no condition; the header labels are not updated here.
		fieldFilter = getString(R.string.all_field);
		categoryFilter = getString(R.string.all_category);
		rateFilter = getString(R.string.all_time);
		itemFilter = getString(R.string.all_project);
		monthFilter = getString(R.string.all_month);

		// Lists are keyed by the all-label strings; a non-empty list becomes a quoted comma list,
		// e.g. [A, B] gives 'A','B'.
		List<String> domainList = filterValues.get(getResources().getString(R.string.all_field));
		if (domainList != null && domainList.size() > 0) {
			fieldFilter = quoteEach(domainList);
		}
		List<String> categoryList = filterValues.get(getResources().getString(R.string.all_category));
		if (categoryList != null && categoryList.size() > 0) {
			categoryFilter = quoteEach(categoryList);
		}
		List<String> frequeceList = filterValues.get(getResources().getString(R.string.all_time));
		if (frequeceList != null && frequeceList.size() > 0) {
			rateFilter = quoteEach(frequeceList);
		}
		List<String> projectList = filterValues.get(getResources().getString(R.string.all_project));
		if (projectList != null && projectList.size() > 0) {
			itemFilter = quoteEach(projectList);
		}
		List<String> monthList = filterValues.get(getResources().getString(R.string.all_month));
		if (monthList != null && monthList.size() > 0) {
			// Months go through AppUtils.wrapEach with an empty wrapper rather than SQL quoting,
			// because queryTasks splits them on commas and binds each part as a LIKE argument.
			monthFilter = AppUtils.wrapEach(monthList, "");
		}

		reloadTasks();
	}

	/**
	 * Quotes each value and joins with commas, e.g. [A, B'C] gives 'A','B''C'; an empty list gives
	 * an empty string, though callers pass only non-empty lists.
	 */
	private static String quoteEach(List<String> values) {
		StringBuilder builder = new StringBuilder();
		for (String value : values) {
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(DatabaseUtils.sqlEscapeString(value));
		}
		return builder.toString();
	}
}
