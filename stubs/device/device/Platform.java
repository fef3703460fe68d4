package device;

import com.android.sdksandbox.flags.CustomFeatureFlags;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ComponentCaller;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TabHost;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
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
 * Intents cross between activities as parcelled copies, as between a phone's processes, and a result goes to the activity
 * (and embedded page) that asked for it under the request code it asked with. A started service is created on the main
 * thread soon after startService ({@link PhoneServices}).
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

	/** A copy of the intent as another process gets it (its extras unparcelled with the app's classes). */
	public static Intent parcelled(Intent intent) {
		if (intent == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			copy.setExtrasClassLoader(Platform.class.getClassLoader());
			return copy;
		} finally {
			parcel.recycle();
		}
	}

	/** Hands a result to the activity that asked for it, to its embedded page {@code who} (null: the activity itself). */
	public static void deliverResult(Activity to, String who, int requestCode, int resultCode, Intent data) {
		ReflectionHelpers.callInstanceMethod(to, "dispatchActivityResult", ClassParameter.from(String.class, who),
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
				ClassParameter.from(Intent.class, parcelled(data)), ClassParameter.from(ComponentCaller.class, null),
				ClassParameter.from(String.class, "ACTIVITY_RESULT"));
	}

	/**
	 * startService as on a phone: the service is created and started on the main thread soon after. Asked on the main
	 * thread, the next idle of its looper starts it; asked from another thread, that thread goes on once it has started.
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class PhoneServices extends ShadowContextImpl {
		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			ComponentName name = super.startService(service);
			CountDownLatch started = new CountDownLatch(1);
			new Handler(Looper.getMainLooper()).post(() -> {
				DeviceRun.startServices();
				started.countDown();
			});
			if (!Looper.getMainLooper().isCurrentThread()) {
				try {
					started.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			return name;
		}

		/** stopService as on a phone: the service is destroyed on the main thread soon after. */
		@Implementation
		@Override
		protected boolean stopService(Intent name) {
			boolean stopped = super.stopService(name);
			new Handler(Looper.getMainLooper()).post(() -> DeviceRun.stopService(name));
			return stopped;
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
