/*
 * Reacts to power broadcasts: any non-null intent starts the VPN service, plugging in sets the
 * SHOULD_AUTO_SYNC flag and stores a sync time one minute ahead, and unplugging clears the flag.
 * The flag and AUTO_SYNC_HOUR/AUTO_SYNC_MINUTE live in the user_info preferences, which
 * WIFIChangeBroadcastReceiver also writes the same way.
 */
package com.talvifen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.talvifen.service.QPIVPNService;

import java.util.Calendar;

public class BatteryChangedBroadcastReceiver extends BroadcastReceiver {

	public static String SHOULD_AUTO_SYNC = "com.ebei.building.inspection.receiver.BatteryChangedBroadcastReceiver.SHOULD_AUTO_SYNC";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			SharedPreferences sp = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
			Intent serviceIntent = new Intent(context, QPIVPNService.class);
			context.startService(serviceIntent);
			if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(SHOULD_AUTO_SYNC, true);
				Log.i("tiger log", "SHOULD_AUTO_SYNC set true");
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				// Next minute with carry: at 23:59 minute becomes 60, wraps to 0 and bumps hour to
				// 24, which then wraps to 0, giving 00:00.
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
			} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(SHOULD_AUTO_SYNC, false);
				Log.i("tiger log", "SHOULD_AUTO_SYNC set false");
				editor.commit();
			}
		}
	}

}
