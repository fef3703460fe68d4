/*
 * Lists the repair orders held by the current user in the local provider, with category and
 * project filters picked from dropdown tabs, and shows a work-hour total for the same filtered
 * orders. onResume registers the broadcast receiver and calls reloadData, which runs
 * OrderListLoader and TotalHoursLoader. When the order cursor arrives it goes to OrderListAdapter,
 * and two FilterValueLoaders rebuild the category and project value lists. A tab click points the
 * dropdown list at one of those lists; picking a value rewrites mCateFilter or mProjectFilter and
 * queries again, and onCommit and onActivityResult set the same fields. The sync button or a
 * pull-down starts MaintainTypeSyncTask on its own thread, whose progress and results come back
 * through onMessage, which drives mProgressDialog and reloads after a finished sync.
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
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.model.RepairOrder;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.TextListAdapter;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.ProgressRateDialog;
import com.talvifen.ui.customviews.RepairOrderFilter;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;
import com.selnedor.util.IntentCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the listener for three callbacks: onMessage receives the sync task's messages, onCommit
 * takes filter values as a map, and onIntent starts a pull-down refresh.
 */
public class DisposeOrderActivity extends BaseFlingActivity implements MessageRunnable.MessageListener2, FilterPopupWindow.FilterCommitListener, IntentCallback {

    /**
     * onActivityResult matches this code. A RESULT_OK reply with no data broadcasts
     * REFRESH_TASK_NUMBER_ACTION and finishes this screen, while a reply with data only reloads
     * the list and the total.
     */
    private final static int REQUEST_OPERATE = 3;
    private QPIBottomMenuBar bottomMenuBar;
    private Context mContext;
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private CursorAdapter mListViewAdapter;
    private TitleBar mTitleBar;
    private ProgressRateDialog mProgressDialog;
    /**
     * Read once in onCreate from the app's shared preferences, defaulting to the empty string;
     * every order, record and filter-value query restricts rows to this id.
     */
    private String mUserId;
    /**
     * Set only when the hosting parent is a QPIMaintainActivity; it is taken from the parent and
     * linked with bottomMenuBar in both directions.
     */
    private RepairOrderFilter maintainFilterPopup;

    private View mButtonLayout;

    /**
     * Dropdown panel holding mContentListView; showContentLayout shows it, and hideContentLayout
     * hides it and resets the tab state.
     */
    private View mContentLayout;
    private ListView mContentListView;
    private TextListAdapter mContentListViewAdapter;

    private View mItemLayout;
    private View mMajorLayout;
    private View mDistributionLayout;
    private View mDateLayout;

    private ImageView mIvItem;
    private ImageView mIvMajor;
    private ImageView mIvDistribution;
    private ImageView mIvDate;

    private TextView mTvItem;
    private TextView mTvMajor;
    private TextView mTvDate;
    private TextView mTvDistribution;
    private TextView mTvTotalHour;

    /**
     * One loader slot per tab; loadFilterValues replaces the major and item loaders on every
     * finished order load.
     */
    private FilterValueLoader mMajorFilterLoader = null;
    private FilterValueLoader mItemFilterLoader = null;
    private FilterValueLoader mDesignateFilterLoader = null;
    private FilterValueLoader mDateFilterLoader = null;

    /**
     * mItemList and mMajorList are filled by the FilterValueLoader callbacks after each
     * OrderListLoader finishes. Until the first load they are null, and a tab opened before then
     * hands null to the dropdown adapter.
     */
    private ArrayList<String> mItemList = null;
    private ArrayList<String> mMajorList = null;
    private ArrayList<String> mDesignateList = null;
    private ArrayList<String> mDateList = null;

    /**
     * An empty list means no restriction. The loaders also skip a null list, which onCommit stores
     * when a key is missing from its map. Values are matched exactly through an SQL IN clause.
     */
    private List<String> mCateFilter;
    private List<String> mProjectFilter;
    private String mDesignateFilter;
    /**
     * Compared with mAllDate by text in both order queries. While the two are equal no submitDate
     * condition is added; otherwise the chosen text itself is matched as the submitDate value.
     */
    private String mDateFilter;
    private String mAllDesignate;
    /**
     * Holds the "all time" label; onCreate gives it and mDateFilter the same string, so no date
     * condition applies by default.
     */
    private String mAllDate;

    /**
     * Records which tab's values the dropdown is showing, so selectFilterValue knows which field
     * to set. The tab handlers set 19 for item, 18 for major, 43 for distribution and 42 for
     * follow-up; onCreate and hideContentLayout set 17, which matches none of those branches.
     */
    private int mFilterType = 17;

    /**
     * Points at the same list object as the chosen tab's list, not a copy. hideContentLayout sets
     * it to null, and selectFilterValue reads the picked row from it by position.
     */
    private ArrayList<String> mContentDataSource;

    /**
     * Returned by AppUtils.startUploadAttachments when a dialog-driven sync reports message 31.
     * The upload dialog's exit button sends message 39 to it when it is set.
     */
    private Handler mChildHandler = null;

    /**
     * Shared by the order list and the dropdown list; comparing the parent view with each list
     * tells which one was tapped.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (parent == mListView) {
                openOrderDetail(view, position, id);
            } else if (parent == mContentListView) {
                selectFilterValue(view, position, id);
            }
        }

        // Reads the RepairOrder that bindView stored as the row's tag, so the position and id
        // arguments are not needed to find the order.
        private void openOrderDetail(View view, int position, long id) {

            RepairOrder repairOrder = (RepairOrder) view.getTag();
            Intent intent = new Intent(DisposeOrderActivity.this, OrderDetailActivity.class);
            intent.setAction("maintainOrderRecord");
            intent.putExtra("repairOrderId", repairOrder.getRepairOrderId());
            startActivity(intent);
        }

        // Picking the "all" row stores an empty list, and any other category or project text is
        // split on commas, so "A,B" becomes the two values A and B. The order list is queried
        // again at once, but the total-hours figure keeps its old value until the next reloadData.
        // hideContentLayout runs last because it nulls mContentDataSource and sets mFilterType to
        // 17, and both are read above.
        private void selectFilterValue(View view, int position, long id) {

            String item = mContentDataSource.get(position);
            // The "all" label of the first row clears the filter.
            if (mFilterType == 18) {
                mCateFilter = getString(R.string.all_cate).equals(item) ? new ArrayList<String>() : splitFilterValues(item);
                mTvMajor.setText(item);
            } else if (mFilterType == 19) {
                mProjectFilter = getString(R.string.all_project).equals(item) ? new ArrayList<String>() : splitFilterValues(item);
                mTvItem.setText(item);
            } else if (mFilterType == 43) {
                mDesignateFilter = item;
                mTvDistribution.setText(item);
            } else if (mFilterType == 42) {
                mDateFilter = item;
                mTvDate.setText(item);
            }
            new OrderListLoader().execute();
            hideContentLayout(mContentLayout);
        }

    };

    /**
     * Registered in onResume and unregistered in onPause, so these broadcasts reach the screen
     * only while it is in the foreground.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {

                // The title bar may not have been found yet, so it is looked up here before its
                // right menu is closed.
                if (mTitleBar == null) {
                    mTitleBar = (TitleBar) findViewById(R.id.title_bar);
                }
                mTitleBar.closeRightMenu();
            } else if ("REFRESH DATA ACTION".equals(action)) {

                // Reruns both the order list query and the total-hours query with the current
                // filters.
                reloadData();
            } else if ("new_maintain_task_action".equals(action)) {

                String receiptState = intent.getStringExtra("receiptState");
                if ("5".equals(receiptState)) {

                }
            }
        }
    };

    /**
     * The filter fields get their defaults before initViews, so the first query from onResume
     * finds non-null lists and matching date labels. The progress dialog starts without buttons;
     * message 57 in onMessage is what turns them on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_track_maintain);
        mContext = this;
        mUserId = QPIApplication.sharedPreferences.getString("userId", "");
        // Storing the same label in both fields is what lets the date check in the loaders treat
        // the date as unchosen.
        mAllDesignate = mDesignateFilter = AppUtils.getResString(this, R.string.all_designate);
        mAllDate = mDateFilter = AppUtils.getResString(this, R.string.all_time);
        mProjectFilter = new ArrayList<>();
        mCateFilter = new ArrayList<>();
        mProgressDialog = new ProgressRateDialog(this);
        mProgressDialog.setButtonsVisible(false);
        initViews();
    }

    /**
     * Finds and wires the views: title bar and sync button, pull-to-refresh order list, dropdown
     * panel and filter tabs, total-hours text, and the bottom menu bar.
     */
    private void initViews() {

        mTitleBar = (TitleBar) findViewById(R.id.title_bar);
        if (null != mTitleBar) {
            mTitleBar.setTitle(R.string.dispose_order_finished);
            findViewById(R.id.btnMessage).setVisibility(View.INVISIBLE);

            // This cast assumes the hosting parent is a QPIMaintainActivity whenever the title bar
            // exists; the bottom-bar wiring further down checks the parent's type first.
            mTitleBar.setSlidingMenuView(((QPIMaintainActivity) getParent()).getSlidingMenuView());
            mTitleBar.hideCameraButton();

            // The right title button gets the sync background; onBtnRightClicked shows the dialog
            // and starts a sync.
            Button returnBtn = (Button) findViewById(R.id.btnRight);
            returnBtn.setBackgroundResource(R.drawable.btn_sync_bg);
            returnBtn.setVisibility(View.VISIBLE);

        }

        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        // A pull-down starts a sync without showing mProgressDialog; pull-up has no action.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                startSync();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        // The inner ListView is kept because item clicks are told apart by comparing the parent
        // with mListView.
        mListView = mPullToRefreshListView.getRefreshableView();
        // The adapter starts with no cursor; rows appear once OrderListLoader hands it one.
        mListViewAdapter = new OrderListAdapter(this);
        mListView.setAdapter(mListViewAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setDivider(getResources().getDrawable(R.color.transparent));

        mButtonLayout = findViewById(R.id.buttonLayout);
        mButtonLayout.setVisibility(View.GONE);
        mContentLayout = findViewById(R.id.contentLayout);
        mContentListView = (ListView) findViewById(R.id.contentListView);
        // mContentDataSource is still null here, so the dropdown starts empty until a tab click
        // gives the adapter a list through setDataSource.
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
        // Only the major and item tabs stay visible: distribution and follow-up are hidden here,
        // and the total-hours line is shown.
        mDistributionLayout.setVisibility(View.GONE);
        mTvDistribution = (TextView) findViewById(R.id.tvDistribution);
        mIvDistribution = (ImageView) findViewById(R.id.distributionImage);
        mTvTotalHour = (TextView) findViewById(R.id.tvTotalHour);
        mTvTotalHour.setVisibility(View.VISIBLE);
        mDateLayout = findViewById(R.id.follow_up_layout);
        mDateLayout.setVisibility(View.GONE);
        mTvDate = (TextView) findViewById(R.id.tvFollowUp);
        mIvDate = (ImageView) findViewById(R.id.followUpImage);
        bottomMenuBar = (QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);
        // The popup and the menu bar are linked only when the parent is a QPIMaintainActivity;
        // otherwise maintainFilterPopup stays null.
        if (getParent() instanceof QPIMaintainActivity) {
            QPIMaintainActivity parentActivity = (QPIMaintainActivity) getParent();
            maintainFilterPopup = parentActivity.getBottomMenuPopFilter();
            bottomMenuBar.setSlidingMenuView(parentActivity.getSlidingMenuView());
            bottomMenuBar.setBottomMenuPopFilter(maintainFilterPopup);
            maintainFilterPopup.setMenu(bottomMenuBar);
        }
    }

    /**
     * Any intent delivered here starts a programmatic pull-down refresh on the order list; the
     * intent's contents are not read.
     */
    @Override
    public void onIntent(Intent intent) {
        mPullToRefreshListView.doPullRefreshing(true, 300L);
    }

    /**
     * The dialog is shown before the sync starts. Whether it is still showing later tells
     * onMessage, in cases 31 and 52, that the sync came from this button rather than from a
     * pull-down.
     */
    public void onBtnRightClicked(View view) {
        mProgressDialog.show();
        startSync();
    }

    /**
     * Checks the application-wide flag first. If it is set, the dialog and the pull-down are ended
     * with a toast. Otherwise a MaintainTypeSyncTask of type DISPOSE_ORDER runs on a new thread
     * and reports back through onMessage.
     */
    private void startSync() {

        boolean isRunning = QPIApplication.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false);
        if (isRunning) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            Toast.makeText(mContext, R.string.sync_in_background, Toast.LENGTH_SHORT).show();
            mPullToRefreshListView.onPullDownRefreshComplete();
            return;
        }

        MaintainTypeSyncTask syncTask = new MaintainTypeSyncTask(mContext, MaintainTypeSyncTask.MaintainTaskType.DISPOSE_ORDER, DisposeOrderActivity.this);
        Thread t = new Thread(syncTask);
        t.start();
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the array, so callers must not add to it.
     * "A,B" gives [A, B], an empty string gives one empty value, and a null argument throws
     * NullPointerException.
     */
    private List<String> splitFilterValues(String values) {
        return Arrays.asList(values.split(","));
    }

    /**
     * Builds the body of an SQL IN list: ["A", "O'B"] becomes 'A','O''B'. An empty list gives an
     * empty string, and the callers only call it for non-empty lists. A null element becomes the
     * text 'null' through String.valueOf.
     */
    private String joinQuotedValues(List<String> values) {
        StringBuffer quoted = new StringBuffer();
        for (String value : values) {
            if (quoted.length() > 0) {
                quoted.append(",");
            }
            // single quotes are doubled so a value cannot break out of the SQL literal
            quoted.append("'").append(String.valueOf(value).replace("'", "''")).append("'");
        }
        return quoted.toString();
    }

    /**
     * The assignments run after updateFilterSelection, so they take effect whether the click
     * opened the panel or closed it. When it closed, hideContentLayout has just reset both, and
     * this sets them again for the hidden panel.
     */
    public void onItemLayoutClicked(View view) {
        updateFilterSelection(view);
        mContentDataSource = mItemList;
        mContentListViewAdapter.setDataSource(mContentDataSource);
        mFilterType = 19;
    }

    /**
     * Same pattern for the major tab: its values come from mMajorList, and selectFilterValue
     * applies the choice as mCateFilter.
     */
    public void onMajorLayoutClicked(View view) {
        updateFilterSelection(view);

        mContentDataSource = mMajorList;
        mContentListViewAdapter.setDataSource(mContentDataSource);

        mFilterType = 18;
    }

    /**
     * Same pattern for the distribution tab, whose choice selectFilterValue stores as
     * mDesignateFilter.
     */
    public void onDistributionLayoutClicked(View view) {
        updateFilterSelection(view);
        mContentDataSource = mDesignateList;
        mContentListViewAdapter.setDataSource(mContentDataSource);
        mFilterType = 43;
    }

    /**
     * Same pattern for the follow-up tab; its choice becomes mDateFilter, which both order queries
     * compare with mAllDate.
     */
    public void onFollowUpLayoutClicked(View view) {
        updateFilterSelection(view);
        mContentDataSource = mDateList;
        mContentListViewAdapter.setDataSource(mContentDataSource);
        mFilterType = 42;
    }

    /**
     * First closes whichever sliding menu is open and paints all four tabs as unselected. A null
     * target only clears the selection flags. A target that was already selected is deselected and
     * the panel hidden; any other target is selected, highlighted and the panel shown, while the
     * other three tabs are deselected. hideContentLayout calls back in with null, and that branch
     * never calls hideContentLayout, so the recursion stops after one level.
     */
    private void updateFilterSelection(View target) {

        SlidingMenuView slidingMenuView = mTitleBar.getSlidingMenuView();
        // Screen 0 closes the left menu and screen 2 the right one; other values close nothing.
        if (slidingMenuView.getCurrentScreen() == 0) {
            mTitleBar.closeLeftMenu();
        } else if (slidingMenuView.getCurrentScreen() == 2) {
            mTitleBar.closeRightMenu();
        }

        Resources res = getResources();
        int blackColor = res.getColor(android.R.color.black);
        int blueColor = res.getColor(R.color.side_bar_color_selected);

        mTvMajor.setTextColor(blackColor);
        mTvItem.setTextColor(blackColor);
        mTvDistribution.setTextColor(blackColor);
        mTvDate.setTextColor(blackColor);

        mIvMajor.setImageResource(R.drawable.arrow_down_gray);
        mIvItem.setImageResource(R.drawable.arrow_down_gray);
        mIvDistribution.setImageResource(R.drawable.arrow_down_gray);
        mIvDate.setImageResource(R.drawable.arrow_down_gray);

        if (target == null) {

            mMajorLayout.setSelected(false);
            mItemLayout.setSelected(false);
            mDistributionLayout.setSelected(false);
            mDateLayout.setSelected(false);
        } else if (target == mMajorLayout) {
            if (target.isSelected()) {
                target.setSelected(false);
                hideContentLayout(mContentLayout);
            } else {
                target.setSelected(true);
                showContentLayout(mContentLayout);
                mTvMajor.setTextColor(blueColor);
                mIvMajor.setImageResource(R.drawable.arrow_down_sky_blue);
                mItemLayout.setSelected(false);
                mDistributionLayout.setSelected(false);
                mDateLayout.setSelected(false);
            }
        } else if (target == mItemLayout) {
            if (target.isSelected()) {
                target.setSelected(false);
                hideContentLayout(mContentLayout);
            } else {
                target.setSelected(true);
                showContentLayout(mContentLayout);
                mTvItem.setTextColor(blueColor);
                mIvItem.setImageResource(R.drawable.arrow_down_sky_blue);
                mMajorLayout.setSelected(false);
                mDistributionLayout.setSelected(false);
                mDateLayout.setSelected(false);
            }
        } else if (target == mDistributionLayout) {
            if (target.isSelected()) {
                target.setSelected(false);
                hideContentLayout(mContentLayout);
            } else {
                target.setSelected(true);
                showContentLayout(mContentLayout);
                mTvDistribution.setTextColor(blueColor);
                mIvDistribution.setImageResource(R.drawable.arrow_down_sky_blue);
                mItemLayout.setSelected(false);
                mMajorLayout.setSelected(false);
                mDateLayout.setSelected(false);
            }
        } else if (target == mDateLayout) {
            if (target.isSelected()) {
                target.setSelected(false);
                hideContentLayout(mContentLayout);
            } else {
                target.setSelected(true);
                showContentLayout(mContentLayout);
                mTvDate.setTextColor(blueColor);
                mIvDate.setImageResource(R.drawable.arrow_down_sky_blue);
                mMajorLayout.setSelected(false);
                mDistributionLayout.setSelected(false);
                mItemLayout.setSelected(false);
            }
        }
    }

    private void showContentLayout(View target) {
        target.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the tab colors and flags, hides the panel and clears the dropdown: mFilterType
     * returns to 17 and the adapter gets a null source.
     */
    private void hideContentLayout(View target) {
        updateFilterSelection(null);
        target.setVisibility(View.GONE);
        mFilterType = 17;
        mContentDataSource = null;
        mContentListViewAdapter.setDataSource(mContentDataSource);
    }

    /**
     * The receiver registration pairs with the unregister in onPause, and the reload reruns both
     * queries each time the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceivers();
        reloadData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * CursorAdapter.changeCursor closes the previous cursor, so passing null releases the last
     * order cursor before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        mListViewAdapter.changeCursor(null);
        super.onDestroy();
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
        filter.addAction("REFRESH DATA ACTION");
        filter.addAction("new_maintain_task_action");
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Each call starts two fresh AsyncTasks, since an AsyncTask instance can run only once; the
     * order loader's completion then starts the two filter-value loaders as well.
     */
    private void reloadData() {
        new OrderListLoader().execute();
        new TotalHoursLoader().execute();
    }

    private void loadFilterValues() {
        // The two shown tabs: major lists the orders' categories and item their projects, each
        // after its "all" label. The distribution and follow-up tabs stay hidden, unloaded.
        mMajorFilterLoader = new FilterValueLoader(new String[]{"cateName"},
                QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, getString(R.string.all_cate), new FilterValuesListener() {
                    @Override
                    public void onValuesLoaded(ArrayList<String> data) {
                        // The callback replaces the field with a new list object, so a dropdown
                        // already showing the old list keeps it until the tab is clicked again.
                        mMajorList = data;
                    }
                });
        mMajorFilterLoader.execute();
        mItemFilterLoader = new FilterValueLoader(new String[]{"projectName"},
                QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, getString(R.string.all_project), new FilterValuesListener() {
                    @Override
                    public void onValuesLoaded(ArrayList<String> data) {
                        mItemList = data;
                    }
                });
        mItemFilterLoader.execute();
    }

    /**
     * Only RESULT_OK replies are handled. Request 280 carries selected photos, and request 1
     * carries comma-joined filter values keyed by the "all project" and "all category" label
     * strings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // 照片页面返回
            if (280 == requestCode) {
                loadSelectedPhotos(data);
            } else if (1 == requestCode) {
                if (data != null) {
                    // Both extras are required here: a missing one comes back null and
                    // splitFilterValues throws on it.
                    mProjectFilter = splitFilterValues(data.getStringExtra(getString(R.string.all_project)));
                    mCateFilter = splitFilterValues(data.getStringExtra(getString(R.string.all_cate)));
                    reloadData();
                }
            } else if (REQUEST_OPERATE == requestCode) {

                if (data == null) {
                    sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION"));
                    finish();
                } else {
                    reloadData();
                }
            }
        }
    }

    /**
     * Turns the photo paths into attachments off the main thread: each path goes through
     * AppUtils.lockMediaFile, and only non-null results are kept. If at least one remains,
     * NewOrderActivity is opened with the paths; an empty or missing photo list ends without
     * opening anything.
     */
    private void loadSelectedPhotos(final Intent data) {

        new AsyncTask<Void, Void, Boolean>() {

            private ArrayList<String> attachments = new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... params) {

                ArrayList<String> photoList = data.getStringArrayListExtra("PHOTOS_KEY");
                if (photoList != null && photoList.size() > 0) {
                    File f;
                    for (String s : photoList) {
                        f = AppUtils.lockMediaFile(s);
                        if (f != null) {
                            attachments.add(f.getPath());
                        }
                    }
                }

                return attachments != null && attachments.size() > 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (result) {
                    Intent intent = new Intent(DisposeOrderActivity.this, NewOrderActivity.class);
                    intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", attachments);
                    startActivity(intent);
                }
            }
        }.execute();
    }

    /**
     * The keys are the "all project" and "all category" label strings. A key missing from the map
     * stores null, which the loaders treat as no restriction, and both queries rerun afterwards.
     */
    @Override
    public void onCommit(Map<String, List<String>> values) {
        mProjectFilter = values.get(getString(R.string.all_project));
        mCateFilter = values.get(getString(R.string.all_cate));
        reloadData();
    }

    /**
     * Queries the user's orders with the current filters on a background thread and hands the
     * cursor to the list adapter on the main thread.
     */
    private class OrderListLoader extends AsyncTask<Void, Void, Cursor> {

        protected Cursor queryOrders(Void... params) {

            // Keeps orders whose currUserId is this user while currId is not, whose definition row
            // has an empty subAction, and whose status is not '6'. For example, with mCateFilter
            // [A], an empty mProjectFilter and the date still at its "all" label, only AND
            // qpi_repair_order.cateName in ('A') is appended.
            String where = "currId <> '" + mUserId + "' "
                    + " AND qpi_repair_order.currUserId = '" + mUserId + "' "
                    + " AND qpi_definition.subAction = '' " // 主活动
                    + "AND status <> '6'";
            // 分类
            if (mCateFilter != null && mCateFilter.size() > 0) {
                where += " AND  qpi_repair_order.cateName in (" + joinQuotedValues(mCateFilter) + ")";
            }
            // 项目
            if (mProjectFilter != null && mProjectFilter.size() > 0) {
                where += " AND  projectName in (" + joinQuotedValues(mProjectFilter) + ")";
            }
            // 后续处理日期
            if (!mAllDate.equals(mDateFilter)) {
                where += " AND  submitDate = '" + mDateFilter + "'";
            }
            // A null projection returns every column, which bindView reads by name.
            return getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, null, where, null, null);
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryOrders(params);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // The adapter now owns this cursor and closes the one it replaces.
            mListViewAdapter.changeCursor(cursor);
            // The filter values follow each reload, so they match the filters just applied.
            loadFilterValues();
            // The broadcast goes out after every list load, including loads started by a filter
            // change.
            Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
            sendBroadcast(intent);
        }
    }

    /**
     * Sums work hours for the filtered orders in three queries: the order ids, then the user's
     * repair records for those orders, then the category rows for the categories those records
     * name.
     */
    private class TotalHoursLoader extends AsyncTask<Void, Void, String> {

        protected String computeTotalHours(Void... args) {
            String totalHource = "0.0";
            // Uses the same filters as OrderListLoader except for the status condition, so orders
            // with status '6' count towards the total even though the list omits them.
            String where = "currId <> '" + mUserId + "' " + " AND qpi_repair_order.currUserId = '" + mUserId + "' "
                    + " AND qpi_definition.subAction = '' ";
            if (mCateFilter != null && mCateFilter.size() > 0) {
                where += " AND  qpi_repair_order.cateName in (" + joinQuotedValues(mCateFilter) + ")";
            }
            if (mProjectFilter != null && mProjectFilter.size() > 0) {
                where += " AND  projectName in (" + joinQuotedValues(mProjectFilter) + ")";
            }
            if (!mAllDate.equals(mDateFilter)) {
                where += " AND  submitDate = '" + mDateFilter + "'";
            }

            // Maps each category id to its summed count across records, while cateIdsBuilder
            // collects each id once, quoted, for the final IN query.
            HashMap<String, Integer> cateWorkTimeMap = new HashMap<String, Integer>();
            StringBuilder repairOrderIdsBuilder = new StringBuilder();

            // Collects each matching repairOrderId as 'id1','id2',... for the record query.
            Cursor cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, null, where, null, null);
            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    if (repairOrderIdsBuilder.length() != 0) {
                        repairOrderIdsBuilder.append(",");
                    }
                    String repairOrderId = cursor.getString(cursor.getColumnIndex("repairOrderId"));
                    repairOrderIdsBuilder.append("'").append(repairOrderId).append("'");
                }
                cursor.close();
            }

            StringBuilder cateIdsBuilder = new StringBuilder();
            // Only records with receiptState '4' for this user that belong to one of the collected
            // orders add to the total.
            cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_RECORD_URI, null, "currUserId = '" + mUserId + "'" + " AND receiptState"
                    + " = '4'" + " AND repairOrderId IN " + "(" + repairOrderIdsBuilder + ")", null, null);
            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String moreCateIds = cursor.getString(cursor.getColumnIndex("moreCateIds"));
                    String cateNumber = cursor.getString(cursor.getColumnIndex("cateNumber"));
                    String thirdCateId = cursor.getString(cursor.getColumnIndex("thirdCateId"));

                    // The containsKey check keeps ids unique in the IN list; the id is put into
                    // the map a few lines down, so a later record with the same id finds it
                    // present.
                    if (!cateWorkTimeMap.containsKey(thirdCateId)) {
                        if (cateIdsBuilder.length() > 0) {
                            cateIdsBuilder.append(",");
                        }
                        cateIdsBuilder.append("'").append(thirdCateId).append("'");

                    }

                    Integer temp = cateWorkTimeMap.get(thirdCateId);
                    if (temp == null) {
                        temp = 0;
                    }

                    // An empty or unparsable cateNumber counts as 0 instead of stopping the sum.
                    int n = 0;
                    try {
                        n = AppUtils.isEmpty(cateNumber) ? 0 : Integer.valueOf(cateNumber);
                    } catch (Exception e) {
                    }
                    cateWorkTimeMap.put(thirdCateId, temp + n);

                    // entries look like "...-cateId:count", separated by commas
                    if (!AppUtils.isEmpty(moreCateIds)) {
                        // For example, moreCateIds "p-q-C2:3,C3" yields id C2 with count 3, and id
                        // C3 with no count, because text without a dash is kept whole. Each id is
                        // the text after its last dash.
                        String[] cateIdNumbers = moreCateIds.split(",");
                        for (String cateIdNumber : cateIdNumbers) {
                            String[] pairs = cateIdNumber.split(":");
                            String moreCateId = pairs[0];
                            moreCateId = moreCateId.substring(moreCateId.lastIndexOf("-") + 1, moreCateId.length());
                            if (!cateWorkTimeMap.containsKey(moreCateId)) {
                                // The leading comma is safe because thirdCateId was appended above
                                // or was already in the builder.
                                cateIdsBuilder.append(",").append("'").append(moreCateId).append("'");
                            }
                            temp = cateWorkTimeMap.get(moreCateId);
                            if (temp == null) {
                                temp = 0;
                            }
                            // An entry without a count still puts its id in the map, at its
                            // existing sum or 0, so the later lookup for that cateId finds a
                            // value.
                            if (pairs.length > 1 && !AppUtils.isEmpty(pairs[1])) {
                                int count = 0;
                                try {
                                    count = Integer.valueOf(pairs[1]);
                                } catch (NumberFormatException e) {
                                }
                                cateWorkTimeMap.put(moreCateId, temp + count);
                            } else {
                                cateWorkTimeMap.put(moreCateId, temp);
                            }
                        }
                    }
                }
                cursor.close();
            }

            // The category rows supply each id's manHour.
            cursor = getContentResolver().query(QPIPhoneProvider.CATE_URI, null, "cateId IN (" + cateIdsBuilder + ")", null, null);

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String hource = cursor.getString(cursor.getColumnIndex("manHour"));
                    if (!AppUtils.isEmpty(hource)) {
                        // The map lookup relies on each returned cateId being a key, which holds
                        // because the IN list was built only from map keys. manHour and the summed
                        // count go to AppUtils.multiplyDecimal1, and its result goes to
                        // AppUtils.addDecimal1 together with the running total.
                        totalHource = AppUtils.addDecimal1(totalHource, AppUtils
                                .multiplyDecimal1(hource, cateWorkTimeMap.get(cursor.getString(cursor.getColumnIndex("cateId"))).intValue()));
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // Stays "0.0" when no record or category row contributes.
            return totalHource;
        }

        @Override
        protected String doInBackground(Void... args) {
            return computeTotalHours(args);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The label string and the total are joined as plain text.
            if (result != null) {
                mTvTotalHour.setText(getString(R.string.total_work_hours) + result);
            }
        }
    }

    /**
     * Loads the distinct non-empty values of one column for the filtered orders, puts the given
     * "all" label first and passes the list to the listener on the main thread.
     */
    private class FilterValueLoader extends AsyncTask<Void, Void, Cursor> {

        private String[] mProjection;
        private Uri mUri;
        private String mFirstItem;

        FilterValuesListener mListener;
        /**
         * Created by the first applyFilterValues call of this instance; the listener receives this
         * very list, so the activity's field aliases it.
         */
        ArrayList<String> mData;

        FilterValueLoader(String[] projection, Uri uri, String firstItem, FilterValuesListener listener) {
            mProjection = projection;
            mUri = uri;
            mFirstItem = firstItem;
            mListener = listener;
        }

        @Override
        protected Cursor doInBackground(Void... args) {
            return queryFilterValues(args);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            applyFilterValues(cursor);
        }

        /**
         * Takes the orders the list shows (OrderListLoader). It applies only the category and
         * project filters.
         */
        protected Cursor queryFilterValues(Void... args) {

            // The two ? placeholders are bound to mUserId through the selection arguments of the
            // query below.
            String where = "currId <> ? AND qpi_repair_order.currUserId = ? AND qpi_definition.subAction = '' AND status <> '6'";// 主活动

            // 分类
            if (mCateFilter != null && mCateFilter.size() > 0) {
                // where is never empty at this point, so " AND " is always added, here and for the
                // project condition.
                if (!AppUtils.isEmpty(where)) {
                    where += " AND ";
                }
                where += " qpi_repair_order.cateName in (" + joinQuotedValues(mCateFilter) + ")";
            }
            // 项目
            if (mProjectFilter != null && mProjectFilter.size() > 0) {
                if (!AppUtils.isEmpty(where)) {
                    where += " AND ";
                }
                where += " projectName in (" + joinQuotedValues(mProjectFilter) + ")";
            }

            // Only the one projected column is read back, as column 0 in applyFilterValues.
            return getContentResolver().query(mUri, mProjection, where, new String[]{mUserId, mUserId}, null);
        }

        /**
         * Rows that are empty or already listed are skipped, and the first-seen order is kept:
         * rows A, "", A, B give [all label, A, B]. A null or closed cursor leaves the listener
         * uncalled, so the activity keeps its previous list.
         */
        protected void applyFilterValues(Cursor cursor) {
            super.onPostExecute(cursor);

            if (cursor != null && !cursor.isClosed()) {
                if (mData == null) {
                    mData = new ArrayList<String>();
                }
                // removeAll with the list itself empties it before the label is added.
                mData.removeAll(mData);
                mData.add(mFirstItem);

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String value = cursor.getString(0);
                    if (!AppUtils.isEmpty(value) && !mData.contains(value)) {
                        mData.add(value);
                    }
                    cursor.moveToNext();
                }

                // This cursor is closed here because it is not handed to an adapter, unlike the
                // order cursor.
                cursor.close();

                if (mListener != null) {
                    mListener.onValuesLoaded(mData);
                }
            }
        }
    }

    /**
     * Handles the sync task's messages by type. Several types first test whether mProgressDialog
     * is showing, which tells a button-started sync from a pull-down one. The progress types
     * expect arg to be a number followed by one character, such as "45%", and parse it by dropping
     * the last character.
     */
    @Override
    public void onMessage(int msgType, String arg, Object data) {

        switch (msgType) {
            case 31:
                // When the dialog is up, it is dismissed and the attachment upload starts, and the
                // returned handler is kept for the exit button. After a pull-down sync the refresh
                // only ends and syc_failed is shown.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mChildHandler = AppUtils.startUploadAttachments(this, DisposeOrderActivity.this);
                } else {
                    mPullToRefreshListView.onPullDownRefreshComplete();
                    Toast.makeText(this, R.string.syc_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            case 32:
                mProgressDialog.setMessage(AppUtils.getResString(mContext, R.string.please_wait_for_a_sec));
                break;
            case 33:
                Toast.makeText(mContext, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
                AppUtils.handleConnectionError(mContext);
                break;
            case 38:
                String uploadMsg = "";
                if (data != null) {
                    uploadMsg = (String) data;
                }
                // Falls back to 50 when data is missing or is not a number plus one trailing
                // character. "40%" gives 40, while "" throws inside substring, the exception is
                // caught and the value stays 50.
                int progress = 50;
                try {
                    progress = Integer.valueOf(uploadMsg.substring(0, uploadMsg.length() - 1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String tip = getString(R.string.upload_current_progress, progress + "%");
                mProgressDialog.setMessage(tip);
                mProgressDialog.setProgress(progress);
                break;
            case 48:
                // Same pattern as the download cases below: arg fills the message text, and its
                // number without the last character becomes the bar's progress. Of all the cases,
                // only case 38 guards this parse.
                String dataProgressMsg = getString(R.string.download_current_progress, arg);
                mProgressDialog.setTitle(getString(R.string.download_data_in_progress));
                mProgressDialog.setMessage(dataProgressMsg);
                mProgressDialog.setProgress(Integer.valueOf(arg.substring(0, arg.length() - 1)));
                break;
            case 50:
                mProgressDialog.setTitle(getString(R.string.upgrade_in_progress));
                break;
            case 51:
                String message = "";
                if (data != null) {
                    message = (String) data;
                }
                if (message != null && !TextUtils.isEmpty(message)) {
                    AppUtils.showMessage(message, mContext);
                }
                break;
            case 52:
                // Both branches end in reloadData, so the list and the total show the synced data.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    AppUtils.showSyncSucceeded(this);
                } else {
                    mPullToRefreshListView.onPullDownRefreshComplete();
                }
                reloadData();
                break;
            case 53:
                // This case and cases 68, 69 and 404 share one ending: dismiss the dialog, toast,
                // log out, set result 405 and finish.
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
            case 56:
                mProgressDialog.setButtonsVisible(false);
                break;
            case 57: // 上传附件
                // The dialog switches to upload mode with an exit button. Pressing it sends
                // message 39 to mChildHandler when case 31 has set one, then hides the buttons
                // again.
                String content = getString(R.string.upload_current_progress, 0);
                mProgressDialog.setTitle(getString(R.string.upload_attachment));
                mProgressDialog.setMessage(content);
                mProgressDialog.setProgress(0);
                mProgressDialog.setButtonsVisible(true);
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
            case 63:
                // Unlike the logout cases, this opens QPIAuthorizeCommonActivity and finishes with
                // result 405 without calling logout.
                startActivity(new Intent(DisposeOrderActivity.this, QPIAuthorizeCommonActivity.class));
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                setResult(405);
                finish();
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
            case 75:
                mProgressDialog.dismiss();
                AppUtils.showTimeErrorDialog(DisposeOrderActivity.this);
                break;
            case 79:
                String progressMsg = getString(R.string.download_current_progress, arg);
                mProgressDialog.setTitle(getString(R.string.download_definition));
                mProgressDialog.setMessage(progressMsg);
                mProgressDialog.setProgress(Integer.valueOf(arg.substring(0, arg.length() - 1)));
                break;
            case 80:
                String progressMsg2 = getString(R.string.download_current_progress, arg);
                mProgressDialog.setTitle(getString(R.string.download_cate));
                mProgressDialog.setMessage(progressMsg2);
                mProgressDialog.setProgress(Integer.valueOf(arg.substring(0, arg.length() - 1)));
                break;
            case 84:
                String actionProgressMsg = getString(R.string.download_current_progress, arg);
                mProgressDialog.setTitle(getString(R.string.download_action));
                mProgressDialog.setMessage(actionProgressMsg);
                mProgressDialog.setProgress(Integer.valueOf(arg.substring(0, arg.length() - 1)));
                break;
            case 95:
                String progressMsg3 = getString(R.string.download_current_progress, arg);
                mProgressDialog.setTitle(getString(R.string.download_service));
                mProgressDialog.setMessage(progressMsg3);
                mProgressDialog.setProgress(Integer.valueOf(arg.substring(0, arg.length() - 1)));
                break;
            case 98:
                String progressMsg4 = getString(R.string.download_current_progress, arg);
                mProgressDialog.setTitle(getString(R.string.load_authorized_building));
                mProgressDialog.setMessage(progressMsg4);
                mProgressDialog.setProgress(Integer.valueOf(arg.substring(0, arg.length() - 1)));
                break;
            case 99:
                String progressMsg5 = getString(R.string.download_current_progress, arg);
                mProgressDialog.setTitle(getString(R.string.load_authorized_location));
                mProgressDialog.setMessage(progressMsg5);
                mProgressDialog.setProgress(Integer.valueOf(arg.substring(0, arg.length() - 1)));
                break;
            case 101:
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(this, R.string.submit_location_failed, Toast.LENGTH_LONG).show();
                break;
            case 102:
                String progressMsg6 = getString(R.string.download_current_progress, arg);
                mProgressDialog.setTitle(getString(R.string.download_cate_remind));
                mProgressDialog.setMessage(progressMsg6);
                mProgressDialog.setProgress(Integer.valueOf(arg.substring(0, arg.length() - 1)));
                break;
            case 103:
                String progressMsg8 = getString(R.string.download_current_progress, arg);
                mProgressDialog.setTitle(getString(R.string.download_good_remind));
                mProgressDialog.setMessage(progressMsg8);
                mProgressDialog.setProgress(Integer.valueOf(arg.substring(0, arg.length() - 1)));
                break;
            case 104:
                String progressMsg7 = getString(R.string.download_current_progress, arg);
                mProgressDialog.setTitle(getString(R.string.download_project_goods_text));
                mProgressDialog.setMessage(progressMsg7);
                mProgressDialog.setProgress(Integer.valueOf(arg.substring(0, arg.length() - 1)));
                break;
            case 105:
                String progressMsg9 = getString(R.string.download_current_progress, arg);
                mProgressDialog.setTitle(getString(R.string.download_good_detail_remind));
                mProgressDialog.setMessage(progressMsg9);
                mProgressDialog.setProgress(Integer.valueOf(arg.substring(0, arg.length() - 1)));
                break;
            case 106:
                String progressMsg10 = getString(R.string.download_current_progress, arg);
                mProgressDialog.setTitle(getString(R.string.download_satisfaction));
                mProgressDialog.setMessage(progressMsg10);
                mProgressDialog.setProgress(Integer.valueOf(arg.substring(0, arg.length() - 1)));
                break;
            case 109:
                String progressMsg11 = getString(R.string.download_current_progress, arg);
                mProgressDialog.setTitle(getString(R.string.download_department));
                mProgressDialog.setMessage(progressMsg11);
                mProgressDialog.setProgress(Integer.valueOf(arg.substring(0, arg.length() - 1)));
                break;
            case 112:
                String progressMsg12 = getString(R.string.download_current_progress, arg);
                mProgressDialog.setTitle(getString(R.string.upload_repaird_order_in_progress));
                mProgressDialog.setMessage(progressMsg12);
                mProgressDialog.setProgress(Integer.valueOf(arg.substring(0, arg.length() - 1)));
                break;
            case 113:
                String progressMsg13 = getString(R.string.download_current_progress, arg);
                mProgressDialog.setTitle(getString(R.string.upload_repaird_record_in_progress));
                mProgressDialog.setMessage(progressMsg13);
                mProgressDialog.setProgress(Integer.valueOf(arg.substring(0, arg.length() - 1)));
                break;
            case 119:
                String progressMsg14 = getString(R.string.download_current_progress, arg);
                mProgressDialog.setTitle(getString(R.string.download_repaird_order_in_progress));
                mProgressDialog.setMessage(progressMsg14);
                mProgressDialog.setProgress(Integer.valueOf(arg.substring(0, arg.length() - 1)));
                break;
            case 404:
                mProgressDialog.dismiss();

                Toast.makeText(mContext, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
                logout();
                setResult(405);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Receives a FilterValueLoader's list from its onPostExecute, so on the main thread.
     */
    public interface FilterValuesListener {
        void onValuesLoaded(ArrayList<String> data);
    }

    /**
     * Binds order rows into the shared main_task_list_item layout, hiding the parts this screen
     * does not use and storing a RepairOrder on each row for openOrderDetail.
     */
    private class OrderListAdapter extends CursorAdapter {
        private LayoutInflater inflater = null;

        public OrderListAdapter(Context context) {
            // Starts with no cursor; the third argument asks CursorAdapter to requery
            // automatically when the data changes.
            super(context, null, true);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            TextView textView = (TextView) view.findViewById(R.id.tv_task_list_item_QPINumber);
            String cateName = cursor.getString(cursor.getColumnIndex("cateName"));
            textView.setText(cateName);
            textView.setTextSize(0, getResources().getDimensionPixelSize(R.dimen.homepage_title_textsize));
            view.findViewById(R.id.view_maintain_status).setVisibility(View.VISIBLE);
            String time = cursor.getString(cursor.getColumnIndex("submitDate"));
            TextView timeView = (TextView) view.findViewById(R.id.tv_maintain_time);
            // Keeps characters 5 to 9 of submitDate, the MM-DD part of a value shaped like
            // YYYY-MM-DD...; a shorter value throws StringIndexOutOfBoundsException.
            timeView.setText(time.substring(5, 10));
            timeView.setBackgroundResource(R.color.transparent);
            timeView.setVisibility(View.VISIBLE);
            TextView statusView = (TextView) view.findViewById(R.id.tv_maintain_status);
            int hasRecordUploadDO = cursor.getInt(cursor.getColumnIndex("doHasRecordUpload"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            int hasAttachUploadDO = cursor.getInt(cursor.getColumnIndex("doHasAttachUpload"));
            // status 1 or a doHasRecordUpload of 1 shows unupload in red. Otherwise a
            // doHasAttachUpload of 1 shows unuploadAttach in orange, and anything else shows
            // uploaded.
            if (status == 1 || hasRecordUploadDO == 1) {
                statusView.setText(R.string.unupload);
                statusView.setTextColor(getResources().getColor(R.color.red));
            } else {
                if (hasAttachUploadDO == 1) {
                    statusView.setText(R.string.unuploadAttach);
                    statusView.setTextColor(getResources().getColor(R.color.border_orange_text));
                } else {
                    statusView.setText(R.string.uploaded);
                    statusView.setTextColor(getResources().getColor(R.color.item_front_color));
                }
            }

            view.findViewById(R.id.view_condition).setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);

            view.findViewById(R.id.v_task_list_item_vertical_line_right).setVisibility(View.GONE);

            String repairOrderId = cursor.getString(cursor.getColumnIndex("repairOrderId"));

            TextView tv = (TextView) view.findViewById(R.id.tvRepairCode);
            final String repairOrderCode = cursor.getString(cursor.getColumnIndex("repairOrderCode"));
            // The code line is hidden when the code is empty or equals the unupload label text.
            if (!AppUtils.isEmpty(repairOrderCode) && !getString(R.string.unupload).equals(repairOrderCode)) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(repairOrderCode);
            } else {
                tv.setVisibility(View.GONE);
            }
            View layout = view.findViewById(R.id.codeLayout);
            TextView codeTextView = (TextView) view.findViewById(R.id.tvDeviceCode);
            String deviceCode = cursor.getString(cursor.getColumnIndex("deviceCode"));
            if (AppUtils.isEmpty(deviceCode)) {
                layout.setVisibility(View.GONE);
            } else {
                layout.setVisibility(View.VISIBLE);
                codeTextView.setText(deviceCode);
            }

            // view_task_list_item is hidden and maintainLayout shown, switching the shared row to
            // its maintenance part.
            view.findViewById(R.id.view_task_list_item).setVisibility(View.GONE);
            view.findViewById(R.id.maintainLayout).setVisibility(View.VISIBLE);
            TextView descTextView = (TextView) view.findViewById(R.id.tvDesc);
            TextView locationTextView = (TextView) view.findViewById(R.id.tvDetailLocation);
            final String desc = cursor.getString(cursor.getColumnIndex("taskDesc"));
            final String location = cursor.getString(cursor.getColumnIndex("location"));
            if (AppUtils.isEmpty(desc)) {
                descTextView.setVisibility(View.GONE);
            } else {
                descTextView.setVisibility(View.VISIBLE);
                descTextView.setText(desc);
            }
            if (AppUtils.isEmpty(location)) {
                locationTextView.setVisibility(View.GONE);
            } else {
                locationTextView.setVisibility(View.VISIBLE);
                locationTextView.setText(location);
            }

            // contact information
            TextView contactName = (TextView) view.findViewById(R.id.tv_contact_name);
            final String finder = cursor.getString(cursor.getColumnIndex("finder"));
            TextView contactPhone = (TextView) view.findViewById(R.id.tv_contact_phone);
            final String contactPhonenNumber = cursor.getString(cursor.getColumnIndex("conPhone"));
            // Rows are recycled, so each branch sets visibility, text and the click listener
            // explicitly. An empty phone clears both the text and the listener, so a reused row
            // does not dial an old number.
            if (AppUtils.isEmpty(finder) && AppUtils.isEmpty(contactPhonenNumber)) {
                view.findViewById(R.id.view_contact).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.view_contact).setVisibility(View.VISIBLE);
                if (AppUtils.isEmpty(finder)) {
                    contactName.setVisibility(View.GONE);
                } else {
                    contactName.setText(finder);
                    contactName.setVisibility(View.VISIBLE);
                }
                if (!AppUtils.isEmpty(contactPhonenNumber)) {
                    contactPhone.setText(contactPhonenNumber);
                    contactPhone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.dialPhone(mContext, contactPhonenNumber);
                        }
                    });
                } else {
                    contactPhone.setText("");
                    contactPhone.setOnClickListener(null);
                }
            }

            // openOrderDetail reads this tag back when the row is tapped.
            RepairOrder repairOrder = new RepairOrder();
            repairOrder.initFromCursor(cursor);
            view.setTag(repairOrder);

            view.findViewById(R.id.view_task).setVisibility(View.GONE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // The inflater is fetched once and reused for later rows.
            if (null == inflater) {
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            return inflater.inflate(R.layout.main_task_list_item, parent, false);
        }
    }

}
