package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone's stand-in: runs the app in Robolectric from the manifest's launcher activity and drives it from a plain text
 * file of steps (system property {@code steps}), printing what the screen shows after each step. It holds no app logic
 * and names no screen of the app. Steps: launch, restart, type ID TEXT, click ID-or-TEXT, longclick ID-or-TEXT,
 * press ID-or-TEXT, release ID-or-TEXT, item LISTID POS, back, menu, wait SECONDS, screen, shot FILE.png, and the
 * phone's own (see {@link Phone}): scan TEXT, face, pick FILE, broadcast ACTION [key=value …].
 * Views are found and shown by {@link Screen} (dialogs, popups, toasts, embedded pages, the rows of lists).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Platform.PhoneActivity.class, Platform.PhoneActivityGroup.class, Platform.PhoneTabActivity.class,
		Platform.PhoneTabHost.class, Platform.PhoneTabSpec.class, PhoneCamera.class, PhoneSurfaceView.class })
public class DeviceRun {

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<Integer> requestCodes = new ArrayDeque<>();
	/** For each opened activity, the embedded page of the activity below that asked for it ("" for none). */
	private final Deque<String> requesters = new ArrayDeque<>();
	private final Screen screen = new Screen();
	private boolean platformSet;

	@Test
	public void run() throws Exception {
		String steps = System.getProperty("steps");
		List<String> lines = steps == null ? List.of("launch", "wait 3") : Files.readAllLines(new File(steps).toPath(), StandardCharsets.UTF_8);
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			try {
				step(line);
			} catch (Throwable e) {
				System.out.println("  step failed: " + e);
				e.printStackTrace(System.out);
			}
			follow();
			print();
		}
	}

	private void step(String line) throws Exception {
		String[] w = line.split("\\s+", 3);
		switch (w[0]) {
		case "launch":
			launch();
			break;
		case "restart":
			closeAll();
			launch();
			break;
		case "type":
			((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
			break;
		case "click":
			screen.click(find(line.substring(6).trim()));
			break;
		case "longclick":
			screen.longClick(find(line.substring(10).trim()));
			break;
		case "press":
			screen.touch(find(line.substring(6).trim()), MotionEvent.ACTION_DOWN);
			break;
		case "release":
			screen.touch(find(line.substring(8).trim()), MotionEvent.ACTION_UP);
			break;
		case "item":
			screen.item(find(w[1]), Integer.parseInt(w[2]));
			break;
		case "back":
			if (!screen.back(top())) {
				top().onBackPressed();
			}
			break;
		case "menu":
			Menu menu = shadowOf(top()).getOptionsMenu();
			if (menu == null) {
				top().openOptionsMenu();
				menu = shadowOf(top()).getOptionsMenu();
			}
			for (int i = 0; menu != null && i < menu.size(); i++) {
				System.out.println("  menu item: " + menu.getItem(i).getTitle());
			}
			break;
		case "wait":
			long until = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
			do {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				follow();
			} while (System.currentTimeMillis() < until);
			break;
		case "screen":
			break;
		case "scan": case "face": case "pick": case "broadcast":
			Phone.step(line);
			break;
		case "shot":
			View root = top().getWindow().getDecorView().getRootView();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(w[1])) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  saved " + w[1]);
			break;
		default:
			System.out.println("  unknown step");
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void launch() throws Exception {
		if (!platformSet) {
			platformSet = true;
			Platform.allowChildActivities();
			Platform.attachChildActivities();
			Platform.fitCameraAndSilence();
			Phone.start();
		}
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = pm.queryIntentActivities(main, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("the manifest names no launcher activity");
		}
		ActivityInfo info = found.get(0).activityInfo;
		start(new Intent(main).setComponent(new ComponentName(info.packageName, info.name)), -1);
	}

	/** Closes every activity, newest first, as a phone does when the user leaves the app and it is closed; its data stays. */
	private void closeAll() {
		for (boolean resumed = true; !stack.isEmpty(); resumed = false) {
			ActivityController<? extends Activity> done = stack.pop();
			requestCodes.pop();
			requesters.pop();
			try {
				done.get().finish();
				(resumed ? done.pause().stop() : done).destroy();
			} catch (RuntimeException e) {
				System.out.println("  " + done.get().getClass().getName() + " did not close: " + e);
			}
			shadowOf(Looper.getMainLooper()).idle();
			while (shadowOf(done.get()).getNextStartedActivityForResult() != null) {
				// what the closing activities start is not followed
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, int requestCode) throws Exception {
		String requester = Platform.startedByChild(intent) != null ? Platform.startedByChild(intent) : "";
		String name = intent.getComponent().getClassName();
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			System.out.println("  " + name + " is not in the build yet (left out by pom.xml's excludes list)");
			return;
		}
		if (!stack.isEmpty()) {
			stack.peek().pause().stop();
		}
		ActivityController<? extends Activity> next;
		try {
			next = Robolectric.buildActivity(cls, intent).setup();
		} catch (RuntimeException e) {
			System.out.println("  " + name + " did not open: " + e);
			e.printStackTrace(System.out);
			if (!stack.isEmpty()) {
				stack.peek().restart().start().resume();
			}
			return;
		}
		stack.push(next);
		requestCodes.push(requestCode);
		requesters.push(requester);
	}

	/** Follows the activities that the last step started and finished. */
	private void follow() throws Exception {
		for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			startService(service);
		}
		for (int guard = 0; guard < 20 && !stack.isEmpty(); guard++) {
			// Robolectric hands the started activities newest first; a phone opens them in the order they were started
			List<ShadowActivity.IntentForResult> started = new ArrayList<>();
			for (ShadowActivity.IntentForResult next; (next = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
				started.add(0, next);
			}
			for (ShadowActivity.IntentForResult next : started) {
				ResolveInfo answer = next.intent.getComponent() == null ? RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next.intent, 0) : null;
				if (answer != null && answer.activityInfo != null && answer.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
					next.intent.setComponent(new ComponentName(answer.activityInfo.packageName, answer.activityInfo.name));
				}
				if (next.intent.getComponent() != null) {
					start(next.intent, next.requestCode);
				} else {
					Phone.started(top(), next);
				}
			}
			if (!started.isEmpty()) {
				continue;
			}
			if (top().isFinishing()) {
				ActivityController<? extends Activity> done = stack.pop();
				int requestCode = requestCodes.pop();
				String requester = requesters.pop();
				ShadowActivity doneShadow = shadowOf(done.get());
				done.pause().stop().destroy();
				if (stack.isEmpty()) {
					System.out.println("  the app has closed");
					return;
				}
				if (requestCode >= 0 && !requester.isEmpty()) {
					// asked for by an embedded page: the parent routes it to that page, as on a phone
					System.out.println("  result " + doneShadow.getResultCode() + " for request " + requestCode + " goes to the embedded page " + requester);
					ReflectionHelpers.callInstanceMethod(top(), "dispatchActivityResult", ClassParameter.from(String.class, requester),
							ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, doneShadow.getResultCode()),
							ClassParameter.from(Intent.class, doneShadow.getResultIntent()), ClassParameter.from(ComponentCaller.class, null),
							ClassParameter.from(String.class, "ACTIVITY_RESULT"));
				} else if (requestCode >= 0) {
					shadowOf(top()).receiveResult(done.getIntent(), doneShadow.getResultCode(), doneShadow.getResultIntent());
				}
				stack.peek().restart().start().resume();
				continue;
			}
			return;
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		if (intent.getComponent() == null) {
			return;
		}
		try {
			Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			System.out.println("  service started: " + cls.getName());
		} catch (ClassNotFoundException e) {
			System.out.println("  " + intent.getComponent().getClassName() + " is not in the build yet");
		} catch (RuntimeException e) {
			System.out.println("  service " + intent.getComponent().getClassName() + " failed: " + e);
		}
	}

	private Activity top() {
		if (stack.isEmpty()) {
			throw new IllegalStateException("no activity: launch first");
		}
		return stack.peek().get();
	}

	private View find(String key) {
		return screen.find(stack.isEmpty() ? null : top(), key);
	}

	private void print() {
		screen.print(stack.isEmpty() ? null : top());
	}
}
