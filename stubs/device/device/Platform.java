package device;

import com.android.sdksandbox.flags.CustomFeatureFlags;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TabHost;

import java.util.Map;
import java.util.WeakHashMap;

import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Robolectric stand-in settings of the phone that are no app logic. Android 15's ActivityThread asks, for each
 * activity started inside another one (LocalActivityManager: TabActivity tabs, ActivityGroup pages), whether it is an
 * SDK-sandbox activity, through a system context that Robolectric's ActivityThread does not have; on a phone no app
 * activity is one. Turning that platform flag off lets such child activities start as they do on a phone.
 * The shadows below (named in DeviceRun's {@code @Config}) put back the platform's own TabHost, TabActivity and ActivityGroup
 * code, which Robolectric's shadows replace (its TabHost starts no tab activity, its TabActivity hands out a TabHost of its
 * own outside the layout), and note which embedded page asked for an activity, so that its result is routed back to it.
 */
public final class Platform {

	private Platform() {
	}

	public static void allowChildActivities() {
		final FeatureFlagsImpl defaults = new FeatureFlagsImpl();
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", new CustomFeatureFlags(
				(name, flag) -> !Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT.equals(name) && flag.test(defaults)));
	}

	/**
	 * Robolectric's ShadowActivity answers getParent() from its own field, so a page that an ActivityGroup or a TabActivity
	 * starts through LocalActivityManager would see no parent, as it does on a phone: hand it the parent that
	 * Activity.attach stored, before its onCreate.
	 */
	public static void attachChildActivities() {
		ActivityLifecycleCallback parentOf = (Activity activity, Stage stage) -> {
			Activity parent = ReflectionHelpers.getField(activity, "mParent");
			if (stage == Stage.PRE_ON_CREATE && parent != null) {
				Shadows.shadowOf(activity).setParent(parent);
			}
		};
		ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(parentOf);
	}

	/** The phone has a back camera and mounted storage, and its ringer is silent (Robolectric plays no sound files). */
	public static void fitCameraAndSilence() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}

	/** The embedded id ("who") of the child page that started each intent through its parent (Intent keys compare by identity). */
	private static final Map<Intent, String> startedByChild = new WeakHashMap<>();

	/** The embedded page (its id in the parent's LocalActivityManager) that started this intent, or null. */
	public static String startedByChild(Intent intent) {
		synchronized (startedByChild) {
			return startedByChild.get(intent);
		}
	}

	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options);
	}

	/** Robolectric's activity, which also notes the child page behind a start, as the platform does with mEmbeddedID. */
	@Implements(Activity.class)
	public static class PhoneActivity extends ShadowActivity {
		@Implementation
		protected void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
			synchronized (startedByChild) {
				startedByChild.put(intent, ReflectionHelpers.getField(child, "mEmbeddedID"));
			}
			Reflector.reflector(ActivityDirect.class, realActivity)
					.startActivityFromChild(child, intent, requestCode, options);
		}

		/** An embedded page that finishes asks its parent to finish, as on a phone (Activity.finishFromChild). */
		@Implementation
		@Override
		protected void finish() {
			Activity parent = ReflectionHelpers.getField(realActivity, "mParent");
			if (parent != null) {
				parent.finishFromChild(realActivity);
			} else {
				super.finish();
			}
		}
	}

	/** ActivityGroup as on a phone: its current activity is the LocalActivityManager's. */
	@Implements(ActivityGroup.class)
	public static class PhoneActivityGroup extends PhoneActivity {
	}

	/** TabActivity as on a phone: its TabHost is the one in its layout. */
	@Implements(TabActivity.class)
	public static class PhoneTabActivity extends PhoneActivityGroup {
	}

	/** TabHost as on a phone: a tab's intent starts its activity in the LocalActivityManager and shows its window. */
	@Implements(TabHost.class)
	public static class PhoneTabHost extends ShadowViewGroup {
	}

	/** A tab's spec as on a phone: its indicator and content (here the tab's intent) are the platform's own. */
	@Implements(TabHost.TabSpec.class)
	public static class PhoneTabSpec {
	}
}
