/*
 * Lists the signed-in user's repair orders from the content provider in a pull-to-refresh list,
 * with a bar of filter tabs above it. Each resume registers a receiver and starts a
 * RepairOrderLoader. That loader builds a selection from the user id and the category, project and
 * date filters, then swaps the new cursor into OrderListAdapter. It also starts two FilterLoaders
 * that refill the category and project lists for the tabs. Opening a tab points the drop-down
 * panel at one of those lists and records the tab in mFilterType; picking a row stores the filter,
 * reloads and closes the panel. Filters can also arrive through onCommit or an activity result,
 * and each of those paths ends in a reload.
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.RepairOrder;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.TextListAdapter;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.RepairOrderFilter;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs inside QPIMaintainActivity, from which it takes the sliding menu and the bottom filter
 * popup. As a FilterCommitListener it accepts filter maps through onCommit.
 */
public class DoneOrderActivity extends BaseFlingActivity implements
        FilterPopupWindow.FilterCommitListener {
    /**
     * Request code handled in onActivityResult. An OK result with no data broadcasts a task-count
     * refresh and finishes this screen; an OK result with data reloads the orders.
     */
    private static final int REQUEST_OPERATE = 3;

    private Context mContext;

    private TitleBar mTitleBar;

    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private CursorAdapter mListViewAdapter;

    /**
     * Read from shared preferences in onCreate and defaults to the empty string. Both query
     * builders embed it escaped.
     */
    private String mUserId;

    private View mItemLayout;
    private TextView mTvItem;
    private ImageView mIvItem;

    private View mMajorLayout;
    private TextView mTvMajor;
    private ImageView mIvMajor;

    private View mDistributionLayout;
    private TextView mTvDistribution;
    private ImageView mIvDistribution;

    private View mDateLayout;
    private TextView mTvDate;
    private ImageView mIvDate;

    private View mButtonLayout;
    private View mContentLayout;
    private ListView mContentListView;
    private TextListAdapter mContentListViewAdapter;

    /**
     * Starts equal to mAllDate. The order query adds a submitDate clause only once the two differ,
     * that is after a date row other than the all label is picked.
     */
    private String mDateFilter;

    private String mDesignateFilter;

    /**
     * Project names to match. Empty or null means no project clause. Every filter path replaces
     * this list rather than changing it, and it may be a fixed-size list from splitFilterValues.
     */
    private List<String> mProjectFilter;

    /**
     * Category names to match, under the same rules as mProjectFilter: empty or null means no
     * category clause, and every path replaces the list.
     */
    private List<String> mCateFilter;

    private FilterLoader mMajorFilterLoader = null;
    private FilterLoader mItemFilterLoader = null;
    private FilterLoader mDesignateFilterLoader = null;
    private FilterLoader mDateFilterLoader = null;

    /**
     * The FilterLoader callbacks fill the item and major lists after each order reload, each
     * starting with its tab's all label. They are null until the first load finishes.
     */
    private ArrayList<String> mItemList = null;
    private ArrayList<String> mMajorList = null;
    private ArrayList<String> mDesignateList = null;
    private ArrayList<String> mDateList = null;
    /**
     * List currently shown in the drop-down panel. applyContentFilter reads the clicked row from
     * it by position, so it must be the same list the panel adapter was given.
     */
    private ArrayList<String> mContentDataSource;

    private String mAllDesignate;
    private String mAllDate;

    private QPIBottomMenuBar bottomMenuBar;
    private RepairOrderFilter maintainFilterPopup;

    /**
     * Which tab the panel is serving: 17 none, 19 item/project, 18 major/category, 43
     * distribution, 42 date. applyContentFilter branches on this value.
     */
    private int mFilterType = 17;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_problem_track_maintain);

        initViews();

        mUserId = QPIApplication.sharedPreferences.getString("userId", "");

        // The all labels and the active designate and date filters start from the same resource
        // strings. The date comparison in queryRepairOrders therefore skips the date clause until
        // another date is picked.
        mAllDesignate = mDesignateFilter = AppUtils.getResString(this,
                R.string.all_designate);
        mAllDate = mDateFilter = AppUtils.getResString(this, R.string.all_time);

        // Empty lists add no category or project clause to either query.
        mProjectFilter = new ArrayList<String>();
        mCateFilter = new ArrayList<String>();

    }

    /**
     * Finds and wires all views. The title bar branch casts getParent to QPIMaintainActivity
     * without a check, so this activity expects to run embedded in that parent.
     */
    private void initViews() {
        mContext = this;

        mTitleBar = (TitleBar) findViewById(R.id.title_bar);
        if (mTitleBar != null) {
            mTitleBar.setTitle(R.string.done_task);
            findViewById(R.id.btnMessage).setVisibility(View.INVISIBLE);
            mTitleBar.setSlidingMenuView(((QPIMaintainActivity) getParent())
                    .getSlidingMenuView());
            mTitleBar.hideCameraButton();
        }

        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        // Pull-down only calls onPullDownRefreshComplete to end the gesture. Orders reload on
        // resume, on the refresh broadcast and after filter changes.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                System.out.println("onPullDownToRefresh");

                mPullToRefreshListView.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });

        mListView = mPullToRefreshListView.getRefreshableView();
        // The adapter starts with no cursor; RepairOrderLoader supplies one through changeCursor.
        mListView.setAdapter(mListViewAdapter = new OrderListAdapter(this));
        // The order list and the panel list share this listener, which tells them apart by the
        // parent view.
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setDivider(getResources().getDrawable(R.color.transparent));

        mButtonLayout = findViewById(R.id.buttonLayout);
        // The button bar and, further down, the distribution and date tabs are hidden. That leaves
        // the item and major tabs as the visible filters.
        mButtonLayout.setVisibility(View.GONE);

        mContentLayout = findViewById(R.id.contentLayout);

        mContentListView = (ListView) findViewById(R.id.contentListView);
        // mContentDataSource is still null at this point; a tab click supplies the real list.
        mContentListView.setAdapter(mContentListViewAdapter = new TextListAdapter(
                this, mContentDataSource));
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

        // Hands the parent's sliding menu and filter popup to the bottom menu bar, and gives the
        // popup the bar in return.
        if (getParent() instanceof QPIMaintainActivity) {
            QPIMaintainActivity activity = (QPIMaintainActivity) getParent();
            maintainFilterPopup = activity.getBottomMenuPopFilter();
            bottomMenuBar.setSlidingMenuView(activity.getSlidingMenuView());
            bottomMenuBar.setBottomMenuPopFilter(maintainFilterPopup);
            maintainFilterPopup.setMenu(bottomMenuBar);
        }

    }

    /**
     * Splits a comma-joined value into a fixed-size list. Text without commas gives a one-item
     * list, and a null value throws.
     */
    private List<String> splitFilterValues(String values) {
        return Arrays.asList(values.split(","));
    }

    /**
     * Turns names into comma-separated, escaped SQL string literals for an in clause. For example,
     * A and B's become 'A','B''s'. An empty list gives an empty string, which is why callers check
     * the size first.
     */
    private String buildQuotedList(List<String> projects) {
        StringBuffer projectSb = new StringBuffer();
        for (String project : projects) {
            if (projectSb.length() > 0) {
                projectSb.append(",");
            }
            projectSb.append("'").append(escapeSql(project)).append("'");
        }
        return projectSb.toString();
    }

    // doubles single quotes so the value can sit inside an SQL string literal
    private String escapeSql(String value) {
        // A null value becomes the text null through String.valueOf rather than throwing.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Runs updateFilterSelection first. Even when that call closed the panel and cleared the
     * source, this method then sets the source and mFilterType to the item tab's values.
     */
    public void onItemLayoutClicked(View item) {
        updateFilterSelection(item);
        mContentDataSource = mItemList;
        mContentListViewAdapter.setDataSource(mContentDataSource);
        mFilterType = 19;
    }

    /**
     * Same flow as onItemLayoutClicked for the major tab, using the category list and type 18.
     */
    public void onMajorLayoutClicked(View item) {
        updateFilterSelection(item);
        mContentDataSource = mMajorList;
        mContentListViewAdapter.setDataSource(mContentDataSource);
        mFilterType = 18;
    }

    /**
     * Same flow for the distribution tab, using the designate list and type 43. initViews hides
     * this tab.
     */
    public void onDistributionLayoutClicked(View item) {
        updateFilterSelection(item);
        mContentDataSource = mDesignateList;
        mContentListViewAdapter.setDataSource(mContentDataSource);
        mFilterType = 43;
    }

    /**
     * Same flow for the date tab, using the date list and type 42. This tab is hidden too.
     */
    public void onFollowUpLayoutClicked(View item) {
        updateFilterSelection(item);
        mContentDataSource = mDateList;
        mContentListViewAdapter.setDataSource(mContentDataSource);
        mFilterType = 42;
    }

    /**
     * Closes any open side menu and resets all four tabs to black text and gray arrows. It then
     * toggles the clicked tab: clicking the open tab closes the panel, while clicking another
     * opens it, highlights that tab and deselects the rest. At most one tab is therefore selected.
     */
    private void updateFilterSelection(View item) {
        SlidingMenuView mMenuView = mTitleBar.getSlidingMenuView();
        // Screen 0 is closed with closeLeftMenu and screen 2 with closeRightMenu; other screens
        // need nothing.
        if (mMenuView.getCurrentScreen() == 0) {
            mTitleBar.closeLeftMenu();
        } else if (mMenuView.getCurrentScreen() == 2) {
            mTitleBar.closeRightMenu();
        }

        Resources res = getResources();
        int normalColor = res.getColor(android.R.color.black);
        int selectedColor = res.getColor(R.color.side_bar_color_selected);

        mTvMajor.setTextColor(normalColor);
        mTvItem.setTextColor(normalColor);
        mTvDistribution.setTextColor(normalColor);
        mTvDate.setTextColor(normalColor);

        mIvMajor.setImageResource(R.drawable.arrow_down_gray);
        mIvItem.setImageResource(R.drawable.arrow_down_gray);
        mIvDistribution.setImageResource(R.drawable.arrow_down_gray);
        mIvDate.setImageResource(R.drawable.arrow_down_gray);

        // Null comes from hideContentPanel. This branch does not call hideContentPanel back, which
        // keeps the two methods from calling each other without end.
        if (item == null) {
            mMajorLayout.setSelected(false);
            mItemLayout.setSelected(false);
            mDistributionLayout.setSelected(false);
            mDateLayout.setSelected(false);
        } else if (item == mMajorLayout) {
            // The tab view's own selected state records whether its panel is open.
            if (item.isSelected()) {
                item.setSelected(false);
                hideContentPanel(mContentLayout);
            } else {
                item.setSelected(true);
                showView(mContentLayout);
                mTvMajor.setTextColor(selectedColor);
                mIvMajor.setImageResource(R.drawable.arrow_down_sky_blue);
                mItemLayout.setSelected(false);
                mDistributionLayout.setSelected(false);
                mDateLayout.setSelected(false);
            }
        } else if (item == mItemLayout) {
            if (item.isSelected()) {
                item.setSelected(false);
                hideContentPanel(mContentLayout);
            } else {
                item.setSelected(true);
                showView(mContentLayout);
                mTvItem.setTextColor(selectedColor);
                mIvItem.setImageResource(R.drawable.arrow_down_sky_blue);
                mMajorLayout.setSelected(false);
                mDistributionLayout.setSelected(false);
                mDateLayout.setSelected(false);
            }
        } else if (item == mDistributionLayout) {
            if (item.isSelected()) {
                item.setSelected(false);
                hideContentPanel(mContentLayout);
            } else {
                item.setSelected(true);
                showView(mContentLayout);
                mTvDistribution.setTextColor(selectedColor);
                mIvDistribution.setImageResource(R.drawable.arrow_down_sky_blue);
                mItemLayout.setSelected(false);
                mMajorLayout.setSelected(false);
                mDateLayout.setSelected(false);
            }
        } else if (item == mDateLayout) {
            if (item.isSelected()) {
                item.setSelected(false);
                hideContentPanel(mContentLayout);
            } else {
                item.setSelected(true);
                showView(mContentLayout);
                mTvDate.setTextColor(selectedColor);
                mIvDate.setImageResource(R.drawable.arrow_down_sky_blue);
                mMajorLayout.setSelected(false);
                mDistributionLayout.setSelected(false);
                mItemLayout.setSelected(false);
            }
        }

    }

    private void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Resets all tabs, hides the panel, sets mFilterType back to 17 and empties the panel list.
     * Every caller passes the panel layout as v.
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

        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // screen is in front.
        registerReceivers();

        // Every resume reloads, which also refreshes the filter lists and broadcasts the
        // task-count refresh.
        reloadOrders();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the previous cursor, so the last query result is released along with
        // the activity.
        mListViewAdapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Listens for the close-right-bar and refresh-data actions that mBroadcastReceiver handles.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
        intentFilter.addAction("REFRESH DATA ACTION");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Each call starts a new AsyncTask, since an AsyncTask instance runs only once. Overlapping
     * loads each swap in their own cursor when they finish.
     */
    private void reloadOrders() {
        new RepairOrderLoader().execute();
    }

    private void loadFilterValues() {
        // The two shown tabs: major lists the orders' categories and item their projects, each
        // after its "all" label. The distribution and follow-up tabs stay hidden, unloaded.
        mMajorFilterLoader = new FilterLoader(new String[]{"cateName"},
                QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, getString(R.string.all_cate), new FilterListener() {
                    @Override
                    public void onItemsLoaded(ArrayList<String> items) {
                        mMajorList = items;
                    }
                });
        // The two loaders run independently. Whichever finishes first fills its list first, and
        // each replaces the list its tab had.
        mMajorFilterLoader.execute();
        mItemFilterLoader = new FilterLoader(new String[]{"projectName"},
                QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, getString(R.string.all_project), new FilterListener() {
                    @Override
                    public void onItemsLoaded(ArrayList<String> items) {
                        mItemList = items;
                    }
                });
        mItemFilterLoader.execute();
    }

    /**
     * Only OK results are handled. Code 280 turns returned photos into a new order, code 1 reads
     * comma-joined project and category values keyed by the all labels, and REQUEST_OPERATE either
     * finishes or reloads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        if (resultCode == Activity.RESULT_OK) {// 新建维修单
            if (280 == requestCode) {
                collectPhotoAttachments(dataIntent);
            } else if (1 == requestCode) {// 筛选条件
                if (dataIntent != null) {
                    // Both extras must be present, because splitFilterValues cannot split a
                    // missing one.
                    mProjectFilter = splitFilterValues(dataIntent
                            .getStringExtra(getString(R.string.all_project)));
                    mCateFilter = splitFilterValues(dataIntent
                            .getStringExtra(getString(R.string.all_cate)));
                    reloadOrders();
                }
            } else if (REQUEST_OPERATE == requestCode) {
                if (null == dataIntent) {
                    sendBroadcast(new Intent(
                                    "REFRESH_TASK_NUMBER_ACTION"));
                    finish();
                } else {
                    reloadOrders();
                }
            }
        }
    }

    /**
     * Reads photo paths from PHOTOS_KEY off the main thread and keeps the path of each file
     * AppUtils.lockMediaFile returns. It opens NewOrderActivity with that list only when at least
     * one file came back.
     */
    private void collectPhotoAttachments(final Intent data) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            // Filled in doInBackground and read in onPostExecute. AsyncTask runs those two in
            // order, so there is no locking.
            private ArrayList<String> attachments = new ArrayList<String>();

            @Override
            protected Boolean doInBackground(Void... params) {
                ArrayList<String> photos = data
                        .getStringArrayListExtra("PHOTOS_KEY");
                if (photos != null && photos.size() > 0) {
                    for (String photo : photos) {
                        File file = AppUtils.lockMediaFile(photo);
                        if (file != null) {
                            attachments.add(file.getPath());
                        }
                    }
                }
                if (attachments != null && attachments.size() > 0) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    Intent intent = new Intent(DoneOrderActivity.this,
                            NewOrderActivity.class);
                    intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME",
                            attachments);
                    startActivity(intent);
                }
            }
        };
        task.execute();
    }

    @Override
    public void onCommit(Map<String, List<String>> filterSelections) {
        // Keys are the all-project and all-category labels. A missing key leaves that filter null,
        // which both queries treat as no filter.
        mProjectFilter = filterSelections.get(getString(R.string.all_project));
        mCateFilter = filterSelections.get(getString(R.string.all_cate));
        reloadOrders();
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Rows of the order list open the detail screen; rows of the panel list apply a
            // filter.
            if (parent == mListView) {
                openOrderDetail(view, position, id);
            } else if (parent == mContentListView) {
                applyContentFilter(view, position, id);
            }
        }

        // The row's tag is the RepairOrder built in bindView, so the detail screen gets the id of
        // the order shown in that row.
        private void openOrderDetail(View view, int position, long id) {
            RepairOrder order = (RepairOrder) view.getTag();
            Intent intent = new Intent(DoneOrderActivity.this, OrderDetailActivity.class);
            intent.setAction("maintainOrderRecord");
            intent.putExtra("repairOrderId", order.getRepairOrderId());
            startActivity(intent);
        }

        // Filters by the name in the clicked row. For example, with mFilterType 19 and row X,
        // mProjectFilter becomes [X] and the item tab shows X. The filters survive
        // hideContentPanel, which resets only the type and the panel list.
        private void applyContentFilter(View view, int position, long id) {
            String name = mContentDataSource.get(position);

            // The "all" label of the first row clears the filter.
            if (mFilterType == 18) {
                mCateFilter = getString(R.string.all_cate).equals(name) ? new ArrayList<String>() : splitFilterValues(name);
                mTvMajor.setText(name);
            } else if (mFilterType == 19) {
                mProjectFilter = getString(R.string.all_project).equals(name) ? new ArrayList<String>() : splitFilterValues(name);
                mTvItem.setText(name);
            } else if (mFilterType == 43) {
                mDesignateFilter = name;
                mTvDistribution.setText(name);
            } else if (mFilterType == 42) {
                mDateFilter = name;
                mTvDate.setText(name);
            }

            // The loader reads the filter fields on its background thread, and they are set above
            // before execute.
            new RepairOrderLoader().execute();
            hideContentPanel(mContentLayout);
        }
    };

    /**
     * The close-right-bar action closes the right menu, finding the title bar again if it is null.
     * The refresh-data action reloads the orders.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
                if (mTitleBar == null) {
                    mTitleBar = (TitleBar) findViewById(R.id.title_bar);
                }
                mTitleBar.closeRightMenu();
            } else if ("REFRESH DATA ACTION".equals(action)) {
                reloadOrders();
            }
        }
    };

    /**
     * Runs queryRepairOrders off the main thread and passes the cursor to onOrdersLoaded on the
     * main thread.
     */
    private class RepairOrderLoader extends
            AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            return queryRepairOrders();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            onOrdersLoaded(result);
        }

        /**
         * Builds the selection from the escaped user id and the active filters. For user u1 with
         * category filter [Pump] it is currId = 'u1' AND qpi_repair_order.currUserId = 'u1' AND
         * qpi_definition.subAction = '' AND qpi_repair_order.cateName in ('Pump'), with extra
         * spaces.
         */
        protected Cursor queryRepairOrders() {
            Uri uri = QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI;
            String selection = "currId" + " = '" + escapeSql(mUserId) + "' "
                    + " AND qpi_repair_order.currUserId = '" + escapeSql(mUserId) + "' "
                    + " AND qpi_definition.subAction = '' ";
            if (mCateFilter != null && mCateFilter.size() > 0) {
                selection += " AND "
                        + " "
                        + "qpi_repair_order"
                        + "."
                        + "cateName"
                        + " in ("
                        + buildQuotedList(mCateFilter) + ")";
            }
            if (mProjectFilter != null && mProjectFilter.size() > 0) {
                selection += " AND " + " " + "projectName"
                        + " in (" + buildQuotedList(mProjectFilter) + ")";
            }
            // mAllDate was set from a resource string in onCreate, so calling equals on it does
            // not meet null.
            if (!mAllDate.equals(mDateFilter)) {
                selection += " AND " + " " + "submitDate"
                        + " = '" + escapeSql(mDateFilter) + "'";
            }
            // No projection or sort order is given, so the provider returns all its columns in its
            // default order. bindView looks columns up by name.
            return getContentResolver().query(uri, null, selection, null, null);
        }

        /**
         * Runs on the main thread. It swaps in the cursor, closing the old one, then starts the
         * filter loaders and broadcasts REFRESH_TASK_NUMBER_ACTION.
         */
        protected void onOrdersLoaded(Cursor result) {
            mListViewAdapter.changeCursor(result);
            // The filter values follow each reload, so they match the filters just applied.
            loadFilterValues();

            Intent i = new Intent("REFRESH_TASK_NUMBER_ACTION");
            sendBroadcast(i);
        }
    }

    /**
     * Queries one column and passes its distinct, non-empty values, after a first label, to the
     * listener on the main thread. The constructor sets the fields, and each instance runs once.
     */
    private class FilterLoader extends
            AsyncTask<Void, Void, Cursor> {
        FilterListener mListener;
        private Uri mUri;
        private String[] mProjection;
        private String mFirstItem;
        ArrayList<String> mData;

        FilterLoader(String[] projection, Uri uri, String firstItem, FilterListener listener) {
            mProjection = projection;
            mUri = uri;
            mFirstItem = firstItem;
            mListener = listener;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryFilterValues();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            fillFilterList(result);
        }

        /**
         * Uses the same currId and subAction conditions as the order query but not the currUserId
         * one. It narrows them by the current category and project filters.
         */
        protected Cursor queryFilterValues() {
            String selection = "currId" + " = '" + escapeSql(mUserId) + "' "
                    + " AND qpi_definition.subAction = '' ";
            if (mCateFilter != null && mCateFilter.size() > 0) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += " qpi_repair_order.cateName in ("
                        + buildQuotedList(mCateFilter) + ")";
            }
            if (mProjectFilter != null && mProjectFilter.size() > 0) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += " projectName in ("
                        + buildQuotedList(mProjectFilter) + ")";
            }
            return getContentResolver()
                    .query(mUri, mProjection, selection, null, null);
        }

        /**
         * Clears and rebuilds mData: first the label, then each non-empty column-0 value not
         * already present, in cursor order. For example, rows A, B, A and empty give [label, A,
         * B]. A null or closed cursor leaves the listener uncalled; otherwise the cursor is closed
         * here.
         */
        protected void fillFilterList(Cursor result) {
            super.onPostExecute(result);
            if (result != null && !result.isClosed()) {
                if (mData == null) {
                    mData = new ArrayList<String>();
                }
                mData.removeAll(mData);
                mData.add(mFirstItem);
                // On an empty cursor, moveToFirst leaves the position after the last row. The loop
                // body then never runs, and the list holds only the label.
                result.moveToFirst();
                while (!result.isAfterLast()) {
                    String localName = result.getString(0);
                    // contains scans the whole list, so dropping duplicates costs time quadratic
                    // in the row count.
                    if (!AppUtils.isEmpty(localName) && !mData.contains(localName)) {
                        mData.add(localName);
                    }
                    result.moveToNext();
                }
                result.close();

                if (mListener != null) {
                    mListener.onItemsLoaded(mData);
                }
            }
        }
    }

    /**
     * Called on the main thread with the rebuilt list. The major and item callbacks store it as
     * mMajorList and mItemList.
     */
    public interface FilterListener {
        void onItemsLoaded(ArrayList<String> items);
    }

    /**
     * Binds each order row of the joined cursor into main_task_list_item, hiding the parts of that
     * shared layout this list does not use.
     */
    private class OrderListAdapter extends CursorAdapter {
        private LayoutInflater inflater = null;

        public OrderListAdapter(Context context) {
            // Starts with no cursor and with auto-requery on; RepairOrderLoader supplies cursors
            // later.
            super(context, null, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The inflater is fetched once, on first use.
            if (inflater == null) {
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            return inflater.inflate(R.layout.main_task_list_item, parent,
                    false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tvNumber = (TextView) view
                    .findViewById(R.id.tv_task_list_item_QPINumber);
            String cateName = cursor.getString(cursor
                    .getColumnIndex("cateName"));
            tvNumber.setText(cateName);
            tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimensionPixelSize(R.dimen.homepage_title_textsize));

            view.findViewById(R.id.view_maintain_status).setVisibility(
                    View.VISIBLE);
            TextView tvTime = (TextView) view
                    .findViewById(R.id.tv_maintain_time);
            String submitDate = cursor.getString(cursor
                    .getColumnIndex("submitDate"));
            // Takes characters 5 to 9. For a value shaped as four-digit year, dash, two-digit
            // month, dash, two-digit day, that is the month and day. submitDate must have at least
            // 10 characters, or substring throws.
            tvTime.setText(submitDate.substring(5, 10));
            tvTime.setBackgroundResource(R.color.transparent);
            tvTime.setVisibility(View.VISIBLE);
            TextView tvStatus = (TextView) view
                    .findViewById(R.id.tv_maintain_status);
            int doHasRecordUpload = cursor.getInt(cursor
                    .getColumnIndex("doHasRecordUpload"));
            int condition = cursor.getInt(cursor
                    .getColumnIndex("status"));
            int doHasAttachUpload = cursor.getInt(cursor
                    .getColumnIndex("doHasAttachUpload"));
            // Status text priority: status 1 or doHasRecordUpload 1 shows unupload in red.
            // Otherwise doHasAttachUpload 1 shows unuploadAttach in orange, and anything else
            // shows uploaded.
            if (condition == 1
                    || doHasRecordUpload == 1) {
                tvStatus.setText(R.string.unupload);
                tvStatus.setTextColor(getResources()
                        .getColor(R.color.red));
            } else {
                if (doHasAttachUpload == 1) {
                    tvStatus.setText(R.string.unuploadAttach);
                    tvStatus.setTextColor(getResources().getColor(
                                    R.color.border_orange_text));
                } else {
                    tvStatus.setText(R.string.uploaded);
                    tvStatus.setTextColor(getResources().getColor(
                            R.color.item_front_color));
                }
            }

            view.findViewById(R.id.view_condition).setVisibility(View.GONE);
            tvStatus.setVisibility(View.VISIBLE);

            View verticalLine = view
                    .findViewById(R.id.v_task_list_item_vertical_line_right);
            verticalLine.setVisibility(View.GONE);


            String orderId = cursor.getString(cursor.getColumnIndex("repairOrderId"));
            TextView tvRepairCode = (TextView) view.findViewById(R.id.tvRepairCode);
            String code = cursor.getString(cursor.getColumnIndex("repairOrderCode"));
            // The code row is hidden when the code is empty or equals the unupload label text.
            if (AppUtils.isEmpty(code) || getString(R.string.unupload).equals(code)) {
                tvRepairCode.setVisibility(View.GONE);
            } else {
                tvRepairCode.setVisibility(View.VISIBLE);
                tvRepairCode.setText(code);
            }

            View codeLayout = view.findViewById(R.id.codeLayout);
            TextView tvDeviceCode = (TextView) view.findViewById(R.id.tvDeviceCode);
            String deviceCode = cursor.getString(cursor.getColumnIndex("deviceCode"));
            if (AppUtils.isEmpty(deviceCode)) {
                codeLayout.setVisibility(View.GONE);
            } else {
                codeLayout.setVisibility(View.VISIBLE);
                tvDeviceCode.setText(deviceCode);
            }

            view.findViewById(R.id.view_task_list_item).setVisibility(
                    View.GONE);
            view.findViewById(R.id.maintainLayout).setVisibility(View.VISIBLE);

            TextView tvDesc = (TextView) view.findViewById(R.id.tvDesc);
            TextView tvDetailLocation = (TextView) view.findViewById(R.id.tvDetailLocation);

            String taskDesc = cursor.getString(cursor.getColumnIndex("taskDesc"));
            String bulidingPlace = cursor.getString(cursor.getColumnIndex("location"));
            if (AppUtils.isEmpty(taskDesc)) {
                tvDesc.setVisibility(View.GONE);
            } else {
                tvDesc.setVisibility(View.VISIBLE);
                tvDesc.setText(taskDesc);
            }
            if (AppUtils.isEmpty(bulidingPlace)) {
                tvDetailLocation.setVisibility(View.GONE);
            } else {
                tvDetailLocation.setVisibility(View.VISIBLE);
                tvDetailLocation.setText(bulidingPlace);
            }

            TextView tvContactName = (TextView) view
                    .findViewById(R.id.tv_contact_name);
            String finder = cursor.getString(cursor.getColumnIndex("finder"));

            TextView tvContactPhone = (TextView) view
                    .findViewById(R.id.tv_contact_phone);
            final String contactPhone = cursor.getString(cursor
                    .getColumnIndex("conPhone"));

            // The contact block is hidden only when both finder and phone are empty.
            if (AppUtils.isEmpty(finder)
                    && AppUtils.isEmpty(contactPhone)) {
                view.findViewById(R.id.view_contact).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.view_contact).setVisibility(View.VISIBLE);
                if (AppUtils.isEmpty(finder)) {
                    tvContactName.setVisibility(View.GONE);
                } else {
                    tvContactName.setText(finder);
                    tvContactName.setVisibility(View.VISIBLE);
                }
                // Row views are recycled, so the phone text and click listener are reset when
                // there is no phone. That drops the previous row's number.
                if (!AppUtils.isEmpty(contactPhone)) {
                    tvContactPhone.setText(contactPhone);
                    tvContactPhone.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            AppUtils.dialPhone(mContext, contactPhone);
                        }
                    });
                } else {
                    tvContactPhone.setText("");
                    tvContactPhone.setOnClickListener(null);
                }
            }
            // openOrderDetail reads this tag back when the row is clicked.
            RepairOrder model = new RepairOrder();
            model.initFromCursor(cursor);
            view.setTag(model);
            view.findViewById(R.id.view_task).setVisibility(View.GONE);
        }
    }
}
