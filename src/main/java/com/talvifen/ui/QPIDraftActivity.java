/*
 * Lists the signed-in user's stored draft records from the content provider, with per-row photo
 * thumbnails, checkpoint names and a delete button, filtered by month and by field and category
 * lists from a filter popup. onCreate reads the intent extras, initViews attaches the title bar
 * and bottom menu to whichever parent container hosts the activity, and refreshData runs
 * LoadDraftsTask for the rows and LoadMonthsTask for the month choices. refreshData runs again on
 * resume, on broadcasts, after child results, after filter commits and after deletions. The filter
 * strings are shared fields that LoadDraftsTask reads when it builds its selection. In select mode
 * a row click returns that draft's id as the activity result instead of opening it.
 */
package com.talvifen.ui;

import android.app.Activity;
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
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.companytask.ui.CompanyTaskMainActivity;
import com.talvifen.companytask.ui.CompanyTaskQPIMainActivity;
import com.talvifen.companytask.ui.CompanyTaskTempRecordActivity;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.problem.QPIProblemMainActivity;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.ImageLoadTask;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.CheckPointNameTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements FilterCommitListener so the filter popup can hand its field and category selections
 * to onCommit.
 */
public class QPIDraftActivity extends BaseActivity implements FilterPopupWindow.FilterCommitListener {
	
	/**
	 * Request code for detail and temp-record screens; an OK result for it reloads the list.
	 */
	private static final int REQUEST_TASK_DETAIL = 16;
	private View monthLayout = null;
	private TextView tvMonth = null;
	private ImageView ivMonth = null;
	private TitleBar titleBar = null;
	private TextView tvTitle = null;
	private View buttonLayout = null;
	private View contentLayout = null;
	private ListView listView = null;
	private ListView contentListView = null;
	/**
	 * Holds the draft cursor; tasks keeps the last cursor handed to it so onDestroy can close it.
	 */
	private CursorAdapter listViewAdapter = null;
	private TextListAdapter contentListViewAdapter = null;
	/**
	 * Backing list for contentListView: null while the panel is closed, monthList while the month
	 * panel is open. handleContentClick indexes it by the clicked position, so it must match what
	 * the list shows.
	 */
	private ArrayList<String> contentDataSource = null;
	// 17: no filter list open, 22: the month list is shown
	private int filterType = 17;
	/**
	 * allField, allCategory and allMonth are the "all" sentinel strings; a filter equal to its
	 * sentinel adds no clause to the draft query.
	 */
	private String allField;
	private String allCategory;
	private String allMonth;
	/**
	 * Holds either the sentinel or the quoted, joined list from onCommit, which is pasted into an
	 * IN (...) clause.
	 */
	private String fieldFilter = null;
	private String categoryFilter = null;
	/**
	 * Matched against submitTime with LIKE, so a seven-character month key from LoadMonthsTask
	 * matches any timestamp containing it.
	 */
	private String monthFilter = null;
	private ArrayList<String> monthList = null;
	private Cursor tasks = null;
	private String mUserAccount = null;
	/**
	 * Compared with "2", "5" and "4" to choose the host wiring, the click behaviour and the query
	 * clauses; "0" when the extra is missing or empty.
	 */
	private String taskFrom = "0";
	private boolean shouldShowBottomMenu = false;
	private QPIBottomMenuBar bottomMenuBar;
	private boolean isProjectSelectEnabled;
	private ProgressDialog progressDialog = null;
	private boolean showMenu = true;
	private boolean shouldSelectDraft = false;
	private String taskId = null;
	private ProjectInfo project = null;
	private String companyTaskId = null;
	/**
	 * Stops overlapping refreshes: set when a refresh starts and cleared only in the month
	 * loader's callback.
	 */
	private boolean isRefreshing = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the last draft cursor the adapter received.
		if (tasks != null && !tasks.isClosed()) {
			tasks.close();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver is registered in onResume, so each pause unregisters exactly what the
		// matching resume registered.
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate has already called refreshData; if that run is still pending the guard drops
		// this call.
		refreshData();
		registerReceivers();
	}

	/**
	 * Starts both loaders together; the month list always begins with the allMonth sentinel.
	 */
	private void refreshData() {
		if (!isRefreshing) {
			isRefreshing = true;
			new LoadDraftsTask().execute();
			// Only submitTime is projected, which is the one column the month loader reads.
			new LoadMonthsTask(QPIDraftActivity.this, new String[] { "submitTime" },
					QPIPhoneProvider.DETAIL_AND_TASK_URI, allMonth,
					new QPIPendingTaskActivity.FilterValuesListener() {

						@Override
						public void onFilterValuesLoaded(
								ArrayList<String> dataSource) {
							isRefreshing = false;
							monthList = dataSource;
							// When no month is chosen yet, the first entry (the "all" sentinel)
							// becomes the filter and the drafts reload under it.
							if (monthFilter == null) {
								monthFilter = monthList.get(0);
								new LoadDraftsTask().execute();
								tvMonth.setText(monthFilter);
							}
						}
					}).execute();
		}
	}

	private void registerReceivers() {
		// The same three actions are matched by name in mBroadcastReceiver.onReceive.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		intentFilter.addAction("CLOSE LEFT BAR BROADCAST ACTION");
		intentFilter.addAction("REFRESH DATA ACTION");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draft);
		// Each sentinel and its filter start as the same resource string, so the first query has
		// no field, category or month clause.
		allField = fieldFilter = AppUtils.getResString(QPIDraftActivity.this,
				R.string.all_field);
		allCategory = categoryFilter = AppUtils.getResString(
				QPIDraftActivity.this, R.string.all_category);
		allMonth = monthFilter = AppUtils.getResString(QPIDraftActivity.this,
				R.string.all_month);

		Intent intent = getIntent();
		if (intent != null) {
			taskFrom = intent.getStringExtra("QPI TASK FROM EXTRA NAME");
			// A missing or empty extra falls back to "0", the branch that is neither "2" nor "5".
			if (AppUtils.isEmpty(taskFrom)) {
				taskFrom = "0";
			}
			shouldShowBottomMenu = intent.getBooleanExtra(
					"COMPANY_TASK_SHOULD_SHOW_BOTTOM_MENU", false);
			showMenu = intent.getBooleanExtra(
					"COMPANY TASK SHOULD SHOW MENU EXTRA NAME", true);
			shouldSelectDraft = intent.getBooleanExtra(
					"COMPANY TASK SHOULD SELECT DRAFT EXTRA NAME", false);
			taskId = intent.getStringExtra("QPI TASK ID EXTRA NAME");
			project = (ProjectInfo) intent
					.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
			companyTaskId = intent.getStringExtra("COMPANY TASK ID EXTRA NAME");
			isProjectSelectEnabled = intent.getBooleanExtra("isProjectSelectEnabled", false);
		}

		SharedPreferences sp = QPIApplication.sharedPreferences;
		mUserAccount = sp.getString("userAccount", null);
		sp.getString("userName", null);

		// Must run before refreshData, because the loaders' onPostExecute writes to tvTitle and
		// tvMonth.
		initViews();
		refreshData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed child screens change nothing.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case REQUEST_TASK_DETAIL:
		// Code 281 is handled the same as a returned detail screen: the list reloads.
		case 281:
			refreshData();
			break;
		case 280:
			// Outside taskFrom "2" the photo result goes to the title bar. For "2" the returned
			// photo ids are turned into files in the background, and a temp-record screen opens
			// with those paths as attachments.
			if (!"2".equals(taskFrom)) {
				titleBar.handlePhotoResult(data);
			} else {
				final ArrayList<String> photos = data.getStringArrayListExtra("PHOTOS_KEY");
				AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
					private ArrayList<String> filePaths = null;
					@Override
					protected Boolean doInBackground(Void... param) {
						filePaths = new ArrayList<String>();
						// Ids whose file cannot be locked or no longer exists are dropped; if none
						// remain the task returns false and nothing opens.
						if (photos!= null && photos.size() > 0){
							for (String photoId : photos) {
								File file = AppUtils.lockMediaFile(photoId);
								if (file != null && file.exists()) {
									filePaths.add(file.getPath());
								}
							}
						}
						if(filePaths != null && filePaths.size()>0){
							return true;
						}
						return false;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						if (result) {
							Intent intent = new Intent(QPIDraftActivity.this, CompanyTaskTempRecordActivity.class);
							// Project selection is off and the record type is 0; the current
							// company task and project are forwarded.
							intent.putExtra("isProjectSelectEnabled", false);
							intent.putExtra("COMPANY TASK ID EXTRA NAME", companyTaskId);
							intent.putExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
							intent.putExtra("COMPANY TASK RECORD TYPE EXTRA NAME", 0);
							intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", filePaths);
							startActivityForResult(intent, REQUEST_TASK_DETAIL);
						}
					}
				};
				task.execute();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the title by mode, then picks the parent container whose sliding menu and bottom-menu
	 * filter the bars attach to, based on taskFrom and the parent's type. An unrecognized parent
	 * leaves the bars unattached.
	 */
	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		bottomMenuBar = (QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);
		if (titleBar != null) {
			if (shouldSelectDraft) {
				titleBar.setTitle(R.string.select_a_draft);
			} else {
				titleBar.setTitle(R.string.draft);
			}
			if ("2".equals(taskFrom)) {
				if (getParent() instanceof CompanyTaskMainActivity) {
					CompanyTaskMainActivity companyTaskMainActivity = (CompanyTaskMainActivity) getParent();
					titleBar.setSlidingMenuView(companyTaskMainActivity
							.getSlidingMenuView());
				}
				titleBar.hideCameraButton();
				titleBar.showOptionButton();
				// With taskFrom "2" and no bottom-menu extra the bar is removed, which also skips
				// the list padding further down.
				if (!shouldShowBottomMenu) {
					bottomMenuBar.setVisibility(View.GONE);
				} else {
					if (getParent() instanceof CompanyTaskQPIMainActivity) {
						CompanyTaskQPIMainActivity companyTaskQPIMainActivity = (CompanyTaskQPIMainActivity) getParent();
						titleBar.setSlidingMenuView(companyTaskQPIMainActivity
								.getSlidingMenuView());
						bottomMenuBar.setSlidingMenuView(companyTaskQPIMainActivity
								.getSlidingMenuView());
						bottomMenuBar
								.setBottomMenuPopFilter(companyTaskQPIMainActivity
										.getBottomMenuPopFilter());
						companyTaskQPIMainActivity
								.getBottomMenuPopFilter()
								.setMenu(bottomMenuBar);
					}
				}
			} else if ("5".equals(taskFrom)) {
				if (getParent() instanceof CompanyTaskQPIMainActivity) {
					CompanyTaskQPIMainActivity companyTaskQPIMainActivity = (CompanyTaskQPIMainActivity) getParent();
					titleBar.setSlidingMenuView(companyTaskQPIMainActivity
							.getSlidingMenuView());
					titleBar.hideCameraButton();
					bottomMenuBar.setSlidingMenuView(companyTaskQPIMainActivity.getSlidingMenuView());
					bottomMenuBar.setBottomMenuPopFilter(companyTaskQPIMainActivity.getBottomMenuPopFilter());
					companyTaskQPIMainActivity.getBottomMenuPopFilter().setMenu(bottomMenuBar);
				}
			} else {
				titleBar.hideCameraButton();
				if (getParent() instanceof QPIMainActivity) {
					QPIMainActivity qpiMainActivity = (QPIMainActivity) getParent();
					titleBar.setSlidingMenuView(qpiMainActivity
							.getSlidingMenuView());
					bottomMenuBar.setSlidingMenuView(qpiMainActivity
							.getSlidingMenuView());
					bottomMenuBar
							.setBottomMenuPopFilter(qpiMainActivity
									.getBottomMenuPopFilter());
					qpiMainActivity
							.getBottomMenuPopFilter().setMenu(bottomMenuBar);
				} else if (getParent() instanceof QPIProblemMainActivity) {
					QPIProblemMainActivity qpiProblemMainActivity = (QPIProblemMainActivity) getParent();
					titleBar.setSlidingMenuView(qpiProblemMainActivity
							.getSlidingMenuView());
					bottomMenuBar.setSlidingMenuView(qpiProblemMainActivity
							.getSlidingMenuView());
					bottomMenuBar
							.setBottomMenuPopFilter(qpiProblemMainActivity
							.getBottomMenuPopFilter());
					qpiProblemMainActivity.getBottomMenuPopFilter()
							.setMenu(bottomMenuBar);
				}
			}
			// INVISIBLE keeps the option button's space in the title bar layout.
			if (!showMenu) {
				titleBar.findViewById(R.id.btnOption).setVisibility(View.INVISIBLE);
			}
		}
		// Runs even when no title bar was found, giving the bottom bar the company task and
		// project the hosting container works with.
		if (getParent() instanceof CompanyTaskQPIMainActivity) {
			bottomMenuBar.setCompanyTaskId(companyTaskId);
			bottomMenuBar.setProject(project);
		}
		// titleBar is used here without a null check, so the layout must contain R.id.title_bar.
		tvTitle = (TextView) titleBar.findViewById(R.id.tvTitle);
		buttonLayout = findViewById(R.id.buttonLayout);
		contentLayout = findViewById(R.id.contentLayout);

		// Buttons
		monthLayout = findViewById(R.id.month_layout);
		tvMonth = (TextView) findViewById(R.id.tvMonth);
		ivMonth = (ImageView) findViewById(R.id.monthImage);

		listView = (ListView) findViewById(R.id.listView);
		listViewAdapter = new DraftListAdapter(QPIDraftActivity.this);
		listView.setAdapter(listViewAdapter);
		listView.setOnItemClickListener(onItemClickListener);
		// Pads the list by the bar height so the last rows are not covered by the visible bottom
		// bar.
		if (bottomMenuBar.getVisibility() == View.VISIBLE) {
			listView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_menu_bar_height));
		}
		contentListView = (ListView) findViewById(R.id.contentListView);
		// contentDataSource is still null here, so the filter list starts empty until the month
		// panel opens.
		contentListViewAdapter = new TextListAdapter(
				QPIDraftActivity.this, contentDataSource);
		contentListView.setAdapter(contentListViewAdapter);
		contentListView.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Toggles the month panel through updateMonthSelection, then loads monthList into the filter
	 * list and sets filterType to 22. These three lines run after the toggle, so they also run
	 * when the toggle has just closed the panel.
	 */
	public void onMonthLayoutClicked(View view) {
		updateMonthSelection(view);
		contentDataSource = monthList;
		contentListViewAdapter.setDataSource(contentDataSource);
		filterType = 22;
	}

	/**
	 * Both lists share this listener; the clicked list chooses the handler.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (parent == listView) {
				handleDraftClick(view, position, id);
			} else if (parent == contentListView) {
				handleContentClick(view, position, id);
			}
		}

		// Three modes: select mode returns the draft; taskFrom "2" reads the map tag set in
		// bindView; any other taskFrom reads the string tag.
		private void handleDraftClick(View view, int position, long id) {
			if (!shouldSelectDraft) {
				if (showMenu) {
					titleBar.resetMenus();
				}
				if (!"2".equals(taskFrom)) {
					// The tag is the TASK_INFO_URI _id set in bindView. With a tag the detail
					// screen opens with it parsed to a long (non-numeric text throws); without one
					// the temp-recording screen opens with the adapter row id.
					String qpiId = (String) view.getTag();
					if (!AppUtils.isEmpty(qpiId)) {
						Intent i = new Intent(QPIDraftActivity.this,
								QPIPendingTaskDetailActivity.class);
						i.putExtra("qpi id extra name", Long.parseLong(qpiId));
						startActivityForResult(i, REQUEST_TASK_DETAIL);
					} else {
						Intent i = new Intent(QPIDraftActivity.this,
								QPITempRecordingActivity.class);
						i.putExtra("qpi id extra name", id);
						startActivity(i);
					}
				} else {
					Map<String, String> tagMap = (Map<String, String>) view
							.getTag();
					// The tag stays null when bindView found no serverTaskId or no task row; such
					// a click opens nothing.
					if (tagMap != null) {
						String serverTaskId = tagMap.get("serverTaskId");
						String qpiId = tagMap.get("qpiId");
						// A row with a qpiId opens the detail screen; one without opens the
						// temp-record screen, with project selection enabled only when the task
						// has no company task id.
						if (!AppUtils.isEmpty(serverTaskId)) {
							if (!AppUtils.isEmpty(qpiId)) {
								Intent intent = new Intent(QPIDraftActivity.this,
										QPIPendingTaskDetailActivity.class);
								intent.putExtra(
										"isProjectSelectEnabled",
										isProjectSelectEnabled);
								intent.putExtra(
										"QPI TASK ID EXTRA NAME",
										serverTaskId);
								startActivityForResult(intent,
										REQUEST_TASK_DETAIL);
							} else {
								Intent i = new Intent(QPIDraftActivity.this,
										CompanyTaskTempRecordActivity.class);
								i.putExtra("QPI TASK ID EXTRA NAME",
										serverTaskId);
								if (isWithoutCompanyTask(serverTaskId)) {
									i.putExtra("isProjectSelectEnabled", true);
								}
								startActivityForResult(i, REQUEST_TASK_DETAIL);
							}
						}
					}
				}
				// The slide animation goes through the hosting parent when there is one and
				// through this activity otherwise.
				if (getParent() == null) {
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				} else {
					getParent().overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			} else {
				// The returned value is the serverTaskDetailId that bindView stored on the row's
				// delete button.
				Intent intent = new Intent();
				View btnDelete = view
						.findViewById(R.id.btn_delete);
				intent.putExtra("DRAFT EXTRA NAME", (String) btnDelete.getTag());
				setResult(RESULT_OK, intent);
				finish();
			}
		}

		private void handleContentClick(View view, int position, long id) {
			// filterType 22 means the month list is showing, so the value becomes the month
			// filter; in every case the drafts reload and the panel closes.
			String filterValue = contentDataSource.get(position);
			if (filterType == 22) {
				monthFilter = filterValue;
				tvMonth.setText(filterValue);
			}
			new LoadDraftsTask().execute();
			hideContentLayout(contentLayout);
		}

	};

	/**
	 * Sets a negative top margin equal to the gap between the bottom of buttonLayout and the
	 * screen bottom. For example, a 1920 px screen with the buttons ending at 400 gives a margin
	 * of -1520. The view's layout params must be RelativeLayout params or the cast throws.
	 */
	private void positionBelowButtons(View view) {
		int bottom = buttonLayout.getBottom();
		int screenHeight = AppUtils.getScreenSize(this).height;
		int verticalPadding = screenHeight - bottom;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		layoutParams.topMargin = -verticalPadding;
		view.setLayoutParams(layoutParams);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the panel to its closed state: month button unselected, panel gone, filterType 17
	 * and an empty filter list.
	 */
	private void hideContentLayout(View view) {
		updateMonthSelection(null);
		view.setVisibility(View.GONE);
		filterType = 17;
		contentDataSource = null;
		contentListViewAdapter.setDataSource(contentDataSource);
	}

	/**
	 * First closes an open side menu (screen 0 left, screen 2 right), then resets the month label
	 * to its unselected look. A null view deselects; the month layout toggles open or closed.
	 */
	private void updateMonthSelection(View view) {
		SlidingMenuView slidingMenuView = titleBar.getSlidingMenuView();
		if (slidingMenuView != null && showMenu) {
			if (slidingMenuView.getCurrentScreen() == 0) {
				titleBar.closeLeftMenu();
			} else if (slidingMenuView.getCurrentScreen() == 2) {
				titleBar.closeRightMenu();
			}
		}
		Resources resources = getResources();
		int grayColor = resources.getColor(android.R.color.black);
		int skyBlueColor = resources.getColor(R.color.side_bar_color_selected);
		tvMonth.setTextColor(grayColor);
		ivMonth.setImageResource(R.drawable.arrow_down_gray);

		if (view == null) {
			monthLayout.setSelected(false);
		} else if (view == monthLayout) {
			if (view.isSelected()) {
				view.setSelected(false);
				hideContentLayout(contentLayout);
			} else {
				// Opening marks the layout selected, positions the panel and recolors the label
				// and arrow, which the reset above just cleared.
				view.setSelected(true);
				positionBelowButtons(contentLayout);
				tvMonth.setTextColor(skyBlueColor);
				ivMonth.setImageResource(R.drawable.arrow_down_sky_blue);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes an open filter panel before anything else.
			if (contentLayout.getVisibility() == View.VISIBLE) {
				hideContentLayout(contentLayout);
				updateMonthSelection(null);
				isHandled = true;
			} else {
				// Hosted in a container, back stays consumed; the container decides.
				isHandled = getParent() != null || super.onKeyDown(keyCode, event);
			}
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}

	/**
	 * Close-right only closes the right menu; close-left also reloads the data; the refresh action
	 * only reloads.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
				// Looks the title bar up again if a broadcast arrives before it is set.
				if (titleBar == null) {
					titleBar = (TitleBar) findViewById(R.id.title_bar);
				}
				titleBar.closeRightMenu();

			} else if ("CLOSE LEFT BAR BROADCAST ACTION".equals(action)) {
				if (titleBar == null) {
					titleBar = (TitleBar) findViewById(R.id.title_bar);
				}
				titleBar.closeLeftMenu();
				refreshData();

			} else if ("REFRESH DATA ACTION".equals(action)) {
				refreshData();
			}
		}
	};

	/**
	 * Joins the clauses with AND, adding positional arguments in the same order as their
	 * placeholders. For example, with month M, an account A and taskFrom "0" the result is
	 * submitTime LIKE ?, userAccount = ?, sync '2' and the not-"2" taskFrom clause, with args
	 * ["%M%", A].
	 */
	private class LoadDraftsTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... arg0) {
			Cursor drafts = null;

			String selection = "";
			List<String> selectionArgs = new ArrayList<String>();
			if (!allMonth.equals(monthFilter) && monthFilter != null) {
				// This identity check holds only while selection still refers to the interned
				// empty literal, which is true until the first append.
				if (selection != "") {
					selection += " AND ";
				}
				selection += " qpi_detail.submitTime LIKE ? ";
				selectionArgs.add("%" + monthFilter + "%");
			}
			if (!allField.equals(fieldFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				// fieldFilter is inserted as text, not as an argument; it holds the quoted list
				// from onCommit.
				selection += " qpi_task.domain IN (" + fieldFilter + ")";
			}
			if (!allCategory.equals(categoryFilter)) {
				if (!AppUtils.isEmpty(selection)) {
					selection += " AND ";
				}
				selection += " qpi_task.category IN (" + categoryFilter + ")";
			}

			if (mUserAccount != null) {
				if (selection != "") {
					selection += " AND ";
				}
				selection += " qpi_detail.userAccount = ?";
				selectionArgs.add(mUserAccount);
			}
			if (selection != "") {
				selection += " AND ";
			}
			// The sync clause is always added, so every later clause can start with " AND ".
			selection += "qpi_detail.sync = '2'";
			if (shouldSelectDraft) {
				if (taskId != null) {
					selection += " AND qpi_detail.serverTaskId=?";
					selectionArgs.add(taskId);
				} else {
					// Select mode without a task id returns null; onPostExecute ignores it and the
					// list keeps its previous cursor.
					return drafts;
				}
			}
			if ("2".equals(taskFrom)) {
				selection += " AND taskFrom IN ('2')";
				if (project != null) {
					// Keeps tasks of the chosen project or with no project; String.valueOf turns a
					// null name into "null".
					selection += " AND (qpi_task.project=?"
							+ " OR qpi_task.project IS NULL )";
					selectionArgs.add(String.valueOf(project.getProjectName()));
				}
				if (!AppUtils.isEmpty(companyTaskId)) {
					selection += " AND (qpi_task.taskCompanyTaskId=?) ";
					selectionArgs.add(companyTaskId);
				}
			} else {
				selection += " AND (taskFrom NOT IN ('2') OR taskFrom IS NULL)";
			}
			ContentResolver cr = getContentResolver();
			drafts = cr.query(QPIPhoneProvider.DETAIL_AND_TASK_URI,
					null, selection,
					selectionArgs.toArray(new String[selectionArgs.size()]), null);
			return drafts;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			// changeCursor closes the adapter's previous cursor; the new one is kept in tasks for
			// onDestroy.
			if (result != null && !result.isClosed()) {
				listViewAdapter.changeCursor(result);
				tasks = result;
				if (shouldSelectDraft) {
					tvTitle.setText(R.string.select_a_draft);
				} else {
					String title = AppUtils.getResString(QPIDraftActivity.this,
							R.string.draft);
					// Appends the row count, for example the draft title followed by "(3)", then
					// broadcasts so counts shown elsewhere refresh.
					title += "(" + result.getCount() + ")";
					tvTitle.setText(title);
					Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
					sendBroadcast(intent);
				}
			}
		}

	}

	/**
	 * Applies the same account, sync and taskFrom clauses as LoadDraftsTask, without the month,
	 * field or category filters, and turns the submitTime values into a list of distinct months.
	 */
	private class LoadMonthsTask extends AsyncTask<Void, Void, Cursor> {

		private String[] mProjection = null;
		private Uri mUri = null;
		private String mFirstItem = null;
		ArrayList<String> mData = null;
		QPIPendingTaskActivity.FilterValuesListener mListener = null;

		public LoadMonthsTask(Context context, String[] projection, Uri uri,
				String firstItem, QPIPendingTaskActivity.FilterValuesListener listener) {
			mProjection = projection;
			mUri = uri;
			mFirstItem = firstItem;
			mListener = listener;
		}

		@Override
		protected Cursor doInBackground(Void... arg0) {
			String selection = "";
			if (mUserAccount != null) {
				// Doubling single quotes lets the account sit inside a quoted SQL literal.
				selection += (" qpi_detail.userAccount = '" + mUserAccount.replace("'", "''") + "'");
			}
			if (selection != "") {
				selection += " AND ";
			}
			selection += "qpi_detail.sync = '2'";
			// For taskFrom "4" no taskFrom clause is added here, while LoadDraftsTask applies the
			// not-"2" clause to it.
			if ("2".equals(taskFrom)) {
				selection += " AND taskFrom IN ('2')";
			} else if (!"4".equals(taskFrom)) {
				selection += " AND (taskFrom NOT IN ('2') OR taskFrom IS NULL)";
			}
			Cursor result = getContentResolver().query(mUri, mProjection,
					selection, null, null);
			return result;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			super.onPostExecute(result);
			if (result != null && !result.isClosed()) {
				if (mData == null) {
					mData = new ArrayList<String>();
				}
				// Empties any earlier data so the sentinel is first and months follow in cursor
				// order.
				mData.removeAll(mData);
				mData.add(mFirstItem);
				result.moveToFirst();
				while (!result.isAfterLast()) {
					int index = result.getColumnIndex("submitTime");
					String submitTime = result.getString(index);
					if (!AppUtils.isEmpty(submitTime)) {
						// The month key is the first seven characters of submitTime; a non-empty
						// value shorter than seven throws. Repeated keys are skipped.
						String month = submitTime.substring(0, 7);
						if (!mData.contains(month)) {
							mData.add(month);
						}
					}
					result.moveToNext();
				}
				// Closed here because this cursor is not handed to an adapter.
				result.close();
				if (mListener != null) {
					mListener.onFilterValuesLoaded(mData);
				}
			}
		}
	}

	/**
	 * Starts with a null cursor and auto-requery on. bindView runs several provider queries per
	 * row on the UI thread.
	 */
	private class DraftListAdapter extends CursorAdapter {

		private LayoutInflater inflater = null;

		public DraftListAdapter(Context context) {
			super(context, null, true);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String serverTaskId = cursor
					.getString(cursor
							.getColumnIndex("serverTaskId"));

			getResources().getString(R.string.nothing);
			// Rows are recycled, so the tag is cleared before it is set, keeping another row's id
			// from lingering.
			view.setTag(null);
			if (!TextUtils.isEmpty(serverTaskId)) {
				String selection = "serverTaskId = '" + serverTaskId + "' ";
				ContentResolver cr = getContentResolver();
				// For taskFrom "2" the tag is a map of qpiId and serverTaskId from the task row;
				// for other values it is the TASK_INFO _id string set below. An empty serverTaskId
				// leaves the tag null.
				if ("2".equals(taskFrom)) {
					Cursor taskCursor = cr.query(QPIPhoneProvider.TASK_URI,
							null, selection, null, null);
					taskCursor.moveToFirst();
					if (!taskCursor.isAfterLast()) {
						String qpiId = taskCursor
								.getString(taskCursor
										.getColumnIndex("qpiId"));
						Map<String, String> tagMap = new HashMap<String, String>();
						if (!AppUtils.isEmpty(qpiId)) {
							tagMap.put("qpiId", qpiId);
						}
						if (!AppUtils.isEmpty(serverTaskId)) {
							tagMap.put("serverTaskId",
									serverTaskId);
						}
						view.setTag(tagMap);
					}
					taskCursor.close();
				}
				Cursor taskInfoCursor = cr.query(QPIPhoneProvider.TASK_INFO_URI,
						null, selection, null, null);
				if (taskInfoCursor != null && taskInfoCursor.getCount() > 0) {
					taskInfoCursor.moveToFirst();
					taskInfoCursor.getString(taskInfoCursor.getColumnIndex("qpiCode"));

					if (!"2".equals(taskFrom)) {
						view.setTag(taskInfoCursor
								.getString(taskInfoCursor
										.getColumnIndex("_id")));
					}
				}
				taskInfoCursor.close();
			}
			TextView time = (TextView) view.findViewById(R.id.tv_task_list_item_right);
			String t = cursor.getString(cursor
					.getColumnIndex("submitTime"));
			// Text longer than ten characters keeps characters 5 through 15, dropping a
			// five-character prefix and anything after position 15; shorter text is shown whole.
			if (t != null && t.length() > 10) {
				t = t.substring(5, 16);
			}
			time.setText(t);
			TextView title = (TextView) view.findViewById(R.id.tv_task_list_item_Title);
			String recordValue = cursor.getString(cursor
					.getColumnIndex("record"));
			if (AppUtils.isEmpty(recordValue)) {
				title.setText(getResources().getString(R.string.draft_no_record));
			} else {
				title.setText(recordValue);
			}
			Button deleteButton = (Button) view.findViewById(R.id.btn_delete);
			deleteButton
					.setOnClickListener(new DeleteClickListener());
			String serverTaskDetailId = cursor
					.getString(cursor
							.getColumnIndex("serverTaskDetailId"));
			// This id serves both DeleteClickListener and the select-mode result in
			// handleDraftClick.
			deleteButton.setTag(serverTaskDetailId);
			String selection = " serverTaskDetailId = '" + serverTaskDetailId
					+ "' ";
			ContentResolver cr = getContentResolver();
			Cursor attachmentCursor = cr.query(
					QPIPhoneProvider.TASK_ATTACHMENTS_URI,
					AppConstants.ATTACH_PROJECTION, selection, null, null);
			// All four slots are hidden first so a recycled row shows none of its earlier
			// thumbnails.
			int previewCount = 0;
			view.findViewById(R.id.img_preview1).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.img_preview2).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.img_preview3).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.img_preview4)
					.setVisibility(View.INVISIBLE);
			if (attachmentCursor != null && attachmentCursor.moveToFirst()) {
				while (!attachmentCursor.isAfterLast()) {
					// Columns are read by position in AppConstants.ATTACH_PROJECTION; a local path
					// wins over the URL, and an empty URL becomes null.
					String localPath = attachmentCursor.getString(4);
					String url = attachmentCursor.getString(5);
					int fileType = Integer.parseInt(attachmentCursor.getString(7));
					if (!AppUtils.isEmpty(localPath)) {
						url = localPath;
					} else if (AppUtils.isEmpty(url)) {
						url = null;
					}
					// Thumbnails are 3/16 of the screen width, for example 1080 * 3 / 16 = 202 px.
					int size = AppUtils.getScreenSize((Activity)context).width * 3 / 16;
					if (url != null) {
						// only photos are previewed
						if (fileType == 1) {
							ImageLoadTask task = null;
							previewCount++;
							// The n-th photo fills slot n; other file types do not take a slot.
							switch (previewCount) {
							case 1:
								task = new ImageLoadTask(
										url,
										(ImageView)view.findViewById(R.id.img_preview1),
										size, size);
								view.findViewById(R.id.img_preview1)
										.setVisibility(View.VISIBLE);
								break;
							case 2:
								task = new ImageLoadTask(
										url,
										(ImageView) view.findViewById(R.id.img_preview2),
										size, size);
								view.findViewById(R.id.img_preview2)
										.setVisibility(View.VISIBLE);
								break;
							case 3:
								task = new ImageLoadTask(
										url,
										(ImageView)view.findViewById(R.id.img_preview3),
										size, size);
								view.findViewById(R.id.img_preview3)
										.setVisibility(View.VISIBLE);
								break;
							case 4:
								task = new ImageLoadTask(
										url,
										(ImageView)view.findViewById(R.id.img_preview4),
										size, size);
								view.findViewById(R.id.img_preview4)
										.setVisibility(View.VISIBLE);
								break;
							default:
								break;
							}
							if(task != null) {
								task.execute();
							}
						}
					}
					// At most four photos are previewed.
					if (previewCount >= 4) {
						break;
					}
					attachmentCursor.moveToNext();
				}
			}
			if (attachmentCursor != null) {
				attachmentCursor.close();
			}
			if (previewCount == 0) {
				view.findViewById(R.id.ll_preview_images).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.ll_preview_images).setVisibility(View.VISIBLE);
			}
			((TextView) view.findViewById(R.id.tv_task_list_item_location)).setText("");
			view.findViewById(R.id.tv_task_list_item_location).setVisibility(View.INVISIBLE);
			String locationId = cursor.getString(cursor
					.getColumnIndex("devicePatrAddrIds"));
			// Stored under a key so the asynchronous name callbacks can check that the view still
			// shows the same row.
			view.setTag(R.id.draft_location_id, locationId);
			if (!AppUtils.isEmpty(locationId)) {
				String[] locationIds = locationId.split(",");
				for (String id : locationIds) {
					if (!AppUtils.isEmpty(id)) {
						// The "@06" suffix is removed before the lookup; the check below adds it
						// back.
						id = id.replace("@06", "");
						CheckPointNameTask task = new CheckPointNameTask(
								QPIDraftActivity.this, id,
								new CheckPointNameTask.OnCheckPointLoadedListener() {

									@Override
									public void onCheckPointLoaded(
											String checkPointCode,
											String checkPointId,
											String checkPointName) {
										String tempId = (String) view
												.getTag(R.id.draft_location_id);
										// A name is added only if the view's current id list holds
										// ",code@06", so results for a recycled row are dropped.
										// Names build up comma-separated, with duplicates skipped.
										if (tempId != null && tempId.contains("," + checkPointCode + "@06")) {
											TextView tv = (TextView) view.findViewById(R.id.tv_task_list_item_location);
											String text = tv.getText().toString();
											boolean isExist = false;
											if (!AppUtils.isEmpty(text)) {
												String temp[] = text.split(",");
												for (String t : temp) {
													if (!AppUtils.isEmpty(t)
															&& t.equals(checkPointName)) {
														isExist = true;
														break;
													}
												}
												if (!isExist) {
													text = text + ","+ checkPointName;
												}
											} else {
												text = checkPointName;
											}
											tv.setText(text);
											tv.setVisibility(View.VISIBLE);
										}
									}
								});
						task.execute();
					}
				}
			}
			if (shouldSelectDraft) {
				deleteButton.setVisibility(View.INVISIBLE);
			} else {
				deleteButton.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Asks for confirmation, then runs DeleteDraftTask on the id tagged on the button; an
		 * empty tag shows no dialog.
		 */
		class DeleteClickListener implements View.OnClickListener{

			@Override
			public void onClick(View v) {
				final String taskDetailId = (String) v.getTag();

				if (!AppUtils.isEmpty(taskDetailId)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							QPIDraftActivity.this);
					builder.setMessage(R.string.ok_to_delete_draft);
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									new DeleteDraftTask()
											.execute(taskDetailId);
								}
							});
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// User cancelled the dialog
									dialog.dismiss();
								}
							});
					AlertDialog d = builder.create();
					d.show();
				}

			}

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The inflater is fetched once and reused for every row.
			if (inflater == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			View view = inflater.inflate(R.layout.draft_list_item, parent,
					false);
			return view;
		}

	}

	/**
	 * onPreExecute shows a progress dialog, doInBackground deletes, and onPostExecute reports,
	 * reloads and dismisses the dialog.
	 */
	private class DeleteDraftTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			return deleteDraftRecords(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showDeleteResult(result);
		}

		/**
		 * Order: attachment files, attachment rows, read the detail and task scores, delete the
		 * detail rows, then for taskFrom "2" update the task score and possibly remove the parent
		 * task. Success means at least one detail row was deleted.
		 */
		protected Boolean deleteDraftRecords(String... params) {
			boolean success = false;
			if (params != null && params.length > 0) {
				int row = 0;
				String taskDetailId = params[0];
				String selection = "serverTaskDetailId='" + taskDetailId + "'";
				ContentResolver cr = getContentResolver();
				String columns[] = { "localPath" };
				Cursor cursor = cr.query(
						QPIPhoneProvider.TASK_ATTACHMENTS_URI, columns,
						selection, null, null);
				// Files are removed before their rows, while the local paths can still be read.
				if (cursor != null && !cursor.isClosed()) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						String path = cursor.getString(0);
						if (!AppUtils.isEmpty(path)) {
							File file = new File(path);
							if (file.exists()) {
								file.delete();
							}
						}
						cursor.moveToNext();
					}
					cursor.close();
					cr.delete(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
							selection, null);
				}
				// Read before the detail row is deleted, since the ids and scores come from it;
				// only the first row is used.
				cursor = cr.query(QPIPhoneProvider.DETAIL_AND_TASK_URI, null,
						selection, null, null);
				String taskId = null;
				String qpiId = null;
				double detailScore = 0;
				double taskScore = 0;
				double companyScore = 0;
				if (cursor != null && !cursor.isClosed()) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						taskId = cursor
								.getString(cursor
										.getColumnIndex("serverTaskId"));
						qpiId = cursor.getString(cursor
								.getColumnIndex("qpiId"));
						try {
							// A missing or unparsable value leaves detailScore at 0; taskScore is
							// reset to 0 the same way.
							detailScore = Double.parseDouble(cursor.getString(cursor.getColumnIndex("taskCompanyScore")));
						} catch (Exception e) {
							// keep the default score
						}
						try {
							taskScore = Double.parseDouble(cursor
									.getString(cursor
											.getColumnIndex("taskDetailScore")));
						} catch (Exception e) {
							taskScore = 0;
						}
						break;
					}
					cursor.close();
				} else {
					taskId = null;
					qpiId = null;
					detailScore = 0;
					taskScore = 0;
				}
				row = cr.delete(QPIPhoneProvider.TASK_DETAIL_URI, selection,
						null);
				// 如果是公司任务，记录项成功删除后，需要更新任务分数
				if (row > 0 && "2".equals(taskFrom) && !AppUtils.isEmpty(taskId)) {
					if (!AppUtils.isEmpty(qpiId)) {
						cursor = cr.query(
								QPIPhoneProvider.QPI_LIST_URI,
								new String[] {
										"companyScore",
										"score" },
								"qpiId='" + qpiId
										+ "'", null, null);
						if (cursor != null) {
							cursor.moveToFirst();
							if (!cursor.isAfterLast()) {
								// Prefers companyScore, falls back to score, and stays 0 if both
								// are empty.
								String s = cursor
										.getString(cursor.getColumnIndex("companyScore"));
								if (!AppUtils.isEmpty(s)) {
									companyScore = Double.parseDouble(s);
								} else {
									s = cursor.getString(cursor
											.getColumnIndex("score"));
									if (!AppUtils.isEmpty(s)) {
										companyScore = Double.parseDouble(s);
									}
								}
							}
							cursor.close();
						}
					}

					// 更新 qpi_task表里面的taskCompanyScore字段
					double totalScore = detailScore + taskScore;
					// Stores the smaller of the two. For example, detail 3 plus task 2 gives 5: a
					// companyScore of 10 becomes 5, while 4 stays 4. With no qpiId, companyScore
					// stays 0.
					if(!(totalScore > companyScore)) {
						companyScore = totalScore;
					}
					ContentValues values = new ContentValues();
					values.put(
							"taskCompanyScore",
							companyScore);
					selection = "serverTaskId = '"
							+ taskId + "'";
					cr.update(QPIPhoneProvider.TASK_URI, values, selection,
							null);
				}
				// 如果任务是已暂存，记录项删除成功后，需要判断是否可以删除这个任务
				if(row > 0 && !AppUtils.isEmpty(taskId)) {
					cursor = cr.query(QPIPhoneProvider.TASK_URI, null,
							"qpi_task.serverTaskId=? and qpi_task.sync=?", 
							new String[]{taskId, "4"}, null);
					// The parent task is removed only when it has sync "4" and no detail rows
					// remain for it.
					if(cursor != null && cursor.getCount() > 0) {
						cursor.close();
						cursor = cr.query(QPIPhoneProvider.TASK_DETAIL_URI, null, "serverTaskId=?", new String[]{taskId}, null);
						if(cursor ==null || cursor.getCount() <= 0) {
							cr.delete(QPIPhoneProvider.TASK_URI, "serverTaskId=?", new String[]{taskId});
						}
						if(cursor != null) {
							cursor.close();
						}
					}
					// Closes the task cursor when it matched no row and the branch above was
					// skipped.
					if(cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
				if (row > 0) {
					success = true;
				}
			}
			return success;
		}

		/**
		 * Runs whether or not the delete succeeded: toast, count broadcast, reload, then dismiss
		 * the progress dialog.
		 */
		protected void showDeleteResult(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				Toast.makeText(QPIDraftActivity.this,
						R.string.deletion_success, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(QPIDraftActivity.this,
						R.string.deletion_failed, Toast.LENGTH_LONG).show();
			}
			Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
			sendBroadcast(intent);
			refreshData();
			AppUtils.dismissDialog(progressDialog);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The previous dialog is passed in and the returned one is kept so showDeleteResult
			// can dismiss it.
			progressDialog = AppUtils.showProgressDialogById(
					QPIDraftActivity.this, R.string.please_wait_for_a_sec,
					R.string.deletion_in_progress, true, false,
					progressDialog);
		}

	}

	/**
	 * Same confirm-then-delete flow as DeleteClickListener, for any view whose tag holds a
	 * serverTaskDetailId.
	 */
	public void onDeleteClicked(View view) {
		final String taskDetailId = (String) view.getTag();
		if (!AppUtils.isEmpty(taskDetailId)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					QPIDraftActivity.this);
			builder.setMessage(R.string.ok_to_delete_draft);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();

							new DeleteDraftTask().execute(taskDetailId);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
							dialog.dismiss();
						}
					});
			AlertDialog d = builder.create();
			d.show();
		}
	}

	/**
	 * Reads only the first task row with this id; returns true when there is no row or its
	 * taskCompanyTaskId is empty.
	 */
	private boolean isWithoutCompanyTask(String serverTaskId) {
		String selection = "serverTaskId = '"
				+ serverTaskId + "' ";
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(QPIPhoneProvider.TASK_URI, null, selection,
				null, null);
		String taskCompanyTaskId = null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			taskCompanyTaskId = cursor.getString(cursor
					.getColumnIndex("taskCompanyTaskId"));
			break;
		}
		cursor.close();
		return AppUtils.isEmpty(taskCompanyTaskId);
	}

	/**
	 * Applies only while the title bar's main screen is shown. Both filters reset to their
	 * sentinels, then take the joined list stored under the sentinel key when that list is
	 * non-empty. The reload is skipped if a refresh is still pending.
	 */
	@Override
	public void onCommit(Map<String, List<String>> filterValues) {
		if (titleBar != null && titleBar.isMainScreenShown()) {
			fieldFilter = getResources()
					.getString(R.string.all_field);
			categoryFilter = getResources().getString(R.string.all_category);
			List<String> selectedList = filterValues
					.get(getResources().getString(R.string.all_field));
			if (selectedList != null && selectedList.size() > 0) {
				fieldFilter = AppUtils.joinQuoted(selectedList);
			}
			selectedList = filterValues.get(getResources().getString(
					R.string.all_category));
			if (selectedList != null && selectedList.size() > 0) {
				categoryFilter = AppUtils.joinQuoted(selectedList);
			}
			refreshData();
		}
	}

}
