/*
 * Shows a right-side drawer menu with four task lists and swaps the matching list fragment into
 * the content frame, with a task count shown beside each menu entry. onCreate sets up the menu
 * clicks and drawer animation, picks the first entry from the "activity_index" extra, registers a
 * broadcast receiver and starts a background count load. selectTab highlights one entry, clears
 * the other three and calls showFragment with an index from 0 to 3. curFragment keeps the fragment
 * shown last, and onActivityResult forwards results to it. The counts are loaded again whenever a
 * "REFRESH_TASK_NUMBER_ACTION" broadcast arrives, and onDestroy unregisters the receiver that
 * onCreate registered.
 */
package com.talvifen.verification.problem.activitys;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.activitys.IocActivity;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.pn.R;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.verification.data.TaskQueryHelper;
import com.talvifen.verification.problem.tasklist.ProblemTaskListFragment;
import com.talvifen.verification.project.task.DraftListFragment;
import com.talvifen.view.ioc.ViewInjection;
import com.nineoldandroids.view.ViewHelper;

/**
 * 问题追踪
 */
public class QPIProblemMainActivity extends IocActivity implements
        android.view.View.OnClickListener {
    @ViewInjection(viewId=R.id.drawer_layout)
    private DrawerLayout mDrawerLayout;
    @ViewInjection(viewId=R.id.pending_corrective_layout)
    private LinearLayout llPendingTask;
    @ViewInjection(viewId=R.id.tv_pending_corrective)
    private TextView tvPendingTask;
    @ViewInjection(viewId=R.id.problem_trace_layout)
    private LinearLayout llProblemTask;
    @ViewInjection(viewId=R.id.tvProblemTrace)
    private TextView tvProblemTask;
    @ViewInjection(viewId=R.id.problem_done_layout)
    private LinearLayout llDoneTask;
    @ViewInjection(viewId=R.id.tvDoneTask)
    private TextView tvDoneTask;
    @ViewInjection(viewId=R.id.draft_layout)
    private LinearLayout llDraftTask;
    @ViewInjection(viewId=R.id.tvDraftTask)
    private TextView tvDraftTask;
    /**
     * Set only by showFragment. It stays null until a tab has been selected, so it is null after
     * onCreate when moduleIndex is neither 0 nor 1.
     */
    private Fragment curFragment;
    /**
     * 1代表问题追踪Tab，0代表待办任务Tab,
     */
    private int moduleIndex = 0;
    /**
     * 右边按钮事件
     */
    private View.OnClickListener onRightBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view itself is passed on. selectTab compares it by identity with the
            // four layouts, so it acts only on those four views.
            selectTab(v);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_main);
        showLoading();
        initDrawer();
        Intent intent = getIntent();
        if (null != intent) {
            // Only 0 and 1 select a tab here. Any other value shows no fragment until the user
            // taps a menu entry.
            moduleIndex = intent.getIntExtra("activity_index", 0);
        }
        if (moduleIndex == 0) {
            selectTab(llPendingTask);
        } else if (moduleIndex == 1) {
            selectTab(llProblemTask);
        }
        // The receiver field is already set when the object is built, so the same instance is
        // registered here and unregistered in onDestroy.
        registerRefreshReceiver();
        refreshTaskCounts();
    }

    /**
     * 去除抽屉遮罩，设置右侧菜单的点击事件
     */
    private void showLoading() {
        // A transparent scrim keeps the main content from being darkened while the drawer is open.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        llPendingTask.setOnClickListener(onRightBarClickListener);
        llDraftTask.setOnClickListener(onRightBarClickListener);
        llProblemTask.setOnClickListener(onRightBarClickListener);
        llDoneTask.setOnClickListener(onRightBarClickListener);
    }

    public void onClick(View v) {
    }

    /**
     * 右边按钮
     */
    public void onBtnRightClicked(View v) {
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            mDrawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    /**
     * 中间按钮, 拍一张问题照片，直接跳转到拍照界面
     */
    public void onBtnMidClicked(View v) {
        // 去拍照
        Intent intent = new Intent(this, QPICameraActivity.class);
        intent.putExtra("IS_VIDEO", false);
    	// The camera result comes back with request code 280 through onActivityResult, which
    	// passes it to the list fragment shown now.
    	startActivityForResult(intent, 280);
    }

    /**
     * 初始化右侧抽屉菜单
     */
    private void initDrawer() {
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            /**
             * 抽屉滑动时平移主界面
             */
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                View view = mDrawerLayout.getChildAt(0);
                // Moves the content left by the part of the drawer that is showing. For example, a
                // 300 px drawer at slideOffset 0.5 gives -150 px, and fully open gives -300 px.
                // The pivot is set to the right edge at mid height.
                ViewHelper.setTranslationX(view, -drawerView.getMeasuredWidth() * slideOffset);
                ViewHelper.setPivotX(view, view.getMeasuredWidth());
                ViewHelper.setPivotY(view, view.getMeasuredHeight() / 2);
                view.invalidate();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for requests the activity starts itself, such as the camera request, reach the
        // shown list only through this call.
        curFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * 根据列表类型切换显示的Fragment，3为草稿
     */
    @SuppressLint("NewApi")
    public void showFragment(int index) {
        Fragment newFragment;
        // selectTab passes 0 for pending, 1 for problem trace, 2 for done and 3 for drafts. The
        // same index is put into the arguments, so ProblemTaskListFragment gets 0, 1 or 2.
        if (index == 3) {
            newFragment = new DraftListFragment();
        } else {
            newFragment = new ProblemTaskListFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putInt("PROBLEM_TASK_LIST_KEY", index);

        newFragment.setArguments(bundle);

        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace removes any fragment already in content_frame, and each call creates a new
        // fragment instance.
        fragmentManager.beginTransaction().replace(R.id.content_frame, newFragment).commit();
        curFragment = newFragment;

        // Close the drawer
        mDrawerLayout.closeDrawer(Gravity.RIGHT);
    }

    public void onBtnBackClicked(View v) {
        finish();

    }

    /**
     * 启用相应菜单
     */
    private void selectTab(View selectedCategory) {
        // 高亮选中的类型
        selectedCategory.setSelected(true);
        int selectedIndex;
        if (selectedCategory == llPendingTask) {
            selectedIndex = 0;
            llProblemTask.setSelected(false);
            llDoneTask.setSelected(false);
            llDraftTask.setSelected(false);
            showFragment(selectedIndex);
        } else if (selectedCategory == llProblemTask) {
            selectedIndex = 1;
            llPendingTask.setSelected(false);
            llDoneTask.setSelected(false);
            llDraftTask.setSelected(false);
            showFragment(selectedIndex);
        } else if (selectedCategory == llDoneTask) {
            selectedIndex = 2;
            llPendingTask.setSelected(false);
            llProblemTask.setSelected(false);
            llDraftTask.setSelected(false);
            showFragment(selectedIndex);
        } else if (selectedCategory == llDraftTask) {
            selectedIndex = 3;
            llPendingTask.setSelected(false);
            llProblemTask.setSelected(false);
            llDoneTask.setSelected(false);

            showFragment(selectedIndex);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is applied on every finish, including the back button.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    private void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("REFRESH_TASK_NUMBER_ACTION");
        registerReceiver(mBroadcastReceiver, filter);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("REFRESH_TASK_NUMBER_ACTION".equals(action)) {
                refreshTaskCounts();
            }
        }
    };

    private void refreshTaskCounts() {
        // Each refresh creates a new task, because the results are kept in that task's own array.
        new LoadCountTask().execute2();
    }

    private class LoadCountTask extends BackgroundTask<Void, String> {
        /**
         * Filled in the background and read in onPostExecute2. Slot 0 holds pending tasks, 1
         * drafts, 2 follow-up tasks and 3 problem tasks.
         */
        Integer[] numbers = new Integer[4];

        @Override
        protected void onPreExecute2() {
        }

        @Override
        protected String doInBackground2(Void... parms) {
            TaskQueryHelper queryHelper = new TaskQueryHelper(QPIProblemMainActivity.this);
            numbers[0] = queryHelper.countPendingTasks();
            numbers[1] = queryHelper.countDrafts();
            numbers[2] = queryHelper.countFollowUpTasks();
            numbers[3] = queryHelper.countProblemTasks(null);

            return null;
        }

        @Override
        protected void onPostExecute2(String result) {
            // Each label gets its count in brackets, for example "label (5)". The follow-up count
            // (slot 2) goes on the problem-trace entry, and the problem-task count (slot 3) goes
            // on the done entry.
            tvPendingTask.setText(getResources().getString(R.string.pending_corrective_task) + " (" + numbers[0] + ")");
            tvDraftTask.setText(getResources().getString(R.string.draft) + " (" + numbers[1] + ")");
            tvProblemTask.setText(getResources().getString(R.string.problem_track) + " (" + numbers[2] + ")");
            tvDoneTask.setText(getResources().getString(R.string.done_task) + " (" + numbers[3] + ")");
        }
    }
}
