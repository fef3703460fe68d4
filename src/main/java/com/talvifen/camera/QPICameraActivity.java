/*
 * Shows a full-screen camera screen with no title bar, but only when external storage is mounted;
 * otherwise it shows an error toast and finishes without a layout. When storage is available, it
 * adds a CameraFragment to the shared media container with the bottom bar hidden.
 */
package com.talvifen.camera;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.talvifen.util.AppUtils;
import com.talvifen.pn.R;

/**
 * 本Activity先检查 sdcard 是否可用，
 * 
 *
 */
public class QPICameraActivity extends FragmentActivity{
	
	private CameraFragment mCameraFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		if (!AppUtils.isExternalStorageMounted()){
			
			Toast.makeText(QPICameraActivity.this, R.string.sdcard_error, Toast.LENGTH_LONG).show();
			
			this.finish();
			
		}else{
			this.setContentView(R.layout.activity_qpi_media);
			findViewById(R.id.view_bottom).setVisibility(View.GONE);
			
			mCameraFragment = new CameraFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.media_container, mCameraFragment);
			transaction.commit();
		}
	}
}
