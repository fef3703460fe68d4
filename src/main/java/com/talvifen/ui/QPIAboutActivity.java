/*
 * Shows the about screen: the app's versionName from PackageManager and two QR code bitmaps built
 * from download addresses at 100 dp square. Each code is also saved as a JPEG under
 * AppConstants.FILE_DIR, which is created first if absent. onDestroy recycles both bitmaps.
 */
package com.talvifen.ui;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.pn.R;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;

import java.io.File;

/**
 * 关于页面的类
 * 
 * 
 */
public class QPIAboutActivity extends BaseFlingActivity{

	private TextView tvTitle = null;
	private TextView tvVersion = null;
	private Bitmap iosBitmap;
	private Bitmap androidBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_about);
		initQRCodes();
	}

	/**
	 * 方法：生成二维码
	 */
	private void initQRCodes() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.about);
		// 版本号
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		String version = null;
		try {
			// A missing package leaves version null, and that null is what the label gets.
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		tvVersion.setText(version);

		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);
		ImageView qrCodeIos = (ImageView) findViewById(R.id.iv_QRCode_IOS);
		ImageView qrCodeAndroid = (ImageView) findViewById(R.id.iv_QRCode_ANDROID);
		// Converting 100 dp to pixels keeps the codes the same physical size on every screen
		// density.
		int width = AppUtils.dp2px(QPIAboutActivity.this, 100f);
		int height = width;
		String savePath = AppConstants.FILE_DIR + "/QRCode_IOS.jpg";
		File myRecDir = new File(AppConstants.FILE_DIR);
		// The directory must exist before createQrCode writes the image files.
		if (!myRecDir.isDirectory()) {
			myRecDir.mkdirs();
		}
		// 保存分享码进手机存储
		iosBitmap = AppUtils.createQrCode("http://download.example/ios/app/download.html", width, height, null,
				savePath);// 把下载地址生成二维码并保存到文件
		// A null result leaves that image view unchanged.
		if (iosBitmap != null) {
			qrCodeIos.setImageBitmap(iosBitmap);// 二维码是一张图片，显示二维码就是显示一张图片
		}

		savePath = AppConstants.FILE_DIR + "/QRCode_ANDROID.jpg";
		androidBitmap = AppUtils.createQrCode("http://203.0.113.174:5903/filemanager/appstore/qpi.apk", width, height, null, savePath);
		if (androidBitmap != null) {
			qrCodeAndroid.setImageBitmap(androidBitmap);
		}
	}

	/**
	 * 方法：关闭视图
	 * 
	 * @param aView
	 */
	public void onBtnBackClicked(View aView) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both bitmaps are recycled and cleared so their pixel memory is freed when the screen
		// closes.
		if (iosBitmap != null) {
			iosBitmap.recycle();
			iosBitmap = null;
		}
		if(androidBitmap != null){
			androidBitmap.recycle();
			androidBitmap = null;
		}
		System.gc();
	}
}
