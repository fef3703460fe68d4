/*
 * Displays a visitor pass received from the invitation screen and lets the user save or share its
 * code image. onCreate reads the serialized VistorPass from the "VistorPass" extra, then
 * showLoading fills the text fields and starts loadImage for the code picture. The loader's
 * completion callback stores the bitmap in mBitmap, and both buttons do nothing until it is set.
 * Save and share both use mFilePath. Once a file has been written, save only reports that it is
 * already saved, while share rewrites the same path and hands it to a chooser.
 */
package com.talvifen.ui.vistors;

import com.talvifen.net.ServerAddress;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvifen.pn.R;
import com.talvifen.ui.vistors.pass.VistorPass;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.File;

public class VistorPassActivity extends PNBaseActivity implements
		View.OnClickListener {

	private TextView mTvEndDate, mTvAddress, mTvOwnerName, mTvPhone,
			mTvVistorName, mTvReason, mTvCreateDate, mTvCount;
	private VistorPass mPass;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions;
	private ImageView mIvImage;
	/**
	 * Set only by the loader's completion callback; null means the code image has not loaded yet
	 * or failed to load.
	 */
	private Bitmap mBitmap;
	/**
	 * Path of the last written image. Non-null means a save or share has already chosen a file
	 * name; it is reset to null when writing fails.
	 */
	private String mFilePath;
	private Button mBtnShare, mBtnSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPass = (VistorPass) getIntent().getSerializableExtra("VistorPass");
		setContentView(R.layout.vistor_pass);
		showLoading();
	}

	private void showLoading() {
		// Null placeholders leave the view empty while loading or on error. Images are cached in
		// memory and on disk and drawn with corners rounded by 20 pixels.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading((Drawable) null)
				.showImageForEmptyUri((Drawable) null)
				.showImageOnFail((Drawable) null)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
				.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20))
				.build();
		mTvEndDate = (TextView) findViewById(R.id.tvEndDate);
		mTvAddress = (TextView) findViewById(R.id.tvAddress);
		mTvOwnerName = (TextView) findViewById(R.id.tvOwnerName);
		mTvPhone = (TextView) findViewById(R.id.tvPhone);
		mTvVistorName = (TextView) findViewById(R.id.tvVistorName);
		mTvReason = (TextView) findViewById(R.id.tvReason);
		mTvCreateDate = (TextView) findViewById(R.id.tvCreateDate);
		mTvCount = (TextView) findViewById(R.id.tvCount);
		mBtnShare = (Button) findViewById(R.id.share_button);
		mBtnShare.setOnClickListener(this);
		mIvImage = (ImageView) findViewById(R.id.ivImage);
		mBtnSave = (Button) findViewById(R.id.save_button);
		mBtnSave.setOnClickListener(this);

		// Without a pass in the intent, the fields stay empty and no image is requested, which
		// also keeps both buttons inactive.
		if (mPass != null) {
			mTvEndDate.setText(AppUtils.convertDateFormat(mPass.getEndTime(),
					"yyyy-MM-dd"));
			mTvAddress.setText(mPass.getAddress());
			mTvOwnerName.setText(mPass.getOwnerName());
			mTvPhone.setText(mPass.getPhone());
			mTvVistorName.setText(mPass.getVistorName());
			mTvReason.setText(mPass.getReason());
			mTvCreateDate.setText(AppUtils.convertDateFormat(mPass.getStartTime(),
					"yyyy-MM-dd"));
			// The count is shown with a unit suffix appended to the number.
			mTvCount.setText(mPass.getAvaliableCount() + "次");
			// The image address is the server base plus the pass's relative code path, passed
			// through ServerAddress.resolve before loading.
			loadImage(ServerAddress.resolve("http://203.0.113.10:5902/qpi/" + mPass.getCodePath()), mIvImage);
		}
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_button:
			if (mPass != null && mBitmap != null) {
				// After a successful save, another tap only repeats the saved toast, so this
				// button writes at most one file per screen.
				if (!AppUtils.isEmpty(mFilePath)) {
					Toast.makeText(this, "已保存成功", Toast.LENGTH_SHORT).show();
					return;
				}
				String date = AppUtils.formatMillis(System.currentTimeMillis(),
						"yyyy-MM-dd HH:mm:ss");
				File fileDir = new File(AppConstants.FILE_SAVE_DIR);
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				// The file goes in FILE_SAVE_DIR and is named with the visitor name, two dashes,
				// the current time in yyyy-MM-dd HH:mm:ss form and .png. A visitor named Guest
				// gives "Guest--" followed by that timestamp and ".png".
				mFilePath = AppConstants.FILE_SAVE_DIR + "/" + mPass.getVistorName()
						+ "--" + date + ".png";
				// PNG is lossless, so Android ignores the quality argument of 1.
				if (AppUtils.saveBitmap(mBitmap, mFilePath, Bitmap.CompressFormat.PNG,
						1)) {
					Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
					// The media scanner broadcast makes the new file visible to gallery apps.
					Intent intent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(Uri.fromFile(new File(mFilePath)));
					sendBroadcast(intent);
				} else {
					Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
					// Clearing the path lets the next tap build a fresh name and try again.
					mFilePath = null;
				}
			}
			break;
		case R.id.share_button:
			if (mPass != null && mBitmap != null) {
				// Share reuses the existing path when there is one and builds a new name only
				// otherwise. It then writes the bitmap again in either case.
				if (AppUtils.isEmpty(mFilePath)) {
					String date = AppUtils.formatMillis(
							System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
					File fileDir = new File(AppConstants.FILE_SAVE_DIR);
					if (!fileDir.exists()) {
						fileDir.mkdirs();
					}
					mFilePath = AppConstants.FILE_SAVE_DIR + "/" + mPass.getVistorName()
							+ "--" + date + ".png";
				}
				if (AppUtils.saveBitmap(mBitmap, mFilePath, Bitmap.CompressFormat.PNG,
						1)) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/jpg");
					intent.putExtra(android.content.Intent.EXTRA_STREAM,
							Uri.fromFile(new File(mFilePath)));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(intent, "请选择"));
				} else {
					Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
					mFilePath = null;
				}
			}
			break;
		default:
			break;
		}
	}

	private void loadImage(String imageUri, final ImageView imageView) {
		mImageLoader.displayImage(imageUri, imageView, mOptions,
				new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

					@Override
					public void onLoadingCancelled(final String imageUri, View view) {
					}

					@Override
					public void onLoadingStarted(final String imageUri, final View view) {
						NoticeLogger
								.info("onLoadingStarted imageUri:" + imageUri);
					}

					@Override
					public void onLoadingFailed(final String imageUri, final View view,
							com.nostra13.universalimageloader.core.assist.FailReason failReason) {
						// Failure is only logged. mBitmap stays null, so save and share stay
						// inactive.
						NoticeLogger
								.info("onLoadingFailed imageUri:" + imageUri);
					}

					@Override
					public void onLoadingComplete(final String imageUri, final View view,
							Bitmap loadedImage) {
						NoticeLogger
								.info("onLoadingComplete imageUri:" + imageUri);
						// Keeps the loaded bitmap for save and share, and draws it into the view
						// given by the callback.
						ImageView imageView = (ImageView) view;
						mBitmap = loadedImage;
						if (mBitmap != null) {
							imageView.setImageBitmap(loadedImage);
						}
					}
				});
	}
}
