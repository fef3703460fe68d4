/*
 * Shows a paged, pull-to-refresh list of repair orders fetched from a server; the intent action
 * picks the query URL, the title and which buttons each row gets. showLoading reads the user id
 * and role flags, wires the list and starts a first pull-down. That pull either launches a
 * background order sync, whose listener loads the list once it succeeds, or loads page one
 * directly. loadRepairOrders builds its URL from shared paging and filter fields, parses the reply
 * off the UI thread and appends rows to mRepairOrders, which the adapter renders. Scanning a code
 * narrows the list to one device or room, and returning from an order screen or grabbing an order
 * reloads only the page that held the touched row.
 */
package com.talvifen.maintain.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.maintain.sync.MaintainOrderSyncTask;
import com.talvifen.model.ActionInfo;
import com.talvifen.data.entity.DevicePatrolRecord;
import com.talvifen.model.Device;
import com.talvifen.model.OrderFollow;
import com.talvifen.model.RepairOrder;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.PNBaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class MaintainOnlineTaskActivity extends PNBaseActivity implements OnClickListener {

	/**
	 * Compared against the intent action stored in mAction; after a scan, mAction is forced to
	 * ACTION_TASK_POOL whatever it was before.
	 */
	public static final String ACTION_TEAM_TASK_MANAGE = "ACTION_TEAM_TASK_MANAGE",
			ACTION_TASK_POOL = "ACTION_TASK_POOL", ACTION_DEVELOPER_LEAVE = "ACTION_DEVELOPER_LEAVE",
			ACTION_HARD_REPAIR = "ACTION_HARD_REPAIR";

	/**
	 * PAGE_SIZE is sent as the page length, detects the last page when a reply is short, and maps
	 * a row position back to its page number.
	 */
	private static final int REQUEST_OPERATE = 1, PAGE_SIZE = 10;

	private Button back;
	private Drawable drawable;
	/**
	 * mSelectedConditionPosition indexes mConditions and mConditionValues, and stays -1 until
	 * conditions are loaded. mLastPage holds the page known to be final, and -1 means not yet
	 * known.
	 */
	private int mSelectedConditionPosition = -1, mLastPage;
	private TextView mTitleView;

	private List<RepairOrder> mRepairOrders;
	private PullToRefreshListView mPullToRefreshView;
	private ListView mListView;

	private RepairOrderAdapter mAdapter;

	private Context mContext;
	private String mUserId;
	/**
	 * isDestroyed stops dialog work after onDestroy; isRefreshing allows one list load at a time;
	 * isRushing blocks a second grab request until the first returns.
	 */
	private boolean isDestroyed, isRefreshing, isRushing = false;
	/**
	 * Role flags come from intent extras: dispatch center and manager are compared with "1", while
	 * any non-empty isRepairer counts.
	 */
	private String mState,isDispatchCenter, isManager, isRepairer;

	private ProgressDialog mProgressDialog;

	private String mAction;
	private List<String> mConditions, mConditionValues;
	private ActionInfo mRepairAction;
	private XmlParseTool mXmlParseTool;

	/**
	 * Adapter position of the row last tapped or grabbed; used to work out which page to reload
	 * afterwards.
	 */
	private int mCurrentPosition = -1;
	/**
	 * deviceIds and locationId are comma-joined filters appended to every list URL; an empty value
	 * sends the parameter with no value.
	 */
	private String deviceIds = "";
	private String locationId = "";
	private ArrayList<Device> devices;
	private ArrayList<DevicePatrolRecord> roomids;
	/**
	 * One-based page number sent in the next list request.
	 */
	private int mCurrentPage = 1;

	private String deviceName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintain_list);
		drawable = getResources().getDrawable(R.drawable.title_btn_back);
		// Performs all view and state setup and starts the first refresh.
		showLoading();
	}

	/**
	 * 处理返回点击事件
	 * 
	 * @param v
	 *            返回按钮对象
	 */
	public void onBtnBackClicked(View v) {
		finish();
	}

	public void onBtnRightClicked(View v) {
		// Request code 9 marks a scanner result in onActivityResult.
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, 9);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Read by the async callbacks so they skip dialog work once the screen is gone.
		isDestroyed = true;
	}

	private void showLoading() {

		mContext = this;
		mXmlParseTool = new XmlParseTool();

		// An empty id is used unchanged when nothing was stored.
		mUserId = QPIApplication.sharedPreferences.getString("userId", "");
		mRepairOrders = new ArrayList<RepairOrder>();
		mConditions = new ArrayList<String>();
		mConditionValues = new ArrayList<String>();

		Intent intent = getIntent();
		mAction = intent.getAction();
		mState = intent.getStringExtra("state");
		isDispatchCenter = intent.getStringExtra("isDispatchCenter");
		isRepairer = intent.getStringExtra("isRepairer");
		isManager = intent.getStringExtra("isManager");

		final SharedPreferences sp = QPIApplication.sharedPreferences;
		// Read once here to decide whether the repair action can be loaded now; the pull-down
		// handler reads it again because a sync may have finished meanwhile.
		final boolean alreadySyn = sp.getBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, false);

		mTitleView = (TextView) findViewById(R.id.tvTitle);
		if (ACTION_TEAM_TASK_MANAGE.equals(mAction)) {
			mTitleView.setText(R.string.maintain_team_task_manage);
		} else if (ACTION_TASK_POOL.equals(mAction)) {
			mTitleView.setText(R.string.maintain_task_pool);
		} else if (ACTION_DEVELOPER_LEAVE.equals(mAction)) {
			mTitleView.setText("");

			// Only ACTION_DEVELOPER_LEAVE makes the title tappable, which opens the day-range
			// picker in onClick.
			findViewById(R.id.titleImage).setVisibility(View.VISIBLE);
			findViewById(R.id.title_layout).setOnClickListener(this);
		} else if (ACTION_HARD_REPAIR.equals(mAction)){
			mTitleView.setText(R.string.hard_repair_objective);
		}
		back = (Button) findViewById(R.id.btnBack);
		// Routed through onClick, which also undoes a scan filter while the button is in its
		// cancel state.
		back.setOnClickListener(this);
		if (ACTION_TASK_POOL.equals(mAction)) {
			Button buttonright = (Button) findViewById(R.id.btnRight);
			buttonright.setBackgroundResource(R.drawable.right_scan);
			buttonright.setVisibility(View.VISIBLE);
		}
		mPullToRefreshView = (PullToRefreshListView) findViewById(R.id.listView);
		// Enables pull-up, which drives onPullUpToRefresh to fetch the next page.
		mPullToRefreshView.setPullLoadEnabled(true);
		mListView = mPullToRefreshView.getRefreshableView();
		mListView.setDivider(null);
		mListView.setSelector(R.color.transparent);

		// The adapter holds the same list object, so changes to mRepairOrders followed by
		// notifyDataSetChanged show up directly.
		mAdapter = new RepairOrderAdapter(this, mRepairOrders);
		mListView.setAdapter(mAdapter);

		mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				boolean alreadySynTask = sp.getBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, false);
				boolean synTaskIsRun = sp.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false);
				// When the sync has neither finished nor started, a sync runs instead of a list
				// load; the listener's success case then loads the list.
				if (!alreadySynTask && !synTaskIsRun) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean(AppConstants.IS_UPDATED_TASK, true);
					editor.commit();
					// 开启同步线程
					MaintainOrderSyncTask task = new MaintainOrderSyncTask(mContext, mOnSyncMessageReceivedListener);
					new Thread(task).start();
				} else {
					// A second pull while a load is running only closes the gesture and clears the
					// flag, without starting another request.
					if (!isRefreshing) {
						isRefreshing = true;
						mCurrentPage = 1;
						// Resetting to page 1 with an unknown last page makes the load start a
						// fresh list.
						mLastPage = -1;
						mRepairOrders.clear();
						// For this action the day ranges must exist before orders can be queried;
						// applyConditions loads the orders when it finishes.
						if (ACTION_DEVELOPER_LEAVE.equals(mAction) && mConditions.size() == 0) {
							loadConditions();
						} else {
							loadRepairOrders();
						}
					} else {
						mPullToRefreshView.onPullDownRefreshComplete();
						isRefreshing = false;
					}
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: a reply of 7 rows on page 2 sets mLastPage to 2, so the next pull-up
				// shows the end toast and makes no request.
				if (mCurrentPage != mLastPage) {
					if (!isRefreshing) {
						isRefreshing = true;
						// The page is advanced before loading; applyRepairOrders steps it back if
						// the request fails.
						mCurrentPage++;
						loadRepairOrders();
					}
				} else {
					mPullToRefreshView.onPullUpRefreshComplete();
					Toast.makeText(mContext, R.string.pull_to_refresh_to_end, Toast.LENGTH_SHORT).show();
					isRefreshing = false;
				}
			}
		});

		// If the sync has not run yet, the sync listener loads the repair action on success
		// instead.
		if (ACTION_TASK_POOL.equals(mAction) && alreadySyn) {
			loadRepairAction();
		}
		// Starts the pull-down refresh from code after a 300 ms delay, which calls
		// onPullDownToRefresh.
		mPullToRefreshView.doPullRefreshing(true, 300);
	}

	/**
	 * 解析扫描得到的二维码（设备或房间）
	 * @param data
	 */
	private void parseScanCode(String data) {
		Cursor cursor = null;
		// A scan restarts the list at page 1 with filters cleared, so only orders matching the
		// scanned code are shown.
		mRepairOrders.clear();
		mCurrentPage = 1;
		mLastPage = -1;
		deviceIds = "";
		locationId = "";
		// For device codes, the text before the first "@09" is the device number; for example
		// "X@09rest" gives "X". An empty prefix is rejected.
		if (data.contains("@09")) {
			if (AppUtils.isEmpty(data.substring(0, data.indexOf("@09")))) {
				showToast(getResources().getString(R.string.device_decode_iserror));
				return;
			} else {
				String deviceId = data.substring(0, data.indexOf("@09"));
				
				String selectCondition = "deviceNumber =?";
				// The local equipment table is tried first; a hit uses its deviceId as the filter,
				// and a miss asks the server with the scanned number.
				cursor = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_INFOR_URI, null, selectCondition,
						new String[] { deviceId }, null);
				if (cursor != null && cursor.moveToFirst()) {

					deviceIds = cursor.getString(cursor.getColumnIndex("deviceId"));
					loadRepairOrders();
				} else {
					loadDevicesByCode(deviceId);
				}
			}

		} else if (data.contains("@06") || data.contains("@08")) {
			// For room codes, the text before the first '@' is the room id, looked up locally
			// first and then on the server.
			if (AppUtils.isEmpty(data.substring(0, data.indexOf("@")))) {
				showToast(getResources().getString(R.string.room_decode_iserror));
				return;
			} else {
				String roomId = data.substring(0, data.indexOf("@"));
				
				String selectCondition = "roomId =?";
				cursor = getContentResolver().query(QPIPhoneProvider.MACHINE_ROOM_URI, null, selectCondition,
						new String[] { roomId }, null);
				if (cursor != null && cursor.moveToFirst()) {
					locationId = cursor.getString(cursor.getColumnIndex("roomId"));
					loadRepairOrders();
				} else {
					loadRoomsByDevice(roomId);
				}
			}
		} else {
			showToast("请扫描设备的二维码!");
		}
		// At most one query runs per call, so this closes whichever cursor was opened.
		if(cursor != null) {
			cursor.close();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadConditions() {
		// Runs on the thread pool so it does not queue behind other serial AsyncTasks.
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			
			List<String> conditions, conditionValues;

			@Override
			protected Void doInBackground(Void... params) {
				return buildConditions(params);
			}

			@Override
			protected void onPreExecute() {
				if (!isDestroyed) {
					// This dialog is left open; the onPreExecute of loadRepairOrders sees it
					// showing and reuses it, and applyRepairOrders dismisses it.
					mProgressDialog = AppUtils.showProgressDialogById(mContext, R.string.please_wait_for_a_sec,
							R.string.please_wait_for_a_sec, false, false, mProgressDialog);
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				applyConditions(result);
			}

			// Turns the user's sorted day thresholds into adjacent ranges. For example,
			// ["3","7","15"] gives labels "3-7", "7-15" and ">15" plus total, with values "3,7",
			// "7,15", "15,0" and "".
			protected Void buildConditions(Void... params) {
				List<String> userCondition = new ArrayList<String>();
				Cursor cursor = getContentResolver().query(QPIPhoneProvider.USER_CONDITION_URI, null,
						"userId=?", new String[] { mUserId }, "conditionSort");
				// With no cursor or no rows, only the total entry is produced.
				if (cursor != null) {
					cursor.moveToPosition(-1);
					while (cursor.moveToNext()) {
						userCondition.add(cursor.getString(cursor.getColumnIndex("condition")));
					}
					cursor.close();
				}
				conditions = new ArrayList<String>();
				conditionValues = new ArrayList<String>();
				String from, to;
				for (int ii = 0; ii < userCondition.size(); ii++) {
					from = userCondition.get(ii);
					if (ii < userCondition.size() - 1) {
						to = userCondition.get(ii + 1);
						conditions.add(from + "-" + to + getString(R.string.inspect_day));
						conditionValues.add(from + "," + to);
					} else {
						conditions.add(getString(R.string.greater) + from + getString(R.string.inspect_day));
						conditionValues.add(from + ",0");
					}
				}
				// Always appended; its empty value makes the list query send no day range.
				conditions.add(getString(R.string.total));
				conditionValues.add("");
				return null;
			}

			// Runs on the UI thread, copying the task's lists into the activity's lists, which the
			// picker dialog and the URL builder read.
			protected void applyConditions(Void result) {
				mConditions.clear();
				mConditions.addAll(conditions);

				mConditionValues.clear();
				mConditionValues.addAll(conditionValues);

				// Always true because buildConditions appends the total entry.
				if (mConditions.size() != 0) {
					if (mConditions.size() == 1) {
						mSelectedConditionPosition = 0;
					} else {
						// Selects the entry just before total, which is the open-ended range when
						// thresholds exist, or total itself when there are none.
						mSelectedConditionPosition = mConditions.size() - 2;
					}
					mTitleView.setText(mConditions.get(mSelectedConditionPosition));
					loadRepairOrders();
				}
			}
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void loadRoomsByDevice(String devicePatrolId) {
		AsyncTask<String, Void, List<DevicePatrolRecord>> asyncTask = new AsyncTask<String, Void, List<DevicePatrolRecord>>() {

			@Override
			protected List<DevicePatrolRecord> doInBackground(String... params) {
				return queryPatrolAddresses(params);
			}
			
			@Override
			protected void onPostExecute(List<DevicePatrolRecord> result) {
				applyPatrolAddresses(result);
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			protected List<DevicePatrolRecord> queryPatrolAddresses(String... params) {
				String uri = "http://203.0.113.10:5902/qpi/sync_SyncBasicData_downloadPartrolAddressInfoByIdTI.do" + "?devicePatrolId=" + params[0];
				// Cleared before the request so that any caught exception returns null.
				roomids = null;
				try {
					InputStream inputStream = XmlParseTool.openUrlStream(uri, false);
					roomids = mXmlParseTool.parsePatrolAddresses(inputStream);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				return roomids;
			}

			// Joins all returned address ids into locationId; for example ids a, b gives "a,b".
			// The title shows the first address name.
			protected void applyPatrolAddresses(List<DevicePatrolRecord> result) {
				if(result!=null&&result.size()>0){
					for(int i=0;i<result.size();i++){
						if(i==0){
							locationId = locationId+result.get(i).getAddressId();
						}else{
							locationId = locationId+","+result.get(i).getAddressId();
						}
					}
					String title = result.get(0).getAddressName();
					mTitleView.setText(title);
					loadRepairOrders();
				}else{
					// A null or empty reply, including a failed request, ends with an error toast
					// and no list load.
					showToast(getResources().getString(R.string.device_decode_iserror));
				}
			}

		};
		asyncTask.execute(new String[] { devicePatrolId });
	}

	private void loadDevicesByCode(String deviceCode) {
		AsyncTask<String, Void, List<Device>> asyncTask = new AsyncTask<String, Void, List<Device>>() {

			
			@Override
			protected List<Device> doInBackground(String... params) {
				return queryDevices(params);
			}
			
			
			@Override
			protected void onPostExecute(List<Device> result) {
				applyDevices(result);
				super.onPostExecute(result);
			}


			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			protected List<Device> queryDevices(String... params) {
				String uri = "http://203.0.113.10:5902/qpi/sync_SyncDevice_getMaintainDeviceTI.do"
				+ "?deviceId=" + params[0];
		// Cleared before the request so that any caught exception returns null.
		devices = null;
		try {
			InputStream inputStream = XmlParseTool.openUrlStream(uri, false);
			devices = mXmlParseTool.parseDeviceList(inputStream);
		} catch (ClientProtocolException e2) {
			e2.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}
		return devices;
	}
			

			// Joins all returned device ids into deviceIds, and the title shows the first device
			// name, before loading orders.
			protected void applyDevices(List<Device> result) {
				if(result!=null&&result.size()>0){
					for(int i=0;i<result.size();i++){
						if(i==0){
							deviceIds = deviceIds+result.get(i).getDeviceId();
						}else{
							deviceIds = deviceIds+","+result.get(i).getDeviceId();
						}
					}
					String title = result.get(0).getDeviceName();
					mTitleView.setText(title);
					loadRepairOrders();
				}else{
					showToast(getResources().getString(R.string.device_decode_iserror));
				}
			}

		};
		asyncTask.execute(new String[] { deviceCode });
	}

	/**
	 * Runs a synchronous query on the calling thread. If no row has action id "9", mRepairAction
	 * stays null and the task-pool rows get no action buttons.
	 */
	private void loadRepairAction() {
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.ACTION_URI, null,
				"actionId" + "=?", new String[] { "9" }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				mRepairAction = new ActionInfo();
				mRepairAction.setActionId(cursor.getString(cursor.getColumnIndex("actionId")));
				mRepairAction.setActionName(cursor.getString(cursor.getColumnIndex("actionName")));
				mRepairAction.setResultStatus(cursor.getString(cursor.getColumnIndex("resultStatus")));
				mRepairAction.setIsReject(cursor.getInt(cursor.getColumnIndex("isReject")));
				mRepairAction.setIsRecieve(cursor.getInt(cursor.getColumnIndex("isRecieve")));
				mRepairAction.setIsComplete(cursor.getInt(cursor.getColumnIndex("isComplete")));
				mRepairAction.setIsCancel(cursor.getInt(cursor.getColumnIndex("isCancel")));
			}
			cursor.close();
		}
	}

	@SuppressLint("NewApi")
	private void loadRepairOrders() {
		AsyncTask<Void, Void, List<RepairOrder>> asyncTask = new AsyncTask<Void, Void, List<RepairOrder>>() {

			@Override
			protected List<RepairOrder> doInBackground(Void... params) {
				return queryRepairOrders(params);
			}

			// Only opens a dialog when none is showing, so a dialog from loadConditions is reused
			// rather than stacked.
			@Override
			protected void onPreExecute() {
				if (!isDestroyed) {
					if (mProgressDialog == null || !mProgressDialog.isShowing()) {
						mProgressDialog = AppUtils.showProgressDialogById(mContext, R.string.please_wait_for_a_sec,
								R.string.please_wait_for_a_sec, false, false, mProgressDialog);
					}
				}
			}

			@Override
			protected void onPostExecute(List<RepairOrder> result) {
				applyRepairOrders(result);
			}

			protected List<RepairOrder> queryRepairOrders(Void... params) {
				List<RepairOrder> result = null;
				String uri = "";

				// Each action uses its own endpoint and paging parameter names; an action that
				// matches none leaves the URL empty.
				if (ACTION_TEAM_TASK_MANAGE.equals(mAction)) {
					
					uri = "http://203.0.113.10:5902/qpi/rest/mtainTaskInfo/findTasksByState"
							      + "?userId="+mUserId
							      + "&state="+mState
							      + "&pageSize=" + PAGE_SIZE
							      + "&pageNo=" + mCurrentPage
							      + "&deviceId=" + deviceIds
							      + "&locationId=" + locationId;
				
				} else if (ACTION_TASK_POOL.equals(mAction)) {
					uri = "http://203.0.113.10:5902/qpi/rest/mtainTaskInfo/mtainWorkingPoolList"
							+ "?userId=" + mUserId
							+ "&perSize=" + PAGE_SIZE
							+ "&pageNum=" + mCurrentPage
							+ "&deviceId=" + deviceIds
							+ "&locationId=" + locationId;
				} else if (ACTION_DEVELOPER_LEAVE.equals(mAction)) {
					String rangeCondition = "";
					// Example: a selected value of "3,7" becomes "&dayFrom=3&dayTo=7", and "15,0"
					// becomes "&dayFrom=15&dayTo=0"; total adds nothing.
					if (mSelectedConditionPosition > -1) {
						rangeCondition = mConditionValues.get(mSelectedConditionPosition);
					}
					if (!AppUtils.isEmpty(rangeCondition)) {
						rangeCondition = "&dayFrom=" + rangeCondition.replace(",", "&dayTo=");
					}
					uri = "http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_downloadLegacyMaintainTaskTI.do" + "?userId=" + mUserId
							+ "&rejectReasonCode=rejectReasonOne" + rangeCondition + "&perSize=" + PAGE_SIZE + "&pageNum="
							+ mCurrentPage + "&deviceId=" + deviceIds + "&locationId=" + locationId;
				} else if (ACTION_HARD_REPAIR.equals(mAction)) {
					uri = "http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_downloadLegacyMaintainTaskTI.do" + "?userId=" + mUserId
							+ "&rejectReasonCode=rejectReasonTwo" + "&perSize=" + PAGE_SIZE + "&pageNum="
							+ mCurrentPage + "&deviceId=" + deviceIds + "&locationId=" + locationId;
				}

				Log.i("MaintainOnlineTaskActivity url:", uri);

				try {
					InputStream inputStream = null;
					// The two legacy-task endpoints open the stream with the flag set to true, and
					// the others with false.
					if (ACTION_DEVELOPER_LEAVE.equals(mAction) || ACTION_HARD_REPAIR.equals(mAction)) {
						inputStream = XmlParseTool.openUrlStream(uri, true);
					} else {
						inputStream = XmlParseTool.openUrlStream(uri, false);
					}
					// Any caught exception leaves result null, which applyRepairOrders treats as a
					// connection failure.
					result = mXmlParseTool.parseMaintainTaskDetails(inputStream);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return result;
			}

			protected void applyRepairOrders(List<RepairOrder> result) {
				if (!isDestroyed) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				// A non-empty reply is appended and marks the last page when it has fewer or more
				// than PAGE_SIZE rows; an empty reply marks the current page as last.
				if (result != null) {
					if (result.size() > 0) {
						mRepairOrders.addAll(result);
						if (result.size() != PAGE_SIZE) {
							mLastPage = mCurrentPage;
						}
					} else {
						mLastPage = mCurrentPage;
					}
				} else {
					// On failure the page counter steps back so the next pull-up asks for the same
					// page again; page 1 is never decremented.
					if (mCurrentPage > 1) {
						mCurrentPage--;
					}
					Toast.makeText(mContext, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
				}
				mAdapter.notifyDataSetChanged();

				// Both gestures are completed because this one method serves pull-down, pull-up
				// and reloads from code.
				mPullToRefreshView.onPullDownRefreshComplete();
				mPullToRefreshView.onPullUpRefreshComplete();
				isRefreshing = false;
			}
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Drops rows from the current page onward and fetches that page again. For example, with page
	 * 3 and 25 rows, indices 24 down to 20 are removed and indices 0–19 are kept.
	 */
	private void reloadCurrentPage() {
		isRefreshing = true;
		for (int ii = mRepairOrders.size() - 1; ii > (mCurrentPage - 1) * PAGE_SIZE - 1; ii--) {
			mRepairOrders.remove(ii);
		}
		loadRepairOrders();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
			// The cancel caption is set after a scan; tapping it clears the device and room
			// filters, reloads page 1 and restores the back caption and icon.
			if (back.getText().equals("取消")) {
				Drawable drawable = getResources().getDrawable(R.drawable.title_btn_back);
				deviceIds = "";
				locationId = "";
				mCurrentPage = 1;
				mLastPage = -1;
				mRepairOrders.clear();
				loadRepairOrders();
				back.setText("返回");
				back.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				break;
			}
			onBtnBackClicked(view);
			break;
		case R.id.title_layout:
			// Lists the day-range labels; picking one updates the title and reloads from page 1
			// using the matching entry in mConditionValues.
			new AlertDialog.Builder(mContext).setTitle(R.string.about)
					.setItems(mConditions.toArray(new String[mConditions.size()]), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mSelectedConditionPosition = which;
							mTitleView.setText(mConditions.get(which));
							if (!isRefreshing) {
								isRefreshing = true;
								mCurrentPage = 1;
								mLastPage = -1;
								mRepairOrders.clear();
								loadRepairOrders();
							} else {
								mPullToRefreshView.onPullDownRefreshComplete();
								isRefreshing = false;
							}
						}
					}).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	class ViewHolder {
		private TextView tvCode, tvMaintainTime, tvMaintainStatus, tvCategoryDescription, tvMajor, tvDefinition,
				tvEndDate, tvRepairCode, tvDeviceCode, tvDesc, tvDetailLocation,tvContactName, tvContactPhone;
		private View codeLayout;
		private LinearLayout maintainView;
	}

	/**
	 * Renders mRepairOrders. Its getView reads the activity's action, role flags and
	 * mRepairAction, and sets mCurrentPosition when a row or button is tapped.
	 */
	private class RepairOrderAdapter extends BaseAdapter {

		private Context mContext;
		private List<RepairOrder> repairOrders;

		public RepairOrderAdapter(Context context, List<RepairOrder> repairOrders) {
			this.mContext = context;
			this.repairOrders = repairOrders;
		}

		@Override
		public int getCount() {
			return repairOrders.size();
		}

		@Override
		public Object getItem(int position) {
			return repairOrders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids because the orders carry no stable numeric id here.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
            if (convertView == null) {
            	viewHolder = new ViewHolder();
            	convertView = LayoutInflater.from(mContext).inflate(R.layout.main_task_list_item, null);
            	viewHolder.tvCode = (TextView) convertView.findViewById(R.id.tv_task_list_item_QPINumber);
            	viewHolder.tvMaintainTime = (TextView) convertView.findViewById(R.id.tv_maintain_time);
            	viewHolder.tvMaintainStatus = (TextView) convertView.findViewById(R.id.tv_maintain_status);
            	viewHolder.tvRepairCode = (TextView) convertView.findViewById(R.id.tvRepairCode);
            	viewHolder.codeLayout = convertView.findViewById(R.id.codeLayout);
            	viewHolder.tvDeviceCode = (TextView) convertView.findViewById(R.id.tvDeviceCode);
            	viewHolder.tvDesc = (TextView) convertView.findViewById(R.id.tvDesc);
            	viewHolder.tvDetailLocation = (TextView) convertView.findViewById(R.id.tvDetailLocation);
            	viewHolder.tvContactName = (TextView) convertView.findViewById(R.id.tv_contact_name);
            	viewHolder.tvContactPhone = (TextView) convertView.findViewById(R.id.tv_contact_phone);
            	viewHolder.tvCategoryDescription = (TextView) convertView.findViewById(R.id.tv_task_list_item_Title);
            	viewHolder.tvMajor = (TextView) convertView.findViewById(R.id.tv_task_list_item_major);
            	viewHolder.tvDefinition = (TextView) convertView.findViewById(R.id.tv_task_list_item_left);
            	viewHolder.tvEndDate = (TextView) convertView.findViewById(R.id.tv_task_list_item_middle);
            	viewHolder.maintainView = (LinearLayout) convertView.findViewById(R.id.view_maintain);
            	// Visibility of the fixed parts is set once at inflation, since it does not vary
            	// by row.
            	viewHolder.tvMajor.setVisibility(View.VISIBLE);
            	viewHolder.tvDefinition.setVisibility(View.VISIBLE);
            	convertView.findViewById(R.id.v_task_list_item_vertical_line_major).setVisibility(View.VISIBLE);
            	convertView.findViewById(R.id.v_task_list_item_vertical_line_left).setVisibility(View.VISIBLE);
            	convertView.findViewById(R.id.view_maintain_status).setVisibility(View.VISIBLE);
            	convertView.findViewById(R.id.maintainLayout).setVisibility(View.VISIBLE);

            	convertView.findViewById(R.id.v_task_list_item_vertical_line_right).setVisibility(View.GONE);
            	convertView.findViewById(R.id.view_condition).setVisibility(View.GONE);
            	convertView.findViewById(R.id.view_task).setVisibility(View.GONE);
            	convertView.findViewById(R.id.view_task_list_item).setVisibility(View.VISIBLE);
            	// The button strip is only kept for the task pool.
            	if (!ACTION_TASK_POOL.equals(mAction)) {
            		viewHolder.maintainView.setVisibility(View.GONE);
            	}
            	convertView.setTag(viewHolder);
            } else {
            	viewHolder = (ViewHolder) convertView.getTag();
            }
            final RepairOrder repairOrder = repairOrders.get(position);
            viewHolder.tvCode.setText(repairOrder.getRepairOrderCode());
            // Shows characters 5 to 9 of the submit date, so the string must be at least 10
            // characters long.
            viewHolder.tvMaintainTime.setText(repairOrder.getSubmitDate().substring(5, 10));
            viewHolder.tvCategoryDescription.setText(repairOrder.getCateName());
            if (ACTION_TASK_POOL.equals(mAction)) {
            	viewHolder.tvMaintainStatus.setText(getString(R.string.unassigned));
            } else {
            	viewHolder.tvMaintainStatus.setText(repairOrder.getDefinitionName());
            }
            String repairCode = repairOrder.getRepairOrderCode();
            // The repair code line is hidden when the code is empty or equals the unupload string.
            if (!AppUtils.isEmpty(repairCode) && !getString(R.string.unupload).equals(repairCode)) {
            	viewHolder.tvRepairCode.setVisibility(View.VISIBLE);
            	viewHolder.tvRepairCode.setText(repairCode);
            } else {
            	viewHolder.tvRepairCode.setVisibility(View.GONE);
            }
            String deviceCode = repairOrder.getMachineId();
            
             if(AppUtils.isEmpty(deviceCode)){
            	 viewHolder.codeLayout.setVisibility(View.GONE);
             }else{
            	 viewHolder.codeLayout.setVisibility(View.VISIBLE);
            	 viewHolder.tvDeviceCode.setText(deviceCode);
             }
             
             String detailLocation = repairOrder.getLocation();
             String desc = repairOrder.getTaskDesc();
             
             if(AppUtils.isEmpty(desc)){
            	viewHolder.tvDesc.setVisibility(View.GONE); 
             }else{
            	 viewHolder.tvDesc.setVisibility(View.VISIBLE);
            	 viewHolder.tvDesc.setText(desc);
             }
             
             if(AppUtils.isEmpty(detailLocation)){
            	 viewHolder.tvDetailLocation.setVisibility(View.GONE);
             }else{
            	 viewHolder.tvDetailLocation.setVisibility(View.VISIBLE);
            	 viewHolder.tvDetailLocation.setText(detailLocation);
             }
             
             final String contactName = repairOrder.getFinder();
             final String contactPhone = repairOrder.getConPhone();
             // The whole contact area hides only when both name and phone are empty.
             if(AppUtils.isEmpty(contactName)&&AppUtils.isEmpty(contactPhone)){
            	 convertView.findViewById(R.id.view_contact).setVisibility(View.GONE);
             }else{
            	 convertView.findViewById(R.id.view_contact).setVisibility(View.VISIBLE);
            	 if(AppUtils.isEmpty(contactName)){
            		 viewHolder.tvContactName.setVisibility(View.GONE);
            	 }else{
            		 viewHolder.tvContactName.setText(contactName);
            		 viewHolder.tvContactName.setVisibility(View.VISIBLE);
            	 }
            	// The listener is cleared for an empty phone because a recycled row may still hold
            	// one from an earlier order.
            	if(!AppUtils.isEmpty(contactPhone)){
            		viewHolder.tvContactPhone.setText(contactPhone);
            		viewHolder.tvContactPhone.setOnClickListener(new OnClickListener() {
            			
            			@Override
            			public void onClick(View v) {
            				AppUtils.dialPhone(mContext, contactPhone);
            			}
            		});
            	}else{
            		viewHolder.tvContactPhone.setText("");
            		viewHolder.tvContactPhone.setOnClickListener(null);
            	}
             }

			if (ACTION_TASK_POOL.equals(mAction) && mRepairAction != null) {
				// Recycled rows keep buttons from their previous order, so the strip is rebuilt on
				// every bind.
				viewHolder.maintainView.removeAllViews();
				LinearLayout.LayoutParams aLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);				
				// Dispatch center or manager users get a button for the loaded repair action,
				// which opens AutoFormActivity with the order.
				if ("1".equals(isDispatchCenter)||"1".equals(isManager)){
					Button leaveBtn = (Button) getLayoutInflater().inflate(R.layout.view_maintain_list_item_btn, null);
					leaveBtn.setLayoutParams(aLp);
					leaveBtn.setText(mRepairAction.getActionName());
					viewHolder.maintainView.addView(leaveBtn);
					leaveBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mCurrentPosition = position;
							OrderFollow orderFollow = new OrderFollow();
							Intent intent = new Intent();
							intent.setClass(mContext, AutoFormActivity.class);
							intent.setAction("ACTION_FROM_WEB");
							intent.putExtra("action", mRepairAction);
							intent.putExtra("repairOrder", repairOrder);
							intent.putExtra("projectId", repairOrder.getProjectId());
							intent.putExtra("sortNum", orderFollow.getSortNum());
							startActivityForResult(intent, REQUEST_OPERATE);
						}
					});
				}
				if (!AppUtils.isEmpty(isRepairer)) {
					// A left margin is added only when a button is already in the strip, so the
					// first button sits flush.
					if (viewHolder.maintainView.getChildCount() > 0) {
						aLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						aLp.leftMargin = AppUtils.dp2px(mContext, 10.0F);
					}
					Button rushBtn = (Button) getLayoutInflater().inflate(R.layout.view_maintain_list_item_btn, null);
					rushBtn.setLayoutParams(aLp);
					rushBtn.setText(R.string.order_rush);
					viewHolder.maintainView.addView(rushBtn);
					rushBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCurrentPosition = position;
                            // Ignores taps while a grab request is pending; applyRushResult clears
                            // the flag.
                            if (!isRushing) {
                                isRushing = true;
                                rushRepairOrder(repairOrder.getRepairOrderId());
                            }
                        }
                    });
				}
			}
			// Row taps open the order detail screen with the same role flags; its result comes
			// back through onActivityResult with REQUEST_OPERATE.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mCurrentPosition = position;
					Intent intent = new Intent();
					intent.setClass(mContext, OrderDetailActivity.class);
					intent.setAction("ACTION_FROM_WEB");
					intent.putExtra("repairOrderId", repairOrder.getRepairOrderId());
					intent.putExtra("moduleType", mAction);
					intent.putExtra("isDispatchCenter", isDispatchCenter);
					intent.putExtra("isRepairer", isRepairer);
					intent.putExtra("projectId", repairOrder.getProjectId());
					intent.putExtra("isManager", isManager);
					startActivityForResult(intent, REQUEST_OPERATE);
				}
			});
			return convertView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode) {
			if (REQUEST_OPERATE == requestCode) {
				if (data != null) {
					RepairOrder repairOrder = (RepairOrder) data.getSerializableExtra("repairOrder");
					boolean isModified = data.getBooleanExtra("isModified", false);
					if (isModified) {
						// Maps the touched row to its one-based page; for example, position 23
						// gives (23 + 10) / 10 = 3, which reloadCurrentPage then refreshes.
						mCurrentPage = (mCurrentPosition + PAGE_SIZE) / PAGE_SIZE;
						reloadCurrentPage();
					}
				}
			}else if (9 == requestCode) {
				// The back button switches to its cancel caption, which onClick uses to clear the
				// scan filter.
				back.setText("取消");
				back.setCompoundDrawables(null, null, null, null);
				if (data != null) {
					String code= data.getStringExtra("barcoderesult");
					// Scan results are always queried against the task pool endpoint, whatever
					// action opened the screen.
					mAction = ACTION_TASK_POOL;
					parseScanCode(code);
				}else {
					showToast(getResources().getString(R.string.device_decode_iserror));
				}
			}
		}
	}

	private void rushRepairOrder(final String mRepairOrderId) {
		AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
			
			@Override
			protected void onPreExecute() {
				// Replaces the shared dialog field, so applyRushResult dismisses this one.
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setTitle("获取数据");
				mProgressDialog.setMessage("请稍候···");
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setCancelable(true);
				mProgressDialog.show();
			}

			@Override
			protected String doInBackground(String... params) {
				return requestRushOrder(params);
			}

			@Override
			protected void onPostExecute(String result) {
				applyRushResult(result);
			}

			// POSTs the user and order id and converts the reply to a JSON string; any caught
			// exception returns null.
			protected String requestRushOrder(String... params) {
				String webServiceURL = "http://203.0.113.10:5902/qpi/sync_SyncMaintainTask_getTaskTI.do";

				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", mUserId);
				map.put("receiptsId", mRepairOrderId);

				try {
					InputStream is = AppUtils.httpPost(webServiceURL, map);
					String jsonResult = mXmlParseTool.parseResultToJson(is);
					return jsonResult;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void applyRushResult(String result) {
				mProgressDialog.dismiss();
				isRushing = false;
				if (AppUtils.isEmpty(result)) {
					Toast.makeText(getApplicationContext(), getString(R.string.order_rush_failure), Toast.LENGTH_LONG)
							.show();
				} else {
					// If parsing fails, flag stays 0 and comment empty, so nothing is reloaded.
					int flag = 0;
					String comment = "";
					try {
						JSONObject json = new JSONObject(result);
						flag = json.getInt("result");
						comment = json.getString("comment");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (!AppUtils.isEmpty(comment)) {
						Toast.makeText(getApplicationContext(), comment, Toast.LENGTH_LONG).show();
					}
					// A result of 1 also starts a sync for the grabbed order, then reloads the
					// page that held it.
					if (flag == 1) {
						startSync(mRepairOrderId);
						mCurrentPage = (mCurrentPosition + PAGE_SIZE) / PAGE_SIZE;
						reloadCurrentPage();
					}
					// A result of 2 only reloads the page that held the order.
					if (flag == 2) {
						mCurrentPage = (mCurrentPosition + PAGE_SIZE) / PAGE_SIZE;
						reloadCurrentPage();
					}
				}
			}
		};
		asyncTask.execute();
	}

	// 抢单同步工单
	public void startSync(String id) {
		// Syncs the single order by id on a new thread; the results go to the shared listener
		// below.
		MaintainOrderSyncTask task = new MaintainOrderSyncTask(this, id, mOnSyncMessageReceivedListener);
		Thread thread = new Thread(task);
		thread.start();
	}

	private Handler mChildHandler;
	/**
	 * Receives status codes from MaintainOrderSyncTask for both the full sync and the per-order
	 * sync.
	 */
	private MessageRunnable.MessageListener2 mOnSyncMessageReceivedListener = new MessageRunnable.MessageListener2() {
		@Override
		public void onMessage(int what, String msg, Object object) {
			switch (what) {
			case 31: {
				if (!isFinishing()) {
					// Skipped once the activity is finishing.
					mChildHandler = AppUtils.createMessageHandler(mContext, mOnSyncMessageReceivedListener);
				}
			}
				break;
			// After a successful sync, the list loads by the same route as a pull-down, fetching
			// the repair action or the day ranges first when they are missing.
			case 52: {
				Toast.makeText(mContext, R.string.syc_successfully, Toast.LENGTH_SHORT).show();
				mPullToRefreshView.onPullDownRefreshComplete();
				Intent intent = new Intent("new_maintain_task_action");
				sendBroadcast(intent);
				sendBroadcast(new Intent("new_maintain_task_action"));
				sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION"));

				if (ACTION_TASK_POOL.equals(mAction) && mRepairAction == null) {
					loadRepairAction();
				}
				if (ACTION_DEVELOPER_LEAVE.equals(mAction) && mConditions.size() == 0) {
					loadConditions();
				}else{
					loadRepairOrders();
				}
			}
				break;
			// Codes 68, 404, 69 and 53 all show a message, call logout and finish with result 405.
			case 68:
				Toast.makeText(mContext, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
				logout();
				setResult(405);
				finish();
				break;
			case 404:
				Toast.makeText(mContext, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
				logout();
				setResult(405);
				finish();
				break;
			case 69:
				Toast.makeText(mContext, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
				logout();
				setResult(405);
				finish();
				break;
			// Opens the authorization screen instead of logging out, and still finishes with
			// result 405.
			case 63:
				Intent intent = new Intent(mContext, QPIAuthorizeCommonActivity.class);
				startActivity(intent);
				setResult(405);
				finish();
				break;
			case 75: {
				if (!isFinishing()) {
					AppUtils.showTimeErrorDialog(mContext);
				}
			}
				break;
			case 53:
				Toast.makeText(mContext, R.string.please_relogin, Toast.LENGTH_LONG).show();
				logout();
				setResult(405);
				finish();
				break;
			// Besides the toast, checks the Wi-Fi state and may prompt the user.
			case 33: {
				Toast.makeText(mContext, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
				AppUtils.checkWifiOrPrompt(mContext);
			}
				break;
			case 70:
				Toast.makeText(mContext, R.string.server_problem, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
}
