/*
 * Resolves a device code to a device for the current user, then opens the device recording screen.
 * doInBackground first looks the code up in the local device table, filtered by the stored userId.
 * On a hit it returns a DeviceInfo that carries only the code. On a miss it fetches the device
 * through DeviceLoader and inserts it locally with sync set to "1". onPostExecute then dismisses
 * the caller's progress dialog and starts QPIDeviceRecordingActivity for a result, passing the
 * code that doInBackground stored in deviceCode.
 */
package com.talvifen.equipment.record.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talvifen.application.QPIApplication;
import com.talvifen.equipment.record.ui.QPIDeviceRecordingActivity;
import com.talvifen.model.DeviceInfo;
import com.talvifen.provider.ProviderKeys;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

public class DeviceDetailTask extends AsyncTask<String, Void, DeviceInfo> {

	/**
	 * Passed as the request code to startActivityForResult, so the calling activity can match the
	 * recording screen's result by this value.
	 */
	public static final int REQUEST_DEVICE_RECORDING = 146;

	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask orders the two calls, so the
	 * UI thread sees the value set on the worker thread.
	 */
	String deviceCode = null;
	boolean exist = false;
	private Activity activity = null;

	/**
	 * Supplied and shown by the caller; this task only dismisses it once the lookup finishes.
	 */
	private ProgressDialog mProgressDialog = null;
	
	public DeviceDetailTask(Activity activity,ProgressDialog progressDialog){
		this.activity = activity;
		mProgressDialog = progressDialog;
	}
	
	@Override
	protected void onPostExecute(DeviceInfo result) {
		super.onPostExecute(result);
		AppUtils.dismissDialog(mProgressDialog);
		Intent intent = new Intent(activity,
				QPIDeviceRecordingActivity.class);
		// Uses the code from params[0], not the result, so the screen opens with that code even
		// when the result is null, as with an empty code or a failed fetch.
		intent.putExtra("device_code", deviceCode);
		activity.startActivityForResult(intent,REQUEST_DEVICE_RECORDING);
	}

	@Override
	protected DeviceInfo doInBackground(String... params) {
		deviceCode = params[0];
		DeviceInfo deviceInfo = null;
		// An empty code skips both the local and the remote lookup, and the method returns null.
		if (!AppUtils.isEmpty(deviceCode)) {
			// Rows are scoped per user; with no stored userId, the default "" is used both in the
			// query filter and in any row inserted below.
			String userId = QPIApplication.getPreference(
					"userId", "");
			String[] clause = { deviceCode, userId };
			ContentResolver contentResolver = activity.getContentResolver();
			final Cursor deviceCursor = contentResolver.query(
					QPIPhoneProvider.DEVICE_URI, null,
					"deviceCode=? AND userId=?", clause, null);
			if (deviceCursor != null) {
				// moveToFirst on an empty cursor leaves it after the last row, so isAfterLast
				// tells whether at least one row matched.
				deviceCursor.moveToFirst();
				if (!deviceCursor.isAfterLast()) {
					// Only the code is copied into the result; the other columns of the matched
					// row are not read.
					deviceInfo = new DeviceInfo();
					deviceInfo.setDeviceCode(deviceCode);
					exist = true;
				}
				// Closed before either return, so the cursor is released on both the hit path and
				// the miss path.
				deviceCursor.close();
				if(deviceInfo!=null){
					return deviceInfo;
				}
			}

			// Reached when the query returned null or matched no row; the loader is given a null
			// listener.
			DeviceLoader deviceFetchTool = new DeviceLoader(activity, null);
			deviceInfo = deviceFetchTool.fetchDevice(deviceCode);
			// A fetched device without a code counts as not found, so the method returns null and
			// writes nothing.
			if (deviceInfo != null
					&& !AppUtils.isEmpty(deviceInfo.getDeviceCode())) {
				ContentValues deviceValues = new ContentValues();
				deviceValues.put("deviceName",
						deviceInfo.getDeviceName());
				deviceValues.put("cityId",
						deviceInfo.getCityId());
				deviceValues.put("cityName",
						deviceInfo.getCityName());
				deviceValues.put("deviceLocation",
						deviceInfo.getDeviceLocation());
				deviceValues.put("deviceParentId",
						deviceInfo.getParentId());
				deviceValues.put("deviceParentName",
						deviceInfo.getParentName());
				deviceValues.put("brandId",
						deviceInfo.getBrandId());
				deviceValues.put("brandName",
						deviceInfo.getBrandName());
				deviceValues.put("deviceModelId",
						deviceInfo.getModelId());
				deviceValues.put("deviceModelName",
						deviceInfo.getModelName());
				deviceValues.put("deviceDescription",
						deviceInfo.getDeviceDescription());
				deviceValues.put("deviceLevelId",
						deviceInfo.getDeviceLevelId());
				deviceValues.put("deviceLevelName",
						deviceInfo.getDeviceLevelName());
				// Some columns differ from their getter names: deviceSpot takes the location id,
				// deviceAddressId takes the building id, and deviceInstallationTimes takes the
				// installation time.
				deviceValues.put("deviceSpot",
						deviceInfo.getLocationId());
				deviceValues.put("deviceAddressId",
						deviceInfo.getBuildingId());
				deviceValues.put(
						"deviceConstructionContrator",
						deviceInfo.getDeviceConstructionContrator());
				deviceValues.put("deviceContactPerson",
						deviceInfo.getDeviceContactPerson());
				deviceValues
						.put("deviceContactPersonPhoneNumber",
								deviceInfo.getDeviceContactPersonPhoneNumber());
				deviceValues.put("deviceInstallationTimes",
						deviceInfo.getDeviceInstallationTime());
				deviceValues.put("deviceExpirationTime",
						deviceInfo.getDeviceExpirationTime());
				// Marks the row with sync "1"; DeviceSyncTask deletes this user's device rows with
				// sync "1" after a successful run in its default mode.
				deviceValues.put("sync",
						"1");
				deviceValues.put("userId", userId);
				deviceValues.put("projectId",
						deviceInfo.getProjectId());
				deviceValues.put("projectName",deviceInfo.getProjectName());
				deviceValues.put("deviceName2",deviceInfo.getDeviceName2());
				deviceValues.put("deviceNameCode",deviceInfo.getDeviceNameCode());
				deviceValues.put("deviceLevelId2",deviceInfo.getDeviceLevelId2());
				deviceValues.put("deviceChildName",deviceInfo.getDeviceChildName());
				deviceValues.put("deviceChildNameCode",deviceInfo.getDeviceChildNameCode());
				deviceValues.put("deviceChildId",deviceInfo.getDeviceChildId());
				// The stored code is the one the loader returned, not params[0]. The local query
				// above finds this row on a later lookup only if the two codes are equal.
				deviceValues.put("deviceCode",deviceInfo.getDeviceCode());
				deviceValues.put("deviceNumber",deviceInfo.getDeviceNumber());
				deviceValues.put(ProviderKeys.CN_DEVICE_SYSTEM_ID,deviceInfo.getDeviceSystemId());
				deviceValues.put(ProviderKeys.CN_ENGINE_ROOM_ID,deviceInfo.getEngioneRoomId());
				contentResolver
						.insert(QPIPhoneProvider.DEVICE_URI, deviceValues);
			} else {
				deviceInfo = null;
			}
		}
		return deviceInfo;
	}
}
