/*
 * Android Application that on start publishes itself statically, writes fixed notification
 * preferences, ensures a stored UUID and builds a Baidu location client that reports back here.
 * Between startLocation and stopLocation, each report either stores the fix as longitude and
 * latitude strings or clears both to empty. The getters return whatever the last report left.
 */
package com.selnedor.application;

import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.talvifen.application.QPIApplication;
import com.selnedor.util.AppUtils;
import com.selnedor.util.NoticeLogger;

public class NoticeApplication extends Application implements BDLocationListener {

	/**
	 * Set in onCreate, so it is null for any code that runs before then.
	 */
	public static NoticeApplication instance;
	public static String UUID = null;
	public static boolean isContactRefresh = false;
	public static boolean isServiceRefresh = false;
	private LocationClient mLocationClient = null;
	/**
	 * An empty string means no usable fix has arrived yet or the last report was rejected.
	 */
	private String longitude = "";
	private String latitude = "";
	/**
	 * Accepted location type codes; any other code clears both coordinates to empty.
	 */
	private static final int GPS_RESULT = 61;
	private static final int CACHE_RESULT = 65;
	private static final int OFFLINE_RESULT = 66;
	private static final int NETWORK_RESULT = 161;

	@Override
	public void onCreate() {
		super.onCreate();
		NoticeLogger.info("执行App的onCreate");
		instance = this;

		// Written on every start, so these keys hold 1, 1, 1 and false after each launch.
		AppUtils.putIntPref(QPIApplication.context, "isNewMsgTips", 1);
		AppUtils.putIntPref(QPIApplication.context, "isVoiceTips", 1);
		AppUtils.putIntPref(QPIApplication.context, "isVibratorTips", 1);
		AppUtils.putBooleanPref(QPIApplication.context, "has_new_version",
				false);
		UUID = AppUtils.getStringPref(QPIApplication.context, "UUID", "");

		// A UUID is generated only when none is stored, then read back so the static copy matches
		// the saved value.
		if ("".equals(UUID)) {
			UuidHelper.saveUuid();
			UUID = AppUtils.getStringPref(QPIApplication.context, "UUID", "");
		}
		initLocationClient();
	}

	private void initLocationClient() {
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setOpenGps(true);
		// Asks for a new fix every 10000 ms while the client is started.
		option.setScanSpan(10000);
		mLocationClient.setLocOption(option);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		updateLocation(location);
	}

	private void updateLocation(BDLocation location) {
		if (location == null) {
			longitude = "";
			latitude = "";
		} else {
			int gpsType = location.getLocType();
			if (GPS_RESULT == gpsType || CACHE_RESULT == gpsType
					|| OFFLINE_RESULT == gpsType
					|| NETWORK_RESULT == gpsType) {
				longitude = String.valueOf(location.getLongitude());
				latitude = String.valueOf(location.getLatitude());
			} else {
				longitude = "";
				latitude = "";
			}
		}
	}

	/**
	 * Needs the client built in onCreate. A running client is stopped first so start always
	 * restarts it, then an immediate fix is requested.
	 */
	public void startLocation() {
		if (mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
		mLocationClient.start();
		mLocationClient.requestLocation();
	}

	public String getLongitude() {
		return longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void stopLocation() {
		if (mLocationClient != null) {
			if (mLocationClient.isStarted()) {
				mLocationClient.stop();
			}
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if(mLocationClient.isStarted()){
			mLocationClient.stop();
		}
	}
}
