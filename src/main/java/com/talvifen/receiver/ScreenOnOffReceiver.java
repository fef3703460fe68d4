/*
 * Holds the wake lock from TraceManager while the screen is off and releases it when the screen
 * comes on; a GPS status broadcast is printed and its message shown as a toast.
 */
package com.talvifen.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.talvifen.attendance.ui.TraceManager;

public class ScreenOnOffReceiver extends BroadcastReceiver{
	@SuppressLint("Wakelock")
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            System.out.println("screen off,acquire wake lock!");
            // The isHeld checks keep acquire and release paired, so repeated screen-off or
            // screen-on events do not stack or over-release the lock.
            if(TraceManager.getWakeLock() != null && !TraceManager.getWakeLock().isHeld()){
            	TraceManager.getWakeLock().acquire();
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            System.out.println("screen on,release wake lock!");
            if(TraceManager.getWakeLock() != null && TraceManager.getWakeLock().isHeld()){
            	TraceManager.getWakeLock().release();
            }
        } else if("com.baidu.trace.action.GPS_STATUS".equals(action)) {
        	int statusCode = intent.getIntExtra("statusCode", 0);
            System.out.println("GPS状态码 : " + statusCode);
            Toast.makeText(context, intent.getStringExtra("statusMessage"), Toast.LENGTH_SHORT).show();
        }
	}

}
