package com.talvifen.attendance.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.PowerManager;

import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.Trace;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.model.LocationMode;
import com.baidu.trace.model.OnCustomAttributeListener;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.ProtocolType;
import com.baidu.trace.model.PushMessage;
import com.talvifen.application.QPIApplication;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.receiver.ScreenOnOffReceiver;
import com.talvifen.service.QPIBaiduTraceMonitorService;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps one LBSTraceClient. The trace listener, the receiver flag, the power manager and the wake
 * lock are static, so they are shared by every instance in the process.
 */
public class TraceManager {
    private Context mContext = null;
    private Intent serviceIntent = null;

    // SharedPreferences
    private SharedPreferences sharedPreferences = null;
    private SharedPreferences.Editor editor;

    private String companyId = null;
    private String mUserAccount = null;

    // 轨迹
    private Trace trace = null;
    // 轨迹服务客户端
    private LBSTraceClient client = null;
    // 轨迹监听器
    protected static OnTraceListener mTraceListener = null;
    // 轨迹监听器
    protected static OnTrackListener trackListener = null;
    // 鹰眼自定义属性监听器
    private OnCustomAttributeListener onCustomAttributeListener;
    // 鹰眼服务id
    private int serviceId = 0;
    // 实例entity标识
    private String entityName = "";
    // 轨迹类型
    private int traceType = 2;
    // 定位周期(单位:秒)
    private int gatherInterval = 10;
    // 打包周期(单位:秒)
    private int packInterval = 60;
    // 是否注册广播接收器
    private static boolean isRegister = false;
    // 电源管理
    protected static PowerManager pm = null;
    // 电源锁
    private static PowerManager.WakeLock wakeLock = null;
    // 屏幕状态广播接收器
    private ScreenOnOffReceiver screenOnOffReceiver;


    /**
     * Order matters: the client must exist before the interval and protocol are set.
     * QPIApplication.sharedPreferences must already be non-null, or edit() throws.
     */
    public TraceManager(Context context) {
        this.mContext = context;
        this.screenOnOffReceiver = new ScreenOnOffReceiver();
        initClient();
        initPreferences();
        initListeners();
        configureInterval();
        configureProtocol();
    }

    private void initPreferences() {
        sharedPreferences = QPIApplication.sharedPreferences;
        editor = sharedPreferences.edit();
    }

    private void initClient() {
        client = new LBSTraceClient(mContext);
    }

    // 创建监听器
    private void initListeners() {
        // The trace listener is static and built once. Later instances reuse the first one, and it
        // calls the client of the instance that created it.
        if (mTraceListener == null) {
            createTraceListener();
        }
        if (onCustomAttributeListener == null) {
            createAttributeListener();
        }
    }

    /**
     * With gathering every 10 s and packing every 60 s, about six points go up in each upload.
     */
    private void configureInterval() {
        client.setInterval(gatherInterval, packInterval);
    }

    private void configureProtocol() {
        client.setProtocolType(ProtocolType.HTTP);
    }

    /**
     * 启动监听后台监听程序
     */
    public void startMonitorService() {
        serviceIntent = new Intent(mContext, QPIBaiduTraceMonitorService.class);
        mContext.startService(serviceIntent);
    }

    /**
     * 注册广播接收器
     */
    private void registerReceivers() {
        // The static flag keeps the screen receiver registered only once per process, across
        // instances. The wake lock is created here but not acquired.
        if (!isRegister) {
            if (pm == null) {
                pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            }

            if (wakeLock == null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "track upload");
            }

            IntentFilter receiverFilter = new IntentFilter();
            receiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
            receiverFilter.addAction(Intent.ACTION_SCREEN_ON);
            receiverFilter.addAction("com.baidu.trace.action.GPS_STATUS");
            mContext.registerReceiver(screenOnOffReceiver, receiverFilter);

            isRegister = true;
        }
    }

    /**
     * 注销广播接收器
     */
    private void unregisterReceivers() {
        // The flag prevents unregistering a receiver that was never registered, which Android
        // rejects with an exception.
        if (isRegister) {
            if (screenOnOffReceiver != null) {
                mContext.unregisterReceiver(screenOnOffReceiver);
            }
            isRegister = false;
        }
    }

    /**
     * The account becomes the entity name, with service id 0. Gathering is not started here; it
     * starts in onBindServiceCallback once binding reports status 0.
     */
    public void startTrace(String account) {
        entityName = account;
        System.out.println("startTrace called entityName :" + entityName);
        // 实例化轨迹服务
        trace = new Trace(serviceId, entityName, false);

        // 设置定位模式
        client.setLocationMode(LocationMode.High_Accuracy);

        // 开启轨迹服务
        client.startTrace(trace, mTraceListener);

        client.setOnCustomAttributeListener(onCustomAttributeListener);
        ensureServiceRunning();
        registerReceivers();
    }

    /**
     * isRunning is set before startService, so repeated calls start the monitor service only once.
     */
    public void ensureServiceRunning() {
        if (!QPIBaiduTraceMonitorService.isRunning) {
            QPIBaiduTraceMonitorService.isCheck = true;
            QPIBaiduTraceMonitorService.isRunning = true;
            startMonitorService();
        }
    }

    /**
     * The flags are cleared first, so ensureServiceRunning can start the service again later.
     */
    public void stopTrace() {
        QPIBaiduTraceMonitorService.isCheck = false;
        QPIBaiduTraceMonitorService.isRunning = false;
        System.out.println("stopTrace called");

        if (client != null) {
            // 停止轨迹服务
            client.stopTrace(trace, mTraceListener);
        }

        // serviceIntent is set only by startMonitorService. An instance that never started the
        // service skips stopService.
        if (serviceIntent != null) {
            mContext.stopService(serviceIntent);
        }

        unregisterReceivers();
    }

    // 创建轨迹监听器
    private void createTraceListener() {
        mTraceListener = new OnTraceListener() {

            // 绑定服务回调接口
            @Override
            public void onBindServiceCallback(int status, String msg) {
                // Gathering needs a bound service, so it starts only when binding succeeds with
                // status 0.
                if (status == 0) {
                    client.startGather(mTraceListener);
                }
                System.out.println("onBindServiceCallback [消息编码 : " + status + "，消息内容 : " + msg + "]");
            }

            // 开启服务回调接口
            @Override
            public void onStartTraceCallback(int errorNo, String message) {
                System.out.println("onTraceCallback [消息编码 : " + errorNo + "，消息内容 : " + message + "]");
            }

            // 停止服务回调接口
            @Override
            public void onStopTraceCallback(int errorNo, String message) {
                System.out.println("onStopTraceSuccess");
                // Gathering stops only after the trace service confirms the stop with errorNo 0.
                if (errorNo == 0) {
                    client.stopGather(mTraceListener);
                }
            }

            // 开启采集回调接口
            @Override
            public void onStartGatherCallback(int errorNo, String message) {
                System.out.println("onStartGatherCallback [消息编码 : " + errorNo + "，消息内容 : " + message + "]");
            }

            // 停止采集回调接口
            @Override
            public void onStopGatherCallback(int errorNo, String message) {
                System.out.println("onTraceCallback [消息编码 : " + errorNo + "，消息内容 : " + message + "]");
            }

            // 推送回调接口
            @Override
            public void onPushCallback(byte messageNo, PushMessage message) {
            }
        };
    }

    // 鹰眼关联业务属性监听器
    private void createAttributeListener() {
        onCustomAttributeListener = new OnCustomAttributeListener() {

            @Override
            public Map<String, String> onTrackAttributeCallback() {
                Map<String, String> map = new HashMap<String, String>();
                companyId = sharedPreferences.getString("companyId", "");
                //鹰眼平台数据(companyId)
                map.put("companyId", companyId);
                String areaId = queryAreaId();
                //针对每个服务上报业务属性,关联areaId
                if (areaId != null) {
                    map.put("areaId", areaId);
                }
                return map;
            }
        };
    }

    /**
     * Two lookups: the sign table gives signProjectId for the stored userAccount, then the project
     * table maps that id to projectAreaId. A null first cursor leaves the project id null.
     */
    private String queryAreaId() {
        String areaId = null;
        String whereStr = "";
        Cursor cursor;
        ContentResolver resolver;

        mUserAccount = QPIApplication.getPreference("userAccount", "");
        whereStr = "userAccount = ?";
        resolver = mContext.getContentResolver();
        cursor = resolver.query(QPIPhoneProvider.SIGN_URI, null, whereStr,
                new String[]{String.valueOf(mUserAccount)}, null);
        String signProjectId = null;
        if (null != cursor) {
            cursor.moveToFirst();
            signProjectId = cursor.getString(cursor.getColumnIndex("signProjectId"));
        }

        whereStr = "projectId = ?";
        cursor = resolver.query(QPIPhoneProvider.PROJECT_TABLE_URI, new String[]{"projectAreaId"}, whereStr,
                new String[]{String.valueOf(signProjectId)}, null);
        if (null != cursor) {
            cursor.moveToFirst();
            areaId = cursor.getString(cursor.getColumnIndex("projectAreaId"));
        }
        return areaId;
    }

    public Trace getTrace() {
        return trace;
    }

    public LBSTraceClient getClient() {
        return client;
    }

    /**
     * Null until registerReceivers has run once in this process.
     */
    public static PowerManager.WakeLock getWakeLock() {
        return wakeLock;
    }

    public String getEntityName() {
        return entityName;
    }
}
