/*
 * Keeps a time-changed receiver and a minute-tick receiver registered while this service is alive,
 * and returns an empty binder to clients that bind. The first start command registers both, later
 * starts only return START_STICKY, and onDestroy unregisters both.
 */
package com.talvifen.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.talvifen.receiver.AlarmBroadcastReceiver;
import com.talvifen.receiver.TimeSetReceiver;

/**
 * A service that listens for changes of the Android system time
 * and for the minute tick.
 * 
 */
public class QPITimeChangeListenService extends Service{
	private TimeListenBinder binder = new TimeListenBinder();
	private AlarmBroadcastReceiver alarmBroadcastReceiver = new AlarmBroadcastReceiver();
	TimeSetReceiver receiver = new TimeSetReceiver();
	/**
	 * Set only after both registerReceiver calls, so repeated start commands skip registration; it
	 * is never reset within an instance.
	 */
	private boolean receiversRegistered = false;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!receiversRegistered) {
			IntentFilter itTimeChange = new IntentFilter(Intent.ACTION_TIME_CHANGED);
			registerReceiver(receiver, itTimeChange);
			IntentFilter itLv60s = new IntentFilter(Intent.ACTION_TIME_TICK);
			registerReceiver(alarmBroadcastReceiver, itLv60s);
			receiversRegistered = true;
		}
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The same receiver instances that onStartCommand registered must be passed here.
		unregisterReceiver(receiver);
		unregisterReceiver(alarmBroadcastReceiver);
	}
	
	/**
	 * Binder returned from onBind.
	 */
	public class TimeListenBinder extends Binder {
	}

}
