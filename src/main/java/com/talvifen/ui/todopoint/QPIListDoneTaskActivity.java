/*
 * Shows a searchable list of patrol locations scanned today that have tasks for the stored user
 * account, each with a task count and a scan time. onCreate builds the views and starts
 * LoadLocationTask. That task reads today's scans off the UI thread, queries the task/location
 * provider, and groups matching rows by location name. onPostExecute hands the results to
 * mLocationList and mLocationMap, which LocationAdapter reads, while the search box keeps
 * filterString and filterList in step. Tapping a row opens the check point task list in show-only,
 * done-task mode, and a receiver registered in onResume and unregistered in onPause closes the
 * title bar's right menu.
 */
package com.talvifen.ui.todopoint;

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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.model.ScanRecord;
import com.talvifen.model.PatrolPoint;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.checkpoint.QPICheckPointTaskListActivity;
import com.talvifen.ui.customviews.QPIBottomMenuBar;
import com.talvifen.ui.customviews.TitleBar;
import com.talvifen.util.AppUtils;
import com.talvifen.util.checkpoint.TaskLocationDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class QPIListDoneTaskActivity extends BaseActivity {
	public static final int ACTIVITY_NORMAL 			= 254;
	public static final int ACTIVITY_SELECT_LOCATION 	= 255;

	private TitleBar titleBar;
	private QPIBottomMenuBar bottomMenuBar;
	
	private ListView listTodo;
	private LayoutInflater mInflater;

	/**
	 * Location names the adapter shows. onPostExecute refills this list from a HashSet, so the
	 * order follows set iteration and is not sorted.
	 */
	private List<String> mLocationList;
	/**
	 * Keyed by location name. getView and itemClickListener look up rows here by the name stored
	 * in each row's tag.
	 */
	private Map<String, PatrolPoint> mLocationMap;
	private BaseAdapter mAdapter;
	private TextView mTvTitle;
	private String mAccount;

	private EditText edtSearch;
	/**
	 * While this is non-empty, getCount, getItem and getView read filterList instead of
	 * mLocationList.
	 */
	private String filterString;
	private List<String> filterList;
	private ImageButton imgBtnFilter;
	
	private LatLng mLatlng;
	private TaskLocationDao checkPointUtil;

	private int activityType = ACTIVITY_NORMAL;

	private String taskFrom = "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_todo_task);
		// Must be created before initViews, because initViews starts LoadLocationTask, which calls
		// getTodayScans on it.
		checkPointUtil = new TaskLocationDao(this);
		initViews();
	}

	// 初始化控件
	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setSlidingMenuView(QPITodoMainActivity.getSlidingMenuView());
		
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(R.string.done_place);
		}
		
		mInflater = getLayoutInflater();

		QPITodoMainActivity.getSlidingMenuView().setIgnoreTouch(false);
		bottomMenuBar = (QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);
		bottomMenuBar.setFilterContext(getParent());
		bottomMenuBar.setSlidingMenuView(QPITodoMainActivity.getSlidingMenuView());
		bottomMenuBar.setNeedSetBtnFilter(false);
		imgBtnFilter = (ImageButton) findViewById(R.id.imgbtn_filter);
		imgBtnFilter.setImageResource(R.drawable.task_list_scan);
		imgBtnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentCapture = new Intent(QPIListDoneTaskActivity.this,
						CaptureActivity.class);
				startActivityForResult(intentCapture, 12);
				// Applies the slide animation to the parent activity when this one is embedded in
				// one, and to itself otherwise.
				if(getParent() == null) {
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left) ;
				} else {
					getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		
		listTodo = (ListView) findViewById(R.id.lst_todo_task);
		mLocationMap = new HashMap<String, PatrolPoint>();
		mLocationList = new ArrayList<String>();
		mAdapter = new LocationAdapter();
		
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
				// Clearing the text makes the adapter fall back to mLocationList, so no rebuild is
				// needed. Otherwise filterList is rebuilt before notifying, so the count and the
				// rows agree.
				if (AppUtils.isEmpty(filterString)) {
					mAdapter.notifyDataSetChanged();
				} else {
					rebuildFilterList();
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		mAccount = com.selnedor.util.AppUtils.getStringPref(this, "userAccount", "");
		// Runs after the adapter is attached, so the list shows empty until onPostExecute fills
		// it.
		new LoadLocationTask().execute();
	}

	/**
	 * Case-insensitive substring match that keeps mLocationList order; for example, the filter
	 * "ab" keeps "Gate AB-1". It must be rerun whenever mLocationList or filterString changes.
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
		// Paired with the unregister in onPause, so the receiver is registered only while the
		// activity is in the foreground.
		registerActionReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(QPIListDoneTaskActivity.this, QPICheckPointTaskListActivity.class);
			// The tag holds the location name set in getView, and the map turns it into the
			// PatrolPoint whose id is passed on.
			intent.putExtra("CHECK_POINT_ID", mLocationMap.get((String)v.getTag(R.id.list_item_position)).getDutyLocationId());
			intent.putExtra("IS_SHOW_ONLY", true);
			intent.putExtra("IS_DONE_TASK", true);
			startActivity(intent);
		}
	};

	public class LocationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (mLocationList == null) {
				return 0;
			}
			// Picks the same source list as getView, so positions match the rows drawn.
			if (!AppUtils.isEmpty(filterString)) {
				return filterList.size();
			} else {
				return mLocationList.size();
			}
		}

		@Override
		public Object getItem(int position) {
			if (mLocationList == null) {
				return null;
			}
			if (!AppUtils.isEmpty(filterString)) {
				return filterList.get(position);
			} else {
				return mLocationList.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// View-holder pattern: inflate and find child views once, then reuse them through the
			// tag on recycled rows.
			if (convertView == null) {
				holder = new ViewHolder();
				holder.llLocationInfo = (LinearLayout) mInflater.inflate(R.layout.list_todo_list_item, null);
				holder.txtLocationName = (TextView) holder.llLocationInfo.findViewById(R.id.txt_location_name);
				holder.txtLocationTime = (TextView) holder.llLocationInfo.findViewById(R.id.txt_location_time);
				convertView = holder.llLocationInfo;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			String location = mLocationList.get(position);
			// When a filter is active, the name comes from filterList at this position, matching
			// getCount.
			if (!AppUtils.isEmpty(filterString)) {
				location = filterList.get(position);
			}

			PatrolPoint locationInfo = mLocationMap.get(location);

			// Stored on the row's root view because that view carries the click listener that
			// reads it back.
			holder.llLocationInfo.setTag(R.id.list_item_position, location);
			holder.llLocationInfo.setOnClickListener(itemClickListener);
			// For example, a location with three matching tasks shows as "North Gate (3)".
			holder.txtLocationName.setText(location + " (" + locationInfo.getTaskQuantity() + ")");
			String time = locationInfo.getScanTime();
			// Takes the characters at indexes 10 through 15, so the scan time needs at least 16
			// characters. For a value shaped like yyyy-MM-dd HH:mm:ss, this gives a space followed
			// by HH:mm.
			holder.txtLocationTime.setText(time.substring(10, 16));
			return convertView;
		}
	}
	
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	class ViewHolder {
		public LinearLayout llLocationInfo;
		public TextView txtLocationName;
		public TextView txtLocationTime;
	}

	private void registerActionReceiver() {
		IntentFilter filter = new IntentFilter();
		// These action strings must match the senders' strings exactly, spaces included.
		filter.addAction("CLOSE RIGHT BAR BROADCAST ACTION");
		filter.addAction("REFRESH DATA ACTION");
		registerReceiver(mBroadcastReceiver, filter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)) {
				if (titleBar == null) {
					titleBar = (TitleBar) findViewById(R.id.title_bar);
				}
				titleBar.closeRightMenu();
			} else if ("REFRESH DATA ACTION".equals(action)) {

			}
		}
	};

	private class LoadLocationTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Results are built in these fields off the UI thread and handed over only in
		 * onPostExecute, so the adapter never reads a half-built list.
		 */
		private Set<String> locationList = null;
		private Map<String, PatrolPoint> locationMap = null;
		/**
		 * Maps check point id to scan time. A later scan of the same id overwrites an earlier one.
		 */
		private Map<String, String> scanTimeMap = null;
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = null;
			locationList = new HashSet<String>();
			locationMap = new HashMap<String, PatrolPoint>();
			scanTimeMap = new HashMap<String, String>();
			List<ScanRecord> scans = checkPointUtil.getTodayScans();
			// With no scans, the sets stay empty, so onPostExecute clears the list on screen.
			if (scans == null || scans.size() == 0) {
				result = false;
			} else {
				StringBuffer scanLocationBuffer = new StringBuffer();
				List<String> scanLocationIds = new ArrayList<String>();
				for (ScanRecord scan : scans) {
					scanTimeMap.put(scan.getCheckPointId(), scan.getScanTime());
					// one bound placeholder per scanned location
					if (scanLocationBuffer.length() > 0) {
						scanLocationBuffer.append(",");
					}
					scanLocationBuffer.append("?");
					scanLocationIds.add(String.valueOf(scan.getCheckPointId()));
				}
				String taskUserId = QPIApplication.getPreference("userId", "");
				String mAccount = QPIApplication.getPreference("userAccount", "");
				// Argument order must follow the placeholder order: userId, then each scanned id,
				// then the account. With two scans, the selection holds IN (?,?) and four
				// arguments are passed.
				List<String> selectionArgs = new ArrayList<String>();
				selectionArgs.add(String.valueOf(taskUserId));
				selectionArgs.addAll(scanLocationIds);
				selectionArgs.add(String.valueOf(mAccount));
				String selection = "qpi_duty_location.userId=? AND qpi_duty_location.dutyLocationId IN (";
				selection += scanLocationBuffer.toString() + ")";
				selection += " AND qpi_task.userAccount = ?";
				selection += " AND qpi_task.taskFrom='0'";
				selection += " AND qpi_task.status IN ( '1' , '3' )";
				selection += " AND (qpi_task.taskCloseStatus NOT IN ( '1','2') OR qpi_task.taskCloseStatus IS NULL )";
				String sortOrder = "qpi_task.status ASC, qpi_task.endTime asc" ; 
				Cursor cursor = getContentResolver().query(QPIPhoneProvider.TASK_DUTY_LOCATION_URI, null, selection,
						selectionArgs.toArray(new String[selectionArgs.size()]), sortOrder);
				// A null or empty cursor leaves the empty collections, which clears the list just
				// as having no scans does.
				if (cursor == null) {
					result = false;
				} else if (cursor.getCount() <= 0) {
					cursor.close();
					result = false;
				} else {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						String lId = cursor.getString(cursor.getColumnIndex("dutyLocationId"));
						String lName = cursor.getString(cursor.getColumnIndex("dutyLocationName"));
						// A row counts only if its taskDevicePatrAddrIds contains "," + id +
						// "@06,"; for example, id 17 needs ",17@06," in that string.
						String taskLocationPath = "," + lId;
						String taskLocations = cursor.getString(cursor.getColumnIndex("taskDevicePatrAddrIds"));
						if (taskLocations.contains(taskLocationPath + "@06,")) {
							// Groups by name, not id. The first row creates a PatrolPoint with
							// quantity 1 and its scan time, and each later row with the same name
							// adds 1. When two ids share a name, the first id is kept.
							if (!locationList.contains(lName)) {
								PatrolPoint location = new PatrolPoint();
								location.setDutyLocationId(lId);
								location.setDutyLocationName(lName);
								location.setTaskQuantity(1);
								location.setScanTime(scanTimeMap.get(lId));
								
								locationList.add(lName);
								locationMap.put(lName, location);
							} else {
								PatrolPoint task = locationMap.get(lName);
								task.setTaskQuantity(task.getTaskQuantity() + 1);
								locationMap.put(lName, task);
							}
						}
						cursor.moveToNext();
					}
					cursor.close();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the UI thread and refills the existing list in place, so the adapter keeps
			// the same reference. The filter is rebuilt before notifying so filterList reflects
			// the new names.
			mLocationList.clear();
			mLocationList.addAll(locationList);
			if (!AppUtils.isEmpty(filterString)) {
				rebuildFilterList();
			}
			// The map is swapped wholesale, so every name in mLocationList has an entry for
			// getView and the click listener.
			mLocationMap = locationMap;
			mAdapter.notifyDataSetChanged();
		}
		
	}
}
