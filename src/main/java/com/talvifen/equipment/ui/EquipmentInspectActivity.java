/*
 * Shows the user's equipment patrol points for one project, sorted by next due time, and lets the
 * user narrow them by location or scan a code. Each onResume starts LoadRoutesTask, which runs a
 * provider query built from the userId preference, projectId and the current type/build filter off
 * the main thread. Back on the main thread, it clears list, fills it from the cursor through
 * loadRecords and refreshes InspectAdapter. Tapping the title opens a filter screen chosen by
 * type, and its reply sets type and build for the next reload. Tapping a row opens the detail
 * screen, and a scan opens EquipmentFormListActivity with the scanned text.
 */
package com.talvifen.equipment.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.model.LocationInfo;
import com.talvifen.model.PatrolTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EquipmentInspectActivity extends BaseFlingActivity implements View.OnClickListener, MessageRunnable.MessageListener2 {

	private ListView listview = null;
	private BaseAdapter adapter = null;
	/**
	 * Shared by the adapter, the row click handler and onClick. It is cleared and refilled on the
	 * main thread in onRecordsLoaded.
	 */
	private List<PatrolTask> list = null;
	private String param = null;
	private String projectId = null;
	/**
	 * Filter level as a numeric string, where empty means no location filter. buildQuery maps 1 to
	 * 5 to the compound, street, block, unit and floor id of build, and onClick uses the same
	 * value to pick the next filter screen.
	 */
	private String type = null;
	/**
	 * Location chosen on the filter screen; which of its ids is used depends on type.
	 */
	private LocationInfo build = null;
	/**
	 * Taken only from the first filter reply that carries it, then passed to every later filter
	 * screen.
	 */
	private ArrayList<LocationInfo> compoundList; // 区域列表
	private LinearLayout mTitleLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		// initViews must come first, because it finds listview and creates list, and both are used
		// right below.
		initViews();

		projectId = getIntent().getStringExtra("projectId");
		adapter = new InspectAdapter(this);
		listview.setAdapter(adapter);
		listview.setDivider(getResources().getDrawable(R.color.darker_gray));
		listview.setDividerHeight(1);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes into list, which the adapter displays in the same order. PatrolTask
				// must be Serializable to go into the bundle.
				PatrolTask ptask = list.get(position);
				Intent intent = new Intent();
				intent.setClass(EquipmentInspectActivity.this, EquipmentDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("equipmentRecord", ptask);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});
	}

	private void initViews() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.filter);

		ImageView ivTitle = (ImageView) findViewById(R.id.titleImage);
		ivTitle.setVisibility(View.VISIBLE);

		mTitleLayout = (LinearLayout) findViewById(R.id.title_layout);
		mTitleLayout.setOnClickListener(this);

		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.equip_scan);
		btnRight.setVisibility(View.VISIBLE);

		listview = (ListView) findViewById(R.id.listView);

		list = new ArrayList<PatrolTask>();
	}

	private void loadData() {
		LoadRoutesTask loadRoutesTask = new LoadRoutesTask();
		loadRoutesTask.execute();
	}

	public void onBtnRightClicked(View view) {
		Intent intent = new Intent(this, CaptureActivity.class);
		// 409 is the request code that onActivityResult checks to recognise a scan reply.
		startActivityForResult(intent, 409);
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate means a filter picked in onActivityResult, which
		// runs just before onResume, takes effect at once. It also refreshes the list after
		// returning from the detail or scan screens.
		loadData();
	}

	private final class InspectItemHolder {
		TextView address;
		TextView equipLocation;
		TextView nextTime;
	}

	protected class InspectAdapter extends BaseAdapter {
		private LayoutInflater flater;

		InspectAdapter(Context context) {
			flater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return null == list ? 0 : list.size();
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
			InspectItemHolder holder;
			if (convertView == null) {
				holder = new InspectItemHolder();
				convertView = flater.inflate(R.layout.equipment_location_infor_element, null);
				holder.address = (TextView) convertView.findViewById(R.id.e_addr_name);
				holder.equipLocation = (TextView) convertView.findViewById(R.id.e_location);
				holder.nextTime = (TextView) convertView.findViewById(R.id.e_next_time);
				convertView.setTag(holder);
			} else
				holder = (InspectItemHolder) convertView.getTag();

			PatrolTask pt = list.get(position);
			holder.address.setText(pt.getEquipName());
			holder.equipLocation.setText(pt.getBuildLocation());
			// Rows with no next time show blank text; otherwise formatNextTime shortens the value.
			if (!AppUtils.isEmpty(pt.getNextDealTime())) {
				holder.nextTime.setText(formatNextTime(pt.getNextDealTime()));
			} else {
				holder.nextTime.setText("");
			}

			return convertView;
		}
	}

	/**
	 * Returns HH:mm when the time falls strictly inside today and MM-dd otherwise. The result is
	 * an empty string when dealTime does not parse as yyyy-MM-dd HH:mm:ss, since the catch leaves
	 * resultTime unchanged. For example, a value at 09:30 today gives "09:30", while any time on
	 * another day gives its month and day.
	 */
	public static String formatNextTime(String dealTime) {
		String resultTime = "";
		Calendar calendarStart = Calendar.getInstance();
		calendarStart.set(Calendar.HOUR_OF_DAY, 0);
		calendarStart.set(Calendar.SECOND, 0);
		calendarStart.set(Calendar.MINUTE, 0);
		calendarStart.set(Calendar.MILLISECOND, 0);

		Calendar calendarEnd = Calendar.getInstance();
		// Under the default lenient Calendar, hour 24 rolls over to the next midnight, so the
		// window is exactly today. Both bounds are exclusive, so a time of exactly 00:00 today is
		// shown as MM-dd.
		calendarEnd.set(Calendar.HOUR_OF_DAY, 24);
		calendarEnd.set(Calendar.SECOND, 0);
		calendarEnd.set(Calendar.MINUTE, 0);
		calendarEnd.set(Calendar.MILLISECOND, 0);

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DateFormat fomat1 = new SimpleDateFormat("HH:mm");
		DateFormat fomat2 = new SimpleDateFormat("MM-dd");
		try {
			Date dt = df.parse(dealTime);
			if (dt.getTime() > calendarStart.getTimeInMillis() && dt.getTime() < calendarEnd.getTimeInMillis()) {
				resultTime = fomat1.format(dt);
			} else {
				resultTime = fomat2.format(dt);
			}
		} catch (ParseException e) {
		}
		return resultTime;
	}

	/**
	 * Parses timeStr with AppUtils.parseDate using a null pattern and reformats it as MM-dd HH:mm.
	 * Empty input, or a null result from parseDate, yields an empty string.
	 */
	public static String formatDateTime(String timeStr) {
		String result = "";
		if (!AppUtils.isEmpty(timeStr)) {
			Date lastDate = AppUtils.parseDate(timeStr, (String) null);
			if (lastDate != null) {
				result = AppUtils.formatMillis(lastDate.getTime(), "MM-dd HH:mm");
			}
		}
		return result;
	}

	/**
	 * Appends one PatrolTask per cursor row without clearing list, so the caller must empty it
	 * first, as onRecordsLoaded does. The cursor is closed afterwards, and a null cursor adds
	 * nothing.
	 */
	private void loadRecords(Cursor cursor) {
		if (null != cursor) {
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
			// runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				PatrolTask pt = new PatrolTask();
				pt.setDeviceId(cursor.getString(cursor.getColumnIndex("devicePartrolId")));
				pt.setEquipName(cursor.getString(cursor.getColumnIndex("devicePartrolName")));
				pt.setReceiptsId(cursor.getString(cursor.getColumnIndex("buildingDetailId")));
				pt.setBuildLocation(cursor.getString(cursor.getColumnIndex("devicePatrolLocation")));
				pt.setNextDealTime(cursor.getString(cursor.getColumnIndex("nextTime")));
				pt.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
				list.add(pt);
				cursor.moveToNext();
			}
		}
		if (null != cursor) {
			cursor.close();
		}
	}

	protected class LoadRoutesTask extends AsyncTask<Void, Void, Cursor> {

		/**
		 * The resolver is captured when the task is constructed in loadData, on the main thread.
		 */
		ContentResolver contentResolver = getContentResolver();

		@Override
		protected Cursor doInBackground(Void... params) {
			return buildQuery(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			onRecordsLoaded(result);
		}

		protected Cursor buildQuery(Void... params) {
			StringBuilder inforBuffer = new StringBuilder();
			// Both values go through sqlEscapeString, which quotes them as SQL string literals.
			// String.valueOf turns a null projectId into the text null.
			String selection = "ri.userId = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(QPIApplication.getPreference("userId", ""))) + " AND " + "ri."
					+ "projectId = " + DatabaseUtils.sqlEscapeString(String.valueOf(projectId));

			if (!AppUtils.isEmpty(type)) {
				String buildId = null;
				// Type 0, or any value outside 1 to 5, leaves buildId null, so no building
				// condition is added.
				switch (Integer.parseInt(type)) {
				case 1:
					if (null != build && !AppUtils.isEmpty(build.getCompoundId())) {
						buildId = build.getCompoundId();
					}
					break;
				case 2:
					if (null != build && !AppUtils.isEmpty(build.getStreetId())) {
						buildId = build.getStreetId();
					}
					break;
				case 3:
					if (null != build && !AppUtils.isEmpty(build.getBlockId())) {
						buildId = build.getBlockId();
					}
					break;
				case 4:
					if (null != build && !AppUtils.isEmpty(build.getUnitId())) {
						buildId = build.getUnitId();
					}
					break;
				case 5:
					if (null != build && !AppUtils.isEmpty(build.getFloorId())) {
						buildId = build.getFloorId();
					}
					break;
				default:
					break;
				}
				// Only one building-level id is applied. For example, type 3 with a build whose
				// block id is set adds ri.buildingDetailId equal to that quoted id.
				if (!AppUtils.isEmpty(buildId)) {
					selection += " AND ri.buildingDetailId = " + DatabaseUtils.sqlEscapeString(buildId) + " ";
				}
			}

			// The provider uses the first selection argument as the joined table expression
			inforBuffer.append("routeaddr_infor ri INNER JOIN (SELECT et.deviceId,") // 设备id
					.append("et.pointId,").append("et.cycle,").append("et.isStop,").append("et.nextTime,")// 下次处理时间
					.append("lt.partrolAddressId FROM ") // 巡检地点id
					.append("location_table lt LEFT JOIN equipment_task et ")
					.append(" ON (et.pointId = lt.locationId) ").append(" WHERE et.cycle <> '0' ")
					.append(" GROUP BY lt.partrolAddressId ").append(") zh ").append(" ON (zh.partrolAddressId = ri.devicePartrolId) ");

			// The join links route addresses to equipment tasks whose cycle is not '0', one row
			// per patrol address, and supplies the nextTime column used for the ascending sort.
			return contentResolver.query(QPIPhoneProvider.EQUIPMENT_ROUTEADDR_LOCATION_TASK_URI, null, selection,
					new String[] { inforBuffer.toString() }, "nextTime");
		}

		protected void onRecordsLoaded(Cursor cursor) {
			// Reached from onPostExecute on the main thread, so list and the adapter can be
			// changed safely here.
			super.onPostExecute(cursor);
			if (null == list) {
				list = new ArrayList<PatrolTask>();
			} else {
				// removeAll with the list itself removes every element, emptying it in place so
				// the adapter still sees the same list object.
				list.removeAll(list);
			}
			loadRecords(cursor);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (RESULT_OK == resultCode) {

			if (requestCode == 409) {
				// An empty scan result only shows a toast; otherwise the text is handed to
				// EquipmentFormListActivity as param.
				param = data.getExtras().getString("barcoderesult");
				if (AppUtils.isEmpty(param)) {
					Toast.makeText(this, R.string.device_decode_isnull, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(this, EquipmentFormListActivity.class);
					intent.putExtra("param", param);
					startActivity(intent);
				}
			} else if (1 == requestCode && null != data) {
				type = data.getStringExtra("type");
				build = (LocationInfo) data.getSerializableExtra("build");
				if (null == compoundList) {
					// Only the first reply's compound list is kept; later replies never overwrite
					// it.
					compoundList = (ArrayList<LocationInfo>) data.getSerializableExtra("compoundlist");
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mTitleLayout) {
			Intent intent = new Intent();
			// With no filter yet, the compound filter opens with the current records. Otherwise
			// the current type picks the screen, passing build, the same level as sectype, and
			// compoundList. Types 4 and 5 both open the floor filter and differ only in sectype.
			if (AppUtils.isEmpty(type)) {
				intent.setClass(this, EquipCompoundFilterActivity.class);
				intent.putExtra("buildlist", (Serializable) list);
			} else {
				switch (Integer.parseInt(type)) {
				case 0:// 小区
					intent.setClass(this, EquipCompoundFilterActivity.class);
					intent.putExtra("buildlist", (Serializable) list);
					break;
				case 1:// 街道
					intent.setClass(this, EquipStreetFilterActivity.class);
					Bundle streetBundle = new Bundle();
					streetBundle.putSerializable("street", build);
					streetBundle.putString("sectype", "1");
					streetBundle.putSerializable("compoundlist", compoundList);
					intent.putExtras(streetBundle);
					break;
				case 2:// 楼栋
					intent.setClass(this, EquipBuildingFilterActivity.class);
					Bundle buildBundle = new Bundle();
					buildBundle.putSerializable("building", build);
					buildBundle.putString("sectype", "2");
					buildBundle.putSerializable("compoundlist", compoundList);
					intent.putExtras(buildBundle);
					break;
				case 3: // 单元
					intent.setClass(this, EquipUnitFilterActivity.class);
					Bundle unitBundle = new Bundle();
					unitBundle.putSerializable("unit", build);
					unitBundle.putString("sectype", "3");
					unitBundle.putSerializable("compoundlist", compoundList);
					intent.putExtras(unitBundle);
					break;
				case 4:// 楼层
					intent.setClass(this, EquipFloorFilterActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("floor", build);
					bundle.putSerializable("compoundlist", compoundList);
					bundle.putString("sectype", "4");
					intent.putExtras(bundle);
					break;
				case 5:
					intent.setClass(this, EquipFloorFilterActivity.class);
					Bundle deviceBundle = new Bundle();
					deviceBundle.putSerializable("floor", build);
					deviceBundle.putSerializable("compoundlist", compoundList);
					deviceBundle.putString("sectype", "5");
					intent.putExtras(deviceBundle);
					break;
				default:
					break;
				}
			}
			// Every branch uses request code 1, which onActivityResult treats as a filter reply.
			startActivityForResult(intent, 1);
		}
	}

	@Override
	public void onMessage(int messageId, String result, Object object) {
	}

}
