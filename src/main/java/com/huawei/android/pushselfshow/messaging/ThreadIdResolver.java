package com.huawei.android.pushselfshow.messaging;

import android.content.Context;

import com.huawei.android.pushselfshow.utils.LogUtil;

import java.lang.reflect.Method;

public class ThreadIdResolver {
	/**
	 * Calls the static getOrCreateThreadId(Context, String) of Telephony's nested Threads class by
	 * reflection. Returns -1 if that class is not found or any step throws.
	 */
	public static long resolveThreadId(Context context, String no) {

		try {
			Class telephony = Class.forName("android.provider.Telephony");
			Class cls = null;

			Class[] classes = telephony.getClasses();
			for (int i = 0; i < classes.length; i++) {
				// Nested class names look like "android.provider.Telephony$X", so this keeps "X".
				String query = classes[i].getName().substring(
						"android.provider.Telephony".length() + 1);
				LogUtil.info("PushSelfShowLog", "getOrCreateThreadId，query sonclass is  %s", query );
				if ("Threads".equals(query)) {
					cls = classes[i];
					break;
				}
			}
			if (cls != null) {
				Method method = cls.getMethod("getOrCreateThreadId",
						new Class[] { Context.class, String.class });
				method.setAccessible(true);
				// For a static method, invoke ignores the receiver argument. A null result throws
				// and yields -1.
				long thradId = Long.parseLong(
						method.invoke(telephony, new Object[] { context, no })
								.toString());
				LogUtil.info("PushSelfShowLog", "getOrCreateThreadId，the thradId is %s", thradId);
				return thradId;
			}
		} catch (Exception e1) {
			LogUtil.error("PushSelfShowLog", "getStaticFinalFiled failed,",e1 );
		}
		
		return -1; // 失败
	}
}
