package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * What the phone itself does for the driver (stubs/device/device/DeviceRun.java), naming no screen of the app: the
 * user has allowed the app's permissions in the phone's settings; the phone has a back and a front camera
 * ({@link PhoneCamera}); while an app activity is in front, the activity manager reports the app's task and process as
 * in front; a picture, file or media request the app sends to the system opens the phone's chooser, which the step
 * {@code pick FILE} answers as a gallery does (FILE copied into the phone's storage, handed back as a media store
 * content URI that this class's media provider serves) and the back key cancels; {@code scan TEXT} holds TEXT as a QR
 * code in front of the back camera, {@code face} a face in front of the front camera; {@code broadcast ACTION
 * [key=value ...]} sends a system broadcast; the app's data folder answers at /data/data/PACKAGE; the phone's media
 * player ({@link PhonePlayer}) plays what it can read. No app logic.
 */
public final class Phone {

	private static Activity chooserFor;
	private static ShadowActivity.IntentForResult chooser;
	private static final List<Activity> task = new ArrayList<>();

	private Phone() {
	}

	public static void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		if (asked != null) {
			shadowOf(app).grantPermissions(asked);
		}
		PhoneCamera.fit();
		PhonePlayer.fit();
		dataFolder(app);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(Phone::foreground);
	}

	/**
	 * The app's data folder (Robolectric's, where its databases, preferences and files are) also answers at
	 * /data/data/PACKAGE, as on a phone, where that path names the app's data folder: a link made where the user running
	 * the phone may make one (root may; else a folder /data/data writable by that user).
	 */
	private static void dataFolder(Application app) {
		Path link = Paths.get("/data/data", app.getPackageName());
		try {
			Files.createDirectories(link.getParent());
			if (Files.isSymbolicLink(link)) {
				Files.delete(link);
			}
			Files.createSymbolicLink(link, app.getDataDir().toPath());
		} catch (IOException | SecurityException e) {
			System.out.println("  the app's data folder is not at " + link + ": " + e);
		}
	}

	/** Keeps the activity manager's view of the app's task: its live activities, the resumed one in front. */
	private static void foreground(Activity activity, Stage stage) {
		if (activity.getParent() != null) {
			return;
		}
		if (stage == Stage.CREATED && !task.contains(activity)) {
			task.add(activity);
		} else if (stage == Stage.DESTROYED) {
			task.remove(activity);
		}
		ActivityManager am = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		if (stage == Stage.RESUMED) {
			ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
			info.topActivity = activity.getComponentName();
			info.baseActivity = task.isEmpty() ? info.topActivity : task.get(0).getComponentName();
			info.numActivities = task.size();
			shadowOf(am).setTasks(Collections.singletonList(info));
			process(am, activity, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		} else if (stage == Stage.STOPPED || stage == Stage.DESTROYED) {
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (!tasks.isEmpty() && activity.getComponentName().equals(tasks.get(0).topActivity) && !activity.isChangingConfigurations()) {
				shadowOf(am).setTasks(Collections.emptyList());
				process(am, activity, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
			}
		}
	}

	private static void process(ActivityManager am, Activity activity, int importance) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
				activity.getApplicationInfo().processName, Process.myPid(), new String[] {activity.getPackageName()});
		info.uid = Process.myUid();
		info.importance = importance;
		shadowOf(am).setProcesses(Collections.singletonList(info));
	}

	/** An activity the app started that names no component: a chooser of the phone opens for a pick, else nothing answers. */
	public static void started(Activity requester, ShadowActivity.IntentForResult started) {
		Intent intent = started.intent;
		if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		String action = intent.getAction();
		if (started.requestCode >= 0 && (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)
				|| Intent.ACTION_OPEN_DOCUMENT.equals(action))) {
			chooserFor = requester;
			chooser = started;
			System.out.println("  the phone's chooser is open (" + action + ", " + (intent.getType() != null ? intent.getType() : "*/*")
					+ "): pick FILE answers it");
		} else {
			System.out.println("  no app on this phone answers " + intent);
		}
	}

	public static void step(String line) throws Exception {
		String[] w = line.split("\\s+", 2);
		String arg = w.length > 1 ? w[1].trim() : "";
		switch (w[0]) {
		case "scan":
			PhoneCamera.showCode(arg);
			break;
		case "face":
			PhoneCamera.showFace();
			break;
		case "pick":
			pick(arg);
			break;
		case "broadcast":
			broadcast(arg.split("\\s+"));
			break;
		default:
			throw new IllegalArgumentException(w[0]);
		}
	}

	private static void pick(String path) throws IOException {
		if (chooser == null) {
			throw new IllegalStateException("no chooser is open");
		}
		File file = new File(path);
		if (!file.isFile()) {
			throw new FileNotFoundException(path);
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		String folder = type == null ? Environment.DIRECTORY_DOWNLOADS : type.startsWith("image/") ? Environment.DIRECTORY_PICTURES
				: type.startsWith("video/") ? Environment.DIRECTORY_MOVIES : type.startsWith("audio/") ? Environment.DIRECTORY_MUSIC
				: Environment.DIRECTORY_DOWNLOADS;
		File dir = Environment.getExternalStoragePublicDirectory(folder);
		dir.mkdirs();
		File copy = new File(dir, file.getName());
		Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Uri uri = Media.add(copy);
		Intent result = new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		System.out.println("  picked " + copy + " as " + uri);
		answer(Activity.RESULT_OK, result);
	}

	/** The back key while the chooser is open closes it: the app gets RESULT_CANCELED. False when no chooser is open. */
	public static boolean back() {
		if (chooser == null) {
			return false;
		}
		System.out.println("  the chooser is closed: the app gets RESULT_CANCELED");
		answer(Activity.RESULT_CANCELED, null);
		return true;
	}

	private static void answer(int resultCode, Intent result) {
		Activity requester = chooserFor;
		ShadowActivity.IntentForResult answered = chooser;
		chooserFor = null;
		chooser = null;
		Platform.deliverResult(requester, Platform.startedByChild(answered.intent), answered.requestCode, resultCode, result);
	}

	private static void broadcast(String[] words) {
		Intent intent = new Intent(words[0]);
		for (int i = 1; i < words.length; i++) {
			String[] kv = words[i].split("=", 2);
			String value = kv.length > 1 ? kv[1] : "";
			if (value.matches("-?\\d{1,9}")) {
				intent.putExtra(kv[0], Integer.parseInt(value));
			} else if (value.matches("-?\\d+")) {
				intent.putExtra(kv[0], Long.parseLong(value));
			} else if (value.equals("true") || value.equals("false")) {
				intent.putExtra(kv[0], Boolean.parseBoolean(value));
			} else {
				intent.putExtra(kv[0], value);
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
			System.out.println("  received by " + receiver.getClass().getName());
		}
		app.sendBroadcast(intent);
	}

	/** The phone's media store: the files a pick put into storage, by id, with their path (_data), name, size and type. */
	public static class Media extends ContentProvider {
		private static final List<File> FILES = new ArrayList<>();

		static synchronized Uri add(File file) {
			FILES.add(file);
			return Uri.parse("content://" + MediaStore.AUTHORITY + "/external/file/" + FILES.size());
		}

		private static synchronized File file(Uri uri) throws FileNotFoundException {
			try {
				return FILES.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
			} catch (RuntimeException e) {
				throw new FileNotFoundException(uri.toString());
			}
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			File file;
			try {
				file = file(uri);
			} catch (FileNotFoundException e) {
				return null;
			}
			String[] columns = projection != null ? projection : new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
					MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE};
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				switch (columns[i]) {
				case MediaStore.MediaColumns._ID:
					row[i] = Long.parseLong(uri.getLastPathSegment());
					break;
				case MediaStore.MediaColumns.DATA:
					row[i] = file.getAbsolutePath();
					break;
				case MediaStore.MediaColumns.DISPLAY_NAME:
					row[i] = file.getName();
					break;
				case MediaStore.MediaColumns.SIZE:
					row[i] = file.length();
					break;
				case MediaStore.MediaColumns.MIME_TYPE:
					row[i] = getType(uri);
					break;
				default:
					row[i] = null;
				}
			}
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			try {
				return URLConnection.guessContentTypeFromName(file(uri).getName());
			} catch (FileNotFoundException e) {
				return null;
			}
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
