/*
 * Lists the signed-in user's repair orders from the phone's content provider, lets the user narrow
 * them by category, project and date through drop-down tabs, and syncs them with a server on
 * request. onResume registers a broadcast receiver and starts OrderListLoadTask. When that task
 * finishes, it swaps the adapter's cursor, starts two FilterValuesLoadTask runs that refill the
 * tab value lists, and broadcasts a task-count refresh. Tapping a tab opens the content panel over
 * that tab's list; picking a row stores the value in a filter field and reloads, and both query
 * tasks read those shared filter fields. A sync runs MaintainTypeSyncTask on its own thread, and
 * its result codes arrive in onMessage, which drives the progress dialog or the pull refresh and
 * reloads after success.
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
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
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

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.maintain.sync.MaintainTypeSyncTask;
import com.talvifen.model.RepairOrder;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.TextListAdapter;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.RepairOrderFilter;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.ui.customviews.ProgressRateDialog;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.selnedor.util.IntentCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Three callback routes lead into this activity: sync codes arrive in onMessage, commits from the
 * filter popup arrive in onCommit, and onIntent starts a refresh.
 */
public class DoneRepairOtherActivity extends BaseFlingActivity implements MessageRunnable.MessageListener2,
        FilterPopupWindow.FilterCommitListener, IntentCallback {

    /**
     * Matched in onActivityResult next to the literal request codes 280 and 1.
     */
    private static final int REQUEST_OPERATE = 3;

    private Context mContext;
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private CursorAdapter mListViewAdapter;

    private ListView mContentListView;
    private TextListAdapter mContentListViewAdapter;

    /**
     * loadFilterValues replaces the major and item loaders on every list reload.
     */
    private FilterValuesLoadTask mMajorFilterLoader = null;
    private FilterValuesLoadTask mItemFilterLoader = null;
    private FilterValuesLoadTask mDesignateFilterLoader = null;
    private FilterValuesLoadTask mDateFilterLoader = null;

    /**
     * mUserId is read once in onCreate and bound twice into each query. mAllDesignate and mAllDate
     * hold the "all" labels the two single-value filters start at, and queryOrders compares
     * mDateFilter against mAllDate to decide whether to add a date clause.
     */
    private String mUserId, mAllDesignate, mAllDate;
    private View mMajorLayout, mItemLayout, mButtonLayout, mDistributionLayout, mDateLayout;
    private View mContentLayout;
    private TextView mTvMajor, mTvItem, mTvDistribution, mTvDate;
    private ImageView mIvMajor, mIvItem, mIvDistribution, mIvDate;

    /**
     * An empty or null list adds no clause to either query; a non-empty list becomes an IN list
     * with one placeholder per value.
     */
    private List<String> mProjectFilter;
    private List<String> mCateFilter;

    private String mDesignateFilter;
    private String mDateFilter;

    /**
     * Points at the list of whichever tab is open in the content panel, or is null once
     * hideContentPanel closes the panel; onItemClick reads the picked row from it by position.
     */
    private ArrayList<String> mContentDataSource;

    private QPIBottomMenuBar bottomMenuBar;

    private ProgressRateDialog mProgressDialog;
    private RepairOrderFilter maintainFilterPopup;
    private TitleBar mTitleBar;
    private Handler mChildHandler;
    /**
     * The item and major lists are replaced by the FilterValuesLoadTask listeners after each
     * reload, and each starts with its "all" label. Until the first load finishes they are null,
     * so a tab opened earlier gives the panel a null list.
     */
    private ArrayList<String> mItemList = null;
    private ArrayList<String> mMajorList = null;
    private ArrayList<String> mDesignateList = null;
    private ArrayList<String> mDateList = null;
    /**
     * 17 marks that no panel is open; hideContentPanel restores it, and onItemClick has no branch
     * for it.
     */
    private int mFilterType = 17;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_track_maintain);
        mContext = this;
        mUserId = QPIApplication.sharedPreferences.getString("userId", "");

        // Each chained assignment makes the filter start equal to its "all" label, so the first
        // queryOrders adds no date clause.
        mAllDesignate = mDesignateFilter = AppUtils.getResString(mContext, R.string.all_designate);
        mAllDate = mDateFilter = AppUtils.getResString(mContext, R.string.all_time);
        mProjectFilter = new ArrayList<String>();
        mCateFilter = new ArrayList<String>();

        mProgressDialog = new ProgressRateDialog(this);
        // The buttons start hidden; only code 57 in onMessage shows them, and its exit button
        // hides them again.
        mProgressDialog.setButtonsVisible(false);
        initViews();
    }

    private void initViews() {
        mTitleBar = (TitleBar) findViewById(R.id.title_bar);
        if (mTitleBar != null) {
            mTitleBar.setTitle(R.string.done_repair_other);
            findViewById(R.id.btnMessage).setVisibility(View.INVISIBLE);
            // Uses the parent's sliding menu, so updateFilterSelection can close a side menu
            // before it opens a panel.
            mTitleBar.setSlidingMenuView(((QPIMaintainActivity) getParent()).getSlidingMenuView());
            mTitleBar.hideCameraButton();

            Button rightButton = (Button) findViewById(R.id.btnRight);
            rightButton.setBackgroundResource(R.drawable.btn_sync_bg);
            rightButton.setVisibility(View.VISIBLE);
        }

        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        // Only a pull-down does anything: it starts a server sync, and onMessage later ends the
        // refresh through onPullDownRefreshComplete.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                syncFromServer();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        mListView = mPullToRefreshListView.getRefreshableView();
        // The adapter starts with no cursor; OrderListLoadTask supplies one through changeCursor.
        mListViewAdapter = new RepairOrderCursorAdapter(this);
        mListView.setAdapter(mListViewAdapter);
        // Both lists share one listener, which tells them apart by the parent view.
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setDivider(getResources().getDrawable(R.color.transparent));

        mButtonLayout = findViewById(R.id.buttonLayout);
        mButtonLayout.setVisibility(View.GONE);

        mContentLayout = findViewById(R.id.contentLayout);
        mContentListView = (ListView) findViewById(R.id.contentListView);
        // mContentDataSource is still null here; each tab handler later swaps in its tab's list
        // through setDataSource.
        mContentListViewAdapter = new TextListAdapter(this, mContentDataSource);
        mContentListView.setAdapter(mContentListViewAdapter);
        mContentListView.setOnItemClickListener(mOnItemClickListener);

        mItemLayout = findViewById(R.id.item_layout);
        mTvItem = (TextView) findViewById(R.id.tvItem);
        mIvItem = (ImageView) findViewById(R.id.itemImage);
        mMajorLayout = findViewById(R.id.major_layout);
        mTvMajor = (TextView) findViewById(R.id.tvMajor);
        mIvMajor = (ImageView) findViewById(R.id.majorImage);

        mDistributionLayout = findViewById(R.id.distribution_layout);
        mDistributionLayout.setVisibility(View.GONE);
        mTvDistribution = (TextView) findViewById(R.id.tvDistribution);
        mIvDistribution = (ImageView) findViewById(R.id.distributionImage);

        mDateLayout = findViewById(R.id.follow_up_layout);
        mDateLayout.setVisibility(View.GONE);
        mTvDate = (TextView) findViewById(R.id.tvFollowUp);
        mIvDate = (ImageView) findViewById(R.id.followUpImage);

        bottomMenuBar = (QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);
        // The bottom menu and the parent's filter popup are linked both ways only when the parent
        // is a QPIMaintainActivity.
        if (getParent() instanceof QPIMaintainActivity) {
            QPIMaintainActivity maintainParentActivity = (QPIMaintainActivity) getParent();
            maintainFilterPopup = maintainParentActivity.getBottomMenuPopFilter();
            bottomMenuBar.setSlidingMenuView(maintainParentActivity.getSlidingMenuView());
            bottomMenuBar.setBottomMenuPopFilter(maintainFilterPopup);
            maintainFilterPopup.setMenu(bottomMenuBar);
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
            if (parent == mListView) {
                // The tag is the RepairOrder that bindView built from this row, so the detail
                // screen opens with that order's id.
                RepairOrder item = (RepairOrder) itemView.getTag();
                Intent intent = new Intent(mContext, OrderDetailActivity.class);
                intent.setAction("maintainOrderRecord");
                intent.putExtra("repairOrderId", item.getRepairOrderId());
                startActivity(intent);
            } else if (parent == mContentListView) {
                String content = mContentDataSource.get(position);
                // mFilterType records which tab opened the list (18 major, 19 item, 43
                // distribution), so the picked text goes to that tab's filter and label.
                // The "all" label of the first row clears the filter.
                if (mFilterType == 18) {
                    mCateFilter = getString(R.string.all_cate).equals(content) ? new ArrayList<String>() : splitFilterValues(content);
                    mTvMajor.setText(content);
                } else if (mFilterType == 19) {
                    mProjectFilter = getString(R.string.all_project).equals(content) ? new ArrayList<String>() : splitFilterValues(content);
                    mTvItem.setText(content);
                } else if (mFilterType == 43) {
                    mDesignateFilter = content;
                    mTvDistribution.setText(content);
                } else if (mFilterType == 42) {
                    mDateFilter = content;
                    mTvDate.setText(content);
                }

                // The pick is stored before hideContentPanel runs, because hideContentPanel resets
                // mFilterType to 17 right after the branch above has used it.
                OrderListLoadTask mOrderListLoadTask = new OrderListLoadTask();
                mOrderListLoadTask.execute();

                hideContentPanel(mContentLayout);
            }
        }
    };

    /** 同步数据 */
    @Override
    public void onIntent(Intent intent) {
        // Starts the list's pull-down refresh instead of calling syncFromServer directly; the
        // refresh listener set in initViews then runs the sync.
        mPullToRefreshListView.doPullRefreshing(true, 300L);
    }

    public void onBtnRightClicked(View view) {
        // The dialog is shown first so that onMessage can tell a button sync from a pull-down
        // sync. Codes 31 and 52 check isShowing to choose between dismissing the dialog and ending
        // the pull refresh.
        mProgressDialog.show();
        syncFromServer();
    }

    /**
     * 同步数据
     */
    private void syncFromServer() {
        // The flag is app-wide, so a sync already running elsewhere blocks a second one. The pull
        // refresh is ended at once, because this call starts no task that would report back.
        boolean isSyncMaintainInProgress = QPIApplication.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS",
                false);
        if (isSyncMaintainInProgress) {
            Toast.makeText(mContext, R.string.sync_in_background, Toast.LENGTH_SHORT).show();
            mPullToRefreshListView.onPullDownRefreshComplete();
        } else {
            // The task runs on its own thread and is given this activity, whose onMessage handles
            // the codes it reports.
            MaintainTypeSyncTask syncTask = new MaintainTypeSyncTask(mContext,
                    MaintainTypeSyncTask.MaintainTaskType.DONE_REPAIR_OTHER, this);
            new Thread(syncTask).start();
        }
    }

    /**
     * @param filterContent
     * @desc 将报事项目类型等以(,)分隔的多条数据切分开
     */
    private List<String> splitFilterValues(String filterContent) {
        // split takes a regex, but a comma has no special meaning, so "A,B" gives [A, B]. Spaces
        // are kept, so "A, B" gives "A" and " B". Arrays.asList returns a fixed-size list backed
        // by the array.
        String[] strArray = filterContent.split(",");
        List<String> strList = Arrays.asList(strArray);
        return strList;
    }

    /**
     * @param strList
     * @desc 查询筛选条件时将类型进行组合
     */
    private String joinQuotedValues(List<String> strList) {
        // Wraps each value in single quotes and separates them with commas: [A, B] gives
        // "'A','B'".
        StringBuffer sb = new StringBuffer();
        for (String str : strList) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("'").append(str).append("'");
        }
        return sb.toString();
    }

    /**
     * Writes one "?" per value and appends each value to args in the same order, so [A, B] gives
     * "?,?" and adds A, then B. Because the arguments bind by position, callers must join their
     * lists in the order the clauses appear in the selection.
     */
    private String joinPlaceholders(List<String> strList, List<String> args) {
        StringBuilder sb = new StringBuilder();
        for (String str : strList) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("?");
            args.add(str);
        }
        return sb.toString();
    }

    /**
     * updateFilterSelection runs first and, on a closing tap, resets the panel through
     * hideContentPanel. The list and type set afterwards replace that reset in either case.
     */
    public void onItemLayoutClicked(View view) {
        updateFilterSelection(view);
        mContentDataSource = mItemList;
        mContentListViewAdapter.setDataSource(mContentDataSource);
        mFilterType = 19;
    }

    public void onMajorLayoutClicked(View view) {
        updateFilterSelection(view);
        mContentDataSource = mMajorList;
        mContentListViewAdapter.setDataSource(mContentDataSource);
        mFilterType = 18;
    }

    public void onDistributionLayoutClicked(View view) {
        updateFilterSelection(view);
        mContentDataSource = mDesignateList;
        mContentListViewAdapter.setDataSource(mContentDataSource);
        mFilterType = 43;
    }

    public void onFollowUpLayoutClicked(View view) {
        updateFilterSelection(view);
        mContentDataSource = mDateList;
        mContentListViewAdapter.setDataSource(mContentDataSource);
        mFilterType = 42;
    }

    /**
     * Closes an open side menu and clears every tab's highlight, then toggles the tapped tab. A
     * second tap on a selected tab closes the panel; any other tap opens the panel and deselects
     * the other tabs, so at most one tab stays selected. A null view only clears the selection.
     */
    private void updateFilterSelection(View view) {
        SlidingMenuView smv = mTitleBar.getSlidingMenuView();
        // Screen 0 leads to the left-menu close and screen 2 to the right-menu close; any other
        // screen index leaves the menu as it is.
        if (smv.getCurrentScreen() == 0) {
            mTitleBar.closeLeftMenu();
        } else if (smv.getCurrentScreen() == 2) {
            mTitleBar.closeRightMenu();
        }

        Resources resources = getResources();
        int normalColor = resources.getColor(android.R.color.black);
        int highLightColor = resources.getColor(R.color.side_bar_color_selected);

        // The reset comes before the branches, so a closing tap leaves every label black and every
        // arrow gray.
        mTvMajor.setTextColor(normalColor);
        mTvItem.setTextColor(normalColor);
        mTvDistribution.setTextColor(normalColor);
        mTvDate.setTextColor(normalColor);

        mIvMajor.setImageResource(R.drawable.arrow_down_gray);
        mIvItem.setImageResource(R.drawable.arrow_down_gray);
        mIvDistribution.setImageResource(R.drawable.arrow_down_gray);
        mIvDate.setImageResource(R.drawable.arrow_down_gray);

        // hideContentPanel passes null, and this branch calls nothing back, which keeps the two
        // methods from calling each other in a loop.
        if (view == null) {
            mMajorLayout.setSelected(false);
            mItemLayout.setSelected(false);
            mDistributionLayout.setSelected(false);
            mDateLayout.setSelected(false);
        } else if (view == mMajorLayout) {
            if (view.isSelected()) {
                view.setSelected(false);
                // hideContentPanel also resets mFilterType and detaches the panel's list.
                hideContentPanel(mContentLayout);
            } else {
                view.setSelected(true);
                showContentPanel(mContentLayout);

                mTvMajor.setTextColor(highLightColor);
                mIvMajor.setImageResource(R.drawable.arrow_down_sky_blue);

                mItemLayout.setSelected(false);
                mDistributionLayout.setSelected(false);
                mDateLayout.setSelected(false);
            }
        } else if (view == mItemLayout) {
            if (view.isSelected()) {
                view.setSelected(false);
                hideContentPanel(mContentLayout);
            } else {
                view.setSelected(true);
                showContentPanel(mContentLayout);

                mTvItem.setTextColor(highLightColor);
                mIvItem.setImageResource(R.drawable.arrow_down_sky_blue);

                mMajorLayout.setSelected(false);
                mDistributionLayout.setSelected(false);
                mDateLayout.setSelected(false);
            }
        }

        else if (view == mDistributionLayout) {
            if (view.isSelected()) {
                view.setSelected(false);
                hideContentPanel(mContentLayout);
            } else {
                view.setSelected(true);
                showContentPanel(mContentLayout);

                mTvDistribution.setTextColor(highLightColor);
                mIvDistribution.setImageResource(R.drawable.arrow_down_sky_blue);

                mItemLayout.setSelected(false);
                mMajorLayout.setSelected(false);
                mDateLayout.setSelected(false);
            }
        } else if (view == mDateLayout) {
            if (view.isSelected()) {
                view.setSelected(false);
                hideContentPanel(mContentLayout);
            } else {
                view.setSelected(true);
                showContentPanel(mContentLayout);

                mTvDate.setTextColor(highLightColor);
                mIvDate.setImageResource(R.drawable.arrow_down_sky_blue);

                mMajorLayout.setSelected(false);
                mDistributionLayout.setSelected(false);
                mItemLayout.setSelected(false);
            }
        }
    }

    /**
     * Only makes the panel visible; its rows come from the setDataSource call that the tab handler
     * makes after updateFilterSelection returns.
     */
    private void showContentPanel(View v) {
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the tab selection, hides the panel and detaches its list, restoring the no-panel
     * state 17 that onItemClick ignores.
     */
    private void hideContentPanel(View v) {
        updateFilterSelection(null);
        v.setVisibility(View.GONE);
        mFilterType = 17;
        mContentDataSource = null;
        mContentListViewAdapter.setDataSource(mContentDataSource);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here is paired with unregisterReceiver in onPause. The list reloads on
        // every resume, so changes made on other screens show up.
        registerRefreshReceiver();
        reloadOrderList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, because Android throws when asked to
        // unregister a receiver that is not registered.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the adapter's current cursor, releasing the last query result.
        mListViewAdapter.changeCursor(null);
        super.onDestroy();
    }

    private void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter();
        // Both action strings must match what senders broadcast: the close action shuts the title
        // bar's right menu, and the refresh action reloads the list.
        filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
        filter.addAction("REFRESH DATA ACTION");
        registerReceiver(mBroadcastReceiver, filter);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
                // Covers a broadcast that arrives while the title bar field is still unset.
                if (mTitleBar == null) {
                    mTitleBar = (TitleBar) findViewById(R.id.title_bar);
                }
                mTitleBar.closeRightMenu();
            } else if ("REFRESH DATA ACTION".equals(action)) {
                reloadOrderList();
            }
        }
    };

    /**
     * 刷新数据
     */
    private void reloadOrderList() {
        // Creates a new task on each call, because an AsyncTask instance can execute only once.
        OrderListLoadTask mOrderListLoadTask = new OrderListLoadTask();
        mOrderListLoadTask.execute();
    }

    private void loadFilterValues() {
        // The two shown tabs: major lists the orders' categories and item their projects, each
        // after its "all" label. The distribution and follow-up tabs stay hidden, unloaded.
        mMajorFilterLoader = new FilterValuesLoadTask(new String[]{"cateName"},
                QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, getString(R.string.all_cate), new OnFilterValuesLoadedListener() {
                    @Override
                    public void onValuesLoaded(ArrayList<String> data) {
                        mMajorList = data;
                    }
                });
        mMajorFilterLoader.execute();
        mItemFilterLoader = new FilterValuesLoadTask(new String[]{"projectName"},
                QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, getString(R.string.all_project), new OnFilterValuesLoadedListener() {
                    @Override
                    public void onValuesLoaded(ArrayList<String> data) {
                        mItemList = data;
                    }
                });
        mItemFilterLoader.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (280 == requestCode) {
                collectAttachments(intent);
            } else if (1 == requestCode) {
                if (intent != null) {
                    // The extras are keyed by the same "all" label strings as onCommit's map, so
                    // both paths fill the same two filters.
                    String projectFilter = intent.getStringExtra(getString(R.string.all_project));
                    mProjectFilter = splitFilterValues(projectFilter);

                    String cateFilter = intent.getStringExtra(getString(R.string.all_cate));
                    mCateFilter = splitFilterValues(cateFilter);

                    reloadOrderList();
                }
            } else if (REQUEST_OPERATE == requestCode) {
                // A null result intent ends this screen after broadcasting a task-count refresh; a
                // result with data reloads the list instead.
                if (intent == null) {
                    sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION"));
                    finish();
                } else {
                    reloadOrderList();
                }
            }
        }
    }

    /**
     * Passes each photo path from the result through AppUtils.lockMediaFile in the background and
     * keeps the paths of the files it returns. On the main thread it then opens NewOrderActivity
     * with them; nothing opens when no file is kept.
     */
    private void collectAttachments(final Intent data) {
        new AsyncTask<Void, Void, Boolean>() {
            private ArrayList<String> attachments = new ArrayList<String>();

            protected Boolean doInBackground(Void... params) {
                ArrayList<String> itemAttachments = data.getStringArrayListExtra("PHOTOS_KEY");
                if (itemAttachments != null && itemAttachments.size() > 0) {
                    for (String path : itemAttachments) {
                        File file = AppUtils.lockMediaFile(path);
                        if (file != null) {
                            attachments.add(file.getPath());
                        }
                    }
                }
                // attachments is created with the task, so the result depends only on whether at
                // least one file was kept.
                return (attachments != null && attachments.size() > 0) ? true : false;
            }

            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    Intent intent = new Intent(mContext, NewOrderActivity.class);
                    intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", attachments);
                    startActivity(intent);
                }
            }
        }.execute();
    }

    /**
     * Runs the order query off the main thread and hands the cursor to the adapter on the main
     * thread.
     */
    private class OrderListLoadTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryOrders(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            onOrdersLoaded(result);
        }

        protected Cursor queryOrders(Void... params) {
            List<String> args = new ArrayList<String>();
            // Both placeholders receive mUserId, so the query matches rows whose currId differs
            // from the user but whose currUserId equals the user. The definition and status
            // conditions are fixed literals.
            String selection = "currId <> ? "
                    + " AND qpi_repair_order.currUserId = ? "
                    + " AND qpi_definition.definitionId = '4' AND status <> '6'";
            args.add(mUserId);
            args.add(mUserId);

            // The clauses follow the order of args. For example, categories [A, B], no projects
            // and a picked date D give the args [user, user, A, B, D] and the tail "cateName in
            // (?,?) AND submitDate = ?".
            if (mCateFilter != null && mCateFilter.size() > 0) {
                selection += " AND  qpi_repair_order.cateName in (" + joinPlaceholders(mCateFilter, args) + ")";
            }
            if (mProjectFilter != null && mProjectFilter.size() > 0) {
                selection += " AND  projectName in (" + joinPlaceholders(mProjectFilter, args) + ")";
            }
            // A date filter equal to the "all" label adds no clause; any other value must match
            // submitDate exactly.
            if (!mAllDate.equals(mDateFilter)) {
                selection += " AND  submitDate = ?";
                args.add(mDateFilter);
            }
            // The null projection returns every column, which bindView and
            // RepairOrder.initFromCursor then read by name.
            return getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, null, selection,
                    args.toArray(new String[args.size()]), null);
        }

        protected void onOrdersLoaded(Cursor result) {
            super.onPostExecute(result);
            // changeCursor closes the previous cursor, so each reload releases the one before it.
            mListViewAdapter.changeCursor(result);
            // The filter values follow each reload, so they match the filters just applied.
            loadFilterValues();
            // Sent after every reload, whatever the filters are.
            Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
            sendBroadcast(intent);
        }
    }

    /**
     * Loads the distinct values of one column for a filter tab and passes them, headed by a fixed
     * first label, to a listener on the main thread.
     */
    private class FilterValuesLoadTask extends AsyncTask<Void, Void, Cursor> {
        private String[] mProjection;
        private String mFirstItem;
        private Uri mUri;

        OnFilterValuesLoadedListener mListener;

        ArrayList<String> mData;

        FilterValuesLoadTask(String[] projection, Uri uri, String firstItem, OnFilterValuesLoadedListener listener) {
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

        protected Cursor queryFilterValues(Void... params) {
            // Uses the same base selection and user bindings as the list query and the same
            // category and project clauses, but adds no date clause.
            List<String> args = new ArrayList<String>();
            // The orders the list shows (OrderListLoadTask).
            String selection = "currId <> ? "
                    + " AND qpi_repair_order.currUserId = ? "
                    + " AND qpi_definition.definitionId = '4' AND status <> '6'";
            args.add(mUserId);
            args.add(mUserId);

            if (mCateFilter != null && mCateFilter.size() > 0) {
                // The base selection is never empty, so " AND " is always added before each
                // clause.
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }

                selection += " qpi_repair_order.cateName in (" + joinPlaceholders(mCateFilter, args) + ")";
            }

            if (mProjectFilter != null && mProjectFilter.size() > 0) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += " projectName in (" + joinPlaceholders(mProjectFilter, args) + ")";
            }

            // The projection has a single column, which is why collectFilterValues reads index 0.
            return getContentResolver().query(mUri, mProjection, selection, args.toArray(new String[args.size()]), null);
        }

        protected void collectFilterValues(Cursor cursor) {
            super.onPostExecute(cursor);
            // A null or closed cursor leaves the listener uncalled, so the tab keeps its previous
            // list.
            if (cursor != null && !cursor.isClosed()) {
                if (mData == null) {
                    mData = new ArrayList<String>();
                }
                // Clearing the list and adding the label first keeps the label at row 0, which
                // onItemClick compares against to clear a filter.
                mData.removeAll(mData);
                mData.add(mFirstItem);

                // Rows keep cursor order, with empty and repeated values dropped: "Pipe", "Pipe",
                // "Lamp" give [label, Pipe, Lamp]. An empty cursor gives only the label, because
                // moveToFirst fails and isAfterLast is then true.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String p = cursor.getString(0);
                    if (!AppUtils.isEmpty(p) && !mData.contains(p)) {
                        mData.add(p);
                    }
                    cursor.moveToNext();
                }
                // Closed here because this cursor never reaches an adapter.
                cursor.close();

                if (mListener != null) {
                    mListener.onValuesLoaded(mData);
                }
            }
        }
    }

    /**
     * Receives a tab's value list after FilterValuesLoadTask finishes.
     */
    public interface OnFilterValuesLoadedListener {
        public void onValuesLoaded(ArrayList<String> data);
    }

    /**
     * Binds order rows into the shared main_task_list_item layout, hiding the parts this screen
     * does not use and showing the maintenance parts.
     */
    private class RepairOrderCursorAdapter extends CursorAdapter {
        private LayoutInflater inflater = null;

        public RepairOrderCursorAdapter(Context context) {
            // Starts with a null cursor and auto-requery on; the cursor arrives later through
            // changeCursor.
            super(context, null, true);
        }

        /**
         * Each optional part is set explicitly to VISIBLE or GONE, because a row view can be
         * reused for another order and would otherwise keep the previous state.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView titleView = (TextView) view
                    .findViewById(R.id.tv_task_list_item_QPINumber);
            titleView.setText(cursor.getString(cursor.getColumnIndex("cateName")));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                    R.dimen.homepage_title_textsize));
            view.findViewById(R.id.view_maintain_status).setVisibility(View.VISIBLE);

            TextView tvTime = (TextView) view.findViewById(R.id.tv_maintain_time);
            // Keeps the characters at indices 5 to 9 of submitDate; a value shorter than 10
            // characters makes substring throw.
            String time = cursor.getString(cursor.getColumnIndex("submitDate")).substring(5, 10);
            tvTime.setText(time);
            tvTime.setBackgroundResource(R.color.transparent);
            tvTime.setVisibility(View.VISIBLE);

            TextView tvStatus = (TextView) view.findViewById(R.id.tv_maintain_status);
            int doHasRecordUpload = cursor.getInt(cursor.getColumnIndex("doHasRecordUpload"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            int doHasAttachUpload = cursor.getInt(cursor.getColumnIndex("doHasAttachUpload"));
            // The record state takes priority over the attachment state. A status of 1 or a
            // pending record gives the red label; otherwise a pending attachment gives the orange
            // label; otherwise the row shows uploaded.
            if (status == 1 || doHasRecordUpload == 1) {
                tvStatus.setText(R.string.unupload);
                tvStatus.setTextColor(getResources().getColor(R.color.red));
            } else {
                if (doHasAttachUpload == 1) {
                    tvStatus.setText(R.string.unuploadAttach);
                    tvStatus.setTextColor(getResources().getColor(R.color.border_orange_text));
                } else {
                    tvStatus.setText(R.string.uploaded);
                    tvStatus.setTextColor(getResources().getColor(R.color.item_front_color));
                }
            }

            view.findViewById(R.id.view_condition).setVisibility(View.GONE);
            tvStatus.setVisibility(View.VISIBLE);
            view.findViewById(R.id.v_task_list_item_vertical_line_right).setVisibility(View.GONE);

            cursor.getString(cursor.getColumnIndex("repairOrderId"));
            TextView tvRepairCode = (TextView) view.findViewById(R.id.tvRepairCode);
            String repairOrderCode = cursor.getString(cursor.getColumnIndex("repairOrderCode"));
            // A code equal to the "unupload" label is hidden just like an empty code.
            if (AppUtils.isEmpty(repairOrderCode) || getString(R.string.unupload).equals(repairOrderCode)) {
                tvRepairCode.setVisibility(View.GONE);
            } else {
                tvRepairCode.setVisibility(View.VISIBLE);
                tvRepairCode.setText(repairOrderCode);
            }
            final View llCode = view.findViewById(R.id.codeLayout);
            TextView tvDeviceCode = (TextView) view.findViewById(R.id.tvDeviceCode);
            String deviceCode = cursor.getString(cursor.getColumnIndex("deviceCode"));
            if (AppUtils.isEmpty(deviceCode)) {
                llCode.setVisibility(View.GONE);
            } else {
                llCode.setVisibility(View.VISIBLE);
                tvDeviceCode.setText(deviceCode);
            }

            view.findViewById(R.id.view_task_list_item).setVisibility(View.GONE);
            view.findViewById(R.id.maintainLayout).setVisibility(View.VISIBLE);

            TextView tvContent = (TextView) view.findViewById(R.id.tvDesc);
            TextView tvDetailLocation = (TextView) view.findViewById(R.id.tvDetailLocation);
            String taskDesc = cursor.getString(cursor.getColumnIndex("taskDesc"));
            String detailLocation = cursor.getString(cursor.getColumnIndex("location"));
            if (AppUtils.isEmpty(taskDesc)) {
                tvContent.setVisibility(View.GONE);
            } else {
                tvContent.setVisibility(View.VISIBLE);
                tvContent.setText(taskDesc);
            }
            if (AppUtils.isEmpty(detailLocation)) {
                tvDetailLocation.setVisibility(View.GONE);
            } else {
                tvDetailLocation.setVisibility(View.VISIBLE);
                tvDetailLocation.setText(detailLocation);
            }

            TextView tv_contact_name = (TextView) view.findViewById(R.id.tv_contact_name);
            String conName = cursor.getString(cursor.getColumnIndex("finder"));
            TextView tv_contact_phone = (TextView) view.findViewById(R.id.tv_contact_phone);
            final String contactPhone = cursor.getString(cursor.getColumnIndex("conPhone"));
            // The contact block is hidden only when both name and phone are empty. The phone's
            // click listener is cleared when there is no phone, so a reused view cannot dial the
            // number of an earlier row.
            if (AppUtils.isEmpty(conName) && AppUtils.isEmpty(contactPhone)) {
                view.findViewById(R.id.view_contact).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.view_contact).setVisibility(View.VISIBLE);
                if (AppUtils.isEmpty(conName)) {
                    tv_contact_name.setVisibility(View.GONE);
                } else {
                    tv_contact_name.setText(conName);
                    tv_contact_name.setVisibility(View.VISIBLE);
                }
                if (!AppUtils.isEmpty(contactPhone)) {
                    tv_contact_phone.setText(contactPhone);
                    tv_contact_phone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.dialPhone(mContext, contactPhone);
                        }
                    });
                } else {
                    tv_contact_phone.setText("");
                    tv_contact_phone.setOnClickListener(null);
                }
            }

            RepairOrder repairOrder = new RepairOrder();
            repairOrder.initFromCursor(cursor);
            // onItemClick reads this tag to open the detail screen.
            view.setTag(repairOrder);
            view.findViewById(R.id.view_task).setVisibility(View.GONE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The inflater is fetched once and reused for every new row.
            if (inflater == null) {
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            return inflater.inflate(R.layout.main_task_list_item, parent, false);
        }
    }

    @Override
    public void onCommit(Map<String, List<String>> data) {
        // The popup's lists replace both filters. A missing key yields null, which both queries
        // treat as no filter.
        mProjectFilter = data.get(getString(R.string.all_project));
        mCateFilter = data.get(getString(R.string.all_cate));
        reloadOrderList();
    }

    @Override
    public void onMessage(int what, String message, Object data) {
        // Handles the codes reported by the sync task: many update the dialog's title and
        // progress, a group ends the session, and a success reloads the list.
        switch (what) {
            case 31:
                // A showing dialog means the sync started from the button. The child handler
                // created here is the one that the exit button set up under code 57 sends its
                // message to.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mChildHandler = AppUtils.createChildHandler(this, this);
                } else {
                    // Otherwise the sync came from a pull-down, so only the refresh is ended and a
                    // failure message is shown.
                    mPullToRefreshListView.onPullDownRefreshComplete();
                    Toast.makeText(this, R.string.syc_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            case 32:
                mProgressDialog.setMessage(AppUtils.getResString(mContext, R.string.please_wait_for_a_sec));
                break;
            case 50:
                mProgressDialog.setTitle(getString(R.string.upgrade_in_progress));
                break;
            case 51:
                String path = "";
                if (data != null) {
                    // data must be a String path; an empty path opens nothing.
                    path = (String) data;
                }
                if (path != null && !TextUtils.isEmpty(path)) {
                    AppUtils.openFile(path, mContext);
                }
                break;
            case 33:
                Toast.makeText(mContext, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
                AppUtils.checkWifiOrPrompt(mContext);
                break;
            case 404:
                // Codes 404, 53, 68 and 69 end the same way: dismiss the dialog, show a message,
                // log out, return result 405 and finish.
                mProgressDialog.dismiss();
                Toast.makeText(mContext, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
                logout();
                setResult(405);
                finish();
                break;
            case 52:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    AppUtils.showSyncSuccessDialog(this);
                } else {
                    mPullToRefreshListView.onPullDownRefreshComplete();
                }
                // The list reloads in both cases, so it shows the synced rows.
                reloadOrderList();
                break;
            case 53:
                mProgressDialog.dismiss();
                Toast.makeText(mContext, R.string.please_relogin, Toast.LENGTH_LONG).show();
                logout();
                setResult(405);
                finish();
                break;
            case 54:
                mProgressDialog.setTitle(R.string.please_wait_for_a_sec);
                mProgressDialog.setMessage("");
                break;
            case 48:
                mProgressDialog.setMessage(getString(R.string.download_current_progress, message));
                // message is a percentage such as "45%". The last character is dropped and the rest
                // parsed, so the bar is set to 45.
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                mProgressDialog.setTitle(getString(R.string.download_data_in_progress));
                break;
            case 79:
                // Each of the other percentage codes below repeats these three calls with its own
                // title, and expects the same trailing-percent message format as code 48.
                mProgressDialog.setMessage(getString(R.string.download_current_progress, message));
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                mProgressDialog.setTitle(getString(R.string.download_definition));
                break;
            case 84:
                mProgressDialog.setMessage(getString(R.string.download_current_progress, message));
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                mProgressDialog.setTitle(getString(R.string.download_action));
                break;
            case 95:
                mProgressDialog.setMessage(getString(R.string.download_current_progress, message));
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                mProgressDialog.setTitle(getString(R.string.download_service));
                break;
            case 80:
                mProgressDialog.setMessage(getString(R.string.download_current_progress, message));
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                mProgressDialog.setTitle(getString(R.string.download_cate));
                break;
            case 109:
                mProgressDialog.setMessage(getString(R.string.download_current_progress, message));
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                mProgressDialog.setTitle(getString(R.string.download_department));
                break;
            case 56:
                mProgressDialog.setButtonsVisible(false);
                break;
            case 102:
                mProgressDialog.setMessage(getString(R.string.download_current_progress, message));
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                mProgressDialog.setTitle(getString(R.string.download_cate_remind));
                break;
            case 103:
                mProgressDialog.setMessage(getString(R.string.download_current_progress, message));
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                mProgressDialog.setTitle(getString(R.string.download_good_remind));
                break;
            case 104:
                mProgressDialog.setMessage(getString(R.string.download_current_progress, message));
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                mProgressDialog.setTitle(getString(R.string.download_project_goods_text));
                break;
            case 105:
                mProgressDialog.setMessage(getString(R.string.download_current_progress, message));
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                mProgressDialog.setTitle(getString(R.string.download_good_detail_remind));
                break;
            case 106:
                mProgressDialog.setMessage(getString(R.string.download_current_progress, message));
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                mProgressDialog.setTitle(getString(R.string.download_satisfaction));
                break;
            case 68:
                mProgressDialog.dismiss();
                Toast.makeText(mContext, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
                logout();
                setResult(405);
                finish();
                break;
            case 69:
                mProgressDialog.dismiss();
                Toast.makeText(mContext, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
                logout();
                setResult(405);
                finish();
                break;
            case 70:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
                break;
            case 57:
                // Resets the dialog to a 0 percent upload before any progress code 38 arrives.
                String initContent = getString(R.string.upload_current_progress, 0);
                mProgressDialog.setTitle(getString(R.string.upload_attachment));
                mProgressDialog.setMessage(initContent);
                mProgressDialog.setProgress(0);
                mProgressDialog.setButtonsVisible(true);
                // The exit button sends message 39 to the child handler, once one is made, and
                // then hides the buttons.
                mProgressDialog.setOkButton(getString(R.string.exit), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mChildHandler != null) {
                            mChildHandler.sendEmptyMessage(39);
                        }
                        mProgressDialog.setButtonsVisible(false);
                    }
                });
                break;
            case 38:
                String progress = "";
                if (data != null) {
                    progress = (String) data;
                }
                // This progress comes in data, not in message: "70%" gives 70, and text that fails
                // to parse sets 50.
                int i;
                try {
                    i = Integer.valueOf(progress.substring(0, progress.length() - 1));
                } catch (Exception e) {
                    e.printStackTrace();
                    i = 50;
                }
                String content = getString(R.string.upload_current_progress, i + "%");
                mProgressDialog.setMessage(content);
                mProgressDialog.setProgress(i);
                break;
            case 63:
                // Opens the authorisation screen and finishes this one with result 405, the same
                // result the logout codes return.
                startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                setResult(405);
                finish();
                break;
            case 99:
                mProgressDialog.setMessage(getString(R.string.download_current_progress, message));
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                mProgressDialog.setTitle(getString(R.string.load_authorized_location));
                break;
            case 98:
                mProgressDialog.setMessage(getString(R.string.download_current_progress, message));
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                mProgressDialog.setTitle(getString(R.string.load_authorized_building));
                break;
            case 101:
                // Closes the dialog through the AppUtils helper and reports the failure in a
                // toast.
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(this, R.string.submit_location_failed, Toast.LENGTH_LONG).show();
                break;
            case 119:
                mProgressDialog.setMessage(getString(R.string.download_current_progress, message));
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                mProgressDialog.setTitle(getString(R.string.download_repaird_order_in_progress));
                break;
            case 113:
                mProgressDialog.setMessage(getString(R.string.download_current_progress, message));
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                mProgressDialog.setTitle(getString(R.string.upload_repaird_record_in_progress));
                break;
            case 112:
                mProgressDialog.setMessage(getString(R.string.download_current_progress, message));
                mProgressDialog.setProgress(Integer.valueOf(message.substring(0, message.length() - 1)));
                mProgressDialog.setTitle(getString(R.string.upload_repaird_order_in_progress));
                break;
            case 75:
                // Dismisses the progress dialog, then shows the time error dialog from AppUtils.
                mProgressDialog.dismiss();
                AppUtils.showTimeErrorDialog(this);
                break;
            default:
                break;
        }
    }
}
