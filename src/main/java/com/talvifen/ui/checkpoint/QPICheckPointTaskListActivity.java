/*
 * Shows the tasks linked to one scanned check point for the current user and lets the user submit
 * location records or act on each task. onCreate normalizes the check point id and looks it up
 * among the user's duty locations. If it is found, it saves a scan and loads the tasks in the
 * background. If not, it resolves the address through RouteAddressLoader and opens the camera for
 * a temporary recording. LoadTaskListTask fills taskList, which TaskListAdapter renders; ticked
 * checkboxes gather tasks into updataTaskList, and onBtnRightClicked writes them through
 * TaskLocationDao. Row buttons and onActivityResult share request codes, so each child result
 * either refreshes the list, starts a temp recording or submits a pass record through
 * submitTaskRecord.
 */
package com.talvifen.ui.checkpoint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.checkpoint.CheckPointScanManager;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.AppUtils;
import com.talvifen.util.CheckPointNameTask;
import com.talvifen.util.checkpoint.TaskLocationDao;
import com.talvifen.model.ScanRecord;
import com.talvifen.model.QpiTask;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.InspectionDetail;
import com.talvifen.model.PatrolRecord;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPICorrectiveActivity;
import com.talvifen.ui.QPIPendingTaskDetailActivity;
import com.talvifen.ui.QPIRequestSatisfiedActivity;
import com.talvifen.ui.QPITempRecordingActivity;
import com.talvifen.ui.WebViewAutoActivity;
import com.talvifen.ui.task.RouteAddressLoader;
import com.talvifen.ui.task.MaintainTaskRecordManager;
import com.talvifen.ui.task.TaskState;
import com.talvifen.ui.customviews.QPIBottomMenuBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles row clicks to open task details, and receives CheckPointNameTask callbacks to set the
 * title.
 */
public class QPICheckPointTaskListActivity extends
        BaseFlingActivity implements AdapterView.OnItemClickListener,
        CheckPointNameTask.OnCheckPointLoadedListener {

    /**
     * IS_SHOW_ONLY gives a read-only view: it hides the submit button, bottom bar and checkboxes,
     * and stops location ids being passed on. IS_SAVE_ENABLE defaults to true and decides whether
     * opening a duty location saves a scan record.
     */
    public static final String IS_SHOW_ONLY = "IS_SHOW_ONLY";
    public static final String IS_SAVE_ENABLE = "IS_SAVE_ENABLE";

    private QPIBottomMenuBar bottomMenuBar;

    private String checkPointIdStr = "";
    private String checkPointId = "";

    private TextView tvTitle = null;
    private Button btnRight = null;

    private ListView listView = null;
    private BaseAdapter adapter = null;

    /**
     * Replaced on every load by LoadTaskListTask and read by position in the adapter, the checkbox
     * listener and onItemClick.
     */
    private ArrayList<QpiTask> taskList = null;
    private TaskLocationDao checkPointUtil = null;

    /**
     * updataTaskList holds the ticked tasks; it is created lazily and reset after a partial
     * submit. unCompulsoryRecordTaskList holds the server task ids of listed tasks whose
     * isCheckPointMustRecord is "0", and is reassigned after each load.
     */
    private ArrayList<QpiTask> updataTaskList = null;
    private ArrayList<String> unCompulsoryRecordTaskList = null;

    private boolean isShowOnly = false;
    /**
     * Comes from the "IS_DONE_TASK" extra. It switches the query to statuses '1' and '3', and
     * buildTaskList then keeps every matched task.
     */
    private boolean isDoneTask = false;
    private boolean isSaveToTrace = true;
    /**
     * Set when the id is not one of the user's duty locations and was resolved through
     * RouteAddressLoader; in that case the screen closes after the temp recording starts, or when
     * the camera is cancelled.
     */
    private boolean isUnAuthLocation = false;
    private String projectId = null;
    private String locationDetail = null;

    /**
     * Pass record built when the pass button is clicked and the camera is opened; onActivityResult
     * consumes it, and it is cleared when submitTaskRecord finishes.
     */
    private InspectionDetail mTaskrecord = null;

    /**
     * Set on any RESULT_OK child result so that the back button reports RESULT_OK to the caller.
     */
    private boolean isOperationTask = false;

    /**
     * Request codes for the detail and temp screens; they differ from 280 and from the
     * OperationTag values 271 to 274 that onActivityResult also checks.
     */
    public static final int REQUEST_TASK_DETAIL = 0x210;
    public static final int REQUEST_TEMP_ACTIVITY = 0x211;

    public static final String CHECK_POINT_ID = "CHECK_POINT_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        checkPointUtil = new TaskLocationDao(this);

        // Extras are read only when an intent is present; an empty check point id shows a toast
        // and ends the activity at once.
        Intent intent = getIntent();
        if (intent != null) {
            isShowOnly = intent.getBooleanExtra(IS_SHOW_ONLY, false);
            isDoneTask = intent.getBooleanExtra("IS_DONE_TASK", false);
            isSaveToTrace = intent.getBooleanExtra(IS_SAVE_ENABLE, true);
            checkPointIdStr = intent.getStringExtra(CHECK_POINT_ID);
            if (AppUtils.isEmpty(checkPointIdStr)) {
                Toast.makeText(this,
                        getResources().getString(R.string.non_existent_inspecting_address),
                        Toast.LENGTH_LONG).show();
                // Calls super.finish directly because the overridden finish reads btnRight, which
                // initViews has not set yet.
                super.finish();
                return;
            }
        }

        initViews();

        // Everything from the last "@" is stripped, then "@06" is appended: "A12@09" gives
        // checkPointId "A12" and checkPointIdStr "A12@06", and "A12" alone also becomes "A12@06".
        int index = checkPointIdStr.lastIndexOf("@");
        checkPointId = index == -1 ? checkPointIdStr : checkPointIdStr.substring(0, index);
        checkPointIdStr = checkPointId + "@06";

        // 加载设备部位名称
        if (loadCheckPointInfo(checkPointId)) {
            // A scan is saved only for editable visits with tracing enabled; loadCheckPointInfo
            // has already filled projectId and locationDetail for this call.
            if (!isShowOnly && isSaveToTrace) {
                recordCheckPoint(projectId, checkPointId, locationDetail);
            }

            loadTaskList();
        } else {
            // 通过设备ID查询设备档案
            btnRight.setVisibility(View.GONE);
            // If a record comes back, the title is marked as a non-duty location and the id fields
            // are replaced from the record. The camera then opens with request code 280. A null
            // record leaves the screen as it is.
            RouteAddressLoader routeAddressLoader = new RouteAddressLoader(this, isSaveToTrace, new RouteAddressLoader.RouteAddressListener() {
                @Override
                public void onRouteAddressLoaded(PatrolRecord addressBean) {
                    if (addressBean != null) {
                        tvTitle.setText(addressBean.getName() + "(" + "非职责地点" + ")");
                        projectId = addressBean.getProjectId();
                        locationDetail = addressBean.getLocationDetail();
                        checkPointId = addressBean.getId();
                        checkPointIdStr = checkPointId + "@06";

                        isUnAuthLocation = true;

                        //激活相机扫照片
                        Intent intent = new Intent(QPICheckPointTaskListActivity.this,
                                QPICameraActivity.class);
                        intent.putExtra("IS_VIDEO", false);
                        // For request code 280, onActivityResult sends RESULT_OK to
                        // startTempRecording, and any other result closes the screen while
                        // isUnAuthLocation is set.
                        startActivityForResult(intent, 280);
                    }
                }
            });

            // The loader receives the bare id with an "@09" suffix, not the "@06" form used
            // elsewhere.
            routeAddressLoader.execute2(new String[]{checkPointId + "@09"});
        }
    }

    /**
     * Must run before loadCheckPointInfo, which writes tvTitle, and before any load, because
     * applyTaskCursor toggles btnRight and notifies the adapter.
     */
    private void initViews() {
        // title bar.
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setText(R.string.submit);
        if (isShowOnly) {
            btnRight.setVisibility(View.GONE);
        }

        listView = (ListView) findViewById(R.id.listView);
        adapter = new TaskListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        bottomMenuBar = (QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);
        bottomMenuBar.setVisibility(View.VISIBLE);
        bottomMenuBar.disableFilterButton();
        bottomMenuBar.disableCategoryButton();

        if (isShowOnly) {
            bottomMenuBar.setVisibility(View.GONE);
        }

        // Bottom padding equal to the bar height keeps the last rows from sitting under the
        // visible menu bar.
        if (bottomMenuBar.getVisibility() == View.VISIBLE) {
            listView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_menu_bar_height));
        }
    }

    /**
     * Commas are removed from the location detail before the scan record is saved through the
     * CheckPointScanManager singleton; the fixed value 3 is passed on unchanged.
     */
    private void recordCheckPoint(String projectId, String devicePartrolCode, String equipmentPartName) {
        if (!AppUtils.isEmpty(equipmentPartName)) {
            equipmentPartName = equipmentPartName.replace(",", "");
        }
        CheckPointScanManager.getInstance().saveScanRecord(
                projectId,
                3,
                devicePartrolCode,
                equipmentPartName);
    }

    /**
     * Runs on the thread pool executor, so a refresh is not queued behind other AsyncTasks on the
     * default serial executor; each call starts a new LoadTaskListTask.
     */
    @SuppressLint("NewApi")
    private void loadTaskList() {
        new LoadTaskListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ================ common listener ==================
    public void onBtnBackClicked(View view) {
        if (isOperationTask) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * Writes each ticked task's device part addresses, coverage rate and scan times, together with
     * checkPointIdStr, through TaskLocationDao. Nothing is written when no task is ticked.
     */
    public void onBtnRightClicked(View view) {
        if (updataTaskList == null || updataTaskList.size() == 0) {
            Toast.makeText(this,
                    getResources().getString(R.string.choose_need_submit_task),
                    Toast.LENGTH_SHORT).show();
        } else {
            for (QpiTask task : updataTaskList) {
                // 更新得分点巡查轨迹
                checkPointUtil.updateTaskAddresses(task.getTaskId(),
                        task.getTaskDevicePartAddress(),
                        task.getSpaceCoverRate(),
                        checkPointIdStr,
                        task.getScanTimeAddress());
            }
            // 更新成功
            Toast.makeText(this,
                    getResources().getString(R.string.update_task_to_save_check_point_success),
                    Toast.LENGTH_SHORT).show();

            // Only counts are compared: 2 ticked out of 2 optional tasks hides the button and
            // closes without the dialog, while 1 of 2 clears the selection and reloads, so
            // buildTaskList applies its address filter again.
            if (updataTaskList.size() == unCompulsoryRecordTaskList.size()) {
                btnRight.setVisibility(View.GONE);

                finish();
            } else {
                updataTaskList = new ArrayList<QpiTask>();
                refreshTaskList();
            }
        }
    }

    @Override
    public void finish() {
        // A visible submit button means optional tasks may be unsaved. A non-cancelable dialog
        // then asks for confirmation, and OK goes to onReady. A hidden button finishes at once
        // with RESULT_OK.
        if (btnRight.getVisibility() == View.GONE) {
            setResult(Activity.RESULT_OK);
            super.finish();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.task_have_not_save_check_point);
            alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onReady();
                }
            });
            alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = alertDialog.create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Finishes through super.finish so that confirming the dialog does not re-enter the unsaved
     * check in finish.
     */
    @Override
    public void onReady() {
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any successful child result marks the screen as changed, whatever the request code.
        if (Activity.RESULT_OK == resultCode) {
            isOperationTask = true;

            if (requestCode == REQUEST_TASK_DETAIL
                    || requestCode == REQUEST_TEMP_ACTIVITY) {
                refreshTaskList();
            } else if (280 == requestCode) {
                // The camera returned photos for a location that is not a duty location; they are
                // attached to a new temp recording.
                startTempRecording(data);
            } else if (OperationTag.OPERATION_TYPE_SATISFIED == requestCode) {
                // For a view-only or done task, the pass button opened QPIRequestSatisfiedActivity
                // rather than the camera, so a refresh is all that is needed.
                if (isShowOnly || isDoneTask) {
                    refreshTaskList();
                } else {
                    // Each photo path goes through AppUtils.lockMediaFile, and paths for which it
                    // returns null are dropped. The pass record is then submitted with the
                    // remaining paths. If mTaskrecord is null, nothing is submitted.
                    ArrayList<String> takePhotoPathsSatisfied = new ArrayList<String>();
                    ArrayList<String> satisfiedTookPhotoPaths = data.getStringArrayListExtra("PHOTOS_KEY");
                    if (satisfiedTookPhotoPaths != null && satisfiedTookPhotoPaths.size() > 0) {
                        for (String photoPath : satisfiedTookPhotoPaths) {
                            File moveFile = AppUtils.lockMediaFile(photoPath);
                            if (moveFile != null) {
                                takePhotoPathsSatisfied.add(moveFile.getPath());
                            }
                        }
                    }
                    if (mTaskrecord != null) {
                        submitTaskRecord(mTaskrecord, takePhotoPathsSatisfied);
                    }
                }
            } else if (OperationTag.OPERATION_TYPE_CORRECTIVE == requestCode) {
                isOperationTask = true;
                refreshTaskList();
            }
        } else {
            // Cancelling the camera for a location that is not a duty location closes the screen;
            // the task list was never loaded on that path.
            if (requestCode == 280
                    && isUnAuthLocation) {
                finish();
            }
        }
    }

    /**
     * Tag attached to each row button, pairing the row's task with an operation; the operation
     * constants are also used as request codes so onActivityResult can tell which action returned.
     */
    private class OperationTag {
        public static final int OPERATION_TYPE_NULL = 271;
        public static final int OPERATION_TYPE_SATISFIED = 272;
        public static final int OPERATION_TYPE_CORRECTIVE = 273;
        public static final int OPERATION_TYPE_REVIEW = 274;

        public QpiTask task = null;
        public int operationType = OPERATION_TYPE_NULL;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A button without an OperationTag is ignored. A status that does not parse as an
            // integer is logged with the raw status and the click is dropped.
            OperationTag tag = (OperationTag) v.getTag();
            if (tag != null) {
                int operationType = tag.operationType;
                QpiTask task = tag.task;
                int status;
                try {
                    status = Integer.parseInt(task.getStatus());
                } catch (Exception e) {
                    Log.i("task log", task.getStatus());
                    e.printStackTrace();
                    return;
                }
                Intent intent = null;
                // The record takes the local table id, parsed as a long, and uses the server task
                // id for both the task id and the task detail id.
                InspectionDetail record = new InspectionDetail();
                record.setId(Long.parseLong(task.getId()));// 表ID
                record.setTaskId(task.getTaskId());// 服务端的任务ID
                record.setTaskDetailId(task.getTaskId());
                record.setScore(task.getScore());
                record.setStatus(status);
                record.setOriginalUserAccount(task.getOriginaluserAccount());// 检查人
                record.setSync(task.getSync());// 设置同步状态
                record.setTaskStatus(status);
                record.setQpiCode(task.getQpiCode());// 存储工单编号
                record.setProjectName(task.getProject());// 存储项目名称
                record.setCategorySubdivesion(task.getCategorySubdivesion());
                // Pass opens the camera for editable views and QPIRequestSatisfiedActivity
                // otherwise. Corrective opens QPICorrectiveActivity. Review opens a web page built
                // from the user id preference and checkPointId, started without asking for a
                // result.
                switch (operationType) {
                    case OperationTag.OPERATION_TYPE_SATISFIED:
                        record.setOperationType(1);
                        if (isShowOnly || isDoneTask) {
                            intent = new Intent(QPICheckPointTaskListActivity.this,
                                    QPIRequestSatisfiedActivity.class);
                        } else {
                            intent = new Intent(QPICheckPointTaskListActivity.this,
                                    QPICameraActivity.class);
                            intent.putExtra("IS_VIDEO", false);
                            intent.putExtra("locationName", tvTitle.getText().toString());
                            startActivityForResult(intent, OperationTag.OPERATION_TYPE_SATISFIED);
                            // The camera result only arrives in a later main-thread callback, so
                            // assigning the record after the start still happens before
                            // onActivityResult reads it.
                            mTaskrecord = record;
                            return;
                        }
                        break;
                    case OperationTag.OPERATION_TYPE_CORRECTIVE:
                        record.setOperationType(2);
                        intent = new Intent(QPICheckPointTaskListActivity.this,
                                QPICorrectiveActivity.class);
                        break;
                    case OperationTag.OPERATION_TYPE_REVIEW:
                        //跳转网页
                        intent = new Intent(QPICheckPointTaskListActivity.this, WebViewAutoActivity.class);
                        intent.putExtra("WEB_VIEW_TITLE", AppUtils.getResString(QPICheckPointTaskListActivity.this, R.string.review_scan_qrcode));
                        String webUrl = "http://203.0.113.10:5902/qpi/page/vendor/mobile/verification/LocationRectificationList.html" +
                                "?userId=" + QPIApplication.getPreference("userId", "") +
                                "&devicePartrolCode=" + checkPointId;
                        intent.putExtra("WEB_VIEW_URL", webUrl);
                        startActivity(intent);
                        return;
                }

                // Location ids are passed only for editable views and the project id only when it
                // is non-empty. The operation type is the request code, so the matching
                // onActivityResult branch runs.
                if (intent != null) {
                    if (!isShowOnly) {
                        intent.putExtra("QPI_LOCATION_IDS", checkPointIdStr);
                    }
                    String efPrjID = task.getProjectId();
                    if (!AppUtils.isEmpty(efPrjID)) {
                        intent.putExtra("QPI_PROJECT_ID_EXTRA", efPrjID);
                    }
                    intent.putExtra("QPI TASK RECORD EXTRA NAME", record);
                    startActivityForResult(intent, operationType);
                }
            }
        }
    };

    /**
     * Reads the activity's taskList directly, so each load has to be followed by
     * notifyDataSetChanged, which applyTaskCursor calls.
     */
    private class TaskListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater = null;

        public TaskListAdapter() {
            layoutInflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return taskList != null ? taskList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            if (taskList != null && taskList.size() > 0) {
                return taskList.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            public TextView tvCode; // 编号
            public TextView tvCategoryDescription; // 检查项
            public TextView tvEndDate; // 计划截止日期
            public View vLeftLine; // 左侧部分的竖线
            public TextView tvValue; // 得分值
            public TextView tvRate; // 巡查频率
            public CheckBox chkboxSubmitStatus;// 提交状态(是否选中提交)
            public Button btnSatisfied; // 合格
            public Button btnCorrective; // 整改
            public Button btnReView; // 复查
        }

        /**
         * chkbox选中状态变化监听
         */
        private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The tag is the row position set in getView. On tick, the task at that position
                // is added if it is not already present; on untick, it is removed. updataTaskList
                // therefore holds each task at most once by equals.
                int tag = Integer.parseInt(buttonView.getTag().toString());
                if (tag >= 0) {
                    QpiTask task = taskList.get(tag);
                    if (updataTaskList == null) {
                        updataTaskList = new ArrayList<QpiTask>();
                    }
                    if (isChecked) {
                        if (!updataTaskList.contains(task)) {
                            updataTaskList.add(task);
                        }
                    } else {
                        if (updataTaskList.contains(task)) {
                            updataTaskList.remove(task);
                        }
                    }
                }
            }
        };

        /**
         * The task being bound by the current getView call; it is overwritten on each bind.
         */
        private QpiTask task = null;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Each recycled row is inflated once, and its child views are cached in a ViewHolder
            // stored as the row's tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(
                        R.layout.main_task_list_item, null);
                holder = new ViewHolder();

                holder.tvCode = (TextView) convertView
                        .findViewById(R.id.tv_task_list_item_QPINumber);
                holder.tvCategoryDescription = (TextView) convertView
                        .findViewById(R.id.tv_task_list_item_Title);
                holder.tvEndDate = (TextView) convertView
                        .findViewById(R.id.tv_task_list_item_left);
                holder.vLeftLine = convertView
                        .findViewById(R.id.v_task_list_item_vertical_line_left);
                holder.tvValue = (TextView) convertView
                        .findViewById(R.id.tv_task_list_item_middle);
                holder.tvRate = (TextView) convertView
                        .findViewById(R.id.tv_task_list_item_right);
                holder.chkboxSubmitStatus = (CheckBox) convertView
                        .findViewById(R.id.chkbox_submit);
                holder.btnSatisfied = (Button) convertView
                        .findViewById(R.id.btn_task_list_item_qualified);
                holder.btnCorrective = (Button) convertView
                        .findViewById(R.id.btn_task_list_item_rectification);
                holder.btnReView = (Button) convertView
                        .findViewById(R.id.btn_task_list_item_review);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            task = taskList.get(position);
            // QPI编号
            holder.tvCode.setText(task.getQpiCode());
            holder.tvCode.setBackgroundResource(R.color.qpi_id_bg);
            // 检查项
            holder.tvCategoryDescription.setText(task.getCategorySubdivesion());
            holder.tvEndDate.setVisibility(View.VISIBLE);
            String endTime = task.getEndTime();
            // Keeps characters 5 to 9: a 16-character value shows the five characters after the
            // first five, and a 7-character value shows characters 5 and 6. Values of 5 characters
            // or fewer are shown whole.
            if (endTime != null && endTime.length() > 5) {
                endTime = endTime.substring(5, Math.min(10, endTime.length()));
            }
            holder.tvEndDate.setText(endTime);
            holder.vLeftLine.setVisibility(View.VISIBLE);
            // 得分值
            holder.tvValue.setText(task.getScore());

            // 巡查频率
            String value = task.getFrequece();
            holder.tvRate.setText(value);
            // A null frequency is replaced by the "nothing" string resource.
            if (value == null) {
                holder.tvRate.setText(R.string.nothing);
            }

            // The listener and tag are set before setChecked, so the listener fires for this row's
            // position. Restoring state from updataTaskList then only repeats an existing add or
            // remove.
            holder.chkboxSubmitStatus.setOnCheckedChangeListener(onCheckedChangeListener);
            holder.chkboxSubmitStatus.setTag(position);
            // Recycled rows keep the previous row's checked state, so it is restored from
            // updataTaskList. Must-record tasks ("1") show the pass button instead of a checkbox,
            // and optional tasks show the checkbox.
            if (isShowOnly) {
                holder.chkboxSubmitStatus.setVisibility(View.GONE);
            } else {
                if (updataTaskList != null && updataTaskList.contains(task)) {
                    holder.chkboxSubmitStatus.setChecked(true);
                } else {
                    holder.chkboxSubmitStatus.setChecked(false);
                }
                if (task.getIsCheckPointMustRecord().equals("1")) {
                    holder.chkboxSubmitStatus.setVisibility(View.GONE);
                    holder.btnSatisfied.setVisibility(View.VISIBLE);
                } else {
                    holder.chkboxSubmitStatus.setVisibility(View.VISIBLE);
                    holder.btnSatisfied.setVisibility(View.GONE);
                }
            }

            // New tags are created on every bind, so recycled buttons act on the current row's
            // task.
            OperationTag tagSatisfied = new OperationTag();
            tagSatisfied.operationType = OperationTag.OPERATION_TYPE_SATISFIED;
            tagSatisfied.task = task;
            holder.btnSatisfied.setTag(tagSatisfied);
            holder.btnSatisfied.setOnClickListener(onClickListener);

            OperationTag tagCorrective = new OperationTag();
            tagCorrective.operationType = OperationTag.OPERATION_TYPE_CORRECTIVE;
            tagCorrective.task = task;
            holder.btnCorrective.setTag(tagCorrective);
            holder.btnCorrective.setOnClickListener(onClickListener);

            // Status "3" hides all three action buttons and colors the code by sync state. Any
            // other status shows the corrective button, and in view-only mode also the pass
            // button. The review button's visibility is changed only in the status "3" branch.
            if (task.getStatus().equals(String.valueOf(3))) {
                holder.btnSatisfied.setVisibility(View.GONE);
                holder.btnCorrective.setVisibility(View.GONE);
                holder.btnReView.setVisibility(View.GONE);
                if (task.getSync().equals("1")) {
                    // 处于待同步状态
                    holder.tvCode.setBackgroundResource(R.color.qpi_id_unsync_bg);
                } else {
                    holder.tvCode.setBackgroundResource(R.color.qpi_id_bg);
                }
            } else {
                holder.btnCorrective.setVisibility(View.VISIBLE);
                if (isShowOnly) {
                    holder.btnSatisfied.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
    }

    /**
     * Opens the detail screen with the local table id parsed as a long; a parse failure is caught
     * and logged with the task's status. Location ids are passed only for editable views.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        QpiTask task = taskList.get(position);
        if (task != null) {
            try {
                // 跳转到任务详情页面
                Intent intent = new Intent(this, QPIPendingTaskDetailActivity.class);
                // 表Id
                intent.putExtra("qpi id extra name", Long.parseLong(task.getId()));

                if (!isShowOnly) {
                    intent.putExtra("QPI_LOCATION_IDS", checkPointIdStr);
                }

                startActivityForResult(intent, REQUEST_TASK_DETAIL);
            } catch (Exception e) {
                Log.i("task log", task.getStatus());
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the part name is used, as the title; the organisation and part ids are ignored.
     */
    @Override
    public void onCheckPointLoaded(String orgId, String eqPartId, String eqPartName) {
        tvTitle.setText(eqPartName);
    }

    /**
     * Photo paths from the camera result go through AppUtils.lockMediaFile, and null returns are
     * dropped before the temp recording screen receives the list.
     */
    private void startTempRecording(Intent intent) {
        Intent tempActivityIntent = null;

        ArrayList<String> tempAttachmentsList = new ArrayList<String>();
        ArrayList<String> tempRecordingTookPhotoPaths = intent.getStringArrayListExtra("PHOTOS_KEY");
        if (tempRecordingTookPhotoPaths != null && tempRecordingTookPhotoPaths.size() > 0) {
            for (String photoPath : tempRecordingTookPhotoPaths) {
                File moveFile = AppUtils.lockMediaFile(photoPath);
                if (moveFile != null) {
                    tempAttachmentsList.add(moveFile.getPath());
                }
            }
        }

        // Both onCreate and the route loader set checkPointIdStr to a value ending in "@06", so
        // this check passes once either has run.
        if (checkPointIdStr.contains("@")) {
            tempActivityIntent = new Intent();
            tempActivityIntent.setClass(QPICheckPointTaskListActivity.this,
                    QPITempRecordingActivity.class);
            tempActivityIntent.putExtra("isFromCamera",
                    intent.getBooleanExtra("isFromCamera", false));
            tempActivityIntent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME",
                    tempAttachmentsList);
            tempActivityIntent.putExtra("QPI_LOCATION_IDS", checkPointIdStr);
            tempActivityIntent.putExtra("QPI_LOCATION_DETAIL", locationDetail);
            startActivityForResult(tempActivityIntent, REQUEST_TEMP_ACTIVITY);

            // For a location that is not a duty location, the screen closes right after launching
            // the temp screen; btnRight was hidden in onCreate, so finish does not prompt.
            if (isUnAuthLocation) {
                finish();
            }
        }
    }

    /**
     * 刷新任务列表
     */
    protected void refreshTaskList() {
        // Starts a fresh background load; the checkbox selection is kept unless the caller resets
        // it.
        loadTaskList();
    }

    /**
     * 查询当前用户的职责地点，找到时设置标题、项目ID和地点详情
     */
    private boolean loadCheckPointInfo(String dutyLocationId) {
        // Matches the stored user id preference and the location id. The cursor is closed whether
        // or not a row is found, and a null cursor or no row returns false, which sends onCreate
        // to the route address path.
        String[] selectionArgs = {QPIApplication.getPreference("userId", ""), dutyLocationId};
        Cursor cursor = getContentResolver().query(QPIPhoneProvider.QPI_DUTY_LOCATION_URI,
                null, "userId=? AND dutyLocationId=?", selectionArgs, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                String locationName = cursor.getString(cursor.getColumnIndex("dutyLocationName"));
                projectId = cursor.getString(cursor.getColumnIndex("projectId"));
                locationDetail = cursor.getString(cursor.getColumnIndex("locationDetail"));
                tvTitle.setText(locationName);
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * The query runs in the background, and the list is built and bound on the main thread in
     * onPostExecute. Each instance collects the optional task ids of its own load before handing
     * them to the activity.
     */
    private class LoadTaskListTask extends
            AsyncTask<Void, Integer, Cursor> {

        /**
         * Server task ids of listed optional tasks from this load; applyTaskCursor assigns the
         * list to unCompulsoryRecordTaskList.
         */
        private ArrayList<String> unCompulsoryRecordTaskIds;

        public LoadTaskListTask() {
            unCompulsoryRecordTaskIds = new ArrayList<String>();
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            return queryTaskCursor();
        }

        @Override
        protected void onPostExecute(Cursor c) {
            applyTaskCursor(c);
        }

        /**
         * The user id, check point id and account go in as arguments, and the status and sync
         * lists are inlined. Both modes require taskFrom '0' and a close status that is null or
         * not '1'/'2', and results are sorted by status, then end time.
         */
        protected Cursor queryTaskCursor() {
            String userId = QPIApplication.getPreference("userId", "");
            String userAccount = QPIApplication.getPreference("userAccount", "");
            ArrayList<String> selectionArgs = new ArrayList<String>();
            String selection = "qpi_duty_location.userId=?"
                    + " AND qpi_duty_location.dutyLocationId=?";
            selectionArgs.add(userId);
            selectionArgs.add(checkPointId);

            String valuesString;
            String values;
            // Done mode adds a LIKE filter: checkPointId "A12" gives "%,A12@06%". Its empty sync
            // list makes "NOT IN ()", which SQLite accepts and which excludes nothing. Pending
            // mode keeps status '1' and excludes sync '3' and '4'.
            if (isDoneTask) {
                selection += " AND qpi_task.taskDevicePatrAddrIds LIKE ? ";
                selectionArgs.add("%," + checkPointId + "@06%");
                valuesString = " '1' , '3' ";
                values = "";
            } else {
                valuesString = " '1'";
                values = " '3',  '4' ";
            }

            selection += " AND qpi_task.userAccount = ?"
                    + " AND qpi_task.taskFrom='0'"
                    + " AND qpi_task.status IN (" + valuesString + ")"
                    + " AND (qpi_task.taskCloseStatus NOT IN ( '1','2') OR qpi_task.taskCloseStatus IS NULL )"
                    + " AND qpi_task.sync NOT IN (" + values + ")";
            selectionArgs.add(userAccount);

            String sortOrder = "qpi_task.status ASC, qpi_task.endTime asc";
            return getContentResolver().query(QPIPhoneProvider.TASK_DUTY_LOCATION_URI,
                    null, selection, selectionArgs.toArray(new String[0]), sortOrder);
        }

        /**
         * The cursor is closed after the list is built, and a null list becomes an empty one. The
         * submit button shows only for editable views with at least one task and at least one
         * optional task.
         */
        protected void applyTaskCursor(Cursor cursor) {
            super.onPostExecute(cursor);
            taskList = buildTaskList(cursor);
            if (cursor != null) {
                cursor.close();
            }

            if (taskList == null) {
                taskList = new ArrayList<QpiTask>();
            }
            adapter.notifyDataSetChanged();
            unCompulsoryRecordTaskList = unCompulsoryRecordTaskIds;
            if (taskList.size() > 0 && !isShowOnly
                    && unCompulsoryRecordTaskList.size() > 0) {
                btnRight.setVisibility(View.VISIBLE);
            } else {
                btnRight.setVisibility(View.GONE);
            }
        }

        /**
         * Returns null for a null or empty cursor. A row whose serverTaskId was already seen is
         * skipped, so only the first row per task is used.
         */
        private ArrayList<QpiTask> buildTaskList(Cursor c) {
            if (c != null && c.getCount() > 0) {
                ArrayList<String> taskIdList = new ArrayList<String>();
                ArrayList<QpiTask> taskList = new ArrayList<QpiTask>();
                QpiTask task;
                String taskId;
                String qpiId;
                ContentResolver cr = getContentResolver();
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    taskId = c.getString(c.getColumnIndex("serverTaskId"));
                    qpiId = c.getString(c.getColumnIndex("qpiId"));
                    if (!taskIdList.contains(taskId)) {
                        taskIdList.add(taskId);
                        task = new QpiTask();
                        task.setQpiId(qpiId);
                        task.setTaskId(taskId);
                        task.setScore(c.getString(c.getColumnIndex("score")));
                        task.setEndTime(c.getString(c.getColumnIndex("endTime")));
                        task.setStartTime(c.getString(c.getColumnIndex("startTime")));
                        task.setStatus(c.getString(c.getColumnIndex("status")));
                        task.setSync(c.getString(c.getColumnIndex("sync")));
                        task.setOriginaluserAccount(c.getString(c.getColumnIndex("originaluserAccount")));
                        task.setFrequece(c.getString(c.getColumnIndex("frequece")));
                        task.setId(c.getString(c.getColumnIndex("_id")));
                        task.setProject(c.getString(c.getColumnIndex("project")));
                        task.setProjectId(c.getString(c.getColumnIndex("projectId")));

                        String devicePartAddress = c.getString(c.getColumnIndex("taskDevicePatrAddrIds"));
                        task.setTaskDevicePartAddress(devicePartAddress);
                        task.setScanTimeAddress(c.getString(c.getColumnIndex("scanTimeAddress")));

                        String taskRate = c.getString(c.getColumnIndex("taskCoverageRate"));
                        double coverageRate = 0;
                        // An empty or non-numeric coverage rate leaves the rate at 0.
                        if (!AppUtils.isEmpty(taskRate)) {
                            try {
                                coverageRate = Double.parseDouble(taskRate);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        task.setSpaceCoverRate(coverageRate);
                        task.setIsCheckPointMustRecord(c.getString(c.getColumnIndex("isCheckPointMustRecord")));

                        // If the QPI list has a row for this qpiId, its category, score and code
                        // replace the values from the joined cursor; the score from the task row
                        // is overwritten.
                        String selection = "qpiId=?";
                        String[] selectionArg = new String[]{qpiId};
                        Cursor qpiCursor = cr.query(QPIPhoneProvider.QPI_LIST_URI,
                                new String[]{"qpiId",
                                        "categorySubdivesion",
                                        "score",
                                        "qpiCode"},
                                selection, selectionArg, null);
                        if (qpiCursor != null) {
                            qpiCursor.moveToFirst();
                            if (!qpiCursor.isAfterLast()) {
                                task.setCategorySubdivesion(qpiCursor.getString(qpiCursor.getColumnIndex("categorySubdivesion")));
                                task.setScore(qpiCursor.getString(qpiCursor.getColumnIndex("score")));
                                task.setQpiCode(qpiCursor.getString(qpiCursor.getColumnIndex("qpiCode")));
                            }
                            qpiCursor.close();
                        }


                        // Done mode keeps every task. Pending mode appends a trailing comma and
                        // keeps a task only if ",<checkPointIdStr>," is absent: ",B7@06,A12@06"
                        // becomes ",B7@06,A12@06,", which contains ",A12@06,", so that task is
                        // left out for A12. A null address list drops the task.
                        if (isDoneTask) {
                            taskList.add(task);
                        } else {
                            if (devicePartAddress != null && !devicePartAddress.endsWith(",")) {
                                devicePartAddress += ",";
                            }

                            if (devicePartAddress != null && !devicePartAddress.contains("," + checkPointIdStr + ",")) {
                                taskList.add(task);
                                // Only optional ("0") tasks that stay in the list count towards
                                // the submit button and the close-after-submit comparison.
                                if (task.getIsCheckPointMustRecord().equals("0")) {
                                    unCompulsoryRecordTaskIds.add(taskId);
                                }
                            }
                        }
                    }

                    c.moveToNext();
                }

                return taskList;
            }

            return null;
        }
    }

    /**
     * Saves a pass record for one task, with the given attachments, through
     * MaintainTaskRecordManager, then reloads the list. The progress dialog is shown before the
     * work and dismissed in onPostExecute.
     */
    private void submitTaskRecord(final InspectionDetail passRecord, final ArrayList<String> attchmentList) {

        new AsyncTask<Void, Void, String>() {

            String serverId;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgressDialogById(
                        QPICheckPointTaskListActivity.this,
                        R.string.please_wait_for_a_sec,
                        R.string.submit_task,
                        true,
                        false,
                        progressDialog);
            }

            @Override
            protected String doInBackground(
                    Void... params) {
                //保存一些需要同步的任务信息
                TaskState ts = new TaskState();
                ts.setId(passRecord.getId());
                ts.setTaskId(passRecord.getTaskId());
                ts.setRecordType(passRecord.getOperationType());
                // Looks for a task detail row for this server task with sync '2'; the first row's
                // serverTaskDetailId becomes the last temp detail id.
                String selectionDetail = "serverTaskId = '" + passRecord.getTaskId()
                        + "' AND sync = '2'";
                Cursor cursor = getContentResolver().query(QPIPhoneProvider.TASK_DETAIL_URI,
                        new String[]{"serverTaskDetailId"},
                        selectionDetail,
                        null,
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        ts.setLastTempTaskDetailId(cursor.getString(0));
                    }
                    cursor.close();
                }
                // The location list and the ScanRecord carry only the bare checkPointId, without
                // the "@06" suffix.
                ArrayList<String> devicePartParts = new ArrayList<String>();
                devicePartParts.add(checkPointId);
                ts.setLocationIdList(devicePartParts);

                ScanRecord checkRecord = new ScanRecord();
                checkRecord.setCheckPointId(checkPointId);
                ts.setLocationRecord(checkRecord);

                ts.setAttachments(attchmentList);

                // Coverage is checked before the record is saved, so the flag reflects the state
                // before this pass.
                boolean isFullRate = checkPointUtil.isSpaceCoverageReached(passRecord.getTaskId());
                ts.setReachCoverageRate(isFullRate);

                String userAccount = QPIApplication.getPreference("userAccount", null);
                String userName = QPIApplication.getPreference("userName", null);
                InspectionRecord tr = new InspectionRecord();
                tr.setServerTaskId(passRecord.getTaskId());
                tr.setUserAccount(userAccount);
                tr.setSubmitterAccount(userAccount);
                tr.setUserName(userName);
                tr.setLatitude("");
                tr.setLongitude("");
                // The description wraps the current title, and the result is a fixed text; the
                // other rectify, review and location fields are empty strings.
                tr.setDescription("符合要求("
                        + tvTitle.getText().toString() + ")");
                tr.setRectifyContent("");
                tr.setRectifyDeadline("");
                tr.setRectifyUserAccount("");
                tr.setResult("合格");
                tr.setRemark("");
                tr.setReviewContent("");
                tr.setReviewTime("");
                tr.setReviewUserAccount("");
                tr.setAttachmentIds("");
                tr.setLocation("");
                ts.setQpiTaskDetailInfo(tr);

                ts.setShouldFinish(true);

                MaintainTaskRecordManager community = new MaintainTaskRecordManager(
                        QPICheckPointTaskListActivity.this);
                // The fixed value 276 is passed on unchanged. The returned serverId drives
                // auto-completion, the log lines and the remaining address lookup in
                // onPostExecute.
                serverId = community.saveTaskStatusUpdate(ts, 276);

                // 更新得分点巡查轨迹
                if (checkPointUtil.autoCompleteTask(serverId)) {
                    // 更新成功,达到空间覆盖率并自动完成
                    UserActionLog.log("XMHC", "Storage", "扫码后列表:任务 " + serverId + " 进行了合格,达到空间覆盖率并完成");
                } else {
                    // 更新成功
                    UserActionLog.log("XMHC", "Storage", "扫码后列表:任务 " + serverId + " 进行了合格，未达到空间覆盖率");
                }
                return null;
            }

            @Override
            protected void onPostExecute(String failIds) {
                // mTaskrecord is cleared so that a later camera result cannot submit the same
                // record again.
                mTaskrecord = null;
                progressDialog.dismiss();
                // If any addresses remain for the task, a toast shows their count appended to the
                // to-do text.
                List<?> addressList = checkPointUtil.getRemainingAddresses(serverId, true);
                if (addressList != null && addressList.size() > 0) {
                    int taskSize = addressList.size();
                    String todoTask = AppUtils.getResString(QPICheckPointTaskListActivity.this, R.string.task_todo_point_count);
                    Toast.makeText(QPICheckPointTaskListActivity.this, todoTask + taskSize, Toast.LENGTH_SHORT).show();
                }
                refreshTaskList();
            }

            // Declared after its use in onPreExecute but initialized when the task object is
            // built, so showProgressDialogById receives null there and its return value is stored.
            private ProgressDialog progressDialog = null;
        }.execute();
    }
}
