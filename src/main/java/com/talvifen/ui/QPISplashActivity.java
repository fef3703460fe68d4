/*
 * Shows the splash layout and makes sure the time-change listener service and the auto-sync
 * service are both running. It also records the first-launch time in the shared preferences. After
 * two seconds, NextPageRunnable opens the main screen if XMPP credentials are saved, or the login
 * screen if not. onDestroy cancels that pending jump so it cannot fire once the activity is gone.
 */
package com.talvifen.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.service.QPIAutoSyncService;
import com.talvifen.service.QPITimeChangeListenService;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.ui.MainActivity;

import java.util.Date;
import java.util.List;

/**
 * QPISplashActivity.java : 开始界面 实现自动登录
 *
 */
public class QPISplashActivity extends Activity {

    /**
     * The handler is created while the activity is constructed on the main thread, so the delayed
     * runnable also runs there.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 开启时间改变监听服务和自动同步服务
        boolean autoSyncServiceRunning = false;
        boolean timeChangeServiceRunning = false;
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // Running services are matched by class name so that each service is started only when it
        // is not found. The loop stops early once both have been seen.
        List<RunningServiceInfo> info =  am.getRunningServices(Integer.MAX_VALUE);
        for (RunningServiceInfo sInfo : info) {
            String timeChangeServiceClassName = QPITimeChangeListenService.class.getName();  
            String classname = sInfo.service.getClassName();
            String autoSyncServiceClassName = QPIAutoSyncService.class.getName();
            if(timeChangeServiceClassName.equals(classname) || timeChangeServiceClassName == classname){
                timeChangeServiceRunning = true;
            } else if(autoSyncServiceClassName.equals(classname) || autoSyncServiceClassName == classname) {
                autoSyncServiceRunning = true;
            }

            if (autoSyncServiceRunning == true && timeChangeServiceRunning == true) {
                break;
            }
        }
        //如果服务没有开启，则开启该服务
        if (timeChangeServiceRunning == false) {
            Intent intent = new Intent(this,QPITimeChangeListenService.class);
            startService(intent);
        }

        if (autoSyncServiceRunning == false) {
            Intent intent = new Intent(this, QPIAutoSyncService.class);
            startService(intent);
        }

        handler.postDelayed(new NextPageRunnable(), 2000);

        //记录当前时间
        SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
        // The time is stored only when the key is absent, so later launches keep the earliest
        // recorded time. The time-tick action string serves as the preference key.
        if(!sharedPreferences.contains(Intent.ACTION_TIME_TICK)) {
            Date date = new Date();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(Intent.ACTION_TIME_TICK, date.getTime());
            editor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing all callbacks drops the pending NextPageRunnable, so leaving the splash early
        // does not open the next screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private class NextPageRunnable implements Runnable {

        @Override
        public void run() {
            // Both branches finish the splash, so Back does not return to it.
            if (XmppManager.hasSavedCredentials()) {
                Intent intent = new Intent(QPISplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(QPISplashActivity.this, QPILoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
