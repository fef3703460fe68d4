/*
 * Application singleton that sets up shared services when the process starts and then acts as the
 * hub for preferences and location. onCreate stores the instance, the context and the private
 * "user_info" preference file in static fields, so every static helper here needs onCreate to have
 * run first. It then sets up image loading, crash reporting, a Baidu location client that reports
 * back to this class, the fence and trace managers, and speech. Each location result arrives in
 * onReceiveLocation, is filtered by result type, cached as strings and pushed to each registered
 * LocationListener.
 */
package com.talvifen.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Process;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.talvifen.attendance.ui.GeoFenceManager;
import com.talvifen.attendance.ui.TraceManager;
import com.talvifen.util.AppConstants;
import com.iflytek.cloud.SpeechUtility;
import com.netease.nis.bugrpt.CrashHandler;
import com.netease.nis.bugrpt.user.UserStrategy;
import com.selnedor.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the Baidu listener itself, so the client registered in initLocationClient calls back
 * into this object.
 */
public class QPIApplication extends MultiDexApplication implements BDLocationListener {

    public static Context context = null;
    public static SharedPreferences sharedPreferences = null;
    public static final String sharedPreferencesName = "user_info";

    private static QPIApplication application = null;

    public static boolean isFirstLogin = false;

    private boolean hasRequestedOffline = false;

    private LocationClient mLocationClient = null;
    private String longitude = "";
    private String latitude = "";
    private String gpstime = "";

    /**
     * Only these four result codes count as a usable fix in dispatchLocation; any other code
     * clears the cached coordinates.
     */
    private static final int GPS_RESULT = 61;
    private static final int CACHE_RESULT = 65;
    private static final int OFFLINE_RESULT = 66;
    private static final int NETWORK_RESULT = 161;
    /**
     * These static fields stay null or zero until onCreate assigns them.
     */
    private static Handler mHandler;
    private static int mainTid;
    private static GeoFenceManager qpiGeofence = null;
    private static TraceManager qpiBaiduTraceController;

    public interface LocationListener {
        void onLocationUpdate(String longitude, String latitude, String gpstime, String cityCode, String cityName);
    }

    /**
     * Null until the first addLocationListener call; dispatch and remove both treat null as having
     * no listeners.
     */
    public ArrayList<LocationListener> listeners = null;

    public void removeLocationListener(LocationListener listener) {
        if (listeners == null) {
            return;
        }
        // Removing a listener that is not in the list does nothing.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void addLocationListener(LocationListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<LocationListener>();
        }
        // Adding the same listener twice keeps one entry, so it is notified once per fix.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override    //在loadDex之前调用
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        sharedPreferences = getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        application = this;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Setting scaledDensity equal to density makes sp sizes render like dp, so text ignores
        // the system font scale.
        dm.scaledDensity = dm.density;

        initImageLoader(getApplicationContext());
        //网易bug管理平台
        UserStrategy strategy = new UserStrategy(getApplicationContext());
        // The crash reporter is tagged with the saved "userName", or with an empty id before any
        // login has stored one.
        strategy.setUserId(sharedPreferences.getString("userName", ""));    //设置App的用户ID
        // Removing "flavor" from "demoflavor" leaves "demo", which is used as both the user tag
        // and the version suffix.
        strategy.setUserTag("demoflavor".replace("flavor", ""));
        strategy.setVersionSuffix("demoflavor".replace("flavor", ""));
        CrashHandler.init(getApplicationContext(), strategy);
        initImageLoader(getApplicationContext());
        initLocationClient();

        //聊天
        AppUtils.putIntPref(context, "isNewMsgTips", 1);
        // These chat tip flags are set to 1 on every start, overwriting any value stored earlier.
        AppUtils.putIntPref(context, "isVoiceTips", 1);
        AppUtils.putIntPref(context, "isVibratorTips", 1);

        //围栏和轨迹相关
        mainTid = Process.myTid();
        mHandler = new Handler();
        // Both managers receive this application, and their static getters return null until this
        // point.
        qpiGeofence = new GeoFenceManager(this);
        QPIApplication.setQpiBaiduTraceController(new TraceManager(this));

        //讯飞语音
        final StringBuffer param = new StringBuffer();
        param.append("appid=YOUR_APP_ID");
        SpeechUtility.createUtility(getApplicationContext(), param.toString());
    }

    private void initLocationClient() {
        // The map SDK is initialized before the location client is built.
        SDKInitializer.initialize(getApplicationContext());
        mLocationClient = new LocationClient(this);
        mLocationClient.registerLocationListener(this);
        LocationClientOption option = new LocationClientOption();
        option.setAddrType("all");
        option.setCoorType("bd09ll");
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setOpenGps(false);
        // A scan span of 60000 ms asks for one fix per minute.
        option.setScanSpan(60000);//一分钟调一次
        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }
    
    /**
     * 重新启动应用的坐标监听，根据需求修改定位频率，定位模式
     * @param second
     */
    public void restartLocation(int second, LocationClientOption.LocationMode locationModel){
        // Builds a fresh option set with the same address and bd09ll settings as
        // initLocationClient; only the interval and the mode differ. For second = 30 the span is
        // 30000 ms, and values above 2147483 overflow int.
        LocationClientOption option = new LocationClientOption();
        option.setAddrType("all");
        option.setCoorType("bd09ll");
        option.setLocationMode(locationModel);
        option.setOpenGps(false);
        option.setScanSpan(second * 1000);//秒*1000得人定位频率值
        // Stopping a running client first lets the new option apply on the following start; the
        // client must already exist from initLocationClient.
        if (mLocationClient.isStarted()){
            mLocationClient.stop();
        }
        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }

    public static String getPreference(String key, String defValue) {
        // Every static preference helper reads the file opened in onCreate, so before onCreate
        // sharedPreferences is null.
        return sharedPreferences.getString(key, defValue);
    }

    public static void saveString(String key, String defValue) {
        // Nothing is written when AppUtils.isBlank rejects either the key or the value.
        if (!AppUtils.isBlank(key) && !AppUtils.isBlank(defValue)) {
            // commit writes synchronously, so the caller waits until the file is saved.
            sharedPreferences.edit().putString(key, defValue).commit();
        }
    }

    public static void saveBoolean(String key, boolean defValue) {
        if (!AppUtils.isBlank(key)) {
            sharedPreferences.edit().putBoolean(key, defValue).commit();
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public static void saveLong(String key, long defValue) {
        if (!AppUtils.isBlank(key)) {
            sharedPreferences.edit().putLong(key, defValue).commit();
        }
    }

    public static long getLong(String key, long defValue) {
        return sharedPreferences.getLong(key, defValue);
    }

    public static void saveInt(String key, int defValue) {
        if (!AppUtils.isBlank(key)) {
            sharedPreferences.edit().putInt(key, defValue).commit();
        }
    }

    public static void removePreference(String key) {
        // Only keys that already exist cause a write.
        if (!AppUtils.isBlank(key) && sharedPreferences.contains(key)) {
            sharedPreferences.edit().remove(key).commit();
        }
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        dispatchLocation(location);
    }

    private void dispatchLocation(BDLocation location) {

        if (location != null) {

            int type = location.getLocType();
            // An accepted result updates the cached longitude, latitude and time strings before
            // any listener is called.
            if (GPS_RESULT == type || CACHE_RESULT == type || OFFLINE_RESULT == type ||
                    NETWORK_RESULT == type) {
                longitude = String.valueOf(location.getLongitude());
                latitude = String.valueOf(location.getLatitude());
                gpstime = location.getTime();
                String cityCode = location.getCityCode();
                String cityName = location.getCity();

                // The values are cached even with no listener registered, so getLongitude and
                // getLatitude still reflect the latest fix.
                if (listeners != null && listeners.size() > 0) {
                    Log.i("", longitude + "," + latitude + " " + cityCode + " " + cityName);
                    for (LocationListener listener : listeners) {
                        // Null entries in the list are skipped.
                        if (listener != null) {
                            listener.onLocationUpdate(longitude, latitude, gpstime, cityCode, cityName);
                        }
                    }
                }

            } else {
                // An unusable result resets the cached values to empty strings, so the getters
                // return "" until the next good fix.
                longitude = "";
                latitude = "";
                gpstime = "";
            }
        } else {
            // A null location resets the cached values the same way.
            longitude = "";
            latitude = "";
            gpstime = "";
        }
    }

    public void requestLocation() {
        // Restarts the client before asking for a single fix; the answer still arrives through
        // onReceiveLocation and dispatchLocation.
        if (mLocationClient.isStarted()) {
            mLocationClient.stop();
        }
        mLocationClient.start();
        // With a connection, as judged by isNetworkConnected, a normal request is made; otherwise
        // an offline fix is requested.
        if (com.talvifen.util.AppUtils.isNetworkConnected(this)) {
            mLocationClient.requestLocation();
        } else {
            mLocationClient.requestOfflineLocation();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (mLocationClient.isStarted()) {
            mLocationClient.stop();
        }
    }

    public static boolean checkFirstLogin() {
        boolean isFirsLogin = false;

        // The stored value is the time of the last call that returned true.
        String lastLoginTime = sharedPreferences.getString("SP_FIRST_LOGIN_TIME", "");

        // Returns true at most once per day: with no stored time, or one that isToday rejects, it
        // saves the current time and reports true, and a second call on the same day finds today's
        // time and returns false.
        if (com.talvifen.util.AppUtils.isEmpty(lastLoginTime) || !com.talvifen.util.AppUtils.isToday(lastLoginTime)) {
            String currentTime = com.talvifen.util.AppUtils.getCurrentTime();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("SP_FIRST_LOGIN_TIME", currentTime);
            editor.commit();
            isFirsLogin = true;
        }

        return isFirsLogin;
    }

    public LocationClient getLocationClient() {
        return mLocationClient;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public static QPIApplication getInstance() {
        // Null until onCreate has assigned it.
        return application;
    }

    public static Context getContext() {
        return context;
    }

    public void stopLocation() {
        // The null check makes this do nothing when the client was never created.
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();
        }
    }

    public static void initImageLoader(Context context) {
        // The image cache lives in the app's own directory under AppConstants.CACHE_DIR, and
        // FILE_DIR is created alongside it.
        File cacheDir = StorageUtils.getOwnCacheDirectory(context,AppConstants.CACHE_DIR);
        new File(AppConstants.FILE_DIR).mkdirs();

        // LIFO processing loads the most recently requested image first, and the memory cache is
        // capped at 8 * 1024 * 1024 = 8388608 bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(3).denyCacheImageMultipleSizesInMemory().
                diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
                .memoryCacheSize(8 * 1024 * 1024).diskCacheSize(50 * 1024 * 1024).
                        diskCache(new UnlimitedDiskCache(cacheDir)).
                        diskCacheFileNameGenerator(new HashCodeFileNameGenerator()).build();

        ImageLoader.getInstance().init(config);

    }

    /**
     * 获取主线程的handler
     */
    public static Handler getHandler() {
        // Posting to this handler runs work on the main thread, and it is null before onCreate.
        return mHandler;
    }

    /**
     * 获取主线程的id
     */
    public static int getMainTid() {
        // Callers can compare this id with Process.myTid() to tell whether they are on the main
        // thread.
        return mainTid;
    }

    /**
     * 获得围栏控制器
     *
     * @return 围栏控制器
     */
    public static GeoFenceManager getQpiGeofence() {
        return qpiGeofence;
    }

    public static TraceManager getQpiBaiduTraceController() {
        return qpiBaiduTraceController;
    }

    public static void setQpiBaiduTraceController(TraceManager qpiBaiduTraceController) {
        // onCreate sets this, and replacing it changes the manager that every caller of
        // getQpiBaiduTraceController receives.
        QPIApplication.qpiBaiduTraceController = qpiBaiduTraceController;
    }

}
