/*
 * Shows a filterable, searchable list of QPI check items for a company task. Depending on
 * activityType, it either opens a detail or record screen for an item (252) or returns the chosen
 * item's id to the caller (253). refreshData starts QpiListTask, which queries the item list and
 * the user's submitted tasks off the main thread and passes the cursor to populateQpiList, which
 * fills qpiList for QpiListAdapter. DistinctValuesTask fills the domain, property and category
 * option lists under the same filters. The filter fields hold either their matching "all" resource
 * string or quoted SQL literals pasted into IN clauses, and search text, option taps, broadcasts
 * and child-screen results all end in refreshData or a new QpiListTask.
 */
package com.talvifen.companytask.ui;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.QpiDetail;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIListFilterActivity;
import com.talvifen.ui.QPIPendingTaskActivity;
import com.talvifen.ui.TextListAdapter;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.ListFilter;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功  能：公司任务
 */
public class CompanyTaskQPIInfoActivity extends BaseFlingActivity implements FilterPopupWindow.FilterCommitListener {

	/**
	 * Request codes passed by RecordClickListener for the qualified and rectification buttons; a
	 * RESULT_OK under either reloads the list.
	 */
	private static final int REQUEST_QPI_SATISFIED_ACTIVITY = 274;
	private static final int REQUEST_QPI_CORRECTIVE_ACTIVITY = 275;
	/**
	 * REQUEST_DRAFT and REQUEST_TASK_DETAIL both equal 16, so onActivityResult treats a RESULT_OK
	 * from the temp record screen the same as one from the detail screen and reloads the list.
	 */
	public static final int REQUEST_DRAFT = 16;
	private static final int REQUEST_TASK_DETAIL = 16;

	private String companyTaskId = null;
	private ProjectInfo project = null;
	private ListView listView = null;
	private ListView contentListView = null;
	/**
	 * Static, so the domain and category filters are shared by every instance of this activity;
	 * onCreate resets them each time. Each holds either allField or allCategory, or quoted SQL
	 * literals.
	 */
	private static String fieldFilter = null;
	private static String categoryFilter = null;
	/**
	 * Which option list the drop-down panel currently shows: 17 closed, 18 domain, 20 category, 25
	 * property, 44 region. selectFilterValue reads it to decide which filter a tap sets.
	 */
	private int filterType = 17;
	private ArrayList<String> majorList = null;
	private ArrayList<String> propertyList = null;
	private ArrayList<String> categoryList = null;
	private ArrayList<String> regionList = null;
	/**
	 * Same convention as the static filters: the "all" string means no condition, otherwise
	 * propertyFilter is a quoted literal. regionFilter stays raw because it is bound as a LIKE
	 * argument.
	 */
	private String propertyFilter = null;
	private String regionFilter = null;
	private String allField = null;
	private String allProperty = null;
	private String allCategory = null;
	private String allRegion = null;

	private String mChooseid = null;
	/**
	 * Rows currently shown by QpiListAdapter; populateQpiList empties and refills this same list
	 * instance.
	 */
	private ArrayList<QpiDetail> qpiList = null;
	private BaseAdapter listViewAdapter = null;
	private TextListAdapter contentListViewAdapter = null;
	private ArrayList<String> contentDataSource = null;
	private View buttonLayout = null;
	private View contentLayout = null;
	private View majorLayout = null;
	private TextView tvMajor = null;
	private ImageView ivMajor = null;
	private View propertyLayout = null;
	private TextView tvProperty = null;
	private ImageView ivProperty = null;
	private View regionLayout = null;
	private TextView tvRegion = null;
	private ImageView ivRegion = null;
	private View categoryLayout = null;
	private TextView tvCategory = null;
	private ImageView ivCategory = null;
	private TitleBar titleBar = null;
	private TextView tvTitle = null;
	private ProgressDialog mProgressDialog = null;
	private String mUserAccount = null;
	/**
	 * Copied from the last finished QpiListTask: qpiId to the distinct project names it was
	 * recorded on, "qpiId.account" to a formatted summary line, and the qpiIds already recorded
	 * for this project, which populateQpiList hides.
	 */
	private HashMap<String, ArrayList<String>> projectList = null;
	private HashMap<String, String> descriptionList = null;
	private ArrayList<String> qpiIdList = null;
	private EditText etSearch = null;
	private String userId = null;
	/**
	 * True when the list shows all tasks rather than pending ones; it also turns off hiding of
	 * items already recorded for the project and stops the back button from broadcasting a close.
	 */
	private boolean shouldShowAllQpi = false;
	/**
	 * 252 shows the record buttons and opens the detail screen on tap; 253 hides them and the
	 * bottom bar, makes the title open the filter screen, and finishes with the tapped item's id.
	 */
	private int activityType = 252;
	private boolean isProjectSelectEnabled;
	private QPIBottomMenuBar bottomMenuBar;
	private ListFilter bottomMenuPopFilter;
	private String standardTemplateId = null;

	/**
	 * Reads the account and user id from shared preferences, resets the filters to their "all"
	 * strings, then lets intent extras override domain and category. Non-empty extras go through
	 * sqlEscapeString, which wraps the value in single quotes and doubles inner quotes (Civil's
	 * becomes 'Civil''s'), so it can go straight into an IN clause. initViews must run before
	 * refreshData because it sets allRegion and regionFilter, which the queries compare against.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_task_qpi_info);
		mUserAccount = QPIApplication.sharedPreferences.getString("userAccount", "");
		userId = QPIApplication.sharedPreferences.getString("userId", "");

		allField = fieldFilter = AppUtils.getResString(this,R.string.all_field);
		allProperty = propertyFilter = AppUtils.getResString(this,R.string.all_qpiproperty);
		allCategory = categoryFilter = AppUtils.getResString(this,R.string.all_category);
		Intent intent = getIntent();
		if (intent != null) {
			project = (ProjectInfo) intent.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
			companyTaskId = intent.getStringExtra("COMPANY TASK ID EXTRA NAME");
			shouldShowAllQpi = intent.getBooleanExtra("SHOULD_SHOW_ALL_QPI_EXTRA", false);
			standardTemplateId = intent.getStringExtra("QPI_STANDARD_TEMPLATE_ID");
			activityType = intent.getIntExtra("QPI ACTIVITY TYPE EXTRA NAME", 252);
			isProjectSelectEnabled = intent.getBooleanExtra("isProjectSelectEnabled",false);
			fieldFilter = intent.getStringExtra("FILTER_DOMAIN");
			if (AppUtils.isEmpty(fieldFilter)) {
				fieldFilter = allField;
			} else {
				fieldFilter = DatabaseUtils.sqlEscapeString(fieldFilter);
			}
			categoryFilter = intent.getStringExtra("FILTER_CATEGORY");
			if (AppUtils.isEmpty(categoryFilter)) {
				categoryFilter = allCategory;
			} else {
				categoryFilter = DatabaseUtils.sqlEscapeString(categoryFilter);
			}
		}

		initViews();

		// A project with a property narrows the property filter to it and shows it on the property
		// tab; queryQpiList also adds it as a bound qpiproperty condition.
		if (project != null) {
			String projectProperty = project.getProjectProperty();
			if (!AppUtils.isEmpty(projectProperty)) {
				tvProperty.setText(projectProperty);
				propertyFilter = DatabaseUtils.sqlEscapeString(projectProperty);
			}
		}

		refreshData();
	}

	/**
	 * Binds the title bar, bottom menu bar, filter tabs, search header and both lists. When hosted
	 * by CompanyTaskQPIMainActivity it wires the host's sliding menu and shared bottom filter
	 * popup into this screen's bars and passes them the task id and project.
	 */
	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setTitleImageVisible(View.GONE);
		if (titleBar != null) {
			if (shouldShowAllQpi) {
				titleBar.setTitle(R.string.all_task);
			} else {
				titleBar.setTitle(R.string.pending_task);
			}
		}
		bottomMenuBar  = (QPIBottomMenuBar)findViewById(R.id.bottomMenuBar);

		if (getParent() instanceof CompanyTaskQPIMainActivity) {
			CompanyTaskQPIMainActivity activity = (CompanyTaskQPIMainActivity) getParent();
			titleBar.setSlidingMenuView(activity.getSlidingMenuView());
			if(activity.getBottomMenuPopFilter() != null){
				bottomMenuBar.setSlidingMenuView(activity.getSlidingMenuView());
				bottomMenuPopFilter = activity.getBottomMenuPopFilter();
				bottomMenuBar.setBottomMenuPopFilter(bottomMenuPopFilter);
				activity.getBottomMenuPopFilter().setMenu(bottomMenuBar);
			}

			bottomMenuBar.setCompanyTaskId(companyTaskId);
			bottomMenuBar.setProject(project);
		}
		// In picker mode the title becomes a button that opens QPIListFilterActivity with request
		// code 1, and the bottom bar is hidden.
		if(activityType == 253){
			ImageView titleImage = (ImageView)findViewById(R.id.titleImage);
			titleImage.setVisibility(View.VISIBLE);
			tvTitle = titleBar.getTvTitle();
			tvTitle.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String fieldFilterStr = fieldFilter;
					String propertyFilterStr = propertyFilter;
					String categoryFilterStr = categoryFilter;
					// Undoes sqlEscapeString before sending: strips the outer quotes and turns
					// doubled quotes back into one, so 'Civil''s' is sent as Civil's. The "all"
					// strings contain no quote and pass through unchanged.
					if (fieldFilterStr.contains("'")) {
						fieldFilterStr = fieldFilterStr.substring(1, fieldFilterStr.length() - 1).replace("''", "'");
					}
					if (propertyFilterStr.contains("'")) {
						 propertyFilterStr = propertyFilterStr.substring(1, propertyFilterStr.length() - 1).replace("''", "'");
					}
					if (categoryFilterStr.contains("'")) {
						categoryFilterStr = categoryFilterStr.substring(1, categoryFilterStr.length() - 1).replace("''", "'");
					}
					Intent intent = new Intent(CompanyTaskQPIInfoActivity.this,QPIListFilterActivity.class);
					intent.putExtra("in_from_where", "CompanyTaskQPIInfoActivity");
					// The extra keys are the localized "all" strings themselves; onActivityResult
					// reads the reply with the same keys.
					intent.putExtra(getString(R.string.all_field), fieldFilterStr);
					intent.putExtra(getString(R.string.all_qpiproperty), propertyFilterStr);
					intent.putExtra(getString(R.string.all_category), categoryFilterStr);
					startActivityForResult(intent, 1);
				}
			});
			bottomMenuBar.setVisibility(View.GONE);

		}

		// Region starts as "all"; its options come from populateQpiList rather than from
		// DistinctValuesTask.
		regionFilter = allRegion = AppUtils.getResString(this,R.string.all_region);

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
		regionLayout = findViewById(R.id.region_layout);
		tvRegion = (TextView) findViewById(R.id.tvRegion);
		ivRegion = (ImageView) findViewById(R.id.regionImage);

		LayoutInflater inflater = getLayoutInflater();
		View headView = inflater.inflate(R.layout.qpi_list_search_head, null);
		etSearch = (EditText) headView.findViewById(R.id.etSearch);
		headView.findViewById(R.id.tvScan).setVisibility(View.GONE);
		etSearch.addTextChangedListener(textWatcher);
		listView = (ListView) findViewById(R.id.listView);
		// The search header is added as non-selectable, so taps on it never reach openQpiDetail,
		// which finds its item through the row's tag rather than the position.
		listView.addHeaderView(headView, null, false);
		listViewAdapter = new QpiListAdapter();
		listView.setAdapter(listViewAdapter);
		listView.setOnItemClickListener(onItemClickListener);
		// Leaves room at the bottom of the list for the bar when it is visible.
		if(bottomMenuBar.getVisibility() == View.VISIBLE){
			listView.setPadding(0, 0, 0, this.getResources().getDimensionPixelSize(R.dimen.bottom_menu_bar_height));
		}

		contentListView = (ListView) findViewById(R.id.contentListView);
		contentListViewAdapter = new TextListAdapter(this, contentDataSource);
		contentListView.setAdapter(contentListViewAdapter);
		// Both lists share one listener; onItemClick tells them apart by the parent view.
		contentListView.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Reloads the list whenever the search text actually changes. The text is captured before each
	 * edit and compared after it, so an edit that leaves the text the same does nothing.
	 * populateQpiList reads etSearch directly for the text match.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		String textBeforeChanged = null;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			textBeforeChanged = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String text = s.toString();
			if (text != null && !text.equals(textBeforeChanged)) {
				refreshData();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Clearing a non-empty field also fires the text watcher, so this then asks for a second
	 * reload.
	 */
	public void onSearchCancelClicked(View view) {
		AppUtils.hideKeyboard(this, etSearch);
		etSearch.setText("");
		refreshData();
	}

	/**
	 * Registered here and unregistered in onPause, so the close-bar and refresh broadcasts are
	 * only handled while the screen is in the foreground. The two calls must stay paired or
	 * unregisterReceiver throws.
	 */
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		intentFilter.addAction("CLOSE LEFT BAR BROADCAST ACTION");
		intentFilter.addAction("REFRESH DATA ACTION");

		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Closes the title bar's right or left menu on request, looking the bar up again if the field
	 * is still null, and reloads the list on the refresh action.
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
			} else if ("CLOSE LEFT BAR BROADCAST ACTION".equals(action)) {
				if (titleBar == null) {
					titleBar = (TitleBar) findViewById(R.id.title_bar);
				}
				titleBar.closeLeftMenu();
			} else if ("REFRESH DATA ACTION".equals(action)) {
				refreshData();
			}
		}

	};

	/**
	 * Cancels and finishes through onReady. The slide-out transition is applied to the host
	 * activity when embedded, otherwise to this one. In pending mode it also broadcasts a request
	 * to close the QPI screens.
	 */
	public void onBtnBackClicked(View view) {
		setResult(Activity.RESULT_CANCELED);
		onReady();
		if (getParent() == null) {
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else {
			getParent().overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}

		if (!shouldShowAllQpi) {
			sendBroadcast(new Intent("CLOSE QPI ACTIVITY BROADCAST ACTION"));
		}
	}

	/**
	 * Opens the camera for photos only; the result under code 280 becomes a temp record in
	 * onActivityResult.
	 */
	public void onBtnMidClicked(View view) {
		Intent intent = new Intent(this,QPICameraActivity.class);
		intent.putExtra("IS_VIDEO", false);
		startActivityForResult(intent,280);
	}

	/**
	 * Toggles the host's sliding menu between screen 2 and screen 1 and marks the pressed view to
	 * match, first making the right side bar visible. The casts require the host to be
	 * CompanyTaskQPIMainActivity.
	 */
	public void onBtnRightClicked(View view) {
		Activity parent = (CompanyTaskQPIMainActivity) getParent();
		SlidingMenuView sdView = ((CompanyTaskQPIMainActivity) parent).getSlidingMenuView();
		int current = sdView.getCurrentScreen();
		if (sdView.rightSideBar.getVisibility() == View.INVISIBLE || sdView.rightSideBar.getVisibility() == View.GONE) {
			sdView.rightSideBar.setVisibility(View.VISIBLE);
		}
		if (current != 2) {
			view.setSelected(true);
			sdView.snapToScreen(2);
		} else {
			view.setSelected(false);
			sdView.snapToScreen(1);
		}
	}

	/**
	 * Loads the item list in the background and fills it in on the main thread. The three fields
	 * shadow the activity's fields of the same names: the task builds its own maps and publishes
	 * them to the activity only at the end of populateQpiList, so the adapter never reads
	 * half-built maps.
	 */
	private class QpiListTask extends AsyncTask<Void, Void, Cursor> {

		private HashMap<String, ArrayList<String>> projectList = null;
		private HashMap<String, String> descriptionList = null;
		private ArrayList<String> qpiIdList = null;

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryQpiList(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			populateQpiList(result);
		}

		/**
		 * Builds one selection from the active filters, joined with AND, where each non-"all"
		 * filter adds a clause. Template ids are bound through appendListArgs and the region as a
		 * LIKE pattern, while domain, property and category literals are already quoted and
		 * concatenated. The delFlag clause and the userId argument are added on every call. It
		 * then reads this account's submitted tasks for the company task, newest first, to collect
		 * project names, summaries and already-recorded ids.
		 */
		protected Cursor queryQpiList(Void... params) {
			String selection = "";
			List<String> argList = new ArrayList<String>();
			if(!AppUtils.isEmpty(standardTemplateId)){
				selection = "qpiStandardTemplateId in("+appendListArgs(standardTemplateId, argList)+") ";
			}
			if (!allField.equals(fieldFilter)) {
				if(!AppUtils.isEmpty(selection)){
					selection +=" AND ";
				}
				selection += " domain IN ("+fieldFilter+")" ;
			}
			if (!allProperty.equals(propertyFilter)) {
				if(!AppUtils.isEmpty(selection)){
					selection +=" AND ";
				}
				selection += " qpiproperty IN ("+propertyFilter+")" ;
			}
			if (!allCategory.equals(categoryFilter)) {
				if(!AppUtils.isEmpty(selection)){
					selection +=" AND ";
				}
				selection += " category IN ("+categoryFilter+")" ;
			}
			if (!allRegion.equals(regionFilter)) {
				if(!AppUtils.isEmpty(selection)){
					selection +=" AND ";
				}
				selection += " qpiRegionNames like ? ";
				argList.add("%" + regionFilter + "%");
			}

			// With at least one filter this becomes "... AND ( delFlag ... )"; with none it is the
			// whole selection, so every later clause can start with AND.
			selection = (!AppUtils.isEmpty(selection) ? selection + " AND " : selection) + " ( delFlag = '1' OR delFlag IS NULL )  ";
			//公司任务增加标准清单过滤
			if(QPIApplication.sharedPreferences.getBoolean("IF_COMPANY_TASK_QPI_SHOULD_BE_SEPARATED", false)){
				selection += " AND standardFlag='1'";
			}
			if(project != null&&!AppUtils.isEmpty(project.getProjectProperty())){
				selection += " AND qpiproperty=?";
				argList.add(project.getProjectProperty());
			}
			// The user id is read again from preferences and stored back into the field, which
			// queryDistinctValues also binds.
			userId = QPIApplication.getPreference("userId", "");
			selection += " AND userId=?";
			argList.add(userId);
			ContentResolver contentResolver = CompanyTaskQPIInfoActivity.this.getContentResolver();
			Cursor c = contentResolver.query(QPIPhoneProvider.QPI_LIST_URI, AppConstants.QPI_PROJECTION, selection, argList.toArray(new String[argList.size()]), null);
			projectList = null;
			projectList = new HashMap<String, ArrayList<String>>();
			qpiIdList = null;
			qpiIdList = new ArrayList<String>();
			descriptionList = null;
			descriptionList = new HashMap<String, String>();

		    // Status 2 or 3 tasks from source 2 for this company task and this account.
		    String selection4task = "taskFrom='2' AND (status='3' OR status='2') AND taskCompanyTaskId=? AND  ( originaluserAccount = ? ) ";
			String[] selectionArgs4task = { String.valueOf(companyTaskId), String.valueOf(mUserAccount) };
			String[] PROJECTION_FOR_DRAFT = { "project", "qpiId", "projectId" };
			Cursor cur = contentResolver.query(QPIPhoneProvider.TASK_URI, PROJECTION_FOR_DRAFT, selection4task, selectionArgs4task, "submitTime desc");

			if (cur != null && cur.getCount() > 0 && !cur.isClosed()) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					String projectName = cur.getString(cur.getColumnIndex("project"));
					String qpiId = cur.getString(cur.getColumnIndex("qpiId"));
					// Rows without a qpiId cannot be keyed and are skipped; the cursor must still
					// advance before continue or the loop would not end.
					if (AppUtils.isEmpty(qpiId)) {
						cur.moveToNext();
						continue;
					}
					// Only in pending mode with a project: an item counts as recorded for this
					// project when the task's projectId matches or, failing that, its project name
					// matches. These ids are hidden from the list.
					if(!shouldShowAllQpi && project != null){
						String qpi_project_id = cur.getString(cur.getColumnIndex("projectId"));
						if (qpi_project_id != null && qpi_project_id.equals(project.getProjectId())) { // 判断是否为本项目巡检过，避免多项目信息显示
							if (!qpiIdList.contains(qpiId)) {
								qpiIdList.add(qpiId);
							}
						} else if (projectName != null && projectName.equals(project.getProjectName())) {
							if (!qpiIdList.contains(qpiId)) {
								qpiIdList.add(qpiId);
							}
						}
					}
					// Runs for every task row with a qpiId, so an item with several rows is
					// summarized several times; each call writes the same key with the same
					// result.
					if(project != null){
						addTaskDescription(qpiId, project.getProjectId(), contentResolver);
					}
						// Every item with a task gets its distinct project names; a null name is
						// stored as "", so it still produces a "checked" line in getView.
						if (projectName == null) {
							projectName = "";
						}
						ArrayList<String> ps = projectList.get(qpiId);
						if (ps == null) {
							ps = new ArrayList<String>();
						}
						if (!ps.contains(projectName)) {
							ps.add(projectName);
							projectList.put(qpiId, ps);
						}
						cur.moveToNext();

				}
			}
			if(cur!= null){
				cur.close();
			}
			c.moveToPrevious();
			return c;
		}
		/**
		 * Counts this account's status 2 or 3 tasks for one item, project and company task, and
		 * formats qpi_format with that count and the first row's submitTime, which is the newest
		 * because of the descending order. For example, three matching rows give the format
		 * applied to 3 and that time. The result is keyed "qpiId.account"; no rows means no entry.
		 */
		private void addTaskDescription(String qpiId,String projectId, ContentResolver contentResolver) {
			String selection = "taskFrom='2' AND projectId=? AND taskCompanyTaskId=? AND qpiId=? AND originaluserAccount=? AND (status='3' OR status='2')";
			String[] selectionArgs = { projectId,companyTaskId, qpiId,mUserAccount};
			String[] projection = {"serverTaskId","submitTime"};
			Cursor questionRecords = contentResolver.query(QPIPhoneProvider.TASK_URI, projection, selection, selectionArgs, "submitTime DESC ");
			if (questionRecords != null){
				int count = questionRecords.getCount();
				if(count > 0){
					questionRecords.moveToFirst();
					if (!questionRecords.isAfterLast()) {
						String format = getResources().getString(R.string.qpi_format);
						String date = questionRecords.getString(questionRecords.getColumnIndex("submitTime"));
						String desc = String.format(format, count, date);
						String descHashMapKey = qpiId+"."+mUserAccount;
						descriptionList.put(descHashMapKey, desc);
					}
				}
				questionRecords.close();

			}
		}

		/**
		 * Runs on the main thread. Rebuilds qpiList and regionList from the cursor, skipping ids
		 * in qpiIdList and rows that fail the search text. It then publishes the task's maps to
		 * the activity, refreshes the adapter and reloads the filter options.
		 */
		protected void populateQpiList(Cursor c) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// removeAll with the list itself empties it while keeping the same instance.
			if (qpiList != null && qpiList.size() > 0) {
				qpiList.removeAll(qpiList);
			} else if (qpiList == null) {
				qpiList = new ArrayList<QpiDetail>();
			}

			if (regionList != null) {
				regionList.removeAll(regionList);
			} else {
				regionList = new ArrayList<String>();
			}
			// The region list always starts with the "all" entry, followed by regions of the rows
			// that pass the filters.
			regionList.add(allRegion);

			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					QpiDetail qpiDetail = new QpiDetail();
					String qpiId = c.getString(c.getColumnIndex("qpiId"));
					// qpiIdList is non-null here because queryQpiList creates it before returning.
					if (qpiIdList != null && !qpiIdList.contains(qpiId)) {
						// Null columns become "" so the adapter and the text match never see null.
						qpiDetail.setQpiId(qpiId == null ? "" : qpiId);

						String qpiCode = c.getString(c.getColumnIndex("qpiCode"));
						qpiDetail.setQpiCode(qpiCode == null ? "" : qpiCode);

						String domain = c.getString(c.getColumnIndex("domain"));
						qpiDetail.setDomain(domain == null ? "" : domain);

						String category = c.getString(c.getColumnIndex("category"));
						qpiDetail.setCategory(category == null ? "" : category);

						String categorySubdivesion = c.getString(c.getColumnIndex("categorySubdivesion"));
						qpiDetail.setCategorySubdivesion(categorySubdivesion == null ? "" : categorySubdivesion);

						String score = c.getString(c.getColumnIndex("score"));
						qpiDetail.setScore(score == null ? "" : score);

						String range = c.getString(c.getColumnIndex("range"));
						qpiDetail.setRange(range == null ? "" : range);

						String satrap = c.getString(c.getColumnIndex("satrap"));
						qpiDetail.setSatrap(satrap == null ? "" : satrap);

						String deptManager = c.getString(c.getColumnIndex("deptManager"));
						qpiDetail.setDeptManager(deptManager == null ? "" : deptManager);

						String projectManager = c.getString(c.getColumnIndex("projectManager"));
						qpiDetail.setProjectManager(projectManager == null ? "" : projectManager);

						String qpiproperty = c.getString(c.getColumnIndex("qpiproperty"));
						qpiDetail.setQpiproperty(qpiproperty == null ? "" : qpiproperty);

						qpiDetail.setContentDesc(AppUtils.nullToEmpty(c.getString(c.getColumnIndex("contentDesc"))));

						//根据填写的文本过滤条目
						String filterString = etSearch.getText().toString();
						// An empty search keeps every row; otherwise the text must match the code,
						// content description or subdivision by name or pinyin. This match is done
						// in memory, unlike the LIKE match in queryDistinctValues.
						if (AppUtils.isEmpty(filterString) || AppUtils.matchesNameOrPinyin(qpiDetail.getQpiCode(), filterString) || AppUtils.matchesNameOrPinyin(qpiDetail.getContentDesc(),filterString) || AppUtils.matchesNameOrPinyin(qpiDetail.getCategorySubdivesion(),filterString)) {
							String regionName = c.getString(c.getColumnIndex("qpiRegionNames"));
							if(!AppUtils.isEmpty(regionName)){
								// qpiRegionNames holds comma-separated names; each non-empty one
								// is added once, so "North,South,North" adds North and South.
								String[] nameArr = regionName.split(",");
								for(String region : nameArr) {
									if (!AppUtils.isEmpty(region) && !regionList.contains(region)) {
										regionList.add(region);
									}
								}
							}
							final int companyScoreIndex = c.getColumnIndex("companyScore");
							qpiDetail.setEvalScore(c.getString(companyScoreIndex));

							final int companyScoreStandardIndex = c.getColumnIndex("companyScoreStandard");
							qpiDetail.setEvalStandard(c.getString(companyScoreStandardIndex));

							qpiList.add(qpiDetail);
						}
					}
					c.moveToNext();
				}
				c.close();
			}
			CompanyTaskQPIInfoActivity.this.projectList = projectList;
			CompanyTaskQPIInfoActivity.this.descriptionList = descriptionList;
			CompanyTaskQPIInfoActivity.this.qpiIdList = qpiIdList;
			// Any earlier choice is dropped because the rows may have changed.
			mChooseid = null;
			listViewAdapter.notifyDataSetChanged();
			// refreshData already started an options load; this second load runs after the list
			// query has finished.
			loadFilterOptions();
		}
	}

	/**
	 * Shared by the item list and the filter option list; the parent view decides which action
	 * runs.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (parent == listView) {
				openQpiDetail(view, position, id);
			} else if (parent == contentListView) {
				selectFilterValue(view, position, id);
			}
		}

		// Reads the item from the row's ViewHolder. In task mode it opens the detail screen for
		// the item, task and project under REQUEST_TASK_DETAIL. In picker mode it returns the item
		// id and finishes; with project selection enabled, the result goes to the host activity
		// together with the project and task id.
		private void openQpiDetail(View view, int position, long id) {
			ViewHolder holder = (ViewHolder) view.getTag();
			QpiDetail qpiDetail = (QpiDetail) holder.data;
			if (252 == activityType){
				Intent intent = new Intent(CompanyTaskQPIInfoActivity.this, CompanyTaskQPIDetailActivity.class);
				intent.putExtra("COMPANY TASK ID EXTRA NAME",companyTaskId);
				intent.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME",project);
				intent.putExtra("COMPANY TASK QPI ID EXTRA NAME",qpiDetail.getQpiId());
				startActivityForResult(intent,REQUEST_TASK_DETAIL);
			    if (CompanyTaskQPIInfoActivity.this.getParent() == null) {
			    	CompanyTaskQPIInfoActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else {
					CompanyTaskQPIInfoActivity.this.getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}else if( 253 == activityType){
				Intent intent = new Intent();
				Bundle extra = new Bundle();
				extra.putString("QPI SELECTED ID EXTRA NAME", qpiDetail.getQpiId());
				// putExtras copies the bundle's current entries, so it is called again after the
				// project and task id are added.
				intent.putExtras(extra);
				if(!isProjectSelectEnabled){
					setResult(Activity.RESULT_OK,intent);
				}else{
					extra.putSerializable("QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
					extra.putString("COMPANY TASK ID EXTRA NAME", companyTaskId);
					intent.putExtras(extra);
					if(getParent() !=null)
					getParent().setResult(Activity.RESULT_OK,intent);
				}
				CompanyTaskQPIInfoActivity.this.finish();
			}
		}

		// Applies the tapped option to the filter named by filterType, updates that tab's label,
		// reloads the list and closes the panel. Options other than the "all" entry are quoted
		// with sqlEscapeString; the region stays raw because it is bound into a LIKE pattern.
		private void selectFilterValue(View view, int position, long id) {
			String selectedValue = contentDataSource.get(position);
			if (filterType == 18) {
				fieldFilter = allField.equals(selectedValue) ? selectedValue : DatabaseUtils.sqlEscapeString(selectedValue);
				tvMajor.setText(selectedValue);
			} else if (filterType == 20) {
				categoryFilter = allCategory.equals(selectedValue) ? selectedValue : DatabaseUtils.sqlEscapeString(selectedValue);
				tvCategory.setText(selectedValue);
			} else if (filterType == 25) {
				propertyFilter = allProperty.equals(selectedValue) ? selectedValue : DatabaseUtils.sqlEscapeString(selectedValue);
				tvProperty.setText(selectedValue);
			} else if (filterType == 44) {
				regionFilter = selectedValue;
				tvRegion.setText(selectedValue);
			}

			QpiListTask task = new QpiListTask();
			task.execute();
			hideContentPanel(contentLayout);
		}
	};

	/**
	 * Cached views of one list row; data holds the row's QpiDetail so openQpiDetail can read it
	 * from the tag.
	 */
	private static class ViewHolder {
		Object data = null;
		TextView tvQpiCode = null;
		TextView tvQpiDescription = null;
		View vMajorDividerLine = null;
		TextView tvMajor = null;
		TextView tvCategory = null;
		TextView tvScore = null;
		TextView tvProject = null;
		Button btnQualified = null;
		Button btnRectification = null;
		ImageView ivDraftStatus = null;
	}

	/**
	 * Renders qpiList. getCount is 0 until the first load, so getView never reads the maps before
	 * populateQpiList has published them.
	 */
	private class QpiListAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater = null;

		@Override
		public int getCount() {
			return qpiList != null ? qpiList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return qpiList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView and its tag when given, then binds the row. The project line joins
		 * the summary, the project_checked prefix and every project name with a trailing space:
		 * summary D and names A and B give D + prefix + "A B ". A summary alone is shown by
		 * itself; with neither, the line is hidden.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (layoutInflater == null) {
				layoutInflater = getLayoutInflater();
			}
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.main_task_list_item, null);
				holder = new ViewHolder();
				holder.tvQpiCode = (TextView) convertView.findViewById(R.id.tv_task_list_item_QPINumber);
				holder.tvQpiDescription = (TextView) convertView.findViewById(R.id.tv_task_list_item_Title);
				holder.vMajorDividerLine = convertView.findViewById(R.id.v_task_list_item_vertical_line_left);
				holder.tvMajor = (TextView) convertView.findViewById(R.id.tv_task_list_item_major);
				holder.tvCategory = (TextView) convertView.findViewById(R.id.tv_task_list_item_middle);
				holder.tvScore = (TextView) convertView.findViewById(R.id.tv_task_list_item_right);
				holder.tvProject = (TextView) convertView.findViewById(R.id.tv_task_list_item_project);
				holder.btnQualified = (Button) convertView.findViewById(R.id.btn_task_list_item_qualified);
				holder.btnRectification = (Button) convertView.findViewById(R.id.btn_task_list_item_rectification);
				holder.ivDraftStatus = (ImageView) convertView.findViewById(R.id.iv_task_list_drift_status);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			QpiDetail detail = qpiList.get(position);
			// 标记出已巡查项目
			String qpiId = detail.getQpiId();
			ArrayList<String> ps = projectList.get(qpiId);
			String descKey = qpiId+"."+mUserAccount;
			String desc = descriptionList.get(descKey);
			if (ps != null && ps.size() > 0) {
				holder.tvProject.setVisibility(View.VISIBLE);
				String projectString = "";
				for (String string : ps) {
					projectString += string + " ";
				}
				String prefix = getResources().getString(R.string.project_checked);
				projectString = prefix + projectString;
				if(!AppUtils.isEmpty(desc)){
					desc+= projectString;
				}else{
					desc = projectString;
				}
				holder.tvProject.setText(desc);
			}else{
				if(!AppUtils.isEmpty(desc)){
					holder.tvProject.setVisibility(View.VISIBLE);
					holder.tvProject.setText(desc);
				}else{
					holder.tvProject.setVisibility(View.GONE);
				}
			}
			holder.data = detail;
			holder.tvQpiCode.setText(detail.getQpiCode());
			holder.tvQpiDescription.setText(detail.getCategorySubdivesion());
			holder.tvMajor.setText(detail.getDomain());
			holder.tvMajor.setVisibility(View.VISIBLE);
			holder.vMajorDividerLine.setVisibility(View.VISIBLE);
			holder.tvCategory.setText(detail.getCategory());
			holder.tvScore.setText(detail.getScore());
			// New listeners are created on each bind so a recycled row never keeps an earlier
			// row's item; type 1 is qualified, type 2 rectification.
			holder.btnQualified.setOnClickListener(new RecordClickListener(1, REQUEST_QPI_SATISFIED_ACTIVITY, detail));
			holder.btnRectification.setOnClickListener(new RecordClickListener(2, REQUEST_QPI_CORRECTIVE_ACTIVITY, detail));
			// Picker mode hides the record buttons and task mode shows them; other values leave
			// the buttons as the reused row had them.
			if (253 == activityType) {
				holder.btnQualified.setVisibility(View.GONE);
				holder.btnRectification.setVisibility(View.GONE);
			} else if(252 == activityType){
				holder.btnQualified.setVisibility(View.VISIBLE);
				holder.btnRectification.setVisibility(View.VISIBLE);
			}
			convertView.setTag(holder);

			return convertView;
		}

		/**
		 * Opens the record screen for one item with the task, project and record type, using
		 * retCode as the request code so onActivityResult reloads after RESULT_OK.
		 */
		class RecordClickListener implements View.OnClickListener {

			private QpiDetail info = null;
			private int type = -1;
			private int retCode = -1;

			RecordClickListener(int type, int retCode, QpiDetail info) {
				this.type = type;
				this.info = info;
				this.retCode = retCode;
			}

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CompanyTaskQPIInfoActivity.this, CompanyTaskRecordActivity.class);
				intent.putExtra("COMPANY TASK ID EXTRA NAME", companyTaskId);
				intent.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
				intent.putExtra("COMPANY TASK QPI INFO EXTRA NAME", info);
				intent.putExtra("COMPANY TASK RECORD TYPE EXTRA NAME", type);
				startActivityForResult(intent, retCode);
			}
		}
	}

	/**
	 * updateFilterHighlight toggles the panel first; then the tab's options become the panel's
	 * source and filterType is set so selectFilterValue knows which filter a tap changes. The
	 * other three tabs follow the same order.
	 */
	public void onMajorLayoutClicked(View view) {
		updateFilterHighlight(view);
		contentDataSource = majorList;
		contentListViewAdapter.setDataSource(contentDataSource);
		filterType = 18;
	}

	public void onPropertyLayoutClicked(View view) {
		updateFilterHighlight(view);
		contentDataSource = propertyList;
		contentListViewAdapter.setDataSource(contentDataSource);
		filterType = 25;
	}

	public void onCategoryLayoutClicked(View view) {
		updateFilterHighlight(view);
		contentDataSource = categoryList;
		contentListViewAdapter.setDataSource(contentDataSource);
		filterType = 20;
	}
	/**
	 * Region options are the ones populateQpiList collected from the shown rows.
	 */
	public void onRegionLayoutClicked(View view) {
		updateFilterHighlight(view);
		contentDataSource = regionList;
		contentListViewAdapter.setDataSource(contentDataSource);
		filterType = 44;
	}


	/**
	 * Deselects every tab, hides the panel and resets filterType to 17 with no options. The call
	 * to updateFilterHighlight with null only deselects, so the two methods do not call each other
	 * in a loop.
	 */
	private void hideContentPanel(View contentView) {
		updateFilterHighlight((View) null);
		contentView.setVisibility(View.GONE);
		filterType = 17;
		contentDataSource = null;
		contentListViewAdapter.setDataSource(contentDataSource);
	}

	/**
	 * Places the panel with a negative top margin equal to the screen height minus the bottom of
	 * the button row: a 1920-pixel screen with the row ending at 300 gives -1620. It depends on
	 * the current layout, so onConfigurationChanged runs it again.
	 */
	private void showContentPanel(View contentView) {
		int topMargin = buttonLayout.getBottom();
		int bottomMargin = AppUtils.getScreenSize(this).height - topMargin;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
		layoutParams.topMargin = -bottomMargin;
		contentView.setLayoutParams(layoutParams);
		contentView.setVisibility(View.VISIBLE);
	}

	/**
	 * Resets every tab to black text and a gray arrow, then handles the tapped tab. If it is
	 * already selected, it is deselected and the panel hidden. Otherwise it is selected and
	 * colored, the panel is shown and the other three are deselected. Null only deselects all
	 * four.
	 */
	private void updateFilterHighlight(View selectedLayout) {
		Resources resources = getResources();
		int normalColorId = resources.getColor(android.R.color.black);
		int selectedColorId = resources.getColor(R.color.side_bar_color_selected);

		tvMajor.setTextColor(normalColorId);
		tvProperty.setTextColor(normalColorId);
		tvCategory.setTextColor(normalColorId);
		tvRegion.setTextColor(normalColorId);

		ivMajor.setImageResource(R.drawable.arrow_down_gray);
		ivProperty.setImageResource(R.drawable.arrow_down_gray);
		ivCategory.setImageResource(R.drawable.arrow_down_gray);
		ivRegion.setImageResource(R.drawable.arrow_down_gray);

		if (selectedLayout == null) {
			majorLayout.setSelected(false);
			propertyLayout.setSelected(false);
			categoryLayout.setSelected(false);
			regionLayout.setSelected(false);
		} else if (selectedLayout == majorLayout) {
			if (selectedLayout.isSelected()) {
				selectedLayout.setSelected(false);
				hideContentPanel(contentLayout);
			} else {
				selectedLayout.setSelected(true);
				showContentPanel(contentLayout);
				tvMajor.setTextColor(selectedColorId);
				ivMajor.setImageResource(R.drawable.arrow_down_sky_blue);
				propertyLayout.setSelected(false);
				categoryLayout.setSelected(false);
				regionLayout.setSelected(false);
			}
		} else if (selectedLayout == propertyLayout) {
			if (selectedLayout.isSelected()) {
				selectedLayout.setSelected(false);
				hideContentPanel(contentLayout);
			} else {
				selectedLayout.setSelected(true);
				showContentPanel(contentLayout);
				tvProperty.setTextColor(selectedColorId);
				ivProperty.setImageResource(R.drawable.arrow_down_sky_blue);
				majorLayout.setSelected(false);
				categoryLayout.setSelected(false);
				regionLayout.setSelected(false);
			}
		} else if (selectedLayout == categoryLayout) {
			if (selectedLayout.isSelected()) {
				selectedLayout.setSelected(false);
				hideContentPanel(contentLayout);
			} else {
				selectedLayout.setSelected(true);
				showContentPanel(contentLayout);
				tvCategory.setTextColor(selectedColorId);
				ivCategory.setImageResource(R.drawable.arrow_down_sky_blue);
				propertyLayout.setSelected(false);
				majorLayout.setSelected(false);
				regionLayout.setSelected(false);
			}
		} else if (selectedLayout == regionLayout) {
			if (selectedLayout.isSelected()) {
				selectedLayout.setSelected(false);
				hideContentPanel(contentLayout);
			} else {
				selectedLayout.setSelected(true);
				showContentPanel(contentLayout);
				tvRegion.setTextColor(selectedColorId);
				ivRegion.setImageResource(R.drawable.arrow_down_sky_blue);
				propertyLayout.setSelected(false);
				majorLayout.setSelected(false);
				categoryLayout.setSelected(false);
			}
		}
	}

	/**
	 * Finishes right after the superclass hook; onBtnBackClicked relies on this to close the
	 * screen.
	 */
	@Override
	public void onReady() {
		super.onReady();
		super.finish();
	}

	/**
	 * Starts a list load and, at the same time, an options load; populateQpiList loads the options
	 * again once the list is ready.
	 */
	private void refreshData() {
		QpiListTask task = new QpiListTask();
		task.execute();
		loadFilterOptions();
	}

	/**
	 * Turns a comma-separated id string into "?" placeholders, adding each trimmed value to args
	 * with one pair of surrounding single quotes removed. For example, "'a', b" gives "?,?" and
	 * adds a and b. A single-character value is kept as is.
	 */
	private static String appendListArgs(String values, List<String> args) {
		StringBuilder placeholders = new StringBuilder();
		for (String value : values.split(",")) {
			String item = value.trim();
			if (item.length() >= 2 && item.startsWith("'") && item.endsWith("'")) {
				item = item.substring(1, item.length() - 1);
			}
			if (placeholders.length() > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
			args.add(item);
		}
		return placeholders.toString();
	}

	/**
	 * Loads the distinct values of one column under the current filters and passes them, led by
	 * mFirstItem, to the listener on the main thread.
	 */
	private class DistinctValuesTask extends AsyncTask<Void, Void, Cursor> {

		Uri mUri = null;
		String[] mProjection = null;
		String mFirstItem = null;
		ArrayList<String> mData = null;
		QPIPendingTaskActivity.FilterValuesListener mListener = null;

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryDistinctValues(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			collectDistinctValues(result);
		}

		public DistinctValuesTask(Uri uri, String[] projection, String firstItem, QPIPendingTaskActivity.FilterValuesListener listener) {
			mUri = uri;
			mProjection = projection;
			mFirstItem = firstItem;
			mListener = listener;
		}

		/**
		 * Uses the same filter clauses as queryQpiList and adds the search text as a LIKE match on
		 * code, description and subdivision. Unlike queryQpiList, it adds no delFlag,
		 * project-property or recorded-item condition. userId is the field last set by onCreate or
		 * queryQpiList.
		 */
		protected Cursor queryDistinctValues(Void... params) {
			String selection = "";
			List<String> argList = new ArrayList<String>();
			if(!AppUtils.isEmpty(standardTemplateId)){
				selection = "qpiStandardTemplateId in("+appendListArgs(standardTemplateId, argList)+") ";
			}
			if (!allField.equals(fieldFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " domain IN (" + fieldFilter + ")";
			}
			if (!allProperty.equals(propertyFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpiproperty IN (" + propertyFilter + ")";
			}
			if (!allCategory.equals(categoryFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " category IN (" + categoryFilter + ")";
			}
			if (!allRegion.equals(regionFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpiRegionNames like ? ";
				argList.add("%" + regionFilter + "%");
			}

			String filterString = etSearch.getText().toString();
			if (!AppUtils.isEmpty(filterString)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " and ";
				}
				selection += "(qpiCode like ? or contentDesc like ? or categorySubdivesion like ?)";
				String s = "%" + filterString + "%";
				argList.add(s);
				argList.add(s);
				argList.add(s);
			}
			if(QPIApplication.sharedPreferences.getBoolean("IF_COMPANY_TASK_QPI_SHOULD_BE_SEPARATED", false)){
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += "standardFlag='1'";
			}
			// userId is always bound last; each clause gets an AND only when something precedes
			// it.
			if (!AppUtils.isEmpty(selection)) {
				selection += " AND ";
			}
			selection += "userId=?";
			argList.add(userId);
			return getContentResolver().query(mUri, mProjection, selection, argList.toArray(new String[argList.size()]), null);
		}

		/**
		 * Builds a new list starting with mFirstItem, then adds each non-empty value once, in
		 * cursor order, and hands it to the listener, which replaces the matching option list. A
		 * null or closed cursor leaves the earlier option list unchanged.
		 */
		protected void collectDistinctValues(Cursor result) {
			super.onPostExecute(result);

			if (result != null && !result.isClosed()) {
				if (mData == null) {
					mData = new ArrayList<String>();
				}
				mData.removeAll(mData);
				if (!AppUtils.isEmpty(mFirstItem)) {
					mData.add(mFirstItem);
				}
				result.moveToFirst();
				while (!result.isAfterLast()) {
					String s = result.getString(0);
					if (!AppUtils.isEmpty(s) && !mData.contains(s)) {
						mData.add(s);
					}
					result.moveToNext();
				}
				result.close();
				if (mListener != null) {
					mListener.onFilterValuesLoaded(mData);
				}
			}
		}
	}

	/**
	 * Starts three independent loads for domain, property and category. Each listener replaces its
	 * option list when done, so a tab opened before then shows the earlier list.
	 */
	private void loadFilterOptions() {
		DistinctValuesTask domainTask = new DistinctValuesTask(QPIPhoneProvider.QPI_LIST_DISTINCT_URI, new String[] { "domain" },
				allField, new QPIPendingTaskActivity.FilterValuesListener() {

					@Override
					public void onFilterValuesLoaded(ArrayList<String> filterData) {
						majorList = filterData;
					}
				});
		domainTask.execute();

		DistinctValuesTask propertyTask = new DistinctValuesTask(QPIPhoneProvider.QPI_LIST_DISTINCT_URI, new String[] { "qpiproperty" },
				allProperty, new QPIPendingTaskActivity.FilterValuesListener() {

					@Override
					public void onFilterValuesLoaded(ArrayList<String> filterData) {
						propertyList = filterData;
					}
				});
		propertyTask.execute();

		DistinctValuesTask categoryTask = new DistinctValuesTask(QPIPhoneProvider.QPI_LIST_DISTINCT_URI, new String[] { "category" }, allCategory,
				new QPIPendingTaskActivity.FilterValuesListener() {

					@Override
					public void onFilterValuesLoaded(ArrayList<String> filterData) {
						categoryList = filterData;
					}
				});
		categoryTask.execute();
	}

	/**
	 * Screen height can change with the configuration, so an open panel is positioned again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (contentLayout.getVisibility() == View.VISIBLE) {
			showContentPanel(contentLayout);
		}
	}

	/**
	 * Only RESULT_OK is handled. Codes 16, 274 and 275 reload the list. Code 1 carries the raw
	 * values chosen in QPIListFilterActivity under the "all"-string keys, and any value other than
	 * "all" is quoted again before reloading. Code 280 carries captured photo paths.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_TASK_DETAIL || requestCode == REQUEST_QPI_CORRECTIVE_ACTIVITY
					|| requestCode == REQUEST_QPI_SATISFIED_ACTIVITY) {
				refreshData();
			} else if(1 == requestCode){
				// The filter screen is expected to return all three extras; they are read from
				// data directly.
				fieldFilter = data.getStringExtra(getString(R.string.all_field));
				propertyFilter = data.getStringExtra(getString(R.string.all_qpiproperty));
				categoryFilter = data.getStringExtra(getString(R.string.all_category));
				if(!allField.equals(fieldFilter)){
					fieldFilter = DatabaseUtils.sqlEscapeString(fieldFilter);
				}
				if(!allProperty.equals(propertyFilter)){
					propertyFilter = DatabaseUtils.sqlEscapeString(propertyFilter);
				}
				if(!allCategory.equals(categoryFilter)){
					categoryFilter = DatabaseUtils.sqlEscapeString(categoryFilter);
				}
				refreshData();
			}else if(requestCode == 280){
				// Paths are checked off the main thread through lockMediaFile, and only existing
				// files are kept. The temp record screen opens only if at least one remains, with
				// record type 0 and the kept paths.
				final ArrayList<String> photoPaths = data.getStringArrayListExtra("PHOTOS_KEY");
				AsyncTask<Void, Void, Boolean> uriTask = new AsyncTask<Void, Void, Boolean>(){

					private ArrayList<String> filePaths = null;
					@Override
					protected Boolean doInBackground(Void... params) {
						return queryPhotoPaths(params);
					}
					@Override
					protected void onPostExecute(Boolean result) {
						showTempRecord(result);
					}

					protected Boolean queryPhotoPaths(Void... params) {
						filePaths = new ArrayList<String>();
						if(photoPaths != null && photoPaths.size()>0){
							for(String path : photoPaths){
								File file = AppUtils.lockMediaFile(path);
								if (file != null && file.exists()) {
									String photoPath = file.getPath();
									filePaths.add(photoPath);
								}
							}
						}
						if(filePaths != null && filePaths.size() > 0)
						return true;
						else
							return false;
					}
					// Calls the base onPostExecute, then starts the temp record screen under
					// REQUEST_DRAFT, which shares the value 16 with REQUEST_TASK_DETAIL.
					protected void showTempRecord(Boolean result) {
						super.onPostExecute(result);
						if(result){
							Intent intent = new Intent(CompanyTaskQPIInfoActivity.this, CompanyTaskTempRecordActivity.class);
							intent.putExtra("isProjectSelectEnabled", false);
							intent.putExtra("COMPANY TASK ID EXTRA NAME", companyTaskId);
							intent.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
							intent.putExtra("COMPANY TASK RECORD TYPE EXTRA NAME", 0);
							intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME",filePaths);
							startActivityForResult(intent, REQUEST_DRAFT);
						}
					}

				};
				uriTask.execute();
			}
		}

	}

	/**
	 * Applies a commit from the filter popup: domain and category reset to "all" and are replaced
	 * by joinQuoted of the selected items when any are given under the matching "all" key.
	 * Property and region keep their current values, and a reload follows.
	 */
	@Override
	public void onCommit(Map<String, List<String>> selectedItems) {
		fieldFilter = getResources().getString(R.string.all_field);
		categoryFilter = getResources().getString(R.string.all_category);
		List<String> temp = selectedItems.get(getResources().getString(R.string.all_field));
		if (temp != null && temp.size() > 0) {
			fieldFilter = AppUtils.joinQuoted(temp);
		}
		temp = selectedItems.get(getResources().getString(R.string.all_category));
		if (temp != null && temp.size() > 0) {
			categoryFilter = AppUtils.joinQuoted(temp);
		}
		refreshData();
	}

}
