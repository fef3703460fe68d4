package device;

import com.android.sdksandbox.flags.CustomFeatureFlags;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Environment;

import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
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
}
