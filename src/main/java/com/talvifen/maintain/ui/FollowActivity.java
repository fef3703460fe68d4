/*
 * Lets the user pick a person from the locally stored user table, filtered by a group chosen in a
 * side list and by a search text, and either returns that person to the caller or, under the
 * "maintenance" action, saves a repair order for them. onCreate reads the logged-in identity from
 * shared preferences and many launching-intent extras into fields, then initViews wires the group
 * list (mPositions, indexed by mSelectedPosition) and the user list backed by mUsers. Each group
 * change, search edit, cancel or refresh runs UserSearchTask, which queries the provider in the
 * background and refills mUsers on the main thread. Submitting runs SaveRecordTask, which writes a
 * task detail, a repair order and one or two repair records, starts an upload thread and finishes
 * with a result.
 */
package com.talvifen.maintain.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.maintain.sync.MaintainSyncTask;
import com.talvifen.maintain.sync.MaintainSyncTool;
import com.talvifen.thread.ThreadPools;
import com.talvifen.util.AppUtils;
import com.talvifen.model.Cate;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.ScanRecord;
import com.talvifen.model.PositionInfo;
import com.talvifen.model.ProblemItem;
import com.talvifen.model.QpiTask;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.InspectionDetail;
import com.talvifen.model.UserInfo2;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.task.MaintainTaskRecordManager;
import com.talvifen.ui.task.TaskState;

import java.util.ArrayList;
import java.util.List;

public class FollowActivity extends BaseFlingActivity implements OnItemClickListener {
    
    private TextView mTvTitle;
    private TextView mRightText;
    private TextView mMidText;
    private TextView mTvPerson;
    private ListView mProjectListView;
    private ListView mFollowListView;
    /**
     * Backing list of mFollowAdapter; UserSearchTask empties and refills this same instance, so
     * the adapter keeps seeing the list it was given in initViews.
     */
    private ArrayList<UserInfo2> mUsers;
    private BaseAdapter mProjectAdapter;
    private BaseAdapter mFollowAdapter;
    /**
     * String resource ids of the selectable groups, in display order; mSelectedPosition indexes it
     * and UserSearchTask compares the chosen id with known resources to pick the userType filter.
     */
    private List<Integer> mPositions;
    
    private LinearLayout searchLayout = null;
    private RelativeLayout rlPersonLayout = null;
    
    private String mAction;
    /**
     * Index into mPositions; 0 selects the dispatch center unless the action is "dispachList",
     * where index 0 is the maintain group.
     */
    private int mSelectedPosition = 0;
    private String mFollowId;
    private String mFollowName;
    /**
     * Numeric userType of the chosen person; set to 0 when the picked user's type cannot be
     * parsed.
     */
    private int mFollowType = 0;
    private String mUserAccount = null;
    private String mUserId = null;
    private String mUserName = null;
    /**
     * Chosen person; the maintenance submit button refuses to start saving while this is null or
     * mFollowId is empty.
     */
    private UserInfo2 mFollowUser = null;
    private String mRepairOrderId;
    private String mServiceId;
    private Cate mCate;
    private String taskDetalId = null;
    /**
     * Attachment paths from the intent; only their presence matters here, setting the first repair
     * record's attachments flag to "1" or "0".
     */
    private ArrayList<String> mAttachments = null;
    /**
     * SaveRecordTask takes the local id, server id and type of this record to fill the TaskState
     * and to find the qpiId.
     */
    private InspectionDetail taskRecord = null;
    /**
     * Source of the record text, review and punishment data copied into the new InspectionRecord;
     * its server task detail id becomes taskDetalId.
     */
    private InspectionRecord detail = null;
    private ProjectInfo selectedProject = null;
    private int type = 0;
    private String qpiId = null;
    private QpiTask task = null;
    private String evalScore = null;
    private PositionInfo position = null;
    private ProblemItem problemType = null;
    
    private EditText etSearch = null;
    private TextView tvCancel = null;
    
    private ProjectInfo project = null;
    private String projectId = null;
    private String projectName = null;
    private String mVerificationId = null;
    /**
     * Read from "isneworder"; when true the result sent back on save carries no extras.
     */
    private boolean flag = false;
    private boolean isNewTask;
    
    /**
     * Never null after onCreate, since a missing extra is replaced with an empty list.
     */
    private ArrayList<String> locationIdList = new ArrayList<String>();
    private ScanRecord mLocationScanRecord = new ScanRecord();
    
    /**
     * Inserts the task detail record during save and returns the id kept in mVerificationId.
     */
    private MaintainTaskRecordManager qpiProjectTaskUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.follow);
        qpiProjectTaskUtil = new MaintainTaskRecordManager(FollowActivity.this);
        // mUserId is the dbUserId used in every user-table query, so rows are scoped to the
        // logged-in account.
        SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
        mUserAccount = sharedPreferences.getString("userAccount", null);
        mUserId = sharedPreferences.getString("userId", null);
        mUserName = sharedPreferences.getString("userName", null);
        Intent intent = getIntent();
        mAction = intent.getAction();
        if (intent != null) {
            mFollowId = intent.getStringExtra("followId");
            mFollowName = intent.getStringExtra("followName");
            mFollowType = intent.getIntExtra("followType", 0);
            projectId = intent.getStringExtra("projectId");
            // The name is replaced with "" whenever AppUtils.isEmpty accepts it, so the person
            // label starts blank rather than showing that value.
            if (AppUtils.isEmpty(mFollowName)) {
                mFollowName = "";
            }
            // A preselected person id lets the user submit without picking again: mFollowUser is
            // built from the extras, and its account, which the extras lack, is looked up in the
            // user table; with no matching row the account stays unset.
            if (!AppUtils.isEmpty(mFollowId)) {
                mFollowUser = new UserInfo2();
                mFollowUser.setUserId(mFollowId);
                mFollowUser.setUserName(mFollowName);
                mFollowUser.setUserType("" + mFollowType);

                Cursor cursor = getContentResolver().query(QPIPhoneProvider.USER_URI, null, "dbUserId=? AND userId=?", new String[]{
                        mUserId, mFollowId
                }, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        mFollowUser.setUserAccount(cursor.getString(cursor.getColumnIndex("userAccount")));
                    }
                    cursor.close();
                }
            }

            // project and selectedProject are read from the same extra key; only selectedProject
            // is passed on into the TaskState.
            type = intent.getIntExtra("COMPANY QPI PERSON TASK TYPE EXTRA NAME", 0);
            project = (ProjectInfo) intent.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
            selectedProject = (ProjectInfo) intent.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
            detail = (InspectionRecord) intent.getSerializableExtra("QPI TASK DETAIL EXTRA NAME");
            projectName = intent.getStringExtra("projectName");
            qpiId = intent.getStringExtra("COMPANY TASK QPI ID EXTRA NAME");
            flag = intent.getBooleanExtra("isneworder", false);
            mVerificationId = intent.getStringExtra("mVerificationId");
            // Unchecked cast of a serializable extra; a missing extra yields null, handled just
            // below.
            locationIdList = (ArrayList<String>) intent.getSerializableExtra("QPI_LOCATION_IDS");
            if (locationIdList == null) {
                locationIdList = new ArrayList<String>();
            }
            mLocationScanRecord = (ScanRecord) intent.getSerializableExtra("QPI_LOCATION_SCAN_TIME");
            task = (QpiTask) intent.getSerializableExtra("QPI TASK EXTRA NAME");
            taskRecord = (InspectionDetail) intent.getSerializableExtra("QPI TASK RECORD EXTRA NAME");
            // Without a detail, taskDetalId stays null and is passed as null to
            // setLastTempTaskDetailId.
            if (detail != null) {
                taskDetalId = detail.getServerTaskDetailId();
            }
            
            position = (PositionInfo) intent.getSerializableExtra("QPI_SELECTED_POSITION_EXTRA_NAME");
            problemType = (ProblemItem) intent.getSerializableExtra("QPI_SELECTED_PROBLEM_TYPE_EXTRA_NAME");
            mAttachments = intent.getStringArrayListExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME");
            mServiceId = intent.getStringExtra("serviceId");
            mCate = intent.getParcelableExtra("cate");
            
        }
        // Runs after every field is read, because initViews branches on mAction and shows
        // mFollowName.
        initViews();
    }

    private void initViews() {
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        if (mTvTitle != null) {
            mTvTitle.setText(getString(R.string.qpi_person_distribution));
        }
        // Created before the adapter so the adapter holds the instance that later searches refill.
        mUsers = new ArrayList<UserInfo2>();
        // Must precede creating ProjectListAdapter and reloadUsers, which both read mPositions.
        initPositions();
        mSelectedPosition = 0;

        Button saveButton = (Button) findViewById(R.id.btnRight);
        saveButton.setVisibility(View.GONE);

        mFollowListView = (ListView) findViewById(R.id.followList);
        mFollowAdapter = new UserListAdapter(this, mUsers);
        mFollowListView.setAdapter(mFollowAdapter);
        mFollowListView.setOnItemClickListener(this);

        mProjectListView = (ListView) findViewById(R.id.projectList);
        mProjectAdapter = new ProjectListAdapter();
        mProjectListView.setAdapter(mProjectAdapter);
        mProjectListView.setOnItemClickListener(this);

        mTvPerson = (TextView) findViewById(R.id.tvPerson);
        mTvPerson.setText(mFollowName);

        rlPersonLayout = (RelativeLayout) findViewById(R.id.rl_project_qpi_person_layout);
        searchLayout = (LinearLayout) findViewById(R.id.qpi_list_serach_layout);
        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(textWatcher);
        View scan = findViewById(R.id.tvScan);
        scan.setVisibility(View.GONE);
        tvCancel = (TextView) findViewById(R.id.tvCancel);
        tvCancel.setText(getResources().getString(R.string.cancel));
        tvCancel.setTextColor(getResources().getColor(R.color.task_list_info_color));

        mRightText = (TextView) findViewById(R.id.btnTextRight);
        // Three modes by action: "maintenance" turns the right button into submit, "dispachList"
        // hides it, and any other action makes it return a placeholder dispatch-center user.
        if ("maintenance".equals(mAction)) {
            mRightText.setText(R.string.submit);
            mRightText.setVisibility(View.VISIBLE);
            mRightText.setOnClickListener(new View.OnClickListener() {

                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onClick(View v) {
                    // Disabled at once so a second tap cannot start another save; it is re-enabled
                    // only when validation fails, since a successful save finishes the activity.
                    mRightText.setEnabled(false);
                    if (AppUtils.isEmpty(mFollowId) || mFollowUser == null) {
                        mRightText.setEnabled(true);
                        Toast.makeText(FollowActivity.this, getString(R.string.person_of_follow_up) + getString(R.string.not_null), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Runs on the thread pool rather than the serial executor used by execute(),
                    // so it does not wait behind queued UserSearchTask runs; the "" argument
                    // becomes mSampleRecord.
                    new SaveRecordTask("").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        } else if ("dispachList".equals(mAction)) {
            mRightText.setVisibility(View.GONE);
        } else {
            mRightText.setText(R.string.recover);
            mRightText.setVisibility(View.VISIBLE);
            mRightText.setOnClickListener(new View.OnClickListener() {

                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onClick(View v) {
                    // Placeholder person with empty id, account and type and the dispatch-center
                    // label as name; the caller receives it under "user" exactly like a picked
                    // user.
                    final UserInfo2 user = new UserInfo2();
                    user.setUserId("");
                    user.setUserName(getString(R.string.dispatch_center));
                    user.setUserAccount("");
                    user.setUserType("");

                    final Intent intent = new Intent(FollowActivity.this, AutoFormActivity.class);
                    intent.putExtra("user", user);
                    setResult(RESULT_OK, intent);
                    FollowActivity.this.finish();
                }
            });
        }

        mMidText = (TextView) findViewById(R.id.btnTextMid);
        mMidText.setText(R.string.refresh);
        mMidText.setVisibility(View.VISIBLE);
        // Refresh downloads the repair users from the server with a progress dialog, then
        // requeries the local table.
        mMidText.setOnClickListener(new View.OnClickListener() {
            // Kept in the listener so the next click hands the previous dialog back to
            // AppUtils.showProgressDialogById.
            private ProgressDialog mProgressDialog;            
            @Override
            public void onClick(View v) {
                mProgressDialog = AppUtils.showProgressDialogById(FollowActivity.this, -1,
                        R.string.download_repair_user_in_progress, true, false, mProgressDialog);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        MaintainSyncTask task = new MaintainSyncTask(FollowActivity.this, null);
                        task.downloadRepairUsers();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // The dialog is dismissed only while the activity is not finishing; the
                        // reload still runs either way.
                        if (!isFinishing()) {
                            mProgressDialog.dismiss();
                        }
                        reloadUsers();
                    }
                    
                }.executeOnExecutor(ThreadPools.HTTP_THREAD_POOL);
            }
        });

        // Initial fill of the user list for the default group and an empty search term.
        reloadUsers();
    }

    /**
     * Example: action "dispachList" gives [maintain_group]; any other action gives
     * [dispatch_center, maintain_group], so index 0 selects the dispatch center.
     */
    private void initPositions() {
        mPositions = new ArrayList<Integer>();
        if (!"dispachList".equals(mAction)) {
            mPositions.add(Integer.valueOf(R.string.dispatch_center));
        }
        mPositions.add(Integer.valueOf(R.string.maintain_group));
    }

    /**
     * Swaps the person header for the search bar; nothing is queried until the text changes.
     */
    public void onSearchSelectIconClicked(View v) {
        rlPersonLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing the field fires the watcher only if the text actually changed, so the explicit
     * search below reloads the list even when the field was already empty.
     */
    public void onSearchCancelClicked(View v) {
        AppUtils.hideKeyboard(this, etSearch);
        etSearch.setText("");
        rlPersonLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        new UserSearchTask().execute();
    }
    
    private void reloadUsers() {
        new UserSearchTask().execute();
    }
    
    /**
     * Compares the text before and after each change and searches only on a real change; e.g.
     * typing "a" into "" starts one search, while a replace that leaves "a" as "a" starts none.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        String textBeforeChanged = null;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
            if (text != null && !text.equals(textBeforeChanged)) {
                new UserSearchTask().execute();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            textBeforeChanged = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    public void onBtnBackClicked(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shared by both lists, told apart by the parent view.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mProjectListView) {
            // Tapping the group that is already selected does nothing; another group redraws the
            // highlight and requeries users.
            if (position != mSelectedPosition) {
                mSelectedPosition = position;
                mProjectAdapter.notifyDataSetChanged();
                reloadUsers();
            }
        } else if (parent == mFollowListView) {
            final UserInfo2 user = mUsers.get(position);
            mTvPerson.setText(user.getUserName());
            // In maintenance the pick is only stored for the later submit; in other actions it is
            // returned to the caller at once.
            if ("maintenance".equals(mAction)) {
                mFollowUser = user;
                mFollowId = mFollowUser.getUserId();
                mFollowName = mFollowUser.getUserName();
                // Integer.valueOf throws on a null or non-numeric type, which is caught; e.g. "2"
                // gives 2, "" gives 0.
                try {
                    mFollowType = Integer.valueOf(mFollowUser.getUserType());
                } catch (Exception e) {
                    mFollowType = 0;
                }
            } else {
                // Resets the search bar before finishing, which also starts one more user search.
                onSearchCancelClicked(tvCancel);
                final Intent intent = new Intent(this, AutoFormActivity.class);
                intent.putExtra("user", user);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Builds a selection from the chosen group, profession, service category and project, queries
     * the user table off the main thread, and filters by search text when copying rows into
     * mUsers. Runs started with execute() go one after another, and each result replaces the list,
     * so the last one to finish wins.
     */
    private class UserSearchTask extends AsyncTask<Void, Void, Cursor> {

        /**
         * Captured in onPreExecute so the EditText is read only on the main thread.
         */
        private String searchTerm;

        @Override
        protected Cursor doInBackground(Void... params) {
            // Every selection starts with dbUserId so only users stored for the logged-in account
            // match.
            List<String> selectionArgs = new ArrayList<String>();
            String selection = "dbUserId=?";
            selectionArgs.add(String.valueOf(mUserId));
            // Resource id of the selected group, compared below to choose the userType filter.
            int name = mPositions.get(mSelectedPosition).intValue();
            // The pattern matches only an entry bounded by commas on both sides; e.g. projectId
            // "p1" and professional "5" give "%,p1:5,%", and without a professional the entry
            // "p1:-1" is required.
            if (mCate != null && !AppUtils.isEmpty(mCate.getProfessional())) {
                selection += " AND professions LIKE ?";
                selectionArgs.add("%," + projectId + ":" + mCate.getProfessional() + ",%");
            } else {
                selection += " AND professions LIKE ?";
                selectionArgs.add("%," + projectId + ":-1,%");
            }
            // Same comma-bounded match on the service category; e.g. "p1" and "s9" give
            // "%,p1:s9,%". A null projectId or mServiceId becomes the text "null" through string
            // concatenation.
            String categoryId = projectId + ":" + mServiceId;
            selection += " AND supportCategorys LIKE ?";
            selectionArgs.add("%," + categoryId + ",%");
            // Each group maps to one userType: project interface 1 with an exact projectId,
            // dispatch center 3 and maintain group 2 with a comma-bounded projectId match.
            if (name == R.string.project_interface) {
                if (!AppUtils.isEmpty(projectId)) {
                    selection += " AND projectId = ? ";
                    selectionArgs.add(projectId);
                }
                selection += " AND userType = 1 ";
            } else if (name == R.string.dispatch_center) {
                if (!AppUtils.isEmpty(projectId)) {
                    selection += " AND projectId like ? ";
                    selectionArgs.add("%," + projectId + ",%");
                }
                selection += " AND userType = 3 ";
            } else if (name == R.string.maintain_group) {
                if (!AppUtils.isEmpty(projectId)) {
                    selection += " AND projectId like ? ";
                    selectionArgs.add("%," + projectId + ",%");
                }
                selection += " AND userType = 2 ";
            }

            // Sorted by workState ascending, then lastCheckType descending; the cursor is closed
            // in onPostExecute.
            Cursor c = getContentResolver().query(QPIPhoneProvider.USER_URI, null, selection,
                    selectionArgs.toArray(new String[selectionArgs.size()]), "workState asc,lastCheckType desc");
            return c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            searchTerm = etSearch.getText().toString();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            // Emptied in place rather than replaced, keeping the adapter's reference valid.
            mUsers.removeAll(mUsers);
            if (result != null) {
                // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop body
                // never runs and the list stays empty.
                result.moveToFirst();
                while (!result.isAfterLast()) {
                    UserInfo2 user = new UserInfo2();
                    user.setUserId(result.getString(result.getColumnIndex("userId")));
                    user.setUserName(result.getString(result.getColumnIndex("userName")));
                    user.setUserType(result.getString(result.getColumnIndex("userType")));
                    user.setUserAccount(result.getString(result.getColumnIndex("userAccount")));
                    user.setWorkState(result.getString(result.getColumnIndex("workState")));
                    user.setLastCheckType(result.getString(result.getColumnIndex("lastCheckType")));
                    result.moveToNext();
                    // Filtering happens after the row is read; an empty search term keeps every
                    // row, otherwise AppUtils.matchesNameOrPinyin decides.
                    if (AppUtils.isEmpty(searchTerm)
                            || AppUtils.matchesNameOrPinyin(user.getUserName(), searchTerm)) {
                        mUsers.add(user);
                    }
                }
                result.close();
            }
            mFollowAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Saves the chosen person as a new repair order on the device, links it to the task, and
     * starts the upload; the Cursor result type carries nothing and is always null.
     */
    private class SaveRecordTask extends AsyncTask<Void, Void, Cursor> {

        /**
         * Stays -1 when there is no taskRecord; returned to the caller under "qpi id extra name".
         */
        private long taskId = -1;
        String mSampleRecord = null;
        
        
        public SaveRecordTask(String mSampleRecord) {
            this.mSampleRecord = mSampleRecord;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            if (taskRecord != null) {
                //记录类型任务本地保存这条记录的ID
                taskId = taskRecord.getId();
            }
            final Intent intent = getIntent();
            // The order fields below come straight from the launching intent rather than from
            // fields read in onCreate.
            boolean isNewTask = intent.getBooleanExtra("shouldInsertNewTask", false);
            String cateId = intent.getStringExtra("mCateId");
            String cateName = intent.getStringExtra("mCateName");
            String categoryId = intent.getStringExtra("mServiceId");
            String categoryName = intent.getStringExtra("mServiceName");
            String conPhone = intent.getStringExtra("mPhone");
            String departId = intent.getStringExtra("mDepartId");
            String departName = intent.getStringExtra("mDepartName");
            String currId = mFollowUser.getUserId();
            String followName = mFollowUser.getUserName();
            String userType = "" + mFollowType;
            String equipName = intent.getStringExtra("equipname");
            String location = intent.getStringExtra("location");
            String buildLocation = intent.getStringExtra("buildLocation");
            // The task description is the inspection record text under the maintenance action,
            // otherwise the equipment name.
            String taskDesc = "maintenance".equals(intent.getAction()) ? detail.getRecord() : equipName;
            // When userType is empty, the chosen user's type is looked up for this project and
            // account; a missing row leaves it unchanged.
            if (AppUtils.isEmpty(userType)) {
                String selectionProject = "projectId = ? "
                        + "AND dbUserId=? "
                        + "AND userId = ? ";
                Cursor cursor = getContentResolver().query(QPIPhoneProvider.USER_URI, null, selectionProject, new String[] {
                        String.valueOf(projectId), String.valueOf(mUserId), String.valueOf(currId)
                }, null);
                if (cursor != null) {
                    userType = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("userType")) : userType;
                    cursor.close();
                }
            }

            // Gathers task identity, project, position, location scans and attachments for
            // insertTaskDetailRecord.
            final TaskState state = new TaskState();
            state.setId(taskRecord.getId());
            state.setTaskId(taskRecord.getServerID());
            state.setRecordType(taskRecord.getType());
            state.setLastTempTaskDetailId(taskDetalId);
            state.setProject(selectedProject);
            state.setPosition(position);
            state.setLocationIdList(locationIdList);
            state.setLocationRecord(mLocationScanRecord);
            state.setAttachments(mAttachments);
            // Without a server id the qpiId comes from the QPI list row with this local _id; with
            // one, from the task row with that serverTaskId. Both read column 0 of the first row.
            if (AppUtils.isEmpty(taskRecord.getServerID())) {
                String[] proj = {
                        "qpiId"
                    };
                Cursor cursor = getContentResolver().query(QPIPhoneProvider.QPI_LIST_URI
                        , proj, "_id = ? ", new String[] {
                        String.valueOf(taskRecord.getId())
                }, null);
                cursor.moveToFirst();
                state.setQpiId(cursor.getString(0));
                cursor.close();
            } else {
                String[] proj = {
                        "qpiId"
                    };
                Cursor cursor = getContentResolver().query(QPIPhoneProvider.TASK_URI
                        , proj, "serverTaskId = ? ", new String[] {
                        String.valueOf(taskRecord.getServerID())
                }, null);
                cursor.moveToFirst();
                state.setQpiId(cursor.getString(0));
                cursor.close();
            }
            SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
            String account = sharedPreferences.getString("userAccount", null);
            String userName = sharedPreferences.getString("userName", "");
            // Checker fields are the logged-in user and re-checker fields the chosen person; the
            // remaining fields are copied from detail.
            final InspectionRecord records = new InspectionRecord();
            records.setServerTaskId(taskRecord.getServerID());
            records.setUserAccount(account);
            records.setCheckerAccount(account);
            records.setCheckerName(userName);
            records.setReCheckerAccount(mFollowUser.getUserAccount());
            records.setReCheckerAccountName(mFollowUser.getUserName());
            records.setReviewedUserId(detail.getReviewedUserId());
            records.setReviewedUserName(detail.getReviewedUserName());
            records.setRecord(detail.getRecord());
            records.setCheckType(detail.getCheckType());
            records.setDeadline(detail.getDeadline());
            records.setDevicePatrAddrIds(detail.getDevicePatrAddrIds());
            records.setConclusion(detail.getConclusion());
            records.setToPunishScore(detail.getToPunishScore());
            records.setPunishPerson(detail.getPunishPerson());
            records.setProblemTypeId(detail.getProblemTypeId());
            records.setProblemTypeName(detail.getProblemTypeName());
            records.setAttachments(detail.getAttachments());
            
            state.setQpiTaskDetailInfo(records);
            // The returned id is stored on the order as verificationId and is the serverTaskId
            // used below to link the task row to the order.
            mVerificationId = qpiProjectTaskUtil.insertTaskDetailRecord(state);
            ContentResolver mContentResolver = getContentResolver();
            // New local order id; the order code holds the "unupload" label and the definition the
            // "unassigned" label until upload or assignment change them.
            mRepairOrderId = AppUtils.generateUuid();
            String currDate = AppUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
            ContentValues value = new ContentValues();
            value.put("repairOrderId", mRepairOrderId);
            value.put("repairOrderCode", getString(R.string.unupload));
            value.put("verificationId", mVerificationId);
            value.put("cateId", cateId);
            value.put("cateName", cateName);
            value.put("categoryId", categoryId);
            value.put("categoryName", categoryName);
            value.put("location", location);
            value.put("buildLocation", buildLocation);
            value.put("receiptState", "0");
            value.put("definitionName", getString(R.string.unassigned));
            value.put("version", "");
            value.put("projectId", projectId);
            value.put("projectName", projectName);
            value.put("currId", currId);
            value.put("sourId", mUserId);
            value.put("sourName", mUserName);
            value.put("status", Integer.valueOf(1));
            value.put("submitDate", currDate);
            value.put("modifyTime", currDate);
            value.put("taskDesc", taskDesc);
            value.put("finder", mUserName);
            value.put("conPhone", conPhone);
            value.put("departId", departId);
            value.put("departName", departName);
            value.put("ownerId", mUserId);
            value.put("ownerName", mUserName);
            value.put("deviceId", "");
            value.put("currUserId", mUserId);
            // taskNature is "0" only for user type "1"; e.g. mFollowType 2 gives userType "2" and
            // taskNature "1".
            if ("1".equals(userType)) {
                value.put("taskNature", "0");
            } else {
                value.put("taskNature", "1");
            }
            value.put("checkedFlag", "1");
            mContentResolver.insert(QPIPhoneProvider.REPAIR_ORDER_URI, value);
            
            ContentValues taskValues = new ContentValues();
            taskValues.put("taskMaintainTaskId", mRepairOrderId);
            // Points the task row whose serverTaskId equals mVerificationId at the new order.
            mContentResolver.update(QPIPhoneProvider.TASK_URI, taskValues, "serverTaskId=?", new String[]{mVerificationId});
            
            ContentValues recordValue = new ContentValues();
            recordValue.put("repairRecordId", AppUtils.generateUuid());
            recordValue.put("repairOrderId", mRepairOrderId);
            recordValue.put("userId", mUserId);
            recordValue.put("userName", mUserName);
            recordValue.put("followId", currId);
            recordValue.put("followName", followName);
            recordValue.put("receiptState", "0");
            recordValue.put("actionId", "1");
            recordValue.put("actionName", getString(R.string.order));
            recordValue.put("submitDate", currDate);
            // The first record only flags whether attachments exist.
            if (mAttachments != null && mAttachments.size() > 0) {
                recordValue.put("attachments", "1");
            } else {
                recordValue.put("attachments", "0");
            }
            recordValue.put("status", Integer.valueOf(1));
            SharedPreferences preferences = QPIApplication.sharedPreferences;
            // sortNum is a counter in shared preferences; each record takes the stored value plus
            // one and writes it back, so the first record ever gets 0. E.g. stored 4 gives this
            // record 5 and stores 5.
            int sortNumValue = preferences.getInt("sortNum", -1);
            recordValue.put("sortNum", Integer.valueOf(sortNumValue + 1));
            recordValue.put("currUserId", mUserId);
            recordValue.put("recordDesc", getString(R.string.qi_dan));
        	recordValue.put("secondCateId", "");
        	recordValue.put("secondCateName", "");
        	recordValue.put("thirdCateId", "");
        	recordValue.put("thirdCateName", "");
        	recordValue.put("cateNumber", "");
        	recordValue.put("helpUserIds", "");
        	recordValue.put("extendInfo", "");
            mContentResolver.insert(QPIPhoneProvider.REPAIR_RECORD_URI, recordValue);
            // commit writes synchronously, so the second record's read below sees the new value.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("sortNum", sortNumValue + 1);
            editor.commit();

            // 分配
            if (!AppUtils.isEmpty(userType) && !"3".equals(userType)) {
                // The assignment record and order state update run only for a non-empty user type
                // other than "3"; a dispatch-center person leaves the order unassigned.
                String recordId = AppUtils.generateUuid();
                ContentValues recordItemValue = new ContentValues();
                recordItemValue.put("repairRecordId", recordId);
                recordItemValue.put("repairOrderId", mRepairOrderId);
                recordItemValue.put("userId", mUserId);
                recordItemValue.put("userName", mUserName);
                recordItemValue.put("followId", currId);
                recordItemValue.put("followName", followName);
                recordItemValue.put("receiptState", "1");
                recordItemValue.put("actionId", "9");
                recordItemValue.put("actionName", getString(R.string.send_order_text));
                recordItemValue.put("submitDate", currDate);
                recordItemValue.put("attachments", "0");
                recordItemValue.put("status", Integer.valueOf(1));
                // Re-read so the assignment record follows the first one; e.g. first 5, this one
                // 6.
                int _sortNumValue = preferences.getInt("sortNum", -1);
                recordItemValue.put("sortNum", Integer.valueOf(_sortNumValue + 1));
                recordItemValue.put("currUserId", mUserId);
                recordItemValue.put("recordDesc", getString(R.string.send_order_default));
            	recordItemValue.put("secondCateId", "");
            	recordItemValue.put("secondCateName", "");
            	recordItemValue.put("thirdCateId", "");
            	recordItemValue.put("thirdCateName", "");
            	recordItemValue.put("cateNumber", "");
            	recordItemValue.put("helpUserIds", "");
            	recordItemValue.put("extendInfo", "");
                mContentResolver.insert(QPIPhoneProvider.REPAIR_RECORD_URI, recordItemValue);
                SharedPreferences.Editor itemEditor = preferences.edit();
                itemEditor.putInt("sortNum", _sortNumValue + 1);
                itemEditor.commit();

                // Marks the order as waiting to be taken, matching only this order for the current
                // user.
                ContentValues updateValue = new ContentValues();
                updateValue.put("receiptState", "1");
                updateValue.put("definitionName", getString(R.string.wait_to_take_order));
                mContentResolver.update(QPIPhoneProvider.REPAIR_ORDER_URI, updateValue, "repairOrderId"
                        + "=? AND currUserId=?", new String[] {
                    mRepairOrderId, String.valueOf(mUserId)
                });
            }
            // Upload runs on its own thread so onPostExecute and finish do not wait on the
            // network; records are sent only when uploadRepairOrders returns 1.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    MaintainSyncTool mTool = new MaintainSyncTool(FollowActivity.this);
                    try {
                        // records are uploaded only after the order itself was uploaded
                        if (mTool.uploadRepairOrders(mRepairOrderId) == 1) {
                            mTool.uploadRepairRecords(mRepairOrderId);
                        }
                    } catch (Exception e) {
                        // On an exception the order is flagged with doHasRecordUpload 1 and a
                        // refresh broadcast is sent, so other screens can reload its state.
                        e.printStackTrace();
                        ContentValues orderValue = new ContentValues();
                        orderValue.put("doHasRecordUpload", Integer.valueOf(1));
                        getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, orderValue, "repairOrderId"
                                + "=? AND currUserId=?", new String[] {
                            mRepairOrderId, String.valueOf(mUserId)
                        });
                        Intent intent = new Intent("REFRESH DATA ACTION");
                        FollowActivity.this.sendBroadcast(intent);
                    }
                }
            });
            thread.start();
            return null;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            // Broadcasts a task refresh before finishing; the upload thread may still be running.
            AppUtils.sendRefreshTaskBroadcast(FollowActivity.this);
            // With flag false the caller receives the local task id (or -1) and mVerificationId;
            // otherwise only RESULT_OK.
            if (!flag) {
                Intent intent = new Intent();
                intent.putExtra("qpi id extra name", taskId);
                intent.putExtra("serverTaskId", mVerificationId);
                setResult(RESULT_OK, intent);
                FollowActivity.this.finish();
            } else {
                setResult(RESULT_OK);
                FollowActivity.this.finish();
            }
        }
    }

    /**
     * Caches the three text views of one item_follow row so recycled rows skip findViewById.
     */
    private static class UserViewHolder {
        public TextView userName;
        public TextView tvLast;
        public TextView tvWorkState;
    }

    /**
     * Shows mUsers with name, a two-state check label and a two-state work label; getItem returns
     * the position, so onItemClick reads users from mUsers directly.
     */
    private class UserListAdapter extends BaseAdapter {

        private Context mContext;
        private List<UserInfo2> users;

        public UserListAdapter(Context context, List<UserInfo2> users) {
            mContext = context;
            this.users = users;
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            UserViewHolder holder;
            // A new row is inflated only when no recycled view is offered; its holder is stored in
            // the view's tag.
            if (view == null) {
                holder = new UserViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.item_follow, null);
                holder.userName = (TextView) view.findViewById(R.id.tvContent);
                holder.tvLast = (TextView) view.findViewById(R.id.tv_last);
                holder.tvWorkState = (TextView) view.findViewById(R.id.tv_work_state);
                view.setTag(holder);
            } else {
                holder = (UserViewHolder) view.getTag();
            }
            UserInfo2 user = users.get(position);
            holder.userName.setText(user.getUserName());
            // lastCheckType "1" gets the blue label; any other value, null included, gets the gray
            // one.
            if ("1".equals(user.getLastCheckType())) {
                holder.tvLast.setTextColor(getResources().getColor(R.color.text_blue));
                holder.tvLast.setText("已签到");
            } else {
                holder.tvLast.setTextColor(getResources().getColor(R.color.text_gray));
                holder.tvLast.setText("未签到");
            }
            // workState "1" gets the orange background label; any other value gets green.
            if ("1".equals(user.getWorkState())) {
                holder.tvWorkState.setBackgroundResource(R.color.text_orange);
                holder.tvWorkState.setText("维修中");
            } else {
                holder.tvWorkState.setBackgroundResource(R.color.green);
                holder.tvWorkState.setText("空闲中");
            }
            return view;
        }

    }

    /**
     * Shows the group names from mPositions and highlights the row at mSelectedPosition.
     */
    private class ProjectListAdapter extends BaseAdapter {

        /**
         * Obtained lazily on the first inflate and reused afterwards.
         */
        private LayoutInflater inflater;

        @Override
        public int getCount() {
            return mPositions.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            TextView tvName = null;
            if (convertView == null) {
                if (inflater == null) {
                    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                view = inflater.inflate(R.layout.qpi_person_project_list_list_item, null);
                tvName = (TextView) view.findViewById(R.id.tv);
            } else {
                view = convertView;
                // A recycled row's tag is the TextView stored below when the row was first bound.
                tvName = (TextView) view.getTag();
            }
            int name = mPositions.get(position);
            // name is a string resource id, so setText resolves the localized group name.
            tvName.setText(name);
            tvName.setTag(name);
            view.setTag(tvName);
            // Both branches set the background because rows are recycled and may still carry the
            // highlight of another position.
            if (mSelectedPosition == position) {
                view.setBackgroundResource(R.color.project_list_view_selected_bg_color);
            } else {
                view.setBackgroundResource(R.drawable.qpi_person_project_text_item_bg);
            }
            return view;
        }

    }
    
    
}
