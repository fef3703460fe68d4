/*
 * Shows the given text in a long-duration toast for the given context.
 */
package com.talvifen.model2;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	private static long lastClickTime;

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
