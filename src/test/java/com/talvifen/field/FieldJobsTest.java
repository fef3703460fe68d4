package com.talvifen.field;

import static com.talvifen.JobsFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvifen.JobsFixture;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.data.net.DataSyncTask;
import com.talvifen.attendance.iflytek.FaceVerifyActivity;
import com.talvifen.attendance.ui.GeoFenceManager;
import com.talvifen.attendance.ui.QPISignInActivity;
import com.talvifen.mqtt.MqttManager;
import com.baidu.mapapi.model.LatLng;
import com.talvifen.leave.ui.QPILeaveRequestActivity;
import com.talvifen.leave.ui.QPILeaveRequestListActivity;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.equipment.sync.InspectSyncTool;
import com.talvifen.maintain.ShadowSdkSandboxActivityAuthority;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.security.ui.PatrolListActivity;
import com.talvifen.security.ui.SafeFormActivity;
import com.talvifen.security.ui.SafeHomeActivity;
import com.talvifen.security.ui.SafeMainActivity;
import com.talvifen.security.ui.SafeTaskActivity;

import device.PhoneCamera;
import device.PhoneSurfaceView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import qpistub.Main;
import qpistub.Server;
import qpistub.Store;

/**
 * Security patrol, attendance, leave and the camera against stubs/server (user demo, id 1001): the scanner hands a
 * decoded code back to its caller, the patrol dashboard shows the server's figures, the patrol workspace lists the
 * synced patrol task and a scanned device opens its form, the clock screen signs in, a
 * move is published over MQTT, and the leave list sends a request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QPIApplication.class, shadows = ShadowSdkSandboxActivityAuthority.class)
public class FieldJobsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = JobsFixture.signIn("1001", "demo", "Demo Inspector", null);
	}

	@Test
	@Config(shadows = {PhoneCamera.class, PhoneSurfaceView.class})
	public void scannerReturnsTheDecodedCodeToItsCaller() throws Exception {
		// a silent phone: the scanner does not beep
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// the QR code of patrol point CP1 held in front of the phone's back camera
		PhoneCamera.fit();
		PhoneCamera.showCode("CP1@08");
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		idleUntil(scanner::isFinishing);
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals("CP1@08", shadowOf(scanner).getResultIntent().getStringExtra("barcoderesult"));
	}

	@Test
	public void patrolDashboardShowsTheServersFigures() throws Exception {
		SafeHomeActivity home = Robolectric.buildActivity(SafeHomeActivity.class).setup().get();
		TextView amount = home.findViewById(R.id.tv_the_amount_of_current_mounth);
		TextView patrols = home.findViewById(R.id.tv_task_pool);
		String before = amount.getText().toString();
		idleUntil(() -> !before.equals(amount.getText().toString()) && patrols.getText().toString().startsWith("("));
		// demo's tasks in the server's store (data.json: IT1, IT2 and the security patrol IT5, lpCategory 4); the task pool
		// counts the free patrol tasks (none in data.json: demo's IT5 is not in the pool)
		assertEquals(String.valueOf(count("tasks", "userId", "1001", null, null)), amount.getText().toString());
		assertEquals("(" + count("tasks", "userId", "", "lpCategory", "4") + ")", patrols.getText().toString());
	}

	@Test
	public void patrolWorkspaceListsTheSyncedPatrolTask() throws Exception {
		InspectSyncTool sync = new InspectSyncTool(app, null);
		assertTrue(sync.downloadTasks());
		assertTrue(sync.downloadDeviceInfo(0));
		assertTrue(sync.downloadDeviceStandards());
		// the home entry (XunluoTask) opens the workspace on its pending tab
		SafeMainActivity hub = Robolectric.buildActivity(SafeMainActivity.class).setup().get();
		Activity pending = hub.getLocalActivityManager().getCurrentActivity();
		assertTrue(pending instanceof SafeTaskActivity);
		ListView list = ((PullToRefreshListView) pending.findViewById(R.id.listview)).getRefreshableView();
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals(count("tasks", "userId", "1001", "taskCategory", "4"), list.getAdapter().getCount());

		// the scanner's answer for the patrol point's device (number NG-01, in IT5) opens its patrol form
		((SafeTaskActivity) pending).handleScanResult("NG-01@09");
		Intent next = shadowOf(pending).getNextStartedActivity();
		if (next == null) {
			next = shadowOf(hub).getNextStartedActivity();
		}
		assertEquals(SafeFormActivity.class.getName(), next.getComponent().getClassName());
		SafeFormActivity form = Robolectric.buildActivity(SafeFormActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(!form.isFinishing());

		// the scanner's answer for the patrol task's own point ("<deviceIds>@08") opens its point list
		((SafeTaskActivity) pending).handleScanResult(Store.str(one("tasks", "taskId", "IT5"), "deviceIds") + "@08");
		Intent points = shadowOf(pending).getNextStartedActivity();
		if (points == null) {
			points = shadowOf(hub).getNextStartedActivity();
		}
		assertEquals(PatrolListActivity.class.getName(), points.getComponent().getClassName());
		assertEquals("IT5", ((InspectTask) points.getSerializableExtra("inspectObj")).getTaskId());
	}

	@Test
	public void signInFromTheClockScreen() throws Exception {
		String account = "field" + System.nanoTime();
		QPIApplication.sharedPreferences.edit().putString("userAccount", account).commit();
		assertTrue(new DataSyncTask(app, null).syncProjects());
		// the clock screen (home, req 13) locates the phone (at North Park, P1), loads the user's projects and the default
		// sign type
		System.setProperty("qpi.location", "31.2304,121.4737");
		QPISignInActivity clock = Robolectric.buildActivity(QPISignInActivity.class).setup().get();
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		clock.findViewById(R.id.tvSignIn).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(confirm);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent face = shadowOf(clock).getNextStartedActivity();
		assertEquals(FaceVerifyActivity.class.getName(), face.getComponent().getClassName());
		// the face screen answers "picture taken" (2)
		shadowOf(clock).receiveResult(face, Activity.RESULT_OK, new Intent().putExtra(FaceVerifyActivity.FaceVerifyResult, 2));
		JsonObject[] punch = new JsonObject[1];
		idleUntil(() -> (punch[0] = oneOrNull("punchCards", "userAccount", account)) != null);
		assertEquals("1", Store.str(punch[0], "checkType"));
		assertEquals("P1", Store.str(punch[0], "projectId"));
		assertEquals("ST1", Store.str(punch[0], "punchShape"));
		System.clearProperty("qpi.location");
	}

	@Test
	@Config(shadows = {PhoneCamera.class, PhoneSurfaceView.class})
	public void aFaceRegisteredOnThePhoneIsVerified() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		PhoneCamera.fit();
		// the clock screen's request for a face-checked project before the user has a face: register it
		Intent registered = faceScreen(new Intent().putExtra("isFaceVerify", true));
		assertEquals(4, registered.getIntExtra(FaceVerifyActivity.FaceVerifyResult, 0));
		String authId = registered.getStringExtra("auth_id");
		idleUntil(() -> authId.equals(Store.str(oneOrNull("users", "userid", "1001"), "faceId")));
		assertEquals(authId, Store.str(one("users", "userid", "1001"), "faceId"));
		// the same request once the face id is stored: verify the face
		Intent verified = faceScreen(new Intent().putExtra("isFaceVerify", true).putExtra(FaceVerifyActivity.USER_AUTH_ID, authId));
		assertEquals(1, verified.getIntExtra(FaceVerifyActivity.FaceVerifyResult, 0));
	}

	@Test
	@Config(shadows = {PhoneCamera.class, PhoneSurfaceView.class})
	public void aFaceIdTheFaceServiceDoesNotKnowIsRegisteredNotVerified() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		PhoneCamera.fit();
		// the stored face id is not registered with the face service (10116): the face is registered under it,
		// and the caller is told "registered" (4), not "verified" (1)
		String authId = "unknown" + System.nanoTime();
		Intent result = faceScreen(new Intent().putExtra("isFaceVerify", true).putExtra(FaceVerifyActivity.USER_AUTH_ID, authId));
		assertEquals(4, result.getIntExtra(FaceVerifyActivity.FaceVerifyResult, 0));
		assertEquals(authId, result.getStringExtra("auth_id"));
		idleUntil(() -> authId.equals(Store.str(oneOrNull("users", "userid", "1001"), "faceId")));
	}

	/** Runs the face screen until it answers its caller: a face shows to the front camera, the countdown takes the picture. */
	private static Intent faceScreen(Intent request) throws InterruptedException {
		PhoneCamera.showFace();
		org.robolectric.android.controller.ActivityController<FaceVerifyActivity> screen =
				Robolectric.buildActivity(FaceVerifyActivity.class, request).setup();
		idleUntil(screen.get()::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
		Intent result = shadowOf(screen.get()).getResultIntent();
		screen.pause().stop().destroy();
		return result;
	}

	@Test
	public void geofencePublishesAMoveOverMqtt() throws Exception {
		// a colleague's view of the location topic on the broker (mosquitto, 127.0.0.1:1883)
		MqttClient watcher = new MqttClient("tcp://127.0.0.1:1883", "field-test-" + System.nanoTime(), new MemoryPersistence());
		watcher.connect();
		java.util.concurrent.BlockingQueue<String> moves = new java.util.concurrent.LinkedBlockingQueue<>();
		watcher.subscribe(MqttManager.LOCATION_TOPIC, (topic, message) -> moves.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
		try {
			MqttManager.start();
			idleUntil(MqttManager::isConnected);
			assertTrue(MqttManager.isConnected());
			// the fence manager the application keeps: a located position always uploads when the phone comes back
			new GeoFenceManager(app).handleLocation(new LatLng(39.915119, 116.403963), false);
			String move = moves.poll(10, java.util.concurrent.TimeUnit.SECONDS);
			assertNotNull(move);
			assertEquals("demo", new JsonParser().parse(move).getAsJsonObject().get("userid").getAsString());
		} finally {
			MqttManager.reset();
			watcher.disconnect();
			watcher.close();
		}
	}

	@Test
	public void aSavedLeaveRequestReachesTheServer() throws Exception {
		String id = "LR" + System.nanoTime();
		ContentValues v = new ContentValues();
		v.put("leaveRequestId", id);
		v.put("leaveRequestTypeId", "V1");
		v.put("leaveRequestTypeName", "Annual leave");
		v.put("leaveRequestStartTime", "2030-05-06 09:00");
		v.put("leaveRequestEndTime", "2030-05-06 18:00");
		v.put("leaveRequestSubmitTime", "2030-05-01 10:00");
		v.put("leaveRequestSync", "0");
		v.put("leaveRequestDescription", "Family visit");
		v.put("leaveRequestStatus", "0");
		v.put("vacationDay", "1");
		v.put("leaveRequestUserId", "1001");
		app.getContentResolver().insert(QPIPhoneProvider.LEAVE_REQUEST_URI, v);

		// the leave list (home, function list) shows it and its sync button sends it
		QPILeaveRequestListActivity screen = Robolectric.buildActivity(QPILeaveRequestListActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.listView);
		idleUntil(() -> list.getAdapter().getCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		screen.findViewById(R.id.btnMid).performClick();
		JsonObject[] sent = new JsonObject[1];
		idleUntil(() -> (sent[0] = oneOrNull("leaveRecords", "recordId", id)) != null);
		assertNotNull(sent[0]);
		idleUntil(() -> "1".equals(leaveSync(id)));
		JsonObject sentRecord = sent[0];
		assertEquals("Family visit", Store.str(sentRecord, "recordDesc"));
		assertEquals("2030-05-06 09:00:00", Store.str(sentRecord, "beginTime"));
		assertEquals("1", leaveSync(id));
	}

	/** The leave screen offline: the types that an earlier sync stored fill its picker, the first one chosen. */
	@Test
	public void leaveTypesStoredEarlierServeOffline() throws Exception {
		ContentValues type = new ContentValues();
		type.put("leaveRequestTypeId", "V1");
		type.put("leaveRequestTypeName", "Annual leave");
		type.put("leaveRequestTypeState", "1");
		app.getContentResolver().insert(QPIPhoneProvider.LEAVE_REQUEST_TYPE_URI, type);
		System.setProperty("qpi.server.host", "127.0.0.2"); // nothing answers there
		try {
			QPILeaveRequestActivity screen = Robolectric.buildActivity(QPILeaveRequestActivity.class).setup().get();
			JobsFixture.idle();
			assertEquals("Annual leave", ((TextView) screen.findViewById(R.id.tvLeaveType)).getText().toString());
		} finally {
			System.setProperty("qpi.server.host", "127.0.0.1");
		}
	}

	private String leaveSync(String id) {
		try (Cursor c = app.getContentResolver().query(QPIPhoneProvider.LEAVE_REQUEST_URI, null, "leaveRequestId=?",
				new String[] {id}, null)) {
			return c.moveToFirst() ? c.getString(c.getColumnIndex("leaveRequestSync")) : null;
		}
	}

	static JsonObject oneOrNull(String list, String key, String value) {
		try {
			return one(list, key, value);
		} catch (Exception e) {
			return null;
		}
	}

	/** How many records of the stub server's store match one or two fields. */
	static int count(String list, String key, String value, String key2, String value2) throws Exception {
		int n = 0;
		for (JsonElement e : store().getAsJsonArray(list)) {
			JsonObject o = e.getAsJsonObject();
			if (value.equals(Store.str(o, key)) && (key2 == null || value2.equals(Store.str(o, key2)))) {
				n++;
			}
		}
		return n;
	}

	/** The stub server's store: this process's when it runs here, else read over HTTP. */
	static JsonObject store() throws Exception {
		Server here = Main.start();
		if (here != null) {
			return new JsonParser().parse(here.store.dump()).getAsJsonObject();
		}
		try (InputStream in = new URL("http://127.0.0.1:5902/qpi/qpistub/store").openStream()) {
			return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	/** A record of the stub server's store. */
	static JsonObject one(String list, String key, String value) throws Exception {
		JsonObject root = store();
		if (root.getAsJsonArray(list) == null) {
			return null;
		}
		for (JsonElement e : root.getAsJsonArray(list)) {
			if (value.equals(Store.str(e.getAsJsonObject(), key))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	@Test
	public void patrolTaskEndingTodayByDateStaysListed() throws Exception {
		assertTrue(new InspectSyncTool(app, null).downloadTasks());
		// the patrol task IT5 ends today, its end time a date only
		ContentValues end = new ContentValues();
		end.put("endTime", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
		app.getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, end, "taskId = ?", new String[]{"IT5"});
		SafeMainActivity hub = Robolectric.buildActivity(SafeMainActivity.class).setup().get();
		Activity pending = hub.getLocalActivityManager().getCurrentActivity();
		ListView list = ((PullToRefreshListView) pending.findViewById(R.id.listview)).getRefreshableView();
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals(count("tasks", "userId", "1001", "taskCategory", "4"), list.getAdapter().getCount());
	}

	@Test
	public void tappingAPointOfAnExpiredTaskClosesItsPointList() throws Exception {
		InspectSyncTool sync = new InspectSyncTool(app, null);
		assertTrue(sync.downloadTasks());
		assertTrue(sync.downloadDeviceInfo(0));
		// the patrol task IT5 as a category-1 task whose end date has passed
		ContentValues expired = new ContentValues();
		expired.put("taskCategory", 1);
		expired.put("fullEndDate", "2020-01-01 00:00:00");
		app.getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, expired, "taskId = ?", new String[]{"IT5"});
		InspectTask task = new InspectTask();
		try (Cursor c = app.getContentResolver().query(QPIPhoneProvider.INSPECT_TASK_URI, null, "taskId = ?", new String[]{"IT5"}, null)) {
			assertTrue(c.moveToFirst());
			task.loadFromCursor(c);
		}
		task.setIsScan(1);
		PatrolListActivity points = Robolectric.buildActivity(PatrolListActivity.class,
				new Intent(app, PatrolListActivity.class).putExtra("inspectObj", task)).setup().get();
		ListView list = points.findViewById(R.id.listview);
		idleUntil(() -> list.getAdapter().getCount() > 0);
		list.performItemClick(list.getChildCount() > 0 ? list.getChildAt(0) : null, 0, 0);
		assertTrue(points.isFinishing());
	}

	@Test
	public void anotherUsersPatrolRecordIsNotListedOnTheDevicePage() throws Exception {
		InspectSyncTool sync = new InspectSyncTool(app, null);
		assertTrue(sync.downloadTasks());
		assertTrue(sync.downloadDeviceInfo(0));
		// user 1002 patrolled device 5001 of task IT5 before
		ContentValues other = new ContentValues();
		other.put("taskId", "IT5");
		other.put("roadId", "R1002");
		other.put("userId", "1002");
		other.put("userName", "Field Technician");
		other.put("recordId", "REC1002");
		other.put("deviceId", "5001");
		other.put("submitTime", "2026-01-01 08:00:00");
		app.getContentResolver().insert(QPIPhoneProvider.EQUIPMENT_RECORD_URI, other);
		InspectTask task = new InspectTask();
		try (Cursor c = app.getContentResolver().query(QPIPhoneProvider.INSPECT_TASK_URI, null, "taskId = ?", new String[]{"IT5"}, null)) {
			assertTrue(c.moveToFirst());
			task.loadFromCursor(c);
		}
		com.talvifen.model.inspect.InspectDeviceRecord record = new com.talvifen.model.inspect.InspectDeviceRecord();
		record.setDeviceId("5001");
		record.setTaskId("IT5");
		com.talvifen.security.ui.SecurityTaskActivity page = Robolectric.buildActivity(com.talvifen.security.ui.SecurityTaskActivity.class,
				new Intent(app, com.talvifen.security.ui.SecurityTaskActivity.class).putExtra("InspectTask", task).putExtra("InspectRecord", record)).setup().get();
		TextView title = page.findViewById(R.id.tvTitle);
		idleUntil(() -> title.getText().length() > 0);
		assertEquals(0, ((ListView) page.findViewById(R.id.listView)).getAdapter().getCount());
	}
}
