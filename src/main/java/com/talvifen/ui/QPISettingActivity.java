/*
 * Settings screen where each click handler either opens another activity or runs a job: clearing
 * data, cancelling device authorization, checking for a new version, importing or backing up the
 * database, refreshing user info, exiting, or logging out. Background results come back by three
 * routes: Runnables on plain threads post numbered messages to qpiUiHandler; the user-info refresh
 * posts MessageRunnables to onMessage with runOnUiThread; the version request reports to onSuccess
 * or onFailure. The "has_new_version" preference and the mTvTips badge are kept in step by
 * onResume, onSuccess and NewVersionReceiver, which also hears the broadcasts this class sends.
 * mProgressDialog is shared: whichever job shows it, a later callback dismisses it.
 */
package com.talvifen.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.logout.DataClearTask;
import com.talvifen.model.UserInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.service.QPIVPNService;
import com.talvifen.ui.quetion.feedback.QuestionFeedbackActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.talvifen.sync2.DataSync;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.util.AppUtils;
import com.selnedor.util.HttpRequestTask;
import com.selnedor.util.HttpResponseListener;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.ApiClient;
import com.selnedor.util.TaskCallback;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.homepage.Write2NfcActivity;
import com.selnedor.ui.mine.PersonalInfoActivity;
import com.melvirex.xiaomi.PushController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements the three listener interfaces so that this activity can be passed as the callback to
 * MessageRunnable, HttpRequestTask and CallbackTask.
 */
public class QPISettingActivity extends PNBaseActivity implements MessageRunnable.MessageListener2 ,HttpResponseListener ,TaskCallback{
	private Context mContext;

	/**
	 * Result codes handed to the caller through setResult: RESULT_EXIT_ACCOUNT on the onMessage
	 * paths that finish the screen, UPDATE_PERMISSION after a successful user-info batch,
	 * RESULT_EXIT_APP when the user exits.
	 */
	public static final int RESULT_EXIT_ACCOUNT = 405;
	public static final int UPDATE_PERMISSION = 406;
	public static final int RESULT_EXIT_APP = 2324;

	private String mUserAccount = null;
	private TextView tvTitle = null;
	/**
	 * Passed into showProgressDialogById and reassigned from its return value each time, so every
	 * job shares one dialog field.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Matched against lower-cased file paths in CacheCleaner, so it must stay lower case to match
	 * at all.
	 */
	private final String UNLOCK = "unlock";
	/**
	 * Task code given to HttpRequestTask; onSuccess and onFailure ignore any other code.
	 */
	private final static int CHECK_VERSION = 1;
	private String mUserId = null;

	private TextView mTvTips = null;
	private NewVersionReceiver mReceiver = null;

	private View vpnLayout = null;
	private View vpnSettingLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// mUserAccount defaults to null and mUserId to an empty string; both are later copied into
		// the UserInfo given to DataClearTask.
		SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
		mUserAccount = sharedPreferences.getString("userAccount", null);
		mUserId = sharedPreferences.getString("userId", "");
		mContext = this;
		// Does view setup and receiver registration despite its name, and must run after
		// setContentView because it relies on findViewById.
		showLoading();
	}

	private void showLoading() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.mine);
		mTvTips = (TextView) findViewById(R.id.tv_tips);
		// The three actions added here are exactly the ones NewVersionReceiver checks; the
		// receiver is unregistered again in onDestroy.
		mReceiver = new NewVersionReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selnedor.ui.has.new.version.unread");
		intentFilter.addAction("com.selnedor.ui.dismiss.new.version");
		intentFilter.addAction("com.selnedor.ui.has.new.version.without_voice");
		com.talvifen.util.AppUtils.registerAppReceiver(this, mReceiver, intentFilter);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);
		// Restores the badge from the stored flag on creation; onResume may then show or hide it
		// again from the stored server version.
		if(AppUtils.getBooleanPref(this, "has_new_version", false))
			mTvTips.setVisibility(View.VISIBLE);
		
		// These rows are hidden, so onBeaconSetupClicked, onNFCSetupClicked and
		// onDataImportClicked can only be reached if the rows are shown again.
		findViewById(R.id.ll_beacon_setup).setVisibility(View.GONE);
		findViewById(R.id.ll_NFC_setup).setVisibility(View.GONE);

		findViewById(R.id.view_data_import).setVisibility(View.GONE);
		
		vpnLayout=findViewById(R.id.vpnLayout);
		vpnSettingLayout=findViewById(R.id.vpnSettingLayout);
		// 隐藏vpn设置
		vpnLayout.setVisibility(View.GONE);
		vpnSettingLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in showLoading; mReceiver is set there before any destroy
		// can happen.
		unregisterReceiver(mReceiver);
	}

	@Override
	public void finish() {
		super.finish();
	}

	public void onBtnBackClicked(View v) {
		finish();
		// Called after finish so that the closing screen slides out to the right.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	public void onBtnRightClicked(View v) {

	}

	/**
	 * 启动vpn
	 * 
	 * @param view
	 */
	public void onVpnLayoutClicked(View view) {
		Intent vpnService = new Intent(QPISettingActivity.this, QPIVPNService.class);
		// Starts the VPN service directly; this row is hidden in showLoading.
		startService(vpnService);
	}
	
	/**
	 * vpn查看和设置界面
	 * 
	 * @param view
	 */
	public void onVpnSettingLayoutClicked(View view) {
		Intent vpnService = new Intent(QPISettingActivity.this, QPIVpnSettingActivity.class);
		startActivity(vpnService);
	}
	
	/**
	 * 启动分类设置界面
	 * @param view
	 */
	public void onSortSettingClicked(View view){
		Intent i = new Intent(QPISettingActivity.this, QPISortActivity.class);
		startActivity(i);
	}
	
	/**
	 * 启动数据同步管理界面
	 * @param view
	 */
	public void onSyncManagerClicked(View view) {
		Intent onSyncManager = new Intent(QPISettingActivity.this, QPISyncManagerActivity.class);
		startActivity(onSyncManager); 
	}

	/**
	 * 下载离线地图
	 * @param view
	 */
	public void onOfflineMapClicked(View view) {
		Intent i = new Intent(QPISettingActivity.this, QPIOfflineMapActivity.class);
		startActivity(i);
	}

	/**
	 * 设置beacon
	 * 
	 * @param view
	 */
	public void onBeaconSetupClicked(View view){
		Intent i = new Intent(QPISettingActivity.this, QPISetupBeaconActivity.class);
		startActivity(i);
	}

	public void onNFCSetupClicked(View view){
		Intent i = new Intent(QPISettingActivity.this, Write2NfcActivity.class);
		startActivity(i);
	}
	
	/**
	 * 清除数据
	 * @param view
	 */
	public void onClearDataClicked(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.data_will_be_deleted);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The task gets the account and id read in onCreate, so an empty id or a null
				// account passes through unchanged.
				UserInfo userInfo = new UserInfo();
				userInfo.setUserid(mUserId);
				userInfo.setUserAccount(mUserAccount);
				DataClearTask clearTask = new DataClearTask(
						QPISettingActivity.this,userInfo);
				clearTask.execute();
				// The toast does not depend on any result from the task and appears as soon as
				// execute returns.
				Toast.makeText(QPISettingActivity.this, R.string.data_has_been_deleted, Toast.LENGTH_SHORT).show();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/**
	 * 解除授权
	 * 
	 * @param view
	 */
	public void onCancelAuthorizationClicked(View view) {
		// The confirmation dialog appears only when this check returns true; otherwise the click
		// does nothing more here.
		if (com.talvifen.util.AppUtils.checkNetworkOrPrompt(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dismiss_authorize_tips);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The worker thread ends by sending 64 or 65 to qpiUiHandler, and both
							// branches there dismiss the progress dialog shown next.
							new Thread(cancelAuthorize).start();
							mProgressDialog = com.talvifen.util.AppUtils.showProgressDialogById(QPISettingActivity.this,
									-1, R.string.dismissing_authorize, true, false, mProgressDialog);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.create().show();
		}
	}

	/**
	 * 手动检查更新
	 * 
	 * @param view
	 */
	public void onCheckVersionClicked(View view) {
		checkVersion();
	}

	/**
	 * 数据导入
	 * 
	 * @param view
	 */
	@SuppressLint("NewApi")
	public void onDataImportClicked(View view) {
		// Copies FILE_DIR/qpiDB.db over the app's own databases/qpiDB.db in the background;
		// afterwards the user is logged out whether or not the copy worked.
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean ret = false;
				// mkdir creates only the last directory level, so a missing parent leaves FILE_DIR
				// absent and the source check below then fails.
				File file = new File(AppConstants.FILE_DIR);
				if (!file.exists()) {
					file.mkdir();
				}

				File src = new File(AppConstants.FILE_DIR + "/qpiDB.db");
				
				// With no source file the result is false, which still leads to the failure toast
				// and the full logout in onPostExecute.
				if (!src.exists()) {
					return false;
				}
				try {
					String packageName = "";
					try {
						// On NameNotFoundException packageName stays empty and the isEmpty check
						// below skips the copy, so ret stays false.
						packageName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).packageName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					if (!com.talvifen.util.AppUtils.isEmpty(packageName)) {
						// Target path built from the package name, e.g. package p gives
						// /data/data/p/databases/qpiDB.db; any existing file there is deleted and
						// recreated empty before the write.
						File dst = new File("/data/data/" + packageName + "/databases/qpiDB.db");
						try {
							if (dst.exists()) {
								dst.delete();
							}
							dst.createNewFile();
							InputStream in = new FileInputStream(src);
							byte[] buffer;
							try {
								// The buffer is sized from available() and filled by a single read
								// call, then written out whole.
								int size = in.available();
								buffer = new byte[size];
								in.read(buffer);
							} finally {
								in.close();
							}
							FileOutputStream fos = new FileOutputStream(dst);
							try {
								fos.write(buffer);
							} finally {
								fos.close();
							}
							// Set only after the write and both closes finish without throwing;
							// any exception leaves it false.
							ret = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Runs on the UI thread, so the toasts and the activity switch below are allowed
				// here.
				if (result.booleanValue()) {
					Toast.makeText(QPISettingActivity.this, "导入成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(QPISettingActivity.this, "导入失败", Toast.LENGTH_SHORT).show();
				}
				// Same logout sequence as onLogoutClicked minus the cache cleaning: CallbackTask,
				// an "EXIT APP ACTION" broadcast with isLogout true, loginStatus set to "0",
				// auto-login off, then the login screen.
				new CallbackTask(QPISettingActivity.this).execute(-1);
				Intent intent = new Intent("EXIT APP ACTION");
				intent.putExtra("isLogout", true);
				sendBroadcast(intent);
				
				//设置账户登录状态为未登录
				ContentValues values = new ContentValues();
				values.put("loginStatus", "0");
				// Selects the users row of the stored id; with userId "u01" the clause becomes
				// userId='u01'.
				String where = "userId" + "='" + QPIApplication.getPreference("userId", "") + "'";
				getContentResolver().update(QPIPhoneProvider.USERS_URI, values, where, null);
				
				QPIApplication.sharedPreferences.edit().putBoolean("autoLoginStatus", false).commit();
				Intent i = new Intent(QPISettingActivity.this, QPILoginActivity.class);
				startActivity(i);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				
			}
		};
		// The thread-pool executor lets this run alongside other AsyncTasks instead of queueing on
		// the serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 数据备份
	 * 
	 * @param view
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBackupClicked(View view) {
		// Runs backupData off the UI thread and only reports its boolean result as a toast.
		AsyncTask<Void, Void, Boolean> backupTask = new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... params) {
				return backupData();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result.booleanValue()) {
					Toast.makeText(QPISettingActivity.this, R.string.data_backup_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(QPISettingActivity.this, R.string.data_backup_failure, Toast.LENGTH_SHORT).show();
				}
			}
		};
		backupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * 检测更新
	 */
	private void checkVersion(){
		// When offline the method toasts and returns before any dialog is shown, so nothing needs
		// dismissing.
		if (!AppUtils.isNetworkConnected(this)) {
			Toast.makeText(this, R.string.has_not_connect_to_network,
					Toast.LENGTH_LONG).show();
			return;
		}else {
			// Shown before the request; onSuccess and onFailure dismiss it only for the
			// CHECK_VERSION task code.
			mProgressDialog = com.talvifen.util.AppUtils.showProgressDialogById(QPISettingActivity.this, -1,
					R.string.checking_new_version, true, false, mProgressDialog);
			int versionCode = AppUtils.getVersionCode(this);
			String baseURL = "http://203.0.113.10:5902/qpi/sync_SyncBasicData_checkAppVersionTI.do?";
			// With userId "u01" and version code 12 the query part becomes
			// userId=u01&version=12&platform=1.
			String url = baseURL + "userId=" + QPIApplication.getPreference("userId", "") + "&version="
					+ versionCode + "&platform=1";
			// This activity is the listener, so the response ends in onSuccess or onFailure
			// together with CHECK_VERSION.
			HttpRequestTask getVersionTask = new HttpRequestTask(url, this, false, CHECK_VERSION);
			getVersionTask.execute(new Void[0]);
		}
	}
	/**
	 * 刷新用户组织信息
	 * 
	 * @param view
	 */
	public void onRefreshUserInfoClicked(View view) {
		// Runs the user sync on a plain thread and posts every outcome back through runOnUiThread
		// to onMessage: 76 after a non-empty batch is applied, and 53 for an empty batch, a false
		// sync result or any of the caught exceptions.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DataSync dataSync = new DataSync(QPISettingActivity.this, QPISettingActivity.this);
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				try {
					// syncUserLogin fills operations; the batch is applied only when it returned
					// true.
					if (dataSync.syncUserLogin(operations)) {
						if (operations.size() > 0) {
							// Applies all collected operations in one applyBatch call against the
							// phone provider authority.
							getContentResolver().applyBatch(
									"com.talvifen.provider.qpiprovider.phone", operations);
							runOnUiThread(new MessageRunnable(
									76,
									null, null, QPISettingActivity.this));
						} else {
							runOnUiThread(new MessageRunnable(
									53, null, null,
									QPISettingActivity.this));
						}
					} else {
						runOnUiThread(new MessageRunnable(
								53, null, null,
								QPISettingActivity.this));
					}
				} catch (ClientProtocolException e) {
					runOnUiThread(new MessageRunnable(
							53, null, null,
							QPISettingActivity.this));
					e.printStackTrace();
				} catch (IOException e) {
					runOnUiThread(new MessageRunnable(
							53, null, null,
							QPISettingActivity.this));
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					runOnUiThread(new MessageRunnable(
							53, null, null,
							QPISettingActivity.this));
					e.printStackTrace();
				} catch (RemoteException e) {
					runOnUiThread(new MessageRunnable(
							53, null, null,
							QPISettingActivity.this));
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					runOnUiThread(new MessageRunnable(
							53, null, null,
							QPISettingActivity.this));
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 个人信息
	 * 
	 * @param view
	 */
	public void onUserAccountClicked(View view) {
		Intent intent = new Intent(this, PersonalInfoActivity.class);
		startActivity(intent);
	}

	/**
	 * 关于
	 * 
	 * @param view
	 */
	public void onAboutClicked(View view) {
		Intent i = new Intent(QPISettingActivity.this, QPIAboutActivity.class);
		startActivity(i);
	}

	public void onExitAppClicked(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ok_to_exit);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears the foreground flag and sets RESULT_EXIT_APP before finishing so that the
				// caller can see the exit.
				AppUtils.putBooleanPref(QPISettingActivity.this, "isRunningForeground", false);
				setResult(RESULT_EXIT_APP);
				// run is called directly, so the files are deleted on the UI thread before the
				// broadcast goes out.
				new CacheCleaner().run();
				Intent intent = new Intent("EXIT APP ACTION");
				intent.putExtra("isLogout", false);
				sendBroadcast(intent);
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	public void onLogoutClicked(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ok_to_exit_account);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Order on logout: clear cached files, run CallbackTask, broadcast exit with
				// isLogout true, mark the user row logged out, turn auto-login off, then open the
				// login screen and finish.
				new CacheCleaner().run();
				// This activity is passed as the TaskCallback; its onTaskStarted stops push and
				// clears the saved XMPP account.
				new CallbackTask(QPISettingActivity.this).execute(-1);
				Intent intent = new Intent("EXIT APP ACTION");
				intent.putExtra("isLogout", true);
				sendBroadcast(intent);
				
				//设置账户登录状态为未登录
				ContentValues values = new ContentValues();
				values.put("loginStatus", "0");
				// Same user-row selection as in the import path; the stored id is quoted into the
				// clause as it stands.
				String where = "userId" + "='" + QPIApplication.getPreference("userId", "") + "'";
				getContentResolver().update(QPIPhoneProvider.USERS_URI, values, where, null);
				
				QPIApplication.saveBoolean("autoLoginStatus", false);
				Intent i = new Intent(QPISettingActivity.this, QPILoginActivity.class);
				startActivity(i);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/**
	 * 将数据库qpiDB.db加密备份
	 */
	private boolean backupData(){
		boolean result = false;
		String path = AppConstants.FILE_DIR ;
		File file = new File(path);
		if (!file.isDirectory()) {
			file.mkdirs();
		}
		// The name uses month, day, hour and minute, e.g. 14:05 on 3 March gives
		// data_03031405_1.0.zip, so two backups in the same minute share one name.
		SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmm",Locale.CHINA);
		String date = sdf.format(new Date());
		String zipFileName = "data" + "_" + date + "_1.0" + ".zip";

		String zipFilePath = path + "/" + zipFileName;

		try {
			String packageName = "";
			try {
				packageName = getPackageManager().getPackageInfo(
						getPackageName(), 0).packageName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (!com.talvifen.util.AppUtils.isEmpty(packageName)) {
				File ZipFile = new File(zipFilePath);
				File databaseFile = new File("/data/data/" + packageName + "/databases/qpiDB.db");
				// An older zip of the same name is deleted first, so addFile starts a new archive
				// rather than adding to the old one.
				if (ZipFile.exists()) {
					ZipFile.delete();
				}
				// When the database is missing no zip is made and the result stays false.
				if (databaseFile.exists()) {
					File addFile = ZipFile;
					net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(
							addFile);
					// 设置字符集
					zipFile.setFileNameCharset("UTF-8");
					// Initiate Zip Parameters which define various properties such
					// as compression method, etc.
					net.lingala.zip4j.model.ZipParameters param = new net.lingala.zip4j.model.ZipParameters();
					// set compression method to deflate
					param.setCompressionMethod(8);
					// set compression level. Higher compression level will result
					// in better compression, but slightly more time to compress
					param.setCompressionLevel(5);
					param.setEncryptFiles(true);
					// AES encryption
					param.setEncryptionMethod(99);
					// set AES key strength
					param.setAesKeyStrength(3);
					// Set password
					param.setPassword("CHANGE_ME_ZIP_PASSWORD");
					// Adds the database under its own file name using the deflate and AES settings
					// above; result becomes true only once this call returns.
					zipFile.addFile(databaseFile, param);
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 意见反馈
	 * 
	 * @param view
	 */
	public void onFeedbackClicked(View view) {
		Intent i = new Intent(QPISettingActivity.this,
				QuestionFeedbackActivity.class);
		startActivity(i);
	}

	/**
	 * 清除缓存
	 * 
	 */
	private class CacheCleaner implements Runnable {
		@Override
		public void run() {
			// Deletes the whole download directory, then every plain file directly inside FILE_DIR
			// whose full lower-cased path contains "unlock"; subdirectories of FILE_DIR are not
			// scanned.
			String pathDownloadPath = AppConstants.FILE_DOWNLOAD_DIR;
			File downloads = new File(pathDownloadPath);
			// 删除所有下载的文件
			com.talvifen.util.AppUtils.deleteRecursively(downloads);
			// 删除所有路径带unlock标志的文件
			String fileDir = AppConstants.FILE_DIR;
			File file = new File(fileDir);
			if (file.exists()) {
				File[] files = file.listFiles();
				if (files != null) {
					for (File file2 : files) {
						// The whole path is tested, not just the file name, so if FILE_DIR's own
						// path contained "unlock" every file in it would match.
						if (file2.isFile()
								&& file2.getPath().toLowerCase()
								.contains(UNLOCK)) {
							file2.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * Created in a field initializer on the UI thread, so it is bound to the main looper and the
	 * worker Runnables can safely post UI work to it.
	 */
	private Handler qpiUiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 51:
				// A null obj leaves the path empty, and an empty path skips openFile.
				String path = "";
				if (msg.obj != null) {
					path = (String) msg.obj;
				}
				if (path != null && !TextUtils.isEmpty(path)) {
					com.talvifen.util.AppUtils.openFile(path,QPISettingActivity.this);
				}
				break;
			case 52:
				// Dismisses only a dialog that exists and is showing, and only while the activity
				// is not finishing.
				if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing())
					mProgressDialog.dismiss();
				Toast.makeText(QPISettingActivity.this,
						R.string.update_finished, Toast.LENGTH_SHORT).show();
				break;
			case 33:
				Toast.makeText(QPISettingActivity.this,
						R.string.cannot_connect_to_the_server,
						Toast.LENGTH_SHORT).show();
				break;
			// 解除授权
			case 65:
				if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing())
					mProgressDialog.dismiss();
				Toast.makeText(QPISettingActivity.this, R.string.dismiss_authorize_fail,
						Toast.LENGTH_SHORT).show();
				break;
			case 64:
				if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing())
					mProgressDialog.dismiss();

				// The stored banCode is removed on success before the authorize screen opens, and
				// this screen then finishes.
				SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
				editor.remove("banCode");
				editor.commit();

				Intent intent = new Intent(QPISettingActivity.this, QPIAuthorizeCommonActivity.class);
				startActivity(intent);
				finish();
				Toast.makeText(QPISettingActivity.this, R.string.dismiss_authorize_success,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 解除授权
	 * 
	 */
	private Runnable cancelAuthorize = new Runnable() {
		@Override
		public void run() {
			// Runs on a worker thread started from onCancelAuthorizationClicked and reports only
			// through qpiUiHandler: 64 for success, 65 for failure.
			XmlParseTool xmlParseTool = new XmlParseTool();
			String url = "http://203.0.113.10:5902/qpi/sync_SyncDevice_relieveDeviceTI.do";
			String banCode = QPIApplication.sharedPreferences.getString("banCode", null);
			// With no stored banCode the cancellation counts as done at once and no request is
			// made.
			if (com.talvifen.util.AppUtils.isEmpty(banCode)) {
				qpiUiHandler.sendEmptyMessage(64);
				return;
			}
			String macAddr = com.talvifen.util.AppUtils.getWifiMacAddress(QPISettingActivity.this);
			// Without a MAC address the request is not sent and failure is reported; otherwise the
			// URL ends with ?macAddr=M&banCode=B.
			if (!com.talvifen.util.AppUtils.isEmpty(macAddr)) {
				url += ("?macAddr=" + macAddr + "&banCode=" + banCode);
			} else {
				qpiUiHandler.sendEmptyMessage(65);
				return;
			}
			try {
				InputStream inputStream = XmlParseTool.openUrlStream(url, false);
				// 日志中不输出banCode
				System.out.println("authorizeStatus url=" + url.substring(0, url.indexOf("&banCode=")) + "&banCode=***");
				String result = xmlParseTool.parseFlagResult(inputStream);
				System.out.println("result=" + result);
				// Only a parsed flag of exactly "0" counts as success; any other value, including
				// null, reports failure.
				if ("0".equals(result)) {
					qpiUiHandler.sendEmptyMessage(64);
				} else {
					qpiUiHandler.sendEmptyMessage(65);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				qpiUiHandler.sendEmptyMessage(65);
			} catch (IOException e) {
				e.printStackTrace();
				qpiUiHandler.sendEmptyMessage(65);
			}
		};
	};

	/**
	 * Downloads the latest version on a worker thread; on success 51 carries the file path to the
	 * handler, and 52 is sent in every case afterwards, so the dialog is dismissed even after an
	 * exception.
	 */
	private Runnable updateSystem = new Runnable() {
		public void run() {
			DataSync dataSync = new DataSync(QPISettingActivity.this, null);
			try {
				// Only the three listed exceptions are caught; each is printed, no 51 is sent, and
				// the code falls through to 52.
				String path = dataSync.downloadLatestVersion();
				Message message = new Message();
				message.what = 51;
				message.obj = path;
				qpiUiHandler.sendMessage(message);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			qpiUiHandler.sendEmptyMessage(52);
		}
	};

	/**
	 * Receives the codes the user-info refresh posts: 48 and 54 show the progress dialog with
	 * different texts; 53, 69, 68 and 404 dismiss it, set RESULT_EXIT_ACCOUNT and finish; 76 keeps
	 * the screen open; 75 shows the time error dialog.
	 */
	@Override
	public void onMessage(int taskId, String message, Object result) {
		switch (taskId) {
		case 48:
			if (!isFinishing()) {
				mProgressDialog = com.talvifen.util.AppUtils.showProgressDialogById(QPISettingActivity.this,
						-1, R.string.download_data_in_progress, true, false, mProgressDialog);
			}
			break;
		// After a failed refresh the caller gets RESULT_EXIT_ACCOUNT and the user is told to log
		// in again.
		case 53:
			if (!isFinishing())
				mProgressDialog.dismiss();
			Toast.makeText(this, R.string.please_relogin,
					Toast.LENGTH_LONG).show();
			setResult(RESULT_EXIT_ACCOUNT);
			finish();
			break;
		// The refresh_permission broadcast lets other screens reload, and UPDATE_PERMISSION
		// reports the change to the caller once this screen closes.
		case 76:
			if (!isFinishing())
				mProgressDialog.dismiss();
			Toast.makeText(this, R.string.user_info_update_finished, Toast.LENGTH_LONG)
			.show();
			sendBroadcast(new Intent("refresh_permission"));
			setResult(UPDATE_PERMISSION);
			break;
		case 69:
			if (!isFinishing())
				mProgressDialog.dismiss();
			Toast.makeText(this, R.string.sync_user_department_not_found,
					Toast.LENGTH_LONG).show();
			setResult(RESULT_EXIT_ACCOUNT);
			finish();
			break;
		case 68:
			if (!isFinishing())
				mProgressDialog.dismiss();
			Toast.makeText(this, R.string.sync_user_password_error,
					Toast.LENGTH_LONG).show();
			setResult(RESULT_EXIT_ACCOUNT);
			finish();
			break;
		case 75:
			if (!isFinishing())
				mProgressDialog.dismiss();
			com.talvifen.util.AppUtils.showTimeErrorDialog(this);
			break;
		// Same exit as 53 but with no toast.
		case 404:
			if (!isFinishing()){
				mProgressDialog.dismiss();
			}
			setResult(RESULT_EXIT_ACCOUNT);
			finish();
			break;
		case 54:
			if (!isFinishing()) {
				mProgressDialog = com.talvifen.util.AppUtils.showProgressDialogById(QPISettingActivity.this, -1,
						R.string.vpn_connecting, true, false, mProgressDialog);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Ignores taskCode; stops push, sends XMPP state "1", then clears the saved account.
	 */
	@Override
	public void onTaskStarted(Integer taskCode) {
		// 退出账号，停止小米推送
		PushController.stopPush(this);
		// 关闭openfire
		XmppManager.sendState("1");
		XmppManager.clearSavedAccount();
	}
	
	@Override
	public void onTaskFinished(Integer taskCode) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Compares the stored server version with the installed version code each time the screen
		// comes to the front.
		int currentVersion = AppUtils.getVersionCode(this);
		// Defaults to the current version, so with nothing stored the values match and the badge
		// is cleared.
		int systemVersion = AppUtils.getIntPref(this, "system_version_on_service", currentVersion);
		if(systemVersion != currentVersion){
			// Any stored value other than the current one and 0 shows the badge, e.g. current 12
			// with stored 13; a stored 0 changes nothing. The broadcast also reaches this screen's
			// own receiver.
			if(systemVersion != 0){
				mTvTips.setVisibility(View.VISIBLE);
				AppUtils.putBooleanPref(this, "has_new_version", true);
				Intent intent = new Intent();
				intent.setAction("com.selnedor.ui.has.new.version.without_voice");
				sendBroadcast(intent);
			}
		}else{
			AppUtils.putBooleanPref(this, "has_new_version", false);
			mTvTips.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSuccess(String result, int taskCode) {
		// Runs only for CHECK_VERSION; the isNeedUpdate flag from the parsed response decides the
		// branch, and serverVersion is only logged and stored, not compared.
		if(CHECK_VERSION == taskCode){
			if (!isFinishing())
				mProgressDialog.dismiss();
			// parseVersionInfo turns the raw response into a Bundle; version, androidUrl and
			// isNeedUpdate are read from it, and isNeedUpdate defaults to false.
			Bundle bundle = new ApiClient().parseVersionInfo(result);
			final int serverVersion = bundle.getInt("version");
			final String androidUrl = bundle.getString("androidUrl");
			boolean isNeedUpdate = bundle.getBoolean("isNeedUpdate", false);
			int versionCode = AppUtils.getVersionCode(this);
			NoticeLogger.info("服务器版本：" + serverVersion);
			NoticeLogger.info("本地版本：" + versionCode);
			// With no update needed the flag and badge are cleared and a dismiss broadcast
			// carrying the URL is sent, which this screen's receiver also handles.
			if(!isNeedUpdate){
				AppUtils.putBooleanPref(this, "has_new_version", false);
				mTvTips.setVisibility(View.GONE);
				Intent intent = new Intent();
				intent.setAction("com.selnedor.ui.dismiss.new.version");
				intent.putExtra("url", androidUrl);
				sendBroadcast(intent);
				Toast.makeText(this, getString(R.string.current_version_is_latest),Toast.LENGTH_SHORT).show();
			}else{
				// Stores the server version so that the next onResume keeps the badge shown while
				// it differs from the installed code.
				AppUtils.putIntPref(this, "system_version_on_service",serverVersion);
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.updated_content_of_version))
				.setPositiveButton(getString(R.string.download_right_now),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Passes the download URL from the response to startUpdateDownload.
						startUpdateDownload(androidUrl);
					}
				}).setNegativeButton(getString(R.string.download_later),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						AppUtils.putBooleanPref(QPISettingActivity.this,"has_new_version",true);
						mTvTips.setVisibility(View.VISIBLE);
						Intent intent = new Intent();
						intent.setAction("com.selnedor.ui.has.new.version.without_voice");
						sendBroadcast(intent);
					}
				}).create().show();
			}
		}
	}
	
	@Override
	public void onFailure(String result, int taskCode) {
		// Only dismisses the dialog; a failed check shows no message here.
		if(CHECK_VERSION == taskCode){
			if (!isFinishing())
				mProgressDialog.dismiss();
		}
	}

	/**
	 * Keeps the badge and the has_new_version flag in step with the broadcasts: both "new version"
	 * actions set the flag and show the badge, and the dismiss action clears and hides it.
	 */
	private class NewVersionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The unread and without_voice actions are handled the same way here.
			if ("com.selnedor.ui.has.new.version.unread".equals(action) || "com.selnedor.ui.has.new.version.without_voice".equals(action)) {
				AppUtils.putBooleanPref(context, "has_new_version", true);
				mTvTips.setVisibility(View.VISIBLE);
			}else if("com.selnedor.ui.dismiss.new.version".equals(action)){
				AppUtils.putBooleanPref(context, "has_new_version", false);
				mTvTips.setVisibility(View.GONE);
			}
		}
	}
}
