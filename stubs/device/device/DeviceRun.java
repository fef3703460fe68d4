package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.text.method.NumberKeyListener;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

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
		Platform.PhoneTabHost.class, Platform.PhoneTabSpec.class, Platform.PhoneServices.class, PhoneCamera.class, PhoneSurfaceView.class,
		PhoneWebView.class, PhoneSurfaceView.Video.class, PhoneMicrophone.class })
public class DeviceRun {

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/** For each opened activity, who asked for it: the activity, its embedded page ("who", null for none), the request code. */
	private final Deque<Request> requests = new ArrayDeque<>();
	/** The services created, one instance each, by class. */
	private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private static int startIds;
	private final Screen screen = new Screen();
	private boolean platformSet;
	/** What the top window was last drawn into; kept while the window keeps its size, as wait draws a frame each 100 ms. */
	private Bitmap frame;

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
			} catch (Screen.NotShown e) {
				System.out.println("  " + e.getMessage());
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
			// a number field's keyboard offers only what its key listener, an input filter, accepts (null: all of it)
			EditText field = (EditText) find(w[1]);
			CharSequence typed = w.length > 2 ? w[2] : "";
			CharSequence kept = field.getKeyListener() instanceof NumberKeyListener
					? ((NumberKeyListener) field.getKeyListener()).filter(typed, 0, typed.length(), field.getText(), 0, field.length()) : null;
			field.setText(kept != null ? kept : typed);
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
			String[] at = w[2].split("\\s+", 2);
			screen.item(find(w[1]), Integer.parseInt(at[0]), at.length > 1 ? at[1] : null);
			break;
		case "back":
			if (!Phone.back()) {
				screen.back(top());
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
				if (!stack.isEmpty()) {
					draw(); // a frame, as a phone draws its window: what slides or scrolls on drawing (a drawer) moves
				}
				follow();
			} while (System.currentTimeMillis() < until);
			break;
		case "screen":
			break;
		case "scan": case "face": case "pick": case "broadcast":
			Phone.step(line);
			break;
		case "shot":
			Bitmap bitmap = draw();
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
		start(new Intent(main).setComponent(new ComponentName(info.packageName, info.name)), null, -1);
	}

	/** Closes every activity, newest first, as a phone does when the user leaves the app and it is closed; its data stays. */
	private void closeAll() {
		for (boolean resumed = true; !stack.isEmpty(); resumed = false) {
			ActivityController<? extends Activity> done = stack.pop();
			requests.pop();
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
	private void start(Intent intent, Activity by, int requestCode) throws Exception {
		Request request = new Request(by, Platform.startedByChild(intent), requestCode);
		intent = Platform.parcelled(intent);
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
		requests.push(request);
	}

	/** Follows the activities that the last step started and finished. */
	private void follow() throws Exception {
		startServices();
		for (int guard = 0; guard < 20 && !stack.isEmpty(); guard++) {
			// Robolectric hands the started activities newest first; a phone opens them in the order they were started
			Activity by = top();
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
					start(next.intent, by, next.requestCode);
				} else {
					Phone.started(by, next);
				}
			}
			if (!started.isEmpty()) {
				continue;
			}
			if (top().isFinishing()) {
				ActivityController<? extends Activity> done = stack.pop();
				Request request = requests.pop();
				ShadowActivity doneShadow = shadowOf(done.get());
				done.pause().stop().destroy();
				if (stack.isEmpty()) {
					System.out.println("  the app has closed");
					return;
				}
				if (request.code >= 0 && request.by != null && !request.by.isDestroyed()) {
					if (request.who != null) {
						// asked for by an embedded page: the parent routes it to that page, as on a phone
						System.out.println("  result " + doneShadow.getResultCode() + " for request " + request.code + " goes to the embedded page " + request.who);
					}
					Platform.deliverResult(request.by, request.who, request.code, doneShadow.getResultCode(), doneShadow.getResultIntent());
				}
				stack.peek().restart().start().resume();
				continue;
			}
			return;
		}
	}

	/** Creates the services the app asked for since, each once (a service started again gets onStartCommand again). */
	static void startServices() {
		for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			startService(service);
		}
	}

	/** Destroys the service the app stopped: started again, it is created anew. */
	static void stopService(Intent intent) {
		ServiceController<? extends Service> running = intent.getComponent() == null ? null
				: services.remove(intent.getComponent().getClassName());
		if (running != null) {
			System.out.println("  service stopped: " + intent.getComponent().getClassName());
			running.destroy();
		}
	}

	@SuppressWarnings("unchecked")
	private static void startService(Intent intent) {
		if (intent.getComponent() == null) {
			return;
		}
		String name = intent.getComponent().getClassName();
		try {
			ServiceController<? extends Service> running = services.get(name);
			if (running != null && !shadowOf(running.get()).isStoppedBySelf()) {
				running.withIntent(Platform.parcelled(intent)).startCommand(0, ++startIds);
				System.out.println("  service started again: " + name);
				return;
			}
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
			services.put(name, Robolectric.buildService(cls, Platform.parcelled(intent)).create().startCommand(0, ++startIds));
			System.out.println("  service started: " + cls.getName());
		} catch (ClassNotFoundException e) {
			System.out.println("  " + name + " is not in the build yet");
		} catch (RuntimeException e) {
			System.out.println("  service " + name + " failed: " + e);
		}
		// the activity manager reports the running services
		List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
		for (ServiceController<? extends Service> s : services.values()) {
			if (!shadowOf(s.get()).isStoppedBySelf()) {
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = new ComponentName(s.get(), s.get().getClass());
				info.pid = Process.myPid();
				info.uid = Process.myUid();
				info.process = s.get().getApplicationInfo().processName;
				info.started = true;
				infos.add(info);
			}
		}
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
	}

	private Bitmap draw() {
		View root = top().getWindow().getDecorView().getRootView();
		int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
		if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
			frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		frame.eraseColor(Color.TRANSPARENT);
		root.draw(new Canvas(frame));
		return frame;
	}

	private Activity top() {
		if (stack.isEmpty()) {
			throw new IllegalStateException("no activity: launch first");
		}
		return stack.peek().get();
	}

	private static final class Request {
		final Activity by;
		final String who;
		final int code;

		Request(Activity by, String who, int code) {
			this.by = by;
			this.who = who;
			this.code = code;
		}
	}

	private View find(String key) {
		return screen.find(stack.isEmpty() ? null : top(), key);
	}

	private void print() {
		screen.print(stack.isEmpty() ? null : top());
	}
}
