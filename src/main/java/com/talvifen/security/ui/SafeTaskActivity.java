/*
 * Shows the signed-in user's open inspection tasks from the local content provider, offers per-row
 * actions, and routes scanned codes to the matching task. Each onResume runs LoadTasksTask in the
 * background: it queries tasks joined with their records, writes expired tasks back as state "2"
 * instead of listing them, and records per task whether any of its device ids exists in equipment
 * info. onTasksLoaded then refills mTaskList and hasDeviceMap on the UI thread for TaskAdapter.
 * Row buttons store the chosen task in mTask, which the refuse request, returned activity results
 * and removeCurrentTask read later. Camera results (request 409) and shake-beacon codes both end
 * in handleScanResult, and equipment sync progress arrives through onMessage.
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
import com.talvifen.checkpoint.CheckPointScanManager;
import com.talvifen.equipment.sync.EquipmentSyncTask2;
import com.talvifen.equipment.ui.InspectDetailRecordActivity;
import com.talvifen.equipment.ui.InspectFinishedSubmitActivity;
import com.talvifen.equipment.ui.InspectRelayActivity;
import com.talvifen.equipment.ui.InspectTaskSpecialCloseActivity;
import com.talvifen.equipment.ui.InspectTaskUtils;
import com.talvifen.model.OperationResult;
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
import com.talvifen.util.JsonUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.InputStream;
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

public class SafeTaskActivity extends PNBaseActivity implements MessageRunnable.MessageListener2 {
	/**
	 * Backing list of TaskAdapter. onTasksLoaded clears and refills this same instance, so the
	 * adapter's reference stays valid.
	 */
	private List<InspectTask> mTaskList;
	private BaseAdapter mAdapter;
	private ListView listView = null;
	private ContentResolver mContentResolver;
	/**
	 * Project filter taken from the REQUEST_PROJECT_CODE result. When non-empty, the loader adds a
	 * projectId condition.
	 */
	private String selector = null;
	/**
	 * Project ids seen while loading. Duplicates are skipped, and the list is only added to, never
	 * cleared here.
	 */
	private ArrayList<String> ids = null;
	private PullToRefreshListView pullListView;
	private Context context;
	private String fromName = null;
	private final int REQUEST_PROJECT_CODE = 12304;
	/**
	 * Task picked by the last row action or scan. Refusal, removal and the 274/275/277 results act
	 * on it, and removeCurrentTask resets it to null.
	 */
	private InspectTask mTask;
	private String userId = null;
	/**
	 * Maps taskId to whether any of the task's device ids was found in equipment info for this
	 * user. It is replaced wholesale after each load, and a task with no entry gives null.
	 */
	private Map<String, Boolean> hasDeviceMap;

	private final int REQUEST_EQUIP_RELAY_CODE = 12306;
	private ShakeBeaconScanner sensorManager;
	/**
	 * Row position whose scan button opened the camera. -1 means the next scan searches every
	 * listed task; handleScanResult resets it to -1 once used.
	 */
	private int mTaskIndex = -1;

	private String nfcCode = "";
	private ProgressDialog mProgressDialog = null;
	private AlertDialog mAttachmentDialog = null;
	private TextView mAttachmentMessage = null;
	private TextView mAttachmentProcess = null;
	private TextView mAttachmentPercentage = null;
	private ProgressBar mAttachmentProcessBar = null;
	private Handler mChildHandler =null;
	private SafeTitleBar titleBar;
	/**
	 * Progress dialog shared by loading and refusing. onPreExecute replaces any showing one, and
	 * onDestroy dismisses it so the window is not leaked.
	 */
	private ProgressDialog mDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safe_task);
		context = this;
		// Defaults to an empty string, and the same value scopes every provider query and delete
		// in this class.
		userId = QPIApplication.getPreference("userId", "");
		Intent intent = getIntent();
		if(intent !=null){
			fromName = intent.getStringExtra("name");
		}
		hasDeviceMap = new HashMap<String, Boolean>();
		Activity aty = SafeTaskActivity.this;
		// When hosted inside a parent activity, the shake scanner is bound to the parent instead
		// of this child.
		if(SafeTaskActivity.this.getParent() !=null&&SafeTaskActivity.this.getParent() instanceof Activity){
			aty = SafeTaskActivity.this.getParent();
		}
		// Codes detected by the scanner go to onBeaconClickListener, which feeds them into the
		// camera result path.
		sensorManager = new ShakeBeaconScanner(aty,onBeaconClickListener);
		initViews();
	}

	private void initViews() {
		titleBar = (SafeTitleBar)findViewById(R.id.title_bar);
		if(titleBar !=null){
			titleBar.setTitle(R.string.equip_deal_task);	
			// The sliding menu view comes from SafeMainActivity's static accessor, so that screen
			// must have set it up first.
			titleBar.setSlidingMenuView(SafeMainActivity.getSlidingMenuView());	
			titleBar.setBtnScanBackgroud(R.drawable.homepage_scan_s);
		}
		mContentResolver = getContentResolver();
		mTaskList = new ArrayList<InspectTask>();
		ids = new ArrayList<String>();
		pullListView = (PullToRefreshListView) findViewById(R.id.listview);
		listView = pullListView.getRefreshableView();
		mAdapter = new TaskAdapter(SafeTaskActivity.this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setDivider(null);
		listView.setSelector(R.color.transparent);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		pullListView.setPullLoadEnabled(false);
		pullListView.setPullRefreshEnabled(true);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				/**********************同步任务**********************/
				if(QPIApplication.getBoolean("IS_SYNC_EQUIPMENT_IN_PROGRESS", false)){
					Toast.makeText(SafeTaskActivity.this, R.string.sync_in_background, Toast.LENGTH_SHORT).show();
					pullListView.onPullDownRefreshComplete();
				}else{
					// This activity is passed as the listener, so sync progress messages arrive in
					// onMessage.
					EquipmentSyncTask2 patrolTask=new EquipmentSyncTask2(SafeTaskActivity.this, SafeTaskActivity.this);
					ThreadPools.HTTP_THREAD_POOL.execute(patrolTask);
					// The header is closed right away; the sync keeps running on the HTTP pool
					// after this returns.
					pullListView.onPullDownRefreshComplete();
				}
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reloads from the local provider only; no server call is made on this path.
				refreshTasks();
				pullListView.onPullUpRefreshComplete();
			}
		});
	}

	@SuppressLint("NewApi")
	private void refreshTasks() {
		LoadTasksTask task = new LoadTasksTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		refreshTasks();
		registerReceivers();
		sensorManager.startSensing();
	}
	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.stopSensing();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		if(mDialog !=null&&mDialog.isShowing()){
			mDialog.dismiss();
		}
	}
	public void onBtnBackClicked(View v){
		finish();
	}
	/**
	 * Makes registerReceivers a no-op after the first successful call.
	 */
	private boolean receiverRegistered = false;

	private void registerReceivers() {
		if (receiverRegistered) {
			return;
		}
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		mIntentFilter.addAction("REFRESH DATA ACTION");
		registerReceiver(mBroadcastReceiver, mIntentFilter);
		receiverRegistered = true;
	}
	/**
	 * Called after the server accepts a refusal. It deletes the task row, drops it from the
	 * visible list, and clears mTask.
	 */
	public void removeCurrentTask() {
		deleteTaskRecord();
		mTaskList.remove(mTask);
		mTask = null;
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * Does nothing when mTask is null. The delete matches both taskId and the current user, so
	 * other users' copies of the task stay.
	 */
	private void deleteTaskRecord() {
		if (mTask != null) {
			String taskId = mTask.getTaskId();
			getContentResolver().delete(QPIPhoneProvider.INSPECT_TASK_URI,"taskId=? and userId=?",
					new String[]{taskId,userId });
		}
		
	}
	/**
	 * Sends a refusal for mTask to the server off the UI thread. The response body comes back as a
	 * string, or an empty string when no stream is returned or any exception occurs.
	 */
	protected class RefuseTask extends
	AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return requestRefuse(params);
		}
		@Override
		protected void onPostExecute(String result) {
			onRefuseResult(result);
		}
		protected String requestRefuse(Void... params) {
			try {

				XmlParseTool xmlParseTool = new XmlParseTool();
				Map<String, String> paramMap = new HashMap<String, String>();
				// mTask is read on the worker thread; TaskClickListener sets it on the UI thread
				// just before execute.
				paramMap.put("taskId", mTask.getTaskId());
				String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_refuseOrderTI.do";
				NoticeLogger.info("url:" + url + "&taskId="
						+ paramMap.get("taskId"));
				
				InputStream is = xmlParseTool.postForm(url, paramMap,
						false);
				if (is != null) {
						// The whole response is read into memory and decoded as UTF-8.
						byte[] buffer = JsonUtils.readStreamToBytes(is);
						return new String(buffer, "UTF-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
		/**
		 * Runs on the UI thread. It closes the refusing dialog, removes the task when the parsed
		 * result is 1, asks listeners to refresh task counts, and shows the server's message
		 * either way.
		 */
		protected void onRefuseResult(String str) {
			super.onPostExecute(str);
			NoticeLogger.info("result:" + str.toString());
		
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			OperationResult ret = JsonUtils.parseResult(str);
				// Only result 1 removes the task; any other value leaves the list unchanged apart
				// from the toast.
				if (ret.result == 1) {
					removeCurrentTask();
					
				} 
			Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
			sendBroadcast(intent);
				
				Toast.makeText(SafeTaskActivity.this, ret.errMsg, Toast.LENGTH_SHORT)
				.show();
				
			}
		}
	
	/**
	 * Binds mTaskList rows to the safe_item layout. getItem returns the position rather than the
	 * task, so click code indexes mTaskList directly.
	 */
	protected class TaskAdapter extends BaseAdapter {
		private Context mContext;

		private LayoutInflater inflater;

		TaskAdapter(Context context) {
			mContext = context;
			inflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			if (mTaskList == null) {
				return 0;
			} else {
				return mTaskList.size();
			}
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
			final ViewHolder holder;
			// Views are looked up once and cached in a ViewHolder kept in the tag; recycled rows
			// reuse them.
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.safe_item, null);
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
				holder.equipSpecialClose=(TextView) convertView.findViewById(R.id.equip_special_close);
				holder.ivFlag = (ImageView) convertView.findViewById(R.id.ivFlag);
				holder.tvReject=(TextView)convertView.findViewById(R.id.tvReject);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			InspectTask task = mTaskList.get(position);
			// The special-close button is visible on every row.
			holder.equipSpecialClose.setVisibility(View.VISIBLE);
			holder.projectName.setText(task.getProjectName());
			// Interval type "1", "2", "3" and "4" pick the day, hour, month and week suffix; an
			// empty count becomes "1". For example, type "2" with no count shows "1" plus the hour
			// suffix, while an unknown type clears the text but keeps the divider visible.
			String passSecond = task.getIntervalType();
			String times = task.getIntervalNum();
			if(!AppUtils.isEmpty(passSecond)){
				holder.hengLine.setVisibility(View.VISIBLE);
				if(AppUtils.isEmpty(times)){
					times="1";
				}
				if ("2".equals(passSecond)) {
					holder.frequency.setText(times+ getString(R.string.hour_number));
				}else if ("1".equals(passSecond)) {
					holder.frequency.setText(times+ getString(R.string.day_number));
				} else if ("4".equals(passSecond)) {
					holder.frequency.setText(times+ getString(R.string.week_number));
				} else if ("3".equals(passSecond)) {
					holder.frequency.setText(times+ getString(R.string.month_number));
				} else {
					holder.frequency.setText("");
				}
			}else{
				holder.hengLine.setVisibility(View.GONE);
				holder.frequency.setText("");
			}
			String timeRange=AppUtils.combineTimeRange(task.getStartTime(), task.getEndTime());
			holder.equipTime.setText(timeRange);
			holder.equiplocationName.setText(task.getLocationName());
			holder.ruleName.setText(task.getRuleName());
			holder.finishRate.setText(task.getRealRate() + "%");
			holder.mFootLayout.setVisibility(View.VISIBLE);

			// Submit shows when completion is reached, or when the task's devices were all missing
			// from equipment info and submitFlag is 1. For example, deviceIds "d1," with no d1 row
			// maps to false, so submitFlag 1 shows Submit at any rate.
			if(InspectTaskUtils.isCompletionReached(task, mContext,false)||(hasDeviceMap.get(task.getTaskId())!=null&&!hasDeviceMap.get(task.getTaskId())&&task.getSubmitFlag() == 1)){
				holder.equipSubmit.setVisibility(View.VISIBLE);
				holder.equipSubmit.setOnClickListener(new TaskClickListener(position,1));
			}else{
				holder.equipSubmit.setVisibility(View.GONE);
			}
	
			holder.equipLook.setVisibility(View.VISIBLE);
			// Listeners are rebuilt on each bind, so a recycled row always carries its current
			// position.
			holder.equipLook.setOnClickListener(new TaskClickListener(position,2));
			holder.equipScan.setOnClickListener(new TaskClickListener(position,3));
			// Relay is offered only to the task's owner.
			if(userId.equals(task.getOwnerId())){
				holder.equipRelay.setVisibility(View.VISIBLE);
				holder.equipRelay.setOnClickListener(new TaskClickListener(position,4));
			}else{
				holder.equipRelay.setVisibility(View.GONE);
			}
			// Reject shows only for tasks with source 1 that are still at 0 percent.
			holder.tvReject.setOnClickListener(new TaskClickListener(position, 5));
			int taskFromType=task.getTaskSource();
			int finishRate = task.getRealRate();
			if (1 == taskFromType && 0 == finishRate) {
				holder.tvReject.setVisibility(View.VISIBLE);
			} else {
				holder.tvReject.setVisibility(View.GONE);
			}
			// The flag icon marks tasks whose flagType is "2".
			if ("2".equals(task.getFlagType())) {
				holder.ivFlag.setVisibility(View.VISIBLE);
			} else {
				holder.ivFlag.setVisibility(View.GONE);
			}
			holder.equipSpecialClose.setOnClickListener(new TaskClickListener(position,6));
			return convertView;

		}

		class ViewHolder {
			TextView projectName, ruleName, equipTime, frequency, equiplocationName, 
			equipSubmit, equipLook, equipScan, equipRelay,equipSpecialClose,tvReject;
			TextView  hengLine, finishRate;
			LinearLayout mItemLayout;
			View mFootLayout;
			ImageView ivFlag;

		}
	}

	/**
	 * Row tap opens the detail screen with the serialized task and the name this screen was opened
	 * with.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			InspectTask task = mTaskList.get(position);
			Intent intent = new Intent();
			intent.setClass(SafeTaskActivity.this,SafeTaskDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("inspectDetail", task);
			intent.putExtra("name",fromName);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};



	/**
	 * Row button handler; flag picks the action: 1 submit, 2 patrol list, 3 scan, 4 relay, 5
	 * refuse, 6 special close.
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
			// Nothing runs unless isDoubleClick returns true for this view. mTask is set first so
			// later callbacks act on this row's task.
			if(AppUtils.isDoubleClick(v)){
				mTask = mTaskList.get(position);
				if (1 == flag) {
					Intent intent = new Intent();
					intent.setClass(SafeTaskActivity.this,InspectFinishedSubmitActivity.class);
					intent.putExtra("formEntity", mTask);
					// Passes the roadId of the newest record submitted between the task's
					// finalTime and nextDealTime.
					intent.putExtra("roadid", queryRoadId(mTask.getTaskId(), mTask.getFinalTime(),mTask.getNextDealTime()));
					intent.putExtra("isFromSafe",true);
					startActivity(intent);
				} else if (2 == flag) {
					Intent intent = new Intent();
					intent.setClass(SafeTaskActivity.this, PatrolListActivity.class);
					intent.putExtra("inspectObj", mTask);
					startActivity(intent);
				}else if(3 ==flag){
					// Remembers the row so the scan is checked against this task alone rather than
					// the whole list.
					mTaskIndex = position;
					Intent openCameraIntent = new Intent(SafeTaskActivity.this,CaptureActivity.class);           
					// Request 409 is the same code the beacon path uses, so both end in
					// handleScanResult.
					startActivityForResult(openCameraIntent, 409);
				}else if(4 ==flag){
					Intent intent = new Intent(SafeTaskActivity.this,	InspectRelayActivity.class);
					intent.putExtra("task", mTask);
					intent.putExtra("name", fromName);
					intent.putExtra("mIsOnline", false);
					// A RESULT_OK return only triggers a success toast in onActivityResult.
					startActivityForResult(intent, REQUEST_EQUIP_RELAY_CODE);
				}else if(5==flag){
					// The dialog is shown before the request starts; onRefuseResult dismisses it.
					mDialog = ProgressDialog
							.show(SafeTaskActivity.this, "", "正在拒单");
					new RefuseTask().execute();
				}
				else if (6 == flag) {
					Intent intent = new Intent(SafeTaskActivity.this,
							InspectTaskSpecialCloseActivity.class);
					intent.putExtra("taskId", mTask.getTaskId());
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Loads the visible task list off the UI thread and hands it back in a Bundle.
	 */
	protected class LoadTasksTask extends AsyncTask<Void, Void, Bundle> {

		@Override
		protected Bundle doInBackground(Void... params) {
			return loadTasksInBackground(params);
		}

		@Override
		protected void onPostExecute(Bundle result) {
			onTasksLoaded(result);
		}

		protected Bundle loadTasksInBackground(Void... params) {
			// the provider takes the joined table through the selection args
			String fromTable = "inspect_task task LEFT JOIN equipment_record record  ON (task.taskId = record.taskId) ";
			
			// Filled with "tasks" (the unexpired tasks) and "devices" (taskId to hasDevice).
			Bundle bundle = new Bundle();
			String[] projection = new String[] {
					"task.*",
					"count(" + "record._id" + ") AS finishCount "
					};
			
			// Keeps tasks where the user is current handler or the help flag is 1, state is "0",
			// cycle is not "0", category is "4", and the row belongs to this user.
			String selection = "("+"task.currId"+" ="+"'"+userId+"'"+" or task.helpUserFlag ="+"'"+"1"+"'"+")"+"  AND (task.taskState =" +"'" + "0"
					+ "'" + " ) "+"AND task.cycle <>'0' AND task.taskCategory ='4'" +" AND task.userId =" + "'" + userId
					+ "'" ;
			
			if(!AppUtils.isEmpty(selector)){
				selection = selection +" AND projectId ="+"'"+selector+"' ";
			}
			NoticeLogger.info("selection:" + selection);
			
			// The appended text closes a parenthesis and groups by taskId, so each task appears
			// once with finishCount counting its joined records, ordered by endTime ascending.
			Cursor cursor = mContentResolver.query(QPIPhoneProvider.INSPECT_TASK_DEVICE_RECORD_URI, projection,selection
					 + " ) group by (task.taskId",new String[]{fromTable},
					"endTime ASC ");
			List<InspectTask> taskList = new ArrayList<InspectTask>();
			if(cursor!=null){
				InspectTask task;
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					task = new InspectTask();
					task.loadFromCursor(cursor);
					String taskId = task.getTaskId();
					String projectId = task.getProjectId();
					// Collects the distinct project ids of every row, expired ones included.
					if(!ids.contains(projectId)){
						ids.add(projectId);
					}
					String endTime = task.getEndTime();
					// Expired tasks are written back with state "2" and left out of the list. The
					// in-memory copy is updated too, but it is then dropped.
					if(isExpired(endTime)){
						ContentValues values = new ContentValues();
						values.put("taskState", "2");
						task.setTaskState("2");
						String where = "userId =?  AND taskId =? AND cycle<>'0'";
						
						getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI,values, where, new String[]{userId, taskId});
					}else{
						taskList.add(task);
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
			// Stays empty when no task survives, so hasDeviceMap has no entries in that case.
			Map<String, Boolean> deviceMap = new HashMap<String, Boolean>();
			if(taskList.size()>0){
				List<String> deviceList = new ArrayList<String>();
				StringBuilder deviceIds = new StringBuilder();
				List<String> deviceArgs = new ArrayList<String>();
				deviceArgs.add(userId);
				// Only deviceIds ending in a comma add placeholders. For example, "a,b," becomes
				// "a,b", adding "?,?" and args a and b after userId; "a,b" without the trailing
				// comma adds nothing.
				for(int i =0;i<taskList.size();i++){
					String mDeviceIds = taskList.get(i).getDeviceIds();
					if(!AppUtils.isEmpty(mDeviceIds)&&mDeviceIds.length()-1==mDeviceIds.lastIndexOf(",")){
						mDeviceIds = mDeviceIds.substring(0,mDeviceIds.lastIndexOf(","));
						for(String deviceIdPart : mDeviceIds.split(",")){
							if(deviceIds.length()>0){
								deviceIds.append(",");
							}
							deviceIds.append("?");
							deviceArgs.add(deviceIdPart.trim());
						}
					}
				}
				
				// Matches equipment info rows of this user whose deviceId is one of the collected
				// ids.
				String where = "userId =?  AND deviceId in("+deviceIds.toString()+") ";
				Cursor cursorDevice = mContentResolver.query(QPIPhoneProvider.EQUIPMENT_INFOR_URI, null,where, deviceArgs.toArray(new String[deviceArgs.size()]), null);
				if (cursorDevice != null) {
					cursorDevice.moveToPosition(-1);
					while (cursorDevice.moveToNext()) {
						deviceList.add(cursorDevice.getString(cursorDevice.getColumnIndex("deviceId")));
					}
					cursorDevice.close();
				}
				// Splits the full deviceIds, trailing comma included, since split drops the
				// trailing empty piece. The task is marked true on the first id found, so for
				// "a,b," with only b present the result is true.
				for(int i =0;i<taskList.size();i++){
					InspectTask mTask = taskList.get(i);
					String mDeviceIds = mTask.getDeviceIds();
					boolean hasDevice = false;
					if(!AppUtils.isEmpty(mDeviceIds)){
						String[] deviceIdsArr = mDeviceIds.split(",");
						for(String deviceId:deviceIdsArr){
							if(deviceList.contains(deviceId)){
								hasDevice = true;
								break;
							}
						}
					}
					deviceMap.put(mTask.getTaskId(), hasDevice);
				}
			}
			// The casts hold because the values are an ArrayList and a HashMap.
			bundle.putSerializable("tasks", (Serializable) taskList);
			bundle.putSerializable("devices", (Serializable) deviceMap);
			return bundle;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!isFinishing()){
				if(mDialog !=null&&mDialog.isShowing()){
					mDialog.dismiss();
				}
				mDialog = ProgressDialog.show(SafeTaskActivity.this, "",getString(R.string.loading));
			}
		}

		/**
		 * Runs on the UI thread. It asks listeners to refresh task counts, then swaps the device
		 * map and the list contents before notifying the adapter.
		 */
		protected void onTasksLoaded(Bundle result) {
			super.onPostExecute(result);
			if(mDialog !=null&&mDialog.isShowing()){
				mDialog.dismiss();
			}
			Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
			sendBroadcast(intent);
			List<InspectTask> tasks = (List<InspectTask>) result.get("tasks");
			hasDeviceMap = (Map<String, Boolean>) result.get("devices");
			mTaskList.clear();
			mTaskList.addAll(tasks);
			mAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Feeds a shake-detected code into the camera result path by calling onActivityResult directly
	 * with 409 and RESULT_OK.
	 */
	private ShakeBeaconScanner.BeaconClickListener onBeaconClickListener = new ShakeBeaconScanner.BeaconClickListener() {

		@Override
		public void onBeaconClick(String mCodeStr) {
			Intent intent = new Intent();
			intent.putExtra("barcoderesult", mCodeStr);
			onActivityResult(409, RESULT_OK, intent);
		}

	};
	
	/**
	 * Only RESULT_OK results are handled. Because onResume runs after this, a new project filter
	 * is applied by that reload.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (RESULT_OK == resultCode) {
			if (requestCode == 409) {
				String mCodeStr = intent.getExtras().getString("barcoderesult");
				handleScanResult(mCodeStr);
			}else if(REQUEST_PROJECT_CODE == requestCode){
				selector = intent.getStringExtra("filter_name");
			}else if(274 ==requestCode||275 ==requestCode||277 ==requestCode){
				if(intent!=null){
					intent.setClass(SafeTaskActivity.this, InspectFinishedSubmitActivity.class);
					intent.putExtra("formEntity", mTask);
					intent.putExtra("roadid", queryRoadId(mTask.getTaskId(), mTask.getFinalTime(),mTask.getNextDealTime()));
					intent.putExtra("isFromSafe",true);
					startActivity(intent);
				}
			}else if(REQUEST_EQUIP_RELAY_CODE ==requestCode){
				Toast.makeText(SafeTaskActivity.this, getString(R.string.relay_success),Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Resolves a scanned or beacon code to a task and opens the matching screen. The text before
	 * the last '@' is the device id and the suffix picks the path. For example, "X12@08" gives
	 * "X12", and a code with no '@' is used whole.
	 */
	public void handleScanResult(String mCodeStr) {
		Intent intent = null;
		if (AppUtils.isEmpty(mCodeStr)) {
			Toast.makeText(SafeTaskActivity.this,R.string.patrol_decode_iserror, Toast.LENGTH_SHORT).show();
		} else {
			// With no tasks listed, the code is dropped without a message.
			if (mTaskList.size() == 0) {
				return;
			}
			intent = new Intent();
			int indexSymbol = mCodeStr.lastIndexOf("@");
			String deviceId = "";
			if(indexSymbol == -1){
				deviceId = mCodeStr;
			}else{
				deviceId = mCodeStr.substring(0, indexSymbol);
			}
			if (AppUtils.isEmpty(deviceId)) {
				Toast.makeText(SafeTaskActivity.this, R.string.patrol_decode_iserror,
						Toast.LENGTH_SHORT).show();
			} else {
				// "@08" codes belong to a task's point, the others to a device
				if(mCodeStr.contains("@08")){
					List<InspectTask> codeTaskList = new ArrayList<InspectTask>();
					InspectTask codeTask = null;
					// A remembered row is used only if its whole deviceIds string equals the id;
					// otherwise every task whose deviceIds equals it is collected.
					if(mTaskIndex!=-1){
						codeTask = mTaskList.get(mTaskIndex);
						mTaskIndex = -1;
						if(!deviceId.equals(codeTask.getDeviceIds())){
							codeTask = null;
						}
					}else{
						for (InspectTask task : mTaskList) {
							if(deviceId.equals(task.getDeviceIds())){
								codeTaskList.add(task);
							}
						}
					}
					if(codeTask ==null){
						if(codeTaskList.size()<1){
							Toast.makeText(SafeTaskActivity.this, getString(R.string.not_the_safe_right_task),Toast.LENGTH_SHORT).show();
							return;
						}
						// Several matches are sorted by comParator and the first is taken, so type
						// "2" tasks with the earliest nextDealTime win.
						Collections.sort(codeTaskList,comParator);
						codeTask = codeTaskList.get(0);
					}
					if(codeTask!=null){
						String passSecond = codeTask.getTaskType();
						// Blocks when the task has no standard for its devices, unless the device
						// map says none of its devices exist.
						if(!InspectTaskUtils.hasStandardForDevices(codeTask, this)&&(hasDeviceMap.get(codeTask.getTaskId())==null||hasDeviceMap.get(codeTask.getTaskId()))){
							Toast.makeText(SafeTaskActivity.this, getString(R.string.equip_no_standard),Toast.LENGTH_SHORT).show();
						}else{
							// Types "1" and "2" both mark the task scanned in the provider and in
							// memory, then open its patrol list; other types do nothing.
							if ("1".equals(passSecond)) {
								markTaskScanned(codeTask.getTaskId());
								codeTask.setIsScan(1);
								intent.setClass(SafeTaskActivity.this,
										PatrolListActivity.class);
								intent.putExtra("inspectObj", codeTask);
								startActivity(intent);
							} else if ("2".equals(passSecond)) {
								markTaskScanned(codeTask.getTaskId());
								codeTask.setIsScan(1);
								intent.setClass(SafeTaskActivity.this,
										PatrolListActivity.class);
								intent.putExtra("inspectObj", codeTask);
								startActivity(intent);
							}
						}
					}
				}else{
					InspectTask deviceTask = null;
					InspectDeviceRecord mDeviceRecord = null;
					// "@09" codes and all other non-"@08" codes go through identical lookups.
					if(mCodeStr.contains("@09")){
						if(mTaskIndex==-1){
							// Takes the first task that has an equipment record for this id whose
							// deviceId is listed in the task's comma-separated deviceIds.
							for(int i =0;i<mTaskList.size();i++){
								InspectTask task = mTaskList.get(i);
								InspectDeviceRecord record = InspectTaskUtils.loadEquipmentRecord(deviceId, this, task.getTaskId());
								if(record!=null&&Arrays.asList(task.getDeviceIds().split(",")).contains(record.getDeviceId())){
									intent.putExtra("mDeviceId", record.getDeviceId());
									deviceTask = task;
									mDeviceRecord = record;
									break;
								}
								
							}
						}else{
							// With a remembered row, only that task is checked, and a mismatch
							// ends with a toast.
							deviceTask = mTaskList.get(mTaskIndex);
							mTaskIndex = -1;
							mDeviceRecord = InspectTaskUtils.loadEquipmentRecord(deviceId, this, deviceTask.getTaskId());
							if(mDeviceRecord==null|| (deviceTask!=null&&!Arrays.asList(deviceTask.getDeviceIds().split(",")).contains(mDeviceRecord.getDeviceId()))){
								Toast.makeText(SafeTaskActivity.this, R.string.not_the_safe_right_task,Toast.LENGTH_SHORT).show();
								return;
							}
							intent.putExtra("mDeviceId", mDeviceRecord.getDeviceId());
						}
					}else{
						if(mTaskIndex==-1){
							for(int i =0;i<mTaskList.size();i++){
								InspectTask task = mTaskList.get(i);
								InspectDeviceRecord record = InspectTaskUtils.loadEquipmentRecord(deviceId, this, task.getTaskId());
								if(record!=null&&Arrays.asList(task.getDeviceIds().split(",")).contains(record.getDeviceId())){
									intent.putExtra("mDeviceId", record.getDeviceId());
									deviceTask = task;
									mDeviceRecord = record;
									break;
								}
								
							}
						}else{
							deviceTask = mTaskList.get(mTaskIndex);
							mTaskIndex = -1;
							mDeviceRecord = InspectTaskUtils.loadEquipmentRecord(deviceId, this, deviceTask.getTaskId());
							if(mDeviceRecord==null|| (deviceTask!=null&&!Arrays.asList(deviceTask.getDeviceIds().split(",")).contains(mDeviceRecord.getDeviceId()))){
								Toast.makeText(SafeTaskActivity.this, R.string.not_the_safe_right_task,Toast.LENGTH_SHORT).show();
								return;
							}
							intent.putExtra("mDeviceId", mDeviceRecord.getDeviceId());
						}
					}
					if(mDeviceRecord==null){
						Toast.makeText(SafeTaskActivity.this, R.string.not_the_safe_right_task,Toast.LENGTH_SHORT).show();
						return;
					}
					// A record with no recordId goes to the form when a standard applies, after
					// the interval check; otherwise it goes to SecurityTaskActivity.
					if (AppUtils.isEmpty(mDeviceRecord.getRecordId())) {
						if (InspectTaskUtils.applyStandard(mDeviceRecord,SafeTaskActivity.this)) {
							intent.putExtra("inspectObj", mDeviceRecord);
							mTask = deviceTask;
							String firstTip = "0";
							String lastSubmitTime = "";
							Cursor cursor = null;
							// This local userId shadows the field and is read straight from shared
							// preferences.
							String userId = QPIApplication.sharedPreferences
									.getString("userId", "");
							String where = "userId = ?";
							// The minimum interval in minutes is read from the first task row of
							// this user, falling back to "0".
							cursor = getContentResolver().query(
									QPIPhoneProvider.INSPECT_TASK_URI, null, where, new String[]{userId},
									null);
							if (null != cursor) {
								if (cursor.moveToFirst()) {
									firstTip = cursor
											.getString(cursor
													.getColumnIndex("pointIntervalTime"));
								} else {
									firstTip = "0";
								}
								cursor.close();
							}
							// The last submit time comes from the last row in cursor order, and no
							// sort order is requested.
							cursor = getContentResolver().query(
									QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, where, new String[]{userId}, null);
							if(null != cursor){
								if(cursor.moveToPosition(cursor.getCount()-1)){
									lastSubmitTime = cursor.getString(cursor.getColumnIndex("submitTime"));
								}
								cursor.close();
							}
							long lastSubmitTimeMillis = 0;
							try {
								if(!AppUtils.isEmpty(lastSubmitTime)){
									lastSubmitTimeMillis = AppUtils.parseTime(lastSubmitTime).getTime();
								}
								if(AppUtils.isEmpty(firstTip)){
									firstTip = "0";
								}
								// With interval "5" and a last submit 3 minutes ago, 180000 <=
								// 300000 blocks the form. With no submit on record the start is 0,
								// so the form opens.
								if((System.currentTimeMillis()-lastSubmitTimeMillis)<=Integer.valueOf(firstTip)*60*1000){
									Toast.makeText(SafeTaskActivity.this, "巡查时间太短，无法提交", Toast.LENGTH_SHORT).show();
								}else{
									if(!AppUtils.isEmpty(mDeviceRecord.getDeviceId())){
										CheckPointScanManager.getInstance().saveScanRecord(mTask.getProjectId(), 7, mDeviceRecord.getDeviceId(), mDeviceRecord.getEquipName());
									}
									intent.putExtra("InspectTask", mTask);
									intent.setClass(SafeTaskActivity.this, SafeFormActivity.class);
									startActivity(intent);
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(SafeTaskActivity.this, "数据异常，无法提交", Toast.LENGTH_SHORT).show();
							}
						} else {
							intent.putExtra("InspectTask", deviceTask);
							intent.putExtra("InspectRecord", mDeviceRecord);
							intent.setClass(SafeTaskActivity.this,
									SecurityTaskActivity.class);
							startActivity(intent);
						}
					}else{
						if(!InspectTaskUtils.applyStandard(mDeviceRecord,SafeTaskActivity.this)){
							intent.putExtra("InspectTask", deviceTask);
							intent.putExtra("InspectRecord", mDeviceRecord);
							intent.setClass(SafeTaskActivity.this,
									SecurityTaskActivity.class);
							startActivity(intent);
						}else{
							intent.setClass(SafeTaskActivity.this, InspectDetailRecordActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("inspectRecord", mDeviceRecord);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				}
			}
		}
	}
	/**
	 * Updates every task row with this taskId, whatever its userId.
	 */
	private void markTaskScanned(String taskId) {
		ContentValues values = new ContentValues();
		values.put("isScan", 1);
		String where = "taskId = ?";
		getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values,
				where, new String[]{taskId});

	}
	
	/**
	 * Normalises endTime to "yyyy-MM-dd HH:mm:ss" so a plain string compare orders it against now.
	 * A time of day gets today's date, so "17:30:00" is expired at 18:00; a bare date lasts until
	 * 23:59:59. An empty endTime never expires.
	 */
	private boolean isExpired(String endTime){
		boolean isExpired = false;
		if(!AppUtils.isEmpty(endTime)){
			if (InspectTaskUtils.isTimeOfDay(endTime)) {
				endTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " " + endTime;
			} else if (InspectTaskUtils.isDate(endTime)) {
				endTime = endTime + " 23:59:59";
			}
			String currentTime = AppUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
			if(!AppUtils.isEmpty(currentTime)){
				if(endTime.compareTo(currentTime)<0){
					isExpired = true;
				}
			}
		}
		return isExpired;
	}
	
	/**
	 * Returns the roadId of this user's newest record for the task, or "" when there is none. The
	 * submitTime window applies only when both bounds are non-empty.
	 */
	public String queryRoadId(String mTaskId, String mRecordStartTime,String mRecordEndTime) {
		String roadId = "";
		String where = "taskId =?  AND userId =? ";
		List<String> whereArgs = new ArrayList<String>();
		whereArgs.add(mTaskId);
		whereArgs.add(userId);
		if(!AppUtils.isEmpty(mRecordStartTime)&&!AppUtils.isEmpty(mRecordEndTime)){
			where += " AND submitTime >=? " + " AND "
		            + "submitTime <=? ";
			whereArgs.add(mRecordStartTime);
			whereArgs.add(mRecordEndTime);
		}
		Cursor mCursor = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, where, whereArgs.toArray(new String[whereArgs.size()]), "submitTime desc ");
		if (mCursor != null && mCursor.getCount() != 0) {
			mCursor.moveToFirst();
			roadId = mCursor.getString(mCursor.getColumnIndex("roadId"));
		}
		if (mCursor != null){
			mCursor.close();
		}
		return roadId;
	}
	@Override
	public void onMessage(int what, String msg, Object obj) {
		// progress messages of the equipment sync
		switch (what) {
		// Sync failed: closes both dialogs and offers a retry, which starts a new sync unless one
		// is already flagged as running.
		case 31:
			if (!isFinishing()) {
				mProgressDialog.dismiss();
			}
			if (mAttachmentDialog != null&& mAttachmentDialog.isShowing()&& !isFinishing()) {
				mAttachmentDialog.dismiss();
			}
			new AlertDialog.Builder(this)
		    .setTitle(R.string.syc_failed)
		    .setMessage(R.string.syc_failed)
		    .setIcon(android.R.drawable.ic_dialog_info)
		    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {  
        	 @Override  
        	 public void onClick(DialogInterface dialog, int which) {
        		 if(QPIApplication.getBoolean("IS_SYNC_EQUIPMENT_IN_PROGRESS", false)){
        			 Toast.makeText(SafeTaskActivity.this, R.string.sync_in_background, Toast.LENGTH_SHORT).show();
        		 }else{
        		 EquipmentSyncTask2 patrolTask=new EquipmentSyncTask2(SafeTaskActivity.this, SafeTaskActivity.this);
			  	 ThreadPools.HTTP_THREAD_POOL.execute(patrolTask);
        		 }
 		     }  
		    }).setNegativeButton(R.string.cancel, null).show();
			break;
		case 32:
			if (mProgressDialog != null) {
				mProgressDialog.setMessage(AppUtils.getResString(this,R.string.please_wait_for_a_sec));
			}
			break;
		case 33:
			Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
			AppUtils.handleConnectError(this);
			break;
		// Attachment upload start: builds the progress dialog when none exists or it is hidden,
		// otherwise resets its counters to zero.
		case 38:
			String syncMessage = null;
			if (obj != null) {
				syncMessage = (String) obj;
			} else {
				syncMessage = "";
			}
			mProgressDialog.setMessage(AppUtils.getResString(this,R.string.upload_attachment));
			if (mAttachmentDialog == null|| (!mAttachmentDialog.isShowing() && !isFinishing())) {
				View view = View.inflate(this, R.layout.processdialog, null);
				mAttachmentMessage = (TextView) view.findViewById(R.id.message);
				mAttachmentProcess = (TextView) view.findViewById(R.id.process);
				mAttachmentPercentage = (TextView) view.findViewById(R.id.percentage);
				mAttachmentProcessBar = (ProgressBar) view.findViewById(R.id.progress_horizontal);
				mAttachmentMessage.setText(syncMessage);
				mAttachmentProcess.setText("0");
				mAttachmentPercentage.setText("0%");
				mAttachmentProcessBar.setProgress(0);
				mAttachmentDialog = new AlertDialog.Builder(this)
						.setView(view)
						.setTitle(R.string.upload_attachment)
						.setNegativeButton(R.string.exit,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										// Exit sends message 39 to the child handler when one is
										// set.
										dialog.dismiss();
										if (mChildHandler != null) {
											mChildHandler.sendEmptyMessage(39);
										}
									}
								}).create();
				mAttachmentDialog.setCancelable(false);
				if (!isFinishing()) {
					mAttachmentDialog.show();
				}
			} else {
				mAttachmentMessage.setText(syncMessage);
				mAttachmentProcess.setText("0");
				mAttachmentPercentage.setText("0%");
				mAttachmentProcessBar.setProgress(0);
			}
			break;
		case 43:
			mProgressDialog.setMessage(AppUtils.getResString(this,R.string.download_attachment));
			break;
		case 48:
			mProgressDialog.setMessage(AppUtils.getResString(this,R.string.download_data_in_progress));
			break;
		// msg is the percentage as integer text; "40" shows "40", "40%" and sets the bar to 40. It
		// applies only while the dialog is showing.
		case 49:
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentProcess.setText("" + msg);
				mAttachmentPercentage.setText(msg + "%");
				mAttachmentProcessBar.setProgress(Integer.parseInt(msg));
			}
			break;
		// Stage-start codes such as 50, 54, 67, 81, 116 and 124 store the returned dialog in
		// mProgressDialog for later message updates.
		case 50:
			if (!isFinishing()) {
				mProgressDialog = AppUtils.showProgressDialogById(SafeTaskActivity.this, -1, R.string.upgrade_in_progress,true,false, mProgressDialog);
			}
			break;
		// msg is ignored; obj carries the file path to open, and a null or empty path does
		// nothing.
		case 51:
			String result = "";
			if (obj != null) {
				result = (String) obj;
			} else {
				result =  "";
			}
			if (result != null && !TextUtils.isEmpty(result)) {
				AppUtils.openFile(result, SafeTaskActivity.this);
			}
			break;
		// Success: closes the dialogs and asks listeners to refresh task counts.
		case 52:
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing() && !isFinishing()) {
				mAttachmentDialog.dismiss();
			}
			if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, getString(R.string.syc_successfully),
					Toast.LENGTH_LONG).show();
			Intent intent = new Intent("REFRESH_TASK_NUMBER_ACTION");
			sendBroadcast(intent);
			break;
		// Codes 53, 68, 69 and 404 end the session: log out, return result 405 and finish.
		case 53:
			if(mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()){
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		case 54:
			if (!isFinishing()) {
				mProgressDialog = AppUtils.showProgressDialogById(SafeTaskActivity.this, -1, R.string.login_in_progress,true,false, mProgressDialog);
			}
			break;
		case 56:
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing() && !isFinishing()) {
				mAttachmentDialog.dismiss();
			}
			break;
		case 57:
			mProgressDialog.setMessage(AppUtils.getResString(this,R.string.upload_attachment));
			break;
		// Opens the authorisation screen, then finishes with result 405.
		case 63:
			startActivity(new Intent(SafeTaskActivity.this, QPIAuthorizeCommonActivity.class));
			if(mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()){
				mProgressDialog.dismiss();
			}
			setResult(405);
			finish();
			break;
		case 67:
			if(!isFinishing()){
				mProgressDialog = AppUtils.showProgressDialogById(SafeTaskActivity.this, -1,R.string.begin_authorize,true,false, mProgressDialog);
			}
			break;
		case 68:
			if(mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()){
				mProgressDialog.dismiss();
			}
			Toast.makeText(SafeTaskActivity.this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		case 69:
			if(mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()){
				mProgressDialog.dismiss();
			}
			Toast.makeText(SafeTaskActivity.this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
			logout();
			setResult(405);
			finish();
			break;
		case 70:
			if(mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()){
				mProgressDialog.dismiss();
			}
			Toast.makeText(SafeTaskActivity.this, R.string.server_problem, Toast.LENGTH_SHORT).show();
			break;
		// Server reported a time mismatch; shows the shared time error dialog.
		case 75:{
			if(mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()){
				mProgressDialog.dismiss();
			}
			AppUtils.showTimeErrorDialog(SafeTaskActivity.this);
		}
			break;
		case 81:
			if (!isFinishing()) {
				mProgressDialog = AppUtils.showProgressDialogById(SafeTaskActivity.this, -1, R.string.task_sync_remind,true,false, mProgressDialog);
			}
			break;
		case 82: 
			mProgressDialog.setMessage(AppUtils.getResString(this,R.string.task_down_remind));
			break;
		case 83: 
			mProgressDialog.setMessage(AppUtils.getResString(this,R.string.task_detaile_down_remind));
			break;
		case 115:
			mProgressDialog.setMessage(AppUtils.getResString(this,R.string.download_device_infor_remind));
			break;
		case 116:
			if (!SafeTaskActivity.this.isFinishing()) {
				mProgressDialog = AppUtils.showProgressDialogById(SafeTaskActivity.this, -1, R.string.road_record_sync_remind,true,false, mProgressDialog);
			}
			break;
		case 117:
			if(mProgressDialog!=null){
				mProgressDialog.setMessage(AppUtils.getResString(this,R.string.standard_down_remind));
			}
			break;
		case 118:
			mProgressDialog.setMessage(AppUtils.getResString(this,R.string.writting_data_remind));
			break;
		case 124:
			if (!SafeTaskActivity.this.isFinishing()) {
				mProgressDialog = AppUtils.showProgressDialogById(SafeTaskActivity.this, -1, R.string.inspect_task_record_sync_remind,true,false, mProgressDialog);
			}
			break;
		case 404:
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

	/**
	 * Orders scan candidates. Type "2" sorts before other types; two type "2" tasks compare by
	 * nextDealTime, then finalTime; others compare by start time normalised as in isExpired. Any
	 * exception leaves them equal.
	 */
	Comparator<InspectTask> comParator = new Comparator<InspectTask>() {

		@Override
		public int compare(InspectTask i, InspectTask i2) {
			int ret = 0;
			try {
				String tempCategory = i.getTaskType();
				if (!tempCategory.equals(i2.getTaskType())) {
					if ("2".equals(tempCategory)) {
						ret = -1;
					} else {
						ret = 1;
					}
				} else {
					if ("2".equals(tempCategory)) {
						ret = i.getNextDealTime().compareTo(i2.getNextDealTime());
						if (ret == 0) {
							ret = i.getFinalTime().compareTo(i2.getFinalTime());
						}
					} else {
						String planStartTime = i.getStartTime();
						String planStartTime2 = i2.getStartTime();

						Date d = new Date();
						if (InspectTaskUtils.isTimeOfDay(planStartTime)) {
							planStartTime = new SimpleDateFormat("yyyy-MM-dd")
									.format(d) + " " + planStartTime;
						} else if (InspectTaskUtils
								.isDate(planStartTime)) {
							planStartTime = planStartTime + " 23:59:59";
						}
						if (InspectTaskUtils.isTimeOfDay(planStartTime2)) {
							planStartTime2 = new SimpleDateFormat("yyyy-MM-dd")
									.format(d) + " " + planStartTime2;
						} else if (InspectTaskUtils
								.isDate(planStartTime2)) {
							planStartTime2 = planStartTime2 + " 23:59:59";
						}
						ret = planStartTime.compareToIgnoreCase(planStartTime2);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

	};
	
	/**
	 * Handles two actions: closing the title bar's option menu and reloading the task list.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
				// Looks the title bar up again if it was not found during initViews.
				if(titleBar == null){
					titleBar = (SafeTitleBar) SafeTaskActivity.this.findViewById(R.id.title_bar);
				}
				titleBar.closeOptionMenu();
			}else if("REFRESH DATA ACTION".equals(action)){
				refreshTasks();
			}
		}
	};
}
