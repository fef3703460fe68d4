/*
 * Shows the tasks of the account saved as userAccount (its own or those it originally owned) that
 * have status '4', are not closed and are not marked with taskTimeOutStatus '1' or '2'. The user
 * can narrow the list by domain, project, category, frequency and month, and can open a detail or
 * close screen for a row. Every reload runs queryAllTasks on a fresh thread and hands the cursor
 * to TaskListAdapter on the UI thread through showTasks. showTasks then starts five
 * FilterOptionLoader queries that rebuild the tab option lists under the filters then in force.
 * The five filter strings are shared state: the tab panel, onCommit and onActivityResult write
 * them, and both query builders paste them into SQL. A row button runs TaskDetailLoader, which
 * also runs TaskRecordLoader's query inline to fill type, oriUser and relationship before
 * QPIRequestSatisfiedActivity is started with them.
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
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.companytask.ui.CompanyTaskMainActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.model.TaskDetail;
import com.talvifen.model.InspectionDetail;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.ProgressRateDialog;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements MessageListener2 so that sync progress and results arrive through onMessage.
 * Implements FilterCommitListener so that a filter popup can hand over its selections through
 * onCommit.
 */
@SuppressLint("NewApi")
public class QPIAllTaskActivity extends BaseActivity implements MessageRunnable.MessageListener2, FilterPopupWindow.FilterCommitListener {

    /**
     * Hidden when taskFrom is "2"; in initViews its visibility decides whether the task list gets
     * bottom padding.
     */
    private QPIBottomMenuBar bottomMenuBar;

    /**
     * Request code for the detail screen opened from a list row; a RESULT_OK reply reloads the
     * list.
     */
    private static final int REQUEST_TASK_DETAIL = 0x10;
    /**
     * Request code shared by the close-all button and both row buttons; a RESULT_OK reply reloads
     * the list and broadcasts REFRESH_TASK_NUMBER_ACTION.
     */
    private static final int REQUEST_QPI_SATISFIED_ACTIVITY = 0x112;

    private Button mBtnRight = null;

    /**
     * Each filter tab is a layout plus a label and an arrow. updateFilterSelection recolours the
     * label and arrow, and uses the layout's selected state as the flag that says whether the tab
     * is open.
     */
    private View majorLayout = null;
    private TextView tvMajor = null;
    private ImageView ivMajor = null;

    private View itemLayout = null;
    private TextView tvItem = null;
    private ImageView ivItem = null;

    private View categoryLayout = null;
    private TextView tvCategory = null;
    private ImageView ivCategory = null;

    private View rateLayout = null;
    private TextView tvRate = null;
    private ImageView ivRate = null;

    private View monthLayout = null;
    private TextView tvMonth = null;
    private ImageView ivMonth = null;

    /**
     * Hidden once in initViews and not shown again here.
     */
    private View buttonLayout = null;

    /**
     * The drop-down panel that holds contentListView; onKeyDown and onConfigurationChanged test
     * its visibility to know whether a tab is open.
     */
    private View contentLayout = null;

    private ListView listView = null;
    /**
     * Lists the options of the open tab. Both lists share onItemClickListener, which tells them
     * apart by the AdapterView it is given.
     */
    private ListView contentListView = null;
    private Button btnRight = null;

    private CursorAdapter listViewAdapter = null;
    private TextListAdapter contentListViewAdapter = null;
    /**
     * The list shown in the panel. It refers to one of the five option lists below rather than a
     * copy of it, and it is null while no panel is open. onItemClickListener indexes it by the
     * tapped position.
     */
    private ArrayList<String> contentDataSource = null;

    /**
     * Each filter holds either its matching all-label, which means no restriction, or text that
     * goes between the parentheses of an SQL IN clause. That text is one escaped literal from the
     * panel or the joined list from onCommit.
     */
    private String fieldFilter = null;
    private String itemFilter = null;
    private String categoryFilter = null;
    private String rateFilter = null;
    /**
     * Unlike the other four, monthFilter holds comma-separated month text matched with LIKE. A
     * null value stops refreshTasks from reloading at all.
     */
    private String monthFilter = null;

    /**
     * Localized all-labels read once in onCreate. A filter equal to its label adds no clause, and
     * each label is also the first entry of its option list.
     */
    private String allField = null;
    private String allProject = null;
    private String allTime = null;
    private String allCategory = null;
    private String allMonth = null;

    /**
     * Read from shared preferences in onCreate. When userAccount is null, both queries skip the
     * account clause and are not limited to one user.
     */
    private String mUserAccount = null;
    private String mUserId = null;

    /**
     * Option lists for the five tabs, replaced by the FilterOptionLoader listeners after each
     * reload. They stay null until the first loads finish, so a tab opened before then gets a null
     * source.
     */
    private ArrayList<String> majorList = null;
    private ArrayList<String> itemList = null;
    private ArrayList<String> categoryList = null;
    private ArrayList<String> rateList = null;
    private ArrayList<String> monthList = null;

    /**
     * The cursor currently bound to listViewAdapter, kept so that onDestroy can close it;
     * changeCursor in showTasks closes the earlier ones.
     */
    private Cursor tasks = null;

    /**
     * Tells which tab the panel belongs to: 0x11 none, 0x12 field, 0x13 project, 0x14 category,
     * 0x15 rate, 0x16 month. onItemClickListener uses it to pick the filter that a tapped option
     * sets.
     */
    private int filterType = 0x11;

    /**
     * Replaced on every loadFilterOptions call, so these fields keep only the latest loaders.
     */
    private FilterOptionLoader majorFilterLoader = null;
    private FilterOptionLoader itemFilterLoader = null;
    private FilterOptionLoader categoryFilterLoader = null;
    private FilterOptionLoader rateFilterLoader = null;
    private FilterOptionLoader monthFilterLoader = null;

    private TextView tvTitle = null;

    /**
     * Taken from the launching intent, and "0" when absent or empty. "2" means the activity sits
     * inside CompanyTaskMainActivity. That changes the title bar wiring and makes queryAllTasks
     * also collect company task titles.
     */
    private String taskFrom = "0";

    /**
     * Maps a company task id to its title. queryAllTasks rebuilds it under the activity's lock,
     * and only when taskFrom is "2".
     */
    private HashMap<String, String> taskMap = null;

    /**
     * Server id of the task last loaded by TaskDetailLoader; loadTaskDetail searches by it when it
     * is given no row id.
     */
    private String taskId = null;
    /**
     * The taskFrom column of the task last loaded, or "0" when that column is empty.
     */
    private String qpiTaskFrom = "0";

    /**
     * Filled on a background thread by TaskRecordLoader.loadTaskRecord and read on the UI thread
     * by onTaskDetailLoaded right after. type is the task's status and stays -10 until a task is
     * loaded. oriUser is the task's original account, and relationship is the colleague relation
     * of the account chosen there.
     */
    private int type = -10;
    private String oriUser = null;
    private String relationship = null;

    /**
     * Shown by TaskDetailLoader.onPreExecute and dismissed when that loader finishes; the previous
     * instance is passed back into AppUtils.showProgressDialogById.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * The projectId of the project named by the task last loaded, looked up in the project table.
     */
    private String projectId = null;

    private boolean isHaveQPI = false;
    /**
     * Sync progress dialog driven by onMessage. Its buttons are hidden because here it only
     * reports progress.
     */
    private ProgressRateDialog mProgressRateDialog = null;

    private TitleBar titleBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_done_task);

        Intent intent = getIntent();
        if (intent != null) {
            // Without an intent the field keeps its "0" initializer.
            taskFrom = intent.getStringExtra("QPI TASK FROM EXTRA NAME");
            if (AppUtils.isEmpty(taskFrom)) {
                taskFrom = "0";
            }
        }
        // Each filter starts equal to its all-label, so the first reload in onResume applies no
        // filter clauses.
        fieldFilter = allField = AppUtils.getResString(this, R.string.all_field);
        itemFilter = allProject = AppUtils.getResString(this, R.string.all_project);
        categoryFilter = allCategory = AppUtils.getResString(this, R.string.all_category);
        rateFilter = allTime = AppUtils.getResString(this, R.string.all_time);
        monthFilter = allMonth = AppUtils.getResString(this, R.string.all_month);

        SharedPreferences sp = QPIApplication.sharedPreferences;
        mUserAccount = sp.getString("userAccount", null);
        mUserId = sp.getString("userId", null);

        // Views must exist before onResume calls refreshTasks, because the result is bound to
        // listViewAdapter and btnRight.
        initViews();

        mProgressRateDialog = new ProgressRateDialog(this);
        mProgressRateDialog.setButtonsVisible(false);
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        bottomMenuBar = (QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);
        titleBar.setTitle(R.string.time_out_task);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.closed_together);
        titleBar.hideCameraButton();
        tvTitle = (TextView) titleBar.findViewById(R.id.tvTitle);

        // Inside CompanyTaskMainActivity, the title bar borrows that host's sliding menu, and both
        // the bottom bar and the menu button are hidden. getParent() is cast without a check, so
        // taskFrom "2" requires that host.
        if ("2".equals(taskFrom)) {
            titleBar.setSlidingMenuView(((CompanyTaskMainActivity) getParent()).getSlidingMenuView());
            titleBar.hideCameraButton();

            bottomMenuBar.setVisibility(View.GONE);
            titleBar.hideMenuButton();
        } else {
            // Under QPIMainActivity, the title bar and bottom bar share the host's sliding menu,
            // and the host's bottom filter popup is linked with the bottom bar in both directions.
            // With any other parent, or none, neither bar is wired to a menu.
            if (getParent() instanceof QPIMainActivity) {
                QPIMainActivity parent = (QPIMainActivity) getParent();
                titleBar.setSlidingMenuView(parent.getSlidingMenuView());
                titleBar.hideCameraButton();
                bottomMenuBar.setSlidingMenuView(parent.getSlidingMenuView());
                bottomMenuBar.setBottomMenuPopFilter(parent.getBottomMenuPopFilter());
                parent.getBottomMenuPopFilter().setMenu(bottomMenuBar);
            }
        }

        buttonLayout = findViewById(R.id.buttonLayout);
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
        // The adapter starts without a cursor; showTasks supplies one after the first reload.
        listViewAdapter = new TaskListAdapter(this);
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(onItemClickListener);

        //为底部菜单栏留出列表底部空白
        if(bottomMenuBar.getVisibility() == View.VISIBLE) {
            int BOTTOM_MENU_BAR_HEIGHT = getResources().getDimensionPixelSize(R.dimen.bottom_menu_bar_height);
            listView.setPadding(0, 0, 0, BOTTOM_MENU_BAR_HEIGHT);
        }

        contentListView = (ListView) findViewById(R.id.contentListView);
        // contentDataSource is still null at this point; the tab handlers give the adapter its
        // real source later.
        contentListViewAdapter = new TextListAdapter(this, contentDataSource);
        contentListView.setAdapter(contentListViewAdapter);
        contentListView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Bound from the layout. Opens the close screen for every listed task at once. The button is
     * visible only while the last reload found rows.
     */
    public void onBtnRightClicked(View v) {
        Intent intent = new Intent(this,QPIRequestSatisfiedActivity.class);
        intent.putExtra("SHOULD_CLOSED", true);
        intent.putExtra("IS_CLOSE_ALL", true);
        startActivityForResult(intent,REQUEST_QPI_SATISFIED_ACTIVITY);
    }
    @Override
    protected void onResume() {
        // Reloads on every return to the screen. This also applies filters set by
        // onActivityResult, because that method runs before onResume.
        super.onResume();
        refreshTasks();
        // Registered here and removed in onPause, so broadcasts are handled only while the screen
        // is in front, with one unregister per registration.
        registerReceivers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the latest cursor needs closing here, because changeCursor in showTasks closed the
        // earlier ones.
        if (tasks != null && !tasks.isClosed()) {
            tasks.close();
        }
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
        intentFilter.addAction("CLOSE LEFT BAR BROADCAST ACTION");
        intentFilter.addAction("REFRESH DATA ACTION");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Opens or closes the field tab and points the panel at the field option list.
     */
    public void onMajorLayoutClicked(View v) {
        updateFilterSelection(v);
        // These lines run after updateFilterSelection. When the tap closed the open tab,
        // hideContent has already cleared the source and filterType, and these lines set them
        // again while the panel stays hidden.
        contentDataSource = majorList;
        contentListViewAdapter.setDataSource(contentDataSource);
        filterType = 0x12;
    }

    /**
     * Project tab; it follows the same order of steps as onMajorLayoutClicked.
     */
    public void onItemLayoutClicked(View v) {
        updateFilterSelection(v);
        contentDataSource = itemList;
        contentListViewAdapter.setDataSource(contentDataSource);
        filterType = 0x13;
    }

    /**
     * Category tab; it follows the same order of steps as onMajorLayoutClicked.
     */
    public void onCategoryLayoutClicked(View v) {
        updateFilterSelection(v);
        contentDataSource = categoryList;
        contentListViewAdapter.setDataSource(contentDataSource);
        filterType = 0x14;
    }

    /**
     * Rate tab, backed by the frequece option list; it follows the same order of steps as
     * onMajorLayoutClicked.
     */
    public void onRateLayoutClicked(View v) {
        updateFilterSelection(v);
        contentDataSource = rateList;
        contentListViewAdapter.setDataSource(contentDataSource);
        filterType = 0x15;
    }

    /**
     * Month tab; it follows the same order of steps as onMajorLayoutClicked.
     */
    public void onMonthLayoutClicked(View v) {
        updateFilterSelection(v);
        contentDataSource = monthList;
        contentListViewAdapter.setDataSource(contentDataSource);
        filterType = 0x16;
    }

    /**
     * Closes whichever side menu is open and resets every tab label and arrow to the idle look. It
     * then either clears all selections when v is null, or toggles tab v. Opening a tab shows the
     * panel, highlights only that tab and deselects the other four. Tapping the open tab again
     * closes the panel through hideContent.
     */
    private void updateFilterSelection(View v) {
        SlidingMenuView slidingMenuView=titleBar.getSlidingMenuView();
        // Screen 0 is treated as the left menu being open and screen 2 as the right; any other
        // value leaves both menus alone.
        if (slidingMenuView.getCurrentScreen() == 0) {
            titleBar.closeLeftMenu();
        }else if(slidingMenuView.getCurrentScreen() == 2){
            titleBar.closeRightMenu();
        }
        Resources res = getResources();
        int gray = res.getColor(android.R.color.black);
        int blue = res.getColor(R.color.side_bar_color_selected);
        tvMajor.setTextColor(gray);
        tvItem.setTextColor(gray);
        tvCategory.setTextColor(gray);
        tvRate.setTextColor(gray);
        tvMonth.setTextColor(gray);
        ivMajor.setImageResource(R.drawable.arrow_down_gray);
        ivItem.setImageResource(R.drawable.arrow_down_gray);
        ivCategory.setImageResource(R.drawable.arrow_down_gray);
        ivRate.setImageResource(R.drawable.arrow_down_gray);
        ivMonth.setImageResource(R.drawable.arrow_down_gray);
        // v is null when the call comes from hideContent. This branch makes no further call, so
        // the recursion through hideContent ends here.
        if (v == null) {
            majorLayout.setSelected(false);
            itemLayout.setSelected(false);
            categoryLayout.setSelected(false);
            rateLayout.setSelected(false);
            monthLayout.setSelected(false);
        } else {
            if (v == majorLayout) {
                // The selected state acts as the open flag, so a second tap on the same tab closes
                // the panel.
                if (v.isSelected()) {
                    v.setSelected(false);
                    hideContent(contentLayout);
                } else {
                    v.setSelected(true);
                    showContent(contentLayout);
                    tvMajor.setTextColor(blue);
                    ivMajor.setImageResource(R.drawable.arrow_down_sky_blue);
                    monthLayout.setSelected(false);
                    itemLayout.setSelected(false);
                    categoryLayout.setSelected(false);
                    rateLayout.setSelected(false);
                }
            } else if (v == itemLayout) {
                if (v.isSelected()) {
                    v.setSelected(false);
                    hideContent(contentLayout);
                } else {
                    v.setSelected(true);
                    showContent(contentLayout);
                    tvItem.setTextColor(blue);
                    ivItem.setImageResource(R.drawable.arrow_down_sky_blue);
                    monthLayout.setSelected(false);
                    majorLayout.setSelected(false);
                    categoryLayout.setSelected(false);
                    rateLayout.setSelected(false);
                }
            } else if (v == categoryLayout) {
                if (v.isSelected()) {
                    v.setSelected(false);
                    hideContent(contentLayout);
                } else {
                    v.setSelected(true);
                    showContent(contentLayout);
                    tvCategory.setTextColor(blue);
                    ivCategory.setImageResource(R.drawable.arrow_down_sky_blue);
                    monthLayout.setSelected(false);
                    itemLayout.setSelected(false);
                    majorLayout.setSelected(false);
                    rateLayout.setSelected(false);
                }
            } else if (v == rateLayout) {
                if (v.isSelected()) {
                    v.setSelected(false);
                    hideContent(contentLayout);
                } else {
                    v.setSelected(true);
                    showContent(contentLayout);
                    tvRate.setTextColor(blue);
                    ivRate.setImageResource(R.drawable.arrow_down_sky_blue);
                    monthLayout.setSelected(false);
                    majorLayout.setSelected(false);
                    categoryLayout.setSelected(false);
                    itemLayout.setSelected(false);
                }
            } else if (v == monthLayout) {
                if (v.isSelected()) {
                    v.setSelected(false);
                    hideContent(contentLayout);
                } else {
                    v.setSelected(true);
                    showContent(contentLayout);
                    tvMonth.setTextColor(blue);
                    ivMonth.setImageResource(R.drawable.arrow_down_sky_blue);
                    majorLayout.setSelected(false);
                    categoryLayout.setSelected(false);
                    itemLayout.setSelected(false);
                    rateLayout.setSelected(false);
                }
            }
        }
    }

    private void showContent(View v) {
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the tabs first, then hides the panel and clears filterType and the source. After
     * that, onItemClickListener no longer maps taps to any tab.
     */
    private void hideContent(View v) {
        updateFilterSelection(null);
        v.setVisibility(View.GONE);
        filterType = 0x11;
        contentDataSource = null;
        contentListViewAdapter.setDataSource(contentDataSource);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back closes an open filter panel. With none open it leaves the screen, unless a
        // container hosts it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (contentLayout.getVisibility() == View.VISIBLE) {
                hideContent(contentLayout);
                updateFilterSelection(null);
                handled = true;
            } else {
                // Hosted in a container, back stays consumed; the container decides.
                handled = getParent() != null || super.onKeyDown(keyCode, event);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Runs the list query on the thread that refreshTasks starts and posts showTasks to the UI
     * thread. AllTaskLoader is used here only for these two methods; it is never executed as an
     * AsyncTask, so its doInBackground and onPostExecute do not run on this path.
     */
    private class AllTaskRunnable implements Runnable {

        @Override
        public void run() {
            final AllTaskLoader loadAllTask = new AllTaskLoader();
            final Cursor result = loadAllTask.queryAllTasks();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // showTasks touches views and the adapter, so it has to run on the UI thread.
                    loadAllTask.showTasks(result);
                }
            });
        }
    }

    /**
     * Loads, in the background, the distinct values of one column for one filter tab, and delivers
     * them to its listener on the UI thread with that tab's all-label first. Its query applies the
     * same status, account and filter clauses as the list, so the options shrink to values present
     * among the currently filtered tasks.
     */
    private class FilterOptionLoader extends AsyncTask<Void, Void, Cursor> {

        private Uri mUri;
        private String[] mProjection;
        private String mFirstItem;

        /**
         * projection names the single column whose values become options. firstItem is the
         * all-label placed first, and it also tells fillFilterData whether this is the month list.
         */
        public FilterOptionLoader(String[] projection, Uri uri, String firstItem,
                                  QPIPendingTaskActivity.FilterValuesListener listener) {
            mProjection = projection;
            mUri = uri;
            mFirstItem = firstItem;
            mListener = listener;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryFilterOptions();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            fillFilterData(result);
        }

        /**
         * Starts out null in each loader, since loadFilterOptions creates new loaders every time.
         * It is handed to the listener, which stores it as the tab's list.
         */
        ArrayList<String> mData;
        QPIPendingTaskActivity.FilterValuesListener mListener;

        /**
         * Builds the selection by appending clauses. The base clause is never empty, so each
         * isEmpty test passes and every later clause is joined with AND. Unlike queryAllTasks, it
         * adds no taskInterval clause.
         */
        protected Cursor queryFilterOptions() {
            // The IS NULL alternative keeps tasks that have no close status at all.
            String selection = "status = '4' AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL)  AND taskTimeOutStatus NOT IN ( '2','1' )";
            if (mUserAccount != null) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += (" AND ");
                }
                // Quotes in the account are doubled so that the account stays inside its SQL
                // string literal; it may match either account column.
                selection += (" ( userAccount = '" + mUserAccount.replace("'", "''") + "' OR originaluserAccount = '"
                        + mUserAccount.replace("'", "''") + "' ) ");
            }

            if (!allField.equals(fieldFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += (" AND ");
                }
                // fieldFilter is inserted as it stands, so it must already be a list of SQL
                // literals, as onItemClickListener and onCommit prepare it.
                selection += (" qpi_task.domain IN (" + fieldFilter + ")");
            }

            if (!allProject.equals(itemFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += (" AND ");
                }
                selection += (" project IN (" + itemFilter + ")");
            }

            if (!allTime.equals(rateFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += (" AND ");
                }
                selection += (" frequece IN (" + rateFilter + ")");
            }

            if (!allCategory.equals(categoryFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += (" AND ");
                }
                selection += (" qpi_task.category IN (" + categoryFilter + ")");
            }

            // Each comma-separated month becomes a LIKE match on submitTime or endTime, and the
            // matches are ORed inside one pair of parentheses. For "m1,m2" the appended text is
            // AND ( (submitTime LIKE '%m1%' OR endTime LIKE '%m1%') OR (submitTime LIKE '%m2%' OR
            // endTime LIKE '%m2%') ).
            if (!allMonth.equals(monthFilter) && monthFilter != null) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += (" AND (");
                }
                String[] months = monthFilter.split(",");
                for (int i = 0; i < months.length; i++) {
                    if (i > 0) {
                        selection += (" OR ");
                    }
                    selection += (" (submitTime LIKE '%" + months[i] + "%'"
                            + "  OR endTime LIKE '%" + months[i] + "%') ");
                }
                selection += (")");
            }

            // A null result from the resolver is passed on as it is; fillFilterData then does
            // nothing and the listener is not called.
            return getContentResolver().query(mUri, mProjection, selection, null, null);
        }

        /**
         * Runs on the UI thread. Rebuilds mData as the all-label followed by each distinct
         * non-empty value in cursor order, closes the cursor and hands the list to the listener.
         */
        protected void fillFilterData(Cursor cursor) {
            super.onPostExecute(cursor);
            if (cursor != null && !cursor.isClosed()) {
                if (mData == null) {
                    mData = new ArrayList<String>();
                }
                mData.removeAll(mData);
                mData.add(mFirstItem);
                // The month tab is recognised by its first item being allMonth. Its values are cut
                // to their first seven characters, the yyyy-MM prefix of a date text, so several
                // dates in one month give a single option.
                boolean isMonth = allMonth.equals(mFirstItem);
                Date date = new Date();
                // curr is the current month in yyyy-MM form, taken with the device's default time
                // zone and locale.
                String curr = new SimpleDateFormat("yyyy-MM").format(date);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String value = cursor.getString(0);
                    if (!AppUtils.isEmpty(value)) {
                        if (isMonth) {
                            value = value.substring(0, 7);
                            if (!mData.contains(value)) {
                                // The current month is inserted at index 0, ahead of the
                                // all-label; other months follow in cursor order. Duplicates are
                                // checked after cutting, so a second date in the current month is
                                // not inserted again.
                                if (curr.equals(value)) {
                                    mData.add(0, value);
                                } else {
                                    mData.add(value);
                                }
                            }
                        } else {
                            if (!mData.contains(value)) {
                                mData.add(value);
                            }
                        }
                    }
                    cursor.moveToNext();
                }
                // Closed here because the list keeps only copied strings.
                cursor.close();
                if (mListener != null) {
                    mListener.onFilterValuesLoaded(mData);
                }
            }
        }
    }

    /**
     * Holds the list query and its UI step; AllTaskRunnable calls both methods directly.
     */
    private class AllTaskLoader extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryAllTasks();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            showTasks(result);
        }

        /**
         * Uses the same filter clauses as queryFilterOptions in a different order, adds
         * taskInterval = '0', and puts the account clause last. It runs on a worker thread and
         * returns the TASK_INFO_URI cursor for showTasks.
         */
        protected Cursor queryAllTasks() {
            String selection = "status='4' AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL)  AND taskTimeOutStatus NOT IN ( '2','1' )";
            if (!allField.equals(fieldFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += (" AND ");
                }
                selection += (" qpi_task.domain IN (" + fieldFilter + ")");
            }

            if (!allProject.equals(itemFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += (" AND ");
                }
                selection += (" project IN (" + itemFilter + ")");
            }

            if (!allTime.equals(rateFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += (" AND ");
                }
                selection += (" frequece IN (" + rateFilter + ")");
            }

            if (!allCategory.equals(categoryFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += (" AND ");
                }
                selection += (" qpi_task.category IN (" + categoryFilter + ")");
            }

            if (!allMonth.equals(monthFilter) && monthFilter != null) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += (" AND (");
                }
                String[] months = monthFilter.split(",");
                for (int i = 0; i < months.length; i++) {
                    if (i > 0) {
                        selection += (" OR ");
                    }
                    selection += (" (submitTime LIKE '%" + months[i] + "%'"
                            + "  OR endTime LIKE '%" + months[i] + "%') ");
                }
                selection += (")");
            }
            // only tasks whose interval is '0'
            selection += " AND taskInterval = '0'";

            if (mUserAccount != null) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += (" AND ");
                }
                selection += (" ( userAccount = '" + mUserAccount.replace("'", "''") + "'"
                        + " OR originaluserAccount = '" + mUserAccount.replace("'", "''") + "' ) ");
            }

            Context context = QPIAllTaskActivity.this;
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI, null, selection, null, null);
            // With taskFrom "2", it collects the non-empty taskCompanyTaskId of every row into a
            // quoted, comma-joined list such as 'x','y', and loads the titles of those company
            // tasks into taskMap. The lock guards taskMap, because several refresh threads can run
            // this code at once.
            if ("2".equals(taskFrom)) {
              synchronized (QPIAllTaskActivity.this) {
                if (taskMap != null) {
                    taskMap.clear();
                } else {
                    taskMap = new HashMap<String, String>();
                }
                if (cursor != null && !cursor.isClosed()) {
                    StringBuilder sb = new StringBuilder();
                    boolean isFirst = true;
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String companyTaskId = cursor.getString(cursor.getColumnIndex("taskCompanyTaskId"));
                        // Rows without a company task id are skipped and add nothing to the list.
                        if (AppUtils.isEmpty(companyTaskId)) {
                            cursor.moveToNext();
                            continue;
                        }
                        if (isFirst) {
                            sb.append("'").append(companyTaskId).append("'");
                            isFirst = false;
                        } else {
                            sb.append(",").append("'").append(companyTaskId).append("'");
                        }
                        cursor.moveToNext();
                    }
                    // The ids are pasted in as they were collected, each wrapped in single quotes.
                    selection = "companyTaskId in (" + sb.toString() + ")";
                    Cursor ctCursor = contentResolver.query(QPIPhoneProvider.COMPANY_TASK_URI, new String[]{
                            "companyTaskId"
                            , "companyTaskTitle"
                    }, selection, null, null);
                    if (ctCursor != null && !ctCursor.isClosed()) {
                        ctCursor.moveToFirst();
                        while (!ctCursor.isAfterLast()) {
                            String id = ctCursor.getString(ctCursor.getColumnIndex("companyTaskId"));
                            if (!AppUtils.isEmpty(id)) {
                                String title = ctCursor.getString(ctCursor
                                        .getColumnIndex("companyTaskTitle"));
                                taskMap.put(id, title);
                            }
                            ctCursor.moveToNext();
                        }
                        ctCursor.close();
                    }
                    // The walk left the cursor past its last row; this steps it back onto the last
                    // row before it reaches the adapter.
                    cursor.moveToPrevious();
                }
              }
            }
            return cursor;
        }

        /**
         * Runs on the UI thread. Shows the close-all button only when the reload found rows, swaps
         * the cursor into the adapter, starts the option loaders and keeps the cursor in tasks for
         * onDestroy.
         */
        protected void showTasks(Cursor cursor) {
            super.onPostExecute(cursor);
            if (!cursor.isClosed()) {
                int size=cursor.getCount();
                if (size > 0) {
                    btnRight.setVisibility(View.VISIBLE);
                } else {
                    btnRight.setVisibility(View.GONE);
                }
                // changeCursor closes the cursor it replaces, so only tasks needs closing later.
                listViewAdapter.changeCursor(cursor);
                // The filter options follow each reload, so they match the filters just applied.
                loadFilterOptions();
                QPIAllTaskActivity.this.tasks = cursor;
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Replies other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            if(REQUEST_TASK_DETAIL == requestCode){
                refreshTasks();
            }else if (REQUEST_QPI_SATISFIED_ACTIVITY == requestCode){
                refreshTasks();
                Intent intentBroadCast = new Intent();
                intentBroadCast.setAction("REFRESH_TASK_NUMBER_ACTION");
                sendBroadcast(intentBroadCast);
            }else if (1 == requestCode) {
                fieldFilter = data.getStringExtra(getString(R.string.all_field));
                itemFilter = data.getStringExtra(getString(R.string.all_project));
                categoryFilter = data.getStringExtra(getString(R.string.all_category));
                rateFilter = data.getStringExtra(getString(R.string.all_time));
                monthFilter = data.getStringExtra(getString(R.string.all_month));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies VISIBLE to the open panel again; the tab state, source and filterType are left
        // as they were.
        if (contentLayout.getVisibility() == View.VISIBLE) {
            showContent(contentLayout);
        }
    }

    @Override
    public void onCommit(Map<String, List<String>> selectResult) {
        fieldFilter = getResources().getString(R.string.all_field);
        categoryFilter = getResources().getString(R.string.all_category);
        rateFilter = getResources().getString(R.string.all_time);
        itemFilter = getResources().getString(R.string.all_project);
        monthFilter = getString(R.string.all_month);

        List<String> filterList = selectResult.get(getResources().getString(R.string.all_field));
        if (filterList != null && filterList.size() > 0) {
            fieldFilter = AppUtils.joinQuoted(filterList);
        }

        filterList = selectResult.get(getResources().getString(R.string.all_category));
        if (filterList != null && filterList.size() > 0) {
            categoryFilter = AppUtils.joinQuoted(filterList);
        }
        filterList = selectResult.get(getResources().getString(R.string.all_time));
        if (filterList != null && filterList.size() > 0) {
            rateFilter = AppUtils.joinQuoted(filterList);
        }
        filterList = selectResult.get(getResources().getString(R.string.all_project));
        if (filterList != null && filterList.size() > 0) {
            itemFilter = AppUtils.joinQuoted(filterList);
        }
        filterList = selectResult.get(getResources().getString(R.string.all_month));
        if (filterList != null && filterList.size() > 0) {
            monthFilter = AppUtils.wrapEach(filterList, "");
        }
        refreshTasks();
    }

    private void loadFilterOptions() {
        // One loader a tab. Each listener replaces its list when its query ends; a tab already
        // open keeps the list it was given on click.
        majorFilterLoader = new FilterOptionLoader(new String[]{"domain"}, QPIPhoneProvider.TASK_DISTINCT_URI, allField,
                new QPIPendingTaskActivity.FilterValuesListener() {
                    @Override
                    public void onFilterValuesLoaded(ArrayList<String> data) {
                        majorList = data;
                    }
                });
        // Started right after construction; the five results come back through their listeners on
        // the UI thread, with no order between them promised here.
        majorFilterLoader.execute();
        itemFilterLoader = new FilterOptionLoader(new String[]{"project"}, QPIPhoneProvider.TASK_DISTINCT_URI, allProject,
                new QPIPendingTaskActivity.FilterValuesListener() {
                    @Override
                    public void onFilterValuesLoaded(ArrayList<String> data) {
                        itemList = data;
                    }
                });
        itemFilterLoader.execute();
        categoryFilterLoader = new FilterOptionLoader(new String[]{"category"}, QPIPhoneProvider.TASK_DISTINCT_URI, allCategory,
                new QPIPendingTaskActivity.FilterValuesListener() {
                    @Override
                    public void onFilterValuesLoaded(ArrayList<String> data) {
                        categoryList = data;
                    }
                });
        categoryFilterLoader.execute();
        rateFilterLoader = new FilterOptionLoader(new String[]{"frequece"}, QPIPhoneProvider.TASK_DISTINCT_URI, allTime,
                new QPIPendingTaskActivity.FilterValuesListener() {
                    @Override
                    public void onFilterValuesLoaded(ArrayList<String> data) {
                        rateList = data;
                    }
                });
        rateFilterLoader.execute();
        monthFilterLoader = new FilterOptionLoader(new String[]{"submitTime"}, QPIPhoneProvider.TASK_DISTINCT_URI, allMonth,
                new QPIPendingTaskActivity.FilterValuesListener() {
                    @Override
                    public void onFilterValuesLoaded(ArrayList<String> data) {
                        monthList = data;
                    }
                });
        monthFilterLoader.execute();
    }

    /**
     * Starts a new thread on every call, with no cancellation. Overlapping reloads each deliver a
     * cursor, and the last one to reach showTasks is what the list shows. A null monthFilter skips
     * the reload.
     */
    private void refreshTasks() {
        if (monthFilter != null) {
            new Thread(new AllTaskRunnable()).start();
        }
    }


    /**
     * Started by a row button. Shows a progress dialog, then reads the task and its QPI entry into
     * taskDetail in the background. It runs TaskRecordLoader's query inline to fill type, oriUser
     * and relationship, and then opens QPIRequestSatisfiedActivity for the tapped button. mview is
     * that button, and its id picks the branch.
     */
    private class TaskDetailLoader extends AsyncTask<Void, Void, Cursor> {
        private TaskDetail taskDetail = null;
        private long mId = -1;
        private String closeStatus = null;
        private View mview = null;

        public TaskDetailLoader(long id, View view) {
            mId = id;
            mview = view;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            Cursor result = loadTaskDetail();
            // loadTaskRecord runs on this same background thread rather than as a separate task,
            // so its fields are set before onPostExecute. The cursor it returns is only closed.
            TaskRecordLoader loader = new TaskRecordLoader(mId);
            loader.releaseCursor(loader.loadTaskRecord());
            // result is always null, because loadTaskDetail returns null; the data travels in
            // taskDetail instead.
            return result;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            onTaskDetailLoaded(cursor);
        }

        /**
         * Looks the task up by row id, or by taskId when mId is -1, and uses the first matching
         * row. It fills taskDetail and some activity fields, then reads the task's QPI entry.
         */
        protected Cursor loadTaskDetail() {
            taskDetail = new TaskDetail();
            String selection = null;
            if (mId != -1) {
                selection = " _id = " + String.valueOf(mId);
            } else {
                selection = "serverTaskId=" + "'" + taskId + "'";
            }
            ContentResolver contentResolver = getContentResolver();
            Cursor taskCursor = contentResolver.query(QPIPhoneProvider.TASK_URI, null, selection, null,
                    null);
            if (taskCursor != null && !taskCursor.isClosed()) {
                taskCursor.moveToFirst();
                if (!taskCursor.isAfterLast()) {
                    // mId is replaced by the row's own _id, so the id put in the record belongs to
                    // the row found even when the search was by server id.
                    mId = Long.parseLong(taskCursor.getString(taskCursor
                            .getColumnIndex("_id")));
                    taskDetail.setProject(taskCursor
                            .getString(taskCursor.getColumnIndex("project")));
                    String projectName = taskDetail.getProjectName();
                    if (!AppUtils.isEmpty(projectName)) {
                        // The project name is bound as a selection argument, so it needs no
                        // escaping.
                        Cursor projectCursor = contentResolver.query(QPIPhoneProvider.PROJECT_TABLE_URI, null,
                                "projectName=?",
                                new String[] {
                                        projectName
                                }, null);
                        if (projectCursor != null) {
                            projectCursor.moveToFirst();
                            if (!projectCursor.isAfterLast()) {
                                projectId = projectCursor.getString(projectCursor.getColumnIndex("projectId"));
                            }
                            projectCursor.close();
                        }
                    }
                    taskDetail.setId(mId);

                    taskDetail.setScore(taskCursor.getString(taskCursor
                            .getColumnIndex("score")));
                    qpiTaskFrom = taskCursor.getString(taskCursor
                            .getColumnIndex("taskFrom"));
                    if (AppUtils.isEmpty(qpiTaskFrom)) {
                        qpiTaskFrom = "0";
                    }
                    taskDetail.setTaskCompanyScore(taskCursor.getString(taskCursor
                            .getColumnIndex("taskCompanyScore")));
                    taskId = taskCursor.getString(taskCursor.getColumnIndex("serverTaskId"));
                }

                String serverId = taskCursor.getString(taskCursor.getColumnIndex("serverTaskId"));
                taskDetail.setServerTaskId(serverId);
                String isQpiSync = taskCursor.getString(taskCursor.getColumnIndex("sync"));
                taskDetail.setSync(isQpiSync);
                String taskComTime = taskCursor.getString(taskCursor.getColumnIndex("endTime"));
                taskDetail.setEndTime(taskComTime);
                // status is parsed from text. Values 1, 2, 3 and 4 map to undone, in progress,
                // finished and expired. Any other value gives a null status name, and -1 leaves
                // the name unset.
                int status = Integer.valueOf(taskCursor.getString(taskCursor
                        .getColumnIndex("status")));
                closeStatus = taskCursor.getString(taskCursor.getColumnIndex("taskCloseStatus"));
                if (AppUtils.isEmpty(closeStatus)) {
                    closeStatus = "0";
                }
                if (status != -1) {
                    int s = -1;
                    if (status == 1) {
                        s = R.string.undone;
                    } else if (status == 3) {
                        s = R.string.finished;
                    } else if (status == 2) {
                        s = R.string.in_progress;
                    } else if (status == 4) {
                        s = R.string.expired;
                    }
                    String content = null;
                    if (s != -1) {
                        content = AppUtils.getResString(QPIAllTaskActivity.this, s);
                    }
                    taskDetail.setStatusName(content);
                }
                taskDetail.setStatus(status);

                // The qpiId is quoted into the selection as it was read from the task row.
                String selectionQPI = " qpiId = "
                        + "'" + taskCursor.getString(taskCursor.getColumnIndex("qpiId")) + "' ";
                // The task cursor is closed before the QPI query, once its last column has been
                // read.
                taskCursor.close();
                Cursor qpiCursor = getContentResolver()
                        .query(QPIPhoneProvider.QPI_LIST_URI, new String[] {
                                        "qpiCode", "_id", "companyScoreStandard"
                                        , "companyScore", "contentDesc"
                                        , "checkMethod", "score"},
                                selectionQPI, null, null);
                if (qpiCursor != null && !qpiCursor.isClosed()) {
                    if (qpiCursor.getCount() > 0) {
                        qpiCursor.moveToFirst();
                        // qpiCode is column 0 because it comes first in the projection.
                        String qic = qpiCursor.getString(0);
                        if (!qpiCursor.isAfterLast()) {
                            taskDetail.setQpiCode(qic);
                            String taskCompanyCompanyScore = qpiCursor
                                    .getString(qpiCursor
                                            .getColumnIndex("companyScoreStandard"));
                            taskDetail.setCompanyScoreStandard(taskCompanyCompanyScore);
                            taskDetail.setContentDesc(qpiCursor.getString(qpiCursor
                                    .getColumnIndex("contentDesc")));
                            taskDetail.setCheckMethod(qpiCursor.getString(qpiCursor
                                    .getColumnIndex("checkMethod")));
                        }
                    }
                }
                qpiCursor.close();
            }
            return null;
        }

        /**
         * Dismisses the progress dialog. The task record was loaded in the background with the mId
         * resolved during loading. It then opens QPIRequestSatisfiedActivity according to which
         * button was tapped.
         */
        protected void onTaskDetailLoaded(Cursor cursor) {
            super.onPostExecute(cursor);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // Both branches fill the same record: checkStatus 1, status from type and the original
            // user from oriUser. setContent is called twice, so the company score is the content
            // the record finally carries.
            if (mview.getId() == R.id.btn_task_list_item_finish) {
                InspectionDetail qpiTaskRecord = new InspectionDetail();
                qpiTaskRecord.setTaskId(String.valueOf(taskDetail.getId()));
                qpiTaskRecord.setCheckStatus(1);
                qpiTaskRecord.setProject(taskDetail.getProject());
                qpiTaskRecord.setContent(taskDetail.getContentDesc());
                qpiTaskRecord.setStatus(type);
                qpiTaskRecord.setOriginalUser(oriUser);
                qpiTaskRecord.setCheckMethod(taskDetail.getCheckMethod());
                qpiTaskRecord.setCompanyScoreStandard(taskDetail.getCompanyScoreStandard());
                qpiTaskRecord.setTaskInfo(taskDetail.getTaskInfo());
                qpiTaskRecord.setContent(taskDetail.getTaskCompanyScore());

                qpiTaskRecord.setProjectName(taskDetail.getProjectName());

                Intent intent = new Intent(QPIAllTaskActivity.this,
                        QPIRequestSatisfiedActivity.class);
                intent.putExtra("QPI TASK RECORD EXTRA NAME", qpiTaskRecord);
                // The finish branch adds QPI_TASK_SHOULD_FINISH; the rectification branch adds
                // SHOULD_CLOSED and isClosed instead.
                intent.putExtra("QPI_TASK_SHOULD_FINISH", true);
                // The relationship extra is added only when TaskRecordLoader found a relationship.
                if (!AppUtils.isEmpty(relationship)) {
                    intent.putExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME", relationship);
                }
                startActivityForResult(intent, REQUEST_QPI_SATISFIED_ACTIVITY);
                // When a parent activity hosts this screen, the slide animation is applied through
                // that parent.
                if (getParent() == null) {
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } else {
                    getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            } else if (mview.getId() == R.id.btn_task_list_item_rectification) {
                InspectionDetail qpiTaskRecord = new InspectionDetail();
                qpiTaskRecord.setTaskId(String.valueOf(taskDetail.getId()));
                qpiTaskRecord.setCheckStatus(1);
                qpiTaskRecord.setProject(taskDetail.getProject());
                qpiTaskRecord.setContent(taskDetail.getContentDesc());
                qpiTaskRecord.setStatus(type);
                qpiTaskRecord.setOriginalUser(oriUser);
                qpiTaskRecord.setCheckMethod(taskDetail.getCheckMethod());
                qpiTaskRecord.setCompanyScoreStandard(taskDetail.getCompanyScoreStandard());
                qpiTaskRecord.setTaskInfo(taskDetail.getTaskInfo());
                qpiTaskRecord.setProjectName(taskDetail.getProjectName());
                Intent intent = new Intent(QPIAllTaskActivity.this, QPIRequestSatisfiedActivity.class);
                qpiTaskRecord.setContent(taskDetail.getTaskCompanyScore());
                intent.putExtra("QPI TASK RECORD EXTRA NAME", qpiTaskRecord);
                intent.putExtra("SHOULD_CLOSED", true);
                intent.putExtra("isClosed", true);
                if (!AppUtils.isEmpty(relationship)) {
                    intent.putExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME", relationship);
                }
                startActivityForResult(intent,REQUEST_QPI_SATISFIED_ACTIVITY);
                if (getParent() == null) {
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } else {
                    getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog is up while the queries run.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = AppUtils.showProgressDialogById(QPIAllTaskActivity.this,
                    R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, true, false,
                    mProgressDialog);
        }
    }


    /**
     * Binds rows of the list cursor to main_task_list_item views. Each row shows the QPI code,
     * subdivision, end date, score and frequency, and wires its rectification and finish buttons
     * to a TaskDetailLoader for that row's _id.
     */
    private class TaskListAdapter extends CursorAdapter {

        private LayoutInflater inflater = null;

        public TaskListAdapter(Context context) {
            // Starts with no cursor and with auto-requery on; showTasks supplies the cursor later.
            super(context, null, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The inflater is fetched once and reused for every row.
            if (inflater == null) {
                inflater = (LayoutInflater) QPIAllTaskActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            return inflater.inflate(R.layout.main_task_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tvQPINumber = (TextView) view.findViewById(R.id.tv_task_list_item_QPINumber);
            tvQPINumber.setText(cursor.getString(cursor.getColumnIndex("qpiCode")));
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_task_list_item_Title);
            tvTitle.setText(cursor.getString(cursor.getColumnIndex("categorySubdivesion")));
            TextView tvLeft = (TextView) view.findViewById(R.id.tv_task_list_item_left);
            tvLeft.setVisibility(View.VISIBLE);
            // show month-day of the end time
            String endTime = cursor.getString(cursor.getColumnIndex("endTime"));
            // For "YYYY-MM-DD hh:mm" this shows "MM-DD". A value shorter than 10 characters
            // keeps everything from character 5 on.
            if (endTime != null && endTime.length() > 5) {
                tvLeft.setText(endTime.substring(5, Math.min(10, endTime.length())));
            } else {
                tvLeft.setText(endTime);
            }
            View vvl = view.findViewById(R.id.v_task_list_item_vertical_line_left);
            vvl.setVisibility(View.VISIBLE);
            TextView tvMiddle = (TextView) view.findViewById(R.id.tv_task_list_item_middle);
            tvMiddle.setText(cursor.getString(cursor.getColumnIndex("score")));

            TextView tvRight = (TextView) view.findViewById(R.id.tv_task_list_item_right);
            String frequencyType = cursor.getString(cursor.getColumnIndex("frequece"));
            tvRight.setText(frequencyType);
            // A null frequency shows the nothing string instead.
            if (frequencyType == null) {
                tvRight.setText(R.string.nothing);
            }
            TextView tvTaskTimeOutStatus=(TextView) view.findViewById(R.id.tv_task_list_item_read_status);
            String taskTimeOutStatus=cursor.getString(cursor.getColumnIndex("taskTimeOutStatus"));
            // taskTimeOutStatus "2" shows the manual label and "1" the leave label; any other
            // value hides the label. equals is called on the column value itself, so that value
            // must not be null.
            if(taskTimeOutStatus.equals("2")){
                tvTaskTimeOutStatus.setText(R.string.manual);
                tvTaskTimeOutStatus.setVisibility(View.VISIBLE);
            }else if(taskTimeOutStatus.equals("1")){
                tvTaskTimeOutStatus.setText(R.string.leave);
                tvTaskTimeOutStatus.setVisibility(View.VISIBLE);
            }else{
                tvTaskTimeOutStatus.setVisibility(View.GONE);
            }
            // The row's _id is captured on each bind, because views are recycled and each listener
            // must target the row it is currently bound to.
            long itemid = cursor.getLong(cursor.getColumnIndex("_id"));
            Button btnQualified = (Button) view.findViewById(R.id.btn_task_list_item_qualified);
            // On every bind, the qualified button is hidden and the rectification button
            // relabelled; the finish button is styled and wired but hidden.
            btnQualified.setVisibility(View.GONE);
            Button btnRectification = (Button) view.findViewById(R.id.btn_task_list_item_rectification);
            btnRectification.setOnClickListener(new TaskButtonClickListener(itemid));
            btnRectification.setText(R.string.closed_by_exption);

            Button btnFinish = (Button) view.findViewById(R.id.btn_task_list_item_finish);
            btnFinish.setTextColor(QPIAllTaskActivity.this.getResources().getColor(
                    R.color.task_list_item_btn_qualified_bg));
            btnFinish.setOnClickListener(new TaskButtonClickListener(itemid));
            String serverId = cursor.getString(cursor.getColumnIndex("serverTaskId"));
            btnFinish.setVisibility(View.GONE);
        }

        /**
         * Each tap starts a new TaskDetailLoader on the thread pool, so loads from several taps
         * can run at once instead of queueing.
         */
        class TaskButtonClickListener implements View.OnClickListener {

            final long itemid;

            public TaskButtonClickListener(long itemid) {
                this.itemid = itemid;
            }

            @Override
            public void onClick(View v) {
                new TaskDetailLoader(itemid, v)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }


    /**
     * Reads a task by row id and works out which colleague account relates to it and that
     * colleague's relationship. It stores type, oriUser and relationship on the activity and
     * returns the task's detail records ordered by submitTime. TaskDetailLoader calls
     * loadTaskRecord directly and closes the result.
     */
    private class TaskRecordLoader extends AsyncTask<Void, Void, Cursor> {

        private long mId = -1;

        public TaskRecordLoader(long id) {
            mId = id;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            return loadTaskRecord();
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            releaseCursor(cursor);
        }

        protected Cursor loadTaskRecord() {
            String serverTaskId = "";
            ContentResolver contentResolver = getContentResolver();
            // With mId -1 the selection stays empty, and the query is not limited to one row.
            String selection = "";
            if (mId != -1) {
                selection = "_id = " + String.valueOf(mId);
            }
            Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_URI, null, selection,
                    null, null);

            // A fresh cursor sits before its first row, where isAfterLast is true only when the
            // cursor has no rows, so this test skips empty results.
            if (cursor != null && !cursor.isAfterLast()) {
                cursor.moveToFirst();
                serverTaskId = cursor.getString(cursor
                        .getColumnIndex("serverTaskId"));
                if (cursor.getCount() > 0) {
                    type = Integer.parseInt(cursor.getString(cursor
                            .getColumnIndex("status")));
                    oriUser = cursor.getString(cursor.getColumnIndex("originaluserAccount"));
                    // When the current user is not the original account, the account to look up
                    // comes from the follow-up list; otherwise it stays the current user.
                    String user = QPIApplication.getPreference("userAccount", "");
                    if (!user.equals(oriUser)) {
                        String taskFollowUpAccountList = cursor.getString(cursor
                                .getColumnIndex("taskFollowUpAccountList"));
                        if (!AppUtils.isEmpty(taskFollowUpAccountList)) {
                            // Picks the account just before the current user in the
                            // comma-separated follow-up list. With "a,b,c,d": user "c" gives "b"
                            // and user "d" gives "c", user "b" gives "a". User "a" falls back to the
                            // original user. A user not in the list gives the last entry, "d".
                            String[] taskFollowUpAccountArray = taskFollowUpAccountList.split(",");
                            int index = taskFollowUpAccountArray.length - 1;
                            if (!Arrays.asList(taskFollowUpAccountArray).contains(user)) {
                                user = taskFollowUpAccountArray[index];
                            } else {
                                for (; index > 0; index--) {
                                    if (user.equals(taskFollowUpAccountArray[index])) {
                                        index -= 1;
                                        break;
                                    }
                                }
                                if (!user.equals(taskFollowUpAccountArray[index])) {
                                    user = taskFollowUpAccountArray[index];
                                } else {
                                    user = null;
                                }
                            }
                        } else {
                            // Without a follow-up list, the original account is used.
                            user = null;
                        }
                        if (AppUtils.isEmpty(user)) {
                            user = oriUser;
                        }
                    }
                    // Cleared first, so that a relationship from an earlier task does not carry
                    // over when none is found.
                    relationship = null;
                    if (!AppUtils.isEmpty(user)) {
                        String userId = QPIApplication.getPreference("userId", "");
                        // Matched on the chosen account together with the current user's id, both
                        // bound as arguments.
                        Cursor userCursor = contentResolver.query(QPIPhoneProvider.COLLEAGUE_URI, null,
                                "userAccount=? and userId=?", new String[] { user, userId }, null);

                        userCursor.moveToFirst();
                        if (!userCursor.isAfterLast()) {
                            relationship = userCursor
                                    .getString(userCursor
                                            .getColumnIndex("relationship"));
                        }
                        userCursor.close();
                    }
                }
            }
            // The detail query prefers the task's server id; when there is none, it reuses the
            // row-id selection.
            String queryTaskSelection = selection;
            if (!serverTaskId.equals("")) {
                queryTaskSelection = "serverTaskId = " + "'" + serverTaskId
                        + "' ";
            }
            cursor.close();
            // The caller owns this cursor and closes it.
            return getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI, null,
                    queryTaskSelection, null, "submitTime");
        }

        /**
         * Both branches close any non-null cursor; only null is left alone.
         */
        protected void releaseCursor(Cursor cursor) {
            if (cursor == null || cursor.isClosed() || cursor.isAfterLast()) {
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                cursor.close();
            }
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        // start task detail or apply the chosen filter value
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // For the task list, the id argument is the row's _id as reported by CursorAdapter.
            // The detail screen receives it under "qpi id extra name".
            if (adapterView == listView) {
                titleBar.resetMenus();
                Intent intent = new Intent(QPIAllTaskActivity.this,
                        QPIPendingTaskDetailActivity.class);
                intent.putExtra("qpi id extra name", id);
                startActivityForResult(intent, REQUEST_TASK_DETAIL);
                if (getParent() == null) {
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } else {
                    getParent().overridePendingTransition(R.anim.in_from_right,
                            R.anim.out_to_left);
                }
            } else if (adapterView == contentListView) {
                // position indexes contentDataSource, the list of the tab opened last. A chosen
                // value goes into the IN clauses as an SQL literal; the month and the "all" labels
                // are stored as they are.
                String content = contentDataSource.get(position);
                if (filterType == 0x12) {
                    // sqlEscapeString wraps the value in single quotes and doubles any quotes
                    // inside it, so one chosen value forms a complete IN list.
                    fieldFilter = allField.equals(content) ? content : DatabaseUtils.sqlEscapeString(content);
                    tvMajor.setText(content);
                } else if (filterType == 0x13) {
                    itemFilter = allProject.equals(content) ? content : DatabaseUtils.sqlEscapeString(content);
                    tvItem.setText(content);
                } else if (filterType == 0x14) {
                    categoryFilter = allCategory.equals(content) ? content : DatabaseUtils.sqlEscapeString(content);
                    tvCategory.setText(content);
                } else if (filterType == 0x15) {
                    rateFilter = allTime.equals(content) ? content : DatabaseUtils.sqlEscapeString(content);
                    tvRate.setText(content);
                } else if (filterType == 0x16) {
                    // The month is stored as it is because the queries split it on commas and
                    // match it with LIKE rather than IN.
                    monthFilter = content;
                    tvMonth.setText(content);
                }
                // The reload thread reads the filter fields set just above. hideContent then
                // closes the panel and clears filterType, once content has already been read.
                refreshTasks();
                hideContent(contentLayout);
            }
        }
    };

    /**
     * Codes not in the switch are ignored.
     */
    @Override
    public void onMessage(int what, String message, Object obj) {
        switch (what) {
            // Codes 30, 31 and 52 report success: the progress dialog closes, the list reloads, a
            // refresh broadcast goes out and a success dialog appears.
            case 30:
            case 31:
            case 52:
                if (mProgressRateDialog != null && mProgressRateDialog.isShowing()) {
                    mProgressRateDialog.dismiss();
                }
                refreshTasks();
                AppUtils.sendRefreshTaskBroadcast(this);
                AppUtils.showSyncSuccessDialog(this);
                break;
            case 33:
                Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
                AppUtils.checkWifiOrPrompt(this);
                break;
            // message holds a number followed by one trailing character, which is dropped before
            // parsing; for "45%" the progress becomes 45.
            case 48: {
                String progress = getString(R.string.download_current_progress, message);
                mProgressRateDialog.setTitle(getString(R.string.download_data_in_progress));
                mProgressRateDialog.setMessage(progress);
                mProgressRateDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                break;
            }
            // Code 54 opens the progress dialog with a blank message before any progress arrives.
            case 54:
                mProgressRateDialog.setTitle(R.string.please_wait_for_a_sec);
                mProgressRateDialog.setMessage("");
                mProgressRateDialog.show();
                break;
            case 40: {
                String progress = getString(R.string.download_current_progress, message);
                mProgressRateDialog.setTitle(getString(R.string.download_qpi_task_in_progress));
                mProgressRateDialog.setMessage(progress);
                mProgressRateDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                break;
            }
            // Code 53 closes the dialog, asks the user to log in again and sets result code 405
            // without finishing the activity.
            case 53:
                mProgressRateDialog.dismiss();
                Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
                setResult(405);
                break;
        }
    }

    /**
     * Registered only between onResume and onPause.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
                // titleBar is looked up again if it is null before its menu is closed.
                if(titleBar == null){
                    titleBar = (TitleBar) findViewById(R.id.title_bar);
                }
                titleBar.closeRightMenu();
            } else if ("CLOSE LEFT BAR BROADCAST ACTION".equals(action)) {
                if(titleBar == null){
                    titleBar = (TitleBar) findViewById(R.id.title_bar);
                }
                titleBar.closeLeftMenu();
            }else if ("REFRESH DATA ACTION".equals(action)) {
                refreshTasks();
            }
        }
    };
}
