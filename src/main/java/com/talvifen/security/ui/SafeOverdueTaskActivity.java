/*
 * Shows the current user's overdue inspection tasks, read through a content provider, and routes
 * scans and row buttons to the screens that record, submit, relay or close them. Tasks are
 * reloaded on a background task on every resume, on a "REFRESH DATA ACTION" broadcast and after a
 * successful pull-down sync reported through onMessage; each load refills mTaskList and
 * hasDeviceMap, which the adapter reads when it draws rows. Barcodes from the camera scanner
 * (request 409) and from shake-detected beacons both go through onActivityResult to
 * handleScanResult, which matches the code to a task and opens a form, record list or detail
 * screen. mTask holds the task whose button was last pressed so the camera result can be forwarded
 * with it, and mTaskIndex pins the next scan to the row whose scan button started it. Tasks are
 * closed one at a time by long press or all together from the right-hand button.
 */
package com.talvifen.security.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import com.talvifen.camera.CaptureActivity;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.equipment.sync.EquipmentSyncTask;
import com.talvifen.equipment.ui.InspectDetailRecordActivity;
import com.talvifen.equipment.ui.InspectFinishedSubmitActivity;
import com.talvifen.equipment.ui.InspectRelayActivity;
import com.talvifen.equipment.ui.InspectTaskUtils;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.ShakeBeaconScanner;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SafeOverdueTaskActivity extends PNBaseActivity implements MessageRunnable.MessageListener2 {

	private PullToRefreshListView pullListView;
	private ListView listView = null;
	private SafeTitleBar titleBar;
	private BaseAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Page size for the LIMIT/OFFSET clause; page is reset to 1 before every load, so a load reads
	 * the first 20000 matching rows at offset 0.
	 */
	private static final int SIZE = 20000;
	private List<InspectTask> mTaskList;
	/**
	 * Project filter taken from the REQUEST_PROJECT_CODE result; when non-empty, the next load
	 * adds a projectId condition.
	 */
	private String selector = null;
	private ShakeBeaconScanner sensorManager;
	/**
	 * Distinct project ids seen while loading; entries are only ever added, so the list keeps ids
	 * from earlier loads.
	 */
	private ArrayList<String> ids = null;
	private final int REQUEST_PROJECT_CODE = 12304;
	private String userId = null;
	private final int REQUEST_EQUIP_RELAY_CODE = 12306;
	
	private Button btnRight;
	private int page = 1;
	private int index = 0;
	private InspectTask mTask;
	private ContentResolver mContentResolver;
	/**
	 * Maps taskId to whether any of the task's device ids exists in the equipment info table; a
	 * missing key means the task was not in the last non-empty load, and false lets submit and
	 * scan proceed without a standard.
	 */
	private Map<String, Boolean> hasDeviceMap;
	
	/**
	 * -1 means no row is pinned; handleScanResult resets it to -1 as soon as it has used it, so
	 * only one scan is tied to the row.
	 */
	private int mTaskIndex = -1; // 扫描二维码获取的taskid可能在一个勾选了多个设备的设备巡检任务里有，具体的任务就是扫描项
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safe_task);
		userId = QPIApplication.getPreference("userId", "");
		// Restores the task saved in onSaveInstanceState so a camera result that reaches a
		// recreated screen still has its task.
		if (savedInstanceState != null) {
			mTask = (InspectTask) savedInstanceState.getSerializable("mTask");
		}
		hasDeviceMap = new HashMap<String, Boolean>();
		Activity activity = this;
		// When this screen is hosted inside a parent activity, the shake scanner is bound to the
		// parent rather than to this screen.
		if (getParent() != null && getParent() instanceof Activity) {
			activity = getParent();
		}
		sensorManager = new ShakeBeaconScanner(activity, onBeaconClickListener);
		// Builds the title bar, list and adapter; this has to run before onResume, because
		// loadTasks and onTasksLoaded use mContentResolver, mTaskList and listView.
		showLoading();
	}
	
	//摇一摇扫描监听接口实现
	private ShakeBeaconScanner.BeaconClickListener onBeaconClickListener = new ShakeBeaconScanner.BeaconClickListener() {
		@Override
		public void onBeaconClick(String barcode) {
			Intent data = new Intent();
			data.putExtra("barcoderesult", barcode);
			// Sends the beacon's code down the same path as a camera scan, with request 409 and
			// RESULT_OK, so handleScanResult treats both the same way, including any row pinned in
			// mTaskIndex.
			onActivityResult(409 , Activity.RESULT_OK, data);
		}
	};
	
	private void showLoading() {
		titleBar = (SafeTitleBar) findViewById(R.id.title_bar);
		if (titleBar != null) {
			titleBar.setTitle(R.string.time_out_task);
			titleBar.setSlidingMenuView(SafeMainActivity.getSlidingMenuView());
			titleBar.setBtnScanBackgroud(R.drawable.homepage_scan_s);
		}
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setText(R.string.closed_together);
		btnRight.setVisibility(View.VISIBLE);
		mContentResolver = getContentResolver();
		mTaskList = new ArrayList<InspectTask>();
		ids = new ArrayList<String>();
		pullListView = (PullToRefreshListView) findViewById(R.id.listview);
		listView = pullListView.getRefreshableView();
		mAdapter = new TaskListAdapter(SafeOverdueTaskActivity.this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		listView.setDivider(null);
		listView.setSelector(R.color.transparent);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

		// Only pull-down refresh is enabled; the pull-up callback below is left empty.
		pullListView.setPullLoadEnabled(false);
		pullListView.setPullRefreshEnabled(true);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The sync runs on the HTTP thread pool with this activity as its listener; its
				// outcome comes back through onMessage, which ends the refresh animation.
				ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {
					
					EquipmentSyncTask task = new EquipmentSyncTask(SafeOverdueTaskActivity.this, SafeOverdueTaskActivity.this);

					@Override
					public void run() {
						task.startSync(1);
					}
				});
			}
			@Override
			public void onPullUpToRefresh (PullToRefreshBase<ListView> refreshView) {
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume starts again from page 1, which also picks up a project filter set by a
		// result that arrived just before this resume.
		page = 1;
		loadTasks();
		// Registration is guarded by receiverRegistered, so repeated resumes don't register the
		// receiver twice.
		registerRefreshReceiver();
		// Shake sensing runs only while the screen is in the foreground; onPause stops it.
		sensorManager.startSensing();
	}
	
	private void loadTasks() {
		LoadTasksTask loadTasksTask = new LoadTasksTask();
		loadTasksTask.execute();
	}

	/**
	 * Runs the provider queries in doInBackground and hands the Bundle (keys "tasks" and, when any
	 * task was found, "hasDevice") to onTasksLoaded on the UI thread.
	 */
	protected class LoadTasksTask extends AsyncTask<Void, Void, Bundle> {

		@Override
		protected Bundle doInBackground(Void... params) {
			return queryTasks(params);
			
		}

		@Override
		protected void onPostExecute(Bundle result) {
			onTasksLoaded(result);
		}

		protected Bundle queryTasks(Void... params) {
			// Keeps tasks that the user currently holds or is helping on, with taskState 2, a
			// cycle other than 0, category 4, and owned by this user.
			String selection = "(task.currId ='" + userId + "'"
					+ " or task.helpUserFlag ='1')  AND  task.taskState ='2' "
					+ " AND task.cycle <>'0' "
					+ " AND task.taskCategory ='4'"
					+ " AND task.userId ='" + userId + "'";
			if (!AppUtils.isEmpty(selector)) {
				selection += " AND projectId ='" + selector + "' ";
			}
			NoticeLogger.info("selection" + ":" + selection);

			String table = "inspect_task task  LEFT JOIN equipment_record record  ON (task.taskId = record.taskId) ";
			// Rows come ordered by endTime ascending; page 1 gives offset 0 and page 2 would give
			// offset 20000.
			String order = "endTime ASC limit "+SIZE+" offset " + (page - 1) * SIZE;
			Bundle bundle = new Bundle();
			String[] projection = new String[] { "task.*", "count(record._id) AS finishCount " };
			List<InspectTask> tasks = new ArrayList<InspectTask>();
			// The grouping clause rides on the end of the selection string and the join expression
			// is passed where selection arguments usually go, so each row is one task, and
			// finishCount counts that task's joined equipment_record rows.
			Cursor cursor = mContentResolver.query(QPIPhoneProvider.INSPECT_TASK_DEVICE_RECORD_URI, projection, selection + " ) group by (task.taskId",
					new String[] { table }, order);
			if (cursor != null) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					InspectTask task = new InspectTask();
					task.loadFromCursor(cursor);
					String taskId = task.getTaskId();
					String projectId = task.getProjectId();
					if (!ids.contains(projectId)) {
						ids.add(projectId);
					}
					String value = task.getEndTime();
					// For task type "1", endTime is normalised before the overdue check: a time of
					// day such as 17:30:00 gets today's date in front of it, and a bare date gets
					// 23:59:59 appended, so both reach the "yyyy-MM-dd HH:mm:ss" form that
					// isOverdue parses.
					if ("1".equals(task.getTaskType()) && !AppUtils.isEmpty(value)) {
						Date now = new Date();
						if (InspectTaskUtils.isTimeOfDay(value)) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							value = sdf.format(now) + " " + value;
						} else if (InspectTaskUtils.isDate(value)) {
							value = value + " 23:59:59";
						}
						if (isOverdue(now, value)) {
							// A task whose normalised endTime is already past has taskState 2
							// written to the provider, matched by user, taskId and a cycle other
							// than 0.
							ContentValues newData = new ContentValues();
							newData.put("taskState", "2");
							String overdueWhere = "userId ='" + userId + "' "
							 							+ " AND taskId ='" + taskId + "' AND "
							 							+ "cycle<>'0'";
							getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, newData, overdueWhere, null);
						}
					}
					
					tasks.add(task);
				}
				cursor.close();
			}
			if (tasks.size() > 0) { //记录每个任务是否有设备存在于设备信息中
				HashMap<String, Boolean> deviceMap = new HashMap<String, Boolean>();
				List<String> equipList = new ArrayList<String>();
				StringBuilder deviceId = new StringBuilder();
				for (int i = 0; i < tasks.size(); i++) {
					String devices = tasks.get(i).getDeviceIds();
					// Only device lists that end in a comma take part: the trailing comma is cut
					// off and the lists are joined, so "12,15," and "20," become "12,15,20" inside
					// the IN clause.
					if (!AppUtils.isEmpty(devices) && (devices.length() - 1 == devices.lastIndexOf(","))) {
						devices = devices.substring(0, devices.lastIndexOf(","));
						if (deviceId.length() > 0) {
							deviceId.append(",");
						}
						deviceId.append(devices);
					}
				}
				
				String equipmentSelection = 
						 "userId ='" + userId + "' "
						+" AND deviceId in(" + deviceId.toString() + ") ";
				Cursor equipmentCursor = mContentResolver.query(QPIPhoneProvider.EQUIPMENT_INFOR_URI, null, equipmentSelection, null, null);
				if (equipmentCursor != null) {
					equipmentCursor.moveToPosition(-1);
					while (equipmentCursor.moveToNext()) {
						equipList.add(equipmentCursor.getString(equipmentCursor.getColumnIndex("deviceId")));
					}
					equipmentCursor.close();
				}
				
				// String.split drops trailing empty strings, so "12,15," yields 12 and 15; a task
				// counts as having a device once any one of them appears among the deviceIds
				// returned from equipment info.
				for (int i = 0; i < tasks.size(); i++) {
					InspectTask task = tasks.get(i);
					String deviceIds = task.getDeviceIds();
					boolean hasDevice = false;
					if (!AppUtils.isEmpty(deviceIds)) {
						String[] ids = deviceIds.split(",");
						for (String id : ids) {
							if (equipList.contains(id)) {
								hasDevice = true;
								break;
							}
						}
					}
					deviceMap.put(task.getTaskId(), hasDevice);
				}
				// The map is stored only when at least one task was loaded; onTasksLoaded then
				// keeps the previous map when this key is absent.
				bundle.putSerializable("hasDevice", deviceMap);
			}
			bundle.putSerializable("tasks", (Serializable) tasks);
			// The list position to restore; with page always 1 this is 0.
			index = (page -1) * SIZE;
			return bundle;
		}

		protected void onTasksLoaded(Bundle result) {
			super.onPostExecute(result);
			// Tells other screens to refresh their task counts after every load.
			Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
			sendBroadcast(intent);
			List<InspectTask> tasks = (List<InspectTask>) result.get("tasks");
			HashMap<String, Boolean> deviceMap = (HashMap<String, Boolean>) result.getSerializable("hasDevice");
			if (deviceMap != null) {
				hasDeviceMap = deviceMap;
			}
			// The list is refilled in place because the adapter reads this same list object.
			mTaskList.clear();
			mTaskList.addAll(tasks);
			listView.setSelection(index < 0 ? 0 : index-1);
			mAdapter.notifyDataSetChanged();
		}
	}

	protected class TaskListAdapter extends BaseAdapter{
		
		private Context mContext;
		private LayoutInflater flater;
		TaskListAdapter(Context ctx){
			mContext = ctx;
			flater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mTaskList == null ? 0 : mTaskList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the task; callers in this screen read mTaskList
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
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
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			InspectTask task = mTaskList.get(position);
			holder.projectName.setText(task.getProjectName());
			
			String dayUnit = getString(R.string.day_number);
			String hourUnit = getString(R.string.hour_number);
			String weekUnit = getString(R.string.week_number);
			String monthUnit = getString(R.string.month_number);
			String intervalType = task.getIntervalType();
			String intervalNum = task.getIntervalNum();
			// Interval codes map to units: "1" day, "2" hour, "3" month, "4" week; an empty count
			// defaults to 1, so type "4" with no count shows 1 followed by the week unit, and any
			// other code shows nothing.
			if (!AppUtils.isEmpty(intervalType)) {
				holder.hengLine.setVisibility(View.VISIBLE);
				if (AppUtils.isEmpty(intervalNum)) {
					intervalNum = "1";
				}
				if ("2".equals(intervalType)) {
					holder.frequency.setText(intervalNum + hourUnit);
				} else if ("1".equals(intervalType)) {
					holder.frequency.setText(intervalNum + dayUnit);
				} else if ("4".equals(intervalType)) {
					holder.frequency.setText(intervalNum + weekUnit);
				} else if ("3".equals(intervalType)) {
					holder.frequency.setText(intervalNum + monthUnit);
				} else {
					holder.frequency.setText("");
				}
			} else {
				holder.hengLine.setVisibility(View.GONE);
				holder.frequency.setText("");
			}
			String dateTime = AppUtils.combineTimeRange(task.getFullStartDate(), task.getFullEndDate());
			holder.equipTime.setText(dateTime);
			holder.equiplocationName.setText(task.getLocationName());
			holder.ruleName.setText(task.getRuleName());
			holder.finishRate.setText(task.getRealRate()+"%");
			holder.mFootLayout.setVisibility(View.VISIBLE);
			
			// Because && binds tighter than ||, submit shows when the completion check passes, or
			// when the task is known to have no device in equipment info and has already been
			// scanned.
			if (InspectTaskUtils.isCompletionReached(task, mContext, false) || 
					(hasDeviceMap.get(task.getTaskId()) != null && !hasDeviceMap.get(task.getTaskId())) &&  task.getIsScan() == 1) {
				holder.equipSubmit.setVisibility(View.VISIBLE);
				// Listeners are recreated on every bind so that each one carries the position the
				// row is now showing.
				holder.equipSubmit.setOnClickListener(new TaskButtonListener(position, 1));
			} else {
				holder.equipSubmit.setVisibility(View.GONE);
			}
			holder.equipLook.setVisibility(View.VISIBLE);
			holder.equipLook.setOnClickListener(new TaskButtonListener(position, 2));
			holder.equipScan.setOnClickListener(new TaskButtonListener(position, 3));
			
			// Relay is offered only to the user who currently holds the task.
			if (userId.equals(task.getCurrId())) {
				holder.equipRelay.setVisibility(View.VISIBLE);
				holder.equipRelay.setOnClickListener(new TaskButtonListener(position, 4));
			} else {
				holder.equipRelay.setVisibility(View.GONE);
			}
			if ("2".equals(task.getTaskState())) {
				holder.ivFlag.setVisibility(View.VISIBLE);
			} else {
				holder.ivFlag.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		class ViewHolder {
			TextView projectName;
			TextView hengLine;
			TextView frequency;
			TextView equipTime;
			TextView ruleName;
			TextView equiplocationName;
			TextView equipSubmit;
			TextView equipLook;
			TextView equipScan;
			TextView equipRelay;
			
			LinearLayout mItemLayout;
			View mFootLayout;
			ImageView ivFlag; // 逾期状态标示
			TextView finishRate;
		}
	}
	
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Offers "close task" and "cancel"; picking the first item closes the task in the
			// provider, drops it from the list and broadcasts a task refresh. Returning true keeps
			// the ordinary item click from also firing.
			final InspectTask task = mTaskList.get(position);
			if (task != null) {
				String[] result = { AppUtils.getResString(SafeOverdueTaskActivity.this, R.string.closed_task),
						AppUtils.getResString(SafeOverdueTaskActivity.this, R.string.cancel) };
				AlertDialog.Builder builder = new AlertDialog.Builder(SafeOverdueTaskActivity.this);
				builder.setItems(result, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which == 0) {
							closeTask(task.getTaskId());
							Toast.makeText(SafeOverdueTaskActivity.this, "任务已关闭", Toast.LENGTH_SHORT).show();
							mTaskList.remove(task);
							mAdapter.notifyDataSetChanged();
							AppUtils.sendRefreshTaskBroadcast(SafeOverdueTaskActivity.this);
						}
					}
				});
				builder.show();
			}
			return true;
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with startSensing in onResume.
		sensorManager.stopSensing();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera's result may reach a recreated screen; it needs the task whose submit started it.
		outState.putSerializable("mTask", mTask);
	}
	
	public void onBtnBackClicked(View view) {
		finish();
	}
	
	private android.content.DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Does nothing on an empty list; otherwise it closes every listed task with one
			// provider update each, on the UI thread, between showing and dismissing the progress
			// dialog.
			if (mTaskList != null && mTaskList.size() >0) {
				mProgressDialog = AppUtils.showProgressDialogById(SafeOverdueTaskActivity.this, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
				for (InspectTask task : mTaskList) {
					closeTask(task.getTaskId());
				}
				mTaskList.clear();
				Toast.makeText(SafeOverdueTaskActivity.this, "任务已关闭", Toast.LENGTH_SHORT).show();
				mAdapter.notifyDataSetChanged();
				AppUtils.sendRefreshTaskBroadcast(SafeOverdueTaskActivity.this);
				AppUtils.dismissDialog(mProgressDialog);
			}
		}
	};

	private android.content.DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	
	public void onBtnRightClicked(View view) {
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(AppUtils.getResString(this, R.string.closed_together)+AppUtils.getResString(this, R.string.time_out_task));
		builder.setPositiveButton(R.string.sure, positiveButtonListener);
		builder.setNegativeButton(R.string.cancel, negativeButtonListener);
		AlertDialog dialog = builder.create();
		// The confirmation can't be dismissed by back or an outside tap, so one of the two buttons
		// has to be chosen.
		dialog.setCancelable(false);
		dialog.show();
		
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Closes the title bar's option menu, looking the bar up again if it isn't held yet; a
			// refresh broadcast instead reloads from page 1.
			if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
				if (titleBar == null) {
					titleBar = (SafeTitleBar) findViewById(R.id.title_bar);
				}
				titleBar.closeOptionMenu();
			} else if ("REFRESH DATA ACTION".equals(action)) {
				page = 1;
				loadTasks();
			}
			
		}
	};
	
	private boolean receiverRegistered = false;

	private void registerRefreshReceiver() {
		if (receiverRegistered) {
			return;
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		intentFilter.addAction("REFRESH DATA ACTION");
		registerReceiver(mBroadcastReceiver, intentFilter);
		receiverRegistered = true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode) {
			// Request 409 comes from the scan button or from the beacon listener; both put the
			// code under "barcoderesult".
			if (requestCode == 409) {
				String result = data.getExtras().getString("barcoderesult");
				handleScanResult(result);
			} else if (REQUEST_PROJECT_CODE == requestCode) {
				// Only stores the filter; the onResume that follows the result reloads with it.
				selector = data.getStringExtra("filter_name");
			} else if (274 == requestCode
						|| 275 == requestCode
						|| 277 == requestCode) {
				if (data != null) {
					// The camera's result intent is reused and retargeted at the submit screen,
					// carrying mTask (the task whose submit button opened the camera) and the
					// roadId of that task's latest record in its time window.
					data.setClass(SafeOverdueTaskActivity.this, InspectFinishedSubmitActivity.class);
					data.putExtra("formEntity", mTask);
					data.putExtra("roadid", queryRoadId(mTask.getTaskId(), mTask.getFinalTime(), mTask.getNextDealTime()));
					data.putExtra("isFromSafe", true);
					startActivity(data);
				}
			} else if (REQUEST_EQUIP_RELAY_CODE == requestCode) {
				Toast.makeText(this, getString(R.string.relay_success), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void handleScanResult(String result) {
		if (AppUtils.isEmpty(result)) {
			Toast.makeText(this, R.string.patrol_decode_iserror, Toast.LENGTH_SHORT).show();
		} else {
			// With no tasks loaded there is nothing to match, so the scan is dropped without a
			// message.
			if (mTaskList.size()==0){
				return;
			}
			Intent intent = new Intent();
			String barCode, contentString = "";
			// The barcode is the part before the last '@': "ABC@08" gives "ABC", and a result with
			// no '@' is used whole; a result such as "@08" leaves an empty code and is rejected.
			int index = result.lastIndexOf("@");
			if (index == -1) {
				barCode = result;
			} else {
				barCode = result.substring(0, index);
			}
			if (AppUtils.isEmpty(barCode)) {
				Toast.makeText(this, R.string.patrol_decode_iserror, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (result.contains("@08")) {
				// 填写巡检项
				InspectTask mInspectObj = null;
				List<InspectTask> sameTaskList = new ArrayList<InspectTask>();
				// With a pinned row, only that task is tried, and only if its deviceIds equal the
				// code exactly; otherwise every task whose deviceIds equal the code is collected.
				if (mTaskIndex != -1){
					mInspectObj = mTaskList.get(mTaskIndex);
					mTaskIndex = -1;

					if (!barCode.equals(mInspectObj.getDeviceIds())){
						mInspectObj = null;
					}
				}else{
					for(InspectTask t:mTaskList){
						if (barCode.equals(t.getDeviceIds())){
							sameTaskList.add(t);
						}
					}
				}
				//选那个时间最近的
				if (mInspectObj == null) {
					if (sameTaskList.size()<1){
						Toast.makeText(this, getString(R.string.not_the_safe_right_task), Toast.LENGTH_SHORT).show();
						return;
					}
					// Several tasks can share one code, so they are ordered by comParator and the
					// first is taken; when a pinned row didn't match, the list is empty and the
					// scan is rejected.
					Collections.sort(sameTaskList, comParator);
					mInspectObj = sameTaskList.get(0);
				}
				if (mInspectObj != null) {
					contentString = mInspectObj.getTaskType();
					// The item list opens only if the task has a standard for its devices or is
					// known to have no device in equipment info; task types "1" and "2" both mark
					// the task scanned in the provider and in memory, and other types do nothing.
					if (InspectTaskUtils.hasStandardForDevices(mInspectObj, this) || (hasDeviceMap.get(mInspectObj.getTaskId()) != null && !hasDeviceMap.get(mInspectObj.getTaskId()))) {
						if ("1".equals(contentString)) {
							markTaskScanned(mInspectObj.getTaskId());
							mInspectObj.setIsScan(1);
							intent.setClass(this, PatrolListActivity.class);
							intent.putExtra("inspectObj", mInspectObj);
							startActivity(intent);
						} else if ("2".equals(contentString)) {
							markTaskScanned(mInspectObj.getTaskId());
							mInspectObj.setIsScan(1);
							intent.setClass(this, PatrolListActivity.class);
							intent.putExtra("inspectObj", mInspectObj);
							startActivity(intent);
						}
					} else {
						Toast.makeText(this, getString(R.string.equip_no_standard), Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// 设备巡检
				InspectTask mInspectObj = null;
				InspectDeviceRecord mInspectDeviceRecord = null;
				if (result.contains("@09")) {
					// With a pinned row, the equipment record for this code under that task must
					// exist and its deviceId must be in the task's comma-separated list, or the
					// scan is rejected.
					if (mTaskIndex != -1){
						mInspectObj = mTaskList.get(mTaskIndex);
						mTaskIndex = -1;
						mInspectDeviceRecord = InspectTaskUtils.loadEquipmentRecord(barCode, this, mInspectObj.getTaskId());
						if (mInspectDeviceRecord == null || (mInspectObj != null && !Arrays.asList(mInspectObj.getDeviceIds().split(",")).contains(mInspectDeviceRecord.getDeviceId()))) {
							Toast.makeText(this, R.string.not_the_safe_right_task, Toast.LENGTH_SHORT).show();
							return;
						} else {
							intent.putExtra("mDeviceId", mInspectDeviceRecord.getDeviceId());
						}
					}else{
						// Without a pinned row, tasks are tried in list order (endTime ascending)
						// and the first one with a matching record wins; both variables are
						// cleared after a miss so a full miss leaves them null.
						for (int i = 0; i < mTaskList.size(); i++) {
							mInspectObj = mTaskList.get(i);
							mInspectDeviceRecord = InspectTaskUtils.loadEquipmentRecord(barCode, this, mInspectObj.getTaskId());
							if (mInspectDeviceRecord != null  && Arrays.asList(mInspectObj.getDeviceIds().split(",")).contains(mInspectDeviceRecord.getDeviceId())) {
								intent.putExtra("mDeviceId", mInspectDeviceRecord.getDeviceId());
								break;
							}
							mInspectDeviceRecord = null;
							mInspectObj = null;
						}
					}
				} else {
					// Scans without "@09" use the same matching rules as the branch above.
					if (mTaskIndex != -1){
						mInspectObj = mTaskList.get(mTaskIndex);
						mTaskIndex = -1;
						mInspectDeviceRecord = InspectTaskUtils.loadEquipmentRecord(barCode, this, mInspectObj.getTaskId());
						if (mInspectDeviceRecord == null || (mInspectObj != null && !Arrays.asList(mInspectObj.getDeviceIds().split(",")).contains(mInspectDeviceRecord.getDeviceId()))) {
							Toast.makeText(this, R.string.not_the_safe_right_task, Toast.LENGTH_SHORT).show();
							return;
						} else {
							intent.putExtra("mDeviceId", mInspectDeviceRecord.getDeviceId());
						}
					}else{
						for (int i = 0; i < mTaskList.size(); i++) {
							mInspectObj = mTaskList.get(i);
							mInspectDeviceRecord = InspectTaskUtils.loadEquipmentRecord(barCode, this, mInspectObj.getTaskId());
							if (mInspectDeviceRecord != null && Arrays.asList(mInspectObj.getDeviceIds().split(",")).contains(mInspectDeviceRecord.getDeviceId())) {
								intent.putExtra("mDeviceId", mInspectDeviceRecord.getDeviceId());
								break;
							}
							mInspectDeviceRecord = null;
							mInspectObj = null;
						}
					}
				}
				if (mInspectDeviceRecord == null) {
					Toast.makeText(this, R.string.not_the_safe_right_task, Toast.LENGTH_SHORT).show();
				} else {
					// An unsubmitted record goes to the form when a standard applies, after the
					// interval check, and to the task screen otherwise; a submitted record goes to
					// its detail view when a standard applies, and to the task screen otherwise.
					if (AppUtils.isEmpty(mInspectDeviceRecord.getSubmitTime())) {
						if (InspectTaskUtils.applyStandard(mInspectDeviceRecord, this)) {
							intent.putExtra("inspectObj", mInspectDeviceRecord);
							// mTask is set to the scanned task, so the form gets that task.
							mTask = mInspectObj;
							final SharedPreferences preferences = QPIApplication.sharedPreferences;
							String userId = preferences.getString("userId", "");
							String selection = "userId = '" + userId + "'";
							
							// pointIntervalTime comes from the first inspect_task row the provider
							// returns for this user, and the last submit time from the last
							// equipment_record row in provider order; no sort order is requested
							// for either query.
							Cursor inspectCursor = getContentResolver().query(QPIPhoneProvider.INSPECT_TASK_URI, null, selection, null, null);
							String pointIntervalTime = "0";
							if (inspectCursor != null) {
								if (inspectCursor.moveToFirst()){
									pointIntervalTime = inspectCursor.getString(inspectCursor.getColumnIndex("pointIntervalTime"));
								}
							}
							inspectCursor.close();
							
							Cursor equipmentRecord = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, selection, null, null);
							String submitTime = "";
							if (equipmentRecord != null) {
								if (equipmentRecord.moveToPosition(equipmentRecord.getCount() - 1)){
									submitTime = equipmentRecord.getString(equipmentRecord.getColumnIndex("submitTime"));
								}
							}
							equipmentRecord.close();
							
							long lastSubmitTime = 0;
							try {
								if (!AppUtils.isEmpty(submitTime)) {
									Date date = AppUtils.parseTime(submitTime);
									lastSubmitTime = date.getTime();
								}
								if (AppUtils.isEmpty(pointIntervalTime)) {
									pointIntervalTime = "0";
								}
								// pointIntervalTime is in minutes; "5" needs more than 300000 ms
								// since the last submit. The product is int, so values above 35791
								// minutes wrap. With no previous submitTime, lastSubmitTime is 0.
								// A non-numeric interval or an unparsable time lands in the catch
								// block, which shows a message.
								if (System.currentTimeMillis() - lastSubmitTime > Integer.valueOf(pointIntervalTime)* 60 * 1000) {
									intent.putExtra("InspectTask", mTask);
									intent.setClass(this, SafeFormActivity.class);
									startActivity(intent);
								} else {
									Toast.makeText(this, "巡查时间太短，无法提交", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(this, "数据异常，无法提交", Toast.LENGTH_SHORT).show();
							}
						} else {
							intent.putExtra("InspectTask", mInspectObj);
							intent.putExtra("InspectRecord", mInspectDeviceRecord);
							intent.setClass(this, SecurityTaskActivity.class);
							startActivity(intent);
						}
					} else {
						if (InspectTaskUtils.applyStandard(mInspectDeviceRecord, this)) {
							intent.setClass(this, InspectDetailRecordActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("inspectRecord", mInspectDeviceRecord);
							intent.putExtras(bundle);
							startActivity(intent);
						} else {
							intent.putExtra("InspectTask", mInspectObj);
							intent.putExtra("InspectRecord", mInspectDeviceRecord);
							intent.setClass(this, SecurityTaskActivity.class);
							startActivity(intent);
						}
					}
					
				}
				
			}
		}
	}
	
	/**
	 * Orders tasks so that type "2" comes before other types; two type "2" tasks compare by
	 * nextDealTime and then finalTime, and others compare by normalised endTime. All comparisons
	 * are on strings, so they follow time order only when the values share one fixed-width format.
	 * Any exception, such as a null field, makes the pair compare equal.
	 */
	Comparator comParator =  new Comparator() {
		public int compare(Object o1, Object o2) {
			return compareTasks((InspectTask) o1, (InspectTask) o2);
		}
		public int compareTasks(InspectTask t1, InspectTask t2) {
			try {
				int result = 0;
				String taskType1 = t1.getTaskType();
				String taskType2 = t2.getTaskType();
				if (taskType1.equals(taskType2)) {
					if ("2".equals(taskType1)) {
						String nexttime1 = t1.getNextDealTime();
						String nexttime2 = t2.getNextDealTime();
						result = nexttime1.compareTo(nexttime2);
						if (result == 0) {
							String finalTime1 = t1.getFinalTime();
							String finalTime2 = t2.getFinalTime();
							result = finalTime1.compareTo(finalTime2);
						}
					} else {
						String value1 = t1.getEndTime();
						String value2 = t2.getEndTime();
						Date now = new Date();
						if (InspectTaskUtils.isTimeOfDay(value1)) {
							// Same normalisation as in queryTasks: a time of day gets today's date
							// in front of it, and a bare date gets end of day appended, before the
							// strings are compared.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							value1 = sdf.format(now) + " " + value1;
						} else if (InspectTaskUtils.isDate(value1)) {
							value1 = value1 + " 23:59:59";
						}
						if (InspectTaskUtils.isTimeOfDay(value2)) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							value2 = sdf.format(now) + " " + value2;
						} else if (InspectTaskUtils.isDate(value2)) {
							value2 = value2 + " 23:59:59";
						}
						result =  value1.compareToIgnoreCase(value2);
					}
				} else {
					if ("2".equals(taskType1)) {
						result = -1;
					} else {
						result = 1;
					}
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
	};
	
	private void markTaskScanned(String taskId) {
		ContentValues value = new ContentValues();
		value.put("isScan", 1);
		// Matches on taskId alone, so every stored row with that taskId is marked scanned.
		String selection = "taskId = '" + taskId + "'";
		getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI,value, selection, null);
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			InspectTask inspectObj = mTaskList.get(position);
			Intent intent = new Intent();
			intent.setClass(SafeOverdueTaskActivity.this, SafeTaskDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("inspectDetail", inspectObj);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	
	/**
	 * Formats the normalised endTime produced in queryTasks; isOverdue reports false when parsing
	 * fails, so an unparsable endTime never counts as overdue.
	 */
	DateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	private boolean isOverdue(Date now, String value) {
		boolean result = false;
		try {
			Date last = sdf.parse(value);
			result = now.getTime() > last.getTime();
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Writes taskState 3 and isSyncStatus 0 to every row with this taskId; callers remove the task
	 * from mTaskList themselves.
	 */
	private void closeTask(String taskId) {
		ContentValues newData = new ContentValues();
		newData.put("taskState", "3");
		newData.put("isSyncStatus", "0");
		String where = "taskId='" + taskId + "'";
		getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, newData, where, null);
	}
	
	/**
	 * Handles the four row buttons by flag: 1 opens the camera for a submit photo (request 274), 2
	 * the item list, 3 the scanner with the row pinned in mTaskIndex (request 409), and 4 the
	 * relay screen.
	 */
	private class TaskButtonListener implements View.OnClickListener {
		private int position = -1;
		private int flag = 0;
		public TaskButtonListener(int position, int flag) {
			this.position = position;
			this.flag = flag;
		}
		
		@Override
		public void onClick(View v) {
			if (AppUtils.isSingleClick(v)) {
				// mTask is set before any screen is started, so onActivityResult and
				// onSaveInstanceState see the task whose button was pressed;
				// AppUtils.isSingleClick screens out repeated taps.
				mTask = mTaskList.get(position);
				Intent intent;
				if (1 == flag) {
					intent = new Intent(SafeOverdueTaskActivity.this, QPICameraActivity.class);
					intent.putExtra("IS_VIDEO", false);
					startActivityForResult(intent, 274);
				} else if (2 == flag) {
					intent = new Intent();
					intent.setClass(SafeOverdueTaskActivity.this, PatrolListActivity.class);
					intent.putExtra("inspectObj", mTask);
					startActivity(intent);
				} else if (3 == flag) {
					mTaskIndex = position;
					intent = new Intent(SafeOverdueTaskActivity.this, CaptureActivity.class);
					startActivityForResult(intent, 409);
				} else if (4 == flag) {
					intent = new Intent(SafeOverdueTaskActivity.this, InspectRelayActivity.class);
					intent.putExtra("task", mTask);
					startActivityForResult(intent, REQUEST_EQUIP_RELAY_CODE);
				}
			}
		}
	}
	
	/**
	 * Returns the roadId of this user's most recent equipment record for the task, limited to
	 * submit times between the two bounds when both are given (compared as strings), or an empty
	 * string when no record matches.
	 */
	public String queryRoadId(String taskId, String startFinalTime, String nextDealTime) {
		String where = "taskId ='" + taskId + "' "
		 				+ " AND userId ='" + userId + "' ";
		if (!AppUtils.isEmpty(startFinalTime) && !AppUtils.isEmpty(nextDealTime)) {
			where += " AND submitTime >='" + startFinalTime + "' "
					+ " AND submitTime <='" + nextDealTime + "' ";
		}
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, where, null, "submitTime desc ");
		String roadId = "";
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			 roadId= cursor.getString(cursor.getColumnIndex("roadId"));
		}
		if (cursor != null) {
			cursor.close();
		}
		return roadId;
	}

	@Override
	public void onMessage(int what, String taskId, Object errMsg) {
		switch (what) {
		// Code 52 ends the pull-down animation, reloads the list and asks other screens to refresh
		// their counts; code 31 only ends the animation with a failure message, and other codes
		// are ignored.
		case 52:
			Toast.makeText(this, "更新成功", Toast.LENGTH_SHORT).show();
			pullListView.onPullDownRefreshComplete();
			loadTasks();
			sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION"));
			break;
		case 31:
			Toast.makeText(this, "更新失败", Toast.LENGTH_SHORT).show();
			pullListView.onPullDownRefreshComplete();
			break;
		}
		
	}
}
