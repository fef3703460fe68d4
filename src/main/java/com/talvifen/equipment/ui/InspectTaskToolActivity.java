/*
 * Shows a paged, pull-to-refresh list of inspection work orders for one system and project,
 * fetched from a server, and lets the user take an order or, as a manager, pass it on through
 * another screen. onCreate reads the extras, builds the list in showLoading and starts
 * LoadTaskListTask. Each pull changes mCurrentPage and loads again, and onTaskListLoaded merges
 * the page into mTaskList and re-sorts it by end date. A row button stores its task in mTask,
 * which GrabOrderTask and the distribute result both read. handleTaskResult then drops that task
 * from the list, and a taken order (result 1) is first written to the local content provider.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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

import com.talvifen.application.QPIApplication;
import com.talvifen.model.IdentifiedItem;
import com.talvifen.model.OperationResult;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.util.AppUtils;
import com.talvifen.util.JsonUtils;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InspectTaskToolActivity extends PNBaseActivity implements AdapterView.OnItemClickListener {

	private ProgressDialog mDialog;
	private BaseAdapter mAdapter;
	/**
	 * Comes from the "mDict" extra. Its name becomes the title and its id is sent as systemId, so
	 * onCreate needs this extra to be present.
	 */
	private IdentifiedItem mDict;
	private String mProjectId;
	/**
	 * Sent as lpCategory. It defaults to 1 when the extra is absent.
	 */
	private int mCategory;
	private ListView mListView = null;
	private List<InspectTask> mTaskList;
	private View mRootLayout;
	private View mLoadingLayout;
	private String mUserId;
	private PullToRefreshListView pullListView;
	/**
	 * Request code for InspectRelayActivity. onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	private final int REQ_DISTRIBUTE_ORDER = 12307;
	/**
	 * Rows per page requested from the server.
	 */
	private final int PAGE_SIZE = 10;
	/**
	 * One-based page number for the next request. Pull-down resets it to 1, pull-up raises it, and
	 * it is stepped back when a later page comes back empty.
	 */
	private int mCurrentPage = 1;
	/**
	 * Task whose row button was last pressed. GrabOrderTask, onActivityResult and handleTaskResult
	 * all read it, and it is cleared once the task is removed.
	 */
	private InspectTask mTask;
	/**
	 * Only managers see the distribute button on each row.
	 */
	private boolean mIsManager = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_listview);
		Intent intent = getIntent();
		mDict = (IdentifiedItem) intent.getSerializableExtra("mDict");
		mProjectId = intent.getStringExtra("mProjectId");
		mIsManager = intent.getBooleanExtra("mIsManager", false);
		mCategory = intent.getIntExtra("category", 1);
		// Empty string if no user id is stored. It is sent with a taken order and used as a key in
		// the local table.
		mUserId = QPIApplication.getPreference("userId", "");
		// showLoading must run before loadTaskList, because the load's callback uses the list,
		// adapter and layouts that showLoading creates.
		showLoading();
		loadTaskList();
	}

	private void showLoading() {
		((TextView) findViewById(R.id.tvTitle)).setText(mDict.getName());
		((Button) findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);
		mRootLayout = findViewById(R.id.rootLayout);
		mLoadingLayout = findViewById(R.id.loadingLayout);
		// The list stays hidden behind the loading view until the first response reaches
		// onTaskListLoaded.
		mRootLayout.setVisibility(View.INVISIBLE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		mTaskList = new ArrayList<InspectTask>();

		pullListView = (PullToRefreshListView) findViewById(R.id.listview);
		mListView = pullListView.getRefreshableView();
		mAdapter = new TaskListAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setDivider(null);
		mListView.setSelector(R.color.transparent);
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

		pullListView.setPullLoadEnabled(true);
		pullListView.setPullRefreshEnabled(true);

		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts from page 1. onTaskListLoaded clears the old rows when that
				// page arrives.
				mCurrentPage = 1;
				loadTaskList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up asks for the next page, which is appended. If that page comes back
				// empty, the counter is stepped back.
				mCurrentPage++;
				loadTaskList();
			}
		});

	}

	@SuppressLint("NewApi")
	private void loadTaskList() {
		// The thread-pool executor lets list loads run alongside other AsyncTasks, unlike
		// GrabOrderTask, which uses plain execute().
		new LoadTaskListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Binds mTaskList rows to the safe_item layout and reuses each row's views through a
	 * ViewHolder kept in the view tag.
	 */
	protected class TaskListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater flater;

		TaskListAdapter(Context context) {
			mContext = context;
			flater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			// Null-safe, so the adapter can report a count before the list exists.
			return mTaskList == null ? 0 : mTaskList.size();
		}

		public Object getItem(int position) {
			return mTaskList.get(position);
		}

		public long getItemId(int position) {
			// Row ids are just positions, so they change as tasks are removed or re-sorted.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = flater.inflate(R.layout.safe_item, null);

				holder.projectName = (TextView) convertView.findViewById(R.id.project_name);
				holder.hengLine = (TextView) convertView.findViewById(R.id.heng_line);
				holder.frequency = (TextView) convertView.findViewById(R.id.frequency);
				holder.equipTime = (TextView) convertView.findViewById(R.id.equip_time);
				holder.ruleName = (TextView) convertView.findViewById(R.id.rule_name);
				holder.equiplocationName = (TextView) convertView.findViewById(R.id.location_name);
				holder.equipSubmit = (TextView) convertView.findViewById(R.id.equip_submit);
				holder.equipLook = (TextView) convertView.findViewById(R.id.equip_look);
				holder.equipScan = (TextView) convertView.findViewById(R.id.equip_scan);
				holder.equipRelay = (TextView) convertView.findViewById(R.id.equip_relay);

				holder.mFootLayout = convertView.findViewById(R.id.footLayout);
				holder.mItemLayout = (LinearLayout) convertView.findViewById(R.id.itemLayout);
				holder.finishRate = (TextView) convertView.findViewById(R.id.finishRate);

				holder.ivFlag = (ImageView) convertView.findViewById(R.id.ivFlag);

				// A holder is stored only when a new row is inflated. Recycled rows get theirs
				// back from the tag.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			InspectTask task = mTaskList.get(position);
			holder.projectName.setText(task.getProjectName());

			String intervalType = task.getIntervalType();
			String intervalNum = task.getIntervalNum();
			// With no interval type, the separator is hidden and the frequency is cleared.
			// Otherwise a missing count defaults to "1".
			if (!AppUtils.isEmpty(intervalType)) {
				holder.hengLine.setVisibility(View.VISIBLE);

				if (AppUtils.isEmpty(intervalNum))
					intervalNum = "1";

				// Type codes pick the unit string: "2" hour_number, "1" day_number, "4"
				// week_number, "3" month_number, and any other code leaves the text empty.
				// Example: type "4" with count "2" shows "2" followed by the week_number text.
				if ("2".equals(intervalType)) {
					holder.frequency.setText(intervalNum + getString(R.string.hour_number));
				} else if ("1".equals(intervalType)) {
					holder.frequency.setText(intervalNum + getString(R.string.day_number));
				} else if ("4".equals(intervalType)) {
					holder.frequency.setText(intervalNum + getString(R.string.week_number));
				} else if ("3".equals(intervalType)) {
					holder.frequency.setText(intervalNum + getString(R.string.month_number));
				} else {
					holder.frequency.setText("");
				}
			} else {
				holder.hengLine.setVisibility(View.GONE);
				holder.frequency.setText("");
			}

			String start = InspectTaskUtils.formatSubmitTime(task.getStartTime());
			String end = InspectTaskUtils.formatSubmitTime(task.getEndTime());
			String equipTime = "";
			// With both times present the text is "start-end". Otherwise the two are joined
			// without a dash, so whichever one exists shows alone.
			if (!AppUtils.isEmpty(start) && !AppUtils.isEmpty(end)) {
				equipTime = start + "-" + end;
			} else
				equipTime = start + end;
			holder.equipTime.setText(equipTime);
			holder.equiplocationName.setText(task.getRuleName());
			holder.finishRate.setVisibility(View.GONE);

			// Recycled rows keep visibility from earlier binds, so every view that varies is set
			// explicitly on each bind.
			holder.mFootLayout.setVisibility(View.VISIBLE);
			holder.equipRelay.setVisibility(View.GONE);
			holder.equipSubmit.setVisibility(View.GONE);
			if (mIsManager) {
				holder.equipLook.setVisibility(View.VISIBLE);
			} else {
				holder.equipLook.setVisibility(View.GONE);
			}
			holder.equipLook.setText("派单");
			// Listeners are recreated on each bind, so they hold the row's current position rather
			// than the one from when the view was inflated.
			holder.equipLook.setOnClickListener(new TaskButtonClickListener(position, 1));

			holder.equipScan.setText("接单");
			holder.equipScan.setOnClickListener(new TaskButtonClickListener(position, 2));

			String taskState = task.getTaskState();
			// The flag image shows only for task state "2".
			if ("2".equals(taskState))
				holder.ivFlag.setVisibility(View.VISIBLE);
			else
				holder.ivFlag.setVisibility(View.GONE);

			return convertView;
		}

		/**
		 * Keeps the row position and which footer button was bound, so one class serves both
		 * buttons.
		 */
		private class TaskButtonClickListener implements View.OnClickListener {

			private int position = -1;
			private int flag = 0;

			public TaskButtonClickListener(int position, int flag) {
				this.position = position;
				this.flag = flag;
			}

			@Override
			public void onClick(View v) {
				// The click goes on only when AppUtils.isDoubleClick returns true for this view.
				if (!AppUtils.isDoubleClick(v)) {
					return;
				}
				// mTask is set before either branch because the relay result and GrabOrderTask
				// both act on it later.
				mTask = mTaskList.get(position);
				// 1: distribute the order, 2: grab the order
				if (1 == flag) {
					Intent intent = new Intent(InspectTaskToolActivity.this, InspectRelayActivity.class);
					intent.putExtra("mIsOnline", true);
					intent.putExtra("task", mTask);
					// The outcome comes back in onActivityResult under REQ_DISTRIBUTE_ORDER.
					startActivityForResult(intent, REQ_DISTRIBUTE_ORDER);
				} else if (2 == flag) {
					// The dialog is kept in mDialog so that onGrabResult can dismiss it.
					mDialog = ProgressDialog.show(InspectTaskToolActivity.this, "", "正在接单");
					new GrabOrderTask().execute();
				}
			}

		}

		class ViewHolder {
			TextView projectName;
			TextView hengLine;
			TextView frequency;
			TextView equipTime;
			TextView ruleName;
			TextView equiplocationName;
			TextView equipSubmit;
			TextView equipLook, equipScan;
			TextView equipRelay;
			ImageView ivFlag;
			View mFootLayout;
			LinearLayout mItemLayout;
			TextView finishRate;
		}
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A completed distribution removes the task with code 2, so nothing is written to the
		// local table.
		if (resultCode == RESULT_OK && requestCode == REQ_DISTRIBUTE_ORDER) {
			handleTaskResult(2);
		}
	}

	/**
	 * 处理保存结果
	 * 
	 * @param result
	 */
	public void handleTaskResult(int result) {
		// Only code 1, a taken order, is saved locally before removal, while code 2 just removes
		// the task. Both codes clear mTask and refresh the rows.
		if (result == 1) {
			saveTaskLocally();
		}
		// remove(Object) drops the first element equal to mTask. If none matches, the list is left
		// unchanged.
		mTaskList.remove(mTask);
		mTask = null;
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 保存任务到本地
	 */
	private void saveTaskLocally() {
		// Upserts mTask into the provider's inspect task table, keyed by taskId and userId, with
		// state 0 and the sync flag 0.
		if (mTask != null) {
			String taskId = mTask.getTaskId();
			ContentValues values = new ContentValues();
			values.put("deviceId", mTask.getDeviceIds());
			values.put("taskState", 0);
			values.put("isSyncStatus", 0);
			values.put("helpUserFlag", "1");
			values.put("startTime", mTask.getStartTime());
			values.put("endTime", mTask.getEndTime());
			values.put("ruleName", mTask.getRuleName());
			values.put("standardLeveId", mTask.getStandardLeveId());
			values.put("sampleRate", mTask.getStandardSampleRate());
			values.put("cycle", mTask.getCycle());
			values.put("ownerId", mTask.getOwnerId());
			values.put("sourId", mTask.getSourId());
			values.put("projectId", mTask.getProjectId());
			values.put("projectName", mTask.getProjectName());
			values.put("locationId", mTask.getLocationId());
			values.put("locationName", mTask.getLocationName());
			values.put("ruleName", mTask.getRuleName());
			values.put("currId", mUserId);
			values.put("currName", QPIApplication.getPreference("userName", ""));
			values.put("task_source", 1);
			// ContentValues keeps only the last value per key, so this replaces the "1" put for
			// helpUserFlag above.
			values.put("helpUserFlag", mTask.getHelpUserFlag());
			values.put("taskCategory", mTask.getTaskCategory());
			values.put("inspectRank", mTask.getRank());
			values.put("userId", mUserId);

			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String nextTime;

			String finalTime = mTask.getFinalTime();
			String taskType = mTask.getTaskType();
			String type = mTask.getIntervalType();
			String numTime = mTask.getIntervalNum();

			values.put("intervalType", type);
			values.put("intervalNum", numTime);
			values.put("taskType", taskType);
			// handleTime and nextTime are written only when the task has a final time, and
			// nextTime also needs task type "2".
			if (!AppUtils.isEmpty(finalTime)) {
				values.put("handleTime", finalTime);

				if ("2".equals(taskType)) {
					nextTime = EquipmentFormRecordActivity.computeNextTime(finalTime, type, numTime);
					// For interval type "2", the next time is kept within one day's window. The
					// window uses the date part of finalTime, taken before its first space, with
					// the task's start and end times.
					if ("2".equals(type)) {
						String[] split = finalTime.split(" ");
						// currEndTime holds the window's opening (the start time) and
						// currStartTime its close (the end time), and the comparisons below use
						// them that way.
						String currEndTime = split[0] + " " + mTask.getStartTime();
						String currStartTime = split[0] + " " + mTask.getEndTime();
						Date nextDate;
						try {
							nextDate = dateFormat.parse(nextTime);
							Date startDate = dateFormat.parse(currEndTime);
							Date endDate = dateFormat.parse(currStartTime);
							// Example with a window from 08:00:00 to 18:00:00: a computed 10:00:00
							// is kept, 06:00:00 becomes the window's opening, and 20:00:00 becomes
							// computeNextTime of the opening with type "1" and count "1".
							if (nextDate.getTime() >= startDate.getTime() && nextDate.getTime() <= endDate.getTime()) {
								values.put("nextTime", nextTime);
							} else if (nextDate.getTime() < startDate.getTime()) {
								values.put("nextTime", currEndTime);
							} else if (nextDate.getTime() > endDate.getTime()) {
								values.put("nextTime", EquipmentFormRecordActivity.computeNextTime(currEndTime, "1", "1"));
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					} else {
						values.put("nextTime", nextTime);
					}
				}
			}// 保存下次执行的时间

			// The lookup chooses between update and insert. taskId is put into values only for
			// insert, since update already matches it in the selection.
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.INSPECT_TASK_URI, new String[] { "taskId" },
					"taskId = ? and userId=?", new String[] { taskId, mUserId }, null);
			if (cursor != null && cursor.getCount() > 0) {
				getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values, "taskId=? and userId=?",
						new String[] { taskId, mUserId });
			} else {
				values.put("taskId", taskId);
				getContentResolver().insert(QPIPhoneProvider.INSPECT_TASK_URI, values);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the detail screen for the adapter item at this position, in view-only mode.
		InspectTask task = (InspectTask) parent.getAdapter().getItem(position);
		Intent detailIntent = new Intent();
		detailIntent.setClass(InspectTaskToolActivity.this, EquipmentInspectDetailActivity.class);
		detailIntent.putExtra("inspectDetail", task);
		detailIntent.putExtra("mViewOnly", true);
		startActivity(detailIntent);
	}

	Comparator<InspectTask> comParator = new Comparator<InspectTask>() {

		@Override
		public int compare(InspectTask lhs, InspectTask rhs) {
			return compareTasks(lhs, rhs);
		}

		public int compareTasks(InspectTask task1, InspectTask task2) {
			String time1 = task1.getFullEndDate();
			String time2 = task2.getFullEndDate();
			// Tasks without an end date sort after those with one, and two empty dates compare
			// equal. Other dates compare as plain strings.
			if (AppUtils.isEmpty(time1))
				return AppUtils.isEmpty(time2) ? 0 : 1;
			else if (AppUtils.isEmpty(time2))
				return -1;
			return time1.compareTo(time2);
		}
	};

	protected class LoadTaskListTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return requestTaskList(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onTaskListLoaded(result);
		}

		protected String requestTaskList(Void... params) {
			try {
				// The query carries the system id, project id, category, current page and page
				// size. mCurrentPage is read on the background thread when the task runs.
				String url = "http://203.0.113.1:5902/qpi/sync_SyncDevicePatrolRule_getWorkOrderListTI.do" + "?systemId=" + mDict.getId() + "&projectId=" + mProjectId + "&lpCategory=" + mCategory
						+ "&currPage=" + mCurrentPage + "&pageSize=" + PAGE_SIZE;
				XmlParseTool xmlParseTool = new XmlParseTool();
				NoticeLogger.info("load task tool url:" + url);
				InputStream in = xmlParseTool.openUrlStream(url, false);
				// A null stream or any exception yields an empty string for onTaskListLoaded.
				if (in != null) {
					byte[] messageByte = JsonUtils.readStreamToBytes(in);
					String str = new String(messageByte, "UTF-8");
					return str;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		protected void onTaskListLoaded(String result) {
			super.onPostExecute(result);
			NoticeLogger.info("result:" + result.toString());
			// Shows the list and ends both refresh indicators for every result, including an empty
			// or failed one.
			mRootLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);
			pullListView.onPullDownRefreshComplete();
			pullListView.onPullUpRefreshComplete();
			List<InspectTask> list = JsonUtils.parseTaskList(result);
			// A non-empty page replaces the rows when it is page 1 and is appended otherwise. The
			// whole list is then re-sorted, so rows from earlier pages can move.
			if (list.size() > 0) {
				if (mCurrentPage == 1)
					mTaskList.clear();
				mTaskList.addAll(list);
				Collections.sort(mTaskList, comParator);
				mAdapter.notifyDataSetChanged();
			} else {
				// An empty later page while rows exist means the end was reached. The counter steps
				// back so the next pull-up asks for the same page again. An empty first page empties
				// the list.
				if (mCurrentPage == 1) {
					mTaskList.clear();
					mAdapter.notifyDataSetChanged();
				} else if (mTaskList.size() > 0) { // 已经是最后一页啦
					mCurrentPage--;
					Toast.makeText(InspectTaskToolActivity.this, "已经是最后一页啦", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	protected class GrabOrderTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return requestGrabOrder(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onGrabResult(result);
		}

		protected String requestGrabOrder(Void... params) {
			try {
				XmlParseTool xmlParseTool = new XmlParseTool();
				Map<String, String> reqMap = new HashMap<String, String>();
				reqMap.put("userId", mUserId);
				// Reads the mTask set by the row click. The request is a form post of userId and
				// taskId.
				reqMap.put("taskId", mTask.getTaskId());
				NoticeLogger.info("url:http://203.0.113.1:5902/qpi/sync_SyncDevicePatrolRule_grabOrderTI.do?userId=" + reqMap.get("userId") + "&taskId=" + reqMap.get("taskId"));
				InputStream in = xmlParseTool.postForm("http://203.0.113.1:5902/qpi/sync_SyncDevicePatrolRule_grabOrderTI.do", reqMap, false);
				if (in != null) {
					byte[] messageByte = JsonUtils.readStreamToBytes(in);
					String str = new String(messageByte, "UTF-8");
					return str;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		protected void onGrabResult(String result) {
			super.onPostExecute(result);
			NoticeLogger.info("result:" + result.toString());
			// Resets the same views as a list load, then closes the progress dialog that the row
			// click opened.
			mRootLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);
			pullListView.onPullDownRefreshComplete();
			pullListView.onPullUpRefreshComplete();
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			OperationResult operationResult = JsonUtils.parseResult(result);
			// Results 1 and 2 both remove the task, and only 1 also saves it locally. errMsg is
			// shown as a toast whatever the result.
			if (operationResult.result == 1 || operationResult.result == 2) {
				handleTaskResult(operationResult.result);
			}
			Toast.makeText(InspectTaskToolActivity.this, operationResult.errMsg, Toast.LENGTH_SHORT).show();
		}
	}
}
