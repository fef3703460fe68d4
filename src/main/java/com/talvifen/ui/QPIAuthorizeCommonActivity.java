/*
 * Shows the device's authorization state. Unless opened with fromApply, it checks the network,
 * shows a non-cancelable progress dialog and starts a worker that queries the server with the
 * Wi‑Fi MAC address. The worker maps the parsed macAddr status to a message code. mHandler
 * dismisses the dialog, updates the info text and shows a toast, and on status "2" the banCode is
 * stored and RecentContactActivity opens. The screen both listens for and sends a finish
 * broadcast; onReady closes it through super.finish, which bypasses the overridden finish, so
 * receiving the broadcast does not trigger another one.
 */
package com.talvifen.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;
import com.talvifen.pn.R;
import com.selnedor.ui.recent.RecentContactActivity;

import java.io.IOException;
import java.util.Map;

/**
 * 授权申请公共界面
 * 
 */
public class QPIAuthorizeCommonActivity extends BaseFlingActivity{
	
	/**
	 * Message codes from the worker thread. The literal 70 is also sent when an IOException occurs
	 * and is handled separately in mHandler.
	 */
	private static final int AUTHORIZE_SUCCESS=2;
	private static final int AUTHORIZE_NUDONE=4;
	private static final int AUTHORIZE_AUDITTING=3;
	private static final int AUDIT_FAIL=5;
	private static final int AUDIT_DISMISS=6;
	private static final int NEWWORK_NOT_VAILIABLE=7;
	private static final int AUTHORIZE_SERVER_EXCEPTION=-1;
	private static final int AUTHORIZE_CLIENT_EXCEPTION=-2;
	private ProgressDialog mProgressDialog=null;
	/**
	 * Written and read only on the worker thread inside checkAuthorizeStatus.
	 */
	Map<String, String>authorizeStatusMap=null;
	private TextView tvAuthorizeInfo=null;
	
	/**
	 * Every message comes from the worker, which only starts after mProgressDialog is shown, so
	 * the unconditional dismiss always has a dialog to close.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what=msg.what;
			//dialog消失
			mProgressDialog.dismiss();
			// These three states share one path: each sets its own info text and toast message.
			if(what==AUTHORIZE_NUDONE || what==AUDIT_FAIL ||what==AUDIT_DISMISS){
				//提示鉴权失败
				int resId=R.string.authorize_please_first;
				if(what==AUTHORIZE_NUDONE){
					resId=R.string.authorize_please_first;
					tvAuthorizeInfo.setText(AppUtils.getResString(QPIAuthorizeCommonActivity.this, R.string.authorize_please_first));
				}else if(what==AUDIT_FAIL){
					resId=R.string.audit_fail;
					tvAuthorizeInfo.setText(AppUtils.getResString(QPIAuthorizeCommonActivity.this, R.string.authorize_audit_fail));
				}else{
					resId=R.string.audit_dismiss;
					tvAuthorizeInfo.setText(AppUtils.getResString(QPIAuthorizeCommonActivity.this, R.string.authorize_audit_dismiss));
				}
				Toast.makeText(QPIAuthorizeCommonActivity.this, resId,Toast.LENGTH_LONG).show();
			}else{
				if(what==AUTHORIZE_AUDITTING){
					Toast.makeText(QPIAuthorizeCommonActivity.this, R.string.authorize_already_commit,Toast.LENGTH_LONG).show();
					((LinearLayout) findViewById(R.id.ll_authorize)).setVisibility(View.GONE);
					tvAuthorizeInfo.setText(AppUtils.getResString(QPIAuthorizeCommonActivity.this, R.string.authorize_already_info));
				}else if(what==AUTHORIZE_SUCCESS){
					Toast.makeText(QPIAuthorizeCommonActivity.this, R.string.login_successfully, Toast.LENGTH_LONG).show();
					Intent intent=new Intent(QPIAuthorizeCommonActivity.this,RecentContactActivity.class);
					startActivity(intent);
					// Closes this screen once the contact list has been started.
					onReady();
				}else if(what==AUTHORIZE_SERVER_EXCEPTION){
					Toast.makeText(QPIAuthorizeCommonActivity.this, R.string.check_banCode_exception, Toast.LENGTH_LONG).show();
				}else if(what==NEWWORK_NOT_VAILIABLE) {
					Toast.makeText(QPIAuthorizeCommonActivity.this, R.string.network_not_vailiable,	Toast.LENGTH_LONG).show();
					AppUtils.checkWifiOrPrompt(QPIAuthorizeCommonActivity.this);
				}else if(what==70){
					//提示
					Toast.makeText(QPIAuthorizeCommonActivity.this, R.string.server_problem,Toast.LENGTH_LONG).show();
				}else if(what==AUTHORIZE_CLIENT_EXCEPTION){
					Toast.makeText(QPIAuthorizeCommonActivity.this, R.string.authorize_client_failed,Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	
	/**
	 * Any finish broadcast, including one sent by this activity itself, ends up in onReady.
	 */
	private BroadcastReceiver mBroadcastReceiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		    if("FINISH ACTIVITY BROADCAST ACTION".equals(intent.getAction())){
		    	onReady();
		    }
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorize_common);
		initViews();
		// Registered here and unregistered in onDestroy.
		registerBroadcast();
	}
	
	private void registerBroadcast(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("FINISH ACTIVITY BROADCAST ACTION");
		registerReceiver(mBroadcastReceiver, filter);
	}
	
	private void initViews(){
		Button btnRight=(Button)findViewById(R.id.btnRight);
		Button btnLeft=(Button) findViewById(R.id.btnLeft);
		btnRight.setVisibility(View.INVISIBLE);
		btnLeft.setVisibility(View.INVISIBLE);
		tvAuthorizeInfo=(TextView) findViewById(R.id.tv_authorize_info);
		// Set to true only by QPIAuthorizeApplyActivity after a successful submission.
		boolean isFromApply=getIntent().getBooleanExtra("fromApply", false);
		
		if(!isFromApply){
			if(AppUtils.checkNetworkOrPrompt(QPIAuthorizeCommonActivity.this)){
				mProgressDialog=ProgressDialog.show(QPIAuthorizeCommonActivity.this, null, AppUtils.getResString(QPIAuthorizeCommonActivity.this, R.string.checking_if_authorize), true, false);
				new CheckStatusThread().start();
			}
		}else{
			((LinearLayout) findViewById(R.id.ll_authorize)).setVisibility(View.GONE);
			tvAuthorizeInfo.setText(AppUtils.getResString(this, R.string.authorize_already_info));
		}
	}
	class CheckStatusThread extends Thread{
		@Override
		public void run() {
			checkAuthorizeStatus();
		}
	}
	
	/**
	 * Server status strings map as follows: "-1" to server exception, "0" to not submitted, "1" to
	 * auditing, "2" to success (if a banCode is present), "3" to audit failed and "4" to
	 * dismissed. Other values send no message.
	 */
	private void checkAuthorizeStatus(){
		XmlParseTool xmlParseTool=new XmlParseTool();
		String macAddress=AppUtils.getWifiMacAddress(this);
		if(!AppUtils.isEmpty(macAddress)){
			try{
				authorizeStatusMap=xmlParseTool.parseDeviceInfo2(XmlParseTool.openUrlStream("http://203.0.113.10:5902/qpi/sync_SyncDevice_checkMacAddrTI.do?macAddr="+macAddress, false));
			    String result=authorizeStatusMap.get("macAddr");
			    if("-1".equals(result)){
			    	mHandler.sendEmptyMessage(AUTHORIZE_SERVER_EXCEPTION);
			    }else if("0".equals(result)){
			    	//未提交
			    	mHandler.sendEmptyMessage(AUTHORIZE_NUDONE);
			    }else if("3".equals(result)){
			    	mHandler.sendEmptyMessage(AUDIT_FAIL);
			    }else if("4".equals(result)){
			    	mHandler.sendEmptyMessage(AUDIT_DISMISS);
			    }else if("2".equals(result)){
			    	//鉴权成功
			    	if(!AppUtils.isEmpty(authorizeStatusMap.get("banCode"))){
			    		SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
						editor.putString("banCode", authorizeStatusMap.get("banCode"));
						editor.commit();
						mHandler.sendEmptyMessage(AUTHORIZE_SUCCESS);
						
			    	}else{
			    		mHandler.sendEmptyMessage(AUTHORIZE_SERVER_EXCEPTION);//鉴权失败
			    	}
			    	
			    }else if("1".equals(result)){
			    	mHandler.sendEmptyMessage(AUTHORIZE_AUDITTING);
			    }
			    
			} catch (IOException e) {
				// Network or parse I/O errors are reported with the server_problem toast; any
				// other exception is reported as a client failure.
				mHandler.sendEmptyMessage(70);
			}catch (Exception e) {
				mHandler.sendEmptyMessage(AUTHORIZE_CLIENT_EXCEPTION);
			}
		}else{
			if(AppUtils.checkNetworkOrPrompt(QPIAuthorizeCommonActivity.this)){
	        }
			// An empty MAC address is reported as network unavailable, and the handler then calls
			// checkWifiOrPrompt.
			mHandler.sendEmptyMessage(NEWWORK_NOT_VAILIABLE);
		}
	}

	/**
	 * 申请授权事件响应函数
	 * @param v
	 */
	public void onAuthorizeClicked(View v){
		// Uses request code 3. On success, the apply screen starts this activity again with
		// fromApply set.
		startActivityForResult(new Intent(QPIAuthorizeCommonActivity.this, QPIAuthorizeApplyActivity.class), 3);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setAction("FINISH ACTIVITY BROADCAST ACTION");
			sendBroadcast(intent);
			onReady();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}
	public void onExitAppClicked(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ok_to_exit);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setAction("FINISH ACTIVITY BROADCAST ACTION");
						sendBroadcast(intent);
						onReady();
					}
				});
		
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog logoutDialog = builder.create();
		logoutDialog.show();
	}
	
	/**
	 * Every path through this finish() also broadcasts. Listeners that use onReady close through
	 * super.finish, so they do not broadcast again.
	 */
	@Override
	public void finish() {
		super.finish();
		Intent intent = new Intent();
		intent.setAction("FINISH ACTIVITY BROADCAST ACTION");
		sendBroadcast(intent);
	}
	
	/**
	 * Closes without the broadcast sent by the overridden finish().
	 */
	@Override
	public void onReady() {
		super.onReady();
		super.finish();
	}

}
