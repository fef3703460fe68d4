/*
 * Shows one of three task lists, chosen by an int in the fragment arguments, from local provider
 * data limited to tasks whose taskFrom is '3' or '6'. Each resume, each OK result from a started
 * screen and each finished pull-down runs LoadTaskListTask, which queries the provider off the UI
 * path and then refills the shared mTaskList that TaskListAdapter renders. A pull-down first syncs
 * with the server, at most once per five minutes across all instances, through the static
 * lastSyncTime. Tapping a row opens its detail screen. In the pending list, the two row buttons
 * work out the next account up the follow-up chain, look up its relationship and open the finish
 * or assign screen.
 */
package com.talvifen.verification.distribution.fragment;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.InspectionDetail;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.QPICorrectiveActivity;
import com.talvifen.ui.QPIRequestSatisfiedActivity;
import com.talvifen.ui.QPITempRecordingActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.verification.data.model.PFTaskListModel;
import com.talvifen.verification.data.sync.BackgroundSyncTask;
import com.talvifen.verification.data.sync.DataSyncTask;
import com.talvifen.verification.data.sync.TaskSyncManager;
import com.talvifen.verification.distribution.activity.QPIPaiFaTaskDetailActivity;
import com.selnedor.util.NoticeLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PaiFaTaskListFragment extends Fragment{

	private ListView mListView;
	public static final String PF_TASK_LIST_KEY = "PF_TASK_LIST_KEY";


	/**
	 * The list type picks the title, the query filter, the date in the middle column and whether
	 * each row shows its action buttons.
	 */
	public static final int PENDING_TASK = 0;
	public static final int PROBLEM_TRACK = 1;
	public static final int DONE_TASK = 2;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to
	 * decide whether to reload.
	 */
	private static final int REQUEST_TASK_DETAIL_ACTIVITY = 272;
	private static final int REQUEST_QPI_SATISFIED_ACTIVITY = 274;
	private static final int REQUEST_QPI_CORRECTIVE_ACTIVITY = 275;
	private static final int REQUEST_TEMP_ACTIVITY = 528;

	/**
	 * Static, so every instance in the process shares it. It is written only after a sync has run,
	 * and it is also the time shown as the pull-down's last-updated label.
	 */
	private static long lastSyncTime = 0;

	private LayoutInflater inflater = null;
	private TaskListAdapter taskAdapter;

	private PullToRefreshListView mPullToRefreshListView;
	private Context mContext;

	/**
	 * The adapter reads this list object directly. Only LoadTaskListTask.onPostExecute2 changes
	 * its contents, and it keeps the same object, so the adapter never needs a new reference.
	 */
	private List<PFTaskListModel> mTaskList = null;
	private TextView tvTitle;
	private Button btnRight, btnMid;

	/**
	 * Fixed once onCreateView has run, so a given fragment never switches between list types.
	 */
	private int TASK_LIST_TYPE = PENDING_TASK;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}



	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		this.inflater = inflater;
		this.mContext = getActivity() ;
		// The fragment must be created with an arguments Bundle, because a null Bundle would throw
		// here. A Bundle without the key gives the pending list.
		this.TASK_LIST_TYPE = getArguments().getInt(PF_TASK_LIST_KEY, PENDING_TASK);

		View v = inflater.inflate(R.layout.fragment_paifa_task_list, container, false);
		// Must run before any loadTaskList call, because it creates mTaskList and taskAdapter,
		// which the loader's post-execute step uses. onResume runs after this in the lifecycle.
		initViews(v);
		NoticeLogger.infoWithTag(PF_TASK_LIST_KEY, "onCreateView");
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so the list also picks up changes made on screens that return
		// without a result.
		loadTaskList();
	}

	private void initViews(final View v) {
		this.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
		this.btnRight = (Button) v.findViewById(R.id.btnRight);
		this.btnRight.setBackgroundResource(R.drawable.btn_show_menu_bg);
		this.btnMid = (Button) v.findViewById(R.id.btnMid);
		this.btnMid.setBackgroundResource(R.drawable.btn_camera_bg);
		this.btnMid.setVisibility(View.GONE);
		
		// Any other type value leaves the title text as the layout defines it.
		if (TASK_LIST_TYPE == PENDING_TASK) {
			this.tvTitle.setText(R.string.paifa_pending_task);
			
		} else if(TASK_LIST_TYPE == PROBLEM_TRACK) {
			this.tvTitle.setText(R.string.paifa_problem_task);	
		} else if(TASK_LIST_TYPE == DONE_TASK) {
			this.tvTitle.setText(R.string.paifa_done_task);

		}

		this.mPullToRefreshListView = (PullToRefreshListView) v.findViewById(R.id.listView);
		// Adapter and click listener go on the inner ListView. The position given to onItemClick
		// is used as an index into mTaskList.
		this.mListView = this.mPullToRefreshListView.getRefreshableView();
		this.mTaskList = new ArrayList<PFTaskListModel>();
		this.taskAdapter = new TaskListAdapter();
		this.mListView.setAdapter(this.taskAdapter);
		this.mListView.setOnItemClickListener(this.onItemClickListener);
		this.mListView.setDivider(getResources().getDrawable(R.color.transparent));

		this.mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
				// The label shows the previous sync time before the new sync starts.
				PaiFaTaskListFragment.this.mPullToRefreshListView.setLastUpdatedLabel(AppUtils.formatUnixTime(lastSyncTime, "MM-dd HH:mm"));
				new BackgroundTask<Void, Void>(){

					@Override
					protected void onPreExecute2() {
					}

					// Runs both sync steps one after the other on the background thread.
					// lastSyncTime moves forward only after both return, so a pull inside the
					// five-minute window does no network work and just reloads local data.
					@Override
					protected Void doInBackground2(final Void... params) {
						// 距上次同步不少于5分钟才重新同步
						if (AppUtils.minutesBetween(new Date().getTime(), lastSyncTime) >= 5) {
							DataSyncTask dataSyncTask = new DataSyncTask(mContext, null);
							new BackgroundSyncTask(mContext).run();
							// Asks DataSyncTask to sync with the argument string "1,2", built from
							// the two numbers joined by a comma.
							dataSyncTask.startSync(String.valueOf(1) + "," + String.valueOf(2));
							lastSyncTime = new Date().getTime();
						}
						return null;
					}

					@Override
					protected void onPostExecute2(final Void result) {
						// Stops the pull indicator first, then reloads from the provider so rows
						// written by the sync appear.
						PaiFaTaskListFragment.this.mPullToRefreshListView.onPullDownRefreshComplete();
						loadTaskList();
					}
				}.execute2();
			}

			@Override
			public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
			}
		});


	}

	private void loadTaskList() {
		new LoadTaskListTask().execute2();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Activity cntx = getActivity();
		// Results that are not RESULT_OK, such as a screen closed with back, are ignored and
		// trigger no reload.
		if (resultCode == cntx.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_TASK_DETAIL_ACTIVITY:
			case REQUEST_TEMP_ACTIVITY:
			case REQUEST_QPI_SATISFIED_ACTIVITY:
			case REQUEST_QPI_CORRECTIVE_ACTIVITY:
				loadTaskList();
				break;
			// A result with request code 280 is treated as a list of photo paths and passed to the
			// temp recording flow.
			case 280:
				handlePhotosResult(data);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Locks each returned photo with AppUtils.lockMediaFile and keeps only the paths of files it
	 * returns, skipping null ones. The temp recording screen opens even when the list is empty.
	 * Its OK result comes back as REQUEST_TEMP_ACTIVITY, which reloads the list.
	 */
	private void handlePhotosResult(final Intent data) {
		ArrayList<String> lockedPhotos = new ArrayList<String>();
		List<String> photos = data.getStringArrayListExtra("PHOTOS_KEY");
		if (photos != null && photos.size() > 0) {
			for(String photo : photos){
				File file = AppUtils.lockMediaFile(photo);
				if(file != null){
					lockedPhotos.add(file.getPath());
				}
			}
		}
		Intent intent = new Intent();
		intent.setClass(mContext, QPITempRecordingActivity.class);
		intent.putExtra("QPI TEMP TASK ATTACHMENT EXTRA NAME", lockedPhotos);
		intent.putExtra("QPI TASK FROM EXTRA NAME", "3");
		startActivityForResult(intent, REQUEST_TEMP_ACTIVITY);

	}

	/**
	 * Handles both row buttons. It first resolves a leader account and that account's
	 * relationship, then builds an InspectionDetail from the row and opens the screen matching the
	 * clicked button's id.
	 */
	private void onTaskButtonClick(final PFTaskListModel info, final View v) {
		String userAccount = QPIApplication.getPreference("userAccount", "");
		String originalAccount = info.getOriginaluserAccount();
		String followAccount = info.getFollowUpAccounts();

		// 确定上一级跟进人：默认为当前用户本人
		String leader = userAccount;
		// Stays empty when no leader is found or the colleague query returns no rows.
		String relationShip = "";
		// When the current user created the task, the leader stays the user. Otherwise the leader
		// is the account just before the user in the comma-separated follow-up list. It falls back
		// to the last listed account if the user is not listed, and to the creator when the list
		// is empty or no earlier entry exists.
		if (!userAccount.equals(originalAccount)) {
			if (!AppUtils.isEmpty(followAccount)) {
				String[] followAccoutArr = followAccount.split(",");
				int lastIndex = followAccoutArr.length - 1;
				if (!Arrays.asList(followAccoutArr).contains(userAccount)) {
					leader = followAccoutArr[lastIndex];
				} else {
					// Scans from the end down to index 1. Example with follow-up list "a,b,c": for
					// user "c" it stops at 2 and steps to 1, giving leader "b". For user "a" the
					// loop ends at 0 without a match, and entry 0 equals the user, so the leader
					// becomes null and then the creator. For user "d", who is not listed, the
					// branch above picks "c".
					for (; lastIndex > 0; lastIndex--) {
						if (userAccount.equals(followAccoutArr[lastIndex])) {
							lastIndex--;
							break;
						}
					}
					if (!userAccount.equals(followAccoutArr[lastIndex])) {
						leader = followAccoutArr[lastIndex];
					} else {
						leader = null;
					}
				}
			} else {
				leader = null;
			}
			// This covers every null from the branches above, so a non-creator always ends up with
			// the creator as leader when no chain entry applies.
			if (AppUtils.isEmpty(leader)) {
				leader = originalAccount;
			}
		}
		// Looks up the leader among the colleague rows stored for the current userId. The while
		// loop with break reads at most the first row. An empty cursor is already after last, so
		// relationShip keeps "".
		if (!AppUtils.isEmpty(leader)) {
			String userId = QPIApplication.getPreference("userId", "");
			Cursor c = mContext.getContentResolver().query(
					QPIPhoneProvider.COLLEAGUE_URI,
					null,
					"userAccount=? and userId=?",
							new String[] { leader, userId }, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				relationShip = c.getString(c.getColumnIndex("relationship"));
				break;
			}
			c.close();
		}

		// In the pending list these buttons are labelled finish and distribution. The first builds
		// a type 1 record for the satisfied screen and is the only path that passes the
		// relationship. The second builds a type 2 record for the corrective screen.
		if (v.getId() == R.id.btn_task_list_item_qualified) {
			// 合格
			InspectionDetail record = new InspectionDetail();
			record.setType(1);
			record.setServerID(info.getTaskId());
			// getType() holds the task status as text, set by the loader. A row with no status
			// carries "-1", which parses to -1. Non-numeric text would throw
			// NumberFormatException.
			record.setPreType(Integer.valueOf(info.getType()));
			record.setOriUser(originalAccount);
			record.setSync(info.getSync());
			record.setQpiTaskType(Integer.valueOf(info.getType()));
			record.setProjectName(info.getProject());

			Intent intent = new Intent(mContext, QPIRequestSatisfiedActivity.class);
			intent.putExtra("QPI TASK RECORD EXTRA NAME", record);
			intent.putExtra("QPI_TASK_RELATIONSHIP_EXTRA_NAME", relationShip);
			intent.putExtra("QPI_PROJECT_ID_EXTRA", info.getProjectId());
			intent.putExtra("QPI_TASK_SHOULD_FINISH", true);
			intent.putExtra("QPI TASK FROM EXTRA NAME", "3");
			startActivityForResult(intent, REQUEST_QPI_SATISFIED_ACTIVITY);
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else if (v.getId() == R.id.btn_task_list_item_rectification) {
			// 整改
			InspectionDetail record = new InspectionDetail();
			record.setType(2);
			record.setServerID(info.getTaskId());
			record.setPreType(Integer.valueOf(info.getType()));
			record.setOriUser(originalAccount);
			record.setSync(info.getSync());
			record.setQpiTaskType(Integer.valueOf(info.getType()));
			record.setProjectName(info.getProject());

			Intent intent = new Intent(mContext, QPICorrectiveActivity.class);
			intent.putExtra("QPI TASK RECORD EXTRA NAME", record);
			intent.putExtra("QPI_PROJECT_ID_EXTRA", info.getProjectId());
			intent.putExtra("QPI_TASK_SHOULD_ASSIGN", true);
			intent.putExtra("QPI TASK FROM EXTRA NAME", "3");
			startActivityForResult(intent, REQUEST_QPI_CORRECTIVE_ACTIVITY);
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	/**
	 * Row clicks open the detail screen for the model at the same index in mTaskList. The result
	 * comes back as REQUEST_TASK_DETAIL_ACTIVITY.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> arg0, final View view, final int position, final long id) {
			openTaskDetail(view, position, id);
		}

		private void openTaskDetail(final View view,final  int position, final long id) {
			PFTaskListModel fetchedTaskRecord = mTaskList.get(position);
			Intent intent = new Intent(mContext, QPIPaiFaTaskDetailActivity.class);
			intent.putExtra("QPI TASK ID EXTRA NAME", fetchedTaskRecord.getTaskId());
			intent.putExtra("QPI TASK EXTRA NAME", fetchedTaskRecord);
			startActivityForResult(intent, REQUEST_TASK_DETAIL_ACTIVITY);
			((Activity) mContext).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			// Only pending rows report a read time. The call runs on the HTTP pool and its outcome
			// is not awaited. The local row is not changed here, so its unread icon changes only
			// when a later reload reads a different checkedFlag.
			if (TASK_LIST_TYPE == PENDING_TASK) {
				markTaskRead(fetchedTaskRecord.getTaskId());
			}
		}

		private void markTaskRead(final String taskId) {
			ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {
				@Override
				public void run() {
					TaskSyncManager sync = new TaskSyncManager(mContext, null);
					sync.uploadTaskReadTime(taskId);
				}
			});
		}
	};

	/**
	 * Renders mTaskList rows. Row widgets are reused through a holder stored as the view tag.
	 * Button listeners are recreated on every bind so they always point at the row's current
	 * model.
	 */
	public class TaskListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mTaskList == null ? 0 : mTaskList.size();
		}

		@Override
		public Object getItem(final int position) {
			return mTaskList == null ? position : mTaskList.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return mTaskList == null ? 0 : position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			TaskItemViewHolder mHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.corrective_task_list_item, null);
				mHolder = new TaskItemViewHolder(convertView);
				// tv_problem is hidden only when a row is first inflated and is never shown again,
				// so the problem text set below stays invisible.
				mHolder.tv_problem.setVisibility(View.GONE);
				convertView.setTag(mHolder);
			} else {
				mHolder = (TaskItemViewHolder) convertView.getTag();
			}
			final TaskItemViewHolder holder = mHolder;

			holder.tv_item_Title.setTag(mTaskList.get(position).getTaskId());
			holder.tv_item_Title.setText(mTaskList.get(position).getContent());
			holder.tv_read_status.setText(formatDate(mTaskList.get(position).getStartTime()));
			holder.tv_problem.setText(mTaskList.get(position).getProblemName());

			holder.tv_item_left.setText(mTaskList.get(position).getInspectName());
			// Done tasks show their submit time in the middle column. Other lists show the detail
			// deadline.
			if (TASK_LIST_TYPE == DONE_TASK) {
				holder.tv_item_middle.setText(formatDate(mTaskList.get(position).getSubmitTime()));
			} else {
				holder.tv_item_middle.setText(formatDate(mTaskList.get(position).getTaskDetailDeadLine()));
			}
			// The empty branch clears the text but leaves the colour as it was. A recycled row may
			// still be red, which has no visible effect on empty text.
			if (!AppUtils.isEmpty(mTaskList.get(position).getWarningPerson())) {
				holder.tv_item_right.setText("预警关注人:"+mTaskList.get(position).getWarningPerson());
				holder.tv_item_right.setTextColor(getResources().getColor(R.color.red));
			} else {
				holder.tv_item_right.setText("");
			}
			// Replaces the start date written a few lines above, so this field ends up showing the
			// detail submit time formatted by AppUtils.formatSmartTime.
			holder.tv_read_status.setText(AppUtils.formatSmartTime(mTaskList.get(position).getCreateTime()));

			// A checkedFlag value of "2" shows the unread marker. Any other value, including null,
			// hides it.
			if ("2".equals(mTaskList.get(position).getReadStatus())) {
				holder.iv_unread.setVisibility(View.VISIBLE);
			} else {
				holder.iv_unread.setVisibility(View.GONE);
			}

			// Because a fragment's type never changes, a row whose button bar is hidden is never
			// reused in the pending list, so the bar is not restored here.
			if (TASK_LIST_TYPE == PENDING_TASK) {
				holder.btn_item_qualified.setVisibility(View.VISIBLE);
				holder.btn_item_rectification.setVisibility(View.VISIBLE);
				holder.btn_item_qualified.setText(R.string.finish);
				holder.btn_item_rectification.setText(R.string.distribution);
				holder.btn_item_qualified.setOnClickListener(new TaskButtonClickListener(mTaskList.get(position)));
				holder.btn_item_rectification.setOnClickListener(new TaskButtonClickListener(mTaskList.get(position)));

			} else {
				holder.rl_btn_gb.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		/**
		 * Empty input gives the "nothing" string. Otherwise, if the first five characters of the
		 * date match those of the current time, characters 5 to 9 of the date are returned; if
		 * not, characters 2 to 6. Non-empty dates shorter than ten characters throw
		 * StringIndexOutOfBoundsException.
		 */
		private String formatDate(String date) {
			String parsedDate = null;
			if (AppUtils.isEmpty(date)) {
				parsedDate = mContext.getResources().getString(R.string.nothing);
			} else{
				String currentDate = AppUtils.getCurrentTime().substring(0,10);
				if (currentDate.substring(0,5).equals(date.substring(0,5))) {
					parsedDate = date.substring(5, 10);
					currentDate = currentDate.substring(5, 10);
				}else{
					parsedDate = date.substring(2, 7);
					currentDate = currentDate.substring(2, 7);
				}
			}
			return parsedDate;
		}

		class TaskItemViewHolder {
			TextView tv_item_Title, tv_item_left, tv_item_middle, tv_item_right, tv_read_status, tv_problem;
			ImageView iv_unread, iv_overdue ;
			Button btn_item_qualified, btn_item_rectification;
			View v_task_list_item_vertical_line_left;
			CheckBox chkbox_submit;
			RelativeLayout rl_btn_gb;
			LinearLayout problemLayout;

			/**
			 * Visibility set here runs once per inflated row. getView does not change these views
			 * again.
			 */
			public TaskItemViewHolder(final View v) {
				this.tv_item_left = (TextView) v.findViewById(R.id.tv_task_list_item_left);
				this.tv_item_left.setVisibility(View.VISIBLE);
				this.tv_item_middle = (TextView) v.findViewById(R.id.tv_task_list_item_middle);
				this.tv_item_right = (TextView) v.findViewById(R.id.tv_task_list_item_right);
				this.tv_item_Title = (TextView) v.findViewById(R.id.tv_task_list_item_Title);
				this.btn_item_qualified = (Button) v.findViewById(R.id.btn_task_list_item_qualified);
				this.btn_item_rectification = (Button) v.findViewById(R.id.btn_task_list_item_rectification);
				this.iv_overdue = (ImageView) v.findViewById(R.id.iv_overdue);
				this.v_task_list_item_vertical_line_left = v.findViewById(R.id.v_task_list_item_vertical_line_left);
				this.v_task_list_item_vertical_line_left.setVisibility(View.VISIBLE);
				this.tv_read_status = (TextView) v.findViewById(R.id.tv_task_list_item_read_status);
				this.tv_read_status.setVisibility(View.VISIBLE);
				this.chkbox_submit = (CheckBox) v.findViewById(R.id.chkbox_submit);
				this.rl_btn_gb = (RelativeLayout) v.findViewById(R.id.rl_task_list_item_btn_gb);
				this.iv_unread = (ImageView) v.findViewById(R.id.iv_unread);
				this.problemLayout = (LinearLayout) v
						.findViewById(R.id.problemLayout);
				this.problemLayout.setVisibility(View.VISIBLE);
				this.tv_problem = (TextView) v
						.findViewById(R.id.tv_task_list_item_problem);
			}
		}

		/**
		 * Holds the row's model so that a click passes both the model and the clicked button to
		 * onTaskButtonClick, where the button id chooses the action.
		 */
		class TaskButtonClickListener implements android.view.View.OnClickListener {

			final PFTaskListModel taskInfo;

			public TaskButtonClickListener(final PFTaskListModel taskInfo) {
				this.taskInfo = taskInfo;
			}

			@SuppressLint("NewApi")
			@Override
			public void onClick(final View v) {
				onTaskButtonClick(taskInfo, v);
			}
		}
	}

	/**
	 * Builds the selection for the current list type, reads the joined task and detail rows into
	 * new models off the UI path, then swaps them into mTaskList.
	 */
	private class LoadTaskListTask extends BackgroundTask<Void, String> {
		List<PFTaskListModel> taskList;

		@Override
		protected void onPreExecute2() {
		}

		@Override
		protected String doInBackground2(final Void... params) {
			this.taskList = new ArrayList<PFTaskListModel>();

			String userAccount = QPIApplication.getPreference("userAccount", "");
			String userName = QPIApplication.getPreference("userName", "");
			String sql = "(taskFrom='3' OR taskFrom='6')";
			String[] selectionArgs = null;
			// Pending means status '2', assigned to the user and inspected by them. Problem track
			// means status '2', inspected by someone else and with the user as creator, assignee
			// or listed follower. Done means status '3' and assigned to the user. Any other type
			// keeps just the taskFrom filter with no arguments.
			if (TASK_LIST_TYPE == PENDING_TASK) {
				sql = sql + " AND qpi_task.userAccount=? AND inspector=? AND qpi_task.status='" + String.valueOf(2) + "'";
				selectionArgs = new String[] { userAccount, userName };
			} else if(TASK_LIST_TYPE == PaiFaTaskListFragment.PROBLEM_TRACK) {
				sql = sql + " AND inspector != ? AND qpi_task.status='" + String.valueOf(2) + "' AND (" + 
						"originaluserAccount = ? OR qpi_task.userAccount = ? OR taskFollowUpAccountList like ?)";
				// The LIKE pattern only matches an account stored with a comma directly before and
				// after it in taskFollowUpAccountList.
				selectionArgs = new String[] { userName, userAccount, userAccount, "%," + userAccount + ",%" };
			} else if(TASK_LIST_TYPE == PaiFaTaskListFragment.DONE_TASK) {
				sql = sql + " AND qpi_task.userAccount=? AND qpi_task.status='" + String.valueOf(3) + "'";
				selectionArgs = new String[] { userAccount };
			}
			// 借助查询条件追加 group by 子句
			sql += ") group by (qpi_task.serverTaskId";
			// The query is valid SQL only if the provider places the selection between an opening
			// and a closing parenthesis, giving WHERE (filters) group by (qpi_task.serverTaskId).
			// This yields one row per server task id, ordered by detailSubmitTime ascending.
			String selection = sql;

			String[] projection = {"qpi_task.*", 
					"qpi_detail.problemTypeName", 
					"qpi_detail.record",
					"qpi_detail.submitTime as detailSubmitTime"};

			Cursor c = mContext.getContentResolver().query(QPIPhoneProvider.TASK_AND_DETAIL_URI, projection, selection, selectionArgs, "detailSubmitTime asc");
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					PFTaskListModel pfTaskModel = new PFTaskListModel();
					pfTaskModel.setProject((c.getString(c.getColumnIndex("project"))));
					pfTaskModel.setUserAccount(c.getString(c.getColumnIndex("userAccount")));
					pfTaskModel.setInspectName(c.getString(c.getColumnIndex("inspector")));
					pfTaskModel.setTaskId(c.getString(c.getColumnIndex("serverTaskId")));
					pfTaskModel.setStartTime(c.getString(c.getColumnIndex("startTime")));
					pfTaskModel.setEndTime(c.getString(c.getColumnIndex("endTime")));
					pfTaskModel.setSubmitTime(c.getString(c.getColumnIndex("submitTime")));
					pfTaskModel.setTaskDetailDeadLine(c.getString(c.getColumnIndex("taskDetailDeadLine")));
					pfTaskModel.setReadStatus(c.getString(c.getColumnIndex("checkedFlag")));
					pfTaskModel.setWarningPerson(c.getString(c.getColumnIndex("warningPerson")));

					String statusString = c.getString(c.getColumnIndex("status"));
					int status = -1;
					int statusRes = -1;
					// An empty status or the text "null" leaves -1. Statuses 1 to 4 map to label
					// strings. Any other number sets a null label, and -1 leaves the status field
					// untouched.
					if(!AppUtils.isEmpty(statusString) && !"null".equals(statusString)){
						status = Integer.valueOf(statusString);
					}
					pfTaskModel.setType(status+"");
					if(status != -1){
						if (status == 1) {
							statusRes = R.string.undone;
						} else if(status == 3){
							statusRes = R.string.finished;
						} else if(status == 2){
							statusRes = R.string.in_progress;
						} else if(status == 4){
							statusRes = R.string.expired;
						}
						String taskStatus = null;
						if(statusRes != -1){
							taskStatus = AppUtils.getResString(mContext, statusRes);	
						}
						pfTaskModel.setStatus(taskStatus);	
					}
					pfTaskModel.setOriginaluserAccount(c.getString(c.getColumnIndex("originaluserAccount")));
					pfTaskModel.setFollowUpAccounts(c.getString(c.getColumnIndex("taskFollowUpAccountList")));
					String sync = c.getString(c.getColumnIndex("sync"));
					pfTaskModel.setSync(sync);
					pfTaskModel.setContent(c.getString(c.getColumnIndex("record")));
					pfTaskModel.setProblemName(c.getString(c.getColumnIndex("problemTypeName")));
					
					// The detail submit time, aliased in the projection, is the time the adapter
					// finally shows in the read-status field.
					pfTaskModel.setCreateTime(c.getString(c.getColumnIndex("detailSubmitTime")));
					
					this.taskList.add(pfTaskModel);
					c.moveToNext();
				}
				c.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute2(final String result) {
			// Contents are replaced on the same list object and the adapter is then notified, so
			// the ListView never sees the list change without a refresh.
			mTaskList.clear();
			if (this.taskList != null) {
				mTaskList.addAll(this.taskList);
			}
			taskAdapter.notifyDataSetChanged();
		}
	}
}
