/*
 * Collects an authorization application and submits it to the server. The applicant name comes
 * from shared preferences and is locked. The user types a phone number and picks one of two device
 * types. Submitting validates these, shows a blocking progress dialog and starts a worker thread
 * that posts device and applicant fields as a form and parses a result flag. The worker reports
 * back through mHandler, which dismisses the dialog and either shows a failure toast or opens
 * QPIAuthorizeCommonActivity with the fromApply extra and finishes. deviceType is the shared
 * state: only the device buttons set it, and submission reads it.
 */
package com.talvifen.ui;

import com.talvifen.net.ServerAddress;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;
import com.talvifen.pn.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * QPI授权申请界面
 * 
 */
public class QPIAuthorizeApplyActivity extends BaseFlingActivity{

	private EditText etAuthorizeApplyPeople = null;
	private EditText etAuthorizeApplyPhone = null;
	private Button btnDevicePersonal=null;
	private Button btnDeviceCommon=null;
	/**
	 * Null until a device button is pressed. Submission is refused while it is empty, and
	 * buildUploadParams sends it both on its own and inside applyDesc.
	 */
	private String deviceType=null;
	/**
	 * Taken from the application-wide preferences when the activity is constructed. It supplies
	 * userName for display and userId for the upload.
	 */
	SharedPreferences sharedPreferences=QPIApplication.sharedPreferences;
	/**
	 * Message codes the worker thread posts to mHandler; these two are the only values it handles.
	 */
	private static final int AUTHORIZE_COMMIT_SUCCESS=0;
	private static final int AUTHORIZE_COMMIT_FAIL=-1;
	/**
	 * Created in onBtnRightClicked just before the worker starts, so it already exists when any
	 * worker message reaches mHandler.
	 */
	private ProgressDialog mProgressDialog=null;
	
	/**
	 * Created on the main thread during activity construction, so worker results are delivered
	 * there and may touch views and start activities.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==AUTHORIZE_COMMIT_FAIL){
				mProgressDialog.dismiss();
				Toast.makeText(QPIAuthorizeApplyActivity.this, R.string.authorize_commit_fail, Toast.LENGTH_LONG).show();
				
			}else if(msg.what==AUTHORIZE_COMMIT_SUCCESS){
				mProgressDialog.dismiss();
				// fromApply=true makes the common screen show the already-submitted text instead
				// of querying the status again.
				Intent intent=new Intent(QPIAuthorizeApplyActivity.this, QPIAuthorizeCommonActivity.class);
				intent.putExtra("fromApply", true);
				startActivity(intent);
				Toast.makeText(QPIAuthorizeApplyActivity.this, R.string.authorize_already_commit, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorize_apply);
		initViews();
		
	}
	
	/**
	 * The applicant field is disabled after being filled, so the phone number is the only free
	 * text the user can change.
	 */
	private void initViews(){
		((Button)findViewById(R.id.btnRight)).setText(R.string.submit);
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.authorize_apply);
		etAuthorizeApplyPeople=(EditText) findViewById(R.id.etApplyPeople);
		etAuthorizeApplyPeople.setText(sharedPreferences.getString("userName", ""));
		etAuthorizeApplyPeople.setEnabled(false);
		etAuthorizeApplyPhone=(EditText) findViewById(R.id.etApplyPhone);
		btnDevicePersonal=(Button) findViewById(R.id.btnDevicePersonal);
		btnDeviceCommon=(Button) findViewById(R.id.btnDeviceCommon);
	}
	
	/**
	 * Checks run in order: a phone number that is non-blank after trimming, then a chosen device
	 * type, then network availability. If any check fails, nothing is sent.
	 */
	public void onBtnRightClicked(View v){
		if(etAuthorizeApplyPhone.getText() == null || AppUtils.isEmpty(etAuthorizeApplyPhone.getText().toString().trim())){
			Toast.makeText(QPIAuthorizeApplyActivity.this, R.string.telphone_not_null, Toast.LENGTH_SHORT).show();
		}else if(AppUtils.isEmpty(deviceType)){
			Toast.makeText(QPIAuthorizeApplyActivity.this, R.string.deviceType_not_null, Toast.LENGTH_SHORT).show();
		}else if(AppUtils.checkNetworkOrPrompt(QPIAuthorizeApplyActivity.this)){
			AppUtils.hideKeyboard(QPIAuthorizeApplyActivity.this, etAuthorizeApplyPhone);
			// The last two arguments make the dialog indeterminate and non-cancelable, so the
			// screen stays blocked until mHandler dismisses it.
			mProgressDialog=ProgressDialog.show(QPIAuthorizeApplyActivity.this, null, AppUtils.getResString(QPIAuthorizeApplyActivity.this, R.string.authorize_applying), true, false);
			new UploadDeviceThread().start();
		}
	}
	
	/**
	 * Keeps the blocking HTTP post off the main thread.
	 */
	class UploadDeviceThread extends Thread{
		@Override
		public void run() {
			uploadDevice();
		}
	}
	
	/**
	 * Only the flag string "0" counts as success; any other flag value becomes
	 * AUTHORIZE_COMMIT_FAIL. IllegalStateException and IOException also map to failure, so in
	 * those cases the dialog is still dismissed.
	 */
	private void uploadDevice(){
		XmlParseTool paresTool=new XmlParseTool();
		Map<String, String> valuePair=buildUploadParams();
		System.out.println("valuePair:"+valuePair.size());
		try {
			// postForm resolves this address through ServerAddress before sending.
			String resultFlag=paresTool.parseFlagResult(postForm("http://203.0.113.10:5902/qpi/sync_SyncDevice_uploadDeviceTI.do", valuePair));
			System.out.println("resultFlag="+resultFlag);
			if("0".equals(resultFlag)){
				mHandler.sendEmptyMessage(AUTHORIZE_COMMIT_SUCCESS);
			}else{
				mHandler.sendEmptyMessage(AUTHORIZE_COMMIT_FAIL);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(AUTHORIZE_COMMIT_FAIL);
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(AUTHORIZE_COMMIT_FAIL);
		}
		
	}
	
	/**
	 * Each map entry becomes one URL-encoded UTF-8 form pair. Connect and read timeouts are both
	 * 30 seconds. The body is copied fully into memory before the finally block shuts down the
	 * connection manager, so the returned stream stays readable after the connection closes.
	 */
	private InputStream postForm(String url, Map<String, String> paramsMap) throws IOException {
		HttpPost httpRequest = new HttpPost(ServerAddress.resolve(url));
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
		
		InputStream inputStream = null;
		HttpResponse response;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		try {
			response = client.execute(httpRequest);
			// Any status other than 200 leaves inputStream null, and that null is what the caller
			// passes to the parser.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				inputStream = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
			}else{
				Log.v("wrong", "server exception");
			}
		} finally {
			client.getConnectionManager().shutdown();
		}

		return inputStream;
	}
	
	/**
	 * Builds the fifteen form fields sent by uploadDevice. banCode is a fresh UUID on every call,
	 * so each submission carries a different code.
	 */
	private Map<String, String> buildUploadParams(){
		Map<String, String> valuePair=new HashMap<String, String>();
		String macAddress=AppUtils.getWifiMacAddress(this);
		String randomId=AppUtils.generateUuid();
		System.out.println("banCode="+randomId);
		String apllyUserId=sharedPreferences.getString("userId", "");
		
		// Result looks like "<type label>:<deviceType>,<phone label>:<phone>", using the localized
		// labels from resources.
		String platform=AppUtils.getResString(this, R.string.authorize_device_type)+":"+deviceType+","+
				AppUtils.getResString(this, R.string.authorize_apply_phone)+":"+etAuthorizeApplyPhone.getText().toString().trim();
		
		String model=android.os.Build.MODEL;
		String serial=android.os.Build.SERIAL;
		String release=android.os.Build.VERSION.RELEASE;
		String manufacturer=android.os.Build.MANUFACTURER;
		String tags=android.os.Build.TAGS;
		String incremental=android.os.Build.VERSION.INCREMENTAL;
		// Build.TIME is the build timestamp in milliseconds; it is formatted here as a date-time
		// string.
		String time=AppUtils.formatMillis(Build.TIME, "yyyy-MM-dd HH:mm:ss");
		String host=android.os.Build.HOST;
		String cpuinfo=AppUtils.getCpuInfo();
		
		valuePair.put("macAddr", macAddress);
		valuePair.put("banCode", randomId);
		valuePair.put("applyUserid", apllyUserId);
		valuePair.put("applyDesc", platform);
		valuePair.put("model", model);
		valuePair.put("serial", serial);
		valuePair.put("release", release);
		valuePair.put("cpuInfo", cpuinfo);
		valuePair.put("manufacturer", manufacturer);
		valuePair.put("machTags", tags);
		valuePair.put("incremental", incremental);
		valuePair.put("machUptime", time);
		valuePair.put("machHost", host);
		valuePair.put("applyUserPhone", etAuthorizeApplyPhone.getText().toString().trim());
		valuePair.put("deviceType", deviceType);
		
		return valuePair;
	}
	
	/**
	 * 个人授权事件响应函数
	 * @param v
	 */
	public void onBtnDevicePersonalClicked(View v){
		// Acts only when the other button is selected or neither is. Pressing the already-selected
		// button changes nothing, so after the first press exactly one of the two is selected.
		if(btnDeviceCommon.isSelected() || (!btnDeviceCommon.isSelected() && !btnDevicePersonal.isSelected())){
			btnDevicePersonal.setSelected(true);
			btnDeviceCommon.setSelected(false);
			deviceType=AppUtils.getResString(this, R.string.authorize_device_personal);
		}
	}
	
	/**
	 * Mirror of onBtnDevicePersonalClicked, selecting the common type instead.
	 */
	public void onBtnDeviceCommonClicked(View v){
		if(btnDevicePersonal.isSelected() || (!btnDeviceCommon.isSelected() && !btnDevicePersonal.isSelected())){
			btnDevicePersonal.setSelected(false);
			btnDeviceCommon.setSelected(true);
			deviceType=AppUtils.getResString(this, R.string.authorize_device_common);
		}
	}
	
	/**
	 * Returns RESULT_CANCELED to the activity that started this screen.
	 */
	public void onBtnBackClicked(View v){
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * After confirmation, sends the finish broadcast that QPIAuthorizeCommonActivity listens for,
	 * then closes this screen.
	 */
	public void onExitAppClicked(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ok_to_exit);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sendBroadcast(new Intent("FINISH ACTIVITY BROADCAST ACTION"));
						finish();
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
}
