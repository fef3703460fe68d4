/*
 * Static wrappers around android.util.Log that write only while the public isDebug flag is true,
 * so setting it to false silences every method. The level methods use the fixed tag
 * PropertyNotice, while the tagged variants take a tag from the caller or a class name.
 */
package com.selnedor.util;

import android.util.Log;

public class NoticeLogger {
	private static final String TAG = "PropertyNotice";

	public static boolean isDebug = true;

	public static void info(String info) {
		if (isDebug)
			Log.i(TAG, info);
	}

	public static void debug(String info) {
		if (isDebug)
			Log.d(TAG, info);
	}

	public static void error(String info) {
		if (isDebug)
			Log.e(TAG, info);
	}

	public static void verbose(String info) {
		if (isDebug)
			Log.v(TAG, info);
	}

	public static void warn(String info) {
		if (isDebug)
			Log.w(TAG, info);
	}

	public static void infoForClass(Class<?> tagClass,
			String info) {
		if (isDebug)
			Log.i(tagClass.getName(), info);
	}
	
	public static void infoWithTag(String tag,
			String info) {
		if (isDebug)
			Log.i(tag, info);
	}
	
	public static void infoWithTagAlt(String tag,
			String info) {
		if (isDebug)
			Log.i(tag, info);
	}
	
	public static void infoWithTagLast(String tag,
			String info) {
		if (isDebug)
			Log.i(tag, info);
	}
}
