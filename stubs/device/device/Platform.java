package device;

import com.android.sdksandbox.flags.CustomFeatureFlags;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric stand-in settings of the phone that are no app logic. Android 15's ActivityThread asks, for each
 * activity started inside another one (LocalActivityManager: TabActivity tabs, ActivityGroup pages), whether it is an
 * SDK-sandbox activity, through a system context that Robolectric's ActivityThread does not have; on a phone no app
 * activity is one. Turning that platform flag off lets such child activities start as they do on a phone.
 */
public final class Platform {

	private Platform() {
	}

	public static void allowChildActivities() {
		final FeatureFlagsImpl defaults = new FeatureFlagsImpl();
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", new CustomFeatureFlags(
				(name, flag) -> !Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT.equals(name) && flag.test(defaults)));
	}
}
