package org.jivesoftware.smack;

import android.content.Context;

/**
 * Stand-in for aSmack 4.0's SmackAndroid (Android set-up of DNS and SASL), which no registry serves.
 * On the JVM host smack-core 4.0.7 needs no such set-up, so init only hands back the instance.
 */
public final class SmackAndroid {

	private static SmackAndroid instance;

	private SmackAndroid() {
	}

	public static synchronized SmackAndroid init(Context context) {
		if (instance == null) {
			instance = new SmackAndroid();
		}
		return instance;
	}
}
