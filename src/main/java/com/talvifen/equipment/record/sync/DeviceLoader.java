package com.talvifen.equipment.record.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.SyncCallback;
import com.talvifen.equipment.sync.InspectSyncTool;
import com.talvifen.model.DeviceInfo;
import com.talvifen.net.HttpUtil;
import com.talvifen.provider.ProviderKeys;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.selnedor.util.NoticeLogger;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device recording against the server (sync_SyncDevice_*TI.do): looks a device up by its code,
 * downloads the user's devices, engine rooms and device systems into the phone provider, and
 * uploads the devices, assets and engine rooms recorded on the phone (rows with sync='0').
 */
public class DeviceLoader implements SyncCallback {

	private static final String URL = "http://203.0.113.10:5902/qpi/sync_SyncDevice_";
	private static final String AUTHORITY = "com.talvifen.provider.qpiprovider.phone";

	private ContentResolver contentResolver;
	private XmlParseTool xmlParseTool = new XmlParseTool();
	private MessageRunnable.MessageListener2 listener;
	private String mUserId;
	private volatile boolean shouldStop = false;

	public DeviceLoader(Context context, MessageRunnable.MessageListener2 listener) {
		this.listener = listener;
		contentResolver = context.getContentResolver();
		mUserId = QPIApplication.getPreference("userId", "");
	}

	@Override
	public void onSyncComplete() {
		shouldStop = true;
	}

	private InputStream post(String op, Map<String, String> params) throws IOException {
		params.put("userId", mUserId);
		NoticeLogger.info("url:" + URL + op + "TI.do " + params);
		return HttpUtil.postForm(URL + op + "TI.do", params);
	}

	/** The device with this code from the server, or null. */
	public DeviceInfo fetchDevice(String deviceCode) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceCode", deviceCode);
		try {
			return xmlParseTool.parseDeviceInfo(post("getDeviceInfo", params));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public DeviceInfo loadDevice(String deviceCode) {
		return fetchDevice(deviceCode);
	}

	/** Stores the devices of one engine room. */
	public void loadDevices(String engineRoomCode) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		params.put(ProviderKeys.CN_ENGINE_ROOM_CODE, engineRoomCode);
		try {
			storeDevices(InspectSyncTool.readRows(post("downloadDevice", params), "device"));
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
	}

	/** Replaces the user's synced devices with the server's list; unsynced rows stay. */
	public boolean downloadDevices() throws IOException, XmlPullParserException, URISyntaxException,
			RemoteException, OperationApplicationException {
		if (shouldStop) {
			return false;
		}
		List<ContentValues> rows = InspectSyncTool.readRows(post("downloadDevice", new HashMap<String, String>()), "device");
		contentResolver.delete(QPIPhoneProvider.DEVICE_URI, "userId=? AND sync='1'", new String[] { mUserId });
		storeDevices(rows);
		return true;
	}

	private void storeDevices(List<ContentValues> rows) {
		for (ContentValues values : rows) {
			values.put("userId", mUserId);
			values.put("sync", "1");
			contentResolver.delete(QPIPhoneProvider.DEVICE_URI, "userId=? AND deviceCode=? AND sync='1'",
					new String[] { mUserId, values.getAsString("deviceCode") });
			contentResolver.insert(QPIPhoneProvider.DEVICE_URI, values);
		}
	}

	/** Uploads the devices recorded or edited on the phone. */
	public boolean downloadDeviceDetails() throws IOException, XmlPullParserException {
		return uploadRows(QPIPhoneProvider.DEVICE_URI, "uploadDeviceRecord", "deviceCode");
	}

	/** Uploads the assets recorded on the phone (asset submit mode). */
	public boolean downloadDeviceDetailsForSubmit() throws IOException, XmlPullParserException {
		return uploadRows(QPIPhoneProvider.ASSERT_TABLE_URI, "uploadAsset", "_id");
	}

	private boolean uploadRows(Uri uri, String op, String key) throws IOException, XmlPullParserException {
		Cursor cursor = contentResolver.query(uri, null, "userId=? AND sync='0'", new String[] { mUserId }, null);
		if (cursor == null) {
			return true;
		}
		try {
			while (cursor.moveToNext()) {
				if (shouldStop) {
					return false;
				}
				ContentValues row = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, row);
				Map<String, String> params = new HashMap<String, String>();
				for (String column : row.keySet()) {
					params.put(column, row.getAsString(column));
				}
				InputStream is = post(op, params);
				if (is == null || xmlParseTool.parseFlag2(is) != 1) {
					return false;
				}
				ContentValues values = new ContentValues();
				values.put("sync", "1");
				contentResolver.update(uri, values, key + "=? AND userId=?",
						new String[] { row.getAsString(key), mUserId });
			}
		} finally {
			cursor.close();
		}
		return true;
	}

	public boolean checkDeviceRecords(String deviceId) {
		return !shouldStop;
	}

	// The device record and device state steps keep nothing on the phone.
	public void prepareDeviceRecords() {
	}

	public void downloadDeviceRecords() {
	}

	public void uploadDeviceRecords() {
	}

	public void uploadDeviceStates() {
	}

	public void cleanDeviceRecords() {
	}

	public void prepareDeviceStates() {
	}

	public void finishDeviceUpload() {
	}

	/** Reference data for recording: the device systems. */
	public boolean syncBaseData(String projectId) throws IOException {
		try {
			syncDeviceSystems();
			// 建档用的城市、设备分类、品牌
			syncTable(QPIPhoneProvider.CITY_URI, "downloadCity", "city");
			syncTable(QPIPhoneProvider.DEVICE_LEVEL_URI, "downloadDeviceLevel", "deviceLevel");
			syncTable(QPIPhoneProvider.BRAND_URI, "downloadBrand", "brand");
			return true;
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		} catch (RemoteException e) {
			throw new IOException(e);
		} catch (OperationApplicationException e) {
			throw new IOException(e);
		}
	}

	public void syncDeviceSystems() throws RemoteException, IOException, OperationApplicationException,
			XmlPullParserException {
		List<ContentValues> rows = InspectSyncTool.readRows(post("downloadDeviceSystem", new HashMap<String, String>()),
				"deviceSystem");
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		operations.add(ContentProviderOperation.newDelete(QPIPhoneProvider.DEVICE_SYSTEM_URI).build());
		for (ContentValues values : rows) {
			operations.add(ContentProviderOperation.newInsert(QPIPhoneProvider.DEVICE_SYSTEM_URI)
					.withValues(values).build());
		}
		contentResolver.applyBatch(AUTHORITY, operations);
	}

	private void syncTable(Uri uri, String op, String tag) throws IOException, XmlPullParserException {
		List<ContentValues> rows = InspectSyncTool.readRows(post(op, new HashMap<String, String>()), tag);
		contentResolver.delete(uri, "userId=?", new String[] { mUserId });
		for (ContentValues values : rows) {
			values.put("userId", mUserId);
			contentResolver.insert(uri, values);
		}
	}

	/** Uploads the engine rooms added on the phone, then stores the server's list. */
	public void syncEngineRooms() throws IOException, XmlPullParserException {
		uploadRows(QPIPhoneProvider.ENGINE_ROOM_URI, "uploadEngineRoom", ProviderKeys.CN_ENGINE_ROOM_CODE);
		List<ContentValues> rows = InspectSyncTool.readRows(post("downloadEngineRoom", new HashMap<String, String>()), "engineRoom");
		contentResolver.delete(QPIPhoneProvider.ENGINE_ROOM_URI, "userId=? AND sync='1'", new String[] { mUserId });
		for (ContentValues values : rows) {
			values.put("userId", mUserId);
			values.put("sync", "1");
			contentResolver.delete(QPIPhoneProvider.ENGINE_ROOM_URI, "userId=? AND " + ProviderKeys.CN_ENGINE_ROOM_CODE + "=? AND sync='1'",
					new String[] { mUserId, values.getAsString(ProviderKeys.CN_ENGINE_ROOM_CODE) });
			contentResolver.insert(QPIPhoneProvider.ENGINE_ROOM_URI, values);
		}
	}
}
