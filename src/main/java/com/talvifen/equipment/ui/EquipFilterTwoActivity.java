/*
 * Second step of the device picker. It receives a parent device id and the quoted location-id list
 * from EquipFilterOneActivity. In the background it queries the devices under that parent for the
 * current user at those locations, then lists them. Tapping one returns it under mEquipmentInfor
 * and closes the screen.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.DeviceInfo2;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备台账-选择设备时使用。
 *
 * 选择设备界面
 */
public class EquipFilterTwoActivity extends BaseFlingActivity implements android.widget.AdapterView.OnItemClickListener {
	
	private TextView mTvTitle;
	private Button mBtnRight;
	private ListView mListView;
	private BaseAdapter mAdapter;
	private ArrayList<DeviceInfo2> mLists;
	
	private String mDeviceId,mPointId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Intent intent = getIntent();
		mDeviceId = intent.getStringExtra("mDeviceId");
		// This extra carries the quoted, comma-separated location-id list built by
		// EquipFilterOneActivity, which is the format splitIds expects.
		mPointId = intent.getStringExtra("mPointId");
		initViews();
	}
	
	private void initViews(){
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if(null != mTvTitle){
			mTvTitle.setText(getString(R.string.filter));
		}
		mLists = new ArrayList<DeviceInfo2>();
		mBtnRight = (Button)findViewById(R.id.btnRight);
		mBtnRight.setVisibility(View.INVISIBLE);
		mListView = (ListView)findViewById(R.id.listView);
		// The adapter shares mLists, so clearing and refilling it, followed by
		// notifyDataSetChanged, refreshes the rows.
		mListView.setAdapter(mAdapter = new DeviceListAdapter(this, mLists));
		mListView.setOnItemClickListener(this);
		loadDevices();
	}
	
	private void loadDevices(){
		new LoadDevicesTask().execute();
	}
	
	public void onBtnBackClicked(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DeviceInfo2 deviceInfo = mLists.get(position);
		Intent intentData = new Intent();
		// The result carries the whole device object, and EquipFilterOneActivity forwards this
		// same Intent to its own caller.
		intentData.putExtra("mEquipmentInfor", deviceInfo);
		setResult(Activity.RESULT_OK, intentData);
		finish();
	}
	
	/**
	 * 加载设备数据，Task封装
	 * @see AsyncTask
	 */
	private class LoadDevicesTask extends AsyncTask<Void, Void, Cursor>{

		@Override
		protected Cursor doInBackground(Void... params) {
			// Queried off the main thread; the list is changed only in onPostExecute, on the UI
			// thread.
			Cursor cursor = queryDevices(params);
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			showDevices(cursor);
		}
		
		protected Cursor queryDevices(Void... params){
			List<String> pointIds = splitIds(mPointId);
			List<String> args = new ArrayList<String>();
			args.add(QPIApplication.sharedPreferences.getString("userId", ""));
			args.addAll(pointIds);
			// Argument order follows the selection: the user id, one value per location id, then
			// the parent device id for the last ?. For example, two location ids give four
			// arguments.
			args.add(String.valueOf(mDeviceId));
			// Restricting parentId to the device chosen on the first screen lists only that
			// device's children.
			String selection = "equipment_task.userId = ?"
					+ "  AND equipment_task.pointId IN ( " 
					+ placeholders(pointIds.size()) + ")"
					+ "  AND "
					+ "equipment_infor.parentId = ? ";
			String[] projection = 
				{ 
					"equipment_infor.deviceId", 
					"equipment_infor.deviceName",
				};
			Cursor cursor = null;
			cursor = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_TWO_DISTINCT_URI, projection, selection, args.toArray(new String[args.size()]), null);
			return cursor;
		}
		
		protected void showDevices(Cursor cursor){
			super.onPostExecute(cursor);
			// Empties the shared list first so a reload does not duplicate rows; an empty or null
			// cursor leaves it empty.
			mLists.removeAll(mLists);
			if(null != cursor){
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					DeviceInfo2 deviceInfo = new DeviceInfo2();
					deviceInfo.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
					deviceInfo.setDeviceName(cursor.getString(cursor.getColumnIndex("deviceName")));
					mLists.add(deviceInfo);
					cursor.moveToNext();
				}
				cursor.close();
			}
			mAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * 设备信息适配器
	 */
	 private class DeviceListAdapter extends BaseAdapter {
		 private Context mContext;
		 private List<DeviceInfo2> mLists;
	        public DeviceListAdapter(Context context,List<DeviceInfo2> mLists){
	        	this.mContext = context;
	        	this.mLists = mLists;
	        }

			public int getCount() {
				return mLists.size();
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = LayoutInflater.from(mContext).inflate(R.layout.text_and_image, null);
					holder.name = (TextView) convertView.findViewById(R.id.tvContent);
					holder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
					holder.image.setVisibility(View.GONE);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				DeviceInfo2 deviceInfo = mLists.get(position);
				holder.name.setText(deviceInfo.getDeviceName());
				return convertView;
			}
	 }
	 
	 class ViewHolder{
		private TextView name;
		private ImageView image;
	 }

	private static List<String> splitIds(String ids) {
		List<String> values = new ArrayList<String>();
		if (ids == null) {
			return values;
		}
		for (String part : ids.split(",")) {
			String value = part.trim();
			// Removes one pair of enclosing quotes and turns doubled quotes back into single ones,
			// so 'A', 'O''B' yields A and O'B; empty parts are dropped.
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1).replace("''", "'");
			}
			if (value.length() > 0) {
				values.add(value);
			}
		}
		return values;
	}

	private static String placeholders(int count) {
		if (count == 0) {
			// With no ids, IN (NULL) stays valid SQL and matches no row, so the list is empty
			// instead of the query failing; two ids give ?,?.
			return "NULL";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}
	
}
