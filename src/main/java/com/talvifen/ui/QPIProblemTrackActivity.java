/*
 * Lists the user's open quality-problem rectification tasks from the local content provider and
 * narrows them with five filter tabs: inspector, domain, project, origin and category. onResume
 * registers the broadcast receiver and calls loadTasks. loadTasks queries on a new thread and
 * hands the cursor to TaskListAdapter on the UI thread; each successful load then starts five
 * FilterOptionsLoader tasks that rebuild the tab option lists under the same filters. The filter
 * strings are shared fields: tab clicks, onCommit and onActivityResult write them, and both the
 * task query and the option queries splice them into their WHERE clauses. With activityType 254 a
 * row opens the task detail screen, and each row starts a TaskDetailLoader to fill its title. With
 * 255 the activity acts as a picker and returns the chosen task id and QPI code to its caller.
 */
package com.talvifen.ui;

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
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.Size;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.QpiDetail;
import com.talvifen.pn.R;
import com.talvifen.problem.QPIProblemMainActivity;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.security.ui.SafeMainActivity;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.ProgressRateDialog;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 质量问题跟踪处理
 */
@SuppressLint("NewApi")
public class QPIProblemTrackActivity extends BaseActivity implements MessageRunnable.MessageListener2, FilterPopupWindow.FilterCommitListener {
    private TitleBar titleBar = null; // 标题栏
    private TextView tvTitle = null; // 标题
    private View buttonLayout = null; // 工具栏
    private View contentLayout = null; // 内容显示区布局
    private ListView listView = null; // 固定内容列表
    private ListView contentListView = null; // 动态内容列表
    private CursorAdapter listViewAdapter = null; // 固定内容列表适配器
    private TextListAdapter contentListViewAdapter = null; // 动态内容列表适配器
    private View peopleLayout = null; // 人员筛选layout
    private TextView tvPeople = null; // 人员筛选
    private ImageView ivPeople = null; // 人员筛选图片
    private View majorLayout = null; // 专业筛选layout
    private TextView tvMajor = null; // 专业筛选
    private ImageView ivMajor = null; // 专业筛选图片
    private View itemLayout = null; // 项目筛选layout
    private TextView tvItem = null; // 项目筛选
    private ImageView ivItem = null; // 项目筛选图片
    private View sourceLayout = null; // 来源筛选layout
    private TextView tvSource = null; // 来源筛选
    private ImageView ivSource = null; // 来源筛选图片
    private View categoryLayout = null; // 类别筛选layout
    private TextView tvCategory = null; // 类别筛选
    private ImageView ivCategory = null; // 类别筛选图片
    /**
     * 17 means no filter panel is open. While the panel is open it holds 18 (domain), 19
     * (project), 20 (category), 23 (inspector) or 24 (origin), which tells handleContentItemClick
     * which filter field to write.
     */
    private int filterType = 17; // 筛选类型

    /**
     * The cursor last handed to listViewAdapter. It is replaced on every successful load, and
     * onDestroy closes it.
     */
    private Cursor tasks = null; // 整改任务cursor
    /**
     * Refers to one of the five option lists while a tab's panel is open; hideFilterContent sets
     * it back to null. The list is shared, not copied.
     */
    private ArrayList<String> contentDataSource = null; // 筛选内容数据源
    /**
     * A RESULT_OK for any of these three request codes makes onActivityResult broadcast
     * REFRESH_TASK_NUMBER_ACTION and does nothing else.
     */
    private static final int REQUEST_QPI_SATISFIED_ACTIVITY = 274;
    private static final int REQUEST_QPI_CORRECTIVE_ACTIVITY = 275;
    private static final int REQUEST_COMPANY_RECORD_ACTIVITY = 276;

    /**
     * Each of these filter fields holds either its matching all* label, meaning the filter is off,
     * or an SQL list fragment that is pasted verbatim inside IN ( ). The exception is
     * sourceFilter, which holds a raw value bound as a parameter.
     */
    private String peopelFilter = null; // 责任人筛选条件
    private String fieldFilter = null; // 专业筛选条件
    private String itemFilter = null; // 项目筛选条件
    private String sourceFilter = null; // 来源筛选条件
    private String categoryFilter = null; // 类别筛选条件
    /**
     * Set once in onCreate from the same resources as the initial filters. equals against these
     * labels decides whether a filter clause is added.
     */
    private String allPeople = null; // 全部人员
    private String allField = null; // 全部专业
    private String allProject = null; // 全部项目
    private String allSource = null; // 全部来源
    private String allCategory = null; // 全部类别
    private String mUserAccount = null;
    private String mUserName = null;

    /**
     * The detail screen is started with this code, and its RESULT_OK triggers a reload.
     */
    private static final int REQUEST_TASK_DETAIL = 16;// 任务详情

    /**
     * These lists are null until their FilterOptionsLoader finishes. Once filled, their first
     * entry is the matching all* label, followed by the distinct non-empty column values.
     */
    private ArrayList<String> peopleList = null; // 责任人列表
    private ArrayList<String> majorList = null; // 专业列表
    private ArrayList<String> itemList = null; // 项目列表
    private ArrayList<String> sourceList = null; // 来源列表
    private ArrayList<String> categoryList = null; // 类别列表

    private FilterOptionsLoader peopleFilterLoader = null; // 加载责任人列表
    private FilterOptionsLoader majorFilterLoader = null; // 加载专业列表
    private FilterOptionsLoader itemFilterLoader = null; // 加载项目列表
    private FilterOptionsLoader sourceFilterLoader = null; // 加载来源列表
    private FilterOptionsLoader categoryFilterLoader = null; // 加载类别列表

    /**
     * "2", "4" and "5" each select a different way of wiring the parent container in initViews and
     * add extra WHERE terms in queryTaskList. Any other value, including the default "0", takes
     * the fallback branch.
     */
    private String taskFrom = "0";
    private boolean shouldShowBottomMenu = false;
    /**
     * Cleared when activityType is 255. When false, the option button is hidden and side menus are
     * not reset or closed on clicks.
     */
    private boolean showMenu = true;
    /**
     * Rebuilt on every task query when taskFrom is "2". It maps each company task id found in the
     * result to its title.
     */
    private HashMap<String, String> taskMap = null;
    private QPIBottomMenuBar bottomMenuBar;
    private ProjectInfo project = null;
    private String companyTaskId = null;
    /**
     * 254 lets a row open the detail screen; 255 turns the activity into a picker that returns a
     * row. The intent can override the default.
     */
    private int activityType = 254;
    private String taskId = null;
    private String qpiTaskFrom = "0";
    private int type = -10;
    private String oriUser = null;
    private String relationship = null;
    private ProgressDialog mProgressDialog = null;
    private String projectId = null;
    private QpiDetail info = null;
    /**
     * In picker mode this task id is excluded from the results, so the task being edited cannot
     * pick itself.
     */
    private String taskIdNotInclude = "";
    /**
     * The localized "nothing" string. formatDeadline returns it for an empty deadline, and callers
     * compare against it to detect the absent case.
     */
    private String mNothing = null;
    private ProgressRateDialog mProgressRateDialog = null;
    private Button btnRight = null;
    /**
     * Set to true by queryTaskList when the QPI list table has rows for the current userId.
     */
    private boolean isHaveQPI = false;             //质量问题列表是否存在
    /**
     * Incremented on the UI thread each time a LoadTaskRunnable is created. A finished load whose
     * number no longer matches is discarded.
     */
    private int loadGeneration = 0; // 最近一次开始的加载序号
    /**
     * Set in onDestroy so that a load finishing afterwards closes its cursor instead of binding it
     * to a dead adapter.
     */
    private boolean destroyed = false;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts arrive only while the
     * activity is in the foreground. titleBar is looked up again if it is still null before the
     * two menu-closing actions use it.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) { // 关闭右侧功能栏
                if (titleBar == null) {
                    titleBar = (TitleBar) findViewById(R.id.title_bar);
                }
                titleBar.closeRightMenu();
            } else if ("CLOSE LEFT BAR BROADCAST ACTION".equals(action)) { // 关闭左侧功能栏
                if (titleBar == null) {
                    titleBar = (TitleBar) findViewById(R.id.title_bar);
                }
                titleBar.closeLeftMenu();
            } else if ("REFRESH DATA ACTION".equals(action)) {// 有新整改或已有的整改改变时刷新数据
                // Sent when a rectification is added or changed elsewhere; the list is reloaded
                // with the current filters.
                loadTasks();
            }
        }
    };

    /**
     * Must stay paired with registerReceivers in onResume. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Runs after onCreate and after every return to the screen, so the list is reloaded even when
     * a child activity returns no result.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceivers();
        loadTasks();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than RESULT_OK is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TASK_DETAIL:
                    loadTasks();
                    break;
                // Copies four filters out of extras keyed by the resource labels. sourceFilter is
                // left alone and no reload starts here; the next onResume, which follows the
                // result, runs it.
                case 1: // 筛选结果
                    fieldFilter = data.getStringExtra(getString(R.string.all_field));
                    itemFilter = data.getStringExtra(getString(R.string.all_project));
                    categoryFilter = data.getStringExtra(getString(R.string.all_category));
                    peopelFilter = data.getStringExtra(getString(R.string.all_people));
                    break;
                case REQUEST_QPI_SATISFIED_ACTIVITY:
                case REQUEST_QPI_CORRECTIVE_ACTIVITY:
                case REQUEST_COMPANY_RECORD_ACTIVITY:
                    Intent intent = new Intent();
                    intent.setAction("REFRESH_TASK_NUMBER_ACTION");
                    sendBroadcast(intent);
                    break;
                // A camera result is handed back to the title bar that started the capture.
                case 280: // 拍照结果
                    titleBar.handlePhotoResult(data);
                    break;
            }
        }
    }

    /**
     * The flag is set before the cursor is closed, so any load still in flight sees it and closes
     * its own cursor instead.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (tasks != null && !tasks.isClosed()) {
            tasks.close();
        }
    }

    /**
     * Filters start equal to their all* labels, so the first load applies no filter. The user
     * account and name are read after initViews, but still before onResume's first loadTasks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_track);
        mNothing = getResources().getString(R.string.nothing);
        peopelFilter = AppUtils.getResString(this, R.string.all_people);
        fieldFilter = AppUtils.getResString(this, R.string.all_field);
        itemFilter = AppUtils.getResString(this, R.string.all_project);
        sourceFilter = AppUtils.getResString(this, R.string.all_source);
        categoryFilter = AppUtils.getResString(this, R.string.all_category);
        allPeople = peopelFilter;
        allField = fieldFilter;
        allProject = itemFilter;
        allSource = sourceFilter;
        allCategory = categoryFilter;
        Intent i = getIntent();
        if (i != null) {
            // A missing or empty extra falls back to "0", the default branch in initViews and
            // queryTaskList.
            taskFrom = i.getStringExtra("QPI TASK FROM EXTRA NAME");
            if (AppUtils.isEmpty(taskFrom)) {
                taskFrom = "0";
            }
            shouldShowBottomMenu = i.getBooleanExtra("COMPANY_TASK_SHOULD_SHOW_BOTTOM_MENU", false);
            showMenu = i.getBooleanExtra("COMPANY TASK SHOULD SHOW MENU EXTRA NAME", true);
            project = (ProjectInfo) i.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
            companyTaskId = i.getStringExtra("COMPANY TASK ID EXTRA NAME");
            activityType = i.getIntExtra("QPI ACTIVITY TYPE EXTRA NAME", activityType);
            // Picker mode (255) forces the title bar menus off, whatever the intent asked for.
            if (255 == activityType) {
                showMenu = false;
            }
            taskIdNotInclude = i.getStringExtra("QPI TASK ID EXTRA NAME");
        }
        initViews();
        SharedPreferences pref = QPIApplication.sharedPreferences;
        mUserAccount = pref.getString("userAccount", null);
        mUserName = pref.getString("userName", null);
    }

    // 初始化视图
    private void initViews() {
        // The title bar and bottom bar are wired to the sliding menu and filter popup of whichever
        // container hosts this activity. Which container is expected depends on taskFrom; when
        // getParent is some other type, that wiring is skipped.
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        bottomMenuBar = (QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.GONE);
        if (titleBar != null) {
            titleBar.setTitle(R.string.problem_trace);

            // Company-task mode. The option button is shown, and the bottom bar stays visible only
            // when the intent asked for it and the parent is CompanyTaskQPIMainActivity.
            if ("2".equals(taskFrom)) {
                if (getParent() instanceof CompanyTaskMainActivity) {
                    CompanyTaskMainActivity parentActivity = (CompanyTaskMainActivity) getParent();
                    titleBar.setSlidingMenuView(parentActivity.getSlidingMenuView());
                }
                titleBar.hideCameraButton();
                titleBar.showOptionButton();
                if (!shouldShowBottomMenu) {
                    bottomMenuBar.setVisibility(View.GONE);
                } else {
                    if (getParent() instanceof CompanyTaskQPIMainActivity) {
                        CompanyTaskQPIMainActivity parentActivity = (CompanyTaskQPIMainActivity) getParent();
                        titleBar.setSlidingMenuView(parentActivity.getSlidingMenuView());
                        bottomMenuBar.setSlidingMenuView(parentActivity.getSlidingMenuView());
                        bottomMenuBar.setBottomMenuPopFilter(parentActivity.getBottomMenuPopFilter());
                        parentActivity.getBottomMenuPopFilter().setMenu(bottomMenuBar);
                    }
                }
            } else if ("5".equals(taskFrom)) {
                if (getParent() instanceof CompanyTaskQPIMainActivity) {
                    CompanyTaskQPIMainActivity parentActivity = (CompanyTaskQPIMainActivity) getParent();
                    titleBar.setSlidingMenuView(parentActivity.getSlidingMenuView());
                    titleBar.hideCameraButton();
                    bottomMenuBar.setSlidingMenuView(parentActivity.getSlidingMenuView());
                    bottomMenuBar.setBottomMenuPopFilter(parentActivity.getBottomMenuPopFilter());
                    parentActivity.getBottomMenuPopFilter().setMenu(bottomMenuBar);
                }
            } else if ("4".equals(taskFrom)) {
                if (getParent() instanceof SafeMainActivity) {
                    SafeMainActivity parentActivity = (SafeMainActivity) getParent();
                    titleBar.setSlidingMenuView(parentActivity.getSlidingMenuView());
                }
                titleBar.hideCameraButton();
                titleBar.hideOptionButton();
                bottomMenuBar.setVisibility(View.GONE);
            } else {
                titleBar.hideCameraButton();
                if (getParent() instanceof QPIMainActivity) {
                    QPIMainActivity parentActivity = (QPIMainActivity) getParent();
                    titleBar.setSlidingMenuView(parentActivity.getSlidingMenuView());
                    bottomMenuBar.setSlidingMenuView(parentActivity.getSlidingMenuView());
                    bottomMenuBar.setBottomMenuPopFilter(parentActivity.getBottomMenuPopFilter());
                    parentActivity.getBottomMenuPopFilter().setMenu(bottomMenuBar);
                } else if (getParent() instanceof QPIProblemMainActivity) {
                    QPIProblemMainActivity parentActivity = (QPIProblemMainActivity) getParent();
                    titleBar.setSlidingMenuView(parentActivity.getSlidingMenuView());
                    bottomMenuBar.setSlidingMenuView(parentActivity.getSlidingMenuView());
                    bottomMenuBar.setBottomMenuPopFilter(parentActivity.getBottomMenuPopFilter());
                    parentActivity.getBottomMenuPopFilter().setMenu(bottomMenuBar);
                }
            }
            if (!showMenu) {
                titleBar.findViewById(R.id.btnOption).setVisibility(View.INVISIBLE);
            }
        }

        // Gives the bottom bar the company task id and project it needs when hosted under
        // CompanyTaskQPIMainActivity, regardless of taskFrom.
        if (getParent() instanceof CompanyTaskQPIMainActivity) {
            bottomMenuBar.setCompanyTaskId(companyTaskId);
            bottomMenuBar.setProject(project);
        }

        // The camera button ends up hidden in every mode, even where a branch above did not hide
        // it.
        titleBar.hideCameraButton();

        tvTitle = (TextView) titleBar.findViewById(R.id.tvTitle);
        buttonLayout = findViewById(R.id.buttonLayout);
        buttonLayout.setVisibility(View.GONE);
        contentLayout = findViewById(R.id.contentLayout);
        peopleLayout = findViewById(R.id.people_layout);
        tvPeople = (TextView) findViewById(R.id.tvPeople);
        ivPeople = (ImageView) findViewById(R.id.peopleImage);
        majorLayout = findViewById(R.id.major_layout);
        tvMajor = (TextView) findViewById(R.id.tvMajor);
        ivMajor = (ImageView) findViewById(R.id.majorImage);
        itemLayout = findViewById(R.id.item_layout);
        tvItem = (TextView) findViewById(R.id.tvItem);
        ivItem = (ImageView) findViewById(R.id.itemImage);
        sourceLayout = findViewById(R.id.source_layout);
        tvSource = (TextView) findViewById(R.id.tvSource);
        ivSource = (ImageView) findViewById(R.id.sourcemage);
        tvSource.setText(R.string.source);
        categoryLayout = findViewById(R.id.category_layout);
        tvCategory = (TextView) findViewById(R.id.tvCategory);
        ivCategory = (ImageView) findViewById(R.id.categoryImage);
        // 初始化列表
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(listViewAdapter = new TaskListAdapter(this));
        listView.setOnItemClickListener(onItemClickListener);
        // Bottom padding keeps the last rows from sitting under the bottom bar when it is visible.
        if (bottomMenuBar.getVisibility() == View.VISIBLE) {
            listView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_menu_bar_height));
        }
        contentListView = (ListView) findViewById(R.id.contentListView);
        // contentDataSource is still null here, so the option list starts empty until a tab is
        // tapped.
        contentListView.setAdapter(contentListViewAdapter = new TextListAdapter(QPIProblemTrackActivity.this, contentDataSource));
        contentListView.setOnItemClickListener(onItemClickListener);

        // The picker gets a back button that returns RESULT_CANCELED, so the caller can tell a
        // cancel from a pick.
        if (activityType == 255) {
            titleBar.hideCameraButton();
            titleBar.hideMenuButton();
            titleBar.hideOptionButton();
            Button btnLeft = titleBar.getBtnLeft();
            btnLeft.setVisibility(View.VISIBLE);
            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }


        // Shared by onMessage for the download and sync progress messages. Its buttons are hidden,
        // so only those messages dismiss it.
        mProgressRateDialog = new ProgressRateDialog(this);
        mProgressRateDialog.setButtonsVisible(false);


    }

    /**
     * 列表点击事件：点击列表项进入二级页面
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Both list views share this listener and are told apart by the parent they report.
            if (parent == listView) {
                handleListItemClick(view, position, id);
            } else if (parent == contentListView) {
                handleContentItemClick(view, position, id);
            }
        }

        /**
         * 整改列表项点击
         */
        private void handleListItemClick(View view, int position, long id) {
            // The id passed on is the row id CursorAdapter reads from the cursor's _id column. The
            // menus are reset first so they are not left open behind the detail screen.
            if (254 == activityType) {
                if (titleBar != null && showMenu) {
                    titleBar.resetMenus();
                }

                Intent intent = new Intent(QPIProblemTrackActivity.this, QPIPendingTaskDetailActivity.class);
                intent.putExtra("qpi id extra name", id);
                intent.putExtra("COME_FROM_PROBLEM", true);
                startActivityForResult(intent, REQUEST_TASK_DETAIL);
                // When hosted in a container, the slide animation has to be set on the container,
                // which owns the window transition.
                if (getParent() == null) {
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } else {
                    getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            } else if (255 == activityType) {
                // Reads the tag and text that bindView put on the QPI number view in picker mode,
                // then finishes with RESULT_OK.
                TextView qpiNumberView = (TextView) view.findViewById(R.id.tv_task_list_item_QPINumber);
                String qpiId = (String) qpiNumberView.getTag();
                String qpiCode = qpiNumberView.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("QPI TASK ID EXTRA NAME", qpiId);
                intent.putExtra("QPI_CODE_EXTRA", qpiCode);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

        /**
         * 筛选条件点击
         */
        private void handleContentItemClick(View view, int position, long id) {
            // position indexes contentDataSource, the same list the adapter is showing, so both
            // must stay in step.
            String selection = contentDataSource.get(position);
            // A chosen value goes into the IN clauses as an SQL literal; the source, bound as a
            // parameter, and the "all" labels are stored as they are.
            if (filterType == 18) { // 专业
                // sqlEscapeString wraps the value in single quotes and doubles any embedded quote.
                // For example, ab'c becomes 'ab''c', and queryTaskList then builds domain IN
                // ('ab''c').
                fieldFilter = allField.equals(selection) ? selection : DatabaseUtils.sqlEscapeString(selection);
                tvMajor.setText(selection);
            } else if (filterType == 19) { // 项目
                itemFilter = allProject.equals(selection) ? selection : DatabaseUtils.sqlEscapeString(selection);
                tvItem.setText(selection);
            } else if (filterType == 20) { // 类别
                categoryFilter = allCategory.equals(selection) ? selection : DatabaseUtils.sqlEscapeString(selection);
                tvCategory.setText(selection);
            } else if (filterType == 23) { // 责任人
                peopelFilter = allPeople.equals(selection) ? selection : DatabaseUtils.sqlEscapeString(selection);
                tvPeople.setText(selection);
            } else if (filterType == 24) { // 来源
                sourceFilter = selection;
                tvSource.setText(selection);
            }
            // The reload starts before the panel is hidden. Hiding resets filterType to 17 and
            // clears the option list, after which the next click on the option list has nothing to
            // index.
            loadTasks();
            hideFilterContent(contentLayout);
        }
    };

    // 按钮监听
    public void onBtnRightClicked(View v) {

    }

    /**
     * 责任人筛选图标点击
     */
    public void onPeopleLayoutClicked(View v) {
        // updateFilterSelection toggles the panel first. The tab's option list and filterType are
        // then set so the next row tap is read as an inspector choice.
        updateFilterSelection(v);
        contentDataSource = peopleList;
        contentListViewAdapter.setDataSource(contentDataSource);
        filterType = 23;
    }

    /**
     * 专业筛选图标点击
     */
    public void onMajorLayoutClicked(View v) {
        updateFilterSelection(v);
        contentDataSource = majorList;
        contentListViewAdapter.setDataSource(contentDataSource);
        filterType = 18;
    }

    /**
     * 项目筛选图标点击
     */
    public void onItemLayoutClicked(View v) {

        updateFilterSelection(v);
        contentDataSource = itemList;
        contentListViewAdapter.setDataSource(contentDataSource);
        filterType = 19;

    }

    /**
     * 来源筛选图标点击
     */
    public void onSourceLayoutClicked(View v) {
        updateFilterSelection(v);
        contentDataSource = sourceList;
        contentListViewAdapter.setDataSource(contentDataSource);
        filterType = 24;
    }

    /**
     * 类别筛选图标点击
     */
    public void onCategoryLayoutClicked(View v) {
        updateFilterSelection(v);
        contentDataSource = categoryList;

        contentListViewAdapter.setDataSource(contentDataSource);
        filterType = 20;
    }

    /**
     * 更新筛选图标状态：被选中的图标颜色更新为蓝色，并显示或隐藏筛选内容区
     *
     * @param v 被点击的图标，为null时全部恢复为默认状态
     */
    private void updateFilterSelection(View v) {
        // A tab click first closes any open side menu: screen 0 is the left menu and screen 2 the
        // right. Every tab is then reset to black text and a gray arrow, and only the clicked tab
        // is highlighted when it is opening.
        SlidingMenuView slidingMenuView = titleBar.getSlidingMenuView();
        if (slidingMenuView != null && showMenu) {
            if (slidingMenuView.getCurrentScreen() == 0) {
                titleBar.closeLeftMenu();
            } else if (slidingMenuView.getCurrentScreen() == 2) {
                titleBar.closeRightMenu();
            }
        }
        Resources res = this.getResources();
        int colorBlack = res.getColor(android.R.color.black); // 黑色
        int colorBlue = res.getColor(R.color.side_bar_color_selected); // 淡蓝色

        tvPeople.setTextColor(colorBlack);
        tvMajor.setTextColor(colorBlack);
        tvItem.setTextColor(colorBlack);
        tvSource.setTextColor(colorBlack);
        tvCategory.setTextColor(colorBlack);

        ivPeople.setImageResource(R.drawable.arrow_down_gray);
        ivMajor.setImageResource(R.drawable.arrow_down_gray);
        ivItem.setImageResource(R.drawable.arrow_down_gray);
        ivSource.setImageResource(R.drawable.arrow_down_gray);
        ivCategory.setImageResource(R.drawable.arrow_down_gray);
        // v is null when called from hideFilterContent; only the reset and deselection run, so the
        // panel is not toggled again.
        if (v == null) {
            peopleLayout.setSelected(false);
            majorLayout.setSelected(false);
            itemLayout.setSelected(false);
            sourceLayout.setSelected(false);
            categoryLayout.setSelected(false);
        } else if (v == peopleLayout) {
            // Tapping the open tab again closes the panel. hideFilterContent calls back here with
            // null, which clears every tab's selected state.
            if (v.isSelected()) {
                v.setSelected(false);
                hideFilterContent(contentLayout);
            } else {
                v.setSelected(true);
                showView(contentLayout);
                tvPeople.setTextColor(colorBlue);
                ivPeople.setImageResource(R.drawable.arrow_down_sky_blue);
                majorLayout.setSelected(false);
                itemLayout.setSelected(false);
                sourceLayout.setSelected(false);
                categoryLayout.setSelected(false);
            }
        } else if (v == majorLayout) {
            if (v.isSelected()) {
                v.setSelected(false);
                hideFilterContent(contentLayout);
            } else {
                v.setSelected(true);
                showView(contentLayout);
                tvMajor.setTextColor(colorBlue);
                ivMajor.setImageResource(R.drawable.arrow_down_sky_blue);
                peopleLayout.setSelected(false);
                itemLayout.setSelected(false);
                sourceLayout.setSelected(false);
                categoryLayout.setSelected(false);
            }
        } else if (v == itemLayout) {
            if (v.isSelected()) {
                v.setSelected(false);
                hideFilterContent(contentLayout);
            } else {
                v.setSelected(true);
                showView(contentLayout);
                tvItem.setTextColor(colorBlue);
                ivItem.setImageResource(R.drawable.arrow_down_sky_blue);
                peopleLayout.setSelected(false);
                majorLayout.setSelected(false);
                sourceLayout.setSelected(false);
                categoryLayout.setSelected(false);
            }
        } else if (v == sourceLayout) {
            if (v.isSelected()) {
                v.setSelected(false);
                hideFilterContent(contentLayout);
            } else {
                v.setSelected(true);
                showView(contentLayout);
                tvSource.setTextColor(colorBlue);
                ivSource.setImageResource(R.drawable.arrow_down_sky_blue);
                peopleLayout.setSelected(false);
                majorLayout.setSelected(false);
                itemLayout.setSelected(false);
                categoryLayout.setSelected(false);
            }
        } else if (v == categoryLayout) {
            if (v.isSelected()) {
                v.setSelected(false);
                hideFilterContent(contentLayout);
            } else {
                v.setSelected(true);
                showView(contentLayout);
                tvCategory.setTextColor(colorBlue);
                ivCategory.setImageResource(R.drawable.arrow_down_sky_blue);
                peopleLayout.setSelected(false);
                itemLayout.setSelected(false);
                sourceLayout.setSelected(false);
                majorLayout.setSelected(false);
            }
        }
    }

    /**
     * 隐藏筛选内容区 1.将筛选内容区隐藏掉; 2.更新筛选图标状态，恢复为默认状态; 3.将筛选类型恢复为默认 4.清空动态内容显示ListView的数据源。
     *
     * @param v 筛选内容区
     */
    private void hideFilterContent(View v) {
        // The tabs are reset before the panel is hidden, then filterType and the option list are
        // cleared. The next row tap is ignored unless a tab is opened again.
        updateFilterSelection(null);
        v.setVisibility(View.GONE);
        filterType = 17;
        contentDataSource = null;
        contentListViewAdapter.setDataSource(contentDataSource);
    }

    /**
     * 注册广播接收者
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
        filter.addAction("CLOSE LEFT BAR BROADCAST ACTION");
        filter.addAction("REFRESH DATA ACTION");
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * 显示指定的视图。
     *
     * @param view 待显示的视图
     */
    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // With the filter panel open, back closes it and is consumed. Otherwise the key goes to
        // the container or the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the filter panel is open, the key closes it.
            if (contentLayout.getVisibility() == View.VISIBLE) {
                hideFilterContent(contentLayout);
                updateFilterSelection(null);
                ret = true;
            } else {
                // Hosted in a container, back stays consumed; the container decides.
                ret = getParent() != null || super.onKeyDown(keyCode, event);
            }
        } else {
            // Every key other than back gets the superclass handling.
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * 格式化问题的截止时间
     *
     * @param origin 原始截止时间
     * @param iv     逾期标志图片
     * @return 格式化后的截止时间，为空时返回"无"
     */
    private String formatDeadline(String origin, ImageView iv) {
        // origin must begin with a yyyy-MM-dd date and have at least ten characters. The first
        // five characters, year plus dash, are compared with the current time. A match returns
        // characters five to ten (MM-dd); otherwise it returns characters two to seven (yy-MM). An
        // empty origin returns mNothing.
        String dueTime = mNothing;
        if (!AppUtils.isEmpty(origin)) {
            String dateTime = AppUtils.getCurrentTime().substring(0, 10);
            // 同年的时间格式为"MM-dd"，否则为"yy-MM"
            String curYearMonth = dateTime.substring(0, 5);
            if (curYearMonth.equals(origin.substring(0, 5))) {
                dueTime = origin.substring(5, 10);
                String curMonthDay = dateTime.substring(5, 10);
            } else {
                dueTime = origin.substring(2, 7);
                String overYear = dateTime.substring(2, 7);
            }
        }
        return dueTime;
    }

    /**
     * 整改列表适配器
     */
    @SuppressLint("NewApi")
    private class TaskListAdapter extends CursorAdapter {

        /**
         * The holder is cached in each row view's tag by getViewHolder. This field only points at
         * the holder of the row most recently bound.
         */
        private LayoutInflater inflater = null;
        private ViewHolder holder;

        /**
         * Starts with no cursor; showTaskList supplies one through changeCursor. The true flag
         * asks CursorAdapter to requery on content changes.
         */
        public TaskListAdapter(Context context) {
            super(context, null, true);
        }

        class ViewHolder {
            TextView tv_item_left;
            TextView tv_item_middle;
            TextView tv_item_right;
            TextView tv_item_Title;
            Button btn_item_qualified;
            Button btn_item_rectification;
            ImageView iv_overdue;
            View v_task_list_item_vertical_line_left;
            TextView tv_read_status;
            CheckBox chkbox_submit;
            RelativeLayout rl_btn_gb;
            ImageView iv_unread;

            public ViewHolder(View convertView) {
                tv_item_left = (TextView) convertView.findViewById(R.id.tv_task_list_item_left);
                tv_item_middle = (TextView) convertView.findViewById(R.id.tv_task_list_item_middle);
                tv_item_right = (TextView) convertView.findViewById(R.id.tv_task_list_item_right);
                tv_item_Title = (TextView) convertView.findViewById(R.id.tv_task_list_item_Title);
                btn_item_qualified = (Button) convertView.findViewById(R.id.btn_task_list_item_qualified);
                btn_item_rectification = (Button) convertView.findViewById(R.id.btn_task_list_item_rectification);
                iv_overdue = (ImageView) convertView.findViewById(R.id.iv_overdue);
                v_task_list_item_vertical_line_left = convertView.findViewById(R.id.v_task_list_item_vertical_line_left);
                tv_read_status = (TextView) convertView.findViewById(R.id.tv_task_list_item_read_status);
                chkbox_submit = (CheckBox) convertView.findViewById(R.id.chkbox_submit);
                rl_btn_gb = (RelativeLayout) convertView.findViewById(R.id.rl_task_list_item_btn_gb);
                iv_unread = (ImageView) convertView.findViewById(R.id.iv_unread);
            }
        }

        /**
         * Row views are recycled, so the holder is built once per view and stored in its tag.
         * Later binds skip the findViewById calls.
         */
        private ViewHolder getViewHolder(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder(view);
                view.setTag(holder);
            }
            return holder;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            holder = getViewHolder(view);

            // The task id goes on the title view so that a TaskDetailLoader finishing later can
            // tell whether this row view still shows the same task.
            String taskId = cursor.getString(cursor.getColumnIndex("serverTaskId"));
            holder.tv_item_Title.setTag(taskId);

            Size size = AppUtils.getScreenSize(QPIProblemTrackActivity.this);

            ViewGroup.LayoutParams lp = holder.tv_item_Title.getLayoutParams();
            // The title is limited to two thirds of the screen width to leave room for the
            // deadline on the right.
            lp.width = size.width * 2 / 3;
            holder.tv_item_Title.setLayoutParams(lp);

            holder.rl_btn_gb.setVisibility(View.GONE);
            holder.tv_item_right.setVisibility(View.VISIBLE);
            String deadline = cursor.getString(cursor.getColumnIndex("taskDetailDeadLine"));
            deadline = formatDeadline(deadline, holder.iv_overdue);
            // When the list row has no deadline, this bind leaves the text alone. In browse mode
            // TaskDetailLoader then fills it from the task detail table.
            if (!mNothing.equals(deadline)) {
                holder.tv_item_right.setText(deadline);
            }

            holder.v_task_list_item_vertical_line_left.setVisibility(View.GONE);
            holder.tv_item_left.setVisibility(View.VISIBLE);
            holder.tv_item_left.setText(cursor.getString(cursor.getColumnIndex("inspector")));
            holder.tv_item_middle.setVisibility(View.GONE);
            holder.tv_read_status.setVisibility(View.GONE);

            String checkedFlag = cursor.getString(cursor.getColumnIndex("checkedFlag"));
            String readTime = cursor.getString(cursor.getColumnIndex("readTime"));
            // The unread icon is hidden once the task is marked checked ("1") or has any read
            // time.
            if ("1".equals(checkedFlag) || !AppUtils.isEmpty(readTime)) {
                holder.iv_unread.setVisibility(View.GONE);
            } else {
                holder.iv_unread.setVisibility(View.VISIBLE);
            }

            if (255 == activityType) {
                holder.btn_item_qualified.setVisibility(View.GONE);
                holder.btn_item_rectification.setVisibility(View.GONE);
                // The picker's row click returns this view's tag as the task id and its text as the
                // code, the task's QPI code (qpi_task holds only the qpiId).
                TextView qpiNumberView = (TextView) view.findViewById(R.id.tv_task_list_item_QPINumber);
                qpiNumberView.setTag(taskId);
                // Looks up the QPI code for the row's qpiId on the UI thread. No match gives an
                // empty code, and a null cursor leaves the previous text in place.
                Cursor qpi = getContentResolver().query(QPIPhoneProvider.QPI_LIST_URI, new String[]{"qpiCode"},
                        "qpiId=?", new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex("qpiId")))}, null);
                if (qpi != null) {
                    qpiNumberView.setText(qpi.moveToFirst() ? qpi.getString(0) : "");
                    qpi.close();
                }
            } else {
                ImageView iv_task_list_drift_status = (ImageView) view.findViewById(R.id.iv_task_list_drift_status);
                // THREAD_POOL_EXECUTOR lets the per-row detail queries run in parallel instead of
                // queuing on AsyncTask's serial default executor.
                new TaskDetailLoader(iv_task_list_drift_status, holder.tv_item_Title, taskId,holder.tv_item_right, deadline).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated rows are not attached to parent; ListView adds them itself.
            if (inflater == null) {
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            return inflater.inflate(R.layout.corrective_task_list_item, parent, false);
        }
    }

    /**
     * 加载整改任务。仅加载当前筛选条件下的整改。
     */
    protected void loadTasks() {
        // Every call starts a new thread, so overlapping loads can finish in any order. Only the
        // most recently started one is shown.
        new Thread(new LoadTaskRunnable()).start();
    }

    /**
     * Five fresh loaders are created on each call, because an AsyncTask can be executed only once.
     * Each one queries a single distinct column.
     */
    private void loadFilterOptions() {
        // One loader a tab. Each listener replaces its list when its query ends; a tab already
        // open keeps the list it was given on click.
        peopleFilterLoader = new FilterOptionsLoader(new String[]{"inspector"}, QPIPhoneProvider.TASK_DISTINCT_URI, allPeople,
                new QPIPendingTaskActivity.FilterValuesListener() {
                    @Override
                    public void onFilterValuesLoaded(ArrayList<String> data) {
                        peopleList = data;
                    }
                });
        peopleFilterLoader.execute();
        majorFilterLoader = new FilterOptionsLoader(new String[]{"domain"}, QPIPhoneProvider.TASK_DISTINCT_URI, allField,
                new QPIPendingTaskActivity.FilterValuesListener() {
                    @Override
                    public void onFilterValuesLoaded(ArrayList<String> data) {
                        majorList = data;
                    }
                });
        majorFilterLoader.execute();
        itemFilterLoader = new FilterOptionsLoader(new String[]{"project"}, QPIPhoneProvider.TASK_DISTINCT_URI, allProject,
                new QPIPendingTaskActivity.FilterValuesListener() {
                    @Override
                    public void onFilterValuesLoaded(ArrayList<String> data) {
                        itemList = data;
                    }
                });
        itemFilterLoader.execute();
        sourceFilterLoader = new FilterOptionsLoader(new String[]{"origin"}, QPIPhoneProvider.TASK_DISTINCT_URI, allSource,
                new QPIPendingTaskActivity.FilterValuesListener() {
                    @Override
                    public void onFilterValuesLoaded(ArrayList<String> data) {
                        sourceList = data;
                    }
                });
        sourceFilterLoader.execute();
        categoryFilterLoader = new FilterOptionsLoader(new String[]{"category"}, QPIPhoneProvider.TASK_DISTINCT_URI, allCategory,
                new QPIPendingTaskActivity.FilterValuesListener() {
                    @Override
                    public void onFilterValuesLoaded(ArrayList<String> data) {
                        categoryList = data;
                    }
                });
        categoryFilterLoader.execute();
    }

    /**
     * 子线程加载整改任务列表
     */
    private class LoadTaskRunnable implements Runnable {
        // Taken on the UI thread when loadTasks creates the runnable.
        private final int generation = ++loadGeneration;
        /**
         * The query runs on the worker thread. Binding, and the option reload that follows, happen
         * on the UI thread because they touch views and adapter state.
         */
        @Override
        public void run() {
            final TaskListLoader loadProblemTrack = new TaskListLoader();
            final Cursor result = loadProblemTrack.queryTaskList();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A result from a superseded load, or one that arrives after onDestroy, is
                    // closed here. Nothing else owns it, so skipping the close would leak it.
                    if (destroyed || generation != loadGeneration) {
                        if (result != null) {
                            result.close();
                        }
                        return;
                    }
                    loadProblemTrack.showTaskList(result);
                }
            });
        }
    }

    /**
     * 加载整改任务列表。
     */
    private class TaskListLoader extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryTaskList(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            showTaskList(result);
        }

        /**
         * Builds the WHERE clause step by step. The base clause keeps status '2' tasks that are
         * not closed ('1' or '2', with NULL allowed) and whose taskFrom is not '3'. Mode terms,
         * the five filters and the user terms are then added, joined by AND. Literal filters are
         * spliced into the string; the other values are added to selectionArgs in the same order
         * as their placeholders.
         */
        protected Cursor queryTaskList(Void... params) {
            String where = "";
            List<String> selectionArgs = new ArrayList<String>();
            // Checks whether the QPI list has any rows for the stored userId and records the
            // answer in isHaveQPI. The cursor is closed before the main query.
            Cursor findResult = getContentResolver().query(QPIPhoneProvider.QPI_LIST_URI, null, "userId=?", new String[]{String.valueOf(QPIApplication.getPreference("userId",""))}, null);
            if (findResult!=null){
                if (findResult.getCount()>0){
                   isHaveQPI = true;
                }
                findResult.close();
            }
            where = "status = '" + String.valueOf(2) + "' AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL )";
            where = where + " AND taskFrom != '3'";
            // Company-task mode can narrow by project name and by company task id, each only when
            // that value is present.
            if ("2".equals(taskFrom)) {
                if (project != null) {
                    where = where + " AND (project=?)";
                    selectionArgs.add(String.valueOf(project.getProjectName()));
                }
                if (!AppUtils.isEmpty(companyTaskId)) {
                    where = where + " AND (qpi_task.taskCompanyTaskId=?) ";
                    selectionArgs.add(companyTaskId);
                }
            } else if ("4".equals(taskFrom)) {
                where += " AND problemMoudle = '1' ";
            }
            // For example, peopelFilter 'u1','u2' adds AND inspector IN ('u1','u2'). Left at
            // allPeople, no clause is added.
            if (!allPeople.equals(peopelFilter)) { // 责任人
                if (!AppUtils.isEmpty(where)) {
                    where += " AND ";
                }
                where += " inspector IN (" + peopelFilter + ")";
            }

            if (!allField.equals(fieldFilter)) { // 专业
                if (where != "") {
                    where += " AND ";
                }
                where += " qpi_task.domain IN (" + fieldFilter + ")";
            }
            if (!allProject.equals(itemFilter)) { // 项目
                if (!AppUtils.isEmpty(where)) {
                    where += " AND ";
                }
                where += " project IN (" + itemFilter + ")";
            }
            // Origin is the only filter bound as a parameter, which is why its value is kept
            // unescaped in handleContentItemClick.
            if (!allSource.equals(sourceFilter)) { // 来源

                if (where != "") {
                    where += " AND ";
                }
                where += " origin = ?";
                selectionArgs.add(String.valueOf(sourceFilter));
            }
            if (!allCategory.equals(categoryFilter)) { // 类别
                if (!AppUtils.isEmpty(where)) {
                    where += " AND ";
                }
                where += " qpi_task.category IN (" + categoryFilter + ")";

            }
            // The base clause is never empty, so the user-specific part below is always joined
            // with AND.
            if (!AppUtils.isEmpty(where)) {
                where += " AND ";
            }
            // In browse mode, "5" keeps tasks the user inspects or originated. The default keeps
            // tasks inspected by others, plus the user's own tasks that have a maintain task whose
            // status is not '4', and it also requires the user to be originator, account holder or
            // in the follow-up list.
            if (activityType == 254) {
                if ("5".equals(taskFrom)) {
                    where = where + " ( inspector = ? OR originaluserAccount = ? ) ";
                    selectionArgs.add(String.valueOf(mUserName));
                    selectionArgs.add(String.valueOf(mUserAccount));
                } else {
                    where = where + " ((inspector != ?) OR (inspector = ? AND taskMaintainTaskId != '' AND taskMaintainTaskId NOT NULL AND taskMaintainTaskStatus != '4')) AND (originaluserAccount = ? OR userAccount = ? OR taskFollowUpAccountList like ?)";
                    selectionArgs.add(String.valueOf(mUserName));
                    selectionArgs.add(String.valueOf(mUserName));
                    selectionArgs.add(String.valueOf(mUserAccount));
                    selectionArgs.add(String.valueOf(mUserAccount));
                    // The LIKE pattern only matches an account with a comma on each side. A list
                    // stored as ,u1,u2, matches u2, but u1,u2 without the outer commas does not
                    // match u1.
                    selectionArgs.add("%," + mUserAccount + ",%");
                }
            } else if (activityType == 255) {
                where = where + "inspector= ? ";
                selectionArgs.add(String.valueOf(mUserName));
                if (!AppUtils.isEmpty(taskIdNotInclude)) {
                    where = where + " AND serverTaskId <> ? ";
                    selectionArgs.add(taskIdNotInclude);
                }
            }

            final String SORT_ORDER = "taskDetailDeadLine ASC";
            Cursor c = getContentResolver().query(QPIPhoneProvider.TASK_URI, null, where, selectionArgs.toArray(new String[selectionArgs.size()]), SORT_ORDER);
            // Company-task mode walks the result to collect each non-empty company task id. It
            // builds one placeholder per id, so three ids give companyTaskId in (?,?,?), and fills
            // taskMap with the matching titles.
            if ("2".equals(taskFrom)) {
                if (taskMap != null) {
                    taskMap.clear();
                } else {
                    taskMap = new HashMap<String, String>();
                }
                if (c != null && !c.isClosed()) {
                    List<String> taskIdList = new ArrayList<String>();
                    StringBuilder taskIds = new StringBuilder();
                    boolean isFirst = true;
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        String ctaskId = c.getString(c.getColumnIndex("taskCompanyTaskId"));
                        if (AppUtils.isEmpty(ctaskId)) {
                            c.moveToNext();
                            continue;
                        }
                        if (!isFirst) {
                            taskIds.append(",?");
                        } else {
                            taskIds.append("?");
                            isFirst = false;
                        }
                        taskIdList.add(ctaskId);
                        c.moveToNext();
                    }
                    String where2 = "companyTaskId in (" + taskIds + ")";
                    Cursor cc = getContentResolver().query(QPIPhoneProvider.COMPANY_TASK_URI, new String[]{"companyTaskId", "companyTaskTitle"}, where2, taskIdList.toArray(new String[taskIdList.size()]), null);
                    if (cc != null && !cc.isClosed()) {
                        cc.moveToFirst();
                        while (!cc.isAfterLast()) {
                            String comTaskId = cc.getString(cc.getColumnIndex("companyTaskId"));
                            if (!AppUtils.isEmpty(comTaskId)) {
                                String taskTitle = cc.getString(cc.getColumnIndex("companyTaskTitle"));
                                taskMap.put(comTaskId, taskTitle);
                            }

                            cc.moveToNext();
                        }
                        cc.close();
                    }
                    // The loop leaves the cursor after the last row; this steps back onto it. The
                    // adapter positions the cursor itself when binding.
                    c.moveToPrevious();
                }
            }
            return c;
        }

        /**
         * A null or closed result is ignored, so the list keeps its previous rows and the option
         * lists are not reloaded. changeCursor closes the cursor it replaces.
         */
        protected void showTaskList(Cursor result) {
            super.onPostExecute(result);
            if (result != null && !result.isClosed()) {
                tasks = result;
                listViewAdapter.changeCursor(tasks);
                // The filter options follow each reload, so they match the filters just applied.
                loadFilterOptions();
            }
        }
    }



    /**
     * 获取整改任务详细信息。 包括任务描述以及时间。
     */
    private class TaskDetailLoader extends AsyncTask<Void, Void, Boolean> {
        /**
         * Captured per row so that applyTaskDetail can verify the row view still shows this task
         * before writing into it.
         */
        private String taskId = null;
        private ImageView iv = null;
        private TextView tvTitleDesc = null;
        private String titleDesc = null;
        private TextView tvRightTime;
        private String taskDeadTime;
        private String deadline;

        public TaskDetailLoader(ImageView iv, TextView tvTitleDesc, String taskId, TextView tvRightTime, String deadline) {
            this.taskId = taskId;
            this.iv = iv;
            this.tvTitleDesc = tvTitleDesc;
            this.tvRightTime = tvRightTime;
            this.deadline = deadline;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return queryTaskDetail(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            applyTaskDetail(result);
        }

        /**
         * Reads the record text and deadline from the task's first detail entry, if one exists.
         * The returned flag is true when any detail row for the task has sync '2'.
         */
        protected Boolean queryTaskDetail(Void... params) {
            ContentResolver cr = getContentResolver();
            Cursor cs = cr.query(QPIPhoneProvider.TASK_DETAIL_URI,
                    new String[]{"record", "taskDeadline"},
                    "serverTaskId=? AND taskDetailIsFirst= '1'", new String[]{taskId}, null);
            if (cs != null) {
                cs.moveToFirst();
                if (!cs.isAfterLast()) {
                    String column = "record";
                    int index = cs.getColumnIndex(column);
                    titleDesc = cs.getString(index);
                    column = "taskDeadline";
                    index = cs.getColumnIndex(column);
                    taskDeadTime = cs.getString(index);
                }
                cs.close();
            }
            boolean result = false;
            Cursor cursor = cr.query(QPIPhoneProvider.TASK_DETAIL_URI, new String[]{"serverTaskId"}, "serverTaskId=? AND sync=?", new String[]{taskId, "2"}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    result = true;
                }
                cursor.close();
            }
            return result;
        }

        protected void applyTaskDetail(Boolean result) {
            super.onPostExecute(result);
            // 行视图已被复用给其他任务时不更新
            Object boundId = tvTitleDesc.getTag();
            // Compares the task id against the tag bindView last set. A mismatch means the row was
            // recycled for another task, and writing now would show this task's data in that row.
            if (taskId == null ? boundId != null : !taskId.equals(boundId)) {
                return;
            }
            // Without a record text, the title falls back to the rectification hint string.
            if (!AppUtils.isEmpty(titleDesc)) {
                tvTitleDesc.setText(titleDesc);
            } else {
                tvTitleDesc.setText(R.string.task_record_hint_rectification);
            }
            // 列表中没有截止时间时，使用任务详情中的截止时间
            if (mNothing.equals(deadline)) {
                taskDeadTime = formatDeadline(taskDeadTime, iv);
                tvRightTime.setText(taskDeadTime);
            }
        }


    }

    /**
     * 加载筛选选项。相关选项包括责任人、专业、项目、来源和类别。
     */
    private class FilterOptionsLoader extends AsyncTask<Void, Void, Cursor> {
        /**
         * Each instance queries one distinct column and passes the collected values to its
         * listener. The list's first entry is mFirstItem.
         */
        private Uri mUri;
        private String mFirstItem;
        private String[] mProjection;
        QPIPendingTaskActivity.FilterValuesListener mListener;
        ArrayList<String> mData;

        public FilterOptionsLoader(String[] projection, Uri uri, String firstItem,
                                   QPIPendingTaskActivity.FilterValuesListener listener) {
            mProjection = projection;
            mUri = uri;
            mFirstItem = firstItem;
            mListener = listener;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryFilterOptions(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            collectFilterOptions(result);
        }


        /**
         * Uses the same open-task base clause and the same five filter clauses as queryTaskList.
         * The user restriction here is only inspector or originator, and there are no taskFrom or
         * activityType terms, so the options can differ from the rows actually listed.
         */
        protected Cursor queryFilterOptions(Void... params) {
            String where = "status = '" + String.valueOf(2) + "' AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL )";
            List<String> selectionArgs = new ArrayList<String>();
            // Without a stored account, no user restriction is added and options come from every
            // open task.
            if (mUserAccount != null) {
                if (!AppUtils.isEmpty(where)) {
                    where += " AND ";
                }
                where = where + " (inspector=? OR originaluserAccount = ? ) ";
                selectionArgs.add(String.valueOf(mUserName));
                selectionArgs.add(mUserAccount);
            }
            if (!allPeople.equals(peopelFilter)) { // 责任人
                if (!AppUtils.isEmpty(where)) {
                    where += " AND ";
                }
                where += " inspector IN (" + peopelFilter + ")";
            }
            if (!allField.equals(fieldFilter)) { // 专业
                if (where != "") {
                    where += " AND ";
                }
                where += " qpi_task.domain IN (" + fieldFilter + ")";
            }
            if (!allProject.equals(itemFilter)) { // 项目
                if (!AppUtils.isEmpty(where)) {
                    where += " AND ";
                }
                where += " project IN (" + itemFilter + ")";
            }
            if (!allSource.equals(sourceFilter)) { // 来源
                if (where != "") {
                    where += " AND ";
                }
                where += " origin = ?";
                selectionArgs.add(String.valueOf(sourceFilter));
            }
            if (!allCategory.equals(categoryFilter)) { // 类别
                if (!AppUtils.isEmpty(where)) {
                    where += " AND ";
                }
                where += " qpi_task.category IN (" + categoryFilter + ")";
            }
            Cursor c = getContentResolver().query(mUri, mProjection, where, selectionArgs.toArray(new String[selectionArgs.size()]), null);
            return c;
        }

        /**
         * Rebuilds mData with the all label first. Then come the non-empty values in cursor order,
         * with repeats dropped by a contains check, so a column with values b,a,b,empty gives
         * [label, b, a]. The cursor is closed before the listener gets the list.
         */
        protected void collectFilterOptions(Cursor result) {
            super.onPostExecute(result);
            if (mData == null) {
                mData = new ArrayList<String>();
            }
            mData.removeAll(mData);
            mData.add(mFirstItem);
            result.moveToFirst();
            while (!result.isAfterLast()) {
                String item = result.getString(0);
                if (!AppUtils.isEmpty(item) && !mData.contains(item)) {
                    mData.add(item);
                }
                result.moveToNext();
            }
            result.close();
            if (mListener != null) {
                mListener.onFilterValuesLoaded(mData);
            }
        }
    }


    /**
     * Sets the panel visible again when it already was, so it stays open across the configuration
     * change handled here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (contentLayout.getVisibility() == View.VISIBLE) {
            showView(contentLayout);
        }
    }

    /**
     * 点击提交的处理方法
     */
    @Override
    public void onCommit(Map<String, List<String>> filters) {

        fieldFilter = getString(R.string.all_field);
        categoryFilter = getString(R.string.all_category);
        peopelFilter = getString(R.string.all_people);
        itemFilter = getString(R.string.all_project);

        List<String> all_field = filters.get(getResources().getString(R.string.all_field));
        if (all_field != null && all_field.size() > 0) {
            // The joined value is placed verbatim inside IN ( ) by queryTaskList and
            // queryFilterOptions.
            fieldFilter = AppUtils.joinQuoted(all_field);
        }
        List<String> all_category = filters.get(getResources().getString(R.string.all_category));
        if (all_category != null && all_category.size() > 0) {

            categoryFilter = AppUtils.joinQuoted(all_category);
        }
        List<String> all_people = filters.get(getResources().getString(R.string.all_people));
        if (all_people != null && all_people.size() > 0) {
            peopelFilter = AppUtils.joinQuoted(all_people);

        }
        List<String> all_project = filters.get(getResources().getString(R.string.all_project));
        if (all_project != null && all_project.size() > 0) {
            itemFilter = AppUtils.joinQuoted(all_project);
        }
        loadTasks();

    }

    @Override
    public void onMessage(int requestCode, String response, Object obj) {
        // 30, 31 and 52 report a finished sync: the progress dialog is dismissed, the list
        // reloaded and other screens told to refresh their task counts.
        switch (requestCode) {
            case 30:
            case 31:
            case 52:
                if (null != mProgressRateDialog) {
                    if (mProgressRateDialog.isShowing() && !isFinishing()) {
                        mProgressRateDialog.dismiss();
                    }
                }
                loadTasks();
                AppUtils.sendRefreshTaskBroadcast(this);
                AppUtils.showSyncSuccessDialog(this);
                break;
            // The server could not be reached; the toast is followed by a connectivity check or
            // prompt.
            case 33: // 无法连接服务器
                Toast.makeText(QPIProblemTrackActivity.this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
                AppUtils.checkWifiOrPrompt(this);
                break;
            case 40: // 下载质量问题任务进度
                String qpitTaskProgress = getString(R.string.download_current_progress, response);
                mProgressRateDialog.setTitle(getString(R.string.download_qpi_task_in_progress));
                mProgressRateDialog.setMessage(qpitTaskProgress);
                // The last character of response is dropped before parsing, so "45%" sets the
                // progress to 45. A response without that trailing character loses its last digit
                // instead.
                mProgressRateDialog.setProgress(Integer.valueOf(response.substring(0, response.length() - 1)));
                break;
            case 48: // 下载数据进度
                String progress = getString(R.string.download_current_progress, response);
                mProgressRateDialog.setTitle(getString(R.string.download_data_in_progress));
                mProgressRateDialog.setMessage(progress);
                mProgressRateDialog.setProgress(Integer.valueOf(response.substring(0, response.length() - 1)));
                break;
            // The session expired. The dialog is closed and the result is set to 405 so the caller
            // can route back to login; this activity does not finish itself here.
            case 53: // 需要重新登录
                if (!isFinishing()) {
                    mProgressRateDialog.dismiss();
                }
                Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
                setResult(405);
                break;
            // Shows the wait dialog with an empty message, unless the activity is already
            // finishing.
            case 54:
                if (!isFinishing()) {
                    mProgressRateDialog.setTitle(R.string.please_wait_for_a_sec);
                    mProgressRateDialog.setMessage("");
                    mProgressRateDialog.show();
                }
                break;
            default:
                break;
        }
    }
}
