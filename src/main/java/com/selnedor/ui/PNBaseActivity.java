/*
 * Base activity for the app's screens: it keeps the foreground/background flag, the location mode,
 * the MQTT and chat connections, and the in-app update and logout flows. Each onResume registers a
 * receiver for two broadcast actions, starts MQTT, logs in to chat if needed, and re-runs the
 * geofence with the saved position when coming back from the background. onStop only switches
 * location to the 300 battery-saving mode when another package is on top. The update flow is a
 * broadcast, then a dialog, then a worker thread that streams the package to external storage,
 * then handler messages 1, 2 or -1 on the UI thread. logout runs a CallbackTask with this activity
 * as its TaskCallback.
 */
package com.selnedor.ui;

import com.talvifen.net.ServerAddress;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.talvifen.activitys.IocActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.sync2.DataSync;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.mqtt.MqttManager;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.ui.customviews.ProgressRateDialog;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.TaskCallback;
import com.selnedor.util.AppUtils;
import com.selnedor.openfire.XmppHelper;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.ui.mine.VersionService;
import com.melvirex.xiaomi.PushController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Subclasses must call through to onCreate, onResume, onPause and onStop, because the receiver,
 * the filter and the location and connection setup all live in these overrides.
 */
public class PNBaseActivity extends IocActivity implements TaskCallback{
	
    //下载的进度（百分比）
	public static int loading_process;
	//获取是否退出的标识
	private static boolean ifToLogin = true;
	//获取是否收到重连收据开关，默认开关为关闭
	private static boolean ifGetReceipt = false;
	//进度条Dialog
	private ProgressRateDialog mDialog;
	private Toast mToast;
	private XmppHelper mXMPPHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置不随着系统字体的大小的改变而改变布局
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The metrics object is the one the resources use, so sp-sized text measured afterwards
		// scales exactly like dp.
		metrics.scaledDensity = metrics.density;
		
		// The receiver is kept if it already exists, but the filter is rebuilt on every onCreate
		// with the two actions that UpdateReceiver.onReceive handles.
		if (receiver == null){
			receiver = new UpdateReceiver();
		}
		filter = new IntentFilter();
		filter.addAction("com.selnedor.ui.has.new.version.unread");
		filter.addAction("ttttt");
		
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		NoticeLogger.info("BaseActivity onPause");

		// Unregistering a receiver that is not registered throws IllegalArgumentException, so
		// onPause and onDestroy both check and clear the flag, and whichever runs second does
		// nothing.
		if (isRegistered) {
			unregisterReceiver(receiver);
			isRegistered = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NoticeLogger.info("BaseActivity onDestroy");
		if (isRegistered) {
			unregisterReceiver(receiver);
			isRegistered = false;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		NoticeLogger.info("执行Base中的onResume");

		// Registering here and unregistering in onPause keeps the receiver active only while this
		// screen is in front.
		com.talvifen.util.AppUtils.registerAppReceiver(this, receiver, filter);
		isRegistered = true;
		
		//若资源冲突时，重新登录
		if (QPIApplication.getBoolean("is_conflict", false)) {
			showLoading();
		}
		
		//从后台回到前台时，用最新地点执行地理围栏事件
		if (!QPIApplication.getBoolean("isRunningForeground", true)
				&& !AppUtils.isBlank(QPIApplication.getInstance().getLongitude())
				&& !AppUtils.isBlank(QPIApplication.getInstance().getLatitude())) {
			LatLng pointDest = new LatLng(Double.valueOf(QPIApplication.getInstance().getLatitude()), Double.valueOf(QPIApplication.getInstance().getLongitude()));
			try {
				QPIApplication.getQpiGeofence().handleLocation(pointDest, false);
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}

		UserActionLog.log("XXTZ", "Action", "要求启动MQTT接收消息");
		MqttManager.start();
		// Logs in to the chat server with the account the app's login saved (account_pn/password_pn).
		if (!XmppManager.isLoggedIn() && XmppManager.hasSavedCredentials()) XmppHelper.getInstance().connect();
		//启动程序进入前台。
		AppUtils.putBooleanPref(this, "isRunningForeground", true);
		//进入开启定位的逻辑
		QPIApplication.getInstance().restartLocation(60, LocationClientOption.LocationMode.Hight_Accuracy);
	}
	
	private boolean isRegistered = false;
	/**接收广播*/
	private IntentFilter filter = null;
	private UpdateReceiver receiver = null;
	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A new-version broadcast marks has_new_version and offers to download now or later.
			// Download now calls startUpdateDownload with the broadcast's url.
			if ("com.selnedor.ui.has.new.version.unread".equals(action)) {
				// 接收到有新版本的消息
				NoticeLogger.info("base界面接收到版本更新广播");
				AppUtils.putBooleanPref(PNBaseActivity.this, "has_new_version", true);
				final String url = intent.getStringExtra("url");
				NoticeLogger.info("url:" + url);
				new AlertDialog.Builder(context).setTitle(getString(R.string.updated_content_of_version))
						.setPositiveButton(getString(R.string.download_right_now), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								startUpdateDownload(url);
							}
						}).setNegativeButton(getString(R.string.download_later), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			} else if ("ttttt".equals(action)){
				// 账号冲突
				PNBaseActivity.this.showLoading();
				PNBaseActivity.this.finish();
			}
		}
	}
	
	/***
	 * 设置是否要退出的标识
	 * @param isLogin
	 */
	public static void setIfToLogin(boolean isLogin) {
		ifToLogin = isLogin;
	}
	
	public static boolean getIfGetReceipt(){
		return ifGetReceipt;
	}
	
	
	
	@Override
	protected void onStop() {
		super.onStop();
		NoticeLogger.info("base onStop");
		String topPackageName = AppUtils.getTopPackageName(this);
		String packageName = this.getPackageName();
		// If the top package cannot be read, the location mode and the foreground flag are left
		// unchanged.
		if (topPackageName != null // 判断如果获取不到包名，则不需要关闭定位服务
				&& packageName != null //
				&& !packageName.equals(topPackageName)) { // 判断前台显示的activity不是自己的，那就应该关闭定位服务
			//离开程序时，供下个进程处理。
			AppUtils.putBooleanPref(this, "isRunningForeground", false);
			//离开界面的逻辑
			//系统判断是离开程序
			QPIApplication.getInstance().restartLocation(300, LocationClientOption.LocationMode.Battery_Saving);
		}
	}

	
	/***
	 * 用户登录多台i手机现象（资源冲突）
	 */
	private void showLoading() {
		NoticeLogger.info("资源冲突，准备跳到登录界面！");
		// Only logs and delegates to logout.
		logout();
		
	}
	
	/***
	 * 用户主动退出
	 */
	@SuppressLint("NewApi")
	public void logout(){
		// Marks the row for the stored userId as logged out. With no stored userId the filter
		// compares against an empty string.
		ContentValues values = new ContentValues();
		values.put("loginStatus", "0");
		String where = "userId=?";
		String[] whereArgs = new String[] { QPIApplication.getPreference("userId", "") };
		this.getContentResolver().update(QPIPhoneProvider.USERS_URI, values,
				where, whereArgs);
		
		// commit writes synchronously, so auto-login is already off before the background task
		// starts.
		QPIApplication.sharedPreferences.edit()
   	     .putBoolean("autoLoginStatus", false)
	     .commit();
		
		/**
		 * 第三方推送：登出时候结束先关服务, 不再接收推送过来的消息
		 * 
		 */
		new CallbackTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	/**进行版本更新*/
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// 正在下载
				case 1:
					// mDialog is always assigned before the download thread starts, so progress
					// messages find it set.
					int progress = msg.arg1;
					loading_process = progress;
					mDialog.setMessage(getString(R.string.load_percent)
							+ loading_process + "%");
					mDialog.setProgress(progress);
					break;
				// 下载失败
				case -1:
					if (null != mDialog && !isFinishing()) {
						mDialog.dismiss();
					}
					// Messages from sendDownloadMessage carry no bundle and fall back to the
					// download-failed string. Messages from the exception path carry the exception
					// text.
					String error = msg.getData().getString("error", getString(R.string.download_failed));
					Toast.makeText(PNBaseActivity.this, error, Toast.LENGTH_LONG)
							.show();
					break;
				// 下载成功
				case 2:
					if (null != mDialog && !isFinishing()) {
						mDialog.dismiss();
					}

					//已更新最新版本，则修改现有配置
					AppUtils.putBooleanPref(PNBaseActivity.this,"has_new_version",false);
					
					// Opens the installer on the same external-storage path that downloadApk wrote
					// to.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(
							Uri.fromFile(new File(Environment
									.getExternalStorageDirectory(),getString(R.string.app_full_name))),
							"application/vnd.android.package-archive");
					startActivity(intent);
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * 开始下载进度
	 **/
	public void startUpdateDownload(final String url) {
		
		// A blank url shows nothing and starts no download.
		if (!AppUtils.isBlank(url)) {
			mDialog = new ProgressRateDialog(this, 
					getString(R.string.updating_progress));
			mDialog.setMessage(getString(R.string.load_percent)  + "0%");
			mDialog.setProgress(0);
			// The background button hands the same url to VersionService and closes the dialog.
			mDialog.setOkButton(getString(R.string.download_in_background), new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					/**后台下载*/
					Intent intent = new Intent(PNBaseActivity.this, VersionService.class);
					intent.putExtra("url", url);
					startService(intent);
					mDialog.dismiss();
					
				}
			});
			mDialog.show();
			// Network I/O cannot run on the main thread, so the download runs on its own thread
			// and reports back only through handler messages.
			new Thread() {
				public void run() {
					downloadApk(url);
				}
			}.start();
		}
	}

	/***
	 * 下载相应的apk文件存到sdcard中
	 * @param urlStr
	 */
	public void downloadApk(String urlStr) {
		// All spaces are removed from the url before ServerAddress.resolve maps it.
		urlStr = urlStr.replace(" ","");
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet mGet = new HttpGet(ServerAddress.resolve(urlStr));

		HttpResponse response;
		try {
			response = httpClient.execute(mGet);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity httpEntity = response.getEntity();
				// getContentLength is -1 when the length is unknown. The total > 0 check then
				// skips every progress message, but the download still proceeds.
				float total = httpEntity.getContentLength(); // 获取文件大小
				InputStream is = httpEntity.getContent();// 取得数据的输入流

				FileOutputStream fos = null;

				try {
				if (null != is) {
					File outFile = new File(Environment
							.getExternalStorageDirectory(),getString(R.string.app_full_name));
					NoticeLogger.info("路径："+outFile.getAbsolutePath());
					fos =  new FileOutputStream(outFile);

					byte[] b = new byte[1024];
					int readLen = 0;
					float count = 0f;
					while ((readLen = is.read(b)) != -1) {
						fos.write(b, 0, readLen);
						count = count + readLen;
						if (total > 0) {
							// For example, 512000 of 1024000 bytes gives (512000*100)/1024000 =
							// 50. Every 1024-byte read posts one message.
							final int process = (int) ((count * 100) / total);
							sendDownloadMessage(1,process);
						}
					}
				}

				// only a package signed as this app is handed to the installer
				sendDownloadMessage(new DataSync(this, null).isSignedAsInstalledApp(new File(Environment
						.getExternalStorageDirectory(),getString(R.string.app_full_name)).getPath()) ? 2 : -1,0);
				fos.flush();
				} finally {
					// The nested finally still closes the input stream if closing the file stream
					// throws.
					try {
						if (fos != null) {

							fos.close();
						}
					} finally {
						if (is != null) {
							is.close();
						}
					}
				}
			} else {
				// A non-200 status reports failure with no error text, so the default message is
				// shown.
				sendDownloadMessage(-1,0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = -1;
			Bundle data = new Bundle();
			data.putString("error", e.toString());
			msg.setData(data);
			handler.sendMessage(msg);
		}

	}

    /**
     * 发送下载消息给Handler处理
     * @param msgId
     * @param process 进度
     */
	private void sendDownloadMessage(int msgId,int process){
		// what carries the result code (1 progress, 2 done, -1 failed); arg1 is the percentage, or
		// 0 for 2 and -1.
		Message msg = new Message();
		
		msg.what = msgId;
		msg.arg1 = process;
		handler.sendMessage(msg);
	}
	

	@Override
	public void onTaskStarted(Integer id) {
		// This is the callback CallbackTask is built with in logout. It stops push, sends state
		// "1" on a separate thread because that call goes over the network, then clears the saved
		// chat account.
		PushController.stopPush(this); // 第三方推送
		new Thread(new Runnable() {
			public void run() {
					XmppManager.sendState("1");
			}
		}).start();
		XmppManager.clearSavedAccount();
	}

	@Override
	public void onTaskFinished(Integer id) {
		// Sends the finish broadcast, then opens the login screen using the application context as
		// the Intent's package context.
		Intent intent = new Intent(QPIApplication.context, QPILoginActivity.class);
		sendBroadcast(new Intent("FINISH ACTIVITY BROADCAST ACTION"));
		startActivity(intent);
		
	}
	

    /**
     * 显示Toast
     * @param text
     */
    public void showToast(String text) {
        // One Toast is reused, so repeated calls replace the visible text instead of queuing new
        // toasts.
        if (mToast == null) {
            mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(text);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }
}
