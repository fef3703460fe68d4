/*
 * Shows one day of check-point scan records on a Baidu map as pins joined by a red line, and lets
 * the user pick another day. onCreate initialises the SDK, the header and the map, then loadTraces
 * starts TraceQueryTask. The task reads records for a time range from TaskLocationDao in the
 * background, then clears the map and calls drawTraces on the UI thread. Marker taps find the
 * record by coordinate and fill an info window from the content provider. The picked day lives in
 * the static queryDate, so later instances of this screen in the same process reuse it.
 */
package com.talvifen.attendance.ui;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.talvifen.activitys.BaseActivity;
import com.talvifen.model.ScanRecord;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.checkpoint.TaskLocationDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 考勤轨迹界面类<br>
 * 功能：查询并展示所选日期的考勤轨迹，默认为当天数据
 */
public class QPIAttendanceTraceActivity extends BaseActivity implements
		View.OnClickListener {

	BaiduMap mBaiduMap;
	MapView mMapView = null;

	/**
	 * Last info-window view inflated by a marker tap; traceListener hides the window only once one
	 * exists.
	 */
	View traceView;

	/**
	 * Replaced wholesale by each query; drawTraces then removes every record without coordinates,
	 * so findTraceAt only searches located records.
	 */
	private List<ScanRecord> traceList;

	private LayoutInflater mInflater;

	private ProgressDialog progressDialog;

	/**
	 * Builds the query bounds, e.g. midnight becomes "yyyy-MM-dd 00:00:00".
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
	/**
	 * Parses the picked date string into queryDate.
	 */
	private SimpleDateFormat formatyMd = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);

	/** 用于查询日期 */
	public static Date queryDate = null;
	
	/**
	 * Formats the day shown after the title text.
	 */
	private SimpleDateFormat formatMd = new SimpleDateFormat("MM-dd",Locale.CHINA);
	
	private TextView mTvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the layout holds the MapView.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_qpiattendance_trace);

		traceList = new ArrayList<ScanRecord>();
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			// A queryDate left by an earlier pick is shown in the title, and the query below uses
			// it too.
			if (queryDate == null) {
				mTvTitle.setText(R.string.sign_trace);
			} else {
				mTvTitle.setText(getResources().getString(R.string.sign_trace) + 
						"(" + formatMd.format(queryDate) + ")");
			}
		}
		
		Button btnMid = (Button) findViewById(R.id.btnMid);
		btnMid.setBackgroundResource(R.drawable.icon_trace_time);
		btnMid.setVisibility(View.VISIBLE);
		btnMid.setOnClickListener(this);
		
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.icon_trace_switch);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);

		mInflater = getLayoutInflater();

		initMap();
		loadTraces();
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The MapView gets each lifecycle call after the activity's own.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	private void initProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("获取数据");
		progressDialog.setMessage("请稍候···");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
	}

	/**
	 * 初始化地图
	 */
	public void initMap() {
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		MapStatus.Builder builder = new MapStatus.Builder();
		// Fixed start centre at zoom 17, shown until drawTraces re-centres on the first record.
		LatLng ll = new LatLng(23.28, 113.26);
		builder.target(ll);
		builder.zoom(17.0f);
		MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(builder
				.build());
		mBaiduMap.animateMapStatus(msu);
		// 设置地图放缩按钮不可见
		int cnt = mMapView.getChildCount();
		// Finds the first ZoomControls child of the MapView.
		View zoom = null;
		for (int i = 0; i < cnt; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				zoom = child;
				break;
			}
		}
		zoom.setVisibility(View.GONE);
		mMapView.removeViewAt(1);
	}

	/**
	 * 加载轨迹
	 */
	public void loadTraces() {
		// Each call starts a new task; results are drawn only after the map is cleared in
		// onPostExecute.
		new TraceQueryTask().execute();
	}

	/**
	 * 根据考勤轨迹绘制地图覆盖物
	 */
	public void drawTraces() {
		LatLng curLocation;
		List<LatLng> overlayerOptions = new ArrayList<LatLng>();
		// The loop runs over a copy because it removes coordinate-less records from traceList.
		// Removing from the list being iterated would throw ConcurrentModificationException.
		List<ScanRecord> traceCopyList = new ArrayList<ScanRecord>(traceList);
		BitmapDescriptor startBitmap, endBitmap;
		MarkerOptions option;
		int resId;
		float rotate, anchor;
		for (ScanRecord info : traceCopyList) {
			// 跳过无坐标的轨迹信息
			if (AppUtils.isEmpty(info.getScanLatitude())
					|| AppUtils.isEmpty(info.getScanLongitude())) {
				traceList.remove(info);
				continue;
			}

			// Coordinates are stored as strings and parsed here; only non-empty values reach this
			// line.
			curLocation = new LatLng(Double.parseDouble(info.getScanLatitude()),
					Double.parseDouble(info.getScanLongitude()));
			overlayerOptions.add(curLocation);

			// 根据打卡类型选用不同图标
			resId = R.drawable.map_pin_sign;
			// Locus types 1, 2, 3 and 7 choose their own pin. Any other or non-numeric value keeps
			// the sign pin. Start and end points later replace the pin with a nail.
			if (!AppUtils.isEmpty(info.getLocusType())) {
				try {
					switch (Integer.parseInt(info.getLocusType())) {
					case 1:
						resId = R.drawable.map_pin_sign;
						break;
					case 2:
						resId = R.drawable.map_pin_maintain;
						break;
					case 3:
						resId = R.drawable.map_pin_scan;
						break;
					case 7:
						resId = R.drawable.map_pin_equip;
						break;
					default:
						break;
					}
				} catch (NumberFormatException e) {
				}
			}

			// 处理起点覆盖物/终点覆盖物/中间覆盖物
			if (traceList.indexOf(info) == 0) {
				startBitmap = BitmapDescriptorFactory
						.fromResource(R.drawable.map_trace_start);
				option = new MarkerOptions().position(curLocation).anchor(0.2f, 1)
						.icon(startBitmap);
				mBaiduMap.addOverlay(option);
				rotate = 0;
				anchor = 1;
				resId = R.drawable.map_nail_blue;
			} else if (traceList.indexOf(info) == traceList.size() - 1) {
				endBitmap = BitmapDescriptorFactory
						.fromResource(R.drawable.map_trace_end);
				option = new MarkerOptions().position(curLocation).anchor(0.2f, 1)
						.icon(endBitmap);
				mBaiduMap.addOverlay(option);
				rotate = 0;
				anchor = 1;
				resId = R.drawable.map_nail_red;
			} else {
				// Not the last index here, so curIndex + 1 is in range.
				int curIndex = traceList.indexOf(info);
				// 跳过无坐标的轨迹点
				ScanRecord nextInfo = traceList.get(curIndex + 1);
				// Skips ahead past records with no coordinates. If none with coordinates remain,
				// nextInfo becomes null and this point is drawn as the end.
				while (nextInfo != null
						&& (AppUtils.isEmpty(nextInfo.getScanLatitude()) || AppUtils
								.isEmpty(nextInfo.getScanLongitude()))) {
					curIndex = curIndex + 1;
					if (curIndex <= traceList.size() - 1) {
						nextInfo = traceList.get(curIndex);
					} else {
						nextInfo = null;
						break;
					}
				}

				if (nextInfo != null) {
					LatLng nextLocation = new LatLng(Double.parseDouble(nextInfo
							.getScanLatitude()), Double.parseDouble(nextInfo
							.getScanLongitude()));
					// dX is the eastward step to the next point; dY is the southward step, since
					// latitude grows north.
					double dX = nextLocation.longitude - curLocation.longitude;
					double dY = curLocation.latitude - nextLocation.latitude;

					// 计算指向下一个点的旋转角度
					if (dY == 0) {
						if (dX > 0) {
							rotate = 90;
						} else {
							rotate = 270;
						}
					} else if (dX == 0) {
						if (dY > 0) {
							rotate = 0;
						} else {
							rotate = 180;
						}
					} else {
						// Example: dX = 1, dY = 1 gives atan(1) = 45, plus 360 = 405. dX = 1, dY =
						// -1 gives -45 + 180 = 135.
						rotate = (float) (Math.atan(dX / dY) * (180 / Math.PI));
						if (dY > 0) {
							if (!(dX < 0)) {
								rotate += 360;
							}
						} else if (dY < 0) {
							rotate += 180;
						}
					}
					// Middle nails are centred. Their anchor y of 0.5 is what tells the click
					// handler they are not start or end markers.
					anchor = 0.5f;
				} else {
					endBitmap = BitmapDescriptorFactory
							.fromResource(R.drawable.map_trace_end);
					option = new MarkerOptions().position(curLocation)
							.anchor(0.2f, 1).icon(endBitmap);
					mBaiduMap.addOverlay(option);
					rotate = 0;
					anchor = 1;
					resId = R.drawable.map_nail_red;
				}
			}

			// One marker per located record, in addition to the start or end flag added above.
			BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(resId);
			option = new MarkerOptions().position(curLocation)
					.anchor(0.5f, anchor).rotate(rotate).icon(bitmap);
			mBaiduMap.addOverlay(option);

			// The listener is registered inside the loop, once per drawn record.
			mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					LatLng ll = marker.getPosition();
					int markerLayout;
					// Start and end flags and nails all use anchor y 1, so they get the start
					// layout; middle nails get the other one.
					if (marker.getAnchorY() == 1) {
						markerLayout = R.layout.view_trace_point_start;
					} else {
						markerLayout = R.layout.view_trace_point;
					}

					traceView = mInflater.inflate(markerLayout, null);
					TextView infoTv = (TextView) traceView
							.findViewById(R.id.txt_trace_point_content);
					TextView infoTv1 = (TextView) traceView
							.findViewById(R.id.txt_trace_point_content1);
					String showInfo = null;

					// Uses exact equality of the parsed doubles, so the first record at the tapped
					// position is shown.
					ScanRecord info = findTraceAt(ll);
					if (info != null) {
						// The ids are kept as fallbacks when no provider row matches.
						String projectName = info.getProjectId();
						String pointName = info.getCheckPointId();
						// Types other than 1 and 3, including 0 from parseLocusType, leave
						// showInfo null, so no window is shown.
						switch (parseLocusType(info.getLocusType())) {
						case 1:
							String selection = "projectId = '" + info.getProjectId()
									+ "'";
							Cursor cursor = getContentResolver().query(
									QPIPhoneProvider.PROJECT_TABLE_URI, null,
									selection, 
									null, null);
							if (cursor != null) {
								if (cursor.moveToFirst()) {
									// Only the first matching project row is used.
									projectName = cursor.getString(cursor
											.getColumnIndex("projectName"));
								}
							}
							if (cursor != null) {
								cursor.close();
							}
							showInfo = "签到时间：\n" + info.getScanTime() + "\n签到项目：\n"
									+ projectName;
							break;
						case 3:
							String selection1 = "projectId = '" + info.getProjectId()
									+ "'";
							Cursor cursor1 = getContentResolver().query(
									QPIPhoneProvider.PROJECT_TABLE_URI, null,
									selection1, 
									null, null);
							if (cursor1 != null) {
								if (cursor1.moveToFirst()) {
									projectName = cursor1.getString(cursor1
											.getColumnIndex("projectName"));
								}
							}
							if (cursor1 != null) {
								cursor1.close();
							}

							// Looks up the check point name by its id in the equipment route
							// table.
							String selection2 = "devicePartrolId = '"
									+ info.getCheckPointId() + "'";
							Cursor cursor2 = getContentResolver().query(
									QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI,
									null, selection2, null, null);
							if (cursor2 != null) {
								if (cursor2.moveToFirst()) {
									pointName = cursor2
											.getString(cursor2
													.getColumnIndex("devicePartrolName"));
								}
							}
							if (cursor2 != null) {
								cursor2.close();
							}
							showInfo = "扫描时间：\n" + info.getScanTime() + "\n扫描地点：\n"
									+ pointName + "\n扫描项目：\n" + projectName;
							break;
						default:
							break;
						}

						infoTv.setText(showInfo);
						infoTv1.setText(showInfo);
						// Tapping the info window hides it again.
						traceView.setOnClickListener(traceListener);
						InfoWindow infoWin = new InfoWindow(traceView, ll, 0);
						if (!AppUtils.isEmpty(showInfo)) {
							mBaiduMap.showInfoWindow(infoWin);
						}
					}
					return false;
				}
			});

		}

		// 绘制连线
		if (overlayerOptions.size() > 1) {
			// The line joins the located records in list order; the colour is ARGB, fully opaque.
			OverlayOptions polylineOption = new PolylineOptions()
					.points(overlayerOptions).color(0xFFE70000);
			mBaiduMap.addOverlay(polylineOption);
		}

		// 定位地图到第一个地点
		if (overlayerOptions.size() > 0) {
			MapStatus.Builder builder = new MapStatus.Builder();
			LatLng ll = overlayerOptions.get(0);
			builder.target(ll);
			MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(builder
					.build());
			mBaiduMap.animateMapStatus(msu);
		}
	}

	/**
	 * Shared by every info window this screen shows.
	 */
	private View.OnClickListener traceListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (traceView != null) {
				mBaiduMap.hideInfoWindow();
			}
		}
	};

	/**
	 * 根据地图坐标在考勤轨迹中找出一条记录
	 * 
	 * @param location
	 *            地图坐标
	 * @return null:未找到；其它：找到的轨迹
	 */
	public ScanRecord findTraceAt(LatLng location) {
		// Records without coordinates are skipped before parsing, so parseDouble never sees an
		// empty value.
		for (ScanRecord info : traceList) {
			if (!AppUtils.isEmpty(info.getScanLatitude())
					&& !AppUtils.isEmpty(info.getScanLongitude())) {
				if (Double.parseDouble(info.getScanLatitude()) == location.latitude
						&& Double.parseDouble(info.getScanLongitude()) == location.longitude) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * Returns 0 for empty or non-numeric input, which the marker switch treats as no known type.
	 */
	private int parseLocusType(String locusType) {
		if (AppUtils.isEmpty(locusType)) {
			return 0;
		}
		try {
			return Integer.parseInt(locusType);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	class TraceQueryTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reuses one dialog across queries, dismissing any showing instance before showing it
			// again.
			if (progressDialog != null) {
				progressDialog.dismiss();
			} else {
				initProgressDialog();
			}
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			TaskLocationDao dao = new TaskLocationDao(QPIAttendanceTraceActivity.this);

			// With no picked day, the range runs from today's 00:00:00 to the current time.
			Calendar homingTime = Calendar.getInstance();
			homingTime.setTime(new Date());

			String endTime = format.format(new Date());
			homingTime.set(Calendar.HOUR_OF_DAY, 0);
			homingTime.set(Calendar.MINUTE, 0);
			homingTime.set(Calendar.SECOND, 0);
			homingTime.set(Calendar.MILLISECOND, 0);
			String startTime = format.format(homingTime.getTime());
			
			// A picked day runs from its 00:00:00 to the next day's 00:00:00. Calendar.add rolls
			// over month and year ends.
			if (queryDate != null) {// 有选择日期
				homingTime.setTime(queryDate);
				homingTime.set(Calendar.HOUR_OF_DAY, 0);
				homingTime.set(Calendar.MINUTE, 0);
				homingTime.set(Calendar.SECOND, 0);
				homingTime.set(Calendar.MILLISECOND, 0);
				startTime = format.format(homingTime.getTime());
				// 结束时间为次日零点
				homingTime.add(Calendar.DAY_OF_YEAR, 1);
				endTime = format.format(homingTime.getTime());
			}

			// 查询扫描任务点的轨迹
			traceList = dao.getCheckPointScans(startTime, endTime);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// The map is cleared in both branches, so overlays from a previous day never remain.
			if (traceList.size() == 0) {
				mBaiduMap.clear();
				Toast.makeText(
						QPIAttendanceTraceActivity.this.getApplicationContext(),
						"当前尚无签到记录", Toast.LENGTH_LONG).show();
			} else {
				mBaiduMap.clear();
				drawTraces();
			}
		}
	}
	
	/**
	 * Lets each dialog opening trigger at most one reload, even if onDateSet fires more than once;
	 * btnMid resets it.
	 */
	private boolean isDatePicked = false;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRight:
			// Opens QPIAttendanceListActivity on top of this screen without finishing it.
			startActivity(new Intent(QPIAttendanceTraceActivity.this, QPIAttendanceListActivity.class));
			break;
		case R.id.btnMid:
			isDatePicked = false;
			// The picker always opens on today, not on the current queryDate.
			Calendar c = Calendar.getInstance();
			AppUtils.showCancelableDatePicker(this, listener, c.get(Calendar.YEAR), 
					c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			break;
		}
	}
	private DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			if (!isDatePicked) {
				isDatePicked = true;
				// monthOfYear is zero-based, so index 2 and day 5 give "year-3-5". The yyyy-MM-dd
				// parser accepts the single digits.
				String dateStr = String.format("%1$d-%2$d-%3$d", year, (monthOfYear + 1),
						dayOfMonth);
				try {
					// Parses to local midnight of the picked day; doInBackground resets the time
					// fields anyway.
					queryDate = formatyMd.parse(dateStr);
					mTvTitle.setText(getResources().getString(R.string.sign_trace) + 
							"(" + formatMd.format(queryDate) + ")");
					loadTraces();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
