/*
 * First step of a two-screen device picker. onCreate turns the incoming point id into a quoted,
 * comma-separated list of location ids. A background task then queries the top-level devices for
 * the current user at those locations and fills the list. Tapping a device opens
 * EquipFilterTwoActivity with that device id and the location list. When that screen returns a
 * result, the same data is passed back to this screen's caller. splitIds and placeholders turn the
 * quoted list back into bound query arguments.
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
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备台账-选择设备时使用。
 *
 * 选择设备界面
 */
public class EquipFilterOneActivity extends BaseFlingActivity implements android.widget.AdapterView.OnItemClickListener {
	
	private TextView mTvTitle;
	private Button mBtnRight;
	private ListView mListView;
	private BaseAdapter mAdapter;
	private ArrayList<DeviceInfo2> mLists;
	
	private String mPointId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		Intent intent = getIntent();
		mPointId = intent.getStringExtra("mPointId");
		// From here on mPointId holds the quoted location-id list, not the original point id, and
		// it is forwarded in that form to the second screen.
		mPointId = buildLocationIds(mPointId);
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
		// The adapter keeps a reference to mLists, so refilling that list and calling
		// notifyDataSetChanged is enough to refresh the rows.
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
		Intent intent = new Intent(this, EquipFilterTwoActivity.class);
		intent.putExtra("mDeviceId", deviceInfo.getDeviceId());
		intent.putExtra("mPointId", mPointId);
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards a successful result with data from request 1 and closes, so the picked child
		// device reaches the caller in one step; a cancelled second screen leaves this list open.
		if(Activity.RESULT_OK == resultCode && 1 == requestCode && null != data){
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
	
	/**
	 * 加载设备数据，Task封装
	 * @see AsyncTask
	 */
	private class LoadDevicesTask extends AsyncTask<Void, Void, Cursor>{

		@Override
		protected Cursor doInBackground(Void... params) {
			// Runs off the main thread; onPostExecute then fills the list on the UI thread.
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
			// Argument order must match the placeholders: first the user id for userId = ?, then
			// one value per location id for the IN list.
			args.add(QPIApplication.sharedPreferences.getString("userId", ""));
			args.addAll(pointIds);
			// The empty parentId condition keeps only devices without a parent; their children are
			// listed by the second screen.
			String selection = "equipment_task.userId = ?"
					+ "  AND equipment_task.pointId IN ( " 
					+ placeholders(pointIds.size()) + " ) "
					+ " AND  equipment_two.parentId = '' ";
					
			String[] projection = 
				{ 
					" equipment_two.deviceId", 
					" equipment_two.deviceName",
				};
			Cursor cursor = null;
			cursor = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_ONE_DISTINCT_URI, projection, selection, args.toArray(new String[args.size()]), null);
			return cursor;
		}
		
		protected void showDevices(Cursor cursor){
			super.onPostExecute(cursor);
			// Empties the shared list before refilling it, so a reload does not duplicate rows.
			mLists.removeAll(mLists);
			if(null != cursor){
				cursor.moveToFirst();
				// For an empty cursor, moveToFirst leaves it after the last row, so the loop adds
				// nothing and the list stays empty.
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
	 
	 /**
	  * 查询巡检点对应的位置Id，拼接成带引号、逗号分隔的字符串
	  */
	 private String buildLocationIds(String pointIds){
		String ids = null;
		String selection = "partrolAddressId = ? AND userId = ? ";
		String[] selectionArgs = { String.valueOf(pointIds),
				String.valueOf(QPIApplication.getPreference("userId", "")) };

		String[] projection = { "locationId" };
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.LOCATION_URI,
				projection, selection, selectionArgs, null);
		if(cursor != null){	
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				// Each single quote is doubled so the id can be wrapped in quotes and later
				// unquoted by splitIds: ids A and O'B give 'A','O''B'.
				String id = String.valueOf(cursor.getString(cursor
						.getColumnIndex("locationId"))).replace("'", "''");
				if(AppUtils.isEmpty(ids)){
					ids = "'" + id + "'";
				}else {
					ids = ids + ",'"+id+"'";
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		// Stays null when no location row matches; splitIds then yields no ids and the device
		// query matches nothing.
		return ids;
	}

	private static List<String> splitIds(String ids) {
		List<String> values = new ArrayList<String>();
		if (ids == null) {
			return values;
		}
		for (String part : ids.split(",")) {
			String value = part.trim();
			// Strips one pair of surrounding quotes and undoes the doubling, keeps unquoted parts
			// as they are, and drops empty parts: 'A', 'O''B' gives A and O'B.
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
			// With no ids, IN ( NULL ) keeps the SQL valid and matches no row, since NULL never
			// compares equal; three ids give ?,?,?.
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
