/*
 * Lets the user pick a device from the equipment table, one hierarchy level per screen, and
 * returns the chosen DeviceInfo2 in the DEVICE_PARENT extra. DeviceListLoadTask lists the children
 * of the parent passed in, or the root devices, filtered by user and an optional project, with
 * deviceLevelThree grades excluded. Tapping a row runs NextLevelCheckTask: a device with children
 * opens a nested instance of this activity, and a device without children is returned at once.
 * Each nested screen returns RESULT_OK through onActivityResult, so every screen in the chain
 * forwards the data and finishes until the original caller gets it.
 */
package com.talvifen.equipment.record.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.DeviceInfo2;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;

/**选择设备系统/父设备<br>
 * 每个页面只负责一级
 */
public class QPIDeviceParentActivity extends BaseFlingActivity implements AdapterView.OnItemClickListener {
	public static final String DEVICE_PARENT = "device_parent";
	public static final int REQUEST_SUB_LEVEL_DEVICE = 0x112;
	private ListView listView = null;
	private BaseAdapter adapter = null;
	private ArrayList<DeviceInfo2> deviceParentList = null;
	/**
	 * Id of the parent device; null or empty means the root level is listed.
	 */
	private String parentId = null;
	private DeviceInfo2 parent = null;
	/**
	 * Optional filter, set only when the caller supplies the projectId extra.
	 */
	private String projectId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Intent intent = getIntent();
		if (intent != null) {
			parent = (DeviceInfo2) intent.getSerializableExtra(DEVICE_PARENT);
			projectId = intent.getStringExtra("projectId");
			if (parent != null) {
				parentId = parent.getDeviceId();
			}
		}
		initViews();
		new DeviceListLoadTask().execute();
	}
	
	private void initViews() {
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.device_system);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.GONE);
		
		listView = (ListView) findViewById(R.id.listView);
		adapter = new DeviceParentAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	public void onBtnBackClicked(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The tag set in getView holds the DeviceInfo2 for the tapped row, so no lookup by
		// position is needed.
		DeviceInfo2 device = (DeviceInfo2) v.getTag();
		//判断是否还有下级
		new NextLevelCheckTask(device).execute();			
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding and finishing unwinds the chain. With root, then A, then leaf B, A's screen
		// returns B, and the root screen passes the same data on and closes.
		if (resultCode == RESULT_OK && REQUEST_SUB_LEVEL_DEVICE == requestCode) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	/**判断设备是否还有下级
	 */
	private class NextLevelCheckTask extends AsyncTask<Void, Void, Void> {
		private String deviceId = null;
		private DeviceInfo2 device = null;
		private boolean hasNextLevel = true;
		
		public NextLevelCheckTask(DeviceInfo2 device) {
			this.device = device;
			deviceId = device.getDeviceId();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return checkHasNextLevel();
		}

		@Override
		protected void onPostExecute(Void result) {
			onNextLevelChecked(result);
		}
		
		protected Void checkHasNextLevel() {
			ContentResolver cr = getContentResolver();
			String userId = QPIApplication.getPreference("userId", "");
			String[] selectionArgs = new String[]{userId, deviceId};
			// Counts children without the project or deviceGrade filters that the list uses. A
			// device whose only children are deviceLevelThree therefore counts as having a next
			// level; the nested screen then lists nothing and returns that device itself. LIMIT 1
			// is appended through the sort order because only whether a row exists matters.
			Cursor c = cr.query(QPIPhoneProvider.EQUIPMENT_INFOR_URI, new String[]{"_id"}, "userId=? AND parentId=?", 
					selectionArgs, "_id LIMIT 1 ");
			if (c.getCount() <= 0) {
				// hasNextLevel belongs to this task. It is written here on the background thread
				// and read in onNextLevelChecked.
				hasNextLevel = false;
			} else {
				hasNextLevel = true;
			}
			c.close();
			return null;
		}
		
		protected void onNextLevelChecked(Void result) {
			super.onPostExecute(result);
			if (hasNextLevel) {
				Intent intent = new Intent(QPIDeviceParentActivity.this, QPIDeviceParentActivity.class);
				intent.putExtra(QPIDeviceParentActivity.DEVICE_PARENT, device);
				startActivityForResult(intent, REQUEST_SUB_LEVEL_DEVICE);
			} else {
				// A leaf ends the chain here with the selected device.
				Intent intent = new Intent();
				intent.putExtra(QPIDeviceParentActivity.DEVICE_PARENT, device);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
	
	private class DeviceParentAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater = null;
		@Override
		public int getCount() {
			return deviceParentList != null ? deviceParentList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return deviceParentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup p) {
			if (v == null) {
				if (layoutInflater == null) {
					layoutInflater = getLayoutInflater();
				}
				v = layoutInflater.inflate(R.layout.single_text_content_list_list_item, null);
			}
			
			// Views are recycled, so the tag is reset on every call to keep it matched to the row
			// shown.
			DeviceInfo2 deviceInfo = deviceParentList.get(position);
			TextView tvName = (TextView) v.findViewById(R.id.tv);
			tvName.setText(deviceInfo.getDeviceName());
			v.setTag(deviceInfo);
			return v;
		}
	}
	
	private class DeviceListLoadTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryDevices();
		}

		@Override
		protected void onPostExecute(Cursor result) {
			showDevices(result);
		}

		protected Cursor queryDevices() {
			ContentResolver cr = getContentResolver();
			String userId = QPIApplication.getPreference("userId", "");
			ArrayList<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(userId);
			String where = null;
			// Example: with parentId P1 and project X, the filter becomes userId, parentId and
			// projectId placeholders plus the grade exclusion, with arguments [userId, P1, X].
			// Arguments are added in the same order as their placeholders.
			if (!AppUtils.isEmpty(parentId)) {
				where = "userId=? AND parentId=?";
				selectionArgs.add(parentId);
			} else {
				where = "userId=? AND " + "(parentId IS NULL OR parentId='')";
			}
			
			if (!AppUtils.isEmpty(projectId)) {
				where += " AND projectId=? ";
				selectionArgs.add(projectId);
			}
			
			where += " AND deviceGrade NOT IN ('deviceLevelThree')";
			
			return cr.query(QPIPhoneProvider.EQUIPMENT_INFOR_URI, new String[]{"deviceId", "deviceCode", "deviceName"}, 
					where, selectionArgs.toArray(new String[selectionArgs.size()]), null);
		}
		
		protected void showDevices(Cursor c) {
			super.onPostExecute(c);
			if (deviceParentList != null) {
				// Clears in place, so the adapter, which reads this field, keeps working on the
				// same list.
				deviceParentList.removeAll(deviceParentList);
			} else {
				deviceParentList = new ArrayList<DeviceInfo2>();
			}
			// An empty child list on a nested screen returns the parent itself; this is how a
			// device whose children are all excluded by the grade or project filter gets selected.
			// The root screen shows an empty list instead.
			if (!AppUtils.isEmpty(parentId) && (c == null || c.getCount() <= 0)) {
				Intent intent = new Intent();
				intent.putExtra(QPIDeviceParentActivity.DEVICE_PARENT, parent);
				setResult(RESULT_OK, intent);
				finish();
				if (c != null) {
					c.close();
				}
			} else {
				if (c != null) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						DeviceInfo2 deviceInfo2 = new DeviceInfo2();
						deviceInfo2.setDeviceId(c.getString(c.getColumnIndex("deviceId")));
						deviceInfo2.setDeviceCode(c.getString(c.getColumnIndex("deviceCode")));
						deviceInfo2.setDeviceName(c.getString(c.getColumnIndex("deviceName")));
						deviceParentList.add(deviceInfo2);
						c.moveToNext();
					}
					c.close();
				}
				
				adapter.notifyDataSetChanged();
			}
		}

	}

}
