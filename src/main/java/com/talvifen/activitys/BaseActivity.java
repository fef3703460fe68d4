package com.talvifen.activitys;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

/**
 * Base of the app's screens: a short toast, logging the current user out after the server
 * rejected the login, the close step that TaskSubmitter calls, and the title bar's back button that
 * layouts name in android:onClick. The right button's onBtnRightClicked stays with the screens
 * that have one (CurrentManActivity's declares a checked exception, so no base method exists).
 */
public class BaseActivity extends IocActivity {

	/** The app's preferences file (QPIApplication.sharedPreferencesName). */
	private static final String PREFS_NAME = "user_info";
	/** QPIPhoneProvider.USERS_URI. */
	private static final Uri USERS_URI = Uri
			.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_users");

	private Toast mToast;

	public void showToast(String text) {
		if (mToast == null) {
			mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(text);
		}
		mToast.show();
	}

	/**
	 * Marks the current user's row logged out and turns auto-login off, so the next start asks
	 * for the password again. Callers then finish with result 405.
	 */
	public void logout() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		ContentValues values = new ContentValues();
		values.put("loginStatus", "0");
		getContentResolver().update(USERS_URI, values, "userId=?",
				new String[] { prefs.getString("userId", "") });
		prefs.edit().putBoolean("autoLoginStatus", false).commit();
	}

	/** Closes the screen after TaskSubmitter has stored the result; screens override it. */
	public void closeActivity() {
		finish();
	}

	public void onBtnBackClicked(View view) {
		finish();
	}
}
