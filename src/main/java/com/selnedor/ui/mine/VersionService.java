package com.selnedor.ui.mine;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.selnedor.util.AppUtils;
import com.selnedor.util.NoticeLogger;
import com.talvifen.net.ServerAddress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the new APK in the background ("url" extra) to the file the update dialog installs, then stops.
 */
public class VersionService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String url = intent == null ? null : intent.getStringExtra("url");
		if (AppUtils.isBlank(url)) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread() {
			public void run() {
				File file = new File(Environment.getExternalStorageDirectory(), "PropertyNotice_NEW.apk");
				try (InputStream is = new URL(ServerAddress.resolve(url.replace(" ", ""))).openStream();
						FileOutputStream fos = new FileOutputStream(file)) {
					byte[] b = new byte[8192];
					int n;
					while ((n = is.read(b)) != -1) {
						fos.write(b, 0, n);
					}
					AppUtils.putBooleanPref(VersionService.this, "has_new_version", false);
				} catch (Exception e) {
					NoticeLogger.info("VersionService download failed: " + e);
				}
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}
}
