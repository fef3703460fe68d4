package com.talvifen.maintain;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * ActivityGroup hubs (QPIMaintainActivity) start their tabs through LocalActivityManager →
 * ActivityThread.startActivityNow, which on SDK 35 asks the package manager for the SDK sandbox package;
 * Robolectric's package manager proxy does not answer that. No tab is a sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
