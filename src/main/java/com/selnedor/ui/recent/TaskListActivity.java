/*
 * Lists locally stored tasks and marks each as done or to do. When opened with the "submitTask"
 * action, it also submits one task over HTTP and records the result. showLoading sets up the
 * views, the broadcast receiver and the DatabaseHelper; onCreate then resets pending tasks.
 * LoadTasksTask reloads the list on each onResume and whenever a "recieve_task" broadcast arrives.
 * After the first load with that action, the area id from the intent selects the task whose URL is
 * requested. onSuccess and onFailure handle the reply for session SUBMIT_TASK; a successful reply
 * sets the task's status to 2 and reloads the list.
 */
package com.selnedor.ui.recent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.pn.R;
import com.selnedor.model.TaskRecord;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.ApiClient;
import com.selnedor.util.AppUtils;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.DateUtils;
import com.selnedor.util.HttpRequestTask;
import com.selnedor.util.HttpResponseListener;
import com.selnedor.util.NoticeLogger;

import java.util.ArrayList;
import java.util.List;

public class TaskListActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, HttpResponseListener {

	private ListView mListView = null;
	private TextView mTitle = null;
	private List<TaskRecord> mTasks = null;
	private List<TaskRecord> mTasksTemp = null;
	private TaskAdapter mAdapter = null;
	private String mAccount = null;
	private Button mBtnLeft = null;
	/**
	 * True from showLoading until the first load that sees the submit action. This limits the
	 * submission to at most one attempt per activity instance, even though loads repeat on every
	 * resume and broadcast.
	 */
	private boolean mFirstIn = false;
	private DatabaseHelper mSQLiteManage = null;
	private String mAction = null;
	private Intent mIntent = null;
	/**
	 * mAreaId and mTaskId are set during the submit step in LoadTasksTask and read later by
	 * onSuccess to update the matching row.
	 */
	private String mAreaId = null;
	private String mTaskId = null;
	private TaskReceiver mReceiver = null;

	private static final int HANDLE_TASK_TABLE_FORM = 0X110;
	/**
	 * Session id for the submit request; onSuccess and onFailure act only on replies that carry
	 * it.
	 */
	private final static int SUBMIT_TASK = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NoticeLogger.info("TaskListActivity onCreate");
		setContentView(R.layout.navigation_and_listview);
		showLoading();
		// Read after showLoading but before onResume starts the first load, which reads both the
		// action and the intent.
		mIntent = getIntent();
		mAction = mIntent.getAction();
		// Must run after showLoading, which creates mSQLiteManage.
		initDatabase();
	}

	private void showLoading() {
		mAccount = AppUtils.getStringPref(TaskListActivity.this, "account_pn", "");
		mFirstIn = true;
		mTitle = (TextView) findViewById(R.id.tvTitle);
		mTitle.setText(getString(R.string.task_list));
		mBtnLeft = (Button) findViewById(R.id.btnLeft);
		mBtnLeft.setVisibility(View.VISIBLE);
		mBtnLeft.setOnClickListener(this);
		TextView tvRight = (TextView) findViewById(R.id.tvRight);
		tvRight.setVisibility(View.VISIBLE);
		tvRight.setOnClickListener(this);

		if (mReceiver == null) {
			mReceiver = new TaskReceiver();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("recieve_task");
		// Registered here in onCreate and unregistered in onDestroy, so the receiver lives as long
		// as the activity instance.
		registerReceiver(mReceiver, intentFilter);

		mSQLiteManage = new DatabaseHelper(TaskListActivity.this, mAccount);
		mTasks = new ArrayList<TaskRecord>();
		// The adapter shares the mTasks list object, and each load refills it in place.
		mAdapter = new TaskAdapter(mTasks, TaskListActivity.this);
		mListView = (ListView) findViewById(R.id.listView);
		if (mListView != null) {
			mListView.setOnItemClickListener(this);
			mListView.setAdapter(mAdapter);
		}
	}

	private void initDatabase() {
		mSQLiteManage.resetPendingTasks();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, including the first one after onCreate, so returning from
		// another screen shows current statuses.
		refreshTasks();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSQLiteManage.close();
		unregisterReceiver(mReceiver);
	}

	private void refreshTasks() {
		LoadTasksTask task = new LoadTasksTask();
		task.execute(new String[]{});
	}

	static final class ViewHolder {
		LinearLayout linearLayout;
		ImageView imageView;
		TextView tvName;
		TextView tvContent;
		TextView tvDate;
		TextView tvLetter;
		TextView tvStatus;
	}

	private class TaskAdapter extends BaseAdapter {

		List<TaskRecord> mData;
		Context mContext;

		public TaskAdapter(List<TaskRecord> mData, Context mContext) {
			this.mData = mData;
			this.mContext = mContext;
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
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
			ViewHolder viewHolder = null;
			// Inflates and looks up the child views only when no recycled row is given; reused
			// rows take their holder from the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.friend_list_item, null);
				viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linear_friend_list_item);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_recent_avatar);
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvEndChat);
				viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
				viewHolder.tvLetter = (TextView) convertView.findViewById(R.id.tv_message_num);
				viewHolder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);

				viewHolder.tvStatus.setVisibility(View.VISIBLE);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			TaskRecord item = mTasks.get(position);
			viewHolder.tvName.setText(item.getTaskName());
			viewHolder.tvContent.setText(item.getAreaName());
			// The exec time is passed as milliseconds and shown as a relative time.
			viewHolder.tvDate.setText(DateUtils.relativeTimeFromMillis(item.getExecTime()));
			String type = item.getTaskType();
			// Only the "patrolTask" type gets an icon. Clearing the background with 0 stops a
			// recycled row from keeping another task's icon.
			if ("patrolTask".equals(type)) {
				viewHolder.imageView.setBackgroundResource(R.drawable.patrol_task);
			} else {
				viewHolder.imageView.setBackgroundResource(0);
			}
			int taskStatus = item.getTaskStatus();
			// statuses 2 and 3 count as finished tasks
			if (2 == taskStatus || 3 == taskStatus) {
				// tvLetter is shown only for tasks still to do.
				viewHolder.tvLetter.setVisibility(View.GONE);
				viewHolder.tvStatus.setText(getString(R.string.done));
			} else {
				viewHolder.tvLetter.setVisibility(View.VISIBLE);
				viewHolder.tvStatus.setText(getString(R.string.to_do));
			}
			return convertView;
		}

	}

	private void onOtherClick(){

	}

	@Override
	public void onClick(View v) {
		if (v == mBtnLeft) {
			setResult(Activity.RESULT_OK);
			TaskListActivity.this.finish();
		} else {
			onOtherClick();
		}
	}

	@Override
	public void onSuccess(String result, int sessionId) {
		NoticeLogger.info("response:" + result);
		// parseResult turns the reply body into a status word, and each known word picks its own
		// message.
		if (sessionId == SUBMIT_TASK) {
			ApiClient api = new ApiClient();
			String status = api.parseResult(result);
			if ("success".equals(status)) {
				ContentValues values = new ContentValues();
				// Status 2 is one of the values the adapter draws as done, so the row flips to
				// done after the reload below.
				values.put("task_status", Integer.valueOf(2));
				// Uses the area and task ids recorded when the request was sent.
				mSQLiteManage.updateTaskInArea(values, mAreaId,mTaskId);
				this.refreshTasks();
				Toast.makeText(TaskListActivity.this, getString(R.string.success_to_submit_task), Toast.LENGTH_LONG).show();
			} else if("taskStateUnuse".equals(status)){
				Toast.makeText(TaskListActivity.this, getString(R.string.task_state_unuse), Toast.LENGTH_LONG).show();
			} else if ("taskNotExists".equals(status)){
				Toast.makeText(TaskListActivity.this, getString(R.string.task_not_exists), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(TaskListActivity.this, getString(R.string.fail_to_submit_task), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onFailure(String error, int sessionId) {
		NoticeLogger.info("response:" + error);
		if (sessionId == SUBMIT_TASK) {
			Toast.makeText(TaskListActivity.this, getString(R.string.fail_to_submit_task), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mTasks != null && mTasks.size() > 0) {
		}

	}

	private class TaskReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast starts a fresh LoadTasksTask, the same way onResume does.
			refreshTasks();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class LoadTasksTask extends AsyncTask<String,Void,Void>{

		private List<TaskRecord> mLoaded = null;

		@Override
		protected Void doInBackground(String... params) {
			// Loading runs off the UI thread into this task's own list. mTasks, which the adapter
			// shows, is changed only in onPostExecute.
			mLoaded = mSQLiteManage.getAllTasks();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mTasks != null) {
				// Cleared in place because the adapter holds this same list.
				mTasks.removeAll(mTasks);
			}
			mTasks.addAll(mLoaded);
			mTasksTemp = null;
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			// The submit step runs only when the activity was started with the "submitTask"
			// action, and only on the first completed load.
			if("submitTask".equals(mAction) && mFirstIn){
				mFirstIn = false;
				String areaIdAndTaskId = mIntent.getStringExtra("areaId");
				// the area id comes before the first '@'
				String areaIDArray[] = areaIdAndTaskId.split("@");
				// For example "12@34" gives area id "12"; a value with no '@' gives the whole
				// string.
				mAreaId = areaIDArray[0];
				// The bundle carries whether a task exists for the area, the URL to request, and
				// the task id that onSuccess later updates.
				Bundle bundle = mSQLiteManage.getTaskInfoByArea(mAreaId);
				boolean isTaskExist = bundle.getBoolean("isExist");
				String revokeUrl		= 	bundle.getString("revokeUrl");
				mTaskId = bundle.getString("taskId");
				NoticeLogger.info("isTaskExist:" + isTaskExist);
				NoticeLogger.info("revokeUrl:" + revokeUrl);
				if(isTaskExist){
					// Without a network connection the request is skipped. Since mFirstIn is
					// already false, it is not retried on later loads.
					if (!AppUtils.isNetworkConnected(TaskListActivity.this)) {
						Toast.makeText(TaskListActivity.this,getString(R.string.network_no_use),Toast.LENGTH_LONG).show();
						return;
					}
					// The reply arrives through this activity's onSuccess or onFailure with
					// session id SUBMIT_TASK.
					HttpRequestTask submitTask = new HttpRequestTask(revokeUrl, TaskListActivity.this ,false,SUBMIT_TASK);
					submitTask.execute();

				}
			}
		}
	}

}
