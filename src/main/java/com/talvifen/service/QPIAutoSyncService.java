/*
 * Keeps three broadcast receivers registered in code for as long as this service lives: the minute
 * tick, power connect and disconnect, and three Wi-Fi action strings. The first start command
 * registers all three. Later start commands only return START_STICKY, which asks the system to
 * recreate the service after it is killed. onDestroy unregisters the same three receiver
 * instances.
 */
package com.talvifen.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.talvifen.receiver.AlarmBroadcastReceiver;
import com.talvifen.receiver.BatteryChangedBroadcastReceiver;
import com.talvifen.receiver.WIFIChangeBroadcastReceiver;

/**
 * A service that registers receivers for the minute tick, power
 * connection changes and Wi-Fi state changes.
 * @see AlarmBroadcastReceiver
 * @see WIFIChangeBroadcastReceiver
 * @see BatteryChangedBroadcastReceiver
 */
public class QPIAutoSyncService extends Service {
	private AlarmBroadcastReceiver alarmBroadcastReceiver = new AlarmBroadcastReceiver();
	private BatteryChangedBroadcastReceiver batteryChangedBroadcastReceiver = new BatteryChangedBroadcastReceiver();
	private WIFIChangeBroadcastReceiver wifiChangeBroadcastReceiver = new WIFIChangeBroadcastReceiver(); 
	/**
	 * Guards onStartCommand, which runs on every startService call; without it a second start
	 * would register the same receiver objects again.
	 */
	private boolean receiversRegistered = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (receiversRegistered) {
			return START_STICKY;
		}
		receiversRegistered = true;
		// ACTION_TIME_TICK reaches only receivers registered through registerReceiver, not
		// manifest receivers, so the minute tick stops once this registration is removed.
		IntentFilter itLv60s = new IntentFilter(Intent.ACTION_TIME_TICK);
		registerReceiver(alarmBroadcastReceiver, itLv60s);

		IntentFilter itBatteryChenged = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		itBatteryChenged.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(batteryChangedBroadcastReceiver, itBatteryChenged);
		
		// One filter carries all three raw Wi-Fi action strings, so the receiver gets each of them
		// and has to tell them apart by the intent action.
		IntentFilter otherIntentFilter = new IntentFilter("android.net.wifi.supplicant.CONNECTION_CHANGE");
		otherIntentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
		otherIntentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		registerReceiver(wifiChangeBroadcastReceiver, otherIntentFilter);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(alarmBroadcastReceiver);
		unregisterReceiver(batteryChangedBroadcastReceiver);
		unregisterReceiver(wifiChangeBroadcastReceiver);
		super.onDestroy();
	}
}
