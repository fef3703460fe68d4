/*
 * Shows a searchable list of equipment records read from a content provider and hands the tapped
 * record back to the caller as the activity result. onCreate reads a room or project id from the
 * launching intent, builds the views, then starts a background query. The task's post-execute step
 * copies the cursor rows into mAllDevices and mirrors them into mDevices, the list the adapter
 * displays. Typing in the header search box rebuilds mDevices from mAllDevices by device-name
 * substring, and the adapter colours the first match in red.
 */
package com.talvifen.maintain.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.model.DeviceInfo2;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class DevicesActivity extends BaseFlingActivity implements
		AdapterView.OnItemClickListener {
	private TextView mTvTitle;

	private View mRootLayout, mLoadingLayout;

	private EditText mEtKeyword;

	private String mRoomId;

	private String mProjectId;

	/**
	 * mDevices is the same list instance handed to DeviceAdapter, so it is only cleared and
	 * refilled in place; reassigning it would leave the adapter showing the old list. mAllDevices
	 * keeps the unfiltered query result that every search starts from.
	 */
	private ArrayList<DeviceInfo2> mDevices, mAllDevices;

	private PullToRefreshListView mPListView;

	private ListView mListView;

	private BaseAdapter mAdapter;

	/**
	 * One builder and one span serve every row; getView clears the builder before each use, and
	 * setting the same span again moves it rather than adding another.
	 */
	private SpannableStringBuilder mStringBuilder;

	private ForegroundColorSpan mColorSpan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_listview);
		Intent intent = getIntent();
		// Either extra may be absent; when both are empty, queryDevices passes no filter.
		mRoomId = intent.getStringExtra("mRoomId");
		mProjectId = intent.getStringExtra("mProjectId");
		// Views and lists must exist before loadDevices, because fillDevices writes into the lists
		// and notifies mAdapter.
		initViews();
		loadDevices();
	}
	
	private void initViews(){
	    mTvTitle = (TextView) findViewById(R.id.tvTitle);
        if (mTvTitle != null) {
            mTvTitle.setText("设备");
        }

		mDevices = new ArrayList<DeviceInfo2>();
		mAllDevices = new ArrayList<DeviceInfo2>();
		findViewById(R.id.btnRight).setVisibility(View.GONE);
		mRootLayout = findViewById(R.id.rootLayout);
		mLoadingLayout = findViewById(R.id.loadingLayout);
		mRootLayout.setVisibility(View.VISIBLE);
		mLoadingLayout.setVisibility(View.GONE);
		
		mPListView = (PullToRefreshListView) findViewById(R.id.listview);
		mPListView.setScrollLoadEnabled(false);
		mPListView.setPullRefreshEnabled(false);
		mListView = mPListView.getRefreshableView();

		View header = getLayoutInflater().inflate(R.layout.qpi_list_search_head,
				null);
		mEtKeyword = (EditText) header.findViewById(R.id.etSearch);
		header.findViewById(R.id.tvScan).setVisibility(View.GONE);
		mEtKeyword.addTextChangedListener(mTextWatcher);
		// The search header is added as a non-selectable item at position 0, so list positions run
		// one ahead of mDevices indices.
		mListView.addHeaderView(header, null, false);
		mListView
				.setAdapter(mAdapter = new DeviceAdapter(this, mDevices));
		mListView.setSelector(getResources().getDrawable(R.color.transparent));
		mListView.setDivider(getResources().getDrawable(R.color.bg_color));
		mListView.setOnItemClickListener(this);

		mStringBuilder = new SpannableStringBuilder();
		mColorSpan = new ForegroundColorSpan(Color.RED);
	}

	/**
	 * Clearing the box restores the full, unfiltered list.
	 */
	public void onSearchCancelClicked(View view) {
		mEtKeyword.setText("");
		filterDevices("");
	}

	/**
	 * Matching is a case-sensitive substring test, and a null name never matches. For example,
	 * keyword "Pump" against "Pump A", "pump B" and a null name keeps only "Pump A". An empty
	 * keyword restores every loaded device.
	 */
	private void filterDevices(String keyword) {
		ArrayList<DeviceInfo2> devices = new ArrayList<DeviceInfo2>();
		if (!AppUtils.isEmpty(keyword)) {
			String key = null;
			for (int i = 0; i < mAllDevices.size(); i++) {
				DeviceInfo2 info = mAllDevices.get(i);
				key = info.getDeviceName();
				if (key != null && key.contains(keyword)) {
					devices.add(info);
				}
			}
			mDevices.clear();
			mDevices.addAll(devices);
		} else {
			mDevices.clear();
			mDevices.addAll(mAllDevices);
		}
		mAdapter.notifyDataSetChanged();
	}

	private TextWatcher mTextWatcher = new TextWatcher() {

		String textBeforeChanged = null;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String string = s.toString();
			// Skips filtering when the edit left the text unchanged, for example when a selection
			// is replaced by the same characters.
			if (string == null || string.equals(textBeforeChanged)) {
				return;
			}
			filterDevices(string);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			textBeforeChanged = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private void loadDevices() {
		LoadDevicesTask mTask = new LoadDevicesTask();
		// Passing an empty String[] lets doInBackground cast its raw Object[] parameter back to
		// String[], since the varargs array arrives unchanged.
		mTask.execute(new String[0]);
	}

	private class LoadDevicesTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return queryDevices((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			fillDevices((Cursor) result);
		}

		/**
		 * The room id takes priority over the project id; with neither set, the selection is empty
		 * and the arguments are null, so no WHERE filter is sent.
		 */
		protected Cursor queryDevices(String... keywords) {
			String selection = "";
			String[] selectionArgs = null;
			if (!TextUtils.isEmpty(mRoomId)) {
				selection = "machId = ? ";
				selectionArgs = new String[] { mRoomId };
			} else if (!TextUtils.isEmpty(mProjectId)) {
				selection = "projectId = ? ";
				selectionArgs = new String[] { mProjectId };
			}
			return getContentResolver().query(
					QPIPhoneProvider.EQUIPMENT_INFOR_URI, null, selection, selectionArgs,
					null);
		}

		/**
		 * Runs on the UI thread via onPostExecute, so the shared lists and the adapter are touched
		 * only there.
		 */
		protected void fillDevices(Cursor cursor) {
			super.onPostExecute(cursor);
			// Removing the list from itself empties it, so a reload replaces rather than appends.
			mAllDevices.removeAll(mAllDevices);
			if (cursor != null) {
				// On an empty cursor, moveToFirst leaves isAfterLast true and the loop never runs.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
				    DeviceInfo2 deviceInfo = new DeviceInfo2();
				    deviceInfo.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
				    deviceInfo.setDeviceName(cursor.getString(cursor.getColumnIndex("deviceName")));
				    deviceInfo.setSysName(cursor.getString(cursor.getColumnIndex("sysName")));
				    deviceInfo.setDeviceTypeName(cursor.getString(cursor.getColumnIndex("fmDeviceTypeName")));
				    deviceInfo.setBuildingLocations(cursor.getString(cursor.getColumnIndex("buildingLocations")));
				    deviceInfo.setDeviceCode(cursor.getString(cursor.getColumnIndex("deviceCode")));
				    deviceInfo.setDeviceDesc(cursor.getString(cursor.getColumnIndex("deviceDesc")));
				    deviceInfo.setDeviceUsualName(cursor.getString(cursor.getColumnIndex("deviceUsualName")));
					mAllDevices.add(deviceInfo);
					cursor.moveToNext();
				}
				cursor.close();
			}
			// Any keyword already typed is not reapplied here, so a reload shows every loaded
			// device until the text changes again.
			mDevices.clear();
			mDevices.addAll(mAllDevices);
			mAdapter.notifyDataSetChanged();
		}
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private class DeviceAdapter extends android.widget.BaseAdapter {

		private List<DeviceInfo2> mDevices;

		private Context mContext;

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
			return mDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, since the records carry no numeric key used here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    DeviceViewHolder holder;
			// A recycled row reuses the holder stored in its tag, which avoids repeated
			// findViewById calls.
			if (convertView == null) {
				holder = new DeviceViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.device_item, null);
				holder.tvDevice = (TextView) convertView
						.findViewById(R.id.tvDevice);
				holder.tvProperty = (TextView) convertView
						.findViewById(R.id.tvProperty);
				holder.tvSystem = (TextView) convertView
						.findViewById(R.id.tvSystem);
				convertView.setTag(holder);
			} else {
				holder = (DeviceViewHolder) convertView.getTag();
			}

			DeviceInfo2 device = mDevices.get(position);
			String deviceName = device.getDeviceName();
			if (deviceName == null) {
				deviceName = "";
			}
			// The highlight follows the current search text. For keyword "AB" and name "XABY",
			// start is 1 and end is 3. A name without the keyword gives start -1, so no span is
			// set. An empty keyword gives start 0 and end 0, which colours nothing.
			String keyword = mEtKeyword.getText().toString();
			int start = keyword.length() == 0 ? 0 : deviceName
					.indexOf(keyword);
			int end = start + keyword.length();
			
			mStringBuilder.clear();
            mStringBuilder.append(deviceName);
            // highlight the search keyword only where the name contains it
            if (start >= 0) {
                mStringBuilder.setSpan(mColorSpan, start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
			holder.tvDevice.setText(mStringBuilder);
			holder.tvSystem.setText(device.getSysName());
			holder.tvProperty.setText(device.getDeviceTypeName());

			return convertView;
		}
	}

	/**
	 * Caches a row's three text views so a recycled row needs no lookups.
	 */
	class DeviceViewHolder {
		private TextView tvDevice, tvProperty, tvSystem;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// parent.getAdapter() is the header-wrapping adapter, so the header offset is already
		// accounted for when the position is resolved to a device.
		DeviceInfo2 device = (DeviceInfo2) parent.getAdapter().getItem(position);
		Intent intent = new Intent();
		// The caller receives the chosen record under the "device" key with RESULT_OK.
		intent.putExtra("device", device);
		setResult(RESULT_OK, intent);
		finish();
	}
}
