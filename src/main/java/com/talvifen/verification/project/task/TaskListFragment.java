/*
 * Shows a list of tasks loaded in the background by TaskQueryHelper, with the list type read from
 * the fragment arguments. onCreateView reads the type, builds an empty list and its adapter, and
 * calls updateTitle, which sets the title and starts loadTasks. loadTasks refills mTaskList on the
 * UI thread and tells the adapter. Tapping a row opens the task detail. Each row's satisfied and
 * corrective buttons carry their task as a tag, and handleItemAction looks up the colleague
 * relationship and opens the matching screen with an InspectionDetail. An OK result from any of
 * these screens reloads the list.
 */
package com.talvifen.verification.project.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.InspectionDetail;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.ui.QPICorrectiveActivity;
import com.talvifen.ui.QPIPendingTaskDetailActivity;
import com.talvifen.ui.QPIRequestSatisfiedActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.verification.data.TaskQueryHelper;
import com.talvifen.verification.data.model.QPITaskInfoBean;
import com.selnedor.util.NoticeLogger;

import java.util.ArrayList;
import java.util.List;

public class TaskListFragment extends Fragment {
    public static final String PROJECT_TASK_LIST_KEY = "PROJECT_TASK_LIST_KEY";

    /**
     * List types. Only PENDING_TASK and UNRELATED_PENDING_TASK set a title and run a query. Every
     * other type keeps the layout's title and shows an empty list.
     */
    public static final int PENDING_TASK = 0;
    public static final int DRAFT_TASK = 1;
    public static final int DONE_TASK = 2;
    public static final int ALL_TASK = 3;
    public static final int CLOSED_TASK = 4;
    public static final int UNRELATED_PENDING_TASK = 5;

    private Context mContext;
    /**
     * A mutable instance field despite its upper-case name. onCreateView sets it from the
     * arguments.
     */
    private int TASK_LIST_TYPE = PENDING_TASK;

    /**
     * Request codes. An OK result for any of the four reloads the list.
     */
    private static final int REQUEST_TEMP_ACTIVITY = 0x0210;
    private static final int REQUEST_TASK_DETAIL_ACTIVITY = 0x0110;// 任务详情
    private static final int REQUEST_QPI_SATISFIED_ACTIVITY = 0x0112;// 合格
    private static final int REQUEST_QPI_CORRECTIVE_ACTIVITY = 0x0113;// 整改

    private LayoutInflater layoutInflater = null;

    private TextView tvTitle;
    private ListView mListView;
    private TaskAdapter mTaskAdapter;
    /**
     * The adapter's backing list. It is created once in initViews and then only cleared and
     * refilled in onPostExecute2 on the UI thread, so the positions used by getView and
     * onItemClick match the count the adapter reported.
     */
    private List<QPITaskInfoBean> mTaskList = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = this.getActivity();
        layoutInflater = LayoutInflater.from(mContext);
        // 获得任务列表类型，默认为待办任务
        Bundle args = getArguments();
        // The creator must supply the arguments. When the key is missing, the type falls back to
        // PENDING_TASK.
        TASK_LIST_TYPE = args.getInt(PROJECT_TASK_LIST_KEY, PENDING_TASK);

        // 创建视图
        View rootView = inflater.inflate(
                R.layout.fragment_project_task_list, container,
                false);
        initViews(rootView);
        // Must come after initViews, because updateTitle starts the load whose result fills
        // mTaskList and uses the adapter, and initViews creates both.
        updateTitle();
        NoticeLogger.infoWithTag(PROJECT_TASK_LIST_KEY, "onCreateView");
        return rootView;
    }

    private void updateTitle() {
        if (TASK_LIST_TYPE == PENDING_TASK) {
            tvTitle.setText(R.string.pending_task);
        } else if (TASK_LIST_TYPE == UNRELATED_PENDING_TASK) {
            tvTitle.setText(R.string.pending_task);
        }
        reloadTasks();
    }

    private void reloadTasks() {
        loadTasks();
    }

    /**
     * 初始化View
     */
    private void initViews(View rootView) {
        tvTitle = (TextView) rootView.findViewById(com.talvifen.pn.R.id.tvTitle);
        this.mTaskList = new ArrayList<QPITaskInfoBean>();
        mListView = (ListView) rootView.findViewById(com.talvifen.pn.R.id.listView);
        mTaskAdapter = new TaskAdapter();
        mListView.setAdapter(mTaskAdapter);
        mListView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * 条目点击事件
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The click position indexes mTaskList directly, and the same list backs the adapter.
            QPITaskInfoBean taskBean = mTaskList.get(position);
            if (taskBean != null) {
                Intent intent = new Intent(mContext, QPIPendingTaskDetailActivity.class);
                String extraKey = "QPI TASK ID EXTRA NAME";
                intent.putExtra(extraKey, taskBean.getServerTaskId());

                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                TaskListFragment.this.startActivityForResult(intent, REQUEST_TASK_DETAIL_ACTIVITY);
            }
        }
    };

    /**
     * Adapter
     */
    private class TaskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTaskList != null ? mTaskList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for an empty list. A position past the end of a non-empty list throws.
            return mTaskList != null && mTaskList.size() > 0 ? mTaskList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Views are looked up once per new row and kept in a ViewHolder in the tag, so
                // recycled rows reuse them.
                convertView = layoutInflater.inflate(
                        R.layout.main_task_list_item,
                        null);
                holder = new ViewHolder();
                holder.tvCode = (TextView) convertView.findViewById(com.talvifen.pn.R.id.tv_task_list_item_QPINumber);
                holder.tvCategoryDescription = (TextView) convertView.findViewById(com.talvifen.pn.R.id.tv_task_list_item_Title);
                holder.tvEndDate = (TextView) convertView.findViewById(com.talvifen.pn.R.id.tv_task_list_item_left);
                holder.vLeftLine = convertView.findViewById(com.talvifen.pn.R.id.v_task_list_item_vertical_line_left);
                holder.tvValue = (TextView) convertView.findViewById(com.talvifen.pn.R.id.tv_task_list_item_middle);
                holder.tvRate = (TextView) convertView.findViewById(com.talvifen.pn.R.id.tv_task_list_item_right);
                holder.chkboxSubmitStatus = (CheckBox) convertView.findViewById(com.talvifen.pn.R.id.chkbox_submit);
                holder.btnSatisfied = (Button)convertView.findViewById(com.talvifen.pn.R.id.btn_task_list_item_qualified);
                holder.btnCorrective = (Button)convertView.findViewById(com.talvifen.pn.R.id.btn_task_list_item_rectification);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            QPITaskInfoBean taskBean = mTaskList.get(position);

            holder.tvCode.setText(taskBean.getQpiCode());
            holder.tvCategoryDescription.setText(taskBean.getCategorySubdivesion());
            holder.tvEndDate.setVisibility(View.VISIBLE);
            String endDateString = taskBean.getEndTime();
            String midString = endDateString;
            // Keeps characters 5 to 9, for example "MM-dd" out of "yyyy-MM-dd HH:mm". Values of
            // five characters or fewer are shown whole; values shorter than ten characters keep
            // everything from character 5 onwards.
            if(endDateString != null && endDateString.length() > 5){
            	midString = endDateString.substring(5, Math.min(10, endDateString.length()));
            }
            holder.tvEndDate.setText(midString);
            
            holder.vLeftLine.setVisibility(View.VISIBLE);

            holder.tvValue.setText(taskBean.getScore());
            String rateString = taskBean.getFrequece();
            holder.tvRate.setText(rateString);
            // A null frequency shows the nothing string instead of an empty label.
            if(rateString == null){
            	holder.tvRate.setText(R.string.nothing);
            }
            
            // Tags are set again on every bind because rows are recycled. One shared listener
            // reads the tag to find the row's task.
            holder.btnSatisfied.setTag(taskBean);
            holder.btnSatisfied.setOnClickListener(onClickListener);
            holder.btnCorrective.setTag(taskBean);
            holder.btnCorrective.setOnClickListener(onClickListener);

            if (TASK_LIST_TYPE == DRAFT_TASK || TASK_LIST_TYPE == DONE_TASK || TASK_LIST_TYPE == ALL_TASK
                    || TASK_LIST_TYPE != CLOSED_TASK) {
            }
            return convertView;
        }

        private View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Buttons without a task tag are ignored.
                QPITaskInfoBean bean = (QPITaskInfoBean)v.getTag();
                if(bean != null) {
                    handleItemAction(bean, v);
                }
            }
        };

        public class ViewHolder {
            public TextView tvCode;
            public TextView tvCategoryDescription;
            public TextView tvEndDate;
            public View vLeftLine;
            public TextView tvValue;
            public TextView tvRate;
            public CheckBox chkboxSubmitStatus;
            public Button btnReView;
            public Button btnSatisfied;
            public Button btnCorrective;

        }
    }
    
    /**
     * userRelation stays "" when the task has no last follow-up account or no colleague row
     * matches. Only the satisfied branch passes it on.
     */
    private void handleItemAction(QPITaskInfoBean taskBean, View focusedView) {
        String userRelation = "";
        String userAccount = taskBean.getLastFollowUpAccount();
        if (!AppUtils.isEmpty(userAccount)) {
            String userId = QPIApplication.getPreference(
                    "userId", "");
            // Matches the follow-up account and the signed-in userId stored in preferences, which
            // defaults to "".
            Cursor cursor = mContext
                    .getContentResolver()
                    .query(QPIPhoneProvider.COLLEAGUE_URI,
                            null,
                            "userAccount=? and userId=?",
                            new String[] { userAccount, userId }, null);

            cursor.moveToFirst();
            // Because of the break, this loop reads at most the first matching row.
            while (!cursor.isAfterLast()) {
                userRelation = cursor.getString(cursor
                        .getColumnIndex("relationship"));
                break;
            }
            cursor.close();
        }
        // The button id chooses the screen. Satisfied sets inspection type 1 and corrective sets
        // type 2.
        if(focusedView.getId() == R.id.btn_task_list_item_qualified) {
            InspectionDetail inspectionDetail = new InspectionDetail();
            inspectionDetail.setInspectionType(1);
            inspectionDetail.setServerID(taskBean.getServerTaskId());

            String taskStatusStr = taskBean.getStatus();
            // The status must be integer text, because Integer.valueOf throws
            // NumberFormatException otherwise. The value is used both as preType and as the task
            // type.
            int taskStatus = Integer.valueOf(taskStatusStr);

            inspectionDetail.setPreType(taskStatus);
            inspectionDetail.setOriUser(taskBean.getOriginaluserAccount());

            inspectionDetail.setSync(taskBean.getSync());
            inspectionDetail.setQpiTaskType(taskStatus);
            inspectionDetail.setProjectName(taskBean.getProject());
            Intent intent = new Intent(mContext, QPIRequestSatisfiedActivity.class);
            String relationKey = "QPI_TASK_RELATIONSHIP_EXTRA_NAME";
            intent.putExtra("QPI TASK RECORD EXTRA NAME", inspectionDetail);
            intent.putExtra(relationKey, userRelation);
            intent.putExtra("QPI_PROJECT_ID_EXTRA", taskBean.getProjectId());
            intent.putExtra("QPI_TASK_SHOULD_FINISH", true);
            intent.putExtra("QPI TASK FROM EXTRA NAME", "0");
            startActivityForResult(intent,
                    REQUEST_QPI_SATISFIED_ACTIVITY);
            // The activity sets the enter animation for the screen just started.
            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

        } else if (focusedView.getId() == R.id.btn_task_list_item_rectification){
            InspectionDetail inspectionDetail = new InspectionDetail();
            inspectionDetail.setInspectionType(2);

            inspectionDetail.setServerID(taskBean.getServerTaskId());

            String taskStatusStr = taskBean.getStatus();
            int taskStatus = Integer.valueOf(taskStatusStr);

            inspectionDetail.setPreType(taskStatus);
            inspectionDetail.setOriUser(taskBean.getOriginaluserAccount());

            inspectionDetail.setSync(taskBean.getSync());

            inspectionDetail.setQpiTaskType(taskStatus);
            inspectionDetail.setProjectName(taskBean.getProject());

            Intent intent = new Intent(mContext, QPICorrectiveActivity.class);

            intent.putExtra("QPI TASK RECORD EXTRA NAME",
                    inspectionDetail);

            intent.putExtra("QPI_PROJECT_ID_EXTRA", taskBean.getProjectId());

            // The corrective screen gets QPI_TASK_SHOULD_ASSIGN in place of QPI_TASK_SHOULD_FINISH
            // and gets no relationship extra.
            intent.putExtra("QPI_TASK_SHOULD_ASSIGN", true);
        
            intent.putExtra("QPI TASK FROM EXTRA NAME", "0");
            
            startActivityForResult(intent, REQUEST_QPI_CORRECTIVE_ACTIVITY);
            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    private void loadTasks() {
        // Background work here
        new BackgroundTask<Void,Boolean>(){
            // Written in doInBackground2 and read in onPostExecute2. It stays null for list types
            // that have no query.
            List<QPITaskInfoBean> taskInfoList;
            @Override
            protected void onPreExecute2() {

            }

            @Override
            protected Boolean doInBackground2(Void... parms) {
                TaskQueryHelper queryHelper = new TaskQueryHelper(mContext);
                if (TASK_LIST_TYPE == PENDING_TASK) {
                    taskInfoList = queryHelper.getTaskInfoList(null);
                }  else if (TASK_LIST_TYPE == UNRELATED_PENDING_TASK) {
                    taskInfoList = queryHelper.getTaskInfoListWithoutLocation();
                }
                return null;
            }

            @Override
            protected void onPostExecute2(Boolean result) {
                // Clearing and then adding replaces the whole contents. A null result leaves the
                // list empty.
                mTaskList.clear();
                if (taskInfoList != null) {
                    mTaskList.addAll(taskInfoList);
                }
                // The adapter must be told after the change, otherwise it keeps the count from
                // before.
                mTaskAdapter.notifyDataSetChanged();
            }
        }.execute2();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // Results other than RESULT_OK change nothing, and each of the four request codes triggers
        // the same reload.
        if (resultCode == Activity.RESULT_OK) {
            if (REQUEST_QPI_SATISFIED_ACTIVITY == requestCode
                    || REQUEST_QPI_CORRECTIVE_ACTIVITY == requestCode) {
                reloadTasks();
            } else if (REQUEST_TASK_DETAIL_ACTIVITY == requestCode) {
                reloadTasks();
            } else if (REQUEST_TEMP_ACTIVITY == requestCode) {
                reloadTasks();
            }
        }
    }


}
