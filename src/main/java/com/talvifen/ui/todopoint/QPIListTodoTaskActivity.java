/*
 * Shows the current user's open to-do tasks grouped by patrol location, with a header row for
 * tasks that have no location and a search box that filters the location names. A background task
 * queries the task/location content provider, collapses the rows into one PatrolPoint per location
 * name, and swaps the results into the adapter's shared list and map on the UI thread. Scanned QR
 * codes, shake-detected beacons and list taps all open the check-point task list, and returning
 * from it, or a refresh broadcast, reloads the list. Receivers and the shake sensor are started in
 * onResume and stopped in onPause.
 */
package com.talvifen.ui.todopoint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.model.PatrolPoint;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.ShakeBeaconScanner;
import com.talvifen.ui.checkpoint.QPICheckPointTaskListActivity;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.util.AppUtils;
import com.talvifen.verification.data.TaskQueryHelper;
import com.talvifen.verification.project.activitys.QPIProjectPendingTaskActivity;
import com.selnedor.util.NoticeLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QPIListTodoTaskActivity extends BaseActivity {

	/**
	 * Request codes for onActivityResult: returning from a location's task list reloads all
	 * locations, and returning from the pending list only refreshes the header count.
	 */
	public static final int ACTIVITY_CHECK_POINT_TASK_LIST = 19;
	public final int ACTIVITY_PENDING_TASK_LIST = 20;
	/**
	 * Launch modes read from the intent; select-location mode hides the map button and the bottom
	 * menu and also reads a latitude/longitude pair.
	 */
	public static final int ACTIVITY_NORMAL = 0xfe;
	public static final int ACTIVITY_SELECT_LOCATION = 0xff;
	private int activityType = ACTIVITY_NORMAL;
	
	/**
	 * Replaced by the intent extra in onCreate, which is null when the extra is absent.
	 */
	private String taskFrom = "0";

	private TitleBar titleBar;
	private TextView mTvTitle;
	private ListView listTodo;
	private BaseAdapter mAdapter;
	private EditText edtSearch;
	private View headview;
	private TaskQueryHelper loadProjectTaskListTool;

	/**
	 * Distinct location names in the order they were first seen, which is ascending task end time,
	 * plus the name-to-PatrolPoint lookup the rows and clicks use.
	 */
	private Map<String, PatrolPoint> mLocationMap = null;
	private List<String> mLocationList = null;
	/**
	 * Subset of mLocationList that the adapter reads instead whenever filterString is non-empty.
	 */
	private List<String> filterList;
	private LayoutInflater mInflater;
	private String filterString;

	private LatLng mLatlng;

	private String mAccount;
	private String mUserId;
	/**
	 * Date-only format for end times that fall outside today and this week.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	private ImageButton imgBtnFilter;
	private com.talvifen.ui.customviews.QPIBottomMenuBar bottomMenuBar;
	
	//摇一摇相关
	private ShakeBeaconScanner sensorManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_todo_task);
		mAccount = QPIApplication.getPreference("userAccount", "");
		mUserId = QPIApplication.getPreference("userId", "");
		
		//摇一摇扫描仪初始化
		sensorManager = new ShakeBeaconScanner(getParent(),onBeaconClickListener);
		
		Intent intent = getIntent();
		if (intent != null) {
			taskFrom = intent.getStringExtra("QPI TASK FROM EXTRA NAME");
			activityType = intent.getIntExtra("QPI ACTIVITY TYPE EXTRA NAME", QPIListTodoTaskActivity.ACTIVITY_NORMAL);
			if(activityType == ACTIVITY_SELECT_LOCATION){
				// Both coordinates default to 0 when the caller omits them.
				Double lantitude = intent.getDoubleExtra("latitude", 0);
				Double longitude = intent.getDoubleExtra("longitude", 0);
				mLatlng = new LatLng(lantitude, longitude);
			}
		}

		// Must exist before initViews, because initViews calls updateHeaderCount, which queries
		// through this helper.
		loadProjectTaskListTool = new TaskQueryHelper(this);
		initViews();
	}

	private void initViews() {
		// The list and map are created before the adapter is attached and the first load starts,
		// so getCount never sees them null here.
		mLocationList = new ArrayList<String>();
		mLocationMap = new HashMap<String, PatrolPoint>();
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setSlidingMenuView(QPITodoMainActivity.getSlidingMenuView());
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(R.string.todo_place);
		}
		Button btnRight = (Button)findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.btn_map);
		mInflater = getLayoutInflater();

		// Select-location mode hides the map button and bottom bar; normal mode re-enables
		// sliding-menu touches and turns the filter button into a QR scan button.
		if(activityType == ACTIVITY_SELECT_LOCATION){
			btnRight.setVisibility(View.INVISIBLE);
			//去掉底部菜单
			bottomMenuBar = (com.talvifen.ui.customviews.QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);
			bottomMenuBar.setVisibility(View.GONE);
		} else {
			btnRight.setVisibility(View.VISIBLE);
			QPITodoMainActivity.getSlidingMenuView().setIgnoreTouch(false);
			bottomMenuBar = (com.talvifen.ui.customviews.QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);
			//设置menubar相关参数
			bottomMenuBar.setSlidingMenuView(QPITodoMainActivity.getSlidingMenuView());
			bottomMenuBar.setNeedSetBtnFilter(false);
			imgBtnFilter = (ImageButton) findViewById(R.id.imgbtn_filter);
			imgBtnFilter.setImageResource(R.drawable.task_list_scan);
			//扫描二维码
			imgBtnFilter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(QPIListTodoTaskActivity.this, CaptureActivity.class);
					// Request code 12 sends the scan result to openCheckPointTaskList; the slide
					// animation is applied to the hosting parent when there is one.
					startActivityForResult(intent, 12);
					if (getParent() == null) {
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					} else {
						getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
		}
		//将menubar加入到设置filter的参数中
		bottomMenuBar.setFilterContext(getParent());


		listTodo = (ListView) findViewById(R.id.lst_todo_task);
		// The header reuses the row layout but shows an arrow where a row shows its end time, and
		// opens the pending-task screen with key 5.
		headview = mInflater.inflate(R.layout.list_todo_list_item, null);
		headview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(QPIListTodoTaskActivity.this, QPIProjectPendingTaskActivity.class);
				intent.putExtra("PROJECT_TASK_LIST_KEY", 5);

				startActivityForResult(intent, ACTIVITY_PENDING_TASK_LIST);
			}
		});
		View txtLocationTime = headview.findViewById(R.id.txt_location_time);
		txtLocationTime.setBackgroundResource(R.drawable.btn_arrow_little);
		TextView tvLocationName = (TextView) headview.findViewById(R.id.txt_location_name);
		tvLocationName.setText("未关联地点任务");
		// Fills the header's count before it is added to the list.
		updateHeaderCount();
		listTodo.addHeaderView(headview);
		mAdapter = new TodoLocationAdapter();
		listTodo.setAdapter(mAdapter);
		edtSearch = (EditText) findViewById(R.id.edt_search);
		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				filterString = s.toString();
				// Clearing the text needs no rebuild, because the adapter falls back to
				// mLocationList once filterString is empty.
				if (AppUtils.isEmpty(filterString)) {
					mAdapter.notifyDataSetChanged();
				} else {
					rebuildFilterList();
					mAdapter.notifyDataSetChanged();			
				}

			}
		});
		loadTodoLocations();

	}

	/**
	 * Case-insensitive substring match that keeps list order: with the text "gate", "North Gate"
	 * is kept and "Lobby" is dropped.
	 */
	private void rebuildFilterList() {
		filterList = new ArrayList<String>();
		for (String location : mLocationList) {
			if (location.toLowerCase(Locale.CHINA).contains(filterString.toLowerCase(Locale.CHINA))) {
				filterList.add(location);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so the receiver is registered only while
		// the screen is in front.
		registerReceivers();
		
		sensorManager.startSensing();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregister receiver.
		unregisterReceiver(mBroadcastReceiver);
		sensorManager.stopSensing();
	}
	
	public void onBtnBackClicked(View view) {
		finish();
	}

	public void onBtnQrCodeClicked(View view) {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, 12);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; a cancelled scan or a cancelled child screen
		// changes nothing.
		if (Activity.RESULT_OK == resultCode) {
			if (409 == requestCode) {
				if (data.hasExtra("barcoderesult")) {
					String barCodeValue = data.getStringExtra("barcoderesult");
					if (barCodeValue.contains("@06")) {
						String dbNames = barCodeValue.split("@06")[0];
						for (String locationName : mLocationList) {
							mLocationMap.get(locationName);
							PatrolPoint location = null;
							if (location != null && dbNames.equals(location.getDutyLocationId())) {
								edtSearch.setText(location.getDutyLocationName());
							}
						}
					}
				}
			} else if (280 == requestCode) {
				// Photo results are handed to the title bar, which handles them.
				titleBar.handlePhotoResult(data);
			} else if (12 == requestCode) {
				// The scanned text is read from the result extras under "barcoderesult".
				openCheckPointTaskList(data.getExtras().getString("barcoderesult"));
			}
			else if (ACTIVITY_CHECK_POINT_TASK_LIST == requestCode) {
				loadTodoLocations();
			} else if (ACTIVITY_PENDING_TASK_LIST == requestCode) {
				updateHeaderCount();
			}
		}
	}

	/**
	 * 摇一摇回调
	 */
	private ShakeBeaconScanner.BeaconClickListener onBeaconClickListener = new ShakeBeaconScanner.BeaconClickListener() {

		@Override
		public void onBeaconClick(String barCodeValue) {
			openCheckPointTaskList(barCodeValue);
		}
	};
	
	/**
	 * 跳转到地点任务列表界面
	 */
	private void openCheckPointTaskList(String barCodeValue){

        if(QPIApplication.sharedPreferences.getString("permission", "") != null && AppUtils.hasPermission("xiangmu")){
            if (barCodeValue.contains("@06")) {
                Intent intent = new Intent();
                intent.setClass(QPIListTodoTaskActivity.this, QPICheckPointTaskListActivity.class);
                intent.putExtra("CHECK_POINT_ID", barCodeValue);
                startActivityForResult(intent, ACTIVITY_CHECK_POINT_TASK_LIST);
            }
        }
	
	}
	
	/**
	 * Switches to the map tab only when this screen is hosted inside QPITodoMainActivity.
	 */
	public void onBtnRightClicked(View view) {
		if (getParent() instanceof QPITodoMainActivity) {
			(((QPITodoMainActivity) getParent())).startTabActivity(QPIMapTodoTaskActivity.class);
		}
	}

	/**
	 * Caches a row's views on the recycled row so getView can skip repeated findViewById calls.
	 */
	class ViewHolder {
		public LinearLayout llLocationInfo;
		public TextView txtLocationName;
		public TextView txtLocationTime;

	}
	/**
	 * The row tag holds the location name; the name is mapped back to its PatrolPoint and the ID
	 * is sent in the same "id@06" form a scanned code uses, as a view-only screen.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(QPIListTodoTaskActivity.this, QPICheckPointTaskListActivity.class);
			PatrolPoint location = mLocationMap.get((String)v.getTag(R.id.list_item_position));
			intent.putExtra("CHECK_POINT_ID", location.getDutyLocationId() + "@06");
            intent.putExtra("IS_SHOW_ONLY", true);
			startActivityForResult(intent, ACTIVITY_CHECK_POINT_TASK_LIST);
		}
	};
	public class TodoLocationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (null == mLocationList) {
				return 0;
			} else {
				if (!AppUtils.isEmpty(filterString)) {
					return filterList.size();
				}
				return mLocationList.size();
			}

		}

		@Override
		public Object getItem(int position) {
			if (null == mLocationList) {
				return null;
			} else {
				if (!AppUtils.isEmpty(filterString)) {
					return filterList.get(position);
				}
				return mLocationList.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			if (null == mLocationList) {
				return 0;
			} else {
				return position;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			if (convertView == null) {
				viewHolder = new ViewHolder();
				viewHolder.llLocationInfo = (LinearLayout) mInflater.inflate(R.layout.list_todo_list_item, null);
				viewHolder.txtLocationName = (TextView) viewHolder.llLocationInfo.findViewById(R.id.txt_location_name);
				viewHolder.txtLocationTime = (TextView) viewHolder.llLocationInfo.findViewById(R.id.txt_location_time);
				convertView = viewHolder.llLocationInfo;
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			String location = mLocationList.get(position);
			if (!AppUtils.isEmpty(filterString)) {
				location = filterList.get(position);
			}
			PatrolPoint qpiLocation = mLocationMap.get(location);
			// Tagging with the name rather than the position lets the shared click listener find
			// the location after filtering.
			viewHolder.llLocationInfo.setTag(R.id.list_item_position, location);
			viewHolder.llLocationInfo.setOnClickListener(itemClickListener);

			Date endTime = null;
			if (qpiLocation != null) {
				// The name is followed by its open-task count, for example "Lobby (3)".
				viewHolder.txtLocationName.setText(location + " (" + qpiLocation.getTaskQuantity() + ")");
				endTime = AppUtils.parseDate(qpiLocation.getEndTime(), "yyyy-MM-dd HH:mm:ss");
			}
			if (endTime != null) {
				// today is 23:59:59.999 of the current day and is captured before the calendar is
				// moved on to Sunday.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
				calendar.set(Calendar.MILLISECOND, 999);
				Date today = calendar.getTime(); 
				// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so this moves to the coming
				// Sunday at 23:59:59.999. On a Wednesday (4) it adds 4 days. On a Sunday (1) it
				// adds 0, so the week ends today.
				calendar.add(Calendar.DATE, (8 - calendar.get(Calendar.DAY_OF_WEEK)) % 7); 
				Date nextSunday = calendar.getTime(); 
				long durationToday = today.getTime() - endTime.getTime();
				long durationNextSunday = nextSunday.getTime() - endTime.getTime();
				// "Today" means an end time within the 24 hours before the end of today; an end
				// time of 10:00 today gives about 14 hours, so the label is shown in red.
				if (durationToday >= 0 && durationToday < 24 * 60 * 60 * 1000) {
					viewHolder.txtLocationTime.setText("今天");
					viewHolder.txtLocationTime.setTextColor(getResources().getColor(R.color.red));
				} else if (durationNextSunday >= 0 && durationNextSunday < 7 * 24 * 60 * 60 * 1000){
					viewHolder.txtLocationTime.setText("本周");
					viewHolder.txtLocationTime.setTextColor(getResources().getColor(R.color.black));
				} else {
					// Any later end time, and any end time outside both windows, is shown as a
					// date such as 2-digit month and day in yyyy-MM-dd form.
					viewHolder.txtLocationTime.setText(sdf.format(endTime));
					viewHolder.txtLocationTime.setTextColor(getResources().getColor(R.color.black));
				}
			} else {
				// Reached when the name has no map entry or the end time does not parse.
				viewHolder.txtLocationTime.setText("无结束时间");
				viewHolder.txtLocationTime.setTextColor(getResources().getColor(R.color.black));
			}
			return convertView;
		}
	}

	/**
	 * A negative count leaves the header label as it was.
	 */
	private void updateHeaderCount() {
		int size = loadProjectTaskListTool.countTaskInfoWithoutLocation();
		if (size >= 0) {

			TextView tvLocationName = (TextView) headview.findViewById(R.id.txt_location_name);
			tvLocationName.setText("未关联地点任务(" + (size) + ")");
		}
	}

	@SuppressLint("NewApi")
	public void loadTodoLocations() {
		new LoadLocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public class LoadLocationTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Results are built in task-local collections, so the background thread never touches the
		 * lists the adapter is reading.
		 */
		private List<String> locations = null;
		private Map<String, PatrolPoint> locationMap = null;
		@Override
		protected Boolean doInBackground(Void... params) {
			NoticeLogger.infoWithTag("", "start" + AppUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss:SSS"));
			locations = new ArrayList<String>();
			locationMap = new HashMap<String, PatrolPoint>();
			Cursor c = null;
			try {
				// 按结束时间升序排列
				String sql = "qpi_duty_location.userId='" + mUserId + "'";
				sql = sql + " AND qpi_task.userAccount = '" + mAccount.replace("'", "''") + "'";

				sql = sql + " AND qpi_task.taskFrom='0'";
				sql = sql + " AND qpi_task.status = '" + String.valueOf(1) + "'";
				sql = sql + " AND (qpi_task.taskCloseStatus NOT IN ( '1','2') OR qpi_task.taskCloseStatus IS NULL )";
				sql = sql + " AND qpi_task.sync NOT IN ( '3',  '4' )";
				// Ascending end time means the first row for each location carries its earliest
				// deadline, which is the one PatrolPoint keeps.
				String sortKey = "qpi_task.endTime asc";
				c = getContentResolver().query(QPIPhoneProvider.TASK_DUTY_LOCATION_URI, null, sql, null, sortKey);
				if (c == null) {
					// locations is already empty here, so onPostExecute still runs, clears the
					// list and broadcasts a count of 0.
					return false;
				}
				c.moveToFirst();
				while (!c.isAfterLast()) {
					String dutyLocationId = c.getString(c.getColumnIndex("dutyLocationId"));
					String dutyLocationName = c.getString(c.getColumnIndex("dutyLocationName"));
					String endTime = c.getString(c.getColumnIndex("endTime"));
					String taskDevicePatrAddrIds = c.getString(c.getColumnIndex("taskDevicePatrAddrIds"));
					// A trailing comma lets the last entry match too: "x,5@06" becomes "x,5@06,"
					// and contains ",5@06," for location 5.
					if (taskDevicePatrAddrIds != null && !taskDevicePatrAddrIds.endsWith(",")) {
						taskDevicePatrAddrIds += ",";
					}
					// Rows whose own location is listed in the task's comma-separated ID list are
					// skipped and not counted.
					if (taskDevicePatrAddrIds != null && taskDevicePatrAddrIds.contains("," + dutyLocationId + "@06,")) {
						c.moveToNext();
						continue;
					}
					// Grouping is by name, so two IDs with the same name merge and keep the first
					// row's ID and end time.
					if (!locations.contains(dutyLocationName)) {
						PatrolPoint location = new PatrolPoint();
						location.setDutyLocationId(dutyLocationId);
						location.setDutyLocationName(dutyLocationName);
						location.setTaskQuantity(1);
						location.setEndTime(endTime);
						locations.add(dutyLocationName);
						locationMap.put(dutyLocationName, location);
					} else {
						PatrolPoint location = locationMap.get(dutyLocationName);
						location.setTaskQuantity(location.getTaskQuantity() + 1);
						locationMap.put(dutyLocationName, location);
					}
					c.moveToNext();
				}
			} finally {
				if (c != null) {
					c.close();
				}

			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			NoticeLogger.infoWithTag("", "end" + AppUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss:SSS"));
			
			// The same list instance is refilled while the map is replaced, and the filter is
			// rebuilt before the adapter is notified.
			mLocationList.clear();
			mLocationList.addAll(locations);
			mLocationMap = locationMap;
			if (!AppUtils.isEmpty(filterString)) {
				rebuildFilterList();
			}
			mAdapter.notifyDataSetChanged();
			//广播待办任务的数量
			Intent intent = new Intent();
			intent.setAction("REFRESH_TASK_NUMBER_ACTION");
			// The broadcast count is the number of distinct locations, not the number of tasks.
			intent.putExtra("todoNum", locations.size());
			sendBroadcast(intent);
		}

	}

	private void registerReceivers() {

		// One action closes the title bar's right menu and the other reloads the locations.
		IntentFilter screenOnFilter = new IntentFilter();
		screenOnFilter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		screenOnFilter.addAction("REFRESH DATA ACTION");
		registerReceiver(mBroadcastReceiver, screenOnFilter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
				// Looked up again here if the field has not been set yet.
				if (titleBar == null) {
					titleBar = (TitleBar) findViewById(R.id.title_bar);
				}
				titleBar.closeRightMenu();
			} else if ("REFRESH DATA ACTION".equals(action)) {

				loadTodoLocations();

			}
		}
	};
}
