/*
 * Shows a captured photo in a HandWrite view so the user can draw on it, then either keeps or
 * discards it. Keeping it, through "use" (RESULT_OK) or "start" (RESULT_NEXT), saves the image
 * with a watermark built from the repair order code and location name. The saved path is then
 * appended to a semicolon-separated list stored under PHOTOS_KEY. Recapturing or cancelling
 * deletes the file at picPath instead. Either way the result code and path go back to the caller,
 * while RotationListener turns the four control views to follow the device angle from initViews
 * until onDestroy.
 */
package com.talvifen.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.pn.R;
import com.talvifen.ui.customviews.HandWrite;

import java.io.File;

public class QPIPicturePreviewActivity extends BaseActivity {

	/* 常量 CONSTANTS */

	public static final String TAG = "QPIPicturePreviewActivity";

	/**
	 * Extra result codes for the caller. RESULT_NEXT saves like RESULT_OK, and RESULT_RECAPURE
	 * discards the photo.
	 */
	public static final int RESULT_NEXT = 281;
	public static final int RESULT_RECAPURE = 282;

	public static final String FILE_PATH_SEPARATOR = ";";

	/* 控件 WIDGETS */

	private ImageView start;
	private ImageView clear;
	private ImageView delete;
	private View use;
	private TextView useCount;

	/* 实例 INSTANCES */

	private HandWrite handWrite = null;

	/* 数据 DATA */

	private String picPath = null;
	private OrientationEventListener mOrientationEventListener;

	/**
	 * mScreenProtrait is the portrait state last applied to the controls, and mLastRotation is the
	 * angle at which it was applied.
	 */
	private boolean mCurrentOrient = false;
	private boolean mScreenProtrait = true;
	private int mLastRotation;

	private String mRepairOrderCode;

	private String mLocationName;

	/* Overrided Methods */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_preview_a);
		initViews();
	}

	/* 初始化 Initialization */

	@TargetApi(12)
	private void initViews() {
		Intent intent = getIntent();
		if (intent != null) {
			picPath = intent
					.getStringExtra("bitmap path extra");
			mRepairOrderCode = intent
					.getStringExtra("repairOrderCode");
			mLocationName = intent
					.getStringExtra("locationName");
			// An empty path cancels and finishes before any view is wired up.
			if (!AppUtils.isEmpty(picPath)) {
			} else {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		} else {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		handWrite = (HandWrite) findViewById(R.id.handwrite);
		handWrite.setBitmapPath(picPath);
		// Both callbacks use the clear field, which is only assigned below, so they depend on not
		// being called before initViews finishes.
		handWrite.setOnModifyListener(new HandWrite.OnModifyListener() {

			@Override
			public void onModify() {
				Log.i(TAG, "setOnModifyListener : onModify()");
				clear.setVisibility(View.VISIBLE);
			}

			@Override
			public void onClear() {
				Log.i(TAG, "setOnModifyListener : onClear()");
				clear.setVisibility(View.INVISIBLE);
			}
		});
		start = (ImageView) findViewById(R.id.start);
		clear = (ImageView) findViewById(R.id.ivDelete);
		delete = (ImageView) findViewById(R.id.exit);
		use = findViewById(R.id.view_use);
		useCount = (TextView) findViewById(R.id.use_count);

		start.setEnabled(true);
		use.setEnabled(true);
		start.setImageResource(R.drawable.camera_recapture_selector);
		clear.setImageResource(R.drawable.camera_clear_selector);
		delete.setImageResource(R.drawable.camera_delete_selector);

		View useSource = findViewById(R.id.use);
		// measure(0, 0) measures with UNSPECIFIED specs, which gives the natural size of the "use"
		// view. That size is then copied onto the clickable view_use overlay so the two match.
		useSource.measure(0, 0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) use.getLayoutParams();
		params.width = useSource.getMeasuredWidth();
		params.height = useSource.getMeasuredHeight();
		use.setLayoutParams(params);

		clear.setVisibility(View.INVISIBLE);
		use.setVisibility(View.VISIBLE);
		useCount.setVisibility(View.VISIBLE);
		findViewById(R.id.ivSetting).setVisibility(View.GONE);
		findViewById(R.id.ivFlashSetting).setVisibility(View.GONE);

		start.setOnClickListener(mOnClickListener);
		clear.setOnClickListener(mOnClickListener);
		use.setOnClickListener(mOnClickListener);
		delete.setOnClickListener(mOnClickListener);

		mOrientationEventListener = new RotationListener(this);
		mOrientationEventListener.enable();

		// The displayed number includes the photo on screen; see countPhotos.
		useCount.setText("" + countPhotos());
	}

	/* Listeners */

	public void onBtnBackClicked(View v) {
		finishWithResult(RESULT_CANCELED);
	}

	/**
	 * 完成回调
	 */
	public void onBtnConfirmClicked(View v) {
		finishWithResult(RESULT_OK);
	}

	/**
	 * 完成处理逻辑
	 */
	public void onBtnNextClicked(View v) {
		finishWithResult(RESULT_NEXT);
	}

	/**
	 * 重新拍照回调
	 */
	public void onBtnRecaptureClicked(View v) {
		finishWithResult(RESULT_RECAPURE);
	}

	/**
	 * 取消回调
	 */
	public void onBtnCancelClicked(View v) {
		finishWithResult(RESULT_CANCELED);
	}

	public void onClearClick(View view) {
		handWrite.clearDrawing();
		clear.setVisibility(View.INVISIBLE);
	}

	/**
	 * 存储图片并回调功能
	 */
	private void finishWithResult(int resultCode) {
		if (RESULT_OK == resultCode || RESULT_NEXT == resultCode) {
			try {
				picPath = handWrite.saveWithWatermark(mRepairOrderCode,
						mLocationName);
			} catch (Exception e) {
				// Re-enables the two buttons that the click handler disabled, so the user can try
				// again.
				System.gc();
				Toast.makeText(this, R.string.error_hanppen, Toast.LENGTH_SHORT)
						.show();
				start.setEnabled(true);
				use.setEnabled(true);
				return;
			}
			// An empty path from the save is treated as a failure, in the same way as an
			// exception.
			if (AppUtils.isEmpty(picPath)) {
				start.setEnabled(true);
				use.setEnabled(true);
				return;
			}
			String key = "PHOTOS_KEY";
			// Example: a stored value of "a.jpg" plus a new "b.jpg" becomes "a.jpg;b.jpg".
			String pps = QPIApplication.getPreference(key, "");
			if (AppUtils.isEmpty(pps)) {
				pps = picPath;
			} else {
				pps = pps + FILE_PATH_SEPARATOR + picPath;
			}
			QPIApplication.saveString(key, pps);
		} else {
			// The discard path deletes the file but still returns its path to the caller.
			File f = new File(picPath);
			if (f.exists()) {
				try {
					f.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		Intent intent = new Intent();
		intent.putExtra("bitmap path extra", picPath);
		setResult(resultCode, intent);
		finish();
	}

	/**
	 * Counts the stored paths and adds one for the current photo. Empty gives 1, a single path
	 * gives 2, and "a;b;c" splits into 3, giving 4.
	 */
	private int countPhotos() {
		String key = "PHOTOS_KEY";
		String pp = QPIApplication.getPreference(key, "");
		int count = 1;
		if (AppUtils.isEmpty(pp)) {
			count = 1;
		} else {
			if (pp.contains(FILE_PATH_SEPARATOR)) {
				count = pp.split(FILE_PATH_SEPARATOR).length + 1;
			} else {
				count = 2;
			}
		}
		return count;
	}

	/**
	 * 屏幕方向监听类
	 */
	@SuppressLint("NewApi")
	class RotationListener extends OrientationEventListener {

		public RotationListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// Portrait covers the bands 0–45, 315 and above, and 135–225 (upside down). An angle
			// of -1, reported when the device lies flat, matches neither branch, so nothing
			// changes.
			if ((orientation >= 0 && orientation <= 45)
					|| (orientation >= 315)
					|| ((orientation >= 135) && (orientation <= 225))) {
				mCurrentOrient = true;
				// Only a change from landscape to portrait resets the rotation to 0.
				if (mCurrentOrient != mScreenProtrait) {
					mScreenProtrait = mCurrentOrient;
					Log.i(TAG, "竖屏");
					AppUtils.setRotationCompat(start, 0);
					AppUtils.setRotationCompat(clear, 0);
					AppUtils.setRotationCompat(delete, 0);
					AppUtils.setRotationCompat(use, 0);
					mLastRotation = orientation;
				}
			} else if ((orientation > 45 && orientation < 135)
					|| (orientation > 225 && orientation < 315)) {
				mCurrentOrient = false;
				// Also re-rotates on a landscape-to-landscape flip. Example: last applied at 60
				// and now 280 gives a gap of 220, which is over 90, so the controls switch to 90.
				if (Math.abs(mLastRotation - orientation) > 90
						|| mCurrentOrient != mScreenProtrait) {
					mScreenProtrait = mCurrentOrient;
					Log.i(TAG, "横屏");
					// Angles 46–134 rotate the controls to 270, and 226–314 rotate them to 90.
					AppUtils.setRotationCompat(start, (orientation < 135 ? 270
							: 90));
					AppUtils.setRotationCompat(clear, (orientation < 135 ? 270
							: 90));
					AppUtils.setRotationCompat(delete, (orientation < 135 ? 270
							: 90));
					AppUtils.setRotationCompat(use, (orientation < 135 ? 270
							: 90));
					mLastRotation = orientation;
				}
			}
		}

	}

	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.start:
				// Disables both keep buttons before saving, so a second tap can't save twice.
				// finishWithResult turns them back on only when the save fails.
				start.setEnabled(false);
				use.setEnabled(false);
				onBtnNextClicked(v);
				break;
			case R.id.exit:
				onBtnRecaptureClicked(v);
				break;
			case R.id.view_use:
				start.setEnabled(false);
				use.setEnabled(false);
				onBtnConfirmClicked(v);
				break;
			case R.id.ivDelete:
				onClearClick(v);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// super.onKeyDown is skipped, so the hardware back key does not close the screen.
			// Leaving goes through the on-screen buttons, which each set a result.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
