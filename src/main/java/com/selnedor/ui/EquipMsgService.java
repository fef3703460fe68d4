/*
 * Runs in the background and, once a minute, deletes stored messages older than five minutes
 * through DatabaseHelper.deleteInspectRushMessages. It passes along the messageId from the start
 * intent. onStartCommand opens the database for the intent's account, replaces any previously
 * scheduled task and schedules a new one on the service's single Timer. When a deletion reports
 * success, the timer thread signals mHandler. mHandler broadcasts MESSAGE_DELETE_ACTION from the
 * main thread. onDestroy cancels the Timer, which stops all further runs.
 */
package com.selnedor.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.DateUtils;
import com.selnedor.util.NoticeLogger;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class EquipMsgService extends Service {

    private static final String TAG = "SynchronizeService";
    /**
     * Set only in onStartCommand and read by the timer task, so onStartCommand must have run with
     * a non-null intent before the first run.
     */
    private DatabaseHelper sqliteManage;

    private Context mContext = null;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Passed to each deletion; a later start intent replaces it.
     */
    private String messageId;

    /**
     * Used as both the initial delay and the period, so the first deletion runs one minute after a
     * start.
     */
    private static final int SYNCHRONIZE_INTERVAL = 60 * 1000;

    /**
     * Action of the broadcast sent after each successful deletion.
     */
    public static final String MESSAGE_DELETE_ACTION = "message_delete_action";

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        NoticeLogger.info("删除设备信息服务启动");
        // One Timer serves the service's whole life; all tasks run on its single background
        // thread.
        mTimer = new Timer();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int,
     * int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NoticeLogger.info("onStartCommand onStartCommand-----");
        // With a null intent the account database and messageId from the previous start stay in
        // use.
        if (intent != null) {
            String my_account = intent.getStringExtra("my_account_key");
            messageId = intent.getStringExtra("messageId");
            sqliteManage = new DatabaseHelper(mContext, my_account);
        }
        // Cancelling the old task keeps repeated starts from stacking several periodic deletions.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                NoticeLogger.infoWithTag(TAG, "Begin delete message data " + DateUtils.formatDateTime(currentTime));
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(currentTime);
                // The cutoff is five minutes before now. For example, a run at 10:30:00 passes
                // 10:25:00.
                calendar.add(Calendar.MINUTE, -5);
                String gpsDate = DateUtils.formatDateTime(calendar.getTimeInMillis());

                // A true result means something was deleted and listeners are notified; a false
                // result is ignored.
                boolean status = sqliteManage.deleteInspectRushMessages(gpsDate, messageId);
                if (status) {
                    // Moves the notification from the timer thread to the main thread.
                    mHandler.sendEmptyMessage(0);
                    NoticeLogger.infoWithTag(TAG, "delete message before " + gpsDate);
                }
            }
        };

        mTimer.schedule(mTimerTask, SYNCHRONIZE_INTERVAL, SYNCHRONIZE_INTERVAL);

        // If the process is killed, the system restarts the service and resends the last intent,
        // which restores the account and messageId.
        return START_REDELIVER_INTENT;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        NoticeLogger.info("删除设备信息服务销毁");
        // A cancelled Timer cannot schedule again, so this Timer is finished once the service is
        // destroyed.
        mTimer.cancel();
    }

    /**
     * Bound to the main looper, so broadcasts go out on the main thread; every message, whatever
     * its what value, triggers one broadcast.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent(MESSAGE_DELETE_ACTION);
            sendBroadcast(intent);
        }

    };
}
