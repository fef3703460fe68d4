/*
 * On each minute-tick broadcast, checks the running services and starts the time-change listener
 * and auto-sync services if either is absent. It then stores the current time in the user_info
 * preferences. That stored timestamp is the baseline TimeSetReceiver compares against when the
 * clock is changed, so it stays within about a minute of real time while ticks arrive.
 */
package com.talvifen.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talvifen.service.QPIAutoSyncService;
import com.talvifen.service.QPITimeChangeListenService;
import com.talvifen.thread.ThreadPools;

import java.util.Date;
import java.util.List;

public class AlarmBroadcastReceiver extends BroadcastReceiver{

	/**
	 * Serves both as the action matched in onReceive and as the preferences key for the last
	 * recorded time.
	 */
	public static final String CURRENT_TIME = Intent.ACTION_TIME_TICK;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && CURRENT_TIME.equals(intent.getAction())) {
			SharedPreferences sp = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
			boolean isTimeListenServiceOn = false;
			boolean isAutoSyncServiceOn = false;
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE asks for every running service, so neither target is missed by a
			// count limit.
			List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
			for (ActivityManager.RunningServiceInfo service : serviceList) {
				String timeListenServiceClassName = QPITimeChangeListenService.class.getName();
				String currentServiceClassName = service.service.getClassName();
				String autoSyncServiceClassName = QPIAutoSyncService.class.getName(); 
				if (timeListenServiceClassName.equals(currentServiceClassName)) {
					isTimeListenServiceOn = true;
				} else if (autoSyncServiceClassName.equals(currentServiceClassName)) {
					isAutoSyncServiceOn = true;
				}
				// Stop scanning once both services are found.
				if (isTimeListenServiceOn && isAutoSyncServiceOn) {
					break;
				}
			}
			if (!isTimeListenServiceOn) {
				Intent serviceIntent = new Intent(context, QPITimeChangeListenService.class);
				context.startService(serviceIntent);
			}
			if (!isAutoSyncServiceOn) {
				Intent serviceIntent = new Intent(context, QPIAutoSyncService.class);
				context.startService(serviceIntent);
			}
			long currentSystemTime = new Date().getTime();
			SharedPreferences.Editor editor = sp.edit();
			// 记录系统当前时间，每分钟更新一次
			editor.putLong(CURRENT_TIME, currentSystemTime);
			editor.commit();
			
			//记录线程池活动的情况
			ThreadPools.logPoolStatus();
		}
	}

}
