/*
 * Shows the current user's repair orders whose receipt state is '3' and lets the user filter them,
 * sync them and act on them. OrderListRefreshTask turns the shared filter fields (mCateFilter,
 * mProjectFilter, mDesignateFilter) into a SQL selection, runs it against the provider and hands
 * the cursor to OrderListAdapter. Each reload then runs FilterValueLoader twice to refill the
 * value lists that the filter tabs show in the drop-down panel. Binding a row starts an
 * ActionButtonsLoader that adds up to three action buttons, which open a form for REQUEST_OPERATE.
 * A pull-down starts MaintainOrderSyncTask on a new thread, and its outcome arrives as codes in
 * onMessage; onResume registers the receiver and reloads, and onPause unregisters it.
 */
package com.talvifen.maintain.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.maintain.sync.MaintainOrderSyncTask;
import com.talvifen.model.ActionInfo;
import com.talvifen.model.OrderFollow;
import com.talvifen.model.RepairOrder;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.ui.TextListAdapter;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.RepairOrderFilter;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 当前用户接单状态为 3 的维修工单列表
 */
public class ExpectedActivity extends BaseFlingActivity implements MessageRunnable.MessageListener2,
        FilterPopupWindow.FilterCommitListener {

    /**
     * Request code used by the row action buttons; on RESULT_OK a null result intent broadcasts a
     * task-count refresh and closes this screen, while a non-null one only reloads the list.
     */
    private static final int REQUEST_OPERATE = 3;// 操作

    /**
     * Pull-down wrapper whose refreshable view becomes mListView; a pull-down starts the
     * background sync.
     */
    private PullToRefreshListView mPullToRefreshListView;

    private ListView mListView;

    /**
     * An OrderListAdapter whose cursor is replaced by each OrderListRefreshTask and released in
     * onDestroy.
     */
    private CursorAdapter mListViewAdapter;

    private TitleBar mTitleBar;

    /**
     * Tab labels, drawn black normally and in the selected colour when their tab is open.
     */
    private TextView mTvItem, mTvMajor, mTvDate, mTvDistribution;

    /**
     * Tab arrows, switched between the gray and the sky-blue drawable together with the labels.
     */
    private ImageView mIvItem, mIvMajor, mIvDate, mIvDistribution;

    /**
     * The four filter tabs; their selected state records which one has the panel open, and only
     * the item and major tabs stay visible.
     */
    private View mItemLayout, mMajorLayout, mDateLayout, mDistributionLayout;

    /**
     * mButtonLayout is hidden but its bottom edge positions the panel; mContentLayout is the
     * drop-down panel that lists filter values.
     */
    private View mButtonLayout, mContentLayout;

    /**
     * Shares mOnItemClickListener with mListView; the listener tells them apart by the parent it
     * receives.
     */
    private ListView mContentListView;

    private TextListAdapter mContentListViewAdapter;

    private String mDesignateFilter, mDateFilter;// 默认的领取和时间过滤字段

    /**
     * An empty list or null adds no clause to the queries; these lists are replaced, never added
     * to, so they may be fixed-size or come straight from a caller.
     */
    private List<String> mProjectFilter, mCateFilter;// 筛选条件

    /**
     * Taken from the hosting QPIMaintainActivity and linked both ways with bottomMenuBar.
     */
    private RepairOrderFilter maintainFilterPopup;

    private QPIBottomMenuBar bottomMenuBar;

    /**
     * Banner that slides in on sync code 52 and is hidden by DISAPEAR_TEXT three seconds later.
     */
    private RelativeLayout mRlTips;

    /**
     * Built while the activity is constructed, so it handles messages on that thread's looper;
     * only DISAPEAR_TEXT does anything.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DISAPEAR_TEXT:
                // Y goes from 0 to -1.0 of the banner's own height, so it slides up out of view
                // over 500 ms before being set GONE.
                TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                        0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                        0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                        0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
                animation.setDuration(500);
                mRlTips.setAnimation(animation);
                mRlTips.setVisibility(View.GONE);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Message code for hiding mRlTips; it is a constant variable, so the handler's switch can use
     * it as a case label.
     */
    final int DISAPEAR_TEXT = 1;

    private Context mContext;

    private String mUserId;

    /**
     * Only the major and item loaders are ever created, in loadFilterValues; the designate and
     * date loaders stay null.
     */
    private FilterValueLoader mMajorFilterLoader = null, mItemFilterLoader = null,
            mDesignateFilterLoader = null, mDateFilterLoader = null;

    /**
     * mMajorList and mItemList are replaced by loader callbacks and stay null until the first one
     * finishes; mDesignateList and mDateList are never filled; mContentDataSource is the list the
     * open panel shows, or null.
     */
    private ArrayList<String> mItemList = null, mMajorList = null, mDesignateList = null,
            mDateList = null, mContentDataSource;

    /**
     * The localized "all" labels; while mDesignateFilter equals mAllDesignate the query adds no
     * designation clause.
     */
    private String mAllDesignate, mAllDate;

    /**
     * Tells applyContentSelection which tab the panel serves: 17 while closed, and 19, 18, 43 or
     * 42 as set by the tab click handlers.
     */
    private int mFilterType = 17;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_track_maintain);
        // Views come first; the filter fields below are set before onResume triggers the first
        // query, which calls mAllDesignate.equals and so needs it non-null.
        initViews();

        SharedPreferences sp = QPIApplication.sharedPreferences;
        // An empty string if no user is stored, which then becomes part of every selection.
        mUserId = sp.getString("userId", "");
        mAllDesignate = mDesignateFilter = AppUtils.getResString(this, R.string.all_status);
        mAllDate = mDateFilter = AppUtils.getResString(this, R.string.all_time);
        mProjectFilter = new ArrayList<String>();
        mCateFilter = new ArrayList<String>();
    }

    /**
     * Looks up and wires every view; the title bar and bottom bar take the parent's sliding menu
     * so their buttons can open and close it.
     */
    private void initViews() {
        mContext = this;
        mTitleBar = (TitleBar) findViewById(R.id.title_bar);
        if (mTitleBar != null) {
            mTitleBar.setTitle(R.string.to_be_expected);
            // INVISIBLE rather than GONE keeps the hidden message button's space in the title bar.
            findViewById(R.id.btnMessage).setVisibility(View.INVISIBLE);
            SlidingMenuView slidingMenuView = ((QPIMaintainActivity) getParent())
                    .getSlidingMenuView();
            mTitleBar.setSlidingMenuView(slidingMenuView);
            mTitleBar.hideCameraButton();
        }
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        // A pull-down first checks the shared in-progress flag; if a sync is already running it
        // only shows a toast and ends the pull, otherwise it marks the tasks as updated and runs
        // the sync on a new thread, reporting back through onMessage.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                SharedPreferences sp = QPIApplication.sharedPreferences;
                if (sp.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false)) {
                    Toast.makeText(mContext, R.string.sync_in_background, Toast.LENGTH_SHORT)
                            .show();
                    // The pull indicator keeps spinning until it is told to finish, so this call
                    // is needed before returning.
                    mPullToRefreshListView.onPullDownRefreshComplete();
                    return;
                }
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(AppConstants.IS_UPDATED_TASK, true);
                // commit writes the flag at once, before the sync thread starts.
                editor.commit();
                // This activity is both the context and the MessageListener2 that receives the
                // sync's result codes.
                MaintainOrderSyncTask syncTask = new MaintainOrderSyncTask(ExpectedActivity.this, ExpectedActivity.this);
                Thread thread = new Thread(syncTask);
                thread.start();
            }

            // Pulling up does nothing; the list loads in one query.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        // The inner ListView gets the adapter and click handling.
        mListView = mPullToRefreshListView.getRefreshableView();
        mListViewAdapter = new OrderListAdapter(this);
        mListView.setAdapter(mListViewAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        // A transparent drawable as divider, so rows have no visible line between them.
        mListView.setDivider(getResources().getDrawable(R.color.transparent));
        mRlTips = (RelativeLayout) findViewById(R.id.ll_tips);

        mButtonLayout = findViewById(R.id.buttonLayout);
        mButtonLayout.setVisibility(View.GONE);
        mContentLayout = findViewById(R.id.contentLayout);
        mContentListView = (ListView) findViewById(R.id.contentListView);
        // mContentDataSource is still null here, so the panel starts empty until a tab is clicked.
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
        mTvDistribution = (TextView) findViewById(R.id.tvDistribution);
        mIvDistribution = (ImageView) findViewById(R.id.distributionImage);
        // The distribution tab is hidden, though its click handler and query clause remain.
        mDistributionLayout.setVisibility(View.GONE);

        mDateLayout = findViewById(R.id.follow_up_layout);
        // The follow-up tab is hidden too.
        mDateLayout.setVisibility(View.GONE);
        mTvDate = (TextView) findViewById(R.id.tvFollowUp);
        mIvDate = (ImageView) findViewById(R.id.followUpImage);

        bottomMenuBar = (QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);
        // The bottom bar is wired only when the parent really is a QPIMaintainActivity; the popup
        // gets a reference back to the bar.
        if (getParent() instanceof QPIMaintainActivity) {
            QPIMaintainActivity activity = (QPIMaintainActivity) getParent();
            maintainFilterPopup = activity.getBottomMenuPopFilter();
            bottomMenuBar.setSlidingMenuView(activity.getSlidingMenuView());
            bottomMenuBar.setBottomMenuPopFilter(maintainFilterPopup);
            maintainFilterPopup.setMenu(bottomMenuBar);
        }
    }

    /**
     * Splits a comma-joined string, so "A,B" becomes [A, B]; the list is fixed-size and backed by
     * the array, values must not be null, and an empty string gives a single empty element.
     */
    private List<String> parseFilterValues(String values) {
        return Arrays.asList(values.split(","));
    }

    /**
     * Builds the body of a SQL IN clause: [A, O'B] becomes 'A','O''B'; an empty list gives an
     * empty string, so callers only call it for non-empty lists.
     */
    private String buildQuotedList(List<String> list) {
        StringBuffer buffer = new StringBuffer();
        for (String value : list) {
            if (buffer.length() > 0) {
                buffer.append(",");
            }
            buffer.append("'").append(escapeSql(value))
                    .append("'");
        }
        return buffer.toString();
    }

    // 将单引号转义，便于放入 SQL 字符串常量中
    private static String escapeSql(String value) {
        // Doubling each quote keeps a value inside its SQL string literal; null is returned
        // unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Toggles the item tab, then points the panel at the project values; this runs after
     * updateFilterSelection, so the list and type set here remain even when that call just closed
     * the panel.
     */
    public void onItemLayoutClicked(View view) {
        updateFilterSelection(view);
        // mItemList may still be null if its loader has not finished, which leaves the panel
        // empty.
        mContentDataSource = mItemList;
        mContentListViewAdapter.setDataSource(mContentDataSource);
        mFilterType = 19;
    }

    /**
     * Same as the item tab, for the category values and type 18.
     */
    public void onMajorLayoutClicked(View view) {
        updateFilterSelection(view);
        mContentDataSource = mMajorList;
        mContentListViewAdapter.setDataSource(mMajorList);
        mFilterType = 18;
    }

    /**
     * Same pattern for the distribution tab; mDesignateList is never loaded, so its panel is
     * empty.
     */
    public void onDistributionLayoutClicked(View view) {
        updateFilterSelection(view);
        mContentDataSource = mDesignateList;
        mContentListViewAdapter.setDataSource(mDesignateList);
        mFilterType = 43;
    }

    /**
     * Same pattern for the follow-up tab with type 42.
     */
    public void onFollowUpLayoutClicked(View view) {
        updateFilterSelection(view);
        mContentDataSource = mDateList;
        mContentListViewAdapter.setDataSource(mDateList);
        mFilterType = 42;
    }

    /**
     * One listener for both lists: a tap in the order list opens that order, a tap in the panel
     * applies the chosen filter value.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent == mListView) {
                openOrderDetail(view, position, id);
            } else if (parent == mContentListView) {
                applyContentSelection(view, position, id);
            }
        }

        private void openOrderDetail(View view, int position, long id) {
            // The tag is the RepairOrder that bindView built from this row's cursor position.
            RepairOrder repairOrder = (RepairOrder) view.getTag();
            Intent intent = new Intent(ExpectedActivity.this, OrderDetailActivity.class);
            intent.setAction("maintainOrderRecord");
            // Only the order id goes along, under the "repairOrderId" key, with the action string
            // set above.
            intent.putExtra("repairOrderId", repairOrder.getRepairOrderId());
            startActivity(intent);
        }

        private void applyContentSelection(View view, int position, long id) {
            // position indexes the list the panel currently shows, so mContentDataSource must
            // still be that list.
            String option = mContentDataSource.get(position);
            // The "all" label of the first row clears the filter.
            if (mFilterType == 18) {
                // A comma-joined entry splits into several categories, so "A,B" filters on both;
                // the label shows the raw option.
                mCateFilter = getString(R.string.all_cate).equals(option) ? new ArrayList<String>() : parseFilterValues(option);
                mTvMajor.setText(option);
            } else if (mFilterType == 19) {
                mProjectFilter = getString(R.string.all_project).equals(option) ? new ArrayList<String>() : parseFilterValues(option);
                mTvItem.setText(option);
            } else if (mFilterType == 43) {
                // The designation is stored raw; the query escapes it when building its clause.
                mDesignateFilter = option;
                mTvDistribution.setText(option);
            } else if (mFilterType == 22) {
                mDateFilter = option;
                mTvDate.setText(option);
            }
            // Reloads with the new filter, then closes the panel, which also resets mFilterType to
            // 17 and clears the data source.
            new OrderListRefreshTask().execute();
            hideContentPanel(mContentLayout);
        }
    };
    
    /**
     * Receives broadcasts only between onResume and onPause; one action closes the right sliding
     * menu, the other reloads the list.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
                if (mTitleBar == null) {
                    // Looks the title bar up again if the field is null, so closeRightMenu has a
                    // target.
                    mTitleBar = (TitleBar) findViewById(R.id.title_bar);
                }
                mTitleBar.closeRightMenu();
            } else if ("REFRESH DATA ACTION".equals(action)) {
                refreshData();
            }
        }
    };

    /**
     * Closes whichever side menu is open (screen 0 left, 2 right), resets all four tabs to the
     * normal look, then applies the tap: null clears every selection, tapping the open tab closes
     * the panel, and tapping another tab opens the panel highlighted for it.
     */
    private void updateFilterSelection(View view) {
        SlidingMenuView slidingMenuView = mTitleBar.getSlidingMenuView();
        if (slidingMenuView.getCurrentScreen() == 0) {
            mTitleBar.closeLeftMenu();
        } else if (slidingMenuView.getCurrentScreen() == 2) {
            mTitleBar.closeRightMenu();
        }
        Resources resources = getResources();
        int normalColor = resources.getColor(android.R.color.black);
        int selectedColor = resources.getColor(R.color.side_bar_color_selected);
        mTvMajor.setTextColor(normalColor);
        mTvItem.setTextColor(normalColor);
        mTvDistribution.setTextColor(normalColor);
        mTvDate.setTextColor(normalColor);
        mIvMajor.setImageResource(R.drawable.arrow_down_gray);
        mIvItem.setImageResource(R.drawable.arrow_down_gray);
        mIvDistribution.setImageResource(R.drawable.arrow_down_gray);
        mIvDate.setImageResource(R.drawable.arrow_down_gray);
        // Null arrives from hideContentPanel, and this branch does not call it back, so that
        // nested call ends here.
        if (view == null) {
            setViewSelected(false);
        } else if (view == mMajorLayout) {
            if (view.isSelected()) {
                view.setSelected(false);
                // hideContentPanel calls back here with null, which clears all four selections.
                hideContentPanel(mContentLayout);
            } else {
                view.setSelected(true);
                // Opening one tab deselects the other three below, so at most one tab is selected.
                showContentPanel(mContentLayout);
                mTvMajor.setTextColor(selectedColor);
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
                mTvItem.setTextColor(selectedColor);
                mIvItem.setImageResource(R.drawable.arrow_down_sky_blue);
                mMajorLayout.setSelected(false);
                mDistributionLayout.setSelected(false);
                mDateLayout.setSelected(false);
            }
        } else if (view == mDistributionLayout) {
            if (view.isSelected()) {
                view.setSelected(false);
                hideContentPanel(mContentLayout);
            } else {
                view.setSelected(true);
                showContentPanel(mContentLayout);
                mTvDistribution.setTextColor(selectedColor);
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
                mTvDate.setTextColor(selectedColor);
                mIvDate.setImageResource(R.drawable.arrow_down_sky_blue);
                mMajorLayout.setSelected(false);
                mDistributionLayout.setSelected(false);
                mItemLayout.setSelected(false);
            }
        }
    }

    /**
     * Sets the same selected state on all four tabs.
     */
    private void setViewSelected(boolean isSelected) {
        mMajorLayout.setSelected(isSelected);
        mItemLayout.setSelected(isSelected);
        mDistributionLayout.setSelected(isSelected);
        mDateLayout.setSelected(isSelected);
    }

    /**
     * Moves the panel with a negative top margin of screen height minus mButtonLayout's bottom:
     * with a 1920 px screen and a bottom of 200 px the margin is -1720. The view's layout params
     * must be RelativeLayout.LayoutParams.
     */
    private void showContentPanel(View view) {
        int contentPanelBottom = mButtonLayout.getBottom();
        int marginTop = -(AppUtils.getScreenSize(this).height - contentPanelBottom);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) view.getLayoutParams();
        param.topMargin = marginTop;
        view.setLayoutParams(param);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes everything the tab click set: clears tab highlights, hides the panel, sets
     * mFilterType back to 17 and empties the panel's adapter.
     */
    private void hideContentPanel(View view) {
        updateFilterSelection(null);
        view.setVisibility(View.GONE);
        mFilterType = 17;
        mContentDataSource = null;
        mContentListViewAdapter.setDataSource(null);
    }

    @Override
    protected void onResume() {
        // The receiver is registered and the list reloaded on every resume, so returning from
        // another screen shows current data and refreshed filter values.
        super.onResume();
        registerReceivers();
        refreshData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume; the receiver is never left registered while
        // paused.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the adapter's current cursor before the activity goes away.
        mListViewAdapter.changeCursor(null);
        super.onDestroy();
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
        intentFilter.addAction("REFRESH DATA ACTION");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Starts a new task each call, since an AsyncTask instance can run only once.
     */
    private void refreshData() {
        new OrderListRefreshTask().execute();
    }

    private void loadFilterValues() {
        // The two shown tabs: major lists the orders' categories and item their projects, each
        // after its "all" label. The distribution and follow-up tabs stay hidden, unloaded.
        mMajorFilterLoader = new FilterValueLoader(new String[]{"cateName"},
                QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, getString(R.string.all_cate), new ValuesLoadedListener() {
                    @Override
                    public void onValuesLoaded(ArrayList<String> valueList) {
                        mMajorList = valueList;
                    }
                });
        mMajorFilterLoader.execute();
        mItemFilterLoader = new FilterValueLoader(new String[]{"projectName"},
                QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, getString(R.string.all_project), new ValuesLoadedListener() {
                    @Override
                    public void onValuesLoaded(ArrayList<String> valueList) {
                        mItemList = valueList;
                    }
                });
        mItemFilterLoader.execute();
    }

    /**
     * Loads the list on a background thread; it reads the filter fields while doing so, and
     * changes made after it starts may not apply.
     */
    private class OrderListRefreshTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            // Base clause: the order belongs to the user through both currId and currUserId, its
            // definition has a non-empty subAction, and its receipt state is '3'.
            String selection = "currId = '" + mUserId + "' "
            		+ " AND qpi_repair_order.currUserId = '" + mUserId + "' "
            		+ " AND qpi_definition.subAction != '' "
            		+ " AND qpi_repair_order.receiptState = '3' ";
            // For categories [A, B] this appends " AND  qpi_repair_order.cateName in ('A','B')";
            // an empty or null list adds nothing.
            if (mCateFilter != null && mCateFilter.size() > 0) {
                selection += " AND " + " qpi_repair_order.cateName in ("
                        + buildQuotedList(mCateFilter) + ")";
            }
            if (mProjectFilter != null && mProjectFilter.size() > 0) {
                selection += " AND " + " projectName in ("
                        + buildQuotedList(mProjectFilter) + ")";
            }
            // Added only when a specific designation was chosen, compared with the "all" label.
            if (!mAllDesignate.equals(mDesignateFilter)) {
                selection += " AND " + " qpi_repair_order.definitionName = '"
                        + escapeSql(mDesignateFilter) + "'";
            }
            // Null projection returns all columns and null sort order leaves row order to the
            // provider; the cursor goes to onPostExecute.
            Cursor loader = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI, 
                    null, selection, null, null);
            return loader;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // Swapping in the new cursor also closes the previous one.
            mListViewAdapter.changeCursor(cursor);
            // The filter values follow each reload, so they match the filters just applied.
            loadFilterValues();
            // Broadcast after every reload so other screens can update their task counts.
            Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; cancelled ones are ignored.
        if (resultCode == RESULT_OK) {
            // Results for request 280 carry photo paths to turn into a new order.
            if (280 == requestCode) {
                handlePhotoResult(data);
            } else if (1 == requestCode) {
                if (data != null) {
                    mProjectFilter = parseFilterValues(data.getStringExtra(getString(R.string.all_project)));
                    mCateFilter = parseFilterValues(data.getStringExtra(getString(R.string.all_cate)));
                    refreshData();
                }
            } else if (REQUEST_OPERATE == requestCode) {
                if (null == data) {
                    Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
                    sendBroadcast(intent);
                    finish();
                } else {
                    refreshData();
                }
            }
        }
    }
    
    /**
     * Turns the returned photo paths into attachment files in the background and opens
     * NewOrderActivity only if at least one file was produced.
     */
    private void handlePhotoResult(final Intent data) {
        new AsyncTask<Void, Void, Boolean>() {

            // Filled in doInBackground and read in onPostExecute, which runs on the main thread
            // after the background work ends.
            private ArrayList<String> attachments = new ArrayList<String>();

            @Override
            protected Boolean doInBackground(Void... params) {
                ArrayList<String> photoPaths = data
                        .getStringArrayListExtra("PHOTOS_KEY");
                if (photoPaths != null && photoPaths.size() > 0) {
                    for (String path : photoPaths) {
                        // Paths for which lockMediaFile returns null are dropped.
                        File attachment = AppUtils.lockMediaFile(path);
                        if (attachment != null) {
                            attachments.add(attachment.getPath());
                        }
                    }
                }
                if (attachments != null && attachments.size() > 0) {
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    Intent intent = new Intent(ExpectedActivity.this,
                            NewOrderActivity.class);
                    intent.putExtra(
                            "QPI TEMP TASK ATTACHMENT EXTRA NAME",
                            attachments);
                    startActivity(intent);
                }
            }
        }.execute();
    }
    
    /**
     * Builds the action buttons of one list row: it reads the definition's subAction ids, looks up
     * each action, keeps at most three and then replaces the row's buttons on the main thread.
     */
    private class ActionButtonsLoader extends AsyncTask<Void, Void, Void> {

        private List<ActionInfo> mActions;

        private LinearLayout mParentView;

        private RepairOrder mRepairOrder;
        
        public ActionButtonsLoader(RepairOrder repairOrder, LinearLayout parentView) {
            mRepairOrder = repairOrder;
            mParentView = parentView;
            mActions = new ArrayList<ActionInfo>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The definition is matched by the order's receipt state; without one the provider
            // gets an empty selection.
            String selection = "";
            if (mRepairOrder != null
                    && !AppUtils.isEmpty(mRepairOrder.getReceiptState())) {
                selection = " qpi_definition.definitionId = '"
                        + mRepairOrder.getReceiptState() + "'";
            }
            Cursor definitionLoader = getContentResolver().query(QPIPhoneProvider.DEFINITION_URI,
                    null, selection, null, null);
            definitionLoader.moveToFirst();
            String subAction = null;
            // Walks every returned row and keeps the subAction of the last one.
            while (!definitionLoader.isAfterLast()) {
                subAction = definitionLoader
                        .getString(definitionLoader.getColumnIndex("subAction"));
                definitionLoader.moveToNext();
            }
            definitionLoader.close();

            if (!AppUtils.isEmpty(subAction)) {
                mActions.clear();
                // "a1,a2,a3" gives three separate action lookups, one query each.
                String[] actionIds = subAction.split(",");
                for (int i = 0; i < actionIds.length; i++) {
                    String actionId = actionIds[i];
                    String actionSelection = "";
                    if (subAction != null) {
                        actionSelection = "qpi_action.actionId"
                                + " = '" + actionId + "'";
                    }
                    Cursor cursor = getContentResolver().query(QPIPhoneProvider.ACTION_URI,
                            null, actionSelection, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            ActionInfo actionInfo = new ActionInfo();
                            actionInfo.setActionId(cursor.getString(cursor.getColumnIndex("actionId")));
                            actionInfo.setActionName(cursor.getString(cursor.getColumnIndex("actionName")));
                            actionInfo.setResultStatus(cursor.getString(cursor.getColumnIndex("resultStatus")));
                            actionInfo.setIsReject(cursor.getInt(cursor.getColumnIndex("isReject")));
                            actionInfo.setIsRecieve(cursor.getInt(cursor.getColumnIndex("isRecieve")));
                            actionInfo.setIsComplete(cursor.getInt(cursor.getColumnIndex("isComplete")));
                            actionInfo.setIsCancel(cursor.getInt(cursor.getColumnIndex("isCancel")));
                            mActions.add(actionInfo);
                            // Returning once a third action is added caps the row at three
                            // buttons.
                            if (mActions.size() > 2) {
                                cursor.close();
                                return null;
                            }
                        }
                        cursor.close();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Row views are reused, so the previous order's buttons are removed first.
            mParentView.removeAllViews();
            for (int i = 0; i < mActions.size(); i++) {
                final ActionInfo action = mActions.get(i);
                Button button = (Button) getLayoutInflater()
                        .inflate(R.layout.view_maintain_list_item_btn, null);
                button.setText(action.getActionName());
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // On tap, reads the user's newest repair record for this order (sorted by
                        // submitDate descending) to get its sortNum, then opens the finish screen
                        // for completing actions or the form screen for any other, waiting for a
                        // REQUEST_OPERATE result.
                        OrderFollow orderFollow = new OrderFollow();
                        Cursor cursor = getContentResolver()
                                .query(QPIPhoneProvider.REPAIR_RECORD_URI,
                                        null,
                                        "repairOrderId=? AND "
                                                + "currUserId='"
                                                + mUserId + "'",
                                        new String[] {
                                                mRepairOrder
                                                        .getRepairOrderId()
                                        }, "submitDate desc");
                        int sortNum = 0;
                        if (cursor != null) {
                            // sortNum is copied into orderFollow only when a record exists;
                            // otherwise orderFollow keeps its own default.
                            if (cursor.moveToFirst()) {
                                sortNum = cursor.getInt(cursor
                                        .getColumnIndex("sortNum"));
                                orderFollow.setSortNum(sortNum);
                            }
                            cursor.close();
                        }
                        Intent intent = new Intent();
                        // Only an isComplete value of 1 leads to OrderFinishActivity.
                        if (action.getIsComplete() == 1) {
                            intent.setClass(mContext, OrderFinishActivity.class);
                        } else {
                            intent.setClass(mContext, AutoFormActivity.class);
                        }
                        intent.putExtra("action", action);
                        intent.putExtra("repairOrder", mRepairOrder);
                        intent.putExtra("projectId", mRepairOrder.getProjectId());
                        intent.putExtra("sortNum", orderFollow.getSortNum());
                        startActivityForResult(intent, REQUEST_OPERATE);
                    }

                });
                // Every button after the first gets a 10 dp left margin, spacing them in a row.
                if (i > 0) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = AppUtils.dp2px(mContext, 10.0f);
                    button.setLayoutParams(params);
                }
                mParentView.addView(button);
            }
        }

    }

    @Override
    public void onMessage(int code, String message, Object data) {
        switch (code) {
        case 31:
            mPullToRefreshListView.onPullDownRefreshComplete();
            break;
        case 33:
            Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
            AppUtils.checkWifiOrPrompt(this);
            break;
        case 52:
            mPullToRefreshListView.onPullDownRefreshComplete();
            refreshData();
            // Y goes from -1.0 to 0 of its own height, so the banner drops in from above over 500
            // ms.
            TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                    0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                    0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                    -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(500);
            mRlTips.setAnimation(animation);
            mRlTips.setVisibility(View.VISIBLE);
            // Three seconds later DISAPEAR_TEXT slides the banner back out.
            myHandler.sendEmptyMessageDelayed(DISAPEAR_TEXT, 3000);
            break;
        case 53:
            Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, QPILoginActivity.class);
            startActivity(intent);
            // The result is set before finish so the caller receives 405.
            setResult(405);
            finish();
            break;
        case 63:
            intent = new Intent(this, QPIAuthorizeCommonActivity.class);
            startActivity(intent);
            setResult(405);
            finish();
            break;
        case 68:
            Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
            intent = new Intent(this, QPILoginActivity.class);
            startActivity(intent);
            setResult(405);
            finish();
            break;
        case 69:
            Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG)
                    .show();
            intent = new Intent(this, QPILoginActivity.class);
            startActivity(intent);
            setResult(405);
            finish();
            break;
        case 70:
            Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
            mPullToRefreshListView.onPullDownRefreshComplete();
            break;
        case 71:
            Toast.makeText(this, R.string.qpi_validate_fail, Toast.LENGTH_SHORT).show();
            break;
        case 74:
            Toast.makeText(this, R.string.qpi_task_validate_fail, Toast.LENGTH_SHORT).show();
            break;
        case 75:
            AppUtils.showTimeErrorDialog(this);
            break;
        case 102:
            Toast.makeText(this, R.string.download_cate_remind, Toast.LENGTH_SHORT).show();
            break;
        case 103:
            Toast.makeText(this, R.string.download_good_remind, Toast.LENGTH_SHORT).show();
            break;
        case 404:
            Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
            intent = new Intent(this, QPILoginActivity.class);
            startActivity(intent);
            setResult(405);
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCommit(Map<String, List<String>> map) {
        mProjectFilter = map.get(getString(R.string.all_project));
        mCateFilter = map.get(getString(R.string.all_cate));
        refreshData();
    }

    /**
     * Binds each order row from the joined order and definition cursor and starts its action
     * button loader.
     */
    private class OrderListAdapter extends CursorAdapter {

        private LayoutInflater inflater = null;

        public OrderListAdapter(Context context) {
            // Starts without a cursor and with auto-requery on; OrderListRefreshTask supplies the
            // cursor later.
            super(context, null, true);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView type = (TextView) view.findViewById(R.id.tv_task_list_item_QPINumber);
            // The category name is the row title, sized from a dimension resource in pixels.
            String typeText = cursor.getString(cursor.getColumnIndex("cateName"));
            type.setText(typeText);
            type.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.homepage_title_textsize));

            view.findViewById(R.id.view_maintain_status).setVisibility(View.VISIBLE);

            TextView date = (TextView) view.findViewById(R.id.tv_maintain_time);
            // Keeps characters 5 to 9 of submitDate, so a "yyyy-MM-dd ..." value shows as "MM-dd";
            // the value must be at least ten characters long.
            String datetext = cursor.getString(cursor
                    .getColumnIndex("submitDate"))
                    .substring(5, 10);
            date.setText(datetext);
            date.setBackgroundResource(R.color.transparent);
            date.setVisibility(View.VISIBLE);

            int doHasRecordUpload = cursor.getInt(cursor.getColumnIndex("doHasRecordUpload"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            int doHasAttachUpload = cursor.getInt(cursor.getColumnIndex("doHasAttachUpload"));
            TextView tvStatus = (TextView)view.findViewById(R.id.tv_maintain_status);
            // Status 1 or a pending record upload shows red "not uploaded"; otherwise a pending
            // attachment upload shows orange; otherwise the row shows "uploaded".
            if(status == 1 || doHasRecordUpload == 1){
                tvStatus.setText(R.string.unupload);
                tvStatus.setTextColor(getResources().getColor(R.color.red));
            }else{
            	if(doHasAttachUpload == 1){
            		tvStatus.setText(R.string.unuploadAttach);
            		tvStatus.setTextColor(getResources().getColor(R.color.border_orange_text));
            	}else{
            		tvStatus.setText(R.string.uploaded);
            		tvStatus.setTextColor(getResources().getColor(R.color.item_front_color));
            	}
            }
            view.findViewById(R.id.view_condition).setVisibility(View.GONE);
            tvStatus.setVisibility(View.VISIBLE);
            view.findViewById(R.id.v_task_list_item_vertical_line_right).setVisibility(View.GONE);
            cursor.getString(cursor.getColumnIndex("repairOrderId"));

            TextView tvRepairCode = (TextView) view.findViewById(R.id.tvRepairCode);
            String repairOrderCode= cursor.getString(cursor.getColumnIndex("repairOrderCode"));
            // The code is hidden when it is empty or equals the "not uploaded" label text.
            if (!AppUtils.isEmpty(repairOrderCode) && !getString(R.string.unupload).equals(repairOrderCode) ) {
                tvRepairCode.setVisibility(View.VISIBLE);
                tvRepairCode.setText(repairOrderCode);
            } else {
                tvRepairCode.setVisibility(View.GONE);
            }
            
            View codeLayout = view.findViewById(R.id.codeLayout);
            TextView tvDeviceCode = (TextView) view.findViewById(R.id.tvDeviceCode);
            String deviceCode = cursor.getString(cursor.getColumnIndex("deviceCode"));
            // The whole code layout is hidden when the order has no device code.
            if (AppUtils.isEmpty(deviceCode)) {
                codeLayout.setVisibility(View.GONE);
            } else {
                codeLayout.setVisibility(View.VISIBLE);
                tvDeviceCode.setText(deviceCode);
            }
            
            // 区分是维修的任务还是定时任务
            view.findViewById(R.id.view_task_list_item).setVisibility(View.GONE);
            // Shows the repair layout in place of the other task layout hidden above.
            view.findViewById(R.id.maintainLayout).setVisibility(View.VISIBLE);

            TextView tvDesc = (TextView) view.findViewById(R.id.tvDesc);
            TextView tvDetailLocation = (TextView) view.findViewById(R.id.tvDetailLocation);
            String desc = cursor.getString(cursor.getColumnIndex("taskDesc"));
            String location = cursor.getString(cursor.getColumnIndex("location"));
            // Description and location are each hidden when empty, so recycled rows do not keep
            // old text.
            if (AppUtils.isEmpty(desc)) {
                tvDesc.setVisibility(View.GONE);
            } else {
                tvDesc.setVisibility(View.VISIBLE);
                tvDesc.setText(desc);
            }

            if (AppUtils.isEmpty(location)) {
                tvDetailLocation.setVisibility(View.GONE);
            } else {
                tvDetailLocation.setVisibility(View.VISIBLE);
                tvDetailLocation.setText(location);
            }

            // 设置联系人信息
            TextView tvName = (TextView)view.findViewById(R.id.tv_contact_name);
            String contactName = cursor.getString(cursor.getColumnIndex("finder"));
            
            // 添加电话
            TextView tvPhoneOne = (TextView)view.findViewById(R.id.tv_contact_phone);
            String phoneOne = cursor.getString(cursor.getColumnIndex("conPhone"));
            // The contact block appears when at least one of name and phone is present.
            if (AppUtils.isEmpty(contactName) && AppUtils.isEmpty(phoneOne)) {
                view.findViewById(R.id.view_contact).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.view_contact).setVisibility(View.VISIBLE);
                if (AppUtils.isEmpty(contactName)) {
                    tvName.setVisibility(View.GONE);
                } else {
                    tvName.setText(contactName);
                    tvName.setVisibility(View.VISIBLE);
                }

                if (!AppUtils.isEmpty(phoneOne)) {
                    tvPhoneOne.setText(phoneOne);
                    final String phoneNumber = phoneOne;
                    tvPhoneOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.dialPhone(mContext, phoneNumber);
                        }
                    });
                } else {
                    // Clearing the text and listener keeps a recycled row from dialing the number
                    // of the order it showed before.
                    tvPhoneOne.setText("");
                    tvPhoneOne.setOnClickListener(null);
                }
            }

            RepairOrder repairOrder = new RepairOrder();
            // Built from the cursor's current row and kept as the tag, which the item click reads
            // to open the detail screen.
            repairOrder.initFromCursor(cursor);
            view.setTag(repairOrder);
            
            view.findViewById(R.id.view_task).setVisibility(View.GONE);
            LinearLayout actionParentView = (LinearLayout) view.findViewById(R.id.view_maintain);
            // Every bind starts a new loader for this row's buttons.
            ActionButtonsLoader actionButtonsUpdater = new ActionButtonsLoader(repairOrder, actionParentView);
            actionButtonsUpdater.execute();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The inflater is fetched once and reused for every new row.
            if (inflater == null) {
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            // Inflated without attaching, as newView must return the view for the list to add.
            View view = inflater.inflate(R.layout.main_task_list_item, parent, false);
            return view;
        }
    }
    
    /**
     * Called on the main thread with a loaded value list, its first entry being the "all" label.
     */
    public interface ValuesLoadedListener {
        public void onValuesLoaded(ArrayList<String> valueList);
    }

    /**
     * Collects the distinct non-empty values of one column for the user's orders, narrowed by the
     * current category and project filters but not by receipt state or designation.
     */
    private class FilterValueLoader extends AsyncTask<Void, Void, Cursor> {

        ArrayList<String> mData;

        ValuesLoadedListener mListener;

        private String mFirstItem;

        private String[] mProjection;

        private Uri mUri;

        FilterValueLoader(String[] projection, Uri uri, String firstItem, ValuesLoadedListener listener) {
            mProjection = projection;
            mUri = uri;
            mFirstItem = firstItem;
            mListener = listener;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            String selection = "currId = '" + mUserId + "' "
            		+ " AND qpi_definition.subAction != '' ";
            if (mCateFilter != null && mCateFilter.size() > 0) {
                // The base selection is never empty, so the AND is always added.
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
            // With a one-column projection, column 0 in onPostExecute is that column.
            return getContentResolver().query(mUri, mProjection, selection, null, null);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // The listener is called only for an open, non-null cursor; otherwise the previous
            // list stays in place.
            if (cursor != null && !cursor.isClosed()) {
                if (mData == null) {
                    mData = new ArrayList<String>();
                }
                // Clears the list before refilling; it starts null on each new loader.
                mData.removeAll(mData);
                mData.add(mFirstItem);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String value = cursor.getString(0);
                    // Skips empty and repeated values: rows A, "", A, B give [all label, A, B].
                    if (!AppUtils.isEmpty(value) && !mData.contains(value)) {
                        mData.add(value);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                if (mListener != null) {
                    // The listener receives this loader's own list, and the activity keeps that
                    // reference.
                    mListener.onValuesLoaded(mData);
                }
            }
        }
    }
}
