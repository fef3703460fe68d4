/*
 * Shows an exit screen with two actions: leaving the app or logging out of the account. Each
 * action asks for confirmation. On OK it sets its own result code for the calling activity, clears
 * cached files through CacheCleanupTask and finishes. Cancel only closes the dialog.
 */
package com.talvifen.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.pn.R;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;

import java.io.File;

public class QPIExitActivity extends BaseFlingActivity {
	private TextView tvTitle = null;
	/**
	 * Distinct result codes let the caller tell an app exit apart from a logout.
	 */
	public static final int RESULT_EXIT_ACCOUNT = 0x195;
	public static final int RESULT_EXIT_APP = 0x914;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exit);
		initViews();
	}

	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.exit);
		Button rightBtn = (Button) findViewById(R.id.btnRight);
		rightBtn.setVisibility(View.INVISIBLE);
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	public void onExitAppClicked(View v) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage(R.string.ok_to_exit);
		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setResult(RESULT_EXIT_APP);
						new CacheCleanupTask().run();
						finish();
					}
				});
		ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		ad.create().show();
	}

	private final String UNLOCK = "unlock";
	
	/**
	 * Runs synchronously on the calling thread, because run() is called directly. It deletes the
	 * whole download directory, then only the plain files directly inside FILE_DIR whose
	 * lowercased path contains UNLOCK; subdirectories are left alone.
	 */
	private class CacheCleanupTask implements Runnable {
		@Override
		public void run() {
			String path = AppConstants.FILE_DOWNLOAD_DIR;
			AppUtils.deleteRecursively(new File(path));
			File dir = new File(AppConstants.FILE_DIR);
			if (dir.exists()) {
				for (File file : dir.listFiles()) {
					if (file.isFile() && file.getPath().toLowerCase().contains(UNLOCK)) {
						file.delete();
					}
				}
			}
		}
	}

	public void onLogoutClicked(View v) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage(R.string.ok_to_exit_account);
		ad.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setResult(RESULT_EXIT_ACCOUNT);
						new CacheCleanupTask().run();
						finish();
					}
				});
		ad.setNegativeButton(R.string.cancel, 
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		ad.create().show();
	}
}
