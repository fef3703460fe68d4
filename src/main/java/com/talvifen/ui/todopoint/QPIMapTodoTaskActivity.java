/*
 * Shows the user's open patrol tasks as colored pins on a Baidu map, with one pin per duty
 * location. Both onCreate and onResume call loadLocations, which empties the pin list and map and
 * then starts LocationLoadTask to query the task/duty-location content provider on a background
 * thread. When the task finishes, its onPostExecute swaps in the new collections, clears the
 * overlays and calls refreshMarkers. That method colors each pin from getMarkerLevel, which
 * compares the location's end date with the end of today, this week and this month. Tapping a pin
 * opens the task list filtered by its coordinates.
 */
package com.talvifen.ui.todopoint;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.model.PatrolPoint;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.QPIBottomMenuBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QPIMapTodoTaskActivity extends BaseActivity {
	MapView mMapView = null;
	BaiduMap mBaiduMap;

	/**
	 * Keyed by the LatLng built from each location's stored coordinates; refreshMarkers looks up a
	 * pin's PatrolPoint here to pick its color.
	 */
	private Map<LatLng, PatrolPoint> mlocationMap;
	/**
	 * Pin positions in query order (end time ascending), so the first entry is the location whose
	 * task ends earliest; refreshMarkers centers the map on it.
	 */
	private List<LatLng> mLocationList;
	private LayoutInflater mInflater;

	/**
	 * Levels returned by getMarkerLevel; 0 means none of these applies.
	 */
	public static final int TASK_TODAY = 1;
	public static final int TASK_THIS_WEEK = 2;
	public static final int TASK_THIS_MONTH = 3;

	/**
	 * Only the date part is parsed, so an end time becomes midnight at the start of its day; any
	 * text after the date is ignored by parse.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private QPIBottomMenuBar bottomMenuBar;

	private String mAccount;
	private TextView mTvTitle;
	
	private String taskFrom = "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Baidu SDK is initialized before setContentView inflates the MapView from the layout.
		SDKInitializer.initialize(getApplicationContext());
		
		Intent intent = getIntent();
		if (intent != null) {
			// When started through QPITodoMainActivity.startTabActivity this extra is "0".
			taskFrom = intent.getStringExtra("QPI TASK FROM EXTRA NAME");
		}
		setContentView(R.layout.activity_map_todo_task);
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(R.string.todo_map);
		}

		Button tvToList = (Button) findViewById(R.id.btnRight); //返回列表
		tvToList.setPadding(5, 5, 5, 5);
		tvToList.setBackgroundResource(R.drawable.btn_tolist);
		tvToList.setVisibility(View.VISIBLE);

		mInflater = getLayoutInflater();
		// Touches on the host's sliding menu are ignored while this map page is shown;
		// onBtnRightClicked turns them back on before switching to the list tab.
		QPITodoMainActivity.getSlidingMenuView().setIgnoreTouch(true);
		bottomMenuBar = (QPIBottomMenuBar) findViewById(R.id.bottomMenuBar);
		bottomMenuBar.setSlidingMenuView(QPITodoMainActivity
				.getSlidingMenuView());
		bottomMenuBar.disableFilterButton();
		bottomMenuBar.disableCameraButton();

		initMap();

		mAccount = com.selnedor.util.AppUtils.getStringPref(this,
				"userAccount", "");
		// loadLocations only starts the background query, so this refreshMarkers call sees the
		// just-emptied list and adds no pins; pins appear when the task finishes.
		loadLocations();
		refreshMarkers();
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	public void onBtnRightClicked(View v) {
		// Only acts when this activity is a child of QPITodoMainActivity's ActivityGroup;
		// otherwise the button does nothing.
		if (getParent() instanceof QPITodoMainActivity) {
			QPITodoMainActivity.getSlidingMenuView().setIgnoreTouch(false);
			((QPITodoMainActivity) getParent())
					.startTabActivity(QPIListTodoTaskActivity.class);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		//在activity执行onResume时必须调用mMapView. onResume ()
		mMapView.onResume();
		// Reloads on every resume so the pins reflect task changes made on other screens.
		loadLocations();
		refreshMarkers();
	}

	@Override
	protected void onPause() {
		super.onPause();
		//在activity执行onPause时必须调用mMapView. onPause ()
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//在activity执行onDestroy时必须调用mMapView.onDestroy()
		mMapView.onDestroy();
	}

	public void initMap() {
		mMapView = (MapView) findViewById(R.id.bmapView);
		//获取地图控制器
		mBaiduMap = mMapView.getMap();
		//定义地图状态
		MapStatus.Builder builder = new MapStatus.Builder();
		//设定中心点坐标
		builder.target(new LatLng(23.28, 113.26));
		
		// Initial center and zoom are shown until the loaded locations recenter the map.
		builder.zoom(15);
		//设置地图状态

		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(builder.build());
		//改变地图状态
		mBaiduMap.animateMapStatus(mMapStatusUpdate);

		// 隐藏缩放控件
		View zoom = null;
		// The zoom controls are found by type among the MapView's children, so their position
		// among the children does not matter.
		int count = mMapView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				zoom = child;
				break;
			}
		}
		zoom.setVisibility(View.GONE);
		
		// This removal and the padding below work by child position, so they depend on the child
		// order the map SDK creates; after removing index 1, every later child shifts down by one.
		mMapView.removeViewAt(1);  
		
		View view = mMapView.getChildAt(2);
		// setPadding takes pixels, so 50 pixels are added to the bottom padding of the view now at
		// index 2.
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom() + 50);
	}

	public void loadLocations() {
		// New empty containers are assigned before the task starts; the task fills its own
		// collections and replaces these only when it finishes.
		mLocationList = new ArrayList<LatLng>();
		mlocationMap = new HashMap<LatLng, PatrolPoint>();
		new LocationLoadTask().execute();
	}

	public void refreshMarkers() {

		for (LatLng ll : mLocationList) {
			LatLng point = ll;
			// Red is the default, so level 0 (no end time, an unparsable one, or one after the end
			// of the month) is drawn the same as TASK_TODAY.
			int resId = R.drawable.map_nail_red_large;
			int markerLevel = getMarkerLevel(mlocationMap.get(ll));
			switch (markerLevel) {
			case QPIMapTodoTaskActivity.TASK_THIS_MONTH:
				resId = R.drawable.map_nail_green_large;
				break;
			case QPIMapTodoTaskActivity.TASK_THIS_WEEK:
				resId = R.drawable.map_nail_yellow_large;
				break;

			case QPIMapTodoTaskActivity.TASK_TODAY:
				resId = R.drawable.map_nail_red_large;
				break;
			}
			BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(resId);
			MarkerOptions option = new MarkerOptions().position(point).icon(bitmap);
			mBaiduMap.addOverlay(option);
			// There is one map-wide listener, so setting it inside the loop just registers the
			// same object again.
			mBaiduMap.setOnMarkerClickListener(mapMarkerClickListener);
		}
		//定义地图状态
		MapStatus.Builder mapStatusBuilder = new MapStatus.Builder();
		// The camera is pointed at the earliest-ending location only when at least one pin exists.
		if (mLocationList != null && mLocationList.size() > 0) {
			mapStatusBuilder.target(mLocationList.get(0));
		}

		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mapStatusBuilder.build());
		//改变地图状态
		mBaiduMap.animateMapStatus(mMapStatusUpdate);
	}

	/**
	 * 根据结束时间计算地图标注级别
	 * 
	 * @param point
	 *            PatrolPoint
	 */
	public int getMarkerLevel(PatrolPoint point) {
		// Stays 0 unless one of the three date bounds below matches.
		int markerLevel = 0;
		try {
			String endTime = point.getEndTime();
			if (!AppUtils.isEmpty(endTime)) {

				Calendar calendar = Calendar.getInstance();
				// Today's bound is today at 23:59:59 local time.
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
				// 今日最后的时分秒
				Date today = calendar.getTime();
				// 移到本周最后一天
				calendar.add(Calendar.DAY_OF_MONTH, (Calendar.SUNDAY
						+ Calendar.SATURDAY - calendar.get(Calendar.DAY_OF_WEEK)) % 7);
				// 本周最后的时分秒
				Date week = calendar.getTime();
				// 下月第一天
				calendar.add(Calendar.MONTH, 1);
				// (SUNDAY + SATURDAY - dayOfWeek) % 7 is (8 - dayOfWeek) % 7, which moves forward
				// to Sunday: from Wednesday (4) it adds 4, and from Sunday (1) it adds 0. Adding a
				// month to that Sunday, setting day 1 and stepping back a day then gives the last
				// day of the month the Sunday falls in.
				calendar.set(Calendar.DATE, 1);
				// 本月最后一天
				calendar.add(Calendar.DATE, -1);
				// 本月最后的时分秒
				Date month = calendar.getTime();

				// 本日及之前，返回"1"
				if (dateFormat.parse(endTime).before(today)) {
					// Because parse yields midnight, an end date equal to today, or any past date,
					// is before 23:59:59 today and gets TASK_TODAY.
					markerLevel = QPIMapTodoTaskActivity.TASK_TODAY;
				} else if (dateFormat.parse(endTime).before(week)) {
					// 本日之后至本周末，返回"2"
					markerLevel = QPIMapTodoTaskActivity.TASK_THIS_WEEK;
				} else if (dateFormat.parse(endTime).before(month)) {
					// 本周之后至本月末，返回"3"
					markerLevel = QPIMapTodoTaskActivity.TASK_THIS_MONTH;
				}
			}
		} catch (ParseException e1) {
			// An unparsable end time leaves the level at 0, so the pin keeps the red default.
			e1.printStackTrace();
		}
		return markerLevel;
	}

	private OnMarkerClickListener mapMarkerClickListener = new OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker mark) {
			Intent mIntent = new Intent(QPIMapTodoTaskActivity.this, QPIListTodoTaskActivity.class);
			// The list screen receives activity type 255 plus the tapped pin's latitude and
			// longitude.
			mIntent.putExtra("QPI ACTIVITY TYPE EXTRA NAME", 255);
			LatLng p = mark.getPosition();
			mIntent.putExtra("latitude", p.latitude);
			mIntent.putExtra("longitude", p.longitude);
			startActivity(mIntent);
			return false;
		}
	};

	/**
	 * Fills private collections on a background thread and hands them to the activity fields only
	 * in onPostExecute, so refreshMarkers never iterates a list while it is being filled.
	 */
	private class LocationLoadTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Holds duty location names, not ids; the first row for a name creates its PatrolPoint,
		 * and later rows with that name only raise its task count.
		 */
		private Set<String> locationIdList = null;
		private Map<LatLng, PatrolPoint> locationMap = null;
		private List<LatLng> locationList = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			locationIdList = new HashSet<String>();
			locationList = new ArrayList<LatLng>();
			locationMap = new HashMap<LatLng, PatrolPoint>();
			String userId = QPIApplication.getPreference("userId", "");
			String userAccount = QPIApplication.getPreference("userAccount", "");
			String selection = "qpi_duty_location.userId='" + userId + "'";
			
			// Single quotes in the account are doubled to fit the SQL string literal. Rows must
			// also have taskFrom '0' and status '1', a close status other than '1' or '2' (or
			// null), and a sync value other than '3' or '4'.
			selection = selection + " AND qpi_task.userAccount = '" + userAccount.replace("'", "''") + "'"
					+ " AND qpi_task.taskFrom='0'"
					+ " AND qpi_task.status = '" + String.valueOf(1) + "'"
					+ " AND (qpi_task.taskCloseStatus NOT IN ( '1','2') OR qpi_task.taskCloseStatus IS NULL )"
					+ " AND qpi_task.sync NOT IN ( '3',  '4' )";
			// Sorting by ascending end time means the first row for each name carries that
			// location's earliest end time, which decides its pin color.
			String sortOrder = "qpi_task." + "endTime" + " asc";
			
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.TASK_DUTY_LOCATION_URI, null,
					selection, null, sortOrder);
			if (cursor != null) {
				try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						String dutyLocationId = cursor.getString(cursor.getColumnIndex("dutyLocationId"));
						String dutyLocationName = cursor.getString(cursor.getColumnIndex("dutyLocationName"));
						String latitude = cursor.getString(cursor.getColumnIndex("latitude"));
						String longitude = cursor.getString(cursor.getColumnIndex("longitude"));
						String endTime = cursor.getString(cursor.getColumnIndex("endTime"));
						String addrIds = cursor.getString(cursor.getColumnIndex("taskDevicePatrAddrIds"));
						// Rows whose taskDevicePatrAddrIds contains the location id in the form
						// ",id@06," are neither added nor counted; the match needs a comma on both
						// sides.
						if (addrIds != null && addrIds.contains("," + dutyLocationId + "@06,"))
						{
							cursor.moveToNext();
							continue;
						}
						if (!locationIdList.contains(dutyLocationName)) {
							PatrolPoint dutyLocation = new PatrolPoint();
							dutyLocation.setDutyLocationId(dutyLocationId);
							dutyLocation.setDutyLocationName(dutyLocationName);
							dutyLocation.setLatitude(latitude);
							dutyLocation.setLongitude(longitude);
							dutyLocation.setTaskQuantity(1);
							dutyLocation.setEndTime(endTime);
							// A location without both coordinates is still recorded as seen by
							// name but gets no pin, so its later rows find no map entry and add no
							// count.
							if (!AppUtils.isEmpty(latitude) && !AppUtils.isEmpty(longitude)) {
								LatLng geoPoint = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
								locationList.add(geoPoint);
								locationMap.put(geoPoint, dutyLocation);
							}
							locationIdList.add(dutyLocationName);
						} else {
							if (!AppUtils.isEmpty(latitude) && !AppUtils.isEmpty(longitude)) {
								LatLng geoPoint = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
								PatrolPoint dutyLocation = locationMap.get(geoPoint);
								if (dutyLocation != null) {
									// The count rises only when the map already holds a
									// PatrolPoint for exactly these coordinates.
									dutyLocation.setTaskQuantity(dutyLocation.getTaskQuantity() + 1);
									locationMap.put(geoPoint, dutyLocation);
								}
							}
						}
						cursor.moveToNext();
					}
					cursor.close();
				} else {
					cursor.close();
					return false;
				}
				} finally {
					cursor.close();
				}
			} else {
				// With a null cursor the collections stay empty, and the map is likewise cleared.
				return false;
			}

			// applyResult does not branch on the result, so false and null both lead to the swap
			// and redraw.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			applyResult(result);
		}

		protected void applyResult(Boolean result) {
			super.onPostExecute(result);
			mLocationList = locationList;
			mlocationMap = locationMap;
			// Clearing before the redraw keeps pins from piling up on each resume.
			mBaiduMap.clear();
			refreshMarkers();
		};
	}
}
