/*
 * Lists the current user's overdue inspection tasks from the local content provider and lets the
 * user close them, open their details, or reach the right task or device by scanning. On resume or
 * on a refresh broadcast, LoadTasksTask queries the tasks on a background thread and then refills
 * mTaskList, the one list that TaskAdapter renders, on the UI thread. Pull-down refresh runs
 * EquipmentSyncTask on a thread pool, and onMessage ends the refresh and reloads after a sync. A
 * camera or beacon scan goes through onActivityResult to handleScanResult, which matches it
 * against the loaded tasks. mTask and mTaskIndex record which row started a camera or scan request
 * until its result comes back.
 */
package com.talvifen.equipment.ui;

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
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.camera.QPICameraActivity;
import com.talvifen.checkpoint.CheckPointScanManager;
import com.talvifen.equipment.sync.EquipmentSyncTask;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.ShakeBeaconScanner;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements MessageListener2 so that the EquipmentSyncTask started from pull-to-refresh can
 * report back through onMessage.
 */
public class InspectOverdueTaskActivity extends PNBaseActivity implements
		MessageRunnable.MessageListener2 {

	/**
	 * Page size used only when computing index: page 1 gives 0, page 2 would give 20000; in this
	 * code page is only ever set to 1.
	 */
	private static final int SIZE = 20000;
	private PullToRefreshListView pullListView;
	private ListView listView = null;

	/**
	 * Project filter set from a REQUEST_PROJECT_CODE result and applied as a projectId condition
	 * on the next load.
	 */
	private String selector = null;
	private final int REQUEST_PROJECT_CODE = 12304;
	private int page = 1, index = 0;
	private String userId = null, mTaskid;
	private ShakeBeaconScanner sensorManager;
	private BaseAdapter mAdapter;
	private InspectTitleBar titleBar;
	private ContentResolver mContentResolver;
	private Button btnRight;
	private ProgressDialog mProgressDialog;
	private int mTaskCategory = 0;
	/**
	 * Collects the source ids of loaded tasks without duplicates; it is never cleared here, so it
	 * builds up across reloads.
	 */
	private ArrayList<String> ids = null;
	/**
	 * Task whose action button was pressed last; onActivityResult reads it for camera results, so
	 * it is saved and restored across recreation.
	 */
	private InspectTask mTask;
	private List<InspectTask> mTaskList;
	private final int REQUEST_EQUIP_RELAY_CODE = 12306;
	/**
	 * Row whose scan button started the current barcode capture, or -1 for a free scan;
	 * handleScanResult and a failed scan both reset it to -1.
	 */
	private int mTaskIndex = -1;
	DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equipment_inspect_listview_layout);

		// 0 means no category was passed, which makes the query accept categories '1' and '2'; any
		// other value restricts the query to that one category.
		mTaskCategory = getIntent()
				.getIntExtra("extra_data_name", 0);

		userId = QPIApplication.getPreference("userId", "");
		// Restores the task an in-flight camera request belongs to, matching onSaveInstanceState.
		if (savedInstanceState != null) {
			mTask = (InspectTask) savedInstanceState.getSerializable("mTask");
		}
		// When this screen is embedded in a parent activity, the scanner is bound to that parent
		// instead.
		Activity activity = (getParent() != null && getParent() instanceof Activity) ? getParent()
				: InspectOverdueTaskActivity.this;
		sensorManager = new ShakeBeaconScanner(activity, onBeaconClickListener);
		// Builds the views, the list and the adapter; all of them must exist before onResume calls
		// loadTasks.
		showLoading();
		// Paired with the unregisterReceiver call in onDestroy.
		registerRefreshReceiver();
	}

	/**
	 * Sets up the title bar, the "close together" button and the pull list, and creates the shared
	 * mTaskList, ids and content resolver that every later query and adapter call depends on.
	 */
	private void showLoading() {
		titleBar = ((InspectTitleBar) findViewById(R.id.title_bar));
		if (titleBar != null) {
			titleBar.setTitle(R.string.time_out_task);
			titleBar.setSlidingMenuView(InspectMainActivity
					.getSlidingMenuView());
		}

		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setText(R.string.closed_together);
		btnRight.setVisibility(android.view.View.VISIBLE);

		// This screen hides the scan button; scans start from each row's scan button instead.
		findViewById(R.id.btnScan).setVisibility(android.view.View.GONE);

		mContentResolver = getContentResolver();
		mTaskList = new ArrayList<InspectTask>();
		ids = new ArrayList<String>();

		pullListView = (PullToRefreshListView) findViewById(R.id.listview);
		listView = pullListView.getRefreshableView();
		// The adapter reads mTaskList directly, so changes to that list only appear after
		// notifyDataSetChanged.
		mAdapter = new TaskAdapter(this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		listView.setDivider(null);
		listView.setSelector(R.color.transparent);
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		// Pull-up loading is disabled, so only the pull-down callback ever does work.
		pullListView.setPullLoadEnabled(false);
		pullListView.setPullRefreshEnabled(true);
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The sync runs off the UI thread; its outcome arrives in onMessage, which
						// is what ends the refresh indicator.
						ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {
							EquipmentSyncTask task = new EquipmentSyncTask(
									InspectOverdueTaskActivity.this,
									InspectOverdueTaskActivity.this);

							@Override
							public void run() {
								task.startSync(1);
							}
						});
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}
				});
	}

	private void loadTasks() {
		new LoadTasksTask().execute();
	}

	/**
	 * Quotes a value as an SQL string literal and doubles embedded quotes, e.g. O'Brien becomes
	 * 'O''Brien'. String.valueOf turns null into the text "null", so a null value becomes the
	 * string 'null', not SQL NULL.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Exact match against a comma-separated list after trimming each entry: "12, 34,56" contains
	 * "34" but not "3". A null list or an empty id gives false.
	 */
	private static boolean containsDeviceId(String deviceIds, String deviceId) {
		if (deviceIds == null || AppUtils.isEmpty(deviceId)) {
			return false;
		}
		for (String id : deviceIds.split(",")) {
			if (deviceId.equals(id.trim())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to the screen reloads from the first page so that tasks changed on other
		// screens show up.
		page = 1;
		loadTasks();

		// Beacon sensing runs only while the screen is in the foreground and is stopped in
		// onPause.
		sensorManager.startSensing();
	}

	@Override
	protected void onPause() {
		super.onPause();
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
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Asks for confirmation, then closes every listed task in the provider and empties the list.
	 * With no tasks listed, the confirm button only dismisses the dialog.
	 */
	public void onBtnRightClicked(android.view.View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(AppUtils.getResString(this, R.string.closed_together)
				+ AppUtils.getResString(this, R.string.time_out_task));
		builder.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mTaskList != null && mTaskList.size() > 0) {
							// The progress dialog is shown and dismissed within the same UI-thread
							// call, around the synchronous provider updates.
							mProgressDialog = AppUtils.showProgressDialogById(
									InspectOverdueTaskActivity.this, -1,
									R.string.please_wait_for_a_sec, true,
									false, mProgressDialog);
							for (final InspectTask task : mTaskList) {
								markTaskClosed(task.getTaskId());
							}
							// The list is cleared only after the loop, because the loop is
							// iterating over it.
							mTaskList.clear();
							Toast.makeText(
									InspectOverdueTaskActivity.this, "任务已关闭", Toast.LENGTH_SHORT).show();
							mAdapter.notifyDataSetChanged();
							AppUtils.sendRefreshTaskBroadcast(InspectOverdueTaskActivity.this);
							AppUtils.dismissDialog(mProgressDialog);
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		// Not cancelable, so the dialog can only be left through one of its two buttons.
		dialog.setCancelable(false);
		dialog.show();
	}

	public void onBtnBackClicked(android.view.View view) {
		finish();
	}

	/**
	 * Wraps a beacon barcode in the same extra a camera scan returns, so one code path handles
	 * both.
	 */
	private ShakeBeaconScanner.BeaconClickListener onBeaconClickListener = new ShakeBeaconScanner.BeaconClickListener() {

		@Override
		public void onBeaconClick(String barcode) {
			Intent intent = new Intent();
			intent.putExtra("barcoderesult", barcode);
			// A beacon barcode takes the same path as a camera scan with request code 409.
			onActivityResult(409, RESULT_OK, intent);
		}
	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// These action strings must match the ones added in registerRefreshReceiver, or the
			// receiver never fires for them.
			if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
				if (titleBar == null) {
					// Looks the title bar up again in case the broadcast arrives before
					// showLoading has set it.
					titleBar = (InspectTitleBar) findViewById(R.id.title_bar);
				}
				titleBar.closeOptionMenu();
			} else if ("REFRESH DATA ACTION".equals(action)) {
				page = 1;
				loadTasks();
			}
		}
	};


	private void registerRefreshReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		filter.addAction("REFRESH DATA ACTION");
		registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * Runs the task query off the UI thread and applies the result on it; queryTaskBundle must not
	 * touch views.
	 */
	protected class LoadTasksTask extends AsyncTask<Void, Void, Bundle> {

		@Override
		protected Bundle doInBackground(Void... params) {
			return queryTaskBundle(params);
		}

		@Override
		protected void onPostExecute(Bundle result) {
			applyTaskList(result);
		}

		protected Bundle queryTaskBundle(Void... params) {
			// Selects tasks where the user is the current handler or the help flag is set, the
			// state is '2', the cycle is not '0' and the owner is the user. Both user checks use
			// the quoted userId.
			String selection = "(task.currId =" + sqlLiteral(userId)
					+ " or task.helpUserFlag ='1')  AND  task.taskState ='2'  AND task.cycle <>'0'  AND task.userId ="
					+ sqlLiteral(userId) + " ";

			// For example, mTaskCategory 2 adds IN ('2'), while 0 adds IN ('1','2').
			if (mTaskCategory != 0) {
				selection += " AND task.taskCategory IN ('" + mTaskCategory + "')";
			} else {
				selection += " AND task.taskCategory IN ('1','2')";
			}

			if (!AppUtils.isEmpty(selector)) {
				selection += " AND projectId =" + sqlLiteral(selector) + " ";
			}
			NoticeLogger.info("selection:" + selection);

			// Table expression that joins each task to its equipment records; it is passed in the
			// selection-argument slot, not as a bound value.
			StringBuilder sqlSB = new StringBuilder();
			sqlSB.append("inspect_task")
					.append(" task LEFT JOIN ")
					.append("equipment_record record ")
					.append(" ON (task.taskId = record.taskId) ");

			Bundle b = new Bundle();
			String[] projection = new String[] {
					"task.*",
					"count(record._id) AS finishCount " };
			final List<InspectTask> mList = new ArrayList<InspectTask>();
			// The text appended to the selection closes a parenthesis and adds a GROUP BY, so the
			// result has one row per task. count(record._id) counts only the joined records, so a
			// task with three records gets finishCount 3 and a task with none gets 0. Rows come
			// back with the earliest fullEndDate first.
			Cursor cursor = mContentResolver.query(
					QPIPhoneProvider.INSPECT_TASK_DEVICE_RECORD_URI,
					projection, selection + " ) group by ( task.taskId",
					new String[] { sqlSB.toString() }, "fullEndDate ASC ");
			if (cursor != null) {
				// For an empty cursor isAfterLast is already true, so the loop is skipped and an
				// empty list is returned.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					InspectTask task = new InspectTask();
					task.loadFromCursor(cursor);
					String taskid = task.getSourId();
					if (!ids.contains(taskid))
						ids.add(taskid);
					mList.add(task);
					cursor.moveToNext();
				}
				cursor.close();
			}

			// The list travels in a Bundle to onPostExecute, which casts it back.
			b.putSerializable("tasks", (Serializable) mList);
			index = (page - 1) * SIZE + 0;
			return b;
		}

		/**
		 * Runs on the UI thread. It broadcasts the count refresh first, then replaces the contents
		 * of mTaskList in place, because the adapter holds that same list and not a copy.
		 */
		protected void applyTaskList(Bundle result) {
			super.onPostExecute(result);
			Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
			sendBroadcast(intent);
			@SuppressWarnings("unchecked")
			final List<InspectTask> mList = (List<InspectTask>) result
					.get("tasks");
			
			mTaskList.clear();
			mTaskList.addAll(mList);
			listView.setSelection(index < 0 ? 0 : index - 1);

			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Holds one row's views. position is updated on every bind so that a background check can tell
	 * whether the row has since been recycled for another task.
	 */
	private final class ViewHolder {
		int position;
		TextView projectName;
		TextView hengLine;
		TextView frequency;
		TextView equipTime;
		TextView equiplocationName;
		TextView ruleName;
		TextView equipScan;
		LinearLayout mFootLayout;
		TextView equipSubmit;
		TextView equipLook;
		TextView equipRank;
		TextView equipRelay;
	}

	/**
	 * flag picks the action: 1 opens the photo camera with request 274, 2 opens the scanned
	 * equipment list, 3 starts barcode capture with request 409, and 4 opens the relay screen.
	 * mTask is set first so the result handler knows which task the request came from.
	 */
	private class TaskClickListener implements View.OnClickListener {
		private int position = -1;
		private int flag = 0;

		public TaskClickListener(int position, int flag) {
			this.position = position;
			this.flag = flag;
		}

		@Override
		public void onClick(View v) {
			if (AppUtils.isClickValid(v)) {
				mTask = mTaskList.get(position);
				if (1 == flag) {
					Intent intent = new Intent();
					intent.setClass(InspectOverdueTaskActivity.this, QPICameraActivity.class);
					intent.putExtra("IS_VIDEO", false);
					startActivityForResult(intent, 274);
				} else if (2 == flag) {
					Intent intent = new Intent();
					intent.setClass(InspectOverdueTaskActivity.this, InspectScanEquipListActivity.class);
					intent.putExtra("mTaskId", mTask.getTaskId());
					startActivity(intent);
				} else if (3 == flag) {
					// Remembering the row makes handleScanResult check the scan against this task
					// alone rather than every listed task.
					mTaskIndex = position;
					Intent intent = new Intent(
							InspectOverdueTaskActivity.this,
							CaptureActivity.class);
					startActivityForResult(intent, 409);
				} else if (4 ==flag){
					Intent intent = new Intent(InspectOverdueTaskActivity.this, InspectRelayActivity.class);
					intent.putExtra("task", mTask);
					startActivityForResult(intent, REQUEST_EQUIP_RELAY_CODE);
				}
			}
		}
	}

	protected class TaskAdapter extends BaseAdapter {
		private LayoutInflater flater;
		private Context mContext;

		TaskAdapter(Context context) {
			this.mContext = context;
			flater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mTaskList == null ? 0 : mTaskList.size();
		}

		/**
		 * Returns the position, not the task; the click listeners read mTaskList directly.
		 */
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
			View view = convertView;
			final ViewHolder holder;
			// Inflates and looks up child views only for new rows; recycled rows reuse the holder
			// stored in the tag.
			if (view == null) {
				holder = new ViewHolder();
				view = flater.inflate(R.layout.equipment_inspect_listview_item,
						null);
				holder.projectName = (TextView) view
						.findViewById(R.id.project_name);
				holder.hengLine = (TextView) view.findViewById(R.id.heng_line);
				holder.frequency = (TextView) view.findViewById(R.id.frequency);
				holder.equipTime = (TextView) view.findViewById(R.id.equip_time);
				holder.equiplocationName = (TextView) view
						.findViewById(R.id.location_name);
				holder.ruleName = (TextView) view.findViewById(R.id.rule_name);
				holder.equipScan = (TextView) view.findViewById(R.id.equip_scan);
				holder.mFootLayout = (LinearLayout) view
						.findViewById(R.id.inspect_foot);
				holder.equipSubmit = (TextView) view
						.findViewById(R.id.equip_submit);
				holder.equipLook = (TextView) view.findViewById(R.id.equip_look);
				holder.equipRank = (TextView) view
						.findViewById(R.id.inspect_rank);
				holder.equipRelay = (TextView) view.findViewById(R.id.equip_relay);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.position = position;
			InspectTask task = mTaskList.get(position);
			holder.projectName.setText(task.getProjectName());
			// Interval types map to unit strings and a missing count defaults to 1. For example,
			// type "1" with no count shows "1" plus the day unit. An unknown type shows empty text
			// while the separator line stays visible.
			String frequency = task.getIntervalType();
			String cycleValue = task.getIntervalNum();
			if (!AppUtils.isEmpty(frequency)) {
				holder.hengLine.setVisibility(android.view.View.VISIBLE);
				if (AppUtils.isEmpty(cycleValue)) {
					cycleValue = "1";
				}
				if ("2".equals(frequency)) {
					holder.frequency.setText(cycleValue
							+ getString(R.string.hour_number));
				} else if ("1".equals(frequency)) {
					holder.frequency.setText(cycleValue
							+ getString(R.string.day_number));
				} else if ("4".equals(frequency)) {
					holder.frequency.setText(cycleValue
							+ getString(R.string.week_number));
				} else if ("3".equals(frequency)) {
					holder.frequency.setText(cycleValue
							+ getString(R.string.month_number));
				} else {
					holder.frequency.setText("");
				}
			} else {
				holder.hengLine.setVisibility(android.view.View.GONE);
				holder.frequency.setText("");
			}

			String timiStr = AppUtils.combineTimeRange(task.getFullStartDate(),
					task.getFullEndDate());
			holder.equipTime.setText(timiStr);
			holder.equiplocationName.setText(task.getLocationName());
			holder.ruleName.setText(task.getRuleName());
			// Only category 2 shows the scan button and the footer actions; every other category
			// hides both.
			if (2 == mTaskCategory) {
				holder.equipScan.setVisibility(android.view.View.VISIBLE);
				holder.mFootLayout.setVisibility(android.view.View.VISIBLE);
				// Whether the submit button is visible is decided, possibly in the background, by
				// bindRelayVisibility.
				holder.equipSubmit
						.setOnClickListener(new TaskClickListener(position, 1));
				bindRelayVisibility(task, position, holder.equipSubmit, holder);
				holder.equipLook.setVisibility(android.view.View.VISIBLE);
				holder.equipLook
						.setOnClickListener(new TaskClickListener(position, 2));
				holder.equipScan
						.setOnClickListener(new TaskClickListener(position, 3));
				// Only the task's current handler can relay it; helpers don't see the relay
				// button.
				if (userId.equals(task.getCurrId())) {
					holder.equipRelay.setVisibility(android.view.View.VISIBLE);
					holder.equipRelay.setOnClickListener(new TaskClickListener(position, 4));
				} else {
					holder.equipRelay.setVisibility(android.view.View.GONE);
				}
				if (!AppUtils.isEmpty(task.getRank())) {
					holder.equipRank.setVisibility(android.view.View.VISIBLE);
					// Rank "0", "1" and "2" show A, B and C with matching colours and backgrounds.
					if ("0".equals(task.getRank())) {
						holder.equipRank.setText("A");
						holder.equipRank.setTextColor(getResources().getColor(
								R.color.red));
						holder.equipRank
								.setBackgroundResource(R.drawable.inspect_rank_a);
					} else if ("1".equals(task.getRank())) {
						holder.equipRank.setText("B");
						holder.equipRank.setTextColor(getResources().getColor(
								R.color.yellow));
						holder.equipRank
								.setBackgroundResource(R.drawable.inspect_rank_b);
					} else if ("2".equals(task.getRank())) {
						holder.equipRank.setText("C");
						holder.equipRank.setTextColor(getResources().getColor(
								R.color.inspect_blue));
						holder.equipRank
								.setBackgroundResource(R.drawable.inspect_rank_c);
					}
				} else {
					holder.equipRank.setVisibility(android.view.View.GONE);
				}
			} else {
				holder.equipScan.setVisibility(android.view.View.GONE);
				holder.mFootLayout.setVisibility(android.view.View.GONE);
			}
			return view;
		}
	}

	/**
	 * Decides whether the submit button is visible. A task without device ids shows it only when
	 * it has been scanned. Otherwise a background query for an inspection standard decides: the
	 * button shows when there is no standard and the task was scanned, or when there is a standard
	 * and the task is completed.
	 */
	private void bindRelayVisibility(final InspectTask task,
			final int position, final android.view.View view,
			final ViewHolder holder) {
		final String deviceIds = task.getDeviceIds();
		if (AppUtils.isEmpty(deviceIds)) {
			view.setVisibility(android.view.View.GONE);
			if (1 == task.getIsScan()) view.setVisibility(android.view.View.VISIBLE);
		} else {
			final String standardLevelId = task.getStandardLeveId();
			new BackgroundTask<Void, Boolean>() {
				
				@Override
				protected void onPreExecute2() {
					
				}
				
				@Override
				protected Boolean doInBackground2(Void... params) {
					return hasInspectStandard(deviceIds, standardLevelId);
				}
				
				@Override
				protected void onPostExecute2(Boolean result) {
					// Skips the update when the holder has been rebound to another row while the
					// query ran, so results don't land on the wrong task.
					if (position == holder.position) {
						view.setVisibility(android.view.View.GONE);
						// The button stays hidden once the activity is finishing.
						if (!isFinishing()) {
							if ((!result && 1 == task.getIsScan())
									|| (result && InspectTaskUtils
											.isTaskCompleted(task,
													InspectOverdueTaskActivity.this))) {
								view.setVisibility(android.view.View.VISIBLE);
							}
						}
					}
				}
			}.execute2();
		}
	}

	/**
	 * Returns true when at least one of the user's listed devices has a standard with the given
	 * level id. One trailing comma is removed first, so "12,34," becomes "12,34". The ids go into
	 * IN (...) unquoted, so they must already be valid SQL values.
	 */
	private boolean hasInspectStandard(String deviceIds,
			String standardLevelId) {
		boolean temp = false;
		if (!AppUtils.isEmpty(deviceIds)) {
			if ((deviceIds.length() - 1) == deviceIds.lastIndexOf(",")) {
				deviceIds = deviceIds.substring(0,
						deviceIds.lastIndexOf(","));
			}
			// The joined table text is again passed in the selection-argument slot, and the
			// projection is null.
			String table = "equipment_infor info INNER JOIN inspect_standard standard ON (info.eLevelId = standard.eLevelId ) ";
			String[] projection = new String[] { table };
			String selection = "info.userId =" + sqlLiteral(userId)
					+ "  AND info.deviceId in (" + deviceIds
					+ ") AND standard.standardLeveId = " + sqlLiteral(standardLevelId) + " ";
			Cursor cursor = mContentResolver.query(
					QPIPhoneProvider.INSPECT_INFOR_RECORD_URI, null, selection,
					projection, null);
			if (cursor != null) {
				temp = cursor.getCount() > 0;
				cursor.close();
			}
		}
		return temp;
	}

	public void handleScanResult(String itemResult) {
		if (AppUtils.isEmpty(itemResult)) {
			Toast.makeText(this,
					R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
		} else {
			// With no tasks loaded there is nothing to match, so the scan is dropped without a
			// message.
			if (mTaskList.size() == 0) {
				return;
			}
			String deviceId = "";
			Intent intent = new Intent();
			int position = itemResult.lastIndexOf("@");
			if (position != -1) {
				itemResult = itemResult.substring(0, position);
			}
			if (AppUtils.isEmpty(itemResult)) {
				Toast.makeText(this,
						R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
			} else {
				InspectTask task = null;
				final List<InspectTask> matchedTasks = new ArrayList<InspectTask>();
				boolean isTaskDeviceRecord = false;
				// Row-bound scan: a location match leads to the checkpoint flow. Otherwise the
				// code must resolve to a device id in this task's own list, or a category-specific
				// toast ends the scan.
				if (mTaskIndex != -1) {
					task = mTaskList.get(mTaskIndex);
					mTaskIndex = -1;
					isTaskDeviceRecord = true;
					if (itemResult.equals(task.getLocationId())) {
						matchedTasks.add(task);
						isTaskDeviceRecord = false;
					} else {
						deviceId = InspectTaskUtils.findDeviceIdByNumber(itemResult, this);
						if (AppUtils.isEmpty(deviceId)
								|| (task != null && !containsDeviceId(
										task.getDeviceIds(), deviceId))) {
							if (mTaskCategory == 2) {
								Toast.makeText(this,
										R.string.not_the_right_weibao_task, Toast.LENGTH_SHORT).show();
								return;
							} else {
								Toast.makeText(this,
										R.string.not_the_right_inspect_task, Toast.LENGTH_SHORT).show();
								return;
							}
						}
						matchedTasks.add(task);
					}
				} else {
					// Free scan: location ids are tried across all tasks first, and only when none
					// match is the code resolved as a device number and checked against each
					// task's device list.
					for (final InspectTask mTask : mTaskList) {
						if (itemResult.equals(mTask.getLocationId())) {
							matchedTasks.add(mTask);
						}
					}
					if (matchedTasks.size() < 1) {
						isTaskDeviceRecord = true;
						deviceId = InspectTaskUtils.findDeviceIdByNumber(itemResult, this);
						for (final InspectTask mTask : mTaskList) {
							String deviceIds = mTask.getDeviceIds();
							if (containsDeviceId(deviceIds, deviceId)) {
								matchedTasks.add(mTask);
							}
						}
					}
				}

				if (null == task) {
					if (matchedTasks.size() < 1) {
						if (mTaskCategory == 2) {
							Toast.makeText(this,
									R.string.not_the_right_weibao_task, Toast.LENGTH_SHORT).show();
							return;
						} else {
							Toast.makeText(this,
									getString(R.string.not_the_right_inspect_task), Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// When several tasks match, the first one in list order wins, which is the
					// task with the earliest fullEndDate.
					task = matchedTasks.get(0);
				}

				if (task != null) {
					// For a location scan, the task is marked scanned both in memory and in the
					// provider, and the checkpoint visit is recorded before the equipment list
					// opens, provided a standard check passes.
					if (!isTaskDeviceRecord) {
						if (InspectTaskUtils.hasStandardForDevices(task, this)
								|| !hasInspectStandard(task.getDeviceIds(),
										task.getStandardLeveId())) {
							task.setIsScan(1);
							markTaskScanned(task.getTaskId());
							if (!AppUtils.isEmpty(task.getLocationId())) {
								CheckPointScanManager.getInstance().saveScanRecord(task.getSourId(),
										3, task.getLocationId(), task.getLocationName());
							}
							intent.setClass(
									this,
									InspectScanEquipListActivity.class);
							intent.putExtra("mTaskId", task.getTaskId());
							startActivity(intent);
						} else {
							Toast.makeText(this,
									getString(R.string.equip_no_standard), Toast.LENGTH_SHORT).show();
						}
					} else {
						openDeviceRecord(task, deviceId);
					}
				} else {
					Toast.makeText(this,
							getString(R.string.equip_nostask), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Loads one device with its records for this task and user. For task types other than "1",
	 * only records submitted at or after the task's final time join. A device without a joined
	 * record opens the entry form; one with a record opens its detail view.
	 */
	private void openDeviceRecord(InspectTask task, final String deviceId) {
		InspectDeviceRecord deviceRecord = null;
		String taskId = task.getTaskId();
		String selection = "info.userId =" + sqlLiteral(userId)
				+ "  AND info.deviceId =" + sqlLiteral(deviceId) + " ";
		String[] projection = new String[] {
				"info.*",
				"record.taskId",
				"record.submitTime",
				"record.recordId",
				"record.extendedResult",
				"record.deviceStateId",
				"record.deviceStateName",
				"record.isSyncStatus",
				"record.roadId"
				};
		StringBuilder sqlSB = new StringBuilder();
		sqlSB.append("equipment_infor")
				.append(" info LEFT JOIN ")
				.append("equipment_record record ")
				.append(" ON (info.deviceId = record.deviceId")
				.append(" AND record.taskId = " + sqlLiteral(taskId) + " ")
				.append(" AND record.userId = " + sqlLiteral(userId) + " ")
				.append("1".equals(task.getTaskType()) ?
								"" : 
								(" AND record.submitTime >= " + sqlLiteral(task.getFinalTime()) + " "))
				.append(") ");

		NoticeLogger.info("sqlSB.toString():" + sqlSB.toString());
		NoticeLogger.info("selection:" + selection);

		Cursor cursor = getContentResolver().query(
				QPIPhoneProvider.INSPECT_INFOR_RECORD_URI,
				projection,
				selection,
				new String[] { sqlSB.toString() },
				"record.submitTime asc ");

		// Only the first row is read, which under the ascending submitTime order is the earliest
		// matching record.
		if (cursor != null && cursor.moveToFirst()) {
			deviceRecord = new InspectDeviceRecord();
			deviceRecord.setTaskId(taskId);
			deviceRecord.setEquipName(cursor
					.getString(cursor
							.getColumnIndex("deviceName")));
			deviceRecord.setDeviceId(cursor.getString(cursor
					.getColumnIndex("deviceId")));
			deviceRecord.setDeviceNumber(cursor.getString(cursor
					.getColumnIndex("deviceNumber")));
			deviceRecord.setBuildLocation(cursor.getString(cursor
					.getColumnIndex("buildingLocations")));
			InspectTaskUtils.applyStandard(deviceRecord, InspectOverdueTaskActivity.this);
			deviceRecord.setDeviceStateId(cursor
					.getString(cursor
							.getColumnIndex("deviceStateId")));
			deviceRecord.setDeviceStateName(cursor
					.getString(cursor
							.getColumnIndex("deviceStateName")));
			deviceRecord.setSubmitTime(cursor.getString(cursor
					.getColumnIndex("submitTime")));
			deviceRecord.setRecordId(cursor.getString(cursor
					.getColumnIndex("recordId")));
			deviceRecord.setExtendResult(cursor
					.getString(cursor
							.getColumnIndex("extendedResult")));
			deviceRecord.setIsSync(cursor.getInt(cursor
					.getColumnIndex("isSyncStatus")));
		}

		// The cursor is closed before any activity starts, whichever branch was taken.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		if (deviceRecord != null) {
			List<InspectDeviceRecord> deviceList = new ArrayList<InspectDeviceRecord>();
			deviceList.add(deviceRecord);
			Intent intent = new Intent();
			// An empty submit time means nothing has been recorded yet in this window, so the
			// entry form opens, but only when a standard applies to the device.
			if (AppUtils.isEmpty(deviceRecord.getSubmitTime())) {
				if (InspectTaskUtils.applyStandard(deviceRecord, this)) {
					if (!AppUtils.isEmpty(deviceRecord.getDeviceId())) {
						CheckPointScanManager.getInstance().saveScanRecord(task.getSourId(),
								7, deviceRecord.getDeviceId(),
								deviceRecord.getEquipName());
					}
					intent.putExtra("deviceList",
							(Serializable) deviceList);
					intent.putExtra("InspectTask", task);
					intent.setClass(this, InspectFormRecordActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(this,
							getString(R.string.equip_no_standard), Toast.LENGTH_SHORT).show();
				}
			} else {
				intent.setClass(this, InspectDetailRecordActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("inspectRecord", deviceRecord);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} else {
			Toast.makeText(this, "设备不存在", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Writes the scanned flag to the provider; the caller sets the same flag on the in-memory task
	 * separately.
	 */
	private void markTaskScanned(String taskId){
		ContentValues values = new ContentValues();
		values.put("isScan", Integer.valueOf(1));
		String selection = "taskId = " + sqlLiteral(taskId);
		getContentResolver().update(
				QPIPhoneProvider.INSPECT_TASK_URI, values, selection,
				null);
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			InspectTask mTask = mTaskList.get(position);
			Intent intent = new Intent();
			intent.setClass(InspectOverdueTaskActivity.this, InspectDealedOverDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("inspectDetail", mTask);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/**
	 * Index 0 closes the task, and index 1 (cancel) only dismisses the dialog because the switch
	 * has no case for it. Returning true consumes the long click, so the normal item click does
	 * not also fire.
	 */
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			final InspectTask task = mTaskList.get(position);
			if (task != null) {
				String[] menuItemArray = new String[2];
				menuItemArray[0] = AppUtils.getResString(
						InspectOverdueTaskActivity.this, R.string.closed_task);
				menuItemArray[1] = AppUtils.getResString(
						InspectOverdueTaskActivity.this, R.string.cancel);
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						InspectOverdueTaskActivity.this);
				dialog.setItems(menuItemArray,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								switch (which) {
								case 0:
									markTaskClosed(task.getTaskId());
									Toast.makeText(
											InspectOverdueTaskActivity.this,
											"任务已关闭", Toast.LENGTH_SHORT).show();
									// Removes by object, so the list change doesn't depend on the
									// row position still being valid.
									mTaskList.remove(task);
									mAdapter.notifyDataSetChanged();
									AppUtils.sendRefreshTaskBroadcast(InspectOverdueTaskActivity.this);
									break;
								}
							}
						});
				dialog.show();
			}
			return true;
		}
	};

	/**
	 * Sets state "3" and sync flag "0". A closed task no longer matches the taskState '2' filter,
	 * so it drops out of the next load.
	 */
	private void markTaskClosed(String taskId) {
		ContentValues values = new ContentValues();
		values.put("taskState", "3");
		values.put("isSyncStatus", "0");
		String selection = "taskId=" + sqlLiteral(taskId);
		getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values, selection,
				null);
	}

	/**
	 * Returns the roadId of the latest record for this task and user, limited to the date window
	 * only when both bounds are non-empty. It returns "" when no record matches.
	 */
	public String queryRoadId(String taskId, String minDate, String maxDate) {
		String roadId = "";
		String selection = "taskId =" + sqlLiteral(taskId) + "  AND userId ="
				+ sqlLiteral(userId) + " ";
		if (!AppUtils.isEmpty(minDate) && !AppUtils.isEmpty(maxDate)) {
			selection += " AND submitTime >=" + sqlLiteral(minDate)
					+ "  AND submitTime <=" + sqlLiteral(maxDate) + " ";
		}

		Cursor cursor = getContentResolver().query(
				QPIPhoneProvider.EQUIPMENT_RECORD_URI,
				null,
				selection,
				null,
				"submitTime desc ");
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			roadId = cursor.getString(cursor
					.getColumnIndex("roadId"));
		}

		if (cursor != null) {
			cursor.close();
		}

		return roadId;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A scan that does not return RESULT_OK clears the remembered row. Other results than
		// RESULT_OK are otherwise ignored for every request code.
		if (requestCode == 409 && Activity.RESULT_OK != resultCode) {
			mTaskIndex = -1;
		}
		// Results other than RESULT_OK are ignored here for every request code.
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == 409) {
				Bundle bundle = data.getExtras();
				String result = bundle.getString("barcoderesult");
				handleScanResult(result);
			} else if (REQUEST_PROJECT_CODE == requestCode) {
				// The filter is not applied until the next load; onResume runs after this result
				// is delivered and reloads with it.
				selector = data.getStringExtra("filter_name");
			} else if ((274 == requestCode)
					|| (275 == requestCode)
					|| (277 == requestCode)) {
				// Forwards the camera's own result intent to the submit screen, adding mTask and
				// the road id of the latest record between the task's final time and next deal
				// time.
				if (data != null) {
					data.setClass(this, InspectFinishedSubmitActivity.class);
					data.putExtra("formEntity", mTask);
					String roadId = queryRoadId(mTask.getTaskId(),
							mTask.getFinalTime(), mTask.getNextDealTime());
					data.putExtra("roadid", roadId);
					startActivity(data);
				}
			} else if (REQUEST_EQUIP_RELAY_CODE == requestCode) {
				Toast.makeText(this, getString(R.string.relay_success), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onMessage(int action, String data, Object obj) {
		switch (action) {
		case 31:
			Toast.makeText(this, "更新失败", Toast.LENGTH_SHORT).show();
			pullListView.onPullDownRefreshComplete();
			break;
		case 52:
			Toast.makeText(this, "更新成功", Toast.LENGTH_SHORT).show();
			pullListView.onPullDownRefreshComplete();
			loadTasks();
			Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
			sendBroadcast(intent);
			break;
		default:
			break;
		}
	}

}
