/*
 * Shows the list of QPI standard items from the local content provider and lets the user filter it
 * by field, property, category, check object, a search keyword and a scanned address code. The
 * activity runs in one of two modes, read from the launching intent. In normal mode a row opens
 * its detail screen, and the two row buttons open the satisfied or corrective screen, first
 * loading the ongoing task when the item has one. In select mode a row tap looks up matching
 * pending tasks and returns a task id or the chosen row id to the caller. Each resume reloads the
 * set of qpiIds with pending tasks, then the list. List queries run on plain threads, and a
 * generation counter makes sure only the newest result reaches the adapter.
 */
package com.talvifen.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.model.QpiDetail;
import com.talvifen.model.QpiTask;
import com.talvifen.model.InspectionDetail;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.ItemActionPopup;
import com.talvifen.ui.customviews.ListFilter;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.ui.task.MaintainTaskRecordManager;
import com.talvifen.ui.task.TaskDetailLoader;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Acts as the callback target for three helpers: TaskDetailLoader reports a loaded task to
 * onTaskLoaded, FilterPopupWindow hands the chosen filter sets to onCommit, and ItemActionPopup
 * calls onActionDone after a row action. Each of these ends in a list reload or in opening a
 * record screen.
 */
public class QPIStandardActivity extends BaseActivity implements TaskDetailLoader.TaskLoadCallback,
		FilterPopupWindow.FilterCommitListener, ItemActionPopup.OnActionListener {

	private TitleBar titleBar = null;
	private QPIBottomMenuBar bottomMenuBar;
	private TextView tvTitle = null;
	private View buttonLayout = null;
	private View contentLayout = null;
	private View majorLayout = null;
	private TextView tvMajor = null;
	private ImageView ivMajor = null;
	private View propertyLayout = null;
	private TextView tvProperty = null;
	private ImageView ivProperty = null;
	private View categoryLayout = null;
	private TextView tvCategory = null;
	private ImageView ivCategory = null;
	private CursorAdapter listViewAdapter = null;
	private TextListAdapter contentListViewAdapter = null;
	private ArrayList<String> contentDataSource = null;
	private ListView listView = null;
	private ListView contentListView = null;
	/**
	 * Tracks which filter tab owns the drop-down panel. 17 means no tab is open, and
	 * hideContentLayout restores it. The tab handlers set 18 for field, 25 for property and 20 for
	 * category, and handleContentItemClick uses the same codes to decide which filter a picked
	 * entry replaces.
	 */
	private int filterType = 17;
	
	// list for filter menu
	private ArrayList<String> majorList = null;
	private ArrayList<String> propertyList = null;
	private ArrayList<String> categoryList = null;
	private ArrayList<String> checkObjectList = null;
	/**
	 * Holds the qpiIds that currently have an open pending task. PendingTaskIdLoader clears and
	 * refills it on every resume. bindView reads it to show the pending label, and the click
	 * handlers read it to decide whether an ongoing task id must be looked up.
	 */
	private ArrayList<String> pendingTaskQpiId;
	/**
	 * The two mode values are read from the "QPI ACTIVITY TYPE EXTRA NAME" extra. Normal mode is
	 * the default.
	 */
	public static final int ACTIVITY_NORMAL = 252;
	public static final int ACTIVITY_SELECT_QPI = 253;
	private static final int REQUEST_TASK_DETAIL = 16;
	private static final int REQUEST_QPI_SATISFIED_ACTIVITY = 274;// 符合请求
	private static final int REQUEST_QPI_CORRECTIVE_ACTIVITY = 275;// 整改请求
	/**
	 * Each filter holds either its matching all* label or a list of quoted values. The query
	 * builders add an IN (...) clause only when the filter differs from its label, so a filter
	 * equal to the label means no restriction.
	 */
	private String fieldFilter = null;
	private String propertyFilter = null;
	private String categoryFilter = null;
	private String checkObjectFilter = null;
	private String allField = null;
	private String allProperty = null;
	private String allCategory = null;
	private String allCheckObject = null;
	private ListFilter bottomMenuPopFilter = null;

	/**
	 * Holds the cursor the list adapter currently shows. onQpiListLoaded replaces it, and
	 * onDestroy closes the last one.
	 */
	private Cursor tasks = null;
	/**
	 * Each QpiListLoadRunnable bumps this counter when it is constructed and remembers the new
	 * value. Only a result whose value still matches is applied. For example, typing "a" and then
	 * "ab" starts loads 1 and 2; if load 1 finishes last, its cursor is closed instead of
	 * replacing the newer list.
	 */
	private int listLoadGeneration = 0;
	private int activityType = ACTIVITY_NORMAL;
	/**
	 * Stays -1 until a row is tapped in select mode. It is returned under "QPI SELECTED ID EXTRA
	 * NAME" when no single pending task is found.
	 */
	private long mChooseid = -1;// choose qid

	private String mUserId = null;
	private String mUserAccount = null;
	private EditText etSearch = null;
	private String addressCode = null;
	/**
	 * Comes from the "TASK_DETAIL_SUBMIT_TIME" extra. buildPendingTaskSelection overwrites it with
	 * a day-start timestamp before it is used as a query argument.
	 */
	private String recordSubmitTime = null;
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first, because the click handlers and ItemButtonClickListener call
		// findOngoingTaskId on it.
		qpiProjectTaskUtil = new MaintainTaskRecordManager(this);
		Intent it = getIntent();
		if (null != it) {
			this.taskFrom = it.getStringExtra("QPI TASK FROM EXTRA NAME");
		}
		setContentView(R.layout.activity_qpi_standard);
		// Each filter starts out equal to its all* label, so the equals checks in the query
		// builders see no restriction until something narrows it. The check-object filter is only
		// changed later, by onCommit.
		allField = fieldFilter = AppUtils.getResString(this,
				R.string.all_field);
		allProperty = propertyFilter = AppUtils.getResString(this,
				R.string.all_qpiproperty);
		allCategory = categoryFilter = AppUtils.getResString(this,
				R.string.all_category);
		allCheckObject = checkObjectFilter = AppUtils.getResString(this,
				R.string.check_object);
		mChooseid = -1;
		// mUserId is placed into the userId clauses of the list and check-object queries.
		// mUserAccount defaults to an empty string, so the replace calls that double its quotes
		// always have a value to work on.
		mUserId = QPIApplication.sharedPreferences.getString(
				"userId", null);
		mUserAccount = QPIApplication.getPreference(
				"userAccount", "");
		
		Intent intent = getIntent();
		if (null != intent) {
			activityType = intent.getIntExtra(
					"QPI ACTIVITY TYPE EXTRA NAME", ACTIVITY_NORMAL);
			recordSubmitTime = intent
					.getStringExtra("TASK_DETAIL_SUBMIT_TIME");
			// When a filter extra is missing or empty, the filter falls back to its all label, so
			// that clause is left out of the queries.
			fieldFilter = intent.getStringExtra("FILTER_DOMAIN");
			if (AppUtils.isEmpty(fieldFilter)) {
				fieldFilter = allField;
			}
			propertyFilter = intent
					.getStringExtra("FILTER_PROPERTY");
			if (AppUtils.isEmpty(propertyFilter)) {
				propertyFilter = allProperty;
			}
			categoryFilter = intent.getStringExtra("FILTER_CATEGORY");
			if (AppUtils.isEmpty(categoryFilter)) {
				categoryFilter = allCategory;
			}
		}

		// Must exist before initViews and before onResume starts PendingTaskIdLoader, because the
		// adapter and both click paths read it.
		pendingTaskQpiId = new ArrayList<String>();
		// Runs last because initViews branches on activityType, which the intent sets above.
		initViews();
	}

	/**
	 * Finds the views, sets up both lists, and prepares the title bar and bottom bar for the
	 * current mode. The list and the filter panel share one item-click listener, which tells them
	 * apart by the parent view.
	 */
	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		bottomMenuBar = (QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);
		if (titleBar != null) {
			titleBar.setTitle(R.string.qpi_list);
			titleBar.hideCameraButton();
		}
		tvTitle = (TextView) titleBar.findViewById(R.id.tvTitle);
		buttonLayout = findViewById(R.id.buttonLayout);
		buttonLayout.setVisibility(View.GONE);
		contentLayout = findViewById(R.id.contentLayout);
		majorLayout = findViewById(R.id.major_layout);
		tvMajor = (TextView) findViewById(R.id.tvMajor);
		ivMajor = (ImageView) findViewById(R.id.majorImage);
		propertyLayout = findViewById(R.id.property_layout);
		tvProperty = (TextView) findViewById(R.id.tvProperty);
		ivProperty = (ImageView) findViewById(R.id.propertyImage);
		categoryLayout = findViewById(R.id.category_layout);
		tvCategory = (TextView) findViewById(R.id.tvCategory);
		ivCategory = (ImageView) findViewById(R.id.categoryImage);

		View searchView = getLayoutInflater().inflate(
				R.layout.qpi_list_search_head, null);
		etSearch = (EditText) searchView.findViewById(R.id.etSearch);
		etSearch.addTextChangedListener(textWatcher);
		listView = (ListView) findViewById(R.id.listView);
		// The search box is added as a header that cannot be selected, which shifts row positions
		// by one. The click handlers therefore use the row id (the cursor's _id) and the view tag,
		// not the position.
		listView.addHeaderView(searchView, null, false);
		// The adapter starts with no cursor. Rows appear only after the first reload, which
		// PendingTaskIdLoader triggers from onResume.
		listView.setAdapter(listViewAdapter = new QpiListAdapter(this));
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		itemLongClickPop = new ItemActionPopup(this);
	    // Bottom padding equal to the bar height lets the last rows scroll clear of the bottom
	    // menu bar.
	    listView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_menu_bar_height));

		contentListView = (ListView) findViewById(R.id.contentListView);
		// contentDataSource is still null at this point, so the filter panel starts empty until a
		// tab handler supplies a list.
		contentListView.setAdapter(contentListViewAdapter = new TextListAdapter(
				this, contentDataSource));
		contentListView.setOnItemClickListener(onItemClickListener);

		// Select mode reduces the title bar to confirm and cancel buttons, creates its own
		// ListFilter for the bottom bar, and turns off the camera and category buttons.
		if (activityType == ACTIVITY_SELECT_QPI) {
			titleBar.hideCameraButton();
			titleBar.hideMenuButton();
			titleBar.hideOptionButton();
			Button btnRight = titleBar.getBtnRight();
			// The confirm button is hidden, so a selection normally finishes by tapping a row,
			// which goes through TaskIdLookupTask.
			btnRight.setVisibility(View.INVISIBLE);
			btnRight.setText(R.string.sure);
			btnRight.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent data = new Intent();
					Bundle bundle = new Bundle();
					bundle.putLong("QPI SELECTED ID EXTRA NAME", mChooseid);
					data.putExtras(bundle);
					setResult(RESULT_OK, data);
					finish();
				}
			});
			Button btnLeft = titleBar.getBtnLeft();
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			bottomMenuPopFilter = new ListFilter(this);
			bottomMenuBar.disableCameraButton();
			bottomMenuBar.disableCategoryButton();
			bottomMenuBar.setBottomMenuPopFilter(bottomMenuPopFilter);
			bottomMenuPopFilter.setMenu(bottomMenuBar);
			bottomMenuPopFilter.initForActivity("QPIStandardActivity", 5);
			bottomMenuPopFilter.resetFilter();

			//模拟点击筛选
			new AsyncTask(){

				@Override
				protected Object doInBackground(Object[] params) {
					return sleepBriefly((Void[])params);

				}

				@Override
				protected void onPostExecute(Object o) {
					clickFilterIfReady((Boolean)o);
				}

				protected Boolean sleepBriefly(Void... voids) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}

				protected void clickFilterIfReady(Boolean aBoolean) {
					if (bottomMenuBar != null
							&& bottomMenuBar.getImgBtnFilter() != null) {
						bottomMenuBar.getImgBtnFilter().performClick();
					}
				}
			}.execute(new Void[0]);
		} else if (getParent() instanceof QPIMainActivity) {
			QPIMainActivity activity = ((QPIMainActivity) (getParent()));
			titleBar.setSlidingMenuView(activity.getSlidingMenuView());
			bottomMenuBar.setSlidingMenuView(activity.getSlidingMenuView());
			bottomMenuBar.setBottomMenuPopFilter(activity
					.getBottomMenuPopFilter());
			activity.getBottomMenuPopFilter().setMenu(bottomMenuBar);
		}

	}



	/**
	 * Clearing the text fires textWatcher, which reloads if the box was not already empty, and
	 * reloadList runs once more here. The generation counter makes sure only the last of these
	 * loads is applied.
	 */
	public void onSearchCancelClicked(View v) {
		AppUtils.hideKeyboard(this, etSearch);
		etSearch.setText("");
		addressCode = null;
		reloadList();
	}

	/**
	 * Request code 409 marks a scan. onActivityResult turns its "barcoderesult" into addressCode.
	 */
	public void onSearchScanClicked(View v) {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, 409);
	}

	private void showView(View view) {
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Requires a host of type QPIMainActivity, because getParent() is cast without a check. It
	 * closes the host's left menu when the current screen is 0 and the right menu when it is 2. It
	 * then resets all three tabs to black text with gray arrows. A null view only clears the
	 * selections. Tapping the selected tab closes the panel; tapping another tab selects it,
	 * highlights it blue and opens the panel.
	 */
	private void updateFilterTabs(View view) {
		if(((QPIMainActivity) getParent()).getSlidingMenuView().getCurrentScreen() == 0){
			titleBar.closeLeftMenu();
		}else if(((QPIMainActivity) getParent()).getSlidingMenuView().getCurrentScreen() == 2){
			titleBar.closeRightMenu();
		}
		Resources res = getResources();
		int black = res.getColor(android.R.color.black);
		int blue = res.getColor(R.color.side_bar_color_selected);
		
		tvMajor.setTextColor(black);
		tvProperty.setTextColor(black);
		tvCategory.setTextColor(black);
		ivMajor.setImageResource(R.drawable.arrow_down_gray);
		ivProperty.setImageResource(R.drawable.arrow_down_gray);
		ivCategory.setImageResource(R.drawable.arrow_down_gray);
		if (view == null) {
			majorLayout.setSelected(false);
			propertyLayout.setSelected(false);
			categoryLayout.setSelected(false);
		} else if (view == majorLayout) {
			if (view.isSelected()) {
				view.setSelected(false);
				// hideContentLayout calls updateFilterTabs(null), which also clears the other
				// tabs' selection.
				hideContentLayout(contentLayout);
			} else {
				view.setSelected(true);
				showView(contentLayout);
				tvMajor.setTextColor(blue);
				ivMajor.setImageResource(R.drawable.arrow_down_sky_blue);
				propertyLayout.setSelected(false);
				categoryLayout.setSelected(false);
			}
		} else if (view == propertyLayout) {
			if (view.isSelected()) {
				view.setSelected(false);
				hideContentLayout(contentLayout);
			} else {
				view.setSelected(true);
				showView(contentLayout);
				tvProperty.setTextColor(blue);
				ivProperty.setImageResource(R.drawable.arrow_down_sky_blue);
				majorLayout.setSelected(false);
				categoryLayout.setSelected(false);
			}
		} else if (view == categoryLayout) {
			if (view.isSelected()) {
				view.setSelected(false);
				hideContentLayout(contentLayout);
			} else {
				view.setSelected(true);
				showView(contentLayout);
				tvCategory.setTextColor(blue);
				ivCategory.setImageResource(R.drawable.arrow_down_sky_blue);
				propertyLayout.setSelected(false);
				majorLayout.setSelected(false);
			}
		}
	}

	/**
	 * Resetting filterType to 17 and emptying the adapter's data stops a later tap on a hidden,
	 * stale list from changing a filter.
	 */
	private void hideContentLayout(View view) {
		updateFilterTabs(null);
		view.setVisibility(View.GONE);
		filterType = 17;
		contentDataSource = null;
		contentListViewAdapter.setDataSource(contentDataSource);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter's latest cursor is closed here. Earlier cursors were closed by changeCursor
		// or by a discarded load.
		if (tasks != null && !tasks.isClosed()) {
			tasks.close();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with registerReceivers in onResume, so the receiver is registered only while the
		// activity is resumed.
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The loader's onPostExecute always calls reloadList, so the list is rebuilt on every
		// resume, for example after returning from a detail or record screen.
		new PendingTaskIdLoader().execute();
		registerReceivers();
	}

	/**
	 * Each call starts a new thread and is never cancelled. Overlapping loads are sorted out by
	 * listLoadGeneration in QpiListLoadRunnable.
	 */
	private void reloadList() {
		new Thread(new QpiListLoadRunnable()).start();
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		filter.addAction("CLOSE LEFT BAR BROADCAST ACTION");
		filter.addAction("REFRESH DATA ACTION");
		registerReceiver(mBroadcastReceiver, filter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
				if (titleBar == null)
					titleBar = (TitleBar) findViewById(R.id.title_bar);
				titleBar.closeRightMenu();
			} else if ("CLOSE LEFT BAR BROADCAST ACTION".equals(action)) {
				if (titleBar == null)
					titleBar = (TitleBar) findViewById(R.id.title_bar);
				titleBar.closeLeftMenu();
			} else if ("REFRESH DATA ACTION".equals(action)) {
				reloadList();
			}
		}
	};

	/**
	 * Reloads only when the text really changed. beforeTextChanged stores a snapshot, and
	 * onTextChanged compares against it, so calling setText("") on an already empty box causes no
	 * reload. The keyword itself is read later, inside queryQpiList.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		String textBeforeChanged = null;

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			String textAfterChanged = s.toString();
			if (textAfterChanged != null
					&& !textAfterChanged.equals(textBeforeChanged)) {
				reloadList();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2,
				int arg3) {
			textBeforeChanged = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Opens the panel for the field tab and sets filterType 18, so the next pick in the panel
	 * replaces fieldFilter. The property and category handlers below follow the same pattern with
	 * 25 and 20.
	 */
	public void onMajorLayoutClicked(View view) {
		updateFilterTabs(view);
		contentDataSource = majorList;
		contentListViewAdapter.setDataSource(contentDataSource);
		filterType = 18;
	}

	public void onPropertyLayoutClicked(View view) {
		updateFilterTabs(view);
		contentDataSource = propertyList;
		contentListViewAdapter.setDataSource(contentDataSource);
		filterType = 25;
	}

	public void onCategoryLayoutClicked(View view) {
		updateFilterTabs(view);
		contentDataSource = categoryList;
		contentListViewAdapter.setDataSource(contentDataSource);
		filterType = 20;
	}

	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (parent == listView) {
				handleListItemClick(view, position, id);
			} else if (parent == contentListView) {
				handleContentItemClick(view, position, id);
			}
		}

		// In normal mode the row tag holds the qpiId set in bindView. For an item with a pending
		// task, the ongoing task id is looked up and passed on; otherwise the extra is null. The
		// row _id goes to QPIDetailActivity, and the slide transition is applied to the host when
		// there is one.
		private void handleListItemClick(View item, int position, long id) {
			if (activityType == ACTIVITY_NORMAL) {
				titleBar.resetMenus();
				String qpiid = (String) item.getTag();
				String pending_taskid = null;
				if (pendingTaskQpiId.contains(qpiid)){
					pending_taskid = qpiProjectTaskUtil
						.findOngoingTaskId(qpiid);
				}
				Intent intent = new Intent(QPIStandardActivity.this,
						QPIDetailActivity.class);
				intent.putExtra("qpi id extra name", id);
				intent.putExtra("QPI TASK ID EXTRA NAME",
						pending_taskid);
				startActivityForResult(intent, REQUEST_TASK_DETAIL);
				if (getParent() == null) {
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				} else {
					getParent().overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			} else if (activityType == ACTIVITY_SELECT_QPI) {
				mChooseid = id;
				String qpiId = (String) item.getTag();
				new TaskIdLookupTask(qpiId).execute();
			}
		}

		// The panel has no header, so position indexes contentDataSource directly. The picked text
		// replaces the filter chosen by filterType, the tab shows it, the list reloads, and the
		// panel closes.
		private void handleContentItemClick(View item, int position, long id) {
			String data = contentDataSource.get(position);
			if (filterType == 18) {
				fieldFilter = data;
				tvMajor.setText(data);
			} else if (filterType == 20) {
				categoryFilter = data;
				tvCategory.setText(data);
			} else if (filterType == 25) {
				propertyFilter = data;
				tvProperty.setText(data);
			}
			reloadList();
			hideContentLayout(contentLayout);
		}
	};
	//长按菜单
	private ItemActionPopup itemLongClickPop = null;
	/**
	 *  长按菜单
	 */
	private OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (parent == listView) {
				showItemLongClickMenu(view, position, id);
			}
			// Returns true for every long press, including ones outside listView, so the long
			// press is consumed and no normal click follows.
			return true;
		}

		// A second long press while the popup is showing just dismisses it. Otherwise the collect
		// or cancel-collect option is chosen by whether the row's read-status label is visible,
		// which bindView shows when localCollectStatus is "1". The offsets depend on screen width:
		// a 1080 px wide screen gives x 270 and y -360.
		private void showItemLongClickMenu(View item, int position, long id) {
			if (itemLongClickPop != null) {
				if (itemLongClickPop.isShowing()) {
					itemLongClickPop.dismiss();
				} else {
					if (item.findViewById(R.id.tv_task_list_item_read_status)
							.getVisibility() == View.GONE) {
						itemLongClickPop.setCollectVisible(View.VISIBLE);
						itemLongClickPop.setCancelCollectVisible(View.GONE);
					} else {
						itemLongClickPop
								.setCancelCollectVisible(View.VISIBLE);
						itemLongClickPop.setCollectVisible(View.GONE);
					}

					itemLongClickPop.setItemId(id);

					int width = AppUtils.getScreenSize(QPIStandardActivity.this).width;

					itemLongClickPop.showAsDropDown(item,
							width / 4, -width / 3);
				}
			}
		}
	};

	/**
	 * Looks up pending tasks for one qpiId in select mode and shows a wait dialog meanwhile. If
	 * exactly one row has a positive _id, that task id is returned and the activity finishes. If
	 * there are several rows, QPIPendingTaskActivity opens under request 279, and its OK result is
	 * passed on in onActivityResult. In any other case, including a null cursor, the selected row
	 * id is returned.
	 */
	private class TaskIdLookupTask extends AsyncTask<Void, Void, Cursor> {
		private String qpiId = null;

		public TaskIdLookupTask(String id) {
			qpiId = id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(
					QPIStandardActivity.this, -1,
					R.string.please_wait_for_a_sec, true, false,
					mProgressDialog);
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryTaskId(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			AppUtils.dismissDialog(mProgressDialog);
			if (cursor != null) {
				switch (cursor.getCount()) {
				case 0:
					break;
				case 1:
					cursor.moveToFirst();
					if (!cursor.isAfterLast()) {
						long taskId = cursor.getLong(cursor
								.getColumnIndex("_id"));
						cursor.close();
						if (taskId > 0) {
							Intent data = new Intent();
							data.putExtra(
									"QPI TASK ID EXTRA NAME", taskId);
							setResult(RESULT_OK, data);
							finish();
							return;
						}
					}
					break;
				default:
					Intent data = new Intent(QPIStandardActivity.this,
							QPIPendingTaskActivity.class);
					data.putExtra("QPI SELECTED ID EXTRA NAME", qpiId);
					data.putExtra(
							"QPI ACTIVITY TYPE EXTRA NAME",
							255);
					if (!AppUtils.isEmpty(recordSubmitTime)) {
						data.putExtra("TASK_DETAIL_SUBMIT_TIME",
								recordSubmitTime);
					}
					startActivityForResult(data, 279);
					cursor.close();
					return;
				}
				cursor.close();
			}
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("QPI SELECTED ID EXTRA NAME", mChooseid);
			data.putExtras(bundle);
			setResult(RESULT_OK, data);
			finish();
		}

		protected Cursor queryTaskId(Void... params) {
			// buildPendingTaskSelection must run before the argument array is built, because it
			// rewrites recordSubmitTime, which fills the endTime and startTime placeholders.
			String selection = buildPendingTaskSelection();
			selection += " AND qpiId=?";
			// The arguments follow the placeholder order: status "1", endTime >= the day start,
			// startTime <= the day start, then the qpiId.
			String[] selectionArgs = { String.valueOf(1),
					recordSubmitTime, recordSubmitTime, qpiId };
			return getContentResolver().query(
					QPIPhoneProvider.TASK_URI,
					new String[] { "_id",
							"serverTaskId" }, selection, selectionArgs,
					null);
		}
	}

	/**
	 * Builds the shared filter for open tasks: status, a date window, and the current account. As
	 * a side effect it sets recordSubmitTime to a day-start value. An empty value first becomes
	 * the current time, and it is then parsed with the day-only pattern and reformatted, so the
	 * time part ends up as 00:00:00.0.
	 */
	private String buildPendingTaskSelection() {
		String selection = null;
		if (AppUtils.isEmpty(recordSubmitTime)) {
			recordSubmitTime = AppUtils.formatMillis(new Date().getTime(),
					"yyyy-MM-dd HH:mm:ss.0");
		}
		recordSubmitTime = AppUtils.formatMillis(AppUtils.parseDate(
				recordSubmitTime, "yyyy-MM-dd").getTime(),
				"yyyy-MM-dd HH:mm:ss.0");

		selection = "qpi_task.status=?" + " AND qpi_task.endTime >= ?"
				+ " AND qpi_task.startTime <= ? ";

		List<String> taskinspectTaskIds = new ArrayList<String>();
		// Finds this account's task detail rows whose qpi_detail.sync is '2'. Their serverTaskIds
		// are later excluded from the pending-task match. Quotes in the account are doubled so it
		// stays a single SQL string literal.
		String taskIds = "userAccount='"
				+ mUserAccount.replace("'", "''")
				+ "' and qpi_detail.sync = '2'";
		Cursor fixTaskCursor = getContentResolver().query(
				QPIPhoneProvider.TASK_DETAIL_URI,
				new String[] { "serverTaskId" },
				taskIds, null, null);
		if (fixTaskCursor != null) {
			fixTaskCursor.moveToFirst();
			while (!fixTaskCursor.isAfterLast()) {
				String serverTaskId = fixTaskCursor
						.getString(fixTaskCursor
								.getColumnIndex("serverTaskId"));
				// Empty ids and duplicates are skipped, so each serverTaskId appears only once in
				// the NOT IN list.
				if (!AppUtils.isEmpty(serverTaskId)
						&& !taskinspectTaskIds.contains(serverTaskId)) {
					taskinspectTaskIds.add(serverTaskId);
				}
				fixTaskCursor.moveToNext();
			}
			fixTaskCursor.close();
		}

		String taskInspectTaskIdStr = AppUtils.wrapEach(taskinspectTaskIds,
				"'");
		// The NOT IN clause is added only when at least one id was collected.
		if (!AppUtils.isEmpty(taskInspectTaskIdStr)) {
			selection += " AND qpi_task.serverTaskId NOT IN ("
					+ taskInspectTaskIdStr + ")";
		}
		selection += " AND qpi_task.userAccount = " + "'" + mUserAccount.replace("'", "''") + "'";

		return selection;
	}

	/**
	 * Collects the qpiIds of open tasks for this account (own or original). These are rows with
	 * status '1', taskInterval '0', and a close status that is null or other than '1' and '2',
	 * narrowed by the field and category filters. The sort order comes from a preference.
	 */
	private class PendingTaskIdLoader extends
			AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryPendingTaskIds(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			// The set is cleared even when the query returns null, so stale ids never mark rows.
			// The list reload at the end always runs, which also redraws the pending labels.
			pendingTaskQpiId.clear();
			if (cursor != null) {
				cursor.moveToFirst();
				Log.i("", "count:" + cursor.getCount());
				while (!cursor.isAfterLast()) {
					String qpiId = cursor.getString(cursor
							.getColumnIndex("qpiId"));
					pendingTaskQpiId.add(qpiId);
					cursor.moveToNext();
				}
				cursor.close();
			}

			reloadList();
		}

		protected Cursor queryPendingTaskIds(Void... params) {
			String selection = "status = '" + String.valueOf(1)
					+ "' AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL)";
			// The selection is never empty at this point, so the emptiness checks always add " AND
			// ".
			if (!allField.equals(fieldFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_task.domain IN ("
						+ fieldFilter + ")";
			}
			if (!allCategory.equals(categoryFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_task.category IN ("
						+ categoryFilter + ")";
			}
			if (null != mUserAccount) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " ( userAccount = '" + mUserAccount.replace("'", "''")
						+ "' OR originaluserAccount = '"
						+ mUserAccount.replace("'", "''") + "' ) ";
			}

			selection += " AND taskInterval = '0'";
			ContentResolver counter = getContentResolver();

			String sort = QPIApplication.getPreference(
					"PENDING_TASK_SORT_SETTING", "qpi_list.qpiCode ASC");
			Cursor cursor = counter.query(QPIPhoneProvider.TASK_INFO_URI, null,
					selection, null, sort);
			return cursor;
		}
	}

	/**
	 * QpiListLoadRunnable calls queryQpiList on its own thread and onQpiListLoaded on the UI
	 * thread, so both methods are also used outside the AsyncTask lifecycle.
	 */
	private class QpiListLoader extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryQpiList(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			onQpiListLoaded(cursor);
		}

		/**
		 * Builds the list filter step by step: the field, property and category IN clauses, the
		 * delete flag, the keyword LIKE triple, the address LIKE, the standard flag with the user,
		 * and then check objects. The arguments line up with the placeholders in the order the
		 * clauses are added. For keyword "A1" and address "B2" they are "%A1%" three times, then
		 * "%B2%"; with only the address they are just "%B2%".
		 */
		protected Cursor queryQpiList(Void... params) {
			Cursor cursor = null;
			String selection = "";
			if (!allField.equals(fieldFilter)) {
				selection = " qpi_list.domain IN ("
						+ fieldFilter + ")";
			}
			if (!allProperty.equals(propertyFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_list.qpiproperty IN ("
						+ propertyFilter + ")";
			}
			if (!allCategory.equals(categoryFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_list.category IN ("
						+ categoryFilter + ")";
			}
			if (!AppUtils.isEmpty(selection)) {
				selection += " AND ";
			}
			// This clause is always added, so every later emptiness check on selection is true and
			// always adds a joining " and ".
			selection += " ( qpi_list.delFlag = '1' OR delFlag IS NULL )  ";

			String keyword = etSearch.getText().toString();
			String searchKeys[] = null;
			if (!AppUtils.isEmpty(keyword)) {
				selection += " and (qpi_list.qpiCode like ? or qpi_list.contentDesc"
						+ " like ? or qpi_list.categorySubdivesion"
						+ " like ?)";
				searchKeys = new String[] { "%" + keyword + "%",
						"%" + keyword + "%", "%" + keyword + "%" };
			}
			if (!AppUtils.isEmpty(addressCode)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " and ";
				}
				selection += "qpi_list.checkPoints like ?";
				if (searchKeys != null && searchKeys.length > 0) {
					searchKeys = new String[] { "%" + keyword + "%",
							"%" + keyword + "%", "%" + keyword + "%",
							"%" + addressCode + "%" };
				} else {
					searchKeys = new String[] { "%" + addressCode + "%" };
				}
			}
			if (!AppUtils.isEmpty(selection)) {
				selection += " and ";
			}
			selection += "(qpi_list.standardFlag='0' or qpi_list.standardFlag"
					+ " IS NULL ) AND userId='"
					+ mUserId + "'";
			ContentResolver counter = getContentResolver();
			// 筛选质量标准检查对象
			if (!allCheckObject.equals(checkObjectFilter)) {
				// 获取checkObject
				String aaaselection = "userId ='" + mUserId
						+ "' AND checkObjectName IN ("
						+ checkObjectFilter + ")";
				Cursor checkobjectCursor = counter.query(
						QPIPhoneProvider.CHECK_OBJECT_URI, null, aaaselection,
						null, null);
				if (checkobjectCursor != null) {
					String QPIID = "";
					checkobjectCursor.moveToFirst();
					while (!checkobjectCursor.isAfterLast()) {
						if (!AppUtils.isEmpty(QPIID)) {
							QPIID += ",";
						}
						QPIID = QPIID
								+ checkobjectCursor.getString(checkobjectCursor
										.getColumnIndex("checkObjectQPIIds"));
						checkobjectCursor.moveToNext();
					}
					if (!AppUtils.isEmpty(QPIID)) {
						QPIID = "'" + QPIID.replace(",", "','") + "'";
						selection += " AND (qpi_list.qpiId IN ("
								+ QPIID + "))";
					} else {
						selection += " AND (qpi_list.qpiId IS NULL)";
					}
					checkobjectCursor.close();
				}
			}

			// Normal mode queries QPI_LIST_URI with AppConstants.QPI_PROJECTION. Select mode
			// queries INFO_AND_TASK_URI for all columns and excludes qpiCode '0'. That is why the
			// select branch of bindView reads table-qualified column names. Both modes sort
			// collected rows first.
			if (activityType == ACTIVITY_NORMAL) {

				cursor = counter.query(QPIPhoneProvider.QPI_LIST_URI,
						AppConstants.QPI_PROJECTION, selection, searchKeys,
						"localCollectStatus DESC , qpiCode ASC ");

			} else if (activityType == ACTIVITY_SELECT_QPI) {
				selection = selection + " AND qpiCode != '0' ";
				cursor = counter.query(QPIPhoneProvider.INFO_AND_TASK_URI,
						null, selection, searchKeys,
						"localCollectStatus DESC , qpiCode ASC ");
			}
			return cursor;
		}

		/**
		 * changeCursor closes the previous cursor. A null or closed result leaves the current list
		 * as it is.
		 */
		protected void onQpiListLoaded(Cursor cursor) {
			if (cursor != null && !cursor.isClosed()) {
				tasks = cursor;
				listViewAdapter.changeCursor(tasks);
			}
		}
	}

	private class QpiListLoadRunnable implements Runnable {
		/**
		 * The value is taken on the thread that calls reloadList, at construction, before the
		 * query starts.
		 */
		private final int generation = ++listLoadGeneration;

		@Override
		public void run() {
			final QpiListLoader load = new QpiListLoader();
			final Cursor result = load.queryQpiList();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only the newest load updates the adapter; an outdated cursor is closed here
					// so it is not left open.
					if (generation == listLoadGeneration) {
						load.onQpiListLoaded(result);
					} else if (result != null) {
						result.close();
					}
				}
			});
		}
	}

	/**
	 * Binds one row layout for both modes, each reading its own column names. The row and both
	 * buttons are tagged with the qpiId, which the click handlers read back.
	 */
	private class QpiListAdapter extends CursorAdapter {
		private LayoutInflater inflater = null;

		public QpiListAdapter(Context context) {
			super(context, null, true);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView number = (TextView) view
					.findViewById(R.id.tv_task_list_item_QPINumber);
			TextView title = (TextView) view
					.findViewById(R.id.tv_task_list_item_Title);

			TextView left = (TextView) view
					.findViewById(R.id.tv_task_list_item_left);
			left.setVisibility(View.VISIBLE);
			view.findViewById(R.id.v_task_list_item_vertical_line_left)
					.setVisibility(View.VISIBLE);
			TextView middle = (TextView) view
					.findViewById(R.id.tv_task_list_item_middle);

			TextView right = (TextView) view
					.findViewById(R.id.tv_task_list_item_right);

			ImageView taskflag_icon = (ImageView) view
					.findViewById(R.id.iv_task_list_drift_status);
			taskflag_icon.setImageResource(R.drawable.qpi_standard_list_pending_task_label);

			TextView readstatus = (TextView) view
					.findViewById(R.id.tv_task_list_item_read_status);

			long id = cursor.getLong(cursor.getColumnIndex("_id"));

			Button btnItemQualified = (Button) view
					.findViewById(R.id.btn_task_list_item_qualified);
			// Rows are reused, so a fresh listener carrying this row's _id is attached on every
			// bind.
			btnItemQualified.setOnClickListener(new ItemButtonClickListener(id));

			Button btnItemRectification = (Button) view
					.findViewById(R.id.btn_task_list_item_rectification);
			btnItemRectification.setOnClickListener(new ItemButtonClickListener(
					id));

			// In select mode the qualified and rectification buttons are hidden, so only row taps
			// act.
			if (ACTIVITY_SELECT_QPI == activityType) {
				btnItemQualified.setVisibility(View.GONE);
				btnItemRectification.setVisibility(View.GONE);
			}

			if (activityType == ACTIVITY_NORMAL) {
				number.setText(cursor.getString(cursor.getColumnIndex("qpiCode")));
				// 查询收藏状态
				String collectStatus = cursor.getString(cursor
						.getColumnIndex("localCollectStatus"));
				// Only the value "1" counts as collected. The visibility of this label later
				// decides which option the long-press popup offers.
				if (!AppUtils.isEmpty(collectStatus)
						&& collectStatus.equals("1")) {
					readstatus.setText(R.string.already_collect);
					readstatus.setVisibility(View.VISIBLE);
				} else {
					readstatus.setVisibility(View.GONE);
				}
				left.setText(cursor.getString(cursor.getColumnIndex("domain")));
				middle.setText(cursor.getString(cursor
						.getColumnIndex("category")));
				right.setText(cursor.getString(cursor.getColumnIndex("score")));
				cursor.getString(cursor
						.getColumnIndex("qpiproperty"));
				title.setText(cursor.getString(cursor.getColumnIndex("categorySubdivesion")));
				String qpiId = cursor.getString(cursor
						.getColumnIndex("qpiId"));
				if (pendingTaskQpiId.contains(qpiId)) {
					taskflag_icon.setVisibility(View.VISIBLE);
				} else {
					taskflag_icon.setVisibility(View.GONE);
				}
				view.setTag(qpiId);
				btnItemQualified.setTag(qpiId);
				btnItemRectification.setTag(qpiId);
			} else if (ACTIVITY_SELECT_QPI == activityType) {
				number.setText(cursor.getString(cursor
						.getColumnIndex("qpi_list.qpiCode")));
				// 查询收藏状态
				String collectStatus = cursor.getString(cursor
						.getColumnIndex("qpi_list.localCollectStatus"));
				if (!AppUtils.isEmpty(collectStatus)
						&& collectStatus.equals("1")) {
					readstatus.setVisibility(View.VISIBLE);
				} else {
					readstatus.setVisibility(View.GONE);
				}
				left.setText(cursor.getString(cursor
						.getColumnIndex("qpi_list.domain")));
				middle.setText(cursor.getString(cursor
						.getColumnIndex("qpi_list.category")));
				right.setText(cursor.getString(cursor
						.getColumnIndex("qpi_list.score")));
				cursor.getString(cursor
						.getColumnIndex("qpi_list.qpiproperty"));
				title.setText(cursor.getString(cursor
						.getColumnIndex("qpi_list.categorySubdivesion")));
				String qpiId = cursor.getString(cursor
						.getColumnIndex("qpiId"));
				if (pendingTaskQpiId.contains(qpiId)) {
					taskflag_icon.setVisibility(View.VISIBLE);
				} else {
					taskflag_icon.setVisibility(View.GONE);
				}
				view.setTag(qpiId);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			if (inflater == null) {
				inflater = (LayoutInflater) QPIStandardActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			return inflater
					.inflate(R.layout.main_task_list_item, parent, false);
		}

		/**
		 * For an item with a pending task, the pressed button is stored in btnView and the ongoing
		 * task is loaded; onTaskLoaded then opens the matching screen. Any other item loads its
		 * standard row by id through QpiInfoLoadTask.
		 */
		class ItemButtonClickListener implements OnClickListener {
			final long itemid;
			public ItemButtonClickListener(long itemid) {
				this.itemid = itemid;
			}
			
			@Override
			public void onClick(final View v) {
				String qpiId = (String) v.getTag();
				if (pendingTaskQpiId.contains(qpiId)) {
					btnView = v;
					String taskid = qpiProjectTaskUtil.findOngoingTaskId(qpiId);
					new TaskDetailLoader(taskid,
							QPIStandardActivity.this, QPIStandardActivity.this)
							.execute(new Void[0]);
				} else {
					new QpiInfoLoadTask(itemid, v).execute();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open filter panel and consumes the key.
			if (contentLayout.getVisibility() == View.VISIBLE) {
				hideContentLayout(contentLayout);
				updateFilterTabs(null);
				flag = true;
			} else {
				// Hosted in a container, back stays consumed; the container decides.
				flag = getParent() != null || super.onKeyDown(keyCode, event);
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Shows the panel again after a configuration change only if it was already visible.
		if (contentLayout.getVisibility() == View.VISIBLE) {
			showView(contentLayout);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored for every request.
		if (RESULT_OK == resultCode) {
			if (requestCode == 409) {
				//扫描的结果
				Bundle bundle = data.getExtras();
				addressCode = bundle.getString("barcoderesult");
				if(!AppUtils.isEmpty(addressCode)){
					// Removes every "@03" substring from the scanned text before it is matched
					// against qpi_list.checkPoints.
					addressCode = addressCode.replace("@03", "");
				}
				reloadList();
			}else if (1 == requestCode) {
				// For request 1, the filters are read from extras keyed by the same label strings
				// that mark "all".
				fieldFilter = data.getStringExtra(getString(R.string.all_field));
				propertyFilter = data
						.getStringExtra(getString(R.string.all_qpiproperty));
				categoryFilter = data
						.getStringExtra(getString(R.string.all_category));
				reloadList();
			} else if (requestCode == 279) {
				// Passes the pending-task chooser's result straight back to the caller, ending
				// select mode.
				setResult(RESULT_OK, data);
				finish();
			}else if(REQUEST_QPI_SATISFIED_ACTIVITY == requestCode || REQUEST_QPI_CORRECTIVE_ACTIVITY == requestCode){
				// After a satisfied or corrective screen finishes, the list reloads and a
				// broadcast asks listeners to refresh the pending task number.
				reloadList();
				//update the pending task-number
				Intent intent = new Intent();
				intent.setAction("REFRESH_TASK_NUMBER_ACTION");
				sendBroadcast(intent);
				
			}
		}
	}

	private MaintainTaskRecordManager qpiProjectTaskUtil = null;
	private String taskFrom = "0";

	@Override
	public void onCommit(Map<String, List<String>> mResult) {
		fieldFilter = getString(R.string.all_field);
		categoryFilter = getString(R.string.all_category);
		propertyFilter = getString(R.string.all_qpiproperty);
		checkObjectFilter = getString(R.string.check_object);
		List<String> common_types = mResult.get(getResources().getString(
				R.string.all_field));
		if (common_types != null && common_types.size() > 0) {
			fieldFilter = AppUtils.joinQuoted(common_types);
		}
		List<String> categorys = mResult.get(getResources().getString(
				R.string.all_category));
		if (categorys != null && categorys.size() > 0) {
			categoryFilter = AppUtils.joinQuoted(categorys);
		}
		List<String> qpiproperty = mResult.get(getResources().getString(
				R.string.all_qpiproperty));
		if (qpiproperty != null && qpiproperty.size() > 0) {
			propertyFilter = AppUtils.joinQuoted(qpiproperty);
		}
		List<String> checkobjects = mResult.get(getResources().getString(
				R.string.check_object));
		if (checkobjects != null && checkobjects.size() > 0) {
			checkObjectFilter = AppUtils.joinQuoted(checkobjects);
		}
		reloadList();
	}

	@Override
	public void onActionDone() {
		reloadList();
	}

	/**
	 * 判断点击按钮符合还是整改
	 */
	private View btnView = null;

	/**
	 * Loads one standard row by _id and opens the satisfied or corrective screen with a new record
	 * built from it. With mId -1 the selection is empty, and the first row of the unfiltered query
	 * is used.
	 */
	private class QpiInfoLoadTask extends AsyncTask<Void, Void, Cursor> {

		private long mId = -1;
		private View mview = null;

		private QpiInfoLoadTask(long id, View v) {
			mId = id;
			mview = v;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryQpiInfo(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			onQpiInfoLoaded(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(
					QPIStandardActivity.this, -1,
					R.string.please_wait_for_a_sec, true, false,
					mProgressDialog);
		}

		protected Cursor queryQpiInfo(Void... params) {
			String sel = "";
			if (mId != -1) {
				sel = "_id = " + String.valueOf(mId);
			}

			return getContentResolver().query(QPIPhoneProvider.QPI_LIST_URI,
					AppConstants.QPI_PROJECTION_DETAIL, sel, null, null);
		}

		protected void onQpiInfoLoaded(final Cursor cursor) {
			super.onPostExecute(cursor);

			if (cursor != null && !cursor.isClosed()) {
				qpiInfo = null;
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					qpiInfo = new QpiDetail();

					int mIdIndex = cursor.getColumnIndex("_id");
					mId = cursor.getLong(mIdIndex);

					// columns are read by their position in QPI_PROJECTION_DETAIL
					String qpiCode = cursor.getString(2);
					qpiInfo.setQpiCode(qpiCode);

					String domain = cursor.getString(3);
					qpiInfo.setDomain(domain);

					String category = cursor.getString(4);
					qpiInfo.setCategory(category);

					String categorySubdivision = cursor.getString(5);
					qpiInfo.setCategorySubdivesion(categorySubdivision);

					String contentDesc = cursor.getString(12);
					qpiInfo.setContentDesc(contentDesc);

					String score = cursor.getString(6);
					qpiInfo.setScore(score);

					String range = cursor.getString(7);
					qpiInfo.setRange(range);

					String qpicheckm = cursor.getString(13);
					qpiInfo.setCheckMethod(qpicheckm);

					// An empty investigate flag is stored as "0", and the same applies to the
					// master flag below.
					String isInvestigate = cursor.getString(14);
					if (AppUtils.isEmpty(isInvestigate)) {
						isInvestigate = "0";
					}
					qpiInfo.setInvestigate(isInvestigate);

					String isMastInvestigate = cursor.getString(15);
					if (AppUtils.isEmpty(isMastInvestigate)) {
						isMastInvestigate = "0";
					}
					qpiInfo.setMasterInvestigate(isMastInvestigate);

					String satrap = cursor.getString(8);
					qpiInfo.setSatrap(satrap);

					String deptmarg = cursor.getString(9);
					qpiInfo.setDeptManager(deptmarg);

					String propmarg = cursor.getString(10);
					qpiInfo.setProjectManager(propmarg);

					String qPropperty = cursor.getString(11);
					qpiInfo.setQpiproperty(qPropperty);
				}
				cursor.close();
				// With no row found, the wait dialog is closed and no screen opens.
				if (qpiInfo == null) {
					AppUtils.dismissDialog(mProgressDialog);
					return;
				}
				InspectionDetail mRecord = new InspectionDetail();

				// Records built here have type 1, an empty server id and sync "3", whichever
				// button was pressed.
				mRecord.setId(mId);
				mRecord.setType(1);
				mRecord.setServerID("");
				mRecord.setScore(qpiInfo.getScore());
				mRecord.setQpiContent(qpiInfo.getContentDesc());
				mRecord.setQpiCheckMethod(qpiInfo.getCheckMethod());
				mRecord.setSync("3");
				mRecord.setQpiCode(qpiInfo.getQpiCode());
				mRecord.setQpiDesc(qpiInfo.getCategorySubdivesion());

				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				// The id of the pressed button chooses the target screen. Each screen's result
				// comes back under its own request code and triggers a reload.
				if (mview.getId() == R.id.btn_task_list_item_qualified) {
					Intent intent = new Intent(QPIStandardActivity.this,
							QPIRequestSatisfiedActivity.class);

					intent.putExtra("QPI TASK RECORD EXTRA NAME", mRecord);
					startActivityForResult(intent,
							QPIStandardActivity.REQUEST_QPI_SATISFIED_ACTIVITY);
					overrideOpenTransition();
				} else if (mview.getId() == R.id.btn_task_list_item_rectification) {
					Intent intent = new Intent(QPIStandardActivity.this,
							QPICorrectiveActivity.class);
					intent.putExtra("QPI TASK RECORD EXTRA NAME", mRecord);
					startActivityForResult(
							intent,
							QPIStandardActivity.REQUEST_QPI_CORRECTIVE_ACTIVITY);
					overrideOpenTransition();
				}
			}
		}
	}

	/**
	 * When hosted in another activity, the slide transition is set on the host.
	 */
	private void overrideOpenTransition() {
		if (getParent() == null) {
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			getParent().overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
		}
	}

	private QpiDetail qpiInfo = null;

	@Override
	public void onTaskLoaded(QpiTask result) {

		if (btnView == null || result == null) {
			return;
		}
		InspectionDetail mRecord = new InspectionDetail();
		if (btnView.getId() == R.id.btn_task_list_item_qualified) {
			mRecord.setId(Long.valueOf(result.getId()));
			mRecord.setType(1);
			mRecord.setServerID(result.getTaskId());
			mRecord.setScore(result.getScore());
			mRecord.setPreType(Integer.valueOf(result.getType()));
			mRecord.setOriUser(result.getOriginaluserAccount());
			mRecord.setQpiContent(result.getQpiCheckContent());
			mRecord.setQpiCheckMethod(result.getQpiCheckMethod());
			mRecord.setSync(result.getSync());
			mRecord.setQpiTaskType(Integer.valueOf(result.getType()));
			mRecord.setInterval(Integer.valueOf(result.getInterval()));
			mRecord.setQpiCode(result.getQpiCode());
			mRecord.setProjectName(result.getProject());
			mRecord.setQpiDesc(result.getCategorySubdivesion());
			Intent intent = new Intent(this, QPIRequestSatisfiedActivity.class);
			intent.putExtra("QPI TASK RECORD EXTRA NAME", mRecord);
			startActivityForResult(intent, REQUEST_QPI_SATISFIED_ACTIVITY);
			overrideOpenTransition();
		} else if (btnView.getId() == R.id.btn_task_list_item_rectification) {
			mRecord.setId(Long.valueOf(result.getId()));
			mRecord.setType(2);
			mRecord.setServerID(result.getTaskId());
			mRecord.setScore(result.getScore());
			mRecord.setQpiContent(result.getQpiCheckContent());
			mRecord.setQpiCheckMethod(result.getQpiCheckMethod());
			mRecord.setSync(result.getSync());
			mRecord.setQpiTaskType(Integer.valueOf(result.getType()));
			mRecord.setInterval(Integer.valueOf(result.getInterval()));
			mRecord.setQpiCode(result.getQpiCode());
			mRecord.setQpiDesc(result.getCategorySubdivesion());
			mRecord.setProjectName(result.getProject());
			Intent intent = new Intent(this, QPICorrectiveActivity.class);
			intent.putExtra("QPI TASK RECORD EXTRA NAME", mRecord);
			startActivityForResult(intent, REQUEST_QPI_CORRECTIVE_ACTIVITY);
			overrideOpenTransition();
		}
	}
}
