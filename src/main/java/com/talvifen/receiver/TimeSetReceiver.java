/*
 * When the system clock is changed, compares the new time with the last timestamp stored by
 * AlarmBroadcastReceiver. If they differ by more than ten minutes, it inserts a before/after
 * time-change record for the current user into the provider, marked unsynced, and resets the
 * stored timestamp.
 */
package com.talvifen.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.Date;

public class TimeSetReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
			Log.i("system time changed", "system time changed");
			long currentTime = new Date().getTime();
			SharedPreferences sp = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
			// Defaults to 0 when no tick has been stored yet, so any realistic current time
			// exceeds the threshold and the change is recorded.
			long lastRecordedTime = sp.getLong(AlarmBroadcastReceiver.CURRENT_TIME, 0);
			// abs counts clock moves forwards and backwards alike.
			long timeDeltaInMillis = Math.abs(currentTime - lastRecordedTime);
			if (timeDeltaInMillis > 10 * 60 * 1000) {
				//所差时间大于10分钟记录改变前时间，改变后时间，用户ID
				ContentResolver resolver = context.getContentResolver();
				ContentValues values = new ContentValues();
				values.put("timeChangeRecordBeforeTime", AppUtils.formatMillis(lastRecordedTime, "yyyy-MM-dd HH:mm:ss"));
				values.put("timeChangeRecordAfterTime", AppUtils.formatMillis(currentTime, "yyyy-MM-dd HH:mm:ss"));
				values.put("timeChangeRecordUserId", sp.getString("userId", ""));
				values.put("timeChangeRecordSync", "0");
				resolver.insert(QPIPhoneProvider.TIME_CHANGE_RECORD_URI, values);
				SharedPreferences.Editor editor = sp.edit();
				editor.putLong(AlarmBroadcastReceiver.CURRENT_TIME, currentTime);
				editor.commit();
			}
			
		}
	}
}
