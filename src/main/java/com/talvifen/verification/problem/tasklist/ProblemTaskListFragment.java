/*
 * Shows one list of problem tasks, chosen by an integer in the fragment's arguments. On every
 * resume a background task reads the list from the local store and gives each task the text of its
 * first detail record, and the adapter then draws the rows. A pull-down can run a server sync,
 * limited to once every five minutes, before it reloads. Tapping a row opens the task detail
 * screen. Row buttons open the finish, distribute or new-order screens, and successful results
 * broadcast a refresh and reload the list. mTaskId and taskInfo carry the selected task across
 * these round trips to other activities.
 */
package com.talvifen.verification.problem.tasklist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvifen.application.QPIApplication;
import com.talvifen.companytask.ui.CompanyTaskRecordActivity;
import com.talvifen.maintain.ui.NewOrderActivity;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.InspectionDetail.QPITask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.QPICorrectiveActivity;
import com.talvifen.ui.QPIPendingTaskDetailActivity;
import com.talvifen.ui.QPIRequestSatisfiedActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.verification.convert.TaskConvertTask;
import com.talvifen.verification.data.TaskQueryHelper;
import com.talvifen.verification.data.model.QPITaskBean;
import com.talvifen.verification.data.sync.BackgroundSyncTask;
import com.talvifen.verification.data.sync.DataSyncTask;
import com.talvifen.verification.data.sync.TaskSyncManager;
import com.selnedor.util.NoticeLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ProblemTaskListFragment extends Fragment {

	/**
	 * Argument key that holds the list type; onCreateView reads it with PENDING_TASK as the
	 * fallback.
	 */
	public static final String PROBLEM_TASK_LIST_KEY = "PROBLEM_TASK_LIST_KEY";

	/**
	 * List-type values compared against TASK_LIST_TYPE; each one picks the title, the query, the
	 * sync filter and the row buttons.
	 */
	public static final int PENDING_TASK = 0;
	public static final int PROBLEM_TRACK = 1;
	public static final int DONE_TASK = 2;
    public static final int DRAFT_TASK = 3;

    /**
     * Request codes passed to startActivityForResult; each must stay distinct because
     * onActivityResult routes results only by these values.
     */
    private static final int REQUEST_TASK_DETAIL_ACTIVITY = 200 + 72;
    private static final int REQUEST_QPI_SATISFIED_ACTIVITY = 200 + 74;
    private static final int REQUEST_QPI_CORRECTIVE_ACTIVITY = 200 + 75;
    private static final int REQUEST_COMPANY_RECORD_ACTIVITY = 200 + 76;
	private static final int REQUEST_TO_ORDER_ACTIVITY = 200+77;
	private static final int REQUEST_TEMP_ACTIVITY = 200+328;
    private Context mContext;
    private LayoutInflater layoutInflater = null;

    private TextView tvTitle;
    private Button btnRight, btnMid;
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private TaskListAdapter mTaskAdapter;
    /**
     * List type for this instance, read once from the arguments in onCreateView before initViews
     * uses it.
     */
    private int TASK_LIST_TYPE = 0;
    /**
     * Backing list that the adapter reads; it is replaced only in onPostExecute2 on the UI thread,
     * then the adapter is notified.
     */
    private List<QPITaskBean> mTaskList = null;
    /**
     * Server id of the row last opened; loadSelectedTaskRecord uses it after the detail screen
     * returns.
     */
    private String mTaskId = null;

    /**
     * Static, so every instance of this fragment shares it whatever its list type: a sync from one
     * list holds back pull-down syncs in the others for five minutes.
     */
    private static long lastSyncTime = 0;
    /**
     * Task whose "to order" button was pressed; onActivityResult needs it to convert the task once
     * the new order comes back.
     */
    private QPITaskBean taskInfo;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		layoutInflater = LayoutInflater.from(mContext);

		Bundle bundle = getArguments();
		// getArguments must not be null here, so the fragment has to be created with an arguments
		// bundle; a bundle without the key yields PENDING_TASK.
		TASK_LIST_TYPE = bundle.getInt(PROBLEM_TASK_LIST_KEY, PENDING_TASK);

        View view = inflater.inflate(R.layout.fragment_problem_task_list, container, false);
		initViews(view);
		NoticeLogger.infoWithTag(PROBLEM_TASK_LIST_KEY, "onCreateView");
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the local store every time the fragment becomes visible, which also covers
		// returning from any of the child activities.
		refresh();
	}

	private void initViews(View view) {
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        btnRight = (Button) view.findViewById(R.id.btnRight);
        btnRight.setBackgroundResource(R.drawable.btn_show_menu_bg);
        btnMid = (Button) view.findViewById(R.id.btnMid);
        btnMid.setBackgroundResource(R.drawable.btn_camera_bg);
        btnMid.setVisibility(View.GONE);

        // DRAFT_TASK and any other value match no branch and keep the title from the layout.
        if (TASK_LIST_TYPE == PENDING_TASK) {
            tvTitle.setText(R.string.pending_corrective_task);
        } else if (TASK_LIST_TYPE == PROBLEM_TRACK) {
            tvTitle.setText(R.string.problem_track);
        } else if (TASK_LIST_TYPE == DONE_TASK) {
            tvTitle.setText(R.string.done_task);
        }

		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
		mListView = mPullToRefreshListView.getRefreshableView();
		mTaskList = new ArrayList<QPITaskBean>();
		mTaskAdapter = new TaskListAdapter();
		mListView.setAdapter(mTaskAdapter);
		mListView.setOnItemClickListener(onItemClickListener);
		mListView.setDivider(getResources().getDrawable(R.color.transparent));

		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The label is set before the sync starts, so it shows the time of the previous
				// sync, not of this one.
				mPullToRefreshListView.setLastUpdatedLabel(AppUtils
						.formatUnixTime(lastSyncTime, "MM-dd HH:mm"));
				new BackgroundTask<Void, Void>() {

					@Override
					protected void onPreExecute2() {

					}

					@Override
					protected Void doInBackground2(Void... params) {
						// Sync runs only when at least five minutes have passed since
						// lastSyncTime; otherwise the pull only reloads local data.
						if (AppUtils.minutesBetween(new Date().getTime(), lastSyncTime) >= 5) {
							DataSyncTask dataSyncTask = new DataSyncTask(mContext, null);
							// BackgroundSyncTask.run is called directly, so it works on this
							// worker thread before the type-specific syncTasks call.
							new BackgroundSyncTask(mContext).run();
							if (TASK_LIST_TYPE == PENDING_TASK) {
								// The filter string is built from the constants: PENDING_TASK + 1
								// and PENDING_TASK + 2 give "1,2"; DONE_TASK + 1 gives "3".
								dataSyncTask.syncTasks(String.valueOf(PENDING_TASK + 1) + ","
										+ String.valueOf(PENDING_TASK + 2));
							} else if (TASK_LIST_TYPE == PROBLEM_TRACK) {
								dataSyncTask.syncTasks("5");
							} else if (TASK_LIST_TYPE == DONE_TASK) {
								dataSyncTask
										.syncTasks(String.valueOf(DONE_TASK + 1));
							}
							// Updated only after a sync ran, so pulls that are skipped do not push
							// the five-minute window forward.
							lastSyncTime = new Date().getTime();
						}
						return null;
					}

					@Override
					protected void onPostExecute2(Void result) {
						// Closes the pull indicator first, then reloads from the store whether or
						// not a sync ran.
						mPullToRefreshListView.onPullDownRefreshComplete();
						refresh();
					}
				}.execute2();

			}

			// Pull-up does nothing; the whole list comes from one local query.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			openTaskDetail(view, position, id);
		}

		// Uses position as a direct index into mTaskList, so the adapter and mTaskList must stay
		// in step when a click arrives.
		private void openTaskDetail(View view, int position, long id) {
			QPITaskBean bean = mTaskList.get(position);
			// Remembered so that, when the detail screen returns, loadSelectedTaskRecord can fill
			// in that row's title.
			mTaskId = bean.getServerTaskId();
			Intent intent = new Intent(mContext, QPIPendingTaskDetailActivity.class);
			intent.putExtra("QPI TASK ID EXTRA NAME", bean.getServerTaskId());
			intent.putExtra("COME_FROM_PROBLEM", true);
			startActivityForResult(intent, REQUEST_TASK_DETAIL_ACTIVITY);
			((Activity) mContext).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			// Only pending rows whose checked flag is "2" report a read time; these are the rows
			// getView marks with the unread icon.
			if (TASK_LIST_TYPE == PENDING_TASK && "2".equals(bean.getCheckedFlag())) {
				uploadReadTime(bean.getServerTaskId());
				// Sets the flag to "1" in memory and redraws, so the unread icon goes away at once
				// without waiting for a reload.
				mTaskList.get(position).setCheckedFlag("1");
				mTaskAdapter.notifyDataSetChanged();
			}
		}

		private void uploadReadTime(final String taskId) {
			// The upload runs on the HTTP pool and nothing waits for its result, so a failed
			// upload leaves the local flag as "1".
			ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {
				@Override
				public void run() {
					new TaskSyncManager(mContext, null).uploadTaskReadTime(taskId);
				}
			});
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any OK result from the detail, finish, corrective or company-record screens tells other
		// screens to refresh and reloads this list.
		if ((resultCode == Activity.RESULT_OK)
				&& (requestCode == REQUEST_QPI_SATISFIED_ACTIVITY
						|| requestCode == REQUEST_QPI_CORRECTIVE_ACTIVITY
                        || requestCode == REQUEST_COMPANY_RECORD_ACTIVITY
                        || requestCode == REQUEST_TASK_DETAIL_ACTIVITY)) {
            AppUtils.sendRefreshTaskBroadcast(mContext);
            refresh();
        }

        // Runs for every return from the detail screen in the done list, whatever the result code,
        // so the title of the opened row can fill in without a full reload.
        if ((REQUEST_TASK_DETAIL_ACTIVITY == requestCode)
                && (DONE_TASK == TASK_LIST_TYPE)) {
            loadSelectedTaskRecord();
        }
		if( resultCode == Activity.RESULT_OK && REQUEST_TO_ORDER_ACTIVITY == requestCode){
			String orderId=data.getExtras().getString("repairOrderId");
			// Conversion needs both a non-empty order id from the result and the task stored when
			// "to order" was pressed; if either is missing nothing happens.
			if(!AppUtils.isEmpty(orderId) && null != taskInfo){
				// Builds the project from the task's own project id and name so TaskConvertTask
				// gets both the task and its project.
				ProjectInfo projectInfo =new ProjectInfo();
				projectInfo.setProjectId(taskInfo.getProjectId());
				projectInfo.setProjectName(taskInfo.getProject());
				new TaskConvertTask(mContext,taskInfo,projectInfo,orderId, new TaskConvertTask.OperateTaskListener() {
					@Override
					public void onTaskOperated() {
						AppUtils.sendRefreshTaskBroadcast(mContext);
						refresh();
					}
				}).execute();
			}
		}

	}

	private void refresh() {
        loadTaskList();
    }

    /**
     * Picks the query by TASK_LIST_TYPE off the UI thread. Then, for each task, it looks up the
     * record column of the detail row flagged as first and uses it as the row title. For any other
     * type, DRAFT_TASK included, taskInfoList stays null and the list ends up empty.
     */
    private void loadTaskList() {
        new BackgroundTask<Void, Boolean>() {

            List<QPITaskBean> taskInfoList;

            @Override
            protected void onPreExecute2() {

            }

            @Override
            protected Boolean doInBackground2(Void... params) {
                TaskQueryHelper queryHelper = new TaskQueryHelper(mContext);
                if (TASK_LIST_TYPE == PENDING_TASK) {
                    taskInfoList = queryHelper.getPendingTaskList();
                } else if (TASK_LIST_TYPE == PROBLEM_TRACK) {
                    taskInfoList = queryHelper.getFollowUpTaskList();
                } else if (TASK_LIST_TYPE == DONE_TASK) {
                    taskInfoList = queryHelper.getProblemTaskList(null);
                }

                if (taskInfoList != null) {
                    ContentResolver cr = mContext.getContentResolver();
                    for (QPITaskBean bean : taskInfoList) {
                        Cursor c = cr.query(QPIPhoneProvider.TASK_DETAIL_URI, new String[]{"record"}, "serverTaskId = ?" +
                                        " AND " + "taskDetailIsFirst" + "= '1'",
                                new String[]{bean.getServerTaskId()}, null); // 编号任务内容
                        if (c != null) {
                            // On an empty cursor moveToFirst leaves isAfterLast true, so a task
                            // with no first detail row keeps its title unchanged.
                            c.moveToFirst();
                            if (!c.isAfterLast()) {
                                bean.setTaskDetailRecord(c.getString(c.getColumnIndex("record")));
                            }
                            c.close();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute2(Boolean result) {
                // Clears and refills the same list instance the adapter reads, so the adapter
                // needs no new reference, only the notify call.
                mTaskList.clear();
                if (taskInfoList != null) {
                    mTaskList.addAll(taskInfoList);
                }
                mTaskAdapter.notifyDataSetChanged();
            }

        }.execute2();
    }

    /**
     * Loads the first-detail record for mTaskId on a background thread and copies it into the
     * matching row only if that row still has no title.
     */
    private void loadSelectedTaskRecord() {
        new BackgroundTask<Void, Void>() {

            String record = null;

            @Override
            protected void onPreExecute2() {
            }

            @Override
            protected Void doInBackground2(Void... params) {
                ContentResolver cr = mContext.getContentResolver();
                Cursor c = cr.query(QPIPhoneProvider.TASK_DETAIL_URI,
                        new String[]{"record"},
                        "serverTaskId = ?" +
                                " AND " + "taskDetailIsFirst" + "= '1'",
                        new String[]{mTaskId}, null);
                if (c != null) {
                    c.moveToFirst();
                    if (!c.isAfterLast()) {
                        record = c.getString(c
                                .getColumnIndex("record"));
                    }
                    c.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute2(Void result) {
                if (!AppUtils.isEmpty(record)) {
                    for (QPITaskBean bean : mTaskList) {
                        // Stops at the first matching row; rows that already have a title are left
                        // alone, and an empty record changes nothing.
                        if (bean.getServerTaskId().equals(mTaskId) && AppUtils.isEmpty(bean.getTaskDetailRecord())) {
                            bean.setTaskDetailRecord(record);
                            mTaskAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }.execute2();
    }

    /**
     * Finds which account the action targets and looks up the stored relationship for it. It then
     * starts the screen for the pressed button: company-sourced tasks ("2" in taskFrom) go to the
     * company record screen, others go to the QPI finish or corrective screens, and the order
     * button goes to the new-order screen.
     */
    private void onTaskActionClick(QPITaskBean taskInfo, View view) {

        String userAccount = QPIApplication.getPreference("userAccount", "");
        String oriUserAccount = taskInfo.getOriginaluserAccount();
        String taskAllFollowUpAccounrList = taskInfo.getTaskFollowUpAccountList();

        // When the current user is the originator, userAccount stays unchanged and the
        // relationship lookup uses the user's own account.
        if (!userAccount.equals(oriUserAccount)) {//当我不是原发送人的时候
            String account = null;
            if (!AppUtils.isEmpty(taskAllFollowUpAccounrList)) {// 跟进人账号list不为空的时候
                String[] accountList = taskAllFollowUpAccounrList.split(",");
                // With a follow-up list of "a,b,c": a user not in the list gets "c", the last
                // entry; user "c" gets "b", the entry just before their own; user "a" has none
                // before it and falls back to the originator.
                int position = accountList.length - 1;// 该数组中最后一个账号
                if (!Arrays.asList(accountList).contains(userAccount)) {// 如果这个列表中不包含自己的账号，那么就跟新到该数组的最后一个账号
                    account = accountList[position];
                } else {// 如果包含自己的账号，那么再继续找
                    // Scans from the last entry down to index 1. On a match, position steps back
                    // once; for user "b" in "a,b,c" it stops at 0 and picks "a". If nothing
                    // matches, position ends at 0.
                    for (; position > 0; position--) {
                        if (userAccount.equals(accountList[position])) {
                            position--;
                            break;
                        }
                    }
                    // This check is what catches a user who is the first entry: position is 0 and
                    // still holds the user's own account.
                    if (!userAccount.equals(accountList[position])) {
                        account = accountList[position];
                    } else {
                        account = null;
                    }

                }

            }
            if (AppUtils.isEmpty(account)) {// 如果都是空的，那么就发给原发送人
                account = oriUserAccount;
            }
            // From here on userAccount is the counterpart account used for the relationship
            // lookup, not the logged-in user.
            userAccount = account;
        }

        String relationship = "";
        // Looks up a colleague row matching both the target account and the stored userId;
        // relationship stays "" when no row matches.
        if (!AppUtils.isEmpty(userAccount)) {
            String where = "userAccount=? and userId=?";
            String[] whereArgs = new String[]{userAccount,
                    String.valueOf(QPIApplication.getPreference("userId", ""))};
            Cursor contactCursor = mContext.getContentResolver().query(QPIPhoneProvider.COLLEAGUE_URI,
                    null, where, whereArgs, null);
            contactCursor.moveToFirst();
            if (!contactCursor.isAfterLast()) {
                relationship = contactCursor.getString(contactCursor.getColumnIndex("relationship"));
            }
            contactCursor.close();
        }

        if (view.getId() == R.id.btn_task_list_item_qualified) {
            if ("2".equals(taskInfo.getTaskFrom())) {
				// 来源公司
                QPITask task = new QPITask();
                task.setTaskId(taskInfo.getServerTaskId());
                // Integer.valueOf throws NumberFormatException when the status is null or not a
                // decimal integer, so each branch here expects a numeric status.
                task.setPreType(Integer.valueOf(taskInfo.getStatus()));
                task.setOriUser(oriUserAccount);
				task.setQpiTaskType(Integer.valueOf(taskInfo.getStatus()));
                task.setSync(taskInfo.getSync());

                Intent intent = new Intent(mContext, CompanyTaskRecordActivity.class);
                intent.putExtra("QPI TASK RECORD EXTRA NAME", task);
                intent.putExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME", relationship);
                // The record type separates the two company actions: 1 is sent from the finish
                // button and 2 from the distribute button.
                intent.putExtra("COMPANY TASK RECORD TYPE EXTRA NAME", 1);
                intent.putExtra("EVAL SCORE EXTRA NAME", taskInfo.getTaskCompanyScore());
                intent.putExtra("QPI_PROJECT_ID_EXTRA", taskInfo.getProjectId());
                startActivityForResult(intent, REQUEST_COMPANY_RECORD_ACTIVITY);

            } else {
                // 来源qpi
                QPITask task = new QPITask();
                task.setType(1);
                task.setServerID(taskInfo.getServerTaskId());
                task.setPreType(Integer.valueOf(taskInfo.getStatus()));
                task.setOriUser(oriUserAccount);
                task.setSync(taskInfo.getSync());
                task.setQpiTaskType(Integer.valueOf(taskInfo.getStatus()));
                task.setProjectName(taskInfo.getProject());
                task.setMaintainTaskId(taskInfo.getTaskMaintainTaskId());
                Intent intent = new Intent(mContext, QPIRequestSatisfiedActivity.class);
                intent.putExtra("QPI TASK RECORD EXTRA NAME", task);
                // For the finish path the maintenance flag comes straight from the task's
                // maintenance id; getView uses the same test for its label.
                if (!AppUtils.isEmpty(taskInfo.getTaskMaintainTaskId())) {// 维修
                    intent.putExtra("IS_MAINTAIN_PROBLEM", true);
                    intent.putExtra("actionId", "1");
                }
                intent.putExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME", relationship);
                intent.putExtra("QPI_PROJECT_ID_EXTRA", taskInfo.getProjectId());
                intent.putExtra("QPI_TASK_SHOULD_FINISH", true);
                startActivityForResult(intent, REQUEST_QPI_SATISFIED_ACTIVITY);
            }
            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

        } else if (view.getId() == R.id.btn_task_list_item_rectification) {
            if ("2".equals(taskInfo.getTaskFrom())) {
				// 来源公司
                QPITask task = new QPITask();
                task.setTaskId(taskInfo.getServerTaskId());
                task.setPreType(Integer.valueOf(taskInfo.getStatus()));
                task.setOriUser(oriUserAccount);
				task.setQpiTaskType(Integer.valueOf(taskInfo.getStatus()));
                task.setSync(taskInfo.getSync());

                Intent intent = new Intent(mContext, CompanyTaskRecordActivity.class);
                intent.putExtra("QPI TASK RECORD EXTRA NAME", task);
                // Unlike the finish path, the relationship extra is added only when it is
                // non-empty.
                if (!AppUtils.isEmpty(relationship)) {
                	intent.putExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME", relationship);
                }
				intent.putExtra("COMPANY TASK RECORD TYPE EXTRA NAME", 2);
                intent.putExtra("EVAL SCORE EXTRA NAME", taskInfo.getTaskCompanyScore());
                intent.putExtra("QPI_PROJECT_ID_EXTRA", taskInfo.getProjectId());
                startActivityForResult(intent, REQUEST_COMPANY_RECORD_ACTIVITY);

            } else {
                // 来源qpi
                QPITask task = new QPITask();
                task.setType(2);
                task.setServerID(taskInfo.getServerTaskId());
                task.setQpiTaskType(Integer.valueOf(taskInfo.getStatus()));
                task.setSync(taskInfo.getSync());
                task.setProjectName(taskInfo.getProject());
                task.setMaintainTaskId(taskInfo.getTaskMaintainTaskId());// 维修问题代码标识
                Intent intent = new Intent(mContext, QPICorrectiveActivity.class);
                Button mButton = (Button) view;
                // The maintenance flag is taken from the button label, which getView sets to the
                // redistribute string only when the task has a maintenance id.
                if (AppUtils.getResString(mContext, R.string.redistribute).equals(mButton.getText().toString())) {
                    intent.putExtra("IS_MAINTAIN_PROBLEM", true);
                    intent.putExtra("actionId", "2");
                }

                intent.putExtra("QPI TASK RECORD EXTRA NAME", task);
                intent.putExtra("QPI_PROJECT_ID_EXTRA", taskInfo.getProjectId());
                intent.putExtra("QPI_TASK_SHOULD_ASSIGN", true);
                startActivityForResult(intent, REQUEST_QPI_CORRECTIVE_ACTIVITY);
            }
            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }else if(view.getId()==R.id.btn_task_list_item_to_order){
			// Kept on the fragment because the result for this request arrives later in
			// onActivityResult, which needs the task to convert.
			this.taskInfo=taskInfo;
			Intent intent = new Intent(mContext, NewOrderActivity.class);//进入新增工单界面
			intent.putExtra("orderFromType", "0");
			startActivityForResult(intent, REQUEST_TO_ORDER_ACTIVITY);
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
    }

    /**
     * Binds mTaskList rows to recycled item views; every row's buttons call onTaskActionClick with
     * the bean captured at bind time.
     */
    public class TaskListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTaskList == null ? 0 : mTaskList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTaskList == null ? position : mTaskList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mTaskList == null ? 0 : position;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TaskItemViewHolder holder = null;
            // A new view gets a holder stored in its tag; a recycled view reuses its holder, so
            // every bind has to reset every field it may change.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.corrective_task_list_item, null);
                holder = new TaskItemViewHolder(convertView);
                // The problem text is hidden once, when the view is inflated, and no bind shows it
                // again.
                holder.tv_problem.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (TaskItemViewHolder) convertView.getTag();
            }

            holder.tv_item_Title.setTag(mTaskList.get(position).getServerTaskId());
            holder.tv_item_Title.setText(mTaskList.get(position).getTaskDetailRecord());

            // The checker name is read from the content provider each time a row is bound; it is
            // null when the task has no first detail row.
            String recorderName = queryCheckerName(mTaskList.get(position).getServerTaskId());
            holder.tv_item_left.setText(recorderName);
            // Done rows show the submit time; other rows show the deadline and the unread icon,
            // which is set or cleared on every bind because views are recycled.
            if (TASK_LIST_TYPE == DONE_TASK) {
                holder.tv_item_middle.setText(formatDisplayDate(mTaskList.get(position).getSubmitTime()));
            } else {
                holder.tv_item_middle.setText(formatDisplayDate(mTaskList.get(position).getTaskDetailDeadLine()));
                if ("2".equals(mTaskList.get(position).getCheckedFlag())) {
                    holder.iv_unread.setVisibility(View.VISIBLE);
                } else {
                    holder.iv_unread.setVisibility(View.GONE);
                }
            }
            if (TASK_LIST_TYPE == PENDING_TASK) {

                holder.btn_item_qualified.setVisibility(View.VISIBLE);
				holder.btn_item_rectification.setVisibility(View.VISIBLE);
                holder.btn_item_qualified.setText(R.string.finish);
                // The text is set to "distribution" on every bind, before the maintenance check
                // below may change it, so a recycled row never keeps an old "redistribute" label.
                holder.btn_item_rectification.setText(R.string.distribution);
                holder.btn_item_qualified.setOnClickListener(new TaskButtonClickListener(mTaskList.get(position)));
                holder.btn_item_rectification.setOnClickListener(new TaskButtonClickListener(mTaskList.get(position)));
				// Rows without a maintenance id offer conversion to an order; rows with one hide
				// that button and relabel distribute as redistribute.
				if(AppUtils.isEmpty(mTaskList.get(position).getTaskMaintainTaskId())){//没有维修任务编号时才能转工单
					holder.btn_item_to_order.setVisibility(View.VISIBLE);
					holder.btn_item_to_order.setOnClickListener(new TaskButtonClickListener(mTaskList.get(position)));
				}else{
					holder.btn_item_to_order.setVisibility(View.GONE);
					holder.btn_item_rectification.setText(R.string.redistribute);
				}
            } else {
                // Lists that are not pending hide the whole button bar, so these rows have no
                // actions.
                holder.rl_btn_gb.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Returns checkerName from the first detail row of the task, or null when the cursor is
         * null or empty.
         */
        private String queryCheckerName(String serverId) {
            ContentResolver cr = mContext.getContentResolver();
            String where = "serverTaskId=? AND "
                    + "taskDetailIsFirst" + "='1'";
            Cursor c = cr.query(QPIPhoneProvider.TASK_DETAIL_URI, null, where,
                    new String[]{String.valueOf(serverId)}, null);

            String name = null;
            if (c != null) {
                c.moveToFirst();
                if (!c.isAfterLast()) {
                    name = c.getString(c.getColumnIndex("checkerName"));
                }
                c.close();
            }
            return name;
        }

        /**
         * Empty values show the "nothing" string. Otherwise it compares the first five characters
         * with the current time: if equal it shows characters 5 to 9, else characters 2 to 6. For
         * a value laid out as a four-digit year, month and day with dashes, that is month-day
         * within the same year and two-digit year-month otherwise. A non-empty value shorter than
         * ten characters throws StringIndexOutOfBoundsException.
         */
        private String formatDisplayDate(String date) {
            String displayDate;
            if (AppUtils.isEmpty(date)) {
                displayDate = mContext.getResources().getString(R.string.nothing);
            } else {
                String nowDate = AppUtils.getCurrentTime().substring(0, 10);
                if (nowDate.substring(0, 5).equals(date.substring(0, 5))) {
                    displayDate = date.substring(5, 10);
                    nowDate = nowDate.substring(5, 10);
                } else {
                    displayDate = date.substring(2, 7);
                    nowDate = nowDate.substring(2, 7);
                }
            }
            return displayDate;
        }

        /**
         * Looks up each child view once per inflated row and sets the visibility that stays fixed
         * for every row: left text and left divider shown, right divider and read status hidden.
         */
        class TaskItemViewHolder {
            TextView tv_item_left;
            TextView tv_item_middle;
            TextView tv_item_right;
            TextView tv_item_Title;
            Button btn_item_qualified;
			Button btn_item_rectification,btn_item_to_order;
            ImageView iv_overdue;
            View v_task_list_item_vertical_line_left;
            TextView tv_read_status;
            CheckBox chkbox_submit;
            RelativeLayout rl_btn_gb;
            ImageView iv_unread;
            LinearLayout problemLayout;
            TextView tv_problem;

            public TaskItemViewHolder(View view) {

                tv_item_left = (TextView) view.findViewById(R.id.tv_task_list_item_left);
                tv_item_left.setVisibility(View.VISIBLE);
                tv_item_middle = (TextView) view.findViewById(R.id.tv_task_list_item_middle);
                tv_item_right = (TextView) view.findViewById(R.id.tv_task_list_item_right);

                tv_item_Title = (TextView) view
                        .findViewById(R.id.tv_task_list_item_Title);
                btn_item_qualified = (Button) view
                        .findViewById(R.id.btn_task_list_item_qualified);
                btn_item_rectification = (Button) view.findViewById(R.id.btn_task_list_item_rectification);
				btn_item_to_order=(Button) view.findViewById(R.id.btn_task_list_item_to_order);
				iv_overdue = (ImageView) view.findViewById(R.id.iv_overdue);
                v_task_list_item_vertical_line_left = view.findViewById(R.id.v_task_list_item_vertical_line_left);
                v_task_list_item_vertical_line_left.setVisibility(View.VISIBLE);
                view.findViewById(R.id.v_task_list_item_vertical_line_right).setVisibility(View.GONE);
                tv_read_status = (TextView) view.findViewById(R.id.tv_task_list_item_read_status);
                tv_read_status.setVisibility(View.GONE);
                chkbox_submit = (CheckBox) view.findViewById(R.id.chkbox_submit);
                rl_btn_gb = (RelativeLayout) view.findViewById(R.id.rl_task_list_item_btn_gb);
                iv_unread = (ImageView) view.findViewById(R.id.iv_unread);
                problemLayout = (LinearLayout) view.findViewById(R.id.problemLayout);
                problemLayout.setVisibility(View.VISIBLE);
                tv_problem = (TextView) view.findViewById(R.id.tv_task_list_item_problem);

            }
        }

        /**
         * Holds the bean of the row at bind time, so a click acts on that task even if the view is
         * later rebound to another row.
         */
        class TaskButtonClickListener implements View.OnClickListener {

            final QPITaskBean taskInfo;

            public TaskButtonClickListener(QPITaskBean task) {
                taskInfo = task;
            }

            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                onTaskActionClick(taskInfo, view);
            }

        }
    }
}
