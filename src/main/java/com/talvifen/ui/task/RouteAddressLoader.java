/*
 * Resolves a scanned QR string to a PatrolRecord in the background, behind a progress dialog. A
 * string containing "@09" is treated as a device number and looked up in the equipment table. Any
 * other string is cut at its last "@" and looked up as a patrol address id. Both lookups are
 * limited to the current userId and fall back to a server download when nothing is found locally
 * and the network is connected. After the lookup, the record may be saved as a scan trace, and the
 * listener is always called, with null when nothing was found.
 */
package com.talvifen.ui.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.DataSyncTask;
import com.talvifen.model.DeviceInfo;
import com.talvifen.model.PatrolRecord;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.checkpoint.CheckPointScanManager;
import com.talvifen.util.AppUtils;
import com.talvifen.sync2.DataSync;

/**
 * 路线地址加载类。
 * 根据二维码ID从数据库中查询对应的点检地址信息，
 * 如果数据库中没有相关的二维码，就从服务器上获取。
 */
public class RouteAddressLoader extends BackgroundTask<String, Void> {

    public interface RouteAddressListener {

        /**
         * 二维码扫描的点检地址加载完成，未找到时为 null。
         *
         * @param record
         */
        void onRouteAddressLoaded(PatrolRecord record);
    }

    private Context mContext;
    private RouteAddressListener mListener;
    private ProgressDialog mProgressDialog = null;
    private PatrolRecord routeAddrInfo = null;
    private boolean isSaveToTrace = false;
    /**
     * Defaults to 3 for patrol addresses and is switched to 6 for device codes. It is used only
     * when the scan record is saved.
     */
    private int locusType = 3;

    public RouteAddressLoader(Context pContext, boolean isSaveToTrace, RouteAddressListener listener) {
        mContext = pContext;
        mListener = listener;
        this.isSaveToTrace = isSaveToTrace;
    }

    @Override
    protected void onPreExecute2() {
        mProgressDialog = AppUtils.showProgressDialog(mContext, R.string.please_wait_for_a_sec, R.string.loading_location_info, true, false, mProgressDialog);
    }

    @Override
    protected Void doInBackground2(String... params) {
        // Exactly one QR string is expected as the first parameter.
        String qrcode = params[0];
        // Every "@09" in the string is removed, not just a suffix: "DEV1@09" becomes the device
        // number "DEV1".
        if (qrcode.contains("@09")) {
            // 设备二维码
            loadFromEquipment(qrcode.replace("@09", ""));
            locusType = 6;
        } else {
            // 巡检地址二维码
            if (qrcode.contains("@")) {
                // Only the text after the last "@" is dropped: "P123@06" becomes "P123" and
                // "a@b@c" becomes "a@b". The contains check already guarantees that index is not
                // -1.
                final int index = qrcode.lastIndexOf("@");
                if (index != -1) {
                    qrcode = qrcode.substring(0, index);
                }
            }
            loadFromPatrolDevice(qrcode);
        }
        return null;
    }

    @Override
    protected void onPostExecute2(Void result) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // A scan record is saved only when an address was found and the caller asked for it.
        if (routeAddrInfo != null && isSaveToTrace) {
            CheckPointScanManager.getInstance().saveScanRecord(routeAddrInfo.getProjectId(), locusType, routeAddrInfo.getDevicePartrolId(), routeAddrInfo.getDevicePatrolLocation());
        }
        // The listener runs on the main thread after the dialog is dismissed, and gets null when
        // both the local and the server lookup failed.
        mListener.onRouteAddressLoaded(routeAddrInfo);
    }

    /**
     * 获取巡检点内容。
     * 先从本地数据库获取，如果没有且网络可用，就从服务器获取。
     *
     * @param qid
     */
    private void loadFromPatrolDevice(String qid) {
        String userId = QPIApplication.getPreference("userId", "");
        // The id and user are bound as selection arguments, and only the first matching row is
        // used.
        Cursor cursor = mContext.getContentResolver().query(QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI, null, "devicePartrolId=? AND userId=?", new String[]{qid, userId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                routeAddrInfo = new PatrolRecord();
                routeAddrInfo.setDevicePartrolId(cursor.getString(cursor.getColumnIndex("devicePartrolId")));
                routeAddrInfo.setDevicePartrolName(cursor.getString(cursor.getColumnIndex("devicePartrolName")));
                routeAddrInfo.setDevicePatrolLocation(cursor.getString(cursor.getColumnIndex("devicePatrolLocation")));
                routeAddrInfo.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
                cursor.close();
                return;
            }
            cursor.close();
        }
        if (AppUtils.isNetworkConnected(mContext)) {
            DataSync dataSync = new DataSync(mContext, null);
            // The server result is assigned directly, so a failed download leaves routeAddrInfo
            // null.
            routeAddrInfo = dataSync.downloadPatrolAddressById(qid);
        }
    }

    /**
     * 获取设备内容。
     * 先从本地数据库获取，如果没有且网络可用，就从服务器获取。
     *
     * @param num
     */
    private void loadFromEquipment(String num) {
        String userId = QPIApplication.getPreference("userId", "");
        Cursor cursor = mContext.getContentResolver().query(QPIPhoneProvider.EQUIPMENT_INFOR_URI, null, "deviceNumber=? AND userId=?", new String[]{num, userId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                routeAddrInfo = new PatrolRecord();
                routeAddrInfo.setDevicePartrolId(cursor.getString(cursor.getColumnIndex("deviceId")));
                String deviceName = cursor.getString(cursor.getColumnIndex("deviceName"));
                routeAddrInfo.setDevicePartrolName(deviceName);
                String buildingLocation = cursor.getString(cursor.getColumnIndex("buildingLocations"));
                // The location is the device name and the building location joined with no
                // separator, for example "Pump 1" + "B2" gives "Pump 1B2".
                routeAddrInfo.setDevicePatrolLocation(deviceName + buildingLocation);
                routeAddrInfo.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
                cursor.close();
                return;
            }
            cursor.close();
        }
        if (AppUtils.isNetworkConnected(mContext)) {
            // Devices are downloaded through DataSyncTask, while patrol addresses use DataSync.
            DataSyncTask dataSync = new DataSyncTask(mContext, null);
            DeviceInfo device = dataSync.getMaintainDevice(num);
            if (device != null) {
                routeAddrInfo = new PatrolRecord();
                routeAddrInfo.setDevicePartrolId(device.getDeviceId());
                // Server-built records differ from local ones: the name prefixes the parent name,
                // and the location uses the device address instead of the building location.
                routeAddrInfo.setDevicePartrolName(device.getParentName() + device.getDeviceName());
                routeAddrInfo.setDevicePatrolLocation(device.getDeviceName() + device.getDeviceAddress());
                routeAddrInfo.setProjectId(device.getProjectId());
            }
        }
    }
}
