/*
 * Shows a pull-to-refresh, paged list of open work orders fetched from a server. The user can
 * filter them by system, priority, rate and keyword, and can claim them one at a time, claim them
 * in a batch, or dispatch them to another person. AsyncTasks do the loading, and their results
 * replace or extend mTaskList and reset checkBoxMap, the per-task selection map that the adapter,
 * the choose-all toggle and the batch grab all read. Claimed orders are written to the local
 * inspect task table by saveGrabbedTask, which reads the shared mTask field, so its callers set
 * mTask before the call and clear it afterwards.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.IdentifiedItem;
import com.talvifen.model.OperationResult;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.customviews.MessageDialog;
import com.talvifen.util.AppUtils;
import com.talvifen.util.JsonUtils;
import com.talvifen.util.XmlParseTool;
import com.selnedor.model.ContactItem;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the batch button, the filter header views and the search
 * view, and as the list's item listener. Tapping a row outside its buttons opens the detail screen
 * in view-only mode.
 */
public class EquipmentRushOnlineActivity extends PNBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private ListView mListView = null;
    private BaseAdapter mAdapter;
    /**
     * Task currently being claimed or dispatched. TaskActionListener sets it, the batch result
     * loop sets it for each task, and GrabTaskTask, saveGrabbedTask and handleGrabResult all read
     * it.
     */
    private InspectTask mTask;
    /**
     * Rows the adapter shows, in server order after the client-side priority filter. Page 1
     * replaces the contents and later pages append to them.
     */
    private List<InspectTask> mTaskList;
    /**
     * mProgressDialog covers the batch grab request. dialog covers task list loading: loadTasks
     * shows it and onTasksLoaded dismisses it.
     */
    private ProgressDialog mProgressDialog,dialog;
    private String mUserId;
    private boolean mIsManager;
    /**
     * Order category sent to the server as lpCategory. initViews also uses it to pick the title.
     */
    private int mCategory;

    /**
     * Request code for the dispatch screen. onActivityResult matches it to remove the dispatched
     * row.
     */
    private final int REQ_DISTRIBUTE_ORDER = 12307;

    private View mRootLayout, mLoadingLayout;
    private PullToRefreshListView pullListView;

    /**
     * Rows requested per page. onTasksLoaded also uses it to compute the scroll position after a
     * later page is appended.
     */
    private final int PAGE_SIZE = 50;
    /**
     * One-based page index. Pull-up increments it before loading. Every filter change, search,
     * reload or finished batch grab resets it to 1.
     */
    private int mCurrentPage = 1;
    /**
     * Maps task id to checked state for every loaded row. onTasksLoaded adds each new id as false,
     * so the choose-all toggle and the batch grab see only loaded tasks.
     */
    private Map<String,Boolean> checkBoxMap = new HashMap<String,Boolean>();

    private View mViewChooseAll, mViewSystem, mViewPriority,mViewRate;

    private TextView mTvChooseAll, mTvSystem, mTvPriority,mTvRate,mTvKeyword,mTvSearch;
    private TextView mTvChooseAllLabel, mTvSystemLabel, mTvPriorityLabel,mTvRateLabel;
    private List<IdentifiedItem> mListSystem = new ArrayList<IdentifiedItem>();
    private ListPopupWindow systemListPopupWindow,priorityListPopupWindow,rateListPopupWindow;
    private Button btnRight;
    /**
     * Tracks whether the choose-all header is ticked. loadTasks clears it so the header never
     * stays ticked over a fresh list.
     */
    private boolean isChooseAll;
    /**
     * Selected system filter; its id is sent as systemId. onCreate starts it as an "all" item with
     * an empty id.
     */
    private IdentifiedItem mDict;
    private String mProjectId;
    /**
     * Spinner shown while a single-order grab runs; onGrabOrderResult dismisses it.
     */
    private ProgressDialog mDialog;
    /**
     * Rate filter sent as taskFreType. It holds the id of the chosen rate item, which is empty for
     * the "all" entry.
     */
    private String mTaskFreType = "";
    private String contactName;
    /**
     * Opened only when a contact and an account are passed in the intent; used to mark that
     * contact's messages as read.
     */
    private DatabaseHelper sqliteManage;
    private String myAccount;

    /**
     * Orders tasks by full end date string and then by rank string, both compared
     * lexicographically.
     */
    Comparator<InspectTask> comParator =new Comparator<InspectTask>(){
        @Override
        public int compare(InspectTask lhs, InspectTask rhs) {
                return compareTasks(lhs, rhs);
        }
        // If either task lacks an end date, the date part counts as equal; the rank works the same
        // way. The date result wins when nonzero. For example, equal end dates with ranks "0" and
        // "2" give a negative result, so rank "0" sorts first.
        public int compareTasks(InspectTask _task1,InspectTask _task2){
            int date = 0,rank = 0;
            String time1 = _task1.getFullEndDate();
            String timeTemp1 = _task1.getRank();
            String time2 = _task2.getFullEndDate();
            String timeTemp2 = _task2.getRank();
            if(time1!=null&&time2!=null){
                date = time1.compareTo(time2);
            }
            if(timeTemp1!=null&&timeTemp2!=null){
                rank = timeTemp1.compareTo(timeTemp2);
            }
            // When both keys tie, this branch returns zero, because -rank and rank are both zero.
            if(date==0){
                if(rank==0){
                    return -rank;
                }else{
                    return rank;
                }
            }else{
                return date;
            }
        }
    };

    /**
     * 工单分类，1:巡检；2：维保；4：巡逻，默认为1
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_listview);
        dialog= new ProgressDialog(this);
        dialog.setMessage("请求数据中，请稍后...");
        // Default system filter standing for all systems. Its empty id makes the first task
        // request carry an empty systemId.
        mDict = new IdentifiedItem();
        mDict.setName("全部");
        mDict.setId("");
        Intent intent = getIntent();
        // A missing project id becomes an empty string, so the URL and form parameters built later
        // never hold the text "null".
        mProjectId = intent.getStringExtra("mProjectId") == null ? "" : intent
                .getStringExtra("mProjectId");
        // Defaults to category 1 when the caller passes none. That value also selects the title
        // string in initViews.
        mCategory = intent.getIntExtra("category", 1);
        mIsManager = intent.getBooleanExtra("mIsManager", false);
        mUserId = QPIApplication.getPreference("userId", "");
        initViews();
        reloadTasks();
    }

    private void initViews() {
        TextView title = (TextView) findViewById(R.id.tvTitle);
        // Categories other than 1, 2 and 4 leave the title text as the layout set it.
        if (1 == mCategory) {
            title.setText(R.string.task_pool_of_xunjian);
        } else if (2 == mCategory) {
            title.setText(R.string.task_pool_of_weibao);
        } else if (4 == mCategory) {
            title.setText(R.string.task_pool_of_xunluo);
        }
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setVisibility(View.VISIBLE);
        btnRight = (Button) findViewById(R.id.btnRight);
        findViewById(R.id.equiprushhead).setVisibility(View.VISIBLE);
        findViewById(R.id.equiprushsearch).setVisibility(View.VISIBLE);
        btnRight = (Button) findViewById(R.id.btnRight);
        // Resizes the right header button to wrap its text and fill the bar height, with 10dp of
        // right padding, so it can serve as the batch grab button.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        btnRight.setGravity(Gravity.CENTER);
        btnRight.setLayoutParams(btnParams);
        btnRight.setPadding(0, 0, AppUtils.dp2px(this, 10.0F), 0);
        btnRight.setText(R.string.order_rush_together);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(this);

        mRootLayout = findViewById(R.id.rootLayout);
        mLoadingLayout = findViewById(R.id.loadingLayout);
        mRootLayout.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
        mTaskList = new ArrayList<InspectTask>();
        pullListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListView = pullListView.getRefreshableView();
        mAdapter = new TaskListAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setDivider(null);
        mListView.setSelector(R.color.transparent);
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        // Pull-down reloads from page 1 and clears selections. Pull-up asks for the next page, and
        // its rows are appended.
        pullListView.setPullLoadEnabled(true);
        pullListView.setPullRefreshEnabled(true);
        pullListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        reloadTasks();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // The page index is raised before the request, so requestTasks sends the
                        // new page number.
                        mCurrentPage++;
                        loadTasks();
                    }
                });
        mViewChooseAll = findViewById(R.id.ll_chooseall);
        mViewSystem = findViewById(R.id.ll_system);
        mViewPriority = findViewById(R.id.ll_priority);
        mViewChooseAll.setOnClickListener(this);
        mViewSystem.setOnClickListener(this);
        mViewPriority.setOnClickListener(this);

        mTvChooseAll = (TextView) findViewById(R.id.tv_chooseall);
        mTvSystem = (TextView) findViewById(R.id.tv_system);
        mTvPriority = (TextView) findViewById(R.id.tv_priority);
        mTvChooseAllLabel = (TextView) findViewById(R.id.tv_chooseall_check);
        mTvSystemLabel = (TextView) findViewById(R.id.tv_system_arrow);
        mTvPriorityLabel = (TextView) findViewById(R.id.tv_priority_arrow);

        Intent intent = getIntent();
        myAccount = intent.getStringExtra("my_account_key");
        ContactItem contactItem = (ContactItem) intent
                .getSerializableExtra("friend_name_key");
        // The unread messages update runs only when the intent carries a contact and a non-blank
        // account name. Otherwise sqliteManage stays null.
        if (contactItem != null
                && !com.selnedor.util.AppUtils.isBlank(myAccount)) {
            contactName = contactItem.getContactName();
            sqliteManage = new DatabaseHelper(this, myAccount);
            ContentValues cv = new ContentValues();
            cv.put("flag", "flag_read");
            sqliteManage.updateUnreadMessagesByContact(cv, contactName);/*将聊天内容置为已读*/
        }
        mViewRate = findViewById(R.id.ll_rate);
        mViewRate.setOnClickListener(this);
        mTvRate = (TextView) findViewById(R.id.tv_rate);
        mTvRateLabel = (TextView) findViewById(R.id.tv_rate_arrow);

        mTvKeyword = (TextView) findViewById(R.id.tv_keyword);
        mTvSearch = (TextView) findViewById(R.id.tv_search);
        mTvSearch.setOnClickListener(this);
    }

    /**
     * Starts fetching the current page with the current filters. Also unticks the choose-all
     * header, because the selection map is about to change.
     */
    @SuppressLint("NewApi")
    private void loadTasks() {
        isChooseAll = false;
        mTvChooseAllLabel
                .setBackgroundResource(R.drawable.checkbox_normal);
        dialog.show();
        // Runs on the thread pool executor, so it can run at the same time as LoadSystemsTask and
        // other AsyncTasks instead of waiting behind them on the serial executor.
        new LoadTasksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Full refresh: resets paging and selections, then reloads both the task list and the system
     * filter options in parallel.
     */
    @SuppressLint("NewApi")
    private void reloadTasks() {
        mCurrentPage = 1;
        checkBoxMap.clear();
        loadTasks();
        new LoadSystemsTask()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onBtnBackClicked(View view) {
        finish();
    }
    
    /**
     * Reset each time the time dialog opens. Each one lets its date picker's onDateSet run its
     * body only once, so a repeated callback neither opens a second end picker nor sends a second
     * grab.
     */
    private boolean isFirstIn1 = true;
    private boolean isFirstIn2 = true;
    /**
     * Chosen batch start and end days in year-month-day form. grabOrdersInBatch sends them, and
     * both result handlers reset them to empty.
     */
    private String startTime = "",endTime = "";
    /**
     * Asks whether to set an automatic dispatch period. The positive button chains a start date
     * picker into an end date picker and grabs only if end is not before start. The negative
     * button grabs at once, without picking dates.
     */
    private void showDispatchTimeDialog(final List<String> msgs) {
    	isFirstIn1 = true;
    	isFirstIn2 = true;
    	AlertDialog.Builder builder  = new AlertDialog.Builder(this);
    	builder.setTitle("是否设置自动派单时间").setPositiveButton("前往设置",new DialogInterface.OnClickListener() {
    		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DATE);
				DatePickerDialog dpd1 = new DatePickerDialog(EquipmentRushOnlineActivity.this, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						if(isFirstIn1){
							isFirstIn1 = false;
							// DatePicker months are zero-based, hence the +1. Month and day are
							// not zero-padded, so month index 2 with day 5 gives "...-3-5".
							startTime = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
							DatePickerDialog dpd2 = new DatePickerDialog(EquipmentRushOnlineActivity.this,new DatePickerDialog.OnDateSetListener() {	
								@Override
								public void onDateSet(DatePicker view, int year,
										int monthOfYear, int dayOfMonth) {
									if(isFirstIn2){
										isFirstIn2 = false;
										endTime = year+"-"+(monthOfYear+1)+"-"+dayOfMonth;
										// Compares numerically part by part, because plain string
										// comparison would rank "3" after "12". An end before the
										// start only shows a toast and sends nothing.
										if(compareDay(endTime, startTime)<0){
											showToast("结束时间不能小于开始时间");
										}else{
											grabOrdersInBatch(msgs);											
										}
									}
								}
							},year,monthOfYear,dayOfMonth);
							// Both pickers are non-cancelable, so the user has to confirm a date
							// or use the dialog buttons.
							dpd2.setCancelable(false);
							dpd2.setTitle("结束日期");
							dpd2.show();
						}
					}
    			},year, month, day);
				dpd1.setCancelable(false);
				dpd1.setTitle("开始日期");
				dpd1.show();
			}
		}).setNegativeButton("直接领单", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				grabOrdersInBatch(msgs);
			}
		}).show();
    }

    /**
     * Returns the difference of the first unequal year, month or day part, or 0 if all three
     * match. For "1-3-10" against "1-12-1", the years match and 3 - 12 gives -9. Both strings need
     * three numeric parts separated by "-".
     */
    private int compareDay(String a, String b) {
        String[] x = a.split("-");
        String[] y = b.split("-");
        for (int i = 0; i < 3; i++) {
            int d = Integer.parseInt(x[i]) - Integer.parseInt(y[i]);
            if (d != 0) return d;
        }
        return 0;
    }

    /**
     * A successful return from the dispatch screen is treated as result 2: the task leaves the
     * list but is not saved locally.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_DISTRIBUTE_ORDER) {
                handleGrabResult(2);
            }
        }
    }

    /**
     * Result 1 means the current user claimed mTask, so it is stored locally first. Any result
     * then removes mTask from the list and the selection map and clears mTask before the list
     * redraws.
     */
    public void handleGrabResult(int result) {
        if (result == 1) {/*接单成功*/
            saveGrabbedTask();
        }
        if (mTask != null) {
            mTaskList.remove(mTask);
            checkBoxMap.remove(mTask.getTaskId());
        }
        mTask = null;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Upserts the current mTask into the local inspect task table, keyed by task id and current
     * user id. It marks the task as not started and not synced and stamps it with the user's id
     * and name. Without mTask it does nothing.
     */
    private void saveGrabbedTask() {
        if (mTask != null) {
            String taskId = mTask.getTaskId();
            ContentValues values = new ContentValues();
            values.put("deviceId", mTask.getDeviceIds());
            values.put("taskState", 0);
            values.put("isSyncStatus", 0);
            values.put("helpUserFlag", "1");
            values.put("startTime", mTask.getStartTime());
            values.put("endTime", mTask.getEndTime());
            values.put("fullStartDate", mTask.getFullStartDate());
            values.put("fullEndDate", mTask.getFullEndDate());
            values.put("standardLeveId", mTask.getStandardLeveId());
            values.put("sampleRate", mTask.getStandardSampleRate());
            values.put("cycle", mTask.getCycle());
            values.put("ownerId", mTask.getOwnerId());
            values.put("sourId", mTask.getSourId());
            values.put("projectId", mTask.getProjectId());
            values.put("projectName",
                    mTask.getProjectName());
            values.put("locationId", mTask.getLocationId());
            values.put("locationName", mTask.getLocationName());
            values.put("ruleName",
                    mTask.getRuleName());
            values.put("currId",
                    mUserId);
            values.put("currName",
                    QPIApplication.getPreference("userName", ""));
            values.put("task_source", 1);
            // ContentValues keeps the last put for a key, so this task value replaces the "1" set
            // above.
            values.put("helpUserFlag", mTask.getHelpUserFlag());
            values.put("taskCategory", mTask.getTaskCategory());
            values.put("inspectRank", mTask.getRank());
            values.put("userId", mUserId);
            // Both the handle time and the window bounds built below have to match this pattern,
            // or parsing fails.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String curDate = mTask.getHandleTime();
            String taskType = mTask.getTaskType();
            String itType=mTask.getIntervalType();
            String intervalNum=mTask.getIntervalNum();
            values.put("intervalType", itType);
            values.put("intervalNum", intervalNum);
            values.put("taskType",taskType);
            // Handle time and next time are stored only when the task has a handle time. nextTime
            // is computed only for task type "2".
            if(AppUtils.isEmpty(curDate)==false){
            	values.put("handleTime", curDate);
				if("2".equals(taskType)){
                	String nextTime = EquipmentFormRecordActivity.computeNextTime(curDate,itType,intervalNum);
					// For interval type "2", the row adapter labels the unit as hours. The
					// computed next time is kept within the task's daily window on the handle day,
					// built from the handle date plus the task's start and end times.
					if("2".equals(itType)){
						String tempStart = curDate.split(" ")[0]+" "+mTask.getStartTime();
						String tempEnd = curDate.split(" ")[0]+" "+mTask.getEndTime();
						try {
							Date endDate = dateFormat.parse(nextTime);
							Date startDate = dateFormat.parse(tempStart);
							Date endDate1 = dateFormat.parse(tempEnd);
							// Inside the window, nextTime is stored unchanged. Before the window
							// opens, it becomes the window start. After the window closes, it
							// becomes computeNextTime of the window start with type "1" and count
							// "1", a unit the adapter labels as days.
							if(endDate.getTime()>=startDate.getTime()&&endDate.getTime()<=endDate1.getTime()){
								values.put("nextTime", nextTime);
							}else if(endDate.getTime()<startDate.getTime()){
		                    	values.put("nextTime", tempStart);
							}else if(endDate.getTime()>endDate1.getTime()){
		                    	String temp = EquipmentFormRecordActivity.computeNextTime(tempStart,"1","1");
		                    	values.put("nextTime", temp);
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}else{
						values.put("nextTime", nextTime);
					}
				}
            } 
            // Checks whether this user already holds a row for the task, to choose between update
            // and insert.
            Cursor cursor = getContentResolver().query(
                    QPIPhoneProvider.INSPECT_TASK_URI,
                    new String[]{"taskId"},
                    "taskId = ? and userId=?",
                    new String[]{String.valueOf(taskId), String.valueOf(mUserId)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI,
                        values,
                        "taskId=? and userId=?",
                        new String[]{taskId, mUserId});
            } else {
                // taskId goes into the values only on insert; an update keeps it through the where
                // clause.
                values.put("taskId", taskId);
                getContentResolver().insert(QPIPhoneProvider.INSPECT_TASK_URI,
                        values);
            }
            // Closed on both paths, after the cursor has been used for the count.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the task from the adapter, not from mTaskList directly. The detail screen gets it with
     * mViewOnly set, so it opens in view-only mode.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        InspectTask task = (InspectTask) adapterView.getAdapter().getItem(
                position);
        Intent intent = new Intent();
        intent.setClass(this, EquipmentInspectDetailActivity.class);
        intent.putExtra("inspectDetail", task);
        intent.putExtra("mViewOnly", true);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v == btnRight) {
            confirmBatchGrab();
        } else if (v == mViewChooseAll) {
            // Choose-all sets or clears every entry already in checkBoxMap. Tasks not yet loaded
            // are not affected.
            isChooseAll = !isChooseAll;
            if (isChooseAll) {
                mTvChooseAllLabel
                        .setBackgroundResource(R.drawable.checkbox_pressed);
                // Only values of existing keys change, so calling put while iterating the entry
                // set does not change the map's structure.
                for(Map.Entry<String,Boolean> map: checkBoxMap.entrySet()){
                    checkBoxMap.put(map.getKey(), true);
                }
                mAdapter.notifyDataSetChanged();
            } else {
                mTvChooseAllLabel
                        .setBackgroundResource(R.drawable.checkbox_normal);
                for(Map.Entry<String,Boolean> map: checkBoxMap.entrySet()){
                    checkBoxMap.put(map.getKey(), false);
                }
                mAdapter.notifyDataSetChanged();
            }
        } else if (v == mViewSystem) {
            showSystemPopup();
        } else if (v == mViewPriority) {
            showPriorityPopup();
        } else if(v == mViewRate) {
            showRatePopup();
        } else if(v == mTvSearch) {
            com.selnedor.util.AppUtils.hideKeyboard(this, this);
            mCurrentPage = 1;
            checkBoxMap.clear();
            loadTasks();
        }
    }

    /**
     * Builds a fresh popup on each open, listing mListSystem anchored under the filter header.
     * Until LoadSystemsTask finishes, that list may be empty.
     */
    @SuppressLint("NewApi")
    private void showSystemPopup() {
        systemListPopupWindow = new ListPopupWindow(this);
        systemListPopupWindow.setWidth(ListPopupWindow.MATCH_PARENT);
        systemListPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        systemListPopupWindow.setModal(true);
        systemListPopupWindow.setAnchorView(findViewById(R.id.equiprushhead));
        PopupItemAdapter adapter = new PopupItemAdapter(this, mListSystem);
        systemListPopupWindow.setAdapter(adapter);
        systemListPopupWindow
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        mTvSystem
                                .setText(mListSystem.get(position).getName());
                        // The chosen item's id becomes the systemId of the next request, and its
                        // name is shown in the header.
                        mDict = mListSystem.get(position);
                        mCurrentPage = 1;
                        checkBoxMap.clear();
                        loadTasks();
                        systemListPopupWindow.dismiss();
                    }
                });

        // The arrow flips up while the popup is open and back down when it is dismissed, whether
        // through an item pick or an outside touch.
        systemListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mTvSystemLabel.setBackgroundResource(R.drawable.arrow_down2);
            }
        });
        mTvSystemLabel.setBackgroundResource(R.drawable.arrow_up2);
        systemListPopupWindow.show();
    }

    /**
     * Offers the A, B and C priorities plus "all". The choice is never sent to the server;
     * onTasksLoaded filters rows by the header text.
     */
    @SuppressLint("NewApi")
    private void showPriorityPopup() {
        final List<IdentifiedItem> priorities = new ArrayList<IdentifiedItem>();
        IdentifiedItem priorityA = new IdentifiedItem();
        priorityA.setName("A");
        IdentifiedItem priorityB = new IdentifiedItem();
        priorityB.setName("B");
        IdentifiedItem priorityC = new IdentifiedItem();
        priorityC.setName("C");
        IdentifiedItem priorityAll = new IdentifiedItem();
        priorityAll.setName("全部");
        priorities.add(priorityA);
        priorities.add(priorityB);
        priorities.add(priorityC);
        priorities.add(priorityAll);
        priorityListPopupWindow = new ListPopupWindow(this);
        priorityListPopupWindow.setWidth(ListPopupWindow.MATCH_PARENT);
        priorityListPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        priorityListPopupWindow.setModal(true);
        priorityListPopupWindow.setAnchorView(findViewById(R.id.equiprushhead));
        PopupItemAdapter adapter = new PopupItemAdapter(this, priorities);
        priorityListPopupWindow.setAdapter(adapter);
        priorityListPopupWindow
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Only the header text changes. onTasksLoaded reads that text back to
                        // decide which ranks to keep.
                        mTvPriority.setText(priorities.get(position).getName());
                        mCurrentPage = 1;
                        checkBoxMap.clear();
                        loadTasks();
                        priorityListPopupWindow.dismiss();
                    }
                });
        priorityListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mTvPriorityLabel.setBackgroundResource(R.drawable.arrow_down2);
            }
        });
        mTvPriorityLabel.setBackgroundResource(R.drawable.arrow_up2);
        priorityListPopupWindow.show();

    }

    /**
     * Builds rate options from a string array. The ids are one-based positions in the array, so
     * the third entry gets id "3". The list ends with an "all" entry whose id is empty.
     */
    @SuppressLint("NewApi")
    private void showRatePopup() {
        final List<IdentifiedItem> rates = new ArrayList<IdentifiedItem>();
        String[] ranks = getResources().getStringArray(R.array.equipment_rush_rate);
        for (int i = 0; i < ranks.length; i++) {
            IdentifiedItem item = new IdentifiedItem();
            item.setId("" + (i + 1));
            item.setName("" + ranks[i]);
            rates.add(item);
        }
        IdentifiedItem priorityAll = new IdentifiedItem();
        priorityAll.setId("");
        priorityAll.setName("全部");
        rates.add(priorityAll);
        rateListPopupWindow = new ListPopupWindow(this);
        rateListPopupWindow.setWidth(ListPopupWindow.MATCH_PARENT);
        rateListPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        rateListPopupWindow.setModal(true);
        rateListPopupWindow.setAnchorView(findViewById(R.id.equiprushhead));
        PopupItemAdapter adapter = new PopupItemAdapter(this, rates);
        rateListPopupWindow.setAdapter(adapter);
        rateListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mTvRate.setText(rates.get(position).getName());
                // The id, not the displayed name, is what goes to the server as taskFreType.
                mTaskFreType = rates.get(position).getId();
                mCurrentPage = 1;
                checkBoxMap.clear();
                loadTasks();
                rateListPopupWindow.dismiss();
            }
        });
        rateListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mTvRateLabel.setBackgroundResource(R.drawable.arrow_down2);
            }
        });
        mTvRateLabel.setBackgroundResource(R.drawable.arrow_up2);
        rateListPopupWindow.show();

    }

    /**
     * Collects the checked task ids. It shows a toast when none are checked; otherwise it asks for
     * confirmation with the count and then opens the dispatch time dialog.
     */
    private void confirmBatchGrab() {
        final List<String> msgs = new ArrayList<String>();
        // checkBoxMap is a HashMap, so the ids come out in hash order, not list order.
        for(Map.Entry<String,Boolean> map: checkBoxMap.entrySet()){
            if(map.getValue()){
                msgs.add(map.getKey());
            }
        }
        if (msgs.size() == 0) {
            showToast(getString(R.string.order_rush_together_not_null));
        } else {
            MessageDialog dialog = new MessageDialog(this,
                    getResources().getString(R.string.whether_order_rush_together, msgs.size()
                    ),
                    new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showDispatchTimeDialog(msgs);
						}
                    });
            dialog.show();
        }
    }

    /**
     * Claims the given task ids in one request, with the chosen start and end days, then updates
     * local storage and the list from the server's reply and reloads page 1.
     */
    @SuppressLint("NewApi")
    private void grabOrdersInBatch(final List<String> msgs) {
        new AsyncTask<String, Void, String>() {
            // The joined id string is kept on the task instance, so onGrabResult can check whether
            // any ids were sent.
            private StringBuffer taskIdsStr = new StringBuffer();
            @Override
            protected String doInBackground(String... params) {
                return requestGrab(params);
            }

            @Override
            protected void onPostExecute(String result) {
                onGrabResult(result);
            }

            protected String requestGrab(String... params) {
                taskIdsStr = new StringBuffer();
                // Skips empty ids and separates the rest with commas, so ["a","b"] becomes "a,b".
                for(int i=0;i<msgs.size();i++){
                    if(AppUtils.isEmpty(msgs.get(i))==false){
                        taskIdsStr.append(msgs.get(i));
                        if(i != (msgs.size()-1))
                            taskIdsStr.append(",");
                    }
                }
                Map<String, String> params2 = new HashMap<String, String>();
                params2.put("userId", mUserId);
                params2.put("taskIds", taskIdsStr.toString());
                params2.put("startDay", startTime);
                params2.put("endDay", endTime);
                try {
                	String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_grabOrdersTI.do";
                	NoticeLogger.info("url:"+url+"?userId="+params2.get("userId")+"&taskIds="+params2.get("taskIds")+"&startDay="+params2.get("startDay")+"&endDay="+params2.get("endDay"));
                	// Returns null when the request throws or yields no stream; onGrabResult
                	// treats that as failure.
                	InputStream in = AppUtils.httpPost(url, params2);
                    if (in != null) {
                        String result = new String(JsonUtils.readStreamToBytes(in),
                                "UTF-8");
                        return result;
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            // Runs on the UI thread before the request. The spinner cannot be cancelled, so the
            // user cannot act until the result is handled.
            @Override
            protected void onPreExecute() {
                mProgressDialog = new ProgressDialog(EquipmentRushOnlineActivity.this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setTitle("获取数据");
                mProgressDialog.setMessage("请稍候···");
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }

            protected void onGrabResult(String result) {
                NoticeLogger.info("result:"+result);
                // Clears the chosen days whatever the outcome, so a later grab does not reuse
                // them.
                startTime = "";
                endTime = "";
                // An empty or null reply shows the failure toast and dismisses the spinner. It
                // skips the reload at the end of the else branch, so the list stays as it was.
                if(AppUtils.isEmpty(result)){
                    Toast.makeText(getApplicationContext(), "批量领单失败", Toast.LENGTH_LONG).show();
                    mProgressDialog.dismiss();
                }else{
                    int type = 0;
                    String errorMsg = "";
                    String taskIds = "";
                    // A JSON error before "result" is read leaves type at 0, which takes the
                    // failure branch.
                    try {
                        JSONObject object = new JSONObject(result);
                        type = object.getInt("result");
                        errorMsg = object.getString("msg");
                        taskIds = object.getString("taskIds");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    switch(type){
                        // Result 1 claims every selected id that is still in the list. Each task
                        // is made the current mTask, saved, removed from the list and the map, and
                        // then mTask is cleared.
                        case 1:
                            if(!AppUtils.isEmpty(taskIdsStr.toString())){
                                for(int i=0;i<msgs.size();i++){
                                    InspectTask temp =new InspectTask();
                                    temp.setTaskId(msgs.get(i));
                                    // The probe task carries only the id, so these lookups depend
                                    // on InspectTask equality matching by task id.
                                    if(mTaskList.contains(temp)
                                            && mTaskList.indexOf(temp) != -1){
                                        mTask = mTaskList.get(mTaskList.indexOf(temp));
                                        saveGrabbedTask();
                                        mTaskList.remove(mTask);
                                        checkBoxMap.remove(mTask.getTaskId());
                                        mTask = null;
                                    }
                                }
                            }
                            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                            break;
                        // Result 2 handles only the ids listed in the reply's taskIds field, not
                        // every selected id.
                        case 2:
                            if(!AppUtils.isEmpty(taskIds)){
                                for(int i=0;i<taskIds.split(",").length;i++){
                                    InspectTask temp =new InspectTask();
                                    temp.setTaskId(taskIds.split(",")[i]);
                                    if(mTaskList.contains(temp)
                                            && mTaskList.indexOf(temp) != -1){
                                        mTask = mTaskList.get(mTaskList.indexOf(temp));
                                        saveGrabbedTask();
                                        mTaskList.remove(mTask);
                                        checkBoxMap.remove(mTask.getTaskId());
                                        mTask = null;
                                    }
                                }
                            }
                            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                            break;
                        case 0:
                        default:
                            Toast.makeText(getApplicationContext(), "批量领单失败", Toast.LENGTH_LONG).show();
                            break;
                    }
                    // After any parsed reply, the list reloads from page 1 with cleared
                    // selections. Rows removed above are replaced by the server's current list.
                    mProgressDialog.dismiss();
                    mCurrentPage = 1;
                    checkBoxMap.clear();
                    loadTasks();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adapter for the filter popups that shows each item's name and reuses row views through a tag
     * holder.
     */
    class PopupItemAdapter extends BaseAdapter {
        private List<IdentifiedItem> mItems;
        private LayoutInflater mInflater;

        public PopupItemAdapter(Context context, List<IdentifiedItem> items) {
            mItems = items;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PopupItemHolder holder = null;
            // Inflates a new row only when no recycled view is given; otherwise it reuses the
            // holder stored in the view's tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.module_item, null);
                holder = new PopupItemHolder();
                holder.tvName = (TextView) convertView
                        .findViewById(R.id.tvName);
                convertView.setTag(holder);
            } else {
                holder = (PopupItemHolder) convertView.getTag();
            }
            String name = mItems.get(position).getName();
            holder.tvName.setText(name);
            return convertView;
        }

        class PopupItemHolder {
            TextView tvName;
        }
    }

    /**
     * Claims the single task in mTask. TaskActionListener sets mTask and shows mDialog before
     * executing this task.
     */
    protected class GrabTaskTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            return requestGrabOrder(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onGrabOrderResult(result);

        }

        /**
         * Posts the user id and task id. Any exception, including one raised while reading mTask,
         * is caught, and the method then returns an empty string.
         */
        protected String requestGrabOrder(Void... params) {
            try {
                XmlParseTool tool = new XmlParseTool();
                Map<String, String> params2 = new HashMap<String, String>();
                params2.put("userId", mUserId);
                params2.put("taskId", mTask.getTaskId());
                String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_grabOrderTI.do";
                NoticeLogger.info("url:"+url+"?userId="+params2.get("userId")+"&taskId="+params2.get("taskId"));
                InputStream in = tool.postForm(url, params2,false);
                if (in != null) {
                    String result = new String(JsonUtils.readStreamToBytes(in), "UTF-8");
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Hides the loading layout, completes any pending refresh and dismisses the grab spinner
         * before parsing the reply.
         */
        protected void onGrabOrderResult(String result) {
            super.onPostExecute(result);
            NoticeLogger.info("result:"+result.toString());
            mRootLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            pullListView.onPullDownRefreshComplete();
            pullListView.onPullUpRefreshComplete();
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Resets the batch days shared with the batch flow, so a later batch grab starts from
            // empty values.
            startTime = "";
            endTime = "";
            OperationResult operationResult = JsonUtils.parseResult(result);
            // Only results 1 and 2 remove the task, and only 1 also stores it locally. Any other
            // result leaves the row in place. The server message is shown in every case.
            if (operationResult.result == 1
                    || operationResult.result == 2) {
                handleGrabResult(operationResult.result);
            }
            Toast.makeText(EquipmentRushOnlineActivity.this, operationResult.errMsg,
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

    }

    /**
     * Click handler for one row's buttons. position is captured when the row is bound, and flag
     * selects the action: 1 dispatches, 2 grabs, 3 records a checkbox change.
     */
    private class TaskActionListener implements android.view.View.OnClickListener {
        private int position = -1;
        private int flag = 0;

        public TaskActionListener(int position, int flag) {
            this.position = position;
            this.flag = flag;
        }

        @Override
        public void onClick(View v) {
            // The handler acts only when AppUtils.isDoubleClick returns true for this view.
            if (AppUtils.isDoubleClick(v)) {
                // mTask is set for every flag, including checkbox clicks, so the last clicked row
                // becomes the current task.
                mTask = mTaskList.get(position);
                // Dispatch opens the relay screen for a result. A successful return is handled in
                // onActivityResult.
                if (1 == flag) {
                    Intent intent = new Intent(EquipmentRushOnlineActivity.this,
                            InspectRelayActivity.class);
                    intent.putExtra("mIsOnline", true);
                    intent.putExtra("task", mTask);
                    startActivityForResult(intent, REQ_DISTRIBUTE_ORDER);
                } else if (2 == flag) {

                    // Shows a spinner that onGrabOrderResult dismisses, then runs the single-order
                    // grab on the default executor.
                    mDialog = ProgressDialog.show(EquipmentRushOnlineActivity.this, "",
                            "正在接单");
                    new GrabTaskTask().execute();

                } else if (3 == flag) {
                    // Stores the checkbox's new checked state under the task id and redraws, so
                    // recycled rows show the right state.
                    if (v instanceof CheckBox) {
                        CheckBox box = (CheckBox) v;
                        checkBoxMap.put(mTask.getTaskId(), box.isChecked());
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Binds each task to a row showing project, frequency, time window, rule name, priority badge,
     * urgent flag, checkbox and the dispatch and grab buttons.
     */
    protected class TaskListAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater flater;

        TaskListAdapter(Context context) {
            this.mContext = context;
            flater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // Reports zero rows while mTaskList is null.
            return mTaskList == null ? 0 : mTaskList.size();
        }

        @Override
        public Object getItem(int pos) {
            return mTaskList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            TaskItemHolder holder = null;
            // Looks up all child views once per inflated row and stores them in the tag; recycled
            // rows reuse them.
            if (convertView == null) {
                holder = new TaskItemHolder();
                convertView = flater.inflate(R.layout.safe_item, null);
                holder.projectName = (TextView) convertView
                        .findViewById(R.id.project_name);
                holder.hengLine = (TextView) convertView
                        .findViewById(R.id.heng_line);
                holder.frequency = (TextView) convertView
                        .findViewById(R.id.frequency);
                holder.equipTime = (TextView) convertView
                        .findViewById(R.id.equip_time);
                holder.ruleName = (TextView) convertView
                        .findViewById(R.id.rule_name);
                holder.equiplocationName = (TextView) convertView
                        .findViewById(R.id.location_name);
                holder.equipSubmit = (TextView) convertView
                        .findViewById(R.id.equip_submit);
                holder.equipLook = (TextView) convertView
                        .findViewById(R.id.equip_look);
                holder.equipScan = (TextView) convertView
                        .findViewById(R.id.equip_scan);
                holder.equipRelay = (TextView) convertView
                        .findViewById(R.id.equip_relay);
                holder.mFootLayout = convertView.findViewById(R.id.footLayout);
                holder.mItemLayout = (LinearLayout) convertView
                        .findViewById(R.id.itemLayout);
                holder.finishRate = (TextView) convertView.findViewById(R.id.finishRate);
                holder.ivFlag =  (ImageView) convertView.findViewById(R.id.ivFlag);
                holder.equipRank = (TextView) convertView
                        .findViewById(R.id.inspect_rank);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (TaskItemHolder) convertView.getTag();
            }
            InspectTask task = mTaskList.get(position);
            holder.projectName.setText(task.getProjectName());
            String itType=task.getIntervalType();
            String intervalNum=task.getIntervalNum();
            // Interval type picks the frequency unit: "2" hours, "1" days, "4" weeks, "3" months.
            // Any other type shows blank text, and a missing type also hides the separator.
            if(!AppUtils.isEmpty(itType)){
            	holder.hengLine.setVisibility(View.VISIBLE);
            	// A missing count defaults to "1", so type "4" with no count shows "1" followed by
            	// the week label.
            	if(AppUtils.isEmpty(intervalNum)){
            		intervalNum="1";
            	}
            	if("2".equals(itType)){
            		holder.frequency.setText(intervalNum+getString(R.string.hour_number));	
            	}else if("1".equals(itType)){
            		holder.frequency.setText(intervalNum+getString(R.string.day_number));	
            	}else if("4".equals(itType)){
            		holder.frequency.setText(intervalNum+getString(R.string.week_number));	
            	}else if("3".equals(itType)){
            		holder.frequency.setText(intervalNum+getString(R.string.month_number));	
            	}else{
            		holder.frequency.setText("");
            	}
        	}else{
        		holder.hengLine.setVisibility(View.GONE);
        		holder.frequency.setText("");
        	}
            String startTime=InspectTaskUtils.formatSubmitTime(task.getStartTime());
            String endTime=InspectTaskUtils.formatSubmitTime(task.getEndTime());
            String str="";
            // With both times the text reads "start-end". With one missing, the other is shown
            // alone.
            if(!AppUtils.isEmpty(startTime)&&!AppUtils.isEmpty(endTime)){
            	str=startTime+"-"+endTime;
            }else{
            	str=startTime+endTime;
            }
            holder.equipTime.setText(str);
            holder.equiplocationName.setText(task.getRuleName());
            holder.finishRate.setVisibility(View.GONE);
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.equipRank.setVisibility(View.VISIBLE);
            holder.mFootLayout.setVisibility(View.VISIBLE);
            holder.equipRelay.setVisibility(View.GONE);
            holder.equipSubmit.setVisibility(View.GONE);
            // The dispatch button appears only for managers. The grab button is always visible.
            if (mIsManager) {
                holder.equipLook.setVisibility(View.VISIBLE);
            } else {
                holder.equipLook.setVisibility(View.GONE);
            }
            holder.equipLook.setText("派单");
            holder.equipLook
                    .setOnClickListener(new TaskActionListener(position, 1));
            holder.equipScan
                    .setText("领单");
            holder.equipScan
                    .setOnClickListener(new TaskActionListener(position, 2));
            // Task flag "2" shows the flag icon; any other value hides it.
            if("2".equals(task.getTaskFlag())){
            	holder.ivFlag.setVisibility(View.VISIBLE);
            }else{
            	holder.ivFlag.setVisibility(View.GONE);
            }
            String rank = task.getRank();
            // The checked state is taken from checkBoxMap by task id.
            if(checkBoxMap.get(task.getTaskId()) != null)
                holder.checkbox.setChecked(checkBoxMap.get(task.getTaskId()));
            holder.checkbox.setOnClickListener(new TaskActionListener(position, 3));
            // Rank "0", "1" and "2" show as A, B and C, each with its own colour and background. A
            // missing rank hides the badge.
            if (!AppUtils.isEmpty(rank)) {
                holder.equipRank.setVisibility(View.VISIBLE);
                if ("0".equals(rank)) {
                    holder.equipRank.setText("A");
                    holder.equipRank.setTextColor(getResources()
                            .getColor(R.color.red));
                    holder.equipRank
                            .setBackgroundResource(R.drawable.inspect_rank_a);
                } else if ("1".equals(rank)) {
                    holder.equipRank.setText("B");
                    holder.equipRank.setTextColor(getResources().getColor(
                            R.color.yellow));
                    holder.equipRank
                            .setBackgroundResource(R.drawable.inspect_rank_b);
                } else if ("2".equals(rank)) {
                    holder.equipRank.setText("C");
                    holder.equipRank.setTextColor(getResources().getColor(
                            R.color.inspect_blue));
                    holder.equipRank
                            .setBackgroundResource(R.drawable.inspect_rank_c);

                }
            } else {
                holder.equipRank.setVisibility(View.GONE);
            }
            return convertView;
        }

        class TaskItemHolder {
            TextView projectName;
            TextView hengLine;
            TextView frequency;
            TextView equipTime;
            TextView ruleName;
            TextView equiplocationName;
            TextView equipSubmit;
            TextView equipLook;
            TextView equipRank;
            TextView equipScan;
            TextView equipRelay;
            TextView finishRate;
            LinearLayout mItemLayout;
            View mFootLayout;
            ImageView ivFlag;
            CheckBox checkbox;
        }
    }

    /**
     * Fetches the systems available for the project, user and category, to fill the system filter
     * popup.
     */
    private class LoadSystemsTask extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... params) {
            return requestSystems(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onSystemsLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String requestSystems(Integer... params) {
            try {
                // Sends its parameters in the query string and reads the stream as UTF-8. An
                // IOException or a null stream yields an empty string.
                String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_getSystemByProjectIdTI.do?projectId="
                        + mProjectId + "&userId="
                        + QPIApplication.getPreference("userId", "")
                        + "&lpCategory=" + mCategory;
                XmlParseTool tool = new XmlParseTool();
                NoticeLogger.info("load systems url:"+url);
                InputStream in = XmlParseTool.openUrlStream(url,false);
                if (in != null) {
                    String result = new String(JsonUtils.readStreamToBytes(in), "UTF-8");
                    return result;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Appends an "all" item after the parsed systems, then replaces mListSystem's contents.
         * The popup adapter holds the same list, so a newly built popup sees the update.
         */
        protected void onSystemsLoaded(String result) {
            super.onPostExecute(result);
            NoticeLogger.info("result:"+result);
            List<IdentifiedItem> resultList = JsonUtils
                    .parseSystemList(result);
            IdentifiedItem temp = new IdentifiedItem();
            temp.setName("全部");
            resultList.add(temp);
            mListSystem.clear();
            mListSystem.addAll(resultList);
        }
    }


    /**
     * Fetches one page of orders with the current filters and merges it into mTaskList on the UI
     * thread.
     */
    protected class LoadTasksTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {

            return requestTasks(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onTasksLoaded(result);
        }

        /**
         * Posts system, project, category, page, page size, user, trimmed keyword and rate
         * filters. Any exception yields an empty string.
         */
        protected String requestTasks(Void... arg0) {
            try {
                XmlParseTool tool = new XmlParseTool();
                String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_getWorkOrderListTI.do";
                NoticeLogger.info("load task tool url:"+url);
                Map<String, String> params = new HashMap<String, String>();
                // An empty id, as in the default "all" item, sends an empty systemId.
                params.put("systemId", mDict.getId());
                params.put("projectId", mProjectId);
                params.put("lpCategory", mCategory+"");
                params.put("currPage", mCurrentPage+"");
                params.put("pageSize", PAGE_SIZE+"");
                params.put("userId", mUserId+"");
                params.put("keyword", mTvKeyword.getText().toString().trim());
                params.put("taskFreType", mTaskFreType);
                InputStream in = tool.postFormTimed(url, params,-1);
                if (in != null) {
                    String result = new String(JsonUtils.readStreamToBytes(in), "UTF-8");
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Completes both refresh directions first, so the pull indicator resets even when no rows
         * arrive.
         */
        protected void onTasksLoaded(String result) {
            super.onPostExecute(result);
            NoticeLogger.info("result:"+result.toString());
            pullListView.onPullDownRefreshComplete();
            pullListView.onPullUpRefreshComplete();
            List<InspectTask> resultList = JsonUtils.parseTaskList(result);
            // Maps the priority header text A, B or C to rank "0", "1" or "2". Other text stays
            // unchanged.
            String priority = mTvPriority.getText().toString();
            if("A".equals(priority)){
            	priority = "0";
            }else if("B".equals(priority)){
            	priority = "1";
            }else if("C".equals(priority)){
            	priority = "2";
            }
            // When the value is a rank inside "012", rows with any other rank are dropped, looping
            // backwards so removals do not shift unvisited indexes. "全部" is not in "012", so it
            // keeps every row.
            if("012".contains(priority)){
            	for(int i=resultList.size()-1;i>=0;i--){
            		if(!priority.equals(resultList.get(i).getRank()))
            			resultList.remove(i);
            	}
            }
            // Page 1 replaces the list, and later pages append to it. Because filtering runs after
            // paging, a page can add fewer than PAGE_SIZE rows.
            if(mCurrentPage == 1)
            	mTaskList.clear();
    		mTaskList.addAll(resultList);
            // An empty page, including one emptied by the priority filter, shows the no-more-data
            // toast.
            if (resultList.size() == 0) {
                Toast.makeText(EquipmentRushOnlineActivity.this,
                        "没有更多数据", Toast.LENGTH_SHORT).show();
            }
            // New rows start unchecked. Existing entries for other ids are kept, so checks on
            // earlier pages remain.
            for(int i=0;i<resultList.size();i++){
            	checkBoxMap.put(resultList.get(i).getTaskId(), false);
            }
            dialog.dismiss();
            // Setting the adapter again redraws the list and returns it to the top, which is why
            // later pages scroll down below.
            mListView.setAdapter(mAdapter);
            // Scrolls to the first row of the new page: page 3 gives (3 - 1) * 50 = 100.
            if(mCurrentPage > 1){
                mListView.setSelection((mCurrentPage - 1)*PAGE_SIZE);
            }
        }

    }
}
