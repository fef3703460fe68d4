/*
 * Lists the child devices of one project that have inspection tasks, and opens a device's detail
 * screen, a barcode scanner or an index-selection screen from it. onCreate reads the project id
 * and name and wires the adapter and item clicks to the shared list field. onResume runs
 * DeviceQueryTask, which builds a three-way join and a selection, queries the provider in the
 * background, then on the UI thread empties and refills list through fillDeviceList and notifies
 * the adapter. The adapter, the item click and onClick all read the same list, so it is only
 * changed on the UI thread before notifyDataSetChanged. onActivityResult handles request 1 from
 * the index-selection screen and request 409 from the scanner.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.model.LocationInfo;
import com.talvifen.model.DeviceInfo2;
import com.talvifen.model.PatrolTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EquipmentSecondTaskActivity extends BaseFlingActivity implements
		View.OnClickListener, MessageRunnable.MessageListener2 {

	private ListView listview = null;

	private BaseAdapter adapter = null;

	/**
	 * Single shared instance: it is cleared and refilled in place rather than replaced, so the
	 * adapter and click handlers always read the current rows.
	 */
	private List<PatrolTask> list = null;

	private LinearLayout mTitleLayout;

	private LinearLayout clickLayout = null;

	private DeviceInfo2 mEquipmentTwo;
	private LocationInfo build = null;
	private String type = null;

	/**
	 * Barcode text returned by the scanner, forwarded to the form list screen.
	 */
	private String param = null;
	private String projectId = null;
	private String projectName = null;
	/**
	 * Filled only from the first index-selection result that carries it; later results do not
	 * overwrite it.
	 */
	private ArrayList<LocationInfo> compoundList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equipment_detail_layout);
		Intent intent = getIntent();
		projectId = intent.getStringExtra("projectId");
		projectName = intent.getStringExtra("projectname");
		initViews();

		list = new ArrayList<PatrolTask>();
		adapter = new DeviceListAdapter(this);
		listview.setAdapter(adapter);
		listview.setDivider(getResources().getDrawable(R.color.darker_gray));
		listview.setDividerHeight(1);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> aview, View arg1,
					int position, long arg3) {
				// The list has no header rows, so the clicked position indexes list directly.
				PatrolTask task = list.get(position);
				Intent intent = new Intent();
				intent.setClass(EquipmentSecondTaskActivity.this,
						EquipmentDetailActivity.class);
				Bundle bundle = new Bundle();
				// The whole PatrolTask goes to the detail screen as a Serializable extra under
				// "equipmentRecord".
				bundle.putSerializable("equipmentRecord", task);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});

	}

	private void initViews() {
		mTitleLayout = (LinearLayout) findViewById(R.id.title_layout);
		TextView mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(projectName);
		Button mBtnRight = (Button) findViewById(R.id.btnRight);
		// The right title button shows a scan icon; its click handler opens the scanner with
		// request code 409.
		mBtnRight.setBackgroundResource(R.drawable.equip_scan);
		clickLayout = (LinearLayout) findViewById(R.id.click_layout);
		clickLayout.setVisibility(View.GONE);
		listview = (ListView) findViewById(R.id.listview);
	}

	private void loadDevices() {
		DeviceQueryTask deviceTask = new DeviceQueryTask();
		deviceTask.execute();
	}

	public void onBtnBackClicked(View view) {
		this.finish();
	}

	public void onBtnRightClicked(View view) {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, 409);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requerying on every resume refreshes the list after returning from the detail or scanner
		// screens.
		loadDevices();
	}

	/**
	 * Caches a row's views in the row's tag so recycled rows skip repeated findViewById calls.
	 */
	private final class DeviceViewHolder {
		TextView deviceName;
		TextView dealTime;
		TextView deviceNumber;
		TextView nextTime;
		TextView equipAddress;
	}

	protected class DeviceListAdapter extends BaseAdapter {

		private LayoutInflater flater;

		DeviceListAdapter(Context c) {
			flater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int item) {
			// Returns the position itself, not the record; code that needs the PatrolTask reads
			// list.get(position).
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup group) {
			DeviceViewHolder mHolder;
			if (view == null) {
				mHolder = new DeviceViewHolder();
				view = flater.inflate(R.layout.equipment_detail_element_layout,
						null);
				mHolder.deviceName = (TextView) view
						.findViewById(R.id.equip_name);
				mHolder.dealTime = (TextView) view
						.findViewById(R.id.finally_time);
				mHolder.deviceNumber = (TextView) view
						.findViewById(R.id.equip_location);
				mHolder.nextTime = (TextView) view.findViewById(R.id.next_time);
				mHolder.equipAddress = (TextView) view
						.findViewById(R.id.equip_address);
				view.setTag(mHolder);
			} else {
				mHolder = (DeviceViewHolder) view.getTag();
			}
			PatrolTask record = list.get(position);
			// Shows the parent and child names joined by a dash, for example parent "A" and child
			// "B" become "A-B".
			mHolder.deviceName.setText(record.getParentDeviceName() + "-"
					+ record.getEquipName());
			// Both time fields are cleared on every bind, so a recycled row never keeps text from
			// an earlier one.
			mHolder.dealTime.setText("");
			mHolder.deviceNumber.setText(record.getDeviceNumber());
			mHolder.nextTime.setText("");
			mHolder.equipAddress.setText(record.getBuildLocation());
			return view;
		}

	}

	protected class DeviceQueryTask extends
			AsyncTask<Void, Void, Cursor> {

		ContentResolver contentResolver;

		DeviceQueryTask() {
			contentResolver = getContentResolver();
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryDevices(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			updateDeviceList(cursor);
		}

		protected Cursor queryDevices(Void... params) {
			// Keeps rows where both parent and child belong to the stored user, the parent is
			// top-level (parentId empty or NULL), the parent is in this project and the task cycle
			// is not '0'. sqlEscapeString quotes each value, so abc becomes 'abc', and a missing
			// project id becomes 'null'.
			String selection = " eip.userId ="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(QPIApplication.getPreference(
							"userId", "")))
					+ "  AND eis.userId ="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(QPIApplication.getPreference(
							"userId", "")))
					+ "  AND (eip.parentId =''  OR eip.parentId IS NULL)"
					+ "  AND eip.projectId = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(projectId))
					+ "  AND et.cycle"
					+ "<>'0' ";

			// The parent's deviceName is aliased to parentDeviceName so it does not collide with
			// the child's deviceName column in the result.
			String columns[] = {
					"eis.deviceName",
					"eis.deviceId",
					"eis.deviceNumber",
					"eis.buildingLocations",
					"eip.deviceName"
							+ " AS parentDeviceName", };

			// the provider takes the joined tables as the first selection argument
			StringBuilder strBuilder = new StringBuilder();

			// eip is the parent device, eis each child whose parentId is the parent's deviceId,
			// and et each task whose parentId is the child's deviceId, so a child appears once per
			// matching task.
			strBuilder.append("equipment_infor eip INNER JOIN ")
					.append("equipment_infor eis ")
					.append(" ON (eis.parentId = eip.deviceId) ")
					.append(" INNER JOIN equipment_task").append(" et ON (et.parentId")
					.append(" = eis.deviceId) ");
			Cursor deviceCursor = contentResolver.query(
					QPIPhoneProvider.EQUIPMENT_TASK_INFOR_URI, columns,
					selection, new String[] { strBuilder.toString() }, null);
			return deviceCursor;
		}

		protected void updateDeviceList(Cursor cursor) {
			super.onPostExecute(cursor);
			if (list == null) {
				list = new ArrayList<PatrolTask>();
			} else {
				// Empties the existing list in place so the adapter keeps pointing at the same
				// instance.
				list.removeAll(list);
			}
			fillDeviceList(cursor);

			adapter.notifyDataSetChanged();
		}

	}

	private void fillDeviceList(Cursor cursor) {
		if (cursor != null) {
			// On an empty cursor isAfterLast is already true after moveToFirst, so the loop adds
			// nothing and the list stays empty.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				PatrolTask record = new PatrolTask();
				// "deviceName" here is the child's name, because the parent's column was renamed
				// in the projection.
				record.setEquipName(cursor.getString(cursor.getColumnIndex(
						"deviceName")));
				record.setDeviceId(cursor.getString(cursor
						.getColumnIndex("deviceId")));
				record.setDeviceNumber(cursor.getString(cursor
						.getColumnIndex("deviceNumber")));
				record.setBuildLocation(cursor.getString(cursor
						.getColumnIndex("buildingLocations")));
				record.setParentDeviceName(cursor.getString(cursor
						.getColumnIndex("parentDeviceName")));
				list.add(record);
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	@Override
	public void onMessage(int what, String msg, Object attachment) {

	}

	@Override
	public void onClick(View v) {
		if (v == mTitleLayout) {
			Intent intent = new Intent(EquipmentSecondTaskActivity.this,
					EquipInspectSelectIndexActivity.class);
			// The current device rows go to the index-selection screen, whose answer arrives in
			// onActivityResult with request code 1.
			intent.putExtra("recordlist", (Serializable) list);
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, such as a cancelled scan, are ignored.
		if (resultCode == RESULT_OK) {
			if (1 == requestCode) {
				if (data != null) {
					mEquipmentTwo = (DeviceInfo2) data
							.getSerializableExtra("mEquipmentInfor");
					type = data.getStringExtra("type");
					build = (LocationInfo) data
							.getSerializableExtra("build");

					if (compoundList == null) {
						compoundList = (ArrayList<LocationInfo>) data
								.getSerializableExtra("compoundlist");

					}
				}
			} else if (requestCode == 409) {
				// The scanner returns its text under "barcoderesult"; an empty value shows a
				// toast, otherwise the form list screen opens with it as "param".
				param = data.getExtras().getString("barcoderesult");
				if (AppUtils.isEmpty(param)) {
					Toast.makeText(this, R.string.device_decode_isnull,
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(this, EquipmentFormListActivity.class);
					intent.putExtra("param", param);
					startActivity(intent);
				}
			}
		}
	}
}
