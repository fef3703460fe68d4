/*
 * Shows one of three distribution task lists in a content frame, switched from a right-side drawer
 * whose tabs also show task counts. onCreate builds the views and drawer, selects the pending tab,
 * registers the count-refresh receiver and loads the counts. Selecting a tab puts a new
 * PaiFaTaskListFragment with list type 0, 1 or 2 into the frame and closes the drawer.
 * TaskCountLoader counts rows from the task provider for three selections and writes them into the
 * tab labels, and it runs again whenever the refresh broadcast arrives. Camera results go on to
 * whichever list fragment was shown last.
 */
package com.talvifen.verification.distribution.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.verification.distribution.fragment.PaiFaTaskListFragment;
import com.nineoldandroids.view.ViewHelper;

/**
 * 派发工单模块主界面，通过右侧导航条切换待处理、问题追踪、已完成工单
 */
public class QPIPaiFaMainActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * The fragment last passed to the fragment manager by showTaskList; onActivityResult forwards
	 * to it, so it must be set before any result can arrive, which the initial selectTaskTab call
	 * in onCreate ensures.
	 */
	private Fragment curFragment;
	private LinearLayout llPendingTask;
	private LinearLayout llProblemTask;
	private LinearLayout llDoneTask;
	private TextView tvPendingTask;
	private TextView tvProblemTask;
	private TextView tvDoneTask;
	private DrawerLayout mDrawerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paifa_main);
		initViews();
		initDrawer();
		// Must follow initViews: selectTaskTab compares against the tab layouts and showTaskList
		// closes the drawer through mDrawerLayout.
		selectTaskTab(llPendingTask);
		// Paired with unregisterReceiver in onDestroy.
		registerTaskReceiver();
		loadTaskCounts();
	}

	private void initViews() {

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// A transparent scrim leaves the main content undimmed while the drawer is open.
		mDrawerLayout.setScrimColor(Color.TRANSPARENT);

		llPendingTask = (LinearLayout) findViewById(R.id.pending_corrective_layout);
		tvPendingTask = (TextView) findViewById(R.id.tv_pending_corrective);
		llPendingTask.setOnClickListener(onRightBarClickListener);

		llProblemTask = (LinearLayout) findViewById(R.id.problem_trace_layout);
		tvProblemTask = (TextView) findViewById(R.id.tvProblemTrace);
		llProblemTask.setOnClickListener(onRightBarClickListener);

		llDoneTask = (LinearLayout) findViewById(R.id.problem_done_layout);
		tvDoneTask = (TextView) findViewById(R.id.tvDoneTask);
		llDoneTask.setOnClickListener(onRightBarClickListener);

	}

	public void onBtnRightClicked(View view) {
		if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			mDrawerLayout.closeDrawer(Gravity.RIGHT);
		} else {
			mDrawerLayout.openDrawer(Gravity.RIGHT);
		}
	}

	public void onBtnMidClicked(View view) {
		Intent intent = new Intent(this, QPICameraActivity.class);
		intent.putExtra("IS_VIDEO", false);
		// The result comes back through onActivityResult and is handed to the current list
		// fragment.
		startActivityForResult(intent, 280);
	}

	private void initDrawer() {
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerSlide(View viewDrawer, float slideOffSet) {
				// 获取屏幕内容的视图
				final View viewContent = mDrawerLayout.getChildAt(0);
				// Shifts the content left by the drawer width times the slide offset; for a 300px
				// drawer at offset 0.5 the content moves -150px and stays flush against the
				// drawer's edge.
				ViewHelper.setTranslationX(viewContent, -viewDrawer.getMeasuredWidth() * slideOffSet);
				// Pivot sits at the content's right edge, vertically centred.
				ViewHelper.setPivotX(viewContent, viewContent.getMeasuredWidth());
				ViewHelper.setPivotY(viewContent, viewContent.getMeasuredHeight() / 2);
				viewContent.invalidate();
			}

			@Override
			public void onDrawerStateChanged(int arg0) {
			}

			@Override
			public void onDrawerOpened(View arg0) {
			}

			@Override
			public void onDrawerClosed(View arg0) {
			}

		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		curFragment.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * 根据所选的导航条子项显示对应的工单列表
	 */
	@SuppressLint("NewApi")
    public void showTaskList(int listType) {
		// A fresh fragment on every call; replace discards the previous list and its state.
		Fragment fragment = new PaiFaTaskListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("PF_TASK_LIST_KEY", listType);
		fragment.setArguments(bundle);
		// commit only schedules the transaction, but curFragment is set immediately so forwarding
		// targets the new fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		curFragment = fragment;
		mDrawerLayout.closeDrawer(Gravity.RIGHT);
	}

	/**
	 * 返回按钮
	 */
	public void onBtnBackClicked(View view) {
		finish();
	}

	/**
	 * 点击右侧导航条切换不同工单显示
	 */
	private void selectTaskTab(View view) {
		// Exactly one tab stays highlighted; a view that is none of the three is marked selected
		// but no list is shown.
		view.setSelected(true);
		if (view == llPendingTask) {
			llProblemTask.setSelected(false);
			llDoneTask.setSelected(false);
			showTaskList(0);
		} else if (view == llProblemTask) {
			llPendingTask.setSelected(false);
			llDoneTask.setSelected(false);
			showTaskList(1);
		} else if (view == llDoneTask) {
			llPendingTask.setSelected(false);
			llProblemTask.setSelected(false);
			showTaskList(2);
		}
	}

	private View.OnClickListener onRightBarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectTaskTab(v);
		}
	};

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * 注册接收工单变更广播
	 */
	private void registerTaskReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("REFRESH_TASK_NUMBER_ACTION");
		registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * 接收工单数量变更广播
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("REFRESH_TASK_NUMBER_ACTION".equals(action)) {
				loadTaskCounts();

			}
		}
	};

	private void loadTaskCounts() {
		new TaskCountLoader().execute2();
	}

	private class TaskCountLoader extends BackgroundTask<Void, String> {
		/**
		 * Counts by index: 0 pending, 1 problem, 2 done; an entry stays null if its query yields
		 * no cursor, and the label then prints that null.
		 */
		Integer[] numbers = new Integer[3];

		@Override
		protected void onPreExecute2() {

		}

		@Override
		protected String doInBackground2(Void... params) {
			// Both values default to an empty string when no preference is stored, and the queries
			// are then run with empty arguments.
			String account = QPIApplication.getPreference("userAccount", "");
			String name = QPIApplication.getPreference("userName", "");

			// Pending: source 3 or 6, assigned to this account, inspector equal to the user's
			// name, status 2.
			String pendingTaskSelection = "(taskFrom='3' OR taskFrom='6') AND userAccount=? AND inspector=?"
					+ " AND status='" + String.valueOf(2) + "'";
			String[] pendingTaskArgs = { account, name };

			// Problem: same sources and status, inspector other than the user, and the account is
			// the original assignee, current assignee, or in the follow-up list.
			String problemTaskSelection = "(taskFrom='3' OR taskFrom='6') AND inspector != ? AND status='" + String.valueOf(2)
					+ "' AND (originaluserAccount = ? OR userAccount = ?"
					+ " OR taskFollowUpAccountList like ?)";
			// The commas in "%,account,%" make the match hit a whole list entry; account u7
			// matches ",u3,u7," but not ",u77,".
			String[] problemTaskArgs = { name, account, account, "%," + account + ",%" };

			// Done: status 3 for this account, with no inspector condition.
			String doneSelection = "(taskFrom='3' OR taskFrom='6') AND userAccount=? AND status='" + String.valueOf(3)
					+ "'";
			String[] doneArgs = { account };

			Cursor pendingTaskCursor = getContentResolver().query(QPIPhoneProvider.TASK_URI, null, pendingTaskSelection, pendingTaskArgs, null);
			if (pendingTaskCursor != null) {
				// Only the row count is used, so each cursor is closed straight after counting.
				numbers[0] = pendingTaskCursor.getCount();
				pendingTaskCursor.close();
			}
			Cursor problemTaskCursor = getContentResolver().query(QPIPhoneProvider.TASK_URI, null, problemTaskSelection, problemTaskArgs, null);
			if (problemTaskCursor != null) {
				numbers[1] = problemTaskCursor.getCount();
				problemTaskCursor.close();
			}

			Cursor doneTaskCursor = getContentResolver().query(QPIPhoneProvider.TASK_URI, null, doneSelection, doneArgs, null);
			if (doneTaskCursor != null) {
				numbers[2] = doneTaskCursor.getCount();
				doneTaskCursor.close();
			}
			// The result travels through the numbers field, not the return value.
			return null;
		}

		@Override
		protected void onPostExecute2(String result) {
			// Each label becomes its base string followed by the count in parentheses, such as
			// "text (4)".
			tvPendingTask.setText(getResources().getString(R.string.paifa_pending_task) + " (" + numbers[0] + ")");
			tvProblemTask.setText(getResources().getString(R.string.paifa_problem_task) + " (" + numbers[1] + ")");
			tvDoneTask.setText(getResources().getString(R.string.paifa_done_task) + " (" + numbers[2] + ")");
		}
	}
}
