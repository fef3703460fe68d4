/*
 * Lists the inspection tasks of the current user that include one device, whose id and name come
 * from the launching intent, and routes scanned codes to the matching task or device record. Each
 * onResume, and each "REFRESH DATA ACTION" broadcast, runs LoadTasksTask: it queries the content
 * provider off the main thread, and showTasks refills mTaskList and hasDeviceMap, which
 * TaskAdapter reads to draw each row and its buttons. Camera and beacon scans both arrive as
 * request 409 in onActivityResult, and handleScanResult matches them against mTaskList before
 * opening the next screen. Shared state between these paths: mTask, the last task acted on, and
 * mTaskIndex, the row whose scan button was pressed. A pull-down starts an equipment sync whose
 * progress reaches onMessage as integer codes.
 */
package com.talvifen.security.ui;

import android.annotation.SuppressLint;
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
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.equipment.sync.EquipmentSyncTask2;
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
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.ShakeBeaconScanner;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements MessageListener2 so that EquipmentSyncTask2, built with this activity as both context
 * and listener, can report through onMessage.
 */
public class SafeTaskCheckPointActivity extends PNBaseActivity implements MessageRunnable.MessageListener2 {

	private Context context;
	
	private ListView listView=null;
	
	private BaseAdapter mAdapter;

	private PullToRefreshListView pullListView;
	
	/**
	 * Backing list of TaskAdapter; showTasks clears and refills this same instance, so the adapter
	 * keeps its reference, and row positions and mTaskIndex index into it.
	 */
	private List<InspectTask> mTaskList;
	//存放当前获取任务对应的项目id
	private ArrayList<String> ids = null;
	//项目选择
	private String selector = null;
	
	/**
	 * Task last acted on: set by every TaskActionListener click and by a scan that opens the form,
	 * and read later by onActivityResult for result codes 274, 275 and 277.
	 */
	private InspectTask mTask;

	private ContentResolver mContentResolver;

	/**
	 * Started in onResume and stopped in onPause; a detected beacon is delivered to
	 * onBeaconClickListener.
	 */
	private ShakeBeaconScanner sensorManager;
	
	/**
	 * Replaced as a whole by showTasks, but only when a load returned at least one task. The
	 * adapter and the scan checks treat a missing entry the same as true.
	 */
	private Map<String, Boolean> hasDeviceMap;//用于缓存看计划对应设备在设备库是否有
	
	/**
	 * Page size used both as the LIMIT of the task query and as the step for index; page 2 gives
	 * an offset of 20000.
	 */
	private static final int SIZE = 20000;
	/**
	 * A result with this code stores filter_name in selector; the reload in onResume, which
	 * follows the result, then adds it as a projectId filter.
	 */
	private final int REQUEST_PROJECT_CODE = 12304;
	
	private String userId = null;
	private final int REQUEST_EQUIP_RELAY_CODE = 12306;
	
	private ProgressDialog mDialog;
	
	/**
	 * 1-based page number; onResume and the refresh broadcast set it back to 1 before loading.
	 */
	private int page = 1;
	//从分页加载数据时获取的index,用作上次动态刷新的位置
	private int index = 0;
	//当前点击的任务，在安防扫码时使用
	private int mTaskIndex = -1;
	private String nfcCode="";
	/**
	 * Looked up in showLoading and again by the broadcast receiver if it is still null there.
	 */
	private SafeTitleBar titleBar;
	/**
	 * Built by showProgressDialogById for codes 50, 54, 67, 81, 116 and 124, with the current
	 * instance passed back in each time; several other codes only call setMessage on it, so they
	 * expect one of those codes to have arrived first.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Attachment upload dialog built on code 38; the three labels and the bar below belong to it
	 * and are updated by codes 38 and 49.
	 */
	private AlertDialog  mAttachmentDialog=null;
	private TextView mAttachmentMessage = null,mAttachmentProcess = null;
	private TextView mAttachmentPercentage = null;
	private ProgressBar mAttachmentProcessBar = null;
	/**
	 * When non-null, the exit button of the attachment dialog sends it message 39.
	 */
	private Handler mChildHandler=null;
	//设备编号
	private String deviceId="";
	/**
	 * Used only as the title bar text.
	 */
	private String deviceName="";
	
	/**
	 * Reads the user and the device extras and sets up the scanner and the views; no tasks load
	 * here, because the first load comes from onResume, which follows onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safe_task);
		context=this;
		userId = QPIApplication.getPreference("userId", "");
		// This id is the filter that queryTasks applies to the comma-separated deviceId column.
		deviceId = getIntent().getStringExtra("deviceId");
		deviceName = getIntent().getStringExtra("deviceName");
		
		hasDeviceMap = new HashMap<String, Boolean>();
		// The scanner is bound to the parent activity when this screen is embedded in one, and to
		// this activity otherwise.
		Activity a = ((getParent() != null && getParent() instanceof Activity) ? getParent() : this);
		sensorManager = new ShakeBeaconScanner(a, onBeaconClickListener);
		
		// Despite its name, this only wires up the title bar, the list, the adapter and
		// pull-to-refresh; it shows no dialog.
		showLoading();
	}
	
	/**
	 * Sets up the views and the fields that loadTasks and the adapter need, so it has to run
	 * before the first onResume.
	 */
	private void showLoading() {
		titleBar = (SafeTitleBar)findViewById(R.id.title_bar);
		if (titleBar != null) {
			titleBar.setTitle(deviceName);
			
			// The option button takes no space, while the scan button keeps its space but is not
			// shown.
			findViewById(R.id.btnOption).setVisibility(View.GONE);
			findViewById(R.id.btnScan).setVisibility(View.INVISIBLE);
		}
		
		// The resolver and both lists are created here, before any load can use them.
		mContentResolver = getContentResolver();
		mTaskList = new ArrayList<InspectTask>();
		ids = new ArrayList<String>();
		
		pullListView = (PullToRefreshListView)findViewById(R.id.listview);
		listView = pullListView.getRefreshableView();
		
		// TaskAdapter reads mTaskList and hasDeviceMap from this activity directly instead of
		// holding its own copy.
		mAdapter = new TaskAdapter(this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(onItemClickListener);
		
		listView.setDivider(null);
		listView.setSelector(R.color.transparent);
		// With TRANSCRIPT_MODE_NORMAL the list scrolls to a newly added last item only when the
		// old last item was already visible.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);//保持在最后一项
		
		// Pull-up loading is turned off, so the gesture does not reach onPullUpToRefresh while
		// this setting holds.
		pullListView.setPullLoadEnabled(false);
		pullListView.setPullRefreshEnabled(true);
		
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				//刷新时
				
				if (QPIApplication.getBoolean("IS_SYNC_EQUIPMENT_IN_PROGRESS",
						false)) {
					// A sync that the application-wide flag marks as running is not started again;
					// in both branches the pull indicator is closed.
					Toast.makeText(SafeTaskCheckPointActivity.this, R.string.sync_in_background,
							Toast.LENGTH_SHORT).show();
					pullListView.onPullDownRefreshComplete();
				} else {
					// The sync runs on the shared HTTP pool and reports back through onMessage;
					// nothing here reloads the list, which happens only on resume or on the
					// REFRESH DATA broadcast.
					EquipmentSyncTask2 equipmentSyncTask2 = new EquipmentSyncTask2(
							SafeTaskCheckPointActivity.this, SafeTaskCheckPointActivity.this);
					ThreadPools.HTTP_THREAD_POOL.execute(equipmentSyncTask2);
					
					// The pull completes at once, without waiting for the sync to finish.
					pullListView.onPullDownRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				//上拉加载时
				page++;
				// Example: page goes from 1 to 2 and index becomes (2 - 1) * 20000 = 20000;
				// queryTasks computes the same value again.
				index = (page - 1 ) * SIZE;
				NoticeLogger.info("index=" + index);
				// showTasks replaces the list with this page instead of appending it to the rows
				// already shown.
				loadTasks();
				
				pullListView.onPullUpRefreshComplete();
			}
		});
	
	}
	
	/**
	 * Runs on the parallel AsyncTask pool, so a resume and a broadcast close together can start
	 * two loads at once; the one that finishes last sets the list.
	 */
	@SuppressLint("NewApi")
	private void loadTasks(){
		new LoadTasksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Reloads from page 1 on every return, so changes made in the screens opened from here appear;
	 * the receiver is registered only on the first resume.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		
		page = 1;
		loadTasks();
		registerRefreshReceiver();
		sensorManager.startSensing();
	}
	
	/**
	 * Beacon sensing runs only while the screen is in the foreground.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.stopSensing();
	}
	
	/**
	 * Pairs with the single registration done by registerRefreshReceiver.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}
	
	/**
	 * 返回
	 * 
	 * @param v
	 */
	public void onBtnBackClicked(View v) {
		finish();
	}
	
	/**
	 * Click handler for the action buttons of one row, holding its position and an action flag: 1
	 * submits, 2 views the device list, 3 scans, 4 relays.
	 */
	private class TaskActionListener implements
	View.OnClickListener {

		/**
		 * Index into mTaskList at bind time; the adapter builds a new listener on each getView
		 * call, so it follows the row being shown.
		 */
		private int position = -1;
		private int flag = 0;

		public TaskActionListener(int i, int flag) {
			position = i;
			this.flag = flag;
		}
		
		@Override
		public void onClick(View v) {
			// The action runs only when AppUtils.isDoubleClick(v) returns true.
			if(AppUtils.isDoubleClick(v)){
				// Set before any branch, so a later onActivityResult for this screen reads this
				// task.
				mTask = mTaskList.get(position);
				if (1 == flag) {
					//任务提交
						Intent a = new Intent();
						a.setClass(SafeTaskCheckPointActivity.this, InspectFinishedSubmitActivity.class);
						a.putExtra("formEntity", mTask);
						// The task's final and next-deal times serve as the time window for
						// picking the newest road id.
						a.putExtra("roadid", 
								queryRoadId(mTask.getTaskId() ,mTask.getFinalTime(),mTask.getNextDealTime()));
						a.putExtra("isFromSafe", true);
						startActivity(a);
				} else if (2 == flag) {
					// 浏览任务计划设备列表
					Intent a = new Intent();
					a.setClass(SafeTaskCheckPointActivity.this, PatrolListActivity.class);
					a.putExtra("inspectObj", mTask);
					startActivity(a);
				}else if (3 == flag) {
					// 扫描设备条码
					mTaskIndex = position;
					Intent intent = new Intent(SafeTaskCheckPointActivity.this,
							CaptureActivity.class);
					// Request 409 is also the code that the beacon listener uses to inject its
					// result.
					startActivityForResult(intent, 409);
				} else if (4 == flag) {
					// 任务转派
					Intent intent = new Intent(SafeTaskCheckPointActivity.this,
							InspectRelayActivity.class);
					intent.putExtra("task", mTask);
					// A RESULT_OK return with this code only shows the relay success toast.
					startActivityForResult(intent, REQUEST_EQUIP_RELAY_CODE);
				}
			}
			
		}
		
	}
	
	/**
	 * 注册广播接收器
	 */
	private boolean receiverRegistered = false;

	/**
	 * onResume calls this every time; the flag is set once and never cleared, so the single
	 * registration lasts until onDestroy unregisters it.
	 */
	private void registerRefreshReceiver() {
		if (receiverRegistered) {
			return;
		}
		IntentFilter myIntentFilter = new IntentFilter();  
	    myIntentFilter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");  
	    myIntentFilter.addAction("REFRESH DATA ACTION");
	    // 注册广播     
	    registerReceiver(mBroadcastReceiver, myIntentFilter); 
	    receiverRegistered = true;
	}
	
	/**
	 * Handles two actions: one closes the title bar's option menu, the other reloads page 1 of the
	 * tasks.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)){
				// Looks the bar up again in case showLoading did not find it.
				if(titleBar == null){
					titleBar = (SafeTitleBar)findViewById(R.id.title_bar);
				}
				titleBar.closeOptionMenu();

			}else if("REFRESH DATA ACTION".equals(action)){
				page = 1;
				loadTasks();
			}
		}
	};
	
	/**
	 * A beacon code goes down the same path as a camera scan, by calling onActivityResult directly
	 * with code 409 and RESULT_OK, so a row chosen with a scan button still applies to it.
	 */
	private ShakeBeaconScanner.BeaconClickListener onBeaconClickListener = new ShakeBeaconScanner.BeaconClickListener() {

		@Override
		public void onBeaconClick(String barcodeResult) {
			Intent intent = new Intent();
			intent.putExtra("barcoderesult", barcodeResult);
			onActivityResult(409, RESULT_OK, intent);
		}
	};
	
	/**
	 * A row tap opens the detail screen with the whole task put in as a Serializable.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			InspectTask task = mTaskList.get(position);
			Intent intent = new Intent();
			intent.setClass(SafeTaskCheckPointActivity.this, SafeTaskDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("inspectDetail", task);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	
	/**
	 * Only RESULT_OK results are handled; all other results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (RESULT_OK == resultCode) {
			if(requestCode == 409){ // 安防扫码
				// Reads the code from the barcoderesult extra, which both the camera result and
				// the beacon listener set.
				String resultString = intent.getExtras().getString("barcoderesult");
				handleScanResult(resultString);
			}else if(REQUEST_PROJECT_CODE == requestCode){
				// onResume runs after this method and reloads page 1 with the new project filter.
				selector = intent.getStringExtra("filter_name");
			}else if(274 == requestCode 
					|| 275 == requestCode 
					|| 277 == requestCode ){
				// Reuses the returned intent along with its extras, sends it to the submit screen
				// instead, and adds the task held in mTask.
				if (intent != null) {
					intent.setClass(SafeTaskCheckPointActivity.this,
							InspectFinishedSubmitActivity.class);
					intent.putExtra("formEntity", mTask);
					intent.putExtra(
							"roadid",
							queryRoadId(
									mTask.getTaskId(),
									mTask.getFinalTime(),
									mTask.getNextDealTime()));
					intent.putExtra("isFromSafe", true);
					startActivity(intent);
				}
			}else if(REQUEST_EQUIP_RELAY_CODE == requestCode){
				Toast.makeText(this, getString(R.string.relay_success),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void handleScanResult(String re) {
		if (AppUtils.isEmpty(re)) {
			Toast.makeText(SafeTaskCheckPointActivity.this,
					R.string.patrol_decode_iserror,
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// With no tasks loaded the scan is dropped without any message.
		if (mTaskList.size() == 0) {
			return;
		}
		
		Intent intent = new Intent();
		// Without an '@', the whole text is used as the code.
		int indexT = re.lastIndexOf("@");
		String ecode = re;
		if (indexT != -1) {
			ecode = re.substring(0, indexT);
		}
		// A text such as "@08" leaves an empty code and is rejected here.
		if (AppUtils.isEmpty(ecode)) {
			Toast.makeText(SafeTaskCheckPointActivity.this,
					R.string.patrol_decode_iserror,
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(re.contains("@08")){
			InspectTask t = null;
			List<InspectTask> lss = new ArrayList<InspectTask>();
			// With a row chosen by its scan button, only that task is accepted, and only if its
			// locationId equals the code; otherwise every task with that location is collected.
			if (mTaskIndex != -1) {
				// 只在点击扫码时赋值
				t = mTaskList.get(mTaskIndex);
				// Cleared right after it is read, so a later camera or beacon scan is not tied to
				// this row.
				mTaskIndex = -1;
				if (!ecode.equals(t.getLocationId())) {
					t = null;
				}
			} else {
				for (InspectTask task : mTaskList) {
					if(ecode.equals(task.getLocationId())){
						lss.add(task);
					}
				}
			}
			
			// A chosen row that did not match leaves lss empty, so the scan is rejected rather
			// than searching the other tasks.
			if (null == t) {
				if (lss.size() < 1) {
					Toast.makeText(SafeTaskCheckPointActivity.this,
							SafeTaskCheckPointActivity.this.getString(R.string.not_the_safe_right_task),
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					// With several matches the comparator decides which one wins: type "2" tasks
					// come first, then the earliest next-deal or end time.
					Collections.sort(lss, comParator);
					t = lss.get(0);
				}
			}
			
			if (t != null) {
				String taskType = t.getTaskType();
				// Refuses when the task's devices have no standard, unless the task is known (map
				// value false) to have none of its devices in the device table; a missing entry
				// refuses as well.
				if (!InspectTaskUtils.hasStandardForDevices(t, this)
						&& (hasDeviceMap.get(t.getTaskId()) == null || hasDeviceMap.get(t.getTaskId()))) {
					// 有标准才可提交和撤销
					Toast.makeText(SafeTaskCheckPointActivity.this,
							getString(R.string.equip_no_standard),
							Toast.LENGTH_SHORT).show();
					return;// 不往下执行了
				}
				
				// Task types "1" and "2" are handled the same way; any other type ends here
				// without an action.
				if ("1".equals(taskType)) {
					// The flag is written to the database and to the in-memory task, so the
					// adapter's submit-button rule sees it before the next reload.
					markTaskScanned(t.getTaskId());
					t.setIsScan(1);
					
					intent.setClass(
							SafeTaskCheckPointActivity.this,
							PatrolListActivity.class);
					intent.putExtra("inspectObj", t);
					startActivity(intent);
				} else if ("2".equals(taskType)) {
					markTaskScanned(t.getTaskId());
					t.setIsScan(1);
					intent.setClass(
							SafeTaskCheckPointActivity.this,
							PatrolListActivity.class);
					intent.putExtra("inspectObj", t);
					startActivity(intent);
				}
			}
		}else{
			InspectTask t = null;
			InspectDeviceRecord record = null;
			// Device-code branch: the record is looked up by code under a task, and it must belong
			// to that task's device list.
			if (re.contains("@09")) {
				if (mTaskIndex != -1) {
					// 只在点击扫码时赋值
					t = mTaskList.get(mTaskIndex);
					mTaskIndex = -1;
					
					// Looks the record up under the chosen task's id only.
					record = InspectTaskUtils.loadEquipmentRecord(ecode,
							SafeTaskCheckPointActivity.this,
							t.getTaskId());
					// Rejects when there is no record or when its device id is not in the task's
					// list. Example: "a,b," splits into ["a","b"], because split drops trailing
					// empty parts, so device "b" passes and "c" fails.
					if (record == null
							|| (t != null && !Arrays.asList(t.getDeviceIds().split(",")).contains(
									record.getDeviceId()))) {
						// 当前所扫描的设备不在该计划中/数据库无该条记录，提示用户
						Toast.makeText(SafeTaskCheckPointActivity.this,
								R.string.not_the_safe_right_task,
								Toast.LENGTH_SHORT).show();
						return;
					}
					intent.putExtra("mDeviceId", record.getDeviceId());
				} else {
					// 未指定任务时，遍历列表查找匹配的设备记录
					for (int i = 0; i < mTaskList.size(); i++) {
						// Tasks are tried in list order, and the loop stops at the first whose
						// record for this code is in its device list; if none matches, t and
						// record both end up null.
						t = mTaskList.get(i);
						record = InspectTaskUtils.loadEquipmentRecord(ecode,
								SafeTaskCheckPointActivity.this,
								t.getTaskId());
						if (record != null
								&& Arrays.asList(t.getDeviceIds().split(",")).contains(
										record.getDeviceId())) {
							break;
						}
						// Reset so that a task that did not match is not left behind when the loop
						// ends.
						t = null;
						record = null;
					}
					if(record != null){
						intent.putExtra("mDeviceId", record.getDeviceId());
					}
				}
			} else {
				// Any other code goes through the same steps as the "@09" branch.
				if (mTaskIndex != -1) {
					// 只在点击扫码时赋值
					t = mTaskList.get(mTaskIndex);
					mTaskIndex = -1;
					
					record = InspectTaskUtils.loadEquipmentRecord(ecode,
							SafeTaskCheckPointActivity.this,
							t.getTaskId());
					if (record == null
							|| (t != null && !Arrays.asList(t.getDeviceIds().split(",")).contains(
									record.getDeviceId()))) {
						// 当前所扫描的设备不在该计划中/数据库无该条记录，提示用户
						Toast.makeText(SafeTaskCheckPointActivity.this,
								R.string.not_the_safe_right_task,
								Toast.LENGTH_SHORT).show();
						return;
					}
					intent.putExtra("mDeviceId", record.getDeviceId());
				} else {
					// 未指定任务时，遍历列表查找匹配的设备记录
					for (int i = 0; i < mTaskList.size(); i++) {
						t = mTaskList.get(i);
						record = InspectTaskUtils.loadEquipmentRecord(ecode,
								SafeTaskCheckPointActivity.this,
								t.getTaskId());
						if (record != null
								&& Arrays.asList(t.getDeviceIds().split(",")).contains(
										record.getDeviceId())) {
							break;
						}
						t = null;
						record = null;
					}
					if(record != null){
						intent.putExtra("mDeviceId", record.getDeviceId());
					}
				}
			}
			
			// Here t is the task that owns the record whenever the record is non-null.
			if (record == null) {
				// 当前所扫描的设备不在计划中/数据库无该条记录，提示用户
				Toast.makeText(SafeTaskCheckPointActivity.this,
						R.string.not_the_safe_right_task,
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				// An empty submitTime marks a record not yet inspected; a submitted record goes to
				// the detail view or the task screen instead.
				if (AppUtils.isEmpty(record.getSubmitTime())) {
					// 该条设备记录未巡检,提交计划
					if (InspectTaskUtils.applyStandard(record, this)) {
						intent.putExtra("inspectObj", record);
						
						// mTask is set to the scanned task, so the form gets that task.
						mTask = t;
											
						// Interval in minutes that must pass since the user's last submit; "0" is
						// kept when no row is found.
						String entityValue = "0";
						// This local shadows the userId field and is read straight from the shared
						// preferences.
						String userId = QPIApplication.sharedPreferences.getString("userId", "");
						String selection = "userId = " + DatabaseUtils.sqlEscapeString(userId);
						// Takes pointIntervalTime from the first inspect_task row of this user,
						// not from the scanned task's row.
						Cursor cursor = getContentResolver().query(QPIPhoneProvider.INSPECT_TASK_URI, null, selection, null, null);
						if(cursor != null && cursor.moveToFirst()){
							entityValue = cursor.getString(cursor.getColumnIndex("pointIntervalTime"));
						}
						if (cursor != null) {
							cursor.close();
						}
						
						// 获取最新提交的设备记录的提交时间
						String submitTimeOld = "";
						cursor = getContentResolver().query(
								QPIPhoneProvider.EQUIPMENT_RECORD_URI, null,
								selection, null, null);
						// No sort order is passed, so the last row in the provider's default order
						// is used; with no rows, moveToPosition(-1) returns false and
						// submitTimeOld stays empty.
						if (cursor != null
								&& cursor.moveToPosition(cursor.getCount() - 1)) {
							submitTimeOld = cursor
									.getString(cursor
											.getColumnIndex("submitTime"));
						}
						if (cursor != null) {
							cursor.close();
						}

						try {
							// With no earlier submit, old stays 0, so the elapsed time equals the
							// current epoch milliseconds and is far above any interval.
							long old = 0;
							if(!AppUtils.isEmpty(submitTimeOld)){
								old = AppUtils.parseTime(submitTimeOld).getTime();
							}
							// An empty interval becomes 0, which refuses only when the elapsed
							// time is 0 or less. A non-numeric value throws inside this try, and
							// then a message is shown.
							if (AppUtils.isEmpty(entityValue)) {
								entityValue = "0";
							}
							// pointIntervalTime is in minutes. Example: "5" with a last submit 3
							// minutes ago gives 180000 <= 300000, so submission is refused. The
							// product is an int, which holds values up to 35791 minutes.
							if (System.currentTimeMillis() - old <= Integer.valueOf(entityValue) * 60 * 1000) {
								// Refused: the elapsed time has not yet exceeded the interval.
								Toast.makeText(this, "巡查时间太短，无法提交", Toast.LENGTH_SHORT).show();
							}else{
								// mTask was just set to the scanned task, so the form receives
								// that task under InspectTask.
								intent.putExtra("InspectTask", mTask);
								intent.setClass(SafeTaskCheckPointActivity.this, SafeFormActivity.class);
								startActivity(intent);
							}
						} catch (Exception e1) {
							// Reached when submitTimeOld cannot be parsed or the interval is not a
							// number.
							e1.printStackTrace();
							Toast.makeText(this, "数据异常，无法提交", Toast.LENGTH_SHORT).show();
						}
					} else {// 应用标准不成功
						// When the standard cannot be applied, the task screen gets the task and
						// the record and takes over.
						intent.putExtra("InspectTask", t);
						intent.putExtra("InspectRecord", record);
						intent.setClass(SafeTaskCheckPointActivity.this,
								SecurityTaskActivity.class);
						startActivity(intent);
					}
				} else {
					// 该条设备记录已经提交
					if (InspectTaskUtils.applyStandard(record, this)) {
						intent.setClass(SafeTaskCheckPointActivity.this,
								InspectDetailRecordActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("inspectRecord", record);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						intent.putExtra("InspectTask", t);
						intent.putExtra("InspectRecord", record);
						intent.setClass(SafeTaskCheckPointActivity.this,
								SecurityTaskActivity.class);
						startActivity(intent);
					}
				}
			}
		}
	}
	
	/**
	 * 将所扫码的任务打上已扫的标记
	 */
	private void markTaskScanned(String taskId) {
		// Sets isScan to 1 on every inspect_task row with this taskId, whatever its userId.
		ContentValues values = new ContentValues();
		values.put("isScan", 1);
		String selection = "taskId = " + DatabaseUtils.sqlEscapeString(String.valueOf(taskId));
		getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values, selection, null);
	}
	
	/**
	 * 查询任务在时间段内最近一条设备记录的roadId
	 */
	public String queryRoadId(String taskId ,String startTime,String endTime){
		// Returns the roadId of the newest equipment record for this task and user. The submitTime
		// window is added only when both bounds are non-empty, and rows are sorted by submitTime
		// descending, so the first row is the newest; with no rows the result is "".
		String selection = "taskId =" + DatabaseUtils.sqlEscapeString(String.valueOf(taskId)) + " "
			+ " AND userId =" + DatabaseUtils.sqlEscapeString(String.valueOf(userId)) + " ";
		if(!AppUtils.isEmpty(startTime) && !AppUtils.isEmpty(endTime)){
			selection += " AND submitTime"
					+ " >=" + DatabaseUtils.sqlEscapeString(startTime) + " "
					+ " AND submitTime"
					+ " <=" + DatabaseUtils.sqlEscapeString(endTime) + " ";
		}
		
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null,
				selection , null,
				"submitTime desc ");
		String roadId = "";
		// getCount is checked first, so moveToFirst is called only on a cursor that has rows.
		if(cursor != null && cursor.getCount() != 0){
			cursor.moveToFirst();
			roadId = cursor.getString(cursor.getColumnIndex("roadId"));
		}
		
		if(cursor != null){
			cursor.close();
		}
		
		return roadId;
	}
	
	/**
	 * Draws one row per task from mTaskList, and decides which action buttons are shown from the
	 * task state, the scan flag and hasDeviceMap.
	 */
	protected class TaskAdapter extends BaseAdapter {

		private	LayoutInflater flater;
		private Context mContext;
		
		TaskAdapter(Context contenxt) {
			mContext = contenxt;
			flater = LayoutInflater.from(mContext);
		}
		
		@Override
		public int getCount() {
			// A null list counts as empty.
			return mTaskList != null ? mTaskList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the task; the code in this class reads mTaskList
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			// View holder pattern: child views are looked up once per inflated row and reused
			// through the tag.
			if(convertView==null){
				holder = new ViewHolder();
				
				// Inflated without a parent, so the layout params of the item root are not applied
				// from a parent.
				convertView =  flater.inflate(R.layout.safe_item, null);
				
				holder.projectName = (TextView)convertView.findViewById(R.id.project_name);
				holder.hengLine = (TextView)convertView.findViewById(R.id.heng_line);
				holder.frequency = (TextView)convertView.findViewById(R.id.frequency);
				holder.equipTime = (TextView)convertView.findViewById(R.id.equip_time);
				holder.ruleName = (TextView)convertView.findViewById(R.id.rule_name);
				holder.equiplocationName = (TextView)convertView.findViewById(R.id.location_name);
				holder.equipSubmit = (TextView)convertView.findViewById(R.id.equip_submit);
				holder.equipLook = (TextView)convertView.findViewById(R.id.equip_look);
				holder.equipScan = (TextView)convertView.findViewById(R.id.equip_scan);
				holder.equipRelay = (TextView) convertView.findViewById(R.id.equip_relay);
				holder.mFootLayout = convertView.findViewById(R.id.footLayout);
				holder.mItemLayout = (LinearLayout)convertView.findViewById(R.id.itemLayout);
				holder.finishRate=(TextView)convertView.findViewById(R.id.finishRate);
				holder.ivFlag=(ImageView)convertView.findViewById(R.id.ivFlag);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			InspectTask daily = mTaskList.get(position);
			
			holder.projectName.setText(daily.getProjectName());
			
			String strRate = "";
			// Interval type codes map to units: "2" hours, "1" days, "4" weeks, "3" months, and
			// any other code gives empty text. Example: type "4" with an empty number shows "1"
			// followed by the week string.
			String entityValue=daily.getIntervalType();
			String entityValueNumber=daily.getIntervalNum();
			if (!AppUtils.isEmpty(entityValue)) {
				holder.hengLine.setVisibility(View.VISIBLE);
				
				if (AppUtils.isEmpty(entityValueNumber)) {//默认1
					entityValueNumber="1";
				}
				
				if ("2".equals(entityValue)) {
					strRate = entityValueNumber+getString(R.string.hour_number);
				} else if ("1".equals(entityValue)) {
					strRate = entityValueNumber+getString(R.string.day_number);
				} else if ("4".equals(entityValue)) {
					strRate = entityValueNumber+getString(R.string.week_number);
				} else if ("3".equals(entityValue)) {
					strRate =entityValueNumber+getString(R.string.month_number);
				} else {
					strRate = "";
				}
				
				holder.frequency.setText(strRate);
			}else{
				holder.hengLine.setVisibility(View.GONE);
				holder.frequency.setText("");
			}
			
			// Both ends are joined with "-" only when both are present; otherwise whichever one is
			// non-empty is shown alone.
			String mentityStart = InspectTaskUtils.formatSubmitTime(daily.getStartTime());
			String mentityEnd = InspectTaskUtils.formatSubmitTime(daily.getEndTime());
			String strTime = "";
			if(!AppUtils.isEmpty(mentityStart) && !AppUtils.isEmpty(mentityEnd)){
				strTime = mentityStart + "-" + mentityEnd;
			} else {
				strTime = mentityStart + mentityEnd;
			}
			holder.equipTime.setText(strTime);
			holder.equiplocationName.setText(daily.getLocationName());
			holder.ruleName.setText(daily.getRuleName());
			// realRate is the percentage computed in queryTasks, capped at 100.
			holder.finishRate.setText(daily.getRealRate() + "%");	
			
			String taskState = daily.getTaskState();
			// Tasks in state "1" show no action footer.
			if ("1".equals(taskState)) {
				holder.mFootLayout.setVisibility(View.GONE);
			} else {
				holder.mFootLayout.setVisibility(View.VISIBLE);
			}
				
			// The submit button shows when the completion rule is met, or when the map holds false
			// for the task and the task has been scanned; in every other case it is hidden.
			if(!InspectTaskUtils.isCompletionReached(daily, mContext,false)//不满足完成要求
					&& (hasDeviceMap.get(daily.getTaskId())==null || hasDeviceMap.get(daily.getTaskId())
					|| daily.getIsScan() != 1)){
				holder.equipSubmit.setVisibility(View.GONE);
			}else{
				holder.equipSubmit.setVisibility(View.VISIBLE);
				// A new listener is attached on every bind, so a recycled row acts on its current
				// position.
				holder.equipSubmit.setOnClickListener(new TaskActionListener(position, 1));
			}
			
			//查看按钮
			holder.equipLook.setVisibility(View.VISIBLE);
			holder.equipLook.setOnClickListener(new TaskActionListener(position, 2));
			//扫描按钮
			holder.equipScan.setOnClickListener(new TaskActionListener(position, 3));
			//转派按钮,只有在各自的任务列表才能显示
			if(userId.equals(daily.getCurrId())) {
				holder.equipRelay.setVisibility(View.VISIBLE);
				holder.equipRelay.setOnClickListener(new TaskActionListener(position, 4));
			}else{
				holder.equipRelay.setVisibility(View.GONE);
			}
			
			// State "2" shows the flag icon.
			if("2".equals(taskState)){
				holder.ivFlag.setVisibility(View.VISIBLE);
			}else{
				holder.ivFlag.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		/**
		 * Caches the row's child views so getView does not look them up again.
		 */
		class ViewHolder {
			TextView projectName;
			TextView hengLine;
			TextView frequency;
			TextView equipTime;
			TextView ruleName;
			//巡检点的地址名字
			TextView equiplocationName;
			
			TextView equipSubmit;
			TextView equipLook;
			TextView equipScan;
			TextView equipRelay;
			LinearLayout mItemLayout;
			//操作区域
			View  mFootLayout;
			//完成率
			TextView finishRate;
			ImageView ivFlag;
		}
	}
	
	/**
	 * Queries in doInBackground and applies the result on the main thread in onPostExecute.
	 */
	protected class LoadTasksTask extends AsyncTask<Void, Void, Bundle> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Closes the dialog of an earlier load still showing before showing a new one, since
			// loads can overlap.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = ProgressDialog.show(
					SafeTaskCheckPointActivity.this, "",
					getString(R.string.loading));
		}
		
		@Override
		protected Bundle doInBackground(Void... params) {
			return queryTasks(params);
		}

		@Override
		protected void onPostExecute(Bundle result) {
			showTasks(result);
		}
		
		protected Bundle queryTasks(Void... params){
			// The user id is escaped once and used in both the assignment and ownership
			// conditions.
			String quotedUserId = DatabaseUtils.sqlEscapeString(String.valueOf(userId));
			// Tasks assigned to this user or flagged for help, in states 0/1/2, with a non-zero
			// cycle, category 4, and stored under this user. The deviceId column holds
			// comma-separated ids. "X,%" matches X at the start, "%,X,%" in the middle, "%,X" at
			// the end, and "X" alone. Example: "a,X,b", "X,b", "a,X" and "X" all match X.
			String selection = "(task.currId ="
					+ quotedUserId + " or task.helpUserFlag ='1')"
					+ "  AND (task.taskState IN ('0','1','2') )"
					+ " AND task.cycle <>'0'"
					+ " AND task.taskCategory ='4'" //只要设备计划
					+ " AND task.userId ="
					+ quotedUserId;
			
			//DeviceID过滤
			selection +=" AND (task.deviceId LIKE " + DatabaseUtils.sqlEscapeString("%," + deviceId) +
					" or  task.deviceId LIKE " + DatabaseUtils.sqlEscapeString(deviceId + ",%") + " " +
					" or  task.deviceId LIKE " + DatabaseUtils.sqlEscapeString("%," + deviceId + ",%") +
					" or  task.deviceId = " + DatabaseUtils.sqlEscapeString(deviceId) + ") ";
			//项目选择过滤
			if(!AppUtils.isEmpty(selector)){
				// Applied only after a project has been chosen through REQUEST_PROJECT_CODE.
				selection += " AND projectId ="+ DatabaseUtils.sqlEscapeString(selector)+" ";
			}
			
			NoticeLogger.info("selection:" + selection);
			
			// The join text is passed as the only selection argument, and the selection ends with
			// ") group by (task.taskId", so finishCount in the projection is a count of joined
			// records per task; the provider for this URI puts the pieces together.
			StringBuilder tableName = new StringBuilder();
			tableName.append("inspect_task")
				.append(" task LEFT JOIN ")
				.append("equipment_record record ")
				.append(" ON (task.taskId = record.taskId) ");
			
			String orderBy = "fullEndDate DESC ";
			
			String limit = "limit " + SIZE;
			
			// Limit and offset ride on the sort order. Example: page 3 gives "fullEndDate DESC
			// limit 20000 offset 40000".
			orderBy = orderBy + limit + " offset " + ((page - 1) * SIZE);
	
			Bundle bundle = new Bundle();
			
			String[] projection = new String[] {
					"task.*","count(record._id) AS finishCount "
			};
			
			List<InspectTask> equipmentTasks = new ArrayList<InspectTask>();
			Cursor cursor = mContentResolver.query(
					QPIPhoneProvider.INSPECT_TASK_DEVICE_RECORD_URI, projection,
					selection + " ) group by (task.taskId", new String[] {
						tableName.toString()
					} , orderBy);
			if(cursor != null){
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
					InspectTask task = new InspectTask();
					task.setTaskId(cursor.getString(cursor.getColumnIndex("taskId")));
					task.setTaskState(cursor.getString(cursor.getColumnIndex("taskState")));
					task.setStandardLeveId(cursor.getString(cursor.getColumnIndex("standardLeveId")));
					task.setUserName(QPIApplication.getPreference("userName", ""));
					task.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
					task.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
					task.setIntervalType(cursor.getString(cursor.getColumnIndex("intervalType")));
					task.setIntervalNum(cursor.getString(cursor.getColumnIndex("intervalNum")));
					task.setCurrId(cursor.getString(cursor.getColumnIndex("currId")));
					task.setCurrName(cursor.getString(cursor.getColumnIndex("currName")));
					task.setTaskSource(cursor.getInt(cursor.getColumnIndex("task_source")));

					String projectId = cursor
							.getString(cursor.getColumnIndex("projectId"));
					task.setProjectId(projectId);
					// Each projectId goes into the ids field only if it is not already present.
					if (!ids.contains(projectId)) {
						ids.add(projectId);
					}
					// This local shadows the ids field for the rest of the loop body.
					String ids = cursor.getString(cursor.getColumnIndex("deviceId"));
					task.setDeviceIds(ids);
					String[] deviceIds = null;
					int num = 0;
					// num counts the non-trailing parts; "a,b," gives 2, and an empty value gives
					// 0.
					if (!AppUtils.isEmpty(ids)) {
						deviceIds = ids.split(",");
						if (deviceIds != null) {
							num = deviceIds.length;
						}
					}
					task.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
					task.setUserName(QPIApplication.getPreference("userName", ""));
					task.setProjectName(cursor.getString(cursor.getColumnIndex("projectName")));
					task.setLocationId(cursor.getString(cursor.getColumnIndex("locationId")));
					task.setLocationName(cursor.getString(cursor.getColumnIndex("locationName")));
					task.setTaskType(cursor.getString(cursor.getColumnIndex("taskType")));
					task.setFinalTime(cursor.getString(cursor.getColumnIndex("handleTime")));
					task.setNextDealTime(cursor.getString(cursor.getColumnIndex("nextTime")));
					task.setStandardSampleRate(cursor.getInt(cursor.getColumnIndex("sampleRate")));
					task.setRuleName(cursor.getString(cursor.getColumnIndex("ruleName")));
					task.setIsScan(cursor.getInt(cursor.getColumnIndex("isScan")));
					task.setTaskCategory(cursor.getInt(cursor.getColumnIndex("taskCategory")));
					task.setRuleId(cursor.getString(cursor.getColumnIndex("deviceRuleId")));
					task.setSystemId(cursor.getString(cursor.getColumnIndex("deviceSystemId")));
					int finishCount=cursor.getInt(cursor.getColumnIndex("finishCount"));	
					int ratenum=0;
					// The percentage is integer division, capped at 100. Example: 3 records over 4
					// devices give 75; 5 over 4 give 125, which becomes 100.
					if (num == 0) {
						ratenum=0;
					} else {
						ratenum=(finishCount * 100) / num;
					}
					if(ratenum>100){
						ratenum=100;
					}
					task.setRealRate(
							ratenum
							);
					task.setFullStartDate(cursor.getString(cursor.getColumnIndex("fullStartDate")));
					task.setFullEndDate(cursor.getString(cursor.getColumnIndex("fullEndDate")));
					equipmentTasks.add(task);
				}
				cursor.close();
			}
			//检查所有的计划里面的设备，来完成设置hasdevie的值
			if(equipmentTasks.size()>0){
				HashMap<String, Boolean> deviceMap = new HashMap<String, Boolean>();
				List<String> studenIds =new ArrayList<String>();
				//设备集合,逗号隔开
				String deviceIdsTemp="";
				for(int i=0;i<equipmentTasks.size();i++){
					String ids =equipmentTasks.get(i).getDeviceIds();
					// Only device lists ending in a comma feed the IN clause: "a,b," becomes
					// "a,b", and each id is quoted separately; other lists add nothing to the
					// query.
					if(AppUtils.isEmpty(ids) || ids.length()-1 !=ids.lastIndexOf(",")){
						//非空并且以逗号结尾才可进行下一步
						continue;
					}else{
						//去掉逗号做查询
						ids = ids.substring(0, ids.lastIndexOf(","));
					}
					
					for (String id : ids.split(",")) {
						if(deviceIdsTemp.length()>0){
							deviceIdsTemp +=",";
						}
						deviceIdsTemp+=DatabaseUtils.sqlEscapeString(id);
					}
				}
				
				//查询条件 仅通过上面得到设备集合查询
				String selection1 = "userId ="
						+ DatabaseUtils.sqlEscapeString(String.valueOf(userId)) + " " + " AND deviceId"
						+ " in(" + deviceIdsTemp + ") ";

				// Collects the deviceId of every device-table row of this user that the IN clause
				// matches.
				Cursor cursorEquipmentInfo = mContentResolver.query(
						QPIPhoneProvider.EQUIPMENT_INFOR_URI, null,
						selection1, null, null);
				if(cursorEquipmentInfo != null){
					// Rewinds to before the first row so the while loop visits every row.
					cursorEquipmentInfo.moveToPosition(-1);
					while(cursorEquipmentInfo.moveToNext()) {
						//将库中存在的设备id加入数组
						studenIds.add(cursorEquipmentInfo.getString(cursorEquipmentInfo.getColumnIndex("deviceId")));
					}
					cursorEquipmentInfo.close();
				}
				
				// Every task gets an entry, checked against the ids found for all tasks together,
				// including tasks whose list added nothing to the query.
				for(int i=0;i<equipmentTasks.size();i++){
					InspectTask inspectDeviceRecord=equipmentTasks.get(i);
					String ids =inspectDeviceRecord.getDeviceIds();
					
					boolean haveShebeiInDb=false;
					if(!AppUtils.isEmpty(ids)){
						String[] idsArr = ids.split(",");
						for(String id : idsArr){
							if(studenIds.contains(id)){
								haveShebeiInDb=true;
								break;
							}
						}
					}
					
					deviceMap.put(inspectDeviceRecord.getTaskId(), haveShebeiInDb);
				}
				// Put only when tasks were found; without it showTasks keeps the previous map.
				bundle.putSerializable("deviceMap", deviceMap);
			}
			
			
			bundle.putSerializable("tasks", (Serializable) equipmentTasks);
			// Recomputed here from page, on the background thread, before showTasks reads it.
			index = (page - 1) * SIZE;
			return bundle;
		}
		
		/**
		 * Runs on the main thread: swaps in the new tasks and map, asks other screens to refresh
		 * their counts, and redraws the list.
		 */
		@SuppressWarnings("unchecked")
		protected void showTasks(Bundle result){
			super.onPostExecute(result);
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}
			// Sent after every load, empty or not.
			Intent intent=new Intent("REFRESH_TASK_NUMBER_ACTION");
			sendBroadcast(intent);
			List<InspectTask> tasks = (List<InspectTask>) result.get("tasks");
			// When the bundle has no map, the previous hasDeviceMap stays in place.
			Map<String, Boolean> deviceMap = (Map<String, Boolean>) result.get("deviceMap");
			if (deviceMap != null) {
				hasDeviceMap = deviceMap;
			}
			mTaskList.clear();
			mTaskList.addAll(tasks);
			// Selects row index - 1; for page 2, index 20000 gives 19999.
			listView.setSelection(index < 0 ? 0 : index - 1);
			
			mAdapter.notifyDataSetChanged();
		}
	}
	

	/**
	 * Orders the candidate tasks of a location scan so that handleScanResult takes the first one.
	 */
	Comparator<InspectTask> comParator = new Comparator<InspectTask>() {

		@Override
		public int compare(InspectTask object1, InspectTask object2) {
			return compareTasks(object1, object2);
		}

		/**
		 * 类型不同时，类型为2的排在前面；类型相同时，类型为2的按下次处理时间、再按处理时间排序，
		 * 其他类型按截止时间排序
		 */
		public int compareTasks(InspectTask tk1, InspectTask tk2) {
			int re = 0;
			try {
				String type1 = tk1.getTaskType();
				String type2 = tk2.getTaskType();
				// Different types: a type "2" task sorts first; for any other pair the first
				// argument sorts after.
				if (!type1.equals(type2)) {
					return "2".equals(type1) ? -1 : 1;
				} else {
					if ("2".equals(type1)) {
						// Both type "2" tasks: ordered by next-deal time and then by final time,
						// comparing the strings as text.
						re = tk1.getNextDealTime().compareTo(tk2.getNextDealTime());
						if (0 == re) {
							re = tk1.getFinalTime().compareTo(tk2.getFinalTime());
						}
					} else {
						String start1 = tk1.getEndTime();
						String start2 = tk2.getEndTime();// 截止时间
						// 给start1/start2添加当天日期前缀
						Date date = new Date();
						// An end time holding only a time of day gets today's date in front, and a
						// date-only value gets " 23:59:59" appended, so a date-only value d sorts
						// after any time on day d.
						if (InspectTaskUtils.isTimeOfDay(start1)) {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							start1 = sdf.format(date) + " " + start1;
						} else if (InspectTaskUtils.isDate(start1)) {
							start1 = start1 + " 23:59:59";
						}
						if (InspectTaskUtils.isTimeOfDay(start2)) {
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							start2 = sdf.format(date) + " " + start2;
						} else if (InspectTaskUtils.isDate(start2)) {
							start2 = start2 + " 23:59:59";
						}

						// Compares the completed strings as text, ignoring case.
						re = start1.compareToIgnoreCase(start2);
					}
				}
			} catch (Exception e) {
				// Any exception, such as from a null field, is caught and the pair compares as
				// equal (0).
				e.printStackTrace();
			}
			return re;
		}

	};
	
	/**
	 * Receives the sync task's status codes. Each case shows or updates a dialog, shows a toast,
	 * or ends the session with result 405 after logging out.
	 */
	@Override
	public void onMessage(int what, String request, Object result) {
		switch(what){
		// Failure: closes both dialogs and offers a retry that starts a new sync unless one is
		// already flagged as running.
		case 31:
			if (!isFinishing()) 
				mProgressDialog.dismiss();	
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing() && !isFinishing()) {
				mAttachmentDialog.dismiss();
			}
			new AlertDialog.Builder(this)
			.setTitle(R.string.syc_failed).setMessage(R.string.syc_failed).setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (QPIApplication.getBoolean("IS_SYNC_EQUIPMENT_IN_PROGRESS",
							false)) {
						Toast.makeText(SafeTaskCheckPointActivity.this, R.string.sync_in_background,
								Toast.LENGTH_SHORT).show();
					} else {
						EquipmentSyncTask2 equipmentSyncTask2 = new EquipmentSyncTask2(
								SafeTaskCheckPointActivity.this, SafeTaskCheckPointActivity.this);
						ThreadPools.HTTP_THREAD_POOL.execute(equipmentSyncTask2);
					}
				}
			})
			.setNegativeButton(R.string.cancel, null).show();		
			break;
		case 32:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.please_wait_for_a_sec));
			break;
		// Shows the connection toast and lets AppUtils check Wi-Fi.
		case 33:
			Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
			AppUtils.checkWifiOrPrompt(this);
			break;
		// Builds the attachment dialog on first use; if one already exists and is showing, only
		// its labels and bar are reset to 0.
		case 38: {
			String message;
			if (result != null) {
				message = (String) result;
			} else {
				message = "";
			}
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.upload_attachment));
			if (mAttachmentDialog != null && (mAttachmentDialog.isShowing() || isFinishing())) {
				mAttachmentMessage.setText(message);
				mAttachmentProcess.setText("0");
				mAttachmentPercentage.setText("0%");
				mAttachmentProcessBar.setProgress(0);
				break;
			}
			// 附件上传进度框
			View view = View.inflate(this, R.layout.processdialog, null);
			mAttachmentMessage = (TextView) view.findViewById(R.id.message);
			mAttachmentProcess = (TextView) view.findViewById(R.id.process);
			mAttachmentPercentage = (TextView) view.findViewById(R.id.percentage);
			mAttachmentProcessBar = (ProgressBar) view.findViewById(R.id.progress_horizontal);
			mAttachmentMessage.setText(message);
			mAttachmentProcess.setText("0");
			mAttachmentPercentage.setText("0%");
			mAttachmentProcessBar.setProgress(0);
			mAttachmentDialog = new AlertDialog.Builder(this).setView(view).setTitle(R.string.upload_attachment)
					.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (mChildHandler != null) {
								mChildHandler.sendEmptyMessage(39);
							}
						}
					}).create();
			// Not cancelable, so only the exit button closes it.
			mAttachmentDialog.setCancelable(false);
			if (!isFinishing()) {
				mAttachmentDialog.show();
			}
			break;
		}
		case 43:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_attachment));
			break;
		case 48:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_data_in_progress));
			break;
		// request carries the progress as decimal text; "42" sets the label to "42", the
		// percentage to "42%" and the bar to 42.
		case 49:
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentProcess.setText("" + request);
				mAttachmentPercentage.setText(request + "%");
				mAttachmentProcessBar.setProgress(Integer.parseInt(request));
			}
			break;
		case 50:
			if (!isFinishing()) {
				mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.upgrade_in_progress, true, false,
						mProgressDialog);
			}
			break;
		case 51: {
			String filepath;
			if (result != null) {
				filepath = (String) result;
			} else {
				filepath = "";
			}
			// Opens the file only when the result held a non-empty path.
			if (filepath != null && !TextUtils.isEmpty(filepath)) {
				AppUtils.openFile(filepath, SafeTaskCheckPointActivity.this);
			}
			break;
		}
		// Success: closes both dialogs, shows a toast and asks other screens to refresh their task
		// counts; this list reloads on its next resume or refresh broadcast.
		case 52:
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing() && !isFinishing()) {
				mAttachmentDialog.dismiss();
			}
			if(mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()){
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, getString(R.string.syc_successfully), Toast.LENGTH_LONG).show();
			
			sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION"));
			break;
		// Session ended: logs out, returns result 405 and closes; codes 68, 69 and 404 do the same
		// with their own messages.
		case 53:
			if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		case 54:
			if (!isFinishing()) {
				mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.login_in_progress, true, false,
						mProgressDialog);
			}
			break;
		case 56:
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing() && !isFinishing()) {
				mAttachmentDialog.dismiss();
			}
			break;
		case 57:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.upload_attachment));
			break;
		// Opens the authorize screen, then closes this one with result 405 without logging out.
		case 63:
			startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
			if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
				mProgressDialog.dismiss();
			}
			setResult(405);
			finish();
			break;
		case 67:
			if (!isFinishing()) {
				mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.begin_authorize, true, false,
						mProgressDialog);
			}
			break;
		case 68:
			if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		case 69:
			if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		case 70:
			if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
			break;
		case 75:
			if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
				mProgressDialog.dismiss();
			}
			// Shows the time error dialog from AppUtils after closing the progress dialog.
			AppUtils.showTimeErrorDialog(this);
			break;
		case 81:
			if (!isFinishing()) {
				mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.task_sync_remind,
						true, false, mProgressDialog);
			}
			break;
		case 82:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.task_down_remind));
			break;
		case 83:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.task_detaile_down_remind));
			break;
		case 115:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.download_device_infor_remind));
			break;
		case 116:
			if (!isFinishing()) {
				mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.road_record_sync_remind,
						true, false, mProgressDialog);
			}
			break;
		case 117:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.standard_down_remind));
			break;
		case 118:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.writting_data_remind));
			break;
		case 124:
			if (!isFinishing()) {
				mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.inspect_task_record_sync_remind,
						true, false, mProgressDialog);
			}
			break;
		case 404:
			//服务器不认识此员工
			if(mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()){
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		default:
			break;
		}
		
	}
}
