/*
 * Shows the signed-in user's handled inspection tasks as a list read from the local content
 * provider. onResume resets to the first page and starts a LoadTasksTask, which builds the filter,
 * reads the tasks off the main thread and then replaces mTaskList and refreshes TaskAdapter on the
 * main thread. A "REFRESH DATA ACTION" broadcast reloads the list the same way, and tapping a row
 * opens a detail screen for that task. A shake-triggered beacon scanner feeds its result into
 * onActivityResult as a request-409 scan result, and results for requests 274, 275 and 277 are
 * forwarded to the submit screen with the road id of the newest matching record.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.ShakeBeaconScanner;
import com.talvifen.util.AppUtils;
import com.selnedor.util.NoticeLogger;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class InspectDealedTaskActivity extends BaseFlingActivity {

	private InspectTitleBar titleBar;
	private PullToRefreshListView pullListView;
	private ListView listView = null;

	private ShakeBeaconScanner sensorManager;
	private List<InspectTask> mTaskList;
	private BaseAdapter mAdapter;
	private ContentResolver mContentResolver;
	private InspectTask mTask;

	private String selector = null;
	private ArrayList<String> ids = null;
	private final int REQUEST_PROJECT_CODE = 12304;
	private String userId = null;
	private final int REQUEST_EQUIP_RELAY_CODE = 12306;
	/**
	 * Page counter starting at 1; the refresh callbacks turn it into the list offset kept in
	 * index.
	 */
	private int page = 1;
	/**
	 * Page size used to turn page into index, for example page 3 gives (3 - 1) * 2000 = 4000.
	 */
	private static final int SIZE = 2000;
	/**
	 * Offset derived from page; updateTaskList uses it to choose which row to scroll to after a
	 * load.
	 */
	private int index = 0;
	private String mTaskid;
	/**
	 * 0 means no category was passed in, and the query then accepts categories '1' and '2'.
	 */
	private int mTaskCategory = 0;// 任务类型
	
	/**
	 * Turns a beacon click into the same path as a scan: the key name goes in a "barcoderesult"
	 * extra and onActivityResult is called directly with request code 409 and RESULT_OK.
	 */
	private ShakeBeaconScanner.BeaconClickListener onBeaconClickListener = new ShakeBeaconScanner.BeaconClickListener() {
		
		@Override
		public void onBeaconClick(String keyName) {
			Intent intent = new Intent();
			intent.putExtra("barcoderesult", keyName);
			InspectDealedTaskActivity.this.onActivityResult(409, RESULT_OK, intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equipment_inspect_listview_layout);
		mTaskCategory = getIntent().getIntExtra("extra_data_name", 0);
		userId = QPIApplication.getPreference("userId", "");

		// When this activity is hosted inside a parent activity, the scanner is tied to that
		// parent; otherwise it uses this activity.
		Activity activity = (getParent() != null && (getParent() instanceof Activity)) ? getParent() : this;
		sensorManager = new ShakeBeaconScanner(activity, onBeaconClickListener);
		initViews();
	}

	private void initViews() {
		titleBar = (InspectTitleBar) findViewById(R.id.title_bar);
		if (titleBar != null) {
			titleBar.setTitle(R.string.equip_dealed_task);
			titleBar.hideScanButton();
			// The sliding menu view comes from InspectMainActivity, which provides it through a
			// static getter.
			titleBar.setSlidingMenuView(InspectMainActivity.getSlidingMenuView());
		}
		mContentResolver = getContentResolver();
		mTaskList = new ArrayList<InspectTask>();
		ids = new ArrayList<String>();
		pullListView = (PullToRefreshListView) findViewById(R.id.listview);
		listView = pullListView.getRefreshableView();
		mAdapter = new TaskAdapter(this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnTouchListener(this);
		listView.setDivider(null);
		listView.setSelector(R.color.transparent);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

		pullListView.setPullLoadEnabled(false);
		pullListView.setPullRefreshEnabled(false); // 下拉刷新失效
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page++;
				// Page 2 gives index (2 - 1) * 2000 = 2000.
				index = (page - 1) * SIZE;
				NoticeLogger.info("index=" + index);
				loadTasks();
				pullListView.onPullDownRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				page++;
				index = (page - 1) * SIZE;
				NoticeLogger.info("index=" + index);
				loadTasks();
				pullListView.onPullUpRefreshComplete();
			}
		});
	}

	private void loadTasks() {
		LoadTasksTask loadTasksTask = new LoadTasksTask();
		loadTasksTask.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resetting to page 1 before each load means coming back to the screen always starts again
		// from the first page.
		page = 1;
		loadTasks();
		// The receiver registered here is unregistered in onDestroy.
		registerReceivers();
		sensorManager.startSensing();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.stopSensing();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		filter.addAction("REFRESH DATA ACTION");
		registerReceiver(mBroadcastReceiver, filter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
				if (null == titleBar) {
					titleBar = (InspectTitleBar) findViewById(R.id.title_bar);
				}
				// If the field has not been set yet, the title bar is looked up again before its
				// option menu is closed.
				titleBar.closeOptionMenu();
			} else if ("REFRESH DATA ACTION".equals(action)) {
				// A refresh request starts again from the first page and runs the same background
				// load as onResume.
				page = 1;
				loadTasks();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (RESULT_OK == resultCode) {
			if (requestCode == 409) {
				data.getExtras().getString("barcoderesult");
			} else if (REQUEST_PROJECT_CODE == requestCode) {
				selector = data.getStringExtra("filter_name");
			} else if (274 == requestCode
					|| 275 == requestCode
					|| 277 == requestCode) {
				if (null != data) {
					data.setClass(InspectDealedTaskActivity.this,
							InspectFinishedSubmitActivity.class);
					data.putExtra("formEntity", mTask);
					// The road id is looked up in the record table, using the task's final time
					// and next deal time as the submit-time window.
					String roadId = queryRoadId(mTask.getTaskId(),
							mTask.getFinalTime(), mTask.getNextDealTime());
					data.putExtra("roadid", roadId);
					startActivity(data);
				}
			} else if (REQUEST_EQUIP_RELAY_CODE == requestCode) {
				Toast.makeText(
						InspectDealedTaskActivity.this,
						getString(R.string.relay_success),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns the roadId of the newest equipment record for the task and the current user, or ""
	 * when the cursor is null or has no rows. The submit-time range is added to the filter only
	 * when both bounds are non-empty; otherwise any submit time matches. Rows are sorted by
	 * submitTime descending, so the first row is the latest submission.
	 */
	public String queryRoadId(String taskid, String starttime, String endtime) {
		String whereClause = "taskId =?  AND userId =? ";
		String[] whereArgs;
		if (!AppUtils.isEmpty(starttime) && !AppUtils.isEmpty(endtime)) {
			whereClause += " AND submitTime >=?  AND submitTime <=? ";
			whereArgs = new String[] { String.valueOf(taskid),
					String.valueOf(userId), starttime, endtime };
		} else {
			whereArgs = new String[] { String.valueOf(taskid),
					String.valueOf(userId) };
		}
		Cursor c = getContentResolver().query(
				QPIPhoneProvider.EQUIPMENT_RECORD_URI,
				null,
				whereClause,
				whereArgs,
				"submitTime desc ");
		String roadId = "";
		if (c != null && c.getCount() != 0) {
			c.moveToFirst();
			roadId = c.getString(c
					.getColumnIndex("roadId"));
		}
		// The cursor is closed whether or not a row was found.
		if (c != null) {
			c.close();
		}
		return roadId;
	}

	/**
	 * Reads tasks in doInBackground and hands the results to updateTaskList on the main thread, so
	 * the list is only changed on the UI thread.
	 */
	protected class LoadTasksTask extends AsyncTask<Void, Void, Bundle> {

		@Override
		protected Bundle doInBackground(Void... params) {
			return queryTasks(params);
		}

		@Override
		protected void onPostExecute(Bundle bundle) {
			updateTaskList(bundle);
		}

		/**
		 * The same user id fills both placeholders: the task is assigned to the user through
		 * currId or is flagged for help, and it belongs to that user. Only tasks with taskState
		 * '1' and a non-zero cycle are kept. A passed-in category narrows the result, for example
		 * 3 gives "taskCategory IN ('3')". A non-empty project selector adds a projectId filter.
		 * Results are ordered by endTime ascending.
		 */
		protected Bundle queryTasks(Void... params) {

			List<String> whereArgs = new ArrayList<String>();
			String whereClause = "(currId =? or helpUserFlag ='1')  AND "
					+ "taskState ='1'  AND cycle <>'0' AND userId =?";
			whereArgs.add(String.valueOf(userId));
			whereArgs.add(String.valueOf(userId));
			if(mTaskCategory!=0){
				whereClause += " AND taskCategory IN ('"
						+ mTaskCategory + "')";
			}else{
				whereClause += " AND taskCategory IN ('1','2')";
			}

			if (!AppUtils.isEmpty(selector)) {
				whereClause += " AND projectId =? ";
				whereArgs.add(selector);
			}
			NoticeLogger.info("selection:" + whereClause);
			String sortOrder = "endTime ASC ";
			NoticeLogger.info("sortOrder:" + sortOrder);
			Bundle bundle = new Bundle();
			List<InspectTask> tasks = new ArrayList<InspectTask>();

			Cursor cursor = mContentResolver.query(
					QPIPhoneProvider.INSPECT_TASK_URI, null, whereClause,
					whereArgs.toArray(new String[whereArgs.size()]),
					sortOrder);
			if (null != cursor){ 
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					InspectTask inspectTask = new InspectTask();
					inspectTask.loadFromCursor(cursor);
					String projectId = inspectTask.getProjectId();
					// Collects each distinct project id seen while reading; an id already in ids
					// is not added again.
					if(!ids.contains(projectId)){
						ids.add(projectId);
					}
					tasks.add(inspectTask);
					cursor.moveToNext();
				}
				cursor.close();
			} 
			// The result is an ArrayList, so it can be stored in the Bundle as a Serializable.
			bundle.putSerializable("tasks", (Serializable) tasks);
			index = (page - 1) * SIZE;
			return bundle;
		}

		protected void updateTaskList(Bundle bundle) {
			super.onPostExecute(bundle);
			// 通知接收刷新数据
			Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
			sendBroadcast(intent);
			@SuppressWarnings("unchecked")
			List<InspectTask> tasks = (List<InspectTask>) bundle.get("tasks");
			// The old rows are replaced rather than added to, so every load shows exactly the rows
			// from the last query.
			mTaskList.clear();
			mTaskList.addAll(tasks);
			// The selected row is one before the page offset, for example index 2000 selects row
			// 1999.
			listView.setSelection(index < 0 ? 0 : index - 1);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds rows of mTaskList to the item layout, reusing each recycled row's view holder.
	 */
	protected class TaskAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater flater;

		TaskAdapter(Context context) {
			super();
			mContext = context;
			flater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return (mTaskList == null) ? 0 : mTaskList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the task, and row ids are positions too.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TaskViewHolder holder;
			if (convertView == null) {
				holder = new TaskViewHolder();
				convertView = flater.inflate(
						R.layout.equipment_inspect_listview_item, null);

				holder.projectName = (TextView) convertView
						.findViewById(R.id.project_name);

				holder.hengLine = (TextView) convertView
						.findViewById(R.id.heng_line);

				holder.frequency = (TextView) convertView
						.findViewById(R.id.frequency);
				holder.equipTime = (TextView) convertView
						.findViewById(R.id.equip_time);
				holder.equiplocationName = (TextView) convertView
						.findViewById(R.id.location_name);
				holder.ruleName = (TextView) convertView
						.findViewById(R.id.rule_name);
				holder.equipScan = (TextView) convertView
						.findViewById(R.id.equip_scan);
				
				convertView.setTag(holder);
			} else {
				holder = (TaskViewHolder) convertView.getTag();
			}

			InspectTask task = mTaskList.get(position);
			holder.projectName.setText(task.getProjectName());
			String intervalType = task.getIntervalType();
			String intervalNum = task.getIntervalNum();
			// An empty interval number is shown as 1. Types 2, 1, 4 and 3 add the hour, day, week
			// and month suffix: type "4" with no number shows "1" plus the week text. Any other
			// type shows no frequency, and the separator is hidden only when the type is empty.
			if (!AppUtils.isEmpty(intervalType)) {
				holder.hengLine.setVisibility(View.VISIBLE);
				if (AppUtils.isEmpty(intervalNum)) {
					intervalNum = "1";
				}
				if ("2".equals(intervalType)) {
					holder.frequency.setText(intervalNum
							+ getString(R.string.hour_number));
				} else if ("1".equals(intervalType)) {
					holder.frequency.setText(intervalNum
							+ getString(R.string.day_number));
				} else if ("4".equals(intervalType)) {
					holder.frequency.setText(intervalNum
							+ getString(R.string.week_number));
				} else if ("3".equals(intervalType)) {
					holder.frequency.setText(intervalNum
							+ getString(R.string.month_number));
				} else {
					holder.frequency.setText("");
				}
			} else {
				holder.frequency.setText("");
				holder.hengLine.setVisibility(View.GONE);
			}
			String timeStr = AppUtils.combineTimeRange(
					task.getFullStartDate(), task.getFullEndDate());
			holder.equipTime.setText(timeStr);
			holder.equiplocationName.setText(task.getLocationName());
			holder.ruleName.setText(task.getRuleName());

			// The scan label is hidden on every row of this list.
			holder.equipScan.setVisibility(View.GONE);
			return convertView;
		}
	}

	/**
	 * Caches the row's TextViews so a recycled row needs no further findViewById calls.
	 */
	private final class TaskViewHolder {
		TextView projectName;
		TextView hengLine;
		TextView frequency;
		TextView equipTime;
		TextView equiplocationName;
		TextView ruleName;
		TextView equipScan;
	}

	/**
	 * Passes the tapped task to the detail screen as a Serializable extra under "inspectDetail".
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			InspectTask formEntity = mTaskList.get(position);
			
			Intent intent = new Intent();
			intent.setClass(InspectDealedTaskActivity.this, InspectDealedOverDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("inspectDetail", formEntity);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
