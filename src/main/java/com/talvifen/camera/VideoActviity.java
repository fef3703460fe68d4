/*
 * Shows the video capture fragment on its own, full-screen and locked to portrait, reusing the
 * media layout with its bottom view hidden.
 */
package com.talvifen.camera;

import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talvifen.pn.R;

public class VideoActviity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		window.setFormat(PixelFormat.TRANSLUCENT);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_qpi_media);
		findViewById(R.id.view_bottom).setVisibility(View.GONE);
		// After recreation the fragment manager restores the earlier fragment. A new one is added
		// only on first creation, so two never stack in the container.
		if (savedInstanceState == null) {
			VideoCaptureFragment videoCaptureFragment = new VideoCaptureFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.media_container, videoCaptureFragment);
			transaction.commit();
		}
	}
	
}
