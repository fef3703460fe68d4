/*
 * Shows the signed-in user's open inspection tasks in a list backed by a content-provider cursor,
 * with four dropdown filters that narrow the query, and launches the screens that record a
 * qualified, corrective or finished result. Each resume runs TaskListLoadTask, whose
 * onPostExecute2 swaps the cursor into TaskListAdapter and then starts four FilterValuesTask
 * loaders, so the dropdown options follow the filters in force. The filter strings, the chosen
 * task id and the detail fields filled by TaskDetailTask are activity state shared between the UI
 * callbacks and these tasks. Row buttons start TaskDetailTask, which loads the task and its QPI
 * row and then picks the next screen; a short press goes through the camera first and resumes in
 * onActivityResult from a stashed intent. In select mode the list hands the tapped task id back to
 * the caller instead.
 */
package com.talvifen.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.companytask.ui.CompanyTaskMainActivity;
import com.talvifen.companytask.ui.CompanyTaskRecordActivity;
import com.talvifen.model.InspectionTask;
import com.talvifen.model.QpiDetail;
import com.talvifen.model.InspectionDetail;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.util.AppUtils;
import com.talvifen.util.ConfigManager;
import com.talvifen.util.checkpoint.TaskLocationDao;
import com.talvifen.ui.customviews.FilterPopupWindow;
import com.talvifen.ui.customviews.ItemActionPopup;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;
import com.selnedor.model.ContactItem;
import com.selnedor.util.NoticeLogger;
import com.selnedor.ui.ChatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QPIPendingTaskActivity extends BaseActivity implements FilterPopupWindow.FilterCommitListener, ItemActionPopup.OnActionListener {

    /**
     * Values for the activity-type extra: ACTIVITY_NORMAL opens the task detail on a tap, while
     * ACTIVITY_SELECT_TASK returns the tapped id to the caller, hides the row buttons and adds a
     * time-window condition to the list query.
     */
    public static final int ACTIVITY_NORMAL = 254;
    public static final int ACTIVITY_SELECT_TASK = 255;
    /**
     * Request codes for screens started from this list, which onActivityResult uses to tell
     * results apart; the two QUICK codes mark a camera step that runs before the satisfied or
     * corrective screen.
     */
    private static final int REQUEST_QPI_SATISFIED_ACTIVITY = 274;
    private static final int REQUEST_QPI_CORRECTIVE_ACTIVITY = 275;
    private static final int REQUEST_COMPANY_RECORD_ACTIVITY = 276;
    private static final int REQUEST_QPI_SATISFIED_QUICK_ACTIVITY = 277;
    private static final int REQUEST_QPI_CORRECTIVE_QUICK_ACTIVITY = 278;
    /**
     * Result under this code reloads the list, as code 281 does.
     */
    private static final int REQUEST_TASK_DETAIL = 16;
    private TitleBar titleBar = null;
    private QPIBottomMenuBar bottomMenuBar ;
    private TextView tvTitle = null;

    /**
     * Read from the isfromchatlist extra; when it equals "true" the message button finishes this
     * screen instead of opening a new chat.
     */
    private String isFromChatList;
    /**
     * 按钮1
     */
    private View buttonLayout = null;
    /**
     * 专业检索
     */
    private View majorLayout = null;
    private TextView tvMajor = null;
    private ImageView ivMajor = null;
    /**
     * 工程检索
     */
    private View itemLayout = null;
    private TextView tvItem = null;
    private ImageView ivItem = null;
    /**
     * 类别检索
     */
    private View categoryLayout = null;
    private TextView tvCategory = null;
    private ImageView ivCategory = null;
    /**
     * 频率检索
     */
    private View rateLayout = null;
    private TextView tvRate = null;
    private ImageView ivRate = null;
    /**
     * 下拉内容
     */
    private View contentLayout = null;
    /**
     * 任务列表
     */
    private ListView listView = null;
    /**
     * Shows the option list of the open filter tab; contentDataSource is the list currently shown
     * there and is null while no tab is open.
     */
    private ListView contentListView = null;
    private CursorAdapter listViewAdapter = null;
    private TextListAdapter contentListViewAdapter = null;
    private ArrayList<String> contentDataSource = null;

    /**
     * Each filter holds either its "all" label, meaning no constraint, or text that is pasted
     * straight into an SQL IN (...) clause; the all* fields keep the labels so the queries can
     * tell the two apart.
     */
    private String fieldFilter = null;
    private String itemFilter = null;
    private String categoryFilter = null;
    private String rateFilter = null;
    private String allField = null;
    private String allProject = null;
    private String allTime = null;
    private String allCategory = null;
    /**
     * Comma-separated qpiId list from the qpiTodoIds extra; when set it limits the list through
     * bindValueList and hides the bottom bar.
     */
    private String allQpiIds = null;

    //用户标识
    private String mUserAccount = null;
    private String mUserName = null;

    /**
     * Option lists delivered by the loaders in loadFilterOptions; each starts with its "all" label
     * and then holds distinct non-empty column values, and each is null until its first load ends.
     */
    private ArrayList<String> majorList = null;
    private ArrayList<String> itemList = null;
    private ArrayList<String> categoryList = null;
    private ArrayList<String> rateList = null;

    TaskListLoadTask loadTaskByType = null;
    private FilterValuesTask majorFilterLoader = null;
    private FilterValuesTask itemFilterLoader = null;
    private FilterValuesTask categoryFilterLoader = null;
    private FilterValuesTask rateFilterLoader = null;
    /**
     * 17 while no dropdown tab is open; the tab handlers set 18 to 21 and selectFilterValue reads
     * it to know which filter a picked option updates.
     */
    private int filterType = 17;

    /**
     * Latest cursor handed to the adapter, kept so onDestroy can close it.
     */
    private Cursor tasks = null;
    private int activityType = ACTIVITY_NORMAL;
    /**
     * -1 means no task is chosen; select mode returns this value to the caller.
     */
    private long mChooseid = -1;

    /**
     * From the intent and defaulted to "0" when empty; the values "2" and "4" change the title-bar
     * setup, the row button labels and the taskInterval condition of the list query.
     */
    private String taskFrom = "0";

    //服务端获取的任务来源对应该的任务标题
    private HashMap<String, String> taskMap = null;
    /**
     * Asked by showDetailResult whether a task's coverage is reached before the finish button may
     * proceed.
     */
    private TaskLocationDao checkPoint;
    /**
     * 草稿任务id
     */
    private ArrayList<String> draftTaskIds = new ArrayList<String>();
    /**
     * In select mode this sets the day that listed tasks must span; qpiId limits that mode to one
     * QPI, and taskId holds the server id of the task TaskDetailTask loaded last.
     */
    private String taskDetailSubmitTime = null;
    private String qpiId = null;
    private String taskId = null;
    /**
     * qpiTaskFrom, type, oriUser, relationship, projectId and info are written by TaskDetailTask
     * in the background and read in its showDetailResult, so they always describe the task loaded
     * last.
     */
    private String qpiTaskFrom = "0";
    private int type = -10;

    private String oriUser = null;

    private String relationship = null;

    private ProgressDialog mProgressDialog = null;

    private String projectId = null;
    private QpiDetail info = null;

    private ItemActionPopup itemLongClickPop = null;

    /**
     * Record and intent prepared before a camera step; onActivityResult adds the photos to the
     * intent, starts the record screen and clears both.
     */
    private InspectionDetail mTaskrecord = null;
    private Intent mRecordIntent = null;
    private View btnMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_task);

        checkPoint = new TaskLocationDao(this);

        // Extras must be read before initViews, which branches on activityType and taskFrom; a
        // missing taskFrom extra ends up as "0".
        Intent intent = getIntent();
        if (intent != null) {
            activityType = intent.getIntExtra("QPI ACTIVITY TYPE EXTRA NAME", ACTIVITY_NORMAL);
            qpiId = intent.getStringExtra("QPI SELECTED ID EXTRA NAME");
            taskDetailSubmitTime = intent.getStringExtra("TASK_DETAIL_SUBMIT_TIME");
            taskFrom = intent.getStringExtra("QPI TASK FROM EXTRA NAME");
            if (intent.hasExtra("qpiTodoIds")) {
                allQpiIds = intent.getStringExtra("qpiTodoIds");
            }

            if (AppUtils.isEmpty(taskFrom)) {
                taskFrom = "0";
            }
            isFromChatList = intent.getStringExtra("isfromchatlist");
        }
        initViews();

        // Each filter starts at its "all" label, which every query reads as no constraint.
        allField = fieldFilter = AppUtils.getResString(this, R.string.all_field);
        allProject = itemFilter = AppUtils.getResString(this, R.string.all_project);
        allCategory = categoryFilter = AppUtils.getResString(this, R.string.all_category);
        allTime = rateFilter = AppUtils.getResString(this, R.string.all_time);

        // The account read here feeds the user condition of every query; reloadTasks first runs
        // from onResume, after this has been set.
        SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
        mUserAccount = sharedPreferences.getString("userAccount", null);
        mUserName = sharedPreferences.getString("userName", null);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter's changeCursor closes each cursor it replaces, so only the last one handed
        // over is still open here.
        if (tasks != null && !tasks.isClosed()) {
            tasks.close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balanced with registerReceivers in onResume, so the receiver is only registered while
        // this screen is resumed and broadcasts sent while paused are not handled.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        NoticeLogger.infoWithTag("tiger log", "onresume time" + AppUtils.formatMillis(System.currentTimeMillis(), "MM-dd HH:mm:ss"));

        // Reloading on every resume picks up changes made by the screens started from this list.
        reloadTasks();
        registerReceivers();
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        bottomMenuBar = (QPIBottomMenuBar)findViewById(R.id.bottomMenuBar);
        if (null != titleBar) {
            titleBar.setTitle(R.string.pending_task);
            // When taskFrom is "2" the host must be a CompanyTaskMainActivity, and otherwise
            // outside select mode a QPIMainActivity, because getParent() is cast to that type to
            // fetch its sliding menu.
            if("2".equals(taskFrom)){
                titleBar.setSlidingMenuView(((CompanyTaskMainActivity) getParent()).getSlidingMenuView());
                titleBar.hideCameraButton();
                bottomMenuBar.setVisibility(View.GONE);
                titleBar.showOptionButton();
            }else if (activityType != ACTIVITY_SELECT_TASK) {
                titleBar.setSlidingMenuView(((QPIMainActivity) getParent()).getSlidingMenuView());
                titleBar.hideCameraButton();
                titleBar.showMessageButton();
                btnMessage = findViewById(R.id.btnMessage);
                // From the chat list the button just finishes to return there; otherwise it opens
                // ChatActivity with a fixed contact and the stored account. The slide animation is
                // applied through the host when this screen is hosted.
                btnMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity parent = getParent();
                        if(!AppUtils.isEmpty(isFromChatList)&&isFromChatList.equals("true")){
                            finish();
                            if (parent == null) {
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            } else {
                                getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }

                        }else {
                            ContactItem item = new ContactItem();
                            item.setUserNick(getResources().getString(R.string.project_inspect));
                            item.setContactName("flhecha");

                            String account = com.selnedor.util.AppUtils.getStringPref(QPIPendingTaskActivity.this, "account_pn", "");

                            Intent intent = new Intent(QPIPendingTaskActivity.this,ChatActivity.class);
                            intent.putExtra("friend_name_key", item);
                            intent.putExtra("my_account_key", account);
                            intent.putExtra("chatfrom", "task_list");
                            startActivity(intent);

                            if (parent == null) {
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            } else {
                                getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        }
                    }
                });
                // Shares the host's sliding menu and bottom popup filter with the bottom bar, and
                // points the popup back at the bar.
                if(getParent() instanceof QPIMainActivity){
                    QPIMainActivity parent = ((QPIMainActivity) getParent());
                    bottomMenuBar.setSlidingMenuView(parent.getSlidingMenuView());
                    bottomMenuBar.setBottomMenuPopFilter(parent.getBottomMenuPopFilter());
                    parent.getBottomMenuPopFilter().setMenu(bottomMenuBar);
                }
            }
        }
        tvTitle = (TextView) titleBar.findViewById(R.id.tvTitle);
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

        // A list limited to given QPI ids or to one QPI hides the bottom bar.
        if (allQpiIds != null || !AppUtils.isEmpty(qpiId)) {
            bottomMenuBar.setVisibility(View.GONE);
        }

        listView = (ListView) findViewById(R.id.listView);
        // Both lists share onItemClickListener, which tells them apart by the parent view.
        listView.setAdapter(listViewAdapter = new TaskListAdapter(this));
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnItemLongClickListener(onItemLongClickListener);
        itemLongClickPop = new ItemActionPopup(this);
        // Bottom padding equal to the bar height keeps the last rows from sitting under the bar
        // while it is visible.
        if(bottomMenuBar.getVisibility() == View.VISIBLE){
            int bottomHeight = getResources().getDimensionPixelSize(R.dimen.bottom_menu_bar_height);
            listView.setPadding(0,0,0,bottomHeight);
        }

        contentListView = (ListView) findViewById(R.id.contentListView);
        contentListView.setAdapter(contentListViewAdapter = new TextListAdapter(this, contentDataSource));
        contentListView.setOnItemClickListener(onItemClickListener);

        // Select mode swaps the title-bar buttons: the right one stays invisible though wired to
        // return mChooseid, and the left one cancels with RESULT_CANCELED.
        if (activityType == ACTIVITY_SELECT_TASK) {
            titleBar.hideCameraButton();
            titleBar.hideMenuButton();
            titleBar.hideOptionButton();

            Button rightButton = titleBar.getBtnRight();
            rightButton.setVisibility(View.INVISIBLE);
            rightButton.setText(R.string.sure);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent();
                    Bundle mBundle = new Bundle();
                    mBundle.putLong("QPI TASK ID EXTRA NAME", mChooseid);
                    intent.putExtras(mBundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            Button leftButton = titleBar.getBtnLeft();
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
    }

    /**
     * Moves the given view up by a negative top margin of screen height minus the title bar's left
     * edge plus its height; a 1920 px screen with left 0 and height 120 gives -1800. The view must
     * sit in a RelativeLayout, since its params are cast to that type.
     */
    public void onViewClicked(View view) {
        int height = titleBar.getLeft() + titleBar.getHeight();
        int currentHeight = (AppUtils.getScreenSize(this).height) - height;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.topMargin = -currentHeight;
        view.setLayoutParams(params);
    }

    /**
     * Points the option list at this tab's values and records the tab in filterType; the list is
     * null until its loader has delivered.
     */
    public void onMajorLayoutClicked(View view) {
        updateFilterHighlight(view);
        contentDataSource = majorList;
        contentListViewAdapter.setDataSource(contentDataSource);

        filterType = 18;
    }

    public void onItemLayoutClicked(View view) {
        updateFilterHighlight(view);
        contentDataSource = itemList;
        contentListViewAdapter.setDataSource(contentDataSource);

        filterType = 19;
    }

    public void onCategoryLayoutClicked(View view) {
        updateFilterHighlight(view);
        contentDataSource = categoryList;
        contentListViewAdapter.setDataSource(contentDataSource);

        filterType = 20;
    }

    public void onRateLayoutClicked(View view) {
        updateFilterHighlight(view);
        contentDataSource = rateList;
        contentListViewAdapter.setDataSource(contentDataSource);

        filterType = 21;
    }

    /**
     * Closes any open side menu (screen 0 is the left one, 2 the right), resets all four tabs to
     * normal colour and grey arrow, then applies the tapped tab. With null it only clears
     * selection; tapping the selected tab closes the dropdown; any other tab is highlighted and
     * the rest deselected, so at most one tab is selected.
     */
    private void updateFilterHighlight(View view) {
        SlidingMenuView slidingView = titleBar.getSlidingMenuView();
        if (slidingView.getCurrentScreen() == 0) {
            titleBar.closeLeftMenu();
        } else if (slidingView.getCurrentScreen() == 2) {
            titleBar.closeRightMenu();
        }
        Resources r = getResources();
        int textNormalColor = r.getColor(android.R.color.black);
        int textHighLightColor = r.getColor(R.color.side_bar_color_selected);

        tvMajor.setTextColor(textNormalColor);
        tvItem.setTextColor(textNormalColor);
        tvCategory.setTextColor(textNormalColor);
        tvRate.setTextColor(textNormalColor);

        ivMajor.setImageResource(R.drawable.arrow_down_gray);
        ivItem.setImageResource(R.drawable.arrow_down_gray);
        ivCategory.setImageResource(R.drawable.arrow_down_gray);
        ivRate.setImageResource(R.drawable.arrow_down_gray);

        if (view == null) {
            majorLayout.setSelected(false);
            itemLayout.setSelected(false);
            categoryLayout.setSelected(false);
            rateLayout.setSelected(false);
        } else if (view == majorLayout) {
            // A second tap on the open tab closes the dropdown; hideContentLayout calls back here
            // with null, which only clears selection, so the calls do not loop.
            if (view.isSelected()) {
                view.setSelected(false);
                hideContentLayout(contentLayout);
            } else {
                view.setSelected(true);
                showContentLayout(contentLayout);

                tvMajor.setTextColor(textHighLightColor);
                ivMajor.setImageResource(R.drawable.arrow_down_sky_blue);

                itemLayout.setSelected(false);
                categoryLayout.setSelected(false);
                rateLayout.setSelected(false);
            }
        } else if (view == itemLayout) {
            if (view.isSelected()) {
                view.setSelected(false);
                hideContentLayout(contentLayout);
            } else {
                view.setSelected(true);
                showContentLayout(contentLayout);

                tvItem.setTextColor(textHighLightColor);
                ivItem.setImageResource(R.drawable.arrow_down_sky_blue);

                majorLayout.setSelected(false);
                categoryLayout.setSelected(false);
                rateLayout.setSelected(false);
            }
        } else if (view == categoryLayout) {
            if (view.isSelected()) {
                view.setSelected(false);
                hideContentLayout(contentLayout);
            } else {
                view.setSelected(true);
                showContentLayout(contentLayout);

                tvCategory.setTextColor(textHighLightColor);
                ivCategory.setImageResource(R.drawable.arrow_down_sky_blue);

                itemLayout.setSelected(false);
                majorLayout.setSelected(false);
                rateLayout.setSelected(false);
            }
        } else if (view == rateLayout) {
            if (view.isSelected()) {
                view.setSelected(false);
                hideContentLayout(contentLayout);
            } else {
                view.setSelected(true);
                showContentLayout(contentLayout);

                tvRate.setTextColor(textHighLightColor);
                ivRate.setImageResource(R.drawable.arrow_down_sky_blue);

                majorLayout.setSelected(false);
                categoryLayout.setSelected(false);
                itemLayout.setSelected(false);
            }
        }
    }

    /**
     * Only reveals the dropdown; the caller has already given the option list its data.
     */
    private void showContentLayout(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Besides hiding the dropdown, this clears the tab highlight, sets filterType back to 17 and
     * empties the option list, so a later pick cannot apply to a closed tab.
     */
    private void hideContentLayout(View view) {
        updateFilterHighlight((View) null);
        view.setVisibility(View.GONE);
        filterType = 17;
        contentDataSource = null;
        contentListViewAdapter.setDataSource(contentDataSource);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open dropdown and consumes the key; only with the dropdown hidden
        // does it fall through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (contentLayout.getVisibility() == View.VISIBLE) {
                hideContentLayout(contentLayout);
                updateFilterHighlight((View) null);
                return true;
            }
            // Hosted in a container, back stays consumed; the container decides.
            return getParent() != null || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled; a cancelled screen leaves the list as it is until the next
        // resume reloads it.
        if (resultCode == Activity.RESULT_OK) {
            // Codes 16 and 281 reload, 280 hands the data to the title bar's photo handling, and 1
            // sets the four filters from extras keyed by their "all" labels without reloading.
            // Codes 1, 277 and 278 read data, so it must not be null for them.
            if (REQUEST_TASK_DETAIL == requestCode
                    || 281 == requestCode) {
                reloadTasks();
            } else if (280 == requestCode) {
                titleBar.handlePhotoResult(data);
            } else if (1 == requestCode) {
                fieldFilter = data.getStringExtra(getString(R.string.all_field));
                itemFilter = data.getStringExtra(getString(R.string.all_project));
                categoryFilter = data.getStringExtra(getString(R.string.all_category));
                rateFilter = data.getStringExtra(getString(R.string.all_time));
            } else if (REQUEST_QPI_SATISFIED_ACTIVITY == requestCode || REQUEST_COMPANY_RECORD_ACTIVITY == requestCode) {
                Intent mIntent = new Intent();
                mIntent.setAction("REFRESH_TASK_NUMBER_ACTION");
                sendBroadcast(mIntent);
            }else if(REQUEST_QPI_SATISFIED_QUICK_ACTIVITY == requestCode){
                // Each path from the camera result goes through AppUtils.lockMediaFile and only
                // non-null files are kept, so photos may be empty yet still go on.
                ArrayList<String> photos = new ArrayList<String>();
                ArrayList<String> picturePath = data.getStringArrayListExtra("PHOTOS_KEY");
                if (null != picturePath && picturePath.size() > 0) {
                    for (String photoAbsolutePath : picturePath) {
                        File lock = AppUtils.lockMediaFile(photoAbsolutePath);
                        if (null != lock) {
                            photos.add(lock.getPath());
                        }
                    }
                }
                // Continues the stashed intent to the satisfied screen; clearing both fields means
                // a repeated result for this code starts nothing.
                if(mRecordIntent != null){
                    Intent intent = mRecordIntent;
                    intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", photos);
                    intent.setClass(QPIPendingTaskActivity.this, QPIRequestSatisfiedActivity.class);
                    startActivityForResult(intent, REQUEST_QPI_SATISFIED_ACTIVITY);

                    mRecordIntent = null;
                    mTaskrecord = null;
                }
            }else if(REQUEST_QPI_CORRECTIVE_QUICK_ACTIVITY== requestCode){
                // Same photo gathering as the satisfied path, for the corrective camera step.
                ArrayList<String> photos = new ArrayList<String>();
                ArrayList<String> picturePath = data.getStringArrayListExtra("PHOTOS_KEY");
                if (null != picturePath && picturePath.size() > 0) {
                    for (String photoAbsolutePath : picturePath) {
                        File lock = AppUtils.lockMediaFile(photoAbsolutePath);
                        if (null != lock) {
                            photos.add(lock.getPath());
                        }
                    }
                }
                // Continues the stashed intent to the corrective screen and clears it, as the
                // satisfied path does.
                if(mRecordIntent != null){
                    Intent intent = mRecordIntent;
                    intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", photos);
                    intent.setClass(QPIPendingTaskActivity.this, QPICorrectiveActivity.class);
                    startActivityForResult(intent, REQUEST_QPI_CORRECTIVE_ACTIVITY);

                    mRecordIntent = null;
                    mTaskrecord = null;
                }
            }
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The two close actions re-find the title bar if the field is still null before
            // closing its side menu; REFRESH DATA ACTION reloads the list.
            String action = intent.getAction();
            if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
                if(titleBar == null) {
                    titleBar = (TitleBar)findViewById(R.id.title_bar);
                }
                titleBar.closeRightMenu();
            } else if ("CLOSE LEFT BAR BROADCAST ACTION".equals(action)) {
                if(titleBar == null) {
                    titleBar = (TitleBar)findViewById(R.id.title_bar);
                }
                titleBar.closeLeftMenu();
            } else if ("REFRESH DATA ACTION".equals(action)) {
                reloadTasks();
            }
        }
    };

    /**
     * Must stay balanced with unregisterReceiver in onPause, since Android throws when
     * unregistering a receiver that is not registered.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
        filter.addAction("CLOSE LEFT BAR BROADCAST ACTION");
        filter.addAction("REFRESH DATA ACTION");

        registerReceiver(mBroadcastReceiver, filter);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // One listener serves both lists: task rows open or pick a task, option rows set a
            // filter.
            if (parent == listView) {
                openFromList(view, position, id);
            } else if (parent == contentListView) {
                selectFilterValue(view, position, id);
            }
        }

        // In normal mode a tap resets the menus and opens the detail screen with the row id, which
        // a CursorAdapter takes from the _id column; its result code 16 reloads the list. The
        // intent uses the host as context when hosted.
        private void openFromList(View view, int position, long id) {
            if (activityType == ACTIVITY_NORMAL) {
                titleBar.resetMenus();
                Activity parent = getParent();
                if (parent == null) {
                    parent = QPIPendingTaskActivity.this;
                }

                Intent intent = new Intent(parent, QPIPendingTaskDetailActivity.class);
                intent.putExtra("qpi id extra name", id);
                startActivityForResult(intent, REQUEST_TASK_DETAIL);
                if (getParent() == null) {
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } else {
                    getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            } else if (activityType == ACTIVITY_SELECT_TASK) {
                // Select mode records the id, refreshes the rows, and returns the id at once
                // through the QPI TASK ID EXTRA NAME extra.
                mChooseid = id;
                listViewAdapter.notifyDataSetChanged();
                Intent mIntent = new Intent();
                Bundle mBundle = new Bundle();
                mBundle.putLong("QPI TASK ID EXTRA NAME", mChooseid);
                mIntent.putExtras(mBundle);
                setResult(RESULT_OK, mIntent);
                finish();
            }
        }

        private void selectFilterValue(View view, int position, long id) {
            // The position indexes contentDataSource, whose first entry is the "all" label.
            // sqlEscapeString wraps a value in single quotes and doubles any inside, so a's turns
            // into 'a''s' and gives IN ('a''s'). One pick replaces any multi-value list set by
            // onCommit.
            String value = contentDataSource.get(position);
            // A chosen value goes into the IN clauses as an SQL literal; the "all" labels are
            // stored as they are.
            if (filterType == 18) {
                fieldFilter = allField.equals(value) ? value : DatabaseUtils.sqlEscapeString(value);
                tvMajor.setText(value);
            } else if (filterType == 19) {
                itemFilter = allProject.equals(value) ? value : DatabaseUtils.sqlEscapeString(value);
                tvItem.setText(value);
            } else if (filterType == 20) {
                categoryFilter = allCategory.equals(value) ? value : DatabaseUtils.sqlEscapeString(value);
                tvCategory.setText(value);
            } else if (filterType == 21) {
                rateFilter = allTime.equals(value) ? value : DatabaseUtils.sqlEscapeString(value);
                tvRate.setText(value);
            }
            // The reload reads only the filter strings, so it does not matter that
            // hideContentLayout then resets filterType and the option list.
            reloadTasks();
            hideContentLayout(contentLayout);
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning true consumes the long press, so the item click does not also fire.
            if (parent == listView) {
                showItemPopup(view, position, id);
            }
            return true;
        }

        // Toggles the popup: an open one is dismissed; otherwise the row's top-up badge chooses
        // between offering top-up (badge hidden) and cancel top-up (badge shown). Offsets are a
        // quarter of the screen width across and minus a third down, e.g. 270 and -360 on a 1080
        // px screen.
        private void showItemPopup(View view, int position, long id) {
            if (itemLongClickPop != null) {
                if (itemLongClickPop.isShowing()) {
                    itemLongClickPop.dismiss();
                } else {
                    View readStatus = view.findViewById(R.id.tv_task_list_item_read_status);
                    if(readStatus.getVisibility() == View.GONE){
                        itemLongClickPop.setTopUpVisible(View.VISIBLE);
                        itemLongClickPop.setCancelTopUpVisible(View.GONE);
                    }else {
                        itemLongClickPop.setCancelTopUpVisible(View.VISIBLE);
                        itemLongClickPop.setTopUpVisible(View.GONE);
                    }
                    itemLongClickPop.setItemId(id);
                    int screenWidth = AppUtils.getScreenSize(QPIPendingTaskActivity.this).width;
                    itemLongClickPop.showAsDropDown(view, screenWidth/4, -screenWidth/3);
                }
            }
        }
    };

    /**
     * Starts a fresh load each call; when loads overlap, whichever finishes last leaves its cursor
     * in the adapter.
     */
    protected void reloadTasks() {
        new TaskListLoadTask().execute2();
    }

    private void loadFilterOptions() {
        // One loader a tab. Each listener replaces its list when its query ends; a tab already
        // open keeps the list it was given on click.
        majorFilterLoader = new FilterValuesTask(new String[]{"domain"}, QPIPhoneProvider.TASK_DISTINCT_URI, allField,
                new FilterValuesListener() {
                    @Override
                    public void onFilterValuesLoaded(ArrayList<String> data) {
                        majorList = data;
                    }
                });
        // Each loader's query applies all four current filters, its own tab's included, so after
        // picking one domain the domain tab offers only that domain besides the "all" label.
        majorFilterLoader.execute();
        itemFilterLoader = new FilterValuesTask(new String[]{"project"}, QPIPhoneProvider.TASK_DISTINCT_URI, allProject,
                new FilterValuesListener() {
                    @Override
                    public void onFilterValuesLoaded(ArrayList<String> data) {
                        itemList = data;
                    }
                });
        itemFilterLoader.execute();
        categoryFilterLoader = new FilterValuesTask(new String[]{"category"}, QPIPhoneProvider.TASK_DISTINCT_URI, allCategory,
                new FilterValuesListener() {
                    @Override
                    public void onFilterValuesLoaded(ArrayList<String> data) {
                        categoryList = data;
                    }
                });
        categoryFilterLoader.execute();
        rateFilterLoader = new FilterValuesTask(new String[]{"frequece"}, QPIPhoneProvider.TASK_DISTINCT_URI, allTime,
                new FilterValuesListener() {
                    @Override
                    public void onFilterValuesLoaded(ArrayList<String> data) {
                        rateList = data;
                    }
                });
        rateFilterLoader.execute();
    }

    /**
     * Turns a comma-separated list into ? placeholders and appends the values to args in the same
     * order. Each piece is trimmed, one pair of outer single quotes is removed with doubled quotes
     * undone, and empty pieces are skipped: "'a', 'b''c', ,d" gives "?,?,?" and args a, b'c, d.
     * The split is on every comma, quoted or not.
     */
    private static String bindValueList(String values, List<String> args) {
        StringBuilder placeholders = new StringBuilder();
        for (String value : values.split(",")) {
            String item = value.trim();
            if (item.length() >= 2 && item.startsWith("'") && item.endsWith("'")) {
                item = item.substring(1, item.length() - 1).replace("''", "'");
            }
            if (item.length() == 0) {
                continue;
            }
            if (placeholders.length() > 0) {
                placeholders.append(',');
            }
            placeholders.append('?');
            args.add(item);
        }
        return placeholders.toString();
    }

    /**
     * Receives a loader's option list on the UI thread; it is only called when the query returned
     * an open cursor.
     */
    public interface FilterValuesListener {
        void onFilterValuesLoaded(ArrayList<String> data);
    }

    /**
     * Every filter first goes back to its "all" label, then each one with a non-empty selection in
     * the map, keyed by that label, is set to AppUtils.joinQuoted of the values for the IN clause.
     * Filters missing from the map end up unconstrained, and the list reloads.
     */
    @Override
    public void onCommit(Map<String, List<String>> map) {
        fieldFilter = getResources().getString(R.string.all_field);
        categoryFilter = getResources().getString(R.string.all_category);
        rateFilter = getResources().getString(R.string.all_time);
        itemFilter = getResources().getString(R.string.all_project);

        List<String> fields = map.get(getResources().getString(R.string.all_field));
        if (null != fields && fields.size() > 0) {
            fieldFilter = AppUtils.joinQuoted(fields);
        }
        List<String> categorys = map.get(getResources().getString(R.string.all_category));
        if (null != categorys && categorys.size() > 0) {
            categoryFilter = AppUtils.joinQuoted(categorys);
        }
        List<String> times = map.get(getResources().getString(R.string.all_time));
        if (null != times && times.size() > 0) {
            rateFilter = AppUtils.joinQuoted(times);
        }

        List<String> projects = map.get(getResources().getString(R.string.all_project));
        if (null != projects && projects.size() > 0) {
            itemFilter = AppUtils.joinQuoted(projects);
        }

        reloadTasks();
    }

    /**
     * Called by the long-press popup after an action, so changes such as top-up show up at once.
     */
    @Override
    public void onActionDone() {
        reloadTasks();
    }

    /**
     * Loads one task and its QPI row in the background, then opens the record screen matching the
     * pressed button. Results travel through the activity fields and taskDetail; the Cursor passed
     * to onPostExecute is always null.
     */
    private class TaskDetailTask extends AsyncTask<Void, Void, Cursor> {
        private InspectionTask taskDetail = null;
        private long mId = -1;
        private String closeStatus = null;
        private View targetView = null;
        private boolean onLongClick = false;

        /**
         * The three-argument form marks a long press, which opens the record screen directly
         * instead of going through the camera.
         */
        public TaskDetailTask(long id, View target) {
            mId = id;
            targetView = target;
        }

        public TaskDetailTask(long id, View target, boolean isLongClick) {
            mId = id;
            targetView = target;
            onLongClick = isLongClick;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is stored in the shared field so showDetailResult can dismiss it; the
            // previous dialog is passed in as well.
            mProgressDialog = AppUtils.showProgressDialogById(QPIPendingTaskActivity.this, R.string.please_wait_for_a_sec, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryTaskDetail(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            showDetailResult(result);
        }

        protected Cursor queryTaskDetail(Void... params) {
            taskDetail = new InspectionTask();
            String selection = "";


            // mId of -1 means the lookup goes by the serverTaskId in taskId; the row buttons
            // always pass a row id.
            if (mId != -1) {
                selection = " _id = " + String.valueOf(mId);
            } else {
                selection = "serverTaskId='" + taskId + "'";
            }
            ContentResolver contentResolver = getContentResolver();
            Cursor detailCursor = contentResolver.query(QPIPhoneProvider.TASK_URI, null, selection, null, null);
            if (detailCursor != null) {
                detailCursor.moveToFirst();
                // mId is re-read from the row so later steps use the row's own _id, even when it
                // was found by server id.
                String qpiId = detailCursor.getString(detailCursor.getColumnIndex("_id"));
                mId = Long.parseLong(qpiId);

                taskDetail.setQpiProjectName(detailCursor.getString(detailCursor.getColumnIndex("project")));
                projectId = detailCursor.getString(detailCursor.getColumnIndex("projectId"));
                taskDetail.setQpiId(mId);
                taskDetail.setQpiValue(detailCursor.getString(detailCursor.getColumnIndex("score")));
                qpiTaskFrom = detailCursor.getString(detailCursor.getColumnIndex("taskFrom"));
                // An empty taskFrom becomes "0", so only an explicit "2" takes the company-record
                // path in showDetailResult.
                if (AppUtils.isEmpty(qpiTaskFrom)) {
                    qpiTaskFrom = "0";
                }
                taskDetail.setEvalScore(detailCursor.getString(detailCursor.getColumnIndex("taskCompanyScore")));
                taskId = detailCursor.getString(detailCursor.getColumnIndex("serverTaskId"));
                String serverTaskId = detailCursor.getString(detailCursor.getColumnIndex("serverTaskId"));
                taskDetail.setQpiServerId(serverTaskId);
                String sys = detailCursor.getString(detailCursor.getColumnIndex("sync"));
                taskDetail.setSync(sys);
                String endTime = detailCursor.getString(detailCursor.getColumnIndex("endTime"));
                taskDetail.setTaskEndTime(endTime);
                String taskStatus = detailCursor.getString(detailCursor.getColumnIndex("status"));
                // The status text is parsed as an integer: 1 maps to undone, 2 to in progress, 3
                // to finished and 4 to expired; other values give a null label, and -1 leaves the
                // label unset. type and the task type keep the raw number.
                int status = Integer.valueOf(taskStatus);
                closeStatus = detailCursor.getString(detailCursor.getColumnIndex("taskCloseStatus"));
                if (AppUtils.isEmpty(closeStatus)) {
                    closeStatus = "0";
                }
                if (status != -1) {
                    int stringId = -1;
                    if (status == 1) {
                        stringId = R.string.undone;
                    } else if (status == 3) {
                        stringId = R.string.finished;
                    } else if (status == 2) {
                        stringId = R.string.in_progress;
                    } else if (status == 4) {
                        stringId = R.string.expired;
                    }
                    String stringStatus = null;
                    if (stringId != -1) {
                        stringStatus = AppUtils.getResString(QPIPendingTaskActivity.this, stringId);
                    }
                    taskDetail.setQpiStatus(stringStatus);
                }
                type = status;
                taskDetail.setQpiTaskType(status);

                oriUser = detailCursor.getString(detailCursor.getColumnIndex("originaluserAccount"));

                // Picks the follow-up account whose relationship is looked up. With list "a,b,c":
                // a user not in it gets "c"; "c" gets "b"; "b" gets "a"; "a" gets null and falls
                // back to oriUser. An empty list also falls back to oriUser, and when the user is
                // oriUser their own account is kept.
                String userAccount = QPIApplication.getPreference("userAccount", "");
                if (!userAccount.equals(oriUser)) {
                    String followAccounts = detailCursor.getString(detailCursor.getColumnIndex("taskFollowUpAccountList"));
                    if (!AppUtils.isEmpty(followAccounts)) {
                        String[] accountArray = followAccounts.split(",");
                        int length = accountArray.length;
                        int index = length - 1;
                        if (!Arrays.asList(accountArray).contains(userAccount)) {
                            userAccount = accountArray[index];
                        } else {
                            // 取当前账号在跟进列表中的前一位
                            while (index > 0) {
                                if (userAccount.equals(accountArray[index])) {
                                    index--;
                                    break;
                                }
                                index--;
                            }
                            // When the loop ran out without a match before index 0, the entry
                            // there is the user themselves, so no earlier account exists.
                            if (!userAccount.equals(accountArray[index])) {
                                userAccount = accountArray[index];
                            } else {
                                userAccount = null;
                            }
                        }
                    } else {
                        userAccount = null;
                    }
                    if (AppUtils.isEmpty(userAccount)) {
                        userAccount = oriUser;
                    }
                }
                // Cleared first so a task without a match does not keep the previous task's value;
                // it is set only when a colleague row matches the chosen account and the stored
                // userId.
                relationship = null;
                if (!AppUtils.isEmpty(userAccount)) {
                    String account = QPIApplication.getPreference("userId", "");
                    Cursor colleagues = contentResolver.query(QPIPhoneProvider.COLLEAGUE_URI, null, "userAccount=? and userId=?", new String[]{userAccount, account}, null);
                    colleagues.moveToFirst();
                    if (!colleagues.isAfterLast()) {
                        relationship = colleagues.getString(colleagues.getColumnIndex("relationship"));
                    }
                    colleagues.close();
                }
                // The QPI row is found through the task's qpiId after the task cursor is closed.
                String qpiId2 = detailCursor.getString(detailCursor.getColumnIndex("qpiId"));
                String selection2 = " qpiId = '" + qpiId2 + "' ";
                detailCursor.close();

                info = new QpiDetail();
                Cursor qpiCursor = getContentResolver().query(QPIPhoneProvider.QPI_LIST_URI, new String[]{"qpiCode", "_id", "companyScoreStandard", "companyScore", "contentDesc", "checkMethod", "score", "categorySubdivesion"}, selection2, null, null);
                if (qpiCursor != null && !qpiCursor.isClosed() && qpiCursor.getCount() > 0) {
                    qpiCursor.moveToFirst();
                    // Column 0 is qpiCode, the first entry in the projection.
                    String qpiCode = qpiCursor.getString(0);
                    if (!qpiCursor.isAfterLast()) {
                        taskDetail.setQpiCode(qpiCode);
                        String qpiEvalStandard = qpiCursor.getString(qpiCursor.getColumnIndex("companyScoreStandard"));
                        taskDetail.setEvalStandard(qpiEvalStandard);

                        taskDetail.setQpiContent(qpiCursor.getString(qpiCursor.getColumnIndex("contentDesc")));
                        taskDetail.setQpiMethod(qpiCursor.getString(qpiCursor.getColumnIndex("checkMethod")));
                        info.setQpiId(qpiId2);
                        info.setEvalStandard(qpiEvalStandard);
                        info.setEvalScore(qpiCursor.getString(qpiCursor.getColumnIndex("companyScore")));
                        info.setScore(qpiCursor.getString(qpiCursor.getColumnIndex("score")));
                        info.setEvalScore(qpiCursor.getString(qpiCursor.getColumnIndex("companyScore")));
                        info.setContentDesc(taskDetail.getQpiMethod());
                        info.setCheckMethod(taskDetail.getEvalStandard());
                        info.setCategorySubdivesion(qpiCursor.getString(qpiCursor.getColumnIndex("categorySubdivesion")));

                    }
                    qpiCursor.close();
                }

            }

            return null;
        }

        protected void showDetailResult(Cursor result) {
            super.onPostExecute(result);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Qualified and finish buttons share this branch; rectification has its own below.
            if (targetView.getId() == R.id.btn_task_list_item_qualified || targetView.getId() == R.id.btn_task_list_item_finish) {
                // Company tasks go to CompanyTaskRecordActivity with record type 1; its result
                // code makes onActivityResult broadcast a refresh.
                if ("2".equals(qpiTaskFrom)) {
                    InspectionDetail taskRecord = new InspectionDetail();
                    taskRecord.setTaskId(taskId);
                    taskRecord.setPreType(type);
                    taskRecord.setScore(taskDetail.getQpiValue());
                    taskRecord.setOriUser(oriUser);
                    taskRecord.setQpiContent(taskDetail.getQpiMethod());
                    taskRecord.setQpiCheckMethod(taskDetail.getEvalStandard());
                    taskRecord.setQpiTaskType(taskDetail.getQpiTaskType());
                    // 同步标识
                    taskRecord.setSync(taskDetail.getSync());
                    //qpi 编号
                    taskRecord.setQpiCode(taskDetail.getQpiCode());

                    taskRecord.setQpiDesc(info.getCategorySubdivesion());
                    taskRecord.setProjectName(taskDetail.getQpiProjectName());

                    Intent mIntent = new Intent(QPIPendingTaskActivity.this, CompanyTaskRecordActivity.class);
                    mIntent.putExtra("QPI TASK RECORD EXTRA NAME", taskRecord);
                    if (!AppUtils.isEmpty(relationship)) {
                        mIntent.putExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME", relationship);
                    }
                    mIntent.putExtra("COMPANY TASK RECORD TYPE EXTRA NAME", 1);
                    mIntent.putExtra("COMPANY TASK QPI INFO EXTRA NAME", info);
                    mIntent.putExtra("EVAL SCORE EXTRA NAME", taskDetail.getEvalScore());
                    if (!AppUtils.isEmpty(projectId)) {
                        mIntent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
                    }

                    startActivityForResult(mIntent, REQUEST_COMPANY_RECORD_ACTIVITY);
                } else if (!"4".equals(taskFrom)) {
                    // 未达到覆盖率时不能直接完成
                    if (targetView.getId() == R.id.btn_task_list_item_finish && !checkPoint.isSpaceCoverageReached(taskId)) {
                        Toast.makeText(QPIPendingTaskActivity.this, getResources().getString(R.string.unreach_coverage_rate), Toast.LENGTH_LONG).show();
                        return;
                    }
                    InspectionDetail taskRecord = new InspectionDetail();
                    taskRecord.setId(taskDetail.getQpiId());
                    taskRecord.setType(1);
                    taskRecord.setServerID(taskDetail.getQpiServerId());
                    taskRecord.setScore(taskDetail.getQpiValue());
                    taskRecord.setPreType(type);
                    taskRecord.setOriUser(oriUser);
                    taskRecord.setQpiContent(taskDetail.getQpiMethod());
                    taskRecord.setQpiCheckMethod(taskDetail.getEvalStandard());
                    taskRecord.setQpiTaskType(taskDetail.getQpiTaskType());
                    //同步标识
                    taskRecord.setSync(taskDetail.getSync());
                    //qpi 编号
                    taskRecord.setQpiCode(taskDetail.getQpiCode());
                    taskRecord.setQpiDesc(info.getCategorySubdivesion());
                    taskRecord.setProjectName(taskDetail.getQpiProjectName());

                    Intent intent = new Intent();
                    intent.putExtra("QPI TASK RECORD EXTRA NAME", taskRecord);
                    // The finish flag is set for the finish button, or for the qualified button
                    // whose text bindView set to the finish label when coverage is 0. The cast
                    // holds because both ids are Buttons.
                    if (targetView.getId() == R.id.btn_task_list_item_finish || ((Button) targetView).getText().toString()
                            .equals(getResources().getString(R.string.finish))) {
                        intent.putExtra("QPI_TASK_SHOULD_FINISH", true);
                    }
                    if (!AppUtils.isEmpty(relationship)) {
                        intent.putExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME", relationship);
                    }
                    //传递项目ID
                    if (!AppUtils.isEmpty(projectId)) {
                        intent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
                    }
                    if(onLongClick) {
                        //如果是合格，直接创建合格记录
                        intent.setClass(QPIPendingTaskActivity.this, QPIRequestSatisfiedActivity.class);
                        startActivityForResult(intent, REQUEST_QPI_SATISFIED_ACTIVITY);
                    } else{
                        // A short press stashes the record and the intent, then opens the camera
                        // with that same intent; the result for code 277 redirects it to the
                        // satisfied screen with the photos.
                        mTaskrecord = taskRecord;
                        mRecordIntent = intent;
                        intent.setClass(QPIPendingTaskActivity.this, QPICameraActivity.class);
                        startActivityForResult(intent, REQUEST_QPI_SATISFIED_QUICK_ACTIVITY);
                    }
                }
                // The slide animation goes through the host when hosted, as in the other launches.
                if (getParent() == null) {
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } else {
                    getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            } else if (targetView.getId() == R.id.btn_task_list_item_rectification) {
                // Company tasks go to CompanyTaskRecordActivity with record type 2.
                if ("2".equals(qpiTaskFrom)) {
                    InspectionDetail taskRecord = new InspectionDetail();
                    taskRecord.setTaskId(taskId);
                    taskRecord.setPreType(type);
                    taskRecord.setScore(taskDetail.getQpiValue());
                    taskRecord.setOriUser(oriUser);
                    taskRecord.setQpiContent(taskDetail.getQpiMethod());
                    taskRecord.setQpiCheckMethod(taskDetail.getEvalStandard());
                    taskRecord.setQpiTaskType(taskDetail.getQpiTaskType());
                    // 同步标识
                    taskRecord.setSync(taskDetail.getSync());
                    //qpi 编号
                    taskRecord.setQpiCode(taskDetail.getQpiCode());
                    taskRecord.setQpiDesc(info.getCategorySubdivesion());
                    taskRecord.setProjectName(taskDetail.getQpiProjectName());

                    Intent intent = new Intent(QPIPendingTaskActivity.this, CompanyTaskRecordActivity.class);
                    intent.putExtra("QPI TASK RECORD EXTRA NAME", taskRecord);
                    if (!AppUtils.isEmpty(relationship)) {
                        intent.putExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME", relationship);
                    }
                    intent.putExtra("COMPANY TASK RECORD TYPE EXTRA NAME", 2);
                    intent.putExtra("COMPANY TASK QPI INFO EXTRA NAME", info);
                    intent.putExtra("EVAL SCORE EXTRA NAME", taskDetail.getEvalScore());
                    if (!AppUtils.isEmpty(projectId)) {
                        intent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
                    }
                    startActivityForResult(intent, REQUEST_COMPANY_RECORD_ACTIVITY);
                } else {
                    // The non-company corrective record is typed 2 and carries no follow-up data
                    // or finish flag.
                    InspectionDetail taskRecord = new InspectionDetail();
                    taskRecord.setId(taskDetail.getQpiId());
                    taskRecord.setType(2);
                    taskRecord.setServerID(taskDetail.getQpiServerId());
                    taskRecord.setScore(taskDetail.getQpiValue());
                    taskRecord.setQpiContent(taskDetail.getQpiMethod());
                    taskRecord.setQpiCheckMethod(taskDetail.getEvalStandard());
                    taskRecord.setQpiTaskType(taskDetail.getQpiTaskType());
                    //同步标识
                    taskRecord.setSync(taskDetail.getSync());
                    //qpi 编号
                    taskRecord.setQpiCode(taskDetail.getQpiCode());
                    taskRecord.setQpiDesc(info.getCategorySubdivesion());
                    taskRecord.setProjectName(taskDetail.getQpiProjectName());

                    Intent intent = new Intent();
                    intent.putExtra("QPI TASK RECORD EXTRA NAME", taskRecord);
                    //传递项目ID
                    if (!AppUtils.isEmpty(projectId)) {
                        intent.putExtra("QPI_PROJECT_ID_EXTRA", projectId);
                    }
                    // A short press takes the camera path; the result for code 278 redirects the
                    // stashed intent to QPICorrectiveActivity.
                    if(!onLongClick){
                        mTaskrecord = taskRecord;
                        mRecordIntent = intent;
                        intent.setClass(QPIPendingTaskActivity.this, QPICameraActivity.class);
                        startActivityForResult(intent, REQUEST_QPI_CORRECTIVE_QUICK_ACTIVITY);
                    }else{
                        //如果是整改，直接创建整改记录
                        intent.setClass(QPIPendingTaskActivity.this, QPICorrectiveActivity.class);
                        startActivityForResult(intent, REQUEST_QPI_CORRECTIVE_ACTIVITY);
                    }
                }
                if (getParent() == null) {
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } else {
                    getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            }
        }
    }

    /**
     * Binds one task row and gives its buttons listeners that carry the row id into
     * TaskDetailTask.
     */
    private class TaskListAdapter extends CursorAdapter {
        private LayoutInflater inflater = null;

        public TaskListAdapter(Context context) {
            // Starts with no cursor; onPostExecute2 hands one over through changeCursor, and true
            // turns on auto-requery.
            super(context, null, true);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView textView = (TextView) view.findViewById(R.id.tv_task_list_item_QPINumber);
            textView.setText(cursor.getString(cursor.getColumnIndex("qpiCode")));

            textView = (TextView) view.findViewById(R.id.tv_task_list_item_Title);
            textView.setText(cursor.getString(cursor.getColumnIndex("categorySubdivesion")));

            View verticalLine = view.findViewById(R.id.v_task_list_item_vertical_line_major);
            verticalLine.setVisibility(View.VISIBLE);

            textView = (TextView) view.findViewById(R.id.tv_task_list_item_major);
            textView.setText(cursor.getString(cursor.getColumnIndex("domain")));
            textView.setVisibility(View.VISIBLE);

            textView = (TextView) view.findViewById(R.id.tv_task_list_item_left);
            textView.setVisibility(View.VISIBLE);
            // Keeps characters 5 to 9, so a "yyyy-MM-dd HH:mm" text shows as "MM-dd"; a text of 5
            // characters or fewer is shown unchanged.
            String endTime = cursor.getString(cursor.getColumnIndex("endTime"));
            if (endTime != null && endTime.length() > 5) {
                endTime = endTime.substring(5, Math.min(10, endTime.length()));
            }
            textView.setText(endTime);

            verticalLine = view.findViewById(R.id.v_task_list_item_vertical_line_left);
            verticalLine.setVisibility(View.VISIBLE);

            textView = (TextView) view.findViewById(R.id.tv_task_list_item_middle);
            textView.setText(cursor.getString(cursor.getColumnIndex("score")));

            textView = (TextView) view.findViewById(R.id.tv_task_list_item_right);
            String rate = cursor.getString(cursor.getColumnIndex("frequece"));
            textView.setText(rate);
            if (rate == null) {
                textView.setText(R.string.nothing);
            }

            textView = (TextView) view.findViewById(R.id.tv_task_list_item_read_status);

            // A localCollectStatus of "1" shows the top-up badge; showItemPopup reads the badge's
            // visibility to choose top-up or cancel.
            String value = cursor.getString(cursor.getColumnIndex("localCollectStatus"));
            if (!AppUtils.isEmpty(value) && value.equals("1")) {
                textView.setText(R.string.already_top_up);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }

            // Listeners are created on every bind because row views are reused; each captures this
            // row's _id.
            long tid = cursor.getLong(cursor.getColumnIndex("_id"));
            Button button = null;
            button = (Button) view.findViewById(R.id.btn_task_list_item_qualified);
            button.setOnClickListener(new ItemButtonClickListener(tid));
            button.setOnLongClickListener(new ItemButtonLongClickListener(tid));

            button = (Button) view.findViewById(R.id.btn_task_list_item_rectification);
            button.setOnClickListener(new ItemButtonClickListener(tid));
            button.setOnLongClickListener(new ItemButtonLongClickListener(tid));

            button = (Button) view.findViewById(R.id.btn_task_list_item_finish);
            button.setOnClickListener(new ItemButtonClickListener(tid));
            // The finish button is hidden on every row; the qualified button can carry the finish
            // label instead.
            button.setVisibility(View.GONE);
            if (ACTIVITY_SELECT_TASK == activityType) {
                Button qualifiedButton = (Button) view.findViewById(R.id.btn_task_list_item_qualified);
                qualifiedButton.setVisibility(View.GONE);
                Button rectificationButton = (Button) view.findViewById(R.id.btn_task_list_item_rectification);
                rectificationButton.setVisibility(View.GONE);
                Button finishButton = (Button) view.findViewById(R.id.btn_task_list_item_finish);
                finishButton.setVisibility(View.GONE);
            } else {
                // When taskFrom is "4" the qualified button is labelled scan and no drift check
                // runs.
                if ("4".equals(taskFrom)) {
                    Button qualifiedButton = (Button) view.findViewById(R.id.btn_task_list_item_qualified);
                    qualifiedButton.setText(R.string.scan);
                } else {
                    // 覆盖率为0时按钮显示为完成
                    double coverage = Double.valueOf(cursor.getString(cursor.getColumnIndex("taskCoverageRate")));
                    Button btn = (Button) view.findViewById(R.id.btn_task_list_item_qualified);
                    if (Double.compare(coverage, 0) == 0) {
                        btn.setText(R.string.finish);
                    } else {
                        btn.setText(R.string.pendingtask_qualified);
                    }
                    //获取当前任务同步状态
                    ImageView iv = (ImageView) view.findViewById(R.id.iv_task_list_drift_status);
                    String taskId = cursor.getString(cursor.getColumnIndex("serverTaskId"));
                    // One DriftStatusTask per bind, writing to this row's icon view when its query
                    // ends.
                    new DriftStatusTask(iv, taskId).execute();
                }
            }
            // When this config flag is on, the whole button group of the row is hidden.
            if (ConfigManager.IS_TASK_LIST_CANT_OPERATION_ENABLE) {
                View forward = view.findViewById(R.id.rl_task_list_item_btn_gb);
                forward.setVisibility(View.GONE);
            }
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            // The inflater is fetched once and reused for later rows.
            if (inflater == null) {
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            return inflater.inflate(R.layout.main_task_list_item, parent, false);
        }

        class ItemButtonClickListener implements View.OnClickListener {
            final long itemid;

            public ItemButtonClickListener(long id) {
                itemid = id;
            }

            @Override
            public void onClick(View v) {
                // Each tap starts its own TaskDetailTask with the pressed view, so
                // showDetailResult can branch on its id.
                new TaskDetailTask(itemid, v).execute();
            }
        }

        class ItemButtonLongClickListener implements View.OnLongClickListener {
            final long itemid;

            public ItemButtonLongClickListener(long id) {
                itemid = id;
            }

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the click listener does not also run.
                new TaskDetailTask(itemid, v, true).execute();
                return true;
            }

        }

    }

    /**
     * Shows a row's drift icon when the detail table has a row for that server task id with sync
     * '2'; both values are bound as arguments.
     */
    private class DriftStatusTask extends AsyncTask<Void, Void, Boolean> {
        private String taskId = null;
        private ImageView iv = null;

        public DriftStatusTask(ImageView view, String taskId) {
            this.taskId = taskId;
            iv = view;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return querySyncStatus(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            updateDriftIcon(result);
        }

        protected Boolean querySyncStatus(Void... params) {
            ContentResolver cr = getContentResolver();
            Cursor c = cr.query(QPIPhoneProvider.TASK_DETAIL_URI, new String[]{"serverTaskId"},
                    "serverTaskId=? AND sync=?",
                    new String[]{taskId, "2"}, null);
            int count = 0;
            if (c != null) {
                count = c.getCount();
                c.close();
                // A null cursor counts the same as no match, so the icon is hidden.
                if (count > 0) {
                    return true;
                }
            }
            return false;
        }

        protected void updateDriftIcon(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the distinct values of one column for a filter tab and hands them to its listener.
     */
    private class FilterValuesTask extends AsyncTask<Void, Void, Cursor> {
        FilterValuesListener mListener;
        ArrayList<String> mData;
        private String[] mProjection;
        private Uri mUri;
        private String mFirstItem;

        public FilterValuesTask(String[] projection, Uri uri, String firstItem, FilterValuesListener listener) {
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

        protected Cursor queryFilterValues(Void... p) {
            String selection = "";

            // Same status condition as the list: status '1' and a close status that is neither '1'
            // nor '2', or is null.
            String statusGround = "status = '" + String.valueOf(1) + "'";
            statusGround += " AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL)";

            selection = statusGround;

            if (mUserAccount != null) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                // Single quotes in the account are doubled so it stays one SQL literal, e.g. a'b
                // turns into 'a''b'.
                selection += " ( userAccount = '" + mUserAccount.replace("'", "''") + "' OR originaluserAccount = '" + mUserAccount.replace("'", "''") + "' ) ";
            }
            // A filter adds an IN clause only when it differs from its "all" label; the text is
            // used as stored, either a quoted value or a joined list.
            if (!allField.equals(fieldFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += " qpi_task.domain IN (" + fieldFilter + ")";
            }
            if (!allProject.equals(itemFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += " project IN (" + itemFilter + ")";
            }
            if (!allTime.equals(rateFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += " frequece IN (" + rateFilter + ")";
            }
            if (!allCategory.equals(categoryFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += " qpi_task.category IN (" + categoryFilter + ")";
            }

            return getContentResolver().query(mUri, mProjection, selection, null, null);
        }

        /**
         * Builds the list as the "all" label followed by distinct non-empty values in cursor
         * order; cursor values A, empty, B, A give [all, A, B]. mData is per task, so each load
         * yields a fresh list.
         */
        protected void collectFilterValues(Cursor c) {
            super.onPostExecute(c);
            if (c != null && !c.isClosed()) {
                if (mData == null) {
                    mData = new ArrayList<String>();
                }
                mData.removeAll(mData);
                mData.add(mFirstItem);

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String value = c.getString(0);
                    if (!AppUtils.isEmpty(value)) {
                        if (!mData.contains(value)) {
                            mData.add(value);
                        }
                    }
                    c.moveToNext();
                }
                c.close();
                if (mListener != null) {
                    mListener.onFilterValuesLoaded(mData);
                }
            }
        }

    }

    /**
     * Builds and runs the task-list query through BackgroundTask's doInBackground2 and
     * onPostExecute2 hooks; the constructor and query log timing under a fixed tag.
     */
    private class TaskListLoadTask extends BackgroundTask<Void, Cursor> {
        protected TaskListLoadTask() {
            NoticeLogger.infoWithTag("tiger log", "begin time" + AppUtils.formatMillis(System.currentTimeMillis(), "MM-dd HH:mm:ss"));
        }

        @Override
        protected Cursor doInBackground2(Void... params) {
            return queryTaskList();
        }


        @Override
        protected void onPreExecute2() {
        }


        protected Cursor queryTaskList() {
            NoticeLogger.infoWithTag("tiger log", "doinbackground begin time" + AppUtils.formatMillis(System.currentTimeMillis(), "MM-dd HH:mm:ss"));

            // Only tasks with status '1' whose close status is neither '1' nor '2', or is null,
            // are listed.
            String statusGround = "status = '" + String.valueOf(1) + "'";
            statusGround += " AND (taskCloseStatus NOT IN ( '1','2' ) OR taskCloseStatus IS NULL )";

            String selection = statusGround;
            List<String> selectionArgs = new ArrayList<String>();

            if (!allField.equals(fieldFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += " qpi_task.domain IN (" + fieldFilter + ")";
            }
            if (!allProject.equals(itemFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += " project IN (" + itemFilter + ")";
            }
            if (!allTime.equals(rateFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += " frequece IN (" + rateFilter + ")";
            }
            if (!allCategory.equals(categoryFilter)) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += " qpi_task.category IN (" + categoryFilter + ")";
            }

            if (mUserAccount != null) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += " ( userAccount = '" + mUserAccount.replace("'", "''") + "' OR originaluserAccount = '" + mUserAccount.replace("'", "''") + "' ) ";
            }
            // taskInterval is compared as text: above '0' when taskFrom is "4", equal to '0'
            // otherwise.
            String addstr = null;
            if ("4".equals(taskFrom)) {
                addstr = " AND taskInterval > '0'";
            } else {
                addstr = " AND taskInterval = '0'";
            }
            selection = selection + addstr;
            // Select mode keeps only tasks whose range spans the submit time, or now when none was
            // given. A given date is read as yyyy-MM-dd and turned back into text at the start of
            // that day, so endTime and startTime must be stored in the same layout for the text
            // comparison.
            if (ACTIVITY_SELECT_TASK == activityType) {
                if (AppUtils.isEmpty(taskDetailSubmitTime)) {
                    taskDetailSubmitTime = AppUtils.formatMillis(new Date().getTime(), "yyyy-MM-dd HH:mm:ss.0");
                } else {
                    taskDetailSubmitTime = AppUtils.formatMillis(AppUtils.parseDate(taskDetailSubmitTime, "yyyy-MM-dd").getTime(), "yyyy-MM-dd HH:mm:ss.0");
                }
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                selection += "endTime >= '" + taskDetailSubmitTime + "' AND startTime <= '" + taskDetailSubmitTime + "' ";
                if (!AppUtils.isEmpty(qpiId)) {
                    // qpiId is bound as an argument; this ? comes before those of allQpiIds below,
                    // matching the order of selectionArgs.
                    selection += " AND qpi_task.qpiId= ? ";
                    selectionArgs.add(qpiId);
                }
            }
            if (allQpiIds != null) {
                if (!AppUtils.isEmpty(selection)) {
                    selection += " AND ";
                }
                // bindValueList accepts quoted or bare ids and appends them to the same argument
                // list.
                selection += " qpi_task.qpiId in (" + bindValueList(allQpiIds, selectionArgs) + ") ";
            }

            ContentResolver contentResolver = getContentResolver();
            String sortOrder = "qpi_task.localCollectStatus DESC ";// 按照 本地采集状态降序 排列
            String qpiSort = "qpi_list.qpiCode ASC"; //按QPI 编号 排序
            String pendingSort = QPIApplication.getPreference("PENDING_TASK_SORT_SETTING", qpiSort);// 默认按QPI 编号上升排列

            // The stored preference may replace the second sort key; local collect status always
            // sorts first.
            sortOrder += ", " + pendingSort;

            if(ACTIVITY_SELECT_TASK == activityType)	{
                draftTaskIds.removeAll(draftTaskIds);
                // Select mode leaves out tasks that have a detail row with sync '2' for this user.
                // String.valueOf gives the text "null" when no account is stored.
                Cursor tasks = contentResolver.query(QPIPhoneProvider.TASK_DETAIL_URI, new String[]{"serverTaskId"}, "userAccount='" + String.valueOf(mUserAccount).replace("'", "''") + "' and qpi_detail.sync = '2'", null, null);
                if (tasks != null) {
                    tasks.moveToFirst();
                    while (!tasks.isAfterLast()) {
                        String taskId = tasks.getString(tasks.getColumnIndex("serverTaskId"));
                        if (!AppUtils.isEmpty(taskId)) {
                            if (!draftTaskIds.contains(taskId)) {
                                draftTaskIds.add(taskId);
                            }
                        }
                        tasks.moveToNext();
                    }
                    tasks.close();
                }
                // The draft ids are wrapped in quotes by AppUtils.wrapEach; the NOT IN clause is
                // added only when some were found.
                String draftIdStr = AppUtils.wrapEach(draftTaskIds, "'");

                if(!AppUtils.isEmpty(draftIdStr)) {
                    selection += " and serverTaskId NOT IN (" + draftIdStr + ")";
                }
            }


            NoticeLogger.infoWithTag("tiger log", "c begin time" + AppUtils.formatMillis(System.currentTimeMillis(), "MM-dd HH:mm:ss"));
            // With no bound values, null is passed, since the selection then holds no
            // placeholders.
            String[] args = selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]);
            Cursor c = contentResolver.query(QPIPhoneProvider.TASK_INFO_URI, null, selection, args, sortOrder);
            NoticeLogger.infoWithTag("tiger log", "c end time" + AppUtils.formatMillis(System.currentTimeMillis(), "MM-dd HH:mm:ss"));

            // When taskFrom is "2" this rebuilds taskMap from company task id to title for the
            // tasks just loaded.
            if ("2".equals(taskFrom)) {
                if (taskMap != null) {
                    taskMap.clear();
                } else {
                    taskMap = new HashMap<String, String>();
                }
                if (c != null && !c.isClosed()) {
                    boolean newStr = true;
                    String contains = "";
                    c.moveToFirst();
                    // Empty ids are skipped and the rest quoted and joined: ids 7, empty, 9 give
                    // "'7','9'".
                    while (!c.isAfterLast()) {
                        String id = c.getString(c.getColumnIndex("taskCompanyTaskId"));
                        if (AppUtils.isEmpty(id)) {
                            c.moveToNext();
                            continue;
                        } else {
                            if(!newStr){
                                contains += ",";
                                contains += "'" + id + "'";
                            }else{
                                contains += "'" + id + "'";
                                newStr = false;
                            }
                        }
                        c.moveToNext();
                    }
                    String taskSelect = "companyTaskId in (" + contains + ")";
                    Cursor taskCursor = contentResolver.query(QPIPhoneProvider.COMPANY_TASK_URI,
                            new String[]{"companyTaskId", "companyTaskTitle"}, taskSelect, null, null);
                    if (taskCursor != null && !taskCursor.isClosed()) {
                        taskCursor.moveToFirst();
                        while (!taskCursor.isAfterLast()) {
                            String id = taskCursor.getString(taskCursor.getColumnIndex("companyTaskId"));
                            if (!AppUtils.isEmpty(id)) {
                                String title = taskCursor.getString(taskCursor.getColumnIndex("companyTaskTitle"));
                                taskMap.put(id, title);
                            }
                            taskCursor.moveToNext();
                        }
                        taskCursor.close();
                    }

                    // The loop leaves the cursor past the end; this steps back onto the last row.
                    c.moveToPrevious();
                }
            }
            return c;
        }

        @Override
        protected void onPostExecute2(Cursor result) {
            NoticeLogger.infoWithTag("tiger log", "end time" + AppUtils.formatMillis(System.currentTimeMillis(), "MM-dd HH:mm:ss"));
            // A fresh cursor clears mChooseid, since the row set may have changed; changeCursor
            // closes the replaced cursor.
            if (!result.isClosed()) {
                mChooseid = -1;
                listViewAdapter.changeCursor(result);
                // The filter options follow each reload, so they match the filters just applied.
                loadFilterOptions();
                tasks = result;
            }

        }
    }

}
