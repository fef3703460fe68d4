package com.talvifen.attendance.ui;

import android.content.Context;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.talvifen.application.QPIApplication;
import com.talvifen.mqtt.MqttManager;
import com.talvifen.util.AppUtils;
import com.selnedor.util.NoticeLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides when to upload locations by the distance moved. It also keeps a circular or polygon
 * fence and saves its raw string to preferences.
 */
public class GeoFenceManager implements QPIApplication.LocationListener {
    public static final String SP_GEOFENCE_FENCE_LATLNG = "GEOFENCE_FENCE_LATLNG";//保存圆心或多边形的坐标
    //上一次监听上传的地点
    private LatLng mCurrentLocation = null;
    private LatLng mLastLocation = null;
    private static long lastMonitorTime = 0;
    //电子围栏
    private LatLng mCenterFence; // 圆形围栏的中心点
    private int mRadius; // 圆形围栏的半径
    private List<LatLng> mVertexesFence;    //多边形围栏顶点坐标
    private final int FENCE_TYPE_CIRCULAR = 1;
    private final int FENCE_TYPE_VERTEXES = 2;
    private int mFenceType = -1;
    private final int IN_FENCE = 1;
    private final int OUT_FENCE = 2;
    private int lastStatus = IN_FENCE;//默认为第一次在围栏内
    private Context mContext;

    public GeoFenceManager(Context context) {
        this.mContext = context;
        createGeoFenceListener();
    }

    /**
     * 设置圆形围栏
     *
     * @param centerFence 圆心坐标，格式 经度,纬度
     * @param radius      半径
     * @return 是否设置成功
     */
    public boolean setCircularFence(String centerFence, int radius) {
        boolean isSuc = true;
        // Input is "longitude,latitude": index 1 is latitude and index 0 is longitude. For
        // example, "121.5,31.2" gives LatLng(31.2, 121.5). Empty text, text with no comma, or text
        // containing "null" clears the fence type.
        if (AppUtils.isEmpty(centerFence) || !centerFence.contains(",") || centerFence.contains("null")) {
            mFenceType = -1;
            isSuc = false;
        } else {
            try {
                double latitude = Double.parseDouble(centerFence.split(",")[1]);
                double longtitude = Double.parseDouble(centerFence.split(",")[0]);
                mCenterFence = new LatLng(latitude, longtitude);
                mRadius = radius;
                mFenceType = FENCE_TYPE_CIRCULAR;
                // A circle replaces any polygon. The raw string is saved only on success.
                mVertexesFence = null;
                QPIApplication.saveString(SP_GEOFENCE_FENCE_LATLNG, centerFence);
            } catch (NumberFormatException e) {
                mFenceType = -1;
                isSuc = false;
            }
        }
        return isSuc;
    }

    /**
     * 设置多边形围栏
     *
     * @param vertexesFence 格式 经度,纬度|经度,纬度|...
     * @return 是否设置成功
     */
    public boolean setPolygonFence(String vertexesFence) {
        boolean isSuc = false;
        // At least one "|" is required, so a single vertex is rejected. Parts without a comma are
        // skipped. For example, "121.1,31.1|121.2,31.2" gives two vertices. A non-numeric part
        // throws NumberFormatException to the caller.
        if (!vertexesFence.contains("|")) {
            mFenceType = -1;
        } else {
            String[] longitudeAndLatitude = vertexesFence.split("\\|");
            mVertexesFence = new ArrayList();
            for (String lngLat : longitudeAndLatitude) {
                if (!lngLat.contains(",")) {

                } else {
                    String[] splitLngLat = lngLat.split(",");
                    LatLng lat = new LatLng(Double.parseDouble(splitLngLat[1]),
                            Double.parseDouble(splitLngLat[0]));
                    mVertexesFence.add(lat);
                }
            }
            // A polygon replaces any circle. It needs at least one parsed vertex.
            if (mVertexesFence.size() > 0) {
                mCenterFence = null;
                mFenceType = FENCE_TYPE_VERTEXES;
                isSuc = true;
                QPIApplication.saveString(SP_GEOFENCE_FENCE_LATLNG, vertexesFence);
            } else {
                mFenceType = -1;
                isSuc = false;
            }
        }
        return isSuc;
    }

    /**
     * 位置更新
     *
     * @param currentLocation   当前位置
     * @param isLocationChanged 为 false 时不论距离都上传
     */
    public void handleLocation(LatLng currentLocation, boolean isLocationChanged) {
        mCurrentLocation = currentLocation;
        // Distance in whole meters from the last uploaded point. mLastLocation moves only when an
        // upload happens.
        int distance = (int) Math.abs(DistanceUtil.getDistance(mLastLocation, mCurrentLocation));
        // && binds before ||. A move of 2 to 100 m uploads, for example 50 m; 1 m or 150 m is only
        // logged. isLocationChanged false always uploads.
        if (distance != -1 && distance >= 2 && distance <= 100 || !isLocationChanged) {
            log("距离上个位置 " + distance + "m 需要上传");
            if(geoFenceListener!=null){
                geoFenceListener.onStatusChanged(true);
            }
            mLastLocation = mCurrentLocation;
        } else {
            NoticeLogger.info("距离上个位置 " + distance + "m");
        }
    }

    private final int intervalTime = 5;

    /**
     * 开始监听电子围栏
     */
    public void startMonitoring() {
        // The stored userId becomes the trace entity name.
        String s = QPIApplication.getPreference("userId", "");
        QPIApplication.getQpiBaiduTraceController().startTrace(s);
        if (mFenceType == -1) {
        }
        log("开启监听");
    }

    /**
     * 停止监听电子围栏
     */
    public void stopMonitoring() {
        QPIApplication.getQpiBaiduTraceController().stopTrace();
        log("关闭监听");
    }

    private void log(String msg) {
    }


    @Override
    public void onLocationUpdate(String longitude, String latitude, String bdLatitude, String bdLongitude, String address) {
        if (!AppUtils.isEmpty(longitude) && !AppUtils.isEmpty(latitude)) {
            // Always passes true, so uploads from here follow the distance rule. The Baidu
            // coordinates and the address are ignored.
            this.handleLocation(new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)), true);
        }
    }

    protected GeoFenceListener geoFenceListener = null;

    public interface GeoFenceListener {
        void onStatusChanged(Boolean isInArea);
    }

    private void uploadLocation(final String type) {
        // Runs on a new thread so the MQTT publish does not block the location callback. If a put
        // fails, the partly filled object is still published.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("userid", QPIApplication.getPreference("userAccount", ""));
                    jsonObject.put("latitude", QPIApplication.getInstance().getLatitude());
                    jsonObject.put("longitude", QPIApplication.getInstance().getLongitude());
                    jsonObject.put("time", AppUtils.getCurrentTime());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MqttManager.publish(mContext, jsonObject.toString());
            }
        }).start();
    }

    private void createGeoFenceListener() {
        // Each trigger uploads the application's current latitude and longitude, not the location
        // passed to handleLocation.
        geoFenceListener = new GeoFenceListener() {
            @Override
            public void onStatusChanged(Boolean isInArea) {
                uploadLocation("0");

            }
        };
    }
}
