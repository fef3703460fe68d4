/*
 * Shows the signed-in user's open inspection and maintenance tasks in a list, and handles the
 * actions on each row. TaskLoadTask reads the tasks from the content provider into mTaskList and
 * mScanTaskList, and the adapter draws from mScanTaskList. A barcode or beacon scan goes through
 * onActivityResult into handleScanResult. That method either narrows mScanTaskList to the tasks
 * matching a location code, or opens the record for a scanned device. mTask holds the row whose
 * button was last pressed, because the camera result, the relay and the refuse request all act on
 * it later. isScanList and isScanReturn tell onPostExecute whether to keep a narrowed list or
 * restore the full one when tasks are reloaded.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.checkpoint.CheckPointScanManager;
import com.talvifen.model.OperationResult;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.ui.ShakeBeaconScanner;
import com.talvifen.util.AppUtils;
import com.talvifen.util.JsonUtils;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tasks reload on every onResume and on a "REFRESH DATA ACTION" broadcast; pull-to-refresh is
 * wired to reload too, but it is disabled.
 */
@SuppressLint("NewApi")
public class inspectTaskActivity extends PNBaseActivity {
	private InspectTitleBar titleBar;
	private PullToRefreshListView pullListView;
	private ListView listView = null;
	private BaseAdapter mAdapter;

	/**
	 * The adapter, item clicks and row buttons all index this list, so positions always refer to
	 * the rows on screen; it equals mTaskList unless a location scan has narrowed it.
	 */
	private List<InspectTask> mScanTaskList;// 扫描界面所用到的任务列表
	private List<InspectTask> mTaskList;// 巡检任务列表
	/**
	 * Set on every row-button click and read after other screens return; saved in
	 * onSaveInstanceState and cleared by showLoading after a successful refuse.
	 */
	private InspectTask mTask;
	/**
	 * isScanList is true while the list is narrowed by a location scan; isScanReturn asks the next
	 * reload to leave that state and show every task again.
	 */
	private boolean isScanList = false, isScanReturn = false;

	private ContentResolver mContentResolver;
	private ProgressDialog mDialog;

	private String selector = null;
	/**
	 * Collects the distinct projectId of every task loaded, and keeps growing across reloads
	 * without duplicates.
	 */
	private ArrayList<String> ids = null;

	private String userId = null;

	private final int REQUEST_EQUIP_RELAY_CODE = 18;
	private ShakeBeaconScanner sensorManager;

	/**
	 * 0 (the default when the extra is absent) loads both categories 1 and 2; 1 or 2 loads only
	 * that category and picks the wrong-task message shown after a scan.
	 */
	private int mTaskCategory = 0;

	// 任务点的索引
	private int mTaskIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equipment_inspect_listview_layout);
		mTaskCategory = getIntent().getIntExtra("extra_data_name", 0);
		userId = QPIApplication.getPreference("userId", "");
		if (savedInstanceState != null) {
			// Restores the task whose submit started the camera, so the 274 result can still build
			// the submit screen after recreation.
			mTask = (InspectTask) savedInstanceState.getSerializable("mTask");
		}
		Activity activity = this;
		// When this screen is hosted inside a parent activity, the shake and beacon scanner is
		// bound to that parent instead.
		if (getParent() != null && getParent() instanceof Activity) {
			activity = getParent();
		}
		sensorManager = new ShakeBeaconScanner(activity, onBeaconClickListener);
		initViews();
		registerReceivers();
	}

	/**
	 * A beacon is handled exactly like a barcode: its code is sent through onActivityResult as a
	 * successful 409 result, so handleScanResult treats both the same way.
	 */
	private ShakeBeaconScanner.BeaconClickListener onBeaconClickListener = new ShakeBeaconScanner.BeaconClickListener() {
		@Override
		public void onBeaconClick(String beaconCode) {
			Intent intent = new Intent();
			intent.putExtra("barcoderesult", beaconCode);
			onActivityResult(409, RESULT_OK, intent);
		}
	};

	private void initViews() {
		titleBar = (InspectTitleBar) findViewById(R.id.title_bar);
		if (titleBar != null) {
			titleBar.setTitle(R.string.equip_deal_task);
			titleBar.setSlidingMenuView(InspectMainActivity.getSlidingMenuView());
		}
		mContentResolver = getContentResolver();
		mTaskList = new ArrayList<InspectTask>();
		mScanTaskList = new ArrayList<InspectTask>();
		ids = new ArrayList<String>();

		pullListView = (PullToRefreshListView) findViewById(R.id.listview);
		// The adapter and the click listener go on the inner ListView; the pull wrapper only
		// supplies the refresh callbacks.
		listView = pullListView.getRefreshableView();
		mAdapter = new TaskListAdapter(inspectTaskActivity.this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setDivider(null);
		listView.setSelector(R.color.transparent);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

		pullListView.setPullLoadEnabled(false);
		pullListView.setPullRefreshEnabled(false);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadTasks();
				pullListView.onPullDownRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadTasks();
				pullListView.onPullUpRefreshComplete();
			}
		});
	}

	/**
	 * Runs on the thread pool rather than the serial executor, so a load is not queued behind
	 * other AsyncTasks; overlapping loads can each finish and repaint the list.
	 */
	private void loadTasks() {
		TaskLoadTask loadTask = new TaskLoadTask();
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 设置是否需要提交巡检或维保
	 */
	private void updateSubmitVisibility(final InspectTask task, final int position, final View gzSubmit,
			final TaskListAdapter.ViewHolder holder) {
		// Decides whether the submit button shows. A task with no device ids shows it only once
		// scanned (isScan 1); otherwise the answer needs a database query.
		final String deviceIds = task.getDeviceIds();
		if (AppUtils.isEmpty(deviceIds)) {
			gzSubmit.setVisibility(View.GONE);
			if (task.getIsScan() == 1) {
				gzSubmit.setVisibility(View.VISIBLE);
			}
		} else {
			final String standardLeveId = task.getStandardLeveId();
			// The query runs off the UI thread, and the visibility is applied in onPostExecute2.
			new BackgroundTask<Void, Boolean>() {

				@Override
				protected void onPreExecute2() {

				}

				@Override
				protected Boolean doInBackground2(Void... params) {
					return hasDeviceStandard(deviceIds, standardLeveId);
				}

				@Override
				protected void onPostExecute2(Boolean result) {
					// 列表项可能已被复用，只处理仍对应该位置的视图
					if (position == holder.position) {
						gzSubmit.setVisibility(View.GONE);
						// Shown when the devices have no standard but the task was scanned, or
						// when they have one and InspectTaskUtils reports the task completed;
						// never after the activity starts finishing.
						if (!isFinishing()
								&& ((!result && task.getIsScan() == 1) || (result && InspectTaskUtils
										.isTaskCompleted(task, inspectTaskActivity.this)))) {
							gzSubmit.setVisibility(View.VISIBLE);
						}
					}
				}
			}.execute2();
		}
	}

	/**
	 * 查询设备是否有对应的巡检标准
	 */
	private boolean hasDeviceStandard(String deviceIds, String standardLeveId) {
		// Returns true if at least one of this user's devices in the comma list joins to a
		// standard row whose standardLeveId matches; returns false for empty ids or a null cursor.
		boolean isTrue = false;// 是否有设备标准
		if (!AppUtils.isEmpty(deviceIds)) {
			// A trailing comma would break the IN list, so it is dropped: "12,15," becomes
			// "12,15"; only one trailing comma is removed.
			if (deviceIds.length() - 1 == deviceIds.lastIndexOf(",")) {
				deviceIds = deviceIds.substring(0, deviceIds.lastIndexOf(","));
			}
			// The ids go into IN (...) as they are, while userId and standardLeveId are quoted by
			// sqlLiteral.
			String selection = "info.userId =" + sqlLiteral(userId) + "  AND info.deviceId in (" + deviceIds + ") AND standard.standardLeveId = "
					+ sqlLiteral(standardLeveId) + " ";
			// The join expression is passed in the selectionArgs slot, the same way the other
			// provider queries here pass their table joins.
			Cursor inspectStandardCursor = mContentResolver.query(QPIPhoneProvider.INSPECT_INFOR_RECORD_URI, null, selection,
					new String[] { "equipment_infor info INNER JOIN inspect_standard standard ON (info.eLevelId = standard.eLevelId ) " }, null);
			if (inspectStandardCursor != null) {
				isTrue = inspectStandardCursor.getCount() > 0;
				inspectStandardCursor.close();
			}
		}
		return isTrue;
	}

	/**
	 * Loads the visible tasks in the background and, on the UI thread, merges them into both lists
	 * while keeping a narrowed scan view if one is active.
	 */
	protected class TaskLoadTask extends AsyncTask<Void, Void, Bundle> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bundle doInBackground(Void... params) {
			// First marks still-pending tasks (state '0') whose end date has passed as state '2',
			// so the state filter below drops them.
			ContentValues updateTask = new ContentValues();
			updateTask.put("taskState", "2");
			// fullEndDate is compared with the current time as text, which orders correctly only
			// when stored dates use the same "yyyy-MM-dd HH:mm:ss" layout.
			String selectionString = "userId =? AND fullEndDate < ? AND taskState= '0'";
			getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, updateTask, selectionString,
					new String[] { userId, AppUtils.formatCurrentTime("yyyy-MM-dd HH:mm:ss") });
			// Keeps tasks the user currently holds or is flagged to help with, in state 0 or 4,
			// whose cycle is not '0', owned by this user.
			String selection = "(task.currId=" + sqlLiteral(userId)
					+ " or task.helpUserFlag  ='1') AND (task.taskState in(0,4) ) AND task.cycle <>'0' AND task.userId ="
					+ sqlLiteral(userId) + " ";
			// 传过来的是什么类型查询什么类型的
			if (mTaskCategory != 0) {
				// mTaskCategory is an int, so only digits ever go into the quoted IN value, for
				// example IN ('2').
				selection += " AND task.taskCategory IN ('" + mTaskCategory + "')";
			} else {
				selection += " AND task.taskCategory IN ('1','2')";
			}
			// selector is added as a projectId filter only when it is non-empty.
			if (!AppUtils.isEmpty(selector)) {
				selection += " AND projectId =" + sqlLiteral(selector) + " ";
			}
			Bundle result = new Bundle();
			// The projection pairs each task's columns with finishCount, the number of joined
			// equipment_record rows.
			String[] wherePrams = { "task.*", "count(record._id) AS finishCount " };
			List<InspectTask> tasks = new ArrayList<InspectTask>();
			// The appended group-by text groups the joined rows per taskId so that
			// count(record._id) counts per task; rows come out earliest fullEndDate first, then by
			// inspectRank.
			Cursor cursor = mContentResolver.query(QPIPhoneProvider.INSPECT_TASK_DEVICE_RECORD_URI, wherePrams, selection
					+ " ) group by ( task.taskId",
					new String[] { "inspect_task task LEFT JOIN equipment_record record  ON (task.taskId = record.taskId)" },
					"task.fullEndDate ASC , task.inspectRank asc ");
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					InspectTask task = new InspectTask();
					task.loadFromCursor(cursor);
					String projectId = task.getProjectId();
					// projectId is collected here, on the background thread, for every task read.
					if (!ids.contains(projectId)) {
						ids.add(projectId);
					}
					tasks.add(task);
					cursor.moveToNext();
				}
				cursor.close();
			}
			result.putSerializable("tasks", (Serializable) tasks);
			return result;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			// Tells other screens to recount tasks after every load, even one that returns no
			// rows.
			Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
			inspectTaskActivity.this.sendBroadcast(intent);
			List<InspectTask> tasks = (List<InspectTask>) result.get("tasks");
			// Narrowed view case: for example with 5 tasks loaded and 2 matching a scanned
			// location, the sizes differ, so the same 2 rows stay on screen. Each is replaced by
			// its reloaded copy, or dropped if the reload no longer contains its taskId.
			if (mScanTaskList.size() != mTaskList.size() && !isScanReturn) {
				List<InspectTask> cloneList = new ArrayList<InspectTask>();
				cloneList.addAll(mScanTaskList);
				for (int i = 0; i < mScanTaskList.size(); i++) {
					InspectTask scanTask = mScanTaskList.get(i);
					if (!containsTask(tasks, scanTask)) {
						cloneList.remove(scanTask);
					} else {
						cloneList.set(cloneList.indexOf(scanTask), tasks.get(tasks.indexOf(scanTask)));
					}
				}
				mScanTaskList.clear();
				mScanTaskList.addAll(cloneList);
			} else {
				// A back press during a narrowed view lands here, clears both flags and shows
				// every loaded task again.
				if (isScanReturn) {
					isScanReturn = false;
					isScanList = false;
				}
				mScanTaskList.clear();
				mScanTaskList.addAll(tasks);
			}
			// mTaskList always gets the full result, because handleScanResult searches it rather
			// than the visible rows.
			mTaskList.clear();
			mTaskList.addAll(tasks);
			mAdapter.notifyDataSetChanged();
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Uses the visible list, so the detail screen opens the task the user tapped even
			// inside a narrowed scan view.
			InspectTask detailTask = mScanTaskList.get(position);
			Intent intent = new Intent();
			intent.setClass(inspectTaskActivity.this, EquipmentInspectDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("inspectDetail", detailTask);
			bundle.putInt("mTaskCategory", mTaskCategory);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/**
	 * Builds each row from mScanTaskList. Every button gets a TaskClickListener carrying the row
	 * position and an action flag from 1 to 6.
	 */
	protected class TaskListAdapter extends BaseAdapter {

		private LayoutInflater flater;
		private Context mContext;

		TaskListAdapter(Context context) {
			mContext = context;
			flater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// getItem and getItemId both return the position itself, so callers cannot fetch the
			// task through the adapter.
			return mScanTaskList == null ? 0 : mScanTaskList.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse the ViewHolder stored as the view tag; new rows inflate the
			// layout and look their child views up once.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = flater.inflate(R.layout.equipment_inspect_listview_item, null);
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
				holder.specialClose = (TextView) convertView.findViewById(R.id.inspect_special_close);
				holder.tvReject = (TextView) convertView.findViewById(R.id.tvReject);
				holder.mFootLayout = (LinearLayout) convertView.findViewById(R.id.inspect_foot);
				// 巡检红色布局
				holder.mItemLayout = (LinearLayout) convertView.findViewById(R.id.itemLayout);
				// 巡检等级
				holder.equipRank = (TextView) convertView.findViewById(R.id.inspect_rank);
				holder.hsvInspect = (HorizontalScrollView) convertView.findViewById(R.id.hsv_inspect);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.hsvInspect.setSmoothScrollingEnabled(true);

			holder.specialClose.setVisibility(View.VISIBLE);
			// Records which position this view now shows, so a late submit-visibility result meant
			// for an older position is ignored.
			holder.position = position;
			InspectTask task = mScanTaskList.get(position);
			holder.projectName.setText(task.getProjectName());
			String intervalType = task.getIntervalType();
			String intervalNum = task.getIntervalNum();
			// A missing interval count defaults to 1. For example type "4" with count "2" shows
			// "2" followed by the week string, and an unknown type shows an empty label.
			if (!AppUtils.isEmpty(intervalType)) {
				holder.hengLine.setVisibility(View.VISIBLE);
				if (AppUtils.isEmpty(intervalNum)) {
					intervalNum = "1";
				}
				if ("2".equals(intervalType)) {
					holder.frequency.setText(intervalNum + getString(R.string.hour_number));
				} else if ("1".equals(intervalType)) {
					holder.frequency.setText(intervalNum + getString(R.string.day_number));
				} else if ("4".equals(intervalType)) {
					holder.frequency.setText(intervalNum + getString(R.string.week_number));
				} else if ("3".equals(intervalType)) {
					holder.frequency.setText(intervalNum + getString(R.string.month_number));
				} else if ("5".equals(intervalType)) {
					holder.frequency.setText(intervalNum + getString(R.string.quarter_number));
				} else if ("6".equals(intervalType)) {
					holder.frequency.setText(intervalNum + getString(R.string.year_number));
				} else {
					holder.frequency.setText("");
				}
			} else {
				holder.frequency.setText("");
				holder.hengLine.setVisibility(View.GONE);
			}
			// The start and end dates are joined into one range label by
			// AppUtils.combineTimeRange.
			String time = AppUtils.combineTimeRange(task.getFullStartDate(), task.getFullEndDate());
			holder.equipTime.setText(time);
			holder.equiplocationName.setText(task.getLocationName());
			holder.ruleName.setText(task.getRuleName());
			holder.mFootLayout.setVisibility(View.VISIBLE);
			// Each listener stores the position at bind time, and a recycled view gets fresh
			// listeners on every bind.
			holder.equipSubmit.setOnClickListener(new TaskClickListener(position, 1));
			// May hide the button at once, or only after its background query finishes.
			updateSubmitVisibility(task, position, holder.equipSubmit, holder);
			holder.equipLook.setVisibility(View.VISIBLE);
			holder.equipLook.setOnClickListener(new TaskClickListener(position, 2));
			holder.equipScan.setOnClickListener(new TaskClickListener(position, 3));
			// The relay button is offered only when the signed-in user is the task's current
			// holder.
			if (userId.equals(task.getCurrId())) {
				holder.equipRelay.setVisibility(View.VISIBLE);
				holder.equipRelay.setOnClickListener(new TaskClickListener(position, 4));
			} else {
				holder.equipRelay.setVisibility(View.GONE);
			}
			int taskSource = task.getTaskSource(), realRate = task.getRealRate();
			holder.tvReject.setOnClickListener(new TaskClickListener(position, 5));
			holder.specialClose.setOnClickListener(new TaskClickListener(position, 6));
			// 判断拒单按钮是否显示
			if (taskSource == 1 && realRate == 0) {
				// The refuse button is offered only when taskSource is 1 and realRate is 0.
				holder.tvReject.setVisibility(View.VISIBLE);
			} else {
				holder.tvReject.setVisibility(View.GONE);
			}

			int taskCategory = task.getTaskCategory();
			String isHurry = task.getTaskState();
			// A category 2 task whose state is "2" gets the red background; every other task gets
			// the normal one.
			if (taskCategory == 2 && "2".equals(isHurry)) {
				holder.mItemLayout.setBackgroundResource(R.drawable.inspect_item_red_bg);
			} else {
				holder.mItemLayout.setBackgroundResource(R.drawable.inspect_item_back);
			}

			if (!AppUtils.isEmpty(task.getRank())) {
				holder.equipRank.setVisibility(View.VISIBLE);
				// Rank "0", "1" and "2" show A, B and C with their colour and badge; any other
				// non-empty rank only makes the badge visible.
				if ("0".equals(task.getRank())) {
					holder.equipRank.setText("A");
					holder.equipRank.setTextColor(getResources().getColor(R.color.red));
					holder.equipRank.setBackgroundResource(R.drawable.inspect_rank_a);
				} else if ("1".equals(task.getRank())) {
					holder.equipRank.setText("B");
					holder.equipRank.setTextColor(getResources().getColor(R.color.yellow));
					holder.equipRank.setBackgroundResource(R.drawable.inspect_rank_b);
				} else if ("2".equals(task.getRank())) {
					holder.equipRank.setText("C");
					holder.equipRank.setTextColor(getResources().getColor(R.color.inspect_blue));
					holder.equipRank.setBackgroundResource(R.drawable.inspect_rank_c);
				}
			} else {
				holder.equipRank.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			TextView projectName, equipLook, equipSubmit, equipScan, equipRelay, hengLine, frequency, equipTime, ruleName, equipRank,
					equiplocationName, tvReject, specialClose;
			HorizontalScrollView hsvInspect;
			LinearLayout mFootLayout, mItemLayout;
			int position;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the screen comes back, so results from the detail, submit and relay
		// screens show up without a broadcast.
		loadTasks();
		sensorManager.startSensing();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Sensing runs only while the screen is in the foreground.
		sensorManager.stopSensing();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera's result may reach a recreated screen; it needs the task whose submit started it.
		outState.putSerializable("mTask", mTask);
	}

	@Override
	protected void onDestroy() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	public void onBtnBackClicked(View v) {
		// The title-bar back button and the hardware back key act alike: while narrowed, they
		// reload to restore the full list instead of leaving.
		if (isScanList) {
			isScanReturn = true;
			loadTasks();
		} else {
			finish();
		}
	}

	/**
	 * 捕捉返回事件按钮
	 * 
	 * @param keyCode
	 *            指定键盘代码
	 * @param event
	 *            描述键动作的事件类
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Returns true, consuming the key, so the activity does not finish while a narrowed list
		// is shown.
		if (keyCode == KeyEvent.KEYCODE_BACK && isScanList) {
			isScanReturn = true;
			loadTasks();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 注册广播接收者
	 */
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		filter.addAction("REFRESH DATA ACTION");
		// Both actions are plain strings, so any broadcast with the same action text reaches this
		// receiver.
		registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * 广播接收者
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
				if (titleBar == null) {
					titleBar = (InspectTitleBar) findViewById(R.id.title_bar);
				}
				// titleBar can be null if initViews did not find it, so it is looked up again
				// before use.
				titleBar.closeOptionMenu();
			} else if ("REFRESH DATA ACTION".equals(action)) {
				loadTasks();
			}
		}
	};

	/**
	 * Handles the six row buttons. The flag picks the action, and the stored position picks the
	 * task from mScanTaskList.
	 */
	private class TaskClickListener implements View.OnClickListener {

		private int position = -1;
		// 提交巡检：1；查看任务点：2；扫码：3；接力巡检：4；拒单：5；特殊关闭：6
		private int flag = 0;

		public TaskClickListener(int position, int flag) {
			this.position = position;
			this.flag = flag;
		}

		@Override
		public void onClick(View v) {
			// Acts only when AppUtils.isDoubleClick(v) returns true; otherwise the click does
			// nothing.
			if (AppUtils.isDoubleClick(v)) {
				// Recorded before any action, because the camera result, the relay and the refuse
				// task read mTask later.
				mTask = mScanTaskList.get(position);
				if (1 == flag) {// 提交巡检/维保
					Intent actionIntent = new Intent();
					actionIntent.setClass(inspectTaskActivity.this, QPICameraActivity.class);
					actionIntent.putExtra("IS_VIDEO", false);
					startActivityForResult(actionIntent, 274);
				} else if (2 == flag) {
					// 查看任务点
					Intent intent = new Intent();
					intent.setClass(inspectTaskActivity.this, InspectScanEquipListActivity.class);
					intent.putExtra("mTaskId", mTask.getTaskId());
					startActivity(intent);
				} else if (3 == flag) {
					// The scan result for this request is then checked against this row only,
					// instead of against every task.
					mTaskIndex = position;
					Intent intent = new Intent(inspectTaskActivity.this, CaptureActivity.class);
					startActivityForResult(intent, 409);
				} else if (4 == flag) {
					Intent intent = new Intent(inspectTaskActivity.this, InspectRelayActivity.class);
					intent.putExtra("task", mTask);
					intent.putExtra("mIsOnline", false);
					startActivityForResult(intent, REQUEST_EQUIP_RELAY_CODE);
				} else if (5 == flag) {
					// The progress dialog is kept in mDialog so that onPostExecute or onDestroy
					// can dismiss it.
					mDialog = ProgressDialog.show(inspectTaskActivity.this, "", "正在拒单");
					TaskRefuseTask refuseTask = new TaskRefuseTask();
					refuseTask.execute();
				} else if (6 == flag) {
					Intent intent = new Intent(inspectTaskActivity.this, InspectTaskSpecialCloseActivity.class);
					intent.putExtra("taskId", mTask.getTaskId());
					startActivity(intent);
				}
			}
		}

	}

	// 拒单
	protected class TaskRefuseTask extends AsyncTask<Void, Void, String> {
		/**
		 * Posts the current task's id as a form and returns the response body as UTF-8 text, or ""
		 * if the stream is null or any exception is thrown.
		 */
		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			try {
				XmlParseTool xml = new XmlParseTool();
				Map<String, String> params1 = new HashMap<String, String>();
				params1.put("taskId", mTask.getTaskId());
				NoticeLogger
						.info("url:http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_refuseOrderTI.do&taskId=" + params1.get("taskId"));
				InputStream is = xml.postForm("http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_refuseOrderTI.do", params1, false);
				if (is != null) {
					result = new String(JsonUtils.readStreamToBytes(is), "UTF-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			NoticeLogger.info("result:" + result.toString());

			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// An empty result from a failed request still goes through JsonUtils.parseResult. Its
			// errMsg is shown as the toast either way.
			OperationResult res = JsonUtils.parseResult(result);
			// result 1 counts as success: the task is deleted locally and removed from the visible
			// list.
			if (res.result == 1) {
				showLoading();
			}
			Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
			inspectTaskActivity.this.sendBroadcast(intent);
			Toast.makeText(inspectTaskActivity.this, res.errMsg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 移除当前任务并刷新列表
	 */
	public void showLoading() {
		// Deletes the local row first, then removes mTask from the visible list. mTaskList keeps
		// it until the next reload.
		deleteCurrentTask();
		mScanTaskList.remove(mTask);
		mTask = null;
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 从本地删除当前任务
	 */
	private void deleteCurrentTask() {
		if (mTask != null) {
			String taskId = mTask.getTaskId();
			// Deletes by taskId and userId together, so only this user's copy of the task is
			// removed.
			getContentResolver().delete(QPIPhoneProvider.INSPECT_TASK_URI, "taskId=? and userId=?",
					new String[] { taskId, userId });
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A scan that does not return RESULT_OK clears the remembered row.
		if (requestCode == 409 && RESULT_OK != resultCode) {
			mTaskIndex = -1;
		}
		// Results that are not RESULT_OK are ignored here, apart from the scan reset above.
		if (RESULT_OK == resultCode) {
			if (requestCode == 409) {
				// Assumes a 409 result always carries extras holding "barcoderesult"; the beacon
				// path builds such an intent itself.
				String result = intent.getExtras().getString("barcoderesult");
				handleScanResult(result);
			} else if (274 == requestCode || 275 == requestCode || 277 == requestCode) {
				if (intent != null) {
					intent.setClass(inspectTaskActivity.this, InspectFinishedSubmitActivity.class);
					intent.putExtra("formEntity", mTask);
					// Looks for a roadId only between the task's finalTime and nextDealTime, when
					// both are set.
					String class2RoadId = queryRoadId(mTask.getTaskId(), mTask.getFinalTime(), mTask.getNextDealTime());
					intent.putExtra("roadid", class2RoadId);
					startActivity(intent);
				}
			} else if (REQUEST_EQUIP_RELAY_CODE == requestCode) {
				Toast.makeText(this, getString(R.string.relay_success), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 处理扫描返回的结果
	 * 
	 * @param barCode
	 *            ：设备或地点条码
	 */
	public void handleScanResult(String barCode) {
		// Resolves a scanned code to a task. A code matching a task's locationId selects by
		// location, and any other code is treated as a device number; an active row scan
		// (mTaskIndex) restricts the match to that one row.
		if (AppUtils.isEmpty(barCode)) {
			Toast.makeText(inspectTaskActivity.this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
			return;
		}
		// With no tasks loaded there is nothing to match, so the scan is ignored silently.
		if (mTaskList.size() == 0) {
			return;
		}
		String deviceId = "";
		InspectTask tempTask = null;
		Intent intent = new Intent();
		boolean isDevice = false;
		// Everything from the last '@' on is cut off: "LOC01@x" becomes "LOC01"; a code that is
		// empty after the cut is rejected.
		int lastIndex = barCode.lastIndexOf("@");
		if (lastIndex != -1) {
			barCode = barCode.substring(0, lastIndex);
		}
		if (AppUtils.isEmpty(barCode)) {
			Toast.makeText(inspectTaskActivity.this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<InspectTask> tasks = new ArrayList<InspectTask>();
		if (mTaskIndex != -1) {// 扫描指定位置的二维码
			// The row index is used once and then reset, so the next scan searches all tasks
			// again.
			tempTask = mScanTaskList.get(mTaskIndex);
			mTaskIndex = -1;
			// A location match on this row selects it directly. Otherwise the code must resolve to
			// a device id listed in this row's deviceIds, or a category message is shown and the
			// method returns.
			if (barCode.equals(tempTask.getLocationId())) {// 判断是否为地点条码
				tasks.add(tempTask);
			} else {
				deviceId = InspectTaskUtils.findDeviceIdByNumber(barCode, inspectTaskActivity.this);
				if (AppUtils.isEmpty(deviceId) || (tempTask != null
						&& !containsDeviceId(tempTask.getDeviceIds(), deviceId))) {
					if (mTaskCategory == 1) {// 巡检
						Toast.makeText(inspectTaskActivity.this, R.string.not_the_right_inspect_task, Toast.LENGTH_SHORT).show();
					} else if (mTaskCategory == 2) {// 维保
						Toast.makeText(inspectTaskActivity.this, R.string.not_the_right_weibao_task, Toast.LENGTH_SHORT).show();
					}
					return;
				}
				isDevice = true;
				tasks.add(tempTask);
			}
		} else {
			// Without a row index, every loaded task whose locationId equals the code is
			// collected, so one location can match several tasks.
			for (InspectTask taskItem : mTaskList) {
				if (barCode.equals(taskItem.getLocationId())) {
					tasks.add(taskItem);
				}
			}
			// Only when no location matches does the code count as a device; every task listing
			// that device id is collected, and the first is used.
			if (tasks.size() < 1) {// 未找到地点
				deviceId = InspectTaskUtils.findDeviceIdByNumber(barCode, inspectTaskActivity.this);
				for (InspectTask taskItem : mTaskList) {
					String deivceIds = taskItem.getDeviceIds();
					if (containsDeviceId(deivceIds, deviceId)) {
						tasks.add(taskItem);
					}
				}
				isDevice = true;
			}
		}
		// After the search, an empty match list produces the category-specific message and stops.
		if (tempTask == null) {// 未扫到指定位置的二维码
			if (tasks.size() < 1) {
				if (mTaskCategory == 1) {// 巡检
					Toast.makeText(inspectTaskActivity.this, getString(R.string.not_the_right_inspect_task), Toast.LENGTH_SHORT).show();
				} else if (mTaskCategory == 2) {// 维保
					Toast.makeText(inspectTaskActivity.this, getString(R.string.not_the_right_weibao_task), Toast.LENGTH_SHORT).show();
				}
				return;
			}
			tempTask = tasks.get(0);
		}
		if (tempTask != null) {
			if (!isDevice) {
				// Several tasks at one location: each is marked scanned in memory and in the
				// database, and the visible list narrows to them until back is pressed.
				if (tasks.size() > 1) {
					for (InspectTask taskItem : tasks) {
						taskItem.setIsScan(1);
						markTaskScanned(taskItem.getTaskId());
					}
					isScanList = true;
					mScanTaskList.clear();
					mScanTaskList.addAll(tasks);
					mAdapter.notifyDataSetChanged();
				} else if (!InspectTaskUtils.hasStandardForDevices(tempTask, this)
						&& hasDeviceStandard(tempTask.getDeviceIds(), tempTask.getStandardLeveId())) {
					// Blocks the single location match when InspectTaskUtils finds no standard for
					// the task while this user's device query does find one.
					Toast.makeText(inspectTaskActivity.this, getString(R.string.equip_no_standard), Toast.LENGTH_SHORT).show();
				} else {
					// Marks the task scanned and, if it has a location, records a checkpoint scan
					// of type 3 before opening its device list.
					tempTask.setIsScan(1);
					markTaskScanned(tempTask.getTaskId());
					if (!AppUtils.isEmpty(tempTask.getLocationId())) {
						CheckPointScanManager.getInstance().saveScanRecord(tempTask.getProjectId(), 3, tempTask.getLocationId(),
								tempTask.getLocationName());
					}
					intent.setClass(inspectTaskActivity.this, InspectScanEquipListActivity.class);
					intent.putExtra("mTaskId", tempTask.getTaskId());
					startActivity(intent);
				}
			} else {// 查找到设备
				// Device scans skip the location handling and open the device's record for the
				// chosen task.
				showDeviceRecord(tempTask, deviceId);
			}
		} else {
			Toast.makeText(inspectTaskActivity.this, getString(R.string.equip_nostask), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 显示设备
	 */
	private void showDeviceRecord(InspectTask task, String deviceId) {
		String taskId = task.getTaskId();
		String device = null;
		InspectDeviceRecord mDeviceRecord = null;
		// Reads one device row for this user, joined to its records for this task and user. For
		// taskType "1" every submission counts; otherwise only records submitted at or after the
		// task's finalTime are joined.
		String selection = "info.userId =" + sqlLiteral(userId) + "  AND info.deviceId =" + sqlLiteral(deviceId) + " ";
		String columns[] = new String[] { "info.*", "record.taskId", "record.submitTime", "record.recordId",
				"record.extendedResult", "record.deviceStateId", "record.deviceStateName", "record.isSyncStatus",
				"record.roadId" };
		StringBuilder sqlSB = new StringBuilder();
		device = "equipment_infor info LEFT JOIN equipment_record record  ON (info.deviceId = record.deviceId AND record.taskId = "
				+ sqlLiteral(taskId) + "  AND record.userId = " + sqlLiteral(userId) + " "
				+ ("1".equals(task.getTaskType()) ? "" : " AND record.submitTime >= " + sqlLiteral(task.getFinalTime()) + " ") + ") ";
		sqlSB.append(device);
		NoticeLogger.info("sqlSB.toString():" + sqlSB.toString());
		NoticeLogger.info("selection:" + selection);
		// Sorted by submitTime ascending and only the first row is read; with no matching record,
		// the LEFT JOIN leaves the record columns null.
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.INSPECT_INFOR_RECORD_URI, columns, selection,
				new String[] { sqlSB.toString() }, "record.submitTime asc ");

		if (cursor != null && cursor.moveToFirst()) {
			mDeviceRecord = new InspectDeviceRecord();
			mDeviceRecord.setTaskId(taskId);
			mDeviceRecord.setEquipName(cursor.getString(cursor.getColumnIndex("deviceName")));
			mDeviceRecord.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
			mDeviceRecord.setDeviceNumber(cursor.getString(cursor.getColumnIndex("deviceNumber")));
			mDeviceRecord.setBuildLocation(cursor.getString(cursor.getColumnIndex("buildingLocations")));
			InspectTaskUtils.applyStandard(mDeviceRecord, this);
			mDeviceRecord.setDeviceStateId(cursor.getString(cursor.getColumnIndex("deviceStateId")));
			mDeviceRecord.setDeviceStateName(cursor.getString(cursor.getColumnIndex("deviceStateName")));
			mDeviceRecord.setSubmitTime(cursor.getString(cursor.getColumnIndex("submitTime")));
			mDeviceRecord.setRecordId(cursor.getString(cursor.getColumnIndex("recordId")));
			mDeviceRecord.setExtendResult(cursor.getString(cursor.getColumnIndex("extendedResult")));
			mDeviceRecord.setIsSync(cursor.getInt(cursor.getColumnIndex("isSyncStatus")));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// No device row means the device is not in this user's local data, so the "device does not
		// exist" toast is shown.
		if (mDeviceRecord != null) {
			List<InspectDeviceRecord> deviceList = new ArrayList<InspectDeviceRecord>();
			deviceList.add(mDeviceRecord);
			Intent intent = new Intent();
			// No submit time means nothing has been submitted in the window. If applyStandard
			// succeeds, a checkpoint scan of type 7 is recorded and the entry form opens;
			// otherwise the no-standard message is shown.
			if (AppUtils.isEmpty(mDeviceRecord.getSubmitTime())) {
				if (InspectTaskUtils.applyStandard(mDeviceRecord, this)) {
					if (!AppUtils.isEmpty(mDeviceRecord.getDeviceId())) {
						CheckPointScanManager.getInstance().saveScanRecord(task.getProjectId(), 7, mDeviceRecord.getDeviceId(),
								mDeviceRecord.getEquipName());
					}
					intent.putExtra("deviceList", (Serializable) deviceList);
					intent.putExtra("InspectTask", task);
					intent.setClass(inspectTaskActivity.this, InspectFormRecordActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(inspectTaskActivity.this, getString(R.string.equip_no_standard), Toast.LENGTH_SHORT).show();
				}
			} else {
				// A device that already has a submitted record opens that record's detail view
				// instead of a new form.
				intent.setClass(inspectTaskActivity.this, InspectDetailRecordActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("inspectRecord", mDeviceRecord);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} else {
			Toast.makeText(inspectTaskActivity.this, "设备不存在", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 读取最近提交的roadid
	 * 
	 * @param taskId
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public String queryRoadId(String taskId, String startDate, String endDate) {
		// Returns the roadId of this user's newest record for the task, optionally limited to a
		// submitTime window given inclusively at both ends; returns "" when no row matches.
		String roadId = "";
		String selection = "taskId =?  AND userId =? ";
		List<String> selectionArgs = new ArrayList<String>();
		selectionArgs.add(String.valueOf(taskId));
		selectionArgs.add(String.valueOf(userId));
		// The time window is applied only when both bounds are non-empty; otherwise records from
		// any time count.
		if (!AppUtils.isEmpty(startDate) && !AppUtils.isEmpty(endDate)) {
			selection += " AND submitTime >=?  AND submitTime <=? ";
			selectionArgs.add(startDate);
			selectionArgs.add(endDate);
		}
		String sort = "submitTime" + " desc ";
		Cursor cursor = getContentResolver()
				.query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, selection,
						selectionArgs.toArray(new String[selectionArgs.size()]), sort);
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			roadId = cursor.getString(cursor.getColumnIndex("roadId"));
		}
		if (cursor != null) {
			cursor.close();
		}
		return roadId;
	}

	/**
	 * Quotes a value for inlining into SQL: a'b becomes 'a''b'. A null value becomes the quoted
	 * text 'null' rather than SQL NULL.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Matches by identity or by an equal non-null taskId, so a reloaded copy of a task still
	 * counts as the same task.
	 */
	private static boolean containsTask(List<InspectTask> list, InspectTask task) {
		for (InspectTask item : list) {
			if (item == task || (item.getTaskId() != null && item.getTaskId().equals(task.getTaskId()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Exact match against the comma-split entries after trimming: "12, 15" contains "15" but not
	 * "1"; empty input on either side gives false.
	 */
	private static boolean containsDeviceId(String deviceIds, String deviceId) {
		if (AppUtils.isEmpty(deviceIds) || AppUtils.isEmpty(deviceId)) {
			return false;
		}
		for (String id : deviceIds.split(",")) {
			if (deviceId.equals(id.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets isScan to 1 on every task row with this taskId, for any user, so the scanned state
	 * survives a reload.
	 */
	private void markTaskScanned(String taskId) {
		ContentValues values = new ContentValues();
		values.put("isScan", Integer.valueOf(1));
		String selectionString = "taskId = ?";
		getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values, selectionString,
				new String[] { String.valueOf(taskId) });
	}

}
