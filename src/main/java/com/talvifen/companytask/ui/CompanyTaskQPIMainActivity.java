/*
 * Hosts the company-task inspection screen as a row of five tab layouts: pending, draft, problem
 * trace, done and all. Tapping a tab embeds the matching activity in the sliding menu body through
 * this ActivityGroup's LocalActivityManager. A background loader counts each box and writes the
 * counts into the tab labels. onCreate must run initViews first, then startSubActivity in its
 * pending branch, which copies the project, template id and company task id from the launching
 * intent into fields; only then does it start TaskCountLoader, whose queries read those fields and
 * propertyFilter.
 */
package com.talvifen.companytask.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIDoneTaskActivity;
import com.talvifen.ui.QPIDraftActivity;
import com.talvifen.ui.QPIProblemTrackActivity;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.ListFilter;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 检查模块主界面
 */
public class CompanyTaskQPIMainActivity extends ActivityGroup implements
		View.OnClickListener {
	/**
	 * Body of the sliding menu; startSubActivity swaps its single child for the decor view of the
	 * hosted activity.
	 */
	private ViewGroup tabcontent = null;
	private SlidingMenuView slidingMenuView = null;
	/**
	 * Filled from the launching intent by startSubActivity's pending branch, which also sets the
	 * template id and company task id below; the all-task branch rereads only the project. The
	 * count queries filter on these fields and child intents forward them.
	 */
	private ProjectInfo project = null;
	private String standardTemplateId = null;
	private String companyTaskId = null;
	/**
	 * Boolean extra key set to true when CompanyTaskQPIInfoActivity is opened for the all-task
	 * box, either embedded or as a standalone screen.
	 */
	public static final String SHOULD_SHOW_ALL_QPI_EXTRA = "SHOULD_SHOW_ALL_QPI_EXTRA";

	/**
	 * Built in initViews and reconfigured on every startSubActivity call; exposed through
	 * getBottomMenuPopFilter.
	 */
	private ListFilter bottomMenuPopFilter = null;
	private String curActivityName;
	/**
	 * Set only when the project has a non-empty property, and it keeps its old value when a later
	 * project has none; when set it narrows the trace, done and all counts.
	 */
	private String propertyFilter;
	/**
	 * Tab values compared with mCurrentIndex and passed to the filter's initForActivity; this
	 * class only relies on them being distinct.
	 */
	private final int PENDING_TASK_INDEX = 9;
	private final int DRAFT_INDEX = 1;
	private final int DONE_TASK_INDEX = 2;
	private final int ALL_TASK_INDEX = 10;
	private final int PROBLEM_TRACE_INDEX = 4;
	/**
	 * Starts at the pending value, so the first startSubActivity call from onCreate takes the
	 * branch that reads the launch extras.
	 */
	private int mCurrentIndex = PENDING_TASK_INDEX;
	private TextView tvPending = null;
	private LinearLayout pendingLayout = null;
	private TextView tvDraft = null;
	private LinearLayout draftLayout = null;
	private TextView tvDoneTask = null;
	private LinearLayout doneLayout = null;
	private TextView tvAllTask = null;
	private LinearLayout allTaskLayout = null;
	private TextView tvProblemTrace = null;
	private LinearLayout problemTraceLayout = null;
	/**
	 * The close action finishes the screen with the transition set in finish; the refresh action
	 * starts a new TaskCountLoader, which runs all four queries again.
	 */
	private BroadcastReceiver broadcaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("CLOSE QPI ACTIVITY BROADCAST ACTION".equals(action)) {
				finish();
			} else if ("REFRESH_TASK_NUMBER_ACTION".equals(action)) {
				new TaskCountLoader().execute();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_mission_qpi);
		initViews();
		// Called directly so the tab heights fit the current screen at start, not only after a
		// later configuration change; it needs the layouts found by initViews.
		onConfigurationChanged(getResources().getConfiguration());
		IntentFilter filter = new IntentFilter(
				"CLOSE QPI ACTIVITY BROADCAST ACTION");
		filter.addAction("REFRESH_TASK_NUMBER_ACTION");
		registerReceiver(broadcaseReceiver, filter);

		// Must run before the loader, because this pending-branch call fills the fields the count
		// queries read.
		startSubActivity(CompanyTaskQPIInfoActivity.class);
		// mCurrentIndex already holds the pending value, so this only marks the pending tab,
		// clears the others and snaps to screen 1 without loading the child again.
		onClick(pendingLayout);

		new TaskCountLoader().execute();
	}

	/**
	 * 统计各任务箱的任务数并更新显示
	 */
	private class TaskCountLoader extends AsyncTask<Void, Void, Integer[]> {
		/**
		 * Runs four provider queries and uses only their row counts. Results are, in order: draft,
		 * problem trace, done and all, with pending derived from them.
		 */
		@Override
		protected Integer[] doInBackground(Void... params) {
			Integer[] counts;
			counts = new Integer[5];

			String account = QPIApplication.getPreference("userAccount", "");
			// 草稿
			List<String> draftArgs = new ArrayList<String>();
			String selectionDraft = "qpi_detail.sync = '2' AND taskFrom IN ('2') AND qpi_detail.userAccount = ? ";
			draftArgs.add(account);

			// Each optional clause appends its ? and pushes its argument in the same order,
			// keeping placeholders and args aligned; reordering one without the other binds values
			// to the wrong columns.
			if (project != null) {
				// Drafts whose task row has a null project still count when a project is chosen.
				selectionDraft = selectionDraft
						+ " AND (qpi_task.project=?"
						+ " OR qpi_task.project IS NULL )";
				draftArgs.add(String.valueOf(project.getProjectName()));
			}
			if (!AppUtils.isEmpty(companyTaskId)) {
				selectionDraft = selectionDraft
						+ " AND (qpi_task.taskCompanyTaskId=?) ";
				draftArgs.add(companyTaskId);
			}

			ContentResolver contentResolver = CompanyTaskQPIMainActivity.this
					.getContentResolver();
			Cursor draft = contentResolver.query(QPIPhoneProvider.DETAIL_AND_TASK_URI,
					new String[] { "qpi_task.serverTaskId" },
					selectionDraft,
					draftArgs.toArray(new String[draftArgs.size()]), null);
			// Only the row count is used, which is why the projection is a single id column.
			counts[0] = draft.getCount();
			draft.close();

			// 问题跟踪：如果是由其他执行人分配给的则属于执行中问题跟踪
			List<String> traceArgs = new ArrayList<String>();
			// Trace rows were originally this account's but are inspected under another user name,
			// and have status '2'.
			String selectResultTrace = " ( inspector!=?"
					+ " AND originaluserAccount = ?"
					+ " ) AND status = '"
					+ String.valueOf(2)
					+ "'AND taskFrom IN ('2' )";
			// Order matches the selection: user name for inspector first, then account for
			// originaluserAccount.
			traceArgs.add(QPIApplication.getPreference("userName", ""));
			traceArgs.add(account);

			if (project != null) {
				selectResultTrace += " AND project=?";
				traceArgs.add(String.valueOf(project.getProjectName()));
			}
			if (!AppUtils.isEmpty(companyTaskId)) {
				selectResultTrace = selectResultTrace
						+ " AND (qpi_task.taskCompanyTaskId=?) ";
				traceArgs.add(companyTaskId);
			}
			if (!AppUtils.isEmpty(propertyFilter)) {
				selectResultTrace += " AND qpiproperty = ?";
				traceArgs.add(propertyFilter);
			}
			Cursor problemTrace = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI,
					new String[] { "qpi_task.serverTaskId" },
					selectResultTrace,
					traceArgs.toArray(new String[traceArgs.size()]), null);
			counts[1] = problemTrace.getCount();
			problemTrace.close();

			// 已完成
			List<String> doneArgs = new ArrayList<String>();
			// Done rows have status '3' and belong to the account as either current or original
			// owner, so the account is bound twice.
			String selectResultDone = "status = '"
					+ String.valueOf(3)
					+ "' AND taskFrom IN ('2') AND ( userAccount = ?"
					+ " OR originaluserAccount = ?"
					+ " ) ";
			doneArgs.add(account);
			doneArgs.add(account);
			if (project != null) {
				selectResultDone += " AND project=?";
				doneArgs.add(String.valueOf(project.getProjectName()));
			}
			if (!AppUtils.isEmpty(companyTaskId)) {
				selectResultDone = selectResultDone
						+ " AND (qpi_task.taskCompanyTaskId=?) ";
				doneArgs.add(companyTaskId);
			}
			if (!AppUtils.isEmpty(propertyFilter)) {
				selectResultDone = selectResultDone + " AND qpiproperty = ?";
				doneArgs.add(propertyFilter);
			}
			Cursor done = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI,
					new String[] { "qpi_task.serverTaskId" },
					selectResultDone,
					doneArgs.toArray(new String[doneArgs.size()]), null);
			counts[2] = done.getCount();
			done.close();

			// 全部
			List<String> totalArgs = new ArrayList<String>();
			// The all count comes from the QPI list rather than the task tables and takes rows
			// whose delFlag is '1' or null.
			String selection = " ( delFlag = '1' OR delFlag IS NULL )  ";
			if (!AppUtils.isEmpty(standardTemplateId)) {
				// bindInList adds the template args here, before the userId arg below, matching
				// the order of their placeholders.
				selection = selection
						+ " AND qpiStandardTemplateId in("
						+ bindInList(standardTemplateId, totalArgs) + ") ";
			}

			// When this preference is on, only rows with standardFlag '1' count toward all.
			boolean ifCompanyTaskQPIShouldBeSeparated = QPIApplication.sharedPreferences
					.getBoolean("IF_COMPANY_TASK_QPI_SHOULD_BE_SEPARATED",
							false);
			if (ifCompanyTaskQPIShouldBeSeparated) {
				selection = selection + " AND standardFlag='1'";
			}
			selection = selection
					+ " AND userId=?";
			totalArgs.add(QPIApplication.getPreference("userId", ""));
			if (!AppUtils.isEmpty(propertyFilter)) {
				selection += " AND qpiproperty = ?";
				totalArgs.add(propertyFilter);
			}
			Cursor total = contentResolver.query(QPIPhoneProvider.QPI_LIST_URI,
					new String[] { "qpiId" }, selection,
					totalArgs.toArray(new String[totalArgs.size()]), null);
			// Stored at index 3; index 4 is then derived as all minus trace minus done, e.g. 10 -
			// 3 - 2 = 5, without subtracting drafts.
			counts[3] = total.getCount();
			total.close();

			// 待检查
			counts[4] = counts[3] - counts[1] - counts[2];

			total.close();
			return counts;
		}

		/**
		 * Runs on the UI thread and writes each count after its resource label, e.g. a draft count
		 * of 3 shows the draft label followed by (3); index 1 goes to the trace tab and index 4 to
		 * the pending tab.
		 */
		@Override
		protected void onPostExecute(Integer[] integers) {
			super.onPostExecute(integers);
			String strItem = AppUtils
					.getResString(CompanyTaskQPIMainActivity.this,
							R.string.draft) + "(" + integers[0] + ")";
			tvDraft.setText(strItem);

			strItem = AppUtils.getResString(CompanyTaskQPIMainActivity.this,
					R.string.problem_trace) + "(" + integers[1] + ")";
			tvProblemTrace.setText(strItem);

			strItem = AppUtils.getResString(CompanyTaskQPIMainActivity.this,
					R.string.done_task) + "(" + integers[2] + ")";
			tvDoneTask.setText(strItem);

			strItem = AppUtils.getResString(CompanyTaskQPIMainActivity.this,
					R.string.all_task) + "(" + integers[3] + ")";
			tvAllTask.setText(strItem);

			strItem = AppUtils.getResString(CompanyTaskQPIMainActivity.this,
					R.string.pending_task) + "(" + integers[4] + ")";
			tvPending.setText(strItem);
		}
	}

	/**
	 * Turns a comma-separated list into one ? per item and appends each item to args in order, for
	 * splicing into an IN (...) clause. Items are trimmed and one pair of wrapping single quotes
	 * is dropped, e.g. "'a', b" yields "?,?" with args a and b.
	 */
	private String bindInList(String values, List<String> args) {
		StringBuilder placeholders = new StringBuilder();
		for (String value : values.split(",")) {
			String item = value.trim();
			// The length check keeps a lone ' from reaching substring(1, 0), which would throw.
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
	 * Finds the sliding menu, its body and the five tab layouts, and sets this activity as each
	 * tab's click listener; the filter is built here because startSubActivity uses it right after.
	 */
	private void initViews() {
		slidingMenuView = (SlidingMenuView) findViewById(R.id.sliding_menu_view);
		tabcontent = (ViewGroup) slidingMenuView.findViewById(R.id.sliding_body);

		bottomMenuPopFilter = new ListFilter(this);

		tvPending = (TextView) findViewById(R.id.tvPendingTask);
		pendingLayout = (LinearLayout) findViewById(R.id.pending_task_layout);
		pendingLayout.setOnClickListener(this);

		tvDraft = (TextView) findViewById(R.id.tvDraft);
		draftLayout = (LinearLayout) findViewById(R.id.draft_layout);
		draftLayout.setOnClickListener(this);

		tvProblemTrace = (TextView) findViewById(R.id.tvProblemTrack);
		problemTraceLayout = (LinearLayout) findViewById(R.id.problem_track_layout);
		problemTraceLayout.setOnClickListener(this);

		tvDoneTask = (TextView) findViewById(R.id.tvDone);
		doneLayout = (LinearLayout) findViewById(R.id.done_layout);
		doneLayout.setOnClickListener(this);

		tvAllTask = (TextView) findViewById(R.id.tvAllTask);
		allTaskLayout = (LinearLayout) findViewById(R.id.all_task_layout);
		allTaskLayout.setOnClickListener(this);
	}

	/**
	 * Builds the intent for the selected tab, configures the shared filter, starts the activity
	 * inside the group under its class name and shows its window in tabcontent.
	 */
	private void startSubActivity(Class<?> cls) {
		curActivityName = cls.getName();

		// mCurrentIndex must already hold the new tab value; onClick sets it before calling here.
		bottomMenuPopFilter.initForActivity(curActivityName, this.mCurrentIndex);
		Intent qpiInfoIntent;
		// Pending and all-task tabs both host CompanyTaskQPIInfoActivity under the same id, so the
		// old instance is destroyed before the new extras are used; the launching extras are
		// copied whole and task-from is overridden to "5".
		if (PENDING_TASK_INDEX == mCurrentIndex) {
			Intent intent = getIntent();
			project = (ProjectInfo) intent
					.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
			standardTemplateId = intent
					.getStringExtra("QPI_STANDARD_TEMPLATE_ID");
			companyTaskId = intent
					.getStringExtra("COMPANY TASK ID EXTRA NAME");
			Bundle extras = intent.getExtras();
			qpiInfoIntent = new Intent(CompanyTaskQPIMainActivity.this,
					CompanyTaskQPIInfoActivity.class);
			qpiInfoIntent.putExtras(extras);
			qpiInfoIntent.putExtra("QPI TASK FROM EXTRA NAME", "5");
			getLocalActivityManager().destroyActivity(cls.getName(), true);// 每次都创建新的
		} else if (ALL_TASK_INDEX == mCurrentIndex) {
			Intent intent = getIntent();
			project = (ProjectInfo) intent
					.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
			Bundle extras = intent.getExtras();
			qpiInfoIntent = new Intent(CompanyTaskQPIMainActivity.this,
					CompanyTaskQPIInfoActivity.class);
			qpiInfoIntent.putExtras(extras);
			qpiInfoIntent.putExtra(
					CompanyTaskQPIMainActivity.SHOULD_SHOW_ALL_QPI_EXTRA, true);
			qpiInfoIntent.putExtra("QPI TASK FROM EXTRA NAME", "5");
			getLocalActivityManager().destroyActivity(cls.getName(), true);// 每次都创建新的
		} else {
			// Draft, done and trace boxes get task-from "2", the current companyTaskId and
			// project, the menu hidden and the bottom menu shown.
			qpiInfoIntent = new Intent(this, cls);
			qpiInfoIntent.putExtra("QPI TASK FROM EXTRA NAME", "2");
			qpiInfoIntent.putExtra("COMPANY TASK ID EXTRA NAME",
					companyTaskId);
			qpiInfoIntent
					.putExtra(
							"COMPANY TASK SHOULD SHOW MENU EXTRA NAME",
							false);
			qpiInfoIntent.putExtra(
					"QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
			qpiInfoIntent
					.putExtra(
							"COMPANY_TASK_SHOULD_SHOW_BOTTOM_MENU",
							true);
		}
		if (project != null) {
			String property = project
					.getProjectProperty();
			if (!AppUtils.isEmpty(property)) {
				propertyFilter = property;
			}
		}
		// "2" matches the task-from value given to these boxes and the taskFrom clauses in the
		// count queries.
		bottomMenuPopFilter
				.loadSecondFilter("2");
		bottomMenuPopFilter.setProject(project);
		bottomMenuPopFilter.setStandardTemplateId(standardTemplateId);
		bottomMenuPopFilter.setCompanyTaskId(companyTaskId);

		String activityId = cls.getName();
		// The class name serves as the embedded activity's id, so calls for the same class address
		// the same record.
		Window window = getLocalActivityManager().startActivity(activityId,
				qpiInfoIntent);
		final View view = window.getDecorView();

		Activity activity = getLocalActivityManager().getActivity(activityId);
		// Every hosted class must implement FilterPopupWindow.FilterCommitListener, or this cast
		// throws ClassCastException.
		bottomMenuPopFilter.setTaskInterface((FilterPopupWindow.FilterCommitListener) activity);

		// Only one hosted view is shown at a time; focus is requested so the new view receives key
		// input.
		tabcontent.removeAllViews();
		tabcontent.addView(view);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
	}

	/**
	 * A screen height under 360 (as AppUtils reports it) gets compact tabs of 80 px with weight 1.
	 * Otherwise tabs are 120 px and keep their own weight, because setLayoutHeightWeight skips a
	 * weight of 0.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int height = 120;
		int weight = 0;
		if (360 > AppUtils.getScreenSize(this).height) {
			height = 80;
			weight = 1;
		}
		setLayoutHeightWeight(pendingLayout, height, weight);
		setLayoutHeightWeight(draftLayout, height, weight);
		setLayoutHeightWeight(problemTraceLayout, height, weight);
		setLayoutHeightWeight(doneLayout, height, weight);
		setLayoutHeightWeight(allTaskLayout, height, weight);
	}

	private void setLayoutHeightWeight(LinearLayout layout, int height,
			int weight) {
		// The cast requires each tab to sit in a LinearLayout; setting the params back triggers a
		// relayout.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) layout
				.getLayoutParams();
		param.height = height;
		if (weight > 0) {
			param.weight = weight;
		}
		layout.setLayoutParams(param);
	}

	public SlidingMenuView getSlidingMenuView() {
		return slidingMenuView;
	}

	public ListFilter getBottomMenuPopFilter() {
		return bottomMenuPopFilter;
	}

	/**
	 * 草稿箱
	 */
	public void onDraftLayoutClicked(View v) {
		startTaskActivity(QPIDraftActivity.class);
	}

	/**
	 * 跟踪箱
	 */
	public void onProblemTrackLayoutClicked(View v) {
		startTaskActivity(QPIProblemTrackActivity.class);
	}

	/**
	 * 完成箱
	 */
	public void onDoneLayoutClicked(View v) {
		startTaskActivity(QPIDoneTaskActivity.class);
	}

	/**
	 * 全部
	 */
	public void onAllTaskLayoutClicked(View v) {
		if (slidingMenuView.getCurrentScreen() != 1) {
			slidingMenuView.snapToScreen(1);
		}
		// Unlike the embedded all-task tab, this opens a standalone screen with the launching
		// extras and the all flag but no task-from override; project is reread from the launching
		// intent first.
		Intent intent = getIntent();
		project = (ProjectInfo) intent
				.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
		Bundle extras = intent.getExtras();
		Intent qpiInfoIntent = new Intent(CompanyTaskQPIMainActivity.this,
				CompanyTaskQPIInfoActivity.class);
		qpiInfoIntent.putExtras(extras);
		qpiInfoIntent.putExtra(SHOULD_SHOW_ALL_QPI_EXTRA, true);
		startActivity(qpiInfoIntent);
	}

	/**
	 * Starts cls as a full activity with the same extras the embedded draft, trace and done boxes
	 * get, minus the bottom-menu flag.
	 */
	private void startTaskActivity(Class<?> cls) {
		if (slidingMenuView.getCurrentScreen() != 1) {
			slidingMenuView.snapToScreen(1);
		}
		Intent qpiInfoIntent = new Intent(this, cls);
		qpiInfoIntent.putExtra("QPI TASK FROM EXTRA NAME", "2");
		qpiInfoIntent.putExtra("COMPANY TASK ID EXTRA NAME",
				companyTaskId);
		qpiInfoIntent.putExtra(
				"COMPANY TASK SHOULD SHOW MENU EXTRA NAME",
				false);
		qpiInfoIntent.putExtra(
				"QPI SELECTED PROJECT LIST ID EXTRA NAME", project);
		startActivity(qpiInfoIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; without it the receiver would leak past the
		// activity.
		unregisterReceiver(broadcaseReceiver);
	}

	@Override
	public void finish() {
		super.finish();
		// Set after super.finish so closing uses in_from_left and out_to_right; this also runs
		// when the close broadcast calls finish.
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * A branch reloads only when the tapped tab differs from mCurrentIndex, so tapping the current
	 * tab keeps its hosted activity. The index is set before startSubActivity because that method
	 * branches on it. Each branch then clears the other four tabs' selection and re-enables touch
	 * on the sliding menu.
	 */
	@Override
	public void onClick(View v) {
		// Snapping and selection happen for any view passed in, even one that matches no tab.
		this.slidingMenuView.snapToScreen(1);
		v.setSelected(true);
		if (v == this.pendingLayout) {
			if (this.PENDING_TASK_INDEX != this.mCurrentIndex) {
				this.mCurrentIndex = this.PENDING_TASK_INDEX;
				this.startSubActivity(CompanyTaskQPIInfoActivity.class);
			}
			this.draftLayout.setSelected(false);
			this.doneLayout.setSelected(false);
			this.allTaskLayout.setSelected(false);
			this.problemTraceLayout.setSelected(false);
			this.slidingMenuView.setIgnoreTouch(false);
		} else if (v == this.draftLayout) {
			if (this.DRAFT_INDEX != this.mCurrentIndex) {
				this.mCurrentIndex = this.DRAFT_INDEX;
				this.startSubActivity(QPIDraftActivity.class);
			}
			this.pendingLayout.setSelected(false);
			this.doneLayout.setSelected(false);
			this.allTaskLayout.setSelected(false);
			this.problemTraceLayout.setSelected(false);
			this.slidingMenuView.setIgnoreTouch(false);
		} else if (v == this.doneLayout) {
			if (this.DONE_TASK_INDEX != this.mCurrentIndex) {
				this.mCurrentIndex = this.DONE_TASK_INDEX;
				this.startSubActivity(QPIDoneTaskActivity.class);
			}
			this.pendingLayout.setSelected(false);
			this.draftLayout.setSelected(false);
			this.allTaskLayout.setSelected(false);
			this.problemTraceLayout.setSelected(false);
			this.slidingMenuView.setIgnoreTouch(false);
		} else if (v == this.allTaskLayout) {
			if (this.ALL_TASK_INDEX != this.mCurrentIndex) {
				this.mCurrentIndex = this.ALL_TASK_INDEX;
				this.startSubActivity(CompanyTaskQPIInfoActivity.class);
			}
			this.pendingLayout.setSelected(false);
			this.draftLayout.setSelected(false);
			this.doneLayout.setSelected(false);
			this.problemTraceLayout.setSelected(false);
			this.slidingMenuView.setIgnoreTouch(false);
		} else if (v == this.problemTraceLayout) {
			if (this.PROBLEM_TRACE_INDEX != this.mCurrentIndex) {
				this.mCurrentIndex = this.PROBLEM_TRACE_INDEX;
				this.startSubActivity(QPIProblemTrackActivity.class);
			}
			this.pendingLayout.setSelected(false);
			this.draftLayout.setSelected(false);
			this.doneLayout.setSelected(false);
			this.allTaskLayout.setSelected(false);
			this.slidingMenuView.setIgnoreTouch(false);
		}
	}

}
