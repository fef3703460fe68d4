/*
 * Watches Wi-Fi broadcasts: when the supplicant reports a disconnection and no Wi-Fi connection is
 * found, broadcasts SYNC_THREAD_INTERRUPT; when Wi-Fi is enabled, sets SHOULD_AUTO_SYNC and
 * schedules the sync one minute ahead, writing the same user_info keys as the power-connected
 * branch of BatteryChangedBroadcastReceiver.
 */
package com.talvifen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.talvifen.util.AppUtils;

import java.util.Calendar;

public class WIFIChangeBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean isWifiConnected = AppUtils.isWifiConnected(context);
		if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)) {
			boolean isConnected = intent.getBooleanExtra("connected", false);
			Log.i("tiger log", "connected: " + isConnected + " isWifiConnected:" + isWifiConnected); 
			// Both signals must agree that Wi-Fi is down before interrupting, so a supplicant drop
			// while AppUtils still reports a connection is ignored.
			if (!isConnected && !isWifiConnected) {	
				Intent interruptIntent = new Intent("SYNC_THREAD_INTERRUPT");
				context.sendBroadcast(interruptIntent);
			}
		} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
			// 不处理
		} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			// WIFI_STATE_ENABLED means the radio is on, not that a network is joined; a missing
			// extra defaults to 0 and takes no action.
			if (state == WifiManager.WIFI_STATE_ENABLED) {
				Log.i("tiger log", "wifi is connected now");
				SharedPreferences sp  = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(BatteryChangedBroadcastReceiver.SHOULD_AUTO_SYNC, true);
				Log.i("tiger log", "SHOULD_AUTO_SYNC set true");
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE) + 1;
				if (minute >= 60) {
					minute = minute % 60;
					hour++;
				}
				if (hour >= 24) {
					hour = hour % 24;
				}
				editor.putInt("AUTO_SYNC_HOUR", hour);
				editor.putInt("AUTO_SYNC_MINUTE", minute);
				Log.i("tiger log", "hour: " + hour + " minute: " + minute);
				editor.commit();
			}
		}
	}

}
