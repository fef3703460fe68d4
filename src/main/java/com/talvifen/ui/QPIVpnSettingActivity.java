/*
 * Lets the user enter VPN credentials, pre-filled from the stored preferences. The confirm button
 * checks that both fields are non-empty, saves them and then starts QPIVPNService before closing.
 * The back button closes the screen without saving.
 */
package com.talvifen.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.service.QPIVPNService;
import com.talvifen.util.AppUtils;

public class QPIVpnSettingActivity extends BaseFlingActivity{

	public static int REQUEST_VPN_AUTH = 2354;

	private EditText etVpnUserName = null;
	private EditText etVpnPassword = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_vpn_setting);
		
		initViews();
	}
	
	private void initViews(){
		
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.vpn_setting);
		
		Button btnRight = (Button)findViewById(R.id.btnRight);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText(R.string.sure);
		
		etVpnUserName = (EditText)findViewById(R.id.etVpnUserName);
		// Empty default, so the field starts blank when nothing is stored.
		String vpnUserName = QPIApplication.getPreference("VPN_USER_NAME", "");
		etVpnUserName.setText(vpnUserName);
		etVpnPassword = (EditText)findViewById(R.id.etVpnPassword);
		String vpnPassword = QPIApplication.getPreference("VPN_USER_PASSWORD", "");
		etVpnPassword.setText(vpnPassword);
		
	}
	
	public void onBtnBackClicked(View view) {
    	finish();
    }
	
	public void onBtnRightClicked(View view){
		
		String vpnUserName = etVpnUserName.getText().toString();
		String vpnPassword = etVpnPassword.getText().toString();
		
		// The user name is checked first, so at most one toast is shown and nothing is saved while
		// either field is empty.
		if (AppUtils.isEmpty(vpnUserName)) {
			Toast.makeText(QPIVpnSettingActivity.this, R.string.username_required, Toast.LENGTH_LONG).show();
		} else if (AppUtils.isEmpty(vpnPassword)){
			Toast.makeText(QPIVpnSettingActivity.this, R.string.passord_required, Toast.LENGTH_LONG).show();
		} else {
			
			SharedPreferences.Editor editorAccount = QPIApplication.sharedPreferences.edit();
			editorAccount.putString("VPN_USER_NAME", vpnUserName);
			editorAccount.putString("VPN_USER_PASSWORD", vpnPassword);
			// commit writes the values synchronously, so they are stored before the service is
			// started.
			editorAccount.commit();

			startService(new Intent(this, QPIVPNService.class));
			QPIVpnSettingActivity.this.finish();
		}
		
	}
	
}
