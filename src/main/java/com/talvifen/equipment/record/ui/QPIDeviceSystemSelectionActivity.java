/*
 * Shows device systems read from the local content provider so the user can pick one, then either
 * returns the choice or moves on to engine-room selection with the system and the project received
 * from the previous screen. loadDeviceSystems always starts a new thread: DeviceSystemLoader
 * queries and de-duplicates rows there, then hands the list to the UI thread, where
 * showDeviceSystems refills dataSource for DeviceSystemAdapter. The sync button runs
 * DeviceLoader.syncDeviceSystems off the UI thread and then reloads. A successful result from the
 * engine-room screen finishes this screen with RESULT_OK as well.
 */
package com.talvifen.equipment.record.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.equipment.record.sync.DeviceLoader;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.SystemInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.ProviderKeys;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class QPIDeviceSystemSelectionActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Intent extra key for the chosen SystemInfo, used both for the returned result and for the
	 * engine-room screen.
	 */
	public static final String DEVICE_SYSTEM_EXTRA = "QPIDeviceSystem";
	private ListView listView = null;
	private BaseAdapter adapter = null;
	private LayoutInflater layoutInflater = null;
	private ProgressDialog dialog = null;
	private ArrayList<SystemInfo> dataSource = null;

	private static final int REQUEST_ENGINE_ROOM = 402;
	private ProjectInfo project = null;
	/**
	 * Value of the "request_type" extra, or -1 when absent; 2322 makes a click return the system
	 * instead of opening engine-room selection.
	 */
	private int requestType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		// Views are set up before the intent is read, so the adapter is already attached when
		// loading starts; project stays null if the extra is missing and is forwarded as null.
		initViews();
		Intent intent = getIntent();
		if(intent != null){
			requestType = intent.getIntExtra("request_type",-1);
			if (intent.hasExtra(QPIDeviceProjectSelectionActivity.PROJECT_EXTRA)) {
				project = (ProjectInfo) intent.getExtras().get(
						QPIDeviceProjectSelectionActivity.PROJECT_EXTRA);
			}
		}
		loadDeviceSystems();
	}

	private void initViews() {
		((TextView) findViewById(R.id.tvTitle))
				.setText(R.string.device_system);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setBackgroundResource(R.drawable.btn_sync_bg);

		listView = (ListView) findViewById(R.id.listView);
		adapter = new DeviceSystemAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	public void onBtnBackClicked(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onBtnRightClicked(View view) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				syncData();
				// The reload and the dismissal are posted to the UI thread after syncData returns,
				// whether or not the sync threw.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadDeviceSystems();
						AppUtils.dismissDialog(dialog);
					}
				});
			}
		}).start();
		// The dialog is shown on the UI thread right after the worker starts; the worker later
		// dismisses it through this field.
		dialog = AppUtils.showProgressDialogById(this, -1,
				R.string.loading, false, false, dialog);
	}

	/**
	 * The four checked exceptions from the sync are printed and swallowed, so a failed sync still
	 * falls through to the reload.
	 */
	private void syncData() {
		DeviceLoader dataLoader = new DeviceLoader(this, null);
		try {
			dataLoader.syncDeviceSystems();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	private void loadDeviceSystems() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				final DeviceSystemLoader taskQueryDeviceSystems = new DeviceSystemLoader();
				// The provider query runs on this worker thread; only showing the result touches
				// the UI, so it is posted back below.
				final ArrayList<SystemInfo> list = taskQueryDeviceSystems.queryDeviceSystems();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						taskQueryDeviceSystems.showDeviceSystems(list);
					}
				});

			}
		};
		Thread thread = new Thread(task);
		thread.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SystemInfo deviceSystem = (SystemInfo) view.getTag();
		// Request type 2322 ends the flow here with the system as the result; any other value
		// carries both system and project on to engine-room selection.
		if(requestType == 2322){
			Intent intent = new Intent();
			intent.putExtra(DEVICE_SYSTEM_EXTRA, deviceSystem);
			setResult(RESULT_OK, intent);
			finish();
		}else {
			Intent intent = new Intent(this, QPIEngineRoomSelectionActivity.class);
			intent.putExtra(DEVICE_SYSTEM_EXTRA, deviceSystem);
			intent.putExtra(QPIDeviceProjectSelectionActivity.PROJECT_EXTRA, project);
			startActivityForResult(intent, REQUEST_ENGINE_ROOM);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode) {
			if (REQUEST_ENGINE_ROOM == requestCode) {
				// Only RESULT_OK from engine-room selection is passed up; a cancel leaves this
				// list open.
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	private class DeviceSystemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (dataSource != null) ? dataSource.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (dataSource != null) ? dataSource.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The inflater is fetched lazily on the first row, because initViews does not set it
			// here.
			if (layoutInflater == null) {
				layoutInflater = getLayoutInflater();
			}
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.project_selection_list_item, null);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
			iv.setVisibility(View.GONE);
			TextView tv = (TextView) convertView.findViewById(R.id.tv);
			SystemInfo deviceSystem = dataSource.get(position);
			tv.setText(deviceSystem.getSystemName());
			// The tag is what onItemClick reads to find the clicked system.
			convertView.setTag(deviceSystem);
			return convertView;
		}
	}

	private class DeviceSystemLoader{

		public ArrayList<SystemInfo> queryDeviceSystems(Void... params) {
			// No selection is given, so every row in the device-system table is read, ordered by
			// system name.
			Cursor cursor = getContentResolver().query(
					QPIPhoneProvider.DEVICE_SYSTEM_URI, null, null, null,
					ProviderKeys.CN_DEVICE_SYSTEM_NAME);
			ArrayList<SystemInfo> list = new ArrayList<SystemInfo>();
			ArrayList<String> idList = new ArrayList<>();
			if (cursor != null) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					SystemInfo deviceSystem = new SystemInfo();
					String qpiId = cursor.getString(cursor
							.getColumnIndex(ProviderKeys.CN_DEVICE_SYSTEM_ID));
					// Only the first row of each system id is kept
					if(!idList.contains(qpiId)) {
						idList.add(qpiId);
						deviceSystem
								.setSystemCode(cursor.getString(cursor
										.getColumnIndex(ProviderKeys.CN_DEVICE_SYSTEM_CODE)));
						deviceSystem.setSystemId(qpiId);
						deviceSystem
								.setSystemName(cursor.getString(cursor
										.getColumnIndex(ProviderKeys.CN_DEVICE_SYSTEM_NAME)));
						list.add(deviceSystem);
					}
				}
				// When the provider returns no cursor the list stays empty, and the screen then
				// shows no rows.
				cursor.close();
			}
			return list;
		}

		public void showDeviceSystems(ArrayList<SystemInfo> list) {
			if (dataSource == null) {
				dataSource = new ArrayList<SystemInfo>();
			} else {
				// The same list object is emptied and refilled on the UI thread, and the adapter
				// is then told to redraw.
				dataSource.removeAll(dataSource);
			}
			dataSource.addAll(list);
			adapter.notifyDataSetChanged();
		}
	}
}
