/*
 * Ranges nearby beacons through the AltBeacon BeaconManager and feeds each newly seen beacon to a
 * list adapter. Each row is labelled with the patrol check point whose stored beacon address
 * equals the beacon's Bluetooth name. loadCheckPoints fills the check point list from the content
 * provider for the stored user. onBeaconServiceConnect starts ranging, and results are merged into
 * mBeaconList on the handler's thread before the adapter is told to refresh. Clicking a matched
 * row dismisses the dialog, unbinds from the beacon service and hands the check point id to
 * BeaconClickListener; the class is also its own BeaconConsumer and an accelerometer listener
 * between startSensing and stopSensing.
 */
package com.talvifen.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.model.PatrolRecord;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class ShakeBeaconScanner implements SensorEventListener,BeaconConsumer {

	private Context mContext;
	private BeaconManager beaconManager;
	private BluetoothAdapter bluetoothAdapter;
	private SensorManager mSensorManager;
	private AlertDialog beaconDialog = null;
	private View selectBeaconView;
	private String bluetoothTipsStr = null;
	private List<Beacon> mBeaconList = null;
	private ArrayList<PatrolRecord> mCheckPointList;
	private BaseAdapter mBeaconAdapter = null;
	private ListView mLstvBeaconList = null;
	private long firstShakeTime = 0;
	private boolean dialogShowing = false;
	private BeaconClickListener onBeaconClickListener;
	private com.talvifen.verification.data.sync.DataSyncTask syncTool;
	private MessageRunnable.MessageListener2 listener;
	ProgressDialog progressDialog;

	/**
	 * Creates the beacon list and adapter up front so getCount returns 0 before any ranging
	 * result, and takes the application-wide BeaconManager. The iBeacon layout is added to that
	 * shared manager's parser list; any exception there is ignored, so construction still
	 * completes without it.
	 */
	public ShakeBeaconScanner(Context context,
			BeaconClickListener onBeaconClickListener) {
		mContext = context;
		this.onBeaconClickListener = onBeaconClickListener;
		mSensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);

		if (mBeaconList == null) {
			mBeaconList = new ArrayList<Beacon>();
		}
		mBeaconAdapter = new BeaconAdapter();
		beaconManager = BeaconManager.getInstanceForApplication(mContext);
		try {
			// 添加 iBeacon 帧格式的解析
			beaconManager.getBeaconParsers().add(
					new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
			
		} catch (UnsupportedOperationException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Pair with stopSensing, which removes this listener from every sensor it was registered for.
	 */
	public void startSensing() {
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stopSensing() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent se) {
		int sensorType = se.sensor.getType();
		float[] values = se.values;
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// A shake is any single axis above 14 m/s² in magnitude; e.g. values (3.0, -15.2, 9.8)
			// pass because |-15.2| > 14.
			if ((Math.abs(values[0]) > 14 || Math.abs(values[1]) > 14 || Math
					.abs(values[2]) > 14)) {
				// shake
				onShake();
			}
		}
	}

	/**
	 * Keeps only firstShakeTime, with 0 meaning no pending shake: a first shake at t=1000 ms
	 * stores 1000; a second at 1200 ms (200 < 300) resets it to 0 as a double shake; one at 1500
	 * ms (500 ≥ 300) restarts the window at 1500.
	 */
	public void onShake() {
		if (firstShakeTime == 0) {
			firstShakeTime = Calendar.getInstance().getTimeInMillis();
		} else {
			if (Calendar.getInstance().getTimeInMillis() - firstShakeTime < 300) {
				// 连续抖动了两次
				firstShakeTime = 0;
			} else {
				// 单次抖动
				firstShakeTime = Calendar.getInstance().getTimeInMillis();
			}
		}
	}

	/**
	 * Reads mBeaconList directly, so it should be notified only from the thread that changes that
	 * list; item ids are the row positions.
	 */
	class BeaconAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mBeaconList == null ? 0 : mBeaconList.size();
		}

		@Override
		public Object getItem(int position) {
			return mBeaconList == null ? null : mBeaconList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Beacon beacon = mBeaconList.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_beacon_checkpoint, parent, false);
				holder.beaconCheckPoint = (TextView) convertView
						.findViewById(R.id.txt_beacon_checkpoint);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			boolean bExist = false;
			
			// Rows get labels only after loadCheckPoints has filled mCheckPointList; the first
			// record whose beacon address equals the beacon's Bluetooth name wins, and a beacon
			// with no name never matches.
			if(mCheckPointList != null){
				Iterator<PatrolRecord> iterator = mCheckPointList.iterator();
	
				while (iterator.hasNext()) {
					PatrolRecord record = iterator.next();
					if (beacon.getBluetoothName() != null && beacon.getBluetoothName()
						.equals(record.getBeaconAddress())) {
						holder.beaconCheckPoint.setText(record
							.getDevicePartrolName());
						// The click listener reads this tag back; a record with id 17 yields
						// "17@06", which is passed unchanged to onBeaconClick.
						convertView.setTag(R.id.list_item_position,
							record.getDevicePartrolId() + "@06");
						bExist = true;
						break;
					}
				}
				if (!bExist) {
					// Clearing the tag matters because row views are recycled: it stops an
					// unmatched row from carrying an earlier row's check point id.
					convertView.setTag(R.id.list_item_position, null);
					holder.beaconCheckPoint.setText(R.string.no_check_point_related);
				}
			}
			return convertView;
		}

		private class ViewHolder {
			TextView beaconCheckPoint;
		}

	}

	/**
	 * Acts only on rows that getView tagged with a check point id; the dialog is dismissed and the
	 * beacon service unbound before the callback runs.
	 */
	private AdapterView.OnItemClickListener onBeaconItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int arg2,
				long arg3) {
			String devicePartrolId = (String) view
					.getTag(R.id.list_item_position);

			if (onBeaconClickListener != null
					&& !AppUtils.isEmpty(devicePartrolId)) {
				dismissBeaconDialog();
				onBeaconClickListener.onBeaconClick(devicePartrolId);
			}
		}
	};

	/**
	 * Created when the scanner is constructed, so it runs on that thread's looper; every message,
	 * whatever its content, just makes the adapter redraw from mBeaconList.
	 */
	private Handler beaconHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mBeaconAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Works whether or not beaconDialog was created: the unbind and the dialogShowing reset always
	 * run.
	 */
	public void dismissBeaconDialog() {

		if (beaconDialog != null) {
			try {
				// Sets the mShowing field declared by the dialog's superclass to true before
				// dismiss(); if reflection fails, the exception is dropped and dismiss() is still
				// called.
				Field field = beaconDialog.getClass().getSuperclass()
						.getDeclaredField("mShowing");
				field.setAccessible(true);
				field.set(beaconDialog, true);
			} catch (Exception e) {
			}
			beaconDialog.dismiss();
		}

		beaconManager.unbind(this);
		dialogShowing = false;
	}

	public interface BeaconClickListener {
		void onBeaconClick(String devicePartrolId);
	}

	@Override
	public void onBeaconServiceConnect() {
		// Called by the BeaconManager once the service bound through bindService is ready; the
		// notifier is set before ranging starts so it is in place for the first results.
		beaconManager.setRangeNotifier(new RangeNotifier() {

			@Override
			public void didRangeBeaconsInRegion(final Collection<Beacon> beacons,
					Region region) {
				// Ranging callbacks may come on a background thread; the list the adapter reads is
				// changed on the main thread, where beaconHandler was made.
				beaconHandler.post(new Runnable() {
				@Override
				public void run() {
				if (beacons.size() > 0) {
					boolean isAdded = false;
					Iterator<Beacon> beaconIterator = beacons.iterator();

					while (beaconIterator.hasNext()) {
						Beacon beacon = beaconIterator.next();
						// Beacons are de-duplicated by their identifiers. The list only grows; a
						// beacon that goes out of range is never removed.
						Iterator<Beacon> listIterator = mBeaconList.iterator();
						
						boolean isExist = false;
						while (listIterator.hasNext()) {
							Beacon item = listIterator.next();
							if (item.equals(beacon)) {
								isExist = true;
								break;
							}
						}
						// Example: with A already listed and a batch of A and B, only B is
						// appended and one refresh message is sent; a batch that adds nothing
						// sends none.
						if (!isExist) {
							mBeaconList.add(beacon);
							isAdded = true;
						}
					}
					if(isAdded){
						Message msg = new Message();		
						// The refresh is queued, not run directly, so it reaches beaconHandler
						// after this runnable has finished changing the list.
						beaconHandler.sendMessage(msg);
					}
				}
				}
				});
			}
		});

		try {
			// Null identifiers act as wildcards, so every parsed beacon is ranged; a
			// RemoteException only prints its stack trace, and ranging is not started.
			beaconManager.startRangingBeaconsInRegion(new Region("", null, null,
					null));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces mCheckPointList with a fresh list on each call, so earlier records are dropped and
	 * rows already drawn keep their old labels until the adapter redraws. The selection matches
	 * the userId stored in preferences; when the query returns null, the list stays empty.
	 */
	public void loadCheckPoints() {

		mCheckPointList = new ArrayList<PatrolRecord>();
		PatrolRecord record;
		Cursor cursor;
		String sql = "userId = '"
				+ com.selnedor.util.AppUtils.getStringPref(mContext, "userId", "") + "'";
		cursor = mContext.getContentResolver().query(
			QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI, null, sql, null, null);
		if (null != cursor) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				record = new PatrolRecord();
				record.setDevicePartrolId(cursor.getString(cursor
					.getColumnIndex("devicePartrolId")));
				record.setDevicePartrolName(cursor.getString(cursor
					.getColumnIndex("devicePartrolName")));
				record.setBeaconAddress(cursor.getString(cursor
					.getColumnIndex("checkPointBeaconAddress")));
				mCheckPointList.add(record);
				cursor.moveToNext();
			}
		}
		if (null != cursor) {
			cursor.close();
		}
	}

	/**
	 * These three BeaconConsumer methods let the BeaconManager bind its service through mContext;
	 * getApplicationContext returns that stored context as is.
	 */
	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		return mContext.bindService(service, conn, flags);
	}

	@Override
	public Context getApplicationContext() {
		return mContext;
	}

	@Override
	public void unbindService(ServiceConnection serviceConnection) {
		mContext.unbindService(serviceConnection);
	}

}
