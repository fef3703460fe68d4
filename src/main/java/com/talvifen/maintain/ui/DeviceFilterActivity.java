/*
 * Lists the devices of one project and returns the one the user picks. onCreate reads the project
 * id from the "mProjectId" extra, and initViews binds a DeviceAdapter to the mDevices list.
 * DeviceLoadTask then queries the equipment provider in the background and refills that same list
 * on the UI thread. Tapping a row finishes with RESULT_OK and the chosen DeviceInfo2 in the
 * "device" extra.
 */
package com.talvifen.maintain.ui;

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
import com.talvifen.model.DeviceInfo2;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;
import java.util.List;

public class DeviceFilterActivity extends BaseFlingActivity implements
		AdapterView.OnItemClickListener {
	private TextView mTvTitle;
	private ListView mListView;

	/**
	 * The adapter holds this same list instance, so it must be changed in place rather than
	 * reassigned, or the list view would stop reflecting it.
	 */
	private ArrayList<DeviceInfo2> mDevices;
	private BaseAdapter mAdapter;
	private String mProjectId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Intent intent = getIntent();
		mProjectId = intent.getStringExtra("mProjectId");
		initViews();
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.service_cate));
		}
		mDevices = new ArrayList<DeviceInfo2>();
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setAdapter(mAdapter = new DeviceAdapter(this, mDevices));
		mListView.setOnItemClickListener(this);
		loadDevices();
	}

	private void loadDevices() {
		final DeviceLoadTask task = new DeviceLoadTask();
		task.execute();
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes mDevices directly because the adapter's rows come from the same
		// list.
		DeviceInfo2 device = mDevices.get(position);
		Intent intent = new Intent();
		intent.putExtra("device", device);
		setResult(RESULT_OK, intent);
		finish();
	}

	private class DeviceLoadTask extends AsyncTask<String, Void, Cursor> {

		@Override
		protected Cursor doInBackground(String... params) {
			return queryDevices(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			showDevices(cursor);
		}

		protected Cursor queryDevices(String... params) {
			String selection = "equipment_infor . projectId = ? ";
			Cursor cursor = getContentResolver().query(
					QPIPhoneProvider.EQUIPMENT_INFOR_URI, null, selection,
					new String[] { String.valueOf(mProjectId) }, null);
			return cursor;
		}

		/**
		 * Clears and refills mDevices with only deviceId and deviceName from each row, closes the
		 * cursor, then notifies the adapter. A null cursor leaves the list empty.
		 */
		protected void showDevices(Cursor cursor) {
			super.onPostExecute(cursor);
			DeviceInfo2 info;
			// Clears the shared list in place so the adapter sees the change.
			mDevices.removeAll(mDevices);
			if (cursor != null) {
				// For an empty cursor, isAfterLast is already true after moveToFirst, so the loop
				// adds nothing.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					info = new DeviceInfo2();
					info.setDeviceId(cursor.getString(cursor
							.getColumnIndex("deviceId")));
					info.setDeviceName(cursor.getString(cursor
							.getColumnIndex("deviceName")));
					mDevices.add(info);
					cursor.moveToNext();
				}
				cursor.close();
			}

			mAdapter.notifyDataSetChanged();
		}
	}

	private class DeviceAdapter extends BaseAdapter {

		private Context mContext;
		private List<DeviceInfo2> mDevices;

		public DeviceAdapter(Context context, List<DeviceInfo2> devices) {
			mContext = context;
			mDevices = devices;
		}

		@Override
		public int getCount() {
			return mDevices.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the device; onItemClick reads mDevices instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceViewHolder holder = null;
			// A recycled row already carries its holder in the tag, so it is only re-labelled
			// here.
			if (convertView == null) {
				holder = new DeviceViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.text_and_image, null);
				holder.name = (TextView) convertView
						.findViewById(R.id.tvContent);
				holder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
				// The arrow image is hidden because selecting a row finishes the screen rather
				// than drilling down further.
				holder.image.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (DeviceViewHolder) convertView.getTag();
			}
			DeviceInfo2 info = mDevices.get(position);
			holder.name.setText(info.getDeviceName());
			return convertView;
		}

	}

	class DeviceViewHolder {
		private TextView name;
		private ImageView image;
	}

}
