package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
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

/**
 * The phone's stand-in: runs the app in Robolectric from the manifest's launcher activity and drives it from a plain text
 * file of steps (system property {@code steps}), printing what the screen shows after each step. It holds no app logic
 * and names no screen of the app. Steps: launch, type ID TEXT, click ID-or-TEXT, item LISTID POS, back, menu,
 * wait SECONDS, screen, shot FILE.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhoneCamera.class, PhoneSurfaceView.class})
public class DeviceRun {

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<Integer> requestCodes = new ArrayDeque<>();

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
		case "type":
			((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
			break;
		case "click":
			View v = find(line.substring(6).trim());
			if (!v.performClick() && v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int pos = list.getPositionForView(v);
				list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
			}
			break;
		case "item":
			AdapterView<?> list = (AdapterView<?>) find(w[1]);
			int pos = Integer.parseInt(w[2]);
			View child = list.getChildAt(pos - list.getFirstVisiblePosition());
			list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
			break;
		case "back":
			top().onBackPressed();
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
		Platform.allowChildActivities();
		Platform.attachChildActivities();
		Platform.fitCameraAndSilence();
		Phone.start();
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

	@SuppressWarnings("unchecked")
	private void start(Intent intent, int requestCode) throws Exception {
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
	}

	/** Follows the activities that the last step started and finished. */
	private void follow() throws Exception {
		for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			startService(service);
		}
		for (int guard = 0; guard < 20 && !stack.isEmpty(); guard++) {
			ShadowActivity shadow = shadowOf(top());
			ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null) {
				start(next.intent, next.requestCode);
				continue;
			} else if (next != null) {
				Phone.started(top(), next);
				continue;
			}
			if (top().isFinishing()) {
				ActivityController<? extends Activity> done = stack.pop();
				int requestCode = requestCodes.pop();
				ShadowActivity doneShadow = shadowOf(done.get());
				done.pause().stop().destroy();
				if (stack.isEmpty()) {
					System.out.println("  the app has closed");
					return;
				}
				if (requestCode >= 0) {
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
		View root = top().getWindow().getDecorView();
		int id = top().getResources().getIdentifier(key, "id", top().getPackageName());
		View v = id != 0 ? root.findViewById(id) : null;
		if (v == null) {
			v = findText(root, key);
		}
		if (v == null) {
			throw new IllegalArgumentException("no visible view with id or text '" + key + "'");
		}
		return v;
	}

	private View findText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void print() {
		if (stack.isEmpty()) {
			return;
		}
		System.out.println("  screen: " + top().getClass().getName());
		print(top().getWindow().getDecorView(), "    ");
	}

	private void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = "";
		if (v.getId() != View.NO_ID) {
			try {
				id = " #" + v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException e) {
				id = " #" + v.getId();
			}
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\""
				: v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null ? " (" + ((AdapterView<?>) v).getCount() + " items)" : "";
		if (!id.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + v.getClass().getSimpleName() + id + text);
		}
		if (v instanceof AdapterView && ((AdapterView<?>) v).getChildCount() == 0 && ((AdapterView<?>) v).getAdapter() != null) {
			// not laid out on this host: show the rows the adapter makes, as the list would
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < Math.min(list.getCount(), 30); i++) {
				System.out.println(indent + "  [" + i + "]");
				print(list.getAdapter().getView(i, null, list), indent + "    ");
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
