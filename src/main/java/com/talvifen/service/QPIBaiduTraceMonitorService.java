package com.talvifen.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talvifen.application.QPIApplication;
import com.talvifen.attendance.ui.TraceManager;

/**
 * Keeps the location trace gathering while the app is in the background: started by TraceManager with the flags
 * isRunning/isCheck set; while isCheck holds, a restart of the service restarts the trace of the logged-in user.
 */
public class QPIBaiduTraceMonitorService extends Service {

	public static boolean isRunning = false;
	public static boolean isCheck = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isRunning = true;
		TraceManager trace = QPIApplication.getQpiBaiduTraceController();
		String account = QPIApplication.getPreference("userAccount", "");
		if ((isCheck || intent == null) && trace != null && account.length() > 0) {
			trace.startTrace(account);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		super.onDestroy();
	}
}
